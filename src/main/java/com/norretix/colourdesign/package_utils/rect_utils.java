/*
 * Geometry helpers: one merges rects into their bounding box, the other draws a rectangle with a
 * corner radius of 8 in both directions.
 */
package com.norretix.colourdesign.package_utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class rect_utils {

    // bounding box of all the rects, as a new Rect
    public static Rect merge_rects(Rect base, Rect... others) {
        Rect result = new Rect(base);
        for (Rect r : others) {
            // Empty rects add nothing; if base is empty, the first non-empty rect replaces it.
            result.union(r);
        }
        return result;
    }

    public static void drawRoundedRectangle(Canvas c, int left, int top, int right, int bottom, Paint p) {
        c.drawRoundRect(new RectF(left, top, right, bottom), 8, 8, p);
    }
}
