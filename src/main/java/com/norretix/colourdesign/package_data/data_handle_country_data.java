/*
 * Parses country manifest JSON from the CMS into obj_country and obj_lang objects and saves them
 * to the temp or the main manifest store, chosen by mTemp from the constructor. The top-level
 * handler stores the central country list, records each country's revision, then fires one async
 * getManifest request per top-level country. Replies arrive in networkObjectReturned and collect
 * in returnedObjects. data_sort_child_data_for_handling flattens the successful ones into one
 * array. The mid-level handler calls the it_done saved by the top-level handler, so the top-level
 * handler must run first on the same instance.
 */
package com.norretix.colourdesign.package_data;

import android.util.Log;

import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.group_async_callback;
import com.norretix.colourdesign.package_network.http_async_group;
import com.norretix.colourdesign.package_network.it_done;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.container_objs.obj_lang;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class data_handle_country_data implements network_callback {

    /**
     * Set only in data_handle_top_level_country_data and invoked at the end of
     * data_handle_mid_level_country_data.
     */
    private it_done mCallback;
    /**
     * Child manifest replies in arrival order; this class never clears it, so repeated fetches on
     * one instance accumulate.
     */
    private ArrayList<JSONObject> returnedObjects;
    /**
     * Picks the temp or main manifest store for every write, and for the country list read when
     * fetching child manifests.
     */
    private boolean mTemp;

    /**
     * With no arguments the main stores are used; only the first value is read.
     */
    public data_handle_country_data(boolean... params) {
        returnedObjects = new ArrayList<>();
        mTemp = false;

        if(params.length>0){
            mTemp  = params[0];
        }
    }

    /**
     * Each entry needs every key read below, or getString or getInt throws JSONException and
     * nothing is stored. Revisions of entries parsed before the failing one are already saved in
     * the cache manager, which is updated in temp mode too.
     */
    public void data_handle_top_level_country_data(JSONArray countries, it_done callback,group_async_callback group_object) throws JSONException{

        mCallback = callback;
        LinkedList<obj_country> list = new LinkedList<>();

        for (int i = 0; i < countries.length(); i++) {
            JSONObject inner_data = countries.getJSONObject(i);

            obj_country country = new obj_country();

            country.updateCountryVars(inner_data.getString("name"), inner_data.getString("countryid"));
            country.updateIds(inner_data.getInt("sort_id"), inner_data.getInt("child_id"), inner_data.getInt("defaultlang"));
            country.updateServerVars(inner_data.getString("server_name"), inner_data.getString("url"), inner_data.getString("ipaddress"),
                    inner_data.getString("ipmask"), inner_data.getString("fromemail_enduser"));
            country.updateTimeVars(inner_data.getString("modified"), inner_data.getString("synced"), inner_data.getString("rev_synced"), inner_data.getInt("modified_unix"), inner_data.getInt("synced_unix"));
            DataStore.get().getCacheManager().storeTopLevelRevision(inner_data.getString("countryid"), inner_data.getString("rev_synced"));

            // The first two brand flags are always false here; the three promote flags come from
            // "brandflags".
            country.updateBrandFlags(false, false, inner_data.getJSONObject("brandflags").getBoolean("promote_ios_app_on_shared_images"), inner_data.getJSONObject("brandflags").getBoolean("promote_android_app_on_shared_images"),
                    inner_data.getJSONObject("brandflags").getBoolean("promote_web_version_on_shared_images"));
            country.updateFlags(inner_data.getJSONObject("flags").getBoolean("enabled"), inner_data.getJSONObject("flags").getBoolean("public"));
            list.add(country);
        }

        if(mTemp){
            DataStore.get().getTempManifestStore().setTopLevelManifestCountries(list);
        }else{
            DataStore.get().getManifestStore().setTopLevelManifestCountries(list);
        }


        // Runs after the list is stored, because the child fetch reads the list back from the
        // store; the log below prints once the tasks are fired, not when they finish.
        data_handle_fetching_child_countries(group_object);

        Log.d("[ COUNTRY DATA ]", "Top-Level (CENTRAL) Manifest Constructed");
    }

    /**
     * Unlike the top level, sort id is -1 and the server URL is empty. Help line, privacy URL,
     * magic flags and the product wizard image path are set only when their keys are present.
     * Language tags, the product wizard flag and the language list are required.
     */
    public void data_handle_mid_level_country_data(JSONArray countries) throws JSONException{
        LinkedList<obj_country> list = new LinkedList<>();
        obj_country country = new obj_country();

        for (int i = 0; i < countries.length(); i++) {
            JSONObject inner_data = countries.getJSONObject(i);
            country = new obj_country();
            country.updateCountryVars(inner_data.getString("name"), inner_data.getString("countryid"));
            country.updateIds(-1, inner_data.getInt("child_id"), inner_data.getInt("defaultlang"));
            country.updateServerVars(inner_data.getString("server_name"), "", inner_data.getString("ipaddress"),
                    inner_data.getString("ipmask"), inner_data.getString("fromemail_enduser"));
            country.updateTimeVars(inner_data.getString("modified"), inner_data.getString("synced"), inner_data.getString("rev_synced"), inner_data.getInt("modified_unix"), inner_data.getInt("synced_unix"));

            if (inner_data.has("help_line_number")) {
                country.setHelpLine(inner_data.getString("help_line_number"));
            }
            if (inner_data.has("privacy_url")) {
                country.setPrivacyUrl(inner_data.getString("privacy_url"));
            }
            if (inner_data.has("userColoring_int_magic_enabled")) {
                // An int of 1 means enabled and any other value means disabled; once the int key
                // is present, the ext key is required too.
                country.setMagicFlags(inner_data.getInt("userColoring_int_magic_enabled") == 1,
                        inner_data.getInt("userColoring_ext_magic_enabled") == 1);
            }

            country.updateBrandFlags(false, false, inner_data.getJSONObject("brandflags").getBoolean("promote_ios_app_on_shared_images"), inner_data.getJSONObject("brandflags").getBoolean("promote_android_app_on_shared_images"),
                    inner_data.getJSONObject("brandflags").getBoolean("promote_web_version_on_shared_images"),inner_data.getJSONObject("brandflags").getBoolean("product_wizard_enabled"));

            if(inner_data.has("has_product_wizard_image") && inner_data.getBoolean("has_product_wizard_image")) {
                country.mProdwizardPath = inner_data.getString("product_wizard_image_path");
            }

            country.updateFlags(inner_data.getJSONObject("flags").getBoolean("enabled"), inner_data.getJSONObject("flags").getBoolean("public"));

            country.updateLangTags(inner_data.getString("lang_string_tag_open"), inner_data.getString("lang_string_tag_close"));

            country.updateAvailableLanguages(data_handle_country_langs(inner_data.getJSONArray("langs")));


            list.add(country);
        }
        if(mTemp){
            DataStore.get().getTempManifestStore().setManifestCountries(list);
        }else {
            DataStore.get().getManifestStore().setManifestCountries(list);

            // Main mode only: with a loaded startup config, the current manifest is set to the
            // country with the config's countryId.
            if(DataStore.get().getCacheManager().getStartupConfig().loaded){
                /** RESTORE THE COUNTRY SAVED IN THE STARTUP CONFIG **/
                DataStore.get().getManifestStore().setCurrentManifest(DataStore.get().getManifestStore().getCountryById(DataStore.get().getCacheManager().getStartupConfig().countryId));
            }
        }
        // mCallback is null unless the top-level handler ran on this instance first, and then this
        // call throws NullPointerException.
        mCallback.it_done();

        Log.d("[ COUNTRY DATA ]", "Mid-Level (MAIN) Manifest Constructed");
    }

    /**
     * Stores a raw LinkedList of dual_container(header, continue) pairs, one for each string
     * entry, in input order.
     */
    public void data_handle_country_strings(JSONArray strings) throws JSONException{

        LinkedList list = new LinkedList<>();

        for (int i = 0; i < strings.length(); i++) {
            JSONObject string = strings.getJSONObject(i);
            list.add(new dual_container(string.getString("header"),string.getString("continue")));
        }

        if(mTemp){
            DataStore.get().getTempManifestStore().setTopLevelManifestStrings(list);
        }else{
            DataStore.get().getManifestStore().setTopLevelManifestStrings(list);
        }
        
    }

    /**
     * Builds one http_async_group reporting to group_object, adds one getManifest task per
     * top-level country keyed by its country id, then fires them together. Replies reach this
     * object's networkObjectReturned with unique 1.
     */
    public void data_handle_fetching_child_countries(group_async_callback group_object){

        http_async_group facebook_sign_in_async_group = new http_async_group(0,group_object);

        for ( obj_country country : (mTemp ? DataStore.get().getTempManifestStore().getTopLevelManifestCountries() : DataStore.get().getManifestStore().getTopLevelManifestCountries()) ) {
            cms_calls.networkAsyncUniversal net = new cms_calls.networkAsyncUniversal(0,false,false,false);

            String base_string,parameters,cacheLocation;

            // Appends "/api.php" unless the URL already contains it, so a URL ending "/v1" becomes
            // "/v1/api.php".
            base_string = country.getServerUrl().contains("/api.php")?country.getServerUrl():country.getServerUrl()+"/api.php";
            parameters = "cmd=getManifest&c=" + country.getCountryId();
            cacheLocation = DataStore.get().getCacheManager().startupCachePath+"child_manifest_"+country.getCountryId()+".json";

            // The holders carry the URL and parameters, this object with unique 1, and
            // child_manifest_<id>.json in startupCachePath with a flag that is true when no
            // network is available.
            dual_container[] holders = {new dual_container(base_string,parameters),new dual_container(this,Integer.valueOf(1)),new dual_container(cacheLocation, Boolean.valueOf(!DataStore.get().isNetworkAvailable()))};
            facebook_sign_in_async_group.addTask(""+country.getCountryId(),net,holders);
        }

        facebook_sign_in_async_group.fireTasks();
    }

    /**
     * Builds one obj_lang per entry; every key read is required, and a missing one throws
     * JSONException for the whole list.
     */
    private LinkedList<obj_lang> data_handle_country_langs(JSONArray langs) throws JSONException {
        LinkedList<obj_lang> lang_objects = new LinkedList<>();

        for (int k = 0; k < langs.length(); k++) {
            obj_lang lang = new obj_lang();
            JSONObject inner_lang = langs.getJSONObject(k);
            lang.setLanguageId(inner_lang.getString("langid"));
            lang.setLanguageName(inner_lang.getString("name"));
            lang.setChooseLanguageString(inner_lang.getString("string_choose_a_language"));
            lang.setChooseLanguageContinueString(inner_lang.getString("string_choose_a_language_continue"));
            lang.setVisible(inner_lang.getJSONObject("flags").getBoolean("visible"));
            lang.setEmbedFont(inner_lang.getJSONObject("flags").getBoolean("embed_font"));
            lang.setRTL(inner_lang.getBoolean("is_rtl"));
            lang.setIosLocale(inner_lang.getJSONObject("locale").getString("ios"));
            lang.setAosLocale(inner_lang.getJSONObject("locale").getString("android"));
            lang.setFacebookLocale(inner_lang.getJSONObject("locale").getString("facebook"));
            lang.setTwitterLocale(inner_lang.getJSONObject("locale").getString("twitter"));
            lang_objects.add(lang);
        }
        return lang_objects;
    }

    /**
     * For each stored reply, walks its "data" array and keeps the inner "data" object of entries
     * whose "status" is true. For example, two replies each holding one true and one false entry
     * give two objects.
     */
    public JSONArray data_sort_child_data_for_handling() throws JSONException{

        JSONArray child_objects = new JSONArray();

        for(JSONObject returned : returnedObjects){
            JSONArray returnArray = returned.getJSONArray("data");

            for(int k = 0;k<returnArray.length();k++){
                JSONObject innerOBJ = returnArray.getJSONObject(k);
                if(innerOBJ.getBoolean("status")) {
                    child_objects.put(innerOBJ.getJSONObject("data"));
                }
            }
        }

        return child_objects;
    }

    /**
     * Only identifier 0 with unique 1 is kept, matching the holder set in
     * data_handle_fetching_child_countries; the object is cast to JSONObject.
     */
    @Override
    public void networkObjectReturned(int unique, Object object, int identifier) {
        if (identifier == 0) {
            JSONObject returnedData = (JSONObject) object;
            switch (unique) {
                case 1:
                    returnedObjects.add(returnedData);
                    break;
            }
        }
    }

    /**
     * Errors are only logged with the unique as tag; nothing goes into returnedObjects, so that
     * reply is absent from the sorted data.
     */
    @Override
    public void networkError(int unique, String error) {
        Log.e("" + unique, error);
    }

    @Override
    public void errorCodeReturned(network_error_codes network_error_code, network_activity_requester activity) {

    }
}
