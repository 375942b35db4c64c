/*
 * Shows this device's UID as text and as a QR code while it is unpaired, alongside a menu, a
 * photos entry and swipe-to-refresh. A swipe starts Demarrage with a verifier extra when the
 * isConnected parameter is true, and an observer message containing refresh_finish closes the
 * screen. Photos need the storage permissions before Android 13 and the media-images permission
 * from Android 13 on, where the notification permission is also requested at start and refusing it
 * closes the screen. The toNextStep flag tells onPause whether the user is moving to another
 * screen or leaving, which decides whether toasts and error messages are cleared.
 */
package com.solritor.main.mybuddyapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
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
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.Constants;
import com.solritor.main.mybuddyapp.utils.ErrorMessage;
import com.solritor.main.mybuddyapp.utils.Toaster;
import com.solritor.main.mybuddyapp.utils.WifiBroadcastreceiver;

import java.io.IOException;

import net.glxn.qrgen.android.QRCode;

/**
 * Activité affichant un code QR de l'UID de l'appareil lorsqu'il n'est pas appairé ; elle permet
 * aussi d'importer des photos.
 */
public class NonAppairee extends Activity implements IDBObserver {
    /**
     * This activity, passed by the anonymous listeners to the application's system-bar helper.
     */
    private Activity act;
    private TextView androidID;
    private TextView nonAppairee;
    private ConstraintLayout connexion;
    private ImageView scan;
    /**
     * Set true by each path here that opens another screen (menu, swipe refresh, photos), so the
     * next onPause keeps the current toast and error message; onPause then resets it to false.
     */
    Boolean toNextStep = false;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Registered for connectivity changes in onResume and unregistered in onPause, so it only
     * listens while this screen is in front.
     */
    private WifiBroadcastreceiver wifiBroadCastReceiver = new WifiBroadcastreceiver();
    BuddyApp app;
    View decorView;
    RelativeLayout parent;
    //Permission Stockage
    private final static String[] REQUESTED_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Request code shared by both storage requests made before Android 13.
     */
    private final static int PERMISSION_REQ_ID = 22;
    /**
     * Request code for the notification permission, asked only from Android 13 on.
     */
    private static final int PERMISSION_REQ_ID2 = 101;
    /**
     * Request code for the media-images permission on Android 13 and later; a grant under this
     * code opens the photos directly.
     */
    private static final int PERMISSION_REQ_ID3 = 111;

