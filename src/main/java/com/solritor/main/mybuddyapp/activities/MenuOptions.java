/*
 * Runs a full-screen settings panel that reads and flips app-wide flags held by BuddyApp
 * (joysticks, audio processing, call pickup, docking, raise hand, hyperlink detection) and
 * broadcasts several of those changes through app.notifyObservers. onCreate wires every view and
 * listener in one pass, and the activity registers itself as an IDBObserver so update() can
 * refresh the volume bar, the log-sending indicator and the auto-connect permission from messages
 * sent elsewhere; onDestroy unregisters it. Eight taps on the version row swap the main layout for
 * a hidden configuration layout, whose fields setTextAndFont loads and saveConfiguration writes
 * back. Picture deletion and disconnection both go through the confirmation dialog built in
 * askOption, and picture deletion checks storage permissions first.
 */
package com.solritor.main.mybuddyapp.activities;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.controlers.AdapterGalerie;
import com.solritor.main.mybuddyapp.models.Organisme;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.APIHelper;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;
import com.solritor.main.mybuddyapp.utils.Constants;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;
import com.solritor.main.mybuddyapp.utils.MyCallback;
import com.solritor.main.mybuddyapp.utils.Toaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Implements IDBObserver so BuddyApp can push string messages into update(). Nearly every view is
 * kept as a field because both the listeners created in onCreate and later callbacks need to reach
 * it.
 */
public class MenuOptions extends Activity implements IDBObserver {

    /**
     * Kept as a field so the visibility listener registered in onCreate can reapply the
     * hidden-system-UI flags to the same window view.
     */
    View decorView;
    /**
     * Main settings layout. It is the view that app.startBlur and app.deleteBlur act on, and its
     * children define the tap-outside area tested in onTouchListener.
     */
    private ConstraintLayout parent;
    /**
     * Hidden configuration layout. The version-tap handler, the dev-mode back button and
     * saveConfiguration swap visibility between it and parent.
     */
    private ConstraintLayout parent_devmode;
    private BuddyApp app;
    private ConstraintLayout btnBack;
    private TextView titleConfiguration;
    private ImageView saveImg;
    /**
     * Editable dev-mode fields. Each is filled from the matching BuddyApp.ParamType value in
     * setTextAndFont and persisted in saveConfiguration under a key spelled like that ParamType.
     */
    private EditText editTxt_apiUrl, editTxt_refreshToken, editTxt_clientSecret,
            editTxt_clientID, editTxt_logsUrl, editTxt_typeDevice, editTxt_organismeFabricant, editTxt_model,
            editTxt_tempsRefresh, editTxt_MailSender, editTxt_MailDestination, editTxt_Username, editTxt_UsernamePassword, editTxt_MailSmtpHost, editTxt_MailSmtpPort;
    /**
     * Labels for the dev-mode fields; they only receive the asset font in setTextAndFont.
     */
    private TextView txt_apiUrl, txt_refreshToken, txt_clientSecret, txt_clientID, txt_logsUrl,
            txt_typeDevice, txt_organismeFabricant, txt_model, txt_tempsRefresh,
            txt_MailSender, txt_MailDestination, txt_Username, txt_UsernamePassword, txt_MailSmtpHost, txt_MailSmtpPort;


    /**
     * Reference to this activity for use inside anonymous listeners, where this would mean the
     * listener object.
     */
    private Activity act;
    SeekBar seek;
    /**
     * Auto-resizing label whose computed textBestSize becomes the shared pixel size for the other
     * labels when no size has been stored yet.
     */
    AutoResizeTextView text_joyesticks;
    /**
     * Labels and button texts given the asset font in onCreate and resized together by
     * initSizeText.
     */
    TextView text_paramsAvances, text_volume, text_activationCoeurs, text_suppressionEcho,
            text_amplificationAuto, text_suppressionBruit, getText_suppressionPhoto, text_envoiLogs,
            text_modifUser, text_modifAgoraAccount, text_verificationDonnes, text_deconnexion, text_decrochageAuto,
    text_pilotageDirect, titre_version, titre_uid, text_version, text_uuid, text_btn_supprimer,
    text_btn_envoyer_logs, text_btn_modifierUser, text_btn_modifierAgora, text_btn_forcerVerification,
    text_btn_deconnexion;
    /**
     * Rows that are shown only while advanced parameters are on, each paired with a separator view
     * declared below.
     */
    ConstraintLayout option_docking, option_raise_hand, option_hyperlink;
    TextView txt_toggle_docking, txt_toggle_raise_hand,txt_toggle_hyperlink ;
    ConstraintLayout option_audioAmplification, option_audioEcho, option_audioBruitFond, option_decrochageAuto, option_decrochageImmediat;
    ConstraintLayout option_petitsCoeurs;
    /**
     * Separator lines under the optional rows, shown and hidden together with their row by the
     * advanced-parameters toggle.
     */
    View viewCoeurs, viewDecroAuto, viewDecroImmediat, viewAudioEcho, viewAudioAmplification, viewAudioBruit;
    View viewDocking, viewRaiseHand, viewHyperLink;
    AutoResizeTextView title;

    /**
     * Action buttons whose enabled state onCreate sets from what the local database holds when the
     * screen opens.
     */
    ConstraintLayout edit_user, edit_agoraAccount, forcerVerification, deconnexion, btn_sendLogs;
    ProgressBar progressBar_sendLogs;

    private ImageView paramsAvances;

    /**
     * Snapshot of the picture folder taken when the delete dialog is built. The yes handler
     * deletes exactly this list, so files added after the dialog opened are not removed.
     */
    private List<File> files;
    /**
     * Message keys passed to askOption to choose between deleting pictures and disconnecting.
     * askOption compares its argument against these field values with equals.
     */
    private String deleteFiles = "deleteFiles";
    private String deconnect_compe = "deconnect_compte";
    /**
     * Created once in onCreate and used by the force-verification and disconnect paths.
     */
    APIHelper apiCall;
    LocalDBManager dbManager;

    /**
     * Container handed to the app's progress popup while the verification request runs.
     */
    RelativeLayout parentLayout;

