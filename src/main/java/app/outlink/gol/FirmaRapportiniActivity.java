/*
 * Shows a single screen for signing a set of negative-id work reports (rapportini) that share the
 * customer and company of the report passed in the "idRapportino" extra and carry the same
 * customer and operator signature file names. onCreate reads company flags and the starting
 * report, shows its description and any signature images already on disk, and wires the click
 * handlers. Every onResume reloads the rows through _popolaLista, which may merge labour rows and
 * then calls ricalcolaTotali. apriFirma hands the distinct report ids to FirmaActivity, and a
 * successful result closes this screen.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.Dialog.DescrizioneRapportinoDialog;
import app.outlink.gol.adapters.BaseAdapterFirmaRapportini;
import app.outlink.gol.tables.DatabaseHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * Popup activity whose list field data is created once and then only cleared and refilled, so the
 * adapter built on first load keeps seeing the current rows.
 */
public class FirmaRapportiniActivity extends GOLActivity {

	private TextView txtData = null;
	/**
	 * Id of the report that opened the screen; 0 when the extra is missing, which then matches no
	 * row in the header query.
	 */
	private int idRapportinoPartenza= 0;
	private int idCliente= 0;
	private long dataRapportino = 0;
	private ListView lista = null;
	private BaseAdapterFirmaRapportini adapter = null;
	private ImageView imageViewFirma;
	private ImageView imageViewFirmaOperatore;
	private TextView textDescIntestazione;
	private ArrayList<ContentValues> data = null;
    private String nomeFirmaCliente = null;
    private String nomeFirmaOperatore = null;
    /**
     * True only when the company's RaggrManodoperaSuNuovaStampaRapp column is 1; a NULL column is
     * read as 0 by COALESCE.
     */
    private boolean raggruppaManodopera = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super .onCreate(savedInstanceState);
		// Popup size is passed as percentages, here 50 and 15.
		int percWidth = 50;
		int percHeigth = 15;
		setVisualizzazionePopup(percWidth, percHeigth);
		
		setContentView(R.layout.activity_firma_rapportini);
		idRapportinoPartenza = getIntent().getIntExtra("idRapportino", 0);
		txtData = (TextView) findViewById(R.id.textViewData);
		imageViewFirma = (ImageView) findViewById(R.id.imageViewFirmaCliente);
		imageViewFirmaOperatore = (ImageView) findViewById(R.id.imageViewFirmaOperatore);
		textDescIntestazione = (TextView) findViewById(R.id.textDescIntestazione);
		ContentValues recordPartenza = null;
		DatabaseHandler db = null;
		// All database reads share one handler, and any exception stops the remaining reads while
		// keeping the values already loaded; finally closes the handler in both cases.
		try {
		    db = new DatabaseHandler(this);
            ContentValues recordDitta = db.getRecord("select COALESCE(RaggrManodoperaSuNuovaStampaRapp,0) as val from Ditte where idDitta = " + Sessione.getIdDitta());
            if (recordDitta != null && recordDitta.size()>0) {
                int lavoroRaggr = recordDitta.getAsInteger("val");
                raggruppaManodopera= (lavoroRaggr == 1);
            }

			recordPartenza = db.getRecord("Select * from Rapportini where idRapportino=" + idRapportinoPartenza);
			
			// On maintenance installations the customer signature caption becomes the recipient
			// caption.
			if (Utility.isManutenzione(db))
				((TextView) findViewById(R.id.textViewFirmaCliente)).setText(getString(R.string.firma_destinatario));				
			
            recordDitta = db.getRecord("select nascondiFirmaClienteRapp from Ditte where idDitta = " + Sessione.getIdDitta());
            // The null check comes before getAsBoolean so that a missing column value leaves the
            // customer signature block visible.
            if (recordDitta != null && recordDitta.get("nascondiFirmaClienteRapp") != null &&
                    recordDitta.getAsBoolean("nascondiFirmaClienteRapp")) {
                findViewById(R.id.linearFirmaCliente).setVisibility(View.GONE);
            }
			
		} catch (Exception e) {
			// in caso di errore di lettura si prosegue con quanto letto finora
		} finally {
			if (db != null)
				db.close();
		}
		
