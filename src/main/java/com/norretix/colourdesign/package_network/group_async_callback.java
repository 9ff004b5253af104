/*
 * Callback reporting that the group identified by an integer key completed or failed.
 */
package com.norretix.colourdesign.package_network;

public interface group_async_callback
{
    void groupAsyncComplete(int key);
    void groupAsyncFailure(int key);
}
