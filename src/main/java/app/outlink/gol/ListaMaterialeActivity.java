/*
 * Shows and manages a material list for one activity or order detail line, read from the local
 * SQLite database, from which the user picks rows to request or to deliver. caricaLista rebuilds
 * the shared data list, adds ordered, delivered and pending quantities to each row, and drops
 * rejected rows and fully delivered ones unless the see-all box is on; the adapter shows that same
 * list. A request goes first to OpzioniListaMateriale; onActivityResult turns its result into the
 * valoriDettaglio string, then an AsyncTask sends it to a SOAP service, upserts the returned
 * tables and reloads. A delivery packs the picked rows into valoriConsegna and, once a deposit is
 * chosen, hands them to NuovoRapportinoActivity.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.adapters.BaseAdapterListaMateriale;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.AssApprovigionamentoOrdiniPrevDett;
import app.outlink.gol.tables.AssDistintaBaseOrdiniPrevDett;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.AttivitaMaterialeEvadibilita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileListaMateriale;
import app.outlink.gol.tables.MagazzinoArticoli;
import app.outlink.gol.tables.RichiestaMateriale;
import app.outlink.gol.tables.RichiestaMaterialeDettaglio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Activity whose fields hold the ids, filters and request values that the list queries and the two
 * background senders read; onCreate must set the ids before the first caricaLista, because every
 * query there is built from them.
 */
public class ListaMaterialeActivity extends GOLActivity {

    /**
     * Request codes onActivityResult uses to tell apart three results: the options screen opened
     * for a selection (1), the options screen opened to add new lines (2) and the request list
     * (3). Only results with RESULT_OK are acted on.
     */
    private static final int REQUEST_CODE_INVIA_RICHIESTA_MATERIALE = 1;
    private static final int REQUEST_CODE_NUOVA_RICHIESTA_MATERIALE = 2;
    private static final int REQUEST_CODE_LISTA_RICHIESTE = 3;

    /**
     * Created on the first caricaLista and bound to the same data list, so later loads refill that
     * list in place and only call notifyDataSetChanged.
     */
    private BaseAdapterListaMateriale adapter;
    ListView listViewListaMateriale = null;
    /**
     * Rows shown by the list. Each ContentValues is a query row plus keys that caricaLista adds
     * (qtaOrdinataOriginale, qtaConsegnata, statoRichiesta and others), and the send and delivery
     * methods read the selection keys valoreRichiesta, quantitaRichiesta, valoreConsegna and
     * quantitaConsegna from it. Null until the first load.
     */
    private ArrayList<ContentValues> data = null;

    int idOrdinePreventivoDettaglio = 0;
    int idAttivita = 0;
    int consegnaUnica = 0;
    int idProdotto = 0;
    int idTipologia = 0;
    int idAnagrafica = 0;

    /**
     * Chooses the query in caricaLista: 1 lists the bill of materials of the order detail plus
     * spare parts, 0 lists the material rows of the activity. onCreate sets it to 1 when the
     * intent or the company setting asks for it.
     */
    int filtroVediTutteListaMateriale = 0;

    /**
     * Built in onActivityResult from the chosen rows and sent as the valoriDettaglio SOAP
     * property, then cleared after a successful send. valoriConsegna holds the delivery selection
     * for NuovoRapportinoActivity.
     */
    String valoriDettaglio = "";
    String valoriConsegna = "";

    /**
     * Request options copied from the OpzioniListaMateriale result and sent with either SOAP call;
     * note is cleared after a successful send.
     */
    String dataRichiesta = "";
    String oraRichiesta =  "";
    String note = "";
    String prodotto = "";
    String listaFile = "";
    /**
     * Form-encoded fragments, one per attachment file, which preparaUploadAllegati appends and the
     * add-line upload writes after the credentials; cleared before each upload and again after a
     * successful reply.
     */
    private ArrayList<String> streamFile = new ArrayList<String>();
    boolean apprSuRichiesta;
    boolean tassativamente;

    /**
     * Product of the order detail line itself, looked up in onCreate. Both list queries exclude
     * it, so the line's own product never appears as material; it stays 0 when the line has no
     * product.
     */
    int idProdottoOrdinePreventivoDettaglio = 0;

    Button buttonInviaRichiesta;
    Button buttonListaRichieste;
    Button buttonConsegnaMateriale;
    TextView textUDM;

    /**
     * Deposits offered by selezionaDeposito, loaded once in onCreate.
     */
    ArrayList<ContentValues> arrayListDepositi = new ArrayList<ContentValues>();

    /**
     * 1 keeps rows whose ordered quantity is already fully delivered; 0 hides them. Toggled by
     * checkVediTutte.
     */
    int filtroVediTutte = 0;
    /**
     * 0 means no deposit chosen yet, so consegnaMateriale asks for one first. After a choice the
     * value is kept, so later deliveries on this screen skip the dialog.
     */
    int idDepositoSelezionato = 0;
    String descDeposito = "";

    /**
     * Text typed in editCerca; a non-empty value adds a LIKE filter on product code and name.
     */
    String filtroRicerca = "";
    CheckBox checkVediTutte;
    EditText editCerca;
    ImageView imageAdd;
    CheckBox vediTutteListaMateriale;

    int rigaListaMateriale = 0;
    int rigaListaMaterialeAttivita = 0;
    int idOperatoreAssegnato = 0;
    int listaMaterialeGestitaDaDettaglioOrdine = 0;
    int defaultListaDaOrdine = 0;
    /**
     * True when the current contact is the responsible person of the order; it relabels the send
     * button and is passed to OpzioniListaMateriale.
     */
    boolean richiesteApprovate = false;
    TextView listaGestitaText;

