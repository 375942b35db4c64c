/*
 * A callback that receives a single boolean reporting an enable state.
 */
package com.solritor.main.mybuddyapp.observer;

public interface IJoystickEnableObserver {
    void onJoystickEnable(boolean isEnable);
}
