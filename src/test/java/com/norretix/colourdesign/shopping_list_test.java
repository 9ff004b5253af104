package com.norretix.colourdesign;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_utils.file_utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class shopping_list_test extends running_app
{
    @Test
    public void product_chosen_for_a_painted_area_is_kept_in_the_shopping_list() throws Exception
    {
        start_in_uk();
        paint_photo_test.paint_wall_of_gallery_photo(p);
        p.tap("button_save");
        p.tap("new_button");
        p.type("project_name_input", "Lounge");
        p.type("image_name_input", "Back wall");
        p.tap("save_confirm_button");

        open_menu("menu_shopping_clickbox");
        assertFalse(p.texts().contains("Silk Emulsion"));
        p.tap("Choose finish");
        p.tap("Walls");
        p.tap("Silk");
        p.tap("Silk Emulsion");
        assertTrue(p.texts().contains("Silk Emulsion"));
        JSONArray items = new JSONObject(file_utils.readFromFile(DataStore.get().getCacheManager().jsonCachePath + "shopping_list.json")).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("1", items.getJSONObject(0).getString("product_id"));

        p.close();
        p.launch();
        open_menu("menu_shopping_clickbox");
        assertTrue(p.texts().contains("Silk Emulsion"));
    }
}
