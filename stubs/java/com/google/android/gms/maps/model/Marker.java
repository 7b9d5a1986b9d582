// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (see LatLng): a marker on the map,
// as GoogleMap.addMarker returns it; its changes redraw the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private Object tag;
    private boolean rimosso;
    /** Redraws the map that holds the marker. */
    private final Runnable ridisegna;

    public Marker(MarkerOptions opzioni, Runnable ridisegna) {
        this.position = opzioni.position;
        this.icon = opzioni.icon != null ? opzioni.icon : new BitmapDescriptor(BitmapDescriptorFactory.HUE_RED);
        this.title = opzioni.title;
        this.snippet = opzioni.snippet;
        this.ridisegna = ridisegna;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        ridisegna.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        rimosso = true;
        ridisegna.run();
    }

    public boolean isRemoved() {
        return rimosso;
    }
}
