/*
 * Lets the user split a report's start/stop time across its labour detail rows and save the
 * result. onCreate reads the report id, the raw start/stop milliseconds, the product filter and
 * the grouping flags from the intent. It then derives the time to distribute in startStopDouble,
 * loads the rows with popolaListView and wires the split button. The rows live in
 * arrayListDettagliRapportini, which the list adapter displays; every change to them is followed
 * by updateTempoRipartito, which keeps the distributed total and its label in step. salva writes
 * changed quantities back and, when rappNonAssociati is set, asks whether to link the listed
 * start/stop ids to the report.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.adapters.BaseAdapterRappDettStartStop;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.RapportiniDettaglio;

import java.util.ArrayList;
import java.util.Calendar;

public class RipartizioneStartStop extends GOLActivity {

	private int idRapportino = 0;
	private long totalStartStopOriginal = 0;
	/**
	 * Sum of every row's Quantita, rebuilt from scratch by updateTempoRipartito; salva compares it
	 * with startStopDouble.
	 */
	private double totalStartStopRipartito = 0;
	/**
	 * Comma-separated start/stop ids from the intent; elencoIdStartStop turns it into query
	 * arguments, and a null value yields none.
	 */
	private String listIdStartStop = "";
	private boolean rappNonAssociati = false;
	private int idProdotto = 0;

	private ListView listViewRapportini = null;
	private TextView textViewTempoStartStop = null;
	private TextView textViewTempoRipartito = null;
	private Button buttonRipartisciStartStop = null;
	private ArrayList <ContentValues> arrayListDettagliRapportini = null;
	/**
	 * If either flag is set, the header, the start/stop label and the split button are hidden, and
	 * salva skips the totals check.
	 */
	private boolean daAttivitaRaggruppata = false, attRaggr = false;
	private int rappRiferimento;
	/**
	 * Time to distribute, in the same unit as Quantita; it stays 0 in grouped mode or when the
	 * original total is 0.
	 */
	private double startStopDouble = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVisualizzazionePopup(100,10);
		setContentView(R.layout.activity_ripartizione_start_stop);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		idRapportino = getIntent().getIntExtra("idRapportino", 0);
		totalStartStopOriginal = getIntent().getLongExtra("totalStartStopOriginal", 0);
		listIdStartStop = getIntent().getStringExtra("listIdStartStop");
		rappNonAssociati = getIntent().getBooleanExtra("rappNonAssociati", false);
		idProdotto = getIntent().getIntExtra("idProdotto", 0);

		daAttivitaRaggruppata = getIntent().getBooleanExtra("daAttivitaRaggruppata", false);
		attRaggr = getIntent().getBooleanExtra("attRaggr", false);
		rappRiferimento = getIntent().getIntExtra("rappRiferimento", 0);

		listViewRapportini = (ListView) findViewById(R.id.listViewRapportini);
		textViewTempoStartStop = (TextView) findViewById(R.id.textViewTempoStartStop);
		textViewTempoRipartito = (TextView) findViewById(R.id.textViewTempoRipartito);
		buttonRipartisciStartStop = (Button) findViewById(R.id.buttonRipartisciStartStop);

		// Only the ordinary, non-grouped screen computes a start/stop total to distribute.
		if(!attRaggr && !daAttivitaRaggruppata) {
			//calcolo il valore degli start stop ordinari del rapportino
			if (totalStartStopOriginal != 0) {
				try (DatabaseHandler db = new DatabaseHandler(this)) {
					startStopDouble = Utility.millisecToOreMinuti(totalStartStopOriginal);

					// tolgo eventuale tempo di straordinario e di viaggio
					double tempoStraordinaria = Utility.calcolaTempoManodoperaStraordinaria(idRapportino, idProdotto, db);

					double tempoViaggio = 0;
					// Travel time is subtracted only when overtime exists, so a report without
					// overtime keeps its travel time in the total.
					if (tempoStraordinaria > 0) {
						tempoViaggio = Utility.calcolaTempoViaggio(idRapportino, db);
					}


					// Example: 8.0 of start/stop, 1.0 of overtime and 0.5 of travel leave 6.5 to
					// distribute.
					startStopDouble = startStopDouble - tempoStraordinaria - tempoViaggio;

					// A zero or negative remainder falls back to the report's ordinary labour time
					// instead of showing a negative value.
					if (startStopDouble <= 0) {
						// cosi va a pescare il tempo ordinario
						startStopDouble = Utility.calcolaTempoManodoperaOrdinaria(idRapportino, db);
					}

					String tempoTotaleStr = Utility.trasformaInOreMinuti(startStopDouble);
					textViewTempoStartStop.setText(tempoTotaleStr);
				}
			}
		} else {
			findViewById(R.id.textViewIntestazione).setVisibility(View.GONE);
			textViewTempoStartStop.setVisibility(View.GONE);
			buttonRipartisciStartStop.setVisibility(View.GONE);
		}

		// In grouped mode, tapping a row opens the detail editor for that row; idAttivita is
		// passed only when the row has a non-null, non-zero activity.
		if(daAttivitaRaggruppata) {
			listViewRapportini.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					int idDettaglio = arrayListDettagliRapportini.get(position).getAsInteger("idRapportinoDettaglio");
					Intent intent = new Intent(getApplicationContext(), RapportinoDettaglioActivity.class);
					intent.putExtra("idRapportinoDettaglio", idDettaglio);
					intent.putExtra("idRapportino", idRapportino);
					intent.putExtra("daRaggruppata", true);
					intent.putExtra("rappRiferimento", rappRiferimento);
					try(DatabaseHandler db = new DatabaseHandler(getApplicationContext())){
						ContentValues record = db.getRecord("SELECT idAttivita FROM RapportiniDettaglio where idRapportinoDettaglio = " + idDettaglio);
						if(record != null && record.getAsInteger("idAttivita") != null && record.getAsInteger("idAttivita") != 0){
							intent.putExtra("idAttivita", record.getAsInteger("idAttivita"));
						}
					}
					startActivity(intent);
				}
			});
		}

		// The list must be loaded before the totals refresh and before the button handler runs,
		// since both read arrayListDettagliRapportini.
		popolaListView();

		updateTempoRipartito();
		
		// Splits startStopDouble evenly over all rows. Example: 7.0 over 3 rows gives 2.333… each;
		// on the last row totaleTempo already includes its share, so resto is only the
		// floating-point leftover, and adding it makes the rows sum exactly to 7.0.
		buttonRipartisciStartStop.setOnClickListener(v -> {

            // ripartisco gli start stop nella lista
            double tempoPerRiga = startStopDouble / arrayListDettagliRapportini.size();
            double totaleTempo = 0;

            for(int i = 0; i < arrayListDettagliRapportini.size(); i++){
                ContentValues riga = arrayListDettagliRapportini.get(i);

                // With nothing to distribute, every share is 0 and the rows keep their existing
                // quantities.
                if(tempoPerRiga != 0){
                    totaleTempo += tempoPerRiga;
                    // nell'utimo giro inserisco il resto

                    if(i == arrayListDettagliRapportini.size() - 1 && startStopDouble != 0){
                        double resto = startStopDouble - totaleTempo;
                        if(resto != 0){
                            tempoPerRiga += resto;
                        }
                    }

                    // The quantity is stored as a string; the modificato flag is what salva uses
                    // to pick rows to write.
                    riga.put("Quantita", String.valueOf(tempoPerRiga));
                    riga.put("modificato", true);
                }
            }

            updateTempoRipartito();

            ((BaseAdapterRappDettStartStop) listViewRapportini.getAdapter()).notifyDataSetChanged();
        });
	}

	/* POPOLA LISTA */

	private void popolaListView() {

		// Each call empties any existing list before reloading.
		if(arrayListDettagliRapportini == null) {
			arrayListDettagliRapportini = new ArrayList<ContentValues>();
		} else {
			arrayListDettagliRapportini.clear();
		}

		DatabaseHandler db = null;
		try{
			db = new DatabaseHandler(this);

			// Selects the report's rows whose product expense type has both Servizi and Lavoro
			// set. The WHERE test on TipologiaSpese also drops rows with no product. With a
			// product id, only that product is kept; otherwise products marked as overtime labour
			// are excluded.
			String queryText = "select " +
					"ScadenziarioSoggetti.nome as nomeSoggetto, " +
					"ScadenziarioSoggetti.idTestuale, " +
					"RapportiniDettaglio.Titolo, " +
					"RapportiniDettaglio.Dettaglio, " +
					"OrdiniPreventivi.OrdinePreventivo, " +
					"OrdiniPreventiviDettaglio.Titolo as titoloCommessa, " +
					"Attivita.codTicket, " +
					"Attivita.Descrizione, " +
					"RapportiniDettaglio.idAttivita, " +
					"RapportiniDettaglio.Quantita, " +
					"RapportiniDettaglio.idRapportinoDettaglio " +
					"from RapportiniDettaglio " +
					"left join Attivita on RapportiniDettaglio.idAttivita = Attivita.idAttivita " +
					"left join ScadenziarioSoggetti on Attivita.idSoggetto = ScadenziarioSoggetti.idSoggetto " +
					"left join OrdiniPreventivi on RapportiniDettaglio.idOrdinePreventivo = OrdiniPreventivi.idOrdinePreventivo " +
					"left join OrdiniPreventiviDettaglio on RapportiniDettaglio.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
					"left join Prodotti on RapportiniDettaglio.idProdotto = Prodotti.idProdotto " +
					"left join TipologiaSpese on Prodotti.idTipologiaSpesa = TipologiaSpese.idTipologiaSpesa " +
					"where " +
					"RapportiniDettaglio.idRapportino = ? and " +
					"TipologiaSpese.Servizi = 1 and " +
					"TipologiaSpese.Lavoro = 1" +
					(idProdotto != 0 	? " and " +
													"RapportiniDettaglio.idProdotto = " + idProdotto
										: 	" AND " +
													"COALESCE(Prodotti.manodoperaStraordinaria,0) = 0");

			//leggo i dettagli dei rapportini da visualizzare nella listView
			arrayListDettagliRapportini = db.eseguiQuery(
					queryText,
					new String[] { String.valueOf(idRapportino) });
			
		} catch (Exception e) {	
		} finally {
			// If the query throws, the exception is ignored and the list stays empty, so the
			// screen shows no rows.
			if(db!=null) db.close();
		}

		BaseAdapterRappDettStartStop adapter = new BaseAdapterRappDettStartStop(this, arrayListDettagliRapportini);
		listViewRapportini.setAdapter(adapter);
	}

	public void chiudi(View view) {
		this.finish();
	}

	public void annulla(View view) {
		this.finish();
	}

	/**
	 * Requesting and clearing focus on each visible row's hour and minute fields lets any
	 * focus-change handling on them run before the totals are checked. getChildAt returns null for
	 * rows that are not laid out, and those are skipped.
	 */
	public void salva(View view) {
		for(int i=0 ; i<arrayListDettagliRapportini.size() ; i++) {
			View v = listViewRapportini.getChildAt(i);

			if(v != null) {
				TextView textViewOre = (TextView)v.findViewById(R.id.editTextOre);
				TextView textViewMinuti = (TextView)v.findViewById(R.id.editTextMinuti);


				textViewOre.requestFocus();
				textViewOre.clearFocus();
				textViewMinuti.requestFocus();
				textViewMinuti.clearFocus();
			}
		}

		// Both totals are scaled by 60 and rounded before comparing, so tiny floating differences
		// pass. Example: 7.5 and 7.4999 both give 450.
		if(Math.round(startStopDouble * 60) != Math.round(totalStartStopRipartito * 60) && !attRaggr && !daAttivitaRaggruppata){
			Toast.makeText(RipartizioneStartStop.this, R.string.alert_tempo_ripartito_non_corrispondente,Toast.LENGTH_LONG).show();
			return;
		}

		DatabaseHandler db = null;
		try{

			ContentValues values = null;
			ContentValues whereValues = null;

			for(ContentValues row : arrayListDettagliRapportini){

				// Only rows marked modified with a non-zero quantity are written, so clearing a
				// row to 0 does not save it.
				if(row.get("modificato") != null && row.getAsBoolean("modificato") && row.get("Quantita") != null && row.getAsDouble("Quantita") != 0){

					// The handle and the two ContentValues are created on the first write and
					// reused afterwards, cleared between rows.
					if(db == null) {
						db = new DatabaseHandler(RipartizioneStartStop.this);
						values = new ContentValues();
						whereValues = new ContentValues();
					}
					else {
						values.clear();
						whereValues.clear();
					}

					values.put("Quantita", row.getAsString("Quantita"));
					values.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));

					whereValues.put("idRapportinoDettaglio", row.getAsInteger("idRapportinoDettaglio"));

					db.update(new RapportiniDettaglio(), values, whereValues);

				}
			}

			// Ensures a handle exists even when no row was written, since the dialog listener
			// receives it.
			if(db == null) {
				db = new DatabaseHandler(RipartizioneStartStop.this);
			}

			if(rappNonAssociati) {
				final DatabaseHandler db2 = db;
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Example: " 12, 15" gives ["12","15"] and the placeholders "?,?", so
							// the ids are bound as arguments rather than concatenated.
							String[] idStartStop = elencoIdStartStop();
							if (idStartStop.length > 0) {
								StringBuilder segnaposti = new StringBuilder();
								for (int i = 0; i < idStartStop.length; i++) {
									segnaposti.append(i == 0 ? "?" : ",?");
								}
								try (DatabaseHandler dbAssoc = new DatabaseHandler(RipartizioneStartStop.this)) {
									dbAssoc.eseguiQuery("update StartStop set idRapportino = " + idRapportino + " where idStartStop IN (" + segnaposti + ")", idStartStop);
								}
							}
							finish();

						} else {
							if (db2 != null) {
								db2.close();
							}
							finish();
						}
					}
				};

				// The dialog does not block; the finally below closes db before the user answers,
				// and the positive branch opens its own handle.
				Utility.mostraConfermaDialog(this, "", "Associare start stop al rapportino?", listener);
			}

		} catch (Exception e) {	
			// Any failure while saving shows the exception text and keeps the screen open.
			Toast.makeText(RipartizioneStartStop.this, e.toString(), Toast.LENGTH_LONG).show();
			return;
		} finally {
			if(db!=null) db.close();
		}

		// When the dialog is shown, finishing is left to its listener.
		if(!rappNonAssociati) finish();
	}

	/**
	 * Splits on commas, trims each part and drops empty ones. Example: " 4, ,7" gives ["4","7"]; a
	 * null list gives an empty array.
	 */
	private String[] elencoIdStartStop() {
		ArrayList<String> ids = new ArrayList<String>();
		if (listIdStartStop != null) {
			for (String id : listIdStartStop.split(",")) {
				String valore = id.trim();
				if (!valore.isEmpty()) {
					ids.add(valore);
				}
			}
		}
		return ids.toArray(new String[0]);
	}

	/**
	 * Resets to 0 and shows "0h 0m" first, so an empty or null list leaves a zero total.
	 * getAsDouble also parses the string quantities written by the split button.
	 */
	private void updateTempoRipartito() {
		totalStartStopRipartito = 0;
		textViewTempoRipartito.setText("0h 0m");

		if(arrayListDettagliRapportini != null && arrayListDettagliRapportini.size() > 0){

			for(ContentValues row : arrayListDettagliRapportini){
				if(row.get("Quantita") != null){
					totalStartStopRipartito += row.getAsDouble("Quantita");
				}
			}

			String tempoTotaleStr = Utility.trasformaInOreMinuti(totalStartStopRipartito);
			textViewTempoRipartito.setText(tempoTotaleStr);
		}
	}

	/**
	 * Stores the row's new quantity, marks it for saving and refreshes the total. The list is not
	 * told to redraw.
	 */
	public void updateTempoRiga(int position, double quantita) {
		arrayListDettagliRapportini.get(position).put("Quantita", quantita);
		arrayListDettagliRapportini.get(position).put("modificato", true);
		updateTempoRipartito();
	}
}
