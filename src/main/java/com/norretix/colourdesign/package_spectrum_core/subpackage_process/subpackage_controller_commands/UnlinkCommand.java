/*
 * Undoable command that detaches a layer from its parent layer and moves it to the end of the
 * layer chain. enact records where the layer sat in its parent's children and in the chain before
 * moving it. redact reattaches the parent and puts the layer back at those two recorded indices.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;

import java.util.List;

public class UnlinkCommand implements Command {
    private PaintLayer parent, layer;
    private int indexFrom = 0, childIndexFrom = 0;

    public UnlinkCommand(PaintLayer layer) {
        this.parent = layer.getParent();
        this.layer = layer;
    }

    public UnlinkCommand(CommandMomento momento) {
        this.layer = momento.reanimate();
    }

    @Override
    public void enact(List<PaintLayer> paintLayerChain, List<Slice> slices) {
        childIndexFrom = parent.getChildren().indexOf(layer);
        parent.getChildren().remove(layer);
        layer.setChild(null, false);
        indexFrom = paintLayerChain.indexOf(layer);
        paintLayerChain.remove(layer);
        paintLayerChain.add(layer);
    }

    @Override
    public void redact(List<PaintLayer> paintLayerChain, List<Slice> slices) {
        // Removing the layer first restores the chain's original length, so indexFrom lands in the
        // right place: unlinking A from [A, B, C] gives [B, C, A], and undo yields [B, C], then
        // [A, B, C].
        paintLayerChain.remove(layer);
        layer.setChild(parent, true);
        parent.getChildren().add(childIndexFrom, layer);
        paintLayerChain.add(indexFrom, layer);

    }

    @Override
    public void free() {
        layer.release();
    }
}
