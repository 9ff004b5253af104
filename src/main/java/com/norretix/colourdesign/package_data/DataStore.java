package com.norretix.colourdesign.package_data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.norretix.colourdesign.custom_classes.LoudStack;
import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_activities.activity_main_screen_parent;
import com.norretix.colourdesign.package_cache.cache_main;
import com.norretix.colourdesign.package_fcm.fcm_message_interface;
import com.norretix.colourdesign.package_globals.global_memory_types;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_objects.container_objs.obj_badge_cache;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_project;
import com.norretix.colourdesign.package_objects.container_objs.obj_static_image;
import com.norretix.colourdesign.package_objects.extended_fragment;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller singleton used to house various instances of classes that need to stick around for the
 * lifespan of the app run. Mainly this acts as an instance holder for stores.
 */
@SuppressWarnings({"all"})
public class DataStore implements Serializable {

    /**********************************
     *
     *
     * Private Members
     *
     *
     *********************************/

    private static DataStore instance = null;
    private String TAG = "[ Data Store ]";

    private Locale appLocale;

    private data_manifest_store mManifestStore;
    private data_manifest_store mTempManifestStore;
    private data_colour_store mColourStore;
    private data_palette_store mPaletteStore;
    private data_language_store mLanguageStore;
    private data_pallete_group_store mPaletteGroupStore;
    private data_product_store mProductStore;
    private data_product_brand_store mProductBrandStore;
    private data_product_group_store mProductGroupStore;
    private data_library_images_store mLibraryImagesStore;
    private data_library_images_groups_store mLibraryImageGroupStore;
    private data_user_store mUserSessionStore;
    private data_favourite_store mUserFavourites;
    private data_shopping_list_store mShoppingListStore;
    private data_dealer_store mDealerStore;

    private global_memory_types mMemoryType;

    private cache_main mCacheManager;

    private boolean mDebug = true;
    private boolean mNetworkAvailable = true;
    private String mLoggedInCountryId = null;
    private String mLoggedInLangId = null;
    public String mLastGroup = "i";
    private String mLastHeader;
    private fcm_message_interface mMessageInterface;

    /**********************************
     *
     *
     * Public Members
     *
     *
     *********************************/

    public boolean did_save = false;

    //Flag for overriding global gesture Detector
    public boolean mOverrideChange = false;

    //Flag for creating RLE encoded project save files.
    public boolean mSaveRle = false;

    // Actual Count of badges
    public obj_badge_cache mHomeBadgeCount = new obj_badge_cache();
    public obj_badge_cache mColoursBadgeCount = new obj_badge_cache();
    public obj_badge_cache mProductBadgeCount = new obj_badge_cache();
    public obj_badge_cache mFavouriteBadgeCount = new obj_badge_cache();
    public obj_badge_cache mProjectBadgeCount = new obj_badge_cache();
    public obj_badge_cache mShoppingBadgeCount = new obj_badge_cache();
    public obj_badge_cache mDealerBadgeCount = new obj_badge_cache();
    public obj_badge_cache mHelpBadgeCount = new obj_badge_cache();

    //Pill box data
    private Point mHomePillBoxSize;
    private Point mPillBoxSize;
    private LatLng mLastLocation;

    public HashMap<String, Object> mDataBundle = new HashMap<>();

    //Texture resizing flags
    public boolean mTextureSizing = false;
    public boolean mResizeTextureSizing = false;

    //Fav photo taken flag
    public boolean favPhotoTaken = false;

    // FLAG for current panning status
    public boolean isPanning = false;

    //Holder for updated photo to be saved to storage
    public static Bitmap mTakenPhoto;

    //Currently selected points hashmap and associated memory containers.
    public HashMap<Integer, LinkedList<Integer>> mAreaMapping = new HashMap<>();
    public LoudStack<memoryObject> mUndoChain = new LoudStack<memoryObject>();
    public LoudStack<memoryObject> mRedoChain = new LoudStack<memoryObject>();
    public memoryObject currentMem = new memoryObject();
    public int undoLayer = -1;

    public obj_project.obj_project_img_area mAreaLoad;
    public obj_project.obj_project_img mImageLoad;

    /**
     * Object to store the number of layers - and associated area objects as well as the paint objects retrieved
     * and the base colours to be used as the first reference in each layer
     */
    public static class memoryObject {
        public int layer_memory;
        public String[] palette_id;
        public obj_colour[] colour_memory;
        public boolean[] paint_memory;
        public String[] alg;

