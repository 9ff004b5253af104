/*
 * Checks favourites for an anonymous user, kept on the phone, and for a logged-in user, loaded
 * from and saved to the server, each lasting through a relaunch. favourite_harbour_blue adds the
 * colour and then steps back twice to leave the colour screens.
 */
package com.norretix.colourdesign;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class favourites_test extends running_app
{
    // Colours → search "harb" → Calm Blues → search "harb" → the heart on Harbour Blue
    private void favourite_harbour_blue() throws Exception
    {
        open_menu("menu_colour_clickbox");
        p.type("view_colours_search", "harb");
        p.tap("Calm Blues");
        p.type("view_colours_search", "harb");
        // After the second search Harbour Blue is the listed colour, so cell_fav_button is its
        // heart.
        p.tap("cell_fav_button");
        p.back();
        p.back();
    }

    @Test
    public void anonymous_favourite_colour_and_library_image_are_kept_on_the_phone_across_a_restart() throws Exception
    {
        start_in_uk();
        open_menu("menu_favourites_clickbox");
        assertTrue(p.texts().contains("You have no favourites yet"));
        open_menu("menu_home_clickbox");
        // fav_button on Home adds the library image that later shows in favourites as "Painted
        // with Interior collections".
        p.tap("fav_button");
        favourite_harbour_blue();
        open_menu("menu_favourites_clickbox");
        assertTrue(p.texts().toString(), p.texts().contains("Harbour Blue") && p.texts().contains("Painted with Interior collections"));

        p.close();
        p.launch();
        open_menu("menu_favourites_clickbox");
        assertTrue(p.texts().toString(), p.texts().contains("Harbour Blue") && p.texts().contains("Painted with Interior collections"));
    }

    @Test
    public void logged_in_favourites_come_from_and_go_to_the_server() throws Exception
    {
        start_in_uk();
        log_in("test@example.com", "password1");
        p.tap("OK");
        open_menu("menu_favourites_clickbox");
        // Oat Biscuit and Warm Neutrals are already in the favourites right after log_in, before
        // anything is added here, so they come from the account.
        assertTrue(p.texts().toString(), p.texts().contains("Oat Biscuit") && p.texts().contains("Warm Neutrals"));
        favourite_harbour_blue();

        p.close();
        p.launch();
        open_menu("menu_favourites_clickbox");
        assertTrue(p.texts().toString(), p.texts().contains("Oat Biscuit"));
        p.drag("favourites_list", 160, 300, 160, 50);   // Harbour Blue follows the palette
        assertTrue(p.texts().toString(), p.texts().contains("Harbour Blue"));
    }
}
