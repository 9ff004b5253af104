/*
 * Manages the app's on-disk cache under the Android files directory. It creates global, splash and
 * temp folders, then per-country and per-language image and JSON folders and per-country offline
 * project folders. It reads and writes small JSON files for the saved URL, user favourites, login
 * session, anonymous consent flags, device id and country revisions, moving session and favourites
 * data between these files and the DataStore singleton. globalCacheCreate sets the global paths
 * that most store and read methods append file names to, and cacheCheck sets the country-dependent
 * paths used by the favourites and offline project methods. compareManifesStores merges a network
 * manifest store into the local one, deleting a country's cached folder when its revision changes.
 */
package com.norretix.colourdesign.package_cache;

import android.content.Context;
import android.util.Log;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_data.data_manifest_store;
import com.norretix.colourdesign.package_data.data_offline_project_handler_json;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.container_objs.obj_interface_favourable;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.container_objs.obj_product;
import com.norretix.colourdesign.package_objects.container_objs.obj_product_brand;
import com.norretix.colourdesign.package_objects.container_objs.obj_startup_config;
import com.norretix.colourdesign.package_objects.container_objs.obj_static_image;
import com.norretix.colourdesign.package_utils.file_utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold the cache paths as public mutable fields that start null and are filled by
 * globalCacheCreate and cacheCheck, so any method building a path from them depends on those calls
 * having run on the same instance.
 */
public class cache_main {

    private static final String TAG = "[ CACHE MANAGEMENT ]";
    private static final int PUBLISH = 0;
    private static final int PREVIEW = 1;

    /**
     * Built in globalCacheCreate and returned as is by getStartupConfig; it stays null only if the
     * constructor itself throws, because the assignment comes before loadSavedConfig.
     */
    private obj_startup_config mStartupConfig;

    public String jsonCachePath = null;
    public String splashCachePath = null;
    public String tempFilePath = null;
    public String imageCachePath = null;
    public String offlineProjectsCachePath = null;
    public String startupCachePath = null;


    /**
     * Placeholders until cacheCheck stores the real ids; they only feed the image and JSON path
     * strings built there.
     */
    private String mCurrentCountryId = "nocountry";
    private String mCurrentLangId = "nolang";

    /**
     * Static, so the id read once from deviceid.json is shared by every instance; -1 means not yet
     * loaded, and getCachedDeviceId also returns -1 on failure.
     */
    private static int deviceID = -1;


    /**
     * Sets the three app-wide paths only while they are still null, so a second call keeps the
     * earlier values, then creates any missing folder with mkdirs, which also makes missing
     * parents. Example: a files directory of /files gives /files/global_cache/.
     */
    public void globalCacheCreate(Context context) {

        // SET CACHE PATHS

        if (startupCachePath == null) {
            startupCachePath = context.getFilesDir() + "/" + "global_cache/";
            log("Cache Path [GLOBAL] >> " + startupCachePath);
        }

        if (splashCachePath == null) {
            splashCachePath = context.getFilesDir() + "/" + "splash_image/";
            log("Cache Path [SPLASH] >> " + splashCachePath);
        }

        if (tempFilePath == null) {
            tempFilePath = context.getFilesDir() + "/" + "temp_files/";
            log("Cache Path [TEMP] >> " + tempFilePath);
        }

        // BUILD CACHE IF REQUIRED

        if (!doesCachePathExist(startupCachePath)) {
            log("Cache Dir [GLOBAL] Not Present");
            File newdir = new File(startupCachePath);
            newdir.mkdirs();
            log("Cache Dir [GLOBAL] Created");
        }

        if (!doesCachePathExist(splashCachePath)) {
            log("Cache Dir [SPLASH] Not Present");
            File newdir = new File(splashCachePath);
            newdir.mkdirs();
            log("Cache Dir [SPLASH] Created");
        }

        if (!doesCachePathExist(tempFilePath)) {
            log("Cache Dir [TEMP] Not Present");
            File newdir = new File(tempFilePath);
            newdir.mkdirs();
            log("Cache Dir [TEMP] Created");
        }

        // READS SAVES CONFIG IF POSSIBLE

        try {
            // Any exception from building or loading the config is swallowed so startup continues.
            mStartupConfig = new obj_startup_config();
            mStartupConfig.loadSavedConfig();
        } catch (Exception e) {
            // EMPTY
        }
    }


