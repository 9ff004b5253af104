package com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * A basic Submask interface for the Magic Mask system.
 * A Submask provides the picture with the results of the magic system,
 * and provides the image processing system with certain images/masks.
 */
public interface Submask {
    /**
     * This may return null, as GridMask's implementation does.
     */
    Mat getReferenceDrawing();

    /**
     * Obtain a drawn reference image of the provided submask.
     */
    void getSubmaskAtPoint(ArrayList<Point> target, Mat drawable, Rect dim);

    /**
     * Obtain a drawn reference image of the provided submask, restricted to <b>target</b>'s pattern.
     */
    void getSubmaskFromRegion(Mat target, Rect targetRect, Mat drawable, Rect dim);

    /**
     * Obtain the intersection of the mask at the given point with the provided submask region.
     */
    void getIntersectionSubmaskAtPoint(Point sxy, Mat rgbaBlob, Rect regionOfInterest, Mat mTexture, Rect dim, Mat wkTexture);
    /**
     * Overload of the method above without the final Mat argument.
     */
    void getIntersectionSubmaskAtPoint(Point sxy, Mat rgbaBlob, Rect regionOfInterest, Mat mTexture, Rect dim);

    /**
     *  Given a touch point, a mask will be found.
     *  @param point The point of the user's touch event.
     */
    void getSubmaskAtPoint(Point point, Mat mDraw, Rect mDrawN, boolean... getCenter);
}
