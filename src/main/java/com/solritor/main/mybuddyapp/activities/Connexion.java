/*
 * Waits for the robot to answer a call request, then moves the user to telepresence or back out.
 * onCreate registers as an observer and schedules the "startcall;" request 1.5 s later on
 * handler1. For standard calls it also schedules a 60 s no-answer timeout on the same handler.
 * update reacts to replies: callStarted or startCallOK ends this screen, while startCallNOK shows
 * a refusal and closes 3 s later. The cancel button, the back key and onDestroy all clear
 * handler1, so a request not yet sent is withdrawn.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;
import com.solritor.main.mybuddyapp.utils.Constants;

public class Connexion extends Activity implements IDBObserver
{

    private Activity act;
    private BuddyApp app;
    /**
     * Holds the delayed call request, the 60 s timeout and the delayed cancel, so clearing it stops
     * them all.
     */
    private Handler handler1 = new Handler();
    private ImageView robot, cancellCall_btn, croix;
    private ProgressBar progress;
    private RelativeLayout cancellCall_lyt;
    private View bg_line;
    private AutoResizeTextView txt_cnx;
    /**
     * Set when the robot accepts or refuses; the 60 s timeout shows the no-answer state only while
     * this is still false.
     */
    private Boolean robotResponse = false;
    /**
     * The window's decor view, whose system UI flags are reapplied to keep the navigation bar
     * hidden.
     */
    View decorView;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_connexion );
        act = this;
        app = (BuddyApp) getApplicationContext();

        decorView = getWindow().getDecorView();

        // Re-hides the system bars whenever all hiding flags have been cleared, using the value
        // returned by hideSystemUI as the new flags.
        decorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange( int visibility )
            {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                if( visibility == View.SYSTEM_UI_FLAG_VISIBLE )
                    decorView.setSystemUiVisibility( app.hideSystemUI( act ) );
            }
        } );

        // Registered before any request is posted, so a reply to startcall always reaches update.
        app.setCurrentActivity( act );

        app.registerObserver( this );

        // Afficher si le robot a un abonnement CLOUD
        if (app.getDevice().getTypeStreaming() != null
                && app.getDevice().getTypeStreaming().equals(getResources().getString(R.string.cloud_proxy)))
            app.insertLog("Le robot : " +
                    app.getDeviceIdByChannel(app.getparam("robotId")) + " utilise un compte Agora Cloud Proxy", Constants.SEVERITE_OK, Constants.TYPE_STRAEMING, Constants.TAG_INIT_AGORA);
        else
            app.insertLog("Le robot : " +
                    app.getDeviceIdByChannel(app.getparam("robotId")) + " utilise un compte Agora natif", Constants.SEVERITE_OK, Constants.TYPE_STRAEMING, Constants.TAG_INIT_AGORA);

        bg_line = findViewById( R.id.bg_line );
        progress = findViewById( R.id.progress );
        txt_cnx = findViewById( R.id.txt_cnx );
        robot = findViewById( R.id.robot );
        croix = findViewById( R.id.croix );
        cancellCall_btn = findViewById( R.id.cancelCall_button );
        cancellCall_lyt = findViewById( R.id.cancelCall_lyt );
        cancellCall_lyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the pending request and timeout first, so a request not yet sent is never
                // sent after a cancel.
                handler1.removeCallbacksAndMessages( null );

                app.insertLog("Envoi d'annulation de demande de connexion au robot : " +
                        app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_OK, Constants.TYPE_CONNEXION, Constants.TAG_SEND_CANCEL_CALL_REQ);

                // cancelCall and finish follow 1 s later. Because this runs on handler1, a reply
                // that ends the screen before then also removes it.
                handler1.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        app.notifyObservers( "cancelCall" );
                        finish();
                    }
                }, 1000 );
            }
        } );

        // Call type from the launching intent; only "standard" arms the no-answer timeout.
        final String callType = getIntent().getStringExtra("typeAppel");

        // Posted on handler1, so a cancel before it leaves withdraws this request. The message is
        // "startcall;" plus the extra, e.g. "startcall;standard".
        handler1.postDelayed( new Runnable() {
            @Override
            public void run() {
                app.notifyObservers( "startcall;" + callType );

                app.insertLog("Envoi d'une demande d'appel au robot : " +
                        app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_OK, Constants.TYPE_CONNEXION, Constants.TAG_SEND_CALL_REQ);
            }
        }, 1500 );

        // Any other call type waits with no timeout until a reply, a cancel or a back press.
        if(callType.equals("standard"))
        {
            handler1.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    // With no reply after 60 s, shows the no-connection state, sends cancelCall
                    // and closes 3 s later.
                    if( !robotResponse )
                    {
                        app.insertLog("le robot '" + app.getDeviceIdByChannel(app.getparam("robotId")) + "' n'est pas disponible", Constants.SEVERITE_OK, Constants.TYPE_CONNEXION, Constants.TAG_RECEIVE_CALL_RESP);

                        bg_line.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        cancellCall_btn.setVisibility(View.INVISIBLE);
                        cancellCall_lyt.setVisibility(View.INVISIBLE);
                        txt_cnx.setText( R.string.noconnexion );
                        app.notifyObservers( "cancelCall" );
                        robot.setBackground( getDrawable( R.mipmap.buddystrokealpha ) );
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                finish();
                            }
                        }, 3000);
                    }
                    // Reset after every timeout check, whatever the outcome.
                    robotResponse = false;
                }
            }, 60000 );
        }
    }

    @Override
    public void update( String msg )
    {
        // callStarted cancels everything still queued and closes without sending anything further.
        if( msg!=null && msg.equals( "callStarted" ) )
        {
            handler1.removeCallbacksAndMessages( null );
            finish();
        }

        // Uses contains rather than equals, so the reply may carry text around the keyword.
        // Acceptance asks the robot for its mode and opens Telepresence; onDestroy then clears
        // handler1.
        if( msg!=null && msg.contains( "startCallOK" ) )
        {
            app.insertLog("le robot '" + app.getDeviceIdByChannel(app.getparam("robotId")) + "' a accepté l'appel", Constants.SEVERITE_OK, Constants.TYPE_CONNEXION, Constants.TAG_RECEIVE_CALL_RESP);

            app.notifyObservers( "askMode" );
            robotResponse = true;
            startActivity( new Intent( this, Telepresence.class ) );
            finish();
        }
        else if(msg!=null && msg.contains("startCallNOK") )
        {
            app.insertLog("le robot '" + app.getDeviceIdByChannel(app.getparam("robotId")) + "' a refusé l'appel", Constants.SEVERITE_OK, Constants.TYPE_CONNEXION, Constants.TAG_RECEIVE_CALL_RESP);

            robotResponse = true;
            // The view changes are posted with runOnUiThread. The croix view is shown only for a
            // refusal, not on timeout.
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    bg_line.setVisibility(View.VISIBLE);
                    croix.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    cancellCall_btn.setVisibility(View.INVISIBLE);
                    cancellCall_lyt.setVisibility(View.INVISIBLE);
                    txt_cnx.setText( R.string.noconnexion );
                    robot.setBackground( getDrawable( R.mipmap.buddystrokealpha ) );
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 3000);
                }
            } );
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        app.removeObserver( this );
        // A screen closed before the robot answers leaves no request, timeout or cancel behind.
        handler1.removeCallbacksAndMessages( null );
        // Dismisses the app-wide alert dialog if it is showing, so it does not outlive this
        // screen.
        if( app.alertDialog != null && app.alertDialog.isShowing() )
            app.alertDialog.dismiss();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back cancels at once, whereas the cancel button waits 1 s before sending cancelCall.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            handler1.removeCallbacksAndMessages( null );
            app.notifyObservers( "cancelCall" );

            app.insertLog("Envoi d'annulation de demande de connexion au robot : " +
                    app.getDeviceIdByChannel(app.getparam("robotId")), Constants.SEVERITE_OK, Constants.TYPE_CONNEXION, Constants.TAG_SEND_CANCEL_CALL_REQ);

            finish();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    protected void onResume()
    {
        //Hide the nav bar
        app.hideSystemUI( this );
        super.onResume();
        app.setCurrentActivity( act );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Reapplies the hidden system UI flags each time the window regains focus.
            decorView.setSystemUiVisibility( app.hideSystemUI( this ) );
        }
    }
}
