package app.outlink.gol;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.AllegatiNote;
import app.outlink.gol.tables.Allegato;
import app.outlink.gol.tables.Anagrafica;
import app.outlink.gol.tables.AssCampiAggiuntivi;
import app.outlink.gol.tables.AssDistintaBase;
import app.outlink.gol.tables.AssMatricolaProdotto;
import app.outlink.gol.tables.AssModelliDatiUlterioriAttivita;
import app.outlink.gol.tables.AssParametroAttrezzEVeicoli;
import app.outlink.gol.tables.AssRigaRappDeposito;
import app.outlink.gol.tables.AssScadenzaAssParametriVeicoloAttrezzatura;
import app.outlink.gol.tables.AssScadenziarioSoggettiMappe;
import app.outlink.gol.tables.Assenze;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.AttivitaProduzione;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.FileAttivita;
import app.outlink.gol.tables.FileRimborsiRapportini;
import app.outlink.gol.tables.FileSoggetti;
import app.outlink.gol.tables.Log_Sincro;
import app.outlink.gol.tables.NoteClienti;
import app.outlink.gol.tables.NotificheContatti;
import app.outlink.gol.tables.OrdiniProduzione;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.ScadenziarioSoggetti;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Sincronizzatore extends AsyncTask<Void, Integer, String>
{
    Context context = null;

    private static String URLtxt = "";

    private ArrayList<String> firmeDaTenere;

    private final ArrayList<String> firmeTxt;
    private final ArrayList<String> rimborsiTxt;
    private final ArrayList<String> allegatiTxt;
    private final ArrayList<String> fileTxt;
    private final ArrayList<String> fileSoggTxt;
    private final ArrayList<String> mappeTxt;
    private final ArrayList<String> datiUlterioriUploadTxt;

    private File dirFimre;
    private File dirFirmeReport;
    private File dirAllegati;
    private File dirRimborsi;
    private File dirFile;
    private File dirFileSogg;
    private File dirMappe;
    private File dirDatiUlteriori;

    /**
     * Writes a Log_Sincro row only when the current ditta has
     * abilitaControlloIntegritaSincronizzazione = 1. Before that, every row with esito 1 is
     * deleted, so earlier rows with esito 0 stay. The new row always starts with esito 0.
     */
    private void scriviTabellaLog_Sincro(String idSessioneSincro){

        ContentValues valoriLog_Sincro;

        DatabaseHandler db = new DatabaseHandler(context);

        ContentValues recAbilitaControlloIntegrita = db.getRecord("select abilitaControlloIntegritaSincronizzazione from Ditte where idDitta = " + Sessione.getIdDitta());

        // A missing Ditte row or a null flag skips logging. The null checks also keep the
        // Integer-to-int comparison from throwing.
        if(recAbilitaControlloIntegrita != null && recAbilitaControlloIntegrita.get("abilitaControlloIntegritaSincronizzazione") != null && recAbilitaControlloIntegrita.getAsInteger("abilitaControlloIntegritaSincronizzazione") == 1){

            valoriLog_Sincro = new ContentValues();
            valoriLog_Sincro.put("esito", "1");

            db.delete("Log_Sincro", valoriLog_Sincro);
        }
        else{
            db.close();
            return;
        }

        valoriLog_Sincro = new ContentValues();	//reset dei valori
        valoriLog_Sincro.put("esito", 0);
        valoriLog_Sincro.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
        valoriLog_Sincro.put("idSessioneSincro", idSessioneSincro);
        valoriLog_Sincro.put("idOperatore", Sessione.getidContatto());

        db.insert(new Log_Sincro(), valoriLog_Sincro);

        db.close();
    }

    private boolean _isFormatoJPGAllegatiAbilitato(String nomeMetodo){

        try
        {
            SoapObject soapObject	= new SoapObject("app.outlink.gol", "isFormatoJPGAllegatiAbilitato");
            soapObject.addProperty("parametri",    "");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 serialize the request in the form expected by the .asmx service.
            envelope.dotNet = true;

            envelope.setOutputSoapObject(soapObject);
            // 20000 ms timeout. "Connection: close" asks for the connection to be closed after
            // each call.
            HttpTransportSE 				httpTransportSE = new HttpTransportSE(URLtxt+"/Sincronizzatore.asmx", 20000);
            ArrayList<HeaderProperty>    	hpl = new ArrayList<>();
            hpl.add(new HeaderProperty("Connection", "close"));

            httpTransportSE.call("app.outlink.gol/isFormatoJPGAllegatiAbilitato", envelope, hpl);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;

            // Only the exact answer "SI" enables JPG. Any other text, a missing property or any
            // exception gives false.
            if(resultsRequestSOAP.getProperty("isFormatoJPGAllegatiAbilitatoResult").toString().equals("SI"))
                return true;
            else
                return false;
        }
        catch (Exception e1)
        {
        }

        return false;
    }

    /**
     * Builds "&<prefix><name>=<data>" fragments from the local folders. Each file is read whole
     * into memory and Base64-encoded with NO_WRAP so it has no line breaks. Name and data are then
     * URL-encoded because Base64 uses + / =. The lists are only appended to, never cleared. Any
     * read or encoding exception aborts the rest, and lists already filled keep their entries.
     */
    private void _preparaUploadFile(SharedPreferences settings) throws Exception {

        dirFimre = new File(FirmaActivity.PERCORSO_FIRME);
        dirFirmeReport = new File(salvaFirmaReportActivity.PERCORSO_FIRME_REPORT);
        dirAllegati = new File(Allegato.CARTELLA_ALLEGATI);
        dirFile = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FileAttivita");
        dirFileSogg = new File(FileSoggetti.CARTELLA_ALLEGATI);
        dirMappe = new File(ScadenziarioSoggetti.CARTELLA_MAPPE);
        dirDatiUlteriori = new File(DatiUlterioriAttivita.CARTELLA_DATI_ULTERIORI);
        dirRimborsi = new File(FileRimborsiRapportini.CARTELLA_ALLEGATI);

        // ***********************************
        // FIRME REPORT
        // ***********************************

        if(dirFirmeReport.exists())
        {
            File[] 					firmeReport = dirFirmeReport.listFiles();

            if(firmeReport != null)
            {
                for (File firmeReport1 : firmeReport) {
                    String base64 = Base64.encodeToString(Utility.getBytes(firmeReport1), Base64.NO_WRAP);
                    String nomeFirma = firmeReport1.getName().replace(".png", "");
                    // Report signatures use the "&testReport_" prefix and rapportino signatures
                    // use "&firma". Both go into firmeTxt, so only the prefix tells them apart.
                    firmeTxt.add("&testReport_" + URLEncoder.encode(nomeFirma, "UTF-8") + "=" + URLEncoder.encode(base64, "UTF-8"));
                }
            }
        }

        // ***********************************
        // FIRME RAPPORTINI
        // ***********************************

        if(dirFimre.exists())
        {
            File[] 					firme = dirFimre.listFiles();

            if(firme != null)
            {
                // ***********************************
                // Firme che non devono essere eliminate
                ArrayList<ContentValues> arrayRapp;
                try (DatabaseHandler db = new DatabaseHandler(context)) {
                    // Signature names of rapportini with a negative id and daSincronizzare = 0 go
                    // into firmeDaTenere, and those files are not added to the upload lists.
                    String 					sql = "select nomeFirmaCliente, nomeFirmaOperatore from Rapportini where idRapportino < 0 and daSincronizzare = 0";
                    arrayRapp = db.eseguiQuery(sql, null);
                }
                if(arrayRapp != null && arrayRapp.size() > 0)
                {
                    for (ContentValues rapp : arrayRapp) {
                        if (rapp.get("nomeFirmaCliente") != null && !rapp.getAsString("nomeFirmaCliente").equals("")) {
                            // The list is created only when a name qualifies, so it stays null
                            // when no rapportino matches. firmeDaTenere is a field and is never
                            // reset here, so names from earlier calls remain.
                            if (firmeDaTenere == null) firmeDaTenere = new ArrayList<>();
                            firmeDaTenere.add(rapp.getAsString("nomeFirmaCliente"));
                        }

                        if (rapp.get("nomeFirmaOperatore") != null && !rapp.getAsString("nomeFirmaOperatore").equals("")) {
                            if (firmeDaTenere == null) firmeDaTenere = new ArrayList<>();
                            firmeDaTenere.add(rapp.getAsString("nomeFirmaOperatore"));
                        }
                    }
                }
                // Fine
                // ***********************************

                for (File firma : firme) {
                    String base64 = Base64.encodeToString(Utility.getBytes(firma), Base64.NO_WRAP);
                    String nomeFirma = firma.getName();

                    // Names in firmeDaTenere are compared with the full file name, extension
                    // included, before ".png" is stripped. A null list means no signature is held
                    // back.
                    if (firmeDaTenere == null || !firmeDaTenere.contains(nomeFirma)) {
                        nomeFirma = firma.getName().replace(".png", "");
                        firmeTxt.add("&firma" + URLEncoder.encode(nomeFirma, "UTF-8") + "=" + URLEncoder.encode(base64, "UTF-8"));
                    }
                }
            }
        }

        // ***********************************
        // ALLEGATI
        // ***********************************

        if(dirAllegati.exists())
        {
            File[] 					allegati = dirAllegati.listFiles();

            if(allegati != null)
            {
                for (File allegato : allegati) {
                    String base64 = Base64.encodeToString(Utility.getBytes(allegato), Base64.NO_WRAP);
                    // Every ".png" and every "-" in the name is replaced, not only a suffix. For
                    // example, "a-1.png" gives "&allegatoa_1", while "a-1.jpg" keeps its extension
                    // as "&allegatoa_1.jpg".
                    String nomeFirma = allegato.getName().replace(".png", "").replace("-", "_");
                    allegatiTxt.add("&allegato" + URLEncoder.encode(nomeFirma, "UTF-8") + "=" + URLEncoder.encode(base64, "UTF-8"));
                }
            }
        }

        // ***********************************
        // RIMBORSI
        // ***********************************

        if(dirRimborsi.exists())
        {
            File[] 					dirrimborsi = dirRimborsi.listFiles();

            if(dirrimborsi != null)
            {
                for (File rimborso : dirrimborsi) {
                    String base64 = Base64.encodeToString(Utility.getBytes(rimborso), Base64.NO_WRAP);
                    String nomeRimborso = rimborso.getName().replace(".png", "").replace("-", "_");
                    rimborsiTxt.add("&rimborso" + URLEncoder.encode(nomeRimborso, "UTF-8") + "=" + URLEncoder.encode(base64, "UTF-8"));
                }
            }
        }

        // ***********************************
        // FILES
        // ***********************************

        if(dirFile.exists())
        {
            File[] 					files = dirFile.listFiles();

            if(files != null)
            {
                for (File file : files) {
                    String base64 = Base64.encodeToString(Utility.getBytes(file), Base64.NO_WRAP);
                    String nomeFile = file.getName().replace(".png", "").replace("-", "_");
                    fileTxt.add("&file" + URLEncoder.encode(nomeFile, "UTF-8") + "=" + URLEncoder.encode(base64, "UTF-8"));
                }
            }
        }

        // ***********************************
        // FILES SOGGETTO
        // ***********************************

        if(dirFileSogg.exists())
        {
            File[] 					files = dirFileSogg.listFiles();

            if(files != null)
            {
                for (File file : files) {
                    // The match is by substring and only for these two spellings. "x.pdf.png" is
                    // skipped, but "x.Pdf" is uploaded.
                    if (file.getName().contains(".pdf") || file.getName().contains(".PDF")) continue;

                    String base64 = Base64.encodeToString(Utility.getBytes(file), Base64.NO_WRAP);
                    String nomeFile = file.getName().replace(".png", "").replace("-", "_");

                    fileSoggTxt.add("&soggFile" + URLEncoder.encode(nomeFile, "UTF-8") + "=" + URLEncoder.encode(base64, "UTF-8"));
                }
            }
        }

        // ***********************************
        // MAPPE
        // ***********************************

        if(dirMappe.exists())
        {
            File[] 					files = dirMappe.listFiles();
            // Only maps modified after dataUltimaSinc are sent. Without the setting, the fixed
            // default is the cut-off. A non-numeric stored value makes Long.parseLong throw and
            // ends the whole preparation.
            String 					dataUltimaSincronizzazione = settings.getString("dataUltimaSinc", "19000101000000");

            if(files != null)
            {
                for (File file : files) {
                    Calendar ultimaModifica = Calendar.getInstance();
                    ultimaModifica.setTimeInMillis(file.lastModified());

                    if (ultimaModifica.after(Utility.numberToDataOraCalendar(Long.parseLong(dataUltimaSincronizzazione)))) {
                        String base64 = Base64.encodeToString(Utility.getBytes(file), Base64.NO_WRAP);
                        // Map names keep their extension; only "-" becomes "_".
                        String nomeFile = file.getName().replace("-", "_");
                        mappeTxt.add("&mappa" + URLEncoder.encode(nomeFile, "UTF-8") + "=" + URLEncoder.encode(base64, "UTF-8"));
                    }
                }
            }
        }

        // ***********************************
        // DATI ULTERIORI UPLOAD
        // ***********************************

        if(dirDatiUlteriori.exists()) {
            DatabaseHandler db = new DatabaseHandler(context);

            String query = "Select * from DatiUlterioriAttivita where daSincronizzare=1 and tipoDato='F'";
            ArrayList<ContentValues> datiUlteriori = db.eseguiQuery(query, null);
            db.close();

            if (datiUlteriori != null) {
                for (int i = 0; i < datiUlteriori.size(); i++) {
                    if (datiUlteriori.get(i).get("valore") != null) {
                        int idAttivita = datiUlteriori.get(i).getAsInteger("idAttivita");

                        ContentValues recAttivita = db.getRecord("select idAnagrafica from Attivita where idAttivita = " + idAttivita);

                        // 0 is sent when the activity has no row or no idAnagrafica.
                        int idAnagAssociato = 0;
                        if (recAttivita != null && recAttivita.get("idAnagrafica") != null) {
                            idAnagAssociato = recAttivita.getAsInteger("idAnagrafica");
                        }

                        String nomeFile = datiUlteriori.get(i).getAsString("valore");

                        // Blank names are skipped, and so are names whose file no longer exists,
                        // with no error.
                        if (!nomeFile.trim().equals("")) {
                            File allegato = new File(DatiUlterioriAttivita.CARTELLA_DATI_ULTERIORI + File.separator + nomeFile);

                            if (allegato.exists()) {
                                String base64 = Base64.encodeToString(Utility.getBytes(allegato), Base64.NO_WRAP);
                                nomeFile = nomeFile.replace("-", "_");
                                // Only the file name and the data are URL-encoded; the
                                // "|idAnagrafica:" and "|idAttivita:" parts stay literal. For
                                // example, "f-1.jpg" with anagrafica 12 and attivita 7 gives
                                // "&datoUlterioreUplf_1.jpg|idAnagrafica:12|idAttivita:7=...".
                                datiUlterioriUploadTxt.add("&datoUlterioreUpl" + URLEncoder.encode(nomeFile, "UTF-8") + "|idAnagrafica:" + idAnagAssociato + "|idAttivita:" + idAttivita + "=" + URLEncoder.encode(base64, "UTF-8"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the checkVersioneResult text. Any failure, including a timeout after 20000 ms, gives
     * "N.D." instead of throwing.
     */
    private String getVersioneServer(String URL)
    {
        try
        {
            SoapObject soapObject	= new SoapObject("app.outlink.gol", "checkVersione");
            soapObject.addProperty("parametri", 	"");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE 				httpTransportSE = new HttpTransportSE(URL+"/Sincronizzatore.asmx", 20000);
            ArrayList<HeaderProperty>    	hpl = new ArrayList<>();
            hpl.add(new HeaderProperty("Connection", "close"));

            httpTransportSE.call("app.outlink.gol/checkVersione", envelope, hpl);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;

            return resultsRequestSOAP.getProperty("checkVersioneResult").toString();
        }
        catch (Exception e1)
        {
        }

        return "N.D.";
    }

    /**
     * Result keys are INSERT, UPDATE and DELETE, each an object keyed by table name. All three
     * reads share one DatabaseHandler, which try-with-resources closes even when a JSONException
     * is thrown.
     */
    private JSONObject _getDatiNuoviModificati(String idSessioneSincro) throws JSONException {

        JSONObject 	json = new JSONObject();

        try (DatabaseHandler db = new DatabaseHandler(context)){

            json.accumulate("INSERT", _getRecordNuovi(db, idSessioneSincro));
            json.accumulate("UPDATE", _getRecordModificati(db));
            json.accumulate("DELETE", _getRecordEliminati(db));
        }

        return json;
    }

    /**
     * One entry per table name from getNomiTabelle, each holding that table's new records as an
     * array. Names with no AbstractTable instance are skipped. accumulate turns the value into an
     * array if the same name comes up twice.
     */
    private JSONObject _getRecordNuovi(DatabaseHandler db, String idSessioneSincro) throws JSONException {

        JSONObject resultDelete = new JSONObject();

        // Inserimenti
        ArrayList<String> nomiTabelle = db.getNomiTabelle();

        for(int i=0; i<nomiTabelle.size(); i++)
        {
            AbstractTable tabella = AbstractTable.getIstanzaTabella(nomiTabelle.get(i));

            if (tabella == null)
                continue;

            ArrayList<JSONObject>	listaRecNuovi = tabella.getRecordNuovi(db, idSessioneSincro);

            resultDelete.accumulate(tabella.getNomeTabella(),  new JSONArray(listaRecNuovi));
        }

        return resultDelete;
    }

    /**
     * Rows flagged daSincronizzare = 1, grouped by table name. Each table appears even with no
     * rows, as an empty array.
     */
    private JSONObject _getRecordModificati(DatabaseHandler db) throws JSONException
    {
        JSONObject resultUpdate = new JSONObject();

        // NoteClienti
        String 					sql = "Select * from "+ new NoteClienti().getNomeTabella()+" where daSincronizzare=1 ";
        ArrayList<ContentValues> tabella = db.eseguiQuery(sql, null);

        resultUpdate.accumulate(new NoteClienti().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AllegatiNote
        sql = "select * from "+ new AllegatiNote().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AllegatiNote().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // FileAttivita
        sql = "select FileAttivita.*, Attivita.idAnagrafica, Attivita.idOrdinePreventivo, Attivita.idOrdinePreventivoDettaglio from "+ new FileAttivita().getNomeTabella()+" LEFT JOIN " + new Attivita().getNomeTabella() + " ON FileAttivita.idAttivita = Attivita.idAttivita where FileAttivita.daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new FileAttivita().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // Attivita
        sql = "select * from "+ new Attivita().getNomeTabella()+" where daSincronizzare=1 and idAttivita > 0";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new Attivita().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // ScadenziarioSoggetti
        sql = "select * from "+ new ScadenziarioSoggetti().getNomeTabella()+" where daSincronizzare=1 and idSoggetto>0";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new ScadenziarioSoggetti().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // DatiUlterioriAttivita
        sql = "select * from "+ new DatiUlterioriAttivita().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);

        resultUpdate.accumulate(new DatiUlterioriAttivita().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // Rapportini
        sql = "select * from "+ new Rapportini().getNomeTabella()+" where idRapportino>0 and inviaMailCliente=1 and daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new Rapportini().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // NotificheContatti
        sql = "select * from "+ new NotificheContatti().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new NotificheContatti().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // Anagrafica
        sql = "select * from "+ new Anagrafica().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new Anagrafica().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AssMatricolaProdotto
        sql = "select * from "+ new AssMatricolaProdotto().getNomeTabella()+" where daSincronizzare=1 and idAssMatricolaProdotto > 0";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AssMatricolaProdotto().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AssScadenzaAssParametriVeicoloAttrezzatura
        sql = "select * from "+ new AssScadenzaAssParametriVeicoloAttrezzatura().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AssScadenzaAssParametriVeicoloAttrezzatura().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AssParametroAttrezzEVeicoli
        sql = "select * from "+ new AssParametroAttrezzEVeicoli().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AssParametroAttrezzEVeicoli().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AttivitaProduzione
        sql = "select idAttivitaProduzione,statoAttivita,numPezziProdotti,tempoAttrezzaggioSecondi,tempoMantenimentoSecondi,tempoLavorazioneSecondi,DataModifica, idOrdiniProduzione from "+ new AttivitaProduzione().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AttivitaProduzione().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // OrdiniProduzione
        sql = "select idOrdiniProduzione,idStatoProduzione,DataModifica,QtaTot from "+ new OrdiniProduzione().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new OrdiniProduzione().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AssDistintaBase
        sql = "select idAssDistintaBase,alternativa,alternativaDefault,alternativaEquivalente,RaggAlternativa,DataModifica,idOperatore from "+ new AssDistintaBase().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AssDistintaBase().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AssScadenziarioSoggettiMappe
        sql = "select * from "+ new AssScadenziarioSoggettiMappe().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AssScadenziarioSoggettiMappe().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AssModelliDatiUlterioriAttivita
        sql = "select AssModelliDatiUlterioriAttivita.*, Attivita.idOrdinePreventivo, Attivita.idOrdinePreventivoDettaglio, Attivita.idAnagrafica from "+ new AssModelliDatiUlterioriAttivita().getNomeTabella()+" LEFT JOIN Attivita on AssModelliDatiUlterioriAttivita.idAttivita = Attivita.idAttivita where AssModelliDatiUlterioriAttivita.daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AssModelliDatiUlterioriAttivita().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AssCampiAggiuntivi
        sql = "select * from "+ new AssCampiAggiuntivi().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AssCampiAggiuntivi().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AssRigaRappDeposito
        sql = "select * from "+ new AssRigaRappDeposito().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new AssRigaRappDeposito().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // Assenze
        sql = "select * from "+ new Assenze().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new Assenze().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // RapportiniDettaglio
        sql = "select * from "+ new RapportiniDettaglio().getNomeTabella()+" where daSincronizzare=1";
        tabella = db.eseguiQuery(sql, null);
        resultUpdate.accumulate(new RapportiniDettaglio().getNomeTabella(),  new JSONArray(Utility.toJSONArrayList(tabella)));

        // AttivitaAPP: elenco delle attività presenti, solo se la ditta ha la pulizia attiva
        ContentValues rec = db.getRecord("select puliziaAttivitaAPP from Ditte where COALESCE(puliziaAttivitaAPP, 0) = 1");
        if(rec != null && rec.size() > 0) {
            tabella = db.eseguiQuery("select idAttivita from Attivita");
            // AttivitaAPP lists every idAttivita, negative ones included. The key is left out
            // entirely when the table is empty.
            if(!tabella.isEmpty())
                resultUpdate.accumulate("AttivitaAPP", new JSONArray(Utility.toJSONArrayList(tabella)));
        }

        return resultUpdate;
    }
}
