/*
 * Undoable colour change for one paint layer, found by index, and for all of its direct children.
 * Enact saves the layer's current colour before overwriting it, and redact puts that saved colour
 * back. The index is looked up in the list passed in on each call, so it must still point to the
 * same layer.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import android.util.Log;

import com.norretix.colourdesign.package_spectrum_core.subpackage_compatibility.SpectrumColor;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;

import java.util.List;

public class ChangeColorCommand implements Command {

    private static final String TAG = ChangeColorCommand.class.getSimpleName();
    private int layerIndex;
    private SpectrumColor originalBundle;
    private SpectrumColor newBundle;

    public ChangeColorCommand(int index, SpectrumColor bundle) {
        layerIndex = index;
        newBundle = bundle;

        Log.d(TAG, "Creating a change color command for paint layer " + layerIndex);
    }

    public SpectrumColor getColor() {
        return newBundle;
    }

    /**
     * Null until enact has run at least once.
     */
    public SpectrumColor getOrgColor() {
        return originalBundle;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    @Override
    public void enact(List<PaintLayer> freshLayer, List<Slice> slices) {
        // Captured at enact time rather than at construction, so each redo re-reads whatever
        // colour is in place then.
        originalBundle = freshLayer.get(layerIndex).getColor();
        freshLayer.get(layerIndex).setColor(newBundle);

        List<PaintLayer> children = freshLayer.get(layerIndex).getChildren();
        for (PaintLayer child : children)
            child.setColor(newBundle);

        // Makes the recoloured layer the active layer on the current canvas; redact does not
        // change the active layer.
        SingletonModel.getCurrentCanvas().setActiveLayer(freshLayer.get(layerIndex));
    }

    @Override
    public void redact(List<PaintLayer> freshLayer, List<Slice> slices) {
        freshLayer.get(layerIndex).setColor(originalBundle);

        List<PaintLayer> children = freshLayer.get(layerIndex).getChildren();
        // Children get the parent's saved colour, not any colour they held individually before.
        for (PaintLayer child : children)
            child.setColor(originalBundle);
    }

    @Override
    public void free() {

    }
}