        /**
         * Deep copy of an undo/redo snapshot, so later edits to the live memory object don't
         * change entries already on the chains. Every array in the replacer must be non-null, and
         * so must each colour in it, or this throws part way with some fields already replaced.
         */
        public void push(memoryObject replacer) {
            // The array clones are independent; the String elements are shared, which is harmless
            // because strings cannot change.
            this.palette_id = replacer.palette_id.clone();
            this.colour_memory = new obj_colour[replacer.colour_memory.length];
            this.paint_memory = replacer.paint_memory.clone();
            this.alg = replacer.alg.clone();

            int i = 0;
            for (obj_colour col : replacer.colour_memory) {
                // Each colour is rebuilt from its constructor fields, so a snapshot carries only
                // those fields plus the two texture scales copied below.
                obj_colour col_create = new obj_colour(
                        col.mId,
                        col.mName,
                        col.mSRGB,
                        col.mGroup,
                        col.mSTDCode,
                        col.mNCSCode,
                        col.mBarCode,
                        col.mDisplayCode,
                        col.mType,
                        col.isLight
                );
                col_create.mTexScale = col.mTexScale;
                col_create.mTexPrevScale = col.mTexPrevScale;
                this.colour_memory[i++] = col_create;
            }
            this.layer_memory = replacer.layer_memory;
        }
    }

    //Project Memory Temps
    public obj_project mProjectTemp = new obj_project();
    public obj_project.obj_project_img mImageTemp = new obj_project.obj_project_img();
    public obj_project mProjectLoad;
    public data_product_wizard mProductWizard;
    public data_project_store mProjectStore;

    public int mCurrentHeader = 0;
    public HS3Render.HS3 mHs3 = null;
    public HS3Render.RenderCmd CommandList[];

    public extended_fragment mStarterFragment;
    public HashMap<String,Object> mStarterBundle = new HashMap<>();

    public SpectrumColor mStoredColor;
    public activity_main_screen_parent mNavCenter;

    public boolean mEditing;
    public boolean mEndUserAdding = false;
    public boolean dontReturn = false;
    public boolean mHasSaved = false;
    public boolean close_and_return = false;
    public boolean isExtended = false;
    public boolean select_search = false;
    public boolean isAnimating = true;

    public boolean mFirstStartup = false;
    public boolean mFirstStartupEndUser = false;

    public boolean mFirstAppRun = true;
    public boolean mFirstAppRunEndUser = true;

    public String mAllColourCollString = "";
    public String mAllColoursString = "";

    public String mForwardProjectId = "";
    public String mForwardProjectName = "";

    public SingletonModel.SaveStyle mSaveStyle = SingletonModel.SaveStyle.NORMAL;

    public obj_project mPresetProject = null;
    public obj_project.obj_project_img mEndUserLoadImage;
    public obj_project mEndUserLoadProject;
    public obj_project.obj_project_img_area mEndUserLoadArea;
    public String mPresetImageName = "";

    public long mStartupTime;

    public LinkedList<obj_colour> mAllColorCollections = new LinkedList<>();
    public LinkedList<obj_colour> mAllColorsResults = new LinkedList<>();
    public obj_colour mAllColourResultSelected = null;

    /**
     * Central controller for requesting a data store object
     *
     * @return The single data store controller instance.
     */
    public static DataStore get() {
        // Created lazily on the first call, and instantiate() runs only then, so every store
        // getter below returns null until something has called get(). The instance is assigned
        // before instantiate() runs, so isNull() already reports false while the stores are being
        // built.
        if (instance == null) {
            instance = new DataStore();
            instance.instantiate();
        }
        return instance;
    }