    /**
     * Filled in onPause with the error type on display when the user is leaving rather than moving
     * on, and reset to null at each pause.
     */
    ErrorMessage.ErrorType errorType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_appairee);
        act = this;
        app = (BuddyApp) getApplicationContext();
        app.hideSystemUI(this);

        parent = findViewById(R.id.ScrollView01);
        decorView = getWindow().getDecorView();
        // Same immersive handling as onWindowFocusChanged: whenever the bars reappear, the flags
        // from hideSystemUI are applied again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(visibility==View.SYSTEM_UI_FLAG_VISIBLE) {
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }
            }
        });

        app.setCurrentActivity(act);
        wifiBroadCastReceiver.setAct(getApplicationContext());
        // Registered so update() receives messages passed through the application; removed again
        // in onDestroy.
        app.registerObserver(this);

        nonAppairee = findViewById(R.id.non_appairee);
        connexion = findViewById(R.id.rubrique_1001_appel_txt);
        scan = findViewById(R.id.scan);
        androidID = findViewById(R.id.android_id);
        swipeRefreshLayout = findViewById(R.id.swipe_container);

        // This screen never enables the entry again.
        connexion.setEnabled(false);

        // The QR code below encodes the same app.getUid() value, so the text and the image show
        // one identifier.
        androidID.setText("UID : " + app.getUid());

        //Générer un code QR à partir de l'UID de l'appareil
        Bitmap qrBuddy = QRCode.from(app.getUid()).bitmap();

        scan.setImageBitmap(qrBuddy);

        // Asked once, at creation; below Android 13 nothing is requested.
        checkNotificationPermission();


        ConstraintLayout menu  = findViewById(R.id.accueil_menu_lyt);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NonAppairee.this, MenuOptions.class);
                startActivity(intent);
                overridePendingTransition(R.anim.lefttoright, R.anim.righttoleft);

                // Opening the menu counts as moving on, so the coming onPause leaves toasts and
                // errors as they are.
                toNextStep = true;
                app.startBlur(NonAppairee.this, parent);
            }
        });


        // This local photos entry is a different view from the connexion field; it opens the
        // photos. The field keeps the call entry, which stays disabled.
        ConstraintLayout photos  = findViewById(R.id.rubrique_1001_photo_txt);
        photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a permission is missing, checkSelfPermissions starts a request and returns
                // false. On Android 13 and later, a grant then opens the photos from
                // onRequestPermissionsResult. On older versions the storage result only reacts to
                // a denial, so after a grant the entry is tapped again.
                if (checkSelfPermissions()) {
                    navigateToPhotos();
                }
            }
        });

        //Refresh au swipe
        refreshData();

    }

    /**
     * Only installs the swipe listener and is called once from onCreate; the connection check
     * itself runs on each swipe.
     */
    private void refreshData(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The parameter is compared with the string true; any other value leads to the
                // connection message instead.
                if(app.getparam("isConnected").equals("true")){
                    Intent intent = new Intent(getApplicationContext(), Demarrage.class); //Démarrage de l'activité de base
                    intent.putExtra("verifier","verifier");
                    startActivity(intent);
                    // The spinner is stopped in both branches, so a swipe never leaves it running.
                    swipeRefreshLayout.setRefreshing(false);
                    toNextStep = true;
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_connexion),Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Logs the stop, clears the toast and the error message, and finishes; System.exit(0) then
        // ends the whole process, not only this screen.
        app.insertLog("Arrêt de l'application MyBuddyApp",Constants.SEVERITE_OK,Constants.TYPE_SYSTEM,Constants.TAG_APP_STOP);
        Toaster.get().cancelToast();
        ErrorMessage.hideErrorMessage();
        finish();
        System.exit(0);
    }

    @Override
    protected void onResume() {
        app.hideSystemUI(this);
        super.onResume();
        app.setCurrentActivity(act);
        wifiBroadCastReceiver.setAct(getApplicationContext());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on each resume and unregistered on each pause, so registrations stay paired.
        registerReceiver(wifiBroadCastReceiver, intentFilter);
        app.deleteBlur(parent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiBroadCastReceiver);

        // Cleared first so that a pause toward another screen leaves no saved error.
        this.errorType = null;

        if(!toNextStep) {
            //Remove toast
            Toaster.get().cancelToast();

            //Sauvegarde de l'erreur
            this.errorType = ErrorMessage.getCurrentErrorType();
            ErrorMessage.hideErrorMessage();

        }
        // Reset so the next pause counts as leaving unless a navigation sets the flag again.
        toNextStep = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the application's shared dialog if it is still showing, so it does not outlive
        // this screen.
        if(app.alertDialog!=null){
            if(app.alertDialog.isShowing())
                app.alertDialog.dismiss();
        }
        app.removeObserver(this);
    }

    //This snippet hides the system bars.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
        }
    }

    @Override
    public void update(String msg) throws IOException {
        // Null messages are ignored; any message containing refresh_finish, even inside a longer
        // string, closes this screen.
        if (msg != null) {
            if (msg.contains("refresh_finish")) {
                finish();
            }
        }
    }

    /**
     * Check if Permission to store data on android Tablet is allowed
     * @return true if it is allowed, false otherwise
     */
    private boolean checkSelfPermissions() {
        // From Android 13 only READ_MEDIA_IMAGES (index 2) is checked. Before that, write (index
        // 0) and read (index 1) are checked in turn, only the first missing one is requested per
        // call, and both use PERMISSION_REQ_ID. It returns true only when nothing needed is
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[2]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[2]}, PERMISSION_REQ_ID3);
                return false;
            }
            return true;
        } else {
            if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[0]}, PERMISSION_REQ_ID);
                return false;
            } else if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[1]}, PERMISSION_REQ_ID);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * @return true if the first requested permission was denied
     */
    private boolean checkPermission(int[] grantResults) {

        // Only the first result counts: for example {PERMISSION_DENIED} gives true, while an empty
        // array, as from an interrupted request, gives false.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void checkNotificationPermission() {
        // Below Android 13 the notification permission is not requested at runtime, so nothing
        // happens there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, REQUESTED_PERMISSIONS[3]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{REQUESTED_PERMISSIONS[3]}, PERMISSION_REQ_ID2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code has its own handling. A storage denial shows a message and logs it, a
        // notification denial also closes the screen, and the media result either warns or opens
        // the photos.
        if (requestCode == PERMISSION_REQ_ID) {
            if (checkPermission(grantResults)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
                        app.insertLog("Besoin de permissions", Constants.SEVERITE_ERROR_NEED_PERMISSIONS, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                    }
                });
            }
        } else if (requestCode == PERMISSION_REQ_ID2) {
            if (checkPermission(grantResults)) {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.need_notifpermission) + " " + Manifest.permission.POST_NOTIFICATIONS, Toast.LENGTH_LONG).show();
                            app.insertLog("Besoin de permissions  " + Manifest.permission.POST_NOTIFICATIONS, Constants.SEVERITE_ERROR_NEED_PERMISSIONS, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                        }
                    });
                    // Refusing notifications finishes this screen once the message has been queued
                    // on the UI thread.
                    finish();
                }
            }
        }else if (requestCode == PERMISSION_REQ_ID3) {
            // An empty result, as from an interrupted request, does nothing; the user can tap the
            // photos entry again.
            if (grantResults.length > 0) {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.need_permissions_android11plus), Toast.LENGTH_LONG).show();
                            app.insertLog("Besoin de permissions", Constants.SEVERITE_ERROR_NEED_PERMISSIONS, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
                        }
                    });
                } else {
                    //Permission accordée
                    navigateToPhotos();
                }
            }
        }
    }

    private void navigateToPhotos(){
        Intent intent = new Intent(getApplicationContext(), Gallerie.class);
        // Both values are set before startActivity, so Gallerie can read them when it starts.
        intent.putExtra("NoCall", true);
        app.storeparam("isFromActivityPhotoProfile","false");

        startActivity(intent);
        // Counts as moving on, so the coming onPause keeps toasts and errors.
        toNextStep = true;

    }
}
