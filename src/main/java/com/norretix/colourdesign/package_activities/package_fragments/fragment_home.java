/*
 * Builds the home screen list, where each row shows one library image from the current group, with
 * its palette title, up to eight swatches, promo colour chips and a favourite toggle. Row and chip
 * sizes are worked out in onViewCreated from the screen width and the tablet, landscape and
 * size_class resources, then read by the inner adapter as it binds rows. Preview images load
 * asynchronously: getView builds an image_fetch, records it in mExpecting and hands it to
 * PostFetch, and bitmapReceived matches the returned bitmap back to its entry by id and passes it
 * to UIPasser. pageSwitched and softReset clear mExpecting and reselect the group, the bar button
 * shares a capture of the top row, and onActivityResult turns a taken photo into a PaintActivity
 * launch.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.PostFetch;
import com.norretix.colourdesign.custom_classes.UIPasser;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_custom_views.custom_view_standard_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_favourite_pod;
import com.norretix.colourdesign.package_data.data_redesign_share_engine;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_interfaces.reload_required;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as page listener, bitmap callback, HS3 callback and bar button listener at once; the two
 * HS3 methods below are empty, so only the other callbacks change state here.
 */
public class fragment_home extends extended_fragment implements
        segment_page_listener, bitmap_list_callback, hs3_callback, bar_button_listener {

    /**
     * Static, so the root view outlives a single instance; onCreateView drops it when the
     * orientation differs from the one recorded, and every list lookup in this class goes through
     * it.
     */
    private static View selfView;

    /**
     * Built anew by each attachAdapter call; the else branch of onViewCreated and pageSwitched
     * need it to exist already.
     */
    private home_list_adapter mAdapter;
    /**
     * Set only through attachMaster; the picture button uses it, so attachMaster must run before
     * that button is tapped.
     */
    private fragment_master Manager;

    /**
     * cellWidth and cellHeight are pixel sizes given to each new row; maxCellHeight stays -1 until
     * setCellHeight is called and is passed to the adapter as is.
     */
    private int cellHeight, cellWidth, maxCellHeight = -1;
    /**
     * Pixel size of one promo colour chip, chosen from size_class and device flags in
     * onViewCreated.
     */
    private int mChipWidth, mChipHeight;
    /**
     * Static chip row widths for one, two and three chips: n times the chip width plus 8dp. If the
     * chip width comes out at 116px and 8dp at 16px, a single row is 132px and a double row is
     * 248px.
     */
    private int mSingleSize;
    private int mDoubleSize;
    private int mTripleSize;

    /**
     * The fragment itself as the fetch callback, given to each new fetch and to pending fetches
     * that get rebound to a recycled row.
     */
    private bitmap_list_callback mCallbackRef = this;
    /**
     * Holds the captured top row between the UI-thread capture and the background share worker
     * that reads it.
     */
    private Bitmap tempImage;

    /**
     * Group key chosen by pageSwitched: "i" for page 0, "e" for any other index.
     */
    private String page;

    /**
     * Filled with the display size in pixels on first load; on tablets x is then replaced by the
     * padded screen width, and x and y are later sent as the fetch size.
     */
    private Point mSize = new Point();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A recorded rotation that differs from the current orientation means the static root
        // belongs to the old layout, so it is dropped before inflating again.
        if (rotation != -1 && selfView != null && rotation != getResources().getConfiguration().orientation) {
            //must recall for after orientation change - need to reinflate parent from layout
            selfView = null;
            load = false;
        }

        // Reset on every creation, so the onViewCreated that follows takes the first-load branch
        // and rebuilds the sizes and the adapter.
        load = false;

        // Remembered for the comparison on the next creation; the field starts at -1, so the first
        // creation skips that comparison.
        rotation = getResources().getConfiguration().orientation;

        selfView = setupFragment(R.layout.fragment_layout_home, inflater, container);

        // The layout direction follows the RTL flag of the current manifest language; softReset
        // applies the same rule again after a reset.
        boolean rtl = DataStore.get().getManifestStore().getCurrentLanguage().isRtl();
        getView().setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        return getView();

    }

    private String ratio = "37.5 x 65.0y    76.8 x 87.0y";
    /**
     * On phones the row height is the width times 65.0 / 37.5, about 1.733, so a 1080px-wide
     * screen gives about 1872px before the dp padding is added.
     */
    private double x_ratio = 37.5;
    private double y_ratio = 65.0;
    /**
     * Tablets overwrite this with 80 / 76.8 (about 1.042) in portrait or 85 / 76.8 (about 1.107)
     * in landscape.
     */
    private double abs_ratio = y_ratio / x_ratio;

    /**
     * Fetches that have been started but not yet matched to a bitmap. getView adds and prunes
     * entries, bitmapReceived removes them, and pageSwitched and softReset clear the list; loops
     * over it hold its lock, which a synchronized list needs for safe iteration.
     */
    private List<image_fetch> mExpecting = Collections.synchronizedList(new ArrayList<image_fetch>());

    /**
     * False until the first-load branch of onViewCreated has built the adapter; softReset sets it
     * back to false.
     */
    private boolean load = false;
    /**
     * Position and top offset of the last tapped row, so onResume can scroll back to it; -1 means
     * no row has been tapped yet.
     */
    public int lastCell = -1, lastY = -1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The HS3 object held in DataStore is released and a collection is requested before the
        // list is built.
        DataStore.get().mHs3 = null;
        System.gc();

        if (!load) {
            // The current group is the one that getLibImageGroups returns for the last chosen
            // group key, so the list reopens on the page that was last selected.
            DataStore.get().
                    getLibraryImageGroupStore().
                    setCurrentGroup(
                            DataStore.get().
                                    getLibraryImageGroupStore().
                                    getLibImageGroups().
                                    get(DataStore.get().
                                            gSetLastGroup()));

            // Screen size in pixels; every row and fetch size below is derived from it.
            getActivity().getWindowManager().getDefaultDisplay().getSize(mSize);

            // The picture button opens fragment_get_home_image in mode 1 through the master
            // fragment.
            selfView.findViewById(R.id.home_button_picture).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final fragment_get_home_image ui = new fragment_get_home_image();
                    ui.setMode(1);

                    Manager.gotoFragment(ui);
                }
            });

            // On tablets the padded width replaces the raw width and the height ratio changes. For
            // example, 80 / 76.8 applied to a 1200px width gives 1250px.
            if (getResources().getBoolean(R.bool.isTablet)) {
                mSize.x = view_utils.getWidthOfPaddedScreen(getActivity());
                int w = getResources().getBoolean(R.bool.isLandscape) ? 85 : 80;
                this.abs_ratio = (double) w / 76.8;

            }

            // Each row spans the full computed width.
            cellWidth = mSize.x;

            // Height padding by case: tablet portrait adds 40dp, tablet landscape with size_class
            // 2 or more subtracts 24dp, tablet landscape with size_class 1 adds 24dp, and every
            // other case, phones included, adds 16dp.
            if (getResources().getBoolean(R.bool.isTablet) && !getResources().getBoolean(R.bool.isLandscape)) {
                cellHeight = (int) ((double) mSize.x * abs_ratio) + view_utils.dpToPx(getActivity(), 40);
            } else if (getResources().getBoolean(R.bool.isTablet)
                    && getResources().getBoolean(R.bool.isLandscape)
                    && getResources().getInteger(R.integer.size_class) >= 2) {
                cellHeight = (int) ((double) mSize.x * abs_ratio) - view_utils.dpToPx(getActivity(), 24);
            } else if (getResources().getBoolean(R.bool.isTablet)
                    && getResources().getBoolean(R.bool.isLandscape)
                    && getResources().getInteger(R.integer.size_class) == 1) {
                cellHeight = (int) ((double) mSize.x * abs_ratio) + view_utils.dpToPx(getActivity(), 24);
            } else {
                cellHeight = (int) ((double) mSize.x * abs_ratio) + view_utils.dpToPx(getActivity(), 16);
            }

            // Chip size: 90x124dp when on a tablet or in landscape with size_class 2 or more,
            // 75x100dp for size_class 1, and 58x72dp otherwise, which covers phones in portrait.
            if ((getResources().getBoolean(R.bool.isTablet) || getResources().getBoolean(R.bool.isLandscape))
                    && getResources().getInteger(R.integer.size_class) >= 2) {
                mChipWidth = view_utils.dpToPx(getActivity(), 90);
                mChipHeight = view_utils.dpToPx(getActivity(), 124);

                mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(), 8);
                mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(), 8);
                mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(), 8);

            } else if ((getResources().getBoolean(R.bool.isTablet) || getResources().getBoolean(R.bool.isLandscape))
                    && getResources().getInteger(R.integer.size_class) == 1) {
                mChipWidth = view_utils.dpToPx(getActivity(), 75);
                mChipHeight = view_utils.dpToPx(getActivity(), 100);

                mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(), 8);
                mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(), 8);
                mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(), 8);
            } else {
                mChipWidth = view_utils.dpToPx(getActivity(), 58);
                mChipHeight = view_utils.dpToPx(getActivity(), 72);

                mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(), 8);
                mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(), 8);
                mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(), 8);
            }

            // attachAdapter passes maxCellHeight along, so setCellHeight has to run before this
            // point for that value to be anything but -1.
            attachAdapter();

            // Marks the adapter as built; the else branch below then only recomputes sizes and
            // refreshes the rows.
            load = true;
        } else {
            // Repeats the same sizing rules as the first-load branch, so that a change in
            // configuration updates the sizes before the rows are refreshed.
            if (getResources().getBoolean(R.bool.isTablet)) {
                mSize.x = view_utils.getWidthOfPaddedScreen(getActivity());
                int w = getResources().getBoolean(R.bool.isLandscape) ? 85 : 80;
                this.abs_ratio = (double) w / 76.8;

            }

            cellWidth = mSize.x;

            if (getResources().getBoolean(R.bool.isTablet) && !getResources().getBoolean(R.bool.isLandscape)) {
                cellHeight = (int) ((double) mSize.x * abs_ratio) + view_utils.dpToPx(getActivity(), 40);
            } else if (getResources().getBoolean(R.bool.isTablet)
                    && getResources().getBoolean(R.bool.isLandscape)
                    && getResources().getInteger(R.integer.size_class) >= 2) {
                cellHeight = (int) ((double) mSize.x * abs_ratio) - view_utils.dpToPx(getActivity(), 24);
            } else if (getResources().getBoolean(R.bool.isTablet)
                    && getResources().getBoolean(R.bool.isLandscape)
                    && getResources().getInteger(R.integer.size_class) == 1) {
                cellHeight = (int) ((double) mSize.x * abs_ratio) + view_utils.dpToPx(getActivity(), 24);
            } else {
                cellHeight = (int) ((double) mSize.x * abs_ratio) + view_utils.dpToPx(getActivity(), 16);
            }

            if ((getResources().getBoolean(R.bool.isTablet) || getResources().getBoolean(R.bool.isLandscape))
                    && getResources().getInteger(R.integer.size_class) >= 2) {
                mChipWidth = view_utils.dpToPx(getActivity(), 90);
                mChipHeight = view_utils.dpToPx(getActivity(), 124);

                mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(), 8);
                mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(), 8);
                mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(), 8);

            } else if ((getResources().getBoolean(R.bool.isTablet) || getResources().getBoolean(R.bool.isLandscape))
                    && getResources().getInteger(R.integer.size_class) == 1) {
                mChipWidth = view_utils.dpToPx(getActivity(), 75);
                mChipHeight = view_utils.dpToPx(getActivity(), 100);

                mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(), 8);
                mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(), 8);
                mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(), 8);
            } else {
                mChipWidth = view_utils.dpToPx(getActivity(), 58);
                mChipHeight = view_utils.dpToPx(getActivity(), 72);

                mSingleSize = mChipWidth + view_utils.dpToPx(getActivity(), 8);
                mDoubleSize = (mChipWidth * 2) + view_utils.dpToPx(getActivity(), 8);
                mTripleSize = (mChipWidth * 3) + view_utils.dpToPx(getActivity(), 8);
            }
            Log.e("NOTIFYING", "HOME");

            DataStore.get().
                    getLibraryImageGroupStore().
                    setCurrentGroup(
                            DataStore.get().
                                    getLibraryImageGroupStore().
                                    getLibImageGroups().
                                    get(DataStore.get().
                                            gSetLastGroup()));

            // Rebinds the rows of the existing adapter instead of building a new one, so mAdapter
            // must already exist from an earlier load.
            mAdapter.notifyDataSetChanged();
        }

        // After a save, the screen jumps to screen 4 and the flag is cleared. If gotoScreen throws
        // IllegalStateException, the flag stays set, and onResume checks it again.
        if (DataStore.get().did_save) {
            try {
                DataStore.get().mNavCenter.gotoScreen(4);
                DataStore.get().did_save = false;
            } catch (IllegalStateException e) {

            }
        }
    }

    /**
     * Stores 92% of the given height, rounded; an argument of 1000 gives 920.
     */
    public void setCellHeight(int mode) {
        this.maxCellHeight = Math.round((float) mode * 0.92f);
    }

    @Override
    public void attachMaster(fragment_master fm) {
        Manager = fm;
    }

    /**
     * Does nothing while detached from an activity. Otherwise it builds a new adapter, passes it
     * the resources through a weak reference, and sets it on the list.
     */
    public void attachAdapter() {
        if (getActivity() != null) {
            Log.e("ATTACHING", "HOME");
            // The adapter overrides getCount and getView to read rows straight from DataStore, so
            // the ArrayAdapter's own item list stays empty and this id is not used to build rows.
            mAdapter = new home_list_adapter(getActivity(), R.id.listview);
            mAdapter.attach(maxCellHeight, new WeakReference<>(getResources()));
            ((ListView) (selfView.findViewById(R.id.listview))).setAdapter(mAdapter);
        }
    }

    @Override
    public void pageSwitched(int pageIndex) {
        // Page 0 maps to group "i" and any other index to "e".
        String type = pageIndex == 0 ? "i" : "e";

        page = type;
        DataStore.get().gSetLastGroup(page);
        // Pending fetches from the old page are forgotten, so their results no longer match an
        // entry in bitmapReceived.
        mExpecting.clear();

        DataStore.get().
                getLibraryImageGroupStore().
                setCurrentGroup(
                        DataStore.get().
                                getLibraryImageGroupStore().
                                getLibImageGroups().
                                get(DataStore.get().
                                        gSetLastGroup()));

        // The scroll back to the top and the refresh run on the UI thread, whichever thread calls
        // pageSwitched.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ListView) (selfView.findViewById(R.id.listview))).setSelection(0);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 carries a taken photo and request 999 follows a save; any other code is
        // ignored.
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {

                    //actual image received
                    Bitmap bitmap = DataStore.mTakenPhoto;

                    // bcopy goes to the painting processor, while DataStore.mTakenPhoto is cached
                    // and released in the callback. The static photo must be set before this
                    // result arrives.
                    Bitmap bcopy = Bitmap.createBitmap(bitmap);

                    SingletonModel.processPictureForPainting(getActivity(), bcopy, new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {

                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            // The guard lets the callback run even if the photo is already gone;
                            // in that case it skips the JPEG cache step and goes straight to the
                            // launch.
                            if (DataStore.mTakenPhoto != null && !DataStore.mTakenPhoto.isRecycled()) {
                                try {
                                    // Written as JPEG at quality 100 to a fixed file name in the
                                    // image cache folder; a failure is only printed, and the photo
                                    // is still recycled.
                                    DataStore.mTakenPhoto.compress(
                                            Bitmap.CompressFormat.JPEG,
                                            100,
                                            new FileOutputStream(DataStore.get().getCacheManager().imageCachePath + "colourise_temp.jpg")
                                    );
                                    Log.e("[ COLOURISE ]", "temp image cached");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Recycled and set to null so the static field no longer holds the
                                // full-size photo.
                                DataStore.mTakenPhoto.recycle();
                                DataStore.mTakenPhoto = null;
                            }

                            //use this listener to launch new activity for CV result
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(getActivity(), PaintActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }
                    }, ProcessSettings.getMediumSettings());

                }
                break;
            case 999:
                // The jump happens here, but the flag is not cleared; the did_save checks in
                // onResume and onViewCreated clear it after their own jump.
                if (DataStore.get().did_save) {
                    DataStore.get().mNavCenter.gotoScreen(4);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getBarColour() {
        // The bar colour comes from a shared global value, not from any row.
        return global_static_vars.mHeaderColour;
    }

    /**
     * The rows are the images of DataStore's current group, looked up again on each call, so
     * changing the group and calling notifyDataSetChanged is enough to switch the list. attach
     * stores a cell height and a weak reference to the resources.
     */
    private class home_list_adapter extends ArrayAdapter<String> {
        private int mCellHeight;
        private WeakReference<Resources> mResources;

        public home_list_adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public void attach(int cellHeight, WeakReference<Resources> resources) {
            mCellHeight = cellHeight;
            mResources = resources;
        }

        /**
         * Eight swatch slots are filled in order: slot i shows colour i when the palette has more
         * than i colours. With five colours, swatch_0 to swatch_4 are shown and swatch_5 to
         * swatch_7 are made INVISIBLE, which keeps their space in the layout.
         */
        private void populateSwatches(View parent, obj_palette pal) {
            int[] ids = new int[]{
                    R.id.swatch_0,
                    R.id.swatch_1,
                    R.id.swatch_2,
                    R.id.swatch_3,
                    R.id.swatch_4,
                    R.id.swatch_5,
                    R.id.swatch_6,
                    R.id.swatch_7
            };

            int counter = 0;

            for (int i : ids) {
                if (pal.getColours().size() >= counter + 1) {
                    parent.findViewById(i).setVisibility(View.VISIBLE);
                    // mSRGB must be a hex string that Color.parseColor accepts after the added
                    // "#"; an invalid value throws out of this method.
                    parent.findViewById(i).setBackgroundColor(Color.parseColor("#" + pal.getColours().get(counter).mSRGB));
                } else {
                    parent.findViewById(i).setVisibility(View.INVISIBLE);
                }
                counter++;
            }
        }

        /**
         * Shows the promo chips in one of two containers: fewer than four go in the static row,
         * sized to fit exactly, and four or more go in the scrolling row. Each chip is inflated,
         * tinted with its colour, labelled, and given a texture overlay when needed. A chip that
         * fails to build is skipped and the rest are still added.
         */
        private void handlePromoColours(View parent, LinkedList<obj_colour> promos) {
            //fewer than 4 chips go into the static row, otherwise into the scrolling container

            parent.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
            parent.findViewById(R.id.colour_chip_still).setVisibility(View.VISIBLE);

            // The edits go to the live params object of the static row; its height is the chip
            // height plus 8dp in every case.
            ConstraintLayout.LayoutParams layout = ((ConstraintLayout.LayoutParams) parent.findViewById(R.id.colour_chip_still).getLayoutParams());

            layout.height = mChipHeight + view_utils.dpToPx(getActivity(), 8);

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            if (promos.size() < 4) {
                //static
                ((LinearLayout) parent.findViewById(R.id.colour_chip_still)).removeAllViews();

                // The static row width follows the count: one chip uses mSingleSize, two
                // mDoubleSize, three mTripleSize. With no chips, both rows are hidden.
                switch (promos.size()) {
                    case 0:
                        //hide both chip rows
                        parent.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
                        parent.findViewById(
                                R.id.colour_chip_still).setVisibility(View.INVISIBLE);

                        //blank
                        break;
                    case 1:
                        //single
                        layout = ((ConstraintLayout.LayoutParams) parent.findViewById(R.id.colour_chip_still).getLayoutParams());

                        layout.width = mSingleSize;
                        break;
                    case 2:
                        //double
                        layout = ((ConstraintLayout.LayoutParams) parent.findViewById(R.id.colour_chip_still).getLayoutParams());

                        layout.width = mDoubleSize;
                        break;
                    case 3:
                        //triple
                        layout = ((ConstraintLayout.LayoutParams) parent.findViewById(R.id.colour_chip_still).getLayoutParams());

                        layout.width = mTripleSize;
                        break;
                }

                for (obj_colour col : promos) {
                    try {
                        // Each chip gets a fixed size of mChipWidth by mChipHeight, whichever row
                        // it goes into.
                        View inflatedSingle = inflater.inflate(R.layout.inflate_colour_chip, null);

                        inflatedSingle.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));

                        ImageView fill = (ImageView) inflatedSingle.findViewById(R.id.chip_main_image);
                        ImageView overlay = (ImageView) inflatedSingle.findViewById(R.id.chip_spec_image);
                        TextView displaycode = (TextView) inflatedSingle.findViewById(R.id.display_code);

                        // An invalid colour string leaves the chip untinted, but the chip is still
                        // labelled and added.
                        try {
                            fill.setColorFilter(Color.parseColor("#" + col.mSRGB));
                        } catch (Exception e) {

                        }

                        // Light colours get charcoal text and dark colours get white text, so the
                        // code stays readable on the chip.
                        if (col.isLight) {
                            displaycode.setTextColor(getResources().getColor(R.color.charcoal));
                        } else {
                            displaycode.setTextColor(Color.WHITE);
                        }

                        displaycode.setText(col.mDisplayCode);

                        // Only texture colours get the overlay image, sized to the chip.
                        if (col.isTexture()) {
                            new cell_utils().getSpecialtyColour(0, getActivity(), col, overlay, new Point(mChipWidth, mChipHeight), true);
                        }

                        // Tablets in portrait use a 16sp label; other devices keep the size set in
                        // the layout.
                        if (getResources().getBoolean(R.bool.isTablet)
                                && !getResources().getBoolean(R.bool.isLandscape)) {
                            displaycode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                        }

                        ((LinearLayout) parent.findViewById(R.id.colour_chip_still)).addView(inflatedSingle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // With four or more chips, the scrolling row is shown and the static row hidden.
                // The scroll content is cleared first because recycled rows still hold the chips
                // of their last item.
                parent.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
                parent.findViewById(R.id.colour_chip_still).setVisibility(View.INVISIBLE);

                //SCROLLING
                ((LinearLayout) parent.findViewById(R.id.colour_chip_scroll)).removeAllViews();

                for (obj_colour col : promos) {
                    try {
                        View inflatedSingle = inflater.inflate(R.layout.inflate_colour_chip, null);

                        inflatedSingle.setLayoutParams(new ConstraintLayout.LayoutParams(mChipWidth, mChipHeight));

                        ImageView fill = (ImageView) inflatedSingle.findViewById(R.id.chip_main_image);
                        ImageView overlay = (ImageView) inflatedSingle.findViewById(R.id.chip_spec_image);
                        TextView displaycode = (TextView) inflatedSingle.findViewById(R.id.display_code);

                        try {
                            fill.setColorFilter(Color.parseColor("#" + col.mSRGB));
                        } catch (Exception e) {

                        }

                        if (col.isLight) {
                            displaycode.setTextColor(getResources().getColor(R.color.charcoal));
                        } else {
                            displaycode.setTextColor(Color.WHITE);
                        }

                        displaycode.setText(col.mDisplayCode);

                        if (col.isTexture()) {
                            new cell_utils().getSpecialtyColour(0, getActivity(), col, overlay, new Point(mChipWidth, mChipHeight), true);
                        }

                        if (getResources().getBoolean(R.bool.isTablet)
                                && !getResources().getBoolean(R.bool.isLandscape)) {
                            displaycode.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                        }

                        ((LinearLayout) parent.findViewById(R.id.colour_chip_scroll)).addView(inflatedSingle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * If any step of the lookup fails, for example because no current group is set, the list
         * shows zero rows instead of crashing.
         */
        @Override
        public int getCount() {
            //simple count
            int size = 0;
            try {
                size = DataStore.get().
                        getLibraryImageGroupStore().
                        getCurrentGroup().
                        getLibImages().
                        size();
            } catch (Exception e) {
                size = 0;
            }
            return size;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Stays true unless a pending fetch for this item is found and rebound, in which case
            // no new fetch is started.
            boolean update = true;

            // Returns null when the current group has no images.
            if (DataStore.get().
                    getLibraryImageGroupStore().
                    getCurrentGroup().
                    getLibImages().isEmpty()) {
                //return nothing
                return null;
            }

            final obj_library_image item = DataStore.get().
                    getLibraryImageGroupStore().
                    getCurrentGroup().
                    getLibImages().get(position);

            global_static_vars.view_holder holder;

            // A new row gets a view holder, a delayed-loading image view and the row size computed
            // in onViewCreated. A recycled row keeps the size it was given when it was first
            // inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_home_cell, null);

                holder = new global_static_vars.view_holder();

                holder.mLoaderImage = (custom_view_loader_imageview) (convertView.findViewById(R.id.main_image));

                ((custom_view_standard_loader_imageview) holder.mLoaderImage).shouldDelay = true;

                holder.mCellPaintedWith = (TextView) convertView.findViewById(R.id.painted_width);

                holder.mHeader = ((TextView) convertView.findViewById(R.id.img_name));

                convertView.setTag(holder);

                convertView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
            } else {
                // A recycled row has its old image and texts cleared, so the previous item does
                // not show while the new image loads.
                holder = (global_static_vars.view_holder) convertView.getTag();

                holder.mLoaderImage.clearImage();

                holder.mHeader.setText("");
                holder.mCellPaintedWith.setText("");
            }

            //check if favourite
            boolean isFavourite = DataStore.get().
                    getUserFavourites().
                    getFavourites().
                    get(
                            DataStore.get().
                                    gSetLastGroup()).
                    contains(item);

            // Favourites are kept per group key, so the icon is filled only if this item is in the
            // favourites of the current group.
            if (!isFavourite) {
                ((ImageView) convertView.findViewById(R.id.fav_button)).setImageResource(R.drawable.images_favourite_white_open);
            } else {
                ((ImageView) convertView.findViewById(R.id.fav_button)).setImageResource(R.drawable.images_favourite_white_filled);
            }

            // The icon is tinted charcoal over light images and white over dark images.
            if (item.isLight) {
                ((ImageView) convertView.findViewById(R.id.fav_button)).setColorFilter(getResources().getColor(R.color.charcoal), PorterDuff.Mode.SRC_ATOP);
            } else {
                ((ImageView) convertView.findViewById(R.id.fav_button)).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }

            // The item is stored as the button's tag, so the click handler acts on the item the
            // row shows at click time, not on a value captured earlier.
            convertView.findViewById(R.id.fav_button).setTag(item);
            ((ImageView) convertView.findViewById(R.id.fav_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the favourite: the item is added when absent and removed when
                    // present. The button view travels as the "view" extra so onSuccess can swap
                    // its icon; on failure the icon is left unchanged.
                    if (!DataStore.get().
                            getUserFavourites().
                            getFavourites().
                            get(
                                    DataStore.get().
                                            gSetLastGroup()).
                            contains(((obj_interface_favourable) view.getTag()))) {
                        data_favourite_pod callee = data_favourite_pod.initAdd(getActivity(), ((obj_interface_favourable) view.getTag()),
                                DataStore.get().gSetLastGroup());
                        callee.addExtra("view", view);
                        callee.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> data) {
                                ((ImageView) data.get("view")).setImageResource(R.drawable.images_favourite_white_filled);
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        callee.call();
                    } else {
                        data_favourite_pod callee = data_favourite_pod.initRemove(getActivity(), ((obj_interface_favourable) view.getTag()),
                                DataStore.get().gSetLastGroup());
                        callee.addExtra("view", view);
                        callee.setListener(new data_favourite_pod.favourite_listener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> data) {
                                ((ImageView) data.get("view")).setImageResource(R.drawable.images_favourite_white_open);
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                        callee.call();
                    }
                }
            });

            // The holder keeps the position for the row click handler and for rebinding fetches.
            holder.mPosition = position;

            //show palette title, swatches and promo colours in cell
            if (item.getPalette() != null) {
                // The title, swatches and promo chips are set only when the item has a palette.
                holder.mHeader.setText(item.getPalette().getTitle());

                populateSwatches(convertView, item.getPalette());
                //colour chips below
                handlePromoColours(convertView, item.getPromoColours());
            }

            // The painted-with label names the palette found by the top palette relation. Any
            // failure, such as a missing palette or an unknown id, is printed and the label is
            // left blank.
            try {
                holder.mCellPaintedWith.setText(
                        DataStore.get().getLanguageStore().getString(
                                global_language_keys.string_home_label_paintedwith,
                                DataStore.get().getPaletteStore().getPaletteById(item.getPalette().getTopPalRelation()).getTitle()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            final int width;

            if (getResources().getBoolean(R.bool.isTablet)) {
                width = view_utils.getWidthOfPaddedScreen(getActivity());
            } else {
                width = view_utils.getScreenWidth(getActivity());
            }

            // Backslashes in the preview path become underscores to form the cache file name, so
            // "a\b.jpg" becomes "a_b.jpg".
            final String filepath = item.getPreviewPath().replace("\\", "_");

            // The holder's TAG holds the item id, and bitmapReceived uses it to find the matching
            // fetch in mExpecting.
            holder.mGroup = item.getId();
            holder.TAG = item.getId();

            // Rows 0 and 1 skip the check below and start a new fetch on every bind. For other
            // rows, a pending fetch for the same id is moved to this holder instead of being
            // started again, and fetches for that id that have already returned are collected and
            // removed after the loop, since removing during the loop would break the iteration.
            if (position != 0 && position != 1) {
                synchronized (mExpecting) {
                    ArrayList<image_fetch> toRemove = new ArrayList<>();
                    for (image_fetch fetch : mExpecting) {
                        if (fetch.mFetchId.equals(item.getId()) && !fetch.alreadyReturned) {
                            //a pending fetch for this image is rebound to this cell
                            if (fetch.getHolder() != holder) {
                                fetch.setStaticHolder(holder);
                                fetch.setStaticPosition(position);
                                fetch.setStaticCallback(mCallbackRef);
                            }
                            update = false;
                        } else {
                            if (fetch.mFetchId.equals(item.getId()) && fetch.alreadyReturned) {
                                toRemove.add(fetch);
                            }
                        }
                    }

                    for (image_fetch fetch : toRemove) {
                        mExpecting.remove(fetch);
                    }
                }
            }

            // A new fetch is built from the request template, the preview path, this fragment as
            // callback, the holder, the position, the screen size and the cache file path. Its id
            // is then set, it is recorded under the list lock, and it is handed to PostFetch.
            if (update) {
                image_fetch fetch = new image_fetch().
                        Builder().
                        setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s").
                        setCommands(item.getPreviewPath()).
                        setCallback(mCallbackRef).
                        addHolder(holder).
                        setPosition(position).
                        setSize(mSize.x, mSize.y).
                        setFilepath(DataStore.get().getCacheManager().imageCachePath
                                + filepath).create();

                //had object, now store id
                fetch.mFetchId = item.getId();

                synchronized (mExpecting) {
                    try {
                        mExpecting.add(fetch);
                    } catch (IndexOutOfBoundsException e) {

                    }
                }

                new PostFetch(fetch);
            }

            // A row tap clears any loaded project, records the row position and its top offset for
            // onResume, places the row's image in the shared data bundle under "image", and opens
            // activity_home_colourise. The position comes from the tag, so a recycled row opens
            // the item it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //reset project
                    DataStore.get().mProjectLoad = null;

                    lastCell = ((global_static_vars.view_holder) view.getTag()).mPosition;
                    lastY = (int) view.getY();

                    HashMap<String, Object> data = new HashMap<>();

                    data.put("image", DataStore.get().
                            getLibraryImageGroupStore().
                            getCurrentGroup().
                            getLibImages().
                            get(((global_static_vars.view_holder) view.getTag()).mPosition));

                    DataStore.get().mDataBundle = data;
                    DataStore.get().mNavCenter.stillInApp = true;

                    Intent intent = new Intent(getActivity(), activity_home_colourise.class);

                    getActivity().startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Finds the last pending fetch whose id matches the holder's TAG and removes it, then passes
     * the bitmap to UIPasser with an empty reload callback. When the fragment is detached, the
     * entry is still removed but the bitmap is not shown.
     */
    @Override
    public void bitmapReceived(global_static_vars.view_holder holder, Bitmap bitmap) {
        synchronized (mExpecting) {
            image_fetch sync = null;
            for (image_fetch fetch : mExpecting) {
                if (fetch.mFetchId.equals(holder.TAG.toString())) {
                    sync = fetch;
                }
            }
            if (sync != null) {
                mExpecting.remove(sync);
            }

            if (getActivity() != null) {
                UIPasser passer = new UIPasser(getActivity(), holder, bitmap);
                passer.setCallback(new reload_required() {
                    @Override
                    public void reload() {

                    }
                });
                passer.execute();
            }
        }
    }

    /**
     * Clears pending fetches, applies the language direction again, removes the adapter from the
     * list, reselects the last group and builds a fresh adapter.
     */
    @Override
    public void softReset() {
        Log.e("HOME", "SOFT RESET");
        mExpecting.clear();
        boolean rtl = DataStore.get().getManifestStore().getCurrentLanguage().isRtl();
        selfView.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        ((ListView) (selfView.findViewById(R.id.listview))).setAdapter(null);
        DataStore.get().
                getLibraryImageGroupStore().
                setCurrentGroup(
                        DataStore.get().
                                getLibraryImageGroupStore().
                                getLibImageGroups().
                                get(DataStore.get().
                                        gSetLastGroup()));
        load = false;
        attachAdapter();
    }

    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    @Override
    public boolean shiftSegmentUpward() {
        return true;
    }

    @Override
    public String getHeader() {
        // A single space, not an empty string, is the header text for this screen.
        return " ";
    }

    /**
     * HS3 results need no handling on this screen.
     */
    @Override
    public void HS3Received(int position, HS3Render.HS3 hs3) {

    }

    @Override
    public void HS3DownloadError(int position) {
    }

    @Override
    public Integer getAdditionalButton() {
        // The extra bar button on this screen is the share icon, and a short press starts the
        // share.
        return R.drawable.spectrum_images_drawable_share_icon;
    }

    /**
     * On the UI thread, hides the favourite button in the first visible row, copies that row's
     * drawing cache into tempImage, then shows the button again and turns on the loader. A
     * background thread builds the share file, and the chooser then opens on the UI thread. If the
     * capture throws, for example when the list has no child, only the loader is turned off.
     */
    @Override
    public void barButtonShortPressed(View view) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((ListView) (selfView.findViewById(R.id.listview))).getChildAt(0).findViewById(R.id.fav_button).setVisibility(View.GONE);
                } catch (Exception e) {

                }
                try {
                    ((ListView) (selfView.findViewById(R.id.listview))).getChildAt(0).buildDrawingCache();
                    // The bitmap is created before the drawing cache is destroyed, so tempImage
                    // does not depend on the cache afterwards.
                    tempImage = Bitmap.createBitmap(((ListView) (selfView.findViewById(R.id.listview))).getChildAt(0).getDrawingCache());
                    ((ListView) (selfView.findViewById(R.id.listview))).getChildAt(0).destroyDrawingCache();

                    try {
                        ((ListView) (selfView.findViewById(R.id.listview))).getChildAt(0).findViewById(R.id.fav_button).setVisibility(View.VISIBLE);
                    } catch (Exception e) {

                    }

                    //open share nav...

                    DataStore.get().mNavCenter.showLoader(true);

                    // The share file is generated off the UI thread; its callback posts back to
                    // the UI thread to hide the loader and start the chooser.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            data_redesign_share_engine.generate_plugin_share(getActivity(), tempImage, new data_redesign_share_engine.share_callback() {
                                @Override
                                public void shared(final String file) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DataStore.get().mNavCenter.showLoader(false);

                                            Intent share = new Intent(Intent.ACTION_SEND);
                                            share.setType("image/jpeg");

                                            if (Build.VERSION.SDK_INT > 23) {
                                                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", new File(file)));
                                            } else {
                                                share.putExtra(
                                                        Intent.EXTRA_STREAM,
                                                        Uri.fromFile(
                                                                new File(file)
                                                        )
                                                );
                                            }
                                            getActivity().startActivity(Intent.createChooser(share, "Share Image"));
                                        }
                                    });
                                }
                            });
                        }
                    }).start();

                } catch (Exception e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DataStore.get().mNavCenter.showLoader(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean barButtonLongPressed(View view) {
        // Returning false leaves a long press unconsumed.
        return false;
    }

    /**
     * Number of fetches still pending; the lock here is the fragment itself.
     */
    private synchronized int getSizeOfExpected() {
        return mExpecting.size();
    }

    @Override
    public void onResume() {
        super.onResume();

        //general flush on resume
        DataStore.get().mDataBundle = new HashMap<>();

        //then check if must launch
        if (DataStore.get().did_save) {
            //launch project
            try {
                // A save made elsewhere takes priority over restoring the scroll position; if
                // gotoScreen throws IllegalStateException, it is printed and did_save stays true.
                DataStore.get().mNavCenter.gotoScreen(4);
                DataStore.get().did_save = false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            //if was last cell selected, focus
            if (lastCell != -1) {
                // The last tapped row is restored at its old top offset through a Handler post 10
                // ms later, not run at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ListView) (selfView.findViewById(R.id.listview))).setSelectionFromTop(lastCell, lastY);
                    }
                }, 10);
            }
        }
    }

    /**
     * Starts at -1, so the first onCreateView does not compare orientations.
     */
    private int rotation = -1;
}
