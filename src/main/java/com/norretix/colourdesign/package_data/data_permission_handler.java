package com.norretix.colourdesign.package_data;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks for the app's runtime permissions in one go. The answer arrives in the activity's
 * onRequestPermissionsResult under the location request code, location first.
 */
public class data_permission_handler {

    private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 34;

    public static void getPermission(Activity a) {
        ActivityCompat.requestPermissions(a, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA}, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
    }
}
