/*
 * Pulls standard client timetables from the web service for the current planner contact and merges
 * them into the local database on a background thread. doInBackground reads the service address
 * and credentials from the "GOL" preferences, collects the client and subject ids tied to the
 * contact's planner activities, and sends them in one SOAP call to sincronizzaOrariClienti. The
 * compressed JSON reply is unpacked, and its OrariStandard rows are upserted by inserisciDati. The
 * outcome comes back as a string, either "OK" or an error message. onPostExecute acts only on
 * "OK", asking a hosting PlannerActivity to refresh its alert icons.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.OrariStandard;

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

public class SincronizzatorePlanner extends AsyncTask<Void, Integer, String> {

    Context context;
    DatabaseHandler myDatabaseHandler;
    private String URLtxt = "";
    boolean sincronizza;

    public SincronizzatorePlanner(Context context, boolean sincronizza) {
        this.context = context;
        this.sincronizza = sincronizza;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays "OK" only if every step succeeds; any early exit or failure replaces it with a
        // message, and that decides whether onPostExecute refreshes the planner.
        String messaggio = "OK";
        if (!Utility.isOnline(context)) {
            messaggio = context.getString(R.string.connessione_non_disponibile);
        } else {
            try {
                SharedPreferences prefs = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);

                // vedo l'indirizzo del WebService del sito
                URLtxt = prefs.getString("URL", "");
                // An empty stored address stops the task before any database or network work and
                // returns the prompt to enter the URL.
                if (URLtxt.matches("")) {
                    messaggio = context.getString(R.string.inserire_url);
                    return messaggio;
                }
                String URL2txt = prefs.getString("URL2", "");
                // Both the primary and the secondary address go to Utility.testaConnessione, and
                // its result is the base for the endpoint below.
                URLtxt = Utility.testaConnessione(URLtxt, URL2txt);
                myDatabaseHandler = new DatabaseHandler(context);
                // Both queries filter on the same company and contact from Sessione and on Planner
                // rows of type 'C'. They split on the sedeAmministrativa flag: activities at an
                // administrative site give the client's idAnagrafica, and the others give the
                // subject ids linked to their operating site.
                ArrayList<ContentValues> listaClienti = myDatabaseHandler.eseguiQuery("Select distinct Attivita.idAnagrafica from attivita " +
                        "inner join SediOperative on Attivita.idSedeOperativa = SediOperative.idSedeOperativa " +
                        "inner join Planner on Attivita.idAttivita = Planner.idAttivita " +
                        "where Coalesce(sedeAmministrativa, 0) = 1 and Planner.idDitta = " + Sessione.getIdDitta() + " and Planner.idtabella = " + Sessione.getidContatto() + " " +
                        "and Planner.Tabella = 'C'");
                // per i clienti metto il loro idAnagrafica
                ArrayList<ContentValues> listaSedi = myDatabaseHandler.eseguiQuery("Select distinct ScadenziarioSoggetti.idSoggetto from Attivita " +
                        "inner join SediOperative on Attivita.idSedeOperativa = SediOperative.idSedeOperativa " +
                        "inner join ScadenziarioSoggetti on SediOperative.idSedeOperativa = ScadenziarioSoggetti.idSedeOperativa " +
                        "inner join Planner on Attivita.idAttivita = Planner.idattivita " +
                        "WHERE Coalesce(sedeAmministrativa,0)=0 AND Planner.idDitta= " + Sessione.getIdDitta() + " AND Planner.idTabella= " + Sessione.getidContatto() + " " +
                        "AND Planner.Tabella='C'");
                // per le sedi metto il loro idSoggetto

                myDatabaseHandler.close();
                // Ids are joined with a trailing separator, so 12 and 40 give "12|40|". An empty
                // result list leaves the string empty, and it is still sent.
                String clienti = "";
                String soggetti = "";
                if (listaClienti.size() > 0) {
                    for (int i = 0; i < listaClienti.size(); i++) {
                        clienti += listaClienti.get(i).getAsString("idAnagrafica") + "|";
                    }
                }
                if (listaSedi.size() > 0) {
                    for (int i = 0; i < listaSedi.size(); i++) {
                        soggetti += listaSedi.get(i).getAsString("idSoggetto") + "|";
                    }
                }

                //Costruisco l'oggetto SoapObject con i parametri richiesti da sincronizzaOrariClienti
                SoapObject request = new SoapObject("app.outlink.gol", "sincronizzaOrariClienti");
                request.addProperty("nomeUtente", prefs.getString("mail", ""));
                request.addProperty("password", prefs.getString("password", ""));
                request.addProperty("idDitta", Sessione.getIdDitta() + "");
                request.addProperty("clienti", clienti);
                request.addProperty("soggettiSedi", soggetti);


                //melo faccio "scrivere" in una busta SOAP
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Set because the endpoint is an ASP.NET .asmx service, which ksoap2 handles
                // through this flag; the transport below waits up to 70000 ms.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                //vedo chi lo deve ricevere (l'indirizzo del WebService)
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URLtxt + "/Sincronizzatore.asmx", 70000);

                //cerco di chiamare la funzione sincronizzaOrariClienti nel WebService
                ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
                headerList.add(new HeaderProperty("Connection", "close"));
                androidHttpTransport.call("app.outlink.gol/sincronizzaOrariClienti", envelope, headerList);

                // mi faccio dare la risposta in una apposita variabile
                Object result = (envelope.bodyIn);
                // A SOAP fault arrives as the body rather than as an exception, so its fault text
                // becomes the result and the database is not opened again.
                if (result instanceof SoapFault) {
                    messaggio = ((SoapFault) result).faultstring;
                } else {
                    SoapObject result2 = (SoapObject) result;
                    // The result is a compressed string: it is decompressed first and then parsed
                    // into a JSON object keyed by table name.
                    String st = result2.getProperty("sincronizzaOrariClientiResult").toString();
                    st = Utility.decomprimi(st);

                    myDatabaseHandler = new DatabaseHandler(context);
                    JSONObject json = Utility.costruisciJsonObject(st);



                    AbstractTable tabellaInLettura = new OrariStandard();

                    // Only the OrariStandard key is read; a reply without it leaves the local data
                    // unchanged and still reports "OK".
                    if (json.has(tabellaInLettura.getNomeTabella())) {
                        JSONArray jsonArray = json.getJSONArray(tabellaInLettura.getNomeTabella());
                        inserisciDati(jsonArray, myDatabaseHandler, tabellaInLettura);
                    }

                    myDatabaseHandler.close();
                }
            } catch (Exception e) {
                // The exception message may be null; a null result is not "OK", so the refresh is
                // skipped.
                if (myDatabaseHandler != null) {
                    myDatabaseHandler.close();
                }
                messaggio = e.getMessage();
            }
        }
        return messaggio;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if ("OK".equals(result)) {
            if (context instanceof PlannerActivity)
                ((PlannerActivity) context).ricaricaIconeAlertOrariPostSincro();
        }
    }


    /**
     * Upserts each JSON element into the table described by tabellaInLettura by trying an update
     * first and inserting the same element when no row changed. Both statements are compiled on
     * the first element only and reused for every later one, so the update SQL built from the
     * first object serves all rows. An empty array compiles nothing. A JSONException stops the
     * loop and leaves rows already written in place; finally closes whatever was compiled.
     */
    private void inserisciDati(JSONArray jsonArray, DatabaseHandler myDatabaseHandler2, AbstractTable tabellaInLettura) throws JSONException {


        //se sono arrivati dei dati da scaricare
        int numeroElementi = jsonArray.length();
        SQLiteStatement statementInsert = null;
        SQLiteStatement statementUpdate = null;
        try {
        for (int i = 0; i < numeroElementi; i++) {
            if (statementInsert == null) {
                //se non ho ancora la query compilata la compilo
                statementInsert = myDatabaseHandler2.getReadableDatabase().compileStatement(tabellaInLettura.costruisciInsertStatement());
            }
            if (statementUpdate == null) {
                //se non ho ancora la query compilata la compilo
                statementUpdate = myDatabaseHandler2.getReadableDatabase().compileStatement(tabellaInLettura.costruisciUpdateStatement(jsonArray.getJSONObject(i)));
            }
            // Bindings are cleared each round so no value from the previous element carries into
            // parameters the current one leaves unset.
            statementInsert.clearBindings();
            statementUpdate.clearBindings();


            // leggo le informazioni ricevute dal web service
            tabellaInLettura.costruisciUpdateParametri(statementUpdate, jsonArray.getJSONObject(i), context);
            // metto i parametri nello statement di Update
            int nAggiornati = statementUpdate.executeUpdateDelete(); // eseguo la query di update dello statement
            // Zero affected rows means the key is not stored locally yet; otherwise the insert is
            // skipped, so an existing row is not duplicated.
            if (nAggiornati == 0) {
                // se non ho aggiornato nessuna riga vuol dire che non avevo il dato e devo inserirlo
                tabellaInLettura.costruisciInsertParametri(statementInsert, jsonArray.getJSONObject(i), context);
                // metto I parametri della tabella nello statment di insert
                statementInsert.executeInsert();
                // eseguo insert
            }
        }
        } finally {

        if (statementInsert != null) {
            statementInsert.close();
        }
        if (statementUpdate != null) {
            statementUpdate.close();
        }
        }

    }

}