    /**
     * Build the badge data from cache
     *
     * @throws Exception If failure to read from cache, or invalidiate json error occurs
     */
    public void loadBadgeData() throws Exception {
        // Files are read in a fixed order, and each construct() runs only after its file has
        // parsed. A missing or invalid file throws at that point and leaves that badge and all
        // later ones as they were. The file names must match those written in saveBadgeData().
        mHomeBadgeCount.construct(new JSONObject(getCacheManager().readFromFile(getCacheManager().jsonCachePath + "/home_badge_cache.json")));
        mColoursBadgeCount.construct(new JSONObject(getCacheManager().readFromFile(getCacheManager().jsonCachePath + "/colours_badge_cache.json")));
        mProductBadgeCount.construct(new JSONObject(getCacheManager().readFromFile(getCacheManager().jsonCachePath + "/product_badge_cache.json")));
        mFavouriteBadgeCount.construct(new JSONObject(getCacheManager().readFromFile(getCacheManager().jsonCachePath + "/fav_badge_cache.json")));
        mProjectBadgeCount.construct(new JSONObject(getCacheManager().readFromFile(getCacheManager().jsonCachePath + "/project_badge_cache.json")));
        mShoppingBadgeCount.construct(new JSONObject(getCacheManager().readFromFile(getCacheManager().jsonCachePath + "/shopping_badge_cache.json")));
        mDealerBadgeCount.construct(new JSONObject(getCacheManager().readFromFile(getCacheManager().jsonCachePath + "/dealer_badge_cache.json")));
        mHelpBadgeCount.construct(new JSONObject(getCacheManager().readFromFile(getCacheManager().jsonCachePath + "/help_badge_cache.json")));
    }

    /**
     * Save badge data to file
     */
    public synchronized void saveBadgeData() {
        // Synchronized on the singleton, so two saves cannot interleave their writes;
        // loadBadgeData() is not synchronized against it.
        getCacheManager().writeToFile(getCacheManager().jsonCachePath + "/home_badge_cache.json", mHomeBadgeCount.toString());
        getCacheManager().writeToFile(getCacheManager().jsonCachePath + "/colours_badge_cache.json", mColoursBadgeCount.toString());
        getCacheManager().writeToFile(getCacheManager().jsonCachePath + "/product_badge_cache.json", mProductBadgeCount.toString());
        getCacheManager().writeToFile(getCacheManager().jsonCachePath + "/fav_badge_cache.json", mFavouriteBadgeCount.toString());
        getCacheManager().writeToFile(getCacheManager().jsonCachePath + "/project_badge_cache.json", mProjectBadgeCount.toString());
        getCacheManager().writeToFile(getCacheManager().jsonCachePath + "/shopping_badge_cache.json", mShoppingBadgeCount.toString());
        getCacheManager().writeToFile(getCacheManager().jsonCachePath + "/dealer_badge_cache.json", mDealerBadgeCount.toString());
        getCacheManager().writeToFile(getCacheManager().jsonCachePath + "/help_badge_cache.json", mHelpBadgeCount.toString());
    }

    /**
     * Method to reset the app session to logged out, and all other points.
     */
    public static void logout() {
        /* Clear the cached login data **/
        DataStore.get().getCacheManager().clearLoginData();
        /* Reset the locally stored login details **/
        DataStore.get().getUserSession().setIdKeyAndToken(null, null, null);
        /* Reset the logged in flag */
        DataStore.get().getUserSession().setLoggedIn(false);
        /* Clear the running badge count */
        DataStore.get().mProjectBadgeCount.mCount = 0;
        /* Update the various cache badge counts */
        DataStore.get().saveBadgeData();
        /* Clear project data */
        DataStore.get().getProjectStore().mProjects.clear();
    }

