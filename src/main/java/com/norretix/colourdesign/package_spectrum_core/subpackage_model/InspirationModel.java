/*
 * Holds an id and a bitmap for each instance, plus one static bitmap list shared by all instances.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model;

import android.graphics.Bitmap;

import java.util.List;

public class InspirationModel {
    private int id;
    private Bitmap underlying;
    private static List<Bitmap> images;
}
