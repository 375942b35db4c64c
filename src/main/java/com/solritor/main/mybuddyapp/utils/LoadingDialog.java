/*
 * Adds a clickable FrameLayout that fills the given parent and holds a centred ProgressBar, and
 * later finds it again by its tag to remove it. show and hide must be given the same parent.
 */
package com.solritor.main.mybuddyapp.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The progress popup: a spinner over the screen's parent layout that takes the touches while a
 * server call runs.
 */
public class LoadingDialog {

    private static final String TAG = "LoadingDialog";

    public static void show(Activity activity, ViewGroup parent) {
        // The tag check makes show idempotent: calling it twice still adds one popup, so a single
        // hide clears it.
        if (parent.findViewWithTag(TAG) != null) return;
        FrameLayout popup = new FrameLayout(activity);
        popup.setTag(TAG);
        // Because the popup is clickable, it consumes taps, so the views under it get none while
        // it is shown.
        popup.setClickable(true);
        popup.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        parent.addView(popup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void hide(ViewGroup parent) {
        View popup = parent.findViewWithTag(TAG);
        if (popup != null) parent.removeView(popup);
    }
}
