/*
 * Activity that shows a Google map for a Wi-Fi access point area in one of two modes, chosen by
 * the "inserimento" extra. View mode parses the point and radius from the intent, then draws one
 * marker and one circle. Insert mode lets the user tap the map or pick a client's operative site,
 * then choose a radius. After that, salva passes the position, as "Lat:x|Long:y", and the radius
 * to NuovoAccessoWifiActivity. The map arrives asynchronously into mMap, and the radius dialogs
 * fill positionToSave and raggioToSave before they make the save button visible.
 */
package app.outlink.gol;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.outlink.gol.tables.DatabaseHandler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MappaPuntoAccesso extends GOLActivity {

	/**
	 * Stays null until the getMapAsync callback assigns it, so every set-up method runs only from
	 * that callback.
	 */
	private GoogleMap mMap;
	/**
	 * Current circle and marker; in insert mode each new selection removes the previous pair
	 * before adding a new one, so at most one of each is shown.
	 */
	private Circle mCircle;
	private Marker mark;
	/**
	 * Metres from the last GPS fix to the access point, written only by controllaRaggio when a fix
	 * exists.
	 */
	private float distanzaDalCentro=0.0f;
	/**
	 * Radius in metres once controllaRaggio has converted the kilometre extra;
	 * drawMarkerWithCircle reads it.
	 */
	private double raggio=1;
	/**
	 * Client id returned by CercaClienteActivity; 0 means no client chosen, and selezionaSedi then
	 * does nothing.
	 */
	private int idAnagrafica=0;
	
	private LinearLayout linearInserimento;
    private Button button_clienti;
    private Button button_sedi;
    private Button button_salva;
	
    /**
     * Last tapped or site position and chosen radius in metres, both set together in a radius
     * dialog and read by salva.
     */
    private LatLng positionToSave;
    private int raggioToSave;
    
	/**
	 * Access point coordinates parsed from the "coordinate" extra; they stay 0,0 in insert mode.
	 */
	private double mLatitude=0.0, mLongitude=0.0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setVisualizzazionePopup(5,5);
		
		setContentView(R.layout.activity_mappa_punto_accesso);
		
        linearInserimento = (LinearLayout) findViewById(R.id.linearInserimento);
        button_clienti = (Button) findViewById(R.id.button_clienti);
        button_sedi = (Button) findViewById(R.id.button_sedi);
        button_salva = (Button) findViewById(R.id.button_salva);
        
        // A missing or zero "inserimento" extra selects view mode; controllaRaggio runs first so
        // the coordinates and raggio are set before the map callback reads them.
        if(getIntent().getIntExtra("inserimento", 0)==0){
        	linearInserimento.setVisibility(View.GONE);
        	controllaRaggio();
        	setUpMapIfNeeded();
        } else {
        	linearInserimento.setVisibility(View.VISIBLE);
        	setUpMapIfNeededWithoutCircle();
        }
	}
	
	/**
	 * Requests the map only if none has been obtained yet; the callback configures it for insert
	 * mode.
	 */
	private void setUpMapIfNeededWithoutCircle(){
		if (mMap == null) {
	        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
	                .getMapAsync(new OnMapReadyCallback() {
						@Override
						public void onMapReady(GoogleMap googleMap) {
			                mMap = googleMap;
			                if (mMap != null) {
			                    setUpMapWithoutCircle();
			                }
						}
					});
	    }
	}
	
	private void setUpMapWithoutCircle(){
		
		// Without fine or coarse location permission the my-location layer is skipped, because
		// setMyLocationEnabled throws a SecurityException when neither is granted.
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
		        PackageManager.PERMISSION_GRANTED)
		        || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
		        ==PackageManager.PERMISSION_GRANTED)){
			mMap.setMyLocationEnabled(true);
		}
		
		mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		mMap.setIndoorEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setRotateGesturesEnabled(true);
		mMap.getUiSettings().setZoomGesturesEnabled(true);
		// Starts from a fixed wide view at zoom 6 until the user taps or picks a site.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.504154,12.646361), 6));
		// Each tap replaces the marker at once, but the circle and the saved position change only
		// when a radius is picked from the dialog.
		mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
			@Override
			public void onMapClick(final LatLng position) {
				if(mark!=null) mark.remove();
			   MarkerOptions mOpzioni = new MarkerOptions().position(position);
	           mark = mMap.addMarker(mOpzioni);
	          
	           // Radii in metres; the dialog index maps back into this array, e.g. which=3 gives
	           // "5000", so the circle radius is 5000.0 and raggioToSave is 5000.
	           final String opzioni[]={"1000","2000","3000","5000","6000","7000","10000","15000","20000","25000"};
	          
	           Utility.mostraSelezioneDialog(getString(R.string.seleziona_raggio), opzioni, MappaPuntoAccesso.this, 
	           		new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// This local raggio shadows the field, so the view-mode radius is left
						// unchanged.
						double raggio = Double.parseDouble(opzioni[which]);
						raggioToSave=Integer.parseInt(opzioni[which]);
						
				       if (mCircle!=null)mCircle.remove();
				       
				       // The fill 0x44ff0000 is ARGB, so the area is a translucent red under a
				       // solid red border.
				       CircleOptions cOpzioni = new CircleOptions().center(position).radius(raggio).fillColor(0x44ff0000)
							.strokeColor(Color.RED).strokeWidth(8);
				       mCircle = mMap.addCircle(cOpzioni);
				       
				       //attivo il pulsante di salva
				       positionToSave=position;
						button_salva.setVisibility(View.VISIBLE);
					}	
	                        
			}); 

		}});
	}
	/**
	 * Metodo che permette di disegnare a video il marker e il circle con il raggio all'interno di dove possiamo collegarci alla rete Wi-fi
	 */
	private void drawMarkerWithCircle(LatLng position){
	    // Uses the field raggio in metres and does not remove earlier shapes, so it relies on
	    // being called once per map set-up.
	    CircleOptions cOpzioni = new CircleOptions().center(position).radius(raggio).fillColor(0x44ff0000)
				.strokeColor(Color.RED).strokeWidth(8);
	    mCircle = mMap.addCircle(cOpzioni);
	    MarkerOptions mOpzioni = new MarkerOptions().position(position);
	    mark = mMap.addMarker(mOpzioni);
	}
	
	/**
	 * Same asynchronous pattern as the insert-mode variant, but hands the map to setUpMap to draw
	 * the stored access point.
	 */
	private void setUpMapIfNeeded() {
	        // Do a null check to confirm that we have not already instantiated the map.
	        if (mMap == null) {
	            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
	                    .getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap googleMap) {
				                mMap = googleMap;
				                if (mMap != null) {
				                    setUpMap();
				                }
							}
						});
	        }
	    }
	    
	    private void setUpMap() {
	   // With neither location permission granted, the map stays unconfigured.
	   if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
	        && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){ return; }
	    mMap.setMyLocationEnabled(true);
	    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	    mMap.setIndoorEnabled(true);
	    mMap.getUiSettings().setZoomControlsEnabled(true);
	    mMap.getUiSettings().setMyLocationButtonEnabled(true);
	    mMap.getUiSettings().setCompassEnabled(true);
	    mMap.getUiSettings().setRotateGesturesEnabled(true);
	    mMap.getUiSettings().setZoomGesturesEnabled(true);
	 
		try {
		    // Centres on the parsed access point at zoom 13. Any exception in drawing is printed,
		    // and the remaining steps in this block are skipped.
		    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 13));
		    MarkerOptions mOpzioni = new MarkerOptions().position(new LatLng(mLatitude,mLongitude));
		    drawMarkerWithCircle(new LatLng(mLatitude,mLongitude));
		    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				
				@Override
				public void onMyLocationChange(Location arg0) {
					mCircle.getRadius();
				}
			});
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
/**
 * Parses the intent extras and reports whether the last GPS fix lies strictly inside the circle.
 * For example, raggio 2 gives 2000 m, and a fix 1500 m away returns true. No fix or a missing
 * permission returns false, and the missing permission also shows a toast. A null "coordinate"
 * extra or one without "|" throws.
 */
