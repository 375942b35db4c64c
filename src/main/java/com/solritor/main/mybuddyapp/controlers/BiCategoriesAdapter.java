package com.solritor.main.mybuddyapp.controlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.application.BuddyApp;
import com.solritor.main.mybuddyapp.models.Bi;
import com.solritor.main.mybuddyapp.utils.AutoResizeTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists each category of app.getBiList() once, in first-seen order, for a spinner; each row stands
 * for the first Bi of its category.
 */
public class BiCategoriesAdapter extends BaseAdapter {

    private Context context;
    private BuddyApp app;
    private LayoutInflater layoutInflater;

    /**
     * Set and list grow together, so their sizes always match and getCount can count either one.
     */
    private Set<String> distinctCategories;
    private List<Bi> uniqueBiList;


    public BiCategoriesAdapter(Context _context) {

        context = _context;
        app = (BuddyApp) context.getApplicationContext();
        layoutInflater = LayoutInflater.from(context);

        // init
        distinctCategories = new HashSet<>();
        uniqueBiList = new ArrayList<>();

        // Parcours de la liste d'origine pour remplir les deux structures
        for (Bi bi : app.getBiList()) {
            // Si le set ne contient pas la catégorie, alors on l'ajoute au set et à la liste résultat
            if (distinctCategories.add(bi.getCategory())) {
                uniqueBiList.add(bi);
            }
        }
    }

    @Override
    public int getCount() {
        return distinctCategories.size();
    }

    @Override
    public Object getItem(int pos) {
        return uniqueBiList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //inflate the layout
        convertView = layoutInflater.inflate(R.layout.listitem_general_bi_categories, null, true);
        // A new row is inflated on every call; convertView is never reused.
        AutoResizeTextView txtCategory = convertView.findViewById(R.id.generalBI_category);

        txtCategory.setText(uniqueBiList.get(position).getCategory());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        convertView = layoutInflater.inflate(R.layout.listitem_general_bi_categories, null, true);
        AutoResizeTextView txtCategory = (convertView.findViewById(R.id.generalBI_category));

        txtCategory.setText(uniqueBiList.get(position).getCategory());

        return convertView;
    }


    /**
     * Rebuilds both structures from the current app.getBiList(); call after that list changes so
     * the spinner shows added or dropped categories.
     */
    public void updateSpinner() {


        // init
        distinctCategories = new HashSet<>();
        uniqueBiList = new ArrayList<>();

        // Parcours de la liste d'origine pour remplir les deux structures
        for (Bi bi : app.getBiList()) {
            // Si le set ne contient pas la catégorie, alors on l'ajoute au set et à la liste résultat
            if (distinctCategories.add(bi.getCategory())) {
                uniqueBiList.add(bi);
            }
        }

        notifyDataSetChanged();
    }





}