    /**
     * Binds the views, reads the ids from the intent, fixes the list mode, shows the action
     * buttons only to allowed users, resets the check columns, loads the list and deposits, and
     * only then attaches the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_materiale);
        setVisualizzazionePopup(20, 20);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        listViewListaMateriale = (ListView) findViewById(R.id.listViewListaMateriale);
        checkVediTutte = (CheckBox) findViewById(R.id.checkVediTutte);
        textUDM = (TextView) findViewById(R.id.textUDM);
        imageAdd = (ImageView) findViewById(R.id.imageAdd);
        editCerca = (EditText) findViewById(R.id.editCerca);
        vediTutteListaMateriale = (CheckBox) findViewById(R.id.vediTutteListaMateriale);
        buttonConsegnaMateriale = (Button) findViewById(R.id.buttonConsegnaMateriale);
        buttonInviaRichiesta = (Button) findViewById(R.id.buttonInviaRichiesta);
        buttonListaRichieste = (Button) findViewById(R.id.buttonListaRichieste);
        listaGestitaText = (TextView) findViewById(R.id.listaGestitaText);

        // Missing extras default to 0; with idAttivita 0 the deposit query below takes only
        // deposits without an order.
        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        idOrdinePreventivoDettaglio = getIntent().getIntExtra("idOrdinePreventivoDettaglio", 0);
        idAnagrafica = getIntent().getIntExtra("idAnagrafica", 0);
        idOperatoreAssegnato = getIntent().getIntExtra("idOperatoreAssegnato", 0);
        rigaListaMateriale = getIntent().getIntExtra("rigaListaMateriale", 0);
        rigaListaMaterialeAttivita = getIntent().getIntExtra("rigaListaMaterialeAttivita", 0);

        listaMaterialeGestitaDaDettaglioOrdine = getIntent().getIntExtra("listaMaterialeGestitaDaDettaglioOrdine", 0);

        // Only the value 1 turns the default on; a null or any other value leaves
        // defaultListaDaOrdine at 0.
        try (DatabaseHandler db = new DatabaseHandler(getApplicationContext())) {
            //controllare parametro ditta
            ContentValues val = db.getRecord("SELECT listaMaterialeGestitaDaDettaglioOrdine FROM Ditte");
            if (val.get("listaMaterialeGestitaDaDettaglioOrdine") != null) {
                if (val.getAsInteger("listaMaterialeGestitaDaDettaglioOrdine") == 1) {
                    defaultListaDaOrdine = 1;
                }
            }
        }

        // The checkbox is set before its listener is registered below, so this setChecked triggers
        // no reload; the checkbox is then hidden, which leaves the mode fixed for the whole
        // screen.
        if (listaMaterialeGestitaDaDettaglioOrdine == 1 || defaultListaDaOrdine == 1) {
            vediTutteListaMateriale.setChecked(true);
            filtroVediTutteListaMateriale = 1;
        }

        vediTutteListaMateriale.setVisibility(View.GONE);

        // This handler stays open through the button checks, the reset update and the deposit
        // query and is closed only after them; caricaLista opens its own.
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues val = db.getRecord("select idProdotto from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio = " + this.idOrdinePreventivoDettaglio);
        if (val != null) {
            if (val.get("idProdotto") != null) {
                idProdottoOrdinePreventivoDettaglio = val.getAsInteger("idProdotto");
            }
        }

        // Tool buttons appear for session type 1, or for type 2 when the assigned operator passed
        // in the intent is the current contact. Any other user sees the list read-only, without
        // send, delivery, request list or add buttons.
        if(Sessione.getTipoCapoCantiere() == 1 || (Sessione.getTipoCapoCantiere() == 2 && idOperatoreAssegnato == Sessione.getidContatto())){
            buttonListaRichieste.setVisibility(View.VISIBLE);
            buttonInviaRichiesta.setVisibility(View.VISIBLE);
            buttonConsegnaMateriale.setVisibility(View.VISIBLE);
            imageAdd.setVisibility(View.VISIBLE);

            // Walks from the order detail to its order to find the responsible contact; idResp
            // stays 0 when either lookup returns no row or an empty value, so richiesteApprovate
            // stays false.
            String query= "select idOrdinePreventivo from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio = " + this.idOrdinePreventivoDettaglio;
            ContentValues d = db.getRecord(query);
            int idOrdinePreventivo = 0;
            int idResp = 0;
            if(d != null && d.size() > 0 && d.getAsString("idOrdinePreventivo").length() > 0){
                idOrdinePreventivo = d.getAsInteger("idOrdinePreventivo");

                query = "select idRespCommessa from OrdiniPreventivi where idOrdinePreventivo = " + idOrdinePreventivo;
                d = db.getRecord(query);

                if(d != null && d.size() > 0 && d.getAsString("idRespCommessa") != null && d.getAsString("idRespCommessa").length() > 0){
                    idResp = d.getAsInteger("idRespCommessa");
                }
            }
            if(idResp != 0 && Sessione.getidContatto() == idResp){
                richiesteApprovate = true;
                buttonInviaRichiesta.setText(getResources().getString(R.string.salva));
            }

        }else{
            buttonListaRichieste.setVisibility(View.GONE);
            buttonInviaRichiesta.setVisibility(View.GONE);
            buttonConsegnaMateriale.setVisibility(View.GONE);
            imageAdd.setVisibility(View.GONE);
        }

        // Clears the request and delivery check flags and their quantities on every supply row of
        // this order detail, so each opening of the screen starts with no leftover selection in
        // the database.
        String q = "update AssApprovigionamentoOrdiniPrevDett set checkRichiesta = 0," +
                "checkConsegna = 0,qtaCheckRichiesta = 0,qtaCheckConsegna=0" +
                " where AssApprovigionamentoOrdiniPrevDett.idOrdinePreventivoDettaglio = " +
                this.idOrdinePreventivoDettaglio;

        db.eseguiQuery(q);

        // Needs idAttivita, idOrdinePreventivoDettaglio, idProdottoOrdinePreventivoDettaglio and
        // the filter fields set above.
        caricaLista();

        // With an activity, deposits tied to that activity's order are offered as well as general
        // ones; without one, only general deposits. Deposits linked to a vertical warehouse are
        // left out, and the sort puts deposits with a null order first, then orders by mobile,
        // produzione and description.
        if(idAttivita != 0){
            arrayListDepositi = db.eseguiQuery("Select idDeposito, descrizione from Depositi where idDitta="+Sessione.getIdDitta() + " and (idOrdinePreventivo is null or idOrdinePreventivo = 0 or idOrdinePreventivo in (select idOrdinePreventivo from attivita where idAttivita=" + idAttivita + ")) and COALESCE(idMagazzinoVerticale, 0) = 0"
                    + " order by case when idOrdinePreventivo is null then 0 else 1 end, coalesce(mobile, 0), coalesce(produzione, 0), descrizione", null);
        }else{
            arrayListDepositi = db.eseguiQuery("Select idDeposito, descrizione from Depositi where idDitta="+Sessione.getIdDitta() + " and (idOrdinePreventivo is null or idOrdinePreventivo = 0) and COALESCE(idMagazzinoVerticale, 0) = 0"
                    + " order by case when idOrdinePreventivo is null then 0 else 1 end, coalesce(mobile, 0), coalesce(produzione, 0), descrizione", null);
        }

        db.close();

        if (listaMaterialeGestitaDaDettaglioOrdine == 1 || defaultListaDaOrdine == 1) {
            listaGestitaText.setText(getText(R.string.lista_gestita_dal_dettaglio_ordine));
        } else {
            listaGestitaText.setText(getText(R.string.lista_gestita_dall_attivita));
        }

        // Each keystroke stores the whole text and reloads the list, so every change runs all the
        // list queries again.
        editCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filtroRicerca = s.toString();
                caricaLista();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Both checkboxes only set their filter to 1 or 0 and reload; the reload keeps the current
        // search text.
        checkVediTutte.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    filtroVediTutte = 1;
                } else {
                    filtroVediTutte = 0;
                }
                caricaLista();
            }
        });

        vediTutteListaMateriale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    filtroVediTutteListaMateriale = 1;
                } else {
                    filtroVediTutteListaMateriale = 0;
                }
                caricaLista();
            }
        });
    }

    /**
     * Lists the active, searchable products of the company whose idTipologiaSpesa equals
     * idTipologia, which selezionaTipologia sets. Each becomes a text line such as "7 - A01 -
     * Screw" for idProdotto 7, code A01 and name Screw.
     */
    private void caricaMateriali() {
        DatabaseHandler db = new DatabaseHandler(this);

        String sql = "select Prodotti.CodiceProdotto,Prodotti.* from Prodotti " +
                "where (sospeso=0 or sospeso is null) " +
                "and (escludiDaRicerca=0 or escludiDaRicerca is null) " +
                "and Prodotti.idTipologiaSpesa= " + this.idTipologia + " " +
                "and Prodotti.idDitta=" + Sessione.getIdDitta() + " " +
                "order by lower(Prodotti.Prodotto)";

        ArrayList<ContentValues> arrayList = db.eseguiQuery(sql, null);

        int dimensione = arrayList.size();

        ArrayList<String> arrayString = new ArrayList<String>();

        for (int i = 0; i < dimensione; i++) {

            String descrizione = arrayList.get(i).getAsString("idProdotto") + " - " +
                    arrayList.get(i).getAsString("CodiceProdotto") + " - " +
                    arrayList.get(i).getAsString("Prodotto");
            arrayString.add(descrizione);

        }

        // Each row reuses the recycled view or inflates list_row, then puts the text into its
        // android.R.id.text1 view; a row layout without that id shows no text.
        new FilterWithSpaceAdapter<String>(this,
                android.R.layout.simple_list_item_1, arrayString) {
            public View getView(int position, View view, ViewGroup parent) {

                if (view == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.list_row, null);
                }

                String listItem = getItem(position);

                if (listItem != null) {

                    TextView listItemText = (TextView) view.findViewById(android.R.id.text1);

                    if (listItemText != null) {
                        listItemText.setText(listItem);
                    }
                }

                return view;
            }


        };

    }

    /**
     * Rebuilds data from scratch. It runs the query for the current mode and fills in missing
     * supply and bill ids with follow-up lookups. It then adds status, quantity, supplier-day and
     * attachment values to each row, keeps only open rows that are not rejected, and refreshes the
     * adapter. It reads filtroRicerca, filtroVediTutte and filtroVediTutteListaMateriale, which is
     * why every filter change calls it again.
     */
    public void caricaLista() {

        DatabaseHandler db = new DatabaseHandler(this);

        // The list is cleared rather than replaced because the adapter holds this same instance.
        if(data != null) {
            data.clear();
        }else{
            data = new ArrayList<ContentValues>();
        }


        String stringaDaAggiungere ="";

        // Example: typing O'Ring gives the clause "and (Prodotti.CodiceProdotto like '%O''Ring%'
        // or Prodotti.Prodotto like '%O''Ring%')", which in mode 1 is added to both halves of the
        // union.
        if(!filtroRicerca.equals("")){
            // gli apici vengono raddoppiati per non spezzare la query
            String filtro = filtroRicerca.replace("'", "''");
            stringaDaAggiungere = " and (Prodotti.CodiceProdotto like '%" + filtro + "%' or Prodotti.Prodotto like '%" +
                    filtro + "%') ";
        }

        // First half: bill-of-materials lines of the order detail (separatoreRicambi 1), with
        // stock at the order's deposit and their supply row if any. Supply rows that have an
        // origin (idAssOrigine not 0) are skipped.
        if(filtroVediTutteListaMateriale == 1){
            String query="select distinct 1 separatoreRicambi, coalesce(AssApprovigionamentoOrdiniPrevDett.ApprSuRichiesta,0) as apprSuRichiesta, MagazzinoArticoli.giacenzaAttuale as giacenzaAttuale," +
                    "MagazzinoArticoli.disponibilita as disponibilita, idAssApprovigionamentoOrdiniPrevDett,  Prodotti.idProdotto as idProdotto," +
                    "Prodotti.CodiceProdotto as CodiceProdotto,Prodotti.Prodotto as Prodotto, AssDistintaBaseOrdiniPrevDett.qta as qtaOrd, " +
                    " OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio, " +
                    " AssDistintaBaseOrdiniPrevDett.idAssDistintaBaseOrdiniPrevDett as idAssDistintaBaseOrdiniPrevDett, " +
                    "AssDistintaBaseOrdiniPrevDett.qtaSpeditaDB from AssDistintaBaseOrdiniPrevDett " +
                    " inner join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio " +
                    " inner join OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo " +
                    " left join MagazzinoArticoli ON MagazzinoArticoli.idProdotto = AssDistintaBaseOrdiniPrevDett.idSottoProdotto AND MagazzinoArticoli.idDeposito = OrdiniPreventivi.idDeposito " +
                    " inner join Prodotti ON Prodotti.idProdotto = AssDistintaBaseOrdiniPrevDett.idSottoProdotto " +
                    " left join AssApprovigionamentoOrdiniPrevDett on AssApprovigionamentoOrdiniPrevDett.idAssDistintaBaseOrdiniPrevDett = AssDistintaBaseOrdiniPrevDett.idAssDistintaBaseOrdiniPrevDett" +
                    " where AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio = " + idOrdinePreventivoDettaglio + " and coalesce(AssApprovigionamentoOrdiniPrevDett.idAssOrigine,0) = 0 and AssDistintaBaseOrdiniPrevDett.idSottoProdotto <> " +
                    "" + idProdottoOrdinePreventivoDettaglio + stringaDaAggiungere;
            // Second half: spare parts of the subject linked to the activity (separatoreRicambi 2)
            // that are not already in the same detail's bill of materials. They get
            // idAssApprovigionamentoOrdiniPrevDett 0, apprSuRichiesta 1 and qtaSpeditaDB 0, and
            // their spare-part id comes back under idAssDistintaBaseOrdiniPrevDett. Sorting by
            // separatoreRicambi puts all bill rows before spare parts, each group by product code.
            query += " UNION " +
                    " select distinct 2 as separatoreRicambi, 1 as apprSuRichiesta, MagazzinoArticoli.giacenzaAttuale as giacenzaAttuale," +
                    "MagazzinoArticoli.disponibilita as disponibilita, 0 as idAssApprovigionamentoOrdiniPrevDett,  Prodotti.idProdotto as idProdotto," +
                    "Prodotti.CodiceProdotto as CodiceProdotto,Prodotti.Prodotto as Prodotto, AssScadenzarioSoggettiRicambi.qta as qtaOrd, " +
                    " OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio, " +
                    " idAssScadenzarioSoggettiRicambi as idAssDistintaBaseOrdiniPrevDett, " +
                    " 0 as qtaSpeditaDB from AssScadenzarioSoggettiRicambi " +
                    " Inner join Attivita on Attivita.idSoggetto = AssScadenzarioSoggettiRicambi.idSoggetto " +
                    " inner join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio " +
                    " inner join OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo " +
                    " left join MagazzinoArticoli ON MagazzinoArticoli.idProdotto = assscadenzariosoggettiricambi.idSottoProdotto AND MagazzinoArticoli.idDeposito = OrdiniPreventivi.idDeposito " +
                    " inner join Prodotti ON Prodotti.idProdotto = AssScadenzarioSoggettiRicambi.idSottoProdotto " +
                    " where Attivita.idOrdinePreventivoDettaglio = " + idOrdinePreventivoDettaglio + " AND idAttivita = " + idAttivita +
                    " AND idSottoProdotto not in (SELECT idSottoProdotto from ASsDistintaBaseOrdiniPRevDett where idOrdinePreventivoDettaglio = " + this.idOrdinePreventivoDettaglio + " ) " +
                    " and AssScadenzarioSoggettiRicambi.idSottoProdotto <> " +
                    "" + idProdottoOrdinePreventivoDettaglio + stringaDaAggiungere +
                    " order by separatoreRicambi, Prodotti.CodiceProdotto";


            data.addAll(db.eseguiQuery(query, null));
            for (ContentValues val:data) {
                // Rows without a supply id take one from a supply row of the same product and
                // order detail, if there is one, and its apprSuRichiesta value is stored under the
                // key ApprSuRichiesta. Spare-part rows carry 0, which is neither null nor empty,
                // so they are skipped here.
                if (val.get("idAssApprovigionamentoOrdiniPrevDett") == null || val.getAsString("idAssApprovigionamentoOrdiniPrevDett").equals("")) {
                    String query2 = "SELECT COALESCE(apprSuRichiesta, 0) as apprSuRichiesta, idAssApprovigionamentoOrdiniPrevDett FROM AssApprovigionamentoOrdiniPrevDett " +
                            " where AssApprovigionamentoOrdiniPrevDett.idProdotto =  " + val.getAsString("idProdotto") + " AND AssApprovigionamentoOrdiniPrevDett.idOrdinePreventivoDettaglio = " + val.getAsString("idOrdinePreventivoDettaglio");
                    ContentValues val2 = db.getRecord(query2);
                    if (val2 != null && val2.get("apprSuRichiesta") != null) {
                        val.put("ApprSuRichiesta", val2.getAsString("apprSuRichiesta"));
                        if (val2.get("idAssApprovigionamentoOrdiniPrevDett") != null && !val2.getAsString("idAssApprovigionamentoOrdiniPrevDett").equals("")) {
                            val.put("idAssApprovigionamentoOrdiniPrevDett", val2.getAsString("idAssApprovigionamentoOrdiniPrevDett"));
                        }
                    }
                }
            }
        }else {
            // Activity mode: the material rows of idAttivita, joined to their bill line, product,
            // supply row and stock. A row is kept only when its joined stock belongs to the
            // order's deposit or no stock row joined. As in mode 1, supply rows with an origin and
            // the order detail's own product are left out.
            String query = "select distinct coalesce(AssApprovigionamentoOrdiniPrevDett.ApprSuRichiesta,0) as apprSuRichiesta, MagazzinoArticoli.giacenzaAttuale as giacenzaAttuale,MagazzinoArticoli.disponibilita as disponibilita, idAssApprovigionamentoOrdiniPrevDett,  Prodotti.idProdotto as idProdotto,Prodotti.CodiceProdotto as CodiceProdotto,Prodotti.Prodotto as Prodotto, AttivitaMaterialeEvadibilita.Quantita as qtaOrd, " +
                    " AttivitaMaterialeEvadibilita.idAttivitaMaterialeEvadibilita, " +
                    " AttivitaMaterialeEvadibilita.idAttivita as idAttivita, " +
                    " OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio, " +
                    " AssDistintaBaseOrdiniPrevDett.idAssDistintaBaseOrdiniPrevDett as idAssDistintaBaseOrdiniPrevDett, " +
                    " AssDistintaBaseOrdiniPrevDett.qtaSpeditaDB " +
                    " from AttivitaMaterialeEvadibilita  " +
                    " LEFT JOIN AssDistintaBaseOrdiniPrevDett ON AssDistintaBaseOrdiniPrevDett.idAttivitaMaterialeEvadibilita = AttivitaMaterialeEvadibilita.idAttivitaMaterialeEvadibilita AND AssDistintaBaseOrdiniPrevDett.idSottoProdotto = AttivitaMaterialeEvadibilita.idProdotto " +
                    " left join MagazzinoArticoli ON MagazzinoArticoli.idProdotto = AttivitaMaterialeEvadibilita.idProdotto " +
                    " LEFT JOIN Attivita ON Attivita.idAttivita = AttivitaMaterialeEvadibilita.idAttivita " +
                    " left join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio " +
                    " left join OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo " +
                    " left join Prodotti ON Prodotti.idProdotto = AttivitaMaterialeEvadibilita.idProdotto " +
                    " left join AssApprovigionamentoOrdiniPrevDett on AssApprovigionamentoOrdiniPrevDett.idAttivitaMaterialeEvadibilita = AttivitaMaterialeEvadibilita.idAttivitaMaterialeEvadibilita" +
                    " where AttivitaMaterialeEvadibilita.idAttivita = " + idAttivita + " and (OrdiniPreventivi.idDeposito = MagazzinoArticoli.idDeposito OR MagazzinoArticoli.idDeposito IS NULL)  and coalesce(AssApprovigionamentoOrdiniPrevDett.idAssOrigine,0) = 0 and AttivitaMaterialeEvadibilita.idProdotto <> " +
                    "" + idProdottoOrdinePreventivoDettaglio + stringaDaAggiungere + " order by Prodotti.CodiceProdotto";

            // Same supply backfill as mode 1, but matching on the activity instead of the order
            // detail; a second lookup fills a missing bill id from a bill line with the same
            // product and activity.
            data.addAll(db.eseguiQuery(query, null));
            for (ContentValues val:data) {
                if (val.get("idAssApprovigionamentoOrdiniPrevDett") == null || val.getAsString("idAssApprovigionamentoOrdiniPrevDett").equals("")) {
                    String query2 = "SELECT COALESCE(apprSuRichiesta, 0) as apprSuRichiesta, idAssApprovigionamentoOrdiniPrevDett FROM AssApprovigionamentoOrdiniPrevDett " +
                            " where AssApprovigionamentoOrdiniPrevDett.idProdotto =  " + val.getAsString("idProdotto") + " AND AssApprovigionamentoOrdiniPrevDett.idAttivita = " + val.getAsString("idAttivita");
                    ContentValues val2 = db.getRecord(query2);
                    if (val2 != null && val2.get("apprSuRichiesta") != null) {
                        val.put("ApprSuRichiesta", val2.getAsString("apprSuRichiesta"));
                        if (val2.get("idAssApprovigionamentoOrdiniPrevDett") != null && !val2.getAsString("idAssApprovigionamentoOrdiniPrevDett").equals("")) {
                            val.put("idAssApprovigionamentoOrdiniPrevDett", val2.getAsString("idAssApprovigionamentoOrdiniPrevDett"));
                        }
                    }
                }
                if (val.get("idAssDistintaBaseOrdiniPrevDett") == null || val.getAsString("idAssDistintaBaseOrdiniPrevDett").equals("")) {
                    String query2 = "SELECT idAssDistintaBaseOrdiniPrevDett FROM AssDistintaBaseOrdiniPrevDett " +
                            " where AssDistintaBaseOrdiniPrevDett.idSottoProdotto =  " + val.getAsString("idProdotto") + " AND AssDistintaBaseOrdiniPrevDett.idAttivita = " + val.getAsString("idAttivita");
                    ContentValues val2 = db.getRecord(query2);
                    if (val2 != null && val2.get("idAssDistintaBaseOrdiniPrevDett") != null) {
                        val.put("idAssDistintaBaseOrdiniPrevDett", val2.getAsString("idAssDistintaBaseOrdiniPrevDett"));
                    }
                }

            }
        }

            // Rows that pass the final filter are collected here and copied back into data
            // afterwards, so data is not changed while the loop indexes it.
            ArrayList<ContentValues> listaApp = new ArrayList<>();

            if(data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {
                // Looks up the state name of a request that links this activity, product and
                // supply row; when a row comes back, its nome becomes statoRichiesta, which the
                // final filter compares with "rifiutata".
                ContentValues statoRichiestaMateriale = null;
                statoRichiestaMateriale = db.getRecord("select nome from StatoRichiestaMaterialeDesc " +
                        " INNER JOIN RichiestaMateriale ON RichiestaMateriale.idStatoRichiestaMateriale = StatoRichiestaMaterialeDesc.idStatoRichiestaMateriale " +
                        " INNER JOIN RichiestaMaterialeDettaglio ON RichiestaMaterialeDettaglio.idRichiestaMateriale = RichiestaMateriale.idRichiestaMateriale " +
                        " INNER JOIN AssApprovigionamentoOrdiniPrevDett ON AssApprovigionamentoOrdiniPrevDett.idAssApprovigionamentoOrdiniPrevDett = RichiestaMaterialeDettaglio.idAssApprovigionamentoOrdiniPrevDett " +
                        " WHERE RichiestaMateriale.idAttivita = " + idAttivita + " and RichiestaMaterialeDettaglio.idProdotto = " + data.get(i).getAsInteger("idProdotto") + " and AssApprovigionamentoOrdiniPrevDett.idAssApprovigionamentoOrdiniPrevDett = " + data.get(i).getAsInteger("idAssApprovigionamentoOrdiniPrevDett"));

                if (statoRichiestaMateriale != null) {
                    data.get(i).put("statoRichiesta", statoRichiestaMateriale.getAsString("nome"));
                }

                // Sums the quantity of this activity's requests for the product whose state is
                // named "Da evadere"; SQL SUM gives null when no such request exists, and then
                // quantitaRichiestaInCorso is not set.
                ContentValues datoQuantitaRichiesta;
                datoQuantitaRichiesta = db.getRecord("select sum(qta) as qta from RichiestaMateriale INNER JOIN RichiestaMaterialeDettaglio ON RichiestaMateriale.idRichiestaMateriale = RichiestaMaterialeDettaglio.idRichiestaMateriale inner join StatoRichiestaMateriale ON StatoRichiestaMateriale.idStatoRichiestaMateriale = RichiestaMateriale.idStatoRichiestaMateriale inner join StatoRichiestaMaterialeDesc ON StatoRichiestaMaterialeDesc.idStatoRichiestaMateriale = StatoRichiestaMateriale.idStatoRichiestaMateriale where idAttivita = " + idAttivita + " and idProdotto = " + data.get(i).getAsInteger("idProdotto") + " and StatoRichiestaMaterialeDesc.Nome = 'Da evadere'");
                if (datoQuantitaRichiesta != null) {
                    if (datoQuantitaRichiesta.get("qta") != null) {
                        data.get(i).put("quantitaRichiestaInCorso", datoQuantitaRichiesta.getAsFloat("qta"));
                    }
                }

                //Aggiunta delle quantità ordinate

                    ContentValues val = data.get(i);
                    ContentValues d = null;

                    // The original ordered quantity is read from the row's source: the bill line
                    // for separatoreRicambi 1, the spare-part row for 2, and the activity material
                    // row in activity mode. When no source row or value is found it becomes 0, so
                    // the row shows nothing left to deliver and is hidden unless filtroVediTutte
                    // is 1.
                    if(filtroVediTutteListaMateriale == 1){
                        if(val.get("separatoreRicambi") != null) {
                            if (val.getAsInteger("separatoreRicambi") == 1) {
                                d = db.getRecord("select qta as qtaOrdinataOriginale from AssDistintaBaseOrdiniPrevDett where idAssDistintaBaseOrdiniPrevDett = " + val.getAsString("idAssDistintaBaseOrdiniPrevDett"));
                            } else {
                                d = db.getRecord("select qta as qtaOrdinataOriginale from AssScadenzarioSoggettiRicambi where idAssScadenzarioSoggettiRicambi= " + val.getAsString("idAssDistintaBaseOrdiniPrevDett"));
                            }
                        }
                    }else {
                        d = db.getRecord("select Quantita as qtaOrdinataOriginale from AttivitaMaterialeEvadibilita where idAttivitaMaterialeEvadibilita = " + val.getAsString("idAttivitaMaterialeEvadibilita"));
                    }
                    if (d != null)

                {
                    if (d.get("qtaOrdinataOriginale") != null) {
                            data.get(i).put("qtaOrdinataOriginale", d.getAsFloat("qtaOrdinataOriginale"));
                        } else {
                            data.get(i).put("qtaOrdinataOriginale", 0D);
                        }
                    } else {
                        data.get(i).put("qtaOrdinataOriginale", 0D);
                    }

                    //Aggiunta delle quantità consegnate

                    ContentValues val2 = data.get(i);
                    // Delivered quantity is the row's qtaSpeditaDB plus the sum of local report
                    // lines with a negative idRapportino for the same order detail and product.
                    // Example: qtaSpeditaDB 4 and local lines of 2 and 1 give qtaConsegnata 7.
                    int idProdotto = data.get(i).getAsInteger("idProdotto");
                float qtaSpeditaDB = 0;
                if (val2.get("qtaSpeditaDB") != null) {
                    qtaSpeditaDB = val2.getAsFloat("qtaSpeditaDB");
                }

                ContentValues valQuantita = db.getRecord(" SELECT SUM(rapportiniDettaglio.Quantita) AS totaleConsegnato " +
                        "FROM rapportiniDettaglio " +
                        "INNER JOIN OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = RapportiniDettaglio.idOrdinePreventivoDettaglio " +
                        "INNER JOIN AssDistintaBaseOrdiniPrevDett ON AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio AND AssDistintaBaseOrdiniPrevDett.idSottoProdotto = rapportiniDettaglio.idProdotto " +
                        "WHERE AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio = " + idOrdinePreventivoDettaglio + " AND rapportiniDettaglio.idProdotto = " + idProdotto + " AND RapportiniDettaglio.idRapportino < 0");


                    if (valQuantita != null && valQuantita.get("totaleConsegnato") != null && !valQuantita.getAsString("totaleConsegnato").equals("")) {
                        qtaSpeditaDB += valQuantita.getAsFloat("totaleConsegnato");
                    }

                    // Stored as a float under qtaConsegnata, where the filter below reads it back.
                    val2.put("qtaConsegnata", qtaSpeditaDB);

                    //recupero giorni di fornitura
                    ContentValues val3 = db.getRecord("SELECT ggTempoDiFornitura  FROM AssProdottoFornitore  WHERE idProdotto=" + idProdotto + " AND COALESCE(FornDefault,'0')='1'");
                    // Supply days come from the product's default supplier; failing that, from the
                    // customer passed in idAnagrafica, then from the company. The key stays unset
                    // only when all three lookups return nothing.
                    if(val3!=null){
                        val2.put("ggTempoDiFornitura", val3.getAsInteger("ggTempoDiFornitura"));
                    }else{
                        d = db.getRecord("select ggTempoDiFornitura from Anagrafica where idAnagrafica = " + this.idAnagrafica);
                        if (d != null) {
                            val2.put("ggTempoDiFornitura", d.getAsInteger("ggTempoDiFornitura"));
                        } else {
                            d = db.getRecord("select ggTempoDiFornitura from Ditte where idDitta = " + Sessione.getIdDitta());
                            if (d != null) {
                                val2.put("ggTempoDiFornitura", d.getAsInteger("ggTempoDiFornitura"));
                            }
                        }
                    }
                    //aggiunta allegato

                    val3 = db.getRecord("SELECT *  FROM FileListaMateriale LEFT JOIN RichiestaMaterialeDettaglio ON RichiestaMaterialeDettaglio.idRichiestaMaterialeDettaglio = FileListaMateriale.idRichiestaMaterialeDettaglio" +
                            " WHERE idAssApprovigionamentoOrdiniPrevDett =" + data.get(i).getAsInteger("idAssApprovigionamentoOrdiniPrevDett") +
                            " OR idAssDistintaBaseOrdiniPrevDett =" + data.get(i).getAsInteger("idAssDistintaBaseOrdiniPrevDett"));

                    // Attachment id of a file linked through the request detail to this supply
                    // row, or directly to this bill line; only the id of the one record returned
                    // is stored.
                    if(val3 != null){
                        val2.put("idFile", val3.getAsInteger("idFile"));
                    }


                    // Keeps a row when ordered minus delivered is above zero or filtroVediTutte is
                    // 1, and its request state is not "rifiutata" in any letter case. Example:
                    // ordered 10 and delivered 7 leaves 3, so the row stays; ordered 5 and
                    // delivered 5 leaves 0, so the row is dropped unless the checkbox is on.
                    float qtaOrdinataOriginale = data.get(i).getAsFloat("qtaOrdinataOriginale");
                    float qtaConsegnata = data.get(i).getAsFloat("qtaConsegnata");

                    if (((qtaOrdinataOriginale - qtaConsegnata > 0 ) || filtroVediTutte != 0) &&
                            (data.get(i).get("statoRichiesta") == null || !data.get(i).getAsString("statoRichiesta").toLowerCase().equals("rifiutata"))) {
                        listaApp.add(data.get(i));
                    }
                }
            }

            data.clear();
            data.addAll(listaApp);

            // setListaMaterialeGestitaDaDettaglioOrdine is called only on the first load; that
            // field is never reassigned after onCreate, so later loads only need to notify.
            if (adapter == null) {
                adapter = new BaseAdapterListaMateriale(this, data);
                adapter.setListaMaterialeGestitaDaDettaglioOrdine(listaMaterialeGestitaDaDettaglioOrdine);
                listViewListaMateriale.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            db.close();
        }


    public void chiudi(View v) {

        this.finish();

    }

    /**
     * Joins the rows flagged with valoreRichiesta into one string, with fields split by "|" and
     * rows by ";": idProdotto|Prodotto|quantitaRichiesta|idAttivita|separatoreRicambi, for example
     * "12|Screw|3|45|1;15|Nut|2|45|2". Rows from activity mode carry no separatoreRicambi, so that
     * field becomes the text null. With no flagged row it only shows a toast.
     */
    public void inviaRichiesta(View v) {

        boolean scelti = false;
        String dettaglioSelezione = "";

        for (int i = 0; i < data.size(); i++) {

            ContentValues val = data.get(i);

            if (val.get("valoreRichiesta") != null && val.getAsBoolean("valoreRichiesta")) {

                if (!dettaglioSelezione.equals(""))
                    dettaglioSelezione += ";";

                dettaglioSelezione += data.get(i).getAsString("idProdotto") + "|" +
                        data.get(i).getAsString("Prodotto") + "|" +
                        data.get(i).getAsString("quantitaRichiesta")+ "|" + idAttivita + "|" +
                        data.get(i).getAsString("separatoreRicambi");
                scelti = true;
            }
        }

        // The options screen gets aggiungiRiga false and this selection. Its result comes back
        // under request code 1, where the chosen rows are read again from data rather than from
        // this string.
        final Intent intentOpzioni = new Intent(this, OpzioniListaMateriale.class);

        if (scelti) {
            intentOpzioni.putExtra("aggiungiRiga", false);
            intentOpzioni.putExtra("dettaglioSelezione", dettaglioSelezione);
            intentOpzioni.putExtra("richiesteApprovate", richiesteApprovate);
            intentOpzioni.putExtra("idAttivita", idAttivita);
            startActivityForResult(intentOpzioni, REQUEST_CODE_INVIA_RICHIESTA_MATERIALE);

        } else {

            Toast.makeText(this, this.getString(R.string.nessun_elemento_selezionato), Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * Each branch acts only on RESULT_OK. The data parameter shadows the field, so the list is
     * reached as this.data.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //OPZIONI INVIO MATERIALI
        if (requestCode == REQUEST_CODE_INVIA_RICHIESTA_MATERIALE && resultCode == RESULT_OK) {

            // Options come from the returned intent; the rows to send are read again from
            // this.data by their valoreRichiesta flag.
            this.valoriDettaglio = "";
            this.note = data.getStringExtra("note");
            this.consegnaUnica = data.getIntExtra("consegnaUnica", 0);
            this.dataRichiesta = data.getStringExtra("dataRitorno");
            this.oraRichiesta = data.getStringExtra("oraRitorno");

            for (int i = 0; i < this.data.size(); i++) {

                ContentValues val = null;
                val = this.data.get(i);

                boolean valore = false;

                if (val.get("valoreRichiesta") != null) {
                    valore = val.getAsBoolean("valoreRichiesta");
                }

                if (valore) {
                    float qta = val.getAsFloat("quantitaRichiesta");
                    Integer idAssValore = val.getAsInteger("idAssApprovigionamentoOrdiniPrevDett");
                    int idAss = idAssValore != null ? idAssValore : 0;
                    int idProdotto = val.getAsInteger("idProdotto");
                    String idAssDbBase = val.getAsString("idAssDistintaBaseOrdiniPrevDett");
                    this.valoriDettaglio +=  idProdotto + ";" + qta + ";" + idAss + ";" + idAssDbBase + ";|";
                }

            }

            this.callAsyncRichiestaMateriale();
        }

        //OPZIONI AGGIUNGI RIGA
        if (requestCode == REQUEST_CODE_NUOVA_RICHIESTA_MATERIALE && resultCode == RESULT_OK) {

            this.valoriDettaglio = "";
            this.note = data.getStringExtra("note");
            this.consegnaUnica = data.getIntExtra("consegnaUnica", 0);
            this.dataRichiesta = data.getStringExtra("dataRitorno");
            this.oraRichiesta = data.getStringExtra("oraRitorno");
            // apprSuRichiesta defaults to true when absent, and tassativamente is true only for
            // the int 1.
            this.apprSuRichiesta = data.getBooleanExtra("apprSuRichiesta", true);
            this.tassativamente = data.getIntExtra("tassativamente", 0) == 1;

            // Each product arrives as "id:qta" or "id:qta:note" and adds "id;qta;;note;index|".
            // Any ";" in the note becomes "," so it cannot split the line, and a note with ":"
            // keeps only its first part. Example: "12:2.5:left;top" at index 0 gives
            // "12;2.5;;left,top;0|".
            ArrayList<String> listaProdotti = data.getStringArrayListExtra("products");

            int numeroProdotto = 0;

            for (String prodotto : listaProdotti) {
                String[] dati = prodotto.split(":");

                float qta = Float.parseFloat(dati[1]);
                String note = dati.length > 2 ? dati[2].replace(";", ",") : "";

                this.valoriDettaglio += dati[0] + ";" + qta + ";;" + note + ";" + numeroProdotto + "|";

                numeroProdotto++;
            }

            this.callAsyncAggiungiRigaRichiestaMateriale();
        }

        //LISTA RICHIESTE
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LISTA_RICHIESTE) {
            // The request list returns reload true when this list must be rebuilt; otherwise
            // nothing changes.
            boolean reload = data.getBooleanExtra("reload", false);

            if (reload) {

                caricaLista();
            }
        }
    }

    /**
     * Sends the selected rows to the gestioneRichiestaMateriale SOAP method in the background and
     * stores the returned tables in the local database. doInBackground reads the request fields
     * set in onActivityResult while it runs, so they must stay unchanged until the task finishes.
     */
    private void callAsyncRichiestaMateriale() {
        AsyncTask<Void, Integer, String> t = new AsyncTask<Void, Integer, String>() {

            ProgressDialog pd = null;
            // ctx and pref are taken when the task object is built on the calling thread; pref is
            // the "GOL" preferences that hold the server addresses, credentials and last sync
            // stamp.
            Context ctx = ListaMaterialeActivity.this;
            SharedPreferences pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);

            protected String doInBackground(Void... values) {
                String ritorno = "";

                DatabaseHandler db = null;

                try {
                    pref.getString("URL", "").contains("http:");

                    String url=pref.getString("URL", "");
                    String url2=pref.getString("URL2", "");
                    // testaConnessione picks the address to use from URL and URL2, and the
                    // returned value is the base of the SOAP endpoint below.
                    url= Utility.testaConnessione(url, url2);
                    URL requestedUrl = new URL(url);
                    URLConnection c = requestedUrl.openConnection();
                    c.setConnectTimeout(3000);
                    c.setReadTimeout(5000);

                    String METHOD_NAME = "gestioneRichiestaMateriale";
                    String NAMESPACE = "app.outlink.gol";

                    // The request also carries the user mail and password from preferences and the
                    // last sync stamp, with "19000101000000" sent when none is stored.
                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                    request.addProperty("dataRichiesta", dataRichiesta);
                    request.addProperty("oraRichiesta", oraRichiesta);
                    request.addProperty("consegnaUnica", consegnaUnica);
                    request.addProperty("note", note);
                    request.addProperty("idAttivita", idAttivita);
                    request.addProperty("valoriDettaglio", valoriDettaglio);
                    request.addProperty("nomeUtente", pref.getString("mail", ""));
                    request.addProperty("password", pref.getString("password", ""));
                    request.addProperty("idDitta", Sessione.getIdDitta() + "");
                    request.addProperty("dataUltimaSinc", pref.getString("dataUltimaSinc", "19000101000000"));


                        // VER11 envelope with dotNet set, posted to Sincronizzatore.asmx with a
                        // 70000 ms timeout and a Connection: close header.
                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope
                                (SoapEnvelope.VER11);
                        envelope.dotNet = true;
                        envelope.setOutputSoapObject(request);

                        HttpTransportSE transport = new HttpTransportSE(url + "/Sincronizzatore.asmx", 70000);

                        ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
                        headerList.add(new HeaderProperty("Connection", "close"));

                        transport.call(NAMESPACE + "/" + METHOD_NAME, envelope, headerList);
                        Object risposta = envelope.bodyIn;

                        // A SOAP fault becomes "ERR|" plus its fault text. Otherwise the result
                        // string is passed through Utility.decomprimi, and the value returned is
                        // opened as a file path.
                        if (risposta instanceof SoapFault) {
                            ritorno = "ERR|" + ((SoapFault) risposta).faultstring;
                        } else {
                            String filePath = ((SoapObject) risposta).getProperty(METHOD_NAME + "Result").toString();
                            filePath = Utility.decomprimi(filePath);

                            FileReader fr = new FileReader(filePath);

                            String stringa = "";

                            // gli errori di lettura vengono ignorati, il file viene comunque elaborato
                            try {
                                // Only one read of up to 1024 characters is made, enough to see
                                // whether the reply starts with "ERR|"; costruisciJsonObject then
                                // parses the whole file separately.
                                char[] a = new char[1024];
                                int nCaratteri = fr.read(a);

                                for (int i = 0; i < nCaratteri; i++) {
                                    stringa += a[i];
                                }
                            } catch (Exception ignored) {
                            } finally {
                                fr.close();
                            }

                            if (stringa.startsWith("ERR|")) {
                                ritorno = stringa;
                            } else {
                                // Each table object names a JSON array through getNomeTabella. The
                                // arrays present are upserted in a fixed order: activities,
                                // requests, request details, supply rows, bill rows, stock and
                                // activity material. A table missing from the JSON is skipped.
                                db = new DatabaseHandler(ListaMaterialeActivity.this);

                                JSONObject j = Utility.costruisciJsonObject(filePath);

                                Attivita attivitaObj = new Attivita();
                                RichiestaMateriale richiestaMaterialeObj = new RichiestaMateriale();
                                RichiestaMaterialeDettaglio richiestaMaterialeDettaglioObj = new RichiestaMaterialeDettaglio();
                                AssApprovigionamentoOrdiniPrevDett aop = new AssApprovigionamentoOrdiniPrevDett();
                                AssDistintaBaseOrdiniPrevDett adb = new AssDistintaBaseOrdiniPrevDett();
                                MagazzinoArticoli ma = new MagazzinoArticoli();
                                AttivitaMaterialeEvadibilita ame = new AttivitaMaterialeEvadibilita();

                                if (j.has(attivitaObj.getNomeTabella())) {
                                    JSONArray ja = j.getJSONArray(attivitaObj.getNomeTabella());
                                    this.inserisciDati(ja, db, attivitaObj, pref.getString("dataUltimaSinc", "19000101000000"));
                                }

                                if (j.has(richiestaMaterialeObj.getNomeTabella())) {
                                    JSONArray ja = j.getJSONArray(richiestaMaterialeObj.getNomeTabella());
                                    this.inserisciDati(ja, db, richiestaMaterialeObj, pref.getString("dataUltimaSinc", "19000101000000"));
                                }
                                if (j.has(richiestaMaterialeDettaglioObj.getNomeTabella())) {
                                    JSONArray ja = j.getJSONArray(richiestaMaterialeDettaglioObj.getNomeTabella());
                                    this.inserisciDati(ja, db, richiestaMaterialeDettaglioObj, pref.getString("dataUltimaSinc", "19000101000000"));
                                }

                                if (j.has(aop.getNomeTabella())) {
                                    JSONArray ja = j.getJSONArray(aop.getNomeTabella());
                                    this.inserisciDati(ja, db, aop, pref.getString("dataUltimaSinc", "19000101000000"));
                                }

                                if (j.has(adb.getNomeTabella())) {
                                    JSONArray ja = j.getJSONArray(adb.getNomeTabella());
                                    this.inserisciDati(ja, db, adb, pref.getString("dataUltimaSinc", "19000101000000"));
                                }

                                if (j.has(ma.getNomeTabella())) {
                                    JSONArray ja = j.getJSONArray(ma.getNomeTabella());
                                    this.inserisciDati(ja, db, ma, pref.getString("dataUltimaSinc", "19000101000000"));
                                }

                                if (j.has(ame.getNomeTabella())) {
                                    JSONArray ja = j.getJSONArray(ame.getNomeTabella());
                                    this.inserisciDati(ja, db, ame, pref.getString("dataUltimaSinc", "19000101000000"));
                                }
                            }
                        }

                    } catch(Exception error) {
                        // Any exception, whether from the network, the file, JSON or the database,
                        // ends as "ERR|" plus the generic app error text.
                        error.printStackTrace();
                        ritorno = "ERR|" + ctx.getString(R.string.errore_app);
                    } finally {
                        if (db != null)
                            db.close();

                    }


                return ritorno;
            }

            // Upserts each JSON object by running the update first and inserting only when the
            // update changed no row. Both statements are compiled once, from the first object, and
            // reused with fresh bindings, so every object in one array uses the update SQL built
            // from the first. An empty array compiles nothing.
            private void inserisciDati(JSONArray ja, DatabaseHandler db, AbstractTable table, String dataUltimaSinc) throws JSONException {
                SQLiteStatement ins = null;
                SQLiteStatement upd = null;

                int dimensone = ja.length();

                for (int i = 0; i < dimensone; i++) {
                    if (ins == null)
                        ins = db.getReadableDatabase().compileStatement(table.costruisciInsertStatement());

                    if (upd == null)
                        upd = db.getReadableDatabase().compileStatement(table.costruisciUpdateStatement(ja.getJSONObject
                                (i)));

                    ins.clearBindings();
                    upd.clearBindings();

                    table.costruisciUpdateParametri(upd, ja.getJSONObject(i), ListaMaterialeActivity.this);
                    int id = upd.executeUpdateDelete();

                    if (id == 0) {
                        table.costruisciInsertParametri(ins, ja.getJSONObject(i), ListaMaterialeActivity.this);
                        ins.executeInsert();
                    }
                }

                if (ins != null)
                    ins.close();

                if (upd != null)
                    upd.close();
            }


            // Indeterminate, non-cancelable dialog shown before the send; onPostExecute cancels it
            // whatever the result.
            protected void onPreExecute() {
                this.pd = new ProgressDialog(this.ctx);
                this.pd.setMax(100);
                this.pd.setTitle(ctx.getResources().getString(R.string.sincronizzazione));
                this.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.pd.setCancelable(false);
                this.pd.setIndeterminate(true);
                this.pd.show();
            }

            // On a result starting with "ERR", the text after the first "|" is shown. Otherwise
            // the request fields are cleared, the list is reloaded and the request list opens
            // under code 3, whose reload flag can trigger another caricaLista.
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                this.pd.cancel();

                if (result.startsWith("ERR")) {
                    Toast.makeText(ListaMaterialeActivity.this, result.split("\\|")[1], Toast
                            .LENGTH_LONG).show();
                } else {

                    valoriDettaglio = "";
                    note = "";
                    prodotto = "";
                    idProdotto = 0;

                    caricaLista();

                    Intent intent = new Intent(ListaMaterialeActivity.this, ListaRichiesteAcitivty.class);
                    intent.putExtra("idAttivita", idAttivita);
                    startActivityForResult(intent, REQUEST_CODE_LISTA_RICHIESTE);
                }
            }

        };
        t.execute();
    }

    /**
     * Sends new lines from the options screen. It first uploads the local attachment files as a
     * form POST, then calls gestioneNecessitaMateriale with the lines, the attachment records and
     * the file names. It then stores the returned tables and empties the local attachment folder.
     */
    public void callAsyncAggiungiRigaRichiestaMateriale() {
        AsyncTask<Void, Integer, String> t = new AsyncTask<Void, Integer, String>() {

            ProgressDialog pd = null;
            Context ctx = ListaMaterialeActivity.this;
            SharedPreferences pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);

            protected String doInBackground(Void... values) {
                String ritorno = "";
                DatabaseHandler db = null;

                try {
                    pref.getString("URL", "").contains("http:");

                    String url = pref.getString("URL", "");
                    String url2 = pref.getString("URL2", "");
                    url = Utility.testaConnessione(url, url2);
                    URL requestedUrl = new URL(url);
                    URLConnection c = requestedUrl.openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);

                    // ***** Upload Allegati *****//
                    FileListaMateriale flm = new FileListaMateriale();
                    // This handler reads the attachment records to sync and does all later writes;
                    // it is closed on the success path and again in finally.
                    db = new DatabaseHandler(ListaMaterialeActivity.this);
                    ArrayList<JSONObject> jsonFile;
                    // Attachment records are read before the files are packed and go out as
                    // datiFile with the SOAP call.
                    jsonFile = flm.getAllegatiRichiestaDaSincronizzare(db);

                    // Both are reset so files from an earlier attempt are not sent twice;
                    // preparaUploadAllegati then fills them from the attachment folder.
                    streamFile.clear();
                    listaFile = "";
                    preparaUploadAllegati(pref);

                    String address = Utility.testaConnessione(url, url2);
                    // The body is form-encoded UTF-8: "nomeUtente=…&password=…&idDitta=N", then
                    // every "&ricFile<name>=<base64>" fragment, posted to uploadFile.aspx at the
                    // address chosen by testaConnessione.
                    String parametri = "nomeUtente=" + URLEncoder.encode(pref.getString("mail", ""), "UTF-8") +
                            "&password=" + URLEncoder.encode(pref.getString("password", ""), "UTF-8") + "&idDitta=" + Sessione.getIdDitta();
                    URL requestedUrlFile = new URL(address + "/uploadFile.aspx");

                    HttpURLConnection con = (HttpURLConnection) requestedUrlFile.openConnection();
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    OutputStream stream = con.getOutputStream();
                    BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));

                    wr.write(parametri);
                    for (int i = 0; i < streamFile.size(); i++)
                        wr.write(streamFile.get(i));

                    wr.flush();
                    wr.close();
                    stream.close();
                    // Any status outside 200–299 throws, which skips the SOAP call and runs the
                    // cleanup in catch; a 500, for example, ends with result "ERR".
                    int codiceRisposta = con.getResponseCode();
                    if (codiceRisposta < 200 || codiceRisposta >= 300)
                        throw new Exception("Upload allegati non riuscito: " + codiceRisposta);

                    String METHOD_NAME = "gestioneNecessitaMateriale";
                    String NAMESPACE = "app.outlink.gol";

                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                    request.addProperty("dataRichiesta", dataRichiesta);
                    request.addProperty("oraRichiesta", oraRichiesta);
                    request.addProperty("ApprSuRichiesta", apprSuRichiesta);
                    request.addProperty("tassativamente", tassativamente);
                    request.addProperty("consegnaUnica", consegnaUnica);
                    request.addProperty("note", note);
                    request.addProperty("idAttivita", idAttivita);
                    request.addProperty("valoriDettaglio", valoriDettaglio);
                    request.addProperty("nomeUtente", pref.getString("mail", ""));
                    request.addProperty("password", pref.getString("password", ""));
                    request.addProperty("idDitta", Sessione.getIdDitta() + "");
                    request.addProperty("dataUltimaSinc", pref.getString("dataUltimaSinc", "19000101000000"));
                    // datiFile is the text form of the list of attachment JSON objects, and
                    // listaFile holds the ";"-joined names used in the upload fields.
                    request.addProperty("datiFile", jsonFile.toString());
                    request.addProperty("listaFile", listaFile);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope
                            (SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    HttpTransportSE transport = new HttpTransportSE(url + "/Sincronizzatore.asmx", 70000);

                    ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
                    headerList.add(new HeaderProperty("Connection", "close"));

                    transport.call(NAMESPACE + "/" + METHOD_NAME, envelope, headerList);
                    Object risposta = envelope.bodyIn;

                    if (risposta instanceof SoapFault) {
                        ritorno = "ERR|" + ((SoapFault) risposta).faultstring;
                    } else {
                        // Local attachment rows with negative ids are deleted as soon as a
                        // non-fault reply arrives, before the reply file is checked for an error.
                        db.eseguiQuery("DELETE FROM FileListaMateriale WHERE idFile<0");

                        String filePath = ((SoapObject) risposta).getProperty(METHOD_NAME + "Result").toString();
                        filePath = Utility.decomprimi(filePath);

                        FileReader fr = new FileReader(filePath);

                        String stringa = "";

                        // gli errori di lettura vengono ignorati, il file viene comunque elaborato
                        try {
                            char[] a = new char[1024];
                            int nCaratteri = fr.read(a);

                            for (int i = 0; i < nCaratteri; i++) {
                                stringa += a[i];
                            }
                        } catch (Exception ignored) {
                        } finally {
                            fr.close();
                        }

                        // Same single-read check for an "ERR|" reply as in the request task.
                        if (stringa.startsWith("ERR|")) {
                            ritorno = stringa;
                        } else {

                            JSONObject j = Utility.costruisciJsonObject(filePath);
                            // Files in the attachment folder are deleted once the reply is parsed,
                            // before the tables are written.
                            pulisciCartellaAllegati();
                            streamFile.clear();

                            Attivita attivitaObj = new Attivita();
                            RichiestaMateriale richiestaMaterialeObj = new RichiestaMateriale();
                            RichiestaMaterialeDettaglio richiestaMaterialeDettaglioObj = new RichiestaMaterialeDettaglio();
                            AssApprovigionamentoOrdiniPrevDett aop = new AssApprovigionamentoOrdiniPrevDett();
                            AssDistintaBaseOrdiniPrevDett adb = new AssDistintaBaseOrdiniPrevDett();
                            MagazzinoArticoli ma = new MagazzinoArticoli();
                            AttivitaMaterialeEvadibilita ame = new AttivitaMaterialeEvadibilita();
                            FileListaMateriale flmRisposta = new FileListaMateriale();

                            if (j.has(attivitaObj.getNomeTabella())) {
                                JSONArray ja = j.getJSONArray(attivitaObj.getNomeTabella());
                                this.inserisciDati(ja, db, attivitaObj, pref.getString("dataUltimaSinc", "19000101000000"));
                            }

                            if (j.has(richiestaMaterialeObj.getNomeTabella())) {
                                JSONArray ja = j.getJSONArray(richiestaMaterialeObj.getNomeTabella());
                                this.inserisciDati(ja, db, richiestaMaterialeObj, pref.getString("dataUltimaSinc", "19000101000000"));
                            }

                            if (j.has(richiestaMaterialeDettaglioObj.getNomeTabella())) {
                                JSONArray ja = j.getJSONArray(richiestaMaterialeDettaglioObj.getNomeTabella());
                                this.inserisciDati(ja, db, richiestaMaterialeDettaglioObj, pref.getString("dataUltimaSinc", "19000101000000"));
                            }

                            if (j.has(aop.getNomeTabella())) {
                                JSONArray ja = j.getJSONArray(aop.getNomeTabella());
                                this.inserisciDati(ja, db, aop, pref.getString("dataUltimaSinc", "19000101000000"));
                            }

                            if (j.has(adb.getNomeTabella())) {
                                JSONArray ja = j.getJSONArray(adb.getNomeTabella());
                                this.inserisciDati(ja, db, adb, pref.getString("dataUltimaSinc", "19000101000000"));
                            }

                            if (j.has(ma.getNomeTabella())) {
                                JSONArray ja = j.getJSONArray(ma.getNomeTabella());
                                this.inserisciDati(ja, db, ma, pref.getString("dataUltimaSinc", "19000101000000"));
                            }

                            if (j.has(ame.getNomeTabella())) {
                                JSONArray ja = j.getJSONArray(ame.getNomeTabella());
                                this.inserisciDati(ja, db, ame, pref.getString("dataUltimaSinc", "19000101000000"));
                            }

                            // Unlike the request task, this one also upserts the
                            // FileListaMateriale rows from the reply.
                            if (j.has(flmRisposta.getNomeTabella())) {
                                JSONArray ja = j.getJSONArray(flmRisposta.getNomeTabella());
                                this.inserisciDati(ja, db, flmRisposta, pref.getString("dataUltimaSinc", "19000101000000"));
                            }

                            //pulizia del campo assPosizioneDettaglio
                            String query = " UPDATE FileListaMateriale SET assPosizioneDettaglio = null ";
                            // Clears assPosizioneDettaglio on every attachment row once the reply
                            // is stored; the catch block instead deletes rows that still have it
                            // set, so after either path no row keeps a value in that column.
                            db.eseguiQuery(query);

                            db.close();
                        }
                    }

                } catch (Exception error) {
                    // Failure ends with plain "ERR", which onPostExecute maps to the generic app
                    // error.
                    error.printStackTrace();
                    // A separate handler is opened here for the cleanup; the one from the try
                    // block is closed in the finally block.
                    DatabaseHandler dbPulizia = new DatabaseHandler(getApplicationContext());
                    dbPulizia.eseguiQuery("DELETE FROM FileListaMateriale where assPosizioneDettaglio is not null");
                    dbPulizia.close();
                    ritorno = "ERR";
                } finally {
                    if (db != null)
                        db.close();
                }


                return ritorno;
            }

            // Same update-then-insert routine as in the request task: statements compiled from the
            // first object, with an insert only when the update changed no row.
            private void inserisciDati(JSONArray ja, DatabaseHandler db, AbstractTable table, String dataUltimaSinc) throws JSONException {
                SQLiteStatement ins = null;
                SQLiteStatement upd = null;

                int dimensone = ja.length();

                for (int i = 0; i < dimensone; i++) {
                    if (ins == null)
                        ins = db.getReadableDatabase().compileStatement(table.costruisciInsertStatement());

                    if (upd == null)
                        upd = db.getReadableDatabase().compileStatement(table.costruisciUpdateStatement(ja.getJSONObject
                                (i)));

                    ins.clearBindings();
                    upd.clearBindings();

                    table.costruisciUpdateParametri(upd, ja.getJSONObject(i), ListaMaterialeActivity.this);
                    int id = upd.executeUpdateDelete();

                    if (id == 0) {
                        table.costruisciInsertParametri(ins, ja.getJSONObject(i), ListaMaterialeActivity.this);
                        ins.executeInsert();
                    }
                }

                if (ins != null)
                    ins.close();

                if (upd != null)
                    upd.close();
            }


            protected void onPreExecute() {
                this.pd = new ProgressDialog(this.ctx);
                this.pd.setMax(100);
                this.pd.setTitle(ctx.getResources().getString(R.string.sincronizzazione));
                this.pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.pd.setCancelable(false);
                this.pd.setIndeterminate(true);
                this.pd.show();
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                this.pd.cancel();

                // Plain "ERR" shows the generic error. For "ERR|…" results, String.split drops
                // trailing empty parts, so "ERR|" alone yields one element; that case and an empty
                // message also fall back to the generic error. Success follows the same path as
                // the request task.
                if(result.equals("ERR")){
                    Toast.makeText(ListaMaterialeActivity.this, ctx.getResources().getString(R.string.errore_app), Toast
                            .LENGTH_LONG).show();
                }else if (result.startsWith("ERR|")) {
                    String error = "";
                    if(result.split("\\|").length == 1 || result.split("\\|")[1].equals("")){
                        error = ctx.getResources().getString(R.string.errore_app);
                    }else{
                        error = result.split("\\|")[1];
                    }
                    Toast.makeText(ListaMaterialeActivity.this, error, Toast
                            .LENGTH_LONG).show();
                } else {

                    valoriDettaglio = "";
                    note = "";
                    prodotto = "";
                    idProdotto = 0;

                    caricaLista();

                    Intent intent = new Intent(ListaMaterialeActivity.this, ListaRichiesteAcitivty.class);
                    intent.putExtra("idAttivita", idAttivita);
                    startActivityForResult(intent, REQUEST_CODE_LISTA_RICHIESTE);
                }
            }

        };
        t.execute();
    }

    /**
     * Takes a TipologiaSpese row whose name contains "Materiale" in one of three spellings and
     * stores its id for the product filter in caricaMateriali; idTipologia keeps its value when no
     * row or id is found.
     */
    public void selezionaTipologia() {

        DatabaseHandler db = new DatabaseHandler(this);
        String query = "select * from TipologiaSpese where TipologiaSpesa like  '%Materiale%' or " +
                "TipologiaSpesa like  '%materiale%' or " +
                "TipologiaSpesa like  '%MATERIALE%'";

        ContentValues val = db.getRecord(query);

        if (val != null) {
            if (val.get("idTipologiaSpesa") != null) {
                idTipologia = val.getAsInteger("idTipologiaSpesa");
            }
        }

        db.close();
    }

    /**
     * Opens the request list under code 3, so its reload result refreshes this list.
     */
    public void apriListaRichieste(View v) {

        Intent intent = new Intent(ListaMaterialeActivity.this, ListaRichiesteAcitivty.class);
        intent.putExtra("idAttivita", idAttivita);
        startActivityForResult(intent, REQUEST_CODE_LISTA_RICHIESTE);
    }

    /**
     * Offers the deposit descriptions in the order loaded in onCreate; the picked index maps back
     * to the same position in arrayListDepositi for the id. Choosing one goes straight on to
     * startNewRapportino.
     */
    public void selezionaDeposito() {
        final String[] arrayListTemp = new String[arrayListDepositi.size()];
        for (int i = 0; i < arrayListDepositi.size(); i++) {
            arrayListTemp[i] = arrayListDepositi.get(i).getAsString("descrizione");
        }

        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                idDepositoSelezionato = arrayListDepositi.get(which).getAsInteger("idDeposito");

                descDeposito = arrayListTemp[which];

                startNewRapportino(idAttivita);
            }

        };
        Utility.mostraSelezioneDialog(getString(R.string.deposito), arrayListTemp, this, ocl);

    }

    /**
     * Collects the rows flagged with valoreConsegna into valoriConsegna. With none it shows a
     * toast; otherwise it asks for a deposit only if none was picked before.
     */
    public void consegnaMateriale(final View v) {

        boolean scelti = false;
        this.valoriConsegna = "";

        for (int i = 0; i < this.data.size(); i++) {

            ContentValues val = null;
            val = this.data.get(i);

            boolean valore = false;

            if (val.get("valoreConsegna") != null) {
                valore = val.getAsBoolean("valoreConsegna");
            }

            // Each selected row appends "idProdotto;qta;|", for example "12;3.0;|". The string is
            // cleared at the start of each press.
            if (valore) {

                float qta = val.getAsFloat("quantitaConsegna");
                int idProdotto = val.getAsInteger("idProdotto");
                this.valoriConsegna += idProdotto + ";" + qta + ";|";
                scelti = true;
            }

        }

        if (scelti == false) {
            Toast.makeText(this, this.getString(R.string.nessun_elemento_selezionato), Toast
                    .LENGTH_SHORT).show();

        } else {

            if(idDepositoSelezionato == 0) {
                selezionaDeposito();

            }else {
                startNewRapportino(idAttivita);
            }
        }
    }

    /**
     * An activity with child activities opens AttivitaDettaglioRappActivity without the delivery
     * string. Otherwise the activity and its order are looked up, and NuovoRapportinoActivity gets
     * the delivery string, the order ids and the deposit. The no-children path always finishes
     * this screen, even when the activity row is not found.
     */
    private void startNewRapportino(int idAttivita){
        // controllare se esistono figli
        DatabaseHandler db = new DatabaseHandler(this);
        // count(*) returns one row even when there are no children, so numeroFigli comes from it,
        // with 0 meaning none.
        String query = "select count(*) as numeroFigli from Attivita where idAttivitaMaster=" + idAttivita;
        ArrayList<ContentValues> arrayList = db.eseguiQuery(query, null);
        int numeroFigli = 0;
        if(arrayList.size() > 0){
            numeroFigli = arrayList.get(0).getAsInteger("numeroFigli");
        }
        db.close();
        if(numeroFigli > 0){
            Intent intent = new Intent(this, AttivitaDettaglioRappActivity.class);
            intent.putExtra("idAttivita", idAttivita);
            startActivity(intent);
        }else {

            int idPartitario = 0;
            int idOrdinePreventivo = 0;
            DatabaseHandler b = new DatabaseHandler(this);

            ContentValues valori = new ContentValues();
            valori.put("idAttivita", idAttivita);
            // eseguiSelect filters Attivita by idAttivita; only the first returned row is used.
            ArrayList<ContentValues> arrayPartitario = b.eseguiSelect(new Attivita(), valori, null);
            ContentValues c = null;
            if (arrayPartitario.size() > 0) {
                c = arrayPartitario.get(0);

                ContentValues cPartitarioNuovoRapportino = new ContentValues();

                cPartitarioNuovoRapportino.put("idAnagrafica", c.getAsInteger("idAnagrafica"));

                if (c.getAsInteger("idOrdinePreventivo") != null) {
                    idOrdinePreventivo = c.getAsInteger("idOrdinePreventivo");
                }

                // idOrdinePreventivo stays 0 when the activity has none, and idPartitario is read
                // only when the order row has a value for it.
                String queryOrdinePreventivi = "select * from OrdiniPreventivi where idOrdinePreventivo=" + idOrdinePreventivo;
                ArrayList<ContentValues> arrayListOrdinePreventivi = b.eseguiQuery(queryOrdinePreventivi, null);
                if (arrayListOrdinePreventivi.size() > 0 && arrayListOrdinePreventivi.get(0).get("idPartitario") != null) {
                    idPartitario = arrayListOrdinePreventivi.get(0).getAsInteger("idPartitario");
                    cPartitarioNuovoRapportino.put("idPartitario", idPartitario);
                }

                Intent intent = new Intent(this, NuovoRapportinoActivity.class);
                intent.putExtra("idAttivita", c.getAsInteger("idAttivita"));
                intent.putExtra("stringaDaListaMateriale", this.valoriConsegna);
                intent.putExtra("idOrdinePreventivoDaListaMateriale", idOrdinePreventivo);
                intent.putExtra("idOrdinePreventivoDettaglioDaListaMateriale", this.idOrdinePreventivoDettaglio);
                intent.putExtra("idDepositoDaListaMateriale", idDepositoSelezionato);
                intent.putExtra("descDepositoDaListaMateriale", descDeposito);
                startActivity(intent);
                this.valoriConsegna = "";
            }
            b.close();
            finish();
        }
    }

    /**
     * Opens the options screen for entering new lines without any selection; its result comes back
     * under code 2 as a list of products. The intent carries FLAG_ACTIVITY_MULTIPLE_TASK.
     */
    public void aggiungiRiga(final View v) {
        Intent intent = new Intent(this, OpzioniListaMateriale.class);
        intent.putExtra("aggiungiRiga", false);
        intent.putExtra("richiesteApprovate", richiesteApprovate);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivityForResult(intent, REQUEST_CODE_NUOVA_RICHIESTA_MATERIALE);
    }

    // **** Metodi per l'upload degli allegati **** //

    public void preparaUploadAllegati(SharedPreferences pref) throws Exception {

        // Reads each file in GOL/FileListaMateriale under the storage directory, Base64-encodes it
        // without line breaks and adds a form fragment named after the file. Example:
        // "photo-1.png" gives the name "photo_1", the fragment "&ricFilephoto_1=<encoded bytes>",
        // and "photo_1" appended to listaFile. A missing folder or an unreadable listing adds
        // nothing.
        File directory = new File(Utility.getStorageDirectory() + File.separator
                + "GOL" + File.separator + "FileListaMateriale");

        //se la directory esiste continua
        if(directory.exists()){
            File [] fileAllegati = directory.listFiles();

            //	controlla se esistono files nella cartella
            if(fileAllegati != null){
                for(int i=0; i<fileAllegati.length; i++){

                    String fileRappportino = Base64.encodeToString(Utility.getBytes(fileAllegati[i]), Base64.NO_WRAP);
                    String nomeFile =fileAllegati[i].getName().replace(".png", "").replace("-", "_");

                    streamFile.add("&ricFile" + URLEncoder.encode(nomeFile, "UTF-8") + "=" + URLEncoder.encode(fileRappportino, "UTF-8"));

                    if(listaFile != "")
                        listaFile += ";";
                    listaFile += nomeFile;
                }
            }

        }

    }

    /**
     * Deletes every file directly inside the attachment folder after a successful add-line reply;
     * delete results are not checked and subfolders are not walked.
     */
    public void pulisciCartellaAllegati(){
        File directory = new File(Utility.getStorageDirectory() + File.separator
                + "GOL" + File.separator + "FileListaMateriale");

        //se la directory esiste continua
        if(directory.exists()){
            File [] listaFile = directory.listFiles();

            //	controlla se esistono files nella cartella
            if(listaFile != null){
                for(int i=0; i<listaFile.length; i++){

                    listaFile[i].delete();
                }
            }

        }
    }
}
