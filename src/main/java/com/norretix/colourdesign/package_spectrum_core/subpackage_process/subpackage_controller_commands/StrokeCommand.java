/*
 * Undoable command that adds one finished paint layer to the stroke layer list and takes it off
 * again. enact appends the layer, names it by its position and may make it the canvas's active
 * layer. redact removes the last entry and clears the active layer if it pointed here, so enact
 * and redact must pair in stack order. free releases the layer.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.package_data.DataStore;
import com.norretix.colourdesign.package_globals.global_language_keys;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model.SingletonModel;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;

import java.util.List;

public class StrokeCommand implements Command {
    private PaintLayer layer, parent;
    private boolean undone = false;

    public StrokeCommand(PaintLayer layer) {
        this.layer = layer;
    }

    public StrokeCommand(CommandMomento momento) {
        this.layer = momento.reanimate();
    }

    public PaintLayer getLayer() {
        return layer;
    }

    @Override
    public void enact(List<PaintLayer> stroke_layers, List<Slice> slices) {
        stroke_layers.add(layer);
        if (parent != null) parent.addChildLayer(layer);
        // The name takes the new list size as its number, so a layer appended to a list of two
        // becomes number 3.
        layer.setName(DataStore.get().getLanguageStore().getString(global_language_keys.string_colourize_toolbox_new_area_name, "" + stroke_layers.size()));
        // Only the first enact selects the layer; a redo after an undo leaves the active layer
        // alone, and erase strokes never become active.
        if (!undone && parent == null && !layer.isErase())
           SingletonModel.getCurrentCanvas().setActiveLayer(layer);
    }

    @Override
    public void redact(List<PaintLayer> stroke_layers, List<Slice> slices) {
        // Drops the last element rather than searching for this layer, relying on undo running in
        // reverse order of enact.
        stroke_layers.remove(stroke_layers.size() - 1);
        if (parent != null) {
            parent = layer.getParent();
            parent.getChildren().remove(layer);
        }
        undone = true;
        if (SingletonModel.getCurrentCanvas().getActiveLayer() == layer)
            SingletonModel.getCurrentCanvas().setActiveLayer(null);
    }

    @Override
    public void free() {
        layer.release();
    }
}
