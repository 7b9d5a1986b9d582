/*
 * Shows, for one subject passed in the intent as idSoggetto, an expandable list whose groups are
 * work activities and supplier orders and whose children are the report rows, order lines, files
 * and document rows behind each group, plus a panel of additional field values recorded outside
 * any report. onCreate reads the intent, decides whether to show the 'data since' banner and calls
 * carica and caricaRigheFuoriRapportino. carica fills the shared attivita list and the
 * rapportiniDettaglio map, whose keys are the positions in attivita, and hands both to
 * ExpandableAdapterRigheSoggetti. scaricaStoricoSoggetto downloads the subject's history from a
 * SOAP service on a background task, upserts it into the local SQLite tables, marks the subject as
 * fully synchronized and calls carica again to rebuild the list.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.adapters.ExpandableAdapterRigheSoggetti;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.AssSoggettoAcquisto;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DocumentiTestata;
import app.outlink.gol.tables.FileOrdiniFornitore;
import app.outlink.gol.tables.OrdiniFornitore;
import app.outlink.gol.tables.OrdiniFornitoriDettagli;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import java.io.FileReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RigheDettaglioSoggetti extends GOLActivity {
	ExpandableAdapterRigheSoggetti listAdapter;
	private int idSoggetto = 0;
	ExpandableListView expListView = null;
	/**
	 * Group rows of the list, one per activity or supplier order; the position of a row here is
	 * the key of its children in rapportiniDettaglio.
	 */
	ArrayList<ContentValues> attivita = new ArrayList<>();
	/**
	 * Children of each group, keyed by the group's index in attivita; carica puts an entry for
	 * every index from 0 to attivita.size() - 1, and its final loop relies on that.
	 */
	HashMap<Integer,ArrayList<ContentValues>> rapportiniDettaglio = new HashMap<>(); 
	/**
	 * Filled by caricaRigheFuoriRapportino with one title view and one text view per value.
	 */
	LinearLayout linearVIFuoriRapportino = null;
	/**
	 * Banner shown only when the subject has not been fully synchronized; hidden again after a
	 * successful download.
	 */
	TextView txtDataFrom = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_righe_dettaglio_soggetti);
		setVisualizzazionePopup(10,5);
		expListView = (ExpandableListView) findViewById(R.id.expListView);
		linearVIFuoriRapportino = (LinearLayout) findViewById(R.id.linearVIFuoriRapportino);
		txtDataFrom = (TextView) findViewById(R.id.txtDataFrom);
		// Defaults to 0 when the extra is missing; every query in carica and
		// caricaRigheFuoriRapportino filters on this value.
		idSoggetto = getIntent().getIntExtra("idSoggetto",0);
		// Read before carica runs; when false, carica sets numFileOrdForn to 0 in every group row.
		daDocumentale = getIntent().getBooleanExtra("daDocumentale", false);
		DatabaseHandler db = new DatabaseHandler(this);
		
		// COALESCE turns a null sincCompleta into 0; cvSync is null when the subject has no
		// ScadenziarioSoggetti row, and then the banner stays hidden.
		ContentValues cvSync = db.getRecord("select COALESCE(sincCompleta, 0) AS sincCompleta FROM ScadenziarioSoggetti where idSoggetto = " + idSoggetto);
		
		if ((cvSync != null) && cvSync.getAsInteger("sincCompleta") == 0){
			SharedPreferences pref = getSharedPreferences("GOL", MODE_PRIVATE); 	
			// The fallback string is returned when no last-sync value is stored, and the next
			// check then skips the banner.
			String data = pref.getString("dataUltimaSinc", "19000101000000");
			if (!data.equals("19000101000000")) {
				// Senza sincronizzazione completa vengono mostrati i dati dell'ultimo anno
				Calendar calendar = Utility.numberToDataCalendar(Long.parseLong(data));
				// The last-sync value is parsed as a long, turned into a Calendar and moved back
				// one year to give the start date printed in the banner.
				calendar.add(Calendar.YEAR, -1);
				String dataDaVisualizzare = Utility.dataToString(calendar);
				txtDataFrom.setText(String.format("%s %s", getResources().getString(R.string.visualizzati_dati_dal), dataDaVisualizzare));
				txtDataFrom.setVisibility(View.VISIBLE);
			}
		}
		
		// When the intent names an activity, checks whether its order/quote detail belongs to an
		// order with generaAutomatOrdPrevDettDopoInsAtt = 1; only then ordGenerato becomes true
		// and idOrdDettGenerato holds that detail id.
		idAttivita = getIntent().getIntExtra("idAttivita", 0);
		if (idAttivita != 0) {
			ContentValues CVgeneraOrdine = db.getRecord("SELECT idAttivita, OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio FROM OrdiniPreventiviDettaglio " +
					"LEFT JOIN Attivita ON Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
					" LEFT JOIN OrdiniPreventivi ON OrdiniPreventiviDettaglio.idOrdinePreventivo = OrdiniPreventivi.idOrdinePreventivo " +
					" WHERE generaAutomatOrdPrevDettDopoInsAtt = " + 1 + " AND idAttivita = " + idAttivita);
			
			if (CVgeneraOrdine != null) {
				ordGenerato = true;
				idOrdDettGenerato = CVgeneraOrdine.getAsInteger("idOrdinePreventivoDettaglio");
			}
			
		}
		// Closed here because carica and caricaRigheFuoriRapportino each open and close their own
		// handler.
		db.close();
		carica();
		caricaRigheFuoriRapportino();
	}

	/**
	 * Set in onCreate from the intent extra of the same name.
	 */
	private boolean daDocumentale = false;

	/**
	 * Rebuilds the list from scratch: one UNION query gives the group rows, the children of each
	 * group are loaded according to its kind, report rows get product data and a new adapter is
	 * installed. Called from onCreate and again after a successful download, so both shared
	 * collections are emptied first.
	 */
	private void carica() {
		
		DatabaseHandler db = new DatabaseHandler(this);
		if (attivita == null) {
			attivita = new ArrayList<>();
		}
		else
			attivita.clear();
		
		// Without this, entries for indexes from a previous load would survive when the new load
		// has fewer groups.
		rapportiniDettaglio.clear();
		
		// First part: activities of the subject whose order/quote does not auto-generate details
		// and whose report rows have an expense type flagged as work or material. Constant columns
		// (-1 ids, '' texts, autoGen '0') give every UNION part the same column shape; -1 in
		// idOrdiniFornitore and idDocumento marks a row as an activity for the loop below.
		String query1 = " SELECT idAttivita, descAttivita, idAttivitaMaster, descMaster, RagioneSociale, codTicket, dataP, idOrdiniFornitore, idDocumento, stato, numFileOrdForn, numOrF, anno, statoAttivita, descStato, autoGen"
				+ " FROM ( select distinct vistarighedettagliosoggetti.idAttivita, vistarighedettagliosoggetti.descAttivita,vistarighedettagliosoggetti.idAttivitaMaster,'' as descMaster,  '' as RagioneSociale, codTicket, dataPrevista as dataP, -1 as idOrdiniFornitore, -1 as idDocumento, '' as stato, 0 as numFileOrdForn, 0 as contratto, 0 as numOrF, 0 as anno," +
						" Attivita.statoAttivita, StatoAttivita.descrizioneGol as descStato, '0' as autoGen " +
						" from vistarighedettagliosoggetti " +
						" INNER JOIN Attivita ON Attivita.idAttivita = vistarighedettagliosoggetti.idAttivita " +
						" LEFT JOIN StatoAttivita on StatoAttivita.statoAttivita = Attivita.statoAttivita " +
						" LEFT JOIN OrdiniPreventivi on OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo " +
						" LEFT JOIN RapportiniDettaglio on RapportiniDettaglio.idRapportinoDettaglio = vistarighedettagliosoggetti.idRapportinoDettaglio" +
						" LEFT JOIN TipologiaSpese AS TS ON TS.idTipologiaSpesa = RapportiniDettaglio.idTipologiaSpese " +
						" LEFT JOIN Rapportini on Rapportini.idRapportino = vistarighedettagliosoggetti.idRapportino  " +
						" where vistarighedettagliosoggetti.idSoggetto = " + idSoggetto + " AND COALESCE(OrdiniPreventivi.generaAutomatOrdPrevDettDopoInsAtt, 0 ) = 0 " + 
						" AND (TS.lavoro = 1 OR TS.Materiale = 1)";
		
		// Second part: non-contract supplier orders linked to the subject through
		// AssSoggettoAcquisto, one row per order and file insertion date because DataInserimento
		// is in the GROUP BY. dataP falls back to the order date when the order has no file, and
		// numFileOrdForn counts the order's files.
		String query2 = query1
			+  " UNION " +
				" SELECT -1 as idAttivita, '' as descAttivita, -1 as idAttivitaMaster, '' as descMaster, RagioneSociale, (OrF.numero || '-' || OrF.anno) as codTicket, COALESCE(FileOrdiniFornitore.DataInserimento, OrF.data) as dataP, OrF.idOrdiniFornitore, -1 as idDocumento, 'ORD. F.' AS stato, (select count(*) from FileOrdiniFornitore where FileOrdiniFornitore.idOrdiniFornitore = OrF.idOrdiniFornitore) AS numFileOrdForn,  OrF.contratto, numero as numOrF, anno, 'Z' as statoAttivita, StatoOrdine.Stato as descStato, '0' as autoGen " +
					" FROM AssSoggettoAcquisto AS ASA " +
					" INNER JOIN OrdiniFornitoriDettagli AS OFD ON ASA.idOrdiniFornitoriDettagli=OFD.idOrdiniFornitoriDettagli" +
					" INNER JOIN OrdiniFornitore AS OrF ON OrF.idOrdiniFornitore=OFD.idOrdiniFornitore" +
					" LEFT JOIN Anagrafica ON Anagrafica.idAnagrafica = OrF.idAnagrafica " +
					" LEFT JOIN Prodotti AS P ON P.idProdotto=OFD.idProdotto " +
					" LEFT JOIN StatoOrdine on OrF.idStatoOrdine = StatoOrdine.idStatoOrdine " +
					" LEFT JOIN TipologiaSpese AS TS ON P.idTipologiaSpesa=TS.idTipologiaSpesa" +
					" LEFT JOIN FileOrdiniFornitore " +
					" ON FileOrdiniFornitore.idOrdiniFornitore = OrF.idOrdiniFornitore " +
					" WHERE ASA.idSoggetto="+idSoggetto + " AND (OrF.contratto <> 1 OR OrF.contratto is null) "+
					" AND (TS.lavoro = 1 OR TS.Materiale = 1) group by RagioneSociale, OrF.numero, OrF.anno, OrF.data, OrF.idOrdiniFornitore,OrF.contratto, FileOrdiniFornitore.DataInserimento, statoordine.stato  "; 
		// Third part: contract orders. In SQLite substr(x, 0, 9) yields the first 8 characters, so
		// a 14-character timestamp keeps its date and gets '000000' as its time; rows of the same
		// order on the same day then become identical and UNION keeps only one, leaving one group
		// per contract order per day.
		String queryContratti = query2
				+  " UNION " +
				 " SELECT -1 as idAttivita, '' as descAttivita, -1 as idAttivitaMaster, '' as descMaster, RagioneSociale, (OrF.numero || '-' || OrF.anno) as codTicket, substr(COALESCE(FileOrdiniFornitore.DataInserimento, OrF.data), 0, 9) || '000000' "
				 + "as dataP, OrF.idOrdiniFornitore, -1 as idDocumento, 'ORD. F.' AS stato, (select count(*) from FileOrdiniFornitore where FileOrdiniFornitore.idOrdiniFornitore = OrF.idOrdiniFornitore) AS numFileOrdForn, OrF.contratto, numero as numOrF, anno," +
					" 'Z' as statoAttivita, StatoOrdine.Stato as descStato, '0' as autoGen " +
					" FROM AssSoggettoAcquisto AS ASA "
					+ " INNER JOIN OrdiniFornitoriDettagli AS OFD ON ASA.idOrdiniFornitoriDettagli=OFD.idOrdiniFornitoriDettagli"
					+ " INNER JOIN OrdiniFornitore AS OrF ON OrF.idOrdiniFornitore=OFD.idOrdiniFornitore" +
					" LEFT JOIN Anagrafica ON Anagrafica.idAnagrafica = OrF.idAnagrafica " +
					" LEFT JOIN Prodotti AS P ON P.idProdotto=OFD.idProdotto " +
					" LEFT JOIN StatoOrdine on OrF.idStatoOrdine = StatoOrdine.idStatoOrdine " +
					" LEFT JOIN TipologiaSpese AS TS ON P.idTipologiaSpesa=TS.idTipologiaSpesa" +
					" LEFT OUTER JOIN FileOrdiniFornitore ON FileOrdiniFornitore.idOrdiniFornitore = OrF.idOrdiniFornitore " +
					" WHERE ASA.idSoggetto="+idSoggetto + " AND OrF.contratto = 1 "
					+ " AND (TS.lavoro = 1 OR TS.Materiale = 1) group by RagioneSociale, OrF.numero, OrF.anno, OrF.data, OrF.idOrdiniFornitore,OrF.contratto, FileOrdiniFornitore.DataInserimento, statoordine.stato  ";
		
		// Fourth part: for auto-generating orders/quotes only the lowest idAttivita per
		// idOrdinePreventivoDettaglio is listed, flagged autoGen '1', so several activities of one
		// detail show as a single group. The outer query sorts all parts newest dataP first, then
		// by state and ticket code.
		String query3 = queryContratti
			+	" UNION  "+
				" select distinct vistarighedettagliosoggetti.idAttivita, vistarighedettagliosoggetti.descAttivita,vistarighedettagliosoggetti.idAttivitaMaster,'' as descMaster,  '' as RagioneSociale, codTicket, dataPrevista as dataP, -1 as idOrdiniFornitore, -1 as idDocumento, '' as stato, 0 as numFileOrdForn, 0 as contratto, 0 as numOrF, 0 as anno, " +
							" Attivita.statoAttivita, StatoAttivita.descrizioneGol as descStato, '1' as autoGen " +
							" from vistarighedettagliosoggetti " +
							" INNER JOIN Attivita ON Attivita.idAttivita = vistarighedettagliosoggetti.idAttivita " +
							" LEFT JOIN StatoAttivita on StatoAttivita.statoAttivita = Attivita.statoAttivita " +
							" LEFT JOIN RapportiniDettaglio on RapportiniDettaglio.idRapportinoDettaglio = vistarighedettagliosoggetti.idRapportinoDettaglio" +
							" LEFT JOIN TipologiaSpese AS TS ON TS.idTipologiaSpesa = RapportiniDettaglio.idTipologiaSpese " +
							" LEFT JOIN Rapportini on Rapportini.idRapportino = vistarighedettagliosoggetti.idRapportino  " +
							" where vistarighedettagliosoggetti.idAttivita in "+
							" (SELECT MIN(vistarighedettagliosoggetti.idAttivita) from Attivita " +
							" left join vistarighedettagliosoggetti on Attivita.idAttivita = vistarighedettagliosoggetti.idAttivita" +
							" LEFT JOIN OrdiniPreventivi on OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo " +
							" LEFT JOIN RapportiniDettaglio on RapportiniDettaglio.idRapportinoDettaglio = vistarighedettagliosoggetti.idRapportinoDettaglio" +
							" LEFT JOIN TipologiaSpese AS TS ON TS.idTipologiaSpesa = RapportiniDettaglio.idTipologiaSpese " +
							" WHERE COALESCE(OrdiniPreventivi.generaAutomatOrdPrevDettDopoInsAtt, 0 ) = 1" +
							" AND vistarighedettagliosoggetti.idSoggetto = " + idSoggetto + " AND (TS.lavoro = 1 OR TS.Materiale = 1)" +
							" group by Attivita.idOrdinePreventivoDettaglio) " +
						" AND (TS.lavoro = 1 OR TS.Materiale = 1)) " +
						" as a " +
						" ORDER BY a.dataP DESC,  a.statoAttivita, a.descStato," +
						"a.codTicket DESC";
 
		// Each returned row becomes group i; the branches below fill rapportiniDettaglio for i
		// according to the row's kind.
		attivita.addAll(db.eseguiQuery(query3, null));
		if (attivita.size() > 0) {
			for (int i = 0; i < attivita.size(); i++) {
			
				if (!daDocumentale) {
					attivita.get(i).put("numFileOrdForn",0);
				}
				// Righe non legate a ordini fornitore
				if (attivita.get(i).getAsInteger("idOrdiniFornitore") < 0) {
					// Righe di rapportino
					if (attivita.get(i).getAsInteger("idDocumento") < 0) {
						// descMaster comes back empty from the query and is filled here from the
						// master activity's Descrizione when that activity exists locally.
						if (attivita.get(i).get("idAttivitaMaster") != null) {
							ContentValues cv = db.getRecord("select Descrizione as descMaster from Attivita where idAttivita = " + attivita.get(i).getAsInteger("idAttivitaMaster"));
					
							if (cv != null) {
								attivita.get(i).put("descMaster", cv.getAsString("descMaster"));
							}
					
						}
				
						String query = "";
				
						// Default filter: the children are the report rows of this activity only.
						query = " and vs.idAttivita = " + attivita.get(i).getAsInteger("idAttivita");
							if (attivita.get(i).get("autoGen") != null) {
								if (attivita.get(i).getAsInteger("autoGen") != 0) {
									ContentValues cv = db.getRecord("SELECT idOrdinePreventivoDettaglio from Attivita where idAttivita = " + attivita.get(i).getAsInteger("idAttivita") );
									if (cv.get("idOrdinePreventivoDettaglio") != null && !cv.getAsString("idOrdinePreventivoDettaglio").equals("")) {
										query = " and rapportiniDettaglio.idOrdinePreventivoDettaglio = " + cv.getAsString("idOrdinePreventivoDettaglio");
									}
								}
							}
				
						ArrayList<ContentValues> rapportini = new ArrayList<>();
						// Two-part UNION: non-labour work/material rows one by one, and labour
						// rows ('manodopera' expense types) merged per report, operator and report
						// number, with quantities summed and Dettaglio texts joined by ';'. Merged
						// labour rows carry '' as idRapportinoDettaglio and idProdotto; SQLite
						// names UNION columns after the first SELECT, so the unaliased sum still
						// reads as Quantita. Sorting by client name keeps the rows of one client
						// next to each other for the merge below.
						rapportini.addAll(db.eseguiQuery(
								"Select vs.idAttivitaMaster, vs.Titolo, vs.idRapportinoDettaglio, vs.idAttivita, vs.nome, vs.idOperatore, vs.idProdotto, vs.descPartitario," +
										" vs.idSoggetto, vs.Quantita, vs.idUDM, vs.dataRapportino, vs.Dettaglio, vs.descAttivita, vs.idSessioneSincro, vs.idRapportino, " +
										" Contatti.Nome || ' ' || Contatti.Cognome as nomeOperatore , UnitaMisura.descrizioneUDM, vs.anno, vs.numero, Rapportini.nomeFirmaCliente " +
										" from VistaRigheDettaglioSoggetti as vs " +
										" left join Contatti ON Contatti.idContatto = vs.idOperatore" +
										" inner join RapportiniDettaglio ON vs.idRapportinoDettaglio = RapportiniDettaglio.idRapportinoDettaglio " +
										" LEFT JOIN TipologiaSpese ON TipologiaSpese.idTipologiaSpesa=RapportiniDettaglio.idTipologiaSpese" +
										" LEFT JOIN UnitaMisura ON UnitaMisura.idUDM = vs.idUDM " +
										" LEFT JOIN Rapportini on vs.idRapportino = Rapportini.idRapportino " +
										" WHERE (COALESCE(TipologiaSpese.Lavoro,0)=1 OR COALESCE(TipologiaSpese.Materiale,0)=1) " +
										" AND TipologiaSpese.TipologiaSpesa NOT LIKE '%manodopera%' " +
										" and vs.idSoggetto = " + idSoggetto + query

								+ " UNION " +
										" Select min(vs.idAttivitaMaster) as idAttivitaMaster, 'Manodopera' as Titolo, '' as idRapportinoDettaglio, min(vs.idAttivita) as idAttivita, min(vs.nome) as nome, vs.idOperatore, '' as idProdotto, min(vs.descPartitario) as descPartitario, min(vs.idSoggetto) as idSoggetto, sum(vs.Quantita), min(vs.idUDM) as idUDM, min(vs.dataRapportino) as dataRapportino, group_concat(vs.Dettaglio, ';') as  Dettaglio, '' as  descAttivita, '' as idSessioneSincro, min(vs.idRapportino) as idRapportino, " +
										" min(Contatti.Nome) || ' ' || min(Contatti.Cognome) as nomeOperatore , min(UnitaMisura.descrizioneUDM), vs.anno, vs.numero, Rapportini.nomeFirmaCliente " +
										" from VistaRigheDettaglioSoggetti as vs " +
										" left join Contatti ON Contatti.idContatto = vs.idOperatore" +
										" inner join RapportiniDettaglio ON vs.idRapportinoDettaglio = RapportiniDettaglio.idRapportinoDettaglio" +
										" LEFT JOIN TipologiaSpese ON TipologiaSpese.idTipologiaSpesa=RapportiniDettaglio.idTipologiaSpese" +
										" LEFT JOIN UnitaMisura ON UnitaMisura.idUDM = vs.idUDM" +
										" LEFT JOIN Rapportini on vs.idRapportino = Rapportini.idRapportino" +
										" WHERE (TipologiaSpese.TipologiaSpesa LIKE '%manodopera%' " +
										" and vs.idSoggetto = " + idSoggetto + query + ") " +
										" group by vs.idRapportino, vs.idOperatore, numeroRapportino" +
										" order by nomeFirmaCliente, dataRapportino, DescrizioneUDM desc"
							, null));
						
						// Righe consecutive con stesso cliente, unita' di misura e prodotto vengono unite sommando le quantita'
						double quantitaTotale = 0;
						String cliente = "";
						String descUM = "";
						String prodotto = "";
						// A row with any of the four fields null is left alone and does not reset
						// the running keys; a row with an empty client name never merges. Example:
						// consecutive rows for the same client, unit and product with quantities
						// 2, 3 and 1 give totals 2, 5 and 6; the first two get
						// nascondiPerDuplicazione and only the last stays, showing 6. Merged
						// labour rows all have '' as idProdotto, so they match each other on
						// product.
						for (int j = 0; j < rapportini.size(); j++) {
							if (rapportini.get(j).get("nomeFirmaCliente") != null && rapportini.get(j).get("Quantita") != null && rapportini.get(j).get("DescrizioneUDM") != null && rapportini.get(j).get("idProdotto") != null) {
									double quantitaAttuale = rapportini.get(j).getAsDouble("Quantita");
									String clienteAttuale = rapportini.get(j).getAsString("nomeFirmaCliente");
									String descUMAttuale = rapportini.get(j).getAsString("DescrizioneUDM");
									String prodottoAttuale = rapportini.get(j).getAsString("idProdotto");
							
									if (!clienteAttuale.equals("") && clienteAttuale.equals(cliente) && descUMAttuale.equals(descUM) && prodottoAttuale.equals(prodotto)) {
										quantitaTotale += quantitaAttuale;
										rapportini.get(j - 1).put("nascondiPerDuplicazione", 1);
										rapportini.get(j).put("Quantita", quantitaTotale);
										// Operator names accumulate in the surviving row: the
										// previous row's text is kept when it already contains the
										// current name, otherwise the current name is put in front
										// of it, followed by ';' and a line break.
										String stringaOperatore = rapportini.get(j-1).getAsString("nomeOperatore").contains(rapportini.get(j).getAsString("nomeOperatore")) ? rapportini.get(j-1).getAsString("nomeOperatore") : rapportini.get(j).getAsString("nomeOperatore") + ";\n " + rapportini.get(j-1).getAsString("nomeOperatore");
										rapportini.get(j).put("nomeOperatore", stringaOperatore);
									}
									else {
										descUM = descUMAttuale;
										cliente = clienteAttuale;
										prodotto = prodottoAttuale;
										quantitaTotale = quantitaAttuale;
									}
							
								}
		
						
						}
						// Only rows not hidden by the merge become the group's children.
						ArrayList<ContentValues> temp = new ArrayList<>();
						for (int j = 0; j < rapportini.size(); j++) {
							if (rapportini.get(j).get("nascondiPerDuplicazione") == null)
								temp.add(rapportini.get(j));
						}
						for (ContentValues cvRapp: temp) {
							ContentValues allegato = new ContentValues();
							// Merged labour rows have no single detail id, so the attachment
							// lookup covers every detail of their report; other rows check their
							// own detail. allegati is true when a FileRimborsiRapportini record is
							// found.
							if (cvRapp.getAsString("idRapportinoDettaglio").equals("")) {
								allegato = db.getRecord("SELECT * FROM FileRimborsiRapportini WHERE idRapportinoDettaglio in (SELECT idRapportinoDettaglio FROM RapportiniDettaglio WHERE idRapportino = " + cvRapp.getAsString("idRapportino") + ")");
							} else {
								allegato = db.getRecord("SELECT * FROM FileRimborsiRapportini WHERE idRapportinoDettaglio = " + cvRapp.getAsString("idRapportinoDettaglio"));
							}
							cvRapp.put("allegati", allegato != null);
						}
				
						rapportiniDettaglio.put(i, temp);
							
					}
					else {
						// Righe di documento
						ArrayList<ContentValues> documentiVendita = new ArrayList<>();
						// Document group: the sales document rows linked to the subject for this
						// idDocumento, with the document date and company name.
						documentiVendita.addAll(db.eseguiQuery("SELECT DR.*, DT.DataDocumento, DT.RagioneSociale FROM AssSoggettoAcquisto AS ASA INNER JOIN DocumentiRighe AS DR ON ASA.idRiga=DR.idRiga INNER JOIN DocumentiTestata AS DT ON DT.idDocumento=DR.idDocumento WHERE " +
										"ASA.idSoggetto=" + idSoggetto + " AND DT.idDocumento = " + attivita.get(i).getAsInteger("idDocumento"), null));
						rapportiniDettaglio.put(i, documentiVendita);
					}
				}
				else {
					// Ordini Acquisto
					ArrayList<ContentValues> ordiniAcquistoDettagli = new ArrayList<>();
					// Supplier order group: a synthetic 'separatoreDettaglio' row with ordinamento
					// 0 is unioned with the order lines (ordinamento 1), so after ORDER BY
					// ordinamento the separator comes first, even when the order has no lines for
					// this subject.
					ordiniAcquistoDettagli.addAll(db.eseguiQuery( 
					" SELECT 'separatoreDettaglio' as tipoElemento, '' as codTicket, '' as dataP, '' as Descrizione, '' as idOrdiniFornitoriDettagli, '' as idOrdiniFornitore, '' as quantita, '' as idProdotto, '' as codiceProdotto, '' as codiceUDM, '' as nome, '' as cognome, '' as RagioneSociale, 0 as ordinamento " +
					" UNION " +
					" SELECT 'dettaglio' as tipoElemento, (OrF.numero || '-' || OrF.anno) as codTicket, OrF.data as dataP, OFD.Descrizione, OFD.idOrdiniFornitoriDettagli, OrF.idOrdiniFornitore, OFD.quantita, OFD.idProdotto, P.CodiceProdotto, U.CodiceUDM, Contatti.Nome, Contatti.Cognome, RagioneSociale, 1 as ordinamento " +
					" FROM AssSoggettoAcquisto AS ASA " +
					" INNER JOIN OrdiniFornitoriDettagli AS OFD ON ASA.idOrdiniFornitoriDettagli=OFD.idOrdiniFornitoriDettagli" +
					" INNER JOIN OrdiniFornitore AS OrF ON OrF.idOrdiniFornitore=OFD.idOrdiniFornitore" +
					" LEFT JOIN Anagrafica ON Anagrafica.idAnagrafica = OrF.idAnagrafica " +
					" LEFT JOIN Prodotti AS P ON P.idProdotto=OFD.idProdotto " +
					" LEFT JOIN TipologiaSpese AS TS ON P.idTipologiaSpesa=TS.idTipologiaSpesa" +
					" LEFT JOIN UnitaMisura AS U ON U.idUDM = OFD.idUDM " +
					" LEFT JOIN Contatti ON Contatti.idContatto = OFD.idOperatore " +
					" WHERE ASA.idSoggetto="+idSoggetto + " AND OrF.idOrdiniFornitore = " + attivita.get(i).getAsInteger("idOrdiniFornitore")
					+ " order by ordinamento",
					null));
				
					ArrayList<ContentValues> rapportiniFornitore = new ArrayList<ContentValues>();
				
				
					// Files of this order linked to the subject, preceded by a separator row built
					// the same way.
					rapportiniFornitore.addAll(db.eseguiQuery(
						" SELECT 'separatoreRapportinoFornitore' as tipoElemento, '' as nomeFile, '' as dataInserimento, '' as nomeOperatore, '' as idFile, '' as idOrdiniFornitore, 0 as ordinamento " +
						" UNION " +
						" SELECT 'rapportinoFornitore' as tipoElemento, nomeFile, FileOrdiniFornitore.dataInserimento, (Nome || ' ' || Cognome) as nomeOperatore, FileOrdiniFornitore.idFile, '' as idOrdiniFornitore, 1 as ordinamento " +
						"" +
						" FROM FileOrdiniFornitore " +
						" LEFT JOIN AssRapportiniFornitoreSoggetti on AssRapportiniFornitoreSoggetti.idFile = FIleOrdiniFornitore.idFile " +
						" LEFT JOIN Contatti on FileOrdiniFornitore.idOperatore = Contatti.idContatto " +
						" where AssRapportiniFornitoreSoggetti.idSoggetto = " + idSoggetto + " AND FileOrdiniFornitore.idOrdiniFornitore = " + attivita.get(i).getAsInteger("idOrdiniFornitore") +
						" order by ordinamento"
				
				
					));
					// Appends the file separator, then each file followed by the activities closed
					// through its subject association, giving children in the order: lines
					// separator, lines, files separator, file, its activities, next file, and so
					// on. File rows without an idFile are skipped.
					for (ContentValues cv : rapportiniFornitore) {
						if (cv.get("tipoElemento") != null && cv.getAsString("tipoElemento").equals("separatoreRapportinoFornitore")) {
							ordiniAcquistoDettagli.add(cv);
						}
						else {
							if (cv.get("idFile") == null || cv.getAsString("idFile").equals(""))
								continue;
							ordiniAcquistoDettagli.add(cv);
								
							
							ordiniAcquistoDettagli.addAll(db.eseguiQuery(
									" SELECT 'attivitaRapportinoFornitore' as tipoElemento, Attivita.descrizione, Attivita.codTicket, statoAttivita.descrizioneGol as statoAttivita, '' as idOrdiniFornitore, Attivita.dataPrevista " +
											" FROM AssRapportiniFornitoreSoggetti ARS " +
											" LEFT JOIN Attivita on Attivita.idAssociazioneChiusuraDaRappFornSogg = ARS.idAssociazione " +
											" LEFT JOIN StatoAttivita on Attivita.statoAttivita = statoAttivita.statoAttivita " +
											" where ARS.idFile = " + cv.getAsString("idFile")));
							
							
						}
					}
				
				
				
				
					rapportiniDettaglio.put(i, ordiniAcquistoDettagli);
				}
			}
		}
		// Report rows are the only children whose query has neither an idOrdiniFornitore nor an
		// idDocumento column, so only they get the product description and unit code; i can count
		// from 0 because every group index has an entry.
		if (rapportiniDettaglio.size() > 0) {
			for (int i = 0; i < rapportiniDettaglio.size(); i++) {
				ArrayList<ContentValues> rappDettaglioDettaglio = rapportiniDettaglio.get(i);
				for (int j = 0; j < rappDettaglioDettaglio.size(); j++) {
					ContentValues cv = rappDettaglioDettaglio.get(j);
					if (!cv.containsKey("idOrdiniFornitore") && !cv.containsKey("idDocumento")) {
						// The INNER JOIN on UnitaMisura means a product without a unit returns no
						// record, and the row then keeps its values unchanged.
						ContentValues cvP = db.getRecord("select Prodotti.Prodotto as descProdotto,UnitaMisura.CodiceUDM from Prodotti INNER JOIN UnitaMisura ON Prodotti.idUDM = UnitaMisura.idUDM where idProdotto=" + cv.getAsInteger("idProdotto"));
						if (cvP != null) {
							cv.put("descProdotto", cvP.getAsString("descProdotto"));
							cv.put("descrizioneUDM", cvP.getAsString("CodiceUDM"));
						}
					}
				}
			}
		}
		// The adapter receives the same list and map instances this method fills; each call
		// replaces the previous adapter.
		listAdapter = new ExpandableAdapterRigheSoggetti(
				this,
				attivita,
				rapportiniDettaglio
		);
		expListView.setAdapter(listAdapter);
		db.close();
		
	}

	
	/**
	 * Button handler that closes the screen.
	 */
	public 	void annulla(View v) {
		finish();
	}
	
	
	/**
	 * Set in onCreate when the activity from the intent belongs to an auto-generating order/quote.
	 */
	boolean ordGenerato = false;
	
	private int idAttivita = 0;
	/**
	 * Detail id of that order/quote, 0 otherwise.
	 */
	private int idOrdDettGenerato = 0;
	
	/**
	 * Shows the additional field values of the subject tied to no report (idRapportino null or 0),
	 * each as its label above a line with insertion date and value.
	 */
	private void caricaRigheFuoriRapportino() {
		String query = "select CampiAggiuntivi.*, ValoriInterventi.* from ValoriInterventi INNER JOIN CampiAggiuntivi ON CampiAggiuntivi.id = ValoriInterventi.idCampoAggiuntivo where idSoggetto = " + idSoggetto + " and ifnull(idRapportino,0) = 0";
		DatabaseHandler db = new DatabaseHandler(this);
		
		ArrayList<ContentValues> valori = db.eseguiQuery(query, null);
		
		if (valori.size() > 0) {
		
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < valori.size(); i++) {
				View nuovoTesto;
				
				String valoreDaVisualizzare = valori.get(i).getAsString("Valore");
				String etichetta = valori.get(i).getAsString("etichetta");
				Integer idValoreIntervento = valori.get(i).getAsInteger("idValoreIntervento");
				
				View nuovoTitolo = inflater.inflate(R.layout.titolo_per_inflate, null);
				
				TextView testo =(TextView) nuovoTitolo.findViewById(R.id.titoloInflate);
				testo.setText(etichetta);
				nuovoTesto = inflater.inflate(R.layout.dato_ulteriore_campo_mostra_testo_layout, null);
				// Keeps idValoreIntervento on the text view as its tag.
				nuovoTesto.findViewById(R.id.Testo).setTag(idValoreIntervento);
				((TextView) nuovoTesto.findViewById(R.id.Testo)).setText(Utility.numberToData(valori.get(i).getAsLong("DataInserimento")) + " - " + valoreDaVisualizzare);
				linearVIFuoriRapportino.addView(nuovoTitolo);
				linearVIFuoriRapportino.addView(nuovoTesto);
			}
		}
		else {
			// With no values, any views already in the container are removed.
			if (linearVIFuoriRapportino.getChildCount() > 0) {
				linearVIFuoriRapportino.removeAllViews();
			}
		
		
		}
		db.close();
		
	}
	
	/**
	 * Button handler; does nothing when Utility.isOnline reports no connection. Otherwise runs a
	 * background task: onPreExecute shows a blocking progress dialog, doInBackground calls the
	 * service and writes the result to the database, onPostExecute closes the dialog and, unless
	 * the result is "ERR", refreshes the screen.
	 */
	public void scaricaStoricoSoggetto(View v) {
		
		if (Utility.isOnline(this)) {
			new AsyncTask<Void, Integer, String>() {
				ProgressDialog pd = null;
				// Used to build the dialog and the database handler on the UI thread.
				final Context ctx = RigheDettaglioSoggetti.this;
				final SharedPreferences pref = getSharedPreferences("GOL", MODE_PRIVATE); 
				
				@Override
				protected String doInBackground(Void... arg0) {
					try {
						boolean https = pref.getString("URL", "").contains("http:") ? false : true;
						
						// The endpoint comes from Utility.testaConnessione given the primary and
						// secondary URLs stored in the GOL preferences.
						String URL = Utility.testaConnessione(pref.getString("URL", ""), pref.getString("URL2",""));
						URL servizioUrl = new URL(URL);
						URLConnection uc = servizioUrl.openConnection();
						uc.setConnectTimeout(3000);
						uc.setReadTimeout(5000);
						
						// Request for the scaricaStoricoSoggetto operation with the stored
						// credentials, the current company and operator from Sessione, and this
						// subject.
						SoapObject request = new SoapObject("app.outlink.gol", "scaricaStoricoSoggetto");
						
						request.addProperty("nomeUtente", pref.getString("mail", ""));
						request.addProperty("password", pref.getString("password", ""));
						request.addProperty("idDitta", Sessione.getIdDitta());
						request.addProperty("idSoggetto", idSoggetto);
						request.addProperty("idOperatore", Sessione.getidContatto());
						
						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						// dotNet makes ksoap2 serialize in the form expected by ASP.NET web
						// services such as the .asmx endpoint below.
						envelope.dotNet = true;
						envelope.setOutputSoapObject(request);
						
						// The transport timeout is 70000 ms, far longer than the 3000/5000 ms set
						// on the URLConnection above.
						HttpTransportSE androidHttpTransport = new HttpTransportSE(servizioUrl + "/Sincronizzatore.asmx", 70000);

						List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
						// Asks the server to close the HTTP connection after the response.
						HeaderProperty hpHeaderProperty = new HeaderProperty("Connection","close");
						headerList.add(hpHeaderProperty);

						androidHttpTransport.call("app.outlink.gol/scaricaStoricoSoggetto", envelope, headerList);
						Object response = null;
							
						response = envelope.bodyIn;

						// A SOAP fault is reported as "ERR" without touching the database.
						if (response instanceof SoapFault) {
							return "ERR";
						} else {
							// The result string goes to Utility.decomprimi, which returns the path
							// of the file the JSON is then read from.
							response = ((SoapObject) response).getProperty("scaricaStoricoSoggettoResult").toString();
							
							
							String path = Utility.decomprimi(response.toString());
							
							FileReader fr = new FileReader (path) ;
						    String risultato = "" ;
						    try {
						        char[] a = new char[1024] ;
						        int leti = fr.read(a) ; // legge una parte
						        for (int i=0;i<leti;i++) risultato = risultato + a[i] ;
						    } catch (Exception e) { }
						    finally {
						        fr.close();
						    }
						    
						    // One handler for all tables, closed in the finally block even when
						    // parsing or writing fails.
						    DatabaseHandler db = new DatabaseHandler(RigheDettaglioSoggetti.this);
						    try {
						    JSONObject jObject = Utility.costruisciJsonObject(path);
						    
						    AssSoggettoAcquisto assSoggAcq = new AssSoggettoAcquisto();
						    OrdiniFornitore ordineFornitore = new OrdiniFornitore();
						    OrdiniFornitoriDettagli ordFornDett = new OrdiniFornitoriDettagli();
						    DocumentiTestata docTestata = new DocumentiTestata();
						    Attivita attivita = new Attivita();
						    RapportiniDettaglio rappDettaglio = new RapportiniDettaglio();
						    FileOrdiniFornitore fileOrdForn = new FileOrdiniFornitore();
					        
					        // Each table is written only when its name is a key of the JSON
					        // object, in this fixed order; absent tables stay as they are.
					        if (jObject.has(assSoggAcq.getNomeTabella())){
					        	inserisciDati(jObject.getJSONArray(assSoggAcq.getNomeTabella()), db, assSoggAcq);
					        }
					        if (jObject.has(ordineFornitore.getNomeTabella())) {
					        	inserisciDati(jObject.getJSONArray(ordineFornitore.getNomeTabella()), db, ordineFornitore);
					        }
					        if (jObject.has(ordFornDett.getNomeTabella())) {
					        	inserisciDati(jObject.getJSONArray(ordFornDett.getNomeTabella()), db, ordFornDett);
					        }
					        if (jObject.has(docTestata.getNomeTabella())){
					        	inserisciDati(jObject.getJSONArray(docTestata.getNomeTabella()), db, docTestata);
					        }
					        if (jObject.has(attivita.getNomeTabella())) {
					        	inserisciDati(jObject.getJSONArray(attivita.getNomeTabella()), db, attivita);
					        }
					        if (jObject.has(rappDettaglio.getNomeTabella())) {
					        	inserisciDati(jObject.getJSONArray(rappDettaglio.getNomeTabella()), db, rappDettaglio);
					        }
					        if (jObject.has(fileOrdForn.getNomeTabella())) {
						        inserisciDati(jObject.getJSONArray(fileOrdForn.getNomeTabella()), db, fileOrdForn);
					        }
						    } finally {
						        db.close();
						    }
						}
					
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including network and JSON errors, becomes "ERR", so
						// onPostExecute leaves the data and the banner unchanged.
						return "ERR";
					}
					return "";
				}

				// Aggiorna o inserisce i record, saltando quelli locali ancora da sincronizzare
				private void inserisciDati(JSONArray jsArray, DatabaseHandler db, AbstractTable abstractTable) throws JSONException {
					SQLiteStatement insert = null;
					SQLiteStatement update = null;
					int length = jsArray.length();
				    for (int k = 0; k < length; k++) {
				    	ContentValues cv = null;
				    	if(abstractTable.getNomeTabella().equals(new Attivita().getNomeTabella())){
							cv = db.getRecord("select idAttivita, COALESCE(daSincronizzare,0) as daSincronizzare from Attivita where idAttivita = " + jsArray.getJSONObject(k).getInt("idAttivita"));
							
							if(cv != null && cv.size() > 0 ){
								if(cv.getAsInteger("daSincronizzare") == 1){
									continue;
								}
							}
				    	}
				    	else if(abstractTable.getNomeTabella().equals(new RapportiniDettaglio().getNomeTabella())){
				    		// The INNER JOIN with Rapportini means a detail whose report is
				    		// missing locally yields no record, so it is not treated as pending
				    		// and goes through the upsert.
				    		cv = db.getRecord("select idRapportinoDettaglio, COALESCE(RapportiniDettaglio.daSincronizzare,0) as daSincronizzare from RapportiniDettaglio inner join Rapportini on RapportiniDettaglio.idRapportino=Rapportini.idRapportino where idRapportinoDettaglio = " + jsArray.getJSONObject(k).getInt("idRapportinoDettaglio"));
				    		
				    		if(cv != null && cv.size() > 0 ){
								if(cv.getAsInteger("daSincronizzare") == 1){
									continue;
								}
							}
				    	}
				    	
						// Both statements are compiled once, on the first record not skipped, and
						// reused; the update text is built from that first record, so later
						// records are bound against the same statement. If every record is
						// skipped, nothing is compiled and the null checks after the loop skip
						// closing.
						if (insert == null) insert = db.getReadableDatabase().compileStatement(abstractTable.costruisciInsertStatement());
						if (update== null) update = db.getReadableDatabase().compileStatement(abstractTable.costruisciUpdateStatement(jsArray.getJSONObject(k)));
					
						// Clearing the bindings keeps values of the previous record from carrying
						// over into this one.
						insert.clearBindings();
						update.clearBindings();
				        
						abstractTable.costruisciUpdateParametri(update, jsArray.getJSONObject(k), RigheDettaglioSoggetti.this);
				        if (update.executeUpdateDelete() == 0) {
							abstractTable.costruisciInsertParametri(insert, jsArray.getJSONObject(k), RigheDettaglioSoggetti.this);
							insert.executeInsert();
				        }
				    }
					if (insert != null) insert.close();
					if (update != null) update.close();
				}

				@Override
				protected void onPreExecute() {
					pd = new ProgressDialog(ctx);
					pd.setMax(100);
					pd.setTitle(ctx.getResources().getString(R.string.sincronizzazione));
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// The user cannot dismiss the dialog; it stays until onPostExecute cancels it.
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					pd.cancel();
					
					// result is either "ERR" or an empty string here.
					if (!result.equals("ERR")) {
						
						// After a successful download the one-year limit no longer applies, so the
						// banner is hidden and sincCompleta = 1 is stored for the subject's
						// ScadenziarioSoggetti row, which keeps the banner hidden on the next
						// onCreate.
						txtDataFrom.setVisibility(View.GONE);
						    DatabaseHandler db = new DatabaseHandler(ctx);
						    ContentValues cv = new ContentValues();
							ContentValues scadenziario = new ContentValues();
							cv.put("sincCompleta",1);
							scadenziario.put("idSoggetto",idSoggetto);
							db.update(new ScadenziarioSoggetti(), cv, scadenziario);
							db.close();
					        // Rebuilds the list from the updated tables; the panel of values
					        // outside reports is not reloaded.
					        carica();
					}
				}      			
			}.execute();
		}
	}
}
