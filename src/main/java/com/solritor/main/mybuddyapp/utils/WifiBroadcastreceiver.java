/*
 * Works out the connection state from ConnectivityManager's active network, either on each
 * broadcast or when forceCheckConnexState is called directly. It records isWIFI, stores the
 * isConnected param, then notifies the app's observers.
 */
package com.solritor.main.mybuddyapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solritor.main.mybuddyapp.application.BuddyApp;

/**
 * Follows the network connection: stores the isConnected param ("true"/"false") and tells the screens
 * "isConnected" or "isNotConnected". isWIFI tells whether the connection is Wi-Fi.
 */
public class WifiBroadcastreceiver extends BroadcastReceiver {

    public boolean isWIFI;
    private BuddyApp app;

    public void setAct(Context context) {
        app = (BuddyApp) context.getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        forceCheckConnexState(context);
    }

    public void forceCheckConnexState(Context context) {
        setAct(context);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network counts as disconnected, and isWIFI is then false as well.
        boolean connected = network != null && network.isConnected();
        isWIFI = connected && network.getType() == ConnectivityManager.TYPE_WIFI;
        // The param is stored before the notice goes out, so an observer that reads isConnected
        // when notified sees the new value.
        app.storeparam("isConnected", String.valueOf(connected));
        app.notifyObservers(connected ? "isConnected" : "isNotConnected");
    }
}
