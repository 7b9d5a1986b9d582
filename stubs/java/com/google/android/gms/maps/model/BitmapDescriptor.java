// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (see LatLng): a marker's
// image, here the default pin in a colour given by its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** Hue in degrees, [0, 360). */
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
