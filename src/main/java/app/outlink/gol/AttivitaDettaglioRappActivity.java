/*
 * Shows the child activities of one master activity, grouped under their subject hierarchy, and
 * lets the user select rows, choose an operator, attach services (products) with hours, and then
 * open NuovoRapportinoActivity with the chosen rows. onCreate loads the header, the operator list,
 * the service filter from the price list and any pending StartStop hours, then calls popolaLista,
 * which rebuilds the adapter from the database on each refresh. Saved services live in two maps
 * keyed by the service id as a string: salvaServizio fills them, _eliminaServizio empties them,
 * popolaLista reads them to tag rows, and _eseguiInserimento turns them into rows with distributed
 * hours. Hours travel as two views: editTextOre shows "Xh YYm", while textViewHiddenOre holds the
 * decimal-hours text that is actually parsed.
 */
package app.outlink.gol;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.adapters.BaseAdapterAttivitaDettaglioRapp;
import app.outlink.gol.records.ProdottiRecord;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Popup-style screen for building a grouped report from the children of one activity; every list
 * refresh goes through popolaLista and every hours total shown goes through
 * _refreshTestoOreSelezione.
 */
public class AttivitaDettaglioRappActivity extends GOLActivity {

	/**
	 * Master activity id from the "idAttivita" extra, 0 when missing; used as the idAttivitaMaster
	 * filter for the list and passed on to NuovoRapportinoActivity.
	 */
	private int idAttivita = 0;
	
	private EditText editCerca;
	private ListView lista = null;
	private TextView testoOreSelezionate = null;
	/**
	 * After a choice in the operator dialog this holds the contact's idContatto, not the list
	 * index; it stays 0 if the current user is not among the operators and nothing is picked.
	 */
	private int operatoreSelezionato = 0;
	private ArrayList<ContentValues> arrayListOperatori = null;

	private AutoCompleteTextView editTextServizio = null;
	private int idServizio = 0;
	/**
	 * Service id (as a string) to the rows that were selected when that service was saved; every
	 * key here is expected to have a matching entry in mappaServiziOre.
	 */
	private HashMap<String,ArrayList<ContentValues>> mappaServiziAttivita = null;
	/**
	 * Service id (as a string) to its ORE (decimal hours text), CODICE and DESCRIZIONE, written by
	 * salvaServizio.
	 */
	private HashMap<String,ContentValues> mappaServiziOre = null;
	/**
	 * Activity id (as a string) to effective hours; popolaLista copies a matching value into each
	 * row's Ore_effettive, and the map is handed out live by getMappaOreEffettiveAttivita.
	 */
	private HashMap<String, String> mappaOreEffettiveAttivita = null;
	private CheckBox chk_tutti_i_servizi = null;
	/**
	 * Starts empty; onCreate turns the price-list products into an SQL clause " and
	 * Prodotti.idProdotto in (...)". Staying empty means no price list was found, and then the
	 * "all services" checkbox is hidden.
	 */
	private String filtroServiziCommessa = "";
	
	private CheckBox check_attivita_chiuse = null;
	private boolean selezionaAttivitaChiuse = false;
	
	private EditText editTextOre = null;
	/**
	 * Hidden text with the decimal hours, for example "1.5", that is parsed when distributing
	 * hours and stored as a service's ORE; editTextOre only shows the formatted form.
	 */
	private TextView textViewHiddenOre = null;
	
	/**
	 * in _isStartStopFiglieAttivo viene memorizzato se una dei parametri è
	 * attivo. il valore viene calcolata tramite la funzione
	 * isStartStopFiglieAttivo
	 */
	private boolean _isStartStopFiglieAttivo=true;
	/**
	 * The controlla flags mean "not computed yet": the two getters below query Utility once and
	 * then return the cached value.
	 */
	private boolean controllaSeStartEStopFiglioAttivo=true;
	private boolean _azzeraQtaSuAttivitaFiglie = false;
	private boolean controllaAzzeraQtaSuAttivitaFiglie = true;
	
	/**
	 * Created lazily by getListaSelezionati, so it is null until the first call.
	 */
	private ArrayList<String> listaSelezionati= null; 
	
	@Override
	protected boolean isAnimazionePopup() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVisualizzazionePopup(100, 50);
		setContentView(R.layout.activity_attivita_dettaglio_rapp);
		
		mappaServiziAttivita = new HashMap<String, ArrayList<ContentValues>>();
		mappaServiziOre = new HashMap<String, ContentValues>();
		mappaOreEffettiveAttivita = new HashMap<String, String>();
				
		editCerca = (EditText)findViewById(R.id.editCerca);
		editTextOre = (EditText)findViewById(R.id.editTextOre);
		textViewHiddenOre = (TextView)findViewById(R.id.textViewHiddenOre);
		
