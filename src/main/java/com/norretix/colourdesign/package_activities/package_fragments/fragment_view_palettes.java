/*
 * Shows the palettes of the current colour group as a searchable list, and lets the user pick one
 * to hand its colours back to the previous screen. sortList builds master_list from the group held
 * in DataStore, the search field's watcher narrows that list into the adapter's mSortedList, and
 * palette_adapter draws each entry with a layout chosen by its type string. Both lists start with
 * a null entry, which the adapter draws as a blank spacer row and the click handler ignores.
 * Tapping a row copies its colours into DataStore.mAllColorCollections, then asks the attached
 * fragment_master to go back.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_anim_searchbar;
import com.norretix.colourdesign.package_custom_views.custom_view_extended_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_square_chip_layout_with_text;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette_group;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Fragment whose views are built in onCreateView and wired in onViewCreated. The list is filled
 * once per onViewCreated call, and each keystroke in the search field rebuilds what is shown.
 */
public class fragment_view_palettes extends extended_fragment {
    //Context
    private fragment_master mManager;
    /**
     * Root view returned from onCreateView. The touch listener, search field lookups and keyboard
     * hiding all find their views through it.
     */
    private View selfView;

    //Content
    private LinkedList<obj_palette> master_list;
    private obj_palette mPalette;

    //Objects
    private custom_view_extended_listview mListView;
    /**
     * Created in onViewCreated before sortList runs, because sortList writes straight into its
     * mSortedList.
     */
    private palette_adapter mAdapter;

    /**
     * master_list is created here rather than in onViewCreated so that sortList can always call
     * clear() on it.
     */
    public fragment_view_palettes() {
        master_list = new LinkedList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // setupFragment inflates the layout. Keeping the result in selfView is what lets
        // onViewCreated and the listeners find child views later.
        selfView = setupFragment(R.layout.fragment_layout_view_palette, inflater);

        // check langauge and set layout direction
        boolean rtl = DataStore.get().getManifestStore().getCurrentLanguage().isRtl();
        // Mirrors the whole screen for right-to-left languages, based on the language currently
        // set in the manifest store.
        int layoutDir = rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        selfView.setLayoutDirection(layoutDir);

        // Only non-tablet devices have their orientation locked. orientationSetup on the next line
        // runs on every device.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            view_utils.lockCurrentOrientation(getActivity());
        }
        // Applied after the optional lock, so it sees the orientation state the lock leaves
        // behind.
        view_utils.orientationSetup(getActivity());

