/*
 * Holds app-wide constants shared across packages: string tags, integer codes for fetches, logins,
 * registrations, favourites, display and construction kinds, image size limits and two header
 * colours. It also holds the mutable mColouriseResize flag and a plain view holder class. Several
 * constants share one value, so code that compares by value cannot tell those pairs apart.
 */
package com.norretix.colourdesign.package_globals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norretix.colourdesign.package_custom_views.custom_view_loader_imageview;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;

public class global_static_vars {

    public static final String VIS_ALL = "all";
    public static final String USER = "user";
    /**
     * Same string as USER, so an equals check on either constant also matches the other.
     */
    public static final String VIS_USER = "user";
    public static final String VIS_NORMAL = "normal";
    public static final String SEARCH = "searchresults";
    public static final String LEFTPAL = "leftpal";
    public static final String TOPPAL = "toppal";
    public static final String VIS_COLOR = "colourise";
    public static final String VIS_INSPIR = "inspiration";
    public static final String EXTERIOR = "e";
    public static final String INTERIOR = "i";
    public static final String INTERIOR_EXTERIOR = "ie";
    public static final String TEXTURE = "tex";
    public static final String COLOUR = "col";
    public static final String MATCHING = "matching";
    public static final String TREND = "trend";
    public static final String FAV = "fav";
    public static final int DEVICE_REGISTER = 12;
    public static final String APPLE_REGISTER = "apple";
    public static final String FB_REGISTER = "fb";
    /**
     * Shares "e" with EXTERIOR, just as ALLCOLOURS shares "all" with VIS_ALL, so one string switch
     * cannot carry both labels of either pair.
     */
    public static final String EMAIL_REGISTER = "e";
    public static final String ALLCOLOURS = "all";
    public static final String ALLCOLOURCOLLECTIONS = "allcolourcollections";
    public static final String TW_REGISTER = "tw";
    public static final String EXTRACT = "extract";

    public static final int GET_MANIFEST = 0;
    public static final int GET_COLOURS = 2;
    public static final int GET_PALETTES = 3;
    /**
     * The value 16 is also taken by GET_LIB_IMAGES, as 17 is by both FORGOTTEN and
     * GET_LIB_IMAGE_GROUPS.
     */
    public static final int LOGIN_APPLE = 16;
    public static final int GET_PALETTE_GROUPS = 4;
    public static final int GET_LANGUAGES = 5;
    public static final int GET_PRODUCTS = 6;
    public static final int GET_PRODUCT_BRANDS = 7;
    public static final int GET_PRODUCT_GROUPS = 8;
    public static final int REGISTER = 9;
    public static final int REGISTER_FB = 10;
    public static final int REGISTER_TW = 11;
    public static final int REGISTER_APPLE = 100;

    public static final int LOGIN_TW = 15;

    public static final int LOGIN = 13;
    public static final int LOGIN_FB = 14;
    public static final int FORGOTTEN = 17;
    public static final int GET_MID_MANIFEST = 1;
    /**
     * Equals GET_MANIFEST, and GET_PREFETCH_DATA equals GET_MID_MANIFEST, so an int switch cannot
     * list both members of either pair.
     */
    public static final int GET_MID_LEVEL_MANIFEST_COUNTRIES = 0;
    public static final int GET_ALL = 25;

    public static final int GET_LIB_IMAGES = 16;
    public static final int GET_LIB_IMAGE_GROUPS = 17;
    public static final int GET_USER_INFO = 19;
    public static final int GET_PREFETCH_DATA = 1;

    // cards values (favs)
    public static final int COLOUR_FAV = 0;
    /**
     * The favourite kinds run without gaps from COLOUR_FAV at 0 to USER_FAV at 5.
     */
    public static final int PALETTE_FAV = 1;
    public static final int IMAGE_FAV = 2;
    public static final int PRODUCT_FAV = 3;
    public static final int PRODUCT_BRAND_FAV = 4;
    public static final int USER_FAV = 5;

    /**
     * The display modes take the values 0 to 3 with no gaps.
     */
    public static final int DISPLAY_SWATCHES_8 = 0;
    public static final int DISPLAY_SWATCHES_16 = 1;
    public static final int DISPLAY_CHIPS_5 = 2;
    public static final int DISPLAY_CHIPS_10 = 3;

    /**
     * The construction kinds are numbered 0 to 8 with no gaps.
     */
    public static final int CONSTRUCT_PRODUCTS = 0;
    public static final int CONSTRUCT_PRODUCT_BRANDS = 1;
    public static final int CONSTRUCT_PRODUCT_GROUPS = 2;
    public static final int CONSTRUCT_IMG_LIBRARY = 3;
    public static final int CONSTRUCT_IMG_LIBRARY_GROUPS = 4;
    public static final int CONSTRUCT_COLOURS = 5;
    public static final int CONSTRUCT_PALETTES = 6;
    public static final int CONSTRUCT_DEALERS = 7;
    public static final int CONSTRUCT_LANGS = 8;

    /**
     * These three codes, 0 to 2, tell apart the result shapes a caller should expect.
     */
    public static final int JSONOBJECT = 0;
    public static final int JSONARRAY = 1;
    public static final int STRING = 2;

    public static final int GET_DEALERS = 18;

    public static final int HS3 = 36;

    /**
     * Not final, so a change made anywhere is seen by every later reader of this static field.
     */
    public static boolean mColouriseResize = true;
    public static final int mColouriseMinSize = 900; // min crop/resize for colourise main image
    public static final int mColouriseMaxSize = 1050; // max crop/resize for colourise main image
    public static final int mColouriseOutputMaxSize = 1439; // max crop/resize for colourise output
    public static final int mProjectThumbSize = 512; // max crop/resize for project thumbnail


    /**
     * In an eight-digit colour string the first two hex digits are alpha, so 66 gives black at
     * 102/255, about 40 percent opacity, packed by parseColor into one ARGB int.
     */
    public static final int mHeaderColour = Color.parseColor("#66"+"000000");
    /**
     * Six hex digits carry no alpha, so parseColor returns this grey fully opaque.
     */
    public static final int mHeaderColourSolid = Color.parseColor("#999999");

    // custom view holder class
    public static class view_holder
    {
        /**
         * All fields are public and mutable; only nameTag and isWizard start with set values,
         * empty and false, and the rest start as null or 0.
         */
        public obj_interface_favourable mFavourable;
        public obj_project.obj_project_img projImage;
        public Bitmap mSource;
        public ImageView mImage;
        public TextView mCellName;
        public TextView mHeader;
        public TextView mCellCode;
        public TextView mCellPaintedWith;
        public HorizontalScrollView mHScrollView;
        public LinearLayout mHChild;
        /**
         * Typed as Object, so a reader must cast it to whatever the writer stored.
         */
        public Object TAG;
        public String nameTag = "";
        public String mGroup;
        public boolean isWizard = false;
        public int mPosition;
        public custom_view_loader_imageview mLoaderImage;
    }
}
