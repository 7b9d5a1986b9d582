// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (the served play-services-maps
// needs Google Play services, so onMapReady never came): a fragment showing a plain map (no tiles) whose
// GoogleMap is handed to every getMapAsync callback once its view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
    private GoogleMap mappa;
    private final ArrayList<OnMapReadyCallback> inAttesa = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mappa = new GoogleMap(requireContext());
        return mappa.vista;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : inAttesa)
            consegna(callback);
        inAttesa.clear();
    }

    /** onMapReady comes later on the main thread, as soon as the map's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mappa != null)
            consegna(callback);
        else
            inAttesa.add(callback);
    }

    private void consegna(final OnMapReadyCallback callback) {
        final GoogleMap pronta = mappa;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(pronta);
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mappa != null)
            mappa.fermaPosizione();
        mappa = null;
        super.onDestroyView();
    }
}
