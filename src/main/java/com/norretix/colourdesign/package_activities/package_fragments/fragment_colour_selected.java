/*
 * Shows the detail screen for one colour, mColour, as a ListView of typed rows, and can draw the
 * same rows off-screen into an image that is handed to the system share sheet. setupData turns the
 * colour's matching colours, related palettes and compatible products for the current group into
 * mData, an ordered list of (kind, payload) pairs. The inner adapter builds one view per position
 * of mData, and createShareView walks the same list to fill share_layout. The caller sets mColour,
 * and optionally mParentPalette, before the view is created, and attachMaster supplies mManager,
 * which setupData uses to go back when no colour is set. Favourite toggles, 'show all' rows and
 * cell taps all find their mData entry by a position stored in a view tag, so each rebuild of
 * mData is followed by notifyDataSetChanged.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_data.data_redesign_share_engine;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays three roles for the wider app. It is a bitmap_list_callback that receives product images.
 * It is a bar_button_listener whose short press starts the share-image flow. It is a
 * segment_page_listener whose pageSwitched does nothing. The overrides near the end answer the
 * navigation bar's configuration queries for this screen.
 */
public class fragment_colour_selected extends extended_fragment implements segment_page_listener, bitmap_list_callback, bar_button_listener {
    /**
     * The same object as this fragment, kept as a field so that the product image loads started
     * inside the adapter's anonymous classes can name it as their callback; results arrive in
     * bitmapReceived.
     */
    private bitmap_list_callback mRef = this;
    private Bitmap tempBitmap;
    /**
     * The palette the user opened this colour from, or null. setupData leaves it out of the
     * related palettes, and each tapped matching colour passes it on to the next colour screen.
     */
    public obj_palette mParentPalette;

    /**
     * While false, no more than three product rows are built and a 'show_all' row follows them.
     * Tapping that row sets it to true and rebuilds mData. Nothing shown ever sets it back to
     * false, so the full list stays for the life of this instance.
     */
    private boolean mShowAllProd = false;
    /**
     * The palette counterpart of mShowAllProd: while false, only the first three related palettes
     * are considered and a 'show_all_palette' row is appended when there are more.
     */
    private boolean mShowAllPal = false;

    /**
     * All the vars necessary for holding the viewData
     **/
    public obj_colour mColour;
    /**
     * Navigation host set by attachMaster. setupData calls goBack on it, and cell taps call
     * gotoFragment on it, so it has to be attached before onViewCreated runs.
     */
    private fragment_master mManager;
    /**
     * Root view returned by setupFragment. Every lookup in this class goes through it, including
     * the header text, the list and the off-screen share_layout.
     */
    private View selfview;
    /**
     * Row model shared by setupData, the adapter and createShareView. The first item is the kind
     * string and the second is the payload: obj_colour for "header" and "colour", an Integer dp
     * height for "padding" and "paddingw", a global_language_keys for "pre_def_text" and
     * "text_w_bg", obj_palette for "palette", obj_product for "product" and "product_last", and an
     * empty string for the two show-all kinds. Adapter positions equal indexes into this list.
     */
    private LinkedList<dual_container<String, Object>> mData = new LinkedList<>();
    private colour_selected_adapter mColourAdapter;
    private ListView mListView;
    /**
     * List position and top offset of the matching-colour cell last tapped, captured just before
     * navigating to that colour, so onResume can scroll back to it. The value -1 means nothing has
     * been tapped yet, and onResume then leaves the scroll position alone.
     */
    public int lastCell = -1;
    public int lastY = -1;

    /**
     * Inflates the screen through setupFragment and mirrors the whole layout when the current
     * language is right-to-left, so start and end margins and relative padding set later flip as
     * well.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /**Inflate the layout of this view.**/
        selfview = setupFragment(R.layout.fragment_layout_colour_selected, inflater);
        getView().setLayoutDirection(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        return getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        /**Setup the data for the list view.**/
        setupData();
        // setupData has already asked mManager to go back when no colour is set, so stop here and
        // leave the list without an adapter rather than read a null mColour below.
        if (mColour == null) return;
        /**Find the list view in the inflated layout.**/
        mListView = (ListView) selfview.findViewById(R.id.colour_selected_listview);
        /**Initialise the adapter with the correct data.**/
        mColourAdapter = new colour_selected_adapter();
        /**Set the adapter to the list view.**/
        mListView.setAdapter(mColourAdapter);
        // mSRGB must be a hex string that Color.parseColor accepts once '#' is prepended, for
        // example six hex digits. A value it cannot parse throws here.
        selfview.findViewById(R.id.colour_selected_backer).setBackgroundColor(Color.parseColor("#" + mColour.mSRGB));
        ((TextView) selfview.findViewById(R.id.colour_selected_header)).setTextColor(mColour.isLight ? Color.BLACK : Color.WHITE);

        // Light colours get dark navigation buttons and dark colours get white ones, so the
        // buttons stay readable against the colour backer. onResume runs after this method and
        // applies its own colours.
        if (mColour.isLight) {
            DataStore.get().mNavCenter.changeAdditionalButtonColour(Color.BLACK);
            DataStore.get().mNavCenter.changeBackButtonColour(Color.BLACK);
        } else {
            DataStore.get().mNavCenter.changeAdditionalButtonColour(Color.WHITE);
            DataStore.get().mNavCenter.changeBackButtonColour(Color.WHITE);
        }

        // Shows the small header title only once the big colour header row has scrolled away,
        // since that row already shows the name.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The first argument is the first visible position. The title appears once that
                // position is 2 or more and hides again at 0. At exactly 1 neither branch runs and
                // the current state is kept, which stops the title from flickering while the
                // header row is half visible.
                if (i > 1) {
                    if (selfview.findViewById(R.id.colour_selected_header).getVisibility() == View.INVISIBLE) {
                        selfview.findViewById(R.id.colour_selected_header).setVisibility(View.VISIBLE);
                    }
                } else if (i < 1) {
                    if (selfview.findViewById(R.id.colour_selected_header).getVisibility() == View.VISIBLE) {
                        selfview.findViewById(R.id.colour_selected_header).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Puts the navigation buttons back to white before leaving, so the next screen does not
     * inherit the dark buttons used for light colours.
     */
    @Override
    public void onPause() {
        DataStore.get().mNavCenter.changeAdditionalButtonColour(Color.WHITE);
        DataStore.get().mNavCenter.changeBackButtonColour(Color.WHITE);
        super.onPause();
    }

    /**
     * Reapplies the navigation button colours each time the screen comes back into view, then
     * restores the scroll position saved by a colour tap. For light colours, charcoal replaces the
     * black set in onViewCreated, because this runs later.
     */
    public void onResume() {
        /**Call the default resumption.**/
        super.onResume();
        if (mColour == null) return;

        if (mColour.isLight) {
            DataStore.get().mNavCenter.changeAdditionalButtonColour(getResources().getColor(R.color.charcoal));
            DataStore.get().mNavCenter.changeBackButtonColour(getResources().getColor(R.color.charcoal));
        } else {
            DataStore.get().mNavCenter.changeAdditionalButtonColour(Color.WHITE);
            DataStore.get().mNavCenter.changeBackButtonColour(Color.WHITE);
        }
        // No colour cell has been tapped, so there is no position to return to.
        if (lastCell == -1) return;
        // The selection is posted with a 10 ms delay rather than applied directly, so it runs
        // after the current resume pass. It then places the saved cell lastY pixels from the top
        // of the list.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        mListView.setSelectionFromTop(lastCell, lastY);
                    }
                }, 10);
    }

