/*
 * Callback receiving any number of result objects when offline work completes.
 */
package com.norretix.colourdesign.package_data;

public interface data_offline_callbacks {

    public void completed(Object... completed_data);
}
