/*
 * Saved state from which reanimate rebuilds a PaintLayer, plus an erase flag and a bounding Rect.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;

import org.opencv.core.Rect;

public interface CommandMomento {

    PaintLayer reanimate();

    boolean isErase();

    Rect getBounds();

}