    /**
     * Builds the whole screen in one pass: window setup, view lookups, fonts, text sizing,
     * observer registration, dev-mode wiring, then every switch's first icon and click handler.
     * Each switch reads its state from BuddyApp both for the first icon and again on every click,
     * so the icon follows the stored flag and not the icon that is currently shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("OBU", "onCreate | MenuOptions");
        super.onCreate(savedInstanceState);

        // The title feature has to be requested before setContentView, or Android throws. The
        // fullscreen flag hides the status bar for this window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_menu_options);
        act = this;
        // The application object is cast to BuddyApp; nearly every flag read or written below
        // lives there.
        app = (BuddyApp) getApplicationContext();
        app.hideSystemUI(act);

        parentLayout = findViewById(R.id.parentLyt);

        text_joyesticks = findViewById(R.id.txt_toggle_curseurs_joysticks);
        text_paramsAvances = findViewById(R.id.txt_toggle_params_avance);
        text_volume = findViewById(R.id.txt_volume);
        txt_toggle_docking = findViewById(R.id.txt_toggle_docking);
        txt_toggle_raise_hand = findViewById(R.id.txt_toggle_raise_hand);
        txt_toggle_hyperlink = findViewById(R.id.txt_toggle_hyperlink);

        text_activationCoeurs = findViewById(R.id.txt_toggle_petits_coeurs);
        text_suppressionEcho = findViewById(R.id.txt_toggle_delete_echo);
        text_amplificationAuto = findViewById(R.id.txt_toggle_amplification_auto);
        text_suppressionBruit = findViewById(R.id.txt_toggle_delete_bruit);
        getText_suppressionPhoto = findViewById(R.id.title_delete_pictures);
        text_envoiLogs = findViewById(R.id.title_sendLogs);
        text_modifUser = findViewById(R.id.title_modif_user);
        text_modifAgoraAccount = findViewById(R.id.title_modif_agoraAccount);
        text_verificationDonnes = findViewById(R.id.title_forcer_verification);
        text_deconnexion = findViewById(R.id.title_disconnect);
        text_decrochageAuto = findViewById(R.id.txt_toggle_decro_auto);
        text_pilotageDirect = findViewById(R.id.txt_toggle_pilot_direct);

        titre_version = findViewById(R.id.title_version_app);
        titre_uid = findViewById(R.id.title_uuid);
        text_version = findViewById(R.id.value_version_app);
        text_uuid = findViewById(R.id.value_uuid);

        text_btn_supprimer = findViewById(R.id.delete_pictures);
        text_btn_envoyer_logs = findViewById(R.id.sendLogs);
        text_btn_modifierUser = findViewById(R.id.text_modif_user);
        text_btn_modifierAgora = findViewById(R.id.text_modif_agoraAccount);
        text_btn_forcerVerification = findViewById(R.id.text_forcer_verification);
        text_btn_deconnexion = findViewById(R.id.text_disconnect);
        // versionValue is declared further down the class. It is the row that counts taps to
        // reveal dev mode, so it must be found before its listener is attached.
        versionValue = findViewById(R.id.option10);
        title = findViewById(R.id.title);

        //Set size Text
        String text_size = PreferenceManager.getDefaultSharedPreferences(MenuOptions.this).getString("size_text_joyesticks","");

        // A stored size is applied right away; otherwise the size is measured from the
        // auto-resizing joystick label. Example: a stored "32" makes initSizeText set every listed
        // label to 32 px.
        if(text_size != null && !text_size.isEmpty()){
            initSizeText(Integer.parseInt(text_size));
        } else {
            Handler h = new Handler(Looper.getMainLooper());

            // textBestSize is read 300 ms after onCreate rather than immediately, which gives the
            // first layout pass time to run. The value is stored under the same key read above, so
            // later openings can take the first branch.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int finalSize = text_joyesticks.textBestSize;
                    app.storeparam("size_text_joyesticks", ""+text_joyesticks.textBestSize);

                    initSizeText(finalSize);
                }
            },300);
        }


        dbManager = new LocalDBManager(getApplicationContext());
        apiCall = new APIHelper(getApplicationContext());

        viewCoeurs = findViewById(R.id.line_below_option4);
        viewDecroAuto = findViewById(R.id.line_below_option5);
        viewDecroImmediat = findViewById(R.id.line_below_option6);
        viewAudioEcho = findViewById(R.id.line_below_option7);
        viewAudioAmplification = findViewById(R.id.line_below_option8);
        viewAudioBruit = findViewById(R.id.line_below_option9);
        viewDocking = findViewById(R.id.line_below_option15);
        viewRaiseHand = findViewById(R.id.line_below_option16);
        viewHyperLink = findViewById(R.id.line_below_option17);
        decorView = getWindow().getDecorView();
        // When the system bars come back (flags equal to SYSTEM_UI_FLAG_VISIBLE, which is 0), the
        // flags returned by app.hideSystemUI are reapplied so the screen goes back to full screen.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                if (i == View.SYSTEM_UI_FLAG_VISIBLE) {
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }

            }
        });

        // The font is loaded once from assets and shared by all main-screen labels. setTextAndFont
        // loads its own copy for the dev-mode views.
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/gothic.ttf");
        title.setTypeface(typeface);
        text_joyesticks.setTypeface(typeface);
        text_volume.setTypeface(typeface);
        text_paramsAvances.setTypeface(typeface);
        text_activationCoeurs.setTypeface(typeface);
        text_suppressionEcho.setTypeface(typeface);
        text_amplificationAuto.setTypeface(typeface);
        text_suppressionBruit.setTypeface(typeface);
        getText_suppressionPhoto.setTypeface(typeface);
        text_envoiLogs.setTypeface(typeface);
        text_modifUser.setTypeface(typeface);
        text_modifAgoraAccount.setTypeface(typeface);
        text_verificationDonnes.setTypeface(typeface);
        text_deconnexion.setTypeface(typeface);
        text_decrochageAuto.setTypeface(typeface);
        text_pilotageDirect.setTypeface(typeface);

        titre_version.setTypeface(typeface);
        titre_uid.setTypeface(typeface);
        text_version.setTypeface(typeface);
        text_uuid.setTypeface(typeface);

        txt_toggle_docking.setTypeface(typeface);
        txt_toggle_raise_hand.setTypeface(typeface);
        txt_toggle_hyperlink.setTypeface(typeface);

        text_btn_supprimer.setTypeface(typeface);
        text_btn_envoyer_logs.setTypeface(typeface);
        text_btn_modifierUser.setTypeface(typeface);
        text_btn_modifierAgora.setTypeface(typeface);
        text_btn_forcerVerification.setTypeface(typeface);
        text_btn_deconnexion.setTypeface(typeface);

        // Registration happens before the channel query at the end of onCreate, so this activity
        // is already an observer when that message goes out.
        app.setCurrentActivity(act);
        app.registerObserver(this);

        // Shows the installed versionName from the package manager; see getVersionMyBuddyApp.
        text_version.setText(getVersionMyBuddyApp());

        text_uuid.setText(app.getUid());

        // initialization must run before setTextAndFont, because setTextAndFont uses the dev-mode
        // views that initialization looks up. Swapping the two calls would hit null fields.
        initialization();
        setTextAndFont();

        option_petitsCoeurs = findViewById(R.id.option4);
        option_decrochageAuto = findViewById(R.id.option5);
        option_decrochageImmediat = findViewById(R.id.option6);
        option_audioEcho = findViewById(R.id.option7);
        option_audioAmplification = findViewById(R.id.option8);
        option_audioBruitFond = findViewById(R.id.option9);
        option_docking = findViewById(R.id.option15);
        option_raise_hand = findViewById(R.id.option16);
        option_hyperlink = findViewById(R.id.option17);
        edit_user = findViewById(R.id.btn_modif_user);
        edit_agoraAccount = findViewById(R.id.btn_modif_agoraAccount);
        forcerVerification = findViewById(R.id.btn_forcer_verification);
        deconnexion = findViewById(R.id.btn_disconnect);
        ImageView switch_decrochageAuto = findViewById(R.id.toggle_decro_auto);
        ImageView switch_decrochagImmediat = findViewById(R.id.toggle_pilot_direct);
        ImageView switch_audioEcho = findViewById(R.id.toggle_delete_echo);
        ImageView switch_audioAmplification = findViewById(R.id.toggle_amplification_auto);
        ImageView switch_audioBruit = findViewById(R.id.toggle_delete_bruit);
        ImageView switch_docking = findViewById(R.id.toggle_docking);
        ImageView switch_raise_hand = findViewById(R.id.toggle_raise_hand);
        ImageView switch_hyperlink = findViewById(R.id.toggle_hyperlink);

        parent = findViewById(R.id.mainLayout);
        // See onTouchListener for how a press outside the panel's children closes the screen.
        parent.setOnTouchListener(onTouchListener());

        ConstraintLayout close = findViewById(R.id.settings_icon_lyt);
        // Finishes the activity and clears the blur that the dialogs may have applied to parent.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                app.deleteBlur(parent);
            }
        });

        seek = findViewById(R.id.seekbar_volume);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int amStreamMusicMaxVol = 0;

        int v;
        // The starting position comes from the Bluetooth SCO stream while SCO is on and from the
        // music stream otherwise, but the maximum always comes from the music stream. Example:
        // with a music maximum of 15 and an SCO volume of 5, the thumb sits at 5 of 15.
        if (audioManager.isBluetoothScoOn()) {
            v = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        } else {

            v = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        }

        amStreamMusicMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        seek.setMax(amStreamMusicMaxVol);
        seek.setProgress(v);


        // Called after the bar's range and position are set, so it receives an already initialized
        // bar.
        Telepresence.getVolume(seek, audioManager, getApplicationContext());

        ImageView switchJoysticks = findViewById(R.id.toggle_curseurs_joysticks);

        // The switch is inverted: toggle_on is shown when isTabletJoysticksEnable() is false, and
        // a click that enables joysticks shows toggle_off.
        Boolean curseurs = !app.isTabletJoysticksEnable();
        if (curseurs) {

            switchJoysticks.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {

            switchJoysticks.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));

        }

        switchJoysticks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the flag again instead of the icon, so repeated clicks always alternate
                // the stored flag and the icon follows it.
                if (!app.isTabletJoysticksEnable()) {
                    switchJoysticks.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.setJoysticksEnable(true);
                } else {
                    switchJoysticks.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.setJoysticksEnable(false);
                }
            }
        });


        paramsAvances = findViewById(R.id.toggle_params_avance);
        // Toggles which optional rows are visible. On enable, the three audio rows, raise hand and
        // hyperlink always appear, while hearts, the two pickup rows and docking appear only when
        // BuddyApp allows each of them. On disable, every optional row and separator is hidden
        // whatever those permissions say.
        paramsAvances.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.isAdvancedParamsActived()) {
                    paramsAvances.setImageDrawable(getResources().getDrawable(R.mipmap.advanced_settings_on));
                    app.setAdvancedParamsActived(true);
                    if(app.isShowHeartsAllowed()){
                        viewCoeurs.setVisibility(View.VISIBLE);
                        option_petitsCoeurs.setVisibility(View.VISIBLE);
                    }

                    viewAudioAmplification.setVisibility(View.VISIBLE);
                    viewAudioEcho.setVisibility(View.VISIBLE);
                    viewAudioBruit.setVisibility(View.VISIBLE);
                    option_audioEcho.setVisibility(View.VISIBLE);
                    option_audioAmplification.setVisibility(View.VISIBLE);
                    option_audioBruitFond.setVisibility(View.VISIBLE);

                    option_raise_hand.setVisibility(View.VISIBLE);
                    option_hyperlink.setVisibility(View.VISIBLE);
                    viewRaiseHand.setVisibility(View.VISIBLE);
                    viewHyperLink.setVisibility(View.VISIBLE);

                    // The two pickup rows depend on isAutoConnectAllowed, which
                    // checkAndUpdateAvailabilityOfCallOptions can change while the screen is open.
                    // The new value only shows the next time this branch runs.
                    if(app.isAutoConnectAllowed()){
                        viewDecroImmediat.setVisibility(View.VISIBLE);
                        viewDecroAuto.setVisibility(View.VISIBLE);
                        option_decrochageAuto.setVisibility(View.VISIBLE);
                        option_decrochageImmediat.setVisibility(View.VISIBLE);
                    }

                    if(app.isDockingVisible()){
                        option_docking.setVisibility(View.VISIBLE);
                        viewDocking.setVisibility(View.VISIBLE);
                    }
                } else {
                    paramsAvances.setImageDrawable(getResources().getDrawable(R.mipmap.advanced_settings_off));
                    app.setAdvancedParamsActived(false);
                    option_petitsCoeurs.setVisibility(View.GONE);
                    viewCoeurs.setVisibility(View.GONE);

                    option_petitsCoeurs.setVisibility(View.GONE);
                    option_decrochageAuto.setVisibility(View.GONE);
                    option_decrochageImmediat.setVisibility(View.GONE);
                    viewDecroAuto.setVisibility(View.GONE);
                    viewDecroImmediat.setVisibility(View.GONE);
                    viewAudioAmplification.setVisibility(View.GONE);
                    viewAudioEcho.setVisibility(View.GONE);
                    viewAudioBruit.setVisibility(View.GONE);
                    option_audioEcho.setVisibility(View.GONE);
                    option_audioAmplification.setVisibility(View.GONE);
                    option_audioBruitFond.setVisibility(View.GONE);
                    option_docking.setVisibility(View.GONE);
                    viewDocking.setVisibility(View.GONE);
                    option_raise_hand.setVisibility(View.GONE);
                    option_hyperlink.setVisibility(View.GONE);
                    viewRaiseHand.setVisibility(View.GONE);
                    viewHyperLink.setVisibility(View.GONE);
                }
            }

        });

        // Button states depend on the database. When open() returns true, all four actions are
        // greyed out and disabled. Otherwise an empty account table disables user edit, account
        // edit and verification but leaves disconnect enabled. An empty tablet table with an
        // account present disables only user edit.
        if (dbManager.open()) {
            edit_user.setEnabled(false);
            edit_agoraAccount.setEnabled(false);
            forcerVerification.setEnabled(false);
            deconnexion.setEnabled(false);
            edit_user.setBackgroundTintList(getResources().getColorStateList(R.color.gray));
            edit_agoraAccount.setBackgroundTintList(getResources().getColorStateList(R.color.gray));
            forcerVerification.setBackgroundTintList(getResources().getColorStateList(R.color.gray));
            deconnexion.setBackgroundTintList(getResources().getColorStateList(R.color.gray));

        } else {
            if (dbManager.isAgoraAccountEmpty()) {
                edit_user.setEnabled(false);
                edit_agoraAccount.setEnabled(false);
                forcerVerification.setEnabled(false);
                edit_user.setBackgroundTintList(getResources().getColorStateList(R.color.gray));
                edit_agoraAccount.setBackgroundTintList(getResources().getColorStateList(R.color.gray));
                forcerVerification.setBackgroundTintList(getResources().getColorStateList(R.color.gray));
            } else if (dbManager.isTabletEmpty()) {
                edit_user.setEnabled(false);
                edit_user.setBackgroundTintList(getResources().getColorStateList(R.color.gray));
            }
        }


        ImageView switchPetitsCoeurs = findViewById(R.id.toggle_petits_coeurs);
        boolean petitsCoeurs = app.getBooleanparam("isPetitsCoeursEnable");

        // The hearts row starts hidden here even when its flag is on. It only appears through the
        // advanced toggle, and then only if isShowHeartsAllowed.
        option_petitsCoeurs.setVisibility(View.GONE);
        if (petitsCoeurs) {
            switchPetitsCoeurs.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {
            switchPetitsCoeurs.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        switchPetitsCoeurs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persisted as a boolean param and read back on each click, so the state survives
                // closing the screen.
                if (!app.getBooleanparam("isPetitsCoeursEnable")) {
                    switchPetitsCoeurs.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.storeBooleanParam("isPetitsCoeursEnable", true);
                } else {
                    switchPetitsCoeurs.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.storeBooleanParam("isPetitsCoeursEnable", false);
                }
            }
        });

        if (app.getBooleanparam("isDecrochageAuto")) {
            switch_decrochageAuto.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {
            switch_decrochageAuto.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        // Besides storing the flag, both pickup switches broadcast "name;True" or "name;False".
        // The immediate one is stored as isDecrochageImmediat but sent as decrochagImmediat, so
        // listeners must match that exact spelling.
        switch_decrochageAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.getBooleanparam("isDecrochageAuto")) {
                    switch_decrochageAuto.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.storeBooleanParam("isDecrochageAuto", true);
                    app.notifyObservers("decrochageAuto;True");
                } else {
                    switch_decrochageAuto.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.storeBooleanParam("isDecrochageAuto", false);
                    app.notifyObservers("decrochageAuto;False");
                }
            }
        });

        if (app.getBooleanparam("isDecrochageImmediat")) {
            switch_decrochagImmediat.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {
            switch_decrochagImmediat.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        switch_decrochagImmediat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.getBooleanparam("isDecrochageImmediat")) {
                    switch_decrochagImmediat.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.storeBooleanParam("isDecrochageImmediat", true);
                    app.notifyObservers("decrochagImmediat;True");
                } else {
                    switch_decrochagImmediat.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.storeBooleanParam("isDecrochageImmediat", false);
                    app.notifyObservers("decrochagImmediat;False");
                }
            }
        });

        // The local name deleteFiles hides the String field with the same name, which is why
        // askOption receives MenuOptions.this.deleteFiles. When permissions are missing,
        // checkSelfPermissions requests them and the dialog opens later from
        // onRequestPermissionsResult.
        ConstraintLayout deleteFiles = findViewById(R.id.btn_delete_pictures);
        deleteFiles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (checkSelfPermissions()) {
                    askOption(MenuOptions.this.deleteFiles);
                }
            }
        });

        if (app.isAudio_aec()) {
            switch_audioEcho.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {
            switch_audioEcho.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        // The three audio switches (aec, agc, ns) only change BuddyApp flags; unlike the pickup,
        // docking and hyperlink switches they send no observer message.
        switch_audioEcho.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!app.isAudio_aec()) {
                    switch_audioEcho.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.setAudio_aec(true);
                } else {
                    switch_audioEcho.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.setAudio_aec(false);
                }
            }
        });

        if (app.isAudio_agc()) {
            switch_audioAmplification.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {
            switch_audioAmplification.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        switch_audioAmplification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.isAudio_agc()) {
                    switch_audioAmplification.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.setAudio_agc(true);
                } else {
                    switch_audioAmplification.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.setAudio_agc(false);
                }
            }
        });

        if (app.isAudio_ns()) {
            switch_audioBruit.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {
            switch_audioBruit.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        switch_audioBruit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.isAudio_ns()) {
                    switch_audioBruit.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.setAudio_ns(true);
                } else {
                    switch_audioBruit.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.setAudio_ns(false);
                }
            }
        });

        //toggle docking
        if (app.isDockingEnabled()) {
            switch_docking.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {
            switch_docking.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        // Docking and raise hand send one fixed message whatever the new state. The message
        // carries no value, so the new state is only available from BuddyApp.
        switch_docking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.isDockingEnabled()) {
                    switch_docking.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.setDockingEnabled(true);
                } else {
                    switch_docking.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.setDockingEnabled(false);
                }
                app.notifyObservers("DockingSwitchChanged");
            }
        });

        if (app.isRaiseHandEnabled()) {
            switch_raise_hand.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {
            switch_raise_hand.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        switch_raise_hand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.isRaiseHandEnabled()) {
                    switch_raise_hand.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.setRaiseHandEnabled(true);
                } else {
                    switch_raise_hand.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.setRaiseHandEnabled(false);
                }
                app.notifyObservers("RaiseHandSwitchChanged");
            }
        });

        if (app.isHyperLinkDetectionEnabled()) {
            switch_hyperlink.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        } else {
            switch_hyperlink.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        // Hyperlink detection puts its state into the message, using a colon and lowercase
        // true/false rather than the semicolon and True/False used by the pickup switches.
        switch_hyperlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!app.isHyperLinkDetectionEnabled()) {
                    switch_hyperlink.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                    app.setHyperLinkDetectionEnabled(true);
                    app.notifyObservers("hyperlinkDetection:true");
                } else {
                    switch_hyperlink.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                    app.setHyperLinkDetectionEnabled(false);
                    app.notifyObservers("hyperlinkDetection:false");
                }
            }
        });

        progressBar_sendLogs = findViewById(R.id.progressBar_sendLogs);
        btn_sendLogs = findViewById(R.id.btn_sendLogs);

        // progressSendLogs is kept as a param, so reopening the screen during an upload shows the
        // progress bar instead of the button. update() swaps the two views on the start and end
        // messages.
        if(app.getparam("progressSendLogs").equals("true")){
            btn_sendLogs.setVisibility(View.GONE);
            progressBar_sendLogs.setVisibility(View.VISIBLE);
        }else{
            progressBar_sendLogs.setVisibility(View.GONE);
            btn_sendLogs.setVisibility(View.VISIBLE);
        }



        btn_sendLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Starts the upload only. The swap between button and progress bar is driven
                // afterwards by the messages handled in update(), not here.
                APIHelper apiCall = new APIHelper(MenuOptions.this.getApplicationContext());
                apiCall.sendLogs(MenuOptions.this.getApplicationContext());


            }
        });


        // Counts taps on the version row; the eighth tap resets the counter and swaps to the
        // dev-mode layout. Example: taps 1 to 7 raise the count to 7, and tap 8 raises it to 8,
        // which matches, so it goes back to 0. The first check keeps the count from passing 8.
        versionValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myBuddyAppVersionClick < 8) {
                    myBuddyAppVersionClick++;
                }
                if (myBuddyAppVersionClick == 8) {
                    myBuddyAppVersionClick = 0;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.devModeEnabled), Toast.LENGTH_SHORT).show();
                    parent.setVisibility(View.GONE);
                    parent_devmode.setVisibility(View.VISIBLE);
                }
            }
        });

        // Only opens the confirmation dialog; the data is removed by the dialog's yes handler.
        deconnexion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askOption(deconnect_compe);
            }
        });

        // Opens EditUser with the edit extra and finishes this screen, so going back from EditUser
        // does not return to this panel.
        edit_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(act, EditUser.class);
                intent.putExtra("edit", "edit");
                startActivity(intent);
                finish();
            }
        });

        // Same pattern as user edit, for the account activity: the edit extra is set and this
        // screen finishes.
        edit_agoraAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(act, AgoraAccountActivity.class);
                intent.putExtra("edit", "edit");
                startActivity(intent);
                finish();
            }
        });

        // Shows the app's progress popup, then asks the API whether this tablet's uid belongs to
        // the stored organisme. A result equal to that organisme's ID continues with
        // app.getListDeviceByAPI, and any other ID gives the tablet_already_attached error.
        // ERROR_UNKNOWN_TABLET opens EditUser without the edit extra; any other error only hides
        // the popup and logs the code and message.
        forcerVerification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                app.showProgressPopup(MenuOptions.this, parentLayout);
                dbManager.open();
                Organisme myOrganisme = dbManager.getOrganisme();
                apiCall.isTabletExist(app.getUid(), myOrganisme.getID(), new MyCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i("TABLETTE-FLEET-V3", "----isTabletExist---");
                        if (result.equals(myOrganisme.getID())) {
                            app.getListDeviceByAPI(false, parentLayout);
                        } else {
                            app.hideProgressPopup(parentLayout);
                            Toaster.get().showErrorToast(act, getString(R.string.tablet_already_attached));
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        if (code == APIHelper.ERROR_UNKNOWN_TABLET) {
                            Log.i("TABLETTE-FLEET-V3", "----isTablet not exist---");
                            app.hideProgressPopup(parentLayout);
                            Intent intent = new Intent(act, EditUser.class);
                            startActivity(intent);
                            finish();
                        } else {
                            app.hideProgressPopup(parentLayout);
                            Log.i("TABLETTE-FLEET-V3", "----other error---" + code + "--- message : " + message);
                        }
                    }
                });


            }
        });

        //ask the availability of the call options for the current channel
        if (app.getDevice() != null) {
            // The query carries the current device channel, which is the value
            // checkAndUpdateAvailabilityOfCallOptions later compares against. Without a device,
            // nothing is asked.
            app.notifyObservers("askAvailablityOfAllStats;" + app.getDevice().getChannel());
        }

    }

    /**
     * Applies one pixel size (COMPLEX_UNIT_PX, so no density or font-scale conversion) to the
     * main-screen labels and button texts. It leaves out text_joyesticks, which is the size
     * source, and the title. Example: size 28 sets each listed label to 28 px on any screen
     * density.
     */
    private void initSizeText(int size) {
        this.text_paramsAvances.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_volume.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_activationCoeurs.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_suppressionEcho.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_amplificationAuto.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_suppressionBruit.setTextSize(COMPLEX_UNIT_PX, size);
        this.getText_suppressionPhoto.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_envoiLogs.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_modifUser.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_modifAgoraAccount.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_verificationDonnes.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_deconnexion.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_decrochageAuto.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_pilotageDirect.setTextSize(COMPLEX_UNIT_PX, size);
        this.titre_version.setTextSize(COMPLEX_UNIT_PX, size);
        this.titre_uid.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_version.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_uuid.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_btn_supprimer.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_btn_envoyer_logs.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_btn_modifierUser.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_btn_modifierAgora.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_btn_forcerVerification.setTextSize(COMPLEX_UNIT_PX, size);
        this.text_btn_deconnexion.setTextSize(COMPLEX_UNIT_PX, size);
        this.txt_toggle_docking.setTextSize(COMPLEX_UNIT_PX, size);
        this.txt_toggle_raise_hand.setTextSize(COMPLEX_UNIT_PX, size);
        this.txt_toggle_hyperlink.setTextSize(COMPLEX_UNIT_PX, size);

    }

