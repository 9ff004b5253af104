/*
 * Tests drive the running app through taps to check two things. A finish chosen for a painted wall
 * of a saved project stays in the shopping list, both in the cached JSON file and after a
 * relaunch. Completing a project while the server is stopped hides the loader and leaves the
 * project incomplete. Both tests reuse the static helper that paints, saves and picks the finish.
 */
package com.norretix.colourdesign;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_utils.file_utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class shopping_list_test extends running_app
{
    // A wall of an own photo painted and saved as the new project "Lounge", then Silk Emulsion chosen for it in the
    // shopping list
    static void choose_silk_for_a_painted_wall(running_app app) throws Exception
    {
        paint_photo_test.paint_wall_of_gallery_photo(app.p);
        paint_photo_test.save_as_new_project(app.p);
        assertTrue(app.p.texts().containsAll(Arrays.asList("Lounge", "Back wall", "Complete project")));   // the saved project
        app.p.back();

        app.open_menu("menu_shopping_clickbox");
        // Confirms the list starts without the product, so its later presence shows the taps below
        // added it.
        assertFalse(app.p.texts().contains("Silk Emulsion"));
        app.p.tap("Choose finish");
        app.p.tap("Walls");
        app.p.tap("Silk");
        app.p.tap("Silk Emulsion");
    }

    @Test
    public void product_chosen_for_a_painted_area_is_kept_in_the_shopping_list() throws Exception
    {
        start_in_uk();
        choose_silk_for_a_painted_wall(this);
        assertTrue(p.texts().contains("Silk Emulsion"));
        // Reads the cache file directly to check the choice was written to storage, with exactly
        // one item holding product id "1".
        JSONArray items = new JSONObject(file_utils.readFromFile(DataStore.get().getCacheManager().jsonCachePath + "shopping_list.json")).getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("1", items.getJSONObject(0).getString("product_id"));

        // Closing and relaunching checks that the list is reloaded from storage rather than kept
        // in memory.
        p.close();
        p.launch();
        open_menu("menu_shopping_clickbox");
        assertTrue(p.texts().contains("Silk Emulsion"));
    }

    @Test
    public void completing_a_project_that_the_server_cannot_update_hides_the_loader_and_leaves_it_open() throws Exception
    {
        start_in_uk();
        log_in("test@example.com", "password1");
        p.tap("OK");
        choose_silk_for_a_painted_wall(this);
        p.tap("share_button");
        // Stopping the server before tapping makes the completion update fail.
        server.stop();
        p.tap("Complete project");
        assertFalse(DataStore.get().mNavCenter.loaderShowing());
        // A full value of 0 shows the first project was not marked complete.
        assertEquals(0, DataStore.get().getProjectStore().mProjects.get(0).mComplete.full);
    }
}
