/*
 * Shows the home screen for the selected robot: its name, organisation, connection status, latency
 * and the cards used to call it, answer automatically, pilot it directly or open the photo
 * gallery. The screen starts with every call button disabled, then enables or greys them from the
 * device's stored status, from messages that arrive through the IDBObserver update callback, and
 * from a ping loop that compares sent and answered ping numbers. Which of four card layouts is
 * visible depends on two flags for automatic and immediate answering, set from stored settings and
 * from update messages. The toNextStep flag is set before each navigation so that onPause knows
 * whether to hide the current error message. The Wi-Fi receiver registered in onResume is
 * unregistered in onPause, and both handler loops are cleared in onDestroy.
 */
package com.solritor.main.mybuddyapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.Constants;
import com.solritor.main.mybuddyapp.utils.ErrorMessage;
import com.solritor.main.mybuddyapp.utils.Toaster;
import com.solritor.main.mybuddyapp.utils.WifiBroadcastreceiver;

import java.util.Map;

public class Accueil extends Activity implements IDBObserver {
    private ImageView buddy, status, batterieRobot;
    private TextView robotName, connexionVitesse, academie;
    private RelativeLayout rubriques_1001_rlyt, rubriques_1111_rlyt, rubriques_1101_rlyt, rubriques_1011_rlyt;
    /**
     * Registered in onResume and unregistered in onPause. The two calls must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private WifiBroadcastreceiver wifiBroadCastReceiver = new WifiBroadcastreceiver();
    /**
     * mNoCall is used as an intent extra key when the gallery is opened. robotId is filled from
     * the device channel in setRobotNotAvailable and is then used in ping messages and call
     * intents.
     */
    String mNoCall = "NoCall", robotId;
    /**
     * count is the number of the next ping to send, and pingId is the last ping number the robot
     * answered. pingResult compares the two to decide whether the robot is still reachable.
     */
    int count = 0, pingId = 0;
    Intent intent;
    /**
     * handler sends a ping every 5000 ms, and handler1 runs the check that compares ping numbers.
     * onDestroy clears both.
     */
    Handler handler1 = new Handler(), handler = new Handler();
    Runnable pingTask;
    Device device;
    SwipeRefreshLayout swipeRefreshLayout;
    private static final int PERMISSION_REQ_ID2 = 101;
    private static final int PERMISSION_REQ_ID3 = 111;
    /**
     * Prefix of the ping message. The full message is "envoiPing;<robotId>;<count>", for example
     * "envoiPing;abc;0" for the first ping.
     */
    String ping = "envoiPing;";
    private ConstraintLayout btr, rubrique_1111_appel_txt, rubrique_1101_appel_txt, rubrique_1011_appel_txt, rubrique_1001_appel_txt,
            rubrique_1111_decro_auto_txt, rubrique_1101_decro_auto_txt, rubrique_1111_pilot_direct_txt, rubrique_1011_pilot_direct_txt,
            rubrique_1111_photo_txt, rubrique_1101_photo_txt, rubrique_1011_photo_txt, rubrique_1001_photo_txt;
    private RelativeLayout parent;
    /**
     * Set by a "robotNonDispo" message and cleared by "robotDispo". While it is set, the ping
     * check still enables the buttons but leaves the status icon unchanged, so the orange icon
     * stays.
     */
    private Boolean flagDisconnect = false;
    /**
     * Set just before this screen opens another one, so that the following onPause keeps the error
     * message on screen. onPause resets it to false.
     */
    Boolean toNextStep = false;
    private boolean pilotageDirectIsActivated = false, decroAutoIsActivated = false;
    /**
     * Whether the app currently has an internet connection. The ping check enables the buttons
     * only while this is true, and connectivity messages in update keep it current.
     */
    Boolean flagConnexion;
    /**
     * Holds the error that was showing when the screen was paused without moving to another
     * screen. It is reset to null at the start of onPause and in onCreate.
     */
    ErrorMessage.ErrorType errorType;
    private Activity act;
    public static long time;
    private static BuddyApp app;
    private static final int PERMISSION_REQ_ID = 22;

