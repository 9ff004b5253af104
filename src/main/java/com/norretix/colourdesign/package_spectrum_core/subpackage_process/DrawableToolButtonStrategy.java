/*
 * Drives the paint screen while a magic, brush, polygon or slice tool is active. The constructor
 * stores the activity, gesture controller, tool code and erase flag, then runs init, which builds
 * the matching Tool on the activity, sets the shared canvas's working mode and erase state, and
 * restyles the button. Selecting a different tool registers a new strategy in SingletonModel that
 * carries the same erase flag, while reselecting the current tool does nothing. Toggling erase
 * changes this strategy's state in place without building a new tool.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import com.norretix.colourdesign.R;
import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.BrushTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.MagicTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.PolyTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.SliceTool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintCanvas;

/**
 * Strategy class for when a drawing tool is active
 */
public class DrawableToolButtonStrategy implements ToolButtonStrategy {

    /**
     * Logging tag
     */
    private static final String TAG = "DrawableToolButtonStrategy";

    /**
     * The current tool-type code.
     */
    private int tool;
    /**
     * These are the only tool codes init accepts; any other value makes it throw
     * IllegalArgumentException, and getType returns the stored code.
     */
    public static final int TOOL_MAGIC = 0;
    public static final int TOOL_BRUSH = 1;
    public static final int TOOL_POLY = 2;
    public static final int TOOL_SLICE = 3;


    /**
     * The activity whose interface this strategy controls.
     */
    public PaintActivity activity;

    /**
     * Reference to the current controller of the canvas so that gestures can be thrown to it.
     */
    private ImageGestureController controller;

    /**
     * Whether this tool is set to erase.
     */
    private boolean erase;

    /**
     * Layout id of the active tool's button, set by init and used at its end to restyle that
     * button when erasing.
     */
    private int tool_id;

    /**
     * Constructor for this strategy.
     *
     * @param p_activity      The activity view, used to control the interface.
     * @param p_controller    The controller that this strategy will throw gestures to to use the tool.
     * @param p_tool          The code describing which tool is being set.
     * @param p_erase         Whether this tool erases.
     */
    public DrawableToolButtonStrategy(PaintActivity p_activity, ImageGestureController p_controller, int p_tool, boolean p_erase) {
        tool = p_tool;
        activity = p_activity;
        controller = p_controller;
        erase = p_erase;
        // init runs last so that every field it reads has already been assigned.
        init();
    }

    @Override
    public int getType() {
        return this.tool;
    }

    @Override
    public void init() {
        if (activity != null) {
            activity.setPolygonButtons(false);
        }
        // Erasing is cleared first and only the brush case turns it back on, so magic, poly and
        // slice leave the canvas out of erase mode.
        SingletonModel.getCurrentCanvas().setErasing(false);
        switch (tool){
            case TOOL_MAGIC:{
                // Magic and brush sizes scale the activity's brush size by the model's current
                // dimension, e.g. brush size 5 and dimension 2 give 10.
                if (activity != null)
                    activity.currentTool = new MagicTool(activity.brushSize * SingletonModel.getCurrentDimension());
                // Only the magic case sets the controller to manipulating; the other cases leave
                // its flag as it was.
                controller.setManipulating(true);
                if (activity != null)
                    activity.currentTool.setErase(erase);
                tool_id = R.id.colourise_button_magic;
                SingletonModel.getCurrentCanvas().setWorkingMode(PaintCanvas.WORKING_BRUSH);
                break;
            }
            case TOOL_BRUSH:{
                if (activity != null){
                    activity.currentTool = new BrushTool(activity.brushSize * SingletonModel.getCurrentDimension());
                    activity.currentTool.setErase(erase);
                }
                tool_id = R.id.colourise_button_brush;
                SingletonModel.getCurrentCanvas().setErasing(erase);
                SingletonModel.getCurrentCanvas().setWorkingMode(PaintCanvas.WORKING_BRUSH);
                break;
            }
            case TOOL_POLY:{
                if (activity != null){
                    activity.currentTool = new PolyTool();
                    activity.currentTool.setErase(erase);
                    activity.setPolygonButtons(false);
                }
                tool_id = R.id.colourise_button_poly;
                SingletonModel.getCurrentCanvas().setWorkingMode(PaintCanvas.WORKING_POLY);
                break;
            }
            case TOOL_SLICE:{
                if (activity != null)
                    activity.currentTool = new SliceTool();
                tool_id = R.id.colourise_button_slice;
                SingletonModel.getCurrentCanvas().setWorkingMode(PaintCanvas.WORKING_SLICE);
                break;
            }
            // An unknown code is rejected here, after the polygon buttons and canvas erase flag
            // have already been reset.
            default:{
                throw new IllegalArgumentException("tool must be one of " + TOOL_MAGIC + ", " + TOOL_BRUSH + ", " + TOOL_POLY + " or " + TOOL_SLICE);
            }
        }

        // Only in erase mode is the active tool's button restyled with mode 4.
        if (erase && activity != null)
            activity.configurePaintToolButton(tool_id, 4);
    }

    @Override
    public void selectMagic() {
        // Reselecting the active tool is a no-op; otherwise the replacement strategy's constructor
        // runs init for the new tool.
        if (tool != TOOL_MAGIC){
            SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(activity, controller, TOOL_MAGIC, erase));
        }
    }

    @Override
    public void selectBrush() {
        if (tool != TOOL_BRUSH){
            SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(activity, controller, TOOL_BRUSH, erase));
        }
    }

    @Override
    public void selectPoly() {
        if (tool != TOOL_POLY){
            SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(activity, controller, TOOL_POLY, erase));
        }
    }

    @Override
    public void selectErase() {
        // The canvas erase flag is cleared on every toggle and set again only when erase turns on
        // for the brush, matching what init does.
        SingletonModel.getCurrentCanvas().setErasing(false);
        if (erase){
            // Unlike init, this toggle needs a non-null activity whose currentTool has already
            // been built.
            activity.currentTool.setErase(false);
            erase = false;
        } else {
            activity.currentTool.setErase(true);
            if (tool == TOOL_BRUSH)
                SingletonModel.getCurrentCanvas().setErasing(true);
            erase = true;
        }
    }

    @Override
    public void selectSlice() {
        if (tool != TOOL_SLICE){
            SingletonModel.setCurrentToolButtonStrategy(new DrawableToolButtonStrategy(activity, controller, TOOL_SLICE, erase));
        }
    }

    @Override
    public boolean isErasing() {
        return erase;
    }

    @Override
    public Tool getCurrentTool() {
        // The tool lives on the activity, so this reports whatever init or other activity code
        // last installed there.
        return activity.currentTool;
    }
}
