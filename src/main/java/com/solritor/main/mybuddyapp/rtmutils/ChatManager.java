/*
 * Creates one Agora RTM client per device and passes what the clients receive to the BuddyApp
 * application object. init() releases earlier clients and reads the app ID from the local
 * database. For each device it then either records the name for an error message or creates a
 * client and stores it in rtmClients with its device. Client callbacks forward text messages to
 * app.messageReceived, log connection and token events, and download images through the client of
 * the app's current device. As an observer of BuddyApp, it turns a "timeout" event into disconnect
 * and reconnect requests.
 */
package com.solritor.main.mybuddyapp.rtmutils;

import android.content.Context;
import android.util.Log;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.activities.ActivityPhotoProfile;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.AgoraAccount;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.Constants;
import com.solritor.main.mybuddyapp.utils.ErrorMessage;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMediaOperationProgress;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.RtmRequestId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatManager implements IDBObserver{
    private static final String TAG = ChatManager.class.getSimpleName();

    private Context mContext;
    private BuddyApp app ;
    /**
     * Holds the client made last; the map below is what keeps every client.
     */
    private RtmClient mRtmClient ;
    /**
     * Maps each client to the device it was created for, and downloadImage searches it by device
     * UID. getRtmClients hands out this same map.
     */
    private Map<RtmClient,Device> rtmClients = new HashMap<>();
    /**
     * Names of devices skipped in the last init() because checkParam returned true for the app ID.
     */
    List<String> robotsName = new ArrayList<>();
    LocalDBManager dbManager;


    public ChatManager(Context mContext) {
        this.mContext = mContext;
        // The passed context must be the BuddyApp instance, or this cast throws
        // ClassCastException.
        app = (BuddyApp)mContext ;
        // Registers with the app as an observer; update() below handles the "timeout" type.
        app.registerObserver(this);
        dbManager = new LocalDBManager(this.mContext.getApplicationContext());
    }

    public void init(List<Device> devices) {
        // The clients of the last call are released before the map forgets them.
        for (RtmClient client : rtmClients.keySet()) client.release();
        rtmClients.clear();
        robotsName.clear();
        // The database is opened before the account is read. One account is read for all devices,
        // so every client uses the same app ID.
        dbManager.open();
        AgoraAccount agoraAccount = dbManager.getAgoraAccount();
        for(Device device : devices){
            String appId = agoraAccount.getAppID();
            Log.i("AGORA_FLEET", "--APP ID ---" + appId);
            try
            {
                // When checkParam is true, no client is made. The device name goes into
                // robotsName, which showErrorMessage passes on below.
                if(app.checkParam(appId)){
                    robotsName.add(device.getName());

                }else{
                    // Each client gets its own listener, but the listener code does not use its
                    // device; messages are tagged only by the sender's peer ID.
                    mRtmClient = RtmClient.createInstance(mContext, appId, new RtmClientListener() {
                        @Override
                        public void onConnectionStateChanged(int state, int reason) {
                            // State 3 is only logged, at "0". States 1 and 5 are logged at "-8"
                            // and also ask observers to reconnect via "connectChat", unless the
                            // client logged out (reason 6) or its login was refused (reason 3).
                            if (state == 3) {
                                app.insertLog("L'état de la connexion entre l'SDK et Agora RTM a changé : state=" + state + ", reason=" + reason, Constants.SEVERITE_OK, Constants.TYPE_MESSAGE, Constants.TAG_RTM_CNX_STATE);
                            }

                            if (state == 1 || state == 5) {
                                app.insertLog("L'état de la connexion entre l'SDK et Agora RTM a changé : state=" + state + ", reason=" + reason, Constants.SEVERITE_ERROR_AUTRE, Constants.TYPE_MESSAGE, Constants.TAG_RTM_CNX_STATE);
                                if (reason != 6 && reason != 3) app.notifyObservers("connectChat");
                            }
                        }

                        @Override
                        public void onMessageReceived(RtmMessage rtmMessage, String peerId) {

                            // Offline messages are passed on only if they are not older than a
                            // threshold, measured from the server's receive timestamp to now.
                            if(rtmMessage.isOfflineMessage()){
                                long beforeSent = rtmMessage.getServerReceivedTs();
                                long affterSent = System.currentTimeMillis();

                                // Texts containing "channelId" use the threshold temps_recp_appel,
                                // and other texts use temps_recp_msgs; both are string resources
                                // parsed as milliseconds. For example, with a threshold of 30000,
                                // a message the server got 20000 ms ago is passed on, and one from
                                // 40000 ms ago is dropped without a log.
                                if(rtmMessage.getText().contains("channelId")){
                                    if((affterSent - beforeSent) <= Long.parseLong(mContext.getResources().getString(R.string.temps_recp_appel))){
                                        app.messageReceived(rtmMessage.getText()+";"+peerId);
                                    }
                                }else{
                                    if((affterSent - beforeSent) <= Long.parseLong(mContext.getResources().getString(R.string.temps_recp_msgs))){
                                        app.messageReceived(rtmMessage.getText()+";"+peerId);
                                    }
                                }


                            }else{
                                // The app receives the text and the peer ID joined by a semicolon,
                                // for example "hello;robot1".
                                app.messageReceived(rtmMessage.getText()+";"+peerId);
                            }
                        }

                        @Override
                        public void onImageMessageReceivedFromPeer(RtmImageMessage rtmImageMessage, String peerId) {
                            // Any toast from the photo profile screen is cancelled first, for
                            // online and offline images alike.
                            ActivityPhotoProfile.Toaster.get().cancelToast();
                            // Offline images use the message threshold, not the one for
                            // "channelId" texts.
                            if(rtmImageMessage.isOfflineMessage()){
                                long beforeSent = rtmImageMessage.getServerReceivedTs();
                                Calendar calendar = Calendar.getInstance();
                                long affterSent = calendar.getTimeInMillis();

                                if((affterSent - beforeSent) <= Long.parseLong(mContext.getResources().getString(R.string.temps_recp_msgs))){
                                    downloadImage(rtmImageMessage);
                                }
                            }else{
                                downloadImage(rtmImageMessage);
                            }
                        }

                        @Override
                        public void onFileMessageReceivedFromPeer(RtmFileMessage rtmFileMessage, String s) {

                        }

                        @Override
                        public void onMediaUploadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) {

                        }

                        @Override
                        public void onMediaDownloadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) {

                        }

                        @Override
                        public void onTokenExpired() {
                            // The expiry is only logged; the client is not renewed here.
                            app.insertLog("Token expiré" , Constants.SEVERITE_ERROR_TOKEN_EXPIRED,Constants.TYPE_TOKEN,Constants.TAG_TOKEN_AGORA_EXPIRE);
                        }

                        @Override
                        public void onPeersOnlineStatusChanged(Map<String, Integer> map) {

                        }
                    });
                    // Only clients created without an exception get here, so a device whose
                    // creation failed has no entry in the map.
                    rtmClients.put(mRtmClient,device);



                }}
            catch (Exception e)
            {
                // A failure for one device is logged, and the loop moves on to the next device.
                app.insertLog("Erreur lors de la création du RtmClient : " + e.getMessage(), Constants.SEVERITE_ERROR_Exception,Constants.TYPE_MESSAGE,Constants.TAG_INIT_AGORA);

            }
        }
        // One or more clients starts the service; the robotsName error path below runs only when
        // no client was made.
        if(rtmClients.size()>0 && !rtmClients.isEmpty()){
            app.startService();

        }
        // Without the service, the robots skipped for want of an app ID are reported here.
        else if(!robotsName.isEmpty()){
            // One skipped robot passes its name for the single-robot message; several pass null,
            // which picks the plural message.
            showErrorMessage(robotsName.size() == 1 ? robotsName.get(0) : null, robotsName);
        }
    }
    /**
     * Returns the live map, so callers see init() clearing and refilling it.
     */
    public Map<RtmClient,Device> getRtmClients() {
        return rtmClients;
    }

    @Override
    public void update(String type) throws IOException {
        if(type!=null) {
            // Order matters: observers are told to disconnect before they are told to connect
            // again. Other types and null are ignored.
            if (type.equals("timeout")) {
                app.notifyObservers("disconnectChat");
                app.notifyObservers("connectChat");
            }
        }
    }
    public void showErrorMessage(String idRobot, List<String> robotsName){
        // A non-null idRobot is inserted into the fleet_robot_error text, and null uses
        // fleet_robots_error. The list is handed to ErrorMessage in both cases.
        if(idRobot!=null){
            ErrorMessage.showErrorMessage(app.getApplicationContext(), app.getApplicationContext().getResources().getString(R.string.fleet_robot_error, idRobot), ErrorMessage.ErrorType.AGORA_ACCOUNT_NOT_SET);

        }else{
            ErrorMessage.showErrorMessage(app.getApplicationContext(), app.getApplicationContext().getResources().getString(R.string.fleet_robots_error), ErrorMessage.ErrorType.AGORA_ACCOUNT_NOT_SET);

        }
        ErrorMessage.setRobotsName(robotsName);
    }
    /**
     * Only the client whose device UID equals the app's current device UID downloads the image,
     * into memory. The loop stops at the first match, and nothing happens if none matches.
     */
    private void downloadImage (RtmImageMessage rtmImageMessage){
        RtmRequestId requestId = new RtmRequestId();
        // The images directory is created before the download starts.
        app.createImagesDirectory();
        for (Map.Entry<RtmClient,Device> entry : rtmClients.entrySet()){
            if(app.getDevice().getUid().equals(entry.getValue().getUid())){
                entry.getKey().downloadMediaToMemory(rtmImageMessage.getMediaId(), requestId, new ResultCallback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] responseInfo) {
                        app.insertLog("Réception de l'image avec succès" , Constants.SEVERITE_OK,Constants.TYPE_MESSAGE,Constants.TAG_RECEIVE_MSG_RTM);
                        // The bytes are stored on the app before observers hear "imgRecieved", so
                        // they can read them at once.
                        app.setSendedImage(responseInfo);
                        app.notifyObservers("imgRecieved");



                    }

                    @Override
                    public void onFailure(ErrorInfo errorInfo) {
                        // A failed download is only logged, with the error code and description;
                        // no observer is notified.
                        app.insertLog("Echec de réception de l'image : " + errorInfo.getErrorCode() + " " + errorInfo.getErrorDescription() , Constants.SEVERITE_ERROR_AUTRE,Constants.TYPE_MESSAGE,Constants.TAG_RECEIVE_MSG_RTM);

                    }
                });
                break;
            }
        }

    }


}
