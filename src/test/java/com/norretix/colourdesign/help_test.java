/*
 * Checks that after switching to Canadian French, the help screen shows French titles and text in
 * place of the English home-page text, and that a later pager page is in French too.
 */
package com.norretix.colourdesign;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class help_test extends running_app
{
    @Test
    public void help_pages_show_in_the_chosen_language() throws Exception
    {
        start_in_uk();
        change_to_canadian_french();
        open_menu("menu_help_clickbox");

        List<String> shown = p.texts();
        for (String text : new String[]{"Aide", "Accueil", "Commencez ici pour coloriser une pièce ou trouver des idées."})
            assertTrue(text + " in " + shown, shown.contains(text));
        assertFalse(shown.toString(), shown.contains("Start here to colourise a room or browse ideas."));

        ((ViewPager) p.find("viewpager")).setCurrentItem(9);
        // The pager is set straight to item 9 instead of swiped to; idle runs before the texts are
        // read again, and the French photo tips belong to that page.
        p.idle();
        shown = p.texts();
        assertTrue(shown.toString(), shown.contains("La photo idéale") && shown.contains("Prenez la photo à la lumière du jour, murs bien visibles."));
    }
}
