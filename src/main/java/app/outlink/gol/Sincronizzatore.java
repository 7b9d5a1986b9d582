/*
 * Runs one round trip of a device-to-server sync for the current company and writes the outcome
 * back into SQLite and local folders. doInBackground first posts pending local files as one
 * URL-encoded form body. It then sends new, changed and deleted rows as compressed JSON through
 * the sincronizza SOAP call, streams the returned JSON file into the tables inside a single
 * transaction, prunes local-only rows and fetches referenced files. The fields tabellaCorrente and
 * continuaTabella carry state between getJsonTabella and inserisciDati while a large table arrives
 * in chunks. onPostExecute turns the returned string into dialogs, the saved last-sync stamp, a
 * screen refresh or one automatic retry.
 */
package app.outlink.gol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.AllegatiNote;
import app.outlink.gol.tables.Allegato;
import app.outlink.gol.tables.Anagrafica;
import app.outlink.gol.tables.AssAnagraficaTipo;
import app.outlink.gol.tables.AssApprovigionamentoOrdiniPrevDett;
import app.outlink.gol.tables.AssCampiAggiuntivi;
import app.outlink.gol.tables.AssContattiCostiClassificazioneOre;
import app.outlink.gol.tables.AssContrattoPrioritaAttivita;
import app.outlink.gol.tables.AssContrattoScadSogg;
import app.outlink.gol.tables.AssDistintaAttivitaMateriali;
import app.outlink.gol.tables.AssDistintaAttivitaUtensili;
import app.outlink.gol.tables.AssDistintaBase;
import app.outlink.gol.tables.AssDistintaBaseOrdiniPrevDett;
import app.outlink.gol.tables.AssDittaAnagrafica;
import app.outlink.gol.tables.AssMatricolaProdotto;
import app.outlink.gol.tables.AssModelliDatiUlterioriAttivita;
import app.outlink.gol.tables.AssParametroAttrezzEVeicoli;
import app.outlink.gol.tables.AssProdottoFornitore;
import app.outlink.gol.tables.AssProdottoRicambi;
import app.outlink.gol.tables.AssRapportiniFornitoreSoggetti;
import app.outlink.gol.tables.AssRigaRappDeposito;
import app.outlink.gol.tables.AssRigheCommesseDocumenti;
import app.outlink.gol.tables.AssScadenzaAssParametriVeicoloAttrezzatura;
import app.outlink.gol.tables.AssScadenzaParametroCampoAgg;
import app.outlink.gol.tables.AssScadenzarioGruppo;
import app.outlink.gol.tables.AssScadenzarioSoggettiRicambi;
import app.outlink.gol.tables.AssScadenziarioSoggettiMappe;
import app.outlink.gol.tables.AssSoggettiFornitori;
import app.outlink.gol.tables.AssSoggettoAcquisto;
import app.outlink.gol.tables.Assenze;
import app.outlink.gol.tables.AssociazioneContattiADitte;
import app.outlink.gol.tables.AssociazioneGruppoOperatore;
import app.outlink.gol.tables.AssociazioneProfiliTipoNota;
import app.outlink.gol.tables.AttVelociDaApp;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.AttivitaMaterialeEvadibilita;
import app.outlink.gol.tables.AttivitaProduzione;
import app.outlink.gol.tables.AttivitaSezioniVisibili;
import app.outlink.gol.tables.Attrezzature;
import app.outlink.gol.tables.CampiAggiuntivi;
import app.outlink.gol.tables.CampiCreazioneNomeSoggetto;
import app.outlink.gol.tables.CategoriaDepositi;
import app.outlink.gol.tables.CategoriaModello;
import app.outlink.gol.tables.CategoriaProdotti;
import app.outlink.gol.tables.CentriDiCosto;
import app.outlink.gol.tables.ClassificazioneOre;
import app.outlink.gol.tables.CodiciProdottoAlternativi;
import app.outlink.gol.tables.Comuni;
import app.outlink.gol.tables.Contatti;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.Depositi;
import app.outlink.gol.tables.Distanze;
import app.outlink.gol.tables.DistintaEquivalente;
import app.outlink.gol.tables.Ditta_ParametriOrario;
import app.outlink.gol.tables.Ditte;
import app.outlink.gol.tables.DocumentiRighe;
import app.outlink.gol.tables.DocumentiTestata;
import app.outlink.gol.tables.FileAttivita;
import app.outlink.gol.tables.FileListaMateriale;
import app.outlink.gol.tables.FileOrdiniFornitore;
import app.outlink.gol.tables.FileProduzioneProgettiAttivita;
import app.outlink.gol.tables.FileProgettiDistintaAttivita;
import app.outlink.gol.tables.FileRimborsiRapportini;
import app.outlink.gol.tables.FileSoggetti;
import app.outlink.gol.tables.Gruppi;
import app.outlink.gol.tables.GruppiDettagli;
import app.outlink.gol.tables.GruppiPlanner;
import app.outlink.gol.tables.GruppiPlannerDettaglio;
import app.outlink.gol.tables.Lavorazioni;
import app.outlink.gol.tables.ListaFGAS;
import app.outlink.gol.tables.ListinoCorpo;
import app.outlink.gol.tables.ListinoMansioni;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.Log_Sincro;
import app.outlink.gol.tables.MagazzinoArticoli;
import app.outlink.gol.tables.Mansioni;
import app.outlink.gol.tables.MetodiPagamento;
import app.outlink.gol.tables.ModelliDatiUlteriori;
import app.outlink.gol.tables.ModelliDatiUlterioriDettaglio;
import app.outlink.gol.tables.ModelloScadenze;
import app.outlink.gol.tables.MotivazioniAssenza;
import app.outlink.gol.tables.NoteAttivita;
import app.outlink.gol.tables.NoteClienti;
import app.outlink.gol.tables.Notifiche;
import app.outlink.gol.tables.NotificheContatti;
import app.outlink.gol.tables.OpDaAvvisareCambioAttivita;
import app.outlink.gol.tables.OrariRighe;
import app.outlink.gol.tables.OrariStandard;
import app.outlink.gol.tables.OrariTestate;
import app.outlink.gol.tables.OrariTestate_Contatti;
import app.outlink.gol.tables.OrdiniFornitore;
import app.outlink.gol.tables.OrdiniFornitoriDettagli;
import app.outlink.gol.tables.OrdiniPreventivi;
import app.outlink.gol.tables.OrdiniPreventiviDettaglio;
import app.outlink.gol.tables.OrdiniProduzione;
import app.outlink.gol.tables.OrdiniProduzioneDettaglio;
import app.outlink.gol.tables.OreViaggi;
import app.outlink.gol.tables.Parametri;
import app.outlink.gol.tables.Partitari;
import app.outlink.gol.tables.Planner;
import app.outlink.gol.tables.PrioritaAttivita;
import app.outlink.gol.tables.Prodotti;
import app.outlink.gol.tables.ProduzioneMacchine;
import app.outlink.gol.tables.ProduzioneReparti;
import app.outlink.gol.tables.ProfiloUtenze;
import app.outlink.gol.tables.Province;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.RegoleOrarieServiziRighe;
import app.outlink.gol.tables.RegoleOrarieServiziTestate;
import app.outlink.gol.tables.RichiestaMateriale;
import app.outlink.gol.tables.RichiestaMaterialeDettaglio;
import app.outlink.gol.tables.ScadenzeModello;
import app.outlink.gol.tables.Scadenziario;
import app.outlink.gol.tables.ScadenziarioDocumenti;
import app.outlink.gol.tables.ScadenziarioSoggetti;
import app.outlink.gol.tables.SediOperative;
import app.outlink.gol.tables.SezioniOpzionali;
import app.outlink.gol.tables.SoggettiRicambi;
import app.outlink.gol.tables.SottocategoriaProdotti;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;
import app.outlink.gol.tables.StatoAttivita;
import app.outlink.gol.tables.StatoOrdine;
import app.outlink.gol.tables.StatoProduzione;
import app.outlink.gol.tables.StatoRichiestaMateriale;
import app.outlink.gol.tables.StatoRichiestaMaterialeDesc;
import app.outlink.gol.tables.TipoProdotto;
import app.outlink.gol.tables.TipologiaNote;
import app.outlink.gol.tables.TipologiaSpese;
import app.outlink.gol.tables.UnitaMisura;
import app.outlink.gol.tables.ValoriInterventi;
import app.outlink.gol.tables.VarchiAccesso;
import app.outlink.gol.tables.VarchiAccesso_Contatti;
import app.outlink.gol.tables.Veicoli;
import app.outlink.gol.tables.VeicoliContatti;
import app.outlink.gol.tables.VistaRigheDettaglioSoggetti;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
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
import org.xmlpull.v1.XmlPullParserException;

/**
 * Background sync task. Before it starts, onPreExecute refuses to run while an earlier sync is
 * unfinished or unsynced local reports exist.
 *
 * Progress values are (percent, phase). A single value of 100 marks the end of the table writes.
 *
 * Applies the data sent by the server to the local tables. As an AsyncTask it takes no input
 * parameters, reports progress as Integer values and ends with a String result. The two id fields
 * choose between a partial update and a full one: if either is non-zero, only the rapportini
 * and/or Attivita sections are read.
 */
public class Sincronizzatore extends AsyncTask<Void, Integer, String> {

	/**
	 * Protocol version label. doInBackground compares the server's checkVersione answer with the
	 * literal "9" and also sends the literal "9" as versione, so these three values have to change
	 * together.
	 */
	public static final String VERSIONE_SINCRONIZZATORE = "9";

    /**
     * Set to true only on the retry task that onPostExecute creates after a response containing
     * "(CODICE 001)". On that retry the same code is shown to the user instead of starting a third
     * run, so the automatic retry happens at most once.
     */
    private boolean postDeadLock = false;
    public boolean isPostDeadLock() {
        return postDeadLock;
    }
    public void setPostDeadLock(boolean postDeadLock) {
        this.postDeadLock = postDeadLock;
    }

	private static final String NAMESPACE = "outlink.app.appel";
	/**
	 * Static, so every instance and helper sees the address last resolved by
	 * Utility.testaConnessione in doInBackground. The controlla* and scarica* helpers reload it
	 * from preferences with Utility.getURL only when it is still empty.
	 */
	private static String URLtxt = "";

	/**
	 * Created in onPreExecute. inserisciDati reads its current value as the baseline for a
	 * one-step bump per table, and ProgressHttpTransportSE uses it only as a switch to publish the
	 * negative phase codes.
	 */
	ProgressDialog progressDialog;
	Context context = null;

	DatabaseHandler myDatabaseHandler = null;
	private final boolean downloadCompleto = false;
	//filtro per aggiornamento rapportini
	private int idAttivitaAggiornamentoRapportini = 0;
	//filtro per aggiornamento rilevazioni
	private int idSoggettoAttivitaMappa = 0;

	/**
	 * Each list holds URL-encoded form fragments shaped "&<prefix><name>=<base64>", filled by
	 * _preparaUploadFile. doInBackground writes them after the login fields into one POST body, so
	 * each entry must start with '&' to stay a separate form field.
	 */
	private final ArrayList<String> firmeTxt = new ArrayList<String>();
	private final ArrayList<String> rimborsiTxt = new ArrayList<String>();
	private final ArrayList<String> allegatiTxt = new ArrayList<String>();
	private final ArrayList<String> fileTxt = new ArrayList<String>();
	private final ArrayList<String> fileSoggTxt = new ArrayList<String>();
	private final ArrayList<String> mappeTxt = new ArrayList<String>();
	private final ArrayList<String> datiUlterioriUploadTxt = new ArrayList<String>();
	/**
	 * File names of the client and operator signatures that belong to local reports (negative
	 * idRapportino) still marked daSincronizzare=0. These are neither uploaded nor deleted after a
	 * full sync. The field stays null when no such report has a name.
	 */
	private ArrayList<String> firmeDaTenere = null;

	private final Integer tipoOperatore = Sessione.getTipoOperatore();

	/**
	 * Folder handles are assigned by _preparaUploadFile, which runs only in full mode. The cleanup
	 * after a full sync uses them to delete the files that were just uploaded, which is why each
	 * use checks for null and for existence.
	 */
	private File dirFimre = null;
	private File dirFirmeReport = null;
	private File dirAllegati = null;
	private File dirRimborsi = null;
	private File dirFile = null;
	private File dirFileSogg = null;
	private File dirMappe = null;
	private File dirDatiUlteriori = null;
	// codice univoco della sessione di sincronizzazione
	private String codiceUnivocoSessione = "";

	/**
	 * Name of the table written by the last inserisciDati call. When the next call uses the same
	 * name, that call is a continuation chunk, so a global table is emptied only on its first
	 * chunk. The catch in doInBackground also puts this name into the err_sincro text to show
	 * where a failure happened.
	 */
	private String tabellaCorrente = "";
	/**
	 * True while getJsonTabella has stopped after 10000 records with the JSON array still open.
	 * The next call then resumes reading without beginArray, and inserisciDati holds back its
	 * per-table progress bump until the last chunk.
	 */
	private boolean continuaTabella = false;

	/**
	 * The context must be an Activity that is also a GOLActivity. onPreExecute casts it to both,
	 * and onPostExecute casts it again to pick the screen to refresh.
	 */
	public Sincronizzatore(Context context) {

		this.context = context;

	}

	@Override
	protected void onPreExecute() {
		// Builds the progress dialog and keeps the screen on. It then runs two blocking checks on
		// the UI thread before doInBackground can start.
		super.onPreExecute();

		// Costruisco il progress dialog
		progressDialog = new ProgressDialog(context);
		((GOLActivity) context).setDialogToDismiss(progressDialog);
		// The dialog is registered with the activity through setDialogToDismiss before it is
		// shown, so the activity can close it if the task outlives the screen.
		progressDialog.setTitle(context.getString(R.string.sincronizzazione));
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the user cannot dismiss the dialog while the single database
		// transaction in doInBackground is open.
		progressDialog.setCancelable(false);
		// Starts indeterminate. onProgressUpdate switches it to determinate on the first published
		// value and sets it back to indeterminate only for the negative phase codes.
		progressDialog.setIndeterminate(true);
		// Both number formats are set to null so no "0/100" or "0%" text shows during the network
		// phase. onProgressUpdate turns the percent format on again at the first positive value.
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setProgressPercentFormat(null);
		progressDialog.show();

		// Forzo lo schermo a rimanere acceso
		((Activity) context).getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// se siamo connessi all'app
		if (Sessione.getidContatto() > 0) {

			// A Log_Sincro row with esito 0 is left when an earlier run wrote its log row in
			// scriviTabellaLog_Sincro but never reached the esito 1 update in aggiornaTabelle.
			DatabaseHandler dh = new DatabaseHandler(context);

			ContentValues CV = dh
					.getRecord("select esito,idSessioneSincro from Log_Sincro where esito = 0");

			dh.close();

			if (CV != null) {

				// The query already filters on esito = 0. This check only protects against a
				// missing column value before getAsInteger unboxes it.
				if (CV.get("esito") != null
						&& CV.getAsInteger("esito") == 0) {

					// Runs the integrity check for the unfinished session's id, then cancels this
					// task. After cancel(true), onPostExecute is not called for this instance, so
					// none of the result handling below runs.
					Utility.VerificaIntegritaSincronizzazione(
							CV.getAsString("idSessioneSincro"), context);

					cancel(true);

                    progressDialog.cancel();

                }

            }

        }

		// se siamo connessi all'app
		if (Sessione.getidContatto() > 0) {

			// Selects local reports (negative idRapportino) that are not marked for sync, where
			// daSincronizzare is 0 or null. A report qualifies when it started from a local
			// activity (idAttivitaPartenza < 0) or has a detail row pointing to a local activity
			// that is marked daSincronizzare = 1. Any hit blocks the sync.
			String sqlSelectRapportini = "select Rapportini.*, Anagrafica.ragioneSociale from Rapportini "
					+ "left join Anagrafica on Anagrafica.idAnagrafica = Rapportini.idANagrafica "
					+ "where COALESCE(Rapportini.daSincronizzare, '0') = 0 "
					+ "and idRapportino < 0 " + " AND (idAttivitaPartenza < 0 "
					+ "OR  idRapportino in " + "(SELECT idRapportino from "
					+ "RapportiniDettaglio where idAttivita in "
					+ "(Select idAttivita from Attivita " + "where "
					+ "idAttivita < 0 and "
					+ "COALESCE(Attivita.daSincronizzare, 0) = 1 )))";

			DatabaseHandler dh = new DatabaseHandler(context);

			// Uses its own short-lived DatabaseHandler, separate from myDatabaseHandler, which is
			// created later on the worker thread.
			ArrayList<ContentValues> rapportiniNonSalvati = dh
					.eseguiQuery(sqlSelectRapportini);
			dh.close();

			// Cancels before doInBackground runs and shows the list instead. The user has to sync
			// or delete those reports before a sync can go through.
			if (rapportiniNonSalvati != null && rapportiniNonSalvati.size() > 0) {

				cancel(true);
				progressDialog.cancel();

				String messaggio = context
						.getString(R.string.rapportini_da_non_sincronizzare)
						+ "\n";

				for (int i = 0; i < rapportiniNonSalvati.size(); i++) {

					// Only rows with a non-empty RagioneSociale and a DataRapportino are named in
					// the message. Rows without them still block the sync but add no line.
					if (rapportiniNonSalvati.get(i).get("RagioneSociale") != null
							&& !rapportiniNonSalvati.get(i)
							.getAsString("RagioneSociale")
							.equals("")
							&& rapportiniNonSalvati.get(i)
							.get("DataRapportino") != null) {

						String dataRapportino = Utility
								.numberToData(rapportiniNonSalvati.get(i)
										.getAsLong("DataRapportino"));

						// Each line is cut to 60 characters plus "...". A 75-character line
						// becomes its first 60 characters followed by the dots, 63 characters in
						// all.
						String cliente = "Rapportino per "
								+ rapportiniNonSalvati.get(i)
								.getAsString("RagioneSociale").toUpperCase()
								+ " del " + dataRapportino;

						if (cliente.length() > 60) {
							cliente = cliente.substring(0, 60) + "...";
						}

						messaggio += "\n-" + cliente;

					}

				}

				messaggio += "\n\n"
						+ context
						.getString(R.string.sincronizza_o_cancella_i_rapportini);

				Utility.mostraDialog(
						context.getString(R.string.attenzione), messaggio,
						context,
                    context.getString(R.string.ok));

            }

        }

	}

