/*
 * Shows the palettes of one palette group as a scrolling list. The user can filter the list by
 * text, toggle favourites on some rows, and pick a palette, whose colours go back to the painting
 * screen before the hosting activity closes. sortList builds master_list from the group's "all"
 * palette list and each entry's child palettes, with a null first entry that renders as a spacer.
 * filterColourList builds a fresh list from master_list with the same null head. Both hand their
 * list to palette_adapter through its public mSortedList field, and getView picks a row layout
 * from each palette's type string. A row tap runs populate_return, which stores the palette's
 * colours in DataStore and calls PaintActivity's update listener.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Fragment;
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
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class fragment_standalone_view_palettes extends Fragment {
    private obj_palette mPalette;

    /**
     * Root view inflated in onCreateView. onViewCreated and every listener find child views
     * through this field rather than through the view parameter they receive.
     */
    private View selfView;

    /**
     * Unfiltered rows, rebuilt from scratch by each sortList call. Index 0 is always null, which
     * the adapter draws as a 64dp spacer. filterColourList reads from this list and never changes
     * it.
     */
    private LinkedList<obj_palette> master_list = new LinkedList<obj_palette>();

    /**
     * Created in onViewCreated before sortList runs, because sortList writes mAdapter.mSortedList
     * and calls notifyDataSetChanged on it.
     */
    private palette_adapter mAdapter;

    /**
     * Wrapper view. The real ListView comes from getListView(), and the header that sortList adds
     * goes on this wrapper.
     */
    private custom_view_extended_listview mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout_ attributes are not applied here;
        // the framework attaches the returned view itself.
        selfView = inflater.inflate(R.layout.fragment_layout_view_palette, null);
        // Text direction follows the RTL flag of the language currently chosen in DataStore, not
        // the device locale.
        selfView.setLayoutDirection(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        return selfView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A touch on the clear_focus area dismisses the search keyboard, but only while the search
        // field holds focus.
        selfView.findViewById(R.id.clear_focus).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search)).mEditText.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (selfView != null) {
                        imm.hideSoftInputFromWindow(selfView.getWindowToken(), 0);
                        selfView.clearFocus();      //will clear focus for all editText views
                    }

                    // Returning true consumes this touch, so the view's own touch handling is
                    // skipped for it. When the field has no focus, false lets the touch go on as
                    // usual.
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Must be assigned before sortList runs, since sortList calls clearHeaders and addHeader
        // on it.
        mListView = (custom_view_extended_listview) selfView.findViewById(R.id.view_palette_list);

        mAdapter = new palette_adapter();
        // Order matters: the adapter must exist and mListView must be set before this call, or
        // sortList would dereference null fields.
        sortList();

        mListView.getListView().setAdapter(mAdapter);
        // The position indexes mSortedList directly, because getItem always returns null and
        // cannot be used to look up the palette.
        mListView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 holds the null spacer, so tapping the spacer does nothing and leaves the
                // activity open.
                if (mAdapter.mSortedList.get(position) != null) {
                    populate_return(mAdapter.mSortedList.get(position));
                    // The activity is finished only after populate_return has stored the colours
                    // and notified the listener.
                    getActivity().finish();
                }
            }
        });

        ((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search)).mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear cross is shown only for non-empty text. The filter still runs on empty
                // text, and since every string contains "", that brings back every non-null
                // palette in master_list.
                if (!s.toString().equals("")) {
                    ((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(View.VISIBLE);
                } else {
                    ((custom_view_anim_searchbar) selfView.findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(View.INVISIBLE);
                }

                // The text is lowercased here, and filter_palette lowercases both sides again
                // before comparing.
                filterColourList(s.toString().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    /**
     * Copies the chosen palette's colours into a new LinkedList, so DataStore holds its own list
     * object; the obj_colour elements themselves are shared, not copied.
     */
    private void populate_return(obj_palette obj) {
        LinkedList<obj_colour> temp = new LinkedList<obj_colour>();

        for (obj_colour col : obj.getColours()) {
            temp.add(col);
        }

        // Replaces DataStore's whole collection rather than appending to it. It happens before the
        // update listener fires, so the listener sees the new colours.
        DataStore.get().mAllColorCollections = temp;
        PaintActivity.mUpdateListener.updateCompleted();
    }

    /**
     * Builds a new list each time instead of editing master_list, so any later filter, including
     * the empty one, starts again from the full set. Example: the filter "blu" keeps a palette
     * titled "Blues" by its title, and a palette holding a colour named "Sky Blue" by that
     * colour's name.
     */
    private void filterColourList(String filter) {
        LinkedList<obj_palette> newList = new LinkedList<obj_palette>();

        // The null head keeps the spacer at index 0 in filtered results as well, so row positions
        // still line up with mSortedList.
        newList.add(null);

        for (obj_palette obj : master_list) {
            //the header space was added above, so skip it here.
            if (obj != null) {

                if (filter_palette(obj, filter)) {
                    newList.add(obj);
                }
            }
        }

        // The adapter now points at newList while master_list stays untouched. The header added in
        // sortList is not rebuilt here.
        mAdapter.mSortedList = newList;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when the text is a case-insensitive substring of the palette's title, or of any
     * own colour's mName or mDisplayCode. It stops at the first match. Child palettes are not
     * searched. Example: a colour with mDisplayCode "AB12" matches the text "b1", since "ab12"
     * contains "b1". An empty text matches every palette.
     */
    private boolean filter_palette(obj_palette filter, String text) {
        //title present will evaluate true
        if (filter.getTitle().toLowerCase().contains(text.toLowerCase())) {
            // A title match returns at once, so colours are only scanned when the title does not
            // match.
            return true;
        }

        //check the colour names and codes.
        for (obj_colour col : filter.getColours()) {
            if (col.mName.toLowerCase().contains(text.toLowerCase())) {
                return true;
            }

            if (col.mDisplayCode.toLowerCase().contains(text.toLowerCase())) {
                return true;
            }
        }

        // Reached only when neither the title nor any colour matched.
        return false;
    }

    /**
     * Works out which palette group to show, makes it the store's current group, and flattens its
     * visible palettes and their children into master_list.
     */
    private void sortList() {
        master_list.clear();
        // Spacer entry at index 0. getView draws it as a Space, and the click listener ignores it.
        master_list.add(null);

        // Group choice, in order. An end-user image being loaded gives its mImageGroup. Otherwise,
        // when mProjectLoad is set, mImageLoad's mImageGroup is used. Otherwise gSetLastGroup()
        // decides.
        String mImageGroup = "";

        if (DataStore.get().mEndUserLoadImage != null) {
            mImageGroup = DataStore.get().mEndUserLoadImage.mImageGroup;
        } else if (DataStore.get().mProjectLoad != null) {
            mImageGroup = DataStore.get().mImageLoad.mImageGroup;
        } else {
            mImageGroup = DataStore.get().gSetLastGroup();
        }

        // The current group has to be set here: the adapter's "all", "fav" and "user" rows read
        // getCurrentGroup(), not mImageGroup.
        DataStore.get().getPaletteGroupStore().setCurrentGroup(DataStore.get().getPaletteGroupStore().getGroup(mImageGroup));

        // A top-level palette is kept when it shouldShow, its type is not "searchresults", and it
        // is either not of type "user" or the group has at least one type-0 favourite. Its kept
        // children follow it directly, so the order runs parent, its children, next parent.
        // Example: in a group with zero type-0 favourites, a "user" palette is dropped and its
        // children are never looked at.
        for (int i = 0; i < DataStore.get().getPaletteGroupStore().getGroup(mImageGroup).getPaletteList("all").size(); i++) {
            if (((obj_palette) DataStore.get().getPaletteGroupStore().getGroup(mImageGroup).getPaletteList("all").get(i)).shouldShow()) {
                if (!((obj_palette) DataStore.get().getPaletteGroupStore().getGroup(mImageGroup).getPaletteList("all").get(i)).getType().equals("searchresults")) {
                    //check if there is anything to show other wise don't show.
                    if (!((obj_palette) DataStore.get().getPaletteGroupStore().getGroup(mImageGroup).getPaletteList("all").get(i)).getType().equals("user")
                            || DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getGroup(mImageGroup).getGroup()).size() > 0) {
                        // The parent goes in before its children, so it sits directly above them
                        // in the list.
                        master_list.add((obj_palette) DataStore.get().getPaletteGroupStore().getGroup(mImageGroup).getPaletteList("all").get(i));

                        // Child palettes pass the same shouldShow and "user" favourites checks as
                        // their parent.
                        for (obj_palette pal : ((obj_palette) DataStore.get().getPaletteGroupStore().getGroup(mImageGroup).getPaletteList("all").get(i)).getPalettes()) {
                            if (pal.shouldShow()) {
                                if (!pal.getType().equals("user")
                                        || (pal.getType().equals("user") && DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getGroup(mImageGroup).getGroup()).size() > 0)) {
                                    // Only children with a non-empty mTopPalId are added. Children
                                    // with an empty one are skipped, even when they pass the
                                    // checks above.
                                    if (!pal.mTopPalId.equals("")) {
                                        master_list.add(pal);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        mListView.clearHeaders();
        // One header, titled with DataStore's mAllColourCollString, is given 0 and the full
        // master_list size, a size that counts the null spacer.
        mListView.addHeader(DataStore.get().mAllColourCollString, 0, master_list.size());

        // The adapter shares master_list itself, not a copy, so the next sortList call clears and
        // refills the list the adapter is showing.
        mAdapter.mSortedList = master_list;
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Adapter over mSortedList. getView ignores the recycled view and builds a new row on every
     * call, and each row's layout is chosen from the palette's type string. The row tap and the
     * favourite buttons read mSortedList by position.
     */
    private class palette_adapter extends BaseAdapter {
        private LinkedList<Integer> mSortKeys = new LinkedList<Integer>();

        /**
         * Replaced whole by sortList and filterColourList. Index 0 is null, and any other null
         * entry would also show as a spacer.
         */
        public LinkedList<obj_palette> mSortedList = new LinkedList<obj_palette>();

        public palette_adapter() {
        }

        @Override
        public int getCount() {
            // The count includes the null spacer, so a group with three visible palettes gives 4.
            return mSortedList.size();
        }

        @Override
        public Object getItem(int i) {
            // Always null, so AdapterView.getItemAtPosition yields null. This class's click
            // listener reads mSortedList instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        private class viewHolder {
            public String mType = "";
        }

        private obj_palette getPaletteAtIndex(int index) {
            return mSortedList.get(index);
        }

        /**
         * Fills ten chips, top cells 1–5 and then bottom cells 1–5, from the first ten colours of
         * the current group. Each chip gets a background parsed from "#" plus mSRGB and its
         * display code as text. Any exception stops the filling at that chip. Example: with 7
         * colours, top 1–5 and bottom 1–2 are filled, get(7) throws, and bottom 3–5 keep their
         * inflated look.
         */
        private void applyAllColours(View view) {
            obj_palette_group group = DataStore.get().getPaletteGroupStore().getCurrentGroup();

            try {
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_1)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(0)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_1)).setText(((obj_colour) group.getColours().get(0)).mDisplayCode, (obj_colour) group.getColours().get(0));
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_2)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(1)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_2)).setText(((obj_colour) group.getColours().get(1)).mDisplayCode, (obj_colour) group.getColours().get(1));
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_3)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(2)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_3)).setText(((obj_colour) group.getColours().get(2)).mDisplayCode, (obj_colour) group.getColours().get(2));
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_4)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(3)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_4)).setText(((obj_colour) group.getColours().get(3)).mDisplayCode, (obj_colour) group.getColours().get(3));
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_5)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(4)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_5)).setText(((obj_colour) group.getColours().get(4)).mDisplayCode, (obj_colour) group.getColours().get(4));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_1)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(5)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_1)).setText(((obj_colour) group.getColours().get(5)).mDisplayCode, (obj_colour) group.getColours().get(5));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_2)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(6)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_2)).setText(((obj_colour) group.getColours().get(6)).mDisplayCode, (obj_colour) group.getColours().get(6));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_3)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(7)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_3)).setText(((obj_colour) group.getColours().get(7)).mDisplayCode, (obj_colour) group.getColours().get(7));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_4)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(8)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_4)).setText(((obj_colour) group.getColours().get(8)).mDisplayCode, (obj_colour) group.getColours().get(8));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_5)).setBackgroundColor(Color.parseColor("#" + ((obj_colour) group.getColours().get(9)).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_5)).setText(((obj_colour) group.getColours().get(9)).mDisplayCode, (obj_colour) group.getColours().get(9));
            } catch (Exception e) {
            }

            // The show-all control is hidden when the chips can hold every colour. With 10 colours
            // it is hidden; with 11 it keeps its layout visibility.
            if (group.getColours().size() <= 10) {
                view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.GONE);
            }
        }

        /**
         * Same ten-chip fill as applyAllColours, but from the given list. The "trend", "fav" and
         * "user" rows use it. A shorter list or a colour that fails to parse stops the fill at
         * that chip.
         */
        private void applyTrendColours(View view, LinkedList<obj_colour> colours) {
            try {
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_1)).setBackgroundColor(Color.parseColor("#" + colours.get(0).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_1)).setText(colours.get(0).mDisplayCode, colours.get(0));
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_2)).setBackgroundColor(Color.parseColor("#" + colours.get(1).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_2)).setText(colours.get(1).mDisplayCode, colours.get(1));
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_3)).setBackgroundColor(Color.parseColor("#" + colours.get(2).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_3)).setText(colours.get(2).mDisplayCode, colours.get(2));
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_4)).setBackgroundColor(Color.parseColor("#" + colours.get(3).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_4)).setText(colours.get(3).mDisplayCode, colours.get(3));
                ((View) view.findViewById(R.id.allcolours_cell_top_cell_5)).setBackgroundColor(Color.parseColor("#" + colours.get(4).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_top_cell_5)).setText(colours.get(4).mDisplayCode, colours.get(4));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_1)).setBackgroundColor(Color.parseColor("#" + colours.get(5).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_1)).setText(colours.get(5).mDisplayCode, colours.get(5));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_2)).setBackgroundColor(Color.parseColor("#" + colours.get(6).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_2)).setText(colours.get(6).mDisplayCode, colours.get(6));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_3)).setBackgroundColor(Color.parseColor("#" + colours.get(7).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_3)).setText(colours.get(7).mDisplayCode, colours.get(7));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_4)).setBackgroundColor(Color.parseColor("#" + colours.get(8).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_4)).setText(colours.get(8).mDisplayCode, colours.get(8));
                ((View) view.findViewById(R.id.allcolours_cell_bot_cell_5)).setBackgroundColor(Color.parseColor("#" + colours.get(9).mSRGB));
                ((custom_view_square_chip_layout_with_text) view.findViewById(R.id.allcolours_cell_bot_cell_5)).setText(colours.get(9).mDisplayCode, colours.get(9));
            } catch (Exception e) {
            }

            // Hidden for lists of ten or fewer, matching the ten chips filled above. An empty list
            // hides it too.
            if (colours.size() <= 10) {
                view.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.GONE);
            }
        }

        /**
         * Rebuilds the swatch strip of an 8-palette row from at most eight of the palette's own
         * colours. Any exception is printed, and the row keeps whatever swatches were added before
         * it.
         */
        private void populateLeftPal(View cellView, obj_palette obj) {
            try {
                int mDisplayType = 0;

                if (obj.mTopPalId.equals("")) {
                    mDisplayType = obj.mDisplayType;
                } else {
                    mDisplayType = DataStore.get().getPaletteStore().getPaletteById(obj.mTopPalId).mDisplayType;
                }

                //Purge any previous swatches before recreating them so they don't overlap.
                ((LinearLayout) cellView.findViewById(R.id.leftpal_cell_col_holder)).removeAllViews();

                int count = 0;
                List<obj_colour> show = new LinkedList<obj_colour>();

                // Example: 12 colours make the show-all text visible, localised from the language
                // store, and only the first 8 swatches are drawn. With 8 colours, all 8 are drawn
                // and show-all keeps its layout visibility.
                if (obj.getColours().size() > 8) {
                    cellView.findViewById(R.id.allcolours_cell_show_all).setVisibility(View.VISIBLE);
                    ((TextView) cellView.findViewById(R.id.allcolours_cell_show_all)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_all));
                    // subList is a view backed by the palette's own list; it is only read here.
                    show = obj.getColours().subList(0, 8);
                } else {
                    show = obj.getColours();
                }

                for (obj_colour col : show) {
                    // A new cell_utils is made for every swatch. getSwatch receives the running
                    // count, so the first swatch gets 0 and the eighth gets 7.
                    cell_utils colUtil = new cell_utils();
                    ImageView newImage = (ImageView) colUtil.getSwatch(count, getActivity(), col);
                    // Each swatch is forced to a square whose side is cell_utils.getSwatchSize.
                    newImage.setLayoutParams(new LinearLayout.LayoutParams(cell_utils.getSwatchSize(getActivity()), cell_utils.getSwatchSize(getActivity())));

                    ((LinearLayout) cellView.findViewById(R.id.leftpal_cell_col_holder)).addView(newImage);

                    count++;
                }
            } catch (Exception e) {
                // Exceptions are printed and not rethrown, so a failure leaves a partly filled row
                // instead of breaking the list.
                e.printStackTrace();
            }
        }

        /**
         * The view argument is never reused; each call makes a fresh row. A null entry becomes a
         * spacer. Otherwise the palette type picks the layout: "all", "toppal", "extract",
         * "trend", "fav", "user", or the default 8-swatch row.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View rowView = null;

            // This holder is attached only to spacer rows; content rows carry no tag of their own.
            viewHolder view_holder = new viewHolder();

            //A null object == space.
            if (mSortedList.get(i) == null) {
                rowView = new Space(getActivity());

                view_holder = new viewHolder();
                rowView.setTag(view_holder);

                // The spacer's fixed 64dp height pushes the first real row down from the top of
                // the list.
                rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 64)));
            } else {

                switch (mSortedList.get(i).getType()) {
                    case "all": {
                        // An "all" row shows the current group's colour count and first ten
                        // colours, not the palette's own colours.
                        rowView = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);

                        ((TextView) rowView.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + DataStore.get().getPaletteGroupStore().getCurrentGroup().getColours().size()));
                        ((TextView) rowView.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(i).getTitle());
                        applyAllColours(rowView);
                        // The row position is stored on the button so the shared click handler can
                        // find the palette. It stays correct because every notifyDataSetChanged
                        // rebuilds the rows and sets fresh tags.
                        rowView.findViewById(R.id.all_trend_fav_button).setTag(i);

                        //check for favourites.
                        if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(i))) {
                            ((ImageView) rowView.findViewById(R.id.all_trend_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }

                        // The "new" tag shows only when mChangeBadge is exactly "1" and
                        // DataStore's mColoursBadgeCount.mLeft is false; otherwise it is made
                        // invisible.
                        if (mSortedList.get(i).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            rowView.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            rowView.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        // Toggles the favourite: if the palette is missing from the favourites
                        // list kept under gSetLastGroup(), it is added; otherwise it is removed.
                        rowView.findViewById(R.id.all_trend_fav_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();

                                if (!((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(index))) {
                                    // The listener is set before call(), so a result delivered
                                    // during or after call() reaches it.
                                    data_favourite_pod fav_pod = data_favourite_pod.initAdd(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            // On success the adapter refreshes, and getView checks
                                            // membership again to draw the filled icon. onFailure
                                            // does nothing, so the icon stays as it was.
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {
                                        }
                                    });

                                    fav_pod.call();
                                } else {
                                    // Removal uses the same group key as the membership check
                                    // above, gSetLastGroup(), not the group chosen in sortList.
                                    data_favourite_pod fav_pod = data_favourite_pod.initRemove(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {
                                        }
                                    });

                                    fav_pod.call();
                                }
                            }
                        });

                        // Height wraps the inflated content.
                        rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    break;
                    case "toppal": {
                        // A "toppal" row shows only its title, with no colours and no favourite
                        // button wiring.
                        rowView = View.inflate(getActivity(), R.layout.inflate_toppal_cell, null);

                        ((TextView) rowView.findViewById(R.id.toppal_cell_title)).setText(mSortedList.get(i).getTitle());

                        rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    break;
                    case "extract": {
                        rowView = View.inflate(getActivity(), R.layout.inflate_extract_cell, null);

                        ((TextView) rowView.findViewById(R.id.extract_cell_title)).setText(mSortedList.get(i).getTitle());

                        // An "extract" row shows only its title, at a fixed 96dp height.
                        rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 96)));
                    }
                    break;
                    case "trend": {
                        // If a "trend" palette has no colours of its own, its first child palette
                        // supplies both the count and the chips. Such a palette therefore needs at
                        // least one child. Example: with 0 own colours and a first child of 14
                        // colours, the count reads 14, ten chips are filled, and show-all stays.
                        rowView = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);

                        ((TextView) rowView.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + ((obj_palette) (mSortedList.get(i).getColours().isEmpty() ? mSortedList.get(i).getPalettes().get(0) : mSortedList.get(i))).getColours().size()));
                        ((TextView) rowView.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(i).getTitle());

                        // The same choice between own colours and first child is made again here,
                        // so the count and the chips always come from the same palette.
                        applyTrendColours(rowView, ((obj_palette) (mSortedList.get(i).getColours().isEmpty() ? mSortedList.get(i).getPalettes().get(0) : mSortedList.get(i))).getColours());

                        // Tag and click handling match the "all" row: add or remove through
                        // data_favourite_pod, then refresh on success.
                        rowView.findViewById(R.id.all_trend_fav_button).setTag(i);

                        //check for favourites.
                        if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(i))) {
                            ((ImageView) rowView.findViewById(R.id.all_trend_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }

                        if (mSortedList.get(i).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            rowView.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            rowView.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        rowView.findViewById(R.id.all_trend_fav_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();

                                if (!((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(index))) {
                                    data_favourite_pod fav_pod = data_favourite_pod.initAdd(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {
                                        }
                                    });

                                    fav_pod.call();
                                } else {
                                    data_favourite_pod fav_pod = data_favourite_pod.initRemove(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {
                                        }
                                    });

                                    fav_pod.call();
                                }
                            }
                        });

                        rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    break;
                    case "fav": {
                        // A "fav" row hides its favourite button and fills its chips from
                        // getPopularOfType(0, …) for the current group.
                        rowView = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);

                        ((TextView) rowView.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(i).getTitle());
                        rowView.findViewById(R.id.all_trend_fav_button).setVisibility(View.INVISIBLE);

                        if (mSortedList.get(i).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            rowView.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            rowView.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        LinkedList<obj_interface_favourable> obj_list = DataStore.get().getUserFavourites().getPopularOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup());
                        LinkedList<obj_colour> obj_group_list = new LinkedList<obj_colour>();

                        // Every entry is cast to obj_colour, so this list must hold only colours,
                        // or the cast throws outside any try block.
                        for (obj_interface_favourable pal : obj_list) {
                            obj_group_list.add((obj_colour) pal);
                        }

                        applyTrendColours(rowView, obj_group_list);

                        ((TextView) rowView.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + obj_group_list.size()));

                        rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    break;
                    case "user": {
                        // A "user" row lists the type-0 favourites of the current group. This is
                        // the same call sortList used to decide whether "user" palettes appear at
                        // all.
                        rowView = View.inflate(getActivity(), R.layout.inflate_allcolours_cell, null);

                        ((TextView) rowView.findViewById(R.id.allcolours_cell_title)).setText(mSortedList.get(i).getTitle());
                        rowView.findViewById(R.id.all_trend_fav_button).setVisibility(View.INVISIBLE);

                        if (mSortedList.get(i).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            rowView.findViewById(R.id.allcols_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            rowView.findViewById(R.id.allcols_new_tag).setVisibility(View.INVISIBLE);
                        }

                        // In sortList the current group was set to the group looked up by
                        // mImageGroup, so this list matches the one sortList checked.
                        LinkedList<obj_interface_favourable> obj_list = DataStore.get().getUserFavourites().getFavouritesOfType(0, DataStore.get().getPaletteGroupStore().getCurrentGroup().getGroup());
                        LinkedList<obj_colour> obj_group_list = new LinkedList<obj_colour>();

                        for (obj_interface_favourable pal : obj_list) {
                            obj_group_list.add((obj_colour) pal);
                        }

                        // With more than ten favourites, only the first ten appear as chips and
                        // show-all stays visible.
                        applyTrendColours(rowView, obj_group_list);

                        ((TextView) rowView.findViewById(R.id.cell_colour_count)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + obj_group_list.size()));

                        rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    break;
                    default: { //8 palette
                        // Default 8-swatch row, for any type not named above.
                        int mDisplayType = 0;

                        if (mSortedList.get(i).mTopPalId.equals("")) {
                            mDisplayType = mSortedList.get(i).mDisplayType;
                        } else {
                            mDisplayType = DataStore.get().getPaletteStore().getPaletteById(mSortedList.get(i).mTopPalId).mDisplayType;
                        }

                        // Row height is 96dp plus one swatch side. Example: if dpToPx gives 288
                        // and getSwatchSize gives 90, the row is 378px tall.
                        int BASE_HEIGHT = view_utils.dpToPx(getActivity(), 96) + cell_utils.getSwatchSize(getActivity());

                        rowView = View.inflate(getActivity(), R.layout.inflate_leftpal_8_cell, null);

                        // Same badge rule as the other rows, but this layout uses leftpal_new_tag.
                        if (mSortedList.get(i).mChangeBadge.equals("1") && !DataStore.get().mColoursBadgeCount.mLeft) {
                            rowView.findViewById(R.id.leftpal_new_tag).setVisibility(View.VISIBLE);
                        } else {
                            rowView.findViewById(R.id.leftpal_new_tag).setVisibility(View.INVISIBLE);
                        }

                        ((TextView) rowView.findViewById(R.id.leftpal_cell_title)).setText(mSortedList.get(i).getTitle());

                        ((TextView) rowView.findViewById(R.id.leftpal_colour_number)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colour_group_num_colours_in_collection, "" + mSortedList.get(i).getColours().size()));

                        ((ImageView) rowView.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_open);

                        // The open heart icon is set first and then switched to filled only for
                        // favourites, so every row starts from a known icon.
                        rowView.findViewById(R.id.palette_fav_button).setTag(i);

                        //check for favourites.
                        if (((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(i))) {
                            ((ImageView) rowView.findViewById(R.id.palette_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
                        }

                        // Same favourite toggle as the "all" and "trend" rows, keyed by
                        // gSetLastGroup(), with a refresh on success.
                        rowView.findViewById(R.id.palette_fav_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();

                                if (!((List) DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup())).contains(mSortedList.get(index))) {
                                    data_favourite_pod fav_pod = data_favourite_pod.initAdd(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {
                                        }
                                    });

                                    fav_pod.call();
                                } else {
                                    data_favourite_pod fav_pod = data_favourite_pod.initRemove(getActivity(), mSortedList.get(index), DataStore.get().gSetLastGroup());
                                    fav_pod.setListener(new data_favourite_pod.favourite_listener() {
                                        @Override
                                        public void onSuccess(HashMap<String, Object> bundle) {
                                            mAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure() {
                                        }
                                    });

                                    fav_pod.call();
                                }
                            }
                        });

                        // Swatches are drawn last, after the title, count and button are set, and
                        // any failure inside is caught within populateLeftPal.
                        populateLeftPal(rowView, mSortedList.get(i));

                        // A fixed height is used rather than wrap content, so the row stays the
                        // same size whatever the swatch holder measures.
                        rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, BASE_HEIGHT));

                    }
                    break;
                }
            }

            return rowView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
