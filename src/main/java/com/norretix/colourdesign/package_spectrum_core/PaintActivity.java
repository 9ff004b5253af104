/*
 * Drives the photo-painting screen. It builds the toolbox and the palette header and colour-chip
 * strips, fits the image into a PaintCanvasView, and turns gestures from an ImageGestureController
 * into Commands that run on the shared PaintCanvas held by SingletonModel. The touch callbacks
 * (onDown, onDrag, onRelease, onTouch) ask the current Tool for a command, execute it and mark the
 * view as rendering. The model then calls complete() to show the floating colour cell and refresh
 * the toolbox. Much of the state is static or lives in SingletonModel and DataStore, so each exit
 * path (back, save, destination result) tears that state down in the same order before finishing.
 * setupDisplay has to wait for the first layout because it sizes the drawing sheet from the view's
 * measured dimensions.
 */
package com.norretix.colourdesign.package_spectrum_core;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ToolboxButtonHandler;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_activities.activity_extended_fragment_temp_holder;
import com.norretix.colourdesign.package_activities.activity_fragment_temp_holder;
import com.norretix.colourdesign.package_activities.package_fragments.activity_view_colours;
import com.norretix.colourdesign.package_activities.package_fragments.activity_view_palettes;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_choose_destination;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_custom_views.custom_view_toolbox_button;
import com.norretix.colourdesign.package_custom_views.custom_view_toolbox_button_code;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_callbacks;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_online_project_handler;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.BrushStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PolygonStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.StrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.DrawableToolButtonStrategy;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessedForPaintingListener;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ToolButtonStrategy;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeAlgCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorsCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeScaleCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.SelectAreaCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.StrokeCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.UnlinkCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.BrushTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.MagicTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.PolyTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.ColorCircleDrawableView;
import com.norretix.colourdesign.package_spectrum_core.subpackage_views.PaintCanvasView;
import com.norretix.colourdesign.package_utils.cell_utils;
import com.norretix.colourdesign.package_utils.view_utils;
import com.norretix.colourdesign.package_utils.xml_utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Implements the gesture, update, texture sizing, texture resizing and render-complete callbacks
 * itself. onCreate registers this instance with SingletonModel as mCallback, mResizeCallback,
 * mRenderComp and mAct so the model can call back into the live screen, and every exit path sets
 * those fields back to null.
 */
