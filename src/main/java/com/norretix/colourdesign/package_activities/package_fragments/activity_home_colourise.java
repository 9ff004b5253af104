/*
 * Drives a colourising screen that renders a layered HS3 image, lets the user tap area hotspots,
 * and applies colours or textures picked from palette chips. onCreate either resets the shared
 * DataStore state and calls init, or, after recreation, keeps that state and calls returning. Both
 * paths end in HS3Received, which builds render commands, fetches textures and renders in the
 * background; assign then wires touch handling once. applyColour, undo, redo, reset and the mode
 * tools change DataStore memory and commands, then re-render through async_updater into
 * updateAssign. saveCompleted stores the project online, offline or through a destination picker.
 */
package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.LoudStack;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_activities.activity_extended_fragment_temp_holder;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_gesture.bitmap_manipulation_handler;
import com.norretix.colourdesign.package_gesture.manipulation_translater;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_objects.container_objs.obj_area;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette_group;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.file_utils;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.rect_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import com.norretix.colourdesign.package_utils.xml_utils;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class activity_home_colourise extends Activity implements
        hs3_callback,custom_view_zoomable_imageview.zoomable_view_updated,list_utils.listview_loaded,mipmap_callback,it_done {
    /* ****************************************************************************
     * Member Region
    **************************************************************************** */

    /** Constants **/
    private static final int FADE_IN_TOTAL = 300;

   /**
    * Touch translator for the zoomable image, created in assign around mBitmapHandler. pan_mode
    * flips its freeze_interaction flag, so it has to exist before the pan tool is used.
    */
   private manipulation_translater mManipTrans = null;
    /**
     * Holds the bitmap currently shown. assign and updateAssign recycle the previous one before
     * storing a new render, so nothing else may keep drawing the old bitmap after a render
     * arrives.
     */
    private Bitmap mKeepBitmap = null;
    /**
     * Second kept bitmap. init and the returning branch of onCreate recycle it when it is set, the
     * same way they treat mKeepBitmap.
     */
    private Bitmap mKeepBitmap2 = null;
    /**
     * Header label highlighted last. Header taps and header auto-selection reset it to the dimmed
     * colour before highlighting the new label, so one header at a time is white.
     */
    private TextView mLastTapped = null;
    /**
     * Header index of the palette matching the library image, found in sortList. It is -1 until
     * found and a list index once found. After initScroll has centred that header it becomes -2,
     * which also stops sortList from overwriting it.
     */
    private int def = -1;
    /**
     * Toolbox width in pixels when closed: 64 dp on tablets, 48 dp otherwise. The toolbox start
     * margin is the display width minus this value.
     */
    private int start;
    /**
     * Toolbox width in pixels when open (240 dp). val_anim animates between start and end.
     */
    private int end;
    /** Misc **/
    private int mIncreaseCount = 0;
    /**
     * Set at the end of assign. Until then onBackPressed ignores the back key.
     */
    private boolean finished_loaded = false;
    /**
     * Toolbox container whose start margin is animated to slide it in and out.
     */
    private View mToolbox = null;
    /**
     * Animator running from start to end that moves the toolbox. Its update listener reads
     * mToolboxOpened to run the same range either forwards or mirrored.
     */
    private ValueAnimator val_anim;
    /**
     * Render image view, bound in assign and handed to mBitmapHandler and to the touch translator.
     */
    private ImageView mZoomableView = null;
    //controls/data
    private bitmap_manipulation_handler mBitmapHandler = null;
    /**
     * Display size from the window manager, filled in init or returning. Toolbox margins are
     * measured back from its x.
     */
    private Point p = null;
    /** Views and adapters **/
    private custom_view_horizontal_listview mHorizontalListview;
    /**
     * True while the toolbox is open. toolbox_toggle flips it before its animations start, and
     * their listeners read it to pick a direction.
     */
    private boolean mToolboxOpened = false;
    /**
     * Set in onSaveInstanceState and restored in onCreate. When true, the recreated screen keeps
     * the DataStore project state and takes the returning path instead of init.
     */
    private boolean isSaving = false;
    private boolean cancelled = false;
    private Point mScreenSize = new Point();
    /**
     * True once loadProject has run. HS3Received then takes colours from the stored project
     * instead of creating a new project.
     */
    private boolean loaded = false;
    /**
     * Library image being coloured. It comes from the "image" entry of the data bundle, or is
     * looked up by the temp image's library id.
     */
    private obj_library_image mImage = null;
    //flags
    private boolean mEditing = false;
    /**
     * Start time of the last background render. async_updater and async_updater_cb set it, and
     * updateAssign logs the elapsed seconds.
     */
    private long mRenderTime = 0;
    /**
     * Fade used when the toolbox opens or closes. It runs from 1 to 0, and its update listener
     * inverts the value while the toolbox is closed.
     */
    private ValueAnimator alphaAnim = null;
    /**
     * Copied from the palette group's mAllAllowed flag. When true, sortList inserts a search
     * results header after the "all" palette and the search button stays visible.
     */
    private boolean add_search_palette = false;
    /** Set when returning to this page */
    private boolean returning = false;
    /**
     * Guards assign so its one-time setup runs for the first non-null bitmap only. Later renders
     * go through updateAssign.
     */
    private boolean assign_complete = false;
    /**
     * Direction of the next area-list fade: true fades in, false fades out. The fade's end
     * listener flips it after each run.
     */
    private boolean alpha_in = true;
    /**
     * Index of the top-level area whose name the rename dialog edits. It is set from the tapped
     * row's tag.
     */
    private int mAreaSelected = -1;

    /**
     * -1 on a fresh start. On recreation it is 1 if original mode was on and 0 otherwise. init and
     * returning switch original mode back on when it is 1.
     */
    private int mOrig = -1;
    /**
     * Palette ids in header order, rebuilt by sortList. The list is parallel to mPalleteIndexs, so
     * indexOf on an id finds the matching header position.
     */
    private ArrayList<String> mPaletteIds = new ArrayList<>();
    /**
     * Header positions that match mPaletteIds entry by entry. sortList fills it with 0, 1, 2 and
     * so on, so each value equals its own index.
     */
    private ArrayList<Integer> mPalleteIndexs = new ArrayList<Integer>();
    //listviews
    // adapter for colour chips
    private adapter adapter_2;
    /**
     * Adapter for the palette header strip. Its mSortedList defines the header order and the
     * meaning of header tags.
     */
    private adapter_header header_adapter;
    /**
     * Adapter for the list of top-level areas shown in the rename panel.
     */
    private areas_adapter mAreasAdapter;
    private ObjectAnimator OverlayAlphaAnim;
    /**
     * Header index of the search results palette. sortList sets it when inserting that palette,
     * and onResume sets it when finding that palette again by type.
     */
    private int mSearchHeaderIndex;
    /**
     * Colour whose matching colours feed the "matching" palette. Hotspot taps set it, and
     * applyColour sets it unless the matching palette itself is showing.
     */
    private obj_colour mMatchingColour;
    /**
     * Header index currently selected, or -1 until a header is chosen. It is saved across
     * recreation under "sel".
     */
    private int mSelectedIndex = -1;
    /**
     * Header index of the "matching" palette, or -1. gotoMatching returns early on -1.
     */
    private int mMatchingIndex = -1;
    /**
     * Set by original_mode so that the next updateAssign skips the floating colour cell flash.
     * updateAssign clears it again.
     */
    private boolean turn_from_orig = false;
    /**
     * Fade-in for the help overlay, started by the help button.
     */
    private ObjectAnimator OverlayAlphaAnimIn;
    /**
     * Position of the current area's colour in the shown chip list, or -1. Every adapter getCount
     * recomputes it, and scrollTo uses it to centre that chip.
     */
    private int mChipDef = -1;
    //toolbox mechanism
    private inspirational_tool[] tools;
    /**
     * Inflated rotate toast view whose label is set in onCreate.
     */
    private View mToastView = null;

    /**
     * Fades the area list in or out over 250 ms, taking the direction from alpha_in.
     */
    private ValueAnimator alpha_animator;
    /**
     * Set by undo so that the following updateAssign does not show the floating cell. updateAssign
     * clears it.
     */
    private boolean undo_perf = false;
    /**
     * Area index to select first, or -1 for none. It is restored from "preset" on recreation or
     * taken from the loaded area in loadProject.
     */
    private int preset_level = -1;
    /**
     * Header index of last_palette, used when onResume reselects it after the colour collections
     * screen.
     */
    private int scroll_level = -1;
    /**
     * Id of the palette shown before switching to the all colour collections header, so onResume
     * can go back to it.
     */
    private String last_palette = null;
    /**
     * True after recreation. The first header tap consumes it instead of counting as a repeat tap
     * on the same header.
     */
    private boolean screenReloaded = false;
    /**
     * Static flag set before opening the colour search screen. onResume unlocks orientation when
     * it is set and headers exist, and header binding uses it to select the search results header.
     */
    public static boolean rotate_select_search = false;

    /**
     * Static flag set before opening the palette browser from the collections header. onResume
     * reads it and clears it.
     */
    private static boolean allcoloured = false;
    /**
     * Static starting colours per area, filled by initMem. The floating cell shows them while
     * original mode is on. A fresh onCreate clears them.
     */
    private static obj_colour[] originalColours = null;

    /**
     * Path of a stored HS3 file. When set, init loads the image from this file instead of asking
     * the library image.
     */
    public String mHs3Filepath;

    /**
     * Restores or resets state, wires the static parts of the layout, then branches. After a
     * saved-state recreation with "save" true, it keeps DataStore's HS3, commands and stacks and
     * calls returning. Otherwise it resets them and calls init. loadProject and the library image
     * lookup run before that branch, so both paths see mImage and the project state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity was recreated, for example by rotation. The saved
        // values only set flags, while the heavy state is still in the DataStore singleton. Any
        // read failure is ignored and the defaults remain.
        if(savedInstanceState != null){
            try {
                screenReloaded = true;
                preset_level = savedInstanceState.getInt("preset");
                isSaving = savedInstanceState.getBoolean("save");
                mSelectedIndex = savedInstanceState.getInt("sel");
                // Stored as a boolean but kept as an int: true becomes 1 and false becomes 0,
                // which leaves -1 to mean a fresh start.
                mOrig = savedInstanceState.getBoolean("orig") ? 1 : 0;
            }catch (Exception e){}
        }else{
            // Fresh start: clears the static original colours and both search screens' remembered
            // results. It gives DataStore a new image, a new colour memory and empty stacks, so
            // nothing from an earlier session is carried in.
            originalColours = null;
            activity_view_colours.clearSearched();
            activity_view_palettes.clearSearched();
            DataStore.get().mImageTemp = new obj_project.obj_project_img();
            DataStore.get().currentMem = new DataStore.memoryObject();
            DataStore.get().CommandList = null;
            if(DataStore.get().mUndoChain != null) {
                DataStore.get().mUndoChain.clear();
            }
            if(DataStore.get().mRedoChain != null) {
                DataStore.get().mRedoChain.clear();
            }
            DataStore.get().mCurrentHeader = 0;

            preset_level = -1;
        }

        DataStore.get().mEndUserLoadImage = null;
        setContentView(R.layout.fragment_layout_home_colourise_revised);
        // Orientation stays locked during loading. assign and updateAssign set it back to sensor
        // orientation once a render is shown.
        view_utils.lockCurrentOrientation(this);
        ((ImageButton) findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"),
                PorterDuff.Mode.SRC_ATOP));

         mToastView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_custom_rotate_toast,null);
                ((TextView) mToastView.findViewById(R.id.string_label)).setText(DataStore.get().getLanguageStore().
                        getString(global_language_keys.string_colourize_rotate_to_see_full));
        ((TextView) findViewById(R.id.button_save)).setText(DataStore.get().getLanguageStore().
                getString(global_language_keys.string_common_button_save));
        ((TextView) findViewById(R.id.button_cancel)).setText(DataStore.get().getLanguageStore().
                getString(global_language_keys.string_common_button_cancel));
        
        // Recreation keeps the undo chain, so the undo button starts dark when the chain already
        // holds entries. Otherwise the button keeps the light tint set just above.
        if(DataStore.get().mUndoChain.size() > 0){
            ((ImageButton) findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"),
                    PorterDuff.Mode.SRC_ATOP));
        }
        
        // For right-to-left languages the top bar is mirrored and the undo button is given the
        // redo image. Left-to-right keeps the undo image.
        if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl()){
            findViewById(R.id.top).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            ((ImageButton) findViewById(R.id.button_undo)).setImageResource(R.drawable.images_colourise_redo_icon);
        }else{
            findViewById(R.id.top).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            ((ImageButton) findViewById(R.id.button_undo)).setImageResource(R.drawable.images_colourise_icon_undo);
        }
                ((TextView) findViewById(R.id.overview_toolbar_text)).setText(
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_undo_button_help));
                ((TextView) findViewById(R.id.overview_pan_text)).setText(
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_original_button_help));
                ((TextView) findViewById(R.id.overview_help_text)).setText(
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_showhelp_button_help));
                ((TextView) findViewById(R.id.overview_tap_text)).setText(
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_user_tap_area_message));
                ((TextView) findViewById(R.id.overview_rotate_text)).setText(
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_rotate_to_see_full));
                ((TextView) findViewById(R.id.overview_dismiss_text)).setText(
                        DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_overlay_dismiss_message));

                // The help overlay appears by itself only on the first app run, and only in
                // portrait or on tablets. mFirstAppRun is cleared here, so it is not shown
                // automatically again while that flag stays false.
                if(DataStore.get().mFirstAppRun) {
                    if(!getResources().getBoolean(R.bool.isLandscape) || getResources().getBoolean(R.bool.isTablet)) {
                        DataStore.get().mFirstAppRun = false;

                        findViewById(R.id.overlay_root).setVisibility(View.VISIBLE);
                        findViewById(R.id.dismiss_layer).setVisibility(View.VISIBLE);
                        // Any touch on the dismiss layer fades the overlay out over 500 ms and
                        // hides both views when the fade ends. Returning true consumes the touch,
                        // so the image below does not receive it.
                        findViewById(R.id.dismiss_layer).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                OverlayAlphaAnim = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 1.0f, 0.0f);
                                OverlayAlphaAnim.setDuration(500);
                                OverlayAlphaAnim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                findViewById(R.id.overlay_root).setVisibility(View.GONE);
                                                findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                                OverlayAlphaAnim.start();
                                return true;
                            }
                        });
                    }else{
                        findViewById(R.id.overlay_root).setVisibility(View.GONE);
                        findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
                    }
                }else{
                    findViewById(R.id.overlay_root).setVisibility(View.GONE);
                    findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
                }

            // The help button shows the overlay again with a 500 ms fade-in. When that fade ends,
            // a dismiss handler like the first-run one is set on the dismiss layer.
            findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelled = false;

                    OverlayAlphaAnimIn = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 0.0f, 1.0f);
                    OverlayAlphaAnimIn.setDuration(500);

                    findViewById(R.id.dismiss_layer).setVisibility(View.VISIBLE);
                    findViewById(R.id.overlay_root).setVisibility(View.VISIBLE);

                    OverlayAlphaAnimIn.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            findViewById(R.id.dismiss_layer).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    OverlayAlphaAnim = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 1.0f, 0.0f);
                                    OverlayAlphaAnim.setDuration(500);
                                    OverlayAlphaAnim.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    findViewById(R.id.overlay_root).setVisibility(View.GONE);
                                                    findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                    OverlayAlphaAnim.start();
                                    return true;
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    OverlayAlphaAnimIn.start();
                }
            });

        // Fades the colour lists and the search button when the toolbox opens or closes. The value
        // runs from 1 to 0. With the toolbox closed the listener uses 1 minus the value, so the
        // views go from 0 to 1; with it open they go from 1 to 0.
        alphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        alphaAnim.setDuration(500);
        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val;
                if (!mToolboxOpened) {
                    val = 1.0f - (float) animation.getAnimatedValue();
                }else{
                    val = (float) animation.getAnimatedValue();
                }

                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview)).setAlpha(val);
                findViewById(R.id.colourise_search_button).setAlpha(val);
                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).setAlpha(val);

            }
        });

        // Visibility changes happen at the ends of the fade. The views become visible at the start
        // only when no toolbox, pan or original mode hides them. They become invisible at the end
        // when the toolbox is open.
        alphaAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // tools[4] is the pan tool, tools[5] the original-colours tool
                if(mToolboxOpened || ((pan_mode)tools[4]).mPanEnabled || ((original_mode)tools[5]).mOriginalMode){

                }else{
                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview)).setVisibility(View.VISIBLE);
                    findViewById(R.id.colourise_search_button).setVisibility(View.VISIBLE);
                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(mToolboxOpened){
                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview)).setVisibility(View.INVISIBLE);
                    findViewById(R.id.colourise_search_button).setVisibility(View.INVISIBLE);
                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).setVisibility(View.INVISIBLE);

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Without a saved screen, the DataStore render and project state is rebuilt from scratch,
        // and the new LoudStack instances created here are the ones init listens to. With a saved
        // screen, isSaving is consumed and returning marks the path that reuses the kept state.
        if(!isSaving){
            DataStore.get().mHs3 = null;
            DataStore.get().mAreaMapping = new HashMap<>();
            DataStore.get().mUndoChain = new LoudStack<>();
            DataStore.get().mRedoChain = new LoudStack<>();
            DataStore.get().CommandList = null;
            DataStore.get().currentMem = new DataStore.memoryObject();
            DataStore.get().undoLayer = -1;
            DataStore.get().mProjectTemp = new obj_project();
            DataStore.get().mImageTemp = new obj_project.obj_project_img();
            DataStore.get().mCurrentHeader = 0;
        }else{
            isSaving = false;
            returning = true;
        }

        // Both loaders swallow every touch, so nothing under them can be tapped while loading.
        findViewById(R.id.home_colourise_loader).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.home_colourise_loader_secondary).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // A project opened for editing is copied into the temp slots before mImage is resolved and
        // before init reads mHs3Filepath.
        if(DataStore.get().mProjectLoad != null){
            loadProject(DataStore.get().mProjectLoad, DataStore.get().mImageLoad, DataStore.get().mEditing);
        }

        // The library image comes from the "image" bundle entry when that holds an
        // obj_library_image, otherwise from the store by the temp image's library id. A
        // "returning" entry that is true instead clears the colour search state and ends the
        // activity.
        if (DataStore.get().mDataBundle.containsKey("image")) {
            if(DataStore.get().mDataBundle.get("image") instanceof obj_library_image) {
                mImage = ((obj_library_image) DataStore.get().mDataBundle.get("image"));
            }else{
                mImage = DataStore.get().getLibraryImageStore().getLibImageById(DataStore.get().mImageTemp.mLibImgId);
            }
        }else if(DataStore.get().mDataBundle.containsKey("returning")){
            if((boolean)DataStore.get().mDataBundle.get("returning")){
                DataStore.get().mAllColorCollections.clear();
                DataStore.get().mAllColorsResults.clear();
                DataStore.get().mAllColourResultSelected = null;
                DataStore.get().mHs3 = null;
                finish();
            }
        }else{
            mImage = DataStore.get().getLibraryImageStore().getLibImageById(DataStore.get().mImageTemp.mLibImgId);
        }

        // Phones in landscape hide the toolbox and both colour lists, leaving only the image.
        // Tablets and portrait layouts show them.
        if(getResources().getBoolean(R.bool.isLandscape) && !getResources().getBoolean(R.bool.isTablet)){
            findViewById(R.id.toolbox).setVisibility(View.INVISIBLE);
            findViewById(R.id.horizontal_listview).setVisibility(View.INVISIBLE);
            findViewById(R.id.horizontal_listview_headers).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
            findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
            findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
        }


        // Reached only after recreation. It drops any bitmaps this instance still holds before
        // returning re-renders from the stored HS3.
        if(returning){
            if(mKeepBitmap != null && !mKeepBitmap.isRecycled()){
                mKeepBitmap.recycle();
                mKeepBitmap = null;
            }

            if(mKeepBitmap2 != null && !mKeepBitmap2.isRecycled()){
                mKeepBitmap2.recycle();
                mKeepBitmap2 = null;
            }

            if(mBitmapHandler != null) {
                if (mBitmapHandler.mFull != null && !mBitmapHandler.mFull.isRecycled()) {
                    mBitmapHandler.mFull.recycle();
                    mBitmapHandler.mFull = null;
                }

                if (mBitmapHandler.mThumbNail != null && !mBitmapHandler.mThumbNail.isRecycled()) {
                    mBitmapHandler.mThumbNail.recycle();
                    mBitmapHandler.mThumbNail = null;
                }
            }

            returning();
        }else{
            init();
        }
    }

    /**
     * Shows or hides the full-screen loader, which also blocks touches through the listener set in
     * onCreate.
     */
    private void toggle_loader(boolean toggle) {
        findViewById(R.id.home_colourise_loader).setVisibility(toggle ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows or hides the secondary loader used while a colour change, undo, redo or mode switch
     * renders.
     */
    private void toggle_sec_loader(boolean toggle) {
        findViewById(R.id.home_colourise_loader_secondary).setVisibility(toggle ? View.VISIBLE : View.INVISIBLE);
    }

    // perform actions for inspirational_tool buttons
    public interface inspirational_tool{
        /**
         * Each tool button's click calls this method; the tools array holds one implementation per
         * button.
         */
        void perform_action();
    }

    /**
     * Points the temp project and image at the project being opened and records which area to
     * select first. preset_level becomes the index of DataStore.mAreaLoad among the image's areas,
     * or -1 when it is absent; failures leave it unchanged. A non-empty HS3 path makes init load
     * from that file.
     */
    public void loadProject(obj_project project, obj_project.obj_project_img image, boolean editing){
        DataStore.get().mProjectTemp = project;
        DataStore.get().mImageTemp = image;
        try {
            preset_level = DataStore.get().mImageTemp.mAreas.indexOf(DataStore.get().mAreaLoad);
        }catch (Exception e){}

        loaded = true;
        mEditing = editing;

        if(!DataStore.get().mImageTemp.mHS3Path.equals("")) {
            mHs3Filepath = DataStore.get().mImageTemp.mHS3Path;
        }
    }

    /**
     * Fills the temp project and image from the freshly loaded HS3 and the library image.
     * HS3Received calls it only when no stored project was loaded. It relies on colour_memory
     * already being filled by initMem, and on mImage listing at least as many areas as the HS3.
     */
    private void instantiateProject()
    {
        // Bounds are computed first because each area's bounds are copied into the project below.
        HS3Render.CalcBoundingRects(DataStore.get().mHs3);

        // store project details
        DataStore.get().mProjectTemp.mProjectName = "Temp Project";
        DataStore.get().mProjectTemp.mCreated = "" + System.currentTimeMillis();
        DataStore.get().mProjectTemp.mModified = "" + System.currentTimeMillis();

        DataStore.get().mImageTemp.mLibImgId = mImage.getId();
        DataStore.get().mProjectTemp.mAddImage.min = 1;
        DataStore.get().mImageTemp.mTitle = mImage.getTitle();

        DataStore.get().mImageTemp.mId = "0";
        // The unique index counter starts at the number of areas, for example "5" for five areas,
        // which equals the largest a_id assigned below.
        DataStore.get().mImageTemp.mUniqueIdx = "" + DataStore.get().mHs3.areas.length;
        DataStore.get().mImageTemp.mCreated = "" + System.currentTimeMillis();

        // The image group comes from the "intext" bundle entry when present, otherwise from the
        // last used group.
        if (DataStore.get().mDataBundle.containsKey("intext"))
            DataStore.get().mImageTemp.mImageGroup = (String) DataStore.get().mDataBundle.get("intext");
        else
            DataStore.get().mImageTemp.mImageGroup = DataStore.get().gSetLastGroup();

        DataStore.get().mImageTemp.mModified = "" + System.currentTimeMillis();
        DataStore.get().mImageTemp.mInspirational = true;
        DataStore.get().mImageTemp.mWidth = DataStore.get().mHs3.width;
        DataStore.get().mImageTemp.mHeight = DataStore.get().mHs3.height;

        HS3Render.HS3.Area[] ar = DataStore.get().mHs3.areas;
        int count = 0;

        // Each HS3 area becomes one project area in the same order, so project area i and HS3 area
        // i describe the same region.
        for (HS3Render.HS3.Area a : ar)
        {
            obj_project.obj_project_img_area pai = new obj_project.obj_project_img_area();
            // Areas with flags below 2 are stored with flag 1. Others keep the default value of
            // the new object.
            if (a.flags < 2)
                pai.flags = 1;
            // The colour id comes from the colour memory that initMem filled with the starter
            // colours.
            pai.colourid = DataStore.get().currentMem.colour_memory[count].mId;
            pai.paletteid = mImage.getPaletteId();
            // a_id is one-based because count is incremented inside this expression, so area 0
            // gets "1". The name lookup on the next line therefore uses count - 1 to read the
            // matching library area.
            pai.a_id = "" + (++count);
            pai.name = mImage.mAreas.get(count - 1).mDisplayname;

            pai.level = "" + a.level;
            pai.hotspot_x = a.hotx;
            pai.hotspot_y = a.hoty;
            pai.offsetRelU = "" + a.texture_offset_u;
            pai.offsetRelV = "" + a.texture_offset_v;
            pai.parent_id = a.parent;

            pai.rotation = "" + a.rotation;
            pai.scaleX = "" + a.scalex;
            pai.scaleY = "" + a.scaley;
            pai.corners = new Point[a.corners.length];
            // Corners are truncated to integer points, so (12.7, 3.2) becomes (12, 3).
            int cornerIndex = 0;
            for (float[] corner : a.corners)
            {
                pai.corners[cornerIndex++] = new Point((int) corner[0], (int) corner[1]);
            }

            // Bounds are stored as left, top, width and height rather than as edges. A rect from
            // (10, 20) to (110, 70) gives [10, 20, 100, 50].
            pai.bounds = new int[]{a.bounds.left, a.bounds.top, a.bounds.width(), a.bounds.height()};

            DataStore.get().mImageTemp.mAreas.add(pai);
        }
        // The image is added to the project only after all its areas are in place.
        DataStore.get().mProjectTemp.mImages.add(DataStore.get().mImageTemp);

        Log.e("TAG", "TAG");
    }

    /**
     * Sets up a fresh session: tool objects, animators, palette group, toolbox geometry, analytics
     * and button handlers. It then starts loading the HS3, either from mHs3Filepath on a new
     * thread or through the library image. The loaded HS3 reaches HS3Received, which carries the
     * setup on.
     */
    private void init()
    {
        // The order matters: other code reaches tools by index, for example tools[4] for pan and
        // tools[5] for original.
        tools = new inspirational_tool[]
                {
                        new toolbox_toggle(),
                        new undo_button(),
                        new redo_button(),
                        new paint_mode(),
                        new pan_mode(),
                        new original_mode(),
                        new reset_button()
                };

        // Area list fade. The same animator handles both fading in and fading out, choosing by
        // alpha_in.
        alpha_animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        alpha_animator.setDuration(250);

        alpha_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // With alpha_in true the list fades from 0 to 1; with it false, from 1 to 0.
                float alpha = alpha_in ? (Float) animation.getAnimatedValue() : 1.0f - (Float) animation.getAnimatedValue();
                findViewById(R.id.colourise_area_list).setAlpha(alpha);
                findViewById(R.id.colourise_area_list).invalidate();
            }
        });

        alpha_animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // Before a fade-in the list is refreshed and made visible, so it shows current
                // names and colours. After a fade-out it is hidden, and alpha_in is set so the
                // next run fades in.
                if (alpha_in)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mAreasAdapter.notifyDataSetChanged();
                        }
                    });
                    findViewById(R.id.colourise_area_list).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (!alpha_in)
                {
                    findViewById(R.id.colourise_area_list).setVisibility(View.INVISIBLE);
                    alpha_in = true;
                } else
                {
                    alpha_in = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });


        // Restores original mode after recreation, with the unpainted toggle image on the button.
        if (mOrig == 1)
        {
            ((original_mode) tools[5]).mOriginalMode = true;
            ((ImageButton) findViewById(R.id.button_original)).setImageResource(R.drawable.images_unpainted_toggle);
        }

        // Uses the open project's group, otherwise the last used group. Anything other than "i" or
        // "e", including null, is treated as "i".
        String preset_group;
        if (DataStore.get().mProjectLoad != null)
            preset_group = DataStore.get().mImageLoad.mImageGroup;
        else
            preset_group = DataStore.get().gSetLastGroup();

        if (preset_group == null)
            preset_group = "i";

        if (!preset_group.equals("i") && !preset_group.equals("e"))
            preset_group = "i";

        obj_palette_group palette_group = DataStore.get().getPaletteGroupStore().getGroup(preset_group);

        // Without a palette group the screen has no colours to offer, so it closes before any
        // loading starts.
        if (palette_group == null)
        {
            finish();
            return;
        }

        add_search_palette = palette_group.mAllAllowed;

        // If the group does not allow searching, the search button is removed and the header strip
        // loses its start padding, so headers begin at the edge.
        if (!add_search_palette)
        {
            try
            {
                findViewById(R.id.button_search).setVisibility(View.GONE);
            } catch (Exception e)
            {
            }
            findViewById(R.id.horizontal_listview_headers).setPaddingRelative(0, findViewById(R.id.horizontal_listview_headers).getPaddingTop(), findViewById(R.id.horizontal_listview_headers).getPaddingRight(), findViewById(R.id.horizontal_listview_headers).getPaddingBottom());
        }

        p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        mToolbox = findViewById(R.id.toolbox);
        // The toolbox starts closed, with its start margin at screen width minus the closed width.
        // For example, at a density of 2 on a 1080 px wide phone, start is 96 px and end is 480
        // px, so the margin is 984 px closed and 600 px open.
        if (getResources().getBoolean(R.bool.isTablet))
        {
            ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - view_utils.dpToPx(activity_home_colourise.this, 64));
            start = view_utils.dpToPx(getActivity(), 64);
            end = view_utils.dpToPx(getActivity(), 240);
        } else
        {
            ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - view_utils.dpToPx(getActivity(), 48));
            start = view_utils.dpToPx(getActivity(), 48);
            end = view_utils.dpToPx(getActivity(), 240);
        }

        // Animates the margin between the two widths over 500 ms.
        val_anim = ValueAnimator.ofInt(start, end);
        val_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Opening uses the animated value directly, from start to end. Closing mirrors it
                // as end + start - value, so with 96 and 480 an animated 96 gives 480 and the
                // toolbox slides back out.
                int val = mToolboxOpened ? (Integer) animation.getAnimatedValue() : (end + start) - (Integer) animation.getAnimatedValue();
                ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - val);
                mToolbox.setLayoutParams(((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()));
                mToolbox.invalidate();

            }
        });
        val_anim.setDuration(500);

        // Analytics posting is wrapped so that a failure, such as mImage being null, does not stop
        // the setup.
        try
        {
            new network_analytics().Builder(getActivity())
                    .setType(network_analytics.StatType.NORRETIX_INSP_IMAGE_SELECTED)
                    .setScreen(network_analytics.ScreenName.LIB_IMG_COLOURISE)
                    .setExtras(mImage.getId())
                    .create()
                    .postAnalytic();
        } catch (Exception e)
        {

        }

        // Tapping the floating colour cell only hides it here; returning installs a handler that
        // also selects a palette.
        findViewById(R.id.floating_colour_cell).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            }
        });

        getActivity().getWindowManager().getDefaultDisplay().getSize(mScreenSize);

        // Any bitmaps held from before are released and a garbage collection is requested before
        // the HS3 data is loaded.
        if (mKeepBitmap != null)
        {
            mKeepBitmap.recycle();
            mKeepBitmap = null;
        }

        if (mKeepBitmap2 != null)
        {
            mKeepBitmap2.recycle();
            mKeepBitmap2 = null;
        }

        System.gc();

        // A stored HS3 file holds Base64 text. It is read, decoded and parsed off the UI thread,
        // and HS3Received is called from that same thread. Failures are only printed.
        if (mHs3Filepath != null)
        {
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ByteArrayInputStream is;
                        String decoded = file_utils.readFromFile(mHs3Filepath);
                        byte[] thing = Base64.decode(decoded, Base64.DEFAULT);
                        is = new ByteArrayInputStream(thing);
                        DataStore.get().mHs3 = new HS3Render.HS3();
                        HS3Render.HS3_load(is, DataStore.get().mHs3);
                        HS3Received(0, DataStore.get().mHs3);
                        HS3Render.CalcBoundingRects(DataStore.get().mHs3);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        }
        else
        {
            // Library path: the image's default area becomes the selected layer, and getHs3 is
            // given this activity as its hs3_callback. A non-numeric default area, or any other
            // failure, is ignored.
            try
            {
                DataStore.get().currentMem.layer_memory = Integer.parseInt(mImage.getDefaultArea());
                mImage.getHs3(this);
            } catch (Exception e)
            {

            }
        }

        // The undo button is light when the undo chain is empty and dark otherwise. This listener
        // keeps it in step with pushes, pops and clears.
        DataStore.get().mUndoChain.addPushPopListener(new LoudStack.StackPushPopListener()
        {
            @Override
            public void pushOccured(int stack_size)
            {
                Log.e("[ UNDO CHAIN ]", "PUSH with size: " + stack_size);
                if (stack_size == 0)
                    ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                else
                    ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
            }

            @Override
            public void popOccured(int stack_size)
            {
                Log.e("[ UNDO CHAIN ]", "POP with size: " + stack_size);
                if (stack_size == 0)
                    ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                else
                    ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
            }

            @Override
            public void stackCleared()
            {
                ((ImageButton) activity_home_colourise.this.findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
            }
        });

        findViewById(R.id.button_undo).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tools[1].perform_action();
            }
        });

        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Marks the search trip so that onResume and header binding select the search
                // results header on return.
                rotate_select_search = true;
                Intent libraryIntent = new Intent(activity_home_colourise.this, activity_view_colours.class);
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSearchHeaderIndex);
                startActivity(libraryIntent);
            }
        });

        findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tools[6].perform_action();
            }
        });

        ((ImageButton) findViewById(R.id.button_original)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tools[5].perform_action();
            }
        });


    }

    /**
     * Saves only small flags; the render state itself stays in DataStore, and isSaving tells the
     * recreated instance to reuse it. tools[5] is read here, so this relies on init or returning
     * having run.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        isSaving = true;
        outState.putBoolean("save", true);
        outState.putInt("sel", mSelectedIndex);
        outState.putInt("preset", preset_level);
        outState.putBoolean("orig", ((original_mode) tools[5]).mOriginalMode);
        super.onSaveInstanceState(outState);
    }

    // for toolbox opening and shutting with item
    private class toolbox_toggle implements inspirational_tool
    {
        /**
         * Toggles only when the toolbox rests fully closed (margin p.x - start) or fully open
         * (margin p.x - end), so taps during the slide are ignored. Both animators read
         * mToolboxOpened, which is why it is flipped before they start.
         */
        @Override
        public void perform_action() {
            // only activate if in open state (click outside of area = disabled)
            if (((ConstraintLayout.LayoutParams)mToolbox.getLayoutParams()).getMarginStart() == (p.x - start) || ((ConstraintLayout.LayoutParams)mToolbox.getLayoutParams()).getMarginStart() == p.x-end)
            {

                mToolboxOpened = !mToolboxOpened;

                val_anim.start();
                alphaAnim.start();
            }
        }
    }

    // undo last action
    private class undo_button implements inspirational_tool
    {
        /**
         * Hides the floating cell before the previous colours are restored.
         */
        @Override
        public void perform_action() {
            // if undo close select list

            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);


            // undo it
            undo();
        }
    }

    // redo action
    private class redo_button implements inspirational_tool
    {
        @Override
        public void perform_action() {
            redo();
        }
    }

    // toggle paint mode
    private class paint_mode implements inspirational_tool
    {
        /**
         * Starts true. Each action flips it and swaps the button image between the roller and the
         * hand.
         */
        public boolean mPaintEnabled = true;

        @Override
        public void perform_action() {
            // toggle painting
            mPaintEnabled = !mPaintEnabled;

            if (mPaintEnabled)
            {
                ((ImageButton)findViewById(R.id.colourise_paint_mode)).setImageResource(R.drawable.images_paint_roller_colourise);
            }
            else
            {
                ((ImageButton)findViewById(R.id.colourise_paint_mode)).setImageResource(R.drawable.images_arrow_hand);
            }
        }
    }

    /**
     * Rebuilds this instance after recreation from state kept in DataStore. It creates the same
     * tools and animators as init, a floating cell handler that selects a palette, and the button
     * wiring. It then calls HS3Received, which in the returning case waits for layout and renders
     * the stored HS3 without reloading it.
     */
    private void returning()
    {
        // initialise tools array
        tools = new inspirational_tool[]{new toolbox_toggle(), new undo_button(), new redo_button(), new paint_mode(), new pan_mode(), new original_mode(), new reset_button()};

        alpha_animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        alpha_animator.setDuration(250);
        alpha_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                float alpha;

                if (alpha_in)
                    alpha = (float) valueAnimator.getAnimatedValue();
                else
                    alpha = 1.0f - ((float) valueAnimator.getAnimatedValue());


                findViewById(R.id.colourise_area_list).setAlpha(alpha);
                findViewById(R.id.colourise_area_list).invalidate();
            }
        });

        alpha_animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (alpha_in) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAreasAdapter.notifyDataSetChanged();
                        }
                    });

                    findViewById(R.id.colourise_area_list).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!alpha_in)
                {
                    findViewById(R.id.colourise_area_list).setVisibility(View.INVISIBLE);
                    alpha_in = true;
                }
                else
                    alpha_in = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // tapping the floating cell selects the palette of the touched area
        findViewById(R.id.floating_colour_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

                // Looks up the header for the touched area's palette id. indexOf returns -1 for an
                // unknown id and get(-1) throws, which sends control to the fallback below.
                String paletteid = DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).paletteid;

                int pal = 0;
                try {
                    pal = mPalleteIndexs.get(mPaletteIds.indexOf(paletteid));
                }
                catch (Exception e)
                {
                    // couldn't find a matching pallete id, try looking for objects that contain the colour - prepackaged images
                    obj_colour colour = DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).getColour();
                    int val = -1;
                    int index = 0;
                    // Fallback: scans the headers for a palette that contains the area's colour.
                    // The last match wins, and -1 stays when nothing matches.
                    for (obj_palette pals : header_adapter.mSortedList) {
                        if (pals.getColours().contains(colour))
                            val = index;
                        index++;
                    }

                    pal = val;
                }

                // With no match, the first header is used.
                if (pal == -1)
                    pal = 0;

                custom_view_horizontal_listview header_list = ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers));

                header_list.scrollToPosition(pal);
                mSelectedIndex = pal;

                // After 100 ms, once the scrolled list has laid out, the first three visible
                // headers are checked for the target tag and the matching one is clicked so its
                // chips load. If the target is not among them, nothing is clicked.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                custom_view_horizontal_listview header_list = ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers));

                                try {
                                    if ((int) header_list.getChildAt(0).getTag() == mSelectedIndex)
                                        header_list.getChildAt(0).callOnClick();
                                    else if ((int) header_list.getChildAt(1).getTag() == mSelectedIndex)
                                        header_list.getChildAt(1).callOnClick();
                                    else if ((int) header_list.getChildAt(2).getTag() == mSelectedIndex)
                                        header_list.getChildAt(2).callOnClick();
                                }
                                catch (NullPointerException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, 100);

            }
        });

        if (mOrig == 1)
        {
            // original mode - do button transition
            ((original_mode)tools[5]).mOriginalMode = true;
            ((ImageButton)findViewById(R.id.button_original)).setImageResource(R.drawable.images_colourise_unpainted_icon);
        }

        // mScreenSize sizes the header cells and bounds the floating cell's position.
        getActivity().getWindowManager().getDefaultDisplay().getSize(mScreenSize);

        String palette_group;
        // see if user has opened from template
        if (DataStore.get().mProjectLoad != null) {
            // materials
            palette_group = DataStore.get().mImageLoad.mImageGroup;
        }

        // no, they came from calling app
        else {
            // materials
            palette_group = DataStore.get().gSetLastGroup();
        }


        // Same search rule as init: a group that allows all colours keeps the search header.
        // Otherwise the search button is removed and the header strip's start padding is set to 0.
        if (DataStore.get().getPaletteGroupStore().getGroup(palette_group).mAllAllowed)
        {
            add_search_palette = true;
        }
        else
        {
            // search is not allowed for this group, so remove it from the ui
            try {
                findViewById(R.id.button_search).setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                // do nothing
            }

            findViewById(R.id.horizontal_listview_headers).setPaddingRelative(0, findViewById(R.id.horizontal_listview_headers).getPaddingTop(), findViewById(R.id.horizontal_listview_headers).getPaddingRight(), findViewById(R.id.horizontal_listview_headers).getPaddingBottom());
        }

        p = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(p);
        mToolbox = findViewById(R.id.toolbox);

        if (getResources().getBoolean(R.bool.isTablet)) {
            ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - view_utils.dpToPx(getActivity(), 64));
            start = view_utils.dpToPx(getActivity(), 64);
            end = view_utils.dpToPx(getActivity(), 240);

        } else {
            ((ConstraintLayout.LayoutParams) mToolbox.getLayoutParams()).setMarginStart(p.x - view_utils.dpToPx(getActivity(), 48));
            start = view_utils.dpToPx(getActivity(), 48);
            end = view_utils.dpToPx(getActivity(), 240);
        }


        val_anim = ValueAnimator.ofInt(start, end);
        val_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Same mirroring as init: closing uses start + end minus the animated value.
                int val;
                if (mToolboxOpened)
                    val = (int) valueAnimator.getAnimatedValue();

                else
                    val = start+end - (int) valueAnimator.getAnimatedValue();

                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mToolbox.getLayoutParams();
                lp.setMarginStart(p.x - val);
                mToolbox.setLayoutParams(lp);
                mToolbox.invalidate();
            }
        });
        val_anim.setDuration(500);

        // Registered on the undo stack kept in DataStore, which survived the recreation.
        DataStore.get().mUndoChain.addPushPopListener(new LoudStack.StackPushPopListener() {
            @Override
            public void pushOccured(int stack_size) {
                Log.e("[ UNDO CHAIN ]", "PUSH with size: " + stack_size);

                if (stack_size == 0)
                {
                    ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                }
                else
                {
                    ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
                }
            }

            @Override
            public void popOccured(int stack_size) {
                Log.e("[ UNDO CHAIN ]", "POP with size: " + stack_size);

                if (stack_size == 0)
                {
                    ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                }
                else
                {
                    ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
                }
            }

            @Override
            public void stackCleared() {
                ((ImageButton)findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
            }
        });


        findViewById(R.id.button_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools[1].perform_action();
            }
        });


        // Opens the colour search after scrolling the headers to the search results header.
        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity_home_colourise.this, activity_view_colours.class);
                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSearchHeaderIndex);
                startActivity(intent);
            }
        });

        findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools[6].perform_action();
            }
        });

        ((ImageButton)findViewById(R.id.button_original)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools[5].perform_action();
            }
        });

        // returning is true here, so HS3Received takes its branch that waits for layout.
        HS3Received(0, DataStore.get().mHs3);
    }

    /**
     * Scrolls the header strip to the matching palette. After 100 ms it clicks that header when it
     * is one of the first three visible headers. Does nothing while no matching header exists.
     */
    private void gotoMatching()
    {
        if (mMatchingIndex == -1)
        {
            Log.e("[ MATCHING ]", "-1");
            return;
        }

        ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mMatchingIndex);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        custom_view_horizontal_listview header_list = ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers));

                        try {
                            // click the matching palette if it is one of the first visible items
                            if ((int) header_list.getChildAt(0).getTag() == mMatchingIndex)
                            {
                                header_list.getChildAt(0).callOnClick();
                            }
                            else if ((int) header_list.getChildAt(1).getTag() == mMatchingIndex)
                            {
                                header_list.getChildAt(1).callOnClick();
                            }
                            else if ((int) header_list.getChildAt(2).getTag() == mMatchingIndex)
                            {
                                header_list.getChildAt(2).callOnClick();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 100);
    }

    // Sets up the rendered image, its touch handling and the toolbox views once, then selects the header for the touched area.
    public void assign(Bitmap mBitmap) {
        Log.e("ASSIGN", "fired, bmap -> " + ((mBitmap == null) ? "null" : "non-null") + "; assign_complete -> " + ((assign_complete) ? "true" : "false"));
        // The setup runs once per instance: the first non-null render creates the bitmap handler,
        // the touch translator and the panel handlers. Every call, including later ones, marks
        // loading finished and reselects the header.
        if (mBitmap != null && !assign_complete)
        {
            assign_complete = true;

            if (mKeepBitmap != null) {
                mKeepBitmap.recycle();
                mKeepBitmap = null;
            }

            mKeepBitmap = mBitmap;
            mZoomableView = findViewById(R.id.hs3_render_imageview);

            // The handler owns the displayed bitmap and the hotspot maths.
            // getHotspotPointOnScreen, used below, maps image coordinates to screen coordinates
            // through it.
            mBitmapHandler = new bitmap_manipulation_handler(getActivity(), mZoomableView, this);

            // A pinch hides the floating colour cell when it is showing.
            mBitmapHandler.mPinched = new it_done() {
                @Override
                public void it_done() {
                    if (findViewById(R.id.floating_colour_cell).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

                    }
                }
            };

            // The first selected area is preset_level when that is set, from a loaded area or a
            // recreation. Otherwise it is the layer chosen in init from the default area.
            if (preset_level == -1) {
                mBitmapHandler.mTouched = DataStore.get().currentMem.layer_memory;
            } else {
                DataStore.get().currentMem.layer_memory = preset_level;
                mBitmapHandler.mTouched = preset_level;
            }

            // undoLayer starts equal to the current layer, so the first undo snapshot records that
            // layer.
            DataStore.get().undoLayer = DataStore.get().currentMem.layer_memory;


            // Hotspot points are generated from the HS3 areas before the translator and bitmap are
            // attached.
            mBitmapHandler.genPoints(DataStore.get().mHs3);

            mManipTrans = new manipulation_translater(mBitmapHandler);
            mZoomableView.setOnTouchListener(mManipTrans);
            mBitmapHandler.setBitmap(mBitmap);

            // Fitting the image to the screen waits 300 ms after the bitmap is set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBitmapHandler.sizeToScreen();
                }
            }, 300);

            // Hotspot taps pick an area. In pan mode the touch is passed on by returning false, so
            // the image can be moved instead.
            findViewById(R.id.hotspot_layer).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (((pan_mode)tools[4]).mPanEnabled) {
                        return false;
                    }

                    // Only single-pointer touches are hit-tested. i counts every area, children
                    // included, so it is the HS3 index. Only top-level areas (parent -1) are
                    // tested, and a tap within 16 dp of an area's on-screen hotspot selects it.
                    // The first hit in area order wins.
                    if (motionEvent.getPointerCount() == 1) {
                        int i = 0;
                        for (HS3Render.HS3.Area area: DataStore.get().mHs3.areas) {
                            if (area.parent == -1) {
                                if (view_utils.distance(new Point((int)motionEvent.getX(), (int)motionEvent.getY()), mBitmapHandler.getHotspotPointOnScreen(new Point(area.hotx, area.hoty))) < view_utils.dpToPx(getActivity(), 16)) {
                                    // The previous layer is kept in undoLayer, so the next
                                    // applyColour snapshot records it.
                                    DataStore.get().undoLayer = DataStore.get().currentMem.layer_memory;
                                    DataStore.get().currentMem.layer_memory = i;
                                    mBitmapHandler.mTouched = i;
                                    mBitmapHandler.updateHotspots = true;
                                    mBitmapHandler.update();
                                    adapter_2.notifyDataSetChanged();
                                    adapter_2.scrollTo();

                                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)findViewById(R.id.floating_colour_cell).getLayoutParams();

                                    // Floating cell x is the hotspot's screen x, mirrored for
                                    // right-to-left, then pulled left when less than 212 dp
                                    // remains to the right edge. At a density of 2 the cell needs
                                    // 424 px; on a 1080 px screen a hotspot at x 900 is only 180
                                    // px from the edge, so x becomes 656.
                                    int x_pos = mBitmapHandler.getHotspotPointOnScreen(new Point(area.hotx, area.hoty)).x;

                                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                                        x_pos = mScreenSize.x - x_pos;
                                    }

                                    if (view_utils.distance(new Point(x_pos, 0), new Point(mScreenSize.x, 0)) < view_utils.dpToPx(getActivity(), 212)) {
                                        x_pos = mScreenSize.x - view_utils.dpToPx(getActivity(), 212);
                                    }

                                    // The top of the cell sits at the hotspot's screen y.
                                    params.setMargins(0, mBitmapHandler.getHotspotPointOnScreen(new Point(area.hotx, area.hoty)).y, 0, 0);
                                    params.setMarginStart(x_pos);
                                    findViewById(R.id.floating_colour_cell).setLayoutParams(params);
                                    findViewById(R.id.floating_colour_cell).invalidate();

                                    // In original mode the cell stays hidden once a project was
                                    // loaded; otherwise it is shown.
                                    if (loaded && ((original_mode)tools[5]).mOriginalMode) {
                                        findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                                    } else {
                                        findViewById(R.id.floating_colour_cell).setVisibility(View.VISIBLE);
                                    }

                                    // originalColours and colour_memory are indexed by HS3 area,
                                    // matching i. Original mode shows the starting colour,
                                    // otherwise the current one.
                                    obj_colour mClickedColour = (((original_mode)tools[5]).mOriginalMode) ? originalColours[i] : DataStore.get().currentMem.colour_memory[i];

                                    ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setTextColor((mClickedColour.isLight) ? getResources().getColor(R.color.charcoal) : Color.WHITE);

                                    ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setText(mClickedColour.mName);
                                    ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setTextColor((mClickedColour.isLight) ? getResources().getColor(R.color.charcoal) : Color.WHITE);
                                    ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setText(mClickedColour.mDisplayCode);

                                    // The tint layer takes the colour's sRGB hex, prefixed with #
                                    // for Color.parseColor.
                                    findViewById(R.id.floating_colour_cell).findViewById(R.id.tintlayer).setBackgroundColor(Color.parseColor("#" + mClickedColour.mSRGB));
                                    mMatchingColour = mClickedColour;

                                    // Headers are rebuilt because the matching palette depends on
                                    // mMatchingColour, which just changed.
                                    header_adapter.sortList();
                                    header_adapter.notifyDataSetChanged();

                                    // The header to select is the one for the area's stored
                                    // palette id. When that id is not shown, the selection moves
                                    // to the first header unless the search results header is
                                    // selected.
                                    String mPallete = DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).paletteid;
                                    if (mPaletteIds.contains(mPallete)) {
                                        final int mIndex = mPalleteIndexs.get(mPaletteIds.indexOf(mPallete));
                                        ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mIndex);
                                        mSelectedIndex = mIndex;
                                    } else {
                                        if (mSelectedIndex != mSearchHeaderIndex) {
                                            mSelectedIndex = 0;
                                        }
                                    }

                                    try {
                                        // Same delayed click as elsewhere: after 100 ms the
                                        // selected header is clicked if it is one of the first
                                        // three visible, which loads its chips.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                (getActivity()).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSelectedIndex) {
                                                                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                            } else if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSelectedIndex) {
                                                                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                            } else if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSelectedIndex) {
                                                                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                            }
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                });
                                            }
                                        }, 100);
                                    } catch (Exception e) {

                                    }

                                    // Returning true consumes the tap so it is not also treated as
                                    // an image gesture.
                                    return true;
                                }
                            }
                            i++;
                        }
                    }

                    // No hotspot is near the tap, so the touch passes on.
                    return false;
                }

            });

            // Null-pointer errors from the save are printed instead of crashing the screen.
            findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        saveCompleted();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    Log.e("Log", "pause");
                }
            });

            // Cancel drops the search state and the shared HS3, then closes without saving.
            findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DataStore.get().mAllColorCollections.clear();
                    DataStore.get().mAllColorsResults.clear();
                    DataStore.get().mAllColourResultSelected = null;
                    DataStore.get().mHs3 = null;
                    finish();
                }
            });

            mAreasAdapter = new areas_adapter();
            ((ListView)findViewById(R.id.areas_listview)).setAdapter(mAreasAdapter);


            // The area panel swallows touches, so taps do not reach the image beneath it.
            findViewById(R.id.colourise_area_list).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });

            ((TextView)findViewById(R.id.areas_header)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_title));
            ((TextView)findViewById(R.id.areas_done)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_close));

            // Done fades the panel only when it rests at the fade end that matches alpha_in: fully
            // hidden before a fade-in, or fully shown before a fade-out. A tap during a fade does
            // not restart it.
            findViewById(R.id.areas_done).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (findViewById(R.id.colourise_area_list).getAlpha() == 0 && alpha_in) {
                        alpha_animator.start();
                    } else if (findViewById(R.id.colourise_area_list).getAlpha() == 1 && !alpha_in) {
                        alpha_animator.start();
                    }
                }
            });

            if (!getResources().getBoolean(R.bool.isTablet)) {
                getResources().getBoolean(R.bool.isLandscape);
            }

            // Places the floating cell at the default area's hotspot, kept on screen the same way
            // as hotspot taps. Failures, such as a non-numeric default area, are printed.
            try {
                (getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)findViewById(R.id.floating_colour_cell).getLayoutParams();

                        int x_pos = mBitmapHandler.getHotspotPointOnScreen(new Point(DataStore.get().mHs3.areas[Integer.parseInt(mImage.getDefaultArea())].hotx, DataStore.get().mHs3.areas[Integer.parseInt(mImage.getDefaultArea())].hoty)).x;

                        if (view_utils.distance(new Point(x_pos, 0), new Point(mScreenSize.x, 0)) < view_utils.dpToPx(getActivity(), 212)) {
                            x_pos = mScreenSize.x - view_utils.dpToPx(getActivity(), 212);
                        }

                        params.setMargins(x_pos, mBitmapHandler.getHotspotPointOnScreen(new Point(DataStore.get().mHs3.areas[Integer.parseInt(mImage.getDefaultArea())].hotx, DataStore.get().mHs3.areas[Integer.parseInt(mImage.getDefaultArea())].hoty)).y, 0, 0);
                        findViewById(R.id.floating_colour_cell).setLayoutParams(params);
                        findViewById(R.id.floating_colour_cell).invalidate();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Loading is over: back is honoured from now on and rotation is allowed again.
        finished_loaded = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Picks the header to show for the selected area. A kept mSelectedIndex, for example from
        // recreation, wins. Otherwise the palette id's header is used. For an area with an empty
        // palette id, the first ordinary palette holding its colour is used, or the "all" palette
        // when the group holds that colour.
        try {
            final String mPallete = DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).paletteid;

            if (mPaletteIds.contains(mPallete)) {
                final int mIndex = (mSelectedIndex != -1) ? mSelectedIndex : mPalleteIndexs.get(mPaletteIds.indexOf(mPallete));
                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mIndex);
                mSelectedIndex = mIndex;
            } else {
                if (mSelectedIndex != mSearchHeaderIndex) {
                    mSelectedIndex = 0;
                }
                if (mPallete.equals("")) {
                    int i = 0;
                    for (obj_palette mPalette: header_adapter.mSortedList) {
                        // Favourites, user, collections and results palettes are skipped, so the
                        // area maps to an ordinary palette.
                        if (mPalette.getColours().contains(DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).getColour())
                                && !(mPalette.mType.equals("fav") || mPalette.mType.equals("user") || mPalette.mType.equals("allcolourcollections") || mPalette.mType.equals("results"))) {
                            mSelectedIndex = i;
                            break;
                        }
                        // The "all" palette is taken when the group's colour list contains the
                        // area's colour.
                        if (mPalette.getType().equals("all")) {
                            String mGroupId = (DataStore.get().mProjectLoad != null) ? DataStore.get().mImageLoad.mImageGroup : DataStore.get().gSetLastGroup();

                            if (DataStore.get().getPaletteGroupStore().getGroup(mGroupId).getColours().contains(DataStore.get().mImageTemp.mAreas.get(mBitmapHandler.mTouched).getColour())) {
                                mSelectedIndex = i;
                                break;
                            }
                        }
                        i++;
                    }
                }
            }
            ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSelectedIndex);
            // Two chained 10 ms delays. The first clicks the selected header if it is among the
            // first three visible; the second centres the chip list on the current colour.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    (getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSelectedIndex) {
                                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                } else if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSelectedIndex) {
                                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                } else if ((Integer) ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSelectedIndex) {
                                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                }
                            } catch (Exception e) {

                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    (getActivity()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter_2.scrollTo();
                                        }
                                    });
                                }
                            }, 10);
                        }
                    });
                }
            }, 10);

        } catch (Exception e) {
        }
    }

    /**
     * Saves the coloured image and closes. In original mode it first switches back to painted
     * mode, renders, and calls itself again, so the saved full bitmap shows the colours. Otherwise
     * a worker thread fills each project image's full bitmap and picks one of four routes: a new
     * project with names from the bundle, an image added to an existing project, a destination
     * picker for a new image, or an update of an edited image. Logged-in users save online, others
     * to offline JSON.
     */
    public void saveCompleted() {
        view_utils.orientationSetup(getActivity());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggle_loader(true);
            }
        });

        if (!((original_mode) tools[5]).mOriginalMode) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Every image in the temp project gets the handler's full bitmap.
                    for (obj_project.obj_project_img img : DataStore.get().mProjectTemp.mImages) {
                        img.full = mBitmapHandler.getFull();
                    }

                    // flag_override means the bundle supplies project and image names for a new
                    // project. The flag is removed first, so it applies to this save only.
                    if (DataStore.get().mDataBundle.containsKey("flag_override")) {
                        try {
                            DataStore.get().mDataBundle.remove("flag_override");
                            DataStore.get().mProjectTemp.mProjectName = (String) DataStore.get().mDataBundle.get("project_name");
                            DataStore.get().mImageTemp.mTitle = (String) DataStore.get().mDataBundle.get("image_name");
                            DataStore.get().mImageTemp.mImageGroup = DataStore.get().gSetLastGroup();

                            // Online saves finish on the UI thread: they clear the search state,
                            // mark did_save and close. An error only hides the loader, leaving the
                            // screen open.
                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                data_online_project_handler.get_temp_hs3(DataStore.get().mImageTemp.mLibImgId, DataStore.get().mProjectTemp, new data_online_project_handler.project_callbacks() {
                                    @Override
                                    public void project_event_completed(int c, Object... value) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DataStore.get().mHs3 = null;

                                                DataStore.get().did_save = true;
                                                DataStore.get().mAllColorCollections.clear();
                                                DataStore.get().mAllColorsResults.clear();
                                                DataStore.get().mAllColourResultSelected = null;

                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void project_event_error() {
                                        //error
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggle_loader(false);
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Offline: the id is reset to "0" and the project is written by
                                // the JSON handler before closing.
                                DataStore.get().mImageTemp.mId = "0";
                                DataStore.get().mImageTemp.mImageGroup = DataStore.get().gSetLastGroup();

                                data_offline_project_handler_json.create_project(DataStore.get().mProjectTemp);
                                DataStore.get().did_save = true;

                                DataStore.get().mHs3 = null;

                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (DataStore.get().mDataBundle.containsKey("flag")) {
                        try {
                            // flag means the image joins an existing project. A missing library id
                            // is filled from mImage first.
                            if (DataStore.get().mImageTemp.mLibImgId == null || DataStore.get().mImageTemp.mLibImgId.equals("")) {
                                if (mImage != null) {
                                    DataStore.get().mImageTemp.mLibImgId = mImage.getId();
                                }
                            }
                            DataStore.get().mImageTemp.mTitle = (String) DataStore.get().mDataBundle.get("image_name");
                            DataStore.get().mImageTemp.mImageGroup = DataStore.get().gSetLastGroup();

                            if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                // The online add uses the project object from "project_temp"; its
                                // id becomes mForwardProjectId once the save completes.
                                data_online_project_handler.get_temp_hs3_for_add(DataStore.get().mImageTemp.mLibImgId, (obj_project) DataStore.get().mDataBundle.get("project_temp"), DataStore.get().mImageTemp, new data_online_project_handler.project_callbacks() {
                                    @Override
                                    public void project_event_completed(int c, Object... value) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DataStore.get().mHs3 = null;

                                                DataStore.get().did_save = true;
                                                DataStore.get().mAllColorCollections.clear();
                                                DataStore.get().mAllColorsResults.clear();
                                                DataStore.get().mAllColourResultSelected = null;
                                                DataStore.get().mForwardProjectId = ((obj_project) DataStore.get().mDataBundle.get("project_temp")).mProjectId;

                                                finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void project_event_error() {
                                        //error
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                toggle_loader(false);
                                            }
                                        });
                                    }
                                });
                            } else {
                                // The offline add loads the project by "project_id" and appends
                                // the image to it.
                                DataStore.get().mForwardProjectId = (String) DataStore.get().mDataBundle.get("project_id");
                                obj_project prjx = data_offline_project_handler_json.load_project((String) DataStore.get().mDataBundle.get("project_id"));
                                data_offline_project_handler_json.add_image(prjx, DataStore.get().mImageTemp);
                                DataStore.get().did_save = true;

                                DataStore.get().mAllColorCollections.clear();
                                DataStore.get().mAllColorsResults.clear();
                                DataStore.get().mAllColourResultSelected = null;

                                DataStore.get().mHs3 = null;

                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // No flag and not editing: a destination chooser is handed over through
                        // DataStore.mStarterFragment and opened in a holder activity with request
                        // code 0, which onActivityResult answers.
                        if (!mEditing) {
                            HashMap<String, obj_project> projects = new HashMap<>();

                            fragment_choose_destination frg = new fragment_choose_destination();

                            frg.setProject(DataStore.get().mProjectTemp);
                            frg.setImage(DataStore.get().mProjectTemp.mImages.get(0));

                            DataStore.get().mStarterFragment = frg;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toggle_loader(false);

                                    Intent intent = new Intent(getActivity(), activity_extended_fragment_temp_holder.class);
                                    startActivityForResult(intent, 0);
                                }
                            });
                        } else {
                            // Editing an existing image: it is updated online or the offline
                            // record is altered, then the screen closes.
                            try {
                                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                                    data_online_project_handler.update_image(DataStore.get().mProjectTemp, DataStore.get().mImageTemp, new data_online_project_handler.project_callbacks() {
                                        @Override
                                        public void project_event_completed(int c, Object... value) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    data_online_project_handler.clear_images_images(DataStore.get().mImageTemp);

                                                    DataStore.get().mHs3 = null;

                                                    DataStore.get().did_save = true;

                                                    DataStore.get().mAllColorCollections.clear();
                                                    DataStore.get().mAllColorsResults.clear();
                                                    DataStore.get().mAllColourResultSelected = null;

                                                    finish();
                                                }
                                            });
                                        }

                                        @Override
                                        public void project_event_error() {
                                            //error
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toggle_loader(false);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    data_offline_project_handler_json.alter_image(DataStore.get().mProjectTemp, DataStore.get().mImageTemp);

                                    DataStore.get().mHs3 = null;
                                    DataStore.get().did_save = true;

                                    DataStore.get().mAllColorCollections.clear();
                                    DataStore.get().mAllColorsResults.clear();
                                    DataStore.get().mAllColourResultSelected = null;

                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        } else {
            ((original_mode) tools[5]).mOriginalMode = false;

            // Original mode: it is turned off, the painted render runs, and the render's callback
            // repeats saveCompleted, now in painted mode.
            async_updater_cb worker = new async_updater_cb(new it_done() {
                @Override
                public void it_done() {
                    saveCompleted();
                }
            });

            worker.execute(new DataStore.memoryObject[] {});
        }
    }

    /**
     * Shows a new render. It recycles the old kept bitmap, passes the new one to the handler with
     * hotspots shown, hides the loading screen and refreshes both lists. When the floating cell is
     * hidden and the render did not come from original mode, an original toggle or an undo, the
     * cell is placed at the touched area, filled with its colour, shown, and faded out over 500 ms
     * after a 500 ms pause.
     */
    public void updateAssign(final Bitmap bmap) {
        if (mKeepBitmap != null) {
            mKeepBitmap.recycle();
            mKeepBitmap = null;
        }

        mKeepBitmap = bmap;

        mBitmapHandler.showWithoutHotspot = false;
        mBitmapHandler.updateBitmap(bmap);

        if (findViewById(R.id.home_colourise_loading_screen).getVisibility() != View.GONE) {
            findViewById(R.id.home_colourise_loading_screen).setVisibility(View.GONE);
        }

        if (adapter_2 != null) {
            adapter_2.notifyDataSetChanged();
            adapter_2.scrollTo();
        }

        if (header_adapter != null) {
            header_adapter.notifyDataSetChanged();
        }

        if (findViewById(R.id.floating_colour_cell).getVisibility() == View.INVISIBLE && !((original_mode) tools[5]).mOriginalMode && !turn_from_orig && !undo_perf) {
            final int rs;

            try {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.floating_colour_cell).getLayoutParams();
                rs = mBitmapHandler.getHotspotPointOnScreen(new Point(DataStore.get().mHs3.areas[mBitmapHandler.mTouched].hotx, DataStore.get().mHs3.areas[mBitmapHandler.mTouched].hoty)).x;

                int result;
                // Same placement as hotspot taps: x is mirrored for right-to-left and kept at
                // least 212 dp from the right edge.
                if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
                    result = mScreenSize.x - rs;
                } else {
                    result = rs;
                }

                // keep the floating cell fully on screen
                if (view_utils.distance(new Point(result, 0), new Point(mScreenSize.x, 0)) < view_utils.dpToPx(getActivity(), 212)) {
                    result = mScreenSize.x - view_utils.dpToPx(getActivity(), 212);
                }

                params.setMargins(0, mBitmapHandler.getHotspotPointOnScreen(new Point(DataStore.get().mHs3.areas[mBitmapHandler.mTouched].hotx, DataStore.get().mHs3.areas[mBitmapHandler.mTouched].hoty)).y, 0, 0);
                params.setMarginStart(result);

                findViewById(R.id.floating_colour_cell).setLayoutParams(params);
                findViewById(R.id.floating_colour_cell).invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The cell content needs the colour memory; while it is null the cell is not shown.
            if (DataStore.get().currentMem.colour_memory != null) {
                obj_colour c = DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory];

                ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setTextColor(c.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
                ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setText(c.mName);
                ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setTextColor(c.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
                ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setText(c.mDisplayCode);
                findViewById(R.id.floating_colour_cell).findViewById(R.id.tintlayer).setBackgroundColor(Color.parseColor("#" + DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mSRGB));

                findViewById(R.id.floating_colour_cell).setVisibility(View.VISIBLE);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
                    anim.setDuration(500);

                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            findViewById(R.id.floating_colour_cell).setAlpha((Float) animation.getAnimatedValue());
                        }
                    });

                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                            findViewById(R.id.floating_colour_cell).setAlpha(1.0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    anim.start();
                }
            }, 500);
        } else {
            // At most one suppression flag is cleared per render, checking turn_from_orig first.
            if (turn_from_orig) {
                turn_from_orig = false;
            } else if (undo_perf) {
                undo_perf = false;
            }
        }

        // Elapsed time since the render started, logged in seconds; 1500 ms logs 1.5s.
        double x = System.currentTimeMillis() - mRenderTime;
        Log.e("Render Time: ",  x/1000 + "s");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Fills the colour memory only when colour_memory is null, so an existing memory is kept. Each
     * array gets len entries. With a library image, every area starts with its starter colour,
     * unpainted and with no palette. Otherwise the temp image's stored colours, palettes and
     * algorithms are used and marked painted. originalColours receives the same colours for
     * original mode. The source list must not have more entries than len.
     */
    private void initMem(DataStore.memoryObject mem_obj, int len) {
        if (mem_obj.colour_memory == null) {
            originalColours = new obj_colour[len];

            mem_obj.colour_memory = new obj_colour[len];
            mem_obj.paint_memory = new boolean[len];
            mem_obj.palette_id = new String[len];
            mem_obj.alg = new String[len];

            if (mImage != null) {
                int _i = 0;
                for (obj_area obj : mImage.getAreas()) {
                    mem_obj.colour_memory[_i] = DataStore.get().getColourStore().getColourById(obj.getStarterId());
                    originalColours[_i] = DataStore.get().getColourStore().getColourById(obj.getStarterId());

                    mem_obj.paint_memory[_i] = false;
                    mem_obj.palette_id[_i] = "";
                    mem_obj.alg[_i] = obj.mAlgX;

                    _i++;
                }
            } else {
                int _i = 0;
                for (obj_project.obj_project_img_area a : DataStore.get().mImageTemp.mAreas) {
                    mem_obj.colour_memory[_i] = DataStore.get().getColourStore().getColourById(a.colourid);
                    mem_obj.palette_id[_i] = a.paletteid;

                    originalColours[_i] = DataStore.get().getColourStore().getColourById(a.colourid);

                    mem_obj.paint_memory[_i] = true;
                    mem_obj.alg[_i] = a.algX;

                    _i++;
                }
            }
        }
    }

    /**
     * Rebuilds one render command per colour memory entry. Textures load their mipmap from disk
     * only when undo_redo is true; the first build leaves that to the network fetch. Algorithm
     * "100" picks ALT2e and anything else picks ALT2. A top-level area also pushes its mode,
     * colour and algorithm to every mapped descendant. HS3Received clears mAreaMapping before its
     * call, so that push happens only on later calls.
     */
    private void generateCommandList(boolean undo_redo) {
        int i = 0;

        for (obj_colour c : DataStore.get().currentMem.colour_memory) {
            DataStore.get().CommandList[i] = new HS3Render.RenderCmd();

            if (c.isTexture()) {
                // texture mode
                DataStore.get().CommandList[i].mode = HS3Render.RenderCmd.TEXTURE;
                // mTexScale is converted to a float through its string form.
                DataStore.get().CommandList[i].scale = Float.parseFloat(String.valueOf(c.mTexScale));

                if (undo_redo) {
                    DataStore.get().CommandList[i].texture = cms_calls.getMipmapFromDisk(c.mId);
                }
            } else {
                // flat colour mode
                DataStore.get().CommandList[i].mode = HS3Render.RenderCmd.PAINT;
                DataStore.get().CommandList[i].paint = Color.parseColor("#" + c.mSRGB);
            }

            HS3Render.render_config def_alg;
            if (DataStore.get().currentMem.alg[i].equals("100")) {
                def_alg = HS3Render.render_config.ALT2e;
            } else {
                def_alg = HS3Render.render_config.ALT2;
            }

            DataStore.get().CommandList[i].algx = def_alg;

            // top-level areas pass their colour on to their mapped child areas
            if (DataStore.get().mHs3.areas[i].parent == -1 && DataStore.get().mAreaMapping.containsKey(i)) {
                for (int r : DataStore.get().mAreaMapping.get(i)) {
                    DataStore.get().CommandList[r].algx = def_alg;

                    if (c.isTexture()) {
                        DataStore.get().CommandList[r].mode = HS3Render.RenderCmd.TEXTURE;
                        DataStore.get().CommandList[r].scale = Float.parseFloat(String.valueOf(c.mTexScale));

                        if (undo_redo) {
                            DataStore.get().CommandList[r].texture = cms_calls.getMipmapFromDisk(c.mId);
                        }
                    } else {
                        DataStore.get().CommandList[r].mode = HS3Render.RenderCmd.PAINT;
                        DataStore.get().CommandList[r].paint = Color.parseColor("#" + c.mSRGB);
                        // Flat children get scale 1 and an empty texture, so no earlier texture
                        // remains on them.
                        DataStore.get().CommandList[r].scale = 1.0f;
                        DataStore.get().CommandList[r].texture = new HS3Render.HS3_texture();
                    }
                }
            }

            i++;
        }
    }

    /** ................. HS3Render Callback ..................... */
    @Override
    public void HS3Received(int key, HS3Render.HS3 hs3) {

        // On a first load (returning false), this stores the HS3, allocates one command per area,
        // fills the colour memory, builds the commands and the parent mapping, then either creates
        // a new project or applies the loaded project's colours. Texture ids are collected in area
        // order and fetched together; when there are none, mipMapsFetched runs directly.
        // Exceptions are swallowed. After recreation it instead waits for layout and renders the
        // kept state.
        if(!returning) {

            try {

                DataStore.get().mHs3 = hs3;
                DataStore.get().mAreaMapping.clear();
                // Commands are created in advance so that generateCommandList and the texture pass
                // can write into every slot.
                DataStore.get().CommandList = new HS3Render.RenderCmd[hs3.areas.length];
                for(int idx = 0; idx < hs3.areas.length; idx++) {
                    DataStore.get().CommandList[idx] = new HS3Render.RenderCmd();
                }

                // Set up colour memory for this art
                initMem(DataStore.get().currentMem, hs3.areas.length);

                // Becomes true once any area needs a texture; it decides between a network mipmap
                // fetch and finishing straight away.
                boolean has_colour = false;

                // Generate command list for this art
                generateCommandList(false);

                // Register top-level areas
                for(int i = 0; i < hs3.areas.length; i++) {
                    // Every top-level area gets an empty list. Being a key in the map later marks
                    // an area as top-level.
                    if(hs3.areas[i].parent == -1) {
                        DataStore.get().mAreaMapping.put(i, new LinkedList<Integer>());
                    }
                }
                // Map every nested area to its top-level parent
                for(int i = 0; i < hs3.areas.length; i++) {
                    // An area whose parent is top-level is added after its own descendants.
                    // Example: area 0 is top-level, 1 is a child of 0 and 2 is a child of 1, which
                    // gives 0 → [2, 1]. Area 2 is skipped at this level because its parent 1 is
                    // not a key.
                    HS3Render.HS3.Area area = hs3.areas[i];
                    if(DataStore.get().mAreaMapping.containsKey(area.parent)) {
                        reformat_children(hs3, i, area.parent);
                        DataStore.get().mAreaMapping.get(area.parent).add(i);
                    }
                }

                LinkedList<String> ids = null;

                // New image: textured colours are marked TEXTURE and queued by id, then the
                // project is created. Loaded project: commands are rebuilt as PAINT from the
                // stored colour ids, using BBBBBB when an id is unknown. The colour memory is then
                // replaced by the project's colours, and textured ones are queued the same way.
                if(!loaded) {

                    ids = new LinkedList<String>();

                    // Create final download list
                    int cmd_add = -1;
                    // cmd_add starts at -1 and is raised before use, so inside the loop it equals
                    // the area index.
                    for (obj_colour c : DataStore.get().currentMem.colour_memory) {

                        cmd_add++;

                        if (c.isTexture()) {
                            ids.add(c.mId);
                            DataStore.get().CommandList[cmd_add].mode = HS3Render.RenderCmd.TEXTURE;
                            DataStore.get().CommandList[cmd_add].scale = Float.parseFloat(String.valueOf(c.mTexScale));
                            has_colour = true;
                        }

                    }

                    // Create project for this art
                    instantiateProject();
                } else {

                    // Build paint commands from the stored project colours
                    for (int i = 0; i < hs3.areas.length; i++) {
                        DataStore.get().CommandList[i] = new HS3Render.RenderCmd();
                        DataStore.get().CommandList[i].mode = HS3Render.RenderCmd.PAINT;
                        DataStore.get().CommandList[i].paint = Color.parseColor("#" + ((DataStore.get().getColourStore().getColourById(DataStore.get().mImageTemp.mAreas.get(i).colourid) != null) ? DataStore.get().getColourStore().getColourById(DataStore.get().mImageTemp.mAreas.get(i).colourid).mSRGB : "BBBBBB"));
                    }

                    // Determine colour memory for this project
                    if(mImage != null) {
                        // With a library image, the loop runs once per library area but reads the
                        // project area at the same index.
                        int cmd_add = 0;
                        for(obj_area a : mImage.getAreas()) {
                            DataStore.get().currentMem.colour_memory[cmd_add] = DataStore.get().getColourStore().getColourById(DataStore.get().mImageTemp.mAreas.get(cmd_add).colourid);
                            DataStore.get().currentMem.paint_memory[cmd_add] = true;
                            cmd_add++;
                        }
                    } else {

                        int cmd_add = 0;
                        for(obj_project.obj_project_img_area a : DataStore.get().mImageTemp.mAreas) {
                            DataStore.get().currentMem.colour_memory[cmd_add] = DataStore.get().getColourStore().getColourById(a.colourid);
                            DataStore.get().currentMem.paint_memory[cmd_add] = true;
                            cmd_add++;
                        }

                    }

                    ids = new LinkedList<String>();

                    // Create final download array
                    int cmd_add = -1;
                    // The queue order matters: mipMapsFetched hands out the fetched list in this
                    // order to the textured areas.
                    for (obj_colour c : DataStore.get().currentMem.colour_memory) {

                        cmd_add++;

                        if (c.isTexture()) {
                            ids.add(c.mId);
                            DataStore.get().CommandList[cmd_add].mode = HS3Render.RenderCmd.TEXTURE;
                            DataStore.get().CommandList[cmd_add].scale = Float.parseFloat(String.valueOf(c.mTexScale));
                            has_colour = true;
                        }
                    }

                }

                // Fetch textures, or finish directly when none are needed
                if (has_colour) {

                    // Fetch mipmaps
                    new cms_calls.getGroupMipmap(1, activity_home_colourise.this, ids);

                } else {

                    // Finish remaining processing
                    mipMapsFetched(1, null);

                }

            } catch(Exception e) {}

        } else {

            // After recreation the view may not be measured yet, so the render and list setup wait
            // for the first layout. The listener removes itself so the setup runs once.
            findViewById(R.id.hs3_render_imageview).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Ensure you call it only once :
                    findViewById(R.id.hs3_render_imageview).getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Render and set up the lists
                    new async().execute(DataStore.get().currentMem);
                    // The current palette group is chosen before the header adapter is built,
                    // because sortList reads it.
                    DataStore.get().getPaletteGroupStore().setCurrentGroup((obj_palette_group) DataStore.get().getPaletteGroupStore().getPaletteGroups().get(DataStore.get().gSetLastGroup()));

                    DataStore.get().getPaletteGroupStore().setCurrentGroup((obj_palette_group) DataStore.get().getPaletteGroupStore().getPaletteGroups().get(DataStore.get().gSetLastGroup()));
                    mHorizontalListview = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview);
                    adapter_2 = new adapter();
                    mHorizontalListview.setAdapter(adapter_2);
                    adapter_2.scrollTo();
                    header_adapter = new adapter_header();
                    header_adapter.sortList();
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAdapter(header_adapter);
                    findViewById(R.id.home_colourise_loading_screen).setVisibility(View.GONE);

                    // Scrolls the headers to def if sortList found the image's palette.
                    listviewLoadingComplete();

                }
            });

        }

    }

    /**
     * An HS3 that cannot be downloaded closes the screen on the UI thread.
     */
    @Override
    public void HS3DownloadError(int key) {
        Log.e("[ HS3 DOWNLOAD ERROR ]", "Key -> " + key);
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Depth-first walk that adds every descendant of parent_index to top_index's list, deepest
     * first, so a child's children come before that child. It scans all areas at each level, so
     * its cost grows with the area count times the depth.
     */
    private void reformat_children(HS3Render.HS3 hs3, int parent_index, int top_index) {
        for(int i = 0; i < hs3.areas.length; i++) {
            if(hs3.areas[i].parent == parent_index) {
                reformat_children(hs3, i, top_index);
                DataStore.get().mAreaMapping.get(top_index).add(i);
            }
        }
    }

    /**
     * def above -1 means sortList found the image's palette, so the header strip scrolls to it.
     */
    @Override
    public void listviewLoadingComplete() {
        if(def > -1) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(def);
                }
            });
        }
    }

    /**
     * Raises mIncreaseCount by one per call and sets the fade_layout alpha to count /
     * FADE_IN_TOTAL, calling itself until the count reaches 300; a count of 150 gives 0.5. After
     * that, 500 ms later, a short centred toast with the rotate layout appears.
     */
    public void alpha_in() {

        if(mIncreaseCount < FADE_IN_TOTAL) {
            mIncreaseCount++;
            findViewById(R.id.fade_layout).setAlpha((float) (((double) mIncreaseCount) / ((double) FADE_IN_TOTAL)));
            alpha_in();
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    Toast fadeToast = new Toast(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View customView = inflater.inflate(R.layout.inflate_custom_rotate_toast, null);
                    fadeToast.setView(customView);
                    fadeToast.setDuration(Toast.LENGTH_SHORT);
                    fadeToast.setGravity(Gravity.CENTER, 0, 0);
                    fadeToast.show();


                }
            }, 500);

        }

    }

    /**
     * Key 0 answers the single fetch from applyColour. The texture goes to the current layer and
     * every mapped descendant with the colour's scale, the chips refresh, and a new render starts.
     * The current layer must be a top-level key in mAreaMapping.
     */
    @Override
    public void mipMapFetched(int key, byte[] mipmap, String id) {
        if(key == 0) {

            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].texture = HS3Render.HS3_loadMipmapFromByteArray(mipmap);
            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].mode = HS3Render.RenderCmd.TEXTURE;
            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].scale = Float.parseFloat(String.valueOf(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mTexScale));

            // Each descendant gets its own decode of the same bytes.
            for(Integer i : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                DataStore.get().CommandList[i].texture = HS3Render.HS3_loadMipmapFromByteArray(mipmap);
                DataStore.get().CommandList[i].mode = HS3Render.RenderCmd.TEXTURE;
                DataStore.get().CommandList[i].scale = Float.parseFloat(String.valueOf(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mTexScale));

            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter_2.notifyDataSetChanged();
                    adapter_2.scrollTo();
                }
            });

            new async_updater().execute(DataStore.get().currentMem);
            Log.e("[ AYSNC ]", "0");
        }
    }

    /**
     * Keys 1 and 2 answer group fetches. The list is consumed in order, one mipmap per textured
     * colour: with colours [flat, texA, flat, texB], entry 0 goes to command 1 and entry 1 to
     * command 3. Errors for a single area are ignored. Key 1 also builds the lists and runs the
     * first render into assign; key 2 re-renders through updateAssign.
     */
    @Override
    public void mipMapsFetched(int key, LinkedList<byte[]> mipmaps) {
        if(key == 1) {
            int list_add = -1;
            int mipmap_add = 0;
            for(obj_colour c : DataStore.get().currentMem.colour_memory) {
                list_add ++;
                try {
                    if (c.isTexture()) {
                        DataStore.get().CommandList[list_add].texture = HS3Render.HS3_loadMipmapFromByteArray(mipmaps.get(mipmap_add));
                        mipmap_add++;
                    }
                } catch (Exception e) {}
            }

            // Lists are built on the UI thread. The palette group is set first because sortList
            // reads it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DataStore.get().getPaletteGroupStore().setCurrentGroup((obj_palette_group) DataStore.get().getPaletteGroupStore().getPaletteGroups().get(DataStore.get().gSetLastGroup()));

                    mHorizontalListview = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview);
                    adapter_2 = new adapter();
                    mHorizontalListview.setAdapter(adapter_2);
                    adapter_2.scrollTo();
                    header_adapter = new adapter_header();
                    header_adapter.sortList();
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAdapter(header_adapter);
                    findViewById(R.id.home_colourise_loading_screen).setVisibility(View.GONE);

                    listviewLoadingComplete();
                }
            });

            new async().execute(DataStore.get().currentMem);
        } else if(key == 2) {
            int list_add = -1;
            int mipmap_add = 0;
            for(obj_colour c : DataStore.get().currentMem.colour_memory) {
                list_add ++;
                try {
                    if (c.isTexture()) {
                        DataStore.get().CommandList[list_add].texture = HS3Render.HS3_loadMipmapFromByteArray(mipmaps.get(mipmap_add));
                        mipmap_add++;
                    }
                } catch (Exception e) {}
            }

            new async_updater().execute(DataStore.get().currentMem);
            Log.e("[ AYSNC ]", "1");
        }
    }

    /**
     * The it_done callback forwards to zoomableUpdated, whose body is empty.
     */
    @Override
    public void it_done() { zoomableUpdated(); }

    /**
     * Gives each area's direct children a command based on that area's state. Painted areas let
     * their children use their stored commands, with flat ones given an empty texture and scale 1.
     * Unpainted areas make their children INVISIBLE. Since every area is visited, a grandchild
     * follows its own parent's paint flag. The entries are the CommandList objects themselves, so
     * those resets also change the stored commands.
     */
    public void inherit_genes(HS3Render.HS3 hs3, HS3Render.RenderCmd[] tempcmds) {

        for(int i = 0; i < hs3.areas.length; i++) {

            HS3Render.HS3.Area area = hs3.areas[i];

            if(DataStore.get().currentMem.paint_memory[i]) {

                for (int i2 = 0; i2 < hs3.areas.length; i2++) {

                    if(hs3.areas[i2].parent == i) {

                        tempcmds[i2] = DataStore.get().CommandList[i2];

                        /** Edge cases */
                        if(tempcmds[i2].mode == HS3Render.RenderCmd.PAINT) {
                            tempcmds[i2].texture = new HS3Render.HS3_texture();
                            tempcmds[i2].scale = 1;
                        }

                    }
                }

            } else {
                for (int i2 = 0; i2 < hs3.areas.length; i2++) {
                    if (hs3.areas[i2].parent == i) {
                        tempcmds[i2] = new HS3Render.RenderCmd();
                        tempcmds[i2].mode = HS3Render.RenderCmd.INVISIBLE;
                    }
                }
            }

        }

    }

    /**
     * Passes null to addPushPopListener on both chains before destruction. The chains live in
     * DataStore, longer than this activity.
     */
    @Override
    public void onDestroy() {

        DataStore.get().mRedoChain.addPushPopListener(null);
        DataStore.get().mUndoChain.addPushPopListener(null);

        super.onDestroy();
    }

    /**
     * Request 0 is the destination picker from saveCompleted. On OK it passes the result on,
     * clears the search state and the HS3, and closes. Any other result keeps the screen open and
     * calls orientationToggle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {

                setResult(Activity.RESULT_OK);

                DataStore.get().mAllColorCollections.clear();

                DataStore.get().mAllColorsResults.clear();

                DataStore.get().mAllColourResultSelected = null;

                DataStore.get().mHs3 = null;

                finish();

            } else {
                view_utils.orientationToggle(getActivity());
            }
        }
    }

    @Override
    public void zoomableUpdated() { }

    /**
     * Paints the selected area with c. It records the previous memory on the undo chain, stores
     * the colour and palette for the area and its descendants in memory and in the temp project,
     * and clears the redo chain. Flat colours update the commands and render at once; textures
     * fetch a mipmap first and render in mipMapFetched. The render's post step hides the secondary
     * loader, or this method hides it when no area is selected.
     */
    private void applyColour(obj_colour c) {

        // While the matching palette is showing it keeps the colour it was built from, so picking
        // from it does not change its own list.
        if (!adapter_2.mCurrentPalette.mType.equals("matching")) {

            mMatchingColour = c;
        }

        header_adapter.sortList();

        header_adapter.notifyDataSetChanged();

        toggle_sec_loader(true);

        // Painting leaves original mode and resets the button image.
        if (((original_mode) tools[5]).mOriginalMode) {

            ((original_mode) tools[5]).mOriginalMode = false;

            ((ImageButton) findViewById(R.id.button_original)).setImageResource(R.drawable.images_colourise_painted_icon);
        }

        view_utils.lockCurrentOrientation(activity_home_colourise.this);

        findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

        if (DataStore.get().currentMem.layer_memory == -1) {

            toggle_sec_loader(false);

            return;
        }

        // Snapshot of the current memory for undo, with layer_memory set to undoLayer, which a
        // hotspot tap sets to the area selected before it.
        DataStore.memoryObject mem_obj = new DataStore.memoryObject();

        mem_obj.push(DataStore.get().currentMem);

        mem_obj.layer_memory = DataStore.get().undoLayer;

        DataStore.get().mUndoChain.push(mem_obj);

        DataStore.get().currentMem.paint_memory[DataStore.get().currentMem.layer_memory] = true;

        String mId = c.mId;

        // Palette id stored with the area: the current palette's id for ordinary palettes; "" for
        // results, collections, user, matching and favourites; and "-1" when there is no chip
        // adapter.
        String pId = adapter_2 != null ? (!adapter_2.mCurrentPalette.getType().equals("allcolourcollections")
                && !adapter_2.mCurrentPalette.getType().equals("results") && !adapter_2.mCurrentPalette.getType().equals("user") && !adapter_2.mCurrentPalette.getType().equals("matching") && !adapter_2.mCurrentPalette.getType().equals("fav")) ?
                adapter_2.mCurrentPalette.getId() : "" : "-1";

        DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = pId;

        if (c.isTexture()) {

            DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory] = c;

            DataStore.get().currentMem.palette_id[DataStore.get().currentMem.layer_memory] = adapter_2.mCurrentPalette.getId();

            DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).colourid = mId;

            DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = adapter_2.mCurrentPalette.getId();

            // Descendants take the same colour, palette and painted flag as the area.
            for (int area_id : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                DataStore.get().currentMem.colour_memory[area_id] = c;

                DataStore.get().currentMem.palette_id[area_id] = adapter_2.mCurrentPalette.getId();

                DataStore.get().currentMem.paint_memory[area_id] = true;

                DataStore.get().mImageTemp.mAreas.get(area_id).colourid = mId;

                DataStore.get().mImageTemp.mAreas.get(area_id).paletteid = (!adapter_2.mCurrentPalette.getType().equals("allcolourcollections")
                        && !adapter_2.mCurrentPalette.getType().equals("results") && !adapter_2.mCurrentPalette.getType().equals("user") && !adapter_2.mCurrentPalette.getType().equals("matching") && !adapter_2.mCurrentPalette.getType().equals("fav")) ?
                        adapter_2.mCurrentPalette.getId() : "";
            }

            // The render waits for this fetch; mipMapFetched with key 0 finishes it.
            new cms_calls.getMipmap(0, this, c.mId);

        } else {

            DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory] = c;

            DataStore.get().currentMem.palette_id[DataStore.get().currentMem.layer_memory] = adapter_2.mCurrentPalette.getId();

            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].mode = HS3Render.RenderCmd.PAINT;

            DataStore.get().CommandList[DataStore.get().currentMem.layer_memory].paint = Color.parseColor("#" + c.mSRGB);

            DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).colourid = mId;

            DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = (!adapter_2.mCurrentPalette.getType().equals("allcolourcollections")
                    && !adapter_2.mCurrentPalette.getType().equals("results") && !adapter_2.mCurrentPalette.getType().equals("user") && !adapter_2.mCurrentPalette.getType().equals("matching") && !adapter_2.mCurrentPalette.getType().equals("fav")) ?
                    adapter_2.mCurrentPalette.getId() : "";

            for (int area_id : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                DataStore.get().currentMem.colour_memory[area_id] = c;

                DataStore.get().currentMem.paint_memory[area_id] = true;

                DataStore.get().currentMem.palette_id[area_id] = adapter_2.mCurrentPalette.getId();

                DataStore.get().CommandList[area_id].mode = HS3Render.RenderCmd.PAINT;

                DataStore.get().CommandList[area_id].paint = Color.parseColor("#" + c.mSRGB);

                DataStore.get().mImageTemp.mAreas.get(area_id).colourid = mId;

                DataStore.get().mImageTemp.mAreas.get(area_id).paletteid = (!adapter_2.mCurrentPalette.getType().equals("allcolourcollections")
                        && !adapter_2.mCurrentPalette.getType().equals("results") && !adapter_2.mCurrentPalette.getType().equals("user") && !adapter_2.mCurrentPalette.getType().equals("matching") && !adapter_2.mCurrentPalette.getType().equals("fav")) ?
                        adapter_2.mCurrentPalette.getId() : "";
            }

            // Chip refresh and render for flat colours.
            if (adapter_2 != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (findViewById(R.id.home_colourise_loading_screen).getVisibility() == View.VISIBLE) {

                            findViewById(R.id.home_colourise_loading_screen).setVisibility(View.INVISIBLE);
                        }

                        adapter_2.notifyDataSetChanged();
                        adapter_2.scrollTo();
                    }
                });

                new async_updater().execute(DataStore.get().currentMem);

                Log.e("[ AYSNC ]", "2");
            }
        }

        // Any new paint discards the redo history.
        DataStore.get().mRedoChain.clear();

    }

    /**
     * Replaces the current memory with the top of the undo chain, after pushing a copy of the
     * current memory onto the redo chain. Only the project entries for the restored layer and its
     * descendants are written back, and errors there are ignored. Commands are rebuilt with
     * textures from disk and the result is rendered. undo_perf stops updateAssign from flashing
     * the cell. With an empty chain nothing happens.
     */
    private void undo() {

        if (DataStore.get().mUndoChain.size() > 0) {

            toggle_sec_loader(true);

            DataStore.memoryObject Neww = new DataStore.memoryObject();

            Neww.push(DataStore.get().currentMem);

            DataStore.get().mRedoChain.push(Neww);

            undo_perf = true;

            DataStore.memoryObject ToLoad = DataStore.get().mUndoChain.pop();

            DataStore.get().currentMem = new DataStore.memoryObject();

            DataStore.get().currentMem.push(ToLoad);

            try {

                DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).colourid = DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId;

                DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = DataStore.get().currentMem.palette_id[DataStore.get().currentMem.layer_memory];


                for (int area_id : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                    DataStore.get().mImageTemp.mAreas.get(area_id).colourid = DataStore.get().currentMem.colour_memory[area_id].mId;

                    DataStore.get().mImageTemp.mAreas.get(area_id).paletteid = DataStore.get().currentMem.palette_id[area_id];

                }

            }catch (Exception e){
            }

            generateCommandList(true);

            new async_updater().execute(DataStore.get().currentMem);

            Log.e("[ AYSNC ]", "3");

        }
    }

    /**
     * Mirror of undo that uses the redo chain. It also moves the touched layer to the restored
     * layer so the handler highlights it.
     */
    private void redo() {

        if (DataStore.get().mRedoChain.size() > 0) {

            toggle_sec_loader(true);

            DataStore.memoryObject Neww = new DataStore.memoryObject();

            Neww.push(DataStore.get().currentMem);

            DataStore.get().mUndoChain.push(Neww);

            DataStore.memoryObject ToLoad = DataStore.get().mRedoChain.pop();

            DataStore.get().currentMem = new DataStore.memoryObject();

            DataStore.get().currentMem.push(ToLoad);

            try {

                DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).colourid = DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId;

                DataStore.get().mImageTemp.mAreas.get(DataStore.get().currentMem.layer_memory).paletteid = DataStore.get().currentMem.palette_id[DataStore.get().currentMem.layer_memory];


                for (int area_id : DataStore.get().mAreaMapping.get(DataStore.get().currentMem.layer_memory)) {

                    DataStore.get().mImageTemp.mAreas.get(area_id).colourid = DataStore.get().currentMem.colour_memory[area_id].mId;

                    DataStore.get().mImageTemp.mAreas.get(area_id).paletteid = DataStore.get().currentMem.palette_id[area_id];

                }

            }catch (Exception e){
            }

            generateCommandList(true);

            mBitmapHandler.mTouched = DataStore.get().currentMem.layer_memory;

            new async_updater().execute(DataStore.get().currentMem);

            Log.e("[ AYSNC ]", "5");
        }
    }

    /**
     * Back first closes the area panel when that is fully shown. Otherwise it leaves with
     * RESULT_CANCELED, but only after assign has run; back during loading is ignored.
     */
    @Override
    public void onBackPressed() {

        if (findViewById(R.id.colourise_area_list).getAlpha() == 1 && !alpha_in) {

            alpha_animator.start();

        } else if (finished_loaded) {

            setResult(RESULT_CANCELED);

            super.onBackPressed();
        }
    }

    /**
     * Refreshes both lists on every return and handles the two screens this one opens. Coming back
     * from colour search with results, it selects the search results header and applies the chosen
     * colour, or applies the colour directly when headers do not exist yet. Coming back from the
     * palette browser with no collection picked, it reselects the palette shown before.
     * allcoloured is cleared at the end.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The search trip ends here, and rotation is freed again.
        if (rotate_select_search && header_adapter != null) {

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            rotate_select_search = false;
        }

        if (adapter_2 != null) {

            adapter_2.notifyDataSetChanged();

            adapter_2.scrollTo();
        }

        if (header_adapter != null) {

            header_adapter.sortList();

            header_adapter.notifyDataSetChanged();
        }

        // Headers are not built yet, so the selected result is applied straight away.
        if (DataStore.get().select_search && !DataStore.get().mAllColorsResults.isEmpty() && header_adapter == null) {

            if (DataStore.get().mAllColourResultSelected != null) {
                try {
                    applyColour(DataStore.get().mAllColourResultSelected);
                } catch (Exception er) {
                }
            }

        }

        // select_search is consumed. The results header is found by type and scrolled to; 100 ms
        // later it is clicked and the chosen colour applied.
        if (DataStore.get().select_search && !DataStore.get().mAllColorsResults.isEmpty() && header_adapter != null) {

            DataStore.get().select_search = false;

            int pos = 0;

            for (obj_palette palette : header_adapter.mSortedList) {

                if (palette.mType.equals("results")) {
                    mSearchHeaderIndex = pos;
                    break;
                }

                pos++;
            }

            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSearchHeaderIndex);

            mSelectedIndex = mSearchHeaderIndex;

            Handler handler_1 = new Handler();

            // Give the header list time to lay out before selecting the search results header
            handler_1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSearchHeaderIndex) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSearchHeaderIndex) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSearchHeaderIndex) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                }
                            } catch (Exception er) {
                            }

                            if (DataStore.get().mAllColourResultSelected != null) {
                                try {
                                    applyColour(DataStore.get().mAllColourResultSelected);
                                } catch (Exception er) {
                                }
                            }
                        }
                    });
                }
            }, 100);


        } else if (allcoloured && DataStore.get().mAllColorCollections.isEmpty()) {

            // Without headers there is nothing to reselect; this return also skips the allcoloured
            // reset below.
            if (header_adapter == null) {
                return;
            }

            // Finds last_palette by id; the last match wins, and -1 means it is not shown.
            int pos = 0;
            int lastPaletteIndex = -1;

            for (obj_palette palette : header_adapter.mSortedList) {
                if (palette.getId().equals(last_palette)) {
                    lastPaletteIndex = pos;
                }
                pos++;
            }


            if (lastPaletteIndex != -1) {

                scroll_level = lastPaletteIndex;

                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(scroll_level);

                Handler handler_1 = new Handler();

                handler_1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                    }
                                } catch (Exception er) {
                                }
                            }
                        });
                    }
                }, 100);

            }

        }

        if (allcoloured) {
            allcoloured = false;
        }

    }

    /**
     * Returns this activity, so inner classes and callbacks can call getActivity().
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Chip list adapter. getCount chooses the colours for mCurrentPalette and finds the current
     * colour's position (mChipDef). onViewCreated rebuilds each chip, and a chip tap applies its
     * colour and centres it.
     */
    private class adapter extends custom_view_horizontal_listview.horizontal_listview_adapter
    {

        /**
         * Scratch values for centring a chip: list width, chip width, chip position and chip x.
         */
        private int width, itemwidth, itemposition, startx;

        public void reset() {
            mChipDef = -1;
        }

        /**
         * Scrolls to mChipDef, then after 100 ms finds that chip among the first six visible
         * children and smooth-scrolls it to the centre with offset width/2 - itemwidth/2; for a
         * 1000 px list and a 112 px chip that is 444 px. In right-to-left, the start x is measured
         * from the right as width - (itemwidth + x), for example 1000 - (112 + 200) = 688.
         */
        public void scrollTo() {
            Log.e("Fired", "" + mChipDef);
            if (mChipDef != -1)
            {

                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).scrollToPosition(mChipDef);

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // find the visible chip that matches the current colour
                                View view = null;
                                try {
                                    if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(0).getTag() == mChipDef) {
                                        view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(0);
                                    } else {
                                        if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(1).getTag() == mChipDef) {
                                            view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(1);
                                        } else {
                                            if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(2).getTag() == mChipDef) {
                                                view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(2);
                                            } else {
                                                if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(3).getTag() == mChipDef) {
                                                    view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(3);
                                                } else {
                                                    if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(4).getTag() == mChipDef) {
                                                        view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(4);
                                                    } else {
                                                        if ((Integer) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(5).getTag() == mChipDef) {
                                                            view = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getChildAt(5);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                                if (view != null) {
                                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl() == false) {
                                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                                        itemwidth = view.getWidth();
                                        itemposition = (int) view.getTag();
                                        startx = (int) view.getX();
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition(itemposition, (width / 2) - (itemwidth / 2), startx);
                                    } else {
                                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                                        itemwidth = view.getWidth();
                                        itemposition = (int) view.getTag();
                                        startx = width - (itemwidth + (int) view.getX());
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition(itemposition, (width / 2) - (itemwidth / 2), startx);
                                    }
                                }
                                // The list is refreshed so the border highlight follows the
                                // current colour.
                                adapter_2.notifyDataSetChanged();
                            }
                        });
                    }
                }, 100);
            }
        }

        /**
         * Chip cell size is 56 x 62 dp on phones and 78 x 84 dp on tablets, with 4 dp padding on
         * each side.
         */
        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView()
        {
            RelativeLayout mLayout = new RelativeLayout(getActivity());
            int mWidth = 56, mHeight = 62;
            if (xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                mWidth = 78;
                mHeight = 84;
            }
            mLayout.setLayoutParams(new RecyclerView.LayoutParams(view_utils.dpToPx(getActivity(), mWidth), view_utils.dpToPx(getActivity(), mHeight)));

            mLayout.setPadding(view_utils.dpToPx(getActivity(), 4), 0, view_utils.dpToPx(getActivity(), 4), 0);
            return new viewholder(mLayout);
        }


        private ImageView mBorderLast;

        /**
         * Rebuilds the cell from scratch on each bind. It removes the old children, tags the cell
         * with its position, then stacks the colour image, texture image, border and code label.
         */
        @Override
        public void onViewCreated(View convertview, final int position)
        {
            RelativeLayout mLayout = ((RelativeLayout) convertview);

            ((RelativeLayout) mLayout).removeAllViews();
            convertview.setTag(new Integer(position));

            RelativeLayout mRoot = new RelativeLayout(getActivity());

            ImageView mImage = new ImageView(getActivity());
            ImageView mTexture = new ImageView(getActivity());

            mImage.setImageResource(R.drawable.drawable_bg_round_rect_chips);
            // An sRGB value that Color.parseColor rejects is shown as #000000.
            try {
                mImage.setColorFilter(Color.parseColor("#" + mCols.get(position).mSRGB));
            } catch (NumberFormatException ex) {
                mImage.setColorFilter(Color.parseColor("#000000"));
            }

            TextView mName = new TextView(getActivity());

            // Light colours get charcoal text and others white, for contrast with the chip.
            if (mCols.get(position).isLight) {
                mName.setTextColor(getResources().getColor(R.color.charcoal));
            } else {
                mName.setTextColor(Color.WHITE);
            }
            mName.setText(mCols.get(position).mDisplayCode);
            mName.setMaxLines(1);
            mName.setEllipsize(TextUtils.TruncateAt.END);
            if (xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }
            mName.setGravity(Gravity.CENTER);
            mName.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) mName.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((RelativeLayout.LayoutParams) mName.getLayoutParams()).setMargins(0, 0, 0, view_utils.dpToPx(getActivity(), 8));

            mImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mTexture.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mRoot.addView(mImage);
            mRoot.addView(mTexture);

            // selection border, hidden unless this chip holds the current colour
            ImageView mDecorator = new ImageView(getActivity());
            mDecorator.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mDecorator.setId(R.id.BorderLayer);
            mDecorator.setVisibility(View.INVISIBLE);
            mRoot.addView(mDecorator);

            // The chip holding the current area's colour gets a border, with a different border
            // for texture chips. When the BorderLayer lookup through convertview yields nothing
            // usable, the exception leads to the second attempt, which marks mDecorator directly
            // and keeps it in mBorderLast.
            try {
                if ((DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId.equals(mCols.get(position).mId))) {
                    ImageView mLayout_Border = (ImageView) convertview.findViewById(R.id.BorderLayer);
                    if (mCols.get(position).isTexture()) {
                        mLayout_Border.setBackgroundResource(R.drawable.drawable_border_chips_texture);
                    } else {
                        mLayout_Border.setBackgroundResource(R.drawable.drawable_border_chips);
                    }
                    mLayout_Border.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                try {
                    if (DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId.equals(mCols.get(position).mId)) {
                        if (mCols.get(position).isTexture() == true) {
                            ((ImageView) mDecorator).setBackgroundResource(R.drawable.drawable_border_chips_texture);
                        } else {
                            ((ImageView) mDecorator).setBackgroundResource(R.drawable.drawable_border_chips);
                        }
                        mDecorator.setVisibility(View.VISIBLE);
                        mBorderLast = mDecorator;
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            mRoot.addView(mName);
            mRoot.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLayout.addView(mRoot);
            mRoot.setTag(new Integer(position));
            // On tap, the chip's colour is applied, the headers scroll to the palette showing it
            // (the first header when not found), and the tapped chip is centred, measuring its
            // parent cell.
            mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // set colour
                    applyColour((obj_colour) mCols.get((int) view.getTag()));

                    obj_colour mTestColour = (obj_colour) mCols.get((int) view.getTag());

                    // find the current palette among the headers
                    int mPos = 0;
                    boolean mFound = false;
                    for (Object mTestPalette : header_adapter.mSortedList) {
                        if (((obj_palette) mTestPalette).getId().equals(adapter_2.mCurrentPalette.getId())) {
                            mFound = true;
                            break;
                        }
                        mPos++;
                    }

                    if (!mFound) {
                        mPos = 0;
                    }

                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mPos);

                    // centre the tapped chip
                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl() == false) {
                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                        itemwidth = ((View) view.getParent()).getWidth();
                        itemposition = (int) view.getTag();
                        startx = (int) ((View) view.getParent()).getX();
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition(itemposition, (width / 2) - (itemwidth / 2), (int) startx);
                    } else {
                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                        itemwidth = ((View) view.getParent()).getWidth();
                        itemposition = (int) view.getTag();
                        startx = width - (itemwidth + (int) ((View) view.getParent()).getX());
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition(itemposition, (width / 2) - (itemwidth / 2), (int) startx);
                    }
                }
            });

            // set special effect
            if (mCols.get(position).isTexture()) {
                // Textures are drawn into mTexture through cell_utils at a larger target size: 66
                // x 72 dp, or 102 x 108 dp on tablets.
                int mWidth = 66, mHeight = 72;
                if (xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                    mWidth = 102;
                    mHeight = 108;
                }
                mImage.setTag(new Integer(position));
                new cell_utils().getSpecialtyColour(position, getActivity(), mCols.get(position), mTexture,
                    new Point(view_utils.dpToPx(getActivity(), mWidth), view_utils.dpToPx(getActivity(), mHeight)), true, true);
            }
        }

        /**
         * Palette whose colours the chips show. Header clicks and header auto-selection set it.
         */
        public obj_palette mCurrentPalette = null;
        /**
         * Colours behind the current chips; each getCount call reassigns it.
         */
        private LinkedList<obj_colour> mCols = null;

        /**
         * Recomputes mCols for the current palette type and sets mChipDef to the last position
         * whose id equals the current area's colour id; for mCols [A, B, C] with B current,
         * mChipDef is 1. "all" uses the group's colours, "results" and "allcolourcollections" use
         * the DataStore lists, "fav" uses the popular favourites, "user" the user favourites and
         * "matching" the matching colours. Any other type uses the palette's own list.
         */
        @Override
        public int getCount()
        {
            mChipDef = -1;
            int mPos = 0;

            // No palette is chosen yet, so the list is empty.
            if (mCurrentPalette == null) {
                mCols = new LinkedList<obj_colour>();
                return 0;
            }

            String mGroup = "";
            if (DataStore.get().mProjectLoad != null) {
                mGroup = DataStore.get().mImageLoad.mImageGroup;
            } else {
                mGroup = DataStore.get().gSetLastGroup();
            }

            if (mCurrentPalette.getType().equals("all")) {
                mCols = DataStore.get().getPaletteGroupStore().getGroup(mGroup).getColours();
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return DataStore.get().getPaletteGroupStore().getGroup(mGroup).getColours().size();
            } else if (mCurrentPalette.getType().equals("results")) {
                mCols = DataStore.get().mAllColorsResults;
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("allcolourcollections")) {
                mCols = DataStore.get().mAllColorCollections;
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return DataStore.get().mAllColorCollections.size();
            } else if (mCurrentPalette.getType().equals("fav")) {
                mCols = new LinkedList<obj_colour>();
                // Favourites arrive as favourable items and are cast to colours.
                LinkedList<obj_interface_favourable> mPopFavs = DataStore.get().getUserFavourites().getPopularOfType(0, mGroup);
                LinkedList<obj_colour> mCurrentFavs = new LinkedList<obj_colour>();
                for (obj_interface_favourable mTestFav : mPopFavs) {
                    mCurrentFavs.add((obj_colour) mTestFav);
                }
                mCols = mCurrentFavs;
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("user")) {
                mCols = DataStore.get().getUserFavourites().getColourFavs(mGroup);
                for (obj_colour mTestColour : mCols) {
                    if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get().currentMem.layer_memory].mId)) {
                        mChipDef = mPos;
                    }
                    mPos++;
                }
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("matching")) {
                // Matching uses the image's group when it is set, otherwise the current group. Any
                // failure, such as having no matching colour yet, shows no chips.
                try {
                    if (!DataStore.get().mImageTemp.mImageGroup.equals("")) {
                        mCols = mMatchingColour.getMatching(DataStore.get().mImageTemp.mImageGroup);
                    } else {
                        mCols = mMatchingColour.getMatching(mGroup);
                    }
                    for (obj_colour mTestColour : mCols) {
                        if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get()
                                .currentMem.layer_memory].mId)) {
                            mChipDef = mPos;
                        }
                        mPos++;
                    }
                    return mCols.size();
                } catch (Exception ex) {
                    return 0;
                }
            } else {
                mCols = mCurrentPalette.getColours();
                try {
                    for (obj_colour mTestColour : mCols) {
                        if (mTestColour.mId.equals(DataStore.get().currentMem.colour_memory[DataStore.get()
                                .currentMem.layer_memory].mId)) {
                            mChipDef = mPos;
                        }
                        mPos++;
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // A layer index beyond colour_memory is reset to 0.
                    DataStore.get().currentMem.layer_memory = 0;
                }

                return mCurrentPalette.getColours().size();
            }
        }

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder
        {
            public viewholder(View itemView)
            {
                super(itemView);
                mView = itemView;
            }
        }
    }

    /**
     * Header strip adapter. sortList builds the ordered palette list and the id/index lookup.
     * onViewCreated binds the titles, handles taps that switch the chip palette, and auto-selects
     * the default header.
     */
    private class adapter_header extends custom_view_horizontal_listview.horizontal_listview_adapter {

        private int itemposition;
        private int itemwidth;
        private int startx;
        private int width;
        private List<obj_palette> mSortedList = Collections.synchronizedList(new LinkedList<obj_palette>());
        /**
         * Real display size, read in sortList.
         */
        private Point p = new Point();

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder {

            public viewholder(View itemView) {
                super(itemView);
                mView = itemView;
            }

        }

        /**
         * Rebuilds the header list from the group's colourise palettes, in order. Hidden palettes
         * and the "searchresults" and "extract" types are skipped, and a "toppal" palette adds
         * only its visible sub-palettes. Empty favourites are dropped, a "results" header follows
         * "all" when search is allowed, and def records the image's palette unless def is -2. A
         * second pass removes "results" when there are no search results and "matching" when there
         * are no matches. The lookup lists are rebuilt last.
         */
        private void sortList() {

            mSortedList.clear();
            mPaletteIds.clear();
            mPalleteIndexs.clear();

            obj_palette_group mPaletteGroup;

            // The group is the loaded project's group, otherwise the store's current group.
            if (DataStore.get().mProjectLoad != null) {
                mPaletteGroup = DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().mImageLoad.mImageGroup);
            } else {
                mPaletteGroup = DataStore.get().getPaletteGroupStore().getCurrentGroup();
            }

            String mCurrentGroupTag = DataStore.get().mProjectLoad != null ? DataStore.get().mImageLoad.mImageGroup : DataStore.get().gSetLastGroup();

            for (int i = 0; i < mPaletteGroup.getColourisePalettes().size(); i++) {

                if (mPaletteGroup.getColourisePalettes().get(i).shouldShow() && !mPaletteGroup.getColourisePalettes().get(i).getType().equals("searchresults") && !mPaletteGroup.getColourisePalettes().get(i).getType().equals("extract")) {

                    if (!mPaletteGroup.getColourisePalettes().get(i).getType().equals("toppal")) {
                        mSortedList.add(mPaletteGroup.getColourisePalettes().get(i));

                        if (mImage != null) {
                            if (mSortedList.get(mSortedList.size() - 1).getId().equals(mImage.getPaletteId())) {
                                // def is left alone once initScroll has set it to -2, so later
                                // rebuilds do not cause a second centring.
                                if (def != -2) {
                                    def = mSortedList.size() - 1;
                                    DataStore.get().mCurrentHeader = def;
                                }

                            }
                        }

                        if (mSortedList.get(mSortedList.size() - 1).mType.equals("all")) {

                            if (add_search_palette) {
                                // Synthetic search results palette with id "-1"; its chips come
                                // from mAllColorsResults.
                                obj_palette mPalette = new obj_palette("-1", DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_palette_search_results), "results", "");
                                mSortedList.add(mPalette);
                                mSearchHeaderIndex = mSortedList.size() - 1;
                            }

                        } else if (mSortedList.get(mSortedList.size() - 1).mType.equals("matching")) {
                            mMatchingIndex = mSortedList.size() - 1;
                        } else if (mSortedList.get(mSortedList.size() - 1).mType.equals("fav")) {
                            // Favourite headers with no entries for this group are dropped right
                            // after being added.
                            if (DataStore.get().getUserFavourites().getPopularOfType(0, mCurrentGroupTag).isEmpty()) {
                                mSortedList.remove(mSortedList.size() - 1);
                            }
                        } else if (mSortedList.get(mSortedList.size() - 1).mType.equals("user")) {
                            if (DataStore.get().getUserFavourites().getColourFavs(mCurrentGroupTag).isEmpty()) {
                                mSortedList.remove(mSortedList.size() - 1);
                            }
                        }
                    }


                    // Each shown top-level palette, and each toppal, contributes its visible
                    // sub-palettes right after it.
                    for (obj_palette mSubPalette : mPaletteGroup.getColourisePalettes().get(i).getPalettes()) {
                        if (mSubPalette.shouldShow()) {
                            mSortedList.add(mSubPalette);

                            if (mImage != null) {
                                if (mSortedList.get(mSortedList.size() - 1).getId().equals(mImage.getPaletteId())) {
                                    if (def != -2) {
                                        def = mSortedList.size() - 1;
                                        DataStore.get().mCurrentHeader = def;
                                    }
                                }
                            }

                            if (mSortedList.get(mSortedList.size() - 1).mType.equals("fav")) {
                                if (DataStore.get().getUserFavourites().getPopularOfType(0, mCurrentGroupTag).isEmpty()) {
                                    mSortedList.remove(mSortedList.size() - 1);
                                }
                            } else if (mSortedList.get(mSortedList.size() - 1).mType.equals("user")) {
                                if (DataStore.get().getUserFavourites().getColourFavs(mCurrentGroupTag).isEmpty()) {
                                    mSortedList.remove(mSortedList.size() - 1);
                                }
                            }
                        }
                    }

                }

            }


            try {
                getActivity().getWindowManager().getDefaultDisplay().getRealSize(p);
            } catch (Exception ex) {

            }

            int mIndex = 0;

            // Removals are collected first and applied after the loop, because removing from
            // mSortedList while iterating it would fail.
            ArrayList<obj_palette> pop = new ArrayList<>();

            for (obj_palette mPalette : mSortedList) {
                if (mPalette.mType.equals("results")) {

                    // The search header stays only while search results exist; without them the
                    // search trip flag is also cleared.
                    if (DataStore.get().mAllColorsResults.isEmpty()) {
                        rotate_select_search = false;
                        pop.add(mPalette);
                    }

                }

                if (mPalette.mType.equals("matching")) {

                    // mEditing decides which group is used for matching. An exception, such as a
                    // null mMatchingColour, also removes the header.
                    try {
                        if (mEditing) {
                            if ( mMatchingColour.getMatching(DataStore.get().mImageTemp.mImageGroup).isEmpty()) {
                                pop.add(mPalette);
                            }
                        } else {
                            if ( mMatchingColour.getMatching(DataStore.get().gSetLastGroup()).isEmpty()) {
                                pop.add(mPalette);
                            }
                        }
                    } catch (Exception e) {
                        pop.add(mPalette);
                    }

                }
            }

            for (obj_palette mPalette : pop) {
                mSortedList.remove(mPalette);
            }

            // Example: [all, results, p1] with no results becomes [all, p1], giving ids [all's id,
            // p1's id] and indexes [0, 1]. The matching index is set again here because removals
            // shift positions.
            for (obj_palette mPalette : mSortedList) {
                mPaletteIds.add(mPalette.getId());
                mPalleteIndexs.add(mIndex);
                if (mPalette.mType.equals("matching")) {
                    mMatchingIndex = mIndex;
                }
                mIndex++;
            }


        }

        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView() {
            View mView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_header_colourise, null);
            viewholder mHolder = new viewholder(mView);
            // Each header is 75% of the screen width, so 810 px on a 1080 px screen.
            mView.setLayoutParams(new RecyclerView.LayoutParams((int) (mScreenSize.x * 0.75f), ViewGroup.LayoutParams.WRAP_CONTENT));
            return mHolder;
        }

        /**
         * Centres the default header once. It must be among the first three visible children; on
         * success def becomes -2 and later calls do nothing. In right-to-left, the start x is
         * width/4 - x.
         */
        private void initScroll() {

            // def is set to -2 once the initial scroll has been done
            if (def != -2) {

                View mSelectedView = null;

                try {
                    if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == def) {
                        mSelectedView = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0);
                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == def) {
                        mSelectedView = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1);
                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == def) {
                        mSelectedView = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2);
                    }
                } catch (Exception e) {

                }

                try {

                    width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getWidth();
                    itemwidth = mSelectedView.getWidth();
                    itemposition = (int) mSelectedView.getTag();

                    startx = DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? width / 4 - (int) mSelectedView.getX() : (int) mSelectedView.getX();

                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition, DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? (width / 2) - itemwidth / 2 : (width / 2) - (itemwidth / 2), startx);
                    def = -2;
                } catch (Exception e) {

                }
            }

        }

        /**
         * Binds a header: title, position tag and dimmed text colour. A tap highlights it, makes
         * its palette the chip source and centres it; a repeat tap on the collections header opens
         * the palette browser instead. Headers at def or mCurrentHeader, or the search header
         * after a search trip, select themselves while binding.
         */
        @Override
        public void onViewCreated(final View convertview, final int position) {

            ((TextView) convertview.findViewById(R.id.text_header)).setText(mSortedList.get(position).getTitle());
            convertview.setTag(position);

            ((TextView) convertview.findViewById(R.id.text_header)).setTextColor(Color.parseColor("#BFFFFFFF"));

            if (mSortedList.get(position).mType.equals("allcolourcollections")) {
                DataStore.get().mAllColourCollString = mSortedList.get(position).getTitle();
            }

            convertview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mLastTapped != null) {
                        mLastTapped.setTextColor(Color.parseColor("#BFFFFFFF"));
                    }

                    ((TextView) v.findViewById(R.id.text_header)).setTextColor(Color.WHITE);

                    mLastTapped = (TextView) v.findViewById(R.id.text_header);

                    DataStore.get().mCurrentHeader = (int) v.getTag();

                    // A tap on the header already showing counts as a repeat, except for the first
                    // tap after recreation, which only clears screenReloaded. A tap while no
                    // collection is picked and some palette is showing is also treated as a
                    // repeat.
                    boolean mAlreadySelected = false;

                    if (adapter_2.mCurrentPalette == mSortedList.get((int) v.getTag())) {
                        if (screenReloaded) {
                            screenReloaded = false;
                        } else {
                            mAlreadySelected = true;
                        }
                    } else if (DataStore.get().mAllColorCollections.isEmpty() && adapter_2.mCurrentPalette != null) {
                        if (screenReloaded) {
                            screenReloaded = false;
                        } else {
                            mAlreadySelected = true;
                        }
                    }

                    // Switching into the collections header remembers the previous palette, so
                    // onResume can return to it.
                    if (mSortedList.get((int) v.getTag()).mType.equals("allcolourcollections") && !adapter_2.mCurrentPalette.mType.equals("allcolourcollections")) {
                        last_palette = adapter_2.mCurrentPalette.getId();
                    }

                    adapter_2.mCurrentPalette = mSortedList.get((int) v.getTag());

                    width = ((custom_view_horizontal_listview) getOuterActivity().findViewById(R.id.horizontal_listview_headers)).getWidth();
                    itemwidth = v.getWidth();
                    itemposition = (int) v.getTag();
                    mSelectedIndex = itemposition;

                    startx = DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? width / 4 - (int) v.getX() : (int) v.getX();
                    Log.e("[ START X ]", "" + startx);
                    Log.e("[ OFFSET X ]", "" + ((width / 2) - itemwidth / 2));

                    if (mSortedList.get((int) v.getTag()).mType.equals("allcolourcollections")) {

                        // A repeat tap on the collections header opens the palette browser;
                        // allcoloured tells onResume that the return comes from there.
                        if (mAlreadySelected) {
                            Intent mIntent = new Intent(activity_home_colourise.this, activity_view_palettes.class);
                            allcoloured = true;
                            startActivity(mIntent);
                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    header_adapter.notifyDataSetChanged();
                                    adapter_2.notifyDataSetChanged();
                                    adapter_2.scrollTo();

                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition, DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? (width / 2) - itemwidth / 2 : (width / 2) - (itemwidth / 2), startx);
                                }
                            });
                        }

                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                header_adapter.notifyDataSetChanged();
                                adapter_2.notifyDataSetChanged();
                                adapter_2.scrollTo();

                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition, DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? (width / 2) - itemwidth / 2 : (width / 2) - (itemwidth / 2), startx);
                            }
                        });
                    }

                }
            });

            // Auto-select rule: the default or current header selects itself unless a search trip
            // with results is pending. After a search trip, the search header selects itself
            // instead.
            if ((position == def || position == DataStore.get().mCurrentHeader) && (rotate_select_search == false || DataStore.get().mAllColorsResults.isEmpty()) || (rotate_select_search == true && position == mSearchHeaderIndex)) {

                if (mLastTapped != null) {
                    mLastTapped.setTextColor(Color.parseColor("#BFFFFFFF"));
                }

                ((TextView) convertview.findViewById(R.id.text_header)).setTextColor(Color.WHITE);

                mLastTapped = (TextView) convertview.findViewById(R.id.text_header);

                adapter_2.mCurrentPalette = mSortedList.get((int) convertview.getTag());

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter_2.notifyDataSetChanged();
                        adapter_2.scrollTo();

                        // initScroll waits 500 ms so the chips and headers can lay out.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initScroll();
                                    }
                                });
                            }
                        }, 500);
                    }
                });

            }

        }

        @Override
        public int getCount() {
            return mSortedList.size();
        }

        /**
         * Outer activity reference for header code.
         */
        activity_home_colourise getOuterActivity() {
            return activity_home_colourise.this;
        }
    }

    /**
     * Lists the top-level areas in the rename panel, each with a thumbnail, a colour swatch and
     * its code. Tapping a row opens a rename dialog.
     */
    private class areas_adapter extends BaseAdapter {
        private ArrayList<dual_container<Integer,HS3Render.HS3.Area>> mParents= new ArrayList<>();

        /**
         * Recomputes the bounding rects and the parent list on every count, so the list follows
         * the current HS3.
         */
        @Override
        public int getCount() {
            HS3Render.CalcBoundingRects(DataStore.get().mHs3);
            mParents.clear();
            for (int i = 0; i < DataStore.get().mHs3.areas.length; i++) {
                if (DataStore.get().mHs3.areas[i].parent == -1)
                    mParents.add(new dual_container<>(i, DataStore.get().mHs3.areas[i]));
            }
            return mParents.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            HS3Render.HS3.Area a = mParents.get(i).getObject2();
            View lview = getLayoutInflater().inflate(R.layout.inflate_colourise_area_cell, null);
            ((TextView) lview.findViewById(R.id.cell_name)).setText(DataStore.get().mImageTemp.mAreas.get(mParents.get(i).getObject1()).name);
            // Thumbnail bounds merge the area's rect with all its mapped descendants' rects, and
            // that region is cropped from the full bitmap. A failed crop leaves the image empty.
            Rect mBounds = a.bounds;
            try {
                if (DataStore.get().mAreaMapping.containsKey(mParents.get(i).getObject1())) {
                    for (Integer areaID : DataStore.get().mAreaMapping.get(mParents.get(i).getObject1())) {
                        mBounds = rect_utils.merge_rects(mBounds, DataStore.get().mHs3.areas[areaID].bounds);
                    }
                }
            } catch (Exception e) {
            }
            try {
                ((ImageView) lview.findViewById(R.id.cell_image)).setImageBitmap(Bitmap.createBitmap(mBitmapHandler.getFull(), mBounds.left, mBounds.top, mBounds.width(), mBounds.height()));
            } catch (Exception e) {

            }
            ((ImageView) lview.findViewById(R.id.cell_circle)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + DataStore.get().currentMem.colour_memory[mParents.get(i).getObject1()].mSRGB), PorterDuff.Mode.SRC_ATOP));
            ((TextView) lview.findViewById(R.id.cell_code)).setText(DataStore.get().currentMem.colour_memory[mParents.get(i).getObject1()].mDisplayCode);
            ((TextView) lview.findViewById(R.id.cell_code)).setTextColor(DataStore.get().currentMem.colour_memory[mParents.get(i).getObject1()].isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
            // The tag holds the HS3 area index, which becomes mAreaSelected.
            lview.setTag(mParents.get(i).getObject1());
            lview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAreaSelected = (int) view.getTag();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIAlertDialogue.AlertInput alertInput = UIAlertDialogue.getNewInput(getActivity());
                            alertInput.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_rename_title));
                            alertInput.setMessage("");
                            alertInput.setPreFill(DataStore.get().mImageTemp.mAreas.get(mAreaSelected).name);
                            alertInput.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
                            alertInput.setListener(new UIAlertDialogue.UIAlertInputListener() {
                                @Override
                                public void optionSelected(int i, String s) {
                                    // Option 0 is OK: the new name goes into the temp project and
                                    // the list refreshes.
                                    if (i == 0) {
                                        DataStore.get().mImageTemp.mAreas.get(mAreaSelected).name = s;
                                        mAreasAdapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void dialogueCancelled() {

                                }
                            });
                            alertInput.setup();
                            alertInput.show();
                        }
                    });
                }
            });
            // Each row is full width and 96 dp high.
            lview.setLayoutParams(new AbsListView.LayoutParams(-1, view_utils.dpToPx(getActivity(), 96)));
            return lview;
        }
    }

    /**
     * Toggles panning. While panning, the floating cell is hidden, the touch translator is
     * unfrozen and the colour lists fade out. Turning it off freezes the translator again and
     * fades the lists back in. The fades are skipped in original mode or with the toolbox open.
     * Each toggle re-renders.
     */
    private class pan_mode implements inspirational_tool {

        public boolean mPanEnabled = false;
        private ValueAnimator alphaAnim;

        public pan_mode() {
            alphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
            alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // The value running from 1 to 0 is used directly while panning (fade out) and
                    // inverted when not (fade in).
                    float alpha = mPanEnabled ? (float) valueAnimator.getAnimatedValue() : 1.0f - (float) valueAnimator.getAnimatedValue();
                    findViewById(R.id.colourise_search_button).setAlpha(alpha);
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setAlpha(alpha);
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAlpha(alpha);
                }
            });
            alphaAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The lists become visible at the start of a fade-in and invisible at the end
                    // of a fade-out, and only when no other mode is hiding them.
                    if (!mPanEnabled && !((original_mode) tools[5]).mOriginalMode && !mToolboxOpened) {
                        findViewById(R.id.colourise_search_button).setVisibility(View.VISIBLE);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setVisibility(View.VISIBLE);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (mPanEnabled && !((original_mode) tools[5]).mOriginalMode) {
                        findViewById(R.id.colourise_search_button).setVisibility(View.INVISIBLE);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setVisibility(View.INVISIBLE);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            alphaAnim.setDuration(500);
        }

        @Override
        public void perform_action() {
            mPanEnabled = !mPanEnabled;
            if (mPanEnabled) {
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                mManipTrans.freeze_interaction = false;
                if (!((original_mode) tools[5]).mOriginalMode && !mToolboxOpened)
                    alphaAnim.start();
            } else {
                mManipTrans.freeze_interaction = true;
                if (!((original_mode) tools[5]).mOriginalMode && !mToolboxOpened)
                    alphaAnim.start();
            }
            new async_updater().execute();
            Log.e("[ AYSNC ]", "6");
        }
    }

    /**
     * Toggles showing the unpainted image. It sets turn_from_orig so the render does not flash the
     * cell, shows the secondary loader and re-renders. In this mode async_updater draws the HS3's
     * original pixels.
     */
    private class original_mode implements inspirational_tool {

        public boolean mOriginalMode = false;
        private ValueAnimator alphaAnim;

        public original_mode() {
            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
        }

        @Override
        public void perform_action() {
            mOriginalMode = !mOriginalMode;
            turn_from_orig = true;
            if (mOriginalMode)
                ((ImageButton) findViewById(R.id.button_original)).setImageResource(R.drawable.images_colourise_unpainted_icon);
            else{
                ((ImageButton) findViewById(R.id.button_original)).setImageResource(R.drawable.images_colourise_painted_icon);
            }
            if (findViewById(R.id.floating_colour_cell).getVisibility() == View.VISIBLE)
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            toggle_sec_loader(true);
            new async_updater().execute();
            Log.e("[ AYSNC ]", "7");
        }
    }

    /**
     * Asks for confirmation. On yes (option 0) it empties undo and redo, drops colour_memory so
     * initMem rebuilds the starting colours, and copies those colours and their palette ids into
     * the temp project. It then rebuilds the commands with disk textures, greys the undo button
     * and re-renders.
     */
    private class reset_button implements inspirational_tool {

        @Override
        public void perform_action() {
            findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            UIAlertDialogue.BottomSheet reset_bottomsheet = UIAlertDialogue.getNewBottomsheet(getActivity());
            reset_bottomsheet.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_reset_prompt_title));
            reset_bottomsheet.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_reset_prompt_message));
            reset_bottomsheet.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_yes),
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_no));
            reset_bottomsheet.setup();
            reset_bottomsheet.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                @Override
                public void optionSelected(int i) {
                    if (i == 0) {
                        DataStore.get().mUndoChain.clear();
                        DataStore.get().mRedoChain.clear();
                        DataStore.get().currentMem.colour_memory = null;
                        initMem(DataStore.get().currentMem, DataStore.get().mHs3.areas.length);
                        for (int r = 0; r < DataStore.get().mImageTemp.mAreas.size(); r++) {
                            DataStore.get().mImageTemp.mAreas.get(r).colourid = DataStore.get().currentMem.colour_memory[r].mId;
                            // The palette id is the library image's palette, or the rebuilt
                            // memory's entry when there is no library image.
                            DataStore.get().mImageTemp.mAreas.get(r).paletteid = (mImage != null) ? mImage.getPaletteId() : DataStore.get().currentMem.palette_id[r];
                        }
                        generateCommandList(true);
                        ((ImageButton) findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
                        new async_updater().execute();
                        Log.e("[ AYSNC ]", "8");
                    }
                }

                @Override
                public void dialogueCancelled() {

                }
            });
            reset_bottomsheet.show();
        }
    }

    /**
     * Background render that feeds updateAssign. Top-level areas get their stored command when
     * painted (flat ones with an empty texture and scale 1), or INVISIBLE when not, and
     * inherit_genes fills in the children. In original mode the HS3's original pixels are copied
     * instead. Any exception returns null. The parameters are not read; the state comes from
     * DataStore.
     */
    private class async_updater extends AsyncTask<DataStore.memoryObject, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(DataStore.memoryObject... mem) {
            try {
                mRenderTime = System.currentTimeMillis();
                HS3Render.HS3 tempHs3 = DataStore.get().mHs3;
                // For painted areas tempcmds holds the same command objects as CommandList, so the
                // texture and scale resets also change CommandList.
                HS3Render.RenderCmd[] tempcmds = new HS3Render.RenderCmd[DataStore.get().CommandList.length];
                for (int i = 0; i < DataStore.get().CommandList.length; i++) {
                    if (DataStore.get().currentMem.paint_memory[i] && tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = DataStore.get().CommandList[i];
                        if (tempcmds[i].mode == HS3Render.RenderCmd.PAINT) {
                            tempcmds[i].texture = new HS3Render.HS3_texture();
                            tempcmds[i].scale = 1.0f;
                        }
                    } else if (tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = new HS3Render.RenderCmd();
                        tempcmds[i].mode = HS3Render.RenderCmd.INVISIBLE;
                    }
                }
                inherit_genes(tempHs3, tempcmds);
                DataStore.memoryObject currentMem = DataStore.get().currentMem;
                Bitmap itr;
                // Both branches create an ARGB_8888 bitmap of the HS3 size.
                if (!((original_mode) tools[5]).mOriginalMode) {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    HS3Render.HS3_render(tempHs3, itr, tempcmds);
                    Log.e("Break", "here");
                } else {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    itr.setPixels(tempHs3.orig, 0, itr.getWidth(), 0, 0, itr.getWidth(), itr.getHeight());
                }
                return itr;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Back on the UI thread: shows the render and hides both loaders.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            updateAssign(bitmap);
            toggle_loader(false);
            toggle_sec_loader(false);
        }
    }

    /**
     * Same render as async_updater, but after showing the bitmap it calls the given callback once
     * and then drops it. The loaders are left as they are.
     */
    private class async_updater_cb extends AsyncTask<DataStore.memoryObject, Void, Bitmap> {

        private it_done id;

        public async_updater_cb(it_done i) {
            this.id = i;
        }

        @Override
        protected Bitmap doInBackground(DataStore.memoryObject... mem) {
            try {
                mRenderTime = System.currentTimeMillis();
                HS3Render.HS3 tempHs3 = DataStore.get().mHs3;
                HS3Render.RenderCmd[] tempcmds = new HS3Render.RenderCmd[DataStore.get().CommandList.length];
                for (int i = 0; i < DataStore.get().CommandList.length; i++) {
                    if (DataStore.get().currentMem.paint_memory[i] && tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = DataStore.get().CommandList[i];
                        if (tempcmds[i].mode == HS3Render.RenderCmd.PAINT) {
                            tempcmds[i].texture = new HS3Render.HS3_texture();
                            tempcmds[i].scale = 1.0f;
                        }
                    } else if (tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = new HS3Render.RenderCmd();
                        tempcmds[i].mode = HS3Render.RenderCmd.INVISIBLE;
                    }
                }
                inherit_genes(tempHs3, tempcmds);
                DataStore.memoryObject currentMem = DataStore.get().currentMem;
                Bitmap itr;
                if (!((original_mode) tools[5]).mOriginalMode) {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    HS3Render.HS3_render(tempHs3, itr, tempcmds);
                    Log.e("Break", "here");
                } else {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    itr.setPixels(tempHs3.orig, 0, itr.getWidth(), 0, 0, itr.getWidth(), itr.getHeight());
                }

                return itr;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            updateAssign(bitmap);
            id.it_done();
            id = null;
        }
    }

    /**
     * First render after loading. It uses the same command setup as async_updater, also refreshes
     * the chips on the UI thread from the worker, and ends in assign, which performs the one-time
     * view setup.
     */
    private class async extends AsyncTask<DataStore.memoryObject, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(DataStore.memoryObject... mem) {
            try {
                HS3Render.HS3 tempHs3 = DataStore.get().mHs3;
                HS3Render.RenderCmd[] tempcmds = new HS3Render.RenderCmd[DataStore.get().CommandList.length];
                for (int i = 0; i < DataStore.get().CommandList.length; i++) {
                    if (DataStore.get().currentMem.paint_memory[i] && tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = DataStore.get().CommandList[i];
                        if (tempcmds[i].mode == HS3Render.RenderCmd.PAINT) {
                            tempcmds[i].texture = new HS3Render.HS3_texture();
                            tempcmds[i].scale = 1.0f;
                        }
                    } else if (tempHs3.areas[i].parent == -1) {
                        tempcmds[i] = new HS3Render.RenderCmd();
                        tempcmds[i].mode = HS3Render.RenderCmd.INVISIBLE;
                    }
                }
                inherit_genes(tempHs3, tempcmds);
                Bitmap itr;
                if (!((original_mode) tools[5]).mOriginalMode) {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    HS3Render.HS3_render(tempHs3, itr, tempcmds);
                } else {
                    itr = Bitmap.createBitmap(tempHs3.width, tempHs3.height, Bitmap.Config.ARGB_8888);
                    itr.setPixels(tempHs3.orig, 0, itr.getWidth(), 0, 0, itr.getWidth(), itr.getHeight());
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter_2 != null) {
                            adapter_2.notifyDataSetChanged();
                            adapter_2.scrollTo();
                        }
                    }
                });
                return itr;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            assign(bitmap);
        }
    }
}