    /**
     * Builds all the view data shown by this fragment.
     **/
    private void setupData() {
        /**Clear whatever viewData already exists.**/
        mData.clear();
        // Without a colour there is nothing to show. The fragment pops itself and mData stays
        // empty, and onViewCreated checks for this case right after calling this method.
        if (mColour == null) {
            mManager.goBack(R.id.fragment_holder);
            return;
        }

        // Analytics
        new network_analytics().Builder(getActivity()).setType(network_analytics.StatType.COLOURS_SELECTED).setScreen(network_analytics.ScreenName.COLOUR_DETAILS).setExtras(mColour.mId).create().postAnalytic();

        ((TextView) selfview.findViewById(R.id.colour_selected_header)).setText(mColour.mName.equals("") ? mColour.mDisplayCode : mColour.mName);
        // The header row is always the first entry. The scroll listener relies on this when it
        // compares the first visible position with 1.
        mData.add(new dual_container<>("header", mColour));

        // The matching-colours title, with white padding above and below it, is added only when
        // the colour has matches in the current group and that group allows matching.
        if (mColour.getMatching(DataStore.get().gSetLastGroup()).size() != 0) {
            if (DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).mMatchingAllowed) {
                mData.add(new dual_container<>("paddingw", 16));
                mData.add(new dual_container<>("text_w_bg", global_language_keys.string_colour_details_matching_colours));
                mData.add(new dual_container<>("paddingw", 16));
            }
        }


