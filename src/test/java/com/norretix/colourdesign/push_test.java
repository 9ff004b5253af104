/*
 * Feeds a push message with a title, an alert text and an act key to the FCM message handler
 * service, in two app states. While the app is shown, the alert must appear as a dialog whose OK
 * opens the screen named by act. With nothing launched, exactly one notification must be posted.
 * Its tap must open the splash activity, and its only flag among auto-cancel, ongoing and no-clear
 * must be auto-cancel.
 */
package com.norretix.colourdesign;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.norretix.colourdesign.package_activities.activity_splash_screen;
import com.norretix.colourdesign.package_fcm.fcm_message_handler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class push_test extends running_app
{
    /**
     * act names the screen to open, here o_findadealer or o_home; title and alert are the texts
     * the user sees.
     */
    private static HashMap<String, String> message(String act)
    {
        HashMap<String, String> data = new HashMap<>();
        data.put("title", "Spring offer");
        data.put("alert", "20% off exterior paints");
        data.put("act", act);
        return data;
    }

    @Test
    public void push_while_running_asks_then_opens_the_named_screen() throws Exception
    {
        start_in_uk();
        FirebaseMessaging.deliver(Robolectric.setupService(fcm_message_handler.class), message("o_findadealer"));
        p.idle();
        assertTrue(p.texts().contains("20% off exterior paints"));
        p.tap("OK");
        assertTrue(p.find("dealer_searchbar").isShown());
    }

    @Test
    public void push_while_closed_shows_a_notification_that_opens_the_splash() throws Exception
    {
        // No start_in_uk here, so no activity is running when the message arrives.
        FirebaseMessaging.deliver(Robolectric.setupService(fcm_message_handler.class), message("o_home"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Spring offer", shadowOf(n).getContentTitle().toString());
        // The notification's content intent must target the splash activity, so a tap starts the
        // app from its beginning rather than from a deeper screen.
        assertEquals(activity_splash_screen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // the user can swipe it away, and a tap clears it
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
    }
}
