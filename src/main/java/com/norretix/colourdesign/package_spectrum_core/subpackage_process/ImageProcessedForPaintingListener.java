/*
 * Listener interface with two no-argument callbacks, one for before and one for after processing
 * for painting.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

public interface ImageProcessedForPaintingListener {
    void onImageProcessedForPainting();

    void preImageProcessingForPainting();
}
