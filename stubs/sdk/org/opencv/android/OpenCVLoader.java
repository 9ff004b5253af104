// Stand-in for OpenCV's Android OpenCVLoader: loads the native library of org.openpnp:opencv for this machine.
package org.opencv.android;

import android.util.Log;

import nu.pattern.OpenCV;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "Cannot load the OpenCV library", e);
            return false;
        }
    }
}
