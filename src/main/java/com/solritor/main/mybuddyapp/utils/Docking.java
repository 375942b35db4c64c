/*
 * Drives the docking area of the screen from a string status that callers update as the robot
 * answers. Tapping the dock button sets WAITING, sends "startDocking" to the app's observers and
 * shows the search screen with a one-shot walking animation. Cancelling sends "stopDocking", but
 * only while SEARCHING. The charging and interrupted messages share one Handler and one stored
 * runnable, so each new message or hideMessage first clears the pending timer.
 */
package com.solritor.main.mybuddyapp.utils;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;

public class Docking {

    private final Activity activity;
    private final BuddyApp app;

    private final ConstraintLayout docking_lyt;
    private final ConstraintLayout docking_halo;
    private final ImageView docking_img;
    private final AutoResizeTextView docking_txt;
    private Runnable runnable;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * this object, and that thread must have one.
     */
    private final Handler handler = new Handler();

    private final ConstraintLayout btn_docking_bg;
    private final ImageView btn_docking_icon;
    private final ConstraintLayout animation_docking_bg;
    private final AutoResizeTextView battery_level_txt;

    private final ConstraintLayout docking_search_lyt;
    private final ImageView buddy_moving_img;
    private final ConstraintLayout btn_cancel_docking_search;

    /**
     * Compared against UNKNOWN, WAITING, SEARCHING, CANCELING, STOPPED and CHARGING; setStatus
     * stores any value, but only some of them change the cancel button tint.
     */
    private String status;
    private AnimationDrawable animationMovingBuddy;

