/*
 * Hosts the communication fragments in a full-screen, blurred overlay that closes when its
 * background is tapped. Screens are swapped with openFragment, and onBackPressed picks the next
 * screen from the type of the visible fragment and, for CommunicationMessage, from its argument
 * keys. The activity observes BuddyApp events: "hideKeyboard" hides the keyboard, and any event
 * containing "send" or "speech" closes the overlay. Hiding the keyboard tells observers
 * "enableAudio", and showKeyboard tells them "disableAudio".
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;
import com.solritor.main.mybuddyapp.utils.Constants;

import java.util.List;

public class Communication extends AppCompatActivity implements IDBObserver {

    private Activity act;

    private AutoResizeTextView titre;
    FrameLayout container;
    BuddyApp app;
    View decorView;
    ConstraintLayout parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature and fullscreen flag are set before setContentView, since
        // requestWindowFeature throws once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_communication);

        act = Communication.this;
        app = (BuddyApp) getApplicationContext();
        app.setCurrentActivity(act);
        // Registered here; removeObserver is called on the home back press, in update when the
        // overlay closes, and in onDestroy.
        app.registerObserver(this);

        parent = findViewById(R.id.rlv0);
        // Blurs the layout behind the fragment container; onResume applies the blur again after
        // the activity comes back.
        app.startBlur(Communication.this, parent);
        decorView = getWindow().getDecorView();

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                if(i == View.SYSTEM_UI_FLAG_VISIBLE){
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }
            }
        });

        container = findViewById(R.id.container);

        // A tap that reaches the parent layout closes the overlay.
        parent.setOnClickListener(view -> {
            finish();
        });

        // onResume opens a CommunicationHome only when the container is empty, so a resume keeps
        // the fragment shown before.
        openFragment(new CommunicationHome());
        titre = findViewById(R.id.titre_modes);
    }

    @Override
    protected void onResume() {
        app.hideSystemUI(this);
        super.onResume();
        app.setCurrentActivity(act);

        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) openFragment(new CommunicationHome());
        app.startBlur(Communication.this, parent);
    }

    // get the current visible fragment
    public Fragment getVisibleFragment(){
        // Returns the first visible fragment in the manager's list, or null when none is visible;
        // onBackPressed calls it to decide where back leads.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    public void openFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever the container holds. addToBackStack records each swap, but the
        // back key does not pop this stack, since onBackPressed never calls super.
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back from CommunicationMessage depends on its arguments: "msgPre" returns to
        // CommunicationMessagePre, "voc" to CommunicationHome, any other keys do nothing, and no
        // arguments return home and reset the title.
        if(getVisibleFragment() instanceof CommunicationMessage){
            Bundle bundle = getVisibleFragment().getArguments(); //get the origin of the event from the CommunicationMessage
            if(bundle != null){
                if(bundle.containsKey("msgPre")){
                    openFragment(new CommunicationMessagePre()); //open CommunicationMessagePre fragment
                }
                else if(bundle.containsKey("voc")){
                    openFragment(new CommunicationHome()); //go back to CommunicationHome fragment
                }
            }
            else{
                // open CommunicationHome
                openFragment(new CommunicationHome());
                titre.setText(getResources().getString(R.string.choix_mode));
            }
        }
        else if(getVisibleFragment() instanceof CommunicationMessagePre){
            // open CommunicationHome
            openFragment(new CommunicationHome());
            titre.setText(getResources().getString(R.string.choix_mode));
        }
        else if(getVisibleFragment() instanceof CommunicationHome){
            // Back on the home screen closes the overlay; hideKeyboard also sends "enableAudio" to
            // observers.
            finish();
            hideKeyboard();
            app.removeObserver(this);
        }
    }

    /*
    Hide the keyboard and re-enable audio
     */
    public void hideKeyboard() {
        // Observers are told to enable audio before the keyboard is hidden, so they are told even
        // when hiding throws.
        app.notifyObservers("enableAudio");
        try{
            // Two steps: the soft input mode keeps the keyboard hidden when focus comes back, and
            // hideSoftInputFromWindow closes it now, which needs the window token of a focused
            // view.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // hide the keyboard
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        catch(Exception e){
            app.insertLog("Erreur lors du masquage du clavier : " + e.getMessage(), Constants.SEVERITE_ERROR_Exception, Constants.TYPE_SYSTEM, Constants.TAG_SYSTEM_ERROR);
        }
    }

    /*
     Show the keyboard and disable audio
     */
    public static void showKeyboard(Context activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's state, so a call while it is shown may close it;
        // observers get "disableAudio" either way.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        ((BuddyApp)activity.getApplicationContext()).notifyObservers("disableAudio");
    }

    /*
     Hide the keyboard of the given activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            // A new View stands in when nothing has focus, so getWindowToken is never called on
            // null.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void update(String event) {
        // "hideKeyboard" only hides the keyboard. The close test is a substring match, so an event
        // such as "sendText" or "speechEnd" hides the keyboard, unregisters and finishes.
        if(event != null && event.equals("hideKeyboard")){
            hideKeyboard();
        }
        if(event != null && (event.contains("send") || event.contains("speech"))) {
            hideKeyboard();
            app.removeObserver(this);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hiding on pause also sends "enableAudio" each time the overlay leaves the foreground.
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        app.removeObserver(this);

        // The app-wide alertDialog is dismissed only when it exists and is showing, so it does not
        // outlive this overlay.
        if(app.alertDialog != null && app.alertDialog.isShowing()){
            app.alertDialog.dismiss();
        }

        hideKeyboard();
    }


    /**
     * Builds a listener that, on ACTION_DOWN, finishes the activity when the raw touch point lies
     * outside the bounds of at least one container child, with edges counted as outside. It
     * returns false, so the touch is never consumed.
     */
    private View.OnTouchListener onTouchListener()
    {
        return new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                final int   X = (int) event.getRawX();
                final int   Y = (int) event.getRawY();

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // close the activity when the touch is outside a child view
                        for(int i = 0 ; i < container.getChildCount(); i++){
                            View child = container.getChildAt(i);
                            if(!(X > child.getLeft() && X < child.getRight()) || !(Y > child.getTop() && Y < child.getBottom())){
                                finish();
                            }
                        }
                    }

                    default:
                    {
                        break;
                    }
                }
                return false;
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs or the keyboard, so the system UI flags are applied again
        // here.
        if(hasFocus){
            decorView.setSystemUiVisibility(app.hideSystemUI(this));
        }
    }
}
