/*
 * Holds three fixed, immutable parameter presets for an image-processing pipeline. Each preset has
 * a Canny-style threshold set, erode/dilate settings for three stages, a high-contrast block,
 * line-detection parameters and a skeleton flag. Each static getter builds its preset on the first
 * call and caches it in a private static field, so later calls return the same object. The nested
 * value classes have protected constructors and are final, so code outside this package cannot
 * build them. Processing steps such as SharpenImageProcess and ShiftContrastImageProcess take one
 * nested group each rather than the whole settings object.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

public final class ProcessSettings {


    /**
     * Threshold set for the general Canny pass; in every preset the high threshold is three times
     * the low one, e.g. 15 and 45 for LOW.
     */
    public final ThreshValues GenCannyThresh;

    /**
     * Erode/dilate settings for three stages. GenCannyED is enabled only in LOW, MidCannyED only
     * in MEDIUM and HIGH, and FinalCannyED is the same (enabled, 8, 16) in all three presets.
     */
    public final ErodeAndDilateValues GenCannyED;
    public final ErodeAndDilateValues MidCannyED;
    public final ErodeAndDilateValues FinalCannyED;

    /**
     * Its USE flag is true in every preset.
     */
    public final HighContrastValues HighContrast;

    /**
     * LOW disables these line settings; MEDIUM and HIGH enable them with different threshold,
     * length and gap values.
     */
    public final PPHTValues PPHT;

    /**
     * True in all three presets.
     */
    public final boolean PERFORM_SKELETON;



    /**
     * Cache for each preset; each stays null until its matching getter first runs.
     */
    private static ProcessSettings LOW, MEDIUM, HIGH;
    public static ProcessSettings getLowSettings(){
        // Only the first call constructs the preset; later calls skip this block and reuse the
        // cached object.
        if (LOW == null){
            LOW = new ProcessSettings(

                    new ThreshValues(15d,45d,3 , false),
                    new ErodeAndDilateValues(true,10,12),
                    new ErodeAndDilateValues(false,10,12),
                    new ErodeAndDilateValues(true,8,16),

                    new HighContrastValues(

                            true,
                            new ShiftValues(true,1.05),
                            new ShiftValues(true,1.1),
                            new ShiftValues(true,1.2),
                            new ShiftValues(true,.95),
                            new ShiftValues(true,.9),
                            new ShiftValues(true,.8),

                            new ThreshValues(15d,45d,3,true),
                            new PreSharpenImageValues(true,13,0,3,1.5,-.5,0)
                    ),

                    new PPHTValues(false,90,30,10),
                    true
            );
        }

        return LOW;

    }

    /**
     * Medium preset: lower Canny thresholds (10/30) than LOW and larger erode/dilate counts
     * (16/17), with the first stage off and the middle stage on.
     */
    public static ProcessSettings getMediumSettings(){
        if (MEDIUM == null){
            MEDIUM = new ProcessSettings(


                    new ThreshValues(10d,30d,3 , false),
                    new ErodeAndDilateValues(false,16,17),
                    new ErodeAndDilateValues(true,16,17),
                    new ErodeAndDilateValues(true,8,16),

                    new HighContrastValues(
                            true,
                            new ShiftValues(true,1.05),
                            new ShiftValues(true,1.1),
                            new ShiftValues(true,1.2),
                            new ShiftValues(true,.95),
                            new ShiftValues(true,.9),
                            new ShiftValues(true,.8),
                            new ThreshValues(10d,30d,3,true),
                            new PreSharpenImageValues(true,13,0,3,1.5,-.5,0)
                    ),

                    new PPHTValues(true,30,15,25),
                    true
            );
        }
        return MEDIUM;

    }

    /**
     * High preset: the lowest thresholds (7/21), the largest erode/dilate counts (18/26), and line
     * settings of threshold 40, minimum length 10 and gap 5.
     */
    public static ProcessSettings getHighSettings(){
        if (HIGH == null){
            HIGH = new ProcessSettings(

                    new ThreshValues(7d,21d,3,false),
                    new ErodeAndDilateValues(false,18,26),
                    new ErodeAndDilateValues(true,18,26),
                    new ErodeAndDilateValues(true,8,16),

                    new HighContrastValues(
                            true,
                            new ShiftValues(true,1.05),
                            new ShiftValues(true,1.1),
                            new ShiftValues(true,1.2),
                            new ShiftValues(true,.95),
                            new ShiftValues(true,.9),
                            new ShiftValues(true,.8),
                            new ThreshValues(7d,21d,3,true),
                            new PreSharpenImageValues(true,13,0,3,1.5,-.5,0)
                    ),

                    new PPHTValues(true,40,10,5),
                    true
            );
        }

        return HIGH;
    }


    /**
     * Private, so the three getters are the only way to get an instance. The arguments are stored
     * as given, with no copying or null checks.
     */
    private ProcessSettings(

            ThreshValues genCanny,
            ErodeAndDilateValues genCannyED,
            ErodeAndDilateValues midCannyED,
            ErodeAndDilateValues finalCannyED,
            HighContrastValues HighContrastValues,

            PPHTValues PPHT,
            boolean perform_skeleton

    ) {
        this.GenCannyThresh = genCanny;
        this.GenCannyED = genCannyED;
        this.MidCannyED = midCannyED;
        this.FinalCannyED = finalCannyED;
        this.HighContrast = HighContrastValues;
        this.PPHT = PPHT;
        this.PERFORM_SKELETON = perform_skeleton;



    }

    /**
     * Always returns null rather than one of the presets.
     */
    public static ProcessSettings getNullFiller(){
        return null;
    }



    /* INNER CLASSES */


    public static final class ThreshValues {
        /**
         * The presets use aperture 3 everywhere and turn the L2 flag on only in the copy inside
         * HighContrastValues, whose thresholds match the preset's own.
         */
        public final double LOW_THRESH;
        public final double HIGH_THRESH;
        public final int APERTURE_SIZE;
        public final boolean USE_L2_GRADIENT;

        protected ThreshValues(double lt , double ht, int as , boolean ug){
            this.LOW_THRESH = lt;
            this.HIGH_THRESH = ht;
            this.APERTURE_SIZE = as;
            this.USE_L2_GRADIENT = ug;
        }
    }



    /**
     * A flag plus erode and dilate counts for one stage; the counts are kept even when the flag is
     * false.
     */
    public static final class ErodeAndDilateValues {

        public final boolean PERFORM_ERODE_AND_DILATE;
        public final int ERODE_VALUE;
        public final int DILATE_VALUE;

        protected ErodeAndDilateValues(boolean perform, int erode, int dilate){
            this.PERFORM_ERODE_AND_DILATE = perform;
            this.ERODE_VALUE = erode;
            this.DILATE_VALUE = dilate;
        }
    }


    public static final class HighContrastValues {

        public final boolean USE;
        public final ShiftValues[] SHIFT;
        public final ThreshValues Thresh;
        public final PreSharpenImageValues PreSharpenImage;

        protected HighContrastValues(


                boolean usage,
                ShiftValues s1,
                ShiftValues s2,
                ShiftValues s3,
                ShiftValues s4,
                ShiftValues s5,
                ShiftValues s6,
                ThreshValues thresh,
                PreSharpenImageValues preSharpenImageValues


        ){
            USE = usage;
            // Packs the six shift arguments in order, so SHIFT[0] is s1 and SHIFT[5] is s6. The
            // presets put scales above 1 (1.05, 1.1, 1.2) first and those below 1 (0.95, 0.9, 0.8)
            // after.
            SHIFT = new ShiftValues[]{s1,s2,s3,s4,s5,s6};
            Thresh = thresh;
            PreSharpenImage = preSharpenImageValues;
        }

    }


    /**
     * ShiftContrastImageProcess multiplies every pixel value by SCALE_VALUE only when USE is set.
     */
    public static final class ShiftValues{
        public final boolean USE;
        public final double SCALE_VALUE;

        protected ShiftValues(boolean use , double scale){
            USE = use;
            SCALE_VALUE = scale;
        }
    }



    /**
     * Consumed by SharpenImageProcess: median kernel size, Gaussian kernel size and sigma, two
     * blend weights and an added constant. All presets use 13, 0, 3, 1.5, -0.5 and 0.
     */
    public static final class PreSharpenImageValues{
        public final boolean USE;
        public final int MEDIAN_BLUR;
        public final int MEDIAN_GAUS_KERN_SIZE;
        public final double MEDIAN_GAUS_SIGMA_X;
        public final double SRC1_WEIGHT_VALUE;
        public final double SRC2_WEIGHT_VALUE;
        public final double SCALAR;

        protected PreSharpenImageValues(
                boolean use,
                int mB,
                int mGKS,
                double mGSx,
                double w1,
                double w2,
                double sc




        ){
            USE = use;
            MEDIAN_BLUR = mB;
            MEDIAN_GAUS_KERN_SIZE = mGKS;
            MEDIAN_GAUS_SIGMA_X = mGSx;
            SRC1_WEIGHT_VALUE = w1;
            SRC2_WEIGHT_VALUE = w2;
            SCALAR = sc;
        }
    }


    /**
     * An enable flag plus threshold, minimum line length and maximum line gap; LOW keeps its
     * values (90, 30, 10) even though its flag is false.
     */
    public static final class PPHTValues{

        public final boolean USE;
        public final int    THRESH;
        public final double MIN_LINE_LENGTH;
        public final double MAX_LINE_GAP;

        protected PPHTValues(boolean use , int th, double MLLen, double MLGap){
            this.USE = use;
            this.THRESH          = th;
            this.MIN_LINE_LENGTH = MLLen;
            this.MAX_LINE_GAP    = MLGap;
        }
    }

}
