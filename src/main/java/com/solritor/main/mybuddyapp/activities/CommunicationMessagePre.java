/*
 * Shows ten preset messages as tappable cards and sends the tapped text to the app's observers
 * with a speech-and-display prefix. onCreateView binds the views, then initMessagePre reads slots
 * 0 to 9 from the local database and, after a 300 ms delay, fills the rows, copies msg3's fitted
 * text size to the others and reveals the list. Slots 0 to 4 are fixed phrases that can only be
 * spoken. Slots 5 to 9 are user slots: a long press opens CommunicationMessage to edit them, and a
 * tap opens it for entry when the slot is empty. The handler is shared with onDestroyView, which
 * drops a fill still pending.
 */
package com.solritor.main.mybuddyapp.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.MessagePre;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;
import com.solritor.main.mybuddyapp.utils.FragmentUtils;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;

public class CommunicationMessagePre extends Fragment
{
    BuddyApp app;
    /**
     * msg0 to msg4 are the fixed rows and msg5 to msg9 the user slots; each number matches the
     * database slot that initMessagePre reads for it.
     */
    TextView msg0;
    TextView msg1;
    TextView msg2;
    /**
     * msg3 is the only auto-resizing row, and its computed size becomes the size of every other
     * row.
     */
    AutoResizeTextView msg3;
    TextView msg4;
    TextView msg5;
    TextView msg6;
    TextView msg7;
    TextView msg8;
    TextView msg9;

