/*
 * Shows on a Google map the activities of the session operator within a date range, read from the
 * local database, as red markers for concluded activities and green markers for open ones.
 * onCreate sets a default range from one month back to one month ahead, loads the rows with
 * caricaAttivita and asks for the map; once the map is ready, setUpMap places the camera, starts
 * LongOperation to build the marker list off the main thread with drawMarker, and starts a
 * one-second handler loop whose disegna call adds markers not yet on the map. Checkbox and date
 * changes clear the lists and the map, reset counter and run setUpMap again; date changes reload
 * the rows first. Positions come from stored GPS strings, or from geocoding an address when none
 * is stored.
 */
package app.outlink.gol;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import app.outlink.gol.tables.DatabaseHandler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MappaGeneraleAttivita extends GOLActivity {

    /**
     * Null until the onMapReady callback assigns it; the checkbox and date listeners call
     * mMap.clear() directly.
     */
    private GoogleMap mMap;
    /**
     * Markers prepared by drawMarker on a background thread, kept index-aligned with
     * listaIdAttivita; it is changed inside synchronized(this) blocks, the same lock that disegna
     * holds.
     */
    ArrayList<MarkerOptions> listaMarcatori = new ArrayList<MarkerOptions>();
    /**
     * Prepared markers already passed to addMarker; the timer calls disegna whenever its size
     * differs from listaMarcatori.
     */
    ArrayList<MarkerOptions> listaMarcatoriInseriti = new ArrayList<MarkerOptions>();
    /**
     * Activity id for each entry of listaMarcatori at the same index; disegna stores it as the
     * marker tag.
     */
    ArrayList<Integer> listaIdAttivita = new ArrayList<Integer>();
    /**
     * Positions already used in the current drawMarker run, used to spot activities sharing a
     * point.
     */
    ArrayList<LatLng> listaCoordinate = new ArrayList<LatLng>();
    private Marker mark;
    /**
     * Output of getLatLongFromString, read by drawMarker right after each call; NaN means no
     * position was found.
     */
    private double mLatitude = 0.0;
    private double mLongitude = 0.0;

    /**
     * Last camera target and zoom, saved by the camera move listener; 0.0 means none saved yet, so
     * the first setUpMap centres elsewhere.
     */
    double ultimaLat = 0.0;
    double ultimaLong = 0.0;
    float ultimozoom = 0;
    /**
     * Insertion index into listaMarcatori and listaIdAttivita; each trigger resets it to 0 when it
     * clears the lists, so a rebuild starts at the front.
     */
    int counter=0;
    private CheckBox checkAperte;
    private CheckBox checkChiuse;
    GOLCalendario dataDa;
    GOLCalendario dataA;
    ProgressBar progressBar;

    /**
     * Filled by getInfoCliente and read right after by getLatLongFromString to build a geocoding
     * address.
     */
    String indirizzoCliente = "";
    String localitaCliente = "";
    String provinciaCliente = "";
    LatLng latLng;
    private Circle mCircle;
    /**
     * Range bounds as numbers; the upper bound gets one extra day in caricaAttivita because the
     * queries compare with a strict "<".
     */
    long dataMesePrecedente;
    long dataMeseSuccessivo;

    /**
     * Rows from both queries in caricaAttivita, which rebuilds it, and read by drawMarker on the
     * background thread.
     */
    ArrayList< ContentValues> attivitaCoordinate = null;
    /**
     * Runs the periodic disegna loop; its callbacks are removed at each setUpMap and in onDestroy.
     */
    private final Handler handler = new Handler();

    // --------------------------------------- ON CREATE ------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapppa_generale_attivita);

        checkAperte = (CheckBox) findViewById(R.id.checkBoxAperte);
        checkChiuse = (CheckBox) findViewById(R.id.checkBoxChiuse);
        dataDa = (GOLCalendario) findViewById(R.id.dataDa);
        dataA = (GOLCalendario) findViewById(R.id.dataA);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Checked before the listeners are attached, so the initial state triggers no redraw; both
        // kinds of activity are shown at first.
        checkAperte.setChecked(true);
        checkChiuse.setChecked(true);
        // Listener del checkButton
        checkAperte.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listaMarcatoriInseriti.clear();
                listaMarcatori.clear();
                mMap.clear();
                counter=0;
                setUpMap();

            }
        });

        checkChiuse.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listaMarcatoriInseriti.clear();
                listaMarcatori.clear();
                mMap.clear();
                counter=0;
                setUpMap();
            }
        });

        // Imposto data inzio e data fine
        java.util.Calendar c = java.util.Calendar. getInstance();
        // Default range: today minus one month in dataDa and today plus one month in dataA.
        c.add(java.util.Calendar.MONTH,-1);
        dataDa.setValue(Utility.dataToString(c));
        c = java.util.Calendar. getInstance();
        c.add(java.util.Calendar.MONTH,1);
        dataA.setValue(Utility.dataToString(c));

        // Rows are loaded before the map is requested, so attivitaCoordinate is filled when
        // onMapReady leads to drawMarker.
        caricaAttivita();

        setUpMapIfNeeded();

        // LISTENER DATA DA
        dataDa.addTextChangeListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The rows depend on the range, so unlike the checkbox listeners this one reloads
                // from the database before redrawing.
                listaMarcatoriInseriti.clear();
                listaMarcatori.clear();
                mMap.clear();
                counter=0;
                caricaAttivita();
                setUpMap();
            }
        });

        // LISTENER DATA A
        dataA.addTextChangeListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Same reset and reload as for dataDa, since either bound changes which rows
                // match.
                listaMarcatoriInseriti.clear();
                listaMarcatori.clear();
                mMap.clear();
                counter=0;
                caricaAttivita();
                setUpMap();
            }
        });

    }

    // --------------------------------------------------------------------------------------------
    // CARICA ATTIVITA
    private void caricaAttivita()
    {
        // Both GOLCalendario values must parse as long; the queries compare them as quoted
        // strings.
        dataMesePrecedente = Long.parseLong(dataDa.getValue());
        dataMeseSuccessivo = Long.parseLong(dataA.getValue());

        // Moves the upper bound one day forward, so with the strict "<" below, rows dated on the
        // chosen end day still match; for example an end day of the 10th gives a bound on the
        // 11th.
        java.util.Calendar c = Utility.numberToDataCalendar(dataMeseSuccessivo);
        c.add(java.util.Calendar.DATE,1);
        dataMeseSuccessivo = Utility.dataOraToNumber(c);

        // The list is reused and cleared rather than replaced, so every reload starts from an
        // empty list.
        if (attivitaCoordinate == null)
            attivitaCoordinate = new ArrayList< ContentValues> ();
        else
            attivitaCoordinate.clear();

        // One handler serves both queries and is closed only after the second one.
        DatabaseHandler db = new DatabaseHandler(this);
        // Attività dell'operatore nel periodo selezionato
        attivitaCoordinate.addAll(db.eseguiQuery("select distinct Attivita.idAnagrafica as idanaatt,Attivita.*, Anagrafica.idAnagrafica as idanaana, Anagrafica.RagioneSociale, Anagrafica.coordinateGPS as coordinateGPSanag,SediOperative.coordinateGPS as coordinateGPSsede "+
                "from Attivita INNER JOIN Anagrafica ON Attivita.idAnagrafica = Anagrafica.idAnagrafica "+
                "INNER JOIN SediOperative ON SediOperative.idSedeOperativa = Attivita.idSedeOperativa "+
                "where (Attivita.idOperatore =  "+Sessione.getidContatto() +" or Attivita.idOperatoreAttivita = " + Sessione.getidContatto()+") "+
                "and ((dataPrevista >= '"+dataMesePrecedente +"' and DataPrevista < '"+dataMeseSuccessivo+"')) "+
                "and Attivita.idAnagrafica is not null",null));

        // Second source: activities linked through Planner rows with Tabella 'C' for the session
        // contact, filtered on DataInizio and DataFine; SediOperative.coordinateGPS is not aliased
        // here, so these rows have no coordinateGPSsede key, and an activity returned by both
        // queries is added twice.
        ArrayList<ContentValues> planner = new ArrayList<ContentValues>();
        planner.addAll(db.eseguiQuery("select Attivita.*,Anagrafica.RagioneSociale,Anagrafica.coordinateGPS as coordinateGPSanag,SediOperative.coordinateGPS from Planner "+
                        "INNER JOIN Attivita ON Attivita.idAttivita = Planner.idAttivita "+
                        "INNER JOIN Anagrafica ON Attivita.idAnagrafica = Anagrafica.idAnagrafica "+
                        "INNER JOIN SediOperative ON SediOperative.idSedeOperativa = Attivita.idSedeOperativa" +

                        " where Tabella = 'C' and idTabella = "+Sessione.getidContatto() + " and DataInizio >= '"+ dataMesePrecedente+"' and DataFine < '"+dataMeseSuccessivo+"'"
                ,null));

        // Planner rows are appended after the direct rows, so their markers come later in
        // listaMarcatori.
        if (planner.size() > 0)
        {
            for (int i = 0;i<planner.size();i++)
            {
                attivitaCoordinate.add(planner.get(i));
            }
        }

        db.close();
    }

    // --------  Metodo per rendere geoMap funzionale --------: non modificare se non sei esperto
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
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

    // --------  Metodo per rendere geoMap funzionale --------: non modificare se non sei esperto

    private void setUpMap()
    {
        // Fallback centre, used at zoom 7 only when there is neither a saved camera nor a GPS fix.
        double latitudine =42.23339;
        double longitudine =13.03237;

        // Without fine or coarse location permission the method returns before clearing the map or
        // starting LongOperation, so no markers are prepared or drawn.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Autorizzazioni di localizzazione non concesse
            return;
        }
        mMap.clear();
        mMap.setMyLocationEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); // map type
        mMap.setIndoorEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);

        // Uses only the last cached GPS fix; no new location is requested, so it can be null.
        LocationManager lm = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        Double lat,lng;
        lat = null; lng  = null;
        try
        {
            Location gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLoc != null)
            {
                lat = gpsLoc.getLatitude();
                lng = gpsLoc.getLongitude();
            }
        }
        catch (SecurityException e)
        {
            // A SecurityException leaves the position unset, so the camera falls back to the fixed
            // centre.
            lat = null;
            lng = null;
        }

        // Camera priority: the saved view at its saved zoom (keeps the user's view across filter
        // changes), else the GPS fix at zoom 15, else the fallback centre at zoom 7.
        if (ultimaLat != 0.0 && ultimaLong != 0.0)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(ultimaLat, ultimaLong), ultimozoom));
        else
        if (lat != null && lng != null)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        else
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudine, longitudine), 7));

        // Marker preparation, which may involve geocoding, runs off the main thread; markers reach
        // the map later through the handler loop.
        new LongOperation().execute("");

        // The dialog offers one entry; choosing it (index 0) opens AttivitaActivity filtered by
        // the id that disegna stored in the marker tag.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                final String[] items = new String[] {getString(R.string.title_activity_attivita_dettaglio)};
                Utility.mostraSelezioneDialog(getString(R.string.attenzione),items,MappaGeneraleAttivita.this,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                Intent intent = new Intent(MappaGeneraleAttivita.this,AttivitaActivity.class);
                                // The tag is the Integer from listaIdAttivita, turned into text
                                // and parsed back to int.
                                intent.putExtra("filtroWidget",Integer.parseInt(marker.getTag().toString()));
                                startActivity(intent);
                                break;
                        }
                    }
                });
            }
        });

        // Keeps the saved view current, so the next setUpMap after a filter change restores it.
        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                ultimaLat = mMap.getCameraPosition().target.latitude;
                ultimaLong = mMap.getCameraPosition().target.longitude;
                ultimozoom = mMap.getCameraPosition().zoom;
            }
        });

            // Drops any earlier loop, so repeated setUpMap calls keep only one timer running.
            handler.removeCallbacksAndMessages(null);
            final int delay = 1000; //milliseconds

            // Aggiunge periodicamente alla mappa i marcatori non ancora disegnati
            handler.postDelayed(new Runnable(){
                public void run(){
                    if (listaMarcatori.size() != listaMarcatoriInseriti.size())
                    {
                        disegna();
                    }
                    handler.postDelayed(this, delay);
                }
            }, delay);

    }

    /**
     * Returns a value in [min, max + 1); for (1, 5) that is [1, 6).
     */
    double randomWithRange(int min, int max)
    {
        double range = (max - min) + 1;
        return (Math.random() * range) + min;
    }

    // -------------------- prepara i marcatori ----------------------------
    // Prepara i marcatori delle attività da disegnare sulla mappa
    private void drawMarker() {

        MarkerOptions marker = new MarkerOptions();

        synchronized (this) {
        if (listaMarcatori != null)
            listaMarcatori.clear();
        else
            listaMarcatori = new ArrayList<MarkerOptions>();

        listaIdAttivita.clear();
        }
        // Cleared outside the lock because only this method uses it.
        listaCoordinate.clear();
        for (int i=0;i<attivitaCoordinate.size() ; i++)
        {
            ContentValues dati = attivitaCoordinate.get(i);
            // Mette in mLatitude mLongitude
            try {
                // A malformed stored GPS string throws inside getLatLongFromString and only that
                // row is skipped; geocoding for rows without coordinates also runs here, on the
                // background thread.
                getLatLongFromString(attivitaCoordinate.get(i));
            } catch (RuntimeException e) {
                continue;
            }
            // NaN means neither a stored position nor geocoding produced one, so the row gets no
            // marker.
            if (Double.isNaN(mLatitude) || Double.isNaN(mLongitude))
                continue;
            // Verifica se le coordinate esistono già nella mappa:
            // in questo caso aggiunge un po' di latitudine e di longitudine per separare i waypoint diversi
            if (listaCoordinate.contains(new LatLng(mLatitude, mLongitude)) == true)
            {
                mLatitude += randomWithRange(1,5) / 15000 ;
                mLongitude += randomWithRange(1,5) / 15000 ;
            }

            // The shifted position is recorded, so later duplicates are compared against it too.
            listaCoordinate.add(new LatLng(mLatitude, mLongitude));

            marker.position(new LatLng(mLatitude, mLongitude));
            latLng = new LatLng(mLatitude, mLongitude);
            // Conclusa equal to 1 gives a red marker shown only with checkChiuse; any other value
            // gives a green marker shown only with checkAperte.
            if (dati.getAsInteger("Conclusa") == 1)
            {
                if (checkChiuse.isChecked() == true)
                {
                    synchronized (this) {
                    // The marker and its id are inserted at the same index, keeping listaMarcatori
                    // and listaIdAttivita aligned for disegna.
                    listaMarcatori.add(counter,
                            new MarkerOptions().position(new LatLng(mLatitude, mLongitude)).icon(
                                    BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                    .snippet(" - "+dati.getAsString("Descrizione")).title(dati.getAsString("RagioneSociale")));
                    listaIdAttivita.add(counter, dati.getAsInteger("idAttivita"));
                    counter++;
                    }
                }
            }
            else if (checkAperte.isChecked() == true) {
                synchronized (this) {
                listaMarcatori.add(counter,
                        new MarkerOptions().position(new LatLng(mLatitude, mLongitude)).icon(
                                BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                                .snippet(" - "+dati.getAsString("Descrizione")).title(dati.getAsString("RagioneSociale")));
                listaIdAttivita.add(counter, dati.getAsInteger("idAttivita"));
                counter++;
                }
            }
        }
    }

    // -------------------- disegna i marker sulla mappa ------------
    private synchronized void disegna()
    {
        for (int i = 0;i<listaMarcatori.size();i++)
        {
            if (listaMarcatoriInseriti.contains(listaMarcatori.get(i)) == false)
            {
                mark = mMap.addMarker(listaMarcatori.get(i));
                mMap.setInfoWindowAdapter(new SnippetAdapter(getLayoutInflater(),listaIdAttivita.get(i)));
                // The tag holds the activity id read by the info window click listener.
                mark.setTag(listaIdAttivita.get(i));
                listaMarcatoriInseriti.add(listaMarcatori.get(i));
            }
        }

    }

    // Estrae le coordinate dalla stringa "latitude|longitude"
    public void getLatLongFromString(ContentValues dati)
    {
        String gps;
        // Recupera le coordinate gps dall'attività
        if (dati.get("coordinateGPS") != null)
            gps = dati.getAsString("coordinateGPS");
        else
            gps ="";

        // Se non ha le coordinate GPS per l'attività prova per la sede dell'attività
        if (gps.equals("") == true &&  dati.get("coordinateGPSsede") != null)
        {
            gps = dati.getAsString("coordinateGPSsede");
        }
        // Se non ha funzionato investiga per le coordinate dell'anagrafica
        if (gps.equals("") == true &&  dati.get("coordinateGPSanag") != null)
        {
            gps = dati.getAsString("coordinateGPSanag");
        }

        if (gps.equals(""))
        {
            // se non ha le coordinate, le ricava dall'indirizzo
            // usando indrizzo dell'anagrafica o della sede operativa

            String indirizzo = "";
            // sedeTestuale equal to 1 uses the destination address in the row; any other value, or
            // no such column, uses the client address loaded by getInfoCliente.
            if (dati.get("sedeTestuale") != null)
            {
                if(dati.getAsInteger("sedeTestuale") == 1)
                    indirizzo = dati.getAsString("indirizzoDest")+", "+ dati.getAsString("localitaDest")+"( "+ dati.getAsString("provinciaDest")+")";
                else
                {
                    getInfoCliente(dati.getAsInteger("idAnagrafica"));
                    indirizzo = indirizzoCliente+", "+ localitaCliente+"("+ provinciaCliente+")";
                }
            }
            else
            {
                getInfoCliente(dati.getAsInteger("idAnagrafica"));
                indirizzo = indirizzoCliente+", "+ localitaCliente+"("+ provinciaCliente+")";
            }
            // Preset to NaN so that a failed lookup leaves the row marked as having no position.
            mLatitude = Double.NaN;
            mLongitude = Double.NaN;
            // Geocoder does a blocking lookup, which here runs on the background thread of
            // LongOperation.
            Geocoder coder = new Geocoder(this);
            List<Address> address;

            try
            {
                // When geocoding finds nothing or fails, mLatitude and mLongitude stay NaN and
                // drawMarker skips the row.
                address = coder.getFromLocationName(indirizzo,1);
                // Only the first result is used, since at most one is requested.
                if (address.size() > 0) {

                    double latitude = address.get(0).getLatitude();
                    mLatitude = latitude;

                    double longitude = address.get(0).getLongitude();
                    mLongitude = longitude;
                }
            } catch (IOException ex) {

                // Non ha recuperato l'indirizzo
            }
        }
        else {
            String[] latlong;
            // Expected form "Lat:x|Long:y"; the prefixes are stripped, so "Lat:41.9|Long:12.5"
            // gives 41.9 and 12.5. A string without "|" throws here; drawMarker catches the exception
            // and skips the row.
            latlong = gps.split("\\|");

            // Index 0 must hold the "Lat:" part and index 1 the "Long:" part.
            String latitude = latlong[0];
            String longitude = latlong[1];
            mLatitude = Double.parseDouble(latitude.replace("Lat:", ""));
            mLongitude = Double.parseDouble(longitude.replace("Long:", ""));
        }
    }


    // ------------------------------------------------------------------------------------------------------------------------------
    // ------- ASYNC TASK PER IL CARICAMENTO DEI MARCATORI --------------------------------------------------------------------------
    private class LongOperation  extends AsyncTask<String, Void, String> {

        /**
         * Any exception from drawMarker is turned into the result string; onPostExecute ignores it
         * and still re-enables the controls.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                drawMarker();
            } catch (Exception e) {
                return e.toString();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs on the main thread after drawMarker, whether it succeeded or not, undoing every
            // disable from onPreExecute.
            progressBar.setVisibility(View.GONE);
            checkAperte.setEnabled(true);
            checkChiuse.setEnabled(true);
            dataDa.getTesto().setEnabled(true);
            dataDa.getImgCalendar().setEnabled(true);
            dataA.getTesto().setEnabled(true);
            dataA.getImgCalendar().setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            // The checkboxes and date fields stay disabled while markers are prepared, so a change
            // cannot start a redraw during a run.
            progressBar.setVisibility(View.VISIBLE);
            checkAperte.setEnabled(false);
            checkChiuse.setEnabled(false);
            // GOLCalendario opens its picker from its text and icon, so those are the views to switch.
            dataDa.getTesto().setEnabled(false);
            dataDa.getImgCalendar().setEnabled(false);
            dataA.getTesto().setEnabled(false);
            dataA.getImgCalendar().setEnabled(false);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

    }


    // Ottieni informazioni del cliente
    private void getInfoCliente(int idAnagrafica)
    {
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues cliente =
                db.getRecord("select * from Anagrafica where idAnagrafica = "+idAnagrafica);

        db.close();

        if (cliente != null)
        {
            if (cliente.get("Indirizzo") != null &&
                    cliente.get("Localita") != null &&
                    cliente.get("Provincia") != null)
            {
                indirizzoCliente = cliente.getAsString("Indirizzo");
                localitaCliente = cliente.getAsString("Localita");
                provinciaCliente = cliente.getAsString("Provincia");
            } else
            {
                indirizzoCliente = "";
                localitaCliente = "";
                provinciaCliente = "";
            }
        }
        else
        {
            indirizzoCliente = "";
            localitaCliente = "";
            provinciaCliente = "";
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting runnable, so disegna is not called after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void chiudi(View view)
    {
        // Closes the map screen and returns to the previous activity.
        finish();
    }

}