    public Docking(Activity activity){

        this.activity = activity;
        app = (BuddyApp) activity.getApplicationContext();

        docking_lyt = activity.findViewById(R.id.docking_lyt);
        docking_halo = activity.findViewById(R.id.docking_halo);
        docking_img = activity.findViewById(R.id.docking_img);
        docking_txt = activity.findViewById(R.id.docking_txt);

        btn_docking_bg = activity.findViewById(R.id.btn_docking_bg);
        btn_docking_icon = activity.findViewById(R.id.btn_docking_icon);
        animation_docking_bg = activity.findViewById(R.id.animation_docking_bg);
        battery_level_txt = activity.findViewById(R.id.battery_level_txt);

        docking_search_lyt = activity.findViewById(R.id.docking_search_lyt);
        buddy_moving_img = activity.findViewById(R.id.buddy_moving_img);
        btn_cancel_docking_search = activity.findViewById(R.id.btn_cancel_docking_search);

        // Set before the listeners exist, so the first tap finds a non-null status that is outside
        // the busy list.
        setStatus("UNKNOWN");

        // One turn every 2000 ms, linear and endless; it keeps running while hidden, so showing it
        // later is just a visibility change.
        ObjectAnimator rotator = ObjectAnimator.ofFloat(animation_docking_bg, "rotation", 0f, 360f);
        rotator.setDuration(2000);
        rotator.setInterpolator(new LinearInterpolator());
        rotator.setRepeatCount(ObjectAnimator.INFINITE);
        rotator.start();

        animationMovingBuddy = new AnimationDrawable();

        // Frames buddy_010001 to buddy_010065, then buddy_020001 and buddy_020002, give 67 frames
        // of 11 ms each, about 737 ms per play. getIdentifier returns 0 for a missing drawable,
        // and that frame is then skipped and logged.
        for (int i = 1 ; i <= 65 ; i++){
            String name = String.format("buddy_010%03d", i);
            int resourceId = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            if (resourceId != 0)
                animationMovingBuddy.addFrame(activity.getResources().getDrawable(resourceId), 11);
            else
                Log.e("Docking", "Drawable resource not found: " + name);
        }

        for (int i = 1 ; i <= 2 ; i++){
            String name = String.format("buddy_020%03d", i);
            int resourceId = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
            if (resourceId != 0)
                animationMovingBuddy.addFrame(activity.getResources().getDrawable(resourceId), 11);
            else
                Log.e("Docking", "Drawable resource not found: " + name);
        }

        animationMovingBuddy.setOneShot(true);

        buddy_moving_img.setImageDrawable(animationMovingBuddy);

        btn_docking_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps are ignored while a request is pending or docking is active; UNKNOWN,
                // STOPPED or any other status starts a new request.
                if (status.equals("SEARCHING") || status.equals("CHARGING") || status.equals("WAITING")|| status.equals("CANCELING"))
                    return;

                setStatus("WAITING"); // On attends la reponse du robot
                app.notifyObservers("startDocking");
                // The cancel button keeps the background tint while waiting; setStatus turns it
                // black again on SEARCHING.
                btn_cancel_docking_search.setBackgroundTintList(activity.getResources().getColorStateList(R.color.localBackground));
                displaySearchingScreen();
            }
        });

        btn_cancel_docking_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (status.equals("SEARCHING")) {
                    setStatus("CANCELING"); // On attends la reponse du robot
                    app.notifyObservers("stopDocking");
                }
            }
        });
    }

    public String getStatus() {
        return status;
    }

    /**
     * Only recolors the cancel button: black for SEARCHING and STOPPED, background color for
     * CANCELING, untouched otherwise; no screen is shown or hidden here.
     */
    public void setStatus(String status){
        this.status = status;
        switch (status){
            case "SEARCHING":
            case "STOPPED":
                btn_cancel_docking_search.setBackgroundTintList(activity.getResources().getColorStateList(R.color.black));
                break;
            case "CANCELING":
                btn_cancel_docking_search.setBackgroundTintList(activity.getResources().getColorStateList(R.color.localBackground));
                break;
        }
    }

    public void setBatteryLevel(int level){
        // A level of 75 shows as "75%".
        battery_level_txt.setText(String.format("%s%%", level));
    }

    public void displaySearchingScreen(){
        docking_search_lyt.setVisibility(View.VISIBLE);
        // stop resets the one-shot animation so that start replays it from the first frame; start
        // alone does nothing while the animation is still running.
        animationMovingBuddy.stop();
        animationMovingBuddy.start();
    }

    public void displayChargingMessage(){
        docking_search_lyt.setVisibility(View.GONE);
        docking_lyt.setVisibility(View.VISIBLE);

        docking_halo.setBackground(activity.getDrawable(R.mipmap.halo_blue));
        docking_img.setImageResource(R.drawable.docking_charging);
        docking_txt.setText(activity.getString(R.string.docking_charging));

        // Cancels an earlier message's timer so that only the newest one fires;
        // removeCallbacksAndMessages(null) empties this Handler's whole queue.
        if (runnable != null){
            handler.removeCallbacks(runnable);
            handler.removeCallbacksAndMessages(null);
        }

        // run a runnable from the handler after X seconds
        runnable = new Runnable() {
            @Override
            public void run() {
                hideMessage();
                displayChargingAnimation();
            }
        };
        // After 3000 ms the message is hidden and the dock button switches to its charging look;
        // the runnable is kept so a later call can cancel it.
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Active icon, visible spinner and blue battery text; hideAnimation sets all three back.
     */
    public void displayChargingAnimation(){
        btn_docking_icon.setImageResource(R.drawable.docking_on);
        animation_docking_bg.setVisibility(View.VISIBLE);
        battery_level_txt.setTextColor(app.getResources().getColor(R.color.blue));
    }

    public void displayInterruptedMessage(){
        docking_search_lyt.setVisibility(View.GONE);
        docking_lyt.setVisibility(View.VISIBLE);

        docking_halo.setBackground(activity.getDrawable(R.mipmap.halo_red));
        docking_img.setImageResource(R.drawable.docking_charging_interupted);
        docking_txt.setText(activity.getString(R.string.docking_interrupted));

        if (runnable != null){
            handler.removeCallbacks(runnable);
            handler.removeCallbacksAndMessages(null);
        }

        // run a runnable from the handler after X seconds
        runnable = new Runnable() {
            @Override
            public void run() {
                hideMessage();
            }
        };
        // This timer only hides the message and leaves the dock button look as it is;
        // hideAnimation turns that look off.
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Also cancels the pending timer, so it cannot fire after the message is already gone.
     */
    public void hideMessage(){
        docking_search_lyt.setVisibility(View.GONE);
        docking_lyt.setVisibility(View.GONE);
        if (runnable != null){
            handler.removeCallbacks(runnable);
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void hideAnimation(){
        btn_docking_icon.setImageResource(R.drawable.docking_off);
        animation_docking_bg.setVisibility(View.GONE);
        battery_level_txt.setTextColor(app.getResources().getColor(R.color.black));
    }

    public void cancelDocking(){
        if (status.equals("SEARCHING")) {
            setStatus("CANCELING"); // On attends la reponse du robot
            app.notifyObservers("stopDocking");
        }
    }
}
