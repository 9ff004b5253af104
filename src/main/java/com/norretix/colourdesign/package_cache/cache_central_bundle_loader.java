/*
 * Loads the CMS manifest at start-up and builds the app's country data from it. start requests the
 * manifest from main_url with this object as the network_callback; a key 0 response creates a
 * data_handle_country_data, feeds it the countries array and the global string sets, and refreshes
 * the cached splash image. When the handler's group fetch reports key 0, mid-level country data is
 * built; a failure shows an Exit/Retry dialog on the UI thread. Completion is relayed to the
 * caller through it_done, and network errors are forwarded only when the caller also implements
 * network_callback.
 */
package com.norretix.colourdesign.package_cache;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_constructed_callback;
import com.norretix.colourdesign.package_data.data_handle_country_data;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.group_async_callback;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.container_objs.obj_lang;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class cache_central_bundle_loader implements network_callback, data_constructed_callback, group_async_callback, it_done {

    private HashMap<String, String> mCacheRevs;
    private Activity mAct;

    private obj_country mCacheCountry;
    private obj_lang mCacheLang;

    private data_handle_country_data mCountryDataHandler;
    /**
     * Holds this loader so the dialog listener, where "this" means the listener, can pass it back
     * to the handler on Retry.
     */
    private group_async_callback mGroupRef = this;

    /**
     * Comes from the first optional constructor flag and is handed to data_handle_country_data;
     * false when no flag is given.
     */
    private boolean mTemp = false;

    private it_done mItDone;

    /**
     * Only flags[0] is read; any further flags are ignored.
     */
    public cache_central_bundle_loader(Activity act, it_done mitdone, boolean... flags) {
        mCacheRevs = new HashMap<>();
        mItDone = mitdone;
        mAct = act;
        if (flags.length > 0) {
            mTemp = flags[0];
        }
    }

    public void start() {
        new cms_calls().getManifest(mAct.getResources().getString(R.string.main_url), this);
    }

    @Override
    public void networkError(int key, String errorMessage) {
        // Errors are dropped unless the it_done receiver also implements network_callback.
        if (mItDone instanceof network_callback) ((network_callback) mItDone).networkError(key, errorMessage);
    }

    @Override
    public void networkObjectReturned(int key, Object obj, int type) {

        // Only type 0 with key 0 is processed; all exceptions, including a ClassCastException if
        // obj is not a JSONObject, are printed and swallowed.
        if (type == 0) {

            try {
                JSONObject object = (JSONObject) obj;
                switch (key) {
                    case 0:
                        mCountryDataHandler = new data_handle_country_data(mTemp);

                        // init manifest data to global scope -> should make this a background thread really
                        mCountryDataHandler.data_handle_top_level_country_data(object.getJSONObject("data").getJSONArray("countries"), this, this);

                        // init global string sets for use in app
                        mCountryDataHandler.data_handle_country_strings(object.getJSONObject("data").getJSONArray("global_strings_sets"));

                        // An empty splash_img clears the splash directory and recreates it empty;
                        // a name not already cached clears it and starts a download; a cached name
                        // leaves it untouched.
                        if (object.getJSONObject("data").getString("splash_img").isEmpty()) {
                            file_utils.deleteDirectory(new File(DataStore.get().getCacheManager().splashCachePath));
                            new File(DataStore.get().getCacheManager().splashCachePath).mkdirs();
                        } else if (!DataStore.get().getCacheManager().splashExists(object.getJSONObject("data").getString("splash_img"))) {
                            file_utils.deleteDirectory(new File(DataStore.get().getCacheManager().splashCachePath));
                            new File(DataStore.get().getCacheManager().splashCachePath).mkdirs();
                            // Builds the nested getSplashImage with the base URL, image path and
                            // file name; the object is not kept.
                            new cms_calls.getSplashImage(mAct.getResources().getString(R.string.main_url), object.getJSONObject("data").getString("splash_img_path"), object.getJSONObject("data").getString("splash_img"));
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void errorCodeReturned(network_error_codes code, network_activity_requester requester) {

    }

    @Override
    public void it_done() {
        // Completion reported by the country data handler is passed straight on to the caller.
        mItDone.it_done();
    }

    @Override
    public void constructionComplete(int key) {

    }

    @Override
    public void constructionError(int key) {

    }

    @Override
    public void groupAsyncComplete(int key) {
        Log.e("[ SPLASH SCREEN ]", "group async complete");
        switch (key) {
            case 0:
                try {
                    // Sorts the fetched child data, then builds mid-level country data from it;
                    // JSON errors are printed and otherwise ignored.
                    mCountryDataHandler.data_handle_mid_level_country_data(mCountryDataHandler.data_sort_child_data_for_handling());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public void groupAsyncFailure(final int key) {

        switch (key) {
            case 0:

                // Group callbacks may arrive off the UI thread, so the dialog is built and shown
                // inside runOnUiThread.
                mAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        UIAlertDialogue.Alert alert = new UIAlertDialogue.Alert(mAct);

                        // API 21 and later get the Material light alert theme; older versions keep
                        // the default alert built above.
                        if (Build.VERSION.SDK_INT >= 21) {
                            alert = new UIAlertDialogue.Alert(mAct, android.R.style.Theme_Material_Light_Dialog_Alert);
                        }

                        alert.addOptions("Exit", "Retry");
                        alert.setTitle("Error Fetching Data");
                        alert.setMessage("your internet connection appears to be offline and you have not yet downloaded data for offline use, please be sure you're connected to the internet and try again.");

                        alert.setup();
                        alert.setListener(
                                new UIAlertDialogue.UIAlertDialogueListener() {
                                    @Override
                                    public void optionSelected(int pos) {

                                        // Positions follow the addOptions order: 0 is Exit, 1 is
                                        // Retry.
                                        switch (pos) {
                                            case 0:
                                                mAct.finish();
                                                System.exit(0);
                                                break;
                                            case 1:
                                                try {
                                                    // Retry reruns the child country fetch with this
                                                    // loader as the group callback, so its result comes
                                                    // back to groupAsyncComplete or groupAsyncFailure;
                                                    // exceptions are ignored.
                                                    mCountryDataHandler.data_handle_fetching_child_countries(mGroupRef);
                                                } catch (Exception e) {

                                                }
                                                break;
                                        }

                                    }

                                    @Override
                                    public void dialogueCancelled() {

                                        // Dismissing the dialog is treated the same as choosing
                                        // Exit.
                                        mAct.finish();
                                        System.exit(0);

                                    }
                                }
                        );

                        alert.show();
                    }
                });

                break;
        }
    }


}
