/*
 * Records a selected layer index as a command; enact, redact and free change nothing, so undoing
 * it leaves layers and slices as they are.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;

import java.util.List;

public class SelectAreaCommand implements Command {

    private int layerIndex;

    public SelectAreaCommand(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    @Override
    public void enact(List<PaintLayer> freshLayer, List<Slice> slices) {

    }

    @Override
    public void redact(List<PaintLayer> freshLayer, List<Slice> slices) {

    }

    @Override
    public void free() {

    }
}
