/*
 * Runs a full-screen capture screen on the legacy android.hardware.Camera API. The SurfaceView's
 * holder callbacks open the camera into its surface and release it when the surface goes away. The
 * capture button takes a JPEG, shrinks it below SIZE_BYTE_MAX and writes it into a pictures
 * folder. openCamera releases any held camera first, orients the new one through setUpCamera and
 * only then arms safeToTakePicture, which takeImage clears until the picture callback runs. The
 * newest saved picture is shown as a thumbnail that opens the Gallerie activity, while BuddyApp
 * holds shared string params and receives error logs.
 */
package com.solritor.main.mybuddyapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ActivityPhotoProfile extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    //region variables
    private Activity act;
    View decorView;
    /**
     * Set by each capture to the file just created for it, replacing the previous one.
     */
    private File imageFile;
    private Camera camera;
    /**
     * Id of the camera last requested from openCamera, 0 or 1; flipCamera toggles it.
     */
    private int cameraId;
    private SurfaceView surfaceView;
    private ConstraintLayout flipCamera;
    private ConstraintLayout captureImage;
    private SurfaceHolder surfaceHolder;
    /**
     * Display rotation as a Surface.ROTATION_* value (0 to 3), stored by setUpCamera and used
     * there for the front camera's capture rotation.
     */
    private int rotation;
    /**
     * Gate for takeImage: true only once a preview has started, false from the takePicture call
     * until its callback runs, so a second tap during a capture does nothing.
     */
    private boolean safeToTakePicture;
    /**
     * Key under which the last saved picture's absolute path is stored in the app params.
     */
    String mPathImg = "pathImg";
    ImageView mImgViewPicture;
    private BuddyApp app;
    /**
     * Intent extra key; when the launching intent carries it as true, it is passed on to the
     * gallery.
     */
    private String mNoCall ="NoCall";
    /**
     * Upper bound, in bytes, on the saved JPEG; the capture loop keeps shrinking the picture until
     * it fits.
     */
    private static final int SIZE_BYTE_MAX = 600000;
    //endregion

    //region onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared first, so no capture can run until a surface exists and openCamera has started
        // the preview.
        safeToTakePicture = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        act = this;
        app = (BuddyApp) this.getApplicationContext();
        app.hideSystemUI(ActivityPhotoProfile.this);
        decorView = getWindow().getDecorView();
        // Whenever the system bars come back into view, they are hidden again with the flags
        // hideSystemUI returns.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    decorView.setSystemUiVisibility(app.hideSystemUI(ActivityPhotoProfile.this));
                }
            }
        });
        app.setCurrentActivity(act);
        // pathStorage is read only by takeImage on versions below API 33, where it picks the
        // folder the picture file is created in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            app.storeparam("pathStorage", "/storage/emulated/0/Documents");
        } else {
            app.storeparam("pathStorage", "/storage/emulated/0/");
        }
        cameraId = 0;
        flipCamera = findViewById(R.id.button_switch_camera);
        captureImage = findViewById(R.id.button_capture);
        surfaceView = findViewById(R.id.CameraTexture);
        mImgViewPicture = findViewById(R.id.imgview_picture);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        flipCamera.setOnClickListener(this);
        captureImage.setOnClickListener(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The switch button is made visible only when the device reports more than one camera,
        // since flipCamera toggles between ids 0 and 1.
        if (Camera.getNumberOfCameras() > 1) {
            flipCamera.setVisibility(View.VISIBLE);
        }

        // On API 33 and above the thumbnail source is Pictures/BuddyImages in public storage;
        // below that the folder comes from string resources, with a different base path before API
        // 30.
        String pathPhoto = getString(R.string.stokage_externe_images);
        String path = getString(R.string.path);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            path = getString(R.string.path_0);
        }
        // listFiles returns null for a missing folder or one that cannot be listed, so null is
        // checked before files.length.
        File file = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"/BuddyImages") : new File(path,pathPhoto);
        File f2 = new File(String.valueOf(file));
        File[] files = f2.listFiles();
        if (f2.exists() && files != null && files.length > 0) {
            // Sorted newest first, so files[0] is the most recently modified file; decodeFile
            // returns null for a file it cannot decode, which leaves the view empty.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            Bitmap bitmap = BitmapFactory.decodeFile(files[0].getAbsolutePath());
            mImgViewPicture.setImageBitmap(bitmap);
        }
        // Tapping the thumbnail opens the gallery, marks in the params that it came from here, and
        // finishes this screen, so the surface goes away and the camera is released.
        mImgViewPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Gallerie.class);
                if(getIntent().getBooleanExtra(mNoCall,false)) {
                    i.putExtra(mNoCall, true);
                }
                app.storeparam("isFromActivityPhotoProfile", "true");
                startActivity(i);
                finish();
            }
        });
    }
    //endregion

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        //When the surface is created, we can set the camera to draw images in this surfaceholder
        // Always opens camera 0 when the surface is created, whichever camera was selected before.
        openCamera(0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {

    }


    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera is left for other apps while the screen is away; surfaceCreated opens it again.
        releaseCamera();
    }
    /**
     * Opens camera id and starts its preview on the surface holder, returning true only when the
     * preview started. Any held camera is released first, since a camera cannot be opened while it
     * is held. If Camera.open throws, camera stays null after releaseCamera, so nothing is set up
     * and false is returned; if setting the preview display fails, the new camera is released
     * again. cameraId is updated even on failure.
     */
    private boolean openCamera(int id) {
        boolean result = false;
        cameraId = id;
        releaseCamera();
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            app.insertLog("Erreur lors de la connexion au camera : " + e.getMessage(),Constants.SEVERITE_ERROR_Exception,Constants.TYPE_SYSTEM,Constants.TAG_SYSTEM_ERROR);
        }

        if (camera != null) {
            try {
                setUpCamera(camera);
                // Camera errors are only logged; the camera is not reopened here.
                camera.setErrorCallback(new Camera.ErrorCallback() {

                    @Override
                    public void onError(int error, Camera camera) {
                        app.insertLog("Callback d'erreur de caméra : code d'erreur=" + error,Constants.SEVERITE_ERROR_AUTRE,Constants.TYPE_SYSTEM,Constants.TAG_SYSTEM_ERROR);
                    }

                });
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                // Captures become allowed only from here, after the preview is running.
                safeToTakePicture = true;
                result = true;
            } catch (IOException e) {
                app.insertLog("Erreur lors de définition de la surface à utiliser pour la caméra : " + e.getMessage(),Constants.SEVERITE_ERROR_IOException,Constants.TYPE_SYSTEM,Constants.TAG_SYSTEM_ERROR);
                releaseCamera();
            }

        }

        return result;
    }

    /**
     * Sets the preview orientation from the current display rotation and tells the camera how to
     * rotate saved pictures, acting on the camera field that openCamera assigns just before the
     * call. For a back camera the capture rotation equals the preview degrees; for a front camera
     * it is (sensor orientation + rotation*90) % 360, e.g. orientation 270 with ROTATION_90 gives
     * (270 + 90) % 360 = 0.
     */
    private void setUpCamera(Camera c) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Orient the camera preview according to the current display rotation
        rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        /* check if phone model is "android10", if it is this code should be different*/
        if (Build.MODEL.equals("android10")) {
            degrees = 0;
            camera.setDisplayOrientation(degrees);
        } else {
            // Each display rotation maps to preview degrees: ROTATION_0 gives 90, ROTATION_90
            // gives 0, ROTATION_180 gives 270, ROTATION_270 gives 180.
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 90;
                    camera.setDisplayOrientation(degrees);
                    break;
                case Surface.ROTATION_90:
                    degrees = 0;
                    camera.setDisplayOrientation(degrees);
                    break;
                case Surface.ROTATION_180:
                    degrees = 270;
                    camera.setDisplayOrientation(degrees);
                    break;
                case Surface.ROTATION_270:
                    degrees = 180;
                    camera.setDisplayOrientation(degrees);
                    break;
            }
        }
        //Tell the camera how captured pictures have to be rotated.
        Camera.Parameters params = camera.getParameters();
        // The same degrees go to the capture parameters so saved pictures are oriented like the
        // preview. A front camera faces the other way: its sensor's orientation plus the display's.
        params.setRotation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (info.orientation + rotation * 90) % 360 : degrees);
        camera.setParameters(params);
    }

    /**
     * Preview and error callbacks are detached before stopping and releasing, so none reaches a
     * released camera. If any call throws, the error is logged and the field is still nulled, so
     * later calls never reuse that handle; with no camera held it does nothing.
     */
    private void releaseCamera() {
        try {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.setErrorCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            app.insertLog("Erreur lors de la libération des ressources de l'objet Camera : " + e.getMessage(),Constants.SEVERITE_ERROR_Exception,Constants.TYPE_SYSTEM,Constants.TAG_SYSTEM_ERROR);
            camera = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, dispatched by view id; the capture toast is queued
        // once takeImage returns, before the picture callback runs, so it does not mean the file
        // is written yet.
        switch (view.getId()) {
            case R.id.button_capture:
                takeImage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.get().makeLongToast(getApplicationContext(), getString(R.string.imagePrise), 3000);
                    }
                });
                break;
            case R.id.button_switch_camera:
                flipCamera();
                break;
        }
    }

    /**
     * takePicture returns at once and its callback runs later, so the flag is cleared right after
     * the call and only set back inside the callback.
     */
    private void takeImage() {

        if (safeToTakePicture) {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @SuppressLint("SimpleDateFormat")
                @Override
                public void onPictureTaken(byte[] bitmapPictureFirst, Camera camera) {
                    // Set back before saving, so a failure while saving still leaves capturing
                    // enabled.
                    safeToTakePicture = true;
                    try {
                        // The preview stopped with the picture: it goes on whether or not the
                        // picture is saved, so the next capture has one.
                        camera.startPreview();
                        // res is both the sample size and the quality step: pass 1 decodes at full
                        // size with quality 100, pass 2 at sample 2 with quality 98, pass 3 at
                        // sample 3 with 96. Each pass decodes the previous pass's output, so the
                        // shrinking compounds, and a picture already under SIZE_BYTE_MAX takes one
                        // pass. BitmapFactory rounds a sample size down to a power of two, so 3
                        // acts like 2.
                        int res=0;
                        byte[] bitmapPicture = bitmapPictureFirst;
                        Bitmap realImage;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Downsample and recompress until the picture fits the maximum size
                        do {
                            res++;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = res;
                            realImage = BitmapFactory.decodeByteArray(bitmapPicture, 0, bitmapPicture.length,options);
                            stream = new ByteArrayOutputStream();
                            realImage.compress(Bitmap.CompressFormat.JPEG, 100 - (res - 1) * 2, stream);
                            bitmapPicture = stream.toByteArray();
                        } while (stream.toByteArray().length > SIZE_BYTE_MAX);
                        // API 33 and above use Pictures/BuddyImages; below that the folder comes
                        // from the string resources whether or not storage reports mounted, with a
                        // different base path before API 30.
                        String state = Environment.getExternalStorageState();
                        File folder;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"/BuddyImages");
                        } else{
                            if (state.contains(Environment.MEDIA_MOUNTED)) {
                                String pathPhoto = getString(R.string.stokage_externe_images);
                                String path = getString(R.string.path);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    path = getString(R.string.path_0);
                                }
                                folder = new File(path, pathPhoto);
                            } else {
                                String pathPhoto = getString(R.string.stokage_externe_images);
                                String path = getString(R.string.path);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    path = getString(R.string.path_0);
                                }
                                folder = new File(path, pathPhoto);
                            }
                        }
                        boolean success = true;
                        // mkdirs also creates missing parent folders; if it fails, nothing is
                        // written and a short toast is shown instead.
                        if (!folder.exists()) {
                            success = folder.mkdirs();
                        }
                        if (success) {
                            File folderFill;
                            // The file itself goes into Pictures/BuddyImages on API 33 and above;
                            // below that into the pathStorage param set in onCreate, joined with
                            // the same resource folder name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                folderFill = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"/BuddyImages");
                            } else {
                                String pathPhoto = getString(R.string.stokage_externe_images);
                                String pathPhone= app.getparam("pathStorage");
                                folderFill = new File(pathPhone,pathPhoto);
                            }
                            // The name has one-second resolution: two captures in the same second
                            // get the same name, createNewFile then returns false and the later
                            // write replaces the earlier file.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            imageFile = new File(folderFill.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
                            imageFile.createNewFile();
                            String pathName = imageFile.getAbsolutePath();
                            Bitmap loadedImage = null;
                            // The thumbnail gets realImage turned by rotateBitmap, while the file
                            // gets the compressed bytes from the last loop pass.
                            loadedImage = rotateBitmap(pathName, realImage);
                            final Bitmap finalLoadedImage = loadedImage;
                            // runOnUiThread runs the param and thumbnail update directly when
                            // already on the UI thread and posts it otherwise.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    app.storeparam(mPathImg, pathName);
                                    mImgViewPicture.setImageBitmap(finalLoadedImage);
                                }
                            });
                            // try-with-resources closes the stream even when the write throws; any
                            // exception is logged by the outer catch.
                            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                                out.write(stream.toByteArray());
                            }
                        } else {
                            Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.image_non_enregistree), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e) {
                        app.insertLog("Erreur lors de l'enregistrement de l'image : " + e.getMessage(),Constants.SEVERITE_ERROR_Exception,Constants.TYPE_SYSTEM,Constants.TAG_SYSTEM_ERROR);
                    }
                }
            });
            // Cleared right after the call returns; the callback sets it back to true when the
            // picture arrives.
            safeToTakePicture = false;
        }
    }

    /**
     * Switches between camera 0 and camera 1.
     */
    private void flipCamera() {
        // From 0 it opens 1, and from any other id it opens 0; openCamera releases the current
        // camera first.
        openCamera(cameraId == 0 ? 1 : 0);
    }

    /**
     * Helper function which converts from dp to pixel
     */
    private int dpToPx(int dp) {
        float density = getApplicationContext().getResources()
                .getDisplayMetrics()
                .density;
        return Math.round((float) dp * density);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back releases the camera, notifies the app's observers with "EnableVideo" and finishes;
        // returning true keeps the default back handling from running as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeCamera();
            app.notifyObservers("EnableVideo");
            finish();
            return true;
        }

        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onDestroy() {
        // closeCamera does nothing when the camera is already null, as after the back key or
        // surfaceDestroyed released it.
        super.onDestroy();
        closeCamera();
        // The app-wide dialog is dismissed only if it exists and is showing.
        if (app.alertDialog != null){
            if (app.alertDialog.isShowing()){
                app.alertDialog.dismiss();
            }
        }
    }

    /**
     * Stops and releases the camera and nulls the field; exceptions from the camera are not caught
     * here.
     */
    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * A single-instance enum, so every get() call returns the same holder and shares its toast and
     * isShowed fields.
     */
    public enum Toaster {
        INSTANCE;

        private static final int SHORT_TOAST_DURATION = 2000;
        Toast toast;
        /**
         * Set once a toast has been shown and never reset; cancelToast checks it so it never
         * touches toast before one exists.
         */
        boolean isShowed = false;

        /**
         * Stretches a short toast by showing it again from a CountDownTimer that runs for duration
         * minus SHORT_TOAST_DURATION, at least 1000 ms, on each 1000 ms tick and at finish. With
         * duration 3000 the timer runs max(1000, 1000) = 1000 ms. Each call replaces the toast
         * field.
         */
        public void makeLongToast(Context context, String text, long duration) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            new CountDownTimer(Math.max(duration - SHORT_TOAST_DURATION, 1000), 1000) {
                public void onFinish() {
                    isShowed = true;
                    toast.show();
                }
                public void onTick(long millisUntilFinished) {
                    isShowed = true;
                    toast.show();
                }
            }.start();
        }

        public static Toaster get() {
            return INSTANCE;
        }

        /**
         * Cancels only the toast from the latest makeLongToast call, since each call replaces the
         * field.
         */
        public void cancelToast(){
            if(isShowed){
                toast.cancel();
            }
        }
    }

    @Override
    protected void onResume() {
        // The system UI is hidden again and this activity registered as current each time it
        // returns to the foreground.
        app.hideSystemUI(ActivityPhotoProfile.this);
        super.onResume();
        app.setCurrentActivity(act);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the system bars each time the window regains focus.
        if (hasFocus) {
            decorView.setSystemUiVisibility(app.hideSystemUI(ActivityPhotoProfile.this));
        }
    }

    /**
     * Rotates realImage by the EXIF orientation read from the file at pathName: ROTATE_90, 180 and
     * 270 give a new rotated bitmap, and every other value, including undefined and the flipped
     * ones, returns realImage itself. The ExifInterface constructor throws IOException when the
     * file cannot be read.
     */
    public Bitmap rotateBitmap(String pathName,Bitmap realImage) throws IOException {
        ExifInterface exif = new ExifInterface(pathName);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Bitmap Image = realImage;
        switch (orientation){
            case ExifInterface.ORIENTATION_ROTATE_90 :
                Image = rotateImage(realImage,90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180 :
                Image = rotateImage(realImage,180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270 :
                Image = rotateImage(realImage,270);
                break;
            default :
                break;
        }
        return Image;
    }
    /**
     * Returns a new bitmap turned by angle degrees with filtering on; for 90 or 270 width and
     * height swap, e.g. 4000x3000 becomes 3000x4000.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