        /**Add all the matching colours of this colour.**/
        if (DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).mMatchingAllowed) {
            // Null entries in the matching list are skipped, so the number of colour rows can be
            // lower than the size of the list.
            for (obj_colour c : mColour.getMatching(DataStore.get().gSetLastGroup())) {
                if (c != null) {
                    mData.add(new dual_container<>("colour", c));
                }
            }
        }

        // This white spacer follows whenever the colour has matches, even when the group does not
        // allow matching and no colour rows were added.
        if (mColour.getMatching(DataStore.get().gSetLastGroup()).size() != 0) {
            mData.add(new dual_container<>("paddingw", 16));
        }
        /**Print a 'related colour collections' line if there exists any other palette.**/
        if (mColour.getPalettes(DataStore.get().gSetLastGroup()).size() != 0) {
            // With exactly one related palette, the 'related colour collections' title is dropped
            // when that palette is the parent palette, because it would be filtered out below and
            // the title would head an empty section. For example, opening a colour from its only
            // palette P shows no palette section at all. With two or more palettes, or with no
            // parent palette, the title is always added.
            if (mColour.getPalettes(DataStore.get().gSetLastGroup()).size() == 1) {
                if (mParentPalette != null) {
                    boolean toAdd = true;
                    for (obj_palette p : mColour.getPalettes(DataStore.get().gSetLastGroup())) {
                        if (p.getId().equals(mParentPalette.getId())) {
                            toAdd = false;
                            break;
                        }
                    }
                    if (toAdd) {
                        mData.add(new dual_container<>("padding", 32));
                        mData.add(new dual_container<>("pre_def_text", global_language_keys.string_product_details_label_related_colour_collections));
                        mData.add(new dual_container<>("padding", 16));
                    }
                } else {
                    mData.add(new dual_container<>("padding", 32));
                    mData.add(new dual_container<>("pre_def_text", global_language_keys.string_product_details_label_related_colour_collections));
                    mData.add(new dual_container<>("padding", 16));
                }
            } else {
                mData.add(new dual_container<>("padding", 32));
                mData.add(new dual_container<>("pre_def_text", global_language_keys.string_product_details_label_related_colour_collections));
                mData.add(new dual_container<>("padding", 16));
            }
        }


        // Collects the related palettes to show: non-null entries other than the parent palette,
        // compared by id, in the order getPalettes returns them.
        ArrayList<obj_palette> datalist = new ArrayList<>();
        for (obj_palette p : mColour.getPalettes(DataStore.get().gSetLastGroup())) {
            /**Add all the respective collections that the user may like.**/
            if (p == null) {
                continue;
            }

            if (mParentPalette != null) {
                if (!p.getId().equals(mParentPalette.getId())) {
                    datalist.add(p);
                }
            } else {
                datalist.add(p);
            }
        }

        List<obj_palette> sub;
        // Without 'show all', more than three candidates are cut to the first three. For example,
        // five related palettes give sub = the first three and a 'show_all_palette' row at the
        // end. Three or fewer are all kept and no show-all row is added.
        if (datalist.size() > 3 && mShowAllPal == false) {
            sub = datalist.subList(0, 3);
        } else {
            sub = datalist;
        }
        int x1 = 0;
        // Each non-null palette in sub becomes one "palette" row. x1 counts every entry, including
        // the skipped ones.
        for (obj_palette p : sub) {
            if (p == null) {
                x1++;
                continue;
            }

            // The palette store's last pressed palette is not repeated here. Because sub was
            // already cut to three, a skipped entry is not replaced. For example, if one of the
            // first three is the last pressed palette, only two palette rows appear, followed by
            // the show-all row.
            if (p.equals(DataStore.get().getPaletteStore().mLastPressed)) {
                x1++;
                continue;
            }
            if (x1 == datalist.size() - 1 && (mShowAllPal || mColour.getPalettes(DataStore.get().gSetLastGroup()).size() <= 3)) {
                mData.add(new dual_container<>("palette", p));
            } else {
                mData.add(new dual_container<>("palette", p));
            }
            x1++;
        }

        // This is the same test that cut the list above, so the show-all row appears exactly when
        // candidates were dropped. Tapping it sets mShowAllPal and rebuilds.
        if (datalist.size() > 3 && mShowAllPal == false) {
            mData.add(new dual_container<>("show_all_palette", ""));
        }

        /**Add the recommended products if there are any.**/
        if (!mColour.getCompatibleProducts(DataStore.get().gSetLastGroup()).isEmpty()) {
            /**Append the 'Recommended products' header.**/
            int x3 = 0;
            // The product section is added only when the colour has compatible products in the
            // current group. It consists of a title with transparent padding, then the product
            // rows, then an optional show-all row and a closing 32 dp spacer.
            mData.add(new dual_container<>("padding", 32));
            mData.add(new dual_container<>("pre_def_text", global_language_keys.string_colour_details_recommended_products));
            mData.add(new dual_container<>("padding", 16));

            /**Check if it's necessary to add all products or only the first three.**/
            List<obj_product> prodlist;
            // All products are listed when 'show all' is on or when there are three or fewer.
            // Otherwise only the first three are listed.
            if (mShowAllProd || mColour.getCompatibleProducts(DataStore.get().gSetLastGroup()).size() <= 3) {
                prodlist = mColour.getCompatibleProducts(DataStore.get().gSetLastGroup());
            } else {
                prodlist = mColour.getCompatibleProducts(DataStore.get().gSetLastGroup()).subList(0, 3);
            }

            for (obj_product p : prodlist) {
                // Only the final product of the complete list gets the "product_last" kind, and
                // only when the complete list is shown. With five products and no 'show all', x3
                // runs from 0 to 2 and never reaches 4, so all three rows are "product". With
                // three products, x3 reaches 2, the last index, and that row becomes
                // "product_last". After 'show all' with five products, the fifth row becomes
                // "product_last".
                if (x3 == mColour.getCompatibleProducts(DataStore.get().gSetLastGroup()).size() - 1 && (mShowAllProd == true || mColour.getCompatibleProducts(DataStore.get().gSetLastGroup()).size() <= 3)) {
                    mData.add(new dual_container<>("product_last", p));
                } else {
                    mData.add(new dual_container<>("product", p));
                }
                x3++;
            }

            // The row is added only when products were cut off. Its tap handler in the adapter
            // sets mShowAllProd and calls setupData again.
            if (!mShowAllProd && mColour.getCompatibleProducts(DataStore.get().gSetLastGroup()).size() > 3) {
                mData.add(new dual_container<>("show_all", ""));
            }

            mData.add(new dual_container<>("padding", 32));
        }
    }

    /**
     * Builds the views of the share image into the share layout.
     **/
    private void createShareView() {
        // Builds a plain view for every row of mData, in list order, and appends it to
        // share_layout so the whole screen can be captured as one image. The per-kind set-up
        // mirrors the adapter's getView. Every kind that setupData produces has a case in
        // returnView, so v is never null here; a new kind needs a case there as well.
        for (int i = 0; i < mData.size(); i++) {
            View v = returnView(mData.get(i), null);
            ((global_static_vars.view_holder) v.getTag()).mPosition = i;
            // Fills the view according to its kind. Kinds with a wrapper layout add that wrapper
            // to share_layout themselves. The check after the switch adds every other view
            // directly.
            switch (mData.get(i).getObject1()) {
                // Padding views already have their height and background from returnView, so
                // nothing more is set.
                case "padding":
                    break;
                case "header":
                    // The header row has a fixed height of 220 dp.
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 220)));

                    /**Skip the background colour if it cannot be parsed.**/
                    try {
                        // An mSRGB value that Color.parseColor rejects leaves the header without a
                        // background colour instead of stopping the whole share image.
                        v.setBackgroundColor(Color.parseColor("#" + mColour.mSRGB));
                    } catch (Exception e) {

                    }
                    ((TextView) v.findViewById(R.id.colour_name)).setText(mColour.mName);
                    ((TextView) v.findViewById(R.id.colour_code)).setText(mColour.mDisplayCode);
                    // Light colours get charcoal text and a charcoal heart, and dark colours get
                    // white ones, so both stay readable on the header background.
                    if (mColour.isLight) {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                        ((TextView) v.findViewById(R.id.colour_name)).setTextColor(getResources().getColor(R.color.charcoal));
                        ((TextView) v.findViewById(R.id.colour_code)).setTextColor(getResources().getColor(R.color.charcoal));
                    } else {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        ((TextView) v.findViewById(R.id.colour_name)).setTextColor(Color.WHITE);
                        ((TextView) v.findViewById(R.id.colour_code)).setTextColor(Color.WHITE);
                    }
                    // Toggles mColour in the favourites of the current group. The list is
                    // refreshed only when the call succeeds. A failure does nothing, so the heart
                    // keeps its current state.
                    v.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mColour)) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), mColour, DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mColourAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            } else {
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), mColour, DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mColourAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });
                    // The heart starts filled when mColour is already a favourite in the current
                    // group, and open otherwise.
                    if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mColour)) {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                    } else {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                    }
                    // Texture colours get an image drawn into the mipmap layer. The target size is
                    // the padded screen width minus 32 dp, by 128 dp. For example, if the padded
                    // width is 1000 px and 32 dp is 64 px, the width passed is 936 px.
                    if (mColour.isTexture()) {
                        v.findViewById(R.id.cell_mipmap_layer).setTag(i);
                        int width = view_utils.getWidthOfPaddedScreen(getActivity());
                        (new cell_utils()).getSpecialtyColour(i, getActivity(), (mColour), (ImageView) v.findViewById(R.id.cell_mipmap_layer), new Point(width - view_utils.dpToPx(getActivity(), 32), view_utils.dpToPx(getActivity(), 128)));
                    }

                    // In a right-to-left language, the colour name is also forced to read right to
                    // left.
                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                        ((TextView) v.findViewById(R.id.colour_name)).setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                    break;
                // A "text" payload is a ready-made String shown as it is. The other text kinds
                // carry a language key that is resolved through the language store.
                case "text":
                    ((TextView) v).setText((String) (mData.get(i).getObject2()));
                    ((TextView) v).setTextColor(Color.parseColor("#888888"));
                    v.setPaddingRelative(view_utils.dpToPx(getActivity(), 16), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                    break;
                // Resolves the language key to the current language, in grey, with 16 dp start
                // padding and 8 dp above and below.
                case "text_w_bg":
                    ((TextView) v).setText(DataStore.get().getLanguageStore().getString((global_language_keys) mData.get(i).getObject2()));
                    ((TextView) v).setTextColor(Color.parseColor("#888888"));
                    v.setPaddingRelative(view_utils.dpToPx(getActivity(), 16), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));

                    break;
                // Same styling as "text_w_bg". The difference between the two kinds lies only in
                // the view returnView builds: this one has no white background.
                case "pre_def_text":
                    ((TextView) v).setText(DataStore.get().getLanguageStore().getString((global_language_keys) mData.get(i).getObject2()));
                    ((TextView) v).setTextColor(Color.parseColor("#888888"));
                    v.setPaddingRelative(view_utils.dpToPx(getActivity(), 16), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));

                    break;
                // A matching colour row: the cell background drawable is tinted with the colour by
                // multiplying it, and the text and heart contrast with it in the same way as in
                // the header.
                case "colour":
                    obj_colour o = (obj_colour) mData.get(i).getObject2();
                    ((TextView) v.findViewById(R.id.cell_name)).setText(o.mName);
                    ((TextView) v.findViewById(R.id.cell_code)).setText(o.mDisplayCode);
                    (v.findViewById(R.id.cell_parent)).getBackground().setColorFilter(Color.parseColor("#" + o.mSRGB), PorterDuff.Mode.MULTIPLY);
                    if (o.isLight) {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                        ((TextView) v.findViewById(R.id.cell_name)).setTextColor(getResources().getColor(R.color.charcoal));
                        ((TextView) v.findViewById(R.id.cell_code)).setTextColor(getResources().getColor(R.color.charcoal));
                    } else {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        ((TextView) v.findViewById(R.id.cell_name)).setTextColor(Color.WHITE);
                        ((TextView) v.findViewById(R.id.cell_code)).setTextColor(Color.WHITE);
                    }
                    // Insets the coloured cell by 8 dp above and below and 16 dp at start and end,
                    // with WRAP_CONTENT height, inside a white row.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                    params.setMarginStart(view_utils.dpToPx(getActivity(), 16));
                    params.setMarginEnd(view_utils.dpToPx(getActivity(), 16));
                    v.setBackgroundColor(Color.WHITE);
                    (v.findViewById(R.id.cell_parent)).setLayoutParams(params);
                    // A fixed height of 104 dp gives every colour row the same size in the
                    // captured image.
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 104)));

                    ((global_static_vars.view_holder) v.getTag()).mPosition = i;
                    // Opens a new colour screen for the tapped row and passes on the same parent
                    // palette. The row is found through the position stored in the view's holder.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            fragment_colour_selected colour_selected = new fragment_colour_selected();
                            colour_selected.mParentPalette = mParentPalette;
                            colour_selected.mColour = (obj_colour) mData.get(((global_static_vars.view_holder) v.getTag()).mPosition).getObject2();
                            mManager.gotoFragment(colour_selected, R.id.fragment_holder);
                        }
                    });

                    // The heart is tagged with its mData index, so the click handler can look up
                    // the entry when the click happens instead of holding on to the object.
                    v.findViewById(R.id.cell_fav_button).setTag(i);

                    v.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Adds the tagged entry to the favourites of the current group when it
                            // is absent, and removes it otherwise. A successful call refreshes the
                            // list on the UI thread.
                            if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get((int) v.getTag()).getObject2())) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) mData.get((int) v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mColourAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            } else {
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) mData.get((int) v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mColourAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });


                    // The heart starts filled or open depending on whether this matching colour is
                    // already a favourite.
                    if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(o)) {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                    } else {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                    }
                    break;
                // A related palette row: tapping the row opens the palette screen, the heart
                // toggles the palette as a favourite, and populateLeftPal draws up to eight of its
                // swatches.
                case "palette":
                    final obj_palette p = (obj_palette) mData.get(i).getObject2();

                    ((global_static_vars.view_holder) v.getTag()).mPosition = i;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment_palette_selected palette_selected = new fragment_palette_selected();
                            palette_selected.mPalette = (obj_palette) mData.get(((global_static_vars.view_holder) v.getTag()).mPosition).getObject2();
                            mManager.gotoFragment(palette_selected, R.id.fragment_holder);
                        }
                    });
                    ((TextView) v.findViewById(R.id.leftpal_cell_title)).setText(p.getTitle());
                    ((TextView) v.findViewById(R.id.leftpal_colour_number)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + p.getColours().size()));
                    ((ImageView) v.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                    // The heart starts open and is switched to filled only when the palette is a
                    // favourite. It is tagged with its mData index for the click handler below.
                    v.findViewById(R.id.palette_fav_button).setTag(i);
                    if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get(i).getObject2())) {
                        ((ImageView) v.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);

                    }
                    // Reads the position from the clicked heart's tag, then adds or removes that
                    // palette in the favourites of the current group.
                    v.findViewById(R.id.palette_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final int pos = (int) v.getTag();
                            if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get(pos).getObject2())) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) mData.get(pos).getObject2(), DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        // The callback can arrive after the fragment has left its
                                        // activity. In that case the refresh is skipped.
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mColourAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            } else {
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) mData.get(pos).getObject2(), DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        if (getActivity() == null) return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mColourAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });
                    // Uses the outer populateLeftPal, which never shows the per-palette 'show all'
                    // label, unlike the adapter's own version.
                    populateLeftPal(v, p);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;
                // The show-all label is centred in an 80 dp box with 8 dp start and end margins
                // inside a RelativeLayout wrapper. The wrapper, not the label, goes into
                // share_layout, so the check after the switch skips the label because it now has a
                // parent.
                case "show_all_palette":
                    RelativeLayout layout7 = new RelativeLayout(getActivity());
                    layout7.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    ((TextView) v).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                    ((TextView) v).setTextColor(getResources().getColor(R.color.show_all_blue));
                    ((TextView) v).setGravity(Gravity.CENTER);
                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 80)));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                    layout7.addView(v);
                    ((LinearLayout) selfview.findViewById(R.id.share_layout)).addView(layout7);
                    break;
                // Same layout as the palette show-all row, with the same language-store label.
                case "show_all":
                    RelativeLayout layout6 = new RelativeLayout(getActivity());
                    layout6.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    ((TextView) v).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                    ((TextView) v).setTextColor(getResources().getColor(R.color.show_all_blue));
                    ((TextView) v).setGravity(Gravity.CENTER);
                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 80)));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                    layout6.addView(v);
                    ((LinearLayout) selfview.findViewById(R.id.share_layout)).addView(layout6);
                    break;
                // Both product kinds share this set-up. The two kinds differ only in the
                // background that returnView gives them.
                case "product_last":
                case "product":
                    v.findViewById(R.id.product_toggle_add).setTag(i);
                    v.findViewById(R.id.product_toggle_add).setVisibility(View.VISIBLE);
                    final obj_product product = (obj_product) mData.get((int) i).getObject2();
                    v.findViewById(R.id.product_toggle_add).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            /**Toggle the product in the favourites of the current group.**/
                            if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get((int) v.getTag()).getObject2())) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) mData.get((int) v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                // Passes the clicked heart along with the request, so the success
                                // callback can change its icon directly without rebuilding any
                                // rows.
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        ((ImageView) response.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            } else {
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) mData.get((int) v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        ((ImageView) response.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });


                    ((global_static_vars.view_holder) v.getTag()).mPosition = i;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment_product_selected product_selected = new fragment_product_selected();
                            product_selected.mProduct = (obj_product) mData.get(((global_static_vars.view_holder) v.getTag()).mPosition).getObject2();
                            mManager.gotoFragment(product_selected, R.id.fragment_holder);
                        }
                    });
                    if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) product)) {
                        ((ImageView) v.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_filled);
                    } else {
                        ((ImageView) v.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_open);
                    }
                    ((global_static_vars.view_holder) v.getTag()).mLoaderImage = (custom_view_loader_imageview) v.findViewById(R.id.cell_image);
                    // Starts an asynchronous load of the product's promo image for this row's
                    // holder. The bitmap comes back through bitmapReceived, which draws it into
                    // the holder's mLoaderImage set just above.
                    new cms_calls.getListProductImage(getResources(), i, (global_static_vars.view_holder) v.getTag(), mRef, product.getPromoImage(), true);
                    ((TextView) v.findViewById(R.id.product_cell_header)).setText(product.getTitle());
                    ((TextView) v.findViewById(R.id.product_cell_sellpoint1)).setText(product.getSellPoints()[0].equals("") ? "" : "▪ " + product.getSellPoints()[0]);
                    ((TextView) v.findViewById(R.id.product_cell_sellpoint2)).setText(product.getSellPoints()[1].equals("") ? "" : "▪ " + product.getSellPoints()[1]);
                    ((TextView) v.findViewById(R.id.product_cell_sellpoint3)).setText(product.getSellPoints()[2].equals("") ? "" : "▪ " + product.getSellPoints()[2]);
                    // Product rows are wrapped in a RelativeLayout so the card can have 8 dp start
                    // and end margins. The wrapper is what gets added to share_layout.
                    RelativeLayout layout1 = new RelativeLayout(getActivity());
                    layout1.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                    v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                    layout1.addView(v);
                    ((LinearLayout) selfview.findViewById(R.id.share_layout)).addView(layout1);
                    break;
            }
            // Views that a case has already placed inside a wrapper have a parent and must not be
            // added a second time, since a view can have only one parent.
            if (v.getParent() == null) {
                ((LinearLayout) selfview.findViewById(R.id.share_layout)).addView(v);
            }
        }


    }

    /**
     * Create a view from an entry of the internal viewData.
     **/

    private View returnView(dual_container<String, Object> view_data, global_static_vars.view_holder vh) {
        // Builds an empty view for a row kind and tags it with a view_holder. It uses vh when one
        // is given and a new holder otherwise. The callers fill it with data afterwards. Kinds not
        // listed below return null.
        View v = null;
        final global_static_vars.view_holder holder;
        if (vh == null) {
            holder = new global_static_vars.view_holder();
        } else {
            holder = vh;
        }

        // Each kind maps to a list_utils view type and, for some kinds, background parameters.
        // nameTag records the kind on the holder for those kinds.
        switch (view_data.getObject1()) {
            case "header":
                v = list_utils.getView(getActivity(), 0, null);
                v.setTag(holder);
                break;
            case "colour":
                v = list_utils.getView(getActivity(), 2, null);
                v.setTag(holder);
                break;
            case "text":
            case "pre_def_text":
                v = list_utils.getView(getActivity(), 1, null);
                ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                v.setTag(holder);
                break;
            case "text_w_bg":
                v = list_utils.getView(getActivity(), 1, new list_utils.viewParameters().instantiateWithBg(false, Color.WHITE));
                ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                holder.nameTag = "text_w_bg";
                v.setTag(holder);
                break;
            case "paddingw":
                // "paddingw" is a spacer of the payload's height in dp with a white background.
                // "padding" below is the same spacer with a transparent background.
                v = list_utils.getView(getActivity(), 5, new list_utils.viewParameters().instantiateWithAllVars(LinearLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), ((int) view_data.getObject2())), false, Color.WHITE));
                holder.nameTag = "paddingw";
                v.setTag(holder);
                break;
            case "show_all_palette":

            case "show_all":
                // Both show-all kinds use the same selectable outlined text view and the same
                // nameTag. The callers tell them apart by the kind in mData.
                v = list_utils.getView(getActivity(), 1, new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable));
                holder.nameTag = "show_all";
                v.setTag(holder);
                break;
            case "padding":
                v = list_utils.getView(getActivity(), 5, new list_utils.viewParameters().instantiateWithAllVars(LinearLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), ((int) view_data.getObject2())), false, Color.TRANSPARENT));
                holder.nameTag = "padding";
                v.setTag(holder);
                break;
            case "product_last":
                v = list_utils.getView(getActivity(), 7, null);
                holder.nameTag = "product_last";
                v.setTag(holder);
                break;
            case "product":
                v = list_utils.getView(getActivity(), 7, new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable_mid));
                holder.nameTag = "product";
                v.setTag(holder);
                break;
            // Built in the same way as "palette".
            case "palette_last":
                v = new RelativeLayout(getActivity());
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                int displaytype2 = ((obj_palette) view_data.getObject2()).mTopPalId.equals("") ? ((obj_palette) view_data.getObject2()).mDisplayType : DataStore.get().getPaletteStore().getPaletteById(((obj_palette) view_data.getObject2()).mTopPalId).mDisplayType;
                ((RelativeLayout) v).addView(list_utils.getView(getActivity(), 3, null));
                ((RelativeLayout.LayoutParams) v.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                ((RelativeLayout.LayoutParams) v.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                v.setTag(holder);
                break;
            case "palette":
                v = new RelativeLayout(getActivity());
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                // A palette row is the palette cell view wrapped in a full-width RelativeLayout,
                // with 8 dp start and end margins on the cell's parent view.
                int displaytype = ((obj_palette) view_data.getObject2()).mTopPalId.equals("") ? ((obj_palette) view_data.getObject2()).mDisplayType : DataStore.get().getPaletteStore().getPaletteById(((obj_palette) view_data.getObject2()).mTopPalId).mDisplayType;
                ((RelativeLayout) v).addView(list_utils.getView(getActivity(), 3, null));
                ((RelativeLayout.LayoutParams) v.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                ((RelativeLayout.LayoutParams) v.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                v.setTag(holder);
                break;


        }
        // A kind without a case returns null, and the callers would then fail when they read its
        // tag.
        return v;
    }

    /**
     * Populates a view from a given obj palette, used to display the corresponding palette.
     **/
    private void populateLeftPal(View view, obj_palette p) {
        // Refills the swatch strip of a palette cell. Any exception stops the filling and is
        // ignored, which leaves the swatches added so far.
        try {
            /**Get the type of the palette we'll be displaying at runtime..**/
            int displaytype = p.mTopPalId.equals("") ? p.mDisplayType : DataStore.get().getPaletteStore().getPaletteById(p.mTopPalId).mDisplayType;
            ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).removeAllViews();
            int v = 0;
            List<obj_colour> datas;
            // At most the first eight colours get a swatch. For example, a palette of twelve
            // colours shows eight swatches.
            if (p.getColours().size() > 8) {
                datas = p.getColours().subList(0, 8);

            } else {
                datas = p.getColours();
            }
            for (obj_colour c : datas) {
                cell_utils cell_utils = new cell_utils();
                // Each swatch gets its running index v in the strip, and a fixed square size from
                // cell_utils.
                ImageView newSwatch = (ImageView) cell_utils.getSwatch(v, getActivity(), c);

                newSwatch.setLayoutParams(new LinearLayout.LayoutParams(cell_utils.getSwatchSize(getActivity()), cell_utils.getSwatchSize(getActivity())));
                ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).addView(newSwatch);
                v++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Set the parent fragment_master view when the fragment is attached.
     **/
    @Override
    public void attachMaster(fragment_master fm) {
        // Called by the fragment host to hand over the navigation controller that this screen uses
        // for goBack and gotoFragment.
        mManager = fm;
    }


    /**
     * Adapts mData to the ListView with one row per entry. It builds a new view on every getView
     * call, and it rebuilds the list through setupData when a show-all row is tapped.
     */
    private class colour_selected_adapter extends BaseAdapter {

        /**
         * Populates a palette cell of the list, showing the 'show all' label for palettes of more than eight colours.
         **/
        private void populateLeftPal(View view, obj_palette p) {
            // Same as the outer populateLeftPal, except that palettes of more than eight colours
            // also show the cell's 'show all' label. For example, a palette of twelve colours
            // shows eight swatches and the label. The label is only ever made visible here.
            try {
                int displaytype = p.mTopPalId.equals("") ? p.mDisplayType : DataStore.get().getPaletteStore().getPaletteById(p.mTopPalId).mDisplayType;
                ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).removeAllViews();
                int v = 0;
                List<obj_colour> datas;
                if (p.getColours().size() > 8) {
                    view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.allcolours_cell_show_all)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                    datas = p.getColours().subList(0, 8);
                } else {
                    datas = p.getColours();
                }
                for (obj_colour c : datas) {
                    ImageView newSwatch = (ImageView) new cell_utils().getSwatch(v, getActivity(), c);
                    newSwatch.setLayoutParams(new LinearLayout.LayoutParams(cell_utils.getSwatchSize(getActivity()), cell_utils.getSwatchSize(getActivity())));
                    ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).addView(newSwatch);
                    v++;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Create a list view from an entry of the internal viewData.
         **/
        private View returnView(dual_container<String, Object> view_data, global_static_vars.view_holder vh) {
            // Mirrors the outer returnView, but ignores vh and gives every view a new holder.
            // Product rows use a different list_utils view type from the one the share image uses.
            View v = null;
            // A fresh holder is used even when a recycled view is given.
            final global_static_vars.view_holder holder = new global_static_vars.view_holder();

            switch (view_data.getObject1()) {
                case "header":
                    v = list_utils.getView(getActivity(), 0, null);
                    v.setTag(holder);
                    break;
                case "colour":
                    v = list_utils.getView(getActivity(), 2, null);
                    v.setTag(holder);
                    break;
                case "text":
                case "pre_def_text":
                    v = list_utils.getView(getActivity(), 1, null);
                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    v.setTag(holder);
                    break;
                case "text_w_bg":
                    v = list_utils.getView(getActivity(), 1, new list_utils.viewParameters().instantiateWithBg(false, Color.WHITE));
                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    holder.nameTag = "text_w_bg";
                    v.setTag(holder);
                    break;
                case "paddingw":
                    v = list_utils.getView(getActivity(), 5, new list_utils.viewParameters().instantiateWithAllVars(LinearLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), ((int) view_data.getObject2())), false, Color.WHITE));
                    holder.nameTag = "paddingw";
                    v.setTag(holder);
                    break;
                case "show_all_palette":
                case "show_all":
                    v = list_utils.getView(getActivity(), 1, new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable));
                    holder.nameTag = "show_all";
                    v.setTag(holder);
                    break;
                case "padding":
                    v = list_utils.getView(getActivity(), 5, new list_utils.viewParameters().instantiateWithAllVars(LinearLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), ((int) view_data.getObject2())), false, Color.TRANSPARENT));
                    holder.nameTag = "padding";
                    v.setTag(holder);
                    break;
                case "product_last":
                    v = list_utils.getView(getActivity(), 4, null);
                    holder.nameTag = "product_last";
                    v.setTag(holder);
                    break;
                case "product":
                    v = list_utils.getView(getActivity(), 4, new list_utils.viewParameters().instantiateWithBg(true, R.drawable.drawable_white_grey_outline_selectable_mid));
                    holder.nameTag = "product";
                    v.setTag(holder);
                    break;
                case "palette_last":
                    v = new RelativeLayout(getActivity());
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    int displaytype2 = ((obj_palette) view_data.getObject2()).mTopPalId.equals("") ? ((obj_palette) view_data.getObject2()).mDisplayType : DataStore.get().getPaletteStore().getPaletteById(((obj_palette) view_data.getObject2()).mTopPalId).mDisplayType;
                    ((RelativeLayout) v).addView(list_utils.getView(getActivity(), 3, null));
                    ((RelativeLayout.LayoutParams) v.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams) v.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                    v.setTag(holder);
                    break;
                case "palette":
                    v = new RelativeLayout(getActivity());
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    int displaytype = ((obj_palette) view_data.getObject2()).mTopPalId.equals("") ? ((obj_palette) view_data.getObject2()).mDisplayType : DataStore.get().getPaletteStore().getPaletteById(((obj_palette) view_data.getObject2()).mTopPalId).mDisplayType;
                    ((RelativeLayout) v).addView(list_utils.getView(getActivity(), 3, null));
                    ((RelativeLayout.LayoutParams) v.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams) v.findViewById(R.id.leftpal_parent).getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                    v.setTag(holder);
                    break;
            }
            return v;
        }

        /**
         * One row per entry in mData. The count changes only when setupData rebuilds the list.
         */
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read mData directly by position, so getItem and getItemId are not used to
            // identify them.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // A recycled view's holder is passed on, but returnView builds a new view either way.
            // The position is then written into the new holder for the click handlers to use.
            if (convertView == null) {
                v = returnView(mData.get(position), null);
            } else {
                v = returnView(mData.get(position), (global_static_vars.view_holder) convertView.getTag());
            }
            ((global_static_vars.view_holder) v.getTag()).mPosition = position;

            // Fills the row according to its kind. The show-all and product kinds return a wrapper
            // layout instead of v, so the list holds the wrapper for those rows.
            switch (mData.get(position).getObject1()) {
                case "header":
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 220)));

                    /**Skip the background colour if it cannot be parsed.**/
                    try {
                        // A colour value that cannot be parsed leaves the header without a
                        // background rather than crashing the list.
                        v.setBackgroundColor(Color.parseColor("#" + mColour.mSRGB));
                    } catch (Exception e) {

                    }
                    ((TextView) v.findViewById(R.id.colour_name)).setText(mColour.mName);
                    ((TextView) v.findViewById(R.id.colour_code)).setText(mColour.mDisplayCode);
                    if (mColour.isLight) {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                        ((TextView) v.findViewById(R.id.colour_name)).setTextColor(getResources().getColor(R.color.charcoal));
                        ((TextView) v.findViewById(R.id.colour_code)).setTextColor(getResources().getColor(R.color.charcoal));
                    } else {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        ((TextView) v.findViewById(R.id.colour_name)).setTextColor(Color.WHITE);
                        ((TextView) v.findViewById(R.id.colour_code)).setTextColor(Color.WHITE);
                    }
                    v.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles mColour in the favourites of the current group, then
                            // refreshes the whole list on success so the heart is redrawn from the
                            // new favourites state.
                            if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mColour)) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), mColour, DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mColourAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            } else {
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), mColour, DataStore.get().gSetLastGroup());
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mColourAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });
                    if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mColour)) {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                    } else {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                    }
                    // Texture colours load their image into the header's mipmap layer, sized to
                    // the padded width minus 32 dp by 128 dp, in the same way as the share header.
                    if (mColour.isTexture()) {
                        v.findViewById(R.id.cell_mipmap_layer).setTag(position);
                        int width = view_utils.getWidthOfPaddedScreen(getActivity());
                        (new cell_utils()).getSpecialtyColour(position, getActivity(), (mColour), (ImageView) v.findViewById(R.id.cell_mipmap_layer), new Point(width - view_utils.dpToPx(getActivity(), 32), view_utils.dpToPx(getActivity(), 128)));
                    }

                    break;
                case "text":
                    ((TextView) v).setText((String) (mData.get(position).getObject2()));
                    ((TextView) v).setTextColor(Color.parseColor("#888888"));
                    v.setPaddingRelative(view_utils.dpToPx(getActivity(), 16), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                    break;
                case "text_w_bg":
                    ((TextView) v).setText(DataStore.get().getLanguageStore().getString((global_language_keys) mData.get(position).getObject2()));
                    ((TextView) v).setTextColor(Color.parseColor("#888888"));
                    v.setPaddingRelative(view_utils.dpToPx(getActivity(), 16), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                    break;
                case "pre_def_text":
                    ((TextView) v).setText(DataStore.get().getLanguageStore().getString((global_language_keys) mData.get(position).getObject2()));
                    ((TextView) v).setTextColor(Color.parseColor("#888888"));
                    v.setPaddingRelative(view_utils.dpToPx(getActivity(), 16), view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                    break;
                case "colour":
                    obj_colour o = (obj_colour) mData.get(position).getObject2();
                    ((TextView) v.findViewById(R.id.cell_name)).setText(o.mName);
                    ((TextView) v.findViewById(R.id.cell_code)).setText(o.mDisplayCode);
                    (v.findViewById(R.id.cell_parent)).getBackground().setColorFilter(Color.parseColor("#" + o.mSRGB), PorterDuff.Mode.MULTIPLY);
                    if (o.isLight) {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                        ((TextView) v.findViewById(R.id.cell_name)).setTextColor(getResources().getColor(R.color.charcoal));
                        ((TextView) v.findViewById(R.id.cell_code)).setTextColor(getResources().getColor(R.color.charcoal));
                    } else {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                        ((TextView) v.findViewById(R.id.cell_name)).setTextColor(Color.WHITE);
                        ((TextView) v.findViewById(R.id.cell_code)).setTextColor(Color.WHITE);
                    }
                    // In the list, the coloured cell fills its row with MATCH_PARENT height, minus
                    // the 8 dp and 16 dp margins. The share image uses WRAP_CONTENT and a fixed
                    // row height instead.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, view_utils.dpToPx(getActivity(), 8), 0, view_utils.dpToPx(getActivity(), 8));
                    params.setMarginStart(view_utils.dpToPx(getActivity(), 16));
                    params.setMarginEnd(view_utils.dpToPx(getActivity(), 16));
                    v.setBackgroundColor(Color.WHITE);
                    (v.findViewById(R.id.cell_parent)).setLayoutParams(params);
                    ((global_static_vars.view_holder) v.getTag()).mPosition = position;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saves the tapped row's position and its current top offset in the
                            // list before navigating, so onResume can put this list back where it
                            // was when the user returns.
                            lastCell = ((global_static_vars.view_holder) v.getTag()).mPosition;
                            lastY = (int) v.getY();
                            fragment_colour_selected colour_selected = new fragment_colour_selected();
                            colour_selected.mParentPalette = mParentPalette;
                            colour_selected.mColour = (obj_colour) mData.get(((global_static_vars.view_holder) v.getTag()).mPosition).getObject2();
                            mManager.gotoFragment(colour_selected, R.id.fragment_holder);
                        }
                    });

                    // Tagging the heart with the row position lets its handler find the mData
                    // entry without a reference to the colour object.
                    v.findViewById(R.id.cell_fav_button).setTag(position);

                    v.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get((int) v.getTag()).getObject2())) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) mData.get((int) v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                // The heart view travels with the request, and its icon is
                                // switched in the success callback. A failed call leaves the icon
                                // as it was.
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        ((ImageView) response.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            } else {
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) mData.get((int) v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        ((ImageView) response.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });


                    if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(o)) {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                    } else {
                        ((ImageView) v.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                    }

                    break;
                // The list version of the palette row, with the same favourite handling as the
                // share version, except that success changes the heart icon in place instead of
                // refreshing the list.
                case "palette":
                    final obj_palette p = (obj_palette) mData.get(position).getObject2();

                    ((global_static_vars.view_holder) v.getTag()).mPosition = position;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment_palette_selected palette_selected = new fragment_palette_selected();
                            palette_selected.mPalette = (obj_palette) mData.get(((global_static_vars.view_holder) v.getTag()).mPosition).getObject2();
                            mManager.gotoFragment(palette_selected, R.id.fragment_holder);
                        }
                    });
                    ((TextView) v.findViewById(R.id.leftpal_cell_title)).setText(p.getTitle());
                    ((TextView) v.findViewById(R.id.leftpal_colour_number)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + p.getColours().size()));
                    ((ImageView) v.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                    v.findViewById(R.id.palette_fav_button).setTag(position);
                    if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get(position).getObject2())) {
                        ((ImageView) v.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);

                    }
                    v.findViewById(R.id.palette_fav_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final int pos = (int) v.getTag();
                            if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get(pos).getObject2())) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) mData.get(pos).getObject2(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        ((ImageView) response.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            } else {
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) mData.get(pos).getObject2(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        ((ImageView) response.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });
                    // Uses the adapter's populateLeftPal, which also shows the 'show all' label
                    // for palettes of more than eight colours.
                    populateLeftPal(v, p);
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    break;
                // The wrapper layout, not the label, takes the tap, and the wrapper is what is
                // returned as the row.
                case "show_all_palette":
                    RelativeLayout layout7 = new RelativeLayout(getActivity());
                    layout7.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    ((TextView) v).setText("SHOW ALL");
                    ((TextView) v).setTextColor(getResources().getColor(R.color.show_all_blue));
                    ((TextView) v).setGravity(Gravity.CENTER);
                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 80)));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                    layout7.addView(v);
                    layout7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Turns off the three-palette cap, rebuilds mData from scratch, and
                            // tells the list that every position may have changed. setupData also
                            // posts its analytics event again during this rebuild.
                            mShowAllPal = true;
                            setupData();
                            notifyDataSetChanged();
                        }
                    });

                    // Returns the wrapper as the row view, so the code that runs after the switch
                    // is skipped.
                    return layout7;
                case "show_all":
                    RelativeLayout layout2 = new RelativeLayout(getActivity());
                    layout2.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    ((TextView) v).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                    ((TextView) v).setTextColor(getResources().getColor(R.color.show_all_blue));
                    ((TextView) v).setGravity(Gravity.CENTER);
                    ((TextView) v).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 80)));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                    layout2.addView(v);
                    layout2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Turns off the three-product cap and rebuilds, so the full product
                            // list replaces this row and the last product becomes "product_last".
                            mShowAllProd = true;
                            setupData();
                            notifyDataSetChanged();
                        }
                    });

                    return layout2;
                case "product_last":
                case "product":
                    // The heart is tagged with the row position. The product is also captured in
                    // the final variable product, for the initial icon and for the fields filled
                    // in below.
                    v.findViewById(R.id.product_toggle_add).setTag(position);
                    final obj_product product = (obj_product) mData.get((int) position).getObject2();
                    v.findViewById(R.id.product_toggle_add).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            /**Toggle the product in the favourites of the current group.**/
                            if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mData.get((int) v.getTag()).getObject2())) {
                                data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) mData.get((int) v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        ((ImageView) response.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            } else {
                                data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) mData.get((int) v.getTag()).getObject2(), DataStore.get().gSetLastGroup());
                                pod.addExtra("view", v);
                                pod.setListener(new data_favourite_pod.favourite_listener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response) {
                                        ((ImageView) response.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                                pod.call();
                            }
                        }
                    });


                    ((global_static_vars.view_holder) v.getTag()).mPosition = position;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment_product_selected product_selected = new fragment_product_selected();
                            product_selected.mProduct = (obj_product) mData.get(((global_static_vars.view_holder) v.getTag()).mPosition).getObject2();
                            mManager.gotoFragment(product_selected, R.id.fragment_holder);
                        }
                    });
                    if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) product)) {
                        ((ImageView) v.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_filled);
                    } else {
                        ((ImageView) v.findViewById(R.id.product_toggle_add)).setImageResource(R.drawable.images_favourite_white_open);
                    }
                    ((global_static_vars.view_holder) v.getTag()).mLoaderImage = (custom_view_loader_imageview) v.findViewById(R.id.cell_image);
                    // Requests the product image for this holder. The result is delivered to
                    // bitmapReceived on this fragment through mRef.
                    new cms_calls.getListProductImage(getResources(), position, (global_static_vars.view_holder) v.getTag(), mRef, product.getPromoImage(), true);
                    ((TextView) v.findViewById(R.id.product_cell_header)).setText(product.getTitle());
                    ((TextView) v.findViewById(R.id.product_cell_sellpoint1)).setText(product.getSellPoints()[0].equals("") ? "" : "▪ " + product.getSellPoints()[0]);
                    ((TextView) v.findViewById(R.id.product_cell_sellpoint2)).setText(product.getSellPoints()[1].equals("") ? "" : "▪ " + product.getSellPoints()[1]);
                    ((TextView) v.findViewById(R.id.product_cell_sellpoint3)).setText(product.getSellPoints()[2].equals("") ? "" : "▪ " + product.getSellPoints()[2]);
                    RelativeLayout layout1 = new RelativeLayout(getActivity());
                    layout1.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                    v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginStart(view_utils.dpToPx(getActivity(), 8));
                    ((RelativeLayout.LayoutParams) v.getLayoutParams()).setMarginEnd(view_utils.dpToPx(getActivity(), 8));
                    layout1.addView(v);
                    // The product card is returned inside its wrapper so that its 8 dp start and
                    // end margins take effect in the list.
                    return layout1;
            }
            return v;
        }
    }

    /**
     * Receives a loaded product image and draws it on the UI thread into the holder's loader image
     * view. Nothing happens once the fragment has no activity.
     */
    @Override
    public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If setting the loader image throws, the holder's mImage is tried instead, and
                // the first exception's stack trace is printed. A failure of the fallback is
                // ignored.
                try {
                    holder.mLoaderImage.setImageBitmap(bmap);
                } catch (Exception e) {
                    try {
                        holder.mImage.setImageBitmap(bmap);
                    } catch (Exception e2) {
                    }
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void pageSwitched(int ref) {

    }

    /**
     * Returns the four-letter string "null", not a null reference.
     */
    @Override
    public String getHeader() {
        return "null";
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    /**
     * Tells the navigation bar to show a back button on this screen.
     */
    public boolean showBackButton() {
        return true;
    }

    @Override
    public int getBarColour() {
        return 0;
    }

    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    /**
     * Starts the share flow when the bar button is pressed: fill share_layout with every current
     * row, show the loader, wait for layout, capture the layout as a bitmap, save it through the
     * share engine, then open the system share chooser.
     */
    @Override
    public void barButtonShortPressed(View v) {

        // Rows are added to share_layout here, and the layout pass that follows triggers the
        // listener registered below.
        createShareView();
        DataStore.get().mNavCenter.showLoader(true);

        // Fires after share_layout has been laid out with the new rows. Capturing before that
        // would give an empty or stale image.
        selfview.findViewById(R.id.share_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so later layout passes do not
                // start a second capture.
                selfview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                (new android.os.Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) selfview.findViewById(R.id.share_layout)).buildDrawingCache();
                        // Takes a bitmap from the layout's drawing cache before the cache is
                        // destroyed and the rows are removed from share_layout, so the off-screen
                        // copy does not build up across shares.
                        Bitmap bmap = Bitmap.createBitmap(selfview.findViewById(R.id.share_layout).getDrawingCache());
                        ((LinearLayout) selfview.findViewById(R.id.share_layout)).destroyDrawingCache();
                        ((LinearLayout) selfview.findViewById(R.id.share_layout)).removeAllViews();
                        // The share engine receives the captured bitmap and reports, through its
                        // callback, the path of the file it produced.
                        data_redesign_share_engine.generate_plugin_share(getActivity(), bmap, new data_redesign_share_engine.share_callback() {
                            @Override
                            public void shared(final String dir) {
                                // The share callback may come from another thread, so the loader
                                // is hidden and the chooser is started on the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DataStore.get().mNavCenter.showLoader(false);
                                        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                                        intentShareFile.setType("image/jpeg");

                                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                            intentShareFile.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", new File(dir)));
                                        } else {
                                            intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir)));
                                        }

                                        // Opens a chooser titled "Share Image" so the user picks
                                        // the app that receives the JPEG.
                                        getActivity().startActivity(Intent.createChooser(intentShareFile, "Share Image"));
                                    }
                                });
                            }
                        });
                    }
                }, 1000);
            }
        });
    }

    /**
     * A long press on the bar button does nothing here, and returning false reports that it was
     * not handled.
     */
    @Override
    public boolean barButtonLongPressed(View v) {
        return false;
    }


}
