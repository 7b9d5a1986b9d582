// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (see OnMapReadyCallback): which
// controls and gestures the map offers. The stand-in map never rotates, so the compass and the rotate
// gesture settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    private final Runnable ridisegna;
    boolean zoomControls = false;
    boolean myLocationButton = true;
    boolean zoomGestures = true;

    UiSettings(Runnable ridisegna) {
        this.ridisegna = ridisegna;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
        ridisegna.run();
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
        ridisegna.run();
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }
}
