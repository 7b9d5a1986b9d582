/*
 * Builds and saves one Attivita row from a form backed by the local SQLite database. onCreate
 * reads the intent extras and lookup tables to fill the choice lists and defaults, and
 * impostaValoriModifica loads the stored row when idAttivita is non-zero. The seleziona* handlers
 * let the user pick the site, order, order line, competence, operator, priority and cost centre,
 * and each pick is kept in an id field where 0 means none. salva reads those fields to insert or
 * update the row, and may create an order or order line first; _conclusa then writes the closing
 * fields and finishes the screen. popolaCommesse and popolaDettaglioCommessa reset the order and
 * line picks, so any restore of a stored pick has to run after them. A background task can also
 * ask the server to duplicate a template contract and copy the returned tables into the local
 * database.
 */
package app.outlink.gol;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.outlink.gol.records.AnagraficaRecord;
import app.outlink.gol.records.CompetenzeDettaglioRecord;
import app.outlink.gol.records.CompetenzeRecord;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoCorpo;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.OrdiniPreventivi;
import app.outlink.gol.tables.OrdiniPreventiviDettaglio;
import app.outlink.gol.tables.Planner;
import app.outlink.gol.tables.PrioritaAttivita;
import app.outlink.gol.tables.RegoleOrarieServiziRighe;
import app.outlink.gol.tables.RegoleOrarieServiziTestate;
import app.outlink.gol.views.GolScrollVIew;
import com.toptoche.searchablespinnerlibrary.SearchableListDialog;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import java.io.FileReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// Activity used to create a new activity record, with its form controls, selection
// state, and lists of choices for clients, orders, branches, and priorities.
/**
 * Screen for creating or editing an activity. idAttivita 0 means a new activity, non-zero means
 * editing; the zero id fields mean "nothing chosen yet".
 *
 * Screen for creating or editing one Attivita record. It can optionally create an order with its
 * detail row in the same save.
 */
public class NuovaAttivitaActivity extends GOLActivity {

    /**
     * Request code for the barcode scanner result. onActivityResult also handles 1 for the
     * new-client screen and 2 for both soggetto pickers, so this value must stay distinct from
     * those two.
     */
    private static final int RICERCA_TRAMITE_BARCODE = 3;

    /**
     * Template contract and client site chosen in contrattoDaModello. callAsyncDuplicaModello
     * sends both to the server, and the template id is also written as idOrdinePreventivoOriginale
     * on every order row copied back.
     */
    private int idOrdinePreventivo = 0;
    private EditText CapDest;
    private CheckBox checkBoxRichiestaOfferta, checkBoxReponsabili;
    private int idSedeCliente = 0;
    private ImageButton imageAggiungiSoggetto;
    private LinearLayout frameAltraSede;
    /**
     * Rows cached from local queries. Each selection dialog builds its labels from one of these
     * lists in the same order, so the index the user picks is used directly to read the matching
     * id back from the list.
     */
    private ArrayList<ContentValues> arrayListCausali = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListClienti = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListCommesse = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListDettagliCommesse = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListGruppi = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListGruppiDettaglio = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListOperatori = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListPriorita = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListSedi = new ArrayList<ContentValues>();
    /**
     * Operators offered by selezionaOperatore. The list is rebuilt when a competence is picked or
     * an existing row is loaded. The dialog puts a blank entry at position 0, so dialog index
     * which maps to list index which - 1.
     */
    private ArrayList<ContentValues> arrayListOperatoriSpinner = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayComponenti = new ArrayList<ContentValues>();
    /**
     * True while the new-order panel is open. If editTextCommessa is not empty, salva then creates
     * a new order and one order line from that text, and the new ids replace any order picked
     * before.
     */
    private boolean nuovaCommessa = false;
    private int daSincronizzare = 0; // 1 si 0 no
    /**
     * 0 means a new activity and a positive value an existing one; several checks treat any value
     * <= 0 as new. After an insert, salva replaces it with the new id so that _conclusa updates
     * the row just written.
     */
    private int idAttivita;
    // id del cliente in anagrafica
    private int idCliente;
    /**
     * Client passed by the caller. On a new activity a non-zero value becomes idCliente and
     * preselects that client's name and sites. Together with idCommessa it also preselects the
     * order.
     */
    private int idClienteDaUsare;
    private int idCommessa;
    private int idDettaglioCommessa;
    /**
     * 0 means no explicit pick. salva then assigns the current contact as accepted operator only
     * when the read-only operator label is visible; otherwise the operator column is stored as
     * null.
     */
    private int idOperatoreSelezionato;
    /**
     * When true, onCreate preselects the order line passed by the caller and fills a fixed
     * description. _conclusa then returns idCreazione to the caller as idAttivitaCreata.
     */
    private boolean ritornaIdAttivita;
    private GOLCalendario data;
    private TextView textViewData;
    private TextView textViewOperatore, spinnerComponente;
    private TextView textViewPriorita;
    /**
     * Slot start passed by the planner. onCreate rounds it to the nearest quarter hour, and
     * checkStraordinario clones it as a template, so it must be set whenever checkStraordinario
     * runs.
     */
    private Calendar datiPlanner;
    private EditText editTextDescrizione, editTextAnnotazioni, editTextMinuti,
            indirizzoSedeDest, NazioneDest, ProvDest, localitaSedeDest, textAltraSedeDest;
    private EditText ediTextOre;
    private TextView textOraOrarioInizio, textMinutiOrarioInizio, txtContattoRiferimento, textOrarioStraordinario;
    private TextView noteGaranzia, scadenzaGaranzia;
    private CheckBox altraSede;
    private CheckBox checkRapportiniNonFatturabili;
    private CheckBox checkBoxEsito, checkBoxConclusa, checkSedeTestuale;
    private LinearLayout linearRapportiniNonFatturabili;
    // Se idSoggetto e' settato carico automaticamente cliente, sede, commessa e soggetto
    private int idSoggetto = 0;
    private AutoCompleteTextView editTextCliente, editTextCompetenza;
    private SearchableSpinner specialSpinner, specialSpinnerDettaglio;
    private TextView spinnerOperatore;
    private TextView spinnerPriorita;
    private TextView spinnerCompetenza, spinnerCompetenzaDettaglio;
    private TextView spinnerDettaglioCommessa;
    private TextView spinnerSede;
    private GolScrollVIew scrollView;
    private LinearLayout relativeSoggetto;
    private boolean daModifica = false;
    /**
     * Selection ids read by salva. 0 means nothing is chosen, and salva then stores null or leaves
     * the column out.
     */
    private int idSedeSelezionata = 0;
    private int idCompetenzaSelezionata = 0;
    private int idCompetenzaDettaglioSelezionata = 0;
    private int idPrioritaSelezionata = 0;
    private int idCommessaSelezionata = 0;
    private TextView spinnerTipoCommessa, spinnerCommessa;
    private int idCommessaDettaglioSelezionata = 0;
    private int idCentroDiCostoSelezionato = 0;
    /**
     * Default 2 matches the first entry offered by selezionaTipoCommessa. A new order created
     * without an explicit type pick is therefore stored with type 2, the same as picking that
     * first entry.
     */
    private int idTipoCommessaSelezionato = 2;
    private int idComponenteSelezionato = 0;
    private LinearLayout layoutCDC;

    private Switch pianificabile, sincronizza, condivisa, continuativa;
    private TextView textViewCodTicket = null;
    private String statoAttivita = "";
    private TextView spinnerCDC;
    private ArrayList<ContentValues> arrayListCentriCosto = new ArrayList<>();
    /**
     * When the current contact is flagged terzista, clientiDaMostrare holds the id list that
     * onResume puts inside an IN clause. This limits the ditta's own clients shown in the
     * autocomplete.
     */
    private boolean terzista = false;
    String clientiDaMostrare = "";
    private int altezzaFooter = 0;
    private boolean daRappDettPerModifica;
    private EditText editTextCommessa;
    private LinearLayout linearFooter, linearOrePlanner;
    private boolean daPlanner = false;
    private boolean lavorativo = false;
    /**
     * Becomes false when AttivitaSezioniVisibili hides the RFATT section for this ditta. The
     * not-billable checkbox row then stays hidden.
     */
    private boolean visibilitaCheckFatturabilita = true;
    private LinearLayout linearCampiAggiuntivi = null;
    /**
     * Maps each extra field's column name to the view created for it. salva writes every entry
     * into the Attivita row as text, and impostaValoriModifica writes stored values back into the
     * views.
     */
    private HashMap<String, View> mappaCampiAggiunmtivi = null;
    private TextView textDenominazioneTooltip;
    private int lastScrollY = 0;
    /**
     * Id given to the inserted row by getProssimoId. It stays 0 on edits, so in that case
     * _conclusa returns 0 as idAttivitaCreata.
     */
    private int idCreazione = 0;
    /**
     * True when the caller passed an order id. After an insert, salva opens AttivitaActivity
     * filtered on the new activity before _conclusa closes this screen.
     */
    private boolean daInserimentoRapido = false;
    /**
     * Set when the picked order asks for an automatic line and no line id came from the caller.
     * salva then inserts an order line titled with the description before inserting the activity,
     * and links the activity to that line.
     */
    private boolean generaOrdPrevDett = false;
    /**
     * Last title that applicaDettaglioDescrizione copied into the description. It lets a later
     * order-line pick replace that title without overwriting text the user typed.
     */
    private String descrizioneDaDettaglio = "";
    /**
     * Order linked to the row when it was loaded for editing. salva uses it to decide whether an
     * empty order pick should clear the stored link.
     */
    private int idOrdinePreventivoOld = 0;

    /**
     * True only while impostaValoriModifica ticks checkBoxConclusa. The Conclusa listener then
     * skips its checks and confirmation dialog during loading.
     */
    boolean importingData = false;

