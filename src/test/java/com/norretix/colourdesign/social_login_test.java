/*
 * Exercises social sign-in and registration for Facebook, Twitter and Apple against the local CMS.
 * A linked account must log in, and a new Twitter or Apple account must complete registration. An
 * Apple id connected to an email account must sign that account in until it is disconnected. With
 * no test account set, sign-in must change nothing on screen. Each test sets its network's test
 * account before starting the app, and the @After method resets all three.
 */
package com.norretix.colourdesign;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.norretix.colourdesign.package_activities.activity_complete_register;
import com.norretix.colourdesign.package_activities.activity_main_screen_parent;
import com.norretix.colourdesign.package_activities.activity_not_logged_in;
import com.norretix.colourdesign.package_activities.activity_register;
import com.norretix.colourdesign.package_data.DataStore;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class social_login_test extends running_app
{
    @After
    public void sign_out_of_social_networks()
    {
        // The last test sets no account and expects sign-in to be cancelled quietly; resetting all
        // three here keeps one test's account from reaching another test.
        LoginManager.setTestAccount(null, null, null, null);
        TwitterLoginButton.setTestAccount(0, null, null, null);
        FirebaseAuth.setTestAccount(null, null, null, null);
    }

    private void open_login() throws Exception
    {
        open_menu("menu_register_login_button");
        p.tap("not_logged_in_login");
    }

    @Test
    public void facebook_sign_in_logs_the_linked_account_in() throws Exception
    {
        // The login succeeds only if the CMS data already links this Facebook id to an account,
        // and the last assertion expects that account's id to be "1".
        LoginManager.setTestAccount("10001", "fb-token-test", "test@example.com", "Test User");
        start_in_uk();
        open_login();
        p.tap("login_facebook_button");
        assertTrue(p.texts().contains("You are now logged in."));
        p.tap("OK");
        assertTrue(p.top() instanceof activity_main_screen_parent);
        assertTrue(DataStore.get().getUserSession().isUserLoggedIn());
        // getData()[0] is the logged-in user's id.
        assertEquals("1", DataStore.get().getUserSession().getData()[0]);
    }

    @Test
    public void twitter_registration_logs_the_new_account_in() throws Exception
    {
        TwitterLoginButton.setTestAccount(20001, "painter", "tw-token", "tw-secret");
        start_in_uk();
        open_menu("menu_register_login_button");
        p.tap("not_logged_in_register");
        p.tap("register_twitter_button");
        // The Twitter test account carries no email, so both name and email are typed into the
        // complete-register form.
        p.type("complete_register_name", "Tweeting Painter");
        p.type("complete_register_email", "tw@example.com");
        accept_and_register();
        assertTrue(p.texts().contains("You are now logged in."));
        assertTrue(DataStore.get().getUserSession().HasTwitter());
    }

    @Test
    public void apple_sign_in_with_a_new_account_registers_it() throws Exception
    {
        FirebaseAuth.setTestAccount("apple-001", "sig", "apple@example.com", "Apple Painter");
        start_in_uk();
        open_login();
        p.tap("login_apple_button");
        // An Apple id the CMS does not know must lead to the complete-register screen, prefilled
        // with the test account's name and email.
        assertTrue(p.top() instanceof activity_complete_register);
        assertTrue(p.texts().containsAll(List.of("Apple Painter", "apple@example.com")));
        accept_and_register();
        assertTrue(p.texts().contains("You are now logged in."));
        assertTrue(DataStore.get().getUserSession().HasApple());
    }

    @Test
    public void apple_connected_to_the_account_signs_it_in_until_disconnected() throws Exception
    {
        // The Apple test account shares its email with the email login below. It is connected
        // while logged in, so after logging out the Apple button alone must sign the same account,
        // id "1", back in.
        FirebaseAuth.setTestAccount("apple-002", "sig", "test@example.com", "Test User");
        start_in_uk();
        log_in("test@example.com", "password1");
        p.tap("OK");
        open_menu("menu_register_login_button");
        p.tap("logged_in_account_manage");
        p.tap("Connect Apple");
        open_menu("menu_register_login_button");
        p.tap("logged_in_log_out");
        p.tap("OK");

        open_login();
        p.tap("login_apple_button");
        assertTrue(p.texts().contains("You are now logged in."));
        p.tap("OK");
        assertEquals("1", DataStore.get().getUserSession().getData()[0]);

        open_menu("menu_register_login_button");
        p.tap("logged_in_account_manage");
        // Disconnecting needs a second confirmation; afterwards the session must report no Apple
        // link.
        p.tap("Disconnect Apple");
        p.tap("Disconnect");
        assertTrue(p.texts().contains("Apple disconnected"));
        assertFalse(DataStore.get().getUserSession().HasApple());
    }

    @Test
    public void sign_in_without_an_account_is_cancelled_quietly() throws Exception
    {
        start_in_uk();
        open_login();
        List<String> shown = p.texts();
        // With no test account set, tapping Apple must leave the same activity on top and exactly
        // the same texts, so nothing is shown.
        p.tap("login_apple_button");
        assertTrue(p.top() instanceof activity_not_logged_in);
        assertEquals(shown, p.texts());

        // Back leaves the login screen so registration can be tried the same way with Twitter.
        p.back();
        p.tap("not_logged_in_register");
        shown = p.texts();
        p.tap("register_twitter_button");
        assertTrue(p.top() instanceof activity_register);
        assertEquals(shown, p.texts());
        assertFalse(DataStore.get().getUserSession().isUserLoggedIn());
    }
}
