/*
 * Walks through the Colours menu: the group list switches between Interior and Exterior and the
 * search field filters the collections. Opening Calm Blues lists its colours, and there the same
 * search field filters colours instead of collections.
 */
package com.norretix.colourdesign;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class colours_test extends running_app
{
    @Test
    public void colours_lists_the_groups_collections_searches_and_opens_one_with_its_colours() throws Exception
    {
        start_in_uk();
        open_menu("menu_colour_clickbox");
        assertTrue(p.texts().toString(), p.texts().contains("Warm Neutrals"));
        p.tap("Exterior");
        assertTrue(p.texts().toString(), p.texts().contains("Garden Greens"));
        assertFalse(p.texts().contains("Warm Neutrals"));
        p.tap("Interior");
        // Searching "harb" keeps Calm Blues, the collection holding Harbour Blue, and drops Warm
        // Neutrals.
        p.type("view_colours_search", "harb");
        assertTrue(p.texts().toString(), p.texts().contains("Calm Blues"));
        assertFalse(p.texts().contains("Warm Neutrals"));

        p.tap("Calm Blues");
        List<String> texts = p.texts();
        assertTrue(texts.toString(), texts.contains("Morning Sky") && texts.contains("Harbour Blue") && texts.contains("Midnight"));
        assertFalse(texts.contains("Linen White"));
        p.type("view_colours_search", "harb");
        assertTrue(p.texts().toString(), p.texts().contains("Harbour Blue"));
        assertFalse(p.texts().contains("Morning Sky"));
    }
}
