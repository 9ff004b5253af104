/*
 * Marker for one paint layer on the sheet. It keeps its sheet position, the layer it refers to,
 * the chosen colour and a list of recent colours, and draws itself as an icon over the view.
 * updatePoint must run before drawHotspot, which places the icon at the converted viewport
 * coordinates. drawHotspot picks the active icon when the referenced layer is the current canvas's
 * active layer. setColor flags a refresh for the next draw, and setErase suppresses drawing.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_utils.view_utils;

import java.util.LinkedList;

import org.opencv.core.Point;

public class Hotspot {
    protected SpectrumColor mBundle;
    public PaintLayer referenceLayer;
    /**
     * mRadius stays -1 until the first drawHotspot, so getRadius returns -1 before then.
     */
    protected int mPosX, mPosY, mRadius = -1, mBitmapRadius, drawPosX, drawPosY;
    protected boolean erase = false, refresh = false;
    protected Canvas mCircle;
    protected Bitmap mActiveBmp, mCircleBmp;
    protected LinkedList<SpectrumColor> mRecentColours = new LinkedList<>();


    public Hotspot(org.opencv.core.Point vectorPnt) {
        mPosX = (int) vectorPnt.x;
        mPosY = (int) vectorPnt.y;
    }

    public Hotspot(org.opencv.core.Point vectorPnt, PaintLayer paintLayer) {
        mPosX = (int) vectorPnt.x;
        mPosY = (int) vectorPnt.y;
        referenceLayer = paintLayer;
    }

    public void setErase(boolean erase) {
        this.erase = erase;
    }

    public void attachPaintLayer(PaintLayer paintLayer) {
        referenceLayer = paintLayer;
    }

    public org.opencv.core.Point getDrawCoords() {
        return new org.opencv.core.Point(drawPosX, drawPosY);
    }

    public int getRadius() {
        return mRadius;
    }

    public void updatePoint() {
        // Each axis is converted separately by passing zero for the other coordinate, and only
        // that axis of the result is kept.
        drawPosX = (int) SingletonModel.getImageGestureController().convertSheetToViewport(
                new org.opencv.core.Point(mPosX, 0)).x;
        drawPosY = (int) SingletonModel.getImageGestureController().convertSheetToViewport(
                new org.opencv.core.Point(0, mPosY)).y;
    }

    public LinkedList<SpectrumColor> getRecentColours() {
        return mRecentColours;
    }

    public void setColor(SpectrumColor colour) {
        mBundle = colour;
        // Keeps the list free of duplicates by equals, with the newest colour first: setting B on
        // [A, B, C] gives [B, A, C].
        if (!mRecentColours.contains(colour))
            mRecentColours.add(0, colour);
        else {
            mRecentColours.remove(colour);
            mRecentColours.add(0, colour);
        }
        refresh = true;
    }

    public void drawHotspot(Context context, Canvas canvas, int width, int height) {
        if (!erase) {
            if (mRadius == -1) {
                // Sized once, from the first draw's dimensions, at 5% of the larger side. For
                // example, 1920 x 1080 gives 96, and the bitmap radius is 1.5 times that, 144.
                mRadius = (int) (Math.max(width, height) * .05f);
                mBitmapRadius = mRadius + mRadius / 2;
            }

            if (mCircleBmp == null || refresh) {
                // Both icons are decoded and scaled to 48 dp squares only on the first pass; later
                // refreshes reuse them.
                if (mCircleBmp == null) {
                    mCircleBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.images_new_icon_hotspot_inactive);
                    mActiveBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.images_new_icon_active_hotspot);
                    mCircleBmp = Bitmap.createScaledBitmap(mCircleBmp, view_utils.dpToPx(context, 48),
                            view_utils.dpToPx(context, 48),
                            false);
                    mActiveBmp = Bitmap.createScaledBitmap(mActiveBmp, view_utils.dpToPx(context, 48),
                            view_utils.dpToPx(context, 48),
                            false);
                }
                mCircle = new Canvas(SingletonModel.getCurrentCanvas().getActiveLayer() == referenceLayer ? mActiveBmp
                        : mCircleBmp);
                if (refresh) mCircle.drawColor(Color.TRANSPARENT);
                refresh = false;
            }
            // Centred on the draw point using the inactive icon's size, which matches the active
            // icon because both are scaled to 48 dp.
            canvas.drawBitmap(SingletonModel.getCurrentCanvas().getActiveLayer() == referenceLayer ? mActiveBmp : mCircleBmp,
                    drawPosX - mCircleBmp.getWidth()/2, drawPosY - mCircleBmp.getHeight()/2, new Paint());
        }
    }
}