	/**
	 * Inizializza tutte le componenti, spinner, autcomplete con i contatti dei
	 * clienti in anagrafica, preleva i dati passati per intent, esegue query
	 * nel db.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the layout is set. Its value decides later whether the screen loads a stored
		// row (non-zero) or applies the new-activity defaults.
		idAttivita = getIntent().getIntExtra("idAttivita", 0);
		setContentView(R.layout.activity_nuova_attivita);
		ritornaIdAttivita = getIntent().getBooleanExtra("ritornaIdAttivita", false);
		idDettaglioCommessa = getIntent().getIntExtra("idDettaglioCommessaDaUsare", 0);
		idCommessa = getIntent().getIntExtra("idCommessaDaUsare", 0);
		idClienteDaUsare = getIntent().getIntExtra("idClienteDaUsare", 0);
		// A passed order id alone turns on the rapid-insert flow, whether or not a client id was
		// also passed.
		daInserimentoRapido = idCommessa != 0;
		daRappDettPerModifica = getIntent().getBooleanExtra("daRappDettPerModifica", false);
		spinnerCommessa = (TextView) findViewById(R.id.spinnerCommessa);
		spinnerDettaglioCommessa = (TextView) findViewById(R.id.spinnerDettCommessa);
		spinnerCDC = (TextView) findViewById(R.id.spinnerCDC);
		spinnerComponente = (TextView) findViewById(R.id.spinnerComponente);
		spinnerPriorita = (TextView) findViewById(R.id.spinnerPriorita);
		textViewData = (TextView) findViewById(R.id.textViewData);
		spinnerSede = (TextView) findViewById(R.id.spinnerSede);
		textViewPriorita = (TextView) findViewById(R.id.textViewPriorita);
		spinnerOperatore = (TextView) findViewById(R.id.spinnerOperatore);
		sincronizza = (Switch) findViewById(R.id.switchSincronizzaAttivita);
		condivisa = (Switch) findViewById(R.id.switchCondivisa);
		pianificabile = (Switch) findViewById(R.id.switchPianificabile);
		continuativa = (Switch) findViewById(R.id.switchContinuativa);
		editTextDescrizione = (EditText) findViewById(R.id.editTextDescrizione);
		ediTextOre = (EditText) findViewById(R.id.editTextOre);
		editTextMinuti = (EditText) findViewById(R.id.editTextMinuti);
		editTextCliente = (AutoCompleteTextView) findViewById(R.id.autoCompleteCliente);
		textViewOperatore = (TextView) findViewById(R.id.textViewOperatore);
		textMinutiOrarioInizio = (TextView) findViewById(R.id.textMinutiOrarioInizio);
		textOraOrarioInizio = (TextView) findViewById(R.id.textOraOrarioInizio);
		textOrarioStraordinario = (TextView) findViewById(R.id.textOrarioStraordinario);
		checkBoxEsito = (CheckBox) findViewById(R.id.checkBoxInterventoPositivo);
		checkBoxConclusa = (CheckBox) findViewById(R.id.checkBoxConclusa);
		checkSedeTestuale = (CheckBox) findViewById(R.id.checkSedeTestuale);
		checkBoxRichiestaOfferta = (CheckBox) findViewById(R.id.checkBoxRichiestaOfferta);
		data = (GOLCalendario) findViewById(R.id.edit_data);
		editTextCommessa = (EditText) findViewById(R.id.editTextCommessa);
		spinnerTipoCommessa = (TextView) findViewById(R.id.spinnerTipoCommessa);
		imageAggiungiSoggetto = (ImageButton) findViewById(R.id.imageAggiungiSoggetto);
		checkRapportiniNonFatturabili = (CheckBox) findViewById(R.id.checkRapportiniNonFatturabili);
		linearRapportiniNonFatturabili = (LinearLayout) findViewById(R.id.linearRapportiniNonFatturabili);
		checkBoxReponsabili = (CheckBox) findViewById(R.id.checkBoxResponsabili);
		altraSede = (CheckBox) findViewById(R.id.altraSede);
		textAltraSedeDest = (EditText) findViewById(R.id.textAltraSedeDest);
		
		indirizzoSedeDest = (EditText) findViewById(R.id.indirizzoSedeDest);
		localitaSedeDest = (EditText) findViewById(R.id.localitaSedeDest);
		CapDest = (EditText) findViewById(R.id.CapDest);
		ProvDest = (EditText) findViewById(R.id.ProvDest);
		NazioneDest = (EditText) findViewById(R.id.NazioneDest);
		relativeSoggetto = (LinearLayout) findViewById(R.id.relativeSoggetto);
		linearFooter = (LinearLayout) findViewById(R.id.footer);
		frameAltraSede = (LinearLayout) findViewById(R.id.frameAltraSede);
		linearOrePlanner = (LinearLayout) findViewById(R.id.linearOrePlanner);
		scrollView = (GolScrollVIew) findViewById(R.id.scrollView);
		scrollView.setFooterView(linearFooter);
		editTextAnnotazioni = (EditText) findViewById(R.id.editTextAnnotazioni);
		textViewCodTicket = (TextView) findViewById(R.id.textViewCodTicket);
		layoutCDC = (LinearLayout) findViewById(R.id.layoutCDC);
		textDenominazioneTooltip 
				= (TextView) findViewById(R.id.textDenominazioneTooltip);
		textDenominazioneTooltip.setText("("
				+ getString(R.string.tooltip_altra_sede).toLowerCase() + ")");
		linearCampiAggiuntivi = (LinearLayout) findViewById(R.id.linearCampiAggiuntivi);
		specialSpinner = (SearchableSpinner) findViewById(R.id.spinnerSpeciale);
		specialSpinnerDettaglio = (SearchableSpinner) findViewById(R.id.spinnerSpecialeDettaglio);
		txtContattoRiferimento = (TextView) findViewById(R.id.txtViewContattoRiferimento);

		// The map must exist before _impostaCampiAggiuntivi fills it, and before
		// impostaValoriModifica or salva read it.
		mappaCampiAggiunmtivi = new HashMap<String, View>();

		specialSpinner.setTitle(getString(R.string.scegli_competenza));
		specialSpinner.setPositiveButton(getString(R.string.seleziona));
		specialSpinnerDettaglio.setTitle(getString(R.string.scegli_competenza_dettaglio));
		specialSpinnerDettaglio.setPositiveButton(getString(R.string.seleziona));
		
		// Planner extras: datiPlanner is the slot start and lavorativo says whether the slot is in
		// working time. Both are read only when daPlanner is true, so datiPlanner stays null
		// otherwise.
		daPlanner = getIntent().getBooleanExtra("daPlanner", false);
		if (daPlanner == true) {
			datiPlanner = (Calendar) getIntent().getExtras().getSerializable("datiPlanner");
			lavorativo = getIntent().getBooleanExtra("lavorativo", false);
		}
		DatabaseHandler database = new DatabaseHandler(this);
		// Per-ditta flag for the RFATT section. A missing row or nascondi 0 keeps the not-billable
		// checkbox visible, and nascondi 1 hides it.
		ContentValues valori = database.getRecord("select coalesce(nascondi,0) as nascondi from AttivitaSezioniVisibili where idDitta = " + Sessione.getIdDitta() + " and codiceVeloce = 'RFATT'");
		database.close();
		if (valori != null) {
			if (valori.getAsInteger("nascondi") == 1)
				visibilitaCheckFatturabilita = false;
		}
		
		if (visibilitaCheckFatturabilita) {
			linearRapportiniNonFatturabili.setVisibility(View.VISIBLE);
		} else {
			linearRapportiniNonFatturabili.setVisibility(View.GONE);
		}
		
		// The extra fields are built this early so they already exist when impostaValoriModifica
		// writes stored values into them further down.
		_impostaCampiAggiuntivi();

		DatabaseHandler handler = new DatabaseHandler(this);
		// The current contact's terzista flag. A value of 1 computes the allowed client ids once
		// here, and onResume reuses them on every resume; a missing row, a null flag or any other
		// value leaves terzista false.
		ContentValues valori2 = handler.getRecord("SELECT terzista FROM Contatti where idContatto = " + Sessione.getidContatto());
		handler.close();
		if (valori2 != null) {
			if (valori2.get("terzista") != null) {
				if (valori2.getAsInteger("terzista") == 1) {
					terzista = true;
					clientiDaMostrare = Utility.trovaClientiTerzista(NuovaAttivitaActivity.this);
				} 
				else { 
					terzista = false; 
				}
			} 
			else { 
				terzista = false; 
			}
		}
		
		// The soggetto button and the warranty labels stay hidden until caricaSoggetto finds a
		// soggetto row.
		findViewById(R.id.buttonSoggetto).setVisibility(View.INVISIBLE);
		scadenzaGaranzia = (TextView) findViewById(R.id.scadenzaGaranzia);
		scadenzaGaranzia.setVisibility(View.GONE);
		noteGaranzia = (TextView) findViewById(R.id.noteGaranzia);
		noteGaranzia.setVisibility(View.GONE);
		findViewById(R.id.buttonSoggetto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent nuovaAttivitaActivity = new Intent(NuovaAttivitaActivity.this, SoggettoActivity.class);
				nuovaAttivitaActivity.putExtra("idSoggetto", idSoggetto);
				startActivity(nuovaAttivitaActivity);
			}
		});

		// Mirrors the switch into daSincronizzare, which salva stores for new rows and _conclusa
		// turns into the final flag.
		sincronizza.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (sincronizza.isChecked()) {
					daSincronizzare = 1;
				} else {
					daSincronizzare = 0;
				}
			}
		});

		// Both branches reload sites with forzaPrimaSede true. Ticked, the list holds the sites of
		// every anagrafica for the destination editor; unticked, it holds the client's own sites
		// and reselects the first. The tooltip stays hidden while manual address entry is on.
		altraSede.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (altraSede.isChecked()) {
					frameAltraSede.setVisibility(View.VISIBLE);
					popolaSedi(true);
				} else {
					frameAltraSede.setVisibility(View.GONE);
					popolaSedi(true);
				}
				if (checkSedeTestuale.isChecked())
					textDenominazioneTooltip.setVisibility(View.INVISIBLE);
				else
					textDenominazioneTooltip.setVisibility(View.VISIBLE);
			}
		});
		
		// Manual entry enables the six destination editors and locks the site picker; unticking
		// reverses this. The editors keep their text either way, so salva still stores it when
		// altraSede is ticked.
		checkSedeTestuale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (checkSedeTestuale.isChecked()) {
					textAltraSedeDest.setEnabled(true);
					indirizzoSedeDest.setEnabled(true);
					localitaSedeDest.setEnabled(true);
					CapDest.setEnabled(true);
					ProvDest.setEnabled(true);
					NazioneDest.setEnabled(true);
					spinnerSede.setEnabled(false);
					textDenominazioneTooltip.setVisibility(View.INVISIBLE);
					Toast.makeText(NuovaAttivitaActivity.this,
							R.string.modifica_manuale_abilitata, Toast.LENGTH_LONG).show();
				} else {
					textAltraSedeDest.setEnabled(false);
					spinnerSede.setEnabled(true);
					indirizzoSedeDest.setEnabled(false);
					localitaSedeDest.setEnabled(false);
					CapDest.setEnabled(false);
					ProvDest.setEnabled(false);
					NazioneDest.setEnabled(false);
					textDenominazioneTooltip.setVisibility(View.VISIBLE);
				}
			}
		});

		// Ticking Conclusa runs checks in order. A true result from
		// Utility.controllaInserimentoDatiUlteriori undoes the tick. Otherwise, with no rapportini
		// linked, a confirmation dialog must be accepted before Esito is shown ticked and
		// Responsabili shown; declining undoes the tick. A new activity always has none, because
		// controllaRapportini needs an id.
		checkBoxConclusa
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton compoundButton, boolean b) {
						if (!importingData) {
							if (checkBoxConclusa.isChecked()) {
								if (Utility.controllaInserimentoDatiUlteriori(
										NuovaAttivitaActivity.this, idAttivita)) {
									checkBoxConclusa.setChecked(false);
								} else {
									if (!controllaRapportini()) {

										Utility.mostraConfermaDialog(
												NuovaAttivitaActivity.this,
												getString(R.string.attenzione),
												getString(R.string.conferma_chiusura_attivita_senza_rapportini),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														if (which == DialogInterface.BUTTON_POSITIVE) {
															checkBoxEsito
																	.setVisibility(View.VISIBLE);
															checkBoxEsito
																	.setChecked(true);
															checkBoxReponsabili
																	.setVisibility(View.VISIBLE);
														} else {
															checkBoxConclusa
																	.setChecked(false);
														}
													}
												});

									} else {
										checkBoxEsito.setVisibility(View.VISIBLE);
										checkBoxEsito.setChecked(true);
										checkBoxReponsabili.setVisibility(View.VISIBLE);
									}
								}
							} else {
								checkBoxEsito.setVisibility(View.INVISIBLE);
								checkBoxReponsabili.setVisibility(View.INVISIBLE);

							}
						}
					}
				});

		// Offer request and Conclusa exclude each other. Ticking the request clears and locks
		// Conclusa and forces Responsabili ticked and locked; unticking unlocks both and clears
		// them.
		checkBoxRichiestaOfferta
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						if (checkBoxRichiestaOfferta.isChecked()) {
							checkBoxConclusa.setChecked(false);
							checkBoxConclusa.setEnabled(false);
							checkBoxReponsabili.setVisibility(View.VISIBLE);
							checkBoxReponsabili.setChecked(true);
							checkBoxReponsabili.setEnabled(false);
						} else {
							checkBoxConclusa.setChecked(false);
							checkBoxConclusa.setEnabled(true);
							checkBoxReponsabili.setVisibility(View.INVISIBLE);
							checkBoxReponsabili.setChecked(false);
							checkBoxReponsabili.setEnabled(true);
						}
					}
				});

		arrayListCausali.clear();
		arrayListClienti.clear();
		arrayListCommesse.clear();
		arrayListDettagliCommesse.clear();
		arrayListGruppi.clear();
		arrayListPriorita.clear();
		arrayListCentriCosto.clear();

		// Every priority row, used for the default pick below and for the selezionaPriorita
		// dialog.
		arrayListPriorita = handler.eseguiSelect(new PrioritaAttivita(), null, null);

		String fields = null;

		// Competences are limited to the groups the current contact belongs to. If the user type
		// may assign any competence, the list is replaced by every group.
		String selection = "select * from Gruppi inner join AssociazioneGruppoOperatore on Gruppi.idGruppo=AssociazioneGruppoOperatore.idGruppo where AssociazioneGruppoOperatore.idOperatoreAss="
				+ Sessione.getidContatto();
		arrayListGruppi = handler.eseguiQuery(selection, null);
		if (Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttTutteCompetenze())
		{
			selection = "select * from Gruppi";
			arrayListGruppi = handler.eseguiQuery(selection, null);
		}
						
		fields = "DISTINCT contatti.*";
		// Only the current contact is loaded, and only if it is an operator of this ditta. Its
		// name fills the read-only operator label that is used when no operator picker is offered.
		selection = "select " + fields + " from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta="
				+ Sessione.getIdDitta() + " and contatti.Operatore=1 and contatti.idContatto="+Sessione.getidContatto()+" order by Cognome,Nome";
		arrayListOperatori = handler.eseguiQuery(selection, null);
		//Imposto l'operatore
		if (arrayListOperatori.size() > 0) 
		{
			ContentValues valori1 = arrayListOperatori.get(0);
			textViewOperatore.setText(""+valori1.getAsString("Nome")+" "+valori1.getAsString("Cognome"));
		}
		
		handler.close();
		if (arrayListCausali.size() > 0) {
		}

		// The default priority is the third row in the order eseguiSelect returns. With two rows
		// or fewer nothing is preselected and idPrioritaSelezionata stays 0.
		if (arrayListPriorita.size() > 2) {
			spinnerPriorita.setText(arrayListPriorita.get(2).getAsString("descrizione"));
			idPrioritaSelezionata = arrayListPriorita.get(2).getAsInteger("priorita");
		}

		handler = new DatabaseHandler(this);

		try {
			LinearLayout linearCliente = (LinearLayout) findViewById(R.id.linearCliente);
			TextView textViewCliente = (TextView) findViewById(R.id.textViewCliente);
			// In maintenance mode the client is the company's own anagrafica, and the client
			// field, offer request and not-billable option are hidden. For a new activity, sharing
			// follows that anagrafica's condividiAttivita, with null or the text null giving
			// false. Soggetto panel, notes icon, orders and sites are then loaded at once.
			if (Utility.isManutenzione(handler)) {
				linearCliente.setVisibility(View.GONE);
				textViewCliente.setVisibility(View.GONE);
				checkBoxRichiestaOfferta.setVisibility(View.GONE);
				linearRapportiniNonFatturabili.setVisibility(View.GONE);
				idSoggetto = 0;
				idCliente = Utility.getIdAnagraficaDitta(handler);
				if (idAttivita == 0) {
					// recupera dall'anagrafica la condivisione dell'attivita
					ContentValues valori1 = handler.getRecord("select condividiAttivita from Anagrafica where idAnagrafica = " + idCliente);
					if (valori1 != null) {
						if (valori1.get("condividiAttivita") != null && !valori1.getAsString("condividiAttivita").equals("null"))
							condivisa.setChecked(valori1.getAsBoolean("condividiAttivita"));
						else
							condivisa.setChecked(false);
					} else {
						condivisa.setChecked(false);
					}
				}
				relativeSoggetto.setVisibility(View.VISIBLE);
				ImageView button1 = (ImageView) findViewById(R.id.button1);
				button1.setVisibility(View.VISIBLE);
				button1.setImageResource(R.drawable.info);
				ArrayList<ContentValues> arrayList = handler.eseguiQuery("select * from NoteClienti where (daCancellare=0 or daCancellare is null) and idAnagrafica=" + idCliente, null);
				caricaSoggetto(database);
				if (arrayList.size() > 0) {
					button1.setImageResource(R.drawable.info_presenti);
				}
				popolaCommesse();
				popolaSedi();
			} else {
				linearCliente.setVisibility(View.VISIBLE);
				textViewCliente.setVisibility(View.VISIBLE);
				editTextCliente.setThreshold(0);
				final ImageView button1 = (ImageView) findViewById(R.id.button1);
				// Picking a client loads the soggetto panel, the notes icon, the regenerated
				// annotations, and the orders and sites. popolaCommesse also clears any earlier
				// order and line pick, even when the same client is picked again.
				editTextCliente.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AnagraficaRecord item = (AnagraficaRecord) parent.getItemAtPosition(position);
						// Soggetto, site and sharing are reset only when a different client is picked.
						// Re-picking the same client keeps the current soggetto.
						if (item.getValori().getAsInteger("idAnagrafica") != idCliente) {
							idSoggetto = 0;
							idCliente = item.getValori().getAsInteger("idAnagrafica");
							idSedeSelezionata = 0;
							spinnerSede.setText("");
							if (idAttivita == 0) {
								try {
									// On a new activity the share switch follows the client's
									// condividiAttivita. A null value fails when unboxed and the
									// catch sets false.
									condivisa.setChecked(item.getValori().getAsBoolean("condividiAttivita"));
								} catch (Exception e) {
									condivisa.setChecked(false);
								}
							}
						}
						relativeSoggetto.setVisibility(View.VISIBLE);
						button1.setVisibility(View.VISIBLE);
						button1.setImageResource(R.drawable.info);
						
						DatabaseHandler handler = new DatabaseHandler(NuovaAttivitaActivity.this);
						ArrayList<ContentValues> arrayList = handler.eseguiQuery("select * from NoteClienti where (daCancellare=0 or daCancellare is null) and idAnagrafica=" + idCliente, null);
						caricaSoggetto(handler);
						// The annotation text is rebuilt from client, soggetto and current order
						// and replaces whatever the field held.
						editTextAnnotazioni.setText(Utility.getNoteAttivita(idCliente, idSoggetto, idCommessaSelezionata, NuovaAttivitaActivity.this, handler));
						handler.close();
						
						if (arrayList.size() > 0) {
							button1.setImageResource(R.drawable.info_presenti);
						}
						popolaCommesse();
						popolaSedi();
					}
				});
			}
		} catch (Exception e) {
		} finally {
			handler.close();
		}
		
		// Picking a competence stores its idGruppo. If the user type may assign neither its own
		// nor all competences, the fixed operator label is shown; otherwise the operator picker is
		// filled with the group's operators who are operators of this ditta, by surname and name.
		// Finally the detail spinner is rebuilt.
		specialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1, int i, long l) {
				CompetenzeRecord item = (CompetenzeRecord) adapterView.getItemAtPosition(i);
				if (item.getValori().getAsInteger("idGruppo") != idCompetenzaSelezionata) {
					idCompetenzaSelezionata = item.getValori().getAsInteger("idGruppo");
				}

				DatabaseHandler database = new DatabaseHandler(NuovaAttivitaActivity.this);
								
				if (Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttTutteCompetenze() == false && Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttProprieCompetenze() == false)
				{
					textViewOperatore.setVisibility(View.VISIBLE);
					spinnerOperatore.setVisibility(View.GONE);
				}
				else
				{
					textViewOperatore.setVisibility(View.GONE);
					spinnerOperatore.setVisibility(View.VISIBLE);
										
					ArrayList<ContentValues> listaOperatoriGruppo = database.eseguiQuery("select idOperatoreAss from AssociazioneGruppoOperatore inner join Contatti on Contatti.idContatto=AssociazioneGruppoOperatore.idOperatoreAss where idGruppo="+idCompetenzaSelezionata+" and idOperatoreAss is not null order by Contatti.Cognome, Contatti.Nome", null);
					// When the group has no operators, the previous picker list is kept unchanged.
					if (listaOperatoriGruppo.size() > 0)
					{
						arrayListOperatoriSpinner.clear();
						for (int j=0; j<listaOperatoriGruppo.size(); j++)
						{
							int idOpAss = listaOperatoriGruppo.get(j).getAsInteger("idOperatoreAss");
							ArrayList<ContentValues> arrOpAss = database.eseguiQuery("select * from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta="+Sessione.getIdDitta()+" and Contatti.idContatto="+idOpAss+" and Contatti.Operatore=1 ", null);
							arrayListOperatoriSpinner.addAll(arrOpAss);
						}
					}	
					
				}

				arrayListGruppiDettaglio.clear();
				arrayListGruppiDettaglio.addAll(database.eseguiQuery("select * from GruppiDettagli where idGruppo="	+ idCompetenzaSelezionata, null));

				// A blank detail with id 0 goes first, so the user can pick no detail; salva
				// stores 0 as null.
				ContentValues values = new ContentValues();
				values.put("idGruppoDettaglio", "0");
				values.put("nome", "");
				arrayListGruppiDettaglio.add(0, values);
				int counter = arrayListGruppiDettaglio.size();
				CompetenzeDettaglioRecord[] array = new CompetenzeDettaglioRecord[counter];
				for (int j = 0; j < counter; j++) {
					array[j] = new CompetenzeDettaglioRecord(arrayListGruppiDettaglio.get(j));
				}
				
				ArrayAdapter<CompetenzeDettaglioRecord> adapter2 = new ArrayAdapter<CompetenzeDettaglioRecord>(NuovaAttivitaActivity.this, R.layout.searchablespinner, array);
				specialSpinnerDettaglio.setBackground(null);
				specialSpinnerDettaglio.setAdapter(adapter2);

				// Size above 1 means at least one real detail besides the blank entry.
				if (arrayListGruppiDettaglio.size() > 1)
					specialSpinnerDettaglio.setVisibility(View.VISIBLE);
				else
					specialSpinnerDettaglio.setVisibility(View.GONE);

				// Reselects the stored detail by matching its name with the adapter item text.
				// With a stored id of 0 the blank entry matches, so the spinner goes back to it.
				for (int j = 0; j < arrayListGruppiDettaglio.size(); j++) {
					ContentValues tmp = arrayListGruppiDettaglio.get(j);
					if (tmp.getAsInteger("idGruppoDettaglio") == idCompetenzaDettaglioSelezionata) {
						ArrayAdapter<CompetenzeDettaglioRecord> tmpAdapter = (ArrayAdapter<CompetenzeDettaglioRecord>) specialSpinnerDettaglio.getAdapter();
						String toSearch = tmp.getAsString("nome");
						for (int z = 0; z < tmpAdapter.getCount(); z++) {
							if (tmpAdapter.getItem(z).toString().equals(toSearch))
								specialSpinnerDettaglio.setSelection(z);
						}
					}
				}
				database.close();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		
		specialSpinnerDettaglio
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView,
											   View arg1, int i, long l) {
						// Skips selection events that arrive before an adapter has been set.
						if (adapterView.getAdapter()!=null) {
							CompetenzeDettaglioRecord item = (CompetenzeDettaglioRecord) adapterView.getItemAtPosition(i);
							if (item.getValori().getAsInteger("idGruppoDettaglio") != idCompetenzaDettaglioSelezionata) {
								idCompetenzaDettaglioSelezionata = item.getValori().getAsInteger("idGruppoDettaglio");
							}
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				});
		// Pianificabile and continuativa exclude each other: each listener clears the other switch
		// when both end up ticked.
		pianificabile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (pianificabile.isChecked() && continuativa.isChecked()) {
					continuativa.setChecked(false);
				}
			}
		});
		continuativa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// A continuativa activity hides the date and priority controls, which come back
				// when it is unticked. Their values are kept and still saved.
				if (continuativa.isChecked()) {
					data.setVisibility(View.GONE);
					spinnerPriorita.setVisibility(View.GONE);
					textViewData.setVisibility(View.GONE);
					textViewPriorita.setVisibility(View.GONE);
					if (pianificabile.isChecked()) {
						pianificabile.setChecked(false);
					}
				} 
				else if (!continuativa.isChecked()) {
					data.setVisibility(View.VISIBLE);
					spinnerPriorita.setVisibility(View.VISIBLE);
					textViewData.setVisibility(View.VISIBLE);
					textViewPriorita.setVisibility(View.VISIBLE);				
				}
			}
		});
		editTextCliente.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				// An emptied client text hides the notes icon. On a new activity it also clears
				// client and soggetto, so salva refuses to save until a client is picked again.
				if (editTextCliente.getText().toString().matches("")) {
					ImageView button1 = (ImageView) findViewById(R.id.button1);
					button1.setVisibility(View.GONE);
					if (idAttivita<=0) {
						relativeSoggetto.setVisibility(View.GONE);
						idSoggetto = 0;
						idCliente = 0;
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		data.addTextChangeListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// With a planner slot, every date change rechecks the slot against working time
				// for the new day.
				if (daPlanner)
					checkStraordinario();
			}
		});
		((TextView) findViewById(R.id.textViewSoggetto)).setText(getString(R.string.soggetto) + ": ");
		textViewCodTicket.setVisibility(View.GONE);

		// Edit path. With a planner slot, the slot hour and date are shown first, but
		// impostaValoriModifica then sets the date from dataPrevista and replaces the slot date.
		if (idAttivita != 0) {
			relativeSoggetto.setVisibility(View.VISIBLE);
			daModifica = true;
			// modifica o visualizzazione da planner
			if (daPlanner) {
				// Rounds the slot to the nearest quarter hour. For 22 minutes, 22 % 15 = 7 is
				// below 8, so 7 are removed to give 15. For 38 minutes the remainder is 8, so 7
				// are added to give 45. For 53 minutes, adding 7 rolls over to the next hour at 0.
				int minuti = datiPlanner.get(Calendar.MINUTE) % 15;
				datiPlanner.add(Calendar.MINUTE, minuti < 8 ? -minuti : 15 - minuti);
				// Planner activities keep pianificabile and continuativa as they are, since both
				// switches are disabled.
				pianificabile.setEnabled(false);
				continuativa.setEnabled(false);
				linearOrePlanner.setVisibility(View.VISIBLE);
				if (lavorativo == false) {
					textOrarioStraordinario.setVisibility(View.VISIBLE);
				}
				textOraOrarioInizio.setText(datiPlanner.get(Calendar.HOUR_OF_DAY) + "");
				textMinutiOrarioInizio.setText(datiPlanner.get(Calendar.MINUTE) + "");
				data.setValue(datiPlanner.get(Calendar.DAY_OF_MONTH) + "/" + (datiPlanner.get(Calendar.MONTH) + 1) + "/"
						+ datiPlanner.get(Calendar.YEAR));
			}

			impostaValoriModifica();
		} else {
			// New-activity defaults: pianificabile on, 1 hour and 0 minutes, and sync on. The
			// ditta minimum time loaded further down can still replace the hours and minutes.
			pianificabile.setChecked(true);
			ediTextOre.setText("1");
			editTextMinuti.setText("0");
			sincronizza.setChecked(true);
			// A soggetto passed by the caller sets client, sites, orders and sharing through
			// impostaValoriDaSoggetto.
			int idSoggettoPassato = getIntent().getIntExtra("idSoggettoPartenza", 0);
			if (idSoggettoPassato != 0) {
				idSoggetto = idSoggettoPassato;
				impostaValoriDaSoggetto();
			} else {
				if (idCliente != 0 || idClienteDaUsare != 0) {
				} else {
					relativeSoggetto.setVisibility(View.GONE);
				}
			}
			if (daPlanner) {
				int minuti = datiPlanner.get(Calendar.MINUTE) % 15;
				datiPlanner.add(Calendar.MINUTE, minuti < 8 ? -minuti : 15 - minuti);
				pianificabile.setEnabled(false);
				continuativa.setEnabled(false);
				linearOrePlanner.setVisibility(View.VISIBLE);
				if (lavorativo == false) {
					textOrarioStraordinario.setVisibility(View.VISIBLE);
				}
				textOraOrarioInizio.setText(datiPlanner.get(Calendar.HOUR_OF_DAY) + "");
				textMinutiOrarioInizio.setText(datiPlanner.get(Calendar.MINUTE) + "");
				data.setValue(datiPlanner.get(Calendar.DAY_OF_MONTH) + "/" + (datiPlanner.get(Calendar.MONTH) + 1) + "/"
						+ datiPlanner.get(Calendar.YEAR));
			}
			// Preselects the caller's client and its sites. A passed order is picked only if it is
			// among that client's open and visible orders, and popolaDettaglioCommessa then
			// preselects its first line.
			if (idClienteDaUsare != 0) {

				idCliente = idClienteDaUsare;

				ContentValues datiClienteDaUsare = database.getRecord("select RagioneSociale from Anagrafica where idAnagrafica=" + idCliente);
				if (datiClienteDaUsare != null) {
					editTextCliente.setText(datiClienteDaUsare.getAsString("RagioneSociale"));
					popolaSedi();
				}

				if (idCommessa != 0) {
					popolaCommesse();
					for (int i = 0; i < arrayListCommesse.size(); i++) {
						ContentValues temp = arrayListCommesse.get(i);
						if (temp.getAsInteger("idOrdinePreventivo")
								.equals(idCommessa)) {
							String descrizioneCommessa = temp.getAsString("cuv") + " - "
									+ temp.getAsString("OrdinePreventivo");
							spinnerCommessa.setText(descrizioneCommessa);
							idCommessaSelezionata = idCommessa;
							popolaDettaglioCommessa();
							break;
						}
					}
				}

				database.close();

				// In the return-id flow the passed order line replaces the first-line default when
				// it is found. The fixed description set at the end replaces any title copied from
				// the line just above.
				if (ritornaIdAttivita == true) {
					if (idDettaglioCommessa != 0) {
						popolaDettaglioCommessa();
						for (int i = 0; i < arrayListDettagliCommesse.size(); i++) {
							ContentValues temp = arrayListDettagliCommesse.get(i);
							if (temp.getAsInteger("idOrdinePreventivoDettaglio")
											.equals(idDettaglioCommessa)) {
								String descrizioneDettaglio = Utility.getTestoDettaglioOrdine(temp, this);
								spinnerDettaglioCommessa
										.setText(descrizioneDettaglio);
								
								if(temp.get("titoloSuAttivita") != null && temp.getAsBoolean("titoloSuAttivita"))
									applicaDettaglioDescrizione(descrizioneDettaglio);
								
								idCommessaDettaglioSelezionata = idDettaglioCommessa;
								break;
							}
						}
					}
					editTextDescrizione.setText(getString(R.string.attivita_da_app));
				}

			}

			findViewById(R.id.linearDettaglio).setVisibility(View.GONE);

			// The contact's default group is preselected only if it belongs to the current ditta
			// and appears in arrayListGruppi.
			ArrayList<ContentValues> utenti = database.eseguiQuery("select idGruppoDef from Contatti where idContatto = " + Sessione.getidContatto(), null);
			if (utenti.size() > 0 &&
					utenti.get(0).containsKey("idGruppoDef") &&
					utenti.get(0).getAsString("idGruppoDef") != null &&
					utenti.get(0).getAsString("idGruppoDef").compareTo("") != 0) {
				Integer idGruppo = utenti.get(0).getAsInteger("idGruppoDef");

				// controllo se il gruppo appartiene alla ditta
				ArrayList<ContentValues> ditte = database.eseguiQuery("select idDitta from Gruppi where idGruppo = " + idGruppo, null);
				if (ditte.size() > 0 &&
						ditte.get(0).containsKey("idDitta") &&
						ditte.get(0).getAsString("idDitta") != null &&
						Sessione.getIdDitta() == ditte.get(0).getAsInteger("idDitta").intValue()) {

					for (int i = 0; i < arrayListGruppi.size(); i++) {
						ContentValues temp = arrayListGruppi.get(i);
						if (temp.getAsInteger("idGruppo").equals(idGruppo)) {
							// onResume runs after onCreate, so the adapter is normally still null
							// here. impostaAdapterSearchableSpinner then builds one without a
							// blank entry, and fillCompetenze later keeps it, because it only sets
							// an adapter when none exists.
							if (specialSpinner.getAdapter() == null)
								impostaAdapterSearchableSpinner();
							ArrayAdapter<CompetenzeRecord> tmpAdapter = (ArrayAdapter<CompetenzeRecord>) specialSpinner.getAdapter();
							String toSearch = temp.getAsString("nome");
							for (int z = 0; z < tmpAdapter.getCount(); z++) {
								if (tmpAdapter.getItem(z).toString().equals(toSearch))
									specialSpinner.setSelection(z);
							}
						}
					}

				}
			}
		}

		// New activities show the sync switch, and show the new-order, template and new-client
		// buttons according to the user type's rights. Editing hides all of them and keeps sync
		// ticked.
		if (idAttivita <= 0) {
			sincronizza.setVisibility(View.VISIBLE);
			if(Sessione.getTipoUtenza().isAbilitatoCreazPrevOrdiniContr() || Sessione.getTipoUtenza().isAbilitatoCreazPrevOrdiniContrSenzaPrezzi()) {
				findViewById(R.id.imageButtonNuovaCommessa).setVisibility(View.VISIBLE);
				findViewById(R.id.imageButtonOrdineModello).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.imageButtonNuovaCommessa).setVisibility(View.GONE);
				findViewById(R.id.imageButtonOrdineModello).setVisibility(View.GONE);
			}			
			if(Sessione.getTipoUtenza().isAbilitatoInsNuoveAnagrafiche()){
				findViewById(R.id.imageButtonNuovoCliente).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.imageButtonNuovoCliente).setVisibility(View.GONE);
			}
		} else {
			sincronizza.setChecked(true);
			sincronizza.setVisibility(View.INVISIBLE);
			findViewById(R.id.imageButtonNuovaCommessa).setVisibility(View.GONE);
			findViewById(R.id.imageButtonOrdineModello).setVisibility(View.GONE);
			findViewById(R.id.imageButtonNuovoCliente).setVisibility(View.GONE);

		}

		// Annotations show two lines when not focused and grow without limit while being edited.
		editTextAnnotazioni.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					editTextAnnotazioni.setMaxLines(2);
				} else {
					editTextAnnotazioni.setMaxLines(Integer.MAX_VALUE);
				}
			}
		});
		
		DatabaseHandler databaseSoggetto = new DatabaseHandler(NuovaAttivitaActivity.this);
		// The add-soggetto button is shown only when the user's profile has
		// AbilitatoModificaSoggettiApp equal to 1. A missing profile or a null flag hides it.
		ContentValues valori_modificaSoggetto = databaseSoggetto.getRecord("select AbilitatoModificaSoggettiApp from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = "+ Sessione.getidContatto());
		databaseSoggetto.close();
		//se è disabilitato non visualizza 
		if(valori_modificaSoggetto != null)
		{
			if (valori_modificaSoggetto.get("AbilitatoModificaSoggettiApp") != null) {
				if (valori_modificaSoggetto.getAsInteger("AbilitatoModificaSoggettiApp") == 1) {
					findViewById(R.id.imageAggiungiSoggetto).setVisibility(View.VISIBLE);
				}
				else
					findViewById(R.id.imageAggiungiSoggetto).setVisibility(View.GONE);
			} else 
				findViewById(R.id.imageAggiungiSoggetto).setVisibility(View.GONE);
		}
		else
			findViewById(R.id.imageAggiungiSoggetto).setVisibility(View.GONE);
		
		
		// Only new activities cap description and annotations at 255 characters; edits keep stored
		// text of any length.
		if (idAttivita <= 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(255);
			editTextDescrizione.setFilters(FilterArray);
			editTextAnnotazioni.setFilters(FilterArray);
		}
		

		// For one ditta setting value the hours and minutes inputs are hidden, but salva still
		// reads and stores them.
		if (Sessione.getAppSettingsDitta().equals("Mion")) {
			findViewById(R.id.textViewOre).setVisibility(View.INVISIBLE);
			ediTextOre.setVisibility(View.INVISIBLE);
			editTextMinuti.setVisibility(View.INVISIBLE);
		}

		// The cost centre section appears only when the CENCO optional section is enabled.
		// popolaCentroDiCosto then fills the list and any preselection.
		ContentValues record = database.getRecord(
				"SELECT * FROM SezioniOpzionali where  CodiceSezione = 'CENCO' AND SezioneAbilitata = 1");

		if (record != null) {
			popolaCentroDiCosto();
		} else {
			layoutCDC.setVisibility(View.GONE);
		}
		
		/**
		 * Carico il tempo minimo relativo all'attività
		 */
		ContentValues record2 = handler.getRecord(" SELECT "
				+ "tempoMinimoAttivitaOre, "
				+ "tempoMinimoAttivitaMinuti "
				+ "from Ditte "
				+ "where (COALESCE(tempoMinimoAttivitaOre, 0) > 0 "
				+ "OR COALESCE(tempoMinimoAttivitaMinuti, 0) > 0) "
				+ "AND idDitta = " + Sessione.getIdDitta());
		
