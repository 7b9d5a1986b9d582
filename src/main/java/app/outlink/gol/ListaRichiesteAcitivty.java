/*
 * Lists the material requests of an activity as expandable groups, with their detail lines, and
 * cancels the selected ones through a SOAP web service. caricaLista fills data with one row per
 * request, and data2 with the detail rows keyed by each request's position. salva marks the
 * selected requests locally, joins their ids with ';' and starts AnnullaRichiesteMateriale. That
 * class makes the server call on a single background thread, applies the returned rows and
 * deletions to the local database, and then posts the outcome back to the main thread. After a
 * handled reply the list is reloaded and reloadParent is set, and chiudi passes that flag back as
 * "reload".
 */
package app.outlink.gol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import app.outlink.gol.adapters.BaseAdapterListaRichiesteMateriale;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.RichiestaMateriale;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ListaRichiesteAcitivty extends GOLActivity {

    int idAttivita = 0;
    ExpandableListView listaRichieste = null;
    private BaseAdapterListaRichiesteMateriale adapter;
    ArrayList<ContentValues> data = new ArrayList();
    /**
     * Keys are positions within data, not request ids, so both collections must be rebuilt
     * together as caricaLista does.
     */
    HashMap<Integer, ArrayList<ContentValues>> data2 = new HashMap<>();

    /**
     * Becomes true once a cancellation reply has been handled, so the caller knows its own data
     * may have changed.
     */
    private boolean reloadParent = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_richieste);
        setVisualizzazionePopup(20, 3);

        listaRichieste = findViewById(R.id.listaRichieste);

        idAttivita = getIntent().getIntExtra("idAttivita",0);
        caricaLista();
    }

    private void caricaLista() {
        DatabaseHandler db = new DatabaseHandler(ListaRichiesteAcitivty.this);
        if(data == null)
            data = new ArrayList();
        else
            data.clear();
        data2.clear();
        // Only requests for this activity are loaded, belonging to the session's company or to no
        // company, newest first. A NULL ApprSuRichiesta is read as 0.
        data.addAll(db.eseguiQuery("select Contatti.Nome,Contatti.Cognome,StatoRichiestaMaterialeDesc.nome as statoRichiesta,dataRichiesta,consegnaUnica,RichiestaMateriale.note," +
                "idContattoRichiedente,coalesce(ApprSuRichiesta,0) as  ApprSuRichiesta, idRichiestaMateriale from RichiestaMateriale " +
                "inner join StatoRichiestaMateriale ON StatoRichiestaMateriale.idStatoRichiestaMateriale = RichiestaMateriale.idStatoRichiestaMateriale " +
                "inner join StatoRichiestaMaterialeDesc ON StatoRichiestaMaterialeDesc.idStatoRichiestaMateriale = StatoRichiestaMateriale.idStatoRichiestaMateriale " +
                "inner join Contatti ON Contatti.idContatto = RichiestaMateriale.idContattoRichiedente " +
                "where idAttivita = "+idAttivita + " AND (RichiestaMateriale.idDitta = " + Sessione.getIdDitta() + " OR RichiestaMateriale.idDitta is null) order by dataRichiesta desc", null));
        if(data.size() > 0){

            for (int i = 0; i < data.size(); i++) {
                int idRichiestaMateriale = data.get(i).getAsInteger("idRichiestaMateriale");
                ArrayList temp = new ArrayList();
                // Each request's detail lines join products and units of measure, with an empty
                // string in place of a NULL descrizione.
                temp.addAll(db.eseguiQuery("select CodiceUDM,qta,CodiceProdotto,Prodotto," +
                        "COALESCE(RichiestaMaterialeDettaglio.descrizione,'') as descrizione " +
                        "from RichiestaMaterialeDettaglio inner join prodotti ON RichiestaMaterialeDettaglio.idProdotto = Prodotti.idProdotto " +
                        "inner join UnitaMisura ON Prodotti.idUDM = UnitaMisura.idUDM  " +
                        "where idRichiestaMateriale = "+idRichiestaMateriale, null));
                // Key i matches the group position that the expandable list will use for this
                // request.
                data2.put(i, temp);
            }
        }
        // A new adapter is built and set on every load, so later calls to caricaLista also refresh
        // the view.
        adapter = new BaseAdapterListaRichiesteMateriale(ListaRichiesteAcitivty.this, data, data2);
        listaRichieste.setAdapter(adapter);
        db.close();
    }

    public void chiudi(View v){
        Intent intentResult = new Intent();
        intentResult.putExtra("reload", reloadParent);
        setResult(Activity.RESULT_OK, intentResult);
        finish();
    }

    public void salva(View v){
        // Stays null until the first selected request is found, so null afterwards means nothing
        // was selected.
        StringBuilder listaRichieste = null;

        for (ContentValues richiesta : data){
            // A missing "selezionato" value is treated as not selected.
            if(richiesta.get("selezionato") != null && richiesta.getAsBoolean("selezionato") ){
                if(listaRichieste == null){
                    listaRichieste = new StringBuilder();
                }

                // Ids are joined with ';'. For example, requests 12 and 15 give "12;15".
                if(listaRichieste.length() > 0 )
                    listaRichieste.append(";");
                listaRichieste.append(richiesta.getAsInteger("idRichiestaMateriale"));

                // Each selected request is updated locally before the server call, opening one
                // short-lived database handler per request.
                if (richiesta.getAsInteger("idRichiestaMateriale") != null) {
                        try (DatabaseHandler db = new DatabaseHandler(getApplicationContext())) {
                            db.eseguiQuery("UPDATE RichiestaMateriale set idStatoRichiestaMateriale = 6 where idRichiestaMateriale = " + richiesta.getAsInteger("idRichiestaMateriale"));
                        }
                }
            }
        }
        // With nothing selected, only a toast is shown and no server call is made.
        if (listaRichieste == null){
            Toast.makeText(this, getString(R.string.nessun_elemento_selezionato), Toast.LENGTH_LONG).show();
            return;
        }
        adapter.notifyDataSetChanged();

        new AnnullaRichiesteMateriale().executeAsync(ListaRichiesteAcitivty.this, listaRichieste.toString());
    }

    /**
     * Runs the cancellation off the main thread. result holds an "ERR..." text on failure and
     * stays null otherwise. The executor runs this single task, and the handler brings the outcome
     * back to the main looper. richiesteNonCancellabili records a "NO_CANC" reply from the server.
     */
    private static class AnnullaRichiesteMateriale {

        private String result;
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Boolean richiesteNonCancellabili = false;

        public void executeAsync(final ListaRichiesteAcitivty view, String listaRichieste) {

            // The dialog cannot be dismissed by the user. It stays up until the posted runnable
            // cancels it.
            final ProgressDialog pd = new ProgressDialog(view);
            pd.setMax(100);
            pd.setMessage(view.getResources().getString(R.string.sincronizzazione));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.setIndeterminate(false);

            pd.show();
            exec.execute(new Runnable() {
                public void run() {
                    // The database is opened on the worker thread and closed when run's try block
                    // ends, before the result is posted to the UI.
                    try (DatabaseHandler db = new DatabaseHandler(view)) {
                        SharedPreferences prefs = view.getSharedPreferences("GOL", Context.MODE_PRIVATE);
                        boolean utilizzaURLAlternativo = prefs.getString("URL", "").contains("http:");
                        String url = Utility.testaConnessione(prefs.getString("URL", ""), prefs.getString("URL2", ""));
                        URL serverUrl = new URL(url);
                        URLConnection con = serverUrl.openConnection();
                        con.setConnectTimeout(10 * 1000);
                        con.setReadTimeout(10 * 1000);

                        // Besides the joined ids, the request carries the stored credentials, the
                        // session company id as a string, and the last-sync stamp, with a fixed
                        // default when none is stored.
                        SoapObject request = new SoapObject("app.outlink.gol", "annullaRichiesteMateriale");
                        request.addProperty("listaRichieste", listaRichieste);
                        request.addProperty("nomeUtente", prefs.getString("mail", ""));
                        request.addProperty("password", prefs.getString("password", ""));
                        request.addProperty("idDitta", "" + Sessione.getIdDitta());
                        request.addProperty("dataUltimaSinc", prefs.getString("dataUltimaSinc", "19000101000000"));

                        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                                SoapEnvelope.VER11);

                        // The dotNet flag makes ksoap2 serialize in the form a .NET ASMX service
                        // expects, matching the Sincronizzatore.asmx endpoint below.
                        envelope.dotNet = true;

                        // Model the Request
                        envelope.setOutputSoapObject(request);

                        // The transport uses a 70000 ms timeout and a "Connection: close" header.
                        HttpTransportSE androidHttpTransport = new HttpTransportSE(url + "/Sincronizzatore.asmx", 70000);
                        ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
                        headerList.add(new HeaderProperty("Connection", "close"));
                        androidHttpTransport.call("app.outlink.gol/annullaRichiesteMateriale",
                                envelope, headerList);


                        Object ret = envelope.bodyIn;
                        if (ret instanceof org.ksoap2.SoapFault) {
                            result = "ERR|" + ((org.ksoap2.SoapFault) ret).faultstring;
                        }

                        SoapObject so = (SoapObject) ret;
                        // A successful reply has the form "OK|flag|payload". When the flag is
                        // "NO_CANC", the warning dialog is shown. The third field is decompressed
                        // and parsed as JSON. A reply starting with "ERR" is kept as the error
                        // text.
                        String response = so.getProperty("annullaRichiesteMaterialeResult").toString();
                        if(response.startsWith("OK")) {
                            String[] stringhe = response.split("\\|");

                            if(stringhe[1].equals("NO_CANC")){
                                richiesteNonCancellabili = true;
                            }

                            JSONObject jsonData = Utility.costruisciJsonObject(Utility.decomprimi(stringhe[2]));

                            RichiestaMateriale tabellaLogica = new RichiestaMateriale();

                            // Only the RichiestaMateriale section of the payload is applied, as
                            // upserts. The deletions are processed next.
                            if(jsonData.has(tabellaLogica.getNomeTabella())) {
                                JSONArray mat = jsonData.getJSONArray(tabellaLogica.getNomeTabella());
                                inserisciDati(mat, db, tabellaLogica);
                            }

                            _aggiornaRecordCancellati(jsonData, db);

                        } else if(response.startsWith("ERR")){
                            result = response;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure without server error text leaves the plain "ERR" with no "|",
                        // so only the generic error text is shown.
                        if (result == null)
                            result = "ERR";
                    }

                    // Pulisci environment e mosta messaggi all'utente
                    handler.post(new Runnable() {
                        public void run() {
                            pd.cancel();
                            // For "ERR|timeout", the toast shows the error label followed by
                            // "timeout". A bare "ERR" shows only the label. The NO_CANC case
                            // reloads the list only when the dialog's button is pressed.
                            if (result != null && result.startsWith("ERR")) {
                                String erroreAnnullamento = view.getString(R.string.errore);
                                if (result.contains("|"))
                                    erroreAnnullamento += result.split("\\|")[1];
                                Toast.makeText(view, erroreAnnullamento, Toast.LENGTH_LONG).show();
                            } else if(richiesteNonCancellabili){
                                Utility.mostraDialog(view.getString(R.string.attenzione),
                                        view.getString(R.string.messaggio_richieste_non_annullabili), view, "OK",
                                        (dialog, which) -> {
                                            view.caricaLista();
                                            view.reloadParent = true;
                                        });
                            } else {
                                Toast.makeText(view, view.getString(R.string.operazione_terminata_correttamente), Toast.LENGTH_LONG).show();
                                view.caricaLista();
                                view.reloadParent = true;
                            }
                        }
                    });
                }
            });
            // The task already submitted still runs. Shutting down only stops the executor from
            // accepting more work, so its thread ends after this call.
            exec.shutdown();
        }


        /**
         * Each row is upserted: an update is tried first, and an insert happens only when no row
         * changed. Both statements are compiled once, from the first row. This means every row
         * must have the same columns as the first one. An empty array compiles nothing and closes
         * nothing.
         */
        private void inserisciDati(JSONArray jsonTableData, DatabaseHandler db, AbstractTable tabella) throws JSONException {

            SQLiteStatement insertS = null;
            SQLiteStatement updateS = null;

            for (int i = 0; i < jsonTableData.length(); i++) {
                if (insertS == null)
                    insertS = db.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());
                if (updateS == null)
                    updateS = db.getReadableDatabase().compileStatement(tabella.costruisciUpdateStatement(jsonTableData.getJSONObject(i)));

                insertS.clearBindings();
                updateS.clearBindings();
                // prova l'aggiornamento, se nessuna riga è toccata inserisce il record
                tabella.costruisciUpdateParametri(updateS, jsonTableData.getJSONObject(i), null);
                int result = updateS.executeUpdateDelete();
                if (result == 0) {
                    tabella.costruisciInsertParametri(insertS, jsonTableData.getJSONObject(i), null);
                    insertS.executeInsert();
                }
            }

            if (insertS != null)
                insertS.close();
            if (updateS != null)
                updateS.close();
        }

        /**
         * Rimuove i record informati dal parametro
         */
        private void _aggiornaRecordCancellati(JSONObject jObject, DatabaseHandler db) throws JSONException, IOException {

            // Each entry of "RecordCancellati" names a table and its key. AssDittaAnagrafica and
            // RegoleOrarieServiziRighe have multi-part keys, such as "3|7". These are split and
            // matched to getChiavi in order, so 3 goes to the first key column and 7 to the
            // second. Tables unknown to getIstanzaTabella are skipped.
            if (jObject.has("RecordCancellati")) {
                JSONArray jRecCanc = jObject.getJSONArray("RecordCancellati");
                for (int i = 0; i < jRecCanc.length(); i++) {
                    JSONObject jRecCancTemp = jRecCanc.getJSONObject(i);
                    String nomeTabella = jRecCancTemp.getString("NomeTabella");
                    String[] __idTabella;

                    if (nomeTabella.equals("AssDittaAnagrafica") || nomeTabella.equals("RegoleOrarieServiziRighe")) {
                        __idTabella = jRecCancTemp.getString("chiaveTabella").split("\\|");
                    } else {
                        __idTabella = new String[]{jRecCancTemp.getString("chiaveTabella")};
                    }

                    AbstractTable tmpTable = AbstractTable.getIstanzaTabella(nomeTabella);
                    if (tmpTable != null) {
                        ContentValues cvWhere = new ContentValues();

                        for (int z = 0; z < __idTabella.length; z++) {
                            cvWhere.put(tmpTable.getChiavi().get(z), __idTabella[z]);
                        }
                        db.delete(nomeTabella, cvWhere);
                    }
                }
            }
        }
    }
}
