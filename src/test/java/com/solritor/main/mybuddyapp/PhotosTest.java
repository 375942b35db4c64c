/*
 * Tests the gallery, zoom and camera screens and photo exchange with the robot through the shared
 * Fixture. Photos are JPEGs written to the Pictures/BuddyImages folder, with the left half in a
 * known colour and the right half black, so sampling a pixel a quarter of the way across tells
 * which photo an ImageView shows. Each photo's last-modified time sets its age, which fixes the
 * gallery order. Camera tests run on PictureCamera, registered through @Config, and native
 * graphics mode lets bitmaps really be decoded, blurred and compressed. Robot traffic is read back
 * through fixture.robots, with fixture.until polling where an assertion has to wait.
 */
package com.solritor.main.mybuddyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solritor.main.mybuddyapp.activities.ActivityPhotoProfile;
import com.solritor.main.mybuddyapp.activities.Gallerie;
import com.solritor.main.mybuddyapp.activities.NonAppairee;
import com.solritor.main.mybuddyapp.activities.ZoomedView;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.observer.IDBObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Photos: the gallery, the zoom, the camera, a photo sent to the robot and one received from it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotosTest.PictureCamera.class)
public class PhotosTest {

    Fixture fixture = new Fixture();
    /**
     * Field initialisers run in declaration order, so fixture must be declared above app, which
     * reads it.
     */
    BuddyApp app = fixture.app;
    /**
     * The folder where the app keeps its photos; tests fill it, leave it empty, or put a plain
     * file in its place.
     */
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BuddyImages");

    @After
    public void stop() {
        fixture.stop();
    }

