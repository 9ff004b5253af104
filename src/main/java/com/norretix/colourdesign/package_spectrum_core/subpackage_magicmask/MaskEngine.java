package com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask;

import android.graphics.Point;

import org.opencv.core.Mat;

/**
 * An interface that supplies the Magic Mask functionality itself.
 * Use the <b>create</b> method to generate a mask with the specified image.
 */
public interface MaskEngine {
    /**
     * DefaultMaskEngine resizes in in place and writes the chosen mask size into localSize.
     */
    Submask create(Mat in, Point localSize);
}
