/*
 * Signs a user in from a login and password form, stores the returned account data locally, then
 * routes the device to the next screen. The next button stays disabled until afterTextChanged sees
 * both fields filled, and a tap shows a progress popup and calls APIHelper.userConnect. On success
 * the first entry of the reply's data array becomes a User and an Organisme written through
 * LocalDBManager. When the organisme carries both app credentials they are saved too, and a second
 * call, isTabletExist, chooses between loading the device list, an error toast or the EditUser
 * screen. Without those credentials the flow goes to AgoraAccountActivity.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.solritor.main.mybuddyapp.models.User;
import com.solritor.main.mybuddyapp.utils.APIHelper;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;
import com.solritor.main.mybuddyapp.utils.MyCallback;
import com.solritor.main.mybuddyapp.utils.Toaster;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements TextWatcher {

    static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Application object cast from the application context; the popups, blur, system-bar hiding
     * and device UID used on this screen all go through it.
     */
    BuddyApp app;
    Activity mActivity;
    EditText login;
    EditText password;
    ImageView nextBtn;
    ImageView cancelBtn;
    RelativeLayout parent;


    /**
     * Day-month-year pattern with 24-hour time, used only to stamp the user's login date when a
     * reply is stored.
     */
    SimpleDateFormat dateFormat;
    Context context;
    /**
     * Opened at the start of a successful reply and closed on each branch out of the try block,
     * including the catch.
     */
    LocalDBManager dbManager;

    View decorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Kept so the anonymous listeners below can hand this activity to the application helpers
        // and the toaster.
        mActivity = this;

        context = getApplicationContext();

        // The cast holds only while the application class is BuddyApp; the current activity is set
        // again in onResume so returning here registers this screen once more.
        app = (BuddyApp) context;
        app.setCurrentActivity(mActivity);

        decorView = getWindow().getDecorView();

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the system bars become visible, hideSystemUI is called again and the
                // flags it returns are applied to the decor view, so the screen stays immersive.
                if(visibility==View.SYSTEM_UI_FLAG_VISIBLE){
                    decorView.setSystemUiVisibility(app.hideSystemUI(mActivity));
                }
            }
        });

        parent = findViewById(R.id.ScrollView01);

        dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.FRANCE);
        dbManager = new LocalDBManager(context);

        login = findViewById(R.id.login);
        password = findViewById(R.id.password);
        nextBtn = findViewById(R.id.next_btn);
        // Starts disabled because both fields start empty; only afterTextChanged turns it on.
        nextBtn.setEnabled(false);
        cancelBtn = findViewById(R.id.cancel_btn);

        // One watcher serves both fields, so an edit in either one re-evaluates the button from
        // both texts.
        login.addTextChangedListener(this);
        password.addTextChangedListener(this);

        // Shared by the click handler and the nested isTabletExist call below.
        APIHelper apiCall = new APIHelper(getApplicationContext());

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The popup covers the form while the request runs; each outcome handled in the
                // callbacks below hides it again.
                app.showProgressPopup(LoginActivity.this, parent);
                apiCall.userConnect(login.getText().toString(), password.getText().toString(), new MyCallback() {
                    @Override
                    public void onSuccess(String response) {

                        Log.i(TAG,"----userConnect : onSuccess----");

                        dbManager.open();

                        try {

                            // Only the first object of the data array is read; an empty array or
                            // any missing key throws JSONException and ends in the catch.
                            JSONArray array = new JSONObject(response).getJSONArray("data");
                            JSONObject jsonobject = array.getJSONObject(0);

                            Date currentTime = Calendar.getInstance().getTime();

                            User user = new User();
                            user.setIdUser(jsonobject.getInt("idUser_gestion_flotte"));
                            user.setPrenom(jsonobject.getString("Prenom"));
                            user.setNom(jsonobject.getString("Nom"));
                            user.setEmail(jsonobject.getString("Mail"));
                            user.setIdentifier(jsonobject.getString("identifiant"));
                            user.setPassword(jsonobject.getString("mot_de_passe"));
                            // The login date is the device's current time formatted with
                            // dateFormat, not a value taken from the reply.
                            user.setLoginDate(dateFormat.format(currentTime));

                            // The user and the organisme are stored before the credential check,
                            // so both are saved whichever way the flow continues.
                            dbManager.setUser(user);

                            final Organisme organisme = new Organisme();
                            organisme.setID(jsonobject.getString("Organisme.ID"));
                            organisme.setNom(jsonobject.getString("Organisme.Nom"));

                            dbManager.setOrganisme(organisme);

                            // An empty certificate or an empty app ID means the organisme has no
                            // usable credentials. The user is then sent to AgoraAccountActivity to
                            // supply them, and this screen is finished.
                            if (jsonobject.getString("Organisme.AppCERTIFICATE").equals("") ||
                                    jsonobject.getString("Organisme.AppID").equals("")
                            ) {
                                app.hideProgressPopup(parent);
                                dbManager.close();
                                Intent intent = new Intent(context, AgoraAccountActivity.class);
                                startActivity(intent);
                                finish();

                            } else {

                                // Both credentials are present here, so they are saved together
                                // with the account ID read from the same reply.
                                AgoraAccount agoraAccount = new AgoraAccount();
                                agoraAccount.setAppID(jsonobject.getString("Organisme.AppID"));
                                agoraAccount.setAppCERTIFICATE(jsonobject.getString("Organisme.AppCERTIFICATE"));
                                agoraAccount.setAgoraAccount_ID(jsonobject.getString("Organisme.Comptes_Agora_Io_Organisme"));

                                dbManager.setAgoraAccount(agoraAccount);

                                // Released before the network call, because the nested callbacks
                                // do not use the database.
                                dbManager.close();

                                // Asks whether this device, identified by app.getUid(), is known
                                // for the organisme just stored.
                                apiCall.isTabletExist(app.getUid(), organisme.getID(), new MyCallback() {
                                    @Override
                                    public void onSuccess(String result) {

                                        Log.i(TAG, "----isTabletExist : onSuccess----");

                                        // A reply equal to the stored organisme ID means the
                                        // tablet belongs to this organisme, so the device list is
                                        // loaded. Any other value means it is attached elsewhere,
                                        // and an error toast is shown.
                                        if (result.equals(organisme.getID())) {
                                            app.hideProgressPopup(parent);
                                            app.getListDeviceByAPI(false, parent);
                                        } else {
                                            app.hideProgressPopup(parent);
                                            Toaster.get().showErrorToast(mActivity, getString(R.string.tablet_already_attached));
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code, String message) {

                                        // The unknown-tablet code sends the user to EditUser and
                                        // finishes this screen; every other failure code only logs
                                        // and shows a verification error.
                                        if (code == APIHelper.ERROR_UNKNOWN_TABLET) {
                                            app.hideProgressPopup(parent);
                                            Intent intent = new Intent(context, EditUser.class);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            Log.i(TAG, "----isTabletExist : onFailure ==> code "+code+"-- message : " + message);
                                            app.hideProgressPopup(parent);
                                            Toaster.get().showErrorToast(mActivity, getString(R.string.message_probleme_verification_tablette));
                                        }
                                    }
                                });
                            }

                        }catch (JSONException e){
                            e.printStackTrace();
                            // An answer without the user's fields is refused like an unknown user.
                            dbManager.close();
                            app.hideProgressPopup(parent);
                            Toaster.get().showErrorToast(mActivity, getString(R.string.compte_invalide));
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // Any failure of the connect call, whatever its code, is shown to the user
                        // as an invalid account.
                        Log.i(TAG,"----userConnect : onFailure ==> code "+code+"-- message : " + message);
                        app.hideProgressPopup(parent);
                        Toaster.get().showErrorToast(mActivity, getString(R.string.compte_invalide));
                    }
                });
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the login screen without sending any request.
                finish();
            }
        });

        ConstraintLayout menu  = findViewById(R.id.login_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MenuOptions with a slide animation and blurs this layout behind it;
                // onResume removes the blur when the user comes back.
                Intent intent = new Intent(LoginActivity.this, MenuOptions.class);
                startActivity(intent);
                overridePendingTransition(R.anim.lefttoright, R.anim.righttoleft);
                app.startBlur(LoginActivity.this, parent);
            }
        });
    }


    @Override
    protected void onResume() {
        // On return from the menu or any other screen, the bars are hidden again, this activity
        // becomes current again and the menu's blur is cleared.
        app.hideSystemUI(this);
        super.onResume();
        app.setCurrentActivity(mActivity);
        app.deleteBlur(parent);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Runs after edits in either field. The editable argument is ignored and both fields are read
     * instead, and the background switches between next_ko and next_ok to match the enabled state.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // loginText holds the login field's text. The button is enabled
        // only when both the login and the password are non-empty.
        String loginText = login.getText().toString();

        if (password.getText().toString().isEmpty() || loginText.isEmpty()  ){
            nextBtn.setEnabled(false);
            nextBtn.setBackgroundResource(R.mipmap.next_ko);
        }else{
            nextBtn.setEnabled(true);
            nextBtn.setBackgroundResource(R.mipmap.next_ok);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the blur as well, in case the screen is destroyed while the menu's blur is still
        // applied.
        app.deleteBlur(parent);
    }

    //This snippet hides the system bars.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs or other windows, so the bars are hidden again each time
        // the window regains it.
        if (hasFocus) {
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
        }
    }
}