    /**
     * Prefix of every spoken message; a row showing "Hi" sends "speechAndDisplay;Hi".
     */
    String cmd ="speechAndDisplay;";
    /**
     * Prompt shown in an empty user slot; the click handlers compare a row's text with it to tell
     * empty slots from filled ones.
     */
    String msgpre_editer;
    ConstraintLayout msgPre_parent;
    /**
     * rlv1 to rlv5 wrap the user slots msg5 to msg9, and rlv01 to rlv05 wrap the fixed rows msg0
     * to msg4.
     */
    CardView rlv1,rlv2,rlv3,rlv4,rlv5,rlv01,rlv02,rlv03,rlv04,rlv05;
    FragmentUtils fragmentUtils;
    LocalDBManager dbManager;
    /**
     * Bound to the main looper so the delayed fill changes views on the UI thread.
     */
    final Handler handler = new Handler( Looper.getMainLooper() );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_communication_message_pre, container, false);
        fragmentUtils = new FragmentUtils(v);
        app = (BuddyApp) getActivity().getApplicationContext();

        // Retitles the host activity's header, so this fragment must sit inside a Communication
        // activity or the cast throws.
        TextView titre_main = ((Communication)getContext()).findViewById(R.id.titre_modes);
        titre_main.setText(getResources().getString(R.string.msg_pre));

        msgPre_parent = v.findViewById(R.id.msgPre_parent);
        // Kept hidden until the delayed fill has set every text and size, so no tap can reach a
        // row that still shows layout placeholder text.
        msgPre_parent.setVisibility(View.INVISIBLE);
        msgpre_editer = getResources().getString( R.string.msgpre_editer );

        rlv1 = v.findViewById(R.id.rlv10);
        rlv2 = v.findViewById(R.id.rlv11);
        rlv3 = v.findViewById(R.id.rlv12);
        rlv4 = v.findViewById(R.id.rlv13);
        rlv5 = v.findViewById(R.id.rlv14);
        rlv01 = v.findViewById(R.id.LinearLayout01);
        rlv02 = v.findViewById(R.id.LinearLayout02);
        rlv03 = v.findViewById(R.id.LinearLayout03);
        rlv04 = v.findViewById(R.id.LinearLayout04);
        rlv05 = v.findViewById(R.id.LinearLayout05);

        msg0 = v.findViewById(R.id.msg0);
        msg1 = v.findViewById(R.id.msg1);
        msg2 = v.findViewById(R.id.msg2);
        msg3 = v.findViewById(R.id.msg3);
        msg4 = v.findViewById(R.id.msg4);
        msg5 = v.findViewById(R.id.msg5);
        msg6 = v.findViewById(R.id.msg6);
        msg7 = v.findViewById(R.id.msg7);
        msg8 = v.findViewById(R.id.msg8);
        msg9 = v.findViewById(R.id.msg9);
        // Runs only after all ten msg views are bound, because the runnable it posts writes to
        // every one of them.
        initMessagePre();

        rlv1.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // A filled slot speaks its text. A slot showing the prompt opens the editor with
                // the extra "msg5;SPLIT;ENTER_NEW_MESSAGE", which is the slot name, a separator,
                // and a marker in place of text. The same pattern repeats for rlv2 to rlv5 with
                // msg6 to msg9.
                if (!msg5.getText().equals(msgpre_editer))
                    app.notifyObservers(cmd + msg5.getText());
                else
                    fragmentUtils.loadFragmentWithExtra(new CommunicationMessage(), "msgPre", "msg5;SPLIT;ENTER_NEW_MESSAGE");
            }
        } );

        rlv2.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if (!msg6.getText().equals(msgpre_editer))
                    app.notifyObservers(cmd + msg6.getText());
                else
                    fragmentUtils.loadFragmentWithExtra(new CommunicationMessage(), "msgPre", "msg6;SPLIT;ENTER_NEW_MESSAGE");
            }
        } );

        rlv3.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( !msg7.getText().equals( msgpre_editer ) )
                    app.notifyObservers(cmd + msg7.getText());
                else
                    fragmentUtils.loadFragmentWithExtra( new CommunicationMessage(), "msgPre", "msg7;SPLIT;ENTER_NEW_MESSAGE" );
            }
        } );

        rlv4.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( !msg8.getText().equals( msgpre_editer ) )
                    app.notifyObservers(cmd + msg8.getText());
                else
                    fragmentUtils.loadFragmentWithExtra( new CommunicationMessage(), "msgPre", "msg8;SPLIT;ENTER_NEW_MESSAGE" );
            }
        } );

        rlv5.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( !msg9.getText().equals( msgpre_editer ) )
                    app.notifyObservers(cmd + msg9.getText());
                else
                    fragmentUtils.loadFragmentWithExtra( new CommunicationMessage(), "msgPre", "msg9;SPLIT;ENTER_NEW_MESSAGE" );
            }
        } );

        //Modifier les messages
        rlv1.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                // A long press on a filled slot opens the editor preloaded with the current text,
                // so a slot showing "Hi" sends "msg5;SPLIT;Hi".
                if( !msg5.getText().equals( msgpre_editer ) )
                    fragmentUtils.loadFragmentWithExtra( new CommunicationMessage(), "msgPre", "msg5;SPLIT;" + msg5.getText() );
                // A long press that opened the editor is consumed, so the click listener does not
                // also speak the message when the finger lifts; on an empty slot the click opens it.
                return !msg5.getText().equals( msgpre_editer );
            }
        } );

        rlv2.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                if( !msg6.getText().equals( msgpre_editer ) )
                    fragmentUtils.loadFragmentWithExtra( new CommunicationMessage(), "msgPre", "msg6;SPLIT;" + msg6.getText() );
                return !msg6.getText().equals( msgpre_editer );
            }
        } );

        rlv3.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                if( !msg7.getText().equals( msgpre_editer ) )
                    fragmentUtils.loadFragmentWithExtra( new CommunicationMessage(), "msgPre", "msg7;SPLIT;" + msg7.getText() );
                return !msg7.getText().equals( msgpre_editer );
            }
        } );

        rlv4.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                if( !msg8.getText().equals( msgpre_editer ) )
                    fragmentUtils.loadFragmentWithExtra( new CommunicationMessage(), "msgPre", "msg8;SPLIT;" + msg8.getText() );
                return !msg8.getText().equals( msgpre_editer );
            }
        } );

        rlv5.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                if( !msg9.getText().equals( msgpre_editer ) )
                    fragmentUtils.loadFragmentWithExtra( new CommunicationMessage(), "msgPre", "msg9;SPLIT;" + msg9.getText() );
                return !msg9.getText().equals( msgpre_editer );
            }
        } );

        // Fixed rows have no edit path, so a tap here always speaks whatever text is shown.
        rlv01.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                app.notifyObservers(cmd + msg0.getText());
            }
        } );

        rlv02.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                app.notifyObservers(cmd + msg1.getText());
            }
        } );

        rlv03.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                app.notifyObservers(cmd + msg2.getText());
            }
        } );

        rlv04.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                app.notifyObservers(cmd + msg3.getText());
            }
        } );

        rlv05.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                app.notifyObservers(cmd + msg4.getText());
            }
        } );

        return v;
    }

    /**
     * Reads all ten slots between a single open and close of the database. The MessagePre objects
     * are captured by the runnable below, so they are only used after the database has been
     * closed.
     */
    private void initMessagePre()
    {
        dbManager = new LocalDBManager(getActivity().getApplicationContext());
        dbManager.open();

        MessagePre msgpre0 = dbManager.getMsgPre(0);
        MessagePre msgpre1 = dbManager.getMsgPre(1);
        MessagePre msgpre2 = dbManager.getMsgPre(2);
        MessagePre msgpre3 = dbManager.getMsgPre(3);
        MessagePre msgpre4 = dbManager.getMsgPre(4);
        MessagePre msgpre5 = dbManager.getMsgPre(5);
        MessagePre msgpre6 = dbManager.getMsgPre(6);
        MessagePre msgpre7 = dbManager.getMsgPre(7);
        MessagePre msgpre8 = dbManager.getMsgPre(8);
        MessagePre msgpre9 = dbManager.getMsgPre(9);
        dbManager.close();

        // msg3 gets its text before the others so that its auto-resize can settle during the
        // delay. A non-zero resource id selects the built-in phrase; zero selects the stored
        // message.
        if (msgpre3.getResId() != 0)
            msg3.setText(getResources().getString(R.string.msgpre_repeter));
        else
            msg3.setText(msgpre3.getMessage());

        // Wait for msg3 to compute its best text size, then apply it to the other messages
        // The 300 ms delay gives msg3 time to compute its size. The other rows copy whatever
        // textBestSize holds when this runs. Leaving the list before then cancels it.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The copied size is read as pixels here, which is the unit passed with msg3's
                // computed value.
                msg0.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg3.textBestSize);
                msg1.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg3.textBestSize);
                msg2.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg3.textBestSize);
                msg4.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg3.textBestSize);
                msg5.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg3.textBestSize);
                msg6.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg3.textBestSize);
                msg7.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg3.textBestSize);
                msg8.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg3.textBestSize);
                msg9.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg3.textBestSize);

                // For fixed rows, a non-zero resource id shows that row's built-in phrase from
                // resources and zero shows the stored text. Texts are set after the sizes.
                if (msgpre0.getResId() != 0)
                    msg0.setText(getResources().getString(R.string.msgpre_bonjour));
                else
                    msg0.setText(msgpre0.getMessage());

                if (msgpre1.getResId() != 0)
                    msg1.setText(getResources().getString(R.string.msgpre_merci));
                else
                    msg1.setText(msgpre1.getMessage());

                if (msgpre2.getResId() != 0)
                    msg2.setText(getResources().getString(R.string.msgpre_pardon));
                else
                    msg2.setText(msgpre2.getMessage());

                if (msgpre4.getResId() != 0)
                    msg4.setText(getResources().getString(R.string.msgpre_au_revoir));
                else
                    msg4.setText(msgpre4.getMessage());

                // For user slots, a non-zero resource id marks the slot as empty and shows the
                // prompt, which the click handlers then detect. Zero shows the user's saved
                // message.
                if (msgpre5.getResId() != 0)
                    msg5.setText(msgpre_editer);
                else
                    msg5.setText(msgpre5.getMessage());

                if (msgpre6.getResId() != 0)
                    msg6.setText(msgpre_editer);
                else
                    msg6.setText(msgpre6.getMessage());

                if (msgpre7.getResId() != 0)
                    msg7.setText(msgpre_editer);
                else
                    msg7.setText(msgpre7.getMessage());

                if (msgpre8.getResId() != 0)
                    msg8.setText(msgpre_editer);
                else
                    msg8.setText(msgpre8.getMessage());

                if (msgpre9.getResId() != 0)
                    msg9.setText(msgpre_editer);
                else
                    msg9.setText(msgpre9.getMessage());

                // Rows become tappable only at this point, once every text and size is in place.
                msgPre_parent.setVisibility(View.VISIBLE);
            }
        }, 300 );
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Without this, a fill still queued would write into the views of a destroyed layout.
        handler.removeCallbacksAndMessages( null );
    }

}
