/*
 * Keeps the list of palettes built from a JSON bundle and links them to colours and to each other.
 * buildFromJsonData first creates each palette holding only id lists. setPalleteList then swaps in
 * the new list and resolves those ids into objects: colours from the colour store, nested palettes
 * from this list, and each colour's interior and exterior parent palettes. It then starts a
 * network fetch of palette groups with this store as the callback, and networkObjectReturned
 * passes the returned JSON to the palette group store. The colour store must be filled before a
 * build, since links are made only against colours it already holds.
 */
package com.norretix.colourdesign.package_data;

import android.util.Log;

import com.norretix.colourdesign.package_network.cms_calls;
import com.norretix.colourdesign.package_network.network_activity_requester;
import com.norretix.colourdesign.package_network.network_callback;
import com.norretix.colourdesign.package_network.network_error_codes;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;
import com.norretix.colourdesign.package_objects.container_objs.obj_palette;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_palette_store implements network_callback{
    private LinkedList<obj_palette> PALETTE_LIST;
    public obj_palette mLastPressed = null;

    public data_palette_store(){
        PALETTE_LIST = new LinkedList<>();
    }

    /**
     * Replaces the palette list from a JSON object whose values are palettes; the keys themselves
     * are not used. Of the optional callbacks only the first is notified, with key 6, after the
     * new list is in place.
     */
    public void buildFromJsonData(JSONObject data, data_constructed_callback... callback) throws Exception {

        // cleanup
        for(obj_palette p : PALETTE_LIST){
            p.mColours.clear();
            p.mPalettes.clear();
            p.mProducts.clear();
            p.mAssociatedImage=null;
        }

        PALETTE_LIST.clear();

        LinkedList<obj_palette> temp_list = new LinkedList<>();

        int badges=0;

        Iterator<String> itr = data.keys();
        while(itr.hasNext()){
            JSONObject palette = data.getJSONObject(itr.next());

            obj_palette p = new obj_palette(palette.getString("id"),
                    palette.getString("title"),
                    palette.getString("type"),
                    palette.getString("changebadge"));

            // find and create the display type
            if(palette.has("display_type")){
                // An unknown display type falls back to 0, the same as swatch_8. If the key is
                // absent, mDisplayType keeps whatever value obj_palette starts with.
                switch(palette.getString("display_type")){
                    case "swatch_8":
                        p.mDisplayType = 0;
                        break;
                    case "swatch_16":
                        p.mDisplayType = 1;
                        break;
                    case "chips_5":
                        p.mDisplayType = 2;
                        break;
                    case "chips_10":
                        p.mDisplayType = 3;
                        break;
                    default:
                        p.mDisplayType = 0;
                }
            }



            if(p.mChangeBadge.equals("1")){
                badges++;
            }

            JSONArray colour_array = new JSONArray();
            if(palette.has("colours")){
                colour_array = palette.getJSONArray("colours");
            }

            JSONArray palette_array = new JSONArray();
            if(palette.has("palettes")){
                palette_array = palette.getJSONArray("palettes");
            }

            JSONArray products_array = new JSONArray();
            if(palette.has("relatedProducts")){
                products_array = palette.getJSONArray("relatedProducts");
            }

            if(palette.has("assigned_img")){
                if(!palette.getString("assigned_img").equals("")){
                    // attach prev assigned image

                    p.mAssocImageId = palette.getString("assigned_img");
                }
            }

            LinkedList<String> colour_ids = new LinkedList<String>();
            LinkedList<String> palette_ids = new LinkedList<String>();
            LinkedList<String> product_ids = new LinkedList<String>();

            for(int i=0; i< colour_array.length(); i++){
                colour_ids.add(colour_array.getString(i));
            }

            for(int i=0; i< palette_array.length(); i++){
                palette_ids.add(palette_array.getString(i));
            }

            for(int i=0; i< products_array.length(); i++){
                product_ids.add(products_array.getString(i));
            }

            p.mColourIds = colour_ids;
            p.mPaletteIds = palette_ids;
            p.mProductIds = product_ids;

            temp_list.add(p);

        }

        // The shared badge count is written only when it is nonzero, so a bundle with no flagged
        // palettes leaves the previous count in place.
        if(badges!=0){
            // update the store with the badge count
            DataStore.get().mColoursBadgeCount.mCount=badges;
        }

        setPalleteList(temp_list);

        if(callback.length>0){
            callback[0].constructionComplete(6);
        }
    }

    public LinkedList<obj_palette> getPalettes() {
        return PALETTE_LIST;
    }

    /**
     * Linear search that returns the first palette with a matching id, or null if none matches.
     */
    public obj_palette getPaletteById(String id){
        for(obj_palette p : PALETTE_LIST){
            if(p.getId().equals(id)){
                return p;
            }
        }
        return null;
    }

    /**
     * PALETTE_LIST is assigned before any ids are resolved, so getPaletteById searches the new
     * list and a palette can refer to one that appears later in it. Id lists on palettes and
     * colours are cleared once resolved. As a result, colours gain parent links on a later rebuild
     * only if their id lists have been refilled.
     */
    private void setPalleteList(LinkedList<obj_palette> inputList){
        PALETTE_LIST = inputList;

        for (obj_palette palette : inputList) {
            for(String colourId : palette.getColourIds()){
                palette.mColours.add(DataStore.get().getColourStore().getColourById(colourId));
            }
            palette.mColourIds.clear();

            for(String id : palette.getPaletteIds()){
                palette.addPalette(getPaletteById(id));
            }
            palette.mPaletteIds.clear();
        }

        // loop through all colours and assign parent palettes
        for (Map.Entry<String, obj_colour> entry : DataStore.get().getColourStore().getColours().entrySet()) {
            obj_colour c = entry.getValue();

            for(String interior_id : c.mInteriorParentPaletteIds){
                obj_palette t = getPaletteById(interior_id);
                // A parent id with no matching palette is dropped instead of being added as null.
                if(t!=null){
                    c.mInteriorParentPalettes.add(t);
                }
            }
            c.mInteriorParentPaletteIds.clear();

            for(String exterior_id : c.mExteriorParentPaletteIds){
               obj_palette t =  getPaletteById(exterior_id);
                if(t!=null){
                    c.mExteriorParentPalettes.add(t);
                }

            }
            c.mExteriorParentPaletteIds.clear();


        }
        Log.e("[ PALETTE STORE ]","palette list generated");

        // Fetches the palette groups bundle for the current language and reports back to this
        // store under key 4. The cache file is named by the current country id.
        cms_calls.networkAsyncUniversal task = new cms_calls.networkAsyncUniversal(0);
        task.execute(
                new dual_container<String,String>(DataStore.get().getManifestStore().getCurrentTopManifest().getServerUrl()+"/api.php","cmd=getJsonDataBundle&file=paletteGroups&lang_id="+DataStore.get().getManifestStore().getCurrentLanguage().getLanguageId()),
                new dual_container<network_callback,Integer>(this,4),
                new dual_container<String,Boolean>(DataStore.get().getCacheManager().jsonCachePath+"palette_groups_"+DataStore.get().getManifestStore().getCurrentManifest().getCountryId()+".json",true)
        );
    }

    @Override
    public void networkError(int key, String error) {
    }

    @Override
    public void errorCodeReturned(network_error_codes errorCode, network_activity_requester callback) {
    }

    @Override
    public void networkObjectReturned(int key, Object obj, int size) {
        // The result is cast to JSONObject. A cast or parse failure is swallowed without any error
        // being reported.
        try{
            DataStore.get().getPaletteGroupStore().constructFromJsonData((JSONObject)obj);
        }catch(Exception ex){

        }
    }
}
