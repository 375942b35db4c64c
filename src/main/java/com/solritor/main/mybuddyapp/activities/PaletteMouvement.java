/*
 * Shows a full-screen, transparent palette of twelve movement cards for the virtual robot. Each
 * handler unhighlights the card selected before, sets the new index, then calls mSendNotif. That
 * call highlights the card, sends a video event and a "movement:" event, stores the index under
 * "KeepRecMOV" and writes "20" under "KeepRectHum". The mood palette does the mirror image, so
 * choosing in one palette clears the other's stored selection. onCreate restores the highlight
 * from "KeepRecMOV"; a background tap closes the palette and the left arrow swaps it for
 * PaletteHumeur.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Palette de choix pour les mouvements du robot actif virtuel.
 *
 */

public class PaletteMouvement extends Activity {

    private Activity act;
    BuddyApp app;
    View decorView;
    /**
     * Index of the highlighted movement card as a decimal string, stored under mParamStorage; "20"
     * means none and is what the mood palette writes when a mood is chosen.
     */
    String mImgClickedNumber;
    String mParamStorage = "KeepRecMOV";


    ConstraintLayout parent;
    CardView mCardViewScary;
    CardView mCardViewThinking;
    CardView mCardViewSleep;
    CardView mCardViewHappy;
    CardView mCardViewInLove;
    CardView mCardViewSurprised;
    CardView mCardViewAngry;
    CardView mCardViewGrumpy;
    CardView mCardViewRegular;
    CardView mCardViewSeek;
    CardView mCardViewListening;
    CardView mCardViewCry;

