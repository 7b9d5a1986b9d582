package app.outlink.gol;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.records.AnagraficaRecord;
import app.outlink.gol.records.CompetenzeDettaglioRecord;
import app.outlink.gol.records.CompetenzeRecord;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.PrioritaAttivita;
import app.outlink.gol.views.GolScrollVIew;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Screen for creating or editing an activity. idAttivita 0 means a new activity, non-zero means
 * editing; the zero id fields mean "nothing chosen yet".
 */
public class NuovaAttivitaActivity extends GOLActivity {
	private int daSincronizzare = 0; // 1 si 0 no
	private int idCliente = 0; // id del cliente in anagrafica
	private int idCommessa = 0;
	private int idClienteDaUsare = 0;
	private int idDettaglioCommessa = 0;
	private int idAttivita = 0;
	private int idSoggetto = 0;
	private boolean daModifica = false;
	private int idCompetenzaSelezionata = 0;
	private int idCompetenzaDettaglioSelezionata = 0;
	private int idPrioritaSelezionata = 0;
	private int idCommessaSelezionata = 0;
	private int idCommessaDettaglioSelezionata = 0;
	private GOLCalendario data;
	private Calendar datiPlanner;
	private boolean ritornaIdAttivita = false;
	private LinearLayout relativeSoggetto;
	private boolean lavorativo = false;
	private LinearLayout frameAltraSede;
	private SearchableSpinner specialSpinner;
	private SearchableSpinner specialSpinnerDettaglio;
	private boolean daRappDettPerModifica;
	private EditText CapDest;
	private EditText NazioneDest;
	private EditText ProvDest;
	private EditText indirizzoSedeDest;
	private EditText localitaSedeDest;
	private EditText textAltraSedeDest;
	private CheckBox altraSede;
	private CheckBox checkBoxReponsabili;
	private CheckBox checkSedeTestuale;
	private CheckBox checkBoxConclusa;
	private CheckBox checkBoxEsito;
	private CheckBox checkBoxRichiestaOfferta;
	private CheckBox checkRapportiniNonFatturabili;
	private Switch pianificabile;
	private Switch condivisa;
	private Switch continuativa;
	private Switch sincronizza;
	private LinearLayout linearFooter;
	private GolScrollVIew scrollView;
	private LinearLayout layoutCDC;
	private LinearLayout linearOrePlanner;
	private LinearLayout linearRapportiniNonFatturabili;
	private EditText ediTextOre;
	private EditText editTextAnnotazioni;
	private AutoCompleteTextView editTextCliente;
	private EditText editTextCommessa;
	private EditText editTextDescrizione;
	private EditText editTextMinuti;
	private ImageButton imageAggiungiSoggetto;
	private TextView noteGaranzia;
	private TextView scadenzaGaranzia;
	private TextView spinnerCDC;
	private TextView spinnerCommessa;
	private TextView spinnerComponente;
	private TextView spinnerDettaglioCommessa;
	private TextView spinnerOperatore;
	private TextView spinnerPriorita;
	private TextView spinnerSede;
	private TextView spinnerTipoCommessa;
	private TextView textDenominazioneTooltip;
	private TextView textMinutiOrarioInizio;
	private TextView textOraOrarioInizio;
	private TextView textOrarioStraordinario;
	private TextView textViewData;
	private TextView textViewPriorita;
	private TextView txtContattoRiferimento;
	private TextView textViewCodTicket = null;
	private ArrayList<ContentValues> arrayListCausali = new ArrayList<>();
	private ArrayList<ContentValues> arrayListClienti = new ArrayList<>();
	private ArrayList<ContentValues> arrayListCommesse = new ArrayList<>();
	private ArrayList<ContentValues> arrayListDettagliCommesse = new ArrayList<>();
	private ArrayList<ContentValues> arrayListGruppi = new ArrayList<>();
	private ArrayList<ContentValues> arrayListGruppiDettaglio = new ArrayList<>();
	private ArrayList<ContentValues> arrayListOperatori = new ArrayList<>();
	private ArrayList<ContentValues> arrayListPriorita = new ArrayList<>();
	private ArrayList<ContentValues> arrayListOperatoriSpinner = new ArrayList<>();
	private ArrayList<ContentValues> arrayListCentriCosto = new ArrayList<>();
	private boolean terzista = false;
	String clientiDaMostrare = "";
	private boolean daPlanner = false;
	private boolean visibilitaCheckFatturabilita = true;
	private boolean daInserimentoRapido = false;
	boolean importingData = false;
	
	
	private LinearLayout linearCampiAggiuntivi = null;
	
