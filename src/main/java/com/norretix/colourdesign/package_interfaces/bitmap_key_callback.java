/*
 * Callback that hands over a bitmap together with its string key.
 */
package com.norretix.colourdesign.package_interfaces;

import android.graphics.Bitmap;

public interface bitmap_key_callback {
    void bitmap_returned(String key, Bitmap image);
}
