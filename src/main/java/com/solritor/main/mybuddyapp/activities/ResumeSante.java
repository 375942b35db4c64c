/*
 * Shows a summary of health measurements (blood pressure, body temperature, SpO2, heart rate and
 * respiratory rate) received as intent extras, and can email them as an HTML report. Tapping the
 * report area builds the message from the stored values. The message is handed to a MailSender
 * task together with the destination address from the app's stored params and the subject
 * resource. Tapping elsewhere on the background closes the screen. While open it observes the app:
 * "minttiStatusDisconnected" clears the app's connected-device state and "CLOSE_MinttiActivity"
 * closes the screen. Destruction broadcasts "health:disconnect" and unregisters the observer.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.MailSender;

import java.io.IOException;
import java.util.Properties;

public class ResumeSante extends Activity implements IDBObserver {
    private Activity act;
    ConstraintLayout mainLayout;
    View decorView;
    BuddyApp app;
    /**
     * Created empty in onCreate and passed unchanged to MailSender.
     */
    Properties properties;
    ConstraintLayout cl_send_report;
    TextView tv_bloodpressure, tv_bodyTemperature, tv_spo2, tv_heartRate, tv_respiratoryRate;

    MailSender smtpService;
    /**
     * The field types decide how String.valueOf formats each value, e.g. a double prints 37.0
     * while an int prints 72.
     */
    private double systolic = 0;
    private double diastolic = 0;
    private double bodyTemperature = 0;
    private double spo2 = 0;
    private int respiratoryRate = 0;
    private int heartRate = 0;
    private String fileName = "Configuration.properties";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resume_sante);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        act = this;

        app = (BuddyApp) getApplicationContext();
        app.setCurrentActivity(act);
        app.registerObserver(this);

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if(visibility == View.SYSTEM_UI_FLAG_VISIBLE){
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }
            }
        });
        cl_send_report = findViewById(R.id.rs_cl_report);
        tv_bloodpressure = findViewById(R.id.rs_tv_bp);
        tv_bodyTemperature = findViewById(R.id.rs_tv_temperature);
        tv_spo2 = findViewById(R.id.rs_tv_spo2);
        tv_heartRate = findViewById(R.id.rs_tv_heartrate);
        tv_respiratoryRate = findViewById(R.id.rs_tv_respiratoryrate);

        mainLayout = findViewById(R.id.resume_lyt);
        mainLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        cl_send_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MINTII", "Resume Sante : cl_send_report clicked");
                sendReport();
            }
        });
        properties = new Properties();

        // getDouble and getInt return the given default when a key is absent, and also when the
        // key holds another type, e.g. an int stored under "spo2".
        Bundle b = getIntent().getExtras();
        systolic = b.getDouble("systolic", 1);
        diastolic = b.getDouble("diastolic", 0);
        bodyTemperature = b.getDouble("bodyTemperature", 0);
        spo2 = b.getDouble("spo2", 0);
        heartRate = b.getInt("heartRate", 0);
        respiratoryRate = b.getInt("respiratoryRate", 0);

        // For example, systolic 120.0 and diastolic 80.0 give "120.0 - <systolique> / 80.0 -
        // <diastolique>", using the localised labels.
        tv_bloodpressure.setText(String.valueOf(systolic)+" - "+getString(R.string.systolique)+" / "+String.valueOf(diastolic)+" - "+getString(R.string.diastolique));
        tv_heartRate.setText(String.valueOf(heartRate));
        tv_spo2.setText("SpO2 "+ String.valueOf(spo2)+"%");
        tv_bodyTemperature.setText(String.valueOf(bodyTemperature)+"°c");
        tv_respiratoryRate.setText(String.valueOf(respiratoryRate)+" - Cycles");
    }

    @Override
    protected void onResume(){
        super.onResume();
        app.hideSystemUI(this);
    }

    @Override
    protected  void onDestroy(){
        super.onDestroy();
        // Announces the close to the other observers before this activity stops listening.
        app.notifyObservers("health:disconnect");
        app.removeObserver(this);
    }

    private void sendReport(){
        Log.d("MINTII", "Resume Sante : Fonction sendReport");
        Log.d("MINTII", "Send Report -> Properties : "+properties.toString());

        // The recipient comes from the app's stored params, not from the intent.
        String to_email =  app.getStoredParams(BuddyApp.ParamType.mail_destination);
        Log.d("MINTII", "Send Report -> Properties : email = "+to_email);

        // The argument order (respiratory rate, SpO2, heart rate, systolic, diastolic,
        // temperature) must match writeMail's parameter order, because every parameter is a String
        // and the compiler cannot catch a swap.
        String message = writeMail(String.valueOf(respiratoryRate),String.valueOf(spo2), String.valueOf(heartRate), String.valueOf(systolic), String.valueOf(diastolic), String.valueOf(bodyTemperature));

        // The HTML body, recipient, localised subject and the properties object all go to
        // MailSender; execute() starts it.
        smtpService = new MailSender(this, message, to_email, getResources().getString(R.string.mail_subject), properties);
        smtpService.execute();
    }
    /**
     * Builds an HTML letter from localised string resources. The values are inserted exactly as
     * the caller formatted them, without escaping.
     */
    private  String writeMail(String respiratoryRate, String spo2, String heartRate, String Systolic, String Diastolic, String bodyTemperature)
    {
        // The list has four items. The ECG item carries both heart rate and respiratory rate, and
        // the temperature is written without a unit, unlike the other values.
        String list =
                "<ul>"+
                    "    <li>"+
                        "<b>"+getResources().getString(R.string.Pression_sanguine)+" (BP) :</b><br/>"+
                        "        &nbsp;&nbsp;&nbsp;&nbsp;- "+getResources().getString(R.string.Pression_systolique)+": "+Systolic+" mmHg<br/>"+
                        "        &nbsp;&nbsp;&nbsp;&nbsp;- "+getResources().getString(R.string.Pression_diastolique)+" : "+Diastolic+" mmHg<br/>"+
                    "    </li>"+
                    "    <li>"+
                            "<b>"+getResources().getString(R.string.Saturation_O2)+" (SPO2) :</b><br/>"+
                            "        &nbsp;&nbsp;&nbsp;&nbsp;- "+getResources().getString(R.string.Saturation_O2)+" : "+spo2+"%<br/>"+
                    "    </li>"+
                    "    <li>"+
                            "<b> "+getResources().getString(R.string.Temperature_corporelle)+" :</b><br/>"+
                            "        &nbsp;&nbsp;&nbsp;&nbsp;- "+getResources().getString(R.string.Temperature)+" : "+bodyTemperature+"<br/>"+
                    "    </li>"+
                    "    <li>"+
                            "<b>"+getResources().getString(R.string.Electrocardiogramme)+" (ECG) :</b><br/>"+
                            "        &nbsp;&nbsp;&nbsp;&nbsp;- "+getResources().getString(R.string.Frequence_cardiaque)+" : "+heartRate+" "+ getResources().getString(R.string.battements_par_minute)+"<br/>"+
                            "        &nbsp;&nbsp;&nbsp;&nbsp;- "+getResources().getString(R.string.Taux_respi)+" : "+respiratoryRate+" cycles<br/>"+
                    "    </li>"+
                "</ul>";
        // The <ul> of measurements sits inside an <ol>, between the greeting and the sign-off
        // paragraphs.
        String message = "<html>" +
                        "<body>" +
                            "<p>"+getResources().getString(R.string.Cher_patient)+",</p>" +
                            "<p>"+getResources().getString(R.string.Voici_les_resultats_des_differentes_prises)+":</p>" +
                            "<ol>"+
                                 list +
                            "</ol>"+
                            "<p>"+getResources().getString(R.string.hesitez_pas)+"</p>" +
                            "<p>"+getResources().getString(R.string.Cordialement)+",<br/>"+
                                getResources().getString(R.string.Medecin_Buddy)+
                            "</p>" +
                        "</body>" +
                      "</html>";
        return message;
    }

    @Override
    public void update(String arg) throws IOException {
        // Only the field before the first ';' is compared. The app's device state is cleared, but
        // the screen stays open.
        if(arg.split(";")[0].equals("minttiStatusDisconnected")){
            Log.d("MINTTI","RESUME SANTE | Update | Minti connexion status = Déconnecté");
            app.setMinttiDeviceConnected(false);
            app.setConnectedMinttiDevice(null);
        }
        // Compared against the whole message, so any text after it prevents the close.
        if(arg.equals("CLOSE_MinttiActivity"))
        {
            Log.w("OBU",  "update("+arg+")");

            finish();
        }

    }
}
