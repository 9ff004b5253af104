/*
 * Collects the vertices of a polygon selection from touch input and turns the finished shape into
 * a stroke command that paints the cropped area. The constructor hands the vertex list to the
 * current canvas as its path points, and each change in its size is reported through the model's
 * poly update listener. init places a new vertex, latches onto an existing one or removes it; drag
 * moves the latched vertex in place; in gesture mode, longPress toggles removal. prepareCommand is
 * called once the shape is done, while touch handles taps on hotspots when no vertices exist,
 * using the origin that init stored.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.norretix.colourdesign.package_objects.extra_objs.dual_container;
import com.norretix.colourdesign.package_objects.extra_objs.tri_container;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PolygonStrokePaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ChangeColorCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.SelectAreaCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.StrokeCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public class PolyTool implements Tool {
    private static final String TAG = "PolyTool";
    private static final int STATE_ADD = 0;
    private static final int STATE_REMOVE = 1;
    /**
     * Compared against distances in viewport coordinates, not sheet coordinates, between the touch
     * and the nearest vertex.
     */
    private static final double REGRAB_THRESHOLD = 30;

    /**
     * Refers to an element of polygon itself, so drag edits the stored vertex rather than a
     * separate point.
     */
    private Point currentPoint;
    private List<Point> polygon;
    private boolean doErase = false;
    private Bitmap surface;
    private Canvas canvas;
    private Paint paint;
    private int currentState;
    /**
     * Index of the vertex most recently placed by insertNew, or -1; longPress removes the vertex
     * at that index when switching to removal.
     */
    private int last;
    private Point origin;
    private SpectrumColor color;
    /**
     * minX..maxY bound the area cropped from the surface, clamped to the surface size, with the
     * max values one past the largest coordinate.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    /**
     * Unclamped bounding box of the vertices themselves, with -1 meaning unset; prepareCommand
     * uses it to place the centre point.
     */
    private int minPointX = -1;
    private int minPointY = -1;
    private int maxPointX = -1;
    private int maxPointY = -1;

    private boolean gestureMode = false; // If true, new points are inserted where the path stays shortest; appended otherwise.

    public PolyTool() {
        this(false);
    }

    public PolyTool(boolean gestureMode) {
        this.gestureMode = gestureMode;
        currentState = STATE_ADD;
        polygon = new LinkedList<>();
        last = -1;

        // Initialise global point accumulator
        SingletonModel.getCurrentCanvas().setPathPoints(polygon);

        // Clear points
        SingletonModel.getPolyUpdate().poly_updated(0);

        maxX = 0;
        maxY = 0;
    }

    /**
     * Sends the current vertex count to the model's listener, and is skipped when no listener
     * exists.
     */
    private void pointsUpdated() {
        if (SingletonModel.getPolyUpdate() != null && polygon != null) {
            SingletonModel.getPolyUpdate().poly_updated(polygon.size());
        }
    }

    /**
     * Reports a count of zero; prepareCommand calls it even though the list then holds the single
     * centre point.
     */
    private void pointsEmptied() {
        if (SingletonModel.getPolyUpdate() != null) {
            SingletonModel.getPolyUpdate().poly_updated(0);
        }
    }

    /**
     * Empties the list shared with the canvas and resets the vertex bounding box; the crop bounds
     * minX..maxY keep their values.
     */
    public void clearPoints() {
        polygon.clear();
        pointsUpdated();
        currentPoint = null;
        minPointX = -1;
        minPointY = -1;
        maxPointX = -1;
        maxPointY = -1;
    }

    /**
     * Rebuilds the vertex bounding box from scratch and widens the crop bounds to cover every
     * vertex. For vertices (10,20) and (30,5) it gives minPointX 10, minPointY 5, maxPointX 30 and
     * maxPointY 20, and maxX becomes at least 31, capped at the surface width. It reads surface
     * only when the list is non-empty, and init sets surface before adding.
     */
    private void evaluateRect() {
        minPointX = -1;
        minPointY = -1;
        maxPointX = -1;
        maxPointY = -1;
        for (Point p : polygon) {
            if (minPointX == -1 || p.x < minPointX) {
                minPointX = (int) p.x;
            }
            if (minPointY == -1 || p.y < minPointY) {
                minPointY = (int) p.y;
            }
            if(maxPointX == -1 || p.x > maxPointX) {
                maxPointX = (int) p.x;
            }
            if(maxPointY == -1 || p.y > maxPointY) {
                maxPointY = (int) p.y;
            }

            minX = Math.max(0, Math.min(minX, Math.min(surface.getWidth(), (int) p.x)));
            minY = Math.max(0, Math.min(minY, Math.min(surface.getHeight(), (int) p.y)));
            maxX = Math.min(surface.getWidth(), Math.max(maxX, (int) p.x + 1));
            maxY = Math.min(surface.getHeight(), Math.max(maxY, (int) p.y + 1));
        }
    }

    @Override
    public void init(org.opencv.core.Point point, Bitmap surface, Canvas canvas, SpectrumColor color, boolean activeHotspot) {
        // With a hotspot under the finger and no vertices yet, the touch only records origin and
        // colour for touch() and adds nothing.
        if (activeHotspot && !hasPoints()) { // Listen for touch-initiated command
            origin = point;
            this.color = color;

            return;
        }

        // Grows the vertex bounding box by the touched point, even when the touch goes on to latch
        // onto an existing vertex.
        if (minPointX == -1) minPointX = (int) point.x;
        if (minPointY == -1) minPointY = (int) point.y;
        if(maxPointX == -1) maxPointX = (int) point.x;
        if(maxPointY == -1) maxPointY = (int) point.y;

        if((int) point.x < minPointX) minPointX = (int) point.x;
        if((int) point.y < minPointY) minPointY = (int) point.y;
        if((int) point.x > maxPointX) maxPointX = (int) point.x;
        if((int) point.y > maxPointY) maxPointY = (int) point.y;

        this.surface = surface;
        this.canvas = canvas;
        this.color = color;

        // See if we have a currently existing point nearby
        double nearest = Double.MAX_VALUE;
        ImageGestureController con = SingletonModel.getImageGestureController();

        // Extends the crop bounds to this touch, clamped to the surface; the +1 keeps maxX and
        // maxY exclusive.
        minX = Math.max(0, Math.min(minX, Math.min(surface.getWidth(), (int) point.x)));
        minY = Math.max(0, Math.min(minY, Math.min(surface.getHeight(), (int) point.y)));
        maxX = Math.min(surface.getWidth(), Math.max(maxX, (int) point.x + 1));
        maxY = Math.min(surface.getHeight(), Math.max(maxY, (int) point.y + 1));

        // The first touch always becomes the first vertex, and a leftover removal state switches
        // back to adding because there is nothing to remove.
        if (polygon.size() == 0) { // Starting afresh
            if (currentState == STATE_REMOVE) {
                SingletonModel.getCurrentCanvas().setWorkingMode(PaintCanvas.WORKING_POLY);
                currentState = STATE_ADD;
            }

            // Set position and path.
            currentPoint = point;
            polygon.add(currentPoint);
            pointsUpdated();
        }
        else { // Already have a working polygon
            // Iterate over all path coordinates and find the one closest to the current point
            for (Point p : polygon) {
                // A strict comparison means the earlier vertex wins a tie. If the nearest vertex
                // is within the threshold in add state, init stops here, and the next drag moves
                // that vertex.
                if (distance(p, point) < nearest) {
                    currentPoint = p;
                    nearest = distance(p, point);
                }
            }

            // Measure the on-screen distance to the nearest point against the regrab threshold.
            if (distance(con.convertSheetToViewport(currentPoint), con.convertSheetToViewport(point)) > REGRAB_THRESHOLD) {
                // Farther than the threshold from every vertex: in add state the touch becomes a
                // new vertex, and in remove state nothing happens. last is cleared first, so only
                // insertNew can set it again.
                last = -1;

                // If we're in add mode, add a new pt.
                if (currentState == STATE_ADD) {
                    // Set last point to the current point
                    currentPoint = point;

                    if (gestureMode) { // Insert where the path stays shortest
                        insertNew(point);
                    } else { // If we're doing a normal polygon
                        polygon.add(currentPoint);
                        pointsUpdated();
                    }
                }
            }
            else if (currentState == STATE_REMOVE) { // Latch onto the point
                // Remove
                polygon.remove(currentPoint);
                // Removal is by equality on coordinates, so the first vertex equal to the latched
                // one is dropped.
                pointsUpdated();
            }
        }
    }

    /**
     * Tries the new point at each index from 1 to size and keeps the index that gives the shortest
     * closed path. Index 0 is never tried, so the first vertex stays first. For the square
     * (0,0),(10,0),(10,10),(0,10) and the point (5,-1), index 1 gives 40 - 10 + 2·√26 ≈ 40.2, the
     * smallest result, so the point goes between the first two corners.
     */
    private void insertNew(Point point) {
        int optimal = 1;
        double pathLength = Double.MAX_VALUE; // Shortest length found so far.

        // Super simple matching.
        for (int i = 1; i <= polygon.size(); i++) {
            // Inserting at index size puts the point on the closing edge. The listener is told
            // about every trial insert and removal, so it sees the count rise and fall once per
            // candidate.
            polygon.add(i, point);
            pointsUpdated();
            double temp = pathLength();
            if (temp < pathLength) { // A shorter insertion point was found
                pathLength = temp;
                optimal = i;
            }
            polygon.remove(point);
            pointsUpdated();
        }
        polygon.add(optimal, point);
        pointsUpdated();
        // Kept so that a long press switching to removal can take this insertion back out.
        last = optimal;
        evaluateRect();
    }

    /**
     * Perimeter of the closed polygon, including the edge from the last vertex back to the first.
     * It needs at least one vertex, and insertNew guarantees this by inserting before it measures.
     */
    private double pathLength() {
        double length = 0;

        // Iterate over the path and add up line segments
        for (int i = 0; i < polygon.size() - 1; i++) {
            length += distance(polygon.get(i), polygon.get(i+1));
        }

        length += distance(polygon.get(polygon.size() - 1), polygon.get(0));

        return length;
    }

    private double distance(Point a, Point b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    @Override
    public Point getInitPoint() {
        // Returns the sheet origin when there are no vertices, rather than null.
        return polygon.size() > 0 ? polygon.get(0) : new Point(0, 0);
    }

    @Override
    public void drag(org.opencv.core.Point dragPoint, org.opencv.core.Point normalized) {
        if(dragPoint == null) return;

        // Acts only in add state and only after init has chosen a vertex. Because the Point is
        // changed in place, the list entry and the canvas path points move with it.
        if (currentState == STATE_ADD && currentPoint != null) {
            // Set regardless of whether we're updated the current point variable.
            currentPoint.x = dragPoint.x;
            currentPoint.y = dragPoint.y;
        }
    }

    @Override
    public void longPress(org.opencv.core.Point point) {
        // Outside gesture mode a long press does nothing.
        if (gestureMode) { // Is in gesture matching mode.

            // Toggles removal mode.
            if (currentState == STATE_ADD) {
                currentState = STATE_REMOVE;
                SingletonModel.getCurrentCanvas().setWorkingMode(PaintCanvas.WORKING_POLY_DELETE);

                // Remove the last added point.
                 if (last >= 0) {
                    // Drops the vertex that insertNew just placed, by index; clearing last stops a
                    // second toggle from removing another vertex.
                    polygon.remove(last);
                     pointsUpdated();
                    last = -1;
                }
            } else {
                currentState = STATE_ADD;
                SingletonModel.getCurrentCanvas().setWorkingMode(PaintCanvas.WORKING_POLY);
            }
        }
    }

    /**
     * Drops the tail of the list. In gesture mode this need not be the newest vertex, because
     * insertNew places points mid-list. When the list becomes empty, undoBackedToNothing is called
     * instead of sending a count.
     */
    public void removeLast() {
        if (polygon != null && polygon.size() > 0) {
            polygon.remove(polygon.size() - 1);

            if (polygon.size() == 0) {
                SingletonModel.getPolyUpdate().undoBackedToNothing();
            } else {
                pointsUpdated();
            }
        }
        // Recomputes the vertex bounding box; this method only widens the crop bounds, so they
        // still cover the removed vertex.
        evaluateRect();
    }

    @Override
    public void setErase(boolean erase) {
        this.doErase = erase;
    }

    @Override
    public boolean hasActivePath() {
        // The shape lives in the shared vertex list, so the tool never reports a freehand path.
        return false;
    }

    @Override
    public tri_container<Paint, Path, ArrayList<Point>> getActivePath() {
        return null;
    }

    @Override
    public void clearActivePath() {

    }

    public boolean hasPoints() {
        return !polygon.isEmpty();
    }

    public Command release(org.opencv.core.Point point, org.opencv.core.Point normalized, boolean activeHotspot) {
        return null;
    }

    public Command touch(boolean activeHotspot) {
        // Acts only when no vertices exist and a hotspot lies under the origin stored by init, so
        // init must run before touch.
        if (!hasPoints() && SingletonModel.getTouchedHotspotNoErase(origin) != null) { // Testing touch input
            int layer = SingletonModel.getCurrentCanvas().paintLayerChain.indexOf(
                    SingletonModel.getTouchedHotspotNoErase(origin).referenceLayer); // Hotspot/Paint layer index

            if (layer > -1 && activeHotspot) { // Try modify colour
                if (color.mColour.isTexture() // If we're trying to modify a layer with a texture
                        && SingletonModel.getCurrentCanvas().paintLayerChain.get(layer).getScaleX() == -1) { // And there's no current scaling
                    SingletonModel.getCurrentCanvas().startTextureScaling(color.mColour.mId,
                            new android.graphics.Point((int) origin.x, (int) origin.y));
                    SingletonModel.mCallback.__init_sizing();
                    // The layer index is stored on the model because the deferred Runnable reads
                    // it when it runs, not when it is created.
                    SingletonModel.mChangeColourCapturedValues = layer;

                    // Change the colour after post-scaling
                    SingletonModel.mCapturedEvent = new Runnable() {
                        @Override
                        public void run() {
                            ((Hotspot) SingletonModel.getCurrentHotspots().
                                    get(SingletonModel.mChangeColourCapturedValues)).
                                    setColor(color);
                            SingletonModel.getCurrentCanvas().execute(new ChangeColorCommand(SingletonModel.mChangeColourCapturedValues, color));
                        }
                    };
                }
                else if (SingletonModel.getCurrentCanvas().paintLayerChain.get(layer).getColor() != color) { // If it's got a different colour
                    ((Hotspot) SingletonModel.getCurrentHotspots().get(layer)).setColor(color); // Modify the hotspot colour itself.
                    return new ChangeColorCommand(layer, color);
                } else { // Select
                    // Tapping a layer that already has this colour selects its area instead of
                    // recolouring it.
                    return new SelectAreaCommand(layer);
                }
            }
        }

        return null;
    }

    @Override
    public Command doubleTap(org.opencv.core.Point point) {
        return null;
    }

    /**
     * Crops the surface to the polygon's bounds and builds the stroke command for it.
     * Textured colours either batch with a matching layer or start texture scaling and return null.
     */
    public Command prepareCommand(SpectrumColor... colours) {
        // Fewer than three vertices cannot enclose an area, so the attempt is discarded and the
        // list cleared.
        if (polygon.size() < 3) { // Not enough points
            polygon.clear();
            return null;
        }

        int planeX = minX;
        int planeY = minY;
        // Width is limited both by the crop bounds and by the room left on the surface. For
        // example, minX 100 and maxX 260 on a 200-wide surface give min(100, 160) = 100.
        int width = Math.min(surface.getWidth() - planeX, maxX - minX);
        int height = Math.min(surface.getHeight() - planeY, maxY - minY);

        if (width <= 0 || height <= 0) { // Dimensions are invalid
            polygon.clear();
            return null;
        }

        Bitmap bmp = Bitmap.createBitmap(surface, planeX, planeY, width, height);
        // From here the list no longer holds the outline; it is replaced by one point at the
        // centre of the vertex bounding box. The shift applies after the subtraction, so minPointX
        // 100 and maxPointX 260 give 100 + 80 = 180.
        polygon.clear();
        polygon.add(new Point(
                minPointX + (maxPointX - minPointX >> 1), minPointY + (maxPointY - minPointY >> 1)));

        // The crop bounds reset to the opposite extremes, so the min/max updates for the next
        // shape start fresh.
        minX = surface.getWidth();
        minY = surface.getHeight();
        maxX = 0;
        maxY = 0;

        if (colours.length > 0) {
            // A colour passed in here overrides the one captured by init.
            color = colours[0];
        }

        // See if we can batch with a preexisting layer with the same color - don't try for erase
        if (color.mColour.isTexture() && !doErase) { // No batching for erase. Start scaling.
            // Walks the layer chain from the top down and skips child layers. Only the first
            // non-child layer is compared: a matching texture id batches with it and copies its
            // scale, and anything else sets escape_texture, which ends the comparisons.
            int i = SingletonModel.getCurrentCanvas().paintLayerChain.size() - 1;
            boolean escape_texture = false;
            while (i > -1) {
                if (!SingletonModel.getCurrentCanvas().paintLayerChain.get(i).isChild()) {
                    if (!escape_texture) {
                        if (SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getColor().mColour.mId
                                .equals(color.mColour.mId)) {
                            PaintLayer _layer = new PolygonStrokePaintLayer(polygon, new Rect(planeX, planeY, width, height), color, doErase, bmp);
                            _layer.setScaleX(SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getScaleX());
                            _layer.setScaleY(SingletonModel.getCurrentCanvas().paintLayerChain.get(i).getScaleY());

                            pointsEmptied();
                            return new StrokeCommand(_layer);
                        } else {
                            escape_texture = true;
                        }
                    }
                }
                i--;
            }
            // With no layer to batch with, texture scaling starts at the centre point. The stroke
            // is built later by the Runnable, from the crop rectangle and bitmap stored on the
            // model.
            SingletonModel.getCurrentCanvas().startTextureScaling(color.mColour.mId,
                    new android.graphics.Point((int) polygon.get(0).x, (int) polygon.get(0).y));
            SingletonModel.mCallback.__init_sizing();

            SingletonModel.mBrushCapturedValues = new dual_container<>(new Rect(planeX, planeY, width, height), bmp);
            SingletonModel.mCapturedEvent = new Runnable() {
                @Override
                public void run() {
                    // The same polygon list object is passed, so the layer gets whatever the list
                    // holds when the Runnable runs.
                    SingletonModel.getCurrentCanvas().execute(new StrokeCommand(new PolygonStrokePaintLayer(polygon, SingletonModel.mBrushCapturedValues.getObject1(), color, doErase, SingletonModel.mBrushCapturedValues.getObject2())));
                }
            };

            pointsEmptied();
            minPointX = -1;
            minPointY = -1;
            maxPointX = -1;
            maxPointY = -1;
            // Null because the stroke command is left for mCapturedEvent to issue.
            return null;
        }

        pointsEmptied();
        minPointX = -1;
        minPointY = -1;
        maxPointX = -1;
        maxPointY = -1;
        // Plain colours and erase strokes become a StrokeCommand straight away, built on the
        // cropped bitmap.
        return new StrokeCommand(new PolygonStrokePaintLayer(polygon, new Rect(planeX, planeY, width, height), color, doErase, bmp));
    }

    @Override
    public boolean canErase() {
        return true;
    }

    public static interface poly_point_listener {
        public void pointsUpdated(int count);
    }
}
