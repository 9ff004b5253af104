/*
 * Lists the library images of one group. Each cell shows a title, palette swatches, promotional
 * colour chips and a preview image that is fetched in the background. attachMaster picks the group
 * key, and getCount forces that key to "i" or "e". onViewCreated computes the pixel sizes before
 * it builds the adapter. Previews come back through bitmapReceived, which applies one only while
 * the recycled cell still shows the image it was requested for. Tapping a cell puts that image
 * into the shared data bundle and starts the colourise activity. onResume returns to the first
 * fragment once a save has happened.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import com.norretix.colourdesign.package_utils.xml_utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class fragment_choose_inspirational extends extended_fragment implements bitmap_list_callback {

    private home_list_adapter mAdapter;
    private int mDoubleSize;
    private int mChipWidth;
    private int mChipHeight;
    private int mTripleSize;
    private int mSingleSize;
    private String page;
    private fragment_master mManager;
    /**
     * Passed to every image_fetch request so that fetched previews arrive in bitmapReceived.
     */
    private bitmap_list_callback mCallbackRef = this;
    private Point mSize = new Point();
    /**
     * Stays -1 until onViewCreated computes it from the screen size.
     */
    private int maxCellHeight = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        DataStore.get().mEndUserLoadImage = null;
        // Each new view clears the image and project references held in DataStore, so no earlier
        // choice carries into this screen.
        DataStore.get().mEndUserLoadProject = null;
        DataStore.get().mImageLoad = null;
        DataStore.get().mProjectLoad = null;

        setupFragment(R.layout.fragment_layout_choose_inspirational, inflater);

        return getView();
    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Screen size in pixels. It feeds the cell-height maths here and is also the size
        // requested for every preview.
        getActivity().getWindowManager().getDefaultDisplay().getSize(mSize);

        mChipWidth = view_utils.dpToPx(getActivity(), 58);
        mChipHeight = view_utils.dpToPx(getActivity(), 72);

        // Each chip-row width is a number of chips plus 4dp. For example, if dpToPx turns 58dp
        // into 116 px and 4dp into 8 px, the widths are 124, 240 and 356 px for one, two and three
        // chips.
        mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(), 4);
        mDoubleSize = (mChipWidth*2) + view_utils.dpToPx(getActivity(), 4);
        mTripleSize = (mChipWidth*3) + view_utils.dpToPx(getActivity(), 4);

        boolean isTablet = xml_utils.getBool(getActivity(), R.bool.isTablet);

        int paddingToPaintedWith = view_utils.dpToPx(getActivity(), isTablet ? 156 : 128);

        // In landscape the y value is used instead of x, so the smaller side sets the cell height.
        // A 1080 x 1920 portrait screen gives round(1080 * 0.75) = 810. With 128dp of padding as
        // 256 px, maxCellHeight is round((256 + 810) * 0.92) = 981.
        int widthOfCell = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? mSize.y : mSize.x;
        int cellHeight = Math.round(widthOfCell * 0.75f);

        maxCellHeight = Math.round(((float)paddingToPaintedWith + (float)cellHeight) * 0.92f);

        mAdapter = new home_list_adapter(getActivity(), R.id.listview);
        mAdapter.attach(maxCellHeight, new WeakReference<Resources>(getResources()));
        ((ListView)getView().findViewById(R.id.home_listview)).setAdapter(mAdapter);

    }

    @Override
    public void attachMaster(fragment_master manager) {
        mManager = manager;
        // Uses the "intext" entry of the master's data bundle when it exists, and otherwise the
        // group DataStore returns from gSetLastGroup. getCount later replaces any key other than
        // "i" or "e".
        page = mManager.getDataBundle().containsKey("intext") ? (String)mManager.getDataBundle().get("intext") : DataStore.get().gSetLastGroup();
    }

    @Override
    public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Looks up the image now at the holder's position and compares its id with the
                    // id the request was tagged with. A recycled cell that has moved on to another
                    // image keeps its own bitmap instead of getting a stale one.
                    obj_library_image image = DataStore.get().getLibraryImageGroupStore().getLibImageGroups().get(page).getLibImages().get(holder.mPosition);
                    if (image.getId().equals(holder.mGroup)) {
                        // Cells built by this adapter set mLoaderImage; mImage is used only for
                        // holders that lack it.
                        if (holder.mLoaderImage != null)
                            holder.mLoaderImage.setImageBitmap(bmap);
                        else holder.mImage.setImageBitmap(bmap);
                    }


                }
            });
        } catch (Exception exc) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before navigating, so the return to the first fragment happens once
        // per save.
        if (DataStore.get().did_save) {
            DataStore.get().did_save = false;
            mManager.goBackToStart(R.id.fragment_holder);
        }
    }

    private class home_list_adapter extends ArrayAdapter<String> {

        private int mCellHeight;
        private WeakReference<Resources> mResources;

        public home_list_adapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        public void attach(int cellHeight, WeakReference<Resources> resources) {
            mCellHeight = cellHeight;
            mResources = resources;
        }

        @Override
        public int getCount() {
            // getCount brings page back to "i" whenever it is null or not "i" or "e". getView and
            // the click handler then index the same group key. A missing group or any error gives
            // 0 rows.
            if (page == null) page = "i";
            else if (!page.equals("i") && !page.equals("e")) {
                page = "i";
            }
            try {
                return DataStore.get().getLibraryImageGroupStore().getLibImageGroups().get(page).getLibImages().size();
            } catch (Exception exc) {
                return 0;
            }
        }

        private void populateSwatches(View v, obj_palette pal) {
            int[] ids = new int[] {R.id.swatch_0,
                    R.id.swatch_1,
                    R.id.swatch_2,
                    R.id.swatch_3,
                    R.id.swatch_4,
                    R.id.swatch_5,
                    R.id.swatch_6,
                    R.id.swatch_7
            };
            // i and ii advance together, so colour n fills swatch n. With 5 colours, swatches 0 to
            // 4 show and 5 to 7 are made invisible. Colours past the eighth are not shown.
            for (int i = 0, ii = 0; i < ids.length; i++, ii++) {
                int id = ids[i];
                if (pal.getColours().size() >= ii+1) {
                    v.findViewById(id).setVisibility(View.VISIBLE);
                    v.findViewById(id).setBackgroundColor(Color.parseColor("#" + pal.getColours().get(ii).mSRGB));
                } else v.findViewById(id).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Under four colours, the chips go into a fixed row sized to their count. Four or more go
         * into the scrolling row instead. Each row is emptied before it is filled, because cell
         * views are reused.
         */
        private void handlePromoColours(View v, LinkedList<obj_colour> cols) {
            v.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.colour_chip_still).setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            if (cols.size() < 4) {
                ((LinearLayout)v.findViewById(R.id.colour_chip_still)).removeAllViews();
                switch (cols.size()) {
                    // With no colours, both rows are hidden and the loop below adds nothing.
                    case 0:
                        v.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
                        v.findViewById(R.id.colour_chip_still).setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        ((ConstraintLayout.LayoutParams)v.findViewById(R.id.colour_chip_still).getLayoutParams()).width = mSingleSize;
                        break;
                    case 2:
                        ((ConstraintLayout.LayoutParams)v.findViewById(R.id.colour_chip_still).getLayoutParams()).width = mDoubleSize;
                        break;
                    case 3:
                        ((ConstraintLayout.LayoutParams)v.findViewById(R.id.colour_chip_still).getLayoutParams()).width = mTripleSize;
                        break;
                }
                for (obj_colour col : cols) {
                    try {
                        View v1 = inflater.inflate(R.layout.inflate_colour_chip, null);
                        // Every chip has the fixed size from onViewCreated. An unparsable sRGB
                        // leaves the chip untinted, and any other failure skips only that chip.
                        v1.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));
                        ImageView main = v1.findViewById(R.id.chip_main_image);
                        ImageView specialty = v1.findViewById(R.id.chip_spec_image);
                        TextView name = v1.findViewById(R.id.display_code);
                        try {
                            main.setColorFilter(Color.parseColor("#" + col.mSRGB));
                        } catch (Exception exc) {
                        }
                        // Light colours get charcoal text and dark ones white, so the code stays
                        // readable on the chip.
                        if (col.isLight) name.setTextColor(getResources().getColor(R.color.charcoal));
                        else name.setTextColor(Color.WHITE);
                        name.setText(col.mDisplayCode);
                        // Texture colours have an extra image drawn into the specialty view by
                        // cell_utils, at the chip's size.
                        if (col.isTexture()) {
                            cell_utils u = new cell_utils();
                            u.getSpecialtyColour(0, getActivity(), col, specialty, new Point(mChipWidth, mChipHeight), true);
                        }
                        ((LinearLayout)v.findViewById(R.id.colour_chip_still)).addView(v1);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            } else {
                // Same chip building as the branch above, but into the scrolling row, with the
                // fixed row hidden.
                v.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
                v.findViewById(R.id.colour_chip_still).setVisibility(View.INVISIBLE);
                ((LinearLayout)v.findViewById(R.id.colour_chip_scroll)).removeAllViews();
                for (obj_colour col : cols) {
                    try {
                        View v1 = inflater.inflate(R.layout.inflate_colour_chip, null);
                        v1.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));
                        ImageView main = v1.findViewById(R.id.chip_main_image);
                        ImageView specialty = v1.findViewById(R.id.chip_spec_image);
                        TextView name = v1.findViewById(R.id.display_code);
                        try {
                            main.setColorFilter(Color.parseColor("#" + col.mSRGB));
                        } catch (Exception exc) {
                        }
                        if (col.isLight) name.setTextColor(getResources().getColor(R.color.charcoal));
                        else name.setTextColor(Color.WHITE);
                        name.setText(col.mDisplayCode);
                        if (col.isTexture()) {
                            cell_utils u = new cell_utils();
                            u.getSpecialtyColour(0, getActivity(), col, specialty, new Point(mChipWidth, mChipHeight), true);
                        }
                        ((LinearLayout)v.findViewById(R.id.colour_chip_scroll)).addView(v1);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }

        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // position indexes the same group list that getCount measured.
            final obj_library_image cpy = DataStore.get().getLibraryImageGroupStore().getLibImageGroups().get(page).getLibImages().get(position);

            global_static_vars.view_holder holder;

            // A new view gets a holder stored as its tag. A reused view has its image and texts
            // cleared first, so the previous cell's content does not show while new data loads.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_home_cell, null);
                holder = new global_static_vars.view_holder();
                holder.mLoaderImage = convertView.findViewById(R.id.main_image);
                holder.mCellPaintedWith = convertView.findViewById(R.id.painted_width);
                holder.mHeader = convertView.findViewById(R.id.img_name);
                convertView.setTag(holder);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            } else {
                holder = (global_static_vars.view_holder)convertView.getTag();
                holder.mLoaderImage.clearImage();
                holder.mHeader.setText("");
                holder.mCellPaintedWith.setText("");
            }

            // The icon is open when the image is not in this page's favourites and filled when it
            // is. It is tinted charcoal on light images and white on dark ones.
            if (!DataStore.get().getUserFavourites().getFavourites().get(page).contains(cpy))
                ((ImageView)convertView.findViewById(R.id.fav_button)).setImageResource(R.drawable.images_favourite_white_open);
            else ((ImageView)convertView.findViewById(R.id.fav_button)).setImageResource(R.drawable.images_favourite_white_filled);

            if (cpy.isLight) ((ImageView)convertView.findViewById(R.id.fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
            else ((ImageView)convertView.findViewById(R.id.fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            convertView.findViewById(R.id.fav_button).setVisibility(View.INVISIBLE);

            // The holder's position is read back by bitmapReceived and by the click handler.
            holder.mPosition = position;
            holder.mHeader.setText(cpy.getPalette().getTitle());
            populateSwatches(convertView, cpy.getPalette());
            handlePromoColours(convertView, cpy.getPromoColours());
            try {
                // The caption names the palette linked by getTopPalRelation. If the lookup fails,
                // the caption stays empty, as it was cleared above for reused views.
                holder.mCellPaintedWith.setText("Painted with " + DataStore.get().getPaletteStore().getPaletteById(cpy.getPalette().getTopPalRelation()).getTitle());
            } catch (Exception exc) {

            }
            int widthOfCell = getResources().getBoolean(R.bool.isTablet) ? view_utils.getWidthOfPaddedScreen(getActivity()) : view_utils.getScreenWidth(getActivity());
            // The cache file name is the preview path with each backslash replaced by an
            // underscore, so "a\b.jpg" becomes "a_b.jpg" under the image cache directory.
            String caching = cpy.getPreviewPath().replace("\\", "_");
            // The image id that bitmapReceived compares against before it applies a bitmap.
            holder.mGroup = cpy.getId();
            // The request carries the preview path, the holder, the position and the screen size,
            // and reports back through mCallbackRef. The result is written to the cache path built
            // above.
            new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s")
                    .setCommands(cpy.getPreviewPath())
                    .setCallback(mCallbackRef)
                    .addHolder(holder)
                    .setPosition(position)
                    .setSize(mSize.x, mSize.y)
                    .setFilepath(DataStore.get().getCacheManager().imageCachePath + caching)
                    .create().post();

            // The position is read from the view's tag at click time, not from the captured
            // parameter. A recycled view therefore opens the image it shows now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Object> bundle = mManager.getDataBundle();
                    bundle.put("image", DataStore.get().getLibraryImageGroupStore().getLibImageGroups().get(page).getLibImages().get(((global_static_vars.view_holder)v.getTag()).mPosition));
                    bundle.put("flag", 1);
                    mManager.setDataBundle(bundle);
                    // The updated bundle is also stored in DataStore, where the colourise activity
                    // can reach it after it starts.
                    DataStore.get().mDataBundle = mManager.getDataBundle();
                    Intent intent = new Intent(getActivity(), activity_home_colourise.class);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    @Override
    public boolean showGroupToggle() {
        return false;
    }

}
