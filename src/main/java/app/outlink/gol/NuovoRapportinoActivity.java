/*
 * Builds the screen that creates or edits one Rapportini header row and, for a new row, its first
 * RapportiniDettaglio lines. onCreate reads intent extras, fills lists of operators, partitari,
 * deposits, sites, vehicles and customers from the local database, then prefills the form from an
 * existing row, a starting activity or a subject. Each picker keeps an id field (sedeSelezionata,
 * operatoreSelezionato and the rest) in step with its TextView, and text watchers recompute travel
 * distance or reload vehicles whenever that text changes. salva turns the form into column values,
 * inserts or updates the header and then opens the next screen.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.Dialog.DescrizioneRapportinoDialog;
import app.outlink.gol.records.AnagraficaRecord;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.views.GolScrollVIew;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every *Selezionato id, customer id and ArrayList below is shared by onCreate, the pickers and
 * salva. Pickers index the lists by dialog position, so each list must not change between building
 * a dialog's labels and handling its click.
 */
public class NuovoRapportinoActivity extends GOLActivity {
	/**
	 * Zero means a new report. salva replaces it with the id returned by inserisciRapportino, and
	 * popolaSedi shows obsolete sites only when it is nonzero.
	 */
	private int idRapportino;
	AutoCompleteTextView editTextCliente;
	AutoCompleteTextView editTextClienteDestinazione;
	/**
	 * Zero means no customer chosen. salva refuses to insert a new report while idCliente is 0,
	 * and clearing a customer's text resets its id to 0.
	 */
	private int idCliente;
	private int idClienteDest;
	EditText editTextNote;
	EditText editTextOre;
	EditText editTextMinuti;
	int idOperatoreRapportino=0;
	/**
	 * Filled from the database in onCreate, popolaSedi and popolaVeicoli. Each ContentValues is
	 * one joined row, read by column names such as idSedeOperativa, RagioneSociale or idVeicolo.
	 */
	ArrayList<ContentValues> arrayListClienti=new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListOperatori=new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListSedi=new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListSediPartenza=new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListPartitari=new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListDepositi=new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListVeicoli=new ArrayList<ContentValues>();
	GOLCalendario data;
	CheckBox checkBoxPressoCliente;
	EditText editDistanza;
	EditText editOreViaggio;
	TextView spinnerOperatore;
	TextView spinnerSede;
	TextView spinnerSedePartenza;
	TextView spinnerPartitario;
	TextView spinnerDepositi;
	TextView spinnerVeicoli;
	/**
	 * Holds 0 or 1 and follows the sincronizza switch; salva copies it into the daSincronizzare
	 * column.
	 */
	private int daSincronizzare = 0;
	/**
	 * Selected ids for the pickers, where 0 means nothing chosen. salva writes the text "null" for
	 * most columns whose id is 0 instead of storing the zero.
	 */
	private int sedePartenzaSelezionata;
	private int operatoreSelezionato;
	private int sedeSelezionata;
	private int depositoSelezionato;
	private int partitarioSelezionato;
	private int veicoloSelezionato;
	private int idDepositoDefaultOperatore=0;
	private GolScrollVIew scrollView;
	private LinearLayout linearFooter;
	/**
	 * These three values come from the material-list caller and are used by
	 * inserisciRigaDaListaMateriale when it prices and links each row.
	 */
	private int idDepositoDaListaMateriale;
	private int idOrdinePreventivoDaListaMateriale=0;
	private int idOrdinePreventivoDettaglioDaListaMateriale=0;
	CheckBox checkRapportiniNonFatturabili;
	int idAnagraficaDest = 0;
	/**
	 * Id of the activity the report starts from, or 0. Most prefill and save branches depend on
	 * whether it is set.
	 */
	private int idAttivitaPartenza = 0;
	private int idSoggettoPerAttivitaNuova = 0; 
	/**
	 * Rows passed as the "dettagli" extra. When the list is non-empty, salva takes the branch that
	 * inserts one detail line per row.
	 */
	private ArrayList<ContentValues> dettagliDaAttivita = null;
	private int altezzaFooter = 0;
	private int lastScrollY = 0;
	/**
	 * terzista is true only when the current contact's terzista column is 1. clientiDaMostrare
	 * then holds the comma-separated ids placed in the customer query's IN clause.
	 */
	private boolean terzista = false;
	String clientiDaMostrare="";
	/**
	 * impostaValoriModificati sets this to false when the stored row already has a distance, so
	 * onCreate skips one ricalcolaDistanza call; onCreate sets it back to true right after.
	 */
	private boolean daRicalcolare = true;
	private CheckBox checkAltraSede;
	private CheckBox checkTestuale;
	private EditText editTestuale;
	/**
	 * Expected as "idProdotto;quantita" pairs joined by "|", which gestisciRigheDaListaMateriale
	 * splits.
	 */
	private String stringaDaListaMateriale="";
	private String descDepositoDaListaMateriale="";
	/**
	 * Site of the operator's previous planned activity on the same day. When the chosen departure
	 * site equals it, travel values come from the Planner transport fields instead of the Distanze
	 * table.
	 */
	private int idSedePartenzaAttPrec=0;
	/**
	 * Copied from the most recent Planner row of the starting activity. tempoTrasportoInizio is
	 * read as "HH:MM..." text.
	 */
	private String tempoTrasportoInizio="";
	private String tempoTrasportoFine="";
	/**
	 * JSON text with routes, legs, distance and duration_in_traffic objects; ricalcolaDistanza and
	 * selezionaSedePartenza parse it for kilometres and minutes.
	 */
	private String tempoTrasportoAutomatico="";
	/**
	 * Holds 0 or 1, follows checkRapportiniNonFatturabili, and is saved as nonFatturare only on
	 * the activity branch of salva.
	 */
	private int rappNonFatturabile=0;
	TextView labelDescDialog;
	Button buttonAggiornaRigheViaggio;
	private LinearLayout linearClienteLabel = null;
	private LinearLayout linearCliente = null;
	private TextView textViewClienteDest = null;
	private LinearLayout linearClienteDest = null;
	private TextView textViewPressoCliente = null;
	private TextView textViewSede = null;
	Switch sincronizza;
	private CheckBox checkAndataRitorno;
	private boolean arrivoDaStartStop = false;
	/**
	 * When true, the automatic salva(null) at the end of onCreate is skipped even in maintenance
	 * mode.
	 */
	private boolean modificaTestata = false;
	/**
	 * Vehicle planned for the starting activity, or 0. popolaVeicoli preselects it, and it picks
	 * which deposit lookup chain runs.
	 */
	private int idVeicolo = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nuovo_rapportino);
		
		idRapportino=getIntent().getIntExtra("idRapportino",0);		//è lo stesso che non c'è dunque passo zero e faccio poi la differenza
		idAttivitaPartenza=getIntent().getIntExtra("idAttivita",0);
		operatoreSelezionato=getIntent().getIntExtra("idOperatoreRapportino",0);
		idSoggettoPerAttivitaNuova=getIntent().getIntExtra("idSoggettoPerAttivitaNuova",0);
		stringaDaListaMateriale=getIntent().getStringExtra("stringaDaListaMateriale");
		idOrdinePreventivoDaListaMateriale=getIntent().getIntExtra("idOrdinePreventivoDaListaMateriale", 0);
		idOrdinePreventivoDettaglioDaListaMateriale=getIntent().getIntExtra("idOrdinePreventivoDettaglioDaListaMateriale", 0);
		idDepositoDaListaMateriale=getIntent().getIntExtra("idDepositoDaListaMateriale", 0);
		descDepositoDaListaMateriale=getIntent().getStringExtra("descDepositoDaListaMateriale");
		arrivoDaStartStop = getIntent().getBooleanExtra("arrivoDaStartStop", false);
		modificaTestata = getIntent().getBooleanExtra("modificaTestata", false);

		// Unchecked cast of the serializable extra; it stays null when the caller passed no
		// "dettagli".
		dettagliDaAttivita=(ArrayList<ContentValues>)getIntent().getSerializableExtra("dettagli");
		editTextCliente=(AutoCompleteTextView)findViewById(R.id.autoCompleteCliente);
		editTextClienteDestinazione=(AutoCompleteTextView)findViewById(R.id.autoCompleteClienteDest);
		spinnerOperatore=(TextView)findViewById(R.id.spinnerOperatore);
		spinnerSede=(TextView)findViewById(R.id.spinnerSede);
		spinnerSedePartenza=(TextView)findViewById(R.id.spinnerSedePartenza);
		spinnerPartitario=(TextView)findViewById(R.id.spinnerPartitari);
		spinnerDepositi=(TextView)findViewById(R.id.spinnerDepositi);
		spinnerVeicoli=(TextView)findViewById(R.id.spinnerVeicolo);
		
		sincronizza = (Switch) findViewById(R.id.switchSincronizzaRapportino);
		checkBoxPressoCliente=(CheckBox)findViewById(R.id.checkBoxPressoCliente);
		editTextNote=(EditText)findViewById(R.id.editTextNote);
		editDistanza=(EditText)findViewById(R.id.editTextDistanza);
		editOreViaggio=(EditText)findViewById(R.id.editTextOreViaggio);
		editTextOre=(EditText)findViewById(R.id.editTextOre);
		editTextMinuti=(EditText)findViewById(R.id.editTextMinuti);
		
		checkAltraSede = (CheckBox) findViewById(R.id.checkAltraSede);
		checkTestuale = (CheckBox)findViewById(R.id.checkTestuale);
		checkAndataRitorno = (CheckBox)findViewById(R.id.checkAR);
		data=(GOLCalendario)findViewById(R.id.edit_dataRapportino);
		
		buttonAggiornaRigheViaggio = (Button) findViewById(R.id.buttonAggiornaRigheViaggio);
		editTestuale = (EditText) findViewById(R.id.editTestuale);
		labelDescDialog = (TextView)findViewById(R.id.labelDescDialog);
		checkRapportiniNonFatturabili = (CheckBox)findViewById(R.id.checkRapportiniNonFatturabili);
	
		linearClienteLabel = (LinearLayout)findViewById(R.id.linearClienteLabel);
		linearCliente = (LinearLayout)findViewById(R.id.linearCliente);
		textViewClienteDest = (TextView)findViewById(R.id.textViewClienteDest);
		linearClienteDest = (LinearLayout)findViewById(R.id.linearClienteDest);
		textViewPressoCliente = (TextView)findViewById(R.id.textViewPressoCliente);
		textViewSede = (TextView)findViewById(R.id.textViewSede);
		
		labelDescDialog.clearFocus();
		
		// This first call runs before idVeicolo is looked up, so it selects the first vehicle. The
		// operator watcher calls popolaVeicoli again once spinnerOperatore gets its text.
		if (operatoreSelezionato != 0)
			popolaVeicoli();
		
		// Deposit from the material list goes first, but the vehicle, association and order
		// lookups below can still overwrite depositoSelezionato.
		if(idDepositoDaListaMateriale!=0){
			depositoSelezionato=idDepositoDaListaMateriale;
			spinnerDepositi.setText(descDepositoDaListaMateriale);
		}
		
		DatabaseHandler dbHandler = new DatabaseHandler(this);
		if(idAttivitaPartenza!=0){
			// Takes the vehicle from the newest Planner row of the activity whose Tabella is 'V',
			// ordered by DataInserimento descending.
			ContentValues valVeicoloAtt = dbHandler.getRecord("SELECT idTabella FROM Planner where idAttivita = " + idAttivitaPartenza + " AND Tabella = 'V' ORDER BY Planner.DataInserimento DESC ");
			if(valVeicoloAtt != null){
				if(valVeicoloAtt.getAsInteger("idTabella")!=null){
					idVeicolo = valVeicoloAtt.getAsInteger("idTabella");
				}
			}
		}
		
		// Controllo se il veicolo ha un deposito mobile associato, se non ce l'ha prendo quello del tecnico,
		// altrimenti quello della commessa dell'attività
		if(idVeicolo != 0){
			// First choice: the vehicle's own mobile deposit. Only rows with a non-null
			// idDepositoMobile match.
			ContentValues valVeicoloAtt = dbHandler.getRecord("SELECT idDepositoMobile FROM Veicoli WHERE idVeicolo = " + idVeicolo + " AND idDepositoMobile is not null");
			if(valVeicoloAtt != null && valVeicoloAtt.getAsInteger("idDepositoMobile") != null){
				depositoSelezionato = valVeicoloAtt.getAsInteger("idDepositoMobile");
			}else{
				// Second choice: the mobile deposit linked to the logged-in contact for the
				// current company in AssociazioneContattiADitte.
				valVeicoloAtt = dbHandler.getRecord("SELECT AssociazioneContattiADitte.*, Depositi.descrizione FROM AssociazioneContattiADitte LEFT JOIN Depositi ON Depositi.idDeposito = AssociazioneContattiADitte.idDepositoMobile where AssociazioneContattiADitte.idContatto = "+Sessione.getidContatto() +" AND AssociazioneContattiADitte.idDitta = " + Sessione.getIdDitta() + " AND idDepositoMobile IS NOT NULL ");
				if(valVeicoloAtt != null && valVeicoloAtt.getAsInteger("idDepositoMobile") != null){
					depositoSelezionato = (valVeicoloAtt.getAsInteger("idDepositoMobile"));
				}else{
					// Third choice: the deposit of the order joined to the starting activity. With
					// no activity the query finds no row and the deposit stays unchanged.
					valVeicoloAtt = dbHandler.getRecord("SELECT OrdiniPreventivi.idDeposito from Attivita  LEFT JOIN OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo  WHERE idAttivita = " + idAttivitaPartenza);
					if(valVeicoloAtt != null && valVeicoloAtt.getAsInteger("idDeposito") != null){
						depositoSelezionato = (valVeicoloAtt.getAsInteger("idDeposito"));
					}
				}
			}
		}else{
			// Without a planned vehicle the chain starts at the contact's mobile deposit and falls
			// back to the activity order's deposit.
			ContentValues valVeicoloAtt = dbHandler.getRecord("SELECT AssociazioneContattiADitte.*, Depositi.descrizione FROM AssociazioneContattiADitte LEFT JOIN Depositi ON Depositi.idDeposito = AssociazioneContattiADitte.idDepositoMobile where AssociazioneContattiADitte.idContatto = "+Sessione.getidContatto() +" AND AssociazioneContattiADitte.idDitta = " + Sessione.getIdDitta() + " AND idDepositoMobile IS NOT NULL ");
			if(valVeicoloAtt != null && valVeicoloAtt.getAsInteger("idDepositoMobile") != null){
				depositoSelezionato = (valVeicoloAtt.getAsInteger("idDepositoMobile"));
			}else{
				valVeicoloAtt = dbHandler.getRecord("SELECT OrdiniPreventivi.idDeposito from Attivita  LEFT JOIN OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo  WHERE idAttivita = " + idAttivitaPartenza);
				if(valVeicoloAtt != null && valVeicoloAtt.getAsInteger("idDeposito") != null){
					depositoSelezionato = (valVeicoloAtt.getAsInteger("idDeposito"));
				}
			}
		}
		
		// Keeps rappNonFatturabile in step with the checkbox, both for user taps and for
		// setChecked calls made during prefill.
		checkRapportiniNonFatturabili.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
				{
					rappNonFatturabile = 1;
				}else{
					rappNonFatturabile = 0;
				}
				
			}
		});
		
		verificaCheckAndataRitorno();
		
		// Opens DescrizioneRapportinoDialog with the current label text under the "descRapp"
		// argument; inserisciDescrizioneRapportino is the public method that writes a new text
		// back into this label.
		labelDescDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DescrizioneRapportinoDialog newFragment = new DescrizioneRapportinoDialog();
				Bundle args = new Bundle();
				args.putString("descRapp", labelDescDialog.getText().toString());
				newFragment.setArguments(args);
			    newFragment.show(NuovoRapportinoActivity.this.getFragmentManager(), "Test");
			    labelDescDialog.clearFocus();
			}
		});
		
	
		if (idRapportino == 0 || idRapportino>0)
			buttonAggiornaRigheViaggio.setVisibility(View.GONE);
		
		DatabaseHandler db2 = new DatabaseHandler(this);
		
		// Shows the travel section and recomputes distance only while "presso cliente" is checked.
		// The listener also fires for setChecked calls made in onCreate and
		// impostaValoriModificati.
		checkBoxPressoCliente.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (checkBoxPressoCliente.isChecked()==true) {
					findViewById(R.id.linearViaggio).setVisibility(View.VISIBLE);
					ricalcolaDistanza();
				} else findViewById(R.id.linearViaggio).setVisibility(View.GONE);
				
			}
		});
		
		// The switch state is the only source of daSincronizzare, and salva reads that field
		// rather than the switch.
		sincronizza.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (sincronizza.isChecked()) {
					daSincronizzare = 1;
				} else daSincronizzare = 0;
				
			}
		});
		
		// Both states reload the sites, because popolaSedi reads checkAltraSede itself to choose
		// between all sites and the customer's sites. It also resets sedeSelezionata to the first
		// site found.
		checkAltraSede.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
					if(checkAltraSede.isChecked()) {
						popolaSedi();
					}
					else{ 
						popolaSedi();
					}
				}
		});
		
		
		// Free-text destination mode disables the site picker and "altra sede", and clears the
		// distance. Turning it off recomputes the distance from the selected sites.
		checkTestuale.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(checkTestuale.isChecked()) {
					spinnerSede.setEnabled(false);
					editTestuale.setVisibility(View.VISIBLE);
					editDistanza.setText("");
					checkAltraSede.setEnabled(false);
				}
				else{ 
					spinnerSede.setEnabled(true);
					editTestuale.setVisibility(View.GONE);
					checkAltraSede.setEnabled(true);
					ricalcolaDistanza();
				}
				
			}
		});
		
		
		DatabaseHandler dbContatti = new DatabaseHandler(this);
		ContentValues rec = null;
		
		// A missing contact row, a null terzista column or any value other than 1 all leave
		// terzista false.
		String query="SELECT terzista FROM Contatti where idContatto = " + Sessione.getidContatto();
		rec=dbContatti.getRecord(query);
		
		dbContatti.close();
		
		
		
		if(rec!=null){
			if(rec.get("terzista")!=null){
				if(rec.getAsInteger("terzista")==1){
					terzista = true;
					clientiDaMostrare = Utility.trovaClientiTerzista(this);
				}else{
					terzista = false;
				};
			}else{
				terzista= false;
			}
		}else terzista= false;
		
		
		linearFooter=(LinearLayout)findViewById(R.id.footer);
		scrollView=(GolScrollVIew)findViewById(R.id.scrollView3);
		// Hands the footer layout to the custom scroll view.
		scrollView.setFooterView(linearFooter);
		
		
		arrayListClienti.clear();
		arrayListOperatori.clear();
		arrayListSedi.clear();
		arrayListSediPartenza.clear();
		
		// The extra IN clause restricts only the customer query, and only for terzista contacts.
		String ricercaTerzista = "";
		if(terzista){
			ricercaTerzista = " and Anagrafica.idAnagrafica IN (" + clientiDaMostrare + ")";
		}
		// Popolo l'array degli operatori
		if(!Sessione.getTipoUtenza().isAbilitatoSoloSuoiRapp())
			arrayListOperatori=db2.eseguiQuery("select DISTINCT contatti.* from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta="+Sessione.getIdDitta()+" and contatti.Operatore=1 and (Administrator is null or Administrator = 0) ORDER BY Cognome, Nome",null);
		else arrayListOperatori=db2.eseguiQuery("select DISTINCT contatti.* from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta="+Sessione.getIdDitta()+" and contatti.Operatore=1 and contatti.idContatto="+Sessione.getidContatto()+" and (Contatti.Administrator is null or Contatti.Administrator = 0) ORDER BY Cognome, Nome",null);
		// Partitari and deposits are limited to the session company. Deposits tied to an order or
		// to a vertical warehouse are left out, and mobile and production deposits sort after the
		// others.
		arrayListPartitari=db2.eseguiQuery("select * from Partitari where idDitta="+Sessione.getIdDitta(),null);
		arrayListDepositi=db2.eseguiQuery("Select * from Depositi where idDitta="+Sessione.getIdDitta()+" and (idOrdinePreventivo is null or idOrdinePreventivo = 0) and COALESCE(idMagazzinoVerticale, 0) = 0 order by coalesce(mobile, 0), coalesce(produzione, 0), descrizione",null);
		
		// The company row supplies its own anagrafica (for departure sites), the default site for
		// reports and a default deposit.
		ContentValues datiDitta = db2.getRecord("Select idAnagrafica, sedePerRapportini, idDeposito from Ditte where idDitta="+Sessione.getIdDitta());
		if (datiDitta!=null){
			
			if(datiDitta.get("idAnagrafica")!=null){
				
				int idAnagraficaDitta = datiDitta.getAsInteger("idAnagrafica");
				ArrayList<ContentValues> recUltimi = new ArrayList<>();
				// Planner transport data is used only for a starting activity whose order price
				// list does not ask for the customer's travel hours (_usaOreViaggioCliente).
				if (idAttivitaPartenza != 0 && !_usaOreViaggioCliente(idAttivitaPartenza)){
					// Recupero i tempi di trasporto dell'ultima pianificazione dell'attività
					recUltimi = db2.eseguiQuery("Select idPlanner, TempoTrasportoInizio, TempoTrasportoFine, TempoTrasportoAutomatico, DataInizio from Planner where idAttivita = "+idAttivitaPartenza+" and idDitta = "+Sessione.getIdDitta()+" and idTabella = "+Sessione.getidContatto()+" and TempoTrasportoInizio IS NOT NULL and TempoTrasportoAutomatico IS NOT NULL and TempoTrasportoInizio <> '00:00:00' and TempoTrasportoAutomatico <> '' ORDER BY DataFine DESC LIMIT 1",null);
					// Only Planner rows with a start transport time other than 00:00:00 and a
					// non-empty automatic route qualify, and the newest DataFine wins.
					if(recUltimi.size() > 0){
						tempoTrasportoInizio = recUltimi.get(0).getAsString("TempoTrasportoInizio");
						tempoTrasportoFine = recUltimi.get(0).getAsString("TempoTrasportoFine");
						tempoTrasportoAutomatico = recUltimi.get(0).getAsString("TempoTrasportoAutomatico");
						// Builds the bounds of the same calendar day: for a DataInizio at 14:30
						// the window runs from 00:00:00 to 23:59:59 of that day, converted back to
						// numbers by Utility.dataOraToNumber.
						long dataInizio=recUltimi.get(0).getAsLong("DataInizio");
						Calendar calenDayStart=Utility.numberToDataOraCalendar(dataInizio);
						calenDayStart.set(Calendar.HOUR_OF_DAY, 0);
						calenDayStart.set(Calendar.MINUTE,0);
						calenDayStart.set(Calendar.SECOND,00);
						
						Calendar calendar=Utility.numberToDataOraCalendar(dataInizio);
						calendar.set(Calendar.HOUR_OF_DAY, 23);
						calendar.set(Calendar.MINUTE,59);
						calendar.set(Calendar.SECOND,59);
						
						Long startDay=Utility.dataOraToNumber(calenDayStart);
						Long endDay=Utility.dataOraToNumber(calendar);
						
						ArrayList<ContentValues> recAttPrec = new ArrayList<>();
						// Finds the operator's latest planned entry that day ending no later than
						// this activity's start, which is the previous activity, and reads its
						// site.
						recAttPrec = db2.eseguiQuery("Select idPlanner, Planner.idAttivita, idSedeOperativa from Planner INNER JOIN Attivita ON Planner.idAttivita = Attivita.idAttivita  where Planner.idDitta = " + Sessione.getIdDitta() + " and Planner.idTabella = " + Sessione.getidContatto() + " and Planner.DataFine <= " + dataInizio + "  and Planner.DataInizio BETWEEN " + startDay + " AND " + endDay + " ORDER BY Planner.DataInizio DESC LIMIT 1",null);
						if (recAttPrec.size() > 0){
							// The previous activity's site becomes index 0 of the departure list,
							// ahead of the company sites added below; selezionaSedePartenza relies
							// on that index.
							arrayListSediPartenza=db2.eseguiQuery("Select * from SediOperative inner join Anagrafica on Anagrafica.idAnagrafica = SediOperative.idAnagrafica where SediOperative.idSedeOperativa="+recAttPrec.get(0).getAsInteger("idSedeOperativa")+" LIMIT 1",null);
							if(arrayListSediPartenza.size() > 0 ){
								if (arrayListSediPartenza.get(0).get("idSedeOperativa") != null){
									idSedePartenzaAttPrec = arrayListSediPartenza.get(0).getAsInteger("idSedeOperativa");
								}
							}
							
							
						}
						
					}
				}
				// Company sites are appended, so the list can contain the previous activity's site
				// twice if it also belongs to the company.
				arrayListSediPartenza.addAll(db2.eseguiQuery("Select * from Anagrafica inner join SediOperative on Anagrafica.idAnagrafica = SediOperative.idAnagrafica where SediOperative.idAnagrafica="+idAnagraficaDitta,null));
				if (arrayListSediPartenza.size()>0){
					int idSedePerRapportini = 0;
					// The column may hold null, the text "null" or an empty string; each of these
					// leaves idSedePerRapportini at 0.
					if (datiDitta.get("sedePerRapportini")!=null && !datiDitta.getAsString("sedePerRapportini").equals("null") && !datiDitta.getAsString("sedePerRapportini").equals(""))
						idSedePerRapportini = datiDitta.getAsInteger("sedePerRapportini");
					if (idSedePerRapportini!=0){
						for (int i=0;i<arrayListSediPartenza.size();i++){
							// Integer compared with int unboxes, so this is a value comparison. If
							// the configured site is not in the list, no departure site is
							// selected.
							if (arrayListSediPartenza.get(i).getAsInteger("idSedeOperativa")==idSedePerRapportini){
								sedePartenzaSelezionata=idSedePerRapportini;
								spinnerSedePartenza.setText(arrayListSediPartenza.get(i).getAsString("RagioneSociale")+" - "+arrayListSediPartenza.get(i).getAsString("SedeOperativa"));
								break;
							}
						}
					}
					
					// When no default is configured, index 0 wins, which is the previous
					// activity's site whenever one was found above.
					if(idSedePerRapportini==0){ // inserisco la prima sede se non è impostata una sede per i rapportini
						sedePartenzaSelezionata=arrayListSediPartenza.get(0).getAsInteger("idSedeOperativa");
						spinnerSedePartenza.setText(arrayListSediPartenza.get(0).getAsString("RagioneSociale")+" - "+arrayListSediPartenza.get(0).getAsString("SedeOperativa"));
					}
				}
				
				
			}
		}
		
		// Maintenance mode hides every customer field and uses the company's own anagrafica as
		// both customer and destination, loading its sites through the two postSelezione methods.
		if (Utility.isManutenzione(db2)) {
			linearClienteLabel.setVisibility(View.GONE);
			linearCliente.setVisibility(View.GONE);
			textViewClienteDest.setVisibility(View.GONE);
			linearClienteDest.setVisibility(View.GONE);
			textViewPressoCliente.setText(R.string.presso_altra_sede);
			textViewSede.setText(R.string.sede_intervento);
			
			int idAnagraficaDitta = Utility.getIdAnagraficaDitta(db2);
			idCliente = idAnagraficaDitta;
			postSelezioneCliente();
			
			idClienteDest = idAnagraficaDitta;
			postSelezioneClienteDest();
			
		} else {
			linearClienteLabel.setVisibility(View.VISIBLE);
			linearCliente.setVisibility(View.VISIBLE);
			textViewClienteDest.setVisibility(View.VISIBLE);
			linearClienteDest.setVisibility(View.VISIBLE);
			textViewPressoCliente.setText(R.string.presso_cliente);
			textViewSede.setText(R.string.sede_cliente);
	
			// Customers are company anagrafica rows of type 'C', sorted by lowercase
			// RagioneSociale and filtered for terzista contacts.
			arrayListClienti=db2.eseguiQuery("select Anagrafica.* from Anagrafica inner join AssDittaAnagrafica on Anagrafica.idAnagrafica=AssDittaAnagrafica.idAnagrafica inner join Ditte on Ditte.idDitta=AssDittaAnagrafica.idDitta where Ditte.idDitta="+Sessione.getIdDitta()+" and AssDittaAnagrafica.tipo = 'C' " + ricercaTerzista + " order by lower(Anagrafica.RagioneSociale)",null);
			
			AnagraficaRecord[] records;
	
			records=new AnagraficaRecord[arrayListClienti.size()];
			
			for(int i=0;i<records.length;i++){
				ContentValues record=arrayListClienti.get(i);
				AnagraficaRecord anagraficaRecord=new AnagraficaRecord(record);
				records[i]=anagraficaRecord;
			}
			
			ArrayAdapter<AnagraficaRecord> adapter = new ArrayAdapter<AnagraficaRecord>(this, android.R.layout.simple_list_item_1, records);
			editTextCliente.setAdapter(adapter);
			// Threshold 0 lets the dropdown offer suggestions with no characters typed.
			editTextCliente.setThreshold(0);
			editTextCliente.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Reads the clicked item from the parent adapter, so a position within the
					// filtered list maps to the right record.
					AnagraficaRecord recordTemp=(AnagraficaRecord)parent.getItemAtPosition(position);
					idCliente=recordTemp.getValori().getAsInteger("idAnagrafica");
					
					postSelezioneCliente();
					
				}
			});
			// The destination field gets its own adapter over the same records array, so each
			// field filters on its own.
			ArrayAdapter<AnagraficaRecord> adapterDest = new ArrayAdapter<AnagraficaRecord>(this, android.R.layout.simple_list_item_1, records);
			editTextClienteDestinazione.setAdapter(adapterDest);
			editTextClienteDestinazione.setThreshold(0);
			editTextClienteDestinazione.setOnItemClickListener(new OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AnagraficaRecord recordTemp=(AnagraficaRecord)parent.getItemAtPosition(position);
					idClienteDest=recordTemp.getValori().getAsInteger("idAnagrafica");
					
					postSelezioneClienteDest();
						
				}
			});
	
		}
		db2.close();
		
		// afterTextChanged runs for dialog choices and for programmatic setText alike, so every
		// site change, including popolaSedi's default, recomputes distance.
		spinnerSede.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					ricalcolaDistanza();
				}
		});
		spinnerSedePartenza.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
			}
			@Override
			public void afterTextChanged(Editable s) {
				ricalcolaDistanza();
			}
		});
		spinnerOperatore.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
			}
			@Override
			public void afterTextChanged(Editable s) {
				popolaVeicoli();
			}
		});
		// Emptying the customer field hides its note icon and zeroes idCliente, which blocks salva
		// until a customer is picked again.
		editTextCliente.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence c, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable c) {
				if(editTextCliente.getText().toString().matches("")){
					((ImageView) findViewById(R.id.button1)).setVisibility(View.GONE);
					idCliente = 0;
				}
				
			}
		});
		
		// Emptying the destination zeroes idClienteDest and reloads sites, which then come from
		// the main customer.
		editTextClienteDestinazione.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence c, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence c, int arg1, int arg2, int arg3) {
				
			}
			@Override
			public void afterTextChanged(Editable c) {
				if(editTextClienteDestinazione.getText().toString().matches("")){
					((ImageView) findViewById(R.id.buttonNoteDest)).setVisibility(View.GONE);
					idClienteDest = 0;
					popolaSedi();
				}
				
			}
		});
		
		
        
		// An operator id of 0 from the intent becomes the session contact. The text is set only if
		// that contact is in the list, otherwise the field stays blank while operatoreSelezionato
		// is still set.
		int size=arrayListOperatori.size();
		for(int i=0;i<size;i++){
			ContentValues values=arrayListOperatori.get(i);
			if (operatoreSelezionato==0) {
				operatoreSelezionato = Sessione.getidContatto();
			}
			if(values.getAsInteger("idContatto")==operatoreSelezionato){
				spinnerOperatore.setText(values.getAsString("Cognome")+" "+values.getAsString("Nome"));
			} 
		}
		
		// Preselects the session's default partitario; with no match partitarioSelezionato stays
		// 0.
		int size2=arrayListPartitari.size();
		for(int i=0;i<size2;i++){
			ContentValues values=arrayListPartitari.get(i);
			if(values.getAsInteger("idPartitario")==(Sessione.getIdPartitarioDefault())){
				partitarioSelezionato=Sessione.getIdPartitarioDefault();
				spinnerPartitario.setText(values.getAsString("partitario"));
			}
		}
		
		
		// Edit mode loads the stored row and its description. The new-report branch below sets the
		// defaults instead.
		if(idRapportino!=0){
			// si sta modificando un rapportino già presente
			impostaValoriModificati();
			ContentValues rec10 = dbHandler.getRecord("select descrizione from Rapportini where idRapportino = "+idRapportino);
			if(rec10.get("descrizione")!=null){
				labelDescDialog.setText(rec10.getAsString("descrizione"));
			}
			dbHandler.close();
		}else{
			// New reports sync by default unless the company's
			// defaultRapportiniAppNonSincronizzare is 1.
			sincronizza.setChecked(true);
			//verifica se nelle impo di default va settata come da non sincronizzare
			ContentValues recPredef=null;
			String strPredef="select defaultRapportiniAppNonSincronizzare from Ditte where idDitta = "+Sessione.getIdDitta();
			recPredef=dbHandler.getRecord(strPredef);
			if (recPredef!=null){
				if(recPredef.get("defaultRapportiniAppNonSincronizzare")!=null){
					if(recPredef.getAsInteger("defaultRapportiniAppNonSincronizzare")==1){
						sincronizza.setChecked(false);
					}
				}
			}
			dbHandler.close();
			// Collects the deposit chosen for a new report, from the activity's order, from the
			// company, or from the earlier lookups.
			int idDepositoDaAttivita=0;
			
			//rapportino nuovo. Si è scelto di partire da un'attività
			if(idAttivitaPartenza!=0){
				DatabaseHandler db1 = new DatabaseHandler(this);
				// When opened from start/stop, the earliest closed StartStop of the activity not
				// yet linked to a report supplies the report date.
				if (arrivoDaStartStop) {
					ContentValues startStop = db1.getRecord("select * from StartStop where idAttivita = " + idAttivitaPartenza + " and idRapportino is null and oraStop is not null order by oraStart asc");
					if (startStop!=null){
						if (startStop.size() > 0){
							String oraStartS = startStop.getAsString("oraStart");
							data.setValue(oraStartS);
						}
					}
				}
				// Inner join with Anagrafica for the customer name; the left join with
				// OrdiniPreventivi adds the order's partitario and deposit, which are null when
				// there is no order.
				ContentValues valoriRigaAtt=db1.getRecord("Select Attivita.*,Anagrafica.RagioneSociale,OrdiniPreventivi.idPartitario, OrdiniPreventivi.idDeposito from Attivita inner join Anagrafica on Attivita.idAnagrafica=Anagrafica.idAnagrafica left join OrdiniPreventivi on Attivita.idOrdinePreventivo=OrdiniPreventivi.idOrdinePreventivo  where Attivita.idAttivita="+idAttivitaPartenza);
				db1.close();
				if(valoriRigaAtt!=null){
					
					if(valoriRigaAtt.get("rapportiniNonFatturabili")!= null && valoriRigaAtt.getAsInteger("rapportiniNonFatturabili")==1){
						checkRapportiniNonFatturabili.setChecked(true);
						rappNonFatturabile=1;
					}
					// The customer comes from the activity. postSelezioneCliente loads its sites
					// and selects the first, and the activity's own site below replaces that
					// choice when it is found.
					idCliente=valoriRigaAtt.getAsInteger("idAnagrafica");
					if(valoriRigaAtt.get("idPartitario")!=null && !valoriRigaAtt.getAsString("idPartitario").equals("null") && !valoriRigaAtt.getAsString("idPartitario").equals("")){
						partitarioSelezionato=valoriRigaAtt.getAsInteger("idPartitario");
						for(int i=0;i<size2;i++){
							ContentValues values=arrayListPartitari.get(i);
							if(values.getAsInteger("idPartitario")==(partitarioSelezionato)){
								spinnerPartitario.setText(values.getAsString("partitario"));
								break;
							}
						}
					}
					editTextCliente.setText(valoriRigaAtt.getAsString("RagioneSociale"));
					postSelezioneCliente();
				
					// Checking this runs the listener, so ricalcolaDistanza fires with whichever
					// sites are selected at that moment.
					checkBoxPressoCliente.setChecked(true);
					
					// Moves focus to the dummyfocus view, away from the customer field that was
					// just filled.
					findViewById(R.id.dummyfocus).requestFocus();
					
					// Matches the activity's site among the customer sites just loaded;
					// Integer.equals compares values, so a missing site leaves the first one
					// selected.
					if(valoriRigaAtt.containsKey("idSedeOperativa")&&valoriRigaAtt.get("idSedeOperativa")!=null && !valoriRigaAtt.getAsString("idSedeOperativa").equals("null")){
						Integer idSedeOp = valoriRigaAtt.getAsInteger("idSedeOperativa");
						for(int i=0;i<arrayListSedi.size();i++){
							ContentValues values=arrayListSedi.get(i);
							if(values.getAsInteger("idSedeOperativa").equals(idSedeOp)){
								sedeSelezionata=values.getAsInteger("idSedeOperativa");
								spinnerSede.setText(values.getAsString("RagioneSociale") + " - " + values.getAsString("SedeOperativa"));
								break;
							}
						}
					}
					// setChecked(true) runs popolaSedi over all sites and selects the first one;
					// the lines that follow then clear that choice so that only the textual or
					// destination site applies.
					if(valoriRigaAtt.get("altraSede")!=null && valoriRigaAtt.getAsInteger("altraSede")==1){
						checkAltraSede.setChecked(true);
						sedeSelezionata=0;
						spinnerSede.setText(valoriRigaAtt.getAsString(""));
						if(valoriRigaAtt.get("sedeTestuale")!=null && valoriRigaAtt.getAsInteger("sedeTestuale")==1){
	
							checkTestuale.setChecked(true);
							// Composes "denominazione, indirizzo localita, cap(provincia) nazione"
							// from the activity's destination columns for the free-text field.
							String testo = valoriRigaAtt.getAsString("denominazioneDest")+", "+valoriRigaAtt.getAsString("indirizzoDest")+" "+valoriRigaAtt.getAsString("localitaDest")+", "+valoriRigaAtt.getAsString("capDest")+"("+valoriRigaAtt.getAsString("provinciaDest")+") "+valoriRigaAtt.getAsString("nazioneDest");
							editTestuale.setText(testo);
						}else{
							// A nonzero idSedeDest looks up that site's owner. The label,
							// sedeSelezionata and idAnagraficaDest are set only when both the
							// company name and denominazioneDest are present.
							if(valoriRigaAtt.get("idSedeDest")!=null && valoriRigaAtt.getAsInteger("idSedeDest")!=0){
								ContentValues valoriAnagrafica = db1.getRecord("SELECT RagioneSociale, Anagrafica.idAnagrafica FROM Anagrafica INNER JOIN SediOperative ON SediOperative.idAnagrafica = Anagrafica.idAnagrafica where SediOperative.idSedeOperativa = " + valoriRigaAtt.getAsInteger("idSedeDest"));
								if(valoriAnagrafica!=null){
									if(valoriAnagrafica.get("RagioneSociale")!=null && valoriRigaAtt.get("denominazioneDest") !=null){
										spinnerSede.setText(valoriAnagrafica.getAsString("RagioneSociale") + " - " + valoriRigaAtt.getAsString("denominazioneDest"));
										sedeSelezionata = valoriRigaAtt.getAsInteger("idSedeDest");
										idAnagraficaDest = valoriAnagrafica.getAsInteger("idAnagrafica");
									}
								}
							}
							checkTestuale.setChecked(false);
						}
					}else checkAltraSede.setChecked(false);
					// The activity order's deposit is the first candidate for the new report.
					if(valoriRigaAtt.get("idDeposito")!=null && !valoriRigaAtt.getAsString("idDeposito").equals("")){
						idDepositoDaAttivita=valoriRigaAtt.getAsInteger("idDeposito");
					}
				}
				
				
			}
			
			if (idDepositoDaAttivita == 0 && datiDitta != null) {
				if (datiDitta.get("idDeposito") != null && !datiDitta.getAsString("idDeposito").equals("")) {
					if (depositoSelezionato!=0){
						idDepositoDaAttivita = datiDitta.getAsInteger("idDeposito");	
					}
				}
			}
			
			if(idDepositoDefaultOperatore!=0 && depositoSelezionato==0){
				idDepositoDaAttivita=idDepositoDefaultOperatore;
			}
			// A deposit already found by the vehicle, association, order or material-list lookups
			// takes precedence over the activity's candidate.
			if(depositoSelezionato!=0) idDepositoDaAttivita=depositoSelezionato;
			// Shows the description when the id is in arrayListDepositi; otherwise the id is kept
			// but the field stays blank.
			if(idDepositoDaAttivita!=0){
				this.depositoSelezionato=idDepositoDaAttivita;
				for(int i=0;i<arrayListDepositi.size();i++){
					ContentValues valoriDeposito = arrayListDepositi.get(i);
					if (valoriDeposito.get("idDeposito") != null)
					{
						if(valoriDeposito.getAsInteger("idDeposito")==idDepositoDaAttivita){
							spinnerDepositi.setText(valoriDeposito.getAsString("descrizione"));
							break;
						}
					}
				}
				
			}
			// Starting from a subject sets the customer from its ScadenziarioSoggetti row and
			// turns on "presso cliente", as the activity branch does.
			if (idSoggettoPerAttivitaNuova != 0){
				DatabaseHandler dbAttivita=new DatabaseHandler(this);
				ContentValues valoriRigaAtt=dbAttivita.getRecord("Select ScadenziarioSoggetti.*,Anagrafica.RagioneSociale from ScadenziarioSoggetti inner join Anagrafica on ScadenziarioSoggetti.idAnagrafica=Anagrafica.idAnagrafica where ScadenziarioSoggetti.idSoggetto="+idSoggettoPerAttivitaNuova);
				dbAttivita.close();
				if (valoriRigaAtt!=null){
	
					idCliente = valoriRigaAtt.getAsInteger("idAnagrafica");
					editTextCliente.setText(valoriRigaAtt.getAsString("RagioneSociale"));
					postSelezioneCliente();
					checkBoxPressoCliente.setChecked(true);
					
					findViewById(R.id.dummyfocus).requestFocus();
				}
			}
			
			
		}
		// Maintenance mode always ends with "presso cliente" off, overriding the activity prefill
		// above.
		if (Utility.isManutenzione(db2))
			checkBoxPressoCliente.setChecked(false);
		// Skipped once when impostaValoriModificati already wrote a stored distance, so that value
		// is not replaced.
		if (daRicalcolare)
			ricalcolaDistanza();
		daRicalcolare = true;
		// Any text in the travel hours field forces the round-trip check on, after
		// verificaCheckAndataRitorno has set it.
		if(!editOreViaggio.getText().toString().trim().equals("")) checkAndataRitorno.setChecked(true);
				
		// In maintenance mode, unless only the header is being edited, the form saves right away
		// with the prefilled values.
		if (Utility.isManutenzione(db2) && !modificaTestata)
			salva(null);
		
		db2.close();
		
		// One specific app-settings value hides the extra-data section entirely.
		if (Sessione.getAppSettingsDitta().equals("VPS")) {
			findViewById(R.id.linearAltriDati).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks only at trips of the starting activity that are not yet on a report. Without a
	 * starting activity the checkbox keeps its layout state.
	 */
	private void verificaCheckAndataRitorno() {
		DatabaseHandler dbHandlerCheckAR = new DatabaseHandler(NuovoRapportinoActivity.this);
		
		if (idAttivitaPartenza != 0) {
			ArrayList<ContentValues> listaStartStopViaggi = new ArrayList<>();
			String queryStartStopAR = "select * from StartStop INNER JOIN StartStopViaggi ON StartStop.idStartStop = StartStopViaggi.idStartStop where idAttivita = "+idAttivitaPartenza+" and (idRapportino is null)";
			listaStartStopViaggi.addAll(dbHandlerCheckAR.eseguiQuery(queryStartStopAR));
			// More than one joined trip row unchecks round trip; zero or one row checks it.
			if (listaStartStopViaggi.size() > 1) {
				checkAndataRitorno.setChecked(false);
			} else {
				checkAndataRitorno.setChecked(true);
			}

		}
		
		dbHandlerCheckAR.close();
	}


	/**
	 * Adds one material line for a product and quantity to the given report. Sale price is the
	 * order line's unit price when the product is not on a contract list, otherwise the list price
	 * after discount; purchase price is costoFinito, or costo when that is 0.
	 */
	private void inserisciRigaDaListaMateriale(int idProdotto, float qta,int idRapportinoRiga,int idAttivita){
		DatabaseHandler db = new DatabaseHandler(this);
		String query="";
		ContentValues valori=new ContentValues();
		// The row id is taken with getProssimoId before the insert and is not reserved, so calls
		// must not overlap.
		valori.put("idRapportinoDettaglio",db.getProssimoId(new RapportiniDettaglio()));
		valori.put("idRapportino",idRapportinoRiga);
		valori.put("idOrdinePreventivo",this.idOrdinePreventivoDaListaMateriale);
		valori.put("idOrdinePreventivoDettaglio",this.idOrdinePreventivoDettaglioDaListaMateriale);
		valori.put("idAttivita",idAttivita);
		valori.put("idAnagrafica",this.idCliente);
		int idTipologiaMateriale=0;
		// Uses the company's material expense type; with none configured the line gets type 0.
		query="Select idTipologiaSpesa from TipologiaSpese where idDitta = "+Sessione.getIdDitta()+" and Materiale = 1";
		ContentValues values=db.getRecord(query);
		if(values!=null){
			idTipologiaMateriale=values.getAsInteger("idTipologiaSpesa");
		}
		
		query="Select CodiceProdotto,Prodotto,idUDM from Prodotti where idProdotto = "+idProdotto;
		// The product row must exist, because its code, name and UDM are read without a null
		// check.
		values=db.getRecord(query);
		valori.put("idTipologiaSpese", idTipologiaMateriale);
		valori.put("Titolo", values.getAsString("CodiceProdotto")+" - "+values.getAsString("Prodotto"));
		valori.put("Dettaglio","");
		valori.put("idUDM",values.getAsInteger("idUDM"));
		valori.put("Quantita",qta);
		
		ListinoTestata listinoTest=new ListinoTestata();
		int idListino = listinoTest.trovaIdListino(db, idOrdinePreventivoDaListaMateriale, idCliente,idAttivita);

		double prezzoOrd = 0.0;
		
		int idDeposito = 0;
		int idOperatore = 0;
		// Reads deposit and operator from the saved header. A null column throws while unboxing
		// and the catch keeps the zeros still unassigned.
		ContentValues valoriTestata = db.getRecord("Select idDeposito, idOperatoreRapportino from Rapportini where idRapportino="+idRapportinoRiga);
		if (valoriTestata != null)
		{
			try{
				idDeposito = valoriTestata.getAsInteger("idDeposito");
				idOperatore = valoriTestata.getAsInteger("idOperatoreRapportino");
			}catch(Exception e){}
		}
		
		
		// The order line's PrezzoVenditaUnitario is read only when the product is not on a
		// contract price list; a parse failure resets it to 0.
		if (!listinoTest.isProdottoListinoContratto(db, idListino, idProdotto, idOrdinePreventivoDaListaMateriale, idAttivita))
		{
			String strOrdini = "select * from OrdiniPreventiviDettaglio where idProdotto="+idProdotto+" and idOrdinePreventivoDettaglio="+idOrdinePreventivoDettaglioDaListaMateriale; 
			ContentValues ordini = db.getRecord(strOrdini);
			if(ordini!=null && ordini.get("PrezzoVenditaUnitario")!=null){
				try{
					prezzoOrd=ordini.getAsDouble("PrezzoVenditaUnitario");
				}catch(Exception e){
					prezzoOrd=0.0;
				}
			}
		}
		// Price values come back as strings under REGOLA, COSTO, COSTOFINITO, SCONTO and PREZZO
		// and are parsed with Double.parseDouble.
		HashMap<String, String> mapOut = listinoTest.trovaValoriListino(db, idCliente, idProdotto, idListino, idDeposito, false, 0.0, idOperatore);
		
		String regola = mapOut.get("REGOLA");
		double costo = Double.parseDouble(mapOut.get("COSTO"));
		double costoFinito = Double.parseDouble(mapOut.get("COSTOFINITO"));
		double sconto = Double.parseDouble(mapOut.get("SCONTO"));
		// Utility.calcolaPrezzoDaCostoConRegola derives the list price from the cost, the rule and
		// the PREZZO value.
		double prezzoListino = Utility.calcolaPrezzoDaCostoConRegola(regola, costo, Double.parseDouble(mapOut.get("PREZZO")));
		double prezzoRegola = prezzoListino;
		// The discount applies only under a non-empty rule: list price 100 with SCONTO 10 gives
		// 100 − 10 = 90.
		if (!regola.equals("")) {
			if (sconto != 0) {
				prezzoRegola = prezzoListino - (prezzoListino * sconto / 100);
			}
		}
		
		// A nonzero order price always wins over the computed list price.
		if (prezzoOrd == 0) {
			prezzoOrd = prezzoRegola;
		}
		
		valori.put("prezzoVendita",prezzoOrd);
		valori.put("prezzoListino",0.0);
		valori.put("sconti", sconto);
		// prezzoListino is stored as 0.0 for these lines, whatever list price was computed.
		if (costoFinito!=0){
			valori.put("prezzoAcquisto",costoFinito);
		}else{
			valori.put("prezzoAcquisto",costo);
		}
		valori.put("idProdotto",idProdotto);
		valori.put("rimborso",0);
		valori.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
		valori.put("idOperatore", Sessione.getidContatto());
		
		db.insert(new RapportiniDettaglio(),valori);
		
		db.close();
	}
	
	/**
	 * Shows the customer's info icon and switches it to the "notes present" image when any
	 * NoteClienti row is not marked daCancellare.
	 */
	private void	postSelezioneCliente() {
		ImageView lenteIngrandimento = ((ImageView) findViewById(R.id.button1));
		lenteIngrandimento.setVisibility(View.VISIBLE);
		lenteIngrandimento.setImageResource(R.drawable.info);
		DatabaseHandler dbNote = new DatabaseHandler(this);
		ArrayList<ContentValues> note = dbNote.eseguiQuery("select * from NoteClienti where (daCancellare=0 or daCancellare is null) and idAnagrafica="+idCliente,null);
		dbNote.close();
		// Only the count matters; the note rows themselves are not used here.
		if (note.size() > 0)
			lenteIngrandimento.setImageResource(R.drawable.info_presenti);
		
		// popolaSedi prefers idClienteDest, so while a destination is set, picking a customer does
		// not change the site list.
		popolaSedi();
	}
	
	/**
	 * Same as postSelezioneCliente but for the destination's icon, so popolaSedi then lists the
	 * destination's sites.
	 */
	private void	postSelezioneClienteDest() {
		ImageView lenteIngrandimento = ((ImageView) findViewById(R.id.buttonNoteDest));
		lenteIngrandimento.setVisibility(View.VISIBLE);
		lenteIngrandimento.setImageResource(R.drawable.info);
		DatabaseHandler dbNote = new DatabaseHandler(this);
		ArrayList<ContentValues> note = dbNote.eseguiQuery("select * from NoteClienti where (daCancellare=0 or daCancellare is null) and idAnagrafica="+idClienteDest,null);
		dbNote.close();
		if (note.size() > 0)
			lenteIngrandimento.setImageResource(R.drawable.info_presenti);
		
		popolaSedi();
	}
	
	
	
	/**
	 * Keeps the soft keyboard hidden and takes focus off the description label each time the
	 * screen returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		labelDescDialog.clearFocus();
	}
	
	/**
	 * Works only with "presso cliente" checked and both departure and destination sites set. It
	 * takes travel from the Planner transport data or from the Distanze and OreViaggi tables.
	 */
	private void ricalcolaDistanza() {
		if (checkBoxPressoCliente.isChecked()==true) {									// deve essere selezionato il "presso cliente"
			if (sedePartenzaSelezionata!=0 && sedeSelezionata!=0){						// ci devono essere delle sedi selezionate
				// Matching the previous activity's site means the stored route applies. Both
				// fields are cleared first, so they stay empty if parsing fails.
				if(idSedePartenzaAttPrec != 0 && idSedePartenzaAttPrec == sedePartenzaSelezionata){
					editDistanza.setText("");
					editOreViaggio.setText("");
					if (tempoTrasportoAutomatico.length() > 0){
						// distanza e durata dal percorso calcolato automaticamente
						try {
							
							// Reads routes[0].legs[0], whose distance and duration_in_traffic
							// objects each carry an integer "value". Any missing key throws, and
							// the catch leaves the fields empty.
							JSONObject jo = new JSONObject(tempoTrasportoAutomatico);
							JSONArray routes = jo.getJSONArray("routes");
							JSONObject obj_route = new JSONObject(routes.get(0).toString());
							JSONArray legs = obj_route.getJSONArray("legs");
							JSONObject obj_leg = new JSONObject(legs.get(0).toString());

							//RECUPERO DURATA
						    JSONObject obj_duration = new JSONObject(obj_leg.getString("duration_in_traffic"));
							//RECUPERO DISTANZA
							JSONObject obj_distance = new JSONObject(obj_leg.getString("distance"));
						    int distanceValue = obj_distance.getInt("value");
						    int driveVal = obj_duration.getInt("value");
					    	
		                    
						    // Metres to whole kilometres: 12600 gives 12.6, which rint rounds to
						    // 13. rint rounds halves to even, so 12500 gives 12.
						    double kmDoubleAutoCalcolati = ((double)distanceValue) / 1000;
		                    int kmRounded = (int) Math.rint(kmDoubleAutoCalcolati);
		                    editDistanza.setText(String.valueOf(kmRounded));
		                    
		                    String durata = "";
		                    // Seconds to hours and minutes: 4500 s is 75 min, giving "1 15". A
		                    // drive under one minute leaves every travel field unchanged.
		                    int durataMinuti = driveVal / 60;
		                    int durataOre = 0;
		                    if (durataMinuti != 0){
		                    	if (durataMinuti > 59){
			                    	durataOre = durataMinuti / 60;
			                    	durataMinuti = durataMinuti % 60;
			                    }
		                    	durata = durataOre + " " + durataMinuti;
		                    	editOreViaggio.setText(durata);
		                    	editTextOre.setText(String.valueOf(durataOre));
		                    	editTextMinuti.setText(String.valueOf(durataMinuti));
		                    }
							
						} catch (Exception e) {
							e.getMessage();
						}
					}else{
						// Without a route JSON the start transport time is read as "HH:MM...":
						// "01:25:00" puts 01 in hours and 25 in minutes.
						if(tempoTrasportoInizio.length() > 4){
							editTextOre.setText(tempoTrasportoInizio.substring(0, 2));
							editTextMinuti.setText(tempoTrasportoInizio.substring(3, 5));
						}
					}
					
				}else{
					DatabaseHandler db = new DatabaseHandler(this);
					// Uses the newest site-to-site rows. A nonzero distanzaManuale wins over the
					// computed distanza.
					ContentValues valoriDistanza=db.getRecord("Select * from Distanze where idPartenza="+sedePartenzaSelezionata+" and idArrivo="+sedeSelezionata+" and tipoPartenza='S' and tipoArrivo='S' order by DataInserimento desc");
					ContentValues oreViaggi = db.getRecord("Select * from OreViaggi where idPartenza="+sedePartenzaSelezionata+" and idArrivo="+sedeSelezionata+" and tipoPartenza='S' and tipoArrivo='S' order by DataInserimento desc");
					
					db.close();
					if (!checkTestuale.isChecked()){
						if(valoriDistanza!=null){
							// The distance is not touched while free-text destination is on,
							// because that mode cleared it.
							if(valoriDistanza.get("distanzaManuale")!=null && valoriDistanza.getAsInteger("distanzaManuale")!=0){
								editDistanza.setText(valoriDistanza.getAsString("distanzaManuale"));
							}else{
								if(valoriDistanza.get("distanza")!=null){
									editDistanza.setText(valoriDistanza.getAsString("distanza"));
								}
							}
						}
					}
					int anteOre = 0;
					int anteMinuti = 0;
					// Se c'è l'attività collegata prendo le ore di viaggio dagli start stop
					if (idAttivitaPartenza != 0 && !_usaOreViaggioCliente(idAttivitaPartenza)){
						int minutiTot = Utility.calcolaDurataStartStop(idAttivitaPartenza, NuovoRapportinoActivity.this, 0,1);
						if (minutiTot != 0){
							int ore = 0;
							// Under 60 minutes the hours stay 0, so 45 minutes gives "0 45".
							if (minutiTot > 59){
								ore = minutiTot / 60;
								minutiTot = minutiTot % 60;
							}
							String durata = ore + " " + minutiTot;
							editOreViaggio.setText(durata);
							anteOre = ore;
							anteMinuti = minutiTot;
							
							String[] divOre = durata.split(" ");
							String ore2 = divOre[0].replace("h", "");
							String minuti2 = divOre[1].replace("m", "");
							editTextOre.setText(ore2);
							editTextMinuti.setText(minuti2);
						}
					}
					
					// OreViaggi is used only when start/stop produced nothing. Its value is split
					// on the space, with the h and m suffixes removed, into the two fields.
					if (oreViaggi != null && anteOre == 0 && anteMinuti == 0 && oreViaggi.get("oreViaggio") != null){
						editOreViaggio.setText(oreViaggi.getAsString("oreViaggio"));
						String[] divOre = Utility.trasformaInOreMinuti(oreViaggi.getAsDouble("oreViaggio")).split(" ");
						String ore2 = divOre[0].replace("h", "");
						String minuti2 = divOre[1].replace("m", "");
						editTextOre.setText(ore2);
						editTextMinuti.setText(minuti2);
					}
				}
			}//controllo sedi selezionate
		}//controllo pressoCliente check
	}


	/**
	 * True when the activity's order price list has a printable row with usaOreViaggioCliente and
	 * rigaInRapportinoSePressoCliente both 1. Callers then skip Planner and start/stop travel
	 * data.
	 */
	private boolean _usaOreViaggioCliente(int idAttivitaPartenza2) {
		DatabaseHandler db = new DatabaseHandler(this);
		ArrayList<ContentValues> listinoCorpo = db.eseguiQuery("Select * from Attivita inner join ListinoTestata on Attivita.idOrdinePreventivo=ListinoTestata.idOrdinePreventivo inner join ListinoCorpo on ListinoTestata.idListino=ListinoCorpo.idListino where Attivita.idAttivita="+idAttivitaPartenza2+" and ListinoCorpo.usaOreViaggioCliente=1 and ListinoCorpo.rigaInRapportinoSePressoCliente=1 and Coalesce(ListinoCorpo.noRigaInStampa,0)=0");
		db.close();
		return listinoCorpo.size()>0;
	}


	/**
	 * Reloads vehicles for operatoreSelezionato and always resets veicoloSelezionato first, so a
	 * changed operator drops the earlier choice.
	 */
	private void popolaVeicoli(){
		arrayListVeicoli.clear();
		veicoloSelezionato=0;
		if (operatoreSelezionato != 0)
		{
			DatabaseHandler db=new DatabaseHandler(this);
			// count(*) always returns a row. A null record would leave the counts at 0.
			ContentValues veicoliContatto= db.getRecord("Select count(*) as numeroVeicoli from VeicoliContatti where idContatto="+operatoreSelezionato);
			int numeroVeicoliAssegnatiAOperatore = 0;
			if (veicoliContatto != null)
				numeroVeicoliAssegnatiAOperatore = veicoliContatto.getAsInteger("numeroVeicoli");
			veicoliContatto= db.getRecord("Select count(*) as numeroVeicoli from Veicoli where utilizzatoDaTutti=1");
			int numeroVeicoliAssegnatiATutti = 0;
			if (veicoliContatto != null)
				numeroVeicoliAssegnatiATutti = veicoliContatto.getAsInteger("numeroVeicoli");
			// If any vehicle is linked to the operator or shared with everyone, the list is those
			// vehicles combined; otherwise it is the company's non-private vehicles.
			if (numeroVeicoliAssegnatiAOperatore > 0 || numeroVeicoliAssegnatiATutti > 0)
				arrayListVeicoli=db.eseguiQuery("Select Veicoli.* from Veicoli INNER JOIN VeicoliContatti ON Veicoli.idVeicolo = VeicoliContatti.idVeicolo where VeicoliContatti.idContatto="+operatoreSelezionato+" UNION Select Veicoli.* FROM Veicoli where utilizzatoDaTutti=1",null);
			else arrayListVeicoli=db.eseguiQuery("Select * from Veicoli where privato=0 and Veicoli.idDitta = "+Sessione.getIdDitta(),null);
			db.close();
			
			if (arrayListVeicoli.size()>0) {
	
				// Without a planned vehicle the first entry is chosen; otherwise idVeicolo is
				// selected even if it is not in the list.
				if(idVeicolo == 0){
					veicoloSelezionato=arrayListVeicoli.get(0).getAsInteger("idVeicolo");
					spinnerVeicoli.setText(arrayListVeicoli.get(0).getAsString("nome"));
				}else{
					ContentValues valVeicolo = db.getRecord("SELECT nome FROM Veicoli where idVeicolo = " + idVeicolo);
					veicoloSelezionato = idVeicolo;
					if(valVeicolo!=null){
						if(valVeicolo.getAsString("nome")!=null){
							spinnerVeicoli.setText(valVeicolo.getAsString("nome"));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills the form from the stored header. It must run after the operator, partitario and
	 * deposit lists are loaded, because it matches stored ids against them.
	 */
	private void impostaValoriModificati(){
		ImageView lenteIngrandimento = ((ImageView) findViewById(R.id.button1));
		lenteIngrandimento.setVisibility(View.VISIBLE);
		ImageView lenteDest = ((ImageView) findViewById(R.id.buttonNoteDest));
		lenteDest.setVisibility(View.GONE);
		
		DatabaseHandler dbPerRicerca=new DatabaseHandler(this);
		
		ContentValues where=new ContentValues(); 
		where.put("idRapportino",idRapportino);
		// Selects by idRapportino; with no row, only the note icons and the dropdown dismissal
		// happen.
		ArrayList<ContentValues> dati=dbPerRicerca.eseguiSelect(new Rapportini(), where, null);
		if(dati.size()>0){
			ContentValues valori=dati.get(0);
			data.setValue(""+valori.getAsLong("DataRapportino"));
			// Only turns the switch on; a stored 0 leaves it as the layout set it, and the
			// listener keeps daSincronizzare in step.
			if (valori.getAsInteger("daSincronizzare") == 1)
			{
				sincronizza.setChecked(true);
			}
			// Each loop uses Integer.equals and stops at the first match; an id missing from its
			// list leaves that picker empty.
			for(int i=0;i<arrayListOperatori.size();i++){
				ContentValues values=arrayListOperatori.get(i);
				if(values.getAsInteger("idContatto").equals(valori.getAsInteger("idOperatoreRapportino"))){
					spinnerOperatore.setText(values.getAsString("Cognome")+" "+values.getAsString("Nome"));
					operatoreSelezionato=values.getAsInteger("idContatto");
					break;
				}
			}
			for(int i=0;i<arrayListPartitari.size();i++){
				ContentValues values=arrayListPartitari.get(i);
				if(values.getAsInteger("idPartitario").equals(valori.getAsInteger("idPartitario"))){
					spinnerPartitario.setText(values.getAsString("partitario"));
					partitarioSelezionato=values.getAsInteger("idPartitario");
					break;
				}
			}
			
			for(int i=0;i<arrayListDepositi.size();i++){
				ContentValues values=arrayListDepositi.get(i);
				if(values.getAsInteger("idDeposito").equals(valori.getAsInteger("idDeposito"))){
					depositoSelezionato=values.getAsInteger("idDeposito");
					spinnerDepositi.setText(values.getAsString("descrizione"));
					break;
				}
			}
			// A positive stored deposit locks the picker. A null deposit throws while unboxing and
			// the catch leaves it enabled.
			try{
				if(valori.getAsInteger("idDeposito")>0){
					spinnerDepositi.setEnabled(false);
				}
			}catch(Exception ex){
				
			}
			ContentValues valoriAnag=dbPerRicerca.getRecord("select * from Anagrafica where idAnagrafica="+valori.getAsInteger("idAnagrafica"));
			if(valoriAnag!=null){
				editTextCliente.setText(valoriAnag.getAsString("RagioneSociale"));
				idCliente=valoriAnag.getAsInteger("idAnagrafica");
				
				ArrayList<ContentValues> note= dbPerRicerca.eseguiQuery("select * from NoteClienti where (daCancellare=0 or daCancellare is null) and idAnagrafica="+idCliente,null);
				lenteIngrandimento.setImageResource(R.drawable.info);
				if (note.size() > 0)
					lenteIngrandimento.setImageResource(R.drawable.info_presenti);
			}
			
			// The destination icon is shown only when a stored destination anagrafica is found;
			// otherwise it stays hidden.
			if(valori.get("idAnagraficaDest")!=null){
				
				ContentValues valoriAnagDest=dbPerRicerca.getRecord("select * from Anagrafica where idAnagrafica="+valori.getAsInteger("idAnagraficaDest"));
				if(valoriAnagDest!=null){
					lenteDest.setVisibility(View.VISIBLE);
					idClienteDest=valori.getAsInteger("idAnagraficaDest");
					editTextClienteDestinazione.setText(valoriAnagDest.getAsString("RagioneSociale"));
					
					ArrayList<ContentValues> noteDest= dbPerRicerca.eseguiQuery("select * from NoteClienti where (daCancellare=0 or daCancellare is null) and idAnagrafica="+idClienteDest,null);
					lenteDest.setImageResource(R.drawable.info);
					if (noteDest.size() > 0)
						lenteDest.setImageResource(R.drawable.info_presenti);
				}
			} 
			// Rebuilds arrayListSedi for the loaded customer or destination before matching the
			// stored site, and its first-site default is then replaced.
			popolaSedi();
			
			// With a destination customer the stored idSedeDest is matched; otherwise
			// idSediOperative is.
			int id_SedeDaImpostare = 0;
			if (idClienteDest != 0 && valori.get("idSedeDest") != null) {
				id_SedeDaImpostare = valori.getAsInteger("idSedeDest");
			} else if (valori.getAsInteger("idSediOperative") != null) {
				id_SedeDaImpostare = valori.getAsInteger("idSediOperative");
			}
			for(int i=0;i<arrayListSedi.size();i++){
				ContentValues values=arrayListSedi.get(i);
				if(values.getAsInteger("idSedeOperativa").equals(id_SedeDaImpostare)){
					spinnerSede.setText(values.getAsString("SedeOperativa"));
					sedeSelezionata=values.getAsInteger("idSedeOperativa");
					break;
				}
			}
			if (valori.get("idSedePartenza")!=null && !valori.getAsString("idSedePartenza").equals("null")){
				Integer idSedePartenza2 = valori.getAsInteger("idSedePartenza");
				for(int i=0;i<arrayListSediPartenza.size();i++){
					ContentValues values=arrayListSediPartenza.get(i);
					if(values.getAsInteger("idSedeOperativa").equals(idSedePartenza2)){
						spinnerSedePartenza.setText(values.getAsString("RagioneSociale")+" - "+values.getAsString("SedeOperativa"));
						sedePartenzaSelezionata=values.getAsInteger("idSedeOperativa");
						break;
					}
				}
			}
			// Checking runs ricalcolaDistanza through the listener, but the stored distance and
			// hours written below come afterwards and replace those values.
			if(valori.getAsBoolean("PressoCliente")==true){
				checkBoxPressoCliente.setChecked(true);
				
			}
			
			// A stored distance also sets daRicalcolare to false, so onCreate does not recompute
			// it again.
			if(valori.getAsString("distanza")!=null){
				daRicalcolare=false;
				editDistanza.setText(valori.getAsString("distanza"));
				}
			
			if(valori.getAsString("oreViaggio")!=null){
				editOreViaggio.setText(valori.getAsString("oreViaggio"));
				String[] divOre = Utility.trasformaInOreMinuti(valori.getAsDouble("oreViaggio")).split(" ");
				String ore = divOre[0].replace("h", "");
				String minuti = divOre[1].replace("m", "");
				editTextOre.setText(ore);
				editTextMinuti.setText(minuti);
			}
			
			editTextNote.setText(valori.getAsString("Note"));
			
			for(int i=0;i<arrayListVeicoli.size();i++){
				ContentValues values=arrayListVeicoli.get(i);
				if(values.getAsInteger("idVeicolo").equals(valori.getAsInteger("idVeicolo"))){
					spinnerVeicoli.setText(values.getAsString("nome"));
					veicoloSelezionato=values.getAsInteger("idVeicolo");
					break;
				}
			}
			
			// The stored tempAndataRitorno is applied only when it is 1; a missing or null value
			// unchecks round trip.
			if (valori.containsKey("tempAndataRitorno") && valori.getAsString("tempAndataRitorno") != null && valori.getAsInteger("tempAndataRitorno") == 1){
				checkAndataRitorno.setChecked(true);
			}else{
				checkAndataRitorno.setChecked(false);
			}
			
		}
		dbPerRicerca.close();
		// Closes any suggestion dropdown opened by setting the customer text.
		editTextCliente.dismissDropDown();
	
	}
	
	/**
	 * Rebuilds the site list and preselects the first entry; that setText runs ricalcolaDistanza
	 * through the watcher. With no rows, sedeSelezionata stays 0 and the field is blank.
	 */
	private void popolaSedi(){
		spinnerSede.setText("");
		sedeSelezionata=0;
		String where = "";
		DatabaseHandler dbHelper=new DatabaseHandler(this);
		
		// se è un nuovo rapportino devo escludere le sedi obsolete, se no VISTA le devo vedere
		if (idRapportino == 0) {		
			where = " and (SediOperative.Obsoleta is null or SediOperative.Obsoleta = '0')";
		}
		
		// Query precedence: "altra sede" lists every site, then the destination customer's sites,
		// then the main customer's. A customer id of 0 finds no rows.
		if (checkAltraSede.isChecked())
			arrayListSedi=dbHelper.eseguiQuery("select * from Anagrafica inner join SediOperative on Anagrafica.idAnagrafica=SediOperative.idAnagrafica where 1=1 "+where,null);
		else if (idClienteDest != 0){
			arrayListSedi=dbHelper.eseguiQuery("select * from Anagrafica inner join SediOperative on Anagrafica.idAnagrafica=SediOperative.idAnagrafica where SediOperative.idAnagrafica="+idClienteDest+ where,null);
		}else arrayListSedi=dbHelper.eseguiQuery("select * from Anagrafica inner join SediOperative on Anagrafica.idAnagrafica=SediOperative.idAnagrafica where SediOperative.idAnagrafica="+idCliente+ where,null);
			
		dbHelper.close();
		// Sets the default to the first row, labelled "RagioneSociale - SedeOperativa".
		if(arrayListSedi.size()>0){
			
			// imposto come default la prima sede trovata
			sedeSelezionata=arrayListSedi.get(0).getAsInteger("idSedeOperativa");
			spinnerSede.setText(arrayListSedi.get(0).getAsString("RagioneSociale") + " - " + arrayListSedi.get(0).getAsString("SedeOperativa"));
			
		}
		
	}
	
	/**
	 * Request code 1 returns a main customer and code 2 a destination, and onActivityResult tells
	 * them apart by that code.
	 */
	public void nuovoCliente(View v){
		Intent intent=new Intent(this,NuovoClienteActivity.class);
		startActivityForResult(intent,1);
	}
	
	public void nuovoClienteDest(View v){
		Intent intent=new Intent(this,NuovoClienteActivity.class);
		startActivityForResult(intent,2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new main customer also runs postSelezioneCliente, which refreshes the note icon and
		// the sites.
		if(requestCode==1 && resultCode==RESULT_OK){
			editTextCliente.setText(data.getStringExtra("ragioneSociale"));
			idCliente=data.getIntExtra("idCliente",0);
			postSelezioneCliente();
		
		}
		// A new destination only sets text and id; sites and the note icon are not reloaded here.
		if(requestCode==2 && resultCode==RESULT_OK){
			editTextClienteDestinazione.setText(data.getStringExtra("ragioneSociale"));
			idClienteDest=data.getIntExtra("idCliente",0);
		
		}
	}
	
	/**
	 * Inserts a new report or updates the existing one, depending on idRapportino. The view
	 * argument is not read, so onCreate can call it with null.
	 */
	public void salva(View v) {
		if (idRapportino == 0) {	//rapportino nuovo
			
			// With no customer only a toast appears, and nothing is saved or opened.
			if(idCliente==0){
				Toast.makeText(this, getString(R.string.seleziona_cliente), Toast.LENGTH_SHORT).show();
			}
			else{
				
				ContentValues valori=new ContentValues();
				DatabaseHandler db = null;
				valori.put("idAnagrafica",idCliente);
				// Several columns take the text "null" when no id is chosen, as throughout this
				// method.
				if(idClienteDest!=0)
					valori.put("idAnagraficaDest",idClienteDest);
				else valori.put("idAnagraficaDest","null");
				valori.put("descrizione", labelDescDialog.getText().toString());
				valori.put("DataRapportino", data.getValue());
				valori.put("idOperatoreRapportino", operatoreSelezionato);
				valori.put("idPartitario", partitarioSelezionato);
				// Without a chosen deposit it tries the company's default deposit, then the
				// company deposit with the highest id. If neither exists, no idDeposito is put.
				if(depositoSelezionato!=0)
					valori.put("idDeposito", depositoSelezionato);
				else {
					// try-with-resources closes this handler even if a lookup throws.
					try (DatabaseHandler dbDefaultDeposito = new DatabaseHandler(this
							.getApplicationContext())) {
						ContentValues valoriDeposito = dbDefaultDeposito
								.getRecord("SELECT Depositi.idDeposito from Depositi INNER JOIN Ditte ON Ditte.idDitta = Depositi.idDitta and Depositi.idDeposito = Ditte.idDeposito WHERE Depositi.idDitta ="
										+ Sessione.getIdDitta());
						if (valoriDeposito != null && valoriDeposito.get("idDeposito") != null) {
							valori.put("idDeposito",
									valoriDeposito.getAsInteger("idDeposito"));
						} else {
							ContentValues valoriDitta = dbDefaultDeposito.getRecord("SELECT idDeposito FROM Depositi WHERE idDitta = "
									+ Sessione.getIdDitta() + " ORDER BY idDeposito DESC");
							if(valoriDitta!=null && valoriDitta.get("idDeposito")!=null){
								valori.put("idDeposito", valoriDitta.getAsInteger("idDeposito"));
							}
						}
					}
					
				}
		
				if (daSincronizzare == 0)
				{
					valori.put("daSincronizzare", 0);
				}
				else
				{
					valori.put("daSincronizzare", 1);
				}
				
				// With "presso cliente" the travel, vehicle and site columns come from the form;
				// without it they are stored as zeros or "null".
				if(checkBoxPressoCliente.isChecked()==true) {			// controllo se è stata cliccata la checkbox del "presso cliente"
					
					valori.put("PressoCliente", 1);							// è stata cliccata -> PressoCliente = 1
					
					// The distance text must parse as a number; an empty field stores 0.0.
					double distanza=0.0;	
					if(!editDistanza.getText().toString().equals("")){
						distanza=Double.parseDouble(editDistanza.getText().toString());			// inserisco la distanza
					}
					
					// Travel hours are computed from the hours and minutes fields, but only when
					// the combined travel field is non-empty. The same value goes into oreViaggio
					// and oreViaggioTestata.
					double oreViaggio=0.0;
					if(!editOreViaggio.getText().toString().equals("")){
						oreViaggio=Utility.trasformaInDecimale(editTextOre.getText().toString().replace("h", ""), editTextMinuti.getText().toString().replace("m",""));
					}
					
					
					valori.put("distanza", distanza);
					valori.put("oreViaggio",oreViaggio);
					valori.put("oreViaggioTestata",oreViaggio);
					if(veicoloSelezionato!=0){
						valori.put("idVeicolo", veicoloSelezionato);
					}else valori.put("idVeicolo", "null");
					if(sedePartenzaSelezionata!=0){
						valori.put("idSedePartenza", sedePartenzaSelezionata);
					}
					else valori.put("idSedePartenza","null");
					// With a destination customer the chosen site is stored as idSedeDest and
					// idSediOperative is "null"; without one it goes to idSediOperative.
					if(idClienteDest!=0){   // se ho selezionato un cliente DEST
						if(sedeSelezionata!=0){
							valori.put("idSediOperative", "null");
							valori.put("idSedeDest",sedeSelezionata);
						}
						else {
							valori.put("idSediOperative","null");
							valori.put("idSedeDest","null");
						}
					}// nessun cliente dest
					else{	
						if(sedeSelezionata!=0){
							valori.put("idSediOperative", sedeSelezionata);
							valori.put("idSedeDest","null");
						}
						else {
							valori.put("idSediOperative","null");
							valori.put("idSedeDest","null");
						}
					}
					
					
							// Extra columns apply only to reports started from an activity; the
							// activity row must exist, because its fields are read when free text
							// is on.
							if (idAttivitaPartenza != 0){
								DatabaseHandler dbAtt = new DatabaseHandler(this);
								ContentValues valoriAtt = null;
								valoriAtt = dbAtt.getRecord("SELECT * FROM Attivita Where idAttivita = " + idAttivitaPartenza);
								dbAtt.close();
								// For "altra sede" with a site list choice, the owner recorded by
								// selezionaSede or the prefill overrides idAnagraficaDest.
								if (checkAltraSede.isChecked() && checkTestuale.isChecked() == false){
									
									valori.put("idAnagraficaDest", idAnagraficaDest);
									valori.put("idSedeDest", sedeSelezionata);
								}
								
								valori.put("nonFatturare", rappNonFatturabile);
								// Free text copies the activity's destination address into the
								// *Testuale columns and composes sedeDestTestuale the same way as
								// the prefill.
								if(checkTestuale.isChecked()){
									valori.put("sedeTestuale",1);
									
									valori.put("denominazioneDest" ,valoriAtt.getAsString("denominazioneDest"));
									valori.put("indirizzoDestTestuale", valoriAtt.getAsString("indirizzoDest"));
									valori.put("localitaDestTestuale",valoriAtt.getAsString("localitaDest"));
									valori.put("capDestTestuale", valoriAtt.getAsString("capDest"));
									valori.put("provinciaDestTestuale",valoriAtt.getAsString("provinciaDest"));
									valori.put("nazioneDestTestuale", valoriAtt.getAsString("nazioneDest"));
									valori.put("sedeDestTestuale", valoriAtt.getAsString("denominazioneDest")+", "+valoriAtt.getAsString("indirizzoDest")+" "+valoriAtt.getAsString("localitaDest")+", "+valoriAtt.getAsString("capDest")+"("+valoriAtt.getAsString("provinciaDest")+") "+valoriAtt.getAsString("nazioneDest"));
									// If the activity has no denominazioneDest, the typed free
									// text is used as denominazione.
									if(valoriAtt.getAsString("denominazioneDest") == null || valoriAtt.getAsString("denominazioneDest").equals("")) valori.put("denominazioneDest",editTestuale.getText().toString());
									
								}
							}
							if(checkAndataRitorno.isChecked()){
								valori.put("tempAndataRitorno", 1);
							}else
								valori.put("tempAndataRitorno", 0);
							
				}else{	//checkBoxPressoCliente non spuntata
					// Not at the customer: site columns "null" and travel values 0, while free
					// text still stores denominazioneDest from the field.
					valori.put("PressoCliente",0);				
					if(veicoloSelezionato!=0)
						valori.put("idVeicolo", veicoloSelezionato);
					valori.put("idVeicolo", "null");
					valori.put("idSedePartenza","null");
					valori.put("idSediOperative","null");
					valori.put("idSedeDest","null");
					valori.put("distanza", 0);
					valori.put("oreViaggio",0);
					valori.put("oreViaggioTestata",0);
					if (checkTestuale.isChecked())
					{
						valori.put("sedeTestuale",1);
						valori.put("denominazioneDest", editTestuale.getText().toString());
					}
							
						
				}
				// Note text is trimmed before saving.
				valori.put("Note",editTextNote.getText().toString().trim());
				
				if (idAttivitaPartenza != 0)
				{
					valori.put("idAttivitaPartenza",idAttivitaPartenza);
				}
				else
				{
					valori.put("idAttivitaPartenza","null");
				}
				
				// When the company's defaultInvioMailRapportiniApp is 1, looks up the address in
				// this order: site MailRapportini, site Mail, customer EmailRapportino, customer
				// Mail.
				try
				{
					db = new DatabaseHandler(this);
					ContentValues recImpo = db.getRecord("select defaultInvioMailRapportiniApp from Ditte where idDitta = "+Sessione.getIdDitta());
					if (recImpo != null)
					{
						if (recImpo.get("defaultInvioMailRapportiniApp") != null && !recImpo.getAsString("defaultInvioMailRapportiniApp").equals("null") && recImpo.getAsInteger("defaultInvioMailRapportiniApp") == 1)
						{
							// Each candidate is skipped when it is null, the text "null" or empty.
							String mailCliente = null;
							
							if (sedeSelezionata != 0)
							{
								ContentValues recSede = db.getRecord("select Mail, MailRapportini from SediOperative where idSedeOperativa = " + sedeSelezionata);
								if (recSede.get("MailRapportini") != null && !recSede.getAsString("MailRapportini").equals("null") && !recSede.getAsString("MailRapportini").equals(""))
								{
									mailCliente = recSede.getAsString("MailRapportini");
								}
								if (mailCliente == null)
								{
									if (recSede.get("Mail") != null && !recSede.getAsString("Mail").equals("null") && !recSede.getAsString("Mail").equals(""))  
									{
										mailCliente = recSede.getAsString("Mail");
									}
								}
							}
							
							// The customer record is tried only if the site gave no address or no
							// site is selected.
							if (mailCliente == null)
							{
								ContentValues recCliente = db.getRecord("select Mail, EmailRapportino from Anagrafica where idAnagrafica = " + idCliente);
								if (recCliente != null)
								{
									if (recCliente.get("EmailRapportino") != null && !recCliente.getAsString("EmailRapportino").equals("null") && !recCliente.getAsString("EmailRapportino").equals(""))
									{
										mailCliente = recCliente.getAsString("EmailRapportino");
									}
									if (mailCliente == null)
									{
										if (recCliente.get("Mail") != null && !recCliente.getAsString("Mail").equals("null") && !recCliente.getAsString("Mail").equals(""))
										{
											mailCliente = recCliente.getAsString("Mail");
										}
									}
								}
							}
								
							if (mailCliente != null)
							{
								valori.put("mailRapportino", mailCliente);
							}
							
							// inviaMailCliente is set even when no address was found, and any
							// exception in this block drops only the mail columns, not the save.
							valori.put("inviaMailCliente", 1);
						}
					}
				}
				catch (Exception ex)
				{
					
				}
				finally
				{
					if (db != null)
					{
						db.close();
					}
				}
				db = new DatabaseHandler(this);
				
				idRapportino=db.inserisciRapportino(valori); 	// memorizzo il rapportino e in questa fase "idRapportino" viene valorizzato
				
				// The operator's default expense type, its Lavoro flag and the cost of the default
				// hour classification feed the automatic lines below.
				ContentValues recOperatore = db.getRecord("select Contatti.*,TipologiaSpese.Lavoro from Contatti left join TipologiaSpese on Contatti.idTipologiaDefault=TipologiaSpese.idTipologiaSpesa where idContatto="+operatoreSelezionato);
				int idTipologiaDefault=0;
				boolean lavoro = false;
				double costoOrario=0.0;
				if(recOperatore!=null){
					if(recOperatore.getAsString("idTipologiaDefault")!=null && !recOperatore.getAsString("idTipologiaDefault").equals("null")){
						idTipologiaDefault=recOperatore.getAsInteger("idTipologiaDefault");
					}
					if (recOperatore.get("Lavoro") != null)
						lavoro = recOperatore.getAsBoolean("Lavoro");
					
					// costoOrario stays 0.0 without a default-hour cost row for this operator and
					// company.
					ContentValues costoClassOre=db.getRecord("select * from assContattiCostiClassificazioneOre inner join ClassificazioneOre on assContattiCostiClassificazioneOre.idClassificazioneOre=ClassificazioneOre.idClassificazioneOre where assContattiCostiClassificazioneOre.idDitta="+Sessione.getIdDitta()+" and ClassificazioneOre.orarioDefault=1 and assContattiCostiClassificazioneOre.idContatto="+operatoreSelezionato);
					if(costoClassOre!=null){
						costoOrario=costoClassOre.getAsDouble("costo");
					}
				}
				db.close();
			
				
				// The detail branch ends in VistaRapportinoActivity; the other branch depends on
				// the starting activity and maintenance mode.
				if (dettagliDaAttivita!=null && dettagliDaAttivita.size()>0)
				/* quando sono qui sto creando un rapportino nuovo E sono in una realizzazione di commessa
				 ossia ho già inserito tot attività che voglio che rientrino nel rapportino*/
				{
					DatabaseHandler db2 = new DatabaseHandler(this);
					String query2="";
					RapportiniDettaglio rapDett = new RapportiniDettaglio();
					
					// Despite its name, "ore" carries the distance text, passed to
					// inserisciRigheAutomatiche together with the travel hours.
					Double ore=0.0;
					if(!editDistanza.getText().toString().equals("")){
						ore=Double.parseDouble(editDistanza.getText().toString());
					}
					
					Double oreViaggio=0.0;
					if(!editOreViaggio.getText().toString().equals("")){
						// Here travel hours are always doubled, whereas the activity-only branch
						// doubles them only with the round-trip check.
						oreViaggio=Utility.trasformaInDecimale(editTextOre.getText().toString().replace("h", ""), editTextMinuti.getText().toString().replace("m","")) * 2;
					}
					
					if(idAttivitaPartenza != 0){
						// Automatic lines are made first for the starting activity with row id 0,
						// then for each detail row that has an activity, with the next free id.
						rapDett.inserisciRigheAutomatiche(db2, idAttivitaPartenza, idRapportino, costoOrario,0, ore, oreViaggio, false);
						
						for(int i=0;i<dettagliDaAttivita.size();i++){
							if(dettagliDaAttivita.get(i).get("idAttivita")!=null){
								int idRapDett = db2.getProssimoId(new RapportiniDettaglio());
								
								// One specific app-settings value passes false as the last flag;
								// every other value passes true.
								if (Sessione.getAppSettingsDitta().equals("Ferruzzi")) {
									rapDett.inserisciRigheAutomatiche(db2, dettagliDaAttivita.get(i).getAsInteger("idAttivita"), idRapportino, costoOrario,idRapDett, ore, oreViaggio, false);
								} else {
									rapDett.inserisciRigheAutomatiche(db2, dettagliDaAttivita.get(i).getAsInteger("idAttivita"), idRapportino, costoOrario,idRapDett, ore, oreViaggio, true);
								}
							}
						}
					}	
					
					// Lines without a product fall back to the descriptive work type and the
					// default-hour unit; either stays 0 if not configured.
					int idTipologiaDescrittiva=0;
					query2="Select * from TipologiaSpese where Descrittivo=1 and lavoro=1";
					ContentValues values=db2.getRecord(query2);
					if(values!=null){
						 idTipologiaDescrittiva=values.getAsInteger("idTipologiaSpesa");
					}
					int idUdmDefault=0;
					query2="Select * from UnitaMisura where defaultOre=1";
					values=db2.getRecord(query2);
					if(values!=null){
						 idUdmDefault = values.getAsInteger("idUDM");
					}
					
					// Collects product ids of detail lines for the delete step after the loop.
					ArrayList<String> listaIdProdotto =new ArrayList<String>();
					
					
					// When Utility.azzeraQtaSuAttivitaFiglie returns true, no detail lines are
					// inserted and start/stop rows are not linked here.
					if (!Utility.azzeraQtaSuAttivitaFiglie(idAttivitaPartenza, NuovoRapportinoActivity.this))
					{
					
						for (int i=0;i<dettagliDaAttivita.size();i++) 
						
						{
							ContentValues valoriRigaDettaglio=dettagliDaAttivita.get(i);
							ContentValues valoriDaInserire = new ContentValues();
							valoriDaInserire.put("idRapportinoDettaglio",db.getProssimoId(new RapportiniDettaglio()));
							valoriDaInserire.put("idRapportino",idRapportino);
							valoriDaInserire.put("idOrdinePreventivo",valoriRigaDettaglio.getAsInteger("idOrdinePreventivo"));
							valoriDaInserire.put("idOrdinePreventivoDettaglio",valoriRigaDettaglio.getAsInteger("idOrdinePreventivoDettaglio"));
							valoriDaInserire.put("idAttivita",valoriRigaDettaglio.getAsInteger("idAttivita"));
							valoriDaInserire.put("idAnagrafica",valoriRigaDettaglio.getAsInteger("idAnagrafica"));
							ArrayList<ContentValues> startStopAtt = new ArrayList<ContentValues>();
							// Links each unassigned StartStop of the row's activity to this report
							// and reads its total minutes through calcolaDurataStartStop.
							startStopAtt.addAll(db2.eseguiQuery("select * from StartStop where idAttivita = "+valoriRigaDettaglio.getAsInteger("idAttivita")+" and idRapportino is null", null));
							int oreTempo = 0;
							if (startStopAtt.size() > 0) {
								for (int j=0;j<startStopAtt.size();j++) {
									db2.getReadableDatabase().execSQL("Update StartStop set idRapportino="+idRapportino+" where idStartStop = "+startStopAtt.get(j).getAsInteger("idStartStop"));
									oreTempo = Utility.calcolaDurataStartStop(valoriRigaDettaglio.getAsInteger("idAttivita"),NuovoRapportinoActivity.this, 0, 0);
								}
								
								
							}
							
							// Quantity precedence: Ore_effettive, then start/stop minutes, then
							// the row's Ore.
							if(valoriRigaDettaglio.containsKey("Ore_effettive"))
							{
								valoriDaInserire.put("Quantita",valoriRigaDettaglio.getAsDouble("Ore_effettive"));
							}
							else
								
							{ 
								// Minutes to hours: 45 gives arrotonda(0.75, 2) = 0.75; 135 gives
								// 2 + arrotonda(15/60, 2) = 2.25.
								if (oreTempo != 0){
									if (oreTempo < 60){
										valoriDaInserire.put("Quantita", Utility.arrotonda((double)oreTempo / 60, 2));
									}else{
										int ore2 = oreTempo / 60;
										int minuti = oreTempo % 60;
										double oreMinuti = ore2 + Utility.arrotonda((double)minuti / 60, 2);
										valoriDaInserire.put("Quantita", oreMinuti);
									}
									
								}else
									valoriDaInserire.put("Quantita",valoriRigaDettaglio.getAsDouble("Ore"));
					
							}
							// The title is trimmed and cut to 255 characters; the row must have a
							// Descrizione.
							String titolo=valoriRigaDettaglio.getAsString("Descrizione").trim();
							if(titolo.length()>255) titolo=titolo.substring(0,255);
							int idTipologiaMateriale=idTipologiaDefault;
							int idUdm=idUdmDefault;
							
							// Product lines take title, unit and expense type from the product,
							// then price it against the price list found for the row's order and
							// customer.
							if(valoriRigaDettaglio.get("idProdotto")!=null && valoriRigaDettaglio.getAsInteger("idProdotto")!=0){
								valoriDaInserire.put("idProdotto", valoriRigaDettaglio.getAsInteger("idProdotto"));
								listaIdProdotto.add(""+valoriRigaDettaglio.getAsInteger("idProdotto"));
								query2="Select Prodotti.*,TipologiaSpese.Lavoro from Prodotti left join TipologiaSpese on Prodotti.idTipologiaSpesa=TipologiaSpese.idTipologiaSpesa where idProdotto="+valoriRigaDettaglio.getAsInteger("idProdotto");
								ContentValues valoriProdotto=db2.getRecord(query2);
								boolean lavoroProdotto = false;
								if(valoriProdotto!=null){
									 titolo=valoriProdotto.getAsString("CodiceProdotto")+" - "+valoriProdotto.getAsString("Prodotto");
									idUdm=valoriProdotto.getAsInteger("idUDM");
									if(valoriProdotto.get("idTipologiaSpesa")!=null){
										idTipologiaMateriale=valoriProdotto.getAsInteger("idTipologiaSpesa");
									}
									
									if (valoriProdotto.get("Lavoro") != null)
										lavoroProdotto = valoriProdotto.getAsBoolean("Lavoro");
								}
								// The row must carry idOrdinePreventivo, because it is unboxed
								// here.
								int idOrdine = valoriRigaDettaglio.getAsInteger("idOrdinePreventivo");
								ListinoTestata listinoTest=new ListinoTestata();
								int idListino = listinoTest.trovaIdListino(db2, idOrdine, idCliente,idAttivitaPartenza);
								ContentValues valoriVerificaListinoAttivita = db2.getRecord("select * from ListinoTestata where idListino="+idListino);
								// If the list found belongs to this same order but has no
								// ListinoCorpo row for the product's code, the generic list (order
								// 0) is looked up instead.
								if (valoriVerificaListinoAttivita != null && valoriVerificaListinoAttivita.get("idOrdinePreventivo") != null)
								{
									int idOrd1 = valoriRigaDettaglio.getAsInteger("idOrdinePreventivo");
									int idOrdTest = valoriVerificaListinoAttivita.getAsInteger("idOrdinePreventivo");
									
									// se il listino della commessa non contiene il prodotto uso il listino generico
									if (idOrd1 == idOrdTest && db2.getRecord("Select * from ListinoCorpo where idListino = "+valoriVerificaListinoAttivita.getAsInteger("idListino")+" and CodiceProdotto=(select CodiceProdotto from Prodotti where idProdotto=" + valoriRigaDettaglio.getAsInteger("idProdotto") + ")") == null)
									{
										idListino = listinoTest.trovaIdListino(db2, 0, idCliente,idAttivitaPartenza);
									}
								}
								
								
								double prezzoVendita=0.0;
								try{
									// The order line's unit price is used only when the product is
									// not on a contract list; any exception resets it to 0.
									if (!listinoTest.isProdottoListinoContratto(db2, idListino, valoriRigaDettaglio.getAsInteger("idProdotto"), valoriRigaDettaglio.getAsInteger("idOrdinePreventivo"), idAttivitaPartenza)) {
										ContentValues recPrezzo = db2.getRecord("select * from OrdiniPreventiviDettaglio where idProdotto="+valoriRigaDettaglio.getAsInteger("idProdotto")+" and idOrdinePreventivoDettaglio="+valoriRigaDettaglio.getAsInteger("idOrdinePreventivoDettaglio"));
										if(recPrezzo!=null && recPrezzo.get("PrezzoVenditaUnitario")!=null){
											prezzoVendita=recPrezzo.getAsDouble("PrezzoVenditaUnitario");
										}
									}
								}catch(Exception ex){
									prezzoVendita=0.0;
								}
								
								HashMap<String, String> mapOut = listinoTest.trovaValoriListino(db2, idCliente, valoriRigaDettaglio.getAsInteger("idProdotto"), idListino, depositoSelezionato, lavoroProdotto, costoOrario, operatoreSelezionato);
								   
								// Sale fallback is PREZZO minus SCONTO percent: 50 with 10 gives
								// 45. prezzoListino keeps the undiscounted PREZZO.
								double prezzoRegola = Double.parseDouble(mapOut.get("PREZZO"));
								double sconto = Double.parseDouble(mapOut.get("SCONTO"));
								if (sconto != 0) {
									prezzoRegola = prezzoRegola - (prezzoRegola * sconto / 100);
								}
								
								if (prezzoVendita==0) {
									prezzoVendita = prezzoRegola;
								}
								
								double costoRegola = Double.parseDouble(mapOut.get("COSTO"));
								double prezzoListino = Double.parseDouble(mapOut.get("PREZZO"));
								
								valoriDaInserire.put("prezzoVendita",prezzoVendita);
								valoriDaInserire.put("prezzoAcquisto",costoRegola);
								valoriDaInserire.put("prezzoListino", prezzoListino);
								valoriDaInserire.put("sconti",sconto);
								
							}else{
								// Lines without a product use the descriptive type, zero sale
								// price, and the operator's hourly cost as purchase price only
								// when the operator's default type is Lavoro.
								idTipologiaMateriale=idTipologiaDescrittiva;
								
								if (lavoro)
									valoriDaInserire.put("prezzoAcquisto", costoOrario);
								else valoriDaInserire.put("prezzoAcquisto",0);
								valoriDaInserire.put("prezzoVendita",0);
								valoriDaInserire.put("prezzoListino",0);
								valoriDaInserire.put("sconti",0);
							}
							
							valoriDaInserire.put("idTipologiaSpese", idTipologiaMateriale);
							valoriDaInserire.put("idUDM", idUdm);
							valoriDaInserire.put("Titolo", titolo);
							valoriDaInserire.put("Dettaglio", "");
							valoriDaInserire.put("rimborso",0);
							valoriDaInserire.put("noRigaInStampa", 0); // A questo punto forzo il noRigaInStampa a false
							valoriDaInserire.put("DataInserimento",Utility.dataOraToNumber(Calendar.getInstance()));
							valoriDaInserire.put("idOperatore", Sessione.getidContatto());
							
							db2.insert(rapDett, valoriDaInserire);
						}
						
						// Finally links any start/stop still unassigned for the starting activity
						// itself.
						ArrayList<ContentValues> startStopAtt = new ArrayList<ContentValues>();
						startStopAtt.addAll(db2.eseguiQuery("select * from StartStop where idAttivita = "+idAttivitaPartenza+" and idRapportino is null", null));
						if (startStopAtt.size() > 0) {
							for (int j=0;j<startStopAtt.size();j++) {
								db2.getReadableDatabase().execSQL("Update StartStop set idRapportino="+idRapportino+" where idStartStop = "+startStopAtt.get(j).getAsInteger("idStartStop"));
							}
						}
					
					}
					
						// Joins the product ids with commas, for example 12 and 40 become "12,40".
						String stringaProdotti = "";
						for (int i=0;i<listaIdProdotto.size();i++){
							if (i == 0){
								stringaProdotti = listaIdProdotto.get(i);
							}else{
								stringaProdotti += "," + listaIdProdotto.get(i);
							}
						}
						// Deletes this report's lines of the starting activity whose product
						// appears in the detail list.
						if (stringaProdotti != ""){
							db2.getReadableDatabase().execSQL("delete from RapportiniDettaglio where idRapportino=" + idRapportino + " and idAttivita=" + idAttivitaPartenza + " and idProdotto in (" + stringaProdotti + ")");
						}

					db2.close();
					
					// Material-list lines are added after the header and the other lines exist,
					// then the report view opens and this screen closes.
					gestisciRigheDaListaMateriale();
					
					Intent intent=new Intent(this,VistaRapportinoActivity.class);
					intent.putExtra("idRapportino", idRapportino);
					intent.putExtra("showAttivitaSoggetto", true);
					intent.putExtra("idAttivita",idAttivitaPartenza);
					intent.putExtra("andata_ritorno", checkAndataRitorno.isChecked());
					intent.putExtra("gestione_regole", true);
					intent.putExtra("dettagli", dettagliDaAttivita);
					startActivity(intent);
					finish();
					
					
				}else{	/// NON SONO IN REALIZZAZIONE DI COMMESSA
					
					
					// A report started from a single activity gets its automatic lines,
					// material-list lines, then the next screen depends on maintenance mode.
					if(idAttivitaPartenza!=0)
					{
						// rapportino nuovo creato partendo da un'attività
						DatabaseHandler db3 = new DatabaseHandler(this);
						RapportiniDettaglio rapDett = new RapportiniDettaglio();
						
						Double ore=0.0;
						if(!editDistanza.getText().toString().equals("")){
							ore=Double.parseDouble(editDistanza.getText().toString());
						}
						
						Double oreViaggio=0.0;
						// Travel hours are doubled only when round trip is checked.
						if(!editOreViaggio.getText().toString().equals("")){
							oreViaggio=Utility.trasformaInDecimale(editTextOre.getText().toString().replace("h", ""), editTextMinuti.getText().toString().replace("m",""));
							if(checkAndataRitorno.isChecked())
								oreViaggio = oreViaggio * 2;
						}
						
						// Passes row id 0 and false, as for the starting activity in the detail
						// branch.
						rapDett.inserisciRigheAutomatiche(db3, idAttivitaPartenza, idRapportino, costoOrario, 0, ore, oreViaggio, false);
						
						// Start/stop rows with negative idStartStop are linked here when the
						// activity has no order, or its order has no RegoleOrarieServiziTestate
						// row; otherwise they stay unlinked.
						ContentValues parametriAttivita = db3.getRecord("select coalesce(idOrdinePreventivo,0) as idOrdinePreventivo,idOrdinePreventivoDettaglio from Attivita where idAttivita = "+idAttivitaPartenza);
						if (parametriAttivita != null && parametriAttivita.get("idOrdinePreventivo") != null && parametriAttivita.getAsInteger("idOrdinePreventivo") != 0)
						{
							int idOrdPre = parametriAttivita.getAsInteger("idOrdinePreventivo");
							int idOrdDett = parametriAttivita.getAsInteger("idOrdinePreventivoDettaglio");
							
							ContentValues parametriRegole = db3.getRecord("select * from RegoleOrarieServiziTestate where idOrdinePreventivo = "+idOrdPre+" limit 1");
							if (parametriRegole == null || parametriRegole.size() <= 0)
							{
								db3.eseguiQuery("Update StartStop set idRapportino = "+idRapportino+" where idAttivita = "+idAttivitaPartenza+" and idRapportino is null and idStartStop < 0",null);
							}
						}
						else
						{
							db3.eseguiQuery("Update StartStop set idRapportino = "+idRapportino+" where idAttivita = "+idAttivitaPartenza+" and idRapportino is null and idStartStop < 0",null);
						}
						
						
						gestisciRigheDaListaMateriale();
						// Maintenance mode opens the single line for editing when the report has
						// at most one line, and the report view when it has more.
						if (Utility.isManutenzione(db3)) {
							// con più di una riga vado sulla vista, altrimenti sul dettaglio rapportino
							boolean primaRiga = false;
							int idRigaDaModificare = 0;
							// This query uses a bound parameter, while the other queries in this
							// screen build their SQL strings by concatenation.
							ArrayList<ContentValues> righeRapp = db3.eseguiQuery("select idRapportinoDettaglio from RapportiniDettaglio where idRapportino = ?", new String[]{Integer.toString(idRapportino)});
							for (ContentValues cv : righeRapp) {
								if (idRigaDaModificare <= 0) {
									idRigaDaModificare = cv.getAsInteger("idRapportinoDettaglio");
								} else {
									primaRiga = true;
									break;
								}
							}
							
							// primaRiga becomes true only on finding a second line, so it means
							// "more than one line".
							if (primaRiga) {
								Intent intent = new Intent(this, VistaRapportinoActivity.class);
								intent.putExtra("idRapportino", idRapportino);
								intent.putExtra("showAttivitaSoggetto", true);
								intent.putExtra("idSoggetto", idSoggettoPerAttivitaNuova);
								intent.putExtra("idAttivita", idAttivitaPartenza);
								intent.putExtra("andata_ritorno", checkAndataRitorno.isChecked());
								intent.putExtra("gestione_regole", true);
								intent.putExtra("dettagli", dettagliDaAttivita);
								startActivity(intent);							
							} else {
								Intent intent = new Intent(this, RapportinoDettaglioActivity.class);
								intent.putExtra("idRapportino", idRapportino);
								intent.putExtra("idSoggettoPerAttivitaNuova", idSoggettoPerAttivitaNuova);
								intent.putExtra("andata_ritorno", checkAndataRitorno.isChecked());
								intent.putExtra("idAttivita", idAttivitaPartenza);
								// The activity's order and order line ids are passed only when
								// nonzero.
								if(idAttivitaPartenza!=0){
									ContentValues rec = db3.getRecord("SELECT idOrdinePreventivo, idOrdinePreventivoDettaglio FROM Attivita where idAttivita = "+idAttivitaPartenza);			
									if(rec!=null){
										if((rec.getAsInteger("idOrdinePreventivo")!=null && rec.getAsInteger("idOrdinePreventivo")!=0)){		
											intent.putExtra("idCommessa", rec.getAsInteger("idOrdinePreventivo"));
										}
										if(rec.getAsInteger("idOrdinePreventivoDettaglio")!=null && rec.getAsInteger("idOrdinePreventivoDettaglio")!=0){
											intent.putExtra("idDettaglioCommessa", rec.getAsInteger("idOrdinePreventivoDettaglio"));
										}
									}
								}
								if (idRigaDaModificare != 0)
									intent.putExtra("idRapportinoDettaglio", idRigaDaModificare);

								startActivity(intent);
							}
							
						} else {
							
							Intent intent = new Intent(this, VistaRapportinoActivity.class);
							intent.putExtra("idRapportino", idRapportino);
							intent.putExtra("showAttivitaSoggetto", true);
							intent.putExtra("idSoggetto", idSoggettoPerAttivitaNuova);
							intent.putExtra("idAttivita",idAttivitaPartenza);
							intent.putExtra("andata_ritorno", checkAndataRitorno.isChecked());
							intent.putExtra("gestione_regole", true);
							intent.putExtra("dettagli", dettagliDaAttivita);
							startActivity(intent);
						}
						
						db3.close();
						finish();
					}
					else{
						// rapportino nuovo, non creato da un'attività
						
						gestisciRigheDaListaMateriale();
						// A report without an activity goes straight to the detail screen, and
						// this screen is not finished.
						Intent intent=new Intent(this,RapportinoDettaglioActivity.class);
						intent.putExtra("idRapportino", idRapportino);
						intent.putExtra("idAttivita",idAttivitaPartenza);
						intent.putExtra("idSoggettoPerAttivitaNuova",idSoggettoPerAttivitaNuova);
						intent.putExtra("andata_ritorno", checkAndataRitorno.isChecked());
						startActivity(intent);
						
						// Also starts the start/stop hour-rule handling for the new report, date
						// and customer.
						Utility.apriGestioneRegoleOrarieStartStop(idRapportino, idAttivitaPartenza, data.getValue(), idCliente, NuovoRapportinoActivity.this, null);

					}
				}
				
			}	 
		}
			else{		// MODIFICA di un rapportino già esistente
				// Update path: every header column is rewritten from the form, and the record is
				// selected by idRapportino.
				ContentValues rigaDaModificare=new ContentValues();
				DatabaseHandler db = new DatabaseHandler(this);
				rigaDaModificare.put("daSincronizzare",daSincronizzare);
				rigaDaModificare.put("idAnagrafica",idCliente);
				
				if(checkAndataRitorno.isChecked()){
					rigaDaModificare.put("tempAndataRitorno", 1);
				}else
					rigaDaModificare.put("tempAndataRitorno", 0);
				
				if(idClienteDest!=0)
					rigaDaModificare.put("idAnagraficaDest",idClienteDest);
				else rigaDaModificare.put("idAnagraficaDest","null");
				
				rigaDaModificare.put("DataRapportino",data.getValue());
				rigaDaModificare.put("idOperatoreRapportino",operatoreSelezionato);
				rigaDaModificare.put("idPartitario",partitarioSelezionato);
				// The deposit is written as is, including 0, unlike the insert path's fallback
				// lookup.
				rigaDaModificare.put("idDeposito",depositoSelezionato);
				
				if(checkBoxPressoCliente.isChecked()==true) {											// controllo se è stata cliccata la checkbox del "presso cliente"
					
					
					rigaDaModificare.put("PressoCliente", 1);							// è stata cliccata -> PressoCliente = 1
					
					double distanza=0.0;	
					if(!editDistanza.getText().toString().equals("")){
						distanza=Double.parseDouble(editDistanza.getText().toString());			// inserisco la distanza
					}
					
					double oreViaggio=0.0;	
					if(!editOreViaggio.getText().toString().equals("")){
						oreViaggio=Utility.trasformaInDecimale(editTextOre.getText().toString().replace("h", ""), editTextMinuti.getText().toString().replace("m",""));
					}
					
					
					rigaDaModificare.put("distanza", distanza);
					
					rigaDaModificare.put("oreViaggio",oreViaggio);
					rigaDaModificare.put("oreViaggioTestata",oreViaggio);
					
					if(veicoloSelezionato!=0)
						rigaDaModificare.put("idVeicolo", veicoloSelezionato);
					else rigaDaModificare.put("idVeicolo", "null");
					if(sedePartenzaSelezionata!=0)
						rigaDaModificare.put("idSedePartenza", sedePartenzaSelezionata);
					else rigaDaModificare.put("idSedePartenza","null");
					if(idClienteDest!=0){
						
						if(sedeSelezionata!=0){
							rigaDaModificare.put("idSediOperative", "null");
							rigaDaModificare.put("idSedeDest",sedeSelezionata);
						}
						else 
						{
							rigaDaModificare.put("idSediOperative","null");
							rigaDaModificare.put("idSedeDest","null");
						}
					}
					else{
						
						if(sedeSelezionata!=0)
						{
							rigaDaModificare.put("idSediOperative", sedeSelezionata);
							rigaDaModificare.put("idSedeDest","null");
						}
						else 
						{
							rigaDaModificare.put("idSediOperative","null");
							rigaDaModificare.put("idSedeDest","null");
						}
					}
				}else{										
					// When not at the customer, vehicle and site columns become "null", but the
					// stored distance and travel hours are left unchanged.
					rigaDaModificare.put("PressoCliente",0);				// checkBoxPressoCliente non spuntata
					rigaDaModificare.put("idVeicolo", "null");
					
					rigaDaModificare.put("idSedePartenza","null");
					rigaDaModificare.put("idSediOperative","null");
					rigaDaModificare.put("idSedeDest","null");
					
				}
				
				rigaDaModificare.put("Note",editTextNote.getText().toString().trim());
				rigaDaModificare.put("DataModifica",Utility.dataOraToNumber(Calendar.getInstance()));
				rigaDaModificare.put("idDitta",Sessione.getIdDitta());
				rigaDaModificare.put("descrizione", labelDescDialog.getText().toString());
				// Sets DataModifica and idDitta on each update, then runs the hour-rule handling
				// before closing.
				ContentValues where=new ContentValues();
				where.put("idRapportino",idRapportino);
				db.update(new Rapportini(), rigaDaModificare, where);
				db.close();
				
				// Called with the same arguments as the insert path, using the current date field
				// value.
				Utility.apriGestioneRegoleOrarieStartStop(idRapportino, idAttivitaPartenza, data.getValue(), idCliente, this,null);
	
				finish();
			}
	}

	/**
	 * Closes the screen only after the user confirms; nothing is saved.
	 */
	public void annulla(View view){
		
		
		Utility.mostraConfermaDialog(this,getResources().getString(R.string.uscire_creazione_rapportino),getResources().getString(R.string.conferma_uscita_rapportino),getResources().getString(R.string.si),getResources().getString(R.string.no),
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int btn) {
	                switch(btn){
	                    case DialogInterface.BUTTON_POSITIVE:
	                    	finish();
	                        break;
	                    case DialogInterface.BUTTON_NEGATIVE:
	                        break;
	                }
	            }
	        });
		
	}
	
	/**
	 * Opens the notes for idCliente as it is, which may be 0.
	 */
	public void note(View v){
		Intent intent=new Intent(this,NoteActivity.class);
		intent.putExtra("idCliente", idCliente);
		startActivity(intent);
	}
	
	public void noteDest(View v){
		Intent intent=new Intent(this,NoteActivity.class);
		intent.putExtra("idCliente", idClienteDest);
		startActivity(intent);
	}
	
	/**
	 * Labels are built in list order, so the clicked position indexes arrayListOperatori directly;
	 * setting the text reloads vehicles through the watcher.
	 */
	public void selezionaOperatore(View v){
		final String[] operatori=new String[arrayListOperatori.size()];
		
		for(int i=0;i<arrayListOperatori.size();i++){
			ContentValues values=arrayListOperatori.get(i);
			operatori[i]=values.getAsString("Cognome")+" "+values.getAsString("Nome");
		}
		
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen id comes from the list, not from the label text.
				operatoreSelezionato=arrayListOperatori.get(which).getAsInteger("idContatto");
				spinnerOperatore.setText(operatori[which]);
				
			}
		};
		
		Utility.mostraSelezioneDialog(getString(R.string.Operatore), operatori, this, listener);
		
	}
	
	/**
	 * Labels read "RagioneSociale: SedeOperativa (Indirizzo Localita)" with "(Obsoleta)" added for
	 * obsolete sites, which appear only when editing an existing report.
	 */
	public void selezionaSede(View v){
		final String[] sedi=new String[arrayListSedi.size()];
		
		for(int i=0;i<arrayListSedi.size();i++){
			ContentValues values=arrayListSedi.get(i);
			String obsoleta = "";
			
			// Only an Obsoleta value of exactly 1 adds the marker.
			if (values.get("Obsoleta") != null && values.getAsInteger("Obsoleta") == 1){
				obsoleta = "(Obsoleta)";
			}
			
			if (!checkAltraSede.isChecked())
				 sedi[i]= values.getAsString("RagioneSociale") + ": " + values.getAsString("SedeOperativa") +" (" + values.getAsString("Indirizzo") +" "+ values.getAsString("Localita")+")"+obsoleta;
			else sedi[i] = values.getAsString("RagioneSociale") + ": " + values.getAsString("SedeOperativa") +" (" + values.getAsString("Indirizzo") +" "+ values.getAsString("Localita")+")"+obsoleta;
		}
		
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The label text change runs ricalcolaDistanza. With "altra sede", the site's
				// owner is remembered for salva as idAnagraficaDest.
				sedeSelezionata=arrayListSedi.get(which).getAsInteger("idSedeOperativa");
				spinnerSede.setText(sedi[which]);
				if(checkAltraSede.isChecked()){
					idAnagraficaDest = arrayListSedi.get(which).getAsInteger("idAnagrafica");
				}
				
			}
		};
		
		Utility.mostraSelezioneDialog(getString(R.string.sede_cliente), sedi, this, listener);
		
	}
	
	/**
	 * Plain picker over partitari; the position maps straight to arrayListPartitari.
	 */
	public void selezionaPartitario(View v){
		final String[] partitari=new String[arrayListPartitari.size()];
		
		for(int i=0;i<arrayListPartitari.size();i++){
			ContentValues values=arrayListPartitari.get(i);
			partitari[i]=values.getAsString("partitario");
		}
		
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				partitarioSelezionato=arrayListPartitari.get(which).getAsInteger("idPartitario");
				spinnerPartitario.setText(partitari[which]);
				
			}
		};
		
		Utility.mostraSelezioneDialog(getString(R.string.partitario), partitari, this, listener);
		
	}
	
	/**
	 * Plain picker over deposits. It can change depositoSelezionato even after
	 * impostaValoriModificati disabled the field, because this method does not check that.
	 */
	public void selezionaDeposito(View v){
		final String[] depositi=new String[arrayListDepositi.size()];
		
		for(int i=0;i<arrayListDepositi.size();i++){
			ContentValues values=arrayListDepositi.get(i);
			depositi[i]=values.getAsString("descrizione");
		}
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				depositoSelezionato=arrayListDepositi.get(which).getAsInteger("idDeposito");
				spinnerDepositi.setText(depositi[which]);
				
			}
		};
		
		Utility.mostraSelezioneDialog(getString(R.string.deposito), depositi, this, listener);
		
	}
	
	/**
	 * Each option shows its distance to the current destination site. Only index 0, when it is the
	 * previous activity's site with a route JSON, uses that route instead of Distanze.
	 */
	public void selezionaSedePartenza(View v){
		final String[] sediPartenza=new String[arrayListSediPartenza.size()];
		
		for(int i=0;i<arrayListSediPartenza.size();i++){
			ContentValues values=arrayListSediPartenza.get(i);
			String distanza = "";
			DatabaseHandler db2 = new DatabaseHandler(NuovoRapportinoActivity.this);
			// Tied to index 0 because onCreate puts the previous activity's site first; one
			// database handler is opened and closed per option.
			if(i == 0 && idAttivitaPartenza != 0 && idSedePartenzaAttPrec != 0 && idSedePartenzaAttPrec == values.getAsInteger("idSedeOperativa") && tempoTrasportoAutomatico.length() > 0){
				// distanza dal percorso calcolato automaticamente
				try {
					
					JSONObject jo = new JSONObject(tempoTrasportoAutomatico);
					JSONArray routes = jo.getJSONArray("routes");
					JSONObject obj_route = new JSONObject(routes.get(0).toString());
					JSONArray legs = obj_route.getJSONArray("legs");
					JSONObject obj_leg = new JSONObject(legs.get(0).toString());

					//RECUPERO DISTANZA
					JSONObject obj_distance = new JSONObject(obj_leg.getString("distance"));
					int distanceValue = obj_distance.getInt("value");
					
                    double kmDoubleAutoCalcolati = ((double)distanceValue) / 1000;
                    int kmRounded = (int) Math.rint(kmDoubleAutoCalcolati);
                    distanza = String.valueOf(kmRounded);
				} catch (Exception e) {
					e.getMessage();
				}
			}else{
				// Unlike ricalcolaDistanza, this query has no ordering, so with several rows any
				// one may be returned; a nonzero distanzaManuale still wins.
				ContentValues valoriDistanza= db2.getRecord("Select * from Distanze where idPartenza="+values.getAsInteger("idSedeOperativa")+" and idArrivo="+sedeSelezionata+" and tipoPartenza='S' and tipoArrivo='S'");
				if(valoriDistanza!=null){
					if(valoriDistanza.get("distanzaManuale")!=null && valoriDistanza.getAsInteger("distanzaManuale")!=0){
						distanza = valoriDistanza.getAsString("distanzaManuale");
					}else{
						if(valoriDistanza.get("distanza")!=null){
							distanza = valoriDistanza.getAsString("distanza");
						}
					}
				}
			}
			db2.close();
			

			// Example label: "RagioneSociale - SedeOperativa (Indirizzo Localita) - 13 km"; the km
			// part is left out when no distance is known.
			sediPartenza[i]=values.getAsString("RagioneSociale")+" - "+values.getAsString("SedeOperativa")+" ("+values.getAsString("Indirizzo")+" "+values.getAsString("Localita")+")";
			if(distanza.length() > 0){
				sediPartenza[i] += " - " + distanza+" km";
			}
		}
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sedePartenzaSelezionata=arrayListSediPartenza.get(which).getAsInteger("idSedeOperativa");
				spinnerSedePartenza.setText(arrayListSediPartenza.get(which).getAsString("RagioneSociale")+" - "+arrayListSediPartenza.get(which).getAsString("SedeOperativa"));
				
			}
		};
		
		Utility.mostraSelezioneDialog(getString(R.string.sede_partenza), sediPartenza, this, listener);
		
	}
	
	/**
	 * Picking a vehicle of a saved report also reprices its mileage-refund lines using the
	 * vehicle's tariff.
	 */
	public void selezionaVeicolo(View v){
		final String[] veicoli=new String[arrayListVeicoli.size()];
		
		for(int i=0;i<arrayListVeicoli.size();i++){
			ContentValues values=arrayListVeicoli.get(i);
			veicoli[i]=values.getAsString("nome");
		}
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				veicoloSelezionato=arrayListVeicoli.get(which).getAsInteger("idVeicolo");
				spinnerVeicoli.setText(veicoli[which]);
				// New reports have no lines yet, so only the selection changes.
				if(idRapportino != 0 ){
					DatabaseHandler dbDettRapp = new DatabaseHandler(NuovoRapportinoActivity.this);
					ArrayList<ContentValues> rapporDet = new ArrayList<ContentValues>();
					rapporDet.addAll(dbDettRapp.eseguiQuery("select * from RapportiniDettaglio inner join tipologiaSpese ON tipologiaSpese.idTipologiaSpesa = RapportiniDettaglio.idTipologiaSpese where idRapportino = " + idRapportino +" and tipologiaSpese.rimborsoKm = 1"));
					try{
						if (rapporDet.size() > 0)   // se trovo righe di rimborso km ricalcolo costo e prezzo con la tariffa del veicolo
						{
							for (int i=0;i<rapporDet.size();i++) {
								// Lines whose unit is the default-hour unit are skipped, so only
								// distance-type lines are repriced.
								if (rapporDet.get(i).containsKey("idUDM") && rapporDet.get(i).get("idUDM") != null) {
									ContentValues kilometri = dbDettRapp.getRecord("Select * from UnitaMisura where defaultOre=1 and idUDM=" + rapporDet.get(i).getAsInteger("idUDM"));
			        				if (kilometri != null)
			        				{
			        					continue;
			        				}
								}
								
		        				// Purchase price starts from the list COSTO and becomes the
		        				// vehicle's tariffa when the vehicle row exists. Sale price is the
		        				// list PREZZO; lines with product 0 are left unchanged.
		        				double prezzoAcquisto = 0.0;
		        				double prezzoVendita = 0.0;
		        				
		        				int modelloMaterialeLavoro = 0;
		        				ContentValues tipologia = dbDettRapp.getRecord("select * from TipologiaSpese where idTipologiaSpesa = " + rapporDet.get(i).getAsInteger("idTipologiaSpesa"));
		        				modelloMaterialeLavoro = tipologia.getAsInteger("Lavoro");
		        				
		        				boolean lavoro = modelloMaterialeLavoro == 1 ? true : false;
		        				
		        				int idProdotto = rapporDet.get(i).getAsInteger("idProdotto");
		        				int idOrdinePreventivo = rapporDet.get(i).getAsInteger("idOrdinePreventivo");
		        				if (idProdotto != 0){
		        					ListinoTestata listinoTest = new ListinoTestata();
	        						int idListino = listinoTest.trovaIdListino(dbDettRapp, idOrdinePreventivo, idCliente,idAttivitaPartenza);
	        						
	        						int idDeposito = 0;
	        						int idOperatore = 0;
									ContentValues valoriTestata = dbDettRapp.getRecord("Select idDeposito, idOperatoreRapportino from Rapportini where idRapportino="+idRapportino);
									if (valoriTestata != null)
									{
										try{
											idDeposito = valoriTestata.getAsInteger("idDeposito");
											try{
												idOperatore = valoriTestata.getAsInteger("idOperatoreRapportino");
											}catch(Exception e){
												idOperatore = 0;
											}
										}catch(Exception e){
											idDeposito = 0;
											idOperatore = 0;
										}
									}
	        						
	        						HashMap<String, String> mapOutBis = listinoTest.trovaValoriListino(dbDettRapp, idCliente, idProdotto, idListino, idDeposito, lavoro, 0.0, idOperatore);
	        						double prezzoRegola = Double.parseDouble(mapOutBis.get("COSTO"));
	        						prezzoAcquisto = prezzoRegola;
	        						
	        						// Reads the tariff of the vehicle just picked, by position in
	        						// arrayListVeicoli.
	        						ContentValues valoriDistanza= dbDettRapp.getRecord("Select * from Veicoli where idVeicolo="+arrayListVeicoli.get(which).getAsInteger("idVeicolo"));
	        						if(valoriDistanza!=null){
	        							prezzoAcquisto = valoriDistanza.getAsDouble("tariffa");
	        						}
	        						
	        						prezzoRegola = Double.parseDouble(mapOutBis.get("PREZZO"));
	        						prezzoVendita = prezzoRegola;
	        						
	        						// Prices are written into the SQL as quoted text. Any
	        						// exception stops the loop, and earlier updates stay in place.
	        						dbDettRapp.eseguiQuery("update RapportiniDettaglio set prezzoAcquisto = '" + prezzoAcquisto + "', prezzoVendita = '" + prezzoVendita + "' where idRapportinoDettaglio = " + rapporDet.get(i).getAsInteger("idRapportinoDettaglio"));
		        				}
								
							}
							
							
						}
					}catch(Exception ex){
						
					}
					dbDettRapp.close();
				}
			}
		};
		
		Utility.mostraSelezioneDialog(getString(R.string.veicolo), veicoli, this, listener);
	}
	
	/**
	 * Toggles the extra-data section between visible and gone.
	 */
	public void mostraAltriDati(View view) {
		LinearLayout linearAltriDati = (LinearLayout) findViewById(R.id.linearAltriDati);
		if (linearAltriDati.getVisibility() == View.VISIBLE) {
			linearAltriDati.setVisibility(View.GONE);
		} else {
			linearAltriDati.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * After confirmation, reprices the report's kilometre lines with the vehicle's tariff and sets
	 * their quantity, then updates travel-hour lines.
	 */
	public void aggiornaRigheViaggio(View v)
	{
		Utility.mostraConfermaDialog(NuovoRapportinoActivity.this, getString(R.string.aggiorna_righe_viaggio), getString(R.string.confermare_aggiornamento_righe_viaggio), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which== DialogInterface.BUTTON_POSITIVE) {
					// A distance is required, and the numeric text is later parsed and doubled.
					if (editDistanza.getText().toString().equals("")) {
						Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.selezionare_distanza), NuovoRapportinoActivity.this, "OK");
					} else {
						DatabaseHandler dbRigheViaggio = new DatabaseHandler(NuovoRapportinoActivity.this);
						// The kilometre unit is found by the CodiceUDM spellings Km, KM or km;
						// without one, the kilometre lines are skipped and the hour lines below
						// are still updated.
						ContentValues record = dbRigheViaggio.getRecord("Select * from UnitaMisura where CodiceUDM='Km' or CodiceUDM='KM' or CodiceUDM='km'");
						if (record != null) {
							int idUDMchilometri = record.getAsInteger("idUDM");
							
							ContentValues recVeicolo = dbRigheViaggio.getRecord("Select * from Veicoli where idVeicolo="+veicoloSelezionato);
							double tariffa=0.0;
							if(recVeicolo!=null){
								try{
		        					tariffa=recVeicolo.getAsDouble("tariffa");
		        				}catch(Exception ex){
		        					tariffa=0.0;
		        				}
							}
							// Only lines of the current report with the kilometre unit are
							// repriced.
							ArrayList<ContentValues> listaRigheViaggio = dbRigheViaggio.eseguiQuery("Select * from RapportiniDettaglio where idUDM="+idUDMchilometri+" and idRapportino="+idRapportino,null);
							for (int i = 0; i < listaRigheViaggio.size(); i++) {
								ContentValues rigaViaggio = listaRigheViaggio.get(i);
								int idOrdinePreventivo = rigaViaggio.getAsInteger("idOrdinePreventivo");
								
								int idProdotto = rigaViaggio.getAsInteger("idProdotto");
								
								ListinoTestata listinoTest = new ListinoTestata();
								int idListino = listinoTest.trovaIdListino(dbRigheViaggio, idOrdinePreventivo, idCliente,idAttivitaPartenza);
								
								HashMap<String, String> mapOut = listinoTest.trovaValoriListino(dbRigheViaggio, idCliente, idProdotto, idListino, 0, false, 0.0, operatoreSelezionato);
								String regola = mapOut.get("REGOLA");
								
								// The list price comes from the vehicle's tariff under the rule,
								// using the line's own prezzoVendita, and a nonzero SCONTO reduces
								// it by that percentage.
								double prezzoListino = Utility.calcolaPrezzoDaCostoConRegola(regola, tariffa, rigaViaggio.getAsDouble("prezzoVendita"));
								double prezzoRegola = prezzoListino;
								double sconto = 0.0;
								
								if (!mapOut.get("SCONTO").equals("0"))  
								{
									sconto = Double.parseDouble(mapOut.get("SCONTO"));
									prezzoRegola = prezzoListino - (prezzoListino * sconto / 100);
								}
				        				
				        		ContentValues valoriAggiorna = new ContentValues();
				        		valoriAggiorna.put("prezzoAcquisto", tariffa);
				        		valoriAggiorna.put("prezzoVendita", prezzoRegola);
				        		valoriAggiorna.put("prezzoListino", prezzoListino);
								valoriAggiorna.put("sconti", sconto);		
				        		// Quantity is the round-trip distance: 13 km stores 26.
				        		valoriAggiorna.put("Quantita", Double.parseDouble(editDistanza.getText().toString()) * 2);
				        				
								ContentValues valoriWhere = new ContentValues();
								valoriWhere.put("idRapportinoDettaglio", rigaViaggio.getAsInteger("idRapportinoDettaglio"));
								dbRigheViaggio.update(new RapportiniDettaglio(), valoriAggiorna, valoriWhere);
							}
							
							
						}
						
						// Travel hours from the two fields are doubled, and lines are touched only
						// when the result is positive.
						double oreImpostate = 0.0;
						if (!editOreViaggio.getText().toString().equals("")){
							oreImpostate = Utility.trasformaInDecimale(editTextOre.getText().toString().replace("h", ""), editTextMinuti.getText().toString().replace("m", "")) * 2;
						}
						
						if (oreImpostate > 0){
							ContentValues udmOre = dbRigheViaggio.getRecord("Select * from UnitaMisura where defaultOre=1");
							if (udmOre != null){
								// Lines using the default-hour unit whose expense type has
								// rimborsoKm set get the doubled hours as quantity.
								ArrayList<ContentValues> righeOre = dbRigheViaggio.eseguiQuery("Select RapportiniDettaglio.* from RapportiniDettaglio inner join TipologiaSpese on RapportiniDettaglio.idTipologiaSpese=TipologiaSpese.idTipologiaSpesa where RapportiniDettaglio.idUDM="+udmOre.getAsInteger("idUDM")+" and RapportiniDettaglio.idRapportino="+idRapportino+" and TipologiaSpese.rimborsoKm=1",null);
								for (int i = 0; i < righeOre.size(); i++){
									ContentValues rigaOra = righeOre.get(i);
									
									ContentValues valoriUpdateOre = new ContentValues();
									valoriUpdateOre.put("Quantita", oreImpostate);
									
									ContentValues valoriWhere = new ContentValues();
									valoriWhere.put("idRapportinoDettaglio", rigaOra.getAsInteger("idRapportinoDettaglio"));
									
									dbRigheViaggio.update(new RapportiniDettaglio(), valoriUpdateOre, valoriWhere);
								}
							}
						}
						
						
						
						dbRigheViaggio.close();
						
						Toast.makeText(NuovoRapportinoActivity.this, getString(R.string.salvataggio_eseguito), Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
	}

	/**
	 * Public setter for the description label; salva reads the label text into the descrizione
	 * column.
	 */
	public void inserisciDescrizioneRapportino(String desc) {
		
		labelDescDialog.setText(desc);
		
	}
	
	/**
	 * Splits "15;2.5|22;1" into product 15 with quantity 2.5 and product 22 with quantity 1,
	 * adding one line each to the current report. It must run after the header insert, because it
	 * uses idRapportino.
	 */
	public void gestisciRigheDaListaMateriale() {
		if(stringaDaListaMateriale!=null && !stringaDaListaMateriale.equals(""))
		{
			// Each segment must hold an integer id and a float quantity separated by ";", or
			// parsing throws.
			String[] membri=stringaDaListaMateriale.split("\\|");
			if(membri.length>0)
			{
				for(int i=0; i<membri.length; i++)
				{
					inserisciRigaDaListaMateriale(Integer.parseInt(membri[i].split(";")[0]),Float.parseFloat(membri[i].split(";")[1]),idRapportino,idAttivitaPartenza);
				}
				
			}
		}
	}
	
	private int _inserimentoRimborsoAutomatico() {
		return 0;
	}
	
}
