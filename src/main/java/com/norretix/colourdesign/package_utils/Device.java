package com.norretix.colourdesign.package_utils;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.norretix.colourdesign.R;

// Handles all device usage assertions
public class Device {
    Activity act;

    /**
     * Constructor
     * @param activity - this classes parent activity
     */
    public Device(Activity activity) {
        this.act = activity;
    }


    /**
     * Log everything
     */
    public void log() {
        // The flags are held as "TRUE"/"FALSE" strings only for logging.
        String isLandscape = "FALSE";
        String isTablet = "FALSE";
        if (isLandscape()) {
            isLandscape = "TRUE";
        }

        if (isTablet()) {
            isTablet = "TRUE";
        }


        Integer size = sizeClass();
        String name = getDeviceName();
        // Any size class outside 0 to 3 is logged as "UNKOWN!".
        String sclass = "UNKOWN!";
        switch(size) {
            case 0:
                sclass = "0) Less than 600dp";
                break;
            case 1:
                sclass = "1) At least 600dp";
                break;
            case 2:
                sclass = "2) At least 720dp";
                break;
             case 3:
                sclass = "3) At least 1024dp";
                 break;
        }

        Log.i("Device", name);
        Log.i("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
        Log.i("Build.VERSION.SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
        Log.i("isLandscape", isLandscape);
        Log.i("isTablet", isTablet);
        Log.i("sizeClass", sclass);
    }



    /**
     * Check if the current device is in landscape mode
     * @return is it landscape??
     */
    public boolean isLandscape() {
        // The resource values are picked by the current configuration, so the result can change
        // after a rotation.
        return act.getResources().getBoolean(R.bool.isLandscape);
    }


    /**
     * Check if the current device is a tablet
     * @return is this a tablet??
     */
    public boolean isTablet() {
        return act.getResources().getBoolean(R.bool.isTablet);
    }



    /**
     * Size of app currently running
     * 0 = Less than 600dp
     * 1 = At least 600dp
     * 2 = At least 720dp
     * 3 = At least 1024dp
     *
     * @return size class of current app
     */
    public int sizeClass() {
        // The expected range is 0 to 3, as mapped in log().
        return act.getResources().getInteger(R.integer.size_class);
    }



    /**
     * Get this devices human readable name
     * @return human readable device name
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String prod = Build.PRODUCT;
        String dev = Build.DEVICE;
        // A case-insensitive prefix check avoids repeating the maker. For example, maker "acme"
        // with model "acme X1" gives "Acme X1 (prod) (dev)", not "Acme acme X1 ...".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model) + " (" + prod + ") (" + dev + ")";
        } else {
            return capitalize(manufacturer) + " " + model + " (" + prod + ") (" + dev + ")";
        }
    }


    // a helper function for getDeviceName()
    private String capitalize(String s) {
        // Null or empty input gives "". Only the first character can change, and the rest is kept
        // as is.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

}