		// The date label is filled below but stays invisible on this screen.
		txtData.setVisibility(View.INVISIBLE);
		if (recordPartenza != null) {
			txtData.setText(getString(R.string.data_rapportino) + ": " + Utility.numberToData(recordPartenza.getAsLong("DataRapportino")));
			
			// idCliente and the two signature names feed the row filter in _popolaLista, so they
			// must be set before onResume runs.
			idCliente = recordPartenza.getAsInteger("idAnagrafica");
			dataRapportino = recordPartenza.getAsLong("DataRapportino");
			nomeFirmaCliente = recordPartenza.getAsString("nomeFirmaCliente");
			nomeFirmaOperatore = recordPartenza.getAsString("nomeFirmaOperatore");
			
			// A signature image is shown only when the name is non-empty and the file exists under
			// FirmaActivity.PERCORSO_FIRME; otherwise the view is cleared.
			if (nomeFirmaCliente != null && !nomeFirmaCliente.equals("") && new File(FirmaActivity.PERCORSO_FIRME + File.separator + nomeFirmaCliente).exists())
				imageViewFirma.setImageBitmap(BitmapFactory.decodeFile(FirmaActivity.PERCORSO_FIRME + File.separator + nomeFirmaCliente));
			else
				imageViewFirma.setImageBitmap(null);
			if (nomeFirmaOperatore != null && !nomeFirmaOperatore.equals("") && new File(FirmaActivity.PERCORSO_FIRME + File.separator + nomeFirmaOperatore).exists())
				imageViewFirmaOperatore.setImageBitmap(BitmapFactory.decodeFile(FirmaActivity.PERCORSO_FIRME + File.separator + nomeFirmaOperatore));
			else
				imageViewFirmaOperatore.setImageBitmap(null);
		}
		
