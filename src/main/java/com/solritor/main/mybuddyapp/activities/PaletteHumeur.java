/*
 * Shows a full-screen, transparent palette of twelve cards: eleven moods for the robot's eyes and
 * one camera card. Each mood card unhighlights the card selected before, highlights itself and
 * sends two event strings through app.notifyObservers. It then stores its index under
 * "KeepRectHum", writes "20" under "KeepRecMOV" and closes. onCreate reads that index back to
 * restore the highlight, "20" meaning no mood is selected. The camera card first checks storage or
 * media permissions; if one is missing it requests it, and onRequestPermissionsResult either shows
 * a message and logs, or opens ActivityPhotoProfile. Tapping the background closes the palette,
 * and the right arrow swaps it for PaletteMouvement.
 */
package com.solritor.main.mybuddyapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Palette de choix des humeurs des yeux du robot actif virtuel (tablette).
 *
 * Active le camera selon les permissions accordées par l'utilisateur.
 *
 */

public class PaletteHumeur extends Activity{

    /**
     * Application object, used here for stored parameters, event notifications, card highlighting
     * and tracking the current activity.
     */
    BuddyApp app;
    private Activity act;
    View decorView;

    /**
     * Index of the highlighted card as a decimal string, matching a position in myList, or "20"
     * when no mood is selected; it is persisted under mParamStorage so the highlight survives
     * closing the palette.
     */
    String mImgClickedNumber;
    String mParamStorage = "KeepRectHum";

    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Entries 0 and 1 are requested one at a time below Android 13; entry 2 is requested alone
     * from Android 13 on.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
    };

    // For Android 13+.
    private static final int PERMISSION_REQ_ID3 = 111;

    ConstraintLayout mainLayout;
    CardView mCardViewScary;
    CardView mCardViewThinking;
    CardView mCardViewTired;
    CardView mCardViewHappy;
    CardView mCardViewInLove;
    CardView mCardViewSurprised;
    CardView mCardViewAngry;
    CardView mCardViewGrumpy;
    CardView mCardViewRegular;
    CardView mCardViewSad;
    CardView mCardViewListening;
    CardView mCardViewCamera;

    /**
     * Order matters: a card's position here is the index its click handler writes, so onClickHappy
     * stores "3" and myList.get(3) is mCardViewHappy. Adding or reordering cards means changing
     * those strings too.
     */
    List<CardView> myList = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.palette_humeur);
        // Sizes the window to the full screen and removes its background, leaving only the
        // layout's own drawing visible.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));



        act = this;
        app = (BuddyApp) getApplicationContext();
        // Registers this palette as the app's current activity; onResume repeats this when the
        // palette returns to the foreground.
        app.setCurrentActivity(act);

        decorView = getWindow().getDecorView();
        // Whenever the system bars become visible again they are hidden at once, with
        // hideSystemUI's return value used as the new visibility flags.
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
            }
        });

        mainLayout = findViewById(R.id.palette_lyt);
        // A tap on the background, outside any card, closes the palette without touching the
        // stored selection.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCardViewScary = findViewById(R.id.cardview_scary);
        mCardViewThinking = findViewById(R.id.cardview_thinking);
        mCardViewTired= findViewById(R.id.cardview_tired);
        mCardViewHappy = findViewById(R.id.cardview_happy);
        mCardViewInLove = findViewById(R.id.cardview_inlove);
        mCardViewSurprised = findViewById(R.id.cardview_surprised);
        mCardViewAngry = findViewById(R.id.cardview_angry);
        mCardViewGrumpy = findViewById(R.id.cardview_grumpy);
        mCardViewRegular = findViewById(R.id.cardview_regular);
        mCardViewSad= findViewById(R.id.cardview_sad);
        mCardViewListening = findViewById(R.id.cardview_listening);
        mCardViewCamera = findViewById(R.id.cardview_camera);

        myList.add(mCardViewScary);
        myList.add(mCardViewThinking);
        myList.add(mCardViewTired);
        myList.add(mCardViewHappy);
        myList.add(mCardViewInLove);
        myList.add(mCardViewSurprised);
        myList.add(mCardViewAngry);
        myList.add(mCardViewGrumpy);
        myList.add(mCardViewRegular);
        myList.add(mCardViewSad);
        myList.add(mCardViewListening);
        myList.add(mCardViewCamera);

        // Every card gets the same 1.66 ratio through the app helper.
        for (CardView v : myList) app.applyAspectRatioOnCardView(v,1.66);

        mImgClickedNumber = app.getparam(mParamStorage);

        // "20" signifie qu'aucune humeur n'est sélectionnée.
        if (!mImgClickedNumber.equals("20")) {
            // Highlights the stored card and gives every other card the unselected look; for
            // example, a stored "9" highlights mCardViewSad. With "20" this loop is skipped and
            // the cards keep their layout appearance.
            for (int i = 0; i < myList.size(); i++) {
                if (i == Integer.parseInt(mImgClickedNumber))
                    app.afterClickedOnImageView(myList.get(i));
                else
                    app.afterClickedOnOtherImageView(myList.get(i));
            }
        }

    }


    /**
     * Every mood handler follows this order. The guard is needed because "20" is not a valid index
     * into the twelve-card list. The old card is unhighlighted while mImgClickedNumber still holds
     * its index, then the new card is highlighted, the video event and the humeur event are sent,
     * the new index is kept and the palette closes.
     */
    public void onClickScary(View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewScary);

        app.notifyObservers("mHumeurLocalVideo:buddy_scary");
        app.notifyObservers("humeur:SCARED");

