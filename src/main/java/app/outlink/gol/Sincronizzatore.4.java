package app.outlink.gol;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;

import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.AllegatiNote;
import app.outlink.gol.tables.AssScadenziarioSoggettiMappe;
import app.outlink.gol.tables.Assenze;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileAttivita;
import app.outlink.gol.tables.FileSoggetti;
import app.outlink.gol.tables.NoteClienti;
import app.outlink.gol.tables.Prodotti;
import app.outlink.gol.tables.ScadenziarioSoggetti;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress values are (percent, phase). A single value of 100 marks the end of the table writes.
 */
public class Sincronizzatore extends AsyncTask<Void, Integer, String>  {
    Context context = null;
    DatabaseHandler myDatabaseHandler = null;
    private int idSoggettoAttivitaMappa;
    private int idAttivitaAggiornamentoRapportini;
    /**
     * This flag carries state between calls to getJsonTabella. It must be false before a new
     * table's array is opened, or the reader will not consume the opening bracket.
     */
    private boolean continuaTabella;

    /**
     * Collects the rows marked daCancellare=1 from five tables, keyed by table name. A table with
     * no such rows still gets an empty array.
     */
    private JSONObject _getRecordEliminati(DatabaseHandler dbHandler) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        ArrayList<ContentValues> records = null;

        records = dbHandler.eseguiQuery("Select * from " + new NoteClienti().getNomeTabella() + " where daCancellare=1 ", null);
        jsonObject.accumulate(new NoteClienti().getNomeTabella(), new JSONArray(Utility.toJSONArrayList(records)));
        records = dbHandler.eseguiQuery("select * from " + new AllegatiNote().getNomeTabella() + " where daCancellare=1", null);
        jsonObject.accumulate(new AllegatiNote().getNomeTabella(), new JSONArray(Utility.toJSONArrayList(records)));
        records = dbHandler.eseguiQuery("select * from " + new FileAttivita().getNomeTabella() + " where daCancellare=1", null);
        jsonObject.accumulate(new FileAttivita().getNomeTabella(), new JSONArray(Utility.toJSONArrayList(records)));
        records = dbHandler.eseguiQuery("select * from " + new AssScadenziarioSoggettiMappe().getNomeTabella() + " where daCancellare=1", null);
        jsonObject.accumulate(new AssScadenziarioSoggettiMappe().getNomeTabella(), new JSONArray(Utility.toJSONArrayList(records)));
        records = dbHandler.eseguiQuery("select * from " + new Assenze().getNomeTabella() + " where daCancellare=1", null);
        jsonObject.accumulate(new Assenze().getNomeTabella(), new JSONArray(Utility.toJSONArrayList(records)));

