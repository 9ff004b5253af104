/*
 * A store that adds saving a model to the read-by-id and list operations it inherits.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model;

public interface MutableStore<T extends DataModel> extends ImmutableStore<T> {
    void save(T model);
}
