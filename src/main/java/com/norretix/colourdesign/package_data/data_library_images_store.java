/*
 * Rebuilds the list of library images from a JSON object whose keys are image ids and whose values
 * describe each image. Every image gets its fields, its paintable areas and its promoted palette
 * colours, which are looked up by id in the colour store held by DataStore, so that store should
 * be filled before this one is built. Objects from the last build are stripped of their callback,
 * palette and inner lists before the main list is emptied. When every image has been added the
 * callback is told with code 3.
 */
package com.norretix.colourdesign.package_data;

import android.util.Log;

import com.norretix.colourdesign.package_network.json_object_wrapper;
import com.norretix.colourdesign.package_objects.container_objs.obj_area;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class data_library_images_store {

    // list representing all current library images
    private LinkedList<obj_library_image> ALL_LIB_IMAGES = new LinkedList<>();


    /**
     * The JSON object's own keys supply image ids, so the "id" field is not read from each entry.
     */
    public void constructFromJson(JSONObject lib_image_json, data_constructed_callback mCallback) throws JSONException {

        // reset and erase all current objects
        // erase inner linked lists
        for(obj_library_image LibImageObj: ALL_LIB_IMAGES){
            // Dropping the callback and palette references and clearing the inner lists leaves
            // nothing from an old image reachable through it, even if other code still holds that
            // object.
            LibImageObj.mCallback = null;
            LibImageObj.mPalette = null;

            LibImageObj.mAreas.clear();
            LibImageObj.mPromoPaletteColours.clear();
        }
        // now erase main list
        ALL_LIB_IMAGES.clear();

        // process lib images json
        Iterator<String> iterator = lib_image_json.keys();
        // Images are appended in the order the JSON object's key iterator yields them.
        while (iterator.hasNext()) {

            // get image json obj
            String lib_image_id = (String) iterator.next();
            // getJSONObject throws JSONException when the value is missing or not an object, which
            // ends the build before the callback fires.
            JSONObject lib_image_obj = lib_image_json.getJSONObject(lib_image_id);

            // create json wrapper
            json_object_wrapper jsonObjectwrapper = new json_object_wrapper(lib_image_obj);

            // create lib_image_obj
            obj_library_image library_image_object = new obj_library_image(
                    lib_image_id,
                    jsonObjectwrapper.getString("title"),
                    jsonObjectwrapper.getString("palette"),
                    jsonObjectwrapper.getString("paletteGroup"),
                    jsonObjectwrapper.getString("productGroup"),
                    jsonObjectwrapper.getString("userImageGroup"),
                    jsonObjectwrapper.getString("LibraryImageGroup"),
                    jsonObjectwrapper.getString("source"),
                    jsonObjectwrapper.getBool("premasked"),
                    jsonObjectwrapper.getString("paintableImagePath"),
                    jsonObjectwrapper.getString("previewImagePath"),
                    jsonObjectwrapper.getString("defaultArea")
            );

            // set light dark flag
            library_image_object.isLight = jsonObjectwrapper.getInteger("isLight") == 1;

            // process areas json and build area objects
            JSONArray ImageAreasJsonArray = jsonObjectwrapper.getJsonArray("areas");
            // Each area node becomes one obj_area; an empty "areas" array leaves the image with no
            // areas.
            for(int i = 0; i < ImageAreasJsonArray.length(); i++){

                JSONObject ImageAreaJsonNode = ImageAreasJsonArray.getJSONObject(i);
                json_object_wrapper jsonAreaNodeWrapper = new json_object_wrapper(ImageAreaJsonNode);
                // The area's palette comes from the image-level "palette" field, not from the area
                // node, so every area of one image shares it.
                obj_area obj = new obj_area(
                        jsonAreaNodeWrapper.getString("name"),
                        jsonObjectwrapper.getString("palette"),
                        jsonAreaNodeWrapper.getString("display_name"),
                        jsonAreaNodeWrapper.getString("parent_idx"),
                        jsonAreaNodeWrapper.getString("starter_colour")
                );
                obj.mAlgX = jsonAreaNodeWrapper.getString("algx");
                library_image_object.addArea(obj);
            }

            // process promoted colours json
            JSONArray PromotedPaletteColourJsonArray = jsonObjectwrapper.getJsonArray("promotedPaletteColours");
            // Each promoted colour entry is a colour id resolved through the colour store, keeping
            // the array's order.
            for(int i = 0; i < PromotedPaletteColourJsonArray.length(); i++) {
                library_image_object.addPromoColour(
                        DataStore.get().getColourStore().getColourById(PromotedPaletteColourJsonArray.getString(i))
                );
            }

            // add new library image object to lib image list
            addLibImage(library_image_object);
        }

        // Logged once per build after all images are in the list.
        Log.e("[ LIB IMAGE STORE ]", "lib store generated");

        // call callback to indicate all lib images objs contructed
        mCallback.constructionComplete( 3 );
    }

    public void addLibImage(obj_library_image library_image_object) {
        // Appends without checking for an existing id, so a repeated id leaves two entries.
        ALL_LIB_IMAGES.add(library_image_object);
    }

    public LinkedList<obj_library_image> getLibImages() {
        return ALL_LIB_IMAGES;
    }

    /**
     * Linear scan that returns the first image whose id equals the given one, or null when none
     * match.
     */
    public obj_library_image getLibImageById(String id){
        for(obj_library_image mLibImage: ALL_LIB_IMAGES){
            if(mLibImage.getId().equals(id)) return mLibImage;
        }

        return null;
    }
}
