package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Represents a paintable area. Note that {@link #getWidth()} and {@link #getHeight()} represent the size of the
 * whole paintable area, while {@code rect} in {@link #draw(Canvas, RectF)} is the area that is drawn on.
 */
public interface Paintable {
    /**
     * Reports the full extent, independent of any rect later passed to draw.
     */
    float getWidth();
    float getHeight();

    void draw(Canvas canvas, RectF rect);
}
