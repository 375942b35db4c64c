/*
 * Launch screen that, once its three runtime permissions are granted, waits for the network and
 * then opens the next screen based on the local database: login, account setup, tablet
 * registration, or a screen matching the number of paired devices. It registers as an observer of
 * the application object, and update reacts to string messages. The ping process and the
 * reachability task in this class post to that same channel. The fields nextScreenHandled,
 * isConnectedWithInternetFlag and toNextStep are shared across these callbacks so that the next
 * screen is not chosen twice and so that onPause knows whether to clear toasts. The lifecycle
 * methods that use app do nothing while start has not yet run.
 */
package com.solritor.main.mybuddyapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.models.Organisme;
import com.solritor.main.mybuddyapp.models.User;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.APIHelper;
import com.solritor.main.mybuddyapp.utils.Constants;
import com.solritor.main.mybuddyapp.utils.ErrorMessage;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;
import com.solritor.main.mybuddyapp.utils.MyCallback;
import com.solritor.main.mybuddyapp.utils.Toaster;
import com.solritor.main.mybuddyapp.utils.WifiBroadcastreceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Demarrage extends Activity implements IDBObserver {
    static final String TAG = "Demarrage";

    /**
     * Requested as one batch, because checkSelfPermission always asks for the whole array.
     * checkPermission reads the grant results at positions 0 to 2 in this order, so an added entry
     * would go unchecked there.
     */
    private final static String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };
    //--- For permissions dialog---//
    // Request code
    // ID used to identify the permission request
    private static final int PERMISSION_REQ_ID = 22;
    APIHelper apiCall;
    BuddyApp app;
    String uid;
    Intent intent;
    RelativeLayout parent;
    /**
     * Set once the next screen is being chosen through the "verifier" extra, openFromDB or the
     * "isConnected" message; while it is true, later "isConnected" messages are ignored.
     */
    Boolean nextScreenHandled = false;
    /**
     * Set when a connectivity check has failed. Only then does an "isConnectedWithInternet"
     * message run appairageProcess, after which the flag is cleared. The reachability task also
     * writes it from its worker thread.
     */
    Boolean isConnectedWithInternetFlag = false;
    /**
     * True while this activity is leaving for the next screen, so that onPause keeps any toast or
     * error message visible; onPause resets it on every pause.
     */
    Boolean toNextStep = false;
    private Toast connexionToast;
    private Activity act;
    /**
     * Main-looper handler that runs the retry loop held in runnable; update and onDestroy remove
     * its pending posts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;
    private WifiBroadcastreceiver wifiBroadCastReceiver = new WifiBroadcastreceiver();
    View decorView;
    /**
     * One pattern both writes the login date in reverification and parses it in appairageProcess.
     * If the pattern changes, dates already stored fail to parse, which lands in the
     * ParseException branch and opens no screen.
     */
    SimpleDateFormat dateFormat;
    LocalDBManager dbManager;

    /**Overrided method
     *
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: Demarrage");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demarrage);
        // The && chain stops at the first missing permission, and that check already requests all
        // three. Whenever one is missing, start is left to onRequestPermissionsResult.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sets up every field that the other callbacks rely on; until it runs, app, act, decorView and
     * dbManager stay null.
     */
    public void start() {
        act = this;
        app = (BuddyApp) getApplicationContext();


        // hide action bar
        app.hideSystemUI(this);
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Hides the system bars again whenever they become visible, so the screen stays
                // full screen.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }
            }
        });


        parent = findViewById(R.id.parent);

        app.setCurrentActivity(act);

        apiCall = new APIHelper(getApplicationContext());
        uid = app.getUid();
        app.registerObserver(this);

        dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE);
        dbManager = new LocalDBManager(this);

        wifiBroadCastReceiver.setAct(getApplicationContext());
        intent = getIntent();
        if (intent.hasExtra("verifier")) {
            // The reloaded list opens the next screen: the "isConnected" route must not open one too.
            nextScreenHandled = true;
            reverification(true);
        }

        connexionToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_connexion), Toast.LENGTH_LONG);
        // Each run shows the connection toast, schedules itself again 4500 ms later, and tests the
        // probe host on a background task with a 5000 ms timeout, so a slow check can overlap the
        // next run. An IOException is only printed and posts nothing, and the loop keeps going.
        runnable = new Runnable() {
            @Override
            public void run() {
                connexionToast.show();
                handler.postDelayed(this, 4500);

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            if (InetAddress.getByName(app.getStoredParams(BuddyApp.ParamType.probe_host)).isReachable(5000)) {
                                Log.d(TAG, "run: Google is reachable.");
                                app.notifyObservers("isConnectedWithInternet");
                            } else {
                                Log.d(TAG, "run: Google is not reachable.");
                                app.notifyObservers("isConnectedButWithoutInternet");
                                isConnectedWithInternetFlag = true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        };
    }

    /**Check need permissions
     *
     *
     * @param permission
     * @param requestCode
     * @return
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        // Requesting the whole array rather than the one missing permission lets a single dialog
        // cover all three; returning false tells onCreate not to start yet.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }
        return true;
    }

    /**
     * Returns true if at least one of the requested permissions was denied.
     */
    private boolean checkPermission(int[] grantResults) {
        // Expects three results in the order of REQUESTED_PERMISSIONS; an interrupted request
        // gives none and counts as a denial.
        return grantResults.length < REQUESTED_PERMISSIONS.length
                || grantResults[0] != PackageManager.PERMISSION_GRANTED
                || grantResults[1] != PackageManager.PERMISSION_GRANTED
                || grantResults[2] != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A result with any other request code also falls into the else branch and calls start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        /*
         * if this is the result of our PERMISSION_REQ_ID and a permission was denied,
         * inform the user and close; otherwise start.
         */
        if (requestCode == PERMISSION_REQ_ID && checkPermission(grantResults)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.need_permissions)+"android.permission.RECORD_AUDIO/android.permission.CAMERA/android.permission.READ_PHONE_STATE", Toast.LENGTH_LONG).show();
                    ((BuddyApp) getApplicationContext()).insertLog("Besoin de permissions", Constants.SEVERITE_ERROR_NEED_PERMISSIONS, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                }
            });
            // finish is called without start, so app stays null and onResume, onPause,
            // onWindowFocusChanged and onDestroy skip their app work.
            finish();
        } else start();
    }

    /**
     * Chooses the next screen depending on the local database content:
     * login, Agora account, tablet registration, or the paired devices.
     */
    public void appairageProcess() {
        // A true result from open is treated as an empty database on first launch and leads to the
        // login screen; the other branches read the database for the account, the tablet and the
        // user.
        if (dbManager.open()) {
            Log.i("TABLETTE-FLEET-V3", "----Cas de premier démarrage de l'application: BD vide---");
            dbManager.close();
            Intent intent = new Intent(Demarrage.this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (dbManager.isAgoraAccountEmpty()) {
                dbManager.close();
                Intent intent = new Intent(act, AgoraAccountActivity.class);
                startActivity(intent);
                finish();
            } else if (dbManager.isTabletEmpty()) {
                Log.i("TABLETTE-FLEET-V3", "----isTabletEmpty---");
                final Organisme myOrganisme = dbManager.getOrganisme();
                dbManager.close();
                // The returned string is compared with the organisation ID. If they are equal, the
                // tablet belongs to this organisation and the device list is loaded; any other
                // value shows the already-attached error. Among failures, only
                // ERROR_UNKNOWN_TABLET opens the user form, and every other error is only logged,
                // leaving this screen up.
                apiCall.isTabletExist(app.getUid(), myOrganisme.getID(), new MyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i("TABLETTE-FLEET-V3", "----isTabletExist---");
                        if (result.equals(myOrganisme.getID()))
                            app.getListDeviceByAPI(false, parent);
                        else
                            Toaster.get().showErrorToast(act, getString(R.string.tablet_already_attached));
                    }

                    @Override
                    public void onFailure(int error, String errorMessage) {
                        if(error==APIHelper.ERROR_UNKNOWN_TABLET){
                            Log.i("TABLETTE-FLEET-V3", "----isTablet not exist---");
                            Intent intent = new Intent(act, EditUser.class);
                            startActivity(intent);
                            finish();
                        }
                        else Log.i("TABLETTE-FLEET-V3", "----other error---"+error+ "--- message : "+errorMessage);

                    }
                });

            } else {
                // If the stored login date falls on the same calendar day as now, the local device
                // list is reused; on a new day, reverification(false) logs in again and refreshes
                // the date.
                User user = dbManager.getUser();
                Date currentDate = Calendar.getInstance().getTime();
                try {
                    if (checkDates(currentDate, dateFormat.parse(user.getLoginDate()))) {
                        Log.i("TABLETTE-FLEET-V3", "---Cas démarrage de l'application dans la meme journée---");
                        openFromDB();
                    } else {
                        Log.i("TABLETTE-FLEET-V3", "---Cas démarrage de l'application dans une nouvelle journée--");
                        reverification(false);
                    }
                } catch (ParseException e) {
                    app.insertLog("Erreur lors de la vérification du temps de démarrage de MyBuddyApp : " + e.getMessage(), Constants.SEVERITE_ERROR_ParseException, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                }
            }
        }
    }

    /**
     * The device count picks the screen: none opens NonAppairee, exactly one becomes the current
     * device and opens Accueil, and more than one opens ListRobots. The chat manager and the app's
     * device list are set only when the list is not empty.
     */
    private void openFromDB() {
        // Setting nextScreenHandled stops a later "isConnected" message from running
        // appairageProcess again.
        nextScreenHandled = true;
        // A "verifier" start gets here without appairageProcess, which opens the database.
        dbManager.open();
        List<Device> devices = dbManager.getDevices();
        if (devices.size() > 0) {
            app.initChatManager(devices);
            app.setDevices(devices);
        }
        if (devices.isEmpty()) {
            Intent intent = new Intent(getApplicationContext(), NonAppairee.class);
            startActivity(intent);
            // Keeps onPause from cancelling the toasts while this screen hands over.
            toNextStep = true;
            finish();
        } else if (devices.size() == 1) {
            Intent intent = new Intent(getApplicationContext(), Accueil.class);
            app.setDevice(devices.get(0));
            startActivity(intent);
            toNextStep = true;
            finish();
        } else {
            Intent intent = new Intent(getApplicationContext(), ListRobots.class);
            startActivity(intent);
            toNextStep = true;
            finish();
        }
        // finish does not return early from this method, so the database is still closed after the
        // screen is started.
        dbManager.close();
    }

    /**
     * Compares only day of year and year in the default calendar and time zone, ignoring the time
     * of day. For example, 23:59 on day 200 and 00:01 on day 201 give false, and day 200 of two
     * consecutive years differs by YEAR, so it also gives false.
     */
    public static Boolean checkDates(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**Overrided method
     * Intializations
     */
    @Override
    protected void onResume() {
        super.onResume();
        // app is still null when the permission dialog paused the activity before start, so
        // nothing is registered then.
        if (app != null) {
            app.hideSystemUI(this);
            app.setCurrentActivity(act);
            wifiBroadCastReceiver.setAct(getApplicationContext());
            registerReceiver();

            wifiBroadCastReceiver.forceCheckConnexState(getApplicationContext());
        }
    }

    /**
     * Function used in onResume function.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiBroadCastReceiver, filter);
    }

    /**Overrided method
     *
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The catch covers a pause in which registerReceiver never ran because app was null in
            // onResume.
            unregisterReceiver(wifiBroadCastReceiver);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "---unregisterReceiver---"+e.getMessage());
        }
        // When this screen is leaving for another activity, its messages stay visible; otherwise
        // they are cleared.
        if (!toNextStep) {
            Toaster.get().cancelToast();
            ErrorMessage.hideErrorMessage();
        }
        toNextStep = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the user cannot leave the launch screen this way; only toasts and
        // error messages are cleared.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // back key is consumed
            Toaster.get().cancelToast();
            ErrorMessage.hideErrorMessage();
            toNextStep = false;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**Overrided method
     *
     * @param msg
     * @throws IOException
     */
    @Override
    public void update(String msg) throws IOException {

        // Each message is tested in its own if, and the strings differ, so a message triggers at
        // most one branch. openFromDB is moved onto the UI thread.
        if (msg.equals("openFromDB")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openFromDB();
                }
            });
        }
        if (msg.equals("isConnectedButWithoutInternet")) {
            Log.d("OBU", "ping google error: " + msg);
            // This starts the periodic toast and ping loop on the main looper. A loop already
            // running is withdrawn first, so each failed check keeps one loop.
            handler.removeCallbacks(runnable);
            // Posting right away shows the toast and starts the first reachability check without
            // the 4500 ms wait.
            handler.post(runnable);
        }
        // An "isConnectedWithInternet" message is acted on only after a failure has set the flag.
        // A success with no earlier failure is left to the "isConnected" route.
        if (msg.equals("isConnectedWithInternet") && isConnectedWithInternetFlag) {
            handler.removeCallbacks(runnable);
            // The reachability check reports from its worker thread, so the next screen is
            // chosen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appairageProcess();
                }
            });
            // Cleared so that a later success report does not open the next screen a second time.
            isConnectedWithInternetFlag = false;
        }
        // This runs once per activity, because nextScreenHandled is also set by openFromDB.
        // isOnline blocks the calling thread until the ping process exits.
        if (msg.equals("isConnected") && !nextScreenHandled && isOnline()) {
            Toaster.get().cancelToast();
            handler.removeCallbacks(runnable);
            // appairageProcess is called on whichever thread delivered the message, unlike the two
            // branches above, which use runOnUiThread.
            appairageProcess();
            nextScreenHandled = true;
        }

    }

    /**Verify the pairing of the device
     *
     * if initial is true => reload the device list from the API
     * else reconnect the user, update the login date and reload the device list
     *
     */
    private void reverification(Boolean initial) {
        // The try block catches only exceptions thrown while starting the calls. Failures reported
        // by the API arrive in onFailure, which shows a toast.
        try {
            if(initial){
                app.getListDeviceByAPI(true,parent);
            }else{
                User user = dbManager.getUser();
                apiCall.userConnect(user.getIdentifier(), user.getPassword(), new MyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG, "----userConnect : onSuccess----");
                        Date currentDate = Calendar.getInstance().getTime();
                        // The login date is written in the dateFormat pattern, so the next launch
                        // on the same day takes the openFromDB route.
                        dbManager.updateLoginDate(dateFormat.format(currentDate));
                        app.getListDeviceByAPI(false, parent);
                    }

                    @Override
                    public void onFailure(int error, String errorMessage) {
                        Log.i(TAG, "----userConnect : onFailure ==> code "+ error + "-- message : "+errorMessage);
                        // The device list is not reloaded on this path, so no next screen opens
                        // and the user stays here with the error toast.
                        Toaster.get().showErrorToast(act, getString(R.string.message_probleme_reconnexion));
                    }
                });
            }


        }catch(Exception e){
            app.insertLog("Erreur lors de la vérification d'appairage : " + e.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: Demarrage | OnDestroy");
        super.onDestroy();
        handler.removeCallbacks(runnable);
        // app is not set when the activity closes before start()
        if (app == null)
            return;
        // Removing the observer stops update from reaching this activity after it is destroyed.
        app.removeObserver(this);
        // Dismisses any dialog the application object is still showing, so that it does not
        // outlive this window.
        if (app.alertDialog != null && app.alertDialog.isShowing())
            app.alertDialog.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // app and decorView stay null until start() runs, as while the permission dialog is up.
        if (hasFocus && app != null) {
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
        }
    }

    public boolean isOnline() {
        boolean value = false;
        try {
            Process p1 = null;
            // Runs the system ping once against the configured host. stderr is merged into the
            // output, so error text such as an unknown host appears in the same stream that is
            // scanned below.
            ProcessBuilder builder = new ProcessBuilder("ping", "-c 1", app.getStoredParams(BuddyApp.ParamType.ping_host));
            builder.redirectErrorStream(true);
            p1 = builder.start();

            BufferedReader reader = null;
            reader = new BufferedReader(new InputStreamReader(p1.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // A failure line ends the reading. On Wi-Fi it also posts
                // "isConnectedButWithoutInternet" and sets the flag, which starts the retry loop
                // and lets a later success open the next screen; on mobile data it is only logged.
                if (line.contains("Unreachable") || line.contains("Unknown") || line.contains("100% packet loss")) {
                    if (wifiBroadCastReceiver.isWIFI) {
                        app.insertLog("ping google error : "+line, Constants.SEVERITE_WARNING_WIFI, Constants.TYPE_SYSTEM, Constants.TAG_PING_CHECK_NETWORK);
                        app.notifyObservers("isConnectedButWithoutInternet");
                        isConnectedWithInternetFlag = true;
                    } else {
                        app.insertLog("ping google error : "+line, Constants.SEVERITE_WARNING_4G, Constants.TYPE_SYSTEM, Constants.TAG_PING_CHECK_NETWORK);
                    }
                    break;
                }
                // For "rtt min/avg/max/mdev = 10.1/12.3/14.5/0.8 ms", splitting on "/" gives "rtt
                // min", "avg", "max", "mdev = 10.1", "12.3", "14.5" and "0.8 ms", so index 4 is
                // the average, 12.3.
                if (line.startsWith("rtt ")) { // ping avg time
                    String[] x = line.split("/");
                    double avgRtt = Double.parseDouble(x[4]); // parse for the correct index
                    if (wifiBroadCastReceiver.isWIFI) {
                        app.insertLog("ping google : avgRtt = "+ avgRtt + "ms", Constants.SEVERITE_WARNING_WIFI, Constants.TYPE_SYSTEM, Constants.TAG_PING_CHECK_NETWORK);
                        app.notifyObservers("isConnectedWithInternet");
                    } else {
                        app.insertLog("ping google : avgRtt = "+ avgRtt + "ms", Constants.SEVERITE_WARNING_4G, Constants.TYPE_SYSTEM, Constants.TAG_PING_CHECK_NETWORK);
                    }
                }
            }
            // waitFor blocks until ping exits, and exit code 0 alone decides the result, so a
            // parsed rtt line does not by itself make it true. Any exception leaves the result
            // false.
            int returnVal = p1.waitFor();
            value = (returnVal == 0);
            reader.close();
        } catch (Exception e) {
            if (wifiBroadCastReceiver.isWIFI) {
                app.insertLog("Ping google error : "+e.getMessage(), Constants.SEVERITE_WARNING_WIFI, Constants.TYPE_SYSTEM, Constants.TAG_PING_CHECK_NETWORK);
            } else {
                app.insertLog("Ping google error : "+e.getMessage(), Constants.SEVERITE_WARNING_4G, Constants.TYPE_SYSTEM, Constants.TAG_PING_CHECK_NETWORK);
            }
        }
        return value;
    }
}
