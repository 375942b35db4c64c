/*
 * Runs as a foreground Android service that turns text notifications from the app's observer bus
 * into JSON commands sent over Agora RTM to a robot peer. On creation it puts up a notification,
 * loads the tablet owner's name from the local database, and logs in each RTM client held by the
 * chat manager. It then registers as an observer. update() routes each notification string by
 * substring or exact match to one of the send helpers. Most helpers target the peer named by the
 * "robotId" parameter; sendMessageForAllDevices and sendPingAckMessage take an explicit channel
 * id. Send failures are reported back to observers as "codeError;<id>" or "timeout" and written to
 * the app log.
 */
package com.solritor.main.mybuddyapp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.activities.ActivityPhotoProfile;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.models.Tablette;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.rtmutils.ChatManager;
import com.solritor.main.mybuddyapp.utils.Constants;
import com.solritor.main.mybuddyapp.utils.ErrorMessage;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.RtmRequestId;
import io.agora.rtm.SendMessageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the application's BuddyApp instance for parameters, RTM client lookup, logging and observer
 * fan-out. The service never supports binding. Its state is rebuilt in onCreate and, on
 * "connectChat", in update.
 */
public class AgoraService extends Service implements IDBObserver {

    private static final String TAG = AgoraService.class.getSimpleName();
    /**
     * Set in onCreate before anything else reads it. Every callback and helper dereferences it.
     */
    private BuddyApp app;
    /**
     * Source of the RTM client to device map. Replaced again on each "connectChat" notification.
     */
    ChatManager mChatManager;
    /**
     * Tablet owner's first and last name separated by a space. It is read from the local database
     * and used only as the "userName" field of startcall messages.
     */
    String username;
    /**
     * JSON key that holds the command name in nearly every outgoing message. The callRequestRobot
     * branch writes the same literal key directly.
     */
    String mPropertyName = "propertyName";
    /**
     * JSON key that holds the command value, paired with mPropertyName.
     */
    String mValueName = "propertyValue";
    /**
     * Compared for equality with ErrorInfo.getErrorDescription(), not with the error code, to
     * detect an unreachable peer.
     */
    String codeError = "PEER_MESSAGE_ERR_PEER_UNREACHABLE";
    /**
     * Compared the same way as codeError, to detect a send timeout. A match makes observers
     * receive the bare string "timeout".
     */
    String timeout = "PEER_MESSAGE_ERR_SENT_TIMEOUT";

    /**
     * Filled during login passes with the names of devices whose link parameters fail the
     * checkParam test. Its size decides which error message is shown.
     */
    List<String> robotsName = new ArrayList<>();

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Calls stopSelf and then System.exit(0), so the whole process ends when the task is
        // swiped away, not only this service. The log entry is written first because nothing runs
        // after exit.
        super.onTaskRemoved(rootIntent);
        app.insertLog("Arrêt de l'application MyBuddyApp", Constants.SEVERITE_OK, Constants.TYPE_SYSTEM, Constants.TAG_APP_STOP);
        stopSelf();
        System.exit(0);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast assumes the manifest declares BuddyApp as the application class. Otherwise it
        // throws ClassCastException.
        app = (BuddyApp)getApplicationContext();

        // Passing false keeps any existing foreground notification while the service is promoted
        // to foreground. On Android O and later, a started foreground service must do this
        // promptly.
        notificationManager(false);

        // The database is opened and closed around a single read. The Tablette is also stored on
        // the app so other components see the same owner.
        LocalDBManager db = new LocalDBManager(this);
        db.open();
        Tablette tablette = db.getTablette();
        app.setTablette(tablette);
        username = tablette.getPrenom() + " " + tablette.getNom();
        db.close();

