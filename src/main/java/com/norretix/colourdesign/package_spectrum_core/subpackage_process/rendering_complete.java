/*
 * Single-method callback interface; implementers react in complete().
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

public interface rendering_complete {

    public void complete();

}
