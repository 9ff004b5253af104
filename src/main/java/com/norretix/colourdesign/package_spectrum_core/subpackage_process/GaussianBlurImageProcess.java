/*
 * Applies an OpenCV Gaussian blur with a square kernel and fixed sigma, then frees the input and
 * returns the blurred result as a new image.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class GaussianBlurImageProcess implements ImageProcess {
    private Size blurRadius;
    private double sigma;

    public GaussianBlurImageProcess(int kern_size, double sigma){
        // Gaussian kernels need odd sides, so an even size is raised by one: 4 becomes 5, while 7
        // stays 7.
        if (kern_size % 2 == 0){
            kern_size++;
        }
        blurRadius = new Size(kern_size, kern_size);
        this.sigma = sigma;
    }

    @Override
    public ProcImage process(ProcImage inImage) {
        Mat src = inImage.asMat();
        Mat target = new Mat();
        Imgproc.GaussianBlur(src, target, blurRadius, sigma);
        inImage.free();
        return ProcImage.makeImage(target);
    }
}
