/*
 * Rewrites an Android bitmap pixel by pixel using a brightness-based edge test. Both public entry
 * points copy the bitmap into an int array, compute every output pixel from that unchanged copy,
 * and write the result back into the same bitmap. The two-argument form takes each detected edge
 * pixel from a second bitmap and keeps the others. The one-argument form follows the edge along
 * its length, estimates a sub-pixel offset and samples the source at the shifted position. Luma,
 * thresholds and step sizes come from the shared static helpers and constants.
 */
package com.norretix.colourdesign.custom_classes;

import android.graphics.Bitmap;

public class AndroidFXAA
{
    /**
     * A pixel is kept when the luma range of it and its four neighbours is below the larger of
     * this floor and lumaMax times EDGE_THRESHOLD_MAX (0.125 / 1.5, about 0.0833).
     */
    private static final double EDGE_THRESHOLD_MIN = 0.0625;
    private static final double EDGE_THRESHOLD_MAX = 0.125 / 1.5;
    /**
     * Scales the final sub-pixel value: the smoothstep result is squared, then multiplied by 0.75,
     * so it never exceeds 0.75.
     */
    private static final double SUBPIXEL_QUALITY = 0.75;
    /**
     * Upper bound of the search loop, whose counter starts at 2, so each side gets at most ten
     * probes after the first one.
     */
    private static final int ITERATIONS = 12;

    private static final double max_multiply = 12.0f;
    private static final double min_multiply = 16.0f;

    private static final double MIN_HIGH = 16;
    private static final double MIN_LOW = 12;
    private static final double MIN_LIMIT = 32;

    private static final double MAX_OVERKILL = 16;
    private static final double MAX_HIGH_OVERTONE = 12;
    private static final double MAX_HIGH = 8;
    private static final double MAX_LOW = 4;
    private static final double MAX_LITTLE = 3;

    /**
     * Step multiplier per search iteration, indexed by min(4, i): steps of 1 for i = 2 and 3, then
     * 2 from i = 4 onward.
     */
    private static final int[] QUALITY = new int[]{1, 1, 1, 1, 2};

    private static double lumaOf(int col)
    {
        // Brightness is red plus green weighted by about 1.963, with alpha and blue ignored.
        // Values therefore span 0 to roughly 755.6 (255 + 255 × 1.963), not 0 to 1.
        double r = ((col >> 16) & 0xFF);
        double g = ((col >> 8) & 0xFF) * 1.9632107023411371;

        return r + g;
    }

    private static double clamp(double val, double min, double max)
    {
        return Math.max(min, Math.min(max, val));
    }


    public static void processBitmapFXAA(Bitmap bmp, Bitmap bmpReplace)
    {
        // bmpReplace is read with bmp's width and height, so it must be at least that large or
        // getPixels throws. bmp must be mutable for setPixels.
        int wth = bmp.getWidth();
        int hgt = bmp.getHeight();

        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        int[] replacepixels = new int[bmp.getWidth() * bmp.getHeight()];
        // Results go to a separate array so that each pixel's neighbours are read from the
        // untouched source, not from already filtered values.
        int[] newpixels = new int[bmp.getWidth() * bmp.getHeight()];

        bmp.getPixels(pixels, 0, wth, 0, 0, wth, hgt);
        bmpReplace.getPixels(replacepixels, 0, wth, 0, 0, wth, hgt);

        for (int i = 0; i < pixels.length; i++)
            newpixels[i] = processPixel(wth, hgt, pixels.length, pixels, replacepixels, i);

        bmp.setPixels(newpixels, 0, wth, 0, 0, wth, hgt);
    }

    private static int processPixel(int wth, int hgt, int len, int[] pixels, int[] replacepixels, int id)
    {
        int xPos = id % wth;
        int yPos = id / wth;

        int pixctr = pixels[id];
        // Neighbours past the border are replaced by the centre pixel, so border rows and columns
        // compare against themselves and never index outside the array.
        int pixnorth = yPos == 0 ? pixels[id] : pixels[(yPos - 1) * wth + xPos];
        int pixeast = xPos == wth - 1 ? pixels[id] : pixels[xPos + 1 + yPos * wth];
        int pixsouth = yPos == hgt - 1 ? pixels[id] : pixels[xPos + (yPos + 1) * wth];
        int pixwest = xPos == 0 ? pixels[id] : pixels[xPos - 1 + yPos * wth];

        double lumaN = lumaOf(pixnorth);
        double lumaE = lumaOf(pixeast);
        double lumaS = lumaOf(pixsouth);
        double lumaW = lumaOf(pixwest);
        double lumaM = lumaOf(pixctr);

        double lumaMin = Math.min(lumaM, Math.min(Math.min(lumaN, lumaE), Math.min(lumaS, lumaW)));
        double lumaMax = Math.max(lumaM, Math.max(Math.max(lumaN, lumaE), Math.max(lumaS, lumaW)));

        double lumaRange = lumaMax - lumaMin;

        // Example: lumaMax 300 gives a threshold of max(0.0625, 25) = 25. A range of 20 keeps the
        // source pixel; a range of 30 takes the replacement.
        if ((lumaRange < Math.max(EDGE_THRESHOLD_MIN, lumaMax * EDGE_THRESHOLD_MAX)))
            return pixels[id];
        else
            return replacepixels[id];
    }


