/*
 * Keeps manifest state: the top-level countries, the full country list, a list of top-level string
 * pairs, and the currently chosen manifest, top-level manifest and language. Values are set from
 * outside through plain setters and read back unchanged; the language store keys its strings by
 * the current language's id and reads tag delimiters from the current manifest. Each lookup by id
 * or sort id scans its list and returns the first match, or null when nothing matches.
 */
package com.norretix.colourdesign.package_data;

import com.norretix.colourdesign.package_objects.container_objs.obj_country;
import com.norretix.colourdesign.package_objects.container_objs.obj_lang;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;

import java.util.LinkedList;

public class data_manifest_store {


    /**
     * Searched by getTopLevelCountryBySortId and getTopLevelCountryById.
     */
    private LinkedList<obj_country> TOP_LEVEL_MANIFEST_COUNTRIES = new LinkedList<obj_country>();
    /**
     * Searched only by getCountryById, kept apart from the top-level list.
     */
    private LinkedList<obj_country> MANIFEST_COUNTRIES = new LinkedList<>();
    private LinkedList<dual_container<String, String>> TOP_LEVEL_MANIFEST_STRINGS = new LinkedList<dual_container<String, String>>();
    /**
     * Stays null until setCurrentManifest is called, so readers that use it need a setter call
     * first.
     */
    private obj_country CURRENT_MANIFEST;
    private obj_country CURRENT_TOP_MANIFEST;
    private obj_lang CURRENT_LANGUAGE;


    /**
     * These setters keep the caller's list itself, so later changes the caller makes to that list
     * show here too.
     */
    public void setTopLevelManifestCountries(LinkedList<obj_country> top_level_manifest_countries){ TOP_LEVEL_MANIFEST_COUNTRIES = top_level_manifest_countries; }
    public void setManifestCountries(LinkedList<obj_country> manifest_countries){ MANIFEST_COUNTRIES = manifest_countries; }
    public void setTopLevelManifestStrings(LinkedList<dual_container<String,String>> strings){ TOP_LEVEL_MANIFEST_STRINGS = strings; }
    public void setCurrentManifest(obj_country current_manifest){ CURRENT_MANIFEST = current_manifest;}
    public void setCurrentTopManifest(obj_country current_top_manifest){ CURRENT_TOP_MANIFEST = current_top_manifest;}
    public void setCurrentLanguage(obj_lang manifesto){CURRENT_LANGUAGE = manifesto;}


    public LinkedList<obj_country> getTopLevelManifestCountries(){ return TOP_LEVEL_MANIFEST_COUNTRIES; }
    public LinkedList<dual_container<String, String>> getTopLevelManifestStrings(){ return TOP_LEVEL_MANIFEST_STRINGS; }
    /**
     * Matches on sort id with ==, returning the first country whose sort id is equal.
     */
    public obj_country getTopLevelCountryBySortId(int sort_id){

        for(obj_country country_obj : TOP_LEVEL_MANIFEST_COUNTRIES){
            if(country_obj.getSortId() ==  sort_id) return country_obj;
        }

        return null;
    }

    /**
     * Compares ids with equals on each stored country's id, so a null country_id yields null
     * rather than an exception.
     */
    public obj_country getCountryById(String country_id){

        for(obj_country country_obj : MANIFEST_COUNTRIES){
            if(country_obj.getCountryId().equals(country_id)) return country_obj;
        }

        return null;
    }

    public obj_country getTopLevelCountryById(String country_id){

        for(obj_country country_obj : TOP_LEVEL_MANIFEST_COUNTRIES){
            if(country_obj.getCountryId().equals(country_id)) return country_obj;
        }

        return null;
    }

    public obj_country getCurrentManifest(){ return CURRENT_MANIFEST; }
    public obj_country getCurrentTopManifest(){ return CURRENT_TOP_MANIFEST; }
    public LinkedList<obj_country> getManifestCountries() { return MANIFEST_COUNTRIES; }
    public obj_lang getCurrentLanguage(){ return CURRENT_LANGUAGE; }

    public void updateStoreFromTemp(data_manifest_store temp_store){

        for(obj_country cur_manifest_node : TOP_LEVEL_MANIFEST_COUNTRIES){
        }
    }

}
