/*
 * Lets the user draw a new slice or move an endpoint of an existing one, working on the slice list
 * held by the model. init picks the mode: a touch within the regrab threshold of any slice
 * endpoint, measured in viewport coordinates, grabs that endpoint; otherwise init reserves a new
 * slice id and start point. drag creates the slice on the first movement and after that moves the
 * grabbed endpoint in place. release turns the result into a create or modify command, or deletes
 * the slice when either endpoint ends over the bin. The calls are meant to come in the order init,
 * drag, release.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.norretix.colourdesign.package_objects.extra_objs.tri_container;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.ImageGestureController;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.CreateSliceCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.ModifySliceCommand;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class SliceTool implements Tool {
    private static final String TAG = "SliceTool";
    private static final int MODE_ADD = 0;
    private static final int MODE_MODIFY = 1;
    /**
     * Compared against viewport distances between the touch and the slice endpoints.
     */
    private static final double REGRAB_THRESHOLD = 48.0;

    private boolean erase = false;
    /**
     * -1 while no gesture is in progress; drag and release act only in MODE_ADD or MODE_MODIFY.
     */
    private int currentMode;
    private Slice current;
    /**
     * The endpoint object inside the slice, so assigning to its coordinates changes the slice
     * itself.
     */
    private Point dragTarget;
    private Point initial;
    private List<Slice> slices;
    private Bitmap surface;
    private int id; // Doesn't need to be thread-safe.
    /**
     * Position of the grabbed slice in the list, captured at init and sent with
     * ModifySliceCommand.
     */
    private int currentIndex;
    private boolean showMask = false;

    public SliceTool() {
        currentMode = -1;
        currentIndex = -1;
        SingletonModel.getCurrentCanvas().setWorkingMode(PaintCanvas.WORKING_SLICE);
    }

    @Override
    public void init(org.opencv.core.Point point, Bitmap surface, Canvas canvas, SpectrumColor color, boolean activeHotspot) {
        // A hotspot touch leaves all of the tool's state unchanged.
        if (activeHotspot) return;

        slices = SingletonModel.getSlices();
        ImageGestureController con = SingletonModel.getImageGestureController();
        this.surface = surface;

        // Touch is outside the surface
        if (point.x < 0 || point.x > surface.getWidth()
                || point.y < 0 || point.y > surface.getHeight()) {
            // A touch off the surface cancels the gesture, so the following drag and release do
            // nothing.
            current = null;
            currentMode = -1;
            currentIndex = -1;
            return;
        }

        double nearest = Double.MAX_VALUE;
        Slice nearestSlice = null;

        for (Slice s : slices) {
            // Convert original points
            Point o_ref = con.convertSheetToViewport(s.getRefPoint());
            Point o_drag = con.convertSheetToViewport(s.getDragPoint());
            Point cur = con.convertSheetToViewport(point);

            // The reference point is tested before the drag point with a strict comparison, so a
            // tie grabs the reference point.
            if (distance(o_ref, cur) < nearest) {
                nearest = distance(o_ref, cur);
                dragTarget = s.getRefPoint();
                nearestSlice = s;
            }

            if (distance(o_drag, cur) < nearest) {
                nearest = distance(o_drag, cur);
                dragTarget = s.getDragPoint();
                nearestSlice = s;
            }
        }

        if (nearest < REGRAB_THRESHOLD) { // Snap onto existing slice drag point
            currentMode = MODE_MODIFY;
            current = nearestSlice;
            currentIndex = slices.indexOf(nearestSlice);
            Log.d(TAG, "INIT: Modifying an existing slice");
        } else { // If creating a new slice - we need to wait for the user to drag
            currentMode = MODE_ADD;
            // A new id is taken on every add-mode touch, whether or not a drag follows; dragTarget
            // from the scan is replaced on the first drag.
            id = SingletonModel.getSliceID();
            current = null;
            initial = point;
            Log.d(TAG, "INIT: Creating a new slice");
        }
    }

    private double distance(Point a, Point b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    @Override
    public void drag(org.opencv.core.Point dragPoint, org.opencv.core.Point normalized) {
        if(surface == null) return;

        // Drag point is out of bounds; return
        if (dragPoint.x < 0 || dragPoint.y < 0
                || dragPoint.x > surface.getWidth() || dragPoint.y > surface.getHeight()) {
            // Points outside the surface are ignored, so the endpoint stays at its last in-bounds
            // position.
            return;
        }

        if (currentMode == MODE_ADD && current == null) { // No current slice, creating it now
            // The slice joins the shared list on the first drag, before release sends the command,
            // so it is already in the list for the rest of the drag.
            current = new Slice(initial, dragPoint, id);
            dragTarget = current.getDragPoint();

            slices.add(current);
            Log.d(TAG, "DRAG: " + dragTarget + " " + current.getRefPoint() + " " + current.getDragPoint());
        } else if (currentMode >= 0) { // Updating the slice
            // Writes into the slice's own endpoint, then recomputes its angle from the moved
            // point.
            dragTarget.x = dragPoint.x;
            dragTarget.y = dragPoint.y;

            // Update theta here
            current.updateTheta();
            Log.d(TAG, "DRAG: " + dragTarget + " " + current.getRefPoint() + " " + current.getDragPoint());
        }
    }

    public void setErase(boolean erase) {
        this.erase = erase;
    }

    @Override
    public boolean hasActivePath() {
        return false;
    }

    @Override
    public tri_container<Paint, Path, ArrayList<Point>> getActivePath() {
        return null;
    }

    @Override
    public void clearActivePath() {

    }

    @Override
    public Point getInitPoint() {
        return null;
    }

    @Override
    public Command release(org.opencv.core.Point point, org.opencv.core.Point normalized, boolean activeHotspot) {
        Command toSend = null;

        if (activeHotspot) return null;

        if (currentMode == MODE_ADD) { // Making a new slice
            // A touch with no drag creates nothing.
            if (current == null) return null;

            Log.d(TAG, String.format("Creating a new slice (%.2f, %.2f) -> (%.2f, %.2f)",
                    current.getRefPoint().x, current.getRefPoint().y, current.getDragPoint().x, current.getDragPoint().y));
            toSend = new CreateSliceCommand(current);
        } else if (currentMode == MODE_MODIFY) { // Modifying an existing slice
            Log.d(TAG, String.format("Modifying slice %d of %d a new slice (%.2f, %.2f) -> (%.2f, %.2f)",
                    currentIndex + 1, slices.size(), current.getRefPoint().x, current.getRefPoint().y, current.getDragPoint().x, current.getDragPoint().y));
            // The bin check gets the viewport positions of both endpoints. If either is over the
            // bin, the slice is removed straight from the canvas and re-rendered, and no command
            // is returned.
            Point refPoint = SingletonModel.getImageGestureController().convertSheetToViewport(current.getRefPoint());
            Point dragPoint = SingletonModel.getImageGestureController().convertSheetToViewport(current.getDragPoint());

            if (SingletonModel.pointInsideBin(refPoint) || SingletonModel.pointInsideBin(dragPoint)) { // Delete
                SingletonModel.getCurrentCanvas().removeSlice(current);
                SingletonModel.getCurrentCanvas().asyncRender();
                return null;
            } else { // Modify
                toSend = new ModifySliceCommand(currentIndex, current);
            }
        }

        // Reset so that a release without a new init returns null.
        current = null;
        currentIndex = -1;
        currentMode = -1;
        return toSend;
    }

    @Override
    public Command touch(boolean activeHotspot) {
        return null;
    }

    @Override
    public Command doubleTap(org.opencv.core.Point point) {
        return null;
    }

    @Override
    public void longPress(org.opencv.core.Point point) {
        // A long press only restores the slice working mode and clears showMask.
        SingletonModel.getCurrentCanvas().setWorkingMode(PaintCanvas.WORKING_SLICE);
        showMask = false;
    }

    @Override
    public boolean canErase() {
        return false;
    }
}
