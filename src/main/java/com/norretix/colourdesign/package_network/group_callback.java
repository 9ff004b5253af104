/*
 * Callback reporting success or error of a single task, identified by its string key.
 */
package com.norretix.colourdesign.package_network;

public interface group_callback
{
    void taskCompleted(String key);
    void taskError(String key);
}
