/*
 * A fragment offering three communication choices (a written message, a vocal message and a list
 * of preset messages), each reached by tapping either its icon or its text block. The whole layout
 * starts invisible. A delayed task on the main thread copies the size computed by the
 * auto-resizing msg_txt label onto the other two labels and then reveals the layout, so all three
 * labels appear at one size. Every choice swaps the fragment in R.id.container through
 * loadFragment. The vocal choice reuses CommunicationMessage and passes a "voc" argument to tell
 * it apart from the written one.
 */
package com.solritor.main.mybuddyapp.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;

public class CommunicationHome extends Fragment {
    private ConstraintLayout parent_home;
    private AutoResizeTextView msg_txt;
    private TextView vocal_txt;
    private TextView msg_pre_txt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_communication_home, container, false);
        ConstraintLayout lyt_msg_txt = view.findViewById(R.id.lyt_msg_txt);
        ConstraintLayout lyt_vocal_txt = view.findViewById(R.id.lyt_vocal_txt);
        ConstraintLayout lyt_msg_pre_txt = view.findViewById(R.id.lyt_msg_pre_txt);
        parent_home = view.findViewById(R.id.parent_home);
        // Kept invisible until the delayed task below has set the text sizes, so the labels are
        // never seen at mismatched sizes.
        parent_home.setVisibility(View.INVISIBLE);

        msg_txt = view.findViewById(R.id.msg_txt);
        vocal_txt = view.findViewById(R.id.vocal_txt);
        msg_pre_txt = view.findViewById(R.id.msg_pre_txt);

        // onCreateView runs before the view is measured. The 300 ms delay lets a layout pass
        // happen before textBestSize is read and copied.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The size is applied with COMPLEX_UNIT_PX, so textBestSize is treated as a raw
                // pixel value, not as sp to be scaled.
                vocal_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg_txt.textBestSize);
                msg_pre_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg_txt.textBestSize);
                parent_home.setVisibility(View.VISIBLE);
            }
        }, 300);    //delay


        // Each choice has two click targets, the icon and its text block, and both open the same
        // fragment.
        ImageView img_msg = view.findViewById(R.id.img_msg);
        img_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new CommunicationMessage());
            }
        });
        lyt_msg_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new CommunicationMessage());
            }
        });


        ImageView img_msg_pre = view.findViewById(R.id.img_msg_pre);
        img_msg_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new CommunicationMessagePre());
            }
        });
        lyt_msg_pre_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(new CommunicationMessagePre());
            }
        });


        ImageView img_vocal = view.findViewById(R.id.img_vocal);
        img_vocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("voc", "vocale");
                // commit only schedules the transaction, which is why the arguments can still be
                // attached to the returned fragment afterwards. The "voc" key is what
                // CommunicationMessage.sendMsg checks to send a vocal message.
                loadFragment(new CommunicationMessage()).setArguments(bundle);
            }
        });
        lyt_vocal_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("voc", "vocale");
                loadFragment(new CommunicationMessage()).setArguments(bundle);
            }
        });

        return view;
    }


    /**
     * Replaces whatever is in R.id.container with frag, using a fade, and returns frag so the
     * caller can still configure it. A null frag skips the transaction and returns null.
     */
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