    /**
     * Method to build the tree of favourites within the appilcation.
     *
     * @param obj - Container object containing the favourites tree data from the CMS
     * @throws JSONException Invalid projet data received
     */
    public void buildFavouritesFromJson(JSONObject obj, data_constructed_callback... mCallback) throws JSONException {
        /* Clear local favourites if there - to ensure sync */
        getUserFavourites().clearAllFavourites();
        /* First check the status of the returned results */
        if (obj.getBoolean("status")) {
            /* Initialised returned data branch */
            JSONObject tempObj = obj.getJSONArray("data").getJSONObject(0);
            /* Check the data branch has a status id field set to true */
            if (tempObj.getBoolean("status")) {
                /* Get the main data branch */
                JSONObject tempObjData = tempObj.getJSONObject("data");
                /* Loop the root - list each group */
                Iterator iterator = tempObjData.keys();
                // Every top-level key is a favourites group. The group is added before its entries
                // are parsed, so a group whose array is empty or fails to parse still exists, with
                // no entries.
                while (iterator.hasNext()) {
                    /* Build the sub group */
                    String subGroup = iterator.next().toString();
                    /* Add the sub branch */
                    get().getUserFavourites().addGroup(subGroup);
                    // A bad entry skips only the rest of its own group. Entries already added
                    // stay, and parsing goes on with the next group.
                    try {
                        /* Initialise branch data */
                        JSONArray mJsonSubBranch = tempObjData.getJSONArray(subGroup);
                        if (mJsonSubBranch != null) {
                            for (int i = 0; i < mJsonSubBranch.length(); i++) {
                                /* Initialise member */
                                JSONObject obj_section = mJsonSubBranch.getJSONObject(i);
                                /* Collect the object id */
                                String id = obj_section.getString("id");
                                /* Collect the object type */
                                String type = obj_section.getString("type");
                                /* We will use an enumerated int type for the switch statement */
                                int type_enum = -1;
                                /* Build our enumerated int type from the string type */
                                switch (type) {
                                    // Maps the type string to an int for the switch below. Any
                                    // other type leaves -1, which matches no case, so that entry
                                    // is skipped without notice. For example, "insp_image" maps to
                                    // 0.
                                    case "colour":
                                        type_enum = 1;
                                        break;
                                    case "palette":
                                        type_enum = 2;
                                        break;
                                    case "product":
                                        type_enum = 3;
                                        break;
                                    case "product_brand":
                                        type_enum = 4;
                                        break;
                                    case "stat_image":
                                        type_enum = 5;
                                        break;
                                    case "insp_image":
                                        type_enum = 0;
                                        break;
                                }
                                /* Now switch on the type */
                                switch (type_enum) {
                                    case 1:
                                        /* Build favourite from colour id. */
                                        obj_colour mColour = get().getColourStore().getColourById(id);
                                        get().getUserFavourites().addDiscreteFavourite(mColour, subGroup);
                                        break;
                                    case 2:
                                        obj_palette mPalette = get().getPaletteStore().getPaletteById(id);
                                        get().getUserFavourites().addDiscreteFavourite(mPalette, subGroup);
                                        break;
                                    case 3:
                                        obj_product mProduct = get().getProductStore().getProductById(id);
                                        get().getUserFavourites().addDiscreteFavourite(mProduct, subGroup);
                                        break;
                                    case 4:
                                        obj_product_brand mProductBrand = get().getProductBrandStore().getBrandById(id);
                                        get().getUserFavourites().addDiscreteFavourite(mProductBrand, subGroup);
                                        break;
                                    // Inspiration images are resolved through the library image
                                    // store.
                                    case 0:
                                        obj_library_image libImage = get().getLibraryImageStore().getLibImageById(id);
                                        get().getUserFavourites().addDiscreteFavourite(libImage, subGroup);
                                        break;
                                    // Static images are not looked up in any store; the favourite
                                    // carries only the id.
                                    case 5:
                                        obj_static_image statImage = new obj_static_image();
                                        statImage.mId = obj_section.getString("id");
                                        get().getUserFavourites().addDiscreteFavourite(statImage, subGroup);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        }

        // Only the first callback is used. It also fires when either status flag is false, in
        // which case favourites were cleared above and nothing was rebuilt. It does not fire when
        // a JSONException escapes from outside the per-group try.
        if (mCallback.length > 0)
            mCallback[0].constructionComplete(0);
    }

    /**
     * Populates the local data store with the favourites related to popular content, and a number alias to be
     * used in place of the standard favourite number system.
     *
     * @param obj The object data containing the popular favourite content.
     * @throws JSONException
     */
    public void buildPopFavouritesFromJson(JSONObject obj) throws JSONException {
        // Popular entries are cleared before the status check, so a false status leaves none.
        // Unlike buildFavouritesFromJson there is no per-group catch: one malformed entry throws
        // out of the method and leaves a partly rebuilt list.
        getUserFavourites().clearAllPopular();
        if (obj.getBoolean("status")) {
            JSONObject tempObj = obj.getJSONArray("data").getJSONObject(0);
            if (tempObj.getBoolean("status")) {
                // The entries sit under data.sorted, nested as group, then type, then an array of
                // ids.
                JSONObject tempObjData = tempObj.getJSONObject("data").getJSONObject("sorted");
                Iterator iterator = tempObjData.keys();
                while (iterator.hasNext()) {
                    String group = iterator.next().toString();
                    JSONObject subGroups = tempObjData.getJSONObject(group);
                    Iterator subIt = subGroups.keys();
                    get().getUserFavourites().addGroup(group);
                    while (subIt.hasNext()) {
                        String subGroupKey = subIt.next().toString();
                        JSONArray subGroupData = subGroups.getJSONArray(subGroupKey);
                        for (int j = 0; j < subGroupData.length(); j++) {
                            // The sub-group key names the item type. Keys other than these four
                            // are read, but every id in them is ignored. Static and inspiration
                            // images are not handled here.
                            switch (subGroupKey) {
                                case "colour":
                                    obj_colour mColour = null;
                                    mColour = get().getColourStore().getColourById(subGroupData.getString(j));
                                    get().getUserFavourites().addPopular(mColour, group);
                                    break;
                                case "palette":
                                    obj_palette mPalette = null;
                                    mPalette = get().getPaletteStore().getPaletteById(subGroupData.getString(j));
                                    get().getUserFavourites().addPopular(mPalette, group);
                                    break;
                                case "product":
                                    obj_product mProduct = null;
                                    mProduct = get().getProductStore().getProductById(subGroupData.getString(j));
                                    get().getUserFavourites().addPopular(mProduct, group);
                                    break;
                                case "product_brand":
                                    obj_product_brand mProductBrand = null;
                                    mProductBrand = get().getProductBrandStore().getBrandById(subGroupData.getString(j));
                                    get().getUserFavourites().addPopular(mProductBrand, group);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mutator
     *
     * @param isAvailable - The network status as a boolean value.
     */
    public void setNetworkAvailability(Boolean isAvailable) {
        // Auto-unboxing: passing null throws a NullPointerException.
        mNetworkAvailable = isAvailable;
    }

    /**
     * Accessor
     *
     * @return - Return the current state the network status.
     */
    public boolean isNetworkAvailable() {
        // Changed only through setNetworkAvailability(); it is not updated by isOnline().
        return mNetworkAvailable;
    }

    /**
     * Accessor
     *
     * @return Get an instance of the current cache manager
     */
    public cache_main getCacheManager() {
        return mCacheManager;
    }

    /**
     * Initialise the data store with all the various data stores within the
     * scope of the component.
     */
    public void instantiate() {
        // Runs once from get(). A second call replaces every store, discarding what they hold. The
        // shopping list store is not created here; see initShoppingList().
        mManifestStore = new data_manifest_store();
        mTempManifestStore = new data_manifest_store();
        mColourStore = new data_colour_store();
        mPaletteStore = new data_palette_store();
        mLanguageStore = new data_language_store();
        mPaletteGroupStore = new data_pallete_group_store();
        mCacheManager = new cache_main();
        mProductStore = new data_product_store();
        mProductBrandStore = new data_product_brand_store();
        mProductGroupStore = new data_product_group_store();
        mLibraryImagesStore = new data_library_images_store();
        mLibraryImageGroupStore = new data_library_images_groups_store();
        mUserSessionStore = new data_user_store();
        mUserFavourites = new data_favourite_store();
        mDealerStore = new data_dealer_store();
        mProductWizard = new data_product_wizard();
        mProjectStore = new data_project_store();
    }

    /**
     * Initialise the shopping list on first use.
     */
    public void initShoppingList() {
        // getShoppingListStore() returns null until this has been called once. Later calls keep
        // the existing list.
        if (mShoppingListStore == null) {
            mShoppingListStore = new data_shopping_list_store();
        }
    }

    /**
     * Mutator
     * <p>
     * Set the applications default locale.
     *
     * @param app_context - Application context for setting default locale.
     * @param locale      - Store the last locale for future lookups.
     */
    public void setAppLocale(Context app_context, Locale locale) {
        // The locale is kept for getAppLocale() and also pushed into the context's resources, so
        // later resource lookups through that context use it.
        appLocale = locale;
        Configuration config = new Configuration();
        config.setLocale(locale);
        app_context.getResources().updateConfiguration(config, app_context.getResources().getDisplayMetrics());
    }

    /**
     * Compiles the current top of queue manifest final URL to which API calls can be made.
     *
     * @return The current final top of queue API route for HTTP requests.
     */
    public String getCurrentUrl() {
        String tempURL = get().getManifestStore().getCurrentTopManifest().getServerUrl();
        // The check matches "/api.php" anywhere in the string. A base URL ending in "/" gets a
        // doubled slash before "api.php".
        if (!tempURL.contains("/api.php"))
            tempURL += "/api.php";
        return tempURL;
    }

    /**
     * Get the applications last locale.
     *
     * @return The last locale stored
     */
    public Locale getAppLocale() {
        return appLocale;
    }

    /**
     * Get the Manifest store Object.
     *
     * @return The Manifest store object
     */
    public data_manifest_store getManifestStore() {
        return mManifestStore;
    }

    /**
     * Get a temporary instance of the Manifest store object.
     *
     * @return The temporary Manifest store object
     */
    public data_manifest_store getTempManifestStore() {
        return mTempManifestStore;
    }

    /**
     * Get the colour store object
     *
     * @return The colour store object
     */
    public data_colour_store getColourStore() {
        return mColourStore;
    }

    /**
     * Get the palette store object
     *
     * @return The palette store object
     */
    public data_palette_store getPaletteStore() {
        return mPaletteStore;
    }

    /**
     * Get the palette group store object
     *
     * @return The palette group store object
     */
    public data_pallete_group_store getPaletteGroupStore() {
        return mPaletteGroupStore;
    }

    /**
     * Get the language store object
     *
     * @return The language store object
     */
    public data_language_store getLanguageStore() {
        return mLanguageStore;
    }

    /**
     * Get the product data store object.
     *
     * @return Object of the product store.
     */
    public data_product_store getProductStore() {
        return mProductStore;
    }

    /**
     * Get the product brand store object.
     *
     * @return Object of the product brand store
     */
    public data_product_brand_store getProductBrandStore() {
        return mProductBrandStore;
    }

    /**
     * Get the product group store
     *
     * @return Object of the product group store
     */
    public data_product_group_store getProductGroupStore() {
        return mProductGroupStore;
    }

    /**
     * Get the shopping list data store.
     *
     * @return Object of the shopping list store.
     */
    public data_shopping_list_store getShoppingListStore() {
        return mShoppingListStore;
    }

    /**
     * Get the project data store.
     *
     * @return Object of the project store.
     */
    public data_project_store getProjectStore() {
        return mProjectStore;
    }

    /**
     * Get the library image store.
     *
     * @return Object of the library image store
     */
    public data_library_images_store getLibraryImageStore() {
        return mLibraryImagesStore;
    }

    /**
     * Get the library image group store.
     *
     * @return Object of the library image group store
     */
    public data_library_images_groups_store getLibraryImageGroupStore() {
        return mLibraryImageGroupStore;
    }

    /**
     * Get the user store of this object
     *
     * @return Object of the user store
     */
    public data_user_store getUserSession() {
        return mUserSessionStore;
    }

    /**
     * Get the user favourites object
     *
     * @return Object of the user favourites store
     */
    public data_favourite_store getUserFavourites() {
        return mUserFavourites;
    }

    /**
     * Get the dealer store object
     *
     * @return Object of the dealer store
     */
    public data_dealer_store getDealerStore() {
        return mDealerStore;
    }

    /**
     * Store or obtain a string containing the last country Id used to login to the app.
     * Passing the string "null" clears the stored value.
     *
     * @param param Passed Country ID string. Leave empty to retrieve stored value.
     * @return null if cleared, else the stored country ID
     */
    public String gSetLoggedInCountryId(String... param) {
        // Only the literal string "null" clears the value. A real null argument throws, because
        // equals() is called on it. Arguments after the first are ignored.
        if (param.length == 0)
            return mLoggedInCountryId;
        else if (!param[0].equals("null")) {
            mLoggedInCountryId = param[0];
            return mLoggedInCountryId;
        } else {
            mLoggedInCountryId = null;
            return mLoggedInCountryId;
        }
    }

    /**
     * Store or obtain a string containing the last language Id used to login to the app.
     * Passing the string "null" clears the stored value.
     *
     * @param param Passed Language ID string. Leave empty to retrieve stored value.
     * @return The stored language ID
     */
    public String gSetLoggedInLangId(String... param) {
        // Same rules as gSetLoggedInCountryId(): the literal "null" clears, a real null argument
        // throws, and extra arguments are ignored.
        if (param.length == 0)
            return mLoggedInLangId;
        else if (!param[0].equals("null")) {
            mLoggedInLangId = param[0];
            return mLoggedInLangId;
        } else {
            mLoggedInLangId = null;
            return mLoggedInLangId;
        }
    }

    /**
     * Get/Store the last group.
     *
     * @param param possible null for unlock value or new group name
     * @return The currently selected notification group.
     */
    public String gSetLastGroup(String... param) {
        if (param.length == 0)
            return mLastGroup;
        else {
            // A null argument leaves the stored group unchanged and returns it. The default is
            // "i".
            if (param[0] != null)
                mLastGroup = param[0];
        }

        return mLastGroup;
    }

    /**
     * Get/Set the last category accessed internally
     *
     * @param param possible null for unlock value or new category string
     * @return New header value
     */
    public String gSetLastHeader(String... param) {
        if (param.length == 0) {
            if (mLastHeader == null)
                mLastHeader = "i";
            return mLastHeader;
        } else {
            mLastHeader = param[0];
            return mLastHeader;
        }
    }

    /**
     * Set the message interface.
     *
     * @param ref Reference to singleton
     */
    public void setMessageInterface(fcm_message_interface ref) {
        mMessageInterface = ref;
    }

    /**
     * Get the active message interface being used for broadcasts
     *
     * @return A valid broadcast message interface
     */
    public fcm_message_interface getMessageInterface() {
        return mMessageInterface;
    }

    /**
     * Main method to dynamically assign app memory optimisations to specific classes
     * based on usage limitations.
     */
    public void initiateMemoryLevels(Activity act) {
        ActivityManager actManger = (ActivityManager) act.getSystemService(Activity.ACTIVITY_SERVICE);
        int typeSize = actManger.getMemoryClass();
        // Thresholds are in MB, as returned by getMemoryClass(): below 100 is low, 100 to 149 is
        // medium, 150 and up is high. For example, 96 gives low, 128 gives medium and 192 gives
        // high.
        if (typeSize < 100)
            mMemoryType = global_memory_types.MEMORY_CLASS_LOW;
        else if (typeSize < 150)
            mMemoryType = global_memory_types.MEMORY_CLASS_MEDIUM;
        else
            mMemoryType = global_memory_types.MEMORY_CLASS_HIGH;


        Log.e("[ MEMORY TYPE ]", mMemoryType.getName() + " -> Available Memory:" + Integer.toString(typeSize) + "MB");
    }

    // Returns null until initiateMemoryLevels() has run.
    public global_memory_types getMemoryType() {
        return mMemoryType;
    }

    /**
     * Log message with tag.
     *
     * @param logmsg String - The log message to display
     */
    private void log(String logmsg) {
        // mDebug is always true in this class, so every call logs.
        if (mDebug) {
            Log.d(TAG, logmsg);
        }
    }

    /**
     * Set the general pill box size
     *
     * @param size The size to record
     */
    public void setPillBoxSize(Point size) {
        mPillBoxSize = size;
    }

    /**
     * Set the home page pill box size.
     *
     * @param size The size of the home pill box
     */
    public void setHomePillBoxSize(Point size) {
        mHomePillBoxSize = size;
    }

    /**
     * Get the stored pill box size
     *
     * @return The general pill box size
     */
    public Point getPillBoxSize() {
        return mPillBoxSize;
    }

    /**
     * Get the home page pill box size
     *
     * @return The current home page pill box size
     */
    public Point getHomePillBoxSize() {
        return mHomePillBoxSize;
    }

    /**
     * Set the last recorded location
     *
     * @param location Object containing the lat and lng data
     */
    public void setLastLocation(LatLng location) {
        mLastLocation = location;
        // The location must be non-null. The coordinates are passed to a fresh cms_calls instance
        // on each call.
        cms_calls mCore = new cms_calls();
        mCore.setLocation(location.latitude, location.longitude);
    }

    /**
     * Return the last recorded location of the user
     *
     * @return Location containing lat and lng of user
     */
    public LatLng getLastLocation() {
        return mLastLocation;
    }

    /**
     * Check network connectivity.
     *
     * @return The current network status
     */
    public boolean isOnline(Context context) {
        ConnectivityManager connMgr;
        connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network gives false. The result is returned only and is not written to
        // mNetworkAvailable.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNull() {
        // Lets callers test for the singleton without creating it, which get() would do.
        return instance == null;
    }

    public static DataStore getInstance() {
        // Alias for get(), with the same lazy creation.
        return get();
    }
}
