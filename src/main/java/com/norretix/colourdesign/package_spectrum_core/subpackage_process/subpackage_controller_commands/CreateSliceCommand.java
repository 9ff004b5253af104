/*
 * Undoable append of a slice to the slice list, keeping its own Slice built from the argument.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;

import java.util.List;

public class CreateSliceCommand implements Command {

    public Slice slice;

    public CreateSliceCommand(Slice slice) {
        this.slice = new Slice(slice);
    }

    @Override
    public void enact(List<PaintLayer> freshLayer, List<Slice> slices) {
        slices.add(this.slice);
    }

    @Override
    public void redact(List<PaintLayer> freshLayer, List<Slice> slices) {
        // Assumes the slice added by enact is still last; on an empty list this throws
        // IndexOutOfBoundsException.
        slices.remove(slices.size() - 1);
    }

    @Override
    public void free() {

    }
}
