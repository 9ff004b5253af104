/*
 * Checks email login and that it lasts through a relaunch, that a wrong password is refused, and
 * that email registration logs the new account in. Each test starts in the UK market and asserts
 * on DataStore's user session.
 */
package com.norretix.colourdesign;

import com.norretix.colourdesign.package_activities.activity_main_screen_parent;
import com.norretix.colourdesign.package_data.DataStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class account_test extends running_app
{
    @Test
    public void login_with_email_keeps_the_session_across_a_restart() throws Exception
    {
        start_in_uk();
        log_in("test@example.com", "password1");
        // The session is already set before the OK dialog is dismissed, and dismissing it is what
        // leaves activity_main_screen_parent on top.
        assertTrue(DataStore.get().getUserSession().isUserLoggedIn());
        p.tap("OK");
        assertTrue(p.top() instanceof activity_main_screen_parent);

        p.close();
        p.launch();
        assertTrue(DataStore.get().getUserSession().isUserLoggedIn());
        assertEquals("1", DataStore.get().getUserSession().getData()[0]);
    }

    @Test
    public void wrong_password_shows_login_failure() throws Exception
    {
        start_in_uk();
        log_in("test@example.com", "wrong");
        assertFalse(DataStore.get().getUserSession().isUserLoggedIn());
        assertTrue(p.texts().contains("Login failed"));
    }

    @Test
    public void register_with_email_logs_the_new_account_in() throws Exception
    {
        start_in_uk();
        open_menu("menu_register_login_button");
        p.tap("not_logged_in_register");
        p.tap("register_email_button");
        p.type("complete_register_name", "New Painter");
        p.type("complete_register_email", "new@example.com");
        p.type("complete_register_password", "secret123");
        p.type("complete_register_confirm_password", "secret123");
        // The new account is expected to be logged in straight away, with no separate log_in call.
        accept_and_register();
        assertTrue(DataStore.get().getUserSession().isUserLoggedIn());
    }
}
