/*
 * Runs OpenCV Canny edge detection using the thresholds, aperture size and gradient-norm choice
 * from a shared settings object, frees the input and returns the edge map as a new image.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CannyImageProcess implements ImageProcess {
    private ProcessSettings.ThreshValues values;

    public CannyImageProcess(ProcessSettings.ThreshValues values){
        this.values = values;
    }

    @Override
    public ProcImage process(ProcImage inImage) {
        Mat src = inImage.asMat();
        Mat target = new Mat();
        Imgproc.Canny(src, target, values.LOW_THRESH, values.HIGH_THRESH, values.APERTURE_SIZE, values.USE_L2_GRADIENT);
        // The input is released only after Canny has written into the separate target Mat.
        inImage.free();
        return ProcImage.makeImage(target);
    }
}
