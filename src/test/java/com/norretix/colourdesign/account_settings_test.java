/*
 * Drives the account screens end to end and checks DataStore's user session after each step: a
 * password reset with a mailed code, a password change, logging out and deleting the account. Each
 * test first picks a market, then opens the register/login menu and asserts on both the shown
 * texts and DataStore.get().getUserSession(). The reset and change tests log out and log in again,
 * so they check that the new password is stored and not just that a success message appeared.
 */
package com.norretix.colourdesign;

import android.widget.Switch;

import com.norretix.colourdesign.package_activities.activity_complete_register;
import com.norretix.colourdesign.package_data.DataStore;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class account_settings_test extends running_app
{
    // Canada, English, past the onboarding pages: marie's market, whose account has no Facebook (so "Change password")
    private void start_in_canada() throws Exception
    {
        p.launch();
        p.tap("Canada");
        p.tap("select_region_continue_button");
        p.tap("English");
        p.tap("select_language_continue_button");
        p.tap("home_pager_exit");
    }

    @Test
    public void forgotten_password_is_reset_with_the_mailed_code_and_logs_in() throws Exception
    {
        start_in_uk();
        open_menu("menu_register_login_button");
        p.tap("not_logged_in_login");
        p.type("login_email_field", "test@example.com");
        p.tap("forgot_button");
        // The code is read from server.mLastMailedCode after forgot_button has been tapped for
        // this address, because that step is the one expected to mail it.
        p.type("user_reset_token", server.mLastMailedCode);
        p.type("user_reset_new_password", "newsecret");
        p.type("user_reset_confirm_password", "newsecret");
        p.tap("user_reset_button");
        assertTrue(p.texts().contains("You are now logged in."));
        p.tap("OK");
        // This only shows that the reset itself leaves a session; the logout and second log_in
        // below show that the new password works on its own.
        assertTrue(DataStore.get().getUserSession().isUserLoggedIn());

        open_menu("menu_register_login_button");
        p.tap("logged_in_log_out");
        p.tap("OK");
        log_in("test@example.com", "newsecret");
        assertTrue(DataStore.get().getUserSession().isUserLoggedIn());
    }

    @Test
    public void changed_password_is_the_one_that_logs_in_next_time() throws Exception
    {
        start_in_canada();
        log_in("marie@example.com", "motdepasse");
        p.tap("OK");
        open_menu("menu_register_login_button");
        p.tap("logged_in_change_password");
        p.type("reset_current_password", "motdepasse");
        p.type("reset_new_password", "nouveau123");
        p.type("reset_new_password_confirm", "nouveau123");
        p.tap("reset_change_password");
        assertTrue(p.texts().contains("Your password has been changed."));
        p.tap("OK");
        p.tap("logged_in_log_out");
        p.tap("OK");

        // The old password must now be refused with "Login failed" before the new one, typed into
        // the same login form, succeeds.
        log_in("marie@example.com", "motdepasse");
        assertTrue(p.texts().contains("Login failed"));
        p.tap("OK");
        // Only the password field is typed again, so the email from the failed attempt is expected
        // to stay in the form.
        p.type("login_password_field", "nouveau123");
        p.tap("login_email_button");
        assertTrue(DataStore.get().getUserSession().isUserLoggedIn());
    }

    @Test
    public void log_out_ends_the_session_for_good() throws Exception
    {
        start_in_uk();
        log_in("test@example.com", "password1");
        p.tap("OK");
        open_menu("menu_register_login_button");
        // an accepted privacy policy can't be switched off, only read
        p.tap("logged_in_accepted_privacy_switch");
        p.tap("Cancel");
        // Cancelling the dialog must leave the switch checked, which is read from the Switch view
        // itself rather than from the shown texts.
        assertTrue(((Switch) p.find("logged_in_accepted_privacy_switch")).isChecked());
        p.tap("logged_in_log_out");
        assertTrue(p.texts().contains("You have been logged out."));
        p.tap("OK");
        assertFalse(DataStore.get().getUserSession().isUserLoggedIn());

        // Relaunching checks that the logout is kept after a restart and does not only hold in
        // memory.
        p.close();
        p.launch();
        assertFalse(DataStore.get().getUserSession().isUserLoggedIn());
    }

    @Test
    public void deleted_account_can_no_longer_log_in() throws Exception
    {
        start_in_uk();
        log_in("test@example.com", "password1");
        p.tap("OK");
        open_menu("menu_register_login_button");
        p.tap("logged_in_account_manage");
        p.tap("account_management_delete_account");
        p.tap("Delete");
        assertTrue(p.texts().contains("Account deleted"));
        p.tap("OK");
        assertFalse(DataStore.get().getUserSession().isUserLoggedIn());

        // After deletion the same credentials give no session; instead activity_complete_register
        // opens with the email already filled in, so the address is treated as a new registration.
        log_in("test@example.com", "password1");
        assertFalse(DataStore.get().getUserSession().isUserLoggedIn());
        assertTrue(p.top() instanceof activity_complete_register);
        assertEquals("test@example.com", ((android.widget.TextView) p.find("complete_register_email")).getText().toString());
    }
}
