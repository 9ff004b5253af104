/*
 * Sharpens an image by median-blurring it, Gaussian-blurring that result, and blending the two
 * with the weights in PreSharpenImageValues. It frees the input and returns a new ProcImage.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SharpenImageProcess implements ImageProcess {

    private ProcessSettings.PreSharpenImageValues v;

    public SharpenImageProcess(ProcessSettings.PreSharpenImageValues v){
        this.v = v;
    }

    @Override
    public ProcImage process(ProcImage _src) {

        Mat source      = _src.asMat();
        Mat midPoint    = new Mat();
        Mat midPoint2   = new Mat();
        Mat dst         = new Mat();

        // OpenCV's medianBlur needs an odd kernel size above 1; the presets use 13.
        Imgproc.medianBlur(source, midPoint, v.MEDIAN_BLUR);
        // With a kernel size of 0, as in the presets, OpenCV derives the kernel size from sigma,
        // which is 3.
        Imgproc.GaussianBlur(midPoint, midPoint2,
                new Size(v.MEDIAN_GAUS_KERN_SIZE, v.MEDIAN_GAUS_KERN_SIZE),
                v.MEDIAN_GAUS_SIGMA_X);
        // With the preset weights, dst = 1.5*median - 0.5*gaussian + 0; e.g. values 100 and 80
        // give 150 - 40 = 110.
        Core.addWeighted(midPoint, v.SRC1_WEIGHT_VALUE, midPoint2,
                v.SRC2_WEIGHT_VALUE, v.SCALAR, dst);
        midPoint.release();
        midPoint2.release();
        _src.free();
        _src = ProcImage.makeImage(dst);

        return _src;

    }
}
