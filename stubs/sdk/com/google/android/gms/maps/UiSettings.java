// Stand-in for the Google Maps SDK's UiSettings (the stand-in map draws no controls).
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * No-ops here; the SDK shows or hides these controls.
     */
    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
