/*
 * Callbacks for a texture resize session: choosing, start with an initial point and height,
 * updates, cancel and finish.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import org.opencv.core.Point;

public interface texture_resizing_callback {
    void __resising_choosing_init();
    void __resize_init(Point initial_guess, int guess_height);
    void __resize_update();
    void __resize_cancel();
    void __resize_finish();
}
