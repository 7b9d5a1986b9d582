// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (see LatLng):
// makes the default marker pin in a chosen hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