    /**
     * Version row that counts taps. It is declared here but looked up in onCreate before its
     * listener is set.
     */
    ConstraintLayout versionValue;

    /**
     * Builds a translucent confirmation dialog that back and outside taps cannot cancel, so only
     * the yes and no buttons close it and remove the blur. Its text and yes action depend on
     * message, which is expected to be one of the two key fields. Any other string builds the
     * dialog and its listeners but never shows it.
     */
    public void askOption(final String message) {
        final Dialog myDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // Immersive flags on the dialog's own decor view keep the status and navigation bars
        // hidden while the dialog is up.
        int flags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
        myDialog.getWindow().getDecorView().setSystemUiVisibility(flags);

        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setCancelable(false);
        myDialog.setContentView(R.layout.dialog_layout);
        Objects.requireNonNull(myDialog.getWindow()).setBackgroundDrawableResource(R.color.transparant);
        AutoResizeTextView text = myDialog.findViewById(R.id.nom);

        final ImageButton oui = myDialog.findViewById(R.id.oui);
        final ImageButton non = myDialog.findViewById(R.id.non);

        if (message.equals(deleteFiles)) {

            File dir;
            // From Android 13 (TIRAMISU), pictures are read from the public Pictures/BuddyImages
            // folder. Older versions build the path from string resources, using path on Android
            // 11 and above and path_0 below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/BuddyImages");
            } else {

                dir = new File(getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? R.string.path : R.string.path_0), getString(R.string.stokage_externe_images));

            }

