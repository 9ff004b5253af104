/*
 * Displays one paint project as a ListView of typed rows. The list opens with a status bar. Each
 * image then gets a numbered header with colour chips, followed by title, colour, estimate and
 * product rows for each of its areas. Shopping-list and dealer rows close the list. setupData
 * turns mProjectStatic and shopping-list lookups into project_details_bundle rows, and
 * project_details_adapter inflates and fills a layout for each row type. The listener set in init
 * saves the tapped row in static m_return_values before leaving, so setupData can scroll back to
 * it. Edits, renames and deletions end in a refetch of the project and a rebuild of every row.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_cache.aggressive_cache;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_custom_views.custom_view_standard_loader_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_data.data_product_wizard;
import com.norretix.colourdesign.package_data.data_project_store;
import com.norretix.colourdesign.package_data.data_redesign_share_engine;
import com.norretix.colourdesign.package_data.data_shopping_list_store;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_interfaces.bitmap_key_callback;
import com.norretix.colourdesign.package_interfaces.reload_required;
import com.norretix.colourdesign.package_network.bitmap_callback;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_objects.extra_objs.project_details_bundle;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_utils.array_utils;
import com.norretix.colourdesign.package_utils.bitmap_utils;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.file_utils;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reaches its host fragment_master through Manager after attachMaster. It implements
 * bar_button_listener for the header bar's extra button, and reload_required so the adapter's
 * dialogs can ask it to refetch and rebuild. Several fields are static so the static nested
 * adapters and background callbacks can read them. Their values therefore outlive any single
 * instance of the fragment.
 */
