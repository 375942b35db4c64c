/*
 * Shows a link string, passed in the launching intent, in a full-screen window with a transparent
 * background and hidden system bars. Tapping the background layout closes the screen half a second
 * later. While open it registers itself as the app's current activity. On destruction it cancels
 * the pending close, dismisses any shared alert dialog, broadcasts "hyperLinkPageClosed" to the
 * app's observers and clears the app's launched-once flag.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.observer.IDBObserver;

import java.io.IOException;

public class Palette_hyperlink extends Activity implements IDBObserver {
    private Activity act;
    TextView qrCodeTextView;
    ConstraintLayout mainLayout;
    View decorView;
    BuddyApp app;
    /**
     * Bound to the main looper, so the delayed finish runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the most recently posted close task so that onDestroy can cancel it.
     */
    Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_palette_hyperlink);

        // Full-size layout plus a transparent window background means areas the layout leaves
        // uncovered are not painted with the theme background.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        act = this;

        app = (BuddyApp)  getApplicationContext();
        app.setCurrentActivity(act);

        decorView = getWindow().getDecorView();
        // Whenever the system bars come back (flags equal to SYSTEM_UI_FLAG_VISIBLE), the flags
        // returned by hideSystemUI are applied again to keep the screen immersive.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(visibility == View.SYSTEM_UI_FLAG_VISIBLE){
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }
            }
        });

        mainLayout = findViewById(R.id.palette_lyt_hyperlink);
        mainLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };
                // Waits 500 ms before finishing. Each tap posts a new task and overwrites the
                // field.
                handler.postDelayed(runnable,500);
            }
        });

        // A missing extra yields null, which the TextView shows as empty text.
        String hyperLink = getIntent().getStringExtra("hyperLink");
        qrCodeTextView = findViewById(R.id.qrCodeTextView);
        qrCodeTextView.setText(hyperLink);
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setCurrentActivity(act);
        app.hideSystemUI(this);
    }

    @Override
    protected void onDestroy() {
        Log.d("OBU", "onDestroy: Palette_hyperlink");
        super.onDestroy();
        // Dismisses the app-wide dialog so it is not left attached to this destroyed window.
        if(app.alertDialog != null)
            if (app.alertDialog.isShowing())
                app.alertDialog.dismiss();

        handler.removeCallbacks(runnable);

        // Tells registered observers the page has closed before the launched-once flag is reset
        // below.
        app.notifyObservers("hyperLinkPageClosed");

        app.setisPaletteHyperLinkLaunchedOnce(false);
    }

    /**
     * Ignores every observer message.
     */
    @Override
    public void update(String arg) throws IOException {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can return after a dialog or another window has revealed the bars, so the hiding
        // flags are reapplied each time focus is gained.
        if(hasFocus) {
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
        }
    }
}
