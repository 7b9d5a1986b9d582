// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (the served play-services-maps
// needs Google Play services, so onMapReady never came; the map renderer is replaced in stubs/).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
