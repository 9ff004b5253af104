/*
 * Checks saving a coloured library image as a project in three cases. An anonymous user's project
 * must still be listed after a restart. A logged-in user's project must be readable back through
 * the local CMS API. A project must move from having no product, through a chosen finish and
 * dealer, to completed. Each test builds its project through colourise_test's floor-saving path,
 * via save_as_new_project.
 */
package com.norretix.colourdesign;

import com.norretix.colourdesign.package_data.DataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import start.app_start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class projects_test extends running_app
{
    /**
     * The failure message carries the full list of shown texts, so a missing one is easy to spot.
     */
    private void assert_shown(String... texts)
    {
        List<String> shown = p.texts();
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
    }

    // Colours the floor of a library image, saves it as a new project, which opens, then goes back to My projects
    private void save_as_new_project() throws Exception
    {
        colourise_test.save_floor_as_new_project(p);
        assert_shown("Front room", "Soft floor", "CD-103");
        // Going back from the opened project must land on My projects, with the new project
        // listed.
        p.back();
        assert_shown("My projects", "Front room", "Soft floor");
    }

    @Test
    public void anonymous_user_saves_a_coloured_image_as_a_project_kept_on_the_phone() throws Exception
    {
        start_in_uk();
        save_as_new_project();

        // Closing and launching again restarts the app; the test expects the project and its image
        // to be listed again afterwards.
        p.close();
        p.launch();
        open_menu("My projects");
        assert_shown("Front room", "Soft floor");
        p.tap("image_view");
        assert_shown("Soft floor", "CD-103");
    }

    @Test
    public void logged_in_user_saves_a_coloured_image_as_a_project_kept_by_the_server() throws Exception
    {
        start_in_uk();
        log_in("test@example.com", "password1");
        p.tap("OK");
        save_as_new_project();

        // getData() gives user id, session key and session token in that order, which fills u,
        // l_key and l_token. cms_server.session accepts the call only when the key maps to that
        // token and user.
        String[] session = DataStore.get().getUserSession().getData();
        // The server puts the command's result into data[0]. stub=1 makes out_project leave out
        // masks and image blobs, which this test does not need.
        JSONArray projects = post("cmd=projectGetAllDetails&stub=1&u=" + session[0] + "&l_key=" + session[1] + "&l_token=" + session[2])
                .getJSONArray("data").getJSONObject(0).getJSONArray("projects");
        assertEquals(1, projects.length());
        assertEquals("Front room", projects.getJSONObject(0).getString("title"));
        JSONObject image = projects.getJSONObject(0).getJSONArray("images").getJSONObject(0);
        assertEquals("Soft floor", image.getString("title"));
        // The second stored area of the first image must carry colour id "3".
        assertEquals("3", image.getJSONObject("imageData").getJSONArray("areas").getJSONObject(1).getString("colourid"));
    }

    // Opens the saved project from My projects, at the top of its details
    private void open_project() throws Exception
    {
        p.tap("image_view");
        // Dragging down from y 100 to 450 scrolls the project details back to their top.
        p.drag("main_list", 100, 100, 100, 450);
    }

    @Test
    public void project_takes_a_dealer_once_it_has_a_finish_and_is_completed_after_its_list_is_sent() throws Exception
    {
        start_in_uk();
        save_as_new_project();
        open_project();
        // Without a product, the dealer icon must show a notice instead of the dealer choice.
        p.tap("ic_dealer");
        assert_shown("Add a product before choosing a dealer.");
        p.back();
        p.tap("shop_cart");
        // A finish is chosen through the cart with the same Ceilings and Matt answers the product
        // finder uses in products_test.
        p.tap("Choose finish");
        p.tap("Ceilings");
        p.tap("Matt");
        p.tap("Matt Ceiling White");
        p.back();
        open_project();
        p.tap("ic_dealer");
        p.tap("main_screen_additional_button");
        p.tap("Colour Centre Camden");
        p.tap("add_to_project");
        // Four upward drags scroll the project details down to where the selected dealer is shown.
        for (int i = 0; i < 4; i++)
            p.drag("main_list", 100, 450, 100, 10);
        assert_shown("Selected dealer", "Colour Centre Camden");

        p.tap("Send list");
        // Three drags bring the end of the shopping list, with its Share control, into view.
        for (int i = 0; i < 3; i++)
            p.drag("shopping_list_listview", 100, 300, 100, 10);
        p.tap("Share");
        p.tap("Complete project");
        p.close();
        p.launch();
        // After a restart, the first stored project must have the full flag of its complete stage
        // set to 1.
        assertEquals(1, DataStore.get().getProjectStore().mProjects.get(0).mComplete.full);
    }

    /**
     * Sends the body as raw form text, without url-encoding, which cms_server.parse reads as it
     * is. setDoOutput makes HttpURLConnection send a POST. The whole reply is read as UTF-8 and
     * parsed as one JSON object.
     */
    private static JSONObject post(String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + app_start.PORT + "/api.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream())
        {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
