/*
 * Builds the main menu of the app, decides which feature tiles the current user sees, and routes
 * each tile tap to its screen or dialog. onCreate and onResume read session values, shared
 * preferences and the local database, set each tile's visibility, then call refreshGridView so
 * hidden tiles are dropped from the grid. The onCreate and onResume checks run before
 * refreshGridView because it only acts on tiles already marked GONE. A hidden barcode field takes
 * scanner input either through a polling thread started by text changes or through an Enter key
 * listener, and both paths end in gestisciLetturaCodiceABarre. Results of launched screens come
 * back through onActivityResult, keyed by the request codes declared here.
 */
package app.outlink.gol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Handles key events itself as a View.OnKeyListener, which onResume attaches to the barcode field
 * when the barcode-reader preference is on.
 */
public class MenuActivity extends GOLActivity implements View.OnKeyListener{

	/**
	 * Static, so the last license code read by controllaLicenza is shared by every instance and
	 * kept between calls; it is only overwritten when the database returns a non-null value.
	 */
	public static String tipoLicenza = "";
	TextView notifica;
	/**
	 * Launch intents built once in onCreate and reused by the tile handlers; extras put on
	 * myIntentAttivita stay on it for later launches.
	 */
	Intent myIntentAttivita;
	Intent myIntentRapportini;
	Intent myIntentClienti;
	Intent myIntentVewbView;
	Intent myIntentOccupazione;
	Intent myIntentPlanner;
	Intent myIntentProduzione;
	Intent myIntentDocumentale;
	DatabaseHandler myDatabaseHandler;

	LinearLayout planner = null;
	LinearLayout linearAssistenza = null;
	LinearLayout linearMagazzino = null;
	TextView textViewNotificaRapportini = null;
	LinearLayout linearProduzione = null;
	LinearLayout linearActivity = null;
	LinearLayout linearRapportini = null;
	LinearLayout linearNote = null;
	LinearLayout linearQr = null;
	LinearLayout linearAnagrafica = null;
	LinearLayout linearDocumentale = null;
	LinearLayout linearRicercaSoggetto = null;
	LinearLayout linearRapportinoFornitore = null;
	LinearLayout linearAttivitaVeloce = null;
	LinearLayout linearRichiesteAssenze = null;

	/**
	 * Hidden input that receives barcode scanner text; read both by the polling thread and by
	 * onKey on Enter.
	 */
	private EditText editTextBarcode = null;
	/**
	 * Polling thread started by the barcode TextWatcher; stopped in onResume, onPause and
	 * onDestroy, so at most one is held at a time.
	 */
	private Thread t1 = null;

	/**
	 * Quick-activity templates loaded once in onCreate, and only when activity creation is
	 * enabled; stays null otherwise, which attivitaVeloce checks.
	 */
	private ArrayList<ContentValues> listaAttVeloci = null;

