package com.norretix.colourdesign;

import com.facebook.login.LoginManager;
import com.norretix.colourdesign.package_activities.activity_main_screen_parent;
import com.norretix.colourdesign.package_data.DataStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class social_login_test extends running_app
{
    @After
    public void sign_out_of_facebook()
    {
        LoginManager.setTestAccount(null, null, null, null);
    }

    @Test
    public void facebook_sign_in_logs_the_linked_account_in() throws Exception
    {
        LoginManager.setTestAccount("10001", "fb-token-test", "test@example.com", "Test User");
        start_in_uk();
        open_menu("menu_register_login_button");
        p.tap("not_logged_in_login");
        p.tap("login_facebook_button");
        assertTrue(p.texts().contains("You are now logged in."));
        p.tap("OK");
        assertTrue(p.top() instanceof activity_main_screen_parent);
        assertTrue(DataStore.get().getUserSession().isUserLoggedIn());
        assertEquals("1", DataStore.get().getUserSession().getData()[0]);
    }
}
