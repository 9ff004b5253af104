/*
 * Builds and sends one analytics event to the CMS. A caller first calls Builder on any instance,
 * which creates a fresh child instance and fills in the app version. setType, setScreen and
 * setExtras then write into that child, and create hands the child back. Calling postAnalytic on
 * the child joins its fields into a query-style command string and starts an asynchronous network
 * job with it, but only when the user session allows stats. The network_callback methods discard
 * whatever they are given.
 */
package com.norretix.colourdesign.package_network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;

public class network_analytics implements network_callback {
    //region Types and Enums

    public enum StatType {
        //app statistics
        APP_LAUNCH("app_launch"),

        //user statistics
        USER_SIGNUP("user_signup"), //pass scope here
        USER_LOGIN("user_login"), //pass scope here

        //library statistics
        MAIN_MENU_ITEM("main_menu_item"),
        COLOURS_SELECTED("colours_selected"),
        NORRETIX_INSP_IMAGE_SELECTED("norretix_insp_image_selected"),
        PRODUCT_BRAND_SELECTED("product_brand_selected"),
        PROJECT_SENT("projects_sent"),
        PROJECT_COMPLETE("projects_complete"),
        PRODUCT_SELECTED("product_selected"),
        USER_OWN_IMAGE("user_uploaded_image_for_colourize");

        /**
         * Wire value that postAnalytic sends as the type parameter.
         */
        public String mString;
        StatType(String passedText) { mString = passedText; }
    }

    public enum ScreenName {
        SPLASH("screen_splash"),
        CHOOSE_LANGUAGE("screen_choose_language"),
        CHOOSE_MARKET("screen_choose_market"),

        //main menu
        HOME("screen_home"),

        //library colourize
        LIB_IMG_COLOURISE("screen_lib_img_colourise"),
        CHOOSE_SOURCE("screen_choose_image_source"),

        //colours
        COLOURS("screen_colours"),
        SHOW_ALL_COLOURS("screen_show_all_colours"),
        SEARCH_ALL_COLOURS("screen_search_all_colours"),
        PALETTE_DETAILS("screen_palette_details"),
        COLOUR_DETAILS("screen_colour_details"),
        MATCHING_COLOURS("screen_matching_colours"),

        //products
        PRODUCTS("screen_products"),
        PRODUCT_BRAND_DETAILS("screen_brand_details"),
        PRODUCT_DETAILS("screen_product_details"),

        //favourites
        FAVOURITES("screen_favourites"),

        //projects
        PROJECTS("screen_projects"),
        NEW_PROJECT("screen_new_project"),
        ADD_NEW_IMAGE("screen_add_new_image"),

        //other
        SHOPPING_LIST("screen_shopping_list"),
        FIND_DEALER("screen_find_dealer"),
        HELP("screen_help"),
        ACCOUNT_MANAGEMENT("screen_account_management");

        /**
         * Wire value that setScreen copies into mScreen, later sent as the screen parameter.
         */
        public String mString;
        ScreenName(String passedText) { mString = passedText; }
    }
    //endregion

    //region Fields
    private final String APP_BUNDLE_NAME = "com.norretix.colourdesign";

    /**
     * Must be set before postAnalytic runs with stats allowed, because its mString is read there
     * without a check.
     */
    private StatType mType;
    /**
     * Stays unknown when the package lookup in Builder fails.
     */
    private String mAppVersion = "unknown";
    /**
     * Empty defaults here and in mScreen mean the label and screen parameters are still sent, with
     * no value, when their setters are skipped.
     */
    private String mExtras = "";

    private String mScreen = "";
    private String mCommands;
    /**
     * Only the instance that ran Builder has this set, and the child it holds has none, so the
     * setters and create must be called on that same instance.
     */
    private network_analytics mBuilderChild;
    //endregion

    //region Analytics
    public network_analytics Builder(Context passedContext)
    {
        // Each Builder call replaces any earlier child, so an event that was set up but never
        // created is dropped.
        mBuilderChild = new network_analytics();

        try {
            PackageInfo pInfo = passedContext.getPackageManager().getPackageInfo(passedContext.getPackageName(), 0);
            mBuilderChild.mAppVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //do nothing if the version isn't found, it can be anything
        }

        // Returns the builder rather than the child, so the chain goes on through the setters and
        // ends with create.
        return this;
    }

    public network_analytics setType(StatType passedType) {
        mBuilderChild.mType = passedType;
        return this;
    }

    public network_analytics setScreen(ScreenName passedScreen) {
        // Stores only the string value; passing null here throws NullPointerException.
        mBuilderChild.mScreen = passedScreen.mString;
        return this;
    }

    public network_analytics setExtras(String passedExtras) {
        mBuilderChild.mExtras = passedExtras;
        return this;
    }

    public network_analytics create()
    {
        return mBuilderChild;
    }

    @Override
    public void networkError(int jobNumber, String error) {
        //do nothing if an error occurs
    }

    @Override
    public void networkObjectReturned(int jobNumber, Object returnObject, int jobType) {
        //any data returned should be ignored
    }

    @Override
    public void errorCodeReturned(network_error_codes errorCode, network_activity_requester returner) {

    }

    //posts an analytics event to the CMS if stats are allowed for the user session
    public void postAnalytic()
    {
        // When stats are not allowed, nothing is built or sent and the call returns quietly.
        if(DataStore.get().getUserSession().StatsAllowed()) {

            // Plain assignment rather than append, so calling postAnalytic again on the same
            // object rebuilds the string instead of doubling it. Example: APP_LAUNCH with no
            // screen or extras and a failed version lookup gives
            // cmd=sendAna&type=app_launch&screen=&label=&app_ver=unknown&app_bundle=com.norretix.colourdesign&platform=Android.
            mCommands = "cmd=sendAna";
            mCommands += "&type=" + mType.mString;
            mCommands += "&screen=" + mScreen;
            mCommands += "&label=" + mExtras;
            mCommands += "&app_ver=" + mAppVersion;
            mCommands += "&app_bundle=" + APP_BUNDLE_NAME;
            mCommands += "&platform=" + "Android";

            dual_container myContainer = new dual_container(DataStore.get().getCurrentUrl(), mCommands);
            // This object is paired with job number 0 as the returner, and its callback methods
            // discard anything they receive.
            dual_container returner = new dual_container(this, Integer.valueOf(0));
            dual_container noCache = new dual_container("null", false);

            cms_calls.networkAsyncUniversal currentJob = new cms_calls.networkAsyncUniversal(0);
            currentJob.execute(myContainer, returner, noCache);
        }

    }
    //endregion
}