	/**
	 * Cached result of Utility.isManutenzione, read by apriAttivitaVeloce to pick which screen
	 * opens.
	 */
	private boolean isManutenzione = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		// inSviluppo returns false, so this block does not run.
		if (inSviluppo()) {
			Toast toast = Toast.makeText(this, R.string.avviso_sviluppatori, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		}
		myIntentAttivita = new Intent(this, AttivitaActivity.class);
		myIntentRapportini = new Intent(this, RapportiniActivity.class);
		myIntentClienti = new Intent(this, ClientiActivity.class);
		myIntentVewbView = new Intent(this, WebViewActivity.class);
		myIntentOccupazione = new Intent(this, OccupazioneOperatoriActivity.class);
		myIntentPlanner = new Intent(this, PlannerActivity.class);
		myIntentProduzione = new Intent(this, ProduzioneActivity.class);
		myIntentDocumentale = new Intent(this, ClientiDocumentale.class);
		notifica = (TextView) this.findViewById(R.id.textViewNotifica);
		planner = (LinearLayout) this.findViewById(R.id.contenitorePlanner);
		linearAssistenza = (LinearLayout) this.findViewById(R.id.linearAssistenza);
		linearMagazzino = (LinearLayout) this.findViewById(R.id.linearMagazzino);
		linearProduzione = (LinearLayout) this.findViewById(R.id.linearProduzione);
		linearActivity = (LinearLayout) this.findViewById(R.id.linearActivity);
		linearRapportini = (LinearLayout) this.findViewById(R.id.linearRapportini);
		linearNote = (LinearLayout) this.findViewById(R.id.linearNote);
		linearQr = (LinearLayout) this.findViewById(R.id.linearQr);
		linearAnagrafica = (LinearLayout) this.findViewById(R.id.linearAnagrafica);
		linearDocumentale = (LinearLayout) this.findViewById(R.id.linearDocumentale);
		linearRicercaSoggetto = (LinearLayout) this.findViewById(R.id.linearRicercaSoggetto);
		linearRapportinoFornitore = (LinearLayout) this.findViewById(R.id.linearRapportinoFornitore);
		linearAttivitaVeloce = (LinearLayout) this.findViewById(R.id.linearAttivitaVeloce);
		linearRichiesteAssenze = (LinearLayout) findViewById(R.id.linearRichiesteAssenze);

		textViewNotificaRapportini = (TextView) findViewById(R.id.textViewNotificaRapportini);

		editTextBarcode = findViewById(R.id.editTextBarcode);

		// The assistance tile starts hidden; nothing in this class shows it again.
		linearAssistenza.setVisibility(View.GONE);
		
		// The document tile is kept only for one specific company setting, and the absence-request
		// tile only for another; both comparisons run against the same session value.
		if(!Sessione.getAppSettingsDitta().equals("VPS"))
			linearDocumentale.setVisibility(View.GONE);

		if(Sessione.getAppSettingsDitta().equalsIgnoreCase("Menu"))
			linearRichiesteAssenze.setVisibility(View.VISIBLE);
		else
			linearRichiesteAssenze.setVisibility(View.GONE);

		// Each controllaAbilitazione method both shows and hides its tile, so it has to run before
		// checkUtenteDocumentaleVPS, which may then hide them again.
		controllaAbilitazioneMagazzino();
		controllaRegistrazione();
		controllaAbilitazioneProduzione();
		Utility.controllaAggiornamentiPlayStore(this, true, false);

		//prendo l'idContatto se non lo abbiamo
		if(Sessione.getidContatto() == 1)
		{
			// An idContatto of 1 is treated as not yet known, so the contact id is looked up from
			// the mail address saved in preferences; single quotes are doubled so the address
			// stays inside the SQL string literal.
			try(DatabaseHandler db = new DatabaseHandler(this))
			{
				SharedPreferences prefs = getSharedPreferences("GOL", Context.MODE_PRIVATE);
				ContentValues cv = db.getRecord("select idContatto from Contatti where Mail = '"+prefs.getString("mail", "").replace("'", "''")+"'");
				if(cv != null && cv.get("idContatto") != null)
					Sessione.setIdContatto(cv.getAsInteger("idContatto"));
			}
		}
		
		// A maintenance profile swaps the notes tile for the supplier-report tile.
		isManutenzione = Utility.isManutenzione(this);
		
		if(isManutenzione){
			linearRapportinoFornitore.setVisibility(View.VISIBLE);
			linearNote.setVisibility(View.GONE);
		}

		try(DatabaseHandler db = new DatabaseHandler(this))
		{
			if(Utility.isAbilitatoCreazioneAttivita(db)) {
				// The quick-activity tile appears only when at least one template row exists; an
				// empty or null result leaves it as the layout set it.
				listaAttVeloci = db.eseguiQuery("select idAttVelociDaApp, nome from AttVelociDaApp order by nome");
				if (listaAttVeloci != null && listaAttVeloci.size() > 0)
					linearAttivitaVeloce.setVisibility(View.VISIBLE);
			}
		}
		// Runs after every other visibility rule so that a documents-only user ends up seeing only
		// the document tile.
		checkUtenteDocumentaleVPS();
		refreshGridView();

		// The change log opens when no version code is saved yet (the default is 0) or when the
		// installed code is higher than the saved one; the new code is saved right away, so it
		// opens once per upgrade.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences sp = this.getSharedPreferences("GOL", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		int savedVersionCode = sp.getInt("versionCode",0);

		if(savedVersionCode == 0 || versionCode > savedVersionCode){
			startActivity(new Intent(this, ChangeLog.class));
			editor.putInt("versionCode",versionCode);
			editor.apply();
		}

		// Nasconde la tastiera all'avvio del menu
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// A caller can ask for an immediate sync by passing lanciaSincro as true.
		if(getIntent().getBooleanExtra("lanciaSincro", false))
			Utility.eseguiSincro(this);

		// Scanners that type into the field trigger this watcher; polling stands in for an Enter
		// key that may never arrive.
		editTextBarcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Clearing the field fires this callback with empty text; that case is ignored so
				// it neither starts nor stops the poller.
				if(s.toString().length() <= 0)
					return;
				// Non-empty changes toggle the poller: the first one starts it, the next one
				// interrupts and drops it, and a third would start a new one.
				if(t1 == null)
				{
					t1 = new Thread() {
						public void run() {
							try {
								// Every 100 ms the current field text is trimmed and passed to
								// gestisciLetturaCodiceABarre on the UI thread, because the
								// handler starts activities; the loop ends when the thread is
								// interrupted.
								while (!isInterrupted()) {
									Thread.sleep(100);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											String codiceBarre = s.toString().trim();
											gestisciLetturaCodiceABarre(codiceBarre);
										}
									});
								}
							} catch (InterruptedException e) {
							}
						}
					};

					t1.start();
				}
				else
				{
					// Interrupting either ends the sleep with InterruptedException or ends the
					// while check; in both cases the thread finishes quietly.
					t1.interrupt();
					t1 = null;
				}

			}
		});

	}

	/**
	 * For documents-only sessions, hides every feature tile and forces the document tile visible,
	 * overriding earlier rules; other sessions are left untouched.
	 */
	private void checkUtenteDocumentaleVPS(){
		if(Sessione.getSoloDocumentale() == 1)
		{
			linearAssistenza.setVisibility(View.GONE);
			linearMagazzino.setVisibility(View.GONE);
			linearProduzione.setVisibility(View.GONE);
			linearActivity.setVisibility(View.GONE);
			linearRapportini.setVisibility(View.GONE);
			planner.setVisibility(View.GONE);
			linearNote.setVisibility(View.GONE);
			linearAnagrafica.setVisibility(View.GONE);
			linearDocumentale.setVisibility(View.VISIBLE);
			linearRicercaSoggetto.setVisibility(View.GONE);
			linearRapportinoFornitore.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes every grid child whose visibility is GONE. Ids are collected first and removed
	 * afterwards, because removing inside the index loop would shift later children down and skip
	 * some. A removed tile stays out of the grid for this activity instance, even if a later call
	 * sets it VISIBLE.
	 */
	@SuppressLint("NewApi")
    private void refreshGridView() {
		// Errors while reading or removing a child are swallowed, so one bad child does not stop
		// the rest.
		GridLayout layout = (GridLayout) findViewById(R.id.GridLayout1);
		ArrayList<Integer> viewsInvisibili = new ArrayList<>();
		for(int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if(child.getVisibility() == View.GONE)
				try{ viewsInvisibili.add(layout.getChildAt(i).getId()); }catch (Exception e){ }
		}

		for (int i = 0; i < viewsInvisibili.size(); i++)
			try{ layout.removeView(layout.findViewById(viewsInvisibili.get(i))); }catch (Exception e){ }

	}

	/**
	 * A StartStop row with a start time and no stop time means a time recording is still running;
	 * the session flag is set and the options menu is rebuilt.
	 */
	private void controllaRegistrazione() {
		DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
		ContentValues myContentValue = myDatabaseHandler.getRecord("select idAttivita from StartStop where oraStart is not null and oraStop is null");
		myDatabaseHandler.close();
		if(myContentValue != null){
			Sessione.setRegistrazione(1);
			invalidateOptionsMenu();
		}
		
	}
	
	/**
	 * Runs on each return to the menu, so badges, the license-driven planner tile and the
	 * documents-only rule are applied again against the current data.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = getSharedPreferences("GOL", Context.MODE_PRIVATE);
		boolean usaLettoreDiBarcode = prefs.getBoolean("usaLettoreBarcodeDefault", false);

		// With the barcode-reader preference on, any poller left from before is stopped and the
		// field is cleared and focused, so the next scan starts from empty text; Enter is then
		// handled through onKey.
		if(usaLettoreDiBarcode) {
			if(t1 != null) {
				t1.interrupt();
				t1 = null;
			}

			editTextBarcode.setText("");
			editTextBarcode.requestFocus();
			editTextBarcode.setOnKeyListener(this);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		visualizzaNotifiche();
		controllaLicenza();
		checkUtenteDocumentaleVPS();
		refreshGridView();
	}


	
	/**
	 * Stops the barcode poller so that it does not keep posting work while the menu is not in the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if(t1 != null) {
			t1.interrupt();
			t1 = null;
		}
	}

	/**
	 * Also stops the poller here, in case the activity is destroyed while a thread is still set.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(t1 != null){
			t1.interrupt();
			t1 = null;
		}

	}
	
	/**
	 * Checks for updates at most once a day, using the date saved in preferences under
	 * DATA_VERIFICA_AGGIORNAMERNTI; nothing in this class calls it.
	 */
	private void controllaAggiornamenti(){
		
		// A missing saved date falls back to the default string, which is older than today, so a
		// check is due.
		long dUltimoCheck = Utility.dataToNumber( this.getSharedPreferences("GOL", Context.MODE_PRIVATE).getString("DATA_VERIFICA_AGGIORNAMERNTI", "01/01/1970"));
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		long dNow = Utility.dataToNumber(now);
		// A saved date later than today is pulled back to yesterday at midnight, so the dNow >
		// dUltimoCheck test below passes and a check still happens today.
		if(dUltimoCheck > dNow){
			Calendar ieri = Calendar.getInstance();
			ieri.add(Calendar.DAY_OF_MONTH, -1);
			ieri.set(Calendar.HOUR_OF_DAY, 0);
			ieri.set(Calendar.MINUTE, 0);
			ieri.set(Calendar.SECOND, 0);
			dUltimoCheck = Utility.dataToNumber(ieri);
		}
		
		// Runs only when a check is due and the device is online; the saved date is moved forward
		// in onPostExecute whatever the result.
		if(dNow > dUltimoCheck && Utility.isOnline(this)){
			
			new AsyncTask<Void, Integer, String>(){
				protected String doInBackground(Void... params) {
					

					return "NO";
				}
				
				protected void onPostExecute(String result) {
					SharedPreferences prefs = getSharedPreferences("GOL", Context.MODE_PRIVATE);
					SharedPreferences.Editor myEditor = prefs.edit();
					myEditor.putString("DATA_VERIFICA_AGGIORNAMERNTI", Utility.dataToString(Calendar.getInstance()));
					myEditor.apply();
					// Any result other than NO is parsed as a store version code; the update
					// dialog opens only when that code is higher than the installed one, and
					// Aggiorna starts Utility.aggiornaApp.
					if(!result.trim().equals("NO")){
						int versionCode = 0;
						try {
							versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
							int versionPlayStore = Integer.parseInt(result);
							if (versionPlayStore > versionCode) {
								Utility.mostraConfermaDialog(MenuActivity.this, "", MenuActivity.this.getString(R.string.messaggio_aggiornamneto), MenuActivity.this.getString(R.string.aggiorna), MenuActivity.this.getString(R.string.no_grazie), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														if (which == DialogInterface.BUTTON_POSITIVE) {
															Utility.aggiornaApp(MenuActivity.this);
														}
													}
												}
								);
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
					super.onPostExecute(result);
				}
			}.execute();
		
		}
		
	}
	
	/**
	 * Refreshes two badges: the activity badge, from preference counters, and the report badge,
	 * from a count of unsent reports in the database.
	 */
	public void visualizzaNotifiche(){		
		//notifiche attivita aperte nel web
		SharedPreferences prefs=getSharedPreferences("GOL", Context.MODE_PRIVATE);  
		// String.matches needs the whole value to equal 0, so any other count shows the badge;
		// counts above 9 are shown as 9+ (12 gives 9+, 3 gives 3).
		if(!prefs.getString("nuovaAttivita", "0").matches("0")){
			//e' arrivata una notifica di una nuova attivita'
		    notifica.setVisibility(View.VISIBLE);
		    //string.matches(regex) controlla se la stringa rispetta l'espressione regex
		    if(Integer.parseInt(prefs.getString("nuovaAttivita", "0"))>9){
		    	notifica.setText("9+");
		    }else{
				notifica.setText(prefs.getString("nuovaAttivita", "0"));
			}
		}else if(!prefs.getString("annotazioniModificate", "0").matches("0")){
			//sono state modificate delle attivita quindi mostro la notifica senza alcun numero
			notifica.setVisibility(View.VISIBLE);
			// Edited notes with no new activities show the badge with no number.
			notifica.setText("");
		}else{
			notifica.setVisibility(View.INVISIBLE);
		}


		//notifiche rapportini da inviare
		DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
		boolean ok = false;
		try{
			// Counts each distinct report that has a negative id or any detail row flagged
			// daSincronizzare, so a report with three flagged details counts once.
			ContentValues myContentValues = myDatabaseHandler.getRecord("SELECT COUNT(*) AS rappDaSinc FROM (SELECT Rapportini.idRapportino FROM Rapportini left join RapportiniDettaglio on RapportiniDettaglio.idRapportino = Rapportini.idRapportino WHERE Rapportini.idRapportino < 0 OR RapportiniDettaglio.daSincronizzare = 1 GROUP BY Rapportini.idRapportino)");
			if(myContentValues.get("rappDaSinc") != null) {
				int rappDaInviare = myContentValues.getAsInteger("rappDaSinc");
				if(rappDaInviare > 0){
					// Same cap as the activity badge: 15 unsent reports show 9+.
					if(rappDaInviare > 9){
						textViewNotificaRapportini.setText("9+");
					} else{
						textViewNotificaRapportini.setText(Integer.toString(rappDaInviare));
					}
					ok = true;
				}
			}
		}
		catch (Exception e) {
			ok = false;
		}
		finally {
			myDatabaseHandler.close();
		}

		// Any exception, a null count or a count of 0 leaves ok false and hides the report badge;
		// the handler is closed in finally in every case.
		if(ok)
			textViewNotificaRapportini.setVisibility(View.VISIBLE);
		else
			textViewNotificaRapportini.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Sync tile handler; always starts with the company-specific checks.
	 */
	public void sincronizza(View view) {
		_sincronizza(false);
	}

	/**
	 * avvisiControllati is true only on the recursive call after the user accepts the loan-items
	 * warning, which skips the company-specific checks on the second pass.
	 */
	private void _sincronizza(boolean avvisiControllati){
		Utility.controllATipoUtenzaServer(MenuActivity.this);
		// For one specific company setting, a failed check-in/check-out time test blocks sync with
		// no way past it, while the loan-items test only asks for confirmation.
		if(Sessione.getAppSettingsDitta().equals("Ferruzzi") && !avvisiControllati)
		{
			if(!Utility.checkOraIngressoUscitaRapportini(this)){
				Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.alert_oraingresso_uscita_rapportini_sincronizzazione), MenuActivity.this, getString(R.string.ok));
				return;
			}
			else if(!Utility.checkUtilizzoArticoloComodatoRappInst_Ferruzzi(this)){
				Utility.mostraConfermaDialog(MenuActivity.this, getString(R.string.attenzione), getString(R.string.alert_articoli_comodato_rapportini_sincronizzazione), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE)
							_sincronizza(true);
					}
				});
				return;
			}
		}

		// When the start/stop time check fails, one company setting only shows a warning and does
		// not sync; every other setting lets the user confirm and sync anyway.
		if(!Utility.checkStartStopTimeSync(this)) {

			if(Sessione.getAppSettingsDitta().equals("BMB"))
				Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.alert_tempo_start_stop_sincronizzazione), MenuActivity.this, getString(R.string.ok));
			else
				Utility.mostraConfermaDialog(MenuActivity.this, getString(R.string.attenzione), getString(R.string.alert_tempo_start_stop_continuare), getString(R.string.si), getString(R.string.no), (dialog, which) -> {
					if(which == DialogInterface.BUTTON_POSITIVE)
						new SincronizzatoreAttivita(this, true).execute();
				});
		}
		else
			new SincronizzatoreAttivita(this, true).execute();

	}
	
	/**
	 * Both notification counters are reset before the activity list opens, but the badge itself is
	 * not refreshed here, so its visibility still reflects the state before the reset and tells
	 * the list whether to show new items.
	 */
	public void attivita(View view) {
		SharedPreferences prefs = getSharedPreferences("GOL", Context.MODE_PRIVATE);
		SharedPreferences.Editor myEditor = prefs.edit();
		myEditor.putString("nuovaAttivita", "0");
		myEditor.putString("annotazioniModificate", "0");
		myEditor.apply();
		if(notifica.getVisibility() == View.VISIBLE){
			myIntentAttivita.putExtra("VEDINUOVE", "SI");
		}else{
			myIntentAttivita.putExtra("VEDINUOVE", "NO");
		}
		startActivity(myIntentAttivita);
	}

	public void produzione(View view) {
		startActivity(myIntentProduzione);
	}
	
	public void rapportini(View view) {
		startActivity(myIntentRapportini);
	}
	
	public void occupazioneOperatori(View view) {
		startActivity(myIntentOccupazione);
	}
	
	public void clienti(View view) {
		startActivity(myIntentClienti);
	}
	
	public void webView(View view) {
		startActivity(myIntentVewbView);
	}

	public void apriPlanner(View view) {
		startActivity(myIntentPlanner);
	}

	public void documentale(View view){
		startActivity(myIntentDocumentale);
	}
	
	/**
	 * Reads the license type of the session company into the static tipoLicenza and shows the
	 * planner tile only for the codes IPL, PRM and NTB.
	 */
	public void controllaLicenza(){

		DatabaseHandler db = new DatabaseHandler(this);
		ContentValues cv = db.getRecord("SELECT tipoLicenza FROM Ditte WHERE idDitta = "+Sessione.getIdDitta());

		if(cv != null) {
			if(cv.get("tipoLicenza") != null)
				tipoLicenza = cv.getAsString("tipoLicenza");
		}
		db.close();
		
		// The operator-occupancy button is hidden on every call, whatever the license type.
		Button buttonOccupazione  = (Button) findViewById(R.id.buttonOccupazione);
		buttonOccupazione.setVisibility(View.GONE);
		if(tipoLicenza.equals("IPL") || tipoLicenza.equals("PRM") || tipoLicenza.equals("NTB")){
			planner.setVisibility(View.VISIBLE);
		}else{
			planner.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Runs a profile query and discards the result; nothing in this class calls it.
	 */
	private void controllaTipoUtenza(){
		DatabaseHandler db = new DatabaseHandler(this);
		db.getRecord("select AbilitatoSalvataggioPuntiAccesso from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = "+Sessione.getidContatto());
		db.close();
	}
	
	/**
	 * COALESCE turns a null flag into 0, so only a stored 1 for the PROD section shows the tile;
	 * no row or an empty row hides it.
	 */
	private void controllaAbilitazioneProduzione(){
		DatabaseHandler db = new DatabaseHandler(this);
		ContentValues cv = db.getRecord("select COALESCE(SezioneAbilitata, 0) AS abilitato from SezioniOpzionali WHERE CodiceSezione = 'PROD'");
		
		if(cv != null && cv.size() > 0){
			if(cv.getAsInteger("abilitato") == 1)
				linearProduzione.setVisibility(View.VISIBLE);
			else
				linearProduzione.setVisibility(View.GONE);
		}
		else
		{
			linearProduzione.setVisibility(View.GONE);
		}
		
		db.close();
	}
	
	/**
	 * Shows the warehouse tile only when the profile of the current contact has
	 * AbilitatoSezioneMagazzino equal to 1; no row, a null value or any other value hides it.
	 */
	private void controllaAbilitazioneMagazzino(){
		DatabaseHandler db = new DatabaseHandler(this);
		ContentValues cv = db.getRecord("select AbilitatoSezioneMagazzino from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = "+Sessione.getidContatto());

		if(cv != null){
			if(cv.get("AbilitatoSezioneMagazzino") != null){
				if(cv.getAsInteger("AbilitatoSezioneMagazzino") == 1)
					linearMagazzino.setVisibility(View.VISIBLE);
				else
					linearMagazzino.setVisibility(View.GONE);
			}
			else
				linearMagazzino.setVisibility(View.GONE);
		}
		else
			linearMagazzino.setVisibility(View.GONE);
		
		db.close();
	}
	
	public void scriviNota(View view) {

		startActivity(new Intent(this, selezionaClienteNotaPopUp.class));
	}
	
	/**
	 * The option list depends on the maintenance profile, so the same index means different
	 * things: in maintenance index 2 is stock status, otherwise index 2 is picking for processing
	 * and the list has five entries.
	 */
	public void prelievoMagazzino(View view) {
		final String[] voci = Utility.isManutenzione(this) ? new String[]{getString(R.string.prelievo_per_rapportino), getString(R.string.trasferimento), getString(R.string.situazione_magazzino_articoli)} : new String[]{getString(R.string.prelievo_materiale_per_cantiere), getString(R.string.trasferimento), getString(R.string.prelievo_materiale_per_lavorazione), getString(R.string.reso_da_cantiere), getString(R.string.situazione_magazzino_articoli)};

		Utility.mostraSelezioneDialog(getString(R.string.gestione_magazzino), voci, this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 opens picking with the per cantiere type in both profiles, even though
				// the maintenance label speaks of picking for a report.
				if(which == 0) {
					Intent myInsert = new Intent(MenuActivity.this, PrelievoMateriale.class);
					myInsert.putExtra("tipoPrelievo", "per cantiere");
					startActivity(myInsert);
				} else if(which == 1){
					Intent myInsert = new Intent(MenuActivity.this, TrasferimentoMateriale.class);
					startActivity(myInsert);
				} else if(which == 2){
					if (Utility.isManutenzione(MenuActivity.this)) {
						Intent myInsert = new Intent(MenuActivity.this, SituazioneMagazzinoArticoli.class);
						startActivity(myInsert);
					} else {
						Intent myInsert = new Intent(MenuActivity.this, PrelievoMateriale.class);
						myInsert.putExtra("tipoPrelievo", "per lavorazione");
						startActivity(myInsert);
					}
				} else if(which == 3){
					Intent myInsert = new Intent(MenuActivity.this, ResoCantiere.class);
					// Only the return-from-site screen is started for a result, so a success toast
					// can be shown when it comes back.
					startActivityForResult (myInsert, REQUEST_CODE_RESO_CANTIERE);
				} else if(which == 4){
					Intent myInsert = new Intent(MenuActivity.this, SituazioneMagazzinoArticoli.class);
					startActivity(myInsert);
				}
			}
		});

	}
	
	/**
	 * Request codes for onActivityResult; code 1, used for barcode scans, is written as a literal
	 * elsewhere.
	 */
	private static final int REQUEST_CODE_RESO_CANTIERE = 2;
	private static final int REQUEST_CODE_STATO_SOGGETTO = 3;
	private static final int REQUEST_CODE_RAPP_FORNITORE = 4;
	private static final int REQUEST_CODE_INS_RAPIDO = 5;

	public void richiediAssistenza(View view) {
		Intent myInsert = new Intent(MenuActivity.this, RichiediAssistenza.class);
		startActivity(myInsert);
		
	}
	
	/**
	 * Only RESULT_OK results are handled; cancelled screens change nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			   // Scan result: the azione extra (default 1) chooses whether the code filters
			   // activities (1) or opens a subject (2); an empty code does nothing.
			   if (requestCode == 1) {
			        // Handle scan intent
				   String barcode = data.getStringExtra("SCAN_RESULT");
				   if(!barcode.equals("")){
					   int codiceRicerca = data.getIntExtra("azione", 1);
					   if(codiceRicerca == 1) {
						   Intent intentApri = new Intent(this, AttivitaActivity.class);
						   intentApri.putExtra("filtroQR", barcode);
						   startActivity(intentApri);
					   }else if(codiceRicerca == 2) {
						   apriStatoSoggetto(barcode);
					   }
				   }
					   
			    } else if(requestCode == REQUEST_CODE_RESO_CANTIERE){
			    	Toast.makeText(this, R.string.operazione_terminata_correttamente, Toast.LENGTH_LONG).show();
			    }
				else if(requestCode == REQUEST_CODE_RAPP_FORNITORE){
					Toast.makeText(this, getString(R.string.operazione_terminata_correttamente), Toast.LENGTH_LONG).show();
				}
				else if(requestCode == REQUEST_CODE_INS_RAPIDO){
					// After a quick-activity insert, the activity list opens with VEDINUOVE set to
					// SI on the shared intent, which stays set for later launches until attivita
					// overwrites it.
					Toast.makeText(this, R.string.attivita_inserita, Toast.LENGTH_SHORT).show();
					myIntentAttivita.putExtra("VEDINUOVE", "SI");
					startActivity(myIntentAttivita);
				}

		   }
	}
	
	
	/**
	 * Without camera permission this only asks for it with request code 1, and no scan starts on
	 * this tap; the user has to tap again after granting.
	 */
	@SuppressLint("NewApi")
	public void leggiCodice(View view) {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
		        Manifest.permission.CAMERA);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, 1);

		}
		else {
			// The scan action comes from the company row; with no row or a null value it stays 1,
			// which means activity search.
			int azioneRicerca = 1;
			try (DatabaseHandler myDatabaseHandler = new DatabaseHandler(this)) {
				ContentValues myContentValue = myDatabaseHandler.getRecord("select azioneSuRicercaQRCodeAPP from Ditte where idDitta = " + Sessione.getIdDitta());
				if (myContentValue != null && myContentValue.get("azioneSuRicercaQRCodeAPP") != null)
					azioneRicerca = myContentValue.getAsInteger("azioneSuRicercaQRCodeAPP");
			}

			// One specific company setting always scans for subject search, whatever the stored
			// action.
			if (Sessione.getAppSettingsDitta().equals("VPS")){

				Intent intent = Utility.getIntentBarcodeActivity(this);
				intent.putExtra("azione", 2);
				startActivityForResult(intent, 1);
			}
			else if (azioneRicerca == 0) {
				// A stored action of 0 lets the user choose, and the chosen index plus 1 becomes
				// the azione extra: index 0 gives activities (1), index 1 gives subjects (2).
				final String[] voci = new String[]{getString(R.string.ricerca_attivita), getString(R.string.ricerca_soggetto)};
				Utility.mostraSelezioneDialog(getString(R.string.qr_code), voci, this, (dialog, which) -> {
					Intent intent = Utility.getIntentBarcodeActivity(this);
					intent.putExtra("azione", which + 1);
					startActivityForResult(intent, 1);
				});
			}
			else {
				Intent intent = Utility.getIntentBarcodeActivity(this);
				intent.putExtra("azione", azioneRicerca);
				startActivityForResult(intent, 1);
			}
		}
	}
		
	/**
	 * Asks for a barcode, text id or serial number and passes it to apriStatoSoggetto.
	 */
	public void ricercaSoggetto(View view) {
		final EditText input = new EditText(this);
		input.setHint(getString(R.string.barcode).toLowerCase()+", "+getString(R.string.id_testuale).toLowerCase()+", "+getString(R.string.matricola).toLowerCase());
		// The OK button is created with a null listener and rewired in setOnShowListener, because
		// the default button handler would close the dialog even when the input is empty.
		AlertDialog dialog = new AlertDialog.Builder(this).setView(input).setTitle(getString(R.string.ricerca_soggetto)).setPositiveButton("OK", null).setNegativeButton(getString(R.string.annulla), (dialogInterface, i) -> dialogInterface.cancel()).create();
		dialog.setOnShowListener(dialog1 -> {
			Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// Empty input shows a toast and keeps the dialog open; otherwise the search runs and
			// the dialog closes.
			b.setOnClickListener(view1 -> {
				String termine_ricerca = input.getText().toString();
				if(termine_ricerca.equals(""))
					Toast.makeText(this, getString(R.string.inserire_termine_ricerca), Toast.LENGTH_LONG).show();
				else {
					apriStatoSoggetto(termine_ricerca);
					dialog.dismiss();
				}
			});
		});
		dialog.show();
	}

	/**
	 * Finds subjects whose barcode, text id or serial number matches the search term, ignoring
	 * case, and skips subjects with stato E. One match opens its status screen directly; several
	 * open a picker; none shows a no-results dialog.
	 */
	private void apriStatoSoggetto(String ricerca) {
		// The term is lowercased here and the columns are lowercased in SQL, so Ab12 and aB12 find
		// the same rows.
		ricerca = ricerca.toLowerCase();
		try (DatabaseHandler myDatabaseHandler = new DatabaseHandler(this)) {
			// The term is passed as bound parameters for all three placeholders rather than joined
			// into the SQL string.
			ArrayList<ContentValues> myRows = myDatabaseHandler.eseguiQuery("select ScadenziarioSoggetti.idSoggetto, ScadenziarioSoggetti.nome, ScadenziarioSoggetti.nomeCompleto from ScadenziarioSoggetti left join AssMatricolaProdotto on ScadenziarioSoggetti.idSoggetto = AssMatricolaProdotto.idSoggetto where coalesce(ScadenziarioSoggetti.stato, '') <> 'E' and (lower(ScadenziarioSoggetti.barcode) = ? or lower(ScadenziarioSoggetti.idTestuale) = ? or lower(AssMatricolaProdotto.matricola) = ?)", new String[]{ricerca, ricerca, ricerca});
			if (myRows != null && myRows.size() != 0) {
				if (myRows.size() == 1) {
					Intent idIntent = new Intent(this, StatoSoggettoActivity.class);
					idIntent.putExtra("idSoggetto", myRows.get(0).getAsInteger("idSoggetto"));
					startActivityForResult(idIntent, REQUEST_CODE_STATO_SOGGETTO);
				} else {

					// Rows with no full name get one built by Utility.generaNome, so the sort and
					// the picker labels have text to use.
					for (ContentValues row : myRows)
						if (row.getAsString("nomeCompleto") == null || row.getAsString("nomeCompleto").equals(""))
							row.put("nomeCompleto", Utility.generaNome(row.getAsInteger("idSoggetto"), row.getAsString("nome"), myDatabaseHandler));

					// The picker labels are built from the sorted list, so the index the user
					// picks points at the matching row in myRows.
					Collections.sort(myRows, (o1, o2) -> o1.getAsString("nomeCompleto").compareTo(o2.getAsString("nomeCompleto")));

					String[] voci = new String[myRows.size()];

					for (int i = 0; i < myRows.size(); i++)
						voci[i] = myRows.get(i).getAsString("nomeCompleto");

					Utility.mostraSelezioneDialog(getString(R.string.seleziona_soggetto), voci, this, (dialog, i) -> {
						Intent idIntent = new Intent(this, StatoSoggettoActivity.class);
						idIntent.putExtra("idSoggetto", myRows.get(i).getAsInteger("idSoggetto"));
						startActivityForResult(idIntent, REQUEST_CODE_STATO_SOGGETTO);
					});
				}
			} else
				Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.ricerca_senza_risultati), this, getString(R.string.ok));
		}
	}

	/**
	 * Started for a result, so a success toast shows when the supplier report is saved.
	 */
	public void rapportinoFornitore(View view){
		Intent intent = new Intent(this, NuovoRapportinoFornitoreActivity.class);
		startActivityForResult(intent, REQUEST_CODE_RAPP_FORNITORE);
	}

	/**
	 * Only the text Log.Out does anything: it returns to the login screen with
	 * FLAG_ACTIVITY_CLEAR_TOP and marks that the request came from a code; any other code is
	 * ignored.
	 */
	private void gestisciLetturaCodiceABarre(String codBarre){
		if(codBarre.equals("Log.Out")){
			Intent myIntent = new Intent(this, LoginActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.putExtra("daQrCode", true);

			startActivity(myIntent);

		}
	}

	/**
	 * Every event other than ACTION_DOWN returns true, so key-up events are consumed and never
	 * reach other handlers.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event){
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return true;
		// Enter in the barcode field hands the trimmed text to the barcode handler; the text is
		// not cleared here.
		if(keyCode == KeyEvent.KEYCODE_ENTER && v.getId() == editTextBarcode.getId()){
			String fromTextField = editTextBarcode.getText().toString().trim();
			gestisciLetturaCodiceABarre(fromTextField);
		}

		// Back closes the menu on key down.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		// Returning false lets handled key-down events continue to the default handling.
		return false;
	}

	/**
	 * Tile for quick activities; with exactly one template it opens it directly, with more it
	 * shows a picker by name in the query's name order.
	 */
	public void attivitaVeloce(View view)
	{
		if(listaAttVeloci != null) {
			if (listaAttVeloci.size() == 1)
				apriAttivitaVeloce(listaAttVeloci.get(0).getAsInteger("idAttVelociDaApp"));
			else {
				String[] voci = new String[listaAttVeloci.size()];
				for (int i = 0; i < listaAttVeloci.size(); i++)
					voci[i] = listaAttVeloci.get(i).getAsString("nome");

				Utility.mostraSelezioneDialog(getString(R.string.attivita_veloce), voci, this, (dialog, which) -> {
					int idAttVeloceSelezionata = listaAttVeloci.get(which).getAsInteger("idAttVelociDaApp");
					apriAttivitaVeloce(idAttVeloceSelezionata);
				});
			}
		}
	}

	/**
	 * An id of 0 is ignored. Otherwise finds one open order linked to the template and opens an
	 * activity screen set up with it, or shows a no-order toast when none qualifies.
	 */
	private void apriAttivitaVeloce(int idAttVelociDaApp){

		if(idAttVelociDaApp != 0)
		{
			try (DatabaseHandler db = new DatabaseHandler(this))
			{
				// The first 8 characters of today's numeric date are compared as strings with the
				// first 8 characters of the contract start and end dates.
				String now8digits = Utility.dataToNumber(Calendar.getInstance()).toString().substring(0, 8);
				// An order qualifies when it is not closed and is either not a contract or a
				// contract whose start and end include today at both ends; only the first match is
				// used.
				String query = "select idOrdinePreventivo, idAnagrafica, idSoggettoDefPerAttVeloci from OrdiniPreventivi where coalesce(chiuso, 0) = 0 and (coalesce(contratto, 0) = 0 or (contratto=1 and (substr(dataInizioContratto, 1, 8) <= '"+now8digits+"' and substr(dataFineContratto, 1, 8) >= '"+now8digits+"'))) and idAttVelociDaApp = "+idAttVelociDaApp+" limit 1";
				ContentValues cv = db.getRecord(query);

				if (cv != null && cv.size() != 0) {

					// In maintenance the quick-insert popup opens for a result; otherwise a full
					// new-activity screen opens with the order and its customer.
					if(isManutenzione)
					{
						Intent intent = new Intent(this, InserimentoRapidoAttivitaPopUp.class);
						intent.putExtra("idCommessaDaUsare", cv.getAsInteger("idOrdinePreventivo"));
						// A default subject is passed and unlocked only when the value is present,
						// not empty and not 0.
						if(cv.get("idSoggettoDefPerAttVeloci") != null && !cv.getAsString("idSoggettoDefPerAttVeloci").equals("") && cv.getAsInteger("idSoggettoDefPerAttVeloci") != 0)
						{
							intent.putExtra("idSoggetto", cv.getAsInteger("idSoggettoDefPerAttVeloci"));
							intent.putExtra("sbloccaSoggetto", true);
						}
						intent.putExtra("attivitaVeloce", true);
						startActivityForResult(intent, REQUEST_CODE_INS_RAPIDO);
					}
					else
					{
						Intent intent = new Intent(this, NuovaAttivitaActivity.class);
						intent.putExtra("idCommessaDaUsare", cv.getAsInteger("idOrdinePreventivo"));
						intent.putExtra("idClienteDaUsare", cv.getAsInteger("idAnagrafica"));
						startActivity(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.nessun_ordine, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public void richiesteAssenza(View view){
		Intent intent = new Intent(this, ListaAssenzeActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns false, so the developer notice in onCreate is not built.
	 */
	private boolean inSviluppo() {
		return false;
	}
}
