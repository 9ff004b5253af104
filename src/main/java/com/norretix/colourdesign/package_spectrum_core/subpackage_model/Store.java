/*
 * Base store contract with one initialisation hook, extended by ImmutableStore.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model;

public interface Store {
    void init();
}
