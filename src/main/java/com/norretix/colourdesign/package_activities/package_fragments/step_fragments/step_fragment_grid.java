/*
 * Shows one product-wizard question as a grid: the title and a tile for each attribute in mData.
 * Each tile is labelled with its title, or a localized show-all label. When a tile has a main
 * image, an asynchronous image fetch fills it later by calling back into bitmapReceived. Taps
 * report the tapped position to the attached step_callback, or -1 for the show-all entry. The
 * owner sets mData and mTitle and calls attachCallback before the view is created, as onCreateView
 * and the click listener read them.
 */
package com.norretix.colourdesign.package_activities.package_fragments.step_fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_product_wizard;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_objects.step_fragment;

import java.util.ArrayList;

/**
 * One product-wizard question whose answers have images: the title and a grid of image tiles.
 */
public class step_fragment_grid extends step_fragment implements bitmap_list_callback {

    /**
     * Read live by the adapter and the click listener by position; an entry with a null mId is the
     * show-all entry.
     */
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
        View selfView = inflater.inflate(R.layout.step_fragment_layout_grid, container, false);
        ((TextView) selfView.findViewById(R.id.step_title)).setText(mTitle);

        GridView grid = (GridView) selfView.findViewById(R.id.step_grid);
        grid.setAdapter(new tile_adapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mId == null is the "show all" entry
                mCallback.position_selected(mData.get(position).mId == null ? -1 : position);
            }
        });
        return selfView;
    }

    /**
     * Called from the fetcher, so the bitmap is set through runOnUiThread. If the fragment is no
     * longer attached, getActivity() returns null and the resulting exception is swallowed.
     */
    @Override
    public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.mImage.setImageBitmap(bmap);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * getView inflates a new tile on each call without reusing convertView, and each call for an
     * entry with an image starts its own fetch.
     */
    private class tile_adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View tile = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_step_grid_cell, parent, false);
            data_product_wizard.product_wizard_attribute pwa = mData.get(position);

            ((TextView) tile.findViewById(R.id.cell_title)).setText(pwa.mId == null ? DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all) : pwa.mTitle);

            // A null or empty image path leaves the tile's image view as the layout defines it.
            if (pwa.mMainImg != null && !pwa.mMainImg.equals("")) {
                global_static_vars.view_holder holder = new global_static_vars.view_holder();
                holder.mImage = (ImageView) tile.findViewById(R.id.cell_image);
                holder.mPosition = position;

                // The cache file is the cache manager's image folder plus the image path with each
                // backslash turned into an underscore, so a\b.png is stored as a_b.png. The holder
                // carries the target view and position back to bitmapReceived.
                new image_fetch()
                        .Builder().setType(image_fetch.GET_IMAGE)
                        .setCommands(pwa.mMainImg)
                        .setCallback(step_fragment_grid.this).addHolder(holder).setPosition(position)
                        .setFilepath(DataStore.get().getCacheManager().imageCachePath + pwa.mMainImg.replace("\\", "_"))
                        .create().post();
            }
            return tile;
        }
    }
}
