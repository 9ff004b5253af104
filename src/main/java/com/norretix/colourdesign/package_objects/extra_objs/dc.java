/*
 * Pair container whose constructor passes both values unchanged to the dual_container constructor.
 */
package com.norretix.colourdesign.package_objects.extra_objs;

public class dc<Object1, Object2> extends dual_container {
    public dc(Object o1, Object o2) {
        super(o1, o2);
    }
}
