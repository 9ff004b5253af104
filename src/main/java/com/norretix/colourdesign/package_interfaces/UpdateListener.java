/*
 * Declares two no-argument callbacks, one for completion and one for cancellation.
 */
package com.norretix.colourdesign.package_interfaces;

public interface UpdateListener {
    void updateCompleted();
    void cancelUpdate();
}
