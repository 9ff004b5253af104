/*
 * Callback through which an Activity is handed back to whoever requested it.
 */
package com.norretix.colourdesign.package_network;

import android.app.Activity;

public interface network_activity_requester
{
    void returnRequestedActivity(Activity requested_activity);
}