        // The map is iterated in place. For each device, both the RTM account and the channel must
        // pass the checkParam test (false for both) before a login is attempted. Otherwise the
        // device name is queued for the error message.
        this.mChatManager = app.getmChatManager();
        robotsName.clear();
        for (Map.Entry<RtmClient, Device> entry : mChatManager.getRtmClients().entrySet()) {
            RtmClient client = entry.getKey();
            Device device = entry.getValue();

            if (!app.checkParam(device.getLiaison_RTM()) && !app.checkParam(device.getLiaison_channel())) {
                Log.i("AGORA_FLEET", "--getLiaison_RTM ---" + device.getLiaison_RTM() + "---Liaison_channel--" + device.getLiaison_channel());
                // Login is asynchronous, so the error handling after the loop reflects only
                // missing parameters, never login failures. Those are logged from the callback.
                client.login(device.getLiaison_RTM(), device.getLiaison_channel(), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void responseInfo) {
                        app.insertLog("Succès du Login de : " + device.getName(), Constants.SEVERITE_OK, Constants.TYPE_MESSAGE, Constants.TAG_LOGIN_OR_LOGOUT_AGORA);

                        // After a successful login, the device is immediately asked whether
                        // auto-connect is allowed. The message goes to device.getChannel(), not
                        // the liaison channel used for login, and uses default send options.
                        JSONObject askAutoConnectAllowedobj = new JSONObject();
                        try {
                            askAutoConnectAllowedobj.put(mPropertyName, "askAutoConnectAllowed");
                            askAutoConnectAllowedobj.put(mValueName, "True");
                            sendMessageForAllDevices(askAutoConnectAllowedobj.toString(), device.getChannel());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        app.insertLog("Echec du Login de : " + device.getName() + " : " + errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_LOGIN_OR_LOGOUT_AGORA);
                    }
                });
            } else {
                robotsName.add(device.getName());
            }
        }

        // One unconfigured device shows its name, and several show a generic message (null). With
        // none, a displayed error is cleared as AGORA_ACCOUNT_NOT_SET, unless the current error is
        // RTM_CLIENT_NULL or no error type is set.
        if (robotsName.size() == 1) {
            showErrorMessage(robotsName.get(0));
        } else if (robotsName.size() > 1) {
            showErrorMessage(null);
        } else if (robotsName.size() == 0) {
            if (ErrorMessage.errorIsShown && ErrorMessage.getCurrentErrorType() != null && !ErrorMessage.getCurrentErrorType().equals(ErrorMessage.ErrorType.RTM_CLIENT_NULL))
                ErrorMessage.processErrorResolved(ErrorMessage.ErrorType.AGORA_ACCOUNT_NOT_SET);
        }

        // Registered last, so by the time update can be called, mChatManager, username and the
        // tablet are already set.
        app.registerObserver(this);
    }

    /**
     * Passes both the chosen name (or null) and the full list, so the chat manager can build the
     * text itself.
     */
    private void showErrorMessage(String robotName) {
        mChatManager.showErrorMessage(robotName, robotsName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "AgoraBGService : onStartCommand()");
        // START_STICKY asks Android to recreate the service after the process is killed. onCreate
        // then runs again and repeats the logins.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observer is removed before logging out, so no notification can trigger a send on a
        // client that is being logged out.
        app.removeObserver(this);
        // Logs out every client in the map, including ones that were never logged in. Each result
        // is only logged.
        for (Map.Entry<RtmClient, Device> entry : mChatManager.getRtmClients().entrySet()) {
            RtmClient client = entry.getKey();
            client.logout(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                    app.insertLog("Succès du Logout", Constants.SEVERITE_OK, Constants.TYPE_MESSAGE, Constants.TAG_LOGIN_OR_LOGOUT_AGORA);
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    app.insertLog("Echec du Logout : " + errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_LOGIN_OR_LOGOUT_AGORA);
                }
            });
        }
    }

    //Get activities notifications
    @Override
    public void update(String notification) {
        // A null notification is ignored. The first try block has a series of independent checks,
        // so one string can trigger several sends. It ends in an else-if chain whose final else
        // hands anything unmatched to traiteMsg. Any exception there, for example a missing ';'
        // segment, is logged, and the method returns before getMessageResult runs.
        if (notification != null) {
            try {
                //AskAvailabilities
                if (notification.contains("askAvailablityOfAllStats")) {
                    sendAskAvailabilities(notification);
                }
                if (notification.equals("removeNotif")) {
                    // Calls notificationManager(true), which removes the current foreground
                    // notification and then posts a new one. The service stays in the foreground.
                    notificationManager(true);
                }
                //Navigation
                if (notification.equals("startDocking")) {
                    JSONObject startDockingObj = new JSONObject();
                    startDockingObj.put(mPropertyName, "startDocking");
                    startDockingObj.put(mValueName, "True");
                    sendMessage(startDockingObj.toString());
                }
                // The stop request reuses the "startDocking" property with the value "False".
                if (notification.equals("stopDocking")) {
                    JSONObject stopDockingObj = new JSONObject();
                    stopDockingObj.put(mPropertyName, "startDocking");
                    stopDockingObj.put(mValueName, "False");
                    sendMessage(stopDockingObj.toString());
                }
                if (notification.equals("askDocking")) {
                    JSONObject askDockingObj = new JSONObject();
                    askDockingObj.put(mPropertyName, "askDocking");
                    askDockingObj.put(mValueName, "True");
                    sendMessage(askDockingObj.toString());
                }
                //Paramètres
                if (notification.equals("askVersionBuddyOS")) {
                    JSONObject askVersionBuddyOSObj = new JSONObject();
                    askVersionBuddyOSObj.put(mPropertyName, "askVersionBuddyOS");
                    askVersionBuddyOSObj.put(mValueName, "True");
                    sendMessage(askVersionBuddyOSObj.toString());
                }
                //BI
                if (notification.equals("askBiListFullNames")) {
                    JSONObject askBiListFullNamesObj = new JSONObject();
                    askBiListFullNamesObj.put(mPropertyName, "askBiListFullNames");
                    askBiListFullNamesObj.put(mValueName, "True");
                    sendMessage(askBiListFullNamesObj.toString());
                }
                if (notification.equals("stopBi")) {
                    JSONObject stopBiObj = new JSONObject();
                    stopBiObj.put(mPropertyName, "stopBi");
                    stopBiObj.put(mValueName, "True");
                    sendMessage(stopBiObj.toString());
                }

                //Appel
                if (notification.equals("askAutoConnectAllowed")) {
                    JSONObject askAutoConnectAllowedObj = new JSONObject();
                    askAutoConnectAllowedObj.put(mPropertyName, "askAutoConnectAllowed");
                    askAutoConnectAllowedObj.put(mValueName, "True");
                    sendMessage(askAutoConnectAllowedObj.toString());
                }

                // Either mode keyword sends the same acknowledgement,
                // informStaticSteeringAck=True. The mode itself is not forwarded.
                if (notification.contains("ModeStatic") || notification.contains("ModeDynamic")) {
                    JSONObject modeAckObj = new JSONObject();
                    modeAckObj.put(mPropertyName, "informStaticSteeringAck");
                    modeAckObj.put(mValueName, "True");
                    sendMessage(modeAckObj.toString());
                }

                if (notification.equals("cancelCall")) {
                    JSONObject cancelCallObj = new JSONObject();
                    cancelCallObj.put(mPropertyName, "cancelCall");
                    cancelCallObj.put(mValueName, "True");
                    sendMessage(cancelCallObj.toString());
                }

                // Expects "startcall;<callType>". For example, "startcall;video" sends
                // userName=username, callType="video" and channelId=the current device's liaison
                // channel. There are no propertyName or propertyValue keys. It throws if the
                // string has no ';' or app.getDevice() returns null.
                if (notification.contains("startcall")) {
                    JSONObject startcallObj = new JSONObject();
                    startcallObj.put("userName", username);
                    startcallObj.put("callType", notification.split(";")[1]);
                    startcallObj.put("channelId", app.getDevice().getLiaison_channel());
                    sendMessage(startcallObj.toString());
                }

                if (notification.contains("askSwitchSteeringAllowed")) {
                    JSONObject steeringObj = new JSONObject();
                    steeringObj.put(mPropertyName, "askSwitchSteeringAllowed");
                    steeringObj.put(mValueName, "True");
                    sendMessage(steeringObj.toString());
                }

                if (notification.contains("askPhotoAllowed")) {
                    JSONObject photoComObject = new JSONObject();
                    photoComObject.put(mPropertyName, "askPhotoAllowed");
                    photoComObject.put(mValueName, "True");
                    sendMessage(photoComObject.toString());
                }

                // Expects "hyperlinkDetection:<value>". The raw segment is forwarded. The app flag
                // becomes true only when the segment is exactly the lowercase "true", so "True"
                // stores false but still sends "True".
                if (notification.contains("hyperlinkDetection")) {
                    JSONObject hyperLinkObj = new JSONObject();
                    hyperLinkObj.put(mPropertyName, "hyperLinkDetection");
                    hyperLinkObj.put(mValueName, notification.split(":")[1]);

                    // Save the value in the app
                    app.setHyperLinkDetectionEnabled(notification.split(":")[1].equals("true"));

                    sendMessage(hyperLinkObj.toString());
                }

                if (notification.contains("hyperLinkPageClosed")) {
                    JSONObject hyperlinkPageClosedObj = new JSONObject();
                    hyperlinkPageClosedObj.put(mPropertyName, "hyperLinkPageClosed");
                    hyperlinkPageClosedObj.put(mValueName, "true");
                    sendMessage(hyperlinkPageClosedObj.toString());
                }

                // The segment after ';' is forwarded unchanged. For example,
                // "activateDynamicSteering;False" sends activateDynamicSteering=False.
                if (notification.contains("activateDynamicSteering")) {
                    JSONObject dynamicSteeringObj = new JSONObject();
                    dynamicSteeringObj.put(mPropertyName, "activateDynamicSteering");
                    dynamicSteeringObj.put(mValueName, notification.split(";")[1]);
                    sendMessage(dynamicSteeringObj.toString());
                }

                if (notification.contains("askMode")) {
                    JSONObject steeringObj = new JSONObject();
                    steeringObj.put(mPropertyName, "askStaticSteering");
                    steeringObj.put(mValueName, "True");
                    sendMessage(steeringObj.toString());
                }

                if (notification.contains("askDockingEnabled")) {
                    JSONObject dockingObject = new JSONObject();
                    dockingObject.put(mPropertyName, "askDockingEnabled");
                    dockingObject.put(mValueName, "True");
                    sendMessage(dockingObject.toString());
                }

                //Mintti
                if (notification.contains("health:")) {
                    JSONObject healthObj = new JSONObject();
                    String[] healthData = notification.split(":");
                    switch (healthData[1]) {
                        case "startScan":
                            healthObj.put(mPropertyName, "minttiScan");
                            healthObj.put(mValueName, "True");
                            break;
                        case "stopScan":
                            healthObj.put(mPropertyName, "minttiScan");
                            healthObj.put(mValueName, "False");
                            break;
                        case "connectToDevice":
                            healthObj.put(mPropertyName, "minttiConnect");
                            healthObj.put(mValueName, healthData[2]);
                            break;
                        case "disconnect":
                            healthObj.put(mPropertyName, "minttiDisconnect");
                            healthObj.put(mValueName, "True");
                            break;
                        case "getBloodPressure":
                            Log.d("MINTTI", "Agora service / getBloodPressure");
                            healthObj.put(mPropertyName, "bloodPressure");
                            healthObj.put(mValueName, "True");
                            break;
                        case "stopGetBloodPressure":
                            healthObj.put(mPropertyName, "bloodPressure");
                            healthObj.put(mValueName, "False");
                            break;
                        case "getTemperature":
                            healthObj.put(mPropertyName, "temperature");
                            healthObj.put(mValueName, "True");
                            break;
                        case "stopGetTemperature":
                            healthObj.put(mPropertyName, "temperature");
                            healthObj.put(mValueName, "False");
                            break;
                        case "getHeartRate":
                            healthObj.put(mPropertyName, "heartRate");
                            healthObj.put(mValueName, "True");
                            break;
                        case "stopGetHeartRate":
                            healthObj.put(mPropertyName, "heartRate");
                            healthObj.put(mValueName, "False");
                            break;
                        case "getSPO2":
                            healthObj.put(mPropertyName, "sPO2");
                            healthObj.put(mValueName, "True");
                            break;
                        case "stopGetSPO2":
                            healthObj.put(mPropertyName, "sPO2");
                            healthObj.put(mValueName, "False");
                            break;
                        case "getBreathingRate":
                            healthObj.put(mPropertyName, "breathingRate");
                            healthObj.put(mValueName, "True");
                            break;
                        case "stopGetBreathingRate":
                            healthObj.put(mPropertyName, "breathingRate");
                            healthObj.put(mValueName, "False");
                            break;
                    }
                    sendMessage(healthObj.toString());
                }

                // This check is independent of the health branch above, so a string containing
                // both keywords sends two messages.
                if (notification.contains("stopMeasures")) {
                    JSONObject healthObj = new JSONObject();
                    healthObj.put(mPropertyName, "stopMeasures");
                    healthObj.put(mValueName, "True");
                    sendMessage(healthObj.toString());
                }

                // Start of the exclusive chain. Only the first matching branch runs, and anything
                // that matches none of them reaches traiteMsg.
                if (notification.contains("connectToMinttiDevice")) {
                    JSONObject healthObj = new JSONObject();
                    String[] healthData = notification.split(";");
                    healthObj.put(mPropertyName, "connectToMinttiDevice");
                    healthObj.put(mValueName, healthData[1]);
                    sendMessage(healthObj.toString());
                } else if (notification.contains("callRequestRobot")) {
                    JSONObject callRequestRobotObj = new JSONObject();
                    callRequestRobotObj.put("propertyName", "callRequestAnswer");

                    // Only the text before the first ';' decides the answer. A case-insensitive
                    // match to "callRequestRobotOK" sends True, and any other prefix, such as
                    // "callRequestRobotKO;x", sends False.
                    String[] external_infoArray = notification.split(";");
                    // Check if the notification content is callRequestRobotOK
                    if (external_infoArray[0].equalsIgnoreCase("callRequestRobotOK")) {
                        callRequestRobotObj.put("propertyValue", "True");
                    } else {
                        callRequestRobotObj.put("propertyValue", "False");
                    }
                    sendMessage(callRequestRobotObj.toString());
                } else if (notification.contains("humeur:")) {
                    JSONObject moodObj = new JSONObject();
                    moodObj.put(mPropertyName, "mood");
                    moodObj.put(mValueName, notification.split(":")[1]);
                    sendMessage(moodObj.toString());
                } else if (notification.contains("movement")) {
                    JSONObject moodObj = new JSONObject();
                    moodObj.put(mPropertyName, "moodBI");
                    moodObj.put(mValueName, notification.split(":")[1]);
                    sendMessage(moodObj.toString());
                } else if (notification.contains("recepPing")) {
                    JSONObject jsonPingAck = new JSONObject();
                    String[] dataReceived = notification.split(";");
                    int ping_id = Integer.parseInt(dataReceived[1]);
                    String channelId = dataReceived[2];

                    try {
                        jsonPingAck.put(mPropertyName, "pingAck");
                        jsonPingAck.put(mValueName, ping_id);
                        sendPingAckMessage(jsonPingAck.toString(), channelId);
                    } catch (JSONException e) {
                        app.insertLog("Erreur lors de la création de l'objet json : " + e.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                    }
                } else if (notification.equals("connectChat")) {
                    LocalDBManager db = new LocalDBManager(this);
                    db.open();
                    Tablette tablette = db.getTablette();
                    app.setTablette(tablette);
                    username = tablette.getPrenom() + " " + tablette.getNom();
                    db.close();

                    this.mChatManager = app.getmChatManager();
                    robotsName.clear();
                    for (Map.Entry<RtmClient, Device> entry : mChatManager.getRtmClients().entrySet()) {
                        RtmClient client = entry.getKey();
                        Device device = entry.getValue();
                        if (client != null && !app.checkParam(device.getLiaison_RTM()) && !app.checkParam(device.getLiaison_channel())) {
                            client.login(device.getLiaison_RTM(), device.getLiaison_channel(), new ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void responseInfo) {
                                    app.insertLog("Succès du Login de : " + device.getName(), Constants.SEVERITE_OK, Constants.TYPE_MESSAGE, Constants.TAG_LOGIN_OR_LOGOUT_AGORA);
                                }

                                @Override
                                public void onFailure(ErrorInfo errorInfo) {
                                    app.insertLog("Echec du Login de : " + device.getName() + " : " + errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_LOGIN_OR_LOGOUT_AGORA);
                                }
                            });
                        } else {
                            robotsName.add(device.getName());
                        }
                    }
                    if (robotsName.size() == 1) {
                        showErrorMessage(robotsName.get(0));
                    } else if (robotsName.size() > 1) {
                        showErrorMessage(null);
                    } else if (robotsName.size() == 0) {
                        if (ErrorMessage.errorIsShown && ErrorMessage.getCurrentErrorType() != null && !ErrorMessage.getCurrentErrorType().equals(ErrorMessage.ErrorType.RTM_CLIENT_NULL))
                            ErrorMessage.processErrorResolved(ErrorMessage.ErrorType.AGORA_ACCOUNT_NOT_SET);
                    }

                } else if (notification.equals("disconnectChat")) {
                    for (Map.Entry<RtmClient, Device> entry : mChatManager.getRtmClients().entrySet()) {
                        RtmClient client = entry.getKey();

                        client.logout(new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void responseInfo) {
                                app.insertLog("Succès du Logout", Constants.SEVERITE_OK, Constants.TYPE_MESSAGE, Constants.TAG_LOGIN_OR_LOGOUT_AGORA);
                            }

                            @Override
                            public void onFailure(ErrorInfo errorInfo) {
                                app.insertLog("Echec du Logout : " + errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription(), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_LOGIN_OR_LOGOUT_AGORA);
                            }
                        });
                    }
                } else {
                    traiteMsg(notification);
                }
            } catch (Exception ex) {
                app.insertLog("Erreur lors de la création de l'objet json : " + ex.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                return;
            }

            // Runs for every notification that got through the first block, whatever it matched.
            // So movement and photo keywords are checked here as well as above.
            try {
                getMessageResult(notification);
            } catch (Exception ex) {
                app.insertLog("Erreur lors de la création de l'objet json : " + ex.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
            }

        }
    }

    /**
     * Handles strings the exclusive chain in update did not match. Only the first branch whose
     * keyword appears in the string runs. Values after ';' are read before sendBeamhang is called,
     * so a missing segment throws into update's catch.
     */
    private void traiteMsg(String notification) {
        if (notification.contains("sendMsgEcrit")) {
            // For example, "sendMsgEcrit;Bonjour" sends displayMessage=Bonjour. Text after a
            // second ';' is dropped because only segment 1 is used.
            sendBeamhang("displayMessage", notification.split(";")[1]);
        } else if (notification.contains("sendMsgVocal")) {
            sendBeamhang("speechMessage", notification.split(";")[1]);
        } else if (notification.contains("speechAndDisplay")) {
            sendBeamhang("speechAndDisplayMessage", notification.split(";")[1]);
        } else if (notification.contains("beamoff")) {
            sendBeamhang("frontalListening", "False");
        } else if (notification.contains("beamon")) {
            sendBeamhang("frontalListening", "True");
        } else if (notification.contains("hangoff")) {
            sendBeamhang("raiseHand", "False");
        } else if (notification.contains("hangon")) {
            sendBeamhang("raiseHand", "True");
        } else if (notification.contains("MicroSeuil")) {
            sendBeamhang("microLevel", notification.split(";")[1]);
        } else if (notification.contains("askAvailable")) {
            // Expects "askAvailable;<channelId>". The request goes to that peer, not to the
            // robotId parameter.
            JSONObject json = new JSONObject();
            try {
                json.put(mPropertyName, "askAvailable");
                json.put(mValueName, "True");
                sendMessageForAllDevices(json.toString(), notification.split(";")[1]);
            } catch (Exception e) {
                app.insertLog("Erreur lors de la création de l'objet json : " + e.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
            }
        } else if (notification.contains("envoiPing")) {
            Log.i("AGORA_FLEET", "--envoi de ping depuis service Agora ");
            JSONObject json = new JSONObject();
            try {
                json.put(mPropertyName, "ping");
                json.put(mValueName, notification.split(";")[2]);
                sendMessageForAllDevices(json.toString(), notification.split(";")[1]);
            } catch (Exception e) {
                app.insertLog("Erreur lors de la création de l'objet json : " + e.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
            }
        } else if (notification.contains("activeZoom")) {
            // Only the exact strings "True" and "False" send anything. Any other value is ignored.
            if (notification.split(";")[1].equals("True")) {
                sendBeamhang("activateZoom", "True");
            } else if (notification.split(";")[1].equals("False")) {
                sendBeamhang("activateZoom", "False");
            }
        } else if (notification.contains("requestPhoto")) {
            sendBeamhang("requestPhoto", "True");
        }
    }

    /**
     * Sends five requests in a row to one peer, reusing one JSONObject. Each put replaces the
     * previous pair, so every sent text carries only the current request. Parsing happens outside
     * the try blocks, so a missing channel segment throws to the caller.
     */
    private void sendAskAvailabilities(String notification) {
        JSONObject AskAvailabilityObj = new JSONObject();
        String channelId = notification.split(";")[1];
        try {
            AskAvailabilityObj.put(mPropertyName, "askAutoConnectAllowed");
            AskAvailabilityObj.put(mValueName, "True");
            sendMessageForAllDevices(AskAvailabilityObj.toString(), channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            AskAvailabilityObj.put(mPropertyName, "askDockingEnabled");
            // This request sends the lowercase "true", while the other four send "True".
            AskAvailabilityObj.put(mValueName, "true");
            sendMessageForAllDevices(AskAvailabilityObj.toString(), channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            AskAvailabilityObj.put(mPropertyName, "askPhotoAllowed");
            AskAvailabilityObj.put(mValueName, "True");
            sendMessageForAllDevices(AskAvailabilityObj.toString(), channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            AskAvailabilityObj.put(mPropertyName, "askSwitchSteeringAllowed");
            AskAvailabilityObj.put(mValueName, "True");
            sendMessageForAllDevices(AskAvailabilityObj.toString(), channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            AskAvailabilityObj.put(mPropertyName, "askShowHeartsAllowed");
            AskAvailabilityObj.put(mValueName, "True");
            sendMessageForAllDevices(AskAvailabilityObj.toString(), channelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a {propertyName, propertyValue} pair and sends it to the robotId peer through
     * sendMessage. A JSON failure is logged and nothing is sent.
     */
    private void sendBeamhang(String message, String value) {
        JSONObject json = new JSONObject();

        try {
            json.put(mPropertyName, message);
            json.put(mValueName, value);
            sendMessage(json.toString());
        } catch (Exception e) {
            app.insertLog("Erreur lors de la création de l'objet json : " + e.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
        }
    }

    /**
     * The robotId parameter serves both as the key for finding the RTM client and as the peer id.
     * If no client is found, the message is dropped without a log entry. Offline messaging is
     * enabled, which the channel-targeted helpers do not do.
     */
    private void sendMessage(final String msg) {
        String robotChannelId = app.getparam("robotId");
        RtmClient rtmClient = app.getRtmClient(robotChannelId);
        if (rtmClient != null) {
            RtmMessage message = rtmClient.createMessage();
            message.setText(msg);
            SendMessageOptions options = new SendMessageOptions();
            options.enableOfflineMessaging = true;
            rtmClient.sendMessageToPeer(robotChannelId, message, options, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                    // The success callback does not run on the UI thread, so the toast is posted
                    // to the current activity's thread. This assumes app.getCurrentActivity() is
                    // not null.
                    if (msg.contains("requestPhoto")) {
                        app.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityPhotoProfile.Toaster.get().makeLongToast(getApplicationContext(), getString(R.string.imagePrise), 3000);
                            }
                        });
                    }
                    app.insertLog("Envoi du message RTM : '" + msg + "' avec succès au robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_OK, Constants.TYPE_MESSAGE,
                            Constants.TAG_SEND_MSG_RTM);
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    // An unreachable peer and a timeout each notify observers and log with their
                    // own severity. The last check logs every other error under the generic
                    // severity, so each failure produces exactly one log entry.
                    if (errorInfo.getErrorDescription().equals(codeError)) {
                        app.notifyObservers("codeError;" + app.getparam("robotId"));
                        app.insertLog("Echec d'envoi du message RTM : '" + msg + "' au robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_ERROR_PEER_MESSAGE_ERR_PEER_UNREACHABLE, Constants.TYPE_MESSAGE, Constants.TAG_SEND_MSG_RTM);
                    }

                    if (errorInfo.getErrorDescription().equals(timeout)) {
                        app.notifyObservers("timeout");
                        app.insertLog("Echec d'envoi du message RTM : '" + msg + "' au robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_ERROR_PEER_MESSAGE_ERR_SENT_TIMEOUT, Constants.TYPE_MESSAGE, Constants.TAG_SEND_MSG_RTM);
                    }

                    if (!errorInfo.getErrorDescription().equals(codeError) && !errorInfo.getErrorDescription().equals(timeout))
                        app.insertLog("Echec d'envoi du message RTM : '" + msg + "' au robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_SEND_MSG_RTM);
                }
            });
        }
    }

    /**
     * Sends to the single peer given by channelId, using the RTM client looked up by that id.
     * Default options are used, so offline messaging stays off. A missing client drops the message
     * silently.
     */
    private void sendMessageForAllDevices(final String msg, final String channelId) {
        Log.i("CHANNEL", "---robotId (channel ) : " + channelId + "---UID : ");

        RtmClient rtmClient = app.getRtmClient(channelId);

        if (rtmClient != null) {
            RtmMessage message = rtmClient.createMessage();
            message.setText(msg);
            rtmClient.sendMessageToPeer(channelId, message, new SendMessageOptions(), new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                    // These checks are substring tests on the whole JSON text. Any message
                    // containing "ping" is treated as a ping. Logging is skipped once the app
                    // reports that the device's availability or ping result has already been
                    // recorded.
                    if (msg.contains("askAvailable")) {
                        if (!app.availabilityIsAlreadySent(app.getDeviceIdByChannel(channelId))) {
                            app.insertLog("Envoi de message askAvailable avec succès au robot : " + app.getDeviceIdByChannel(channelId), Constants.SEVERITE_OK, Constants.TYPE_MESSAGE, Constants.TAG_AVAILABILITY);
                        }
                    }

                    if (msg.contains("ping")) {
                        if (!app.pingIsAlreadySent(app.getDeviceIdByChannel(channelId))) {
                            Log.i("AGORA_FLEET", "--envoi de ping onSuccess ");
                            app.insertLog("Envoi de message ping avec succès au robot : " + app.getDeviceIdByChannel(channelId), Constants.SEVERITE_OK, Constants.TYPE_MESSAGE, Constants.TAG_PING_QUALITY_CNX);
                        }
                    }

                    if (msg.contains("askAutoConnectAllowed")) {
                        Log.i("JORDAN", "----askAutoConnectAllowed:::: succès---");
                        // The device named in this log line is looked up from the robotId
                        // parameter, not from channelId.
                        app.insertLog("Envoi du message RTM : '" + msg + "' avec succès au robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_OK, Constants.TYPE_MESSAGE, Constants.TAG_SEND_MSG_RTM);
                    }
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    // Observers are notified of an unreachable peer or a timeout for every message
                    // type, before the type-specific logging below.
                    if (errorInfo.getErrorDescription().equals(codeError)) {
                        app.notifyObservers("codeError;" + channelId);
                    }

                    if (errorInfo.getErrorDescription().equals(timeout)) {
                        app.notifyObservers("timeout");
                    }

                    if (msg.contains("askAutoConnectAllowed")) {
                        Log.i("JORDAN", "----askAutoConnectAllowed:::: Echec---");
                        app.insertLog("Echec d'envoi du message RTM : '" + msg + "' au robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_SEND_MSG_RTM);
                    }

                    if (msg.contains("askAvailable")) {
                        if (!app.availabilityIsAlreadySent(app.getDeviceIdByChannel(channelId))) {
                            if (errorInfo.getErrorDescription().equals(codeError)) {
                                app.insertLog("Echec d'envoi du message askAvailable au robot : " + app.getDeviceIdByChannel(channelId), Constants.SEVERITE_ERROR_PEER_MESSAGE_ERR_PEER_UNREACHABLE, Constants.TYPE_MESSAGE, Constants.TAG_AVAILABILITY);
                            }

                            if (errorInfo.getErrorDescription().equals(timeout)) {
                                app.insertLog("Echec d'envoi du message askAvailable au robot : " + app.getDeviceIdByChannel(channelId), Constants.SEVERITE_ERROR_PEER_MESSAGE_ERR_SENT_TIMEOUT, Constants.TYPE_MESSAGE, Constants.TAG_AVAILABILITY);
                            }

                            if (!errorInfo.getErrorDescription().equals(codeError) && !errorInfo.getErrorDescription().equals(timeout)) {
                                app.insertLog("Echec d'envoi du message askAvailable au robot : " + app.getDeviceIdByChannel(channelId), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_AVAILABILITY);
                            }
                        }
                    }

                    if (msg.contains("ping")) {
                        if (!app.pingIsAlreadySent(app.getDeviceIdByChannel(channelId))) {
                            Log.i("AGORA_FLEET", "--envoi de ping onFailure ");
                            if (errorInfo.getErrorDescription().equals(codeError)) {
                                app.insertLog("Echec d'envoi du message ping au robot : " + app.getDeviceIdByChannel(channelId), Constants.SEVERITE_ERROR_PEER_MESSAGE_ERR_PEER_UNREACHABLE, Constants.TYPE_MESSAGE, Constants.TAG_PING_QUALITY_CNX);
                            }

                            if (errorInfo.getErrorDescription().equals(timeout)) {
                                app.insertLog("Echec d'envoi du message ping au robot : " + app.getDeviceIdByChannel(channelId), Constants.SEVERITE_ERROR_PEER_MESSAGE_ERR_SENT_TIMEOUT, Constants.TYPE_MESSAGE, Constants.TAG_PING_QUALITY_CNX);
                            }

                            if (!errorInfo.getErrorDescription().equals(codeError) && !errorInfo.getErrorDescription().equals(timeout)) {
                                app.insertLog("Echec d'envoi du message ping au robot : " + app.getDeviceIdByChannel(channelId), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_PING_QUALITY_CNX);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Replies to a received ping on the given channel. Success is silent, and a failure only
     * notifies observers without a log entry.
     */
    private void sendPingAckMessage(final String msg, String channelId) {
        RtmClient rtmClient = app.getRtmClient(channelId);

        if (rtmClient != null) {
            RtmMessage message = rtmClient.createMessage();
            message.setText(msg);
            rtmClient.sendMessageToPeer(channelId, message, new SendMessageOptions(), new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {

                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    if (errorInfo.getErrorDescription().equals(codeError))
                        app.notifyObservers("codeError;" + channelId);

                    if (errorInfo.getErrorDescription().equals(timeout))
                        app.notifyObservers("timeout");
                }
            });
        }
    }

    private void getMessageResult(final String msg) {
        try {
            // Expects "rawPhotoProfile:<path>". Only the segment up to the next ':' is uploaded. A
            // missing client causes a NullPointerException, which escapes the JSONException catch
            // and is logged by update.
            if (msg.contains("rawPhotoProfile")) {
                RtmRequestId requestId = new RtmRequestId();
                final RtmClient mRtmClient = app.getRtmClient(app.getparam("robotId"));

                // The upload is asynchronous. The resulting image message is sent only from
                // onSuccess, using the same client that uploaded it.
                mRtmClient.createImageMessageByUploading(msg.split(":")[1], requestId, new ResultCallback<RtmImageMessage>() {
                    @Override
                    public void onSuccess(RtmImageMessage responseInfo) {
                        sendFile(responseInfo, mRtmClient);
                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        app.insertLog("Echec de récupération de l'objet RtmImageMessage pour l'envoi d'image : " + errorInfo.getErrorCode() + " "
                                + errorInfo.getErrorDescription(), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_SEND_MSG_RTM);

                        if (errorInfo.getErrorDescription().equals(timeout)) {
                            app.notifyObservers("timeout");
                        }
                    }
                });
            } else if (msg.contains("wheelsMotion")) {
                JSONObject msgObj = new JSONObject();
                msgObj.put(mPropertyName, "wheelsMotion");
                msgObj.put("speed", msg.split(":")[1]);
                msgObj.put("angularVelocity", msg.split(":")[2]);
                sendMessage(msgObj.toString());
            } else if (msg.contains("headYesAbsolute")) {
                JSONObject absoluteMsgObj = new JSONObject();
                absoluteMsgObj.put(mPropertyName, "headYesAbsolute");
                absoluteMsgObj.put(mValueName, msg.split(":")[1]);
                sendMessage(absoluteMsgObj.toString());
            } else if (msg.contains("headYes")) {
                JSONObject yesMsgObj = new JSONObject();
                yesMsgObj.put(mPropertyName, "headYes");
                yesMsgObj.put(mValueName, msg.split(":")[1]);
                sendMessage(yesMsgObj.toString());
            } else if (msg.contains("headNoAbsolute")) {
                JSONObject absoluteMsgObj = new JSONObject();
                absoluteMsgObj.put(mPropertyName, "headNoAbsolute");
                absoluteMsgObj.put(mValueName, msg.split(":")[1]);
                sendMessage(absoluteMsgObj.toString());
            } else if (msg.contains("headNo")) {
                JSONObject noMsgObj = new JSONObject();
                noMsgObj.put(mPropertyName, "headNo");
                noMsgObj.put(mValueName, msg.split(":")[1]);
                sendMessage(noMsgObj.toString());
            }
        } catch (JSONException ex) {
            app.insertLog("Erreur lors de la création de l'objet json : " + ex.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
        }
    }

    /**
     * Sends the uploaded image to the robotId peer with offline messaging enabled. Only a timeout
     * is passed on to observers, and every other failure is just logged.
     */
    private void sendFile(RtmImageMessage message, final RtmClient rtmClient) {
        String robotChannelId = app.getparam("robotId");
        SendMessageOptions option = new SendMessageOptions();
        option.enableOfflineMessaging = true;
        rtmClient.sendMessageToPeer(robotChannelId, message, option, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                app.insertLog("Envoi d'image avec succès au robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_OK, Constants.TYPE_MESSAGE, Constants.TAG_SEND_MSG_RTM);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                if (errorInfo.getErrorDescription().equals(timeout)) {
                    app.notifyObservers("timeout");
                    app.insertLog("Echec d'envoi d'image au robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_ERROR_PEER_MESSAGE_ERR_SENT_TIMEOUT, Constants.TYPE_MESSAGE, Constants.TAG_SEND_MSG_RTM);
                } else {
                    app.insertLog("Echec d'envoi d'image au robot : " + app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_SEND_MSG_RTM);
                }
            }
        });
    }

    /**
     * Does nothing below Android O. Otherwise it first stops the foreground state, with
     * removeNotification choosing whether the old notification is dismissed. It then re-creates
     * the channel, named after the app, and restarts the foreground state with notification id 1
     * and empty title and text.
     */
    private void notificationManager(Boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(removeNotification);

            String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
            String channelName = getString(R.string.app_name);
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not duplicate it, so calling this method
            // repeatedly is allowed.
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            Notification notification = notificationBuilder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle("")
                    .setContentText("").build();

            // From Android Q on, the foreground service type DATA_SYNC is passed explicitly. Older
            // versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
            else
                startForeground(1, notification);
        }
    }
}
