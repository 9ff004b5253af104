/*
 * Hosts the app's main screen: eight static fragment_master objects each wrap one screen, and a
 * side drawer menu swaps the chosen one into R.id.fragment_holder. After every switch, the top
 * bar, segment control, back or burger button and additional button are set from the current
 * fragment's getters. Static fields such as current_frag, lastPage, segmentShowing and backShowing
 * outlive activity recreation so onCreate can rebuild the same state. onResume compares the region
 * and language ids held in DataStore with the loaded manifest, and runs softReset when they
 * differ; softReset shows a loader and starts a background bundle load, and bundleLoaded later
 * refreshes the UI. The activity also registers the device for push messages, routes incoming
 * messages to a screen, shows a privacy-policy prompt, and reboots the app if it returns after a
 * long time in the background.
 */
package com.norretix.colourdesign.package_activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.ApplicationReboot;
import com.norretix.colourdesign.custom_classes.PostFetch;
import com.norretix.colourdesign.custom_classes.SingleBackgroundViewPager;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_activities.package_fragments.bar_button_listener;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_colours;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_dealer;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_favourites;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_help;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_home;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_master;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_pager_adapters.fragment_home_pager_adapter;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_products;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_projects;
import com.norretix.colourdesign.package_activities.package_fragments.fragment_shopping_list;
import com.norretix.colourdesign.package_activities.package_fragments.segment_page_listener;
import com.norretix.colourdesign.package_activities.package_services.LocationUpdatesService;
import com.norretix.colourdesign.package_cache.cache_prefetch_bundle_loader;
import com.norretix.colourdesign.package_cache.package_store_form.store_form;
import com.norretix.colourdesign.package_custom_views.custom_view_segment_control;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_data.data_permission_handler;
import com.norretix.colourdesign.package_fcm.fcm_message_interface;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_globals.global_memory_types;
import com.norretix.colourdesign.package_globals.global_static_vars;
import com.norretix.colourdesign.package_network.bitmap_list_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.image_fetch;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_analytics;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.container_objs.obj_lang;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_objects.extra_objs.tri_container;
import com.norretix.colourdesign.package_utils.Layout;
import com.norretix.colourdesign.package_utils.view_utils;
import com.norretix.colourdesign.package_utils.xml_utils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fragments report their bar settings back through activity_fragment_options, CMS replies arrive
 * through network_callback, the prefetch loader calls bundleLoaded when it finishes, and push
 * message payloads arrive through messageReceived.
 */
public class activity_main_screen_parent extends FragmentActivity implements activity_fragment_options, network_callback, cache_prefetch_bundle_loader.prefetch_bundle_callback, fcm_message_interface {

    /**
     * Request code passed to both permission requests in locationCheckPermissions;
     * onRequestPermissionsResult only acts on results carrying this code.
     */
    private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 34;
    /**
     * Static, so it lasts for the whole process: locationCheckPermissions sets it before it first
     * requests, and every later onResume without the permission returns false without asking
     * again.
     */
    private static boolean AlreadyAskedLocation;

    /**
     * Self references kept as fields so anonymous classes and the loader thread in
     * getPreFetchBundle can pass this activity without writing the qualified outer this.
     */
    private cache_prefetch_bundle_loader.prefetch_bundle_callback BUNDLECALLBACK = this;
    private Context mContextRef = this;
    private Activity mActRef = this;
    public static int fragment_counter;

    /**
     * Static flags survive recreation. showGroupToggle and showBack write segmentShowing and
     * backShowing, and the recreation branch of onCreate and bundleLoaded read them back instead
     * of asking the fragment again.
     */
    private static boolean loaded;
    private static boolean segmentShowing;
    private static boolean backShowing;

    /**
     * Full-screen overlay shown by softReset and hidden by bundleLoaded or showLoader(false); its
     * touch listener in onCreate swallows touches while it is visible.
     */
    private RelativeLayout loaderLayout;

    /**
     * Favourite Button & Colour
     */
    private TextView mFavouritesButton;
    /**
     * Colours Button & Colour
     */
    private TextView mColoursButton;
    /**
     * Home Button & Colour
     */
    private TextView mHomeButton;
    /**
     * Projects Button & Colour
     */
    private TextView mProjectsButton;
    /**
     * Shopping list Button & Colour
     */
    private TextView mShoppingButton;
    /**
     * Products Button & Colour
     */
    private TextView mProductsButton;
    /**
     * Dealer button & colour
     */
    private TextView mDealerButton;
    /**
     * Help Button & Colour
     */
    private TextView mHelpButton;
    /**
     * Login Button
     */
    private LinearLayout mLoginButton;
    private TextView mRegisterText;
    private TextView mRegisterSubtext;

    /**
     * Set in onResume when the stored country id differs from the loaded manifest; bundleLoaded
     * consumes it to reset the home screen and navigate there instead of refreshing the current
     * one.
     */
    private boolean mRegionChange = false;
    private boolean mLangChange = false;

    /**
     * Colours used for mNonSelected/Selected Tab Text
     */
    private int mNonSelectedColour = Color.parseColor("#FFFFFF"), mSelectedColour = Color.parseColor("#fbb900");

    /**
     * Last page selected & last page selected button colour.
     */
    private static int lastPage = -1;
    /**
     * Menu text view currently highlighted. The static lastPage above holds its index using the
     * same mapping as gotoScreen: 0 home, 1 colours, 2 products, 3 favourites, 4 projects, 5
     * shopping, 6 dealer, 7 help. The starting value -1 matches no case in setMenuButtons, so
     * nothing is highlighted until a page is chosen.
     */
    private TextView mLastPage;
    /**
     * Last rotation.
     */
    private static int last_rotation = -1;
    private static int page;

    private static boolean returning;

    /**
     * Global drawer / burger layout container.
     */
    private DrawerLayout mBurgerMenuHolder;
    /**
     * Burger image button.
     */
    private ImageView mBurgerButton;

    /**
     * Toggle custom segmented control between 2 modes.
     */
    public custom_view_segment_control mSegmentControl;

    /**
     * Static fragment masters.
     */
    public static fragment_master mHomeFragment;
    /**
     * The masters are static so they outlive a recreated activity; the recreation branch of
     * onCreate calls methods on all eight without null checks, so they must have been built by
     * instantiateFragments on an earlier fresh start.
     */
    public static fragment_master mColoursFragment;
    public static fragment_master mProductsFragment;
    public static fragment_master mFavouritesFragment;
    public static fragment_master mProjectsFragment;
    public static fragment_master mHelpFragment;
    public static fragment_master mShoppingFragment;
    public static fragment_master mDealerFragment;

    /**
     * Onboarding pager shown only on the first launch; every exit path from it sets it to GONE.
     */
    private SingleBackgroundViewPager viewpagerer;

    /**
     * Last colour passed to setBarColor; shiftSegmentUpward(false) repaints seg_layout with it
     * when the segment goes back under the top bar.
     */
    private int mBarColor = Color.parseColor("#00000000");
    /**
     * Additional button for functionality.
     */
    private ImageButton mAdditionalButton;

    /**
     * Dont allow bar interaction if false.
     */
    private boolean mInteractable = true;

    /**
     * Client for location awareness.
     */
    private GoogleApiClient client;

    /**
     * Current fragment in the present.
     */
    public static fragment_master current_frag;

