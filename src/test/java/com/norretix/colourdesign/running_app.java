package com.norretix.colourdesign;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import cms_server.cms_server;
import start.app_start;
import start.phone;

// The app on the phone stand-in against the CMS stand-in, as the start runs it
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class running_app
{
    protected cms_server server;
    protected final phone p = new phone();

    @Before
    public void start_server()
    {
        server = cms_server.start(app_start.PORT, new File("stubs/cms_data"));
    }

    @After
    public void stop_server() throws Exception
    {
        p.close();
        server.stop();
    }

    // First start in the one-language market, past the onboarding pages
    protected void start_in_uk() throws Exception
    {
        p.launch();
        p.tap("United Kingdom");
        p.tap("select_region_continue_button");
        p.tap("home_pager_exit");
    }

    // Email login from the account screen
    protected void log_in(String email, String password) throws Exception
    {
        open_menu("menu_register_login_button");
        p.tap("not_logged_in_login");
        p.type("login_email_field", email);
        p.type("login_password_field", password);
        p.tap("login_email_button");
    }

    // From the account screen, the region changed to Canada and the language to French
    protected void change_to_canadian_french() throws Exception
    {
        open_menu("menu_register_login_button");
        p.tap("not_logged_in_region_change");
        p.tap("Canada");
        p.tap("select_region_continue_button");
        p.tap("Français");
        p.tap("select_language_continue_button");
    }

    // The complete-register form scrolled up to its privacy switch, which is accepted, and Register
    protected void accept_and_register() throws Exception
    {
        p.drag("complete_register_email", 150, 20, 150, -200);
        p.tap("complete_register_accepted_privacy");
        p.tap("complete_register_button");
    }

    protected void open_menu(String entry) throws Exception
    {
        p.tap("main_screen_burger_button");
        p.tap(entry);
    }
}
