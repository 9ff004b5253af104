package com.norretix.colourdesign.package_spectrum_core;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ToolboxButtonHandler;
import com.norretix.colourdesign.package_custom_views.custom_view_horizontal_listview;
import com.norretix.colourdesign.package_interfaces.UpdateListener;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.rendering_complete;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_resizing_callback;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.texture_sizing_callback;

import java.util.ArrayList;
import java.util.LinkedList;

public class PaintActivity extends Activity
        implements ImageGestureController.InteractionListener,
        UpdateListener, texture_sizing_callback, texture_resizing_callback,
        rendering_complete{

    private final static String TAG = "PaintActivity";

    private static LinkedList<obj_colour> col_handler;

    public ProgressDialog progress;
    protected static SpectrumColor mCurrentColor;
    protected SpectrumColor mMatchingColor;

    public Activity thisAct = this;

    private RectF sheet;

    private adapter mColAdapter;
    private adapter_header mHeaderAdapter;
    private areas_adapter mAreasAdapter;
    private int mAreaSelected = 0;

    private int lastSelectedHeader = 0;

    private int selectedHotspot = -1;
    private static String last_palette;

    private int mMatchingIndex = -1;

    private ImageGestureController controller;

    private int showScale = 0;

    private int skip_init = 0;

    private ToolboxButtonHandler varButtonHandler;

    private ObjectAnimator ExtraTapAlphaIn;
    private ObjectAnimator ExtraTapAlphaOut;
    private ObjectAnimator FloatingCellAnim;
    private ObjectAnimator OverlayAlphaAnim;
    private ObjectAnimator OverlayAlphaAnimIn;
    private ObjectAnimator mIn;
    private ObjectAnimator mOut;

    private ValueAnimator alphaAnim;
    private ValueAnimator alpha_animator;
    private ValueAnimator mPanAnimator;

    private ImageView mBorderLast;
    private custom_view_horizontal_listview mHorizontalListview;
    private View mToastView;
    private TextView mLastTapped = null;

    private int mSearchView;
    private int mSelectedIndex;
    private int width;
    private int mCurrentHeader = 0;
    private int mAdapScroller = -1;

    private Point mScreenSize = new Point();

    private org.opencv.core.Point onDownPoint = null;

    private ArrayList<String> mPaletteIds = new ArrayList<>();
    private ArrayList<Integer> mPaletteIndexs = new ArrayList<>();

    private static boolean allcoloured = false;

    private boolean loaded = false;
    private boolean first_load = true;

    private int scroll_level = -1;
    private int col_scroll_level = -1;

    private boolean magicWasSelected = true;

    public Tool currentTool;

    public static obj_project mProjectTemp = new obj_project();

	public static boolean  PaintModeEnabled = true,
            OriginalModeEnabled = false;

	public float brushSize;

    private boolean add_search_palette = false;

    public static UpdateListener mUpdateListener;

    public static org.opencv.core.Point mAwaitPoint;

    public int[] paintToolViews = new int[]{
            R.id.button_magic,
            R.id.button_brush,
            R.id.colourise_button_poly,
            R.id.colourise_button_slice,
            R.id.colourise_button_erase
    };

    private int current_tool = paintToolViews[0];

    private int current_int_tool = 0;
    private int current_int_erase = 0;

	private static final int TOOL_UNDO = 0, TOOL_REDO = 1, TOOL_ORIGINAL = 2, TOOL_RESET = 3, TOOL_POLY = 4,
            TOOL_SLICE = 5, TOOL_ERASE = 6, TOOL_LAYERS = 7, TOOL_MODE = 8, TOOL_HELP = 9;

	private boolean save_pressed = false;

	public int hotspotIndex = -1;

	public boolean hotspotOnDown = false;
	public boolean popupOpen = false;

	private int itemwidth,startx,itemposition;

	private boolean mOpen = false;

	private boolean mToolboxOpened = false;
	private boolean show_ttr = false;
	private boolean undo_redo = false;
	private boolean alpha_in = true;
	private boolean returning = false;

	public boolean canActuateToolTray, toolTrayOut;

    private boolean screenReloaded = false;

}