    /**
     * Card order defines the stored index: onClickBCry writes "11" and myList.get(11) is
     * mCardViewCry, so reordering cards requires updating the handlers' strings.
     */
    List<CardView> myList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mouvement_buddy);
        // Full-screen window without a background, as in the mood palette.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        act = this;
        app = (BuddyApp) getApplicationContext();
        decorView = getWindow().getDecorView();
        // Re-hides the system bars as soon as they become visible, using hideSystemUI's return
        // value as the flags.
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
            }
        });

        app.setCurrentActivity(act);

        parent = findViewById(R.id.parent);
        // Tapping outside the cards closes the palette and leaves the stored selection as it was.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCardViewScary = findViewById(R.id.cardview_scared);
        mCardViewThinking = findViewById(R.id.cardview_thinking);
        mCardViewSleep= findViewById(R.id.cardview_sleep);
        mCardViewHappy = findViewById(R.id.cardview_happy);
        mCardViewInLove = findViewById(R.id.cardview_inlove);
        mCardViewSurprised = findViewById(R.id.cardview_surprised);
        mCardViewAngry = findViewById(R.id.cardview_angry);
        mCardViewGrumpy = findViewById(R.id.cardview_grumpy);
        mCardViewRegular = findViewById(R.id.cardview_regular);
        mCardViewSeek= findViewById(R.id.cardview_seek);
        mCardViewListening = findViewById(R.id.cardview_listening);
        mCardViewCry = findViewById(R.id.cardview_cry);

        myList.add(mCardViewScary);
        myList.add(mCardViewThinking);
        myList.add(mCardViewSleep);
        myList.add(mCardViewHappy);
        myList.add(mCardViewInLove);
        myList.add(mCardViewSurprised);
        myList.add(mCardViewAngry);
        myList.add(mCardViewGrumpy);
        myList.add(mCardViewRegular);
        myList.add(mCardViewSeek);
        myList.add(mCardViewListening);
        myList.add(mCardViewCry);

        // Unlike the mood palette, the loop below runs without a "20" guard.
        mImgClickedNumber = app.getparam(mParamStorage);

        // With "20" no position from 0 to 11 matches, so every card gets the unselected look; any
        // stored index from 0 to 11 highlights exactly that card.
        for (int i = 0; i < myList.size(); i++){
            if (i == Integer.parseInt(mImgClickedNumber))
                app.afterClickedOnImageView(myList.get(i));
            else
                app.afterClickedOnOtherImageView(myList.get(i));
        }

    }

    /**
     * The guard keeps "20" from being used as a list index. The old card is unhighlighted before
     * mImgClickedNumber is overwritten, and the new index must be assigned before mSendNotif
     * because that method stores the field's current value.
     */
    public void onClickBScared(View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "0";

        mSendNotif(mCardViewScary,"HumeurLocalVideo:buddy_scary", "movement:SCARED");
        finish();
    }

    public void onClickBThinking(View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "1";

        mSendNotif(mCardViewThinking,"HumeurLocalVideo:buddy_thinking", "movement:THINKING");
        finish();

    }

    public void onClickBSleep(View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "2";

        mSendNotif(mCardViewSleep,"HumeurLocalVideo:buddy_tired", "movement:SLEEP");
        finish();

    }

    public void onClickBHappy(View view){

        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "3";

        mSendNotif(mCardViewHappy,"HumeurLocalVideo:buddy_happy", "movement:HAPPY");
        finish();

    }

    public void onClickBInlove(View view){
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "4";

        mSendNotif(mCardViewInLove,"HumeurLocalVideo:buddy_inlove", "movement:LOVE");
        finish();

    }

    public void onClickBSurprised(View view){
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "5";

        mSendNotif(mCardViewSurprised,"HumeurLocalVideo:buddy_surprise", "movement:SURPRISED");
        finish();

    }

    public void onClickBAngry(View view){
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "6";

        mSendNotif(mCardViewAngry,"HumeurLocalVideo:buddy_angry", "movement:ANGRY");
        finish();

    }

    public void onClickBGrumpy(View view){
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "7";

        mSendNotif(mCardViewGrumpy,"HumeurLocalVideo:buddy_grumpy", "movement:GRUMPY");
        finish();

    }

    public void onClickBRegular(View view){
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "8";

        mSendNotif(mCardViewRegular,"HumeurLocalVideo:buddy_regular", "movement:NEUTRAL");
        finish();

    }

    public void onClickBSeek(View view){
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "9";

        // The seek card sends the buddy_tired video together with movement:SICK.
        mSendNotif(mCardViewSeek,"HumeurLocalVideo:buddy_tired", "movement:SICK");
        finish();

    }

    public void onClickBListening(View view){
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "10";

        mSendNotif(mCardViewListening,"HumeurLocalVideo:buddy_listening", "movement:LISTENING");
        finish();

    }

    public void onClickBCry(View view){
        if (!mImgClickedNumber.equals("20"))
            app.afterClickedOnOtherImageView(myList.get(Integer.parseInt(mImgClickedNumber)));

        mImgClickedNumber = "11";

        mSendNotif(mCardViewCry,"HumeurLocalVideo:buddy_sad", "movement:SAD");
        finish();

    }

    /**
     * Left arrow: logs the tapped view's id, opens the mood palette and finishes this one.
     */
    public void onFleshGauche (View view){
        Log.i("v",""+view.getId());
        Intent intent = new Intent (getApplicationContext(),PaletteHumeur.class);
        startActivity(intent);
        finish();
    }

    // Highlights the card, sends both events and resets the mood palette selection.
    private void mSendNotif (CardView view, String clientRobotEvent, String robotEvent){
        app.afterClickedOnImageView(view);

        app.notifyObservers(clientRobotEvent);
        app.notifyObservers(robotEvent);

        // Stores whatever mImgClickedNumber holds at this moment; for example, onClickBSleep sets
        // "2" just before the call, so "KeepRecMOV" becomes "2".
        app.storeparam(mParamStorage,mImgClickedNumber);
        // With "20" under this key, the mood palette skips its highlight loop the next time it
        // opens.
        app.storeparam("KeepRectHum","20");
    }

    @Override
    protected void onResume (){
        app.hideSystemUI(this);
        super.onResume();
        // Registers this palette again as the app's current activity each time it comes to the
        // foreground.
        app.setCurrentActivity(act);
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
        // Hides the system bars again whenever the window regains focus.
        if (hasFocus)
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
    }
}
