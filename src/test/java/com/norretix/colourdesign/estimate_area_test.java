/*
 * Saves a coloured floor as a new project as an anonymous user, enters an area estimate and checks
 * that it is still there after a relaunch, scrolling the project details list to find each text.
 */
package com.norretix.colourdesign;

import android.widget.ListView;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertTrue;

public class estimate_area_test extends running_app
{
    private void assert_shown(String text)
    {
        List<String> shown = p.texts();
        assertTrue(text + " in " + shown, shown.contains(text));
    }

    // A finger's swipe up the project details list, half a screen at a time, until the text shows
    private void scroll_to(String text) throws Exception
    {
        ListView list = (ListView) p.find("main_list");
        // At most ten half-screen scrolls; if the text is still not shown, assert_shown fails and
        // lists the texts that are shown.
        for (int i = 0; i < 10 && !p.texts().contains(text); i++)
        {
            list.scrollListBy(list.getHeight() / 2);
            p.idle();
        }
        assert_shown(text);
    }

    @Test
    public void anonymous_user_estimates_an_area_and_the_estimate_is_kept_on_the_phone() throws Exception
    {
        start_in_uk();
        colourise_test.save_floor_as_new_project(p);

        scroll_to("Calculate");
        p.tap("Calculate");
        p.type("estimate_width", "4");
        // With a comma decimal, 4 × 2,5 gives "10,00 m²" with a comma, while the reopened form
        // shows the stored height as "2.5" with a point.
        p.type("estimate_height", "2,5");
        p.tap("estimate_save");
        scroll_to("10,00 m²");

        p.close();
        p.launch();
        open_menu("My projects");
        p.tap("image_view");
        scroll_to("10,00 m²");
        p.tap("Calculate");
        assert_shown("2.5");
    }
}
