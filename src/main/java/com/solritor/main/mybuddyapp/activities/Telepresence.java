package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.observer.IDBObserver;

/**
 * The call screen: open while a call with the robot lasts. Hanging up tells the robot and closes it;
 * so does the robot's end of the call.
 */
public class Telepresence extends Activity implements IDBObserver {

    BuddyApp app;
    RelativeLayout parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telepresence);
        app = (BuddyApp) getApplicationContext();
        app.hideSystemUI(this);
        app.setCurrentActivity(this);
        app.registerObserver(this);
        parent = findViewById(R.id.parent);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SeekBar seek = findViewById(R.id.seekbar_volume);
        seek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seek.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        getVolume(seek, audioManager, getApplicationContext());

        findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        open(R.id.menu_btn, MenuOptions.class);
        open(R.id.palette_btn, PaletteHumeur.class);
        open(R.id.bi_btn, GeneralBiActivity.class);
        open(R.id.sante_btn, ListMintti.class);
        open(R.id.message_btn, Communication.class);
    }

    /** The button opens that screen over the call, the call dimmed beneath it. */
    private void open(int button, final Class<? extends Activity> screen) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.startBlur(Telepresence.this, parent);
                startActivity(new Intent(Telepresence.this, screen));
            }
        });
    }

    /** Wires the seek bar to the stream volume: moving it sets the volume of the call's stream. */
    public static void getVolume(SeekBar seek, final AudioManager audioManager, Context context) {
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    audioManager.setStreamVolume(audioManager.isBluetoothScoOn()
                            ? AudioManager.STREAM_BLUETOOTH_SCO : AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void hangUp() {
        app.insertLog("Fin de l'appel avec le robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), "0", "Connexion", "EndCall");
        app.notifyObservers("cancelCall");
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hangUp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(String message) {
        if (message.equals("stopCall")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.deleteBlur(parent);
        app.hideSystemUI(this);
        app.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.removeObserver(this);
        if (app.alertDialog != null && app.alertDialog.isShowing()) app.alertDialog.dismiss();
    }
}