  @Override
  protected String doInBackground(Void... v)
  {
    // Holds the task result. It stays empty until an error text is assigned, and an empty value
    // becomes "OK" at the end of a successful run. onPostExecute branches on its prefix.
    String strErrore = "";

    // With no connection the task ends here, before any network or database work.
    if (!Utility.isOnline(context)) {
      return context.getString(R.string.connessione_non_disponibile);
    }

    //blocca la sincronizzazione se ci sono righe di rapportini nuovi che richiedono l'utilizzo
    DatabaseHandler handler = new DatabaseHandler(context);
    // Any row of an unsynced local report (negative id, daSincronizzare=1) with richiediUtilizzo =
    // 1 stops the run. onPostExecute turns the fixed code into a dialog that lists the affected
    // customers.
    ContentValues riga = handler.getRecord("select idRapportinoDettaglio from RapportiniDettaglio inner join Rapportini on RapportiniDettaglio.idRapportino=Rapportini.idRapportino where Rapportini.idRapportino<0 and Rapportini.daSincronizzare=1 and richiediUtilizzo is not null and richiediUtilizzo = 1 limit 1");
    handler.close();
    if(riga != null && riga.size() > 0 && riga.containsKey("idRapportinoDettaglio")){
      strErrore = "errRappRigheDaUtilizzare";
      return strErrore;
    }

    try
    {
      String txtSincro = "";

      // Server address, mail, password and last-sync stamp all come from the "GOL" preferences
      // file.
      SharedPreferences mySharedPreferences = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);  
      URLtxt = mySharedPreferences.getString("URL", "");

      // matches("") is true only for the empty string, so a missing address stops the run with a
      // prompt to enter it.
      if(URLtxt.matches("")){
        strErrore = context.getString(R.string.inserire_url);
        return strErrore;
      }

      // The secondary address is optional. Whatever Utility.testaConnessione returns replaces
      // URLtxt and is used for every later call in this run.
      String URL2txt = mySharedPreferences.getString("URL2", "");

      URLtxt = Utility.testaConnessione(URLtxt, URL2txt);

      //carica settaggio formati JPG in SharedPreferences
      boolean isFormatoJPGEnabled = this._isFormatoJPGAllegatiAbilitato(URLtxt);
      {
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean("isFormatoJPGAllegatiAbilitato", isFormatoJPGEnabled);
        editor.apply();
      }

      // getVersioneServer returns "N.D." when the call fails, so an unreachable service also ends
      // here, with the mismatch message showing SERVER:N.D.
      String versioneServer = this.getVersioneServer(URLtxt);
      if (!versioneServer.equals("9"))
      {
        strErrore = context.getString(R.string.versioni_non_allineate)+" APP:9 ,SERVER:"+versioneServer;
        return strErrore;
      }

      // Files are uploaded only in full mode. Partial updates for reports or for a map activity
      // skip straight to the SOAP call.
      if(getIdAttivitaAggiornamentoRapportini()==0 && getIdSoggettoAttivitaMappa()==0)
      {
        //cerca se ci sono elementi da sincronizzare
        _preparaUploadFile(mySharedPreferences);

        if(firmeTxt.size() > 0 || allegatiTxt.size() > 0 || fileTxt.size() > 0
            || mappeTxt.size() > 0 || datiUlterioriUploadTxt.size() > 0 || fileSoggTxt.size() > 0
            || rimborsiTxt.size() > 0){
          //carica i vari files
          {
            String nomeUtente = mySharedPreferences.getString("mail", "");
            String password = mySharedPreferences.getString("password", "");

            // Login fields come first and each list entry begins with '&', so the body is one
            // valid form. An empty user gives "nomeUtente=&password=...&idDitta=3&firma...=..."
            // and is still sent.
            String parametri = "nomeUtente=" + URLEncoder.encode(nomeUtente, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&idDitta=" + Sessione.getIdDitta();
            // The upload goes to a separate page from the SOAP service, on the same base address.
            HttpURLConnection connessione = (HttpURLConnection) new URL( URLtxt + "/uploadFile.aspx" ).openConnection();
            connessione.setRequestMethod( "POST" );
            connessione.setDoInput( true );
            connessione.setDoOutput( true );
            OutputStream stream = connessione.getOutputStream();
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( stream, StandardCharsets.UTF_8 ) );
            writer.write( parametri );

            //firme
            for(int i=0; i<firmeTxt.size(); i++) {
              writer.write(firmeTxt.get(i));
            }
            //allegati
            for(int i=0; i<allegatiTxt.size(); i++) {
              writer.write(allegatiTxt.get(i));
            }
            //file
            for(int i=0; i<fileTxt.size(); i++) {
              writer.write(fileTxt.get(i));
            }
            //file sogg.
            for(int i=0; i<fileSoggTxt.size(); i++) {
              writer.write(fileSoggTxt.get(i));
            }
            //mappe
            for(int i=0; i<mappeTxt.size(); i++) {
              writer.write(mappeTxt.get(i));
            }
            //vari dati ulteriori
            for(int i=0; i<datiUlterioriUploadTxt.size(); i++) {
              writer.write(datiUlterioriUploadTxt.get(i));
            }
            //rimborsi
            for(int i=0; i<rimborsiTxt.size(); i++) {
              writer.write(rimborsiTxt.get(i));
            }

            // The writer is flushed and closed before getResponseCode, because the response code
            // is read only after the whole body has been written.
            writer.flush();
            writer.close();
            stream.close();

            int risposta = connessione.getResponseCode();

            // A non-200 answer returns the message, code and URL as the result. This stops the run
            // before the SOAP call, before the Log_Sincro row and before any local change.
            if(risposta != HttpURLConnection.HTTP_OK){
              return connessione.getResponseMessage() + " " + risposta + " " + connessione.getURL().toString();
            }
          }
        }
      }

      //esegue la sincronizzazione
      codiceUnivocoSessione=Utility.creaIdUnivoco();

      // The request carries the login fields, the last-sync stamp, the company, language, protocol
      // version and session code, plus either the compressed changes or a partial-update id.
      SoapObject objRichiesta = new SoapObject("app.outlink.gol","sincronizza");
      objRichiesta.addProperty("nomeUtente",mySharedPreferences.getString("mail", ""));
      objRichiesta.addProperty("password",mySharedPreferences.getString("password", ""));
          // When no stamp is stored, the default value is sent. isSincGlobale treats that same
          // value as a full download.
          objRichiesta.addProperty("dataUltimaSinc", mySharedPreferences.getString("dataUltimaSinc", "19000101000000"));
      // Partial report update: sends an empty parametri and the activity id whose reports should
      // be returned.
      if(idAttivitaAggiornamentoRapportini!=0){
          objRichiesta.addProperty("parametri", "");
          objRichiesta.addProperty("idAttivitaAggiornamentoRapportini",idAttivitaAggiornamentoRapportini+"");
      }
      // Partial map update sends an empty parametri. The else branch runs whenever
      // idSoggettoAttivitaMappa is 0, including the report-only update, and only there is a
      // Log_Sincro row written and the change set built.
      if(idSoggettoAttivitaMappa!=0){
          objRichiesta.addProperty("parametri", "");
          objRichiesta.addProperty("idSoggettoAttivitaMappa",idSoggettoAttivitaMappa+"");
      }else{

        // The esito 0 row is written before the request, so a crash or kill from here on leaves a
        // trace that the next onPreExecute finds.
        scriviTabellaLog_Sincro(codiceUnivocoSessione);

        // Builds {"INSERT":…,"UPDATE":…,"DELETE":…} from local rows and compresses it with
        // Utility.comprimi before it becomes a SOAP property.
        String sJSONObject = _getDatiNuoviModificati(codiceUnivocoSessione).toString();
        objRichiesta.addProperty("parametri", Utility.comprimi(sJSONObject));
      }

      objRichiesta.addProperty("idDitta", Sessione.getIdDitta()+"");
      objRichiesta.addProperty("lingua", Sessione.getLingua());
      objRichiesta.addProperty("versione", "9");
      objRichiesta.addProperty("codiceUnivocoSessione",codiceUnivocoSessione);

      //invia l'id della versione installata
      String version ="";
      // The installed app version is sent as "name - code" only when both were read. A
      // NameNotFoundException leaves them empty, and the property is then left out.
      int verCode = 0;
      try {
        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        verCode = pInfo.versionCode;
        version = pInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) { }

      if(!version.equals("") && verCode!=0){
        objRichiesta.addProperty("versioneApp", version+" - "+verCode);
      }


      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      // The dotNet flag makes ksoap2 serialize the envelope in the style that .asmx services
      // expect.
      envelope.dotNet = true;

      envelope.setOutputSoapObject(objRichiesta);

      // Three-minute timeout for the main call. A timeout surfaces as SocketTimeoutException and
      // is mapped to its own message in the catch below.
      ProgressHttpTransportSE trasporto = new ProgressHttpTransportSE(URLtxt+"/Sincronizzatore.asmx", 180000);

      // Passing the dialog turns on the phase codes -10, -5 and -1 that ProgressHttpTransportSE
      // publishes around the call.
      trasporto.setProgress(progressDialog);

      List<HeaderProperty> listHeader = new ArrayList<>();
      // Asks the server to close the connection after the response instead of keeping it alive.
      listHeader.add(new HeaderProperty("Connection", "close"));

      trasporto.call("app.outlink.gol/sincronizza", envelope, listHeader);

      Object rispostaServer = envelope.bodyIn;

      publishProgress( 2 );
      // A SOAP fault becomes the result as-is. Nothing local is written, and the finally block has
      // no handler to close because the transaction has not been opened.
      if(rispostaServer instanceof SoapFault)
      {
        SoapFault errore = (SoapFault)rispostaServer;
        strErrore = errore.faultstring;
      }
      else
      {
        SoapObject oggRisposta = (SoapObject)rispostaServer;
        // The result property is compressed. Its decompressed value is used as the path of a file
        // that holds the server's JSON.
        String nomeFileRisposta = Utility.decomprimi(oggRisposta.getProperty("sincronizzaResult").toString());

        // Reads only the first read() of up to 1024 characters, which is enough to test the "Er"
        // and "MAIL_RAPP_ERR" prefixes. An empty file returns -1, the loop does not run, and
        // txtSincro stays empty, which counts as data.
        FileReader lettore = new FileReader(nomeFileRisposta);

        try
        {
          int totLettoCaratteri;
          char[] buffer = new char[1024];
          totLettoCaratteri = lettore.read(buffer);

          for (int h = 0; h < totLettoCaratteri; h++)
            txtSincro = txtSincro + buffer[h];
        }
        catch (Exception e2)
        {
        }
        finally
        {
          lettore.close();
        }

        // A response starting with "Er" is error text from start to end. The file is read again in
        // full and returned without touching the database.
        if(txtSincro.startsWith("Er"))
        {
          lettore = new FileReader(nomeFileRisposta);

          try
          {
            int totLettoCaratteri;
            char[] buffer = new char[2048];
            totLettoCaratteri = lettore.read(buffer);

            // Reading goes on while each read fills the buffer, and the last partial chunk is
            // appended after the loop. For 5000 characters: 2048 is appended, then 2048 more, then
            // the read of 904 ends the loop and those 904 are appended, 5000 in all.
            do
            {
              for (int h = 0; h < totLettoCaratteri; h++)
                strErrore = strErrore + buffer[h];
              totLettoCaratteri = lettore.read(buffer);
            } while (totLettoCaratteri == 2048);

            for (int h = 0; h < totLettoCaratteri; h++)
              strErrore = strErrore + buffer[h];
          }
          catch (Exception e2)
          {
          }
          finally
          {
            lettore.close();
          }

          //errore dal server: non scrive i dati ricevuti
          return strErrore;
        }
        else if(txtSincro.startsWith("MAIL_RAPP_ERR")){

              String res = "";
              //leggi il file di risposta
              try (BufferedReader br = new BufferedReader(new FileReader(nomeFileRisposta))) {
                String line;
                while ((line = br.readLine()) != null) {
                  res += line;
                }
              }

              //estrai dalla risposta il messaggio di errore da dare all'utente
              int idx = res.indexOf("|");
              int idx2 = res.indexOf("|", idx + 1);
              String errore = res.substring(idx + 1, idx2);
              // The server sends newlines as the two characters backslash and n. They are turned
              // into real newlines before the localized heading is added.
              errore = errore.replace("\\n","\n");
              errore = context.getResources().getString(R.string.errori_invio_rapportini) + "\n\n" + errore;
              res = res.substring(idx2+1);

              //formatta l'errore
              {
                // Strips every trailing newline so the dialog does not end with blank lines.
                while (true) {
                  if (errore.endsWith("\n"))
                    errore = errore.substring(0, errore.length() - 1);
                  else
                    break;
                }
              }

              //riscrive il file di risposta con i soli dati da caricare
              try (FileWriter fw = new FileWriter(nomeFileRisposta, false)) {
                fw.append(res);
                fw.flush();
              }

          // A non-empty strErrore keeps the result from becoming "OK". onPostExecute therefore
          // shows the message and does not save a new dataUltimaSinc.
          strErrore = errore + "\n";

        }

        publishProgress( 5 );

        // One handler and one transaction cover every write from here on. endTransaction in
        // finally commits only if setTransactionSuccessful was reached, so any exception rolls
        // back all table changes.
        if(myDatabaseHandler==null)
        {
          myDatabaseHandler = new DatabaseHandler(context);
          myDatabaseHandler.getReadableDatabase().beginTransaction();
        }
            
        //azzera le nuove annotazioni delle attività
        myDatabaseHandler.getReadableDatabase().execSQL("update Attivita set nuovaAnnotazione=0");

        if(idAttivitaAggiornamentoRapportini==0 && idSoggettoAttivitaMappa==0)
        {
          //mette le attività come allineate
          myDatabaseHandler.getReadableDatabase().execSQL("update Attivita set daSincronizzare=0 where idAttivita>0 and daSincronizzare=1");

          // Applies the response, then runs the file downloads and cleanups that only the full
          // mode does.
          scriviDati(nomeFileRisposta, mySharedPreferences.getString("dataUltimaSinc", "19000101000000"));

          // Runs after the server data is written. The order matters where the rules use
          // subqueries: StartStopViaggi comes before StartStop, and NoteClienti and
          // RapportiniDettaglio come before Rapportini. Each subquery still finds the parent rows
          // that the later call deletes.
          eliminaRecordTablet(myDatabaseHandler,"Anagrafica");
          eliminaRecordTablet(myDatabaseHandler,"Planner");
          eliminaRecordTablet(myDatabaseHandler,"Attivita");
          eliminaRecordTablet(myDatabaseHandler,"OrdiniPreventivi");
          eliminaRecordTablet(myDatabaseHandler, "OrdiniPreventiviDettaglio");
          eliminaRecordTablet(myDatabaseHandler, "StartStopViaggi");
          eliminaRecordTablet(myDatabaseHandler, "StartStop");
          eliminaRecordTablet(myDatabaseHandler, "NoteClienti");
          eliminaRecordTablet(myDatabaseHandler, "RapportiniDettaglio");
          eliminaRecordTablet(myDatabaseHandler, "Rapportini");
          eliminaRecordTablet(myDatabaseHandler, "ScadenziarioSoggetti");
          eliminaRecordTablet(myDatabaseHandler, "Scadenziario");
          eliminaRecordTablet(myDatabaseHandler, "AssModelliDatiUlterioriAttivita");
          eliminaRecordTablet(myDatabaseHandler, "FileRimborsiRapportini");

          eliminaRecordTablet(myDatabaseHandler,"SediOperative");
          eliminaRecordTablet(myDatabaseHandler,"AssDittaAnagrafica");
          eliminaRecordTablet(myDatabaseHandler, "NoteClienti");
          eliminaRecordTablet(myDatabaseHandler, "AllegatiNote");
            
          eliminaRecordTablet(myDatabaseHandler, "FileAttivita");
          eliminaRecordTablet(myDatabaseHandler, "DatiUlterioriAttivita");
          eliminaRecordTablet(myDatabaseHandler, "FileSoggetti");

          eliminaRecordTablet(myDatabaseHandler, "VarchiAccesso");
          eliminaRecordTablet(myDatabaseHandler, "VarchiAccesso_Contatti");

          eliminaRecordTablet(myDatabaseHandler, "AssMatricolaProdotto");
          eliminaRecordTablet(myDatabaseHandler, "ValoriInterventi");
          eliminaRecordTablet(myDatabaseHandler, "AttivitaProduzione");
          eliminaRecordTablet(myDatabaseHandler, "OrdiniProduzione");
          eliminaRecordTablet(myDatabaseHandler, "AssDistintaBase");
          eliminaRecordTablet(myDatabaseHandler, "AssScadenziarioSoggettiMappe");

          eliminaRecordTablet(myDatabaseHandler, "AssCampiAggiuntivi");
          eliminaRecordTablet(myDatabaseHandler, "AssRigaRappDeposito");
          eliminaRecordTablet(myDatabaseHandler, "CategoriaDepositi");
          eliminaRecordTablet(myDatabaseHandler, "AssScadenzarioSoggettiRicambi");
          eliminaRecordTablet(myDatabaseHandler, "ModelliDatiUlterioriDettaglio");
          eliminaRecordTablet(myDatabaseHandler, "ModelliDatiUlteriori");

          eliminaRecordTablet(myDatabaseHandler, "OpDaAvvisareCambioAttivita");
          eliminaRecordTablet(myDatabaseHandler, "NotificheContatti");
          eliminaRecordTablet(myDatabaseHandler, "Assenze");
          eliminaRecordTablet(myDatabaseHandler, "SoggettiRicambi");

          // The attachment, activity-file, refund and subject-file folders are emptied because
          // their contents were uploaded earlier in this run. Signatures listed in firmeDaTenere
          // stay, since they were not uploaded.
          if(dirAllegati!=null && dirAllegati.exists()) {
            File f[] = dirAllegati.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++)
                f[nf].delete();
          }

          if(dirFile!=null && dirFile.exists()) {
            File f[] = dirFile.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++)
                f[nf].delete();
          }

          if(dirRimborsi!=null && dirRimborsi.exists()) {
            File f[] = dirRimborsi.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++)
                f[nf].delete();
          }

