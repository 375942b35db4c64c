package com.solritor.main.mybuddyapp.controlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.activities.ZoomedView;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.utils.Constants;
import com.solritor.main.mybuddyapp.utils.DeviceDimensionsHelper;

import java.io.File;
import java.util.List;

/**
 * Shows gallery image files in a RecyclerView; a double tap opens one in ZoomedView, and
 * removeItem drops the list entry and deletes the stored image.
 */
public class AdapterGalerie extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<File> list; // liste qui contient les images en format File
    private Context context;

    private BuddyApp application;

    private Integer pos;



    /**
     * The application context must be a BuddyApp. pos starts at 0 and only changes on a double
     * tap.
     */
    public AdapterGalerie(List<File> list, Context context) {
        pos = 0;
        this.list = list;
        this.context = context;
        application = (BuddyApp) context.getApplicationContext();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_gallerie, parent, false);
        return new SectionViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        SectionViewHolder sectionHolder = (SectionViewHolder) holder;

        File image = list.get(position);
        if(image.getPath() != null) {
            Bitmap myBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            if (myBitmap != null) {
                sectionHolder.imageView.setImageDrawable(new BitmapDrawable(context.getResources(), myBitmap));
            }
        }

        sectionHolder.imageView.setOnTouchListener(new View.OnTouchListener() {

            private GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {

                    Log.d("TEST","onDoubleTap") ;
                    //will change the layout to show the zoom state of image
                    pos = position;
                    // pos takes the position captured when this holder was bound. The context must
                    // be an Activity: it is cast and finished once ZoomedView starts.
                    Intent i = new Intent(context, ZoomedView.class);
                    i.putExtra("photo",list.get(pos).getPath());
                    context.startActivity(i);
                    ((Activity) context).finish();
                    return super.onDoubleTap(e);
                }
            });

            // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
            // coming to this listener, which the detector needs to see a double tap.
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

    }



    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Remove Item from RecyclerView.
     * Must delete the file corresponding to this item on the internal storage
     * Delete the last item will quit the gallery activity
     *
     * @param articleImage the article image we will use to do operations
     */
    @SuppressLint("NotifyDataSetChanged")
    public void removeItem(File articleImage) {
        // articleImage must be in the list: indexOf gives -1 otherwise and remove(-1) throws
        // IndexOutOfBoundsException. The list is the one passed to the constructor, so the
        // caller's list shrinks too.
        list.remove(list.indexOf(articleImage));// remove image from list

        // The MediaStore entry is removed before the file itself, because deleteImageFromDocuments
        // returns false once the file is gone from disk. Below API 26 only the plain file delete
        // runs.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) { // Android 13+ (API 33)
                try {
                    // we delete the file from the mediastore
                    if (deleteImageFromMediaStore(context, articleImage)) {
                        Toast.makeText(context, context.getString(R.string.image_supprime), Toast.LENGTH_SHORT).show();
                    }

                    // On API 26 and above, removing the last image closes the current activity.
                    if (list.isEmpty()) {
                        application.getCurrentActivity().finish();
                    }
                } catch (Exception e) {
                    application.insertLog("Erreur lors de la suppression d'image : " + e.getMessage(), Constants.SEVERITE_ERROR_IOException, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                    Log.e("OBU", "removeItem: erreur lors de la suppression de l'image (madiastore)");
                }

            } else { // Android 8-12 (API 26-32)

                try {
                    if(deleteImageFromDocuments(context, articleImage)) {
                        Toast.makeText(context, context.getString(R.string.image_supprime), Toast.LENGTH_SHORT).show();
                    }

                    if (list.isEmpty()) {
                        application.getCurrentActivity().finish();
                    }

                } catch (Exception e) {
                    application.insertLog("Erreur lors de la suppression d'image : " + e.getMessage(), Constants.SEVERITE_ERROR_IOException, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                    Log.e("OBU", "removeItem: erreur lors de la suppression de l'image (documents)");
                }
            }
        }

        // Runs on every API level after the MediaStore step, so one removal can show the toast
        // twice.
        if(deleteFile(articleImage)) {
            Toast.makeText(context, context.getString(R.string.image_supprime), Toast.LENGTH_SHORT).show();
        }

        // A full refresh rather than notifyItemRemoved, so every holder rebinds and the positions
        // captured by the double-tap listeners match the shorter list.
        notifyDataSetChanged(); // refresh list
    }


    /**
     * Delete image on the media store
     *
     * @param context the actual context
     * @param file the file to delete
     * @return true of false depending if it was supressed or not
     */
    public boolean deleteImageFromMediaStore(Context context, File file) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // select the file to delete on the media store
        String selection = MediaStore.Images.Media.DATA + "=?";
        // Matches on the DATA column, the absolute path, so only an entry recorded with exactly
        // this path is found.
        String[] selectionArgs = new String[] { file.getAbsolutePath() };

        // try to find the file in the mediastore
        Cursor cursor = contentResolver.query(
                collection,
                new String[]{ MediaStore.Images.Media._ID },
                selection,
                selectionArgs,
                null
        );

        // No match and a null cursor both give false; the cursor is closed on both paths.
        if (cursor != null && cursor.moveToFirst()) { // if found
            long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

            // create uri to delete
            Uri deleteUri = ContentUris.withAppendedId(collection, imageId);

            cursor.close(); // don't forget to close the cursor, before a refused delete throws
            int rowsDeleted = contentResolver.delete(deleteUri, null, null);
            // if rows deleted are greater than zero
            return rowsDeleted > 0; // successful
        }

        if (cursor != null) {
            cursor.close(); // don't forget to close the cursor
        }

        return false;
    }


    /**
     * Delete image if android version < 13 (using the documents folder)
     *
     * @param context the actual context
     * @param file the file to delete
     * @return true if supressed, false if not
     */
    public boolean deleteImageFromDocuments(Context context, File file) {
        // Vérifie si le fichier existe
        if (file.exists()) {
            // Récupération du nom du fichier et de son répertoire relatif
            String fileName = file.getName();
            // Only entries under Documents/BuddyImages with the same file name are deleted,
            // whatever folder the File actually sits in.
            String relativePath = Environment.DIRECTORY_DOCUMENTS + "/BuddyImages";

            // Utilisation de MediaStore pour supprimer le fichier dans le répertoire
            ContentResolver resolver = context.getContentResolver();
            Uri collection = MediaStore.Files.getContentUri("external");

            // Sélection du fichier en fonction de son chemin relatif et de son nom
            String selection = MediaStore.Files.FileColumns.RELATIVE_PATH + "=? AND " +
                    MediaStore.Files.FileColumns.DISPLAY_NAME + "=?";
            String[] selectionArgs = new String[] { relativePath, fileName };
            // RELATIVE_PATH exists from API 29: below it, the entry is found by its absolute path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                selection = MediaStore.Files.FileColumns.DATA + "=?";
                selectionArgs = new String[] { file.getAbsolutePath() };
            }

            // Suppression de l'entrée dans MediaStore
            int rowsDeleted = resolver.delete(collection, selection, selectionArgs);

            if (rowsDeleted > 0) {
                Log.d("DeleteFile", "Fichier supprimé avec succès via MediaStore.");
                return true;
            } else {
                Log.e("DeleteFile", "Échec de suppression via MediaStore. Peut-être que l'app n'est pas propriétaire du fichier.");
            }
        } else {
            Log.e("DeleteFile", "Fichier introuvable : " + file.getAbsolutePath());
        }
        return false;
    }


    /**
     * @return the actual image we are reading
     */
    public Integer getId(){
        // Index of the last double-tapped image, 0 if none yet; removeItem does not change it.
        return pos;
    }


    /**
     * Delete file in argument
     *
     * @param originalFile the file to delete
     * @return true if deletion was successful, false if not
     */
    public static Boolean deleteFile(File originalFile) {

        // File.delete returns false when the file is missing or cannot be removed; no exception is
        // thrown.
        if (originalFile.delete()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Scale the bitmap to the targeted width, keeping its ratio.
     *
     * @param originalBitmap the original bitmap
     * @param targetWidth    the expected targeted width
     * @return the resized bitmap
     */
    public static Bitmap scaleToFitWidth(Bitmap originalBitmap, int targetWidth) {
        // Calculate ratio of bitmap size
        float scale = (float) targetWidth / originalBitmap.getWidth();
        // create new bitmap with scaling applied
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                originalBitmap,
                targetWidth,
                (int) (originalBitmap.getHeight() * scale),
                true
        );
        // Example: 1000x500 scaled to width 300 gives scale 0.3 and height 150; the int cast drops
        // any fraction.
        return scaledBitmap;
    }


    /**
     * Scale the bitmap to the targeted height, keeping its ratio.
     *
     * @param originalBitmap the original bitmap
     * @param targetHeight    the expected targeted height
     * @return the resized bitmap
     */
    public static Bitmap scaleToFitHeight(Bitmap originalBitmap, int targetHeight) {
        // Calculate ratio of bitmap size
        float scale = (float) targetHeight / originalBitmap.getHeight();
        // create new bitmap with scaling applied
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                originalBitmap,
                (int) (originalBitmap.getWidth() * scale),
                targetHeight,
                true
        );
        // Example: 400x300 scaled to height 200 gives scale 0.667 and width 266, as 266.67 is
        // truncated.
        return scaledBitmap;
    }


    /**
     * ViewHolder class
     */

    public class SectionViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        public SectionViewHolder(@NonNull View v) {
            super(v);
            ConstraintLayout layout = v.findViewById(R.id.image_lyt);

            int displayWidth = DeviceDimensionsHelper.getDisplayWidth(context);
            // Each item is 70% of the display width, e.g. 1280 px gives 896 px; set once per
            // holder, not on every bind.
            layout.getLayoutParams().width = (int)(displayWidth * 0.7);
            imageView = v.findViewById(R.id.imgArticle);
        }
    }
}