    /**
     * Two paths. With no saved state it builds the masters, shows home and starts the background
     * work. With saved state it rebinds the static masters to this new instance and puts
     * current_frag back in the holder. Both need DataStore to still hold a language, checked
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //AUTOSTATS SETUP
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        // These SDK switches are set before fullyInitialize so the initialisation runs with them
        // already in place.
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();

        // A null current language means DataStore no longer holds the manifest, for example after
        // the process was killed and restored, so the app is rebooted and this activity finishes
        // before any view that reads the manifest is built. The fragment_holder lookup runs before
        // setContentView, so it can return null, and the NullPointerException is caught.
        if(DataStore.get().getManifestStore().getCurrentLanguage() == null){
            Log.e("Application Reboot", "Forced");
            //MANIFEST NULL FORCE APPLICATION NO SAVE
            try {
                ((FrameLayout) findViewById(R.id.fragment_holder)).removeAllViews();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            ApplicationReboot.application_reboot(this);
            this.finish();
            return;
        }

        // Tablets follow the sensor freely; phones get whatever view_utils.orientationSetup
        // applies.
        if(getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            view_utils.orientationSetup(this);
        }

        DataStore.get().getUserSession().StatsAllowed();
        DataStore.get().getUserSession().LocationAllowed();


        setContentView(R.layout.layout_activity_main_screen_parent);

        viewpagerer = findViewById(R.id.viewpagerer);

        // One-time onboarding flag. A missing key reads as false, so the pager shows on the first
        // launch only, and the flag is saved at once so the pager is not shown a second time even
        // if onboarding is never finished.
        SharedPreferences pref = getSharedPreferences("bootup", Activity.MODE_PRIVATE);
        boolean isFirst = pref.getBoolean("first", false);
        if (!isFirst) {
            pref.edit().putBoolean("first", true).apply();

            // Flat placeholder background until the fetched bitmap arrives.
            viewpagerer.setBackgroundImageColor(Color.parseColor("#DDDDDD"));

            // Fetches the preview of the first library image and caches it as croz.jpg. The list
            // must hold at least one image or get(0) throws. The callback posts to the UI thread
            // because the view is changed from there.
            image_fetch if2 = new image_fetch().Builder().setType("cmd=getImage&by=%s&type=jpg&b64=1&asset_path=%s")
                    .setCommands(((obj_library_image)DataStore.get().getLibraryImageStore().getLibImages().get(0)).getPreviewPath())
                    .setCallback(new bitmap_list_callback() {
                        @Override
                        public void bitmapReceived(global_static_vars.view_holder v, final Bitmap bmap) {
                            mActRef.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewpagerer.setBackgroundImageBitmap(bmap);
                                }
                            });
                        }
                    }).setPosition(-1).setFilepath(DataStore.get().getCacheManager().imageCachePath + "croz.jpg").create();
            new PostFetch(if2);

            // Pager adapter for the onboarding pages; its two click hooks below decide how
            // onboarding ends.
            fragment_home_pager_adapter adapter = new fragment_home_pager_adapter();

            adapter.pager = viewpagerer.getViewPager();

            // Closing onboarding hides the pager and the extra view, then starts the permission
            // flow on API 23 and above, where runtime permissions exist.
            adapter.exitClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewpagerer.setVisibility(View.GONE);
                    Layout.setVisibilityByIdIfExists(getActivity(), R.id.extra, View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        did_request_permissions = true;
                        data_permission_handler.getPermission(mActRef);
                    }
                }
            };

            // Same as exitClick, but it first runs the login button's handler so the user goes
            // straight to the account screens. mLoginButton is assigned by setupLayout later in
            // onCreate, before the user can tap a page.
            adapter.toLogin = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewpagerer.setVisibility(View.GONE);
                    mLoginButton.callOnClick();
                    Layout.setVisibilityByIdIfExists(getActivity(), R.id.extra, View.GONE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        did_request_permissions = true;
                        data_permission_handler.getPermission(mActRef);
                    }
                }
            };

            viewpagerer.getViewPager().setAdapter(adapter);


        } else {
            // Returning users skip onboarding and go straight to the permission request.
            viewpagerer.setVisibility(View.GONE);
            Layout.setVisibilityByIdIfExists(getActivity(), R.id.extra, View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                did_request_permissions = true;
                data_permission_handler.getPermission(this);
            }

        }

        // Orientation at creation; onSaveInstanceState compares against it to spot a rotation.
        last_rotation = getResources().getConfiguration().orientation;

        // A missing marker file sets the first-startup flags in DataStore; this code never writes
        // these files.
        if(!new File(this.getFilesDir()+"/first.json").exists()) {
            DataStore.get().mFirstStartup = true;
        }

        if(!new File(this.getFilesDir()+"/first_end_user.json").exists()) {
            DataStore.get().mFirstStartupEndUser = true;
        }


        // Right-to-left languages get a mirrored back arrow; onResume repeats this check after a
        // language change.
        if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl()) {
            ((ImageView) findViewById(R.id.main_screen_back_button)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
        } else {
            ((ImageView) findViewById(R.id.main_screen_back_button)).setImageResource(R.drawable.images_back_button_stroked_1);

        }

        mSegmentControl = findViewById(R.id.main_screen_parent_segment_control);

        mAdditionalButton = findViewById(R.id.main_screen_additional_button);

        // Clickable plus a touch listener that always returns true, so taps while loading never
        // reach the views underneath.
        loaderLayout = findViewById(R.id.main_screen_loading_layout);
        loaderLayout.setClickable(true);
        loaderLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) { return true; }
        });

        // Forwards taps to whatever fragment is current. That fragment must implement
        // bar_button_listener or the cast throws; taps do nothing while setInteractable(false) is
        // in force.
        mAdditionalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mInteractable) {
                    ((bar_button_listener) current_frag.getCurrentFragment()).barButtonShortPressed(view);
                }
            }
        });

        // Returns the fragment's answer so the system knows whether the long press was handled;
        // false while the bar is blocked.
        mAdditionalButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(mInteractable) {
                    return ((bar_button_listener) current_frag.getCurrentFragment()).barButtonLongPressed(view);
                } else {
                    return false;
                }
            }
        });

        // A null bundle means a fresh start rather than recreation after rotation or process
        // restore.
        if (savedInstanceState == null) {

            // Registers this instance as mNavCenter; the burger handler and applyOnClick reach the
            // activity through it.
            DataStore.get().mNavCenter = this;

            // Elapsed nanoseconds divided by 1e9 with integer division, so 2,500,000,000 ns logs
            // as 2s.
            Log.e("[ STARTUP TIME ]", "Time --> " + (System.nanoTime()-DataStore.get().mStartupTime)/1000000000 + "s");
            DataStore.get().setMessageInterface(this);

            view_utils.directionalSetup(findViewById(R.id.main_screen_parent_drawer_layout));
            view_utils.orientationSetup(this);

            // When the activity is started from a push notification, the extras carry the payload.
            // Any extras with a "title" key are copied into a map and passed to messageReceived,
            // so they get the same dialog as a message received in the foreground.
            if(getIntent().getExtras() != null) {

                if(getIntent().getExtras().containsKey("title")) {

                    HashMap<String,Object> map = new HashMap<>();

                    for(String key : getIntent().getExtras().keySet()) {
                        //FOR KEY IN MESSAGE MAKE A HASHMAP FOR FORWADING
                        map.put(key,getIntent().getExtras().get(key));
                    }

                    messageReceived(map);
                }

            }

            DataStore.get().getDealerStore().generateNearbyList(this);
            DataStore.get().initShoppingList();

            // Logged-out users have their projects loaded from the local store here; nothing is
            // loaded at this point when a user is logged in.
            if(!DataStore.get().getUserSession().isUserLoggedIn()) {
                //NOT LOGGED IN GET FROM LOCAL JSON
                DataStore.get().getProjectStore().loadProjects();
            }

            new cms_calls.qr_codes(this);
            new cms_calls.getUserInfo(this);

            // Warns once per fresh start on any device not rated as the high memory class.
            if(DataStore.get().getMemoryType() != global_memory_types.MEMORY_CLASS_HIGH) {
                UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(this);
                alert.setTitle("Low Device Memory");
                alert.setMessage("Your device is currently below minimum heap memory requirements.\n" +
                        "as a result of this image quality and app stability may suffer.");
                alert.addOptions("Ok");
                alert.setup();
                alert.show();
            }

            // Logs an app-launch analytics event against the splash screen.
            new network_analytics().Builder(this).setType(network_analytics.StatType.APP_LAUNCH).setScreen(network_analytics.ScreenName.SPLASH).create().postAnalytic();

            // Self-rescheduling ping every 5*60*1000 = 300,000 ms, five minutes. The null check
            // keeps a single chain per activity instance, and each run posts the next one.
            if(mPing == null){
                mPing = new Runnable() {
                    @Override
                    public void run() {
                        new cms_calls().ping();
                        new Handler().postDelayed(mPing, 5*60*1000);
                    }
                };
                new Handler().postDelayed(mPing, 5*60*1000);
            }

            view_utils.orientationSetup(this);

            // Must run before setupLayout: setMenuButtons stores each master in a button tag, so
            // building the masters later would leave null masters in the tags.
            instantiateFragments();

            setupLayout();

            new cms_calls.getPopular();

            // Home is always the first screen on a fresh start, so current_frag and the highlight
            // below are set to match.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_holder, mHomeFragment.getCurrentFragment());
            transaction.commit();
            current_frag = mHomeFragment;

            // Cell height is dpToPx(156) on tablets or dpToPx(128) on phones, plus 75% of the real
            // display width in portrait (point.x) or its height in landscape (point.y). Example: a
            // phone 1080 px wide in portrait where dpToPx gives 384 yields 384 + round(810.0) =
            // 1194 px.
            Point point = new Point(0, 0);
            getWindowManager().getDefaultDisplay().getRealSize(point);

            ((fragment_home) mHomeFragment.getCurrentFragment()).setCellHeight((view_utils.dpToPx(this, xml_utils.getBool(this,R.bool.isTablet) ? 156 : 128)) + Math.round(0.75f * (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? (point.y) : (point.x))));

            // Segment taps go to the home fragment, which must implement segment_page_listener.
            mSegmentControl.setSegmentPageListener((segment_page_listener) ((fragment_home)mHomeFragment.getCurrentFragment()));

            // Set legacy page stuff.
            mLastPage = mHomeButton;
            lastPage = 0;

            // Clears every menu colour before highlighting home so only one item shows as
            // selected.
            resetAllColours();
            mLastPage.setTextColor(mSelectedColour);

            // Each screen decides its own bar layout; this same block of calls runs again after
            // menu navigation, after recreation and after a bundle reload.
            showGroupToggle(current_frag.getCurrentFragment().showGroupToggle());
            showBack(current_frag.getCurrentFragment().showBackButton());
            setHeader(current_frag.getCurrentFragment().getHeader());
            setBarColor(current_frag.getCurrentFragment().getBarColour());
            shiftBarUpward(current_frag.getCurrentFragment().shiftBarUpward());
            shiftSegmentUpward(current_frag.getCurrentFragment().shiftSegmentUpward());
            hideTopBar(current_frag.getCurrentFragment().hideTopBar());
            addAdditionalButton(current_frag.getCurrentFragment().getAdditionalButton());

            // Registers or updates the device with the CMS using the push token.
            deviceRegister();

            //// Save our own booleans.
            loaded = true;

            // Runs setupLayout a second time now that lastPage is 0, so setMenuButtons highlights
            // home and makes home the segment listener again.
            setupLayout();

            // Shows any badge counts already held in DataStore.
            check_badges();

        } else {

            //ACTIVITY RECREATED
            view_utils.directionalSetup(findViewById(R.id.main_screen_parent_drawer_layout));

            // Recreation path: the static masters already exist, so they are rebound to this
            // instance rather than rebuilt.
            returning = true;

            // Setup layout.
            setupLayout();

            // Update frag managers. just in case :P
            mHomeFragment.setFragmentManager(getFragmentManager());
            // The masters still point at the fragment manager of the destroyed instance; each one
            // needs this instance's manager before it can run a transaction.
            mColoursFragment.setFragmentManager(getFragmentManager());
            mProductsFragment.setFragmentManager(getFragmentManager());
            mFavouritesFragment.setFragmentManager(getFragmentManager());
            mShoppingFragment.setFragmentManager(getFragmentManager());
            mProjectsFragment.setFragmentManager(getFragmentManager());
            mHelpFragment.setFragmentManager(getFragmentManager());
            mDealerFragment.setFragmentManager(getFragmentManager());

            // A fragment removed in onSaveInstanceState or detached by removeMe is attached again,
            // then replaced into the holder so the screen shows the same page as before.
            if(current_frag != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                if(current_frag.getCurrentFragment().isDetached()) {
                    transaction.attach(current_frag.getCurrentFragment());
                }
                transaction.replace(R.id.fragment_holder, current_frag.getCurrentFragment());
                transaction.commit();
            }

            // Update frag master callbacks, just in case.
            mHomeFragment.updateCallback(this);
            // Masters report back through this callback; without the update their calls would
            // reach the destroyed activity.
            mColoursFragment.updateCallback(this);
            mProductsFragment.updateCallback(this);
            mFavouritesFragment.updateCallback(this);
            mShoppingFragment.updateCallback(this);
            mProjectsFragment.updateCallback(this);
            mHelpFragment.updateCallback(this);
            mDealerFragment.updateCallback(this);

            // Uses the saved static flags, so a fragment that changed its toggle or back state
            // during the session is shown that way again.
            showGroupToggle(segmentShowing);
            showBack(backShowing);
            setHeader(current_frag.getCurrentFragment().getHeader());
            setBarColor(current_frag.getCurrentFragment().getBarColour());
            shiftBarUpward(current_frag.getCurrentFragment().shiftBarUpward());
            shiftSegmentUpward(current_frag.getCurrentFragment().shiftSegmentUpward());
            hideTopBar(current_frag.getCurrentFragment().hideTopBar());
            addAdditionalButton(current_frag.getCurrentFragment().getAdditionalButton());

        }

    }

    /**
     * On tablets that rotated since onCreate, the current fragment is removed before state is
     * saved, so the system does not restore it on its own and the recreation branch can put the
     * master's fragment back. The commit must come before super.onSaveInstanceState, because
     * committing after state is saved throws IllegalStateException.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (last_rotation != getResources().getConfiguration().orientation) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(current_frag.getCurrentFragment());
                transaction.commit();
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Removes and detaches in one transaction; onCreate and onResume test isDetached() to attach
     * it again later.
     */
    public void removeMe(Fragment fragment){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.detach(fragment);
        transaction.commit();
    }

