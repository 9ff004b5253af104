/*
 * A started service that, on its first start, registers itself for updates from each location
 * provider enabled at that moment, at most one update per minute and per 50 metres. Each fix is
 * forwarded to the DataStore as a LatLng. Later start commands do nothing while it is registered,
 * and a missing permission leaves it unregistered so that a later start tries again. onDestroy
 * removes the registration, and binding is not supported.
 */
package com.norretix.colourdesign.package_activities.package_services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.norretix.colourdesign.package_data.DataStore;

/**
 * While running, passes every location fix of the enabled providers to the DataStore
 */
public class LocationUpdatesService extends Service implements LocationListener {

    private static final String TAG = "[\u00a0SERVICE\u00a0LOCATION\u00a0]";
    /**
     * Minimum time between updates in milliseconds: 60 × 1000 = 60000, one minute.
     */
    private static final long UPDATE_INTERVAL = 60 * 1000;
    /**
     * Minimum movement in metres before a new update is delivered.
     */
    private static final float UPDATE_DISTANCE = 50;

    /**
     * Null means not registered; this doubles as the guard against registering twice when the
     * service is started again.
     */
    private LocationManager mLocationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // Only providers enabled at this moment are registered; a provider enabled later
                // is not added, since onProviderEnabled does nothing.
                for (String provider : mLocationManager.getProviders(true)) {
                    mLocationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this);
                }
                Log.i(TAG, "Location updates requested");
            } catch (SecurityException e) {
                Log.e(TAG, "Location permission missing");
                // Reset to null so the next start command tries the registration again.
                mLocationManager = null;
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates were requested here without a Looper, so this runs on the main thread's looper.
        DataStore.get().setLastLocation(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    // needed below API 30, where these are not default methods
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        Log.i(TAG, "Location updates removed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }
}
