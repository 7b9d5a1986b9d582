// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the served play-services-maps needs
// Google Play services, so onMapReady never came): the map of a SupportMapFragment. It keeps the camera,
// markers, circles and the device's location (from LocationManager while my-location is on), draws them
// on a plain background in its MappaView, and hands taps, info-window taps, camera moves and location
// changes to the listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float ZOOM_MIN = 2.0f;
    static final float ZOOM_MAX = 21.0f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    /** Makes the view of a marker's info window: the whole window, or only its contents (null: the default). */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    final MappaView vista;
    private final Runnable ridisegna = new Runnable() {
        @Override
        public void run() {
            vista.invalidate();
        }
    };
    private final UiSettings uiSettings = new UiSettings(ridisegna);

    LatLng target = new LatLng(0, 0);
    float zoom = ZOOM_MIN;
    int mapType = MAP_TYPE_NORMAL;
    final ArrayList<Marker> markers = new ArrayList<>();
    final ArrayList<Circle> circles = new ArrayList<>();
    /** The marker whose info window is open. */
    Marker selezionato;
    InfoWindowAdapter infoWindowAdapter;

    private OnMapClickListener onMapClick;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnCameraMoveListener onCameraMove;
    private OnMyLocationChangeListener onMyLocationChange;

    boolean myLocationEnabled;
    Location myLocation;
    private final LocationListener ascoltatorePosizione = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            nuovaPosizione(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(Context context) {
        this.context = context;
        this.vista = new MappaView(context, this);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        ridisegna.run();
    }

    /** Nothing to do: a plain map has no indoor plans. */
    public void setIndoorEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        spostaCamera(update.target, update.zoom);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, ridisegna);
        markers.add(m);
        ridisegna.run();
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options, ridisegna);
        circles.add(c);
        ridisegna.run();
        return c;
    }

    /** Removes every marker and circle. */
    public void clear() {
        markers.clear();
        circles.clear();
        selezionato = null;
        ridisegna.run();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        vista.chiudiFinestra();
        ridisegna.run();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMove = listener;
    }

    /** A location already known is handed to a new listener straight after. */
    public void setOnMyLocationChangeListener(final OnMyLocationChangeListener listener) {
        onMyLocationChange = listener;
        if (listener != null && myLocationEnabled && myLocation != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (onMyLocationChange == listener && myLocation != null)
                        listener.onMyLocationChange(myLocation);
                }
            });
        }
    }

    /**
     * Follows the device's location through every enabled provider. Like the real map it needs a
     * location permission: without one LocationManager throws a SecurityException.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled)
            return;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            for (String provider : lm.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider))
                    continue;
                Location ultima = lm.getLastKnownLocation(provider);
                if (ultima != null && (myLocation == null || ultima.getTime() > myLocation.getTime()))
                    myLocation = ultima;
                lm.requestLocationUpdates(provider, 1000L, 0f, ascoltatorePosizione, Looper.getMainLooper());
            }
            myLocationEnabled = true;
        } else {
            fermaPosizione();
        }
        ridisegna.run();
    }

    void fermaPosizione() {
        if (!myLocationEnabled)
            return;
        myLocationEnabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(ascoltatorePosizione);
    }

    private void nuovaPosizione(Location location) {
        myLocation = location;
        ridisegna.run();
        if (onMyLocationChange != null)
            onMyLocationChange.onMyLocationChange(location);
    }

    /** Every camera change, by code or by gesture, goes through here. */
    void spostaCamera(LatLng nuovoTarget, float nuovoZoom) {
        target = nuovoTarget;
        zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, nuovoZoom));
        ridisegna.run();
        if (onCameraMove != null)
            onCameraMove.onCameraMove();
    }

    void clicMappa(LatLng punto) {
        if (onMapClick != null)
            onMapClick.onMapClick(punto);
    }

    void clicFinestra(Marker marker) {
        if (onInfoWindowClick != null)
            onInfoWindowClick.onInfoWindowClick(marker);
    }
}
