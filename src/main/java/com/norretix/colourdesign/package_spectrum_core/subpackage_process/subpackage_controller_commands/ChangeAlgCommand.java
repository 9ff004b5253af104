/*
 * Undoable command that sets mAlgX on a layer and on each of its direct children, then restores
 * the saved old configuration on redact. The layer lists passed in are not used.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.hs3_renderer.HS3Render;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.StrokePaintLayer;

import java.util.List;

public class ChangeAlgCommand implements Command {

    private HS3Render.render_config old_alg_x;
    private HS3Render.render_config new_alg_x;
    private PaintLayer layer;

    public ChangeAlgCommand(HS3Render.render_config _old, HS3Render.render_config _new, PaintLayer l){
        this.old_alg_x = _old;
        this.new_alg_x = _new;
        this.layer = l;
    }

    @Override
    public void enact(List<PaintLayer> paintLayers, List<Slice> slices) {

        ((StrokePaintLayer) layer).mAlgX = new_alg_x;
        // The layer and each child are cast to StrokePaintLayer, so any other PaintLayer type
        // throws ClassCastException; only direct children are updated.
        for (PaintLayer l : layer.getChildren()){
            ((StrokePaintLayer)l).mAlgX = new_alg_x;
        }

    }

    @Override
    public void redact(List<PaintLayer> paintLayers, List<Slice> slices) {

        ((StrokePaintLayer) layer).mAlgX = old_alg_x;
        // Restores the old configuration given at construction, not a value read back from the
        // layer.
        for (PaintLayer l : layer.getChildren()){
            ((StrokePaintLayer)l).mAlgX = old_alg_x;
        }

    }

    @Override
    public void free() {

    }
}
