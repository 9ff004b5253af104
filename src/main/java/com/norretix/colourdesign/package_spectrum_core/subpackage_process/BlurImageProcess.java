/*
 * Box-blurs an image with OpenCV, using either a fixed square kernel or one sized from the image
 * width, then frees the input and wraps the blurred Mat as a new image.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BlurImageProcess implements ImageProcess {
    private Size blurRadius;

    private int radiusFromImage;

    public BlurImageProcess(int radius){
        if (radius > 0){
            blurRadius = new Size(radius, radius);
            radiusFromImage = 0;
        } else {
            // A non-positive radius switches to width-relative sizing, so -8 asks for a kernel one
            // eighth of the width.
            radiusFromImage = -radius;
        }
    }

    @Override
    public ProcImage process(ProcImage inImage) {
        Mat src = inImage.asMat();
        Mat target = new Mat();
        if (radiusFromImage > 0){
            // Example: width 1000 and radiusFromImage 8 give 125; Math.max keeps very narrow
            // images at a side of at least 1.
            int r = (int) Math.round(src.size().width / radiusFromImage);
            blurRadius = new Size(Math.max(r, 1), Math.max(r, 1));
        }
        Imgproc.blur(src, target, blurRadius);
        inImage.free();
        return ProcImage.makeImage(target);
    }
}
