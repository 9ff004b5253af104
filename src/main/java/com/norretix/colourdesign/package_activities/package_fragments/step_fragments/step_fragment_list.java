/*
 * Shows one product-wizard question as a plain list: the title, and one row for each attribute in
 * mData. The rows are built once in onCreateView from each title or, for the show-all entry, a
 * localized label. A tap reports its position to the attached step_callback, or -1 when the tapped
 * entry has a null mId. mData, mTitle and the callback must be set before the view is created.
 */
package com.norretix.colourdesign.package_activities.package_fragments.step_fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_product_wizard;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_objects.step_fragment;

import java.util.ArrayList;

/**
 * One product-wizard question whose answers have no images: the title and a list of answers.
 */
public class step_fragment_list extends step_fragment {

    public ArrayList<data_product_wizard.product_wizard_attribute> mData = new ArrayList<>();
    public String mTitle = "";
    public boolean back_push = false;

    private step_callback mCallback;

    @Override
    public void attachCallback(step_callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View selfView = inflater.inflate(R.layout.step_fragment_layout_list, container, false);
        ((TextView) selfView.findViewById(R.id.step_title)).setText(mTitle);

        // Titles are copied when the view is built, so later changes to mData show only once the
        // view is recreated. The click listener still reads mData by position, so the list and
        // mData must keep the same order.
        ArrayList<String> titles = new ArrayList<>();
        for (data_product_wizard.product_wizard_attribute pwa : mData) {
            // mId == null is the "show all" entry
            titles.add(pwa.mId == null ? DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all) : pwa.mTitle);
        }

        ListView list = (ListView) selfView.findViewById(R.id.step_list);
        list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.inflate_step_list_cell, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallback.position_selected(mData.get(position).mId == null ? -1 : position);
            }
        });
        return selfView;
    }
}
