/*
 * A fragment for typing a message, whose behaviour on the Done key depends on its arguments. With
 * "msgPre" it edits a preset entry: the text after ";SPLIT;" is prefilled unless the value
 * contains ENTER_NEW_MESSAGE, and the result is written through LocalDBManager before returning to
 * CommunicationMessagePre. Otherwise the text goes to the application's observers as a
 * "sendMsgVocal;" or "sendMsgEcrit;" command, followed by "hideKeyboard" and "enableAudio". A
 * global layout listener on the activity's decor view lifts the text field above the soft
 * keyboard. The database opened and the listener added in onCreateView are both released in
 * onDestroyView.
 */
package com.solritor.main.mybuddyapp.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.MessagePre;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;

public class CommunicationMessage extends Fragment {

    BuddyApp app;
    EditText edit;
    LocalDBManager dbManager;
    View decorView;
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_communication_message, container, false);

        app = (BuddyApp) getActivity().getApplicationContext();

        edit = view.findViewById(R.id.message);
        // IME_FLAG_NO_EXTRACT_UI stops the full-screen extract editor from covering the screen in
        // landscape, so the field itself stays in view.
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edit.requestFocus();

        dbManager = new LocalDBManager(getActivity().getApplicationContext());
        dbManager.open();

        final Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("msgPre")) {
                String msgPre = bundle.getString("msgPre");
                if (msgPre != null && !msgPre.contains("ENTER_NEW_MESSAGE")) {
                    // Only the part after the first ";SPLIT;" is editable text. The part before it
                    // holds the slot position, which createNewMsg reads back from the same
                    // argument.
                    edit.setText(msgPre.split(";SPLIT;")[1]);
                    // Puts the cursor at the end of the prefilled text.
                    edit.setSelection(edit.getText().length());
                }
            }
        }

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // A "msgPre" argument always means saving a preset, even for the
                    // ENTER_NEW_MESSAGE case. Every other case, including no arguments at all,
                    // sends the message.
                    if (bundle != null && bundle.containsKey("msgPre")) {
                        createNewMsg(bundle);
                    } else {
                        sendMsg(bundle);
                    }
                    return true;
                }
                return false;
            }
        });

        // The hosting context is cast to Communication, so this fragment only works inside that
        // activity. The title view is looked up there, not in this fragment's own view.
        TextView titre_modes = ((Communication) getContext()).findViewById(R.id.titre_modes);
        titre_modes.setText(getResources().getString(R.string.entrer_msg));

        Communication.showKeyboard(getContext());



        decorView = getActivity().getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of the area of the window that is still visible.
                decorView.getWindowVisibleDisplayFrame(r);
                // Screen height minus the bottom of the visible frame gives the height taken by
                // the keyboard. For example, a 2000 px screen with a visible bottom of 1200 px
                // gives 800.
                int heightDiff = decorView.getContext().getResources().getDisplayMetrics().heightPixels - r.bottom;
                if (heightDiff != 0) {
                    // The field is moved up by heightDiff minus its own height: with heightDiff
                    // 800 and a field 300 px tall, translationY becomes -500. The guard matters
                    // because setPadding requests a new layout, and unguarded updates would keep
                    // re-running this listener.
                    if (edit.getTranslationY() != -(heightDiff - edit.getHeight())) {
                        edit.setTranslationY(-(heightDiff - edit.getHeight()));
                        edit.setPadding(0,0,0,50);
                        edit.setGravity(Gravity.TOP);
                    }
                } else {
                    // When no keyboard height remains, the offset, padding and gravity are
                    // restored, again only when they actually differ.
                    if (edit.getTranslationY() != 0) {
                        edit.setTranslationY(0);
                        edit.setPadding(0,0,0,0);
                        edit.setGravity(Gravity.CENTER);       //remettre au centre la ligne 1 du message
                    }
                }
            }
        });



        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is on the activity's decor view, which outlives this fragment.
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        dbManager.close();
    }
    
    /**
     * A bundle that lacks "voc" sends nothing, but the keyboard and audio commands are still
     * issued. The command prefix before ";" tells observers which kind of message the text is.
     */
    private void sendMsg(Bundle bundle) {
        String text = edit.getText().toString();
        if (bundle != null) {
            if (bundle.containsKey("voc")) {
                app.notifyObservers("sendMsgVocal;" + text);
            }
        } else {
            app.notifyObservers("sendMsgEcrit;" + text);
        }

        app.notifyObservers("hideKeyboard");
        app.notifyObservers("enableAudio");
    }

    private void createNewMsg(Bundle bundle) {
        String text = edit.getText().toString();
        if (bundle.containsKey("msgPre")) {
            String msgPre = bundle.getString("msgPre");
            if (msgPre != null) {
                String position = msgPre.split(";SPLIT;")[0];
                // The slot index is the last character of the part before the separator, parsed as
                // a number. A prefix ending in 3 gives position 3.
                int index = Integer.parseInt(position.substring(position.length() - 1));
                MessagePre msg = new MessagePre();
                // Empty text resets the slot to the default msgpre_editer string with that
                // string's resource id. Non-empty text is stored as typed, with resId 0.
                if (text.isEmpty()) {
                    msg.setMessage(getResources().getString(R.string.msgpre_editer));
                    msg.setResId(getResources().getIdentifier("msgpre_editer", "string", getActivity().getPackageName()));
                    msg.setPosition(index);
                } else {
                    msg.setMessage(text);
                    msg.setResId(0);
                    msg.setPosition(index);
                }
                dbManager.setMessagePre(msg);
                dbManager.close();
                // Returns to the preset list after saving, so that list is shown with the updated
                // entry.
                loadFragment(new CommunicationMessagePre());
            }
        }

        // Runs on every call, whether or not a preset was saved.
        app.notifyObservers("hideKeyboard");
        app.notifyObservers("enableAudio");
    }


    private Fragment loadFragment(Fragment frag) {
        if (frag != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.replace(R.id.container, frag);
            ft.commit();
        }
        return frag;
    }


}
