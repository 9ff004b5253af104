/*
 * Holds UI strings per language id, loaded from a flat JSON object of key to text, and resolves
 * keys against whichever language is current. buildFromJsonData files the parsed strings under the
 * language id that data_manifest_store reports as current, so that store must have its current
 * language set first. getString then reads only the current map, falling back to a "::!_key_!::"
 * marker for unknown keys, and can swap tag placeholders for caller values using the open and
 * close tags of the current manifest.
 */
package com.norretix.colourdesign.package_data;

import com.norretix.colourdesign.package_globals.global_language_keys;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class data_language_store {

    /**
     * Maps each language id to its own key to text map.
     */
    private HashMap<String, HashMap<String, String>> ALL_LANGUAGEs_STRINGS = new HashMap<>();
    /**
     * Points at one of the maps held in ALL_LANGUAGEs_STRINGS rather than a copy, so both views
     * share entries.
     */
    private HashMap<String, String> CURRENT_LANGUAGE_STRINGS = new HashMap<>();


    /**
     * Only the first callback is used, and only when one is passed, which lets callers skip the
     * notification.
     */
    public void buildFromJsonData(JSONObject lang_strings, data_constructed_callback... callback) throws Exception{

        // reset map
        ALL_LANGUAGEs_STRINGS.clear();

        // load language strings to map
        HashMap<String, String> temp_strings = new HashMap<String, String>();

        // Every key of the JSON object becomes a string entry; there is no nesting.
        Iterator<String> iter = lang_strings.keys();
        while (iter.hasNext()) {

            String sub_json_key = (String) iter.next();
            String sub_json_string = lang_strings.getString(sub_json_key);

            // add string to map
            temp_strings.put(sub_json_key, sub_json_string);
        }


        // The language is added before it is selected, since setCurrentLanguage looks the id up in
        // ALL_LANGUAGEs_STRINGS.
        addLanguage(DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId(), temp_strings);
        setCurrentLanguage(DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId());

        // Code 8 tells the callback which store finished building.
        if(callback.length > 0) callback[0].constructionComplete(8);
    }



    /*
        BASIC INTERFACE FUNCTIONALTY
    */

    public void addLanguage(String id, HashMap<String,String> lang){
        ALL_LANGUAGEs_STRINGS.put(id, lang);
    }

    public void setCurrentLanguage(String id){
        CURRENT_LANGUAGE_STRINGS = ALL_LANGUAGEs_STRINGS.get(id);
    }

    public HashMap<String, String> getCurrentLanguage(){
        return CURRENT_LANGUAGE_STRINGS;
    }

    public HashMap<String, String> getCurrentLanguageId(){
        return CURRENT_LANGUAGE_STRINGS;
    }


    /**
     * Tag values are matched to the key's tag names by position.
     */
    public String getString(global_language_keys key, String...tag_subs){

        String lang_str = CURRENT_LANGUAGE_STRINGS.containsKey(key.getKey()) ?
            CURRENT_LANGUAGE_STRINGS.get(key.getKey()) :
            "::!_"+key.getKey()+"_!::";

        // sub any tag vars
        if(key.getTag() != null){
            int ith_tag = 0;
            for(String tag_key : key.getTag()){

                if(tag_subs.length > ith_tag && tag_subs[ith_tag] != null) {

                    // The tag text is quoted and matched case-insensitively, so if the tags were
                    // "[" and "]", tag "name" with value "Ann" turns both "[name]" and "[NAME]"
                    // into "Ann"; quoteReplacement keeps any "$" or "\" in the value literal.
                    lang_str = lang_str.replaceAll("(?i)" + Pattern.quote(
                            DataStore.get().getManifestStore().getCurrentManifest().getLangOpenTag() +
                                    tag_key +
                                    DataStore.get().getManifestStore().getCurrentManifest().getLangCloseTag()
                            ),
                            Matcher.quoteReplacement(tag_subs[ith_tag])
                    );
                    ith_tag++;
                }
            }
        }

        return lang_str;
    }


    /*
        Returns the string for the given key from the current language,
        or a "::!_key_!::" placeholder if it is missing. No tag substitution is applied.
     */
    public String getString(String key, String...tag_subs){

        String lang_str;

        if(CURRENT_LANGUAGE_STRINGS.containsKey(key)){
            // if the lang string exists then simply return the string
            lang_str = CURRENT_LANGUAGE_STRINGS.get(key);

        } else {
            lang_str = "::!_"+key+"_!::";
        }

        return lang_str;
    }

}