    /**
     * Toggle bar interaction.
     * @param bool Set bar enabled of disabled based on passed boolean.
     */
    public void setInteractable(boolean bool) {
        mInteractable = bool;
    }

    /**
     * Builds the eight masters, each with its screen fragment, this activity as callback and a tag
     * string, and gives each the fragment manager it needs for transactions.
     */
    private void instantiateFragments() {

        //DATA FOR STATS TRACKING GROUP && SUBGROUP USES LAST SELECTED ON EACH MODULE FOR FULL STRING

        // Instantiate static fragment masters.
        mHomeFragment = new fragment_master(new fragment_home(),                            this,         "home");
        mColoursFragment = new fragment_master(new fragment_colours(),                      this,  "colours");
        mHelpFragment = new fragment_master(new fragment_help(),                            this,       "help");
        mProductsFragment = new fragment_master(new fragment_products(),                    this,      "products");
        mFavouritesFragment = new fragment_master(new fragment_favourites(),                this,         "favourites");
        mShoppingFragment = new fragment_master(new fragment_shopping_list(),               this,        "shopping");
        mProjectsFragment = new fragment_master(new fragment_projects(),                    this,        "projects");
        mDealerFragment = new fragment_master(new fragment_dealer(),               this,        "dealers");

        // Assign fragment managers
        mHomeFragment.setFragmentManager(getFragmentManager());
        mColoursFragment.setFragmentManager(getFragmentManager());
        mHelpFragment.setFragmentManager(getFragmentManager());
        mProductsFragment.setFragmentManager(getFragmentManager());
        mFavouritesFragment.setFragmentManager(getFragmentManager());
        mShoppingFragment.setFragmentManager(getFragmentManager());
        mProjectsFragment.setFragmentManager(getFragmentManager());
        mDealerFragment.setFragmentManager(getFragmentManager());
    }

