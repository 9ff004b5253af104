/*
 * Single no-argument, no-result callback that implementers fill with reload work.
 */
package com.norretix.colourdesign.package_interfaces;

public interface reload_required {
    public abstract void reload();
}
