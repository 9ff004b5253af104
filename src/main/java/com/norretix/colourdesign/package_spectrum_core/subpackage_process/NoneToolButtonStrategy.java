package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import android.util.Log;

import com.norretix.colourdesign.package_spectrum_core.PaintActivity;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;

/**
 * A strategy for when no other tool is selected at all.
 */
public class NoneToolButtonStrategy implements ToolButtonStrategy {

    /**
     * Logging tag
     */
    private static final String TAG = NoneToolButtonStrategy.class.getSimpleName();

    /**
     * The activity whose interface this strategy controls.
     */
    private PaintActivity activity;

    /**
     * Reference to the current controller of the canvas so that gestures can be thrown to it.
     */
    private ImageGestureController controller;

    /**
     * Kept so the erase setting carries over to whichever drawing tool is chosen next.
     */
    private boolean erase = false;

    /**
     * Constructor that sets up and initialises this strategy immediately.
     *
     * @param p_activity  The activity view, used to control the interface.
     * @param p_controller  The controller that this strategy will throw gestures to to use the tool.
     * @param p_erase  Whether this tool erases.
     */
    public NoneToolButtonStrategy(PaintActivity p_activity, ImageGestureController p_controller, boolean p_erase) {
        Log.d(TAG, "Initialised");
        activity = p_activity;
        controller = p_controller;
        erase = p_erase;
        // init dereferences activity, so a null activity fails here. DrawableToolButtonStrategy
        // tolerates a null activity.
        init();
    }

    @Override
    public void init() {
        // Every paint tool button gets the same style, since no tool is active.
        for (int view : activity.paintToolViews) {
            activity.configurePaintToolButton(view, 2);
        }
    }

    @Override
    public void selectMagic() {
        // Each select call replaces this strategy with a drawing strategy and passes on the erase
        // flag.
        SingletonModel.setCurrentToolButtonStrategy(
                new DrawableToolButtonStrategy(activity, controller, DrawableToolButtonStrategy.TOOL_MAGIC, erase));
    }

    @Override
    public void selectBrush() {
        SingletonModel.setCurrentToolButtonStrategy(
                new DrawableToolButtonStrategy(activity, controller, DrawableToolButtonStrategy.TOOL_BRUSH, erase));
    }

    @Override
    public void selectPoly() {
        SingletonModel.setCurrentToolButtonStrategy(
                new DrawableToolButtonStrategy(activity, controller, DrawableToolButtonStrategy.TOOL_POLY, erase));
    }

    @Override
    public void selectErase() {
        // Only the flag changes, because there is no tool or canvas mode to update.
        if (erase) {
            erase = false;
        } else {
            erase = true;
        }
    }

    @Override
    public void selectSlice() {
        SingletonModel.setCurrentToolButtonStrategy(
                new DrawableToolButtonStrategy(activity, controller, DrawableToolButtonStrategy.TOOL_SLICE, erase));
    }

    @Override
    public boolean isErasing() {
        return erase;
    }

    public Tool getCurrentTool() {
        // No tool is active, so callers must handle null.
        return null;
    }

    /**
     * Gets the type of this strategy.
     *
     * @return The code which represents the type
     * of strategy to be used.
     */
    public int getType() {
        // -1 matches none of the DrawableToolButtonStrategy tool codes.
        return -1;
    }
}
