/*
 * Builds 8-bit region masks from a reference drawing by flood-filling from seed points, so that
 * one click selects the enclosed area around it. Each fill writes 255 into a scratch mask two
 * pixels wider and taller than the drawing, dilates it by one pixel, and copies a crop into the
 * Mat and Rect that the caller passes in as outputs. The intersection methods reuse the
 * single-point fill, paste its crop into a blank canvas, AND it with a mask the caller already
 * holds, and return the crop where the two rectangles overlap. Across calls, only the retry
 * counter and the drawing are kept.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class DefaultMask implements Submask {


    //For debugging
    private final static String TAG = "DefaultMask";


    /**
     * Counts the retries of the single-point fill within one outer call; only a call made without
     * the vararg flag resets it.
     */
    int try_counter = 0;//Recursive - preventing StackOverflow
    /**
     * Flood fills read this image, and every scratch mask is sized to its rows+2 by cols+2, as
     * floodFill requires for its mask.
     */
    private Mat referenceDrawing;
    private Mat fullsizeMat;
    private float ratio = 1f;






    /*================================
     *  CONSTRUCTORS
     * ==============================*/

    public DefaultMask(Mat referenceDrawing){
        this.referenceDrawing = referenceDrawing;
    }




    /*================================
     *  METHODS
     * ==============================*/






    @Override
    public void getSubmaskAtPoint(org.opencv.core.Point point, Mat submask, Rect boundingBox, boolean ... run) {
        // An outside caller passes no flag, so the counter resets; the internal retry passes true,
        // which keeps the count going.
        if (run.length == 0 ){
            this.try_counter = 0;
        }
        try {
            long lineStartMilli = System.currentTimeMillis();
            // The zeroed mask has a one-pixel border, so the region selected around the seed
            // starts out empty.
            Mat floodfillmask = Mat.zeros(referenceDrawing.rows() + 2, referenceDrawing.cols() + 2, CvType.CV_8UC1);
            Rect optrect = new Rect();


            //4-connectivity, fill value 255 in the mask, mask only
            Imgproc.floodFill(
                    referenceDrawing,
                    floodfillmask,
                    point,
                    new Scalar(128),
                    optrect,
                    new Scalar(255),
                    new Scalar(128),
                    4 | Imgproc.FLOODFILL_MASK_ONLY | (255 << 8)
            );
            // The 3x3 dilation grows the filled area by one pixel on each side, which can cover
            // the edge pixels of the boundary lines.
            Imgproc.dilate(floodfillmask, floodfillmask, Mat.ones(3, 3, CvType.CV_8UC1));

            // The box starts one pixel left of and above the fill rectangle and is 2 pixels
            // larger, clamped to the mask. For example, optrect (10,20,5,5) gives (9,19,7,7);
            // optrect.x 0 clamps x to 0.
            boundingBox.x = Math.max(optrect.x - 1, 0);
            boundingBox.y = Math.max(optrect.y - 1, 0);
            // The width is capped at what remains of the mask to the right of x, so the crop below
            // stays inside the mask.
            boundingBox.width = Math.min(floodfillmask.width() - boundingBox.x, optrect.width + 2);
            boundingBox.height = Math.min(floodfillmask.height() - boundingBox.y, optrect.height + 2);

            // This is a view into floodfillmask; copyTo gives submask its own data before both are
            // released.
            Mat mask = new Mat(floodfillmask, boundingBox);
            mask.copyTo(submask);


            Log.d(TAG, "Generating a new magic mask, time: " + ((System.currentTimeMillis() - lineStartMilli) / (double) 1000) + "s");
            Log.d(TAG, "Bounding region: (" + boundingBox.x + ", " + boundingBox.y + ", " + boundingBox.width + ", " + boundingBox.height + ")");
            floodfillmask.release();
            mask.release();

            //Magic wand is over a line
            if (boundingBox.width == 2 && boundingBox.height == 2){
                // A 2x2 box is taken to mean the seed sits on a line. The fill is repeated at most
                // three more times; no retry happens after that.
                if (try_counter < 3) {
                    try_counter++;
                    getSubmaskAtPoint(point, submask, boundingBox, true);
                }
            }
        }
        catch (CvException e){

        }
    }





    /**
     * Fills from every point into one shared mask. Pixels already set in the mask are not filled
     * again, so the mask collects the union of all the regions.
     */
    @Override
    public void getSubmaskAtPoint(ArrayList<org.opencv.core.Point> points, Mat submask, Rect boundingBox) {

        try {
            Mat floodfillmask = Mat.zeros(referenceDrawing.rows() + 2, referenceDrawing.cols() + 2, CvType.CV_8UC1);
            Mat totalfillmask = Mat.zeros(referenceDrawing.rows() + 2, referenceDrawing.cols() + 2, CvType.CV_8UC1);
            Rect maxrect = new Rect(referenceDrawing.width() / 2, referenceDrawing.height() / 2, 0,0);
            Rect newrect = new Rect();

            Bitmap loaded = Bitmap.createBitmap(referenceDrawing.cols(), referenceDrawing.rows(), Bitmap.Config.ARGB_8888);
            Bitmap fillmap = Bitmap.createBitmap(floodfillmask.cols(), floodfillmask.rows(), Bitmap.Config.ARGB_8888);

            // With an empty list, the result is the whole mask, all zero after dilation.
            for (Point pt : points){

                //4-connectivity, fill value 255 in the mask, mask only
                Imgproc.floodFill(
                        referenceDrawing,
                        floodfillmask,
                        pt,
                        new Scalar(128),
                        newrect,
                        new Scalar(255),
                        new Scalar(128),
                        4 | Imgproc.FLOODFILL_MASK_ONLY | (255 << 8)
                );

                //Debug
                Utils.matToBitmap(referenceDrawing, loaded);
                Utils.matToBitmap(floodfillmask, fillmap);
                // Because floodfillmask accumulates, copying it over totalfillmask after the last
                // point leaves the complete union.
                floodfillmask.copyTo(totalfillmask);
            }

            // The bounding rectangle covers the whole mask, so after clamping, boundingBox is
            // (0,0,width,height) and submask is the entire dilated mask.
            Rect bounding = new Rect(0,0, totalfillmask.width(), totalfillmask.height());

            Imgproc.dilate(totalfillmask, totalfillmask, Mat.ones(3, 3, CvType.CV_8UC1));

            boundingBox.x = Math.max(bounding.x - 1, 0);
            boundingBox.y = Math.max(bounding.y - 1, 0);
            boundingBox.width = Math.min(totalfillmask.width() - boundingBox.x, bounding.width + 2);
            boundingBox.height = Math.min(totalfillmask.height() - boundingBox.y, bounding.height + 2);

            Mat mask = new Mat(totalfillmask, boundingBox);
            mask.copyTo(submask);

            Log.d(TAG, "Generating a new magic mask");
            Log.d(TAG, "Bounding region: (" + boundingBox.x + ", " + boundingBox.y + ", " + boundingBox.width + ", " + boundingBox.height + ")");
            totalfillmask.release();
            mask.release();
        }
        catch (CvException e){
            // On an OpenCV error the stack trace is printed, and the outputs keep whatever had
            // been written to them.
            e.printStackTrace();
        }
    }






    /**
     * currentSubmask must match the size of currentRegion, and currentRegion must lie inside the
     * canvas of rows+2 by cols+2.
     */
    @Override
    public void getIntersectionSubmaskAtPoint(Point point, Mat currentSubmask, Rect currentRegion, Mat newSubmask, Rect newRegion){
        Mat submask = new Mat();
        Rect boundingBox = new Rect();

        //Get mask for the current point
        getSubmaskAtPoint(point, submask, boundingBox);

        //Create an intermediate image just large enough to hold both mattes
        Mat intermediate = Mat.zeros(referenceDrawing.rows() + 2, referenceDrawing.cols() + 2, CvType.CV_8UC1);


        //Place the submask from the point in the intermediate mask
        Mat doc = new Mat(intermediate, boundingBox);
        // The point's crop is pasted back at its own position, so both masks share one coordinate
        // frame.
        submask.copyTo(doc);


        //Cut the intermediate mask to match the current submask
        Mat cut = new Mat(intermediate, currentRegion);
        // cut is a view, so the AND writes into intermediate. Only currentRegion changes, which is
        // enough because newRegion lies inside it.
        Core.bitwise_and(cut, currentSubmask, cut);

        //Check
        Bitmap hold = Bitmap.createBitmap(cut.width(), cut.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(cut, hold);

        //Find new common boundary
        newRegion.x = Math.max(currentRegion.x, boundingBox.x);
        // newRegion is the overlap of the two rectangles. For example, current (0,0,10,10) with
        // box (5,5,10,10) gives (5,5,5,5). Rectangles that do not overlap give a width or height
        // of zero or less.
        newRegion.y = Math.max(currentRegion.y, boundingBox.y);
        newRegion.width = Math.min(currentRegion.x + currentRegion.width - newRegion.x, boundingBox.x + boundingBox.width - newRegion.x);
        newRegion.height = Math.min(currentRegion.y + currentRegion.height - newRegion.y, boundingBox.y + boundingBox.height - newRegion.y);

        Mat newreg = new Mat(intermediate, newRegion);
        newreg.copyTo(newSubmask);
    }



    @Override
    public void getIntersectionSubmaskAtPoint(Point point, Mat currentSubmask, Rect currentRegion, Mat newSubmask, Rect newRegion, Mat initRegion) {
        Mat m = new Mat();
        Rect r = new Rect();
        getSubmaskAtPoint(point, m, r);

        // This canvas holds the point's mask at full size, as in the five-argument version.
        Mat intermediate = Mat.zeros(referenceDrawing.rows() + 2, referenceDrawing.cols() + 2, CvType.CV_8UC1);
        Mat docked = new Mat(intermediate, r);
        m.copyTo(docked);

        Mat intersect = new Mat(intermediate, currentRegion);
        Core.bitwise_and(intersect, currentSubmask, intersect);

        // initRegion receives the whole ANDed area of currentRegion, before it is cropped to the
        // overlap.
        intersect.copyTo(initRegion);


        newRegion.x = Math.max(currentRegion.x, r.x);
        newRegion.y = Math.max(currentRegion.y, r.y);
        newRegion.width = Math.min(currentRegion.x + currentRegion.width - newRegion.x, r.x + r.width - newRegion.x);
        newRegion.height = Math.min(currentRegion.y + currentRegion.height - newRegion.y, r.y + r.height - newRegion.y);


        Mat newreg = new Mat(intermediate, newRegion);
        newreg.copyTo(newSubmask);
    }

    @Override
    public void getSubmaskFromRegion(Mat initSubmask, Rect initRegion, Mat newSubmask, Rect newRegion) {

    }


    /**
     * Returns the stored Mat itself, so changes the caller makes affect later fills.
     */
    @Override
    public Mat getReferenceDrawing() {
        return referenceDrawing;
    }
}