public class fragment_project_details extends extended_fragment implements bar_button_listener, reload_required {
    /**
     * Filled from the default display in onCreateView. setupData uses its x as the header image
     * width when the device is not in landscape.
     */
    private Point mScreenSize = new Point();
    /**
     * Navigation host, null until attachMaster runs. It is used for gotoFragment, goBack and the
     * shared data bundle.
     */
    private fragment_master Manager;
    /**
     * Ids of the chip containers inside the header cell. getView picks one by the number of
     * top-level areas: single for 1, two for 2, three for 3, and the scrolling multi-chip list for
     * more than 3.
     */
    private static int dual_chip_layout = R.id.two_chip_parent, multi_chip_layout = R.id.multi_chip_parent, single_chip_layout = R.id.single_chip_parent, tri_chip_layout = R.id.three_chip_parent;
    /**
     * Both are set in init. mScreenWidth is the padded screen width and mCellWidth is 90 percent
     * of it, so 1080 px gives 972 px. numberBitmap scales its markers by mScreenWidth, and area
     * colour textures are tiled to that width. related_product_adapter sizes its cards with
     * mCellWidth.
     */
    private static int mCellWidth, mScreenWidth;
    /**
     * The project being shown. Callers set it before the view appears. The refetch callbacks in
     * onViewCreated, reload and the rename dialog replace it with the fetched copy. setupData
     * leaves the screen when it is null or has no images.
     */
    public obj_project mProjectStatic;
    /**
     * mYOffset is the pixel top of the tapped or first visible row, and jumpto_static is the list
     * position to restore. setupData passes both to setSelectionFromTop and then sets them back to
     * zero.
     */
    private static int mYOffset, jumpto_static;
    /**
     * Project id used for the refetch in onViewCreated when mProjectStatic is null.
     */
    public String mProjectStaticId;
    private static project_details_bundle mRemovedBundle;
    private View mSelfView;
    private ListView mListView;
    /**
     * Set when an editor or painting activity is launched from a row. The next onViewCreated turns
     * it into refresh, so the edited project is fetched again.
     */
    private static boolean off_to_edit;
    /**
     * refresh makes onViewCreated refetch before building rows; it is cleared as soon as the fetch
     * is issued. share_fired is set by the image share option. It makes the onResume that follows
     * the share chooser skip its reload once.
     */
    public static boolean refresh, share_fired;
    /**
     * Row to scroll back to after returning from another screen, saved as its type plus its image
     * and area. setupData consumes it once and sets it to null. onCreateView also drops it while
     * this instance has not built its rows.
     */
    private static project_details_bundle m_return_values;
    private project_details_adapter mAdapter;
    private ArrayList<project_details_bundle> mData;
    /**
     * Copy of the tapped area row, kept in a static so the background thread started by the click
     * listener can read it.
     */
    private static project_details_bundle current_bundle;
    /**
     * Image and area of the row being edited. The launch callbacks read them once a download or
     * image processing finishes.
     */
    private obj_project.obj_project_img_area mTempArea;
    private obj_project.obj_project_img mTempImage;
    /**
     * Folder of numbered header thumbnails, named <image id>.jpg. It is deleted and recreated in
     * onCreateView and before each edit launch. Thumbnails are then redrawn with the current
     * colours and numbers.
     */
    public static String mTempFilepath;
    /**
     * Maps an image's index in mProjectStatic.mImages to the list position of its header row.
     * Example: status is row 0, so image 0 maps to 1. If that image has two areas of four rows
     * each plus a spacer row, image 1 maps to 1 + 1 + 8 + 1 = 11.
     */
    private SparseIntArray mAutoScrollKeys = new SparseIntArray();
    /**
     * Image index to scroll to when setupData finishes, looked up in mAutoScrollKeys. -1 means no
     * scroll. A matched return target resets it to -1.
     */
    public int mAutoScoll = -1;
    /**
     * Options of the bar button's bottom sheet. Index 0 opens dealer assignment and index 1
     * renames the project in barButtonShortPressed. The array is built when the fragment object is
     * created, so it holds the language store's strings from that moment.
     */
    private String[] strings = new String[]
            {
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_assign_dealer),
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_project_rename)
            };

    /**
     * Project id captured before the cached project list is rebuilt. It is used to pick the same
     * project out of the rebuilt store.
     */
    private String reload_id = "-1";
    /**
     * Whether setupData has run for this instance. init builds rows only while it is false.
     * onResume starts a full reload only once it is true.
     */
    private boolean loaded = false;

    /**
     * Prepares an empty thumbnail folder and reads the screen size before onViewCreated builds any
     * rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mSelfView = setupFragment(R.layout.fragment_layout_project_details, inflater);
        mListView = (ListView) getView().findViewById(R.id.main_list);
        mTempFilepath = getActivity().getFilesDir() + "/projects_temp/";
        // The folder is deleted here and recreated below. Every numbered header is therefore
        // regenerated on each view creation rather than reused from a previous visit.
        File f = new File(mTempFilepath);
        if (f.exists()) {
            file_utils.deleteDirectory(f);
        }
        // m_return_values is static, so a fresh instance must not jump to a row saved by an
        // earlier one.
        if (!loaded) {
            m_return_values = null;
        }
        f.mkdir();
        // Only the x value is used, as the adapter width in portrait.
        getActivity().getWindowManager().getDefaultDisplay().getSize(mScreenSize);
        // The forwarded project id is cleared once this screen opens; onResume does the same.
        if (!DataStore.get().mForwardProjectId.equals("")) {
            DataStore.get().mForwardProjectId = "";
        }
        return getView();
    }

    /**
     * Frees the photo and painting-model memory left by earlier screens. It then either refetches
     * the project (after an edit or when refresh was set) or builds rows from the project already
     * held. Every path clears the shopping list store before init runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        // Calling recycle on a null photo throws, and the catch still clears the reference. Both
        // cases therefore end with mTakenPhoto null.
        try {
            DataStore.mTakenPhoto.recycle();
            DataStore.mTakenPhoto = null;
        } catch (Exception e) {
            DataStore.mTakenPhoto = null;
        }
        // Releases SingletonModel slots 0, 1 and 2, then clears the model. Failures in clear are
        // ignored.
        SingletonModel.attemptRecycle(0, true);
        SingletonModel.attemptRecycle(1, true);
        SingletonModel.attemptRecycle(2, true);
        try {
            SingletonModel.clear();
        } catch (Exception e) {
        }
        // Garbage-collection hint after releasing the bitmaps above.
        System.gc();
        // Coming back from an editor launched from a row turns into a refetch. off_to_edit is
        // cleared so this happens once per launch.
        if (off_to_edit) {
            refresh = true;
            off_to_edit = false;
        }
        // Logged-in users refetch from the server and others from disk, keyed by the held
        // project's id or by mProjectStaticId. The callback may arrive off the UI thread. When the
        // activity is attached, init is posted to the UI thread. When it is detached, init is
        // tried directly and any failure is swallowed.
        if (refresh) {
            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                data_online_project_handler.reload_projects_with_id(mProjectStatic != null ? mProjectStatic.mProjectId : mProjectStaticId, true, new data_project_store.project_fetcher_callback() {
                    @Override
                    public void projectFetched(obj_project found) {
                        mProjectStatic = found;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataStore.get().getShoppingListStore().clearOut();
                                    init();
                                }
                            });
                        } else {
                            try {
                                DataStore.get().getShoppingListStore().clearOut();
                                init();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } else {
                DataStore.get().getProjectStore().getProjectFromDisk(mProjectStatic != null ? mProjectStatic.mProjectId : mProjectStaticId, new data_project_store.project_fetcher_callback() {
                    @Override
                    public void projectFetched(obj_project found) {
                        mProjectStatic = found;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataStore.get().getShoppingListStore().clearOut();
                                    init();
                                }
                            });
                        } else {
                            try {
                                DataStore.get().getShoppingListStore().clearOut();
                                init();
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
            // Cleared right after the fetch is issued, before its callback runs.
            refresh = false;
        } else {
            try {
                DataStore.get().getShoppingListStore().clearOut();
            } catch (Exception e) {
            }
            init();
        }
    }

    /**
     * Hides the loader, builds rows on the first call only, computes the widths and installs the
     * row click listener. It posts the loader change to the UI thread itself, but getActivity must
     * be non-null when it is called.
     */
    public void init() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DataStore.get().mNavCenter.showLoader(false);
            }
        });
        // loaded stops a second init from rebuilding rows. Later rebuilds call setupData directly,
        // from reload and the rename flow.
        if (!loaded) {
            setupData();
            mAdapter.notifyDataSetChanged();
            loaded = true;
        }
        mScreenWidth = (int) (view_utils.getWidthOfPaddedScreen(getActivity()));
        mCellWidth = (int) (mScreenWidth * 0.90F);
        // Dispatches on the tapped row's type. Header, title, product, slider, status and
        // selected-dealer rows are ignored here; some of them carry their own buttons, which are
        // set up in getView.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final project_details_bundle current = mData.get(position);
                // The row's top offset is saved so the list can return to the same pixel position
                // when this screen is rebuilt.
                mYOffset = (int) view.getY();
                switch (current.bundle_type) {
                    case "header_image":
                        break;
                    case "area_title":
                        break;
                    // Both the tap-to-colourise row and an area colour row open an editor. The
                    // work moves to a new thread because it reads mask files and decodes the full
                    // image. Every branch wipes the thumbnail folder and hands the project, image
                    // and area over through DataStore fields. off_to_edit is set once the activity
                    // has been started.
                    case "area_edit":
                    case "area_colour":
                        DataStore.get().mNavCenter.showLoader(true);
                        fragment_project_details.current_bundle = current;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The return target is stored as an area_colour row for this image
                                // and area. Coming back then scrolls to that area's colour row
                                // when one exists.
                                m_return_values = project_details_bundle.initWithData("area_colour", fragment_project_details.current_bundle.m_image, fragment_project_details.current_bundle.m_area);
                                mTempImage = fragment_project_details.current_bundle.m_image;
                                mTempArea = fragment_project_details.current_bundle.m_area;
                                // Inspirational images open activity_home_colourise. Other images
                                // are first processed by SingletonModel and then open
                                // PaintActivity.
                                if (mTempImage.mInspirational) {
                                    if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                        // A logged-in user needs the HS3 file on disk. When it is
                                        // missing, cms_calls.getProjectHs3 fetches it, and the
                                        // launch happens in the fetch callback on the UI thread.
                                        File chk = new File(mTempImage.mHS3Path);
                                        if (chk.exists()) {
                                            // The editor's inputs are set in DataStore before
                                            // startActivity, and mDataBundle starts as a new empty
                                            // map.
                                            DataStore.get().mDataBundle = new HashMap<>();
                                            DataStore.get().mProjectLoad = mProjectStatic;
                                            DataStore.get().mImageLoad = mTempImage;
                                            DataStore.get().mAreaLoad = mTempArea;
                                            DataStore.get().mEditing = true;
                                            File f = new File(mTempFilepath);
                                            if (f.exists()) {
                                                file_utils.deleteDirectory(f);
                                            }
                                            f.mkdir();
                                            DataStore.get().mNavCenter.stillInApp = true;
                                            Intent intent = new Intent(getActivity(), activity_home_colourise.class);
                                            getActivity().startActivity(intent);
                                            off_to_edit = true;
                                        } else {
                                            new cms_calls.getProjectHs3(mProjectStatic.mProjectId, mTempImage.mId, mTempImage.mHS3Path, new cms_calls.fetched() {
                                                @Override
                                                public void returned() {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DataStore.get().mDataBundle = new HashMap<>();
                                                            DataStore.get().mNavCenter.showLoader(false);
                                                            DataStore.get().mProjectLoad = mProjectStatic;
                                                            DataStore.get().mImageLoad = mTempImage;
                                                            DataStore.get().mAreaLoad = mTempArea;
                                                            DataStore.get().mEditing = true;
                                                            File f = new File(mTempFilepath);
                                                            if (f.exists()) {
                                                                file_utils.deleteDirectory(f);
                                                            }
                                                            f.mkdir();
                                                            Intent intent = new Intent(getActivity(), activity_home_colourise.class);
                                                            getActivity().startActivity(intent);
                                                            off_to_edit = true;
                                                        }
                                                    });
                                                }
                                            }).fetch();
                                        }
                                    } else {
                                        // Without a session, the editor starts without checking
                                        // for the HS3 file.
                                        DataStore.get().mDataBundle = new HashMap<>();
                                        DataStore.get().mProjectLoad = mProjectStatic;
                                        DataStore.get().mImageLoad = mTempImage;
                                        DataStore.get().mAreaLoad = mTempArea;
                                        DataStore.get().mEditing = true;
                                        File f = new File(mTempFilepath);
                                        if (f.exists()) {
                                            file_utils.deleteDirectory(f);
                                        }
                                        f.mkdir();
                                        Intent intent = new Intent(getActivity(), activity_home_colourise.class);
                                        getActivity().startActivity(intent);
                                        off_to_edit = true;
                                    }
                                } else {
                                    // mEndUserAdding is set before the branches below, so it is
                                    // already true in every launch path.
                                    DataStore.get().mEndUserAdding = true;
                                    if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                        // Both the unmodified photo and its mask JSON must exist
                                        // locally. Otherwise cms_calls.projectImageGetDetails runs
                                        // first, and processing starts in its callback.
                                        File chk1 = new File(mTempImage.mUnmoddedPath);
                                        File chk2 = new File(mTempImage.mMaskDataPath);
                                        if (chk1.exists() && chk2.exists()) {
                                            DataStore.get().mNavCenter.showLoader(true);
                                            try {
                                                // The mask file holds a "mask" object with width,
                                                // height, and two JSON arrays under the keys "0" and
                                                // "1". These arrays are converted to int arrays for
                                                // mask_headers and mask_lengths. A missing or
                                                // malformed file is ignored, which leaves the
                                                // image's previous mask fields in place.
                                                String mask_contents = file_utils.readFromFile(mTempImage.mMaskDataPath);
                                                JSONObject jdata = new JSONObject(mask_contents).getJSONObject("mask");
                                                mTempImage.mask_width = jdata.getInt("width");
                                                mTempImage.mask_height = jdata.getInt("height");
                                                mTempImage.mask_headers = array_utils.convertJsonToInt(jdata.getJSONArray("0"));
                                                mTempImage.mask_lengths = array_utils.convertJsonToInt(jdata.getJSONArray("1"));
                                            } catch (Exception e) {
                                            }
                                            File f = new File(mTempFilepath);
                                            if (f.exists()) {
                                                file_utils.deleteDirectory(f);
                                            }
                                            f.mkdir();
                                            DataStore.get().mEndUserLoadProject = mProjectStatic;
                                            DataStore.get().mEndUserLoadImage = mTempImage;
                                            DataStore.get().mEndUserLoadArea = mTempArea;
                                            // decodeFile returns null when the file cannot be
                                            // read. Processing uses
                                            // ProcessSettings.getMediumSettings. On completion the
                                            // listener hops to the UI thread to hide the loader
                                            // and start PaintActivity; the pre-processing hook is
                                            // empty.
                                            SingletonModel.processPictureForPainting(getActivity(), BitmapFactory.decodeFile(mTempImage.mUnmoddedPath), new ImageProcessedForPaintingListener() {
                                                @Override
                                                public void preImageProcessingForPainting() {
                                                }
                                                @Override
                                                public void onImageProcessedForPainting() {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DataStore.get().mNavCenter.showLoader(false);
                                                            Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                            getActivity().startActivity(intent);
                                                            off_to_edit = true;
                                                        }
                                                    });
                                                }
                                            }, ProcessSettings.getMediumSettings());
                                        } else {
                                            DataStore.get().mNavCenter.showLoader(true);
                                            File fil = new File(mTempFilepath);
                                            if (fil.exists()) {
                                                file_utils.deleteDirectory(fil);
                                            }
                                            fil.mkdir();
                                            // This branch does not parse the mask file. mTempImage
                                            // itself is passed to the details call, and the
                                            // DataStore handoff and image processing run on the UI
                                            // thread when the call returns.
                                            new cms_calls.projectImageGetDetails(mProjectStatic.mProjectId, mTempImage.mId, mTempImage, new cms_calls.fetched() {
                                                @Override
                                                public void returned() {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DataStore.get().mEndUserLoadProject = mProjectStatic;
                                                            DataStore.get().mEndUserLoadImage = mTempImage;
                                                            DataStore.get().mEndUserLoadArea = mTempArea;
                                                            SingletonModel.processPictureForPainting(getActivity(), BitmapFactory.decodeFile(mTempImage.mUnmoddedPath), new ImageProcessedForPaintingListener() {
                                                                @Override
                                                                public void preImageProcessingForPainting() {
                                                                }
                                                                @Override
                                                                public void onImageProcessedForPainting() {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            DataStore.get().mNavCenter.showLoader(false);
                                                                            Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                                            getActivity().startActivity(intent);
                                                                            off_to_edit = true;
                                                                        }
                                                                    });
                                                                }
                                                            }, ProcessSettings.getMediumSettings());
                                                        }
                                                    });
                                                }
                                            }).fetch();
                                        }
                                    } else {
                                        // Without a session, the mask and photo are read straight
                                        // from disk with no existence check. A failed parse is
                                        // swallowed as above.
                                        DataStore.get().mNavCenter.showLoader(true);
                                        try {
                                            String mask_contents = file_utils.readFromFile(mTempImage.mMaskDataPath);
                                            JSONObject jdata = new JSONObject(mask_contents).getJSONObject("mask");
                                            mTempImage.mask_width = jdata.getInt("width");
                                            mTempImage.mask_height = jdata.getInt("height");
                                            mTempImage.mask_headers = array_utils.convertJsonToInt(jdata.getJSONArray("0"));
                                            mTempImage.mask_lengths = array_utils.convertJsonToInt(jdata.getJSONArray("1"));
                                        } catch (Exception e) {
                                        }
                                        File f = new File(mTempFilepath);
                                        if (f.exists()) {
                                            file_utils.deleteDirectory(f);
                                        }
                                        f.mkdir();
                                        DataStore.get().mEndUserLoadProject = mProjectStatic;
                                        DataStore.get().mEndUserLoadImage = mTempImage;
                                        DataStore.get().mEndUserLoadArea = mTempArea;
                                        SingletonModel.processPictureForPainting(getActivity(), BitmapFactory.decodeFile(mTempImage.mUnmoddedPath), new ImageProcessedForPaintingListener() {
                                            @Override
                                            public void preImageProcessingForPainting() {
                                            }
                                            @Override
                                            public void onImageProcessedForPainting() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DataStore.get().mNavCenter.showLoader(false);
                                                        Intent intent = new Intent(getActivity(), PaintActivity.class);
                                                        getActivity().startActivity(intent);
                                                        off_to_edit = true;
                                                    }
                                                });
                                            }
                                        }, ProcessSettings.getMediumSettings());
                                    }
                                }
                            }
                        }).start();
                        break;
                    case "area_products":
                        break;
                    case "area_products_slider":
                        break;
                    case "area_calculate":
                        // Opens the area estimate screen for this image and area, saving the row
                        // so the list returns to it.
                        m_return_values = project_details_bundle.initWithData("area_calculate", current.m_image, current.m_area);
                        fragment_estimate_area fe = new fragment_estimate_area();
                        fe.mProject = mProjectStatic;
                        fe.mImage = current.m_image;
                        fe.mArea = current.m_area;
                        Manager.gotoFragment(fe, R.id.fragment_holder);
                        break;
                    // Builds the product selection bundle for this area, then opens either the
                    // product wizard or the plain product list.
                    case "area_add_products":
                        HashMap<String, Object> stored = new HashMap<>();
                        // If the colour's product list for this group is empty but product ids are
                        // known, the list is first filled from the product store. allow repeats
                        // the same step.
                        if (current.m_area.getColour().getCompatibleProducts(current.m_image.mImageGroup).isEmpty() && !current.m_area.getColour().getCompatibleProductIds(current.m_image.mImageGroup).isEmpty()) {
                            for (String prodId : current.m_area.getColour().getCompatibleProductIds(current.m_image.mImageGroup)) {
                                current.m_area.getColour().mCompatibleProducts.get(current.m_image.mImageGroup).add(DataStore.get().getProductStore().getProductById(prodId));
                            }
                        }
                        // A clone of the product list is stored, so the next screen gets its own
                        // list object. "info" holds the project, image and area ids in that order.
                        stored.put("products", current.m_area.getColour().getCompatibleProducts(current.m_image.mImageGroup).clone());
                        stored.put("group", current.m_image.mImageGroup);
                        stored.put("area", current.m_area);
                        String[] identifiers = new String[]{mProjectStatic.mProjectId, current.m_image.mId, current.m_area.a_id};
                        stored.put("info", identifiers);
                        m_return_values = project_details_bundle.initWithData("area_add_products", current.m_image, current.m_area);
                        // The wizard runs when the manifest enables it and mEmptyOverride is not
                        // set for this image group. Only the group's first question is checked,
                        // keeping each attribute that has at least one product in the product
                        // store. Example: if only B of attributes A, B and C has products,
                        // possible = [B]. The wizard then opens, provided the colour also has
                        // products or product ids.
                        if (DataStore.get().getManifestStore().getCurrentManifest().productWizardEnabled() && !DataStore.get().mProductWizard.mEmptyOverride.get(current.m_image.mImageGroup)) {
                            ArrayList<data_product_wizard.product_wizard_attribute> possible = new ArrayList<>();
                            Integer q_id = DataStore.get().mProductWizard.mQuestionGroups.get(current.m_image.mImageGroup).get(0);
                            for (data_product_wizard.product_wizard_attribute attr : DataStore.get().mProductWizard.mQuestions.get(q_id).Attributes) {
                                java.util.List<obj_product> result = DataStore.get().getProductStore().getPossiblesForQuestion("" + DataStore.get().mProductWizard.mQuestions.get(q_id).mAttributeId, "" + attr.mId);
                                if (result.size() > 0) {
                                    possible.add(attr);
                                }
                            }
                            if (!possible.isEmpty() && (!current.m_area.getColour().getCompatibleProducts(current.m_image.mImageGroup).isEmpty() || !current.m_area.getColour().getCompatibleProductIds(current.m_image.mImageGroup).isEmpty())) {
                                Log.e("Creating", "Looping at init");
                                Manager.setDataBundle(stored);
                                fragment_product_wizard pr = fragment_product_wizard.initWithArea(current.m_area);
                                // The wizard gets the full project image, decoded, as its header
                                // picture.
                                pr.mHeaderMap = BitmapFactory.decodeFile(current.m_image.mFullPath);
                                Manager.gotoFragment(pr, R.id.fragment_holder);
                            } else {
                                // Falls back to the product list when no wizard attribute has
                                // products. allow shows a message and blocks navigation when no
                                // brand in the group offers a compatible product.
                                if (allow(current.m_area.getColour(), current.m_image.mImageGroup)) {
                                    // The product list receives "adding" set to true, the area's
                                    // colour id and the image group. The fragment also gets the
                                    // group through overrideGroup, and single is set to true.
                                    stored.put("adding", Boolean.valueOf(true));
                                    stored.put("colour", current.m_area.colourid);
                                    stored.put("intext", current.m_image.mImageGroup);
                                    Manager.setDataBundle(stored);
                                    fragment_products prods = new fragment_products();
                                    prods.overrideGroup = current.m_image.mImageGroup;
                                    prods.single = true;
                                    Manager.gotoFragment(prods, R.id.fragment_holder);
                                }
                            }
                        } else {
                            // Same fallback as above, used when the wizard is disabled or
                            // overridden for this group.
                            if (allow(current.m_area.getColour(), current.m_image.mImageGroup)) {
                                stored.put("adding", Boolean.valueOf(true));
                                stored.put("colour", current.m_area.colourid);
                                stored.put("intext", current.m_image.mImageGroup);
                                Manager.setDataBundle(stored);
                                fragment_products prods = new fragment_products();
                                prods.overrideGroup = current.m_image.mImageGroup;
                                prods.single = true;
                                Manager.gotoFragment(prods, R.id.fragment_holder);
                            }
                        }
                        break;
                    case "status":
                        break;
                    case "assign_dealer":
                        // Both dealer rows open the dealer screen with forcedLock set. On return,
                        // the saved target makes setupData jump to the last row, in the dealer
                        // section.
                        m_return_values = project_details_bundle.initWithData("assign_dealer", null, null);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment_dealer fd = new fragment_dealer();
                                fd.forcedLock = true;
                                fd.mProject = mProjectStatic;
                                Manager.gotoFragment(fd, R.id.fragment_holder);
                            }
                        });
                        break;
                    case "change_dealer":
                        m_return_values = project_details_bundle.initWithData("change_dealer", null, null);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment_dealer fd = new fragment_dealer();
                                fd.forcedLock = true;
                                fd.mProject = mProjectStatic;
                                Manager.gotoFragment(fd, R.id.fragment_holder);
                            }
                        });
                        break;
                    case "selected_dealer":
                        break;
                    case "selected_dealer_text":
                        break;
                    case "shopping_list":
                        // Adds a "keys" list with one (project id, project name) pair to the
                        // manager's existing data bundle. It then opens the shopping list for this
                        // project with force_back set.
                        HashMap<String, Object> stored_sl = Manager.getDataBundle();
                        ArrayList<dual_container<String, String>> to_store_sl = new ArrayList<>();
                        to_store_sl.add(new dual_container<String, String>(mProjectStatic.mProjectId, mProjectStatic.mProjectName));
                        stored_sl.put("keys", to_store_sl);
                        Manager.setDataBundle(stored_sl);
                        fragment_shopping_list fsl = new fragment_shopping_list();
                        fsl.force_back = true;
                        fsl.mProject = mProjectStatic;
                        Manager.gotoFragment(fsl, R.id.fragment_holder);
                        break;
                }
            }
        });
    }

    @Override
    public void attachMaster(fragment_master fm) {
        this.Manager = fm;
    }

    @Override
    public Integer getAdditionalButton() {
        return R.drawable.images_new_icon_ellipses_larger_2;
    }

    @Override
    public int getBarColour() {
        return global_static_vars.mHeaderColourSolid;
    }

    @Override
    public String getHeader() {
        // Returns the project name when a project is held. Otherwise it returns the forwarded
        // project name, or an empty header when that is null or empty.
        return (mProjectStatic == null ? (DataStore.get().mForwardProjectName == null || DataStore.get().mForwardProjectName.equals("") ? "" : DataStore.get().mForwardProjectName) : mProjectStatic.mProjectName);
    }

    /**
     * Rebuilds the adapter and the full row list from mProjectStatic, attaches it to the list,
     * then restores the scroll position. init calls it the first time; reload and the rename flow
     * call it directly afterwards.
     */
    private void setupData() {
        Log.e("DATA SETUP", "Initialising data...");
        mAdapter = new project_details_adapter();
        // Landscape layouts use the padded width; otherwise the raw display width sizes the header
        // images.
        if (getResources().getBoolean(R.bool.isLandscape)) {
            mAdapter.mWidth = view_utils.getWidthOfPaddedScreen(getActivity());
        } else {
            mAdapter.mWidth = mScreenSize.x;
        }
        // mReloader lets the adapter's dialogs call reload on this fragment.
        mAdapter.mReloader = this;
        mAdapter.Manager = Manager;
        mAdapter.mProject = mProjectStatic;
        // With no project, or a project without images, there is nothing to show, so the screen
        // goes back to the previous one.
        if (mProjectStatic == null) {
            if (Manager != null) {
                Manager.goBack(R.id.fragment_holder);
            }
            return;
        }
        mAdapter.mProjectId = mProjectStatic.mProjectId;
        mAdapter.mActivity = getActivity();
        mData = new ArrayList<>();
        if (mProjectStatic.mImages.isEmpty()) {
            if (Manager != null) {
                Manager.goBack(R.id.fragment_holder);
            }
            return;
        }
        // Row order: status first. Each image then gets a header, a tap-to-colourise row when it
        // has no areas, the rows of each top-level area, and a spacer. The shopping list and
        // dealer rows come last.
        mData.add(project_details_bundle.initWithData("status", null, null));
        int key_index = 0;
        for (obj_project.obj_project_img img : mProjectStatic.mImages) {
            // Records this image's header position before adding the header, since mData.size() is
            // the index the header is about to take.
            mAutoScrollKeys.put(key_index, mData.size());
            mData.add(project_details_bundle.initWithData("header_image", img, null));
            if (img.mAreas.isEmpty()) {
                mData.add(project_details_bundle.initWithData("area_edit", img, null));
            }
            key_index++;
            // Numbers top-level areas from 1 in list order; the number is shown on the colour row.
            // Areas whose parent_id is not -1 add no rows.
            int count = 1;
            for (obj_project.obj_project_img_area area : img.mAreas) {
                if (area.parent_id == -1) {
                    mData.add(project_details_bundle.initWithData("area_title", img, area));
                    mData.add(project_details_bundle.initWithData("area_colour", img, area, count));
                    mData.add(project_details_bundle.initWithData("area_calculate", img, area));
                    // An area with no shopping items, or none that is primary, gets the
                    // add-products row. Otherwise it gets the product row, plus one slider row for
                    // each primary item whose product has related products.
                    if (DataStore.get().getShoppingListStore().get_items_by_area_id(mProjectStatic.mProjectId, img.mId, area.a_id).isEmpty() || DataStore.get().getShoppingListStore().primary_present_and_get(mProjectStatic.mProjectId, img.mId, area.a_id, true) == null) {
                        mData.add(project_details_bundle.initWithData("area_add_products", img, area));
                    } else {
                        mData.add(project_details_bundle.initWithData("area_products", img, area));
                        for (data_shopping_list_store.obj_shopping_list_item item : DataStore.get().getShoppingListStore().get_items_by_area_id(mProjectStatic.mProjectId, img.mId, area.a_id)) {
                            if (item.mIsPrimary) {
                                if (!item.getProduct().getRelatedProducts().isEmpty()) {
                                    mData.add(project_details_bundle.initWithData("area_products_slider", img, area));
                                }
                            }
                        }
                    }
                    count++;
                }
            }
            mData.add(project_details_bundle.initWithData("space", null, null));
        }
        mData.add(project_details_bundle.initWithData("shopping_list", null, null));
        // A dealer id of "" or "0" means no dealer is assigned. Otherwise, if the dealer store
        // lacks the project's dealer, the dealer is added there marked strippable. The
        // selected-dealer row can then look it up by id.
        if (mProjectStatic.mDealerId.equals("") || mProjectStatic.mDealerId.equals("0")) {
            mData.add(project_details_bundle.initWithData("assign_dealer", null, null));
        } else {
            if (DataStore.get().getDealerStore().getDealerById(mProjectStatic.mDealerId) == null) {
                mProjectStatic.mDealerInfo.mStrippable = true;
                DataStore.get().getDealerStore().addDealer(mProjectStatic.mDealerInfo);
            }
            mData.add(project_details_bundle.initWithData("change_dealer", null, null));
            mData.add(project_details_bundle.initWithData("selected_dealer_text", null, null));
            mData.add(project_details_bundle.initWithData("selected_dealer", null, null));
        }
        // A new adapter is attached on every call, so the list redraws from scratch.
        mAdapter.mObjects = mData;
        mListView.setAdapter(mAdapter);
        // Finds the saved return row in the new list. Types match directly, with two extra
        // matches: a saved add-products row matches a products row, and a saved assign-dealer row
        // matches the change-dealer row. Other rows must belong to the same image and have either
        // no area on both sides or the same area id. The loop does not stop early, so the last
        // match wins.
        if (m_return_values != null) {
            int jumpPos = -1;
            int a = 0;
            for (project_details_bundle bundle : mData) {
                if (bundle.bundle_type.equals(m_return_values.bundle_type) ||
                        (bundle.bundle_type.equals("area_products") && m_return_values.bundle_type.equals("area_add_products")) ||
                        (bundle.bundle_type.equals("change_dealer") && m_return_values.bundle_type.equals("assign_dealer"))) {
                    // Dealer rows use -100 as a marker meaning "jump to the last row".
                    if (bundle.bundle_type.equals("assign_dealer") || bundle.bundle_type.equals("change_dealer")) {
                        mAutoScoll = -1;
                        jumpPos = -100;
                    } else {
                        if (bundle.m_image != null && bundle.m_image.mId.equals(m_return_values.m_image.mId)) {
                            if (bundle.m_image == null && m_return_values.m_image == null) {
                                mAutoScoll = -1;
                                jumpPos = a;
                            } else if (bundle.m_area == null && m_return_values.m_area == null) {
                                mAutoScoll = -1;
                                jumpPos = a;
                            } else if (bundle.m_area != null && m_return_values.m_area != null && bundle.m_area.a_id.equals(m_return_values.m_area.a_id)) {
                                mAutoScoll = -1;
                                jumpPos = a;
                            }
                        }
                    }
                }
                a++;
            }
            // The target is consumed here, so a later rebuild does not jump again.
            m_return_values = null;
            if (jumpPos != -1) {
                if (jumpPos == -100) {
                    mListView.setSelection(mData.size() - 1);
                    jumpto_static = 0;
                    mYOffset = 0;
                } else {
                    Log.e("JUMPTO", "" + jumpPos);
                    jumpto_static = jumpPos;
                    // Positioning waits 100 ms so the list has laid out the new adapter.
                    // setSelectionFromTop then restores both the row and its saved pixel offset.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mListView.setSelectionFromTop(jumpto_static, mYOffset);
                                    jumpto_static = 0;
                                    mYOffset = 0;
                                }
                            });
                        }
                    }, 100);
                }
            }
        }
        // Scrolls to the header of image mAutoScoll 100 ms later. SparseIntArray.get returns 0 for
        // an unknown key, which is the status row. mAutoScoll is not reset here, so each rebuild
        // repeats the scroll until a matched return target clears it.
        if (mAutoScoll != -1) {
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int position = mAutoScrollKeys.get(mAutoScoll);
                            Log.e("[ AutoScroll ]", "pos -> " + position);
                            mListView.setSelection(position);
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Shows a bottom sheet with the two options in strings: assign a dealer, or rename the
     * project.
     */
    @Override
    public void barButtonShortPressed(View view) {
        UIAlertDialogue.BottomSheet dialogue = UIAlertDialogue.getNewBottomsheet(getActivity());
        dialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogue.getWindow().setGravity(Gravity.BOTTOM);
        dialogue.addOptions(strings);
        dialogue.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
            @Override
            public void optionSelected(int pos) {
                switch (pos) {
                    case 0:
                        try {
                            // Saves the first visible row and its offset as the return target
                            // before leaving. If the list is empty or has no child, the lookup
                            // throws, the error is ignored, and no target is set.
                            project_details_bundle firstTile = mData.get(mListView.getFirstVisiblePosition());
                            mYOffset = (int) mListView.getChildAt(0).getY();
                            m_return_values = project_details_bundle.initWithData(firstTile.bundle_type, firstTile.m_image, firstTile.m_area);
                        } catch (Exception e) {
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment_dealer fd = new fragment_dealer();
                                fd.forcedLock = true;
                                fd.mProject = mProjectStatic;
                                Manager.gotoFragment(fd, R.id.fragment_holder);
                            }
                        });
                        break;
                    case 1:
                        UIAlertDialogue.AlertInput alert = UIAlertDialogue.getNewInput(getActivity());
                        alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_project_rename));
                        alert.setMessage("");
                        alert.addOptions(
                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel),
                                DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_done)
                        );
                        alert.setPreFill(mProjectStatic.mProjectName);
                        alert.setListener(new UIAlertDialogue.UIAlertInputListener() {
                            @Override
                            public void optionSelected(int pos, String text) {
                                // Only the Done button (index 1) with a changed name renames.
                                // Online, the server renames the project, which is then refetched
                                // by id and rebuilt. Offline, the local JSON is renamed and the
                                // project reread from disk. In both cases setupData replaces the
                                // adapter before notifyDataSetChanged runs on the new one.
                                if (pos == 1 && !mProjectStatic.mProjectName.equals(text)) {
                                    try {
                                        if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                            data_online_project_handler.rename_project(text, mProjectStatic, new data_online_project_handler.project_callbacks() {
                                                @Override
                                                public void project_event_completed(int event_type, Object... data) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            data_online_project_handler.reload_projects_with_id(mProjectStatic.mProjectId, true, new data_project_store.project_fetcher_callback() {
                                                                @Override
                                                                public void projectFetched(obj_project found) {
                                                                    mProjectStatic = found;
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            setupData();
                                                                            DataStore.get().mNavCenter.setHeader(getHeader());
                                                                            mAdapter.notifyDataSetChanged();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void project_event_error() {

                                                }
                                            });
                                        } else {
                                            data_offline_project_handler_json.rename_project(mProjectStatic.mProjectId, text);
                                            DataStore.get().getProjectStore().getProjectFromDisk(mProjectStatic.mProjectId, new data_project_store.project_fetcher_callback() {
                                                @Override
                                                public void projectFetched(obj_project found) {
                                                    mProjectStatic = found;
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setupData();
                                                            DataStore.get().mNavCenter.setHeader(getHeader());
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            @Override
                            public void dialogueCancelled() {

                            }
                        });
                        alert.setup();
                        alert.show();
                        break;
                }
            }

            @Override
            public void dialogueCancelled() {
            }
        });
        dialogue.setup();
        dialogue.show();
    }

    @Override
    public boolean barButtonLongPressed(View view) {
        return false;
    }

    @Override
    public boolean shiftBarUpward() {
        return true;
    }

    @Override
    public boolean showBackButton() {
        return true;
    }

    @Override
    public void reload() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DataStore.get().mNavCenter.showLoader(true);
            }
        });
        if (DataStore.get().getUserSession().isUserLoggedIn()) {
            // Captured before the thread starts, because mProjectStatic is later looked up in the
            // rebuilt store by this id.
            reload_id = mProjectStatic.mProjectId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    aggressive_cache.start(getActivity(), new aggressive_cache.aggressive_callback() {
                        @Override
                        public void on_success() {
                            try {
                                // On success, the JSON array at CACHE_FILE_PATH is read and passed
                                // to constructFromJson. A read or parse failure is printed.
                                JSONArray data = new JSONArray(file_utils.readFromFile(aggressive_cache.CACHE_FILE_PATH));
                                DataStore.get().getProjectStore().constructFromJson(data, true, new data_online_project_handler.project_callbacks() {
                                    @Override
                                    public void project_event_completed(int event_type, Object... data) {
                                        mProjectStatic = DataStore.get().getProjectStore().getProjectById(reload_id);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setupData();
                                                DataStore.get().mNavCenter.setHeader(getHeader());
                                                DataStore.get().mNavCenter.showLoader(false);
                                            }
                                        });
                                    }

                                    @Override
                                    public void project_event_error() {

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void on_error(String reason) {
                            Log.e("Error", reason);
                            DataStore.get().mNavCenter.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataStore.get().mNavCenter.showLoader(false);
                                }
                            });
                        }
                    });
                }
            }).start();
        } else {
            // The offline path rebuilds only if the activity is still attached when the project
            // arrives.
            DataStore.get().getProjectStore().getProjectFromDisk(mProjectStatic.mProjectId, new data_project_store.project_fetcher_callback() {
                @Override
                public void projectFetched(obj_project found) {
                    mProjectStatic = found;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupData();
                                DataStore.get().mNavCenter.setHeader(getHeader());
                                DataStore.get().mNavCenter.showLoader(false);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Draws a filled circle with the area's number at each top-level area hotspot, directly into
     * bmp, whose pixels are in image coordinates. bmp must be mutable, since Canvas rejects
     * immutable bitmaps; getImage makes a mutable copy first.
     */
    private static void numberBitmap(Bitmap bmp, obj_project.obj_project_img mImage) {
        // Scales a 40 dp on-screen marker to image pixels. Example: a 2000 px image on a 1000 px
        // screen gives ratio 2, so if 40 dp is 105 px the marker is 210 px across. radius holds
        // that full width. The oval extends half of it (105 px) each side of the hotspot, and the
        // digit's text size is that half.
        double ratio = (double) bmp.getWidth() / (double) mScreenWidth;
        int radius = (int) ((double) view_utils.dpToPx(DataStore.get().mNavCenter, 40) * ratio);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        int count = 1;
        // Numbers start at 1 and rise in getParentAreas order.
        for (obj_project.obj_project_img_area area : mImage.getParentAreas()) {
            // Light colours get a charcoal disc with a white digit, and dark colours a white disc
            // with a charcoal digit, so the number contrasts with its disc.
            p.setColor(area.getColour().isLight ? DataStore.get().mNavCenter.getResources().getColor(R.color.charcoal) : Color.WHITE);
            int temp = radius / 2;
            c.drawOval(new RectF((float) (area.hotspot_x - temp), (float) (area.hotspot_y - temp),
                    (float) (area.hotspot_x + temp),
                    (float) (area.hotspot_y + temp)), p);
            p.setColor(!area.getColour().isLight ? DataStore.get().mNavCenter.getResources().getColor(R.color.charcoal) : Color.WHITE);
            Rect bounds = new Rect();
            p.setTextSize((float) temp);
            // The measured glyph height centres the text vertically. The baseline sits half that
            // height below the hotspot, using integer division: 37 px below for a 75 px tall
            // digit.
            p.getTextBounds("" + count, 0, ("" + count).length(), bounds);
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText("" + count, (float) area.hotspot_x, (float) (area.hotspot_y + ((bounds.height()) / 2)), p);
            count++;
        }
    }

    /**
     * Returns whether any brand in the group offers a product that is compatible with the colour,
     * after filling the product list from ids when needed. When there is none, it shows an
     * explanatory dialog on the UI thread and returns false. Example: brand X has p1 and p2, brand
     * Y has p3, and the compatible list is [p2]. That counts one brand, so the result is true.
     */
    private boolean allow(obj_colour col, String group) {
        if (col.getCompatibleProducts(group).isEmpty() && !col.getCompatibleProductIds(group).isEmpty()) {
            for (String prodId : col.getCompatibleProductIds(group)) {
                col.mCompatibleProducts.get(group).add(DataStore.get().getProductStore().getProductById(prodId));
            }
        }
        int brands = 0;
        for (obj_product_brand brand : ((obj_product_group) DataStore.get().getProductGroupStore().getProductGroups().get(group)).getBrands()) {
            boolean contains = false;
            for (obj_product product : brand.getProducts()) {
                if (col.getCompatibleProducts(group).contains(product)) {
                    contains = true;
                }
            }
            if (contains) {
                brands++;
            }
        }
        if (brands == 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIAlertDialogue.Alert dial = UIAlertDialogue.getNewAlert(getActivity());
                    dial.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_error_no_products_title));
                    dial.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_error_no_products_msg));
                    dial.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                    dial.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                        @Override
                        public void optionSelected(int pos) {

                        }

                        @Override
                        public void dialogueCancelled() {

                        }
                    });
                    dial.setup();
                    dial.show();
                }
            });
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            SingletonModel.clear();
        } catch (Exception e) {
        }
        Log.e("RESUME", "resume hit, loaded: " + (loaded ? "Y" : "N"));
        if (!DataStore.get().mForwardProjectId.equals("")) {
            DataStore.get().mForwardProjectId = "";
        }
        if (!share_fired) {
            if (loaded) {
                // Detaching the adapter first leaves the list empty until reload's setupData
                // attaches a new one.
                mListView.setAdapter(null);
                reload_called = true;
                reload();
                DataStore.get().getShoppingListStore().clearOut();
            } else {
                DataStore.get().getShoppingListStore().clearOut();
            }
        } else {
            share_fired = false;
        }
    }

    /**
     * Set when onResume starts a reload.
     */
    private boolean reload_called = false;

    /**
     * Static adapter that renders mObjects. Every collaborator, including the activity, arrives
     * through fields set in setupData. Each getView inflates a new view for the row type via
     * initView and discards the recycled one. The view and its asynchronous image requests are
     * therefore created on every bind.
     */
    private static class project_details_adapter extends BaseAdapter {
        public Activity mActivity;
        public ArrayList<project_details_bundle> mObjects;
        public String mProjectId;
        public fragment_master Manager;
        public Bitmap tempMat;
        public obj_project.obj_project_img mImage;
        public obj_project mProject;
        /**
         * Pending texture loads for area colour rows, keyed by list position. An entry is removed
         * once its bitmap has been applied.
         */
        private SparseArray<dual_container<obj_colour, View>> mImageViews = new SparseArray<>();
        /**
         * Pending texture loads for header chips, keyed by position and chip number, such as "5:2"
         * for the second chip of row 5.
         */
        private HashMap<String, dual_container<obj_colour, View>> mChipViews = new HashMap<>();
        private reload_required mReloader;

        private Activity getActivity() {
            return mActivity;
        }

        /**
         * Ids of images whose numbered thumbnail is being generated, so rebinding a header
         * meanwhile does not start a second job. The id is removed when the bitmap is shown. Loads
         * from an existing temp file bypass this list.
         */
        private ArrayList<String> mFired = new ArrayList<>();

        @Override
        public int getCount() {
            // Valid only after setupData sets mObjects, which it does before setAdapter.
            return mObjects.size();
        }

        @Override
        public Object getItem(int position) {
            // The fragment's click listener indexes mData by position rather than calling getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Status icon colours: blue for state 1, grey for state 2, and pale for state 0 or a
         * disabled dealer step.
         */
        private int mBlue = Color.parseColor("#157FC0");
        private int mGrey = Color.parseColor("#555555");
        private int mDisabled = Color.parseColor("#EEEEEE");

        /**
         * Header menu options. Indexes 0 to 3 match the rename, copy, share and delete cases in
         * the header's more-button handler.
         */
        String[] options = new String[]
                {
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_rename),
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_copy),
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_share),
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_delete)
                };
        /**
         * Header image width in pixels, set by setupData before the adapter is attached.
         */
        public int mWidth = -1;
        /**
         * Position of the header whose more button was tapped. The dialog callbacks read it when
         * they run, so they act on whichever header was tapped last.
         */
        private int mImageSelected = -1;

        /**
         * Binds one row: it inflates the row's layout, attaches a view_holder as the view's tag,
         * and fills the view by bundle_type. The status case returns early when the project is
         * complete.
         */
        @Override
        public View getView(int position, View convertview, ViewGroup viewGroup) {
            final project_details_bundle current = mObjects.get(position);
            convertview = initView(current);
            global_static_vars.view_holder holder;
            // The holder is taken from the tag when it is a view_holder and created otherwise.
            // Image fetches later find it through the view's tag.
            if (convertview.getTag() != null) {
                if (convertview.getTag() instanceof global_static_vars.view_holder) {
                    holder = (global_static_vars.view_holder) convertview.getTag();
                } else {
                    holder = new global_static_vars.view_holder();
                    convertview.setTag(holder);
                }
            } else {
                holder = new global_static_vars.view_holder();
                convertview.setTag(holder);
            }
            // mLoaderImage is cleared, so only row types that set it receive fetched images.
            holder.mLoaderImage = null;
            holder.mPosition = position;
            final View finalView = convertview;

            switch (current.bundle_type) {
                // The header keeps the image's aspect ratio at mWidth: ratio = image width /
                // mWidth, and height = image height / ratio + 34 dp. Example: a 3000 x 2000 image
                // at width 1000 gives ratio 3 and a height of 667 px plus 34 dp.
                case "header_image":
                    ((TextView) finalView.findViewById(R.id.cell_text)).setText(current.m_image.mTitle);
                    int widthImage = mWidth;
                    double height = current.m_image.mHeight;
                    double width = current.m_image.mWidth;
                    double ratio = width / widthImage;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) finalView.findViewById(R.id.cell_image).getLayoutParams();
                    params.width = widthImage;
                    params.height = view_utils.dpToPx(getActivity(), 34) + (int) ((double) height / ratio);
                    finalView.findViewById(R.id.cell_image).setLayoutParams(params);
                    // Thumbnail sources, in order. A numbered JPEG already in the temp folder is
                    // only decoded. Otherwise getImage decodes the full image from disk, numbers
                    // it and saves it to the temp path. Failing both, the thumbnail is downloaded,
                    // numbered, saved and shown. The last two are skipped while mFired lists the
                    // image.
                    if (new File(mTempFilepath + current.m_image.mId + ".jpg").exists()) {
                        // No save path is passed, so getImage neither numbers nor saves this
                        // bitmap, and it does not touch mFired.
                        getImage image = new getImage();
                        image.img = current.m_image;
                        image.filepath = mTempFilepath + current.m_image.mId + ".jpg";
                        image.view = (custom_view_loader_imageview) finalView.findViewById(R.id.cell_image);
                        image.execute();
                    } else {
                        if (new File(current.m_image.mFullPath).exists()) {
                            if (!mFired.contains(current.m_image.mId)) {
                                getImage image = new getImage();
                                image.img = current.m_image;
                                image.filepath = current.m_image.mFullPath;
                                image.view = (custom_view_loader_imageview) finalView.findViewById(R.id.cell_image);
                                image.mFired = mFired;
                                mFired.add(current.m_image.mId);
                                image.execute(mTempFilepath + current.m_image.mId + ".jpg");
                            }
                        } else {
                            if (!mFired.contains(current.m_image.mId)) {
                                // A separate holder carries the image and target view to the
                                // download callback, independent of the row's tag.
                                final global_static_vars.view_holder image_holder = new global_static_vars.view_holder();
                                image_holder.mPosition = -1;
                                mFired.add(current.m_image.mId);
                                image_holder.projImage = current.m_image;
                                image_holder.mLoaderImage = (custom_view_loader_imageview) finalView.findViewById(R.id.cell_image);
                                // Requests the project image thumbnail, base64-encoded, through
                                // image_fetch. The project and image ids fill the command's
                                // placeholders.
                                new image_fetch().Builder().setType("cmd=projectImageGetThumb&projectID=%s&imageID=%s&b64=1").addHolder(image_holder)
                                        .setProjectImageCommands(mProject.mProjectId, current.m_image.mId)
                                        .setCallback(new bitmap_list_callback() {
                                            @Override
                                            public void bitmapReceived(final global_static_vars.view_holder holder, Bitmap bmap) {
                                                // The bitmap is numbered on the UI thread, then
                                                // saved as a quality-100 JPEG in the temp folder for
                                                // later binds. It is shown on a white background and
                                                // its id is cleared from mFired; any failure is
                                                // printed.
                                                tempMat = bmap;
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            numberBitmap(tempMat, holder.projImage);
                                                            tempMat.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(mTempFilepath + holder.projImage.mId + ".jpg"));
                                                            holder.mLoaderImage.setImageBitmap(tempMat);
                                                            ((custom_view_standard_loader_imageview) holder.mLoaderImage).setBackgroundColor(Color.WHITE);
                                                            mFired.remove(holder.projImage.mId);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }).setFilepath(current.m_image.mFullPath).setThumbpath(current.m_image.mThumbPath).
                                        setPosition(-1).setNoThumb(true).create().post();
                            }
                        }
                    }
                    // Chips depend on the number of top-level areas: one, two or three fixed
                    // chips, a horizontal chip_adapter list for more than three, and none for
                    // zero. Each chip is tinted to the area colour with SRC_IN. Its display code
                    // is charcoal on light colours and white on dark ones.
                    int mAreaCount = current.m_image.getParentAreas().size();
                    switch (mAreaCount) {
                        case 1:
                            finalView.findViewById(single_chip_layout).setVisibility(View.VISIBLE);
                            ((TextView) finalView.findViewById(R.id.single_chip).findViewById(R.id.display_code)).setTextColor(current.m_image.getParentAreas().get(0).getColour().isLight ? mActivity.getResources().getColor(R.color.charcoal) : Color.WHITE);
                            ((ImageView) finalView.findViewById(R.id.single_chip).findViewById(R.id.chip_main_image)).setColorFilter(new PorterDuffColorFilter(current.m_image.getParentAreas().get(0).getIntColor(), PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.single_chip).findViewById(R.id.display_code)).setText(current.m_image.getParentAreas().get(0).getColour().mDisplayCode);
                            // Textured colours load a specialty bitmap asynchronously. The target
                            // view waits in mChipViews under "position:1" and is shown with
                            // corners rounded by 7 dp once the bitmap arrives. Failures in the UI
                            // step are ignored.
                            if (current.m_image.getParentAreas().get(0).getColour().isTexture()) {
                                mChipViews.put(position + ":1", new dual_container<>(current.m_image.getParentAreas().get(0).getColour(), finalView.findViewById(R.id.single_chip).findViewById(R.id.chip_spec_image)));
                                new cell_utils().getSpecialtyColour(position + ":1", current.m_image.getParentAreas().get(0).getColour(), new bitmap_key_callback() {
                                    @Override
                                    public void bitmap_returned(final String key, Bitmap bmp) {
                                        final Bitmap bmap = bitmap_utils.roundBitmapEdges(bmp, view_utils.dpToPx(getActivity(), 7));
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ((ImageView) mChipViews.get(key).mObj2).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    ((ImageView) mChipViews.get(key).mObj2).setImageBitmap(bmap);
                                                    mChipViews.remove(key);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                            break;
                        case 2:
                            finalView.findViewById(dual_chip_layout).setVisibility(View.VISIBLE);
                            ((ImageView) finalView.findViewById(R.id.two_chip_1).findViewById(R.id.chip_main_image)).setColorFilter(new PorterDuffColorFilter(current.m_image.getParentAreas().get(0).getIntColor(), PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.two_chip_1).findViewById(R.id.display_code)).setText(current.m_image.getParentAreas().get(0).getColour().mDisplayCode);
                            ((TextView) finalView.findViewById(R.id.two_chip_1).findViewById(R.id.display_code)).setTextColor(current.m_image.getParentAreas().get(0).getColour().isLight ? mActivity.getResources().getColor(R.color.charcoal) : Color.WHITE);
                            if (current.m_image.getParentAreas().get(0).getColour().isTexture()) {
                                mChipViews.put(position + ":1", new dual_container<>(current.m_image.getParentAreas().get(0).getColour(), finalView.findViewById(R.id.two_chip_1).findViewById(R.id.chip_spec_image)));
                                new cell_utils().getSpecialtyColour(position + ":1", current.m_image.getParentAreas().get(0).getColour(), new bitmap_key_callback() {
                                    @Override
                                    public void bitmap_returned(final String key, Bitmap bmp) {
                                        final Bitmap bmap = bitmap_utils.roundBitmapEdges(bmp, view_utils.dpToPx(getActivity(), 7));
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ((ImageView) mChipViews.get(key).mObj2).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    ((ImageView) mChipViews.get(key).mObj2).setImageBitmap(bmap);
                                                    mChipViews.remove(key);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                            ((ImageView) finalView.findViewById(R.id.two_chip_2).findViewById(R.id.chip_main_image)).setColorFilter(new PorterDuffColorFilter(current.m_image.getParentAreas().get(1).getIntColor(), PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.two_chip_2).findViewById(R.id.display_code)).setText(current.m_image.getParentAreas().get(1).getColour().mDisplayCode);
                            ((TextView) finalView.findViewById(R.id.two_chip_2).findViewById(R.id.display_code)).setTextColor(current.m_image.getParentAreas().get(1).getColour().isLight ? mActivity.getResources().getColor(R.color.charcoal) : Color.WHITE);
                            // The second chip of the two-chip layout rounds its texture by 12 dp
                            // instead of 7.
                            if (current.m_image.getParentAreas().get(1).getColour().isTexture()) {
                                mChipViews.put(position + ":2", new dual_container<>(current.m_image.getParentAreas().get(1).getColour(), finalView.findViewById(R.id.two_chip_2).findViewById(R.id.chip_spec_image)));
                                new cell_utils().getSpecialtyColour(position + ":2", current.m_image.getParentAreas().get(1).getColour(), new bitmap_key_callback() {
                                    @Override
                                    public void bitmap_returned(final String key, Bitmap bmp) {
                                        final Bitmap bmap = bitmap_utils.roundBitmapEdges(bmp, view_utils.dpToPx(getActivity(), 12));
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ((ImageView) mChipViews.get(key).mObj2).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    ((ImageView) mChipViews.get(key).mObj2).setImageBitmap(bmap);
                                                    mChipViews.remove(key);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                            break;
                        case 3:
                            finalView.findViewById(tri_chip_layout).setVisibility(View.VISIBLE);

                            ((ImageView) finalView.findViewById(R.id.three_chip_1).findViewById(R.id.chip_main_image)).setColorFilter(new PorterDuffColorFilter(current.m_image.getParentAreas().get(0).getIntColor(), PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.three_chip_1).findViewById(R.id.display_code)).setText(current.m_image.getParentAreas().get(0).getColour().mDisplayCode);
                            ((TextView) finalView.findViewById(R.id.three_chip_1).findViewById(R.id.display_code)).setTextColor(current.m_image.getParentAreas().get(0).getColour().isLight ? mActivity.getResources().getColor(R.color.charcoal) : Color.WHITE);
                            if (current.m_image.getParentAreas().get(0).getColour().isTexture()) {
                                mChipViews.put(position + ":1", new dual_container<>(current.m_image.getParentAreas().get(0).getColour(), finalView.findViewById(R.id.three_chip_1).findViewById(R.id.chip_spec_image)));
                                new cell_utils().getSpecialtyColour(position + ":1", current.m_image.getParentAreas().get(0).getColour(), new bitmap_key_callback() {
                                    @Override
                                    public void bitmap_returned(final String key, Bitmap bmp) {
                                        final Bitmap bmap = bitmap_utils.roundBitmapEdges(bmp, view_utils.dpToPx(getActivity(), 7));
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ((ImageView) mChipViews.get(key).mObj2).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    ((ImageView) mChipViews.get(key).mObj2).setImageBitmap(bmap);
                                                    mChipViews.remove(key);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            ((ImageView) finalView.findViewById(R.id.three_chip_2).findViewById(R.id.chip_main_image)).setColorFilter(new PorterDuffColorFilter(current.m_image.getParentAreas().get(1).getIntColor(), PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.three_chip_2).findViewById(R.id.display_code)).setText(current.m_image.getParentAreas().get(1).getColour().mDisplayCode);
                            ((TextView) finalView.findViewById(R.id.three_chip_2).findViewById(R.id.display_code)).setTextColor(current.m_image.getParentAreas().get(1).getColour().isLight ? mActivity.getResources().getColor(R.color.charcoal) : Color.WHITE);
                            if (current.m_image.getParentAreas().get(1).getColour().isTexture()) {
                                mChipViews.put(position + ":2", new dual_container<>(current.m_image.getParentAreas().get(1).getColour(), finalView.findViewById(R.id.three_chip_2).findViewById(R.id.chip_spec_image)));
                                new cell_utils().getSpecialtyColour(position + ":2", current.m_image.getParentAreas().get(1).getColour(), new bitmap_key_callback() {
                                    @Override
                                    public void bitmap_returned(final String key, Bitmap bmp) {
                                        final Bitmap bmap = bitmap_utils.roundBitmapEdges(bmp, view_utils.dpToPx(getActivity(), 7));
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ((ImageView) mChipViews.get(key).mObj2).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    ((ImageView) mChipViews.get(key).mObj2).setImageBitmap(bmap);
                                                    mChipViews.remove(key);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            ((ImageView) finalView.findViewById(R.id.three_chip_3).findViewById(R.id.chip_main_image)).setColorFilter(new PorterDuffColorFilter(current.m_image.getParentAreas().get(2).getIntColor(), PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.three_chip_3).findViewById(R.id.display_code)).setText(current.m_image.getParentAreas().get(2).getColour().mDisplayCode);
                            ((TextView) finalView.findViewById(R.id.three_chip_3).findViewById(R.id.display_code)).setTextColor(current.m_image.getParentAreas().get(2).getColour().isLight ? mActivity.getResources().getColor(R.color.charcoal) : Color.WHITE);
                            if (current.m_image.getParentAreas().get(2).getColour().isTexture()) {
                                mChipViews.put(position + ":3", new dual_container<>(current.m_image.getParentAreas().get(2).getColour(), finalView.findViewById(R.id.three_chip_3).findViewById(R.id.chip_spec_image)));
                                new cell_utils().getSpecialtyColour(position + ":3", current.m_image.getParentAreas().get(2).getColour(), new bitmap_key_callback() {
                                    @Override
                                    public void bitmap_returned(final String key, Bitmap bmp) {
                                        final Bitmap bmap = bitmap_utils.roundBitmapEdges(bmp, view_utils.dpToPx(getActivity(), 7));
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ((ImageView) mChipViews.get(key).mObj2).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                    ((ImageView) mChipViews.get(key).mObj2).setImageBitmap(bmap);
                                                    mChipViews.remove(key);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                            break;
                        default:
                            // Zero areas also reach this default case and change nothing.
                            if (mAreaCount != 0) {
                                finalView.findViewById(multi_chip_layout).setVisibility(View.VISIBLE);
                                final ArrayList<obj_colour> cols = new ArrayList<>();
                                for (obj_project.obj_project_img_area area : current.m_image.getParentAreas()) {
                                    cols.add(area.getColour());
                                }
                                final chip_adapter adapter = new chip_adapter();
                                adapter.mActivity = mActivity;
                                adapter.mBundle = current;
                                adapter.mColours = cols;
                                adapter.mProjectId = mProjectId;
                                ((custom_view_horizontal_listview) finalView.findViewById(multi_chip_layout)).setAdapter(adapter);
                            }
                            break;
                    }
                    // The more button carries its row position as a tag, read into mImageSelected
                    // when it is tapped.
                    finalView.findViewById(R.id.more).setTag(position);
                    finalView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mImageSelected = (int) view.getTag();
                            UIAlertDialogue.BottomSheet dialogue = UIAlertDialogue.getNewBottomsheet(mActivity);
                            // From Lollipop on, a bottom sheet using the Material light alert
                            // theme replaces the default one before it is configured.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                dialogue = new UIAlertDialogue.BottomSheet(mActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
                            }
                            dialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialogue.getWindow().setGravity(Gravity.BOTTOM);
                            dialogue.addOptions(options);
                            dialogue.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                                @Override
                                public void optionSelected(int pos) {
                                    switch (pos) {
                                        // Renames the image; only Done (index 1) with a changed
                                        // title acts. Online, the loader shows while the request
                                        // runs, and reload follows success; errors hide the
                                        // loader. Offline, the local JSON is updated and reload
                                        // runs immediately.
                                        case 0:
                                            final UIAlertDialogue.AlertInput alert = UIAlertDialogue.getNewInput(mActivity);
                                            alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_image_rename));
                                            alert.setMessage("");
                                            alert.addOptions(
                                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel),
                                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_done)
                                            );
                                            alert.setPreFill(mObjects.get(mImageSelected).m_image.mTitle);
                                            alert.setListener(new UIAlertDialogue.UIAlertInputListener() {
                                                @Override
                                                public void optionSelected(int pos, String text) {
                                                    if (pos == 1 && !mObjects.get(mImageSelected).m_image.mTitle.equals(text)) {
                                                        if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                            data_online_project_handler.rename_image(text, mProject, mObjects.get(mImageSelected).m_image, new data_online_project_handler.project_callbacks() {
                                                                @Override
                                                                public void project_event_completed(int event_type, Object... data) {
                                                                    mReloader.reload();
                                                                }

                                                                @Override
                                                                public void project_event_error() {
                                                                    mActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            DataStore.get().mNavCenter.showLoader(false);
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                            DataStore.get().mNavCenter.showLoader(true);
                                                        } else {
                                                            try {
                                                                data_offline_project_handler_json.rename_image(mProjectId, mObjects.get(mImageSelected).m_image.mId, text);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            mReloader.reload();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void dialogueCancelled() {

                                                }
                                            });
                                            alert.setup();
                                            alert.show();
                                            break;
                                        // Copies the image. Online, the server copies it and
                                        // reload follows. Offline, duplicate_image runs on a new
                                        // thread, and its completion hides the loader and reloads
                                        // on the UI thread.
                                        case 1:
                                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                data_online_project_handler.copy_image(mProject, mObjects.get(mImageSelected).m_image, new data_online_project_handler.project_callbacks() {
                                                    @Override
                                                    public void project_event_completed(int event_type, Object... data) {
                                                        mReloader.reload();
                                                    }

                                                    @Override
                                                    public void project_event_error() {
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                DataStore.get().mNavCenter.showLoader(false);
                                                            }
                                                        });
                                                    }
                                                });
                                                DataStore.get().mNavCenter.showLoader(true);
                                            } else {
                                                DataStore.get().mNavCenter.showLoader(true);
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            data_offline_project_handler_json.duplicate_image(mProjectId, mObjects.get(mImageSelected).m_image.mId, new it_done() {
                                                                @Override
                                                                public void it_done() {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            DataStore.get().mNavCenter.showLoader(false);
                                                                            mReloader.reload();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).start();
                                            }
                                            break;
                                        // Shares the image; share_fired stops the onResume after
                                        // the chooser from reloading. The share file is built on a
                                        // new thread and sent as image/jpeg. Above API 23 the file
                                        // is wrapped in a FileProvider content URI, because plain
                                        // file URIs cannot be shared from API 24; older versions
                                        // use a file URI.
                                        case 2:
                                            share_fired = true;
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DataStore.get().mNavCenter.showLoader(true);
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            data_redesign_share_engine.generate_image_share_pre_post(mActivity, mProject, mObjects.get(mImageSelected).m_image, new data_redesign_share_engine.share_callback() {
                                                                @Override
                                                                public void shared(final String filepath) {
                                                                    mActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            DataStore.get().mNavCenter.showLoader(false);
                                                                            Intent share = new Intent(Intent.ACTION_SEND);
                                                                            share.setType("image/jpeg");
                                                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                                                                Uri bmpUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".my.package.name.provider", new File(filepath));
                                                                                share.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                                                            } else {
                                                                                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
                                                                            }
                                                                            getActivity().startActivity(Intent.createChooser(share, "Share Image"));
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                }
                                            });
                                            break;
                                        // Asks for confirmation, and only Yes (index 1) deletes.
                                        // Online deletion shows a loader and reloads on success.
                                        // Offline deletion updates the local JSON and then
                                        // reloads.
                                        case 3:
                                            UIAlertDialogue.Alert conf = new UIAlertDialogue.Alert(mActivity);
                                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                conf = new UIAlertDialogue.Alert(mActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                            }
                                            conf.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_dialog_delete_image_title));
                                            conf.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_dialog_delete_image_msg));
                                            conf.addOptions(
                                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_no),
                                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_yes)
                                            );
                                            conf.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                                                @Override
                                                public void optionSelected(int pos) {
                                                    if (pos == 1) {
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                                                    data_online_project_handler.delete_image(mProject, mObjects.get(mImageSelected).m_image, new data_online_project_handler.project_callbacks() {
                                                                        @Override
                                                                        public void project_event_completed(int event_type, Object... data) {
                                                                            mReloader.reload();
                                                                        }

                                                                        @Override
                                                                        public void project_event_error() {
                                                                            mActivity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    DataStore.get().mNavCenter.showLoader(false);
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                    DataStore.get().mNavCenter.showLoader(true);
                                                                } else {
                                                                    try {
                                                                        data_offline_project_handler_json.delete_image(mProjectId, mObjects.get(mImageSelected).m_image.mId);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    mReloader.reload();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void dialogueCancelled() {

                                                }
                                            });
                                            conf.setup();
                                            conf.show();
                                            break;
                                    }
                                }

                                @Override
                                public void dialogueCancelled() {

                                }
                            });
                            dialogue.setup();
                            dialogue.show();
                        }
                    });
                    break;
                // The area title layout is itself a TextView.
                case "area_title":
                    ((TextView) finalView).setText(current.m_area.name);
                    break;
                // Shows the area's primary product with up to three sell points, each prefixed
                // with a bullet when non-empty. setupData creates this row only when it finds a
                // primary item, so the lookup returned one at build time.
                case "area_products":
                    holder.mLoaderImage = (custom_view_loader_imageview) finalView.findViewById(R.id.view8);
                    holder.mLoaderImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.mLoaderImage.getImageView().setBackgroundColor(0);
                    final obj_product product = DataStore.get().getShoppingListStore().primary_present_and_get(mProjectId, current.m_image.mId, current.m_area.a_id, true).getProduct();
                    ((TextView) finalView.findViewById(R.id.product_name)).setText(product.getTitle());
                    ((TextView) finalView.findViewById(R.id.line_0)).setText(product.getSellPoints()[0].equals("") ? "" : "▪ " + product.getSellPoints()[0]);
                    ((TextView) finalView.findViewById(R.id.line_1)).setText(product.getSellPoints()[1].equals("") ? "" : "▪ " + product.getSellPoints()[1]);
                    ((TextView) finalView.findViewById(R.id.line_2)).setText(product.getSellPoints()[2].equals("") ? "" : "▪ " + product.getSellPoints()[2]);
                    // The toggle removes every shopping item of this area and reloads. The return
                    // target is saved as an add-products row, the type this area gets after
                    // removal, so the list comes back to it.
                    finalView.findViewById(R.id.toggle_button).setTag(position);
                    finalView.findViewById(R.id.toggle_button).findViewById(R.id.toggle_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            m_return_values = project_details_bundle.initWithData("area_add_products", mObjects.get((int) view.getTag()).m_image, mObjects.get((int) view.getTag()).m_area);
                            DataStore.get().mNavCenter.showLoader(true);
                            DataStore.get().getShoppingListStore().remove_items_by_area_id(mProjectId, mObjects.get((int) view.getTag()).m_image.mId, mObjects.get((int) view.getTag()).m_area.a_id, new it_done() {
                                @Override
                                public void it_done() {
                                    mReloader.reload();
                                }
                            });
                        }
                    });
                    // Loads the product's promo image, cached as product_<id>.jpg. The holder
                    // comes from the view's tag set above.
                    new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s").setCommands(product.getPromoImage()).setCallback(new bitmap_list_callback() {
                        @Override
                        public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        holder.mLoaderImage.setImageBitmap(bmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).addHolder((global_static_vars.view_holder) finalView.getTag()).setPosition(position).setFilepath(DataStore.get().getCacheManager().imageCachePath + "product_" + product.getId() + ".jpg").create().post();
                    break;
                case "area_products_slider":
                    // Horizontal list of the primary product's related products, copied into a new
                    // list.
                    related_product_adapter adapter = new related_product_adapter();
                    adapter.mBundle = current;
                    adapter.mActivity = mActivity;
                    adapter.mProjectId = mProjectId;
                    adapter.mProducts = new ArrayList<>(DataStore.get().getShoppingListStore().primary_present_and_get(mProjectId, current.m_image.mId, current.m_area.a_id, true).getProduct().mRelatedProducts);
                    // With a single product the chevron is hidden. Otherwise it points left or
                    // right according to the language's reading direction.
                    if (adapter.mProducts.size() == 1) {
                        finalView.findViewById(R.id.chevron).setVisibility(View.INVISIBLE);
                    }
                    ((ImageView) finalView.findViewById(R.id.chevron)).setImageResource(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? R.drawable.images_chevron_left : R.drawable.images_chevron_right);
                    ((custom_view_horizontal_listview) finalView.findViewById(R.id.list)).setAdapter(adapter);
                    break;
                case "area_edit":
                    ((TextView) finalView.findViewById(R.id.cell_title)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_button_tap_to_colorize));
                    break;
                // Colour row tinted with the colour's sRGB hex. Dark colours turn the icons and
                // text white and the area number charcoal. Light colours need no reset because the
                // view is freshly inflated on each bind.
                case "area_colour":
                    obj_colour colour = DataStore.get().getColourStore().getColourById(current.m_area.colourid);
                    ((ImageView) finalView.findViewById(R.id.tint_layer)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + colour.mSRGB), PorterDuff.Mode.SRC_ATOP));
                    ((TextView) finalView.findViewById(R.id.cell_title)).setText(colour.mName);
                    ((TextView) finalView.findViewById(R.id.cell_sub)).setText(colour.mDisplayCode);
                    ((TextView) finalView.findViewById(R.id.edit_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_button_edit_mask));
                    ((TextView) finalView.findViewById(R.id.area_number)).setText("" + current.tag);
                    if (!colour.isLight) {
                        ((ImageView) finalView.findViewById(R.id.cell_brush)).setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
                        ((ImageView) finalView.findViewById(R.id.cell_circ)).setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
                        ((TextView) finalView.findViewById(R.id.cell_title)).setTextColor(Color.WHITE);
                        ((TextView) finalView.findViewById(R.id.cell_sub)).setTextColor(Color.WHITE);
                        ((TextView) finalView.findViewById(R.id.edit_text)).setTextColor(Color.WHITE);
                        ((TextView) finalView.findViewById(R.id.area_number)).setTextColor(mActivity.getResources().getColor(R.color.charcoal));
                    }
                    if (colour.isTexture()) {
                        // Textured colours are tiled across mScreenWidth by 64 dp and shown once
                        // loaded. The target view is found through mImageViews by position.
                        mImageViews.put(position, new dual_container<>(colour, finalView.findViewById(R.id.texture_layer)));
                        new cell_utils().getSpecialtyColour(position, colour, new bitmap_callback() {
                            @Override
                            public void bitmapReceived(final int key, Bitmap bmap) {
                                try {
                                    final Bitmap bmp = cell_utils.getTiledTexture(bmap, mScreenWidth, view_utils.dpToPx(getActivity(), 64), mImageViews.get(key).mObj1);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ImageView) mImageViews.get(key).mObj2).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                            ((ImageView) mImageViews.get(key).mObj2).setImageBitmap(bmp);
                                            mImageViews.remove(key);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    break;
                case "area_calculate":
                    ((TextView) finalView.findViewById(R.id.cell_title)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_calculate));
                    // Formats the estimate with a decimal comma, padding a single trailing zero to
                    // two digits. Examples: "12.0" becomes "12,00", and "12.5" becomes "12,5".
                    String est = current.m_area.estimatedArea.replace(".", ",");
                    if (est.endsWith(",0")) {
                        est = est.replace(",0", ",00");
                    }
                    String text = est + " " + DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_calc_area_meters_square);
                    ((TextView) finalView.findViewById(R.id.estimated)).setText(text);
                    break;
                case "selected_dealer":
                    // A dealer missing from the store throws, and the row stays blank.
                    try {
                        finalView.setBackgroundColor(Color.WHITE);
                        ((TextView) finalView.findViewById(R.id.name)).setText(DataStore.get().getDealerStore().getDealerById(mProject.mDealerId).getTitle());
                        ((TextView) finalView.findViewById(R.id.address)).setText(DataStore.get().getDealerStore().getDealerById(mProject.mDealerId).getAddress());
                    } catch (Exception e) {
                    }
                    break;
                case "status":
                    finalView.setBackgroundColor(Color.WHITE);
                    ((TextView) convertview.findViewById(R.id.ic_colourise_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_colourize));
                    ((TextView) convertview.findViewById(R.id.ic_add_product_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_add_product));
                    ((TextView) convertview.findViewById(R.id.ic_add_image_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_add_image));
                    ((TextView) convertview.findViewById(R.id.ic_dealer_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_assign_dealer));
                    ((TextView) convertview.findViewById(R.id.ic_complete_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_button_complete_project));
                    // State 2 of mComplete shows the completed layout and returns before the other
                    // icons are styled or wired, so no click listeners are attached to them in
                    // that state.
                    if (mProject.mComplete.getState() == 2) {
                        finalView.findViewById(R.id.complete_layout).setVisibility(View.VISIBLE);
                        ((ImageView) finalView.findViewById(R.id.ic_complete)).setColorFilter(new PorterDuffColorFilter(mGrey, PorterDuff.Mode.SRC_IN));
                        ((TextView) finalView.findViewById(R.id.ic_complete_text)).setTextColor(mGrey);
                        return finalView;
                    }
                    // Sets the dealer icon before the state switch below. If the send list is not
                    // full, the icon is disabled when the project has no products and
                    // mDealerSendList.min is not 1, and blue otherwise. When the list is full, the
                    // icon becomes images_status_icon_dealer_t in grey. The later state switch can
                    // recolour it.
                    if (mProject.mDealerSendList.full != 1) {
                        if (DataStore.get().getShoppingListStore().get_project_product_count(mProject.mProjectId) == 0 && mProject.mDealerSendList.min != 1) {
                            ((ImageView) finalView.findViewById(R.id.ic_dealer)).setColorFilter(new PorterDuffColorFilter(mDisabled, PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.ic_dealer_text)).setTextColor(mDisabled);
                            ((ImageView) finalView.findViewById(R.id.ic_dealer)).setEnabled(false);
                        } else {
                            ((ImageView) finalView.findViewById(R.id.ic_dealer)).setColorFilter(new PorterDuffColorFilter(mBlue, PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.ic_dealer_text)).setTextColor(mBlue);
                            ((ImageView) finalView.findViewById(R.id.ic_dealer)).setEnabled(true);
                        }
                    } else {
                        ((ImageView) finalView.findViewById(R.id.ic_dealer)).setImageResource(R.drawable.images_status_icon_dealer_t);
                        ((ImageView) finalView.findViewById(R.id.ic_dealer)).setColorFilter(new PorterDuffColorFilter(mGrey, PorterDuff.Mode.SRC_IN));
                        ((TextView) finalView.findViewById(R.id.ic_dealer_text)).setTextColor(mGrey);
                        ((ImageView) finalView.findViewById(R.id.ic_dealer)).setEnabled(true);
                    }
                    // Colourise state 1 is blue. State 2 is grey with images_status_icon_roller_t;
                    // other states keep the layout's styling.
                    switch (mProject.mColourise.getState()) {
                        case 1:
                            ((ImageView) finalView.findViewById(R.id.ic_colourise)).setColorFilter(new PorterDuffColorFilter(mBlue, PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.ic_colourise_text)).setTextColor(mBlue);
                            break;
                        case 2:
                            ((ImageView) finalView.findViewById(R.id.ic_colourise)).setColorFilter(new PorterDuffColorFilter(mGrey, PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.ic_colourise_text)).setTextColor(mGrey);
                            ((ImageView) finalView.findViewById(R.id.ic_colourise)).setImageResource(R.drawable.images_status_icon_roller_t);
                            break;
                    }
                    // Add-products state 0 is pale, state 1 blue, and state 2 grey with
                    // images_status_icon_bucket_t.
                    switch (mProject.mAddProducts.getState()) {
                        case 0:
                            ((ImageView) finalView.findViewById(R.id.ic_add_product)).setColorFilter(new PorterDuffColorFilter(mDisabled, PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.ic_add_product_text)).setTextColor(mDisabled);
                            break;
                        case 1:
                            ((ImageView) finalView.findViewById(R.id.ic_add_product)).setColorFilter(new PorterDuffColorFilter(mBlue, PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.ic_add_product_text)).setTextColor(mBlue);
                            break;
                        case 2:
                            ((ImageView) finalView.findViewById(R.id.ic_add_product)).setColorFilter(new PorterDuffColorFilter(mGrey, PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.ic_add_product_text)).setTextColor(mGrey);
                            ((ImageView) finalView.findViewById(R.id.ic_add_product)).setImageResource(R.drawable.images_status_icon_bucket_t);
                            break;
                    }
                    // Dealer state 1 or 2 overrides the colour chosen above.
                    switch (mProject.mDealerSendList.getState()) {
                        case 1:
                            ((ImageView) finalView.findViewById(R.id.ic_dealer)).setColorFilter(new PorterDuffColorFilter(mBlue, PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.ic_dealer_text)).setTextColor(mBlue);
                            break;
                        case 2:
                            ((ImageView) finalView.findViewById(R.id.ic_dealer)).setColorFilter(new PorterDuffColorFilter(mGrey, PorterDuff.Mode.SRC_IN));
                            ((TextView) finalView.findViewById(R.id.ic_dealer_text)).setTextColor(mGrey);
                            ((ImageView) finalView.findViewById(R.id.ic_dealer)).setImageResource(R.drawable.images_status_icon_dealer_t);
                            break;
                    }
                    // Stores the project's name, id and object in the manager's data bundle, then
                    // opens the add-image screen.
                    finalView.findViewById(R.id.ic_add_image).setTag(position);
                    finalView.findViewById(R.id.ic_add_image).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HashMap<String, Object> stored = Manager.getDataBundle();
                            stored.put("project_name", mProject.mProjectName);
                            stored.put("project_id", mProject.mProjectId);
                            stored.put("project_temp", mProject);
                            Manager.setDataBundle(stored);
                            fragment_add_image_to_project fa = new fragment_add_image_to_project();
                            fa.setProject(mProject);
                            if (mProject == null) {
                                return;
                            }
                            Manager.gotoFragment(fa);
                        }
                    });
                    finalView.findViewById(R.id.ic_colourise).setTag(position);
                    // Does not navigate. It shows a toast asking the user to add an image first
                    // when mAddImage.min is 0, or to pick an image otherwise.
                    finalView.findViewById(R.id.ic_colourise).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mProject.mAddImage.min == 0) {
                                Toast toast = new Toast(getActivity());
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View inflate = getActivity().getLayoutInflater().inflate(R.layout.inflate_projects_toast, null);
                                inflate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                ((ImageView) inflate.findViewById(R.id.toast_image)).setImageResource(R.drawable.images_add_image_no_tick);
                                ((TextView) inflate.findViewById(R.id.toast_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_message_add_image_before_colourize));
                                toast.setView(inflate);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                Toast toast = new Toast(getActivity());
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View inflate = getActivity().getLayoutInflater().inflate(R.layout.inflate_projects_toast, null);
                                inflate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                ((ImageView) inflate.findViewById(R.id.toast_image)).setImageResource(R.drawable.images_paint_roller_no_tick);
                                ((TextView) inflate.findViewById(R.id.toast_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_message_pick_image_before_colourize));
                                toast.setView(inflate);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    });
                    finalView.findViewById(R.id.ic_add_product).setTag(position);
                    // Toast only, checked in order: add an image first, otherwise colourise first,
                    // otherwise pick an image.
                    finalView.findViewById(R.id.ic_add_product).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mProject.mAddImage.min == 0) {
                                Toast toast = new Toast(getActivity());
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View inflate = getActivity().getLayoutInflater().inflate(R.layout.inflate_projects_toast, null);
                                inflate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                ((ImageView) inflate.findViewById(R.id.toast_image)).setImageResource(R.drawable.images_add_image_no_tick);
                                ((TextView) inflate.findViewById(R.id.toast_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_message_add_image_before_add_products));
                                toast.setView(inflate);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            } else if (mProject.mColourise.min == 0) {
                                Toast toast = new Toast(getActivity());
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View inflate = getActivity().getLayoutInflater().inflate(R.layout.inflate_projects_toast, null);
                                inflate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                ((ImageView) inflate.findViewById(R.id.toast_image)).setImageResource(R.drawable.images_paint_roller_no_tick);
                                ((TextView) inflate.findViewById(R.id.toast_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_message_colourize_image_before_add_products));
                                toast.setView(inflate);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                Toast toast = new Toast(getActivity());
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View inflate = getActivity().getLayoutInflater().inflate(R.layout.inflate_projects_toast, null);
                                inflate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                ((ImageView) inflate.findViewById(R.id.toast_image)).setImageResource(R.drawable.images_bucket_no_tick);
                                ((TextView) inflate.findViewById(R.id.toast_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_message_pick_image_before_add_products));
                                toast.setView(inflate);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    });
                    finalView.findViewById(R.id.ic_dealer).setTag(position);
                    // Checks, in order, that an image is added, that it is colourised, and that
                    // the shopping list has at least one product. When all pass, the dealer screen
                    // opens only if mAddProducts.min is above 0 or full is 1.
                    finalView.findViewById(R.id.ic_dealer).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mProject.mAddImage.min == 0) {
                                Toast toast = new Toast(getActivity());
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View inflate = getActivity().getLayoutInflater().inflate(R.layout.inflate_projects_toast, null);
                                inflate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                ((ImageView) inflate.findViewById(R.id.toast_image)).setImageResource(R.drawable.images_add_image_no_tick);
                                ((TextView) inflate.findViewById(R.id.toast_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_message_add_image_before_assign_dealers));
                                toast.setView(inflate);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            } else if (mProject.mColourise.min == 0) {
                                Toast toast = new Toast(getActivity());
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View inflate = getActivity().getLayoutInflater().inflate(R.layout.inflate_projects_toast, null);
                                inflate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                ((ImageView) inflate.findViewById(R.id.toast_image)).setImageResource(R.drawable.images_paint_roller_no_tick);
                                ((TextView) inflate.findViewById(R.id.toast_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_message_colourize_image_before_assign_dealers));
                                toast.setView(inflate);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            } else if (DataStore.get().getShoppingListStore().get_project_product_count(mProject.mProjectId) == 0) {
                                Toast toast = new Toast(getActivity());
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                View inflate = getActivity().getLayoutInflater().inflate(R.layout.inflate_projects_toast, null);
                                inflate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                ((ImageView) inflate.findViewById(R.id.toast_image)).setImageResource(R.drawable.images_bucket_no_tick);
                                ((TextView) inflate.findViewById(R.id.toast_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_message_add_product_before_assign_dealers));
                                toast.setView(inflate);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                if (mProject.mAddProducts.min > 0 || mProject.mAddProducts.full == 1) {
                                    fragment_dealer fd = new fragment_dealer();
                                    fd.forcedLock = true;
                                    fd.mProject = mProject;
                                    Manager.gotoFragment(fd, R.id.fragment_holder);
                                }
                            }
                        }
                    });
                    break;
                case "area_add_products":
                    ((TextView) convertview.findViewById(R.id.cell_title)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_project_manage_image_button_select_finish));
                    break;
                case "selected_dealer_text":
                    convertview.setBackgroundColor(Color.WHITE);
                    ((TextView) convertview.findViewById(R.id.cell_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_label_selected_dealer));
                    break;
                case "assign_dealer":
                    convertview.setBackgroundColor(Color.WHITE);
                    ((TextView) convertview.findViewById(R.id.cell_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_button_assign_dealer));
                    break;
                case "shopping_list":
                    convertview.setBackgroundColor(Color.WHITE);
                    ((TextView) convertview.findViewById(R.id.cell_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_button_list_send));
                    break;
                case "change_dealer":
                    convertview.setBackgroundColor(Color.WHITE);
                    ((TextView) convertview.findViewById(R.id.cell_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_shopping_button_change_dealer));
                    break;
            }
            return finalView;
        }

        /**
         * Inflates the layout for a row type at full width and wrapped height; spacer rows are
         * fixed at 16 dp. A type without a case gets an empty zero-size RelativeLayout, so getView
         * still has a view to return.
         */
        public View initView(final project_details_bundle data) {
            View convertview = null;
            switch (data.bundle_type) {
                case "header_image":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_cell_image_header, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "area_title":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_area_title, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "area_products_slider":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_product_list, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "area_products":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_product_cell, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "space":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_space, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, view_utils.dpToPx(mActivity, 16)));
                    break;
                case "area_edit":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_tap_to_colourise, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "area_colour":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_colour_chip, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "area_calculate":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_calculate_cell, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "assign_dealer":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_dealer_cell, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "change_dealer":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_dealer_change_cell, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "selected_dealer_text":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_dealer_title, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((TextView) convertview).setText("Your Selected Dealer");
                    break;
                case "selected_dealer":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_your_dealer_cell, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "status":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_status_bar, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "area_add_products":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_add_product, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case "shopping_list":
                    convertview = LayoutInflater.from(mActivity).inflate(R.layout.project_details_send_cell, null);
                    convertview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
            }
            if (convertview == null) {
                convertview = new RelativeLayout(mActivity);
                convertview.setLayoutParams(new AbsListView.LayoutParams(0, 0));
            }
            return convertview;
        }
    }

    /**
     * Card list of related products for one area. Each card's bucket button adds the product to
     * the area's shopping items, or removes it when present. notifyDataSetChanged then redraws the
     * cards.
     */
    private static class related_product_adapter extends custom_view_horizontal_listview.horizontal_listview_adapter {
        private ArrayList<obj_product> mProducts;
        private Activity mActivity;
        private project_details_bundle mBundle;
        private String mProjectId;

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView() {
            return new viewholder(LayoutInflater.from(mActivity).inflate(R.layout.project_details_product_cell, null));
        }

        @Override
        public void onViewCreated(View convertview, final int position) {
            // Reuses the view_holder tag or attaches a new one. The image fetch below finds it
            // through the tag.
            global_static_vars.view_holder holder;
            if (convertview.getTag() != null) {
                if (convertview.getTag() instanceof global_static_vars.view_holder) {
                    holder = (global_static_vars.view_holder) convertview.getTag();
                } else {
                    holder = new global_static_vars.view_holder();
                    convertview.setTag(holder);
                }
            } else {
                holder = new global_static_vars.view_holder();
                convertview.setTag(holder);
            }
            holder.mLoaderImage = (custom_view_loader_imageview) convertview.findViewById(R.id.view8);
            holder.mPosition = position;
            holder.mLoaderImage.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.mLoaderImage.getImageView().setBackgroundColor(0);

            obj_product product = mProducts.get(position);

            ((TextView) convertview.findViewById(R.id.line_0)).setText(product.getSellPoints()[0].equals("") ? "" : "▪ " + product.getSellPoints()[0]);
            ((TextView) convertview.findViewById(R.id.line_1)).setText(product.getSellPoints()[1].equals("") ? "" : "▪ " + product.getSellPoints()[1]);
            ((TextView) convertview.findViewById(R.id.line_2)).setText(product.getSellPoints()[2].equals("") ? "" : "▪ " + product.getSellPoints()[2]);
            // Membership is checked with the boolean argument false, matching the false passed to
            // add_item below. setupData's primary lookups pass true instead.
            if (DataStore.get().getShoppingListStore().item_present(mProjectId, mProducts.get(position).getId(), mBundle.m_image.mId, mBundle.m_area.a_id, false)) {
                ((ImageView) convertview.findViewById(R.id.toggle_button)).setImageResource(R.drawable.images_blue_bucket_minus_revamp);
                // In this branch the tag holds the shopping item itself, for remove_item. The add
                // branch below tags the position instead.
                convertview.findViewById(R.id.toggle_button).setTag(DataStore.get().getShoppingListStore().item_present_and_get(mProjectId, mProducts.get(position).getId(), mBundle.m_image.mId, mBundle.m_area.a_id, false));
                convertview.findViewById(R.id.toggle_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DataStore.get().mNavCenter.showLoader(true);
                        // The loader is hidden, and the cards redrawn on the UI thread, when
                        // removal completes.
                        DataStore.get().getShoppingListStore().remove_item((data_shopping_list_store.obj_shopping_list_item) view.getTag(), new data_shopping_list_store.shopping_list_callback() {
                            @Override
                            public void __sl_item_added() {

                            }

                            @Override
                            public void __sl_item_removed() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                        DataStore.get().mNavCenter.showLoader(false);
                                    }
                                });
                            }

                            @Override
                            public void __sl_item_error() {

                            }
                        });
                    }
                });
            } else {
                ((ImageView) convertview.findViewById(R.id.toggle_button)).setImageResource(R.drawable.images_blue_bucket_revamp);
                convertview.findViewById(R.id.toggle_button).setTag(position);
                convertview.findViewById(R.id.toggle_button).findViewById(R.id.toggle_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DataStore.get().mNavCenter.showLoader(true);
                        // The product is found by the position stored in the button's tag. The add
                        // callback redraws and hides the loader on the UI thread.
                        DataStore.get().getShoppingListStore().add_item(mProjectId, mProducts.get((int) view.getTag()).getId(), mBundle.m_image.mId, mBundle.m_area.a_id, false, new data_shopping_list_store.shopping_list_callback() {
                            @Override
                            public void __sl_item_added() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                        DataStore.get().mNavCenter.showLoader(false);
                                    }
                                });
                            }

                            @Override
                            public void __sl_item_removed() {

                            }

                            @Override
                            public void __sl_item_error() {

                            }
                        });
                    }
                });
            }
            // A single card takes the full padded width. Otherwise each card is mCellWidth wide,
            // 900 px on a 1000 px padded screen.
            convertview.setLayoutParams(new RecyclerView.LayoutParams(mProducts.size() == 1 ? view_utils.getWidthOfPaddedScreen(mActivity) : mCellWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            ((TextView) convertview.findViewById(R.id.product_name)).setText(mProducts.get(position).getTitle());
            // Promo image fetch, cached under product_<id>.jpg and delivered to the holder on the
            // UI thread.
            new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s")
                    .setCommands(mProducts.get(position).getPromoImage()).setCallback(new bitmap_list_callback() {
                @Override
                public void bitmapReceived(final global_static_vars.view_holder holder, final Bitmap bmap) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                holder.mLoaderImage.setImageBitmap(bmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).addHolder((global_static_vars.view_holder) convertview.getTag()).setPosition(position)
                    .setFilepath(DataStore.get().getCacheManager().imageCachePath + "product_" + mProducts.get(position).getId() + ".jpg").create().post();
        }

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder {
            public viewholder(View itemView) {
                super(itemView);
                // The inflated card becomes the holder's mView.
                mView = itemView;
            }
        }
    }

    /**
     * Horizontal list of colour chips for headers with more than three areas.
     */
    private static class chip_adapter extends custom_view_horizontal_listview.horizontal_listview_adapter {

        private ArrayList<obj_colour> mColours;
        private String mProjectId;
        private Activity mActivity;
        private project_details_bundle mBundle;

        private Activity getActivity() {
            return mActivity;
        }

        /**
         * Pending texture targets, keyed by chip position and removed once shown.
         */
        private SparseArray<dual_container<obj_colour, View>> mViews = new SparseArray<>();

        @Override
        public int getCount() {
            return mColours.size();
        }

        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView() {
            return new viewholder(LayoutInflater.from(mActivity).inflate(R.layout.inflate_colour_chip, null));
        }

        @Override
        public void onViewCreated(View convertview, int position) {
            // Chips are 60 x 74 dp. The first chip gets only an end margin, the last only a start
            // margin, and the rest both, at 2 dp each, so neighbours sit 4 dp apart. A single chip
            // is at position 0 and gets only the end margin.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(view_utils.dpToPx(mActivity, 60),
                    view_utils.dpToPx(mActivity, 74));
            if (position == 0) {
                params.setMarginEnd(view_utils.dpToPx(mActivity, 2));
            } else if (position == mColours.size() - 1) {
                params.setMarginStart(view_utils.dpToPx(mActivity, 2));
            } else {
                params.setMarginEnd(view_utils.dpToPx(mActivity, 2));
                params.setMarginStart(view_utils.dpToPx(mActivity, 2));
            }

            obj_colour colour = mColours.get(position);
            convertview.setLayoutParams(params);
            ((TextView) convertview.findViewById(R.id.display_code)).setTextColor(colour.isLight ? mActivity.getResources().getColor(R.color.charcoal) : Color.WHITE);
            ((ImageView) convertview.findViewById(R.id.chip_main_image)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + colour.mSRGB), PorterDuff.Mode.SRC_IN));
            ((TextView) convertview.findViewById(R.id.display_code)).setText(colour.mDisplayCode);
            // Textured colours load asynchronously, keyed by position in mViews, and are shown
            // with 7 dp rounded corners. Failures in the UI step are ignored.
            if (colour.isTexture()) {
                mViews.put(position, new dual_container<>(colour, convertview.findViewById(R.id.chip_spec_image)));
                new cell_utils().getSpecialtyColour(position, colour, new bitmap_callback() {
                    @Override
                    public void bitmapReceived(final int key, Bitmap bmp) {
                        final Bitmap bmap = bitmap_utils.roundBitmapEdges(bmp, view_utils.dpToPx(getActivity(), 7));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((ImageView) mViews.get(key).mObj2).setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    ((ImageView) mViews.get(key).mObj2).setImageBitmap(bmap);
                                    mViews.remove(key);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                });
            }
        }

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder {
            public viewholder(View itemView) {
                super(itemView);
                mView = itemView;
            }
        }
    }

    /**
     * Decodes a header image off the UI thread. When execute is given a save path, numberBitmap
     * numbers the bitmap and it is saved there as a JPEG. Otherwise it is shown as decoded.
     */
    private static class getImage extends AsyncTask<Object, Object, Bitmap> {
        public String filepath;
        public obj_project.obj_project_img img;
        public custom_view_loader_imageview view;
        public String savePath = null;
        public ArrayList<String> mFired;

        @Override
        protected Bitmap doInBackground(Object... objects) {
            // The optional first argument is the save path.
            if (objects.length > 0) {
                savePath = (String) objects[0];
            }
            try {
                Bitmap mat = BitmapFactory.decodeFile(filepath);
                // numberBitmap draws into the bitmap, so a mutable ARGB_8888 copy is needed, and
                // the decoded original is recycled at once. A failed decode yields null, which
                // makes copy throw, so the catch returns null.
                Bitmap mat2 = mat.copy(Bitmap.Config.ARGB_8888, true);
                mat.recycle();
                if (savePath == null) {
                    return mat2;
                }
                numberBitmap(mat2, img);
                try {
                    // A failed save is ignored; the numbered bitmap is still returned and shown.
                    mat2.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(savePath));
                } catch (Exception e) {
                }
                return mat2;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the view untouched. mFired is touched only when a save path was
            // used, because the caller that passes no save path never sets mFired.
            if (view != null) {
                if (bitmap != null) {
                    if (savePath != null) {
                        mFired.remove(img.mId);
                    }
                    view.setImageBitmap(bitmap);
                    ((custom_view_standard_loader_imageview) view).setBackgroundColor(Color.WHITE);
                    // The references are dropped after the bitmap is shown, so the finished task
                    // holds no view or list.
                    view = null;
                    mFired = null;
                    img = null;
                }
            }
        }
    }

}
