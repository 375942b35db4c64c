/*
 * Shows the photos saved in a folder as a horizontal, snapping carousel, newest first, leaving out
 * any file that application.imageFilesStatus marks as not visible. The scroll listener keeps the
 * centred photo's index in positionImage; that photo is drawn blurred behind the list, and the
 * delete and send actions both act on it. Deleting goes through a confirmation dialog and the
 * adapter. Sending hands the photo's path and then "DisableVideo" to the application's observers,
 * while the back key sends "EnableVideo". The "NoCall" intent extra hides the views held in
 * mSendImgBtn and mReturnCamera and is passed on when onClickCamera opens ActivityPhotoProfile.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.controlers.AdapterGalerie;
import com.jgabrielfreitas.core.BlurImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class Gallerie extends Activity {
    /**
     * This activity, kept for use inside listeners, where this refers to the listener.
     */
    private Activity act;

    RecyclerView rvArticles;
    RecyclerView.LayoutManager layoutManager;
    AdapterGalerie mAdapter;

    /**
     * Filtered and sorted photo files; it is indexed with the carousel's adapter positions, so its
     * order has to match the displayed order.
     */
    ArrayList<File> files;
    File mImagesFolder;

    ConstraintLayout parent;

    /**
     * Key of the boolean intent extra that is both read here and forwarded.
     */
    String mNocall = "NoCall";

    ConstraintLayout mDeleteImgBtn;
    ConstraintLayout mSendImgBtn;
    ConstraintLayout mReturnCamera;

    /**
     * Index in files of the centred photo; 0 matches the first photo highlighted at start.
     */
    int positionImage = 0;
    BuddyApp application;

    View decorView;
    BlurImageView blurSelectedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallerie);

        act = this;
        application = (BuddyApp) getApplicationContext();

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                if (i == View.SYSTEM_UI_FLAG_VISIBLE) {
                    decorView.setSystemUiVisibility(application.hideSystemUI(act));
                }
            }
        });

        application.setCurrentActivity(act);

        parent = this.findViewById(R.id.parent);
        // The base folder comes from string resources, with one resource for Android R and later
        // and another for earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mImagesFolder = new File(getString(R.string.path), getString(R.string.stokage_externe_images));

        }else{
            mImagesFolder = new File(getString(R.string.path_0), getString(R.string.stokage_externe_images));
        }


        mReturnCamera = findViewById(R.id.rlv1);
        mSendImgBtn = findViewById(R.id.send_img);

        // A missing extra reads as false, so both views are shown by default.
        if (!getIntent().getBooleanExtra(mNocall, false)) {
            mSendImgBtn.setVisibility(View.VISIBLE);
            mReturnCamera.setVisibility(View.VISIBLE);
        } else{
            mSendImgBtn.setVisibility(View.GONE);
            mReturnCamera.setVisibility(View.GONE);
        }

        mDeleteImgBtn = findViewById(R.id.rl2);

        mDeleteImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mAdapter is null when no photo is listed: either the folder had nothing to show,
                // or the last photo was deleted.
                if (mAdapter == null) {
                    Toast.makeText(Gallerie.this, getString(R.string.noImageSuprimee), Toast.LENGTH_LONG).show();
                } else {
                    askOption();

                }

            }
        });

        rvArticles = findViewById(R.id.rvArticles);
        rvArticles.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvArticles.setLayoutManager(layoutManager);
        //affichage des données dans une liste

        File internalImagesFolder;
        // From Android 13 (TIRAMISU) the photos are read from BuddyImages under the public
        // Pictures directory; earlier versions read mImagesFolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            internalImagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/BuddyImages");
        } else {
            internalImagesFolder = new File(String.valueOf(mImagesFolder));

        }

        // listFiles returns null when the path is not a readable directory, which the checks below
        // guard against.
        File[] fileList = internalImagesFolder.listFiles();
        // Charger les fichiers dans la liste
        if(internalImagesFolder.exists()){
            if(fileList != null) {
                // Newest modification time first, so index 0 is the latest photo.
                Arrays.sort(fileList, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                files = new ArrayList<File>(Arrays.asList(fileList));
                // You now have a list of all the files in the folder
                //filtrer les images supprimées sur l'API
                if (application.imageFilesStatus != null && !application.imageFilesStatus.isEmpty() ) {
                    Iterator<File> iterator = files.iterator();
                    while (iterator.hasNext()) {
                        File file = iterator.next();
                        String filename = file.getName();
                        if (application.imageFilesStatus.containsKey(filename)) {
                            boolean isVisible = application.imageFilesStatus.get(filename);
                            if (!isVisible) {
                                iterator.remove(); // Retirer les images marquées comme non visibles
                            }
                        }
                    }
                }

                // The adapter is created only when photos remain; otherwise the list is hidden and
                // mAdapter stays null.
                if (!files.isEmpty()) {
                    mAdapter = new AdapterGalerie(files, Gallerie.this);
                    rvArticles.setAdapter(mAdapter);
                    // Snapping settles one item in the centre, which findSnapView in the scroll
                    // listener relies on to pick the current photo.
                    SnapHelper snapHelper = new LinearSnapHelper();
                    snapHelper.attachToRecyclerView(rvArticles);
                    //afficher la première image au démarrage
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //l'image au  Background
                            blurSelectedImage = findViewById(R.id.BlurSelectedImage);
                            ConstraintLayout rl1 = rvArticles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl1);
                            //cibler la première image
                            Bitmap bitmap = BitmapFactory.decodeFile(files.get(0).getAbsolutePath());
                            blurSelectedImage.setImageBitmap(bitmap);
                            blurSelectedImage.setBlur(2);
                            blurSelectedImage.setVisibility(View.VISIBLE);
                            rl1.animate().scaleY(1).scaleX(1).setDuration(350).setInterpolator(new AccelerateInterpolator()).start();
                        }
                    }, 200);
                    rvArticles.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            View centerView = snapHelper.findSnapView(layoutManager);
                            int pos = layoutManager.getPosition(centerView);
                            positionImage = pos;
                            ConstraintLayout rl1 = rvArticles.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.rl1);
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                //agrandir l'image sélectionnée
                                rl1.animate().setDuration(350).scaleX(1).scaleY(1).setInterpolator(new AccelerateInterpolator()).start();
                                // Update the ImageView content
                                Bitmap bitmap = BitmapFactory.decodeFile(files.get(pos).getAbsolutePath());
                                blurSelectedImage.setVisibility(View.VISIBLE);
                                blurSelectedImage.setImageBitmap(bitmap);
                                if (blurSelectedImage != null && bitmap != null) {
                                    blurSelectedImage.setBlur(2);
                                }
                                if (blurSelectedImage != null && bitmap != null) {
                                    blurSelectedImage.setBlur(2); // Adjust the blur intensity as needed
                                }
                            } else{
                                //masquer le fond et réduire l'image pendant le défilement
                                blurSelectedImage.setVisibility(View.GONE);
                                // Shrinks the centred item to three quarters of its size during
                                // scrolling; the idle branch restores it to 1.
                                rl1.animate().setDuration(350).scaleX((float) 0.75).scaleY((float) 0.75).setInterpolator(new AccelerateInterpolator()).start();
                            }
                        }
                    });
                } else {
                    rvArticles.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            application.notifyObservers("EnableVideo");
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Finishes after starting ActivityPhotoProfile, so the gallery is not left behind it; NoCall
     * is forwarded only when this screen received it as true.
     */
    public void onClickCamera(View view){
        Intent intent = new Intent(getApplicationContext(), ActivityPhotoProfile.class);
        if (getIntent().getBooleanExtra(mNocall, false)){
            intent.putExtra(mNocall, true);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Shows prendrePhoto when no photo is listed, and does nothing when files is empty but an
     * adapter exists.
     */
    public void onClickSendImage(View view){
        //ouvrir une messageBox pour signaler que il faut sélectionner une image.
        if (mAdapter == null) {
            Toast.makeText(Gallerie.this, getString(R.string.prendrePhoto), Toast.LENGTH_LONG).show();
        } else {
            if (!files.isEmpty()) {
                try {
                    // Sends "rawPhotoProfile:" followed by the centered photo's path, then "DisableVideo".
                    // Any exception shows the deleteimage toast and keeps the screen open.
                    application.notifyObservers("rawPhotoProfile:" + files.get(this.positionImage).getPath());
                    application.notifyObservers("DisableVideo");
                    finish();
                } catch (Exception e) {
                    Toast.makeText(Gallerie.this, getString(R.string.deleteimage), Toast.LENGTH_LONG).show();
                }
            }
        }

    }
    /**
     * Blurs the screen and shows a confirmation dialog whose two buttons both dismiss it and
     * remove the blur.
     */
    private void askOption() {
        application.startBlur(this, parent );
         final Dialog pDialog = new Dialog(Gallerie.this, android.R.style.Theme_Translucent_NoTitleBar);
        pDialog.getWindow().getDecorView().setSystemUiVisibility(3846);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cannot dismiss the dialog, so only the two buttons close it.
        pDialog.setCancelable(false);
        pDialog.setContentView(R.layout.dialog_layout);
        Objects.requireNonNull(pDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        pDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        pDialog.show();

        ImageButton positivebtn = pDialog.findViewById(R.id.oui);

        positivebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Deletes the centred photo through the adapter.
                    mAdapter.removeItem(files.get(positionImage));
                    // The last photo gone, the one before it is the centred one.
                    positionImage = Math.max(0, Math.min(positionImage, files.size() - 1));
                    // After the last photo is gone, the list is hidden and mAdapter cleared, so
                    // the delete and send actions fall back to their no-image toasts.
                    if (files.isEmpty()) {
                        rvArticles.setVisibility(View.GONE);
                        mAdapter=null;
                    }
                    pDialog.dismiss();
                    application.deleteBlur(parent);
                } catch(Exception e){
                    Toast.makeText(Gallerie.this, getString(R.string.deleteimage), Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageButton negativeButton= pDialog.findViewById(R.id.non);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pDialog.dismiss();
                application.deleteBlur(parent);
            }
        });

    }

    @Override
    protected void onResume() {
        // Registers this screen again as the application's current activity on every return.
        application.hideSystemUI(act);
        super.onResume();
        application.setCurrentActivity(act);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses the application-wide alert dialog if it is still showing when this screen is
        // destroyed.
        if(application.alertDialog != null && application.alertDialog.isShowing()){
            application.alertDialog.dismiss();
        }
        application.deleteBlur(parent);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the system bars each time the window regains focus, for example after the
        // confirmation dialog closes.
        if (hasFocus) {
            decorView.setSystemUiVisibility(application.hideSystemUI(act));

        }
    }


}
