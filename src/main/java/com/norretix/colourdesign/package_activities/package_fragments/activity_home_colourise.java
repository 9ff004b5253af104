package com.norretix.colourdesign.package_activities.package_fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.LoudStack;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_zoomable_imageview;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_gesture.bitmap_manipulation_handler;
import com.norretix.colourdesign.package_gesture.manipulation_translater;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_network.hs3_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.mipmap_callback;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_utils.list_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import java.util.ArrayList;
import java.util.HashMap;

public class activity_home_colourise extends Activity implements
        hs3_callback,custom_view_zoomable_imageview.zoomable_view_updated,list_utils.listview_loaded,mipmap_callback,it_done {
   private manipulation_translater mManipTrans = null;
    private Bitmap mKeepBitmap = null;
    private Bitmap mKeepBitmap2 = null;
    private TextView mLastTapped = null;
    private int def = -1;
    private int start;
    private int end;
    private int mIncreaseCount = 0;
    private boolean finished_loaded = false;
    private View mToolbox = null;
    private ValueAnimator val_anim;
    private ImageView mZoomableView = null;
    private bitmap_manipulation_handler mBitmapHandler = null;
    private Point p = null;
    private custom_view_horizontal_listview mHorizontalListview;
    private boolean mToolboxOpened = false;
    private boolean isSaving = false;
    private boolean cancelled = false;
    private Point mScreenSize = new Point();
    private boolean loaded = false;
    private obj_library_image mImage = null;
    private boolean mEditing = false;
    private long mRenderTime = 0;
    private ValueAnimator alphaAnim = null;
    private boolean add_search_palette = false;
    private boolean returning = false;
    private boolean assign_complete = false;
    private boolean alpha_in = true;
    private int mAreaSelected = -1;

    private int mOrig = -1;
    private ArrayList<String> mPaletteIds = new ArrayList<>();
    private ArrayList<Integer> mPalleteIndexs = new ArrayList<Integer>();
    private adapter adapter_2;
    private adapter_header header_adapter;
    private areas_adapter mAreasAdapter;
    private ObjectAnimator OverlayAlphaAnim;
    private int mSearchView;
    private obj_colour mMatchingColour;
    private int mSelectedIndex = -1;
    private int mMatchingIndex = -1;
    private boolean turn_from_orig = false;
    private ObjectAnimator OverlayAlphaAnimIn;
    private int mChipDef = -1;
    private inspirational_tool[] tools;
    private View mToastView = null;

    private ValueAnimator alpha_animator;
    private boolean undo_perf = false;
    private int preset_level = -1;
    private int scroll_level = -1;
    private String last_palette = null;
    private boolean screenReloaded = false;
    public static boolean rotate_select_search = false;

    private static boolean allcoloured = false;
    private static obj_colour[] originalColours = null;

    public String mHs3Filepath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            try {
                screenReloaded = true;
                preset_level = savedInstanceState.getInt("preset");
                isSaving = savedInstanceState.getBoolean("save");
                mSelectedIndex = savedInstanceState.getInt("sel");
                mOrig = savedInstanceState.getBoolean("orig") ? 1 : 0;
            }catch (Exception e){}
        }else{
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
        
        if(DataStore.get().mUndoChain.size() > 0){
            ((ImageButton) findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"),
                    PorterDuff.Mode.SRC_ATOP));
        }
        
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

                if(DataStore.get().mFirstAppRun) {
                    if(!getResources().getBoolean(R.bool.isLandscape) || getResources().getBoolean(R.bool.isTablet)) {
                        DataStore.get().mFirstAppRun = false;

                        findViewById(R.id.overlay_root).setVisibility(View.VISIBLE);
                        findViewById(R.id.dismiss_layer).setVisibility(View.VISIBLE);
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


        if(DataStore.get().mProjectLoad != null){
            loadProject(DataStore.get().mProjectLoad, DataStore.get().mImageLoad, DataStore.get().mEditing);
        }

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

        if(getResources().getBoolean(R.bool.isLandscape) && !getResources().getBoolean(R.bool.isTablet)){
            findViewById(R.id.toolbox).setVisibility(View.INVISIBLE);
            findViewById(R.id.horizontal_listview).setVisibility(View.INVISIBLE);
            findViewById(R.id.horizontal_listview_headers).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
            findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
            findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
        }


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

    private void toggle_loader(boolean toggle) {
        findViewById(R.id.home_colourise_loader).setVisibility(toggle ? View.VISIBLE : View.INVISIBLE);
    }

    private void toggle_sec_loader(boolean toggle) {
        findViewById(R.id.home_colourise_loader_secondary).setVisibility(toggle ? View.VISIBLE : View.INVISIBLE);
    }

    public interface inspirational_tool{
        void perform_action();
    }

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
}