    public static void processBitmapFXAA(Bitmap bmp)
    {
        int wth = bmp.getWidth();
        int hgt = bmp.getHeight();

        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        int[] newpixels = new int[bmp.getWidth() * bmp.getHeight()];

        bmp.getPixels(pixels, 0, wth, 0, 0, wth, hgt);

        for (int i = 0; i < pixels.length; i++)
            newpixels[i] = processPixel(wth, hgt, pixels.length, pixels, i);

        bmp.setPixels(newpixels, 0, wth, 0, 0, wth, hgt);
    }

    private static int processPixel(int wth, int hgt, int len, int[] pixels, int id)
    {
        int xPos = id % wth;
        int yPos = id / wth;

        int pixctr = pixels[id];
        int pixnorth = yPos == 0 ? pixels[id] : pixels[(yPos - 1) * wth + xPos];
        int pixeast = xPos == wth - 1 ? pixels[id] : pixels[xPos + 1 + yPos * wth];
        int pixsouth = yPos == hgt - 1 ? pixels[id] : pixels[xPos + (yPos + 1) * wth];
        int pixwest = xPos == 0 ? pixels[id] : pixels[xPos - 1 + yPos * wth];

        double lumaN = lumaOf(pixnorth);
        double lumaE = lumaOf(pixeast);
        double lumaS = lumaOf(pixsouth);
        double lumaW = lumaOf(pixwest);
        double lumaM = lumaOf(pixctr);

        double lumaMin = Math.min(lumaM, Math.min(Math.min(lumaN, lumaE), Math.min(lumaS, lumaW)));
        double lumaMax = Math.max(lumaM, Math.max(Math.max(lumaN, lumaE), Math.max(lumaS, lumaW)));

        double lumaRange = lumaMax - lumaMin;

        // idk what I'm doing - so here's escape route 1 :)
        if ((lumaRange < Math.max(EDGE_THRESHOLD_MIN, lumaMax * EDGE_THRESHOLD_MAX)))
        {
            // Low-contrast pixels return unchanged. Reaching the code below therefore means
            // lumaRange is at least 0.0625, so the later division by it cannot divide by zero.
            return pixels[id];
        }

        // A diagonal neighbour falls back to the centre pixel whenever either coordinate lies on
        // the border.
        int pixswest = (xPos == 0 || yPos == hgt - 1) ? pixels[id] : pixels[xPos - 1 + (yPos + 1) * wth];
        int pixnwest = (xPos == 0 || yPos == 0) ? pixels[id] : pixels[xPos - 1 + (yPos - 1) * wth];
        int pixneast = (xPos == wth - 1 || yPos == 0) ? pixels[id] : pixels[xPos + 1 + (yPos - 1) * wth];
        int pixseast = (xPos == wth - 1 || yPos == hgt - 1) ? pixels[id] : pixels[xPos + 1 + (yPos + 1) * wth];

        double lumaSWest = lumaOf(pixswest);
        double lumaNEast = lumaOf(pixneast);
        double lumaNWest = lumaOf(pixnwest);
        double lumaSEast = lumaOf(pixseast);

        double lumaNS = lumaS + lumaN;
        double lumaWE = lumaE + lumaW;
        double lumaLeftCorners = lumaSWest + lumaNWest;
        double lumaRightCorners = lumaSEast + lumaNEast;
        double lumaM2 = lumaM * -2.0;

        // Edge strengths are weighted second differences, with the centre row or column counted
        // double. The larger sum picks the edge orientation, and a tie counts as horizontal.
        double edgeHorz1 = Math.abs(lumaE * -2.0 + lumaLeftCorners);
        double edgeHorz2 = Math.abs(lumaM2 + lumaNS) * 2.0;
        double edgeHorz3 = Math.abs(lumaW * -2.0 + lumaRightCorners);
        double edgeHorz = edgeHorz1 + edgeHorz2 + edgeHorz3;

        double edgeVert1 = Math.abs(lumaN * -2.0 + (lumaNEast + lumaNWest));
        double edgeVert2 = Math.abs(lumaM2 + lumaWE) * 2.0;
        double edgeVert3 = Math.abs(lumaS * -2.0 + (lumaSWest + lumaSEast));
        double edgeVert = edgeVert1 + edgeVert2 + edgeVert3;

        boolean isHorizontal = (edgeHorz >= edgeVert);


        double stepLength = 1.0f;

        // For a horizontal edge the two candidate sides are south and north; otherwise they are
        // east and west. gradientScaled, a quarter of the steeper centre difference, becomes the
        // stop threshold for the search.
        double luma1 = (isHorizontal) ? lumaS : lumaE;
        double luma2 = (isHorizontal) ? lumaN : lumaW;

        double gradient1 = luma1 - lumaM;
        double gradient2 = luma2 - lumaM;

        boolean is1Steepest = Math.abs(gradient1) >= Math.abs(gradient2);

        double gradientScaled = 0.25f * Math.max(Math.abs(gradient1), Math.abs(gradient2));

        double lumaLocalAvg = 0;
        int xStart;
        int yStart;

        // This calculates based off the direction
        if (is1Steepest)
        {
            // stepLength is -1 when side 1 (south or east) is steeper and +1 otherwise; it later
            // signs the final shift.
            stepLength = -stepLength;
            lumaLocalAvg = 0.5f * (luma1 + lumaM);
        }
        else
        {
            lumaLocalAvg = 0.5f * (luma2 + lumaM);
        }

        if (isHorizontal)
        {
            xStart = xPos;
            // The cast truncates toward zero. With stepLength -1, yPos 5 gives (int) 4.5 = 4, but
            // yPos 0 gives 0; with +1 the row stays at yPos.
            yStart = (int) (yPos + stepLength * 0.5f);
        }
        else
        {
            xStart = (int) (xPos + stepLength * 0.5f);
            yStart = yPos;
        }

        // Unit step along the edge: (1,0) walks along a row for a horizontal edge, and (0,1) walks
        // along a column for a vertical one.
        int[] startUV = new int[]{
                isHorizontal ? 1 : 0,
                isHorizontal ? 0 : 1
        };

        int x1 = xStart - startUV[0];
        int y1 = yStart - startUV[1];
        int x2 = xStart + startUV[0];
        int y2 = yStart + startUV[1];

        // The first probe lands one pixel on each side of the start, clamped into the bitmap.
        x1 = (x1 < 0 ? 0 : x1);
        y1 = (y1 < 0 ? 0 : y1);
        x2 = (x2 < 0 ? 0 : x2);
        y2 = (y2 < 0 ? 0 : y2);

        x1 = (x1 > wth - 1 ? wth - 1 : x1);
        y1 = (y1 > hgt - 1 ? hgt - 1 : y1);
        x2 = (x2 > wth - 1 ? wth - 1 : x2);
        y2 = (y2 > hgt - 1 ? hgt - 1 : y2);


        double lumaEnd1 = lumaOf(pixels[x1 + y1 * wth]);
        double lumaEnd2 = lumaOf(pixels[x2 + y2 * wth]);

        // Each end is compared with the average of the centre and its steeper neighbour. An end
        // counts as reached once its difference is at least gradientScaled.
        lumaEnd1 -= lumaLocalAvg;
        lumaEnd2 -= lumaLocalAvg;

        boolean reached1 = Math.abs(lumaEnd1) >= gradientScaled;
        boolean reached2 = Math.abs(lumaEnd2) >= gradientScaled;
        boolean reachedBoth = reached1 && reached2;

        // Ends not yet reached advance one more pixel before the loop, which clamps them again at
        // the start of each pass.
        if (!reached1)
        {
            x1 -= startUV[0];
            y1 -= startUV[1];
        }
        if (!reached2)
        {
            x2 += startUV[0];
            y2 += startUV[1];
        }

        if (!reachedBoth)
        {
            for (int i = 2; i < ITERATIONS; i++)
            {
                x1 = (x1 < 0 ? 0 : x1);
                y1 = (y1 < 0 ? 0 : y1);
                x2 = (x2 < 0 ? 0 : x2);
                y2 = (y2 < 0 ? 0 : y2);

                x1 = (x1 > wth - 1 ? wth - 1 : x1);
                y1 = (y1 > hgt - 1 ? hgt - 1 : y1);
                x2 = (x2 > wth - 1 ? wth - 1 : x2);
                y2 = (y2 > hgt - 1 ? hgt - 1 : y2);

                // Only unreached ends are re-sampled, so a reached end keeps the luma difference
                // it stopped at and does not move again.
                if(!reached1)
                    lumaEnd1 = lumaOf(pixels[x1 + y1 * wth]) - lumaLocalAvg;

                if(!reached2)
                    lumaEnd2 = lumaOf(pixels[x2 + y2 * wth]) - lumaLocalAvg;

                reached1 = Math.abs(lumaEnd1) >= gradientScaled;
                reached2 = Math.abs(lumaEnd2) >= gradientScaled;
                reachedBoth = reached1 && reached2;

                if(!reached1)
                {
                    x1 -= startUV[0] * QUALITY[Math.min(4,i)];
                    y1 -= startUV[1] * QUALITY[Math.min(4,i)];
                }
                if(!reached2)
                {
                    x2 += startUV[0] * QUALITY[Math.min(4,i)];
                    y2 += startUV[1] * QUALITY[Math.min(4,i)];
                }

                if(reachedBoth)
                    break;

            }
        }

        // Example: a horizontal edge at xPos 10 whose ends stop at x1 7 and x2 15 gives distances
        // 3 and 5, distanceFinal 3, thickness 8.5 and pixelOffset about -0.353. Both distances are
        // non-negative, so this offset is never positive.
        double distance1 = isHorizontal ? xPos - x1 : yPos - y1;
        double distance2 = isHorizontal ? x2 - xPos : y2 - yPos;

        boolean isDirection1 = distance1 < distance2;
        double distanceFinal = Math.min(distance1, distance2);

        double edgeThickness = (distance1 + distance2 + 0.5f);
        double pixelOffset = -distanceFinal / edgeThickness;

        boolean isLumaCenterSmaller = lumaM < lumaLocalAvg;
        // The offset survives only when "nearer end below the local average" differs from "centre
        // below the local average"; otherwise it becomes 0.
        boolean correctVariation = ((isDirection1 ? lumaEnd1 : lumaEnd2) < 0.0f) != isLumaCenterSmaller;

        pixelOffset = correctVariation ? pixelOffset : 0.0f;

        // Weighted 3×3 average in which N, S, E and W count twice and the four corners once, 12
        // weights in all. Example: t = 0.5 gives smoothstep 3t² − 2t³ = 0.5, squared 0.25, times
        // 0.75 = 0.1875.
        double lumaAverage = (1.0 / 12.0) * (2.0f * (lumaNS + lumaWE) + lumaLeftCorners + lumaRightCorners);
        double subPixelOffset1 = clamp(Math.abs(lumaAverage - lumaM) / lumaRange, 0.0f, 1.0f);
        double subPixelOffset2 = (-2.0f * subPixelOffset1 + 3.0f) * subPixelOffset1 * subPixelOffset1;
        double subPixelOffsetFinal = subPixelOffset2 * subPixelOffset2 * SUBPIXEL_QUALITY;

        // Use the larger of the edge offset and the sub-pixel offset
        pixelOffset = Math.max(pixelOffset, subPixelOffsetFinal);

        if (isHorizontal)
        {
            // The compound assignment narrows the int + double sum back to int, truncating toward
            // zero, so the sample moves only when the product's magnitude is 1 or more.
            yPos += pixelOffset * stepLength;
        }
        else
        {
            xPos += pixelOffset * stepLength;
        }

        // Clamping keeps the sampled index inside the bitmap.
        xPos = (xPos < 0 ? 0 : xPos);
        yPos = (yPos < 0 ? 0 : yPos);
        xPos = (xPos > wth - 1 ? wth - 1 : xPos);
        yPos = (yPos > hgt - 1 ? hgt - 1 : yPos);

        return pixels[xPos + yPos * wth];
    }


    /**
     * Extracts one 8-bit channel: 0 selects red, 1 selects green, and any other value selects
     * blue.
     */
    private static int getCol(int colshift, int col)
    {
        if (colshift == 0) return ((col >> 16) & 0xFF);
        else if (colshift == 1) return ((col >> 8) & 0xFF);

        return col & 0xFF;
    }
}
