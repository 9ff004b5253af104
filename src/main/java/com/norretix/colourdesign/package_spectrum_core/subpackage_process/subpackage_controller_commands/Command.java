/*
 * Undoable edit over the paint layer and slice lists: enact applies it, redact reverses it, and
 * free releases what it holds. Implementations may ignore either list.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;

import java.util.List;

public interface Command {

    void enact(List<PaintLayer> freshLayer, List<Slice> slices);
    void redact(List<PaintLayer> freshLayer, List<Slice> slices);
    void free();

}
