/*
 * A read-only store of data models, fetched by integer id or listed all together.
 */
package com.norretix.colourdesign.package_spectrum_core.subpackage_model;

import java.util.List;

public interface ImmutableStore<T extends DataModel> extends Store {
    T get(int id);

    List<T> list();
}
