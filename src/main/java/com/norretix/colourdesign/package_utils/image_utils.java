/*
 * Picks the main colours of a bitmap off the UI thread and matches each to a catalogue colour.
 * fetch_dominant_colours buckets the pixels of a shrunken copy by coarse colour, averages the most
 * populated buckets, and keeps the first colour_detection_core match for each average;
 * onPostExecute then hands the list to the listener on the UI thread. WeightedHSV turns a hex
 * string into HSV and scores the distance between two colours, with hue weighted twice as much as
 * saturation or value.
 */
package com.norretix.colourdesign.package_utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.norretix.colourdesign.package_objects.container_objs.obj_colour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public class image_utils {

    /**
     * A 32 by 32 sample gives 1024 pixels, so no bucket count can pass 1024.
     */
    private static final int SAMPLE_SIZE = 32;
    private static final int MAX_DOMINANT_COLOURS = 5;

    public interface dominant_colour_listener {
        void dominantColoursReturned(LinkedList<obj_colour> colours);
    }

    /*
        FINDS THE MOST COMMON COLOURS OF A BITMAP AND RETURNS THE CLOSEST CATALOGUE COLOUR OF EACH
     */
    public static class fetch_dominant_colours extends AsyncTask<Void, Void, LinkedList<obj_colour>> {

        private Bitmap mBitmap;
        private dominant_colour_listener mListener;

        public fetch_dominant_colours(Bitmap bmp, dominant_colour_listener listener) {
            mBitmap = bmp;
            mListener = listener;
        }

        @Override
        protected LinkedList<obj_colour> doInBackground(Void... voids) {
            LinkedList<obj_colour> result = new LinkedList<>();
            // A null bitmap still reaches the listener, as an empty list.
            if (mBitmap == null) {
                return result;
            }

            // bucket the pixels of a small copy: {count, r, g, b} per bucket
            Bitmap small = Bitmap.createScaledBitmap(mBitmap, SAMPLE_SIZE, SAMPLE_SIZE, true);
            HashMap<Integer, int[]> buckets = new HashMap<>();
            for (int x = 0; x < SAMPLE_SIZE; x++) {
                for (int y = 0; y < SAMPLE_SIZE; y++) {
                    int c = small.getPixel(x, y);
                    // The top three bits of each channel give a key from 0 to 511; for example
                    // (200,100,50) gives 6<<6 | 3<<3 | 1 = 409.
                    int key = ((Color.red(c) >> 5) << 6) | ((Color.green(c) >> 5) << 3) | (Color.blue(c) >> 5);
                    int[] b = buckets.get(key);
                    if (b == null) {
                        b = new int[4];
                        buckets.put(key, b);
                    }
                    b[0]++;
                    b[1] += Color.red(c);
                    b[2] += Color.green(c);
                    b[3] += Color.blue(c);
                }
            }

            ArrayList<int[]> sorted = new ArrayList<>(buckets.values());
            Collections.sort(sorted, new Comparator<int[]>() {
                @Override
                public int compare(int[] a, int[] b) {
                    // Largest count comes first; ties keep the HashMap's iteration order, which is
                    // unspecified.
                    return b[0] - a[0];
                }
            });

            for (int i = 0; i < sorted.size() && i < MAX_DOMINANT_COLOURS; i++) {
                int[] b = sorted.get(i);
                // Integer mean of the bucket; for example, reds of 200 and 211 give 411/2 = 205.
                LinkedList<obj_colour> matches = colour_detection_core.findBestApproximations(Color.rgb(b[1] / b[0], b[2] / b[0], b[3] / b[0]));
                // Matches already taken are skipped, so fewer than five colours may come back.
                if (!matches.isEmpty() && !result.contains(matches.getFirst())) {
                    result.add(matches.getFirst());
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(LinkedList<obj_colour> colours) {
            if (mListener != null) {
                mListener.dominantColoursReturned(colours);
            }
        }
    }

    /*
        HSV VALUES OF A COLOUR, COMPARED WITH A WEIGHTED DISTANCE (HUE COUNTS MOST)
     */
    public static class WeightedHSV {

        private static final double HUE_WEIGHT = 0.5;
        private static final double SATURATION_WEIGHT = 0.25;
        private static final double VALUE_WEIGHT = 0.25;

        public float[] hsv = new float[3];

        public void initWithHex(String hex) {
            Color.colorToHSV(Color.parseColor(hex), hsv);
        }

        public double compareColorValues(WeightedHSV other) {
            double dh = Math.abs(hsv[0] - other.hsv[0]);
            // Takes the shorter way round the hue circle, scaled to 0..1; hues 350 and 10 give
            // 20/180, about 0.11.
            dh = Math.min(dh, 360 - dh) / 180.0;
            double ds = hsv[1] - other.hsv[1];
            double dv = hsv[2] - other.hsv[2];
            // Saturation and value are already in 0..1 and the weights sum to 1, so the score
            // stays within 0..1.
            return Math.sqrt(HUE_WEIGHT * dh * dh + SATURATION_WEIGHT * ds * ds + VALUE_WEIGHT * dv * dv);
        }
    }
}
