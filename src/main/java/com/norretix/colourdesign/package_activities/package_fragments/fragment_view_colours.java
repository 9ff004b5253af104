/*
 * Displays a scrolling list of colour tiles taken from one of several sources, with a text filter
 * and a favourite toggle on each tile. onViewCreated picks the source from the toAll flag and the
 * keys in the manager's data bundle. It fills mColourList, the list that is shown, and masterList,
 * the unfiltered source, then wires up the list, item clicks and search. Each search keystroke
 * rebuilds mColourList from its source, and the inner adapter reads mColourList directly, so it
 * must be notified after every replacement. A tap either opens a colour detail screen or, in toAll
 * mode, stores the results in DataStore and returns.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_anim_searchbar;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class fragment_view_colours extends extended_fragment {

    private View selfView;
    private fragment_master mManager;
    private all_colours_adapter colourAdapter;
    /**
     * This is the list currently shown; the adapter takes its count and rows from it, and search
     * replaces it with a filtered list.
     */
    private LinkedList<obj_colour> mColourList = new LinkedList<>();
    /**
     * This is the unfiltered source that filterColourList uses when no palette is set. For palette
     * sources it stays empty, and the palette itself is read again instead.
     */
    private LinkedList<obj_colour> masterList = new LinkedList<>();
    /**
     * Set only for palette sources; whether it is null tells filterColourList which source to
     * filter again.
     */
    private obj_palette mPalette;
    /**
     * When true, the list shows every colour of the last set group, and a tap returns the choice
     * to the previous screen instead of opening details.
     */
    public boolean toAll = false;
    /**
     * Returned by hasBackOverride; onBack sets it back to false after handling a back press.
     */
    public boolean goBack = false;
    public String header = "";

    public fragment_view_colours() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        selfView = setupFragment(R.layout.fragment_layout_view_colours, inflater);
        // Layout direction follows the current language, so right-to-left languages mirror the
        // rows.
        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {

            getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {

            getView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        return getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (mManager != null && mManager.getDataBundle().containsKey("nosearch")) {

            selfView.findViewById(R.id.view_colours_search).setVisibility(View.GONE);
        }

        // A touch on the clear_focus area hides the keyboard and clears focus only while the
        // search field has focus. The touch is consumed in that case and passed on otherwise.
        selfView.findViewById(R.id.clear_focus).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search)).mEditText.hasFocus()) {

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (selfView != null) {

                        imm.hideSoftInputFromWindow(selfView.getWindowToken(), 0);
                        selfView.clearFocus();
                    }
                    return true;
                } else {

                    return false;
                }
            }
        });

        if (!toAll) {

            // Source keys are checked in the order user, fav, list, then palette, so a bundle
            // holding several keys uses the first one found. The fallback branch reads "palette"
            // and needs that entry to be present.
            if (mManager.getDataBundle().containsKey("user")) {

                // The user's favourites here, and the popular items below, are both fetched with
                // type 0 for the current group. Each entry is cast to obj_colour, so these lists
                // must hold only colours.
                LinkedList<obj_interface_favourable> favouritesList = DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup());
                LinkedList<obj_colour> coloursList = new LinkedList<obj_colour>();
                //cast all to obj_colour implementer
                for (obj_interface_favourable ofi : favouritesList) {

                    coloursList.add((obj_colour)ofi);
                }
                mColourList = coloursList;
                // mColourList and masterList share one list object here. Filtering assigns a new
                // list to mColourList, so the shared source itself is not changed.
                masterList = coloursList;
            } else if (mManager.getDataBundle().containsKey("fav")) {

                LinkedList<obj_interface_favourable> favouritesList = DataStore.get().getUserFavourites().getPopularOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup());
                LinkedList<obj_colour> coloursList = new LinkedList<obj_colour>();
                for (obj_interface_favourable ofi : favouritesList) {

                    coloursList.add((obj_colour)ofi);
                }
                mColourList = coloursList;
                masterList = coloursList;
            } else if (mManager.getDataBundle().containsKey("list")) {

                // The list passed in is used as it is, through an unchecked cast, and shared with
                // masterList.
                mColourList = (LinkedList<obj_colour>)mManager.getDataBundle().get("list");
                masterList = mColourList;
            } else {

                mPalette = (obj_palette)mManager.getDataBundle().get("palette");
                // Cleared first so that a second onViewCreated on the same instance does not
                // append the palette's colours twice.
                mColourList.clear();
                // A palette of type "all" stands for every colour of the current group. Otherwise
                // its own colours are used, or, when it has none, the colours of its sub-palettes
                // are flattened in order.
                if (mPalette.getType().equals("all")) {

                    for (obj_colour col : DataStore.get().getPaletteGroupStore().getCurrentGroup().getColours()) {

                        mColourList.add(col);
                    }
                } else {

                    if (mPalette.getColours().isEmpty()) {

                        for (obj_palette sCol : mPalette.getPalettes()) {

                            for (obj_colour col : sCol.getColours()) {

                                mColourList.add(col);
                            }
                        }
                    } else {

                        for (obj_colour col : mPalette.getColours()) {

                            mColourList.add(col);
                        }
                    }
                }
            }
        } else {

            // toAll mode ignores the bundle and shows the colours of the group that DataStore
            // reports as last set.
            mColourList =
                    DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).getColours();
            masterList = mColourList;
        }

        colourAdapter = new all_colours_adapter(getActivity(), R.layout.inflate_colour_block);
        ((ListView)selfView.findViewById(R.id.view_colours_list)).setAdapter(colourAdapter);

        ((ListView)selfView.findViewById(R.id.view_colours_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Position i indexes mColourList, which after a search is the filtered list, so it
                // matches the row that was tapped.
                if (!toAll) {

                    fragment_colour_selected frag = new fragment_colour_selected();
                    frag.mColour = mColourList.get(i);
                    mManager.gotoFragment(frag, R.id.fragment_holder);
                } else {

                    // A clone of the shown list, filtered or not, and the tapped colour are stored
                    // in DataStore for the previous screen before going back.
                    DataStore.get().mAllColorsResults = (LinkedList<obj_colour>)mColourList.clone();
                    DataStore.get().mAllColourResultSelected = mColourList.get(i);
                    mManager.goBack(R.id.fragment_holder);
                }
            }
        });

        ((custom_view_anim_searchbar)selfView.findViewById(R.id.view_colours_search)).mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The cross icon shows only while there is text; INVISIBLE keeps its space in the
                // layout.
                if (s.length() != 0) {
                    ((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search))
                            .mCrossImage.setVisibility(View.VISIBLE);
                } else {
                    ((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search))
                            .mCrossImage.setVisibility(View.INVISIBLE);
                }

                // The query is lower-cased to match the lower-cased fields in filterColourList.
                // The adapter is then notified because mColourList has been replaced.
                filterColourList(s.toString().toLowerCase());
                colourAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Rebuilds the list from its full source on every call instead of narrowing the last result,
     * so deleting characters widens the list again. A colour is kept when its lower-cased name,
     * NCS code or STD code contains match. An empty match keeps every colour, since every string
     * contains the empty string. For example, match "gre" keeps a colour named "Slate Grey"
     * because "slate grey" contains "gre".
     */
    private void filterColourList(String match) {

        LinkedList<obj_colour> colTemp = new LinkedList<>();

        //get current master filter list and filter for match
        if (mPalette != null) {

            // These palette branches mirror the source selection in onViewCreated, so filtering
            // sees the same colours that were loaded.
            if (mPalette.getType().equals("all")) {

                for (obj_colour col : DataStore.get().getPaletteGroupStore().getCurrentGroup().getColours()) {

                    if (col.mName.toLowerCase().contains(match) ||
                            col.mNCSCode.toLowerCase().contains(match) || col.mSTDCode.toLowerCase().contains(match)) {

                        colTemp.add(col);
                    }
                }
            } else {

                if (mPalette.getColours().isEmpty()) {

                    for (obj_palette sCol : mPalette.getPalettes()) {

                        for (obj_colour col : sCol.getColours()) {

                            if (col.mName.toLowerCase().contains(match) ||
                                    col.mNCSCode.toLowerCase().contains(match) || col.mSTDCode.toLowerCase().contains(match)) {

                                colTemp.add(col);
                            }
                        }
                    }
                } else {

                    for (obj_colour col : mPalette.getColours()) {

                        if (col.mName.toLowerCase().contains(match) ||
                                col.mNCSCode.toLowerCase().contains(match) || col.mSTDCode.toLowerCase().contains(match)) {

                            colTemp.add(col);
                        }
                    }
                }
            }
        } else {

            // Resetting to masterList first makes the filter run over the full source rather than
            // the previous result.
            mColourList = masterList;
            for (obj_colour col : mColourList) {

                if (col.mName.toLowerCase().contains(match) ||
                        col.mNCSCode.toLowerCase().contains(match) || col.mSTDCode.toLowerCase().contains(match)) {

                    colTemp.add(col);
                }
            }
        }
        mColourList = colTemp;
    }

    @Override
    public void attachMaster(fragment_master fm) {
        this.mManager = fm;
    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public String getHeader() {

        Log.e("HEADER", header);
        return header;
    }

    @Override
    public boolean hasBackOverride() {
        return goBack;
    }

    @Override
    public void onBack() {

        // As with a tap in toAll mode, the shown list is cloned into DataStore before returning,
        // but no selected colour is stored.
        DataStore.get().mAllColorsResults = (LinkedList<obj_colour>)mColourList.clone();
        goBack = false;
        mManager.goBack(R.id.fragment_holder);
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

    /**
     * ArrayAdapter built without items. getCount and getView are overridden to read the enclosing
     * mColourList, so the adapter's own storage stays empty and changes appear only after
     * notifyDataSetChanged.
     */
    private class all_colours_adapter extends ArrayAdapter {

        public all_colours_adapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return mColourList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            global_static_vars.view_holder vh;
            View row = convertView;
            // Rows are recycled: a row is inflated only when none is given, and its text views are
            // cached in a holder tag that later reuses read back.
            if (row == null) {

                LayoutInflater li = LayoutInflater.from(getActivity());
                row = li.inflate(R.layout.inflate_colour_block, null);
                vh = new global_static_vars.view_holder();

                vh.mCellName = (TextView) row.findViewById(R.id.cell_name);
                vh.mCellCode = (TextView) row.findViewById(R.id.cell_code);

                row.setTag(vh);
            } else {

                vh = (global_static_vars.view_holder) row.getTag();
            }

            vh.mCellName.setText(mColourList.get(position).mName);
            vh.mCellCode.setText(mColourList.get(position).mDisplayCode);

            ((ImageView)row.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
            // Light tiles get charcoal text and icon tint, and dark ones get white, to keep
            // contrast.
            if (mColourList.get(position).isLight) {

                ((ImageView)row.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                vh.mCellName.setTextColor(getResources().getColor(R.color.charcoal));
                vh.mCellCode.setTextColor(getResources().getColor(R.color.charcoal));
            } else {

                ((ImageView)row.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                vh.mCellName.setTextColor(Color.WHITE);
                vh.mCellCode.setTextColor(Color.WHITE);
            }

            //showing favourite or not
            List favs = (List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup());
            if (favs.contains(mColourList.get(position))) {

                ((ImageView)row.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
            }

            // Row height is fixed at 104dp, converted to pixels for the screen density.
            RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 104));

            // The position is stored on the button so the click handler finds the colour for the
            // row's current position even after recycling.
            row.findViewById(R.id.cell_fav_button).setTag(Integer.valueOf(position));
            row.findViewById(R.id.cell_parent).setLayoutParams(cParams);
            row.findViewById(R.id.cell_fav_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Membership decides the action: an absent colour is added and a present one
                    // removed, each through a data_favourite_pod for the last set group. On
                    // success the whole list is refreshed so the icon updates; a failure leaves it
                    // unchanged.
                    if (!((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()))
                            .contains(mColourList.get((Integer)view.getTag()))) {

                        data_favourite_pod favPod = data_favourite_pod.initAdd(getActivity(), (obj_interface_favourable) mColourList.get((Integer)view.getTag()), DataStore.get().gSetLastGroup());
                        favPod.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> resultBundle) {

                                colourAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        favPod.call();
                    } else {

                        data_favourite_pod favPod = data_favourite_pod.initRemove(getActivity(), (obj_interface_favourable) mColourList.get((Integer)view.getTag()), DataStore.get().gSetLastGroup());
                        favPod.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> resultBundle) {

                                colourAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        favPod.call();
                    }
                }
            });

            // The tile is tinted with the colour's sRGB hex value prefixed with "#". If parseColor
            // throws NumberFormatException, the background stays untinted and the colour's id and
            // value are logged.
            try {
                row.findViewById(R.id.cell_parent).getBackground().setColorFilter(
                        Color.parseColor("#" + mColourList.get(position).mSRGB), PorterDuff.Mode.SRC_ATOP);
            } catch (NumberFormatException e) {

                Log.e("[ NFE id ]", "" + mColourList.get(position).mId);
                Log.e("[ NFE srgb ]", "" + mColourList.get(position).mSRGB);
            }

            // Textured colours show an image layer that cell_utils fills, sized to the padded
            // screen width less 16dp by the 104dp row height. Plain colours hide the layer, which
            // matters when a recycled row last showed a texture.
            if (mColourList.get(position).isTexture()) {

                row.findViewById(R.id.cell_mipmap_layer).setTag(Integer.valueOf(position));
                int width = view_utils.getWidthOfPaddedScreen(getActivity());
                ((ImageView) row.findViewById(R.id.cell_mipmap_layer)).setVisibility(View.VISIBLE);
                new cell_utils().getSpecialtyColour(position, getActivity(), mColourList.get(position), (ImageView) row.findViewById(R.id.cell_mipmap_layer), new Point(
                        width - view_utils.dpToPx(getActivity(), 16),
                        view_utils.dpToPx(getActivity(), 104)));
            } else {

                ((ImageView) row.findViewById(R.id.cell_mipmap_layer)).setVisibility(View.INVISIBLE);
            }

            return row;
        }
    }
}
