/*
 * Puts one string into a new Bundle as the fragment's arguments, then swaps the fragment into
 * R.id.container, replacing whatever fragment is there. The activity is reached through the
 * context of the view given at construction.
 */
package com.solritor.main.mybuddyapp.utils;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solritor.main.mybuddyapp.R;

/**
 * Replaces the fragment in the host activity's container, handing it one argument.
 */
public class FragmentUtils {

    private final View root;

    /**
     * root must belong to a FragmentActivity, because loadFragmentWithExtra casts its context to
     * one; with any other context that cast throws ClassCastException.
     */
    public FragmentUtils(View root) {
        this.root = root;
    }

    public void loadFragmentWithExtra(Fragment fragment, String key, String value) {
        Bundle arguments = new Bundle();
        arguments.putString(key, value);
        fragment.setArguments(arguments);
        ((FragmentActivity) root.getContext()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment).commit();
    }
}
