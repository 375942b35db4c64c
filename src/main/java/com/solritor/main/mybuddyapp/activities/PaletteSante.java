/*
 * Shows a full-screen, transparent health palette where each vital-sign tile (blood pressure,
 * heart rate, temperature, SpO2, respiratory rate) toggles a measurement on or off, and offers a
 * full-report button once any result is held. Requests go out as strings through the application's
 * notifyObservers, and results come back through update, which this activity receives by
 * registering itself as an observer in onCreate. The latest value of each measure lives in a
 * field, and zero means "no value"; a stop resets it, checkIfToShowFullReportButton reads all six,
 * and fullReport hands them to ResumeSante. A single progress dialog is shown while a measure
 * runs, and any key pressed on it cancels the measure recorded in currentSelectedMeasure. Screen
 * size is read before the views are laid out, because every size and margin is a fraction of the
 * screen's pixel height or width.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.BloodPressureView;

import java.io.IOException;
import java.util.Arrays;

/**
 * Acts as its own click listener for the tiles and the connection button, and as an IDBObserver so
 * the application can push measurement results and close requests to it.
 */
public class PaletteSante  extends Activity implements View.OnClickListener, IDBObserver {

    /**
     * Holds the same object as this, so it can be passed to app methods from inside anonymous
     * listeners.
     */
    private Activity act;
    BuddyApp app;

    private ProgressDialog progressDialog ;
    String TAG = "MINTTI";

    /**
     * View id of the last clicked tile or button, read by the progress dialog's key listener to
     * decide which measure to cancel; the starting 0 matches no case there, so nothing is reset
     * before the first click.
     */
    private int currentSelectedMeasure = 0;

    /**
     * Toggle state per tile, false by default; onClick acts on the old value and then flips it, so
     * false means the next click starts a measure and true means it stops one.
     */
    boolean bloodPressure_checked;
    boolean heartRate_checked;
    boolean temperature_checked;
    boolean spo2_checked;
    boolean respiratoryRate_checked = false;

    DisplayMetrics displayMetrics;
    int height = 0;
    int width = 0;
    /**
     * Latest results per measure, where 0 stands for "no value held";
     * checkIfToShowFullReportButton relies on that convention and fullReport forwards the values
     * unchanged.
     */
    private double systolic = 0.0;
    private double diastolic = 0.0;
    private double bodyTemperature = 0.0;
    private double Sao2 = 0.0;
    private double PaO2 = 0.0;
    private int respiratoryRate = 0;
    private  int heartRate = 0;

    LinearLayout ll_1, ll_2, ll_bp_val ;
    ConstraintLayout cl_1, mainLayout, healthPalette ;

    LinearLayout ll_health_palette_lyt, ll_blood_pressure, ll_heart_rate, ll_temperature, ll_spo2, ll_respiratory_rate, ll_full_report,ll_connectivity_indicator, ll_video_tutorial ;
    ImageView iv_mintti, iv_bloodpressureIcon, iv_heartrateIcon, iv_respiratoryrateIcon, iv_temperatureIcon, iv_spo2Icon,iv_connectivity_indicator;

    TextView tv_systolic_value,tv_diastolic_value, tv_connectivity_status;
    TextView tv_temperature_value, tv_spo2_value, tv_respiratory_rate_value, tv_heart_rate_value, tv_rapportComplet;
    BloodPressureView bloodPressureView ;
    TextView tv_bp, tv_hr, tv_spo2, tv_tp, tv_rr;