    /**
     * Indexes are fixed by the code that reads this array. 0 and 1 are asked for the gallery below
     * API 33, 2 is asked for the gallery on API 33 and above, and 3 is asked for notifications.
     * Reordering the entries would ask for the wrong permission.
     */
    private static final String[] REQUESTED_PERMISSIONS = {

            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.POST_NOTIFICATIONS
    };
    View decorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i("fch_test", "ACCUEIL " + "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        act = this;

        // The application object holds the shared state, observer registry, stored params and
        // service control used throughout this screen. Registering here is undone in onDestroy.
        app = (BuddyApp) getApplicationContext();
        app.registerObserver(this);
        app.setCurrentActivity(act);
        decorView = getWindow().getDecorView();

        // Whenever the system bars become visible again, they are hidden at once, which keeps the
        // screen immersive.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
            }
        });

        parent = findViewById(R.id.ScrollView01);
        connexionVitesse = findViewById(R.id.signal_value);
        academie = findViewById(R.id.robot_academie);
        robotName = findViewById(R.id.robot_name);
        buddy = findViewById(R.id.buddy_img);
        status = findViewById(R.id.status_cnx);
        btr = findViewById(R.id.battery_img_bg);
        batterieRobot = findViewById(R.id.signal_icon);

        //Rubrique 1111
        rubrique_1111_appel_txt = findViewById(R.id.rubrique_1111_appel_txt);
        rubrique_1101_appel_txt = findViewById(R.id.rubrique_1101_appel_txt);
        rubrique_1011_appel_txt = findViewById(R.id.rubrique_1011_appel_txt);
        rubrique_1001_appel_txt = findViewById(R.id.rubrique_1001_appel_txt);

        rubrique_1111_decro_auto_txt = findViewById(R.id.rubrique_1111_decro_auto_txt);
        rubrique_1101_decro_auto_txt = findViewById(R.id.rubrique_1101_decro_auto_txt);

        rubrique_1111_pilot_direct_txt = findViewById(R.id.rubrique_1111_pilot_direct_txt);
        rubrique_1011_pilot_direct_txt = findViewById(R.id.rubrique_1011_pilot_direct_txt);

        rubrique_1111_photo_txt = findViewById(R.id.rubrique_1111_photo_txt);
        rubrique_1101_photo_txt = findViewById(R.id.rubrique_1101_photo_txt);
        rubrique_1011_photo_txt = findViewById(R.id.rubrique_1011_photo_txt);
        rubrique_1001_photo_txt = findViewById(R.id.rubrique_1001_photo_txt);

        rubriques_1111_rlyt = findViewById(R.id.rubriques_1111_rlyt);
        rubriques_1001_rlyt = findViewById(R.id.rubriques_1001_rlyt);
        rubriques_1011_rlyt = findViewById(R.id.rubriques_1011_rlyt);
        rubriques_1101_rlyt = findViewById(R.id.rubriques_1101_rlyt);

        // On API 33 and above, this may open the notification permission dialog while the screen
        // is still loading. A denial is handled in onRequestPermissionsResult.
        checkNotificationPermission();

        // A call that is already ringing opens the call pop-up on top of this screen. toNextStep
        // keeps the error message through the pause that follows, and the blur is removed again in
        // onResume.
        if(app.getRinging()){
            startActivity(new Intent(act, PopUpCall.class));
            toNextStep = true;
            app.startBlur(this,parent);
        }

        // The comparison is case-sensitive. Only exactly "true", as WifiBroadcastreceiver stores it,
        // marks the app as connected here.
        if(app.getparam("isConnected").equals("true")) flagConnexion = true;
        else flagConnexion = false;

        swipeRefreshLayout = findViewById(R.id.swipe_container);
        intent = getIntent();
        app.createImagesDirectory();
        wifiBroadCastReceiver.setAct(getApplicationContext());
        // When there is no device, the rest of onCreate is skipped. No pings, listeners or robot
        // info are set up, and the cards stay as the layout defines them.
        device = app.getDevice();

        if (device != null) {
            checkCallTypes();
            // Must run before the ping code below, because it sets robotId, which the ping
            // messages and the stored "robotId" param use. It also greys every call button until a
            // status says the robot is reachable.
            setRobotNotAvailable(device);

            connexionVitesse.setText(device.getTempsConnexion() + " ms");

            // Pinging starts only when the stored connection status is "AVAILABLE". Ping 0 goes
            // out at once, pingResult starts the check loop, and pingTask then sends another ping
            // every 5000 ms with an increasing count.
            if (device.getStatusConnexion().equals("AVAILABLE")) {
                abletoConnect(device);

                app.notifyObservers(ping + robotId + ";" + count);
                count++;
                pingResult();
                pingTask = new Runnable() {
                    @Override
                    public void run() {
                        app.notifyObservers(ping + robotId + ";" + count);
                        count++;
                        handler.postDelayed(this, 5000L);
                    }
                };
                handler.postDelayed(pingTask, 5000L);
            }

            // update compares incoming "callNotification" messages with this stored value, so only
            // calls for this robot open the call pop-up.
            app.storeparam("robotId", robotId);
            refreshData();

            // The photo cards get a listener here and are never disabled by activateRubrique, so
            // the gallery stays reachable whatever the robot's state.
            clickRubriqueGalerie(rubrique_1111_photo_txt);
            clickRubriqueGalerie(rubrique_1101_photo_txt);
            clickRubriqueGalerie(rubrique_1011_photo_txt);
            clickRubriqueGalerie(rubrique_1001_photo_txt);

            findViewById(R.id.accueil_menu_lyt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent2 = new Intent(Accueil.this, MenuOptions.class);
                    startActivity(intent2);
                    Accueil.this.overridePendingTransition(R.anim.lefttoright, R.anim.righttoleft);
                    toNextStep = true;
                    app.startBlur(Accueil.this,parent);
                }
            });

            errorType = null;
            // Clears error messages that were left over from another screen and do not apply to
            // this robot.
            if (device != null)
                processCurrentErrors(device.getName());
        }
    }

    /**
     * Shows the robot's identity views and copies its name and channel, then resets the screen to
     * the not-reachable state through getState. It then asks for the availability of all stats on
     * this channel, so the buttons are enabled only once replies arrive.
     */
    private void setRobotNotAvailable(Device device) {

        robotName.setVisibility(View.VISIBLE);
        academie.setVisibility(View.VISIBLE);
        buddy.setVisibility(View.VISIBLE);
        btr.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);

        robotName.setText(device.getName());
        robotId = device.getChannel();

        /** Check if organism is set */
        if (app.checkParam(device.getOrganisme())) {
            processOrganismeNotSet();
        } else if (showOrganismeError()) {
            ErrorMessage.hideErrorMessage();
        } else ErrorMessage.processErrorResolved(ErrorMessage.ErrorType.ORGANISEM_NOT_SET);

        academie.setText(device.getOrganisme());
        getState();
        app.notifyObservers("askAvailablityOfAllStats" + ";" + device.getChannel());
    }

    /**
     * Called with every message broadcast through the application's observer list. UI changes are
     * posted through runOnUiThread, so the method can be called off the main thread. Messages are
     * matched with contains, and the value after the first ';' is read with split, so a matching
     * message needs at least one ';'.
     */
    @Override
    public void update(final String message) {

        if (message != null) {
            // The finish does not return early, so the remaining checks still run on the same
            // message.
            if (message.contains("refresh_finish"))
                finish();

            // A call notification opens the pop-up only when its second field equals the stored
            // robotId. Any other message, including a call for another robot, goes on to
            // updateRobotState.
            if (message.contains("callNotification") && app.getparam("robotId").equals(message.split(";")[1])) {
                startActivity(new Intent(act, PopUpCall.class));
                toNextStep = true;
                app.startBlur(this,parent);
            } else updateRobotState(message);

            // The value is compared with lowercase "true" here, while the two checks below compare
            // with "True". When the value is true, the flags are rebuilt from settings; otherwise
            // both modes are turned off, so only the 1001 cards show.
            if (message.contains("ModeDecrochage")) {
                if (message.split(";")[1].equals("true"))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkCallTypes();
                        }
                    });
                else
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            decroAutoIsActivated = false;
                            pilotageDirectIsActivated = false;
                            updateModesVisibility();
                        }
                    });
            }
            // When the value is "True", both flags are rebuilt through checkCallTypes. Otherwise
            // only automatic answering is turned off and immediate answering keeps its state.
            if (message.contains("decrochageAuto")) {
                if (message.split(";")[1].equals("True"))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkCallTypes();
                        }
                    });
                else
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            decroAutoIsActivated = false;
                            updateModesVisibility();
                        }
                    });
            }
            // When the value is "True", both flags are rebuilt. Otherwise only immediate
            // answering, held in pilotageDirectIsActivated, is turned off.
            if (message.contains("decrochagImmediat")) {
                if (message.split(";")[1].equals("True"))
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkCallTypes();
                        }
                    });
                else
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pilotageDirectIsActivated = false;
                            updateModesVisibility();
                        }
                    });
            }
        }
        // Runs for every message, null included. getInternetConnexionState checks for null itself.
        getInternetConnexionState(message);
    }

    /**
     * Each time the screen comes back, it becomes the current activity again, listens for
     * connectivity changes and drops any blur left by a pop-up or menu opened from here.
     */
    @Override
    protected void onResume() {

        Log.i("fch_test", "ACCUEIL " + "onResume");
        app.hideSystemUI(this);
        super.onResume();

        app.setCurrentActivity(act);
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiBroadCastReceiver, connectivityFilter);

        app.deleteBlur(parent);

        // Vérification de la permission de notification
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED && !app.getBooleanparam("notifPermissionIsGranted")) {
                Log.d("test", "onResume: permission granted");
                app.storeBooleanParam("notifPermissionIsGranted", true);
                app.notifyObservers("removeNotif");
            }
        }
    }

    /**
     * Unregisters the receiver that onResume registered. Unless the pause comes from this screen
     * opening another, the current error type is saved, and the toast and error message are
     * hidden.
     */
    @Override
    protected void onPause() {
        Log.i("fch_test", "ACCUEIL " + "onPause");
        super.onPause();

        unregisterReceiver(wifiBroadCastReceiver);

        errorType = null;
        if(!toNextStep) {
            errorType = ErrorMessage.getCurrentErrorType();
            Toaster.get().cancelToast();
            ErrorMessage.hideErrorMessage();
        }
        toNextStep = false;
    }

    @Override
    public void onDestroy() {
        Log.i("fch_test", "ACCUEIL " + "onDestroy");
        super.onDestroy();

        // Removing every callback stops both the ping loop and the ping check loop. Without this,
        // they would keep re-posting themselves after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        handler1.removeCallbacksAndMessages(null);
        app.removeObserver(this);
        if(app.alertDialog != null && app.alertDialog.isShowing())
            app.alertDialog.dismiss();
        app.deleteBlur(parent);
    }

    /**
     * Puts the screen in the not-reachable state: red status icon, hidden latency and battery
     * views, and greyed, disabled call, automatic-answer and direct-pilot buttons. The photo cards
     * are left as they are.
     */
    private void getState() {
        status.setImageDrawable(getDrawable(R.mipmap.connectionstatusred));
        connexionVitesse.setVisibility(View.GONE);
        batterieRobot.setVisibility(View.GONE);
        activateRubrique("appel", false);
        activateRubrique("decro_auto", false);
        activateRubrique("pilot_direct", false);
    }

    /**
     * Chooses the display from the device's status pastille. "DISPO" only shows the latency,
     * "AVAILABLE" turns the icon blue and enables the buttons, and "BUSY" turns it orange. A null
     * value or any other value leaves the state set by getState.
     */
    private void abletoConnect(final Device device) {
        if (device.getStatusPastille() != null) {
            if (device.getStatusPastille().equals("DISPO")) {
                connexionVitesse.setVisibility(View.VISIBLE);
                connexionVitesse.setText(device.getTempsConnexion() + "ms");
            } else if (device.getStatusPastille().equals("AVAILABLE")) {
                connexionVitesse.setVisibility(View.VISIBLE);
                connexionVitesse.setText(device.getTempsConnexion() + "ms");
                status.setImageDrawable(getDrawable(R.mipmap.connectionstatusblue));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activeBouton();
                    }
                });
            } else if (device.getStatusPastille().equals("BUSY")) {
                connexionVitesse.setVisibility(View.VISIBLE);
                connexionVitesse.setText(device.getTempsConnexion() + "ms");
                status.setImageDrawable(getDrawable(R.mipmap.connectionstatusorange));
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Enables the three button groups. activateRubrique also re-attaches their click listeners
     * each time.
     */
    private void activeBouton() {
        activateRubrique("appel", true);
        activateRubrique("decro_auto", true);
        activateRubrique("pilot_direct", true);
    }

    /**
     * Pull-to-refresh restarts from the start-up screen with the "verifier" extra, but only while
     * the stored connection param is "true". In that case the chat is disconnected and the service
     * stopped; otherwise a toast explains that a connection is needed.
     */
    private void refreshData() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (app.getparam("isConnected").equals("true")) {
                    final Intent intent = new Intent(getApplicationContext(), Demarrage.class);
                    intent.putExtra("verifier", "verifier");
                    startActivity(intent);
                    swipeRefreshLayout.setRefreshing(false);

                    toNextStep = true;
                    app.notifyObservers("disconnectChat");
                    app.stopService();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_connexion), Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * The pingDuration string resource gives the check interval in milliseconds, and zero turns
     * the check off. Each run treats the robot as reachable when it has answered the latest sent
     * ping and the app is online. For example, after pings 0, 1 and 2, count is 3, so pingId must
     * be at least 2; a last answer of 1 greys the screen.
     */
    private void pingResult() {
        if (Integer.parseInt(getResources().getString(R.string.pingDuration)) != 0) {
            // This local runnable is separate from the pingTask field. It re-posts itself on
            // handler1 after every run.
            Runnable pingTask = new Runnable() {
                @Override
                public void run() {
                    if (pingId >= count-1 && flagConnexion) {
                        if (!flagDisconnect)
                            status.setImageDrawable(getDrawable(R.mipmap.connectionstatusblue));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activeBouton();
                            }
                        });
                    } else getState();

                    handler1.postDelayed(this, Integer.parseInt((getResources().getString(R.string.pingDuration))));
                }
            };
            handler1.postDelayed(pingTask, Integer.parseInt(getResources().getString(R.string.pingDuration)));
        }
    }

    /**
     * Reacts to robot status messages. "robotAlumee" carries the answered ping number in field 2
     * and the latency in field 3, and also asks the robot for its availability. "robotDispo" and
     * "robotNonDispo" set the status colour and flagDisconnect, and "codeError" resets the screen
     * to not reachable.
     */
    private void updateRobotState(final String message) {
        if (message != null) {
            if (message.contains("robotAlumee")) {
                // This is what the ping check compares with count. A message without a numeric
                // field 2 makes parseInt throw.
                pingId = Integer.parseInt(message.split(";")[2]);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connexionVitesse.setVisibility(View.VISIBLE);
                        connexionVitesse.setText(message.split(";")[3] + " ms");
                        status.setImageDrawable(getDrawable(R.mipmap.connectionstatusblue));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activeBouton();
                            }
                        });
                        app.notifyObservers("askAvailable" + ";" + robotId);
                    }
                });
            } else if (message.contains("robotDispo")) {
                flagDisconnect = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connexionVitesse.setVisibility(View.VISIBLE);
                        status.setImageDrawable(getDrawable(R.mipmap.connectionstatusblue));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activeBouton();
                            }
                        });
                    }
                });
            } else if (message.contains("robotNonDispo")) {
                flagDisconnect = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setImageDrawable(getDrawable(R.mipmap.connectionstatusorange));
                    }
                });
            } else if (message.contains("codeError")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getState();
                    }
                });
            }
        }
    }

    /**
     * The two checks do not overlap, because "isNotConnected" does not contain "isConnected".
     * Going offline greys the screen at once, while coming back online waits for the next ping
     * check to enable the buttons again.
     */
    private void getInternetConnexionState(String message) {
        if (message != null && message.contains("isConnected"))
            flagConnexion = true;
        else if (message != null && message.contains("isNotConnected")) {
            flagConnexion = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getState();
                }
            });
        }
    }

    /**
     * Back finishes this screen. When it was opened from the robot list, it returns there;
     * otherwise the service is stopped, the shutdown is logged, messages are hidden and the
     * process exits.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            if (getIntent().hasExtra("fromList")) {
                startActivity(new Intent(getApplicationContext(), ListRobots.class));
                toNextStep = true;
            } else {
                app.stopService();
                app.insertLog("Arr\u00eat de l'application MyBuddyApp",Constants.SEVERITE_OK,Constants.TYPE_SYSTEM,Constants.TAG_APP_STOP);
                Toaster.get().cancelToast();
                ErrorMessage.hideErrorMessage();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
    }

    /** Methods for errors fallback */
    private void processOrganismeNotSet() {

        if (ErrorMessage.getCurrentErrorType() != null && ErrorMessage.getCurrentErrorType().equals(ErrorMessage.ErrorType.INCOMING_PARAM_NULL))
            ErrorMessage.hideErrorMessage();
        ErrorMessage.showErrorMessage(getApplicationContext(),
                getApplicationContext().getResources().getString(R.string.fleet_one_robot_error), ErrorMessage.ErrorType.ORGANISEM_NOT_SET);
    }

    /**
     * True when the organisation error is showing but checkParam no longer flags the device's
     * organisme, meaning the error can be hidden.
     */
    private boolean showOrganismeError() {
        return ErrorMessage.errorIsShown && ErrorMessage.getCurrentErrorType() != null &&
                ErrorMessage.getCurrentErrorType().equals(ErrorMessage.ErrorType.ORGANISEM_NOT_SET) && !app.checkParam(device.getOrganisme());
    }

    /**
     * Hides an INCOMING_PARAM_NULL error, and hides a credential error (RTM client or Agora
     * account) when this robot's name is not among the robots that error names. Any other error is
     * left showing.
     */
    private void processCurrentErrors(String robotName) {
        ErrorMessage.ErrorType error = ErrorMessage.getCurrentErrorType();
        boolean currentErrorIsCredential = false;
        if (error != null && (error.equals(ErrorMessage.ErrorType.RTM_CLIENT_NULL) || error.equals(ErrorMessage.ErrorType.AGORA_ACCOUNT_NOT_SET)))
            currentErrorIsCredential = true;
        if (error != null && error.equals(ErrorMessage.ErrorType.INCOMING_PARAM_NULL))
            ErrorMessage.hideErrorMessage();
        else if (currentErrorIsCredential && !ErrorMessage.getRobotsName().contains(robotName))
            ErrorMessage.hideErrorMessage();
    }

    /**
     * Only the entry whose key is this device's channel and whose value is true is used. It turns
     * the immediate and automatic flags on from stored settings, but never turns them off, so
     * turning a mode off relies on the update messages.
     */
    private void checkCallTypes() {
        if (app.getDevices() != null && !app.getDevices().isEmpty())
            for (Map.Entry<String, Boolean> entry : app.getDevices().entrySet()) {
                String key = entry.getKey();
                Boolean value = entry.getValue();
                if (key.equals(device.getChannel()) && value) {
                    // Structure et rendu des cartes si Decroché Immédiat
                    if (app.getBooleanparam("isDecrochageImmediat")) {
                        pilotageDirectIsActivated = true;
                        updateModesVisibility();
                    }

                    // Structure et rendu des cartes si Decroché Auto
                    if (app.getBooleanparam("isDecrochageAuto")) {
                        decroAutoIsActivated = true;
                        updateModesVisibility();
                    }
                }
            }
    }

    /**
     * Exactly one card group is visible: 1111 when both modes are on, 1001 when neither is on,
     * 1011 when only immediate answering is on, and 1101 when only automatic answering is on.
     */
    private void updateModesVisibility() {
        // Structure et rendu des cartes si Decroché Auto et Decroché Immédiat
        if (pilotageDirectIsActivated && decroAutoIsActivated) {
            rubriques_1111_rlyt.setVisibility(View.VISIBLE);
            rubriques_1001_rlyt.setVisibility(View.GONE);
            rubriques_1011_rlyt.setVisibility(View.GONE);
            rubriques_1101_rlyt.setVisibility(View.GONE);
        }
        // Structure et rendu des cartes sans Decroché Auto ni Decroché Immédiat
        else if (!pilotageDirectIsActivated && !decroAutoIsActivated) {
            rubriques_1111_rlyt.setVisibility(View.GONE);
            rubriques_1001_rlyt.setVisibility(View.VISIBLE);
            rubriques_1011_rlyt.setVisibility(View.GONE);
            rubriques_1101_rlyt.setVisibility(View.GONE);
        }
        // Structure et rendu des cartes si Decroché Immédiat
        else if (pilotageDirectIsActivated) {
            rubriques_1111_rlyt.setVisibility(View.GONE);
            rubriques_1001_rlyt.setVisibility(View.GONE);
            rubriques_1011_rlyt.setVisibility(View.VISIBLE);
            rubriques_1101_rlyt.setVisibility(View.GONE);
        }
        // Structure et rendu des cartes si Decroché Auto
        else {
            rubriques_1111_rlyt.setVisibility(View.GONE);
            rubriques_1001_rlyt.setVisibility(View.GONE);
            rubriques_1011_rlyt.setVisibility(View.GONE);
            rubriques_1101_rlyt.setVisibility(View.VISIBLE);
        }
    }

    /** Methods for navigation */
    private void clickRubriqueGalerie(ConstraintLayout rubriqueApel){
        rubriqueApel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkSelfPermissions()){
                    navigateToPhotos();
                }
            }
        });
    }

    /**
     * Each call replaces the view's earlier listener. A tap opens the connection screen with
     * robotId and the call type ("standard", "Auto" or "Immediat") as extras.
     */
    private void clickRubrique(ConstraintLayout rubriqueApel, final String typeAppel ){
        rubriqueApel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, Connexion.class);
                intent.putExtra("robotId", robotId);
                intent.putExtra("typeAppel", typeAppel);
                startActivity(intent);
                toNextStep = true;
            }
        });
    }

    /**
     * Each function name maps to the buttons that exist for it across the card groups. Enabling
     * tints them blue and attaches their click listener; disabling tints them dark and disables
     * them, so their listener no longer fires. An unknown name changes nothing.
     */
    private void activateRubrique(String function, boolean activate){
        if(activate) {
            /** If Buddy is available */
            switch (function) {
                case "appel":
                    rubrique_1111_appel_txt.setBackgroundTintList(getResources().getColorStateList(R.color.blue));
                    rubrique_1111_appel_txt.setEnabled(true);
                    clickRubrique(rubrique_1111_appel_txt,"standard");

                    rubrique_1101_appel_txt.setBackgroundTintList(getResources().getColorStateList(R.color.blue));
                    rubrique_1101_appel_txt.setEnabled(true);
                    clickRubrique(rubrique_1101_appel_txt, "standard");

                    rubrique_1011_appel_txt.setBackgroundTintList(getResources().getColorStateList(R.color.blue));
                    rubrique_1011_appel_txt.setEnabled(true);
                    clickRubrique(rubrique_1011_appel_txt, "standard");

                    rubrique_1001_appel_txt.setBackgroundTintList(getResources().getColorStateList(R.color.blue));
                    rubrique_1001_appel_txt.setEnabled(true);
                    clickRubrique(rubrique_1001_appel_txt, "standard");
                    break;
                case "decro_auto":
                    rubrique_1111_decro_auto_txt.setBackgroundTintList(getResources().getColorStateList(R.color.blue));
                    rubrique_1111_decro_auto_txt.setEnabled(true);
                    clickRubrique(rubrique_1111_decro_auto_txt, "Auto");

                    rubrique_1101_decro_auto_txt.setBackgroundTintList(getResources().getColorStateList(R.color.blue));
                    rubrique_1101_decro_auto_txt.setEnabled(true);
                    clickRubrique(rubrique_1101_decro_auto_txt, "Auto");
                    break;
                case "pilot_direct":
                    rubrique_1111_pilot_direct_txt.setBackgroundTintList(getResources().getColorStateList(R.color.blue));
                    rubrique_1111_pilot_direct_txt.setEnabled(true);
                    clickRubrique(rubrique_1111_pilot_direct_txt, "Immediat");

                    rubrique_1011_pilot_direct_txt.setBackgroundTintList(getResources().getColorStateList(R.color.blue));
                    rubrique_1011_pilot_direct_txt.setEnabled(true);
                    clickRubrique(rubrique_1011_pilot_direct_txt, "Immediat");
                    break;
            }
        } else{
            /** If Buddy is busy */
            switch (function) {
                case "appel":
                    rubrique_1111_appel_txt.setBackgroundTintList(getResources().getColorStateList(R.color.btn_cnx_black));
                    rubrique_1111_appel_txt.setEnabled(false);

                    rubrique_1101_appel_txt.setBackgroundTintList(getResources().getColorStateList(R.color.btn_cnx_black));
                    rubrique_1101_appel_txt.setEnabled(false);

                    rubrique_1011_appel_txt.setBackgroundTintList(getResources().getColorStateList(R.color.btn_cnx_black));
                    rubrique_1011_appel_txt.setEnabled(false);

                    rubrique_1001_appel_txt.setBackgroundTintList(getResources().getColorStateList(R.color.btn_cnx_black));
                    rubrique_1001_appel_txt.setEnabled(false);
                    break;
                case "pilot_direct":
                    rubrique_1111_pilot_direct_txt.setBackgroundTintList(getResources().getColorStateList(R.color.btn_cnx_black));
                    rubrique_1111_pilot_direct_txt.setEnabled(false);

                    rubrique_1011_pilot_direct_txt.setBackgroundTintList(getResources().getColorStateList(R.color.btn_cnx_black));
                    rubrique_1011_pilot_direct_txt.setEnabled(false);
                    break;
                case "decro_auto":
                    rubrique_1111_decro_auto_txt.setBackgroundTintList(getResources().getColorStateList(R.color.btn_cnx_black));
                    rubrique_1111_decro_auto_txt.setEnabled(false);

                    rubrique_1101_decro_auto_txt.setBackgroundTintList(getResources().getColorStateList(R.color.btn_cnx_black));
                    rubrique_1101_decro_auto_txt.setEnabled(false);
                    break;
            }
        }
    }

    /**
     * Asks for at most one permission per call and returns false whenever it asks, so the user has
     * to tap again after granting. Below API 33, write access is asked first, then read access on
     * a later tap.
     */
    private boolean checkSelfPermissions() {
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.S_V2) {
            if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[2]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[2]}, PERMISSION_REQ_ID3);
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[0]}, PERMISSION_REQ_ID);
                return false;
            }
            if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[1]}, PERMISSION_REQ_ID);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the first result is a denial, and false for an empty result array.
     */
    private boolean checkPermission(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied storage permission only shows a toast and writes a log entry. A grant does
        // nothing, so the user has to tap the photo card again.
        if (requestCode == PERMISSION_REQ_ID && checkPermission(grantResults)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
                    app.insertLog("Besoin de permissions",Constants.SEVERITE_ERROR_NEED_PERMISSIONS,Constants.TYPE_SYSTEM,Constants.TAG_SYSTEM_ERROR);
                }
            });
        }
        else if (requestCode == PERMISSION_REQ_ID2 && checkPermission(grantResults)) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.need_notifpermission) + " android.permission.POST_NOTIFICATIONS", Toast.LENGTH_LONG).show();
                        app.insertLog("Besoin de permissions  android.permission.POST_NOTIFICATIONS",Constants.SEVERITE_ERROR_NEED_PERMISSIONS,Constants.TYPE_SYSTEM,Constants.TAG_SYSTEM_ERROR);
                    }
                });
                finish();
            }
        }
        else if (requestCode == PERMISSION_REQ_ID3 && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.need_permissions_android11plus), Toast.LENGTH_LONG).show();
                        app.insertLog("Besoin de permissions",Constants.SEVERITE_ERROR_NEED_PERMISSIONS,Constants.TYPE_SYSTEM,Constants.TAG_SYSTEM_ERROR);
                    }
                });
            } else {
                navigateToPhotos();
            }
        }
    }

    /**
     * The gallery is opened with the "NoCall" extra set to true. Storing
     * "isFromActivityPhotoProfile" as "false" tells the gallery it was not opened from the profile
     * photo screen.
     */
    private void navigateToPhotos() {
        final Intent intent = new Intent(getApplicationContext(), Gallerie.class);
        intent.putExtra(mNoCall, true);
        app.storeparam("isFromActivityPhotoProfile", "false");
        startActivity(intent);
        toNextStep = true;
    }

    /**
     * POST_NOTIFICATIONS exists as a runtime permission only from API 33, so nothing is asked for
     * on older versions.
     */
    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[3]) != PackageManager.PERMISSION_GRANTED) {
                // Vous avez besoin de la permission pour les notifications, demandez-la à l'utilisateur.
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[3]}, PERMISSION_REQ_ID2);
            }
        }
    }
}
