/*
 * Contract for a tool-selection handler: five select methods switch tools, getters report the
 * type, erase state and current Tool, plus init.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

import com.norretix.colourdesign.package_spectrum_core.subpackage_process.subpackage_controller_tools.Tool;

public interface ToolButtonStrategy {

    void selectBrush();
    void selectSlice();
    void selectErase();
    void selectPoly();
    void selectMagic();

    int getType();
    boolean isErasing();

    Tool getCurrentTool();

    void init();

}
