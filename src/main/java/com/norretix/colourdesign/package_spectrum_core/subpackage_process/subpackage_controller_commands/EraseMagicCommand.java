/*
 * Undoable removal of a paint layer, its direct children and its hotspot. Enact takes them out of
 * the layer list and the current hotspot collection, and redact puts them back. Restored layers
 * are appended, so they end up at the end of the list, parent first.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;
import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_objects.Hotspot;

import java.util.List;

public class EraseMagicCommand implements Command {

    private PaintLayer layer;
    private Hotspot hotspot;

    public EraseMagicCommand(PaintLayer layer, Hotspot hotspot) {
        this.layer = layer;
        this.hotspot = hotspot;
    }

    /**
     * Rebuilds the layer from a saved momento; the hotspot is left unset.
     */
    public EraseMagicCommand(CommandMomento restorePoint){
        this.layer = restorePoint.reanimate();
    }

    @Override
    public void enact(List<PaintLayer> paintLayers, List<Slice> slices) {
        paintLayers.remove(this.layer);

        List<PaintLayer> children = this.layer.getChildren();
        for (PaintLayer child : children)
            paintLayers.remove(child);

        SingletonModel.getCurrentHotspots().remove(hotspot);
    }

    @Override
    public void redact(List<PaintLayer> paintLayers, List<Slice> slices) {
        paintLayers.add(this.layer);

        List<PaintLayer> children = this.layer.getChildren();
        for (PaintLayer child : children) {
            paintLayers.add(child);
        }

        SingletonModel.getCurrentHotspots().add(hotspot);
    }

    @Override
    public void free() {
        // Releases the layer and drops the hotspot, so the command must not be enacted or redacted
        // afterwards.
        this.layer.release();
        this.hotspot = null;
    }
}