		// A row comes back only when the ditta sets a positive minimum hour or minute. Each part
		// then goes into its field, with null or empty becoming 0, replacing whatever the fields
		// hold at this point, including values loaded for editing.
		if (record2 != null
				&& record2.size() > 0) {
			
			if (record2.get("tempoMinimoAttivitaOre") != null
					&& !record2.getAsString("tempoMinimoAttivitaOre").equals(""))
				ediTextOre
						.setText(record2.getAsString("tempoMinimoAttivitaOre"));
			else
				ediTextOre
						.setText("0");
			
			if (record2.get("tempoMinimoAttivitaMinuti") != null
					&& !record2.getAsString("tempoMinimoAttivitaMinuti").equals(""))
				editTextMinuti
						.setText(record2.getAsString("tempoMinimoAttivitaMinuti"));		
			else
				editTextMinuti
						.setText("0");		
			
		}
		
		database.close();
		
		// Selecting all after 500 ms lets a tap replace the whole number. Returning false keeps
		// the normal touch handling, such as focus and keyboard.
		ediTextOre.setOnTouchListener((v, event) -> {
			ediTextOre.postDelayed(() -> {
				ediTextOre.selectAll();
			}, 500);
			return false;
		});

		editTextMinuti.setOnTouchListener((v, event) -> {
			editTextMinuti.postDelayed(() -> {
				editTextMinuti.selectAll();
			}, 500);
			return false;
		});
	}

	/**
	 * Builds one labelled view for each Attivita extra field of this ditta with a non-empty label,
	 * two per horizontal row. nuovaRiga flips on each field: field 0 opens a row, field 1 joins it
	 * with a left margin, field 2 opens the next row. An odd count leaves the last row half
	 * filled.
	 */
	private void _impostaCampiAggiuntivi(){
		DatabaseHandler db = new DatabaseHandler(this);
		ArrayList<ContentValues> campiAggiuntivi = db.eseguiQuery("Select * from CampiAggiuntivi where nomeTabella='Attivita' and etichetta<>'' and idDitta="+Sessione.getIdDitta(),null);
		db.close();
		boolean nuovaRiga = true;
		LinearLayout riga = null;
		for (int nc=0 ; nc < campiAggiuntivi.size() ; nc++) {
			ContentValues rc = campiAggiuntivi.get(nc);
			String tipoDato = rc.getAsString("tipoDato");
			String nomeCampo = rc.getAsString("campoTabella");

			if(nuovaRiga) {
				riga = new LinearLayout(this);
				riga.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				riga.setOrientation(LinearLayout.HORIZONTAL);
				((LayoutParams) riga.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(R.dimen.margine);
				linearCampiAggiuntivi.addView(riga);
				nuovaRiga = false;
			}
			else {
				nuovaRiga = true;
			}

			LinearLayout contenitore = new LinearLayout(this);
			LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
			contenitore.setLayoutParams(lp);
			contenitore.setOrientation(LinearLayout.VERTICAL);
			if(nuovaRiga)
				((LayoutParams) contenitore.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.margine);

			TextView etichetta = new TextView(this, null, R.attr.TestoIntestazione);
			etichetta.setText(rc.getAsString("etichetta"));

			View nuovoCampo = null;
			// The view depends on tipoDato: T gives a text box, D a date that may be empty, N a
			// decimal number box, B a checkbox, and M a text view that opens a choice dialog.
			if (tipoDato.equals("T")){
				nuovoCampo = new EditText(this);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			}

			if (tipoDato.equals("D")){
				nuovoCampo = new GOLCalendario(this);
				((GOLCalendario) nuovoCampo).setAmmettiValoreVuoto(true);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			}

			if (tipoDato.equals("N")){
				nuovoCampo = new EditText(this);
				((EditText) nuovoCampo).setEms(5);
				((EditText) nuovoCampo).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			}

			if (tipoDato.equals("B")){
				nuovoCampo = new CheckBox(this);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			}

			if (tipoDato.equals("M")) {
				// Choices are the valoriSceltaMultipla text split on semicolons. The chosen string
				// is written into the view and read back as plain text by salva.
				final String[] scelte = rc.getAsString("valoriSceltaMultipla").split(";");

				nuovoCampo = new TextView(this);
				((TextView) nuovoCampo).setEms(5);
				nuovoCampo.setBackground(getResources().getDrawable(android.R.drawable.editbox_background_normal));
				((TextView) nuovoCampo).setCompoundDrawablesWithIntrinsicBounds(0,0, android.R.drawable.arrow_down_float, 0);
				nuovoCampo.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
				final View v = nuovoCampo;
				nuovoCampo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v1) {
						Utility.mostraSelezioneDialog(NuovaAttivitaActivity.this.getString(R.string.opzioni), scelte, NuovaAttivitaActivity.this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((TextView) v).setText(scelte[which]);
							}
						});
					}
				});
			}

			contenitore.addView(etichetta);
			contenitore.addView(nuovoCampo);
			// The map is keyed by column name, so two rows with the same campoTabella both appear
			// on screen while only the later view stays in the map.
			mappaCampiAggiunmtivi.put(nomeCampo, nuovoCampo);
			riga.addView(contenitore);

		}
	}


	/**
	 * Starts from the soggetto's ScadenziarioSoggetti row joined to its anagrafica. It sets
	 * client, notes icon, soggetto panel, orders and sites, focuses the description, and copies
	 * the anagrafica's sharing flag. A missing row changes nothing.
	 */
	private void impostaValoriDaSoggetto(){
		// carico il soggetto a cui si riferisce l'inserimento
			DatabaseHandler db = new DatabaseHandler(this);
			ContentValues soggetto = db.getRecord("select Anagrafica.RagioneSociale,ScadenziarioSoggetti.idAnagrafica,Anagrafica.condividiAttivita " +
				"from ScadenziarioSoggetti " +
				"inner join Anagrafica on ScadenziarioSoggetti.idAnagrafica = Anagrafica.idAnagrafica " +
				"where ScadenziarioSoggetti.idSoggetto="+idSoggetto);

			if (soggetto != null){
				idCliente = soggetto.getAsInteger("idAnagrafica");
				editTextCliente.setText(soggetto.getAsString("RagioneSociale"));

				final ImageView labelEventiNoteCliente = (ImageView) findViewById(R.id.button1);
				relativeSoggetto.setVisibility(View.VISIBLE);

				labelEventiNoteCliente.setVisibility(View.VISIBLE);
				labelEventiNoteCliente.setImageResource(R.drawable.info);

				ArrayList<ContentValues> lista = db.eseguiQuery(
					"select * from NoteClienti where " +
						"(daCancellare=0 or daCancellare is null) and " +
						"idAnagrafica=" +
						idCliente, null);

				// caricaSoggetto reads through this handler, so it has to run before the db.close
				// below.
				caricaSoggetto(db);

				db.close();

				if (lista.size() > 0)
					labelEventiNoteCliente.setImageResource(R.drawable.info_presenti);

				popolaCommesse();

				popolaSedi();

				editTextDescrizione.requestFocus();
				// A null condividiAttivita fails when unboxed; the failure is ignored and the
				// switch keeps its current state.
				try {
					condivisa.setChecked(soggetto.getAsBoolean("condividiAttivita"));
				}catch (Exception ex)
				{}
			}
	}

	 	/**
	 	 * For new activities the client list is rebuilt on every resume, so a client added in
	 	 * another screen becomes available on return. fillCompetenze only sets the competence
	 	 * adapter when none exists.
	 	 */
	 	@Override
		protected void onResume() {
		super.onResume();

		DatabaseHandler db = new DatabaseHandler(this);

		// cliente
		if (idAttivita<=0) {
			String appendClienti = "";
			if(terzista)
				appendClienti = " and Anagrafica.idAnagrafica IN ("+clientiDaMostrare+")";

			// Clients are anagrafiche linked to this ditta as type C, limited to clientiDaMostrare
			// for a terzista. Anagrafiche linked to no ditta and having a non-null name are added
			// to them, and everything is sorted by lowercase name.
			String query = "select * from (" +
				"select Anagrafica.* from Anagrafica inner join AssDittaAnagrafica on Anagrafica.idAnagrafica=AssDittaAnagrafica.idAnagrafica " +
				"inner join Ditte on Ditte.idDitta=AssDittaAnagrafica.idDitta " +
				"where Ditte.idDitta="+
				Sessione.getIdDitta()+
				" and AssDittaAnagrafica.tipo = 'C' " +
				appendClienti+
				" union all " +
				"  select Anagrafica.* from Anagrafica where idAnagrafica not in (select idAnagrafica from AssDittaAnagrafica) and ragioneSociale is not null" +
				") as t order by lower(RagioneSociale)";

			arrayListClienti = db.eseguiQuery(query, null);

			AnagraficaRecord[] records = new AnagraficaRecord[arrayListClienti
				.size()];
			for (int i = 0; i < records.length; i++) {
				ContentValues record = arrayListClienti.get(i);
				records[i] = new AnagraficaRecord(record);
			}

			ArrayAdapter<AnagraficaRecord> adapter = new ArrayAdapter<AnagraficaRecord>(
				this, android.R.layout.simple_list_item_1, records);

			editTextCliente.setAdapter(adapter);

			fillCompetenze();
		}

		// The share switch label is extended with the app name when Ditte provides one.
		ContentValues valoriDitte = db.getRecord("SELECT nomeApp from Ditte");
		if (valoriDitte.get("nomeAPP")!=null && !valoriDitte.getAsString("nomeAPP").equals("")) {
			String condividi = getResources().getString(R.string.condivisa_con)+" "+valoriDitte.getAsString("nomeAPP");
			condivisa.setText(condividi);
		}
		db.close();
	 }

	/**
	 * Adapter entries are a blank one with idGruppo 0 followed by arrayListGruppi in order, so
	 * picking the blank entry leaves idCompetenzaSelezionata at 0 and salva refuses to save. An
	 * adapter that is already set is left as it is.
	 */
	public void fillCompetenze() {
		CompetenzeRecord[] records = new CompetenzeRecord[arrayListGruppi.size() + 1];

		ContentValues competenza = new ContentValues();

		competenza.put("nome", "");
		competenza.put("idGruppo", "0");

		records[0] = new CompetenzeRecord(competenza);

		for(int i = 1; i < records.length; i++)
		{
			competenza = arrayListGruppi.get(i - 1);

			records[i] = new CompetenzeRecord(competenza);
		}

		if(specialSpinner.getAdapter() == null) {
			ArrayAdapter<CompetenzeRecord> adapter = new ArrayAdapter<CompetenzeRecord>(this, R.layout.searchablespinner, records);

			specialSpinner.setAdapter(adapter);
		}
	}

	/**
	 * imposta l'adapter per il searchable spinner
	 */
	private void impostaAdapterSearchableSpinner() {
		// Unlike fillCompetenze, the competence list here has no blank first entry. The detail
		// list for idCompetenzaSelezionata gets a blank first entry and is set only when the
		// detail spinner has no adapter yet.
		DatabaseHandler db = new DatabaseHandler(this);
		CompetenzeRecord[] records = new CompetenzeRecord[arrayListGruppi.size()];

		for(int i = 0; i < records.length; i++)
		{
			ContentValues competenza = arrayListGruppi.get(i);
			records[i] = new CompetenzeRecord(competenza);
		}

		ArrayAdapter<CompetenzeRecord> adapter = new ArrayAdapter<>(this, R.layout.searchablespinner, records);
		specialSpinner.setBackground(null);
		specialSpinner.setAdapter(adapter);

		arrayListGruppiDettaglio.clear();
		arrayListGruppiDettaglio.addAll(db.eseguiQuery("select * from GruppiDettagli where idGruppo=" + idCompetenzaSelezionata, null));

		ContentValues competenza = new ContentValues();

		competenza.put("idGruppoDettaglio", "0");
		competenza.put("nome", "");

		arrayListGruppiDettaglio.add(0, competenza);

		CompetenzeDettaglioRecord[] recordDettaglio = new CompetenzeDettaglioRecord[arrayListGruppiDettaglio.size()];

		for(int i = 0; i < recordDettaglio.length; i++)
		{
			competenza = arrayListGruppiDettaglio.get(i);
			recordDettaglio[i] = new CompetenzeDettaglioRecord(competenza);
		}

		if(specialSpinnerDettaglio.getAdapter() == null) {
			ArrayAdapter<CompetenzeDettaglioRecord> adapterDettaglio = new ArrayAdapter<>(this, R.layout.searchablespinner, recordDettaglio);
			specialSpinnerDettaglio.setBackground(null);
			specialSpinnerDettaglio.setAdapter(adapterDettaglio);
		}
	}

	private void impostaValoriModifica() {
		if(idAttivita > 0) textViewCodTicket.setVisibility(View.VISIBLE);
		
		final ImageView imageViewNote = (ImageView) findViewById(R.id.button1); 
		imageViewNote.setVisibility(View.VISIBLE);

		DatabaseHandler db = new DatabaseHandler(this);

		ContentValues dati = new ContentValues();
		dati.put("idAttivita", idAttivita);
		// Loads the row by idAttivita. When it is missing, only the ticket code and notes icon
		// visibility change.
		final ArrayList<ContentValues> listaAttivita = db.eseguiSelect(new Attivita(), dati, null);

		if (listaAttivita.size() > 0 ) {

			final ContentValues selectAtt = listaAttivita.get(0);
			
			if (selectAtt.get("codTicket") != null && !selectAtt.getAsString("codTicket").equals("null")) {
				textViewCodTicket.setText(getString(R.string.cod_attivita)+ ": " + selectAtt.getAsString("codTicket"));
			}

			// A missing value or the text null both mean no soggetto. idSoggetto has to be set
			// before caricaSoggetto below reads it.
			if ( selectAtt.get("idSoggetto") != null && !selectAtt.getAsString("idSoggetto").equals("null")) idSoggetto = selectAtt.getAsInteger("idSoggetto");
			
			if ( selectAtt.get("idSoggettoRicambi") != null && !selectAtt.getAsString("idSoggettoRicambi").equals("null") ) {
				// The stored component is labelled with its prefissoCompleto and name when its row
				// is found.
				idComponenteSelezionato = selectAtt.getAsInteger("idSoggettoRicambi");
				
				try (DatabaseHandler dbSogg = new DatabaseHandler(this)) {
					ContentValues sogg = dbSogg.getRecord("SELECT * FROM SoggettiRicambi where idSoggettoRicambi = " + idComponenteSelezionato);
					if(sogg != null && sogg.get("prefissoCompleto") != null) {
						spinnerComponente.setText(sogg.getAsString("prefissoCompleto") + " - " + sogg.getAsString("nome"));
					}
				}
			} 
			
			caricaSoggetto(db);
					

			if (selectAtt.get("richiestaOfferta") != null && selectAtt.getAsInteger("richiestaOfferta") == 1) {
				checkBoxRichiestaOfferta.setChecked(true);
				checkBoxReponsabili.setChecked(true);
			}
			
			if (selectAtt.get("rapportiniNonFatturabili") != null && selectAtt.getAsInteger("rapportiniNonFatturabili") == 1) {
				checkRapportiniNonFatturabili.setChecked(true);
			}

			// The details section stays visible only when other activities name this one as
			// idAttivitaMaster.
			final ArrayList<ContentValues> schedeTecnicheOfferte = db.eseguiQuery("select * from Attivita  where Attivita.idAttivitaMaster="+ idAttivita, null);
			
			if (schedeTecnicheOfferte.size() == 0) {
				View linearDettaglio = findViewById(R.id.linearDettaglio);
				linearDettaglio.setVisibility(View.GONE);
			}

			// The stored competence and detail go into the selection fields first. The loop below
			// selects the competence by name and rebuilds the detail list, leaving the detail
			// spinner hidden when there is no real detail.
			idCompetenzaSelezionata = selectAtt.getAsInteger("idGruppo");
			idCompetenzaDettaglioSelezionata = selectAtt.getAsInteger("idGruppoDettaglio");

			for (int i = 0; i < arrayListGruppi.size(); i++) {
				ContentValues valoriGruppo = arrayListGruppi.get(i);
				if (!valoriGruppo.getAsInteger("idGruppo").equals(idCompetenzaSelezionata)) continue;

				if (specialSpinner.getAdapter() == null) impostaAdapterSearchableSpinner();

				ArrayAdapter<?> arrayAdapter = (ArrayAdapter<?>) specialSpinner.getAdapter();
				String valoreCorrente = valoriGruppo.getAsString("nome");
				for (int g = 0; g < arrayAdapter.getCount(); g++) {
					CompetenzeRecord valoreSpinner = (CompetenzeRecord) arrayAdapter.getItem(g);
					if (valoreSpinner.toString().equals(valoreCorrente)) specialSpinner.setSelection(g);
				}

				// ************************** Caricamento gruppi Dettaglio
				// *******************
				arrayListGruppiDettaglio.clear();
				arrayListGruppiDettaglio.addAll(db.eseguiQuery("select * from GruppiDettagli where idGruppo="+ idCompetenzaSelezionata,	null));

				ContentValues vuoto = new ContentValues();
				vuoto.put("idGruppoDettaglio", 0);
				vuoto.put("nome", "");
				arrayListGruppiDettaglio.add(0, vuoto);

				if ( arrayListGruppiDettaglio.size() > 1 ) {
					specialSpinnerDettaglio.setVisibility(View.VISIBLE);

					for (int a = 0; a < arrayListGruppiDettaglio.size(); a++) {
						ContentValues valoriGruppo2 = arrayListGruppiDettaglio.get(a);
						if ( !valoriGruppo2.getAsInteger("idGruppoDettaglio").equals(idCompetenzaDettaglioSelezionata) ) continue;

						ArrayAdapter<?> arrayAdapter2 = (ArrayAdapter<?>) specialSpinnerDettaglio.getAdapter();
						String valoreCorrente2 = valoriGruppo2.getAsString("nome");

						for (int b = 0; b < arrayAdapter2.getCount(); b++) {
							CompetenzeDettaglioRecord valoreSpinner2 = (CompetenzeDettaglioRecord) arrayAdapter2.getItem(b);
							if (valoreSpinner2.toString().equals(valoreCorrente2)) specialSpinnerDettaglio.setSelection(b);
						}
					}
				} else {
					specialSpinnerDettaglio.setVisibility(View.GONE);
				}
				break;
			}
			// **************** FINE Caricamento gruppi Dettaglio
			// *******************
			if (selectAtt.getAsInteger("altraSede") == 1) {
				altraSede.setChecked(true);
				final DatabaseHandler sql = new DatabaseHandler(this);
				if( selectAtt.get("idSedeDest") != null && selectAtt.getAsInteger("idSedeDest") != 0 ){
					ContentValues selectSedeDest = sql.getRecord("SELECT RagioneSociale FROM Anagrafica INNER JOIN SediOperative ON SediOperative.idAnagrafica = Anagrafica.idAnagrafica where SediOperative.idSedeOperativa = " + selectAtt.getAsInteger("idSedeDest"));
					String azienda = selectSedeDest != null && selectSedeDest.containsKey("RagioneSociale")  ? selectSedeDest.getAsString("RagioneSociale") : "";
					String denom = selectAtt.containsKey("denominazioneDest") ? selectAtt.getAsString("denominazioneDest") : "";
					spinnerSede.setText(azienda + " - " + denom);
				}
				sql.close();

				textAltraSedeDest.setText(selectAtt.getAsString("denominazioneDest"));
				indirizzoSedeDest.setText(selectAtt.getAsString("indirizzoDest"));
				localitaSedeDest.setText(selectAtt.getAsString("localitaDest"));
				CapDest.setText(selectAtt.getAsString("capDest"));
				ProvDest.setText(selectAtt.getAsString("provinciaDest"));
				NazioneDest.setText(selectAtt.getAsString("nazioneDest"));

			} else {
				altraSede.setChecked(false);
			}

			// Setting sedeTestuale fires its listener, which enables or locks the editors. The
			// picker state is then set again to match.
			if (selectAtt.getAsInteger("sedeTestuale") == 1) {
				checkSedeTestuale.setChecked(true);
				spinnerSede.setEnabled(false);
			} else {
				checkSedeTestuale.setChecked(false);
				spinnerSede.setEnabled(true);
			}

			// The operator list holds the group's members when the user is in the group and may
			// assign own competences, or when the user may assign all competences. Otherwise it is
			// empty and the fixed label shows the session name.
			final ContentValues assGruppoUtenza = db.getRecord( "select * from AssociazioneGruppoOperatore where idGruppo="+ selectAtt.getAsInteger("idGruppo") + " and idOperatoreAss=" + Sessione.getidContatto());
			if ( (assGruppoUtenza != null && Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttProprieCompetenze()) || Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttTutteCompetenze()) {
				arrayListOperatori = db.eseguiQuery("select idOperatoreAss from AssociazioneGruppoOperatore "+ " inner join Contatti on Contatti.idContatto=AssociazioneGruppoOperatore.idOperatoreAss"+ " where AssociazioneGruppoOperatore.idOperatoreAss is not null and"+ " AssociazioneGruppoOperatore.idGruppo="+ selectAtt.getAsInteger("idGruppo")+ " order by Contatti.Cognome, Contatti.Nome", null);
			} else {
				arrayListOperatori = new ArrayList<>();
			}

			if (idAttivita > 0) {
				// With AbilitatoModificaAttivitaApp equal to 1 the full save button is offered.
				// Otherwise only Concludi is, and it writes just the closing fields through
				// _conclusa.
				ContentValues abilitazioneModificaPerTipUte = db.getRecord("select AbilitatoModificaAttivitaApp from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = " + Sessione.getidContatto());
				if(abilitazioneModificaPerTipUte != null) {
					if( abilitazioneModificaPerTipUte.get("AbilitatoModificaAttivitaApp") != null && abilitazioneModificaPerTipUte.getAsInteger("AbilitatoModificaAttivitaApp") == 1) {
						((Button) findViewById(R.id.button_salva)).setVisibility(View.VISIBLE);
						sincronizza.setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.buttonConcludi)).setVisibility(View.GONE);
					} else {
						
						((Button) findViewById(R.id.button_salva)).setVisibility(View.GONE); 
						sincronizza.setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.buttonConcludi)).setVisibility(View.VISIBLE);
		
					}
				} else { // Disabilito il tasto salva in alto
					((Button) findViewById(R.id.button_salva)).setVisibility(View.GONE);
					sincronizza.setVisibility(View.INVISIBLE);
					((Button) findViewById(R.id.buttonConcludi)).setVisibility(View.VISIBLE);
				}
				
				// Stato E locks the row: save and close buttons disappear, the offer request and
				// Responsabili stay ticked, Conclusa is locked and Esito is cleared.
				if( selectAtt.get("statoAttivita") != null && selectAtt.getAsString("statoAttivita").equals("E")) {
					((Button) findViewById(R.id.button_salva)).setVisibility(View.GONE); 
					sincronizza.setVisibility(View.GONE);
					((Button) findViewById(R.id.buttonConcludi)).setVisibility(View.GONE);
					checkBoxReponsabili.setChecked(true);
					checkBoxReponsabili.setEnabled(false);
					checkBoxRichiestaOfferta.setChecked(true);
					checkBoxRichiestaOfferta.setEnabled(false);
					checkBoxConclusa.setEnabled(false);
					checkBoxEsito.setChecked(false);
				}
				idOrdinePreventivoOld = selectAtt.getAsInteger("idOrdinePreventivo");
			}

			// More than one operator switches to the picker and selects the stored operator by
			// idContatto. With one operator or none the label shows the session name instead.
			if (arrayListOperatori.size() > 1) {
				textViewOperatore.setVisibility(View.GONE);
				spinnerOperatore.setVisibility(View.VISIBLE);
				arrayListOperatoriSpinner.clear();

				for (int x = 0; x < arrayListOperatori.size(); x++) {
					int idOperatoreAss = arrayListOperatori.get(x).getAsInteger("idOperatoreAss");
					arrayListOperatoriSpinner.addAll(db.eseguiQuery("select * from Contatti"
							+ " inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto"
							+ " where AssociazioneContattiADitte.idDitta=" + Sessione.getIdDitta() + " and Contatti.idContatto="
							+ idOperatoreAss + " and Contatti.Operatore=1", null));

				}
				for (int o = 0; o < arrayListOperatoriSpinner.size(); o++) {
					ContentValues operatori = arrayListOperatoriSpinner.get(o);
					if ( operatori.getAsInteger("idContatto").equals( selectAtt.getAsInteger("idOperatoreAttivita") ) ) {
						spinnerOperatore.setText(operatori.getAsString("Cognome") + " " + operatori.getAsString("Nome"));
						idOperatoreSelezionato = selectAtt.getAsInteger("idOperatoreAttivita");
						break;
					}
				}
			} else {
				textViewOperatore.setText(Sessione.getNomeContatto());
			}

			if (selectAtt.getAsInteger("daSincronizzare") == 1) sincronizza.setChecked(true);
			else sincronizza.setChecked(false);

			checkBoxEsito.setChecked(false);

			// importingData stops the Conclusa listener from re-checking rapportini or asking for
			// confirmation while stored data is applied. Null esito flags fail when unboxed and
			// are ignored.
			if (selectAtt.get("Conclusa") != null && selectAtt.getAsInteger("Conclusa") == 1) {
				importingData = true;
				checkBoxConclusa.setChecked(true);
				importingData = false;
				checkBoxEsito.setVisibility(View.VISIBLE);
				try {
					if (selectAtt.getAsBoolean("EsitoAttivita") ) checkBoxEsito.setChecked(true);
					if (selectAtt.getAsBoolean("avvisoResponsabili") ) checkBoxReponsabili.setChecked(true);
				} catch (Exception ignored) {}
			} else {
				checkBoxEsito.setVisibility(View.GONE);
			}

			// The priority is matched by its priorita value. If no row matches, the default chosen
			// in onCreate stays.
			for (int a = 0; a < arrayListPriorita.size(); a++) {
				ContentValues priorita = arrayListPriorita.get(a);
				if (priorita.getAsInteger("priorita").equals(selectAtt.getAsInteger("priorita")) ) {
					spinnerPriorita.setText(priorita.getAsString("descrizione"));
					idPrioritaSelezionata = selectAtt.getAsInteger("priorita");
					break;
				}
			}

			editTextDescrizione.setText( selectAtt.getAsString("Descrizione") );

			// Ore is stored as decimal text with a dot. For 2.75 the hours field gets 2, then 0.75
			// × 60 = 45.0 and the text before the dot, 45, goes into the minutes field. For 1.5 it
			// gives 1 hour and 30 minutes.
			Double ore = 0.00;
			String ora = selectAtt.getAsString("Ore");
			String[] array = ora.split("\\.");
			String oreInt = array[0];
			String oreDec = array[1];
			ediTextOre.setText(oreInt);
			ore = Double.parseDouble("0." + oreDec);
			Double minuti = ore * 60;
			if ( minuti > 0 ) {
				Arrays.fill(array, null);
				final String minutiIntArray = minuti +"";
				array = minutiIntArray.split("\\.");
				editTextMinuti.setText(array[0]);
			} else editTextMinuti.setText("0");

			ArrayList<ContentValues> anagrafica = db.eseguiQuery("select * from Anagrafica where idAnagrafica="+ selectAtt.getAsInteger("idAnagrafica"),	null);
			
			if (anagrafica.size() != 0) {
				ContentValues valori = anagrafica.get(0);
				editTextCliente.setText(valori.getAsString("RagioneSociale"));
				idCliente = valori.getAsInteger("idAnagrafica");
				
				final ArrayList<ContentValues> listaNoteClienti = db.eseguiQuery("select * from NoteClienti where (daCancellare=0 or daCancellare is null) and idAnagrafica="+ idCliente, null);
				imageViewNote.setImageResource(R.drawable.info);
				if(listaNoteClienti.size() > 0){
					imageViewNote.setImageResource(R.drawable.info_presenti);
				}
			}

			// popolaSedi does not auto-pick a site while editing. The stored site is matched in
			// the loaded list instead, and obsolete sites are included while editing.
			popolaSedi();

			for (int b = 0; b < arrayListSedi.size(); b++) {
				ContentValues sedi = arrayListSedi.get(b);
				if ( sedi.getAsInteger("idSedeOperativa").equals( selectAtt.getAsInteger("idSedeOperativa") ) ) {
					spinnerSede.setText(sedi.getAsString("SedeOperativa"));
					idSedeSelezionata = selectAtt.getAsInteger("idSedeOperativa");
					break;
				}
			}

			// popolaCommesse clears the order and line picks, so the stored order is restored
			// afterwards. Closed, refused or hidden orders are not in the list, so
			// idCommessaSelezionata stays 0 for them.
			popolaCommesse();

			for (int c = 0; c < arrayListCommesse.size(); c++) {
				ContentValues valoriCommesse = arrayListCommesse.get(c);

				if ( !valoriCommesse.getAsInteger("idOrdinePreventivo").equals( selectAtt.getAsInteger("idOrdinePreventivo") ) ) continue;

				String txt = valoriCommesse.getAsString("cuv") + " - " + valoriCommesse.getAsString("OrdinePreventivo");
				spinnerCommessa.setText(txt);
				idCommessaSelezionata = selectAtt.getAsInteger("idOrdinePreventivo");

				// For any non-negative idAttivita the first test holds, so generaOrdPrevDett is
				// cleared and the lines are loaded.
				if( idAttivita >= 0 || valoriCommesse.get("generaAutomatOrdPrevDettDopoInsAtt") == null || valoriCommesse.getAsInteger("generaAutomatOrdPrevDettDopoInsAtt") != 1 || getIntent().getIntExtra("idDettaglioCommessaDaUsare", 0) != 0) {
					generaOrdPrevDett = false;
					popolaDettaglioCommessa();
				}
				break;
			}
			
			// Runs again in any case and preselects the first line. The loop below swaps in the
			// stored line if it is in the list.
			popolaDettaglioCommessa();
			
			for (int e = 0; e < arrayListDettagliCommesse.size(); e++) {
				ContentValues dett = arrayListDettagliCommesse.get(e);
				if ( !dett.getAsInteger("idOrdinePreventivoDettaglio").equals(selectAtt.getAsInteger("idOrdinePreventivoDettaglio") )) continue; 
				spinnerDettaglioCommessa.setText(Utility.getTestoDettaglioOrdine(dett,this));
				
				if(dett.get("titoloSuAttivita") != null && dett.getAsBoolean("titoloSuAttivita")){
					applicaDettaglioDescrizione(Utility.getTestoDettaglioOrdine(dett, NuovaAttivitaActivity.this));
				}
				
				
				idCommessaDettaglioSelezionata = selectAtt.getAsInteger("idOrdinePreventivoDettaglio");
				// Locks the line picker when the chosen line's semaforo is ROSSO.
				controllaCommessaDettaglio(idCommessaDettaglioSelezionata, db);
				break;
			}

			controllaCommessaDettaglio(idCommessaDettaglioSelezionata, db);
			
			// The date from dataPrevista replaces the planner slot date set in onCreate.
			data.setValue(selectAtt.getAsString("dataPrevista"));

			if (daPlanner) checkStraordinario();

			// Each switch changes only when its column is non-null. Ticking continuativa hides
			// date and priority through its listener. A stored senzaScadenza on an existing row
			// also locks that switch.
			if( selectAtt.getAsString("condivisione") != null ) {
				condivisa.setChecked(selectAtt.getAsBoolean("condivisione"));
			}

			if( selectAtt.getAsString("pianificabile") != null ) {
				pianificabile.setChecked(selectAtt.getAsBoolean("pianificabile") );
			}

			if( selectAtt.getAsString("senzaScadenza") != null ){
				continuativa.setChecked(selectAtt.getAsBoolean("senzaScadenza") );
				if(selectAtt.getAsBoolean("senzaScadenza") && idAttivita > 0) continuativa.setEnabled(false);
			}

			if( selectAtt.getAsString("Annotazioni") != null ) {
				editTextAnnotazioni.setText(selectAtt.getAsString("Annotazioni"));
			}

			/***
			 * CAMPI AGGIUNTIVI
			 */

			ContentValues attivPerCampiAgg = db.getRecord("SELECT * FROM Attivita where idAttivita = " + idAttivita);
			
			if( attivPerCampiAgg != null) {
				for(String chiave : mappaCampiAggiunmtivi.keySet() ) {

					View view = mappaCampiAggiunmtivi.get(chiave);
					if (attivPerCampiAgg.containsKey(chiave) && attivPerCampiAgg.get(chiave) != null  ) {
						Object value = attivPerCampiAgg.get(chiave);

						if(view instanceof GOLCalendario) {
							((GOLCalendario) view).setValue(value.toString());
						} else if(view instanceof CheckBox) {
							// The checkbox is ticked only by the exact text True, the same value
							// salva writes.
							if(value.toString().equals("True")) ((CheckBox) view).setChecked(true);
						} else if(view instanceof EditText) {
							EditText edit = ((EditText) view);
							// Decimal fields get commas turned into dots, so 3,5 is shown as 3.5.
							if(edit.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) )
								edit.setText(value.toString().replace(",", "."));
							else {
								edit.setText(value.toString());
							}

						} else if(view instanceof TextView) {
							((TextView) view).setText(value.toString());
						}

					}
				}
			}
			/***
			 * END CAMPI AGGIUNTIVI
			 */

			if(selectAtt.get("idContattoDiRiferimentoDelCliente") != null && (!selectAtt.getAsString("idContattoDiRiferimentoDelCliente").equals("") ) && (!selectAtt.getAsString("idContattoDiRiferimentoDelCliente").equals("0")) )
			{
				try(DatabaseHandler sqliteHandler = new DatabaseHandler(getApplicationContext())) {
					ContentValues contatto = sqliteHandler.getRecord("SELECT * from Contatti where idContatto = " + selectAtt.getAsString("idContattoDiRiferimentoDelCliente") );
					if( contatto != null && contatto.get("Nome") != null && contatto.get("Cognome") != null) {
						String txtContattoRif = getString(R.string.contatto_di_riferimento) + ": " + contatto.getAsString("Nome") + " " + contatto.getAsString("Cognome");
						txtContattoRiferimento.setText(txtContattoRif);
					}
				}
			}
			else {
				txtContattoRiferimento.setVisibility(View.GONE);
			}
			
			
		}
		db.close();
		
	}

	/**
	 * Disables the order line picker when the line's semaforo is ROSSO. A missing row or any other
	 * value leaves the picker as it is, so this method only ever disables it.
	 */
	private void controllaCommessaDettaglio(int idCommessaDettaglioSelezionata,DatabaseHandler db ) {
		ContentValues prevDett = db.getRecord("select semaforo from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio = " + idCommessaDettaglioSelezionata);
		if (prevDett != null && prevDett.get("semaforo") != null &&  prevDett.getAsString("semaforo").equals("ROSSO")) {
			spinnerDettaglioCommessa.setEnabled(false);
		}
	}

	/**
	 * Reads the soggetto for this.idSoggetto together with its FileSoggetti count. It shows the
	 * name (nomeCompleto, or Utility.generaNome when empty), the attachment count, the warranty
	 * note and expiry, the components and the criticità. With no row it resets the label and hides
	 * attachments. The handler passed in must be open.
	 */
	private void caricaSoggetto(DatabaseHandler databaseHandler) {
		// resetto
		this.noteGaranzia.setVisibility(View.GONE);
		this.scadenzaGaranzia.setVisibility(View.GONE);
		// ricavo i dati del soggetto insieme al numero dei suoi allegati
		String query = "Select ScadenziarioSoggetti.*,(Select count(*) from FileSoggetti where FileSoggetti.idSoggetto=ScadenziarioSoggetti.idSoggetto) as  numeroAllegati from ScadenziarioSoggetti where idSoggetto="
				+ this.idSoggetto;

		final ArrayList<ContentValues> rowsInput = databaseHandler.eseguiQuery(query, null);

		if (rowsInput.size() > 0) {
			View pulsante = findViewById(R.id.buttonSoggetto);
			pulsante.setVisibility(View.VISIBLE);
			// associo i valori trovati
			String nomeSoggetto = "";
			if (rowsInput.get(0).getAsString("nomeCompleto") == null || rowsInput.get(0).getAsString("nomeCompleto").equals(""))
				nomeSoggetto = Utility.generaNome(idSoggetto, rowsInput.get(0).getAsString("nome"), databaseHandler);
			else
				nomeSoggetto = rowsInput.get(0).getAsString("nomeCompleto");

			final TextView contatto = (TextView) findViewById(R.id.textViewSoggetto);

			contatto.setText(this.getString(R.string.soggetto) + ": " + nomeSoggetto);

			TextView daaAllegati = (TextView) findViewById(R.id.textViewAllegati);
			daaAllegati.setVisibility(View.VISIBLE);
			daaAllegati.setText(this.getString(R.string.allegati_presenti) + " " + rowsInput.get(0).getAsString("numeroAllegati"));

			if (!(rowsInput.get(0).getAsString("NoteGaranzia") == null || rowsInput.get(0).getAsString("NoteGaranzia").equals(""))) {
				this.noteGaranzia.setVisibility(View.VISIBLE);
				this.noteGaranzia.setText(this.getString(R.string.note_garanzia) + ": " + rowsInput.get(0).getAsString("NoteGaranzia").toString());
			}
			if (!(rowsInput.get(0).getAsString("dataScadenzaGaranzia") == null || rowsInput.get(0).getAsString("dataScadenzaGaranzia").equals(""))) {
				// Dates are stored as numbers made by Utility.dataToNumber, so the expiry is
				// compared numerically with today's value.
				Long numeroscadenzaGaranzia = rowsInput.get(0).getAsLong("dataScadenzaGaranzia");
				// la scadenza viene mostrata solo se la garanzia non e' ancora scaduta
				if (numeroscadenzaGaranzia
						.compareTo(Utility.dataToNumber(Calendar.getInstance())) >= 0) {
					this.scadenzaGaranzia.setVisibility(View.VISIBLE);
					this.scadenzaGaranzia.setText(this
							.getString(R.string.scadenza_garanzia)
							+ ": "
							+ Utility.numberToData(numeroscadenzaGaranzia));
				}
			}

			// carico i ricambi e componenti.
			query = "SELECT * FROM SoggettiRicambi where idSoggetto = " + this.idSoggetto + " ORDER BY prefissoCompleto";

			// Components of the soggetto, ordered by prefissoCompleto. The component picker is
			// shown only when at least one exists.
			this.arrayComponenti = databaseHandler.eseguiQuery(query);

			if (this.arrayComponenti.size() > 0) {
				this.spinnerComponente.setVisibility(View.VISIBLE);
			} else
				this.spinnerComponente.setVisibility(View.GONE
						);

			this.impostaCriticitaDaSoggetto(rowsInput.get(0).get("idSoggetto") != null ? rowsInput.get(0).getAsInteger("idSoggetto") : 0, databaseHandler);

		} else {
			View pulsante = findViewById(R.id.buttonSoggetto);
			pulsante.setVisibility(View.INVISIBLE);
			final TextView contatto = (TextView) findViewById(R.id.textViewSoggetto);
			contatto.setText(this.getString(R.string.soggetto) + ": ");
			((TextView) findViewById(R.id.textViewAllegati)).setText(this.getString(R.string.allegati_presenti));
			((TextView) findViewById(R.id.textViewAllegati)).setVisibility(View.GONE);
		}

	}

	/**
	 * Closes without writing anything.
	 */
	public void annulla(View v) {

		this.finish();

	}

    /**
     * Checks run in order: client, description, competence, minutes a multiple of 15, denomination
     * when altraSede is ticked, and for one ditta setting a mandatory soggetto. The first failing
     * check shows a toast and nothing is written.
     */
    public void salva(View v) {

        if (idCliente == 0) {

            Toast.makeText(this, getString(R.string.seleziona_cliente), Toast.LENGTH_SHORT).show();

        } else if (editTextDescrizione.getText().toString().matches("")) {

            Toast.makeText(this, getString(R.string.inserisci_descrizione), Toast.LENGTH_SHORT).show();

        } else if (idCompetenzaSelezionata==0){
                Toast.makeText(this, getString(R.string.seleziona_competenza), Toast.LENGTH_SHORT).show();
        } else {

            if (ediTextOre.getText().toString().equals("")) {

                ediTextOre.setText("0");
            }

            if (editTextMinuti.getText().toString().equals("")) {

                editTextMinuti.setText("0");
            }

            // Minutes must be a multiple of 15: 45 passes, while 20 gives 20 % 15 = 5 and stops
            // the save. Blank fields became 0 just above, so the parse receives a number.
            int minuti = Integer.parseInt(editTextMinuti.getText().toString());

            if (minuti % 15 != 0) {

                Toast.makeText(this, R.string.avviso_regola_minuti, Toast.LENGTH_SHORT).show();
                return;
            }

            if (altraSede.isChecked() && textAltraSedeDest.getText().toString().equals("")) {

                Toast.makeText(this, R.string.avviso_campo_denominazione, Toast.LENGTH_SHORT).show();
                return;
            }

            // For one ditta setting value, an order flagged
            // SoggettoObbligatorioSuAttivitaAssociate blocks saving without a soggetto. A read
            // error skips this check.
            if (Sessione.getAppSettingsDitta().equals("Menu")) {

                if (idSoggetto == 0) {

                    // controllo l'impostazione dell'ordine. Se è attivo il check "Soggetto obbligatorio su attività associate"
                    // allora mostro il messaggio

                    if (idCommessaSelezionata != 0) {
                        DatabaseHandler db = null;
                        try {

                            db = new DatabaseHandler(this);

                            ContentValues contentValues = db.getRecord("select SoggettoObbligatorioSuAttivitaAssociate from OrdiniPreventivi where idOrdinePreventivo = " + idCommessaSelezionata);

                            if (contentValues != null) {
                                if (contentValues.get("SoggettoObbligatorioSuAttivitaAssociate") != null) {
                                    if (contentValues.getAsBoolean("SoggettoObbligatorioSuAttivitaAssociate")) {
                                        // allora obbligo l'inserimento del soggetto
                                        Toast.makeText(this, R.string.soggetto_obbligatorio, Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                        }catch(Exception ex){
                            // in caso di errore si prosegue con il salvataggio
                        }finally {
                            if(db!=null){
                                db.close();
                            }
                        }
                    }

                }
            }

            // Creates an order owned by the client and this ditta, with idOrdine equal to its id
            // and the type chosen in the panel. Then one order line with the same title and
            // quantity 1 is created. The new ids replace the order and line picks.
            if(nuovaCommessa && !editTextCommessa.getText().toString().matches("")){
                // bisogna creare la commessa
                ContentValues commessa = new ContentValues();
                DatabaseHandler db = new DatabaseHandler(this);
                idCommessaSelezionata=db.getProssimoId(new OrdiniPreventivi());
                commessa.put("idOrdinePreventivo",idCommessaSelezionata);
                commessa.put("idOrdine",idCommessaSelezionata);
                commessa.put("idAnagrafica",idCliente);
                commessa.put("idDitta", Sessione.getIdDitta());
                commessa.put("OrdinePreventivo",editTextCommessa.getText().toString());
                commessa.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                commessa.put("idOperatore",Sessione.getidContatto());

                commessa.put("idPartitario",Sessione.getIdPartitarioDefault());
                commessa.put("DataOrdinePreventivo",Utility.dataToNumber(Calendar.getInstance()));
                commessa.put("idTipoCommessa", idTipoCommessaSelezionato);
                // si recupera l'idListino
                ContentValues res=db.getRecord("Select * from AssDittaAnagrafica where idDitta="+
                        Sessione.getIdDitta()+
                        " and idAnagrafica="+
                        idCliente+
                        " and tipo='C'");
                // The price list comes from the client's AssDittaAnagrafica row, with 0 when it is
                // missing or empty.
                if (res!=null && res.get("idListino")!=null && !res.getAsString("idListino").equals("")) {
                    commessa.put("idListinoSelezionato",res.getAsInteger("idListino").intValue());
                }else{
                    commessa.put("idListinoSelezionato",0);
                }

                // recupera l'idMetodoPagamento
                ArrayList<ContentValues> result=db.eseguiQuery("select idMetodoPagamento from AssDittaAnagrafica where idAnagrafica="+idCliente+" and idDitta="+Sessione.getIdDitta()+" and tipo='C'",null);
                if(result.size()>0){
                    if(result.get(0).get("idMetodoPagamento")!=null){
                        Integer idMetodoPagamento=result.get(0).getAsInteger("idMetodoPagamento");
                        if(idMetodoPagamento==0)
                            commessa.put("idMetodoPagamento","null");
                        else
                            commessa.put("idMetodoPagamento",idMetodoPagamento);
                    }
                    else
                        commessa.put("idMetodoPagamento","null");
                }
                else
                    commessa.put("idMetodoPagamento","null");

                commessa.put("chiuso",0);


                db.insert(new OrdiniPreventivi(),commessa);

                commessa=new ContentValues();
                idCommessaDettaglioSelezionata=db.getProssimoId(new OrdiniPreventiviDettaglio());
                commessa.put("idOrdinePreventivoDettaglio",idCommessaDettaglioSelezionata);
                commessa.put("idOrdinePreventivo", idCommessaSelezionata);
                commessa.put("Titolo", editTextCommessa.getText().toString());
                commessa.put("Quantita", 1);
                commessa.put("idTipoCommessa", idTipoCommessaSelezionato);


                String sql="SELECT Partitari.*,UnitaMisura.CodiceUDM from " +
                        "AssociazioneContattiADitte " +
                        "inner join Partitari on AssociazioneContattiADitte.idPartitario=Partitari.idPartitario "+
                        "inner join UnitaMisura on Partitari.idUDMdefault=UnitaMisura.idUDM " +
                        "where AssociazioneContattiADitte.idContatto="+ Sessione.getidContatto()+" and AssociazioneContattiADitte.idDitta="+ Sessione.getIdDitta();
                ArrayList<ContentValues> partitario=db.eseguiQuery(sql,null);
                // UnitaMisura is the default unit of the user's partitario, or the text null when
                // there is none or its id is 0.
                if(partitario.size()==0){
                    commessa.put("UnitaMisura", "null");
                }else{
                    if(partitario.get(0).getAsInteger("idUDMdefault")==0){
                        commessa.put("UnitaMisura", "null");
                    }
                    else {
                        commessa.put("UnitaMisura", partitario.get(0).getAsString("CodiceUDM"));
                    }
                }
                commessa.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                commessa.put("idOperatore",Sessione.getidContatto());
                db.insert(new OrdiniPreventiviDettaglio(),commessa);

                db.close();
            }

            if (idAttivita == 0) {

                // The automatic order line takes the activity description as title, quantity 1,
                // type 1, the ditta's listaMaterialeGestitaDaDettaglioOrdine when set, and a fixed
                // idCausale. Its new id becomes the line the activity links to.
                if(generaOrdPrevDett){

                    ContentValues commessa = new ContentValues();
                    DatabaseHandler db = new DatabaseHandler(this);

                    commessa.put("idOrdinePreventivoDettaglio",idCommessaDettaglioSelezionata=db.getProssimoId(new OrdiniPreventiviDettaglio()));
                    commessa.put("idOrdinePreventivo",idCommessaSelezionata);
                    commessa.put("Titolo",editTextDescrizione.getText().toString());
                    commessa.put("Quantita",1);
                    commessa.put("idTipoCommessa", 1);




                    String sql="SELECT Partitari.*,UnitaMisura.CodiceUDM from " +
                            "AssociazioneContattiADitte " +
                            "inner join Partitari on AssociazioneContattiADitte.idPartitario=Partitari.idPartitario "+
                            "inner join UnitaMisura on Partitari.idUDMdefault=UnitaMisura.idUDM " +
                            "where AssociazioneContattiADitte.idContatto="+ Sessione.getidContatto()+" and AssociazioneContattiADitte.idDitta="+ Sessione.getIdDitta();
                    ArrayList<ContentValues> partitario=db.eseguiQuery(sql,null);
                    if(partitario.size()==0){
                        commessa.put("UnitaMisura", "null");
                    }else{
                        if(partitario.get(0).getAsInteger("idUDMdefault")==0){
                            commessa.put("UnitaMisura", "null");
                        }
                        else {
                            commessa.put("UnitaMisura", partitario.get(0).getAsString("CodiceUDM"));
                        }
                    }
                    commessa.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
                    commessa.put("idOperatore",Sessione.getidContatto());


                    // riporto nella riga dell'ordine l'impostazione della ditta "listaMaterialeGestitaDaDettaglioOrdine"
                    ContentValues appSettings= db.getRecord("select listaMaterialeGestitaDaDettaglioOrdine from Ditte where idDitta = " + Sessione.getIdDitta());

                    if(appSettings!=null && appSettings.get("listaMaterialeGestitaDaDettaglioOrdine")!=null)
                        commessa.put("listaMaterialeGestitaDaDettaglioOrdine", appSettings.getAsInteger("listaMaterialeGestitaDaDettaglioOrdine"));

                    commessa.put("idCausale", "COC");

                    db.insert(new OrdiniPreventiviDettaglio(),commessa);

                    db.close();
                }

                ContentValues attivita = new ContentValues();

                DatabaseHandler db = new DatabaseHandler(this);

                attivita.put("idDitta", Sessione.getIdDitta());
                // recupero l'idAttivita
                idCreazione=db.getProssimoId(new Attivita());
                attivita.put("idAttivita", idCreazione);
                attivita.put("Descrizione", editTextDescrizione.getText().toString().trim());
                // Hours and minutes become one decimal value through Utility.trasformaInDecimale,
                // the reverse of the split in impostaValoriModifica.
                if (ediTextOre.getText().toString().matches("") && editTextMinuti.getText().toString().matches("")) {
                    attivita.put("Ore", 0.0);
                } else
                    attivita.put("Ore", Utility.trasformaInDecimale(ediTextOre.getText().toString(), editTextMinuti.getText().toString()));

                attivita.put("idAnagrafica", idCliente);
                attivita.put("daSincronizzare", daSincronizzare);

                // The site is stored as null when none is picked, when manual entry is on, or when
                // altraSede is ticked.
                if (idSedeSelezionata == 0 || checkSedeTestuale.isChecked() || altraSede.isChecked())
                    attivita.put("idSedeOperativa", "null");
                else
                    attivita.put("idSedeOperativa", idSedeSelezionata);

                attivita.put("statoAttivita", "A");
                if (checkBoxRichiestaOfferta.isChecked()) {
                    attivita.put("richiestaOfferta", 1);
                    attivita.put("statoAttivita", "E"); // "E" se richiesta offerta
                } else attivita.put("richiestaOfferta", 0);

                if (checkRapportiniNonFatturabili.isChecked())
                    attivita.put("rapportiniNonFatturabili", 1);
                else {
                    attivita.put("rapportiniNonFatturabili", 0);
                }

                if (checkBoxConclusa.isChecked() && checkBoxEsito.isChecked())
                    attivita.put("statoAttivita", "H");
                if (checkBoxConclusa.isChecked() && !checkBoxEsito.isChecked())
                    attivita.put("statoAttivita", "I");


                if (checkBoxReponsabili.isChecked())
                    attivita.put("avvisoResponsabili", 1);
                else
                    attivita.put("avvisoResponsabili", 0);
                attivita.put("priorita", idPrioritaSelezionata);

                if (idCommessaSelezionata != 0) {
                    attivita.put("idOrdinePreventivo", idCommessaSelezionata);
                    if (idCommessaDettaglioSelezionata != 0) {
                        attivita.put("idOrdinePreventivoDettaglio", idCommessaDettaglioSelezionata);
                    }
                }
                attivita.put("idGruppo", idCompetenzaSelezionata);
                if (idCompetenzaDettaglioSelezionata > 0)
                    attivita.put("idGruppoDettaglio", idCompetenzaDettaglioSelezionata);
                else
                    attivita.put("idGruppoDettaglio", "null");
                // A picked operator is stored as accepted with the current time. Without a pick,
                // the current contact is used when the fixed label is showing; otherwise the
                // operator is null and the row is not accepted.
                if (idOperatoreSelezionato != 0) {
                    attivita.put("idOperatoreAttivita", idOperatoreSelezionato);
                    attivita.put("accettata", 1);
                    attivita.put("datAccettazione", Utility.dataOraToNumber(Calendar.getInstance()));
                } else {
                    if (textViewOperatore.getVisibility() == View.VISIBLE) {
                        attivita.put("idOperatoreAttivita", Sessione.getidContatto());
                        attivita.put("accettata", 1);
                        attivita.put("datAccettazione", Utility.dataOraToNumber(Calendar.getInstance()));
                    } else {
                        attivita.putNull("idOperatoreAttivita");
                        attivita.put("accettata", 0);
                    }
                }

                attivita.put("dataPrevista", data.getValue());
                attivita.put("Conclusa", 0);

                attivita.put("avvisoResponsabili", checkBoxReponsabili.isChecked() ? 1 : 0);
                attivita.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                attivita.put("idOperatore", Sessione.getidContatto());

                if (idSoggetto!=0)
                    attivita.put("idSoggetto", idSoggetto);

                if (condivisa.isChecked())
                    attivita.put("condivisione", 1);
                else
                    attivita.put("condivisione", 0);

                if (pianificabile.isChecked())
                    attivita.put("pianificabile", 1);
                else
                    attivita.put("pianificabile", 0);

                if (continuativa.isChecked())
                    attivita.put("senzaScadenza", 1);
                else
                    attivita.put("senzaScadenza",0);

                // The destination fields are stored only when altraSede is ticked, and idSedeDest
                // then holds the picked site or 0.
                if(altraSede.isChecked()){
                    attivita.put("altraSede", 1);
                    attivita.put("denominazioneDest",textAltraSedeDest.getText().toString());
                    attivita.put("indirizzoDest",indirizzoSedeDest.getText().toString());
                    attivita.put("localitaDest",localitaSedeDest.getText().toString());
                    attivita.put("capDest",CapDest.getText().toString());
                    attivita.put("provinciaDest",ProvDest.getText().toString());
                    attivita.put("nazioneDest",NazioneDest.getText().toString());
                    attivita.put("idSedeDest",idSedeSelezionata);
                    if (checkSedeTestuale.isChecked()) {
                        attivita.put("sedeTestuale", 1);
                        attivita.put("idSedeOperativa", "null");
                    }
                    else
                        attivita.put("sedeTestuale", 0);
                }


                // Extra fields are written as text. Checkboxes store True or False, and empty
                // dates store an empty text.
                for (String chiave : mappaCampiAggiunmtivi.keySet()) {
                    View campoAggiuntivo = mappaCampiAggiunmtivi.get(chiave);
                    if (campoAggiuntivo instanceof EditText)
                        attivita.put(chiave, ((EditText) campoAggiuntivo).getText().toString());
                    else if (campoAggiuntivo instanceof CheckBox) {
                        if (((CheckBox) campoAggiuntivo).isChecked())
                            attivita.put(chiave, "True");
                        else
                            attivita.put(chiave, "False");
                    } else if (campoAggiuntivo instanceof TextView)
                        attivita.put(chiave, ((TextView) campoAggiuntivo).getText().toString());
                    else if (campoAggiuntivo instanceof GOLCalendario) {
                        if (((GOLCalendario) campoAggiuntivo).getValue().equals("0"))
                            attivita.put(chiave, "");
                        else
                            attivita.put(chiave, ((GOLCalendario) campoAggiuntivo).getTesto().getText().toString());
                    }

                }

                attivita.put("idCreatore", Sessione.getidContatto());
                attivita.put("origine", "Da APP");
                if (idCentroDiCostoSelezionato != 0)
                    attivita.put("idCentroDiCosto", idCentroDiCostoSelezionato);

                if (idComponenteSelezionato != 0)
                    attivita.put("idSoggettoRicambi", idComponenteSelezionato);

                db.insert(new Attivita(), attivita);

                // Switching to the new id makes _conclusa update the row just inserted.
                idAttivita = idCreazione;

                // From the planner, a missing operator pick becomes the current contact before
                // salvaSuPlanner writes the slot.
                if (daPlanner) {

                    if (this.idOperatoreSelezionato == 0) {
                        this.idOperatoreSelezionato = Sessione.getidContatto();
                        DatabaseHandler dbRicercaTecnici = new DatabaseHandler(this);
                        dbRicercaTecnici.getRecord("select * from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta=" + Sessione.getIdDitta() + " and Contatti.idContatto=" + this.idOperatoreSelezionato + " and Contatti.Operatore=1");
                        dbRicercaTecnici.close();
                    }

                    salvaSuPlanner();
                }

                db.close();

                // The rapid-insert flow opens the activity list filtered on the new id, and
                // _conclusa then closes this screen.
                if(daInserimentoRapido){
                    Intent intent = new Intent(this, AttivitaActivity.class);
                    intent.putExtra("filtroDaInserimentoRapido", idAttivita);
                    startActivity(intent);
                }

            } else {

                ContentValues attivita = new ContentValues();
                DatabaseHandler db = new DatabaseHandler(this);

                if (ediTextOre.getText().toString().matches("") && editTextMinuti.getText().toString().matches("")) {
                    attivita.put("Ore", 0.0);
                } else
                    attivita.put("Ore", Utility.trasformaInDecimale(ediTextOre.getText().toString(), editTextMinuti.getText().toString()));

                // Edits to existing rows are always flagged for sync, whatever the switch says.
                if (idAttivita > 0)
                    attivita.put("daSincronizzare", 1);
                else
                    attivita.put("daSincronizzare", daSincronizzare);

                attivita.put("Descrizione", editTextDescrizione.getText().toString().trim());
                attivita.put("idAnagrafica", idCliente);


                if (idSedeSelezionata == 0 || checkSedeTestuale.isChecked() || altraSede.isChecked())
                    attivita.put("idSedeOperativa", "null");
                else
                    attivita.put("idSedeOperativa", idSedeSelezionata);

                // recupero lo stato attuale dell'attività

                DatabaseHandler dbRecuperoStatoAttivita = new DatabaseHandler(this);
                // The status starts from the stored value, or A when it is missing. An offer
                // request sets E, a concluded row H or I, and a row that is neither concluded nor
                // an offer request goes back to A. _conclusa adjusts it once more.
                ContentValues rec = dbRecuperoStatoAttivita.getRecord("select statoAttivita from Attivita where idAttivita = "+idAttivita);
                dbRecuperoStatoAttivita.close();

                attivita.put("statoAttivita", "A");

                if(rec!=null && rec.get("statoAttivita")!=null && !rec.getAsString("statoAttivita").equals("")) {

                    attivita.put("statoAttivita", rec.getAsString("statoAttivita"));
                }

                if (checkBoxRichiestaOfferta.isChecked()){
                    attivita.put("richiestaOfferta", 1);
                    attivita.put("statoAttivita", "E"); // "E" se richiesta offerta
                } else
                    attivita.put("richiestaOfferta", 0);

                if (checkRapportiniNonFatturabili.isChecked())
                    attivita.put("rapportiniNonFatturabili", 1);
                else
                    attivita.put("rapportiniNonFatturabili", 0);

                if (checkBoxConclusa.isChecked() && checkBoxEsito.isChecked())
                    attivita.put("statoAttivita", "H");
                if (checkBoxConclusa.isChecked() && !checkBoxEsito.isChecked())
                    attivita.put("statoAttivita", "I");

                if (!checkBoxConclusa.isChecked() && !checkBoxRichiestaOfferta.isChecked())
                    attivita.put("statoAttivita", "A");

                if (checkBoxReponsabili.isChecked())
                    attivita.put("avvisoResponsabili", 1);
                else
                    attivita.put("avvisoResponsabili", 0);
                attivita.put("priorita", idPrioritaSelezionata);

                // With no order picked and an old order present, the link is cleared only when
                // that order exists and is not hidden on the app. A hidden order is never in
                // popolaCommesse's list, so its pick stays 0; leaving the columns out keeps the
                // stored link.
                if(idCommessaSelezionata==0) {
                    if (idOrdinePreventivoOld != 0) {

                        ContentValues recupero = db.getRecord("select nascondiSuApp from OrdiniPreventivi where idOrdinePreventivo = " + idOrdinePreventivoOld);

                        if (recupero == null || (recupero.get("nascondiSuApp") != null && recupero.getAsBoolean("nascondiSuApp"))) {

                        } else {
                            // l'ordine esiste e non è nascosto sull'app
                            attivita.putNull("idOrdinePreventivo");
                            attivita.putNull("idOrdinePreventivoDettaglio");
                        }
                    } else {
                        attivita.putNull("idOrdinePreventivo");
                        attivita.putNull("idOrdinePreventivoDettaglio");
                    }
                }else{
                    attivita.put("idOrdinePreventivo", idCommessaSelezionata);
                }
                if (idCommessaSelezionata != 0){
                    attivita.put("idOrdinePreventivoDettaglio", idCommessaDettaglioSelezionata);
                }
                attivita.put("idGruppo", idCompetenzaSelezionata);
                if (idCompetenzaDettaglioSelezionata > 0)
                    attivita.put("idGruppoDettaglio", idCompetenzaDettaglioSelezionata);
                else
                    attivita.putNull("idGruppoDettaglio");
                // Unlike the insert path, an edit without an operator pick stores a null operator.
                if (idOperatoreSelezionato != 0)
                    attivita.put("idOperatoreAttivita", idOperatoreSelezionato);
                else
                    attivita.putNull("idOperatoreAttivita");

                attivita.put("dataPrevista", data.getValue());

                attivita.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                attivita.put("idOperatore", Sessione.getidContatto());

                if (idSoggetto!=0)
                    attivita.put("idSoggetto", idSoggetto);

                if (condivisa.isChecked())
                    attivita.put("condivisione", 1);
                else
                    attivita.put("condivisione", 0);

                if (pianificabile.isChecked())
                    attivita.put("pianificabile", 1);
                else
                    attivita.put("pianificabile", 0);

                if (continuativa.isChecked())
                    attivita.put("senzaScadenza", 1);
                else
                    attivita.put("senzaScadenza",0);


                if(altraSede.isChecked()){
                    attivita.put("altraSede", 1);
                    attivita.put("denominazioneDest",textAltraSedeDest.getText().toString());
                    attivita.put("indirizzoDest",indirizzoSedeDest.getText().toString());
                    attivita.put("localitaDest",localitaSedeDest.getText().toString());
                    attivita.put("capDest",CapDest.getText().toString());
                    attivita.put("provinciaDest",ProvDest.getText().toString());
                    attivita.put("nazioneDest",NazioneDest.getText().toString());
                    attivita.put("idSedeDest",idSedeSelezionata);
                    if (checkSedeTestuale.isChecked()) {
                        attivita.put("sedeTestuale", 1);
                        attivita.put("idSedeOperativa", "null");
                    }
                    else
                        attivita.put("sedeTestuale", 0);
                }

                for (String chiave : mappaCampiAggiunmtivi.keySet()) {
                    View campoAggiuntivo = mappaCampiAggiunmtivi.get(chiave);
                    if (campoAggiuntivo instanceof EditText)
                        attivita.put(chiave, ((EditText) campoAggiuntivo).getText().toString());
                    else if (campoAggiuntivo instanceof CheckBox) {
                        if (((CheckBox) campoAggiuntivo).isChecked())
                            attivita.put(chiave, "True");
                        else
                            attivita.put(chiave, "False");
                    } else if (campoAggiuntivo instanceof TextView)
                        attivita.put(chiave, ((TextView) campoAggiuntivo).getText().toString());
                    else if (campoAggiuntivo instanceof GOLCalendario) {
                        if (((GOLCalendario) campoAggiuntivo).getValue().equals("0"))
                            attivita.put(chiave, "");
                        else
                            attivita.put(chiave, ((GOLCalendario) campoAggiuntivo).getTesto().getText().toString());
                    }
                }

                if (idCentroDiCostoSelezionato != 0)
                    attivita.put("idCentroDiCosto", idCentroDiCostoSelezionato);

                if (idComponenteSelezionato!=0)
                    attivita.put("idSoggettoRicambi", idComponenteSelezionato);

                ContentValues where = new ContentValues();
                where.put("idAttivita", idAttivita);
                db.update(new Attivita(), attivita, where);
                db.close();
            }

            // The closing fields and annotations are written for both paths, the result is sent
            // back, and the screen finishes.
            this._conclusa(daSincronizzare == 1);

        }
    }

    private void popolaSedi() {
        popolaSedi(false);
    }

    /**
     * With altraSede unticked it loads the client's sites; ticked, it loads the sites of every
     * anagrafica. For new activities (idAttivita 0), obsolete sites are left out.
     */
    private void popolaSedi(boolean forzaPrimaSede) {
        DatabaseHandler db = new DatabaseHandler(this);
        // In inserimento (idAttivita == 0) le sedi obsolete sono escluse; in modifica vengono caricate tutte.
        String filtroObsolete = (idAttivita == 0)
                ? " and (SediOperative.Obsoleta is null or SediOperative.Obsoleta = '0')" : "";
        if (!altraSede.isChecked()) {
            arrayListSedi = db.eseguiQuery("select * from Anagrafica" +
                    " inner join SediOperative on Anagrafica.idAnagrafica" +
                    "=SediOperative.idAnagrafica where SediOperative.idAnagrafica=" + idCliente + filtroObsolete
                    + " order by SedeOperativa", null);
        } else {
            arrayListSedi = db.eseguiQuery("select * from Anagrafica" +
                    " inner join SediOperative on Anagrafica.idAnagrafica" +
                    "=SediOperative.idAnagrafica where 1=1" + filtroObsolete + " order by SedeOperativa", null);
        }
        db.close();
        // The first site is auto-picked only for the client's own list, and only on new activities
        // or when forced.
        if (arrayListSedi.size() > 0 && !altraSede.isChecked()) {
            if (idAttivita == 0 || forzaPrimaSede) {
                idSedeSelezionata = arrayListSedi.get(0).getAsInteger("idSedeOperativa");
                spinnerSede.setText(arrayListSedi.get(0).getAsString("SedeOperativa"));
            }
        }
    }

    /**
     * Loads the client's orders in this ditta that are not refused, closed or hidden on the app,
     * newest first. A blank entry with id 0 goes first, and the order and line picks are reset, so
     * callers restore any stored pick after this call.
     */
    private void popolaCommesse() {
        DatabaseHandler db = new DatabaseHandler(this);

        arrayListCommesse = db.eseguiQuery("select * from Anagrafica" +
                        "  inner join OrdiniPreventivi on Anagrafica.idAnagrafica=OrdiniPreventivi.idAnagrafica" +
                        "  where OrdiniPreventivi.idAnagrafica=" + idCliente + " and (OrdiniPreventivi.Rifiutato <> 1 or OrdiniPreventivi.Rifiutato is null) " + " " +
                        " and OrdiniPreventivi.idDitta=" + Sessione.getIdDitta() + " and OrdiniPreventivi.chiuso=0 " + " and COALESCE(OrdiniPreventivi.nascondiSuApp, 0) = 0 " +
                        "ORDER BY DataOrdinePreventivo DESC, cuv DESC ",
                null);
        db.close();
        ContentValues cv = new ContentValues();
        cv.put("idOrdinePreventivo", 0);
        cv.put("OrdinePreventivo", "");
        cv.put("cuv", "");
        arrayListCommesse.add(0, cv);
        spinnerCommessa.setText("");
        idCommessaSelezionata = 0;
        spinnerDettaglioCommessa.setText("");
        idCommessaDettaglioSelezionata = 0;
    }

    /**
     * New activities get lines whose type is 2, whose semaforo is not ROSSO, or that allow
     * rapportini. Edits get every line. In both cases only tipoRiga 0 or null is loaded.
     */
    private void popolaDettaglioCommessa() {
        DatabaseHandler db = new DatabaseHandler(this);
        if (idAttivita < 1) {
            arrayListDettagliCommesse = db.eseguiQuery("select * from OrdiniPreventivi" +
                            " inner join OrdiniPreventiviDettaglio on OrdiniPreventivi.idOrdinePreventivo=OrdiniPreventiviDettaglio.idOrdinePreventivo " +
                            "where OrdiniPreventiviDettaglio.idOrdinePreventivo=" + idCommessaSelezionata +
                            " and ((OrdiniPreventiviDettaglio.idTipoCommessa=2" + " or "
                            + "coalesce(OrdiniPreventiviDettaglio.semaforo, '') <>'ROSSO' or COALESCE(possInsRapp,0)=1" + ") and (tipoRiga=0 or tipoRiga IS NULL))", null);
        } else {
            arrayListDettagliCommesse = db.eseguiQuery("select * from OrdiniPreventivi" +
                            " inner join OrdiniPreventiviDettaglio on OrdiniPreventivi.idOrdinePreventivo=OrdiniPreventiviDettaglio.idOrdinePreventivo " +
                            "where OrdiniPreventiviDettaglio.idOrdinePreventivo=" + idCommessaSelezionata +
                            " and (tipoRiga=0 or tipoRiga IS NULL)",
                    null);
        }
        db.close();
        // The line pick is reset and then set to the first loaded line. That line's title may go
        // into the description, and on new activities its cost centre becomes the default when it
        // has a code.
        spinnerDettaglioCommessa.setText("");
        idCommessaDettaglioSelezionata = 0;
        if (arrayListDettagliCommesse.size() > 0) {
            spinnerDettaglioCommessa.setText(Utility.getTestoDettaglioOrdine(arrayListDettagliCommesse.get(0), this));
            if (arrayListDettagliCommesse.get(0).get("titoloSuAttivita") != null && arrayListDettagliCommesse.get(0).getAsBoolean("titoloSuAttivita")) {
                applicaDettaglioDescrizione(Utility.getTestoDettaglioOrdine(arrayListDettagliCommesse.get(0), this));
            }
            idCommessaDettaglioSelezionata = arrayListDettagliCommesse.get(0).getAsInteger("idOrdinePreventivoDettaglio");
            if (idAttivita == 0 &&
                    arrayListDettagliCommesse.get(0).get("idCentroDiCosto") != null &&
                    !arrayListDettagliCommesse.get(0).getAsString("idCentroDiCosto").equals("")) {
                DatabaseHandler dbh = new DatabaseHandler(this.getApplicationContext());
                ContentValues c = dbh.getRecord("SELECT CodiceCDC, nome from CentriDiCosto where idCentroDiCosto = " + arrayListDettagliCommesse.get(0).getAsString("idCentroDiCosto"));
                dbh.close();
                if (c != null && c.get("CodiceCDC") != null && !c.getAsString("CodiceCDC").equals("")) {
                    idCentroDiCostoSelezionato = arrayListDettagliCommesse.get(0).getAsInteger("idCentroDiCosto");
                    spinnerCDC.setText(c.getAsString("Nome"));
                }
            }
        }
    }

    /**
     * Opens the new-client screen with request code 1; onActivityResult then takes the created
     * client.
     */
    public void nuovoCliente(View v) {
        startActivityForResult(new Intent(this, NuovoClienteActivity.class), 1);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (1):
                if (resultCode == RESULT_OK) {
                    // A new client replaces the current one: the site is reset, sites are reloaded
                    // and the first one auto-picked on new activities, and orders are reloaded
                    // with their picks cleared.
                    editTextCliente.setText(data.getStringExtra("ragioneSociale"));
                    idCliente = data.getIntExtra("idCliente", 0);
                    idSedeSelezionata = 0;
                    spinnerSede.setText("");
                    popolaSedi();
                    popolaCommesse();
                }
                break;

            case (2):
                if (resultCode == RESULT_OK) {
                    // A picked soggetto reloads the soggetto panel and regenerates the annotations
                    // from client, soggetto and order.
                    idSoggetto = data.getIntExtra("idSoggetto", 0);
                    DatabaseHandler dbh = new DatabaseHandler(this);
                    caricaSoggetto(dbh);
                    editTextAnnotazioni.setText(Utility.getNoteAttivita(idCliente, idSoggetto, idCommessaSelezionata, this, dbh));
                    dbh.close();
                }
                break;
            case RICERCA_TRAMITE_BARCODE:
                if (resultCode == RESULT_OK) {
                    // The scanned code is matched against soggetti of the current client.
                    String SCANResult = data.getStringExtra("SCAN_RESULT");
                    postRicercaSoggetto(SCANResult);
                }
                break;
        }
    }

    /**
     * Toggles the new-order panel. Opening it hides the order and line pickers, defaults the type
     * to 2 when no type is shown, and turns the button into a back arrow. Closing restores the
     * pickers and sets nuovaCommessa false, so salva ignores the panel.
     */
    public void nuovaCommessa(View v) {
        if (!nuovaCommessa) {
            spinnerCommessa.setVisibility(View.GONE);
            spinnerDettaglioCommessa.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textViewDettCommessa)).setVisibility(View.GONE);
            findViewById(R.id.linearNuovaCommessa).setVisibility(View.VISIBLE);
            if (spinnerTipoCommessa.getText().toString().equals("")) {
                spinnerTipoCommessa.setText(R.string.cons);
                idTipoCommessaSelezionato = 2;
            }
            ((ImageButton) v).setImageResource(R.drawable.back);
            nuovaCommessa = true;
        } else {
            spinnerCommessa.setVisibility(View.VISIBLE);
            spinnerDettaglioCommessa.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textViewDettCommessa)).setVisibility(View.VISIBLE);
            findViewById(R.id.linearNuovaCommessa).setVisibility(View.GONE);
            ((ImageButton) v).setImageResource(R.drawable.nuovo);
            nuovaCommessa = false;
        }
    }

    /**
     * Writes sync flag, annotations and closing fields onto row idAttivita, then sets the result
     * and finishes. An existing row is always flagged for sync. The later setResult calls replace
     * earlier ones, so the data-only result of daRappDettPerModifica wins over the planner date.
     */
    private void _conclusa(boolean sincronizzabile) {
        ContentValues cv = new ContentValues();
        ContentValues where = new ContentValues();
        Integer zero = 0;
        Integer uno = 1;
        if (sincronizzabile || idAttivita > 0) {
            cv.put("daSincronizzare", uno);
        } else {
            cv.put("daSincronizzare", zero);
        }

        cv.put("Annotazioni", editTextAnnotazioni.getText().toString());
        // Concluded rows get the evasion time, the esito and Responsabili flags, and status H or
        // I.
        if (checkBoxConclusa.isChecked()) {
            cv.put("Conclusa", uno);
            cv.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
            if (checkBoxEsito.isChecked()) {
                cv.put("EsitoAttivita", uno);
            } else {
                cv.put("EsitoAttivita", zero);
            }
            if (checkBoxReponsabili.isChecked()) {
                cv.put("avvisoResponsabili", uno);
            } else {
                cv.put("avvisoResponsabili", zero);
            }
            if (checkBoxEsito.isChecked()) {
                cv.put("statoAttivita", "H");
            } else {
                cv.put("statoAttivita", "I");
            }

        } else {
            // Open rows get Conclusa 0, EsitoAttivita 1 and no evasion date. Status C is set
            // unless an offer request is ticked, which keeps the E written by salva.
            cv.put("Conclusa", zero);
            cv.put("EsitoAttivita", uno);
            cv.putNull("dataEvasione");
            if (!checkBoxRichiestaOfferta.isChecked())
                cv.put("statoAttivita", "C");
        }
        where.put("idAttivita", idAttivita);
        DatabaseHandler dbh = new DatabaseHandler(this);
        dbh.update(new Attivita(), cv, where);
        dbh.close();
        // The planner receives the activity date as d/m/yyyy; data.getMese is zero-based, so 1 is
        // added.
        if (daPlanner) {
            Intent intent = new Intent(this, mainPlanner.class);
            int anno, mese, giorno;
            anno = data.getAnno();
            mese = data.getMese() + 1;
            giorno = data.getGiorno();
            intent.putExtra("data", giorno + "/" + mese + "/" + anno);
            setResult(RESULT_OK, intent);
        }

        if (ritornaIdAttivita) {
            Intent intent = new Intent();
            intent.putExtra("idAttivitaCreata", idCreazione);
            setResult(RESULT_OK, intent);

        }

        if (daRappDettPerModifica) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);

        }

        finish();
    }

    /**
     * Skips salva: only the closing fields and annotations of the current idAttivita are written,
     * and the row is always flagged for sync. It serves the Concludi button shown when the profile
     * hides the save button.
     */
    public void conclusa(View v) {
        _conclusa(true);
    }

    /**
     * Opens the notes of the current client.
     */
    public void note(View v) {
        Intent intent = new Intent(this, NoteActivity.class);
        intent.putExtra("idCliente", idCliente);
        startActivity(intent);
    }

    public void apriDettaglio(View v) {
        Intent intent = new Intent(this, AttivitaDettaglioActivity.class);
        intent.putExtra("idAttivita", idAttivita);
        startActivity(intent);
    }

    /**
     * Opens the document screen in selection mode for the current client, passing the current
     * soggetto when set. The pick returns with request code 2.
     */
    public void cambiaSoggetto(View view) {
        Intent intent = new Intent(this, DocumentaleActivity.class);
        if (idSoggetto != 0)
            intent.putExtra("idSoggetto", idSoggetto);
        intent.putExtra("SELEZIONA", true);
        intent.putExtra("idCliente", idCliente);
        startActivityForResult(intent, 2);
    }

    /**
     * A client is needed unless altraSede is ticked, and an empty site list shows nothing.
     */
    public void selezionaSede(View v) {
        if (idCliente == 0 && !altraSede.isChecked()) {
            Toast.makeText(this, getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();
            return;

        }
        if (arrayListSedi.size() == 0)
            return;

        final String[] sedi = new String[arrayListSedi.size()];

        for (int i = 0; i < arrayListSedi.size(); i++) {
            ContentValues values = arrayListSedi.get(i);
            // Le sedi obsolete (caricate solo in modifica) vengono segnalate nell'elenco.
            String suffissoObsoleta = (values.get("Obsoleta") != null
                    && values.getAsInteger("Obsoleta") == 1) ? "(Obsoleta)" : "";
            // Obsolete sites, which are loaded only while editing, get a marker appended to their
            // label.
            if (!altraSede.isChecked()) {
                sedi[i] = values.getAsString("RagioneSociale") + ": " + values.getAsString("SedeOperativa") + " (" + values.getAsString("Indirizzo") + " " + values.getAsString("Localita") + ")" + suffissoObsoleta;
            } else {
                sedi[i] = values.getAsString("RagioneSociale") + ": " + values.getAsString("SedeOperativa") + " (" + values.getAsString("Indirizzo") + " " + values.getAsString("Localita") + ")" + suffissoObsoleta;
            }
        }

        Utility.mostraSelezioneDialog("", sedi, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                spinnerSede.setText(sedi[which]);
                idSedeSelezionata = arrayListSedi.get(which).getAsInteger("idSedeOperativa");
                // With altraSede ticked, the picked site's name and address are copied into the
                // destination editors.
                if (altraSede.isChecked()) {
                    textAltraSedeDest.setText(arrayListSedi.get(which).getAsString("SedeOperativa"));
                    indirizzoSedeDest.setText(arrayListSedi.get(which).getAsString("Indirizzo"));
                    localitaSedeDest.setText(arrayListSedi.get(which).getAsString("Localita"));
                    CapDest.setText(arrayListSedi.get(which).getAsString("Cap"));
                    ProvDest.setText(arrayListSedi.get(which).getAsString("Provincia"));
                    NazioneDest.setText(arrayListSedi.get(which).getAsString("Nazione"));
                }
            }
        });
    }

    public void selezionaCompetenza(View v) {
        new SearchableListDialog();
    }

    /**
     * Labels are the priority descriptions in arrayListPriorita order, so index which reads the
     * matching priorita back.
     */
    public void selezionaPriorita(View v) {
        final String[] priorita = new String[arrayListPriorita.size()];

        for (int i = 0; i < arrayListPriorita.size(); i++) {
            priorita[i] = arrayListPriorita.get(i).getAsString("descrizione");
        }

        Utility.mostraSelezioneDialog(getString(R.string.priorita), priorita, this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                idPrioritaSelezionata = arrayListPriorita.get(which).getAsInteger("priorita");
                spinnerPriorita.setText(priorita[which]);


                // Outside the planner, the date becomes today plus the days
                // Utility.getGiorniPriorita gives for priority and order. If it returns 3, the
                // date three days ahead is written as d/m/yyyy, with the month shifted from
                // Calendar's zero-based value.
                if (!daPlanner) {
                    try (DatabaseHandler dbh = new DatabaseHandler(NuovaAttivitaActivity.this)) {
                        int giorni = Utility.getGiorniPriorita(idPrioritaSelezionata, idCommessaSelezionata, dbh);
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, giorni);
                        data.setValue(calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR));
                    }
                }
            }
        });
    }

    /**
     * Requires a client. Labels are cuv and order name, including the blank first entry that
     * clears the order.
     */
    public void selezionaCommessa(View v) {
        if (idCliente == 0) {
            Toast.makeText(this, getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();
            return;
        }

        if (arrayListCommesse.size() == 0) {
            Toast.makeText(this, getString(R.string.nessun_ordine), Toast.LENGTH_LONG).show();
            return;
        }

        final String[] commesse = new String[arrayListCommesse.size()];

        ContentValues values;

        for (int i = 0; i < arrayListCommesse.size(); i++) {
            values = arrayListCommesse.get(i);

            commesse[i] = values.getAsString("cuv") + " - " + values.getAsString("OrdinePreventivo");
        }
        Utility.mostraSelezioneDialog(getString(R.string.commessa), commesse, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContentValues values = arrayListCommesse.get(which);
                idCommessaSelezionata = values.getAsInteger("idOrdinePreventivo");
                spinnerCommessa.setText(commesse[which]);
                if (idAttivita == 0) {
                    try {
                        condivisa.setChecked(values.getAsBoolean("condividiAttivita"));
                    } catch (Exception e) {
                        condivisa.setChecked(false);
                    }

                }

                // An order flagged for automatic lines, with no line passed by the caller, clears
                // the line list on new activities and marks the line as generated on save. Any
                // other order reloads its lines normally.
                if (values.get("generaAutomatOrdPrevDettDopoInsAtt") != null &&
                        values.getAsInteger("generaAutomatOrdPrevDettDopoInsAtt") == 1 &&
                        NuovaAttivitaActivity.this.getIntent().getIntExtra("idDettaglioCommessaDaUsare", 0) == 0) {

                    if (idAttivita == 0) {
                        idCommessaDettaglioSelezionata = 0;
                        if (arrayListDettagliCommesse != null)
                            arrayListDettagliCommesse.clear();
                        spinnerDettaglioCommessa.setText(getResources().getString(R.string.generato_automaticamente));
                        generaOrdPrevDett = true;
                    }
                    if (idAttivita < 0)
                        popolaDettaglioCommessa();
                } else {
                    NuovaAttivitaActivity.this.generaOrdPrevDett = false;
                    popolaDettaglioCommessa();
                }

                // After any pick the annotations are rebuilt, the order's delivery address may
                // switch on manual destination entry, and outside the planner the date is
                // recomputed from priority and order.
                try (DatabaseHandler dbh = new DatabaseHandler(NuovaAttivitaActivity.this)) {
                    editTextAnnotazioni.setText(Utility.getNoteAttivita(idCliente, idSoggetto, idCommessaSelezionata, NuovaAttivitaActivity.this, dbh));
                    ereditaSedeTestuale(idCommessaSelezionata, dbh);

                    if (!daPlanner) {
                        int giorni = Utility.getGiorniPriorita(idPrioritaSelezionata, idCommessaSelezionata, dbh);
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, giorni);
                        data.setValue(calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR));
                    }
                }

            }
        });
    }

	//*************************************
    //INIZIO SELEZIONE DETTAGLIO COMMESSA
    //*************************************
	public void selezionaCommessaDett (View v)
	{
		// Requires a client and an order. With a generated line no dialog is shown.
		if(this.idCliente==0)
		{
			Toast.makeText(this, this.getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.idCommessaSelezionata==0)
		{
			Toast.makeText(this, R.string.seleziona_ordine, Toast.LENGTH_LONG).show();
			return;
		}
		if (this.arrayListCommesse.size()==0)
		{
			Toast.makeText(this, this.getString(R.string.nessun_dettaglio_ordine), Toast.LENGTH_LONG).show();
			return;
		}
		else
		{
			if(!this.generaOrdPrevDett)
			{
				final String[] commesseDett = new String[this.arrayListDettagliCommesse.size()];

					for (int i=0; i< this.arrayListDettagliCommesse.size(); i++) 
					{
						commesseDett[i] = Utility.getTestoDettaglioOrdine(this.arrayListDettagliCommesse.get(i),this);
						
					}
	
				DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						idCommessaDettaglioSelezionata = arrayListDettagliCommesse.get(which).getAsInteger("idOrdinePreventivoDettaglio");
						spinnerDettaglioCommessa.setText(commesseDett[which]);
						//SE ATTIVO titoloSuAttivita APPLICA IL DETTAGLIO SUL TITOLO DELL'ATTIVITA
						if(arrayListDettagliCommesse.get(which).get("titoloSuAttivita")!=null && arrayListDettagliCommesse.get(which).getAsBoolean("titoloSuAttivita"))
						{
							applicaDettaglioDescrizione(commesseDett[which]);
						}
						//VISUALIZZA DI DEFAULT CDC DA DETTAGLIO ORDINE SOLO IN NUOVA ATTIVITA
						if(idAttivita==0 && arrayListDettagliCommesse.get(which).get("idCentroDiCosto")!=null && ! arrayListDettagliCommesse.get(which).getAsString("idCentroDiCosto").equals(""))
						{
							ContentValues tmp;
							try (DatabaseHandler dbCdc = new DatabaseHandler(getApplicationContext())) {
								tmp = dbCdc.getRecord("SELECT * from CentriDiCosto where idCentroDiCosto = "+arrayListDettagliCommesse.get(which).getAsString("idCentroDiCosto"));
							}
							if(tmp!=null && tmp.get("CodiceCDC")!=null && !tmp.getAsString("CodiceCDC").equals(""))
							{
								idCentroDiCostoSelezionato	=arrayListDettagliCommesse.get(which).getAsInteger("idCentroDiCosto");
								spinnerCDC.setText(tmp.getAsString("Nome"));
							}
						}
						//SE è UNA MODIFICA IL CENTRO DI COSTO NON DEVO FARE NULLA
						else if(idAttivita==0)
						{
							idCentroDiCostoSelezionato	=0;
							spinnerCDC.setText("");
						}
					}

					
				};

			Utility.mostraSelezioneDialog(getString(R.string.commessa), commesseDett, this, okListener);
			}
		}
	}
	//*************************************
    //FINE SELEZIONE DETTAGLIO COMMESSA
    //*************************************

	//*************************************
    //INIZIO SELEZIONE OPERATORE
    //*************************************
	public void selezionaOperatore(View v)
	{
		// The operator list gets a blank first entry. Picking it clears the operator, and any
		// other index is shifted by one into arrayListOperatoriSpinner.
		String[] operatori = new String[this.arrayListOperatoriSpinner.size() + 1];
		operatori[0] = "";
		int i = 0;
		for (ContentValues tmp : this.arrayListOperatoriSpinner) 
		{
			operatori[++i] = tmp.getAsString("Cognome")+" "+tmp.getAsString("Nome");
		}
		
		
		DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if(which==0)
				{
					idOperatoreSelezionato = 0;
					spinnerOperatore.setText("");
					return;
				}
				idOperatoreSelezionato = arrayListOperatoriSpinner.get(which-1).getAsInteger("idContatto");
				spinnerOperatore.setText(operatori[which]);
			}
		};
		
		Utility.mostraSelezioneDialog(this.getString(R.string.Operatore), operatori, this, okListener);
	}
	//*************************************
    //FINE SELEZIONE OPERATORE
    //*************************************

	//*************************************
    //INIZIO SELEZIONE TIPO COMMESSA
    //*************************************
	public void selezionaTipoCommessa(View v)
	{
		// The three labels map to type ids 2, 3 and 1 in that order, matching the default of 2 for
		// the first entry.
		final String[] tipologieCommessa = new String[3];
		tipologieCommessa[0] = this.getString(R.string.consuntivo);
		tipologieCommessa[1] = this.getString(R.string.consuntivo_fine_lavoro);
		tipologieCommessa[2] = this.getString(R.string.preventivo);
		
		DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
		{

			public void onClick(DialogInterface dialog, int which) 
			{
				if(which==0)
				{
					spinnerTipoCommessa.setText(getString(R.string.cons));
					idTipoCommessaSelezionato = 2;
				}
				if(which==1)
				{
					spinnerTipoCommessa.setText(R.string.cons_fl);
					idTipoCommessaSelezionato = 3;
				}
				if(which==2)
				{
					spinnerTipoCommessa.setText(R.string.prev);
					idTipoCommessaSelezionato = 1;
				}
					
				
			}
		};
		
		Utility.mostraSelezioneDialog(this.getString(R.string.tipologia), tipologieCommessa, this, okListener, true);
	}
	//*************************************
    //FINE SELEZIONE TIPO COMMESSA
   //*************************************

	//*************************************
    //INIZIO SELEZIONE ORA ORARIO INIZIO
    //*************************************
	public void selezionaOraOrarioInizio(View v)
	{			
		// Offers whole hours 0 to 23. Each pick rechecks working time against the slot.
		String[] orariValidi = new String[24];
		orariValidi[0] = "0";
		for(int i=1; i<24; i++)
		{
			orariValidi[i] = ""+i;
		}
				
		DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				textOraOrarioInizio.setText(orariValidi[which]);
				checkStraordinario();
			}
		};

		Utility.mostraSelezioneDialog(this.getString(R.string.seleziona_ora_inizio_att), orariValidi, this, okListener);
	}
	//*************************************
    //FINE SELEZIONE ORA ORARIO INIZIO
   //*************************************

	//*************************************
    //INIZIO SELEZIONE MINUTI INIZIO
    //*************************************
	public void selezionaMinutiOrarioInizio(View v)
	{
		// Minutes are limited to quarter hours, and an hour must be chosen first. The check after
		// showing the dialog runs on the values held before the pick; the dialog's own listener
		// checks again after it.
		if(!this.textOraOrarioInizio.getText().toString().equals(""))
		{
			final String[] item;
			
			item = new String[4];
			item[0] = "00";
			item[1] = "15";
			item[2] = "30";
			item[3] = "45";
			
			DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					textMinutiOrarioInizio.setText(item[which]);
					checkStraordinario();
				}
			};
			
			Utility.mostraSelezioneDialog(this.getString(R.string.seleziona_minuti_inizio_att), item, this, okListener);
			
			
			checkStraordinario();
		}
		else
		{
			Toast.makeText(this, R.string.avviso_selezione_ora, Toast.LENGTH_LONG).show();
		}
	}
	//*************************************
    //FINE SELEZIONE MINUTI INIZIO
    //*************************************

	//*************************************
    //INIZIO CHECK SE  STRAORDINARIO
    //*************************************
	public void checkStraordinario ()
	{
		// Rebuilds the start time from the date and the hour and minute labels on a clone of
		// datiPlanner. The overtime label is shown, and lavorativo set false, when
		// Utility.isLavorativo rejects that time. Both labels must hold numbers.
		int minuti 	= Integer.parseInt(textMinutiOrarioInizio.getText().toString());
		int ora 	= Integer.parseInt(textOraOrarioInizio.getText().toString());
		int giorno 	= data.getGiorno();
		int mese	= data.getMese();
		int anno	= data.getAnno();
		Calendar attivitaDa = (Calendar) datiPlanner.clone();
		attivitaDa.set(Calendar.YEAR, anno);
		attivitaDa.set(Calendar.MONTH, mese);
		attivitaDa.set(Calendar.DAY_OF_MONTH, giorno);
		attivitaDa.set(Calendar.HOUR_OF_DAY, ora);
		attivitaDa.set(Calendar.MINUTE, minuti);
		if(Utility.isLavorativo(attivitaDa,this))
		{
			textOrarioStraordinario.setVisibility(View.GONE);
			lavorativo = true;
		}
		else
		{
			textOrarioStraordinario.setVisibility(View.VISIBLE);
			lavorativo = false;
		}
	}
	//*************************************
    //FINE CHECK SE  STRAORDINARIO
    //*************************************

	//*************************************
    //INIZIO SALVA SU PLANNER
    //*************************************
	private void salvaSuPlanner()
	{
		// Adds one Planner row for the current contact covering one hour from the chosen start,
		// while durata holds the entered hours and minutes.
		DatabaseHandler db = new DatabaseHandler(this);
		
		
		// Rows are sorted ascending, so the first one is the most negative idAttivita above
		// -99000. The value stays 0 when no such row exists.
		String query = "SELECT idAttivita FROM Attivita where idAttivita > -99000 and idAttivita < 0 order by idAttivita asc";
		ContentValues record = db.getRecord(query);
		int temp = 0;
		if(record!=null)
		{
			temp = record.getAsInteger("idAttivita");
		}
		
		
		// The date comes from the date field (zero-based month) and the time from the hour and
		// minute labels; seconds keep the current value.
		Calendar dataInizio = Calendar.getInstance();
		dataInizio.set(Calendar.YEAR, this.data.getAnno());
		dataInizio.set(Calendar.MONTH, this.data.getMese());
		dataInizio.set(Calendar.DAY_OF_MONTH, data.getGiorno());
        int ora = Integer.parseInt(this.textOraOrarioInizio.getText().toString());
        int minuti = Integer.parseInt(this.textMinutiOrarioInizio.getText().toString());
        dataInizio.set(Calendar.HOUR_OF_DAY, ora);
        dataInizio.set(Calendar.MINUTE, minuti);
        
        Calendar dataFine = (Calendar) dataInizio.clone();
        dataFine.add(Calendar.HOUR_OF_DAY, 1);
		
		
		ContentValues values = new ContentValues();
		values.put("idDitta", Sessione.getIdDitta());
		values.put("idAttivita", temp);
		values.put("idTabella", Sessione.getidContatto());
		values.put("Tabella", "C");
		values.put("DataInizio", Utility.dataOraToNumber(dataInizio));
		values.put("DataFine", Utility.dataOraToNumber(dataFine));
		values.put("Nota", "");
		values.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
		values.put("idOperatore", this.idOperatoreSelezionato);
		values.put("daSincronizzare", 1);

		
		String tmpOre = this.ediTextOre.getText().toString();
        String tmpMinuti = this.editTextMinuti.getText().toString();
        // Durata is in milliseconds. 1 hour and 30 minutes gives 3,600,000 + 1,800,000 =
        // 5,400,000.
        long durata = Long.parseLong(tmpOre) * 3600 * 1000;
        durata += Long.parseLong(tmpMinuti) * 60 * 1000;
        
        values.put("durata", Long.toString(durata));
        values.put("idSede", this.idSedeSelezionata);
        values.put("idAnagrafica", this.idCliente);
		db.insert(new Planner(), values);
		db.close();
	}
	//*************************************
    //FINE SALVA SU PLANNER
    //*************************************

	public void contrattoDaModello (View v)
	{
		// Needs a network connection and a client. Templates are this ditta's orders with modello
		// 1, listed by nomeModello, and picking one starts callAsyncDuplicaModello.
		if(Utility.isOnline(this))
		{
			if(this.idCliente > 0)
			{
				DatabaseHandler db = new DatabaseHandler(this);
				String query = "select count(*) as counter from OrdiniPreventivi where idDitta="+Sessione.getIdDitta()+" and modello = 1"; 
				ContentValues rawResult = db.getRecord(query);
				if(rawResult!=null && rawResult.getAsInteger("counter")>0)
				{
					final String[] modelli = new String[rawResult.getAsInteger("counter")];
					final ArrayList<ContentValues> arrayListModelli = new ArrayList<>();
					arrayListModelli.addAll(db.eseguiQuery("select * from OrdiniPreventivi where idDitta=" + Sessione.getIdDitta() + " and modello = 1 order by nomeModello", null));
					for (int i=0;i<arrayListModelli.size();i++)
					{
						modelli[i] = arrayListModelli.get(i).getAsString("nomeModello");
					}
					db.close();
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							idOrdinePreventivo = arrayListModelli.get(which).getAsInteger("idOrdinePreventivo");
							idSedeCliente = arrayListModelli.get(which).getAsInteger("idSedeCliente");
							callAsyncDuplicaModello();
						}

					};
					Utility.mostraSelezioneDialog(this.getResources().getString(R.string.seleziona_modello), modelli, this, okListener);
				}
				// This runs right after the dialog opens, before any pick, and clears the current
				// order and line picks.
				this.popolaCommesse();	
			}
			else
			{
				Toast.makeText(this, this.getResources().getString(R.string.selezionare_cliente), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getResources().getString(R.string.avviso_offline), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the server to duplicate contract idOrdinePreventivo for this client and site, then
	 * writes the returned tables into the local database. The result is "" on success, "ERR:" plus
	 * text for SOAP faults and exceptions, "ERR|" plus the server text when it starts with "Errore di
	 * sincronizzazione", or the server text as-is when it starts with "ERR|".
	 */
	private void callAsyncDuplicaModello() {

		new AsyncTask<Void, Integer, String>() {
			ProgressDialog pd = null;
			Context ctx = NuovaAttivitaActivity.this;
			SharedPreferences pref = getSharedPreferences("GOL", MODE_PRIVATE);

			@SuppressWarnings({"deprecation"})
			@Override
			protected String doInBackground(Void... arg0) {
				String risultato = "";
				try {
					// The service address is the URL stored in preferences. The request carries
					// template, site, client, the stored login, ditta, and the stored last-sync
					// value or its fixed default.
					String url = pref.getString("URL", "");
					final URL URL_Sincro = new URL(url);
					final URLConnection tc = URL_Sincro.openConnection();
					tc.setConnectTimeout(3000);
					tc.setReadTimeout(5000);
					final SoapObject request = new SoapObject("app.outlink.gol", "duplicaContratto");

					request.addProperty("idOrdinePreventivo", idOrdinePreventivo);
					request.addProperty("idSedeCliente", idSedeCliente);
					request.addProperty("idAnagrafica", idCliente);
					request.addProperty("nomeUtente", pref.getString("mail", ""));
					request.addProperty("password", pref.getString("password", ""));
					request.addProperty("idDitta", "" + Sessione.getIdDitta());
					request.addProperty("dataUltimaSinc", pref.getString("dataUltimaSinc", "19000101000000"));


					final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

					envelope.dotNet = true;

					envelope.setOutputSoapObject(request);

					// The transport posts to Sincronizzatore.asmx under the stored base URL with a
					// 70000 ms timeout, and the Connection: close header stops the socket being
					// kept open.
					final HttpTransportSE aht = new HttpTransportSE(URL_Sincro + "/Sincronizzatore.asmx", 70000);

					ArrayList<HeaderProperty> headerList = new ArrayList<>();
					headerList.add(new HeaderProperty("Connection", "close"));

					aht.call("app.outlink.gol/duplicaContratto", envelope, headerList);
					Object ris = envelope.bodyIn;

					if (ris instanceof SoapFault) {
						return "ERR:" + ((SoapFault) ris).faultstring;
					} else {
						SoapObject ss = (SoapObject) ris;

						// Utility.decomprimi yields a file name. Only the first read of up to 1024
						// characters is checked for an error prefix, and the full file is parsed
						// afterwards by Utility.costruisciJsonObject.
						final String nomefile = Utility.decomprimi(ss.getProperty("duplicaContrattoResult").toString());
						FileReader fr = new FileReader(nomefile);
						try {
							char[] chars = new char[1024];
							int rr = fr.read(chars);
							String messaggio = "";
							for (int i = 0; i < rr; i++) {
								messaggio += chars[i];
							}
							if (messaggio.startsWith(
									"Errore di sincronizzazione")) {
								return "ERR|" + messaggio;
							} else if (messaggio.startsWith("ERR|")) {
								return messaggio;
							}
						} catch (Exception ignored) {
						} finally {
							fr.close();
						}
						// Tables are written in this order: price list heads, price list rows,
						// orders, order lines, time rule heads and time rule rows. Price lists are
						// upserted; the others are inserted as new rows.
						try (DatabaseHandler dh = new DatabaseHandler(NuovaAttivitaActivity.this)) {
						JSONObject elem = Utility.costruisciJsonObject(nomefile);
						OrdiniPreventivi nuovoPreventivo = new OrdiniPreventivi();
						OrdiniPreventiviDettaglio nuovaPreventivoDettaglio = new OrdiniPreventiviDettaglio();
						ListinoTestata nuovaListinoTestata = new ListinoTestata();
						ListinoCorpo nuovaListinoCorpo = new ListinoCorpo();
						RegoleOrarieServiziTestate nuovaServiziTestate = new RegoleOrarieServiziTestate();
						RegoleOrarieServiziRighe nuovaServiziRighe = new RegoleOrarieServiziRighe();

						if (elem.has(nuovaListinoTestata.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaListinoTestata.getNomeTabella()), dh, nuovaListinoTestata, pref.getString("dataUltimaSinc", "19000101000000"));
						}
						if (elem.has(nuovaListinoCorpo.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaListinoCorpo.getNomeTabella()), dh, nuovaListinoCorpo, pref.getString("dataUltimaSinc", "19000101000000"));
						}
						if (elem.has(nuovoPreventivo.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovoPreventivo.getNomeTabella()), dh, nuovoPreventivo);
						}
						if (elem.has(nuovaPreventivoDettaglio.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaPreventivoDettaglio.getNomeTabella()), dh, nuovaPreventivoDettaglio);
						}

						if (elem.has(nuovaServiziTestate.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaServiziTestate.getNomeTabella()), dh, nuovaServiziTestate);
						}
						if (elem.has(nuovaServiziRighe.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaServiziRighe.getNomeTabella()), dh, nuovaServiziRighe);
						}

						}
						return risultato;
					}
				} catch (final Exception e) {
					e.printStackTrace();
					return "ERR:" + e.getMessage();
				}
			}

			// Upsert for each JSON row: it tries an update and inserts only when no row changed.
			// Both statements are compiled once, the update one from the first row's JSON, and
			// reused for every row.
			private void inserisciDati(JSONArray elem, DatabaseHandler dh, AbstractTable tabella, String ignoraDataUltimaSincronizzazione) throws JSONException {
				int num = elem.length();
				SQLiteStatement insertStatement = null;
				SQLiteStatement updateStatement = null;

				for (int i = 0; i < num; i++) {
					if (insertStatement == null) {
						insertStatement = dh.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());
					}
					if (updateStatement == null) {
						updateStatement = dh.getReadableDatabase().compileStatement(tabella.costruisciUpdateStatement(elem.getJSONObject(i)));
					}

					insertStatement.clearBindings();
					updateStatement.clearBindings();

					tabella.costruisciUpdateParametri(updateStatement, elem.getJSONObject(i), NuovaAttivitaActivity.this);

					int numAg = updateStatement.executeUpdateDelete();

					if (numAg == 0) {
						tabella.costruisciInsertParametri(insertStatement, elem.getJSONObject(i), NuovaAttivitaActivity.this);
						insertStatement.executeInsert();
					}

				}

				if (insertStatement != null) {
					insertStatement.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			}

			// Plain insert of each JSON row. Copied orders also record the template id in
			// idOrdinePreventivoOriginale.
			private void inserisciDati(JSONArray elem, DatabaseHandler dh, AbstractTable tabella) throws JSONException {
				int num = elem.length();
				SQLiteStatement insertStatement = null;


				for (int i = 0; i < num; i++) {
					if (insertStatement == null) {
						insertStatement = dh.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());
					}


					insertStatement.clearBindings();


					tabella.costruisciInsertParametri(insertStatement, elem.getJSONObject(i), NuovaAttivitaActivity.this);
					insertStatement.executeInsert();
					if (tabella.getNomeTabella().equals("OrdiniPreventivi")) {
						dh.getReadableDatabase().execSQL("update OrdiniPreventivi set idOrdinePreventivoOriginale = ?" +
								" where idOrdinePreventivo = ?", new Object[]{idOrdinePreventivo, elem.getJSONObject(i).getString("idOrdinePreventivo")});
					}

				}

				if (insertStatement != null) {
					insertStatement.close();
				}

			}

			@Override
			protected void onPreExecute() {
				// The progress dialog cannot be dismissed by the user and stays indeterminate
				// until onPostExecute cancels it.
				pd = new ProgressDialog(ctx);
				pd.setMax(100);
				pd.setTitle(ctx.getResources().getString(R.string.duplicazione_contratto));
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pd.cancel();
				// Error texts are shown without their ERR: or ERR| prefix.
				if (result.startsWith("ERR:") || result.startsWith("ERR|")) {
					if (result.startsWith("ERR|")) {
						Utility.mostraDialog(getString(R.string.errore), result.replace("ERR|", ""), NuovaAttivitaActivity.this, "OK");
					} else Utility.mostraDialog(getString(R.string.errore), result.replace("ERR:", ""), NuovaAttivitaActivity.this, "OK");
				} else {
					//seleziona la nuovo commessa
					DatabaseHandler dh = new DatabaseHandler(NuovaAttivitaActivity.this);
					// The newest order is taken to be the one with the highest idOrdinePreventivo
					// in the table. popolaCommesse runs before the pick is set, because it clears
					// the order pick.
					ContentValues cd = dh.getRecord("Select * from OrdiniPreventivi order by idOrdinePreventivo desc limit 1");
					if (cd != null) {
						popolaCommesse();
						idCommessaSelezionata = cd.getAsInteger("idOrdinePreventivo");
						spinnerCommessa.setText(cd.getAsString("OrdinePreventivo"));
						if (idAttivita == 0) {
							//recupera la condivisione dell'attività solo se è una nuova attività
							try {
								condivisa.setChecked(cd.getAsBoolean("condividiAttivita"));
							} catch (Exception ignored) {
								condivisa.setChecked(false);
							}
						}

						popolaDettaglioCommessa();

					}
					dh.close();
				}
			}
		}.execute();
	}
	/**
	 * Lancia la selezione del soggetto
	 * @param v
	 * view della schermata
	 */

	public void aggiungiSoggetto(View v) {
		// Opens the serial-number screen for the current client and activity. The chosen soggetto
		// comes back with request code 2.
		Intent i = new Intent(this, AggiungiSoggettoDaMatricola.class);
		i.putExtra("idCliente", idCliente);
		i.putExtra("idAttivita",idAttivita);
		startActivityForResult(i, 2);

	}

	/**
	 * When the order has any non-empty delivery field, altraSede and manual entry are ticked
	 * (their listeners reload sites and enable the editors). Each non-null delivery field then
	 * fills its editor.
	 */
	private void ereditaSedeTestuale(int idOrdinePreventivo, DatabaseHandler dh) {
		ContentValues cv = dh.getRecord("SELECT DenominazioneConsegna, IndirizzoConsegna, LocalitaConsegna, CapConsegna, ProvinciaConsegna, NazioneConsegna FROM OrdiniPreventivi WHERE idOrdinePreventivo = " + idOrdinePreventivo);
		if (cv != null && (
				(cv.get("DenominazioneConsegna") != null && !cv.getAsString("DenominazioneConsegna").equals(""))
						|| (cv.get("IndirizzoConsegna") != null && !cv.getAsString("IndirizzoConsegna").equals(""))
						|| (cv.get("LocalitaConsegna") != null && !cv.getAsString("LocalitaConsegna").equals(""))
						|| (cv.get("CapConsegna") != null && !cv.getAsString("CapConsegna").equals(""))
						|| (cv.get("ProvinciaConsegna") != null && !cv.getAsString("ProvinciaConsegna").equals(""))
						|| (cv.get("NazioneConsegna") != null && !cv.getAsString("NazioneConsegna").equals("")))) {
			altraSede.setChecked(true);
			checkSedeTestuale.setChecked(true);

			if (cv.getAsString("DenominazioneConsegna") != null)
				textAltraSedeDest.setText(cv.getAsString("DenominazioneConsegna"));
			if (cv.getAsString("IndirizzoConsegna") != null)
				indirizzoSedeDest.setText(cv.getAsString("IndirizzoConsegna"));
			if (cv.getAsString("LocalitaConsegna") != null)
				localitaSedeDest.setText(cv.getAsString("LocalitaConsegna"));
			if (cv.getAsString("CapConsegna") != null)
				CapDest.setText(cv.getAsString("CapConsegna"));
			if (cv.getAsString("ProvinciaConsegna") != null)
				ProvDest.setText(cv.getAsString("ProvinciaConsegna"));
			if (cv.getAsString("NazioneConsegna") != null)
				NazioneDest.setText(cv.getAsString("NazioneConsegna"));
		}
	}


	/**
	 * The two tags are removed from the line title. The description is replaced only when it is
	 * empty or holds exactly the last copied title. With a previous title Install, a description
	 * of Install is replaced, while Install extra is kept.
	 */
	private void applicaDettaglioDescrizione(String titoloDettaglio) {
		titoloDettaglio = titoloDettaglio.replace("(A Preventivo)", "");
		titoloDettaglio = titoloDettaglio.replace("(A Consultivo)", "");
		if (editTextDescrizione.getText().toString().replace(descrizioneDaDettaglio, "").equals("")) {
			editTextDescrizione.setText(titoloDettaglio);
			descrizioneDaDettaglio = titoloDettaglio;
		}
	}

	/**
	 * Loads the active cost centres of this ditta. An existing activity preselects its stored cost
	 * centre, and a new one preselects the cost centre of the picked order line, when it has a
	 * name.
	 */
	private void popolaCentroDiCosto() {
		DatabaseHandler dh = new DatabaseHandler(this);
		arrayListCentriCosto = dh.eseguiQuery("select * from CentriDiCosto where flagAttivo = 1 AND idDitta = " + Sessione.getIdDitta(), null);
		spinnerCDC.setText("");

		if (idAttivita != 0) {
			ContentValues cv2 = dh.getRecord("SELECT Attivita.idCentroDiCosto, CodiceCDC, CentriDiCosto.nome FROM Attivita  LEFT JOIN CentriDiCosto on Attivita.idCentroDiCosto = CentriDiCosto.idCentroDiCosto where idAttivita = " + idAttivita);
			if (cv2 != null && cv2.get("idCentroDiCosto") != null && cv2.getAsString("idCentroDiCosto") != "" && cv2.get("Nome") != null && cv2.getAsString("Nome") != "") {
				idCentroDiCostoSelezionato = cv2.getAsInteger("idCentroDiCosto");
				spinnerCDC.setText(cv2.getAsString("Nome"));
			}
		} else {
			if (idCommessaDettaglioSelezionata != 0) {
				ContentValues cv1 = dh.getRecord("SELECT OrdiniPreventiviDettaglio.idCentroDiCosto, CodiceCDC, CentriDiCosto.nome  FROM OrdiniPreventiviDettaglio  LEFT JOIN CentriDiCosto on OrdiniPreventiviDettaglio.idCentroDiCosto = CentriDiCosto.idCentroDiCosto where idOrdinePreventivoDettaglio = " + idCommessaDettaglioSelezionata);
				if (cv1 != null && cv1.get("idCentroDiCosto") != null && cv1.getAsString("idCentroDiCosto") != "" && cv1.get("Nome") != null && cv1.getAsString("Nome") != "") {
					idCentroDiCostoSelezionato = cv1.getAsInteger("idCentroDiCosto");
					spinnerCDC.setText(cv1.getAsString("Nome"));
				}
			}
		}

		dh.close();


	}

	/**
	 * Labels are the cost centre names in list order, so index arg1 reads the matching id back.
	 */
	public void selezionaCDC(View v) {
		final String[] centriCosto = new String[arrayListCentriCosto.size()];
		for (int i = 0; i < arrayListCentriCosto.size(); i++) {
			centriCosto[i] = arrayListCentriCosto.get(i).getAsString("Nome");

		}

		Utility.mostraSelezioneDialog(getString(R.string.commessa), centriCosto, this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				idCentroDiCostoSelezionato = arrayListCentriCosto.get(arg1).getAsInteger("idCentroDiCosto");
				spinnerCDC.setText(centriCosto[arg1]);
			}
		});

	}

	/**
	 * Without camera permission it only asks for it, and the user must tap again afterwards.
	 * Otherwise the scanner starts with azione 2 and returns with RICERCA_TRAMITE_BARCODE.
	 */
	public void cercaTramiteBarcode(View v) {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
		} else {
			Intent intent = Utility.getIntentBarcodeActivity(this);
			intent.putExtra("azione", 2);
			startActivityForResult(intent, RICERCA_TRAMITE_BARCODE);
		}
	}

	/**
	 * The lowercased code is matched against barcode, idTestuale or serial number of the client's
	 * soggetti whose stato is not E. No match shows a message, one match is applied at once, and
	 * several matches get generated names when needed, are sorted by name and offered in a dialog.
	 */
	private void postRicercaSoggetto(String codice) {
		codice = codice.toLowerCase();
		try (DatabaseHandler dh = new DatabaseHandler(this)) {
			final ArrayList<ContentValues> nomiSoggetti = dh.eseguiQuery("select ScadenziarioSoggetti.idSoggetto, ScadenziarioSoggetti.nome, ScadenziarioSoggetti.nomeCompleto from ScadenziarioSoggetti left join AssMatricolaProdotto on ScadenziarioSoggetti.idSoggetto = AssMatricolaProdotto.idSoggetto where coalesce(ScadenziarioSoggetti.stato, '') <> 'E' and (lower(ScadenziarioSoggetti.barcode) = ? or lower(ScadenziarioSoggetti.idTestuale) = ? or lower(AssMatricolaProdotto.matricola) = ?) AND ScadenziarioSoggetti.idAnagrafica = " + idCliente, new String[]{codice, codice, codice});

			if (nomiSoggetti == null || nomiSoggetti.size() == 0) {
				Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.ricerca_senza_risultati), this, getString(R.string.ok));
			} else if (nomiSoggetti.size() == 1) {
				idSoggetto = nomiSoggetti.get(0).getAsInteger("idSoggetto");
				if (!nomiSoggetti.get(0).getAsString("nomeCompleto").equals("")) {
					((TextView) findViewById(R.id.textViewSoggetto)).setText(nomiSoggetti.get(0).getAsString("nomeCompleto"));
				} else
					((TextView) findViewById(R.id.textViewSoggetto)).setText(Utility.generaNome(idSoggetto, nomiSoggetti.get(0).getAsString("nome"), getApplicationContext()));
				findViewById(R.id.buttonSoggetto).setVisibility(View.VISIBLE);
				impostaCriticitaDaSoggetto(idSoggetto, dh);
				arrayComponenti = dh.eseguiQuery("SELECT * FROM SoggettiRicambi where idSoggetto = " + idSoggetto + " ORDER BY prefissoCompleto");
				if (arrayComponenti.size() > 0) {
					spinnerComponente.setVisibility(View.VISIBLE);
				} else {
					spinnerComponente.setVisibility(View.GONE);
				}

			} else {
				for (ContentValues contentValues : nomiSoggetti) {
					if (contentValues.getAsString("nomeCompleto").equals("")) {
						contentValues.put("nomeCompleto", Utility.generaNome(contentValues.getAsInteger("idSoggetto"), contentValues.getAsString("nome"), dh));
					}
				}
				Collections.sort(nomiSoggetti, (o1, o2) -> o1.getAsString("nomeCompleto").compareTo(o2.getAsString("nomeCompleto")));
				final String[] nomi = new String[nomiSoggetti.size()];
				for (int i = 0; i < nomiSoggetti.size(); i++) {
					nomi[i] = nomiSoggetti.get(i).getAsString("nomeCompleto");
				}

				Utility.mostraSelezioneDialog(getString(R.string.seleziona_soggetto), nomi, this, (dialog, which) -> {
					idSoggetto = nomiSoggetti.get(which).getAsInteger("idSoggetto");
					if (!nomiSoggetti.get(which).getAsString("nomeCompleto").equals("")) {
						((TextView) findViewById(R.id.textViewSoggetto)).setText(nomiSoggetti.get(which).getAsString("nomeCompleto"));
					} else
						((TextView) findViewById(R.id.textViewSoggetto)).setText(Utility.generaNome(idSoggetto, nomiSoggetti.get(which).getAsString("nome"), getApplicationContext()));
					findViewById(R.id.buttonSoggetto).setVisibility(View.VISIBLE);
					impostaCriticitaDaSoggetto(idSoggetto, dh);
					arrayComponenti = dh.eseguiQuery("SELECT * FROM SoggettiRicambi where idSoggetto = " + idSoggetto + " ORDER BY prefissoCompleto");
					if (arrayComponenti.size() > 0) {
						spinnerComponente.setVisibility(View.VISIBLE);
					} else {
						spinnerComponente.setVisibility(View.GONE);
					}
				});
			}


		}
	}

	/**
	 * True when some rapportino has this activity as idAttivitaPartenza. It returns false for a
	 * new activity because idAttivita is 0.
	 */
	private boolean controllaRapportini() {
		boolean result = false;
		if (idAttivita != 0) {
			try (DatabaseHandler dh = new DatabaseHandler(this)) {
				ArrayList<ContentValues> listaRapportini = dh.eseguiQuery(" SELECT * FROM Rapportini where idAttivitaPartenza = " + idAttivita);
				if (listaRapportini.size() > 0)
					result = true;
			}
		}
		return result;
	}

	/**
	 * For one ditta setting value, compared without case, the extra field named by
	 * Utility.getCampoCriticitaAttivita gets the soggetto's criticità text. The field is cleared
	 * when there is no soggetto or no text.
	 */
	private void impostaCriticitaDaSoggetto(int idSoggetto, DatabaseHandler dh) {
		if (Sessione.getAppSettingsDitta().equalsIgnoreCase("menu")) {
			String criticita = null;
			if (idSoggetto != 0)
				criticita = Utility.getCriticitaSoggetto(this.idSoggetto, dh);
			String campoCriticita = Utility.getCampoCriticitaAttivita(dh);
			if (campoCriticita != null && mappaCampiAggiunmtivi.containsKey(campoCriticita)) {
				TextView etCriticita = (TextView) mappaCampiAggiunmtivi.get(campoCriticita);
				if (etCriticita != null) {
					if (criticita != null && !criticita.equals(""))
						etCriticita.setText(criticita);
					else
						etCriticita.setText("");
				}
			}
		}

	}
}
