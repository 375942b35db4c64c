/*
 * Handles an incoming call from a robot: it starts the app's ringtone, shows the caller's name
 * from the current channel and waits up to 60 seconds. Accepting logs the answer, stops ringing
 * and broadcasts "callRequestRobotOK;<robotId>". It then loads the robot's device record from the
 * local database to log which streaming account it uses and opens Telepresence. Rejecting
 * broadcasts "callRequestRobotNOK;<robotId>". The buttons and the observer messages "stopCall" and
 * "callStarted" all set callHandled, which keeps the timeout from acting once the call is decided.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;
import com.solritor.main.mybuddyapp.utils.Constants;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;

import java.io.IOException;

public class PopUpCall extends Activity implements IDBObserver {

    /**
     * Becomes true once a button or an observer message has decided the call; the timeout task
     * reads it.
     */
    private boolean callHandled = false;
    private Handler handler = new Handler();
    private Runnable runnable;
    private BuddyApp app;
    View decorView;
    private Activity act;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_notif_call);
        act = this;
        app = (BuddyApp) getApplicationContext();
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(visibility == View.SYSTEM_UI_FLAG_VISIBLE){
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }
            }
        });
        app.setCurrentActivity(act);
        // Registered so that update receives "stopCall" and "callStarted"; onDestroy removes it
        // again.
        app.registerObserver(this);

        app.startRinging();
        callHandled = false;

        AutoResizeTextView nomm = findViewById(R.id.nom);
        // The caller name is set only when the app has a channel; otherwise the layout's default
        // text stays.
        if(app.getChannel() != null)
            nomm.setText(app.getChannel().getUserName());

        ImageButton accept = findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.insertLog("la tablette a accepté l'appel du robot : "+app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_OK, Constants.TYPE_CONNEXION, Constants.TAG_SEND_CALL_RESP);
                callHandled = true;
                app.stopRinging();
                // The robot id follows a ';' so receivers can split the command from its target.
                app.notifyObservers("callRequestRobotOK;"+app.getparam("robotId"));

                //Get streaming infos
                LocalDBManager dbm = new LocalDBManager(getApplicationContext());
                dbm.open();
                // When no device matches the channel, the device the app already held stays set,
                // and its streaming type is what the lines below log.
                Device device = dbm.getDeviceUsingChannel(app.getparam("robotId"));
                if(device != null){
                    app.setDevice(device);
                }

                // Only a streaming type equal to the cloud_proxy string resource logs the Cloud
                // Proxy account; null or any other value logs the native account.
                if(app.getDevice().getTypeStreaming() != null && app.getDevice().getTypeStreaming().equals(getResources().getString(R.string.cloud_proxy)))
                {
                    app.insertLog("Le robot : "+app.getDeviceIdByChannel(app.getparam("robotId"))+" utilise un compte Agora Cloud Proxy", Constants.SEVERITE_OK, Constants.TYPE_STRAEMING, Constants.TAG_INIT_AGORA);
                }
                else
                {
                    app.insertLog("Le robot : "+app.getDeviceIdByChannel(app.getparam("robotId"))+" utilise un compte Agora natif", Constants.SEVERITE_OK, Constants.TYPE_STRAEMING, Constants.TAG_INIT_AGORA);
                }
                dbm.close();

                // Telepresence is started before finish so that it replaces this popup.
                Intent intent = new Intent(act, Telepresence.class);
                startActivity(intent);
                finish();
            }
        });

        ImageButton reject = findViewById(R.id.reject);
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.insertLog("la tablette a refusé l'appel du robot : "+app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_OK, Constants.TYPE_CONNEXION, Constants.TAG_SEND_CALL_RESP);
                callHandled = true;
                app.stopRinging();
                app.notifyObservers("callRequestRobotNOK;"+app.getparam("robotId"));
                finish();
            }
        });
        runnable = new Runnable() {
            @Override
            public void run() {
                // Acts only if the phone is still ringing and no decision was made. It closes
                // without broadcasting any answer, unlike the two buttons.
                if (app.getRinging() && !callHandled) {
                    app.insertLog("la tablette n'est pas disponible", Constants.SEVERITE_OK, Constants.TYPE_CONNEXION, Constants.TAG_SEND_CALL_RESP);
                    callHandled = false;
                    app.stopRinging();
                    finish();
                }
            }
        };
        // 60000 ms gives the user 60 seconds to answer.
        handler.postDelayed(runnable, 60000);

    }

    @Override
    protected void onResume() {
        app.hideSystemUI(this);

        super.onResume();

        app.setCurrentActivity(act);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every exit path, including back navigation and the timeout, so ringing never
        // outlives the popup.
        app.stopRinging();
        app.removeObserver(this);
        handler.removeCallbacks(runnable); //stop pending timeout when activity is destroyed
        if (app.alertDialog != null) {
            if (app.alertDialog.isShowing())
                app.alertDialog.dismiss();
        }
    }


    @Override
    public void update(String arg) throws IOException {
        if(arg != null){
            // "stopCall" closes the popup whether or not it is still ringing.
            if(arg.equals("stopCall")){
                callHandled = true;
                app.stopRinging();
                finish();
            }

        }

        if(arg != null)
        {
            // "callStarted" closes the popup only while it is still ringing.
            if(arg.equals("callStarted") && app.getRinging())
            {
                callHandled = true;
                app.stopRinging();
                finish();
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
        }
    }
}
