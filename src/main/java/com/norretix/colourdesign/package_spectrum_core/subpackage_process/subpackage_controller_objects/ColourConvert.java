/*
 * Converts between a hue in degrees and a colour angle on a 0-120 scale offset by 5. It uses a
 * 36-entry table that maps evenly spaced steps to hue values, with linear interpolation between
 * neighbouring entries. CSL_color_to_hue and CSL_hue_to_color walk the same table in opposite
 * directions.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects;

public class ColourConvert {
    private int RYB_HP[] = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 54, 57, 60, 68, 79, 92, 108, 120, 141, 160, 180,
            190, 203, 220, 230, 240, 250, 260, 270, 280, 293, 310, 325, 338, 350};
    /**
     * Integer division of 360 by the 36 entries gives a step of 10.
     */
    private float RYB_HP_Delta = 360 / RYB_HP.length;

    public float CSL_color_to_hue(float color_angle_CSL) {
        color_angle_CSL -= 5;
        if (color_angle_CSL < 0) color_angle_CSL += 120;
        color_angle_CSL *= 3;

        // For a colour of 10: 10 - 5 = 5, times 3 is 15, so idx is 1 and tmp is 2. The table gives
        // 5 and 10, and b is 15 - 10 = 5, so the result is 5 + (5 * 5) / 10 = 7.5.
        int idx = (int) (color_angle_CSL / RYB_HP_Delta), tmp = idx + 1;
        // Past the last entry, the upper neighbour wraps to the first entry and idx is clamped to
        // the last one.
        if (tmp >= RYB_HP.length) tmp = 0;
        if (idx >= RYB_HP.length) idx = RYB_HP.length - 1;

        float a = RYB_HP[tmp] - RYB_HP[idx];
        float b = color_angle_CSL - (idx * RYB_HP_Delta);

        if (a < 0)
            a += 360;
        else if (a >= 360)
            a -= 360;
        if (b < 0)
            b += 360;
        else if (b >= 360)
            b -= 360;

        return (float) RYB_HP[idx] + (b * a) / RYB_HP_Delta;
    }

    public float CSL_hue_to_color(float hue) {
        int idx, tmp, siz = RYB_HP.length;

        for (idx = 0; idx < siz; ++idx)
            if (hue < RYB_HP[idx]) break;
        // A hue at or above 350 finds no greater entry, so it interpolates between 350 and the
        // first entry, wrapping the gap by 360.
        if (idx == siz) idx = 0;
        tmp = idx - 1;
        if (idx == 0) tmp = siz - 1;

        float a = RYB_HP[idx] - RYB_HP[tmp];
        float b = hue - RYB_HP[tmp];

        if (a < 0)
            a += 360;
        else if (a >= 360)
            a -= 360;
        if (b < 0)
            b += 360;
        else if (b >= 360)
            b -= 360;

        // Rebuilds a fractional table position and scales it back. For hue 7.5, entries 5 and 10
        // give 1 + 2.5 / 5 = 1.5; then 1.5 * 10 / 3 = 5, plus 5 is 10.
        a = (float) tmp + (b / a);
        a = a * RYB_HP_Delta / 3;
        if (a >= 120) a = 0;
        a += 5;
        if (a > 120) a -= 120;
        return a;
    }

    public CSL HSBtoCSL(int colour, int saturation, int lightness) {
        return new CSL(CSL_hue_to_color(colour), saturation, lightness);
    }

    public float[] CSLtoColour(int colour, int saturation, int lightness) {
        return new float[]{CSL_color_to_hue(colour), saturation, lightness};
    }

    public class CSL {
        public float c;
        public int s;
        public int l;

        public CSL(float c, int s, int l) {
            this.c = c;
            this.s = s;
            this.l = l;
        }
    }
}
