/*
 * Turns touch gestures on the canvas into commands. A tap fills the magic submask around the touch
 * point, a drag collects points into a brush stroke, and taps or drags over existing layers
 * recolour or select those layers. init must run first at touch-down, because it sets the paint,
 * origin, colour and canvas that the other methods read. drag then adds in-bounds points to the
 * path and point list, and touch (for a tap) or release (at the end of a drag) picks the command.
 * For textures that have no matching scale yet, the work is deferred: scaling is started, the
 * captured values and a Runnable are stored in SingletonModel's static fields, and null is
 * returned so the Runnable can apply the change later.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.norretix.colourdesign.package_objects.extra_objs.tri_container;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.MagicBrushStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.MagicStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorsCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.EraseMagicCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.SelectAreaCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.StrokeCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class MagicTool implements Tool {

    /**
     * Points accepted by drag. The first in-bounds point after lastPoint is reset only re-anchors
     * tracking and is never added here.
     */
    private ArrayList<Point> mDragPoints = new ArrayList<>();
    /**
     * Preview path that starts at the origin and is extended by each accepted drag point;
     * getActivePath exposes it together with the paint.
     */
    private Path mDragPath = new Path();
    private Paint paint;

    private boolean erase;
    private Point origin;
    private SpectrumColor color;
    /**
     * A null value means the next in-bounds drag point only re-anchors. It is set to null when the
     * finger leaves the canvas and at release.
     */
    private Point lastPoint;
    private float brushSize;
    /**
     * Static, so the flag is shared by every instance. When false, touch ignores the layer under
     * the origin and only reacts to a hotspot, and processMultiplePoints makes no colour changes
     * for layers a drag crosses.
     */
    static boolean canTouchPixel = true;
    private Canvas canvas;
    private boolean showMask;

    /**
     * The stroke size becomes the paint's stroke width each time init runs.
     */
    public MagicTool(float strokeSize) {
        this.brushSize = strokeSize;
    }

    @Override
    public void init(Point point, Bitmap bitmap, Canvas canvas, SpectrumColor color, boolean resize) {
        // In erase mode a plain touch-down returns here, so paint, origin, path and canvas keep
        // the values from the previous gesture. On a first gesture they are still null.
        if (this.erase && !resize) {
            return; //Erasing only starts on an active hotspot
        }
        this.paint = new Paint();
        this.paint.setColor(color.getColor());
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(brushSize);
        this.origin = point;
        this.color = color;
        this.canvas = canvas;
        // New objects are created instead of clearing the old ones, so anything already returned
        // by getActivePath keeps the previous path and points.
        mDragPoints = new ArrayList<>();
        mDragPath = new Path();
        mDragPath.moveTo((float)point.x, (float)point.y);
    }

    @Override
    public Point getInitPoint() {
        return this.origin;
    }

    @Override
    public void drag(Point currentPoint, Point lastPoint) {
        if (canvas == null) {
            return;
        }
        // Bounds are inclusive: x equal to the canvas width is still accepted. Leaving the canvas
        // resets lastPoint. On re-entry the first point only re-anchors, and the next one draws a
        // straight line from the last point before the exit.
        if (currentPoint.x > canvas.getWidth() || currentPoint.y > canvas.getHeight() || currentPoint.x < 0 || currentPoint.y < 0) {
            this.lastPoint = null;
            return;
        }
        if (this.lastPoint == null) {
            this.lastPoint = currentPoint;
            return;
        } else {
            // An alpha of 122 draws the preview at about half opacity.
            this.paint.setAlpha(122);
            mDragPath.lineTo((float)currentPoint.x, (float)currentPoint.y);
            this.lastPoint = currentPoint;
        }
        mDragPoints.add(currentPoint);
    }

    @Override
    public void setErase(boolean erase) {
        this.erase = erase;
    }

    @Override
    public boolean hasActivePath() {
        // This becomes true only after at least one point beyond the anchor has been added.
        return mDragPoints.size() > 0;
    }

    @Override
    public tri_container<Paint, Path, ArrayList<Point>> getActivePath() {
        return new tri_container<>(this.paint, this.mDragPath, this.mDragPoints);
    }

    @Override
    public void clearActivePath() {
        // Only the points are cleared. The path and paint remain until the next init.
        mDragPoints.clear();
    }

    @Override
    public Command release(Point currentPoint, Point lastPoint, boolean resize) {
        if (canvas == null) {
            this.mDragPoints.clear();
            return null;
        }
        // A release outside the canvas is ignored only when nothing was dragged. If drag points
        // exist, the stroke is still processed.
        if ((currentPoint.x < 0 || (currentPoint.x > canvas.getWidth()) || (currentPoint.y < 0) || (currentPoint.y > canvas.getHeight())) && !(mDragPoints.size() > 0)) {
            mDragPoints.clear();
            return null;
        }
        this.lastPoint = null;
        Rect modifiedArea = new Rect();
        Mat submask = new Mat();
        Mat externalBox = new Mat();
        // The layer under the origin decides between editing existing layers and filling an open
        // area.
        int index = SingletonModel.getCurrentCanvas().layerIndexAtPointNoErase(this.origin);
        if (index > -1) { //Origin lies on an existing layer

            if (!resize) { //Stroke (or erase)
                if (!erase) { //Stroke
                    // skipFirst is true here, so drag points on existing layers become colour
                    // changes and a bare tap on a layer produces nothing.
                    return processMultiplePoints(modifiedArea, submask, externalBox, true);
                } else { //Erase
                    mDragPoints.clear();
                    return null; //Erasing needs an active hotspot
                }
            } else { //Active hotspot
                // In the resize case the index comes from the layer that the hotspot at the origin
                // refers to.
                int layerIndex = SingletonModel.getCurrentCanvas().paintLayerChain.indexOf(SingletonModel.getTouchedHotspot(origin).referenceLayer);
                PaintLayer paintLayer = SingletonModel.getCurrentCanvas().paintLayerChain.get(layerIndex);
                if (erase) {
                    // The hotspot list is read with the same index as paintLayerChain, so the two
                    // lists are treated as parallel.
                    return new EraseMagicCommand(paintLayer, SingletonModel.getCurrentHotspots().get(layerIndex));
                }
                return layerColourApply(layerIndex, paintLayer);
            }
        } else { //Bucket fill of open area

            if (!erase) {
                //Touch individual points
                if (mDragPoints.isEmpty()) {
                    // A tap with no drag points fills the region around the origin.
                    return processSinglePoint(modifiedArea, submask, externalBox);
                } else { //Touch mult points
                    return processMultiplePoints(modifiedArea, submask, externalBox, false);
                }
            }
            else {
                mDragPoints.clear();
                return null;
            }
        }
    }

    @Override
    public Command touch(boolean resize) {
        // Same guard as init: in erase mode only a resize (active hotspot) touch can act.
        if (erase && !resize) {
            return null;
        }
        Rect submaskRect = new Rect();
        Mat submask = new Mat();
        Mat externalBox = new Mat();
        //Ignore touches outside the canvas
        if (origin.x < 0 || (origin.x > canvas.getWidth()) || (origin.y < 0) || (origin.y > canvas.getHeight())) {
            return null;
        }
        //Layer of the touched hotspot, if any
        int resizeIndex = -1;
        // The hotspot is looked up with erased layers ignored. Its reference layer's chain index
        // marks a hotspot hit.
        if (SingletonModel.getTouchedHotspotNoErase(origin) != null) {
            resizeIndex = SingletonModel.getCurrentCanvas().paintLayerChain.indexOf(SingletonModel.getTouchedHotspotNoErase(origin).referenceLayer);
        }
        int index = -1;
        if (canTouchPixel) {
            index = SingletonModel.getCurrentCanvas().layerIndexAtPointNoErase(origin);
        }
        if (resizeIndex > -1 || index > -1) {
            // A hotspot hit with no layer pixel under the origin counts only during a resize. For
            // example, if canTouchPixel is false and resize is false, index stays -1 and null is
            // returned even though a hotspot was touched.
            if (!resize && index <= -1) {
                return null; //Ignore touched hotspot if off layer
            }
            // A hotspot's layer takes priority over the layer found under the pixel.
            final int openIndex = resizeIndex > -1 ? resizeIndex : index;
            final PaintLayer paintLayer = SingletonModel.getCurrentCanvas().paintLayerChain.get(openIndex);
            // Child layers redirect to their direct parent, so a tap on a child recolours or
            // erases the parent at the parent's own chain index.
            PaintLayer effectiveTarget = paintLayer.isChild() ? paintLayer.getParent() : paintLayer;
            int targetIndex = SingletonModel.getCurrentCanvas().paintLayerChain.indexOf(effectiveTarget);
            if (erase) {
                return new EraseMagicCommand(effectiveTarget, SingletonModel.getCurrentHotspots().get(targetIndex));
            } else {
                return layerColourApply(targetIndex, effectiveTarget);
            }
        }
        if (!erase) {

            return processSinglePoint(submaskRect, submask, externalBox);

        } else {

            return null;

        }

    }

    /**
     * Decides how a colour reaches an existing layer. A texture on a layer whose scaleX is -1 must
     * be sized first, so the change is deferred. Otherwise, a colour that differs from the layer's
     * current one gives a ChangeColorCommand, and the same colour object only selects the area.
     */
    public Command layerColourApply(int targetIndex, PaintLayer paintLayer) {
        if (color.mColour.isTexture() && paintLayer.getScaleX() == -1) { //No existing layer for the new texture
            SingletonModel.getCurrentCanvas().startTextureScaling(color.mColour.mId, new android.graphics.Point((int)origin.x, (int)origin.y));
            SingletonModel.mCallback.__init_sizing();
            // The Runnable reads the index from this static field when it runs, not from
            // targetIndex, so the last value stored before it runs is the one used.
            SingletonModel.mChangeColourCapturedValues = targetIndex;
            SingletonModel.mCapturedEvent = new Runnable() {
                @Override
                public void run() {
                    SingletonModel.getCurrentHotspots().get(SingletonModel.mChangeColourCapturedValues).setColor(MagicTool.this.color);
                    SingletonModel.getCurrentCanvas().execute(new ChangeColorCommand(SingletonModel.mChangeColourCapturedValues, MagicTool.this.color));
                }
            };
        } else {
            // This is a reference comparison, so an equal but separate SpectrumColor object still
            // counts as a change.
            if(paintLayer.getColor() != MagicTool.this.color) {
                //Copy color to hotspot for current hotspot index
                SingletonModel.getCurrentHotspots().get(targetIndex).setColor(MagicTool.this.color);
                return new ChangeColorCommand(targetIndex, MagicTool.this.color);
            }
            else {
                return new SelectAreaCommand(targetIndex);
            }
        }
        // This is reached only on the deferred texture path; the Runnable executes the command
        // later.
        return null;
    }

    public Command processSinglePoint(Rect submaskRect, Mat submask, Mat externalBox) {
        // When SingletonModel.mSkip is set, the texture sizing step is bypassed and the fill is
        // built immediately.
        if (color.mColour.isTexture() && !SingletonModel.mSkip) { //Delay the stroke application while user sizes texture
            boolean foundGroup = false;
            int size = SingletonModel.getCurrentCanvas().paintLayerChain.size() - 1;
            // The loop walks the chain from the top, but foundGroup stops it after the first
            // non-child layer. For example, with [A tex1, B tex2, C child of B] and colour tex1: C
            // is skipped, B is checked and does not match, A is never reached, so sizing starts.
            for (int i = size; i > -1; i--) {
                PaintLayer current = SingletonModel.getCurrentCanvas().paintLayerChain.get(i);
                if (!current.isChild() && !foundGroup) { //Reuse the scale of the topmost layer if it has the same texture
                    foundGroup = true;
                    if (SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getColor().mColour.mId.equals(color.mColour.mId)) {
                        PaintLayer newLayer = new MagicStrokePaintLayer(origin, submaskRect, color, erase, submask, externalBox);
                        newLayer.setScaleX(SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getScaleX());
                        newLayer.setScaleY(SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getScaleY());
                        // This fills submask and submaskRect, the same objects already passed to
                        // the new layer's constructor.
                        SingletonModel.getCurrentMagicSubmask().getSubmaskAtPoint(origin, submask, submaskRect);
                        return new StrokeCommand(newLayer);
                    }
                }
            }
            SingletonModel.getCurrentCanvas().startTextureScaling(color.mColour.mId, new android.graphics.Point((int)origin.x, (int)origin.y));
            SingletonModel.mCallback.__init_sizing();
            // The empty Rect and Mats are kept so the Runnable can fill them at the origin once
            // sizing ends.
            SingletonModel.mMagicCapturedValues = new tri_container<>(submaskRect, submask, externalBox);
            SingletonModel.mCapturedEvent = new Runnable() {
                @Override
                public void run() {
                    SingletonModel.getCurrentMagicSubmask().getSubmaskAtPoint(origin, SingletonModel.mMagicCapturedValues.getObject2(), SingletonModel.mMagicCapturedValues.getObject1());
                    SingletonModel.getCurrentCanvas().execute(new StrokeCommand(new MagicStrokePaintLayer(origin, SingletonModel.mMagicCapturedValues.getObject1(), color, erase, SingletonModel.mMagicCapturedValues.getObject2(), SingletonModel.mMagicCapturedValues.getObject3())));
                }
            };
            return null;
        }
        // For plain colours, the submask at the origin is computed first, then wrapped in a stroke
        // layer.
        SingletonModel.getCurrentMagicSubmask().getSubmaskAtPoint(origin, submask, submaskRect);
        return new StrokeCommand(new MagicStrokePaintLayer(origin, submaskRect, color, erase, submask, externalBox));
    }

    /**
     * Turns the collected drag points into a brush stroke over open areas. Points that land on
     * existing layers are removed from the stroke and become colour changes for those layers.
     * skipFirst is true when the gesture began on a layer.
     */
    public Command processMultiplePoints(Rect submaskRect, Mat submask, Mat externalBox, boolean skipFirst) {
        if (skipFirst && mDragPoints.isEmpty()) { //There was just one click which is also the origin
            mDragPoints.clear();
            return null;
        }
        ArrayList<Point> removals = new ArrayList<>();
        ArrayList<ChangeColorCommand> subCommands = new ArrayList<>();

        for (Point point : mDragPoints) {
            // Points added by drag already lie within 0..width and 0..height, so these checks
            // leave them unchanged. Otherwise, a negative coordinate becomes 1 and one beyond the
            // edge becomes size minus 1. The Point objects are changed in place.
            if (point.x < 0) {
                point.x = 1;
            } else if (point.x > canvas.getWidth()) {
                point.x = canvas.getWidth() - 1;
            }
            if (point.y < 0) {
                point.y = 1;
            } else if (point.y > canvas.getHeight()) {
                point.y = canvas.getHeight() - 1;
            }

            int index = SingletonModel.getCurrentCanvas().layerIndexAtPointNoErase(point);
            if (index > -1) {
                removals.add(point);
                if (canTouchPixel) {
                    // Each point on a layer calls layerColourApply, which also sets that hotspot's
                    // colour. Several points on one layer produce several commands.
                    Command command = layerColourApply(index, SingletonModel.getCurrentCanvas().paintLayerChain.get(index));
                    // Only an exact ChangeColorCommand is kept; null and SelectAreaCommand results
                    // are dropped.
                    if (command != null && command.getClass() == ChangeColorCommand.class) {
                        subCommands.add((ChangeColorCommand) command);
                    }
                }
            }
        }
        //Points on existing layers are handled as layer colour changes
        for (Point removal : removals) {
            mDragPoints.remove(removal);
        }
        removals.clear();
        // When the drag started on a layer and every point hit a layer, the collected colour
        // changes are returned as one batch.
        if (skipFirst && mDragPoints.isEmpty()) { //All drag points hit existing layers
            if (!subCommands.isEmpty()) {
                return new ChangeColorsCommand(subCommands);
            }
            mDragPoints.clear();
            return null;
        }
        for (ChangeColorCommand dropped : subCommands) { //Only the stroke is returned: the crossed layers' hotspots keep their layers' colour
            // This undoes the setColor that layerColourApply made on each crossed layer's hotspot.
            SingletonModel.getCurrentHotspots().get(dropped.getLayerIndex()).setColor(SingletonModel.getCurrentCanvas().paintLayerChain.get(dropped.getLayerIndex()).getColor());
        }
        // Unlike processSinglePoint, this texture branch does not check mSkip.
        if (color.mColour.isTexture()) { //Delay the stroke application while user sizes texture
            boolean foundGroup = false;
            int size = SingletonModel.getCurrentCanvas().paintLayerChain.size() - 1;
            for (int i = size; i > -1; i--) {
                PaintLayer current = SingletonModel.getCurrentCanvas().paintLayerChain.get(i);
                if (!current.isChild() && !foundGroup) { //Reuse the scale of the topmost layer if it has the same texture
                    foundGroup = true;
                    if (SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getColor().mColour.mId.equals(color.mColour.mId)) {
                        // The layer receives the mDragPoints list itself, and the list is not
                        // cleared on this return.
                        PaintLayer newLayer = new MagicBrushStrokePaintLayer(origin, submaskRect, color, erase, submask, externalBox, mDragPoints);
                        newLayer.setScaleX(SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getScaleX());
                        newLayer.setScaleY(SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getScaleY());
                        // The submask is built from all remaining drag points and written into the
                        // objects the new layer already holds.
                        SingletonModel.getCurrentMagicSubmask().getSubmaskAtPoint(mDragPoints, submask, submaskRect);
                        return new StrokeCommand(newLayer);
                    }
                }
            }
            SingletonModel.getCurrentCanvas().startTextureScaling(color.mColour.mId, new android.graphics.Point((int)origin.x, (int)origin.y));
            SingletonModel.mCallback.__init_sizing();
            SingletonModel.mMagicCapturedValues = new tri_container<>(submaskRect, submask, externalBox);
            SingletonModel.mCapturedEvent = new Runnable() {
                @Override
                public void run() {
                    // The points are copied when the Runnable runs, and the list is cleared after
                    // the stroke is executed.
                    ArrayList<Point> topPoints = new ArrayList<>(mDragPoints);
                    SingletonModel.getCurrentMagicSubmask().getSubmaskAtPoint(topPoints, SingletonModel.mMagicCapturedValues.getObject2(), SingletonModel.mMagicCapturedValues.getObject1());
                    SingletonModel.getCurrentCanvas().execute(new StrokeCommand(new MagicStrokePaintLayer(origin, SingletonModel.mMagicCapturedValues.getObject1(), color, erase, SingletonModel.mMagicCapturedValues.getObject2(), SingletonModel.mMagicCapturedValues.getObject3())));
                    mDragPoints.clear();
                }
            };
            return null;
        }
        SingletonModel.getCurrentMagicSubmask().getSubmaskAtPoint(mDragPoints, submask, submaskRect);
        // The layer gets a copy, so clearing mDragPoints on the next line does not empty the
        // stroke's points.
        StrokeCommand temp = new StrokeCommand(new MagicBrushStrokePaintLayer(origin, submaskRect, color, erase, submask, externalBox, new ArrayList<Point>(mDragPoints)));
        mDragPoints.clear();
        return temp;
    }

    @Override
    public boolean canErase() {
        // Always true; whether erasing acts is decided by the erase flag in init, touch and
        // release.
        return true;
    }

    @Override
    public Command doubleTap(Point lastAbs) {
        // Double taps produce no command.
        return null;
    }

    @Override
    public void longPress(Point lastAbs) {

    }

}
