/*
 * Holds the process-wide state every screen shares: a publish-subscribe bus of plain strings, the
 * preference-backed settings, the local log table, the robot list and the flags robots report.
 * Screens, services and the chat manager send commands with notifyObservers and receive them in
 * update; robot messages enter through messageReceived, which parses their JSON, updates the kept
 * state and republishes them as the strings the screens test for. getListDeviceByAPI refreshes the
 * robot list from the fleet server and decides which screen comes next. Behaviour lists and
 * hyperlinks from robot messages are handled on the main looper.
 */
package com.solritor.main.mybuddyapp.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.activities.Accueil;
import com.solritor.main.mybuddyapp.activities.Demarrage;
import com.solritor.main.mybuddyapp.activities.ListRobots;
import com.solritor.main.mybuddyapp.activities.NonAppairee;
import com.solritor.main.mybuddyapp.activities.Palette_hyperlink;
import com.solritor.main.mybuddyapp.models.Bi;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.models.LogTablette;
import com.solritor.main.mybuddyapp.models.MinttiDevice;
import com.solritor.main.mybuddyapp.models.Tablette;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.rtmutils.ChatManager;
import com.solritor.main.mybuddyapp.services.AgoraService;
import com.solritor.main.mybuddyapp.utils.APIHelper;
import com.solritor.main.mybuddyapp.utils.BatteryReceiver;
import com.solritor.main.mybuddyapp.utils.LoadingDialog;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;
import com.solritor.main.mybuddyapp.utils.MyCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtm.RtmClient;

/**
 * The application: the observer bus that screens, the RTM service and the chat manager talk through,
 * the stored settings, the log table, the selected robot and the state the robots report.
 */
public class BuddyApp extends Application {
    private static final String TAG = "BuddyApp";

    /**
     * Settings of the developer panel, stored under their name, with the defaults shipped with the
     * app. The fleet and logs servers and the network probe hosts point at this machine's services.
     */
    public enum ParamType {
        api_url("http://127.0.0.1:8086/api/"),
        refresh_token("rt-5d8e2f1a9c3b7e6d4a2c1b0f9e8d7c6b"),
        client_secret("9f882361f26a823b6e505d3ca7b0dfba"),
        client_id("mybuddyapp-tablet"),
        logs_url("http://127.0.0.1:8086/logs/"),
        type_device("Tablette"),
        organisme_fabricant(""),
        /**
         * Build.MODEL is read when the enum is first used, so this default is the model of the
         * device running the app.
         */
        model(Build.MODEL),
        temps_refresh("5"),
        mail_sender("mybuddyapp@tilleuls.example"),
        mail_destination("soignants@tilleuls.example"),
        username(""),
        username_password(""),
        mail_smtp_host("127.0.0.1"),
        mail_smtp_port("3025"),
        ping_host("8.8.8.8"),
        probe_host("google.com");

        /**
         * Returned by getStoredParams while nothing is stored under the constant's name.
         */
        final String byDefault;

        ParamType(String byDefault) {
            this.byDefault = byDefault;
        }
    }

    /** The caller of an incoming robot call. */
    public static class Channel {
        /**
         * channel is the calling robot's peer ID and userName the value of its callRequest
         * message.
         */
        final String channel, userName;

        Channel(String channel, String userName) {
            this.channel = channel;
            this.userName = userName;
        }

        public String getUserName() {
            return userName;
        }
    }

    public AlertDialog alertDialog;
    public Map<String, Boolean> imageFilesStatus = new HashMap<>();