    /**
     * Call on / during layout change. Sets variables.
     */
    private void setupLayout() {
        // Assign the burger layout holder.
        mBurgerMenuHolder = findViewById(R.id.main_screen_parent_drawer_layout);

        // Assign menu buttons.
        mHomeButton = (TextView) findViewById(R.id.menu_home_textview);
        // These lookups run on every setupLayout call, so the fields always refer to views in the
        // current content view.
        mColoursButton = (TextView) findViewById(R.id.menu_colours_textview);
        mProductsButton = (TextView) findViewById(R.id.menu_products_textview);
        mFavouritesButton = (TextView) findViewById(R.id.menu_favourites_textview);
        mProjectsButton = (TextView) findViewById(R.id.menu_projects_textview);
        mShoppingButton = (TextView) findViewById(R.id.menu_shopping_textview);
        mDealerButton = (TextView) findViewById(R.id.menu_dealer_textview);
        mHelpButton = (TextView) findViewById(R.id.menu_help_textview);
        mRegisterText = (TextView) findViewById(R.id.menu_register_text);
        mRegisterSubtext = (TextView) findViewById(R.id.menu_register_subtext);
        mLoginButton = (LinearLayout) findViewById(R.id.menu_register_login_button);

        // Assign toggle view.
        mSegmentControl = (custom_view_segment_control) findViewById(R.id.main_screen_parent_segment_control);

            // The toggle shows 0 when the stored group is "i" and 1 for any other value;
            // applyOnClick stores "i" on every navigation.
            mSegmentControl.switchValue(DataStore.get().gSetLastGroup().equals("i") ? 0 : 1);

        // Assign burger button and set presses.
        mBurgerButton = (ImageView) findViewById(R.id.main_screen_burger_button);

        // Needs the text views found above, so it must run after the lookups.
        setupText();

        // Hides the soft keyboard of whichever view has focus in the mNavCenter activity before
        // opening the drawer, so the keyboard does not sit over the menu.
        mBurgerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager inputManager = (InputMethodManager) DataStore.get().mNavCenter.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (DataStore.get().mNavCenter.getCurrentFocus() != null) {
                    View v = DataStore.get().mNavCenter.getCurrentFocus();
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                mBurgerMenuHolder.openDrawer(findViewById(R.id.main_screen_menu), true);
            }
        });

        // The on-screen back arrow follows the same rules as the system back key.
        findViewById(R.id.main_screen_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onBackPressed(); }
        });

        // Assign onclick / etc
        setMenuButtons();

    }

    /**
     * Runs on the UI thread, so it can be called from any thread. A badge is hidden when its
     * screen was already pressed or its count is zero, and otherwise shows the count; the projects
     * badge checks only the count.
     */
    public void check_badges() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View v_parent = findViewById(R.id.main_screen_menu);

                View home = v_parent.findViewById(R.id.home_badge_layout);
                View colour = v_parent.findViewById(R.id.colours_badge_layout);
                View products = v_parent.findViewById(R.id.products_badge_layout);
                View favourites = v_parent.findViewById(R.id.fav_badge_layout);
                View projects = v_parent.findViewById(R.id.projects_badge_layout);
                View shopping = v_parent.findViewById(R.id.shopping_badge_layout);
                View dealers = v_parent.findViewById(R.id.dealer_badge_layout);
                View help = v_parent.findViewById(R.id.help_badge_layout);


                // Example: count 3 and not pressed shows the badge with text 3; once pressed it
                // stays hidden even with a count.
                if(DataStore.get().mHomeBadgeCount.mPressed || DataStore.get().mHomeBadgeCount.mCount == 0) {
                    home.setVisibility(View.INVISIBLE);
                } else {
                    home.setVisibility(View.VISIBLE);
                    ((TextView)home.findViewById(R.id.home_badge_textview)).setText(""+DataStore.get().mHomeBadgeCount.mCount);
                }

                if(DataStore.get().mColoursBadgeCount.mPressed || DataStore.get().mColoursBadgeCount.mCount == 0) {
                    colour.setVisibility(View.INVISIBLE);
                } else {
                    colour.setVisibility(View.VISIBLE);
                    ((TextView)colour.findViewById(R.id.colours_badge_textview)).setText(""+DataStore.get().mColoursBadgeCount.mCount);
                }

                if(DataStore.get().mProductBadgeCount.mPressed || DataStore.get().mProductBadgeCount.mCount == 0) {
                    products.setVisibility(View.INVISIBLE);
                } else {
                    products.setVisibility(View.VISIBLE);
                    ((TextView)products.findViewById(R.id.products_badge_textview)).setText(""+DataStore.get().mProductBadgeCount.mCount);
                }

                if(DataStore.get().mFavouriteBadgeCount.mPressed || DataStore.get().mFavouriteBadgeCount.mCount == 0) {
                    favourites.setVisibility(View.INVISIBLE);
                } else {
                    favourites.setVisibility(View.VISIBLE);
                    ((TextView)favourites.findViewById(R.id.fav_badge_textview)).setText(""+DataStore.get().mFavouriteBadgeCount.mCount);
                }

                // Projects uses only the count, so this badge shows again after its screen is
                // visited whenever the count is above zero.
                if(DataStore.get().mProjectBadgeCount.mCount == 0) {
                    projects.setVisibility(View.INVISIBLE);
                } else {
                    projects.setVisibility(View.VISIBLE);
                    ((TextView)projects.findViewById(R.id.projects_badge_textview)).setText(""+DataStore.get().mProjectBadgeCount.mCount);
                }

                if(DataStore.get().mShoppingBadgeCount.mPressed || DataStore.get().mShoppingBadgeCount.mCount == 0) {
                    shopping.setVisibility(View.INVISIBLE);
                } else {
                    shopping.setVisibility(View.VISIBLE);
                    ((TextView)shopping.findViewById(R.id.shopping_badge_textview)).setText(""+DataStore.get().mShoppingBadgeCount.mCount);
                }

                if(DataStore.get().mDealerBadgeCount.mPressed || DataStore.get().mDealerBadgeCount.mCount == 0) {
                    dealers.setVisibility(View.INVISIBLE);
                } else {
                    dealers.setVisibility(View.VISIBLE);
                    ((TextView)dealers.findViewById(R.id.dealer_badge_textview)).setText(""+DataStore.get().mDealerBadgeCount.mCount);
                }

                if(DataStore.get().mHelpBadgeCount.mPressed || DataStore.get().mHelpBadgeCount.mCount == 0) {
                    help.setVisibility(View.INVISIBLE);
                } else {
                    help.setVisibility(View.VISIBLE);
                    ((TextView)help.findViewById(R.id.help_badge_textview)).setText(""+DataStore.get().mHelpBadgeCount.mCount);
                }


            }
        });

    }

    /**
     * Sets every menu label and both segment labels from the language store; bundleLoaded calls it
     * again after a language or region change.
     */
    private void setupText(){

        mHomeButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_homeText));
        mColoursButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_coloursText));
        mProductsButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_productsText));
        mFavouritesButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_favouritesText));
        mProjectsButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_myprojectsText));
        mShoppingButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_myshoppinglistText));
        mDealerButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_finddealerText));
        mHelpButton.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_helpText));
        mRegisterText.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_account_registerlogin));
        mRegisterSubtext.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_account_changesettings));
        mSegmentControl.setButtonText(DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_interior), DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_exterior));

    }

    /**
     * Applies onclicks for a button / master / index
     */
    private void applyOnClick(tri_container<fragment_master, TextView, Integer> master) {

        // The tag carries the master, button and index so the shared listener can read them from
        // the clicked view.
        master.getObject2().setTag(master);
        master.getObject2().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Any menu tap unblocks the additional button, even one blocked by an earlier
                    // screen.
                    mInteractable = true;
                    tri_container<fragment_master, TextView, Integer> tripack = (tri_container<fragment_master, TextView, Integer>) view.getTag();

                    // Compares master identity; choosing the screen already shown only closes the
                    // drawer and sends no analytics.
                    if (current_frag == tripack.getObject1()) {
                        /**
                         * Same screen detected. Don't do it again.
                         */
                        // Close burger hoppefully.
                        mBurgerMenuHolder.closeDrawer(findViewById(R.id.main_screen_menu), true);
                        return;
                    }

                    // Records which screen is being left, for analytics, and marks its badge as
                    // left; from_screen stays null if current_frag matches none of the eight.
                    network_analytics.ScreenName from_screen = null;

                    if(current_frag == mHomeFragment) {
                        DataStore.get().mHomeBadgeCount.mLeft = true;
                        from_screen = network_analytics.ScreenName.HOME;
                    } else if(current_frag == mColoursFragment) {
                        DataStore.get().mColoursBadgeCount.mLeft = true;
                        from_screen = network_analytics.ScreenName.COLOURS;
                    } else if(current_frag == mProductsFragment) {
                        DataStore.get().mProductBadgeCount.mLeft = true;
                        from_screen = network_analytics.ScreenName.PRODUCTS;
                    } else if(current_frag == mFavouritesFragment) {
                        DataStore.get().mFavouriteBadgeCount.mLeft = true;
                        from_screen = network_analytics.ScreenName.FAVOURITES;
                    } else if(current_frag == mProjectsFragment) {
                        DataStore.get().mProjectBadgeCount.mLeft = true;
                        from_screen = network_analytics.ScreenName.PROJECTS;
                    } else if(current_frag == mShoppingFragment) {
                        DataStore.get().mShoppingBadgeCount.mLeft = true;
                        from_screen = network_analytics.ScreenName.SHOPPING_LIST;
                    } else if(current_frag == mDealerFragment) {
                        DataStore.get().mDealerBadgeCount.mLeft = true;
                        from_screen = network_analytics.ScreenName.FIND_DEALER;
                    } else if(current_frag == mHelpFragment) {
                        DataStore.get().mHelpBadgeCount.mLeft = true;
                        from_screen = network_analytics.ScreenName.HELP;
                    }

                    // We got this point, it means the fragment set in the tripack is not the same as the current fragment.
                    // Set tripack obj1 frag as current.
                    current_frag = tripack.getObject1();
                    // Add empty data bundle.
                    current_frag.setDataBundle(new HashMap<String, Object>());
                    // Attach this master.
                    current_frag.getCurrentFragment().attachMaster(current_frag);

                    // Execute fragment change.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // Before this replace, current_frag already points at the new master, which
                    // has an empty data bundle and is attached to its fragment, so the fragment
                    // finds its master when it is added.
                    transaction.replace(R.id.fragment_holder, tripack.getObject1().getCurrentFragment());
                    transaction.commit();

                    // Close burger hopefully.
                    mBurgerMenuHolder.closeDrawer(findViewById(R.id.main_screen_menu), true);

                    // Marks the target screen's badge as pressed and sends a menu analytics event.
                    // Going home also clears the privacy lock and opens the privacy prompt.
                    // Exceptions here are swallowed so analytics never stops navigation.
                    try {
                        if(current_frag == mHomeFragment) {
                            DataStore.get().mHomeBadgeCount.mPressed = true;
                            privacyDialogLocked = false;
                            openPrivacyPolicyAlert();
                            new network_analytics().Builder(getApplicationContext()).setType(network_analytics.StatType.MAIN_MENU_ITEM).setScreen(from_screen).setExtras(network_analytics.ScreenName.HOME.mString).create().postAnalytic();
                        } else if(current_frag == mColoursFragment) {
                            DataStore.get().mColoursBadgeCount.mPressed = true;
                            new network_analytics().Builder(getApplicationContext()).setType(network_analytics.StatType.MAIN_MENU_ITEM).setScreen(from_screen).setExtras(network_analytics.ScreenName.COLOURS.mString).create().postAnalytic();
                        } else if(current_frag == mProductsFragment) {
                            DataStore.get().mProductBadgeCount.mPressed = true;
                            new network_analytics().Builder(getApplicationContext()).setType(network_analytics.StatType.MAIN_MENU_ITEM).setScreen(from_screen).setExtras(network_analytics.ScreenName.PRODUCTS.mString).create().postAnalytic();
                        } else if(current_frag == mFavouritesFragment) {
                            DataStore.get().mFavouriteBadgeCount.mPressed = true;
                            new network_analytics().Builder(getApplicationContext()).setType(network_analytics.StatType.MAIN_MENU_ITEM).setScreen(from_screen).setExtras(network_analytics.ScreenName.FAVOURITES.mString).create().postAnalytic();
                        } else if(current_frag == mProjectsFragment) {
                            DataStore.get().mProjectBadgeCount.mPressed = true;
                            new network_analytics().Builder(getApplicationContext()).setType(network_analytics.StatType.MAIN_MENU_ITEM).setScreen(from_screen).setExtras(network_analytics.ScreenName.PROJECTS.mString).create().postAnalytic();
                        } else if(current_frag == mShoppingFragment) {
                            DataStore.get().mShoppingBadgeCount.mPressed = true;
                            new network_analytics().Builder(getApplicationContext()).setType(network_analytics.StatType.MAIN_MENU_ITEM).setScreen(from_screen).setExtras(network_analytics.ScreenName.SHOPPING_LIST.mString).create().postAnalytic();
                        } else if(current_frag == mDealerFragment) {
                            DataStore.get().mDealerBadgeCount.mPressed = true;
                            new network_analytics().Builder(getApplicationContext()).setType(network_analytics.StatType.MAIN_MENU_ITEM).setScreen(from_screen).setExtras(network_analytics.ScreenName.FIND_DEALER.mString).create().postAnalytic();
                        } else if(current_frag == mHelpFragment) {
                            DataStore.get().mHelpBadgeCount.mPressed = true;
                            new network_analytics().Builder(getApplicationContext()).setType(network_analytics.StatType.MAIN_MENU_ITEM).setScreen(from_screen).setExtras(network_analytics.ScreenName.HELP.mString).create().postAnalytic();
                        }
                    } catch (Exception e) { }

                    // Saves the pressed and left flags so onResume's loadBadgeData sees them.
                    DataStore.get().saveBadgeData();

                    // Hides the badge of the chosen screen at once. Index 4, projects, has no
                    // case, so its badge stays as check_badges last set it.
                    int index = ((int)tripack.getObject3());

                    switch (index) {
                        case 0:
                            findViewById(R.id.home_badge_layout).setVisibility(View.INVISIBLE);
                            break;
                        case 1:
                            findViewById(R.id.colours_badge_layout).setVisibility(View.INVISIBLE);
                            break;
                        case 2:
                            findViewById(R.id.products_badge_layout).setVisibility(View.INVISIBLE);
                            break;
                        case 3:
                            findViewById(R.id.fav_badge_layout).setVisibility(View.INVISIBLE);
                            break;
                        case 5:
                            findViewById(R.id.shopping_badge_layout).setVisibility(View.INVISIBLE);
                            break;
                        case 6:
                            findViewById(R.id.dealer_badge_layout).setVisibility(View.INVISIBLE);
                            break;
                        case 7:
                            findViewById(R.id.help_badge_layout).setVisibility(View.INVISIBLE);
                            break;

                        default:
                            break;

                    }

                    // Reset all colours to old.
                    resetAllColours();
                    // mLastPage still holds the previous item here; it is replaced below.
                    mLastPage.setTextColor(mNonSelectedColour);

                    // Set this colour to new.
                    ((TextView)tripack.getObject2()).setTextColor(mSelectedColour);

                    // Saves the new selection so a later setupLayout highlights the same item.
                    mLastPage = (TextView)tripack.getObject2();
                    lastPage = (int)tripack.getObject3();

                    // Unlike the onCreate block, this one also sets custom segment labels, so a
                    // screen with its own labels gets them on navigation.
                    showGroupToggle(current_frag.getCurrentFragment().showGroupToggle());
                    showBack(current_frag.getCurrentFragment().showBackButton());
                    setHeader(current_frag.getCurrentFragment().getHeader());
                    setBarColor(current_frag.getCurrentFragment().getBarColour());
                    shiftBarUpward(current_frag.getCurrentFragment().shiftBarUpward());
                    shiftSegmentUpward(current_frag.getCurrentFragment().shiftSegmentUpward());
                    hideTopBar(current_frag.getCurrentFragment().hideTopBar());
                    customiseSegment(current_frag.getCurrentFragment().customSegmentText());
                    addAdditionalButton(current_frag.getCurrentFragment().getAdditionalButton());

                    // Every navigation resets the group to "i" and the segment to position 0, the
                    // same value setupLayout maps to 0.
                    DataStore.get().gSetLastGroup("i");
                    DataStore.get().mNavCenter.mSegmentControl.forceValue(0);


                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Also resets the two account texts, so they never keep the selected colour.
     */
    private void resetAllColours() {
        mHomeButton.setTextColor(mNonSelectedColour);
        mColoursButton.setTextColor(mNonSelectedColour);
        mProductsButton.setTextColor(mNonSelectedColour);
        mFavouritesButton.setTextColor(mNonSelectedColour);
        mProjectsButton.setTextColor(mNonSelectedColour);
        mShoppingButton.setTextColor(mNonSelectedColour);
        mDealerButton.setTextColor(mNonSelectedColour);
        mHelpButton.setTextColor(mNonSelectedColour);
        mRegisterText.setTextColor(mNonSelectedColour);
        mRegisterSubtext.setTextColor(mNonSelectedColour);
    }

    /**
     * Highlights the projects item (index 4) without running navigation, for callers that have
     * already shown that screen.
     */
    public void setPageColours(){
        ((TextView)mLastPage).setTextColor(mNonSelectedColour);
        resetAllColours();
        ((TextView)mProjectsButton).setTextColor(mSelectedColour);
        mLastPage = mProjectsButton;
        lastPage = 4;
    }

    /**
     * Runs the same click path as the menu, including analytics and badge changes; indexes outside
     * 0 to 7 do nothing.
     */
    public void gotoScreen(int index) {
        switch (index) {
            case 0:
                mHomeButton.callOnClick();
                break;
            case 1:
                mColoursButton.callOnClick();
                break;
            case 2:
                mProductsButton.callOnClick();
                break;
            case 3:
                mFavouritesButton.callOnClick();
                break;
            case 4:
                mProjectsButton.callOnClick();
                break;
            case 5:
                mShoppingButton.callOnClick();
                break;
            case 6:
                mDealerButton.callOnClick();
                break;
            case 7:
                mHelpButton.callOnClick();
                break;

            default:
                break;
        }
    }

    /**
     * Indexed onclicks for main screen.
     */
    private void setMenuButtons() {
        // Each text button gets the shared listener through applyOnClick, and its larger clickbox
        // forwards to callOnClick, so both areas take the same path. The index passed here must
        // match gotoScreen and the switch below.
        applyOnClick(new tri_container<fragment_master, TextView, Integer>(mFavouritesFragment, mFavouritesButton, 3));
        findViewById(R.id.menu_favourites_clickbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFavouritesButton.callOnClick();
            }
        });
        applyOnClick(new tri_container<fragment_master, TextView, Integer>(mColoursFragment, mColoursButton, 1));
        findViewById(R.id.menu_colour_clickbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mColoursButton.callOnClick();
            }
        });
        applyOnClick(new tri_container<fragment_master, TextView, Integer>(mProductsFragment, mProductsButton, 2));
        findViewById(R.id.menu_products_clickbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProductsButton.callOnClick();
            }
        });
        applyOnClick(new tri_container<fragment_master, TextView, Integer>(mHomeFragment, mHomeButton, 0));
        findViewById(R.id.menu_home_clickbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHomeButton.callOnClick();
            }
        });
        applyOnClick(new tri_container<fragment_master, TextView, Integer>(mProjectsFragment, mProjectsButton, 4));
        findViewById(R.id.menu_projects_clickbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProjectsButton.callOnClick();
            }
        });
        applyOnClick(new tri_container<fragment_master, TextView, Integer>(mShoppingFragment, mShoppingButton, 5));
        findViewById(R.id.menu_shopping_clickbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShoppingButton.callOnClick();
            }
        });
        applyOnClick(new tri_container<fragment_master, TextView, Integer>(mHelpFragment, mHelpButton, 7));
        findViewById(R.id.menu_help_clickbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHelpButton.callOnClick();
            }
        });
        applyOnClick(new tri_container<fragment_master, TextView, Integer>(mDealerFragment, mDealerButton, 6));
        findViewById(R.id.menu_dealer_clickbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDealerButton.callOnClick();
            }
        });
        // Closes the drawer, then opens the account screen matching the login state.
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBurgerMenuHolder.closeDrawer(findViewById(R.id.main_screen_menu), true);
                if (DataStore.get().getUserSession().isUserLoggedIn()) {
                    Intent i = new Intent(activity_main_screen_parent.this, activity_logged_in.class);
                    // Marks this as navigation inside the app so onStop does not schedule the
                    // reboot timer.
                    stillInApp = true;
                    startActivity(i);
                    overridePendingTransition(R.anim.pull_up, R.anim.chill);
                } else {
                    Intent i = new Intent(activity_main_screen_parent.this, activity_not_logged_in.class);
                    stillInApp = true;
                    startActivity(i);
                    overridePendingTransition(R.anim.pull_up, R.anim.chill);
                }
            }
        });

        // setupLayout also runs on recreation and after onCreate, so the highlight and segment
        // listener come from the static lastPage. Each cast sits in a try because a screen that
        // does not implement segment_page_listener throws ClassCastException, which is ignored.
        resetAllColours();

        // Set last pages colours.
        switch (lastPage) {
            case 0:
                mLastPage = mHomeButton;
                mLastPage.setTextColor(mSelectedColour);
                try {
                    mSegmentControl.setSegmentPageListener((segment_page_listener) mHomeFragment.getCurrentFragment());
                } catch (Exception e) { }
                break;
            case 1:
                mLastPage = mColoursButton;
                mLastPage.setTextColor(mSelectedColour);
                try {
                    mSegmentControl.setSegmentPageListener((segment_page_listener) mColoursFragment.getCurrentFragment());
                } catch (Exception e) { }
                break;
            case 2:
                mLastPage = mProductsButton;
                mLastPage.setTextColor(mSelectedColour);
                try {
                    mSegmentControl.setSegmentPageListener((segment_page_listener) mProductsFragment.getCurrentFragment());
                } catch (Exception e) { }
                break;
            case 3:
                mLastPage = mFavouritesButton;
                mLastPage.setTextColor(mSelectedColour);
                try {
                    mSegmentControl.setSegmentPageListener((segment_page_listener) mFavouritesFragment.getCurrentFragment());
                } catch (Exception e) { }
                break;
            case 4:
                mLastPage = mProjectsButton;
                mLastPage.setTextColor(mSelectedColour);
                try {
                    mSegmentControl.setSegmentPageListener((segment_page_listener) mProjectsFragment.getCurrentFragment());
                } catch (Exception e) { }
                break;
            case 5:
                mLastPage = mShoppingButton;
                mLastPage.setTextColor(mSelectedColour);
                try {
                    mSegmentControl.setSegmentPageListener((segment_page_listener) mShoppingFragment.getCurrentFragment());
                } catch (Exception e) { }
                break;
            case 6:
                mLastPage = mDealerButton;
                mLastPage.setTextColor(mSelectedColour);
                try {
                    mSegmentControl.setSegmentPageListener((segment_page_listener) mDealerFragment.getCurrentFragment());
                } catch (Exception e) { }
                break;
            case 7:
                mLastPage = mHelpButton;
                mLastPage.setTextColor(mSelectedColour);
                try {
                    mSegmentControl.setSegmentPageListener((segment_page_listener) mHelpFragment.getCurrentFragment());
                } catch (Exception e) { }
                break;
        }
    }

    /**
     * FirebaseMessaging.getToken completes asynchronously, so the CMS request is built in the
     * completion listener. A failed task or null token sends nothing.
     */
    public void deviceRegister() {
        // Initialised here before FirebaseMessaging.getInstance() is used below.
        FirebaseApp.initializeApp(this);
        final network_callback selfNetCallback = this;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {

                    String token = task.getResult();

                    if (token != null) {

                        String app_version = "";
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            app_version = pInfo.versionName;
                        } catch (Exception e) { }

                        String url = "";

                        // A cached id of -1 means this is the first registration, which always
                        // sends allow_push=0. Later calls send the user's push setting, as 1 or 0.
                        if (DataStore.get().getCacheManager().getCachedDeviceId() == -1) {
                            url = "cmd=registerDevice" + "&platform=Android&model=" + (xml_utils.getBool(getApplicationContext(), R.bool.isTablet) ? "Tablet" : "Phone") + "&os_version=" + Build.VERSION.RELEASE + "&allow_push=" + 0 + "&app_version=" + app_version + "&fcm_token=" + token;
                        } else {
                            url = "cmd=registerDevice" + "&platform=Android&model=" + (xml_utils.getBool(getApplicationContext(), R.bool.isTablet) ? "Tablet" : "Phone") + "&os_version=" + Build.VERSION.RELEASE + "&allow_push=" + (DataStore.get().getUserSession().PushAllowed() ? 1 : 0) + "&app_version=" + app_version + "&fcm_token=" + token;
                        }

                        // Containers: base URL with the query, this callback with request code 12
                        // (networkObjectReturned matches it to store the device id), and a cache
                        // file path with a false flag.
                        dual_container<String, String> url_container = new dual_container<String, String>(DataStore.get().getCurrentUrl(), url);
                        dual_container<network_callback, Integer> callback_container = new dual_container<network_callback, Integer>(selfNetCallback, 12);
                        dual_container<String, Boolean> cache_container = new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "deviceregister.json", false);

                        new cms_calls.networkAsyncUniversal(0).execute(url_container, callback_container, cache_container);

                    } else {
                        return;
                    }

                } else {
                    return;
                }


            }
        });
    }

    /**
     * Nothing happens while the master sets noGoingBack. Otherwise the master goes back if it can;
     * when it cannot, the task moves to the background instead of the activity finishing.
     */
    @Override
    public void onBackPressed() {
        if(!current_frag.noGoingBack) {
            if (current_frag.isBackAvailable()) {
                current_frag.goBack(R.id.fragment_holder);
            } else {
                moveTaskToBack(true);

            }
        }
    }

    /**
     * Display back button - otherwise burger button.
     * @param bool show button or not.
     */
    @Override
    public void showBack(boolean bool) {
        // While the back arrow shows, the drawer is locked closed so a swipe cannot open the menu
        // over a sub-page; the flag is saved statically for recreation.
        if(bool) {
            findViewById(R.id.main_screen_back_button).setVisibility(View.VISIBLE);
            findViewById(R.id.main_screen_burger_button).setVisibility(View.GONE);
            mBurgerMenuHolder.setDrawerLockMode(mBurgerMenuHolder.LOCK_MODE_LOCKED_CLOSED);
            backShowing = true;
        } else {
            findViewById(R.id.main_screen_back_button).setVisibility(View.GONE);
            findViewById(R.id.main_screen_burger_button).setVisibility(View.VISIBLE);
            mBurgerMenuHolder.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            backShowing = false;
        }
    }

    /**
     * Show segmented / 2 button bar.
     * @param bool Show bar or not.
     */
    @Override
    public void showGroupToggle(boolean bool) {
        // The current fragment must implement segment_page_listener to receive segment taps; if it
        // does not, the cast throws and the control is hidden instead.
        if(bool) {
            try {
                mSegmentControl.setVisibility(View.VISIBLE);
                mSegmentControl.setSegmentPageListener((segment_page_listener) current_frag.getCurrentFragment());
                segmentShowing = true;

                // Single-segment screens hide one side; others get both sides restored.
                if(current_frag.getCurrentFragment().singleSegment()) {
                    mSegmentControl.hideSide(current_frag.getCurrentFragment().singleSide());
                } else {
                    mSegmentControl.restore();
                }

            } catch (ClassCastException e) {
                // The flag stays false here so a later restore also keeps the control hidden.
                mSegmentControl.setVisibility(View.GONE);
                segmentShowing = false;
            }
        } else {
            mSegmentControl.setVisibility(View.GONE);
            mSegmentControl.restore();
            segmentShowing = false;
        }
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, so views placed below it do not move.
     */
    @Override
    public void hideTopBar(boolean bool) {
        if(bool) {
            findViewById(R.id.topbar).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.topbar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set header string.
     * Uses last value unless empty or set to 'null'
     * Empty string resets to last set header string.
     * 'null' skips and removes string value.
     * @param str String to be set as header.
     */
    @Override
    public void setHeader(String str) {

        // null is ignored. "" shows the last stored header, and the literal "null" clears the text
        // without changing what is stored. Example: setHeader("Colours") stores and shows it, and
        // a later setHeader("") shows "Colours" again.
        if(str != null) {

            if(str.equals("") || str.equals("null")) {

                if(str.equals("null")) {
                    ((TextView) findViewById(R.id.main_screen_header)).setText("");
                } else {
                    ((TextView) findViewById(R.id.main_screen_header)).setText(DataStore.get().gSetLastHeader());
                }
                return;
            }
            DataStore.get().gSetLastHeader(str);
            ((TextView) findViewById(R.id.main_screen_header)).setText(str);
        }

    }

    /**
     * The colour is stored at once, so shiftSegmentUpward can read it, while the view change is
     * posted to the UI thread so any thread may call this.
     */
    @Override
    public void setBarColor(final int col) {
        mBarColor = col;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // -1 is used as a marker: the top bar turns black while seg_layout gets -1 itself,
                // which as an ARGB int is opaque white.
                if(col != -1){
                    findViewById(R.id.topbar).setBackgroundColor(col);
                    findViewById(R.id.seg_layout).setBackgroundColor(col);
                } else {
                    findViewById(R.id.topbar).setBackgroundColor(Color.BLACK);
                    findViewById(R.id.seg_layout).setBackgroundColor(col);
                }

            }
        });
    }

    /**
     * True puts the fragment holder at the top of the parent so content runs under the bars; false
     * places it below seg_layout.
     */
    @Override
    public void shiftBarUpward(boolean bool) {
        if(bool) {
            ((RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.fragment_holder)).getLayoutParams()).removeRule(RelativeLayout.BELOW);
            ((RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.fragment_holder)).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            ((RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.fragment_holder)).getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            ((RelativeLayout.LayoutParams) ((FrameLayout) findViewById(R.id.fragment_holder)).getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.seg_layout);
        }
    }

    @Override
    public void shiftSegmentUpward(boolean bool) {

        // Pinned to the top, the segment layout has a transparent background and does not take
        // clicks, so it floats over content with a 2 dp margin on phones or 10 dp on tablets.
        // Otherwise it sits below the top bar with the stored bar colour.
        if(bool) {

            ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.seg_layout)).getLayoutParams()).removeRule(RelativeLayout.BELOW);
            findViewById(R.id.seg_layout).setClickable(false);
            findViewById(R.id.seg_layout).setBackgroundColor(Color.parseColor("#00000000"));
            ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.seg_layout)).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.seg_layout)).getLayoutParams()).setMargins(0, view_utils.dpToPx(this, 2), 0, 0);

            if(getResources().getBoolean(R.bool.isTablet)) {
                ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.seg_layout)).getLayoutParams()).setMargins(0, view_utils.dpToPx(this, 10), 0, 0);
            }

        } else {

            ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.seg_layout)).getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            findViewById(R.id.seg_layout).setClickable(true);
            findViewById(R.id.seg_layout).setBackgroundColor(mBarColor);
            ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.seg_layout)).getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.topbar);
            ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.seg_layout)).getLayoutParams()).setMargins(0, 0, 0, 0);

            if(getResources().getBoolean(R.bool.isTablet)) {
                ((RelativeLayout.LayoutParams) ((RelativeLayout) findViewById(R.id.seg_layout)).getLayoutParams()).setMargins(0, 0, 0, 0);
            }

        }

    }

    /**
     * null hides the button. Any other id shows it as an image tinted white with the SRC_IN
     * filter. Padding is dpToPx(16) on tablets and dpToPx(8) on phones in both visible cases.
     */
    @Override
    public void addAdditionalButton(Integer resId) {
        if(resId != null) {
            // -100 shows an empty placeholder button instead of an image
            if(resId.intValue() != -100) {
                mAdditionalButton.setImageResource(resId);
                mAdditionalButton.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
                mAdditionalButton.setVisibility(View.VISIBLE);
                if(getResources().getBoolean(R.bool.isTablet)) {
                    int pad = view_utils.dpToPx(this, 16);
                    mAdditionalButton.setPadding(pad, pad, pad, pad);
                } else {
                    int pad = view_utils.dpToPx(this, 8);
                    mAdditionalButton.setPadding(pad, pad, pad, pad);
                }

            } else {
                // The bitmap is cleared and a transparent drawable set, so no earlier image shows
                // while the button still takes its place and taps.
                mAdditionalButton.setImageBitmap(null);
                mAdditionalButton.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                mAdditionalButton.setVisibility(View.VISIBLE);
                if(getResources().getBoolean(R.bool.isTablet)) {
                    int pad = view_utils.dpToPx(this, 16);
                    mAdditionalButton.setPadding(pad, pad, pad, pad);
                } else {
                    int pad = view_utils.dpToPx(this, 8);
                    mAdditionalButton.setPadding(pad, pad, pad, pad);
                }
            }
        } else {
            mAdditionalButton.setVisibility(View.GONE);
        }
    }

    /**
     * Posted to the UI thread so callers on other threads can change the tint; the SRC_IN filter
     * recolours only the icon's drawn pixels.
     */
    public void changeAdditionalButtonColour(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdditionalButton.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        });
    }

    /**
     * Same UI-thread tint as the additional button, applied to the back arrow.
     */
    public void changeBackButtonColour(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.main_screen_back_button)).setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        });
    }

    /**
     * A true first value uses the two given labels; false restores the default interior and
     * exterior labels from the language store.
     */
    @Override
    public void customiseSegment(dual_container<Boolean, dual_container<String, String>> seg_provider) {
        if(seg_provider.getObject1()) {
            mSegmentControl.setButtonText(seg_provider.getObject2().getObject1(), seg_provider.getObject2().getObject2());
        } else {
            mSegmentControl.setButtonText(
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_interior),
                    DataStore.get().getLanguageStore().getString(global_language_keys.string_general_common_category_exterior)
            );
        }
    }

    /**
     * Passes the flag straight to the segment control.
     */
    public void enableSegment(boolean should) {
        mSegmentControl.enable(should);
    }

    /**
     * Only async code 0 with request 12, the device registration, is handled. Replies with other
     * request codes, such as 0 from privacyPolicyAccept or -100 from forceLogout, reach no case
     * and are dropped.
     */
    @Override
    public void networkObjectReturned(int request, Object object, int async_code) {

        switch(async_code) {
            case 0:
                try {
                    JSONObject jobj = ((JSONObject)object);
                    switch(request) {
                        case 12:
                            // The id is read from data[0].data.device_id and stored only when none
                            // is cached; later replies are just logged. A JSON error is caught and
                            // printed.
                            if(DataStore.get().getCacheManager().getCachedDeviceId() == -1) {
                                DataStore.get().getCacheManager().storeDeviceId(jobj.getJSONArray("data").getJSONObject(0).getJSONObject("data").getInt("device_id"));
                                Log.e("[ DEVICE REGISTER ]", "device registered with id -> " + DataStore.get().getCacheManager().getCachedDeviceId());
                            } else {
                                Log.e("[ DEVICE REGISTER ]", "device updated with id -> " + DataStore.get().getCacheManager().getCachedDeviceId());
                            }
                            break;
                    }
                } catch (Exception e) { e.printStackTrace(); }
                break;
        }
    }

    /**
     * CMS errors get no handling in this activity.
     */
    @Override
    public void networkError(int i, String s) {

    }

    @Override
    public void singleError(int i, String s) {

    }

    @Override
    public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester requester) {

    }

    @Override
    public void groupError(int i, String s) {

    }

    /**
     * Stops location updates whenever the activity leaves the foreground; onResume starts them
     * again if allowed. IllegalArgumentException from stopService is ignored.
     */
    @Override
    protected void onPause() {
        //LOCATION STOP IF READY
        Log.i("[\u00a0SERVICE\u00a0LOCATION\u00a0]", "Stop called from main_screen_parent - onPause()");
        try {
            stopService(new Intent(this, LocationUpdatesService.class));
        } catch (IllegalArgumentException e) {}

        super.onPause();

    }

    /**
     * Set when the onboarding or startup path starts the permission flow.
     */
    public boolean did_request_permissions = false;
    /**
     * Set by the delayed reboot runnable posted in onStop; onStart reboots when it is true.
     */
    private boolean shouldReboot = false;
    /**
     * Set before opening the account screens so onStop knows the user is still in the app and
     * posts no reboot timer.
     */
    public boolean stillInApp = false;

    /**
     * Location updates start only when fine location is granted and the user allows location. The
     * first resume after onCreate only updates the account button and may show the privacy prompt.
     * Later resumes reload badges, rebind masters and check for a region or language change made
     * on another screen.
     */
    @Override
    public void onResume() {
        //LOCATION START IF READY
        if(locationCheckPermissions()){
            Log.i("[\u00a0SERVICE\u00a0LOCATION\u00a0]", "Start called from main_screen_parent - onResume()");
            try {
                startService(new Intent(this, LocationUpdatesService.class));
            } catch (Exception e) {}
        }

        super.onResume();

        Log.e("PARENT", "ONRESUME");
        boolean shouldSoftReset = false;
        if (firstLaunch) {
            firstLaunch = false;
        } else {

            // Badge data is read again because other activities may have changed it while this one
            // was paused.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DataStore.get().loadBadgeData();
                        check_badges();
                    } catch (Exception e) {
                    }
                }
            });

            // Update frag managers. just in case :P
            mHomeFragment.setFragmentManager(getFragmentManager());
            mColoursFragment.setFragmentManager(getFragmentManager());
            mProductsFragment.setFragmentManager(getFragmentManager());
            mFavouritesFragment.setFragmentManager(getFragmentManager());
            mShoppingFragment.setFragmentManager(getFragmentManager());
            mProjectsFragment.setFragmentManager(getFragmentManager());
            mHelpFragment.setFragmentManager(getFragmentManager());
            mDealerFragment.setFragmentManager(getFragmentManager());

            // Only tablets attach the current fragment again here, since onSaveInstanceState
            // removes it only on tablets.
            if(current_frag != null) {
                if (getResources().getBoolean(R.bool.isTablet)) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    if(current_frag.getCurrentFragment().isDetached()) {
                        transaction.attach(current_frag.getCurrentFragment());
                    }
                    transaction.replace(R.id.fragment_holder, current_frag.getCurrentFragment());
                    transaction.commit();
                }
            }

            // A stored country id means one was chosen elsewhere. If it equals the loaded
            // manifest's id and no update is pending, the current screen resets itself and the
            // method returns early, skipping the account button and privacy prompt. A pending
            // update clears the flag and falls through to the full reload.
            if(DataStore.get().gSetLoggedInCountryId() != null && DataStore.get().gSetLoggedInCountryId() != "") {
                if((DataStore.get().getManifestStore().getCurrentManifest().getCountryId().equals(DataStore.get().gSetLoggedInCountryId())) && !DataStore.get().getManifestStore().getCurrentManifest().needsUpdate) {
                    current_frag.getCurrentFragment().softReset();
                    return;
                }

                if((DataStore.get().getManifestStore().getCurrentManifest().getCountryId().equals(DataStore.get().gSetLoggedInCountryId())) && DataStore.get().getManifestStore().getCurrentManifest().needsUpdate) {
                    DataStore.get().getManifestStore().getCurrentManifest().needsUpdate = false;
                }

                //SETTING TOP MANIFEST AND MANIFEST
                for(obj_country counter : DataStore.get().getManifestStore().getTopLevelManifestCountries()) {
                    // Picks the matching country in both lists; the current manifest also takes
                    // its first available language. With no match the existing selection is kept.
                    if(counter.getCountryId().equals(DataStore.get().gSetLoggedInCountryId())) {
                        DataStore.get().getManifestStore().setCurrentTopManifest(counter);
                    }
                }

                for(obj_country counter : DataStore.get().getManifestStore().getManifestCountries()) {
                    if(counter.getCountryId().equals(DataStore.get().gSetLoggedInCountryId())) {
                        DataStore.get().getManifestStore().setCurrentManifest(counter);
                        DataStore.get().getManifestStore().setCurrentLanguage(counter.getAvailableLanguages().get(0));
                    }
                }

                // Offline projects belong to the old region, so they are wiped before the reload.
                data_offline_project_handler_json.nuke();

                shouldSoftReset = true;
                mRegionChange = true;
            }

            // A stored language id that is null or empty is ignored. Otherwise the matching
            // language of the current manifest is chosen and a full reload follows.
            if(!(DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId().equals(DataStore.get().gSetLoggedInLangId()))) {
                if(DataStore.get().gSetLoggedInLangId() != null && !DataStore.get().gSetLoggedInLangId().equals("")) {
                    //COMPARE LANGS
                    for(obj_lang counter : DataStore.get().getManifestStore().getCurrentManifest().getAvailableLanguages()) {
                        if(counter.getLanguageId().equals(DataStore.get().gSetLoggedInLangId())) {
                            DataStore.get().getManifestStore().setCurrentLanguage(counter);
                        }
                    }
                    shouldSoftReset = true;
                    mLangChange = true;
                    Log.e("[ Lang Change ]", "Imminent");
                }
            }

            // A region or language change reloads everything through softReset; otherwise only the
            // current screen refreshes.
            if(shouldSoftReset) {
                softReset();
            } else {
                current_frag.getCurrentFragment().softReset();
            }

            // The arrow direction is checked again because the language may have just changed.
            if(DataStore.get().getManifestStore().getCurrentLanguage().isRtl()){
                ((ImageView) findViewById(R.id.main_screen_back_button)).setImageResource(R.drawable.images_back_button_stroked_1_rtl);
            } else {
                ((ImageView) findViewById(R.id.main_screen_back_button)).setImageResource(R.drawable.images_back_button_stroked_1);
            }
        }

        updateAccountButton();

        // The privacy prompt only shows on the home screen, and not while a reload is pending,
        // since bundleLoaded rebuilds the screen afterwards.
        if ((!shouldSoftReset) && (current_frag == mHomeFragment)) {
            openPrivacyPolicyAlert();
        }
    }

    /**
     * Logged-in users see the manage label with their name as subtext; logged-out users see the
     * register and settings labels. The texts are only rewritten when the current register text
     * differs from the value compared.
     */
    private void updateAccountButton() {
        if(DataStore.get().getUserSession().isUserLoggedIn()) {
            if(!mRegisterText.getText().toString().equals(DataStore.get().getUserSession().getNameEmail().getObject1())) {
                mRegisterText.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_account_manage));
                mRegisterSubtext.setText(DataStore.get().getUserSession().getNameEmail().getObject1());
            }
        } else {
            if(!mRegisterText.getText().toString().equals(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_account_registerlogin))) {
                mRegisterText.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_account_registerlogin));
                mRegisterSubtext.setText(DataStore.get().getLanguageStore().getString(global_language_keys.string_menuButton_account_changesettings));
            }
        }
    }

    /**
     * True until the first onResume has run, which then skips the refresh work that follows.
     */
    public boolean firstLaunch = true;
    /**
     * One-shot lock: when set, the next openPrivacyPolicyAlert clears it and shows nothing.
     */
    public boolean privacyDialogLocked = false;

    /**
     * Returns at once if the activity is finishing or destroyed, since a dialog cannot be shown
     * then. Otherwise the prompt shows only when the user session allows it.
     */
    private void openPrivacyPolicyAlert() {

        if(getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        boolean hasLocks = true;

        //IF ALREADY SHOWN EXIT
        if(privacyDialogLocked) {
            // Trace: choosing the policy link sets the lock and opens the browser, and the
            // immediate reopen in case 1 finds the lock, clears it and returns; when the user
            // comes back, onResume calls this again with the lock clear and the prompt shows.
            privacyDialogLocked = false;
            return;
        }

        if(DataStore.get().getUserSession().canSeePrivacyPolicy(hasLocks)) {
            try {

                getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The dialog is built on the UI thread with a vertical layout for its three
                    // options.
                    UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(getActivity(), R.layout.inflate_uialertdialogue_layout_2_vert, 0, true);
                        alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_title));
                        alert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_privacy_accept_body));
                        alert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_accept), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_show_privacy_policy), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel));
                        alert.setListener(new UIAlertDialogue.UIAlertDialogueListener()
                        {
                            @Override
                            public void optionSelected(int position) {
                                // 0 accepts, 1 opens the policy and asks again, 2 logs the user
                                // out. Dismissing the dialog reopens it, so the user must pick an
                                // option.
                                switch (position) {
                                    case 0:
                                        privacyPolicyAccept();
                                        break;
                                    case 1:
                                        openPrivacyPolicyURL();
                                        openPrivacyPolicyAlert();
                                        break;
                                    case 2:
                                        forceLogout();
                                        break;
                                }
                            }

                            @Override
                            public void dialogueCancelled() {
                                //OPEN AGAIN
                                openPrivacyPolicyAlert();
                            }
                        });

                        alert.setup();
                        alert.show();
                    }
                });
            } catch (Exception ee) { ee.printStackTrace(); }
        }
    }

    /**
     * The lock is only set when a non-empty URL is really opened; with no URL the immediate reopen
     * in case 1 shows the prompt again.
     */
    private void openPrivacyPolicyURL() {
        //OPEN URL
        String url = String.valueOf(DataStore.getInstance().getManifestStore().getCurrentManifest().getPrivacyUrl());
        if (!TextUtils.isEmpty(url)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            privacyDialogLocked = true;
            startActivity(browserIntent);
        }

    }

    private void privacyPolicyAccept() {
        // Sets session flag 4 before the query is built, so AcceptedPrivacy() below reports the
        // new value.
        DataStore.get().getUserSession().setIndFlag(4 , true);
        String url_cmd = "";
        // Each consent setting goes to the server as 1 or 0, with the user's email and name from
        // the session.
        url_cmd = "cmd=userUpdate&&email=" + DataStore.get().getUserSession().getNameEmail().getObject2() + "&name=" + DataStore.get().getUserSession().getNameEmail().getObject1() +
                "&allow_emails="    + (DataStore.get().getUserSession().EmailsAllowed() ? "1" : "0") +
                "&allow_push="      + (DataStore.get().getUserSession().PushAllowed() ? "1" : "0") +
                "&stat_stats="      + (DataStore.get().getUserSession().StatsAllowed() ? "1" : "0") +
                "&stat_location="   + (DataStore.get().getUserSession().LocationAllowed() ? "1" : "0") +
                "&acceptedprivacy=" + (DataStore.get().getUserSession().AcceptedPrivacy() ? "1" : "0");

        dual_container<String, String> url_container = new dual_container<String, String>(
                DataStore.get().getCurrentUrl(),
                url_cmd);
        // Request code 0 matches no case in networkObjectReturned, so the reply is not handled.
        final dual_container<network_callback, Integer> listener = new dual_container<>(this, 0);

        final dual_container<String, Boolean> cache_container = new dual_container<String, Boolean>("null", false);

        new cms_calls.networkAsyncUniversal(0).execute(url_container, listener, cache_container);
        // Saves the updated login data locally right after sending, without waiting for the server
        // reply.
        DataStore.get().getCacheManager().storeLoginData();

        //unlock
        privacyDialogLocked = false;

    }
    /**
     * Sends the logout request with code -100, then logs out locally at once without waiting for
     * the reply. The notice dialog clears all favourites whether it is confirmed or dismissed.
     */
    private void forceLogout() {
        dual_container<String, String> url_container = new dual_container<String, String>(
                DataStore.get().getCurrentUrl(),
                "cmd=userLogout");

        dual_container<network_callback, Integer> listener = new dual_container<network_callback, Integer>(this, -100);
        dual_container<String, Boolean> cache_container = new dual_container<String, Boolean>(DataStore.get().getCacheManager().jsonCachePath + "logout.json", false);

        new cms_calls.networkAsyncUniversal(0).execute(url_container, listener, cache_container);

        //set logged out
        DataStore.logout();
        // Refreshed straight after logout so the menu shows the logged-out labels and badges.
        updateAccountButton();
        check_badges();

        try {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    UIAlertDialogue.Alert alert = UIAlertDialogue.getNewAlert(getActivity(), R.layout.inflate_uialertdialogue_layout_2, 0, false);
                    alert.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok));
                    alert.setTitle(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_logout_success_title));
                    alert.setMessage(DataStore.get().getLanguageStore().getString(global_language_keys.string_account_management_logout_success_body));

                    alert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                        @Override
                        public void optionSelected(int position) {
                            DataStore.get().getUserFavourites().clearAllFavourites();
                        }

                        @Override
                        public void dialogueCancelled() {
                            DataStore.get().getUserFavourites().clearAllFavourites();
                        }
                    });
                    alert.setup();
                    alert.show();
                }
            });
        } catch (Exception e ){e.printStackTrace();}

        //UNLOCK
        privacyDialogLocked = false;
    }


    /**
     * Reset elements to defualt states.
     * Use when favourites change etc.
     * When a change occurs, reloads products / palettes.
     */
    public void softReset() {

        // Saves the current country, language and revision; any failure is ignored so the reset
        // continues.
        try {
            store_form.storeConfig(DataStore.get().getManifestStore().getCurrentManifest().getCountryId(), DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId(), DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev());
        } catch (Exception e ){}

        // Clears the stored ids so the next onResume does not detect the same change and reload
        // again.
        DataStore.get().gSetLoggedInCountryId("");
        DataStore.get().gSetLoggedInLangId("");

        // The loader blocks touches until bundleLoaded hides it.
        loaderLayout.setVisibility(View.VISIBLE);

        // Group selections and cached projects from the old region or language are cleared before
        // the cache check and bundle load.
        DataStore.get().getLibraryImageGroupStore().setCurrentGroup(null);
        DataStore.get().getPaletteGroupStore().setCurrentGroup(null);
        DataStore.get().getProductGroupStore().setCurrentGroup(null);

        DataStore.get().getProjectStore().mProjects.clear();
        DataStore.get().getCacheManager().cacheCheck(this, DataStore.get().getManifestStore().getCurrentManifest().getCountryId(), DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId());
        getPreFetchBundle();
    }

    /**
     * Hiding uses INVISIBLE, the same state bundleLoaded leaves, so loaderShowing reports false
     * either way.
     */
    public void showLoader(boolean bool) {
        if(bool) {
            loaderLayout.setVisibility(View.VISIBLE);
        } else {
            loaderLayout.setVisibility(View.INVISIBLE);
        }
    }

    public boolean loaderShowing() {
        return loaderLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * The loader is started on a new thread so loading does not block the UI; it reports back
     * through BUNDLECALLBACK, that is bundleLoaded.
     */
    private void getPreFetchBundle() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cache_prefetch_bundle_loader mBundleLoader = new cache_prefetch_bundle_loader(BUNDLECALLBACK);
                mBundleLoader.tard_start(getApplicationContext());
            }
        }).start();

    }

    /**
     * Shows the payload as a dialog on the UI thread. "title" and "alert" become its text, and a
     * missing key shows as the text null. Choosing OK, position 1, sends "act" to pushToScreen.
     */
    @Override
    public void messageReceived(final HashMap<String, Object> map) {

        Log.e("[ FCM MESSAGE ]", "CALLBACK HIT");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                UIAlertDialogue.Alert dialogue = new UIAlertDialogue.Alert(mContextRef);

                // API 21 and above replace the default dialog with one using the Material light
                // alert theme.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    dialogue = new UIAlertDialogue.Alert(mContextRef, android.R.style.Theme_Material_Light_Dialog_Alert);
                }

                dialogue.addOptions(DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_cancel), DataStore.get().getLanguageStore().getString(global_language_keys.string_common_button_ok) );
                dialogue.setTitle(""+map.get("title"));
                dialogue.setMessage(""+map.get("alert"));
                dialogue.setup();

                dialogue.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                    @Override
                    public void optionSelected(int position) {
                        if (position == 1) {
                            pushToScreen(""+map.get("act"));
                        }
                    }

                    @Override
                    public void dialogueCancelled() {

                    }
                });

                dialogue.show();

                //IF OK SEND TO ACTION

            }
        });

    }
    /**
     * Each known action id runs that menu button's click path; unknown ids and any id for the help
     * screen do nothing.
     */
    private void pushToScreen(String screen) {
        switch (screen) {
            case "o_home":
                mHomeButton.callOnClick();
                break;
            case "o_colours":
                mColoursButton.callOnClick();
                break;
            case "o_products":
                mProductsButton.callOnClick();
                break;
            case "o_favourites":
                mFavouritesButton.callOnClick();
                break;
            case "o_myprojects":
                mProjectsButton.callOnClick();
                break;
            case "o_myshoppinglist":
                mShoppingButton.callOnClick();
                break;
            case "o_findadealer":
                mDealerButton.callOnClick();
                break;
        }
    }

    /**
     * Called from the loader thread, so the work is posted to the UI thread and delayed by 1000 ms
     * before the loader is hidden and the screens refreshed.
     */
    @Override
    public void bundleLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loaderLayout.setVisibility(View.INVISIBLE);
                        //WHEN DONE LOADING BUNDLE
                        DataStore.get().getUserFavourites().clearAllPopular();
                        DataStore.get().getUserFavourites().clearAllFavourites();

                        new cms_calls.getPopular();

                        // Popular items and favourites for the old data are cleared and popular
                        // items fetched again before the screens refresh.
                        boolean reset = false;

                        if(mRegionChange) {
                            mRegionChange = false;
                            reset = true;
                        }

                        // Layout direction and segment order are applied again because the new
                        // language may read right to left.
                        view_utils.directionalSetup(findViewById(R.id.main_screen_parent_drawer_layout));

                        mSegmentControl.directionLayoutChanged();

                        mLangChange = false;
                        setupText();

                        // After a region change, home is reset and its menu click runs. If home is
                        // already current, that click only closes the drawer, so home's bar
                        // settings are not applied again. Otherwise the current screen resets and
                        // its saved bar state is restored.
                        if(reset) {
                            mHomeFragment.getCurrentFragment().softReset();
                            mHomeButton.callOnClick();
                        } else {
                            current_frag.getCurrentFragment().softReset();
                            showGroupToggle(segmentShowing);
                            showBack(backShowing);
                            setHeader(current_frag.getCurrentFragment().getHeader());
                            setBarColor(current_frag.getCurrentFragment().getBarColour());
                            shiftBarUpward(current_frag.getCurrentFragment().shiftBarUpward());
                            shiftSegmentUpward(current_frag.getCurrentFragment().shiftSegmentUpward());
                            hideTopBar(current_frag.getCurrentFragment().hideTopBar());
                            addAdditionalButton(current_frag.getCurrentFragment().getAdditionalButton());
                        }

                        updateAccountButton();

                    }
                }, 1000);

            }
        });

    }

    /**
     * The argument is passed straight to setVisibility, so callers must give a View visibility
     * constant.
     */
    public void additionalButtonVisibility(int delay) {
        mAdditionalButton.setVisibility(delay);
    }

    /**
     * Stops location updates as the activity is torn down, ignoring an IllegalArgumentException
     * from stopService.
     */
    @Override
    protected void onDestroy() {
        //LOCATION STOP IF READY
        Log.i("[\u00a0SERVICE\u00a0LOCATION\u00a0]", "Stop called from main_screen_parent - onDestroy()");

        try {
            stopService(new Intent(this, LocationUpdatesService.class));
        } catch (IllegalArgumentException e) {}

        super.onDestroy();


    }

    /**
     * Created on the first onStop that is not in-app navigation, and used to post and cancel the
     * reboot timer.
     */
    private Handler mHandler;
    /**
     * The five-minute ping runnable created in onCreate.
     */
    private Runnable mPing;
    /**
     * Created once and posted by each qualifying onStop; onStart removes every pending post of it.
     */
    private Runnable mRestartApp;


    /**
     * Leaving for one of this app's own screens posts nothing. Any other stop posts a runnable
     * that sets shouldReboot after 30*60*1000 = 1,800,000 ms, thirty minutes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(stillInApp){

        } else {
            if(mRestartApp == null) {
                mHandler = new Handler();
                mRestartApp = new Runnable() {
                    @Override
                    public void run() {
                        shouldReboot = true;
                        Log.e("MainActivity", "Reboot Imminent");
                    }
                };
            }

            mHandler.postDelayed(mRestartApp, 30*60*1000);
            Log.e("MainActivity", "Stopping");
        }

    }

    /**
     * If the thirty minutes passed while stopped, the app reboots and this activity finishes.
     * Otherwise any pending reboot post is cancelled, and the in-app flag is cleared so the next
     * stop is judged fresh.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.e("MainActivity", "Starting");



        if(shouldReboot) {
            Log.e("MainActivity", "Removed Rebooting");
            ApplicationReboot.application_reboot(mActRef);
            this.finish();
        } else {
            if(mHandler != null) {
                mHandler.removeCallbacks(mRestartApp);
            }
            Log.e("MainActivity", "Removed Callback");

            if(stillInApp) {
                stillInApp = false;
            }
        }

    }

    /**
     * With fine location granted, the user's LocationAllowed setting decides the result. Without
     * it, the first call in the process requests permission on API 23 and above and returns false;
     * later calls return false without asking.
     */
    private boolean locationCheckPermissions() {

        int permission_fineloc = ActivityCompat.checkSelfPermission(activity_main_screen_parent.this, Manifest.permission.ACCESS_FINE_LOCATION);

        boolean permission_granted_fineloc = permission_fineloc == PackageManager.PERMISSION_GRANTED;

        if (!permission_granted_fineloc) {

            if(AlreadyAskedLocation) {
                return false;

            } else {

                AlreadyAskedLocation = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity_main_screen_parent.this, Manifest.permission.ACCESS_FINE_LOCATION);

                    // When a rationale is due only fine location is requested; otherwise coarse
                    // and fine are requested together.
                    if (shouldProvideRationale) {

                        ActivityCompat.requestPermissions(activity_main_screen_parent.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
                    } else {

                        requestPermissions(

                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_PERMISSION_ACCESS_FINE_LOCATION);

                    }
                }

            }

        } else { return DataStore.get().getUserSession().LocationAllowed(); }

        return false;

    }

    private static final String TAG_ACTIVITY_MAIN_SCREEN = "activity_main_screen_pa";

    /**
     * An empty result array means the request was cancelled, so updates stop. A granted first
     * result stops the service and starts it again only if the user allows location. Any other
     * result stops it. The first result is for coarse location when both permissions were
     * requested.
     */
    @Override
    public void onRequestPermissionsResult(int req_code, String[] perm, int[] grant_results) {

        super.onRequestPermissionsResult(req_code, perm, grant_results);

        Log.i(TAG_ACTIVITY_MAIN_SCREEN, "onRequestPermissionResult");

        if(req_code == REQUEST_PERMISSION_ACCESS_FINE_LOCATION) {

            if(grant_results.length <= 0) {
                Log.i(TAG_ACTIVITY_MAIN_SCREEN, "User interaction was cancelled.");
                //LOCATION STOP IF READY
                Log.i("[\u00a0SERVICE\u00a0LOCATION\u00a0]", "Stop called from main_screen_parent - onRequestPermissionsResult() - perm ????");

                try {
                    stopService(new Intent(this, LocationUpdatesService.class));
                } catch (IllegalArgumentException e) {}

            } else if (grant_results[0] == PackageManager.PERMISSION_GRANTED) {

                //LOCATION STOP IF READY
                Log.i("[\u00a0SERVICE\u00a0LOCATION\u00a0]", "Stop called from main_screen_parent - onRequestPermissionsResult() - perm Granted");

                try {
                    stopService(new Intent(this, LocationUpdatesService.class));
                } catch (IllegalArgumentException e) {}

                if(DataStore.get().getUserSession().LocationAllowed()) {
                    //LOCATION START IF ALLOWED
                    Log.i("[\u00a0SERVICE\u00a0LOCATION\u00a0]", "Start called from main_screen_parent - onRequestPermissionsResult() - perm Granted");

                    startService(new Intent(this, LocationUpdatesService.class));

                }



            } else {

                //LOCATION STOP IF READY
                Log.i("[\u00a0SERVICE\u00a0LOCATION\u00a0]", "Stop called from main_screen_parent - onRequestPermissionsResult() - perm Denied");

                try {
                    stopService(new Intent(this, LocationUpdatesService.class));
                } catch (IllegalArgumentException e) {}
            }

        }

    }

    /**
     * Lets anonymous classes reach the activity without writing the qualified outer this.
     */
    private Activity getActivity() {
        return this;
    }

}
