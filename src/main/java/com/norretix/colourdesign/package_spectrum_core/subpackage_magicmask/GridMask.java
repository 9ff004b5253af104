/*
 * Keeps a column and row count and implements `Submask` with methods that leave every output
 * argument as passed. `getReferenceDrawing` returns null, so callers holding a `GridMask` get no
 * reference Mat and must check for null before drawing it.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class GridMask implements Submask {
    private int columns, rows;

    public GridMask(int numColumns, int numRows) {
        columns = numColumns;
        rows = numRows;
    }

    @Override
    public Mat getReferenceDrawing() {
        return null;
    }

    @Override
    public void getSubmaskAtPoint(Point point, Mat outTarget, Rect outBounds, boolean... calledFromSelf) {
    }

    @Override
    public void getIntersectionSubmaskAtPoint(Point point, Mat submask, Rect bounds, Mat outTarget, Rect outBounds) {
    }

    @Override
    public void getIntersectionSubmaskAtPoint(Point point, Mat submask, Rect bounds, Mat outTarget, Rect outBounds, Mat interMask) {
    }

    @Override
    public void getSubmaskAtPoint(ArrayList<Point> points, Mat outTarget, Rect outBounds) {
    }

    @Override
    public void getSubmaskFromRegion(Mat drawn, Rect regionOfInterest, Mat outTarget, Rect outBounds) {
    }
}
