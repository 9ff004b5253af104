/*
 * Runs app startup. It shows a cached or bundled splash image with a fade-in, hold and fade-out
 * while the cache, network state and OpenCV are prepared, then opens the main screen. onCreate
 * starts a central loader with this activity as its callbacks, and it_done then runs getRegion.
 * getRegion either asks for a region through activity_get_region or uses the saved config, and
 * both paths reach getPreFetchBundle. That method refreshes revision-based country caches and
 * starts the prefetch loader on a background thread; its bundleLoaded callback ends in
 * loadingComplete, directly or after a network response. Shared state is read and written through
 * the DataStore singleton, and load errors show Exit/Retry dialogs.
 */
package com.norretix.colourdesign.package_activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_cache.cache_central_bundle_loader;
import com.norretix.colourdesign.package_cache.cache_main;
import com.norretix.colourdesign.package_cache.cache_prefetch_bundle_loader;
import com.norretix.colourdesign.package_cache.package_store_form.store_form;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.group_async_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_changed_receiver;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_utils.view_utils;

import java.io.File;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;

public class activity_splash_screen extends Activity implements network_callback, group_async_callback, cache_prefetch_bundle_loader.prefetch_bundle_callback, it_done {

    /**
     * Set to true just before the main screen starts in loadingComplete, and again in onDestroy.
     * Nothing in this class sets it back to false, so once set it stays true for the life of the
     * process.
     */
    public static boolean running = false;

    // Network Status Broadcast Receiver
    private BroadcastReceiver receiver;
    // Network Call Back Interface Ref
    private network_callback callbackRef = this;
    // Internal Pre-fetch Loader Callback Interface Ref.
    private cache_prefetch_bundle_loader.prefetch_bundle_callback prefetchRef = this;
    // Reference to Activity
    private Context mContext = this;
    // Loading Finisher
    private cache_central_bundle_loader mCentralLoader;

    // Get Region Request Code
    private static final int GET_REGION = 0;

    // Splash screen specific loading objects
    ValueAnimator anim_in;
    /**
     * anim_out lowers the splash image from 1 to 0 and raises the loader view's alpha by the same
     * amount. It is started only from the delayed runnable posted when anim_in ends.
     */
    ValueAnimator anim_out;
    ValueAnimator spin_in;

    /**
     * Nanosecond timestamp taken in getPreFetchBundle before the loader thread starts.
     * bundleLoaded subtracts it from System.nanoTime() to log how long the bundle took.
     */
    private long mBundleLoadTime;

    // Transition timings in milliseconds
    private int fade_in_duration = 1000;
    private int fade_out_duration = 1000;
    /**
     * With a 1000 ms fade-in, a 2000 ms hold and a 1000 ms fade-out, the image is fully shown 1 s
     * after anim_in starts, begins fading at 3 s and is gone at 4 s.
     */
    private int hold_duration = 2000;

    // When set, loading completes as soon as OpenCV is loaded
    private boolean mReadyForTransition = false;