// Update  parameters.

        mImgClickedNumber = "0";
        // Persists the new index so the next opening of the palette restores it.
        app.storeparam(mParamStorage,"0");
        // Writing "20" to the movement palette's key, as PaletteMouvement does for this key,
        // leaves at most one of the two palettes with a stored selection.
        app.storeparam("KeepRecMOV","20");
        finish();
    }

    public void onClickThinking (View view) {
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewThinking);


        app.notifyObservers("HumeurLocalVideo:buddy_thinking");
        app.notifyObservers("humeur:THINKING");

        mImgClickedNumber = "1";
        app.storeparam(mParamStorage,"1");
        app.storeparam("KeepRecMOV","20");
        finish();
    }

    public void onClickTired (View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewTired);

        app.notifyObservers("HumeurLocalVideo:buddy_tired");
        app.notifyObservers("humeur:TIRED");

        mImgClickedNumber = "2";
        app.storeparam(mParamStorage,"2");
        app.storeparam("KeepRecMOV","20");
        finish();

    }

    public void onClickHappy (View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewHappy);

        app.notifyObservers("HumeurLocalVideo:buddy_happy");
        app.notifyObservers("humeur:HAPPY");

        mImgClickedNumber = "3";
        app.storeparam(mParamStorage,"3");
        app.storeparam("KeepRecMOV","20");
        finish();

    }

    public void onClickInLove (View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewInLove);

        app.notifyObservers("HumeurLocalVideo:buddy_inlove");
        app.notifyObservers("humeur:LOVE");

        mImgClickedNumber = "4";
        app.storeparam(mParamStorage,"4");
        app.storeparam("KeepRecMOV","20");
        finish();

    }

    public void onClickSurprised (View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewSurprised);

        app.notifyObservers("HumeurLocalVideo:buddy_surprise");
        app.notifyObservers("humeur:SURPRISED");

        mImgClickedNumber = "5";
        app.storeparam(mParamStorage,"5");
        app.storeparam("KeepRecMOV","20");
        finish();

    }

    public void onClickAngry (View view){
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewAngry);

        app.notifyObservers("HumeurLocalVideo:buddy_angry");
        app.notifyObservers("humeur:ANGRY");

        mImgClickedNumber = "6";
        app.storeparam(mParamStorage,"6");
        app.storeparam("KeepRecMOV","20");
        finish();

    }


    public void onClickGrumpy (View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewGrumpy);

        app.notifyObservers("HumeurLocalVideo:buddy_grumpy");
        app.notifyObservers("humeur:GRUMPY");

        mImgClickedNumber = "7";
        app.storeparam(mParamStorage,"7");
        app.storeparam("KeepRecMOV","20");
        finish();

    }

    public void onClickRegular (View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewRegular);

        app.notifyObservers("HumeurLocalVideo:buddy_regular");
        app.notifyObservers("humeur:NEUTRAL");

        mImgClickedNumber = "8";
        app.storeparam(mParamStorage,"8");
        app.storeparam("KeepRecMOV","20");
        finish();

    }

    public void onClickSad (View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewSad);

        app.notifyObservers("HumeurLocalVideo:buddy_sad");
        app.notifyObservers("humeur:SAD");

        mImgClickedNumber = "9";
        app.storeparam(mParamStorage,"9");
        app.storeparam("KeepRecMOV","20");
        finish();

    }

    public void onClickListening (View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
        app.afterClickedOnImageView(mCardViewListening);

        app.notifyObservers("HumeurLocalVideo:buddy_listening");
        app.notifyObservers("humeur:LISTENING");

        // Listening is the last mood, index 10; index 11 belongs to the camera card, which never
        // stores its index.
        mImgClickedNumber = "10";
        app.storeparam(mParamStorage,"10");
        app.storeparam("KeepRecMOV","20");
        finish();

    }

    /**
     * Proceeds only when permissions are already granted. Otherwise checkSelfPermissions issues a
     * request and this click ends, and the same steps run later from onRequestPermissionsResult.
     * The stored mood index is left unchanged here.
     */
    public void onClickCamera (View view)  {

        if(checkSelfPermissions()) { // si les permissions sont accordées
            if (!mImgClickedNumber.equals("20"))
                app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
            app.afterClickedOnImageView(mCardViewCamera);

            // The event is sent before ActivityPhotoProfile opens; finish() then removes the
            // palette from the back stack.
            app.notifyObservers("DisableLocalCamera");

            Intent intent = new Intent(getApplicationContext(), ActivityPhotoProfile.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Right arrow: opens the movement palette and finishes this one, so the two palettes never
     * stack.
     */
    public void onFleshDroite (View view) {

        Intent intent = new Intent(getApplicationContext(), PaletteMouvement.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.setCurrentActivity(act);
        app.hideSystemUI(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the app's shared dialog if it is still showing when this palette is destroyed.
        if (app.alertDialog != null && app.alertDialog.isShowing())
            app.alertDialog.dismiss();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hides the system bars again each time the window regains focus, for example after a
        // dialog closes.
        if (hasFocus)
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
    }



    // Camera permissions

    private boolean checkSelfPermissions() {
        // On Android 13 and later only READ_MEDIA_IMAGES is checked, under request code
        // PERMISSION_REQ_ID3. Earlier versions check write storage, then read storage, under
        // PERMISSION_REQ_ID. Only one permission is requested per call, and false is returned as
        // soon as a request is issued, so the caller stops and waits for the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    REQUESTED_PERMISSIONS[2]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[2]}, PERMISSION_REQ_ID3);
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    REQUESTED_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[0]}, PERMISSION_REQ_ID);
                return false;
            }

            if (ContextCompat.checkSelfPermission(this,
                    REQUESTED_PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[1]}, PERMISSION_REQ_ID);
                return false;
            }

            return true;
        }
        return true;
    }

    // Returns true when the permission was not granted.
    private boolean checkPermission(int[] grantResults) {
        // An empty grantResults, which Android delivers when a request is interrupted, also counts
        // as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        // A refused or interrupted storage request shows the need_permissions message and records
        // an error through app.insertLog, both inside runOnUiThread.
        if (requestCode == PERMISSION_REQ_ID && checkPermission(grantResults)) {
            String permissionsNotification = getString(R.string.need_permissions);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            permissionsNotification, Toast.LENGTH_LONG).show();
                    app.insertLog("Besoin de permissions", Constants.SEVERITE_ERROR_NEED_PERMISSIONS, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                }
            });
            return;
        }else if(requestCode == PERMISSION_REQ_ID3 && checkPermission(grantResults)){
            // For the Android 13 request, the message appears only when a result is present and
            // refused; an empty result returns with no message and no log.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String permissionsNotification = getString(R.string.need_permissions_android11plus);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), permissionsNotification, Toast.LENGTH_LONG).show();
                        app.insertLog("Besoin de permissions", Constants.SEVERITE_ERROR_NEED_PERMISSIONS, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                    }
                });
            }
            return;
        }else{

            // Reached when the answer was a grant, or for any other request code. It repeats
            // onClickCamera's steps after its permission check, so the camera card is highlighted
            // and ActivityPhotoProfile opens without a second tap.
            if (!mImgClickedNumber.equals("20"))
                app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));
            app.afterClickedOnImageView(mCardViewCamera);

            app.notifyObservers("DisableLocalCamera");

            Intent intent = new Intent(getApplicationContext(), ActivityPhotoProfile.class);
            startActivity(intent);
            finish();
        }

    }



}
