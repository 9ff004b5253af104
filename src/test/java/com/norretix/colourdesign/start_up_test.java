/*
 * Checks the first-run path: the region and language pickers lead to the main screen, whose French
 * menu is kept after a restart without the pickers showing again. It also checks that with the
 * server stopped, the app shows its fetch error until Retry is tapped once a server listens again.
 */
package com.norretix.colourdesign;

import com.norretix.colourdesign.package_activities.activity_get_language;
import com.norretix.colourdesign.package_activities.activity_get_region;
import com.norretix.colourdesign.package_activities.activity_main_screen_parent;

import org.junit.Test;

import java.io.File;
import java.util.List;

import cms_server.cms_server;
import start.app_start;

import static org.junit.Assert.assertTrue;

public class start_up_test extends running_app
{
    @Test
    public void first_start_asks_region_and_language_then_shows_main_screen_and_keeps_the_choice() throws Exception
    {
        p.launch();
        assertTrue(p.top() instanceof activity_get_region);
        p.tap("Canada");
        p.tap("select_region_continue_button");
        assertTrue(p.top() instanceof activity_get_language);
        p.tap("Français");
        p.tap("select_language_continue_button");
        assertTrue(p.top() instanceof activity_main_screen_parent);
        // Closes the onboarding pages before the menu is opened.
        p.tap("home_pager_exit");
        p.tap("main_screen_burger_button");
        List<String> texts = p.texts();
        for (String entry : new String[]{"Accueil", "Couleurs", "Produits", "Favoris", "Mes projets", "Liste d'achats", "Trouver un revendeur", "Aide", "Neutres chauds"})
            assertTrue(entry + " in " + texts, texts.contains(entry));

        p.close();
        p.launch();
        assertTrue(p.top() instanceof activity_main_screen_parent);
        assertTrue(p.texts().contains("Neutres chauds"));
    }

    @Test
    public void start_without_server_shows_the_apps_error_and_retry_goes_on_once_the_server_is_up() throws Exception
    {
        // The server started in @Before is stopped so that the first fetch fails.
        server.stop();
        p.launch();
        assertTrue(p.texts().contains("Error Fetching Data"));
        // A new server on the same port replaces it; because the field is reassigned, @After stops
        // this new one.
        server = cms_server.start(app_start.PORT, new File("stubs/cms_data"));
        p.tap("Retry");
        assertTrue(p.top() instanceof activity_get_region);
    }
}