public class PaintActivity extends Activity
        implements ImageGestureController.InteractionListener,
        UpdateListener, texture_sizing_callback, texture_resizing_callback,
        rendering_complete{

    /****************************************************************
     * Init Values
     ****************************************************************/

    private final static String TAG = "PaintActivity";

    /**
     * Copy of the colour strip's chip list, taken in onSaveInstanceState. It is static so it
     * survives the activity being recreated. A delayed runnable in onCreate copies it back into
     * the colour adapter and then sets it to null so it is not applied twice.
     */
    private static LinkedList<obj_colour> col_handler;

    /**
     * Spinner dialog created in setupDisplay. configChanged calls hide on it, so it must exist
     * before a wall-detection change finishes processing.
     */
    public ProgressDialog progress;
    /**
     * Colour that taps and strokes paint with. It is static, so it outlives a single activity;
     * onCreate sets it to null on a fresh start. While its id is "DEFAULT" and paint mode is on,
     * the touch handlers return before painting.
     */
    protected static SpectrumColor mCurrentColor;
    /**
     * Colour whose matches fill the "matching" palette. It is set whenever a chip outside that
     * palette is tapped, and it is read by sortList and by the colour adapter's getCount.
     */
    protected SpectrumColor mMatchingColor;

    public Activity thisAct = this;

    /**
     * On-screen rectangle the image is drawn into, computed by determineDrawPosition. setupDisplay
     * computes it and a double tap recomputes it.
     */
    private RectF sheet;

    /**
     * Adapters for the colour chip strip, the palette header strip and the area-name list. The
     * header adapter's sorted list decides which palette the colour adapter shows.
     */
    private adapter mColAdapter;
    private adapter_header mHeaderAdapter;
    private areas_adapter mAreasAdapter;
    /**
     * Position in areas_adapter.layers of the cell whose rename or unlink dialogue is open. The
     * dialogue listeners read it after the user answers.
     */
    private int mAreaSelected = 0;

    /**
     * Header position chosen last. It is written to the saved state as "last", and the delayed
     * runnables click the visible child whose tag equals it.
     */
    private int lastSelectedHeader = 0;

    /**
     * Paint layer index chosen for texture resizing by __resize_init. __finish divides the scaled
     * rectangle by this layer's rectangle to get the new scale.
     */
    private int selectedHotspot = -1;
    /**
     * Id of the palette shown before the all-colour-collections header opened its separate screen.
     * It is static, and onResume reselects that palette when the screen returns with no
     * collections chosen.
     */
    private static String last_palette;

    /**
     * Header position of the "matching" palette, written by sortList. A value of -1 makes
     * gotoMatching log and return at once.
     */
    private int mMatchingIndex = -1;

    /**
     * Gesture controller over the paint view. setupDisplay builds it and a double tap builds it
     * again; controllerNull detaches and drops it on teardown.
     */
    private ImageGestureController controller;

    /**
     * Set to 1 when the texture-scale button was visible at save time, and stored in the bundle as
     * "scale". onCreate then shows the button again outside landscape.
     */
    private int showScale = 0;

    /**
     * Set to 1 when a landscape phone restores state. setupDisplay then does not install its
     * default tool strategy over the one onCreate has already set.
     */
    private int skip_init = 0;

    /**
     * Owner of the ten toolbox buttons built in onCreate. Handlers reach them by the ids 0 to 9
     * passed to getButtonById.
     */
    private ToolboxButtonHandler varButtonHandler;

    /**
     * Fade animators for the tap hint, the floating colour cell and the help overlay. The overlay
     * and floating-cell animators are rebuilt on each use; the tap-hint animators are built once
     * on first need.
     */
    private ObjectAnimator ExtraTapAlphaIn;
    private ObjectAnimator ExtraTapAlphaOut;
    private ObjectAnimator FloatingCellAnim;
    private ObjectAnimator OverlayAlphaAnim;
    private ObjectAnimator OverlayAlphaAnimIn;
    /**
     * Slide the toolbox along the X axis. Both are built near the end of onCreate, with a
     * direction that depends on RTL.
     */
    private ObjectAnimator mIn;
    private ObjectAnimator mOut;

    /**
     * alphaAnim fades the palette strips as the toolbox toggles, alpha_animator fades the area
     * list in or out, and mPanAnimator fades the strips against PaintModeEnabled.
     */
    private ValueAnimator alphaAnim;
    private ValueAnimator alpha_animator;
    private ValueAnimator mPanAnimator;

    /**
     * Border overlay of the chip marked as selected. It is hidden when another chip is tapped, so
     * only one border shows at a time.
     */
    private ImageView mBorderLast;
    private custom_view_horizontal_listview mHorizontalListview;
    private View mToastView;
    /**
     * Header label currently drawn in full white. It is reset to the dimmed colour before another
     * header is highlighted.
     */
    private TextView mLastTapped = null;

    /**
     * Header position of the synthetic search-results palette. sortList and onResume set it, and
     * the search button scrolls to it.
     */
    private int mSearchHeaderIndex;
    /**
     * Header position that the floating cell's click handler scrolls to and then clicks after a
     * delay.
     */
    private int mSelectedIndex;
    /**
     * Width of the strip being scrolled. It is used with itemwidth and startx to centre a tapped
     * header or chip with smoothScrollToPosition.
     */
    private int width;
    private int mCurrentHeader = 0;
    private int mAdapScroller = -1;

    /**
     * Display size in pixels, filled in onCreate. It keeps the floating cell on screen and sizes
     * header cells at three quarters of the width.
     */
    private Point mScreenSize = new Point();

    /**
     * Image-space point of the latest press, stored by onDown.
     */
    private org.opencv.core.Point onDownPoint = null;

    //Palette Selected
    private ArrayList<String> mPaletteIds = new ArrayList<>();
    /**
     * Parallel lists rebuilt by sortList: the palette id at each header position, and that
     * position itself. Looking an id up in the first list gives an index into the second, which is
     * the header position to scroll to.
     */
    private ArrayList<Integer> mPaletteIndexs = new ArrayList<>();

    /**
     * Set when the all-colour-collections screen is opened from a header. onResume checks it once
     * and then clears it.
     */
    private static boolean allcoloured = false;

    /**
     * True once the loaded project's layers have been read, so setupDisplay does not load them
     * twice. It is also saved across recreation.
     */
    private boolean loaded = false;
    /**
     * Cleared at the end of setupDisplay, so the first-time tool default and the project loading
     * run only on its first call.
     */
    private boolean first_load = true;

    /**
     * scroll_level is the header position that onResume reselects. col_scroll_level is the chip
     * position scrollToSecondary scrolls to, and -1 means do not scroll.
     */
    private int scroll_level = -1;
    private int col_scroll_level = -1;

    /**
     * Whether magic was the last paint tool chosen. When erasing is switched off, selectTool
     * returns to magic if this is true.
     */
    private boolean magicWasSelected = true;

	// tool to use
    public Tool currentTool;

    /**
     * Project that save fills with the painted image before handing it to a store or to the
     * destination screen. It is static and is replaced with a new one on a fresh start.
     */
    public static obj_project mProjectTemp = new obj_project();

    //Check booleans
	public static boolean  PaintModeEnabled = true,
            OriginalModeEnabled = false;

	/**
	 * Reset to 0.05 in onCreate and again in configChanged.
	 */
	public float brushSize;

    /**
     * Set in onCreate when the image group allows all colours. sortList then adds a search-results
     * header right after each "all" palette.
     */
    private boolean add_search_palette = false;

    /**
     * Static handle to the live activity as an UpdateListener. Every exit path sets it back to
     * null.
     */
    public static UpdateListener mUpdateListener;

    /**
     * Image point of the last press. It is kept even when no colour has been chosen yet and the
     * press paints nothing.
     */
    public static org.opencv.core.Point mAwaitPoint;

    /**
     * View ids of the five tool buttons. onCreate gives each one a click listener that calls
     * selectTool.
     */
    public int[] paintToolViews = new int[]{
            R.id.button_magic,
            R.id.button_brush,
            R.id.colourise_button_poly,
            R.id.colourise_button_slice,
            R.id.colourise_button_erase
    };

    /**
     * View id of the highlighted tool button. Magic and brush show the highlight as a blue colour
     * filter, the other tools as a background, so the highlight is cleared the same way it was
     * drawn.
     */
    private int current_tool = paintToolViews[0];

    /**
     * Tool index: 0 magic, 1 brush, 2 polygon, 3 slice, -1 none yet. It goes into the saved state
     * as "tool", and the restore switch in onCreate uses the same values.
     */
    private int current_int_tool = 0;
    /**
     * 1 while erasing, 0 otherwise. It is saved as "erase" and restored on top of the restored
     * tool.
     */
    private int current_int_erase = 0;

	/**
	 * Numbering that matches the toolbox handler ids used with getButtonById, from undo at 0 to
	 * help at 9.
	 */
	private static final int TOOL_UNDO = 0, TOOL_REDO = 1, TOOL_ORIGINAL = 2, TOOL_RESET = 3, TOOL_POLY = 4,
            TOOL_SLICE = 5, TOOL_ERASE = 6, TOOL_LAYERS = 7, TOOL_MODE = 8, TOOL_HELP = 9;

	/**
	 * Set when save starts. onResume then removes the image that save appended to mProjectTemp, so
	 * a save that comes back here without finishing does not leave a stale image in the project.
	 */
	private boolean save_pressed = false;

	// index of the hotspot touched on press
	public int hotspotIndex = -1;

	// true if the press started on a hotspot
	public boolean hotspotOnDown = false;
	// true if popup menu is currently open
	public boolean popupOpen = false;

	/**
	 * Width of the tapped item, its X offset and its position, shared with the runnable that
	 * smooth-scrolls the strip.
	 */
	private int itemwidth,startx,itemposition;

	/**
	 * True while the polygon header is expanded to 48dp. poly_updated only changes the done and
	 * undo buttons while it is true.
	 */
	private boolean mOpen = false;

	/**
	 * Toolbox state. toggleToolbox flips it after starting the slide and fade animators.
	 */
	private boolean mToolboxOpened = false;
	/**
	 * Whether to show the tap-to-remove hint once the display has been set up.
	 */
	private boolean show_ttr = false;
	/**
	 * Set before an undo or redo whose command is not a colour change. complete() then skips the
	 * floating colour cell once and clears the flag.
	 */
	private boolean undo_redo = false;
	/**
	 * Direction of the next area-list fade: true fades in, false fades out. It flips at the end of
	 * each run.
	 */
	private boolean alpha_in = true;
	/**
	 * True when onCreate received saved state. setupDisplay then skips the group-based tool setup.
	 */
	private boolean returning = false;

	/**
	 * Tool-tray flags. onCreate and configChanged set both to true.
	 */
	public boolean canActuateToolTray, toolTrayOut;

    /**
     * Set on recreation. The first header click that re-selects the current palette then clears it
     * instead of reopening the all-collections screen.
     */
    private boolean screenReloaded = false;

    /**
     * Builds the whole screen before layout: the toolbox buttons and their handlers, the
     * animators, the RTL mirroring and the SingletonModel hooks. It then restores or initialises
     * the selected palette, colour and tool. Work that needs view sizes is left to setupDisplay
     * through a one-shot layout listener, and a non-null savedInstanceState switches most branches
     * to restore mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // returning lets setupDisplay skip the magic-flag tool setup when the activity is
        // recreated.
        if (savedInstanceState != null) {
            returning = true;
        }
        brushSize = 0.05f;
        // Gets the shared model before any of its static state is used below.
        SingletonModel.getInstance(this);
        setContentView(R.layout.spectrum_layout_activity_paint);

        // Fills the model's own screen-size point from the default display.
        getWindowManager().getDefaultDisplay().getSize(SingletonModel.mScreenSize);


        // Removes buttons that an earlier handler added, so the toolbox is not filled twice.
        if (varButtonHandler != null) {
            for (View button : varButtonHandler.getAllViews()
                    ) {
                ((ConstraintLayout) findViewById(R.id.toolbox)).removeView(button);
            }
        }

        // Buttons are added in id order 0 to 9. The grey lines split them into history (0 to 3),
        // drawing tools (4 to 6) and areas, mode and help (7 to 9).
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

        // Second toggle states. Original switches to the unpainted icon; polygon and slice keep
        // their icons; erase gets its off label and blue tint; button 8 gets the double-mode icon
        // and the "on" label.
        varButtonHandler.getButtonById(2).addToggleState(false, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_original_text), R.drawable.images_colourise_unpainted_icon, null);

        varButtonHandler.getButtonById(4).addToggleState(null, R.drawable.images_colourise_poly_icon,null);
        varButtonHandler.getButtonById(5).addToggleState(null, R.drawable.images_colourise_slice_icon, null);
        varButtonHandler.getButtonById(6).addToggleState(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_erase_off),R.drawable.spectrum_images_eraser, getResources().getColor(R.color.norretixBlue));

        varButtonHandler.getButtonById(8).addToggleState(false, DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_algx_on), R.drawable.images_new_icon_paint_mode_double, null);
        // The algorithm toggle stays hidden and disabled until a layer is active. Slice is hidden
        // outright.
        varButtonHandler.getButtonById(8).setVisibility(View.GONE);
        varButtonHandler.getButtonById(8).setEnabled(false);
        varButtonHandler.getButtonById(5).setVisibility(View.GONE);

        // Polygon selects its tool, then untoggles the other toggle buttons, keeping ids 2, 8, 6
        // and 4.
        varButtonHandler.getButtonById(4).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                selectTool(findViewById(R.id.colourise_button_poly));
                varButtonHandler.toggleOffExcluding(2, 8, 6, 4);
            }

            // Tapping polygon while it is already on only turns erase off, and only when erase is
            // on. Returning false then stops the tap from toggling polygon itself.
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

        // Slice mirrors polygon: it selects its tool, untoggles the rest, and refuses a tap while
        // it is already on.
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

        // Erase is always clickable, because selectTool switches erasing on or off on each tap.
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

        // Restore path. The values come from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            screenReloaded = true;
            magicWasSelected = savedInstanceState.getBoolean("wasmagic");
            loaded = savedInstanceState.getBoolean("loaded");

            // The current header and the last-selected header both take the saved header position.
            mCurrentHeader = lastSelectedHeader = savedInstanceState.getInt("last");
            Log.e("Saved Selected", "" + lastSelectedHeader);

            // Portrait or tablet only, and only with an active layer: the palette strips are shown
            // and the algorithm toggle enabled. The toggle is switched on when that layer uses
            // ALT2.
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

            // The texture-scale button comes back only when it was visible at save time, and only
            // outside landscape.
            if (savedInstanceState.getInt("scale") == 1) {
                // Only when not in landscape.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
                }
            }
            // The tap hint never reappears after recreation.
            findViewById(R.id.tap_to_remove).setVisibility(View.GONE);
        } else {
            // Fresh start: clears leftover collection, palette and search state from an earlier
            // painting session.
            DataStore.get().mAllColorCollections.clear();
            last_palette = null;
            activity_view_colours.clearSearched();
            activity_view_palettes.clearSearched();
            // Because && binds tighter than ||, the hint shows when the first-run flag is already
            // cleared, or on a landscape phone that is not a tablet.
            if (!DataStore.get().mFirstAppRunEndUser || getResources().getBoolean(R.bool.isLandscape) && !getResources().getBoolean(R.bool.isTablet)) {
                show_ttr = true;
            }
        }
        ((TextView) findViewById(R.id.tap_text)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_user_tap_area_message_two));

        // The hint fades out 200ms after a touch. The animator is built on the first touch, and a
        // fade that has already started is not restarted. Returning false lets the touch reach the
        // views below.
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

        // Swallows all touches so the canvas cannot be used while wall detection reprocesses the
        // image.
        findViewById(R.id.area_load_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The model reports the polygon point count. Done and undo appear only with at least one
        // point, and only while the polygon header is open.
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

            // When undo removes the last point, only the done button hides.
            @Override
            public void undoBackedToNothing() {
                findViewById(R.id.paint_button_poly_done).setVisibility(View.INVISIBLE);
            }
        });

        // Switches the active stroke layer between ALT2 (toggle on) and ALT2e (toggle off) through
        // an undoable ChangeAlgCommand. The view is marked as rendering before the command runs. A
        // tap into the state the layer already has returns without closing the toolbox.
        varButtonHandler.getButtonById(8).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {

                // Only stroke layers change algorithm; for other layers the tap does nothing and
                // the toolbox stays open.
                if (SingletonModel.getCurrentCanvas().getActiveLayer() instanceof StrokePaintLayer) {
                    if (toggle_state) {
                        if (((StrokePaintLayer) SingletonModel.getCurrentCanvas().getActiveLayer()).mAlgX == HS3Render.render_config.ALT2) {
                            return;
                        } else {
                            // The command carries the current and target algorithms, here ALT2e to
                            // ALT2.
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

            // Clicks are refused while a render is in progress, so two algorithm changes cannot
            // overlap.
            @Override
            public boolean allowClick() {
                return !((PaintCanvasView) findViewById(R.id.paint_view)).isRendering();
            }
        };

        // RTL mirrors the root, header strip and toolbox, swaps the backgrounds of the segmented
        // option buttons, and gives the undo and redo buttons each other's icons.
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
        // Inflated once here with the localised rotate hint.
        mToastView = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_custom_rotate_toast, null);
        ((TextView) mToastView.findViewById(R.id.string_label)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_rotate_to_see_full));

        // The model calls back into this activity through these static fields. Every exit path
        // sets them back to null so the finished activity is not reached.
        SingletonModel.mBin = (ImageView) findViewById(R.id.slice_bin);
        SingletonModel.mAct = this;
        mUpdateListener = this;


        SingletonModel.setSeekbarAndTextView((SeekBar) findViewById(R.id.seekBar), ((TextView) findViewById(R.id.seekBarHeader)));
        ((TextView) findViewById(R.id.seekBarHeader)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_adjust_to_metre_in_photo));
        ((TextView) findViewById(R.id.chooseAreaHeader)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_select_area_to_resize));
        SingletonModel.mCallback = this;

        SingletonModel.mResizeCallback = this;
        SingletonModel.mRenderComp = this;


        // Cancel normally acts as back. The sizing modes replace this listener and put it back
        // when they end.
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The toolbox consumes every touch so it does not fall through to the canvas underneath.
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


        // The value runs from 1 to 0 over 500ms. With the toolbox closed, alpha is 1 minus the
        // value, so the strips fade in; with it open, alpha is the value, so they fade out. At
        // value 0.25 the first gives 0.75 and the second 0.25.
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

        // When mToolboxOpened is true at start, the strips are shown (the search button only for
        // groups that allow all colours) and the dismiss layer hidden. When it is true at end, the
        // strips are hidden and the dismiss layer shown; a touch on that layer closes the toolbox.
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

        // Enters choose-area mode, where onTouch waits for a tap on a textured area before
        // resizing starts.
        findViewById(R.id.area_scale_reset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                __resising_choosing_init();
            }
        });

        // Only ACTION_DOWN is consumed, and it closes the toolbox.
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

        // Consumes touches so the area list does not pass them to the canvas.
        findViewById(R.id.colourise_area_list).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        // The image group comes from the loaded image when a project is being edited, and
        // otherwise from the last group used.
        String group;


        if (DataStore.get().mEndUserLoadProject != null) {

            group = DataStore.get().mEndUserLoadImage.mImageGroup;
        } else {

            group = DataStore.get().gSetLastGroup();
        }
        // Groups that allow all colours get the search-results header. Other groups lose the
        // search button and the header strip's start padding.
        if (DataStore.get().getPaletteGroupStore().getGroup(group).mAllAllowed) {
            add_search_palette = true;
        } else {
            // A failure while hiding the search button is ignored.
            try {
                findViewById(R.id.button_search).setVisibility(View.GONE);
            } catch (Exception e) {

            }
            findViewById(R.id.horizontal_listview_headers).setPaddingRelative(0, findViewById(R.id.horizontal_listview_headers).getPaddingTop(), findViewById(R.id.horizontal_listview_headers).getPaddingRight(), findViewById(R.id.horizontal_listview_headers).getPaddingBottom());
        }

        // Reset asks for confirmation. Option 0 (yes) resets the canvas, refreshes undo, hides the
        // floating cell, and reselects magic, or brush when magic is hidden. It passes false so
        // the toolbox is not toggled again.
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
                            // Clears every layer. undo and redo availability is refreshed right
                            // after.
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

        // Fades the palette strips against PaintModeEnabled over 500ms, using the same 1-to-0
        // value as alphaAnim.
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

        // At start, the strips are shown only in paint mode, outside original mode and with the
        // toolbox closed. At end, they are hidden only in pan mode outside original mode.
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
        // Flips the static original flag and clears the polygon points when original mode turns
        // on. It then re-renders the canvas on a worker thread. The button stays unclickable until
        // the UI thread has redrawn the view and cleared the rendering flag.
        varButtonHandler.getButtonById(2).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                findViewById(R.id.button_toolbox_original).setClickable(false);
                OriginalModeEnabled = !OriginalModeEnabled;
                if (OriginalModeEnabled) {
                    if (SingletonModel.getCurrentToolButtonStrategy().getCurrentTool() instanceof PolyTool) {
                        ((PolyTool) SingletonModel.getCurrentToolButtonStrategy().getCurrentTool()).clearPoints();
                    }
                    // A tool background marks original mode as on; turning it off clears the
                    // background in both paint and pan mode.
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
                // render() runs off the UI thread; the view updates are posted back to it.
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

            // Taps are refused during a render, so two render threads cannot start.
            @Override
            public boolean allowClick() {
                return !((PaintCanvasView) findViewById(R.id.paint_view)).getRendering();
            }
        };
        // setupDisplay needs measured view sizes, so it waits for the first global layout. The
        // listener unregisters itself first, so setupDisplay runs once.
        PaintCanvasView view = (PaintCanvasView) findViewById(R.id.paint_view);
        // Set up the display once the view has been laid out
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                findViewById(R.id.paint_view).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setupDisplay();
            }
        });
        // The search button opens the colour search screen only in portrait or on tablets.
        if (!getResources().getBoolean(R.bool.isLandscape) || getResources().getBoolean(R.bool.isTablet)) {
            findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The header strip is scrolled to the results header before the search screen
                    // opens, so that header is in view on return.
                    Intent mOpenViewMyColours = new Intent(PaintActivity.this, activity_view_colours.class);
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mSearchHeaderIndex);
                    startActivity(mOpenViewMyColours);
                }
            });
        }

        // The magic, brush, polygon, slice and erase views all go through selectTool.
        for (int paintToolView : paintToolViews) {
            findViewById(paintToolView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTool(v);
                }
            });
        }

        // Fades the area list over 250ms, in or out according to alpha_in.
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
        // At start, the list data is refreshed and, when fading in, the list is made visible. At
        // end, a fade-out hides it. alpha_in then flips, so the next run goes the other way.
        alpha_animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The refresh is posted to the UI thread; the adapter recounts layers when
                        // the list redraws.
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
        // Created here because button 7's handler and the alpha_animator listener both use it.
        mAreasAdapter = new areas_adapter();
        ((ListView) findViewById(R.id.areas_listview)).setAdapter(mAreasAdapter);

        // Closes the toolbox. The fade starts only when the list is fully at the state alpha_in
        // expects (alpha 0 before fading in, 1 before fading out), so taps during a fade are
        // ignored.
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

        // Done uses the same check, so it only fades out a list that is fully shown.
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

        // Activity-level copy of the display size, used for clamping and header widths.
        getWindowManager().getDefaultDisplay().getSize(mScreenSize);

        // mOut shifts the toolbox 250dp toward the start edge and mIn shifts it back to zero. RTL
        // uses the opposite sign.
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


        // The toolbox handle toggles the toolbox open or closed.
        findViewById(R.id.button_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbox();
            }
        });

        // Save locks the orientation, shows a loading view that swallows touches, and runs save()
        // half a second later on the UI thread.
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The orientation stays locked while saving. onActivityResult unlocks it when the
                // destination picker is left without a result.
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

        // Closes the toolbox and, when redo is possible, redoes and refreshes. undo_redo is set
        // unless the redone command is a colour change, so complete() does not pop the floating
        // cell for a replayed stroke. The algorithm toggle then follows the active layer.
        varButtonHandler.getButtonById(1).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public void onClick(View view, boolean toggle_state) {
                toggleToolbox();
                if (SingletonModel.getCurrentCanvas().canRedo()) {
                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

                    // lastUndo is the command about to be redone.
                    if (!(SingletonModel.getCurrentCanvas().lastUndo() instanceof ChangeColorCommand || SingletonModel.getCurrentCanvas().lastUndo() instanceof ChangeColorsCommand)) {
                        undo_redo = true;
                    }
                    SingletonModel.getCurrentCanvas().redo();

                    // Marks the view as rendering until the canvas reports that the render has
                    // finished.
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
        // Undo mirrors redo, checking lastCommand, which is the command about to be undone.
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

        // The on-screen undo button undoes without touching the toolbox or the algorithm toggle.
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

        // Pan toggles PaintModeEnabled. While it is false, touches do not paint and the button is
        // tinted white on blue.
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

        // Fills the tool tray labels and initialises the tool strategy, sets the tray flags, and
        // dims undo and redo to match the canvas.
        setupPaintToolTray();
        toolTrayOut = true;
        canActuateToolTray = true;
        refreshUndo();


        // When a render finishes, the view leaves its rendering state, the controller is allowed
        // to interact again and the view redraws.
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


        // sortList must fill the header list before the headers are attached and before
        // getInitialColour reads it.
        mHorizontalListview = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview);
        mColAdapter = new adapter();
        mHeaderAdapter = new adapter_header();
        mHeaderAdapter.sortList();
        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).setAdapter(mHeaderAdapter);

        // A fresh start, or a restore with no stored colour, chooses a starting colour. The empty
        // colour is the fallback when every palette is empty.
        if (savedInstanceState == null || DataStore.get().mStoredColor == null) {
            if (savedInstanceState == null) {
                // A static colour left over from an earlier screen is discarded on a fresh start.
                mCurrentColor = null;
            }
            getInitialColour();
            if (mCurrentColor == null) {
                mCurrentColor = new SpectrumColor(obj_colour.getEmptyColour());
            }
        }
        mHorizontalListview.setAdapter(mColAdapter);
        // Restore on portrait or tablet: takes the stored colour, rebuilds the headers, and after
        // 100ms clicks the saved header and puts back the saved chip list.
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
                // The delay gives the header strip time to lay out the scrolled-to child. A
                // missing child throws and is logged, as is any other failure while restoring the
                // list.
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
                                    // A copy of the saved list is used and the static field
                                    // emptied, so it is not applied again.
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
            // Fresh start: the stored colour is dropped and a new temporary project begins. When
            // getInitialColour chose a header other than 0, that header is scrolled to and clicked
            // after 100ms.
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
        // Tool restore. A landscape phone installs a magic strategy and only records the saved
        // tool and erase values. Other devices let the saved tool index pick the strategy, the
        // highlight and, for polygon, the expanded header.
        if (savedInstanceState != null) {
            if (getResources().getBoolean(R.bool.isLandscape) && !getResources().getBoolean(R.bool.isTablet)) {
                // The model's controller is set from the field only when the model has none.
                if (SingletonModel.getImageGestureController() == null) {
                    SingletonModel.setImageGestureController(controller);
                }
                SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), 0, false));
                skip_init = 1;

                current_int_tool = savedInstanceState.getInt("tool", -1);
                current_int_erase = savedInstanceState.getInt("erase", 0);
            } else {
                // The case values follow current_int_tool: 0 magic, 1 brush, 2 polygon, 3 slice.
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
                            // Polygon restore also expands the header to 48dp and sets mOpen, so
                            // point updates show the done and undo buttons.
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
                // Erase is switched back on over the restored tool when it was on at save time.
                if (savedInstanceState.getInt("erase", -1) != -1) {
                    if (savedInstanceState.getInt("erase") == 1) {
                        SingletonModel.getCurrentToolButtonStrategy().selectErase();
                        varButtonHandler.getButtonById(6).toggle(true);
                        current_int_erase = 1;
                    }
                }
            }
        } else {
            // -1 tells setupDisplay to install its default tool after the first layout.
            current_int_tool = -1;
        }

        String group_test;

        // Hides the texture-scale button unless the current tool is the one the group's magic flag
        // allows: brush when magic is off, magic when it is on. Group "i" reads the first flag and
        // other groups read the second.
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

        // In portrait or on tablets, the button is shown when any layer's colour is a texture and
        // hidden otherwise.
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

	/**
	 * Detaches both listeners before dropping the controller, so it stops calling into this
	 * activity.
	 */
	private void controllerNull()
	{
		if (controller != null)
		{
			controller.setInteractionListener(null);
			controller.setManipulationListener(null);
			controller = null;
		}
	}

	/**
	 * Picks a starting colour and header. With a loaded image that has areas, it takes the last
	 * area's colour and the first palette containing it. Otherwise it walks the headers in order
	 * and takes the first colour of the first palette that has one. In both cases i ends one past
	 * the chosen header, or at the list size when no palette matched in the first case, so
	 * scrolling to i - 1 shows the chosen header or the last one.
	 */
	private void getInitialColour()
	{
		// The header list must be current before it is searched.
		mHeaderAdapter.sortList();

		int i = 0;
		if (DataStore.get().mEndUserLoadImage != null
				&& !DataStore.get().mEndUserLoadImage.mAreas.isEmpty())
		{

			mCurrentColor =
					new SpectrumColor(
							DataStore.get().mEndUserLoadImage.mAreas
									.get(DataStore.get().mEndUserLoadImage.mAreas.size() - 1)
									.getColour());

			for (obj_palette colItem : mHeaderAdapter.mSortedList)
			{
				if (colItem.getColours().contains(mCurrentColor.mColour))
				{
					mColAdapter.mCurrentPalette = mHeaderAdapter.mSortedList.get(i);
					mCurrentHeader = i;
					lastSelectedHeader = mCurrentHeader;
					mColAdapter.notifyDataSetChanged();
					i += 1;
					break;
				}
				i += 1;
			}
		} else
		{
			i = 0;
			// Loops until a colour is found. Running past the end of the list breaks out with
			// mCurrentColor still null, and onCreate then falls back to the empty colour.
			while (mCurrentColor == null)
			{
				try
				{
					try
					{
						obj_palette palette = mHeaderAdapter.mSortedList.get(i);
					} catch (
							IndexOutOfBoundsException e)
					{
						break;
					}

					try
					{
						// An empty palette throws IndexOutOfBounds and is skipped; a null list
						// throws NullPointerException, which the outer catch skips.
						if (mHeaderAdapter.mSortedList.get(i).getColours().get(0) != null)
						{
							mCurrentColor = new SpectrumColor(
									mHeaderAdapter.mSortedList.get(i).getColours().get(0));

							lastSelectedHeader = i;
							mColAdapter.mCurrentPalette = mHeaderAdapter.mSortedList
									.get(i);
							mCurrentHeader = i;
							mColAdapter.notifyDataSetChanged();
						}
					} catch (IndexOutOfBoundsException e)
					{
						//Do nothing we will get one eventually.
					}
				} catch (NullPointerException mNullErro)
				{
					//Do nothing we will get one eventually.
				}
				i += 1;
			}
		}
		// Example: palettes 0 and 1 empty and palette 2 filled give i = 3 here, so header 2 is
		// shown.
		if (mCurrentColor != null)
		{
			custom_view_horizontal_listview horizontalListView = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers);
			horizontalListView.scrollToPosition(i - 1);
		}
	}

	/**
	 * Names the temporary project and stamps its created and modified times with the current epoch
	 * milliseconds, as text.
	 */
	private void instantiateProject()
	{
		mProjectTemp.mProjectName = "Temp Project";

		mProjectTemp.mCreated = "" + System.currentTimeMillis();
		mProjectTemp.mModified = "" + System.currentTimeMillis();

		Log.e("TAG", "TAG");
	}

	/**
	 * Opening starts mOut and, when in pan mode, clicks pan to return to paint mode; closing
	 * starts mIn. The strip fade runs in both directions, and the flag flips last.
	 */
	private void toggleToolbox()
	{
		if (!mToolboxOpened)
		{
			mOut.start();

			if (!PaintModeEnabled)
				findViewById(R.id.button_pan).callOnClick();
		} else
			mIn.start();

		alphaAnim.start();
		mToolboxOpened = !mToolboxOpened;
	}

	/**
	 * Fixes the orientation so the sensor no longer rotates the screen.
	 */
	private void lock()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	/**
	 * Builds the painted image on a worker thread and routes it by DataStore state. A preset
	 * project gets the image added online or offline. A new image, or one not being re-added, goes
	 * to the destination picker with request code 999. An image being re-added replaces the loaded
	 * one online or offline. Success paths tear down the shared model and finish; failures only
	 * hide the loading view so the user can try again.
	 */
	private void save()
	{
		// Runs before the thread starts, so the project's name and times are set before the image
		// is added.
		instantiateProject(); ///Create temp proj instance
		save_pressed = true;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// SingletonModel.save() runs on this worker thread, and the image it returns is
				// appended to the project.
				mProjectTemp.mImages.add(SingletonModel.save());

				if (DataStore.get().mSaveStyle == SingletonModel.SaveStyle.PRESET_PROJECT)
				{
					// Preset projects: the first image takes the preset name and the last image
					// the current group. When save has appended the only image, both refer to the
					// same image.
					mProjectTemp.mImages.get(0).mTitle = DataStore.get().mPresetImageName;
					mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mImageGroup = DataStore.get().gSetLastGroup();

					// Logged-in users save through the online handler, everyone else through the
					// offline JSON handler.
					if (DataStore.get().getUserSession().isUserLoggedIn())
					{
						data_online_project_handler.add_image_end_user(DataStore.get().mPresetProject, mProjectTemp.mImages.get(0), new data_online_project_handler.project_callbacks()
						{
							@Override
							public void project_event_completed(int event_type, Object... object)
							{
								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
										// After saving, the project id is forwarded, the save is
										// marked done and the load state is cleared. The canvas
										// and every model hook are then released before finishing.
										DataStore.get().mForwardProjectId = DataStore.get().mPresetProject.mProjectId;
										DataStore.get().did_save = true;
										DataStore.get().mEndUserLoadImage = null;
										DataStore.get().mEndUserLoadArea = null;
										DataStore.get().mEndUserLoadProject = null;
										mUpdateListener = null;

										// The controller's listeners are detached first, so no
										// gesture reaches the activity during teardown.
										controllerNull();
										PaintCanvas mCurrentCanvas = SingletonModel.getCurrentCanvas();
										if (mCurrentCanvas != null)
											mCurrentCanvas.free();

										// A fresh empty canvas replaces the freed one, so the next
										// painting screen starts clean.
										SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
										SingletonModel.setImageGestureController(null);
										SingletonModel.setCurrentToolButtonStrategy(null);
										SingletonModel.setCurrentMagicSubmask(null);
										SingletonModel.setCurrentPaintImage(null);
										SingletonModel.setCurrentPaintColor(null);
										SingletonModel.getInstance(getActivity()).slices.clear();

										((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
										SingletonModel.setSeekbarAndTextView(null, null);

										SingletonModel.mResizeCallback = null;
										SingletonModel.mRenderComp = null;
										SingletonModel.mCallback = null;
										SingletonModel.mBin = null;
										SingletonModel.mAct = null;

										// Hotspot layer references are cleared before the lists
										// are emptied, so no hotspot keeps a layer alive.
										for (Hotspot mHtp : SingletonModel.getCurrentHotspots())
										{
											mHtp.referenceLayer = null;
										}
										SingletonModel.getCurrentHotspots().clear();

										for (Hotspot mHtp : SingletonModel.getUndoHotspots())
										{
											mHtp.referenceLayer = null;
										}
										SingletonModel.getUndoHotspots().clear();

										SingletonModel.clearPolyUpdate();

										DataStore.get().mAllColorCollections.clear();
										DataStore.get().mAllColorsResults.clear();
										DataStore.get().mAllColourResultSelected = null;
										// System.gc only requests a collection; it does not
										// guarantee one.
										System.gc();

										// The mode flags are static, so they are reset before
										// finishing for the next painting screen.
										OriginalModeEnabled = false;
										PaintActivity.PaintModeEnabled = true;
										finish();
									}
								});
							}

							// A failed online add only hides the loading view; the painting stays
							// open and can be saved again.
							@Override
							public void project_event_error()
							{
								getActivity().runOnUiThread(new Runnable()
								{

									@Override
									public void run()
									{
										findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);

									}
								});

							}
						});
					} else
					{
						// An offline add that throws is caught; the loading view is hidden on the
						// UI thread.
						try
						{
							data_offline_project_handler_json.add_image(DataStore.get().mPresetProject, mProjectTemp.mImages.get(0), new data_offline_callbacks()
							{
								@Override
								public void completed(Object... object)
								{
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);

											// Same teardown as the online path, run once the
											// offline store reports completion.
											DataStore.get().mForwardProjectId = DataStore.get().mPresetProject.mProjectId;
											DataStore.get().did_save = true;
											DataStore.get().mEndUserLoadImage = null;
											DataStore.get().mEndUserLoadArea = null;
											DataStore.get().mEndUserLoadProject = null;
											mUpdateListener = null;

											controllerNull();
											PaintCanvas mCurrentCanvas = SingletonModel.getCurrentCanvas();
											if (mCurrentCanvas != null)
												mCurrentCanvas.free();

											SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
											SingletonModel.setImageGestureController(null);
											SingletonModel.setCurrentToolButtonStrategy(null);
											SingletonModel.setCurrentMagicSubmask(null);
											SingletonModel.setCurrentPaintImage(null);
											SingletonModel.setCurrentPaintColor(null);
											SingletonModel.getInstance(getActivity()).slices.clear();

											((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
											SingletonModel.setSeekbarAndTextView(null, null);

											SingletonModel.mResizeCallback = null;
											SingletonModel.mRenderComp = null;
											SingletonModel.mCallback = null;
											SingletonModel.mBin = null;
											SingletonModel.mAct = null;

											for (Hotspot mHtp : SingletonModel.getCurrentHotspots())
											{
												mHtp.referenceLayer = null;
											}
											SingletonModel.getCurrentHotspots().clear();

											for (Hotspot mHtp : SingletonModel.getUndoHotspots())
											{
												mHtp.referenceLayer = null;
											}
											SingletonModel.getUndoHotspots().clear();

											SingletonModel.clearPolyUpdate();

											DataStore.get().mAllColorCollections.clear();
											DataStore.get().mAllColorsResults.clear();
											DataStore.get().mAllColourResultSelected = null;
											System.gc();

											OriginalModeEnabled = false;
											PaintActivity.PaintModeEnabled = true;
											finish();
										}
									});
								}
							});
						} catch (Exception e)
						{
							e.printStackTrace();
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
								}
							});
						}
					}

				} else
				{
					// Every other save tags the new image with the current group.
					mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mImageGroup = DataStore.get().gSetLastGroup();

					// A new image, or a missing loaded image to replace, goes to the destination
					// picker. onActivityResult handles its request code 999.
					if (!DataStore.get().mEndUserAdding || DataStore.get().mEndUserLoadImage == null)
					{
						fragment_choose_destination mChooseDestinationFragment = new fragment_choose_destination();
						mChooseDestinationFragment.setProject(mProjectTemp);
						mChooseDestinationFragment.setImage(mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1));
						// The picker fragment is handed to the holder activity through DataStore.
						DataStore.get().mStarterFragment = mChooseDestinationFragment;

						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);

								// Started for a result, so a successful choice returns to
								// onActivityResult and finishes this screen.
								Intent intent = new Intent(getActivity(), activity_extended_fragment_temp_holder.class);
								startActivityForResult(intent, 999);
							}
						});
					} else
					{
						// Re-adding an existing image: the flag is cleared and the loaded image's
						// id, title and group are copied, so the store updates that image in
						// place.
						DataStore.get().mEndUserAdding = false;
						if (DataStore.get().getUserSession().isUserLoggedIn())
						{
							mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mId = DataStore.get().mEndUserLoadImage.mId;
							mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mTitle = DataStore.get().mEndUserLoadImage.mTitle;
							mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mImageGroup = DataStore.get().mEndUserLoadImage.mImageGroup;
							DataStore.get().mForwardProjectId = DataStore.get().mEndUserLoadProject.mProjectId;

							// Online update; completion tears down and finishes as on the other
							// success paths.
							data_online_project_handler.update_image(DataStore.get().mEndUserLoadProject, mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1),
									new data_online_project_handler.project_callbacks()
									{
										@Override
										public void project_event_completed(int event_type, Object... keypair)
										{
											getActivity().runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
													DataStore.get().did_save = true;
													DataStore.get().mEndUserLoadImage = null;
													DataStore.get().mEndUserLoadArea = null;
													DataStore.get().mEndUserLoadProject = null;
													mUpdateListener = null;

													controllerNull();
													PaintCanvas mCurrentCanvas = SingletonModel.getCurrentCanvas();
													if (mCurrentCanvas != null)
														mCurrentCanvas.free();

													SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
													SingletonModel.setImageGestureController(null);
													SingletonModel.setCurrentToolButtonStrategy(null);
													SingletonModel.setCurrentMagicSubmask(null);
													SingletonModel.setCurrentPaintImage(null);
													SingletonModel.setCurrentPaintColor(null);
													SingletonModel.getInstance(getActivity()).slices.clear();

													((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
													SingletonModel.setSeekbarAndTextView(null, null);

													SingletonModel.mResizeCallback = null;
													SingletonModel.mRenderComp = null;
													SingletonModel.mCallback = null;
													SingletonModel.mBin = null;
													SingletonModel.mAct = null;

													for (Hotspot mHtp : SingletonModel.getCurrentHotspots())
													{
														mHtp.referenceLayer = null;
													}
													SingletonModel.getCurrentHotspots().clear();

													for (Hotspot mHtp : SingletonModel.getUndoHotspots())
													{
														mHtp.referenceLayer = null;
													}
													SingletonModel.getUndoHotspots().clear();

													SingletonModel.clearPolyUpdate();

													DataStore.get().mAllColorCollections.clear();
													DataStore.get().mAllColorsResults.clear();
													DataStore.get().mAllColourResultSelected = null;
													System.gc();

													OriginalModeEnabled = false;
													PaintActivity.PaintModeEnabled = true;
													finish();
												}
											});
										}

										// A failed online update only hides the loading view.
										@Override
										public void project_event_error()
										{
											getActivity().runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
												}
											});
										}
									});
						} else
						{
							// The offline update runs synchronously on this worker thread. A
							// failure hides the loading view and returns before any teardown.
							DataStore.get().mForwardProjectId = DataStore.get().mEndUserLoadProject.mProjectId;

							try
							{
								mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mId = DataStore.get().mEndUserLoadImage.mId;
								mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mTitle = DataStore.get().mEndUserLoadImage.mTitle;
								mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1).mImageGroup = DataStore.get().mEndUserLoadImage.mImageGroup;

								data_offline_project_handler_json.alter_image(DataStore.get().mEndUserLoadProject, mProjectTemp.mImages.get(mProjectTemp.mImages.size() - 1));
							} catch (Exception e)
							{
								e.printStackTrace();
								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
									}
								});
								return;
							}

							// On success, the teardown and finish run on the UI thread.
							getActivity().runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);

									DataStore.get().did_save = true;
									DataStore.get().mEndUserLoadImage = null;
									DataStore.get().mEndUserLoadArea = null;
									DataStore.get().mEndUserLoadProject = null;
									mUpdateListener = null;

									controllerNull();
									PaintCanvas mCurrentCanvas = SingletonModel.getCurrentCanvas();
									if (mCurrentCanvas != null)
										mCurrentCanvas.free();

									SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
									SingletonModel.setImageGestureController(null);
									SingletonModel.setCurrentToolButtonStrategy(null);
									SingletonModel.setCurrentMagicSubmask(null);
									SingletonModel.setCurrentPaintImage(null);
									SingletonModel.setCurrentPaintColor(null);
									SingletonModel.getInstance(getActivity()).slices.clear();

									((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
									SingletonModel.setSeekbarAndTextView(null, null);

									SingletonModel.mResizeCallback = null;
									SingletonModel.mRenderComp = null;
									SingletonModel.mCallback = null;
									SingletonModel.mBin = null;
									SingletonModel.mAct = null;

									for (Hotspot mHtp : SingletonModel.getCurrentHotspots())
									{
										mHtp.referenceLayer = null;
									}
									SingletonModel.getCurrentHotspots().clear();

									for (Hotspot mHtp : SingletonModel.getUndoHotspots())
									{
										mHtp.referenceLayer = null;
									}
									SingletonModel.getUndoHotspots().clear();

									SingletonModel.clearPolyUpdate();

									DataStore.get().mAllColorCollections.clear();
									DataStore.get().mAllColorsResults.clear();
									DataStore.get().mAllColourResultSelected = null;
									System.gc();

									OriginalModeEnabled = false;
									PaintActivity.PaintModeEnabled = true;
									finish();
								}
							});
						}
					}
				}
			}
		}).start();

	}

    /**
     * Returns the dialog created by setupDisplay, or null before it has run.
     */
    protected ProgressDialog getProgress() {
        return progress;
    }

    /**
     * Black undo icon and a fully opaque toolbox undo when the canvas can undo; grey and half
     * opacity when it cannot. Redo follows the same rule.
     */
    protected void refreshUndo() {
        if (SingletonModel.getCurrentCanvas().canUndo()) {
            ((ImageButton) findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP));
            findViewById(R.id.button_toolbox_undo).setAlpha(1.0F);
        } else {
            ((ImageButton) findViewById(R.id.button_undo)).setColorFilter(new PorterDuffColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP));
            findViewById(R.id.button_toolbox_undo).setAlpha(0.5f);
        }
        if (SingletonModel.getCurrentCanvas().canRedo()) {
            findViewById(R.id.button_toolbox_redo).setAlpha(1.0F);
        } else {
            findViewById(R.id.button_toolbox_redo).setAlpha(0.5f);
        }
    }

    /**
     * Shows or hides the polygon done and undo buttons together.
     */
    public void setPolygonButtons(boolean onOff) {
        View undo = findViewById(R.id.paint_button_poly_undo);
        View done = findViewById(R.id.paint_button_poly_done);

        if (onOff) {
            undo.setVisibility(View.VISIBLE);
            done.setVisibility(View.VISIBLE);
        } else {
            undo.setVisibility(View.INVISIBLE);
            done.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Click handler for the polygon buttons; it acts only when the current tool is a PolyTool.
     * Done turns the points into a command with the current colour and executes it, pausing
     * controller interaction and marking the view as rendering until the render finishes. Undo
     * drops the last point.
     */
    public void actionPolygon(View button) {
        if (currentTool instanceof PolyTool) {
            PolyTool polyTool = (PolyTool) currentTool;
            final PaintCanvasView canvasView = (PaintCanvasView) findViewById(R.id.paint_view);

            switch (button.getId()) {
                case R.id.paint_button_poly_done:
                    Command cmd = polyTool.prepareCommand(mCurrentColor);
                    // A null command leaves the canvas as it is; the view still redraws and undo
                    // state refreshes.
                    if (cmd != null) {
                        SingletonModel.getCurrentCanvas().execute(cmd);
                        if (controller != null) {
                            controller.setInteracting(false);
                        }
                        setProgress();
                    }
                    canvasView.invalidate();
                    refreshUndo();
                    break;
                case R.id.paint_button_poly_undo:
                    polyTool.removeLast();
                    canvasView.invalidate();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Brings the header strip up to date after returning from other screens. It drops the image a
     * pending save appended, rebuilds the headers, then selects search results when a search has
     * just finished, or the previous palette when the all-collections screen returned empty.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Removes the image the last save appended, so a later save does not carry it twice.
        if (save_pressed) {
            //Remove save Texture by default
            if (PaintActivity.mProjectTemp.mImages.size() > 0)
                PaintActivity.mProjectTemp.mImages.remove((PaintActivity.mProjectTemp.mImages.size() - 1));

            save_pressed = false;
        }

        if (mHeaderAdapter != null) {
            mHeaderAdapter.sortList();
            mHeaderAdapter.notifyDataSetChanged();
        }

        //Select the search results palette after returning from a search
        if (DataStore.get().select_search && !DataStore.get().mAllColorsResults.isEmpty()) {
            //Retrieve the List Position
            int i = 0;
            for (Object item : mHeaderAdapter.mSortedList) {
                obj_palette pal = (obj_palette) item;
                if (pal.mType.equals("results")) {
                    mSearchHeaderIndex = i;
                    break;
                }
                i++;
            }
            custom_view_horizontal_listview horiz_list = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers);
            horiz_list.scrollToPosition(mSearchHeaderIndex);

            Handler on_loaded = new Handler();
            on_loaded.postDelayed(new Runnable() {
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                DataStore.get().select_search = false;
                                // Header tags hold adapter positions, so matching the tag picks
                                // the right child. Fewer than three children throws, which the
                                // catch logs; no match clicks nothing.
                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSearchHeaderIndex) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSearchHeaderIndex) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSearchHeaderIndex) {
                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                }
                                //CurrentColour
                                if (DataStore.get().mAllColourResultSelected != null)
                                    mCurrentColor = new SpectrumColor(DataStore.get().mAllColourResultSelected);
                                // The chip strip is refreshed and then scrolled to the new colour
                                // after another 100ms.
                                if (mColAdapter != null) {
                                    mColAdapter.notifyDataSetChanged();
                                    Handler refresh = new Handler();
                                    refresh.postDelayed(new Runnable() {
                                        public void run() {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mColAdapter.scrollTo();
                                                }
                                            });
                                        }
                                    }, 100);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }, 100);
        } else if (allcoloured && DataStore.get().mAllColorCollections.isEmpty()) {
            // When the all-collections screen returned with none chosen, the palette recorded in
            // last_palette is reselected. The loop has no break, so the last header with that id
            // wins.
            int id = -1;
            int i = 0;
            //Find the position of the last palette
            for (Object item : mHeaderAdapter.mSortedList) {
                obj_palette pal = (obj_palette) item;
                if (pal.getId().equals(last_palette)) {
                    id = i;
                }
                ++i;
            }
            // Uses the same delayed click as the search results, keyed on scroll_level.
            if (id != -1) {
                scroll_level = id;
                custom_view_horizontal_listview horiz_list = (custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers);
                horiz_list.scrollToPosition(scroll_level);


                Handler on_loaded = new Handler();
                on_loaded.postDelayed(new Runnable() {
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    DataStore.get().select_search = false;

                                    if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == scroll_level) {
                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                    }

                                    if (mColAdapter != null) {
                                        mColAdapter.notifyDataSetChanged();

                                        Handler refresh = new Handler();
                                        refresh.postDelayed(new Runnable() {
                                            public void run() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        mColAdapter.scrollTo();
                                                    }
                                                });
                                            }
                                        }, 100);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }, 100);
            }
        }

        //Reset
        if (allcoloured) allcoloured = false;
    }

    /**
     * Runs after wall detection has reprocessed the image. It resets brush and tray state,
     * installs a new render-finished listener bound to the current canvas, calls cachePanic on it,
     * redraws and hides the progress dialog.
     */
    private void configChanged() {
        brushSize = 0.05f;
        toolTrayOut = true;
        canActuateToolTray = true;
        final PaintCanvasView view = (PaintCanvasView) findViewById(R.id.paint_view);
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
        SingletonModel.getCurrentCanvas().cachePanic();
        view.invalidate();
        progress.hide();
    }

    /**
     * Wall-detection level buttons. Choosing an unselected level blocks the canvas, flags the
     * settings as changed, marks only that button as selected and reprocesses the image with that
     * level's settings. Before processing, an alert is shown and the model is flagged as
     * config-changed; afterwards configChanged runs, the blocker hides and the area list
     * refreshes.
     */
    public void change_setting(final View button) {
        int id = button.getId();

        switch (id) {
            case R.id.high_option:
                // A level that is already selected is ignored, so the image is never reprocessed
                // at the same level.
                if (!findViewById(R.id.high_option).isSelected()) {
                    findViewById(R.id.area_load_view).setVisibility(View.VISIBLE);
                    SingletonModel.getInstance(getActivity()).mSettingsChanged = true;
                    reset_backgrounds();
                    findViewById(R.id.high_option).setSelected(true);
                    ((Button) findViewById(R.id.high_option)).setTextColor(Color.BLACK);
                    SingletonModel.processPictureForPainting(thisAct, SingletonModel.getCurrentPaintImage(), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {
                            UIAlertDialogue.Alert newAlert = UIAlertDialogue.getNewAlert(thisAct);
                            newAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_title));
                            newAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_message));
                            newAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                            newAlert.setup();
                            newAlert.show();
                            SingletonModel.setConfigChanged(true);
                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            configChanged();
                            findViewById(R.id.area_load_view).setVisibility(View.INVISIBLE);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAreasAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }, ProcessSettings.getHighSettings(), ProcessSettings.getNullFiller());
                }
                break;
            // Medium follows the same steps as high, with the medium settings.
            case R.id.medium_option:
                if (!findViewById(R.id.medium_option).isSelected()) {
                    findViewById(R.id.area_load_view).setVisibility(View.VISIBLE);
                    SingletonModel.getInstance(getActivity()).mSettingsChanged = true;
                    reset_backgrounds();
                    findViewById(R.id.medium_option).setSelected(true);
                    ((Button) findViewById(R.id.medium_option)).setTextColor(Color.BLACK);
                    SingletonModel.processPictureForPainting(thisAct, SingletonModel.getCurrentPaintImage(), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {
                            UIAlertDialogue.Alert newAlert = UIAlertDialogue.getNewAlert(thisAct);
                            newAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_title));
                            newAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_message));
                            newAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                            newAlert.setup();
                            newAlert.show();
                            SingletonModel.setConfigChanged(true);
                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            configChanged();
                            findViewById(R.id.area_load_view).setVisibility(View.INVISIBLE);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAreasAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }, ProcessSettings.getMediumSettings(), ProcessSettings.getNullFiller());
                }
                break;
            // Low follows the same steps, with the low settings.
            case R.id.low_option:
                if (!findViewById(R.id.low_option).isSelected()) {
                    findViewById(R.id.area_load_view).setVisibility(View.VISIBLE);
                    SingletonModel.getInstance(getActivity()).mSettingsChanged = true;
                    reset_backgrounds();
                    findViewById(R.id.low_option).setSelected(true);
                    ((Button) findViewById(R.id.low_option)).setTextColor(Color.BLACK);
                    SingletonModel.processPictureForPainting(thisAct, SingletonModel.getCurrentPaintImage(), new ImageProcessedForPaintingListener() {
                        @Override
                        public void preImageProcessingForPainting() {
                            UIAlertDialogue.Alert newAlert = UIAlertDialogue.getNewAlert(thisAct);
                            newAlert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_title));
                            newAlert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_apply_message));
                            newAlert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                            newAlert.setup();
                            newAlert.show();
                            SingletonModel.setConfigChanged(true);
                        }

                        @Override
                        public void onImageProcessedForPainting() {
                            configChanged();
                            findViewById(R.id.area_load_view).setVisibility(View.INVISIBLE);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAreasAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }, ProcessSettings.getLowSettings(), ProcessSettings.getNullFiller());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deselects all three levels and resets their text to white. The caller then selects one and
     * paints its text black.
     */
    private void reset_backgrounds() {
        findViewById(R.id.high_option).setSelected(false);
        findViewById(R.id.medium_option).setSelected(false);
        findViewById(R.id.low_option).setSelected(false);
        ((Button) findViewById(R.id.low_option)).setTextColor(Color.WHITE);
        ((Button) findViewById(R.id.medium_option)).setTextColor(Color.WHITE);
        ((Button) findViewById(R.id.high_option)).setTextColor(Color.WHITE);
    }

    /**
     * Back first fades out the area list when it is fully shown. Otherwise, unless the loading
     * view is showing, it clears the load state, frees the canvas, resets every model hook and
     * list, resets the mode flags and leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.colourise_area_list).getAlpha() == 1 && alpha_in == false) {
            alpha_animator.start();
        } else {
            // Teardown runs only when the loading view is INVISIBLE; while a save has it showing,
            // back does nothing.
            if (findViewById(R.id.loading_view).getVisibility() == View.INVISIBLE) {

                //Nullify the Things
                DataStore.get().mEndUserLoadImage = null;
                DataStore.get().mEndUserLoadArea = null;
                DataStore.get().mEndUserLoadProject = null;

                //Null Listener
                mUpdateListener = null;
                controllerNull();

                //Kill Everything
                if (SingletonModel.getCurrentCanvas() != null) {
                    SingletonModel.getCurrentCanvas().free();
                }

                //Reset the model state
                SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
                // The model's tool, mask, image and colour references are cleared so the next
                // screen starts without them.
                SingletonModel.setImageGestureController(null);
                SingletonModel.setCurrentToolButtonStrategy(null);
                SingletonModel.setCurrentMagicSubmask(null);
                SingletonModel.setCurrentPaintImage(null);
                SingletonModel.setCurrentPaintColor(null);
                //Remove Drawing Slices
                SingletonModel.getInstance(getActivity()).slices.clear();
                // The seek bar may already be unset, so detaching its listener is wrapped in a
                // try. The pair is cleared either way.
                try {
                    ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
                } catch (Exception e) {

                }
                SingletonModel.setSeekbarAndTextView(null, null);

                SingletonModel.mResizeCallback = null;
                SingletonModel.mRenderComp = null;
                SingletonModel.mCallback = null;

                // Free all hotspots from associated layers.
                for (Hotspot hotspot : SingletonModel.getCurrentHotspots()) {
                    hotspot.referenceLayer = null;
                }
                SingletonModel.getCurrentHotspots().clear();
                for (Hotspot hotspot : SingletonModel.getUndoHotspots()) {
                    hotspot.referenceLayer = null;
                }
                SingletonModel.getUndoHotspots().clear();
                SingletonModel.clearPolyUpdate();
                DataStore.get().mAllColorCollections.clear();
                DataStore.get().mAllColorsResults.clear();
                DataStore.get().mAllColourResultSelected = null;
                // Unlike the save paths, back also clears the re-adding flag, so a later save does
                // not update the abandoned image.
                DataStore.get().mEndUserAdding = false;
                OriginalModeEnabled = false;
                PaintModeEnabled = true;
                super.onBackPressed();
            }
        }
    }


    /**
     * Sets a tool button's label, and its icon only when splash is a positive resource id.
     */
    protected void setupPaintToolButton(int id, int splash, String title) {
        ((TextView) findViewById(id).findViewById(R.id.button_text)).setText(title);
        if (splash > 0) {
            ((ImageView) findViewById(id).findViewById(R.id.button_icon)).setImageResource(splash);
        }
    }

    /**
     * Sets up the paint toolbox tray: fills in the tool, wall detection and area-name labels
     * from the language store, selects the medium wall detection option and initialises the
     * current tool button strategy.
     */
    private void setupPaintToolTray()
    {
        ((custom_view_toolbox_button)findViewById(R.id.colourise_button_poly)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_polygon));
        ((custom_view_toolbox_button)findViewById(R.id.colourise_button_slice)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_slice));
        ((custom_view_toolbox_button)findViewById(R.id.button_toolbox_manage)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names));
        ((TextView)findViewById(R.id.wall_detect_level_header)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection));
        ((TextView)findViewById(R.id.wall_detect_level_message)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_details));
        ((TextView)findViewById(R.id.areas_header)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_title));
        ((TextView)findViewById(R.id.areas_done)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_screen_close));
        ((Button)findViewById(R.id.low_option)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_opt_low));
        ((Button)findViewById(R.id.medium_option)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_opt_med));

        ((Button)findViewById(R.id.medium_option)).setSelected(true);
        ((Button)findViewById(R.id.medium_option)).setTextColor(Color.BLACK);
        ((Button)findViewById(R.id.high_option)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_opt_high));
        ((Button)findViewById(R.id.paint_button_poly_done)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_poly_finish));
        ((Button)findViewById(R.id.paint_button_poly_undo)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_poly_undo));
        ((Button)findViewById(R.id.high_option)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_options_wall_detection_opt_high));

        // init runs only when a strategy is already installed; on a fresh start, setupDisplay
        // installs one later.
        if(SingletonModel.getCurrentToolButtonStrategy() != null)
        {
            SingletonModel.getCurrentToolButtonStrategy().init();
        }
    }

    /**
     * Runs once after the paint view's first layout. It fits the image into the view as the sheet,
     * attaches the canvas, builds the gesture controller and routes touches to it, and picks the
     * default tool. It also loads a project's areas, selects the palette of the loaded area's
     * colour, and sets up the first-run and help overlays. Anything that depends on the view's
     * width and height belongs here rather than in onCreate.
     */
    private void setupDisplay() {

        //Grab the current PaintCanvasView
        //The view that allows for rendering of a PaintCanvas
        final PaintCanvasView paintView = ((PaintCanvasView) findViewById(R.id.paint_view));

        //Grab the rootview of the paint display
        //This is required to set the distinct background colour of the view outside of the sheet
        View rootView = findViewById(R.id.paint_root_view);

        //Get the current bitmap for the PaintCanvasView
        Bitmap bmp = SingletonModel.getCurrentPaintImage();

        // The progress dialog exists from here on; configChanged hides it.
        progress = new ProgressDialog(this);
        progress.setIndeterminate (true);
        progress.setMessage        ("Generating submask");
        progress.setProgressStyle  (ProgressDialog.STYLE_SPINNER);

        // The area around the sheet is painted light grey.
        rootView.setBackgroundColor(Color.parseColor("#DDDDDD"));

        PaintCanvas mCanvas = SingletonModel.getCurrentCanvas();

        // The background is set only once, so a canvas kept across recreation keeps its image.
        if (!mCanvas.hasBackground()) {
            mCanvas.setBackground(bmp);
        }

        sheet = determineDrawPosition(paintView, bmp);

        // The view draws the shared canvas inside the computed sheet.
        paintView.attachPaintCanvas(mCanvas, sheet);

        // The controller maps between the sheet rectangle, the image's pixel size and the view
        // bounds.
        controller = new ImageGestureController(sheet, new org.opencv.core.Point(bmp.getWidth(), bmp.getHeight()), new RectF(paintView.getLeft(), paintView.getTop(), paintView.getRight(), paintView.getBottom()));

        // Registered with the model as well, so the tool strategies can reach it.
        SingletonModel.setImageGestureController(controller);

        controller.setManipulationListener(new ImageGestureController.ManipulationListener() {
            @Override
            public void onManipulated() {
                paintView.invalidate();
            }

            @Override
            public void onDrawnAboveBottom() {
            }
        });
        controller.setInteractionListener(this);

        // Every touch on the paint view goes to the controller while one exists.
        paintView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (controller != null) {
                    return controller.handleGesture(event);
                }
                return false;
            }
        });

        // Only on a first creation: groups "i" and "e" whose magic flag is off hide the magic
        // button and its help text, and install a brush strategy with the brush highlighted.
        if (!returning) {

            String gtype;

            if (DataStore.get().mEndUserLoadProject == null) {
                gtype = DataStore.get().gSetLastGroup();
            } else {
                gtype = DataStore.get().mEndUserLoadImage.mImageGroup;
            }

            //Hide the magic wand when the manifest disables it for this image group
            switch (gtype) {
                case "i":
                    if (!(Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst()) {
                        findViewById(R.id.button_magic).setVisibility(View.GONE);
                        current_int_tool = 1;
                        findViewById(R.id.overview_magic_text).setVisibility(View.GONE);
                        // Magic was just hidden, so the index passed here is 1, the brush.
                        SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), findViewById(R.id.button_magic).getVisibility() == View.GONE ? 1 : 0, false));
                        ((ImageButton) (findViewById(R.id.button_magic).getVisibility() == View.GONE ? findViewById(R.id.button_brush) : findViewById(R.id.button_magic))).setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                    }
                    break;
                case "e":
                    if (!(Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond()) {
                        findViewById(R.id.button_magic).setVisibility(View.GONE);
                        current_int_tool = 1;
                        findViewById(R.id.overview_magic_text).setVisibility(View.GONE);
                        SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), findViewById(R.id.button_magic).getVisibility() == View.GONE ? 1 : 0, false));
                        ((ImageButton) (findViewById(R.id.button_magic).getVisibility() == View.GONE ? findViewById(R.id.button_brush) : findViewById(R.id.button_magic))).setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                    }
                    break;
            }

        }

        // First call only: when no tool was restored and no landscape restore set one, installs
        // magic (0), or brush (1) when magic is hidden, highlights it and records the index.
        if (first_load) {
            if (current_int_tool == -1 && skip_init == 0) {
                SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(this, SingletonModel.getImageGestureController(), findViewById(R.id.button_magic).getVisibility() == View.GONE ? 1 : 0, false));
                ((ImageButton) (findViewById(R.id.button_magic).getVisibility() != View.GONE ? findViewById(R.id.button_magic) : findViewById(R.id.button_brush))).setColorFilter(new PorterDuffColorFilter(this.getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                if (findViewById(R.id.button_magic).getVisibility() == View.GONE) {
                    current_int_tool = 1;
                } else {
                    current_int_tool = 0;
                }
            }
        }

        // Editing a saved project: its layers are loaded once.
        if (DataStore.get().mEndUserLoadProject != null) {
            if (first_load) {

                if (!loaded) {
                    loaded = true;

                    //Initially load project data
                    show_ttr = false;

                    // Builds the canvas layers from the loaded image's areas.
                    SingletonModel.load_project(DataStore.get().mEndUserLoadImage);

                    if (SingletonModel.getCurrentCanvas().paintLayerChain.size() > 0) {

                        try {
                            // The area's index in the image's area list is tried first as the
                            // layer index. A missing area (index -1) or an index out of range
                            // falls back to the layer with the area's a_id; with several matches
                            // the last one wins.
                            SingletonModel.getCurrentCanvas().setActiveLayer(SingletonModel.getCurrentCanvas().paintLayerChain.get(DataStore.get().mEndUserLoadImage.mAreas.indexOf(DataStore.get().mEndUserLoadArea)));
                        } catch (IndexOutOfBoundsException e) {
                            int pos = -1;
                            int post = 0;

                            for (PaintLayer pl : SingletonModel.getCurrentCanvas().paintLayerChain) {

                                if (pl.getAID().equals(DataStore.get().mEndUserLoadArea.a_id)) {
                                    pos = post;
                                }

                                post++;
                            }

                            if (pos != -1) {
                                SingletonModel.getCurrentCanvas().setActiveLayer(SingletonModel.getCurrentCanvas().paintLayerChain.get(pos));
                            }
                        }
                    }

                    //Ensure cs btn is viewable

                    if (SingletonModel.getCurrentCanvas().getActiveLayer() != null) {
                        //Show the controls
                        varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                        varButtonHandler.getButtonById(8).setEnabled(true);
                        //Set the toggle state from the layer's algorithm
                        if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2) {
                            varButtonHandler.getButtonById(8).toggle(true);
                        } else {
                            varButtonHandler.getButtonById(8).toggle(false);
                        }
                    }

                    //Select Colour

                    if (DataStore.get().mEndUserLoadArea != null) {

                        // Areas with no palette id search the headers for their colour, skipping
                        // "fav" and "user" palettes. An "all" palette also matches when the
                        // group's full list contains the colour. The chip position found goes into
                        // col_scroll_level.
                        if (DataStore.get().mEndUserLoadArea.paletteid.equals("")) {
                            //Search for Colour In All Collections

                            //Get the area's colour
                            obj_colour standard = DataStore.get().mEndUserLoadArea.getColour();

                            //Initialise the Current Colour Position and Confirmation Boolean
                            int POS = 0;
                            boolean FOUND = false;

                            //Iterate through the adapter's sorted list obj_paletts
                            for (Object item : mHeaderAdapter.mSortedList) {
                                obj_palette p = (obj_palette) item;
                                //Skip user generated and favourites collections
                                if (!p.mType.equals("fav") && !p.mType.equals("user")) {

                                    //If the colour is in this collection
                                    if (p.getColours().contains(standard)) {
                                        //Set that a colour was found
                                        FOUND = true;
                                        //Set the position of the colour
                                        col_scroll_level = p.getColours().indexOf(standard);
                                        break;
                                    } else {
                                        if (p.getType().equals("all")) {

                                            String gtype;

                                            if (DataStore.get().mEndUserLoadProject == null) {
                                                gtype = DataStore.get().gSetLastGroup();
                                            } else {
                                                gtype = DataStore.get().mEndUserLoadImage.mImageGroup;
                                            }

                                            //Check the image group's full colour list
                                            if (DataStore.get().getPaletteGroupStore().getGroup(gtype).getColours().contains(standard)) {
                                                FOUND = true;
                                                col_scroll_level = DataStore.get().getPaletteGroupStore().getGroup(gtype).getColours().indexOf(standard);
                                                Log.e("Search For Colour", "Found In All Collections");
                                                break;
                                            }
                                        }
                                    }
                                }
                                // POS counts the headers passed, and the break leaves it on the
                                // match. With no match it ends at the list size and becomes 0
                                // below. Example: a colour in the third header gives POS 2.
                                POS++;
                            }
                            if (!FOUND) {
                                POS = -1;
                            }
                            Log.e("Search For Colour", "POS -> " + POS);
                            if (POS == -1) {
                                POS = 0;
                            }

                            lastSelectedHeader = POS;

                            Log.e("POS", "" + POS);

                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(POS);

                            // After 100ms, clicks the visible child whose tag equals
                            // lastSelectedHeader, checking only the first three children; failures
                            // are ignored.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            }, 100);
                        } else {

                            // With a palette id, the palette is looked up directly. When it is not
                            // among the headers, the same colour search as above picks one.
                            mColAdapter.mCurrentPalette = DataStore.get().getPaletteStore().getPaletteById(DataStore.get().mEndUserLoadArea.paletteid);

                            //Find POS of the associated palette
                            int POS = -1;
                            try {
                                // indexOf compares with equals; a palette that is not a header
                                // gives -1.
                                POS = mHeaderAdapter.mSortedList.indexOf(mColAdapter.mCurrentPalette);
                            } catch (Exception e) {}

                            if (POS == -1) {
                                //Get the area's colour
                                obj_colour standard = DataStore.get().mEndUserLoadArea.getColour();

                                //Initialise the Current Colour Position and Confirmation Boolean
                                POS = 0;
                                boolean FOUND = false;

                                //Iterate through the adapter's sorted list obj_paletts
                                for (Object item : mHeaderAdapter.mSortedList) {
                                    obj_palette p = (obj_palette) item;
                                    //Skip user generated and favourites collections
                                    if (!p.mType.equals("fav") && !p.mType.equals("user")) {

                                        //If the colour is in this collection
                                        if (p.getColours().contains(standard)) {
                                            //Set that a colour was found
                                            FOUND = true;
                                            //Set the position of the colour
                                            col_scroll_level = p.getColours().indexOf(standard);
                                            break;
                                        } else {
                                            if (p.getType().equals("all")) {

                                                String gtype;

                                                if (DataStore.get().mEndUserLoadProject == null) {
                                                    gtype = DataStore.get().gSetLastGroup();
                                                } else {
                                                    gtype = DataStore.get().mEndUserLoadImage.mImageGroup;
                                                }

                                                //Check the image group's full colour list
                                                if (DataStore.get().getPaletteGroupStore().getGroup(gtype).getColours().contains(standard)) {
                                                    FOUND = true;
                                                    col_scroll_level = DataStore.get().getPaletteGroupStore().getGroup(gtype).getColours().indexOf(standard);
                                                    Log.e("Search For Colour", "Found In All Collections");
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    POS++;
                                }
                                if (!FOUND) {
                                    POS = -1;
                                }
                                Log.e("Search For Colour", "POS -> " + POS);
                                if (POS == -1) {
                                    POS = 0;
                                }

                                lastSelectedHeader = POS;

                                Log.e("POS", "" + POS);

                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(POS);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                    } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                }, 100);
                            } else {

                                // Found directly, so the header is recorded and scrolled to
                                // without a delayed click.
                                lastSelectedHeader = POS;

                                Log.e("POS", "" + POS);

                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(POS);
                            }
                        }

                        //Fetch the data of the selected colour
                        mCurrentColor = new SpectrumColor(DataStore.get().mEndUserLoadArea.getColour());
                        // The loaded area's colour becomes current and keeps its palette id. The
                        // chip strip scrolls to col_scroll_level 100ms later.
                        mCurrentColor.mPaletteId = DataStore.get().mEndUserLoadArea.paletteid;

                        // Refreshes the chips so the border moves to the new current colour.
                        mColAdapter.notifyDataSetChanged();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mColAdapter.scrollToSecondary();
                                    }
                                });

                            }
                        }, 100);
                    }
                }
            }
        }

        // Cleared so the first-load branches above do not run again.
        first_load = false;

        // First run: a landscape phone skips the help overlay and only shows the tap hint.
        // Elsewhere the overlay is shown, the first-run flag is cleared, and a touch on the
        // dismiss layer fades the overlay out.
        if (DataStore.get().mFirstAppRunEndUser) {

            if (getResources().getBoolean(R.bool.isLandscape) && !getResources().getBoolean(R.bool.isTablet)) {
                if (show_ttr) {
                    findViewById(R.id.tap_to_remove).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.overlay_root).setVisibility(View.GONE);
                findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
            } else {

                // Cleared here, so later setups take the else branch below.
                DataStore.get().mFirstAppRunEndUser = false;

                //Show the overlay root
                findViewById(R.id.overlay_root).setVisibility(View.VISIBLE);

                //Show the dimiss background layer
                findViewById(R.id.dismiss_layer).setVisibility(View.VISIBLE);

                //Assign the on touch listener to dismiss the help overlay
                findViewById(R.id.dismiss_layer).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //Assign a propert alpha out animator
                        OverlayAlphaAnim = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 1, 0);
                        OverlayAlphaAnim.setDuration(500);
                        OverlayAlphaAnim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // With no active layer yet, the algorithm toggle is hidden and,
                                // unless a project was loaded, the tap hint fades in.
                                PaintLayer cl = SingletonModel.getCurrentCanvas().getActiveLayer();
                                if (cl == null) {
                                    //No active layer yet
                                    //Hide the continue as straight button
                                    varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                                    varButtonHandler.getButtonById(8).setEnabled(false);
                                    if (!loaded) {
                                        if (ExtraTapAlphaIn == null) {
                                            ExtraTapAlphaIn = ObjectAnimator.ofFloat(findViewById(R.id.tap_to_remove), "alpha", 0, 1);
                                            ExtraTapAlphaIn.setDuration(500);
                                            ExtraTapAlphaIn.addListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                    findViewById(R.id.tap_to_remove).setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {

                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {

                                                }
                                            });
                                        }
                                        //Show the extra layer
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ExtraTapAlphaIn.start();
                                            }
                                        });
                                    }
                                }
                            }

                            // The overlay and dismiss layer are removed only after the fade, so
                            // the fade stays visible.
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                //Hide the overlay once faded out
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
                        //Start the animation
                        OverlayAlphaAnim.start();

                        return true;
                    }
                });
            }
        } else {
            // Later runs show the tap hint when required and keep the overlay hidden.
            if (show_ttr) {
                findViewById(R.id.tap_to_remove).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.overlay_root).setVisibility(View.GONE);
            findViewById(R.id.dismiss_layer).setVisibility(View.GONE);
        }

        //Assign the help button on click to the runnable which shows the overlay with help

        findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new fade-in animator is built on each tap.
                OverlayAlphaAnimIn = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 0, 1);
                OverlayAlphaAnimIn.setDuration(500);

                findViewById(R.id.dismiss_layer).setVisibility(View.VISIBLE);
                findViewById(R.id.overlay_root).setVisibility(View.VISIBLE);

                OverlayAlphaAnimIn.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        //Assign the dismiss on Touch Listener
                        findViewById(R.id.dismiss_layer).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                //Assign a propert alpha out animator

                                OverlayAlphaAnim = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 1, 0);
                                OverlayAlphaAnim.setDuration(500);
                                OverlayAlphaAnim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        SingletonModel.getCurrentCanvas().getActiveLayer();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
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
                                //Start the animation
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
                //Start the animation
                OverlayAlphaAnimIn.start();
            }
        });


        //Assign the toolbox on click to the runnable which toggles the toolbox and shows the help overlay

        varButtonHandler.getButtonById(9).varOnClickListener = new custom_view_toolbox_button_code.onToolboxButtonClick() {
            @Override
            public boolean allowClick() {
                return true;
            }

            @Override
            public void onClick(View inherit, boolean state) {
                toggleToolbox();
                OverlayAlphaAnimIn = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 0, 1);
                OverlayAlphaAnimIn.setDuration(500);

                findViewById(R.id.dismiss_layer).setVisibility(View.VISIBLE);
                findViewById(R.id.overlay_root).setVisibility(View.VISIBLE);

                OverlayAlphaAnimIn.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        //Assign the dismiss on Touch Listener
                        findViewById(R.id.dismiss_layer).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                //Assign a propert alpha out animator

                                OverlayAlphaAnim = ObjectAnimator.ofFloat(findViewById(R.id.overlay_root), "alpha", 1, 0);
                                OverlayAlphaAnim.setDuration(500);
                                OverlayAlphaAnim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        SingletonModel.getCurrentCanvas().getActiveLayer();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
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
                                //Start the animation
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
                //Start the animation
                OverlayAlphaAnimIn.start();
            }
        };
    }

	/**
	 * Places the image in the view. The final rectangle always has the view's height and the width
	 * that keeps the image's aspect ratio, centred horizontally. Example: a 1000x500 image in a
	 * 1080x1920 view gives width 1000/500*1920 = 3840 and half 540, so the rectangle spans -1380
	 * to 2460 across and 0 to 1920 down, wider than the view.
	 */
	private RectF determineDrawPosition(PaintCanvasView view, Bitmap image)
	{
		RectF position = new RectF();

		boolean portrait = view.getWidth() < view.getHeight();

		if (portrait)
		{
			// Portrait case: full view width, with the height scaled to the aspect ratio and
			// centred vertically.
			float height = image.getHeight() * 1f / image.getWidth() * view.getWidth();
			float half = view.getHeight() / 2f;
			position.set(0, half - height / 2, view.getWidth(), half + height / 2);
		}
		else
		{
			float width = image.getWidth() * 1f / image.getHeight() * view.getHeight();
			float half = view.getWidth() / 2f;
			position.set(half - width / 2, 0, half + width / 2, view.getHeight());
		}

		// always fit to the view height, overriding the result above
		float width = image.getWidth() * 1f / image.getHeight() * view.getHeight();
		float half = view.getWidth() / 2f;
		position.set(half - width / 2, 0, half + width / 2, view.getHeight());


		return position;
	}

	// press down on imageview
	@Override
	public void onDown(org.opencv.core.Point imagePoint)
	{
		// Handled only on tablets or outside landscape. With the "DEFAULT" colour in paint mode,
		// only the point is kept. Otherwise, unless the recent-colours popup is open, the tool
		// starts on the canvas's working surface and layer (paint mode only), and the touched
		// hotspot is recorded for release and tap.
		if (getResources().getBoolean(R.bool.isTablet) || !getResources().getBoolean(R.bool.isLandscape))
		{
			onDownPoint = imagePoint;

			Log.e("[ ON DOWN ]",
					String.format(Locale.ENGLISH, "%f, %f", imagePoint.x, imagePoint.y));

			if (mCurrentColor.mColour.mId.equals("DEFAULT")
					&& PaintActivity.PaintModeEnabled)
			{
				mAwaitPoint = imagePoint;
				return;
			}

			if (!popupOpen)
			{
				if (currentTool == null)
					return;

				mAwaitPoint = imagePoint;

				PaintCanvas canvas = SingletonModel.getCurrentCanvas();

	
				// didTouchHotspotNoErase tells the tool whether the press landed on an existing
				// area.
				if(PaintActivity.PaintModeEnabled)
					currentTool.init(imagePoint, canvas.requestWorkingSurface(),
						canvas.requestWorkingLayer(), mCurrentColor,
						SingletonModel.didTouchHotspotNoErase(imagePoint));

				// skip hotspot detection while a poly tool already has points
				if (!(currentTool instanceof PolyTool && ((PolyTool) currentTool).hasPoints()))
				{
					// While a polygon is being built, the hotspot state from its first press is
					// kept.
					hotspotOnDown = (SingletonModel.didTouchHotspot(imagePoint));
					hotspotIndex = SingletonModel.didTouchHotspotIndex(imagePoint);
				}

				((PaintCanvasView) findViewById(R.id.paint_view)).invalidate();
			}
		}
	}


	// dragging over imageview
	@Override
	public void onDrag(org.opencv.core.Point imagePoint, org.opencv.core.Point screenPoint)
	{
		// Any drag leaves original mode and untoggles the toggle buttons, keeping ids 6, 8, 4 and
		// 5. A stroke is extended only outside texture sizing and resizing, with no render running
		// and no popup open, and only in paint mode.
		if (getResources().getBoolean(R.bool.isTablet) || !getResources().getBoolean(R.bool.isLandscape))
		{

			if (
				mCurrentColor.mColour.mId.equals("DEFAULT")
				&& PaintActivity.PaintModeEnabled)
			{
				return;
			}


			if (PaintActivity.OriginalModeEnabled)
			{
				PaintActivity.OriginalModeEnabled = false;
				varButtonHandler.toggleOffExcluding(6, 8, 4, 5);
			}

			if (!DataStore.get().mTextureSizing
					&& !DataStore.get().mResizeTextureSizing
					&& !((PaintCanvasView) findViewById(R.id.paint_view)).isRendering()
					&& !popupOpen)
			{
				if (currentTool == null)
					return;
				if (PaintActivity.PaintModeEnabled)
					currentTool.drag(imagePoint, screenPoint);
				((PaintCanvasView) findViewById(R.id.paint_view)).invalidate();
			}
		}
	}

	/**
	 * Shared state is released on back, on save and on the destination result, not here.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}




	// releasing from imageview
	@Override
	public void onRelease(org.opencv.core.Point imagePoint, org.opencv.core.Point screenPoint)
	{
		// Release also leaves original mode. The tool turns the gesture into a command, passing
		// whether it started and ended on an area. A command is executed, controller interaction
		// paused and the view marked as rendering. The algorithm toggle follows the active layer
		// even while a popup is open.
		if (getResources().getBoolean(R.bool.isTablet) || !getResources().getBoolean(R.bool.isLandscape))
		{
			Log.e("[ ON RELEASE ]",
					String.format(Locale.ENGLISH, "%f, %f", imagePoint.x, imagePoint.y));

			if (
				mCurrentColor.mColour.mId.equals("DEFAULT")
				&& PaintActivity.PaintModeEnabled)
			{
				return;
			}


			if (PaintActivity.OriginalModeEnabled)
			{
				PaintActivity.OriginalModeEnabled = false;
				varButtonHandler.toggleOffExcluding(6, 8, 4, 5);
			}

			if (!DataStore.get().mTextureSizing
					&& !DataStore.get().mResizeTextureSizing
					&& !((PaintCanvasView) findViewById(R.id.paint_view)).isRendering()
					)
			{
				Command command = null;

				if (!popupOpen)
				{
					if (currentTool == null)
						return;

					if (PaintActivity.PaintModeEnabled)
					{
						// Pan mode produces no command, so nothing is executed.
						command = currentTool.release(imagePoint, screenPoint,
								SingletonModel.didTouchHotspotNoErase(imagePoint) && hotspotOnDown);

					}


					// execute command
					if (command != null)
					{

						if (command instanceof StrokeCommand)
						{
							if (((StrokeCommand) command).getLayer() instanceof BrushStrokePaintLayer)
							{
							}
						}
						else if (command instanceof ChangeColorCommand)
						{
						}

						PaintCanvas canvas = SingletonModel.getCurrentCanvas();
						canvas.execute(command);


						if (controller != null)
							controller.setInteracting(false);

						// Marks the view as rendering; the render-finished listener clears the
						// flag and lets the controller interact again.
						setProgress();

					}

					((PaintCanvasView) findViewById(R.id.paint_view)).invalidate();
					refreshUndo();

					// Cleared so the next gesture starts without a stale hotspot.
					hotspotOnDown = false;
				}

				// show button 8 only with an active layer and toggle it from that layer's render algorithm
				if (SingletonModel.getCurrentCanvas().getActiveLayer() != null)
				{
					varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
					varButtonHandler.getButtonById(8).setEnabled(true);

					if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() ==
							HS3Render.render_config.ALT2)
					{
						varButtonHandler.getButtonById(8).toggle(true);
					}
					else
					{
						varButtonHandler.getButtonById(8).toggle(false);
					}
				}
				else
				{
					varButtonHandler.getButtonById(8).setVisibility(View.GONE);
					varButtonHandler.getButtonById(8).setEnabled(false);
				}

			}
		}
	}

    /****************************************************************
     * UI Setting Methods
     ****************************************************************/

    private void moveAndShowFloat(int X, int Y, SpectrumColor... optColor) {
        // Shows the floating colour cell at a screen point, with the given colour or the current
        // one, then fades it out. Nothing happens in original mode. Tapping the cell hides it and
        // moves the strips to that colour's palette and chip.
        if (OriginalModeEnabled) {
            return;
        }

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) findViewById(R.id.floating_colour_cell).getLayoutParams();
        int mX = X;
        int mY = Y;
        // Example: if the distance from X to the right edge is 380px and the cell is 556px wide,
        // the start margin becomes screen width minus 556.
        int CellW = view_utils.dpToPx(getActivity(), 212);
        // Keep the cell inside the screen when it would overflow the right edge
        if (view_utils.distance(new Point(X, 0), new Point(mScreenSize.x, 0)) < CellW) {
            mX = mScreenSize.x - CellW;
        }
        // The cell is placed by its top and start margins.
        lp.setMargins(0, mY, 0, 0);
        lp.setMarginStart(mX);
        findViewById(R.id.floating_colour_cell).setLayoutParams(lp);
        findViewById(R.id.floating_colour_cell).invalidate();

        findViewById(R.id.floating_colour_cell).setVisibility(View.VISIBLE);
        findViewById(R.id.floating_colour_cell).setAlpha(1.0f);

        // An optional colour overrides the current one, so a layer's own colour can be shown.
        SpectrumColor cColour = mCurrentColor;
        if (optColor.length > 0) {
            cColour = optColor[0];
        }
        ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setTextColor((cColour.mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE));
        ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setText(cColour.mColour.mName);
        ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setTextColor((cColour.mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE));
        ((TextView) findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setText(cColour.mColour.mDisplayCode);
        // The colour's sRGB hex text is parsed with a # prefix. The labels turn charcoal on light
        // colours and white on dark ones.
        findViewById(R.id.floating_colour_cell).findViewById(R.id.tintlayer).setBackgroundColor(Color.parseColor("#" + cColour.mColour.mSRGB));
        // A new fade animator per call hides the cell once it reaches alpha 0.
        FloatingCellAnim = ObjectAnimator.ofFloat(findViewById(R.id.floating_colour_cell), "alpha", 1f, 0f);
        FloatingCellAnim.setDuration(500);
        FloatingCellAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // The fade starts 500ms after the cell appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FloatingCellAnim.start();
            }
        }, 500);

        // The click listener is replaced on each call.
        findViewById(R.id.floating_colour_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                    // No palette id: the headers are searched for the loaded area's colour as
                    // setupDisplay does. index_load stays 0 when nothing matches.
                    if ((mCurrentColor.mPaletteId.equals(""))) {
                        //  Search for Colour in all Collections
                        obj_colour mColour = DataStore.get().mEndUserLoadArea.getColour();
                        int index_load = 0;
                        for (int i = 0; i < mHeaderAdapter.mSortedList.size(); i++) {
                            obj_palette mPalette = (obj_palette) mHeaderAdapter.mSortedList.get(i);
                            if (!mPalette.mType.equals("fav") && !mPalette.mType.equals("user")) {
                                if (mPalette.getColours().contains(mColour)) {
                                    col_scroll_level = (mPalette.getColours().indexOf(mColour));
                                    index_load = i;
                                    break;
                                }
                                if ((mPalette.getType().equals("all"))) {
                                    String group = "";
                                    if (DataStore.get().mEndUserLoadProject != null) {
                                        group = DataStore.get().mEndUserLoadImage.mImageGroup;
                                    } else {
                                        group = DataStore.get().gSetLastGroup();
                                    }
                                    if (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().contains(mColour)) {
                                        col_scroll_level = (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().indexOf(mColour));
                                        index_load = i;
                                        Log.e("Search For Colour", "Found In All Collections");
                                        break;
                                    }
                                }
                            }
                        }
                        Log.e("Search For Colour", "POS -> " + index_load);
                        if (index_load == -1) {
                            index_load = 0;
                        }
                        // Recorded so the delayed click finds the right child.
                        lastSelectedHeader = index_load;
                        Log.e("POS", "" + index_load);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(index_load);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                            }
                                        } catch (Exception error) {
                                        }
                                        // The chip strip scrolls to col_scroll_level 100ms after
                                        // the header click.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mColAdapter.scrollToSecondary();
                                                    }
                                                });
                                            }
                                        }, 100);
                                    }
                                });
                            }
                        }, 100);
                    } else {
                        // With a palette id, the header position comes from the parallel id and
                        // index lists. An id missing from them gives index -1, get throws, and the
                        // outer catch runs the same area-colour search.
                        int index = mPaletteIds.indexOf(mCurrentColor.mPaletteId);
                        int SelectedIndex = mPaletteIndexs.get(index);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(SelectedIndex);
                        mSelectedIndex = SelectedIndex;
                        try {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSelectedIndex) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSelectedIndex) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSelectedIndex) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                }
                                            } catch (Exception error) {
                                            }
                                        }
                                    });
                                }
                            }, 100);
                        } catch (Exception posex) {
                            //  Search for Colour in all Collections
                            obj_colour mColour = DataStore.get().mEndUserLoadArea.getColour();
                            int index_load = 0;
                            for (int i = 0; i < mHeaderAdapter.mSortedList.size(); i++) {
                                obj_palette mPalette = (obj_palette) mHeaderAdapter.mSortedList.get(i);
                                if (!mPalette.mType.equals("fav") && !mPalette.mType.equals("user")) {
                                    if (mPalette.getColours().contains(mColour)) {
                                        col_scroll_level = (mPalette.getColours().indexOf(mColour));
                                        index_load = i;
                                        break;
                                    }
                                    if ((mPalette.getType().equals("all"))) {
                                        String group = "";
                                        if (DataStore.get().mEndUserLoadProject != null) {
                                            group = DataStore.get().mEndUserLoadImage.mImageGroup;
                                        } else {
                                            group = DataStore.get().gSetLastGroup();
                                        }
                                        if (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().contains(mColour)) {
                                            col_scroll_level = (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().indexOf(mColour));
                                            index_load = i;
                                            Log.e("Search For Colour", "Found In All Collections");
                                            break;
                                        }
                                    }
                                }
                            }
                            Log.e("Search For Colour", "POS -> " + index_load);
                            if (index_load == -1) {
                                index_load = 0;
                            }
                            lastSelectedHeader = index_load;
                            Log.e("POS", "" + index_load);
                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(index_load);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                                } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                                }
                                            } catch (Exception error) {
                                            }
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mColAdapter.scrollToSecondary();
                                                        }
                                                    });
                                                }
                                            }, 100);
                                        }
                                    });
                                }
                            }, 100);
                        }
                    }
                } catch (Exception error) {
                    //  Search for Colour in all Collections
                    if (DataStore.get().mEndUserLoadArea != null) {
                        // The fallback search runs only when an area was loaded.
                        obj_colour mColour = DataStore.get().mEndUserLoadArea.getColour();
                        int index_load = 0;
                        for (int i = 0; i < mHeaderAdapter.mSortedList.size(); i++) {
                            obj_palette mPalette = (obj_palette) mHeaderAdapter.mSortedList.get(i);
                            if (!mPalette.mType.equals("fav") && !mPalette.mType.equals("user")) {
                                if (mPalette.getColours().contains(mColour)) {
                                    col_scroll_level = (mPalette.getColours().indexOf(mColour));
                                    index_load = i;
                                    break;
                                }
                                if ((mPalette.getType().equals("all"))) {
                                    String group = "";
                                    if (DataStore.get().mEndUserLoadProject != null) {
                                        group = DataStore.get().mEndUserLoadImage.mImageGroup;
                                    } else {
                                        group = DataStore.get().gSetLastGroup();
                                    }
                                    if (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().contains(mColour)) {
                                        col_scroll_level = (DataStore.get().getPaletteGroupStore().getGroup(group).getColours().indexOf(mColour));
                                        index_load = i;
                                        Log.e("Search For Colour", "Found In All Collections");
                                        break;
                                    }
                                }
                            }
                        }
                        Log.e("Search For Colour", "POS -> " + index_load);
                        if (index_load == -1) {
                            index_load = 0;
                        }
                        lastSelectedHeader = index_load;
                        Log.e("POS", "" + index_load);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(index_load);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                            }
                                        } catch (Exception error) {
                                        }
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mColAdapter.scrollToSecondary();
                                                    }
                                                });
                                            }
                                        }, 100);
                                    }
                                });
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    private void moveAndShowFloatStatic(int x, int y, SpectrumColor... color){
        // Like moveAndShowFloat, but the cell stays visible with no fade. Taps that select or
        // recolour an existing area use it. Tapping the cell moves the strips to that colour's
        // palette.
        if (OriginalModeEnabled) return;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) findViewById(R.id.floating_colour_cell).getLayoutParams();
        // Keep the floating cell fully on screen near the right edge
        x = view_utils.distance(new Point(x, 0), new Point(mScreenSize.x, 0)) < view_utils.dpToPx(getActivity(), 212) ? mScreenSize.x - view_utils.dpToPx(getActivity(), 212) : x;
        params.setMargins(0, y, 0, 0);
        params.setMarginStart(x);
        findViewById(R.id.floating_colour_cell).setLayoutParams(params);
        findViewById(R.id.floating_colour_cell).invalidate();
        findViewById(R.id.floating_colour_cell).setVisibility(View.VISIBLE);
        findViewById(R.id.floating_colour_cell).setAlpha(1);
        SpectrumColor SC = color.length > 0 ? color[0] : mCurrentColor;
        ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setTextColor(SC.mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
        ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_name)).setText(SC.mColour.mName);
        ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setTextColor(SC.mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);
        ((TextView)findViewById(R.id.floating_colour_cell).findViewById(R.id.colour_code)).setText(SC.mColour.mDisplayCode);
        findViewById(R.id.floating_colour_cell).findViewById(R.id.tintlayer).setBackgroundColor(Color.parseColor("#" + SC.mColour.mSRGB));
        findViewById(R.id.floating_colour_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);
                    final String id = mCurrentColor.mPaletteId;
                    // An empty palette id means the colour came from a derived palette, so the
                    // headers are searched.
                    if (id.equals("")) {
                        // Find the header palette that holds the loaded area's colour
                        final obj_colour col = DataStore.get().mEndUserLoadArea.getColour();
                        int pos = 0;
                        for (Object item : mHeaderAdapter.mSortedList) {
                            obj_palette palette = (obj_palette) item;
                            if (!palette.mType.equals("fav") && !palette.mType.equals("user")) {
                                if (palette.getColours().contains(col)) {
                                    col_scroll_level = palette.getColours().indexOf(col);
                                    break;
                                } else if (palette.getType().equals("all")) {
                                    String id_all = DataStore.get().mEndUserLoadProject != null ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();
                                    if (DataStore.get().getPaletteGroupStore().getGroup(id_all).getColours().contains(col)) {
                                        col_scroll_level = DataStore.get().getPaletteGroupStore().getGroup(id_all).getColours().indexOf(col);
                                        Log.e("Search For Colour", "Found In All Collections");
                                        break;
                                    }
                                }
                            }
                            pos++;
                        }
                        // pos equals the list size only when the loop ran out without a break;
                        // that becomes -1 and then 0.
                        pos = pos == mHeaderAdapter.mSortedList.size() ? -1 : pos;
                        Log.e("Search For Colour", "POS -> " + pos);
                        pos = pos == -1 ? 0 : pos;
                        lastSelectedHeader = pos;
                        Log.e("POS", ""+pos);
                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(pos);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                            } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == lastSelectedHeader) {
                                                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                            }
                                        } catch (Exception e) {

                                        }
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mColAdapter.scrollToSecondary();
                                                    }
                                                });
                                            }
                                        }, 100);
                                    }
                                });
                            }
                        }, 100);
                        return;
                    }
                    // An unknown id gives index -1 and throws; the catch below ignores it.
                    int pos = mPaletteIndexs.get(mPaletteIds.indexOf(id));
                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).scrollToPosition(pos);
                    mSelectedIndex = pos;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).getTag() == mSelectedIndex) {
                                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(0).callOnClick();
                                        } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).getTag() == mSelectedIndex) {
                                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(1).callOnClick();
                                        } else if ((int) ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).getTag() == mSelectedIndex) {
                                            ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getChildAt(2).callOnClick();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    }, 100);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Tap handler, for tablets or outside landscape only. In choose-area mode, a tap that started
     * and ended on a textured area begins resizing it. Otherwise, outside the sizing modes and
     * renders and with a colour chosen, the tool's tap command is handled. Selecting an area
     * activates it and shows the static cell. Recolouring an area with the colour it already has
     * also activates it and shows the cell instead of executing. Any other command is executed.
     */
    public void onTouch(org.opencv.core.Point position) {
        if (!getResources().getBoolean(R.bool.isTablet) && getResources().getBoolean(R.bool.isLandscape)) return;
        Log.e("[ ON TOUCH ]", String.format(Locale.ENGLISH, "%f, %f", position.x, position.y));
        if (DataStore.get().mResizeTextureSizing) {
            // Resizing starts only when the press also began on an area.
            if (SingletonModel.getTouchedHotspot(position) != null && hotspotOnDown) {
                if (SingletonModel.getTouchedHotspot(position).referenceLayer.getColor().mColour.isTexture())
                    __resize_init(position, SingletonModel.getCurrentCanvas().paintLayerChain.indexOf((SingletonModel.getTouchedHotspot(position).referenceLayer)));
            }
            return;
        }
        // Sizing modes and running renders ignore taps.
        if (!DataStore.get().mTextureSizing && !DataStore.get().mResizeTextureSizing && !((PaintCanvasView) findViewById(R.id.paint_view)).isRendering()) {
            if (mCurrentColor.mColour.mId.equals ("DEFAULT") && PaintModeEnabled) return;
            if (popupOpen) return;
            if (currentTool == null) return;
            // Pan mode gives no command.
            Command cmd = !PaintModeEnabled ? null : currentTool.touch(SingletonModel.didTouchHotspotNoErase(position) && hotspotOnDown);

            if (cmd != null && cmd instanceof SelectAreaCommand && !OriginalModeEnabled) {
                SelectAreaCommand selectAreaCommand = (SelectAreaCommand) cmd;
                SingletonModel.getCurrentCanvas().setActiveLayer(SingletonModel.getCurrentCanvas().paintLayerChain.get(selectAreaCommand.getLayerIndex()));
                // The area origin is converted from sheet to viewport coordinates. In RTL, x is
                // mirrored as screen width minus x, because the cell is placed by its start
                // margin.
                int x = (int) SingletonModel.getImageGestureController().convertSheetToViewport(new org.opencv.core.Point(SingletonModel.getCurrentCanvas().paintLayerChain.get(selectAreaCommand.getLayerIndex()).getOrigin().x, 0)).x;
                moveAndShowFloatStatic(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? mScreenSize.x - x : x,
                        (int) SingletonModel.getImageGestureController().convertSheetToViewport(new org.opencv.core.Point(0,SingletonModel.getCurrentCanvas().paintLayerChain.get(selectAreaCommand.getLayerIndex()).getOrigin().y)).y,
                        SingletonModel.getCurrentCanvas().paintLayerChain.get(selectAreaCommand.getLayerIndex()).getColor());
            }
            else if (cmd != null) {
                if (cmd instanceof ChangeColorCommand) {
                    ChangeColorCommand changeColorCommand = (ChangeColorCommand) cmd;
                    // Same id as the layer's colour: no command is executed.
                    if (SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).getColor().mColour.mId.equals(changeColorCommand.getColor().mColour.mId)) {
                        // The cell is skipped in original mode and for erase layers.
                        if (!OriginalModeEnabled && !SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).isErase()) {
                            int x = (int) SingletonModel.getImageGestureController().convertSheetToViewport(new org.opencv.core.Point(SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).getOrigin().x, 0)).x;
                            moveAndShowFloatStatic(DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? mScreenSize.x - x : x,
                                    (int) SingletonModel.getImageGestureController().convertSheetToViewport(new org.opencv.core.Point(0,SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).getOrigin().y)).y,
                                    new SpectrumColor(changeColorCommand.getColor().mColour));
                        }
                        // Child layers are never made active here.
                        if (!SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()).isChild()) {
                            SingletonModel.getCurrentCanvas().setActiveLayer(SingletonModel.getCurrentCanvas().paintLayerChain.get(changeColorCommand.getLayerIndex()));
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.paint_view).invalidate();
                            }
                        });
                        if (SingletonModel.getCurrentCanvas().getActiveLayer()!=null) {
                            varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                            varButtonHandler.getButtonById(8).setEnabled(true);
                            if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX()== HS3Render.render_config.ALT2) varButtonHandler.getButtonById(8).toggle(true);
                            else varButtonHandler.getButtonById(8).toggle(false);
                        } else {
                            varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                            varButtonHandler.getButtonById(8).setEnabled(false);
                        }
                        return;
                    }
                }
                // Executing a real change also leaves original mode.
                if (OriginalModeEnabled) {
                    OriginalModeEnabled = false;
                    findViewById(R.id.button_toolbox_original).setBackground(null);
                }
                SingletonModel.getCurrentCanvas().execute(cmd);
                if (controller != null) controller.setInteracting(false);
                setProgress();
                if (SingletonModel.getCurrentCanvas().getActiveLayer()!=null) {
                    varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                    varButtonHandler.getButtonById(8).setEnabled(true);
                    if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2)
                        varButtonHandler.getButtonById(8).toggle(true);
                    else varButtonHandler.getButtonById(8).toggle(false);
                } else {
                    varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                    varButtonHandler.getButtonById(8).setEnabled(false);
                }
            } else if (OriginalModeEnabled) {
                // A tap with no command in original mode leaves it and re-renders off the UI
                // thread.
                OriginalModeEnabled = false;
                findViewById(R.id.button_toolbox_original).setBackground(null);
                ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SingletonModel.getCurrentCanvas().render();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.paint_view).invalidate();
                                ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(false);
                            }
                        });
                    }
                }).start();
            }

            // The toggle is refreshed again on every path that did not return early.
            if (SingletonModel.getCurrentCanvas().getActiveLayer()!=null) {
                varButtonHandler.getButtonById(8).setVisibility(View.VISIBLE);
                varButtonHandler.getButtonById(8).setEnabled(true);
                if (SingletonModel.getCurrentCanvas().getActiveLayer().getAlgX() == HS3Render.render_config.ALT2)
                    varButtonHandler.getButtonById(8).toggle(true);
                else varButtonHandler.getButtonById(8).toggle(false);
            } else {
                varButtonHandler.getButtonById(8).setVisibility(View.GONE);
                varButtonHandler.getButtonById(8).setEnabled(false);
            }
            ((PaintCanvasView)findViewById(R.id.paint_view)).invalidate();
            refreshUndo();
            hotspotOnDown = false;
        }
    }

    /**
     * Clears hotspotOnDown only when a tool is set; exceptions are swallowed.
     */
    public void onLongPress(org.opencv.core.Point position) {
        try {
            Log.d(TAG, "Long Press!");
            if (currentTool == null) {
                Log.d(TAG, "Null Detected!");
                return;
            }
            hotspotOnDown = false;
        } catch (Exception e) {}
    }

    /**
     * Recomputes the sheet and replaces the gesture controller, dropping whatever pan and zoom
     * state the old one held. It then rewires the listeners and the view's touch routing.
     */
    @Override
    public void onDoubleTap(org.opencv.core.Point point) {
        final PaintCanvasView paintCanvasView = (PaintCanvasView) findViewById(R.id.paint_view);
        findViewById(R.id.paint_root_view);

        Bitmap paintImage = SingletonModel.getCurrentPaintImage();
        paintCanvasView.attachPaintCanvas(SingletonModel.getCurrentCanvas(), sheet = determineDrawPosition(paintCanvasView, paintImage));


        controller = new ImageGestureController(sheet,
            new org.opencv.core.Point(paintImage.getWidth(), paintImage.getHeight()),
            new RectF(paintCanvasView.getLeft(), paintCanvasView.getTop(), paintCanvasView.getRight(), paintCanvasView.getBottom()));
        SingletonModel.setImageGestureController(controller);
        controller.setManipulationListener(new ImageGestureController.ManipulationListener() {
            @Override
            public void onManipulated() {
                findViewById(R.id.paint_view).invalidate();
            }

            @Override
            public void onDrawnAboveBottom() {

            }
        });
        controller.setInteractionListener(PaintActivity.this);
        paintCanvasView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return controller.handleGesture(event);
            }
        });

        paintCanvasView.invalidate();
        refreshUndo();
    }

    /**
     * Only flags the view as rendering; the render-finished listener clears the flag.
     */
    private void setProgress() {
        ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
    }

    /**
     * Result from the destination picker that save started with code 999. RESULT_OK tears down the
     * shared state as the other exit paths do and finishes with RESULT_OK. Any other result
     * releases the orientation lock set when saving.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode==999) {
            if (resultCode == RESULT_OK) {

                setResult(RESULT_OK);

                DataStore.get().mEndUserLoadImage = null;
                DataStore.get().mEndUserLoadArea = null;
                DataStore.get().mEndUserLoadProject = null;

                mUpdateListener = null;
                controllerNull();
                PaintCanvas tempCanvas = SingletonModel.getCurrentCanvas();
                if(tempCanvas!=null)
                    tempCanvas.free();

                SingletonModel.getInstance(getActivity()).currentCanvas = new PaintCanvas();
                SingletonModel.setImageGestureController(null);
                SingletonModel.setCurrentToolButtonStrategy(null);
                SingletonModel.setCurrentMagicSubmask(null);
                SingletonModel.setCurrentPaintImage(null);
                SingletonModel.setCurrentPaintColor(null);
                ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setOnSeekBarChangeListener(null);
                SingletonModel.setSeekbarAndTextView(null,null);
                SingletonModel.getInstance(getActivity()).slices.clear();
                SingletonModel.mResizeCallback=null;
                SingletonModel.mRenderComp=null;
                SingletonModel.mCallback=null;
                SingletonModel.mBin=null;
                SingletonModel.mAct = null;


                for(Hotspot hot:SingletonModel.getCurrentHotspots()){
                    hot.referenceLayer=null;
                }

                SingletonModel.getCurrentHotspots().clear();


                for(Hotspot hot:SingletonModel.getUndoHotspots()){
                    hot.referenceLayer=null;
                }

                SingletonModel.getUndoHotspots().clear();
                SingletonModel.clearPolyUpdate();
                DataStore.get().mAllColorCollections.clear();
                DataStore.get().mAllColorsResults.clear();
                DataStore.get().mAllColourResultSelected = null;

                System.gc();
                OriginalModeEnabled = false;
                PaintModeEnabled = true;
                DataStore.get().mEndUserAdding = false;

                finish();
            } else {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }




    }

    /**
     * Model update callback: rebuilds the chip strip.
     */
    @Override
    public void updateCompleted() {
        mColAdapter.notifyDataSetChanged();
    }


    /**
     * Enters texture sizing. It sets the flag that blocks drags and taps, then on the UI thread
     * switches cancel to __cancel, shows the seek bar, its label and a set button that calls the
     * model's mCallback.__finish, and hides save, the toolbox and the strips.
     */
    @Override
    public void __init_sizing() {

        DataStore.get().mTextureSizing = true;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        __cancel();
                    }
                });

                ((SeekBar)SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.VISIBLE);
                ((TextView)SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.VISIBLE);

                findViewById(R.id.button_set).setVisibility(View.VISIBLE);
                findViewById(R.id.button_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SingletonModel.mCallback.__finish();
                    }
                });

                findViewById(R.id.button_save).setVisibility(View.INVISIBLE);
                findViewById(R.id.toolbox).setVisibility(View.INVISIBLE);
                findViewById(R.id.horizontal_listview).setVisibility(View.INVISIBLE);
                findViewById(R.id.button_search).setVisibility(View.INVISIBLE);
                findViewById(R.id.horizontal_listview_headers).setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Central tool switch for the tool buttons and the toolbox handlers; passing any value for
     * doNotToogle keeps the toolbox from toggling. Erase and highlight bookkeeping runs before the
     * DEFAULT-colour return, so with no colour chosen only that part happens. After it, polygon
     * points are cleared when leaving polygon, the texture-scale button is updated, the strategy
     * is switched and the highlight moves.
     */
    public void selectTool(final View v, boolean... doNotToogle) {

        // Erase is disabled and dimmed while slicing.
        if (v.getId() == R.id.colourise_button_slice) {
            varButtonHandler.getButtonById(6).setEnabled(false);
            varButtonHandler.getButtonById(6).setAlpha(0.4F);
        } else {
            varButtonHandler.getButtonById(6).setEnabled(true);
            varButtonHandler.getButtonById(6).setAlpha(1.0F);
        }

        // Magic and brush leave pan mode and untoggle the toggle buttons.
        if (v.getId() == R.id.button_magic || v.getId() == R.id.button_brush) {
            if (!PaintModeEnabled)
                findViewById(R.id.button_pan).callOnClick();

            // untoggle every toolbox button except the ones with handler ids 2, 8 and 6
            varButtonHandler.toggleOffExcluding(2, 8, 6);
        }


        // magicWasSelected tracks whether magic was the last paint tool. Erase leaves it as it is;
        // every other tool clears it.
        if (v.getId() == R.id.button_magic || v.getId() == R.id.colourise_button_erase) {
            if (v.getId() == R.id.button_magic) {
                if(!magicWasSelected)
                {
                    magicWasSelected = true;
                }
            }
        } else {
            if (magicWasSelected) {
                magicWasSelected = false;
            }


        }

        // Any non-erase tool switches erasing off first; calling selectErase while erasing is how
        // it is turned off here.
        if(v.getId()!=R.id.colourise_button_erase &&
                SingletonModel.getCurrentToolButtonStrategy().isErasing())
        {
            SingletonModel.getCurrentToolButtonStrategy().selectErase();
            varButtonHandler.getButtonById(6).toggle(false);
        }


        // With no colour chosen, nothing else changes.
        if (mCurrentColor.mColour.mId.equals("DEFAULT"))
            return;

        if (v.getId() == R.id.colourise_button_poly || v.getId() == R.id.colourise_button_slice) {
            ((ImageButton) findViewById(R.id.button_magic)).setColorFilter(new PorterDuffColorFilter(
                    0xFF000000, PorterDuff.Mode.SRC_IN));

            ((ImageButton) findViewById(R.id.button_brush)).setColorFilter(new PorterDuffColorFilter(
                    0xFF000000, PorterDuff.Mode.SRC_IN));
        }

        // Tools in the toolbox close it; magic and brush do not toggle it.
        if(doNotToogle.length==0 && v.getId()!=R.id.button_brush && v.getId()!=R.id.button_magic)
        {
            toggleToolbox();
        }

        // runOnUiThread runs at once when already on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.slice_bin).setVisibility(View.INVISIBLE);
            }
        });

        // Leaving polygon clears its points and re-renders asynchronously. The polygon header
        // collapses unless the new tool is erase.
        if (v.getId() != R.id.colourise_button_poly) {
            if(SingletonModel.getCurrentToolButtonStrategy().getCurrentTool() instanceof PolyTool)
            {
                ((PolyTool)SingletonModel.getCurrentToolButtonStrategy().getCurrentTool()).clearPoints();
                SingletonModel.getCurrentCanvas().asyncRender();
            }

            if (mOpen && v.getId() != R.id.colourise_button_erase) {
                ConstraintLayout.LayoutParams mParams = (ConstraintLayout.LayoutParams) ((ImageView) findViewById(R.id.poly_header)).getLayoutParams();
                mParams.height = view_utils.dpToPx(getActivity(), 0);
                findViewById(R.id.poly_header).setLayoutParams(mParams);
                findViewById(R.id.poly_header).invalidate();
                mOpen = false;
            }
        }

        String imageGroup = DataStore.get().mEndUserLoadProject != null ?
                DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();

        // Group "i" reads the first magic flag and other groups read the second. With magic off,
        // the scale button stays only for brush or erase; with it on, only for magic or erase.
        if(imageGroup.equals("i")?
                !((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst())
                :!((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond()))
        {
            if(v.getId()!=R.id.button_brush && v.getId()!=R.id.colourise_button_erase)
            {
                findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if(v.getId()!=R.id.button_magic && v.getId()!=R.id.colourise_button_erase)
            {
                findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
            }
        }

        PaintCanvasView paintView = ((PaintCanvasView) findViewById(R.id.paint_view));

        switch (v.getId()) {
            case R.id.colourise_button_erase:

                // Records the state erasing will have after the toggle: 1 when it was off.
                current_int_erase = SingletonModel.getCurrentToolButtonStrategy().isErasing()?0:1;

                SingletonModel.getCurrentToolButtonStrategy().selectErase();
                // Erasing while the magic tool is current switches to brush. Turning erase off
                // after magic was last chosen returns to magic. Either way, the old highlight is
                // removed and the new one drawn.
                if(SingletonModel.getCurrentToolButtonStrategy().isErasing())
                {
                    if(SingletonModel.getCurrentToolButtonStrategy().getCurrentTool() instanceof MagicTool)
                    {
                        varButtonHandler.toggleOffExcluding(2, 8, 6);
                        SingletonModel.getCurrentToolButtonStrategy().selectBrush();
                        if (current_tool == R.id.button_magic || current_tool == R.id.button_brush) {
                            ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(
                                    0xFF000000, PorterDuff.Mode.SRC_IN));
                        } else {
                            findViewById(current_tool).setBackground(null);
                        }
                        current_tool = R.id.button_brush;
                        ((ImageButton) findViewById(R.id.button_brush)).setColorFilter(new PorterDuffColorFilter(
                                getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                    }
                }
                else {
                    if(magicWasSelected)
                    {
                        varButtonHandler.toggleOffExcluding(2, 8, 6);
                        SingletonModel.getCurrentToolButtonStrategy().selectMagic();
                        if (current_tool == R.id.button_magic || current_tool == R.id.button_brush) {
                            ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(
                                    0xFF000000, PorterDuff.Mode.SRC_IN));
                        } else {
                            findViewById(current_tool).setBackground(null);
                        }
                        current_tool = R.id.button_magic;
                        ((ImageButton) findViewById(R.id.button_magic)).setColorFilter(new PorterDuffColorFilter(
                                getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
                    }
                }

                paintView.invalidate();
                break;
            case R.id.button_brush:

                current_int_tool = 1;
                // When magic is off for the group, brush shows the scale button if any layer's
                // colour is a texture.
                if(imageGroup.equals("i")
                        ?!((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst())
                        :!((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond()))
                {
                    boolean isTexture = false;
                    for(PaintLayer lay:SingletonModel.getCurrentCanvas().paintLayerChain)
                    {
                        if(lay.getColor().mColour.isTexture())
                        {
                            findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
                            isTexture = true;
                        }
                    }
                    if(!isTexture)
                        findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
                }

                SingletonModel.getCurrentToolButtonStrategy().selectBrush();
                paintView.invalidate();
                break;

            case R.id.button_magic:
            {
                // Magic runs the texture check unconditionally.
                boolean isTexture = false;
                for(PaintLayer lay:SingletonModel.getCurrentCanvas().paintLayerChain)
                {
                    if(lay.getColor().mColour.isTexture())
                    {
                        findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
                        isTexture = true;
                    }
                }
                if(!isTexture)
                    findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);

                current_int_tool = 0;
                SingletonModel.getCurrentToolButtonStrategy().selectMagic();
                paintView.invalidate();
                break;
            }

            // Polygon expands its header to 48dp only once.
            case R.id.colourise_button_poly:
                current_int_tool = 2;

                if (!mOpen) {
                    ConstraintLayout.LayoutParams mParams = (ConstraintLayout.LayoutParams) ((ImageView) findViewById(R.id.poly_header)).getLayoutParams();
                    mParams.height = view_utils.dpToPx(getActivity(), 48);
                    findViewById(R.id.poly_header).setLayoutParams(mParams);
                    findViewById(R.id.poly_header).invalidate();
                    mOpen = true;
                }

                SingletonModel.getCurrentToolButtonStrategy().selectPoly();
                paintView.invalidate();
                break;
            // Slice shows the bin as a drop target.
            case R.id.colourise_button_slice:
                current_int_tool = 3;

                SingletonModel.getCurrentToolButtonStrategy().selectSlice();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.slice_bin).setVisibility(View.VISIBLE);
                    }
                });

                paintView.invalidate();
                break;
            default:
                break;
        }

        // For tools other than erase, the highlight moves: magic and brush use a blue colour
        // filter, the others a background.
        if(v.getId()!=R.id.colourise_button_erase)
        {
            if (current_tool == R.id.button_magic || current_tool == R.id.button_brush) {
                ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(
                        0xFF000000, PorterDuff.Mode.SRC_IN));
            } else {
                findViewById(current_tool).setBackground(null);
            }
            if (v.getId() == R.id.button_magic || v.getId() == R.id.button_brush) {
                current_tool = v.getId();
                ((ImageButton) findViewById(current_tool)).setColorFilter(new PorterDuffColorFilter(
                        getResources().getColor(R.color.bright_blue), PorterDuff.Mode.SRC_IN));
            } else {
                current_tool = v.getId();
                findViewById(current_tool).setBackgroundResource(R.drawable.drawable_tool_bg);
            }
        }
        else
        {
            // The erase button shows its on or off state through its background, label and tint.
            if(SingletonModel.getCurrentToolButtonStrategy().isErasing())
            {
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setBackgroundResource(R.drawable.drawable_tool_bg);
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_erase_off));
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setTextColor(getResources().getColor(R.color.norretixBlue));
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setColorFilter(getResources().getColor(R.color.norretixBlue));
            }
            else
            {
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setBackgroundDrawable(null);
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_erase_on));
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setTextColor(0xff000000);
                ((custom_view_toolbox_button)findViewById(R.id.colourise_button_erase)).setColorFilter(0xff000000);
            }

        }

    }

  /**
   * Ends texture sizing or texture resizing, whichever is active. Plain sizing replays the
   * captured event on the UI thread, ends scaling and marks rendering, then restores cancel, hides
   * the sizing controls and shows the normal UI. Resizing computes the scale as the scaled
   * rectangle over the layer's rectangle and executes it as an undoable ChangeScaleCommand.
   */
  @Override
  public void __finish() {

    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

    if (!DataStore.get().mResizeTextureSizing) {
      DataStore.get().mTextureSizing = false;

      // mCapturedEvent is a Runnable. With none captured, sizing ends without applying anything.
      if (SingletonModel.mCapturedEvent != null) {
        getActivity().runOnUiThread(SingletonModel.mCapturedEvent);
        SingletonModel.getCurrentCanvas().endTextureScaling();
        ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
      }

      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              onBackPressed();
            }
          });
          ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.INVISIBLE);
          ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.INVISIBLE);
          findViewById(R.id.button_set).setVisibility(View.INVISIBLE);
          findViewById(R.id.button_save).setVisibility(View.VISIBLE);
          findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
          findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
          findViewById(R.id.button_search).setVisibility(View.VISIBLE);
          findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
          refreshUndo();
        }
      });

    } else {

      //resize!
      DataStore.get().mResizeTextureSizing = false;

      // Example: a scaled rectangle 300 wide over a layer rectangle 200 wide gives scaleX 1.5.
      // Both values are cast to float, so the division is not an integer division.
      float scaleX = (((float) PaintCanvas.mTextureScaledRect.width()) / ((float) SingletonModel.getCurrentCanvas().paintLayerChain.get(selectedHotspot).getRect().width()));
      float scaleY = (((float) PaintCanvas.mTextureScaledRect.height()) / ((float) SingletonModel.getCurrentCanvas().paintLayerChain.get(selectedHotspot).getRect().height()));

      PaintCanvas.mTextureScaledRect = null;

      SingletonModel.getCurrentCanvas().endTextureScaling();
      ((PaintCanvasView) findViewById(R.id.paint_view)).setRendering(true);
      SingletonModel.getCurrentCanvas().execute(new ChangeScaleCommand(selectedHotspot, scaleX, scaleY));


      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {

          ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.INVISIBLE);
          ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.INVISIBLE);
          findViewById(R.id.button_set).setVisibility(View.INVISIBLE);
          findViewById(R.id.button_save).setVisibility(View.VISIBLE);


          // The scale button returns for brush when the group's magic flag is off, and for magic
          // when it is on.
          String endUserImage_group = (DataStore.get().mEndUserLoadProject != null) ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();


          if (endUserImage_group.equals("i")
              ? !((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst())
              : !((Boolean) DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond())) {

            if (currentTool instanceof BrushTool) findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);

          } else if (currentTool instanceof MagicTool) {
            findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
          }

          findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
          findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
          findViewById(R.id.button_search).setVisibility(View.VISIBLE);
          findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
          refreshUndo();
        }
      });

    }


  }


  /**
   * Abandons texture sizing. It clears the active path, drops the sizing flag, refreshes the
   * working layer for magic or brush, ends scaling, hides the seek bar, and restores the normal
   * controls and the cancel-as-back listener.
   */
  @Override
  public void __cancel() {

    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    SingletonModel.getCurrentToolButtonStrategy().getCurrentTool().clearActivePath();


    DataStore.get().mTextureSizing = false;
    if (currentTool instanceof MagicTool || currentTool instanceof BrushTool) {
      SingletonModel.getCurrentCanvas().refreshWorkingLayer();
      currentTool.clearActivePath();
    }

    SingletonModel.getCurrentCanvas().endTextureScaling();

    ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.INVISIBLE);
    ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.INVISIBLE);


    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            onBackPressed();
          }
        });

        findViewById(R.id.button_set).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_save).setVisibility(View.VISIBLE);
        findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
        findViewById(R.id.button_search).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Redraws while sizing.
   */
  @Override
  public void __update() {

    findViewById(R.id.paint_view).invalidate();

  }

  /**
   * Saves state for recreation. The chip list goes into the static col_handler, sizing modes are
   * cancelled and polygon points cleared. On a landscape phone, paint mode is turned off and the
   * strips and toolbox hidden. The header, load, scale, tool, erase and magic values go into the
   * bundle, and the colour into DataStore.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {

    try {
      col_handler = new LinkedList<>(mColAdapter.mCols);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    if (DataStore.get().mTextureSizing) __cancel();
    if (DataStore.get().mResizeTextureSizing) __resize_cancel();

    if (currentTool != null && currentTool instanceof PolyTool) {

      ((PolyTool) currentTool).clearPoints();


      SingletonModel.getCurrentCanvas().refreshWorkingLayer();
      findViewById(R.id.paint_view).invalidate();

    }


    // Orientation value 2 is landscape.
    if (getResources().getConfiguration().orientation == 2 && !getResources().getBoolean(R.bool.isTablet)) {
      PaintModeEnabled = false;
      findViewById(R.id.horizontal_listview).setVisibility(View.INVISIBLE);
      findViewById(R.id.toolbox).setVisibility(View.INVISIBLE);
      findViewById(R.id.horizontal_listview_headers).setVisibility(View.INVISIBLE);
    } else PaintModeEnabled = true;


    outState.putInt("last", lastSelectedHeader);

    // In portrait with the button hidden, showScale keeps its previous value.
    if (findViewById(R.id.area_scale_reset).getVisibility() == View.VISIBLE) {
      showScale = 1;
    } else if (getResources().getConfiguration().orientation == 2) {
      showScale = 0;
    }

    outState.putBoolean("loaded", loaded);
    outState.putInt("scale", showScale);
    outState.putInt("tool", current_int_tool);
    outState.putInt("erase", current_int_erase);
    outState.putBoolean("wasmagic", magicWasSelected);

    // The static colour is also kept in DataStore, where onCreate reads it back.
    DataStore.get().mStoredColor = mCurrentColor;


    super.onSaveInstanceState(outState);
  }

  /**
   * Enters choose-area mode for resizing. It flags the mode, switches cancel to __resize_cancel,
   * shows the prompt and a dimmed, disabled set button, and hides the rest of the UI. onTouch then
   * waits for a tap on a textured area.
   */
  @Override
  public void __resising_choosing_init() {

    DataStore.get().mResizeTextureSizing = true;

    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {

        findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            __resize_cancel();
          }
        });

        findViewById(R.id.chooseAreaHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.button_set).setVisibility(View.VISIBLE);
        findViewById(R.id.button_set).setAlpha(0.5f);
        findViewById(R.id.button_set).setEnabled(false);
        findViewById(R.id.button_set).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            SingletonModel.mCallback.__finish();
          }
        });

        findViewById(R.id.button_save).setVisibility(View.INVISIBLE);
        findViewById(R.id.toolbox).setVisibility(View.INVISIBLE);
        findViewById(R.id.horizontal_listview).setVisibility(View.INVISIBLE);
        findViewById(R.id.horizontal_listview_headers).setVisibility(View.INVISIBLE);
        findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_search).setVisibility(View.INVISIBLE);

        findViewById(R.id.paint_view).invalidate();

      }
    });

  }

  /**
   * Starts resizing the texture of the layer at the given index; negative indexes are ignored. The
   * set button is enabled, the seek bar shown, and the canvas begins scaling from the tap point
   * with the layer's texture id, rectangle and current X scale.
   */
  @Override
  public void __resize_init(final org.opencv.core.Point start, final int hotspot) {

    if (hotspot < 0) return;

    selectedHotspot = hotspot;

    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {

        findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_set).setAlpha(1f);
        findViewById(R.id.button_set).setEnabled(true);

        ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.VISIBLE);
        ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.VISIBLE);

        findViewById(R.id.chooseAreaHeader).setVisibility(View.INVISIBLE);

        SingletonModel.getCurrentCanvas().startTextureScaling(SingletonModel.getCurrentCanvas().paintLayerChain.get(hotspot).getColor().mColour.mId, new Point((int) start.x, (int) start.y), SingletonModel.getCurrentCanvas().paintLayerChain.get(hotspot).getRect(), SingletonModel.getCurrentCanvas().paintLayerChain.get(hotspot).getScaleX());
      }

    });

  }

  /**
   * Only shows the toolbar again.
   */
  @Override
  public void __resize_finish() {
    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
  }

  /**
   * Leaves resizing without applying it. It clears the path and the flag, ends scaling and
   * re-renders on the calling thread, then restores the controls.
   */
  @Override
  public void __resize_cancel() {

    findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    SingletonModel.getCurrentToolButtonStrategy().getCurrentTool().clearActivePath();
    DataStore.get().mResizeTextureSizing = false;

    SingletonModel.getCurrentCanvas().endTextureScaling();
    SingletonModel.getCurrentCanvas().render();


    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            onBackPressed();
          }
        });

        ((SeekBar) SingletonModel.getSeekbarAndTextView().getObject1()).setVisibility(View.INVISIBLE);
        ((TextView) SingletonModel.getSeekbarAndTextView().getObject2()).setVisibility(View.INVISIBLE);

        findViewById(R.id.button_set).setVisibility(View.INVISIBLE);
        findViewById(R.id.chooseAreaHeader).setVisibility(View.INVISIBLE);
        findViewById(R.id.button_save).setVisibility(View.VISIBLE);

        // Group "i" uses the first magic flag. A true flag brings the scale button back for brush,
        // a false one for magic.
        if ((Boolean) (((DataStore.get().mEndUserLoadProject != null) ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup()).equals("i") ?
            DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getFirst() :
            DataStore.get().getManifestStore().getCurrentManifest().getMagicFlags().getSecond())) {

          if (currentTool instanceof BrushTool) findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);

        } else {

          if (currentTool instanceof MagicTool) findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
        }


        findViewById(R.id.toolbox).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_listview).setVisibility(View.VISIBLE);
        findViewById(R.id.button_search).setVisibility(View.VISIBLE);
        findViewById(R.id.horizontal_listview_headers).setVisibility(View.VISIBLE);
      }

    });

  }

  /**
   * Redraws while resizing.
   */
  @Override
  public void __resize_update() {

    findViewById(R.id.paint_view).invalidate();

  }


  /**
   * Render-complete callback. It returns the orientation to the sensor, then on the UI thread
   * shows the floating cell for the newest layer after a fresh colour change or stroke, updates
   * the texture-scale button outside landscape, and syncs the algorithm toggle. An undo_redo set
   * by undo or redo suppresses the cell once and is cleared here.
   */
  @Override
  public void complete() {

    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {


        // Brush and polygon strokes show the cell at the last layer's origin unless that layer is
        // a child, then return before the later texture and toggle updates.
        if ((SingletonModel.getCurrentCanvas().lastCommand() instanceof ChangeColorCommand || SingletonModel.getCurrentCanvas().lastCommand() instanceof StrokeCommand) && !undo_redo) {

          if (SingletonModel.getCurrentCanvas().lastCommand() instanceof StrokeCommand) {

            PaintLayer l = (((StrokeCommand) SingletonModel.getCurrentCanvas().lastCommand()).getLayer());

            if (((l instanceof BrushStrokePaintLayer) || (l instanceof PolygonStrokePaintLayer))) {

              String s = (l instanceof BrushStrokePaintLayer) ? (DataStore.get().mEndUserLoadProject != null) ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup() : "p";

              if (!getResources().getBoolean(R.bool.isLandscape)) {
                boolean show = false;

                for (PaintLayer lo : SingletonModel.getCurrentCanvas().paintLayerChain) {
                  if (lo.getColor().mColour.isTexture()) {
                    findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
                    show = true;
                  }
                }

                if (!show) {
                  findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
                }
              }

              if (!SingletonModel.getCurrentCanvas().getLastLayer().isChild()) {

                org.opencv.core.Point pp = new org.opencv.core.Point(SingletonModel.getCurrentCanvas().getLastLayer().getOrigin().x, SingletonModel.getCurrentCanvas().getLastLayer().getOrigin().y);

                moveAndShowFloat((int) SingletonModel.getImageGestureController().convertSheetToViewport(pp).x, (int) SingletonModel.getImageGestureController().convertSheetToViewport(pp).y, SingletonModel.getCurrentCanvas().getLastLayer().getColor());
              }


              return;
            }
          }


          // Other strokes and colour changes show the cell the same way.
          if (!SingletonModel.getCurrentCanvas().getLastLayer().isChild()) {

            org.opencv.core.Point pp = new org.opencv.core.Point(SingletonModel.getCurrentCanvas().getLastLayer().getOrigin().x, SingletonModel.getCurrentCanvas().getLastLayer().getOrigin().y);

            moveAndShowFloat((int) SingletonModel.getImageGestureController().convertSheetToViewport(pp).x, (int) SingletonModel.getImageGestureController().convertSheetToViewport(pp).y, SingletonModel.getCurrentCanvas().getLastLayer().getColor());
          }


        } else {
          // Reached when the last command is of another type or undo_redo was set; either way, the
          // flag is cleared.
          undo_redo = false;
        }


        String s_ = (DataStore.get().mEndUserLoadProject != null) ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();


        if (!getResources().getBoolean(R.bool.isLandscape)) {


          boolean show = false;

          for (PaintLayer lo : SingletonModel.getCurrentCanvas().paintLayerChain) {
            if (lo.getColor().mColour.isTexture()) {
              findViewById(R.id.area_scale_reset).setVisibility(View.VISIBLE);
              show = true;
            }
          }

          if (!show) {
            findViewById(R.id.area_scale_reset).setVisibility(View.INVISIBLE);
          }
        }

        // The toggle is visible and enabled only with an active layer, and it is on when that
        // layer uses ALT2.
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
    });


  }

    /**
     * Popup of the touched hotspot's recent colours, one 70dp circle per colour. Tapping a circle
     * sets that colour on the hotspot, executes an undoable ChangeColorCommand, pauses interaction
     * and dismisses the popup. popupOpen is cleared 500ms after dismissal; until then, the touch
     * handlers ignore the canvas.
     */
    public void show_popup_menu(View v){
        LayoutInflater layoutInflater
                = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.spectrum_inflate_popup_menu, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                (int)SingletonModel.dpToPixel(208f,getResources()),
                (int)SingletonModel.dpToPixel(308f,getResources()));

        final LinearLayout layout = popupView.findViewById(R.id.previous_colours_layout);
        layout.removeAllViews();

        // hotspotIndex must be a valid index; it comes from the last press.
        for (int i = 0; i < SingletonModel.getCurrentHotspots().get(hotspotIndex).getRecentColours().size();i++){

            ColorCircleDrawableView textView = new ColorCircleDrawableView(this);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)SingletonModel.dpToPixel(70f,getResources()),
                    (int)SingletonModel.dpToPixel(70f,getResources()));

            textView.setLayoutParams(llp);
            textView.setTextColor(Color.BLACK);
            // The tag carries the loop index to the click handler.
            textView.setTag(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SpectrumColor color = SingletonModel.getCurrentHotspots().get(hotspotIndex).getRecentColours().get((Integer)v.getTag());
                    SingletonModel.getCurrentHotspots().get(hotspotIndex).setColor(color);

                    ChangeColorCommand command = new ChangeColorCommand( hotspotIndex, color );
                    SingletonModel.getCurrentCanvas().execute( command );
                    if (controller != null)controller.setInteracting(false);
                    PaintActivity.this.setProgress();
                    ((PaintCanvasView) PaintActivity.this.findViewById(R.id.paint_view)).invalidate();
                    PaintActivity.this.refreshUndo();

                    popupWindow.dismiss();
                }
            });

            textView.refresh(SingletonModel.getCurrentHotspots().get(hotspotIndex).getRecentColours().get(i).getColor(),
                    SingletonModel.getCurrentHotspots().get(hotspotIndex).getRecentColours().get(i).getCode());

            LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams) textView.getLayoutParams();
            lay.setMargins((int)SingletonModel.dpToPixel(4f,getResources()),0,
                    (int)SingletonModel.dpToPixel(4f,getResources()),0);

            layout.addView(textView);

        }

        Runnable onDismissRunnable = new Runnable() {
            @Override
            public void run() {
                popupOpen = false;
            }
        };

        // Outside taps dismiss the popup; the empty ColorDrawable gives it a transparent
        // background.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setClippingEnabled(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new Handler().postDelayed(onDismissRunnable, 500);

            }
        });
        popupWindow.showAsDropDown(v);
    }

    /**
     * Scrolls the header strip to the matching palette and clicks it after 100ms, checking the
     * first three visible children.
     */
    private void gotoMatching()
    {
        if ( mMatchingIndex == -1 ){
            Log.e("[ MATCHING ]","-1");
            return;
        }
        ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).scrollToPosition(mMatchingIndex);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // after scrolling, the matching header is one of the first visible children
                        try {
                            custom_view_horizontal_listview headers = (custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers);
                            if ((int)headers.getChildAt(0).getTag() == mMatchingIndex) {
                                headers.getChildAt(0).callOnClick();
                            } else if ((int)headers.getChildAt(1).getTag() == mMatchingIndex) {
                                headers.getChildAt(1).callOnClick();
                            } else if ((int)headers.getChildAt(2).getTag() == mMatchingIndex) {
                                headers.getChildAt(2).callOnClick();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 100);
    }

    @Override
    public void cancelUpdate()
    {
    }

    public void configurePaintToolButton(int id, int state)
    {
    }

    /**
     * Returns this activity, so inner classes and runnables can reach it.
     */
    public Activity getActivity()
    {
        return this;
    }

    /**
     * Header strip adapter. sortList decides which palettes appear and in what order.
     * onViewCreated labels each header, highlights the current one and turns clicks into palette
     * switches for the colour adapter.
     */
    private class adapter_header extends custom_view_horizontal_listview.horizontal_listview_adapter
    {
        private LinkedList<obj_palette> mSortedList;
        /**
         * Physical display size, refreshed at the end of each sortList.
         */
        Point realSize;

        public adapter_header()
        {
            mSortedList = new LinkedList<>();
            realSize = new Point();
        }

        /**
         * Rebuilds the header list from the image group's colourise palettes. Each visible entry
         * other than "searchresults" and "extract" contributes its visible sub-palettes, preceded
         * by itself unless it is "toppal". A results header follows each "all" palette when search
         * is enabled. Results, matching and user headers are then dropped when they would be
         * empty, and the parallel id and index lists are refilled.
         */
        private void sortList()
        {
            mSortedList.clear();
            String imageGroup;
            if ( DataStore.get().mEndUserLoadProject != null ) {
                imageGroup = DataStore.get().mEndUserLoadImage.mImageGroup;
            }else{
                imageGroup = DataStore.get().gSetLastGroup();
            }
            for(int ind = 0;ind < DataStore.get().getPaletteGroupStore().getGroup(imageGroup)
                        .getColourisePalettes().size();ind++){
                if ( DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind).shouldShow() ) {
                    if ( !DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind).getType().equals("searchresults") &&
                            !DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind).getType().equals("extract")) {
                        if(!DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind).getType().equals("toppal")) {
                            mSortedList.add(DataStore.get().getPaletteGroupStore().getGroup(imageGroup).getColourisePalettes().get(ind));

                            if (mSortedList.get(mSortedList.size() - 1).mType.equals("all")) {
                                if (add_search_palette) {
                                    obj_palette new_palette = new obj_palette("-1",
                                            DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_palette_search_results),
                                            "results", "");
                                    mSortedList.add(new_palette);
                                    mSearchHeaderIndex = mSortedList.size() - 1;
                                }
                            }
                        }
                        // Sub-palettes use the loaded image's group when there is one; a failure
                        // while reading them skips them.
                        try {
                            for(obj_palette palette: DataStore.get().getPaletteGroupStore().getGroup(
                                    DataStore.get().mEndUserLoadImage != null ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup())
                                    .getColourisePalettes().get(ind).getPalettes()) {

                                if (palette.shouldShow()) {
                                    mSortedList.add(palette);
                                    if (mSortedList.get(mSortedList.size() - 1).mType.equals("all")) {
                                        if (add_search_palette) {
                                            obj_palette new_palette = new obj_palette("-1",
                                                    DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_palette_search_results),
                                                    "results", "");
                                            mSortedList.add(new_palette);
                                            mSearchHeaderIndex = mSortedList.size() - 1;
                                        }
                                    }
                                }
                            }
                        }catch (Exception ex){}
                    }
                }
            }

            // Removals are collected first and applied after the loop, so positions do not shift
            // while iterating.
            ArrayList<obj_palette> remList = new ArrayList<>();
            for(int ind = 0;ind < mSortedList.size();ind++) {
                if (mSortedList.get(ind).mType.equals("results")) {
                    if (DataStore.get().mAllColorsResults.isEmpty())remList.add(mSortedList.get(ind));
                } else if (mSortedList.get(ind).mType.equals("matching")) {
                    LinkedList<obj_colour> result = new LinkedList<>();
                    try{
                        // With no matching colour set, the lookup throws and the header is
                        // removed.
                        result = mMatchingColor.mColour.getMatching(imageGroup);
                    }catch (Exception e){
                        remList.add(mSortedList.get(ind));
                        continue;
                    }
                    try {
                        if (result.isEmpty()) remList.add(mSortedList.get(ind));
                    } catch (Exception e) {
                        continue;
                    }
                } else if (mSortedList.get(ind).mType.equals("user")) {
                    // The user header is dropped when this group has no colour favourites.
                    if (DataStore.get().getUserFavourites().getColourFavs(imageGroup).isEmpty())
                        remList.add(mSortedList.get(ind));
                }
            }
            mSortedList.removeAll(remList);

            // Rebuilt last, so the positions match the final list. The matching position is
            // updated only when that header is present, and otherwise keeps its previous value.
            mPaletteIds.clear();
            mPaletteIndexs.clear();
            for(int ind1 = 0;ind1 < mSortedList.size();ind1++){
                mPaletteIds.add(mSortedList.get(ind1).mId);
                mPaletteIndexs.add(ind1);
                if ( mSortedList.get(ind1).mType.equals("matching") ){
                    mMatchingIndex = ind1;
                }
            }
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getRealSize(realSize);
        }

        @Override
        public int getCount()
        {
            return mSortedList.size();
        }

        /**
         * Inflates a header cell; onViewCreated fills it.
         */
        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView()
        {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_header_colourise, null);
            return new viewholder(view);
        }

        /**
         * Binds a header: title, dimmed text, position tag, and a width of three quarters of the
         * screen.
         */
        @Override
        public void onViewCreated(View view, final int position)
        {
            ((TextView)view.findViewById(R.id.text_header)).setText(mSortedList.get(position).getTitle());
            view.setTag(position);

            view.setLayoutParams(new RecyclerView.LayoutParams((int)(mScreenSize.x * 0.75f), ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView)view.findViewById(R.id.text_header)).setTextColor(Color.parseColor("#BFFFFFFF"));

            // The title of the all-collections header is shared through DataStore.
            if ( mSortedList.get(position).mType.equals("allcolourcollections") ){
                DataStore.get().mAllColourCollString = mSortedList.get(position).getTitle();
            }
            // Clicking a header highlights it, records it and makes it the colour adapter's
            // palette. callDirect is true when the header is already current or no collections are
            // loaded, except right after recreation, when screenReloaded swallows one such click.
            // An all-collections header with callDirect opens the collections screen and sets
            // allcoloured; any other header refreshes both strips and centres itself.
            view.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v)
                {
                    if ( mLastTapped != null )mLastTapped.setTextColor(Color.parseColor("#BFFFFFFF"));
                    lastSelectedHeader = (int)(v.getTag());
                    Log.e("Selected",""+lastSelectedHeader);
                    mCurrentHeader = (int)v.getTag();
                    ((TextView)v.findViewById(R.id.text_header)).setTextColor(Color.WHITE);
                    mLastTapped = (TextView)v.findViewById(R.id.text_header);

                    boolean callDirect = false;
                    if ( mColAdapter.mCurrentPalette == mSortedList.get((int)v.getTag()) )
                    {
                        if ( screenReloaded )
                        {
                            screenReloaded = false;
                        }else{
                            callDirect = true;
                        }
                    }else if (DataStore.get().mAllColorCollections.size() == 0)
                    {
                        if ( screenReloaded )
                        {
                            screenReloaded = false;
                        }else{
                            callDirect = true;
                        }
                    }

                    // Before moving to all-collections, the previous palette's id is remembered
                    // for onResume.
                    if (mSortedList.get((int)v.getTag()).mType.equals("allcolourcollections")){
                        if (!mColAdapter.mCurrentPalette.mType.equals("allcolourcollections")){
                            last_palette = mColAdapter.mCurrentPalette.getId();
                        }
                    }

                    mColAdapter.mCurrentPalette = mSortedList.get((int)v.getTag());
                    width = ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).getWidth();
                    itemwidth = v.getWidth();
                    itemposition = (int)v.getTag();
                    // In RTL, the start offset is measured from a quarter of the strip width.
                    if (DataStore.get().getManifestStore().getCurrentLanguage().isRtl()){
                        startx = width / 4 - ((int)v.getX());
                    } else {
                        startx = (int)v.getX();
                    }
                    if (mSortedList.get((int)v.getTag()).mType.equals("allcolourcollections")){
                        if (callDirect){
                            Intent intent = new Intent(thisAct, activity_fragment_temp_holder.class);
                            allcoloured = true;
                            startActivity(intent);
                        }else{

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    mHeaderAdapter.notifyDataSetChanged();
                                    mColAdapter.notifyDataSetChanged();
                                    ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition, width / 2 - itemwidth / 2,
                                            DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? startx  : startx);
                                }
                            });
                        }
                    }else{
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                mHeaderAdapter.notifyDataSetChanged();
                                mColAdapter.notifyDataSetChanged();
                                ((custom_view_horizontal_listview)findViewById(R.id.horizontal_listview_headers)).smoothScrollToPosition(itemposition,
                                        width/2-itemwidth/2,
                                        DataStore.get().getManifestStore().getCurrentLanguage().isRtl() ? startx : startx);
                            }
                        });

                    }
                }
            });

            // On bind, the header at mCurrentHeader, or header 0 when nothing is selected, is
            // highlighted and made current when it matches the colour adapter's palette or none is
            // set.
            if ((position == 0 && mColAdapter.mCurrentPalette == null && lastSelectedHeader == 0) || (position == mCurrentHeader) ) {
                if (mColAdapter.mCurrentPalette == null
                        || mSortedList.get(position).mId.equals(mColAdapter.mCurrentPalette.getId())) {
                    if ( mLastTapped != null )mLastTapped.setTextColor(Color.parseColor("#BFFFFFFF"));
                    lastSelectedHeader = position;
                    ((TextView)view.findViewById(R.id.text_header)).setTextColor(Color.WHITE);
                    mLastTapped = (TextView)view.findViewById(R.id.text_header);
                    if ( mColAdapter.mCurrentPalette != mSortedList.get(position) )
                    {
                        DataStore.get().mAllColorCollections.size();
                    }
                    mColAdapter.mCurrentPalette = mSortedList.get(position);
                }
            }

        }

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder
        {
            public viewholder(View itemView)
            {
                super(itemView);
                this.mView = itemView;
            }
        }

        public void scrollTo(){

        }
    }

    /**
     * Chip strip adapter. getCount picks mCols from the current palette's type each time the strip
     * asks for its size, and onViewCreated builds each chip from mCols.
     */
    private class adapter extends custom_view_horizontal_listview.horizontal_listview_adapter {

        /**
         * Filled by getCount. It is null until the first call, and the scroll helpers return while
         * it is null.
         */
        private LinkedList<obj_colour> mCols = null;
        public obj_palette mCurrentPalette = null;

        private class viewholder extends custom_view_horizontal_listview.horizontal_listview_holder {
            public viewholder(View v) {
                super(v);
                this.mView = v;
            }
        }

        /**
         * Scrolls the chip strip to the current colour's position in mCols, matched by id. With no
         * match, the strip stays where it is.
         */
        public void scrollTo() {

            if(mCols==null)return;

            int count = 0;
            boolean found = false;

            Log.e("SCROLL TO", "Scrolling");

            for (obj_colour col : mCols) {
                if (col.mId.equals(mCurrentColor.mColour.mId)) {
                    found = true;
                    break;
                }
                count = count + 1;
            }
            if (!found) {
                count = -1;
            }

            Log.e("SCROLL DEF", "" + count);
            if (count != -1) {
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).scrollToPosition(count);
            }

        }

        /**
         * Scrolls to the position the palette searches left in col_scroll_level; -1 leaves the
         * strip where it is.
         */
        public void scrollToSecondary() {

            if(mCols==null)return;
            int col_scroll_level = 0;
            Log.e("SCROLL TO", "Scrolling");
            col_scroll_level = PaintActivity.this.col_scroll_level;
            Log.e("SCROLL DEF", "" + col_scroll_level);
            if (col_scroll_level != -1) {
                ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).scrollToPosition(col_scroll_level);
            }

        }

        /**
         * Each chip is a RelativeLayout of 56x62dp, or 78x84dp on tablets, with 4dp side padding.
         */
        @Override
        public custom_view_horizontal_listview.horizontal_listview_holder getView() {

            RelativeLayout rl = new RelativeLayout(getActivity());

            int x = 56;
            int y = 62;
            if(xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                x = 78;
                y = 84;
            }

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(view_utils.dpToPx(getActivity(),x),view_utils.dpToPx(getActivity(),y));
            rl.setLayoutParams(params);
            rl.setPadding(view_utils.dpToPx(getActivity(),4),0,view_utils.dpToPx(getActivity(),4),0);

            return new viewholder(rl);
        }

        /**
         * Rebuilds a chip from scratch: a rounded tint of the colour, an overlay for textures, a
         * hidden border and the code label. The border shows when the chip is the current colour.
         */
        @Override
        public void onViewCreated(View v, int position) {

            RelativeLayout rl = (RelativeLayout) v;
            rl.removeAllViews();

            RelativeLayout rl2 = new RelativeLayout(getActivity());

            ImageView iv = new ImageView(getActivity());
            ImageView iv2 = new ImageView(getActivity());

            iv.setImageResource(R.drawable.drawable_bg_round_rect_chips);

            // A code that does not parse as a colour falls back to black.
            try {
                iv.setColorFilter(Color.parseColor("#" + mCols.get(position).mSRGB));
            } catch (NumberFormatException e) {
                iv.setColorFilter(Color.parseColor("#000000"));
            }
            TextView tv = new TextView(getActivity());
            tv.setTextColor(mCols.get(position).isLight ? getResources().getColor(R.color.charcoal) : 0xffffffff);
            tv.setText(mCols.get(position).mDisplayCode);
            tv.setMaxLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            int txsize = 11;
            if(xml_utils.getBool(getActivity(), R.bool.isTablet))txsize = 16;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,txsize);
            tv.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(params);
            ((RelativeLayout.LayoutParams)tv.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((RelativeLayout.LayoutParams)tv.getLayoutParams()).setMargins(0,0,0,view_utils.dpToPx(getActivity(),8));

            iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            iv2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            rl2.addView(iv);
            rl2.addView(iv2);

            ImageView iv3 = new ImageView(getActivity());
            iv3.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            iv3.setId(R.id.BorderLayer);
            iv3.setVisibility(View.INVISIBLE);
            rl2.addView(iv3);

            // rl2 is not yet attached to v, so this lookup returns null when the colour matches.
            // The catch branch then marks iv3 and records it as mBorderLast.
            try {
                if (mCurrentColor.mColour.mId.equals(mCols.get(position).mId))  {

                    ImageView iv4 = (ImageView) v.findViewById(R.id.BorderLayer);

                    if(mCols.get(position).isTexture()) { iv4.setBackgroundResource(R.drawable.drawable_border_chips_texture); }
                    else { iv4.setBackgroundResource(R.drawable.drawable_border_chips); }

                    iv4.setVisibility(View.VISIBLE);
                }
            }
            catch(Exception e1){
                try {
                    if (mCurrentColor.mColour.mId.equals(mCols.get(position).mId))  {

                        if(mCols.get(position).isTexture()) { iv3.setBackgroundResource(R.drawable.drawable_border_chips_texture); }
                        else { iv3.setBackgroundResource(R.drawable.drawable_border_chips); }

                        iv3.setVisibility(View.VISIBLE);
                        mBorderLast = iv3;
                    }
                }
                catch(Exception e) { e.printStackTrace(); }
            }

            rl2.addView(tv);
            rl2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            rl.addView(rl2);

            rl2.setTag(position);
            // Tapping a chip installs a magic strategy if none exists, turns erasing off, moves
            // the border, hides the floating cell and makes a copy of the tapped colour current.
            rl2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ToolButtonStrategy ts = SingletonModel.getCurrentToolButtonStrategy();

                    if (ts == null) {
                        SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy((PaintActivity)thisAct, SingletonModel.getImageGestureController(), 0,false));
                    }

                    if (SingletonModel.getCurrentToolButtonStrategy().isErasing()) {

                        selectTool(findViewById(R.id.colourise_button_erase), false);
                        varButtonHandler.getButtonById(6).toggle(false);

                        ((custom_view_toolbox_button) findViewById(R.id.colourise_button_erase)).setBackgroundDrawable(null);
                        ((custom_view_toolbox_button) findViewById(R.id.colourise_button_erase)).setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_tools_erase_on));
                        ((custom_view_toolbox_button) findViewById(R.id.colourise_button_erase)).setTextColor(Color.BLACK);
                        ((custom_view_toolbox_button) findViewById(R.id.colourise_button_erase)).setColorFilter(Color.BLACK);
                    }

                    try {
                        if (mBorderLast != null) mBorderLast.setVisibility(View.INVISIBLE);
                        mBorderLast = v.findViewById(R.id.BorderLayer);
                        if(mCols.get((int)v.getTag()).isTexture()) {
                            mBorderLast.setBackgroundResource(R.drawable.drawable_border_chips_texture);
                        }
                        else {
                            mBorderLast.setBackgroundResource(R.drawable.drawable_border_chips);
                        }
                        mBorderLast.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e) {}


                    findViewById(R.id.floating_colour_cell).setVisibility(View.INVISIBLE);

                    mCurrentColor = new SpectrumColor(mCols.get((int)v.getTag()).getCopy());

                    mCurrentColor.mPaletteId = mCurrentPalette.mId;

                    // Colours from the matching, user, favourite, all-collections and results
                    // palettes get an empty palette id. Later lookups then go through the colour
                    // search.
                    if (mCurrentPalette.getType().equals("matching") || mCurrentPalette.getType().equals("user") || mCurrentPalette.getType().equals("fav") || mCurrentPalette.getType().equals("allcolourcollections") || mCurrentPalette.getType().equals("results")) {
                        mCurrentColor.mPaletteId = "";
                    }



                    // Picking from the matching palette keeps the colour its matches were computed
                    // from.
                    if (!mCurrentPalette.getType().equals("matching")) mMatchingColor = new SpectrumColor(mCols.get((int)v.getTag()));

                    // The headers are rebuilt because the matching palette depends on the new
                    // colour.
                    mHeaderAdapter.sortList();
                    mHeaderAdapter.notifyDataSetChanged();

                    // LTR scrolls with the chip's X; RTL measures the offset from the strip's end.
                    if (!DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {

                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                        itemwidth = ((View)v.getParent()).getWidth();
                        itemposition = (int)v.getTag();
                        startx = (int)((View)v.getParent()).getX();

                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition((int)v.getTag(),width/2 -itemwidth/2, startx);
                    } else {
                        width = ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).getWidth();
                        itemwidth = ((View)v.getParent()).getWidth();
                        itemposition = (int)v.getTag();
                        startx = (width - (itemwidth + (int)((View)v.getParent()).getX()));

                        ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview)).smoothScrollToPosition((int)v.getTag(),width/2 -itemwidth/2, startx);
                    }

                    // Finds the header of the colour's palette and the chip position within it; an
                    // "all" palette searches the group's full list. When no header has that id,
                    // idx2 stays -1 and header 0 is used.
                    int idx2 = -1;

                    for (obj_palette pal : mHeaderAdapter.mSortedList) {
                        if (pal.getId().equals(mCurrentColor.mPaletteId)) {

                            idx2 = mHeaderAdapter.mSortedList.indexOf(pal);

                            try {
                                if(pal.getType().equals("all")) {

                                    String imagegroup = DataStore.get().mEndUserLoadProject != null ? DataStore.get().mEndUserLoadImage.mImageGroup : DataStore.get().gSetLastGroup();

                                    col_scroll_level =  DataStore.get().getPaletteGroupStore().getGroup(imagegroup).getColours().indexOf(mCurrentColor.mColour);
                                }
                                else {
                                    col_scroll_level = pal.getColours().indexOf(mCurrentColor.mColour);
                                }

                            }
                            catch(Exception e) {

                            }



                            break;
                        }

                    }
                    Log.e("Palette List Size", "Size -> " + mHeaderAdapter.mSortedList.size());
                    Log.e("Search For Colour", "POS -> " + mHeaderAdapter.mSortedList.indexOf(mColAdapter.mCurrentPalette));
                    if (idx2 == -1) {
                        idx2 = 0;
                    }
                    Log.e("POS", "" + idx2);

                    ((custom_view_horizontal_listview) findViewById(R.id.horizontal_listview_headers)).getLayoutManager().scrollToPosition(idx2);


                    Log.e("","");
                }
            });

            // Texture chips have their picture drawn into the overlay by cell_utils, at 66x72dp,
            // or 102x108dp on tablets.
            if (mCols.get(position).isTexture()) {

                int x = 66;
                int y = 72;
                if(xml_utils.getBool(getActivity(), R.bool.isTablet)) {
                    x = 102;
                    y = 108;
                }

                iv.setTag(position);
                new cell_utils().getSpecialtyColour(position, getActivity(), mCols.get(position), iv2, new Point(view_utils.dpToPx(getActivity(), x), view_utils.dpToPx(getActivity(), y)), true, true);
            }
        }

        /**
         * Picks the chip list for the current palette type and returns its size. That list is
         * empty with no palette, then by type: the group's full list for "all", the loaded
         * collections, the search results, the popular favourites, the user's favourites, the
         * matches of mMatchingColor, or the palette's own colours.
         */
        @Override
        public int getCount() {

            String id;
            if (DataStore.get().mEndUserLoadProject != null) {
                id = DataStore.get().mEndUserLoadImage.mImageGroup;
            } else {
                id = DataStore.get().gSetLastGroup();
            }

            if (mCurrentPalette == null) {
                mCols = new LinkedList<obj_colour>();
                return 0;
            } else if (mCurrentPalette.getType().equals("all")) {
                mCols = DataStore.get().getPaletteGroupStore().getGroup(id).getColours();
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("allcolourcollections")) {

                mCols = DataStore.get().mAllColorCollections;
                return DataStore.get().mAllColorCollections.size();
            } else if (mCurrentPalette.getType().equals("results")) {

                mCols = DataStore.get().mAllColorsResults;
                return DataStore.get().mAllColorsResults.size();
            } else if (mCurrentPalette.getType().equals("fav")) {
                // Favourites are cast into a new list; "allcolourcollections" and "results" use
                // DataStore's lists directly.
                mCols = new LinkedList<obj_colour>();
                LinkedList<obj_interface_favourable> favColorsGlobal = DataStore.get().getUserFavourites().getPopularOfType(0,id);
                LinkedList<obj_interface_favourable> favColorsImage = new LinkedList<>();

                for (obj_interface_favourable f : favColorsGlobal) {
                    mCols.add((obj_colour) f);
                }
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("user")) {

                mCols = DataStore.get().getUserFavourites().getColourFavs(id);
                return mCols.size();
            } else if (mCurrentPalette.getType().equals("matching")) {
                mCols = mMatchingColor.mColour.getMatching(id);
                return mCols.size();

            }

            mCols = mCurrentPalette.getColours();
            return mCurrentPalette.getColours().size();
        }

    }

    ////////////////////////////////////////////////////////////////////////////
    //Area adapter & response
    private class areas_adapter extends BaseAdapter
    {
        //Member vars
        private LinkedList<dual_container<Integer,PaintLayer>> layers = new LinkedList<>();

        //Specialisation - Interface - BaseAdapter
        @Override
        public int getCount()
        {
            //Update list
            layers.clear();
            // Rebuilds the visible layer list on each count. Brush and polygon erase strokes are
            // left out, and every other layer is kept with its chain index. Example: a chain of
            // area, erase brush stroke and brush stroke lists indices 0 and 2.
            int count = 0;
            for (PaintLayer layer : SingletonModel.getCurrentCanvas().paintLayerChain)
            {
                //Filter
                if (layer instanceof BrushStrokePaintLayer || layer instanceof PolygonStrokePaintLayer)
                {
                    if (layer.isErase() == false)
                    {
                        layers.add(new dual_container(count, layer));
                    }
                }
                else
                {
                    layers.add(new dual_container(count, layer));
                }
                count++;
            }

            return layers.size();
        }

        //Specialisation - Interface - BaseAdapter
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        //Specialisation - Interface - BaseAdapter
        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        //Specialisation - Interface - BaseAdapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A parent layer gets a 96dp cell with thumbnail, name, colour circle and code;
            // tapping it opens a rename dialogue prefilled with the name. A child layer gets a
            // 64dp cell with no name, whose circle offers to unlink it with an undoable
            // UnlinkCommand.
            View view = null;
            if (layers.get(position).getObject2().isChild() == false)
            {
                view = getLayoutInflater().inflate(R.layout.inflate_colourise_area_cell, null);
                ImageView img = view.findViewById(R.id.cell_image);
                img.setImageBitmap(layers.get(position).getObject2().getThumbnail());
                TextView text = view.findViewById(R.id.cell_name);
                text.setText(layers.get(position).getObject2().getName());

                view.setTag(position);
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mAreaSelected = (int)v.getTag();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //Show dialogue
                                UIAlertDialogue.AlertInput dialogue = UIAlertDialogue.getNewInput(getActivity());
                                dialogue.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_manage_area_names_rename_title));
                                dialogue.setMessage("");
                                dialogue.setPreFill(layers.get(mAreaSelected).getObject2().getName());
                                dialogue.addOptions(
                                        DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok),
                                        DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel)
                                );
                                dialogue.setListener(new UIAlertDialogue.UIAlertInputListener()
                                {
                                    @Override
                                    public void dialogueCancelled()
                                    {

                                    }
                                    @Override
                                    public void optionSelected(int pos, String info)
                                    {
                                        if (pos == 0)
                                        {
                                            // Option 0 is OK; the rename is applied and the list
                                            // refreshed.
                                            layers.get(mAreaSelected).getObject2().setName(info);
                                            mAreasAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                dialogue.setup();
                                dialogue.show();
                            };
                        });
                    }
                });

                //Color used for area
                ImageView color = view.findViewById(R.id.cell_circle);
                color.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#" + layers.get(position).getObject2().getColor().mColour.mSRGB), PorterDuff.Mode.SRC_ATOP));

                //Color code used for area
                TextView code = view.findViewById(R.id.cell_code);
                code.setText(layers.get(position).getObject2().getColor().mColour.mDisplayCode);
                code.setTextColor(layers.get(position).getObject2().getColor().mColour.isLight ? getResources().getColor(R.color.charcoal) : Color.WHITE);

                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 96)));
            }
            else
            {
                view = getLayoutInflater().inflate(R.layout.inflate_colourise_area_cell_child, null);
                TextView text = view.findViewById(R.id.cell_name);
                text.setText("");

                view.setTag(position);
                view.findViewById(R.id.cell_circle).setTag(position);
                view.findViewById(R.id.cell_circle).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mAreaSelected = (int)v.getTag();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                //Show dialogue
                                UIAlertDialogue.Alert dialogue = UIAlertDialogue.getNewAlert(getActivity());
                                dialogue.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_area_manage_unlink_child_title));
                                dialogue.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_area_manage_unlink_child_msg));
                                dialogue.addOptions(
                                        DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_no),
                                        DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_yes)
                                );
                                dialogue.setListener(new UIAlertDialogue.UIAlertDialogueListener()
                                {
                                    @Override
                                    public void dialogueCancelled()
                                    {

                                    }
                                    @Override
                                    public void optionSelected(int pos)
                                    {
                                        // Option 1 is yes, since the options were added as no,
                                        // then yes.
                                        if (pos == 1)
                                        {
                                            SingletonModel.getCurrentCanvas().execute(new UnlinkCommand(layers.get(mAreaSelected).getObject2()));
                                            mAreasAdapter.notifyDataSetChanged();
                                        }

                                    }
                                });
                                dialogue.setup();
                                dialogue.show();
                            };
                        });
                    }
                });

                ImageView img = view.findViewById(R.id.cell_image);
                img.setImageBitmap(layers.get(position).getObject2().getThumbnail());

                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, view_utils.dpToPx(getActivity(), 64)));
            }

            return view;
        }
    }
    /**
     * ArrayAdapter over the canvas's mask thumbnails. It labels each row "Area n" and recycles row
     * views through a ViewHolder tag.
     */
    private class layer_list extends ArrayAdapter<Object>
    {
        public layer_list(Context context, int resource)
        {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Inflates and caches the child views only for a new row; recycled rows reuse the
            // holder.
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.spectrum_inflate_area_cell,null);
                holder      = new ViewHolder();

                holder.mImage   = (ImageView)               convertView.findViewById(R.id.cell_image);
                holder.mCircle  = (ColorCircleDrawableView) convertView.findViewById(R.id.cell_circle);
                holder.mText    = (TextView)                convertView.findViewById(R.id.cell_text);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.mImage.setImageBitmap(SingletonModel.getCurrentCanvas().paintMaskThumbnails.get(position).getMask());
            holder.mText.setText("Area " + position);
            holder.mCircle.refresh(SingletonModel.getCurrentCanvas().paintMaskThumbnails.get(position).getColor());

            return convertView;
        }

        @Override
        public int getCount()
        {
            return SingletonModel.getCurrentCanvas().paintMaskThumbnails.size();
        }

        private class ViewHolder
        {
            public ImageView                mImage;
            public ColorCircleDrawableView  mCircle;
            public TextView                 mText;
        }
    }
}
