/*
 * Lets the user pick one point on a Google map and hands it back to the caller. onCreate reads
 * optional starting coordinates from the "COORDINATE" extra, then setUpMapIfNeeded asks the
 * fragment for the map asynchronously and only once. When the map is ready, setUpMap centres the
 * camera and installs listeners that create or move a single shared marker and show its position
 * in txtLatLng. salva returns that marker's position as LAT/LON, and ID_FILE when one was given;
 * chiudi, and salva when no marker exists, return RESULT_CANCELED.
 */
package app.outlink.gol;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMapsActivity extends GOLActivity {

    private GoogleMap mMap;
    /**
     * The one marker on the map. It is created by the given coordinates, the first location fix or
     * the first tap, and whether it exists decides if salva returns RESULT_OK.
     */
    private Marker mark;
    private TextView txtLatLng = null;
    /**
     * Both coordinates stay 0 when no usable extra was passed, and setUpMap treats a 0 in either
     * one as "no coordinates given".
     */
    private double latidudine = 0;
    private double longitudine = 0;
    /**
     * Set before getMapAsync is called, because onResume runs right after onCreate while mMap is
     * still null; without this flag a second request would be made.
     */
    private boolean mapRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVisualizzazionePopup(100, 10);

        setContentView(R.layout.activity_google_maps);
        // Initial coordinates are passed as "Lat:<lat>|Long:<lon>"
        try {
            // Example: "Lat:45.1|Long:9.2" loses its prefixes to become "45.1|9.2". split takes a
            // regex, so the pipe is escaped, which gives 45.1 and 9.2. A parse error is swallowed;
            // if only the second value fails, longitudine stays 0 and setUpMap falls back to the
            // location fix.
            String str = getIntent().getStringExtra("COORDINATE");
            if (str != null) {
                str = str.replace("Lat:", "");
                str = str.replace("Long:", "");
                String coord[] = str.split("\\|");
                if (coord.length == 2) {
                    latidudine = Double.parseDouble(coord[0]);
                    longitudine = Double.parseDouble(coord[1]);
                }
            }
        } catch (Exception ec) {}

        setUpMapIfNeeded();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Once the map has been requested, this call does nothing.
        setUpMapIfNeeded();
    }

    /**
     * Requests the map from the {@link SupportMapFragment} if it has not been requested yet,
     * and calls {@link #setUpMap()} once it is ready.
     */
    private void setUpMapIfNeeded()
    {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null && !mapRequested) {
            mapRequested = true;
            // Looked up here so it is set before any map callback below writes to it.
            txtLatLng = (TextView) findViewById(R.id.LatLng);
            // Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback(){

                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            mMap = googleMap;
                            // Check if we were successful in obtaining the map.
                            if (mMap != null) {
                                setUpMap();
                            }
                        }

                    });
        }
    }

    /**
     * Configures the map: centers it on the given coordinates, or on the first location fix
     * when none were given, and lets the user place the marker by tapping on the map.
     */
    private void setUpMap()
    {
        // Without fine or coarse location permission the method returns before any camera move,
        // marker or click listener is set, so no point can be chosen and salva ends with
        // RESULT_CANCELED. setMyLocationEnabled below needs one of these permissions.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        mMap.setMyLocationEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        if (latidudine != 0 && longitudine !=0)
        {
            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(latidudine, longitudine)).zoom(14).build());
            mMap.moveCamera(cameraUpdate);
            // The marker is placed at the given coordinates, so salva returns them even if the
            // user never taps.
            mark = mMap.addMarker(new MarkerOptions().position(new LatLng(latidudine, longitudine)).title(""));
            txtLatLng.setText(new LatLng(latidudine, longitudine).toString());
        }
        else
        {
            // With no starting coordinates, the camera shows a fixed wide view at zoom 6 until the
            // first location fix re-centres it at zoom 14.
            CameraUpdate cameraUpdate = CameraUpdateFactory
                    .newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(41, 12)).zoom(6).build());
            mMap.moveCamera(cameraUpdate);
            mMap.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location location) {
                    LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());

                    CameraUpdate cameraUpdate = CameraUpdateFactory
                            .newCameraPosition(new CameraPosition.Builder()
                                    .target(latlng).zoom(14).build());
                    mMap.moveCamera(cameraUpdate);
                    // If a tap came before the first fix, the marker stays where it was tapped,
                    // while the text shows the fix position.
                    if (mark == null)
                        mark = mMap.addMarker(new MarkerOptions().position(latlng).title(""));
                    txtLatLng.setText(latlng.toString());
                    // Removing the listener after the first fix stops later fixes from pulling the
                    // camera away while the user is choosing.
                    mMap.setOnMyLocationChangeListener(null);
                }
            });
        }
        mMap.setOnMapClickListener(new OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point)
            {
                // The first tap creates the marker and later taps move it, so there is never more
                // than one.
                if (mark == null)
                    mark = mMap.addMarker(new MarkerOptions().position(point).title(""));
                else
                    mark.setPosition(point);
                txtLatLng.setText(point.toString());
            }
        });
    }

    public void chiudi(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void salva(View v)
    {
        if (mark != null) {
            Intent intent = new Intent();
            intent.putExtra("LAT", mark.getPosition().latitude);
            intent.putExtra("LON", mark.getPosition().longitude);
            // ID_FILE is copied unchanged from the launching intent into the result, and only when
            // present.
            String id = getIntent().getStringExtra("ID_FILE");
            if (id != null)
                intent.putExtra("ID_FILE", id);
            setResult(RESULT_OK, intent);
        }
        else
            setResult(RESULT_CANCELED);

            // Reached in both branches, so the activity always closes with a result already set.
            finish();
    }
}
