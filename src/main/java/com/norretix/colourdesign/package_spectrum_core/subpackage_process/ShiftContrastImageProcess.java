/*
 * Multiplies every pixel by the configured scale when enabled, frees the input and returns the
 * result; otherwise it returns the input unchanged.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import org.opencv.core.Mat;

public class ShiftContrastImageProcess implements ImageProcess{

    private ProcessSettings.ShiftValues v;

    public ShiftContrastImageProcess(ProcessSettings.ShiftValues v){
        this.v = v;
    }

    @Override
    public ProcImage process(ProcImage src) {

        Mat imat = src.asMat();
        Mat dst = new Mat();

        if (v.USE) {

            // Depth -1 keeps the source type; e.g. scale 1.2 turns 100 into 120, and 0.8 turns it
            // into 80.
            imat.convertTo(dst, -1, v.SCALE_VALUE, 0);

            src.free();
            src = ProcImage.makeImage(dst);
        }

        return src;

    }
}
