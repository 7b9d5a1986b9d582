/*
 * Provides a form for quickly recording an activity against a subject and inserting it as an
 * Attivita row whose new id is returned to the caller. onCreate reads the intent extras and loads
 * the subject, the open orders, the competence groups and the priorities from the local database.
 * It then preselects defaults into fields such as idOrdine, idOrdineDettaglio,
 * idCompetenzaSelezionata and idPrioritaSelezionata, which dialogs and spinners later overwrite.
 * salva validates those fields, may first create an order detail row, writes the activity and,
 * when opened from the planner, also writes a Planner row. A new subject arrives through
 * onActivityResult or a barcode lookup, and either path refreshes the subject label and the
 * component list.
 */
package app.outlink.gol;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.outlink.gol.records.CompetenzeDettaglioRecord;
import app.outlink.gol.records.CompetenzeRecord;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.OrdiniPreventiviDettaglio;
import app.outlink.gol.tables.Planner;
import app.outlink.gol.tables.PrioritaAttivita;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class InserimentoRapidoAttivitaPopUp extends GOLActivity 
{
	/**
	 * Subject the activity is recorded for; 0 means none chosen yet, and salva refuses to save in
	 * that case.
	 */
	private int idSoggetto = 0;
	/**
	 * Customer record used to filter orders, operating sites and barcode searches; it comes from
	 * the subject, or from Utility.getIdAnagraficaDitta when no subject was passed in.
	 */
	private int idAnagrafica = 0;
	/**
	 * Chosen order (idOrdinePreventivo); 0 means none, which salva rejects.
	 */
	private int idOrdine = 0;
	/**
	 * Chosen order detail; it may stay 0 when generaAutomatOrdPrevDettDopoInsAtt is set, because
	 * salva then creates the detail row itself.
	 */
	private int idOrdineDettaglio = 0;
	/**
	 * Selected competence group; 0 means none and blocks saving.
	 */
	private int idCompetenzaSelezionata = 0;
	/**
	 * Selected competence detail; 0 is the blank entry and is not written to the activity.
	 */
	private int idCompetenzaDettaglioSelezionata = 0;
	/**
	 * Value of the priority column of the chosen PrioritaAttivita row, not its list index.
	 */
	private int idPrioritaSelezionata = 0;
	/**
	 * Chosen SoggettiRicambi row, written as idSoggettoRicambi only when nonzero.
	 */
	private int idComponenteSelezionato = 0;
	/**
	 * Sharing flag copied from the chosen order; when false, salva falls back to condividiAttivita
	 * of the Anagrafica row.
	 */
	private boolean condivisioneDaOrdine = false;
	/**
	 * Copied from the chosen order; when true the detail picker offers nothing and salva inserts a
	 * new OrdiniPreventiviDettaglio row before the activity.
	 */
	private boolean generaAutomatOrdPrevDettDopoInsAtt = false;
	
	private TextView textViewCodice = null;
	private TextView textViewSoggetto = null;
	private EditText editTextDescrizione = null;
	private EditText txtDurataOre = null;
	private EditText txtDurataMinuti = null;
	private TextView spinnerCommessa = null;
	private TextView spinnerDettCommessa = null;
	private LinearLayout linearAltriDati = null;
	private SearchableSpinner spinnerCompetenza = null;
	
	private SearchableSpinner spinnerCompetenzaDett = null;
	private TextView spinnerPriorita = null;
	private GOLCalendario dataPrevista = null;
	private TextView textViewCercaSoggetto = null;
	private EditText editTextNote = null;

	private LinearLayout intOre = null;
	private LinearLayout campiOre = null;
	private TextView txtOraIns = null;

	private TextView spinnerComponente = null;
	/**
	 * Open orders of idAnagrafica, always with a blank placeholder (idOrdinePreventivo 0) at index
	 * 0, so a size of 1 means no real orders.
	 */
	private ArrayList<ContentValues> arrayListCommesse = null;
	/**
	 * Candidate details of idOrdine; it is replaced on every order change and stays empty when
	 * details are generated automatically.
	 */
	private ArrayList<ContentValues> arrayListDettagliCommesse = null;
	/**
	 * Competence groups the user may pick from, loaded by popolaCompetenze.
	 */
	private ArrayList<ContentValues> arrayListGruppi = null;
	/**
	 * Details of the current group, with a blank entry (idGruppoDettaglio 0) inserted at index 0.
	 */
	private ArrayList<ContentValues> arrayListGruppiDettaglio = null;
	private ArrayList<ContentValues> arrayListPriorita = null;
	/**
	 * Components of a subject chosen in this screen; it is only filled by onActivityResult or
	 * postRicercaSoggetto, and selezionaComponente reads it.
	 */
	private ArrayList<ContentValues> arrayComponenti = null;

	//connessione con il planner
	private LinearLayout layoutIntestazioneOre = null;
	private LinearLayout layoutIntestazioneNote = null;
	/**
	 * Date and time sent by the planner; it is only read when daPlanner is true, both for
	 * dataPrevista and for the planner row.
	 */
	private Calendar datiPlanner = null;
	private boolean daPlanner;

	/**
	 * Order forced by the caller; when nonzero it wins over the default-order lookup, and after
	 * saving the activity list is opened filtered on the new id.
	 */
	private int idCommessaEntry = 0;
	
	/**
	 * The three request codes tell apart, in onActivityResult, the subject picker, the new-subject
	 * screen and the barcode scanner.
	 */
	private static final int REQUEST_CODE_SELEZIONE_SOGGETTO = 1;
	private static final int REQUEST_CODE_NUOVO_SOGGETTO = 2;
	private static final int RICERCA_TRAMITE_BARCODE = 3;

	//attività rapida
	boolean attivitaVeloce = false;

	//sblocca la scelta del soggetto
	boolean sbloccaSoggetto = false;
	
	/**
	 * Builds the form, reads the extras and preloads every list and default in one database
	 * session, then wires up the spinners; onResume runs afterwards and may add the competence
	 * adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_inserimento_rapido_attivita);

		setVisualizzazionePopup(5, 10);

		// Keeps the keyboard closed when the form opens, so the preset values stay in view.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Missing extras fall back to 0 or false, which means no subject, no forced order, not a
		// quick activity and subject locked.
		idSoggetto = this.getIntent().getIntExtra("idSoggetto", 0);
		idCommessaEntry = this.getIntent().getIntExtra("idCommessaDaUsare", 0);
		attivitaVeloce = this.getIntent().getBooleanExtra("attivitaVeloce", false);
		sbloccaSoggetto = this.getIntent().getBooleanExtra("sbloccaSoggetto", false);

		textViewCodice = (TextView) this.findViewById(R.id.textViewCodice);
		textViewSoggetto = (TextView) this.findViewById(R.id.textViewSoggetto);
		editTextDescrizione = (EditText) this.findViewById(R.id.editTextDescrizione);
		txtDurataOre = (EditText) this.findViewById(R.id.txtDurataOre);
		txtDurataMinuti = (EditText) this.findViewById(R.id.txtDurataMinuti);
		spinnerCommessa = (TextView) this.findViewById(R.id.spinnerCommessa);
		spinnerDettCommessa = (TextView) this.findViewById(R.id.spinnerDettCommessa);
		linearAltriDati = (LinearLayout) this.findViewById(R.id.linearAltriDati);
		spinnerCompetenza = (SearchableSpinner) this.findViewById(R.id.spinnerCompetenza);
		spinnerCompetenzaDett = (SearchableSpinner) this.findViewById(R.id.spinnerCompetenzaDett);
		spinnerPriorita = (TextView) this.findViewById(R.id.spinnerPriorita);
		dataPrevista = (GOLCalendario) this.findViewById(R.id.dataPrevista);
		textViewCercaSoggetto = (TextView) this.findViewById(R.id.textViewCercaSoggetto);
		editTextNote = (EditText) this.findViewById(R.id.editTextNote);
		spinnerComponente = (TextView) this.findViewById(R.id.spinnerComponente);
		intOre = (LinearLayout)  this.findViewById(R.id.intOre);
		campiOre = (LinearLayout)  this.findViewById(R.id.campiOre);
		txtOraIns = (TextView) this.findViewById(R.id.txtOraIns);
		layoutIntestazioneNote = (LinearLayout) this.findViewById(R.id.layoutIntestazioneNote);
		layoutIntestazioneOre = (LinearLayout) this.findViewById(R.id.layoutIntestazioneOre);
		// Must be read before the branch below, because it decides whether the planner time row is
		// shown at all.
		daPlanner = this.getIntent().getBooleanExtra("daPlanner", false);

		//arrotondo i minuti al quarto d'ora
		if(daPlanner)
		{
			// If the extra is missing, the calendar is null, the call below throws, and the catch
			// leaves the time label with its layout text.
			datiPlanner = (Calendar) this.getIntent().getSerializableExtra("datiPlanner");

			try
			{
				int minuti = datiPlanner.get(Calendar.MINUTE);
				// Rounds down to the quarter hour: 37 minutes gives 37 - 37 % 15 = 37 - 7 = 30, so
				// 14:37 becomes "14:30"; salvaSuPlanner later splits this text on ":".
				int minuti_new = (minuti - datiPlanner.get(Calendar.MINUTE)%15);
				String oraNew = datiPlanner.get(Calendar.HOUR_OF_DAY)+":"+minuti_new;
				txtOraIns.setText(oraNew);
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}
		}
		else
		{
			// The start-time row is only used by salvaSuPlanner, so it is hidden when the form is
			// not opened from the planner.
			intOre.setVisibility(View.GONE);
			campiOre.setVisibility(View.GONE);
		}

		txtOraIns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The picker starts from the hour and minute parsed from the current label, so the
				// label must keep the "H:M" form.
				InserimentoManualeStartStop.CustomTimePickerDialog mTimePicker = new InserimentoManualeStartStop.CustomTimePickerDialog(
					InserimentoRapidoAttivitaPopUp.this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
							String hour = selectedHour + "";
							String minute = selectedMinute + "";
							// Pads single digits with a leading zero, e.g. 9 and 5 give "09:05".
							String orario = (selectedHour < 10 ? "0" + selectedHour : hour) + ":" + (selectedMinute < 10 ? "0" + selectedMinute : minute);
							txtOraIns.setText(orario);

							Calendar data = Calendar.getInstance();
							data.set(Calendar.HOUR_OF_DAY, selectedHour);
							data.set(Calendar.MINUTE, selectedMinute);
						}
					}, Integer.parseInt(txtOraIns.getText().toString().split(":")[0]), Integer.parseInt(txtOraIns.getText().toString().split(":")[1]), true, 5);
				mTimePicker.setTitle(InserimentoRapidoAttivitaPopUp.this.getString(R.string.cambia_orario));
				mTimePicker.show();	

			}
		});

		DatabaseHandler dbh = null;
		
		try
		{
			dbh = new DatabaseHandler(this);
			
			ContentValues record = null;
		
			// Without a subject, orders and notes are looked up for the company's own customer
			// record.
			if(idSoggetto == 0)
			{
				idAnagrafica = Utility.getIdAnagraficaDitta(dbh); 
			}
			else
			{
				// The subject row is kept in record because the subject-search branch further down
				// uses its names.
				record = dbh.getRecord("select * from ScadenziarioSoggetti where idSoggetto = "+idSoggetto);
				if(record != null)
				{
					//codice del soggetto
					if (record.get("idTestuale") != null)
						textViewCodice.setText(getString(R.string.soggetto) +": "+ record.getAsString("idTestuale"));
				
					if(record.get("nome") != null)
						textViewSoggetto.setText(" " + record.getAsString("nome"));
				
					if(record.get("idAnagrafica") != null)
						idAnagrafica = record.getAsInteger("idAnagrafica");
				}
			}
						
			// Orders are loaded before competences and both after idAnagrafica and idSoggetto are
			// known, because both methods filter on these fields and preselect from them.
			this.popolaCommesse(dbh);

			this.popolaCompetenze(dbh);

			if (arrayListPriorita == null)
				this.arrayListPriorita = new ArrayList<>();
			else
				this.arrayListPriorita.clear();
			
			// Priorities must be loaded before the default priority below reads them.
			this.arrayListPriorita = dbh.eseguiSelect(new PrioritaAttivita(), null, null);

			//attribuisco la prima data
			if(attivitaVeloce)
			{
				// A quick activity gets today as its due date and no priority, so
				// idPrioritaSelezionata stays 0.
				Calendar calDataIns = Calendar.getInstance();

				dataPrevista.setValue(calDataIns.get(Calendar.DATE) + "/" + (calDataIns.get(Calendar.MONTH) + 1) + "/" + calDataIns.get(Calendar.YEAR));

				//NASCONDO ALCUNI CAMPI SE MENU
				if(Sessione.getAppSettingsDitta().equalsIgnoreCase("Menu"))
				{
					txtDurataOre.setVisibility(View.GONE);
					txtDurataMinuti.setVisibility(View.GONE);
					layoutIntestazioneNote.setVisibility(View.GONE);
					layoutIntestazioneOre.setVisibility(View.GONE);
					editTextNote.setVisibility(View.GONE);
				}
			}
			else
			{
				//Inserisco la terza priorita' di default
				if(this.arrayListPriorita.size() > 2)
				{
					// The third priority row (index 2) is the default, and it is only applied when
					// at least three rows exist.
					this.spinnerPriorita.setText(this.arrayListPriorita.get(2).getAsString("descrizione"));
					this.idPrioritaSelezionata = this.arrayListPriorita.get(2).getAsInteger("priorita");
					int giorniEvasione = this.arrayListPriorita.get(2).getAsInteger("giorniEvasione");

					Calendar calDataIns;
					calDataIns = Calendar.getInstance();
					// The due date is today plus the priority's giorniEvasione; with 3 days the
					// date moves three days ahead, and the month is printed +1 because Calendar
					// months start at 0.
					calDataIns.add(Calendar.DATE, giorniEvasione);

					if(!daPlanner)
					{
						dataPrevista.setValue(calDataIns.get(Calendar.DATE) + "/" + (calDataIns.get(Calendar.MONTH) + 1) + "/" + calDataIns.get(Calendar.YEAR));
					}
					else
					{
						//riprendo la data dal planner
						try
						{
							// When opened from the planner, the planner's date replaces the
							// computed one.
							dataPrevista.setValue(datiPlanner.get(Calendar.DATE) + "/" + (datiPlanner.get(Calendar.MONTH) + 1) + "/" + datiPlanner.get(Calendar.YEAR));
						}
						catch (Exception e){
						}
					}
				}
			}

			// A passed subject is shown read-only unless sbloccaSoggetto is set; otherwise the
			// search row is shown, prefilled with the subject's full name when one was passed.
			if(idSoggetto != 0 && !sbloccaSoggetto)
				this.findViewById(R.id.linearCercaSoggetto).setVisibility(View.GONE);
			else
			{
				this.findViewById(R.id.linearSoggetto).setVisibility(View.GONE);
			
				if(idSoggetto != 0)
				{
					if (record != null)
					{
						if (record.get("nomeCompleto") != null && !record.getAsString("nomeCompleto").equals(""))
							((TextView)findViewById(R.id.textViewCercaSoggetto)).setText(record.getAsString("nomeCompleto"));
						else
							((TextView)findViewById(R.id.textViewCercaSoggetto)).setText(Utility.generaNome(idSoggetto, record.getAsString("nome"), dbh));
					}
				}
			}

			// Notes depend on customer, subject and order, so they are recomputed whenever any of
			// these changes.
			editTextNote.setText(Utility.getNoteAttivita(idAnagrafica, idSoggetto, idOrdine, this, dbh));

			//tempo minimo attività della ditta
			String query = " SELECT tempoMinimoAttivitaOre, tempoMinimoAttivitaMinuti " +
						   "from Ditte " +
						   "where (COALESCE(tempoMinimoAttivitaOre, 0) > 0 OR COALESCE(tempoMinimoAttivitaMinuti, 0) > 0) AND " +
						   "idDitta = " + Sessione.getIdDitta();

			record = dbh.getRecord(query);

			if (record != null && record.size() > 0)
			{
				if (record.get("tempoMinimoAttivitaOre") != null && !record.getAsString("tempoMinimoAttivitaOre").equals(""))
					txtDurataOre.setText(record.getAsString("tempoMinimoAttivitaOre"));
				else
					txtDurataOre.setText("0");

				if (record.get("tempoMinimoAttivitaMinuti") != null && !record.getAsString("tempoMinimoAttivitaMinuti").equals(""))
					txtDurataMinuti.setText(record.getAsString("tempoMinimoAttivitaMinuti"));
				else
					txtDurataMinuti.setText("0");
			}//fine if di controllo tempoMinimoAtt
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			if(dbh != null)
				dbh.close();
		}

		// The title and button texts are applied to the searchable dialogs after the database
		// work, whatever the outcome of the block above.
		spinnerCompetenza.setTitle(this.getString(R.string.scegli_competenza));
		spinnerCompetenza.setPositiveButton(this.getString(R.string.seleziona));

		spinnerCompetenzaDett.setTitle(this.getString(R.string.scegli_competenza_dettaglio));
		spinnerCompetenzaDett.setPositiveButton(this.getString(R.string.seleziona));
		// The detail spinner stays hidden until a competence with at least one real detail is
		// chosen.
		spinnerCompetenzaDett.setVisibility(View.GONE);

		// Choosing a competence stores its idGruppo, reloads that group's details into the detail
		// spinner and tries to reselect the previously chosen detail.
		spinnerCompetenza.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void  onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				DatabaseHandler dbh = null;

				try
				{
					dbh = new DatabaseHandler(view.getContext());

					// Items are CompetenzeRecord wrappers built by impostaAdapterSearchableSpinner
					// or fillCompetenze; getValori exposes their row.
					CompetenzeRecord obj = (CompetenzeRecord)parent.getItemAtPosition(position);

					if(obj.getValori().getAsInteger("idGruppo") != idCompetenzaSelezionata)
						idCompetenzaSelezionata = obj.getValori().getAsInteger("idGruppo");

					if(arrayListGruppiDettaglio == null)
						arrayListGruppiDettaglio = new ArrayList<ContentValues>();
					else
						arrayListGruppiDettaglio.clear();

					arrayListGruppiDettaglio.addAll(dbh.eseguiQuery("select * from GruppiDettagli where idGruppo="+idCompetenzaSelezionata, null));

					//aggiungiamo il valore vuoto
					
					ContentValues valore = new ContentValues();
					// The blank first entry lets the user pick no detail; its id 0 is not written
					// by salva.
					valore.put("idGruppoDettaglio", "0");
					valore.put("nome", "");
					arrayListGruppiDettaglio.add(0, valore);

					CompetenzeDettaglioRecord[] competenze = null;
			
					{
						int lunghezza = arrayListGruppiDettaglio.size();
						competenze = new CompetenzeDettaglioRecord[lunghezza];
			
						for(int i = 0; i < lunghezza; i++)
						{
							competenze[i] = new CompetenzeDettaglioRecord(arrayListGruppiDettaglio.get(i));
						}
					}

					ArrayAdapter adapter = new ArrayAdapter(InserimentoRapidoAttivitaPopUp.this, R.layout.searchablespinner, competenze);
					spinnerCompetenzaDett.setBackground(null);
					spinnerCompetenzaDett.setAdapter(adapter);

					// A size above 1 means at least one real detail besides the blank entry.
					if(arrayListGruppiDettaglio.size() > 1)
						spinnerCompetenzaDett.setVisibility(View.VISIBLE);
					else
						spinnerCompetenzaDett.setVisibility(View.GONE);

					// Keeps a detail chosen earlier, e.g. preset from the subject's vehicle in
					// popolaCompetenze, by finding its name in the new adapter.
					for(int i = 0; i < arrayListGruppiDettaglio.size(); i++)
					{
						ContentValues currentRecord = arrayListGruppiDettaglio.get(i);
						
						if(currentRecord.getAsInteger("idGruppoDettaglio") == idCompetenzaDettaglioSelezionata)
						{
							adapter = (ArrayAdapter)spinnerCompetenzaDett.getAdapter();
							
							String valore2 = currentRecord.getAsString("nome");
							
							for(int z = 0; z < adapter.getCount(); z++)
							{
								CompetenzeDettaglioRecord tempObj = (CompetenzeDettaglioRecord)adapter.getItem(z);
								if(tempObj.toString().equals(valore2))
									spinnerCompetenzaDett.setSelection(z);
							}
						}
					}
				}
				catch(Exception e)
				{
					return;
				}
				finally
				{
					if(dbh != null)
						dbh.close();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
		});

		spinnerCompetenzaDett.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void  onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// Guards the adapter before reading the item, so a selection event without an
				// adapter changes nothing.
				if(parent.getAdapter() != null) {
					CompetenzeDettaglioRecord obj = (CompetenzeDettaglioRecord) parent.getItemAtPosition(position);

					if (obj.getValori().getAsInteger("idGruppoDettaglio") != idCompetenzaDettaglioSelezionata)
						idCompetenzaDettaglioSelezionata = obj.getValori().getAsInteger("idGruppoDettaglio");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
		});

		// The extra-data section opens automatically when competence, order, or a needed order
		// detail is still missing, so the user sees what to fill in.
		if(idCompetenzaSelezionata == 0 || idOrdine == 0 || ((!this.generaAutomatOrdPrevDettDopoInsAtt) && idOrdineDettaglio == 0))
			this.linearAltriDati.setVisibility(View.VISIBLE);

		// The add-subject button is only shown to user types allowed to edit subjects.
		if(Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp() == true)
			this.findViewById(R.id.imageAggiungiSoggetto).setVisibility(View.VISIBLE);

		// Returning false lets the EditText still handle the touch; the delayed selectAll runs
		// after that, so typing replaces the preset value.
		txtDurataOre.setOnTouchListener((view1, motionEvent) -> {
			txtDurataOre.postDelayed(() -> txtDurataOre.selectAll(), 500);
			return false;
		});
		txtDurataMinuti.setOnTouchListener((view1, motionEvent) -> {
			txtDurataMinuti.postDelayed(() -> txtDurataMinuti.selectAll(), 500);
			return false;
		});
	}
	
	/**
	 * Checks in order: subject, description, blank durations turned into "0", competence,
	 * quarter-hour minutes and order; the first failure shows a toast and nothing is written.
	 */
	public void salva(View v)
	{
		//controllo che sia valorizzato il soggetto
		if(idSoggetto == 0)
		{
			Toast.makeText(this, this.getString(R.string.soggetto_obbligatorio), Toast.LENGTH_SHORT).show();
			return;
		}
		
		//controllo descrizione
		if(editTextDescrizione.getText().toString().matches("") == true)
		{
			Toast.makeText(this, this.getString(R.string.inserisci_descrizione), Toast.LENGTH_SHORT).show();
			return;
		}
		//controllo durata
		if(txtDurataOre.getText().toString().equals(""))
			txtDurataOre.setText("0");
		
		if(txtDurataMinuti.getText().toString().equals(""))
			txtDurataMinuti.setText("0");
		
		//controllo competenza
		if(this.idCompetenzaSelezionata == 0)
		{
			Toast.makeText(this, this.getString(R.string.seleziona_competenza), Toast.LENGTH_SHORT).show();
			return;
		}
		//regola dei 15 minuti.
		//controllo sulla roundata per i minuti
		if (Integer.parseInt(this.txtDurataMinuti.getText().toString()) % 15 != 0){
			Toast.makeText(this,R.string.avviso_regola_minuti,Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(idOrdine == 0)
		{
			Toast.makeText(this, R.string.nessun_ordine, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// One handler serves the whole save; try-with-resources closes it when the block ends.
		try(DatabaseHandler dh = new DatabaseHandler(this))
		{
			int idSoggAusiliario = this.idSoggetto;
			int idSedeOperativa = 0;

			// Walks up the subject's parents until one has an operating site: if subject 12 has
			// none and its parent 7 has site 3, the result is 3; the walk stops at a parent id of
			// 0 or a null column.
			while(idSedeOperativa == 0)
			{
				ContentValues record = dh.getRecord("select idSoggettoPadre, idSedeOperativa from ScadenziarioSoggetti where idSoggetto = "+idSoggAusiliario);

				if(record.get("idSedeOperativa") != null)
				{
					idSedeOperativa = record.getAsInteger("idSedeOperativa");
					break;
				}
				else if(record.get("idSoggettoPadre") != null)
				{
					if(record.getAsInteger("idSoggettoPadre") == 0)
						break;
					else
						idSoggAusiliario = record.getAsInteger("idSoggettoPadre");
				}
				else
					break;
			}

			// When the order generates details automatically and none is chosen, a detail row
			// titled with the description is created first, so the activity can reference its new
			// id.
			if(generaAutomatOrdPrevDettDopoInsAtt && idOrdineDettaglio == 0)
			{
				ContentValues record = new ContentValues();

				idOrdineDettaglio = dh.getProssimoId(new OrdiniPreventiviDettaglio());

				record.put("idOrdinePreventivoDettaglio", idOrdineDettaglio);
				record.put("idOrdinePreventivo", idOrdine);
				record.put("Titolo", editTextDescrizione.getText().toString());
				record.put("Quantita", 1);
				record.put("idTipoCommessa", 1);

				// The unit of measure comes from the current contact's partitario for this
				// company; the text "null" is stored when there is no match or the default unit id
				// is 0.
				ArrayList<ContentValues> dati = dh.eseguiQuery("SELECT Partitari.*,UnitaMisura.CodiceUDM from AssociazioneContattiADitte inner join Partitari on AssociazioneContattiADitte.idPartitario=Partitari.idPartitario inner join UnitaMisura on Partitari.idUDMdefault=UnitaMisura.idUDM where AssociazioneContattiADitte.idContatto="+Sessione.getidContatto()+" and AssociazioneContattiADitte.idDitta="+Sessione.getIdDitta(), null);
				if(dati.size()!=0){
					if (dati.get(0).getAsInteger("idUDMdefault") == 0) {
						record.put("UnitaMisura", "null");
					}else{
						record.put("UnitaMisura", dati.get(0).getAsString("CodiceUDM"));
					}
				}else{
					record.put("UnitaMisura", "null");
				}

				record.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
				record.put("idOperatore", Sessione.getidContatto());

				ContentValues datiDitta = dh.getRecord("select listaMaterialeGestitaDaDettaglioOrdine from Ditte where idDitta = "+Sessione.getIdDitta());
				if(datiDitta != null && datiDitta.get("listaMaterialeGestitaDaDettaglioOrdine") != null)
					record.put("listaMaterialeGestitaDaDettaglioOrdine", datiDitta.getAsInteger("listaMaterialeGestitaDaDettaglioOrdine"));

				record.put("idCausale", "COC");
				dh.insert(new OrdiniPreventiviDettaglio(), record);
			}

			ContentValues record = new ContentValues();

			record.put("idDitta", Sessione.getIdDitta());

			// The new id is taken before the insert and also returned to the caller in the result
			// intent.
			int idAttivitaInserita = dh.getProssimoId(new Attivita());
			record.put("idAttivita", idAttivitaInserita);

			record.put("Descrizione", editTextDescrizione.getText().toString().trim());


			//gestione attività veloce
			if(Sessione.getAppSettingsDitta().equalsIgnoreCase("Menu") && attivitaVeloce)
			{
				try(DatabaseHandler dh2 = new DatabaseHandler(this);)
				{
					ContentValues datiDitta = dh2.getRecord("SELECT * FROM Ditte where idDitta = " + Sessione.getIdDitta());

					if (datiDitta != null)
					{
						if (datiDitta.get("tempoMinimoAttivitaOre") != null
								&& !datiDitta.getAsString("tempoMinimoAttivitaOre").equals("")
								&& datiDitta.get("tempoMinimoAttivitaMinuti") != null
								&& !datiDitta.getAsString("tempoMinimoAttivitaMinuti").equals(""))
						{
							double durata = Utility.trasformaInDecimale(datiDitta.getAsString("tempoMinimoAttivitaOre"), datiDitta.getAsString("tempoMinimoAttivitaMinuti"));
							record.put("Ore", durata);
						}
					}
				}
			}
			else
			{
				// Combines the hour and minute texts into the double stored as Ore.
				double durata = Utility.trasformaInDecimale(txtDurataOre.getText().toString(), txtDurataMinuti.getText().toString());
				record.put("Ore", durata);
			}



			record.put("idAnagrafica", idAnagrafica);
			
			// The customer's operating site is the fallback; a site found by the parent walk above
			// overrides it.
			ContentValues sede = dh.getRecord("SELECT idSedeOperativa FROM sediOperative where idAnagrafica = " + idAnagrafica);
			if(sede != null && sede.get("idSedeOperativa") != null)
				record.put("idSedeOperativa", sede.getAsInteger("idSedeOperativa"));
			if(idSedeOperativa != 0)
				record.put("idSedeOperativa", idSedeOperativa);
			
			record.put("daSincronizzare", 1);
			record.put("statoAttivita", "A");
			record.put("idGruppo", this.idCompetenzaSelezionata);
			if(this.idCompetenzaDettaglioSelezionata != 0)
				record.put("idGruppoDettaglio", this.idCompetenzaDettaglioSelezionata);
			record.put("idOrdinePreventivo", idOrdine);
			record.put("idOrdinePreventivoDettaglio", idOrdineDettaglio);
			record.put("priorita", this.idPrioritaSelezionata);
			record.put("idOperatoreAttivita", Sessione.getidContatto());
			record.put("accettata", 1);
			record.put("datAccettazione", Utility.dataOraToNumber(Calendar.getInstance()));
			record.put("Conclusa", 0);
			record.put("avvisoResponsabili", 0);
			record.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
			record.put("idOperatore", Sessione.getidContatto());
			record.put("pianificabile", 1);
			record.put("dataPrevista", dataPrevista.getValue());
			record.put("idSoggetto", this.idSoggetto);
			
			// Sharing comes from the order when it allows it, otherwise from the customer's
			// condividiAttivita flag.
			if(condivisioneDaOrdine)
				record.put("condivisione", true);
			else
			{
				ContentValues anagrafica = dh.getRecord("select condividiAttivita from Anagrafica where idAnagrafica = " + idAnagrafica);

				if(anagrafica != null && anagrafica.get("condividiAttivita") != null && anagrafica.getAsBoolean("condividiAttivita"))
					record.put("condivisione", true);
			}

			if(!editTextNote.getText().toString().equals(""))
				record.put("Annotazioni", editTextNote.getText().toString());
			
			record.put("idCreatore", Sessione.getidContatto());
			record.put("origine", "Da APP");
			if(this.idComponenteSelezionato != 0)
				record.put("idSoggettoRicambi", this.idComponenteSelezionato);

			//gestione campo critico
			if (Sessione.getAppSettingsDitta().equalsIgnoreCase("menu")) {
				String nomeCampo;
				String valoreCampo;
				valoreCampo = Utility.getCriticitaSoggetto(this.idSoggetto, dh);

				if (valoreCampo != null && !valoreCampo.equals("")) {
					nomeCampo = Utility.getCampoCriticitaAttivita(dh);
					if (nomeCampo != null)
						record.put(nomeCampo, valoreCampo);
				}
			}
			
			dh.insert(new Attivita(), record);


			//inserisco anche l'attività nel planner se l'inserimento avviene da lì
			if(daPlanner){
				this.salvaSuPlanner();
			}

			Intent intent = new Intent();
			intent.putExtra("idAttivita", idAttivitaInserita);
			// The caller receives the new activity id in the idAttivita extra.
			this.setResult(Activity.RESULT_OK, intent);
			
			this.finish();

			// When the form was opened for a specific order, the activity list is opened next,
			// filtered on the new activity.
			if(this.idCommessaEntry != 0)
			{
				Intent intent2 = new Intent(this, AttivitaActivity.class);
				intent2.putExtra("filtroDaInserimentoRapido", idAttivitaInserita);
				this.startActivity(intent2);
			}

		}
	}
	
	public void annulla(View v)
	{
		this.finish();
	}
	
	/**
	 * Toggles the section holding the order, competence and priority fields.
	 */
	public void mostraAltriDati(View v)
	{
		if(this.linearAltriDati.getVisibility() == View.VISIBLE)
			this.linearAltriDati.setVisibility(View.GONE);
		else
			this.linearAltriDati.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Offers the open orders as "cuv - name"; picking one sets the order, its sharing and
	 * auto-detail flags, then reloads the details, the notes and the due date.
	 */
	public void selezionaCommessa(View v)
	{
		// A size of 1 means only the blank placeholder is present.
		if(this.arrayListCommesse.size() == 1)
		{
			Toast.makeText(this, this.getString(R.string.nessun_ordine), Toast.LENGTH_LONG).show();
			return;
		}
		
		final String[] commesse = new String[this.arrayListCommesse.size()];
		
		for(int i = 0; i < arrayListCommesse.size(); i++)
		{
			ContentValues temp = this.arrayListCommesse.get(i);
			commesse[i] = temp.getAsString("cuv") + " - " + temp.getAsString("OrdinePreventivo");
		}
		
		Utility.mostraSelezioneDialog(this.getString(R.string.commessa), commesse, this, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				idOrdine = arrayListCommesse.get(which).getAsInteger("idOrdinePreventivo");
				spinnerCommessa.setText(commesse[which]);
				
				if(arrayListCommesse.get(which).get("condividiAttivita") != null)
					condivisioneDaOrdine = arrayListCommesse.get(which).getAsBoolean("condividiAttivita");

				if(arrayListCommesse.get(which).get("generaAutomatOrdPrevDettDopoInsAtt") != null)
					generaAutomatOrdPrevDettDopoInsAtt = arrayListCommesse.get(which).getAsBoolean("generaAutomatOrdPrevDettDopoInsAtt");

				// The handler opened in the click callback is closed when the block ends.
				try(DatabaseHandler dh = new DatabaseHandler(v.getContext()))
				{
					popolaDettaglioCommessa(dh);

					editTextNote.setText(Utility.getNoteAttivita(idAnagrafica, idSoggetto, idOrdine, InserimentoRapidoAttivitaPopUp.this, dh));


					// The due date is recomputed because the day count may depend on the order as
					// well as the priority.
					int giorniEvasione = Utility.getGiorniPriorita(idPrioritaSelezionata, idOrdine, dh);

					Calendar calDataIns;
					calDataIns = Calendar.getInstance();
					calDataIns.add(Calendar.DATE, giorniEvasione);

					dataPrevista.setValue(calDataIns.get(Calendar.DATE) + "/" + (calDataIns.get(Calendar.MONTH) + 1) + "/" + calDataIns.get(Calendar.YEAR));
				}
			}
		});
	}
	
	/**
	 * Lists the loaded details of the current order by title; it does nothing when details will be
	 * generated automatically, since salva creates one.
	 */
	public void selezionaCommessaDett(View v)
	{
		
		//il dettaglio commessa dipende dalla scelta della commessa
		if (idOrdine == 0) {
			
			Toast.makeText(this, R.string.seleziona_ordine, Toast.LENGTH_LONG).show();
			return;
		}
		
		if(this.arrayListDettagliCommesse.size() == 0 && !this.generaAutomatOrdPrevDettDopoInsAtt)
		{
			Toast.makeText(this, this.getString(R.string.nessun_dettaglio_ordine), Toast.LENGTH_LONG).show();
			return;
		}

		if(this.generaAutomatOrdPrevDettDopoInsAtt)
			return;
		
		final String[] commesse = new String[this.arrayListDettagliCommesse.size()];
		
		for(int i = 0; i < arrayListDettagliCommesse.size(); i++)
		{
			ContentValues temp = this.arrayListDettagliCommesse.get(i);
			commesse[i] = temp.getAsString("Titolo");
		}
		
		Utility.mostraSelezioneDialog(this.getString(R.string.commessa), commesse, this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Details whose titoloSuAttivita flag is set copy their title into the description
				// through applicaDettaglioDescrizione.
				idOrdineDettaglio = arrayListDettagliCommesse.get(which).getAsInteger("idOrdinePreventivoDettaglio");

				spinnerDettCommessa.setText(commesse[which]);

				//al cambio di dettaglio applico il titolo del dettaglio come descrizione, se previsto
				//Se si è già scritto la descrizione prevale quella che inseriamo e non quello che arriva dal titolo del dettaglio dell'ordine
				if (arrayListDettagliCommesse.get(which).get("titoloSuAttivita") != null &&
						arrayListDettagliCommesse.get(which).getAsBoolean("titoloSuAttivita")) {
					applicaDettaglioDescrizione(arrayListDettagliCommesse.get(which).getAsString("Titolo"));
				}

			}
		});
	}
	
	/**
	 * Loads the customer's open orders (not refused, not closed, not hidden in the app, newest
	 * first) and picks the initial order in three steps: forced order, default flag, then a
	 * contract linked to the subject.
	 */
	private void popolaCommesse(DatabaseHandler dh)
	{
		if(arrayListCommesse == null)
			arrayListCommesse = new ArrayList<ContentValues>();
		else
			arrayListCommesse.clear();
		
		// The query replaces the list just cleared.
		arrayListCommesse = dh.eseguiQuery("select * " +
				"from Anagrafica " +
				"inner join OrdiniPreventivi on Anagrafica.idAnagrafica=OrdiniPreventivi.idAnagrafica where OrdiniPreventivi.idOrdine is not null  and OrdiniPreventivi.idOrdine<>0 and OrdiniPreventivi.idAnagrafica=" + idAnagrafica + " and (OrdiniPreventivi.Rifiutato <> 1 or OrdiniPreventivi.Rifiutato is null) and OrdiniPreventivi.idDitta="+Sessione.getIdDitta()+" and OrdiniPreventivi.chiuso=0 and COALESCE(OrdiniPreventivi.NascondiSuApp, 0) = 0  ORDER BY DataOrdinePreventivo DESC, cuv DESC", null);

		ContentValues temp = new ContentValues();
		temp.put("idOrdinePreventivo", 0);
		temp.put("OrdinePreventivo", "");
		// The placeholder at index 0 keeps the list's indexes in line with the dialog built by
		// selezionaCommessa.
		arrayListCommesse.add(0, temp);

		//attribuisco la commessa passatami come parametro
		if (idCommessaEntry != 0) {
			
			// With a forced order only the label, idOrdine and details are set, and the method
			// returns even when no order matches, skipping the default lookups.
			for (ContentValues commessa : this.arrayListCommesse) {
				
				if (commessa.getAsInteger("idOrdinePreventivo") == idCommessaEntry) {
					
					this.spinnerCommessa.setText(commessa.getAsString("OrdinePreventivo"));
					idOrdine = idCommessaEntry;
					popolaDettaglioCommessa(dh);
					break;
				}
			}

			return;
		}

		//commessa predefinita legata all'anagrafica

		String sql = "select idOrdinePreventivo, OrdinePreventivo, condividiAttivita, generaAutomatOrdPrevDettDopoInsAtt from OrdiniPreventivi where defaultPerInserimentoRapidoDaApp = 1 and OrdiniPreventivi.idOrdine is not null and OrdiniPreventivi.idOrdine<>0 and OrdiniPreventivi.idAnagrafica=" + idAnagrafica + " and (OrdiniPreventivi.Rifiutato <> 1 or OrdiniPreventivi.Rifiutato is null) and OrdiniPreventivi.idDitta="+Sessione.getIdDitta()+" and OrdiniPreventivi.chiuso=0";
		// First choice: an open order flagged defaultPerInserimentoRapidoDaApp for this customer.
		temp = dh.getRecord(sql);

		if (temp == null) {
			
			// Second choice: the newest open order whose detail is linked to this subject through
			// AssContrattoScadSogg with tipo 'N'.
			sql = "select t3.idOrdinePreventivo, t3.OrdinePreventivo, t3.condividiAttivita, t3.generaAutomatOrdPrevDettDopoInsAtt " +
					"from AssContrattoScadSogg t1 " +
					"inner join OrdiniPreventiviDettaglio t2 on t1.idOrdinePreventivoDettaglio = t2.idOrdinePreventivoDettaglio " +
					"inner join OrdiniPreventivi t3 on t2.idOrdinePreventivo = t3.idOrdinePreventivo " +
					"where t1.tipo = 'N' and t1.id = ? and t3.idOrdine is not null and t3.idOrdine <> 0 and t3.idAnagrafica = ? and (t3.Rifiutato <> 1 or t3.Rifiutato is null) and t3.idDitta = ? and t3.chiuso = 0 " +
					"order by t3.DataOrdinePreventivo desc";

			ArrayList<ContentValues> arrCommesse = dh.eseguiQuery(sql, new String[] {Integer.toString(this.idSoggetto), Integer.toString(this.idAnagrafica), Integer.toString(Sessione.getIdDitta())});
			if (arrCommesse != null && arrCommesse.size() > 0) {
				
				temp = arrCommesse.get(0);
			}
		}

		if (temp != null) {
			
			idOrdine = temp.getAsInteger("idOrdinePreventivo");
			spinnerCommessa.setText(temp.getAsString("OrdinePreventivo"));
			
			if(temp.get("condividiAttivita") != null)
				condivisioneDaOrdine = temp.getAsBoolean("condividiAttivita");

			if(temp.get("generaAutomatOrdPrevDettDopoInsAtt") != null)
				generaAutomatOrdPrevDettDopoInsAtt = temp.getAsBoolean("generaAutomatOrdPrevDettDopoInsAtt");

			popolaDettaglioCommessa(dh);
		}
		else {
			// With no order found, the order and its detail are both reset, which keeps the
			// extra-data section open in onCreate.
			spinnerCommessa.setText("");
			idOrdine = 0;
			spinnerDettCommessa.setText("");
			idOrdineDettaglio = 0;
		}
	}
	
	/**
	 * Resets the detail selection, then either shows the auto-generation label or loads the
	 * order's usable details and preselects the first.
	 */
	private void popolaDettaglioCommessa(DatabaseHandler dh)
	{
		if(arrayListDettagliCommesse == null)
			arrayListDettagliCommesse = new ArrayList<ContentValues>();
		else
			arrayListDettagliCommesse.clear();

		spinnerDettCommessa.setText("");
		idOrdineDettaglio = 0;

		if(generaAutomatOrdPrevDettDopoInsAtt)
			spinnerDettCommessa.setText(getResources().getString(R.string.generato_automaticamente));
		else
		{
			// Keeps details of type 2, not marked ROSSO, or allowed by possInsRapp, and only rows
			// whose tipoRiga is 0 or null.
			String query = "select * from OrdiniPreventivi inner join OrdiniPreventiviDettaglio on OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo where OrdiniPreventiviDettaglio.idOrdinePreventivo = "+idOrdine+" and ((OrdiniPreventiviDettaglio.idTipoCommessa=2 or coalesce(OrdiniPreventiviDettaglio.semaforo, '') <>'ROSSO' or COALESCE(possInsRapp,0)=1) and (tipoRiga=0 or tipoRiga IS NULL))";
			this.arrayListDettagliCommesse = dh.eseguiQuery(query, null);
			if (this.arrayListDettagliCommesse.size() > 0)
			{
				spinnerDettCommessa.setText(this.arrayListDettagliCommesse.get(0).getAsString("Titolo"));
				idOrdineDettaglio = this.arrayListDettagliCommesse.get(0).getAsInteger("idOrdinePreventivoDettaglio");
				//verifico se aggiungere il titolo come descrizione
				if(this.arrayListDettagliCommesse.get(0).get("titoloSuAttivita")!= null && this.arrayListDettagliCommesse.get(0).getAsBoolean("titoloSuAttivita") && this.editTextDescrizione.getText().toString().equals("")){
					applicaDettaglioDescrizione(this.arrayListDettagliCommesse.get(0).getAsString("Titolo"));
				}
			}
		}
	}
	
	/**
	 * Loads the groups the user may pick, then preselects one: first the group of the subject's
	 * vehicle or equipment, else the contact's default group if it belongs to the current company.
	 */
	private void popolaCompetenze(DatabaseHandler dbh)
	{
		if(this.arrayListGruppi == null)
			this.arrayListGruppi = new ArrayList<ContentValues>();
		else
			this.arrayListGruppi.clear();

		//creo variabile dove salvare il gruppo da selezionare nella combo
		int valore_gruppo_scelto = 0;
		
		// Users allowed all competences see every group; others see only groups assigned to them.
		if(Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttTutteCompetenze())
			arrayListGruppi = dbh.eseguiQuery("select * from Gruppi", null);
		else
			arrayListGruppi = dbh.eseguiQuery("select * from Gruppi inner join AssociazioneGruppoOperatore on Gruppi.idGruppo=AssociazioneGruppoOperatore.idGruppo where AssociazioneGruppoOperatore.idOperatoreAss="+Sessione.getidContatto(), null);

		if(idSoggetto > 0)
		{
			//allineamento del gruppo dalla competenza associata al veicolo se associata al soggetto

            String query = "select idGruppo, idGruppoDettaglio from Veicoli where idSoggetto = " + idSoggetto +
                    " union all select idGruppo, idGruppoDettaglio from Attrezzature where idSoggetto = " + idSoggetto;
            ContentValues record = dbh.getRecord(query);

            if(record != null && record.size() > 0 && record.get("idGruppo") != null && record.getAsInteger("idGruppo") != 0){
                int iIdGruppo = record.getAsInteger("idGruppo");
                valore_gruppo_scelto = iIdGruppo;

                if(record.get("idGruppoDettaglio") != null && record.getAsInteger("idGruppoDettaglio") != 0){
                    idCompetenzaDettaglioSelezionata = record.getAsInteger("idGruppoDettaglio");
                }

                for(int i = 0; i < this.arrayListGruppi.size(); i++)
                {
                    ContentValues current = this.arrayListGruppi.get(i);
                    if(current.getAsInteger("idGruppo").equals(iIdGruppo))
                    {
                        idCompetenzaSelezionata = iIdGruppo;

                        // The adapter is built here, once idCompetenzaSelezionata is set, because
                        // its detail list depends on it; onResume then finds an adapter and leaves
                        // it.
                        if(this.spinnerCompetenza.getAdapter() == null)
                        {
                            this.impostaAdapterSearchableSpinner(dbh);
                        }

                        ArrayAdapter adapter = (ArrayAdapter)spinnerCompetenza.getAdapter();
                        String valore = current.getAsString("nome");

                        for(int y = 0; y < adapter.getCount(); y++)
                        {
                            CompetenzeRecord temp = (CompetenzeRecord)adapter.getItem(y);
                            if(temp.toString().equals(valore))
                            {
                                spinnerCompetenza.setSelection(y);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
		}

		// The contact's default group is only used when no vehicle or equipment group was found.
		if(valore_gruppo_scelto == 0 )
		{
			//gruppo dal contatto
			ArrayList<ContentValues> arrayGruppoDef = dbh.eseguiQuery("select idGruppoDef from Contatti where idContatto = " + Sessione.getidContatto(), null);

			if(arrayGruppoDef.size() > 0)
			{
				if(arrayGruppoDef.get(0).containsKey("idGruppoDef"))
				{
					if(arrayGruppoDef.get(0).getAsString("idGruppoDef") != null &&
							arrayGruppoDef.get(0).getAsString("idGruppoDef").compareTo("") != 0)
					{
						int iIdGruppo = arrayGruppoDef.get(0).getAsInteger("idGruppoDef");

						ArrayList<ContentValues> arrayDitta = dbh.eseguiQuery("select idDitta from Gruppi where idGruppo = " + iIdGruppo, null);

						// The default group applies only when its Gruppi row belongs to the
						// session's company and the group is in the user's list.
						if(arrayDitta.size() > 0 && arrayDitta.get(0).containsKey("idDitta") &&
								arrayDitta.get(0).getAsString("idDitta") != null &&
								Sessione.getIdDitta() == arrayDitta.get(0).getAsInteger("idDitta"))
						{
							for(int i = 0; i < this.arrayListGruppi.size(); i++)
							{
								ContentValues current = this.arrayListGruppi.get(i);
								if(current.getAsInteger("idGruppo").equals(iIdGruppo))
								{
									idCompetenzaSelezionata = iIdGruppo;

									if(this.spinnerCompetenza.getAdapter() == null)
									{
										this.impostaAdapterSearchableSpinner(dbh);
									}

									ArrayAdapter adapter = (ArrayAdapter)spinnerCompetenza.getAdapter();
									String valore = current.getAsString("nome");

									for(int y = 0; y < adapter.getCount(); y++)
									{
										CompetenzeRecord temp = (CompetenzeRecord)adapter.getItem(y);
										if(temp.toString().equals(valore))
										{
											spinnerCompetenza.setSelection(y);
										}
									}
								}
							}
						}
					}
				}
			}

		}//fine se gruppo valorizzato
	}
	
	/**
	 * Builds the competence adapter without a blank entry, and the detail adapter for
	 * idCompetenzaSelezionata with a blank first entry; the detail adapter is only set when none
	 * exists yet.
	 */
	private void impostaAdapterSearchableSpinner(DatabaseHandler dbh)
	{
		CompetenzeRecord[] competenze = null;
		
		{
			int lunghezza = arrayListGruppi.size();
			competenze = new CompetenzeRecord[lunghezza];
			
			for(int i = 0; i < lunghezza; i++)
			{
				competenze[i] = new CompetenzeRecord(arrayListGruppi.get(i));
			}
		}

		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.searchablespinner, competenze);
		spinnerCompetenza.setBackground(null);
		spinnerCompetenza.setAdapter(adapter);
		
		if(arrayListGruppiDettaglio == null)
			arrayListGruppiDettaglio = new ArrayList<ContentValues>();
		else
			arrayListGruppiDettaglio.clear();
		
		arrayListGruppiDettaglio.addAll(dbh.eseguiQuery("select * from GruppiDettagli where idGruppo="+idCompetenzaSelezionata, null));
		
		//aggiungiamo il valore vuoto
		ContentValues valore = new ContentValues();
		valore.put("idGruppoDettaglio", "0");
		valore.put("nome", "");
		arrayListGruppiDettaglio.add(0, valore);
		
		CompetenzeDettaglioRecord[] competenzeDett = null;

		{
			int lunghezza = arrayListGruppiDettaglio.size();
			competenzeDett = new CompetenzeDettaglioRecord[lunghezza];
			
			for(int i = 0; i < lunghezza; i++)
			{
				competenzeDett[i] = new CompetenzeDettaglioRecord(arrayListGruppiDettaglio.get(i));
			}
		}

		//imposto l'adapter del dettaglio solo se assente
		if(spinnerCompetenzaDett.getAdapter() == null)
		{
			adapter = new ArrayAdapter(this, R.layout.searchablespinner, competenzeDett);
			spinnerCompetenzaDett.setBackground(null);
			spinnerCompetenzaDett.setAdapter(adapter);
		}
	}
	
	/**
	 * Fills the competence spinner after onCreate when popolaCompetenze did not preselect a group.
	 */
	@Override
    protected void onResume()
    {
		super.onResume();
		this.fillCompetenze();
	}
	
	/**
	 * Builds an adapter with a blank first entry (idGruppo "0"); with 3 groups it holds 4 items
	 * and group i sits at index i + 1. An existing adapter is kept.
	 */
	public void fillCompetenze()
	{
		if(this.arrayListGruppi == null)
			return;
		
		CompetenzeRecord[] competenze = null;
		
		//aggiungo la stringa vuota iniziale
		int lunghezza = arrayListGruppi.size() + 1;
		competenze = new CompetenzeRecord[lunghezza];
		
		ContentValues valori = new ContentValues();
		valori.put("nome", "");
		valori.put("idGruppo", "0");
		
		CompetenzeRecord campo = new CompetenzeRecord(valori);
		competenze[0] = campo;
		
		for(int i = 1; i < lunghezza; i++)
		{
			competenze[i] = new CompetenzeRecord(arrayListGruppi.get(i - 1));
		}

		if(this.spinnerCompetenza.getAdapter() == null)
		{
			ArrayAdapter adapter = new ArrayAdapter(this, R.layout.searchablespinner, competenze);
			this.spinnerCompetenza.setAdapter(adapter);
		}
	}
	
	/**
	 * Lists the priorities; picking one stores its priority value and moves the due date by the
	 * days that Utility.getGiorniPriorita returns for this priority and order.
	 */
	public void selezionaPriorita(View v)
	{
		final String[] priorita = new String[this.arrayListPriorita.size()];
		
		for(int i = 0; i < arrayListPriorita.size(); i++)
		{
			ContentValues temp = arrayListPriorita.get(i);
			priorita[i] = temp.getAsString("descrizione");
		}
		
		Utility.mostraSelezioneDialog(this.getString(R.string.priorita), priorita, this, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				idPrioritaSelezionata = arrayListPriorita.get(which).getAsInteger("priorita");
				spinnerPriorita.setText(priorita[which]);
				
				DatabaseHandler dh = null;
				
				try
				{
					dh = new DatabaseHandler(InserimentoRapidoAttivitaPopUp.this);
					int giorniEvasione = Utility.getGiorniPriorita(idPrioritaSelezionata, idOrdine, dh);

					Calendar calDataIns;
					calDataIns = Calendar.getInstance();
					calDataIns.add(Calendar.DATE, giorniEvasione);

					dataPrevista.setValue(calDataIns.get(Calendar.DATE) + "/" + (calDataIns.get(Calendar.MONTH) + 1) + "/" + calDataIns.get(Calendar.YEAR));
				}
				finally
				{
					if(dh != null)
						dh.close();
				}
			}
		});
	}
	
	/**
	 * Opens the document screen in selection mode for this customer; the chosen subject comes back
	 * with request code 1.
	 */
	public void cambiaSoggetto(View v)
	{
        Intent intent = new Intent(this, DocumentaleActivity.class);
		intent.putExtra("SELEZIONA", true);
		intent.putExtra("idCliente", idAnagrafica);
		this.startActivityForResult(intent, REQUEST_CODE_SELEZIONE_SOGGETTO);
	}
	
	/**
	 * Opens the screen for a new subject of this customer; its id comes back with request code 2.
	 */
	public void aggiungiSoggetto(View v)
	{
		Intent intent = new Intent(this, AggiungiSoggettoDaMatricola.class);
		intent.putExtra("idCliente", idAnagrafica);
		this.startActivityForResult(intent, REQUEST_CODE_NUOVO_SOGGETTO);
	}
	
	/**
	 * Subject results update the subject label; the picker path also refreshes notes and
	 * components, and a scan result starts the barcode lookup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode != RICERCA_TRAMITE_BARCODE)
		{
			if(requestCode == REQUEST_CODE_SELEZIONE_SOGGETTO && resultCode == Activity.RESULT_OK)
			{
				idSoggetto = data.getIntExtra("idSoggetto", 0);
			
				DatabaseHandler dbh = null;
				
				try
				{
					dbh = new DatabaseHandler(this);
				
					textViewCercaSoggetto.setText(dbh.getRecord("select nome from ScadenziarioSoggetti where idSoggetto = "+idSoggetto).getAsString("nome"));

					editTextNote.setText(Utility.getNoteAttivita(idAnagrafica, idSoggetto, idOrdine, this, dbh));

					// The component picker is shown only when the subject has SoggettiRicambi
					// rows, and arrayComponenti is only replaced in that case.
					ArrayList<ContentValues> componenti = dbh.eseguiQuery("SELECT * from SoggettiRicambi where idSoggetto = " + idSoggetto + " ORDER BY prefissoCompleto");
					if(componenti.size() > 0) {
						this.spinnerComponente.setVisibility(View.VISIBLE);
						arrayComponenti = componenti;
					}
					else
						this.spinnerComponente.setVisibility(View.GONE);
				}
				finally
				{
					if(dbh != null)
						dbh.close();
				}
			}
			else if(requestCode == REQUEST_CODE_NUOVO_SOGGETTO && resultCode == Activity.RESULT_OK)
			{
				idSoggetto = data.getIntExtra("idSoggetto", 0);
			
				DatabaseHandler dbh = null;
				
				try
				{
					dbh = new DatabaseHandler(this);
				
					textViewCercaSoggetto.setText(dbh.getRecord("select nome from ScadenziarioSoggetti where idSoggetto = "+idSoggetto).getAsString("nome"));
				}
				finally
				{
					if(dbh != null)
						dbh.close();
				}
			}
		}
        else if(requestCode == RICERCA_TRAMITE_BARCODE && resultCode == Activity.RESULT_OK)
		{
			//leggo il contenuto del codice
			String codice = data.getStringExtra("SCAN_RESULT");
			this.postRicercaSoggetto(codice);//postando il risultato
		}
	}

	//salvo l'attività sul planner
	private void salvaSuPlanner(){

		DatabaseHandler dh = new DatabaseHandler(this);
		// Takes the lowest idAttivita between -99000 and 0, or 0 when none exists.
		ContentValues record2 = dh.getRecord("SELECT idAttivita FROM Attivita where idAttivita > -99000 and idAttivita < 0 order by idAttivita asc");

		int ultimoId = 0;
		if (record2 != null){
			ultimoId = record2.getAsInteger("idAttivita");
		}

		// calcolo orario di fine
		Calendar calendarioFineOre = Calendar.getInstance();

		//aggiorno la data con quella decisa dall'utente
		calendarioFineOre.set(datiPlanner.get(Calendar.YEAR), datiPlanner.get(Calendar.MONTH), datiPlanner.get(Calendar.DATE));
		//aggiungo ora e minuti prescelti su ora raw
		calendarioFineOre.set(Calendar.HOUR_OF_DAY,Integer.parseInt(txtOraIns.getText().toString().split(":")[0]));
		calendarioFineOre.set(Calendar.MINUTE,Integer.parseInt(txtOraIns.getText().toString().split(":")[1]));

		Calendar dataInizioFine = (Calendar) calendarioFineOre.clone();

		// Defaults to one hour if the duration texts do not parse; salva has already turned blank
		// texts into "0".
		int ore = 1;
		int minuti = 0;
		try {
			ore = Integer.parseInt(this.txtDurataOre.getText().toString());
			minuti = Integer.parseInt(this.txtDurataMinuti.getText().toString());
		}
		catch (Exception e){

		}
		dataInizioFine.add(Calendar.HOUR_OF_DAY, ore);
		dataInizioFine.add(Calendar.MINUTE, minuti);

		ContentValues record = new ContentValues();

		record.put("idDitta", Sessione.getIdDitta());
		record.put("idAttivita", ultimoId);
		record.put("idTabella", Sessione.getidContatto());
		record.put("Tabella", "C");
		record.put("DataInizio", Utility.dataOraToNumber(calendarioFineOre));
		record.put("DataFine", Utility.dataOraToNumber(dataInizioFine));
		record.put("Nota", "");
		record.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
		record.put("idOperatore", Sessione.getidContatto());
		record.put("daSincronizzare", 1);
		//durata in millisecondi
		String durataOre = txtDurataOre.getText().toString();
		String durataMinuti = txtDurataMinuti.getText().toString();
		// Duration in milliseconds: 1 hour 30 minutes gives 3600000 + 1800000 = 5400000.
		Long millisecondi = Long.parseLong(durataOre)*60*60*1000 + Long.parseLong(durataMinuti)*60*1000;
		record.put("durata", Long.toString(millisecondi));

		record.put("idAnagrafica", idSoggetto);

		dh.insert(new Planner(), record);
		dh.close();

	}

	//GESTIONE AUTOMATICA DELLA DESCRIZIONE IN FUNZIONE DEL TITOLO DI DETTAGLIO ORDINE
	private String descrizioneDaDettaglio = "";
	/**
	 * Replaces the description only when it is empty or holds nothing but the last applied title:
	 * with previous title "A", the text "A" is replaced, while "A extra" is kept.
	 */
	private void applicaDettaglioDescrizione(String titoloDettaglio)
	{
		//Metto informazione del dettaglio solo se la descrizione è vuota, oppure se contiene il titolo salvato in precedenza.
		//In questo modo mantengo comunque quello che è scritto nella descrizione.
		if(editTextDescrizione.getText().toString().replace(this.descrizioneDaDettaglio, "").equals("")){
			editTextDescrizione.setText(titoloDettaglio);
			this.descrizioneDaDettaglio = titoloDettaglio;
		}
	}

	/**
	 * Without the camera permission it only asks for it, and the user must tap again; otherwise it
	 * starts the scanner with azione 2.
	 */
	public void cercaTramiteBarcode(View view)
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 1);
		else
		{
			Intent intent = Utility.getIntentBarcodeActivity(this);
			intent.putExtra("azione", 2);
			startActivityForResult(intent, RICERCA_TRAMITE_BARCODE);
		}
	}

	/**
	 * Looks up the scanned code, case-insensitively, against barcode, idTestuale or serial number
	 * among this customer's subjects not in stato 'E'; one hit is applied at once, several go to a
	 * sorted choice dialog.
	 */
	private void postRicercaSoggetto(String codice)
	{
		//preparo i parametri
		String cod = codice.toLowerCase();

		try(DatabaseHandler dbh = new DatabaseHandler(this))
		{
			String[] valori = new String[]{ cod, cod, cod };
			//ricerca per barcode, idTestuale o matricola
			String query = "select ScadenziarioSoggetti.idSoggetto, ScadenziarioSoggetti.nome, ScadenziarioSoggetti.nomeCompleto from ScadenziarioSoggetti left join AssMatricolaProdotto on ScadenziarioSoggetti.idSoggetto = AssMatricolaProdotto.idSoggetto where coalesce(ScadenziarioSoggetti.stato, '') <> 'E' and (lower(ScadenziarioSoggetti.barcode) = ? or lower(ScadenziarioSoggetti.idTestuale) = ? or lower(AssMatricolaProdotto.matricola) = ?) AND ScadenziarioSoggetti.idAnagrafica = " + idAnagrafica;
			final ArrayList<ContentValues> lista = dbh.eseguiQuery(query, valori);

			if(lista != null && lista.size() != 0)
			{
				if(lista.size() == 1)
				{
					idSoggetto = lista.get(0).getAsInteger("idSoggetto");

					if(lista.get(0).get("nomeCompleto") != null && !lista.get(0).getAsString("nomeCompleto").equals(""))
						((TextView)findViewById(R.id.textViewCercaSoggetto)).setText(lista.get(0).getAsString("nomeCompleto"));
					else
						((TextView)findViewById(R.id.textViewCercaSoggetto)).setText(Utility.generaNome(idSoggetto, lista.get(0).getAsString("nome"), getApplicationContext()));

					ArrayList<ContentValues> componenti = dbh.eseguiQuery("SELECT * from SoggettiRicambi where idSoggetto = " + idSoggetto + " ORDER BY prefissoCompleto");
					if(componenti.size() > 0) {
						this.spinnerComponente.setVisibility(View.VISIBLE);
						arrayComponenti = componenti;
					}
					else
						this.spinnerComponente.setVisibility(View.GONE);
				}
				else
				{
					for(ContentValues record : lista)
					{
						if(record.get("nomeCompleto") == null || record.getAsString("nomeCompleto").equals(""))
							record.put("nomeCompleto", Utility.generaNome(record.getAsInteger("idSoggetto"), record.getAsString("nome"), dbh));
					}

					// Every row has a nomeCompleto by now, from the loop above, so the sort
					// compares non-empty generated names where the stored ones were missing.
					Collections.sort(lista, (obj1, obj2) -> obj1.getAsString("nomeCompleto").compareTo(obj2.getAsString("nomeCompleto")));

					String[] sogg = new String[lista.size()];

					for(int i = 0; i < lista.size(); i++)
						sogg[i] = lista.get(i).getAsString("nomeCompleto");

					Utility.mostraSelezioneDialog(getString(R.string.seleziona_soggetto), sogg, this, (dialog, which) -> {
							idSoggetto = lista.get(which).getAsInteger("idSoggetto");

							if(!lista.get(which).getAsString("nomeCompleto").equals(""))
								((TextView)findViewById(R.id.textViewCercaSoggetto)).setText(lista.get(which).getAsString("nomeCompleto"));
							else
								((TextView)findViewById(R.id.textViewCercaSoggetto)).setText(Utility.generaNome(idSoggetto, lista.get(which).getAsString("nome"), getApplicationContext()));

							ArrayList<ContentValues> componenti;
							// The choice runs after the outer try-with-resources has closed its
							// handler, so a new one is opened here.
							try(DatabaseHandler dbhSel = new DatabaseHandler(this))
							{
								componenti = dbhSel.eseguiQuery("SELECT * from SoggettiRicambi where idSoggetto = " + idSoggetto + " ORDER BY prefissoCompleto");
							}
							if(componenti.size() > 0) {
								this.spinnerComponente.setVisibility(View.VISIBLE);
								arrayComponenti = componenti;
							}
							else
								this.spinnerComponente.setVisibility(View.GONE);
					});
				}
			}
			else
				Utility.mostraDialog(this.getString(R.string.attenzione), this.getString(R.string.ricerca_senza_risultati), this, this.getString(R.string.ok));
		}
	}

	/**
	 * Lists the components of the current subject as "prefix - name"; picking one stores its
	 * idSoggettoRicambi for salva.
	 */
	public void selezionaComponente(View v)
	{
		final String[] componenti = new String[this.arrayComponenti.size()];

		for(int i = 0; i < arrayComponenti.size(); i++)
		{
			ContentValues temp = arrayComponenti.get(i);
			componenti[i] = temp.getAsString("prefissoCompleto") + " - " + temp.getAsString("nome");
		}

		Utility.mostraSelezioneDialog("", componenti, this, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				spinnerComponente.setText(componenti[which]);
				idComponenteSelezionato = arrayComponenti.get(which).getAsInteger("idSoggettoRicambi");
			}
		});
	}
}