private boolean controllaRaggio(){
		
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Double latitudine= null;
		Double longitudine= null;
		try {
			  // Only the GPS provider is consulted, and it may have no stored fix, leaving both
			  // values null.
			  Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			  if (lastKnownLocation != null) {
			      latitudine = lastKnownLocation.getLatitude();
			      longitudine = lastKnownLocation.getLongitude();
			  }
		}catch (SecurityException e){
			Toast.makeText(this, getResources().getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
		}  
		
		// raggio in km, coordinate nel formato "Lat:x|Long:y"
		raggio = getIntent().getIntExtra("raggio", 1);
		String coordinate = getIntent().getStringExtra("coordinate");
		
		// Converts kilometres to metres, e.g. 3 becomes 3000.0.
		raggio=raggio*1000;
		
		// The pipe is escaped because split takes a regex. For example, "Lat:45.1|Long:9.2" yields
		// "Lat:45.1" and "Long:9.2", which parse to 45.1 and 9.2 once the prefixes are stripped.
		String[] lat_lon = coordinate.split("\\|");
		String sLatitudine = lat_lon[0];
		String sLongitudine = lat_lon[1];
		mLatitude = Double.parseDouble(sLatitudine.replace("Lat:", ""));
		mLongitude= Double.parseDouble(sLongitudine.replace("Long:", ""));
		
		Location puntoDiAccesso =new Location("");
		puntoDiAccesso.setLatitude(mLatitude);
		puntoDiAccesso.setLongitude(mLongitude);
		
		if(latitudine!=null && longitudine!=null){
			Location here = new Location("");
			here.setLatitude(latitudine);
			here.setLongitude(longitudine);
			
			
			// distanceTo returns metres, the same unit as raggio after conversion.
			distanzaDalCentro = here.distanceTo(puntoDiAccesso);
				if(distanzaDalCentro<raggio) {
					return true;
				}else {
					return false;
				}
			
		}
		return false;
	}
	
	
	/**
	 * Closes the map without returning a result.
	 */
	public void chiudi(View v){
		finish();
	}
	
	protected void onResume(){
    	super.onResume();
    	
    	getIntent().getIntExtra("inserimento", 0);
	}
	
	/**
	 * Request code 1 is handled in onActivityResult to store the chosen client.
	 */
	public void selezionaClienti(View v){
		Intent i = new Intent(this,CercaClienteActivity.class);
		startActivityForResult(i,1);
	}
	
	/**
	 * Code 1 stores the client id, or 0 if absent, shows its name and reveals the sites button.
	 * Code 2 comes from salva, and a successful save closes this screen too.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==1 && resultCode==RESULT_OK) {
			idAnagrafica=data.getIntExtra("idCliente", 0);
			button_clienti.setText(data.getStringExtra("RagioneSociale"));
			button_sedi.setVisibility(View.VISIBLE);
			button_sedi.setText(getString(R.string.sedi_operative));
		}
		if(requestCode==2 && resultCode==RESULT_OK) {
			finish();
		}
	}
	
	/**
	 * Loads every operative site of the chosen client and offers them in a dialog. No client or no
	 * rows means nothing happens.
	 */
	public void selezionaSedi(View v){
		if(idAnagrafica!=0) {
			DatabaseHandler dh = new DatabaseHandler(MappaPuntoAccesso.this);
			final ArrayList<ContentValues> sediOperative = new ArrayList<ContentValues>();
			sediOperative.addAll(dh.eseguiQuery("select * from SediOperative where idAnagrafica = "+idAnagrafica, null));
			if(sediOperative.size()>0) {
				final String opzioni[] = new String[sediOperative.size()];
				for(int i=0;i<sediOperative.size();i++){
					// Labels keep the same index as sediOperative, so the dialog's which selects
					// the matching row.
					opzioni[i]=prendiSedeOperativa(sediOperative.get(i));
				}
				
				Utility.mostraSelezioneDialog(getString(R.string.sede_operativa), opzioni, this,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						button_sedi.setText(opzioni[which].toString());
						muoviMappaSuSedeOperativa(sediOperative.get(which));
					}
				});
				
			}
			// Closing here does not affect the dialog, whose callback reads only the in-memory
			// list.
			dh.close();
		}
	}
	
	/**
	 * Sites with a null or empty coordinateGPS are ignored. Otherwise it parses the same
	 * "Lat:x|Long:y" format as controllaRaggio, moves the camera, and asks for a radius before
	 * placing the marker and circle.
	 */
	private void muoviMappaSuSedeOperativa(ContentValues sede){
		if(sede.get("coordinateGPS")!=null && !sede.getAsString("coordinateGPS").equals("")) {
			String coordinata = sede.getAsString("coordinateGPS");
			String[] lat_lon = coordinata.split("\\|");
			String sLatitudine = lat_lon[0];
			String sLongitudine = lat_lon[1];
			// These locals shadow the fields, so the view-mode coordinates are not overwritten.
			final double mLatitude = Double.parseDouble(sLatitudine.replace("Lat:", ""));
			final double mLongitude= Double.parseDouble(sLongitudine.replace("Long:", ""));
		    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), 13));
		    MarkerOptions mOpzioni = new MarkerOptions().position(new LatLng(mLatitude,mLongitude));
		    final LatLng position = new LatLng(mLatitude,mLongitude);
			   final String opzioni[]={"1000","2000","3000","5000","6000","7000","10000","15000","20000","25000"};
			          
	           Utility.mostraSelezioneDialog(getString(R.string.seleziona_raggio), opzioni, MappaPuntoAccesso.this, 
	           		new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						double raggio = Double.parseDouble(opzioni[which]);
						
						raggioToSave=Integer.parseInt(opzioni[which]);
						// The old marker and circle are removed only once a radius is chosen, so
						// cancelling keeps the previous selection.
						if(mark!=null) mark.remove();
						if(mCircle!=null)mCircle.remove();
					    MarkerOptions mOpzioni = new MarkerOptions().position(position);
			            mark = mMap.addMarker(mOpzioni);
					    CircleOptions cOpzioni = new CircleOptions().center(position).radius(raggio).fillColor(0x44ff0000)
					    		.strokeColor(Color.RED).strokeWidth(8);
					    mCircle = mMap.addCircle(cOpzioni);
	       
				       //attivo il pulsante di salva
				       positionToSave=position;
						button_salva.setVisibility(View.VISIBLE);
	       
	                
					}	
	                        
			}); 
		}
	}
	
	/**
	 * Builds a one-line label from whichever columns are present, e.g. "A", "B 1", "C" and "00100"
	 * give "A, B 1 C 00100". A missing Localita leaves a leading ", ".
	 */
	private String prendiSedeOperativa(ContentValues sede){
		String st="";
		 Object check = sede.get("Localita");
    	if(check!=null) st+=sede.getAsString("Localita");
    	
    	check = sede.get("Indirizzo");
    	if(check!=null) st+=", "+sede.getAsString("Indirizzo");
    	
    	check = sede.get("Provincia");
    	if(check!=null) st+=" "+sede.getAsString("Provincia");
    	
    	check = sede.get("Cap");
    	if(check!=null) st+=" "+sede.getAsString("Cap");
    	
		return st;
	}
	
	/**
	 * posizioneGps=1 accompanies the coordinates and radius, and request code 2 makes a successful
	 * save close this activity as well.
	 */
	public void salva(View v){
		Intent i = new Intent(this, NuovoAccessoWifiActivity.class);
		i.putExtra("posizioneGps", 1);
		i.putExtra("coordinateGps", convertiLatLngToString(positionToSave));
		i.putExtra("raggio", raggioToSave);
		startActivityForResult(i,2);
	}
	
	/**
	 * Inverse of the parsing in controllaRaggio, e.g. 45.1 and 9.2 give "Lat:45.1|Long:9.2". Very
	 * small values use Double.toString exponent form such as "5.0E-4", which parseDouble still
	 * reads.
	 */
	private String convertiLatLngToString(LatLng position){
		String lat=""+position.latitude;
		String lon=""+position.longitude;
		lat="Lat:"+lat;
		lon="Long:"+lon;
		return lat+"|"+lon;
	}
}
