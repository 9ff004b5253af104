/*
 * Loads a country's data bundle into the DataStore, builds every in-memory store from it, and then
 * links the built objects to one another. tard_start gets bundle.json into the JSON cache,
 * downloading and unpacking it only when absent. It parses the file and builds the product wizard
 * on the calling thread, then starts the colour, string and dealer builds on their own threads.
 * Each store reports back through constructionComplete, which sets one of nine flags and starts
 * the next build in a chain. When all flags are set, loadingComplete resolves cross-references and
 * fires bundleLoaded once. secondary_start and start request the same data sets from the server,
 * either as one batched call or as a group of separately cached calls.
 */
package com.norretix.colourdesign.package_cache;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.norretix.colourdesign.custom_classes.TarD;
import com.norretix.colourdesign.custom_classes.UIAlertDialogue;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_constructed_callback;
import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.group_async_callback;
import com.norretix.colourdesign.package_network.http_async_group;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements three callback interfaces, so the same instance can be handed to single network
 * tasks, to an async group and to every store builder.
 */
public class cache_prefetch_bundle_loader implements network_callback, group_async_callback, data_constructed_callback {

    /**
     * Reports progress to the owner. bundleLoaded fires at most once, after all stores are built
     * and linked. singleError carries id 0 for failures in tard_start and its first three builder
     * threads, or the requester id for network errors. groupError carries the group id and an
     * empty message.
     */
    public interface prefetch_bundle_callback {
        void bundleLoaded();

        void singleError(int network_id, String error_message);
        void groupError(int network_id, String error_message);
    }

    /**
     * Set to null by loadingComplete right after bundleLoaded, so the all-flags check cannot pass
     * a second time.
     */
    private prefetch_bundle_callback mCallback;

    /**
     * Kept for the download-error dialogue and its Retry path, where it is cast to Activity. It is
     * set to null after a successful download and when Exit is chosen.
     */
    private Context C;

    /**
     * The parsed bundle, read by every builder thread. Chained builds read their keys long after
     * tard_start returns, so it must stay assigned until loading completes.
     */
    private JSONObject mObjects;

    /**
     * One flag per store build, each set by one case in constructionComplete; loadingComplete
     * needs all nine.
     */
    private boolean products_complete = false;
    private boolean product_brands_complete = false;
    private boolean product_groups_complete = false;
    private boolean lib_images_complete = false;
    private boolean lib_image_groups_complete = false;
    private boolean colours_complete = false;
    private boolean palettes_complete = false;
    private boolean dealers_complete = false;
    private boolean langs_complete = false;

    /**
     * Alias of this, handed to each store as its data_constructed_callback, so every finished
     * build lands in constructionComplete.
     */
    private data_constructed_callback mCallbackRef = this;

    public cache_prefetch_bundle_loader(prefetch_bundle_callback callback) {
        mCallback = callback;
    }

    /**
     * Synchronized so that when the last builds report from different threads at once, only one
     * call can see every flag set with mCallback non-null. Only cases 4, 7 and 8 call it, and
     * these are the ends of the three build chains.
     */
    private synchronized void loadingComplete() {

        if(mCallback != null
                && products_complete
                && lib_images_complete
                && product_groups_complete
                && product_brands_complete
                && lib_image_groups_complete
                && colours_complete
                && palettes_complete
                && dealers_complete
                && langs_complete) {
            // Links are resolved before the owner is notified, because assignReferences reads the
            // palette, product, colour and library image stores that only the full chain fills.
            assignReferences();
            mCallback.bundleLoaded();
            mCallback = null;
        }
    }

