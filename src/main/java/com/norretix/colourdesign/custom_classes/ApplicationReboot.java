package com.norretix.colourdesign.custom_classes;

import android.app.Activity;
import android.content.Intent;

import com.norretix.colourdesign.package_activities.activity_splash_screen;

/**
 * Restarts the app from the splash screen, which loads all its data again
 */
public class ApplicationReboot {

    public static void application_reboot(Activity a) {
        Intent intent = new Intent(a, activity_splash_screen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(intent);
    }
}
