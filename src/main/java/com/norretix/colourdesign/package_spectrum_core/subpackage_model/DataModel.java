/*
 * Declares the single integer identifier that every data model exposes.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model;

public interface DataModel {
    int getId();
}
