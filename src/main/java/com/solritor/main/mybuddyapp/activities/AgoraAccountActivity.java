/*
 * Lets the user enter an Agora app ID and certificate, checks them against the Agora RTM service,
 * and saves them on the server and in the local database. afterTextChanged enables the next button
 * only when both fields hold 32 characters. A click on next runs one asynchronous chain:
 * getAgoraTokens asks the server for an RTM token, and isValidAgoraAccount logs in with it. On
 * success the chain either updates the stored account (edit mode, chosen by an "edit" intent
 * extra) or creates one and then checks which organisme this tablet belongs to. Each failure
 * callback hides the progress popup shown at the click, and most also show a toast; mRtmClient is
 * shared between the check and onDestroy.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.AgoraAccount;
import com.solritor.main.mybuddyapp.models.Organisme;
import com.solritor.main.mybuddyapp.utils.APIHelper;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;
import com.solritor.main.mybuddyapp.utils.MyCallback;
import com.solritor.main.mybuddyapp.utils.Toaster;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMediaOperationProgress;
import io.agora.rtm.RtmMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the TextWatcher for both input fields, so afterTextChanged re-checks both values
 * whichever field changed.
 */
public class AgoraAccountActivity extends Activity implements TextWatcher {
    static final String TAG = AgoraAccountActivity.class.getSimpleName();
    Context mContext;
    Activity mActivity;