            if (dir.exists()) {
                // The listFiles result is copied into the files field, which the yes handler walks
                // later. Example: a folder with 3 images shows the confirmation dialog, while an
                // empty or missing folder only shows the list_vide toast and no dialog.
                File[] f = new File(String.valueOf(dir)).listFiles();
                files = new ArrayList<>(Arrays.asList(f));

                if (files.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.list_vide), Toast.LENGTH_LONG).show();
                } else {
                    text.setText(getResources().getString(R.string.supprimer_tous_photos));
                    myDialog.show();
                    app.startBlur(this, parent);
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.list_vide), Toast.LENGTH_LONG).show();
            }

        } else if (message.equals(deconnect_compe)) {
            text.setText(getResources().getString(R.string.confirm_deconnexion));
            // FLAG_NOT_FOCUSABLE stops the dialog window from taking input focus, so the activity
            // window keeps focus while the disconnect prompt is shown.
            myDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );
            myDialog.show();

            app.startBlur(this, parent);

        }

        // The yes handler checks message again, so one listener serves both cases. For pictures,
        // each file in the snapshot goes to AdapterGalerie.deleteFile and only successes are
        // logged; the toast appears whatever the individual results were.
        oui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (message.equals(deleteFiles)) {
                    for (int i = 0; i < files.size(); i++) {
                        if (AdapterGalerie.deleteFile(files.get(i))) {
                            Log.d("delete", "item deleted");
                        }
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.list_supprimee), Toast.LENGTH_LONG).show();
                } else if (message.equals(deconnect_compe)) {
                    // Disconnecting empties the five local tables, then starts LoginActivity with
                    // CLEAR_TASK and NEW_TASK. This removes the whole existing task, so back
                    // cannot return to these screens.
                    dbManager.open();
                    dbManager.deleteData("user");
                    dbManager.deleteData("organisme");
                    dbManager.deleteData("agora_compte");
                    dbManager.deleteData("device");
                    dbManager.deleteData("tablette");
                    dbManager.close();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();


                }
                // Both branches end by clearing the blur and dismissing, so the panel is never
                // left blurred after yes.
                app.deleteBlur(parent);
                myDialog.dismiss();
            }
        });

        non.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No only closes the dialog; nothing is deleted, and files keeps its snapshot
                // until the next askOption call.
                app.deleteBlur(parent);
                myDialog.dismiss();
            }
        });
    }

    /**
     * Tap counter for the version row. It is reset to 0 by the eighth tap, by the dev-mode back
     * button and by saveConfiguration.
     */
    private int myBuddyAppVersionClick = 0;

    /**
     * On a press, the raw screen position is tested against each child of parent, and every child
     * whose bounds do not contain it calls finish and removes the blur. Returning false leaves the
     * event free for other listeners.
     */
    private View.OnTouchListener onTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                int x = (int) m.getRawX();
                int y = (int) m.getRawY();

                if (m.getAction() == MotionEvent.ACTION_DOWN) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        // The comparisons are strict, so a point exactly on a child's edge counts
                        // as outside that child.
                        boolean intersectChild = (x > child.getLeft()) && (x < child.getRight()) && (y > child.getTop()) && (y < child.getBottom());
                        if (!intersectChild) {
                            finish();
                            app.deleteBlur(parent);
                        }
                    }

                }
                return false;
            }
        };
    }

    /**
     * Handles broadcast strings from BuddyApp. The checks are independent ifs rather than an else
     * chain, so one message can match several of them. UI changes go through runOnUiThread so they
     * run on the main thread whichever thread delivers the message.
     */
    @Override
    public void update(String message) {
        // Uses contains, not equals: any message with refresh_finish inside closes the screen.
        if (message != null && message.contains("refresh_finish")) finish();
        if (message != null && message.equals("changeDetected")) {
            // Skipped while finishing, so no seek-bar update is queued for a closing screen.
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getVolume uses the same stream choice as onCreate, so the bar tracks the
                        // SCO stream while SCO is on.
                        seek.setProgress(getVolume());
                    }
                });
            }
        }



        // Matches the exact string and hides the button while the upload runs, mirroring the
        // persisted progressSendLogs state read in onCreate.
        if (message.equals("startProgressSendLogs")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btn_sendLogs.setVisibility(View.GONE);
                    progressBar_sendLogs.setVisibility(View.VISIBLE);

                }
            });
        }

        // The two error keys match anywhere in the message, so error strings with extra detail
        // also bring back the send button.
        if (message.contains("APILogTokenError") || message.contains("APILogException") || message.equals("endProgressSendLogs")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar_sendLogs.setVisibility(View.GONE);
                    btn_sendLogs.setVisibility(View.VISIBLE);
                }
            });

        }

        //check Allow auto Detection
        if (message.contains("ModeDecrochage")) {
            Log.d("OBU", "checkAndUpdateAvailabilityOfCallOptions: " + message);

            // The expected format is ModeDecrochage;status;channel. Example:
            // "ModeDecrochage;true;ch1" gives status "true" and channel "ch1".
            String status = message.split(";")[1];
            String channel = message.split(";")[2];

            //check if current message relates to the current tablet
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkAndUpdateAvailabilityOfCallOptions(status, channel);
                }
            });

        }

    }

    /**
     * Applies an availability update only when channel matches the current device's channel, and
     * ignores messages for other channels. It requires app.getDevice() to be non-null, because
     * both the log line and the comparison call it.
     */
    private void checkAndUpdateAvailabilityOfCallOptions(String status, String channel) {

        Log.d("OBU", "checkAndUpdateAvailabilityOfCallOptions: " + channel + " -> " +  app.getDevice().getChannel());

        if (channel.equals(app.getDevice().getChannel())) {
            //channel is the current one
            Log.d("OBU", "checkAndUpdateAvailabilityOfCallOptions: inside IF which means true");
            // Only the exact lowercase string "true" allows auto-connect; "True", "1" or anything
            // else stores false.
            app.setAutoConnectAllowed(status.equals("true") ? true : false);

        }
    }


    /**
     * Same stream choice as the start-up code in onCreate: Bluetooth SCO volume while SCO is on,
     * music volume otherwise. update() uses it to resync the seek bar on changeDetected.
     */
    public int getVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isBluetoothScoOn()) {
            return audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        } else {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        }


    }

    /**
     * Returns the versionName of this package from PackageManager. On NameNotFoundException the
     * error text is written through app.insertLog with the system error constants.
     */
    public String getVersionMyBuddyApp(){
        PackageInfo pInfo = null;
        try {
            pInfo = MenuOptions.this.getPackageManager().getPackageInfo(MenuOptions.this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            String error  = "Erreur lors de récupération de la version MyBuddyApp : "+e.getMessage();
            app.insertLog(error,Constants.SEVERITE_ERROR_NameNotFoundException,Constants.TYPE_SYSTEM,Constants.TAG_SYSTEM_ERROR);
        }
        return pInfo.versionName;
    }

    /**
     * Hides the system UI again, sets this activity as current again and removes any blur, so the
     * panel comes back full screen and unblurred each time it resumes.
     */
    @Override
    protected void onResume() {
        Log.d("OBU", "onResume | MenuOption");

        app.hideSystemUI(this);
        super.onResume();
        app.setCurrentActivity(this);
        app.deleteBlur(parent);

    }

    /**
     * Dismisses the app-level alertDialog if it is showing and resets the advanced-parameters
     * flag, so the next opening starts with it off. It also unregisters the observer added in
     * onCreate, so update() is no longer called for this destroyed instance.
     */
    @Override
    protected void onDestroy() {
        Log.d("OBU", "onDestroy | MenuOptions");
        super.onDestroy();
        if (app.alertDialog != null)
            if (app.alertDialog.isShowing()) app.alertDialog.dismiss();

        paramsAvances.setImageDrawable(getResources().getDrawable(R.mipmap.advanced_settings_off));
        app.setAdvancedParamsActived(false);
        app.deleteBlur(parent);
        app.removeObserver(this);

    }

    /**
     * Each time the window regains focus, for example after a dialog closes, the system bars are
     * hidden again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) app.hideSystemUI(this);

    }

    /**
     * Looks up and wires the dev-mode views. Back discards edits and returns to the main layout,
     * save persists through saveConfiguration, and each field moves its cursor to the end when it
     * gains focus.
     */
    private void initialization(){


        parent_devmode = findViewById(R.id.mainLayout_dev_mode);
        btnBack = findViewById(R.id.settings_icon_lyt_dev_mode);
        titleConfiguration = findViewById(R.id.titleConfiguration);
        saveImg = findViewById(R.id.save_icon);
        editTxt_apiUrl = findViewById(R.id.editText_api_url);
        editTxt_refreshToken = findViewById(R.id.editText_refresh_toekn);
        editTxt_clientSecret = findViewById(R.id.editText_client_secret);
        editTxt_clientID = findViewById(R.id.editText_client_id);
        editTxt_logsUrl = findViewById(R.id.editText_logs_url);
        editTxt_typeDevice = findViewById(R.id.editText_type_device);
        editTxt_organismeFabricant = findViewById(R.id.editText_organisme_fabricant);
        editTxt_model = findViewById(R.id.editText_model);
        editTxt_tempsRefresh = findViewById(R.id.editText_temps_refresh);
        editTxt_MailSender = findViewById(R.id.editText_mail_sender);
        editTxt_MailDestination = findViewById(R.id.editText_mail_destination);
        editTxt_Username = findViewById(R.id.editText_username);
        editTxt_UsernamePassword = findViewById(R.id.editText_username_password);
        editTxt_MailSmtpHost = findViewById(R.id.editText_mail_smtp_host);
        editTxt_MailSmtpPort = findViewById(R.id.editText_mail_smtp_port);
        //text views
        txt_apiUrl = findViewById(R.id.txt_api_url);
        txt_refreshToken = findViewById(R.id.txt_refresh_token);
        txt_clientSecret = findViewById(R.id.txt_client_secret);
        txt_clientID = findViewById(R.id.txt_client_id);
        txt_logsUrl = findViewById(R.id.txt_logs_url);
        txt_typeDevice = findViewById(R.id.txt_type_device);
        txt_organismeFabricant = findViewById(R.id.txt_organisme_fabricant);
        txt_model = findViewById(R.id.txt_model);
        txt_tempsRefresh = findViewById(R.id.txt_temps_refresh);
        txt_MailSender = findViewById(R.id.txt_mail_sender);
        txt_MailDestination = findViewById(R.id.txt_mail_destination);
        txt_Username = findViewById(R.id.txt_username);
        txt_UsernamePassword = findViewById(R.id.txt_username_password);
        txt_MailSmtpHost = findViewById(R.id.txt_mail_smtp_host);
        txt_MailSmtpPort = findViewById(R.id.txt_mail_smtp_port);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resetting the counter means eight new taps are needed to reopen dev mode.
                myBuddyAppVersionClick = 0;
                parent_devmode.setVisibility(View.GONE);
                parent.setVisibility(View.VISIBLE);
                // Refilling the fields from stored params throws away anything typed but not
                // saved.
                setTextAndFont();
            }
        });

        saveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveConfiguration();
            }
        });

        // problème de cursor qui ne positionne pas à la fin du text après initialisation du text
        editTxt_apiUrl.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_apiUrl.setSelection(editTxt_apiUrl.getText().length());
        });

        editTxt_refreshToken.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_refreshToken.setSelection(editTxt_refreshToken.getText().length());
        });

        editTxt_clientSecret.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_clientSecret.setSelection(editTxt_clientSecret.getText().length());
        });

        editTxt_clientID.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_clientID.setSelection(editTxt_clientID.getText().length());
        });

        editTxt_logsUrl.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_logsUrl.setSelection(editTxt_logsUrl.getText().length());
        });

        editTxt_typeDevice.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_typeDevice.setSelection(editTxt_typeDevice.getText().length());
        });

        editTxt_organismeFabricant.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_organismeFabricant.setSelection(editTxt_organismeFabricant.getText().length());
        });

        editTxt_model.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_model.setSelection(editTxt_model.getText().length());
        });

        editTxt_tempsRefresh.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_tempsRefresh.setSelection(editTxt_tempsRefresh.getText().length());
        });

        editTxt_MailSender.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_MailSender.setSelection(editTxt_MailSender.getText().length());
        });

        editTxt_MailDestination.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_MailDestination.setSelection(editTxt_MailDestination.getText().length());
        });

        editTxt_Username.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_Username.setSelection(editTxt_Username.getText().length());
        });

        editTxt_UsernamePassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_UsernamePassword.setSelection(editTxt_UsernamePassword.getText().length());
        });

        editTxt_MailSmtpHost.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_MailSmtpHost.setSelection(editTxt_MailSmtpHost.getText().length());
        });

        editTxt_MailSmtpPort.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                editTxt_MailSmtpPort.setSelection(editTxt_MailSmtpPort.getText().length());
        });
    }

    /**
     * Applies the asset font to every dev-mode label and field, then overwrites each field with
     * its stored value from app.getStoredParams. Calling it therefore also resets unsaved edits.
     */
    private void setTextAndFont(){

        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/gothic.ttf");
        titleConfiguration.setTypeface(typeface);
        txt_apiUrl.setTypeface(typeface);
        txt_refreshToken.setTypeface(typeface);
        txt_clientSecret.setTypeface(typeface);
        txt_clientID.setTypeface(typeface);
        txt_logsUrl.setTypeface(typeface);
        txt_typeDevice.setTypeface(typeface);
        txt_organismeFabricant.setTypeface(typeface);
        txt_model.setTypeface(typeface);
        txt_tempsRefresh.setTypeface(typeface);
        txt_MailSender.setTypeface(typeface);
        txt_MailDestination.setTypeface(typeface);
        txt_Username.setTypeface(typeface);
        txt_UsernamePassword.setTypeface(typeface);
        txt_MailSmtpHost.setTypeface(typeface);
        txt_MailSmtpPort.setTypeface(typeface);

        editTxt_apiUrl.setTypeface(typeface);
        editTxt_refreshToken.setTypeface(typeface);
        editTxt_clientSecret.setTypeface(typeface);
        editTxt_clientID.setTypeface(typeface);
        editTxt_logsUrl.setTypeface(typeface);
        editTxt_typeDevice.setTypeface(typeface);
        editTxt_organismeFabricant.setTypeface(typeface);
        editTxt_model.setTypeface(typeface);
        editTxt_tempsRefresh.setTypeface(typeface);
        editTxt_MailSender.setTypeface(typeface);
        editTxt_MailDestination.setTypeface(typeface);
        editTxt_Username.setTypeface(typeface);
        editTxt_UsernamePassword.setTypeface(typeface);
        editTxt_MailSmtpHost.setTypeface(typeface);
        editTxt_MailSmtpPort.setTypeface(typeface);

        editTxt_apiUrl.setText(app.getStoredParams(BuddyApp.ParamType.api_url));
        editTxt_refreshToken.setText(app.getStoredParams(BuddyApp.ParamType.refresh_token));
        editTxt_clientSecret.setText(app.getStoredParams(BuddyApp.ParamType.client_secret));
        editTxt_clientID.setText(app.getStoredParams(BuddyApp.ParamType.client_id));
        editTxt_logsUrl.setText(app.getStoredParams(BuddyApp.ParamType.logs_url));
        editTxt_typeDevice.setText(app.getStoredParams(BuddyApp.ParamType.type_device));
        editTxt_organismeFabricant.setText(app.getStoredParams(BuddyApp.ParamType.organisme_fabricant));
        editTxt_model.setText(app.getStoredParams(BuddyApp.ParamType.model));
        editTxt_tempsRefresh.setText(app.getStoredParams(BuddyApp.ParamType.temps_refresh));
        editTxt_MailSender.setText(app.getStoredParams(BuddyApp.ParamType.mail_sender));
        editTxt_MailDestination.setText(app.getStoredParams(BuddyApp.ParamType.mail_destination));
        editTxt_Username.setText(app.getStoredParams(BuddyApp.ParamType.username));
        editTxt_UsernamePassword.setText(app.getStoredParams(BuddyApp.ParamType.username_password));
        editTxt_MailSmtpHost.setText(app.getStoredParams(BuddyApp.ParamType.mail_smtp_host));
        editTxt_MailSmtpPort.setText(app.getStoredParams(BuddyApp.ParamType.mail_smtp_port));
    }

    /**
     * Persists every dev-mode field: a field left empty keeps its stored value, and any other text
     * is stored untrimmed. Both branches store the same values and differ only in what follows. If
     * any of the seven connection fields (api_url, refresh_token, client_secret, client_id,
     * type_device, organisme_fabricant, model) differs from its stored value after trimming, the
     * fields are reloaded and, when a tablet is stored, local data is wiped. Logs URL, refresh
     * time, username and mail fields never cause a wipe.
     */
    private void saveConfiguration(){

        // Debug logging of stored versus entered values and whether they are equal; it has no
        // effect on what is saved.
        Log.d("OBU", "saveConfiguration00: " + app.getStoredParams(BuddyApp.ParamType.api_url));
        Log.d("OBU", "saveConfiguration11: " + editTxt_apiUrl.getText().toString());
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.api_url).equals(editTxt_apiUrl.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.refresh_token).equals(editTxt_refreshToken.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.client_secret).equals(editTxt_clientSecret.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.client_id).equals(editTxt_clientID.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.logs_url).equals(editTxt_logsUrl.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.type_device).equals(editTxt_typeDevice.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.organisme_fabricant).equals(editTxt_organismeFabricant.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.model).equals(editTxt_model.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.temps_refresh).equals(editTxt_tempsRefresh.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.mail_sender).equals(editTxt_MailSender.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.mail_destination).equals(editTxt_MailDestination.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.username).equals(editTxt_Username.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.username_password).equals(editTxt_UsernamePassword.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.mail_smtp_host).equals(editTxt_MailSmtpHost.getText().toString())));
        Log.d("OBU", "saveConfiguration: " + String.valueOf(!app.getStoredParams(BuddyApp.ParamType.mail_smtp_port).equals(editTxt_MailSmtpPort.getText().toString())));
        Log.e("OBU", "saveConfiguration check: "  + app.getStoredParams(BuddyApp.ParamType.api_url) + " -> " + editTxt_apiUrl.getText().toString() + " -> "+ app.getStoredParams(BuddyApp.ParamType.api_url).equals(editTxt_apiUrl.getText().toString()));
        Log.e("OBU", "saveConfiguration check: refresh_token -> "+app.getStoredParams(BuddyApp.ParamType.refresh_token).equals(editTxt_refreshToken.getText().toString()));
        Log.e("OBU", "saveConfiguration check: client_secret -> "+app.getStoredParams(BuddyApp.ParamType.client_secret).equals(editTxt_clientSecret.getText().toString()));
        Log.e("OBU", "saveConfiguration check: "  + app.getStoredParams(BuddyApp.ParamType.client_id)  + " -> " + editTxt_clientID.getText().toString() + " -> "+app.getStoredParams(BuddyApp.ParamType.client_id).equals(editTxt_clientID.getText().toString()));
        Log.e("OBU", "saveConfiguration check: "  + app.getStoredParams(BuddyApp.ParamType.type_device)  + " -> " + editTxt_typeDevice.getText().toString() + " -> "+app.getStoredParams(BuddyApp.ParamType.type_device).equals(editTxt_typeDevice.getText().toString()));
        Log.e("OBU", "saveConfiguration check: "  + app.getStoredParams(BuddyApp.ParamType.organisme_fabricant)  + " -> " + editTxt_organismeFabricant.getText().toString() + " -> "+app.getStoredParams(BuddyApp.ParamType.organisme_fabricant).equals(editTxt_organismeFabricant.getText().toString()));
        Log.e("OBU", "saveConfiguration check: "  + app.getStoredParams(BuddyApp.ParamType.model)  + " -> " + editTxt_model.getText().toString() + " -> "+app.getStoredParams(BuddyApp.ParamType.model).equals(editTxt_model.getText().toString()));

        //if any API or device setting is modified then delete all data
        if( app.getStoredParams(BuddyApp.ParamType.api_url).trim().equals(editTxt_apiUrl.getText().toString().trim())
                && (app.getStoredParams(BuddyApp.ParamType.refresh_token).trim().equals(editTxt_refreshToken.getText().toString().trim())
                    && app.getStoredParams(BuddyApp.ParamType.client_secret).trim().equals(editTxt_clientSecret.getText().toString().trim())
                    && app.getStoredParams(BuddyApp.ParamType.client_id).trim().equals(editTxt_clientID.getText().toString().trim())
                    && app.getStoredParams(BuddyApp.ParamType.type_device).trim().equals(editTxt_typeDevice.getText().toString().trim())
                    && app.getStoredParams(BuddyApp.ParamType.organisme_fabricant).trim().equals(editTxt_organismeFabricant.getText().toString().trim())
                    && app.getStoredParams(BuddyApp.ParamType.model).trim().equals(editTxt_model.getText().toString().trim()))){
            // Unchanged case. Example: stored api_url "abc" and field text "abc " are equal after
            // trimming, so this branch runs, yet the stored value becomes "abc " because the
            // untrimmed text is what is saved.
            app.storeparam("api_url", editTxt_apiUrl.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.api_url) : editTxt_apiUrl.getText().toString());
            app.storeparam("refresh_token", editTxt_refreshToken.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.refresh_token) : editTxt_refreshToken.getText().toString());
            app.storeparam("client_secret", editTxt_clientSecret.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.client_secret) : editTxt_clientSecret.getText().toString());
            app.storeparam("client_id", editTxt_clientID.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.client_id) : editTxt_clientID.getText().toString());
            app.storeparam("logs_url", editTxt_logsUrl.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.logs_url) : editTxt_logsUrl.getText().toString());
            app.storeparam("type_device", editTxt_typeDevice.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.type_device) : editTxt_typeDevice.getText().toString());
            app.storeparam("organisme_fabricant", editTxt_organismeFabricant.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.organisme_fabricant) : editTxt_organismeFabricant.getText().toString());
            app.storeparam("model", editTxt_model.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.model) : editTxt_model.getText().toString());
            app.storeparam("temps_refresh", editTxt_tempsRefresh.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.temps_refresh) : editTxt_tempsRefresh.getText().toString());
            app.storeparam("mail_sender", editTxt_MailSender.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.mail_sender) : editTxt_MailSender.getText().toString());
            app.storeparam("mail_destination", editTxt_MailDestination.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.mail_destination) : editTxt_MailDestination.getText().toString());
            app.storeparam("username", editTxt_Username.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.username) : editTxt_Username.getText().toString());
            app.storeparam("username_password", editTxt_UsernamePassword.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.username_password) : editTxt_UsernamePassword.getText().toString());
            app.storeparam("mail_smtp_host", editTxt_MailSmtpHost.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.mail_smtp_host) : editTxt_MailSmtpHost.getText().toString());
            app.storeparam("mail_smtp_port", editTxt_MailSmtpPort.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.mail_smtp_port) : editTxt_MailSmtpPort.getText().toString());
        } else {
            // Changed case. Example: clearing the client_id field makes the comparison fail
            // (stored text against ""), so this branch runs. The empty field then keeps the old
            // client_id, but the data wipe below still happens when a tablet is stored.
            app.storeparam("api_url", editTxt_apiUrl.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.api_url) : editTxt_apiUrl.getText().toString());
            app.storeparam("refresh_token", editTxt_refreshToken.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.refresh_token) : editTxt_refreshToken.getText().toString());
            app.storeparam("client_secret", editTxt_clientSecret.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.client_secret) : editTxt_clientSecret.getText().toString());
            app.storeparam("client_id", editTxt_clientID.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.client_id) : editTxt_clientID.getText().toString());
            app.storeparam("logs_url", editTxt_logsUrl.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.logs_url) : editTxt_logsUrl.getText().toString());
            app.storeparam("type_device", editTxt_typeDevice.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.type_device) : editTxt_typeDevice.getText().toString());
            app.storeparam("organisme_fabricant", editTxt_organismeFabricant.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.organisme_fabricant) : editTxt_organismeFabricant.getText().toString());
            app.storeparam("model", editTxt_model.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.model) : editTxt_model.getText().toString());
            app.storeparam("temps_refresh", editTxt_tempsRefresh.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.temps_refresh) : editTxt_tempsRefresh.getText().toString());
            app.storeparam("mail_sender", editTxt_MailSender.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.mail_sender) : editTxt_MailSender.getText().toString());
            app.storeparam("mail_destination", editTxt_MailDestination.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.mail_destination) : editTxt_MailDestination.getText().toString());
            app.storeparam("username", editTxt_Username.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.username) : editTxt_Username.getText().toString());
            app.storeparam("username_password", editTxt_UsernamePassword.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.username_password) : editTxt_UsernamePassword.getText().toString());
            app.storeparam("mail_smtp_host", editTxt_MailSmtpHost.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.mail_smtp_host) : editTxt_MailSmtpHost.getText().toString());
            app.storeparam("mail_smtp_port", editTxt_MailSmtpPort.getText().toString().isEmpty() ? app.getStoredParams(BuddyApp.ParamType.mail_smtp_port) : editTxt_MailSmtpPort.getText().toString());
            // Reloads the fields from what was just stored, so emptied fields show their kept
            // values again.
            setTextAndFont();
            //delete all data in database
            if (!dbManager.isTabletEmpty()) {
                dbManager.open();
                dbManager.deleteData("user");
                dbManager.deleteData("organisme");
                dbManager.deleteData("agora_compte");
                dbManager.deleteData("device");
                dbManager.deleteData("tablette");
                dbManager.close();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.disconnected), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        // Both branches end back on the main layout with the tap counter reset.
        myBuddyAppVersionClick = 0;
        parent_devmode.setVisibility(View.GONE);
        parent.setVisibility(View.VISIBLE);
    }

    /**
     * The request codes only need to differ, so that onRequestPermissionsResult can tell the
     * Android 13+ media request (PERMISSION_REQ_ID3) from the older storage requests.
     */
    private static final int PERMISSION_REQ_ID = 22;
    private static final int PERMISSION_REQ_ID3 = 111;
    /**
     * Accessed by index in checkSelfPermissions: 0 is write storage, 1 is read storage, 2 is read
     * media images. Reordering the array changes which permission each branch asks for.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * Returns true only when the permissions needed for the picture folder are already granted.
     * Otherwise it requests one missing permission, returns false, and leaves opening the dialog
     * to onRequestPermissionsResult. On Android 13+ only READ_MEDIA_IMAGES is checked; below that,
     * write is checked before read, so each call sends at most one request.
     */
    private boolean checkSelfPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[2])
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[2]}, PERMISSION_REQ_ID3);
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[0])
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[0]}, PERMISSION_REQ_ID);
                return false;
            } else if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[1])
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[1]}, PERMISSION_REQ_ID);
                return false;
            }
        }


        return true;
    }


    // true when the first requested permission was denied, or the request was interrupted and
    // gave no result
    private boolean checkPermission(int[] result) {
        return result.length == 0 || result[0] != PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Each request asks for a single permission, so grantResults[0] is that permission. A denial
     * with code 22 shows need_permissions and logs, and a denial with code 111 shows the Android
     * 11+ message and logs. Every other case, including a grant for either code, falls to the else
     * branch and opens the picture-deletion dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSION_REQ_ID && checkPermission(grantResults)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
                    app.insertLog("Besoin de permissions", Constants.SEVERITE_ERROR_NEED_PERMISSIONS, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                }
            });
        } else if (requestCode == PERMISSION_REQ_ID3 && checkPermission(grantResults)) {
            // An empty result for code 111 passes checkPermission but fails this length check, so
            // no message is shown and the dialog does not open.
            if(grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.need_permissions_android11plus), Toast.LENGTH_LONG).show();
                        app.insertLog("Besoin de permissions", Constants.SEVERITE_ERROR_NEED_PERMISSIONS, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                    }
                });
            }
        } else {

            askOption(deleteFiles);
        }
    }

}
