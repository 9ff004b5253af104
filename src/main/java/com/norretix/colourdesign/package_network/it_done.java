/*
 * Declares a single no-argument completion callback named it_done.
 */
package com.norretix.colourdesign.package_network;

public interface it_done
{
    void it_done();
}
