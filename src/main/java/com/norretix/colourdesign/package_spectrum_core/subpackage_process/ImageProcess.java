package com.norretix.colourdesign.package_spectrum_core.subpackage_process;

/**
 * Implementations either free their input and return a new image, or return the input itself.
 */
public interface ImageProcess {
    /**
     * Takes in an image and performs a transformation.
     * The given ProcImage should not be used after passing it.
     */
    ProcImage process(ProcImage inImage);
}
