/*
 * Runs the call screen: onCreate wires the buttons, pads and sliders, each of which sends a
 * command string on the application's observer bus, and then asks the robot for its state. The
 * robot's replies come back through update, which runs on whichever thread notified, so view
 * changes are posted to the UI thread; they refresh the visible controls or the docking display.
 * While a movable pad is held, the sendPad runnable resends its position on joystickHandler until
 * the matching release message arrives. The activity registers itself as an observer in onCreate
 * and removes itself in onDestroy.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.Docking;
import com.solritor.main.mybuddyapp.utils.JoystickOnTouch;

import java.util.Locale;

/**
 * The call screen: open while a call with the robot lasts. Hanging up tells the robot and closes it;
 * so does the robot's end of the call.
 */
public class Telepresence extends Activity implements IDBObserver {

    /** Full deflection of a pad: wheels speed and angular velocity, head angles (degrees). */
    static final float MAX_SPEED = 0.5f, MAX_ANGULAR = 1.5f, MAX_NO = 90, MAX_YES = 30;
    /** While a pad is held, its position goes to the robot every JOYSTICK_PERIOD ms. */
    static final long JOYSTICK_PERIOD = 100;

    BuddyApp app;
    RelativeLayout parent;
    /**
     * heldPad is the pad whose move message arrived last; sendPad reads it on each run, so it is
     * set before sendPad is posted.
     */
    JoystickOnTouch joystickHead, joystickMobile, joystickStatic, heldPad;
    /**
     * Built with the activity on the main thread, so sendPad always runs there, whichever thread
     * posted it.
     */
    final Handler joystickHandler = new Handler();
    Docking docking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telepresence);
        app = (BuddyApp) getApplicationContext();
        app.hideSystemUI(this);
        app.setCurrentActivity(this);
        // From here until onDestroy removes it, every message on the bus reaches update, including
        // the replies to the questions asked at the end of onCreate.
        app.registerObserver(this);
        parent = findViewById(R.id.parent);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SeekBar seek = findViewById(R.id.seekbar_volume);
        // The slider's range is the music stream's volume steps, so a device with 15 steps gives a
        // slider from 0 to 15.
        seek.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        getVolume(seek, audioManager, getApplicationContext());

        findViewById(R.id.hangup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        // Each button dims the call and opens its screen over it; onResume removes the dimming
        // when the call is back in front.
        open(R.id.menu_btn, MenuOptions.class);
        open(R.id.palette_btn, PaletteHumeur.class);
        open(R.id.bi_btn, GeneralBiActivity.class);
        open(R.id.sante_btn, ListMintti.class);
        open(R.id.message_btn, Communication.class);

        // density converts the pads' dp sizes to pixels; the third argument differs per pad: 0
        // head, 1 wheels, 2 static.
        float scale = getResources().getDisplayMetrics().density;
        joystickHead = findViewById(R.id.joystick_head);
        joystickHead.initJoystickView(scale, getApplicationContext(), 0);
        joystickMobile = findViewById(R.id.joystick_mobile);
        joystickMobile.initJoystickView(scale, getApplicationContext(), 1);
        joystickStatic = findViewById(R.id.joystick_static);
        joystickStatic.initJoystickView(scale, getApplicationContext(), 2);
        docking = new Docking(this);
        // Each pair is the message sent when the button becomes selected, then when it is
        // deselected.
        toggle(R.id.beam_btn, "beamon", "beamoff");
        toggle(R.id.hand_btn, "hangon", "hangoff");
        toggle(R.id.zoom_btn, "activeZoom;True", "activeZoom;False");
        findViewById(R.id.photo_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.notifyObservers("requestPhoto");
            }
        });
        findViewById(R.id.steering_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of the current mode: in dynamic mode (1) it sends False,
                // otherwise True; the robot's staticSteering reply then changes the mode and the
                // pads shown.
                app.notifyObservers("activateDynamicSteering;" + (app.getMode() == 1 ? "False" : "True"));
            }
        });
        ((SeekBar) findViewById(R.id.seekbar_micro)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user are sent, so setting the progress from code sends
                // nothing to the robot.
                if (fromUser) app.notifyObservers("MicroSeuil;" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The robot's docking state and version, and what it allows in this call.
        app.notifyObservers("askDocking");
        app.notifyObservers("askVersionBuddyOS");
        app.notifyObservers("askDockingEnabled");
        app.notifyObservers("askPhotoAllowed");
        app.notifyObservers("askSwitchSteeringAllowed");
    }

    /** The button turns on (selected) and off at each tap, and the robot is told each time. */
    private void toggle(int button, final String on, final String off) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips first, so the message names the new state: the first tap on the
                // beam button selects it and sends beamon.
                v.setSelected(!v.isSelected());
                app.notifyObservers(v.isSelected() ? on : off);
            }
        });
    }

    private void show(View view, boolean shown) {
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** Shows the controls that the settings, the robot and its steering mode allow. */
    private void showControls() {
        // The pads show only when the stored setting allows them and the visible flag is off. Mode
        // 1 is dynamic steering, with separate head and wheels pads; any other mode shows the
        // single static pad.
        boolean joysticks = app.isTabletJoysticksEnable() && !app.isVisible();
        show(joystickHead, joysticks && app.getMode() == 1);
        show(joystickMobile, joysticks && app.getMode() == 1);
        show(joystickStatic, joysticks && app.getMode() != 1);
        // The docking button needs both the robot's report (its dockingEnabled message) and the
        // tablet's own docking setting.
        show(findViewById(R.id.btn_docking_bg), app.isDockingVisible() && app.isDockingEnabled());
        show(findViewById(R.id.hand_btn), app.isRaiseHandEnabled());
        show(findViewById(R.id.photo_btn), app.isPhotoAllowed());
        show(findViewById(R.id.steering_btn), app.isSwitchSteeringAllowed());
    }

    /**
     * Sends the held pad's position, as last drawn: its move since the finger's first move, as a
     * share (-1..1) of half the pad, left and up positive. The wheels pad gives speed and angular
     * velocity, the head pad the head's angles.
     */
    private final Runnable sendPad = new Runnable() {
        @Override
        public void run() {
            // Example: pXmax 200, pXpre 150, pX 110 gives (150 - 110) / 100 = 0.4; a move of 150
            // on the same pad would give 1.5, clamped to 1.
            float left = Math.max(-1, Math.min(1, (heldPad.getpXpre() - heldPad.getpX()) / (heldPad.getpXmax() / 2)));
            float up = Math.max(-1, Math.min(1, (heldPad.getpYpre() - heldPad.getpY()) / (heldPad.getpYmax() / 2)));
            // With up 0.5 and left 0.4 this sends wheelsMotion:0.25:0.60; Locale.US keeps the
            // decimal point a dot whatever the tablet's language.
            if (heldPad == joystickMobile) {
                app.notifyObservers(String.format(Locale.US, "wheelsMotion:%.2f:%.2f", up * MAX_SPEED, left * MAX_ANGULAR));
            } else {
                // With up 0.5 and left 0.4 this sends headYes:15 and headNo:36.
                app.notifyObservers("headYes:" + Math.round(up * MAX_YES));
                app.notifyObservers("headNo:" + Math.round(left * MAX_NO));
            }
            // Reposting keeps the sends going every JOYSTICK_PERIOD ms until update removes the
            // runnable on release, or onDestroy clears the handler.
            joystickHandler.postDelayed(this, JOYSTICK_PERIOD);
        }
    };

    /** The robot's docking state: SEARCHING its base, CHARGING on it, or STOPPED. */
    private void dockingState(String state) {
        // Each state is compared with the previous status, replaced only at the end: CHARGING
        // twice shows the message once, and STOPPED right after CHARGING shows the interrupted
        // message instead of just hiding the message.
        if (state.equals("SEARCHING")) {
            docking.displaySearchingScreen();
        } else if (state.equals("CHARGING") && !docking.getStatus().equals("CHARGING")) {
            docking.displayChargingMessage();
        } else if (state.equals("STOPPED") && docking.getStatus().equals("CHARGING")) {
            docking.displayInterruptedMessage();
            docking.hideAnimation();
        } else if (state.equals("STOPPED")) {
            docking.hideMessage();
        }
        docking.setStatus(state);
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
                    // Bluetooth SCO audio has its own stream, so while SCO is on the slider sets
                    // that one; flag 0 changes the volume without showing the system volume panel.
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
        // The log names the robot by its name when the device list knows the stored channel, and
        // by the channel itself otherwise.
        app.insertLog("Fin de l'appel avec le robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), "0", "Connexion", "EndCall");
        app.notifyObservers("cancelCall");
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hangs up like the red button; returning true keeps the default back handling from
        // also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hangUp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(final String message) {
        if (message.equals("stopCall")) {
            // finish must run on the UI thread, and the stop can come from the thread that
            // received the robot's message.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else if (message.equals("deplacementmobile") || message.equals("deplacementhead")) {
            // The first move picks the pad and schedules the first send one period later.
            heldPad = message.equals("deplacementmobile") ? joystickMobile : joystickHead;
            joystickHandler.postDelayed(sendPad, JOYSTICK_PERIOD);
        } else if (message.equals("deplacementmobileUP") || message.equals("deplacementheadUP")) {
            joystickHandler.removeCallbacks(sendPad);
            // Either release stops the sends; only the wheels get an explicit wheelsMotion:0:0, so
            // the last speed sent is replaced by zero.
            if (message.equals("deplacementmobileUP")) app.notifyObservers("wheelsMotion:0:0");
        } else if (message.equals("headStatique")) {
            // The static pad sends absolute angles at once: pXpre 50 on a pad 200 wide gives -50 /
            // 100 * 90 = -45, so headNoAbsolute:-45; pYpre 50 on a pad 200 high gives
            // headYesAbsolute:15.
            app.notifyObservers("headNoAbsolute:" + Math.round(-joystickStatic.getpXpre() / (joystickStatic.getpXmax() / 2) * MAX_NO));
            app.notifyObservers("headYesAbsolute:" + Math.round(joystickStatic.getpYpre() / (joystickStatic.getpYmax() / 2) * MAX_YES));
        } else if (message.startsWith("dockingState;")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For dockingState;CHARGING the part after the separator is CHARGING.
                    dockingState(message.split(";")[1]);
                }
            });
        } else if (message.startsWith("batteryLevel;")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The level arrives as text after the separator and is parsed as an integer
                    // percentage.
                    docking.setBatteryLevel(Integer.parseInt(message.split(";")[1]));
                }
            });
        } else if (message.equals("ModeStatic") || message.equals("ModeDynamic") || message.equals("dockingEnabled")
                || message.equals("photoAllowed") || message.equals("switchSteeringAllowed")
                || message.equals("DockingSwitchChanged") || message.equals("RaiseHandSwitchChanged")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each of these messages may change what showControls shows, so all of them
                    // rebuild the control visibility.
                    showControls();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the dimming that open applied before starting the overlay screen.
        app.deleteBlur(parent);
        app.hideSystemUI(this);
        app.setCurrentActivity(this);
        // Settings or robot permissions may have changed while another screen was in front.
        showControls();
        // The volume may have changed in the settings opened over the call.
        ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the application would keep calling update on a destroyed screen.
        app.removeObserver(this);
        // Drops any pending sendPad, so no pad position is sent after the screen is gone.
        joystickHandler.removeCallbacksAndMessages(null);
        if (app.alertDialog != null && app.alertDialog.isShowing()) app.alertDialog.dismiss();
    }
}
