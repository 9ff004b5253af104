/*
 * Contract shared by the canvas tools: init starts a gesture at a sheet point, drag follows it and
 * release ends it, while touch, doubleTap and longPress handle the other gestures. The methods
 * returning a Command may give null when a gesture produces nothing to run, as PolyTool and
 * SliceTool often do. canErase and setErase let callers check and switch erase behaviour.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.norretix.colourdesign.package_objects.extra_objs.tri_container;
import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands.Command;

import java.util.ArrayList;

import org.opencv.core.Point;

public interface Tool {
    public void init(Point dragPoint, Bitmap surface, Canvas canvas, SpectrumColor color, final boolean activeHotspot);
    public Point getInitPoint();

    public void drag(Point dragPoint, Point normalisedDragPoint);

    public Command release(Point point, Point normalizedDragPoint, boolean activeHotspot);
    public Command touch(boolean activeHotspot);

    Command doubleTap(Point point);

    public void longPress(Point point);
    public void setErase(boolean erase);

    boolean hasActivePath();
    tri_container<Paint, Path, ArrayList<Point>> getActivePath();
    void clearActivePath();

    boolean canErase();

}
