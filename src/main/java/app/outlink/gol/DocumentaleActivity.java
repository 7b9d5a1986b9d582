/*
 * Shows a client's tree of subjects, with their deadlines and attached documents, as an expandable
 * and searchable list, and opens or downloads a document when its row is tapped. onResume and the
 * search, reset and result handlers call caricaSoggetti, which passes the current search state to
 * one shared CaricaSoggettiAsync. Its background thread queries the local database, builds a
 * parent-to-children map, flattens the open branches into rows and filters them by search text or
 * by a subject filter. A main-thread callback then writes the rows, the map and the list of open
 * nodes back into the activity's fields. The activity also handles results from image cropping, a
 * selection screen and a barcode scanner, and keeps a string of ids for multiple selection.
 */
package app.outlink.gol;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.outlink.gol.adapters.BaseAdapterDocumentale;
import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioDocumenti;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocumentaleActivity extends GOLActivity {

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setVisualizzazionePopup(100, 30);

		// ADJUST_PAN moves the window instead of resizing it when the keyboard opens, so the list
		// keeps its height while the search box has focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		setContentView(R.layout.activity_documentale);

		// Read before inizializza and before the first load in onResume. A nonzero value makes the
		// loader keep only the branches around that subject.
		idSoggettoFiltro = getIntent().getIntExtra("idSoggettoFiltro", 0);
		
		inizializza();


	}

	/**
	 * Client whose subjects are loaded. Every query in the loader filters on it as idAnagrafica.
	 */
	private int idCliente = 0;
	private ListView lista = null;
	/**
	 * Rows currently shown by the adapter. After the first load the loader refills this same list
	 * object instead of replacing it.
	 */
	private ArrayList<ContentValues> figli = null;
	private BaseAdapterDocumentale adapter = null;
	/**
	 * Ids of expanded nodes. A node's children are flattened into the list only when its id is in
	 * here.
	 */
	private ArrayList<Integer> nodiAperti = null;
	private LinearLayout linearRicerca = null;
	private EditText editTextRicerca = null;
	private TextView spinnerCampoRicerca = null;
	/**
	 * Search text. An empty string means no text filter.
	 */
	private String ricerca = "";

	private Button buttonReset = null;
	private Button buttonSalva = null;

	/**
	 * Reads the intent extras, binds the views and installs the row click listener. reset calls it
	 * again after clearing the fields, so it must not depend on earlier state.
	 */
	public void inizializza() {

		idCliente = getIntent().getIntExtra("idCliente", 0);

		multipleSelection = getIntent().getBooleanExtra("multipleSelection", false);

		buttonReset = (Button) findViewById(R.id.buttonReset);

		editTextRicerca = (EditText) findViewById(R.id.editTextRicerca);

		linearRicerca = (LinearLayout) findViewById(R.id.linear_ricerca);

		buttonSalva = (Button) findViewById(R.id.button_salva);

		spinnerCampoRicerca = (TextView) findViewById(R.id.spinnerCampoRicerca);
		
        // The save button exists only for multiple selection. INVISIBLE keeps its space in the
        // layout, while GONE would not.
        if (multipleSelection) {

            buttonSalva.setVisibility(View.VISIBLE);

        }

        else {

            buttonSalva.setVisibility(View.INVISIBLE);
        }


		// When nonzero, the loader expands only the path to this subject and scrolls to it.
		idSoggettoDaAttivita = getIntent().getIntExtra("idSoggetto", 0);

		//----- IMPOSTO IL LISTENER

		lista = (ListView) findViewById(R.id.listViewFigli);

		lista.setFastScrollEnabled(false);

		// Document rows are opened or offered for download. Any other row toggles its node open or
		// closed and reloads.
		lista.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									final int posizione, long arg3) {

				// Cleared on every tap so the next reload no longer collapses the tree back to the
				// preselected branch.
				idSoggettoDaAttivita = 0;

				boolean documento = false;

				// Any failure here, such as a row without isDoc, leaves documento false.
				try {
					ContentValues c = figli.get(posizione);
					if (c.containsKey("isDoc") && c.getAsInteger("isDoc").intValue() == 1) {
						documento = true;
					}
				} catch (Exception ee) {

				}

				// While a text search is active, only document rows react. Subject rows do not
				// toggle, because the search already expands every node.
				if (inRicerca == false || documento == true) {

					final ContentValues c = figli.get(posizione);

					if (c.containsKey("isDoc") && c.getAsInteger("isDoc").intValue() == 1) {

						String nomeFile = c.getAsString("nome");

						// The extension keeps its dot and its case. For example, "report.PDF"
						// gives ".PDF", and a name without a dot gives "".
						String estensione = nomeFile.lastIndexOf(".") >= 0 ? nomeFile.substring(nomeFile.lastIndexOf(".")) : "";

						// The stored local name carries a ".xxx" placeholder that is replaced by
						// the real extension. For example, "abc.xxx" with ".pdf" becomes
						// "abc.pdf".
						final String nomeFittizzio = c.getAsString("nomeFittizioFile").replace(".xxx", estensione);

						final String percorsoFile = ScadenziarioDocumenti.CARTELLA_DOCUMENTI + File.separator + nomeFittizzio;

						File f = new File(percorsoFile);

						// A file already in the documents folder is opened directly. Otherwise the
						// user is asked whether to download it.
						if (f.exists()) {
							Intent i = new Intent(Intent.ACTION_VIEW);

							i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							boolean vai = false;

							// Lower-cased so the extension checks below ignore case.
							String nome = f.getName().toLowerCase();

							if (nome.endsWith(".pdf")) {

								i.setDataAndType(Utility.getUriForFile(DocumentaleActivity.this, f), "application/pdf");

								vai = true;
							}

							if (nome.endsWith(".txt")) {

								i.setDataAndType(Utility.getUriForFile(DocumentaleActivity.this, f), "text/plain");

								vai = true;
							}

							if (nome.endsWith(".png") || nome.endsWith(".bmp") || nome.endsWith(".jpg") || nome.endsWith(".gif") || nome.endsWith(".jpeg")) {

								i.setDataAndType(Utility.getUriForFile(DocumentaleActivity.this, f), "image/*");

								vai = true;
							}

							if (nome.endsWith(".gz") || nome.endsWith(".rar") || nome.endsWith(".zip")) {

								i.setDataAndType(Utility.getUriForFile(DocumentaleActivity.this, f), Utility.tipoMime(nome, "application/*"));

								vai = true;
							}

							// When vai is false, no known extension matched and the intent is sent
							// below without a type.
							if (vai) {
								try {
									startActivity(i);
								} catch (Exception e) {



									String titolo = DocumentaleActivity.this.getString(R.string.attenzione);

									String messaggio = getString(R.string.applicazione_no_trovata);

									Utility.mostraDialog(titolo, messaggio, DocumentaleActivity.this, DocumentaleActivity.this.getString(R.string.ok));
								}
							} else {
								// Unknown extension: ACTION_VIEW carries only the file Uri. If no
								// app accepts it, the same "application not found" dialog is
								// shown.
								try {

									i.setData(Utility.getUriForFile(DocumentaleActivity.this, f));

									startActivity(i);
								} catch (Exception ee) {


									String titolo = DocumentaleActivity.this.getString(R.string.attenzione);

									String messaggio = getString(R.string.applicazione_no_trovata);

									Utility.mostraDialog(titolo, messaggio, DocumentaleActivity.this, DocumentaleActivity.this.getString(R.string.ok));
								}
							}



						} else {

							// The download starts only if the user presses the positive button.
							Utility.mostraConfermaDialog(DocumentaleActivity.this, "", DocumentaleActivity.this.getString(R.string.dwnl) + "?", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									if (i == DialogInterface.BUTTON_POSITIVE) {

										// The folder is created first, so the download has a place
										// to write the file.
										File destinazione = new File(ScadenziarioDocumenti.CARTELLA_DOCUMENTI);
										if (!destinazione.exists()) {
											destinazione.mkdirs();
										}

										SharedPreferences preferences = getSharedPreferences("GOL", MODE_PRIVATE);

										// The server base URL and the stored mail and password
										// come from the "GOL" preferences. The credentials are
										// URL-encoded before they are added to the query string.
										String url = Utility.getURL(preferences);
										String u = preferences.getString("mail", "");
										String p = preferences.getString("password", "");
										try {

											File f = new File(ScadenziarioDocumenti.CARTELLA_DOCUMENTI + File.separator + nomeFittizzio);

											// The request names the document by
											// idScadenziarioDocumento and the table by tipo. The
											// file is saved under the same local name that the
											// existence check above looks for.
											String urlFileDaScaricare = url + File.separator + "DownloadAllegati.aspx?salvaLog=si&u=" + URLEncoder.encode(u, "UTF-8") + "&p=" + URLEncoder.encode(p, "UTF-8") + "&tipo=ScadenziarioDocumenti&idFile=" + c.getAsInteger("idScadenziarioDocumento");

											Utility.downloadFile(DocumentaleActivity.this,urlFileDaScaricare, nomeFittizzio, f);
										} catch (Exception ee) {
										}
									}

								}
							});





						}

					} else {

						// c.getAsInteger returns an Integer, so remove uses List.remove(Object)
						// and drops the id by value, not by index.
						if (nodiAperti.contains(c.getAsInteger("idSoggetto"))) {

							nodiAperti.remove(c.getAsInteger("idSoggetto"));

						} else {

							nodiAperti.add(c.getAsInteger("idSoggetto"));
						}

						// Reload without a spinner. mappaFigli is kept and the search text is
						// unchanged, so the loader reuses the cached map and only re-flattens it.
						caricaSoggetti(false);

					}
				}
			}
		});

	}

	private int idSoggettoDaAttivita = 0;
	private int idSoggettoFiltro = 0;


	/**
	 * Clearing the map forces a full rebuild from the database every time the screen returns, for
	 * example after edits made on another screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mappaFigli = null;
		caricaSoggetti(true);
	}

	private String src_nome = "", src_idTestuale = "", src_RFID = "", src_barcode = "";
	/**
	 * True when the search text is not empty. The loader receives it as expandAll, so every node
	 * opens during a search.
	 */
	private boolean inRicerca = false;
	/**
	 * Parent id mapped to its child rows. Deadline rows sit under their subject, and document rows
	 * sit under the deadline's negated id.
	 */
	private HashMap<Integer, ArrayList<ContentValues>> mappaFigli = null;

	private boolean multipleSelection = false;

	/**
	 * Sends the current search parameters to the shared loader. The spinner is shown only when
	 * showLoading is true.
	 */
	public void caricaSoggetti(boolean showLoading) {

		synchronized (loader) {

			loader.executeAsync(this, showLoading, inRicerca, idSoggettoDaAttivita, idSoggettoFiltro, ricerca);

		}

	}

	/**
	 * A single instance, so consecutive loads queue on the same one-thread executor and share the
	 * progress dialog and ricercaOld.
	 */
	private final CaricaSoggettiAsync loader = new CaricaSoggettiAsync();

	private static class CaricaSoggettiAsync {

		/**
		 * One worker thread: loads run one at a time, in the order they were requested.
		 */
		private final ExecutorService exec = Executors.newSingleThreadExecutor();
		/**
		 * Results are posted to the main looper because the callback touches views and adapter
		 * data.
		 */
		private final Handler handler = new Handler(Looper.getMainLooper());


		private DocumentaleActivity view = null;

		private ProgressDialog pd = null;

		private ArrayList<ContentValues> figli = null;

		private ArrayList<Integer> nodiAperti = null;

		private HashMap<Integer, ArrayList<ContentValues>> mappaFigli = null;

		/**
		 * Search text the cached map was built for. A different text forces the map to be rebuilt.
		 */
		private String ricercaOld = "";

		public void executeAsync(final DocumentaleActivity view,
								 final boolean showLoading, final boolean inRicerca,
								 final int idSoggettoDaAttivita,
								 final int idSoggettoFiltro,
								 final String ricerca) {

			// The dialog is created on the first load that wants it and reused later. It cannot be
			// cancelled by the user.
			if (showLoading) {
				if (pd == null) {
					pd = new ProgressDialog(view);
					pd.setMax(100);
					pd.setMessage(view.getResources().getString(R.string.caricamento_in_corso));
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setCancelable(false);
					pd.setIndeterminate(false);
				}
				pd.show();
			}


			this.view = view;

			view.findViewById(R.id.txtNessunSoggetto).setVisibility(View.GONE);

			mappaFigli = view.mappaFigli;

			// nodiAperti is copied so the background pass edits a private list. The activity sees
			// the changes only when the callback assigns the list back.
			nodiAperti = view.nodiAperti == null ? null : new ArrayList<>(view.nodiAperti);

			figli = view.figli;

			exec.execute(() -> {

				// All database work runs on the executor thread. Only the finished row list is
				// passed to the main thread.
				final ArrayList<ContentValues> filled = popolaLista(inRicerca, idSoggettoDaAttivita, idSoggettoFiltro, ricerca);

				handler.post(() -> {

					// The first result becomes the list itself. Later results refill the existing
					// list, which is the one the adapter holds, so notifyDataSetChanged shows
					// them.
					if (figli == null) {

						figli = filled;

					}else {
						figli.clear();
						figli.addAll(filled);
					}

					if (figli.size() == 0) {
						view.findViewById(R.id.txtNessunSoggetto).setVisibility(View.VISIBLE);
					}


					// The adapter is built once and then only notified. reset nulls it, so the
					// next load creates a new one.
					if (view.adapter == null) {

						view.adapter = new BaseAdapterDocumentale(view, figli, view.multipleSelection);

						view.adapter.setSelezionaSoggettoPerAttivita(view.getIntent().getBooleanExtra("SELEZIONA", false));

						view.lista.setAdapter(view.adapter);

					} else {

						view.adapter.notifyDataSetChanged();

					}


					// Finds the row of the preselected subject and scrolls to it. The scroll is
					// posted to the list so it runs after the new rows are laid out, leaving an
					// offset of altezza_campo_doppia pixels from the top over 100 ms.
					if (idSoggettoDaAttivita != 0) {

						for (int i = 0; i < figli.size(); i++) {

							if (figli.get(i).getAsInteger("idSoggetto").intValue() == idSoggettoDaAttivita) {

								if (figli.get(i).getAsString("idSoggettoPadre") != null) {

									int idSoggettoPadre = figli.get(i).getAsInteger("idSoggettoPadre").intValue();

									for (int p = 0; p < figli.size(); p++) {

										int idSoggettoFiglio = figli.get(p).getAsInteger("idSoggetto").intValue();

									}

								}


								final int pos = i;

								view.lista.post(new Runnable() {
									@Override
									public void run() {
										view.lista.smoothScrollToPositionFromTop(pos, view.getResources().getDimensionPixelSize(R.dimen.altezza_campo_doppia), 100);
									}
								});
								break;
							}
						}
					}

					// The activity's fields take the map, open nodes and rows from this pass.
					// Later clicks and reloads start from these values.
					view.mappaFigli = mappaFigli;

					view.nodiAperti = nodiAperti;

					view.figli = figli;

					// cancel also dismisses the dialog if it is showing. It is a no-op if the
					// dialog was never created.
					if (pd != null) {
						pd.cancel();
					}
				});
			});




		}

		/**
		 * Builds the rows to display in five steps: read the operator's groups, load the root
		 * subject, rebuild the parent-to-children map if needed, flatten the open branches
		 * depth-first, and narrow the result to a preselected branch or to search hits.
		 */
		private ArrayList<ContentValues> popolaLista(boolean inRicerca, int idSoggettoDaAttivita, int idSoggettoFiltro, String ricerca) {

			ArrayList<ContentValues> lista = new ArrayList<>();

			DatabaseHandler dbh = new DatabaseHandler(view);

			// Starts at "0" so the IN lists below are never empty. For example, an operator in
			// groups 3 and 7 gives "0,3,7".
			String idGruppi = "0";

			ArrayList<ContentValues> listaTmp = dbh.eseguiQuery("SELECT  * from AssociazioneGruppoOperatore WHERE idOperatoreAss = " + Sessione.getidContatto(), null);

			for(int i = 0; i < listaTmp.size(); i++){

				idGruppi += "," + listaTmp.get(i).getAsString("idGruppo");

			}

			// The first count covers deadlines linked to the operator's groups through
			// AssScadenzarioGruppo. The second counts deadlines by their own idGruppo. The CASE in
			// the queries falls back to the second count when the first is zero.
			String scadenzeCondition = "(Select count(*) from Scadenziario where idSoggetto=ScadenziarioSoggetti.idSoggetto and idScadenza in ( SELECT idScadenza from AssScadenzarioGruppo where idGruppo in ("+idGruppi+")))";

			String scadenzeGroupCondition = "(Select count(*) from Scadenziario where idSoggetto=ScadenziarioSoggetti.idSoggetto and idGruppo in ("+idGruppi+"))";

			// The root is the subject with idSoggettoPadre 0 for this client and company,
			// excluding state 'E' and shared-document subjects. A null Ordinamento sorts as 999,
			// after the explicit orders.
			ContentValues nodoPrincipale = dbh.getRecord("Select ScadenziarioSoggetti.*,(Select count(*) from FileSoggetti where idSoggetto=ScadenziarioSoggetti.idSoggetto) as numeroAllegati, CASE WHEN "+ scadenzeCondition +" = 0 THEN " + scadenzeGroupCondition +" ELSE " + scadenzeCondition + " END as numeroScadenze from ScadenziarioSoggetti where idAnagrafica=" + view.idCliente + " and idDitta=" + Sessione.getIdDitta() + " and idSoggettoPadre=0 and (stato is null or stato <> 'E') AND  COALESCE(ScadenziarioSoggetti.documentiComuni, 0)  <> 1  order by case when ScadenziarioSoggetti.Ordinamento is null then 999 else ScadenziarioSoggetti.Ordinamento end, nome");

			boolean noricerca = false;

			// The map is rebuilt only when there is none or the search text changed. Expanding and
			// collapsing nodes reuse the cached map.
			if (mappaFigli == null||ricercaOld == null||!ricercaOld.equals(ricerca)) {


				HashMap<Integer, ArrayList<ContentValues>> mappa = new HashMap<>();

				ricercaOld = ricerca;

				String condizione = "";
				// && binds tighter than ||, so this reads as (text not empty) or (a filter subject
				// is set).
				if (ricerca != null && !ricerca.equals("") || idSoggettoFiltro != 0) {

					String argomenti = getNodiValidi(ricerca, idSoggettoFiltro, dbh);

					// With no matching nodes, "-1" selects no subject and noricerca stops the root
					// from being added, so the list ends up empty.
					if (argomenti.equals("")) {
						argomenti = "-1";
						noricerca = true;
					}

					condizione = "and ScadenziarioSoggetti.idSoggetto in (" + argomenti + ")";
				}

				// Loads every non-root subject with its counts. The left join repeats a subject
				// once for each matricola row it has in AssMatricolaProdotto.
				final ArrayList<ContentValues> righe = dbh.eseguiQuery("Select ScadenziarioSoggetti.*,AssMatricolaProdotto.matricola,(Select count(*) from FileSoggetti where idSoggetto=ScadenziarioSoggetti.idSoggetto) as numeroAllegati, CASE WHEN "+ scadenzeCondition +" = 0 THEN " + scadenzeGroupCondition +" ELSE " + scadenzeCondition + " END as numeroScadenze  from ScadenziarioSoggetti left join AssMatricolaProdotto on ScadenziarioSoggetti.idSoggetto = AssMatricolaProdotto.idSoggetto where ScadenziarioSoggetti.idAnagrafica=" + view.idCliente + " and ScadenziarioSoggetti.idDitta=" + Sessione.getIdDitta() + " and ScadenziarioSoggetti.idSoggettoPadre<>0 and (ScadenziarioSoggetti.stato is null or ScadenziarioSoggetti.stato <> 'E') " + condizione + " and  COALESCE(ScadenziarioSoggetti.documentiComuni, 0)  <> 1  order by case when ScadenziarioSoggetti.Ordinamento is null then 999 else ScadenziarioSoggetti.Ordinamento end , ScadenziarioSoggetti.idSoggettoPadre,ScadenziarioSoggetti.nome", null);

				for (int k = 0; k < righe.size(); k++) {

					// Groups each row under its parent id, keeping the query's order inside each
					// group.
					Integer idP = righe.get(k).getAsInteger("idSoggettoPadre");

					if (mappa.containsKey(idP)) {

						mappa.get(idP).add(righe.get(k));

					} else {

						ArrayList<ContentValues> valori = new ArrayList<ContentValues>();

						valori.add(righe.get(k));

						mappa.put(idP, valori);

						// The field points to the new map once the first entry is stored. If the
						// query returns no rows, the previous map stays in place.
						mappaFigli = mappa;
					}

					// Subjects with at least one visible deadline get their deadline rows added as
					// children.
					if(righe.get(k).getAsString("numeroScadenze") != null && righe.get(k).getAsInteger("numeroScadenze") > 0){

						Integer idSoggetto = righe.get(k).getAsInteger("idSoggetto");

						//cerco le scadenze del soggetto insierendole con idPadre il soggetto in questione
						int id = idSoggetto.intValue();

						ArrayList<ContentValues> scadenze = new ArrayList<>();

						String nomeDitta = Sessione.getNomeDitta();

						// se la ditta è vps ordino le scadenze anche per nome
						if(nomeDitta != null && nomeDitta.startsWith("VPS")){
							// The UNION joins two sets. The first holds deadlines whose own group
							// is one of the operator's, or which have no group, and that are not
							// linked in AssScadenzarioGruppo. The second holds deadlines linked in
							// AssScadenzarioGruppo to one of the operator's groups.
							scadenze = dbh.eseguiQuery("select * from (Select idScadenza, nome, descrizione, dataInizio, 1 as isScadenza " +
									" from Scadenziario " +
									" where  idSoggetto = " + id + " and (idGruppo in ("+idGruppi+") "+
									" OR idGruppo is null OR idGruppo = '') AND idScadenza not in (select idScadenza from AssScadenzarioGruppo)" +
									" UNION " +
									" Select idScadenza, nome, descrizione, dataInizio, 1 as isScadenza "+
									" FROM Scadenziario "+
									" WHERE idSoggetto = " + id+" AND idScadenza in (SELECT idScadenza from AssScadenzarioGruppo where idGruppo in ("+idGruppi+"))) "+
									"order by nome ASC, dataInizio DESC", null);
						}
						else{

							scadenze = dbh.eseguiQuery("select * from (Select idScadenza, nome, descrizione, dataInizio, 1 as isScadenza  from Scadenziario  where  idSoggetto = " + id + " and (idGruppo in ("+idGruppi+")  "+
							"OR idGruppo is null OR idGruppo = '') AND idScadenza not in (select idScadenza from AssScadenzarioGruppo) "+
							"UNION  "+
							"Select idScadenza, nome, descrizione, dataInizio, 1 as isScadenza  "+
							"FROM Scadenziario  "+
							"WHERE idSoggetto = " + id+" AND idScadenza in (SELECT idScadenza from AssScadenzarioGruppo where idGruppo in ("+idGruppi+"))) "+

							"order by dataInizio DESC", null);

						}
                      

						// Deadlines are appended after any sub-subjects already in the parent's
						// list, so they follow them in the tree.
						if (mappa.containsKey(idSoggetto)) {

							ArrayList<ContentValues> valori = mappa.get(idSoggetto);

							for(int j = 0; valori != null && j <scadenze.size(); j ++){

								//essendo interni alla mappa e dovendo avere chiave unica, ma i doc avendo anche idScadenza come chiave metto il valore di idScadenza negativo	
								scadenze.get(j).put("idSoggetto", scadenze.get(j).getAsInteger("idScadenza") * -1);


								valori.add(scadenze.get(j));

							}

						}else{

							ArrayList<ContentValues> valori = new ArrayList<ContentValues>();

							for(int j = 0; j <scadenze.size(); j ++){

								//essendo interni alla mappa e dovendo avere chiave unica, ma i doc avendo anche idScadenza come chiave metto il valore di idScadenza negativo
								scadenze.get(j).put("idSoggetto", scadenze.get(j).getAsInteger("idScadenza") * -1);

								valori.add(scadenze.get(j));

							}

							mappa.put(idSoggetto, valori);

							mappaFigli = mappa;

						}

						// The documents of each deadline are stored under the deadline's negated
						// id. For example, deadline 12 gets key -12, which cannot clash with a
						// positive subject id.
						for(int i = 0; i < scadenze.size(); i ++){

							Integer idSoggettoDoc = scadenze.get(i).getAsInteger("idSoggetto");

							// Document rows carry both isScadenza and isDoc as 1. The click
							// listener and _impostaFiltri test these flags.
							ArrayList<ContentValues> docs = dbh.eseguiQuery("Select 1 as isScadenza, 1 as isDoc, nomeFittizioFile, idScadenziarioDocumento, nomeFile as nome, descrizioneDocumento as descrizione from ScadenziarioDocumenti where idScadenza = " + scadenze.get(i).getAsInteger("idScadenza"), null);

							if (mappa.containsKey(idSoggettoDoc)) {

								ArrayList<ContentValues> valori = mappa.get(idSoggettoDoc);

								for(int j = 0; valori != null && j <docs.size(); j ++){

									valori.add(docs.get(j));

								}

							}else{

								ArrayList<ContentValues> valori = new ArrayList<ContentValues>();

								for(int j = 0; j <docs.size(); j ++){

									valori.add(docs.get(j));

								}

								mappa.put(idSoggettoDoc, valori);

								mappaFigli = mappa;

							}

						}

					}

				}
			}


			// Without a root, or when the search matched nothing, no row is produced.
			if (nodoPrincipale != null && noricerca == false) {
				// On the very first load only the root starts expanded.
				if (nodiAperti == null) {
					nodiAperti = new ArrayList<>();
					nodiAperti.add(nodoPrincipale.getAsInteger("idSoggetto"));
				}
				// PERCORSO is the semicolon-separated path of ids from the root. _impostaFiltri
				// splits it to keep a hit's ancestors visible.
				nodoPrincipale.put("PERCORSO", nodoPrincipale.getAsString("idSoggetto"));

				// inRicerca is passed as expandAll, and the filter subject as forceExpand, so
				// either one opens every node visited.
				_trovaFigli(nodoPrincipale, lista, 0, null, inRicerca, idSoggettoDaAttivita, idSoggettoFiltro);

			}

			dbh.close();

			//se idSoggettDaAttivita e' diverso da 0 ho chiamato documentale per selezionare una posizione di attività
			//e voglio aprire selezionandolo solo il ramo che interessa


			if (idSoggettoDaAttivita != 0 && lista.size() > 0) {

				ArrayList<Integer> nodiDaEspandere = new ArrayList<>();
				int id = idSoggettoDaAttivita;

				while (id != 0) {
					boolean trovato = false;

					for (int i = 0; i < lista.size(); i++) {

						if (lista.get(i).containsKey("idSoggetto") && lista.get(i).getAsInteger("idSoggetto") == id) {

							if (id != idSoggettoDaAttivita) { //devo aprire tutti meno che quello richiesto, perche tanto lo mostro.

								nodiDaEspandere.add(id);

							}

							if (lista.get(i).getAsString("idSoggettoPadre") != null) {

								id = lista.get(i).getAsInteger("idSoggettoPadre").intValue();

							} else {
								id = 0;
							}

							trovato = true;

						}
					}

					// If an id is not among the rows, the walk stops there.
					if (!trovato) {
						id = 0;
					}
				}

				// From now on only the ancestor path is open, so later reloads keep this narrow
				// view until the user toggles nodes.
				nodiAperti.clear();
				nodiAperti.addAll(nodiDaEspandere);

				// Keeps the root and every row whose parent is on the path. Deadline and document
				// rows have no idSoggettoPadre column, so they are dropped here.
				ArrayList<ContentValues> temp = new ArrayList<ContentValues>();

				temp.add(lista.get(0));

				for (int i = 1; i < lista.size(); i++) {

					if (lista.get(i).getAsString("idSoggettoPadre") != null && nodiAperti.contains(lista.get(i).getAsInteger("idSoggettoPadre"))) {

						temp.add(lista.get(i));
					}
				}

				lista.clear();
				lista.addAll(temp);
			}

			// When noricerca is set the list is already empty, so filtering is skipped.
			if (!noricerca) {
				_impostaFiltri(lista, idSoggettoFiltro, ricerca);
			}
			return lista;
		}

		/**
		 * Depth-first flattening. The node is appended, then its children, but only if it is open.
		 * The rows are the ContentValues stored in mappaFigli, so the flags set here stay on the
		 * cached rows for later passes.
		 */
		private void _trovaFigli(ContentValues soggetto, ArrayList<ContentValues> lista, int livello, String padre, boolean expandAll, int idSoggettoDaAttivita, int forceExpand) {


			soggetto.put("livello", livello);
			soggetto.put("ramo", "SI");
			// SoggettoPadre holds the parent's name, not its id. The root gets null.
			soggetto.put("SoggettoPadre", padre);

			if (soggetto.containsKey("idSoggetto") && soggetto.getAsInteger("idSoggetto") == idSoggettoDaAttivita) {

				soggetto.put("SoggettoAttivita", "SI");

			} else {

				soggetto.put("SoggettoAttivita", "NO");
			}


			lista.add(soggetto);

			ArrayList<ContentValues> valori = null;

			if (mappaFigli != null && soggetto.containsKey("idSoggetto")) {

				valori = mappaFigli.get(soggetto.getAsInteger("idSoggetto"));
			}

			// A node with no map entry gets an empty list, so it is flagged as having no children.
			ArrayList<ContentValues> rami = (valori == null) ? new ArrayList<ContentValues>() : valori;



			if (rami.size() > 0) {

				soggetto.put("contienefigli", "SI");

			} else {

				soggetto.put("contienefigli", "NO");
			}

			// Reads as (expandAll or preselection) and has an id and is not yet open, or
			// forceExpand is nonzero. With a filter subject set, every visited node is added, even
			// if it is already in the list.
			if (((expandAll) || idSoggettoDaAttivita != 0) && soggetto.containsKey("idSoggetto") && !nodiAperti.contains(soggetto.getAsInteger("idSoggetto")) || forceExpand != 0) {

				nodiAperti.add(soggetto.getAsInteger("idSoggetto"));
			}

			if (soggetto.containsKey("idSoggetto") && nodiAperti.contains(soggetto.getAsInteger("idSoggetto"))) {

				int livelloFiglio = livello + 1;
				String percorso = soggetto.getAsString("PERCORSO");
				for (int i = 0; i < rami.size(); i++) {

					// Each child's path extends the parent's path. For example, "5;9" plus
					// deadline -12 gives "5;9;-12".
					rami.get(i).put("PERCORSO", percorso + ";" + rami.get(i).getAsInteger("idSoggetto"));

					_trovaFigli(rami.get(i), lista, livelloFiglio, soggetto.getAsString("nome"), expandAll, idSoggettoDaAttivita, forceExpand);
				}
			}
		}

		/**
		 * Keeps only rows that lie on the path of a hit, in their original order, and puts each
		 * kept subject's deadlines and their documents right after it. It returns at once when
		 * there is neither text nor a filter subject.
		 */
		private void _impostaFiltri(ArrayList<ContentValues> lista, int idSoggetto, String argomento) {

			if (argomento.length() == 0 && idSoggetto == 0) return;

			ArrayList<ContentValues> fig = new ArrayList<>();

			ArrayList<Integer> soggettiGiaTrovati = new ArrayList<>();

			ArrayList<String> percorsiDaMostrare = new ArrayList<>();

			for (int i = 0; i < lista.size(); i++) {
				ContentValues soggetto = lista.get(i);

				// Documents never match by themselves. They are added back in the second pass
				// under their deadline.
				if (soggetto.containsKey("isDoc") && soggetto.getAsString("isDoc").equals("1")) continue;

				String barcode = soggetto.get("barcode") != null ? soggetto.getAsString("barcode").trim() : "";

				String rfid = soggetto.get("RFID") != null ? soggetto.getAsString("RFID").trim() : "";

				String idTestuale = soggetto.get("idTestuale") != null ? soggetto.getAsString("idTestuale").trim() : "";

				String nome;

				// Uses nomeCompleto when present. Otherwise Utility.generaNome builds the name
				// from the id and nome, using a database opened on the dialog's context.
				if (soggetto.get("nomeCompleto") != null && !soggetto.getAsString("nomeCompleto").equals("")) {

					nome = soggetto.getAsString("nomeCompleto").trim();

				} else {

					try (DatabaseHandler dbh = new DatabaseHandler(pd.getContext())) {

						nome = Utility.generaNome(soggetto.getAsInteger("idSoggetto").intValue(), soggetto.getAsString("nome"), dbh).trim();
					}
				}

				int idSoggettoPadre = soggetto.get("idSoggettoPadre") != null ? soggetto.getAsInteger("idSoggettoPadre") : 0;

				String matricola = soggetto.get("matricola") != null ? soggetto.getAsString("matricola") : "";

				int idSoggetto2 = soggetto.get("idSoggetto") != null ? soggetto.getAsInteger("idSoggetto") : 0;

				// Filter mode: only the filter subject itself is marked as a direct hit.
				if (idSoggetto != 0) {

					if (idSoggetto2 == idSoggetto) {

						soggetto.put("DARICERCA", "SI");

					} else {

						soggetto.put("DARICERCA", "NO");
					}
				} else {

					// Each built-in field is compared only when the default mode or that field's
					// own code is selected. Additional fields are checked in the default mode or
					// when a positive additional-field id is selected.
					if (argomento.length() > 0) {

						String argomentoMaiuscolo = argomento.toUpperCase();

						boolean ricercaAgg = false;

						if (view.idCampoRicerca >= 0) {

							ricercaAgg = ricercaCampiAggiuntivi(soggetto, argomento);

						}

						boolean rfidBool = false;
						if (view.idCampoRicerca == view.RICERCA_DEFAULT || view.idCampoRicerca == view.RICERCA_RFID) {

							rfidBool = (rfid.toUpperCase().contains(argomentoMaiuscolo)) ? true : false;

						}

						boolean barcodeBool = false;
						if (view.idCampoRicerca == view.RICERCA_DEFAULT || view.idCampoRicerca == view.RICERCA_BARCODE) {

							barcodeBool = (barcode.toUpperCase().contains(argomentoMaiuscolo)) ? true : false;

						}

						boolean idTestualeBool = false;
						if (view.idCampoRicerca == view.RICERCA_DEFAULT || view.idCampoRicerca == view.RICERCA_IDTESTUALE) {

							idTestualeBool = (idTestuale.toUpperCase().contains(argomentoMaiuscolo)) ? true : false;

						}

						boolean nomeBool = false;
						if (view.idCampoRicerca == view.RICERCA_DEFAULT || view.idCampoRicerca == view.RICERCA_NOME) {

							nomeBool = (nome.toUpperCase().contains(argomentoMaiuscolo)) ? true : false;

						}

						boolean matricolaBool = false;
						if (view.idCampoRicerca == view.RICERCA_DEFAULT || view.idCampoRicerca == view.RICERCA_MATRICOLA) {

							matricolaBool = (matricola.toUpperCase().contains(argomentoMaiuscolo)) ? true : false;

						}

						// A row also qualifies when its parent already did. Because parents come
						// before children in the depth-first list, every descendant of a hit is
						// kept.
						if (soggettiGiaTrovati.contains(idSoggettoPadre) || rfidBool == true || barcodeBool == true || idTestualeBool == true || nomeBool == true || matricolaBool == true || ricercaAgg == true) {

							soggettiGiaTrovati.add(soggetto.getAsInteger("idSoggetto"));

							// Every id on the hit's path is kept, so its ancestors stay visible in
							// the filtered tree.
							String[] percorso = soggetto.getAsString("PERCORSO").split(";");

							for (int c = 0; c < percorso.length; c++) {

								if (!percorsiDaMostrare.contains(percorso[c])) percorsiDaMostrare.add(percorso[c]);
							}

							// non metto nella lista di risultati finali il soggetto in caso non sia
							// un risultato === ricerca assoluto
							if ((rfid.toUpperCase().equals(argomentoMaiuscolo) || barcode.toUpperCase().contains(argomentoMaiuscolo) || idTestuale.toUpperCase().contains(argomentoMaiuscolo) || matricola.toUpperCase().contains(argomentoMaiuscolo) || nome.toUpperCase().contains(argomentoMaiuscolo) || ricercaAgg == true)) {
								soggetto.put("DARICERCA", "SI");
							} else {
								soggetto.put("DARICERCA", "NO");
							}
						} else {
							continue;
						}
					}
				}

				// Filter mode: the filter subject and every kept descendant add their paths.
				if (idSoggetto != 0 && (soggettiGiaTrovati.contains(idSoggettoPadre) || idSoggetto == soggetto.getAsInteger("idSoggetto"))) {

					soggettiGiaTrovati.add(soggetto.getAsInteger("idSoggetto"));

					String[] percorso = soggetto.getAsString("PERCORSO").split(";");

					for (int c = 0; c < percorso.length; c++) {

						if (!percorsiDaMostrare.contains(percorso[c])) percorsiDaMostrare.add(percorso[c]);
					}
				}
			}

			// Second pass: keeps rows whose id is on a kept path, in the original order.
			for (int i = 0; i < lista.size(); i++) {

				ContentValues riga = lista.get(i);

				String id = riga.getAsString("idSoggetto");

				if (percorsiDaMostrare.contains(id)) {

					fig.add(riga);

					try {
						int idInt = Integer.parseInt(id);
						if (mappaFigli.containsKey(idInt)) {
							ArrayList<ContentValues> docs = mappaFigli.get(idInt);
							if (docs != null) {
								for (ContentValues doc : docs) {

									// Adds the subject's own deadline rows. Sub-subject rows in
									// the same list have no isScadenza and are skipped.
									if (doc.get("isScadenza") != null && doc.getAsInteger("isScadenza").intValue() == 1) {

										fig.add(doc);

									}

									// Looks up the child's own entry in the map and adds only its
									// document rows. These exist only under deadline keys.
									if (doc.get("idSoggetto") != null && doc.getAsInteger("idSoggetto").intValue() != 0) {
										ArrayList<ContentValues> docss = mappaFigli.get(doc.getAsInteger("idSoggetto"));
										if (docss != null) {
											for (ContentValues docs2 : docss) {
												if (docs2.get("isDoc") != null && docs2.getAsInteger("isDoc").intValue() == 1) {
													fig.add(docs2);
												}
											}
										}
									}

								}
							}
						}
					} catch (Exception einner) {
						// noop
					}
				}
			}

			lista.clear();

			lista.addAll(fig);
		}

		/**
		 * Tells whether a subject matches through its additional fields. With the new mode (flag
		 * 1), it runs a case-insensitive LIKE on AssCampiAggiuntivi, limited to one field when
		 * idCampoRicerca is positive. Otherwise it compares the CampoAgg1 to CampoAgg10 columns of
		 * the row, case-sensitively.
		 */
		private boolean ricercaCampiAggiuntivi(ContentValues soggetto, String argomento) {

			if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {

				String condCamp = "";

				if (view.idCampoRicerca > 0) {

					condCamp = " AND idCampoAggiuntivo = " + view.idCampoRicerca;
				}

				DatabaseHandler db = new DatabaseHandler(view);

				// apici raddoppiati per non rompere la stringa SQL
				String argomentoSql = argomento.replace("'", "''");

				ContentValues nfo = db.getRecord("select idAssCampiAggiuntivi from AssCampiAggiuntivi  where id = " + soggetto.getAsInteger("idSoggetto") + " and UPPER(valore) like UPPER('%" + argomentoSql + "%') " + condCamp + " and nomeTabella = 'ScadenziarioSoggetti' limit 1");

				db.close();

				if (nfo != null && nfo.size() > 0) {

					return true;

				} else {

					return false;

				}
			}

			String camDiRicerca = "";

			// A positive selection is mapped to the column name stored in
			// CampiAggiuntivi.campoTabella.
			if (view.idCampoRicerca > 0) {

				try (DatabaseHandler dbh = new DatabaseHandler(pd.getContext())) {

					ContentValues nfo = dbh.getRecord(" SELECT * from CampiAggiuntivi where id = " + view.idCampoRicerca);

					camDiRicerca = nfo.getAsString("campoTabella");
				}
			}

			if (soggetto.get("CampoAgg1") != null) {

				// Any column other than the selected one becomes "", which cannot contain a
				// non-empty text. For example, if campoTabella is "CampoAgg4", only CampoAgg4 can
				// match.
				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg1") ? soggetto.getAsString("CampoAgg1").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			if (soggetto.get("CampoAgg2") != null) {

				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg2") ? soggetto.getAsString("CampoAgg2").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			if (soggetto.get("CampoAgg3") != null) {

				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg3") ? soggetto.getAsString("CampoAgg3").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			if (soggetto.get("CampoAgg4") != null) {

				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg4") ? soggetto.getAsString("CampoAgg4").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			if (soggetto.get("CampoAgg5") != null) {

				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg5") ? soggetto.getAsString("CampoAgg5").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			if (soggetto.get("CampoAgg6") != null) {

				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg6") ? soggetto.getAsString("CampoAgg6").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			if (soggetto.get("CampoAgg7") != null) {

				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg7") ? soggetto.getAsString("CampoAgg7").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			if (soggetto.get("CampoAgg8") != null) {

				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg8") ? soggetto.getAsString("CampoAgg8").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			if (soggetto.get("CampoAgg9") != null) {

				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg9") ? soggetto.getAsString("CampoAgg9").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			if (soggetto.get("CampoAgg10") != null) {

				String campo = camDiRicerca.equals("") || camDiRicerca.equals("CampoAgg10") ? soggetto.getAsString("CampoAgg10").trim() : "";

				if (campo.contains(argomento)) return true;
			}

			return false;
		}

        /**
         * Returns the comma-separated ids allowed in the tree, or "" when nothing matches. In text
         * mode it finds matching subjects through SQL. In filter mode it takes only the given
         * subject. For each match it adds the ids from Utility.getSoggettiPadre and the match's
         * direct children.
         */
        private String getNodiValidi(final String argomento, final int soggetto, DatabaseHandler dbh) {

            String argomenti = "";

            if (argomento != null && !argomento.equals("") || soggetto != 0) {

                // apici raddoppiati per non rompere la stringa SQL
                String argomentoSql = argomento != null ? argomento.replace("'", "''") : null;

                String sql;

                if (soggetto == 0) {

                    String ricerche = "";

                    int nuovaGestioneCampiAggiuntivi = Sessione.getNuovaGestioneCampiAggiuntivi();

                    // In the old mode the ten CampoAgg columns are also searched, but only the
                    // default branch below uses these conditions.
                    if (nuovaGestioneCampiAggiuntivi == 0) {

                        for (int i = 1; i < 11; i++) {

                            if (!ricerche.equals("")) ricerche += " or ";

                            ricerche += "ScadenziarioSoggetti.CampoAgg" + i + " LIKE '%" + argomentoSql + "%'";
                        }
                    }

                    sql = "Select ScadenziarioSoggetti.idSoggetto, " +
                            "ScadenziarioSoggetti.nomeCompleto from ScadenziarioSoggetti left join " +
                            "AssMatricolaProdotto on ScadenziarioSoggetti.idSoggetto = " +
                            "AssMatricolaProdotto.idSoggetto where " +
                            "ScadenziarioSoggetti.idAnagrafica = " + view.idCliente + " and " +
                            "ScadenziarioSoggetti.idDitta = " + Sessione.getIdDitta() + " and " +
                            "ScadenziarioSoggetti.idSoggettoPadre <> 0 and " +
                            "COALESCE(ScadenziarioSoggetti.documentiComuni, 0)  <> 1 and " +
                            "(ScadenziarioSoggetti.stato is null or ScadenziarioSoggetti.stato <> 'E') ";

                    // Default mode searches RFID, barcode, idTestuale, both names and matricola
                    // together. Each other code restricts the search to one field.
                    if (view.idCampoRicerca == view.RICERCA_DEFAULT) {

                        sql += "and (ScadenziarioSoggetti.RFID LIKE '%" + argomentoSql + "%' or " +
                                "ScadenziarioSoggetti.barcode LIKE '%" + argomentoSql + "%' or " +
                                "ScadenziarioSoggetti.idTestuale LIKE '%" + argomentoSql + "%' or " +
                                "ScadenziarioSoggetti.nome LIKE '%" + argomentoSql + "%' or " +
                                "ScadenziarioSoggetti.nomeCompleto LIKE '%" + argomentoSql + "%' or " +
                                "AssMatricolaProdotto.matricola LIKE '%" + argomentoSql + "%' " +
                                (ricerche.equals("") ? "" : "or " + ricerche) + ") ";

                    } else if (view.idCampoRicerca == view.RICERCA_IDTESTUALE) {

                        sql += " and ScadenziarioSoggetti.idTestuale LIKE '%" + argomentoSql + "%' ";

                    } else if (view.idCampoRicerca == view.RICERCA_RFID) {

                        sql += " and ScadenziarioSoggetti.RFID LIKE '%" + argomentoSql + "%' ";

                    } else if (view.idCampoRicerca == view.RICERCA_BARCODE) {

                        sql += " and ScadenziarioSoggetti.barcode LIKE '%" + argomentoSql + "%' ";

                    } else if (view.idCampoRicerca == view.RICERCA_MATRICOLA) {

                        sql += " and AssMatricolaProdotto.matricola LIKE '%" + argomentoSql + "%' ";

                    } else if (view.idCampoRicerca == view.RICERCA_NOME) {

                        sql += " and (ScadenziarioSoggetti.nome LIKE '%" + argomentoSql + "%' or " +
                                "ScadenziarioSoggetti.nomecompleto LIKE '%" + argomentoSql + "%') ";
                    }

                    sql += " order by case when ScadenziarioSoggetti.Ordinamento is null then 999 else " +
                            "ScadenziarioSoggetti.Ordinamento end, nome ";

                } else {

                    sql = "Select ScadenziarioSoggetti.idSoggetto, ScadenziarioSoggetti.nomeCompleto from ScadenziarioSoggetti where ScadenziarioSoggetti.idSoggetto = " + soggetto;
                }

                final ArrayList<ContentValues> nodiValidi = dbh.eseguiQuery(sql);

                // In the new mode, rows of AssCampiAggiuntivi whose whole value equals the text
                // are added as extra hits, optionally limited to the selected field.
                if (soggetto == 0 && Sessione.getNuovaGestioneCampiAggiuntivi() == 1 && view.idCampoRicerca >= 0) {

                    ArrayList<ContentValues> cmAggs = null;

                    if (view.idCampoRicerca == view.RICERCA_DEFAULT) {

                        cmAggs = dbh.eseguiQuery("select id as idSoggetto from AssCampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and valore  = '" + argomentoSql + "'");

                    } else {

                        cmAggs = dbh.eseguiQuery("select id as idSoggetto from AssCampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and valore  = '" + argomentoSql + "' and idCampoAggiuntivo = " + view.idCampoRicerca);
                    }

                    nodiValidi.addAll(cmAggs);
                }

                // nodi can contain duplicates. They are harmless in the IN list that receives
                // them.
                if (nodiValidi.size() > 0) {

                    ArrayList<Integer> nodi = new ArrayList<>();

                    for (ContentValues cv : nodiValidi) {

                        Utility.getSoggettiPadre(nodi, cv.getAsInteger("idSoggetto"), -1, dbh);

                        getSoggettiFigli(nodi, cv.getAsInteger("idSoggetto"), dbh);
                    }

                    if (nodi.size() > 0) {

                        argomenti = TextUtils.join(",", nodi);
                    }
                }
            }

            return argomenti;
        }

        /**
         * Adds only the direct children of id, not deeper descendants, skipping state 'E' and
         * shared-document subjects.
         */
        private void getSoggettiFigli(ArrayList<Integer> nodi, int id, DatabaseHandler dbh) {

            final ArrayList<ContentValues> figli = dbh.eseguiQuery("select idSoggetto from ScadenziarioSoggetti where (ScadenziarioSoggetti.stato is null or ScadenziarioSoggetti.stato <> 'E') and idSoggettoPadre = " + id + " AND  COALESCE(ScadenziarioSoggetti.documentiComuni, 0)  <> 1 order by case when ScadenziarioSoggetti.Ordinamento is null then 999 else ScadenziarioSoggetti.Ordinamento end, nome");

            if (figli.size() > 0) {

                for (ContentValues cv : figli) {

                    nodi.add(cv.getAsInteger("idSoggetto"));

                }
            }
        }

    }

	/**
	 * Closes the screen without setting a result.
	 */
	public void chiudi(View view) {
		finish();
	}

	/**
	 * The int is autoboxed, so contains compares values. This needs nodiAperti to be non-null,
	 * which holds once a load has completed.
	 */
	public boolean isNodoAperto(int idSoggetto) {
		return nodiAperti.contains(idSoggetto);
	}

	/**
	 * Request code that routes the scanner result back to onActivityResult.
	 */
	private static final int RICERCA_TRAMITE_BARCODE = 6;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result with MAPPABIANCA is moved to code 5, which none of the branches below handles,
		// so it is ignored.
		if (requestCode == 1 && data != null && data.getExtras() != null && data.getExtras().containsKey("MAPPABIANCA")) {

			requestCode = 5;

		}

		//---- se ho ritornato presa foto da telecamera o da galleria, faccio la copia dell'immagine e la passo al ritaglio.
		if (requestCode == 1 && resultCode == RESULT_OK) {

			// Code 1: an image from the camera or gallery is copied into temp_foto.png and sent to
			// CropImage.
			Uri in = null;
			File f;
			Intent intent = new Intent(this, CropImage.class);
			f = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_foto.png");

			if (data != null && data.getData() != null) {

				in = data.getData();

				// Copying into the app's own file gives the crop screen a file path even for a
				// content Uri. A failed copy is only printed.
				try {
					InputStream is = getContentResolver().openInputStream(data.getData());
					FileOutputStream out = new FileOutputStream(f);
					Utility.copyStream(is, out);
					out.close();
					is.close();

				} catch (Exception ee) {
					ee.printStackTrace();
				} 
			} else {

				in = Uri.fromFile(f);

			}

			intent.putExtra("image-path", f.getPath());
			intent.setData(in);
			intent.putExtra("scale", false);
			intent.putExtra("aspectX", 0);
			intent.putExtra("aspectY", 0);
			intent.putExtra("max-size", 2048);

			try {
				// Code 2 brings the cropped image back to the branch below.
				startActivityForResult(intent, 2);
			} catch (Exception ex) {
			}
		}

		// Code 2: the cropped image becomes the current subject's new map.
		if (requestCode == 2 && resultCode == RESULT_OK) {

			// prendo il path dove è stata salvata l'immagine croppata.
			final String path = data.getStringExtra("image-path");

			if (path == null) {
				return;
			}

			final Bitmap bitmap;

			bitmap = BitmapFactory.decodeFile(path);

			// The millisecond timestamp keeps each saved map name distinct.
			final String nomeFileMappa = "MAPPA_" + System.currentTimeMillis() + ".jpg";

			// Only runs after setSoggettoCorrente. The old map file is deleted before the new one
			// is saved and the subject row points to it.
			if (soggettoCorrente != null) {

				String nomeMappaVecchia = soggettoCorrente.getAsString("nomeMappa");

				if (nomeMappaVecchia != null) {
					File fOld = new File(ScadenziarioSoggetti.CARTELLA_MAPPE + File.separator + nomeMappaVecchia);
					if (fOld.exists()) {
						fOld.delete();
					}
				}


				Utility.salvaMappa(bitmap, nomeFileMappa); 

				DatabaseHandler dbh = new DatabaseHandler(this);
				ContentValues condizione = new ContentValues();
				ContentValues valori = new ContentValues();

				valori.put("idOperatore", Sessione.getidContatto());
				valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
				valori.put("nomeMappa", nomeFileMappa);
				condizione.put("idSoggetto", soggettoCorrente.getAsInteger("idSoggetto"));

				dbh.update(new ScadenziarioSoggetti(), valori, condizione);

				dbh.close();

				Intent intent = new Intent(this, CaricaMappaActivity.class);

				intent.putExtra("idSoggetto", soggettoCorrente.getAsInteger("idSoggetto"));
				intent.putExtra("MAPPACAMBIATA", true);
				startActivity(intent);
			}
		}

		// Code 4: a selected id is returned to this activity's caller, and a deletion forces a
		// rebuilt reload.
		if (requestCode == 4) {

			if (resultCode == RESULT_OK && data != null && data.getExtras().containsKey("idSoggettoSelezionato")) {

				selezionaSoggetto(data.getIntExtra("idSoggettoSelezionato", 0));

			}

			if (resultCode == RESULT_OK && data != null && data.getExtras().containsKey("eliminata")) {

				mappaFigli = null;

				caricaSoggetti(false);

			}
		}

		// The scanned text becomes the search. No reload happens here, because onResume, which
		// runs after this method, reloads with the new text.
		if(requestCode == RICERCA_TRAMITE_BARCODE && resultCode == RESULT_OK){

			String res = data.getStringExtra("SCAN_RESULT");

			ricerca = res;

			editTextRicerca.setText(res);

			inRicerca = (ricerca.length() > 0) ? true : false;

			idSoggettoDaAttivita = 0;

		}
	}

	private ContentValues soggettoCorrente; //--- soggetto che sto guardando.

	public void setSoggettoCorrente(ContentValues soggetto) {
		this.soggettoCorrente = soggetto;
	}

	/**
	 * Shows or hides the search panel.
	 */
	public void mostraRicerca(View view) {
		if (linearRicerca.getVisibility() == View.GONE) {
			linearRicerca.setVisibility(View.VISIBLE);
		} else {
			linearRicerca.setVisibility(View.GONE);
		}
	}

	/**
	 * The search box text is trimmed. Non-empty text turns on inRicerca, so every node opens, and
	 * the preselection is cleared before reloading with the spinner.
	 */
	public void ricerca(@SuppressWarnings("unused") View view) {

		EditText editTextNome = (EditText) this.findViewById(R.id.editTextNome);
		src_nome = editTextNome.getText().toString().trim();

		EditText editTextBarcode = (EditText) this.findViewById(R.id.editTextBarcode);
		src_barcode = editTextBarcode.getText().toString().trim();

		EditText editTextRFID = (EditText) this.findViewById(R.id.editTextRFID);
		src_RFID = editTextRFID.getText().toString().trim();

		EditText editTextIdTestuale = (EditText) this.findViewById(R.id.editTextIdTestuale);
		src_idTestuale = editTextIdTestuale.getText().toString().trim();

		ricerca = editTextRicerca.getText().toString().trim();
		inRicerca = (ricerca.length() > 0) ? true : false;
		idSoggettoDaAttivita = 0;
		caricaSoggetti(true);

	}

	/**
	 * Returns the chosen id to the caller and closes.
	 */
	public void selezionaSoggetto(int idSoggetto) {

		Intent intent = new Intent();
		intent.putExtra("idSoggetto", idSoggetto);
		setResult(RESULT_OK, intent);
		finish();

	}

	/**
	 * Forces the next load to rebuild the map from the database.
	 */
	public void clearMappaFigli() {

		mappaFigli = null;

	}

	/**
	 * Clearing the adapter and the list makes inizializza bind them again, and the next load
	 * creates a new adapter with only the root open. The search field goes back to the default.
	 */
	public void reset(@SuppressWarnings("unused") View view) {

		lista = null;
		mappaFigli = null;
		adapter = null;
		nodiAperti = null;
		figli = null;
		ricerca = "";
		inRicerca = false;
		editTextRicerca.setText("");
		idSoggettoFiltro = 0;
		idCampoRicerca = RICERCA_DEFAULT;
		spinnerCampoRicerca.setText(getString(R.string.cerca_tutti_campi));
		inizializza();
		caricaSoggetti(true);
	}

	public void cercaTramiteBarcode(@SuppressWarnings("unused") View view) {
		// Without camera permission this only requests it, and the scanner does not start. With
		// permission, the scanner result comes back under RICERCA_TRAMITE_BARCODE.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
		} else {
			Intent intent = Utility.getIntentBarcodeActivity(this);
			intent.putExtra("azione", 2);
			startActivityForResult(intent, RICERCA_TRAMITE_BARCODE);
		}
	}

	/**
	 * Ids chosen in multiple selection, appended as text exactly as callers pass them.
	 */
	private String idSoggettiMultipli = "";

	public void aggiungiSoggettiMultipli(String idSoggetto) {

		idSoggettiMultipli += idSoggetto;

	}

	public void salvaSoggetti(View view) {

		if (idSoggettiMultipli.equals("")) {

			Toast.makeText(DocumentaleActivity.this, getString(R.string.errore_nessun_soggetto), Toast.LENGTH_LONG).show();

		} else {

			Intent intent = new Intent();

			intent.putExtra("idSoggettiMultipli", idSoggettiMultipli);

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public void rimuoviSoggettiMultipli(String idSoggetto) {

		if (idSoggetto != null) {
			// The leading ";" lets the first entry match like the others. For example, "3;14;"
			// without "3;" becomes ";3;14;", then ";14;", and finally "14;" once the added
			// character is removed.
			idSoggettiMultipli = (";" + idSoggettiMultipli).replace(";" + idSoggetto, ";").substring(1);
		}

	}

	public String getIdSoggettiMultipli() {

		return idSoggettiMultipli;

	}

	public void setIdSoggettiMultipli(String idSoggettiMultipli) {

		this.idSoggettiMultipli = idSoggettiMultipli;

	}

	/**
	 * 0 searches every field, negative codes pick one built-in field, and positive values are
	 * CampiAggiuntivi ids chosen in selezionaCampoRicerca.
	 */
	private final int RICERCA_DEFAULT = 0;
	private final int RICERCA_IDTESTUALE = -5;
	private final int RICERCA_RFID = -4;
	private final int RICERCA_BARCODE = -3;
	private final int RICERCA_MATRICOLA = -2;
	private final int RICERCA_NOME = -1;
	private int idCampoRicerca = RICERCA_DEFAULT;

	/**
	 * Lets the user pick which field the search uses. The choice applies to the next search and
	 * does not reload by itself.
	 */
	public void selezionaCampoRicerca(@SuppressWarnings("unused") View view) {

		//--- popolo la selezione dei campi di ricerca, compresi i campi aggiuntivi dei soggetti

		final ArrayList<ContentValues> lista;

		try (
				DatabaseHandler dbh = new DatabaseHandler(getApplicationContext())
		) {

			lista = dbh.eseguiQuery(" SELECT etichetta, id from CampiAggiuntivi where " +
					"COALESCE(etichetta, '') <> '' and  nomeTabella = 'ScadenziarioSoggetti' and idDitta = "
					+ Sessione.getIdDitta());
		}

		// Six built-in labels come first, then one label for each additional field that has a
		// label.
		final String[] campi = new String[lista.size() + 6];
		// The "00" prefix sorts the default label ahead of labels starting with letters. It is
		// removed after sorting.
		campi[0] = "00" + getString(R.string.label_default);
		campi[1] = getString(R.string.barcode);
		campi[2] = getString(R.string.id_testuale);
		campi[3] = getString(R.string.matricola);
		campi[4] = getString(R.string.nome);
		campi[5] = getString(R.string.rfid);
		final ContentValues etichettaId = new ContentValues();

		for (int i = 0; i < lista.size(); i++) {

			ContentValues record = lista.get(i);

			// Ids are stored as strings. getAsInteger converts them back when one is chosen.
			etichettaId.put(record.getAsString("etichetta"), record.getAsString("id"));

			campi[i + 6] = record.getAsString("etichetta");
		}

		// Built-in codes are stored after the additional fields, so an additional field with the
		// same label as a built-in one is overwritten.
		etichettaId.put(getString(R.string.label_default), RICERCA_DEFAULT);
		etichettaId.put(getString(R.string.barcode), RICERCA_BARCODE);
		etichettaId.put("" + getString(R.string.id_testuale) + "", RICERCA_IDTESTUALE);
		etichettaId.put(getString(R.string.matricola), RICERCA_MATRICOLA);
		etichettaId.put(getString(R.string.nome), RICERCA_NOME);
		etichettaId.put(getString(R.string.rfid), RICERCA_RFID);

		Arrays.sort(campi);

		campi[0] = getString(R.string.label_default);

		Utility.mostraSelezioneDialog(getString(R.string.filtro_operatore), campi, DocumentaleActivity.this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// A label with no stored code leaves idCampoRicerca unchanged, but the label shown
				// is still updated.
				if (etichettaId.containsKey(campi[which]) && etichettaId.get(campi[which]) != null) {

					idCampoRicerca = etichettaId.getAsInteger(campi[which]);

				}

				spinnerCampoRicerca.setText(campi[which]);
			}
		});
	}
}
