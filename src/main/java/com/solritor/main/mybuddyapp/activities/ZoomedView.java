/*
 * Shows one gallery photo full screen. The file path comes from the "photo" extra. The decoded
 * bitmap is drawn blurred as a background and also, scaled to fit the display, in a zoomable image
 * view. Back navigation reopens the Gallerie activity with a "NoCall" flag derived from the app's
 * "isFromActivityPhotoProfile" param, then finishes this screen. Like the app's other screens, it
 * registers as the current activity and keeps the system bars hidden.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.controlers.AdapterGalerie;
import com.solritor.main.mybuddyapp.utils.DeviceDimensionsHelper;
import com.solritor.main.mybuddyapp.utils.TouchImageView;
import com.jgabrielfreitas.core.BlurImageView;

public class ZoomedView extends Activity {
    private Activity act;
    BuddyApp application;
    View decorView;
    BlurImageView blurSelectedImage;

    /**
     * Extra key under which the flag is passed to Gallerie on back navigation.
     */
    private String mNoCall = "NoCall";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoomed_view);
        act = this;

        application = (BuddyApp) getApplicationContext();
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(visibility == View.SYSTEM_UI_FLAG_VISIBLE){
                    decorView.setSystemUiVisibility(application.hideSystemUI(act));
                }
            }
        });
        application.setCurrentActivity(act);

        blurSelectedImage = findViewById(R.id.BlurSelectedImage);

        TouchImageView image = findViewById(R.id.zoomed_image);

        String path = getIntent().getStringExtra("photo");
        // Only the text before the first ';' is used as the file path; any later fields are
        // ignored.
        String[] split = path.split(";");
        String real_path = split[0];
        Bitmap bitmap = BitmapFactory.decodeFile(real_path);
        // decodeFile returns null for an unreadable or non-image file; in that case both views
        // stay empty.
        if (bitmap != null) {
            //Blur background image
            blurSelectedImage.setImageBitmap(bitmap);
            // The full-resolution bitmap feeds the blurred backdrop, while only the foreground
            // view gets the scaled copy.
            blurSelectedImage.setBlur(2);

            int display_width = DeviceDimensionsHelper.getDisplayWidth(this);
            int display_height = DeviceDimensionsHelper.getDisplayHeight(this);
            Bitmap scaled = AdapterGalerie.scaleToFitWidth(bitmap, display_width);
            // The image is fitted by width first and refitted from the original by height if the
            // result is too tall. For example, on an 800-pixel-high display, a width-fitted bitmap
            // 960 pixels high is replaced by a height-fitted one.
            if (scaled.getHeight() > display_height) scaled = AdapterGalerie.scaleToFitHeight(bitmap, display_height);
            image.setImageBitmap(scaled);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity; the gallery is then started explicitly
        // rather than relying on the back stack.
        super.onBackPressed();
        Intent intent = new Intent(this, Gallerie.class);
        // The param value "true" sends NoCall=false, and any other value sends NoCall=true.
        if(application.getparam("isFromActivityPhotoProfile").equals("true")) {
            intent.putExtra(mNoCall, false);
        }
        else {
            intent.putExtra(mNoCall, true);
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        // Immersive flags are requested before the superclass resume runs.
        application.hideSystemUI(this);
        super.onResume();

        application.setCurrentActivity(act);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(application.alertDialog != null)
            if (application.alertDialog.isShowing())
                application.alertDialog.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // Reapplies the hiding flags whenever focus returns, because focus changes can bring
            // the bars back.
            decorView.setSystemUiVisibility(application.hideSystemUI(this));
        }
    }

}
