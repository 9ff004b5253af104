/*
 * Finds the palette colours closest to a given colour by Euclidean distance in CIE Lab space.
 * findBestApproximations keeps widening a distance tolerance until getColourObjects returns at
 * least one non-texture colour from the last-used palette group within it. It then sorts those
 * matches by distance and returns up to sixteen of them, nearest first.
 */
package com.norretix.colourdesign.package_utils;

import androidx.core.graphics.ColorUtils;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.container_objs.obj_colour;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/*
    CLASS TO DETERMINE A LIST OR THE MOST SUITABLE MATCHED COLOURS
    THIS CLASS IS USED TO DETERMINE WHAT COLOURS THE ACTIVE IMAGE SEGMENT IS CLOSEST TO
 */

public class colour_detection_core {

    /**
     * Upper bound for the tolerance search, set once on the first findBestApproximations call; the
     * sums used there give about 360.6.
     */
    private static double max;

    public static class distance_hsv implements Comparable<distance_hsv> {
        public double distance;
        public obj_colour colour;

        @Override
        public int compareTo(distance_hsv hsv) {
            // Orders by ascending distance so Collections.sort puts the nearest colour first.
            if(this.distance < hsv.distance) {
                return -1;
            } else if (this.distance > hsv.distance) {
                return 1;
            }
            return 0;
        }
    }

    private static List<distance_hsv> getColourObjects(int colour, double distance_tolerance){
        List<distance_hsv> set = new LinkedList<>();

        for (obj_colour cstore:DataStore.get().getPaletteGroupStore().getGroup(DataStore.get().gSetLastGroup()).getColours()){
            // Only distances strictly below the tolerance are kept; a colour that throws during
            // conversion or comparison is logged and skipped.
            try{
                if (!cstore.isTexture()){

                    obj_colour c = cstore;


                    double m = colour_detection_core.compareColour(c.getAsIntColour(),colour);

                    if(m < distance_tolerance) {
                        distance_hsv hsv = new distance_hsv();
                        hsv.distance = m;
                        hsv.colour = cstore;
                        if (!set.contains(hsv))
                            set.add(hsv);
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return set;
    }

    public static LinkedList<obj_colour> findBestApproximations(int colour){
        List<distance_hsv> options = new LinkedList<>();

        if (max == 0) {
            max = Math.sqrt(func_distance(0.0, 1.0) + func_distance(-128.0, 127.0) + func_distance(-128.0, 127.0));
        }

        // widen the tolerance in steps of 50 until a match is found
        for(int diff = 0; options.isEmpty()&&diff<max;){

            // The tolerances tried are 50, 100 and so on; since max is about 360.6 the last is
            // 400, so there are at most eight passes, and if none matches the returned list is
            // empty.
            diff+=50;
            options = getColourObjects(colour,diff);

        }
        // options should be considered best so far
        Collections.sort(options);
        // Caps the result at sixteen colours, or fewer when fewer matched.
        int limit = 16;
        if (limit >options.size()){
            limit = options.size();
        }

        List<distance_hsv> best = options.subList(0,limit);
        LinkedList<obj_colour> cols = new LinkedList<>();
        for(int i = 0;i<best.size();i++){
            cols.add(best.get(i).colour);
        }

        return cols;
    }

    private static void revertNormalise(float[] hsv){
        hsv[1] = hsv[1]*100.0f;
        hsv[2] = hsv[2]*100.0f;
    }


    public static double compareColour(int cSrc, int cReq) {
        double[] s1 = new double[3];
        double[] s2 = new double[3];

        // Alpha is dropped; only the red, green and blue bytes are converted to Lab.
        int r1 = cSrc >> 16 & 255;
        int g1 = cSrc >> 8 & 255;
        int b1 = cSrc & 255;

        ColorUtils.RGBToLAB(r1, g1, b1, s1);

        int r2 = cReq >> 16 & 255;
        int g2 = cReq >> 8 & 255;
        int b2 = cReq & 255;

        ColorUtils.RGBToLAB(r2, g2, b2, s2);

        return Math.sqrt(func_distance(s1[0], s2[0]) + func_distance(s1[1], s2[1]) + func_distance(s1[2], s2[2]));
    }

    private static double func_distance(double a, double b) { //(x-y)*(x-y)

        return (a - b) * (a - b);
    }
}
