/*
 * Uploads locally created and changed AssDistintaBase rows to a SOAP web service in the
 * background, then applies the server's reply to the local database. doInBackground checks
 * connectivity and calls _esegui, which reads the URL and credentials from the "GOL" preferences
 * and requires the server version to be "9". It then sends the compressed JSON built by
 * _getDatiNuoviModificati and opens the reply as a file path; text starting with "Er" is returned
 * as the error. Otherwise costruisciJsonObject parses the file and aggiornaTabelle and
 * inserisciDati write the rows, after which the uploaded local rows are deleted. The
 * DatabaseHandler field is shared by _esegui and doInBackground, which closes it, and
 * onPostExecute reports the result or chains a Sincronizzatore.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.AssDistintaBase;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileSoggetti;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketException;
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

public class SincronizzatoreAssDistintaBase extends AsyncTask<Void, Integer, String> {
    ProgressDialog progressDialog;
    DatabaseHandler myDatabaseHandler = null;
    /**
     * Name of the table most recently written by inserisciDati; a change of name marks the first
     * block of a table, so a globally synced table is wiped only once per table.
     */
    private String tabellaCorrente = "";
    /**
     * Set by getJsonTabella when it stopped at 10000 records with the JSON array still open; the
     * next call then resumes inside that array instead of calling beginArray.
     */
    private boolean continuaTabella = false;
    Context context;
    /**
     * When true, a successful run ("OK") starts a full Sincronizzatore from onPostExecute.
     */
    boolean sincronizza;

    public SincronizzatoreAssDistintaBase(Context context, boolean sincronizza) {
        this.context = context;
        this.sincronizza = sincronizza;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        // The offline message is not "OK", so onPostExecute shows it as a toast.
        if (!Utility.isOnline(context)) {
            return context.getString(R.string.connessione_non_disponibile);
        }
        String res = "";
        try {
            res = _esegui();
        } catch (Exception e) {
            // A SocketException gets exactly one retry of the whole _esegui; if the retry fails
            // too, the stack trace of the first exception becomes the result text.
            if (e instanceof SocketException) {
                try {
                    res = _esegui();
                } catch (Exception e1) {
                    res = Log.getStackTraceString(e);
                }
            } else {
                res = Log.getStackTraceString(e);
            }
        } finally {
            // The handler is created lazily in _esegui, so it is still null when _esegui returns
            // early, for example on a missing URL or a version mismatch.
            if (myDatabaseHandler != null) {
                myDatabaseHandler.close();
            }
        }
        return res;
    }

    /**
     * Any failure, whether network, SOAP or a missing result property, returns "N.D.", which then
     * fails the version check with that text instead of throwing.
     */
    private String getVersioneServer(String url) {
        try {
            String NAMESPACE = "app.outlink.gol";
            SoapObject request = new SoapObject(NAMESPACE, "checkVersione");
            request.addProperty("parametri", "");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Uses ksoap2's .NET-compatible encoding, which matches the .asmx endpoint.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(url + "/Sincronizzatore.asmx", 20000);
            ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
            headerList.add(new HeaderProperty("Connection", "close"));
            String SOAP_ACTION = "app.outlink.gol/checkVersione";
            transport.call(SOAP_ACTION, envelope, headerList);
            SoapObject result = (SoapObject) envelope.bodyIn;
            return result.getProperty("checkVersioneResult").toString();
        } catch (Exception e) {
        }
        return "N.D.";
    }

    private String _esegui() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
        String URL = prefs.getString("URL", "");
        // matches("") is true only for the empty string, meaning no URL has been configured.
        if (URL.matches("")) {
            return context.getString(R.string.inserire_url);
        }
        // The value returned by Utility.testaConnessione, given the primary URL and the URL2
        // alternative, is used for every later call.
        URL = Utility.testaConnessione(URL, prefs.getString("URL2", ""));
        String versioneServer = getVersioneServer(URL);
        // Only the exact string "9" passes; a server reporting "8" yields the localized message
        // followed by " APP:9 ,SERVER:8".
        if (!versioneServer.equals("9")) {
            return context.getString(R.string.versioni_non_allineate) + " APP:9 ,SERVER:" + versioneServer;
        }
        if (myDatabaseHandler == null) {
            myDatabaseHandler = new DatabaseHandler(context);
        }
        String NAMESPACE = "app.outlink.gol";
        SoapObject request = new SoapObject(NAMESPACE, "uploadRichiestaAlternativaEquivalente");
        request.addProperty("nomeUtente", prefs.getString("mail", ""));
        request.addProperty("password", prefs.getString("password", ""));
        // "19000101000000" is the default when no sync date has been stored.
        request.addProperty("dataUltimaSinc", prefs.getString("dataUltimaSinc", "19000101000000"));
        request.addProperty("parametri", Utility.comprimi(_getDatiNuoviModificati().toString()));
        request.addProperty("idDitta", "" + Sessione.getIdDitta());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // The main call gets 70 seconds, against 20 for the version check, because it carries the
        // whole upload and reply.
        HttpTransportSE transport = new HttpTransportSE(URL + "/Sincronizzatore.asmx", 70000);
        ArrayList<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
        headerList.add(new HeaderProperty("Connection", "close"));
        String SOAP_ACTION = "app.outlink.gol/uploadRichiestaAlternativaEquivalente";
        transport.call(SOAP_ACTION, envelope, headerList);
        Object ret = envelope.bodyIn;
        // A SOAP fault becomes the result text, which onPostExecute shows to the user.
        if (ret instanceof SoapFault) {
            return ((SoapFault) ret).faultstring;
        } else {
            SoapObject result = (SoapObject) ret;
            Object risultato = result.getProperty("uploadRichiestaAlternativaEquivalenteResult");
            // The decompressed result is used as a path to a file holding the reply body.
            String nomeFile = Utility.decomprimi(risultato.toString());
            // A single read of up to 1024 chars is enough to test the "Er" prefix. An empty file
            // makes read return -1, the loop runs zero times and s stays "". Read errors are
            // swallowed, leaving s partial.
            FileReader jr = new FileReader(nomeFile);
                String s = "";
                try {
                    char[] buf = new char[1024];
                    int len = jr.read(buf);
                    for (int i = 0; i < len; i++) {
                        s += buf[i];
                    }
                } catch (Exception e) {
                } finally {
                    jr.close();
                }
            // On an error reply the file is read again in full. The loop appends each chunk that
            // fills the 2048-char buffer and stops at the first shorter read; for example, 5000
            // chars arrive as 2048, 2048 and 904. A final read returning -1 adds nothing.
            if (s.startsWith("Er")) {
                FileReader fr = new FileReader(nomeFile);
                try {
                    s = "";
                    char[] buf = new char[2048];
                    int len = fr.read(buf);
                    while (len == 2048) {
                        for (int i = 0; i < len; i++) {
                            s += buf[i];
                        }
                        len = fr.read(buf);
                    }
                    for (int i = 0; i < len; i++) {
                        s += buf[i];
                    }
                } catch (Exception e) {
                } finally {
                    fr.close();
                }
                return s;
            }
            if (myDatabaseHandler == null) {
                myDatabaseHandler = new DatabaseHandler(context);
                SQLiteDatabase db = myDatabaseHandler.getReadableDatabase();
                db.beginTransaction();
            }
            // The reply is applied with the fixed base date "19000101000000" rather than the
            // stored sync date.
            JSONObject json = costruisciJsonObject(nomeFile);
            aggiornaTabelle(json, myDatabaseHandler, "19000101000000");
            // After the server's rows are written, the local copies of what
            // _getDatiNuoviModificati sent are removed: rows with a negative numerator value and
            // rows still flagged daSincronizzare = 1.
            myDatabaseHandler.getReadableDatabase().execSQL("Delete from AssDistintaBase where " + new AssDistintaBase().getCampoNumeratore() + "<0");
            String SQL = "Delete from AssDistintaBase where daSincronizzare = 1";
            myDatabaseHandler.getReadableDatabase().execSQL(SQL);
        }
        return "OK";
    }

    /**
     * Streams the reply with JsonReader: a top-level object whose keys are table names. The
     * AppSettingsDitta key holds a string that is stored in Sessione and saved to the
     * "GOL_SESSIONE" preferences. Every other key holds an array of records, read whole because
     * dividiInBlocchi is false. The progress value starts at 5 and rises by 3 per key, wrapping
     * back to 5 once it passes 100; after 31 keys it is 98, and the 32nd key gives 101, which
     * resets it to 5.
     */
    private JSONObject costruisciJsonObject(String nomeFile) throws IOException, JSONException {
        JSONObject jsonRis = new JSONObject();
        FileReader fr = new FileReader(nomeFile);
        JsonReader jr = new JsonReader(fr);
        Integer perc = 5;
        try {
        jr.beginObject();
        int count = 5;
        while (jr.hasNext()) {
            count += 3;
            if (count > 100){
                count = 5;
            }
            String tabella = jr.nextName();
            if (tabella.equals("AppSettingsDitta")) {
                String v = jr.nextString();
                // accumulate turns a key seen twice into an array of both values instead of
                // overwriting the first.
                jsonRis.accumulate(tabella,v);
                Sessione.setAppSettingsDitta(v);
                SharedPreferences prefs = context.getSharedPreferences("GOL_SESSIONE", Context.MODE_PRIVATE);
                Sessione.salvaSharedPreferences(prefs);
            }else {
                jsonRis.accumulate(tabella, getJsonTabella(jr, false));
                publishProgress(new Integer[]{count, 4});
            }
        }
        jr.endObject();
        } finally {
        jr.close();
        fr.close();
        }

        publishProgress(new Integer[]{perc, perc});
        return jsonRis;
    }

    /**
     * Reads one record object. Every value is read with nextString, so numbers are stored as their
     * text form.
     */
    private Object getJsonRecord(JsonReader jr) throws IOException, JSONException {
        JSONObject jsonRis = new JSONObject();
        jr.beginObject();
        while (jr.hasNext()) {
            jsonRis.put(jr.nextName(), jr.nextString());
        }
        jr.endObject();
        return jsonRis;
    }

    /**
     * Reads up to 10000 records per call when dividiInBlocchi is true; 25000 records would arrive
     * as blocks of 10000, 10000 and 5000 over three calls. When a block stops early, endArray is
     * skipped so that the next call, which sees continuaTabella, can keep reading the same open
     * array. In the resume branch the 10000 cap applies whatever the flag is.
     */
    private Object getJsonTabella(JsonReader jr, boolean dividiInBlocchi) throws IOException, JSONException {
        JSONArray jsonRis = new JSONArray();
        if (continuaTabella) {
            continuaTabella = false;
            while (jr.hasNext()) {
                if (jsonRis.length() == 10000 ) {
                    continuaTabella = true;
                    break;
                }
                jsonRis.put(getJsonRecord(jr));
            }
        } else {
            jr.beginArray();
            while (jr.hasNext()) {
                if (jsonRis.length() == 10000   && dividiInBlocchi) {
                    continuaTabella = true;
                    break;
                }
                jsonRis.put(getJsonRecord(jr));
            }
        }
        if (!continuaTabella) {
            jr.endArray();
        }
        return jsonRis;
    }

    /**
     * Only the AssDistintaBase table is looked up in the parsed reply; keys for other tables are
     * ignored here.
     */
    private void aggiornaTabelle(JSONObject json, DatabaseHandler myDatabaseHandler, String dataUltimaSinc) throws JSONException {
        AbstractTable[] tabelle = new AbstractTable[]{
                new AssDistintaBase()};
        for (AbstractTable tabella : tabelle) {
            if (json.has(tabella.getNomeTabella())) {
                inserisciDati(json.getJSONArray(tabella.getNomeTabella()), myDatabaseHandler, tabella, dataUltimaSinc);
            }
        }
    }

    /**
     * Upserts each record: an UPDATE runs first, and an INSERT follows only if it changed zero
     * rows. For a globally synced table, the table is emptied on its first block and only inserts
     * are done. Both statements are compiled once, on the first record, and reused; the UPDATE
     * text is built from the first record's JSON, and bindings are cleared before every record.
     */
    private void inserisciDati(JSONArray jsonArray, DatabaseHandler myDatabaseHandler, AbstractTable tabella, String dataUltimaSinc) throws JSONException {
        long inizio = System.currentTimeMillis();
        boolean primaTabella = !tabellaCorrente.equals(tabella.getNomeTabella());
        boolean controlloExist = true;
        tabellaCorrente = tabella.getNomeTabella();
        int length = jsonArray.length();
        if (Utility.isTabellaSincGlobale(tabella)) {
            if (primaTabella ) {
                myDatabaseHandler.cancellaDatiTabella(tabella);
            }
            controlloExist = false;
        }
        SQLiteStatement insertStmt = null;
        SQLiteStatement updateStmt = null;
        int nuoveAttivita = 0;
        try {
        for (int currentRecord = 0; currentRecord < length; currentRecord++) {
            if (insertStmt == null) {
                insertStmt = myDatabaseHandler.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());
            }
            if (updateStmt == null) {
                updateStmt = myDatabaseHandler.getReadableDatabase().compileStatement(tabella.costruisciUpdateStatement(jsonArray.getJSONObject(currentRecord)));
            }
            insertStmt.clearBindings();
            updateStmt.clearBindings();
            int updateNum = 0;
            if (controlloExist) {
                tabella.costruisciUpdateParametri(updateStmt, jsonArray.getJSONObject(currentRecord), context);
                updateNum = updateStmt.executeUpdateDelete();
            }
            if (tabella.getNomeTabella().equals("Planner")) {
                JSONObject j = jsonArray.getJSONObject(currentRecord);
                try {
                    j.getInt("idAttivita");
                } catch (Exception e) {
                }
            }
            if (tabella.getNomeTabella().equals("MotivazioniAssenza")) {
                JSONObject j = jsonArray.getJSONObject(currentRecord);
                int idMotivazione = 0;
                try {
                    idMotivazione = j.getInt("idMotivazione");
                } catch (Exception e) {
                }
                // The normalized idMotivazione (0 when missing or not an int) is written back into
                // the record before the INSERT binds it. The UPDATE above has already run with the
                // original value.
                j.put("idMotivazione", idMotivazione);
            }
            if (updateNum == 0) {
                tabella.costruisciInsertParametri(insertStmt, jsonArray.getJSONObject(currentRecord), context);
                insertStmt.executeInsert();
            }
            if (tabella.getNomeTabella().equals("Attivita")) {
                JSONObject j = jsonArray.getJSONObject(currentRecord);
                int idOpe = 0;
                try {
                    idOpe = j.getInt("idOperatore");
                } catch (Exception e) {
                }
                String idOpeAtt = "";
                if (j.get("idOperatoreAttivita") == null) {
                    idOpeAtt = "";
                } else {
                    idOpeAtt = j.getString("idOperatoreAttivita");
                }
                String idAtt = j.getString("idAttivita");
                String idAttMaster = "";
                boolean conclusa = false;
                try {
                    idAttMaster = j.getString("idAttivitaMaster");
                    conclusa = j.getBoolean("Conclusa");
                } catch (Exception e) {
                }
                // Counts an activity as new for this user when another operator created it, it is
                // a master or standalone activity, it is assigned to the session contact, it is
                // not concluded, and the session has no TipoOperatore. The count is saved after
                // the loop.
                if (idOpe != Sessione.getidContatto() && (idAttMaster.equals("") || idAttMaster.equals(idAtt)) && idOpeAtt.equals("" + Sessione.getidContatto()) && !conclusa) {
                    if (Sessione.getTipoOperatore() == null) {
                        nuoveAttivita++;
                    }
                }
            }
            // Any existing local file named by nomeFittizzio in the attachments folder is deleted.
            if (tabella.getNomeTabella().equals("FileSoggetti")) {
                File dir = new File(FileSoggetti.CARTELLA_ALLEGATI);
                File f = new File(dir + File.separator + jsonArray.getJSONObject(currentRecord).getString("nomeFittizzio"));
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        // The "nuovaAttivita" preference is written once per block, so a later block of the same
        // table overwrites the earlier count.
        if (tabella.getNomeTabella().equals("Attivita")) {
            SharedPreferences preferences = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("nuovaAttivita", nuoveAttivita + "");
            editor.apply();
        }
        } finally {
        // The compiled statements are closed even when a JSON or SQL error escapes the loop.
        if (insertStmt != null) {
            insertStmt.close();
        }
        if (updateStmt != null) {
            updateStmt.close();
        }
        }
        long fine = System.currentTimeMillis();
        Log.i("SCRIVI_DATI", "Tabella " + tabella.getNomeTabella() + " " + (fine - inizio) + " millisecondi. Record " + length);
    }

    /**
     * Builds {"INSERT":{AssDistintaBase:[all columns of rows with a negative id]},
     * "UPDATE":{AssDistintaBase:[the listed columns of rows with daSincronizzare=1]}}. With
     * nothing pending, both arrays are present but empty. It uses its own handler, separate from
     * myDatabaseHandler.
     */
    private JSONObject _getDatiNuoviModificati() throws JSONException {
        JSONObject risultato = new JSONObject();
        DatabaseHandler db = new DatabaseHandler(context);

        JSONObject jsonInsert = new JSONObject();
        String SQL = "Select * from AssDistintaBase where idAssDistintaBase < 0";
        ArrayList<JSONObject> dati = Utility.toJSONArrayList(db.eseguiQuery(SQL, null));
        jsonInsert.accumulate(new AssDistintaBase().getNomeTabella(), new JSONArray(dati));
        risultato.accumulate("INSERT", jsonInsert);

        JSONObject jsonUpdate = new JSONObject();
        SQL = "select idAssDistintaBase,alternativa,alternativaDefault,alternativaEquivalente,RaggAlternativa,DataModifica,idOperatore from " + new AssDistintaBase().getNomeTabella() + " where daSincronizzare=1";
        ArrayList<ContentValues> arrayUpdate = db.eseguiQuery(SQL, null);
        ArrayList<JSONObject> arrayUpdateJson = Utility.toJSONArrayList(arrayUpdate);
        jsonUpdate.accumulate(new AssDistintaBase().getNomeTabella(), new JSONArray(arrayUpdateJson));
        risultato.accumulate("UPDATE", jsonUpdate);

        db.close();
        return risultato;
    }

    /**
     * The menu is reloaded on every outcome, and the cast requires the context to be a
     * GOLActivity. matches("OK") is a regex test that accepts only the exact string "OK"; every
     * other text is shown as a toast.
     */
    @Override
    public void onPostExecute(String result) {
        ((GOLActivity) context).ricaricaMenu();
        if (result == null) {
            Toast.makeText(context, context.getString(R.string.non_trovato), Toast.LENGTH_LONG).show();
        } else if (!result.matches("OK")) {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        } else {
            if(sincronizza) {
                new Sincronizzatore(context).execute();
            }
        }
    }
}
