/*
 * Undoable replacement of the slice at one index. Enact removes that slice, keeps a copy as
 * oldSlice and inserts newSlice at the same position; redact swaps them back.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import android.util.Log;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;

import java.util.List;

public class ModifySliceCommand implements Command {

    private static final String TAG = ModifySliceCommand.class.getSimpleName();
    public Slice oldSlice;
    public Slice newSlice;
    private int sliceIndex;

    public ModifySliceCommand(int sliceIndex, Slice slice) {
        this.sliceIndex = sliceIndex;
        this.newSlice = new Slice(slice);
    }

    @Override
    public void enact(List<PaintLayer> freshLayer, List<Slice> slices) {
        Log.d(TAG, "Attempting to remove index: " + sliceIndex + " from list size: " + slices.size());
        // oldSlice is set only here, so a redact before any enact re-inserts null.
        oldSlice = new Slice(slices.remove(sliceIndex));
        slices.add(sliceIndex, newSlice);
    }

    @Override
    public void redact(List<PaintLayer> freshLayer, List<Slice> slices) {
        Log.d(TAG, "Attempting to remove index: " + sliceIndex + " from list size: " + slices.size());
        // An out-of-range removal is logged and ignored. Insertion then tries the index and falls
        // back to appending; e.g. index 5 on a 3-element list fails add(5, ...) and appends
        // instead.
        try {
            slices.remove(sliceIndex);
        } catch (IndexOutOfBoundsException o) {
            o.printStackTrace();
        }
        try {
            slices.add(sliceIndex, oldSlice);
        } catch (Exception e) {
            try {
                slices.add(oldSlice);
            } catch (Exception x) {
                e.printStackTrace();
                x.printStackTrace();
            }

        }
    }

    @Override
    public void free() {

    }
}