		idAttivita = this.getIntent().getIntExtra("idAttivita", 0);		
		testoOreSelezionate = (TextView)findViewById(R.id.textViewTotaleOreSelezione);
		lista = (ListView)findViewById(R.id.listViewFigli);
		editTextServizio = (AutoCompleteTextView) this.findViewById(R.id.autoCompleteProdotto);
		chk_tutti_i_servizi = (CheckBox)this.findViewById(R.id.chk_tutti_i_servizi);
		// Toggling the checkbox rebuilds the service drop-down with or without the price-list
		// filter.
		chk_tutti_i_servizi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				_impostaFiltroServizi();
			}
		});
		
		final DatabaseHandler db = new DatabaseHandler(this);
		
		// Users limited to their own reports see only themselves as operator; others get every
		// operator contact of the current company.
		if (!Sessione.getTipoUtenza().isAbilitatoSoloSuoiRapp()) 
		{
			
			arrayListOperatori = db.eseguiQuery("select DISTINCT contatti.* from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta="+ Sessione.getIdDitta()+ " and contatti.Operatore=1", null);
		} 
		else 
		{
			arrayListOperatori = db.eseguiQuery("select DISTINCT contatti.* from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta="+ Sessione.getIdDitta()+ " and contatti.Operatore=1 and contatti.idContatto="+ Sessione.getidContatto(), null);
		}
				
		final TextView spinnerOperatore = (TextView) findViewById(R.id.spinnerOperatori);
		// operatori is a parallel array: index i names the contact at index i of
		// arrayListOperatori, which is how the dialog choice is mapped back to an idContatto.
		final String[] operatori = new String[arrayListOperatori.size()];
		this.operatoreSelezionato = 0;
		for (int i = 0; i < arrayListOperatori.size(); i++) 
		{
			ContentValues valori = arrayListOperatori.get(i);
			operatori[i] = valori.getAsString("Nome") + " "+ valori.getAsString("Cognome");
			
			// Preselects the logged-in contact when they are in the list; otherwise the label
			// stays as in the layout.
			if (valori.getAsInteger("idContatto") == Sessione.getidContatto()) 
			{
				operatoreSelezionato = Sessione.getidContatto();
				spinnerOperatore.setText(operatori[i]);
			}
		}
		
		// Each keystroke in the search box reruns popolaLista with the full current text.
		editCerca.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				popolaLista(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
			
			@Override
			public void afterTextChanged(Editable arg0) { }
		});
		
		spinnerOperatore.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				Utility.mostraSelezioneDialog("", operatori,
						AttivitaDettaglioRappActivity.this,
						new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1) 
							{
								// The index is stored only briefly; the next lines replace it with
								// the contact's idContatto and update the label.
								operatoreSelezionato = arg1;
								ContentValues valori = arrayListOperatori.get(arg1);
								operatoreSelezionato = valori.getAsInteger("idContatto");
								spinnerOperatore.setText(operatori[arg1]);
							}
						});
			}
		});
		
		// Blocking descendant focus lets taps on a row reach the list's item-click listener
		// instead of being taken by child views.
		lista.setDescendantFocusability( ViewGroup.FOCUS_BLOCK_DESCENDANTS );
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				((BaseAdapterAttivitaDettaglioRapp)lista.getAdapter()).gestisciSelezione(arg2);
				_refreshTestoOreSelezione();
			}
		});
		
		// The context menu only gets entries for subject rows, see onCreateContextMenu.
		registerForContextMenu(lista);
		
		// Loads the master activity with its customer and site names for the header texts.
		ArrayList<ContentValues> dati = db.eseguiQuery("Select Attivita.*,Anagrafica.RagioneSociale,SediOperative.SedeOperativa from Attivita " +
				"left join Anagrafica on Attivita.idAnagrafica=Anagrafica.idAnagrafica " +
				"left join SediOperative on attivita.idSedeOperativa=SediOperative.idSedeOperativa " +
				" where idAttivita="+idAttivita, null);
		
		if(dati.size()>0)
		{
			TextView txt = (TextView)findViewById(R.id.textViewAttivita);
			txt.setText(dati.get(0).getAsString("Descrizione"));
			
			txt = (TextView)findViewById(R.id.textViewCliente);
			txt.setText(getString(R.string.cliente)+": "+dati.get(0).getAsString("RagioneSociale"));
			
			// The site line is shown only when idSedeOperativa is not null, not the text "null"
			// and not 0.
			if(dati.get(0).getAsString("idSedeOperativa")!=null && !dati.get(0).getAsString("idSedeOperativa").matches("null") && !(dati.get(0).getAsInteger("idSedeOperativa")==0))
			{
				txt = (TextView)findViewById(R.id.textViewSede);
				txt.setText(getString(R.string.presso)+" "+dati.get(0).getAsString("SedeOperativa"));
			}
		}
		
		//filtro sui servizi (prodotti) della commessa
		if(dati.size()>0)
		{	
			int idOrdinePreventivo = dati.get(0).getAsInteger("idOrdinePreventivo");
			
			//trova il listino
			ContentValues dati2 = db.getRecord("Select * from ListinoTestata where idAttivita=" +idAttivita );
			if(dati2==null)
				dati2 = db.getRecord("Select * from ListinoTestata where idOrdinePreventivo=" +idOrdinePreventivo );
			
			if(dati2!=null)
			{
				// Only non-stock products (magazzino 0 or null) in the price list count as
				// services for the filter.
				ArrayList<ContentValues> listaProdottiListino = db.eseguiQuery("SELECT Prodotti.idProdotto from " +
						  "ListinoCorpo " +
						  "INNER JOIN Prodotti On Prodotti.CodiceProdotto = ListinoCorpo.CodiceProdotto " +
						  "INNER JOIN TipoProdotto On Prodotti.idTipologia = TipoProdotto.idTipoProdotto " +
						  "WHERE (magazzino =0 or magazzino is NULL) " +
						  "AND ListinoCorpo.idListino="+dati2.getAsInteger("idListino"),null);
				
				for(int i=0;i<listaProdottiListino.size();i++)
				{
					int idProdotto = listaProdottiListino.get(i).getAsInteger("idProdotto");
					// Builds a comma list; for products 4 and 9 it becomes "4,9,", which is
					// trimmed below.
					filtroServiziCommessa+= (idProdotto+",");
				}
			}
		}
		
		db.close();
		
		if(!filtroServiziCommessa.equals(""))
		{
			// Drops the trailing comma and wraps the list, so "4,9," becomes " and
			// Prodotti.idProdotto in (4,9)".
			filtroServiziCommessa = filtroServiziCommessa.substring(0,  filtroServiziCommessa.length()-1);
			filtroServiziCommessa = " and Prodotti.idProdotto in ("+filtroServiziCommessa+")";
		}
		
		// Must run after filtroServiziCommessa is complete, since it decides both the checkbox
		// visibility and the query.
		_impostaFiltroServizi();
		
		check_attivita_chiuse = (CheckBox)findViewById(R.id.check_attivita_chiuse);
		this.selezionaAttivitaChiuse = this.getIntent().getBooleanExtra("selezionaAttivitaChiuse", false);
		// The checkbox is set before its listener is attached, so this initial state does not
		// trigger an extra reload.
		if(selezionaAttivitaChiuse)
			check_attivita_chiuse.setChecked(true);
		check_attivita_chiuse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				popolaLista("");//refresh
			}
		});
		
		popolaLista("");
		
		// A threshold of 0 plus showDropDown on touch shows the whole service list without typing.
		editTextServizio.setThreshold(0);
		
		editTextServizio.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				editTextServizio.showDropDown();
				// Returning false lets the normal touch handling (focus, cursor) continue after
				// the drop-down opens.
				return false;
			}
		});
		
		editTextServizio.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable arg0) 
			{
				String testo = editTextServizio.getText().toString();
				
				// Only clearing the text resets idServizio; editing the text to something else
				// keeps the last picked id.
				if(testo.equals(""))
					idServizio = 0;
			}
		});

		editTextServizio.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			/**
			 * evento di click sull' elemento scelto nella lista a tendina
			 */
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				ProdottiRecord r = (ProdottiRecord)arg0.getItemAtPosition(arg2);				
				// The chosen ProdottiRecord gives the service id; focus then moves to the hours
				// field as the next input.
				idServizio = r.getValori().getAsInteger("idProdotto");
				editTextOre.requestFocus();
			}
		});
		
		//ore
		
		final DatabaseHandler db2 = new DatabaseHandler(this);
		// Pending StartStop intervals of this activity: those not recorded as travel and not yet
		// attached to a report.
		ArrayList<ContentValues> dati3 = new ArrayList<ContentValues>();
		dati3.addAll(db.eseguiQuery("select * from StartStop where idAttivita = "+idAttivita+ " and idStartStop not in ("
				+ "select idStartStop from StartStopViaggi) and coalesce(idRapportino, 0) = 0", null));
		
		if(dati3.size()>0)
		{
			long millisecondi = 0;
			
			for(int i=0;i<dati3.size();i++)
			{
				long oraStart = 0;
				long oraStop = 0;
				
				// Manually corrected start and stop times take precedence over the recorded ones.
				if(dati3.get(i).get("oraStartMan")==null)
					oraStart = dati3.get(i).getAsLong("oraStart");
				else
					oraStart = dati3.get(i).getAsLong("oraStartMan");
				
				if(dati3.get(i).get("oraStopMan")==null)
					oraStop = dati3.get(i).getAsLong("oraStop");
				else
					oraStop = dati3.get(i).getAsLong("oraStopMan");
				
				Calendar dataOraI = Utility.numberToDataOraCalendar(oraStart);
				Calendar dataOraF = Utility.numberToDataOraCalendar(oraStop);
				
				// Sums the length of every interval in milliseconds.
				millisecondi+= (dataOraF.getTimeInMillis() - dataOraI.getTimeInMillis());
			}
					
			// For 5,400,000 ms: 90 minutes gives minuti 30 and ore 1, shown as "1h 30m"; 65
			// minutes gives "1h 05m"; exactly 2 hours gives "2h" with no minutes part.
			int minuti = (int)((millisecondi / (1000*60) % 60));
			int ore = (int)((millisecondi / (1000*60*60) % 24));
			String minuti_string = Integer.toString(minuti);
			if (minuti<10){minuti_string = "0"+minuti;}
			String oreString = Integer.toString(ore)+"h";
			if (minuti>0){oreString = oreString +" "+minuti_string+"m";}
					
			editTextOre.setText(oreString);
			// The hidden field keeps Utility.timeNumberToString of the same total, which the hours
			// dialog and the insertion code parse as decimal hours.
			textViewHiddenOre.setText(Utility.timeNumberToString(millisecondi));
		}
		
		// Tapping the hours field opens a dialog with separate hours and minutes fields, prefilled
		// from the hidden decimal value.
		editTextOre.setOnClickListener(v -> {

			View dialog = View.inflate(v.getContext(), R.layout.dialog_mod_ore_minuti,null);
			EditText editTextOre = dialog.findViewById(R.id.editTextOre);
			EditText editTextMinuti = dialog.findViewById(R.id.editTextMinuti);
			
			String oreTxt = textViewHiddenOre.getText().toString();
			
			// separa la parte intera delle ore dalla parte decimale (minuti)
			String[] oreSplit = null;
			// Accepts both '.' and ',' as decimal separator; "1.5" fills hours "1" and minutes
			// round(0.5*60)=30, and "1,25" fills 1 and 15.
			if (oreTxt.indexOf('.') > -1) {
				oreSplit = oreTxt.split("\\.");
			} else if (oreTxt.contains(",")) {
				oreSplit = oreTxt.split(",");
			}
			if (oreSplit != null) {
				try {
					int minuti = (int) Math.round(Double.parseDouble("0." + oreSplit[1]) * 60);
					editTextOre.setText(oreSplit[0]);
					editTextMinuti.setText(Integer.toString(minuti));
				} catch (Exception e) {}
			} else {
				// With no separator the whole text goes into hours and the minutes field stays
				// empty.
				editTextOre.setText(oreTxt);
			}
			
			AlertDialog.Builder finestra = new AlertDialog.Builder(v.getContext());
			finestra.setTitle(v.getContext().getString(R.string.ore_totali));
							
			finestra.setPositiveButton(v.getContext().getString(R.string.conferma),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Both fields empty resets the display to "0h" and the hidden value to "0".
					if (editTextOre.getText().toString().equals("") && editTextMinuti.getText().toString().equals("")) {
						AttivitaDettaglioRappActivity.this.editTextOre.setText("0h");
						AttivitaDettaglioRappActivity.this.textViewHiddenOre.setText("0");
					} else {
						// controllo ore
						String oreHiddenTxt = editTextOre.getText().toString();
						// Minutes without hours are treated as 0 hours plus those minutes.
						if (oreHiddenTxt.equals("")) oreHiddenTxt = "0";
						String oreTxt = oreHiddenTxt + "h";
						
						try {
							// controllo minuti
							if (!editTextMinuti.getText().toString().equals("")) {
								// Minutes become hundredths of an hour: 30 minutes gives
								// round(0.5*100)=50, and with 1 hour (100 + 50) / 100 = 1.5; 20
								// minutes gives 33, so 1 hour 20 minutes is stored as 1.33.
								long minutiArrotondati = Math.round((Double.parseDouble(editTextMinuti.getText().toString()) / 60) * 100);
								try {
									String oreDecimali = Double.toString((double) (Math.round(Double.parseDouble(oreHiddenTxt) * 100) + minutiArrotondati) / 100);
									if (oreDecimali.contains(".")) {
										// The hours typed by the user and the minutes, as a
										// fraction of an hour, are summed into the stored hours.
										oreHiddenTxt = oreDecimali;
									}
									// Minutes are shown padded to two digits; a value such as
									// "7.5" makes parseInt throw, and the catch then stores 0 as
									// the hidden hours.
									int min = Integer.parseInt(editTextMinuti.getText().toString());
									if (min > 0) {
										if (min < 10) {
											oreTxt += " 0" + min + "m";
										} else {
											oreTxt += " " + min + "m";
										}
									}
								} catch (Exception e) {
									oreHiddenTxt = "0";
								}
							}
							
						} catch (Exception e) {
							// Reached when the minutes text is not a number at all; the hidden
							// hours are then 0 while the display keeps the typed hours.
							oreHiddenTxt = "0";
						}
						
						// The qualified names update the activity's fields, because the dialog's
						// local EditTexts use the same names.
						AttivitaDettaglioRappActivity.this.editTextOre.setText(oreTxt);
						AttivitaDettaglioRappActivity.this.textViewHiddenOre.setText(oreHiddenTxt);
					}
				}});

			finestra.setNegativeButton(v.getContext().getString(R.string.annulla), null);

			finestra.setView(dialog);	
			
			AlertDialog dialog2 = finestra.create();
			dialog2.show();
			// Keeps the soft keyboard open for the dialog's number fields.
			dialog2.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		});
		
		db2.close();
		
		// When child activity quantities are zeroed, services cannot be picked;
		// inserisciRapportino then inserts without asking about a missing service.
		if (azzeraQtaSuAttivitaFiglie()) {
			editTextServizio.setVisibility(View.GONE);
			findViewById(R.id.txtServizioNonSelezionabile).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonSalvaServizio).setVisibility(View.INVISIBLE);
			chk_tutti_i_servizi.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the service drop-down for the current checkbox state and auto-selects the service
	 * when only one matches.
	 */
	private void _impostaFiltroServizi()
	{
		if(!filtroServiziCommessa.equals(""))
			chk_tutti_i_servizi.setVisibility(View.VISIBLE);
		else
			chk_tutti_i_servizi.setVisibility(View.GONE);
		
		DatabaseHandler db = new DatabaseHandler(this);
		ArrayList<ContentValues> records = null;
		
		// Checked means every active, searchable service of the company; unchecked adds the
		// price-list clause, which is empty when no price list exists.
		if(chk_tutti_i_servizi.isChecked())
			records = db.eseguiQuery("select Prodotti.idProdotto, Prodotti.CodiceProdotto, Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti " +
					" left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto " +
					"where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologia=1 and Prodotti.idDitta="+Sessione.getIdDitta()+" order by lower(Prodotti.Prodotto)", null);
		else
		{
			records = db.eseguiQuery("select Prodotti.idProdotto, Prodotti.CodiceProdotto, Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti " +
					" left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto " +
					"where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologia=1 and Prodotti.idDitta="+Sessione.getIdDitta()+filtroServiziCommessa+" order by lower(Prodotti.Prodotto)", null);			
		}
		
		db.close();
		
		// Each row is wrapped in a ProdottiRecord, whose toString is both the text shown in the
		// drop-down and the text put in the field.
		ProdottiRecord[] r = new ProdottiRecord[records.size()];
		
		for(int i=0;i<records.size();i++)
		{
			ContentValues valori = records.get(i);
			r[i] = new ProdottiRecord(valori);
		}
		
		// The adapter's getView inflates list_row when no view is recycled and writes the record's
		// text into android.R.id.text1.
		FilterWithSpaceAdapter<ProdottiRecord> auto = new FilterWithSpaceAdapter<ProdottiRecord>(
		        this, android.R.layout.simple_list_item_1, r){
		    @Override
		    public View getView(	int position,
		            View convertView,
		            android.view.ViewGroup parent
		    ) 
		    {
		        if (convertView == null) 
		        {
		            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            convertView = vi.inflate(R.layout.list_row, null);
		        }
		        
		        ProdottiRecord dato = this.getItem(position);
		        
		        if (dato != null) 
		        {
		            TextView tv1 = (TextView) convertView.findViewById(android.R.id.text1);
		            if (tv1 != null)
		                tv1.setText(dato.toString());
		        }
		         
		        return convertView;
		    }
		};
		
		editTextServizio.setAdapter(auto);
		
		// With exactly one candidate the service is preselected, so the user need not open the
		// drop-down.
		if(records.size()==1)
		{
			idServizio = records.get(0).getAsInteger("idProdotto");
			editTextServizio.setText(new ProdottiRecord(records.get(0)).toString());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Rebuilds the list: queries the child activities, applies the search words and the closed
	 * filter, orders them under the subject tree, hides empty subjects, marks rows due today, and
	 * installs a fresh adapter.
	 */
	private void popolaLista(String filtro) 
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		try
		{
			if (this.getCurrentFocus() != null && imm != null)
			{				
				// The keyboard is hidden only for an empty filter (initial load or refresh), so
				// typing in the search box keeps it open.
				if(filtro.equals(""))
				{
					imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
					imm.hideSoftInputFromInputMethod(this.getCurrentFocus().getWindowToken(), 0);
				}				
			}
		}
		catch (Exception e) 
		{
		}
			
		String queryFiltroChiuse = "";
		// Unless closed activities are requested, a row must be open, or closed with no reports
		// and an evasione date whose first eight characters match today's.
		if(!this.check_attivita_chiuse.isChecked())
		{
			Calendar oggi = Calendar.getInstance();
			String dataOggi = Utility.dataToNumber(oggi).toString().substring(0,8);
			queryFiltroChiuse = " and (coalesce(Attivita.Conclusa, 0) = 0 or (Attivita.Conclusa = 1 and (select count(*) from RapportiniDettaglio where RapportiniDettaglio.idAttivita=Attivita.idAttivita) = 0 and substr(Attivita.dataEvasione, 1, 8) = '"+ dataOggi +"')" +
			"" +  ")";
		}
		
		DatabaseHandler db = new DatabaseHandler(this);
		ArrayList<ContentValues> elenco = new ArrayList<ContentValues>();
		StringBuilder query = new StringBuilder();
		// The subqueries add per-row counts of reports and extra data (all, inserted with negative
		// ids, required but missing) and a 0/1 flag for attachments.
		query.append("Select attivita.*,ScadenziarioSoggetti.nome,ScadenziarioSoggetti.idTestuale, ScadenziarioSoggetti.nomeCompleto,");
		query.append("(select count(*) from RapportiniDettaglio where RapportiniDettaglio.idAttivita=Attivita.idAttivita) as numeroRapportini,");
		query.append("(select count(*) from DatiUlterioriAttivita where DatiUlterioriAttivita.idAttivita=Attivita.idAttivita) as datiUlteriori,");
		query.append("(select count(*) from DatiUlterioriAttivita where DatiUlterioriAttivita.idAttivita=Attivita.idAttivita and idDatoUlterioreAttivita<0) as datiUlterioriIns,");
		query.append("(select count(*) from DatiUlterioriAttivita where idAttivita=Attivita.idAttivita and obbligatorio=1 and nonApplicabile=0 and (valore='' or valore is null)) as datiUlterioriMancanti,");
		query.append(" case when exists (select * from FileAttivita where idAttivita = Attivita.idAttivita) then 1 else 0 end as presentiAllegati ");
		query.append(" from attivita ");
		query.append("left join ScadenziarioSoggetti on Attivita.idSoggetto=ScadenziarioSoggetti.idSoggetto");
		query.append(" where idAttivitaMaster="+this.idAttivita);
		
		if(!filtro.equals(""))
		{
			query.append(" and (");
			
			// Each space-separated word must match at least one of the four columns, and the words
			// are ANDed: "pump smith" needs both words to match somewhere.
			String[] filtri = filtro.split(" ");
			boolean primo = true;
			
			for(String f : filtri)
			{
				if(primo)
					primo = false;
				else
					query.append(" and ");
				
				// raddoppia gli apici per non spezzare la stringa SQL
				f = f.replace("'", "''");
				query.append("(Attivita.descrizione like '%"+f+"%' or ScadenziarioSoggetti.nome like '%"+f+"%' or ScadenziarioSoggetti.idTestuale like '%"+f+"%' or Attivita.codTicket like '%"+f+"%')");
			}
			
			query.append(")");
		}
		
		query.append(queryFiltroChiuse);
		
		ArrayList<ContentValues> tabella = db.eseguiQuery(query.toString(), null);
		
		for(int i=0;i<tabella.size();i++)
		{
			// Null subjects become 0 so the later getAsInteger(...).equals comparisons never unbox
			// null.
			if(tabella.get(i).get("idSoggetto")==null)
				tabella.get(i).put("idSoggetto", 0);
			
			if(mappaOreEffettiveAttivita.containsKey((tabella.get(i).getAsString("idAttivita"))))
				tabella.get(i).put("Ore_effettive", mappaOreEffettiveAttivita.get((tabella.get(i).getAsString("idAttivita"))));
			
			//sevizi selezionati associati all' attività
			_aggiungiServiziSelezionati(tabella.get(i));
		}
		
		// The master activity's own subject, the root of the tree; without one the list stays
		// flat.
		ArrayList<ContentValues> tabella2 = db.eseguiQuery("Select ScadenziarioSoggetti.idSoggetto,ScadenziarioSoggetti.idTestuale,ScadenziarioSoggetti.nome,(Select count(*) from FileSoggetti where idSoggetto=ScadenziarioSoggetti.idSoggetto) as numeroAllegati from attivita " +
				"inner join ScadenziarioSoggetti on attivita.idSoggetto=ScadenziarioSoggetti.idSoggetto where idAttivita="+idAttivita,null);
		
		if(tabella2.size()>0)
		{
			// Utility.getSoggettiPadre fills idSoggetti for the subject of each child activity
			// that has one, given the master subject.
			ArrayList<Integer> idSoggetti = new ArrayList<Integer>();
			//trova tutti i soggetti padre delle attività nella mia gerarchia
			int idSoggettoMaster = tabella2.get(0).getAsInteger("idSoggetto");
			for(ContentValues att : tabella)
			{
				if(att.get("idSoggetto")!=null && att.getAsInteger("idSoggetto")!=0)
				{
					Utility.getSoggettiPadre(idSoggetti, att.getAsInteger("idSoggetto"), idSoggettoMaster, db);
				}
			}
						
			ArrayList<ContentValues> tabella3 = new ArrayList<ContentValues>();
			if(idSoggetti.size()>0)
			{
				String idSoggetti2 = TextUtils.join(",", idSoggetti);
				
				//Trova le attività figlie
				_trovaFigli(tabella2.get(0), tabella3,0,db,null,idSoggetti2);
			}
			
			//ogni soggetto seguito dalle sue attività
			for(int i=0;i<tabella3.size();i++)
			{
				elenco.add(tabella3.get(i));
				
				for(int j=0;j<tabella.size();j++)
				{
					if(tabella.get(j).getAsInteger("idSoggetto").equals(tabella3.get(i).getAsInteger("idSoggetto")))
					{
						tabella.get(j).put("livello", tabella3.get(i).getAsInteger("livello"));
						tabella.get(j).put("nome", tabella3.get(i).getAsString("nome"));
						elenco.add(tabella.get(j));
					}
				}
			}
			
			//attività non collegate a nessun soggetto della gerarchia
			for(int i=0;i<tabella.size();i++)
			{
				if(!tabella.get(i).containsKey("livello"))
				{
					tabella.get(i).put("livello", 0);
					elenco.add(tabella.get(i));
				}
			}
		}
		else
		{
			// Without a master subject every activity is shown flat at level 0.
			for(int i=0;i<tabella.size();i++)
			{
				tabella.get(i).put("livello", 0);
			}
			elenco.addAll(tabella);
		}
		
		// Marks a subject row "ramo_vivo" when an activity row sits below it. Activity rows count
		// one level deeper than their stored livello, and the scan stops at the first row at the
		// same or a higher level. Example: subject A at 0, subject B at 1, then an activity stored
		// at 1 (counted as 2): A and B are both alive; a subject at 1 followed by another subject
		// at 1 is not.
		for(int i=0;i<elenco.size();i++)
		{
			ContentValues riga = elenco.get(i);
			
			int livello = riga.getAsInteger("livello");
			
			//verifica se almeno un ramo ne è sotto
			ContentValues riga2 = null;
			
			for(int i2=i+1;i2<elenco.size();i2++)
			{
				riga2 = elenco.get(i2);				
				
				int livello2 = riga2.getAsInteger("livello");
				
				if(!riga2.containsKey("ramo"))
					livello2+=1;
				
				if(livello2>livello && !riga2.containsKey("ramo"))
				{
					elenco.get(i).put("ramo_vivo", "SI");
					break;
				}
				else if(livello2<=livello)
					break;
			}						
		}
		
		// ORDINE records the position in the full list, hidden rows included; _eseguiInserimento
		// sorts service rows by it to match the screen order.
		ArrayList<ContentValues> tabella4 = new ArrayList<ContentValues>();
		for(int i=0;i<elenco.size();i++)
		{
			elenco.get(i).put("ORDINE", i);
			// Subjects without activities below are dropped; every activity row is kept.
			if(elenco.get(i).containsKey("ramo_vivo") || (!elenco.get(i).containsKey("ramo")))
			{
				tabella4.add(elenco.get(i));
				
				// Activities due today that have no report yet start selected.
				if(elenco.get(i).get("dataEvasione") != null && !elenco.get(i).getAsString("dataEvasione").equals("null") && !elenco.get(i).getAsString("dataEvasione").equals("0"))
				{
					Calendar oggi = Calendar.getInstance();
					String dataOggi = Utility.dataToNumber(oggi).toString().substring(0,8);
					if(elenco.get(i).getAsString("dataEvasione").substring(0,8).equals(dataOggi))
					{
						if(elenco.get(i).get("numeroRapportini") != null && elenco.get(i).getAsInteger("numeroRapportini") == 0)
							elenco.get(i).put("selezionato", true);
					}
				}				
			}
		}
				
		// Rows come fresh from the query on each call, so "selezionato" keys put on the previous
		// rows are not on the new ones; only today's preselection applies.
		BaseAdapterAttivitaDettaglioRapp ad = new BaseAdapterAttivitaDettaglioRapp(this,tabella4,this.idAttivita);
		
		lista.setAdapter(ad);

		_refreshTestoOreSelezione();
		
		db.close();
		
		//aggiungi servizi selezionati
		LinearLayout linear_servizi = (LinearLayout)findViewById(R.id.linear_servizi);
		// The service panel is visible only while at least one service is saved.
		if(mappaServiziAttivita.size()>0)
		{
			linear_servizi.setVisibility(View.VISIBLE);
		}
		else
			linear_servizi.setVisibility(View.GONE);
	}

	/**
	 * permette di visualizzare i servivi associati all attività
	 * @param att
	 */
	private void _aggiungiServiziSelezionati(ContentValues att)
	{
		String sel = "";
		
		Iterator<String> keysIterator = mappaServiziAttivita.keySet().iterator();		
		while (keysIterator.hasNext()) 
		{
			String key = keysIterator.next();
			ArrayList<ContentValues> values = mappaServiziAttivita.get(key);
			
			ContentValues dettagliOre = mappaServiziOre.get(key);
			for(int i=0;i<values.size();i++)
			{				
				if(values.get(i).getAsInteger("idAttivita").equals(att.getAsInteger("idAttivita")))
				{
					sel += dettagliOre.getAsString("CODICE")+", ";
				}
			}
		}
		
		if(!sel.equals(""))
			att.put("serviziSel", sel.substring(0, sel.length()-2));
	}
	
	public void _refreshTestoOreSelezione()
	{
		BaseAdapterAttivitaDettaglioRapp ad = (BaseAdapterAttivitaDettaglioRapp)lista.getAdapter();
		if(ad.esisteSelezione())
		{
			testoOreSelezionate.setText(getString(R.string.totale_ore_selezione)+": "+Utility.formatNumero(ad.getTotaleOreSelezione()));
		}
		else
		{
			testoOreSelezionate.setText(getString(R.string.totale_ore_selezione)+": 0");
		}
		
		//ore totali associate ai servizi
		double oreInserite = 0.0f;
		Iterator<String> keysIterator = mappaServiziOre.keySet().iterator();		
		while (keysIterator.hasNext()) 
		{
			String key = keysIterator.next();
			ContentValues values = mappaServiziOre.get(key);
			
			if(values.containsKey("ORE"))
			{
				String ore = values.getAsString("ORE");
				
				try
				{
					oreInserite += Double.parseDouble(ore);
				}
				catch (Exception e) {
				}
			}
		}
		
		if(oreInserite!=0)
		{
			String t = System.getProperty("line.separator")+ "Tot. ore inputate: "+Utility.formatNumero(oreInserite);
			testoOreSelezionate.setText(testoOreSelezionate.getText().toString()+t);
		}
	}
	
	/**
	 * algoritmo ricorsivo
	 * @param r
	 * @param figli
	 * @param livello
	 */
	private void _trovaFigli(ContentValues r,ArrayList<ContentValues> figli,int livello,DatabaseHandler db,String padre,String idSoggettiAmmessi)
	{
		r.put("livello", livello);
		r.put("ramo", "SI");
		r.put("SoggettoPadre", padre);
		figli.add(r);
		
		ArrayList<ContentValues> listaFigli = db.eseguiQuery("Select ScadenziarioSoggetti.*,(Select count(*) from FileSoggetti where idSoggetto=ScadenziarioSoggetti.idSoggetto) as numeroAllegati from ScadenziarioSoggetti where idSoggettoPadre=" +
				r.getAsInteger("idSoggetto")+" and idSoggetto in ("+idSoggettiAmmessi+")", null);	
		livello+=1;
		for(int i=0;i<listaFigli.size();i++)
		{
			_trovaFigli(listaFigli.get(i), figli,livello,db,r.getAsString("nome"),idSoggettiAmmessi);
		}
	}
	
	public void chiudi(View v)
	{
		this.finish();
	}
		
	public void mostraInfo(View v)
	{
		Utility.mostraDialog("", getString(R.string.messaggio_rapportino_raggruppato), this, getString(R.string.chiudi));
	}

	/**
	 * With no service saved or chosen: if quantities are zeroed it inserts at once, otherwise it
	 * asks to confirm the missing service and, when nothing is selected, asks a second time. With
	 * a service, a selection inserts at once and no selection asks once.
	 */
	public void inserisciRapportino(View v)
	{
		final BaseAdapterAttivitaDettaglioRapp ad = (BaseAdapterAttivitaDettaglioRapp)lista.getAdapter();
		
		if(mappaServiziAttivita.size()==0 && idServizio==0)
		{
			if (this.azzeraQtaSuAttivitaFiglie()) {
				this._eseguiInserimento();
			} else {
				Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.messaggio_inserimento_rapportino_2), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						if(arg1==DialogInterface.BUTTON_POSITIVE)
						{
							if(ad.esisteSelezione())
							{
								_eseguiInserimento();
							}
							else
							{
								Utility.mostraConfermaDialog(AttivitaDettaglioRappActivity.this, getString(R.string.attenzione), getString(R.string.messaggio_inserimento_rapportino), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										if(arg1==DialogInterface.BUTTON_POSITIVE)
										{
											_eseguiInserimento();
										}
									}
								});
							}
						}
					}
				});
			}
		}
		else if(ad.esisteSelezione())
		{
			_eseguiInserimento();
		}
		else
		{
			Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.messaggio_inserimento_rapportino), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					if(arg1==DialogInterface.BUTTON_POSITIVE)
					{
						_eseguiInserimento();
					}
				}
			});
		}		
	}
	
	/**
	 * Loads the master activity, builds the detail rows with effective hours, and starts
	 * NuovoRapportinoActivity; it returns silently when the master activity is no longer in the
	 * database.
	 */
	private void _eseguiInserimento()
	{
		DatabaseHandler db = new DatabaseHandler(this);
		ContentValues valori = new ContentValues();
		valori.put("idAttivita", idAttivita);
		ContentValues dettagliAttivita= db.getRecord("Select * from Attivita where idAttivita="+idAttivita);
		db.close();
		
		if(dettagliAttivita==null)
			return;
		
		BaseAdapterAttivitaDettaglioRapp ad = (BaseAdapterAttivitaDettaglioRapp)lista.getAdapter();
		
		//associa i servizi a loro volta selezionati
		ArrayList<ContentValues> righeClonate = null;
		
		// With no saved services the rows are the current selection, each tagged with idServizio,
		// and the typed hours are split over them.
		if(mappaServiziAttivita.size()==0)
		{
			righeClonate = _getRigheSelezionate();
			
			if (!this.azzeraQtaSuAttivitaFiglie())
			{
				String oreEStop = textViewHiddenOre.getText().toString();
				
				if(!oreEStop.equals(""))
				{
					// Split in proportion to each row's planned "Ore": 7 hours over planned 1, 1,
					// 1 (total 3) gives floor(233.3)/100 = 2.33, then 2.33, and the last row takes
					// what is left, about 2.34, so the parts add up to the input. A planned total
					// of 0 splits evenly.
					double oreDaDistribuire = Double.parseDouble(oreEStop);
					double totaleOreSelezione = ad.getTotaleOrePrevisteSelezione();
					double oreRimanenti = oreDaDistribuire;
					
					for(int i=0;i<righeClonate.size();i++)
					{
						double oreAssegnate = 0;
						
						//l'ultima riga è quella su cui effettuare l'aggiustamento
						if(i==(righeClonate.size()-1))
							oreAssegnate = oreRimanenti;
						else
						{	
							double orePrevisteAttivita = righeClonate.get(i).getAsDouble("Ore");
							
							if(totaleOreSelezione==0)
							{
								oreAssegnate = oreDaDistribuire / righeClonate.size();
							}
							else	
							{
								oreAssegnate = (orePrevisteAttivita*oreDaDistribuire) / totaleOreSelezione;
							}
							
							oreAssegnate=Math.floor(oreAssegnate*100)/100;
							
							oreRimanenti-=oreAssegnate;
						}						
						
						righeClonate.get(i).put("Ore_effettive", oreAssegnate);
					}
				}				
			}
		}
		else
		{
			//inserisci di seguito tutte le attività associate ai servizi
			righeClonate = new ArrayList<ContentValues>();

			Iterator<String> keysIterator = mappaServiziAttivita.keySet().iterator();		
			while (keysIterator.hasNext()) 
			{
				String key = keysIterator.next();
				
				//calcola le ore assegnate a ogni singola attività
				
				String oreServizio = mappaServiziOre.get(key).getAsString("ORE");
				
				ArrayList<ContentValues> attivita = mappaServiziAttivita.get(key);
				
				double oreAssegnateServizio = 0.0f;
				double oreRimanenti = 0.0f;
				double totaleOrePrevisteAttivita = 0.0f;
				
				if(!oreServizio.equals(""))
				{
					try
					{
						oreAssegnateServizio = Double.parseDouble(oreServizio);
						oreRimanenti = oreAssegnateServizio;
						
						for(int i=0;i<attivita.size();i++)
							totaleOrePrevisteAttivita += attivita.get(i).getAsDouble("Ore");
					}
					catch (Exception e) {
						oreServizio = "";
					}					
				}
				
				//assegna il servizio e le ore a ogni attività
				for(int i=0;i<attivita.size();i++)
				{
					// Keys are idServizio values turned into strings by salvaServizio, so they
					// parse back to the product id.
					attivita.get(i).put("idProdotto", Integer.parseInt(key));
					
					try
					{
						if(!oreServizio.equals(""))
						{
							double oreCalcolate = 0.0f;
							
							//ultima attività. sottrai il resto precedentemete calcolato
							if(i==(attivita.size()-1))
								oreCalcolate = oreRimanenti;
							else
							{	
								if(totaleOrePrevisteAttivita==0)
								{
									oreCalcolate = oreAssegnateServizio / attivita.size();
								}
								else	
								{
									oreCalcolate = (attivita.get(i).getAsDouble("Ore")*oreAssegnateServizio) / totaleOrePrevisteAttivita;
								}
								
								oreCalcolate=Math.floor(oreCalcolate*100)/100;
								
								oreRimanenti-=oreCalcolate;
							}							
							
							attivita.get(i).put("Ore_effettive", oreCalcolate);
						}
					}
					catch (Exception e) {
					}
				}
				righeClonate.addAll(attivita);
			}			
			
			//ora è necessario ordinare le righeClonate, perchè
			//andrebbe rispettata la stessa sequenza utilizzata nell' interfaccia grafica
			Collections.sort(righeClonate, new Comparator<ContentValues>() {
				@Override
				public int compare(ContentValues  arg0, ContentValues  arg1) {
					try
					{
						int ordine0 = arg0.getAsInteger("ORDINE");
						int ordine1 = arg1.getAsInteger("ORDINE");
						
						return Integer.compare(ordine0, ordine1);
					}
					catch (Exception e) {
					}
					// A row without ORDINE compares as equal and keeps its relative position.
					return 0;
				}
			});
		}
		
		//oltre 50 righe rimuovi i parametri non strettamente necessari per non intasare lo stream
		//non rimuovere totaleOreSelezione
		Intent intent = new Intent(this,NuovoRapportinoActivity.class);
		intent.putExtra("idAttivita", dettagliAttivita.getAsInteger("idAttivita"));
		intent.putExtra("idOperatoreRapportino",operatoreSelezionato);
		
		if(righeClonate!=null)
		{
			try
			{
				// Above 50 rows each row is reduced to the seven listed keys; totaleOreSelezione
				// is added after the strip so it survives.
				if(righeClonate.size()>50)
				{
					ArrayList<String> parametriDaTenere = new ArrayList<String>();
					parametriDaTenere.add("idAttivita");
					parametriDaTenere.add("idOrdinePreventivo");
					parametriDaTenere.add("idOrdinePreventivoDettaglio");
					parametriDaTenere.add("Ore_effettive");
					parametriDaTenere.add("Ore");
					parametriDaTenere.add("Descrizione");
					parametriDaTenere.add("idProdotto");
					
					for(int i=0;i<righeClonate.size();i++)
					{
						String[] chiavi = new String[righeClonate.get(i).keySet().size()];
						righeClonate.get(i).keySet().toArray(chiavi);
						
						for(int k=0;k<chiavi.length;k++)
						{
							if(parametriDaTenere.contains(chiavi[k]))
								continue;
							
							righeClonate.get(i).remove(chiavi[k]);
						}
						righeClonate.get(i).put("totaleOreSelezione",ad.getTotaleOrePrevisteSelezione());
					}
				}
				else
				{
					for(int i=0;i<righeClonate.size();i++)
						righeClonate.get(i).put("totaleOreSelezione",ad.getTotaleOrePrevisteSelezione());
				}	
			}
			catch (Exception e)
			{
			}
		}
		
		intent.putExtra("dettagli", righeClonate);
				
		startActivity(intent);
	}
	
	/**
	 * Returns the selected activity rows (subject rows excluded) and writes into them: idProdotto
	 * becomes idServizio when missing or 0, and idServizio is appended to SERVIZI, so "3" with
	 * service 7 becomes "3;7". Calling it again on the same rows appends again.
	 */
	private ArrayList<ContentValues> _getRigheSelezionate()
	{
		BaseAdapterAttivitaDettaglioRapp ad = (BaseAdapterAttivitaDettaglioRapp)lista.getAdapter();
		
		ArrayList<ContentValues> righeClonate = new ArrayList<ContentValues>();
		for(int i=0;i<ad.getCount();i++)
		{
			ContentValues valori = (ContentValues)ad.getItem(i);
			if(!valori.containsKey("ramo") && valori.containsKey("selezionato"))
			{
				if(valori.get("idProdotto")==null || valori.getAsInteger("idProdotto")==0)
				{
					valori.put("idProdotto",idServizio);
				}
				
				if(valori.containsKey("SERVIZI"))
				{
					String lista = valori.getAsString("SERVIZI")+";"+idServizio;
					valori.remove("SERVIZI");
					valori.put("SERVIZI",lista);
				}
				else
					valori.put("SERVIZI", ""+idServizio);
				
				righeClonate.add(valori);
			}
		}
		
		return righeClonate;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only subject rows get entries: toggle selection (item 1) and open the subject's details
		// (item 2).
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		ContentValues dati = (ContentValues)lista.getItemAtPosition(info.position);		
		
		if(dati.containsKey("ramo"))
		{
			menu.setHeaderTitle(dati.getAsString("nome"));
			
			if(dati.containsKey("selezionato"))
				menu.add(0, 1, 0, getString(R.string.deseleziona));
			else
				menu.add(0, 1, 0, getString(R.string.seleziona));			
			
			menu.add(0, 2, 0, getString(R.string.visualizza_dettaglio));
		}		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		ContentValues dati = (ContentValues)lista.getItemAtPosition(info.position);
		
		// Item 1 toggles selection through the adapter, as a tap would, then refreshes the totals
		// label.
		if(item.getItemId()==1)
		{
			BaseAdapterAttivitaDettaglioRapp ad = (BaseAdapterAttivitaDettaglioRapp)lista.getAdapter();
			ad.gestisciSelezione(info.position);
			
			_refreshTestoOreSelezione();
		}
		
		if(item.getItemId()==2)
		{
			// Item 2 opens the subject's page for the row's idSoggetto.
			Intent intent = new Intent(this,SoggettoActivity.class);
			intent.putExtra("idSoggetto", dati.getAsInteger("idSoggetto"));
			this.startActivity(intent);
		}
				
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Saves the chosen service for the currently selected rows: it checks in order that a service
	 * is chosen, that rows are selected and that the service is not saved yet, then adds a chip,
	 * records rows and hours under the service id, clears the inputs and reloads the list.
	 */
	public void salvaServizio(View v)
	{
		ArrayList<ContentValues> righeClonate = _getRigheSelezionate();
		final String oreEStop = textViewHiddenOre.getText().toString();
		
		if(idServizio==0)
		{
			Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.seleziona_servizio), this, "OK");
			return;
		}
		
		if(righeClonate.size()==0)
		{
			Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.seleziona_attivita_servizio), this, "OK");
			return;
		}
		
		if(mappaServiziAttivita.keySet().contains(""+idServizio))		
		{
			Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.servizio_gia_selezionato), this, "OK");
			return;
		}
		
		DatabaseHandler db = new DatabaseHandler(this);
		final ContentValues val = db.getRecord("Select * from Prodotti where idProdotto="+idServizio);
		db.close();
		
		String testoSel = editTextServizio.getText().toString();
		
		// The label shows "code - name" from the database, or the typed text when the product is
		// not found.
		if(val!=null)
			testoSel = val.getAsString("CodiceProdotto")+ " - "+val.getAsString("Prodotto");
		
		LinearLayout linear_serviziSelezionati = (LinearLayout)findViewById(R.id.linear_serviziSelezionati);
		
		LayoutInflater infl = getLayoutInflater();		
		final View servizio = infl.inflate(R.layout.singolo_servizio_rapp, null);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		int larghezza = getResources().getDimensionPixelSize(R.dimen.larghezza_dialog);
		// Each chip is the dialog width divided by 2.5, e.g. 500 px gives 200 px.
		params.width =(int) (larghezza/2.5);
		
		// Only chips after the first get a left margin, which spaces them in the row.
		if(mappaServiziAttivita.size()>0)
			params.leftMargin = getResources().getDimensionPixelSize(R.dimen.margine);
		
		servizio.setLayoutParams(params);
		
		TextView txt = (TextView)servizio.findViewById(R.id.testo);
		txt.setText(testoSel);
		
		TextView txt2 = (TextView)servizio.findViewById(R.id.testo_ore);
		// The chip shows the hidden decimal hours as they are, e.g. "Tot. ore : 1.5".
		txt2.setText("Tot. ore : "+oreEStop);
		
		linear_serviziSelezionati.addView(servizio);
				
		ImageButton eliminaServizio = (ImageButton)servizio.findViewById(R.id.eliminaServizio);
		eliminaServizio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utility.mostraConfermaCancellazioneDialog(AttivitaDettaglioRappActivity.this, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==DialogInterface.BUTTON_POSITIVE)
						{
							_eliminaServizio(servizio,val);
						}						
					}
				});
			}
		});
		
		servizio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//mostra i dettagli del servizio
				//aggiungi la lista dei ticket (attivita)
				ContentValues mappa = mappaServiziOre.get(val.getAsString("idProdotto"));				
				String stringaTicket = "";
				stringaTicket += getString(R.string.totale_ore_servizio)+mappa.getAsString("ORE")+System.getProperty("line.separator")+System.getProperty("line.separator");
				
				for(int i=0;i<righeClonate.size();i++)
				{
					ContentValues riga = righeClonate.get(i);
					String descrizione = riga.getAsString("Descrizione");
					if(descrizione.length()>100)
						descrizione = descrizione.substring(0, 100)+ "...";
					stringaTicket += "- "+riga.getAsString("codTicket")+ " ("+descrizione+")"+System.getProperty("line.separator")+System.getProperty("line.separator");
				}
				
				Utility.mostraDialog(getString(R.string.attivita_selezionate_servizio)+ val.getAsString("CodiceProdotto"), stringaTicket, AttivitaDettaglioRappActivity.this, "OK");			
			}
		});
		
		// The same key string is used for both maps, which _eliminaServizio and _eseguiInserimento
		// rely on.
		mappaServiziAttivita.put(""+idServizio, righeClonate);
				
		ContentValues r = new ContentValues();
		r.put("ORE", oreEStop);
		r.put("CODICE", val.getAsString("CodiceProdotto"));
		r.put("DESCRIZIONE", val.getAsString("Prodotto"));
		mappaServiziOre.put(""+idServizio, r);
		
		// Clearing the inputs and the hidden hours means the next service starts from empty hours
		// rather than the ones just saved.
		idServizio = 0;
		editTextServizio.setText("");
		editTextOre.setText("");
		textViewHiddenOre.setText("");
		this.popolaLista("");
	}
	
	/**
	 * Removes the chip and both map entries for the product id, then reloads the list so the
	 * service codes disappear from the rows.
	 */
	private void _eliminaServizio(View servizio,ContentValues val)
	{
		LinearLayout linear_serviziSelezionati = (LinearLayout)findViewById(R.id.linear_serviziSelezionati);
		linear_serviziSelezionati.removeView(servizio);
		
		if(val!=null)
		{
			mappaServiziAttivita.remove(""+val.getAsString("idProdotto"));
			mappaServiziOre.remove(""+val.getAsString("idProdotto"));
		}
		
		this.popolaLista("");
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, String> getMappaOreEffettiveAttivita()
	{
		return mappaOreEffettiveAttivita;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 0 with RESULT_OK toggles the row at the returned position (0 when the extra is
		// missing) and refreshes the totals.
		if (requestCode==0)
		{
			if (resultCode==RESULT_OK)
			{
				int position = data.getIntExtra("position", 0);
				((BaseAdapterAttivitaDettaglioRapp)lista.getAdapter()).gestisciSelezione(position);
				_refreshTestoOreSelezione();
			}
		}
		else if (requestCode==1) {
			// Request 1 returning RESULT_CANCELED with data re-reads the attachment flag for that
			// one row instead of reloading the whole list; any exception is ignored, and the
			// database is closed in finally.
			if (resultCode==RESULT_CANCELED && data != null) {
				int idAttivita = data.getIntExtra("idAttivita", 0);
				int pos = data.getIntExtra("position", -1);
				if (idAttivita != 0 && pos >= 0) {
					DatabaseHandler db = null;
					try {
						db = new DatabaseHandler(this);
						String query = "select case when " +
								"exists (select * from FileAttivita where idAttivita = "+ idAttivita +") " +
								"then 1 else 0 end as presentiAllegati";
						ContentValues risultato = db.getRecord(query);
						
						BaseAdapterAttivitaDettaglioRapp baseAdapter = (BaseAdapterAttivitaDettaglioRapp) lista.getAdapter();
						ContentValues riga = (ContentValues) baseAdapter.getItem(pos);
						riga.put("presentiAllegati", risultato.getAsInteger("presentiAllegati"));
						baseAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						
					} finally {
						if( db != null) {
							db.close();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Computed at most once per activity instance via Utility; later calls return the cached
	 * value.
	 */
	public  boolean isStartStopFiglieAttivo()
	{
		if(controllaSeStartEStopFiglioAttivo)
		{
			controllaSeStartEStopFiglioAttivo=false;
			_isStartStopFiglieAttivo=Utility.isStartStopFiglieAttivo(idAttivita, this);			
		}
		
		return _isStartStopFiglieAttivo;
	}
	
	/**
	 * Same once-only caching; onCreate's first call fixes the value used by inserisciRapportino
	 * and _eseguiInserimento.
	 */
	public boolean azzeraQtaSuAttivitaFiglie() {
		if (controllaAzzeraQtaSuAttivitaFiglie) {
			controllaAzzeraQtaSuAttivitaFiglie = false;
			_azzeraQtaSuAttivitaFiglie = Utility.azzeraQtaSuAttivitaFiglie(idAttivita, this);
		}
		
		return _azzeraQtaSuAttivitaFiglie;
	}

	/**
	 * Creates the list on first use, so callers never get null.
	 */
	public ArrayList<String> getListaSelezionati() {
		if (listaSelezionati == null) {
			listaSelezionati = new ArrayList<>();
		}
		return listaSelezionati;
	}
	
}
