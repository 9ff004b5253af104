/*
 * Mutable holder of four public values of independent types, all null until set.
 */
package com.norretix.colourdesign.package_objects.extra_objs;

public class quad_tuple<A, B, C, D> {
    public A first;
    public B second;
    public C third;
    public D fourth;

    public quad_tuple() {

    }
}
