package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.adapters.BleDeviceAdapter;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.MinttiDevice;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Activité qui permet de choisir le Mintti que l'on souhaite connecter au robot
public class ListMintti extends Activity implements View.OnClickListener, IDBObserver {
    private Activity act;
    BuddyApp app;
    private List<MinttiDevice> deviceList = new ArrayList<>();
    String receivedList;
    View decorView;
    ConstraintLayout mainLayout, mintiiDevicesPalette;
    LinearLayout ll_loading;
    private RecyclerView recyclerView;
    private BleDeviceAdapter deviceAdapter;
    LoadingDialog loadingDialog;
    String TAG = "MINTTI";
    private ProgressDialog progressDialog;
    /**
     * True only while a scan started by this instance is running. It blocks a second swipe scan
     * and decides whether onDestroy sends "health:stopScan".
     */
    private boolean scanning = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    TextView tv_no_mintti;
    Button btn_test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_mintti);

        Log.v(TAG, "ListMintti | onCreate");
        // On adapte la taille de la fenêtre
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // The transparent background and the click-to-close on the main layout make this window
        // behave like a dialog over the previous screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        act = this;
        app = (BuddyApp)getApplicationContext();
        app.setCurrentActivity(act);
        // Registration is paired with removeObserver in onDestroy. Without that, finished
        // instances would keep receiving messages.
        app.registerObserver(this);

        // On récupér les informations de l'activité précédente
        Intent i = getIntent();
        receivedList = i.getStringExtra("list");
        String isScanning = i.getStringExtra("scan");

        // The "list" extra is absent when the screen opens to scan, and present when it is
        // reopened to show scan results.
        if (receivedList != null) {
            Log.v("MINTII", "List Mintii | v = " + getIntent().getExtras().getString("list"));
        }

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A visibility of 0 means the system bars have come back, so they are hidden again
                // straight away.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                {
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }
            }
        });

        mainLayout = findViewById(R.id.mintiilist_lyt);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initViews();
        // A missing "scan" extra is treated the same as "true", so a plain launch always starts a
        // scan.
        if (isScanning != null) {
            if (isScanning.contentEquals("true")) { // que s'il s'agit d'un scan on affiche le dialogue de progression pour le scan
                    app.notifyObservers("health:startScan");
                    showProgressDialog();
                    scanning = true;
            } else {
                    Log.v(TAG, "List Mintti -> OnCreate -> Scan = False ");
                    Log.v(TAG, "List Mintti -> OnCreate -> Liste Des devices = " + receivedList + " -> Taille : " + receivedList.length());
                    if (receivedList != null) {
                        String lastConnectedMintti = app.getparam("lastConnectedMintti");
                        Log.v(TAG, "List Mintti -> OnCreate -> Last Connected Mintti = " + lastConnectedMintti);

                        // Si on a un string qui contient la liste des mintti trouvés
                        // et s'il contient + d'1 élément alors on lance la connexion au dernier Mintti connecté
                        if (receivedList.length() > 1) {
                            app.storeparam("tempMinttiMac", lastConnectedMintti);
                            app.notifyObservers("connectToMinttiDevice;" + lastConnectedMintti);
                        }
                    }
            }
        } else {
            app.notifyObservers("health:startScan");
            scanning = true;
            showProgressDialog();
        }
    }

    @Override
    public void recreate() {
        super.recreate();
        Log.d("ListMintii", "recreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ListMintii", "onResume");
        app.hideSystemUI(this); // impose le UI screen hide
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("ListMintii", "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ListMintii", "onDestroy");
        app.removeObserver(this);
        // Only a scan started by this instance is stopped. When the scan ended normally, update()
        // has already reset the flag.
        if (scanning) {
            app.notifyObservers("health:stopScan");
        }
        dismissProgressDialog();

    }

    private void initViews() {
        ll_loading = findViewById(R.id.alm_ll_loading_message);
        recyclerView = findViewById(R.id.alm_recyclerView);
        tv_no_mintti = findViewById(R.id.alm_tv_no_mintti);
        swipeRefreshLayout = findViewById(R.id.alm_swipe_refresh_layout);

        // The RecyclerView only gets a layout manager and adapter when a list was received. In
        // scan mode it stays empty until the results screen replaces this one.
        if (receivedList != null) { // pour sécuriser l'ouverture de la liste quand le string est null
            deviceList = processMinttiDevices(receivedList); // on effectue un traitement sur la liste reçue pour la transformer en liste de MinttiDevice
            Log.d(TAG, "List Mintti | Liste a afficher = "+ deviceList);

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
            deviceAdapter = new BleDeviceAdapter(getApplicationContext(), deviceList);
            recyclerView.setAdapter(deviceAdapter);
            deviceAdapter.notifyDataSetChanged();
        }

        // on ajoute une action sur le refresh layout
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { // si on effectu un swipe on relance le scan
                // Swipes during a running scan are ignored, so at most one scan is requested at a
                // time.
                if (!scanning) {
                    tv_no_mintti.setVisibility(View.GONE);
                    deviceList.clear(); // on nettoie la liste des devices dans l'affichage
                    swipeRefreshLayout.setRefreshing(true);
                    Log.d(TAG, "onRefresh: Lancement du scan");
                    showProgressDialog();
                    app.notifyObservers("health:startScan");
                    scanning = true;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    ////////////////////////////////////////
    // Methodes de l'Observateur
    @Override
    public void update(String message) throws IOException {
        Log.i(TAG, "LIST MINTTI | UPDATE | " + message);

        // Messages are ";"-separated. The first field is the command and the second, when present,
        // carries data such as the found device list or "empty".
        String[] messageParts = message.split(";");

        if (messageParts[0].equalsIgnoreCase("endOfMinttiScan")) {
            // The views are touched on the UI thread: the robot's message comes on another one.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog(); // On vire la boite de dialogue
                    swipeRefreshLayout.setRefreshing(false); // on termine l'animation du refresh
                    // This is reset before finish() below so that onDestroy does not send a stop for a
                    // scan that has already ended.
                    scanning = false; // on a terminé le scan
                    Log.i(TAG, "LIST MINTTI | UPDATE | END SCAN : " + message);
                    // fin du scan donc on vérifie si des devices ont été renvoyés
                    if (!messageParts[1].contentEquals("empty")) {
                        Log.i(TAG, "LIST MINTTI | UPDATE | END SCAN | Des devices ont été renvoyés");
                        // on a des devices, on va affichr la liste correspondantes
                        Intent intent = new Intent(ListMintti.this, ListMintti.class);
                        intent.putExtra("list", messageParts[1]); // liste des mintti trouvés
                        intent.putExtra("scan", "false"); // le scan est false, ce n'est pas un scan mais l'affichage de la liste
                        startActivity(intent);
                        finish();
                    } else { // pas de mintti trouvés, on affiche la zone de texte avec la phrase "aucune montii trouvée"
                        Log.i(TAG, "LIST MINTTI | UPDATE | END SCAN | Aucun device n'a été renvoyé");
                        tv_no_mintti.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false); // on termine l'animation du refresh
                        Toast.makeText(ListMintti.this, "Aucun Mintti n'a été trouvé", Toast.LENGTH_SHORT).show();
                    }
                }
            } );
        }

        // The whole message is compared here, not just its first field, so "minttiStatusConnected"
        // must arrive with no parameters.
        if (message.equalsIgnoreCase("minttiStatusConnected")) {
            Log.i(TAG, "LIST MINTTI | UPDATE | minttiStatusConnected" );
            app.setMinttiDeviceConnected(true);
            // The MAC being tried is kept under "tempMinttiMac". It becomes "lastConnectedMintti"
            // only once the connection is confirmed.
            app.storeparam("lastConnectedMintti", app.getparam("tempMinttiMac"));
            finish();
            startActivity(new Intent(this, PaletteSante.class));
        }

        if (messageParts[0].equalsIgnoreCase("minttiConnectionFailed")) {
            Log.i(TAG, "LIST MINTTI | UPDATE | Echec de la connexion au Mintti");
            // The Toast is posted to the UI thread so it can be shown whichever thread delivers
            // the message.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ListMintti.this,"Echec de la connexion au Mintti, veuillez rafraichir la liste !",Toast.LENGTH_SHORT).show();
                }
            } );
        }

        // Also sent by this screen's own progress dialog key listener, which makes a key press
        // close the activity.
        if (message.equals("CLOSE_MinttiActivity")) { // requète envoyée pour fermer l'activité
            Log.w(TAG, "update(" + message + ")");
            finish();
        }
    }


    ////////////////////////////////////////
    // Methodes utiles
    private List<MinttiDevice> processMinttiDevices(String list) {
        Log.v(TAG, "Methode processMinttiDevices: liste avant traitement -> " + list);
        deviceList.clear();
        List<MinttiDevice> finalList = new ArrayList<MinttiDevice>();
        // For example, "a&b&c/d&e&f" splits into two entries, which become two MinttiDevice
        // objects.
        String[] listToSeparate = list.split("/"); // On récupère tous les devices
        for (String devices : listToSeparate) {
            String[] deviceDetails = devices.split("&"); // On récupère les détails de chaque device
            finalList.add(new MinttiDevice(deviceDetails[0], deviceDetails[1], deviceDetails[2]));
        }

        Log.v(TAG, "Méthode processMinttiDevices: liste après traitement -> " + finalList);
        return finalList;
    }

    private void showProgressDialog() {
        Log.v(TAG, "Palette Sante | showProgressDialog");
        // The dialog is built once and reused on later swipe refreshes.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.recherche_mintti));
            progressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled, so the key listener below is the only way out during
            // a scan.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // This fires on every key event the dialog receives. Returning false leaves
                    // the normal key handling in place.
                    app.notifyObservers("health:stopScan"); // arrêt de la recherche sur appui d'une touche
                    app.notifyObservers("CLOSE_MinttiActivity");// on ferme l'activité
                return false;
                }
            });
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        Log.v(TAG, "Palette Sante | dismissProgressDialog");
        // The isShowing check makes this a no-op when no dialog was ever shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


}