    public static void store_url(Context context) {
        JSONObject payload = null;

        try {
            // The URL is spliced straight into JSON text; if that text does not parse, the
            // exception is printed, payload stays null and no file is written.
            payload = new JSONObject("{\"url\": \"" + context.getResources().getString(R.string.main_url) +"\"}");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (payload != null) {
            file_utils.writeToFile(context.getFilesDir() + "/url.json", payload.toString());
        }
    }


    /**
     * Returns null when url.json is absent, unreadable or lacks a "url" string, since every
     * exception is caught.
     */
    public static String get_url(Context context) {
        String returndata = null;

        try {
            JSONObject payload = new JSONObject(file_utils.readFromFileAlt(context.getFilesDir() + "/url.json"));
            returndata = payload.getString("url");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returndata;
    }


    /**
     * Deletes every entry directly under the files directory, including url.json and all cache
     * folders; the files directory itself remains. Writes into the removed folders fail until they
     * are made again, for example by globalCacheCreate or cacheCheck.
     */
    public static void nukeAll(Context context) {
        File folder = context.getFilesDir();
        for (File file : folder.listFiles()) {
            file_utils.deleteDirectory(file);
        }
    }


    /**
     * Needs cacheCheck first so offlineProjectsCachePath is set. Returns bare file names of
     * entries whose text after the last dot is jpd: kitchen.jpd is kept, while kitchen.jpd.bak is
     * skipped.
     */
    public ArrayList<String> generateOfflineProjectsList() {
        ArrayList<String> data = new ArrayList<>();

        File folder = new File(offlineProjectsCachePath);
        for (File file : folder.listFiles()) {

            // The split runs on the absolute path, but only the final piece is compared, so dots
            // in folder names do not change the result.
            String[] splits = file.getAbsolutePath().split("\\.");

            if (splits[splits.length -1].equals("jpd")) {
                data.add(file.getName());
            }
        }

        return data;
    }


    /**
     * Clearing the folder before writing leaves at most one splash file there, which is what lets
     * getSplash read whichever file is listed first.
     */
    public void cacheSplashImage(String splashName, String imgData) {
        file_utils.deleteDirectory(new File(splashCachePath));
        new File(splashCachePath).mkdirs();

        writeToFile(splashCachePath + splashName, imgData);
    }


    /**
     * Builds the same splash folder path as globalCacheCreate from the context instead of
     * splashCachePath, so it works before that field is set. An empty or missing folder makes the
     * listing or index step throw, which is caught and gives null.
     */
    public String getSplash(Context context) {
        String input;

        try {
            File folder = new File(context.getFilesDir() + "/" + "splash_image/");
            File requiredFile = folder.listFiles()[0];
            input = readFromFile(requiredFile.getAbsolutePath());
            return input;
        } catch (Exception e) {
            input = null;
        }

        return input;
    }


    /**
     * Checks only the named file, so a stored splash with another name gives false.
     */
    public boolean splashExists(String splashName) {
        if (new File(splashCachePath + splashName).exists()) {
            return true;
        }

        return false;
    }


    /**
     * Writes only when no revision file exists for the country, so an existing value is kept;
     * compareManifesStores calls removeTopLevelRevision first when a new revision must be
     * recorded.
     */
    public void storeTopLevelRevision(String countryId, String rev) {

        if (!doesCachePathExist(startupCachePath + "revision_" + countryId)) {
            writeToFile(startupCachePath + "revision_" + countryId, rev);
        }
    }

    /**
     * Merges the in-memory favourites from DataStore into user_favs.json, shaped as {status,
     * data:[{status, data:{category:[{type,id}]}}]}. Entries are only added, never removed, so a
     * favourite dropped in memory stays in the file. Requires offlineProjectsCachePath from
     * cacheCheck.
     */
    public void storeFavourites() throws JSONException {

        // CREATE OR GET LOCAL FAV STORE

        JSONObject payload = new JSONObject();

        boolean exists = false;

        if (new File(offlineProjectsCachePath + "user_favs.json").exists()) {

            try {
                payload = new JSONObject(file_utils.readFromFile(offlineProjectsCachePath + "user_favs.json"));
                // Probes the expected nesting; a missing key throws, the file content is discarded
                // and a fresh skeleton is built below.
                payload.getJSONArray("data").getJSONObject(0).getJSONObject("data");
                exists = true;
            } catch (Exception e) {
                payload = new JSONObject();
                e.printStackTrace();
            }
        }

        // ITERATE THROUGH APP CATEGORIES

        Set<String> categories = DataStore.get().getUserFavourites().getFavourites().keySet();

        // The skeleton is built only for a new or malformed store, so an existing one keeps its
        // categories, including ones no longer in memory.
        if (!exists) {
            payload.put("status", true);
            payload.put("data", new JSONArray());
            payload.getJSONArray("data").put(new JSONObject());
            payload.getJSONArray("data").getJSONObject(0).put("status", true);
            payload.getJSONArray("data").getJSONObject(0).put("data", new JSONObject());
        }

        for (String category : categories) {

            // A new store gets a fresh array for every category; an existing one gets one only for
            // categories it lacks.
            if (!exists || !payload.getJSONArray("data").getJSONObject(0).getJSONObject("data").has(category)) {
                payload.getJSONArray("data").getJSONObject(0).getJSONObject("data").put(category, new JSONArray());
            }

            for (obj_interface_favourable fav : (List<obj_interface_favourable>) (List) DataStore.get()
                    .getUserFavourites().getFavourites().get(category)) {

                JSONObject item = new JSONObject();

                // Null entries are skipped. The switch maps type codes to stored names and casts
                // to the matching class for the id: 0 colour, 1 palette, 2 insp_image, 3 product,
                // 4 product_brand, 5 stat_image. Any other code leaves item empty, so the
                // getString calls below throw JSONException and the method exits before writing.
                if (fav != null) {

                    // FAVOURITE TYPE IDS
                    switch (fav.favGetType()) {
                        case 0:
                            item.put("type", "colour");
                            item.put("id", ((obj_colour) fav).mId);
                            break;
                        case 5:
                            item.put("type", "stat_image");
                            item.put("id", ((obj_static_image) fav).mId);
                            break;
                        case 2:
                            item.put("type", "insp_image");
                            item.put("id", ((obj_library_image) fav).getId());
                            break;
                        case 1:
                            item.put("type", "palette");
                            item.put("id", ((obj_palette) fav).getId());
                            break;
                        case 3:
                            item.put("type", "product");
                            item.put("id", ((obj_product) fav).getId());
                            break;
                        case 4:
                            item.put("type", "product_brand");
                            item.put("id", ((obj_product_brand) fav).getId());
                            break;
                    }

                    // CHECK IF EXISTS

                    if (!objectPresent(payload.getJSONArray("data").getJSONObject(0).getJSONObject("data").getJSONArray(category), item.getString("type"), item.getString("id"))) {
                        // Matching uses type and id together, so a colour and a product that share
                        // id 12 are both kept, while re-saving an item already in the file adds
                        // nothing.
                        payload.getJSONArray("data").getJSONObject(0).getJSONObject("data").getJSONArray(category).put(item);
                    }

                }

            }

            // check returns the array it is given, so this puts the same array back under the
            // category; a failure here is printed and the loop moves on to the next category.
            try {
                if (payload.getJSONArray("data").getJSONObject(0).getJSONObject("data").getJSONArray(category).length() > 0) {
                    payload.getJSONArray("data").getJSONObject(0).getJSONObject("data").put(category, check(payload.getJSONArray("data").getJSONObject(0).getJSONObject("data").getJSONArray(category)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        // The whole file is rewritten with the merged result.
        writeToFile(offlineProjectsCachePath + "user_favs.json", payload.toString());
    }


    /**
     * Linear scan comparing type and id as strings; non-object elements are skipped, and an
     * element missing either key stops the scan and gives false.
     */
    private boolean objectPresent(JSONArray in, String type, String id) {

        try {
            for (int i = 0; i < in.length(); i++) {

                if (in.get(i) instanceof JSONObject) {
                    JSONObject item = in.getJSONObject(i);

                    if (item.getString("type").equals(type) && item.getString("id").equals(id)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * A missing file gives {"status":false}, which has no data key, so callers walking
     * data[0].data get a JSONException; a file that exists but does not parse throws out of this
     * method.
     */
    public JSONObject getLocalFavourites() throws Exception {
        if (doesCachePathExist(offlineProjectsCachePath + "user_favs.json")) {
            return new JSONObject(readFromFile(offlineProjectsCachePath + "user_favs.json"));
        }

        return new JSONObject("{ \"status\":false }");
    }

    /**
     * Returns one more than the highest numeric stat_image id in the category, or 0 when there is
     * none. Example: ids 0, 4 and 2 give 1, then 5, and 2 is below 5, so the result is 5. A
     * missing file, category or non-numeric id is printed and the value reached so far is
     * returned.
     */
    public String getNextFavId(String category) {
        int id = 0;

        try {
            JSONArray holder = getLocalFavourites().getJSONArray("data").getJSONObject(0).getJSONObject("data").getJSONArray(category);

            for (int i =0; i < holder.length(); i++) {
                JSONObject item = holder.getJSONObject(i);

                if (item.getString("type").equals("stat_image") && Integer.parseInt(item.getString("id")) >= id) {
                    id = Integer.parseInt(item.getString("id")) + 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return id + "";
    }

    /**
     * Removing the file makes the next storeFavourites build a fresh store.
     */
    public void clearLocalFavourites() {
        if (doesCachePathExist(offlineProjectsCachePath + "user_favs.json")) {
            file_utils.deleteDirectory(new File(offlineProjectsCachePath + "user_favs.json"));
        }
    }


    /**
     * Returns the text with the newline readFromFile appends after each line, so a stored 42 reads
     * back as "42\n"; null when the file is absent or unreadable.
     */
    public String getTopLevelRevision(String countryId) {

        if (doesCachePathExist(startupCachePath + "revision_" + countryId)) {
            try {
                return readFromFile(startupCachePath + "revision_" + countryId);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }


    public void removeTopLevelRevision(String countryId) {
        if (doesCachePathExist(startupCachePath + "revision_" + countryId)) {
            file_utils.deleteDirectory(new File(startupCachePath + "revision_" + countryId));
        }
    }


    /**
     * Removes <files>/<countryId>/, which holds the image and JSON caches of every language of
     * that country; offline projects under offline_projects/ and revision files under
     * global_cache/ are left.
     */
    public void nukeCountryCache(Context pContext, String pCountryId) {
        Log.e("[ CACHE MANAGER ]", "Cache Nuke -> " + pCountryId);

        File directory = new File(pContext.getFilesDir() + "/" + pCountryId + "/");

        try {
            file_utils.deleteDirectory(directory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True when the country folder exists, even if it is empty.
     */
    public boolean countryCacheExist(Context pContext, String pCountryId) {
        return new File(pContext.getFilesDir() + "/" + pCountryId + "/").exists();
    }


    /**
     * Must run before any method using offlineProjectsCachePath, imageCachePath or jsonCachePath,
     * which stay null until here. Example: country gb and language en give
     * <files>/gb/en/image_cache/, <files>/gb/en/json_cache/ and <files>/offline_projects/gb/.
     */
    public void cacheCheck(Context context, String countryId, String langId) {

            // SAVE IDS

            mCurrentCountryId = countryId;
            mCurrentLangId = langId;

            // SET LOCAL PATHS

            imageCachePath = context.getFilesDir() + "/" + mCurrentCountryId + "/" + mCurrentLangId + "/" + "image_cache/";
            log("Cache Path [IMAGES] >> " + imageCachePath);

            jsonCachePath = context.getFilesDir() + "/" + mCurrentCountryId + "/" + mCurrentLangId + "/" + "json_cache/";
            log("Cache Path [JSON] >> " + jsonCachePath);

            offlineProjectsCachePath = context.getFilesDir() + "/" + "offline_projects/" + mCurrentCountryId + "/";
            log("Cache Path [PROJECTS] >> " + offlineProjectsCachePath);

            // This path takes the country from DataStore's current manifest, not from countryId.
            aggressive_cache.CACHE_FILE_PATH = context.getFilesDir() + "/" + "online_projects/" +
                    DataStore.get().getManifestStore().getCurrentManifest().getCountryId()  + "/online_projects.json";


            // BUILD CACHE IF REQUIRED

            if (!doesCachePathExist(imageCachePath)) {
                log("Cache Dir [Images] Not Present");
                File newdir = new File(imageCachePath);
                newdir.mkdirs();
                log("Cache Dir [Images] Created");
            }

            if (!doesCachePathExist(jsonCachePath)) {
                log("Cache Dir [JSON] Not Present");
                File newdir = new File(jsonCachePath);
                newdir.mkdirs();
                log("Cache Dir [JSON] Created");
            }

            if (!doesCachePathExist(offlineProjectsCachePath)) {
                log("Cache Dir [PROJECTS] Not Present");
                File newdir = new File(offlineProjectsCachePath);
                newdir.mkdirs();
                log("Cache Dir [PROJECTS] Created");
            }

            data_offline_project_handler_json.check();

            log("Cache Check Complete");
    }


    /**
     * Saves only the email half of the session's name and email pair, apart from sensitive.json,
     * so getEmail can read it without the rest of the login data.
     */
    public void storeEmail() {

        // CREATE EMAIL JSON FILE

        try {
            JSONObject email = new JSONObject();

            email.put("EMAIL", DataStore.get().getUserSession().getNameEmail().getObject2());

            writeToFile(startupCachePath + "email.json", email.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns an empty string, not null, when the file is missing or unreadable.
     */
    public String getEmail() {
        String returnString = "";
        try {
            JSONObject returnObject = new JSONObject(readFromFile(startupCachePath + "email.json"));
            returnString = returnObject.getString("EMAIL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnString;
    }


    /**
     * Writes id, key, token, name, email and nine boolean flags to sensitive.json; getLoginData
     * reads the same keys back, so a key renamed here must be renamed there too. A failure while
     * building the object is printed and nothing is written.
     */
    public void storeLoginData() {
        try {
            JSONObject data = new JSONObject();

            // getData is read as id at index 0, key at 1 and token at 2, the order
            // setIdKeyAndToken takes them back in.
            data.put("ID", DataStore.get().getUserSession().getData()[0]);
            data.put("KEY", DataStore.get().getUserSession().getData()[1]);
            data.put("TOKEN", DataStore.get().getUserSession().getData()[2]);
            data.put("NAME", DataStore.get().getUserSession().getNameEmail().getObject1());
            data.put("EMAIL", DataStore.get().getUserSession().getNameEmail().getObject2());
            data.put("ALLOW_EMAILS", DataStore.get().getUserSession().EmailsAllowed());
            data.put("ALLOW_PUSH", DataStore.get().getUserSession().PushAllowed());
            data.put("ALLOW_STATS", DataStore.get().getUserSession().StatsAllowed());
            data.put("ALLOW_LOCATION", DataStore.get().getUserSession().LocationAllowed());
            data.put("ACCEPTED_PRIVACY", DataStore.get().getUserSession().AcceptedPrivacy());
            data.put("IS_SUPER_USER", DataStore.get().getUserSession().isSuperUser());
            data.put("HAS_FACEBOOK", DataStore.get().getUserSession().HasFacebook());
            data.put("HAS_TWITTER", DataStore.get().getUserSession().HasTwitter());
            data.put("HAS_APPLE", DataStore.get().getUserSession().HasApple());

            writeToFile(startupCachePath + "sensitive.json", data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps only the three consent flags, so an anonymous user's choices persist without the
     * session data.
     */
    public void storeAnonUser() {
        try {
            JSONObject data = new JSONObject();

            data.put("ALLOW_PUSH", DataStore.get().getUserSession().PushAllowed());
            data.put("ALLOW_STATS", DataStore.get().getUserSession().StatsAllowed());
            data.put("ALLOW_LOCATION", DataStore.get().getUserSession().LocationAllowed());

            writeToFile(startupCachePath + "anon_sensitive.json", data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns false when the file is missing or a key is absent; flags applied before the failing
     * key keep their new values.
     */
    public boolean loadAnonUser() {
        try {
            JSONObject returnObject = new JSONObject(readFromFile(startupCachePath + "anon_sensitive.json"));

            // FLAGS: 1 = PUSH, 3 = LOCATION, 2 = STATS
            DataStore.get().getUserSession().setIndFlag(1, returnObject.getBoolean("ALLOW_PUSH"));
            DataStore.get().getUserSession().setIndFlag(3, returnObject.getBoolean("ALLOW_LOCATION"));
            DataStore.get().getUserSession().setIndFlag(2, returnObject.getBoolean("ALLOW_STATS"));

            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * The static copy is updated before the write, so getCachedDeviceId returns the new id even if
     * writing fails.
     */
    public void storeDeviceId(int id) {
        try {
            JSONObject data = new JSONObject();

            data.put("ID", id);

            deviceID = id;

            writeToFile(startupCachePath + "deviceid.json", data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Restores the session from sensitive.json and returns true only when every key parses; a
     * missing file is logged, other failures are printed, and false is returned. Setters run in
     * order, so a failure on a later key leaves earlier values already applied.
     */
    public Boolean getLoginData() {
        try {
            String in = readFromFile(startupCachePath + "sensitive.json");
            JSONObject returnObject = new JSONObject(in);

            // ID AND KEY
            DataStore.get().getUserSession().setIdKeyAndToken(
                    returnObject.getString("ID"),
                    returnObject.getString("KEY"),
                    returnObject.getString("TOKEN")
            );

            // NAME AND EMAIL
            DataStore.get().getUserSession().setNameEmail(returnObject.getString("NAME"),
                    returnObject.getString("EMAIL"));

            // setFlags takes the flags by position in the order storeLoginData writes them;
            // swapping two arguments would silently exchange those flags.
            DataStore.get().getUserSession().setFlags(
                    returnObject.getBoolean("ALLOW_EMAILS"),
                    returnObject.getBoolean("ALLOW_PUSH"),
                    returnObject.getBoolean("ALLOW_STATS"),
                    returnObject.getBoolean("ALLOW_LOCATION"),
                    returnObject.getBoolean("ACCEPTED_PRIVACY"),
                    returnObject.getBoolean("IS_SUPER_USER"),
                    returnObject.getBoolean("HAS_FACEBOOK"),
                    returnObject.getBoolean("HAS_TWITTER"),
                    returnObject.getBoolean("HAS_APPLE"));

            return true;
        } catch (FileNotFoundException e) {
            log("file not found -> " + startupCachePath + "sensitive.json");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Removes only sensitive.json; email.json and the in-memory session stay as they are.
     */
    public void clearLoginData() {
        file_utils.deleteDirectory(new File(startupCachePath + "sensitive.json"));
    }

    /**
     * Resets the three anonymous flags in memory, then saves them through the DataStore cache
     * manager's storeAnonUser.
     */
    public void clearAnonData() {
        DataStore.get().getUserSession().setIndFlag(1, false);
        DataStore.get().getUserSession().setIndFlag(3, false);
        DataStore.get().getUserSession().setIndFlag(2, false);
        DataStore.get().getCacheManager().storeAnonUser();
    }


    /**
     * Reads deviceid.json only while the static copy is -1, then keeps the value for later calls;
     * returns -1 when nothing is stored or the file cannot be parsed.
     */
    public int getCachedDeviceId() {

        try {
            if (deviceID != -1) {
                return deviceID;
            } else {
                String in = readFromFile(startupCachePath + "deviceid.json");
                JSONObject returnObject = new JSONObject(in);

                deviceID = returnObject.getInt("ID");

                return returnObject.getInt("ID");
            }

        } catch (FileNotFoundException e) {
            log("file not found -> " + startupCachePath + "deviceid.json");
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    public obj_startup_config getStartupConfig() {
        return mStartupConfig;
    }


    private boolean doesCachePathExist(String input) {

            if (new File(input).exists()) {
                return true;

            } else {
                return false;
            }
    }


    /**
     * Appends a newline after every line, so non-empty content always ends with one; an empty file
     * gives an empty string. A missing path throws FileNotFoundException, which getLoginData and
     * getCachedDeviceId catch separately.
     */
    public String readFromFile(String path) throws Exception{
        BufferedReader reader = new BufferedReader(new FileReader(new File(path)));

        // Only the last path segment, such as email.json, is logged.
        String[] splits = path.split("/");
        String trailer = splits[splits.length -1];

        Log.d(TAG, "[READING FORM " + trailer + "]");


        StringBuilder resBuilder = new StringBuilder();

        String line;

        while ((line = reader.readLine()) != null) {
            resBuilder.append(line);
            resBuilder.append("\n");
        }

        Log.d(TAG, "[INPUT " + trailer + "] --> " + resBuilder.length() + " chars");


        reader.close();
        return resBuilder.toString();
    }



    /**
     * Replaces any existing content, since FileWriter truncates. The parent folder must already
     * exist; otherwise the IOException is printed and nothing is stored, so callers rely on
     * globalCacheCreate or cacheCheck having made the folders.
     */
    public void writeToFile(String fileName, String input) {
        try {
            // CREATE FILE AND BUFFER WRITER

            new File(fileName).createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));

            // WRITE DATA

            writer.write(input);

            // CLOSE WRITER

            writer.close();

            String[] splits = fileName.split("/");
            String trailer = splits[splits.length -1];

            // Size is logged in kilobytes from the file length, so 2048 bytes shows as 2.0 KB.
            Log.d(TAG, "[STORING FORM " + trailer + "] output size: " + (((double) new File(fileName).length() / 1024.0) + " KB"));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses file_utils.deleteDirectory, the same helper this class uses for single files such as
     * user_favs.json.
     */
    public void removeFile(String fileName) {
        file_utils.deleteDirectory(new File(fileName));
    }


    private void log(String input) {
        Log.d(TAG, input);
    }

    /**
     * Merges pNetwork into pLocal in four passes: top-level countries, then second-level
     * countries, each first updating matching ids whose revision differs and then adding ids only
     * the network has. Only the second-level pass sets needsUpdate and rewrites the stored
     * revision. pLocal's objects are changed in place.
     */
    public void compareManifesStores(Context pContext, data_manifest_store pLocal, data_manifest_store pNetwork) {

        // CHECK TOP LEVEL REVISIONS

        // NUKE DELTAS

        for (obj_country topLevelCountryLocal : pLocal.getTopLevelManifestCountries()) {
            for (obj_country topLevelCountryNetwork : pNetwork.getTopLevelManifestCountries()) {

                // ITEM MATCHES LOCAL ITEM
                if (topLevelCountryLocal.getCountryId().equals(topLevelCountryNetwork.getCountryId())) {

                    // FIRST LEVEL DIFFERS FROM LOCAL
                    if (!topLevelCountryLocal.getCurrentRev().equals(topLevelCountryNetwork.getCurrentRev())) {
                        // The country folder is deleted before the new data is copied in, so the
                        // old revision's cached images and JSON are gone once the local entry
                        // carries the new revision.
                        nukeCountryCache(pContext, topLevelCountryLocal.getCountryId());

                        topLevelCountryLocal.overwriteObject(topLevelCountryNetwork);
                    }

                }
            }
        }

        // CLEANUP => ADD NEW DATA

        for (obj_country topLevelCountryNetwork : pNetwork.getTopLevelManifestCountries()) {
            if (pLocal.getTopLevelCountryById(topLevelCountryNetwork.getCountryId()) == null) {
                // Adds the network object itself, so pLocal and pNetwork share it afterwards; this
                // runs after the update pass, so an added country is not nuked.
                pLocal.getTopLevelManifestCountries().add(topLevelCountryNetwork);
            }
        }

        // SECOND LEVEL SELECTIVE CHECK AND NUKE

        for (obj_country countryLocal : pLocal.getManifestCountries()) {
            for (obj_country countryNetwork : pNetwork.getManifestCountries()) {
                if (countryLocal.getCountryId().equals(countryNetwork.getCountryId())) {

                    // SECONDA LEVEL REV DIFFERS FROM LOCAL
                    if (!countryLocal.getCurrentRev().equals(countryNetwork.getCurrentRev())) {
                        nukeCountryCache(pContext, countryLocal.getCountryId());

                        countryLocal.overwriteObject(countryNetwork);
                        countryLocal.needsUpdate = true;

                        // The old file is removed first because storeTopLevelRevision keeps an
                        // existing file; the value stored is the revision read back after
                        // overwriteObject.
                        removeTopLevelRevision(countryLocal.getCountryId());
                        storeTopLevelRevision(countryLocal.getCountryId(), countryLocal.getCurrentRev());
                    }

                }
            }
        }

        // CLEANUP => ADD NEW DATA

        for (obj_country countryNetwork : pNetwork.getManifestCountries()) {
            if (pLocal.getCountryById(countryNetwork.getCountryId()) == null) {
                pLocal.getManifestCountries().add(countryNetwork);
            }
        }

        new data_manifest_store();
    }


    /**
     * Returns the array it is given, unchanged.
     */
    private JSONArray check(JSONArray in) throws Exception {
        return in;
    }

}
