/*
 * Holds one dealer's contact and location strings plus a distance that callers set, and supports
 * text filtering and ordering by that distance.
 */
package com.norretix.colourdesign.package_objects.container_objs;

import java.util.Locale;

public class obj_dealer implements Comparable<obj_dealer> {

    private String mId;
    private String mType;
    private String mTitle;
    private String mPhone;
    private String mEmail;
    private String mAddress;
    private String mHours;
    private String mLat;
    private String mLng;
    private String mChangeBadge;

    /**
     * This stays -1 until a caller fills it; getDistanceString divides it by 1000 and labels it
     * km, so it is treated as metres.
     */
    public double mDistance = -1;

    public boolean mStrippable = false;

    public obj_dealer(String id, String type, String title, String phone, String email, String address, String hours, String lat, String lng, String changebadge) {
        mId = id;
        mType = type;
        mTitle = title;
        mPhone = phone;
        mEmail = email;
        mAddress = address;
        mHours = hours;
        mLat = lat;
        mLng = lng;
        mChangeBadge = changebadge;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getHours() {
        return mHours;
    }

    public String getLat() {
        return mLat;
    }

    public String getLng() {
        return mLng;
    }

    public String getChangeBadge() {
        return mChangeBadge;
    }

    public String getDistanceString() {
        double dist = mDistance / 1000;
        // For example 2500 gives "2.500 km"; the English locale keeps the dot as the decimal
        // separator.
        return String.format(Locale.ENGLISH, "%.3f", dist) + " km";
    }

    public boolean filter(String query) {

        // Case-insensitive substring match on title or address; an empty query matches every
        // dealer.
        if (mTitle.toLowerCase().contains(query.toLowerCase())) return true;
        if (mAddress.toLowerCase().contains(query.toLowerCase())) return true;

        return false;
    }

    @Override
    public int compareTo(obj_dealer obj_dealer) {
        // The difference is truncated to int, so dealers less than one unit apart compare equal;
        // for example 10.4 and 10.0 give 0.
        return (int)(mDistance - obj_dealer.mDistance);
    }
}
