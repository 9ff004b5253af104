/*
 * Undoable scale change for one paint layer and its direct children. The original X and Y scales
 * are read at construction, so the command must be created before the new scale is applied. Enact
 * sets the new pair and redact restores the captured pair, both finding the layer by index in the
 * list passed in.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;

import java.util.List;

public class ChangeScaleCommand implements Command {

    private static final String TAG = ChangeScaleCommand.class.getSimpleName();

    private int layerIndex;
    private float origScaleX, origScaleY;
    private float ScaleX, ScaleY;

    public ChangeScaleCommand(int index, float scaleX, float scaleY) {
        layerIndex = index;
        ScaleX = scaleX;
        ScaleY = scaleY;

        // Read from the current canvas's own chain, not from the list later passed to enact.
        origScaleX = SingletonModel.getCurrentCanvas().paintLayerChain.get(index).getScaleX();
        origScaleY = SingletonModel.getCurrentCanvas().paintLayerChain.get(index).getScaleY();
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    @Override
    public void enact(List<PaintLayer> freshLayer, List<Slice> slices) {
        // e.g. built at (1.0, 1.0) with arguments (2.0, 0.5): enact sets 2.0/0.5 on the layer and
        // children, and redact sets 1.0/1.0 back.
        freshLayer.get(layerIndex).setScaleX(ScaleX);
        freshLayer.get(layerIndex).setScaleY(ScaleY);

        List<PaintLayer> children = freshLayer.get(layerIndex).getChildren();
        for (PaintLayer child : children) {
            child.setScaleX(ScaleX);
            child.setScaleY(ScaleY);
        }
    }

    @Override
    public void redact(List<PaintLayer> freshLayer, List<Slice> slices) {
        freshLayer.get(layerIndex).setScaleX(origScaleX);
        freshLayer.get(layerIndex).setScaleY(origScaleY);

        List<PaintLayer> children = freshLayer.get(layerIndex).getChildren();
        // Children get the parent's original scale, not any scale they held individually.
        for (PaintLayer child : children) {
            child.setScaleX(origScaleX);
            child.setScaleY(origScaleY);
        }
    }

    @Override
    public void free() {

    }
}
