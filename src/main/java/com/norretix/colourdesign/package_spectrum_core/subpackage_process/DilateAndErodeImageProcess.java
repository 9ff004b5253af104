/*
 * Optionally dilates and then erodes an image with square all-ones kernels whose sides come from
 * settings; when the settings flag is off, the input image is returned as it is, unfreed.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class DilateAndErodeImageProcess implements ImageProcess {
    private ProcessSettings.ErodeAndDilateValues values;

    public DilateAndErodeImageProcess(ProcessSettings.ErodeAndDilateValues values){
        this.values = values;
    }

    @Override
    public ProcImage process(ProcImage inImage) {
        Mat mat = inImage.asMat();
        if (values.PERFORM_ERODE_AND_DILATE){
            Mat dst = new Mat();
            // Dilation writes back into the input Mat itself, so only the erosion result lands in
            // the new dst that gets returned.
            Imgproc.dilate(mat, mat, Mat.ones(values.DILATE_VALUE, values.DILATE_VALUE, CvType.CV_8UC1));
            Imgproc.erode(mat, dst, Mat.ones(values.ERODE_VALUE, values.ERODE_VALUE, CvType.CV_8UC1));
            inImage.free();
            return ProcImage.makeImage(dst);
        }
        return inImage;
    }
}