    /**
     * Waits for TarD's response on the calling thread; the Retry option also calls this method
     * from a fresh thread.
     */
    public void tard_start(Context c) {
        C = c;

        String queryString = "";

        // The server URL comes from the top-level country of the current manifest. "/api.php" is
        // appended only when absent, so a URL that already holds it is not doubled.
        String baseUrl = DataStore.get().getManifestStore().getTopLevelCountryById(DataStore.get().getManifestStore().getCurrentManifest().getCountryId()).getServerUrl();
        if(!baseUrl.contains("/api.php")) {
            baseUrl +="/api.php";
        }

        // Worked example: country 12, revision 4, cached device id 7, no login and language 1 give
        // "cmd=getBundle&json_only=0&c=12&rev=4&d=7&lang_id=1". The base has no trailing "&", so
        // every later part starts with one.
        queryString = "cmd=getBundle&json_only=0";

        if(DataStore.get().getManifestStore().getCurrentManifest() != null) {
            queryString += "&c=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId();
        }

        if(DataStore.get().getManifestStore().getCurrentManifest() != null
                && !queryString.contains("rev=")) {
            queryString += "&rev=" + DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev();
        }

        // A cached device id of -1 means none is stored, and the d parameter is then left out.
        if(DataStore.get().getCacheManager().getCachedDeviceId() != -1) {
            queryString += "&d=" + DataStore.get().getCacheManager().getCachedDeviceId();
        }

        // Session data is read by index: entries 0, 1 and 2 feed u, l_key and l_token in that
        // order.
        if(DataStore.get().getUserSession().isUserLoggedIn()) {
            queryString += "&u=" + DataStore.get().getUserSession().getData()[0];
            queryString += "&l_key=" + DataStore.get().getUserSession().getData()[1];
            queryString += "&l_token=" + DataStore.get().getUserSession().getData()[2];
        }

        if(DataStore.get().getManifestStore().getCurrentLanguage() != null) {
            queryString += "&lang_id=" + DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId();
        }

        TarD.TarDResponse response;
        // An existing bundle.json is reused without any request; downloading happens only when the
        // file is missing. The catch below deletes a file that fails to parse, so the next attempt
        // fetches it again.
        if(!new File(DataStore.get().getCacheManager().jsonCachePath + "bundle.json").exists()) {
            response = TarD.UnpackFromHttpCall(baseUrl, queryString, DataStore.get().getCacheManager().jsonCachePath, true);
        } else {
            response = TarD.TarDResponse.initAsSuccessful();
        }

        if(response.getStatus())
        {
            try {

                // The whole bundle is parsed once. The product wizard groups, questions and
                // attributes are built on this thread before any store thread starts.
                mObjects = new JSONObject(file_utils.readFromFile(DataStore.get().getCacheManager().jsonCachePath + "bundle.json"));

                DataStore.get().mProductWizard.construct(mObjects.getJSONObject("productWizardQuestionGroups"));
                DataStore.get().mProductWizard.constructQuestionsList(mObjects.getJSONArray("productWizardQuestions"));
                DataStore.get().mProductWizard.constructAttributes(mObjects.getJSONArray("productWizardAttributes"));

                // Colours, strings and dealers start on independent threads. An exception in any
                // of them is reported as singleError with id 0, while a success arrives later
                // through constructionComplete.
                new Thread(()->{
                    try {
                        DataStore.get().getColourStore().buildFromJsonData(mObjects.getJSONObject("colours"), mCallbackRef);
                    } catch (Exception e) { e.printStackTrace(); mCallback.singleError(0, e.getMessage()); }
                }).start();

                new Thread(()->{
                    try {
                        DataStore.get().getLanguageStore().buildFromJsonData(mObjects.getJSONObject("strings"), mCallbackRef);
                    } catch (Exception e) { e.printStackTrace(); mCallback.singleError(0, e.getMessage()); }
                }).start();

                new Thread(()->{
                    try {
                        DataStore.get().getDealerStore().constructFromJson(mObjects.getJSONArray("dealers"), mCallbackRef);
                    } catch (Exception e) { e.printStackTrace(); mCallback.singleError(0, e.getMessage()); }
                }).start();

            } catch (Exception e) {
                // Any failure reading, parsing or building the wizard ends here. The cached bundle
                // is deleted so a retry downloads a fresh copy instead of failing on the same
                // file.
                e.printStackTrace();
                new File(DataStore.get().getCacheManager().jsonCachePath + "bundle.json").delete();
                mCallback.singleError(0, e.getMessage());
            }

            // Runs whenever the response succeeded, even after a parse failure; the error branch
            // keeps the context for its dialogue and Retry.
            C = null;
        }
        else
        {
            // The dialogue is built on the UI thread. If the context is not an Activity, the cast
            // throws ClassCastException, which is only printed, so no dialogue appears.
            try {
                ((Activity)C).runOnUiThread(()->{
                    UIAlertDialogue.Alert mAlert = UIAlertDialogue.getNewAlert(C);
                    mAlert.setTitle("Download Error");
                    mAlert.setMessage("An Error Occurred while downloading\ndata. Please be sure you are\nconnected to the internet and try\nagain.");
                    mAlert.addOptions("Retry","Exit");
                    mAlert.setListener(new UIAlertDialogue.UIAlertDialogueListener() {
                        @Override
                        public void optionSelected(int index) {
                            switch(index) {
                                case 0:
                                    // Retry reruns the whole method on a new thread with the same
                                    // context, including the file check and the download.
                                    new Thread(() -> tard_start(C)).start();
                                    break;
                                case 1:
                                    C = null;
                                    // Exit ends the process after dropping the context.
                                    System.exit(0);
                                    break;
                            }
                        }
                        @Override
                        public void dialogueCancelled() {

                        }
                    });
                    mAlert.setup();
                    // With cancelling turned off, Retry or Exit is the way out; dialogueCancelled
                    // has an empty body.
                    mAlert.setCancelable(false);
                    // Any exception thrown by show is swallowed.
                    try { mAlert.show(); } catch (Exception e) { }
                });
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one batched form request in which each of six commands is named in cmds[NAME], with
     * its own cmd and params entries.
     */
    public void secondary_start() {
        cms_calls.networkAsyncUniversal networkObject = new cms_calls.networkAsyncUniversal(0);

        String vars = "cmds[COLOUR_PACKAGE][cmd]=getJsonDataBundle&";
        vars += "cmds[COLOUR_PACKAGE][params][file]=colours&";

        vars += "cmds[LANG_STRINGS][cmd]=getLangStrings&";

        vars += "cmds[PALETTE_PACKAGE][cmd]=getJsonDataBundle&";
        vars += "cmds[PALETTE_PACKAGE][params][file]=palettes&";

        vars += "cmds[PRODUCT_PACKAGE][cmd]=getJsonDataBundle&";
        vars += "cmds[PRODUCT_PACKAGE][params][file]=products&";

        vars += "cmds[LIBIMG_PACKAGE][cmd]=getJsonDataBundle&";
        vars += "cmds[LIBIMG_PACKAGE][params][file]=libraryImages&";

        vars += "cmds[DEALER_PACKAGE][cmd]=getJsonDataBundle&";
        // The last command fragment has no trailing "&", so every parameter block below starts
        // with one.
        vars += "cmds[DEALER_PACKAGE][params][file]=dealers";

        // Country and revision go to all six commands, and both depend on the current manifest.
        if(DataStore.get().getManifestStore().getCurrentManifest() != null) {
            vars += "&cmds[COLOUR_PACKAGE][params][c]=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId();
            vars += "&cmds[LANG_STRINGS][params][c]=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId();
            vars += "&cmds[PALETTE_PACKAGE][params][c]=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId();
            vars += "&cmds[PRODUCT_PACKAGE][params][c]=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId();
            vars += "&cmds[LIBIMG_PACKAGE][params][c]=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId();
            vars += "&cmds[DEALER_PACKAGE][params][c]=" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId();
        }

        if(DataStore.get().getManifestStore().getCurrentManifest() != null) {
            vars += "&cmds[COLOUR_PACKAGE][params][rev]=" + DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev();
            vars += "&cmds[LANG_STRINGS][params][rev]=" + DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev();
            vars += "&cmds[PALETTE_PACKAGE][params][rev]=" + DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev();
            vars += "&cmds[PRODUCT_PACKAGE][params][rev]=" + DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev();
            vars += "&cmds[LIBIMG_PACKAGE][params][rev]=" + DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev();
            vars += "&cmds[DEALER_PACKAGE][params][rev]=" + DataStore.get().getManifestStore().getCurrentManifest().getCurrentRev();
        }

        // As in tard_start, -1 means no cached device id, and d is then left out of every command.
        if(DataStore.get().getCacheManager().getCachedDeviceId() != -1) {
            vars += "&cmds[COLOUR_PACKAGE][params][d]=" + DataStore.get().getCacheManager().getCachedDeviceId();
            vars += "&cmds[LANG_STRINGS][params][d]=" + DataStore.get().getCacheManager().getCachedDeviceId();
            vars += "&cmds[PALETTE_PACKAGE][params][d]=" + DataStore.get().getCacheManager().getCachedDeviceId();
            vars += "&cmds[PRODUCT_PACKAGE][params][d]=" + DataStore.get().getCacheManager().getCachedDeviceId();
            vars += "&cmds[LIBIMG_PACKAGE][params][d]=" + DataStore.get().getCacheManager().getCachedDeviceId();
            vars += "&cmds[DEALER_PACKAGE][params][d]=" + DataStore.get().getCacheManager().getCachedDeviceId();
        }

        if(DataStore.get().getUserSession().isUserLoggedIn()) {
            vars += "&cmds[COLOUR_PACKAGE][params][u]=" + DataStore.get().getUserSession().getData()[0];
            vars += "&cmds[COLOUR_PACKAGE][params][l_key]=" + DataStore.get().getUserSession().getData()[1];
            vars += "&cmds[COLOUR_PACKAGE][params][l_token]=" + DataStore.get().getUserSession().getData()[2];
            vars += "&cmds[LANG_STRINGS][params][u]=" + DataStore.get().getUserSession().getData()[0];
            vars += "&cmds[LANG_STRINGS][params][l_key]=" + DataStore.get().getUserSession().getData()[1];
            vars += "&cmds[LANG_STRINGS][params][l_token]=" + DataStore.get().getUserSession().getData()[2];
            vars += "&cmds[PALETTE_PACKAGE][params][u]=" + DataStore.get().getUserSession().getData()[0];
            vars += "&cmds[PALETTE_PACKAGE][params][l_key]=" + DataStore.get().getUserSession().getData()[1];
            vars += "&cmds[PALETTE_PACKAGE][params][l_token]=" + DataStore.get().getUserSession().getData()[2];
            vars += "&cmds[PRODUCT_PACKAGE][params][u]=" + DataStore.get().getUserSession().getData()[0];
            vars += "&cmds[PRODUCT_PACKAGE][params][l_key]=" + DataStore.get().getUserSession().getData()[1];
            vars += "&cmds[PRODUCT_PACKAGE][params][l_token]=" + DataStore.get().getUserSession().getData()[2];
            vars += "&cmds[LIBIMG_PACKAGE][params][u]=" + DataStore.get().getUserSession().getData()[0];
            vars += "&cmds[LIBIMG_PACKAGE][params][l_key]=" + DataStore.get().getUserSession().getData()[1];
            vars += "&cmds[LIBIMG_PACKAGE][params][l_token]=" + DataStore.get().getUserSession().getData()[2];
            vars += "&cmds[DEALER_PACKAGE][params][u]=" + DataStore.get().getUserSession().getData()[0];
            vars += "&cmds[DEALER_PACKAGE][params][l_key]=" + DataStore.get().getUserSession().getData()[1];
            vars += "&cmds[DEALER_PACKAGE][params][l_token]=" + DataStore.get().getUserSession().getData()[2];
        }

        // lang_id is added to five commands; LANG_STRINGS gets none.
        if(DataStore.get().getManifestStore().getCurrentLanguage() != null) {
            vars += "&cmds[COLOUR_PACKAGE][params][lang_id]=" + DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId();
            vars += "&cmds[PALETTE_PACKAGE][params][lang_id]=" + DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId();
            vars += "&cmds[PRODUCT_PACKAGE][params][lang_id]=" + DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId();
            vars += "&cmds[LIBIMG_PACKAGE][params][lang_id]=" + DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId();
            vars += "&cmds[DEALER_PACKAGE][params][lang_id]=" + DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId();
        }

        String baseUrl = DataStore.get().getManifestStore().getTopLevelCountryById(DataStore.get().getManifestStore().getCurrentManifest().getCountryId()).getServerUrl();
        if(!baseUrl.contains("/api.php")) {
            baseUrl += "/api.php";
        }

        // Passes three pairs: the URL with the form variables, this loader with code 25, and the
        // cache file all_<countryId>.json with a true flag.
        networkObject.execute(new dual_container<>(baseUrl, vars), new dual_container<>(this, 25), new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "all_" + DataStore.get().getManifestStore().getCurrentManifest().getCountryId() + ".json", true));
    }

    @SuppressWarnings("unchecked")
    public void start() {
        http_async_group mAsyncGroup;
        cms_calls.networkAsyncUniversal networkObject;
        dual_container[] mDataObjects;
        obj_country mCountry;
        String mBaseUrl;

        mAsyncGroup = new http_async_group(1, this);

        networkObject = new cms_calls.networkAsyncUniversal(0);

        mCountry = DataStore.get().getManifestStore().getCurrentManifest();
        DataStore.get().getManifestStore().getCurrentLanguage();

        // The same "/api.php" rule as in tard_start applies, using the country read once above.
        mBaseUrl = DataStore.get().getManifestStore().getTopLevelCountryById(mCountry.getCountryId()).getServerUrl();
        if(!mBaseUrl.contains("/api.php")) {
            mBaseUrl += "/api.php";
        }

        // Each task gets three pairs: the URL with its query, this loader with a per-set code (2,
        // 5, 3, 6, 16 or 18), and the cache file path with a true flag.
        mDataObjects = new dual_container[] {
                new dual_container<>(mBaseUrl, "cmd=getJsonDataBundle&file=colours"),
                new dual_container<>(this, 2),
                new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "colours_" + mCountry.getCountryId() + ".json", true)
        };
        mAsyncGroup.addTask("colours_" + mCountry.getCountryId(), networkObject, mDataObjects);

        // The language request uses the four-argument constructor; the other five use the
        // single-argument form.
        networkObject = new cms_calls.networkAsyncUniversal(0, false, true, true);

        mDataObjects = new dual_container[] {
                new dual_container<>(mBaseUrl, "cmd=getLangStrings"),
                new dual_container<>(this, 5),
                new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "languages_" + mCountry.getCountryId() + ".json", true)
        };
        mAsyncGroup.addTask("languages_" + mCountry.getCountryId(), networkObject, mDataObjects);

        networkObject = new cms_calls.networkAsyncUniversal(0);

        mDataObjects = new dual_container[] {
                new dual_container<>(mBaseUrl, "cmd=getJsonDataBundle&file=palettes"),
                new dual_container<>(this, 3),
                new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "palettes_" + mCountry.getCountryId() + ".json", true)
        };
        mAsyncGroup.addTask("palettes_" + mCountry.getCountryId(), networkObject, mDataObjects);

