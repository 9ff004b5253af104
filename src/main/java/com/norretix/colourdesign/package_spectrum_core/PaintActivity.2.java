package com.norretix.colourdesign.package_spectrum_core;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ToolboxButtonHandler;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_activities.package_fragments.activity_view_colours;
import com.norretix.colourdesign.package_activities.package_fragments.activity_view_palettes;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_toolbox_button;
import com.norretix.colourdesign.package_custom_views.custom_view_toolbox_button_code;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.StrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.DrawableToolButtonStrategy;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeAlgCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorsCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.BrushTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.MagicTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.PolyTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.PaintCanvasView;
import com.norretix.colourdesign.package_utils.view_utils;
import java.util.LinkedList;

public class PaintActivity extends Activity implements ImageGestureController.InteractionListener, UpdateListener, texture_sizing_callback, texture_resizing_callback, rendering_complete {


    public static boolean PaintModeEnabled = true;
    private static LinkedList<obj_colour> col_handler;
    private static String last_palette;
    private custom_view_horizontal_listview mHorizontalListview;
    protected static SpectrumColor mCurrentColor;
    public static UpdateListener mUpdateListener;
    public static obj_project mProjectTemp;
    public static boolean OriginalModeEnabled;
    private adapter mColAdapter;
    public Tool currentTool;
    private ToolboxButtonHandler varButtonHandler;
    private adapter_header mHeaderAdapter;
    private areas_adapter mAreasAdapter;
    public int[] paintToolViews = {R.id.button_magic, R.id.button_brush, R.id.colourise_button_poly, R.id.colourise_button_slice, R.id.colourise_button_erase};
    public float brushSize;
    public boolean toolTrayOut;
    public boolean canActuateToolTray;
    private int mCurrentHeader = 0;
    private Point mScreenSize = new Point();
    private int current_tool = paintToolViews[0];
    private int lastSelectedHeader = 0;
    private int skip_init = 0;
    private int current_int_tool = 0;
    private int current_int_erase = 0;
    private boolean mToolboxOpened = false;
    private boolean loaded = false;
    private boolean show_ttr = false;
    private boolean undo_redo = false;
    private boolean alpha_in = true;
    private boolean mOpen = false;
    private boolean screenReloaded = false;
    private boolean magicWasSelected = true;
    private boolean add_search_palette = false;
    private boolean returning = false;
    private ValueAnimator mPanAnimator;
    private View mToastView;
    private ValueAnimator alphaAnim;
    private ObjectAnimator mOut;
    private ObjectAnimator mIn;
    private ObjectAnimator ExtraTapAlphaOut;
    private ValueAnimator alpha_animator;
    private int mSearchView;
    private ImageGestureController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            returning = true;
        }
        brushSize = 0.05f;
        SingletonModel.getInstance(this);
        setContentView(R.layout.spectrum_layout_activity_paint);

        getWindowManager().getDefaultDisplay().getSize(SingletonModel.mScreenSize);


        if (varButtonHandler != null) {
            for (View button : varButtonHandler.getAllViews()
                    ) {
                ((ConstraintLayout) findViewById(R.id.toolbox)).removeView(button);
            }
        }

        varButtonHandler = new ToolboxButtonHandler();
        varButtonHandler.addButton(0, this, 8, R.drawable.images_colourise_icon_undo, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_undo), null);
        varButtonHandler.addButton(1, this, 0, R.drawable.images_colourise_redo_icon, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_redo), null);
        varButtonHandler.addButton(2, this, 0, R.drawable.images_colourise_painted_icon, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_original_text), null, null);
        varButtonHandler.addButton(3, this, 0, R.drawable.images_colourise_icon_reset, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_reset_button), null);

        varButtonHandler.addGreyLine(this, 3, 10);

        varButtonHandler.addButton(4, this, 24, R.drawable.images_colourise_poly_icon, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_polygon),null);
        varButtonHandler.addButton(5, this, 0, R.drawable.images_colourise_slice_icon, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_slice), null);
        varButtonHandler.addButton(6, this, 0, R.drawable.spectrum_images_eraser, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_erase_on), null);

        varButtonHandler.addGreyLine(this, 6, 6);

        varButtonHandler.addButton(7, this, 16, R.drawable.images_colourise_manage_icon, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names), null);
        varButtonHandler.addButton(8, this, 0, R.drawable.images_new_icon_paint_mode_single, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_algx_off), null);
        varButtonHandler.addButton(9, this, 8, R.drawable.images_colourise_icon_help, DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_helpText), 8);

        varButtonHandler.addToView((ConstraintLayout) findViewById(R.id.toolbox));
        varButtonHandler.applyConstraints((ConstraintLayout) findViewById(R.id.toolbox), R.id.toolbox_bg);

        varButtonHandler.getButtonById(2).addToggleState(false, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_original_text), R.drawable.images_colourise_unpainted_icon, null);

        varButtonHandler.getButtonById(4).addToggleState(null, R.drawable.images_colourise_poly_icon,null);
        varButtonHandler.getButtonById(5).addToggleState(null, R.drawable.images_colourise_slice_icon, null);
        varButtonHandler.getButtonById(6).addToggleState(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_erase_off),R.drawable.spectrum_images_eraser, getResources().getColor(R.color.norretixBlue));

        varButtonHandler.getButtonById(8).addToggleState(false, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_algx_on), R.drawable.images_new_icon_paint_mode_double, null);
        varButtonHandler.getButtonById(8).setVisibility(View.GONE);
        varButtonHandler.getButtonById(8).setEnabled(false);
        varButtonHandler.getButtonById(5).setVisibility(View.GONE);

        varButtonHandler.getButtonById(4).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                selectTool(findViewById(R.id.colourise_button_poly));
                varButtonHandler.toggleOffExcluding(2, 8, 6, 4);
            }

            @Override
            public boolean allowClick() {
                if (varButtonHandler.getButtonById(4).varState) {
                    if (SingletonModel.getCurrentToolButtonStrategy().isErasing()) {
                        varButtonHandler.toggleOffExcluding(2, 8, 5, 4);
                        selectTool(findViewById(R.id.colourise_button_erase));
                    }
                }
                return !varButtonHandler.getButtonById(4).varState;
            }
        };

        varButtonHandler.getButtonById(5).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                selectTool(findViewById(R.id.colourise_button_slice));
                varButtonHandler.toggleOffExcluding(2, 8, 6, 5);
            }

            @Override
            public boolean allowClick() {
                return !varButtonHandler.getButtonById(5).varState;
            }
        };

        varButtonHandler.getButtonById(6).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                selectTool(findViewById(R.id.colourise_button_erase));

            }

            @Override
            public boolean allowClick() {
                return true;
            }
        };

        if (savedInstanceState != null) {
            screenReloaded = true;
            magicWasSelected = savedInstanceState.getBoolean("wasmagic");
            loaded = savedInstanceState.getBoolean("loaded");

            mCurrentHeader = lastSelectedHeader = savedInstanceState.getInt("last");
            Log.e("Saved Selected", "" + lastSelectedHeader);

            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || getResources().getBoolean(R.bool.isTablet)) {
                if (SingletonModel.getCurrentCanvas().getActiveLayer() != null) {
                    findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
                    findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);


                    varButtonHandler.getButtonById(8).setAlpha(1.0f);
                    varButtonHandler.getButtonById(8).setEnabled(true);
                    if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2) {
                        varButtonHandler.getButtonById(8).toggle(true);
                    }
                }
            }

            if (savedInstanceState.getInt("scale") == 1) {
                // Only when not in landscape.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
                }
            }
            findViewById(R.id.tap_to_remove).setVisibility(View.GONE);
        } else {
            DataStore.get().mAllColorCollections.clear();
            last_palette = null;
            activity_view_colours.clearSearched();
            activity_view_palettes.clearSearched();
            if (!DataStore.get().mFirstAppRunEndUser || getResources().getBoolean(R.bool.isLandscape) && !getResources().getBoolean(R.bool.isTablet)) {
                show_ttr = true;
            }
        }
        ((TextView) findViewById(R.id.tap_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_user_tap_area_message_two));

        findViewById(R.id.tap_to_remove).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (ExtraTapAlphaOut == null) {
                    ExtraTapAlphaOut = ObjectAnimator.ofFloat(findViewById(R.id.tap_to_remove), "alpha", new float[]{1.0f, 0.0f});
                    ExtraTapAlphaOut.setDuration(400);
                    ExtraTapAlphaOut.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            findViewById(R.id.tap_to_remove).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
                if (!ExtraTapAlphaOut.isStarted()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ExtraTapAlphaOut.start();

                                }
                            });
                        }
                    }, 200);
                }
                return false;
            }

        });

        findViewById(R.id.area_load_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        SingletonModel.setPolyUpdate(new SingletonModel.poly_update() {
            @Override
            public void poly_updated(int poly_size) {
                if (mOpen) {
                    if (poly_size > 0) {
                        findViewById(R.id.paint_button_poly_done).setVisibility(View.VISIBLE);
                        findViewById(R.id.paint_button_poly_undo).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.paint_button_poly_done).setVisibility(View.INVISIBLE);
                        findViewById(R.id.paint_button_poly_undo).setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void undoBackedToNothing() {
                findViewById(R.id.paint_button_poly_done).setVisibility(View.INVISIBLE);
            }
        });

        varButtonHandler.getButtonById(8).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {

                if (SingletonModel.getCurrentCanvas().getActiveLayer() instanceof StrokePaintLayer) {
                    if (toggle_state) {
                        if (((StrokePaintLayer) SingletonModel.getCurrentCanvas().getActiveLayer()).mAlgX == HS3Render.render_config.ALT2) {
                            return;
                        } else {
                            ChangeAlgCommand command = new ChangeAlgCommand(HS3Render.render_config.ALT2e, HS3Render.render_config.ALT2, SingletonModel.getCurrentCanvas().getActiveLayer());
                            ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
                            SingletonModel.getCurrentCanvas().execute(command);
                        }
                    } else {
                        if (((StrokePaintLayer) SingletonModel.getCurrentCanvas().getActiveLayer()).mAlgX == HS3Render.render_config.ALT2e) {
                            return;
                        } else {
                            ChangeAlgCommand command = new ChangeAlgCommand(HS3Render.render_config.ALT2, HS3Render.render_config.ALT2e, SingletonModel.getCurrentCanvas().getActiveLayer());
                            ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
                            SingletonModel.getCurrentCanvas().execute(command);
                        }
                    }


                    toggleToolbox();
                }
            }

            @Override
            public boolean allowClick() {
                return !((PaintCanvasView) findViewById(R.id.paint_view)).isRendering();
            }
        };

        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            findViewById(R.id.paint_root_view).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            findViewById(R.id.horizontal_listview_headers).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            findViewById(R.id.toolbox).setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            findViewById(R.id.toolbox_bg).setBackgroundResource(R.drawable.drawable_enduser_toolbox_rtl);
            findViewById(R.id.low_option).setBackgroundResource(R.drawable.drawable_segment_right);
            findViewById(R.id.high_option).setBackgroundResource(R.drawable.drawable_segment_left);
            ((custom_view_toolbox_button) findViewById(R.id.button_toolbox_redo)).setImageResource(R.drawable.images_colourise_icon_undo);
            ((custom_view_toolbox_button) findViewById(R.id.button_toolbox_undo)).setImageResource(R.drawable.images_colourise_redo_icon);
            ((ImageButton) findViewById(R.id.button_undo)).setImageResource(R.drawable.images_colourise_redo_icon);
        } else {
            findViewById(R.id.paint_root_view).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            findViewById(R.id.horizontal_listview_headers).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            findViewById(R.id.toolbox).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            findViewById(R.id.toolbox_bg).setBackgroundResource(R.drawable.drawable_enduser_toolbox);
            findViewById(R.id.high_option).setBackgroundResource(R.drawable.drawable_segment_right);
            findViewById(R.id.low_option).setBackgroundResource(R.drawable.drawable_segment_left);
            ((custom_view_toolbox_button) findViewById(R.id.button_toolbox_redo)).setImageResource(R.drawable.images_colourise_redo_icon);
            ((custom_view_toolbox_button) findViewById(R.id.button_toolbox_undo)).setImageResource(R.drawable.images_colourise_icon_undo);
            ((ImageButton) findViewById(R.id.button_undo)).setImageResource(R.drawable.images_colourise_icon_undo);
        }
        mToastView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_custom_rotate_toast, null);
        ((TextView) mToastView.findViewById(R.id.string_label)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_rotate_to_see_full));

        SingletonModel.mBin = (ImageView) findViewById(R.id.slice_bin);
        SingletonModel.mAct = this;
        mUpdateListener = this;


        SingletonModel.setSeekbarAndTextView((SeekBar) findViewById(R.id.seekBar), ((TextView) findViewById(R.id.seekBarHeader)));
        ((TextView) findViewById(R.id.seekBarHeader)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_adjust_to_metre_in_photo));
        ((TextView) findViewById(R.id.chooseAreaHeader)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_select_area_to_resize));
        SingletonModel.mCallback = this;

        SingletonModel.mResizeCallback = this;
        SingletonModel.mRenderComp = this;


        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.toolbox).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ((TextView) findViewById(R.id.button_save)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_save));
        ((TextView) findViewById(R.id.button_cancel)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
        ((TextView) findViewById(R.id.button_set)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_set));
        ((TextView) findViewById(R.id.overview_toolbar_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_button_help));
        ((TextView) findViewById(R.id.overview_undo_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_undo_button_help));
        ((TextView) findViewById(R.id.overview_pan_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_pan_button_help));
        ((TextView) findViewById(R.id.overview_help_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_showhelp_button_help));
        ((TextView) findViewById(R.id.overview_tap_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_pro_tap_area_message));
        ((TextView) findViewById(R.id.overview_rotate_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_rotate_to_see_full));
        ((TextView) findViewById(R.id.overview_dismiss_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_overlay_dismiss_message));

        ((TextView) findViewById(R.id.overview_brush_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_brush_button_help));
        ((TextView) findViewById(R.id.overview_magic_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_magic_button_help));


        alphaAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
        alphaAnim.setDuration(500);
        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = 0.0f;
                if (!mToolboxOpened) {
                    alpha = 1 - ((float) animation.getAnimatedValue());
                } else {
                    alpha = ((float) animation.getAnimatedValue());
                }
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setAlpha(alpha);

                findViewById(R.id.toolbar).setAlpha(alpha);
                findViewById(R.id.button_search).setAlpha(alpha);


                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAlpha(alpha);
            }
        });

        alphaAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                if (mToolboxOpened) {
                    findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
                    if (DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).mAllAllowed) {
                        findViewById(R.id.button_search).setVisibility(View.VISIBLE);
                    }
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setVisibility(View.VISIBLE);

                    findViewById(R.id.dismiss).setVisibility(View.GONE);
                }
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                if (mToolboxOpened) {
                    findViewById(R.id.horizontal_listview).setVisibility(View.INVISIBLE);
                    if (DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).mAllAllowed) {
                        findViewById(R.id.button_search).setVisibility(View.INVISIBLE);
                    }

                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setVisibility(View.INVISIBLE);
                    findViewById(R.id.dismiss).setVisibility(View.VISIBLE);
                }
            }


            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        findViewById(R.id.area_scale_reset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                __resising_choosing_init();
            }
        });

        findViewById(R.id.dismiss).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleToolbox();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.colourise_area_list).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        String group;


        if (DataStore.get().mEndUserLoadProject != null) {

            group = DataStore.get().mEndUserLoadImage.mImageGroup;
        } else {

            group = DataStore.get().gSetLastGroup();
        }
        if (DataStore.get().getPaletteGroupStore().getGroup(group).mAllAllowed) {
            add_search_palette = true;
        } else {
            try {
                findViewById(R.id.button_search).setVisibility(View.GONE);
            } catch (Exception e) {

            }
            findViewById(R.id.horizontal_listview_headers).setPaddingRelative(0, findViewById(R.id.horizontal_listview_headers).getPaddingTop(), findViewById(R.id.horizontal_listview_headers).getPaddingRight(), findViewById(R.id.horizontal_listview_headers).getPaddingBottom());
        }

        varButtonHandler.getButtonById(3).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                toggleToolbox();
                UIAlertDialogue.BottomSheet newBottomSheetDialogue = UIAlertDialogue.getNewBottomsheet(getActivity());
                newBottomSheetDialogue.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_reset_prompt_title));
                newBottomSheetDialogue.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_reset_prompt_message));
                newBottomSheetDialogue.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_yes), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_no));

                newBottomSheetDialogue.setup();
                newBottomSheetDialogue.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                    @Override
                    public void optionSelected(int pos) {
                        if (pos == 0) {
                            SingletonModel.getCurrentCanvas().reset();
                            refreshUndo();
                            if (findViewById(R.id.floating_colour_cell).getVisibility() == View.VISIBLE) {
                                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                            }
                            findViewById(R.id.paint_view).invalidate();
                            selectTool(findViewById(findViewById(R.id.button_magic).getVisibility() == View.GONE ? R.id.button_brush : R.id.button_magic), false);
                        }
                    }

                    @Override
                    public void dialogueCancelled() {

                    }
                });
                newBottomSheetDialogue.show();
            }

            @Override
            public boolean allowClick() {
                return true;
            }
        };

        mPanAnimator = ValueAnimator.ofFloat(1, 0);

        mPanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = 0.0f;
                if (PaintModeEnabled) {
                    alpha = 1 - ((float) animation.getAnimatedValue());
                } else {
                    alpha = ((float) animation.getAnimatedValue());
                }

                findViewById(R.id.button_search).setAlpha(alpha);
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setAlpha(alpha);
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAlpha(alpha);
            }
        });

        mPanAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (PaintModeEnabled && !OriginalModeEnabled && !mToolboxOpened) {
                    if (DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).mAllAllowed) {
                        findViewById(R.id.button_search).setVisibility(View.VISIBLE);
                    }
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setVisibility(View.VISIBLE);
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!PaintModeEnabled && !OriginalModeEnabled) {
                    if (DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).mAllAllowed) {
                        findViewById(R.id.button_search).setVisibility(View.INVISIBLE);
                    }
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).setVisibility(View.INVISIBLE);
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mPanAnimator.setDuration(500);
        varButtonHandler.getButtonById(2).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                findViewById(R.id.button_toolbox_original).setClickable(false);
                OriginalModeEnabled = !OriginalModeEnabled;
                if (OriginalModeEnabled) {
                    if (SingletonModel.getCurrentToolButtonStrategy().getCurrentTool() instanceof PolyTool) {
                        ((PolyTool) SingletonModel.getCurrentToolButtonStrategy().getCurrentTool()).clearPoints();
                    }
                    findViewById(R.id.button_toolbox_original).setBackgroundResource(R.drawable.drawable_tool_bg);
                } else {
                    if (PaintModeEnabled) {
                        findViewById(R.id.button_toolbox_original).setBackground(null);
                    } else {
                        findViewById(R.id.button_toolbox_original).setBackground(null);
                    }

                }

                toggleToolbox();

                ((PaintCanvasView) (findViewById(R.id.paint_view))).setRendering(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SingletonModel.getCurrentCanvas().render();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.paint_view).invalidate();
                                ((PaintCanvasView) (findViewById(R.id.paint_view))).setRendering(false);
                                findViewById(R.id.button_toolbox_original).setClickable(true);
                            }
                        });

                    }
                }).start();


            }

            @Override
            public boolean allowClick() {
                return !((PaintCanvasView) findViewById(R.id.paint_view)).getRendering();
            }
        };
        PaintCanvasView view = (PaintCanvasView) findViewById(R.id.paint_view);
        // Set up the display once the view has been laid out
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                findViewById(R.id.paint_view).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setupDisplay();
            }
        });
        if (!getResources().getBoolean(R.bool.isLandscape) || getResources().getBoolean(R.bool.isTablet)) {
            findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mOpenViewMyColours = new Intent(PaintActivity.this, activity_view_colours.class);
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSearchView);
                    startActivity(mOpenViewMyColours);
                }
            });
        }

        for (int paintToolView : paintToolViews) {
            findViewById(paintToolView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTool(v);
                }
            });
        }

        alpha_animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        alpha_animator.setDuration(250);
        alpha_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = alpha_in ? ((float) animation.getAnimatedValue()) : (1.0f - ((float) animation.getAnimatedValue()));
                findViewById(R.id.colourise_area_list).setAlpha(alpha);
                findViewById(R.id.colourise_area_list).invalidate();
            }
        });
        alpha_animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mAreasAdapter.notifyDataSetChanged();
                    }
                });
                if (alpha_in) {
                    findViewById(R.id.colourise_area_list).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if (!alpha_in) {
                    findViewById(R.id.colourise_area_list).setVisibility(View.INVISIBLE);
                    alpha_in = true;
                } else {
                    alpha_in = false;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mAreasAdapter = new areas_adapter();
        ((ListView) findViewById(R.id.areas_listview)).setAdapter(mAreasAdapter);

        varButtonHandler.getButtonById(7).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                toggleToolbox();
                if (findViewById(R.id.colourise_area_list).getAlpha() == 0.0f && alpha_in) {
                    alpha_animator.start();
                } else if (findViewById(R.id.colourise_area_list).getAlpha() == 1.0f && !alpha_in) {
                    alpha_animator.start();
                }

            }

            @Override
            public boolean allowClick() {
                return true;
            }
        };
        ((TextView) findViewById(R.id.areas_header)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_title));
        ((TextView) findViewById(R.id.areas_done)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_close));

        findViewById(R.id.areas_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.colourise_area_list).getAlpha() == 0.0f && alpha_in) {
                    alpha_animator.start();
                } else if (findViewById(R.id.colourise_area_list).getAlpha() == 1.0f && !alpha_in) {
                    alpha_animator.start();
                }
            }
        });

        getWindowManager().getDefaultDisplay().getSize(mScreenSize);

        if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            mOut = ObjectAnimator.ofFloat(findViewById(R.id.toolbox), View.TRANSLATION_X, 0, view_utils.dpToPx(getActivity(), 250));
            mIn = ObjectAnimator.ofFloat(findViewById(R.id.toolbox), View.TRANSLATION_X, view_utils.dpToPx(getActivity(), 250), 0);
        } else {
            mOut = ObjectAnimator.ofFloat(findViewById(R.id.toolbox), View.TRANSLATION_X, 0, -view_utils.dpToPx(getActivity(), 250));
            mIn = ObjectAnimator.ofFloat(findViewById(R.id.toolbox), View.TRANSLATION_X, -view_utils.dpToPx(getActivity(), 250), 0);
        }

        mOut.setDuration(500);
        mIn.setDuration(500);

        ((ConstraintLayout.LayoutParams) findViewById(R.id.toolbox).getLayoutParams()).setMarginStart(mScreenSize.x);


        findViewById(R.id.button_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbox();
            }
        });

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view_utils.lockCurrentOrientation(getActivity());
                findViewById(R.id.loading_view).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                save();
                            }
                        });

                    }
                }, 500);

            }
        });

        varButtonHandler.getButtonById(1).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                toggleToolbox();
                if (SingletonModel.getCurrentCanvas().canRedo()) {
                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

                    if (!(SingletonModel.getCurrentCanvas().lastUndo() instanceof ChangeColorCommand || SingletonModel.getCurrentCanvas().lastUndo() instanceof ChangeColorsCommand)) {
                        undo_redo = true;
                    }
                    SingletonModel.getCurrentCanvas().redo();

                    setProgress();
                    refreshUndo();
                    if (SingletonModel.getCurrentCanvas().getActiveLayer() != null) {

                        varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                        varButtonHandler.getButtonById(8).setEnabled(true);
                        if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2) {
                            varButtonHandler.getButtonById(8).toggle(true);
                        } else {
                            varButtonHandler.getButtonById(8).toggle(false);
                        }
                    } else {
                        varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                        varButtonHandler.getButtonById(8).setEnabled(false);
                    }
                }
            }

            @Override
            public boolean allowClick() {
                return true;
            }
        };
        varButtonHandler.getButtonById(0).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                toggleToolbox();
                if (SingletonModel.getCurrentCanvas().canUndo()) {
                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                    if (!(SingletonModel.getCurrentCanvas().lastCommand() instanceof ChangeColorCommand || SingletonModel.getCurrentCanvas().lastCommand() instanceof ChangeColorsCommand)) {
                        undo_redo = true;
                    }
                    SingletonModel.getCurrentCanvas().undo();
                    setProgress();
                    refreshUndo();
                    if (SingletonModel.getCurrentCanvas().getActiveLayer() != null) {

                        varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                        varButtonHandler.getButtonById(8).setEnabled(true);
                        if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2) {
                            varButtonHandler.getButtonById(8).toggle(true);
                        } else {
                            varButtonHandler.getButtonById(8).toggle(false);
                        }
                    } else {
                        varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                        varButtonHandler.getButtonById(8).setEnabled(false);
                    }
                }
            }

            @Override
            public boolean allowClick() {
                return true;
            }
        };

        findViewById(R.id.button_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SingletonModel.getCurrentCanvas().canUndo()) {
                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                    if (!(SingletonModel.getCurrentCanvas().lastCommand() instanceof ChangeColorCommand || SingletonModel.getCurrentCanvas().lastCommand() instanceof ChangeColorsCommand)) {
                        undo_redo = true;
                    }
                    SingletonModel.getCurrentCanvas().undo();
                    setProgress();
                    refreshUndo();
                }
            }
        });

        findViewById(R.id.button_pan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaintModeEnabled = !PaintModeEnabled;
                if (!PaintModeEnabled) {
                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                    ((ImageButton) findViewById(R.id.button_pan)).setBackgroundResource(R.drawable.drawable_toolbox_icon_bg_blue);
                    ((ImageButton) findViewById(R.id.button_pan)).setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
                } else {
                    ((ImageButton) findViewById(R.id.button_pan)).setBackgroundResource(R.drawable.drawable_toolbox_icon_bg);
                    ((ImageButton) findViewById(R.id.button_pan)).setColorFilter(null);
                }
            }
        });

        setupPaintToolTray();
        toolTrayOut = true;
        canActuateToolTray = true;
        refreshUndo();


        SingletonModel.getCurrentCanvas().setOnRenderListener(new PaintCanvas.OnRenderFinishedListener() {
            @Override
            public void onRenderFinished() {

                view.setRendering(false);
                if (controller != null) {
                    controller.setInteracting(true);
                }
                view.invalidate();
            }

            @Override
            public void onSliceAnimation() {
                view.invalidate();
            }
        });


        mHorizontalListview = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview);
        mColAdapter = new adapter();
        mHeaderAdapter = new adapter_header();
        mHeaderAdapter.sortList();
        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAdapter(mHeaderAdapter);

        if (savedInstanceState == null || DataStore.get().mStoredColor == null) {
            if (savedInstanceState == null) {
                mCurrentColor = null;
            }
            getInitialColour();
            if (mCurrentColor == null) {
                mCurrentColor = new SpectrumColor(obj_colour.getEmptyColour());
            }
        }
        mHorizontalListview.setAdapter(mColAdapter);
        if (savedInstanceState != null) {
            // If the phone is in landscape, it won't handle this here
            if (!getResources().getBoolean(R.bool.isLandscape) || getResources().getBoolean(R.bool.isTablet)) {
                mCurrentColor = DataStore.get().mStoredColor;
                if (mCurrentColor == null) {
                    getInitialColour();
                }
                mCurrentHeader = lastSelectedHeader;
                mHeaderAdapter.sortList();
                mHeaderAdapter.notifyDataSetChanged();
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(lastSelectedHeader);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.e("Last Selected", "" + lastSelectedHeader);
                                    try {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().findViewByPosition(lastSelectedHeader).callOnClick();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    mColAdapter.mCols = new LinkedList<>(col_handler);
                                    col_handler = null;
                                    mColAdapter.mCurrentPalette = (obj_palette) mHeaderAdapter.mSortedList.get(mCurrentHeader);
                                    mColAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }, 100);
            }
        } else {
            DataStore.get().mStoredColor = null;
            mProjectTemp = new obj_project();
            if (lastSelectedHeader != 0) {


                mHeaderAdapter.sortList();
                mHeaderAdapter.notifyDataSetChanged();
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(lastSelectedHeader);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.e("Last Selected", "" + lastSelectedHeader);
                                    try {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().findViewByPosition(lastSelectedHeader).callOnClick();
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    mColAdapter.mCols = new LinkedList<>(col_handler);
                                    col_handler = null;

                                    mColAdapter.mCurrentPalette = (obj_palette) mHeaderAdapter.mSortedList.get(mCurrentHeader);
                                    mColAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                }, 100);
            }
        }
        if (savedInstanceState != null) {
            if (getResources().getBoolean(R.bool.isLandscape) && !getResources().getBoolean(R.bool.isTablet)) {
                if (SingletonModel.getImageGestureController() == null) {
                    SingletonModel.setImageGestureController(controller);
                }
                SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), 0, false));
                skip_init = 1;

                current_int_tool = savedInstanceState.getInt("tool", -1);
                current_int_erase = savedInstanceState.getInt("erase", 0);
            } else {
                if (savedInstanceState.getInt("tool", -1) != -1) {
                    switch (savedInstanceState.getInt("tool")) {
                        case 0:
                            SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), 0, false));
                            current_tool = R.id.button_magic;
                            ((ImageButton) findViewById(R.id.button_magic)).setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
                            ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                            current_int_tool = 0;
                            break;
                        case 1:
                            SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), 1, false));
                            current_tool = R.id.button_brush;
                            ((ImageButton) findViewById(R.id.button_magic)).setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
                            ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                            current_int_tool = 1;
                            break;
                        case 2:
                            SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), 2, false));
                            current_tool = R.id.colourise_button_poly;
                            ((ImageButton) findViewById(R.id.button_magic)).setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
                            varButtonHandler.getButtonById(4).toggle(true);
                            current_int_tool = 2;
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ((ImageView) findViewById(R.id.poly_header)).getLayoutParams();
                            params.height = view_utils.dpToPx(getActivity(), 48);
                            findViewById(R.id.poly_header).setLayoutParams(params);
                            findViewById(R.id.poly_header).invalidate();
                            mOpen = true;
                            break;
                        case 3:
                            SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), 3, false));
                            current_tool = R.id.colourise_button_slice;
                            ((ImageButton) findViewById(R.id.button_magic)).setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
                            varButtonHandler.getButtonById(5).toggle(true);
                            current_int_tool = 3;
                            break;
                        default:
                            break;
                    }
                }
                if (savedInstanceState.getInt("erase", -1) != -1) {
                    if (savedInstanceState.getInt("erase") == 1) {
                        SingletonModel.getCurrentToolButtonStrategy().selectErase();
                        varButtonHandler.getButtonById(6).toggle(true);
                        current_int_erase = 1;
                    }
                }
            }
        } else {
            current_int_tool = -1;
        }

        String group_test;

        if (DataStore.get().mEndUserLoadProject != null) {
            group_test = DataStore.get().mEndUserLoadImage.mImageGroup;
        } else {
            group_test = DataStore.get().gSetLastGroup();
        }
        if (group_test.equals("i")) {

            if (!(Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst()) {
                if (!(currentTool instanceof BrushTool)) {
                    findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
                }
            } else if (!(currentTool instanceof MagicTool)) {
                findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
            }
        } else {
            if (!(Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond()) {
                if (!(currentTool instanceof BrushTool)) {
                    findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
                }
            } else if (!(currentTool instanceof MagicTool)) {
                findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
            }
        }

        if (!getResources().getBoolean(R.bool.isLandscape) || getResources().getBoolean(R.bool.isTablet)) {
            boolean mTexture = false;
            for (PaintLayer obj : SingletonModel.getCurrentCanvas().paintLayerChain
                    ) {
                if (obj.getColor().mColour.isTexture()) {

                    findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
                    mTexture = true;
                }
            }
            if (!mTexture) {
                findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
            }
        }

    }

}