    @Test
    public void galleryShowsThePhotosNewestFirstTheCentredOneOverABlurredCopy() throws IOException {
        // Ages of 3, 2 and 1 minutes make IMG_3 the newest, so the blue photo comes first and the
        // green one second.
        photo("IMG_1.jpg", Color.RED, 3);
        photo("IMG_2.jpg", Color.GREEN, 2);
        photo("IMG_3.jpg", Color.BLUE, 1);
        Activity gallery = gallery(true);

        RecyclerView list = gallery.findViewById(R.id.rvArticles);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Color.BLUE, colour(list, 0));
        assertEquals(Color.GREEN, colour(list, 1));
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.BlurSelectedImage).getVisibility());
        Bitmap blurred = bitmap(gallery.findViewById(R.id.BlurSelectedImage));
        // A quarter of the way across, the blurred backdrop stays strongly blue (above 200). One
        // pixel left of the middle lies on the blue/black boundary, where a blur leaves a value
        // between 40 and 215 rather than a sharp value near 255 or 0.
        assertTrue(Color.blue(blurred.getPixel(blurred.getWidth() / 4, blurred.getHeight() / 2)) > 200);
        int edge = Color.blue(blurred.getPixel(blurred.getWidth() / 2 - 1, blurred.getHeight() / 2));
        assertTrue("the edge is soft: " + edge, edge > 40 && edge < 215);
    }

    @Test
    public void withNoPhotoDeleteAndSendSaySo() {
        // Creates the folder but no photo, so the gallery opens empty.
        app.createImagesDirectory();
        Activity gallery = gallery(false);

        fixture.tap(R.id.rl2);
        assertEquals(app.getString(R.string.noImageSuprimee), ShadowToast.getTextOfLatestToast());
        fixture.tap(R.id.send_img);
        assertEquals(app.getString(R.string.prendrePhoto), ShadowToast.getTextOfLatestToast());
        assertEquals(gallery, fixture.runner.top());
    }

    @Test
    public void doubleTapOpensThePhotoZoomedAndBackReturnsToTheGallery() throws IOException {
        photo("IMG_1.jpg", Color.RED, 1);
        RecyclerView list = gallery(true).findViewById(R.id.rvArticles);

        View image = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgArticle);
        long t = SystemClock.uptimeMillis();
        // Four events at t, t+50, t+150 and t+200 form DOWN, UP, DOWN, UP: two taps at the same
        // point with the second 150 ms after the first, inside Android's default double-tap
        // timeout.
        for (long at : new long[]{t, t + 50, t + 150, t + 200}) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, at, at == t || at == t + 150
                    ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
        }
        Activity zoomed = fixture.runner.settle();

        assertEquals(ZoomedView.class, zoomed.getClass());
        Bitmap shown = bitmap(zoomed.findViewById(R.id.zoomed_image));
        // The zoomed bitmap is sized to the screen's pixel width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, shown.getWidth());
        assertEquals(Color.RED, dominant(shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2)));
        zoomed.onBackPressed();
        Activity gallery = fixture.runner.settle();
        assertEquals(Gallerie.class, gallery.getClass());
        // The gallery reached by going back from the zoom does not show send_img.
        assertEquals(View.GONE, gallery.findViewById(R.id.send_img).getVisibility());
    }

    @Test
    public void deletedPhotoLeavesTheFolderAndTheListAndTheLastOneClosesTheGallery() throws IOException {
        File older = photo("IMG_1.jpg", Color.RED, 2);
        File newer = photo("IMG_2.jpg", Color.GREEN, 1);
        Activity gallery = gallery(true);
        RecyclerView list = gallery.findViewById(R.id.rvArticles);

        // The delete button removes the photo shown first, which is the newest one; the older file
        // stays and the list shrinks to 1. Deleting the last photo empties the folder and finishes
        // the gallery.
        confirmDelete();
        assertTrue(!newer.exists() && older.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(Color.RED, colour(list, 0));
        assertEquals(app.getString(R.string.image_supprime), ShadowToast.getTextOfLatestToast());
        confirmDelete();
        assertEquals(0, folder.list().length);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void cameraSavesAPictureOfAtMost600000BytesShowsItsThumbnailWhichOpensTheGallery() throws IOException {
        // A photo an hour old already exists, so the thumbnail starts on it; (10, 240) falls in
        // the red left half of the 640×480 picture.
        photo("IMG_1.jpg", Color.RED, 60);
        // Without at least one registered CameraInfo, Robolectric reports no camera for the screen
        // to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity camera = fixture.runner.start(new Intent(app, ActivityPhotoProfile.class).putExtra("NoCall", true));
        fixture.runner.settle();
        View thumbnail = camera.findViewById(R.id.imgview_picture);
        assertEquals(Color.RED, dominant(bitmap(thumbnail).getPixel(10, 240)));

        SurfaceView preview = camera.findViewById(R.id.CameraTexture);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(preview).getFakeSurfaceHolder();
        // FakeSurfaceHolder does not fire its callbacks by itself. They are run by hand before the
        // capture, because PictureCamera refuses to take a picture when no preview is running.
        for (SurfaceHolder.Callback c : surface.getCallbacks()) c.surfaceCreated(surface);
        fixture.tap(R.id.button_capture);

        // Filters out the seed photo, so only files written by the capture remain.
        File[] saved = folder.listFiles((dir, name) -> !name.equals("IMG_1.jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // Random sensor pixels compress poorly, so the 600000-byte bound is checked against a
        // large JPEG rather than a near-empty one.
        assertTrue(saved[0].length() > 0 && saved[0].length() <= 600000);
        // The thumbnail's width matches the saved file's decoded width, which shows it now
        // displays the new picture.
        assertEquals(BitmapFactory.decodeFile(saved[0].getPath()).getWidth(), bitmap(thumbnail).getWidth());
        Activity gallery = fixture.tap(R.id.imgview_picture);
        assertEquals(Gallerie.class, gallery.getClass());
        assertEquals(2, ((RecyclerView) gallery.findViewById(R.id.rvArticles)).getAdapter().getItemCount());
    }

    /**
     * A file stands where the photo folder should be, so the folder cannot be listed nor a picture
     * saved: the camera opens all the same and keeps its preview for the next picture; the front
     * camera's pictures turn with its sensor; the camera is let go when its surface goes.
     */
    @Test
    public void cameraOutlivesAFolderItCannotUseTurnsFrontPicturesAndLetsGoWithItsSurface() throws Exception {
        // A plain file is created at the folder's path, so the folder cannot be made into a
        // directory.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        Activity screen = fixture.runner.start(new Intent(app, ActivityPhotoProfile.class));
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) screen.findViewById(R.id.CameraTexture)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : surface.getCallbacks()) c.surfaceCreated(surface);

        // The second capture only succeeds if the preview is running again after the first,
        // because PictureCamera stops the preview on each capture and throws without one.
        fixture.tap(R.id.button_capture);
        fixture.tap(R.id.button_capture);
        fixture.tap(R.id.button_switch_camera);
        // Reads the private field named "camera" by reflection; renaming that field makes this
        // throw NoSuchFieldException. After the switch it holds the front camera, whose sensor
        // orientation of 270 must appear as the rotation parameter.
        Field field = ActivityPhotoProfile.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(screen);
        assertEquals("270", camera.getParameters().get("rotation"));
        // Destroying the surface must release the camera that was held.
        for (SurfaceHolder.Callback c : surface.getCallbacks()) c.surfaceDestroyed(surface);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void inACallThePhotoSentFromTheGalleryReachesTheRobot() throws IOException {
        fixture.inCall();
        // The robot's channel is taken from the device the app paired with during inCall.
        String robot = app.getDevice().getChannel();
        File sent = photo("IMG_1.jpg", Color.RED, 1);
        fixture.tap(R.id.palette_btn);
        assertEquals(ActivityPhotoProfile.class, fixture.tap(R.id.cardview_camera).getClass());
        Activity gallery = fixture.tap(R.id.imgview_picture);
        assertEquals(Gallerie.class, gallery.getClass());

        fixture.tap(R.id.send_img);
        // The image reaches the robot asynchronously, so its arrival is polled and then compared
        // byte for byte with the file that was sent.
        assertTrue(fixture.until(() -> fixture.robots.images(robot).size() == 1));
        assertArrayEquals(Files.readAllBytes(sent.toPath()), fixture.robots.images(robot).get(0));
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void anImageTheRobotSendsIsDownloadedAndStored() throws IOException {
        String robot = accueil();
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each notification name the app sends to observers is recorded. A CopyOnWriteArrayList is
        // used so the list can be written by the observer and read by the polling check without a
        // ConcurrentModificationException.
        IDBObserver listener = heard::add;
        app.registerObserver(listener);
        File image = File.createTempFile("robot", ".jpg");
        Files.write(image.toPath(), jpeg(Color.GREEN));

        fixture.robots.sendImage(robot, null, image.toPath());
        // Waits for the "imgRecieved" notification; the stored copy is then compared byte for byte
        // with the image the robot sent.
        assertTrue(fixture.until(() -> heard.contains("imgRecieved")));
        app.removeObserver(listener);
        File[] stored = folder.listFiles();
        assertEquals(1, stored.length);
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(stored[0].toPath()));
    }

    @Test
    public void nonAppaireeOpensTheGalleryOnceThePhotoPermissionIsGranted() {
        // Denying READ_MEDIA_IMAGES makes the photo card ask for it. A denial shows a toast and
        // keeps the screen on top; a grant opens the gallery.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity screen = fixture.runner.start(new Intent(app, NonAppairee.class));
        fixture.runner.settle();

        askAndAnswer(screen, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.need_permissions_android11plus), ShadowToast.getTextOfLatestToast());
        assertEquals(screen, fixture.runner.top());
        assertEquals(Gallerie.class, askAndAnswer(screen, PackageManager.PERMISSION_GRANTED).getClass());
    }

    @Test
    public void accueilOpensTheGalleryOnceThePhotoPermissionIsGranted() {
        accueil();
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity screen = fixture.runner.top();

        assertEquals(Gallerie.class, askAndAnswer(screen, PackageManager.PERMISSION_GRANTED).getClass());
    }

    // ---- helpers ----

    /** A new user picks the first robot of the list: Accueil. Returns the robot's channel. */
    String accueil() {
        fixture.accueil();
        return app.getDevice().getChannel();
    }

    /** Taps the photo card, which asks for the photo permission, and gives the user's answer. */
    Activity askAndAnswer(Activity screen, int answer) {
        // Each tap must request exactly READ_MEDIA_IMAGES, which the next assertion checks.
        fixture.tap(R.id.rubrique_1001_photo_txt);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, asked);
        // A grant is recorded on the application before the result callback, so any permission
        // check the screen makes afterwards agrees with the answer.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, new int[]{answer});
        return fixture.runner.settle();
    }

    /** A photo made for the run, age minutes old: its left half in the colour, its right half black. */
    File photo(String name, int colour, int age) throws IOException {
        folder.mkdirs();
        File f = new File(folder, name);
        Files.write(f.toPath(), jpeg(colour));
        // Age is in minutes, and 60000L keeps the product a long: age 60 sets the time 3,600,000
        // ms in the past.
        f.setLastModified(System.currentTimeMillis() - age * 60000L);
        return f;
    }

    static byte[] jpeg(int colour) {
        // A 640×480 bitmap, black throughout with the left 320 columns in the colour, compressed
        // as JPEG at quality 90.
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(colour);
        canvas.drawRect(0, 0, 320, 480, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The gallery as opened without a call (noCall) or in one, once its first photo is shown. */
    Activity gallery(boolean noCall) {
        // The "NoCall" extra tells the gallery whether it was opened outside a call.
        fixture.runner.start(new Intent(app, Gallerie.class).putExtra("NoCall", noCall));
        return settled();
    }

    /** Settles the app, then lets the screens' short delays (200 ms for the gallery's backdrop) pass. */
    Activity settled() {
        fixture.runner.settle();
        // The 500 ms advance on the paused main looper covers the gallery's 200 ms backdrop delay
        // with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return fixture.runner.settle();
    }

    void confirmDelete() {
        fixture.tap(R.id.rl2);
        // Confirms the deletion through the "oui" button of the most recent dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.oui).performClick();
        fixture.runner.settle();
    }

    /** The dominant colour of the photo shown at the position of the list. */
    static int colour(RecyclerView list, int position) {
        Bitmap b = bitmap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgArticle));
        // Samples (width/4, height/2), which falls inside the coloured left half of every test
        // photo.
        return dominant(b.getPixel(b.getWidth() / 4, b.getHeight() / 2));
    }

    static Bitmap bitmap(View image) {
        // Throws ClassCastException if the view is not an ImageView or its drawable is not a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    static int dominant(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // JPEG shifts pure colours slightly, so a colour counts when its channel is above 200 and
        // both others are below 60; for example 0xFFF80305 maps to Color.RED. Any other pixel is
        // returned as it is, so a failed assertion shows the actual value.
        return r > 200 && g < 60 && b < 60 ? Color.RED : g > 200 && r < 60 && b < 60 ? Color.GREEN
                : b > 200 && r < 60 && g < 60 ? Color.BLUE : pixel;
    }

    /**
     * Robolectric's camera with a sensor: takePicture hands the JPEG callback a picture of the
     * camera's picture size (ShadowCamera hands it an empty array), as a device camera would; and
     * as one, it takes none without its preview, which stops once the picture is taken, and calls
     * back later on the main looper.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Mirrors a device camera, which fails when takePicture is called without a running
            // preview.
            if (!isPreviewing()) throw new RuntimeException("takePicture failed");
            stopPreview();
            // Posting to the main looper delivers the picture only after takePicture returns. The
            // super call's JPEG callback swaps ShadowCamera's empty array for the generated
            // picture.
            new Handler(Looper.getMainLooper()).post(() ->
                    super.takePicture(shutter, raw, (empty, camera) -> jpeg.onPictureTaken(picture(), camera)));
        }

        private byte[] picture() {
            // The picture has the camera's configured picture size. Every pixel is opaque with a
            // random RGB value, and the result is compressed as JPEG at quality 95.
            Camera.Size size = getParameters().getPictureSize();
            int[] pixels = new int[size.width * size.height];
            Random sensor = new Random();
            for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | sensor.nextInt(0x1000000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 95, out);
            return out.toByteArray();
        }
    }
}
