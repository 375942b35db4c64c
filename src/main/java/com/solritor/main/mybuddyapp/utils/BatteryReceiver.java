/*
 * Receives battery-change broadcasts, turns the level and scale extras into a whole percentage
 * kept in a public field, and, when the application's current activity has a string form
 * containing "Accueil", swaps that activity's battery icon for one of five images.
 */
package com.solritor.main.mybuddyapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;

public class BatteryReceiver extends BroadcastReceiver {
    /**
     * Holds the last computed percentage; it stays 0 until the first ACTION_BATTERY_CHANGED
     * broadcast arrives.
     */
    public int percentage = 0 ;
    Context mContext;
    private BuddyApp application;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        // The cast requires the application class to be BuddyApp, which supplies the current
        // activity.
        application = (BuddyApp) context.getApplicationContext();
        String action = intent.getAction();

        if(action != null){
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Integer division truncates: level 7 on scale 8 gives 700 / 8 = 87.
                percentage = (level * 100)/scale;

                if(application.getCurrentActivity() != null && application.getCurrentActivity().toString().contains("Accueil")){
                    ImageView battery = application.getCurrentActivity().findViewById(R.id.battery_img);

                    // The bands are 90 and up, 65–89, 40–64, 15–39, and below 15 for the empty
                    // icon; 65 therefore picks ic_battery2.
                    if(percentage >= 90){
                        battery.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.ic_battery1));
                    } else if (90 > percentage && percentage >= 65){
                        battery.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.ic_battery2));
                    } else if (65 > percentage && percentage >= 40){
                        battery.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.ic_battery3));
                    } else if (40 > percentage && percentage >= 15){
                        battery.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.ic_battery4));
                    } else {
                        battery.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.ic_battery_vide));
                    }

                }
            }
        }

    }
}
