/*
 * Shows the palettes of the current palette group as a scrolling list, lets the user narrow it
 * with a text search, and on a row tap hands that palette's colours to
 * DataStore.mAllColorCollections and closes. onCreate sets the layout, text direction and
 * orientation, then init wires the touch, back, row-click and search listeners and calls sortList,
 * which picks the group, fills master_list and gives it to the inner adapter. Searching rebuilds
 * the adapter's list from master_list through filterColourList, and both lists begin with a null
 * entry that the adapter draws as a 64dp spacer. The static last_searched keeps the query across
 * instances until clearSearched empties it, and favourite toggles in rows go through
 * data_favourite_pod and refresh the adapter when they succeed.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette_group;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Screen state is split between master_list, the full unfiltered rows built once by sortList, and
 * the adapter's mSortedList, which is either that same list object or a filtered copy; the static
 * last_searched sits outside both and outlives the activity.
 */
public class activity_view_palettes extends Activity {

    /*class vars*/
    private static String last_searched = "";
    //data
    private LinkedList<obj_palette> master_list = new LinkedList<>();
    /**
     * Declared here but never assigned anywhere in this class.
     */
    private obj_palette mPalette;
    /**
     * Created in init before sortList runs, because sortList and filterColourList both write
     * straight into its mSortedList.
     */
    private palette_adapter mAdapter;
    /**
     * Wraps the real ListView, reached through getListView(), and also takes the section headers
     * that sortList adds.
     */
    private custom_view_extended_listview mListView;

    //on create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base Activity must be set up before setContentView, and the layout must be set
        // before any findViewById below, or those lookups return null.
        super.onCreate(savedInstanceState);
        // Every later findViewById, including those in init and the adapter's cells, depends on
        // this layout being in place.
        setContentView(R.layout.activity_layout_view_palette);