    AutoResizeTextView urlAgora;
    EditText appIDText, appCetrificateText;
    ImageView nextBtn, cancelBtn;
    BuddyApp app;
    RelativeLayout parent;
    View decorView;
    LocalDBManager dbManager;
    /**
     * Set only when the starting intent carries an "edit" extra; after a successful check it
     * decides whether the account is updated or created on the server.
     */
    boolean isEditedMode = false;
    /**
     * Loaded only in edit mode, to prefill the two fields; the save chain reads the account again
     * from the database instead of using this field.
     */
    AgoraAccount myCurrentAgoraAccount;
    /** The client of the last account check, released by the next check or at destroy. */
    RtmClient mRtmClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_account);
        mContext = getApplicationContext();
        mActivity = AgoraAccountActivity.this;

        // The application context is cast to BuddyApp, so the app must run with that Application
        // class or this cast throws ClassCastException.
        app = (BuddyApp) mContext;
        app.setCurrentActivity(AgoraAccountActivity.this);
        decorView = getWindow().getDecorView();
        // When the system bars come back (flags equal SYSTEM_UI_FLAG_VISIBLE, which is 0), the
        // flags returned by app.hideSystemUI are applied again to keep the screen full.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                if(i == View.SYSTEM_UI_FLAG_VISIBLE){
                    decorView.setSystemUiVisibility(app.hideSystemUI(mActivity));
                }
            }
        });
        parent = findViewById(R.id.ScrollView01);
        dbManager = new LocalDBManager(mContext);

        appIDText = findViewById(R.id.appID);
        appCetrificateText = findViewById(R.id.appCertificate);
        urlAgora = findViewById(R.id.url_agora);
        nextBtn = findViewById(R.id.next_btn);
        nextBtn.setEnabled(false);
        cancelBtn = findViewById(R.id.cancel_btn);

        if(getIntent().hasExtra("edit")){
            isEditedMode = true;
            // Edit mode needs an Agora account already stored locally, since getAgoraAccount's
            // result is read at once to fill the fields.
            dbManager.open();
            myCurrentAgoraAccount = dbManager.getAgoraAccount();
            appIDText.setText(myCurrentAgoraAccount.getAppID());
            appCetrificateText.setText(myCurrentAgoraAccount.getAppCERTIFICATE());
        }

        // The watchers are added after the prefill, so the setText calls above do not run
        // afterTextChanged. The next button stays disabled until the user types.
        appIDText.addTextChangedListener(this);
        appCetrificateText.addTextChangedListener(this);

        SpannableString content = new SpannableString(getResources().getString(R.string.url_agora_text));
        // The underline spans the whole label, from index 0 to its length, so the text reads as a
        // link; the click opens the url_agora string in a browser.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        urlAgora.setText(content);
        urlAgora.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_agora)));
            startActivity(browserIntent);
        });

        ConstraintLayout menuOptionLyt = findViewById(R.id.agoraAccount_menu_lyt);
        // Opens the menu with a slide animation and blurs this screen behind it; onResume removes
        // the blur when the user comes back.
        menuOptionLyt.setOnClickListener((View v) -> {
            Intent intent = new Intent(AgoraAccountActivity.this, MenuOptions.class);
            startActivity(intent);
            overridePendingTransition(R.anim.lefttoright, R.anim.righttoleft);
            app.startBlur(AgoraAccountActivity.this, parent);
        });

        // One APIHelper serves all server calls of the save chain below.
        final APIHelper apiCall = new APIHelper(getApplicationContext());

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup stays up across the whole asynchronous chain; every branch below hides
                // it except the one that calls app.getListDeviceByAPI.
                app.showProgressPopup(AgoraAccountActivity.this, parent);

                // The values are read once at click time and captured as finals, so typing while
                // the requests run does not change what is checked and saved.
                final String appID = appIDText.getText().toString();
                final String appCertificate = appCetrificateText.getText().toString();


                // Step one: the server builds tokens for this device uid and the typed
                // credentials; only the RTM_Token field of its JSON reply is used.
                apiCall.getAgoraTokens(app.getUid(), appID, appCertificate, new MyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i(TAG, "----getAgoraTokens : onSuccess----");
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // getString throws JSONException when RTM_Token is missing or the
                            // reply is not JSON, which ends the chain in the catch below with the
                            // verification-problem toast.
                            String token = jsonObject.getString("RTM_Token");

                            // Step two: a real RTM login with the app ID and token must succeed
                            // before anything is saved, locally or on the server.
                            isValidAgoraAccount(appID, token, new MyCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.i(TAG, "----isValidAgoraAccount : onSuccess----");
                                    // The organisme and the current account are read from the
                                    // local database here; the account is used only in edit mode,
                                    // where its ID keys the server update.
                                    dbManager.open();
                                    Organisme org = dbManager.getOrganisme();
                                    AgoraAccount compte = dbManager.getAgoraAccount();
                                    if(isEditedMode){
                                        // Edit mode: the server record is updated first, and only
                                        // after its success is the local row changed, the database
                                        // closed and the screen finished.
                                        apiCall.updateAgoraAccount(compte.getAgoraAccount_ID(), appID, appCertificate, org.getID(), new MyCallback() {
                                            @Override
                                            public void onSuccess(String result) {
                                                Log.i(TAG, "----updateAgoraAccount : onSuccess----");
                                                Toaster.get().showErrorToast(mActivity, getString(R.string.update_success));
                                                //update agora locale
                                                dbManager.updateAgoraAccount(appID, appCertificate, compte.getAgoraAccount_ID());
                                                // The database is closed only on this success path.
                                                dbManager.close();
                                                app.hideProgressPopup(parent);
                                                finish();
                                            }

                                            @Override
                                            public void onFailure(int code, String content) {
                                                Log.i(TAG, "----updateAgoraAccount : onFailure ==> code : " + code + " ==> message : " + content);
                                                app.hideProgressPopup(parent);
                                                // On update failure the screen stays open with the
                                                // typed values, so the user can tap next again.
                                                Toaster.get().showErrorToast(mActivity, getString(R.string.update_failed));
                                            }
                                        });
                                    }
                                    else{
                                        // Create mode: the server record is created first, and the
                                        // data.ID field of its reply becomes the local account ID.
                                        apiCall.createAgoraAccount(org, appID, appCertificate, new MyCallback() {
                                            @Override
                                            public void onSuccess(String result) {
                                                Log.i(TAG, "----createAgoraAccount : onSuccess---");
                                                //create an instance of Agora compte
                                                try {
                                                    JSONObject jsonObject = (new JSONObject(result)).getJSONObject("data");
                                                    AgoraAccount agoraAccount = new AgoraAccount();
                                                    agoraAccount.setAgoraAccount_ID(jsonObject.getString("ID"));
                                                    agoraAccount.setNom("compte agora  " + org.getNom());
                                                    agoraAccount.setAppCERTIFICATE(appCertificate);
                                                    agoraAccount.setAppID(appID);
                                                    //insert in the local DB
                                                    dbManager.setAgoraAccount(agoraAccount);

                                                    // check whether this tablet is already attached to an organisme
                                                    apiCall.isTabletExist(app.getUid(), dbManager.getOrganisme().getID(), new MyCallback() {
                                                        @Override
                                                        public void onSuccess(String result) {
                                                            // the tablet belongs to the current organisme
                                                            if(result.equals(org.getID())){
                                                                // This branch neither hides the popup nor finishes
                                                                // the activity.
                                                                app.getListDeviceByAPI(false, parent);
                                                            } else {
                                                                // Any other organisme ID in the reply means the
                                                                // tablet is attached elsewhere; the chain stops with
                                                                // a toast, though the account is already saved on
                                                                // the server and locally.
                                                                app.hideProgressPopup(parent);
                                                                Toaster.get().showErrorToast(mActivity, getString(R.string.tablet_already_attached));
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int code, String content) {
                                                            // An unknown tablet is not treated as an error: the
                                                            // popup is hidden and the user goes on to EditUser,
                                                            // while this screen closes.
                                                            if(code == APIHelper.ERROR_UNKNOWN_TABLET){
                                                                app.hideProgressPopup(parent);
                                                                // open the user edit screen
                                                                Intent goToUserEditActivity = new Intent(mContext, EditUser.class);
                                                                startActivity(goToUserEditActivity);
                                                                finish();
                                                            }
                                                            else{
                                                                Log.i(TAG, "----isTabletExist : onFailure ==> code " + code + "-- message : " + content);
                                                                app.hideProgressPopup(parent);
                                                                Toaster.get().showErrorToast(mActivity, getString(R.string.message_probleme_verification_tablette));
                                                            }
                                                        }
                                                    });
                                                } catch (JSONException e) {
                                                    // A reply without data.ID ends the chain here: the
                                                    // server call already succeeded, but nothing has
                                                    // been stored locally.
                                                    e.printStackTrace();
                                                    app.hideProgressPopup(parent);
                                                    Toaster.get().showErrorToast(mActivity, getString(R.string.message_probleme_create_agora));
                                                }
                                            }

                                            @Override
                                            public void onFailure(int code, String content) {
                                                Log.i(TAG, "----createAgoraAccount : onFailure ==> code " + code + "-- message : " + content);
                                                app.hideProgressPopup(parent);
                                                Toaster.get().showErrorToast(mActivity, getString(R.string.message_probleme_create_agora));
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(int code, String content) {
                                    Log.i(TAG, "----isValidAgoraAccount : onFailure ==> code " + code + "-- message : " + content);
                                    app.hideProgressPopup(parent);
                                    Toaster.get().showErrorToast(mActivity, getString(R.string.compte_agora_invalide));
                                }
                            });


                        } catch (JSONException e) {
                            // A missing or malformed token reply is reported the same way as a
                            // failed token request below.
                            e.printStackTrace();
                            app.hideProgressPopup(parent);
                            Toaster.get().showErrorToast(mActivity, getString(R.string.compte_agora_probleme_verification));
                        }
                    }

                    @Override
                    public void onFailure(int code, String content) {
                        Log.i(TAG, "----getAgoraTokens : onFailure ==> code " + code + "-- message : " + content);
                        app.hideProgressPopup(parent);
                        Toaster.get().showErrorToast(mActivity, getString(R.string.compte_agora_probleme_verification));
                    }
                });


            }
        });

        // Nothing is written before the next chain runs, so cancelling leaves the stored account
        // as it was.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Checks credentials by creating an RTM client for APP_ID and logging in as app.getUid() with
     * RTM_TOKEN. A successful login reports "OK" to the callback and then logs out; a failed login
     * or any exception reports code -1 with the SDK or exception message. The listener ignores
     * every event because the client exists only for this check.
     */
    public void isValidAgoraAccount(String APP_ID, String RTM_TOKEN, MyCallback callback) {
        try {
            // Only one client is kept: the previous check's client is released before a new one
            // replaces it, for example when the user taps next a second time after a failure.
            if (mRtmClient != null) mRtmClient.release();
            mRtmClient = RtmClient.createInstance(
                    mContext,
                    APP_ID,
                    new RtmClientListener() {
                        @Override public void onConnectionStateChanged(int i, int i1) {}
                        @Override public void onMessageReceived(RtmMessage rtmMessage, String s) { }
                        @Override public void onImageMessageReceivedFromPeer(RtmImageMessage rtmImageMessage, String s) { }
                        @Override public void onFileMessageReceivedFromPeer(RtmFileMessage rtmFileMessage, String s) { }
                        @Override public void onMediaUploadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) { }
                        @Override public void onMediaDownloadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) { }
                        @Override public void onPeersOnlineStatusChanged(Map<String, Integer> map) { }
                        @Override public void onTokenExpired() { }
                    }
            );

            try{
                // The login uses the device uid from BuddyApp as the RTM user ID, the same uid the
                // server got when it built the token.
                mRtmClient.login(RTM_TOKEN, app.getUid(),
                        new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void responseInfo) {
                                Log.i("TOKEN_AGORA","----login onSuccess ---");
                                // The callback is told of success before logout starts, so the
                                // save chain does not wait for logout; the logout result is only
                                // logged.
                                callback.onSuccess("OK");
                                mRtmClient.logout(new ResultCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.i("TOKEN_AGORA","----logout onSuccess ---");
                                    }

                                    @Override
                                    public void onFailure(ErrorInfo errorInfo) {
                                        Log.i("TOKEN_AGORA","----logout onFailure ---" + errorInfo.getErrorDescription());
                                    }
                                });
                            }

                            @Override
                            public void onFailure(ErrorInfo errorInfo) {
                                Log.i("TOKEN_AGORA","----login onFailure ---" + errorInfo.getErrorDescription());
                                // RTM calls back on its own thread; the failure hides the popup and shows a toast.
                                runOnUiThread(() -> callback.onFailure(-1, errorInfo.getErrorDescription()));
                            }
                        }
                );
            }
            catch (Exception e){
                Log.i("TOKEN_AGORA","----Exception login ---" + e.getMessage());
                // Exceptions thrown by login reach the callback at once, on the thread that called
                // this method, before it returns.
                callback.onFailure(-1, e.getMessage());
            }
        }
        catch (Exception e){
            Log.i("TOKEN_AGORA","----Exception RtmClient ---" + e.getMessage());
            // Creation errors, such as an app ID the SDK rejects, give the same -1 failure as
            // login errors; only the log text differs.
            callback.onFailure(-1, e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        // System UI is hidden again, this screen becomes the app's current activity, and any blur
        // added when the menu opened is removed.
        app.hideSystemUI(this);
        super.onResume();
        app.setCurrentActivity(mActivity);

        app.deleteBlur(parent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        String appId = appIDText.getText().toString();
        String certificate = appCetrificateText.getText().toString();
        // Both values must be exactly 32 characters. For example, a 31-character app ID with a
        // 32-character certificate keeps the button disabled with the next_ko image; one more
        // character turns it to next_ok.
        if(appId.isEmpty() || certificate.isEmpty() || appId.length() != 32 || certificate.length() != 32){
            nextBtn.setEnabled(false);
            nextBtn.setBackgroundResource(R.mipmap.next_ko);
        }
        else{
            nextBtn.setEnabled(true);
            nextBtn.setBackgroundResource(R.mipmap.next_ok);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.deleteBlur(parent);
        // Releases the client of the last check; the null test covers a screen closed before any
        // check ran.
        if (mRtmClient != null) mRtmClient.release();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs, the browser or the menu, so the system UI flags are
        // applied again here.
        if(hasFocus){
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
        }
    }
}
