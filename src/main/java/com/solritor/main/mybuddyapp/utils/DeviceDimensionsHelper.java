/*
 * Gives the display's width and height in pixels, as the context's resources report them at the
 * time of each call; the two methods share no state and can be called in any order.
 */
package com.solritor.main.mybuddyapp.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display's size in pixels.
 */
public class DeviceDimensionsHelper {

    public static int getDisplayWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
