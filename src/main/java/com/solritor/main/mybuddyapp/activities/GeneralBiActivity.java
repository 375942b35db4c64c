/*
 * Displays a full-screen list of Bi objects that the user filters by category, search text and a
 * show-hidden toggle, pages through with arrows, relabels, hides by dragging onto a trash area,
 * restores and reorders. onCreate binds views and listeners, then asks the application for the
 * list with "askBiListFullNames"; the list only becomes visible when update later receives
 * "BI_LIST_IS_RECEIVED". Each data-changing action writes through LocalDBManager between
 * checkBiTableAndOpen and close, mirrors the change on the in-memory Bi, then reapplies the filter
 * and refreshes the count text and arrow opacity. Filter settings persist through
 * app.setBiParam/getBiParam, and selections go back to the application as "movement:<fullName>"
 * messages.
 */
package com.solritor.main.mybuddyapp.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.controlers.BiCategoriesAdapter;
import com.solritor.main.mybuddyapp.controlers.BiNamesAdapter;
import com.solritor.main.mybuddyapp.models.Bi;
import com.solritor.main.mybuddyapp.observer.IDBObserver;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;
import com.solritor.main.mybuddyapp.utils.ISelectedBiCallbacks;
import com.solritor.main.mybuddyapp.utils.LocalDBManager;
import com.solritor.main.mybuddyapp.utils.Toaster;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Implements IDBObserver so that application broadcasts, including ones this activity sends itself
 * through app.notifyObservers, arrive in update(String).
 */
public class GeneralBiActivity extends Activity implements IDBObserver {

    private static final String TAG = "TAG_BI_DEBUG";
    private BuddyApp app;
    private Activity act;

    private ConstraintLayout btn_close_generalBI_bg;
    private ConstraintLayout header_filter_generalBI_bg;
    private ConstraintLayout header_label_generalBI_bg;
    private ConstraintLayout header_trash_generalBI_bg;
    private ConstraintLayout list_generalBI_lyt;
    private ListView list_generalBI;
    private View decorView;
    private Spinner spinner;
    private EditText searchEditText;
    private EditText labelEditText;
    private AutoResizeTextView number_generalBI;
    private ImageView next;
    private ImageView back;
    private ImageView label_cancel_btn;
    private ImageView label_validate_btn;
    private ImageView toggle_deleted_cards;
    private ImageView trash_btn;
    private AutoResizeTextView filter_name_generalBI_title;

    private BiCategoriesAdapter biCategoriesAdapter;
    private BiNamesAdapter biNamesAdapter;
    private LocalDBManager biManager;

    /**
     * Target of the label editor: set by onLabelSelection and read by the validate button; it
     * stays null until a label edit has been started.
     */
    private Bi biSelectedLabel;

    /**
     * Passed as the last argument to every setFilter call here and persisted under
     * "toggle_deleted_cards" as the text "true" or "false".
     */
    private boolean toggleIsOn = false;

