package com.norretix.colourdesign.package_data;

import android.util.Log;

import com.norretix.colourdesign.package_network.json_object_wrapper;
import com.norretix.colourdesign.package_objects.container_objs.obj_library_image_group;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Library image groups keyed by each group's own "id" field, plus the group the user last tapped.
 */
public class data_library_images_groups_store {

    // set representing all current library image groups
    private HashMap<String, obj_library_image_group> LIB_IMAGE_GROUPS = new HashMap<String, obj_library_image_group>();
    // var representing the current library group (after user has tapped on one)
    private obj_library_image_group CURRENT_GROUP;


    public void buildFromJsonData(JSONObject json_data, data_constructed_callback callback ) throws Exception {

        // clear any existing lib groups before re build, reset/empty all lists
        for (String key : LIB_IMAGE_GROUPS.keySet()) {

            obj_library_image_group library_group_obj = LIB_IMAGE_GROUPS.get(key);
            library_group_obj.mLibraryImages.clear();
        }

        // reset set
        LIB_IMAGE_GROUPS.clear();

        // build the new set in a temp map, then swap it in once complete
        HashMap<String, obj_library_image_group> temp_LIB_IMAGE_GROUPS = new HashMap<String, obj_library_image_group>();

        // create top level json wrapper around json_data so it's accessible as json_object_wrapper
        json_object_wrapper jsonObjectWrapper = new json_object_wrapper(json_data);

        // now request top level [parent_json_obj] (since it will contain unique key for each lib img group)
        // and then read all keys and parse each associated JSONObject. Number of returned and processed
        // images may vary.
        Iterator<String> iter = jsonObjectWrapper.getParentJSONObject().keys();

        // process each and every group json within json_data.
        while (iter.hasNext()) {

            // This outer key is used only for lookup. The map is keyed by the inner "id", so two
            // groups with the same inner id keep only the last one read.
            String json_lib_img_group_id = iter.next();
            json_object_wrapper cur_lib_img_group_wrapper = new json_object_wrapper(jsonObjectWrapper.getJsonObject(json_lib_img_group_id));

            // converte json to linked list
            LinkedList<String> image_lib_group_images_list = new LinkedList<String>();
            JSONArray lib_group_images = cur_lib_img_group_wrapper.getJsonArray("images");
            for(int i = 0; i < lib_group_images.length(); i++){
                image_lib_group_images_list.add( lib_group_images.getString(i) );
            }

            // create new lib_group obj
            obj_library_image_group lib_group = new obj_library_image_group(
                cur_lib_img_group_wrapper.getString("id"),
                cur_lib_img_group_wrapper.getString("title"),
                image_lib_group_images_list
            );

            // add created group to temp map
            temp_LIB_IMAGE_GROUPS.put(lib_group.getId(), lib_group);
        }

        // replace current group set with new temp set
        LIB_IMAGE_GROUPS = temp_LIB_IMAGE_GROUPS;

        Log.e("[ LIB IMAGE GROUPS ]", "construction complete");

        // call callback to indicate all lib images groups objs contructed
        callback.constructionComplete( 4 );
    }


    /**
     * The group is not checked against LIB_IMAGE_GROUPS.
     */
    public void setCurrentGroup(obj_library_image_group image){
        CURRENT_GROUP = image;
    }

    public obj_library_image_group getCurrentGroup(){
        return CURRENT_GROUP;
    }

    public HashMap<String, obj_library_image_group> getLibImageGroups(){
        return LIB_IMAGE_GROUPS;
    }
}