	private HashMap<String, View> mappaCampiAggiunmtivi = null;

	private TextView textViewOperatore;

	/**
	 * Inizializza tutte le componenti, spinner, autcomplete con i contatti dei
	 * clienti in anagrafica, preleva i dati passati per intent, esegue query
	 * nel db.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idAttivita = getIntent().getIntExtra("idAttivita", 0);
		setContentView(R.layout.activity_nuova_attivita);
		ritornaIdAttivita = getIntent().getBooleanExtra("ritornaIdAttivita", false);
		idDettaglioCommessa = getIntent().getIntExtra("idDettaglioCommessaDaUsare", 0);
		idCommessa = getIntent().getIntExtra("idCommessaDaUsare", 0);
		idClienteDaUsare = getIntent().getIntExtra("idClienteDaUsare", 0);
		// Any passed commessa id marks this as a quick insert, even if no client id is passed.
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
		// The scroll view is handed the footer layout it has to manage.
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

		mappaCampiAggiunmtivi = new HashMap<String, View>();

		specialSpinner.setTitle(getString(R.string.scegli_competenza));
		specialSpinner.setPositiveButton(getString(R.string.seleziona));
		specialSpinnerDettaglio.setTitle(getString(R.string.scegli_competenza_dettaglio));
		specialSpinnerDettaglio.setPositiveButton(getString(R.string.seleziona));
		
		daPlanner = getIntent().getBooleanExtra("daPlanner", false);
		// datiPlanner is only read from the extras here, and later code reads it only under the
		// same daPlanner check.
		if (daPlanner == true) {
			datiPlanner = (Calendar) getIntent().getExtras().getSerializable("datiPlanner");
			lavorativo = getIntent().getBooleanExtra("lavorativo", false);
		}
		DatabaseHandler database = new DatabaseHandler(this);
		// coalesce turns a NULL nascondi into 0, and only a value of exactly 1 hides the billing
		// checkbox. A missing row leaves it visible.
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
		
		_impostaCampiAggiuntivi();

		DatabaseHandler handler = new DatabaseHandler(this);
		ContentValues valori2 = handler.getRecord("SELECT terzista FROM Contatti where idContatto = " + Sessione.getidContatto());
		handler.close();
		if (valori2 != null) {
			// Checking for null before getAsInteger avoids unboxing a null Integer in the == 1
			// test. A null or missing value counts as not terzista.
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
		
		// The soggetto button is hidden, but its click listener is still registered below.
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

		// daSincronizzare only follows the switch through this listener. It is registered before
		// the setChecked(true) calls further down, so those calls set it to 1.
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

		// Both branches reload the sedi with the same argument; only the frame visibility differs.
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

		checkBoxConclusa
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton compoundButton, boolean b) {
						// While importingData is true, programmatic changes to the checkbox skip
						// the checks and the confirmation dialog.
						if (!importingData) {
							if (checkBoxConclusa.isChecked()) {
								// A true result from this check cancels the tick. That
								// setChecked(false) re-enters this listener and takes the hide
								// branch.
								if (Utility.controllaInserimentoDatiUlteriori(
										NuovaAttivitaActivity.this, idAttivita)) {
									checkBoxConclusa.setChecked(false);
								} else {
									// With no rapportini the user must confirm closing. Declining
									// unticks the box, which again goes through the hide branch.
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

		checkBoxRichiestaOfferta
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						if (checkBoxRichiestaOfferta.isChecked()) {
							// Order matters here: unticking conclusa runs its listener, which
							// hides checkBoxReponsabili. The next lines then show it again, tick
							// it and lock it.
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

		arrayListPriorita = handler.eseguiSelect(new PrioritaAttivita(), null, null);

		String fields = null;

		String selection = "select * from Gruppi inner join AssociazioneGruppoOperatore on Gruppi.idGruppo=AssociazioneGruppoOperatore.idGruppo where AssociazioneGruppoOperatore.idOperatoreAss="
				+ Sessione.getidContatto();
		// Each operator first sees only the groups they belong to. The permission below replaces
		// that list with every group.
		arrayListGruppi = handler.eseguiQuery(selection, null);
		if (Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttTutteCompetenze())
		{
			selection = "select * from Gruppi";
			arrayListGruppi = handler.eseguiQuery(selection, null);
		}
						
		fields = "DISTINCT contatti.*";
		// The query is limited to the logged-in contact, so at most the current operator is
		// returned. The first row fills the operator label.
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

		// The default priority is the third row (index 2), and only when more than two exist.
		// Otherwise idPrioritaSelezionata stays 0 and the label is not set.
		if (arrayListPriorita.size() > 2) {
			spinnerPriorita.setText(arrayListPriorita.get(2).getAsString("descrizione"));
			idPrioritaSelezionata = arrayListPriorita.get(2).getAsInteger("priorita");
		}

		handler = new DatabaseHandler(this);

		try {
			LinearLayout linearCliente = (LinearLayout) findViewById(R.id.linearCliente);
			TextView textViewCliente = (TextView) findViewById(R.id.textViewCliente);
			// In maintenance mode the client is fixed to the ditta's own anagrafica and the client
			// field, offer checkbox and billing checkbox are hidden.
			if (Utility.isManutenzione(handler)) {
				linearCliente.setVisibility(View.GONE);
				textViewCliente.setVisibility(View.GONE);
				checkBoxRichiestaOfferta.setVisibility(View.GONE);
				linearRapportiniNonFatturabili.setVisibility(View.GONE);
				idSoggetto = 0;
				idCliente = Utility.getIdAnagraficaDitta(handler);
				// The sharing default from the anagrafica is applied only to new activities, so an
				// edited activity keeps its stored value.
				if (idAttivita == 0) {
					// recupera dall'anagrafica la condivisione dell'attivita
					ContentValues valori1 = handler.getRecord("select condividiAttivita from Anagrafica where idAnagrafica = " + idCliente);
					if (valori1 != null) {
						// A stored value of the literal string "null" is treated as not shared.
						if (!valori1.getAsString("condividiAttivita").equals("null"))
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
				// A threshold of 0 lets the autocomplete offer suggestions without any typed
				// characters.
				editTextCliente.setThreshold(0);
				final ImageView button1 = (ImageView) findViewById(R.id.button1);
				editTextCliente.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AnagraficaRecord item = (AnagraficaRecord) parent.getItemAtPosition(position);
						// Soggetto and sharing are reset only when a different client is picked.
						// Re-picking the same client keeps the current soggetto.
						if (item.getValori().getAsInteger("idAnagrafica") != idCliente) {
							idSoggetto = 0;
							idCliente = item.getValori().getAsInteger("idAnagrafica");
							if (idAttivita == 0) {
								// getAsBoolean can yield null, and unboxing it into setChecked
								// throws. Any failure here leaves the activity unshared.
								try {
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
						// The notes are read after caricaSoggetto, using idSoggetto as it stands
						// at that point, together with the current commessa.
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
		
		specialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View arg1, int i, long l) {
				CompetenzeRecord item = (CompetenzeRecord) adapterView.getItemAtPosition(i);
				// The id is unboxed for the comparison, so a row without idGruppo would throw
				// here.
				if (item.getValori().getAsInteger("idGruppo") != idCompetenzaSelezionata) {
					idCompetenzaSelezionata = item.getValori().getAsInteger("idGruppo");
				}

				DatabaseHandler database = new DatabaseHandler(NuovaAttivitaActivity.this);
								
				// Without either assignment permission the operator is shown as fixed text. With
				// either one, a spinner of the group's operators is built.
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
					// The spinner list is cleared and rebuilt only when the group has at least one
					// operator.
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

				// A placeholder with id 0 and an empty name is put first so that "no detail" can
				// be chosen. The spinner is shown only when real details exist (size > 1).
				ContentValues values = new ContentValues();
				values.put("idGruppoDettaglio", "0");
				values.put("nome", "");
				arrayListGruppiDettaglio.add(0, values);
				int counter = arrayListGruppiDettaglio.size();
				CompetenzeDettaglioRecord[] array = new CompetenzeDettaglioRecord[counter];
				for (int j = 0; j < counter; j++) {
					ContentValues tmp = arrayListGruppiDettaglio.get(j);
					CompetenzeDettaglioRecord rec = new CompetenzeDettaglioRecord(tmp);
					array[j] = rec;
				}
				
				ArrayAdapter<CompetenzeDettaglioRecord> adapter2 = new ArrayAdapter<CompetenzeDettaglioRecord>(NuovaAttivitaActivity.this, R.layout.searchablespinner, array);
				specialSpinnerDettaglio.setBackground(null);
				specialSpinnerDettaglio.setAdapter(adapter2);

				if (arrayListGruppiDettaglio.size() > 1)
					specialSpinnerDettaglio.setVisibility(View.VISIBLE);
				else
					specialSpinnerDettaglio.setVisibility(View.GONE);

				// This restores the previously chosen detail by matching its name against each
				// adapter item's toString(). If several items share the name, the last match wins.
				// An id that is no longer present leaves the selection unchanged.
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
						// The listener can fire before any adapter is set, so there is nothing to
						// read then.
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
		// Pianificabile and continuativa are mutually exclusive: turning either one on turns the
		// other off.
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
				// A continuative activity has no date or priority, so those fields and their
				// labels are hidden.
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
				// matches("") is true only for an empty string. Clearing the client resets
				// soggetto and client only for new activities; an edited activity keeps its ids.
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
				// The overtime check runs only for activities opened from the planner.
				if (daPlanner)
					checkStraordinario();
			}
		});
		((TextView) findViewById(R.id.textViewSoggetto)).setText(getString(R.string.soggetto) + ": ");
		textViewCodTicket.setVisibility(View.GONE);

		if (idAttivita != 0) {
			relativeSoggetto.setVisibility(View.VISIBLE);
			daModifica = true;
			// modifica o visualizzazione da planner
			if (daPlanner) {
				// This rounds the planner time to the nearest quarter hour. Example: 10:07 gives
				// 7, so -7 and 10:00. 10:08 gives 8, so +7 and 10:15. 10:53 gives 8, so +7 and
				// 11:00, because Calendar.add carries into the hour.
				int minuti = datiPlanner.get(Calendar.MINUTE) % 15;
				datiPlanner.add(Calendar.MINUTE, minuti < 8 ? -minuti : 15 - minuti);
				pianificabile.setEnabled(false);
				continuativa.setEnabled(false);
				linearOrePlanner.setVisibility(View.VISIBLE);
				if (lavorativo == false) {
					textOrarioStraordinario.setVisibility(View.VISIBLE);
				}
				textOraOrarioInizio.setText(datiPlanner.get(Calendar.HOUR_OF_DAY) + "");
				// After rounding the minutes are 0, 15, 30 or 45 and are printed unpadded, so 0
				// appears as "0".
				textMinutiOrarioInizio.setText(datiPlanner.get(Calendar.MINUTE) + "");
				// Calendar.MONTH is zero-based, hence the +1. Day and month are written without
				// padding, separated by "/".
				data.setValue(datiPlanner.get(Calendar.DAY_OF_MONTH) + "/" + (datiPlanner.get(Calendar.MONTH) + 1) + "/"
						+ datiPlanner.get(Calendar.YEAR));
			}

			// Values for editing are applied after the planner time and date, once all listeners
			// are registered.
			impostaValoriModifica();
		} else {
			// Defaults for a new activity are 1 hour 0 minutes, pianificabile and synchronised. A
			// ditta minimum time read further down replaces the duration.
			pianificabile.setChecked(true);
			ediTextOre.setText("1");
			editTextMinuti.setText("0");
			sincronizza.setChecked(true);
			int idContattoPassato = getIntent().getIntExtra("idSoggettoPartenza", 0);
			if (idContattoPassato != 0) {
				idSoggetto = idContattoPassato;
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
			// A client passed by the caller is filled in directly, and its sedi are loaded only if
			// the anagrafica row exists.
			if (idClienteDaUsare != 0) {

				idCliente = idClienteDaUsare;

				ContentValues datiClienteDaUsare = database.getRecord("select RagioneSociale from Anagrafica where idAnagrafica=" + idCliente);
				if (datiClienteDaUsare != null) {
					editTextCliente.setText(datiClienteDaUsare.getAsString("RagioneSociale"));
					popolaSedi();
				}

				if (idCommessa != 0) {
					popolaCommesse();
					// The passed commessa is found among the client's commesse by
					// idOrdinePreventivo and shown as "cuv - OrdinePreventivo". If it is not
					// found, nothing is preselected.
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

				// The detail is preselected only when the caller wants the activity id back. The
				// description is then set last to the fixed app text.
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

			ArrayList<ContentValues> utenti = database.eseguiQuery("select idGruppoDef from Contatti where idContatto = " + Sessione.getidContatto(), null);
			// idGruppoDef must be present, non-null and non-empty before it is read as an integer.
			if (utenti.size() > 0 &&
					utenti.get(0).containsKey("idGruppoDef") &&
					utenti.get(0).getAsString("idGruppoDef") != null &&
					utenti.get(0).getAsString("idGruppoDef").compareTo("") != 0) {
				Integer idGruppo = utenti.get(0).getAsInteger("idGruppoDef");

				// controllo se il gruppo appartiene alla ditta
				ArrayList<ContentValues> ditte = database.eseguiQuery("select idDitta from Gruppi where idGruppo = " + idGruppo, null);
				// The default group is applied only if it belongs to the current ditta and is
				// among the groups loaded for this user.
				if (ditte.size() > 0 &&
						ditte.get(0).containsKey("idDitta") &&
						ditte.get(0).getAsString("idDitta") != null &&
						Sessione.getIdDitta() == ditte.get(0).getAsInteger("idDitta").intValue()) {

					for (int i = 0; i < arrayListGruppi.size(); i++) {
						ContentValues temp = arrayListGruppi.get(i);
						if (temp.getAsInteger("idGruppo").equals(idGruppo)) {
							// The competence adapter is built on demand if none is set yet.
							// Matching is by displayed name, so the last item with that name is
							// selected.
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

		// New activities show the sync switch and the creation buttons the user's permissions
		// allow. Existing ones force sync on, hide the switch and hide all creation buttons.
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

		// When it loses focus the notes field collapses to two lines; while focused it can grow
		// without limit.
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
		// The add-soggetto button is shown only when the profile flag is exactly 1. A missing row
		// or a null value hides it.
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
		
		
		// The 255-character limit on description and notes is set only for new activities.
		if (idAttivita <= 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(255);
			editTextDescrizione.setFilters(FilterArray);
			editTextAnnotazioni.setFilters(FilterArray);
		}
		

		// For this app settings value the duration fields are hidden but still keep their text.
		if (Sessione.getAppSettingsDitta().equals("Mion")) {
			findViewById(R.id.textViewOre).setVisibility(View.INVISIBLE);
			ediTextOre.setVisibility(View.INVISIBLE);
			editTextMinuti.setVisibility(View.INVISIBLE);
		}

		ContentValues record = database.getRecord(
				"SELECT * FROM SezioniOpzionali where  CodiceSezione = 'CENCO' AND SezioneAbilitata = 1");

		// The cost-centre section appears only when the optional section CENCO is enabled.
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
		
		// Returning false keeps the default touch handling. The selectAll runs 500 ms later, after
		// that handling has placed the cursor, so typing replaces the whole value.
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
}
