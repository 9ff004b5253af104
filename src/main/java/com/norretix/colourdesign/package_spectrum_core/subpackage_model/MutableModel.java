/*
 * A data model that reports whether it can be saved and can update itself from another model.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model;

public interface MutableModel extends DataModel {
    boolean canSave();
    void update(DataModel model);
}
