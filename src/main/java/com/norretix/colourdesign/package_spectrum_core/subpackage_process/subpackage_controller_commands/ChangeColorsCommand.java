/*
 * Groups several ChangeColorCommands into one undo step, applying them in list order and undoing
 * them in reverse.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_commands;

import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.PaintLayer;
import com.norretix.colourdesign.package_spectrum_core.subpackage_model_paint.Slice;

import java.util.ArrayList;
import java.util.List;

public class ChangeColorsCommand implements Command {

    private static final String TAG = ChangeColorsCommand.class.getSimpleName();

    public ArrayList<ChangeColorCommand> commands;

    public ChangeColorsCommand(ArrayList<ChangeColorCommand> commands) {
        this.commands = commands;
    }

    @Override
    public void enact(List<PaintLayer> freshLayer, List<Slice> slices) {
        for (Command command : commands) {
            command.enact(freshLayer, slices);
        }
    }

    @Override
    public void redact(List<PaintLayer> freshLayer, List<Slice> slices) {
        // Reverse order matters when two entries touch one layer. If A turns blue to red and then
        // B turns red to green, undoing B first restores red, and A then restores blue.
        for (int i = commands.size() - 1; i >= 0; i--)
            commands.get(i).redact(freshLayer, slices);
    }

    /**
     * Index of the last sub-command, or -1 when the list is empty.
     */
    public int getLayerIndex() {
        if (commands.size() > 0) {
            return commands.get(commands.size() - 1).getLayerIndex();
        } else
            return -1;
    }

    @Override
    public void free() {

    }
}
