/*
 * Freehand brush that paints a stroke onto a caller-supplied canvas and turns it into an undoable
 * command. At touch-down, init sets up a round-capped paint and the surface to copy from. drag
 * then draws each segment and widens a bounding box. release or touch ends the stroke through
 * prepareCommand, which crops the surface to the box and wraps it in a StrokeCommand holding a
 * BrushStrokePaintLayer. A tap on a hotspot yields a colour change or an area selection instead. A
 * texture colour with no known scale starts texture sizing, parks the command in
 * SingletonModel.mCapturedEvent and returns null for now.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_objects.extra_objs.tri_container;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.BrushStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.SelectAreaCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.StrokeCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class BrushTool implements Tool {
    private static final String TAG = "BrushTool";
    private float maxX, maxY, minX, minY, brushSize;
    private Path mPath;
    private List<org.opencv.core.Point> path;
    private boolean doErase = false;
    private Canvas canvas;
    private Paint paint;
    private SpectrumColor color;
    private org.opencv.core.Point lastPoint, origin;
    private Bitmap surface;

    public BrushTool(float brushSize) {
        this.brushSize = brushSize;
        path = new ArrayList<>();
    }

    public void setErase(boolean bool) {
        this.doErase = bool;
    }

    public tri_container<Paint, Path, ArrayList<org.opencv.core.Point>> getActivePath() {
        // The cast holds because path is only assigned an ArrayList, in the constructor.
        return new tri_container<>(paint, mPath, (ArrayList<org.opencv.core.Point>) path);
    }

    @Override
    public void clearActivePath() {
        this.path.clear();
    }

    private float getBrushSize() {
        float scaledSize = SingletonModel.getCurrentCanvas().getScale(SingletonModel.mScreenSize.x) * brushSize;
        return scaledSize;
    }

    public boolean canErase() {
        return true;
    }

    public void drag(org.opencv.core.Point point, org.opencv.core.Point translation) {
        if (canvas == null) return;
        // A point off the canvas breaks the stroke. lastPoint is cleared, so the next on-canvas
        // point only becomes a new anchor and no line is drawn across the gap.
        if (point.x > canvas.getWidth() || point.y > canvas.getHeight() || point.x < 0 || point.y < 0) {
            lastPoint = null;
            return;
        }
        if (lastPoint == null) {
            lastPoint = point;
            return;
        }
        double radius;
        // Grows the box by the brush size around the point, clamped to the canvas. Because init
        // starts it at or beyond the canvas edges, it stays the whole canvas.
        radius = point.y - getBrushSize();
        minY = (float) Math.min(Math.max(0, radius), minY);
        radius = point.x - getBrushSize();
        minX = (float) Math.min(Math.max(0, radius), minX);
        radius = point.x + getBrushSize();
        maxX = (float) Math.max(Math.min(canvas.getWidth(), radius), maxX);
        radius = point.y + getBrushSize();
        maxY = (float) Math.max(Math.min(canvas.getHeight(), radius), maxY);
        path.add(point);
        canvas.drawLine((float) lastPoint.x, (float) lastPoint.y, (float) point.x, (float) point.y, paint);
        lastPoint = point;
    }

    public org.opencv.core.Point getInitPoint() {
        return lastPoint;
    }

    public void longPress(org.opencv.core.Point point) {
    }

    public void init(org.opencv.core.Point point, Bitmap surface, Canvas canvas, SpectrumColor color, boolean isHotspot) {
        path.clear();
        path.add(point);
        this.canvas = canvas;
        this.surface = surface;
        lastPoint = point;
        this.color = color;
        paint = new Paint();
        paint.setColor(color.getColor());
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getBrushSize());
        paint.setStyle(Paint.Style.STROKE);
        // An off-canvas start keeps the new paint but leaves lastPoint null, and leaves the box,
        // mPath and origin as they were before.
        if (point.x > canvas.getWidth() || point.y > canvas.getHeight() || point.x < 0 || point.y < 0) {
            lastPoint = null;
            return;
        }
        // The minimum is capped at 0 and the maximum raised to at least the canvas size. A point
        // at x = 3 with brush 8 gives minX = -5 and maxX = the canvas width.
        minY = Math.min(((float) (point.y - getBrushSize())), 0);
        minX = Math.min(((float) (point.x - getBrushSize())), 0);
        maxX = Math.max(((float) (point.x + getBrushSize() + 1)), canvas.getWidth());
        maxY = Math.max(((float) (point.y + getBrushSize() + 1)), canvas.getHeight());
        mPath = new Path();
        mPath.moveTo((float) point.x, (float) point.y);
        origin = point;
    }

    public Command release(org.opencv.core.Point point, org.opencv.core.Point translation, boolean isHotspot) {
        // The release point goes through drag and is then appended again, whether or not drag
        // accepted it.
        drag(point, translation);
        path.add(point);
        return prepareCommand();
    }

    public Command touch(boolean isHotspot) {
        if (doErase) return null;
        if (DataStore.get().mEndUserLoadProject != null) {
            String imgGroup = DataStore.get().mEndUserLoadImage.mImageGroup;
        } else {
            DataStore.get().gSetLastGroup();
        }
        // origin is only set by an in-bounds init, so taps are ignored until one has happened.
        if (origin == null) return null;
        if (origin.x < 0 || origin.x > canvas.getWidth() || origin.y < 0 || origin.y > canvas.getHeight()) return null;
        Hotspot activeHotspot = SingletonModel.getTouchedHotspotNoErase(origin);
        // A tap away from any hotspot becomes a one-point stroke: dragging lastPoint to itself
        // draws a zero-length line, which the round cap turns into a dot.
        if (activeHotspot == null) {
            if (lastPoint == null) return null;
            drag(lastPoint, lastPoint);
            return prepareCommand();
        } else {
            // The index of the hotspot's layer in paintLayerChain also addresses the hotspot list,
            // so both lists must share the same order.
            int index = SingletonModel.getCurrentCanvas().paintLayerChain.indexOf(activeHotspot.referenceLayer);
            if (index > -1 && isHotspot) {
                // An unscaled texture layer needs sizing first; the colour change runs once sizing completes.
                if (color.mColour.isTexture() && SingletonModel.getCurrentCanvas().paintLayerChain.get(index).getScaleX() == -1) {
                    SingletonModel.getCurrentCanvas().startTextureScaling(color.mColour.mId, new android.graphics.Point((int) origin.x, (int) origin.y));
                    SingletonModel.mCallback.__init_sizing();
                    SingletonModel.mChangeColourCapturedValues = index;
                    // The runnable reads the shared index field when it runs, not a copy taken
                    // here.
                    SingletonModel.mCapturedEvent = new Runnable() {
                        @Override
                        public void run() {
                            ((Hotspot) SingletonModel.getCurrentHotspots().get(SingletonModel.mChangeColourCapturedValues)).setColor(color);
                            SingletonModel.getCurrentCanvas().execute(new ChangeColorCommand(SingletonModel.mChangeColourCapturedValues,
                                    color));
                        }
                    };
                    return null;
                } else if (SingletonModel.getCurrentCanvas().paintLayerChain.get(index).getColor() != color) {
                    ((Hotspot) SingletonModel.getCurrentHotspots().get(index)).setColor(color);
                    // Reached when the layer's colour is a different object from the chosen one,
                    // by reference comparison; the hotspot is recoloured before the command is
                    // returned. The same object falls through to SelectAreaCommand.
                    return new ChangeColorCommand(index, color);
                } else
                return new SelectAreaCommand(index);
            }
            // Taps not flagged as hotspot taps, or whose layer is not in the chain, yield no
            // command.
            return null;
        }
    }

    private Command prepareCommand() {
        // On an 800 x 600 canvas with minX = -5 and maxX = 800, x is 0 and width is 800 - (-5) =
        // 805. The clamp below cuts that to 800 - 0 = 800, so the crop stays inside the surface.
        int x = (int) Math.max(minX, 0), y = (int) Math.max(minY, 0);
        if (canvas == null) return null;
        int width = (int) (maxX > canvas.getWidth() - 1 ? canvas.getWidth() - minX : (maxX - minX) + 1);
        int height = (int) (maxY > canvas.getHeight() - 1 ? canvas.getHeight() - minY : (maxY - minY) + 1);
        if (canvas.getWidth() - x < width) width = canvas.getWidth() - x;
        if (canvas.getHeight() - y < height) height = canvas.getHeight() - y;
        // Copies the region holding the stroke; this crop is what the BrushStrokePaintLayer
        // receives.
        Bitmap pathSurface = Bitmap.createBitmap(surface, x, y, width, height);
        if (color.mColour.isTexture() && !doErase) {
            boolean bool = false;
            // Only the topmost non-child layer is compared, because bool is set after the first
            // mismatch and lower layers are then skipped.
            for (int i = SingletonModel.getCurrentCanvas()
                    .paintLayerChain.size() - 1; i > -1; i--) {
                if (!SingletonModel.getCurrentCanvas()
                        .paintLayerChain.get(i).isChild() && !bool) {
                    if (SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getColor()
                            .mColour.mId.equals(color.mColour.mId)) {
                        PaintLayer paintLayer = new BrushStrokePaintLayer(path, new Rect(x, y, width,
                                height), color, getBrushSize(), doErase, pathSurface);
                        // A matching texture on top lends its scale, so the new stroke needs no
                        // sizing step.
                        paintLayer.setScaleX(SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getScaleX());
                        paintLayer.setScaleY(SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getScaleY());
                        return new StrokeCommand(paintLayer);
                    } else bool = true;
                }
            }
            // No matching texture on top: size the texture first and commit the stroke afterwards.
            SingletonModel.getCurrentCanvas().startTextureScaling(color.mColour.mId, new android.graphics.Point((int) origin.x, (int) origin.y));
            SingletonModel.mCallback.__init_sizing();
            // The rect and crop go through a shared SingletonModel field and are read only when
            // the deferred runnable executes.
            SingletonModel.mBrushCapturedValues = new dual_container<>(new Rect(x, y, width,
                    height), pathSurface);
            SingletonModel.mCapturedEvent = new Runnable() {
                @Override
                public void run() {
                    SingletonModel.getCurrentCanvas().execute(
                            new StrokeCommand(new BrushStrokePaintLayer(new ArrayList<org.opencv.core.Point>(path),
                                    SingletonModel.mBrushCapturedValues.getObject1(), color, getBrushSize(), doErase,
                                    SingletonModel.mBrushCapturedValues.getObject2())));
                    path.clear();
                }
            };
            return null;
        }
        // A copy of the points is passed, so clearing path below does not touch the list handed to
        // the layer.
        StrokeCommand paintLayer = new StrokeCommand(new BrushStrokePaintLayer(new ArrayList<org.opencv.core.Point>(path),
                new Rect(x, y, width, height), color, getBrushSize(), doErase, pathSurface));
        path.clear();
        return paintLayer;
    }

    public boolean hasActivePath() {
        // Always false, even while a stroke is in progress.
        return false;
    }

    public Command doubleTap(org.opencv.core.Point point) {
        return null;
    }

}