    /**
     * Only delegates to the superclass; nothing is rebuilt on a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The orientation is fixed before super.onCreate. All splash, receiver, network, cache and
     * loader setup runs only inside the orientation branch below, so a phone created in landscape
     * starts none of it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //
        // Set up screen orientation on phones
        //
        if (!getResources().getBoolean(R.bool.isTablet))
            view_utils.orientationSetup(this);
        //
        // Standard super call
        //
        super.onCreate(savedInstanceState);
        /**
         * Store start time for cache loading method performance analysis
         *
         */
        DataStore.get().mStartupTime = System.nanoTime();
        //
        // Initiate the cache maintainers memory levels
        //
        DataStore.get().initiateMemoryLevels(this);
        //
        // Check URL
        //
        String temp = getResources().getString(R.string.main_url);
        // get_url returns the main_url recorded on an earlier launch. A null value on first launch
        // and a value that differs from the resource both lead to the same reset below.
        String mStoredUrl = cache_main.get_url(this);
        //
        if (mStoredUrl == null) {
            // Both branches call nukeAll before storing the current main_url, so the reset runs
            // once per URL change. On the next launch with the same main_url, get_url matches and
            // the reset is skipped.
            cache_main.nukeAll(this);
            cache_main.store_url(this);
        } else if (!mStoredUrl.equals(temp)) {
            cache_main.nukeAll(this);
            cache_main.store_url(this);
        }
        setContentView(R.layout.layout_activity_splash_screen);
        //
        // Set Splash Screen
        //
        if (!getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || getResources().getBoolean(R.bool.isTablet)) {
            //
            // Check if we have a cached splash screen
            //
            if (DataStore.get().getCacheManager().getSplash(this) != null) {
                //
                // Build our cached splash screen
                //
                try {
                    // The cached splash is a JSON string whose data object holds the image as a
                    // Base64 string, and getSplash is called a second time here. Any parse or
                    // decode exception is printed, and the image view then gets no image.
                    JSONObject j = new JSONObject(DataStore.get().getCacheManager().getSplash(this));
                    JSONObject data = j.getJSONObject("data");
                    final byte[] decodedString = Base64.decode(data.getString("base64"), Base64.DEFAULT);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    final Bitmap decodedImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                    // Set Top Image for Loader Screen
                    ((ImageView) this.findViewById(R.id.splash_image_holder)).setImageBitmap(decodedImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Set Top Image for Loader Screen
                ((ImageView) this.findViewById(R.id.splash_image_holder)).setImageResource(R.drawable.images_norretix_splash_padded);
            }
            //
            // Init Splash Screen Animations
            //
            ((ImageView) findViewById(R.id.splash_image_holder)).setAlpha(0f);
            // The image view starts at alpha 0, and anim_in raises it to 1 over fade_in_duration.
            // The view is looked up again on every animation frame.
            anim_in = ValueAnimator.ofFloat(0f, 1f);
            anim_in.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ((ImageView) findViewById(R.id.splash_image_holder)).setAlpha((Float) valueAnimator.getAnimatedValue());
                }
            });
            anim_in.setDuration(fade_in_duration);
            // Create fade out animation
            anim_out = ValueAnimator.ofFloat(1f, 0f);
            anim_out.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ((ImageView) findViewById(R.id.splash_image_holder)).setAlpha((Float) valueAnimator.getAnimatedValue());
                    // The loader mirrors the image: at an animated value of 0.25 the image is at
                    // alpha 0.25 and the loader at 0.75.
                    findViewById(R.id.splash_loader).setAlpha(1 - (Float) valueAnimator.getAnimatedValue());
                }
            });
            anim_out.setDuration(fade_out_duration);
            //
            // Listener for # 1st Animation Finished + # 2nd Animation Begin + # 2nd Animation Finished
            //
            anim_in.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // When the fade-in ends, the loader becomes visible and anim_out is posted
                    // hold_duration (2000 ms) later. The post goes through a Handler created on
                    // the looper of the thread running this callback.
                    findViewById(R.id.splash_loader).setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            anim_out.start();
                        }

                    }, hold_duration);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

            });
            //
            // Load OpenCV library
            //
            if (OpenCVLoader.initDebug()) {
                // The native library is loaded only when initDebug reports success. On failure
                // nothing here reacts, and startup carries on.
                System.loadLibrary("opencv_java3");
                // loadingComplete runs here only if mReadyForTransition is already set when OpenCV
                // finishes loading. Otherwise it is reached later from bundleLoaded,
                // networkObjectReturned or networkError.
                if (mReadyForTransition) {
                    loadingComplete();
                }
            }
            //
            // Set Pillbox size variables
            //
            DataStore.get().setPillBoxSize(view_utils.getPillboxSize(this, 1d));
            DataStore.get().setHomePillBoxSize(view_utils.getPillboxSize(this, 1d));
            // Register Network Observer Broadcast Listener
            receiver = new network_changed_receiver();
            // The receiver is registered only in this branch; onDestroy unregisters it inside a
            // try block.
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            //
            // Check Network Connection Status
            //
            initialNetworkCheck();
            //
            // Check Cache Structure, Build Cache Structure & Create
            // Folders for files if they don't exist
            //
            DataStore.get().getCacheManager().globalCacheCreate(this);
            //
            // Initiate Loading Readiness Task
            //
            mCentralLoader = new cache_central_bundle_loader(this, this);
            // The loader gets this activity for both of its arguments. it_done, implemented below,
            // is what carries startup on into getRegion.
            mCentralLoader.start();
            //
            // Show Splash Screen & Start Timer
            //
            anim_in.start();
        }
    }


    /**
     * Uses the same orientation test as onCreate. A phone in landscape finishes the activity
     * instead of saving state, so no state is kept for a screen that skipped its setup.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Check Layout & re-load crash bug
        if (!getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || getResources().getBoolean(R.bool.isTablet)) {
            super.onSaveInstanceState(outState);
        } else {
            this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs after the central loader. It drops the login and the saved config when that config no
     * longer matches the manifest, sets up the session, then either asks the user for a region or
     * uses the saved one. The work is posted to the UI thread because it may start an activity.
     */
    public void getRegion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An exception from checkConfigIntegrity or from the clearing calls is swallowed.
                // Whatever had not yet been cleared stays in place, and the login and config steps
                // below still run.
                try {
                    if (!checkConfigIntegrity()) {
                        //
                        // Clear Login & Force Login
                        //
                        DataStore.get().getCacheManager().clearLoginData();
                        //
                        // If config isn't loaded
                        // Wipe the config file
                        //
                        if (DataStore.get().getCacheManager().getStartupConfig().cacheExists())
                            DataStore.get().getCacheManager().getStartupConfig().clearSavedConfig();
                    }
                } catch (Exception e) {

                }
                //
                // Login
                //
                if (DataStore.get().getCacheManager().getLoginData()) {
                    DataStore.get().getUserSession().setLoggedIn(true);
                } else {
                    DataStore.get().getCacheManager().loadAnonUser();
                }
                //
                // Check for pre-loaded config
                //
                if (!DataStore.get().getCacheManager().getStartupConfig().loaded) {
                    // Launch Region Realm Selection
                    Intent intent = new Intent(activity_splash_screen.this, activity_get_region.class);
                    // The region screen's answer comes back in onActivityResult under GET_REGION.
                    // Only RESULT_OK continues to getPreFetchBundle; any other result leaves the
                    // splash screen where it is.
                    startActivityForResult(intent, GET_REGION);
                    overridePendingTransition(R.anim.pull_up, R.anim.chill);
                } else {
                    // The saved country is set as the top manifest first, and the language is then
                    // looked up on getCurrentManifest(). getPreFetchBundle afterwards reads both
                    // the current manifest and the current language.
                    DataStore.get().getManifestStore().setCurrentTopManifest(
                            DataStore.get().getManifestStore().getTopLevelCountryById(DataStore.get().getCacheManager().getStartupConfig().countryId)
                    );
                    DataStore.get().getManifestStore().setCurrentLanguage(
                            DataStore.get().getManifestStore().getCurrentManifest().getLangById(DataStore.get().getCacheManager().getStartupConfig().languageId)
                    );
                    // Load the pre-fetch bundle
                    getPreFetchBundle();
                }
            }

        });

    }

    /**
     * Returns true only when the saved countryId resolves both as a top-level country and as a
     * country, and the saved languageId resolves within that country. For example, a known country
     * with an unknown language falls through to the final false. Exceptions propagate to
     * getRegion, which ignores them.
     */
    private boolean checkConfigIntegrity() throws Exception {

        if (DataStore.get().getManifestStore().getTopLevelCountryById(DataStore.get().getCacheManager().getStartupConfig().countryId) != null &&
                DataStore.get().getManifestStore().getCountryById(DataStore.get().getCacheManager().getStartupConfig().countryId) != null) {

            if (DataStore.get().getManifestStore().getCountryById(DataStore.get().getCacheManager().getStartupConfig().countryId)
                    .getLangById(DataStore.get().getCacheManager().getStartupConfig().languageId) != null) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Last step of startup, called from the OpenCV check, bundleLoaded, the key 19 response and
     * networkError. It loads favourites from the server for a logged-in user or from local JSON
     * otherwise, then starts the main screen.
     */
    private void loadingComplete() {


        if (DataStore.get().getUserSession().isUserLoggedIn()) {
            new cms_calls.getUserFavourites();
        } else {
            // A failure while building favourites from local JSON is ignored and does not stop the
            // main screen from opening.
            try {
                DataStore.get().buildFavouritesFromJson(DataStore.get().getCacheManager().getLocalFavourites());
            } catch (Exception e) {
            }
        }


        running = true;
        Intent intent = new Intent(activity_splash_screen.this, activity_main_screen_parent.class);
        // Extras from the intent that launched the splash are copied onto the main-screen intent.
        // With no extras or an empty bundle, the loop body never runs and nothing is added.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                intent.putExtras(bundle);
            }
        }
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);


    }

    /**
     * super is not called. Only a GET_REGION result with RESULT_OK is acted on; every other
     * request or result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //
        // Return From Region Selector
        //
        if (requestCode == GET_REGION && resultCode == RESULT_OK) {
            //
            // Pre-Fetch Data
            //
            getPreFetchBundle();
        }
    }

    /**
     * Prepares caches for the current country and language, then starts the prefetch loader. The
     * per-language folder is <filesDir>/<countryId>/<languageId>, for example files/12/3 for
     * country 12 and language 3. This method is also groupError's Retry action, so it can run more
     * than once.
     */
    private void getPreFetchBundle() {
        //
        // No cached data for the current country and language yet
        //
        if (!new File(this.getFilesDir() + "/" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId()
                + "/" + DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId()).exists()) {
            //
            // Set all badge flags and save them
            //
            DataStore.get().mHomeBadgeCount.mPressed = true;
            DataStore.get().mColoursBadgeCount.mPressed = true;
            DataStore.get().mProductBadgeCount.mPressed = true;
            DataStore.get().mFavouriteBadgeCount.mPressed = true;
            DataStore.get().mProjectBadgeCount.mPressed = true;
            DataStore.get().mShoppingBadgeCount.mPressed = true;
            DataStore.get().mDealerBadgeCount.mPressed = true;
            DataStore.get().mHelpBadgeCount.mPressed = true;

            DataStore.get().mHomeBadgeCount.mLeft = true;
            DataStore.get().mColoursBadgeCount.mLeft = true;
            DataStore.get().mProductBadgeCount.mLeft = true;
            DataStore.get().mFavouriteBadgeCount.mLeft = true;
            DataStore.get().mProjectBadgeCount.mLeft = true;
            DataStore.get().mShoppingBadgeCount.mLeft = true;
            DataStore.get().mDealerBadgeCount.mLeft = true;
            DataStore.get().mHelpBadgeCount.mLeft = true;
            // Saves the eight pressed and left flags set just above. This happens before
            // loadBadgeData reads badge data back further down.
            DataStore.get().saveBadgeData();
        }
        //
        // Check Top Level Revisions
        //
        for (obj_country temp : DataStore.get().getManifestStore().getTopLevelManifestCountries()) {
            // Stored revisions may carry newlines, which are stripped before comparing. For
            // example, a stored "41\n" against a current "42" differs, so the node is removed, the
            // country cache is deleted if present and "42" is stored. A country with no stored
            // revision (null) is skipped and gets none stored here.
            String revision = DataStore.get().getCacheManager().getTopLevelRevision(temp.getCountryId());
            if (revision != null)
                revision = revision.replace("\n", "");
            if (revision != null &&
                    !temp.getCurrentRev().equals(revision)) {
                // Remove node
                DataStore.get().getCacheManager().removeTopLevelRevision(temp.getCountryId());
                if (DataStore.get().getCacheManager().countryCacheExist(this, temp.getCountryId())) {
                    DataStore.get().getCacheManager().nukeCountryCache(this, temp.getCountryId());
                    Log.e("[ CACHE MANAGER ]", "Old Revision -> " + revision + "\nNewer Revision -> " + temp.getCurrentRev());
                }
                //
                // Store cache node
                //
                DataStore.get().getCacheManager().storeTopLevelRevision(temp.getCountryId(), temp.getCurrentRev());
            }
        }
        //
        // clean up safe cache tree
        //
        DataStore.get().getCacheManager().cacheCheck(this,
                DataStore.get().getManifestStore().getCurrentManifest().getCountryId(),
                DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId());
        //
        // Store current config files
        //
        try {
            // The chosen country, language and revision are saved and read straight back, so the
            // startup config matches what was stored. Any failure is ignored and loading
            // continues.
            store_form.storeConfig(
                    DataStore.get().getManifestStore().getCurrentManifest().getCountryId(),
                    DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId(),
                    DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev()
            );
            DataStore.get().getCacheManager().getStartupConfig().loadSavedConfig();
        } catch (Exception e) {

        }
        //
        // Start Loading Data
        //
        mBundleLoadTime = System.nanoTime();
        try {
            // Runs after any saveBadgeData call above. A failure here only prints the stack trace.
            DataStore.get().loadBadgeData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //
        // Run the pre-fetch loader outside of the ui thread
        //
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loader runs on its own thread with prefetchRef and mContext rather than on
                // the UI thread. groupError posts its dialog through runOnUiThread, so it works
                // whichever thread calls it.
                new cache_prefetch_bundle_loader(prefetchRef).tard_start(mContext);
            }
        }).start();
    }

    /**
     * Only type 0 results are handled, cast to JSONObject, and among them only key 19. Its data
     * array's first element carries isUserLoggedIn. Both answers end in loadingComplete, and so
     * does any exception while reading, such as a missing field or a result that is not a
     * JSONObject. All other keys and types are ignored.
     */
    @Override
    public void networkObjectReturned(int key, Object obj, int type) {
        //
        // Returned Objects
        //
        if (type == 0) {
            try {
                JSONObject jsonObj = (JSONObject) obj;
                if (key == 19) {
                    if (jsonObj.getJSONArray("data").getJSONObject(0).getBoolean("isUserLoggedIn")) {
                        //
                        // Update User Object
                        //
                        DataStore.get().getUserSession().updateFromJson(jsonObj);
                        // A logged-in answer updates the session from the JSON, marks it logged in
                        // and stores the login data.
                        DataStore.get().getUserSession().setLoggedIn(true);
                        DataStore.get().getCacheManager().storeLoginData();
                    } else {
                        // Otherwise the user data is cleared and the anonymous user is loaded, the
                        // same outcome as the not-logged-in path in getRegion.
                        DataStore.get().getUserSession().clearAllUserData();
                        DataStore.get().getCacheManager().loadAnonUser();
                    }
                    loadingComplete();
                }
            } catch (Exception einner) {
                // still launch main screen when the response can't be read
                einner.printStackTrace();
                loadingComplete();
            }
        }
    }

    /**
     * Errors for key 19 skip the dialog and go straight to loadingComplete. Every other key shows
     * an Exit/Retry dialog on the UI thread.
     */
    @Override
    public void networkError(int key, String errorMessage) {
        Log.e("[ NETWORK ERROR ]", "[KEY]: " + key + " [MESSAGE]: " + errorMessage);
        if (key != 19) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIAlertDialogue.Alert mAlert = UIAlertDialogue.getNewAlert(mContext);
                    mAlert.addOptions("Exit", "Retry");
                    mAlert.setTitle("Error Fetching Data");
                    mAlert.setMessage("your internet connection appears to be offline and you have not yet downloaded data for offline use, please be sure you're connected to the internet and try again.");
                    mAlert.setup();
                    mAlert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                        @Override
                        public void optionSelected(int pos) {
                            // Position 0 is handled as Exit and 1 as Retry, in the order passed to
                            // addOptions. Exit finishes and ends the process with System.exit.
                            // Retry requests the manifest from main_url again, with mCentralLoader
                            // as its callback.
                            switch (pos) {
                                case 0:
                                    //
                                    // Exit App
                                    //
                                    finish();
                                    System.exit(0);
                                    break;
                                case 1:
                                    //
                                    // Retry Connection
                                    //
                                    new cms_calls().getManifest(mContext.getResources().getString(R.string.main_url), mCentralLoader);
                                    break;
                            }
                        }

                        // Dismissing the dialog exits the same way the Exit option does.
                        @Override
                        public void dialogueCancelled() {
                            finish();
                            System.exit(0);
                        }
                    });
                    mAlert.show();
                }
            });
        } else {
            //
            // If they were not logged in we want to ignore
            // the error and move on
            //
            loadingComplete();
        }
    }

    @Override
    public void errorCodeReturned(network_error_codes code, network_activity_requester requester) {
    }

    /**
     * The device counts as online only when an active network exists and reports itself connected.
     * A null active network counts as offline.
     */
    private void initialNetworkCheck() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            DataStore.get().setNetworkAvailability(true);
            Log.e("[ NETWORK STATUS ]", "STATUS ONLINE");
        } else {
            DataStore.get().setNetworkAvailability(false);
            Log.e("[ NETWORK STATUS ]", "STATUS OFFLINE");
        }
    }

    @Override
    public void groupAsyncComplete(int key) {

    }

    @Override
    public void groupAsyncFailure(int key) {

    }

    /**
     * Only key 1 shows a dialog; every other key is ignored. From Lollipop on the alert uses the
     * Material light dialog theme, otherwise the default constructor.
     */
    @Override
    public void groupError(int key, String errorMessage) {
        if (key == 1) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIAlertDialogue.Alert mAlert = new UIAlertDialogue.Alert(mContext);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mAlert = new UIAlertDialogue.Alert(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
                        }
                        mAlert.addOptions("Exit", "Retry");
                        mAlert.setTitle("Error Fetching Data");
                        mAlert.setMessage("your internet connection appears to be offline and you have not yet downloaded data for offline use, please be sure you're connected to the internet and try again.");
                        mAlert.setup();
                        mAlert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                            @Override
                            public void optionSelected(int pos) {
                                // Here Retry reruns getPreFetchBundle, which repeats the revision
                                // and cache checks and starts a new loader thread.
                                switch (pos) {
                                    case 0:
                                        //
                                        // Exit App
                                        //
                                        finish();
                                        System.exit(0);
                                        break;
                                    case 1:
                                        //
                                        // Retry Connection
                                        //
                                        getPreFetchBundle();
                                        break;
                                }
                            }

                            @Override
                            public void dialogueCancelled() {
                                finish();
                                System.exit(0);
                            }
                        });
                        mAlert.show();
                    }
                });
            } catch (ClassCastException oe) {

            }
        }

    }

    /**
     * Shows a Download Error dialog on the UI thread for any key, after logging it.
     */
    @Override
    public void singleError(int key, String errorMessage) {
        Log.e("[ NETWORK ERROR ]", "[KEY]: " + key + " [MESSAGE]: " + errorMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIAlertDialogue.Alert noConnection = new UIAlertDialogue.Alert(mContext);
                //
                // Material dialog theme where available
                //
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    noConnection = new UIAlertDialogue.Alert(mContext, android.R.style.Theme_Material_Light_Dialog_Alert);
                }
                noConnection.setTitle("Download Error");
                noConnection.setMessage("An Error Occurred while downloading\ndata. Please be sure you are\nconnected to the internet and try\nagain.");
                noConnection.addOptions("Retry", "Exit");
                noConnection.setup();
                noConnection.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                    @Override
                    public void optionSelected(int pos) {
                        // The options here are Retry then Exit, the reverse of the other two
                        // dialogs. Position 0 therefore requests the manifest again and position 1
                        // exits.
                        switch (pos) {
                            case 0:
                                //
                                // Retry Connection
                                //
                                new cms_calls().getManifest(mContext.getResources().getString(R.string.main_url), mCentralLoader);
                                break;
                            case 1:
                                //
                                // Exit Application Action
                                //
                                finish();
                                System.exit(0);
                                break;
                        }
                    }

                    @Override
                    public void dialogueCancelled() {
                        //
                        // Exit Application Action
                        //
                        finish();
                        System.exit(0);
                    }
                });
                noConnection.show();
            }
        });
    }

    /**
     * running is set here as well as in loadingComplete, so it is true once this screen is
     * destroyed even if startup never reached the main screen.
     */
    @Override
    public void onDestroy() {
        try {
            //
            // Lose Network Receiver
            //
            running = true;
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            //
            // Receiver was not registered yet
            //
        }
        super.onDestroy();
    }


    /**
     * Hands control to getRegion, which moves its own work onto the UI thread.
     */
    @Override
    public void it_done() {
        getRegion();
    }

    /**
     * Logs the nanoseconds elapsed since mBundleLoadTime; for example, 1500000000 means 1.5 s. A
     * logged-in user first triggers getUserInfo with this activity, leaving loadingComplete to a
     * later network callback. Otherwise the main screen starts at once.
     */
    @Override
    public void bundleLoaded() {
        Log.e("[ BUNDLE LOAD TIME ]", "Time --> " + (System.nanoTime() - mBundleLoadTime));
        if (DataStore.get().getUserSession().isUserLoggedIn()) {
            new cms_calls.getUserInfo(this);
        } else {
            loadingComplete();
        }
    }

}
