/*
 * Shows the robots saved in the local database as a searchable list and keeps each row's status
 * dot current by pinging every robot's channel through the app's observer bus every 5 seconds,
 * while update() turns the replies into NOT_CONNECTED, AVAILABLE or BUSY. All pings run on one
 * shared handler, so a single removeCallbacksAndMessages(null) call stops them when the user
 * leaves. Tapping a row stores that device in the app and opens Accueil; swipe refresh reopens
 * Demarrage only when the connection param reads "true". The toNextStep flag is set just before
 * moving to another screen of the app, so onPause knows whether to keep or hide the current toast
 * and error banner.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.controlers.RobotListAdapter;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.Constants;
import com.solritor.main.mybuddyapp.utils.ErrorMessage;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;
import com.solritor.main.mybuddyapp.utils.Toaster;
import com.solritor.main.mybuddyapp.utils.WifiBroadcastreceiver;

import java.util.ArrayList;
import java.util.List;

public class ListRobots extends Activity implements IDBObserver{

    ListView list;
    RobotListAdapter mAdapter;
    List<Device> listDevices;
    private BuddyApp app;
    private Activity act;
    View decorView;
    ConstraintLayout parent;
    EditText search;
    /**
     * Handler built with the activity on the main thread; every ping runnable is posted to it, and
     * clearing it cancels all of them at once.
     */
    final Handler handler = new Handler();
    /**
     * Keeps only the runnable built last in checkAvailableRobots; the earlier ones stay reachable
     * only through the handler queue.
     */
    Runnable r;
    /**
     * Set to true just before opening another screen so the next onPause leaves the toast and
     * error banner alone; onPause then resets it to false.
     */
    Boolean toNextStep;
    /**
     * Holds the banner's error type when the activity pauses without moving on; it is null
     * otherwise.
     */
    ErrorMessage.ErrorType errorType;
    SwipeRefreshLayout swipeRefreshLayout;
    private WifiBroadcastreceiver wifiBroadCastReceiver;

    /**
     * Building these here, before onCreate, means listDevices and the receiver already exist when
     * loadDataFromDB and onResume use them.
     */
    public ListRobots() {
        listDevices = new ArrayList<>();
        toNextStep = false;
        wifiBroadCastReceiver = new WifiBroadcastreceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("fch_test","LIST onCreate");
        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();
        // Whenever the system bars become visible again, this hides them at once, keeping the list
        // full-screen.
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Note that system bars will only be "visible" if none of the
                        // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                        if(visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                            decorView.setSystemUiVisibility(app.hideSystemUI(act));
                    }
                });
        setContentView(R.layout.activity_list_robots);
        app = (BuddyApp) getApplicationContext();
        // Registering makes ping replies and call notifications reach update(); onDestroy removes
        // the observer again.
        app.registerObserver(this);
        parent = findViewById(R.id.ScrollView01);
        wifiBroadCastReceiver.setAct(getApplicationContext());
        this.act = this;

        app.setCurrentActivity(this);
        list = findViewById(R.id.list_robots);
        swipeRefreshLayout = findViewById(R.id.swipe_container);

        // Order matters: checkAvailableRobots loops over listDevices, which loadDataFromDB fills,
        // and mAdapter must exist before the search listener uses it.
        loadDataFromDB();
        checkAvailableRobots();
        checkNotificationPermission();

        // If a call is already ringing, the call popup opens over a blurred list, and toNextStep
        // stops onPause from hiding the banner.
        if(app.getRinging()) {
            startActivity(new Intent(act, PopUpCall.class));
            toNextStep = true;
            app.startBlur(this, parent);
        }

        search = findViewById(R.id.etSearch);
        // Keeps the full-screen extracted editing view from replacing the layout in landscape.
        search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change passes the whole current text to the adapter's filter, not only the
                // typed character.
                mAdapter.filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                // Any value other than "true" only shows the connection message and stops the
                // spinner.
                if(app.getparam("isConnected").equals("true")) {
                    Intent intent = new Intent(getApplicationContext(), Demarrage.class);
                    intent.putExtra("verifier","verifier");
                    startActivity(intent);
                    swipeRefreshLayout.setRefreshing(false);
                    // Cancels all pending pings before disconnecting the chat and stopping the
                    // service, so no ping is sent once Demarrage takes over.
                    handler.removeCallbacksAndMessages(null);
                    toNextStep = true;
                    app.notifyObservers("disconnectChat");
                    app.stopService();

                }else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_connexion), Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        ConstraintLayout home = findViewById(R.id.list_menu_lyt);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ListRobots.this, MenuOptions.class);
                startActivity(intent);
                overridePendingTransition(R.anim.lefttoright, R.anim.righttoleft);
                // Set before the blur so the pause caused by MenuOptions keeps the current banner.
                toNextStep = true;
                app.startBlur(ListRobots.this, parent);
            }
        });

        errorType = null;
    }

    /**
     * Reads every saved device and forces its dot to NOT_CONNECTED until a ping reply says
     * otherwise; the database is closed once the click listener is set.
     */
    private void loadDataFromDB() {
        LocalDBManager dbManager = new LocalDBManager(this);
        dbManager.open();
        List<Device> devices = dbManager.getDevices();
        for (int i =0; i<devices.size(); i++) {
            devices.get(i).setStatusPastille("NOT_CONNECTED");//affecte le statut par défaut
            listDevices.add(devices.get(i));
        }

        mAdapter = new RobotListAdapter(getApplicationContext(),listDevices );
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes listDevices directly, the same list object handed to the
                // adapter.
                app.setDevice(listDevices.get(position));

                Intent intent = new Intent(getApplicationContext(), Accueil.class);
                intent.putExtra("fromList","fromList");
                startActivity(intent);
                handler.removeCallbacksAndMessages(null);
                // If the chosen robot's name is in ErrorMessage's robot list, the current banner
                // is replaced by the fleet error of type RTM_CLIENT_NULL.
                if(ErrorMessage.getRobotsName() != null){
                    if(ErrorMessage.getRobotsName().size() > 0) {
                        if (ErrorMessage.getRobotsName().contains(listDevices.get(position).getName())) {
                            ErrorMessage.hideErrorMessage();
                            ErrorMessage.showErrorMessage(app.getApplicationContext(), app.getApplicationContext().getResources().getString(R.string.fleet_one_robot_error), ErrorMessage.ErrorType.RTM_CLIENT_NULL);
                        }
                    }
                }
                toNextStep = true;
                finish();
            }
        });

        dbManager.close();
    }

    /**
     * Starts one self-reposting runnable per device: the first run comes 5 s after this call, then
     * each run posts itself again 5000 ms later, so three robots give three pings every 5 seconds.
     */
    private void checkAvailableRobots() {
        for (int i = 0; i < listDevices.size(); i++) {
            // A one-element array lets the anonymous runnable increase its own counter; each
            // device gets a separate counter starting at 0.
            final int[] counter = {0};
            // The adapter's search filters listDevices in place, so each runnable keeps its device.
            final Device device = listDevices.get(i);
            r = new Runnable() {
                @Override
                public void run() {
                    if (!listDevices.isEmpty()) {
                        try {
                            Log.i("CHANNEL", "---channel : " + device.getChannel() + "---UID : " + device.getUid());
                            // Example: the third run for channel "ch1" sends "envoiPing;ch1;2".
                            String requete = "envoiPing;" + device.getChannel() + ";" + counter[0];
                            app.notifyObservers(requete);
                            counter[0]++;
                            // The repost sits inside the try, so an exception while notifying ends
                            // this device's pings, and an empty listDevices also stops the loop
                            // without reposting.
                            handler.postDelayed(this, 5000);
                        } catch (Exception e) {
                            app.insertLog("Erreur lors de la vérification de disponibilité des robots : " + e.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                        }
                    }
                }
            };
            handler.postDelayed(r,5000);

        }
    }


    /**
     * Matching uses contains, so one message can trigger several branches; fields are split on ';'
     * with the channel at index 1.
     */
    @Override
    public void update(final String message) {
        if(message!=null) {

            if(message.contains("refresh_finish")){
                finish();
            }

            // Resets every robot to NOT_CONNECTED; the adapter refresh goes through runOnUiThread
            // because views may only change on the UI thread.
            if(message.contains("isNotConnected")){
                for (int j = 0; j<listDevices.size(); j++){
                        listDevices.get(j).setStatusPastille("NOT_CONNECTED");
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                }

            }
            
            // Only the rows whose channel equals field 1 are reset; other robots keep their
            // status.
            if(message.contains("codeError")) {
                String channel = message.split(";")[1];
                for (int j = 0; j<listDevices.size(); j++){
                    if(listDevices.get(j).getChannel().equals(channel)){
                        listDevices.get(j).setStatusPastille("NOT_CONNECTED");
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
            if(message.contains("callNotification")) {
                // Field 1 is stored as robotId before the call popup opens, and toNextStep keeps
                // the banner during the pause that follows.
                app.storeparam("robotId",message.split(";")[1]);
                startActivity(new Intent(act, PopUpCall.class));
                toNextStep = true;
                app.startBlur(this, parent);
            }

            // Expects the channel at index 1 and a whole-number connection time at index 3:
            // "robotAlumee;ch1;x;42" marks ch1 AVAILABLE with time 42; a non-numeric time makes
            // parseInt throw.
            if(message.contains("robotAlumee")) {
                String channel = message.split(";")[1];
                String temps = message.split(";")[3];
                for (int j = 0; j<listDevices.size(); j++){
                    if(listDevices.get(j).getChannel().equals(channel)){
                        listDevices.get(j).setStatusPastille("AVAILABLE");
                        listDevices.get(j).setTempsConnexion(Integer.parseInt(temps));
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        // Follows up at once with an availability query on the same channel.
                        app.notifyObservers("askAvailable;"+listDevices.get(j).getChannel());
                    }
                }
            }
            else if(message.contains("robotDispo")){
                String channel = message.split(";")[1];
                robotDispo(channel);
            }
            else if(message.contains("robotNonDispo")){
                String channel = message.split(";")[1];
                robotNonDispo(channel);
            }
        }
    }

    /**
     * Marks every device on the given channel AVAILABLE; a channel with no match changes nothing.
     */
    private void robotDispo(String channel){
        for(int i = 0; i<listDevices.size(); i++){
            if(listDevices.get(i).getChannel().equals(channel)) {
                listDevices.get(i).setStatusPastille("AVAILABLE");
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Same lookup as robotDispo but sets BUSY, shown for a robot that is on but not free.
     */
    private void robotNonDispo(String channel){
        for(int i = 0; i<listDevices.size(); i++){
            if(listDevices.get(i).getChannel().equals(channel)) {
                listDevices.get(i).setStatusPastille("BUSY");
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("fch_test","LIST onDestroy");
        super.onDestroy();
        app.removeObserver(this);
        // Cancels every ping runnable still queued so none runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // The app keeps one shared alert dialog; it is dismissed here only if it is showing.
        if(app.alertDialog != null && app.alertDialog.isShowing()) app.alertDialog.dismiss();
        app.deleteBlur(parent);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the whole app: it stops the service, logs the stop, clears the toast and
        // banner, then System.exit(0) ends the process instead of only this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            app.stopService();
            app.insertLog("Arrêt de l'application MyBuddyApp",Constants.SEVERITE_OK,Constants.TYPE_SYSTEM,Constants.TAG_APP_STOP);
            Toaster.get().cancelToast();
            ErrorMessage.hideErrorMessage();
            toNextStep = false;
            System.exit(0);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        Log.i("fch_test","LIST onResume");
        super.onResume();
        // Restored on each resume so app-wide messages target this screen again after another
        // screen was on top.
        app.setCurrentActivity(act);
        IntentFilter wifiFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onPause, so the two calls stay paired across each
        // resume and pause.
        registerReceiver(wifiBroadCastReceiver, wifiFilter);
        app.deleteBlur(parent);
        // On Android 13+, the first resume that finds the notification permission granted stores
        // the flag and broadcasts removeNotif; the stored flag stops that from happening again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//if android 13
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                if(!app.getBooleanparam("notifPermissionIsGranted")) {
                    Log.d("test", "onResume: permission granted");
                    app.storeBooleanParam("notifPermissionIsGranted", true);
                    app.notifyObservers("removeNotif");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i("fch_test", "LIST onPause");
        super.onPause();
        unregisterReceiver(wifiBroadCastReceiver);
        errorType = null;
        // Only a pause without moving to another screen cancels the toast and hides the banner,
        // saving its type first.
        if (!toNextStep) {
            Toaster.get().cancelToast();
            errorType = ErrorMessage.getCurrentErrorType();//récupère le type de l'erreur actuellement affichée si elle existe
            ErrorMessage.hideErrorMessage();
        }
        // Reset after each pause so the flag applies to one screen change only.
        toNextStep = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            // Hides the system bars again each time the window gets focus back.
            decorView.setSystemUiVisibility(app.hideSystemUI(act));
        }
    }

    private void checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//if android 13
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 is the one onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        if(requestCode == 101){
            // A refusal shows a toast naming the permission and closes the list; an empty result
            // array, as for a cancelled request, leaves the activity open.
            if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getApplicationContext(),getString(R.string.need_notifpermission)+" android.permission.POST_NOTIFICATIONS",Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