		lista = (ListView) findViewById(R.id.listViewRapportini) ;	
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// pos indexes data directly, which holds because the adapter is built on that same
				// list.
				ContentValues rec = data.get(pos);
				Intent i = new Intent(FirmaRapportiniActivity.this, RapportinoDettaglioActivity.class);
				i.putExtra("idRapportinoDettaglio", rec.getAsInteger("idRapportinoDettaglio"));
				i.putExtra("idRapportino", rec.getAsInteger("idRapportino"));
				startActivity(i);
			}

		});
		
		// With no header record the label shows only the caption followed by an empty description.
		textDescIntestazione.setText(getString(R.string.descrizione) + ":" + (recordPartenza != null ? recordPartenza.getAsString("descrizione") : ""));
        textDescIntestazione.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.open_read,0);
		
		textDescIntestazione.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DescrizioneRapportinoDialog dialog = new DescrizioneRapportinoDialog();
				Bundle args = new Bundle();
				// soloVisual=1 opens the description dialog for viewing only.
				args.putInt("soloVisual", 1);
				args.putInt("idRapportino", idRapportinoPartenza);
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "");
				
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Reloading in onResume refreshes the rows after returning from the detail screen opened
		// by a row click.
		_popolaLista();
		
	}
	
	private void _popolaLista() {
		// data is cleared, never replaced, so the adapter from the first call keeps pointing at
		// the refilled list.
		if (data == null)
			data = new ArrayList<>();
		ArrayList<ContentValues> dataRaggruppati = new ArrayList<>();

		data.clear();
		ContentValues rec	= null;
		DatabaseHandler db = (new DatabaseHandler(FirmaRapportiniActivity.this));
		
		// A stored name matches rows with the same quoted value; a null name or the literal text
		// "null" instead matches rows whose field is empty, NULL or the text 'null', so unsigned
		// reports are grouped together.
		String filtro = " and Rapportini.nomeFirmaCliente=";
		if (nomeFirmaCliente != null && !(nomeFirmaCliente.equals("null")))
			filtro += "'" + nomeFirmaCliente + "'";
		else
			filtro = " and (Rapportini.nomeFirmaCliente" + "='' or " + "Rapportini.nomeFirmaCliente" + " is null or " + "Rapportini.nomeFirmaCliente" + "='null')";
		
		String filtro2 = " and Rapportini.nomeFirmaOperatore=";
		if (nomeFirmaOperatore != null && !(nomeFirmaOperatore.equals("null")))
			filtro2 += "'" + nomeFirmaOperatore + "'";
		else
			filtro2 = " and (Rapportini.nomeFirmaOperatore" + "='' or " + "Rapportini.nomeFirmaOperatore" + " is null or " + "Rapportini.nomeFirmaOperatore" + "='null')";
		
		// le righe con noRigaInStampa impostato non vanno mostrate
		data.addAll(db.eseguiQuery("SELECT  Rapportini.nomeFirmaCliente,Rapportini.nomeFirmaOperatore,Rapportini.idOperatoreRapportino,Rapportini.oraIngresso1,Rapportini.oraIngresso2,"+
				"Rapportini.oraIngresso3,Rapportini.oraUscita1,Rapportini.oraUscita2,Rapportini.oraUscita3, Contatti.Nome, Contatti.Cognome, RapportiniDettaglio.*," +
        		"OrdiniPreventivi.OrdinePreventivo, OrdiniPreventiviDettaglio.Titolo as titoloCommessa, Attivita.Descrizione, TipologiaSpese.TipologiaSpesa, TipologiaSpese.Lavoro, TipologiaSpese.Materiale, TipologiaSpese.Spesa,"+
        		"TipologiaSpese.Servizi,TipologiaSpese.Descrittivo, UnitaMisura.CodiceUDM, Prodotti.CodiceProdotto, Rapportini.DataRapportino, Rapportini.EsitoIntervento, "+
        		"Rapportini.PressoCliente,ScadenziarioSoggetti.idTestuale,ScadenziarioSoggetti.nome as nomeSoggetto,ScadenziarioSoggetti.idSoggetto, SediOperative.SedeOperativa,"+
        		"OrdiniPreventivi.RappSenzaPrezzi,OrdiniPreventivi.nascPrezzoTempoSuRapp, OrdiniPreventivi.tariffeBasateSuOperatore, Mansioni.mansione " +
        		"FROM Rapportini "+
        		"INNER JOIN RapportiniDettaglio ON Rapportini.idRapportino = RapportiniDettaglio.idRapportino "+
        		"INNER JOIN Contatti ON Rapportini.idOperatoreRapportino = Contatti.idContatto "+
        		"LEFT OUTER JOIN SediOperative ON Rapportini.idSediOperative = SediOperative.idSedeOperativa "+
        		"left join OrdiniPreventivi on RapportiniDettaglio.idOrdinePreventivo=OrdiniPreventivi.idOrdinePreventivo "+
        		"left join OrdiniPreventiviDettaglio on RapportiniDettaglio.idOrdinePreventivoDettaglio=OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio "+
        		"left join Attivita on RapportiniDettaglio.idAttivita=Attivita.idAttivita "+
        		"left join TipologiaSpese on RapportiniDettaglio.idTipologiaSpese=TipologiaSpese.idTipologiaSpesa "+
        		"left join UnitaMisura on RapportiniDettaglio.idUDM=UnitaMisura.idUDM "+
        		"left join Prodotti on RapportiniDettaglio.idProdotto=Prodotti.idProdotto "+
        		"left join ScadenziarioSoggetti on Attivita.idSoggetto=ScadenziarioSoggetti.idSoggetto "+	        		
        		"left join Mansioni on Contatti.idMansioni=Mansioni.idMansioni where Rapportini.idRapportino<0 and "+
        		"Rapportini.idAnagrafica=" + idCliente + " and Rapportini.idDitta=" + Sessione.getIdDitta() +
        		" and (RapportiniDettaglio.noRigaInStampa is null or RapportiniDettaglio.noRigaInStampa=0) "+
        		filtro + filtro2 +
        		" order by " +
        		"Rapportini.idRapportino,TipologiaSpese.Materiale,TipologiaSpese.Lavoro desc,RapportiniDettaglio.idTipologiaSpese",
        		null));

        // raggruppato is the labour row being built for the current report, and dataRaggruppati
        // collects the output only when grouping is on.
        ContentValues raggruppato = null;
        for (int i = 0; i < data.size(); i++) {
            // riga da richiedere all'utente di utilizzare?
            try (DatabaseHandler dbUtilizzo = new DatabaseHandler(this)) {
                rec = dbUtilizzo.getRecord("SELECT richiediUtilizzo FROM RapportiniDettaglio " +
                                " WHERE idRapportinoDettaglio = " + data.get(i).getAsString("idRapportinoDettaglio") +
                                " and COALESCE(richiediUtilizzo, 0) = 1");
                if (rec != null) {
                    data.get(i).put("selezionato", false);
					data.get(i).put("selezionabile", false);
                }
                else {
                    data.get(i).put("selezionato", true);
					data.get(i).put("selezionabile", true);
                }
            }
			
            // Copies the report header's nonFatturare flag onto each row, and only when the header
            // has a value.
            rec = db.getRecord("Select nonFatturare " +
                            "from Rapportini where idRapportino = " + data.get(i).getAsInteger("idRapportino").intValue());
			
			if (rec != null && rec.get("nonFatturare") != null) {
                data.get(i).put("nonFatturare", rec.getAsInteger("nonFatturare"));	
			}
			
			// se devo raggruppare la manodopera (flag su DITTE) la devo raggruppare
            if (this.raggruppaManodopera) {
                rec = data.get(i);
                // Consecutive labour rows of one report collapse into a single copy. For example,
                // quantities 2.0 with detail "A" and 1.5 with detail "B" become one row with 3.5
                // and "A;\nB". A labour row on its own also becomes a one-row group.
                if (rec.get("Lavoro") != null && rec.getAsInteger("Lavoro") == 1) {
                    // A labour row from a different report closes the open group and starts a new
                    // one.
                    if (raggruppato == null ||
                            !(raggruppato.getAsInteger("idRapportino").equals(rec.getAsInteger("idRapportino")))) {

                        if (raggruppato != null) {
                            raggruppato.put("raggruppata", true);
                            dataRaggruppati.add(raggruppato);
                        }
                        // The group is a copy, so summing quantities never changes the row stored
                        // in data.
                        raggruppato = new ContentValues(rec);
                    }
                    else {
                        raggruppato.put("Quantita", (rec.getAsDouble("Quantita") + raggruppato.getAsDouble("Quantita")));
                        if (rec.getAsString("Dettaglio") != null && rec.getAsString("Dettaglio").length()>0) {
                            if (raggruppato.getAsString("Dettaglio") != null && raggruppato.getAsString("Dettaglio").length()>0) {
                                raggruppato.put("Dettaglio", raggruppato.getAsString("Dettaglio") + ";\n" + rec.getAsString("Dettaglio"));
                            }
                            else {
                                raggruppato.put("Dettaglio", rec.getAsString("Dettaglio"));
                            }
                        }
                    }
                    // The last row has no later row to close its group, so the open group is
                    // flushed here.
                    if (i == data.size()-1) {
                        raggruppato.put("raggruppata", true);
                        dataRaggruppati.add(raggruppato);
                    }
                }
                else {
                    // A non-labour row closes any open group first, which keeps rows in their
                    // original order.
                    if (raggruppato != null) {
                        raggruppato.put("raggruppata", true);
                        dataRaggruppati.add(raggruppato);
                        raggruppato = null;
                    }
                    dataRaggruppati.add(rec);
                }
            }
        }
        db.close();
        // data is swapped for the grouped rows only when grouping is enabled; otherwise
        // dataRaggruppati stays empty and is discarded.
        if (this.raggruppaManodopera) {
            data.clear();
            data.addAll(dataRaggruppati);
        }
        
		if (adapter == null) {
			adapter = new BaseAdapterFirmaRapportini(this, data);
			lista.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// Any exception during totalling, such as a missing or non-numeric quantity or price,
		// leaves the total labels unchanged.
		try {
		ricalcolaTotali();
		}catch(Exception ew)
		{
			
		}
	}

	/**
	 * Sums amount and hours over data and writes them to the two total labels. Each row's amount
	 * starts as Quantita times prezzoVendita. Later rules overwrite it, so the last rule that
	 * matches wins.
	 */
	public void ricalcolaTotali() {
		double importoTotale = 0;
		double oreTotali = 0;
		boolean prezzoTempo = false;
		boolean prezzoSoloCarico = false;
		boolean nascondiOre = false;
		boolean soloVis = false;
		ContentValues rec = null;

		for (int i = 0; i < data.size(); i++) {
			
			rec = data.get(i);

			// Both flags are reset for every row. nascondiOre and soloVis are not reset, so one
			// matching row hides its total for the whole list.
			prezzoTempo = false;
			prezzoSoloCarico = false;
			if (rec.getAsString("nascPrezzoTempoSuRapp") != null && !rec.getAsString("nascPrezzoTempoSuRapp").equals("null")) {
				// nascPrezzoTempoSuRapp = 1 hides time pricing and also zeroes the row amount.
				prezzoTempo = rec.getAsInteger("nascPrezzoTempoSuRapp") == 1;
				prezzoSoloCarico = rec.getAsInteger("nascPrezzoTempoSuRapp") == 1;
			}
			if (rec.getAsString("RappSenzaPRezzi") != null && !rec.getAsString("RappSenzaPRezzi").equals("null") && !prezzoSoloCarico)
				prezzoSoloCarico = rec.getAsInteger("RappSenzaPRezzi") == 1;

			// Merged labour rows never add to the amount total.
			if (rec.containsKey("raggruppata") && rec.getAsBoolean("raggruppata"))
				prezzoSoloCarico = true;

			if (prezzoTempo)
				nascondiOre = true;
			if (prezzoSoloCarico)
				soloVis = true;

			double importoRiga = Double.parseDouble(rec.getAsString("Quantita"))
					* Double.parseDouble(rec.getAsString("prezzoVendita"));
			double oreRiga = 0.0;

			// A row counts as hours when its unit code is "ore" or "h" in any case, and its hours
			// are then its quantity.
			if (rec.getAsString("CodiceUDM") != null
					&& (rec.getAsString("CodiceUDM").equalsIgnoreCase("ore") || rec.getAsString("CodiceUDM").equalsIgnoreCase("h")))
				oreRiga = Double.parseDouble(rec.getAsString("Quantita"));

			// se è un materiale mi fermo a calcolare il totale del materiale
			if (rec.get("Materiale") != null && rec.getAsBoolean("Materiale") == true) {
				importoRiga = Double.parseDouble(rec.getAsString("Quantita")) * Double.parseDouble(rec.getAsString("prezzoVendita"));
				if (rec.getAsString("CodiceUDM") != null
						&& (rec.getAsString("CodiceUDM").equalsIgnoreCase("ore") || rec.getAsString("CodiceUDM").equalsIgnoreCase("h")))
					oreRiga = Double.parseDouble(rec.getAsString("Quantita"));
			}

			// mi fermo a calcolare il totale dei servizi
			if (rec.get("Servizi") != null && rec.getAsBoolean("Servizi") == true) {
				double spese = 0;
				spese = Double.parseDouble(rec.getAsString("Quantita"));
				importoRiga = Double.parseDouble(rec.getAsString("prezzoVendita")) * spese;
				if (rec.getAsString("CodiceUDM") != null
						&& (rec.getAsString("CodiceUDM").equalsIgnoreCase("ore") || rec.getAsString("CodiceUDM").equalsIgnoreCase("h")))
					oreRiga = Double.parseDouble(rec.getAsString("Quantita"));
			}
			
			// mi fermo a calcolare il totale delle spese
			if (rec.get("Spesa") != null && rec.getAsBoolean("Spesa") == true) {
				double spese = 0;
				spese = Double.parseDouble(rec.getAsString("Quantita"));
				importoRiga = Double.parseDouble(rec.getAsString("prezzoAcquisto")) * spese;
				if (rec.getAsString("CodiceUDM") != null
						&& (rec.getAsString("CodiceUDM").equalsIgnoreCase("ore") || rec.getAsString("CodiceUDM").equalsIgnoreCase("h")))
					oreRiga = Double.parseDouble(rec.getAsString("Quantita"));
			}
			
			// For a non-descriptive row this overwrites every amount computed above. Without both
			// price permissions it becomes 0; otherwise it is recomputed as quantity times
			// prezzoVendita, so the expense row above turns into 2 × prezzoVendita.
			if (rec.get("Descrittivo") != null && rec.getAsBoolean("Descrittivo") == false)
				if (!Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() || !Sessione.getTipoUtenza().isAbilitatoPrezziSuApp())
					importoRiga = 0;
					else {
						importoRiga = Double.parseDouble(rec.getAsString("Quantita")) * Double.parseDouble(rec.getAsString("prezzoVendita"));		
					}		
					
			if (rec.getAsString("CodiceUDM") != null
					&& (rec.getAsString("CodiceUDM").equalsIgnoreCase("ore") ||
							rec.getAsString("CodiceUDM").equalsIgnoreCase("h")))
					oreRiga = Double.parseDouble(rec.getAsString("Quantita"));
			
			
			// Time-priced rows still add their amount rule below but contribute no hours.
			if (prezzoTempo)
					oreRiga = 0.0;
			
			if (prezzoTempo || prezzoSoloCarico)
				importoRiga = 0;

			importoTotale += importoRiga;
			oreTotali += oreRiga;
		}

		((TextView) findViewById(R.id.textViewTotaleImporto)).setText(getString(R.string.importo_totale) + ": " + Utility.formatPrezzo(importoTotale));
		((TextView) findViewById(R.id.textViewTotaleOre)).setText(getString(R.string.totale_ore) + ": " + Utility.trasformaInOreMinuti(oreTotali));
		// The labels are only ever made invisible here, never shown again, so a label hidden once
		// stays hidden after later reloads.
		if (nascondiOre)
			((TextView) findViewById(R.id.textViewTotaleOre)).setVisibility(View.INVISIBLE);
		
		if (soloVis)
			((TextView) findViewById(R.id.textViewTotaleImporto)).setVisibility(View.INVISIBLE);
		
	}	
	
	public void chiudi(View v) {
		this.finish();
	}
	
	public void apriFirma(View v){
		
		// With no rows nothing opens, so there is nothing to sign.
		if (data.size() > 0){
			Intent i = new Intent(this, FirmaActivity.class);
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();
	        ArrayList<Integer> lista = new ArrayList<Integer>();
	        
	        // Each report id is passed once, even when it has many detail rows; the local list is
	        // only used to skip ids already added.
	        for (int s=0;s<data.size();s++){
	        	
	        	if (!lista.contains(data.get(s).getAsInteger("idRapportino"))){
	        		
	        		ContentValues rec = new ContentValues();
	        		rec.put("idRapportino", data.get(s).getAsInteger("idRapportino"));
	        		list.add(rec);
	        		lista.add(data.get(s).getAsInteger("idRapportino"));
	        	}	        	
	        }
	        
	    	i.putExtra("rapportini", list);
	    	
	    	// The clicked image view decides which signature tab FirmaActivity opens.
	    	if (v.getId() == R.id.imageViewFirmaCliente)
				i.putExtra("tabfirma", "cliente");
			if (v.getId() == R.id.imageViewFirmaOperatore)
				i.putExtra("tabfirma", "operatore");			
			startActivityForResult(i, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A successful signature on request 1 closes this screen instead of refreshing it.
		if (requestCode == 1 && resultCode==RESULT_OK){
			this.finish();
			
		}
	}
	
}
