/*
 * Draws the attached PaintCanvas into this view, then layers on top the current tool's in-progress
 * stroke, a texture preview while a texture is being sized, and hotspot markers. Hotspots are
 * painted into an offscreen bitmap that is cleared and refilled on every frame, then composited in
 * one pass. Tool, canvas, gesture and project state come from the SingletonModel and DataStore
 * singletons rather than from fields. Calling setRendering(true) starts a looping ObjectAnimator
 * on the "angle" property; its setter invalidates the view, so frames keep being redrawn until
 * setRendering(false).
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.extra_objs.tri_container;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.PolyTool;
import com.norretix.colourdesign.package_utils.array_utils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class PaintCanvasView extends View {
    /**
     * Target rectangle handed to PaintCanvas.draw on every frame; it is set only through
     * attachPaintCanvas.
     */
    private RectF position;
    private PaintCanvas paintCanvas;
    private boolean rendering;
    private float max_width_percent = 1.5f;

    //Progress animation

    private ObjectAnimator progressAnim = ObjectAnimator.ofFloat(this, "angle", 0f, 360f);
    private RectF progressCircle;
    private Paint progressPaint;
    /**
     * Driven from 0 to 360 by progressAnim, which finds setAngle by the property name "angle", so
     * renaming the setter would stop the animation from updating anything.
     */
    private float angle;


    public boolean isRendering() {
        return rendering;
    }

    //angle setter which can be animated via an ObjectAnimator
    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }


    public PaintCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Restarting from onAnimationEnd makes the 0–360 sweep repeat for as long as rendering
        // stays true. cancel() also triggers onAnimationEnd, so the loop stops only because the
        // flag is already false by then.
        progressAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                //loop the animation while rendering
                if (rendering) {
                    animation.start();
                }
            }
        });
        // One full turn every 2000 ms with a linear interpolator, so the repeated sweeps join into
        // a steady rotation.
        progressAnim.setDuration(2000);
        progressAnim.setInterpolator(new LinearInterpolator());

        progressCircle = new RectF();


        //set up the progress paint
        progressPaint = new Paint();
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        angle = 0f;
    }

    /**
     * Nothing is drawn beyond the base View until this has been called, because draw returns early
     * while paintCanvas is null.
     */
    public void attachPaintCanvas(PaintCanvas in, RectF inPosition) {
        this.paintCanvas = in;
        this.position = inPosition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }


    public boolean getRendering() {
        return rendering;
    }

    public void setRendering(boolean inRendering) {
        // The flag is assigned before cancel() so the end listener sees false and does not restart
        // the animation it is being asked to stop.
        this.rendering = inRendering;
        if (rendering) {
            //kickoff progress animation here
            progressAnim.start();
        } else {
            //cancel the progress animation here
            progressAnim.cancel();
        }
    }

    private Bitmap hotspotBitmap;
    private Canvas hotspotCanvas;

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Created once, at the view's size on the first draw, and not resized afterwards.
        // Bitmap.createBitmap rejects a zero width or height, so the first draw has to come after
        // layout.
        if (hotspotBitmap == null) {
            hotspotBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            hotspotCanvas = new Canvas(hotspotBitmap);
        }

        //put some stuff in here so that we can see somethng in studio when developing
        if (isInEditMode()) {
            Paint paint = new Paint();
            paint.setColor(Color.DKGRAY);


            RectF overlay = new RectF(0, 0, this.getWidth(), this.getHeight());
            canvas.drawRect(overlay, paint);

            paint.setColor(Color.WHITE);

            canvas.drawText("Here is the paint view", this.getWidth() / 2, this.getHeight() / 2, paint);
        } else {

            // With no canvas attached, the stroke, texture and hotspot overlays are all skipped as
            // well.
            if (paintCanvas == null) {
                return;
            } else {
                paintCanvas.draw(canvas, position);
            }

            // Wiping the offscreen layer each frame stops hotspots from the previous frame staying
            // visible after they move.
            hotspotCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            try {
                // Any exception in this block, for example from a missing tool strategy, skips
                // only the live stroke. Texture and hotspot drawing still go ahead.
                if (SingletonModel.getCurrentToolButtonStrategy().getCurrentTool().hasActivePath()) {
                    SingletonModel.getCurrentCanvas().getScale(SingletonModel.mScreenSize.x);

                    tri_container<Paint, Path, ArrayList<org.opencv.core.Point>> drawPath = SingletonModel.getCurrentToolButtonStrategy().getCurrentTool().getActivePath();
                    // A fresh Paint takes only colour, alpha and stroke width from the tool's
                    // paint, and always strokes with round caps. The points in object3 are in
                    // sheet space and are mapped into view coordinates below.
                    Paint paint = new Paint();
                    paint.setColor(drawPath.getObject1().getColor());
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAlpha(drawPath.getObject1().getAlpha());
                    paint.setStrokeWidth(drawPath.getObject1().getStrokeWidth());


                    Path viewportPath = array_utils.convertSpectrumPathToViewportPath(drawPath.getObject3());
                    canvas.drawPath(viewportPath, paint);
                }
            } catch (Exception e) {

            }
            //draw the texture preview while it is being sized
            if (DataStore.get().mResizeTextureSizing || (DataStore.get().mTextureSizing)) {
                // The preview needs one of the two sizing flags and the canvas's own isSizing. It
                // draws the mTextureRect region of the temporary texture into the scaled
                // rectangle, where alphaFix 1.0 keeps its mapped size. A NullPointerException,
                // such as one from a texture that is not ready yet, leaves the preview out.
                if (SingletonModel.getCurrentCanvas().isSizing) {
                    try {
                        canvas.drawBitmap(SingletonModel.getCurrentCanvas().mTextureTemp, SingletonModel.getCurrentCanvas().mTextureRect, array_utils.convertSpectrumRectToViewportRect(PaintCanvas.mTextureScaledRect, 1.0f), new Paint());
                    } catch (NullPointerException e) {

                    }
                }
            }


            if (DataStore.get().mEndUserLoadProject != null) {
                String viewedLayerName = DataStore.get().mEndUserLoadImage.mImageGroup;
            } else {
                // While no end-user project is loaded, gSetLastGroup runs on every frame.
                DataStore.get().gSetLastGroup();
            }

            //Polygon Dragging - Only show hotspots if not in drag mode.
            if (SingletonModel.getCurrentToolButtonStrategy() != null) {
                // For strategy type 2 the tool is handled as a PolyTool. While it holds points,
                // draw returns here, so hotspots are hidden during polygon editing.
                if (SingletonModel.getCurrentToolButtonStrategy().getType() == 2) {
                    if (((PolyTool) SingletonModel.getCurrentToolButtonStrategy().getCurrentTool()).hasPoints()) {
                        return;
                    }
                }


                List<Hotspot> hotspots = SingletonModel.getCurrentHotspots();
                for (Hotspot hotspot : hotspots) {
                    // Only layers that are neither child nor erase layers get a hotspot. In
                    // resize-texture mode the set narrows further to layers whose colour is a
                    // texture.
                    if (!hotspot.referenceLayer.isChild() && !hotspot.referenceLayer.isErase()) {
                        if (DataStore.get().mResizeTextureSizing) {
                            //draw hotspot only if this layer is a texture layer
                            if (hotspot.referenceLayer.getColor().mColour.isTexture()) {
                                // updatePoint runs before each drawHotspot so the marker follows
                                // the layer's current position.
                                hotspot.updatePoint();
                                hotspot.drawHotspot(this.getContext(), hotspotCanvas, this.getWidth(), this.getHeight());
                            }
                        } else {
                            hotspot.updatePoint();
                            hotspot.drawHotspot(this.getContext(), hotspotCanvas, this.getWidth(), this.getHeight());
                        }
                    }
                }
                // Hotspots reach the screen only through this composite, so when no tool strategy
                // is set the offscreen layer is not drawn at all.
                canvas.drawBitmap(hotspotBitmap, 0, 0, new Paint());
            }
        }
    }
}
