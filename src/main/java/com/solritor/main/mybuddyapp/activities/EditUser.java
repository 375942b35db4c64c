/*
 * Lets the user enter a last and first name for a tablet profile. It creates the profile on the
 * server, or updates the existing one when the launching intent carries the "edit" extra. Both
 * text fields drive the next button through afterTextChanged; a click checks connectivity, shows a
 * progress popup and calls APIHelper. Creation stores the returned tablet in LocalDBManager, while
 * editing retries the server update up to three more times at 5 second intervals before writing
 * the local record. The database opened for edit mode stays open until onDestroy, which also
 * cancels any pending retry.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.solritor.main.mybuddyapp.models.Organisme;
import com.solritor.main.mybuddyapp.models.Tablette;
import com.solritor.main.mybuddyapp.utils.APIHelper;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;
import com.solritor.main.mybuddyapp.utils.MyCallback;
import com.solritor.main.mybuddyapp.utils.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUser extends Activity implements TextWatcher {


    /**
     * Cast from getApplicationContext, so the manifest's application class has to be BuddyApp or
     * the cast in onCreate throws ClassCastException.
     */
    BuddyApp app;
    ImageView nextBtn;
    ImageView cancelBtn;
    EditText nom, prenom;
    Activity mActivity;
    static final String TAG = "EditUser";
    Context mContext;
    View decorView;
    LocalDBManager dbManager;
    /**
     * Bound to the main looper, so retries and their UI updates run on the UI thread; onDestroy
     * clears every message queued on it.
     */
    private final Handler handlerResendRequest = new Handler(Looper.getMainLooper());
    /**
     * Holds the most recently scheduled retry; it stays null until a first update fails, which
     * lets onDestroy skip the cleanup.
     */
    private Runnable runnableResendRequest;
    /**
     * Root view handed to the application's progress popup and blur calls.
     */
    RelativeLayout parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);
        mContext = getApplicationContext();
        mActivity = this;
        app = (BuddyApp) mContext;
        app.setCurrentActivity(this);
        decorView = getWindow().getDecorView();
        // Whenever the system bars come back (flags equal to SYSTEM_UI_FLAG_VISIBLE, which is 0),
        // they are hidden again with the flags app.hideSystemUI returns.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                if (i == View.SYSTEM_UI_FLAG_VISIBLE) {
                    decorView.setSystemUiVisibility(app.hideSystemUI(mActivity));
                }
            }
        });
        parent = findViewById(R.id.ScrollView01);
        nom = findViewById(R.id.nom);
        prenom = findViewById(R.id.prenom);
        nextBtn = findViewById(R.id.next_btn);
        // Starts disabled. In edit mode the prefilled setText calls run before the watchers are
        // added below, so the button stays disabled until the user edits a field.
        nextBtn.setEnabled(false);
        cancelBtn = findViewById(R.id.cancel_btn);
        dbManager = new LocalDBManager(mContext);
        // Local but captured by the click handler, which passes it on to every retry.
        APIHelper apiHelper = new APIHelper(mContext);
        // In edit mode the fields are prefilled from the locally stored tablet. The database
        // opened here stays open for the update branch of the click handler, until onDestroy.
        if(getIntent().hasExtra("edit")){
            dbManager.open();
            nom.setText(dbManager.getTablette().getNom());
            prenom.setText(dbManager.getTablette().getPrenom());
        }
        nom.addTextChangedListener(this);
        prenom.addTextChangedListener(this);

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a Wi-Fi or cellular connection counts; without one nothing is sent and the
                // msg_connexion toast is shown.
                if(isConnectedToInternet()){
                // Show a progress message
                    app.showProgressPopup(EditUser.this, parent);
                final String nom_text = nom.getText().toString();
                final String prenom_text = prenom.getText().toString();

                    if(getIntent().hasExtra("edit")) {
                        // Reads the tablet ID through the database opened in onCreate for edit
                        // mode.
                        String id_tablette = dbManager.getTablette().getID_tablette();
                        // Starting from 3 means up to four requests in all: the first attempt plus
                        // three retries.
                        updateTabletteWithRetries(3, apiHelper, dbManager, nom_text, prenom_text, id_tablette);
                    } else {
                        // Else proceed to create a new profile
                        dbManager.open();
                        // Opened for each creation click and closed again in each callback path
                        // below.
                        Organisme organisme = dbManager.getOrganisme();
                        // The request carries the app's uid and the stored organisation's ID along
                        // with the two names.
                        apiHelper.createTablette(app.getUid(), organisme.getID(), nom_text, prenom_text, new MyCallback() {
                            @Override
                            public void onSuccess(String message) {
                                Log.i(TAG, "----createTablette : onSuccess----");
                                try {
                                    // Parse the JSON response to retrieve the created tablette's ID
                                    JSONObject response = new JSONObject(message);
                                    // The new tablet's ID comes from "data"."ID" in the response.
                                    // If that is missing or malformed, the JSONException is shown
                                    // as a failed creation and no local tablet is stored.
                                    JSONObject data = response.getJSONObject("data");
                                    Tablette tablette = new Tablette();
                                        tablette.setUid(app.getUid());
                                        tablette.setNom(nom_text);
                                        tablette.setPrenom(prenom_text);
                                        // A newly created tablet is stored locally in state
                                        // AVAILABLE with the ID the server assigned.
                                        tablette.setEtat("AVAILABLE");
                                        tablette.setID_tablette(data.getString("ID"));
                                        dbManager.addTablette(tablette);
                                    dbManager.close();
                                    // Unlike the failure paths, this path does not hide the
                                    // progress popup itself before refreshing the device list.
                                    app.getListDeviceByAPI(false, parent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    dbManager.close();
                                    app.hideProgressPopup(parent);
                                    Toaster.get().showErrorToast(mActivity, getString(R.string.message_probleme_create_tablet));
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, String message) {
                                // Handle failure
                                Log.i(TAG, "----createTablette : onFailure ==> code : "+statusCode+" ==> message : "+message);
                                // Releases the database opened for this creation request.
                                dbManager.close();
                                app.hideProgressPopup(parent);
                                Toaster.get().showErrorToast(mActivity, getString(R.string.message_probleme_create_tablet));
                            }
                        });

                    }


                } else {
                    Toaster.get().showErrorToast(mActivity, getString(R.string.msg_connexion));
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Leaves without sending anything; typed names are discarded.
               finish();
            }
        });

        ConstraintLayout menuOption = findViewById(R.id.user_menu_lyt);

        menuOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens MenuOptions with a slide animation and blurs this screen; onResume removes
                // that blur on return.
                Intent i = new Intent(EditUser.this, MenuOptions.class);
                startActivity(i);
                overridePendingTransition(R.anim.lefttoright, R.anim.righttoleft);
                app.startBlur(EditUser.this, parent );
            }
        });

    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen and registers it again as the application's current
        // activity.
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

    @Override
    public void afterTextChanged(Editable editable) {

        String nomText = nom.getText().toString();
        if (!prenom.getText().toString().isEmpty() && !nomText.isEmpty()) {
            nextBtn.setEnabled(true);
            nextBtn.setBackgroundResource(R.mipmap.next_ok);
        } else {
            nextBtn.setEnabled(false);
            nextBtn.setBackgroundResource(R.mipmap.next_ko);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-hides the system bars whenever the window regains focus, for example after a
            // popup closes.
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.deleteBlur(parent);
        // The create branch closes what it opens; the edit mode's database is closed here.
        if(getIntent().hasExtra("edit")) dbManager.close();
        // Removes the stored retry, then every pending message on the handler, so no retry request
        // or toast fires after the activity is gone.
        if(runnableResendRequest != null){
            handlerResendRequest.removeCallbacks(runnableResendRequest);
            handlerResendRequest.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Sends one update. On success it writes the names to the local tablet row and closes the
     * screen. On failure with retriesLeft above 0 it schedules itself again after 5000 ms with
     * retriesLeft - 1, so a run starting at 3 makes calls with 3, 2, 1 and 0. Only the failure of
     * the 0 call hides the popup and shows update_failed. The dbManager passed in must already be
     * open.
     */
    private void updateTabletteWithRetries(int retriesLeft, APIHelper apiHelper, LocalDBManager dbManager, String nom_text, String prenom_text, String ID_tablette) {
        Log.i(TAG, "----updateTablette : retriesLeft " + retriesLeft);
        apiHelper.updateTablette(ID_tablette, nom_text, prenom_text, new MyCallback() {
            @Override
            public void onSuccess(String message) {
                Log.i(TAG, "----updateTablette : onSuccess----");
                // The local row changes only after the server accepted the update.
                dbManager.updateTablet(nom_text, prenom_text, ID_tablette);
                app.hideProgressPopup(parent);
                Toaster.get().showErrorToast(mActivity, getString(R.string.update_success));
                finish();
            }

            @Override
            public void onFailure(int statusCode, String message) {
                if (retriesLeft > 0) {
                    // Schedule another update after 5 seconds
                    handlerResendRequest.postDelayed(runnableResendRequest = new Runnable() {
                        @Override
                        public void run() {
                            // Retry again with decremented retriesLeft count
                            updateTabletteWithRetries(retriesLeft - 1, apiHelper, dbManager, nom_text, prenom_text, ID_tablette);
                        }
                    }, 5000);
                } else {
                    // Final failure after retries
                    Log.i(TAG, "----updateTablette : onFailure ==> code : " + statusCode + " ==> message : " + message);
                    app.hideProgressPopup(parent);
                    Toaster.get().showErrorToast(mActivity, getString(R.string.update_failed));
                }
            }
        });
    }

    /**
     * Returns true only when an active network exists and reports a Wi-Fi or cellular transport;
     * any other transport, such as Ethernet, counts as offline.
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        }
        return false;
    }
}
