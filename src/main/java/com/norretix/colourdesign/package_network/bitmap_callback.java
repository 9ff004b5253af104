/*
 * Callback interface delivering a Bitmap together with the integer key that identifies its
 * request.
 */
package com.norretix.colourdesign.package_network;

import android.graphics.Bitmap;

public interface bitmap_callback
{
    void bitmapReceived(int key, Bitmap bmap);
}
