package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.graphics.Bitmap;

import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;

/**
 * A uniformly coloured mask layer
 */
public class PaintMaskLayer {
    // the mask
    private Bitmap mMask;
    // the color of the mask
    private SpectrumColor mColor;

    /**
     * The bitmap is kept by reference, not copied, so later changes to it show through.
     */
    public void setMask(Bitmap mask) {
        mMask = mask;
    }

    public void setColor(SpectrumColor color) {
        mColor = color;
    }

    public Bitmap getMask() {
        return mMask;
    }

    public SpectrumColor getColor() {
        return mColor;
    }

}
