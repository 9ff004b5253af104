package com.norretix.colourdesign.package_utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.norretix.colourdesign.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Debug-only logging of build and device information through a shared Device helper.
 */
public class Debug {
    // a helper which handles all the device logging
    Device device;

    // the parent activity
    Activity act;


    public Debug(Activity activity) {
        this.act = activity;
        device = new Device(activity);
    }


    /**
     * Allows us to pass through an existing device pointer
     * @param activity this class objects parent
     * @param device pionter to existing device objects
     */
    public Debug(Activity activity, Device device) {
        this.act = activity;
        this.device = device;
    }


    /**
     * Log everything
     */
    public void log() {
        // Returns before logging anything unless the isDebug resource is true.
        Boolean isDebugBuild = isDebugBuild();
        if (!isDebugBuild) {
            return;
        }

        Log.e("Debug", isDebugBuild ? "DEBUG BUILD" : "RELEASE BUILD");
        device.log();
    }


    /**
     * Get the device object
     * @return the device object
     */
    public Device getDevice() {
        return device;
    }


    /**
     * Check if running on a debug build
     * @return debug build
     */
    public boolean isDebugBuild() {
        // The flag comes from a boolean resource, so its value depends on which resource set the
        // build packs.
        return act.getResources().getBoolean(R.bool.isDebug);
    }



    /**
     * Fetch the apps key hash
     * @return apps key hash
     */
    public static String keyHash(Context context) {

        // Stays "" if the package is not found or the digest algorithm is missing.
        String keyhash = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // With several signatures, only the hash of the last one is kept.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // A SHA-1 digest is 20 bytes, which Base64 turns into 28 characters. DEFAULT also
                // appends a line break.
                keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        return keyhash;

    }

}
