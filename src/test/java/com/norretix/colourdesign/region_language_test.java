/*
 * Switches a UK start to Canada and French, then checks the manifest's country id, the French menu
 * entries and a French palette group name, which must still show after a restart.
 */
package com.norretix.colourdesign;

import com.norretix.colourdesign.package_activities.activity_main_screen_parent;
import com.norretix.colourdesign.package_data.DataStore;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class region_language_test extends running_app
{
    @Test
    public void changing_region_and_language_reskins_the_app_and_is_kept() throws Exception
    {
        start_in_uk();
        change_to_canadian_french();
        assertTrue(p.top() instanceof activity_main_screen_parent);
        assertEquals("ca", DataStore.get().getManifestStore().getCurrentManifest().getCountryId());
        p.tap("main_screen_burger_button");
        List<String> texts = p.texts();
        for (String entry : new String[]{"Accueil", "Trouver un revendeur", "Neutres chauds"})
            assertTrue(entry + " in " + texts, texts.contains(entry));

        // Restarting shows that the region and language are kept rather than reset to the UK.
        p.close();
        p.launch();
        assertTrue(p.texts().contains("Neutres chauds"));
    }
}
