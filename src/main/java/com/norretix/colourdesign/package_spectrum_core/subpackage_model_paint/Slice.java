package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Slice {
    private static final String TAG = "Slice";
    // helpers when it comes to comparing angles
    private static final int PRECISION = 100000;
    /**
     * Tolerance of about 1e-5, used for both angles and coordinates.
     */
    private static final double DIFFERENCE_THRESHOLD = 1f / PRECISION;

    // intersection results
    public final static int NO_INTERSECT = 0;
    public final static int ONE_INTERSECT = 1;
    public final static int INFINITE_INTERSECT = 2;

    /**
     * Copies keep this id; lines built from boundaries and borders use -1.
     */
    public int mId;

    private Point refPoint;     // the reference point of the slice
    private Point dragPoint;    // the point that was dragged out
    /**
     * Line direction folded into [-pi/2, pi/2), so a line and its reverse get the same theta.
     */
    private double theta;

    public Slice(Point initial, Point dragPoint, int id) {
        this.refPoint = initial;
        this.dragPoint = dragPoint;
        // Ref (0,10) to drag (0,0) gives atan2(10,0) = pi/2, folded to -pi/2; the reverse gives
        // -pi/2 directly.
        this.theta = boundTheta(Math.atan2(initial.y - dragPoint.y, initial.x - dragPoint.x));
        this.mId = id;
    }

    /**
     * A shift moves both points one unit toward the origin on each axis.
     */
    public Slice(Slice reference, boolean shift) {
        this(new Point(reference.getRefPoint().x - (shift ? 1 : 0), reference.getRefPoint().y - (shift ? 1 : 0)),
                new Point(reference.getDragPoint().x - (shift ? 1 : 0), reference.getDragPoint().y - (shift ? 1 : 0)), reference.mId);
    }

    public Slice(Slice reference) {
        this(reference, false);
    }

    public double getTheta() {
        return theta;
    }

    public Point getRefPoint() {
        return refPoint;
    }

    public void setRefPoint(Point pt) {
        this.refPoint = pt;
        this.theta = boundTheta(Math.atan2(pt.y - dragPoint.y, refPoint.x - dragPoint.x));
    }

    public Point getDragPoint() {
        return dragPoint;
    }

    public void setDragPoint(Point pt) {
        this.dragPoint = pt;
        this.theta = boundTheta(Math.atan2(refPoint.y - dragPoint.y, refPoint.x - dragPoint.x));
    }

    public void updateTheta() {
        this.theta = boundTheta(Math.atan2(refPoint.y - dragPoint.y, refPoint.x - dragPoint.x));
    }

    /**
     * Intersects the two lines with no respect to drag bounds
     */
    public int intersect(Slice other, Point result) {
        if(other == null) return NO_INTERSECT;
        // Parallel lines meet everywhere when collinear and nowhere otherwise; collinear means
        // equal ref points or a ref-to-ref direction matching theta.
        if(Math.abs(other.theta - this.theta) < DIFFERENCE_THRESHOLD) {
            // we expect the intersection points to be the same
            if(Math.abs(other.refPoint.y - refPoint.y) < DIFFERENCE_THRESHOLD && Math.abs(other.refPoint.x - refPoint.x) < DIFFERENCE_THRESHOLD) {
                return INFINITE_INTERSECT;
            }
            // check the theta
            if(Math.abs(boundTheta(Math.atan2(other.getRefPoint().y - refPoint.y, other.refPoint.x - refPoint.x)) - this.theta) < DIFFERENCE_THRESHOLD) {
                return INFINITE_INTERSECT;
            }
            return NO_INTERSECT;
        }

        // calculate the intersection
        double rX = this.refPoint.x;
        double rY = this.refPoint.y;
        double oX = other.refPoint.x;
        double oY = other.refPoint.y;
        double rTheta = this.theta;
        double oTheta = other.theta;

        // distance along this slice from its reference point to the intersection
        double distanceFromReference1 = (oY - rY + (rX - oX) * Math.tan(oTheta)) / ((Math.sin(rTheta) - Math.cos(rTheta) * Math.tan(oTheta)));

        // calculate the intersection based off the distance from reference 1
        result.x = rX + Math.cos(rTheta) * distanceFromReference1;
        // result is written only on this path; callers must pass a non-null point.
        result.y = rY + Math.sin(rTheta) * distanceFromReference1;
        return ONE_INTERSECT;
    }

    /**
     * Determines if the other Slice intersects inside the drag bounds of this Slice
     */
    public boolean intersectWithinDragBounds(Slice other) {
        Point intersect = new Point();
        if(intersect(other, intersect) == ONE_INTERSECT) {
            double x = intersect.x;
            double y = intersect.y;
            // check if the intersection is within the defined drag bounds
            double maxX = Math.max(refPoint.x, dragPoint.x) + DIFFERENCE_THRESHOLD;
            double minX = Math.min(refPoint.x, dragPoint.x) - DIFFERENCE_THRESHOLD;
            double maxY = Math.max(refPoint.y, dragPoint.y) + DIFFERENCE_THRESHOLD;
            double minY = Math.min(refPoint.y, dragPoint.y) - DIFFERENCE_THRESHOLD;

            return x >= minX && x <= maxX && y >= minY && y <= maxY;
        }

        return false;
    }

    /**
     * Determines where the line will intersect with the borders of the specified bounds. This will not work if
     * refpoint == dragpoint for either line
     */
    public Point[] determineBoundaryPoints(int width, int height) {
        // Collected only for the exception message.
        StringBuilder ptStr = new StringBuilder();
        // create borders
        Slice left = new Slice(new Point(0, 0), new Point(0, height), -1);
        Slice top = new Slice(new Point(0, 0), new Point(width, 0), -1);
        Slice right = new Slice(new Point(width, 0), new Point(width, height), -1);
        Slice bottom = new Slice(new Point(0, height), new Point(width, height), -1);

        Point leftPt = new Point(), topPt = new Point(), rightPt = new Point(), bottomPt = new Point();

        // intersect with these lines
        intersect(left, leftPt);
        intersect(top, topPt);
        intersect(right, rightPt);
        intersect(bottom, bottomPt);

        // check if each of these lines is within the bounds
        List<Point> boundaries = new ArrayList<>(4);

        // The border is the receiver so the point is checked against the border segment; this
        // slice is treated as an infinite line.
        if(left.intersectWithinDragBounds(this)) {
            boundaries.add(leftPt);
            ptStr.append(String.format("(%.2f, %.2f), ", leftPt.x, leftPt.y));
        }

        if(top.intersectWithinDragBounds(this)) {
            boundaries.add(topPt);
            ptStr.append(String.format("(%.2f, %.2f), ", topPt.x, topPt.y));
        }

        if(bottom.intersectWithinDragBounds(this)) {
            boundaries.add(bottomPt);
            ptStr.append(String.format("(%.2f, %.2f), ", bottomPt.x, bottomPt.y));
        }

        if(right.intersectWithinDragBounds(this)) {
            boundaries.add(rightPt);
            ptStr.append(String.format("(%.2f, %.2f), ", rightPt.x, rightPt.y));
        }

        Point[] finalBoundaries;

        // Ordering: when both points share an x, the larger y comes first; otherwise the smaller x
        // comes first.
        if(boundaries.size() == 2) {
            if(Math.abs(boundaries.get(0).x - boundaries.get(1).x) < DIFFERENCE_THRESHOLD) {
                // we are looking for the two points vertically
                if(boundaries.get(0).y > boundaries.get(1).y) {
                    finalBoundaries = new Point[] { boundaries.get(0), boundaries.get(1) };
                } else {
                    finalBoundaries = new Point[] { boundaries.get(1), boundaries.get(0) };
                }
            } else {
                // we are looking for the two points horizontally
                if(boundaries.get(0).x < boundaries.get(1).x) {
                    finalBoundaries = new Point[] { boundaries.get(0), boundaries.get(1) };
                } else {
                    finalBoundaries = new Point[] { boundaries.get(1), boundaries.get(0) };
                }
            }
        } else if(boundaries.size() == 3) {
            // corner case where we intersect exactly at the corner
            // check for neighbours by checking distance between each of the points
            // have to make sure there is a significant difference between points, a ten-thousandth of a pixel
            if(distance(boundaries.get(0), boundaries.get(1)) > 0.0001) {
                // we are in the case where we got 1 and 2
                // get the order since we take that as the interval
                if(Math.abs(boundaries.get(0).x - boundaries.get(1).x) < DIFFERENCE_THRESHOLD) {
                    // we are looking for the two points vertically
                    if(boundaries.get(0).y > boundaries.get(1).y) {
                        finalBoundaries = new Point[] { boundaries.get(0), boundaries.get(1) };
                    } else {
                        finalBoundaries = new Point[] { boundaries.get(1), boundaries.get(0) };
                    }
                } else {
                    // we are looking for the two points horizontally
                    if(boundaries.get(0).x < boundaries.get(1).x) {
                        finalBoundaries = new Point[] { boundaries.get(0), boundaries.get(1) };
                    } else {
                        finalBoundaries = new Point[] { boundaries.get(1), boundaries.get(0) };
                    }
                }
            } else {
                // now we check for points 1 and 3
                if(Math.abs(boundaries.get(0).x - boundaries.get(2).x) < DIFFERENCE_THRESHOLD) {
                    // vertical, check on y
                    if(boundaries.get(0).y > boundaries.get(2).y) {
                        finalBoundaries = new Point[] {boundaries.get(0), boundaries.get(2)};
                    } else {
                        finalBoundaries = new Point[] {boundaries.get(2), boundaries.get(0)};
                    }
                } else {
                    // horizontal, check on x
                    if(boundaries.get(0).x < boundaries.get(2).x) {
                        finalBoundaries = new Point[] {boundaries.get(0), boundaries.get(2)};
                    } else {
                        finalBoundaries = new Point[] {boundaries.get(2), boundaries.get(0)};
                    }
                }
            }
        } else if(boundaries.size() == 4) {
            // corner case where we pass exactly through two opposite corners
            Point other = distance(boundaries.get(0), boundaries.get(1)) > 0.0001 ? boundaries.get(1) : boundaries.get(2);
            if(boundaries.get(0).x < other.x) {
                finalBoundaries = new Point[] {boundaries.get(0), other};
            } else {
                finalBoundaries = new Point[] {other, boundaries.get(0)};
            }
        } else {
            // Reached when fewer than two borders are hit, such as a line outside the region.
            throw new IllegalStateException(String.format(Locale.ENGLISH,
                    "Slice line does not intersect drawing region. Region: (0, 0, %d, %d)  Slice: (%.2f, %.2f) -> (%.2f, %.2f), candidates: %s",
                    width, height, this.getRefPoint().x, this.getRefPoint().y, this.getDragPoint().x, this.getDragPoint().y, ptStr.toString()));
        }

        return finalBoundaries;
    }

    // some sort of geometry functions
    public static double distance(Point a, Point b) {
        double xdiff = Math.pow(a.x - b.x, 2);
        double ydiff = Math.pow(a.y - b.y, 2);
        return Math.sqrt(xdiff + ydiff);
    }

    /**
     * Returns the slice lines clipped to the drawable bounds and to each other
     */
    public static Slice[] determineSliceLines(List<Slice> slices, int drawableWidth, int drawableHeight, boolean offset) {
        // Output is parallel to the input: sliceLines[i] belongs to slices.get(i).
        Slice[] sliceLines = new Slice[slices.size()];

        // add points
        int currentIndex = 0;
        for(Slice refSlice : slices) {
            // The shifted copy only sets the boundary points; the clipping below uses the
            // unshifted input slices.
            if(offset) refSlice = new Slice(refSlice, true);    // use the offsets

            Point[] endPoints = refSlice.determineBoundaryPoints(drawableWidth, drawableHeight);
            sliceLines[currentIndex++] = new Slice(endPoints[0], endPoints[1], -1);
        }

        // check for intersections with the original slice lines
        for(int a = 0; a < sliceLines.length; a++) {
            for(int b = 0; b < sliceLines.length; b++) {
                if(a == b) continue;    // no point in checking against ourself

                Slice sA = sliceLines[a];
                Slice sB = sliceLines[b];

                Slice refSliceA = slices.get(a);
                Slice refSliceB = slices.get(b);

                Point commonPoint = new Point();
                if(sA.intersectWithinDragBounds(sB) && sB.intersectWithinDragBounds(sA)) {
                    // cut each line at the common point, keeping the end farther from it
                    refSliceA.intersect(refSliceB, commonPoint);
                    Point farA = distance(refSliceA.getRefPoint(), commonPoint) > distance(refSliceA.getDragPoint(), commonPoint) ? refSliceA.getRefPoint() : refSliceA.getDragPoint();
                    Point farB = distance(refSliceB.getRefPoint(), commonPoint) > distance(refSliceB.getDragPoint(), commonPoint) ? refSliceB.getRefPoint() : refSliceB.getDragPoint();

                    // Example: sA (0,5)-(10,5), common (4,5), farA (1,5): 1 < 4, so the drag point
                    // moves, leaving (0,5)-(4,5).
                    if(distance(sA.getRefPoint(), farA) < distance(sA.getRefPoint(), commonPoint)) {
                        sA.setDragPoint(commonPoint);
                    } else {
                        sA.setRefPoint(commonPoint);
                    }

                    if(distance(sB.getRefPoint(), farB) < distance(sB.getRefPoint(), commonPoint)) {
                        sB.setDragPoint(commonPoint);
                    } else {
                        sB.setRefPoint(commonPoint);
                    }
                }
            }
        }

        for(int i = 0; i < slices.size(); i++) {
            Slice refSlice = slices.get(i);
            Slice sliceLine = sliceLines[i];
        }

        return sliceLines;
    }

    /**
     * Generates a form of visualisation for the discrete slice lines
     */
    public static void plotSliceLines(Mat sliceMat, Slice[] sliceLines) {
        for(Slice sl : sliceLines) {
            // Scalar(255) draws full intensity on the first channel with the default one-pixel
            // line.
            Imgproc.line(sliceMat, sl.getRefPoint(), sl.getDragPoint(), new Scalar(255));
        }
    }

    /**
     * Brings the provided theta within the range [-90, 90) deg * PI()/180 rad
     */
    private double boundTheta(double theta) {
        while(theta < -Math.PI / 2) theta += Math.PI;
        while(theta >= Math.PI / 2) theta -= Math.PI;

        return theta;
    }
}
