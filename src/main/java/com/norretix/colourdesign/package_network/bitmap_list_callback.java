/*
 * Callback interface delivering a Bitmap paired with the global_static_vars view holder it belongs
 * to.
 */
package com.norretix.colourdesign.package_network;

import android.graphics.Bitmap;

import com.norretix.colourdesign.package_globals.global_static_vars;

public interface bitmap_list_callback
{
    void bitmapReceived(global_static_vars.view_holder view_holder, Bitmap bmap);
}