    /**
     * A copy-on-write list: notifyObservers iterates over a snapshot, so an observer that
     * registers or removes itself inside update changes the list without disturbing the loop, and
     * the change applies from the next message.
     */
    private final List<IDBObserver> observers = new CopyOnWriteArrayList<>();
    private SharedPreferences preferences;
    private LocalDBManager logManager;
    private Activity currentActivity;
    private ChatManager mChatManager;
    private List<Device> deviceList = new ArrayList<>();
    /**
     * Insertion-ordered, so the map keeps the order of the fleet list passed to setDevices.
     */
    private final Map<String, Boolean> devices = new LinkedHashMap<>();
    private Device device;
    private Tablette tablette;
    /**
     * availabilitySent and pingSent record the device IDs already handled; Set.add reports whether
     * an ID is new.
     */
    private final Set<String> availabilitySent = new HashSet<>();
    private final Set<String> pingSent = new HashSet<>();
    /**
     * Concurrent because the bus observer writes it and messageReceived removes from it, and these
     * can run on different threads.
     */
    private final Map<String, Long> pingTimes = new ConcurrentHashMap<>();
    private Ringtone ringtone;
    private Channel channel;
    private final List<Bi> biList = new ArrayList<>();
    private final Map<String, String> biParams = new HashMap<>();
    private MinttiDevice connectedMinttiDevice;
    private boolean minttiDeviceConnected, advancedParamsActived, paletteHyperLinkLaunchedOnce;
    private boolean autoConnectAllowed, dockingVisible, showHeartsAllowed, visible, photoAllowed, switchSteeringAllowed;
    /**
     * 0 is static steering and 1 dynamic; it stays 0 until a robot sends staticSteering.
     */
    private int mode;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the loop below and any getparam call, since every settings method reads
        // this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The palettes read the index of their highlighted card as an int; "20" is none.
        for (String key : new String[]{"KeepRectHum", "KeepRecMOV"}) {
            // getparam returns an empty string for a missing key, so only a first run stores the
            // default.
            if (getparam(key).isEmpty()) storeparam(key, "20");
        }
        // ACTION_BATTERY_CHANGED reaches only receivers registered at run time.
        registerReceiver(new BatteryReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The time each ping leaves, for the latency of the robot's answer.
        registerObserver(new IDBObserver() {
            @Override
            public void update(String message) {
                if (message.startsWith("envoiPing;")) {
                    // For envoiPing;robotA;12 the key is robotA;12; messageReceived removes it
                    // when robotA answers pong with value 12.
                    pingTimes.put(message.substring("envoiPing;".length()), SystemClock.elapsedRealtime());
                }
            }
        });
    }

    // ---- observer bus ----

    public void registerObserver(IDBObserver observer) {
        // A second registration of the same observer is ignored, so it still gets each message
        // once.
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void removeObserver(IDBObserver observer) {
        observers.remove(observer);
    }

    /**
     * Calls update on every observer registered when the call starts. Observers may register, leave
     * or notify again from update; an observer's failure does not stop the others.
     */
    public void notifyObservers(String message) {
        for (IDBObserver observer : observers) {
            try {
                observer.update(message);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "notifyObservers " + message + ": " + e);
            }
        }
    }

    // ---- settings ----

    public String getparam(String key) {
        // Missing keys read as an empty string, and getBooleanparam reads them as false.
        return preferences.getString(key, "");
    }