        return jsonObject;
    }

    private void scriviDati(String json, String dataUltimoAggiornamento) throws JSONException, IOException {

        // When both ids are zero this is a full sync: the tables are written block by block,
        // deletions are applied and the local files are then brought into line. Otherwise the
        // whole file is parsed at once and no files are touched.
        if (idAttivitaAggiornamentoRapportini == 0 && idSoggettoAttivitaMappa == 0) {
            _aggiornaRecordCancellati(costruisciJsonObjectEAggiornaTabelle(json, dataUltimoAggiornamento), dataUltimoAggiornamento);
        } else {
            aggiornaTabelle(costruisciJsonObject(json), myDatabaseHandler, dataUltimoAggiornamento);
        }

        publishProgress(100);
        if (idAttivitaAggiornamentoRapportini == 0 && idSoggettoAttivitaMappa == 0) {
            // The inner join keeps only attachments of subjects that appear in
            // ScadenziarioSoggetti.
            ArrayList<ContentValues> records = myDatabaseHandler.eseguiQuery("Select FileSoggetti.* from FileSoggetti inner join ScadenziarioSoggetti on FileSoggetti.idSoggetto =ScadenziarioSoggetti.idSoggetto", null);

            publishProgress(0, 1);

            File fileCartella = new File(FileSoggetti.CARTELLA_ALLEGATI);
            if (!fileCartella.exists()) fileCartella.mkdirs();

            ArrayList<String> percorsoAllegati = new ArrayList<String>();

            for (int i = 0; i < records.size(); i++) {

                ContentValues record = records.get(i);

                String nomeFittizzio = record.getAsString("nomeFittizzio");
                String nomeFile = record.getAsString("nomeFile");

                // Rows with an empty nomeFile are skipped and their paths are not recorded, so any
                // local copy of them is removed below.
                if (nomeFile.length() > 0) {
                    // The ".xxx" placeholder takes the real extension. nomeFittizzio "123.xxx"
                    // with nomeFile "foto.jpg" becomes "123.jpg".
                    nomeFittizzio = nomeFittizzio.replace(".xxx", nomeFile.substring(nomeFile.lastIndexOf(".")));

                    ContentValues datiFile = new ContentValues();
                    ContentValues datiWhereFile = new ContentValues();

                    datiFile.put("nomeFittizzio", nomeFittizzio);
                    datiWhereFile.put("idFile", record.getAsInteger("idFile"));
                    myDatabaseHandler.update(new FileSoggetti(), datiFile, datiWhereFile);

                    File allegato = new File(FileSoggetti.CARTELLA_ALLEGATI + File.separator + nomeFittizzio);
                    if (isDentroCartella(fileCartella, allegato) && !allegato.exists()) {
                        // The download request uses the name as stored before the rename, while
                        // the file is saved under the new name.
                        scaricaAllegatoSoggetto(record.getAsString("nomeFittizzio"), allegato, record);
                    }

                    percorsoAllegati.add(allegato.getPath());


                    // Percent of rows done. With i=3 of 8 rows this gives 37. The value never
                    // reaches 100 inside the loop, and an empty result skips the division
                    // entirely.
                    publishProgress((i * 100) / records.size(), 1);
                }

            }

            publishProgress(100, 1);

            // This listing is taken after the downloads and compared by full path against
            // percorsoAllegati.
            File[] allegati = fileCartella.listFiles();
            for (int i = 0; i < allegati.length; i++) {
                if (!percorsoAllegati.contains(allegati[i].getPath())) {
                    allegati[i].delete();
                }
            }

            records = myDatabaseHandler.eseguiQuery("Select distinct nomeMappa from ScadenziarioSoggetti where nomeMappa<>''", null);

            publishProgress(0, 2);

            fileCartella = new File(ScadenziarioSoggetti.CARTELLA_MAPPE);
            if (!fileCartella.exists()) fileCartella.mkdirs();

            // The folder is listed before any download, so files fetched in this pass are not in
            // the list and cannot be deleted below.
            File[] fileMappe = fileCartella.listFiles();

            ArrayList<String> percorsoMappe = new ArrayList<String>();

            String mappeDaScaricare = controllaMappeDaAggiornare(dataUltimoAggiornamento);

            // A reply that starts with the marker lists the names to refresh, separated by "|".
            // Only those names are downloaded again when a local copy exists. Without the marker,
            // every existing file is downloaded again since dataUltimoAggiornamento.
            if (mappeDaScaricare.startsWith("MAPPEDASCARICARE")) {

                mappeDaScaricare = mappeDaScaricare.replace("MAPPEDASCARICARE", "");
                String[] tempMappeDaScaricare = mappeDaScaricare.split("\\|");

                ArrayList<String> mappeDaScaricareDef = new ArrayList<String>();
                // Empty parts are dropped because a leading or doubled "|" makes split return
                // empty strings.
                for (int j = 0; j < tempMappeDaScaricare.length; j++) {
                    if (!tempMappeDaScaricare[j].equals(""))
                        mappeDaScaricareDef.add(tempMappeDaScaricare[j]);
                }

                for (int i = 0; i < records.size(); i++) {

                    ContentValues record = records.get(i);
                    String nomeMappa = record.getAsString("nomeMappa");

                    percorsoMappe.add(nomeMappa);

                    File mappa = new File(ScadenziarioSoggetti.CARTELLA_MAPPE + File.separator + nomeMappa);
                    if (!isDentroCartella(fileCartella, mappa)) {
                        continue;
                    }
                    if (!mappa.exists()) {
                        // A missing file is fetched with the same base date that isSincGlobale
                        // treats as a full sync.
                        scaricaMappa(nomeMappa, mappa, "19000101000000", true);
                    } else if (mappeDaScaricareDef.contains(nomeMappa)) {
                        scaricaMappa(nomeMappa, mappa, dataUltimoAggiornamento, true);
                    }

                    publishProgress((i * 100) / records.size(), 2);


                }

            } else {

                for (int i = 0; i < records.size(); i++) {

                    ContentValues record = records.get(i);
                    String nomeMappa = record.getAsString("nomeMappa");

                    percorsoMappe.add(nomeMappa);

                    File mappa = new File(ScadenziarioSoggetti.CARTELLA_MAPPE + File.separator + nomeMappa);
                    if (!isDentroCartella(fileCartella, mappa)) {
                        continue;
                    }
                    if (!mappa.exists()) {
                        scaricaMappa(nomeMappa, mappa, "19000101000000", false);
                    } else {
                        scaricaMappa(nomeMappa, mappa, dataUltimoAggiornamento, false);
                    }

                    publishProgress((i * 100) / records.size(), 2);


                }

            }

            // Any map whose name is not in ScadenziarioSoggetti is deleted. Names are compared,
            // not paths.
            if (fileMappe != null) {
                for (int i = 0; i < fileMappe.length; i++) {
                    if (!percorsoMappe.contains(fileMappe[i].getName())) {
                        fileMappe[i].delete();
                    }
                }
            }

            publishProgress(100, 2);


            records = myDatabaseHandler.eseguiQuery("Select * from Prodotti where percorsoIcona<>'' and utilizzabileSuMappa=1", null);

            publishProgress(0, 3);

            fileCartella = new File(Prodotti.CARTELLA_ICONE);
            if (!fileCartella.exists()) fileCartella.mkdirs();

            File[] fileIcone = fileCartella.listFiles();

            ArrayList<String> percorsoIcone = new ArrayList<String>();

            String iconeDaScaricare = controllaIconeDaAggiornare(dataUltimoAggiornamento);

            if (iconeDaScaricare.startsWith("ICONEDASCARICARE")) {

                iconeDaScaricare = iconeDaScaricare.replace("ICONEDASCARICARE", "");
                String[] tempMappeDaScaricare = iconeDaScaricare.split("\\|");

                ArrayList<String> iconeDaScaricareDef = new ArrayList<String>();
                for (int j = 0; j < tempMappeDaScaricare.length; j++) {
                    if (!tempMappeDaScaricare[j].equals(""))
                        iconeDaScaricareDef.add(tempMappeDaScaricare[j]);
                }

                for (int i = 0; i < records.size(); i++) {

                    ContentValues record = records.get(i);
                    String percorsoIcona = record.getAsString("percorsoIcona");

                    percorsoIcone.add(percorsoIcona);

                    File icona = new File(Prodotti.CARTELLA_ICONE + File.separator + percorsoIcona);
                    if (!isDentroCartella(fileCartella, icona)) {
                        continue;
                    }
                    if (!icona.exists()) {
                        scaricaIcona(percorsoIcona, icona, "19000101000000", true);
                    } else if (iconeDaScaricareDef.contains(percorsoIcona)) {
                        scaricaIcona(percorsoIcona, icona, dataUltimoAggiornamento, true);
                    }

                    publishProgress((i * 100) / records.size(), 3);


                }

            } else {

                for (int i = 0; i < records.size(); i++) {

                    ContentValues record = records.get(i);
                    String percorsoIcona = record.getAsString("percorsoIcona");

                    percorsoIcone.add(percorsoIcona);

                    File icona = new File(Prodotti.CARTELLA_ICONE + File.separator + percorsoIcona);
                    if (!isDentroCartella(fileCartella, icona)) {
                        continue;
                    }
                    if (!icona.exists()) {
                        scaricaIcona(percorsoIcona, icona, "19000101000000", false);
                    } else {
                        scaricaIcona(percorsoIcona, icona, dataUltimoAggiornamento, false);
                    }

                    publishProgress((i * 100) / records.size(), 3);


                }

            }

            if (fileIcone != null) {
                for (int i = 0; i < fileIcone.length; i++) {
                    if (!percorsoIcone.contains(fileIcone[i].getName())) {
                        fileIcone[i].delete();
                    }
                }
            }

            publishProgress(100, 3);

            records = myDatabaseHandler.eseguiQuery("Select * from Attivita where COALESCE(iconaPlanner, '') <>'' ", null);

            publishProgress(0, 3);

            fileCartella = new File(Attivita.CARTELLA_ICONE_PLANNER);
            if (!fileCartella.exists()) fileCartella.mkdirs();

            fileIcone = fileCartella.listFiles();

            ArrayList<String> NomeIconePlanner = new ArrayList<String>();

            iconeDaScaricare = controllaIconePlannerDaAggiornare(dataUltimoAggiornamento);

            if (iconeDaScaricare.startsWith("ICONEDASCARICARE")) {

                iconeDaScaricare = iconeDaScaricare.replace("ICONEDASCARICARE", "");
                String[] tempMappeDaScaricare = iconeDaScaricare.split("\\|");

                ArrayList<String> iconeDaScaricareDef = new ArrayList<String>();
                for (int j = 0; j < tempMappeDaScaricare.length; j++) {
                    if (!tempMappeDaScaricare[j].equals(""))
                        iconeDaScaricareDef.add(tempMappeDaScaricare[j]);
                }

                for (int i = 0; i < records.size(); i++) {

                    ContentValues record = records.get(i);
                    String percorsoIcona = record.getAsString("iconaPlanner");

                    NomeIconePlanner.add(percorsoIcona);

                    File icona = new File(Attivita.CARTELLA_ICONE_PLANNER + File.separator + percorsoIcona);
                    if (!isDentroCartella(fileCartella, icona)) {
                        continue;
                    }
                    if (!icona.exists()) {
                        scaricaIconaPlanner(percorsoIcona, icona, "19000101000000", true);
                    } else if (iconeDaScaricareDef.contains(percorsoIcona)) {
                        scaricaIconaPlanner(percorsoIcona, icona, dataUltimoAggiornamento, true);
                    }

                    publishProgress((i * 100) / records.size(), 3);


                }

            } else {

                for (int i = 0; i < records.size(); i++) {

                    ContentValues record = records.get(i);
                    String percorsoIcona = record.getAsString("iconaPlanner");

                    NomeIconePlanner.add(percorsoIcona);

                    File icona = new File(Attivita.CARTELLA_ICONE_PLANNER + File.separator + percorsoIcona);
                    if (!isDentroCartella(fileCartella, icona)) {
                        continue;
                    }
                    if (!icona.exists()) {
                        scaricaIcona(percorsoIcona, icona, "19000101000000", false);
                    } else {
                        scaricaIcona(percorsoIcona, icona, dataUltimoAggiornamento, false);
                    }

                    publishProgress((i * 100) / records.size(), 3);


                }

            }

            if (fileIcone != null) {
                for (int i = 0; i < fileIcone.length; i++) {
                    if (!NomeIconePlanner.contains(fileIcone[i].getName())) {
                        fileIcone[i].delete();
                    }
                }
            }

            publishProgress(100, 3);

            // Utilizzo questa invio per scaricare le firme test report
            records = myDatabaseHandler.eseguiQuery("Select distinct nomeFirmaCliente, nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where nomeFirmaCliente is not null and nomeFirmaOperatore is not null and nomeFirmaCliente <> '' and nomeFirmaOperatore <> ''", null);

            publishProgress(0, 7);

            fileCartella = new File(salvaFirmaReportActivity.PERCORSO_FIRME_REPORT);
            if (!fileCartella.exists()) fileCartella.mkdirs();

            ArrayList<String> percorsiFirme = new ArrayList<String>();

            for (int i = 0; i < records.size(); i++) {

                ContentValues record = records.get(i);
                String nomeFirmaCliente = record.getAsString("nomeFirmaCliente");
                String nomeFirmaOperatore = record.getAsString("nomeFirmaOperatore");

                File icona = new File(salvaFirmaReportActivity.PERCORSO_FIRME_REPORT + File.separator + nomeFirmaCliente);
                if (isDentroCartella(fileCartella, icona) && !icona.exists()) {
                    scaricaFirmeTestReport(nomeFirmaCliente, icona);
                }
                percorsiFirme.add(icona.getPath());

                icona = new File(salvaFirmaReportActivity.PERCORSO_FIRME_REPORT + File.separator + nomeFirmaOperatore);
                if (isDentroCartella(fileCartella, icona) && !icona.exists()) {
                    scaricaFirmeTestReport(nomeFirmaOperatore, icona);
                }
                percorsiFirme.add(icona.getPath());

                publishProgress((i * 100) / records.size(), 7);

            }

            publishProgress(100, 7);

            // Signatures are listed after the downloads and compared by full path. Anything not
            // referenced by a row is deleted.
            fileIcone = fileCartella.listFiles();
            if (fileIcone != null) {
                for (int i = 0; i < fileIcone.length; i++) {
                    if (!percorsiFirme.contains(fileIcone[i].getPath())) {
                        fileIcone[i].delete();
                    }
                }
            }


        }
    }

    private void _aggiornaRecordCancellati(JSONObject j, String dataUltimoAggiornamento) throws JSONException, IOException {

        if (j.has("RecordCancellati")) {
            JSONArray jrecordCancellati = j.getJSONArray("RecordCancellati");

            // Deletions sent by the server apply only to an incremental sync. A full sync skips
            // them.
            if (!isSincGlobale(dataUltimoAggiornamento)) {
                for (int i = 0; i < jrecordCancellati.length(); i++) {
                    JSONObject obj = jrecordCancellati.getJSONObject(i);

                    String nomeTabella = obj.getString("NomeTabella");

                    String[] pkRecordCancellato = null;

                    // These two tables have composite keys sent as "a|b". The k-th part goes to
                    // the k-th key column, so "12|7" matches getChiavi().get(0)=12 and get(1)=7.
                    if (nomeTabella.equals("AssDittaAnagrafica") || nomeTabella.equals("RegoleOrarieServiziRighe")) {
                        pkRecordCancellato = obj.getString("chiaveTabella").split("\\|");
                    } else {
                        pkRecordCancellato = new String[]{
                                obj.getString("chiaveTabella")
                        };
                    }

                    AbstractTable TabellaT = AbstractTable.getIstanzaTabella(nomeTabella);
                    // A table name with no known AbstractTable is ignored.
                    if (TabellaT != null) {
                        ContentValues whereClause = new ContentValues();
                        for (int k = 0; k < pkRecordCancellato.length; k++) {
                            whereClause.put((String) TabellaT.getChiavi().get(k), pkRecordCancellato[k]);
                        }
                        myDatabaseHandler.delete(nomeTabella, whereClause);
                    }

                }
            }

        }

    }

    private boolean isSincGlobale(String dataUltimoAggiornamento) {
        return dataUltimoAggiornamento.equals("19000101000000");
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The separator is appended so
     * that a folder such as /x/mappe2 does not count as being inside /x/mappe.
     */
    private static boolean isDentroCartella(File cartella, File file) throws IOException {
        String base = cartella.getCanonicalPath();
        String percorso = file.getCanonicalPath();
        return percorso.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private JSONObject costruisciJsonObject(String jstring) throws IOException, JSONException {

        JSONObject jobject = new JSONObject();

        FileReader fr = new FileReader(jstring);
        JsonReader jsonReader = new JsonReader(fr);

        jsonReader.beginObject();

        // Progress here only shows activity. It advances 8, 11, ..., 98, then 101 wraps back to 5.
        int progress = 5;
        while (jsonReader.hasNext()) {
            progress = progress + 3;
            if (progress > 100) progress = 5;
            String nomeTabella = jsonReader.nextName();

            // AppSettingsDitta is a single string, not an array. It is saved to the session and to
            // SharedPreferences as soon as it is read.
            if (nomeTabella.equals("AppSettingsDitta")) {
                String valore = jsonReader.nextString();
                jobject.accumulate(nomeTabella, valore);
                Sessione.setAppSettingsDitta(valore);
                Sessione.salvaSharedPreferences(context.getSharedPreferences("GOL_SESSIONE", Context.MODE_PRIVATE));
                continue;
            }

            JSONArray nuovo = (JSONArray) getJsonTabella(jsonReader, false);
            jobject.accumulate(nomeTabella, nuovo);
            publishProgress(progress, 4);
        }

        jsonReader.endObject();
        jsonReader.close();
        fr.close();

        publishProgress(5, 5);
        return jobject;
    }

    /**
     * Streams the file one table at a time and writes each block to the database straight away, so
     * no more than 10000 records of a table are held at once. The returned object holds only
     * RecordCancellati and AppSettingsDitta.
     */
    private JSONObject costruisciJsonObjectEAggiornaTabelle(String jstring, String dataUltimoAggiornamento) throws IOException, JSONException {

        JSONObject jobject = new JSONObject();

        FileReader fr = new FileReader(jstring);
        JsonReader jsonReader = new JsonReader(fr);

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String nomeTabella = jsonReader.nextName();

            if (nomeTabella.equals("RecordCancellati")) {

                // Deletions are read without a block limit and kept whole, because
                // _aggiornaRecordCancellati uses them after every table has been written.
                JSONArray nuovo = (JSONArray) getJsonTabella(jsonReader, false);
                jobject.accumulate(nomeTabella, nuovo);

                continue;
            }

            if (nomeTabella.equals("AppSettingsDitta")) {
                String valore = jsonReader.nextString();
                jobject.accumulate(nomeTabella, valore);
                Sessione.setAppSettingsDitta(valore);
                Sessione.salvaSharedPreferences(context.getSharedPreferences("GOL_SESSIONE", Context.MODE_PRIVATE));
                continue;
            }

            JSONObject jtabella = new JSONObject();
            jtabella.accumulate(nomeTabella, getJsonTabella(jsonReader, true));
            aggiornaTabelle(jtabella, myDatabaseHandler, dataUltimoAggiornamento);

            // la tabella viene letta e aggiornata a blocchi finché restano record
            while (continuaTabella) {

                jtabella = new JSONObject();
                jtabella.accumulate(nomeTabella, getJsonTabella(jsonReader, true));
                aggiornaTabelle(jtabella, myDatabaseHandler, dataUltimoAggiornamento);

            }

        }

        jsonReader.endObject();
        jsonReader.close();
        fr.close();

        return jobject;
    }

    /**
     * restituisce un obj JSonArray corrispondente a una tabella
     * if tabellaDaAggiornare==true legge al massimo 10000 record per volta
     * @throws JSONException
     * @throws IOException
     */
    private Object getJsonTabella(JsonReader jsonReader, boolean tabellaDaAggiornare) throws IOException, JSONException {

        // Reads one table array from the stream. Only when tabellaDaAggiornare is true does it
        // stop after 10000 records, leaving the array open and continuaTabella set so the next
        // call picks up where this one stopped. For example, 25000 records come back as 10000,
        // 10000 and 5000, and only the third call consumes the closing bracket.
        JSONArray jtabella = new JSONArray();

        //prosegue nell'array già aperto dal blocco precedente
        if (continuaTabella) {
            continuaTabella = false;
            while (jsonReader.hasNext()) {

                // In a continuation call the 10000 limit applies whatever tabellaDaAggiornare
                // says, because only the chunked path ever sets continuaTabella.
                if (jtabella.length() == 10000) {
                    continuaTabella = true;
                    break;
                }
                jtabella.put(getJsonRecord(jsonReader));
            }

        } else {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {

                if (jtabella.length() == 10000 && tabellaDaAggiornare) {
                    continuaTabella = true;
                    break;
                }
                jtabella.put(getJsonRecord(jsonReader));

            }
        }
        // The array is closed only once it has been drained. Closing it while continuaTabella is
        // true would break the next block's read.
        if (!continuaTabella) jsonReader.endArray();
        return jtabella;
    }


    /**
     * legge una tabella in formato compatto, con l'intestazione delle colonne indicata una sola volta
     */
    private Object NEW_getJsonTabella(JsonReader jsonReader) throws IOException, JSONException {

        JSONArray jtabella = new JSONArray();

        jsonReader.beginArray();

        boolean primoRecord = true;

        JSONArray nomiColonne = null;
        while (jsonReader.hasNext()) {

            if (primoRecord) {

                String tipoToken = jsonReader.peek().name();
                if (tipoToken.equals("BEGIN_ARRAY")) {
                    nomiColonne = new JSONArray();
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        nomiColonne.put(jsonReader.nextString());
                    }
                    jsonReader.endArray();

                } else {
                    jtabella.put(NEW_getJsonRecord(nomiColonne, jsonReader));
                }

                primoRecord = false;
            } else {
                jtabella.put(NEW_getJsonRecord(nomiColonne, jsonReader));
            }

        }

        jsonReader.endArray();

        return jtabella;
    }

    /**
     * Every value is read with nextString, so numbers arrive as text, while a JSON null or boolean
     * makes the reader throw IllegalStateException.
     */
    private Object getJsonRecord(JsonReader jsonReader) throws IOException, JSONException {

        JSONObject jrecord = new JSONObject();

        jsonReader.beginObject();

        while (jsonReader.hasNext()) {

            jrecord.put(jsonReader.nextName(), jsonReader.nextString());

        }

        jsonReader.endObject();

        return jrecord;
    }

    private Object NEW_getJsonRecord(JSONArray nomiColonne, JsonReader jsonReader) throws IOException, JSONException {

        if (nomiColonne == null) {
            JSONObject jrecord = new JSONObject();

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {

                jrecord.put(jsonReader.nextName(), jsonReader.nextString());

            }

            jsonReader.endObject();

            return jrecord;
        } else {
            JSONObject jrecord = new JSONObject();

            jsonReader.beginArray();

            int i = 0;

            while (jsonReader.hasNext()) {

                // A record with more values than there are column names throws JSONException from
                // getString.
                jrecord.put(nomiColonne.getString(i), jsonReader.nextString());
                i++;
            }

            jsonReader.endArray();

            return jrecord;


        }

    }

}
