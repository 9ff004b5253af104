/*
 * Saves the country, language and revision as a three-key JSON object to config.json under the
 * cache manager's startup path, taken from the shared DataStore instance.
 */
package com.norretix.colourdesign.package_cache.package_store_form;

import com.norretix.colourdesign.package_data.DataStore;

import org.json.JSONObject;

public class store_form {

    private static final String TAG = "[ CACHE MANAGER ]";

    public static void storeConfig(String country, String language, String rev) throws Exception {
        JSONObject data = new JSONObject();
        data.put("country_id", country);
        data.put("language_id", language);
        data.put("revision", rev);
        // The file name is joined straight onto startupCachePath with no separator added, and any
        // write failure propagates to the caller as the declared Exception.
        DataStore.get().getCacheManager().writeToFile(DataStore.get().getCacheManager().startupCachePath + "config.json", data.toString());
    }
}