        return selfView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // A touch on the clear_focus area dismisses the keyboard when the search field has focus.
        // Returning true consumes that touch, and returning false lets other touches pass through
        // normally.
        selfView.findViewById(R.id.clear_focus).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The field is looked up on each touch instead of being cached, so it always
                // reflects the current view tree.
                EditText edittext = ((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search)).mEditText;
                if (edittext.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Both hiding the keyboard and clearing focus need the window token from
                    // selfView, so they are skipped together when it is null.
                    if (selfView != null) {
                        imm.hideSoftInputFromWindow(selfView.getWindowToken(), 0);
                        selfView.clearFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        // Must be found before sortList runs, because sortList calls clearHeaders and addHeader on
        // it.
        mListView = (custom_view_extended_listview) selfView.findViewById(R.id.view_palette_list);
        mAdapter = new palette_adapter();

//Creates the colour list
        sortList();
        // The adapter is attached after sortList has filled mSortedList and set the header, so the
        // first layout pass already sees the full list.
        mListView.getListView().setAdapter(mAdapter);

        // The position is used directly as an index into mSortedList, and it must match the list
        // the adapter is currently drawing. The null spacer at position 0 fails the check, so
        // tapping it does nothing.
        mListView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // For a real palette, its colours are published before navigating back, so the
                // previous fragment can read them when it resumes.
                if (mAdapter.mSortedList.get(position) != null) {
                    populate_return(mAdapter.mSortedList.get(position));
                    mManager.goBack(R.id.fragment_holder);
                }
            }
        });

        ((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search)).mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear (cross) image is shown only while the field holds text. For example,
                // typing "b" shows it, and deleting back to empty hides it.
                if (!s.toString().equals("")) {
                    ((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(View.VISIBLE);
                } else {
                    ((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(View.INVISIBLE);
                }

                // The text is lowercased here and again inside filter_palette, so matching does
                // not depend on case.
                filterColourList(s.toString().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Builds a new LinkedList with the same colour objects as the palette and stores it in
     * DataStore. Adding to or removing from that list later does not change the palette's own
     * list.
     */
    protected void populate_return(obj_palette pal) {

        LinkedList<obj_colour> outlist = new LinkedList<>();
        for (obj_colour col : pal.getColours()) {
            outlist.add(col);
        }

        DataStore.get().mAllColorCollections = outlist;
    }

    /**
     * Rebuilds the visible list from master_list, keeping the same order. A new null is placed
     * first for the spacer, and master_list's own null is skipped so the spacer appears only once.
     * With an empty filter, every palette matches, since any string contains "".
     */
    private void filterColourList(String filter) {
        LinkedList<obj_palette> template = new LinkedList<>();
        template.add(null);
        for (obj_palette pal : master_list) {
            if (pal == null) {
                continue;
            }
            if (filter_palette(pal, filter)) {
                template.add(pal);
            }
        }
        // Replaces the adapter's list instead of editing it. master_list stays whole, so the next
        // keystroke filters from the full set again.
        mAdapter.mSortedList = template;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A palette matches if its title contains the filter, or if any of its colours contains it in
     * either mName or mDisplayCode. For example, the filter "blu" keeps a palette titled "Greens"
     * if one of its colours is named "Teal Blue". The colour check runs only when the title
     * misses, and one matching colour is enough.
     */
    private boolean filter_palette(obj_palette pal, String filter) {
        boolean isAvailable = false;

        if (pal.getTitle().toLowerCase().contains(filter.toLowerCase())) {
            isAvailable = true;
        } else {
            // The loop does not stop at the first match. Extra matches just set isAvailable to
            // true again, so the result is the same either way.
            for (obj_colour col : pal.getColours()) {
                if (col.mName.toLowerCase().contains(filter.toLowerCase())) {
                    isAvailable = true;
                } else if (col.mDisplayCode.toLowerCase().contains(filter.toLowerCase())) {
                    isAvailable = true;
                }
            }
        }

        return isAvailable;
    }

    /**
     * Rebuilds master_list from scratch for the group named by gSetLastGroup. Each palette in the
     * group's "all" list is added if shouldShow() is true, its type is not "searchresults", and it
     * is not a "user" palette while the user has no type-0 favourites in this group. Each added
     * palette is followed by its own child palettes that pass the same shouldShow and user checks
     * and have a non-empty mTopPalId. Child palettes of a rejected parent are never looked at.
     */
    private void sortList() {
        // Clearing first means repeated calls do not duplicate entries. The null added next
        // becomes the spacer row at position 0.
        master_list.clear();
        master_list.add(null);


        // The current group must be set before the loop, because every condition in the loop reads
        // getCurrentGroup().
        DataStore.get().getPaletteGroupStore().setCurrentGroup(DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()));
        //sets the current palette group to this list.

        for (int x = 0; x < DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").size(); x++) {
            //for the size of all palettes in group.
            if (DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(x).shouldShow() && !DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(x).getType().equals("searchresults")
                    && !(DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(x).getType().equals("user")
                    && (DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup()).size() <= 0))) {
                //if this palette is allowed to be shown and is not a user palette or ifuser palettes are available.
                master_list.add(DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(x));
                //adds the palette top the list.
                for (obj_palette pal : DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(x).getPalettes()) {
                    //for each palette within the palette for the correct group
                    if (pal.shouldShow() && !(pal.getType().equals("user") && (DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup()).size() <= 0))
                            && !pal.mTopPalId.equals("")) {
                        // A child palette goes right after its parent and any earlier siblings, so
                        // the list keeps the parent-then-children order.
                        master_list.add(pal);
                    }
                }
            }
        }

        // Old headers are removed before adding one header that spans from index 0 to
        // master_list.size(). For example, a spacer plus 6 palettes gives a header covering 7
        // rows.
        mListView.clearHeaders();
        mListView.addHeader("All Colour Collections", 0, master_list.size());
        // The adapter shares the master_list object itself until the first filter replaces it with
        // a new list.
        mAdapter.mSortedList = master_list;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Called by the managing fragment, and the only place mManager is assigned.
     */
    @Override
    public void attachMaster(fragment_master fm) {
        mManager = fm;
    }

    @Override
    public int getBarColour() {
        // The header bar uses the shared solid header colour from global_static_vars.
        return global_static_vars.mHeaderColourSolid;
    }

    /**
     * Adds no cleanup of its own; the base class handles destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getHeader() {
        // Same text as the list header added in sortList.
        return "All Colour Collections";
    }

    @Override
    public boolean showBackButton() {
        // The host shows a back button, since picking a row also goes back.
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        // The group toggle is hidden on this screen, because the list is built only for the group
        // chosen in sortList.
        return false;
    }

    /**
     * Draws the entries of mSortedList. Every call to getView inflates a new row instead of
     * reusing convertView. getItem returns null, so callers such as the click listener read
     * mSortedList directly.
     */
    private class palette_adapter extends BaseAdapter {
        //Adapter that describes the pallette view and how its cells are structured.
        public LinkedList<obj_palette> mSortedList;
        private LinkedList<Integer> mSortKeys;

        /**
         * Both lists start empty, so getCount returns 0 until sortList or filterColourList assigns
         * mSortedList.
         */
        public palette_adapter() {
            mSortKeys = new LinkedList<>();
            mSortedList = new LinkedList<>();
        }

        /**
         * Returns the raw entry, which is null for the spacer at index 0.
         */
        private obj_palette getPaletteAtIndex(int position) {
            return mSortedList.get(position);
        }

        @Override
        public int getCount() {
            // The count includes the leading null spacer, so a list with 5 palettes reports 6.
            return mSortedList.size();
        }

        @Override
        public Object getItem(int i) {
            // Always null. Row data is read from mSortedList by position.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Fills the ten chips of the all-colours layout (five top, five bottom) with the first ten
         * colours of the current group. Each background is parsed from "#" plus mSRGB, and each
         * chip label is the colour's display code. If get or parseColor throws partway through,
         * the catch ends the fill at that chip, and the remaining chips stay as the layout defines
         * them.
         */
        private void applyAllColours(View view) {

            obj_palette_group use_table = DataStore.get().getPaletteGroupStore().getCurrentGroup();

            try {
                view.findViewById(R.id.allcolours_cell_top_cell_1).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(0).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_1)).setText(use_table.getColours().get(0).mDisplayCode, use_table.getColours().get(0));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_top_cell_2).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(1).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_2)).setText(use_table.getColours().get(1).mDisplayCode, use_table.getColours().get(1));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_top_cell_3).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(2).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_3)).setText(use_table.getColours().get(2).mDisplayCode, use_table.getColours().get(2));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_top_cell_4).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(3).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_4)).setText(use_table.getColours().get(3).mDisplayCode, use_table.getColours().get(3));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_top_cell_5).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(4).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_5)).setText(use_table.getColours().get(4).mDisplayCode, use_table.getColours().get(4));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_1).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(5).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_1)).setText(use_table.getColours().get(5).mDisplayCode, use_table.getColours().get(5));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_2).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(6).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_2)).setText(use_table.getColours().get(6).mDisplayCode, use_table.getColours().get(6));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_3).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(7).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_3)).setText(use_table.getColours().get(7).mDisplayCode, use_table.getColours().get(7));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_4).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(8).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_4)).setText(use_table.getColours().get(8).mDisplayCode, use_table.getColours().get(8));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_5).setBackgroundColor(Color.parseColor("#" + use_table.getColours().get(9).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_5)).setText(use_table.getColours().get(9).mDisplayCode, use_table.getColours().get(9));
                //For each colour chip
            } catch (Exception e) {

            }

            // The show-all control is hidden when ten or fewer colours exist, because the chips
            // already show them all. With 11 colours, it is left as the layout sets it.
            if (use_table.getColours().size() <= 10) {
                view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.GONE);
            }
        }

        /**
         * Same ten-chip fill as applyAllColours, but it takes its colours from the given list. The
         * trend, fav and user rows use it with different sources. A list shorter than ten stops
         * filling at the first missing index.
         */
        private void applyTrendColours(View view, LinkedList<obj_colour> collection) {
            try {
                view.findViewById(R.id.allcolours_cell_top_cell_1).setBackgroundColor(Color.parseColor("#" + collection.get(0).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_1)).setText(collection.get(0).mDisplayCode, collection.get(0));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_top_cell_2).setBackgroundColor(Color.parseColor("#" + collection.get(1).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_2)).setText(collection.get(1).mDisplayCode, collection.get(1));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_top_cell_3).setBackgroundColor(Color.parseColor("#" + collection.get(2).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_3)).setText(collection.get(2).mDisplayCode, collection.get(2));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_top_cell_4).setBackgroundColor(Color.parseColor("#" + collection.get(3).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_4)).setText(collection.get(3).mDisplayCode, collection.get(3));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_top_cell_5).setBackgroundColor(Color.parseColor("#" + collection.get(4).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_5)).setText(collection.get(4).mDisplayCode, collection.get(4));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_1).setBackgroundColor(Color.parseColor("#" + collection.get(5).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_1)).setText(collection.get(5).mDisplayCode, collection.get(5));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_2).setBackgroundColor(Color.parseColor("#" + collection.get(6).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_2)).setText(collection.get(6).mDisplayCode, collection.get(6));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_3).setBackgroundColor(Color.parseColor("#" + collection.get(7).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_3)).setText(collection.get(7).mDisplayCode, collection.get(7));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_4).setBackgroundColor(Color.parseColor("#" + collection.get(8).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_4)).setText(collection.get(8).mDisplayCode, collection.get(8));
                //For each colour chip

                view.findViewById(R.id.allcolours_cell_bot_cell_5).setBackgroundColor(Color.parseColor("#" + collection.get(9).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_5)).setText(collection.get(9).mDisplayCode, collection.get(9));

                //For each colour chip
            } catch (Exception e) {

            }

            // Hidden when the given list has ten or fewer colours. For example, 4 popular colours
            // fill four chips and hide show-all.
            if (collection.size() <= 10) {
                view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.GONE);
            }
        }

        /**
         * Fills the left palette row with at most eight swatches in leftpal_cell_col_holder. The
         * holder is emptied first, so filling again never stacks swatches. Any exception is
         * printed and the row is left as far as it got.
         */
        private void populateLeftPal(View view, obj_palette pal) {
            try {
                int display_type = pal.mDisplayType;

                // A non-empty mTopPalId names the parent palette, which is looked up in the
                // palette store by id.
                if (!pal.mTopPalId.equals("")) {
                    obj_palette master_pal = DataStore.get().getPaletteStore().getPaletteById(pal.mTopPalId);
//gets the top palette.

                    display_type = master_pal.mDisplayType;
                }

                ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).removeAllViews();
//removes all views in the left palette cell.

                int x = 0;
                // More than eight colours means some are hidden, so the show-all control is made
                // visible with its localized label.
                if (pal.getColours().size() > 8) {
                    view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.allcolours_cell_show_all)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));

                }

                // subList(0, 8) limits the row to the first eight colours. For example, a
                // 12-colour palette draws indices 0 to 7, and a 5-colour palette draws all 5.
                for (obj_colour col : pal.getColours().size() > 8 ? pal.getColours().subList(0, 8) : pal.getColours()) {
//for each colour, at most eight.

                    ImageView col_view = (ImageView) new cell_utils().getSwatch(x, getActivity(), col);
                    // Width and height both use getSwatchSize, so each swatch is square.
                    col_view.setLayoutParams(new LinearLayout.LayoutParams(cell_utils.getSwatchSize(getActivity()), cell_utils.getSwatchSize(getActivity())));
//sets a layout parameter to the chip.

                    ((LinearLayout) view.findViewById(R.id.leftpal_cell_col_holder)).addView(col_view);
//adds each chip to the colour holder
                    x++;
                }
            } catch (Exception ex) {
                // The error is only printed, so a failure here leaves a partly filled row instead
                // of stopping the list.
                ex.printStackTrace();
            }

        }

        /**
         * Builds a new row for each position. A null entry becomes a 64dp-tall Space, and any
         * other entry is drawn from a layout chosen by getType(). Every branch of the switch,
         * including default, assigns view, so a non-null view is always returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
//Loads a template
            viewHolder vh = new viewHolder();

            View view = null;
            // Only the spacer entries added by sortList and filterColourList are null, so this
            // branch draws the gap at the top of the list.
            if (mSortedList.get(position) == null) {
//if there is no attached data object
                view = new Space(getActivity());
                // Only the spacer row gets the viewHolder tag; typed rows are built without one.
                view.setTag(vh);
                // Fixed 64dp height, converted to pixels for the current screen density.
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 64)));
//return a blank space
            } else {

                // The type strings handled are "extract", "all", "toppal", "trend", "fav" and
                // "user". Any other type falls to the default eight-swatch row.
                switch (mSortedList.get(position).getType()) {
//upon completing the layout, apply an object that will detail how the cell should be filled
                    case "extract":
//Template for extracted palettes
                        view = View.inflate(getActivity(), R.layout.inflate_extract_cell, null);
                        ((TextView) view.findViewById(R.id.extract_cell_title)).setText(mSortedList.get(position).getTitle());
                        // Extract rows show only a title, at a fixed 96dp height.
                        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 96)));
                        break;
                    // The whole-group row. Its count and its ten chips come from the current
                    // group's colour list, not from the palette's own colours.
                    case "all":
//Template for the whole colour group
                        view = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);
                        ((TextView) view.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + DataStore.get().getPaletteGroupStore().getCurrentGroup().getColours().size()));
                        ((TextView) view.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(position).getTitle());
                        // Must run after the layout is inflated, because it looks up the chip
                        // views inside this row.
                        applyAllColours(view);
                        // The row position is stored on the button so the shared click handler can
                        // find which palette was tapped.
                        view.findViewById(R.id.all_trend_fav_button).setTag(position);
                        // Favourites are a map keyed by the last group name. The heart is drawn
                        // filled only when this palette is in that group's favourites, and
                        // otherwise it stays as the layout's default image.
                        if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mSortedList.get(position))) {
                            ((ImageView) view.findViewById(R.id.all_trend_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }

                        // The "new" tag is visible only when the palette's mChangeBadge is "1" and
                        // the store's mColoursBadgeCount.mLeft is false. Every other case hides
                        // it.
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            view.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        // Toggles the favourite state. A palette not yet in the group's favourites
                        // gets an add request, and one already there gets a remove request. On
                        // success the whole list is redrawn, so getView reads the new state and
                        // swaps the heart. On failure nothing changes on screen.
                        view.findViewById(R.id.all_trend_fav_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The position comes from the tag set when the row was built. It
                                // indexes whatever mSortedList holds at the moment of the click.
                                int pos = (int) v.getTag(); // pos so we can do lookups
                                if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mSortedList.get(pos))) {
                                    data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), mSortedList.get(pos), DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> out) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    // The listener is set before call(), so the result is
                                    // delivered to it.
                                    pod.call();

                                } else {
                                    // Remove branch. It uses the same group key as the contains
                                    // check above, so the removal applies to the group that was
                                    // tested.
                                    data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), mSortedList.get(pos), DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> out) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    pod.call();
                                }

                            }
                        });


                        // The height follows the content of the two rows of chips plus the texts.
                        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;
                    // Title-only row that wraps its content.
                    case "toppal":
//Template
                        view = View.inflate(getActivity(), R.layout.inflate_toppal_cell, null);
                        ((TextView) view.findViewById(R.id.toppal_cell_title)).setText(mSortedList.get(position).getTitle());
                        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;
                    // Trend rows can have no colours of their own. In that case both the count and
                    // the chips come from the first child palette. For example, an empty trend
                    // whose first child has 14 colours shows "14" and fills ten chips from that
                    // child.
                    case "trend":
//Template
                        view = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);
                        ((TextView) view.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + (mSortedList.get(position).getColours().isEmpty() ? mSortedList.get(position).getPalettes().get(0) : mSortedList.get(position)).getColours().size()));
                        ((TextView) view.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(position).getTitle());
                        // The same empty-check is repeated here, so the chips and the count line
                        // above always read from the same palette.
                        applyTrendColours(view, (mSortedList.get(position).getColours().isEmpty() ? mSortedList.get(position).getPalettes().get(0) : mSortedList.get(position)).getColours());

                        // The favourite handling here matches the "all" row: the position tag, the
                        // filled heart and the toggle below.
                        view.findViewById(R.id.all_trend_fav_button).setTag(position);
                        if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mSortedList.get(position))) {
                            ((ImageView) view.findViewById(R.id.all_trend_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }

                        // Same badge rule as the "all" row.
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            view.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        // Same add/remove toggle as the "all" row, and it also redraws the list
                        // only on success.
                        view.findViewById(R.id.all_trend_fav_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pos = (int) v.getTag(); // pos so we can do lookups
                                if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mSortedList.get(pos))) {
                                    data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), mSortedList.get(pos), DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> out) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    // The listener is set before call(), as in the other branches.
                                    pod.call();
                                } else {
                                    data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), mSortedList.get(pos), DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> out) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    pod.call();
                                }

                            }
                        });


                        // Wraps its content like the "all" row.
                        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;
                    // Popular colours row. Its favourite button is hidden, so this row cannot
                    // itself be favourited from here.
                    case "fav":
//Template for favourites
                        view = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);
                        ((TextView) view.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(position).getTitle());
                        view.findViewById(R.id.all_trend_fav_button).setVisibility(View.INVISIBLE);

                        // Same badge rule as the other chip rows.
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            view.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        // Popular items of type 0 for the current group are copied into a new list
                        // of colours.
                        LinkedList<obj_interface_favourable> duplic_list = DataStore.get().getUserFavourites().getPopularOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup());
                        LinkedList<obj_colour> new_col_list = new LinkedList<>();
                        for (obj_interface_favourable item : duplic_list) {
                            // The cast requires every type-0 entry to be an obj_colour. Any other
                            // object would throw ClassCastException and stop this row from being
                            // built.
                            new_col_list.add((obj_colour) item);
                        }

                        // Only the first ten popular colours appear as chips, but the count line
                        // shows the full list size.
                        applyTrendColours(view, new_col_list);
                        ((TextView) view.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + new_col_list.size()));

                        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;
                    // Row for the user's own favourite colours. It uses the same
                    // getFavouritesOfType(0, group) call that sortList uses to decide whether user
                    // palettes are listed at all.
                    case "user":
//Template for user palettes
                        view = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);
                        ((TextView) view.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(position).getTitle());
                        // The favourite button is hidden here, as in the fav row.
                        view.findViewById(R.id.all_trend_fav_button).setVisibility(View.INVISIBLE);

                        // Same badge rule as the other chip rows.
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            view.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        // A fresh lookup, so the row shows the favourites as they are now, not as
                        // they were when sortList ran.
                        LinkedList<obj_interface_favourable> duplic_list2 = DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup());
                        LinkedList<obj_colour> new_col_list2 = new LinkedList<>();
                        for (obj_interface_favourable item : duplic_list2) {
                            // The same cast rule as the fav row: type-0 favourites must be
                            // obj_colour.
                            new_col_list2.add((obj_colour) item);
                        }

                        // Fills up to ten chips, and hides show-all when there are ten or fewer.
                        applyTrendColours(view, new_col_list2);
                        ((TextView) view.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + new_col_list2.size()));

                        // Wraps its content like the other chip rows.
                        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        break;
//Template for general colour DataCollection
                    default:

                        // A palette with a non-empty mTopPalId takes the display type of its
                        // parent palette, looked up by id.
                        int display_type = (mSortedList.get(position).mTopPalId.equals("") ? mSortedList.get(position) : DataStore.get().getPaletteStore().getPaletteById(mSortedList.get(position).mTopPalId)).mDisplayType;

                        // The row height is 96dp for the text area plus one swatch. For example,
                        // at a density of 2, with a swatch size of 100px, that is 192 + 100 =
                        // 292px.
                        int cell_height = view_utils.dpToPx(getActivity(), 96) + cell_utils.getSwatchSize(getActivity());


                        // Layout with a title, a colour count, a favourite button and a holder for
                        // up to eight swatches.
                        view = View.inflate(getActivity(), R.layout.inflate_leftpal_8_cell, null);



                        // Same badge rule as elsewhere, but applied to this layout's own tag view.
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            view.findViewById(R.id.leftpal_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.leftpal_new_tag).setVisibility(View.INVISIBLE);
                        }

                        ((TextView) view.findViewById(R.id.leftpal_cell_title)).setText(mSortedList.get(position).getTitle());
                        ((TextView) view.findViewById(R.id.leftpal_colour_number)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + mSortedList.get(position).getColours().size()));
                        ((ImageView) view.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                        // The open heart is set first, so the row shows an unfilled heart unless
                        // the contains check below fills it. The position tag lets the click
                        // handler find the palette.
                        view.findViewById(R.id.palette_fav_button).setTag(position);

                        // The same group-keyed favourites lookup as the chip rows.
                        if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains((obj_interface_favourable) mSortedList.get(position))) {
                            ((ImageView) view.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }


                        // Same add/remove toggle as the chip rows. The whole list is redrawn only
                        // after a successful request.
                        view.findViewById(R.id.palette_fav_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pos = (int) v.getTag(); // pos so we can do lookups
                                if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mSortedList.get(pos))) {
                                    data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), mSortedList.get(pos), DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> out) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    // The listener is set before call(), as in the other branches.
                                    pod.call();
                                } else {
                                    data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), mSortedList.get(pos), DataStore.get().gSetLastGroup());
                                    pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> out) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {

                                        }
                                    });
                                    // The remove request uses the same group key as the contains
                                    // check above.
                                    pod.call();
                                }

                            }
                        });

                        // The swatches are added after the texts and listeners. Any error inside
                        // populateLeftPal is caught there, so this row is still returned.
                        populateLeftPal(view, mSortedList.get(position));
                        // The fixed height calculated above fits one line of square swatches under
                        // the text.
                        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell_height));

                        break;
                }
            }
            // Each view returned here was built new during this call.
            return view;

        }

        private class viewHolder {
            public String mType;

            public viewHolder() {
                mType = "";
            }
        }
    }
}