        /*Language setup stuff*/
        findViewById(R.id.top).setLayoutDirection(DataStore.get().getManifestStore().getCurrentLanguage().isRtl()? View.LAYOUT_DIRECTION_RTL: View.LAYOUT_DIRECTION_LTR);
        // Runs before the tablet check so the shared orientation setup applies to every device;
        // the lock below then narrows it further on phones only.
        view_utils.orientationSetup(this);
        // R.bool.isTablet is a resource flag, so its value follows the device's resource
        // qualifiers; when it is false the current orientation is frozen, while tablets are left
        // free to rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // Locks to whatever orientation the screen has at this moment, so a phone opened in
            // landscape stays in landscape.
            view_utils.lockCurrentOrientation(this);
        }

        /*Do other init stuffs*/
        init();
    }

    /**
     * Because last_searched is static, a query typed here survives finish() and reappears the next
     * time the screen opens; calling this empties it so the next init skips the restore branch and
     * shows the full list.
     */
    public static void clearSearched() { last_searched = ""; }

    //init
    public void init() {
        // The clear_focus view takes touches outside the search bar; it consumes a touch only
        // while the search text field has focus, so ordinary touches still reach the views under
        // it.
        findViewById(R.id.clear_focus).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The search bar is looked up again on every touch instead of being cached in a
                // field; its public mEditText is the field being watched.
                if (((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mEditText.hasFocus()) {
                    // getActivity() is used because this is inside an anonymous listener, where
                    // this would mean the listener rather than the activity.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hide the soft keyboard
                    if (findViewById(R.id.top) != null) {
                        // Hiding the keyboard needs a window token, taken from the top view; the
                        // null check on top only guards against a layout that lacks that id.
                        imm.hideSoftInputFromWindow(findViewById(R.id.top).getWindowToken(), 0);
                        // Clearing focus on the top view takes focus off the search field, so the
                        // next touch falls through to the return false branch.
                        findViewById(R.id.top).clearFocus();
                    }

                    // Returning true consumes this touch, so the first tap outside only dismisses
                    // the keyboard and does not also act on what lies beneath.
                    return true;
                }

                // With no focused search field the touch is not consumed and reaches normal
                // handling.
                return false;
            }
        });

        // The back arrow in the layout acts exactly like the system back key.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the standard back handling, which by default finishes this activity
                // without writing any colours to DataStore.
                onBackPressed();
            }
        });

        // Must be found before sortList runs, since sortList calls clearHeaders and addHeader on
        // it.
        mListView = findViewById(R.id.view_palette_list);
        // The adapter starts with an empty list, so it reports a count of zero until sortList
        // hands it master_list.
        mAdapter = new palette_adapter();
        // Order matters: this needs both mListView and mAdapter already assigned, and it fills
        // mAdapter.mSortedList before the adapter is attached below.
        sortList();

        // By this point mSortedList is master_list, so the first layout already shows the spacer,
        // the group header range and all rows.
        mListView.getListView().setAdapter(mAdapter);
        // The click position indexes mSortedList directly, so it reads from whichever list, full
        // or filtered, the adapter currently holds.
        mListView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is always the null spacer in both list forms, so this check makes a
                // tap on the spacer do nothing.
                if (mAdapter.mSortedList.get(position) != null) {
                    // The colours are published to DataStore before finish() so the screen that
                    // resumes next can read them from mAllColorCollections.
                    populate_return(mAdapter.mSortedList.get(position));
                    // Closes the screen after a palette is chosen; last_searched is left as it is,
                    // so the same query is restored next time.
                    finish();
                }
            }
        });

        // Restores a query kept from an earlier instance; with an empty query the full list from
        // sortList stays as it is.
        if (!last_searched.equals("")) {
            ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mEditText.setText(last_searched);
            // setText above runs before the TextWatcher is attached further down, so it does not
            // trigger filtering; the filter is applied by hand here with the lowercased query
            // instead.
            filterColourList(last_searched.toLowerCase());
        }

        ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear cross is shown whenever there is any text and hidden when the field is
                // empty; INVISIBLE keeps its space in the layout so the field does not shift.
                if (!s.toString().equals("")) {
                    ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(View.VISIBLE);
                }

                else {
                    ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(View.INVISIBLE);
                }

                // The raw text is stored, not the lowercased one, so a restored query shows
                // exactly what the user typed.
                last_searched = s.toString();
                // Filtering is case-insensitive because the query is lowercased here and
                // filter_palette lowercases the compared fields as well.
                filterColourList(s.toString().toLowerCase());
            }

            // Nothing happens before or after a change; all the work is in onTextChanged.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Builds a new LinkedList holding the same colour objects as the palette, so later changes to
     * mAllColorCollections' list do not change the palette's own list, though the colour objects
     * themselves are shared.
     */
    private void populate_return(obj_palette p) {
        LinkedList<obj_colour> list = new LinkedList<>();
        for (obj_colour c : p.getColours()) {
            list.add(c);
        }

        // Replaces the shared collection outright rather than appending, so only the chosen
        // palette's colours remain in it.
        DataStore.get().mAllColorCollections = list;
    }

    /**
     * Starts from master_list each time, not from the current filtered list, so deleting
     * characters widens the results again; for example typing "bl" and then "b" matches against
     * every palette both times.
     */
    private void filterColourList(String filter) {
        LinkedList<obj_palette> sorted = new LinkedList<>();
        // Puts the null spacer back at position 0, because master_list's own spacer is skipped by
        // the null check below.
        sorted.add(null);

        for (obj_palette p : master_list) {
            // Skips master_list's leading null so the result holds exactly one spacer.
            if (p != null) {
                if (filter_palette(p, filter)) {
                    sorted.add(p);
                }
            }
        }

        // Swaps in a new list instead of editing master_list, so the full list stays intact for
        // the next query; headers added by sortList are not recalculated here.
        mAdapter.mSortedList = sorted;
        // Makes the ListView call getCount and getView again against the new list.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A palette matches when the query occurs anywhere in its title, or in any colour's name or
     * display code; an empty query matches every palette because contains("") is always true.
     */
    private boolean filter_palette(obj_palette p, String filter) {
        // The title is checked first so palettes matching by name return without scanning their
        // colours.
        if (p.getTitle().toLowerCase().contains(filter.toLowerCase())) {
            return true;
        }

        // Checks each colour in order and stops at the first hit, so a palette titled "Ocean"
        // holding a colour named "Blue Mist" matches the query "mist".
        for (obj_colour c : p.getColours()) {
            if (c.mName.toLowerCase().contains(filter.toLowerCase())) {
                return true;
            }

            // Searching by display code lets a query match a colour's code even when the title and
            // name do not contain it.
            if (c.mDisplayCode.toLowerCase().contains(filter.toLowerCase())) {
                return true;
            }
        }

        // Reached only when neither the title nor any colour matched; a palette with no colours
        // can match only by title.
        return false;
    }

    /**
     * Rebuilds master_list from scratch for the palette group chosen from DataStore, then makes it
     * the adapter's list; calling it again drops any filter in use.
     */
    private void sortList() {
        /*Let's just clear the list first*/
        master_list.clear();
        // The leading null is a sentinel the adapter draws as a 64dp blank row, and
        // filterColourList keeps the same convention.
        master_list.add(null);

        /*First, figure out where we've come from*/
        String group = "";
        // The group source is chosen in priority order: an end-user image load first, then a
        // project load, then the last group used.
        if (DataStore.get().mEndUserLoadImage != null) {
            // Takes the image's own group so the palettes shown belong to the group of the loaded
            // image.
            group = DataStore.get().mEndUserLoadImage.mImageGroup;
        }

        else if (DataStore.get().mProjectLoad != null) {
            // When a project load is present, the group is read from mImageLoad, not from the
            // project load itself.
            group = DataStore.get().mImageLoad.mImageGroup;
        }

        else {
            // With neither kind of load present, falls back to the group remembered in DataStore.
            group = DataStore.get().gSetLastGroup();
        }

        /*load the group obj*/
        DataStore.get().getPaletteGroupStore().setCurrentGroup(DataStore.get().getPaletteGroupStore().getGroup(group));

        /*First, the all_colours pal*/
        for (int i = 0; i < DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").size(); i++) {
            // Only top-level palettes of the "all" list that shouldShow() allows and whose type is
            // not "searchresults" are considered; each is cast to obj_palette before use.
            if (((obj_palette) DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(i)).shouldShow() &&
             !((obj_palette) DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(i)).getType().equals("searchresults")) {
                /*Don't bother showing the fav palette if the user hasn't favourited anything*/
                if (((obj_palette) DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(i)).getType().equals("user") &&
                        DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup()).size() <= 0) {
                        /*do nothing*/
                }

                else{
                    // The parent palette is added before its children, so each parent row appears
                    // directly above its sub-palettes.
                    master_list.add((obj_palette) DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(i));

                    // Child palettes pass their own shouldShow() check and the same
                    // empty-favourites rule as the parents.
                    for (obj_palette p : ((obj_palette) DataStore.get().getPaletteGroupStore().getCurrentGroup().getPaletteList("all").get(i)).getPalettes()) {
                        // A hidden child is skipped even when its parent is shown.
                        if (p.shouldShow()) {
                            // A "user" child is also skipped when the group has no favourites of
                            // type 0, matching the rule for parents above.
                            if (p.getType().equals("user") &&
                                    DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup()).size() <= 0) {
                                /*do nothing*/
                            }
                            else{
                                // Only children whose mTopPalId is not empty are added, so a child
                                // with an empty id never appears even if it passes the other
                                // checks.
                                if (!p.mTopPalId.equals("")) {
                                    // Added children are later drawn by the adapter's default
                                    // branch unless their type matches one of its named cases.
                                    master_list.add(p);
                                }
                            }
                        }
                    }
                }
            }
        }

        /* add headers */
        mListView.clearHeaders();
        // One header spans from index 0 to the size of the list at this moment, spacer included;
        // for example a spacer plus six palettes gives a range of 0 to 7.
        mListView.addHeader(DataStore.get().mAllColourCollString, 0, master_list.size());

        /*Hand the list to the adapter*/
        mAdapter.mSortedList = master_list;
        // Hands over the same object as master_list, not a copy, so until a search runs the
        // adapter and master_list share one list.
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroy() {
        // Only defers to the base class; nothing is released here.
        super.onDestroy();
    }

    /**
     * Returns this, so it is never null, and it lets code inside anonymous listeners reach the
     * activity without writing the outer class name.
     */
    private Activity getActivity() {
        return this;
    }

    //main adapter
    private class palette_adapter extends BaseAdapter {
        //class vars
        public LinkedList<obj_palette> mSortedList;
        /**
         * Set up in the constructor but not read anywhere in this class.
         */
        private LinkedList<Integer> mSortKeys;

        //constr
        public palette_adapter() {
            // Starts empty so getCount returns 0 if the list is drawn before sortList has filled
            // it.
            mSortedList = new LinkedList<>();
            // Given an empty list at construction, like mSortedList.
            mSortKeys = new LinkedList<>();
        }

        /**
         * Returns the raw entry, so position 0 returns the null spacer.
         */
        private obj_palette getPaletteAtIndex(int position) {
            return mSortedList.get(position);
        }

        //methods
        private void applyAllColours(View v) {
            // Fills the ten chips of an "all" cell from the first ten colours of the current
            // group: indices 0 to 4 go to top cells 1 to 5, and indices 5 to 9 to bottom cells 1
            // to 5.
            obj_palette_group group = DataStore.get().getPaletteGroupStore().getCurrentGroup();

            // If the group has fewer than ten colours, get throws and the rest of the chips keep
            // their layout defaults; for example with 7 colours, chips 1 to 7 are filled and
            // bottom cells 3 to 5 stay as inflated.
            try {
                // The sRGB value is prefixed with "#" because Color.parseColor expects that form;
                // an unparseable value throws and stops filling at that chip.
                v.findViewById(R.id.allcolours_cell_top_cell_1).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(0)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_top_cell_1)).setText(((obj_colour) group.getColours().get(0)).mDisplayCode, (obj_colour) group.getColours().get(0));
                v.findViewById(R.id.allcolours_cell_top_cell_2).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(1)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_top_cell_2)).setText(((obj_colour) group.getColours().get(1)).mDisplayCode, (obj_colour) group.getColours().get(1));
                v.findViewById(R.id.allcolours_cell_top_cell_3).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(2)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_top_cell_3)).setText(((obj_colour) group.getColours().get(2)).mDisplayCode, (obj_colour) group.getColours().get(2));
                v.findViewById(R.id.allcolours_cell_top_cell_4).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(3)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_top_cell_4)).setText(((obj_colour) group.getColours().get(3)).mDisplayCode, (obj_colour) group.getColours().get(3));
                v.findViewById(R.id.allcolours_cell_top_cell_5).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(4)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_top_cell_5)).setText(((obj_colour) group.getColours().get(4)).mDisplayCode, (obj_colour) group.getColours().get(4));

                v.findViewById(R.id.allcolours_cell_bot_cell_1).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(5)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_bot_cell_1)).setText(((obj_colour) group.getColours().get(5)).mDisplayCode, (obj_colour) group.getColours().get(5));
                v.findViewById(R.id.allcolours_cell_bot_cell_2).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(6)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_bot_cell_2)).setText(((obj_colour) group.getColours().get(6)).mDisplayCode, (obj_colour) group.getColours().get(6));
                v.findViewById(R.id.allcolours_cell_bot_cell_3).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(7)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_bot_cell_3)).setText(((obj_colour) group.getColours().get(7)).mDisplayCode, (obj_colour) group.getColours().get(7));
                v.findViewById(R.id.allcolours_cell_bot_cell_4).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(8)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_bot_cell_4)).setText(((obj_colour) group.getColours().get(8)).mDisplayCode, (obj_colour) group.getColours().get(8));
                v.findViewById(R.id.allcolours_cell_bot_cell_5).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(9)).mSRGB));
                ((custom_view_square_chip_layout_with_text) v.findViewById(R.id.allcolours_cell_bot_cell_5)).setText(((obj_colour) group.getColours().get(9)).mDisplayCode, (obj_colour) group.getColours().get(9));
            } catch (Exception e) { }

            // Ten chips can show at most ten colours, so show-all is hidden when there are ten or
            // fewer; with 11 colours it keeps its layout visibility.
            if (group.getColours().size() <= 10) {
                v.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.GONE);
            }
        }

        /**
         * Same layout as applyAllColours, but fed from any colour list, so trend, fav and user
         * cells share it; the list is read from index 0 to 9.
         */
        private void applyTrendColours(View inflate, LinkedList<obj_colour> cols) {
            // A list shorter than ten stops filling at the first missing index with the exception
            // ignored, and the later chips stay as inflated.
            try {
                inflate.findViewById(R.id.allcolours_cell_top_cell_1).setBackgroundColor(Color.parseColor("#" + cols.get(0).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_top_cell_1)).setText(cols.get(0).mDisplayCode, cols.get(0));
                inflate.findViewById(R.id.allcolours_cell_top_cell_2).setBackgroundColor(Color.parseColor("#" + cols.get(1).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_top_cell_2)).setText(cols.get(1).mDisplayCode, cols.get(1));
                inflate.findViewById(R.id.allcolours_cell_top_cell_3).setBackgroundColor(Color.parseColor("#" + cols.get(2).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_top_cell_3)).setText(cols.get(2).mDisplayCode, cols.get(2));
                inflate.findViewById(R.id.allcolours_cell_top_cell_4).setBackgroundColor(Color.parseColor("#" + cols.get(3).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_top_cell_4)).setText(cols.get(3).mDisplayCode, cols.get(3));
                inflate.findViewById(R.id.allcolours_cell_top_cell_5).setBackgroundColor(Color.parseColor("#" + cols.get(4).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_top_cell_5)).setText(cols.get(4).mDisplayCode, cols.get(4));

                inflate.findViewById(R.id.allcolours_cell_bot_cell_1).setBackgroundColor(Color.parseColor("#" + cols.get(5).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_bot_cell_1)).setText(cols.get(5).mDisplayCode, cols.get(5));
                inflate.findViewById(R.id.allcolours_cell_bot_cell_2).setBackgroundColor(Color.parseColor("#" + cols.get(6).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_bot_cell_2)).setText(cols.get(6).mDisplayCode, cols.get(6));
                inflate.findViewById(R.id.allcolours_cell_bot_cell_3).setBackgroundColor(Color.parseColor("#" + cols.get(7).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_bot_cell_3)).setText(cols.get(7).mDisplayCode, cols.get(7));
                inflate.findViewById(R.id.allcolours_cell_bot_cell_4).setBackgroundColor(Color.parseColor("#" + cols.get(8).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_bot_cell_4)).setText(cols.get(8).mDisplayCode, cols.get(8));
                inflate.findViewById(R.id.allcolours_cell_bot_cell_5).setBackgroundColor(Color.parseColor("#" + cols.get(9).mSRGB));
                ((custom_view_square_chip_layout_with_text) inflate.findViewById(R.id.allcolours_cell_bot_cell_5)).setText(cols.get(9).mDisplayCode, cols.get(9));
            } catch (Exception e) { }

            // With ten or fewer colours every colour already fits in the chips, so show-all is
            // removed from the layout; an empty list also hides it.
            if (cols.size() <= 10) {
                inflate.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.GONE);
            }
        }

        /**
         * Fills the swatch row of a palette cell with one square swatch per colour, capped at
         * eight; any error is printed and the cell is left as far as it got.
         */
        private void populateLeftPal(View cell_ref, obj_palette p) {
            try {
                int display_type = (p.mTopPalId.equals("")) ? p.mDisplayType : DataStore.get().getPaletteStore().getPaletteById(p.mTopPalId).mDisplayType;
                ((LinearLayout) cell_ref.findViewById(R.id.leftpal_cell_col_holder)).removeAllViews();

                // Replaced below with either the first eight colours or the palette's own list.
                LinkedList<obj_colour> cols = new LinkedList<>();
                // Counts swatches as they are made and is passed to getSwatch, starting from 0.
                int index = 0;
                // More than eight colours turn on the localised show-all label and keep only the
                // first eight; for example 12 colours give 8 swatches, while exactly 8 give all 8
                // and leave show-all as inflated.
                if (p.getColours().size() > 8) {
                    ((TextView) cell_ref.findViewById(R.id.allcolours_cell_show_all)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                    // Made visible explicitly because the inflated layout's default visibility for
                    // it is not relied on here.
                    cell_ref.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.VISIBLE);

                    // subList is copied into a new LinkedList so cols has the declared type rather
                    // than being a view over the palette's list.
                    cols = new LinkedList<>(p.getColours().subList(0, 8));
                }

                else {
                    // Uses the palette's own list directly; the loop below only reads it.
                    cols = p.getColours();
                }

                // Swatches are appended in list order into leftpal_cell_col_holder, which was
                // emptied above so only these swatches appear.
                for (obj_colour c : cols) {
                    // A fresh cell_utils is created per swatch to call getSwatch, and its result
                    // is cast to ImageView.
                    ImageView swatch = (ImageView) new cell_utils().getSwatch(index, getActivity(), c);
                    // Width and height are the same swatch size, so each swatch is square.
                    swatch.setLayoutParams(new LinearLayout.LayoutParams(cell_utils.getSwatchSize(getActivity()), cell_utils.getSwatchSize(getActivity())));
                    ((LinearLayout) cell_ref.findViewById(R.id.leftpal_cell_col_holder)).addView(swatch);
                    // Advanced after each add so each swatch gets its own position index.
                    index++;
                }
            }

            catch(Exception e) { e.printStackTrace(); }
        }

        /**
         * Builds a fresh view for each call and ignores convertView, so nothing is reused and the
         * cell content depends only on the entry's type and the current DataStore state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only the spacer branch attaches this holder as a tag; the other cells are returned
            // without one.
            viewHolder holder = new viewHolder();
            View inflate;

            /* First, if the position is null, we return a blank view*/
            if (mSortedList.get(position) == null) {
                // The null entry becomes an empty Space, giving room at the top of the list.
                inflate = new Space(getActivity());
                inflate.setTag(holder);
                // Fixed at 64dp tall, converted to pixels for the current screen density.
                inflate.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 64)));
                // Returns early so the type switch below never sees the null entry.
                return inflate;
            }

            else {
                // The palette's type string picks the cell layout; any type not named below,
                // including plain palettes, falls to default.
                switch (mSortedList.get(position).getType()) {
                    // A trend palette with no colours of its own shows the colours and count of
                    // its first child palette instead; one with colours uses its own.
                    case "trend": {
                        inflate = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);
                        ((TextView) inflate.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + (mSortedList.get(position).getColours().isEmpty()? mSortedList.get(position).getPalettes().get(0) : mSortedList.get(position)).getColours().size()));
                        ((TextView) inflate.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(position).getTitle());
                        /*Populate colours*/
                        applyTrendColours(inflate, (mSortedList.get(position).getColours().isEmpty()? mSortedList.get(position).getPalettes().get(0) : mSortedList.get(position)).getColours());
                        /*Population finished*/


                        /*Set favourite button listener*/
                        //set tag
                        inflate.findViewById(R.id.all_trend_fav_button).setTag(position);
                        //set initial checked look
                        if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(position))) {
                            ((ImageView) inflate.findViewById(R.id.all_trend_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }

                        //set tag if new
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            // The "new" tag shows only when mChangeBadge is "1" and
                            // mColoursBadgeCount.mLeft is false; every other combination hides it.
                            inflate.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        }
                        else {
                            // INVISIBLE rather than GONE keeps the tag's space so the title does
                            // not move between cells.
                            inflate.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        //listener
                        inflate.findViewById(R.id.all_trend_fav_button).setOnClickListener(new View.OnClickListener() {
                            // The position is read back from the button's tag at click time
                            // instead of being captured, and mSortedList is read fresh, so the
                            // index refers to whatever list the adapter holds when tapped.
                            @Override
                            public void onClick(View view) {
                                // The tag was set to the row position above, so this cast recovers
                                // that int.
                                int index = (int) view.getTag();

                                /*if it has been selected (i.e wants to deselect)*/
                                if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(index))) {
                                    // A palette already in the current group's favourites is
                                    // removed, otherwise added, so each tap toggles its state.
                                    data_favourite_pod fav_pod = data_favourite_pod.initRemove(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    // The listener is attached before call(), so the pod already
                                    // has it whenever it reports back.
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            // getActivity() returns this, so this guard does not
                                            // stop the refresh.
                                            if (getActivity() == null) { return; }
                                            // The callback may not run on the UI thread, so the
                                            // adapter refresh is posted to it.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Rebinding re-runs the favourites lookup in
                                                    // getView, which switches the button to the filled
                                                    // or open icon.
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        // On failure nothing changes, so the button keeps the look
                                        // it had before the tap.
                                        @Override
                                        public void onFailure() {

                                        }
                                    });

                                    // Starts the remove request; the icon only changes once
                                    // onSuccess refreshes the adapter.
                                    fav_pod.call();
                                }

                                /*It must want to fav*/
                                else {
                                    // The add path mirrors the remove path, passing the same
                                    // palette and group to initAdd.
                                    data_favourite_pod fav_pod = data_favourite_pod.initAdd(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            // Same guard as the remove path; getActivity() returns
                                            // this.
                                            if (getActivity() == null) { return; }
                                            // Posts the refresh to the UI thread for the same
                                            // reason as the remove path.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Refreshing redraws the button filled now that the
                                                    // palette is in favourites.
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        // A failed add leaves the icon open.
                                        @Override
                                        public void onFailure() {

                                        }
                                    });

                                    // Starts the add request; nothing is redrawn until it
                                    // succeeds.
                                    fav_pod.call();
                                }
                            }
                        });
                        /*Finished favourite button listener*/

                        /*We always set the layout param on the inflate last*/
                        inflate.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                        // Layout params are set after the content so the cell always ends up full
                        // width with height fitting its content.
                        break;
                    }

                    // The "all" cell counts and draws the current group's whole colour list rather
                    // than this palette's colours.
                    case "all": {
                        // Shares the inflate_allcolours_cell layout with trend, fav and user
                        // cells.
                        inflate = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);

                        ((TextView) inflate.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + DataStore.get().getPaletteGroupStore().getCurrentGroup().getColours().size()));
                        ((TextView) inflate.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(position).getTitle());
                        /*Populate colours*/
                        applyAllColours(inflate);
                        /*Population finished*/

                        /*Set favourite button listener*/
                        //set tag
                        inflate.findViewById(R.id.all_trend_fav_button).setTag(position);
                        //set initial checked look
                        if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(position))) {
                            ((ImageView) inflate.findViewById(R.id.all_trend_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }

                        //set tag if new
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            // Same "new" tag rule as the trend cell.
                            inflate.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        }
                        else {
                            // Kept INVISIBLE so the layout does not shift.
                            inflate.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        //listener
                        inflate.findViewById(R.id.all_trend_fav_button).setOnClickListener(new View.OnClickListener() {
                            // Favourite toggling works as in the trend cell, keyed on the position
                            // stored in the button's tag.
                            @Override
                            public void onClick(View view) {
                                // The tag holds the row position set while binding.
                                int index = (int) view.getTag();

                                /*if it has been selected (i.e wants to deselect)*/
                                if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(index))) {
                                    // Removes the palette from the current group's favourites when
                                    // it is already there.
                                    data_favourite_pod fav_pod = data_favourite_pod.initRemove(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    // Attached before call() so the result comes back to this
                                    // listener.
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            // Same guard as in the trend cell; getActivity()
                                            // returns this.
                                            if (getActivity() == null) { return; }
                                            // The refresh is moved to the UI thread.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A redraw re-checks favourites so the icon matches
                                                    // the new state.
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        // Failure leaves the icon unchanged.
                                        @Override
                                        public void onFailure() {

                                        }
                                    });

                                    // Sends the remove request.
                                    fav_pod.call();
                                }

                                /*It must want to fav*/
                                else {
                                    // Adds the palette to the current group's favourites.
                                    data_favourite_pod fav_pod = data_favourite_pod.initAdd(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    // Listener attached before call(), as in the remove path.
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            // Same guard as above.
                                            if (getActivity() == null) { return; }
                                            // UI-thread refresh, as above.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Redraws so the button shows filled.
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        // Nothing happens on failure.
                                        @Override
                                        public void onFailure() {

                                        }
                                    });

                                    // Sends the add request.
                                    fav_pod.call();
                                }
                            }
                        });
                        /*Finished favourite button listener*/

                        /*We always set the layout param on the inflate last*/
                        inflate.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                        // Full width, content-high cell, set last as in the other cells.
                        break;
                    }

                    // Extract cells show only a title, with no colours or favourite button.
                    case "extract": {
                        // Uses its own inflate_extract_cell layout.
                        inflate = View.inflate(getActivity(), R.layout.inflate_extract_cell, null);

                        ((TextView) inflate.findViewById(R.id.extract_cell_title)).setText(mSortedList.get(position).getTitle());

                        /*We always set the layout param on the inflate last*/
                        inflate.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 96)));
                        // A fixed height of 96dp converted to pixels, unlike the content-high
                        // cells.
                        break;
                    }

                    // Top-palette cells show only their title.
                    case "toppal": {
                        // Uses its own inflate_toppal_cell layout.
                        inflate = View.inflate(getActivity(), R.layout.inflate_toppal_cell, null);

                        ((TextView) inflate.findViewById(R.id.toppal_cell_title)).setText(mSortedList.get(position).getTitle());

                        /*We always set the layout param on the inflate last*/
                        inflate.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                        // Height follows the content, set last.
                        break;
                    }

                    // Draws the group's popular colours, not the palette's own colours, and hides
                    // its favourite button.
                    case "fav": {
                        // Reuses the all-colours cell so popular colours appear in the same ten
                        // chips.
                        inflate = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);

                        ((TextView) inflate.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(position).getTitle());

                        /*dont show favourite button in fav*/
                        inflate.findViewById(R.id.all_trend_fav_button).setVisibility(View.INVISIBLE);

                        //set tag if new
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            // Same "new" tag rule as the other cells.
                            inflate.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        }
                        else {
                            // Hidden without losing its space.
                            inflate.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        /*Inflate the colours*/
                        LinkedList<obj_interface_favourable> favs = DataStore.get().getUserFavourites().getPopularOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup());
                        // Collects the favourable entries returned for type 0 as obj_colour so
                        // applyTrendColours can draw them.
                        LinkedList<obj_colour> cols = new LinkedList<>();
                        // Each entry is cast to obj_colour, so any other kind of entry would throw
                        // ClassCastException here.
                        for (obj_interface_favourable f : favs) { cols.add((obj_colour) f); }
                        /*Populate colours*/
                        applyTrendColours(inflate, cols);
                        ((TextView) inflate.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + cols.size()));

                        /*We always set the layout param on the inflate last*/
                        inflate.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                        // Full width, content-high cell.
                        break;
                    }

                    // Draws the user's favourites of type 0 for the group as colour chips;
                    // sortList only lets this row in when that list is not empty.
                    case "user": {
                        // Same all-colours layout as the fav cell.
                        inflate = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);

                        ((TextView) inflate.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(position).getTitle());

                        /*dont show favourite button in fav*/
                        inflate.findViewById(R.id.all_trend_fav_button).setVisibility(View.INVISIBLE);

                        //set tag if new
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            // Same "new" tag rule.
                            inflate.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        }
                        else {
                            // Tag hidden but keeps its space.
                            inflate.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        /*Inflate the colours*/
                        LinkedList<obj_interface_favourable> user_cols = DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup());
                        // Built from the favourites of type 0 for the current group.
                        LinkedList<obj_colour> palCols = new LinkedList<>();
                        // Each favourite is cast to obj_colour, as in the fav cell.
                        for (obj_interface_favourable f : user_cols) { palCols.add((obj_colour) f); }
                        /*Populate colours*/
                        applyTrendColours(inflate, palCols);
                        ((TextView) inflate.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + palCols.size()));

                        /*We always set the layout param on the inflate last*/
                        inflate.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                        // Full width, content-high cell.
                        break;
                    }

                    // Every other type becomes a palette row with a title, a colour count, a
                    // favourite button and up to eight swatches.
                    default: {
                        /*Compute the size first*/
                        int display_type = (mSortedList.get(position).mTopPalId.equals("")) ? ((obj_palette) mSortedList.get(position)).mDisplayType : DataStore.get().getPaletteStore().getPaletteById(mSortedList.get(position).mTopPalId).mDisplayType;
                        // Row height is 96dp plus one swatch, in pixels, which leaves room for the
                        // text above a single swatch row.
                        int size = view_utils.dpToPx(getActivity(), 96) + cell_utils.getSwatchSize(getActivity());

                        // The leftpal_8 layout holds one row of swatches, matching the
                        // eight-colour cap in populateLeftPal.
                        inflate = View.inflate(getActivity(), R.layout.inflate_leftpal_8_cell, null);

                            //set tag if new
                        if (mSortedList.get(position).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            // Same "new" tag rule, on this layout's own tag view.
                            inflate.findViewById(R.id.leftpal_new_tag).setVisibility(View.VISIBLE);
                        }
                        else {
                            // Hidden but keeps its space.
                            inflate.findViewById(R.id.leftpal_new_tag).setVisibility(View.INVISIBLE);
                        }

                        ((TextView) inflate.findViewById(R.id.leftpal_cell_title)).setText(mSortedList.get(position).getTitle());
                        ((TextView) inflate.findViewById(R.id.leftpal_colour_number)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + mSortedList.get(position).getColours().size()));
                        /*Set favourite button listener*/
                        //set
                        ((ImageView) inflate.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_open);
                        //set tag
                        inflate.findViewById(R.id.palette_fav_button).setTag(position);
                        //set initial checked look
                        if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(position))) {
                            ((ImageView) inflate.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }

                        //listener
                        inflate.findViewById(R.id.palette_fav_button).setOnClickListener(new View.OnClickListener() {
                            // Toggles favourites for the tapped row as in the trend cell, using
                            // the position stored in the tag.
                            @Override
                            public void onClick(View view) {
                                // Recovers the row position from the tag.
                                int index = (int) view.getTag();

                                /*if it has been selected (i.e wants to deselect)*/
                                if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(index))) {
                                    // Removes the palette from the current group's favourites when
                                    // it is already present.
                                    data_favourite_pod fav_pod = data_favourite_pod.initRemove(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    // Attached before call() so the result comes back here.
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            // Posts the refresh to the UI thread; this path has no
                                            // guard on getActivity() before the call.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Rebinding redraws the button from the favourites
                                                    // lookup.
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        // Failure leaves the icon as it was.
                                        @Override
                                        public void onFailure() {

                                        }
                                    });

                                    // Sends the remove request.
                                    fav_pod.call();
                                }

                                /*It must want to fav*/
                                else {
                                    // Adds the palette to the current group's favourites.
                                    data_favourite_pod fav_pod = data_favourite_pod.initAdd(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    // Attached before call(), as in the remove path.
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            // The refresh runs on the UI thread.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Redraws the button filled.
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        // A failed add changes nothing.
                                        @Override
                                        public void onFailure() {

                                        }
                                    });

                                    // Sends the add request.
                                    fav_pod.call();
                                }
                            }
                        });
                        /*Finished favourite button listener*/

                        /*finish the population*/
                        populateLeftPal(inflate, mSortedList.get(position));

                        /*We always set the layout param on the inflate last*/
                        inflate.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
                        // Uses the height computed at the top of this branch so every palette row
                        // has the same height.
                        break;
                    }
                }
            }

            // Every branch above assigns inflate before reaching here, so a view is always
            // returned.
            return inflate;
        }

        /**
         * The count includes the leading null spacer, so the full list of one group with six
         * palettes reports 7.
         */
        @Override
        public int getCount() { return mSortedList.size(); }

        @Override
        public Object getItem(int position) {
            // Always null; the click handler reads mSortedList directly, so nothing depends on
            // getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler only uses the position.
            return 0;
        }

        //subc
        private class viewHolder {
            /**
             * Set to an empty string in the constructor and not read anywhere in this class.
             */
            public String mType;

            /**
             * Creates a holder whose only field is that empty type string.
             */
            public viewHolder() {
                // Starts as an empty string rather than null.
                mType = "";
            }
        }
    }


}
