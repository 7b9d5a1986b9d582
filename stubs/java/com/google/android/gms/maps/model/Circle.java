// Stand-in for Google Maps' com.google.android.gms.maps.model.Circle (see LatLng): a circle on the map,
// as GoogleMap.addCircle returns it.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;
    private boolean rimosso;
    /** Redraws the map that holds the circle. */
    private final Runnable ridisegna;

    public Circle(CircleOptions opzioni, Runnable ridisegna) {
        this.center = opzioni.center;
        this.radius = opzioni.radius;
        this.fillColor = opzioni.fillColor;
        this.strokeColor = opzioni.strokeColor;
        this.strokeWidth = opzioni.strokeWidth;
        this.ridisegna = ridisegna;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Unlike the library's Circle, which takes itself off the map on remove, this one only sets a
     * flag that isRemoved reports, then redraws.
     */
    public void remove() {
        rimosso = true;
        ridisegna.run();
    }

    public boolean isRemoved() {
        return rimosso;
    }
}
