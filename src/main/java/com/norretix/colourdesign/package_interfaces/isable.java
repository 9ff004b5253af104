/*
 * Generic single-method test that answers true or false for a value.
 */
package com.norretix.colourdesign.package_interfaces;

public interface isable<E>{

    public boolean is(E value);

}
