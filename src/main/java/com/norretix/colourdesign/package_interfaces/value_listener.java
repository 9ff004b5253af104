package com.norretix.colourdesign.package_interfaces;

/**
 * Callback that passes one untyped Object value, which receivers must cast.
 */
public interface value_listener {
    public void handoverValue(Object value);
}
