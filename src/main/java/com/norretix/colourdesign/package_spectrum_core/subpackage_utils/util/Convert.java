/*
 * Unpacks a packed ARGB int with alpha last; for example, 0x80FF0000 gives {255, 0, 0, 128}.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_utils.util;

public class Convert {

    // 0xAARRGGBB -> {R, G, B, A}
    public static int[] convertIntToRGBAArray(int argb) {
        return new int[]{(argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF};
    }
}