    /**
     * Milliseconds used both as the first wait after a drag enters an arrow and as the repeat
     * interval, so pages turn at 1 s, 2 s, 3 s and so on while hovering.
     */
    private final int DELAY_NEXT_PREVIOUS_PAGE = 1000;
    /**
     * Built with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread constructing the activity.
     */
    final Handler nextHandler = new Handler();
    //Passe à la page suivante puis se relance tant qu'on reste sur la flèche
    Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            biNamesAdapter.nextPage();
            updateArrows();
            nextHandler.postDelayed(nextRunnable, DELAY_NEXT_PREVIOUS_PAGE);
        }
    };
    final Handler backHandler = new Handler();
    //Repasse à la page précédente puis se relance tant qu'on reste sur la flèche
    Runnable backRunnable = new Runnable() {
        @Override
        public void run() {
            biNamesAdapter.previousPage();
            updateArrows();
            backHandler.postDelayed(backRunnable, DELAY_NEXT_PREVIOUS_PAGE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_bi);
        Log.d(TAG, "onCreate(GeneralBiActivity)");
        act = this;
        app = (BuddyApp) getApplicationContext();
        // Registering as current activity and observer before any view setup means broadcasts can
        // reach update early; update only touches views inside its handlers.
        app.setCurrentActivity(act);
        app.registerObserver(this);
        biManager = new LocalDBManager(getApplicationContext());

        // Makes the window fill the screen with a transparent background, so only the layout's own
        // drawing is visible.
        this.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // SYSTEM_UI_FLAG_VISIBLE is zero, so this fires when the system bars come back;
                // the flags returned by app.hideSystemUI are reapplied to hide them again.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE){
                    decorView.setSystemUiVisibility(app.hideSystemUI(act));
                }
            }
        });

        btn_close_generalBI_bg = findViewById(R.id.btn_close_generalBI_bg);
        header_filter_generalBI_bg = findViewById(R.id.header_filter_generalBI_bg);
        header_label_generalBI_bg = findViewById(R.id.header_label_generalBI_bg);
        header_trash_generalBI_bg = findViewById(R.id.header_trash_generalBI_bg);
        list_generalBI_lyt = findViewById(R.id.list_generalBI_lyt);
        list_generalBI = findViewById(R.id.list_generalBI);
        spinner = findViewById(R.id.filter_category_generalBI_spinner);
        searchEditText = findViewById(R.id.filter_name_generalBI_searchbar_edittext);
        labelEditText = findViewById(R.id.label_generalBI_edittext);
        number_generalBI = findViewById(R.id.number_generalBI);
        next = findViewById(R.id.next);
        back = findViewById(R.id.back);
        label_cancel_btn = findViewById(R.id.label_cancel_btn);
        label_validate_btn = findViewById(R.id.label_validate_btn);
        trash_btn = findViewById(R.id.trash_btn);
        filter_name_generalBI_title = findViewById(R.id.filter_name_generalBI_title);
        toggle_deleted_cards = findViewById(R.id.toggle_deleted_cards);

        // Headers, list and count stay hidden until the list reply is handled in update, which
        // shows the filter header, list and count together.
        header_filter_generalBI_bg.setVisibility(View.GONE);
        header_label_generalBI_bg.setVisibility(View.GONE);
        header_trash_generalBI_bg.setVisibility(View.GONE);
        list_generalBI_lyt.setVisibility(View.INVISIBLE);
        number_generalBI.setVisibility(View.INVISIBLE);


        // An empty stored value counts as unset and defaults to false; otherwise
        // Boolean.parseBoolean gives true for "true" in any case and false for any other text, for
        // example "yes".
        if (app.getBiParam("toggle_deleted_cards").equals("")) {
            toggleIsOn = false;
        } else {
            toggleIsOn = Boolean.parseBoolean(app.getBiParam("toggle_deleted_cards"));
        }
        if(toggleIsOn){
            toggle_deleted_cards.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
        }else{
            toggle_deleted_cards.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
        }

        biCategoriesAdapter = new BiCategoriesAdapter(this);
        biNamesAdapter = new BiNamesAdapter(this, iSelectedBiCallbacks);
        // Reads the title's textBestSize 300 ms after onCreate on the main looper instead of
        // immediately, then hands it to the list adapter.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {biNamesAdapter.setTextBestSize(filter_name_generalBI_title.textBestSize);}
        }, 300);

        spinner.setAdapter(biCategoriesAdapter);
        list_generalBI.setAdapter(biNamesAdapter);
        // String.replace substitutes every literal x with the filtered count and every y with the
        // full list size; with 12 matches out of 40, a template like "x / y" becomes "12 / 40".
        number_generalBI.setText(getString(R.string.number_generalBI).replace("x",biNamesAdapter.getNumberItems()+"").replace("y",app.getBiList().size()+""));


        /** Gestion des listeners **/
        //Listener appuyé sur la croix
        btn_close_generalBI_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is not done here: the broadcast comes back through update, which sends
                // "stopBi" and then calls finish.
                app.notifyObservers("CLOSE_GeneralBiActivity");
            }
        });
        // Both helpers reach into the Spinner's private popup by reflection and must run after the
        // adapter-independent spinner view exists.
        avoidSpinnerDropdownFocus(spinner);
        resizeSpinnerDropDown(spinner);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen extract editor
        // over the layout, for example in landscape.
        searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        //Cache le clavier sur une action de l'IME
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Five IME actions consume the event after hiding the keyboard; any other action
                // id returns false so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        labelEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        //Cache le clavier sur une action de l'IME
        labelEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        //Listener sur le spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Bi bi = (Bi) parent.getItemAtPosition(position);
                // Category comes from the chosen Bi, search text is trimmed and lowercased, so "
                // Abc " filters as "abc"; the chosen category is saved for the next list reload.
                biNamesAdapter.setFilter(bi.getCategory(), searchEditText.getText().toString().trim().toLowerCase(), toggleIsOn);
                number_generalBI.setText(getString(R.string.number_generalBI).replace("x",""+biNamesAdapter.getNumberItems()).replace("y",""+app.getBiList().size()));
                updateArrows();
                app.setBiParam("spinner_category", bi.getCategory());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        //Listener sur la searchbar
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the new text directly rather than reading the EditText again; the raw
                // untrimmed text is what gets saved, while the trimmed lowercase form is what
                // filters.
                Bi bi = (Bi) spinner.getSelectedItem();
                biNamesAdapter.setFilter(bi.getCategory(), s.toString().trim().toLowerCase(),toggleIsOn);
                number_generalBI.setText(getString(R.string.number_generalBI).replace("x",""+biNamesAdapter.getNumberItems()).replace("y",""+app.getBiList().size()));
                updateArrows();
                app.setBiParam("searchEditText", s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        //Listener validate label
        label_validate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The database row is updated first, then the same trimmed text is copied onto the
                // in-memory Bi so the list shows the new label without a reload.
                biManager.checkBiTableAndOpen();
                biManager.updateLabel(biSelectedLabel, labelEditText.getText().toString().trim());
                biManager.close();
                biSelectedLabel.setLabel(labelEditText.getText().toString().trim());


                Bi bi = (Bi) spinner.getSelectedItem();
                // With no spinner selection, the filter_all_generalBI string is used as the
                // category value.
                if(bi!=null){ biNamesAdapter.setFilter(bi.getCategory(), searchEditText.getText().toString().trim().toLowerCase(),toggleIsOn); }
                else{ biNamesAdapter.setFilter(getString(R.string.filter_all_generalBI), searchEditText.getText().toString().trim().toLowerCase(),toggleIsOn); }
                number_generalBI.setText(getString(R.string.number_generalBI).replace("x",""+biNamesAdapter.getNumberItems()).replace("y",""+app.getBiList().size()));
                updateArrows();
                // Swaps back from the label header to the filter header, undoing the swap made in
                // onLabelSelection.
                header_label_generalBI_bg.setVisibility(View.GONE);
                header_filter_generalBI_bg.setVisibility(View.VISIBLE);
            }
        });

        //Listener cancel label
        label_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Only the edit text is cleared; biSelectedLabel keeps its last value, and the
                // count text is rebuilt because onLabelSelection replaced it with the label
                // prompt.
                labelEditText.setText("");
                number_generalBI.setText(getString(R.string.number_generalBI).replace("x",""+biNamesAdapter.getNumberItems()).replace("y",""+app.getBiList().size()));
                header_label_generalBI_bg.setVisibility(View.GONE);
                header_filter_generalBI_bg.setVisibility(View.VISIBLE);
            }
        });

        //Toggle quand on affiche que les bis visibles, ou tous
        toggle_deleted_cards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped, stored, its icon updated, and the filter reapplied so hidden items
                // appear or disappear immediately.
                toggleIsOn=!toggleIsOn;
                app.setBiParam("toggle_deleted_cards", ""+toggleIsOn);
                if(toggleIsOn){
                    toggle_deleted_cards.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_on));
                }else{
                    toggle_deleted_cards.setImageDrawable(getResources().getDrawable(R.mipmap.toggle_off));
                }
                Bi bi = (Bi) spinner.getSelectedItem();
                if(bi!=null){ biNamesAdapter.setFilter(bi.getCategory(), searchEditText.getText().toString().trim().toLowerCase(),toggleIsOn); }
                else{ biNamesAdapter.setFilter(getString(R.string.filter_all_generalBI), searchEditText.getText().toString().trim().toLowerCase(),toggleIsOn); }
                number_generalBI.setText(getString(R.string.number_generalBI).replace("x",""+biNamesAdapter.getNumberItems()).replace("y",""+app.getBiList().size()));
                updateArrows();
            }
        });

        //Listeners sur les fleches pagination
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biNamesAdapter.nextPage();
                updateArrows();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biNamesAdapter.previousPage();
                updateArrows();
            }
        });

        //Listeners drag&drop sur les fleches de pagination
        next.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event) {
                // Entering the arrow schedules the first page turn one delay later; the runnable
                // then repeats itself.
                if(event.getAction() == DragEvent.ACTION_DRAG_ENTERED){ //Après X secondes passe à la page suivante
                    nextHandler.postDelayed(nextRunnable, DELAY_NEXT_PREVIOUS_PAGE);
                }
                if(event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED){
                    // removeCallbacksAndMessages(null) empties everything pending on this handler,
                    // so no further page turn runs after leaving the arrow or ending the drag.
                    nextHandler.removeCallbacks(nextRunnable);
                    nextHandler.removeCallbacksAndMessages(null);
                }
                // Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving the
                // later events of the drag.
                return true;
            }
        });
        back.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event) {
                if(event.getAction() == DragEvent.ACTION_DRAG_ENTERED){ //Après X secondes repasse à la page précédente
                    backHandler.postDelayed(backRunnable, DELAY_NEXT_PREVIOUS_PAGE);
                }
                if(event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED){
                    backHandler.removeCallbacks(backRunnable);
                    backHandler.removeCallbacksAndMessages(null);
                }
                return true;
            }
        });

        //Listener poubelle pour supprimer une bi
        header_trash_generalBI_bg.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event) {
                if(event.getAction() == DragEvent.ACTION_DRAG_ENTERED){ //Quand on entre dans la poubelle
                    // The trash icon is tinted red while a dragged item hovers over it and blue
                    // again on exit, drag end or drop.
                    trash_btn.setColorFilter(app.getResources().getColor(R.color.red));
                }
                if(event.getAction() == DragEvent.ACTION_DRAG_EXITED || event.getAction() == DragEvent.ACTION_DRAG_ENDED){ //Quand on sort de la poubelle
                    trash_btn.setColorFilter(app.getResources().getColor(R.color.blue));
                }
                // A drop hides biDragged by writing visibility "false" to the database and the
                // object, refilters, then clears biDragged and hides the trash area; biDragged was
                // set by the "OnLongClick" event in onBiDragDrop.
                if(event.getAction() == DragEvent.ACTION_DROP) { ///Quand on lache la bi dans la poubelle
                    trash_btn.setColorFilter(app.getResources().getColor(R.color.blue));
                    biManager.checkBiTableAndOpen();
                    biManager.updateVisibility(biDragged, "false");
                    biManager.close();
                    biDragged.setVisibility("false");
                    Bi bi = (Bi) spinner.getSelectedItem();
                    if(bi!=null){ biNamesAdapter.setFilter(bi.getCategory(), searchEditText.getText().toString().trim().toLowerCase(),toggleIsOn); }
                    else{ biNamesAdapter.setFilter(getString(R.string.filter_all_generalBI), searchEditText.getText().toString().trim().toLowerCase(),toggleIsOn); }
                    number_generalBI.setText(getString(R.string.number_generalBI).replace("x",""+biNamesAdapter.getNumberItems()).replace("y",""+app.getBiList().size()));
                    updateArrows();
                    biDragged = null;
                    header_trash_generalBI_bg.setVisibility(View.GONE);
                }
                return true;
            }
        });

        // Sent last, after the adapters and listeners exist, because the reply is handled in
        // update using them.
        app.notifyObservers("askBiListFullNames");
    }

    /**
     * getArrowState returns "previous;next" flags; for "false;true" the back arrow is dimmed to
     * 0.3 alpha and the next arrow shown at full opacity. Only the exact text "true" counts as
     * enabled.
     */
    private void updateArrows(){
        String arrow=biNamesAdapter.getArrowState();
        String previousArrow=arrow.split(";")[0];
        String nextArrow=arrow.split(";")[1];
        if(previousArrow.equals("true")) back.setAlpha(1f); else back.setAlpha(0.3f);
        if(nextArrow.equals("true")) next.setAlpha(1f); else next.setAlpha(0.3f);
    }

    @Override
    public void update(final String args) throws IOException {
        //------------  RECEPTION ET DISPLAY DES BI ------------
        if(args!=null){
            if(args.equals("BI_LIST_IS_RECEIVED")){
                Log.w(TAG, "update("+args+")");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The category list is refreshed first and position 0 selected, so the
                        // first entry remains selected when no saved category matches.
                        biCategoriesAdapter.updateSpinner();

                        spinner.setSelection(0);
                        if(!app.getBiParam("spinner_category").equals("")) {
                            String param = app.getBiParam("spinner_category");
                            int idx = 0;
                            // Linear search by category; if nothing matches idx ends equal to the
                            // count, becomes -1 and the selection stays at 0. A saved category
                            // found at position 3 selects 3.
                            for(idx=0 ; idx<spinner.getCount() ; idx++) {
                                Bi bi = (Bi) spinner.getItemAtPosition(idx);
                                if (bi.getCategory().equals(param))
                                    break;
                            }
                            if(idx >= spinner.getCount())
                                idx = -1;
                            if(idx != -1)
                                spinner.setSelection(idx);
                        }
                        if(!app.getBiParam("searchEditText").equals("")) {
                            // Setting the text fires the search TextWatcher, which filters and
                            // re-saves the same value.
                            searchEditText.setText(app.getBiParam("searchEditText"));
                        }
                        // The filter is applied here directly because setSelection does not call
                        // onItemSelected when the position does not change, so the list would
                        // otherwise keep its old filter.
                        Bi bi = (Bi) spinner.getSelectedItem();
                        if (bi != null) biNamesAdapter.setFilter(bi.getCategory(), searchEditText.getText().toString().trim().toLowerCase(), toggleIsOn);
                        else biNamesAdapter.setFilter(getString(R.string.filter_all_generalBI), searchEditText.getText().toString().trim().toLowerCase(), toggleIsOn);
                        updateArrows();
                        number_generalBI.setText(getString(R.string.number_generalBI).replace("x", "" + biNamesAdapter.getNumberItems()).replace("y", "" + app.getBiList().size()));

                        header_filter_generalBI_bg.setVisibility(View.VISIBLE);
                        list_generalBI_lyt.setVisibility(View.VISIBLE);
                        number_generalBI.setVisibility(View.VISIBLE);

                    }
                });
            }
            //------------ BOUTON STOP PRESSE ------------
            if(args.equals("CLOSE_GeneralBiActivity")){
                Log.w(TAG, "update("+args+")");
                // Asks the application to stop with "stopBi" before finishing this activity.
                app.notifyObservers("stopBi");
                finish();
            }


            //------------------PROBLEME LORS DE L'EXECUTION d'UNE BI--------------------
            if(args.contains("informEndBi")){//informEndBi;Pepper:ERROR:BI_ERROR_CODE_MESSAGE
                Log.w(TAG, "update("+args+")");
                // Format "informEndBi;<name>:<status>:...". For "informEndBi;Name:ERROR:X",
                // fullname is "name" and status is "ERROR". A payload without ';' or ':' throws
                // here.
                final String fullname = args.split(";")[1].split(":")[0].toLowerCase();
                final String status = args.split(";")[1].split(":")[1];
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Matches when the lowercased name from the message contains the selected
                        // name in lowercase; an empty selected name matches any message, since
                        // every string contains "".
                        String selectedName = biNamesAdapter.getSelectedFullName();
                        if(fullname.contains(selectedName.toLowerCase())) {
                            //MAJ listView et Toast
                            biNamesAdapter.resetWhiteColor();
                            // The row highlight and the random flag are reset whether or not the
                            // status reports an error.
                            biNamesAdapter.setRandomIsSelected(false);

                            if(status.contains("ERROR")) { //On affiche un message dans un toast
                                String message="";
                                // replaceAll swaps the quoted placeholder "x", quotes included,
                                // for the quoted name; FILE_NOT_FOUND inside an ERROR status picks
                                // the more specific message.
                                if(status.contains("FILE_NOT_FOUND")) message = getString(R.string.ERROR_FILE_NOT_FOUND_generalBI).replaceAll("\"x\"","\""+fullname+"\"");
                                else  message = getString(R.string.ERROR_generalBI).replaceAll("\"x\"", "\""+fullname+"\"");
                                Toaster.get().showErrorToast(app.getApplicationContext(), message);
                            }
                        }
                    }
                });
            }
        }
    }



    /************** DRAG & DROP **************/
    private Bi biDragged = null;

    /************** Activité interne BI **************/
    private final ISelectedBiCallbacks iSelectedBiCallbacks = new ISelectedBiCallbacks() {
        @Override
        public void onBiSelection(Bi bi) {
            Log.i(TAG, "onBiSelection : "+bi.toString());
            biNamesAdapter.setRandomIsSelected(false);
            biNamesAdapter.setSelectedFullName(bi.getFullName());
            app.notifyObservers("movement:"+bi.getFullName());
        }
        @Override
        public void onRandomSelection(Bi bi) {
            Log.i(TAG, "onRandomSelection : "+bi.toString());
            biNamesAdapter.setRandomIsSelected(true);
            biNamesAdapter.setSelectedFullName(bi.getFullName());
            app.notifyObservers("movement:"+bi.getFullName());
        }
        @Override
        public void onLabelSelection(Bi bi) {
            Log.i(TAG, "onLabelSelection : "+bi.toString());
            biSelectedLabel = bi;
            labelEditText.setText(bi.getLabel());

            number_generalBI.setText(getString(R.string.label_generalBI).replaceAll("\"x\"","\""+ bi.getFullName()+"\""));

            header_filter_generalBI_bg.setVisibility(View.GONE);
            header_label_generalBI_bg.setVisibility(View.VISIBLE);
            labelEditText.requestFocus();
            labelEditText.setSelection(labelEditText.getText().length());
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(labelEditText, InputMethodManager.SHOW_FORCED);
        }
        @Override
        public void onBiRecovery(Bi bi) {
            biManager.checkBiTableAndOpen();
            biManager.updateVisibility(bi, "true");
            biManager.close();
            bi.setVisibility("true");

            Bi bibi = (Bi) spinner.getSelectedItem();
            if(bibi!=null){ biNamesAdapter.setFilter(bibi.getCategory(), searchEditText.getText().toString().trim().toLowerCase(),toggleIsOn); }
            else{ biNamesAdapter.setFilter(getString(R.string.filter_all_generalBI), searchEditText.getText().toString().trim().toLowerCase(),toggleIsOn); }
            number_generalBI.setText(getString(R.string.number_generalBI).replace("x",""+biNamesAdapter.getNumberItems()).replace("y",""+app.getBiList().size()));
            updateArrows();
        }
        @Override
        public void onBiDragDrop(Bi bi, String event) {
            Log.i(TAG, "onBiDragDrop ["+event+"] : "+bi.toString());
            if(event.equals("OnLongClick")){//Début de drag
                biDragged = bi;
                header_trash_generalBI_bg.setVisibility(View.VISIBLE);
            }
            if(event.equals("DRAG_ENDED") && bi.equals(biDragged)){
                biDragged = null;
                header_trash_generalBI_bg.setVisibility(View.GONE);
            }
            // On drop, every Bi in app.getBiList() is written with its 1-based position as text,
            // so a three-item list stores "1", "2" and "3" in its current order.
            if(event.equals("DROP")){
                biManager.checkBiTableAndOpen();
                for(int i=0 ; i<app.getBiList().size(); i++){
                    biManager.updatePosition(app.getBiList().get(i), i+1+"");
                }
                biManager.close();
            }
        }
    };

    /**
     * Reads the Spinner's private mPopup; only in dropdown mode is it a ListPopupWindow, whose own
     * mPopup PopupWindow is then made non-focusable so opening the dropdown does not take window
     * focus. Missing fields or denied access are printed and ignored.
     */
    private void avoidSpinnerDropdownFocus(Spinner spinner){//Enlève le bug de dropdown quand spinner ouvert et ecran qui perd le focus

        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            Object popupWindow = popup.get(spinner);
            if (popupWindow instanceof ListPopupWindow) {
                Field popupField = ListPopupWindow.class.getDeclaredField("mPopup");
                popupField.setAccessible(true);
                Object popup2 = popupField.get(popupWindow);
                if (popup2 instanceof PopupWindow) {
                    ((PopupWindow) popup2).setFocusable(false);
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }
    /**
     * Casts the private mPopup to ListPopupWindow and sets its height to 400 pixels; a dialog-mode
     * popup raises ClassCastException, which is caught and printed like the reflection errors.
     */
    private void resizeSpinnerDropDown(Spinner spinner){//Fixe la hauteur du dropdown du spinner
        try {
            final Field popup;
            popup=Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow window=(ListPopupWindow)popup.get(spinner);
            window.setHeight(400);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the window's soft input state to hidden, then hides the keyboard from the focused
     * view's window token when both exist; any exception is printed and swallowed.
     */
    private void hideKeyboard(){//Enlève le focus des edittext et cache le clavier
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume(GeneralBiActivity)");
        app.setCurrentActivity(act);
        app.hideSystemUI(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause(GeneralBiActivity)");
        super.onPause();
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy(GeneralBiActivity)");
        super.onDestroy();
        if (app.alertDialog != null && app.alertDialog.isShowing()) {
            app.alertDialog.dismiss();
        }
        hideKeyboard();
        app.removeObserver(this);
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacksAndMessages(null);
        backHandler.removeCallbacks(backRunnable);
        backHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) decorView.setSystemUiVisibility(app.hideSystemUI(this));
    }
}
