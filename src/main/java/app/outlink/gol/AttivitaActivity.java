/*
 * Shows the session contact's activities (Attivita rows) from the local database and lets the user
 * filter, sort, search, scan codes and act on single rows. onCreate reads intent extras and
 * preferences, finds the views and wires their listeners. onResume and every filter change call
 * popolaListView, which builds one SQL query on a background AsyncTask from the filter fields,
 * adds derived columns and planning maps to each row, then installs a new BaseAdapterAttivita on
 * the UI thread. The filter fields are written by the dialogs, checkboxes and radio buttons and
 * read only when the next load runs, so a change takes effect only through a new popolaListView
 * call. The context menu and the buttons open editing, duplication, quick insertion, report
 * creation, distance sorting and synchronisation.
 */
package app.outlink.gol;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.adapters.BaseAdapterAttivita;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileAttivita;
import app.outlink.gol.tables.Planner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AttivitaActivity extends GOLActivity implements View.OnKeyListener {

	/**
	 * Null means the operator and group clauses have not been built yet. The first popolaListView
	 * run replaces it with "" or an " or ... in (...)" clause, and every later run reuses that
	 * value, so these clauses are computed once per activity instance.
	 */
	String filtroaggiuntivo = null;
	/**
	 * Holds ",id" for each group while the first load collects them, then becomes the clause that
	 * admits unassigned activities of those groups. It is rebuilt only in the same branch that
	 * builds filtroaggiuntivo.
	 */
	String filtroOperatoreNull = "";
	/**
	 * Rows shown by the list and passed to the adapter. onPostExecute clears and refills this same
	 * list, and the item click handler reads it by position, so the adapter and the click handler
	 * always see the same order.
	 */
	ArrayList<ContentValues> arrayListAttivita = new ArrayList<>();

	int meseCorrente = 0;
	String currentDate = "";
	ListView lista;
	LinearLayout relativeFiltri = null;

	/**
	 * Context menu item ids; MENU_MODIFICA and MENU_ELIMINA are added only for rows whose
	 * idAttivita is negative.
	 */
	public static final int MENU_MODIFICA = 1, MENU_ELIMINA = 2, MENU_DUPLICA = 3, MENU_DUPLICA_CONCATENA = 4;
	/**
	 * Values of statoSelezionato; STATO_CHIUSO makes the query select rows with conclusa=1 instead
	 * of conclusa=0.
	 */
	public static final int STATO_APERTO = 0, STATO_CHIUSO = 1;
	/**
	 * Handled in onActivityResult only to show a success toast. Request code 1, used as a bare
	 * number, is the barcode scan and the camera permission request.
	 */
	public static final int REQUEST_CODE_RESO_CANTIERE = 3;
	private static final int REQUEST_CODE_INS_RAPIDO = 2;
	int idSoggettoSelezionato = 0;
	private String nomeSoggettoSelezionato = "";
	/**
	 * filtroIdDaPlanner, filtroWidget and filtroDaInserimentoRapido come from intent extras; when
	 * one of them is nonzero the load switches to the query that shows that single activity id,
	 * ignoring the operator, text and sort filters.
	 */
	int idOperatore, statoSelezionato = 0, filtroIdDaPlanner = 0, filtroWidget = 0,
		idCompetenzaSelezionata = 0, filtroDaInserimentoRapido = 0;

	/**
	 * Raw list of Integer operator ids that share a group with the session contact, never
	 * including the contact itself. It is filled during the first load and read by
	 * selezionaOperatore to build the IN list of the operator dialog.
	 */
	private ArrayList operatoriFiltro = new ArrayList();
	private int idOperatoreSelezionato = 0;
	private String filtroRicerca = "";
	private CheckBox chkNonAssegnate = null, chkSoloNonAssegnate = null;
	/**
	 * abilitaListenerChkNonAssegnate is cleared while one checkbox listener unchecks the other
	 * box, so that box's listener skips its body and does not save preferences or start a second
	 * reload.
	 */
	private boolean vediNonAssegnate = true, vediSoloNoAssegnate = false, abilitaListenerChkNonAssegnate = true;
	/**
	 * ricercaQr is set when the activity is opened with a filtroQR extra; it replaces the normal
	 * text search with the exact-match or reduced LIKE search and clears the operator and
	 * competence filters.
	 */
	private boolean vediNuove, ricercaQr = false;

	private ViewPager mViewPager;
	DatabaseHandler myDatabaseHandler;
	TextView spinnerOperatore, spinnerCompetenza;
	RelativeLayout relativeSoggettoSelezionato;

	int mostraSezioneListaMateriale = 0;

	/**
	 * Set by riordinaInBaseDistanzaMaster together with idAttivitaPosizioneMaster and
	 * posizioneAttivitaMaster; while true, each load sorts its rows by distance from that position
	 * and disables the sort button.
	 */
	boolean riordinaInBaseDistanza = false;
	int idAttivitaPosizioneMaster = 0;
	String posizioneAttivitaMaster = "";
	private ImageButton imageButtonSort;
	EditText editTextCerca;
	private Menu mMenu;
	private Menu menu;
	/**
	 * List scroll state saved in onPause and restored both in onResume and after each new adapter
	 * is set, because the asynchronous load replaces the adapter after onResume has already
	 * returned.
	 */
	Parcelable state = null;
	boolean abilitatoMagazzino = false;
	/**
	 * 0 default, 1 planning date, 2 due date, 3 insertion date, matching the four radio buttons.
	 * It is stored as a string under "ordinamento" in the "GOL" preferences.
	 */
	int tipoOrdinamento = 0;
	private String filtroQR = "";
	private TextView textViewIdSoggInsRapido = null;
	private RelativeLayout relativeInsRapidoAttivita = null;
	private boolean fromFloatingPopup;
	private boolean isManutenzione = false;
	private String nomeContatto = null;
	private EditText editTextBarcode = null;
	/**
	 * Polling thread started by the barcode field watcher; it is interrupted and set to null in
	 * onResume, onPause and onDestroy so that no more than one runs and none outlives the screen.
	 */
	private Thread t1 = null;

	//variabili layout ordinamento attività
	private LinearLayout linearOrdinamento = null;
	private RadioButton ordin_default = null, ordin_pianificazione = null, ordin_scadenza = null, ordin_creazione = null;
	private RadioButton ordin_crescente = null, ordin_decrescente = null;
	private ImageButton imageButtonNuovaAttivita = null;

	/**
	 * The three maps are keyed by idAttivita and reset to null at the start of each load.
	 * caricaPianificazioni creates them only when an activity has planning rows, so the adapter
	 * can receive null maps.
	 */
	private HashMap<Integer, ArrayList<ContentValues>> mappaPianificazioni = null;
	private HashMap<Integer, ArrayList<ContentValues>> mappaGruppiTemporanei = null;
	private HashMap<Integer, HashMap<String, ArrayList<ContentValues>>> mappaPianificazioniGruppo = null;

	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	static AttivitaActivity attivitaInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attivita);
		attivitaInstance = this;

		// With the optional LIMAT section active the value 1 is written into the query as a
		// literal column, so every row carries it to the adapter.
		if (Utility.verificaSezioneOpzionaleAttiva("LIMAT", this)) {
			mostraSezioneListaMateriale = 1;
		}

		// The VEDINUOVE extra equal to "SI" turns on the new-activities view, which is passed to
		// each adapter through setVediNuove.
		if (getIntent().getStringExtra("VEDINUOVE")!=null)
			vediNuove = getIntent().getStringExtra("VEDINUOVE").equals("SI");

		// Builds the display name as "Cognome Nome". With only Nome present it is just Nome, and
		// with neither it stays null; for Cognome C and Nome N the result is "C N".
		try (DatabaseHandler myDatabaseHandler = new DatabaseHandler(this)) {
			ContentValues cvContatto = myDatabaseHandler.getRecord(
					"select Nome, Cognome from Contatti where idContatto = " + Sessione.getidContatto());
			if (cvContatto != null) {
				if (cvContatto.get("Cognome") != null)
					nomeContatto = cvContatto.getAsString("Cognome");
				if (cvContatto.get("Nome") != null) {
					if (nomeContatto != null)
						nomeContatto += " ";
					else
						nomeContatto = "";

					nomeContatto += cvContatto.getAsString("Nome");
				}
			}
		}

		if (statoSelezionato != 999) {

			lista = (ListView) findViewById(R.id.listView);
			editTextCerca = (EditText) findViewById(R.id.editTextCercaAttivita);

			filtroIdDaPlanner = getIntent().getIntExtra("filtroIdDaPlanner", 0);
			filtroWidget = getIntent().getIntExtra("filtroWidget", 0);
			filtroDaInserimentoRapido = getIntent().getIntExtra("filtroDaInserimentoRapido", 0);

			// The two checkbox states live in "AppPrefs", while the sort settings use the separate
			// "GOL" preferences file.
			SharedPreferences SP = getSharedPreferences("AppPrefs", MODE_PRIVATE);
			filtroQR = getIntent().getStringExtra("filtroQR");
			// One editor shared by both checkbox listeners; each put is applied at once, so the
			// stored pair always matches the boxes after a listener finishes.
			final SharedPreferences.Editor PrefsEditor = SP.edit();

			// Defaults when nothing is stored: unassigned activities shown, the "only unassigned"
			// mode off.
			vediNonAssegnate = SP.getBoolean("nonAssegnateCheck", true);
			vediSoloNoAssegnate = SP.getBoolean("soloNonAssegnateCheck", false);

			spinnerOperatore = (TextView) findViewById(R.id.spinnerOperatore);
			spinnerOperatore.setText(nomeContatto);
			// The operator filter starts on the session contact, with nomeContatto as its label,
			// so the first load shows the contact's own activities.
			idOperatoreSelezionato = Sessione.getidContatto();

			spinnerCompetenza = (TextView) findViewById(R.id.spinnerCompetenza);

			imageButtonSort = (ImageButton) findViewById(R.id.imageButtonSort);

			//ImpostaRadioButton ordinamento
			ordin_default = (RadioButton) findViewById(R.id.ordin_default);
			ordin_pianificazione = (RadioButton) findViewById(R.id.ordin_pianificazione);
			ordin_scadenza = (RadioButton) findViewById(R.id.ordin_scadenza);
			ordin_creazione = (RadioButton) findViewById(R.id.ordin_creazione);
			linearOrdinamento = (LinearLayout) findViewById(R.id.linearOrdinamento);
			ordin_crescente = (RadioButton) findViewById(R.id.ordin_crescente);
			ordin_decrescente = (RadioButton) findViewById(R.id.ordin_decrescente);
			// Must run after the six radio buttons are found, because it checks one sort type and
			// one direction from the stored preferences.
			impostaOrdinamento();

			relativeSoggettoSelezionato = (RelativeLayout) findViewById(R.id.relativeSoggettoSelezionato);
			relativeFiltri = (LinearLayout) findViewById(R.id.relativeFiltri);
			relativeInsRapidoAttivita = (RelativeLayout) findViewById(R.id.relativeInsRapidoAttivita);
			imageButtonNuovaAttivita = (ImageButton) findViewById(R.id.imageButtonNuovaAttivita);

			chkNonAssegnate = (CheckBox) findViewById(R.id.chkNonAssegnate);
			chkNonAssegnate.setChecked(vediNonAssegnate);
			// Checking "non assegnate" unchecks "solo non assegnate" and stores both values, so at
			// most one of the two modes is ever on. Unchecking stores false only. Either way the
			// list is reloaded with the new operator clause.
			chkNonAssegnate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if (abilitaListenerChkNonAssegnate) {
						vediNonAssegnate = b;
						if (vediNonAssegnate) {
							abilitaListenerChkNonAssegnate = false;
							chkSoloNonAssegnate.setChecked(false);
							vediSoloNoAssegnate = false;
							abilitaListenerChkNonAssegnate = true;
							PrefsEditor.putBoolean("nonAssegnateCheck", true);
							PrefsEditor.apply();
							PrefsEditor.putBoolean("soloNonAssegnateCheck", false);
							PrefsEditor.apply();
						} else {
							PrefsEditor.putBoolean("nonAssegnateCheck", false);
							PrefsEditor.apply();
						}
						popolaListView();
					}
				}
			});

			chkSoloNonAssegnate = (CheckBox) findViewById(R.id.chkSoloNonAssegnate);
			chkSoloNonAssegnate.setChecked(vediSoloNoAssegnate);
			// Mirror of the other listener: turning on "only unassigned" turns off "non
			// assegnate", stores both values and reloads.
			chkSoloNonAssegnate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					if (abilitaListenerChkNonAssegnate) {
						vediSoloNoAssegnate = b;
						if (vediSoloNoAssegnate) {
							abilitaListenerChkNonAssegnate = false;
							chkNonAssegnate.setChecked(false);
							vediNonAssegnate = false;
							abilitaListenerChkNonAssegnate = true;
							PrefsEditor.putBoolean("soloNonAssegnateCheck", true);
							PrefsEditor.apply();
							PrefsEditor.putBoolean("nonAssegnateCheck", false);
							PrefsEditor.apply();
						} else {
							PrefsEditor.putBoolean("soloNonAssegnateCheck", false);
							PrefsEditor.apply();
						}
						popolaListView();
					}
				}
			});

			// A nonzero idSoggetto extra shows the subject banner and adds the subject clause to
			// the query; vediTutte later clears it.
			idSoggettoSelezionato = getIntent().getIntExtra("idSoggetto", 0);
			if (idSoggettoSelezionato == 0)
				relativeSoggettoSelezionato.setVisibility(View.GONE);
			else
				relativeSoggettoSelezionato.setVisibility(View.VISIBLE);

			// Puts the operator's name into the search box. The text watcher is added only later
			// in onCreate, so this does not start a load by itself; the text is picked up by the
			// load in onResume and matches the "Nome Cognome" LIKE term.
			idOperatore = getIntent().getIntExtra("idOperatore", 0);
			if (idOperatore != 0) {
				myDatabaseHandler = new DatabaseHandler(this);
				ArrayList<ContentValues> contatto =
						myDatabaseHandler.eseguiQuery("select * from Contatti where idContatto=" + idOperatore, null);
				myDatabaseHandler.close();
				editTextCerca.setText(contatto.get(0).getAsString("Nome") + " " + contatto.get(0).getAsString("Cognome"));
			}

			// Opens the clicked activity for editing. The position indexes arrayListAttivita
			// directly, which holds because the adapter is built on that same list.
			lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

					Intent intent = new Intent(AttivitaActivity.this, NuovaAttivitaActivity.class);
					intent.putExtra("idAttivita", arrayListAttivita.get(arg2).getAsInteger("idAttivita"));
					startActivity(intent);
				}
			});

			// Makes a long press on a row call onCreateContextMenu and onContextItemSelected.
			registerForContextMenu(lista);

			// Each change to the search text starts a new load; AsyncTask.execute runs these tasks
			// one after another, and the last onPostExecute decides what the list shows.
			editTextCerca.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					popolaListView();
				}
			});

			// INVISIBLE keeps the button's space in the layout while hiding it from users not
			// allowed to create activities.
			try (DatabaseHandler handler = new DatabaseHandler(getApplicationContext())) {
				if (!Utility.isAbilitatoCreazioneAttivita(handler))
					imageButtonNuovaAttivita.setVisibility(View.INVISIBLE);
			}
		} else {

			LinearLayout contenitorGiorni = (LinearLayout) findViewById(R.id.contenitoreGiorniMese);

			TextView nuovo;
			LayoutInflater inflater = getLayoutInflater();

			// Adds 30 inflated day labels with texts from "nov0" to "nov29".
			for (int i = 0; i < 30; i++) {
				nuovo = (TextView) inflater.inflate(R.layout.giorni_mese_layout, null);
				nuovo.setText("nov" + i);
				contenitorGiorni.addView(nuovo);
			}

		}

		//Imposto il gruppo competenze default per il contatto
		DatabaseHandler dbHandlerGruppo = new DatabaseHandler(this);

		// The contact's default group becomes the initial competence filter, so the first list is
		// limited to that group unless a QR filter later clears it.
		ContentValues r = dbHandlerGruppo.getRecord("select * from Gruppi INNER JOIN Contatti ON Contatti" +
				".idGruppoDef = Gruppi.idGruppo where Contatti.idContatto = " + Sessione.getidContatto());
		dbHandlerGruppo.close();

		if (r != null) {
			idCompetenzaSelezionata = r.getAsInteger("idGruppo");
			spinnerCompetenza.setText(r.getAsString("nome"));
		}

		fromFloatingPopup = getIntent().getBooleanExtra("fromFloatingPopup", false);
		// Both ids come from the floating popup; each nonzero id shows its own confirmation
		// dialog, and answering no only clears fromFloatingPopup.
		final int idAttivitaPerCreazioneRapp = getIntent().getIntExtra("idAttivitaCreazioneRapportino", 0);
		final int idAttivitaPerStartLavoro = getIntent().getIntExtra("idAttivitaStartLavoro", 0);
		if (fromFloatingPopup && idAttivitaPerCreazioneRapp != 0) {
			Utility.mostraConfermaDialog(AttivitaActivity.this,
					getResources().getString(R.string.attenzione),
					getResources().getString(
							R.string.creazione_rapportino),
					getResources().getString(R.string.si),
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								startNewRapportino(idAttivitaPerCreazioneRapp);
							} else {
								fromFloatingPopup = false;
							}
						}
					});
		}

		if (fromFloatingPopup && idAttivitaPerStartLavoro != 0) {
			Utility.mostraConfermaDialog(AttivitaActivity.this,
					getResources().getString(R.string.attenzione),
					getResources().getString(
							R.string.domanda_avvio_start_lavoro),
					getResources().getString(R.string.si),
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								startLavoro(idAttivitaPerStartLavoro);
							} else {
								fromFloatingPopup = false;
							}
						}
					});
		}

		textViewIdSoggInsRapido = (TextView) findViewById(R.id.textViewIdSoggInsRapido);

		// A QR code opens the list unfiltered by operator and competence. The search box already
		// has its watcher here, so setText starts a load in QR mode.
		if (filtroQR != null && !filtroQR.equals("")) {
			idOperatoreSelezionato = 0;
			spinnerOperatore.setText("");
			spinnerCompetenza.setText("");
			idCompetenzaSelezionata = 0;
			ricercaQr = true;
			editTextCerca.setText(filtroQR);
		}
		// Read once; it adds an isManutenzione flag to every loaded row and makes nuovaAttivita
		// open the quick insert popup.
		try (DatabaseHandler handler = new DatabaseHandler(this)) {
			isManutenzione = Utility.isManutenzione(handler);
		}
		editTextBarcode = (EditText) findViewById(R.id.editTextBarcode);
		// Empty text returns early, so clearing the field does not affect the thread. The first
		// nonempty change starts a thread that every 100 ms hands the trimmed text of the Editable
		// it received to gestisciLetturaCodiceABarre; the next nonempty change stops it and the
		// one after starts a new one.
		editTextBarcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable editable) {
				if (editable.toString().length() <= 0)
					return;
				if (t1 == null) {
					// thread che ogni 100 ms passa il testo letto al gestore sul thread UI
					t1 = new Thread() {
						public void run() {
							try {
								while (!this.isInterrupted()) {
									Thread.sleep(100);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											String testo = editable.toString().trim();
											gestisciLetturaCodiceABarre(testo);
										}
									});
								}
							} catch (InterruptedException e) {
							}
						}
					};
					t1.start();
				} else {
					t1.interrupt();
					t1 = null;
				}
			}
		});

	}

	/**
	 * Restarts the floating service with the given activity id and flags asking it to create a
	 * start row, marks the session as registering and closes this screen. On API 26 and later a
	 * service started this way must be started with startForegroundService.
	 */
	private void startLavoro(int idAttivitaPerStartLavoro) {
		Intent intentSend = new Intent(this, FloatingViewService.class);
		if (Utility.isMyServiceRunning(FloatingViewService.class, this)) {
			stopService(intentSend);
		}
		intentSend.putExtra("idAttivita", idAttivitaPerStartLavoro);
		intentSend.putExtra("viaggio", false);
		intentSend.putExtra("inizializzaRigaStartStop", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//API 26
			startForegroundService(intentSend);
		} else {
			startService(intentSend);
		}
		Sessione.setRegistrazione(1);
		fromFloatingPopup = false;
		finish();
	}

	/**
	 * An activity that has children (rows whose idAttivitaMaster is this id) opens the child
	 * detail screen, where reports are made per child. Otherwise the activity row is loaded and,
	 * if it exists, NuovoRapportinoActivity opens with only its idAttivita as extra.
	 */
	private void startNewRapportino(int idAttivitaPerCreazioneRapp) {
		int numeroFigli = 0;
		DatabaseHandler myDatabaseHandler;
		//se l'attività importata ha dei figli tiriamo diretttamente su quei rapportini
		myDatabaseHandler = new DatabaseHandler(AttivitaActivity.this);
		ArrayList<ContentValues> numeroFigliResult = myDatabaseHandler.eseguiQuery(
				"select count(*) as numeroFigli from Attivita where idAttivitaMaster=" + idAttivitaPerCreazioneRapp, null
		);
		if (numeroFigliResult.size() > 0)
			numeroFigli = numeroFigliResult.get(0).getAsInteger("numeroFigli");
		myDatabaseHandler.close();
		if (numeroFigli > 0) {

			Intent sottoAttivitaIntent = new Intent(
					AttivitaActivity.this, AttivitaDettaglioRappActivity.class);
			sottoAttivitaIntent.putExtra("idAttivita", idAttivitaPerCreazioneRapp);
			startActivity(sottoAttivitaIntent);

		} else {
			ArrayList<ContentValues> arrayListTemp;
			myDatabaseHandler = new DatabaseHandler(AttivitaActivity.this);
			ContentValues parameters = new ContentValues();
			parameters.put("idAttivita", idAttivitaPerCreazioneRapp);
			arrayListTemp = myDatabaseHandler.eseguiSelect(new Attivita(), parameters, null);

			if (arrayListTemp.size() > 0) {

				ContentValues attivita = arrayListTemp.get(0);
				ContentValues rapportino = new ContentValues();
				rapportino.put("idAnagrafica", attivita.getAsInteger("idAnagrafica"));
				// A null idOrdinePreventivo is replaced by 0, so the lookup returns no order row
				// and no idPartitario is set.
				ArrayList<ContentValues> arrayListOrdini = myDatabaseHandler.eseguiQuery(
						"select * from OrdiniPreventivi where idOrdinePreventivo=" + (attivita.getAsInteger(
								"idOrdinePreventivo") != null ? attivita.getAsInteger("idOrdinePreventivo") : 0),
						null
				);
				if (arrayListOrdini.size() > 0 && arrayListOrdini.get(0).get("idPartitario") != null) {
					Integer idPartitario = arrayListOrdini.get(0).getAsInteger("idPartitario");
					rapportino.put("idPartitario", idPartitario);
				}

				Intent in = new Intent(AttivitaActivity.this, NuovoRapportinoActivity.class);
				in.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
				startActivity(in);

			}
			myDatabaseHandler.close();
		}
	}

	/**
	 * The stored type is parsed as an integer; a value outside 0 to 3 leaves every type button
	 * unchecked. The direction is ascending when nothing was stored ("") or "1" was saved by
	 * riordinaLista, and descending for any other value.
	 */
	private void impostaOrdinamento() {
		SharedPreferences sharedPref = getSharedPreferences("GOL", MODE_PRIVATE);
		tipoOrdinamento = Integer.parseInt(sharedPref.getString("ordinamento", "0"));

		if (tipoOrdinamento == 0) {
			ordin_default.setChecked(true);
		} else if (tipoOrdinamento == 1) {
			ordin_pianificazione.setChecked(true);
		} else if (tipoOrdinamento == 2) {
			ordin_scadenza.setChecked(true);
		} else if (tipoOrdinamento == 3) {
			ordin_creazione.setChecked(true);
		}

		String crescente = sharedPref.getString("ordinamento_crescente", "");
		if (crescente.equals("") || crescente.equals("1"))
			ordin_crescente.setChecked(true);
		else
			ordin_decrescente.setChecked(true);
	}

	/**
	 * With the default barcode reader option on, any polling thread is stopped, the field is
	 * cleared and focused, and this class becomes its key listener, so the scanner's Enter key
	 * goes to onKey. Then the list is reloaded.
	 */
	@Override
	public void onResume() {

		super.onResume();

		boolean readBarcodeDefault = getSharedPreferences("GOL", MODE_PRIVATE).getBoolean(
				"usaLettoreBarcodeDefault", false
		);
		if (readBarcodeDefault) {
			if (t1 != null) {
				t1.interrupt();
				t1 = null;
			}
			editTextBarcode.setText("");
			editTextBarcode.requestFocus();
			editTextBarcode.setOnKeyListener(this);
		}
		popolaListView();

		if (state != null)
			lista.onRestoreInstanceState(state);

	}

	/**
	 * Interrupting ends the polling loop, since its sleep throws InterruptedException and the
	 * thread returns.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (t1 != null) {
			t1.interrupt();
			t1 = null;
		}
	}

	/**
	 * Reloads the whole list. onPreExecute copies the search text and shows the progress bar;
	 * doInBackground builds and runs the query, adds derived columns and rebuilds the planning
	 * maps; onPostExecute puts the rows into arrayListAttivita and sets a new adapter. Callers
	 * change filter fields first and then call this.
	 */
	public void popolaListView() {

		new AsyncTask<Void, Void, ArrayList<ContentValues>>() {

			String ricercaTestuale = "";

			protected void onPreExecute() {
				super.onPreExecute();
				// filtroRicerca is a field shared with the quick insert check in onPostExecute;
				// ricercaTestuale is this task's own copy, written into each row as a literal
				// column.
				filtroRicerca = editTextCerca.getText().toString();
				ricercaTestuale = editTextCerca.getText().toString();
				lista.setVisibility(View.GONE);
				findViewById(R.id.progressBarCaricamento).setVisibility(View.VISIBLE);
			}

			protected ArrayList<ContentValues> doInBackground(Void... voids) {

				DatabaseHandler myDatabaseHandler = new DatabaseHandler(AttivitaActivity.this);

				String filtroSoggetto = "";

				// Matches activities of the subject itself and master activities that have at
				// least one child activity of that subject; it also sets the banner text,
				// "idTestuale - nome" or only the name when idTestuale is empty.
				if (idSoggettoSelezionato != 0) {
					ContentValues rSoggetto = myDatabaseHandler.getRecord("Select * from ScadenziarioSoggetti where idSoggetto=" + idSoggettoSelezionato);
					if (rSoggetto != null) {
						String idTestuale = "";
						if (rSoggetto.getAsString("idTestuale") != null && !rSoggetto.getAsString("idTestuale").equals(""))
							idTestuale = rSoggetto.getAsString("idTestuale") + " - ";
						nomeSoggettoSelezionato = idTestuale + rSoggetto.getAsString("nome");
					}
					filtroSoggetto =
							" and (Attivita.idSoggetto=" + idSoggettoSelezionato + " or (select count(*) from Attivita " +
									"as " +
									"attFiglio where idSoggetto=" + idSoggettoSelezionato + " and attFiglio.idAttivitaMaster=Attivita.idAttivita)>0 ) ";
				}
				// Company flags read on every load; rimuoviAccettazione and
				// gestIdAttivitaGolBancoSuDettOrdine are coalesced to 0, and the first is written
				// into each row as a literal column.
				ContentValues ditte = myDatabaseHandler.getRecord("select COALESCE(rimuoviAccettazioneRifiutoAttivita,0) AS rimuoviAccettazione, tipoLicenza, COALESCE(gestIdAttivitaGolBancoSuDettOrdine, 0) AS gestIdAttivitaGolBancoSuDettOrdine FROM Ditte WHERE idDitta = " + Sessione.getIdDitta());
				int rimuoviAccettazione = 0;
				String tipoLicenza = null;
				boolean gestIdAttivitaGolBancoSuDettOrdine = false;
				if (ditte != null && ditte.size() > 0) {
					rimuoviAccettazione = ditte.getAsInteger("rimuoviAccettazione");
					if (ditte.get("tipoLicenza") != null)
						tipoLicenza = ditte.getAsString("tipoLicenza");
					if (ditte.get("gestIdAttivitaGolBancoSuDettOrdine") != null)
						gestIdAttivitaGolBancoSuDettOrdine = ditte.getAsBoolean("gestIdAttivitaGolBancoSuDettOrdine");
				}

				ArrayList<ContentValues> arrayListTemp;
				ArrayList<ContentValues> query = null;

				// Runs only on the first load. Groups come from all groups, from the contact's own
				// associations, or both, depending on the user type. For each group its id goes
				// into filtroOperatoreNull and its operators into filtroaggiuntivo, deduplicated
				// through operatoriFiltro. With groups 3 and 5 and other operators 7 and 9,
				// filtroaggiuntivo ends as " or Attivita.idOperatoreAttivita in (7,9)" and
				// filtroOperatoreNull as " or (Attivita.idOperatoreAttivita is null and
				// Attivita.idGruppo in (3,5))".
				if (filtroaggiuntivo == null) {
					filtroaggiuntivo = "";
					ArrayList<ContentValues> arrayListTempGruppi = new ArrayList<>();
					if (Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttTutteCompetenze())
						arrayListTempGruppi.addAll(myDatabaseHandler.eseguiQuery(
								"select idGruppo from gruppi",
								null
						));

					if (Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttProprieCompetenze())
						arrayListTempGruppi.addAll(myDatabaseHandler.eseguiQuery(
								"select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss=" + Sessione.getidContatto(),
								null
						));

					if (arrayListTempGruppi.size() > 0) {

						for (int i = 0; i < arrayListTempGruppi.size(); i++) {

							int idGruppo = arrayListTempGruppi.get(i).getAsInteger("idGruppo");

							filtroOperatoreNull += "," + idGruppo;

							arrayListTemp = myDatabaseHandler.eseguiQuery("select idOperatoreAss from AssociazioneGruppoOperatore where " +
																		  "            idGruppo=" + idGruppo, null);
							if (arrayListTemp.size() > 0) {
								for (int e = 0; e < arrayListTemp.size(); e++) {
									// This local idOperatore hides the field of the same name; the
									// comparison with the session contact unboxes the Integer.
									Integer idOperatore = arrayListTemp.get(e).getAsInteger("idOperatoreAss");
									if (!operatoriFiltro.contains(idOperatore) && idOperatore != Sessione.getidContatto()) {
										operatoriFiltro.add(idOperatore);

										filtroaggiuntivo += "," + idOperatore;
									}
								}
							}
						}

						// matches("") is true only for the empty string; substring(1) drops the
						// leading comma left by the ",id" appends.
						if (!filtroaggiuntivo.matches("")) {
							filtroaggiuntivo = filtroaggiuntivo.substring(1);
							filtroaggiuntivo = " or Attivita.idOperatoreAttivita in (" + filtroaggiuntivo + ")";

						}
					}

					if (!filtroOperatoreNull.matches("")) {
						filtroOperatoreNull = filtroOperatoreNull.substring(1);
						filtroOperatoreNull = " or (Attivita.idOperatoreAttivita is null and Attivita.idGruppo in (" + filtroOperatoreNull + "))";
					}
				}
				abilitatoMagazzino = Utility.controllaAbilitazioneMagazzino(AttivitaActivity.this);
				abilitatoMagazzino = true;

				String filtroRicercaTestuale = "";

				String[] args = null;
				// The normal text search applies only in plain list mode, not in QR or single-id
				// mode. The clause has 13 placeholders and args has 13 matching "%text%" values;
				// the two counts must stay equal when a term is added or removed.
				if (!filtroRicerca.matches("") && !ricercaQr && filtroIdDaPlanner == 0 && filtroWidget == 0 &&
					filtroDaInserimentoRapido == 0) {
					filtroRicercaTestuale = " and (Attivita.Descrizione like ? or Anagrafica.RagioneSociale like ? or Contatti" +
											".Nome like ? or Contatti.Cognome like ? or Contatti.Nome ||' '|| Contatti.Cognome like ? or Contatti.Cognome ||' '|| Contatti" +
											".Nome like ? or Gruppi.Nome like ? or ScadenziarioSoggetti.barcode like ? or ScadenziarioSoggetti.RFID like ? or " +
											"ScadenziarioSoggetti.idTestuale like ? or Attivita.codTicket like ? or AssMatricolaProdotto.matricola like ? or " +
											"ScadenziarioSoggetti.nomeCompleto like ?) ";
					args = new String[]{"%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%"};
				}

				// In QR mode, for an NTB licence with the company flag on, an exact match on
				// description, barcode, RFID, idTestuale or ticket code collects the order detail
				// ids and filters by them with no bound args. Without a match, or without the
				// flag, the 12-placeholder LIKE search is used, which has no nomeCompleto term.
				if (ricercaQr) {
					boolean hasResult = false;
					if (tipoLicenza != null && tipoLicenza.equals("NTB") && gestIdAttivitaGolBancoSuDettOrdine) {
						// apici raddoppiati per l'uso nei letterali SQL
						String filtroRicercaSql = filtroRicerca.replace("'", "''");
						ContentValues result = myDatabaseHandler.getRecord(
								String.format("select group_concat(idOrdinePreventivoDettaglio, ',') as idDettagliList from (select Attivita.idOrdinePreventivoDettaglio from Attivita left join ScadenziarioSoggetti on Attivita.idSoggetto = ScadenziarioSoggetti.idSoggetto inner join OrdiniPreventiviDettaglio on Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio where (Attivita.Descrizione = '%s' or ScadenziarioSoggetti.barcode = '%s' or ScadenziarioSoggetti.RFID = '%s' or ScadenziarioSoggetti.idTestuale = '%s' or Attivita.codTicket = '%s') and OrdiniPreventiviDettaglio.gestIdAttivitaGolBancoSuDettOrdine = 1)",
										filtroRicercaSql, filtroRicercaSql, filtroRicercaSql, filtroRicercaSql, filtroRicercaSql
								)
						);
						// group_concat returns null when no row matches, which leaves hasResult
						// false and selects the LIKE fallback.
						if (result != null && result.get("idDettagliList") != null) {
							filtroRicercaTestuale =
									" and Attivita.idOrdinePreventivoDettaglio in (" + result.getAsString("idDettagliList") + ")";
							hasResult = true;
						}
					}

					if (!hasResult) {
						filtroRicercaTestuale = " and (Attivita.Descrizione like ? or Anagrafica.RagioneSociale like ? or Contatti" +
												".Nome like ? or Contatti.Cognome like ? or Contatti.Nome ||' '|| Contatti.Cognome like ? or Contatti.Cognome ||' '|| Contatti" +
												".Nome like ? or Gruppi.Nome like ? or ScadenziarioSoggetti.barcode like ? or ScadenziarioSoggetti.RFID like ? or " +
												"ScadenziarioSoggetti.idTestuale like ? or Attivita.codTicket like ? or AssMatricolaProdotto.matricola like ?) ";
						args = new String[]{"%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", "%" + filtroRicerca + "%"};
					}
				}

				// Default order for open activities: rows still to synchronise first, then those
				// with a due date, by date, priority and description. Closed activities in default
				// order sort by date in the chosen direction. Type 1 with "asc" puts planned rows
				// before unplanned ones, because "DataInizio IS NULL" is 0 for planned rows;
				// "desc" reverses both keys.
				String filtroOrdinamento = "";
				String filtroAperte = " and Attivita.conclusa=0 ";
				String stringCresc = ordin_crescente.isChecked() ? "asc" : "desc";

				if (tipoOrdinamento == 0) {

					filtroOrdinamento = " order by Attivita.daSincronizzare desc, " +
										"Attivita.senzaScadenza asc, Attivita.DataPrevista asc, Attivita.Priorita," +
										"Attivita.Descrizione";

					if (statoSelezionato == STATO_CHIUSO) {
						filtroAperte = " and Attivita.conclusa=1 ";
						filtroOrdinamento =
								" order by Attivita.senzaScadenza asc, Attivita.DataPrevista  ".concat(stringCresc);
					}

				} else {

					if (statoSelezionato == STATO_CHIUSO) {
						filtroAperte = " and Attivita.conclusa=1 ";
					}

					if (tipoOrdinamento == 1)
						filtroOrdinamento = String.format(
								"order by Planner.DataInizio IS NULL %s,Attivita.DataPrevista %s", stringCresc,
								stringCresc
						);
					if (tipoOrdinamento == 2) {
						filtroOrdinamento = " order by Attivita.DataPrevista  ".concat(stringCresc);
					}
					if (tipoOrdinamento == 3) {
						filtroOrdinamento = " order by Attivita.DataInserimento  ".concat(stringCresc);
					}
				}


				String filtroOperatori = "";
				String filtroPlanner = "", filtroCompetenza = "";
				// With an operator chosen and both boxes off only that operator's rows pass; with
				// "non assegnate" on, unassigned rows pass too; with "only unassigned" on, only
				// unassigned rows pass. The planner clause admits rows planned on the chosen
				// contact, or on any contact when no operator is chosen, and is dropped in "only
				// unassigned" mode.
				if (idOperatoreSelezionato != 0) {
					if (!vediNonAssegnate && !vediSoloNoAssegnate) {
						filtroOperatori = " and (Attivita.idOperatoreAttivita=" + idOperatoreSelezionato + ")";
					} else {
						if (!vediSoloNoAssegnate)
							filtroOperatori = " and (Attivita.idOperatoreAttivita=" + idOperatoreSelezionato + " or " +
											  "Attivita.idOperatoreAttivita is null)";
						if (vediSoloNoAssegnate)
							filtroOperatori = " and (Attivita.idOperatoreAttivita is null)";

					}
					filtroPlanner = " or (Planner.idTabella = " + idOperatoreSelezionato + " and Tabella = 'C') ";

				} else {

					filtroPlanner = " or (Tabella = 'C') ";
				}

				if (vediSoloNoAssegnate) {
					filtroPlanner = "";
				}

				if (idCompetenzaSelezionata != 0)
					filtroCompetenza = " and Attivita.idGruppo = " + idCompetenzaSelezionata;

				String query2;
				String mostraIconaElencoMateriale = "";
				// The optional PLAND section decides the literal iconaFiltroDistanza column of
				// every row.
				if (Utility.verificaSezioneOpzionaleAttiva("PLAND", AttivitaActivity.this))
					mostraIconaElencoMateriale = "1 as iconaFiltroDistanza ";
				else
					mostraIconaElencoMateriale = "0 as iconaFiltroDistanza ";

				// The first eight characters of the numeric date are compared with
				// substr(Planner.DataInizio, 1, 8) to split plans into today onwards and earlier.
				long dateT = Utility.dataToNumber(Calendar.getInstance());
				String datediOggi = Long.toString(dateT).substring(0, 8);
				// apici raddoppiati per l'uso nel letterale SQL
				String ricercaTestualeSql = ricercaTestuale.replace("'", "''");

				// The WHERE clause keeps only this company's master activities that are not
				// production and not rejected, in the chosen open or closed state. An activity
				// then passes if it has no planner row and belongs to the contact, the group
				// operators or the groups' unassigned pool and meets the operator filter, or if
				// the planner clause matches one of its plans. SELECT DISTINCT collapses the
				// repeats produced by joining several Planner rows, since no Planner column is
				// selected.
				if (filtroIdDaPlanner == 0 && filtroWidget == 0 && filtroDaInserimentoRapido == 0) {
					query2 = "select distinct " + rimuoviAccettazione + " as rimuoviAccettazione, 1 as vediIconaMagazzino, " + mostraIconaElencoMateriale + ",'" + mostraSezioneListaMateriale + "' as mostraSezioneListaMateriale,'" + ricercaTestualeSql + "' as ricercaTestuale,'" + ricercaQr + "' as ricercaQr,Attivita.idOperatoreAttivita, case when exists (select * from AssDistintaBaseOrdiniPrevDett where idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio and idAttivita is null and idSottoProdotto is not null) then 1 else 0 end as rigaListaMateriale,case when exists(select * from AttivitaMaterialeEvadibilita where AttivitaMaterialeEvadibilita.idAttivita = Attivita.idAttivita) then 1 else 0 end as rigaListaMaterialeAttivita, case when exists(select * from AssScadenzarioSoggettiRicambi where idSoggetto = Attivita.idSoggetto) then 1 else 0 end as rigaRicambiSoggetto, OrdiniPreventivi.Rifiutato,Attivita.*,Contatti.Nome,Contatti.Cognome,ScadenziarioSoggetti.idProdotto,ScadenziarioSoggetti.nome as nomeSoggetto, Anagrafica.RagioneSociale, Anagrafica.Indirizzo as indirizzoCliente, Anagrafica.Localita as localitaCliente, Anagrafica.Provincia as provinciaCliente,coalesce(Anagrafica.coordinateGPS,'') as anagCoordinateGPS,coalesce(SediOperative.coordinateGPS,'') as sediCoordinateGPS, Anagrafica.Telefono as telefonoCliente, OrdiniPreventivi.OrdinePreventivo,NoteAttivita.idAttivita as idNoteAttivita,VistaRigheDettaglioSoggetti.idAttivita as rigaStorico,coalesce(OrdiniPreventiviDettaglio.semaforo,'') as semaforo,coalesce(OrdiniPreventiviDettaglio.possInsRapp,0) as possInsRapp, OrdiniPreventivi.cuv,Gruppi.Nome as competenza,PrioritaAttivita.descrizione as descrizionePriorita, SediOperative.SedeOperativa, SediOperative.Indirizzo as indirizzoSede, SediOperative.Localita as localitaSede, SediOperative.Provincia as provinciaSede, SediOperative.Telefono as telefonoSede, " + tipoOrdinamento + " as tipoOrdinamento, (select count(*) from Attivita as figli where figli.idAttivitaMaster=Attivita.idAttivita) as numeroFigli, ScadenziarioSoggetti.idSoggettoPadre, padre.nomeMappa as nomeMappa,(select count(*) from FileAttivita where idAttivita=Attivita.idAttivita and (daCancellare=0 or daCancellare is null)) as numeroAllegati,(select count(*) from DatiUlterioriAttivita where idAttivita=Attivita.idAttivita) as datiUlteriori,(select count(*) from DatiUlterioriAttivita where idAttivita=Attivita.idAttivita and idDatoUlterioreAttivita<0) as datiUlterioriIns,(select count(*) from Planner WHERE idAttivita =Attivita.idAttivita) as pianificazioni,  (select DataInizio from Planner WHERE idAttivita =Attivita.idAttivita and DataInizio>='" + dateT + "' order by DataInizio limit 1) as dataPianificazione,Coalesce(OrdiniPreventiviDettaglio.idProdotto,0) as idProdottoDettaglioOrdine,listaMaterialeGestitaDaDettaglioOrdine,Coalesce(Attivita.idOrdinePreventivoDettaglio,0) as idOrdinePreventivoDettaglio, coalesce(OrdiniPreventivi.chiuso, 1) as ordineChiuso, ScadenziarioSoggetti.coordinateGPS as coordinateSoggetto, Attivita.altraSede, Attivita.sedeTestuale, Attivita.indirizzoDest, Attivita.localitaDest, Attivita.provinciaDest, Attivita.nazioneDest, AssMatricolaProdotto.matricola,  COALESCE(Attivita.nonEvadibile, 0) as nonEvadibile, a2.StatoAttivita as statoPadre, (select case when exists (select * from NoteClienti where NoteClienti.idAttivita = Attivita.idAttivita) then 1 else 0 end) as presentiNote, (SELECT CASE WHEN COALESCE(Attivita.Annotazioni, '') <> '' THEN 1 ELSE 0 end) as presentiAnnotazioni,   ScadenziarioSoggetti.idTestuale, cRif.nome || ' ' || cRif.cognome as nomeContattoRiferimento,  CASE WHEN EXISTS (select * from Planner WHERE Planner.idAttivita = Attivita.idAttivita AND substr(Planner.DataInizio, 1, 8) >= '" + datediOggi + "') THEN 1 ELSE 0 END as pianificazioniDaOggi,  CASE WHEN EXISTS (select * from Planner WHERE Planner.idAttivita = Attivita.idAttivita AND substr(Planner.DataInizio, 1, 8) < '" + datediOggi + "') THEN 1 ELSE 0 END as pianificazioniPrecedenti  from Attivita left join Contatti on Attivita.idOperatoreAttivita=Contatti.idContatto  left join Gruppi on Attivita.idGruppo=Gruppi.idGruppo left join Anagrafica on Attivita.idAnagrafica=Anagrafica.idAnagrafica  left join OrdiniPreventivi on Attivita.idOrdinePreventivo=OrdiniPreventivi.idOrdinePreventivo left join PrioritaAttivita on Attivita.priorita=PrioritaAttivita.priorita  left join SediOperative on Attivita.idSedeOperativa=SediOperative.idSedeOperativa  left join Attivita as a2 ON Attivita.idAttivitaPadre = a2.idAttivita  left join ScadenziarioSoggetti on Attivita.idSoggetto=ScadenziarioSoggetti.idSoggetto  left join NoteAttivita ON Attivita.idAttivita = NoteAttivita.idAttivita  left join ScadenziarioSoggetti as padre on ScadenziarioSoggetti.idSoggettoPadre=padre.idSoggetto  left join Planner on Attivita.idAttivita = Planner.idAttivita  left join VistaRigheDettaglioSoggetti ON Attivita.idAttivita = VistaRigheDettaglioSoggetti.idAttivita  LEFT JOIN Contatti as cRif on cRif.idContatto = Attivita.idContattoDiRiferimentoDelCliente left join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio  left join AssMatricolaProdotto on Attivita.idSoggetto = AssMatricolaProdotto.idSoggetto  where Attivita.idDitta=" + Sessione.getIdDitta() +
							  " and (Attivita.idAttivitaMaster is null or Attivita.idAttivitaMaster=0) and (Attivita.produzione is null or Attivita.produzione=0) and (Attivita.rifiutata <> 1 or Attivita.rifiutata is null) " + filtroAperte +
							  " and (((Attivita.idOperatoreAttivita=" + Sessione.getidContatto() +
							  filtroaggiuntivo + filtroOperatoreNull + ")" +
							  filtroOperatori +
							  " and Planner.idTabella is null) " + filtroPlanner + ")" +
							  filtroRicercaTestuale + filtroSoggetto + filtroCompetenza + " " +
							  filtroOrdinamento;
				}
				//se viene utilizzata la ricerca da planner oppure se viene richiesto il dettaglio di una singola attività dal widget
				else {
					//per la ricerca dal planner non è richiesto il controllo su chiuse e aperte
					// (non significativo in quanto vedo sia le chiuse che le aperte), fare dei test per verificare
					//per il dettaglio dal widget non serve richiamare anche il controllo sulle attività aperte
					query2 = "select distinct " + rimuoviAccettazione + " as rimuoviAccettazione, 1 as vediIconaMagazzino, " + mostraIconaElencoMateriale + ", '" + mostraSezioneListaMateriale + "' as mostraSezioneListaMateriale,'" + ricercaTestualeSql + "' as ricercaTestuale,'" + ricercaQr + "' as ricercaQr,Attivita.idOperatoreAttivita, case when exists (select * from AssDistintaBaseOrdiniPrevDett where idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio and idAttivita is null and idSottoProdotto is not null) then 1 else 0 end as rigaListaMateriale,case when exists(select * from AttivitaMaterialeEvadibilita where AttivitaMaterialeEvadibilita.idAttivita = Attivita.idAttivita) then 1 else 0 end as rigaListaMaterialeAttivita, case when exists(select * from AssScadenzarioSoggettiRicambi where idSoggetto = Attivita.idSoggetto) then 1 else 0 end as rigaRicambiSoggetto,  OrdiniPreventivi.Rifiutato,Attivita.*,Contatti.Nome,Contatti.Cognome,ScadenziarioSoggetti.idProdotto,ScadenziarioSoggetti.nome as nomeSoggetto,coalesce(Anagrafica.coordinateGPS,'') as anagCoordinateGPS,coalesce(SediOperative.coordinateGPS,'') as sediCoordinateGPS, Anagrafica.RagioneSociale, Anagrafica.Indirizzo as indirizzoCliente, Anagrafica.Localita as localitaCliente,NoteAttivita.idAttivita as idNoteAttivita, 0 as tipoOrdinamento,coalesce(OrdiniPreventiviDettaglio.semaforo,'') as semaforo,coalesce(OrdiniPreventiviDettaglio.possInsRapp,0) as possInsRapp, Anagrafica.Provincia as provinciaCliente, Anagrafica.Telefono as telefonoCliente, OrdiniPreventivi.OrdinePreventivo, AssMatricolaProdotto.matricola, OrdiniPreventivi.cuv,Gruppi.Nome as competenza,PrioritaAttivita.descrizione as descrizionePriorita, SediOperative.SedeOperativa, SediOperative.Indirizzo as indirizzoSede, SediOperative.Localita as localitaSede, SediOperative.Provincia as provinciaSede, SediOperative.Telefono as telefonoSede,(select count(*) from Attivita as figli where figli.idAttivitaMaster=Attivita.idAttivita) as numeroFigli, ScadenziarioSoggetti.idSoggettoPadre, padre.nomeMappa as nomeMappa,(select count(*) from FileAttivita where idAttivita=Attivita.idAttivita and (daCancellare=0 or daCancellare is null)) as numeroAllegati,(select count(*) from DatiUlterioriAttivita where idAttivita=Attivita.idAttivita) as datiUlteriori,(select count(*) from DatiUlterioriAttivita where idAttivita=Attivita.idAttivita and idDatoUlterioreAttivita<0) as datiUlterioriIns, (select count(*) from Planner WHERE idAttivita =Attivita.idAttivita) as pianificazioni,Coalesce(OrdiniPreventiviDettaglio.idProdotto,0) as idProdottoDettaglioOrdine,listaMaterialeGestitaDaDettaglioOrdine,Coalesce(Attivita.idOrdinePreventivoDettaglio,0) as idOrdinePreventivoDettaglio, coalesce(OrdiniPreventivi.chiuso, 1) as ordineChiuso, ScadenziarioSoggetti.coordinateGPS as coordinateSoggetto, Attivita.altraSede, Attivita.sedeTestuale, Attivita.indirizzoDest, Attivita.localitaDest, Attivita.provinciaDest, Attivita.nazioneDest, COALESCE(Attivita.nonEvadibile, 0) as nonEvadibile, a2.StatoAttivita as statoPadre, (select case when exists(select * from NoteClienti where NoteClienti.idAttivita = Attivita.idAttivita) then 1 else 0 end) as presentiNote, (SELECT CASE WHEN COALESCE(Attivita.Annotazioni, '') <> '' THEN 1 ELSE 0 end) as presentiAnnotazioni,   ScadenziarioSoggetti.idTestuale, cRif.nome || ' ' || cRif.cognome as nomeContattoRiferimento,  CASE WHEN EXISTS (select * from Planner WHERE Planner.idAttivita = Attivita.idAttivita AND substr(Planner.DataInizio, 1, 8) >= '" + datediOggi + "') THEN 1 ELSE 0 END as pianificazioniDaOggi,  CASE WHEN EXISTS (select * from Planner WHERE Planner.idAttivita = Attivita.idAttivita AND substr(Planner.DataInizio, 1, 8) < '" + datediOggi + "') THEN 1 ELSE 0 END as pianificazioniPrecedenti  from  Attivita left join Contatti on Attivita.idOperatoreAttivita=Contatti.idContatto  left join Gruppi on Attivita.idGruppo=Gruppi.idGruppo left join Anagrafica on Attivita.idAnagrafica=Anagrafica.idAnagrafica  left join OrdiniPreventivi on Attivita.idOrdinePreventivo=OrdiniPreventivi.idOrdinePreventivo left join PrioritaAttivita on Attivita.priorita=PrioritaAttivita.priorita  left join SediOperative on Attivita.idSedeOperativa=SediOperative.idSedeOperativa  left join Attivita as a2 ON Attivita.idAttivitaPadre = a2.idAttivita  left join ScadenziarioSoggetti on Attivita.idSoggetto=ScadenziarioSoggetti.idSoggetto  left join ScadenziarioSoggetti as padre on ScadenziarioSoggetti.idSoggettoPadre=padre.idSoggetto  left join NoteAttivita ON Attivita.idAttivita = NoteAttivita.idAttivita  left join Planner on Attivita.idAttivita = Planner.idAttivita  left join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio LEFT JOIN Contatti as cRif on cRif.idContatto = Attivita.idContattoDiRiferimentoDelCliente  left join AssMatricolaProdotto on Attivita.idSoggetto = AssMatricolaProdotto.idSoggetto";
					// Each single-id mode needs the other two ids to be zero. The planner mode
					// also requires a Planner row for the session contact; none of the three adds
					// an open or closed condition.
					if (filtroIdDaPlanner != 0 && filtroWidget == 0 && filtroDaInserimentoRapido == 0) {
						query2 = query2 + " where Attivita.idAttivita = " + filtroIdDaPlanner +
								 " and Planner.idTabella = " + Sessione.getidContatto() + " and (Attivita.produzione is null " +
								 "or Attivita.produzione=0)";

					}
					if (filtroIdDaPlanner == 0 && filtroWidget != 0 && filtroDaInserimentoRapido == 0) {
						query2 = query2 + " where Attivita.idAttivita = " + filtroWidget +
								 " and (Attivita.produzione is null or Attivita.produzione=0)";

					}
					if (filtroIdDaPlanner == 0 && filtroWidget == 0 && filtroDaInserimentoRapido != 0) {
						query2 = query2 + " where Attivita.idAttivita = " + filtroDaInserimentoRapido +
								 " and (Attivita.produzione is null or Attivita.produzione=0)";
					}
				}
				// Holding DatabaseHandler.lock keeps this query from running at the same time as
				// other code that synchronises on the same lock.
				synchronized (DatabaseHandler.lock) {
					query = myDatabaseHandler.eseguiQuery(query2, args);
				}

				ArrayList<ContentValues> valori;
				ArrayList<String> inProdotti = new ArrayList();

				String idProdotto, inValues = "";
				// Collects each distinct nonzero product id once; the column is coalesced to 0 in
				// the query. Rows with 12, 0, 12 and 40 give "12,40,", which is queried as "in
				// (12,40)", and no ids give "in (0)".
				for (int i = 0; i < query.size(); i++) {

					idProdotto = query.get(i).getAsString("idProdottoDettaglioOrdine");
					if (!idProdotto.equals("0")) {
						if (!inProdotti.contains(idProdotto)) {
							inValues += idProdotto + ",";
							inProdotti.add(idProdotto);
						}
					}
				}
				// tengo conto della virgola finale
				valori =
						myDatabaseHandler.eseguiQuery("Select idProdotto,idTipologia from Prodotti where idProdotto in (" +
															   (inValues.length() > 0 ? inValues.substring(0, inValues.length() -
																											  1) : "0") + ")", null);
				HashMap<String, Integer> mappaIdTipoProdotto = new HashMap<String, Integer>();

				// Rows whose values cannot be read are skipped, so their products fall back to
				// tipologia 1 below.
				for (int i = 0; i < valori.size(); i++) {
					try {
						mappaIdTipoProdotto.put(valori.get(i).getAsString("idProdotto"), valori.get(i).getAsInteger(
								"idTipologia"));
					} catch (Exception ignored) {
					}
				}
				// Cleared before the rows are walked, so the maps hold only plans of this load's
				// activities.
				mappaPianificazioni = null;
				mappaPianificazioniGruppo = null;
				mappaGruppiTemporanei = null;

				for (int i = 0; i < query.size(); i++) {

					ContentValues cv = query.get(i);
					idProdotto = cv.getAsString("idProdottoDettaglioOrdine");

					// A product without a Prodotti row gets tipologia 1.
					if (mappaIdTipoProdotto.containsKey(idProdotto))
						cv.put("idTipologiaProdottoDettaglioOrdine", mappaIdTipoProdotto.get(idProdotto));
					else
						cv.put("idTipologiaProdottoDettaglioOrdine", 1);


					if (isManutenzione)
						cv.put("isManutenzione", true);

					// For the cit_service setting with subject, product and matricola present:
					// when the subject itself passes isImpianto its own matricola is stored as
					// matricolaImpianto; otherwise, when its parent passes, the parent's matricola
					// becomes matricolaImpianto and the row's own becomes matricolaParanco.
					if (Sessione.getAppSettingsDitta().equals("cit_service") && 
						cv.get("idSoggetto")!=null && cv.getAsInteger("idSoggetto")!=0 &&
						cv.get("idProdotto")!=null && cv.getAsInteger("idProdotto")!=0 &&
						cv.get("matricola")!=null)
					{
						if (isImpianto(cv.getAsInteger("idSoggetto"),myDatabaseHandler)) {
							cv.put("matricolaImpianto",cv.getAsString("matricola"));
						}
						else if (cv.get("idSoggettoPadre") != null && isImpianto(cv.getAsInteger("idSoggettoPadre"),myDatabaseHandler)) {
							ContentValues rcd=myDatabaseHandler.getRecord("select AssMatricolaProdotto.matricola from " +
								"ScadenziarioSoggetti inner join AssMatricolaProdotto on ScadenziarioSoggetti.idSoggetto = AssMatricolaProdotto.idSoggetto " +
								"where ScadenziarioSoggetti.idSoggetto = "+cv.getAsInteger("idSoggettoPadre"));
							if (rcd!=null && rcd.get("matricola")!=null) {
								cv.put("matricolaImpianto",rcd.getAsString("matricola"));
								cv.put("matricolaParanco",cv.getAsString("matricola"));
							}
						}
					}
					int idSoggetto = 0;

					// The id is also skipped when the stored value is the text "null".
					if (cv.get("idSoggetto") != null && !cv.getAsString("idSoggetto").equals("null"))
						idSoggetto = cv.getAsInteger("idSoggetto");

					String nomeProdotto = null;

					if (cv.get("nome") != null)
						nomeProdotto = cv.getAsString("nome");

					String nomeFormattato = null;

					// Only rows with a subject get nomeSoggettoFormattato, built by
					// Utility.generaNome from the id, the row's nome value and its matricola and
					// idTestuale.
					if (idSoggetto != 0) {
						HashMap<String, String> mappaSoggetto = new HashMap<>();
						mappaSoggetto.put("matricola", cv.getAsString("matricola"));
						mappaSoggetto.put("idTestuale", cv.getAsString("idTestuale"));
						nomeFormattato = Utility.generaNome(idSoggetto, nomeProdotto, mappaSoggetto, myDatabaseHandler);

						cv.put("nomeSoggettoFormattato", nomeFormattato);
					}

					//popolo mappaPianificazioni
					int idAttivita = cv.getAsInteger("idAttivita");
					// Rows with plans from today onwards load only those plans; rows with only
					// earlier plans load all of them; rows without plans add nothing to the maps.
					if (cv.containsKey("pianificazioniDaOggi") && cv.getAsInteger("pianificazioniDaOggi") > 0) {
						caricaPianificazioni(datediOggi, idAttivita, myDatabaseHandler, true, false);

					} else if (cv.containsKey("pianificazioni") && cv.getAsInteger("pianificazioni") > 0) {
						caricaPianificazioni(datediOggi, idAttivita, myDatabaseHandler, false, false);
					}
				}


				myDatabaseHandler.close();

				return query;
			}

			// Runs on the UI thread with the rows returned by doInBackground.
			protected void onPostExecute(final ArrayList<ContentValues> contentValues) {
				super.onPostExecute(contentValues);

				if (arrayListAttivita == null)
					arrayListAttivita = new ArrayList<>();

				arrayListAttivita.clear();
				arrayListAttivita.addAll(contentValues);

				// Sorting here, before the adapter is created, makes the new adapter show the
				// distance order at once.
				if (riordinaInBaseDistanza) {
					riordinaListaInBaseDistanza();
					imageButtonSort.setEnabled(false);
				}

				lista.setVisibility(View.VISIBLE);
				findViewById(R.id.progressBarCaricamento).setVisibility(View.GONE);
				// A new adapter is built on every load; the planning maps it receives may be null.
				BaseAdapterAttivita adapter = new BaseAdapterAttivita(AttivitaActivity.this, arrayListAttivita, mappaPianificazioni, mappaGruppiTemporanei, mappaPianificazioniGruppo);
				adapter.setVediNuove(isVediNuove());
				lista.setAdapter(adapter);
				if (state != null) {
					lista.onRestoreInstanceState(state);
				}
				((TextView) findViewById(R.id.textView1SoggettoSelezionato)).setText(
						getString(R.string.soggetto) + ": " + nomeSoggettoSelezionato);
				//gestione presenza di un soggetto con barcode, idTestuale o matricola corrispondente all'input inserito
				//per scaturire la possibilità di inserimento veloce di un'attività collegata a quel soggetto
				try (DatabaseHandler handler = new DatabaseHandler(AttivitaActivity.this)) {
					// When the search text exactly matches, ignoring case, a subject's barcode,
					// idTestuale or matricola, the first match's id is kept in a hidden TextView
					// and the quick insert panel is shown; inserimentoRapido later reads that id.
					if (!filtroRicerca.equals("") && Utility.isAbilitatoCreazioneAttivita(handler)) {
						textViewIdSoggInsRapido.setText("");
						relativeInsRapidoAttivita.setVisibility(View.GONE);
						ArrayList<ContentValues> soggettiDaRicerca = handler.eseguiQuery(
								"select ScadenziarioSoggetti.idSoggetto, ScadenziarioSoggetti.nome from ScadenziarioSoggetti left join AssMatricolaProdotto on ScadenziarioSoggetti.idSoggetto = AssMatricolaProdotto.idSoggetto where lower(ScadenziarioSoggetti.barcode) = ? or lower(ScadenziarioSoggetti.idTestuale) = ? or lower(AssMatricolaProdotto.matricola) = ?",
								new String[]{filtroRicerca.toLowerCase(), filtroRicerca.toLowerCase(), filtroRicerca.toLowerCase()});
						if (soggettiDaRicerca != null && soggettiDaRicerca.size() > 0) {
							textViewIdSoggInsRapido.setText(soggettiDaRicerca.get(0).getAsString("idSoggetto"));
							relativeInsRapidoAttivita.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * Stores each row's distance from the master position under "distanzaDaMster" as a string,
	 * then sorts ascending. Rows without coordinates use the fallback "Lat:0.0|Long:0.0" from
	 * getLatLongFromString, so they get a real distance; only unparsable values give "".
	 */
	public void riordinaListaInBaseDistanza() {
		DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
		ContentValues cvMaster = myDatabaseHandler.getRecord(
				"select Attivita.coordinateGPS,Anagrafica.coordinateGPS as anagCoordinateGPS from Attivita INNER JOIN " +
				"Anagrafica ON " +
				"Anagrafica.idAnagrafica = Attivita.idAnagrafica where idAttivita = " + idAttivitaPosizioneMaster);
		if (arrayListAttivita.size() > 0) {
			for (int i = 0; i < arrayListAttivita.size(); i++) {
				ContentValues cv = arrayListAttivita.get(i);
				cv.put("distanzaDaMster", calcolaDistanzaGPSOffline(posizioneAttivitaMaster, getLatLongFromString(cv)));
			}
		}
		Collections.sort(arrayListAttivita, new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues first, ContentValues second) {
				// getAsDouble parses the stored string. A row whose distance is "" gives null, and
				// such rows are placed after all others.
				try {
					Double a = first.getAsDouble("distanzaDaMster");
					Double b = second.getAsDouble("distanzaDaMster");
					if (a == null)
						return b == null ? 0 : 1;
					if (b == null)
						return -1;
					return a.compareTo(b);
				} catch (Exception e) {
					return 0;
				}

			}
		});
		myDatabaseHandler.close();
	}

	/**
	 * Both inputs use the form "Lat:<lat>|Long:<long>", and commas become dots so decimal commas
	 * parse. Location.distanceTo returns metres as a float, turned into a string;
	 * "Lat:45,0|Long:9,0" parses to 45.0 and 9.0. A missing part or unparsable number gives "".
	 */
	public static String calcolaDistanzaGPSOffline(String gpsA, String gpsB) {
		String res = "";

		try {
			String latitudeMasterStr = gpsA.split("\\|")[0].replace("Lat:", "").replace(",", ".");
			String longitudeMasterStr = gpsA.split("\\|")[1].replace("Long:", "").replace(",", ".");
			double latitudeMaster = Double.valueOf(latitudeMasterStr);
			double longitudeMaster = Double.valueOf(longitudeMasterStr);

			latitudeMasterStr = gpsB.split("\\|")[0].replace("Lat:", "").replace(",", ".");
			longitudeMasterStr = gpsB.split("\\|")[1].replace("Long:", "").replace(",", ".");
			double latitudeClient = Double.valueOf(latitudeMasterStr);
			double longitudeClient = Double.valueOf(longitudeMasterStr);


			Location locationA = new Location("");
			locationA.setLatitude(latitudeMaster);
			locationA.setLongitude(longitudeMaster);

			Location locationB = new Location("");
			locationB.setLatitude(latitudeClient);
			locationB.setLongitude(longitudeClient);

			res = locationA.distanceTo(locationB) + "";
		} catch (Exception e) {
			res = "";
		}

		return res;
	}

	/**
	 * Users allowed to create activities get the contact's default order and its customer, if one
	 * is set, as defaults for the new activity. Maintenance setups open the quick insert popup for
	 * a result; others open the full editor, passing the selected subject when there is one.
	 */
	public void nuovaAttivita(View view) {

		boolean visualizzaInserimentoRapido = false;

		try (DatabaseHandler handler = new DatabaseHandler(this)) {
			visualizzaInserimentoRapido = Utility.isAbilitatoCreazioneAttivita(handler);
		}
		if (visualizzaInserimentoRapido) {

			Intent intent;
			myDatabaseHandler = new DatabaseHandler(this);
			ContentValues idCommessa = myDatabaseHandler.getRecord(
					"SELECT AssociazioneContattiADitte.idOrdineDefault, OrdiniPreventivi.idAnagrafica, " +
					"Anagrafica.RagioneSociale FROM " +
					"AssociazioneContattiADitte LEFT JOIN OrdiniPreventivi ON OrdiniPreventivi" +
					".idOrdinePreventivo = AssociazioneContattiADitte.idOrdineDefault  LEFT JOIN " +
					"Anagrafica ON Anagrafica.idAnagrafica = OrdiniPreventivi.idAnagrafica  WHERE idContatto = " +
					Sessione.getidContatto() + " AND idOrdineDefault is not null AND idOrdineDefault <> 0"
			);
			myDatabaseHandler.close();
			if (isManutenzione) {
				intent = new Intent(this, InserimentoRapidoAttivitaPopUp.class);
				if (idCommessa != null) {
					intent.putExtra("idCommessaDaUsare", idCommessa.getAsInteger("idOrdineDefault"));
					intent.putExtra("idClienteDaUsare", idCommessa.getAsInteger("idAnagrafica"));
				}
				startActivityForResult(intent, REQUEST_CODE_INS_RAPIDO);
			} else {
				intent = new Intent(this, NuovaAttivitaActivity.class);
				if (idSoggettoSelezionato != 0)
					intent.putExtra("idSoggettoPartenza", idSoggettoSelezionato);
				if (idCommessa != null) {
					intent.putExtra("idCommessaDaUsare", idCommessa.getAsInteger("idOrdineDefault"));
					intent.putExtra("idClienteDaUsare", idCommessa.getAsInteger("idAnagrafica"));
				}
				startActivity(intent);
			}
		} else
			Toast.makeText(this, getString(R.string.avviso_abilitazione), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ContentValues cv = (ContentValues) lista.getItemAtPosition(info.position);
		menu.setHeaderTitle(cv.getAsString("Descrizione"));
		// Only rows with a negative idAttivita get edit and delete; every row can be duplicated.
		if (cv.getAsInteger("idAttivita") < 0) {
			menu.add(0, MENU_MODIFICA, 0, getString(R.string.modifica));
			menu.add(0, MENU_ELIMINA, 0, getString(R.string.elimina));
		}
		menu.add(0, MENU_DUPLICA, 0, getString(R.string.duplica));
		menu.add(0, MENU_DUPLICA_CONCATENA, 0, getString(R.string.duplica_concatena));
	}

	/**
	 * The scroll state is saved before the list is torn down, and the polling thread is stopped so
	 * it does not run while the screen is hidden.
	 */
	@Override
	public void onPause() {
		state = lista.onSaveInstanceState();
		super.onPause();
		if (t1 != null) {
			t1.interrupt();
			t1 = null;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final ContentValues attivita = (ContentValues) lista.getItemAtPosition(info.position);

		if (item.getItemId() == MENU_MODIFICA) {
			Intent intent = new Intent(this, NuovaAttivitaActivity.class);
			intent.putExtra("idAttivita", attivita.getAsInteger("idAttivita"));
			startActivity(intent);
		}

		// After confirmation, an activity is deleted, with its planner rows, only when no
		// RapportiniDettaglio row refers to it; otherwise a warning dialog is shown and nothing
		// changes.
		if (item.getItemId() == MENU_ELIMINA) {

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							//Yes button clicked
							DatabaseHandler db = new DatabaseHandler(AttivitaActivity.this);

							ArrayList<ContentValues> rapportini =
									db.eseguiQuery("Select * from RapportiniDettaglio where idAttivita=" + attivita.getAsInteger(
											"idAttivita"), null);

							if (rapportini.size() == 0) {
								ContentValues parameters = new ContentValues();
								parameters.put("idAttivita", attivita.getAsInteger("idAttivita"));
								db.delete(new Attivita().getNomeTabella(), parameters);
								ContentValues pparameters = new ContentValues();
								pparameters.put("idAttivita", attivita.getAsInteger("idAttivita"));
								db.delete(new Planner().getNomeTabella(), pparameters);
								db.close();
								popolaListView();
							} else {
								db.close();
								Utility.mostraDialog(getString(R.string.attenzione),
										getString(R.string.rapportini_collegati), AttivitaActivity.this, "OK");
							}

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
					}
				}
			};
			Utility.mostraConfermaCancellazioneDialog(this, dialogClickListener);
		}

		if (item.getItemId() == MENU_DUPLICA) {
			duplicaAttivita(attivita.getAsInteger("idAttivita"), false);
		}

		if (item.getItemId() == MENU_DUPLICA_CONCATENA) {
			duplicaAttivita(attivita.getAsInteger("idAttivita"), true);
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Removes the subject filter and its banner, then reloads.
	 */
	public void vediTutte(View view) {
		idSoggettoSelezionato = 0;
		relativeSoggettoSelezionato.setVisibility(View.GONE);
		popolaListView();
	}

	public void chiudi(View view) {
		finish();
	}

	/**
	 * Sets the open or closed state from the tapped label, greys the other label, colours the
	 * tapped one and hides the pager before reloading.
	 */
	public void selezionaStato(View view) {

		mViewPager = (ViewPager) findViewById(R.id.pager);

		if (view.getId() == R.id.filtraAperte) {
			statoSelezionato = STATO_APERTO;
			((TextView) findViewById(R.id.filtraChiuse)).setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
			mViewPager.setVisibility(View.GONE);
		}

		if (view.getId() == R.id.filtraChiuse) {
			statoSelezionato = STATO_CHIUSO;
			((TextView) findViewById(R.id.filtraAperte)).setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
			mViewPager.setVisibility(View.GONE);
		}

		((TextView) view).setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));

		popolaListView();

	}

	public void mostraRicerca(View view) {

		if (relativeFiltri.getVisibility() == View.VISIBLE) {
			relativeFiltri.setVisibility(View.GONE);
		} else {
			relativeFiltri.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lists only operators that share a group with the contact, belong to this company and are
	 * flagged as operators. Entry 0 (blank) clears the filter, entry 1 is the contact, and entry n
	 * maps to row n-2, so choosing 3 selects row 1. An empty operatoriFiltro, as before the first
	 * load, gives an empty IN list, no rows and no dialog.
	 */
	public void selezionaOperatore(View view) {

		String operatori = "";
		for (int i = 0; i < operatoriFiltro.size(); i++)
			operatori += operatoriFiltro.get(i) + ",";

		operatori = operatori.length() > 1 ? operatori.substring(0, operatori.length() - 1) : operatori;

		ArrayList<ContentValues> operatoriVal;

		myDatabaseHandler = new DatabaseHandler(this);

		operatoriVal = myDatabaseHandler.eseguiQuery(
				"Select Contatti.* from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta=" + Sessione.getIdDitta() + " and contatti.Operatore=1 and Contatti.idContatto in (" + operatori + ") order by Contatti.Cognome, Contatti.Nome",
				null
		);
		myDatabaseHandler.close();
		if (operatoriVal.size() != 0) {

			final String[] op = new String[operatoriVal.size() + 2];
			op[0] = "";
			op[1] = nomeContatto;
			for (int i = 0; i < operatoriVal.size(); i++)
				op[i + 2] = operatoriVal.get(i).getAsString("Cognome") + " " + operatoriVal.get(i).getAsString("Nome");

			Utility.mostraSelezioneDialog(getString(R.string.filtro_operatore), op, AttivitaActivity.this,
										  new DialogInterface.OnClickListener() {
											  @Override
											  public void onClick(DialogInterface dialog, int which) {

												  if (which == 0)
													  idOperatoreSelezionato = 0;
												  if (which == 1)
													  idOperatoreSelezionato = Sessione.getidContatto();
												  if (which > 1)
													  idOperatoreSelezionato = operatoriVal.get(which - 2).getAsInteger(
															  "idContatto");

												  spinnerOperatore.setText(op[which]);
												  popolaListView();

											  }
										  }
			);
		}
	}

	//funzione per identificare se tiriamo su la vista delle Attività Nuove o delle Attività Vecchie
	public boolean isVediNuove() {
		return vediNuove;
	}

	/**
	 * Runs a synchronisation scoped to the selected subject when the device is online; otherwise a
	 * toast reports the missing connection.
	 */
	public void caricaVecchieAttivita(View view) {
		if (Utility.isOnline(this)) {
			Sincronizzatore synch = new Sincronizzatore(AttivitaActivity.this);
			synch.setIdSoggettoAttivitaMappa(idSoggettoSelezionato);
			synch.execute();

		} else
			Toast.makeText(AttivitaActivity.this, R.string.connessione_assente, Toast.LENGTH_LONG).show();
	}

	/**
	 * Users whose profile allows assignment to all competences see every group; others see only
	 * groups they are associated with in this company. Entry 0 clears the filter, and entry n maps
	 * to row n-1.
	 */
	public void selezionaCompetenza(View view) {

		final ArrayList<ContentValues> competenze;
		myDatabaseHandler = new DatabaseHandler(this);

		ContentValues utenza = myDatabaseHandler.getRecord("select AbilitatoAssegnazioneAttTutteCompetenze from " +
														   "ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza " +
														   "where Contatti.idContatto = "
														   + Sessione.getidContatto());
		if (utenza != null && utenza.get("AbilitatoAssegnazioneAttTutteCompetenze") !=
			null && utenza.getAsInteger("AbilitatoAssegnazioneAttTutteCompetenze") == 1) {
			competenze = myDatabaseHandler.eseguiQuery("select * from Gruppi", null);
		} else {
			String sql = "SELECT Gruppi.*  from Gruppi  "
						 + "inner join AssociazioneGruppoOperatore oN AssociazioneGruppoOperatore.idGruppo = Gruppi.idGruppo "
						 + " inner join Contatti oN AssociazioneGruppoOperatore.idOperatoreAss = Contatti.idContatto "
						 + " WHERE Gruppi.idDitta=" + Sessione.getIdDitta()
						 + " AND Contatti.idContatto=" + Sessione.getidContatto();

			competenze = myDatabaseHandler.eseguiQuery(sql, null);
		}

		myDatabaseHandler.close();

		if (competenze.size() != 0) {

			final String[] op = new String[competenze.size() + 1];
			op[0] = "";
			for (int i = 0; i < competenze.size(); i++)
				op[i + 1] = competenze.get(i).getAsString("nome");

			Utility.mostraSelezioneDialog(getString(R.string.filtro_competenza), op, AttivitaActivity.this,
										  new DialogInterface.OnClickListener() {
											  @Override
											  public void onClick(DialogInterface dialog, int which) {

												  if (which == 0)
													  idCompetenzaSelezionata = 0;
												  else
													  idCompetenzaSelezionata = competenze.get(which - 1)
																  .getAsInteger("idGruppo");

												  spinnerCompetenza.setText(op[which]);
												  popolaListView();

											  }
										  }
			);
		}
	}

	/**
	 * Hides the sort panel and clears its tag so the next mostraOrdinamento tap opens it again,
	 * then maps the checked type to 0 to 3, stores it with the direction ("1" ascending, "0"
	 * descending) and reloads.
	 */
	public void riordinaLista(View view) {
		linearOrdinamento.setVisibility(View.GONE);
		linearOrdinamento.setTag(R.string.aperte, null);

		SharedPreferences sp = getSharedPreferences("GOL", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();

		if (ordin_default.isChecked()) {
			tipoOrdinamento = 0;
		} else if (ordin_pianificazione.isChecked()) {
			tipoOrdinamento = 1;
		} else if (ordin_scadenza.isChecked()) {
			tipoOrdinamento = 2;
		} else if (ordin_creazione.isChecked()) {
			tipoOrdinamento = 3;
		}
		spe.putString("ordinamento", Integer.toString(tipoOrdinamento));

		spe.putString("ordinamento_crescente", ordin_crescente.isChecked() ? "1" : "0");

		spe.apply();
		popolaListView();
	}

	public void apriMappaGenerale(View v) {
		startActivity(new Intent(this, MappaGeneraleAttivita.class));
	}

	/**
	 * Request code 1 is shared by the permission request and the scan. When the permission is
	 * missing only the request is made and no scan starts on this tap.
	 */
	public void fltraDaQrCode(View v) {
		//Verifico che ci siano le Authorization per l'utilizzo della fotocamera
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
			== PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.CAMERA},
					1);
		} else {
			startActivityForResult(Utility.getIntentBarcodeActivity(this), 1);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// A nonempty scan opens a new instance of this screen, in QR mode, on top of this
				// one.
				String contents = data.getStringExtra("SCAN_RESULT");
				if (!contents.equals("")) {
					Intent qrAttivitaIntent = new Intent(this, AttivitaActivity.class);
					qrAttivitaIntent.putExtra("filtroQR", contents);
					startActivity(qrAttivitaIntent);
				}
			}
		} else if (requestCode == REQUEST_CODE_INS_RAPIDO) {
			if (resultCode == RESULT_OK) {
				// A successful quick insert only refreshes the current adapter; the rows are not
				// queried again here.
				if (lista != null && lista.getAdapter() != null) {
					((BaseAdapterAttivita) lista.getAdapter()).notifyDataSetChanged();
					Toast.makeText(this, R.string.attivita_inserita, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == REQUEST_CODE_RESO_CANTIERE) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.operazione_terminata_correttamente, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reads the master activity's coordinates, preferring the activity's own, then its site's,
	 * then its customer's, stores them as the reference point, turns on distance sorting and
	 * reloads.
	 */
	public void riordinaInBaseDistanzaMaster(int idAtt) {
		DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
		//recupero la posizione del master per ordinare tutto in relazione al meno distante
		ContentValues cvMaster = myDatabaseHandler.getRecord(
				"select Attivita.*,Anagrafica.coordinateGPS as anagCoordinateGPS,SediOperative.coordinateGPS as " +
				"sediCoordinateGPS from Attivita  INNER JOIN " +
				"Anagrafica ON Anagrafica.idAnagrafica = Attivita.idAnagrafica  left join " +
				"SediOperative ON SediOperative.idSedeOperativa = Attivita.idSedeOperativa where idAttivita = " +
				idAtt);
		String gpsMaster = getLatLongFromString(cvMaster);
		if (!gpsMaster.equals("")) {
			riordinaInBaseDistanza = true;
			idAttivitaPosizioneMaster = idAtt;
			posizioneAttivitaMaster = gpsMaster;
			popolaListView();
		}
		myDatabaseHandler.close();
	}

	/**
	 * Picks the first nonempty of coordinateGPS, sediCoordinateGPS and anagCoordinateGPS, or
	 * "Lat:0.0|Long:0.0" when all three are missing or empty.
	 */
	public String getLatLongFromString(ContentValues cv) {
		String gps = "Lat:0.0|Long:0.0";
		if (cv.get("coordinateGPS") != null && !cv.getAsString("coordinateGPS").equals("")) {
			gps = cv.getAsString("coordinateGPS");
		} else if (cv.get("sediCoordinateGPS") != null && !cv.getAsString("sediCoordinateGPS").equals("")) {
			gps = cv.getAsString("sediCoordinateGPS");
		} else if (cv.get("anagCoordinateGPS") != null && !cv.getAsString("anagCoordinateGPS").equals("")) {
			gps = cv.getAsString("anagCoordinateGPS");
		}
		return gps;
	}

	/**
	 * Gives "Indirizzo, Localita(Provincia)" only when all three fields are present; otherwise "".
	 */
	private String getInfoCliente(int idAnagrafica) {
		DatabaseHandler myDatabaseHandler = new DatabaseHandler(this);
		ContentValues cv = myDatabaseHandler.getRecord(
				"select * from Anagrafica where idAnagrafica = " + idAnagrafica);
		myDatabaseHandler.close();
		if (cv != null && cv.get("Indirizzo") != null && cv.get("Localita") != null && cv.get("Provincia") != null)
			return cv.get("Indirizzo") + ", " + cv.get("Localita") + "(" + cv.get("Provincia") + ")";
		else
			return "";
	}

	/**
	 * Uses the subject id left by the last load's exact-match check; nothing happens while that
	 * text is empty.
	 */
	public void inserimentoRapido(View v) {
		if (!textViewIdSoggInsRapido.getText().equals("")) {
			Intent intent = new Intent(this, InserimentoRapidoAttivitaPopUp.class);
			intent.putExtra("idSoggetto", Integer.valueOf(textViewIdSoggInsRapido.getText().toString()));
			startActivityForResult(intent, REQUEST_CODE_INS_RAPIDO);
		}
	}

	/**
	 * On confirmation the user type is checked against the server before a full synchronisation
	 * starts.
	 */
	public void lanciaSincronizzazione() {
		Utility.mostraConfermaDialog(this, null,
									 getResources().getString(R.string.messaggio_attivita_da_sincronizzare),
									 new DialogInterface.OnClickListener() {
										 @Override
										 public void onClick(DialogInterface dialog, int which) {
											 if (which == DialogInterface.BUTTON_POSITIVE) {
												 Utility.controllATipoUtenzaServer(AttivitaActivity.this);
												 new Sincronizzatore(AttivitaActivity.this).execute();
											 }
										 }
									 }
		);
	}

	/**
	 * Counts pairs of this subject and its child subjects where both have a product; the result is
	 * true only when that count is exactly 2.
	 */
	private static boolean isImpianto(int idSoggetto, DatabaseHandler myDb) {
		ContentValues rcd=myDb.getRecord("select count(*) as nChildren from ScadenziarioSoggetti t1 " +
				"inner join ScadenziarioSoggetti t2 on t1.idSoggetto = t2.idSoggettoPadre " +
				"where t1.idSoggetto = " + idSoggetto+" and t1.idProdotto is not null "+
				"and t2.idProdotto is not null");
		return (rcd!=null && rcd.get("nChildren")!=null && rcd.getAsInteger("nChildren")==2);
	}

	/**
	 * Only the code "Log.Out" acts: it opens the login screen with FLAG_ACTIVITY_CLEAR_TOP and the
	 * daQrCode flag. Any other code is ignored.
	 */
	private void gestisciLetturaCodiceABarre(String codiceABarre) {
		if (codiceABarre.equals("Log.Out")) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("daQrCode", true);
			startActivity(intent);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key events other than ACTION_DOWN are reported as handled, so key releases never reach
		// the field.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return true;
		if (keyCode == KeyEvent.KEYCODE_ENTER && v.getId() == editTextBarcode.getId()) {
			gestisciLetturaCodiceABarre(editTextBarcode.getText().toString().trim());
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		// Returning false for key presses lets the barcode field still process them.
		return false;
	}

	public void mostraOrdinamento(View v) {
		// The tag stored under R.string.aperte marks the panel as open; a null tag means closed.
		if (linearOrdinamento.getTag(R.string.aperte) == null) {
			linearOrdinamento.setVisibility(View.VISIBLE);
			linearOrdinamento.setTag(R.string.aperte, true);
		} else {
			linearOrdinamento.setVisibility(View.GONE);
			linearOrdinamento.setTag(R.string.aperte, null);
		}
	}

	/**
	 * Copies the activity row under the next free id. Creator and operator become the session
	 * contact, the insertion time becomes now, and the copy is marked for synchronisation and
	 * linked to its origin; it is also marked as concatenated to the source when isConcatena is
	 * true. Ticket code, modification date and sync session are removed. Attachments are then
	 * copied, and a copy error is only printed, so the new screen still opens filtered to the new
	 * id.
	 */
	public void duplicaAttivita(int idAttivita, boolean isConcatena) {
		final ContentValues contentValues = new ContentValues();

		try (DatabaseHandler myDb = new DatabaseHandler(getApplicationContext())) {

			ContentValues cv = myDb.getRecord(" SELECT * from Attivita where idAttivita = " + idAttivita);

			int nextId = myDb.getProssimoId(new Attivita());

			if (cv.size() > 0) {
				cv.put("idOperatore", Sessione.getidContatto());
				cv.put("idCreatore", Sessione.getidContatto());
				cv.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
				cv.put("idAttivita", nextId);
				cv.put("daSincronizzare", "1");

				if (isConcatena) {
					cv.put("idAttivitaPadreConcat", idAttivita);
				} else
					cv.remove("idAttivitaPadreConcat");

				cv.put("idAttivitaOrigineDuplicazione", idAttivita);
				cv.remove("codTicket");
				cv.remove("DataModifica");
				cv.remove("idSessioneSincro");
			}

			myDb.insert(new Attivita(), cv);

			try {
				duplicaAllegati(idAttivita, nextId, myDb);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Intent attivitaIntent = new Intent(this, AttivitaActivity.class);
			attivitaIntent.putExtra("filtroDaInserimentoRapido", nextId);
			startActivity(attivitaIntent);
		}
	}

	/**
	 * Each attachment row gets a new id, points to the new activity and keeps the old id in
	 * idFileCopia. Its fictitious name becomes the new activity id plus "_" plus nomeFile, since
	 * idAttivita is already replaced, so activity 57 and "foto.jpg" give "57_foto.jpg". Only rows
	 * with a negative old id also get their file copied in GOL/FileAttivita.
	 */
	public void duplicaAllegati(int idAttivitaOld, int idAttivitaNew, DatabaseHandler myDb) throws IOException {

		ArrayList<ContentValues> allegati =
				myDb.eseguiQuery("SELECT * from FileAttivita where idAttivita = " + idAttivitaOld
				);

		boolean pathJpg = Utility.isFormatoJPGAllegatiAbilitato(this);

		if (allegati != null && allegati.size() > 0) {
			for (int i = 0; i < allegati.size(); i++) {
				ContentValues cv = allegati.get(i);
				int nextId = myDb.getProssimoId(new FileAttivita());

				int idFileOld = cv.getAsInteger("idFile");
				String nomeFileFittizioOld = cv.getAsString("nomeFittizzio");

				String nomeFile = cv.getAsString("nomeFile");

				cv.put("idFile", nextId);
				cv.put("idAttivita", idAttivitaNew);
				cv.put("nomeFile", nomeFile);
				cv.put("idFileCopia", idFileOld);

				cv.put("nomeFittizzio", cv.getAsInteger("idAttivita") + "_" + nomeFile);

				cv.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
				cv.put("idOperatore", Sessione.getidContatto());

				if (idFileOld < 0) {
					File in = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FileAttivita" + File.separator + nomeFileFittizioOld);
					File out = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FileAttivita" + File.separator + cv.getAsString("nomeFittizzio"));

					// The finally block closes both channels even when the transfer throws, and
					// the IOException then reaches duplicaAttivita.
					FileChannel inChannel = null, outChannel = null;
					try {
						inChannel = new FileInputStream(in).getChannel();
						outChannel = new FileOutputStream(out).getChannel();
						outChannel.transferFrom(inChannel, 0, inChannel.size());
					} finally {
						if (inChannel != null) {
							inChannel.close();
						}

						if (outChannel != null) {
							outChannel.close();
						}
					}

					myDb.insert(new FileAttivita(), cv);

				} else {
					myDb.insert(new FileAttivita(), cv);
				}
			}
		}
	}


	/**
	 * Loads the plans of one activity that are on the session contact or whose activity is
	 * assigned to the contact, optionally only from today, ordered by the first 12 characters of
	 * DataInizio. The maps are created only when there are rows. With updateManuale the activity's
	 * old entries are removed first; popolaListView passes false because it has already reset the
	 * maps.
	 */
	public void caricaPianificazioni(String datediOggi, int idAttivita, DatabaseHandler myDatabaseHandler, boolean soloDaOggi, boolean updateManuale) {
		//costruisco la mappa delle pianificazioni
		ArrayList<ContentValues> array;
		String queryPlan = "";

		if (soloDaOggi)
			queryPlan = " AND substr(Planner.DataInizio, 1, 8) >= '" + datediOggi + "'";

		array = myDatabaseHandler.eseguiQuery("SELECT distinct " +
										"Planner.DataInizio,Planner.DataFine,Planner.idGruppoPlanner,Planner.Tabella,Contatti.Nome as nome,Contatti.Cognome as cognome,Veicoli.nome as nomeVeicolo, Attrezzature.nome as nomeAttrezzatura FROM Planner " +
										"left JOIN Contatti ON Planner.idTabella = Contatti.idContatto " +
										"left join Veicoli on Veicoli.idVeicolo = Planner.idTabella " +
										"left join Attivita ON Planner.idAttivita = Attivita.idAttivita " +
										"left join Attrezzature on Attrezzature.idAttrezzatura = Planner.idTabella " +
										"WHERE Planner.idAttivita = " +
										idAttivita + " AND (idTabella = " + Sessione.getidContatto() +
										" or Attivita.idOperatoreAttivita = " + Sessione.getidContatto() + ")" + queryPlan +
										" ORDER BY substr(Planner.DataInizio, 1, 12)",
								null);

		if (array != null && !array.isEmpty()) {
			if (mappaPianificazioni == null)
				mappaPianificazioni = new HashMap<>();

			if (mappaPianificazioniGruppo == null)
				mappaPianificazioniGruppo = new HashMap<>();

			if (mappaGruppiTemporanei == null)
				mappaGruppiTemporanei = new HashMap<>();

			if (updateManuale) {
				mappaPianificazioni.remove(idAttivita);
				mappaPianificazioniGruppo.remove(idAttivita);
				mappaGruppiTemporanei.remove(idAttivita);
			}

			for (int j = 0; j < array.size(); j++) {

				int idGruppoPlanner = 0;

				if (array.get(j).get("idGruppoPlanner") != null)
					idGruppoPlanner = array.get(j).getAsInteger("idGruppoPlanner");

				// For rows outside a group, once per activity, the plans on contacts ("C"),
				// equipment ("A") and vehicles ("V") are grouped by kind. These three queries are
				// not limited to the session contact, and empty kinds are left out of the map.
				if (idGruppoPlanner == 0) {

					if (!mappaPianificazioniGruppo.containsKey(idAttivita)) {

						HashMap<String, ArrayList<ContentValues>> map = new HashMap<>();

						//pianificazioni su risorse umane (nome cognome)
						ArrayList<ContentValues> pianUser = myDatabaseHandler.eseguiQuery("Select * from Planner inner join Contatti ON Contatti.idContatto = Planner.idTabella where idAttivita = " + idAttivita + " and idTabella <> 0 and Tabella = 'C' and Planner.idGruppoPlanner = 0" + queryPlan + " order by substr(Planner.DataInizio, 1, 12), Contatti.Cognome, Contatti.Nome");
						if (!pianUser.isEmpty())
							map.put("C", pianUser);

						//pianificazioni su attrezzature (nome attrezzatura)
						ArrayList<ContentValues> pianAttrezzature = myDatabaseHandler.eseguiQuery("Select * from Planner inner join Attrezzature ON Attrezzature.idAttrezzatura = Planner.idTabella where idAttivita = " + idAttivita + " and idTabella <> 0 and Tabella = 'A'" + queryPlan);
						if (!pianAttrezzature.isEmpty())
							map.put("A", pianAttrezzature);

						//pianificazioni su veicoli (nome veicolo)
						ArrayList<ContentValues> pianVeicoli = myDatabaseHandler.eseguiQuery("Select * from Planner inner join Veicoli on Veicoli.idVeicolo = Planner.idTabella where idAttivita = " + idAttivita + " and idTabella <> 0 and Tabella = 'V'" + queryPlan);
						if (!pianVeicoli.isEmpty())
							map.put("V", pianVeicoli);

						if (!map.isEmpty())
							mappaPianificazioniGruppo.put(idAttivita, map);
					}
				} else     //per pianificazioni di gruppo
				{
					if (mappaGruppiTemporanei == null)
						mappaGruppiTemporanei = new HashMap<>();

					// For group plans, once per activity, every plan of the activity is stored
					// with contact, vehicle and equipment names. Contacts without a name sort last
					// through the 'zzz' fallback.
					if (!mappaGruppiTemporanei.containsKey(idAttivita)) {
						ArrayList<ContentValues> listaPianificazioni = myDatabaseHandler.eseguiQuery("SELECT Planner.*," +
																							  "Contatti.Nome as nome,Contatti.Cognome as cognome, Veicoli.nome as nomeVeicolo, Attrezzature.nome as nomeAttrezzatura FROM " +
																							  "PLANNER left JOIN Contatti ON Planner.idTabella = " +
																							  "Contatti.idContatto left join Veicoli on Veicoli" +
																							  ".idVeicolo = Planner.idTabella left join " +
																							  "Attrezzature on Attrezzature.idAttrezzatura = Planner.idTabella where idAttivita = " + idAttivita + queryPlan + " ORDER BY Planner.DataInizio, COALESCE(Contatti.Cognome, 'zzz'), COALESCE(Contatti.Nome, 'zzz'), Veicoli.nome, Attrezzature.nome");

						mappaGruppiTemporanei.put(idAttivita, listaPianificazioni);

					}
				}
			}

			// The summary rows always replace any earlier entry for this activity, whatever the
			// branches above stored.
			mappaPianificazioni.put(idAttivita, array);
		}
	}

}
