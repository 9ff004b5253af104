/*
 * Holds dealers read from a JSON array, both grouped by type in ALL_DEALERS and in the flat
 * mAllDealers list, and filters them by distance from the user's last known location.
 * constructFromJson fills both containers through addDealer and updates the shared dealer badge
 * count in DataStore. generateNearbyList and getNearbyListOfType first refresh the location stored
 * in DataStore, then measure each dealer against it and keep those within MAX_DEALER_DIST, sorted.
 * Distances are written into each dealer's mDistance, so every filtering call overwrites that
 * field on the shared dealer objects.
 */
package com.norretix.colourdesign.package_data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.norretix.colourdesign.package_network.json_object_wrapper;
import com.norretix.colourdesign.package_objects.container_objs.obj_dealer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;

public class data_dealer_store {
    /**
     * mNearbyDealers is filled by generateNearbyList; mAllDealers receives every added dealer in
     * insertion order.
     */
    public LinkedList<obj_dealer> mNearbyDealers, mAllDealers;

    /*******************
    *   Constants     *
    *******************/
    private static final int MAX_DEALER_DIST = 100000;


    /**
     * Dealers bucketed by their type string; each bucket list is created on demand by checkKey.
     */
    private HashMap<String, LinkedList<obj_dealer>> ALL_DEALERS;


    public data_dealer_store() {
        mNearbyDealers          = new LinkedList<>();
        mAllDealers             = new LinkedList<>();
        ALL_DEALERS             = new HashMap<>();
    }

    /**
     * Rebuilds mNearbyDealers from every dealer within MAX_DEALER_DIST of the stored location,
     * ordered by obj_dealer's natural ordering.
     */
    public void generateNearbyList(Context c) {
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            // Either permission is enough to read the network provider's last fix; if this step
            // throws, the location already stored in DataStore is used unchanged.
            if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                DataStore.get().setLastLocation(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }

        } catch (Exception e) {
            // ignore
        }

        try {
            // With no dealers the method returns before clearing, so the previous nearby list
            // stays as it was.
            if (getAllDealers().isEmpty()) {
                return;
            }
            mNearbyDealers.clear();
            for (obj_dealer dealer : getAllDealers()) {
                float[] results = new float[1];
                // results[0] receives the distance in metres; a dealer 85,000 m away is kept with
                // mDistance 85000, while one at 120,000 m is skipped.
                Location.distanceBetween(DataStore.get().getLastLocation().latitude, DataStore.get().getLastLocation().longitude, Double.parseDouble(dealer.getLat()), Double.parseDouble(dealer.getLng()), results);
                if (results[0] < MAX_DEALER_DIST) {
                    dealer.mDistance = results[0];
                    mNearbyDealers.add(dealer);
                }
            }
            Log.e("[ DEALER STORE ]", "nearby list generated");
            Collections.sort(mNearbyDealers);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns dealers of the given type within MAX_DEALER_DIST, sorted by obj_dealer's natural
     * ordering; an empty type matches every dealer. Returns null when there are no dealers at all,
     * and an empty list if anything during filtering throws.
     */
    public LinkedList<obj_dealer> getNearbyListOfType(Activity c, String type) {
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                DataStore.get().setLastLocation(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            if (getAllDealers().isEmpty()) {
                return null;
            }

            // A new list is built and returned, so callers do not share it with the store.
            LinkedList<obj_dealer> requestList = new LinkedList<obj_dealer>();
            mNearbyDealers.clear();
            for (obj_dealer dealer : getAllDealers()) {
                if (dealer.getType().equals(type) || type.equals("")) {
                    float[] results = new float[1];
                    Location.distanceBetween(DataStore.get().getLastLocation().latitude, DataStore.get().getLastLocation().longitude, Double.parseDouble(dealer.getLat()), Double.parseDouble(dealer.getLng()), results);
                    if (results[0] < MAX_DEALER_DIST) {
                        dealer.mDistance = results[0];
                        requestList.add(dealer);
                    }
                }
            }
            Collections.sort(requestList);
            Log.e("[ DEALER STORE ]", "getNearbyListOfType list generated (mFilteredList return)");
            return requestList;
        } catch (Exception e) {
            Log.e("[ DEALER STORE ]", "getNearbyListOfType list generated (LinkedList return)");
            return new LinkedList<obj_dealer>();
        }
    }

    /**
     * Replaces all dealers with those in obj; the callback, if given, receives data code 7 only
     * after every entry has been read.
     */
    public void constructFromJson(JSONArray obj, data_constructed_callback... cb) throws Exception {
        mAllDealers.clear();
        ALL_DEALERS.clear();
        int unread = 0;

        for (int i = 0; i < obj.length(); i++) {
            final json_object_wrapper wrapper = new json_object_wrapper(obj.getJSONObject(i));
            obj_dealer dealer = new obj_dealer(
                                            wrapper.getString("id"),
                                            wrapper.getString("type"),
                                            wrapper.getString("title"),
                                            wrapper.getString("phone"),
                                            wrapper.getString("email"),
                                            wrapper.getString("address"),
                                            wrapper.getString("store_hours"),
                                            wrapper.getString("lat"),
                                            wrapper.getString("lng"),
                                            wrapper.getString("changebadge")
                                            );
            // Counts dealers whose changebadge is exactly the string 1.
            if (dealer.getChangeBadge().equals("1")) unread++;
            addDealer(dealer);
        }

        // A zero count leaves the badge count already in DataStore untouched rather than resetting
        // it to 0.
        if(unread != 0)
            DataStore.get().mDealerBadgeCount.mCount = unread;

        if (cb.length > 0)
            cb[0].constructionComplete(7);
    }

    /**
     * Adds the dealer to its type bucket and to the flat list; adding the same object twice stores
     * it twice in both.
     */
    public void addDealer(obj_dealer d) {
        checkKey(d.getType());
        ALL_DEALERS.get(d.getType()).add(d);
        this.mAllDealers.add(d);
    }

    private void checkKey(String key) {
        if (!(ALL_DEALERS.containsKey(key))) ALL_DEALERS.put(key, new LinkedList<obj_dealer>());
    }

    public LinkedList<obj_dealer> getDealers(String group) {
        // Returns the live bucket for a known type, or a new empty list that is not stored.
        return (ALL_DEALERS.get(group) != null) ? (ALL_DEALERS.get(group)) : (new LinkedList<obj_dealer>());
    }

    /**
     * Builds a new list from the buckets, so its order follows HashMap key iteration, grouped by
     * type, not insertion order.
     */
    public LinkedList<obj_dealer> getAllDealers() {
        Set<String> keys = ALL_DEALERS.keySet();
        LinkedList<obj_dealer> requestList = new LinkedList<obj_dealer>();
        for (String key : keys) {
            for (obj_dealer dealer : ALL_DEALERS.get(key)) {
                requestList.add(dealer);
            }
        }
        return requestList;
    }

    /**
     * Linear search over all buckets; returns the first dealer whose id matches, or null if none
     * does.
     */
    public obj_dealer getDealerById(String id){
        Set<String> keys = ALL_DEALERS.keySet();
        for(String key : keys){
            for(obj_dealer dealer : ALL_DEALERS.get(key)){
                if(dealer.getId().equals(id)){
                    return dealer;
                }
            }
        }
        return null;
    }
}
