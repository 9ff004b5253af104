/*
 * Captures everything printed to System.out while the app runs and counts the lines that name each
 * CMS command. The counts check device registration, pings during half an hour in the background,
 * the return to the front in the same market and the launch statistics event. The original stream
 * is restored and the captured log printed again in finally, so the output still shows when an
 * assertion fails.
 */
package com.norretix.colourdesign;

import android.app.Activity;

import com.norretix.colourdesign.package_activities.activity_main_screen_parent;
import com.norretix.colourdesign.package_data.DataStore;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class background_test extends running_app
{
    // The commands the CMS stand-in answered, from the line it prints for each
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private int answered(String cmd)
    {
        // Matches lines that start with "[cms_server] ", then the command, then a space or the end
        // of the line, so "ping" does not also count a longer name; (?m) makes ^ and $ work per
        // line, and cmd goes into the regex as is.
        Matcher m = Pattern.compile("(?m)^\\[cms_server\\] " + cmd + "( |$)").matcher(log.toString());
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    @Test
    public void the_app_registers_pings_and_after_half_an_hour_in_the_background_starts_again_in_the_same_market() throws Exception
    {
        PrintStream out = System.out;
        // Autoflush pushes each printed line into log at once, so answered sees it as soon as it
        // is printed.
        System.setOut(new PrintStream(log, true));
        try
        {
            start_in_uk();
            assertEquals(1, answered("registerDevice"));
            Activity before = p.top();
            p.home();
            p.wait_minutes(31);
            assertEquals(6, answered("ping"));
            p.front();
            assertTrue(p.top() instanceof activity_main_screen_parent);
            // The activity on top is a different instance from the one before, so the app started
            // again rather than resumed, while the manifest's country is still uk.
            assertNotSame(before, p.top());
            assertEquals("uk", DataStore.get().getManifestStore().getCurrentManifest().getCountryId());
            assertEquals(0, answered("sendAna"));

            // APP_LAUNCH only once the user allows the anonymous statistics
            open_menu("menu_register_login_button");
            p.tap("not_logged_in_allow_stats");
            p.close();
            p.launch();
            // answered counts over the whole log, so 1 here means sendAna was answered only after
            // the relaunch and never before the statistics were allowed.
            assertEquals(1, answered("sendAna"));
        }
        finally
        {
            System.setOut(out);
            System.out.print(log);
        }
    }
}
