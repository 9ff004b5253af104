/*
 * A screen that lists the colours of the active palette group and filters them live from a search
 * bar. On create it resolves the group, fills mColourList, and attaches an adapter that draws each
 * row with its colour, code, favourite heart and optional texture. Each keystroke stores the query
 * in a static field, rebuilds mColourList through filterColourList, and refreshes the list.
 * Tapping a row or pressing back writes the visible list and a select_search flag into DataStore,
 * and tapping a row also writes the chosen colour. Favourite toggles go through
 * data_favourite_pod, and the list is redrawn when the call succeeds.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.HashMap;
import java.util.LinkedList;

public class activity_view_colours extends Activity
{
    /**
     * Static, so the last query outlives this activity instance and is restored the next time the
     * screen opens, until clearSearched resets it.
     */
    private static String last_searched = "";

    private                all_colours_adapter varAdapter;
    /**
     * The list the adapter draws from. filterColourList replaces it with a new filtered list.
     */
    private LinkedList<obj_colour> mColourList     = new LinkedList<>();
    /**
     * The unfiltered group list, used as the source when there is no palette.
     */
    private LinkedList<obj_colour> masterList      = new LinkedList<>();

    private View selfView;

    private obj_palette mPalette;

    public boolean toAll = false;
    public boolean goBack= false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_view_colours);

        // Mirrors the whole layout when the current language reads right to left.
        findViewById(R.id.top).setLayoutDirection(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ?
                                                  View.LAYOUT_DIRECTION_RTL :
                                                  View.LAYOUT_DIRECTION_LTR);

        view_utils.orientationSetup(this);
        // Phones are locked to their current orientation. Tablets may still rotate.
        if (!getResources().getBoolean(R.bool.isTablet))
            view_utils.lockCurrentOrientation(this);

        init();
    }

    /**
     * Empties the stored query, so the next instance opens unfiltered.
     */
    public static void clearSearched()
    {
        last_searched = "";
    }

    public void init()
    {
        findViewById(R.id.clear_focus).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // A touch on the background while the search field has focus hides the keyboard,
                // clears focus and consumes the touch. Otherwise it returns false and the touch
                // passes through.
                if (((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mEditText.hasFocus())
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (findViewById(R.id.top) != null)
                    {
                        imm.hideSoftInputFromWindow(findViewById(R.id.top).getWindowToken(), 0);
                        findViewById(R.id.top).clearFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // The group is chosen in order: the end-user image's group, then the image-load group if a
        // project is loaded, then gSetLastGroup. filterColourList repeats the same choice.
        String group = null;
        if (DataStore.get().mEndUserLoadImage != null)
            group = DataStore.get().mEndUserLoadImage.mImageGroup;
        else if (DataStore.get().mProjectLoad != null)
            group = DataStore.get().mImageLoad.mImageGroup;
        else
            group = DataStore.get().gSetLastGroup();
        // Both fields start as the same list. Later filtering swaps mColourList for a new list
        // while masterList keeps the full group.
        masterList = mColourList = DataStore.get().getPaletteGroupStore().getGroup(group).getColours();
        // Created after the list is set, so the first getCount already sees the group's colours.
        varAdapter = new all_colours_adapter(getActivity(), R.layout.inflate_colour_block);

        ((ListView) findViewById(R.id.view_colours_list)).setAdapter(varAdapter);
        ((ListView) findViewById(R.id.view_colours_list)).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Stores a shallow copy of the visible, possibly filtered list, so the results
                // held in DataStore are a separate list from mColourList. The selected colour and
                // select_search are also set before finishing.
                DataStore.get().mAllColorsResults = (LinkedList<obj_colour>) mColourList.clone();
                DataStore.get().mAllColourResultSelected = mColourList.get(position);
                DataStore.get().select_search = true;
                finish();
            }
        });


        // Restores the previous query. The TextWatcher is attached only further down, so setText
        // here does not trigger filtering, and the list has to be filtered and refreshed
        // explicitly.
        if (!last_searched.equals(""))
        {
            ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mEditText.setText(last_searched);
            ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mEditText.hasItGotText(last_searched);
            filterColourList(last_searched.toLowerCase());
            // Called from onCreate on the UI thread, so runOnUiThread runs the refresh right away.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    varAdapter.notifyDataSetChanged();
                }
            });
        }

        ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The clear cross shows only while the field holds text.
                if (!s.toString().equals(""))
                    ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(View.VISIBLE);
                else
                    ((custom_view_anim_searchbar) findViewById(R.id.view_colours_search)).mCrossImage.setVisibility(View.INVISIBLE);
                // Stored before filtering, so the query survives even if the screen is left
                // straight after typing.
                last_searched = s.toString();
                filterColourList(s.toString().toLowerCase());
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        varAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    /**
     * Callers pass the filter already lowercased. A colour matches when its lowercased name, NCS
     * code or STD code contains the filter. An empty filter matches every colour, since
     * contains("") is true. For example, filter "blu" keeps a colour named "Sky Blue".
     */
    private void filterColourList(String filter)
    {
        LinkedList<obj_colour> filtered = new LinkedList<>();
        String group = null;

        if (DataStore.get().mEndUserLoadImage != null)
            group = DataStore.get().mEndUserLoadImage.mImageGroup;
        else if (DataStore.get().mProjectLoad != null)
            group = DataStore.get().mImageLoad.mImageGroup;
        else
            group = DataStore.get().gSetLastGroup();
        // With a palette set, its type "all" searches the whole group, a palette with no colours
        // of its own searches its sub-palettes, and any other palette searches its own colours.
        // Without a palette, mColourList is first reset to masterList, so each search starts from
        // the full group and a shorter query widens the results again.
        if (mPalette != null)
        {
            if(mPalette.getType().equals("all"))
            {
                for (obj_colour colour : DataStore.get().getPaletteGroupStore().getGroup(group).getColours())
                    if (colour.mName.toLowerCase().contains(filter)
                        || colour.mNCSCode.toLowerCase().contains(filter)
                        || colour.mSTDCode.toLowerCase().contains(filter))
                        filtered.add(colour);
            }
            else if (mPalette.getColours().isEmpty())
            {
                // Colours found in more than one sub-palette are added once for each match.
                for (obj_palette palette: mPalette.getPalettes())
                    for (obj_colour colour : palette.getColours())
                        if (colour.mName.toLowerCase().contains(filter)
                            || colour.mNCSCode.toLowerCase().contains(filter)
                            || colour.mSTDCode.toLowerCase().contains(filter))
                            filtered.add(colour);
            }
            else
            {
                for (obj_colour colour : mPalette.getColours())
                    if (colour.mName.toLowerCase().contains(filter)
                        || colour.mNCSCode.toLowerCase().contains(filter)
                        || colour.mSTDCode.toLowerCase().contains(filter))
                        filtered.add(colour);
            }
        }
        else
            for (obj_colour colour : mColourList = masterList)
                if (colour.mName.toLowerCase().contains(filter)
                    || colour.mNCSCode.toLowerCase().contains(filter)
                    || colour.mSTDCode.toLowerCase().contains(filter))
                        filtered.add(colour);

        // The adapter sees the new rows only after notifyDataSetChanged, which both callers issue
        // after this method returns.
        mColourList = filtered;
    }

    @Override
    public void onBackPressed()
    {
        // Back publishes the current list and flag like a row tap does, but does not set
        // mAllColourResultSelected.
        DataStore.get().mAllColorsResults = (LinkedList<obj_colour>) mColourList.clone();
        DataStore.get().select_search = true;
        super.onBackPressed();
    }

    /**
     * Lets the anonymous listeners and the inner adapter reach this activity, because inside them
     * `this` refers to the inner object.
     */
    private Activity getActivity()
    {
        return this;
    }

    /**
     * Raw ArrayAdapter built with no items. Rows and count come from mColourList.
     */
    private class all_colours_adapter extends ArrayAdapter
    {
        public all_colours_adapter(Context context, int resource)
        {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            global_static_vars.view_holder holder = null;

            // The view holder is stored as the view's tag, so recycled rows skip the findViewById
            // calls for the name and code.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_colour_block, null);

                // then we populate our view holder and store it in the view object itself
                holder = new global_static_vars.view_holder();
                holder.mCellName = (TextView) convertView.findViewById(R.id.cell_name);
                holder.mCellCode = (TextView) convertView.findViewById(R.id.cell_code);
                // we tag our view with the view_holder itself
                convertView.setTag(holder);
            }
            else
            {
                // the view is recycled, so we can extract its view_holder
                holder = (global_static_vars.view_holder) convertView.getTag();
            }


            // And now we know that this is all valid we can go ahead and populate the views with the data needed
            holder.mCellName.setText(mColourList.get(position).mName);
            // The row shows mDisplayCode. Search matches on the NCS and STD codes instead.
            holder.mCellCode.setText(mColourList.get(position).mDisplayCode);
            ((ImageView)convertView.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_open);

            // Light colours get charcoal text and heart icon, and dark colours get white, so both
            // stay readable on the row colour.
            if (mColourList.get(position).isLight)
            {
                ((ImageView)convertView.findViewById(R.id.cell_fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
                holder.mCellName.setTextColor(getResources().getColor(R.color.charcoal));
                holder.mCellCode.setTextColor(getResources().getColor(R.color.charcoal));
            }
            else
            {
                ((ImageView)convertView.findViewById(R.id.cell_fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                holder.mCellName.setTextColor(Color.WHITE);
                holder.mCellCode.setTextColor(Color.WHITE);
            }
            // The heart starts open on every bind and is filled only when the colour is in the
            // favourites stored under gSetLastGroup's key.
            if (DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mColourList.get(position)))
                ((ImageView)convertView.findViewById(R.id.cell_fav_button)).setImageResource(R.drawable.images_favourite_white_filled);

            // Every row is forced to 104 dp high. The texture size below uses the same height.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 104));
            convertView.findViewById(R.id.cell_parent).setLayoutParams(lp);

            ((ImageView)convertView.findViewById(R.id.cell_fav_button)).setTag(position);
            ((ImageView)convertView.findViewById(R.id.cell_fav_button)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The row index comes from the tag set on the button during this bind, cast
                    // back to int. It is looked up in the current mColourList. A colour that is
                    // not yet a favourite is added, and otherwise it is removed.
                    if (!DataStore.get().getUserFavourites().getFavourites().get(DataStore.get().gSetLastGroup()).contains(mColourList.get((int) v.getTag())))
                    {
                        // The pod is built with the activity, the colour and the group key.
                        // Nothing happens until call() runs.
                        data_favourite_pod pod = data_favourite_pod.initAdd(getActivity(), mColourList.get((int) v.getTag()), DataStore.get().gSetLastGroup());
                        pod.setListener(new data_favourite_pod.favourite_listener()
                        {
                            @Override
                            public void onSuccess(HashMap<String, Object> obj)
                            {
                                // Success redraws the list, so the heart matches the new favourite
                                // state. On failure nothing changes.
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        varAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onFailure()
                            {

                            }
                        });
                        pod.call();
                    }
                    else
                    {
                        data_favourite_pod pod = data_favourite_pod.initRemove(getActivity(), mColourList.get((int) v.getTag()), DataStore.get().gSetLastGroup());
                        pod.setListener(new data_favourite_pod.favourite_listener()
                        {
                            @Override
                            public void onSuccess(HashMap<String, Object> obj)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        varAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void onFailure()
                            {

                            }
                        });
                        pod.call();
                    }
                }
            });

            ((ImageView) convertView.findViewById(R.id.cell_mipmap_layer)).setBackground(null);
            // The row background is tinted with the colour's sRGB hex after prefixing "#". For
            // example, mSRGB "FF8800" is parsed as "#FF8800". Color.parseColor throws on text it
            // cannot parse.
            convertView.findViewById(R.id.cell_parent).getBackground().setColorFilter(Color.parseColor("#"+ mColourList.get(position).mSRGB), PorterDuff.Mode.SRC_ATOP);
            // The texture layer's background was cleared just above, so a recycled row starts
            // blank. It is shown only for texture colours and hidden otherwise.
            if (mColourList.get(position).isTexture())
            {
                convertView.findViewById(R.id.cell_mipmap_layer).setTag(position);
                int mImageWidth = view_utils.getWidthOfPaddedScreen(getActivity());
                ((ImageView) convertView.findViewById(R.id.cell_mipmap_layer)).setVisibility(View.VISIBLE);
                cell_utils utils = new cell_utils();
                // The target size is the padded screen width minus 16 dp by 104 dp. The layer is
                // also tagged with the row position.
                utils.getSpecialtyColour(position,
                                         getActivity(),
                                         mColourList.get(position),
                                         (ImageView) convertView.findViewById(R.id.cell_mipmap_layer),
                                         new Point(mImageWidth - (view_utils.dpToPx(getActivity(), 16)), view_utils.dpToPx(getActivity(), 104)));
            }
            else
                ((ImageView) convertView.findViewById(R.id.cell_mipmap_layer)).setVisibility(View.INVISIBLE);
            return convertView;
        }

        @Override
        public int getCount()
        {
                // Reads mColourList at call time, so after filtering and notifyDataSetChanged the
                // list shows the filtered count.
                return mColourList.size();
        }
    }
}