        networkObject = new cms_calls.networkAsyncUniversal(0);

        mDataObjects = new dual_container[] {
                new dual_container<>(mBaseUrl, "cmd=getJsonDataBundle&file=products"),
                new dual_container<>(this, 6),
                new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "products_" + mCountry.getCountryId() + ".json", true)
        };
        mAsyncGroup.addTask("products_" + mCountry.getCountryId(), networkObject, mDataObjects);

        networkObject = new cms_calls.networkAsyncUniversal(0);

        mDataObjects = new dual_container[] {
                new dual_container<>(mBaseUrl, "cmd=getJsonDataBundle&file=libraryImages"),
                new dual_container<>(this, 16),
                new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "lib_images_" + mCountry.getCountryId() + ".json", true)
        };
        mAsyncGroup.addTask("lib_images_" + mCountry.getCountryId(), networkObject, mDataObjects);

        networkObject = new cms_calls.networkAsyncUniversal(0);

        mDataObjects = new dual_container[] {
                new dual_container<>(mBaseUrl, "cmd=getJsonDataBundle&file=dealers"),
                new dual_container<>(this, 18),
                new dual_container<>(DataStore.get().getCacheManager().jsonCachePath + "dealers_" + mCountry.getCountryId() + ".json", true)
        };
        mAsyncGroup.addTask("dealers_" + mCountry.getCountryId(), networkObject, mDataObjects);

        // Dispatches every added task. Nothing here waits for them, and groupAsyncComplete has an
        // empty body.
        mAsyncGroup.fireTasks();
    }

    @Override
    public void networkObjectReturned(int network_id, Object network_object, int network_operation_code) {

    }

    @Override
    public void networkError(int requester_network_id, String error_message) {
        // Forwards the requester id and message to the owner unchanged.
        mCallback.singleError(requester_network_id, error_message);
    }

    @Override
    public void errorCodeReturned(network_error_codes error_code, network_activity_requester calling_obj) {
    }

    @Override
    public void groupAsyncComplete(int group_id) {
    }

    @Override
    public void groupAsyncFailure(int group_id) {
        // Group failures carry no message, only the group id.
        mCallback.groupError(group_id, "");
    }

    @Override
    public void constructionComplete(int request_id) {
        // Drives three build chains from the ids stores report; the case comments name each id's
        // store. Colours (5) start palettes, palettes (6) start products, then 0, 1, 2 and 3 start
        // brands, groups, library images and image groups, and 4 ends that chain. Dealers (7) and
        // strings (8) end their own chains. Each step reads its key from mObjects, and ids outside
        // 0 to 8 are ignored.
        switch(request_id) {

            case 0:
                // Products
                products_complete = true;
                // An exception in a chained build is only printed: no error reaches the owner, the
                // next build never starts, and bundleLoaded does not fire.
                new Thread(()->{
                    try {
                        DataStore.get().getProductBrandStore().buildFromJsonData(mObjects.getJSONObject("productBrands"), mCallbackRef);
                    } catch (Exception e) { e.printStackTrace(); }
                }).start();
                break;
            case 1:
                // Product Brands
                product_brands_complete = true;
                new Thread(()->{
                    try {
                        DataStore.get().getProductGroupStore().buildFromJsonData(mObjects.getJSONObject("productGroups"), mCallbackRef);
                    } catch (Exception e) { e.printStackTrace(); }
                }).start();
                break;
            case 2:
                // Product Groups
                product_groups_complete = true;
                new Thread(()->{
                    try {
                        DataStore.get().getLibraryImageStore().constructFromJson(mObjects.getJSONObject("libraryImages"), mCallbackRef);
                    } catch (Exception e) { e.printStackTrace(); }
                }).start();
                break;
            case 3:
                // Library Images
                lib_images_complete = true;
                new Thread(()->{
                    try {
                        DataStore.get().getLibraryImageGroupStore().buildFromJsonData(mObjects.getJSONObject("libraryImageGroups"), mCallbackRef);
                    } catch (Exception e) { e.printStackTrace(); }
                }).start();
                break;
            case 4:
                // Library Image Groups
                lib_image_groups_complete = true;
                // Case 4 comes only after 5, 6, 0, 1, 2 and 3, so loadingComplete can pass once 4,
                // 7 and 8 have all arrived, in any order among them.
                loadingComplete();
                break;
            case 5:
                // Colours
                colours_complete = true;
                new Thread(()->{
                    try {
                        DataStore.get().getPaletteStore().buildFromJsonData(mObjects.getJSONObject("palettes"), mCallbackRef);
                    } catch (Exception e) { e.printStackTrace(); }
                }).start();
                break;
            case 6:
                // Palettes
                palettes_complete = true;
                new Thread(()->{
                    try {
                        DataStore.get().getProductStore().buildFromJsonData(mObjects.getJSONObject("products"), mCallbackRef);
                    } catch (Exception e) { e.printStackTrace(); }
                }).start();
                break;
            case 7:
                // Dealers
                dealers_complete = true;
                loadingComplete();
                break;
            case 8:
                // Strings
                langs_complete = true;
                loadingComplete();
                break;
        }
    }

    @Override
    public void constructionError(int request_id) {

    }

    /**
     * Turns the id lists kept on palettes, colours and products into object references. It needs
     * every store filled, which is why it runs only from loadingComplete.
     */
    public void assignReferences() {

        for(obj_palette mPalette : DataStore.get().getPaletteStore().getPalettes()) {

            // Palettes assigned object persistence
            for(String item : mPalette.getProductIds()) {
                // Product ids are resolved in the palette's own order, and each lookup result is
                // appended as returned.
                mPalette.mProducts.add(DataStore.get().getProductStore().getProductById(item));
            }
            // The associated image is looked up only when the palette names one.
            if(mPalette.getAssocImageId() != null) {
                mPalette.mAssociatedImage = DataStore.get().getLibraryImageStore().getLibImageById(mPalette.getAssocImageId());
            }
        }

        // Each colour maps keys to lists of product ids. The matching object list is created on
        // the first id seen for a key, so a key with an empty id list gets no entry. For example,
        // {"k": ["p1", "p2"]} becomes {"k": [product p1, product p2]}.
        for(Map.Entry<String, obj_colour> mEntry : DataStore.get().getColourStore().getColours().entrySet()) {
            obj_colour mColour = mEntry.getValue();
            for(String item : mColour.mCompatibleProductIds.keySet()) {
                for(String sub : mColour.mCompatibleProductIds.get(item)) {
                    if(!mColour.mCompatibleProducts.containsKey(item)) {
                        mColour.mCompatibleProducts.put(item, new LinkedList<>());
                    }
                    mColour.mCompatibleProducts.get(item).add(DataStore.get().getProductStore().getProductById(sub));
                }
            }
        }

        for(obj_product mProduct : DataStore.get().getProductStore().getProducts()) {

            // Products assigned object persistence
            for(String item : mProduct.getRelatedPaletteIds()) {
                // Palette ids that resolve to null are skipped, so a product only gains palettes
                // that exist in the store.
                obj_palette mTmp_palette = DataStore.get().getPaletteStore().getPaletteById(item);
                if(mTmp_palette != null) mProduct.addRelatedPalette(mTmp_palette);
            }
        }

        DataStore.get();
        Log.e("","");
    }
}
