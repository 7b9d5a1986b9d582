/*
 * Runs a foreground service that shows a draggable overlay for one activity, with a start/stop
 * button and a chronometer of the time already logged in StartStop rows. onStartCommand copies the
 * intent extras into fields and may insert an open row. It then fills the description and starts
 * the chronometer from the sum of the closed rows. Each tap on the button either inserts an open
 * row or closes the open one, which also opens a follow-up screen. The Sessione registration flag
 * (1 means recording) picks the branch and the icon, and timeWhenStopped carries the chronometer
 * offset between a stop and the next start.
 */
package app.outlink.gol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class FloatingViewService extends Service {

	private WindowManager mWindowManager;
	private View mFloatingView;
	/**
	 * These three screen references are reloaded from static fields on every start/stop tap and
	 * used only to refresh whichever of those screens is live after the change.
	 */
	public GOLActivity activity=null;
	public AttivitaActivity attivitaInstance = null;
	public AttivitaDettaglioActivity attivitaDettaglioInstance=null;
	/**
	 * Activity whose StartStop rows are read and written; every start command overwrites it, so a
	 * later start intent retargets the widget.
	 */
	private int idAttivita;
	private TextView txtStato, txtDescrizione;
	Chronometer chronoAtt;
	/**
	 * Chronometer offset in milliseconds, zero or negative: the base is elapsedRealtime plus this
	 * value, so -5400000 puts the base 90 minutes back and the display reads 01:30:00.
	 */
	private long timeWhenStopped=0;
	/**
	 * Company flag Ditte.startStopViaggi, read once in onCreate; when set, travel rows and work
	 * rows are counted and closed apart.
	 */
	private boolean start_stop_viaggio=false;
	/**
	 * Taken from the "viaggio" extra: whether this widget records travel time (airplane icon) or
	 * work time.
	 */
	private boolean viaggio=false;
	/**
	 * Company flag Ditte.gestioneFusoOrario; it only decides whether a travel stop opens
	 * CompilaDatiViaggio.
	 */
	private boolean gestione_fuso_orario = false;
	private Context ctx;
	/**
	 * Extra "inizializzaRigaStartStop": when true, onStartCommand inserts an open StartStop row
	 * before showing the widget.
	 */
	private boolean creaRigaStartStop;
	/**
	 * Extra "idAttivitaMaster"; 0 means no master. A non-zero value makes a work stop close this
	 * activity and open the master's detail screen.
	 */
	private int idAttivitaMaster;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; nothing can bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// From Android O on, the service goes to the foreground with a notification on the
		// "FloatingViewService" channel; below O it runs as a plain started service.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel("FloatingViewService", "Start and Stop",
					NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);

			Notification notification = new NotificationCompat.Builder(this,"FloatingViewService")
					.setSmallIcon(R.drawable.play_widget)
					.setSubText("")
					.setContentText("")
					.build();
			startForeground(1, notification);

		}



		// The intent and its extras are read without a null check, so every start intent must
		// carry the "idAttivita" extra bundle.
		Bundle bundle = intent.getExtras();
		idAttivita=bundle.getInt("idAttivita");
		viaggio=bundle.getBoolean("viaggio",false);
		creaRigaStartStop=bundle.getBoolean("inizializzaRigaStartStop",false);
		idAttivitaMaster=bundle.getInt("idAttivitaMaster",0);
		
		if(creaRigaStartStop){
			// The rounding step defaults to 15 and is replaced only by a non-null, non-zero
			// company setting.
			int arrotondamento=15;
			DatabaseHandler db = new DatabaseHandler(this);
			ContentValues c = db.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = "+Sessione.getIdDitta());
			if(c!=null && c.get("arrotondaOrarioAttivita")!=null && c.getAsInteger("arrotondaOrarioAttivita")!=0){
				arrotondamento=c.getAsInteger("arrotondaOrarioAttivita");
			}

			db.close();
			//salvo i valori sulla db
			Calendar cal = Calendar.getInstance();
			// Coordinates stay empty with no fix or no permission, so gpsStart is then stored as
			// ",".
			String latitudine="", longitudine="";
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			try {
				Location loc = lm
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(loc!=null){
					latitudine=""+loc.getLatitude();
					longitudine=""+loc.getLongitude();
				}
			} catch (SecurityException e) {
				// senza permesso gps le coordinate restano vuote
			}
			// Rounding flag true marks a start value; the stop path makes the same call with
			// false.
			String stringaPerStampa = Utility.arrotondaValoriString(arrotondamento, 0, 0, true, cal);
			//inserisco la riga anche se le coordinate sono vuote

			db = new DatabaseHandler(this);
			ContentValues riga = new ContentValues();
			// The new row has no oraStop, which makes it the open row that a later stop tap looks
			// up.
			riga.put("idStartStop", db.getProssimoId(new StartStop()));
			riga.put("oraStart", Utility.dataOraToNumber(cal));
			riga.put("gpsStart", latitudine+","+longitudine);
			riga.put("idAttivita", idAttivita);
			riga.put("idOperatore", Sessione.getidContatto());
			riga.put("valorePerStampaStart", stringaPerStampa);

			db.insert(new StartStop(), riga);
			db.close();

		}
		//da qui in poi faccio vedere il tasto

		scriviInfo();
		// Both calls use mFloatingView and chronoAtt, which onCreate sets before any start command
		// arrives.
		calcolaPartenzaCrono();

		// The icon follows the shared registration flag, so a widget restarted while recording
		// shows the stop icon.
		ImageView startStop = (ImageView)mFloatingView.findViewById(R.id.startStop);
		if(Sessione.getRegistrazione()==1)
			startStop.setImageResource(R.drawable.stop_widget);
		else
			startStop.setImageResource(R.drawable.play_widget);
		// The service is not restarted by the system after it is killed.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Sums the closed rows of this activity not yet tied to a report (idRapportino null). With
	 * travel handling on, travel and work rows are counted apart by whether a StartStopViaggi row
	 * exists. The total is in milliseconds. For example, one 90-minute row
	 * gives 5400000, shown as 1:30:0.
	 */
	private void calcolaPartenzaCrono() {
		// The open row (oraStop null) is left out, so only finished intervals make up the starting
		// total.
		DatabaseHandler db = new DatabaseHandler(this);
		long millisecondi = 0;
		ArrayList<ContentValues> array = new ArrayList<ContentValues>();
		if(start_stop_viaggio){
			if(viaggio){
				array.addAll(db.eseguiQuery("select * from StartStop where idAttivita = " + idAttivita + " and oraStart is not null and oraStop is not null and idRapportino is null and StartStop.idStartStop IN (Select idStartStop from StartStopViaggi)", null));
			}else{
				array.addAll(db.eseguiQuery("select * from StartStop where idAttivita = " + idAttivita + " and oraStart is not null and oraStop is not null and idRapportino is null and StartStop.idStartStop NOT IN (Select idStartStop from StartStopViaggi)", null));
			}
		}else{
			array.addAll(db.eseguiQuery("select * from StartStop where idAttivita = " + idAttivita + " and oraStart is not null and oraStop is not null and idRapportino is null", null));
		}
		if(array.size()>0){
			for (int i=0; i<array.size(); i++){
				// Each row adds oraStop minus oraStart, after both stored numbers are turned into
				// Calendars to get millisecond times.
				millisecondi = millisecondi + (
						Utility.numberToDataOraCalendar(array.get(i).getAsLong("oraStop")).getTimeInMillis() -
						Utility.numberToDataOraCalendar(array.get(i).getAsLong("oraStart")).getTimeInMillis());
			}
		}
		// With no closed time, the base is set to now and the text is reset, so the next start
		// counts from zero.
		if(millisecondi==0){
			chronoAtt.setBase(SystemClock.elapsedRealtime());
			chronoAtt.setText("00:00:00");
			timeWhenStopped=0;
		}
		else{
			// This text is shown until the first tick; for 5400000 ms it gives seconds 5400%60=0,
			// minutes 90%60=30, hours 1, so "1:30:0".
			int seconds = (int) (millisecondi / 1000) % 60 ;
			int min = (int) ((millisecondi / (1000*60)) % 60);
			int hours   = (int) ((millisecondi / (1000*60*60)) % 24);
			chronoAtt.setText(hours+":"+min+":"+seconds);
			// A negative offset puts the base that far in the past.
			timeWhenStopped=-millisecondi;
		}
		// The base is now minus the total, so each tick shows the saved total plus the running
		// time.
		chronoAtt.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
		// The chronometer ticks only while recording; otherwise the computed total stays as static
		// text.
		if(Sessione.getRegistrazione()==1)
			chronoAtt.start();
		db.close();
	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ctx = this;
		DatabaseHandler db = new DatabaseHandler(this);
		// Company flags are read once here and are not re-read on later start commands.
		ContentValues contentValues =db.getRecord("select startStopViaggi, gestioneFusoOrario from Ditte where idDitta = " + Sessione.getIdDitta());
		db.close();
		if(contentValues!=null){
			if(contentValues.get("startStopViaggi")!=null && contentValues.getAsInteger("startStopViaggi")==1)
				start_stop_viaggio=true;
			if(contentValues.get("gestioneFusoOrario")!=null && contentValues.getAsInteger("gestioneFusoOrario")==1)
				gestione_fuso_orario=true;
		}
		//Inflate the floating view layout we created
		mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

		txtDescrizione = (TextView)mFloatingView.findViewById(R.id.txtDescrizione);
		chronoAtt = (Chronometer)mFloatingView.findViewById(R.id.chronoAtt);
		// Each tick shows the time since the base as zero-padded HH:MM:SS with hours not wrapped,
		// e.g. 3725000 ms gives hours 1, minutes 2, seconds 5, so "01:02:05".
		chronoAtt.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
				int hours = (int) ( elapsedMillis / (3600 * 1000));
				int minutes = (int) (elapsedMillis - hours * 3600 * 1000) / (60 * 1000);
				int seconds = (int) (elapsedMillis - hours * 3600 * 1000 - minutes * 60 * 1000) / 1000;
				String text =((hours<10)? "0"+ hours : hours) + ":" + ((minutes<10)? "0"+ minutes : minutes) + ":" + ((seconds<10)? "0"+ seconds : seconds);
				chronometer.setText(text);
			}
		});
		//Add the view to the window.
		final WindowManager.LayoutParams params;
		// The overlay window type depends on the SDK. NOT_FOCUSABLE leaves key focus with the app
		// underneath, and LAYOUT_NO_LIMITS lets the view go partly off-screen, which the drag
		// limits below allow.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		else
			params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		//Specify the view position
		params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
		// Initial placement: 0 px from the left and 100 px from the top.
		params.x = 0;
		params.y = 100;

		//Add the view to the window
		try {
			// If adding the overlay fails, the error is only toasted and the service goes on with
			// a detached view; onDestroy checks the parent before removing it.
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			mWindowManager.addView(mFloatingView, params);
		} catch (Exception e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}

		//The root element of the collapsed view layout
		final View collapseView = mFloatingView.findViewById(R.id.collapse_view);
		//The root element of the expanded view layout
		final View expandedView = mFloatingView.findViewById(R.id.expanded_container);

		//Set the close button
		ImageView closeButtonCollapsed = (ImageView) mFloatingView.findViewById(R.id.close_btn);
		// Stopping the service leads to onDestroy, which takes the overlay off the window.
		closeButtonCollapsed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//closing the widget

				stopSelf();
			}
		});

		//Set the close button
		ImageView closeButton = (ImageView) mFloatingView.findViewById(R.id.close_button);
		// Returns to the collapsed layout without stopping the service.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//collapse the view
				collapseView.setVisibility(View.VISIBLE);
				expandedView.setVisibility(View.GONE);
			}
		});

		ImageView openButton = (ImageView) mFloatingView.findViewById(R.id.open_button);
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list opens filtered on this activity; NEW_TASK is needed because the
				// activity is started from a service context.
				Intent intent = new Intent(FloatingViewService.this, AttivitaActivity.class);
				intent.putExtra("filtroWidget", idAttivita);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		final ImageView startStop = (ImageView) mFloatingView.findViewById(R.id.startStop);
		startStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloaded on each tap so the refresh at the end targets the screens alive right
				// now.
				activity = GOLActivity.instance;
				attivitaInstance=AttivitaActivity.attivitaInstance;
				attivitaDettaglioInstance=AttivitaDettaglioActivity.attivitaDettaglioInstance;
				
				Calendar cal = Calendar.getInstance();
				DatabaseHandler dbHandler = new DatabaseHandler(FloatingViewService.this);
				String latitudine="", longitudine="";
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// A missing fix or permission only shows a toast; recording goes on with empty
				// coordinates.
				try{
					Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if(loc!=null){
						latitudine=""+loc.getLatitude();
						longitudine=""+loc.getLongitude();
					}else{
						Toast.makeText(FloatingViewService.this, getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
					}
				}catch(SecurityException e){
					Toast.makeText(FloatingViewService.this, getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
				}
				int arrotondamento=15;
				ContentValues c = dbHandler.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = "+Sessione.getIdDitta());
				if(c!=null && c.get("arrotondaOrarioAttivita")!=null && c.getAsInteger("arrotondaOrarioAttivita")!=0){
					arrotondamento=c.getAsInteger("arrotondaOrarioAttivita");
				}
				// While recording, a tap stops; otherwise it starts a new interval.
				if (Sessione.getRegistrazione()==1){

					// The open row is the one for this activity with a start and no stop. If none
					// is found, nothing is changed and the flag stays 1, but the info and screen
					// refresh below still run.
					ContentValues riga = dbHandler.getRecord("select * from StartStop where idAttivita = "+idAttivita+" and oraStart is not null and oraStop is null");

					ContentValues startStopViaggi = new ContentValues();

					if(riga!=null){
						Sessione.setRegistrazione(0);
						int idStartStop = riga.getAsInteger("idStartStop");
						// The travel row is read before the update so its fusoStart is at hand.
						startStopViaggi = dbHandler.getRecord("select * from StartStopViaggi where idStartStop = "+idStartStop);
						ContentValues rigaStartStop = dbHandler.getRecord("select oraStart from StartStop where idStartStop = "+idStartStop);
						long diffMilli = 0;
						long delta = 0;
						if(rigaStartStop!=null)
							diffMilli = cal.getTimeInMillis() - Utility.numberToDataOraCalendar(rigaStartStop.getAsLong("oraStart")).getTimeInMillis();
						delta = diffMilli/1000;
						// se tra inizio e fine ci sono meno di 59 secondi elimino la riga
						if(delta>59){
							String stringaPerStampa = Utility.arrotondaValoriString(arrotondamento, 0, 0, false, cal);
							// The stop time, stop coordinates and rounded stop value go to every
							// row of this activity whose oraStop is still null.
							dbHandler.getReadableDatabase().execSQL("Update StartStop set oraStop='"+Utility.dataOraToNumber(cal)+"',gpsStop = '"+latitudine+","+longitudine+"',valorePerStampaStop='"+stringaPerStampa+"' where idAttivita = "+idAttivita+" and oraStop is null");
							//Per gestione andata e ritorno dal lavoro con aereo
							if(start_stop_viaggio && viaggio && startStopViaggi!=null){
								TimeZone tz = TimeZone.getDefault();
								String nomeCitta = tz.getID();
								// The raw offset in milliseconds leaves daylight saving out, and
								// the same value was stored as fusoStart at start.
								int fusoCorrente = tz.getRawOffset();
								Calendar calendarioLocale = Calendar.getInstance();
								int fusoOrario = startStopViaggi.getAsInteger("fusoStart");
								// When the zones differ, the local stop time is now shifted by
								// current minus start offset: start 3600000 and current 0 add
								// -3600000 ms, one hour earlier.
								if(fusoCorrente!=fusoOrario){
									// va diminuito o aumentato della differenza tra i fusi
									calendarioLocale.add(Calendar.MILLISECOND, fusoCorrente-fusoOrario);
								}else{
									// With the same zone, the local stop time is a copy of the
									// stop Calendar.
									calendarioLocale = (Calendar) cal.clone();
								}
								ContentValues riga2 = new ContentValues();
								ContentValues where = new ContentValues();
								riga2.put("fusoStop", fusoCorrente);
								riga2.put("oraStopFuso", Utility.dataOraToNumber(calendarioLocale));
								riga2.put("cittaStop", nomeCitta);
								where.put("idStartStop", idStartStop);
								dbHandler.update(new StartStopViaggi(), riga2, where);
							}
							//Fine modifica per andata e ritorno dal lavoro con aereo
							int durataMinuti = Utility.calcolaDurataStartStop(idAttivita, FloatingViewService.this, idStartStop, 0);
							dbHandler.getReadableDatabase().execSQL("Update StartStop set durataMinuti = "+durataMinuti+" where idStartStop = "+idStartStop);
							Utility.checkAndRemoveDuplicatesStartStop(ctx, idStartStop);
						}else{
							// A short interval leaves no trace: the row is deleted, and its travel
							// row too when this is a travel widget.
							dbHandler.getReadableDatabase().execSQL("Delete from StartStop where idStartStop = "+idStartStop);
							if(start_stop_viaggio && viaggio){
								dbHandler.getReadableDatabase().execSQL("Delete from StartStopViaggi where idStartStop = "+idStartStop);
							}
							
						}

						((ImageView)v).setImageResource(R.drawable.play_widget);
						
						Sessione.setRegistrazione(0);

						// Base minus now is the negative total shown, which the next start reuses
						// to resume from that value.
						timeWhenStopped = chronoAtt.getBase() - SystemClock.elapsedRealtime();
						chronoAtt.stop();

						// Read again after the update so fusoStop is present; after a deletion
						// this gives null and the else branch runs.
						startStopViaggi = dbHandler.getRecord("select * from StartStopViaggi where idStartStop = "+idStartStop);

						// Follow-up screen. A travel stop with timezone handling opens
						// CompilaDatiViaggio with both times and zones, and a travel stop without
						// it reopens the list. A work stop with a master closes the activity and
						// opens the master's detail, and one without a master opens the list to
						// create the report.
						if(start_stop_viaggio && viaggio && startStopViaggi!=null){
							ContentValues rigaStop = dbHandler.getRecord("select * from StartStop where idStartStop = "+idStartStop);
							if(rigaStop!=null && gestione_fuso_orario){
								int fusoStop = startStopViaggi.getAsInteger("fusoStop");
								int fusoStart = startStopViaggi.getAsInteger("fusoStart");
								Intent i = new Intent(FloatingViewService.this, CompilaDatiViaggio.class);
								i.putExtra("idAttivita", idAttivita);
								i.putExtra("idStartStop", idStartStop);
								i.putExtra("idStartStopViaggi", startStopViaggi.getAsInteger("idStartStopViaggi"));
								i.putExtra("oraStart", rigaStop.getAsLong("oraStart"));
								i.putExtra("oraStop", rigaStop.getAsLong("oraStop"));
								i.putExtra("fusoStart", fusoStart);
								i.putExtra("fusoStop", fusoStop);
								i.putExtra("cittaStart", startStopViaggi.getAsString("cittaStart"));
								i.putExtra("cittaStop", startStopViaggi.getAsString("cittaStop"));
								i.putExtra("arrotondamento", arrotondamento);
								i.putExtra("fromFloatingPopup", true);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
							}else{
								//Riapri l'elenco delle attivita
								if(start_stop_viaggio && viaggio){
									Intent intent = new Intent(FloatingViewService.this, AttivitaActivity.class);
									intent.putExtra("idAttivitaStartLavoro", idAttivita);
									intent.putExtra("fromFloatingPopup", true);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
								
							}
						}else{
							if(start_stop_viaggio && viaggio){
								Intent intent = new Intent(FloatingViewService.this, AttivitaActivity.class);
								intent.putExtra("idAttivitaStartLavoro", idAttivita);
								intent.putExtra("fromFloatingPopup", true);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}else{
								if(idAttivitaMaster!=0){
									// The activity and its master are closed before the master
									// detail opens, so that screen loads the updated state.
									chiudiAttivita(dbHandler);
									Intent intent = new Intent(FloatingViewService.this, AttivitaDettaglioRappActivity.class);
									intent.putExtra("idAttivita", idAttivitaMaster);
									// CLEAR_TOP brings an existing master detail screen forward
									// and drops the screens above it.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);		
								}else{
									Intent intent = new Intent(FloatingViewService.this, AttivitaActivity.class);
									intent.putExtra("idAttivitaCreazioneRapportino", idAttivita);
									intent.putExtra("fromFloatingPopup", true);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
								
							}
						}
					}
				}else{
					//start start
					String stringaPerStampa = Utility.arrotondaValoriString(arrotondamento, 0, 0, true, cal);
					// Start: a new open row with the start time, coordinates, operator and rounded
					// start value.
					ContentValues riga = new ContentValues();
					int idStartStop = dbHandler.getProssimoId(new StartStop());
					riga.put("idStartStop", idStartStop);
					riga.put("oraStart", Utility.dataOraToNumber(cal));
					riga.put("gpsStart", latitudine+","+longitudine);
					riga.put("idAttivita", idAttivita);
					riga.put("idOperatore", Sessione.getidContatto());
					riga.put("valorePerStampaStart", stringaPerStampa);

					dbHandler.insert(new StartStop(), riga);
					//Memorizza anche i parametri per viaggio
					if(start_stop_viaggio && viaggio){

						// A travel start also stores the device zone id and raw offset, which the
						// stop tap compares with the zone at stop time.
						TimeZone tz = TimeZone.getDefault();
						String nomeCitta = tz.getID();
						int fusoCorrente = tz.getRawOffset();

						ContentValues startStopViaggi = new ContentValues();
						startStopViaggi.put("idStartStopViaggi", dbHandler.getProssimoId(new StartStopViaggi()));
						startStopViaggi.put("idStartStop", idStartStop);
						startStopViaggi.put("fusoStart", fusoCorrente);
						startStopViaggi.put("cittaStart", nomeCitta);
						dbHandler.insert(new StartStopViaggi(), startStopViaggi);
					}
					//fine memorizzazione fuso per viaggio

					Sessione.setRegistrazione(1);
					
					((ImageView)v).setImageResource(R.drawable.stop_widget);
					//riparto da dove mi ero fermato
					chronoAtt.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
					// The base was set from timeWhenStopped just above, so the display carries on
					// from the last total instead of zero.
					chronoAtt.start();

				}
				// After either branch the handler is closed, the description redrawn and any open
				// screens reloaded so they show the new row state.
				dbHandler.close();
				scriviInfo();
				if(activity!=null)
					activity.ricaricaMenu();
				if(attivitaInstance!=null){
					attivitaInstance.popolaListView();
				}
				if(attivitaDettaglioInstance!=null){
					attivitaDettaglioInstance.popolaLista("");
				}
			}
		});

		//Drag and move floating view using user's touch action.
		mFloatingView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener() {
			// Window position and touch point at the press, used to turn later raw moves into new
			// window coordinates.
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			private int altezzaDisplay;
			private int larghezzaDisplay;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// The display size is taken at each press and used to keep the view within half
				// its size of every edge while it is dragged.
				case MotionEvent.ACTION_DOWN:
					WindowManager wm = FloatingViewService.this.mWindowManager;
					Display disp = wm.getDefaultDisplay();
					Point size = new Point();
					disp.getSize(size);
					larghezzaDisplay = size.x;
					altezzaDisplay = size.y;

					//remember the initial position.
					initialX = params.x;
					initialY = params.y;

					//get the touch location
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					return true;
				// A release within 10 px of the press on both axes counts as a tap and expands a
				// collapsed widget; a longer move was a drag.
				case MotionEvent.ACTION_UP:
					int Xdiff = (int) (event.getRawX() - initialTouchX);
					int Ydiff = (int) (event.getRawY() - initialTouchY);

					//The check for Xdiff <10 && YDiff< 10 because sometime elements moves a little while clicking.
					//So that is click event.
					if (Math.abs(Xdiff) < 10 && Math.abs(Ydiff) < 10) {
						if (isViewCollapsed()) {
							//When user clicks on the image view of the collapsed layout,
							//visibility of the collapsed layout will be changed to "View.GONE"
							//and expanded view will become visible.
							collapseView.setVisibility(View.GONE);
							expandedView.setVisibility(View.VISIBLE);
						}
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					//Calculate the X and Y coordinates of the view.
					int X = initialX + (int) (event.getRawX() - initialTouchX);
					int Y = initialY + (int) (event.getRawY() - initialTouchY);
					//correggo per cercare di tenerlo sempre sui bordi
					if(larghezzaDisplay-X<mFloatingView.getWidth()/2)
						X = larghezzaDisplay-mFloatingView.getWidth()/2;
					if(X<-mFloatingView.getWidth()/2)
						X = -mFloatingView.getWidth()/2;
					if(altezzaDisplay-Y<mFloatingView.getHeight()/2)
						Y = altezzaDisplay-mFloatingView.getHeight()/2;
					if(Y<-mFloatingView.getHeight()/2)
						Y = -mFloatingView.getHeight()/2;

					//Update the layout with new X & Y coordinate
					params.x = X;
					params.y = Y;
					// The overlay is moved at once on every move event.
					mWindowManager.updateViewLayout(mFloatingView, params);
					return true;
				}
				// Other touch actions are not consumed.
				return false;
			}
		});
	}

	/**
	 * Detect if the floating view is collapsed or expanded.
	 *
	 * @return true if the floating view is collapsed.
	 */
	private boolean isViewCollapsed() {
		// A missing view counts as collapsed.
		return mFloatingView == null || mFloatingView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only an overlay that was actually attached is removed, since addView may have failed in
		// onCreate.
		if (mFloatingView != null && mFloatingView.getParent() != null)
			mWindowManager.removeView(mFloatingView);
	}


	/**
	 * Shows the activity description, or a fallback text when the activity is not found. The
	 * travel/work badge is shown only when the company travel flag is on.
	 */
	private void scriviInfo() {
		DatabaseHandler db = new DatabaseHandler(this);
		ContentValues c = db.getRecord("select Descrizione from Attivita where idAttivita = "+idAttivita);
		if(c!=null){
			txtDescrizione.setText(c.getAsString("Descrizione"));
		}
		else{
			txtDescrizione.setText(R.string.nessuna_descrizione);
		}
		db.close();
		if(start_stop_viaggio){
			mFloatingView.findViewById(R.id.img_layout_start_stop).setVisibility(View.VISIBLE);
			ImageView img = (ImageView)mFloatingView.findViewById(R.id.img_tipo_start_stop);
			if(viaggio){
				img.setImageResource(R.drawable.airplane);
			}else{
				img.setImageResource(R.drawable.work);
			}
		}
	}
	
	/**
	 * Closes this activity through Utility first, so the master check below counts children with
	 * this one already closed.
	 */
	private void chiudiAttivita(DatabaseHandler dataBase){
		Utility.chiudiAttivita(dataBase, idAttivita);
		_controllaChiusuraMaster(dataBase);
	}
	private void _controllaChiusuraMaster(DatabaseHandler dataBase) {
		//verifico se devo chiudere anche il master
		if(idAttivitaMaster==0)
			return;
		
		// Counts the master's children with Conclusa=0. Zero makes the master concluded with state
		// "H" and an evasion date; otherwise it is reopened as "A" with no date. Either way it is
		// flagged for sync.
		ContentValues r = dataBase.getRecord("Select count(*) as aperte from Attivita where idAttivitaMaster="+idAttivitaMaster+" and Conclusa=0");
		ContentValues riga = new ContentValues();
		
			riga.put("daSincronizzare", 1);
			riga.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
			riga.put("idOperatore", Sessione.getidContatto());
			if(r!=null && r.getAsInteger("aperte")==0){
				riga.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
				riga.put("Conclusa", "1");
				riga.put("statoAttivita", "H");
			}else{
				riga.putNull("dataEvasione");
				riga.put("Conclusa", "0");
				riga.put("statoAttivita", "A");
			}
			// The update is issued through the handle that getReadableDatabase returns, filtered
			// on the master id.
			dataBase.getReadableDatabase().update( "Attivita", riga, " idAttivita="+idAttivitaMaster, null);
		
		
	}

}
