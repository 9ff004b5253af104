/*
 * Callbacks for a sizing session with init, update, cancel and finish steps.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

public interface texture_sizing_callback {
    public void __init_sizing();
    public void __update();
    public void __cancel();
    public void __finish();
}
