/*
 * Turns an image into a mask of one-pixel-wide lines. `create` upscales the input and runs Canny
 * edge detection. It can also OR in edges from intensity-scaled copies and from probabilistic
 * Hough lines. It then redraws the result as contour outlines and picks an output size from how
 * long those steps took. Finally it resizes and thins the lines and wraps them in a `DefaultMask`.
 * The thinning helpers share the `thinningPath` and `thinningBuffer` fields, so concurrent calls
 * on one instance would overwrite each other's state. The Mat and size Point passed to `create`
 * are both modified in place.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_magicmask;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.BlurImageProcess;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.CannyImageProcess;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.DilateAndErodeImageProcess;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageProcessChainBuilder;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ProcessSettings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import static org.opencv.core.CvType.CV_8UC1;
import static org.opencv.core.CvType.CV_8UC3;

public class DefaultMaskEngine implements MaskEngine {

    private static final String TAG                 = DefaultMaskEngine.class.getSimpleName();

    /**
     * Indices into the 16-slot `timers` array; `create` writes some of them, each as the elapsed
     * nanoseconds of one stage.
     */
    private static final int TIMER_TOTAL            = 0;
    private static final int TIMER_GENERAL_CANNY	= 1;
    private static final int TIMER_HIGH_CONTRAST	= 2;
    private static final int TIMER_MID_CANNY	    = 3;
    private static final int TIMER_CONTOURS		    = 4;
    private static final int TIMER_FINAL_CANNY	    = 5;
    private static final int TIMER_RESIZE			= 6;
    private static final int TIMER_THINNING		    = 7;
    private static final int TIMER_THINNING_ITER	= 8;
    private static final int TIMER_THINNING_FETCH	= 9;
    private static final int TIMER_THINNING_A		= 10;
    private static final int TIMER_THINNING_B		= 11;
    private static final int TIMER_THINNING_MS		= 12;
    private static final int TIMER_THINNING_COUNTS	= 13;
    private static final int TIMER_MAGIC			= 14;
    private static final int TIMER_MAGIC_ITER		= 15;
    private long[] timers;

    private static final int SRC = 0, TGT = 1;

    /**
     * Together these set the output pixel budget in `create`: `AREA_BENCHMARK` times the integer
     * square root of `TIME_BENCHMARK` over elapsed nanoseconds. A run of exactly 300 ms gives a
     * multiplier of 1, and any slower run gives 0.
     */
    private static final float TIME_BENCHMARK = 300000000;
    private static final int AREA_BENCHMARK = 256000;

    // General image processing settings to be applied (speeds up the user adjustment process for the magic mask)
    private ProcessSettings settings;
    private ImageProcessChainBuilder.ImageProcessChain initialCanny;

    private void refreshTimers() { timers = new long[16]; } // used to profile each step

	/**
	 * Stores the settings that `create` reads throughout, and builds `initialCanny` as a blur,
	 * Canny, dilate-and-erode chain from the general Canny settings.
	 */
	public DefaultMaskEngine(ProcessSettings settings) {
        this.settings = settings;
        this.initialCanny = ImageProcessChainBuilder.beginWith(new BlurImageProcess(-350))
		  .then(new CannyImageProcess(settings.GenCannyThresh))
		  .then(new DilateAndErodeImageProcess(settings.GenCannyED))
		  .create();
    }

	@Override
	public Submask create(Mat src, android.graphics.Point size) {
		final long starttime = System.nanoTime();
		refreshTimers();

        /* Initialise first mats for edges and blurred image */
		Mat edge = new Mat();
		Mat grey = new Mat();

		/* Upscale the source before edge detection */
        double newWidth = 1.6 * (double) src.cols();
        double newHeight = 1.6 * (double) src.rows();
        // Resizes `src` in place, so the caller's Mat grows by 1.6 in each dimension (1000x750
        // becomes 1600x1200), and every later size check sees the upscaled image.
        Imgproc.resize(src, src, new Size(newWidth, newHeight));
        src.copyTo(grey);

        // Blur size grows with height, plus an extra that depends on the last stored group. For
        // 1200 rows, round(3.43) = 3, giving 4 when the group is "i" and 6 otherwise; the max
        // keeps images under 175 rows at a base of 1.
        double bSize = Math.max(1, Math.round(src.rows() / 350.0f)) + ( DataStore.get().gSetLastGroup().equals("i") ? 1 : 3);
        // Overwrites the copy made into `grey`; this blurred image feeds the first Canny, the
        // third shift entry and the Hough step.
        Imgproc.blur(src, grey, new Size(bSize, bSize));
        src.copyTo(edge);
        Log.d(TAG, "Finished initial blur");

		//perform initial canny edge detection
        Imgproc.Canny(grey, edge, settings.GenCannyThresh.LOW_THRESH, settings.GenCannyThresh.HIGH_THRESH, settings.GenCannyThresh.APERTURE_SIZE, false);

        //perform initial dilation and erosion
        if(settings.GenCannyED.PERFORM_ERODE_AND_DILATE) {
            Imgproc.dilate(edge, edge, Mat.ones(settings.GenCannyED.DILATE_VALUE, settings.GenCannyED.DILATE_VALUE, CV_8UC1));
            Imgproc.erode(edge, edge, Mat.ones(settings.GenCannyED.ERODE_VALUE, settings.GenCannyED.ERODE_VALUE, CV_8UC1));
        }
        timers[TIMER_GENERAL_CANNY] = System.nanoTime() - starttime;
		long hcstart = System.nanoTime();

        Log.d(TAG, "Finished initial canny");

		// Runs Canny again on intensity-scaled copies and ORs each result in, so this block can
		// only add edge pixels, never remove them.
		if (settings.HighContrast.USE) {

            Log.d(TAG, "Performing high contrast shifting");

			Mat shiftTarget = new Mat();
			Mat shiftDummy	= new Mat();
			Mat shiftEdge = new Mat();
            Mat temp = new Mat();

            //set the pre-sharpening settings
            if(settings.HighContrast.PreSharpenImage.USE) {

                Log.d(TAG, "Performing high contrast pre-sharpening");

                //perform the pre-sharpening steps on the source
                //we're creating a new image from the source (the input image is not modified)
                Mat med = new Mat();
                Mat gau = new Mat();
                Mat sharpened = new Mat();

                //perform the median blurring
                Imgproc.medianBlur(src, med, settings.HighContrast.PreSharpenImage.MEDIAN_BLUR);

                //Get the gaussian smoothed image
                int kernSize = settings.HighContrast.PreSharpenImage.MEDIAN_GAUS_KERN_SIZE;
                double x = settings.HighContrast.PreSharpenImage.MEDIAN_GAUS_SIGMA_X;
                Imgproc.GaussianBlur(med, gau, new Size(kernSize, kernSize), x);

                //combine the images
                double a = settings.HighContrast.PreSharpenImage.SRC1_WEIGHT_VALUE;
                double b = settings.HighContrast.PreSharpenImage.SRC2_WEIGHT_VALUE;
                double c = settings.HighContrast.PreSharpenImage.SCALAR;
                // Weighted sum med*a + gau*b + c; with a above 1 and b negative this subtracts the
                // smoothed image from the median one, sharpening it.
                Core.addWeighted(med, a, gau, b, c, sharpened);

                //set the source for the shifts
                sharpened.copyTo(shiftTarget);

                //cleanup
                med.release();
                gau.release();
                sharpened.release();

                Log.d(TAG, "Pre-sharpening complete");
            }
            else { //this is just if there is no pre-sharpening
                grey.copyTo(shiftTarget);
            }

            //save initial result instead of overwriting output when generating shifted versions
            edge.copyTo(temp);

            //loop through all of the requested shifts
            int i = 0;
            // `i` counts every entry, used or not, so the third entry in the list always scales
            // the blurred `grey` rather than the sharpened target.
            for(ProcessSettings.ShiftValues s : settings.HighContrast.SHIFT) {
                if(s.USE) {
                    //convert scale, except for the blurred (3rd) version
                    if(i == 2) {
                        // `convertTo` with rtype -1 keeps the depth and multiplies each value by
                        // `SCALE_VALUE`, clipping at the type's limits. For example, a scale of 2
                        // turns 100 and 130 into 200 and 255, changing the gradient Canny sees.
                        grey.convertTo(shiftDummy, -1, s.SCALE_VALUE, 0.0);
                    } else {
                        shiftTarget.convertTo(shiftDummy, -1, s.SCALE_VALUE, 0.0);
                    }

                    //perform canny on the shifted version
                    Imgproc.Canny(shiftDummy, shiftEdge,  settings.HighContrast.Thresh.LOW_THRESH, settings.HighContrast.Thresh.HIGH_THRESH, settings.HighContrast.Thresh.APERTURE_SIZE, settings.HighContrast.Thresh.USE_L2_GRADIENT);

                    //join this set with the first
                    Core.bitwise_or(temp, shiftEdge, temp);
                }
                i++;
            }

            //save to output
            temp.copyTo(edge);

			shiftTarget.release();
			shiftDummy.release();
			shiftEdge.release();
            temp.release();
            Log.d(TAG, "High Contrast Complete");
		}

        //perform probabilistic Hough transform to add general lines to the image
        if(settings.PPHT.USE) {

            Bitmap outputbmp = Bitmap.createBitmap(edge.cols(), edge.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(edge, outputbmp);

            Mat grey4PPHT = new Mat(grey.rows(), grey.cols(), CV_8UC1);
            grey.copyTo(grey4PPHT);

            // Expands `grey` to three channels because `processPPHT` begins with an RGB-to-grey
            // conversion.
            Imgproc.cvtColor(grey4PPHT, grey4PPHT, Imgproc.COLOR_GRAY2BGR);

            // Zeroed single-channel mask the size of `edge`, so drawn lines can be ORed straight
            // into `edge`.
            Mat lineMask = new Mat(edge.rows(), edge.cols(), CV_8UC1, Scalar.all(0));

            ArrayList<ArrayList<org.opencv.core.Point>> ll = new ArrayList<>();
            ArrayList<ArrayList<org.opencv.core.Point>> l = processPPHT(grey4PPHT, settings.PPHT.THRESH, settings.PPHT.MIN_LINE_LENGTH, settings.PPHT.MAX_LINE_GAP);
            Scalar col = new Scalar(255, 255, 255);
            drawPPHT(lineMask, l, col);
            Core.bitwise_or(edge, lineMask, edge);
            lineMask.release();
            grey4PPHT.release();

            Log.d(TAG, "PPHT Complete");
        }

        timers[TIMER_HIGH_CONTRAST] = System.nanoTime() - hcstart;
		long midstart = System.nanoTime();

        //perform middle canny erosion and dilation
        if(settings.MidCannyED.PERFORM_ERODE_AND_DILATE) {
            Imgproc.dilate(edge, edge, Mat.ones(settings.MidCannyED.DILATE_VALUE, settings.MidCannyED.DILATE_VALUE, CV_8UC1));
            Imgproc.erode(edge, edge, Mat.ones(settings.MidCannyED.ERODE_VALUE, settings.MidCannyED.ERODE_VALUE, CV_8UC1));
        }
		timers[TIMER_MID_CANNY] = System.nanoTime() - midstart;
		long contourstart = System.nanoTime();

        //determine the contours of the final image
        Log.d(TAG, "Determining contours");
        List<MatOfPoint> contours = new LinkedList<MatOfPoint>();
		Mat hierarchy = new Mat();
        // `RETR_TREE` returns every contour including nested ones, and `CHAIN_APPROX_SIMPLE` keeps
        // only segment endpoints. Redrawing them below at thickness 1 turns thick edge blobs into
        // one-pixel outlines.
        Imgproc.findContours(edge, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE, new org.opencv.core.Point(0,0));
		Mat contourImage = new Mat(edge.size(), CV_8UC3, Scalar.all(0));
		// `edge` is released here and rebound to `conv` at the end of this block.
		edge.release();
		Scalar colour = new Scalar(255,255,255);
		for (int idx = 0; idx < contours.size(); idx++) {
			// A `maxLevel` of 0 draws only contour `idx` itself, so the loop draws each contour
			// once in white.
			Imgproc.drawContours(contourImage, contours, idx, colour, 1, 8, hierarchy, 0, new org.opencv.core.Point());
		}
		hierarchy.release();
		Mat conv = new Mat();
		// The canvas is 3-channel; converting back gives the single-channel image the rest of the
		// pipeline uses.
		Imgproc.cvtColor(contourImage, conv, Imgproc.COLOR_RGB2GRAY);
		contourImage.release();
		edge = conv;
		timers[TIMER_CONTOURS] = System.nanoTime() - contourstart;
		long finalstart = System.nanoTime();

		Log.d(TAG, "Finished the contouring");

		//perform final dilation and erosion
        if(settings.FinalCannyED.PERFORM_ERODE_AND_DILATE) {
            Imgproc.dilate(edge, edge, Mat.ones(settings.FinalCannyED.DILATE_VALUE, settings.FinalCannyED.DILATE_VALUE, CV_8UC1));
            Imgproc.erode(edge, edge, Mat.ones(settings.FinalCannyED.ERODE_VALUE, settings.FinalCannyED.ERODE_VALUE, CV_8UC1));
        }
		timers[TIMER_FINAL_CANNY] = System.nanoTime() - finalstart;

        //get the percentage of the image that has been detected as edges
        float p = ((float) 1.0 * Core.countNonZero(edge))/edge.total();
        float perc = p*100; //convert to a percentage
        Log.d(TAG, "Percentage: " + perc + "%");
        Log.d(TAG, "Source dimensions: (" + src.cols() + ", " + src.rows() + ")"); //check the dimensions of the source image used

        //determine if the image is suitable for painting
        if(perc > 50 || perc < 5 || src.rows() < 480 || src.cols() < 480) { //check dimensions >= 480, coverage between 5 and 50%
            Log.d(TAG, "This image is probably not suitable for painting");
        } //end of suitability check

        /* this section is performed to determine what the resizing target should be */

        /* firstly calculate fastest time for this section, if slower need to limit the area */

        final long endtime = System.nanoTime(); //get end point to check the runtime

        // For example, 75,000,000 ns elapsed gives 3e8/7.5e7 = 4, whose square root is 2, so
        // `size_area` is 512,000 pixels. Any run slower than 300 ms truncates to 0 and makes
        // `size_area` 0.
        int sizebench = (int) (float) Math.sqrt(TIME_BENCHMARK/(endtime - starttime)); //ratio based on benchmark size
        int size_area = sizebench * AREA_BENCHMARK; //adjust the size

        // Budget below the requested area: keep the requested dimensions but swap them so the
        // longer side follows `src`'s orientation. For example, a 480x640 request for a 1600x1200
        // source becomes 640x480.
        if(size_area < (size.x * size.y)) { //if less than the existing, just adjust the aspect
            int h = Math.max(size.x, size.y);
            int w = Math.min(size.x, size.y);
            if(src.width() > src.height()) { //landscape
                size.x = h;
                size.y = w;
            } else { //portrait
                size.x = w;
                size.y = h;
            }
        } else if(size_area >= (src.height() * src.width())) { //for devices that are fast enough to not compress
            int h = Math.max(src.width(), src.height());
            int w = Math.min(src.width(), src.height());

            if(src.width() > src.height()) { //landscape
                size.x = h;
                size.y = w;
            } else { //portrait
                size.x = w;
                size.y = h;
            }
        }
        else { //otherwise base on the source dimensions
            // Otherwise the budget is filled at `src`'s aspect ratio. For example, a 640x480
            // request with a 512,000 budget and a 1600x1200 source (asr 0.75) gives x =
            // sqrt(682,667) = 826 and y = 619.
            double asr = 1.0 * src.height() / src.width();
            size.x = (int) Math.sqrt(size_area / asr);
            size.y = (int) (size.x * asr);
        } //end of sizing section

        /* Thinning portion of the code */
        final long startresize = System.nanoTime();

        Mat dst = new Mat();
        // `dst` is a separate copy, so `edge` can be released right after.
        edge.copyTo(dst);

        Log.d(TAG, "Setting target size to (" + size.x + ", " + size.y + ")");
		edge.release();
		timers[TIMER_RESIZE] = System.nanoTime() - startresize;
		long thinstart = System.nanoTime();

		Log.d(TAG, "Thinning the lines");
        // `Size` takes width first; a chosen 826x619 becomes 824x617.
        Imgproc.resize(dst, dst, new Size(size.x - 2, size.y - 2));
		// Thins the 0/255 image in place and leaves it 0/255 with lines one pixel wide.
		thinning(dst);
        Imgproc.dilate(dst,  dst,  Mat.ones(1,1,CV_8UC1));
        Imgproc.erode(dst,  dst,  Mat.ones(1,1,CV_8UC1));
		Log.d(TAG, "All done thinning");
		timers[TIMER_THINNING] = System.nanoTime() - thinstart;
		timers[TIMER_TOTAL] = System.nanoTime() - starttime;
		Log.d(TAG, "Finished with the boring stuff");
		printTimers();

        return new DefaultMask(dst); //return the result of this process
	}

    /**
     * Returns each Hough segment as a two-point list of start and end. `src` is expected to have
     * three channels since it is converted from RGB to grey first.
     */
    private ArrayList<ArrayList<org.opencv.core.Point>> processPPHT(Mat src, int votesThreshold,double MinLineLength,double MaxLineGap) {
        Mat dst = new Mat();

        Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGB2GRAY);

        double low = 20.0;
        double high = 80.0;

        Mat canny = new Mat();
        dst.copyTo(canny);
        // Fixed thresholds of 20 and 80, independent of the settings, produce the edges the Hough
        // step votes on.
        Imgproc.Canny(dst, canny, low, high);

        Mat lines = new Mat();
        // Uses a 1-pixel and 1-degree resolution. A segment needs `votesThreshold` votes and at
        // least `MinLineLength` pixels, and may bridge gaps up to `MaxLineGap`.
        Imgproc.HoughLinesP(canny, lines, 1, Math.PI/180.0, votesThreshold, MinLineLength, MaxLineGap);

        ArrayList<ArrayList<org.opencv.core.Point>> points = new ArrayList<>();

        for(int row = 0; row < lines.rows(); row++){
            // Each row of `lines` holds x1, y1, x2, y2 of one segment.
            double[] data = lines.get(row, 0);

            ArrayList<org.opencv.core.Point> l = new ArrayList<>();
            l.add(new org.opencv.core.Point(data[0], data[1]));
            l.add(new org.opencv.core.Point(data[2], data[3]));
            points.add(l);
        }

        return points;
    }

    /**
     * Draws each segment in `colour` at thickness 2 into `image` in place; each entry must hold
     * two points, as `processPPHT` builds them.
     */
    private void drawPPHT(Mat image, ArrayList<ArrayList<org.opencv.core.Point>> points, Scalar colour) {
        for(int i = 0; i < points.size(); i++) {
            Imgproc.line(image, points.get(i).get(0), points.get(i).get(1), colour, 2);
        }

        Bitmap outputbmp = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(image, outputbmp);

        Log.e("","");
    }

    /**
     * Flat pixel indices (row * cols + col) of edge pixels still in play, ended by -1; sized for
     * every non-zero pixel plus the terminator.
     */
    private int[] thinningPath;
    /**
     * Two flat copies of the image: index 0 is read for neighbour tests and index 1 receives
     * removals. This way a pass judges every pixel against the image as it stood when the pass
     * began.
     */
    private byte[][] thinningBuffer;
    private boolean thinningUsePath; //Use the binary image or the list
    private byte[] cumulativeCounts;

	/**
	 * Thins the binary mask in `src` with Zhang–Suen, alternating its two sub-passes until a full
	 * round removes nothing.
	 */
	private void thinning(Mat src) {
        long start = System.currentTimeMillis();

        // Scales 255 to 1 so neighbour sums count set pixels directly; the conversion at the end
        // restores 255.
        src.convertTo(src, -1, 1/255F);

        thinningPath = new int[Core.countNonZero(src) + 1];
        thinningBuffer = new byte[2][];
        thinningBuffer[0] = new byte[src.cols() * src.rows()];
        thinningBuffer[1] = new byte[src.cols() * src.rows()];

        src.get(0,0,thinningBuffer[0]);

        int edge_counter = 0;

        // collect the indices of all non-border edge pixels, terminated by -1
        for(int r = 1; r < src.rows() - 1; r++) {
            for(int c = 1; c < src.cols() - 1; c++) {
                if(thinningBuffer[0][(r * src.cols()) + c] > 0) {
                    thinningPath[edge_counter] = (r * src.cols()) + c;
                    edge_counter++;
                }
            }
        }

        thinningPath[edge_counter] = -1;
        Log.d(TAG, "Thinning path: " + thinningPath.length);
        Log.d(TAG, "Thinning path index: " + edge_counter);

        thinningUsePath = true;

        boolean bothChanged;
        // One round is pass 0 then pass 1; the loop ends only after a round in which neither pass
        // removed a pixel.
        do {
            boolean[] iter = { thinningIteration(src, 0), thinningIteration(src, 1) };
            bothChanged = (iter[0] || iter[1]);
        } while (bothChanged);

        src.convertTo(src, -1, 255D);
        double millis = ( System.currentTimeMillis() - start );
        Log.e("[ THINNING ]", (millis / 1000) + "s");
    }

    /**
     * Runs one Zhang–Suen sub-pass over the pixels in `thinningPath`, writes the result back to
     * `src` and returns whether any pixel was removed.
     */
    private boolean thinningIteration(Mat src, int pass) {
        // Both buffers are reloaded from `src` so that removals from the previous pass are seen.
        src.get(0,0,thinningBuffer[0]);
        src.get(0,0,thinningBuffer[1]);

        boolean contin = false;

        // With `thinningUsePath` false, no pixels are visited, `src` is rewritten unchanged and
        // false is returned.
        if (thinningUsePath) {
            int edge_counter = 0;

            int index = 0;

            // walk the remaining edge pixels, compacting the path as pixels are removed
            while(thinningPath[index] != -1 && index < thinningPath.length) {
                int row = thinningPath[index] / src.cols();
                int c =  thinningPath[index] % src.cols();
                index++;

                // Each visited pixel is first kept by copying it into the compacted slot. A
                // removal below undoes this by stepping `edge_counter` back, so the path shrinks
                // as the image thins.
                thinningPath[edge_counter] = (row * src.cols()) + c;
                edge_counter++;
                // `P2` to `P9` are the eight neighbours, clockwise from the pixel above, each 0 or
                // 1.
                double P2 = thinningBuffer[0][((row - 1) * src.cols()) + c];
                double P3 = thinningBuffer[0][((row - 1) * src.cols()) + (c + 1)];
                double P4 = thinningBuffer[0][(row * src.cols()) + (c + 1)];
                double P5 = thinningBuffer[0][((row + 1) * src.cols()) + (c + 1)];
                double P6 = thinningBuffer[0][((row + 1) * src.cols()) + c];
                double P7 = thinningBuffer[0][((row + 1) * src.cols()) + (c - 1)];
                double P8 = thinningBuffer[0][(row * src.cols()) + (c - 1)];
                double P9 = thinningBuffer[0][((row - 1) * src.cols()) + (c - 1)];

                // `BP1` is the number of set neighbours; more than 6 marks an interior pixel,
                // which stays.
                double BP1 = P2 + P3 + P4 + P5 + P6 + P7 + P8 + P9;
                if (BP1 > 6) continue;

                // `AP1` counts 0-to-1 steps around the ring `P2`..`P9`..`P2`; exactly one means
                // the set neighbours form a single run. For example, with only `P2` and `P3` set,
                // `BP1` is 2 and the only step is `P9` to `P2`, so `AP1` is 1.
                double AP1 = 0;
                if (P3 > P2) AP1++;
                if (P4 > P3) AP1++;
                if (P5 > P4) AP1++;
                if (P6 > P5) AP1++;
                if (P7 > P6) AP1++;
                if (P8 > P7) AP1++;
                if (P9 > P8) AP1++;
                if (P2 > P9) AP1++;

                // Pass 0 needs `P4` or `P6` empty, or both `P2` and `P8` empty; pass 1 needs `P2`
                // or `P8` empty, or both `P4` and `P6` empty. In the `P2`/`P3` example, `P4` and
                // `P6` are 0, so that pixel is removed in pass 0.
                double Pa = (pass == 0) ? (P2 * P4 * P6) : (P2 * P4 * P8);
                double Pb = (pass == 0) ? (P4 * P6 * P8) : (P2 * P6 * P8);

                if ((AP1 == 1 && BP1 >= 2 && BP1 <= 6 && Pa == 0 && Pb == 0)) {
                    thinningBuffer[1][(row * src.cols()) + c] = 0;
                    contin = true;

                    edge_counter--;
                }
            }

            // Ends the compacted path; entries past the terminator are stale and ignored on the
            // next pass.
            thinningPath[edge_counter] = -1;
        }

        // Writes the pass result into `src`, where the next call reads it.
        src.put(0,0, thinningBuffer[1]);
        return(contin);
    }

	private void printTimers() {
	}
}
