/*
 * On each broadcast it receives, asks DataStore whether the device is online, stores that answer
 * as the network availability and logs the status under a fixed tag.
 */
package com.norretix.colourdesign.package_network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norretix.colourdesign.package_data.DataStore;

/*
    KEEPS THE DATASTORE'S NETWORK STATUS UP TO DATE ON CONNECTIVITY CHANGES
 */

public class network_changed_receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = DataStore.get().isOnline(context);
        DataStore.get().setNetworkAvailability(online);
        Log.e("[ NETWORK STATUS ]", online ? "STATUS ONLINE" : "STATUS OFFLINE");
    }
}
