/*
 * Shows a paged grid of Bi entries as a single list row that holds eleven card slots and a
 * random-pick card, eleven entries per page. getCount reports one row, and getView fills the slots
 * from the slice that getItem cuts out of filteredBiList for currentPage. setFilter rebuilds
 * filteredBiList from the application's list by category, search text and visibility, and
 * nextPage, previousPage and getArrowState move through the pages and report where they stand.
 * Clicks, label taps, long-press drags and drops go to the ISelectedBiCallbacks listener, and a
 * drop also reorders filteredBiList and the application's list, then renumbers each Bi's 1-based
 * position string.
 */
package com.solritor.main.mybuddyapp.controlers;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.Bi;
import com.solritor.main.mybuddyapp.utils.ISelectedBiCallbacks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class BiNamesAdapter extends BaseAdapter {

    /**
     * Receives every selection, recovery, label, random-pick and drag event raised by the cards.
     */
    private ISelectedBiCallbacks iSelectedBiCallbacks;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Holder of the row most recently bound in getView; updateColorRandomBloc reads it, so that
     * method only works after getView has run at least once.
     */
    private ViewHolder holder;
    /**
     * Entries currently shown, eleven per page; it starts as the list returned by app.getBiList(),
     * and each setFilter call replaces it with a new list.
     */
    private List<Bi> filteredBiList;
    private BuddyApp app;
    /**
     * Full name of the highlighted Bi, compared with getFullName for each card in getView.
     */
    private String selectedFullName = "";
    private boolean randomIsSelected = false;
    /**
     * Zero-based page index into filteredBiList.
     */
    private int currentPage = 0;
    private Typeface typeFace;
    /**
     * Pixel size for slot texts; 0 keeps the size given by the layout.
     */
    private int textBestSize = 0;

    private static final String TAG = "TAG_BI_DEBUG";

    public BiNamesAdapter(Context context, ISelectedBiCallbacks iSelectedBiCallbacks) {
        super();
        this.context = context;
        this.app = (BuddyApp) context.getApplicationContext();
        this.filteredBiList = app.getBiList();
        this.layoutInflater = LayoutInflater.from(context);
        this.iSelectedBiCallbacks = iSelectedBiCallbacks;
        this.typeFace = ResourcesCompat.getFont(app, R.font.open_sans_light);
    }

    @Override
    public Object getItem(int position) {
        // The position argument is ignored and the current page's slice is returned. For example,
        // page 2 with 25 items gives start 22 and finish 33, clipped to 25, so the slice has three
        // entries.
        int start = currentPage * 11;
        int finish = start + 11;
        if (finish > filteredBiList.size()) {
            finish = filteredBiList.size();
        }
        return filteredBiList.subList(start, finish);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Inflates the row and looks up its views once; a recycled row carries its ViewHolder in
        // its tag.
        if (rowView == null) {
            rowView = layoutInflater.inflate(R.layout.listitem_general_bi_names, parent, false);
            holder = new ViewHolder();
            initHolder(holder, rowView);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // The random card is recolored on every bind, so a change made through setRandomIsSelected
        // shows after notifyDataSetChanged.
        updateColorRandomBloc();
        holder.item_random_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filteredBiList.size() > 0) {
                    // Picks from the whole filtered list, not only the current page; with an empty
                    // list the click does nothing.
                    int index = new Random().nextInt(filteredBiList.size());
                    iSelectedBiCallbacks.onRandomSelection(filteredBiList.get(index));
                }
            }
        });

        // getItem ignores the position, so this is always the slice for the current page.
        List<Bi> biList = (List<Bi>) getItem(position);
        int listSize = biList.size();
        // Slot i shows biList.get(i), and slots at or past the slice length are hidden.
        for (int i = 0; i < 11; i++) {
            CardView cardView = getCardViewForIndex(i, holder);
            TextView textView = getTextViewForIndex(i, holder);
            ImageView libelleView = getLibelleForIndex(i, holder);
            View deleteView = getDeletedViewForIndex(i, holder);

            // A slot is skipped when the layout lacks any of its four views.
            if (cardView == null || textView == null || libelleView == null || deleteView == null)
                continue;

            if (i < listSize) {
                // The size is given in pixels; when it is 0 the text keeps its layout size.
                if (textBestSize != 0) textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textBestSize);
                textView.setTypeface(typeFace);
                cardView.setVisibility(View.VISIBLE);
                final Bi bi = biList.get(i);

                // A non-empty label replaces the full name as the card text.
                if (bi.getLabel() == null || bi.getLabel().isEmpty()) {
                    textView.setText(bi.getFullName());
                } else {
                    // Use label
                    textView.setText(bi.getLabel());
                }
                // Four looks are possible. A selected card is blue with white text and a white
                // icon, and an unselected card is white or gray. A visibility of the string
                // "false" adds the deleted overlay, which uses a different drawable when the card
                // is selected.
                if (bi.getFullName().equals(selectedFullName)) {
                    // Selected
                    if (bi.getVisibility().equals("false")) {
                        // Tag DELETED and SELECTED
                        cardView.setCardBackgroundColor(app.getResources().getColor(R.color.blue));
                        textView.setTextColor(app.getResources().getColor(R.color.white));
                        libelleView.setColorFilter(app.getResources().getColor(R.color.white));
                        deleteView.setBackground(app.getResources().getDrawable(R.drawable.executing_deleted_card));
                        deleteView.setVisibility(View.VISIBLE);
                    } else {
                        // JUST SELECTED without deleted tag
                        cardView.setCardBackgroundColor(app.getResources().getColor(R.color.blue));
                        textView.setTextColor(app.getResources().getColor(R.color.white));
                        libelleView.setColorFilter(app.getResources().getColor(R.color.white));
                        deleteView.setVisibility(View.GONE);
                    }
                } else {
                    // Not selected
                    if (bi.getVisibility().equals("false")) {
                        cardView.setCardBackgroundColor(app.getResources().getColor(R.color.gray));
                        textView.setTextColor(app.getResources().getColor(R.color.black_background));

                        libelleView.setColorFilter(app.getResources().getColor(R.color.blue));

                        deleteView.setBackground(app.getResources().getDrawable(R.drawable.deleted_card));
                        deleteView.setVisibility(View.VISIBLE);
                    } else {
                        cardView.setCardBackgroundColor(app.getResources().getColor(R.color.white));
                        textView.setTextColor(app.getResources().getColor(R.color.black_background));

                        libelleView.setColorFilter(app.getResources().getColor(R.color.blue));

                        deleteView.setVisibility(View.GONE);
                    }
                }

                //Configure Item for Select
                cardView.setTag(i);
                // The slot index set as the tag just above is what ACTION_DROP reads back to find
                // the destination.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a hidden entry asks for its recovery instead of selecting it.
                        if (bi.getVisibility().equals("false")) {
                            // Bi is deleted -> recover
                            iSelectedBiCallbacks.onBiRecovery(bi);
                        } else {
                            iSelectedBiCallbacks.onBiSelection(bi);
                        }
                    }
                });

                // Configure Label for AddLabel Press
                libelleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        iSelectedBiCallbacks.onLabelSelection(bi);
                    }
                });

                //Configure Item for DragAndDrop
                final int finalI = i;

                // Long click starts the drag
                cardView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        // The clip text encodes the slot and the page. For example, slot 3 on page
                        // 1 gives "BLOC_3_1", which ACTION_DROP splits on underscores to rebuild
                        // the source index.
                        ClipData.Item item = new ClipData.Item("BLOC_" + (finalI) + "_" + currentPage);
                        String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                        ClipData dragData = new ClipData("BLOC", clipDescription, item);
                        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

                        view.startDrag(dragData, myShadow, null, 0);
                        iSelectedBiCallbacks.onBiDragDrop(bi, "OnLongClick");

                        // Returning true consumes the long press, so no click follows the drag.
                        return true;
                    }
                });

                cardView.setOnDragListener(new View.OnDragListener() {
                    @SuppressLint("ResourceAsColor")
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        // Each card reports every stage of the drag to the listener with the Bi it
                        // shows.
                        int action = event.getAction();
                        switch (action) {

                            case DragEvent.ACTION_DRAG_STARTED:
                                iSelectedBiCallbacks.onBiDragDrop(bi, "DRAG_STARTED");
                                break;
                            case DragEvent.ACTION_DRAG_ENTERED:
                                // Dims the card being hovered as a drop target; exit, drop and
                                // drag end restore full opacity.
                                v.setAlpha(0.2f);
                                iSelectedBiCallbacks.onBiDragDrop(bi, "DRAG_ENTERED");
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                v.setAlpha(1.0f);
                                iSelectedBiCallbacks.onBiDragDrop(bi, "DRAG_EXITED");
                                break;
                            case DragEvent.ACTION_DROP:
                                ClipData clipData = event.getClipData();
                                String[] blocPosition = clipData.getItemAt(0).getText().toString().split("_");
                                // Absolute index in filteredBiList, computed as slot + page * 11,
                                // so "BLOC_3_1" gives 3 + 11 = 14.
                                int indexSrc = Integer.parseInt(blocPosition[1]) + (Integer.parseInt(blocPosition[2]) * 11);
                                // The destination comes from this card's slot tag and the page
                                // shown now.
                                int indexDest = ((int) v.getTag()) + (currentPage * 11);
                                // A drop that resolves past the end of the filtered list moves
                                // nothing, but the card is still redrawn and DROP is still
                                // reported.
                                if (indexDest < filteredBiList.size()) {

                                    // blocDest is read before the move, so its stored position
                                    // still names the target spot in the application list.
                                    Bi blocSrc = filteredBiList.get(indexSrc);
                                    Bi blocDest = filteredBiList.get(indexDest);
                                    // The entry is removed and then inserted. For example, moving
                                    // from 2 to 5 in [A,B,C,D,E,F,G] removes C to give
                                    // [A,B,D,E,F,G], then inserts at index 5 to give
                                    // [A,B,D,E,F,C,G].
                                    filteredBiList.remove(indexSrc);
                                    filteredBiList.add(indexDest, blocSrc);

                                    //Reorder the BiList in App
                                    Bi draggedBi = null;
                                    // Removes every entry of the application list whose full name
                                    // matches the dragged one, and keeps the last match as
                                    // draggedBi.
                                    Iterator<Bi> iterBi = app.getBiList().iterator();
                                    while (iterBi.hasNext()) {
                                        Bi biInList = iterBi.next();
                                        if (biInList.getFullName().equals(blocSrc.getFullName())) {
                                            iterBi.remove();
                                            draggedBi = biInList;
                                        }
                                    }

                                    if (draggedBi != null) {
                                        // Stored positions are 1-based strings, so a destination
                                        // at position "5" is inserted at index 4.
                                        int position = Integer.parseInt(blocDest.getPosition()) - 1;
                                        app.getBiList().add(position, draggedBi);
                                        // Renumbers from the insertion point to the end so that
                                        // each position equals its index plus one.
                                        for (int i = position; i < app.getBiList().size(); i++) {
                                            Bi biIns = app.getBiList().get(i);
                                            int pos = i + 1;
                                            if (!biIns.getPosition().equals(Integer.toString(pos))) {
                                                biIns.setPosition(Integer.toString(pos));
                                            }
                                        }
                                    }

                                    //Save the new order of position bi in appList
                                    for (int j = 0; j < app.getBiList().size(); j++) {
                                        // Every entry is then renumbered from 1 to n in list
                                        // order; this runs whether or not a dragged entry was
                                        // found.
                                        Bi bi = app.getBiList().get(j);
                                        bi.setPosition(String.valueOf(j + 1));
                                    }
                                }

                                notifyDataSetChanged();
                                v.setAlpha(1.0f);
                                iSelectedBiCallbacks.onBiDragDrop(bi, "DROP");
                                break;

                            case DragEvent.ACTION_DRAG_ENDED:
                                v.setAlpha(1.0f);
                                iSelectedBiCallbacks.onBiDragDrop(bi, "DRAG_ENDED");
                                break;
                            default:
                                break;
                        }
                        // Returning true for every event, ACTION_DRAG_STARTED included, keeps this
                        // card receiving the rest of the drag's events.
                        return true;
                    }
                });
            } else {
                // Unused slots are hidden, so a short last page shows fewer cards.
                cardView.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    /**
     * Rebuilds filteredBiList in two passes: first by category, then by search text and
     * visibility. It ends by redrawing and, if needed, moving back to page 0.
     */
    public void setFilter(String category, String research, boolean getAll) {
        filteredBiList = new ArrayList<>();
        // The all-categories string copies the whole application list.
        if (category.equals(context.getString(R.string.filter_all_generalBI))) {
            filteredBiList = new ArrayList<>(app.getBiList());
            // When the copy holds an entry equal, by Bi.equals, to one built from "00" and the
            // all-categories string, the element at index 0 is dropped.
            if (filteredBiList.contains(new Bi("00", context.getString(R.string.filter_all_generalBI), context.getString(R.string.filter_all_generalBI)))) {
                filteredBiList.remove(0);
            }
        } else {
            for (Bi bi : app.getBiList()) {
                // Any other category keeps only the entries whose category equals it exactly.
                if (bi.getCategory().equals(category)) {
                    filteredBiList.add(bi);
                }
            }
        }

        List<Bi> filteredList = new ArrayList<>();
        for (Bi bi : filteredBiList) {
            // An entry matches when its full name, or its non-empty label, contains the search
            // text, ignoring case.
            if (bi.getFullName().toLowerCase().contains(research.toLowerCase()) ||
                    (bi.getLabel() != null && !bi.getLabel().isEmpty() && bi.getLabel().toLowerCase().contains(research.toLowerCase()))) {
                // With getAll set, matches are kept whatever their visibility.
                if (getAll) {
                    filteredList.add(bi);
                } else if (bi.getVisibility().equals("true")){
                    filteredList.add(bi);
                } else {
                    // Hidden bi are only kept on an exact name or label match
                    if (bi.getFullName().equalsIgnoreCase(research)
                            || (bi.getLabel() != null && !bi.getLabel().isEmpty() && bi.getLabel().equalsIgnoreCase(research))){
                        filteredList.add(bi);
                    }
                }
            }
        }

        // The page arithmetic below and in the paging methods uses this list.
        filteredBiList = filteredList;

        int itemsCount = filteredList.size();
        // Last page index = ceil(size / 11) - 1, as in nextPage. For example, 22 items gives 1, so a
        // current page of 2 or more goes back to page 0.
        int pageCount = (itemsCount + 10) / 11 - 1;
        // With zero items the last index is -1, so page 0 also passes this test and is set to 0
        // again.
        if (currentPage > pageCount) {
            currentPage = 0;
        }

        notifyDataSetChanged();
    }

    /**
     * Takes effect on the next redraw, because no notifyDataSetChanged call is made here.
     */
    public void setTextBestSize(int bestSize) {
        textBestSize = bestSize;
    }

    /**
     * Redraws so the highlight moves to the card whose full name matches.
     */
    public void setSelectedFullName(String fullName) {
        selectedFullName = fullName;
        notifyDataSetChanged();
    }

    public String getSelectedFullName() {
        return selectedFullName;
    }

    /**
     * Redraws so that updateColorRandomBloc recolors the random card.
     */
    public void setRandomIsSelected(boolean value) {
        randomIsSelected = value;
        notifyDataSetChanged();
    }

    public boolean isRandomSelected() {
        return randomIsSelected;
    }

    /**
     * Clears the highlighted name and redraws, so the cards are drawn as not selected.
     */
    public void resetWhiteColor() {
        selectedFullName = "";
        notifyDataSetChanged();
    }

    /**
     * The card is black with a blue icon when the random pick is selected, and light gray with a
     * white icon otherwise.
     */
    public void updateColorRandomBloc() {
        if (randomIsSelected) {
            holder.item_random_card.setCardBackgroundColor(app.getResources().getColor(R.color.black_background));
            holder.item_random.setColorFilter(app.getResources().getColor(R.color.blue));
        } else {
            holder.item_random_card.setCardBackgroundColor(app.getResources().getColor(R.color.gray_light));
            holder.item_random.setColorFilter(app.getResources().getColor(R.color.white));
        }
    }

    /**
     * The last page index is ceil(count / 11) - 1. For example, 23 items give 2 + 1 - 1 = 2, so
     * the pages run from 0 to 2. On the last page the method only logs STOP.
     */
    public void nextPage() {
        int itemsCount = filteredBiList.size();
        int pageCount = itemsCount / 11;
        if (itemsCount % 11 != 0) {
            pageCount++;
        }
        pageCount--;

        if (currentPage < pageCount) {
            currentPage++;
            Log.i(TAG, "nextPage() " + currentPage);
            notifyDataSetChanged();
        } else {
            Log.i(TAG, "nextPage() STOP");
        }
    }

    /**
     * Stops at page 0 and only logs STOP there.
     */
    public void previousPage() {
        if (currentPage > 0) {
            currentPage--;
            Log.i(TAG, "previousPage() " + currentPage);
            notifyDataSetChanged();
        } else {
            Log.i(TAG, "previousPage() STOP");
        }
    }

    /**
     * Returns "previous;next" as text flags. For example, page 0 of 23 items gives "false;true",
     * and with 0 items the last index is -1, so the result is "false;false".
     */
    public String getArrowState() {
        int itemsCount = filteredBiList.size();
        int pageCount = itemsCount / 11;
        if (itemsCount % 11 != 0) {
            pageCount++;
        }
        pageCount--;

        String res = "";
        if (currentPage > 0) {
            res += "true;";
        } else {
            res += "false;";
        }

        if (currentPage < pageCount) {
            res += "true";
        } else {
            res += "false";
        }
        return res;
    }

    /**
     * Counts the filtered entries across all pages, not only the current page.
     */
    public int getNumberItems() {
        return filteredBiList.size();
    }

    /**
     * Looks up the random card and its icon, and for each of the eleven slots its card, text,
     * label icon and deleted overlay.
     */
    private void initHolder(ViewHolder holder, View rowView) {
        holder.item_random_card = rowView.findViewById(R.id.item_random_card);

        holder.item1_card = rowView.findViewById(R.id.item1_card);
        holder.item2_card = rowView.findViewById(R.id.item2_card);
        holder.item3_card = rowView.findViewById(R.id.item3_card);
        holder.item4_card = rowView.findViewById(R.id.item4_card);
        holder.item5_card = rowView.findViewById(R.id.item5_card);
        holder.item6_card = rowView.findViewById(R.id.item6_card);
        holder.item7_card = rowView.findViewById(R.id.item7_card);
        holder.item8_card = rowView.findViewById(R.id.item8_card);
        holder.item9_card = rowView.findViewById(R.id.item9_card);
        holder.item10_card = rowView.findViewById(R.id.item10_card);
        holder.item11_card = rowView.findViewById(R.id.item11_card);

        holder.item1_txt = rowView.findViewById(R.id.item1_txt);
        holder.item2_txt = rowView.findViewById(R.id.item2_txt);
        holder.item3_txt = rowView.findViewById(R.id.item3_txt);
        holder.item4_txt = rowView.findViewById(R.id.item4_txt);
        holder.item5_txt = rowView.findViewById(R.id.item5_txt);
        holder.item6_txt = rowView.findViewById(R.id.item6_txt);
        holder.item7_txt = rowView.findViewById(R.id.item7_txt);
        holder.item8_txt = rowView.findViewById(R.id.item8_txt);
        holder.item9_txt = rowView.findViewById(R.id.item9_txt);
        holder.item10_txt = rowView.findViewById(R.id.item10_txt);
        holder.item11_txt = rowView.findViewById(R.id.item11_txt);

        holder.item_random = rowView.findViewById(R.id.item_random);
        holder.item1_libelle = rowView.findViewById(R.id.item1_libelle);
        holder.item2_libelle = rowView.findViewById(R.id.item2_libelle);
        holder.item3_libelle = rowView.findViewById(R.id.item3_libelle);
        holder.item4_libelle = rowView.findViewById(R.id.item4_libelle);
        holder.item5_libelle = rowView.findViewById(R.id.item5_libelle);
        holder.item6_libelle = rowView.findViewById(R.id.item6_libelle);
        holder.item7_libelle = rowView.findViewById(R.id.item7_libelle);
        holder.item8_libelle = rowView.findViewById(R.id.item8_libelle);
        holder.item9_libelle = rowView.findViewById(R.id.item9_libelle);
        holder.item10_libelle = rowView.findViewById(R.id.item10_libelle);
        holder.item11_libelle = rowView.findViewById(R.id.item11_libelle);

        holder.item1_deleted_view = rowView.findViewById(R.id.item1_deleted_view);
        holder.item2_deleted_view = rowView.findViewById(R.id.item2_deleted_view);
        holder.item3_deleted_view = rowView.findViewById(R.id.item3_deleted_view);
        holder.item4_deleted_view = rowView.findViewById(R.id.item4_deleted_view);
        holder.item5_deleted_view = rowView.findViewById(R.id.item5_deleted_view);
        holder.item6_deleted_view = rowView.findViewById(R.id.item6_deleted_view);
        holder.item7_deleted_view = rowView.findViewById(R.id.item7_deleted_view);
        holder.item8_deleted_view = rowView.findViewById(R.id.item8_deleted_view);
        holder.item9_deleted_view = rowView.findViewById(R.id.item9_deleted_view);
        holder.item10_deleted_view = rowView.findViewById(R.id.item10_deleted_view);
        holder.item11_deleted_view = rowView.findViewById(R.id.item11_deleted_view);
    }

    /**
     * Maps slot index 0 to 10 onto the cards item1 to item11; any other index gives null, which
     * getView skips.
     */
    private CardView getCardViewForIndex(int index, ViewHolder holder) {
        switch (index) {
            case 0:
                return holder.item1_card;
            case 1:
                return holder.item2_card;
            case 2:
                return holder.item3_card;
            case 3:
                return holder.item4_card;
            case 4:
                return holder.item5_card;
            case 5:
                return holder.item6_card;
            case 6:
                return holder.item7_card;
            case 7:
                return holder.item8_card;
            case 8:
                return holder.item9_card;
            case 9:
                return holder.item10_card;
            case 10:
                return holder.item11_card;
            default:
                return null;
        }
    }

    /**
     * Same slot mapping as the card lookup, for the text views.
     */
    private TextView getTextViewForIndex(int index, ViewHolder holder) {
        switch (index) {
            case 0:
                return holder.item1_txt;
            case 1:
                return holder.item2_txt;
            case 2:
                return holder.item3_txt;
            case 3:
                return holder.item4_txt;
            case 4:
                return holder.item5_txt;
            case 5:
                return holder.item6_txt;
            case 6:
                return holder.item7_txt;
            case 7:
                return holder.item8_txt;
            case 8:
                return holder.item9_txt;
            case 9:
                return holder.item10_txt;
            case 10:
                return holder.item11_txt;
            default:
                return null;
        }
    }

    /**
     * Same slot mapping, for the label icons that open label editing.
     */
    private ImageView getLibelleForIndex(int index, ViewHolder holder) {
        switch (index) {
            case 0:
                return holder.item1_libelle;
            case 1:
                return holder.item2_libelle;
            case 2:
                return holder.item3_libelle;
            case 3:
                return holder.item4_libelle;
            case 4:
                return holder.item5_libelle;
            case 5:
                return holder.item6_libelle;
            case 6:
                return holder.item7_libelle;
            case 7:
                return holder.item8_libelle;
            case 8:
                return holder.item9_libelle;
            case 9:
                return holder.item10_libelle;
            case 10:
                return holder.item11_libelle;
            default:
                return null;
        }
    }

    /**
     * Same slot mapping, for the overlays shown on hidden entries.
     */
    private View getDeletedViewForIndex(int index, ViewHolder holder) {
        switch (index) {
            case 0:
                return holder.item1_deleted_view;
            case 1:
                return holder.item2_deleted_view;
            case 2:
                return holder.item3_deleted_view;
            case 3:
                return holder.item4_deleted_view;
            case 4:
                return holder.item5_deleted_view;
            case 5:
                return holder.item6_deleted_view;
            case 6:
                return holder.item7_deleted_view;
            case 7:
                return holder.item8_deleted_view;
            case 8:
                return holder.item9_deleted_view;
            case 9:
                return holder.item10_deleted_view;
            case 10:
                return holder.item11_deleted_view;
            default:
                return null;
        }
    }

    /**
     * One row holds the whole page, so the list always has exactly one row, even when there are no
     * entries.
     */
    @Override
    public int getCount() {
        return 1;
    }

    /**
     * Caches the views of the single row: the random card and its icon, plus four views for each
     * of the eleven slots, reached by index through the get...ForIndex methods.
     */
    static class ViewHolder {
        CardView item_random_card;
        ImageView item_random;

        CardView item1_card;
        CardView item2_card;
        CardView item3_card;
        CardView item4_card;
        CardView item5_card;
        CardView item6_card;
        CardView item7_card;
        CardView item8_card;
        CardView item9_card;
        CardView item10_card;
        CardView item11_card;

        TextView item1_txt;
        TextView item2_txt;
        TextView item3_txt;
        TextView item4_txt;
        TextView item5_txt;
        TextView item6_txt;
        TextView item7_txt;
        TextView item8_txt;
        TextView item9_txt;
        TextView item10_txt;
        TextView item11_txt;

        ImageView item1_libelle;
        ImageView item2_libelle;
        ImageView item3_libelle;
        ImageView item4_libelle;
        ImageView item5_libelle;
        ImageView item6_libelle;
        ImageView item7_libelle;
        ImageView item8_libelle;
        ImageView item9_libelle;
        ImageView item10_libelle;
        ImageView item11_libelle;

        View item1_deleted_view;
        View item2_deleted_view;
        View item3_deleted_view;
        View item4_deleted_view;
        View item5_deleted_view;
        View item6_deleted_view;
        View item7_deleted_view;
        View item8_deleted_view;
        View item9_deleted_view;
        View item10_deleted_view;
        View item11_deleted_view;
    }
}
