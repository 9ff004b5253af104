/*
 * Holds a painted or erased polygon stroke as a layer whose mask is the alpha channel of a
 * supplied bitmap, with its state kept in a Momento that can rebuild the layer. The constructor
 * registers the layer with SingletonModel as a hotspot at the polygon's first point, copies the
 * colour, erase flag and integer offsets from the Momento, and then builds the reference submask.
 * Scale values stay at -1 until their setters are called.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint;

import android.graphics.Bitmap;

import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.CommandMomento;

import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class PolygonStrokePaintLayer extends StrokePaintLayer {
    private Momento momento;
    private List<Point> polygon;
    private Point origin;

    /**
     * A value of -1 marks a scale that has not been set yet; the getters return it unchanged.
     */
    private float mScaleX = -1, mScaleY = -1;

    public PolygonStrokePaintLayer(Momento momento, Bitmap submask) {
        // The polygon must hold at least one point, since get(0) throws on an empty list.
        SingletonModel.addNewHotspot(momento.polygon.get(0), this, momento.color);

        // the first point tells you where this polygon begins
        this.momento = momento;
        this.polygon = momento.polygon;
        // The first point is cloned before the list is cleared below, so origin keeps its
        // coordinates.
        this.origin = momento.polygon.get(0).clone();

        momento.polygon.clear();

        // The double bounds are truncated to whole pixels, so x = 12.7 gives an xOffset of 12.
        this.xOffset = (int) momento.bounds.x;
        this.yOffset = (int) momento.bounds.y;
        this.color = momento.color;
        this.erase = momento.erase;

        // generate the mask
        if (submask == null) {
            generateReferenceSubmask();
        } else {
            Mat image = new Mat();
            Utils.bitmapToMat(submask, image);

            // copy the alpha channel over
            this.referenceSubmask = new Mat();
            // Utils.bitmapToMat yields an RGBA Mat, so channel 3 is alpha, and only that channel
            // is kept as the single-channel reference submask.
            Core.extractChannel(image, referenceSubmask, 3);

            // The temporary four-channel Mat is released here because only the extracted channel
            // is needed.
            image.release();
        }
    }

    public PolygonStrokePaintLayer(List<Point> polygon, Rect bounds, SpectrumColor color, boolean erase, Bitmap submask) {
        this(new Momento(polygon, bounds, color, erase), submask);
    }

    private void generateReferenceSubmask() {
    }

    @Override
    public void setScaleX(float scalex) {
        mScaleX = scalex;
    }

    @Override
    public void setScaleY(float scaley) {
        mScaleY = scaley;
    }

    @Override
    public float getScaleX() {
        return mScaleX;
    }

    @Override
    public float getScaleY() {
        return mScaleY;
    }

    @Override
    public android.graphics.Point getOrigin() {
        // The casts truncate toward zero, so (3.9, -2.5) becomes (3, -2).
        return new android.graphics.Point((int) origin.x, (int) origin.y);
    }

    @Override
    public Momento getMomento() {
        return momento;
    }

    /**
     * Memento for the polygonal stroke paint layers
     */
    public static class Momento implements CommandMomento {
        protected final List<Point> polygon;
        protected final Rect bounds;
        protected final SpectrumColor color;
        protected final boolean erase;

        public Momento(List<Point> polygon, Rect bounds, SpectrumColor color, boolean erase) {
            this.polygon = polygon;
            this.bounds = bounds;
            this.color = color;
            this.erase = erase;
        }

        @Override
        public Rect getBounds() {
            return bounds;
        }

        @Override
        public boolean isErase() {
            return erase;
        }

        @Override
        public PaintLayer reanimate() {
            // A null submask sends the rebuilt layer down the generateReferenceSubmask branch
            // instead of reading a bitmap.
            return new PolygonStrokePaintLayer(this, null);
        }
    }
}
