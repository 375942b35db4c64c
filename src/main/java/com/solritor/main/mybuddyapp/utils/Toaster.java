package com.solritor.main.mybuddyapp.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * App-wide error toast: one toast at a time, the next one replacing the last.
 */
public enum Toaster {
    INSTANCE;

    Toast toast;

    public static Toaster get() {
        return INSTANCE;
    }

    public void showErrorToast(Context context, String text) {
        cancelToast();
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void cancelToast() {
        // Safe before any toast has been shown.
        if (toast != null) {
            toast.cancel();
        }
    }
}
