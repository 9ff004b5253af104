/*
 * Pairs a map marker with an integer colour; both are set once in the constructor and read back
 * through getters.
 */
package com.norretix.colourdesign.custom_classes;

import com.google.android.gms.maps.model.Marker;

public class ColourMarker
{
    private Marker mMarker;
    private int mColour;

    public ColourMarker(int colour, Marker marker)
    {
        mMarker = marker;
        mColour = colour;
    }

    public Marker getMarker()
    {
        return mMarker;
    }

    public int getColour()
    {
        return mColour;
    }
}