          if(dirFimre!=null && dirFimre.exists()) {
            File f[] = dirFimre.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++){
                // A null firmeDaTenere means no signature needs keeping, so every file in the
                // folder is deleted.
                if(firmeDaTenere==null || !firmeDaTenere.contains(f[nf].getName())){
                  f[nf].delete();
                }
              }
          }

          if(dirFileSogg!=null && dirFileSogg.exists()) {
            File f[] = dirFileSogg.listFiles();
            if(f!=null)
              for(int nf=0; nf<f.length; nf++)
                f[nf].delete();
          }

        }
        else {
          // The partial modes only write their tables. No local-only rows or files are removed.
          scriviDati(nomeFileRisposta, mySharedPreferences.getString("dataUltimaSinc", "19000101000000"));
        }

        // Reached only when every step above finished without an exception, which lets the finally
        // block commit.
        myDatabaseHandler.getReadableDatabase().setTransactionSuccessful();

        try
        {
          // The response file is deleted after the commit is marked. Failing to delete it does not
          // change the result.
          File file=new File(nomeFileRisposta);
          if(file.exists()) file.delete();
        }
        catch (Exception e1)
        {
        }

        //nessun errore da segnalare
        if(strErrore.equals("")) {
          strErrore = "OK";
        }
      }
    }catch (Exception e) {
      if(e instanceof SocketTimeoutException){
        strErrore = context.getString(R.string.errore_timeout_sincronizzazione);
      }
      else{
        strErrore ="err_sincro|"+tabellaCorrente+" " + Log.getStackTraceString(e);
      }
    }
    finally 
    {
      // Closes the transaction either way, committing or rolling back. myDatabaseHandler is
      // non-null only if the response reached the writing phase.
      if(myDatabaseHandler!=null)
      {
        myDatabaseHandler.getReadableDatabase().endTransaction();
        myDatabaseHandler.close();
      }
    }

    return strErrore;      
  }

    /**
     * Keeps a per-session log row only when the company row has
     * abilitaControlloIntegritaSincronizzazione = 1. Otherwise nothing is written, and the
     * onPreExecute check never finds an open session.
     */
    private void scriviTabellaLog_Sincro(String idSessioneSincro){

        ContentValues valoriLog_Sincro;

        DatabaseHandler db = new DatabaseHandler(context);

        ContentValues recAbilitaControlloIntegrita = db.getRecord("select abilitaControlloIntegritaSincronizzazione from Ditte where idDitta = " + Sessione.getIdDitta());

        if(recAbilitaControlloIntegrita != null && recAbilitaControlloIntegrita.get("abilitaControlloIntegritaSincronizzazione") != null && recAbilitaControlloIntegrita.getAsInteger("abilitaControlloIntegritaSincronizzazione") == 1){

            valoriLog_Sincro = new ContentValues();
            valoriLog_Sincro.put("esito", "1");

            // Before adding this run's row, it removes rows whose esito is 1, that is, sessions
            // already confirmed. Unconfirmed rows stay in place.
            db.delete("Log_Sincro", valoriLog_Sincro);
        }
        else{
            db.close();
            return;
        }

        // New row with esito 0, a timestamp from Utility.dataOraToNumber, the session code and the
        // current contact id.
        valoriLog_Sincro = new ContentValues();	//reset dei valori
        valoriLog_Sincro.put("esito", 0);
        valoriLog_Sincro.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
        valoriLog_Sincro.put("idSessioneSincro", idSessioneSincro);
        valoriLog_Sincro.put("idOperatore", Sessione.getidContatto());

        db.insert(new Log_Sincro(), valoriLog_Sincro);

        db.close();
    }

    /**
     * Builds the endpoint from the static URLtxt, which equals the argument at its only call. It
     * returns true only when the result text is exactly "SI". Any exception, including the
     * 20-second timeout, gives false.
     */
    private boolean _isFormatoJPGAllegatiAbilitato(String url){

        try
        {
            SoapObject soapObject	= new SoapObject("app.outlink.gol", "isFormatoJPGAllegatiAbilitato");
            soapObject.addProperty("parametri",    "");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE 				httpTransportSE = new HttpTransportSE(URLtxt+"/Sincronizzatore.asmx", 20000);
            ArrayList<HeaderProperty>    	hpl = new ArrayList<>();
            hpl.add(new HeaderProperty("Connection", "close"));

            httpTransportSE.call("app.outlink.gol/isFormatoJPGAllegatiAbilitato", envelope, hpl);
            SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;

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
     * Encodes every pending file as base64 with NO_WRAP, so there are no line breaks, and then
     * URL-encodes it, because '+', '/' and '=' would break a form body. Each folder is skipped if
     * missing, and a null listFiles() result is skipped too.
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
                // Names of signatures tied to unsynced local reports are gathered first, so the
                // loop below neither uploads them nor lets the cleanup delete them.
                try (DatabaseHandler db = new DatabaseHandler(context)) {
                    String 					sql = "select nomeFirmaCliente, nomeFirmaOperatore from Rapportini where idRapportino < 0 and daSincronizzare = 0";
                    arrayRapp = db.eseguiQuery(sql, null);
                }
                if(arrayRapp != null && arrayRapp.size() > 0)
                {
                    for (ContentValues rapp : arrayRapp) {
                        if (rapp.get("nomeFirmaCliente") != null && !rapp.getAsString("nomeFirmaCliente").equals("")) {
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

                    // The check uses the full file name, including ".png", because
                    // nomeFirmaCliente and nomeFirmaOperatore are compared with getName().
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
                    // Removes ".png" and turns '-' into '_', so "a-b.png" is sent as
                    // "&allegatoa_b". The same renaming is used for refunds and activity files.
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
            File[] 					rimborsi = dirRimborsi.listFiles();

            if(rimborsi != null)
            {
                for (File rimborso : rimborsi) {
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
                    // A name containing ".pdf" or ".PDF" anywhere is skipped, so those subject
                    // files are not uploaded here.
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
            // Only maps modified after the last sync are sent. With the default stamp every file
            // is newer, so every map goes out.
            String 					dataUltimaSincronizzazione = settings.getString("dataUltimaSinc", "19000101000000");

            if(files != null)
            {
                for (File file : files) {
                    Calendar ultimaModifica = Calendar.getInstance();
                    ultimaModifica.setTimeInMillis(file.lastModified());

                    if (ultimaModifica.after(Utility.numberToDataOraCalendar(Long.parseLong(dataUltimaSincronizzazione)))) {
                        String base64 = Base64.encodeToString(Utility.getBytes(file), Base64.NO_WRAP);
                        // Map names keep their extension. Only '-' is replaced.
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
            // Sends only 'F' rows still marked daSincronizzare=1 whose valore names a file that
            // exists in the additional-data folder.
            DatabaseHandler db = new DatabaseHandler(context);

            String query = "Select * from DatiUlterioriAttivita where daSincronizzare=1 and tipoDato='F'";
            ArrayList<ContentValues> datiUlteriori = db.eseguiQuery(query, null);
            db.close();

            if (datiUlteriori != null) {
                for (int i = 0; i < datiUlteriori.size(); i++) {
                    if (datiUlteriori.get(i).get("valore") != null) {
                        int idAttivita = datiUlteriori.get(i).getAsInteger("idAttivita");

                        ContentValues recAttivita = db.getRecord("select idAnagrafica from Attivita where idAttivita = " + idAttivita);

                        // Stays 0 when the activity row is missing or has no idAnagrafica.
                        int idAnagAssociato = 0;
                        if (recAttivita != null && recAttivita.get("idAnagrafica") != null) {
                            idAnagAssociato = recAttivita.getAsInteger("idAnagrafica");
                        }

                        String nomeFile = datiUlteriori.get(i).getAsString("valore");

                        if (!nomeFile.trim().equals("")) {
                            File allegato = new File(DatiUlterioriAttivita.CARTELLA_DATI_ULTERIORI + File.separator + nomeFile);

                            if (allegato.exists()) {
                                String base64 = Base64.encodeToString(Utility.getBytes(allegato), Base64.NO_WRAP);
                                nomeFile = nomeFile.replace("-", "_");
                                // The field name carries the owner ids after pipes. For valore
                                // "x-y.jpg", activity 12 and anagrafica 5 it reads
                                // "&datoUlterioreUplx_y.jpg|idAnagrafica:5|idAttivita:12=<base64>".
                                datiUlterioriUploadTxt.add("&datoUlterioreUpl" + URLEncoder.encode(nomeFile, "UTF-8") + "|idAnagrafica:" + idAnagAssociato + "|idAttivita:" + idAttivita + "=" + URLEncoder.encode(base64, "UTF-8"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the server's version text, or "N.D." on any failure including the 20-second timeout,
     * so the caller always gets a string to compare.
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
     * Collects the local change set under three keys with one handler, closed by
     * try-with-resources. accumulate on a new key simply stores the value.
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
     * Walks every local table name. Names without an AbstractTable class are skipped. Every other
     * table adds a key, even with an empty array, and the session code is passed so each table can
     * tag its new rows.
     */
    private JSONObject _getRecordNuovi(DatabaseHandler db, String idSessioneSincro) throws JSONException {

        JSONObject resultInsert = new JSONObject();

        // Inserimenti
        ArrayList<String> nomiTabelle = db.getNomiTabelle();

        for(int i=0; i<nomiTabelle.size(); i++)
        {
            AbstractTable tabella = AbstractTable.getIstanzaTabella(nomiTabelle.get(i));

            if (tabella == null)
                continue;

            ArrayList<JSONObject>	listaRecNuovi = tabella.getRecordNuovi(db, idSessioneSincro);

            resultInsert.accumulate(tabella.getNomeTabella(),  new JSONArray(listaRecNuovi));
        }

        return resultInsert;
    }

    /**
     * For each listed table, sends rows marked daSincronizzare=1. Some queries keep only positive
     * ids, meaning rows the server already knows. Some join Attivita to add its customer and order
     * ids. The production tables send only the columns shown.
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
            if(!tabella.isEmpty())
                resultUpdate.accumulate("AttivitaAPP", new JSONArray(Utility.toJSONArrayList(tabella)));
        }

        return resultUpdate;
    }

    /**
     * Sends rows marked daCancellare=1 for five tables. Each key is present even when its array is
     * empty.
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

    /**
     * Full mode streams the file and writes it table by table while reading. Partial modes load
     * the whole file into memory first. publishProgress(100) marks the end of table writing, and
     * the file work that follows runs only in full mode.
     */
    private void scriviDati(String nomeFileJson, String dataUltimoAggiornamento) throws JSONException, IOException {

        if (idAttivitaAggiornamentoRapportini == 0 && idSoggettoAttivitaMappa == 0) {
            _aggiornaRecordCancellati(costruisciJsonObjectEAggiornaTabelle(nomeFileJson, dataUltimoAggiornamento), dataUltimoAggiornamento);
        } else {
            aggiornaTabelle(costruisciJsonObject(nomeFileJson), myDatabaseHandler, dataUltimoAggiornamento);
        }

        publishProgress(100);
        if (idAttivitaAggiornamentoRapportini == 0 && idSoggettoAttivitaMappa == 0) {
            // Only subject files whose subject exists in ScadenziarioSoggetti are kept or
            // downloaded. Every other file in the folder is deleted after the loop.
            ArrayList<ContentValues> records = myDatabaseHandler.eseguiQuery("Select FileSoggetti.* from FileSoggetti inner join ScadenziarioSoggetti on FileSoggetti.idSoggetto =ScadenziarioSoggetti.idSoggetto", null);

            publishProgress(0, 1);

            File fileCartella = new File(FileSoggetti.CARTELLA_ALLEGATI);
            if (!fileCartella.exists()) fileCartella.mkdirs();

            ArrayList<String> percorsoAllegati = new ArrayList<String>();

            for (int i = 0; i < records.size(); i++) {

                ContentValues record = records.get(i);

                // The stored name ends in ".xxx", and that placeholder is replaced with the real
                // extension. "k.xxx" with nomeFile "doc.pdf" becomes "k.pdf". A nomeFile without a
                // dot gives "k".
                String nomeFittizzio = record.getAsString("nomeFittizzio");
                String nomeFile = record.getAsString("nomeFile");

                // An empty nomeFile skips the record. Its file is then not in percorsoAllegati and
                // is deleted by the cleanup below.
                if (nomeFile.length() > 0) {
                    nomeFittizzio = nomeFittizzio.replace(".xxx", nomeFile.lastIndexOf(".") >= 0 ? nomeFile.substring(nomeFile.lastIndexOf(".")) : "");

                    ContentValues datiFile = new ContentValues();
                    ContentValues datiWhereFile = new ContentValues();

                    datiFile.put("nomeFittizzio", nomeFittizzio);
                    datiWhereFile.put("idFile", record.getAsInteger("idFile"));
                    // The renamed value is written back so later reads of the table find the file
                    // by its real extension.
                    myDatabaseHandler.update(new FileSoggetti(), datiFile, datiWhereFile);

                    File allegato = new File(FileSoggetti.CARTELLA_ALLEGATI + File.separator + nomeFittizzio);
                    // Downloads only when the resolved path stays inside the folder and the file
                    // is missing. inserisciDati deletes the local copy of every FileSoggetti row
                    // received, so changed files are fetched again here.
                    if (isDentroCartella(fileCartella, allegato) && !allegato.exists()) {
                        // scaricaAllegatoSoggetto does not read its first argument. The download
                        // URL comes from the record's idFile, nomeFile and idSoggetto.
                        scaricaAllegatoSoggetto(record.getAsString("nomeFittizzio"), allegato, record);
                    }

                    percorsoAllegati.add(allegato.getPath());


                    // For 50 records, i = 10 publishes 20 under phase 1, which shows the files
                    // title.
                    publishProgress((i * 100) / records.size(), 1);
                }

            }

            publishProgress(100, 1);

            File[] allegati = fileCartella.listFiles();
            for (int i = 0; i < allegati.length; i++) {
                // Compares full paths, unlike the map and icon cleanups below, which compare bare
                // file names.
                if (!percorsoAllegati.contains(allegati[i].getPath())) {
                    allegati[i].delete();
                }
            }

            records = myDatabaseHandler.eseguiQuery("Select distinct nomeMappa from ScadenziarioSoggetti where nomeMappa<>''", null);

            publishProgress(0, 2);

            fileCartella = new File(ScadenziarioSoggetti.CARTELLA_MAPPE);
            if (!fileCartella.exists()) fileCartella.mkdirs();

            File[] fileMappe = fileCartella.listFiles();

            ArrayList<String> percorsoMappe = new ArrayList<String>();

            // The server answers "MAPPEDASCARICARE" followed by a '|'-separated list of maps
            // changed since the last sync. Anything else, or any failure, gives "ERR".
            String mappeDaScaricare = controllaMappeDaAggiornare(dataUltimoAggiornamento);

            if (mappeDaScaricare.startsWith("MAPPEDASCARICARE")) {

                mappeDaScaricare = mappeDaScaricare.replace("MAPPEDASCARICARE", "");
                // "MAPPEDASCARICAREa.png||b.png" becomes "a.png||b.png". The split gives "a.png",
                // "" and "b.png", and the empty entry is dropped.
                String[] tempMappeDaScaricare = mappeDaScaricare.split("\\|");

                ArrayList<String> mappeDaScaricareDef = new ArrayList<String>();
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
                    // With the list, a missing map is downloaded with the default stamp and no
                    // per-file check. An existing map is downloaded again only when the list names
                    // it.
                    if (!mappa.exists()) {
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
                    // Without the list, every map goes through scaricaMappa's own "mappaCheck"
                    // request. Missing ones are asked for with the default stamp, so the server is
                    // asked about the whole file.
                    if (!mappa.exists()) {
                        scaricaMappa(nomeMappa, mappa, "19000101000000", false);
                    } else {
                        scaricaMappa(nomeMappa, mappa, dataUltimoAggiornamento, false);
                    }

                    publishProgress((i * 100) / records.size(), 2);


                }

            }

            // Deletes files whose bare name matches no nomeMappa in ScadenziarioSoggetti,
            // including names skipped by the folder check.
            if (fileMappe != null) {
                for (int i = 0; i < fileMappe.length; i++) {
                    if (!percorsoMappe.contains(fileMappe[i].getName())) {
                        fileMappe[i].delete();
                    }
                }
            }

            publishProgress(100, 2);


            // Only product icons marked usable on a map are kept. Files for other products are
            // deleted by the cleanup below.
            records = myDatabaseHandler.eseguiQuery("Select * from Prodotti where percorsoIcona<>'' and utilizzabileSuMappa=1", null);

            publishProgress(0, 3);

            fileCartella = new File(Prodotti.CARTELLA_ICONE);
            if (!fileCartella.exists()) fileCartella.mkdirs();

            File[] fileIcone = fileCartella.listFiles();

            ArrayList<String> percorsoIcone = new ArrayList<String>();

            String iconeDaScaricare = controllaIconeDaAggiornare(dataUltimoAggiornamento);

            // The same list-or-check scheme as maps, with "ICONEDASCARICARE" as the list prefix
            // and each name URL-encoded by scaricaIcona.
            if (iconeDaScaricare.startsWith("ICONEDASCARICARE")) {

                iconeDaScaricare = iconeDaScaricare.replace("ICONEDASCARICARE", "");
                String[] tempIconeDaScaricare = iconeDaScaricare.split("\\|");

                ArrayList<String> iconeDaScaricareDef = new ArrayList<String>();
                for (int j = 0; j < tempIconeDaScaricare.length; j++) {
                    if (!tempIconeDaScaricare[j].equals(""))
                        iconeDaScaricareDef.add(tempIconeDaScaricare[j]);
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

            // Planner icons reuse phase code 3, so the icons title stays, and the bar restarts at
            // 0.
            records = myDatabaseHandler.eseguiQuery("Select * from Attivita where COALESCE(iconaPlanner, '') <>'' ", null);

            publishProgress(0, 3);

            fileCartella = new File(Attivita.CARTELLA_ICONE_PLANNER);
            if (!fileCartella.exists()) fileCartella.mkdirs();

            fileIcone = fileCartella.listFiles();

            ArrayList<String> NomeIconePlanner = new ArrayList<String>();

            // The planner check also expects the "ICONEDASCARICARE" prefix, even though it asks
            // the server with a different tipo.
            iconeDaScaricare = controllaIconePlannerDaAggiornare(dataUltimoAggiornamento);

            if (iconeDaScaricare.startsWith("ICONEDASCARICARE")) {

                iconeDaScaricare = iconeDaScaricare.replace("ICONEDASCARICARE", "");
                String[] tempIconeDaScaricare = iconeDaScaricare.split("\\|");

                ArrayList<String> iconeDaScaricareDef = new ArrayList<String>();
                for (int j = 0; j < tempIconeDaScaricare.length; j++) {
                    if (!tempIconeDaScaricare[j].equals(""))
                        iconeDaScaricareDef.add(tempIconeDaScaricare[j]);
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
                        scaricaIconaPlanner(percorsoIcona, icona, "19000101000000", false);
                    } else {
                        scaricaIconaPlanner(percorsoIcona, icona, dataUltimoAggiornamento, false);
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

                File firma = new File(salvaFirmaReportActivity.PERCORSO_FIRME_REPORT + File.separator + nomeFirmaCliente);
                if (isDentroCartella(fileCartella, firma) && !firma.exists()) {
                    scaricaFirmeTestReport(nomeFirmaCliente, firma);
                }
                percorsiFirme.add(firma.getPath());

                firma = new File(salvaFirmaReportActivity.PERCORSO_FIRME_REPORT + File.separator + nomeFirmaOperatore);
                if (isDentroCartella(fileCartella, firma) && !firma.exists()) {
                    scaricaFirmeTestReport(nomeFirmaOperatore, firma);
                }
                percorsiFirme.add(firma.getPath());

                publishProgress((i * 100) / records.size(), 7);

            }

            publishProgress(100, 7);

            fileIcone = fileCartella.listFiles();
            if (fileIcone != null) {
                for (int i = 0; i < fileIcone.length; i++) {
                    // Removes report signatures not referenced by any pair, including ones the
                    // earlier upload step sent from this folder.
                    if (!percorsiFirme.contains(fileIcone[i].getPath())) {
                        fileIcone[i].delete();
                    }
                }
            }


        }
    }

    /**
     * Applies the server's RecordCancellati list after all table writes. It is skipped on a global
     * sync, where tables are rebuilt and such deletes add nothing.
     */
    private void _aggiornaRecordCancellati(JSONObject j, String dataUltimoAggiornamento) throws JSONException, IOException {

        if (j.has("RecordCancellati")) {
            JSONArray jrecordCancellati = j.getJSONArray("RecordCancellati");

            if (!isSincGlobale(dataUltimoAggiornamento)) {
                for (int i = 0; i < jrecordCancellati.length(); i++) {
                    JSONObject obj = jrecordCancellati.getJSONObject(i);

                    String nomeTabella = obj.getString("NomeTabella");

                    String[] pkRecordCancellato = null;

                    // Two tables have composite keys sent as "a|b". "12|7" binds 12 to the first
                    // name in getChiavi() and 7 to the second. Every other table binds its whole
                    // key to the first name.
                    if (nomeTabella.equals("AssDittaAnagrafica") || nomeTabella.equals("RegoleOrarieServiziRighe")) {
                        pkRecordCancellato = obj.getString("chiaveTabella").split("\\|");
                    } else {
                        pkRecordCancellato = new String[]{
                                obj.getString("chiaveTabella")
                        };
                    }

                    // An unknown table name is skipped without error.
                    AbstractTable TabellaT = AbstractTable.getIstanzaTabella(nomeTabella);
                    if (TabellaT != null) {
                        ContentValues whereClause = new ContentValues();
                        for (int k = 0; k < pkRecordCancellato.length; k++) {
                            whereClause.put(TabellaT.getChiavi().get(k), pkRecordCancellato[k]);
                        }
                        myDatabaseHandler.delete(nomeTabella, whereClause);
                    }

                }
            }

        }

    }

    /**
     * True when the stored stamp is still the default, that is, no run has ended with "OK". Only
     * onPostExecute writes dataUltimaSinc, and only on "OK".
     */
    private boolean isSincGlobale(String dataUltimoAggiornamento) {
        return dataUltimoAggiornamento.equals("19000101000000");
    }

    /**
     * Partial-mode reader. It loads every section into memory without chunking. AppSettingsDitta
     * is a plain string and is saved to the session preferences as soon as it is read.
     */
    private JSONObject costruisciJsonObject(String nomeFileJson) throws IOException, JSONException {

        JSONObject jobject = new JSONObject();

        FileReader fr = new FileReader(nomeFileJson);
        JsonReader jsonReader = new JsonReader(fr);

        jsonReader.beginObject();

        // Each table adds 3 under phase 4, and the value wraps to 5 once it passes 100. Starting
        // at 5 the sequence is 8, 11 … 98, then 101 becomes 5.
        int progress = 5;
        while (jsonReader.hasNext()) {
            progress = progress + 3;
            if (progress > 100) progress = 5;
            String nomeTabella = jsonReader.nextName();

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
     * Full-mode reader. Each table section is applied in chunks as soon as it is read, so memory
     * holds at most one chunk. Tables are written in file order, not in aggiornaTabelle's order.
     * Only RecordCancellati and AppSettingsDitta stay in the returned object.
     */
    private JSONObject costruisciJsonObjectEAggiornaTabelle(String nomeFileJson, String dataUltimoAggiornamento) throws IOException, JSONException {

        JSONObject jobject = new JSONObject();

        FileReader fr = new FileReader(nomeFileJson);
        JsonReader jsonReader = new JsonReader(fr);
        try {

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String nomeTabella = jsonReader.nextName();

            if (nomeTabella.equals("RecordCancellati")) {

                // RecordCancellati is kept for _aggiornaRecordCancellati. Reading it with
                // tabellaDaAggiornare false means it is never split.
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

            // Each chunk is wrapped as a one-key object, so aggiornaTabelle runs only that table's
            // branch. Its Log_Sincro else branch marks the session on every chunk that is not
            // Log_Sincro.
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
        } finally {
            jsonReader.close();
            fr.close();
        }

        return jobject;
    }

    /**
     * restituisce un obj JSonArray corrispondente a una tabella
     * if tabellaDaAggiornare==true legge al massimo 10000 record per volta
     * @throws JSONException
     * @throws IOException
     */
    private Object getJsonTabella(JsonReader jsonReader, boolean tabellaDaAggiornare) throws IOException, JSONException {

        JSONArray jtabella = new JSONArray();

        //prosegue nell'array già aperto dal blocco precedente
        if (continuaTabella) {
            continuaTabella = false;
            while (jsonReader.hasNext()) {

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
        // The array stays open while a chunk is pending. Only the call that reads the last element
        // consumes the closing bracket.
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
     * Every value is read with nextString, so numbers are kept as their text. A nested object,
     * array, boolean or null value makes nextString fail.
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

    /**
     * With column names, values are matched by position. Names ["id","nome"] and values [5,"x"]
     * give {"id":"5","nome":"x"}. A record longer than the name list throws a JSONException from
     * getString.
     */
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

                jrecord.put(nomiColonne.getString(i), jsonReader.nextString());
                i++;
            }

            jsonReader.endArray();

            return jrecord;


        }

    }

	/**
	 * Inserisce i dati arrivati dal webserver nel database/file locale.
	 *
	 * @param dati il JSONArray contenente i record da scrivere in tabella
	 * @param db DatabaseHandler del database locale/file
	 * @param tabella tabella in oggetto
	 * @param dataUltimoAggiornamento data dell'ultima sincronizzazione
	 * @throws JSONException
	 */
	private void inserisciDati(JSONArray dati, DatabaseHandler db, AbstractTable tabella, String dataUltimoAggiornamento) throws JSONException{

		// Timing and record count are logged at the end under the tag SCRIVI_DATI.
		long prima = System.currentTimeMillis();

		// The current bar value is the baseline. One finished table moves it by exactly one.
		int valoreProgressBar = progressDialog.getProgress();

		SQLiteStatement insert = null;
		SQLiteStatement update = null;
		boolean isAggiorna = true;
		boolean isCancellaTabella = false;

		// The same name as the previous call means a continuation chunk of the same table, so it
		// must not be emptied again.
		if (tabellaCorrente.equals(tabella.getNomeTabella()))
			isCancellaTabella = false;
		else
			isCancellaTabella = true;

		tabellaCorrente = tabella.getNomeTabella();

		// In full mode, a table listed by Utility.isTabellaSincGlobale, or any table on a global
		// sync, is rebuilt. It is emptied on its first chunk and filled with plain inserts.
		// Partial modes always update first.
		if (this.idAttivitaAggiornamentoRapportini==0 && this.idSoggettoAttivitaMappa==0) {
			if (Utility.isTabellaSincGlobale(tabella) || isSincGlobale(dataUltimoAggiornamento)) {
				isAggiorna = false;

				if (isCancellaTabella)
					db.cancellaDatiTabella(tabella);
			}
		}

		int totaleRecord = dati.length();

		int appNuove = 0;
		int annNuove = 0;
		// ciclo tutti i record
		for (int indice = 0; indice < totaleRecord; indice++) {

			// Statements are compiled on the first record, so an empty array compiles nothing. The
			// UPDATE is built from the first record's keys, so every record in the array is
			// expected to have the same columns.
			if (insert == null)
				insert = db.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());

			if (update == null)
				update = db.getReadableDatabase().compileStatement(tabella.costruisciUpdateStatement(dati.getJSONObject(indice)));

			insert.clearBindings();
			update.clearBindings();

			int Updated = 0;

			// Update first, and insert only when no row matched. This makes each record an upsert
			// keyed by the table's update statement.
			if (isAggiorna) {

				// faccio l'update
				// l'update deve arrivare come prima cosa
				// l'inserimento avviene solo se non e' stato fatto l'update

				// Controllo annotazioni se non nuove
				if (tabella.getNomeTabella().equals("Attivita")) {
					// Compares the trimmed incoming text with the stored one, ignoring case. A
					// difference sets nuovaAnnotazione=1 and counts it. A missing local row or
					// null stored text throws inside the try and leaves the flag unset.
					String codiceAnnotazione_nuovo = null;
					try {
						if (dati.getJSONObject(indice).has("Annotazioni"))
							codiceAnnotazione_nuovo = dati.getJSONObject(indice).getString("Annotazioni").trim();
					} catch (Exception ex) {
						codiceAnnotazione_nuovo = null;
					}

					if (codiceAnnotazione_nuovo != null) {
						try {
							String sql = "select Annotazioni from Attivita where idAttivita = " + Integer.parseInt(dati.getJSONObject(indice).getString("idAttivita").trim());
							String codiceAnnotazioni_attuale = db.getRecord(sql).getAsString("Annotazioni");

							if (codiceAnnotazione_nuovo.compareToIgnoreCase(codiceAnnotazioni_attuale) != 0) {
								annNuove++;
								dati.getJSONObject(indice).put("nuovaAnnotazione", 1);
							} else {
								dati.getJSONObject(indice).put("nuovaAnnotazione", 0);
							}
						} catch (Exception ex) {
						}
					}
				}

				// The annotation flag is added to the JSON before binding, so the update writes it
				// together with the server fields.
				tabella.costruisciUpdateParametri(update, dati.getJSONObject(indice), context);

				Updated = update.executeUpdateDelete();
			}

			if (tabella.getNomeTabella().equals("Planner")) {

				// Any record with an integer idAttivita resets daSincronizzare on every Planner
				// row flagged 1, not only its own.
				JSONObject dato = dati.getJSONObject(indice);
				try {
					dato.getInt("idAttivita");
					db.eseguiQuery(" UPDATE Planner set daSincronizzare = 0 where daSincronizzare = 1 ");
				} catch (Exception ex) {
				}
			}

			// Runs after the update has already executed, so only the insert sees idMotivazione
			// forced to an integer. A missing or non-integer value becomes 0.
			if (tabella.getNomeTabella().equals("MotivazioniAssenza")) {
				JSONObject dato = dati.getJSONObject(indice);				
				int idMotivazione = 0;
				try {
					idMotivazione = dato.getInt("idMotivazione");
				} catch (Exception ex) {
				}
				dato.put("idMotivazione", idMotivazione);
			}

			// Also applied after the update. A new profile row without AbilitatoPrezziAPP is
			// inserted with 1.
			if (tabella.getNomeTabella().equals("ProfiloUtenze")) {
				if (!dati.getJSONObject(indice).has("AbilitatoPrezziAPP"))
					dati.getJSONObject(indice).put("AbilitatoPrezziAPP", 1);
			}

			// se Updated = 0 vuol dire che il recod non esistva e deve essere fatto l'insert
			if (Updated == 0) {
				// Reached when nothing was updated, including every record of a table being
				// rebuilt, where isAggiorna is false and Updated stays 0.
				tabella.costruisciInsertParametri(insert, dati.getJSONObject(indice), context);
				insert.executeInsert();
			}

			// Counts an activity as new for this user when another operator created it and it is a
			// master or standalone activity. idOperatoreAttivita must be the current contact, the
			// activity must not be concluded, and the session must have no operator type. A
			// missing idAttivitaMaster skips reading Conclusa, so it counts as not concluded.
			if (tabella.getNomeTabella().equals("Attivita")) {
				JSONObject dato = dati.getJSONObject(indice);
				int idContatto = 0;
				String idOperatoreAttivita = "";
				String idAttivita = "";
				String idAttivitaMaster = "";
				Boolean isConclusa = false;
				try {
					idContatto = dato.getInt("idOperatore");
				} catch (Exception ex) {
				}
				if(dato.opt("idOperatoreAttivita")!=null)
					idOperatoreAttivita = dato.getString("idOperatoreAttivita");
				idAttivita = dato.getString("idAttivita");
				try {
					idAttivitaMaster = dato.getString("idAttivitaMaster");
					isConclusa = dato.getBoolean("Conclusa");
				} catch (Exception ex) {
					isConclusa = false;
				}
				if (idContatto != Sessione.getidContatto())
					if (idAttivitaMaster.equals("") || idAttivitaMaster.equals(idAttivita))
						if (idOperatoreAttivita.equals("" + Sessione.getidContatto()))
							if(!isConclusa)
								if(Sessione.getTipoOperatore()==null)
						appNuove++;
			}

			if (tabella.getNomeTabella().equals("FileSoggetti")) {
				// Deletes the local copy of every subject file the server sends. scriviDati
				// downloads only missing files, so this forces a fresh copy of changed ones.
				File cartella = new File(FileSoggetti.CARTELLA_ALLEGATI);
				File file = new File(cartella + File.separator + dati.getJSONObject(indice).getString("nomeFittizzio"));
				// cancello l'allegato corrispondente
				if (file.exists() && isDentroCartella(cartella, file))
					file.delete();
			}
		}

		// The two counters are saved as strings in "GOL" preferences each time Attivita rows are
		// written in this call.
		if (tabella.getNomeTabella().equals("Attivita")) {

			SharedPreferences sp = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
			SharedPreferences.Editor spe = sp.edit();
			spe.putString("nuovaAttivita", "" + appNuove);
			spe.putString("annotazioniModificate", String.valueOf(annNuove));
			spe.apply();
		}

		// Skipped while more chunks of the same table are pending, so a table split into chunks
		// moves the bar only once.
		if (!continuaTabella)
			publishProgress(valoreProgressBar+1);

		if(insert != null)
			insert.close();

		if(update != null)
			update.close();

		long dopo = System.currentTimeMillis();
		long tempoImpiegato = dopo - prima;

		Log.i("SCRIVI_DATI", "Tabella " + tabella.getNomeTabella() + " " + tempoImpiegato + " millisecondi. Record " + totaleRecord);
	}

	/**
	 * Compares canonical paths, which resolve "..". A prefix ending in the separator keeps "/d/ab"
	 * from matching folder "/d/a". A name like "../x" resolves outside and gives false, as does
	 * the folder itself or an IOException.
	 */
	private static boolean isDentroCartella(File cartella, File file) {
		try {
			String base = cartella.getCanonicalPath();
			String percorso = file.getCanonicalPath();
			String prefisso = base.endsWith(File.separator) ? base : base + File.separator;
			return percorso.startsWith(prefisso);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Removes local-only rows after a full sync, with one rule per table chosen by name. Tables
	 * with no rule fall back to deleting rows whose numerator field is negative, and unknown
	 * tables are ignored.
	 */
	private void eliminaRecordTablet (DatabaseHandler db, String nomeTabella  ) {
		AbstractTable tabella = AbstractTable.getIstanzaTabella(nomeTabella);

		if (tabella != null) {

			// Only rows of local reports marked for sync are removed. Rows of unsynced local
			// reports stay with their report.
			if (tabella.getNomeTabella().matches("RapportiniDettaglio")) {
				String sql = "Delete from " + nomeTabella + " where " +
						"idRapportino<0 and idRapportino in " +
						"(select idRapportino from Rapportini where daSincronizzare=1)";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("Attivita") ||
					tabella.getNomeTabella().matches("Rapportini") ||
					tabella.getNomeTabella().matches("AllegatiNote")) {
				// Local records already marked for sync are removed. Local ones not marked are
				// kept.
				String sql = "Delete from " + nomeTabella + " where " +
						tabella.getCampoNumeratore() + "<0 and daSincronizzare=1";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("AssDittaAnagrafica")) {
				db.getReadableDatabase().execSQL("Delete from " + nomeTabella + " where idAnagrafica<0");
			} else if (tabella.getNomeTabella().matches("StartStop")) {
				// Local start/stop rows go only when they are tied to a report marked for sync.
				// StartStopViaggi runs earlier so its subquery can still find these rows.
				String sql = "Delete from " + nomeTabella + " where " +
						"idStartStop<0 and " +
						"idRapportino is not null and " +
						"StartStop.idRapportino in (select idRapportino from Rapportini where daSincronizzare=1)";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("VistaRigheDettaglioSoggetti")) {
				db.getReadableDatabase().execSQL("Delete from " + nomeTabella);
			}
			else if (tabella.getNomeTabella().matches("FileSoggetti") ||
					tabella.getNomeTabella().matches("VarchiAccesso_Contatti") ||
					tabella.getNomeTabella().matches("AssMatricolaProdotto") ||
					tabella.getNomeTabella().matches("AttivitaProduzione") ||
					tabella.getNomeTabella().matches("OrdiniProduzione") ||
					tabella.getNomeTabella().matches("AssDistintaBase")
					) {
				// These tables drop every flagged row, whatever its id.
				db.getReadableDatabase().execSQL("Delete from " + nomeTabella + " where daSincronizzare = 1");
			} else if (tabella.getNomeTabella().matches("StartStopViaggi")) {
				String sql = "Delete from " + nomeTabella + " where " +
						"idStartStopViaggi<0 and " +
						"idStartStop in (select idStartStop from StartStop " +
						"where idStartStop<0 and idRapportino is not null and " +
						"StartStop.idRapportino in (select idRapportino from Rapportini where daSincronizzare=1))";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("Planner")) {
				String sql = "Delete from " + nomeTabella + " where " +
						"idAttivita<0";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("AssModelliDatiUlterioriAttivita")) {
				String sql = "Delete from " + nomeTabella + " where " +
						"idAssModelliDatiUlterioriAttivita<0";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("ScadenziarioSoggetti")) {
				String sql = "Delete from " + nomeTabella + " where " +
						tabella.getCampoNumeratore() + "<0";
				db.getReadableDatabase().execSQL(sql);
				// After the local rows are removed, every sincCompleta flag is set back to 0.
				sql = "Update " + nomeTabella + " set sincCompleta = 0 where sincCompleta = 1";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("AssScadenziarioSoggettiMappe")) {
				String sql ="delete from " + nomeTabella + " where "+ 
						"idAssScadenziarioSoggettiMappe< 0 or daSincronizzare=1";
				db.getReadableDatabase().execSQL(sql);			
			} else if (tabella.getNomeTabella().equals("NoteClienti")) {
				// Deletes local notes whose report is marked for sync or that have no report at
				// all. This uses the left joins through RapportiniDettaglio.
				String sql = " delete  from NoteClienti " +
						" where idNota in " +
						" ( select NoteClienti.idNota " +
						" from NoteClienti  left join RapportiniDettaglio on NoteClienti.idRapportinoDettaglio = RapportiniDettaglio.idRapportinoDettaglio " +
						" left join Rapportini on RapportiniDettaglio.idRapportino = Rapportini.idRapportino " +
						" where NoteClienti.idNota < 0 " +
						" and (Rapportini.daSincronizzare = 1 OR Rapportini.idRapportino is null))";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().equals("NotificheContatti")) {
				// The cutoff is three months before now. The first eight characters of
				// Utility.dataToNumber are compared as text with the first eight characters of
				// Notifiche.Data. Older notifications and their contact rows are deleted, then
				// every flagged contact row.
				Calendar quattroMesi = Calendar.getInstance();
				quattroMesi.add(Calendar.MONTH, -3);
				String data = Utility.dataToNumber(quattroMesi).toString();
				data = data.substring(0, 8);

				db.getReadableDatabase().execSQL("delete from NotificheContatti" +
						" where idNotifica in (select idNotifica" +
						" from Notifiche where substr(Data, 1, 8) < '" + data + "')");

				db.getReadableDatabase().execSQL("delete from Notifiche" +
						" where substr(Data, 1, 8) < '" + data + "'");

				db.getReadableDatabase().execSQL("delete from " + nomeTabella +
						" where daSincronizzare = 1");
			}
			else if (tabella.getCampoNumeratore() != null) {
				String sql = "Delete from " + nomeTabella + " where " +
						tabella.getCampoNumeratore() + "<0";
				db.getReadableDatabase().execSQL(sql);
			}
		}
	}

	/**
	 * Empties the named table when a table class exists for it. aggiornaTabelle uses it for
	 * Anagrafica when the session has an operator type.
	 */
	private void pulisciCompletamenteTabella (DatabaseHandler db, String nomeTabella  ) {
		AbstractTable tabella = AbstractTable.getIstanzaTabella(nomeTabella);
		if (tabella != null) {
			String sql = "Delete from " + nomeTabella;
			db.getReadableDatabase().execSQL(sql);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Ignores updates once the activity is destroyed, so the dialog is not touched after the
		// screen is gone.
		if (((Activity)context).isDestroyed()) return;
		if (progressDialog.isIndeterminate()) {
			progressDialog.setIndeterminate(false);
		}

		// A value equal to the current bar value is dropped whole, so any phase title sent with it
		// is not applied either.
		if (progressDialog.getProgress() == progress[0])
			return;

		super.onProgressUpdate(progress);

		// Negative codes come from ProgressHttpTransportSE: -10 before the request, -5 when
		// parsing the response starts, -1 after the call returns. Each sets a title and makes the
		// bar indeterminate.
		if (progress[0] == -10) {
			progressDialog.setTitle(context.getString(R.string.elaborazione_server_in_corso));
			progressDialog.setIndeterminate(true);
		}
		if (progress[0] == -5) {
			progressDialog.setTitle(context.getString(R.string.download_dati_dal_server));
			progressDialog.setIndeterminate(true);
		}
		if (progress[0] == -1) {
			progressDialog.setTitle(context.getString(R.string.scrittura_dati));
			progressDialog.setIndeterminate(true);
		}

		// The percent text is turned back on from the first positive value.
		if (progress[0] > 0) {
			progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
		}

		// The second value picks the title: 1 files, 2 maps, 3 icons, 4 preparing data, 5 writing
		// data, 7 signatures. Other codes leave the title unchanged.
		if (progress.length > 1) {
			if (progress[1] == 1) {
				progressDialog.setTitle(context.getString(R.string.download_files));
			}
		}
		if (progress.length > 1) {
			if (progress[1] == 2) {
				progressDialog.setTitle(context.getString(R.string.download_mappe));
			}
		}
		if (progress.length > 1) {
			if (progress[1] == 3) {
				progressDialog.setTitle(context.getString(R.string.download_icone));
			}
		}
		if (progress.length > 1) {
			if (progress[1] == 4) {
				progressDialog.setTitle(context.getString(R.string.preperazione_dati));
			}
		}
		if (progress.length > 1) {
			if (progress[1] == 5) {
				progressDialog.setTitle(context.getString(R.string.scrittura_dati));
			}
		}
		if (progress.length > 1) {
			if (progress[1] == 7) {
				progressDialog.setTitle(context.getString(R.string.download_firme));
			}
		}

		progressDialog.setProgress(progress[0]);
	}

	@Override
	public void onPostExecute(String output) {

		// The dialog is cancelled only while the activity is alive. Every branch below still runs
		// either way.
		if(!((Activity) context).isDestroyed())
			progressDialog.cancel();

		// The format after the first ':' is a ';'-separated list of "table|element|value".
		// "Attivita|idProdotto|12" becomes "Tabella: Attivita --> Elemento: idProdotto, valore:
		// 12".
		if (output.startsWith("Errore di sincronizzazione|vincoli:")) {

			String s[] = output.split(":")[1].split(";");

			String msg1 = "Attenzione, alcuni dati che sono in fase di upload sul server sono stati cancellati dalla versione desktop di gol, \u00e8 necessario eliminarli anche dal dispositivo:\n";

			if (s.length > 0)
				for (int i = 0; i < s.length; i++) {
					msg1 += "Tabella: " + s[i].split("\\|")[0] + " --> Elemento: " + s[i].split("\\|")[1]
							+ ", valore: " + s[i].split("\\|")[2] +
							"\n";
				}

			Resources res = context.getResources();
			Utility.mostraDialog(res.getString(R.string.attenzione), msg1, context, res.getString(R.string.ok));

		} else if (output.startsWith("errRappRigheDaUtilizzare")){

			// Lists the customers of unsynced local reports for the current company whose rows
			// need richiediUtilizzo handled, matching the check that produced the code.
			String selectClienti = "select distinct " +
					"Anagrafica.RagioneSociale as cliente " +
					"from RapportiniDettaglio " +
					"inner join Rapportini " +
					"on RapportiniDettaglio.idRapportino=Rapportini.idRapportino " +
					"left join Anagrafica " +
					"ON Rapportini.idAnagrafica=Anagrafica.idAnagrafica " +
					"where Rapportini.idRapportino<0 " +
					"and Rapportini.daSincronizzare=1 " +
					"and richiediUtilizzo is not null " +
					"and richiediUtilizzo = 1 " +
					"and Rapportini.idDitta=" + Sessione.getIdDitta();

			DatabaseHandler db = new DatabaseHandler(context);
			ArrayList<ContentValues> cv = db.eseguiQuery(selectClienti);
			db.close();

			String clientiDaSegnalare = "";
			// Names are joined as "- A,\n- B". A null result shows the heading with no names.
			for (int i = 0; cv != null && i < cv.size(); i++) {
				String cliente = cv.get(i).getAsString("cliente");

				if (clientiDaSegnalare.length() == 0)
					clientiDaSegnalare = "- " + cliente;
				else
					clientiDaSegnalare += ",\n" + "- " +cliente;
			}

			Utility.mostraDialog(context.getResources().getString(R.string.attenzione),
					context.getResources().getString(R.string.alert_dett_rapp_cli_da_gestire) + ":\n" + clientiDaSegnalare,
					context,
					"OK");

		} else {

			// Shows the text after the first '|': the failing table name and the stack trace, up
			// to any further '|'.
			if (output.startsWith("err_sincro")) {
				Resources res = context.getResources();
				Utility.mostraDialog(res.getString(R.string.errore_app),
						output.split("\\|")[1],
						context,
						"OK");					
			} else{
				// Result handling continues only when the server confirmed this session, the user
				// is not logged in, or the result is a server sync error. Otherwise the user is
				// asked to run the integrity check.
				if (Utility.verificaEsitoSincronizzazione(codiceUnivocoSessione, context) || Sessione.getidContatto() <= 0 || output.startsWith("Errore di sincronizzazione|")) {

					((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
					((GOLActivity) context).ricaricaMenu();

					//rifaccio il controllo tipo utenza
					Utility.aggiornaTipoUtenza(context);

					boolean isReSincro = false;

					String risposta = output;

					if (output == null)
						Toast.makeText(context, "non trovato", Toast.LENGTH_LONG).show();
					else if (!output.equals("OK")) {

						// Every '|' becomes a line break before the text is shown.
						risposta = output.replaceAll("\\|", System.getProperty("line.separator"));

						try {
							if (risposta.contains("$V$")) {
								// "msg$V$[…]" leaves "msg" in risposta and passes "[…]" on. Any
								// non-blank description replaces the whole message. A parse
								// failure keeps the original text through the empty catch.
								String vincoli = risposta.substring(risposta.indexOf("$V$") + "$V$".length());
								risposta = risposta.replace(vincoli, "").replace("$V$", "");

								String dettagli = _creaTestoDettaglioVincoli(vincoli);

								if (!dettagli.trim().equals(""))
									risposta = "Errore di sincronizzazione" + "\n" + dettagli;
							}
						} catch (Exception ex) {
						}

						// The first "(CODICE 001)" starts a silent retry. On the retry task the
						// same code is shown instead.
						if (risposta.contains("(CODICE 001)")) {
							if (isPostDeadLock())
								Utility.mostraDialog("", risposta, context, "OK");
							else
								isReSincro = true;
						} else
							Utility.mostraDialog("", risposta, context, "OK");
					} else {

						// Saves the last-sync stamp only on "OK". A failed run therefore sends the
						// previous stamp again next time. The first successful run, found by the
						// default stamp, also records dataUltimoReset.
						SharedPreferences prefs = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						if (prefs.getString("dataUltimaSinc", "19000101000000").equals("19000101000000"))
							editor.putString("dataUltimoReset", Utility.dataOraToNumber(Calendar.getInstance()) + "");
						editor.putString("dataUltimaSinc", Utility.dataOraToNumber(Calendar.getInstance()) + "");
						editor.apply();

						// Cleans files at most once per calendar week. Last week 10 and now week
						// 11 of the same year cleans. Last week 52 and now week 1 of the next year
						// cleans because the year grew. The default stamp forces the first
						// cleanup.
						if (Utility.verificaPermessoEliminazioneCompletaFiles(context)) {
							Calendar adesso = Calendar.getInstance();
							// preparo la data dell'ultima pulizia dei files, di default forzo al 1900 per indicare prima pulizia
							Calendar ultimaPulizia = Utility.numberToDataCalendar(Long.parseLong(prefs.getString("dataUltimaPuliziaFile", "19000101000000")));
							if (adesso.get(Calendar.YEAR) > ultimaPulizia.get(Calendar.YEAR) || adesso.get(Calendar.WEEK_OF_YEAR) > ultimaPulizia.get(Calendar.WEEK_OF_YEAR)) {
								Utility.eliminaFiles(-1, context, true);
								editor.putString("dataUltimaPuliziaFile", Utility.dataOraToNumber(adesso) + "");
								editor.apply();
							}
						}

					}

					// The retry copies both partial-update ids and sets postDeadLock, so it
					// repeats the same kind of run just once.
					if (isReSincro) {
						Log.i("DEADLOCK", "Secondo tentativo per deadlock sul server");

						Sincronizzatore s;

						s = new Sincronizzatore(context);

						s.setIdSoggettoAttivitaMappa(idSoggettoAttivitaMappa);
						s.setIdAttivitaAggiornamentoRapportini(idAttivitaAggiornamentoRapportini);
						s.setPostDeadLock(true);
						s.execute();
					} else {
						// The screen is refreshed according to the calling activity. Any non-zero
						// idSoggettoAttivitaMappa casts the context to AttivitaActivity once the
						// menu and report screens have been ruled out.
						if (context instanceof MenuActivity){
							((MenuActivity) context).visualizzaNotifiche();
							((MenuActivity) context).controllaLicenza();
						}
						else if (context instanceof RapportiniActivity){
							((RapportiniActivity) context).popolaListView();
						}
						else if (idSoggettoAttivitaMappa != 0){
							((AttivitaActivity) context).popolaListView();
						}
						else if (context instanceof AttivitaActivity){
							((AttivitaActivity) context).popolaListView();
						}
						else if (context instanceof ProduzioneActivity){
							((ProduzioneActivity) context).popolaListView(false);
						}
						else if (context instanceof ListaAssenzeActivity){
							((ListaAssenzeActivity) context).caricaLista();
						}
						else {
							Intent mainActivity;
							// Screens not listed above go back to the menu after a successful run.
							if (risposta != null && risposta.equals("OK")){
								//non contemplati
								mainActivity = new Intent(context, MenuActivity.class);
								context.startActivity(mainActivity);
							}

							if (context instanceof SettingsActivity && risposta.equals("OK")) {
								try {
									SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
									DatabaseHandler db = new DatabaseHandler(context);
									// Finds the contact whose username and password match the
									// stored ones, doubling single quotes inside the literals, and
									// records it as the last logged-in contact.
									ContentValues cv = db.getRecord("select idContatto from Contatti where Username = '"+sharedPref.getString("mail", "").replace("'", "''")+"' and Password = '"+sharedPref.getString("password", "").replace("'", "''")+"'");
									if(cv != null) {
										Sessione.salvaUltimoContattoLoggatoSharedPreferences(context.getSharedPreferences("GOL_SESSIONE", Context.MODE_PRIVATE), cv.getAsInteger("idContatto"));
										Sessione.setUltimoContattoLoggato(cv.getAsInteger("idContatto"));
									}
									db.close();
								} catch (Exception ex) {}
							}

							if (context instanceof LoginActivity && risposta.equals("OK")) {
								((LoginActivity) context).operazioniPostSincro();
							}
						}
					}
				} else {					
					String msg = "";
					// A timeout adds a detail line. Choosing yes runs the integrity check for this
					// run's session code.
					if (output.equals(context.getString(R.string.errore_timeout_sincronizzazione)))
						msg = "\n\nDETT. ERRORE: TIMEOUT";

					Utility.mostraConfermaDialog(context,
							context.getString(R.string.attenzione),
							context.getString(R.string.errore_sincro_univoca) + msg,
							context.getString(R.string.si),
							context.getString(R.string.no),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Utility.VerificaIntegritaSincronizzazione(codiceUnivocoSessione, context);
								break;
							}
						}
					});
				}
			}
		}
	}

    /**
     * Wraps a name in double quotes and doubles any inner quote, so ab"c becomes "ab""c" and can
     * be placed into SQL as an identifier.
     */
    private static String _identificatoreSql(String nome) {
        return "\"" + nome.replace("\"", "\"\"") + "\"";
    }

    /**
     * Runs a parameterized query and returns the first row, or null when the result is null or
     * empty.
     */
    private static ContentValues _primoRecord(DatabaseHandler db, String sql, String[] parametri) throws Exception {
        ArrayList<ContentValues> risultato = db.eseguiQuery(sql, parametri);
        return (risultato != null && !risultato.isEmpty()) ? risultato.get(0) : null;
    }

    /**
     * Each object must carry TABELLA, COLONNA_TABELLA, TABELLA_CHIAVE, COLONNA_CHIAVE and
     * CHIAVE_VIOLATA. A missing one throws at toString, and the caller keeps the original message.
     * For each violation it describes the referenced record, then every local row in TABELLA whose
     * column equals the violated key.
     */
    private String _creaTestoDettaglioVincoli(String vincoli) throws Exception {
        JsonReader reader;
        reader = new JsonReader(new StringReader(vincoli));
        reader.beginArray();
        ArrayList<HashMap<String, String>> righe = new ArrayList<HashMap<String, String>>();
        while (reader.hasNext()) {
            reader.beginObject();
            HashMap<String, String> o = new HashMap<String, String>();
            while (reader.hasNext()) {
                String key = reader.nextName();
                String valore = reader.nextString();
                o.put(key, valore);
            }
            reader.endObject();
            righe.add(o);
        }
        reader.endArray();
        DatabaseHandler db = new DatabaseHandler(context);
        String testo = "";
        for (int i = 0; i < righe.size(); i++) {
            HashMap<String, String> record = righe.get(i);
            String tabella = record.get("TABELLA").toString();
            String colonna = record.get("COLONNA_TABELLA").toString();
            String tabellaChiave = record.get("TABELLA_CHIAVE").toString();
            record.get("COLONNA_CHIAVE").toString();
            String idRecordKey = record.get("CHIAVE_VIOLATA").toString();
            String messaggio = "";
            // For five known key tables, a sentence names the referenced local record using its
            // code or description. Any other table leaves messaggio empty.
            if (tabellaChiave.equalsIgnoreCase("Prodotti")) {
                ContentValues prodottoScorta = _primoRecord(db, "Select * from Prodotti where idProdotto=?", new String[]{idRecordKey});
                if (prodottoScorta != null) {
                    String descrizione = prodottoScorta.getAsString("CodiceProdotto") + " (" + prodottoScorta.getAsString("Prodotto") + ")";
                    messaggio = " Articolo eliminato: '" + descrizione + "'.";
                }
            }
            if (tabellaChiave.equalsIgnoreCase("Attivita")) {
                ContentValues recordEliminato = _primoRecord(db, "Select * from Attivita where idAttivita=?", new String[]{idRecordKey});
                if (recordEliminato != null) {
                    String descrizione = recordEliminato.getAsString("codTicket");
                    messaggio = " Codice attività eliminata: '" + descrizione + "'.";
                }
            }
            if (tabellaChiave.equalsIgnoreCase("OrdiniPreventivi")) {
                ContentValues recordEliminato = _primoRecord(db, "Select * from OrdiniPreventivi where idOrdinePreventivo=?", new String[]{idRecordKey});
                if (recordEliminato != null) {
                    String descrizione = recordEliminato.getAsString("OrdinePreventivo");
                    messaggio = " Ordine eliminato: '" + descrizione + "'.";
                }
            }
            if (tabellaChiave.equalsIgnoreCase("OrdiniPreventiviDettaglio")) {
                ContentValues recordEliminato = _primoRecord(db, "Select * from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio=?", new String[]{idRecordKey});
                if (recordEliminato != null) {
                    String descrizione = recordEliminato.getAsString("Titolo");
                    messaggio = " Dettaglio ordine eliminato: '" + descrizione + "'.";
                }
            }
            if (tabellaChiave.equalsIgnoreCase("Anagrafica")) {
                ContentValues recordEliminato = _primoRecord(db, "Select * from Anagrafica where idAnagrafica=?", new String[]{idRecordKey});
                if (recordEliminato != null) {
                    String descrizione = recordEliminato.getAsString("RagioneSociale");
                    messaggio = " Anagrafica eliminata: '" + descrizione + "'.";
                }
            }
            AbstractTable tabellaDettaglio = AbstractTable.getIstanzaTabella(tabella);
            // The table and column names come from the server and are quoted as identifiers. The
            // key value is bound as a parameter.
            ArrayList<ContentValues> query = db.eseguiQuery("Select * from " + _identificatoreSql(tabella) + " where " + _identificatoreSql(colonna) + "=?", new String[]{idRecordKey});
            for (int y = 0; y < query.size(); y++) {
                boolean alert = false;
                // Reports, report rows and activities get a sentence with date, customer and
                // description, cut to 200 characters plus "...". Rows of other tables fall to the
                // generic sentence, and so do these when the join finds nothing.
                if (tabella.equalsIgnoreCase("RapportiniDettaglio")) {
                    String sql = "Select * from Rapportini inner join RapportiniDettaglio on Rapportini.idRapportino=RapportiniDettaglio.idRapportino left join Anagrafica on Rapportini.idAnagrafica=Anagrafica.idAnagrafica where idRapportinoDettaglio = " + query.get(y).getAsInteger("idRapportinoDettaglio");
                    ContentValues valori = db.getRecord(sql);
                    if (valori != null) {
                        alert = true;
                        String dettaglioRapp = valori.getAsString("Titolo") + " " + valori.getAsString("Dettaglio");
                        if (dettaglioRapp.length() > 200)
                            dettaglioRapp = dettaglioRapp.substring(0, 200) + "...";
                        if (!messaggio.equals(""))
                            testo += "\n- La riga con descrizione '" + dettaglioRapp + "' del rapportino del " + Utility.numberToData(valori.getAsLong("DataRapportino")) + ", cliente " + valori.getAsString("RagioneSociale") + " contiene un riferimento che è stato eliminato dal server." + messaggio;
                        else
                            testo += "\n- La riga con descrizione '" + dettaglioRapp + "' del rapportino del " + Utility.numberToData(valori.getAsLong("DataRapportino")) + ", cliente " + valori.getAsString("RagioneSociale") + " contiene il riferimento alla tabella " + tabellaChiave + " che è stato eliminato dal server.";
                    }
                }
                if (tabella.equalsIgnoreCase("Attivita")) {
                    String sql = "Select * from Attivita left join Anagrafica on Attivita.idAnagrafica = Anagrafica.idAnagrafica where idAttivita=" + query.get(y).getAsInteger("idAttivita");
                    ContentValues valori = db.getRecord(sql);
                    if (valori != null) {
                        alert = true;
                        String dettaglioRapp = valori.getAsString("Descrizione");
                        String codTicket = valori.getAsString("codTicket");
                        if (dettaglioRapp.length() > 200)
                            dettaglioRapp = dettaglioRapp.substring(0, 200) + "...";
                        if (!messaggio.equals(""))
                            testo += "\n- L'attività " + codTicket + " del cliente " + valori.getAsString("RagioneSociale") + ",[" + dettaglioRapp + "] contiene un riferimento che è stato eliminato dal server." + messaggio;
                        else
                            testo += "\n- L'attività " + codTicket + " del cliente " + valori.getAsString("RagioneSociale") + ",[" + dettaglioRapp + "] contiene il riferimento alla tabella " + tabellaChiave + " che è stato eliminato dal server.";
                    }
                }
                if (tabella.equalsIgnoreCase("Rapportini")) {
                    String sql = "Select * from Rapportini left join Anagrafica on Rapportini.idAnagrafica=Anagrafica.idAnagrafica where idRapportino = " + query.get(y).getAsInteger("idRapportino");
                    ContentValues valori = db.getRecord(sql);
                    if (valori != null) {
                        alert = true;
                        if (!messaggio.equals(""))
                            testo += "\n- Il rapportino del " + Utility.numberToData(valori.getAsLong("DataRapportino")) + ", cliente " + valori.getAsString("RagioneSociale") + " contiene un riferimento che è stato eliminato dal server." + messaggio;
                        else
                            testo += "\n- Il rapportino del " + Utility.numberToData(valori.getAsLong("DataRapportino")) + ", cliente " + valori.getAsString("RagioneSociale") + " contiene il riferimento alla tabella " + tabellaChiave + " che è stato eliminato dal server.";
                    }
                }
                // Generic message when no specific description was built for this record
                if (!alert)
                    testo += "\n- La tabella con problemi è " + tabella + ". Il record con problemi è quello con chiave id " + (tabellaDettaglio != null ? query.get(y).getAsString(tabellaDettaglio.getChiavi().get(0)) : "") + ". L'elemento che è stato eliminato sul server è quello con id " + idRecordKey + " della tabella " + tabellaChiave + "." + messaggio;
            }
        }
        db.close();
        return testo;
    }

    /**
     * Downloads one subject file from DownloadAllegati.aspx with tipo=FileSoggetti. On any failure
     * the partial file is deleted, so the next run sees it as missing and tries again.
     */
    private void scaricaAllegatoSoggetto(String file, File fileLoc, ContentValues f) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            String u = URLEncoder.encode(sharedPref.getString("mail", ""), "UTF-8");
            String p = URLEncoder.encode(sharedPref.getString("password", ""), "UTF-8");

            URL url;
            url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=FileSoggetti&idFile=" + f.getAsInteger("idFile") + "&f=" + URLEncoder.encode(f.getAsString("nomeFile"), "UTF-8") + "&idDitta=" + Sessione.getIdDitta() + "&idSoggetto=" + f.getAsInteger("idSoggetto"));
            fileLoc.createNewFile();
            try (FileOutputStream output = new FileOutputStream(fileLoc);
                 InputStream inpStream = url.openStream()) {
                Utility.copyStream(inpStream, output);
            }
        } catch (Exception e) {
            fileLoc.delete();
            System.out.println("" + e);
        }
    }

    /**
     * Downloads one test-report signature with tipo=AssModelliDatiUlterioriAttivita. A failed
     * download is deleted so it can be fetched again.
     */
    private void scaricaFirmeTestReport(String file, File fileLoc) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            String u = URLEncoder.encode(sharedPref.getString("mail", ""), "UTF-8");
            String p = URLEncoder.encode(sharedPref.getString("password", ""), "UTF-8");

            URL url;
            url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=AssModelliDatiUlterioriAttivita&nomeFirma=" + file + "&idDitta=" + Sessione.getIdDitta());
            fileLoc.createNewFile();
            try (FileOutputStream output = new FileOutputStream(fileLoc);
                 InputStream inpStream = url.openStream()) {
                Utility.copyStream(inpStream, output);
            }
        } catch (Exception e) {
            fileLoc.delete();
            System.out.println("" + e);
        }
    }

    /**
     * Asks once for the list of maps changed since the given stamp. It returns the server text
     * only when it starts with "MAPPEDASCARICARE", and "ERR" otherwise or on any failure.
     */
    private String controllaMappeDaAggiornare(String dataUltimaSinc) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = URLEncoder.encode(sharedPref.getString("mail", ""), "UTF-8");
            String p = URLEncoder.encode(sharedPref.getString("password", ""), "UTF-8");

            String stringa = Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=mappaCheckAll&dataUltimaSinc=" + dataUltimaSinc);
            if (stringa.startsWith("MAPPEDASCARICARE"))
                return stringa;
            else
                return "ERR";
        } catch (Exception e) {
            System.out.println("" + e);
            return "ERR";
        }
    }

    /**
     * Same as the map check for product icons, with tipo=iconaCheckAll and the "ICONEDASCARICARE"
     * prefix.
     */
    private String controllaIconeDaAggiornare(String dataUltimaSinc) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = URLEncoder.encode(sharedPref.getString("mail", ""), "UTF-8");
            String p = URLEncoder.encode(sharedPref.getString("password", ""), "UTF-8");

            String stringa = Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=iconaCheckAll&dataUltimaSinc=" + dataUltimaSinc);
            if (stringa.startsWith("ICONEDASCARICARE"))
                return stringa;
            else
                return "ERR";
        } catch (Exception e) {
            System.out.println("" + e);
            return "ERR";
        }
    }

    /**
     * Same as the icon check for planner icons, with tipo=iconaPlanner.
     */
    private String controllaIconePlannerDaAggiornare(String dataUltimaSinc) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = URLEncoder.encode(sharedPref.getString("mail", ""), "UTF-8");
            String p = URLEncoder.encode(sharedPref.getString("password", ""), "UTF-8");

            String stringa = Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=iconaPlanner&dataUltimaSinc=" + dataUltimaSinc);
            if (stringa.startsWith("ICONEDASCARICARE"))
                return stringa;
            else
                return "ERR";
        } catch (Exception e) {
            System.out.println("" + e);
            return "ERR";
        }
    }

    /**
     * With saltaControllo false, it first asks "mappaCheck" and downloads only when the answer is
     * "SI". Any existing file is deleted before the copy. Failures are only printed.
     */
    private void scaricaMappa(String nomeMappa, File fileLoc, String dataUltimaSinc, boolean saltaControllo) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = URLEncoder.encode(sharedPref.getString("mail", ""), "UTF-8");
            String p = URLEncoder.encode(sharedPref.getString("password", ""), "UTF-8");

            String stringa = (saltaControllo ? "SI" : Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=mappaCheck&nomeMappa=" + nomeMappa + "&dataUltimaSinc=" + dataUltimaSinc));
            if (stringa.equals("SI")) {
                URL url;
                url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=Mappe&nomeMappa=" + nomeMappa + "&dataUltimaSinc=" + dataUltimaSinc);

                if (fileLoc.exists())
                    fileLoc.delete();
                fileLoc.createNewFile();
                try (FileOutputStream output = new FileOutputStream(fileLoc);
                     InputStream inpStream = url.openStream()) {
                    Utility.copyStream(inpStream, output);
                }
            }
        } catch (Exception e) {
            System.out.println("" + e);
        }
    }

    /**
     * The same check-then-download flow for a product icon, with the icon name URL-encoded in both
     * requests.
     */
    private void scaricaIcona(String icona, File fileLoc, String dataUltimaSinc, boolean saltaControllo) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = URLEncoder.encode(sharedPref.getString("mail", ""), "UTF-8");
            String p = URLEncoder.encode(sharedPref.getString("password", ""), "UTF-8");

            String stringa = (saltaControllo ? "SI" : Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=iconaCheck&icona=" + URLEncoder.encode(icona, "utf-8") + "&dataUltimaSinc=" + dataUltimaSinc));
            if (stringa.equals("SI")) {
                URL url;
                url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=Icone&icona=" + URLEncoder.encode(icona, "utf-8") + "&dataUltimaSinc=" + dataUltimaSinc);

                if (fileLoc.exists())
                    fileLoc.delete();
                fileLoc.createNewFile();
                try (FileOutputStream output = new FileOutputStream(fileLoc);
                     InputStream inpStream = url.openStream()) {
                    Utility.copyStream(inpStream, output);
                }
            }
        } catch (Exception e) {
            System.out.println("" + e);
        }
    }

    /**
     * The same check-then-download flow for a planner icon, using the iconaPlannerCheck and
     * IconePlanner types.
     */
    private void scaricaIconaPlanner(String icona, File fileLoc, String dataUltimaSinc, boolean saltaControllo) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
            if (URLtxt.equals(""))
                URLtxt = Utility.getURL(sharedPref);
            String u = URLEncoder.encode(sharedPref.getString("mail", ""), "UTF-8");
            String p = URLEncoder.encode(sharedPref.getString("password", ""), "UTF-8");

            String stringa = (saltaControllo ? "SI" : Utility.getStringaDaPaginaWeb(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=iconaPlannerCheck&icona=" + URLEncoder.encode(icona, "utf-8") + "&dataUltimaSinc=" + dataUltimaSinc));
            if (stringa.equals("SI")) {
                URL url;
                url = new URL(URLtxt + File.separator + "DownloadAllegati.aspx?u=" + u + "&p=" + p + "&tipo=IconePlanner&icona=" + URLEncoder.encode(icona, "utf-8") + "&dataUltimaSinc=" + dataUltimaSinc);

                if (fileLoc.exists())
                    fileLoc.delete();
                fileLoc.createNewFile();
                try (FileOutputStream output = new FileOutputStream(fileLoc);
                     InputStream inpStream = url.openStream()) {
                    Utility.copyStream(inpStream, output);
                }
            }
        } catch (Exception e) {
            System.out.println("" + e);
        }
    }


    /**
     * Parsing dei dati json ricevuti dal server
     *
     * @param sData dati json
     * @throws JSONException
     */
    private void aggiornaTabelle(JSONObject sData, DatabaseHandler dbHelper, String sincroUltima) throws JSONException {

        //SE non è prevista da un update di rapportini o attivita map si fa una sincro completa
        if ((idAttivitaAggiornamentoRapportini != 0) || (idSoggettoAttivitaMappa != 0)) {

            //se è previsto solo l'aggiornamento dei rapportini NON aggiorno tutte le tabelle
            if (idAttivitaAggiornamentoRapportini != 0) {
                // Reports are written before their rows, and only these two tables in this mode.
                Rapportini r = new Rapportini();
                inserisciDati(sData.getJSONArray(r.getNomeTabella()), dbHelper, r, sincroUltima);

                RapportiniDettaglio rd = new RapportiniDettaglio();
                inserisciDati(sData.getJSONArray(rd.getNomeTabella()), dbHelper, rd, sincroUltima);
            }

            //se è previsto l'aggiornamento dell'attivita aggiorno solo la tabella Attivita
            if (idSoggettoAttivitaMappa != 0) {
                Attivita att = new Attivita();
                inserisciDati(sData.getJSONArray(att.getNomeTabella()), dbHelper, att, sincroUltima);
            }
        } else {

            Anagrafica ana = new Anagrafica();
            Attivita att = new Attivita();
            Contatti cont = new Contatti();
            Ditte ditte = new Ditte();
            DocumentiTestata doctest = new DocumentiTestata();
            OrdiniPreventivi opt = new OrdiniPreventivi();
            OrdiniPreventiviDettaglio opdt = new OrdiniPreventiviDettaglio();
            Partitari pt = new Partitari();
            Rapportini rap = new Rapportini();
            RapportiniDettaglio rapdet = new RapportiniDettaglio();
            SediOperative so = new SediOperative();
            TipologiaSpese ts = new TipologiaSpese();
            UnitaMisura um = new UnitaMisura();
            AssDittaAnagrafica adt = new AssDittaAnagrafica();
            Gruppi g = new Gruppi();
            AssociazioneContattiADitte asca = new AssociazioneContattiADitte();
            AssociazioneGruppoOperatore asgo = new AssociazioneGruppoOperatore();
            ProfiloUtenze pu = new ProfiloUtenze();
            PrioritaAttivita pa = new PrioritaAttivita();
            Comuni comuni = new Comuni();
            MetodiPagamento mp = new MetodiPagamento();
            Province province = new Province();
            Prodotti prodotti = new Prodotti();
            TipologiaNote tipoNote = new TipologiaNote();
            NoteClienti noteCliente = new NoteClienti();
            AllegatiNote note = new AllegatiNote();
            AssociazioneProfiliTipoNota tipologiaNota = new AssociazioneProfiliTipoNota();
            ScadenziarioSoggetti scadSogg = new ScadenziarioSoggetti();
            ModelloScadenze modScadenze = new ModelloScadenze();
            ScadenzeModello scadMod = new ScadenzeModello();
            CategoriaModello catMod = new CategoriaModello();
            Scadenziario scadz = new Scadenziario();
            FileAttivita files = new FileAttivita();
            FileSoggetti filesSoggetti = new FileSoggetti();
            Depositi depositi = new Depositi();
            GruppiDettagli gd = new GruppiDettagli();
            CategoriaProdotti cp = new CategoriaProdotti();
            SottocategoriaProdotti sp = new SottocategoriaProdotti();
            CampiAggiuntivi c = new CampiAggiuntivi();
            ScadenziarioDocumenti sd = new ScadenziarioDocumenti();
            DatiUlterioriAttivita du = new DatiUlterioriAttivita();
            TipoProdotto tipo = new TipoProdotto();
            ListinoTestata lt = new ListinoTestata();
            ListinoCorpo lc = new ListinoCorpo();
            Veicoli veicoli = new Veicoli();
            VeicoliContatti veicoli_c = new VeicoliContatti();
            Distanze dist = new Distanze();
            AssProdottoFornitore ass_prodfor = new AssProdottoFornitore();
            AssContattiCostiClassificazioneOre assCare = new AssContattiCostiClassificazioneOre();
            ClassificazioneOre cla = new ClassificazioneOre();
            Planner pl = new Planner();
            OrariStandard os = new OrariStandard();
            MotivazioniAssenza ma = new MotivazioniAssenza();
            GruppiPlanner gp = new GruppiPlanner();
            GruppiPlannerDettaglio gpd = new GruppiPlannerDettaglio();
            Attrezzature atrt = new Attrezzature();
            AssDistintaBase dis = new AssDistintaBase();
            CampiCreazioneNomeSoggetto ccnm = new CampiCreazioneNomeSoggetto();
            OreViaggi ov = new OreViaggi();
            AssAnagraficaTipo asanti = new AssAnagraficaTipo();
            Notifiche notifiche = new Notifiche();
            NotificheContatti notifichecontatti = new NotificheContatti();
            ModelliDatiUlterioriDettaglio modelliDatiUlterioriDettaglio = new ModelliDatiUlterioriDettaglio();
            ModelliDatiUlteriori modelliDatiUlteriori = new ModelliDatiUlteriori();
            Ditta_ParametriOrario dpo = new Ditta_ParametriOrario();
            StartStop startStop = new StartStop();
            VistaRigheDettaglioSoggetti vistaRigheDettaglioSoggetti = new VistaRigheDettaglioSoggetti();
            NoteAttivita noteAttivita = new NoteAttivita();
            VarchiAccesso varchiAccesso = new VarchiAccesso();
            VarchiAccesso_Contatti varchiAccesso_Contatti =  new VarchiAccesso_Contatti();
            AssMatricolaProdotto assMatricolaProdotto = new AssMatricolaProdotto();
            Parametri parametri = new Parametri();
            ValoriInterventi valoriInterventi = new ValoriInterventi();
            AssParametroAttrezzEVeicoli assParametroAttrezzEVeicoli = new AssParametroAttrezzEVeicoli();
            AssScadenzaAssParametriVeicoloAttrezzatura assScadenzaAssParametriVeicoloAttrezzatura = new AssScadenzaAssParametriVeicoloAttrezzatura();
            AssApprovigionamentoOrdiniPrevDett assApprovigionamentoOrdiniPrevDett = new AssApprovigionamentoOrdiniPrevDett();
            MagazzinoArticoli magazzinoArticoli = new MagazzinoArticoli();
            StartStopViaggi startStopViaggi = new StartStopViaggi();
            DocumentiRighe righe = new DocumentiRighe();
            AssRigheCommesseDocumenti assRigheCommesseDocumenti = new AssRigheCommesseDocumenti();
            AssDistintaBaseOrdiniPrevDett assDistintaBaseOrdiniPrevDett = new AssDistintaBaseOrdiniPrevDett();
            RichiestaMateriale richiestaMateriale = new RichiestaMateriale();
            RichiestaMaterialeDettaglio richiestaMaterialeDettaglio = new RichiestaMaterialeDettaglio();
            StatoRichiestaMateriale statoRichiestaMateriale = new StatoRichiestaMateriale();
            StatoRichiestaMaterialeDesc statoRichiestaMaterialeDesc = new StatoRichiestaMaterialeDesc();
            AttivitaSezioniVisibili attivitaSezioniVisibili = new AttivitaSezioniVisibili();
            OrariTestate oraTestate = new OrariTestate();
            OrariRighe oraRighe = new OrariRighe();
            OrariTestate_Contatti orariTestateContatti = new OrariTestate_Contatti();
            AssModelliDatiUlterioriAttivita assModelliDatiUlterioriAttivita = new AssModelliDatiUlterioriAttivita();
            FileRimborsiRapportini fileRimborsiRapportini = new FileRimborsiRapportini();
            RegoleOrarieServiziTestate regoleOrTest = new RegoleOrarieServiziTestate();
            RegoleOrarieServiziRighe regoleOrRig = new RegoleOrarieServiziRighe();
            SezioniOpzionali sezopnal = new SezioniOpzionali();
            Log_Sincro logsincro = new Log_Sincro();
            AttivitaMaterialeEvadibilita ameva = new AttivitaMaterialeEvadibilita();
            AssProdottoRicambi arcambi = new AssProdottoRicambi();
            ListaFGAS fgas = new ListaFGAS();
            CentriDiCosto cdc = new CentriDiCosto();
            AttivitaProduzione an_atproduzione = new AttivitaProduzione();
            OrdiniProduzione ordprod = new OrdiniProduzione();
            OrdiniProduzioneDettaglio ordprdett = new OrdiniProduzioneDettaglio();
            StatoProduzione sap = new StatoProduzione();
            ProduzioneMacchine pmacchine = new ProduzioneMacchine();
            ProduzioneReparti preparti = new ProduzioneReparti();
            Lavorazioni lavo = new Lavorazioni();
            FileProduzioneProgettiAttivita fppa = new FileProduzioneProgettiAttivita();
            FileProgettiDistintaAttivita fpda = new FileProgettiDistintaAttivita();
            AssDistintaAttivitaMateriali asma = new AssDistintaAttivitaMateriali();
            AssDistintaAttivitaUtensili asdaut = new AssDistintaAttivitaUtensili();
            AssSoggettoAcquisto asac = new AssSoggettoAcquisto();
            OrdiniFornitore od = new OrdiniFornitore();
            OrdiniFornitoriDettagli dettaglioOrdiniFornitori = new OrdiniFornitoriDettagli();
            Mansioni mansioni = new Mansioni();
            AssSoggettiFornitori assSoggettiFornitori = new AssSoggettiFornitori();
            FileOrdiniFornitore fileOrdiniFornitore = new FileOrdiniFornitore();
            AssScadenziarioSoggettiMappe assScadenziarioSoggettiMappe = new AssScadenziarioSoggettiMappe();
            DistintaEquivalente distintaEquivalente = new DistintaEquivalente();
            AssScadenzaParametroCampoAgg assScadenzaParametroCampoAgg = new AssScadenzaParametroCampoAgg();
            AssContrattoScadSogg assContrattoScadSogg = new AssContrattoScadSogg();
            AssCampiAggiuntivi assCampiAggiuntivi = new AssCampiAggiuntivi();
            FileListaMateriale fileListaMateriale = new FileListaMateriale();
            AssRigaRappDeposito assRigaRappDeposito = new AssRigaRappDeposito();
            CategoriaDepositi categoriaDepositi = new CategoriaDepositi();
            AssScadenzarioSoggettiRicambi assScadenzarioSoggettiRicambi = new AssScadenzarioSoggettiRicambi();
            ListinoMansioni listinoMansioni = new ListinoMansioni();
            AttVelociDaApp attVelociDaApp = new AttVelociDaApp();
            OpDaAvvisareCambioAttivita opDaAvvisareCambioAttivita = new OpDaAvvisareCambioAttivita();
            StatoAttivita statoAttivita = new StatoAttivita();
            AssScadenzarioGruppo assScadenzarioGruppo = new AssScadenzarioGruppo();
            StatoOrdine statoOrdine = new StatoOrdine();
            Assenze assenze = new Assenze();
            AssRapportiniFornitoreSoggetti assRapportiniFornitoreSoggetti = new AssRapportiniFornitoreSoggetti();
            SoggettiRicambi soggettiRicambi = new SoggettiRicambi();
            AssContrattoPrioritaAttivita assContrattoPrioritaAttivita = new AssContrattoPrioritaAttivita();
            CodiciProdottoAlternativi codiciProdottoAlternativi = new CodiciProdottoAlternativi();


            //Inserisco nel database i dati presenti nelle diverse sezioni del JSON
            if (sData.has(fgas.getNomeTabella())) {
                // Each present section is handed to inserisciDati with the table object that
                // builds its statements.
                inserisciDati(sData.getJSONArray(fgas.getNomeTabella()), dbHelper, fgas, sincroUltima);
            }

            if (sData.has(arcambi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(arcambi.getNomeTabella()), dbHelper, arcambi, sincroUltima);
            }

            if (sData.has(ameva.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ameva.getNomeTabella()), dbHelper, ameva, sincroUltima);
            }

            // When the response has no Log_Sincro section, this run's session row is marked esito
            // 1. onPostExecute and the next onPreExecute read that mark.
            if (sData.has(logsincro.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(logsincro.getNomeTabella()), dbHelper, logsincro, sincroUltima);
            } else {
                //marco il log della sessione a esito positivo
                dbHelper.eseguiQuery("update Log_Sincro set esito = 1 where idSessioneSincro = '" + codiceUnivocoSessione + "'");
            }

            if (sData.has(sezopnal.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(sezopnal.getNomeTabella()), dbHelper, sezopnal, sincroUltima);
            }

            if (sData.has(regoleOrRig.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(regoleOrRig.getNomeTabella()), dbHelper, regoleOrRig, sincroUltima);
            }

            if (sData.has(regoleOrTest.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(regoleOrTest.getNomeTabella()), dbHelper, regoleOrTest, sincroUltima);
            }

            if (sData.has(fileRimborsiRapportini.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fileRimborsiRapportini.getNomeTabella()), dbHelper, fileRimborsiRapportini, sincroUltima);
            }

            if (sData.has(assModelliDatiUlterioriAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assModelliDatiUlterioriAttivita.getNomeTabella()), dbHelper, assModelliDatiUlterioriAttivita, sincroUltima);
            }

            if (sData.has(oraTestate.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(oraTestate.getNomeTabella()), dbHelper, oraTestate, sincroUltima);
            }

            if (sData.has(oraRighe.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(oraRighe.getNomeTabella()), dbHelper, oraRighe, sincroUltima);
            }

            if (sData.has(orariTestateContatti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(orariTestateContatti.getNomeTabella()), dbHelper, orariTestateContatti, sincroUltima);
            }

            if (sData.has(attivitaSezioniVisibili.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(attivitaSezioniVisibili.getNomeTabella()), dbHelper, attivitaSezioniVisibili, sincroUltima);
            }

            if (sData.has(statoRichiestaMaterialeDesc.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(statoRichiestaMaterialeDesc.getNomeTabella()), dbHelper, statoRichiestaMaterialeDesc, sincroUltima);
            }

            if (sData.has(statoRichiestaMateriale.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(statoRichiestaMateriale.getNomeTabella()), dbHelper, statoRichiestaMateriale, sincroUltima);
            }

            if (sData.has(richiestaMaterialeDettaglio.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(richiestaMaterialeDettaglio.getNomeTabella()), dbHelper, richiestaMaterialeDettaglio, sincroUltima);
            }

            if (sData.has(richiestaMateriale.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(richiestaMateriale.getNomeTabella()), dbHelper, richiestaMateriale, sincroUltima);
            }

            if (sData.has(assDistintaBaseOrdiniPrevDett.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assDistintaBaseOrdiniPrevDett.getNomeTabella()), dbHelper, assDistintaBaseOrdiniPrevDett, sincroUltima);
            }

            if (sData.has(assRigheCommesseDocumenti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assRigheCommesseDocumenti.getNomeTabella()), dbHelper, assRigheCommesseDocumenti, sincroUltima);
            }

            if (sData.has(righe.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(righe.getNomeTabella()), dbHelper, righe, sincroUltima);
            }

            if (sData.has(magazzinoArticoli.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(magazzinoArticoli.getNomeTabella()), dbHelper, magazzinoArticoli, sincroUltima);
            }

            if (sData.has(assApprovigionamentoOrdiniPrevDett.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assApprovigionamentoOrdiniPrevDett.getNomeTabella()), dbHelper, assApprovigionamentoOrdiniPrevDett, sincroUltima);
            }

            if (sData.has(valoriInterventi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(valoriInterventi.getNomeTabella()), dbHelper, valoriInterventi, sincroUltima);
            }

            if (sData.has(parametri.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(parametri.getNomeTabella()), dbHelper, parametri, sincroUltima);
            }

            if (sData.has(assMatricolaProdotto.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assMatricolaProdotto.getNomeTabella()), dbHelper, assMatricolaProdotto, sincroUltima);
            }

            if (sData.has(varchiAccesso_Contatti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(varchiAccesso_Contatti.getNomeTabella()), dbHelper, varchiAccesso_Contatti, sincroUltima);
            }

            if (sData.has(varchiAccesso.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(varchiAccesso.getNomeTabella()), dbHelper, varchiAccesso, sincroUltima);
            }

            if (sData.has(noteAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(noteAttivita.getNomeTabella()), dbHelper, noteAttivita, sincroUltima);
            }

            if (sData.has(vistaRigheDettaglioSoggetti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(vistaRigheDettaglioSoggetti.getNomeTabella()), dbHelper, vistaRigheDettaglioSoggetti, sincroUltima);
            }

            if (sData.has(startStop.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(startStop.getNomeTabella()), dbHelper, startStop, sincroUltima);
            }

            if (sData.has(dpo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(dpo.getNomeTabella()), dbHelper, dpo, sincroUltima);
            }

            if (sData.has(modelliDatiUlterioriDettaglio.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(modelliDatiUlterioriDettaglio.getNomeTabella()), dbHelper, modelliDatiUlterioriDettaglio, sincroUltima);
            }

            if (sData.has(modelliDatiUlteriori.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(modelliDatiUlteriori.getNomeTabella()), dbHelper, modelliDatiUlteriori, sincroUltima);
            }

            if (sData.has(notifiche.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(notifiche.getNomeTabella()), dbHelper, notifiche, sincroUltima);
            }

            if (sData.has(notifichecontatti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(notifichecontatti.getNomeTabella()), dbHelper, notifichecontatti, sincroUltima);
            }

            if (sData.has(atrt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(atrt.getNomeTabella()), dbHelper, atrt, sincroUltima);
            }

            if (sData.has(gpd.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(gpd.getNomeTabella()), dbHelper, gpd, sincroUltima);
            }

            if (sData.has(gp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(gp.getNomeTabella()), dbHelper, gp, sincroUltima);
            }

            if (sData.has(pl.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pl.getNomeTabella()), dbHelper, pl, sincroUltima);
            }

            if (sData.has(ccnm.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ccnm.getNomeTabella()), dbHelper, ccnm, sincroUltima);
            }

            if (sData.has(ma.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ma.getNomeTabella()), dbHelper, ma, sincroUltima);
            }

            if (sData.has(os.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(os.getNomeTabella()), dbHelper, os, sincroUltima);
            }

            if (sData.has(pu.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pu.getNomeTabella()), dbHelper, pu, sincroUltima);
            }

            if (sData.has(cont.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(cont.getNomeTabella()), dbHelper, cont, sincroUltima);
            }

            if (sData.has(ana.getNomeTabella())) {
                //se il tipo operatore è definito pulisco completamente la tabella prima di reinserire i dati
                if(Sessione.getTipoOperatore() != null){
                    pulisciCompletamenteTabella(dbHelper,"Anagrafica");
                }
                inserisciDati(sData.getJSONArray(ana.getNomeTabella()), dbHelper, ana, sincroUltima);
            }

            if (sData.has(att.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(att.getNomeTabella()), dbHelper, att, sincroUltima);
            }

            if (sData.has(ditte.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ditte.getNomeTabella()), dbHelper, ditte, sincroUltima);
            }

            if (sData.has(doctest.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(doctest.getNomeTabella()), dbHelper, doctest, sincroUltima);
            }

            if (sData.has(opt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(opt.getNomeTabella()), dbHelper, opt, sincroUltima);
            }

            if (sData.has(opdt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(opdt.getNomeTabella()), dbHelper, opdt, sincroUltima);
            }

            //Chiusura degli ordini preventivi segnalati come chiusi dal server
            if (sData.has("OrdiniPreventiviChiusi")) {

                // Closure flags are applied only on incremental syncs. Each id is bound as a
                // parameter, and entries without idOrdinePreventivo are skipped.
                if ((sincroUltima.compareTo("19000101000000") != 0)) {
                    JSONArray jdata = sData.getJSONArray("OrdiniPreventiviChiusi");

                    int conta = jdata.length();
                    for (int i = 0; i < conta; i++) {
                        //Carico solo i campi utili se esistono
                        if (jdata.getJSONObject(i).has("idOrdinePreventivo")) {
                            String idOP = jdata.getJSONObject(i).getString("idOrdinePreventivo").trim();
                            dbHelper.getReadableDatabase().execSQL("Update OrdiniPreventivi set chiuso=1 where idOrdinePreventivo=?", new Object[]{idOP});
                        }
                    }
                }

            }

            if (sData.has(pt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pt.getNomeTabella()), dbHelper, pt, sincroUltima);
            }

            if (sData.has(rap.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(rap.getNomeTabella()), dbHelper, rap, sincroUltima);
            }

            if (sData.has(rapdet.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(rapdet.getNomeTabella()), dbHelper, rapdet, sincroUltima);
            }

            if (sData.has(so.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(so.getNomeTabella()), dbHelper, so, sincroUltima);
            }

            if (sData.has(ts.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ts.getNomeTabella()), dbHelper, ts, sincroUltima);
            }

            if (sData.has(um.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(um.getNomeTabella()), dbHelper, um, sincroUltima);
                // With English as the session language, hour-unit codes written as "ore" in any of
                // the three casings become 'h'. Every unit description is then set to its code.
                if (Sessione.getLingua().equals("en")) {
                    dbHelper.getReadableDatabase().execSQL("Update UnitaMisura set CodiceUDM='h' where CodiceUDM='ore' or CodiceUDM='ORE' or CodiceUDM='Ore'");
                    dbHelper.getReadableDatabase().execSQL("Update UnitaMisura set DescrizioneUDM=CodiceUDM");
                }
            }

            if (sData.has(adt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(adt.getNomeTabella()), dbHelper, adt, sincroUltima);
            }

            if (sData.has(g.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(g.getNomeTabella()), dbHelper, g, sincroUltima);
            }

            if (sData.has(asca.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asca.getNomeTabella()), dbHelper, asca, sincroUltima);
            }

            if (sData.has(asgo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asgo.getNomeTabella()), dbHelper, asgo, sincroUltima);
            }

            if (sData.has(pa.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pa.getNomeTabella()), dbHelper, pa, sincroUltima);
            }

            if (sData.has(comuni.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(comuni.getNomeTabella()), dbHelper, comuni, sincroUltima);
            }

            if (sData.has(mp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(mp.getNomeTabella()), dbHelper, mp, sincroUltima);
            }

            if (sData.has(province.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(province.getNomeTabella()), dbHelper, province, sincroUltima);
            }

            if (sData.has(prodotti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(prodotti.getNomeTabella()), dbHelper, prodotti, sincroUltima);
            }

            if (sData.has(tipoNote.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(tipoNote.getNomeTabella()), dbHelper, tipoNote, sincroUltima);
            }

            //Operatori da avvisare al cambio attività
            if (sData.has(opDaAvvisareCambioAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(opDaAvvisareCambioAttivita.getNomeTabella()), dbHelper, opDaAvvisareCambioAttivita, sincroUltima);
            }

            if (sData.has(noteCliente.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(noteCliente.getNomeTabella()), dbHelper, noteCliente, sincroUltima);
            }

            if (sData.has(note.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(note.getNomeTabella()), dbHelper, note, sincroUltima);
            }

            if (sData.has(tipologiaNota.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(tipologiaNota.getNomeTabella()), dbHelper, tipologiaNota, sincroUltima);
            }

            if (sData.has(scadSogg.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(scadSogg.getNomeTabella()), dbHelper, scadSogg, sincroUltima);
            }

            if (sData.has(scadz.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(scadz.getNomeTabella()), dbHelper, scadz, sincroUltima);
            }

            if (sData.has(catMod.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(catMod.getNomeTabella()), dbHelper, catMod, sincroUltima);
            }

            if (sData.has(modScadenze.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(modScadenze.getNomeTabella()), dbHelper, modScadenze, sincroUltima);
            }

            if (sData.has(scadMod.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(scadMod.getNomeTabella()), dbHelper, scadMod, sincroUltima);
            }

            if (sData.has(files.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(files.getNomeTabella()), dbHelper, files, sincroUltima);
            }

            if (sData.has(filesSoggetti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(filesSoggetti.getNomeTabella()), dbHelper, filesSoggetti, sincroUltima);
            }

            if (sData.has(depositi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(depositi.getNomeTabella()), dbHelper, depositi, sincroUltima);
            }

            if (sData.has(gd.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(gd.getNomeTabella()), dbHelper, gd, sincroUltima);
            }

            if (sData.has(cp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(cp.getNomeTabella()), dbHelper, cp, sincroUltima);
            }

            if (sData.has(sp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(sp.getNomeTabella()), dbHelper, sp, sincroUltima);
            }

            if (sData.has(c.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(c.getNomeTabella()), dbHelper, c, sincroUltima);
            }

            if (sData.has(sd.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(sd.getNomeTabella()), dbHelper, sd, sincroUltima);
            }

            if (sData.has(du.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(du.getNomeTabella()), dbHelper, du, sincroUltima);
            }

            if (sData.has(tipo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(tipo.getNomeTabella()), dbHelper, tipo, sincroUltima);
            }

            if (sData.has(lt.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(lt.getNomeTabella()), dbHelper, lt, sincroUltima);
            }

            if (sData.has(lc.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(lc.getNomeTabella()), dbHelper, lc, sincroUltima);
            }

            if (sData.has(veicoli.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(veicoli.getNomeTabella()), dbHelper, veicoli, sincroUltima);
            }

            if (sData.has(veicoli_c.getNomeTabella())) {

                inserisciDati(sData.getJSONArray(veicoli_c.getNomeTabella()), dbHelper, veicoli_c, sincroUltima);
            }

            if (sData.has(dist.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(dist.getNomeTabella()), dbHelper, dist, sincroUltima);
            }

            if (sData.has(ass_prodfor.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ass_prodfor.getNomeTabella()), dbHelper, ass_prodfor, sincroUltima);
            }

            if (sData.has(assCare.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assCare.getNomeTabella()), dbHelper, assCare, sincroUltima);
            }

            if (sData.has(cla.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(cla.getNomeTabella()), dbHelper, cla, sincroUltima);
            }

            if (sData.has(dis.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(dis.getNomeTabella()), dbHelper, dis, sincroUltima);
            }

            if (sData.has(ov.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ov.getNomeTabella()), dbHelper, ov, sincroUltima);
            }

            if (sData.has(asanti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asanti.getNomeTabella()), dbHelper, asanti, sincroUltima);
            }

            if (sData.has(assParametroAttrezzEVeicoli.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assParametroAttrezzEVeicoli.getNomeTabella()), dbHelper, assParametroAttrezzEVeicoli, sincroUltima);
            }

            if (sData.has(assScadenzaAssParametriVeicoloAttrezzatura.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenzaAssParametriVeicoloAttrezzatura.getNomeTabella()), dbHelper, assScadenzaAssParametriVeicoloAttrezzatura, sincroUltima);
            }

            if (sData.has(startStopViaggi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(startStopViaggi.getNomeTabella()), dbHelper, startStopViaggi, sincroUltima);
            }

            if (sData.has(cdc.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(cdc.getNomeTabella()), dbHelper, cdc, sincroUltima);
            }

            if (sData.has(an_atproduzione.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(an_atproduzione.getNomeTabella()), dbHelper, an_atproduzione, sincroUltima);
            }

            if (sData.has(ordprod.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ordprod.getNomeTabella()), dbHelper, ordprod, sincroUltima);
            }

            if (sData.has(ordprdett.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(ordprdett.getNomeTabella()), dbHelper, ordprdett, sincroUltima);
            }

            if (sData.has(sap.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(sap.getNomeTabella()), dbHelper, sap, sincroUltima);
            }

            if (sData.has(pmacchine.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(pmacchine.getNomeTabella()), dbHelper, pmacchine, sincroUltima);
            }

            if (sData.has(preparti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(preparti.getNomeTabella()), dbHelper, preparti, sincroUltima);
            }

            if (sData.has(lavo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(lavo.getNomeTabella()), dbHelper, lavo, sincroUltima);
            }

            if (sData.has(fppa.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fppa.getNomeTabella()), dbHelper, fppa, sincroUltima);
            }

            if (sData.has(fpda.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fpda.getNomeTabella()), dbHelper, fpda, sincroUltima);
            }

            if (sData.has(asma.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asma.getNomeTabella()), dbHelper, asma, sincroUltima);
            }

            if (sData.has(asdaut.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asdaut.getNomeTabella()), dbHelper, asdaut, sincroUltima);
            }

            // eliminazione delle anagrafiche non più attive sul server e delle loro associazioni alle ditte
            if (sData.has("AnagraficheNonAttive")) {
                // Each inactive customer is removed together with its company associations. An
                // entry without an integer idAnagrafica is skipped.
                JSONArray jdata = sData.getJSONArray("AnagraficheNonAttive");

                int conta = jdata.length();

                for (int i = 0; i < conta; i++) {
                    JSONObject jo = jdata.getJSONObject(i);
                    try {
                        int idAnagrafica = jo.getInt("idAnagrafica");

                        dbHelper.getReadableDatabase().execSQL("delete from AssDittaAnagrafica where idAnagrafica=" + idAnagrafica);
                        dbHelper.getReadableDatabase().execSQL("delete from Anagrafica where idAnagrafica=" + idAnagrafica);

                    } catch (Exception e) {
                    }
                }
            }

            if (sData.has(asac.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(asac.getNomeTabella()), dbHelper, asac, sincroUltima);
            }
            if (sData.has(od.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(od.getNomeTabella()), dbHelper, od, sincroUltima);
            }
            if (sData.has(dettaglioOrdiniFornitori.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(dettaglioOrdiniFornitori.getNomeTabella()), dbHelper, dettaglioOrdiniFornitori, sincroUltima);
            }
            if (sData.has(mansioni.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(mansioni.getNomeTabella()), dbHelper, mansioni, sincroUltima);
            }
            if (sData.has(assSoggettiFornitori.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assSoggettiFornitori.getNomeTabella()), dbHelper, assSoggettiFornitori, sincroUltima);
            }
            if (sData.has(fileOrdiniFornitore.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fileOrdiniFornitore.getNomeTabella()), dbHelper, fileOrdiniFornitore, sincroUltima);
            }
            if (sData.has(assScadenziarioSoggettiMappe.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenziarioSoggettiMappe.getNomeTabella()), dbHelper, assScadenziarioSoggettiMappe, sincroUltima);
            }
            if (sData.has(distintaEquivalente.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(distintaEquivalente.getNomeTabella()), dbHelper, distintaEquivalente, sincroUltima);
            }

            if (sData.has(assScadenzaParametroCampoAgg.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenzaParametroCampoAgg.getNomeTabella()), dbHelper, assScadenzaParametroCampoAgg, sincroUltima);
            }

            if (sData.has(assContrattoScadSogg.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assContrattoScadSogg.getNomeTabella()), dbHelper, assContrattoScadSogg, sincroUltima);
            }

            if (sData.has(assCampiAggiuntivi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assCampiAggiuntivi.getNomeTabella()), dbHelper, assCampiAggiuntivi, sincroUltima);
            }

            if (sData.has(fileListaMateriale.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(fileListaMateriale.getNomeTabella()), dbHelper, fileListaMateriale, sincroUltima);
            }

            if (sData.has(assRigaRappDeposito.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assRigaRappDeposito.getNomeTabella()), dbHelper, assRigaRappDeposito, sincroUltima);
            }

            if (sData.has(categoriaDepositi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(categoriaDepositi.getNomeTabella()), dbHelper, categoriaDepositi, sincroUltima);
            }

            if (sData.has(assScadenzarioSoggettiRicambi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenzarioSoggettiRicambi.getNomeTabella()), dbHelper, assScadenzarioSoggettiRicambi, sincroUltima);
            }

            //Gestione nuova dei campi aggiuntivi
            if (sData.has("nuovaGestioneCampiAggiuntivi")) {

                // The key alone turns the new additional-field handling on, both in the session
                // and in "GOL_SESSIONE". Its value is never read.
                Sessione.setNuovaGestioneCampiAggiuntivi(1);

                //salvo la variabile anche nelle preferenze
                try {
                    SharedPreferences.Editor editor = context.getSharedPreferences("GOL_SESSIONE", Context.MODE_PRIVATE).edit();
                    editor.putInt("nuovaGestioneCampiAggiuntivi", 1);
                    editor.apply();

                } catch (Exception e) {
                }
            }

            // ListinoMansioni
            if (sData.has(listinoMansioni.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(listinoMansioni.getNomeTabella()), dbHelper, listinoMansioni, sincroUltima);
            }


            // Attivita Veloci da App
            if (sData.has(attVelociDaApp.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(attVelociDaApp.getNomeTabella()), dbHelper, attVelociDaApp, sincroUltima);
            }

            // Stato attività
            if (sData.has(statoAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(statoAttivita.getNomeTabella()), dbHelper, statoAttivita, sincroUltima);
            }

            if (sData.has(assScadenzarioGruppo.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assScadenzarioGruppo.getNomeTabella()), dbHelper, assScadenzarioGruppo, sincroUltima);
            }

            // Stato ordine
            if (sData.has(statoOrdine.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(statoOrdine.getNomeTabella()), dbHelper, statoOrdine, sincroUltima);
            }

            // Assenze
            if (sData.has(assenze.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assenze.getNomeTabella()), dbHelper, assenze, sincroUltima);
            }

            if (sData.has(assRapportiniFornitoreSoggetti.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assRapportiniFornitoreSoggetti.getNomeTabella()), dbHelper, assRapportiniFornitoreSoggetti, sincroUltima);
            }

            if (sData.has(soggettiRicambi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(soggettiRicambi.getNomeTabella()), dbHelper, soggettiRicambi, sincroUltima);
            }

            if (sData.has(assContrattoPrioritaAttivita.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(assContrattoPrioritaAttivita.getNomeTabella()), dbHelper, assContrattoPrioritaAttivita, sincroUltima);
            }

            if (sData.has(codiciProdottoAlternativi.getNomeTabella())) {
                inserisciDati(sData.getJSONArray(codiciProdottoAlternativi.getNomeTabella()), dbHelper, codiciProdottoAlternativi, sincroUltima);
            }

            if (sData.has("AttivitaDaEliminare")) {
                // Deletes the listed activities by id after all other tables are written.
                eliminaAttivita(sData.getJSONArray("AttivitaDaEliminare"), dbHelper);
            }

        }


    }

    public int getIdAttivitaAggiornamentoRapportini() {
        return idAttivitaAggiornamentoRapportini;
    }

    /**
     * Set before execute(). A non-zero value makes the run a partial update of reports for this
     * activity.
     */
    public void setIdAttivitaAggiornamentoRapportini(int idAttivitaAggiornamentoRapportini) {
        this.idAttivitaAggiornamentoRapportini = idAttivitaAggiornamentoRapportini;
    }

    public int getIdSoggettoAttivitaMappa() {
        return idSoggettoAttivitaMappa;
    }

    /**
     * Set before execute(). A non-zero value makes the run a partial update of the Attivita table
     * only.
     */
    public void setIdSoggettoAttivitaMappa(int idSoggettoAttivitaMappa) {
        this.idSoggettoAttivitaMappa = idSoggettoAttivitaMappa;
    }

    /**
     * The catch is outside the loop, so the first entry without an integer idAttivita stops the
     * rest of the deletes.
     */
    private static void eliminaAttivita(JSONArray attivita, DatabaseHandler dh){
        try{
            for(int i = 0; i<attivita.length(); i++){
                JSONObject tempJson = attivita.getJSONObject(i);
                int idAttivita = tempJson.getInt("idAttivita");
                SQLiteDatabase db = dh.getReadableDatabase();
                String deleteQuery = "Delete from Attivita where idAttivita = "+idAttivita;
                db.execSQL(deleteQuery);
            }
        }
        catch (JSONException e) {

        }
    }

    /**
     * HttpTransportSE that publishes phase codes through the enclosing task around the SOAP call.
     * The dialog field only switches this on; it is never drawn on directly.
     */
    private class ProgressHttpTransportSE extends HttpTransportSE{

        public ProgressHttpTransportSE(String str) {
            super(str);
        }

        /**
         * The only constructor used in the code shown, with an address and a timeout in
         * milliseconds.
         */
        public ProgressHttpTransportSE(String str, int i) {
            super(str, i);
        }

        public ProgressHttpTransportSE(String str, int i, int i1) {
            super(str, i, i1);
        }

        public ProgressHttpTransportSE(Proxy proxy, String str) {
            super(proxy, str);
        }

        public ProgressHttpTransportSE(Proxy proxy, String str, int i) {
            super(proxy, str, i);
        }

        public ProgressHttpTransportSE(Proxy proxy, String str, int i, int i1) {
            super(proxy, str, i, i1);
        }

        /**
         * Publishes -10 before sending and -1 once the response has been parsed. An exception from
         * the call skips the -1.
         */
        @Override
        public List call(String targetNamespace, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
            if(progress!=null) {
                publishProgress(-10);
            }
            List rv = super.call(targetNamespace, envelope, headers);
            if(progress!=null) {
                publishProgress(-1);
            }
            return rv;
        }

        /**
         * Publishes -5 when the response body starts to be parsed, between the two codes of call.
         */
        @Override
        protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
            if(progress!=null) {
                publishProgress(-5);
            }
            super.parseResponse(envelope, is);
        }

        private ProgressDialog progress = null;

        public ProgressDialog getProgress() {
            return progress;
        }

        public void setProgress(ProgressDialog progress) {
            this.progress = progress;
        }
    }
}