    View decorView ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.palette_sante);
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Registers this screen with the application as the current activity and as an observer,
        // so update starts receiving messages from here on; onDestroy undoes the observer
        // registration.
        act = this ;
        app = (BuddyApp) getApplicationContext();
        app.setCurrentActivity(act);
        app.registerObserver(this);

        // Must run before initViews, because every size computed there multiplies height or width,
        // and both are still 0 until getDisplayMetrics fills them.
        displayMetrics = new DisplayMetrics();
        getDisplayMetrics();

        decorView = getWindow().getDecorView();
        // Whenever the system bars become visible again, they are hidden at once by applying the
        // flags returned by app.hideSystemUI.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                {
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }
            }
        });

        mainLayout = findViewById(R.id.health_lyt) ;
        // Tapping the outer layout closes the palette; the tiles have their own listeners, so
        // clicks on them are handled by onClick instead.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initViews();

    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Hides the system bars again each time the activity returns to the foreground, since the
        // listener in onCreate only reacts to visibility changes.
        app.hideSystemUI(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Asks for the device to be disconnected before unregistering, so that observers still
        // receive this message; afterwards no further update calls reach this destroyed activity.
        app.notifyObservers("health:disconnect");
        app.removeObserver(this);
        dismissProgressDialog();
    }

    /**
     * Looks up every view, wires the tiles to onClick and sizes them from the screen metrics, then
     * picks text sizes depending on whether the device is a tablet.
     */
    private void initViews() {

        iv_mintti = findViewById(R.id.health_iv_mintti) ;

        ll_connectivity_indicator = findViewById(R.id.health_ll_btn_connected) ;
        iv_connectivity_indicator = findViewById(R.id.health_iv_connection_indicator) ;
        iv_connectivity_indicator.setImageDrawable(getDrawable(R.drawable.tealcircle));

        tv_connectivity_status = findViewById(R.id.health_tv_connection_indicator) ;
        tv_connectivity_status.setText(getResources().getString(R.string.mintti_state));

        ll_video_tutorial = findViewById(R.id.health_ll_video_tutorial) ;

        iv_bloodpressureIcon = findViewById(R.id.bloodpressureIcon) ;
        iv_respiratoryrateIcon = findViewById(R.id.respiratoryrateIcon) ;
        iv_temperatureIcon = findViewById(R.id.temperatureIcon) ;
        iv_spo2Icon = findViewById(R.id.spo2Icon) ;
        iv_heartrateIcon = findViewById(R.id.heartrateIcon) ;

        tv_bp = findViewById(R.id.ps_tv_bp);
        tv_hr = findViewById(R.id.ps_tv_hr);
        tv_spo2 = findViewById(R.id.ps_tv_spo2);
        tv_tp = findViewById(R.id.ps_tv_tp);
        tv_rr = findViewById(R.id.ps_tv_rr);

        tv_rapportComplet = findViewById(R.id.tv_rapportComplet);

        tv_heart_rate_value = findViewById(R.id.ps_tv_hr_val);
        tv_spo2_value = findViewById(R.id.ps_tv_spo2_val);
        tv_temperature_value = findViewById(R.id.ps_tv_bt_val);
        tv_respiratory_rate_value = findViewById(R.id.ps_tv_rr_val);

        bloodPressureView = findViewById(R.id.bloodPressureView) ;
        ll_health_palette_lyt = findViewById(R.id.health_ll_palette_lyt) ;
        ll_blood_pressure = findViewById(R.id.health_ll_bloodpressure) ;
        ll_heart_rate = findViewById(R.id.health_ll_heartrate);
        ll_temperature = findViewById(R.id.health_ll_temperature) ;
        ll_spo2 = findViewById(R.id.health_ll_spo2) ;
        ll_respiratory_rate = findViewById(R.id.health_ll_respiratoryrate) ;
        ll_full_report = findViewById(R.id.health_ll_full_report) ;
        ll_blood_pressure.setOnClickListener(this);
        ll_heart_rate.setOnClickListener(this);
        ll_temperature.setOnClickListener(this);
        ll_spo2.setOnClickListener(this);
        ll_respiratory_rate.setOnClickListener(this);
        ll_full_report.setOnClickListener(this);

        tv_systolic_value = findViewById(R.id.health_tv_systolic_value);
        tv_diastolic_value = findViewById(R.id.health_tv_diastolic_value);

        ll_1 = findViewById(R.id.health_ll_1) ;
        ll_2 = findViewById(R.id.health_ll_2) ;
        cl_1 = findViewById(R.id.health_cl_1);
        ll_bp_val = findViewById(R.id.health_ll_bloodpressure_values);

        // Répartition des layouts
        LinearLayout.LayoutParams param = null ;

        // ll1 et ll2 conteneurs principaux des images et posteurs droit
        param = (LinearLayout.LayoutParams) ll_1.getLayoutParams() ;
        // Margins are fractions of the screen height, truncated to whole pixels; for example, with
        // a height of 800, 0.0416*800 = 33.28 gives 33 and 0.0162*800 = 12.96 gives 12.
        param.setMargins((int)(0.0416*height), 0, (int)(0.0162*height), (int)(0.0416*height)) ;
        ll_1.setLayoutParams(param);

        param = (LinearLayout.LayoutParams) ll_2.getLayoutParams() ;
        param.setMargins(0, 0, (int)(0.0162*height), 0) ;
        ll_2.setLayoutParams(param);

        // cl1 conteneur du rapport complet
        int cl1_w =(int)(0.3707*width), cl1_h =(int)(0.6123*height) ;

        // The report container takes 37.07% of the width and 61.23% of the height; for example, on
        // a 1280x800 screen that is 474 by 489 pixels.
        param = (LinearLayout.LayoutParams) cl_1.getLayoutParams() ;
        param.width = cl1_w ;
        param.height = cl1_h ;
        cl_1.setLayoutParams(param);

        // blood pressure groupe
        ConstraintLayout.LayoutParams cparam = null ;
        cparam = (ConstraintLayout.LayoutParams) bloodPressureView.getLayoutParams() ;
        // The blood pressure view is made square, using the smaller side of the container so it
        // fits both ways; for the 1280x800 example this is 474x474.
        cparam.height = cparam.width = Math.min(cl1_w, cl1_h) ;

        bloodPressureView.setLayoutParams(cparam);

        // img mintti
        param = (LinearLayout.LayoutParams) iv_mintti.getLayoutParams() ;
        // Height and width scale independently, so the image's aspect ratio follows the screen's
        // aspect ratio rather than staying fixed.
        param.height = (int)(0.3324*height) ;
        param.width = (int)(0.2059*width) ;
        param.setMargins(0,(int)(0.0416*height),0,0);
        iv_mintti.setLayoutParams(param);

        //param btn_connectivity_status
        param = (LinearLayout.LayoutParams) ll_connectivity_indicator.getLayoutParams() ;
        param.height = (int)(0.1 * height);
        param.width = (int)(0.1958 * width);
        ll_connectivity_indicator.setLayoutParams(param);

        // btn vidéo tutorial
        param = (LinearLayout.LayoutParams) ll_video_tutorial.getLayoutParams() ;
        param.height = (int)(0.1*height);
        param.width = (int)(0.1958*width);
        param.setMargins(0,0,0,(int)(0.0416*height));
        ll_video_tutorial.setLayoutParams(param);

        // btn Blood pressure
        param = (LinearLayout.LayoutParams) ll_blood_pressure.getLayoutParams() ;
        param.height = (int) (0.1*height);
        param.width = (int) (0.2879*width);
        param.setMargins(0, (int)(0.0416*height), 0, (int) (0.0162*height));
        ll_blood_pressure.setLayoutParams(param);

        //param btn heart rate
        param = (LinearLayout.LayoutParams) ll_heart_rate.getLayoutParams() ;
        param.height = (int) (0.1*height) ;
        param.width = (int) (0.1459*width);
        param.setMargins(0,0,0, (int) (0.0162*height));
        ll_heart_rate.setLayoutParams(param);


        // btn spo2
        param = (LinearLayout.LayoutParams) ll_spo2.getLayoutParams() ;
        param.height = (int) (0.1*height) ;
        param.width = (int) (0.2572*width);
        param.setMargins(0,0,0, (int) (0.0162*height));
        ll_spo2.setLayoutParams(param);

        // btn temerature
        param = (LinearLayout.LayoutParams) ll_temperature.getLayoutParams() ;
        param.height = (int) (0.1*height);
        param.width = (int) (0.2303*width);
        param.setMargins(0,0,0,(int) (0.0162*height));
        ll_temperature.setLayoutParams(param);

        // btn respiratory rate
        param = (LinearLayout.LayoutParams) ll_respiratory_rate.getLayoutParams() ;
        param.height = (int) (0.1*height);
        param.width = (int) (0.3071*width);
        param.setMargins(0,0,0,(int) (0.0162*height));
        ll_respiratory_rate.setLayoutParams(param);

        // btn full report
        param = (LinearLayout.LayoutParams) ll_full_report.getLayoutParams() ;
        param.height = (int) (0.1*height);
        param.width =  (int) (0.2600*width) ;
        ll_full_report.setLayoutParams(param);

        // The connection indicator shares onClick with the tiles, and clicking it only sends a
        // disconnect request while a device is reported connected.
        ll_connectivity_indicator.setOnClickListener(this);

        // On non-tablets, labels drop to 13 sp and value texts to 10 sp to fit the smaller tiles;
        // on tablets, only the report and connection labels are enlarged.
        if (!app.isTablet(getApplicationContext())) {

            tv_bp.setTextSize(13f);
            tv_hr.setTextSize(13f);
            tv_rr.setTextSize(13f);
            tv_spo2.setTextSize(13f);
            tv_tp.setTextSize(13f);

            tv_heart_rate_value.setTextSize(10f);
            tv_spo2_value.setTextSize(10f);
            tv_temperature_value.setTextSize(10f);
            tv_respiratory_rate_value.setTextSize(10f);
        }
        else {
            tv_rapportComplet.setTextSize(21f);
            tv_connectivity_status.setTextSize(23f);
        }

    }

    /**
     * Fills displayMetrics from the default display and copies its pixel height and width into the
     * fields that initViews uses for sizing.
     */
    private void getDisplayMetrics() {

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics) ;
        // set height and width pixel values to variables for easy accessibility
        height = displayMetrics.heightPixels; // this returns height of the device
        width = displayMetrics.widthPixels; 	// this returns width of the device
        Log.d(TAG, "Palette Santé | Valeurs d'écran : width = " + width + " height = " + height);


    }

    /**
     * Each measure tile works as a toggle: starting one highlights the tile, sends a
     * "health:get..." request and shows the progress dialog, while stopping one restores the tile,
     * zeroes its stored value, sends the matching "health:stop..." request and hides the dialog.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.health_ll_bloodpressure:

                Log.d(TAG, "Palette Santé | Clic sur le_BP");
                // Recorded before branching so that the progress dialog, if a key is pressed on
                // it, knows which tile to reset.
                currentSelectedMeasure = view.getId();
                // Stopping blood pressure also hides the gauge container and clears both the
                // stored values and the gauge, so a stale reading is not left on screen.
                if(bloodPressure_checked) {

                    ll_blood_pressure.setBackground(getResources().getDrawable(R.drawable.rectangle_long_white));
                    tv_bp.setTextColor(getResources().getColor(R.color.black));
                    cl_1.setVisibility(View.GONE);
                    ll_full_report.setVisibility(View.GONE);
                    bloodPressureView.setSystolic(0);
                    bloodPressureView.setDiastolic(0);
                    systolic = 0;
                    diastolic = 0;
                    app.notifyObservers("health:stopGetBloodPressure");
                    dismissProgressDialog();
                } else {

                    ll_blood_pressure.setBackground(getResources().getDrawable(R.drawable.rectangle_long_teal));
                    tv_bp.setTextColor(getResources().getColor(R.color.white));
                    // The container holding the blood pressure gauge is shown only while that
                    // measure is active.
                    cl_1.setVisibility(View.VISIBLE);
                    ImageViewCompat.setImageTintList(iv_bloodpressureIcon, ContextCompat.getColorStateList(this,R.color.white) );
                    app.notifyObservers("health:getBloodPressure");
                    showProgressDialog();
                }
                // Flipped after the branch, so the branch always acts on the state from before
                // this click.
                bloodPressure_checked = !bloodPressure_checked;
                // Runs after the value was possibly zeroed, so the report button disappears once
                // the last held value is cleared, even though the stop branch above already hid
                // it.
                checkIfToShowFullReportButton();
                break;

            case R.id.health_ll_btn_connected:

                Log.d(TAG, "Palette Santé | Clic sur le_btn statu de connection");
                currentSelectedMeasure = view.getId();
                // A disconnect request is sent only while the application reports a connected
                // device; otherwise the click does nothing beyond recording the id.
                if(app.isMinttiDeviceConnected()){
                    app.notifyObservers("health:disconnect");
                }
                break;

            case R.id.health_ll_full_report:

                currentSelectedMeasure = view.getId();
                // Leaves this screen and opens the report with the values held now, whether or not
                // every measure has a result.
                fullReport();
                break ;

            case R.id.health_ll_heartrate:

                currentSelectedMeasure = view.getId();
                // Stopping heart rate zeroes the stored value but leaves the last number shown in
                // its text view.
                if (heartRate_checked)
                {
                    ll_heart_rate.setBackground(getResources().getDrawable(R.drawable.rectangle_long_white));
                    tv_hr.setTextColor(getResources().getColor(R.color.black));
                    heartRate = 0;
                    app.notifyObservers("health:stopGetHeartRate");
                    dismissProgressDialog();
                }
                else
                {
                    ll_heart_rate.setBackground(getResources().getDrawable(R.drawable.rectangle_long_teal));
                    tv_hr.setTextColor(getResources().getColor(R.color.white));
                    ImageViewCompat.setImageTintList(iv_heartrateIcon, ContextCompat.getColorStateList(this,R.color.white) );
                    app.notifyObservers("health:getHeartRate");
                    showProgressDialog();
                }
                heartRate_checked = !heartRate_checked;
                checkIfToShowFullReportButton();
                break;

            case R.id.health_ll_respiratoryrate:

                currentSelectedMeasure = view.getId();
                if (respiratoryRate_checked)
                {
                    ll_respiratory_rate.setBackground(getResources().getDrawable(R.drawable.rectangle_long_white));
                    tv_rr.setTextColor(getResources().getColor(R.color.black));
                    respiratoryRate = 0;
                    app.notifyObservers("health:stopGetBreathingRate");
                    dismissProgressDialog();

                }
                else
                {
                    ll_respiratory_rate.setBackground(getResources().getDrawable(R.drawable.rectangle_long_teal));
                    tv_rr.setTextColor(getResources().getColor(R.color.white));
                    ImageViewCompat.setImageTintList(iv_respiratoryrateIcon, ContextCompat.getColorStateList(this,R.color.white) );
                    app.notifyObservers("health:getBreathingRate");
                    showProgressDialog();
                }
                respiratoryRate_checked = !respiratoryRate_checked;
                checkIfToShowFullReportButton();
                break;

            case R.id.health_ll_spo2:

                currentSelectedMeasure = view.getId();
                // Unlike heart rate and respiratory rate, stopping SpO2 also clears its displayed
                // text.
                if (spo2_checked){

                    ll_spo2.setBackground(getResources().getDrawable(R.drawable.rectangle_long_white));
                    tv_spo2.setTextColor(getResources().getColor(R.color.black));
                    Sao2 = 0;
                    tv_spo2_value.setText("");
                    app.notifyObservers("health:stopGetSPO2");
                    dismissProgressDialog();
                }
                else{
                    ll_spo2.setBackground(getResources().getDrawable(R.drawable.rectangle_long_teal));
                    tv_spo2.setTextColor(getResources().getColor(R.color.white));
                    ImageViewCompat.setImageTintList(iv_spo2Icon, ContextCompat.getColorStateList(this,R.color.white) );
                    app.notifyObservers("health:getSPO2");
                    showProgressDialog();
                }
                spo2_checked = !spo2_checked;
                checkIfToShowFullReportButton();

                break ;

            case R.id.health_ll_temperature:

                currentSelectedMeasure = view.getId();
                // Stopping temperature clears both the stored value and its displayed text.
                if (temperature_checked){

                    ll_temperature.setBackground(getResources().getDrawable(R.drawable.rectangle_long_white));
                    tv_tp.setTextColor(getResources().getColor(R.color.black));
                    bodyTemperature = 0;
                    tv_temperature_value.setText("");
                    app.notifyObservers("health:stopGetTemperature");
                    dismissProgressDialog();

                }
                else{
                    ll_temperature.setBackground(getResources().getDrawable(R.drawable.rectangle_long_teal));
                    tv_tp.setTextColor(getResources().getColor(R.color.white));
                    ImageViewCompat.setImageTintList(iv_temperatureIcon, ContextCompat.getColorStateList(this,R.color.white) );
                    app.notifyObservers("health:getTemperature");
                    showProgressDialog();
                }
                temperature_checked = !temperature_checked;
                checkIfToShowFullReportButton();
                break ;

        }

    }

    /**
     * Packs the six current values into a bundle under fixed keys ("systolic", "diastolic",
     * "bodyTemperature", "spo2", "heartRate", "respiratoryRate"), which the report screen must
     * read under the same names and types: doubles for the first four, ints for the last two.
     */
    private void fullReport() {

        Bundle bundle = new Bundle();
        bundle.putDouble("systolic", systolic);
        bundle.putDouble("diastolic", diastolic);
        bundle.putDouble("bodyTemperature", bodyTemperature);
        bundle.putDouble("spo2", Sao2);
        bundle.putInt("heartRate", heartRate);
        bundle.putInt("respiratoryRate", respiratoryRate);
        Intent intent = new Intent(this, ResumeSante.class);
        intent.putExtras(bundle);
        // Finishing before starting the report means this palette is not left on the back stack
        // behind it; onDestroy will then send the disconnect request.
        finish();
        startActivity(intent);

    }

    /**
     * Messages are semicolon-separated, with a keyword first and the value in field 1. Measurement
     * keywords are matched with contains, so they may appear anywhere in the text, while the two
     * close messages must match exactly. View changes are posted with runOnUiThread, so this
     * method works from whichever thread the application calls it on.
     */
    @Override
    public void update(final String message) throws IOException {

        Log.d(TAG, "SANTE | Update | message = " + message + "messageContent = " + Arrays.toString(message.split(";"))) ;
        // For example, "hrMeasureResult;72" splits into ["hrMeasureResult", "72"]; a result
        // message without a semicolon leaves no field 1, and reading it throws
        // ArrayIndexOutOfBoundsException.
        final String[] content = message.split(";");

        // The dialog is dismissed as soon as the result arrives, before the posted view updates
        // run.
        if (message.contains("bpMeasureResult")){

            dismissProgressDialog();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                        // The blood pressure value carries two numbers separated by a colon; for
                        // example, "bpMeasureResult;120:80" gives systolic "120" and diastolic
                        // "80".
                        String[] sys_dias = content[1].split(":");

                        String systolic_value = sys_dias[0];
                        String diastolic_value = sys_dias[1];

                    Log.d(TAG, "update: " + systolic_value);
                    Log.d(TAG, "update: " + diastolic_value);

                    systolic = Double.parseDouble(systolic_value);
                    diastolic = Double.parseDouble(diastolic_value);


                    Log.v("MINTTI", "SANTE | Update | bpMeasureResult systolic = " + systolic + " diastolic = " + diastolic);

                    Log.v("MINTTI", "SANTE | Update | bpMeasureResult .. systolic = " + systolic_value + " diastolic = " + diastolic_value);

                    // Integer.valueOf needs whole-number text, so the pair is expected without
                    // decimals; Double.parseDouble above accepts both forms.
                    Log.v("MINTTI", "SANTE | Update | bpMeasureResult en entier systolic = " + Integer.valueOf(systolic_value) + " diastolic = " + Integer.valueOf(diastolic_value));


                    tv_systolic_value.setText(systolic_value);
                    tv_diastolic_value.setText(diastolic_value);

                    if (app.isTablet(getApplicationContext())) {
                        tv_diastolic_value.setTextSize(60f);
                        tv_systolic_value.setTextSize(60f);
                    }


                    bloodPressureView.setSystolic(Integer.valueOf(systolic_value));
                    bloodPressureView.setDiastolic(Integer.valueOf(diastolic_value));
                    // The report button is shown directly and then rechecked; with a nonzero
                    // systolic or diastolic the check keeps it visible.
                    ll_full_report.setVisibility(View.VISIBLE);
                    checkIfToShowFullReportButton();

                }
            });

        }

        if (message.contains("spo2MeasureResult"))
        {
            // Parsed on the calling thread before posting, so the posted runnable reads the field
            // as already updated.
            Sao2 = Double.parseDouble(content[1]);
            dismissProgressDialog();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    tv_spo2_value.setText(Sao2 + " %");
                    checkIfToShowFullReportButton();
                }
            });
        }

        if (message.contains("btMeasureResult"))
        {
            Log.d(TAG, "SANTE | Update | btMeasureResult = " + content[1]);
            bodyTemperature = Double.parseDouble(content[1]);
            dismissProgressDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    tv_temperature_value.setText(String.valueOf(bodyTemperature) + " °C");
                    checkIfToShowFullReportButton();
                }
            });
        }

        if (message.contains("rrMeasureResult"))
        {

            Log.d(TAG, "SANTE | Update | rrMeasureResult = " + content[1]);
            // Respiratory rate and heart rate are parsed as ints, so their text must be a whole
            // number, unlike SpO2 and temperature, which are parsed as doubles.
            respiratoryRate = Integer.parseInt(content[1]);
            dismissProgressDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_respiratory_rate_value.setText(String.valueOf(respiratoryRate) + " cycles");
                    checkIfToShowFullReportButton();
                }
            });

        }

        if (message.contains("hrMeasureResult"))
        {
            Log.d(TAG, "SANTE | Update | hrMeasureResult = " + content[1]);
            heartRate = Integer.parseInt(content[1]);
            dismissProgressDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_heart_rate_value.setText(String.valueOf(heartRate));
                    checkIfToShowFullReportButton();
                }
            });
        }
        // Matched case-insensitively; clears the application's record of the connected device
        // before closing, so other screens see it as disconnected.
        if (message.equalsIgnoreCase("minttiStatusDisconnected"))
        {
            Log.d(TAG, "SANTE | Update | Minti connexion status = " + "Déconnecté");
            app.setMinttiDeviceConnected(false);
            app.setConnectedMinttiDevice(null);

            finish();
        }

        // An exact, case-sensitive match, unlike the disconnect message above; it only closes the
        // screen.
        if (message.equals("CLOSE_MinttiActivity")){
            Log.w(this.TAG, "update(" + message + ")");
            finish();
        }
    }

    /**
     * The report button is hidden only when all six values are zero; any single nonzero value, for
     * example a heart rate of 72 with everything else still 0, makes it visible.
     */
    private void checkIfToShowFullReportButton() {

        Log.d(TAG, "SANTE | Update | checkIfToShowFullReportButton");
        if (heartRate==0 && bodyTemperature==0 && Sao2==0 && systolic==0 && diastolic==0 && respiratoryRate==0){
            ll_full_report.setVisibility(View.GONE);
        }
        else{
            ll_full_report.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the dialog on first use and reuses it for every later measure, so its key listener is
     * attached only once and always reads the current value of currentSelectedMeasure.
     */
    private void showProgressDialog(){

        Log.v(TAG, "Palette Sante | showProgressDialog");
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.message_progress));
            progressDialog.setIndeterminate(true);
            // The dialog is not cancelable, so this listener is how the user gets out: any key
            // event sends "stopMeasures", hides the dialog and resets the tile that was clicked
            // last.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    app.notifyObservers("stopMeasures");
                    dismissProgressDialog();

                    // The reset mirrors the stop branch of onClick for the same tile, but it also
                    // turns the icon tint back to black and sets the flag to false outright rather
                    // than flipping it.
                    switch (currentSelectedMeasure)
                    {
                        case R.id.health_ll_bloodpressure:
                            Log.d(TAG, "Palette Santé | Clic sur le_BP");
                            ll_blood_pressure.setBackground(getResources().getDrawable(R.drawable.rectangle_long));
                            tv_bp.setTextColor(getResources().getColor(R.color.black));
                            cl_1.setVisibility(View.GONE);
                            ll_full_report.setVisibility(View.GONE);
                            ImageViewCompat.setImageTintList(iv_bloodpressureIcon, ContextCompat.getColorStateList(getApplicationContext(),R.color.black) );
                            bloodPressureView.setSystolic(0);
                            bloodPressureView.setDiastolic(0);
                            systolic = 0;
                            diastolic = 0;
                            app.notifyObservers("health:stopGetBloodPressure");
                            dismissProgressDialog();
                            bloodPressure_checked = false;
                            break;

                        // Pressing a key while the last click was the connection button only sends
                        // a disconnect request if a device is connected; the full-report id falls
                        // through to default.
                        case R.id.health_ll_btn_connected:

                            Log.d(TAG, "Palette Santé | Clic sur le_btn statu de connection");
                            if(app.isMinttiDeviceConnected()){

                                app.notifyObservers("health:disconnect");
                            }
                            break;

                        case R.id.health_ll_heartrate:

                            ll_heart_rate.setBackground(getResources().getDrawable(R.drawable.rectangle_long));
                            tv_hr.setTextColor(getResources().getColor(R.color.black));
                            heartRate = 0;
                            ImageViewCompat.setImageTintList(iv_heartrateIcon, ContextCompat.getColorStateList(getApplicationContext(),R.color.black) );
                            app.notifyObservers("health:stopGetHeartRate");
                            dismissProgressDialog();
                            heartRate_checked = false;
                            break;

                        case R.id.health_ll_temperature:

                            ll_temperature.setBackground(getResources().getDrawable(R.drawable.rectangle_long));
                            tv_tp.setTextColor(getResources().getColor(R.color.black));
                            bodyTemperature = 0;
                            tv_temperature_value.setText("");
                            ImageViewCompat.setImageTintList(iv_temperatureIcon, ContextCompat.getColorStateList(getApplicationContext(),R.color.black) );
                            app.notifyObservers("health:stopGetTemperature");
                            dismissProgressDialog();
                            temperature_checked = false;
                            break;

                        case R.id.health_ll_spo2:

                            ll_spo2.setBackground(getResources().getDrawable(R.drawable.rectangle_long));
                            tv_spo2.setTextColor(getResources().getColor(R.color.black));
                            Sao2 = 0;
                            tv_spo2_value.setText("");
                            ImageViewCompat.setImageTintList(iv_spo2Icon, ContextCompat.getColorStateList(getApplicationContext(),R.color.black) );
                            app.notifyObservers("health:stopGetSPO2");
                            dismissProgressDialog();
                            spo2_checked = false;
                            break;

                        case R.id.health_ll_respiratoryrate:

                            ll_respiratory_rate.setBackground(getResources().getDrawable(R.drawable.rectangle_long));
                            tv_rr.setTextColor(getResources().getColor(R.color.black));
                            respiratoryRate = 0;
                            ImageViewCompat.setImageTintList(iv_respiratoryrateIcon, ContextCompat.getColorStateList(getApplicationContext(),R.color.black) );
                            app.notifyObservers("health:stopGetBreathingRate");
                            dismissProgressDialog();
                            respiratoryRate_checked = false;
                            break;

                        default: break;
                    }

                    // Returning false leaves the key event unconsumed, so it continues to the
                    // dialog's normal handling after the reset.
                    return false;
                }
            });
            // Stops the back key and outside touches from closing the dialog on their own, so the
            // listener above always runs first.
            progressDialog.setCancelable(false);
        }
        // Shown again on every start request, even when another measure's dialog is already on
        // screen, since the same instance is reused.
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog has been created yet or it is not showing, so every stop path
     * and onDestroy can call it without checking first.
     */
    private void dismissProgressDialog(){

        Log.v(TAG, "Palette Sante | dismissProgressDialog");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
