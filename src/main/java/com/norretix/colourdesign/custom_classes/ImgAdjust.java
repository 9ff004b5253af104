/*
 * Recolours a bitmap for one of three times of day using OpenCV. Each pixel gets one colour
 * channel shifted by an amount scaled by its luminance, then all three channels are rescaled by a
 * brightness multiplier. For the evening exterior case, lightness and saturation are also reduced
 * in HLS space. The interior flag selects a gentler set of tables. The result is written into a
 * bitmap, saved as a JPEG in the external cache and returned.
 */
package com.norretix.colourdesign.custom_classes;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImgAdjust {

    private static int mMaxChar = 255;
    private static double mColInc = 0.45;
    /**
     * Scale for the brightness and contrast tables; 0.005 * 20 moves the brightness multiplier by
     * 0.1.
     */
    private static double mInc = 0.005;

    /**
     * Values for adjustFor; any other value skips every adjustment, so pixels only go through the
     * RGB-HLS-RGB conversions.
     */
    public static final int MORNING = 0, MIDDAY = 1, EVENING = 2;
    /**
     * Working matrices reassigned on every adjust call, so concurrent calls on one instance would
     * share them.
     */
    private Mat mSourceMat, mDestMat;



    /**
     * ADJUST IMAGE USING OPENCV
     * @param sourceBitmap Bitmap of image to be adjusted
     * @param adjustFor Time choice which img is adjusted for
     * @return Adjusted bitmap
     */
    public Bitmap adjust(Context context, Bitmap sourceBitmap, int adjustFor, boolean interior){
        mSourceMat = new Mat(sourceBitmap.getWidth(), sourceBitmap.getHeight(), CvType.CV_8UC1);
        mDestMat = new Mat(sourceBitmap.getWidth(), sourceBitmap.getHeight(), CvType.CV_8UC1);
        // bitmapToMat yields a four-channel RGBA Mat; dropping alpha lets each pixel be read as
        // [R, G, B].
        Utils.bitmapToMat(sourceBitmap, mSourceMat);
        Imgproc.cvtColor(mSourceMat, mDestMat, Imgproc.COLOR_RGBA2RGB);

        // Tables are indexed 0 morning, 1 midday, 2 evening; the exterior shifts are 15.75, 6.75
        // and 6.75, and the interior ones are half of those.
        double[] colorCompensation = {mColInc*35d, mColInc*(15d), mColInc*(15d)};
        double[] colorCompensationInt = {mColInc*(35d/2d), mColInc*(15d/2d), mColInc*(15d/2d)};
        double[] colorCompensationCheck = interior ? colorCompensationInt : colorCompensation;

        // Each entry becomes the multiplier 1 - entry: exterior 0.9, 1.05, 0.925 and interior
        // 1.065, 1.0, 1.05.
        double[] brightnessCompensation = {mInc*20d, mInc*-10d, mInc*(15d)};
        double[] brightnessCompensationInt = {mInc*-13d, mInc*(0d), mInc*-10d};
        double[] brightnessCompensationCheck = interior ? brightnessCompensationInt : brightnessCompensation;

        // Every contrast entry is below 1 in magnitude, so the (int) cast in the loop makes each
        // beta 0.
        double[] contrastCompensation = {mInc*15d, mInc*-10d, mInc*(15d)};
        double[] contrastCompensationInt = {mInc*10d, mInc*(0d), mInc*(10d)};
        double[] contrastCompensationCheck = interior ? contrastCompensationInt : contrastCompensation;
        for (int r=0 ; r<mDestMat.rows() ; r++) {
            for (int c = 0; c < mDestMat.cols(); c++) {
                // ADJUST COLOUR TEMP
                double[] currentColour = mDestMat.get(r, c);
                // Inverse of the pixel's weighted luminance, so dividing a shift by it scales the
                // shift by luminance/255 and dark pixels barely move. A black pixel gives Infinity
                // and an added 0.
                double colourCompensation = (255d/(currentColour[0] * 0.2126d + currentColour[1] * 0.7152d + currentColour[2] * 0.0722d));
                switch (adjustFor){
                case MORNING:
                    // Red 200 with luminance 150 gains 15.75 * 150/255 ≈ 9.3 and truncates to 209;
                    // times 0.9 that gives 188. Midday shifts blue instead.
                    currentColour[0] = currentColour[0] + (colorCompensationCheck[0] / colourCompensation);
                    currentColour[0] = adjustBrightnessAndContrast(1 - brightnessCompensationCheck[0], 0 - (int)contrastCompensationCheck[0], (int)currentColour[0]);
                    currentColour[1] = adjustBrightnessAndContrast(1 - brightnessCompensationCheck[0], 0 - (int)contrastCompensationCheck[0], (int)currentColour[1]);
                    currentColour[2] = adjustBrightnessAndContrast(1 - brightnessCompensationCheck[0], 0 - (int)contrastCompensationCheck[0], (int)currentColour[2]);
                    break;
                case MIDDAY:
                    currentColour[2] = currentColour[2] + (colorCompensationCheck[1] / colourCompensation);
                    currentColour[0] = adjustBrightnessAndContrast(1 - brightnessCompensationCheck[1], 0 - (int)contrastCompensationCheck[1], (int)currentColour[0]);
                    currentColour[1] = adjustBrightnessAndContrast(1 - brightnessCompensationCheck[1], 0 - (int)contrastCompensationCheck[1], (int)currentColour[1]);
                    currentColour[2] = adjustBrightnessAndContrast(1 - brightnessCompensationCheck[1], 0 - (int)contrastCompensationCheck[1], (int)currentColour[2]);
                    break;
                case EVENING:
                    currentColour[0] = currentColour[0] + (colorCompensationCheck[2] / colourCompensation);
                    currentColour[0] = adjustBrightnessAndContrast(1 - brightnessCompensationCheck[2], 0 - (int)contrastCompensationCheck[2], (int)currentColour[0]);
                    currentColour[1] = adjustBrightnessAndContrast(1 - brightnessCompensationCheck[2], 0 - (int)contrastCompensationCheck[2], (int)currentColour[1]);
                    currentColour[2] = adjustBrightnessAndContrast(1 - brightnessCompensationCheck[2], 0 - (int)contrastCompensationCheck[2], (int)currentColour[2]);
                    break;
                }
                mDestMat.put(r, c, currentColour);
            }
        }

        // COLOUR LAYER OPERATIONS FOR EACH TIME
        Imgproc.cvtColor(mDestMat, mDestMat, Imgproc.COLOR_RGB2HLS);
        switch (adjustFor){
            case MORNING:
                break;
            case MIDDAY:
                break;
            case EVENING:
                if (!interior)
                    for (int r=0 ; r<mDestMat.rows() ; r++) {
                        for (int c=0 ; c<mDestMat.cols() ; c++) {
                            double[] currentColour = mDestMat.get(r, c);
                            double saturationNorm = (255d/(currentColour[1]+0.1d));
                            // Lightness 200 drops by 58.5 * 200.1/255 ≈ 45.9, and saturation falls
                            // by 54 * (S + 0.1)/255. The 0.1 keeps a zero channel from dividing by
                            // zero.
                            currentColour[1] = currentColour[1] - (130d*mColInc)/saturationNorm;
                            currentColour[2] = currentColour[2] - (120d*mColInc)/(255d/(currentColour[2]+0.1d));
                            mDestMat.put(r, c, currentColour);
                        }
                    }
                break;
        }
        Imgproc.cvtColor(mDestMat, mDestMat, Imgproc.COLOR_HLS2RGB);

        Bitmap bmp = Bitmap.createBitmap(sourceBitmap);
        Utils.matToBitmap(mDestMat, bmp);
        try {
            // Each time of day overwrites its own file_<adjustFor>.jpg; any failure is swallowed
            // and the bitmap is still returned.
            FileOutputStream out = new FileOutputStream(context.getExternalCacheDir() + "/file_" + String.valueOf(adjustFor) + ".jpg");
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {}
        return bmp;
    }

    /**
     * ADJUST PIXEL BRIGHTNESS/CONTRAST
     * @param alpha Alpha value
     * @param beta Beta value
     * @param pixValue Original value of selected pixel
     * @return  Adjusted pixel value
     */
    private int adjustBrightnessAndContrast(double alpha, int beta, int pixValue){
        // Truncates alpha * value + beta toward zero, then clamps it, so 1.05 * 250 = 262.5
        // becomes 255.
        return mSaturateCast((int)((alpha*pixValue)+beta));
    }

    /**
     * SATURATE CAST OF CHARACTER
     * @param valToCast Value being cast
     * @return Casted value
     */
    private int mSaturateCast(int valToCast){
        if (valToCast > mMaxChar)
            valToCast = mMaxChar;
        else if (valToCast < 0)
            valToCast = 0;
        return valToCast;
    }
}
