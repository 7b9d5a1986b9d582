/*
 * Shows the materials still to be delivered for an order detail line or an activity, and copies
 * the chosen quantities into a report (Rapportini) as detail rows. onCreate reads the ids from the
 * intent, picks the warehouse (deposito) from the report or from the contact's mobile warehouse,
 * loads order and activity context from the local database, then calls caricaLista to fill the
 * data list bound to the adapter. caricaDepositi fills the warehouse autocomplete in the
 * background and tags each dropdown row with its id, which the item click listener copies into
 * idDeposito. consegnaMateriale needs a nonzero idDeposito: it asks for one first when missing,
 * then calls inserisciRigaDaListaMateriale for each flagged row and closes the screen.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.outlink.gol.adapters.BaseAdapterListaMaterialeRapportino;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ListaMaterialePerRapportino extends GOLActivity  {

	/**
	 * Context ids taken from the intent or looked up in onCreate; 0 means not set, and every later
	 * query is built from these values.
	 */
	int idAttivita, idOrdinePreventivoDettaglio,idProdottoOrdinePreventivoDettaglio,idRapportino;
	int rigaUsoInterno;
	ListView listViewListaMateriale;
	BaseAdapterListaMaterialeRapportino adapter;
	Button buttonConsegnaMateriale;
	/**
	 * Rows shown by the list; the adapter holds this same instance, so caricaLista clears and
	 * refills it rather than replacing it.
	 */
	private ArrayList<ContentValues> data = null;
	int idAnagrafica,idOrdinePreventivo,idOperatoreAssegnato=0;
	TextView descListaMaterialeText;
	AutoCompleteTextView editTextDeposito = null;
	/**
	 * Warehouse chosen for the report; it stays 0 until a stored, mobile or picked warehouse is
	 * found, and consegnaMateriale will not insert rows while it is 0.
	 */
	private int idDeposito = 0;
	/**
	 * 0 when the material list belongs to the activity, nonzero when it belongs to the order
	 * detail line; this switches the idAttivita filters in caricaLista.
	 */
	int listaMaterialeGestitaDaDettaglioOrdine;
    CheckBox checkTutteAtt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_materiale_rapportino);

        setVisualizzazionePopup(20, 20);
		

		// Pan the window instead of resizing it, so the soft keyboard does not shrink the list
		// while typing in the warehouse field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        
		idAttivita = getIntent().getIntExtra("idAttivita",0);
		idRapportino = getIntent().getIntExtra("idRapportino",0);
		 listViewListaMateriale = (ListView) findViewById(R.id.listViewListaMateriale);
		 rigaUsoInterno = getIntent().getIntExtra("rigaUsoInterno",0);
		buttonConsegnaMateriale = (Button) findViewById(R.id.buttonConsegnaMateriale);
		descListaMaterialeText = (TextView) findViewById(R.id.descListaMaterialeText);
		checkTutteAtt = (CheckBox) findViewById(R.id.checkTutteAtt);
		idOrdinePreventivoDettaglio=getIntent().getIntExtra("idOrdinePreventivoDettaglio",0);

		editTextDeposito = (AutoCompleteTextView) findViewById(R.id.editText_deposito);
		editTextDeposito.setMaxLines(1);
		editTextDeposito.setSingleLine(true);
		editTextDeposito.setEllipsize(TextUtils.TruncateAt.END);


		final DatabaseHandler db = new DatabaseHandler(this);
		// Reads the warehouse already saved on this report; the "id - description" text matches
		// the format of the entries built in caricaDepositi.
		ContentValues c=db.getRecord("Select Rapportini.idDeposito, Depositi.descrizione from Rapportini LEFT JOIN Depositi ON Depositi.idDeposito = Rapportini.idDeposito where idRapportino="+idRapportino);
		// A null or 0 idDeposito counts as no warehouse, so the contact's mobile warehouse is
		// tried next.
		if (c!=null&&c.get("idDeposito")!=null&&c.getAsInteger("idDeposito")!=0){
			idDeposito=c.getAsInteger("idDeposito");

			String depostiInfo = c.getAsString("idDeposito") + " - " + c.getAsString("descrizione");
			editTextDeposito.setText(depostiInfo);
		}
		else {

			// Fallback: the mobile warehouse linked to the current contact for the current
			// company; when nothing is found, idDeposito stays 0.
			ContentValues c0 = db.getRecord("SELECT idDepositoMobile, descrizione FROM AssociazioneContattiADitte LEFT JOIN Depositi ON Depositi.idDeposito = AssociazioneContattiADitte.idDepositoMobile WHERE AssociazioneContattiADitte.idDitta= " + Sessione.getIdDitta() + " AND AssociazioneContattiADitte.idContatto = " + Sessione.getidContatto() + " AND AssociazioneContattiADitte.idDepositoMobile IS NOT NULL");
			if (c0 != null) {
				idDeposito = c0.getAsInteger("idDepositoMobile");

				String depostiInfo = c0.getAsString("idDepositoMobile") + " - " + c0.getAsString("descrizione");
				editTextDeposito.setText(depostiInfo);
			}
		}

		// A dropdown row's tag holds its warehouse id (set in caricaDepositi's getView), so the
		// clicked view gives the id directly.
		editTextDeposito.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Replacing an existing warehouse needs confirmation; cancelling puts the old
				// warehouse's text back into the field, because the autocomplete has already shown
				// the new choice.
				if (idDeposito!=0) {
					Utility.mostraConfermaDialog(ListaMaterialePerRapportino.this, ListaMaterialePerRapportino.this.getString(R.string.attenzione), ListaMaterialePerRapportino.this.getString(R.string.rapportino_deposito_impostato), ListaMaterialePerRapportino.this.getString(R.string.ok), ListaMaterialePerRapportino.this.getString(R.string.annulla), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DialogInterface.BUTTON_POSITIVE == which) {
								// Only the positive button adopts the new id; neither the field
								// nor idDeposito changes if the dialog is dismissed any other way.
								idDeposito = Integer.parseInt(view.getTag().toString());
							} else if (DialogInterface.BUTTON_NEGATIVE == which) {
								//reset della descrizione deposito
								ContentValues c = db.getRecord("SELECT idDeposito, descrizione FROM Depositi where idDeposito= " + idDeposito + " AND idDitta = " + Sessione.getIdDitta());
								if (c != null) {
									String depostiInfo = c.getAsString("idDeposito") + " - " + c.getAsString("descrizione");
									editTextDeposito.setText(depostiInfo);
								}
							}
						}
					});

				}
				else {

					idDeposito = Integer.parseInt(view.getTag().toString());
				}
			}
		});

		// Starts the background load of the warehouse list; it runs on its own and does not block
		// the queries below.
		caricaDepositi();
		// This reads the product of the order detail line from the intent so caricaLista can leave
		// that product out of the list; it runs before the activity lookup below, which may
		// replace idOrdinePreventivoDettaglio.
		c = db.getRecord("select idProdotto from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio);
		if (c!=null){
			if (c.get("idProdotto")!=null)
				idProdottoOrdinePreventivoDettaglio=c.getAsInteger("idProdotto");
		}
		// With an activity, order detail, order, customer, assigned operator and list ownership
		// all come from the activity's row; otherwise they come from the order detail line.
		if (idAttivita!=0){
			c = db.getRecord("select Attivita.idOrdinePreventivoDettaglio,idAnagrafica, Attivita.idOrdinePreventivo, Attivita.idAnagrafica, Attivita.idOperatoreAttivita, OrdiniPreventiviDettaglio.listaMaterialeGestitaDaDettaglioOrdine from Attivita " +
					"left join OrdiniPreventiviDettaglio on Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
					"where Attivita.idAttivita ="+idAttivita);
			if (c!=null){
				// The text "null" is skipped like a real null, so a stored "null" string leaves
				// the field at its default.
				if (c.get("idOrdinePreventivoDettaglio")!=null && !c.getAsString("idOrdinePreventivoDettaglio").equals("null"))
					idOrdinePreventivoDettaglio=c.getAsInteger("idOrdinePreventivoDettaglio");
				if (c.get("idAnagrafica")!=null)
					idAnagrafica=c.getAsInteger("idAnagrafica");
				if (c.get("idOrdinePreventivo")!=null && !c.getAsString("idOrdinePreventivo").equals("null"))
					idOrdinePreventivo=c.getAsInteger("idOrdinePreventivo");
				if (c.get("idAnagrafica")!=null)
					idAnagrafica=c.getAsInteger("idAnagrafica");
				if (c.get("idOperatoreAttivita")!=null)
					idOperatoreAssegnato=c.getAsInteger("idOperatoreAttivita");
				if (c.get("listaMaterialeGestitaDaDettaglioOrdine")!=null && !c.getAsString("listaMaterialeGestitaDaDettaglioOrdine").equals("null"))
					listaMaterialeGestitaDaDettaglioOrdine = c.getAsInteger("listaMaterialeGestitaDaDettaglioOrdine");
			}

		}
		else if (idOrdinePreventivoDettaglio!=0){

			// The order detail line carries no operator, so idOperatoreAssegnato stays 0 on this
			// path.
			String query = "SELECT OrdiniPreventivi.idAnagrafica, OrdiniPreventivi.idOrdinePreventivo, OrdiniPreventiviDettaglio.listaMaterialeGestitaDaDettaglioOrdine FROM " +
					"OrdiniPreventiviDettaglio INNER JOIN OrdiniPreventivi ON OrdiniPreventiviDettaglio.idOrdinePreventivo = OrdiniPreventivi.idOrdinePreventivo " +
					"WHERE OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio;
			c = db.getRecord(query);

			if (c!=null){
				if (c.get("idAnagrafica")!=null)
					idAnagrafica=c.getAsInteger("idAnagrafica");
				if (c.get("idOrdinePreventivo")!=null && !c.getAsString("idOrdinePreventivo").equals("null"))
					idOrdinePreventivo=c.getAsInteger("idOrdinePreventivo");

				//DISTINGUO I CASI CHE ARRIVANO DA RAPPORTINO GESTITO DA UTENTE DA QUELLI RACCHIUSI IN UN RAPPORTINO AUTOMATICO GENERATO DA ATTIVITA.
				if (c.get("listaMaterialeGestitaDaDettaglioOrdine")!=null && !c.getAsString("listaMaterialeGestitaDaDettaglioOrdine").equals("null"))
					listaMaterialeGestitaDaDettaglioOrdine = c.getAsInteger("listaMaterialeGestitaDaDettaglioOrdine");


			}
		}
		db.close();

		// Type 1 always sees the delivery button; type 2 sees it only when assigned to the
		// activity. With no activity the operator is 0, so type 2 sees it only when the contact id
		// is 0.
		if (Sessione.getTipoCapoCantiere()==1 || (Sessione.getTipoCapoCantiere()==2 && idOperatoreAssegnato==Sessione.getidContatto())){
			buttonConsegnaMateriale.setVisibility(View.VISIBLE);
		}else{
			buttonConsegnaMateriale.setVisibility(View.GONE);
		}



		//DESCRIZIONE DELL'ORIGINE DELLA LISTA MATERIALE
		if (listaMaterialeGestitaDaDettaglioOrdine == 0) {
			descListaMaterialeText.setText(getText(R.string.lista_gestita_dall_attivita));
		}else{
			descListaMaterialeText.setText(getText(R.string.lista_gestita_dal_dettaglio_ordine));
		}
		// Runs after every context field is set, because the list queries are built from them.
		caricaLista();
    }

	/**
	 * Builds the pending-materials list in three steps: one UNION query gathers candidate products
	 * from three sources, a loop adds quantities, request state and lead time to each row, and
	 * rows with nothing left to deliver or a rejected request are dropped. The adapter is created
	 * on the first call and only notified on later calls.
	 */
	private void caricaLista(){
		String query = "";
		DatabaseHandler db = new DatabaseHandler(this);
		ContentValues c = null;


		// The list is emptied in place, not reallocated, so an existing adapter keeps pointing at
		// the same list.
		if(data != null){
			data.clear();
		}else{
			data = new ArrayList<ContentValues>();
		}

		
		//CARICO QUELLO DALLA DISTINTA BASE
		query = 


				"select distinct coalesce(AssApprovigionamentoOrdiniPrevDett.ApprSuRichiesta,0) as apprSuRichiesta, AssApprovigionamentoOrdiniPrevDett.idAssApprovigionamentoOrdiniPrevDett as idAssApprovigionamentoOrdiniPrevDett, MagazzinoArticoli.giacenzaAttuale as giacenzaAttuale," +
				"MagazzinoArticoli.disponibilita as disponibilita, idAssApprovigionamentoOrdiniPrevDett,'0' as quantitaRichiesta,'0' as quantitaConsegna,'0' as valoreRichiesta,'0' as valoreConsegna, Prodotti.idProdotto as idProdotto,Prodotti.CodiceProdotto as CodiceProdotto," +
				"Prodotti.Prodotto as Prodotto,AssApprovigionamentoOrdiniPrevDett.qta as qtaOrd, AssDistintaBaseOrdiniPrevDett.qtaSpeditaDB as qtaSpeditaDB, 0 as AssDistintaBaseOrdiniPrevDett, 0 as idSoggetto from AssApprovigionamentoOrdiniPrevDett " +
				"left join MagazzinoArticoli ON MagazzinoArticoli.idProdotto = AssApprovigionamentoOrdiniPrevDett.idProdotto " +
				"inner join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = AssApprovigionamentoOrdiniPrevDett.idOrdinePreventivoDettaglio " +
				"inner join OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo " +
				"inner join Prodotti ON Prodotti.idProdotto = AssApprovigionamentoOrdiniPrevDett.idProdotto " +
				"left join AssDistintaBaseOrdiniPrevDett on AssApprovigionamentoOrdiniPrevDett.idOrdinePreventivoDettaglio = AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio and AssApprovigionamentoOrdiniPrevDett.idProdotto = AssDistintaBaseOrdiniPrevDett.idSottoProdotto " +
				"where AssApprovigionamentoOrdiniPrevDett.idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio+" and (OrdiniPreventivi.idDeposito = MagazzinoArticoli.idDeposito OR MagazzinoArticoli.idDeposito IS NULL) and coalesce(AssApprovigionamentoOrdiniPrevDett.idAssOrigine,0) = 0 and AssApprovigionamentoOrdiniPrevDett.idProdotto <> " + idProdottoOrdinePreventivoDettaglio;
		//idAttivita=0 quando rapporto gestito dall'utente
		if (listaMaterialeGestitaDaDettaglioOrdine == 0 && idAttivita!= 0) {
			query += " and AssApprovigionamentoOrdiniPrevDett.idAttivita = " + idAttivita;
		}
		else {
			query += " and AssApprovigionamentoOrdiniPrevDett.idAttivita IS NULL";
		}
		// Second branch: bill-of-materials components of the same line that have no supply row, so
		// a product is not listed twice across the first two branches.
		query += " union " +
				"select distinct 0 as apprSuRichiesta, 0 as idAssApprovigionamentoOrdiniPrevDett, MagazzinoArticoli.giacenzaAttuale as giacenzaAttuale," +
				"MagazzinoArticoli.disponibilita as disponibilita, 0 as idAssApprovigionamentoOrdiniPrevDett, '0' as quantitaRichiesta, '0' as quantitaConsegna, '0' as valoreRichiesta, '0' as valoreConsegna, " +
				"Prodotti.idProdotto as idProdotto, Prodotti.CodiceProdotto as CodiceProdotto, Prodotti.Prodotto as Prodotto, AssDistintaBaseOrdiniPrevDett.qta as qtaOrd, AssDistintaBaseOrdiniPrevDett.qtaSpeditaDB as qtaSpeditaDB, 1 as AssDistintaBaseOrdiniPrevDett, 0 as idSoggetto " +
				"from AssDistintaBaseOrdiniPrevDett " +
				"left join MagazzinoArticoli ON MagazzinoArticoli.idProdotto = AssDistintaBaseOrdiniPrevDett.idSottoProdotto " +
				"inner join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio " +
				"inner join OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo " +
				"inner join Prodotti ON Prodotti.idProdotto = AssDistintaBaseOrdiniPrevDett.idSottoProdotto " +
				"where AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio+" " +
				"and (OrdiniPreventivi.idDeposito = MagazzinoArticoli.idDeposito OR MagazzinoArticoli.idDeposito IS NULL) and AssDistintaBaseOrdiniPrevDett.idSottoProdotto " +
				"not in (select idProdotto from AssApprovigionamentoOrdiniPrevDett where idProdotto is not null and idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio+")";


		if (listaMaterialeGestitaDaDettaglioOrdine == 0 && idAttivita!= 0) {
			query += " and AssDistintaBaseOrdiniPrevDett.idAttivita = " + idAttivita;
		}
		else {
			query += " and AssDistintaBaseOrdiniPrevDett.idAttivita IS NULL";
		}
		//SOGGETTI
	query=	query+	" UNION " +
			" select distinct 1 as apprSuRichiesta, 0 as idAssApprovigionamentoOrdiniPrevDett, " +
			" MagazzinoArticoli.giacenzaAttuale as giacenzaAttuale,MagazzinoArticoli.disponibilita as disponibilita, " +
			"  0 as idAssApprovigionamentoOrdiniPrevDett, '0' as quantitaRichiesta, '0' as quantitaConsegna, '0' as valoreRichiesta, '0' as valoreConsegna, " +
			" Prodotti.idProdotto as idProdotto,Prodotti.CodiceProdotto as CodiceProdotto,Prodotti.Prodotto as Prodotto, AssScadenzarioSoggettiRicambi.qta as qtaOrd, " +
			" 0 as qtaSpeditaDB, " +
			" 2 as AssDistintaBaseOrdiniPrevDett, " +
			" AssScadenzarioSoggettiRicambi.idSoggetto  " +
			" from AssScadenzarioSoggettiRicambi " +
			" Inner join Attivita on Attivita.idSoggetto = AssScadenzarioSoggettiRicambi.idSoggetto " +
			" inner join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio " +
			" inner join OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo " +
			" left join MagazzinoArticoli ON MagazzinoArticoli.idProdotto = assscadenzariosoggettiricambi.idSottoProdotto AND " +
			"MagazzinoArticoli.idDeposito = OrdiniPreventivi.idDeposito " +
			" inner join Prodotti ON Prodotti.idProdotto = AssScadenzarioSoggettiRicambi.idSottoProdotto " +
			" where Attivita.idOrdinePreventivoDettaglio = " +idOrdinePreventivoDettaglio+
			" AND idAttivita = "+idAttivita+
			" AND idSottoProdotto not in (SELECT idSottoProdotto from ASsDistintaBaseOrdiniPRevDett where idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio+" )  and " +
			"AssScadenzarioSoggettiRicambi.idSottoProdotto <> " + idProdottoOrdinePreventivoDettaglio;


		// ORDER BY after the last branch sorts the whole UNION result by product code.
		query += " order by Prodotti.CodiceProdotto";
		
		data.addAll(db.eseguiQuery(query, null));
		
		//ELIMINO RIGHE CON QUANTITA' CONSEGNATE UGUALI A QUELLE RICHIESTE e righe che siano "rifiutate"
		
		ArrayList<ContentValues> dataFinale = new ArrayList<ContentValues>();

		
		if (data.size() > 0){
			for (int i=0;i<data.size();i++){


				// The request state is only looked up with an activity; without one statoRichiesta
				// stays unset and cannot exclude the row.
				if (idAttivita != 0) {
					c = db.getRecord("select nome from StatoRichiestaMaterialeDesc INNER JOIN RichiestaMateriale ON RichiestaMateriale.idStatoRichiestaMateriale = StatoRichiestaMaterialeDesc.idStatoRichiestaMateriale INNER JOIN RichiestaMaterialeDettaglio ON RichiestaMaterialeDettaglio.idRichiestaMateriale = RichiestaMateriale.idRichiestaMateriale INNER JOIN AssApprovigionamentoOrdiniPrevDett ON AssApprovigionamentoOrdiniPrevDett.idAssApprovigionamentoOrdiniPrevDett = RichiestaMaterialeDettaglio.idAssApprovigionamentoOrdiniPrevDett WHERE RichiestaMateriale.idAttivita = " + idAttivita + " and RichiestaMaterialeDettaglio.idProdotto = " + data.get(i).getAsInteger("idProdotto") + " and AssApprovigionamentoOrdiniPrevDett.idAssApprovigionamentoOrdiniPrevDett = " + data.get(i).getAsInteger("idAssApprovigionamentoOrdiniPrevDett"));
					if (c != null) {
						data.get(i).put("statoRichiesta", c.getAsString("nome"));
					}
				}

				//quantita' richieste che sono in attesa di evasione
				query = "select sum(qta) as qta from RichiestaMateriale " +
                        "INNER JOIN RichiestaMaterialeDettaglio ON RichiestaMateriale.idRichiestaMateriale = RichiestaMaterialeDettaglio.idRichiestaMateriale " +
                        "inner join StatoRichiestaMateriale ON StatoRichiestaMateriale.idStatoRichiestaMateriale = RichiestaMateriale.idStatoRichiestaMateriale " +
                        "inner join StatoRichiestaMaterialeDesc ON StatoRichiestaMaterialeDesc.idStatoRichiestaMateriale = StatoRichiestaMateriale.idStatoRichiestaMateriale " +
                        "where idProdotto = " + data.get(i).getAsInteger("idProdotto") + " and StatoRichiestaMaterialeDesc.Nome = 'Da evadere'";

				// This is limited to the activity only for activity-owned lists; otherwise pending
				// requests from any activity for the product are counted.
				if (listaMaterialeGestitaDaDettaglioOrdine == 0 && idAttivita !=0) {
                    query += " and idAttivita = " + idAttivita;
                }
				
				c = db.getRecord(query);


				if (c!=null && c.get("qta")!=null){
					data.get(i).put("quantitaRichiestaInCorso",c.getAsFloat("qta"));
				}

				//quantita' ordinate 
				if(data.get(i).get("AssDistintaBaseOrdiniPrevDett")!=null && data.get(i).getAsInteger("AssDistintaBaseOrdiniPrevDett") ==1){
					query = "select sum(qta) as qtaOrdinataOriginale from AssDistintaBaseOrdiniPrevDett where idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio+" and idSottoProdotto = "+data.get(i).getAsInteger("idProdotto");
					if (listaMaterialeGestitaDaDettaglioOrdine == 0 && idAttivita != 0) {
						query += " and AssDistintaBaseOrdiniPrevDett.idAttivita = " + idAttivita;
					}
					query += " group by idSottoProdotto";
				}
				else if (data.get(i).get("AssDistintaBaseOrdiniPrevDett")!=null && data.get(i).getAsInteger("AssDistintaBaseOrdiniPrevDett") ==2){
					query = "select sum(qta) as qtaOrdinataOriginale from AssScadenzarioSoggettiRicambi where "
							+ "idSoggetto = "+data.get(i).getAsInteger("idSoggetto")+" and idSottoProdotto = "+data.get(i).getAsInteger("idProdotto");

					query += " group by idSottoProdotto";
				}
				else{
					query = "select sum(qta) as qtaOrdinataOriginale from AssApprovigionamentoOrdiniPrevDett where idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio+" and idProdotto = "+data.get(i).getAsInteger("idProdotto");
					if (listaMaterialeGestitaDaDettaglioOrdine == 0 && idAttivita != 0) {
						query += " and AssApprovigionamentoOrdiniPrevDett.idAttivita = " + idAttivita;
					}
					query += " group by idProdotto";
				}
				

				c = db.getRecord(query);
				if (c!=null){
					if (c.get("qtaOrdinataOriginale")!=null)
						data.get(i).put("qtaOrdinataOriginale",c.getAsFloat("qtaOrdinataOriginale"));
					else{
						data.get(i).put("qtaOrdinataOriginale",0.0);
					}
				}
				else{
					data.get(i).put("qtaOrdinataOriginale",0.0);
				}

				//quantita' consegnate 
				float qtaConsegnate = 0;
				// cv is the same object as data.get(i), so the values put on cv below are on the
				// row itself.
				ContentValues cv = data.get(i);

				int idProdRiga = data.get(i).getAsInteger("idProdotto");

				// Delivered total = quantity already shipped against the bill of materials plus
				// the report detail quantities of this product with a negative idRapportino, for
				// example 3 + 4 = 7.
				if (cv.get("qtaSpeditaDB")!=null)
					qtaConsegnate = cv.getAsFloat("qtaSpeditaDB");
				query= " SELECT SUM(rapportiniDettaglio.Quantita) AS totaleConsegnato FROM rapportiniDettaglio"
						+" INNER JOIN OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = RapportiniDettaglio.idOrdinePreventivoDettaglio"
						+" INNER JOIN AssDistintaBaseOrdiniPrevDett ON AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio"
						+" AND AssDistintaBaseOrdiniPrevDett.idSottoProdotto = rapportiniDettaglio.idProdotto"
						+" WHERE AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio+""
						+" AND rapportiniDettaglio.idProdotto = "+ idProdRiga
						+" AND RapportiniDettaglio.idRapportino < 0";

				c = db.getRecord(query);

				if(c != null){
					if(c.get("totaleConsegnato")!= null){
						// An empty sum string is skipped so getAsFloat is not called on it.
						if(!(c.getAsString("totaleConsegnato").equals(""))){
							qtaConsegnate += c.getAsFloat("totaleConsegnato");
						}
					}

				}
				cv.put("qtaConsegnata",qtaConsegnate);
				//fornitore
				c=db.getRecord("SELECT ggTempoDiFornitura  FROM AssProdottoFornitore  WHERE idProdotto="+idProdRiga+" AND COALESCE(FornDefault,'0')='1'");
				if (c!=null){
					cv.put("ggTempoDiFornitura",c.getAsInteger("ggTempoDiFornitura"));

				} else {
					//ANAGRAFICA
					c=db.getRecord("select ggTempoDiFornitura from Anagrafica where idAnagrafica = "+idAnagrafica);
					if (c!=null){

						cv.put("ggTempoDiFornitura",c.getAsInteger("ggTempoDiFornitura"));
					}else{
						//DITTA
						c=db.getRecord("select ggTempoDiFornitura from Ditte where idDitta = "+Sessione.getIdDitta());
						if (c!=null){

							cv.put("ggTempoDiFornitura",c.getAsInteger("ggTempoDiFornitura"));
						}
					}
				}

				
				// Keeps rows with quantity still to deliver that are not rejected: ordered 10 and
				// delivered 7 leaves 3 and is kept; ordered 10 and delivered 10 leaves 0 and is
				// dropped. The state is compared in lower case.
				if((data.get(i).getAsFloat("qtaOrdinataOriginale") - data.get(i).getAsFloat("qtaConsegnata")) > 0){
					if (data.get(i).get("statoRichiesta")==null || !data.get(i).getAsString("statoRichiesta").toLowerCase().equals("rifiutata")){
						dataFinale.add(data.get(i));
					}
				}
			}
		}
		// The filtered rows are copied back into the same list object that the adapter displays.
		data.clear();
		data.addAll(dataFinale);
		if (adapter == null) {
			adapter = new BaseAdapterListaMaterialeRapportino(this, data);
			listViewListaMateriale.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		db.close();
	}


	/**
	 * Click handler for the close button; closes the screen without saving anything.
	 */
	public void chiudi(View view){
		this.finish();
	}
	/**
	 * Click handler for the delivery button. With a warehouse set, it saves it on the report and
	 * inserts the flagged rows. Without one, it asks the user to pick a warehouse and then calls
	 * itself again, now taking the insert path.
	 */
	public void consegnaMateriale(View v){
		DatabaseHandler db = new DatabaseHandler(this);
		if (idDeposito!=0) {
			db.eseguiQuery("UPDATE Rapportini SET idDeposito = " + idDeposito + " WHERE idRapportino=" + idRapportino);
		}
		db.close();
		if (idDeposito==0){
			db = new DatabaseHandler(this);
			// Warehouses offered: company warehouses not tied to a vertical store, either free or
			// tied to an order already used in this report's detail rows. They are sorted with
			// order-free ones first, then by the mobile and production flags, then by the number
			// after 'n°' in the description, then by description.
			final ArrayList<ContentValues> dep = db.eseguiQuery("Select * from Depositi where idDitta="+Sessione.getIdDitta()+" and (idOrdinePreventivo is null or idOrdinePreventivo = 0 or idOrdinePreventivo in (select idOrdinePreventivo from RapportiniDettaglio where idRapportino="+idRapportino+")) and COALESCE(idMagazzinoVerticale, 0) = 0  order by case when idOrdinePreventivo is null then 0 else 1 end, coalesce(mobile, 0), coalesce(produzione, 0), CASE WHEN idOrdinePreventivo IS NULL THEN 0 ELSE CAST (SUBSTR(descrizione, INSTR(LOWER(descrizione), 'n°') + 2, INSTR(SUBSTR(descrizione, INSTR(LOWER(descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER) END, descrizione", null);
			db.close();
			String[] selDepositi = new String[dep.size()];
			for(int j=0;j<dep.size();j++){
				selDepositi[j] = dep.get(j).getAsString("descrizione");
			}
			// Dialog positions line up with the dep indexes, so which picks the matching row.
			Utility.mostraSelezioneDialog(this.getString(R.string.deposito), selDepositi, this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContentValues record = new ContentValues();
					record.put("idDeposito",dep.get(which).getAsInteger("idDeposito"));
					ContentValues where = new ContentValues();
					where.put("idRapportino", idRapportino);
					DatabaseHandler db = new DatabaseHandler(ListaMaterialePerRapportino.this);
					db.update(new Rapportini(), record, where);
					// The field is set before the recursive call so the nested consegnaMateriale
					// takes the else branch instead of showing the dialog again.
					idDeposito = dep.get(which).getAsInteger("idDeposito");
					db.close();
					consegnaMateriale(null);
				}
			});

		}
		else{
			for (int i=0;i<data.size();i++){
				ContentValues c = data.get(i);
				// Only rows whose valoreConsegna reads true are inserted, each with its
				// quantitaConsegna.
				if (c.getAsBoolean("valoreConsegna")){
					float qtaConsegna = c.getAsFloat("quantitaConsegna");
					inserisciRigaDaListaMateriale(c.getAsInteger("idProdotto"), qtaConsegna,rigaUsoInterno);
				}
			}
			// Closes after all inserts; nothing is inserted for rows left unflagged.
			finish();
			
		}
		
	}
	

	/**
	 * Adds qta of a product to this report: an existing detail row for the product gets its
	 * quantity increased, otherwise a new priced row is inserted linked to the current order,
	 * line, customer and activity.
	 */
	private void inserisciRigaDaListaMateriale(int idProdotto,float qta,int rigaInStampa){
		DatabaseHandler db = new DatabaseHandler(this);
		ContentValues cv = db.getRecord("Select CodiceProdotto,Prodotto,idUDM from Prodotti where idProdotto = "+idProdotto);
		ContentValues c = db.getRecord("select * from RapportiniDettaglio where idProdotto = "+idProdotto+" and idRapportino = "+idRapportino);
		// Merges with the existing row: 2 already on the report plus 3 delivered stores 5; no
		// repricing happens on this path.
		if (c!=null){
			int idRapportinoDettaglio = c.getAsInteger("idRapportinoDettaglio");
			db.eseguiQuery("update RapportiniDettaglio set Quantita = "+(c.getAsFloat("Quantita")+qta)+" where idRapportinoDettaglio = "+idRapportinoDettaglio);
			
		}else{
			ContentValues record = new ContentValues();
			record.put("idRapportinoDettaglio",db.getProssimoId(new RapportiniDettaglio()));
			record.put("idRapportino", idRapportino);
			record.put("idOrdinePreventivo", idOrdinePreventivo);
			record.put("idOrdinePreventivoDettaglio", idOrdinePreventivoDettaglio);
			record.put("idAnagrafica", idAnagrafica);
			// idAttivita is only written when set, so rows without an activity keep the column
			// unset.
			if (this.idAttivita!=0)
				record.put("idAttivita", idAttivita);
			record.put("noRigaInStampa",rigaInStampa);
			// The company's expense type flagged Materiale = 1 is used, or 0 when there is none.
			c = db.getRecord("Select idTipologiaSpesa from TipologiaSpese where idDitta = "+Sessione.getIdDitta()+" and Materiale = 1");
			record.put("idTipologiaSpese", c!=null ? c.getAsInteger("idTipologiaSpesa") : 0 );
			record.put("Titolo", cv.getAsString("CodiceProdotto")+" - "+cv.getAsString("Prodotto"));
			record.put("Dettaglio", "");
			record.put("idUDM", cv.getAsInteger("idUDM"));
			record.put("Quantita", qta);
			double prezzoVendita = 0;

			ListinoTestata listinoTestata = new ListinoTestata();
			int listino = listinoTestata.trovaIdListino(db,idOrdinePreventivo, idAnagrafica, idAttivita);
			//prezzo vendita anagrafica
			c = db.getRecord("Select idDeposito, idOperatoreRapportino from Rapportini where idRapportino="+idRapportino);
			int idDeposito = 0;
			int idOperatoreSemp=0;
			if (c!=null){
				try{
					idDeposito = c.getAsInteger("idDeposito");
					idOperatoreSemp = c.getAsInteger("idOperatoreRapportino");
				} catch (Exception ce){}
			}

			double prezzoOrdine = 0;
			double prezzoFinito = 0;


			// A price typed on the order line is only used when the product is not covered by a
			// contract price list.
			if(!(listinoTestata.isProdottoListinoContratto(db,listino,idProdotto,idOrdinePreventivo,idAttivita))){
				//controllo se esiste la riga con il prezzo inserito dall'utente
				c=db.getRecord("select * from OrdiniPreventiviDettaglio where idProdotto="+idProdotto +" and idOrdinePreventivoDettaglio="+idOrdinePreventivoDettaglio);
				if (c!=null && c.get("PrezzoVenditaUnitario")!=null)
					try{
						prezzoOrdine = c.getAsDouble("PrezzoVenditaUnitario");
					} catch (Exception ce){}
			}

			// The returned map supplies COSTO, COSTOFINITO, PREZZO, SCONTO and REGOLA as strings;
			// each is parsed below.
			HashMap<String,String> cPrezzoVendita = listinoTestata.trovaValoriListino(db,idAnagrafica, idProdotto, listino, idDeposito, false, 0.0, idOperatoreSemp);
			//se c'è un prezzo direttamente sull'ordine questo ha priorità

			String regolaCalcoloPrezzo = cPrezzoVendita.get("REGOLA");

			double prezzoRegolaCalcolo = 0;
			//ora sono stati valorizzati i costi
			prezzoVendita=Double.parseDouble(cPrezzoVendita.get("COSTO"));
			prezzoFinito=Double.parseDouble(cPrezzoVendita.get("COSTOFINITO"));
			double prezzoL = Double.parseDouble(cPrezzoVendita.get("PREZZO"));
			double sconto = Double.parseDouble(cPrezzoVendita.get("SCONTO"));
			// The price comes from cost and list price through the rule. The discount is only
			// applied when a rule exists, for example 50 with discount 10 gives 50 - 5 = 45.
			prezzoRegolaCalcolo = Utility.calcolaPrezzoDaCostoConRegola(regolaCalcoloPrezzo, prezzoVendita, prezzoL);
			double prezzoNettoSconto = prezzoRegolaCalcolo;
			if (!(regolaCalcoloPrezzo.equals("")) && sconto != 0){
				prezzoNettoSconto =  prezzoRegolaCalcolo - ((prezzoRegolaCalcolo * sconto)/100);
			}
			// A nonzero order-line price takes priority over the calculated net price.
			record.put("prezzoVendita", prezzoOrdine==0 ? prezzoNettoSconto : prezzoOrdine);
			record.put("prezzoListino", 0.0);
			record.put("sconti", sconto);
			// Purchase price is the finished cost when it is nonzero, otherwise the plain cost.
			if(prezzoFinito != 0){
				record.put("prezzoAcquisto", prezzoFinito);
			}
			else{
				record.put("prezzoAcquisto", prezzoVendita);
			}


			record.put("idProdotto",idProdotto);
			record.put("rimborso", 0);
			// Insertion time stored as a number built from the current date and time.
			record.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
			record.put("idOperatore", Sessione.getidContatto());

			db.insert(new RapportiniDettaglio(), record);
		}
		
		db.close();
	}


	/** Carica i depositi per il campo di selezione del deposito */
	private void caricaDepositi(){
		// The list is filled on the background thread and only read in onPostExecute, which
		// AsyncTask runs after doInBackground ends.
		final ArrayList<String> depositi = new ArrayList<String>();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The field is disabled until the list is loaded, so nothing can be picked from an
				// empty adapter.
				editTextDeposito.setEnabled(false);
				editTextDeposito.setHint("Loading...");
			}

			@Override
			protected Void doInBackground(Void... params) {
				DatabaseHandler db = new DatabaseHandler(getApplicationContext());
				// Lists the company's warehouses that are not obsolete or fixed assets, with the
				// same ordering as the dialog in consegnaMateriale. Each is kept as "id -
				// description" so the id can be recovered later.
				String query = "SELECT idDeposito, Descrizione FROM Depositi where idDitta = "+Sessione.getIdDitta()+" AND (obsoleto <> 1 or obsoleto is null) AND (cespite <> 1 or cespite is null)  order by case when idOrdinePreventivo is null then 0 else 1 end, coalesce(mobile, 0), coalesce(produzione, 0), CASE WHEN idOrdinePreventivo IS NULL THEN 0 ELSE CAST (SUBSTR(descrizione, INSTR(LOWER(descrizione), 'n°') + 2, INSTR(SUBSTR(descrizione, INSTR(LOWER(descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER) END, descrizione";

				ArrayList<ContentValues> cListaDepositi = db.eseguiQuery(query,null);
				for(int y=0;y<cListaDepositi.size();y++){
					ContentValues c = cListaDepositi.get(y);

					depositi.add(c.getAsString("idDeposito") + " - " + c.getAsString("descrizione"));
				}
				db.close();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				FilterWithSpaceAdapter<String> adapter = new FilterWithSpaceAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1, depositi) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {

						if (convertView == null) {
							LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							convertView = vi.inflate(R.layout.list_row, null);
						}

						String value = getItem(position);

						if (value != null) {
							TextView tt1 = (TextView) convertView.findViewById(android.R.id.text1);
							if (tt1 != null){
								//valore di ricerca
								int idSetTag = Integer.parseInt(value.substring(0, value.indexOf("-")).trim());
								convertView.setTag(idSetTag);
								String newValore = value.substring(value.indexOf("-")+2);
								tt1.setText(newValore);
							}
						}
						return convertView;
					}
				};
				editTextDeposito.setEnabled(true);
				editTextDeposito.setHint(getString(R.string.deposito));
				editTextDeposito.setAdapter(adapter);
				// A threshold of 0 lets the dropdown open with an empty field.
				editTextDeposito.setThreshold(0);
				editTextDeposito.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.arrow_down_float), null);
				// A tap released on the right sixth of the field, where the arrow icon sits, opens
				// the dropdown. With a width of 600 the integer limit is 600/6*5 = 500.
				editTextDeposito.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (event.getX() > v.getWidth()/6*5)
								editTextDeposito.showDropDown();
						}
						// Returns false so the field still handles the touch normally, for focus
						// and text entry.
						return false;
					}
				});
			}
		}.execute();
	}
	
}