    public void storeparam(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanparam(String key) {
        return preferences.getBoolean(key, false);
    }

    public void storeBooleanParam(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getStoredParams(ParamType type) {
        return preferences.getString(type.name(), type.byDefault);
    }

    /** True when the value is missing: null, empty or "null". */
    public boolean checkParam(String value) {
        // The "null" text covers values built with String.valueOf on a null reference.
        return value == null || value.isEmpty() || value.equals("null");
    }

    /** The tablet's unique ID: ANDROID_ID, or an ID made once and kept where the system has none. */
    public String getUid() {
        String uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (checkParam(uid)) {
            uid = getparam("uid");
            if (uid.isEmpty()) {
                // A UUID without hyphens is 32 hex characters; the first 16 are kept and stored,
                // so later calls return the same ID.
                uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                storeparam("uid", uid);
            }
        }
        return uid;
    }

    // ---- log table ----

    public synchronized void insertLog(String libelle, String severite, String type, String tag) {
        // Synchronized so that callbacks on different threads do not create two managers or add
        // rows at the same time; the manager is created at the first log.
        if (logManager == null) logManager = new LocalDBManager(this);
        LogTablette log = new LogTablette();
        log.setUuidDevice(getUid());
        // Local time as day-month-year hour:minute:second.
        log.setDate(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE).format(new Date()));
        log.setLibelle(libelle);
        log.setSeverite(severite);
        log.setType(type);
        log.setVersion_os("Android " + Build.VERSION.RELEASE);
        log.setTag(tag);
        logManager.open();
        logManager.addLog(log);
    }

    // ---- screens ----

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Hides the system bars of the activity and returns the flags applied. */
    public int hideSystemUI(Activity activity) {
        // Immersive sticky mode lets a swipe show the bars briefly; they hide again by themselves.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        return flags;
    }

    /** Dims the screen under an overlay. */
    public void startBlur(Activity activity, ViewGroup parent) {
        // The foreground drawable is drawn over all the children of parent, dimming the whole
        // screen without changing its layout.
        parent.setForeground(new ColorDrawable(activity.getResources().getColor(R.color.blur, null)));
    }

    public void deleteBlur(ViewGroup parent) {
        parent.setForeground(null);
    }

    public void showProgressPopup(Activity activity, ViewGroup parent) {
        LoadingDialog.show(activity, parent);
    }

    public void hideProgressPopup(ViewGroup parent) {
        LoadingDialog.hide(parent);
    }

    public boolean isTablet(Context context) {
        // True for the LARGE and XLARGE screen size classes, since XLARGE is the larger constant.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // ---- fleet ----

    /**
     * Fetches the organisme's robots from the fleet server, refills the device table, starts the chat
     * manager, and opens the next screen: no robot, one robot or the list. Screens already open are
     * told "refresh_finish" first, so that they close and not the new one.
     */
    public void getListDeviceByAPI(final boolean initial, final ViewGroup parent) {
        final LocalDBManager dbManager = new LocalDBManager(this);
        dbManager.open();
        // The organisme ID is read from the local database first and sent with the tablet ID in
        // the request.
        String organismeId = dbManager.getOrganisme().getID();
        dbManager.close();
        new APIHelper(this).getDevices(getUid(), organismeId, new MyCallback() {
            @Override
            public void onSuccess(String result) {
                List<Device> list = new ArrayList<>();
                try {
                    JSONArray data = new JSONObject(result).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject robot = data.getJSONObject(i);
                        Device d = new Device();
                        // optString gives an empty string for a missing key, so a robot entry
                        // missing fields still becomes a Device.
                        d.setUid(robot.optString("uid"));
                        d.setName(robot.optString("nom"));
                        d.setOrganisme(robot.optString("organisme"));
                        d.setStatusConnexion(robot.optString("statut"));
                        d.setChannel(robot.optString("channel"));
                        d.setRtc_token(robot.optString("rtc_token"));
                        d.setLiaison_RTM(robot.optString("liaison_RTM"));
                        d.setLiaison_channel(robot.optString("liaison_channel"));
                        d.setTypeStreaming(robot.optString("Type_Streaming_device"));
                        list.add(d);
                    }
                } catch (JSONException e) {
                    // On a parse error the robots read before it stay in the list, and the table
                    // below is still replaced with them.
                    insertLog("Erreur de lecture de la liste des robots : " + e.getMessage(), "-9", "System", "SystemError");
                }
                dbManager.open();
                // The table is emptied before refilling, so it holds exactly the robots of this
                // answer.
                dbManager.deleteData("device");
                for (Device d : list) dbManager.addDevice(d);
                dbManager.close();
                if (parent != null) hideProgressPopup(parent);
                // The old clients log out before the chat manager makes new ones.
                notifyObservers("disconnectChat");
                stopService();
                // Sent before startActivity, so only the screens already open receive it and
                // close, not the one opened next.
                notifyObservers("refresh_finish");
                // The start screen reads the new list from the database and goes on by itself.
                if (currentActivity instanceof Demarrage && !currentActivity.isFinishing()) {
                    // Returns before the chat manager and device list are set; the start screen
                    // does that from the database.
                    notifyObservers("openFromDB");
                    return;
                }
                // The chat manager is started only when there is at least one robot.
                if (!list.isEmpty()) initChatManager(list);
                setDevices(list);
                if (list.size() == 1) setDevice(list.get(0));
                // No robot opens NonAppairee, one opens Accueil with that robot already selected,
                // two or more open ListRobots.
                Class<?> next = list.isEmpty() ? NonAppairee.class : list.size() == 1 ? Accueil.class : ListRobots.class;
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
                // context.
                startActivity(new Intent(BuddyApp.this, next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // The current screen closes unless it is of the same class as the one just opened.
                if (currentActivity != null && currentActivity.getClass() != next) currentActivity.finish();
            }

            @Override
            public void onFailure(int code, String message) {
                // On failure the device table and the open screens stay as they were; only the
                // progress pop-up closes.
                if (parent != null) hideProgressPopup(parent);
                insertLog("Echec de récupération de la liste des robots : " + code + " " + message, "-9", "System", "SystemError");
            }
        });
    }

    public void initChatManager(List<Device> devices) {
        // The manager is created once; each refresh re-inits it with the new robot list.
        if (mChatManager == null) mChatManager = new ChatManager(this);
        mChatManager.init(devices);
    }

    public ChatManager getmChatManager() {
        return mChatManager;
    }

    public void startService() {
        Intent intent = new Intent(this, AgoraService.class);
        // From Android 8 a service started while the app may be in the background has to be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
        else startService(intent);
    }

    public void stopService() {
        stopService(new Intent(this, AgoraService.class));
    }

    /** The RTM client that talks to the robot of this channel, or null. */
    public RtmClient getRtmClient(String robotChannel) {
        if (mChatManager == null) return null;
        for (Map.Entry<RtmClient, Device> entry : mChatManager.getRtmClients().entrySet()) {
            // String.valueOf turns a null channel into "null", so the comparison cannot throw on a
            // device without a channel.
            if (String.valueOf(entry.getValue().getChannel()).equals(robotChannel)) return entry.getKey();
        }
        return null;
    }

    public String getDeviceIdByChannel(String robotChannel) {
        for (Device d : deviceList) {
            // Returns the robot's name, not an ID; an unknown channel comes back unchanged.
            if (String.valueOf(d.getChannel()).equals(robotChannel)) return d.getName();
        }
        return robotChannel;
    }

    public boolean availabilityIsAlreadySent(String deviceId) {
        // Set.add is false for an ID already present: the first call for an ID returns false and
        // every later one returns true.
        return !availabilitySent.add(deviceId);
    }

    public boolean pingIsAlreadySent(String deviceId) {
        return !pingSent.add(deviceId);
    }

    public void setDevices(List<Device> devices) {
        // The list is copied, and every channel starts with answer modes off until its robot sends
        // autoConnectAllowed; duplicate channels collapse to one entry.
        deviceList = new ArrayList<>(devices);
        this.devices.clear();
        for (Device d : devices) this.devices.put(d.getChannel(), false);
    }

    /** Channel of each robot -> whether it allows the answer modes (auto answer, direct pilot). */
    public Map<String, Boolean> getDevices() {
        return devices;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public void setTablette(Tablette tablette) {
        this.tablette = tablette;
    }

    // ---- robot messages ----

    /**
     * A robot's message, as "json;peerId", turned into the messages the screens wait for. The robot
     * sends {"propertyName": name, "propertyValue": value}; the state it reports is kept here.
     */
    public void messageReceived(String textAndPeer) {
        int cut = textAndPeer.lastIndexOf(';');
        // The last separator splits off the sender, so a semicolon inside the JSON stays in the
        // text: for {...};robotA the text is {...} and the peer is robotA.
        String text = textAndPeer.substring(0, cut), peer = textAndPeer.substring(cut + 1);
        String name, value;
        try {
            JSONObject json = new JSONObject(text);
            // propertyName is required, and a message without it is logged and dropped; a missing
            // propertyValue reads as an empty string.
            name = json.getString("propertyName");
            value = json.optString("propertyValue");
        } catch (JSONException e) {
            insertLog("Message du robot illisible : " + text, "-8", "Message", "ReceiveMsgRTM");
            return;
        }
        // Any casing of True counts as yes; an empty or other value counts as no.
        boolean yes = value.equalsIgnoreCase("True");
        switch (name) {
            case "pong":
                Long sent = pingTimes.remove(peer + ";" + value);
                // A pong with no matching envoiPing key reports a latency of 0.
                long latency = sent == null ? 0 : SystemClock.elapsedRealtime() - sent;
                notifyObservers("robotAlumee;" + peer + ";" + value + ";" + latency);
                break;
            case "ping":
                notifyObservers("recepPing;" + value + ";" + peer);
                break;
            case "available":
                notifyObservers((yes ? "robotDispo;" : "robotNonDispo;") + peer);
                break;
            case "autoConnectAllowed":
                // Overwrites or adds the entry for the sender's peer ID.
                devices.put(peer, yes);
                notifyObservers("ModeDecrochage;" + yes + ";" + peer);
                break;
            case "dockingEnabled":
                // Telepresence shows its docking button only when this flag and the tablet's own
                // docking setting are both on.
                dockingVisible = yes;
                notifyObservers("dockingEnabled");
                break;
            case "photoAllowed":
                photoAllowed = yes;
                notifyObservers("photoAllowed");
                break;
            case "switchSteeringAllowed":
                switchSteeringAllowed = yes;
                notifyObservers("switchSteeringAllowed");
                break;
            case "dockingState":
            case "batteryLevel": // sent by the robot with its docking state, in percent
                notifyObservers(name + ";" + value);
                break;
            case "versionBuddyOS":
                insertLog("Version de l'OS du robot " + getDeviceIdByChannel(peer) + " : " + value, "0", "System", "VersionBuddyOS");
                break;
            case "showHeartsAllowed":
                showHeartsAllowed = yes;
                break;
            case "startCallAnswer":
                notifyObservers(yes ? "startCallOK" : "startCallNOK");
                break;
            case "callStarted":
                notifyObservers("callStarted");
                break;
            case "callRequest":
                // The caller is kept for the call pop-up, and the ringing starts before screens
                // are notified.
                channel = new Channel(peer, value);
                startRinging();
                notifyObservers("callNotification;" + peer);
                break;
            case "stopCall":
                // Stops the ringing in case the robot hangs up before the call is answered.
                stopRinging();
                notifyObservers("stopCall");
                break;
            case "staticSteering":
                // True means static steering, mode 0, for which Telepresence shows the single
                // static pad; anything else gives mode 1 and the two movable pads.
                mode = yes ? 0 : 1;
                notifyObservers(yes ? "ModeStatic" : "ModeDynamic");
                break;
            case "endOfMinttiScan": // the Mintti devices its scan found, "name&mac&rssi/…", or "empty"
            case "minttiConnectionFailed":
            case "bpMeasureResult": // "systolic:diastolic"
            case "spo2MeasureResult":
            case "btMeasureResult":
            case "rrMeasureResult":
            case "hrMeasureResult":
                notifyObservers(name + ";" + value);
                break;
            case "minttiConnected":
                notifyObservers(yes ? "minttiStatusConnected" : "minttiStatusDisconnected");
                break;
            case "closeMinttiActivity": // the robot ended its health session: Mintti off, health screens closed
                notifyObservers("minttiStatusDisconnected");
                notifyObservers("CLOSE_MinttiActivity");
                break;
            case "biListFullNames":
                setBiList(value);
                break;
            case "informEndBi":
                notifyObservers("informEndBi;" + value);
                break;
            case "hyperLink":
                openHyperLink(value);
                break;
            default:
                // Properties with no case here are only logged.
                Log.i(TAG, "messageReceived: " + name + "=" + value + " from " + peer);
        }
    }

    /**
     * The robot's behaviours (a JSON array of {number, category, fullName}) merged with the GenericBis
     * table, which keeps the label, visibility and position the user gave each: a new one is stored
     * visible and comes last. The "All" entry comes first; positions are index + 1, as the screen's
     * moves renumber them. Then "BI_LIST_IS_RECEIVED".
     */
    private void setBiList(final String robotList) {
        // Posted to the main looper, so the database work and the changes to biList run on the
        // main thread, one list after another in arrival order.
        main.post(new Runnable() {
            @Override
            public void run() {
                final Map<String, Bi> stored = new HashMap<>();
                List<Bi> bis = new ArrayList<>();
                LocalDBManager biManager = new LocalDBManager(BuddyApp.this);
                biManager.checkBiTableAndOpen();
                try {
                    JSONArray list = new JSONArray(robotList);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject o = list.getJSONObject(i);
                        // getString throws on a missing key, which ends the reading; entries read
                        // before it stay in the list.
                        Bi bi = new Bi(o.getString("number"), o.getString("category"), o.getString("fullName"));
                        bi.setVisibility("true");
                        biManager.addBi(bi);
                        bis.add(bi);
                    }
                } catch (JSONException e) {
                    insertLog("Liste des comportements illisible : " + e.getMessage(), "-8", "Message", "ReceiveMsgRTM");
                }
                // Reading every stored row after the adds gives each behaviour received its stored
                // label, visibility and position, keyed by full name.
                for (Bi bi : biManager.getAllBis()) stored.put(bi.getFullName(), bi);
                biManager.close();
                for (Bi bi : bis) {
                    Bi saved = stored.get(bi.getFullName());
                    bi.setLabel(saved.getLabel());
                    bi.setVisibility(saved.getVisibility());
                    bi.setPosition(saved.getPosition());
                }
                Collections.sort(bis, new Comparator<Bi>() {
                    @Override
                    public int compare(Bi a, Bi b) {
                        // Behaviours without a stored position rank as Integer.MAX_VALUE and sort
                        // last: positions 2, 1 and none give the order 1, 2, then the new one.
                        return Integer.compare(rank(a), rank(b));
                    }

                    int rank(Bi bi) {
                        return bi.getPosition() == null ? Integer.MAX_VALUE : Integer.parseInt(bi.getPosition());
                    }
                });
                String all = getString(R.string.filter_all_generalBI);
                // The adapter shows the whole list until its first filter, "All" included.
                Bi allBi = new Bi("00", all, all);
                allBi.setVisibility("true");
                bis.add(0, allBi);
                // After All is inserted the list is renumbered from 1: All becomes 1 and the three
                // above become 2, 3 and 4.
                for (int i = 0; i < bis.size(); i++) bis.get(i).setPosition(String.valueOf(i + 1));
                biList.clear();
                // Clearing and refilling keeps the same list object that getBiList returns.
                biList.addAll(bis);
                notifyObservers("BI_LIST_IS_RECEIVED");
            }
        });
    }

    /** Opens the page of a link the robot reports, if hyperlink detection is on and it is not open. */
    private void openHyperLink(final String link) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Only the first link opens a page; later links are ignored until
                // setisPaletteHyperLinkLaunchedOnce(false) resets the flag.
                if (!isHyperLinkDetectionEnabled() || paletteHyperLinkLaunchedOnce) return;
                paletteHyperLinkLaunchedOnce = true;
                startActivity(new Intent(BuddyApp.this, Palette_hyperlink.class).putExtra("hyperLink", link)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    // ---- calls ----

    public void startRinging() {
        // The ringtone is built once per ringing and played again on each call.
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // Rings until answered: the call pop-up's timeout reads getRinging().
            if (ringtone != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
        }
        if (ringtone != null) ringtone.play();
    }

    public void stopRinging() {
        if (ringtone != null) ringtone.stop();
        // Cleared so that the next startRinging builds a new ringtone and getRinging reports
        // false.
        ringtone = null;
    }

    public boolean getRinging() {
        return ringtone != null && ringtone.isPlaying();
    }

    public Channel getChannel() {
        return channel;
    }

    // ---- images ----

    /** The folder where photos are taken, kept and received (the one Gallerie and ActivityPhotoProfile use). */
    private File imagesDirectory() {
        // From Android 13 the public Pictures folder is used; older versions build the path from
        // string resources, which differ from Android 11 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BuddyImages")
                : new File(getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? R.string.path : R.string.path_0), getString(R.string.stokage_externe_images));
    }

    public void createImagesDirectory() {
        File folder = imagesDirectory();
        // A failure to create the folder is only logged.
        if (!folder.exists() && !folder.mkdirs()) Log.w(TAG, "createImagesDirectory: " + folder);
    }

    /** Keeps an image a robot sent in the images folder, named like the camera's photos. */
    public void setSendedImage(byte[] image) {
        // Named IMG_ followed by yyyyMMdd_HHmmss and .jpg, to the second.
        File file = new File(imagesDirectory(), "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.FRANCE).format(new Date()) + ".jpg");
        // try-with-resources closes the stream whether the write succeeds or fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        } catch (IOException e) {
            insertLog("Erreur lors de l'enregistrement de l'image : " + e.getMessage(), "-9", "System", "SystemError");
        }
    }

    // ---- options and robot state ----

    public boolean isTabletJoysticksEnable() {
        // These options are stored in preferences and survive a restart; the robot-reported flags
        // further down live only in memory and start false.
        return getBooleanparam("isTabletJoysticksEnable");
    }

    public void setJoysticksEnable(boolean enable) {
        storeBooleanParam("isTabletJoysticksEnable", enable);
    }

    public boolean isAdvancedParamsActived() {
        return advancedParamsActived;
    }

    public void setAdvancedParamsActived(boolean actived) {
        advancedParamsActived = actived;
    }

    public boolean isAudio_aec() {
        return getBooleanparam("audio_aec");
    }

    public void setAudio_aec(boolean on) {
        storeBooleanParam("audio_aec", on);
    }

    public boolean isAudio_agc() {
        return getBooleanparam("audio_agc");
    }

    public void setAudio_agc(boolean on) {
        storeBooleanParam("audio_agc", on);
    }

    public boolean isAudio_ns() {
        return getBooleanparam("audio_ns");
    }

    public void setAudio_ns(boolean on) {
        storeBooleanParam("audio_ns", on);
    }

    public boolean isDockingEnabled() {
        return getBooleanparam("dockingEnabled");
    }

    public void setDockingEnabled(boolean on) {
        storeBooleanParam("dockingEnabled", on);
    }

    public boolean isRaiseHandEnabled() {
        return getBooleanparam("raiseHandEnabled");
    }

    public void setRaiseHandEnabled(boolean on) {
        storeBooleanParam("raiseHandEnabled", on);
    }

    public boolean isHyperLinkDetectionEnabled() {
        return getBooleanparam("hyperLinkDetectionEnabled");
    }

    public void setHyperLinkDetectionEnabled(boolean on) {
        storeBooleanParam("hyperLinkDetectionEnabled", on);
    }

    public boolean isAutoConnectAllowed() {
        return autoConnectAllowed;
    }

    public void setAutoConnectAllowed(boolean allowed) {
        autoConnectAllowed = allowed;
    }

    public boolean isDockingVisible() {
        return dockingVisible;
    }

    public boolean isShowHeartsAllowed() {
        return showHeartsAllowed;
    }

    public boolean isPhotoAllowed() {
        return photoAllowed;
    }

    public boolean isSwitchSteeringAllowed() {
        return switchSteeringAllowed;
    }

    public int getMode() {
        return mode;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setisPaletteHyperLinkLaunchedOnce(boolean launchedOnce) {
        paletteHyperLinkLaunchedOnce = launchedOnce;
    }

    // ---- palettes and behaviours ----

    public List<Bi> getBiList() {
        return biList;
    }

    public String getBiParam(String key) {
        String value = biParams.get(key);
        // A missing key reads as an empty string.
        return value == null ? "" : value;
    }

    public void setBiParam(String key, String value) {
        biParams.put(key, value);
    }

    public void afterClickedOnImageView(CardView card) {
        card.setCardBackgroundColor(getResources().getColor(R.color.blue, null));
    }

    public void afterClickedOnOtherImageView(CardView card) {
        card.setCardBackgroundColor(getResources().getColor(R.color.white, null));
    }

    public void applyAspectRatioOnCardView(final CardView card, final double ratio) {
        card.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when the card has a width: a card 300 wide with
                // ratio 1.5 gets a height of 200.
                ViewGroup.LayoutParams params = card.getLayoutParams();
                params.height = (int) (card.getWidth() / ratio);
                card.setLayoutParams(params);
            }
        });
    }

    // ---- health ----

    public boolean isMinttiDeviceConnected() {
        return minttiDeviceConnected;
    }

    public void setMinttiDeviceConnected(boolean connected) {
        minttiDeviceConnected = connected;
    }

    public void setConnectedMinttiDevice(MinttiDevice minttiDevice) {
        connectedMinttiDevice = minttiDevice;
    }
}
