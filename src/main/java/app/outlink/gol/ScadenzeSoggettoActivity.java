/*
 * Shows one subject with its deadlines and their attached documents in an expandable list that
 * never collapses. onCreate fills the header from the subject and its parent. popolaListView then
 * collects the deadlines visible to the current operator's groups and, for each one, its
 * documents, kept in a map keyed by idScadenza. The click handler indexes scadenze by group
 * position and documenti by child position. Tapping a document opens the local copy with a viewer
 * chosen by its extension; if there is no local copy, it offers to download the file into the
 * documents folder.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.outlink.gol.adapters.BaseAdapterScadenzeSoggetto;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioDocumenti;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * scadenze and documenti are shared by the loader, the adapter and the click handler, so group and
 * child positions must match their order.
 */
public class ScadenzeSoggettoActivity extends GOLActivity {

	private int idSoggetto = 0;
	private ExpandableListView lista = null;
	HashMap<String, ArrayList <ContentValues> > documenti = null;
	ArrayList<ContentValues> scadenze = null;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setVisualizzazionePopup(100,10);
		setContentView(R.layout.activity_scadenze_soggetto);
		
		idSoggetto = getIntent().getIntExtra("idSoggetto", 0);
		
		// Reads the subject and, through a self-join, its parent's name; the parent and
		// description views are hidden when those values are missing or empty.
		DatabaseHandler db = new DatabaseHandler(this);
		ArrayList<ContentValues> listaSoggetto = db.eseguiQuery(
					"SELECT  ScadenziarioSoggetti_1.idSoggetto, ScadenziarioSoggetti.nome, ScadenziarioSoggetti.descrizione, ScadenziarioSoggetti.note, ScadenziarioSoggetti_1.nome AS soggetto_padre " +
							"FROM  ScadenziarioSoggetti LEFT OUTER JOIN ScadenziarioSoggetti AS ScadenziarioSoggetti_1 ON ScadenziarioSoggetti.idSoggettoPadre = ScadenziarioSoggetti_1.idSoggetto " +
							"where ScadenziarioSoggetti.idSoggetto=" + idSoggetto, null);
			if(listaSoggetto.size()>0) {
				ContentValues soggetto = listaSoggetto.get(0);
				
				((TextView) findViewById(R.id.textViewSoggetto)).setText(soggetto.getAsString("nome"));
				if(soggetto.getAsString("soggetto_padre") != null) ((TextView) findViewById(R.id.textViewSoggettoPadre)).setText(this.getString(R.string.soggetto_padre) + ": " + soggetto.getAsString("soggetto_padre"));
				else findViewById(R.id.textViewSoggettoPadre).setVisibility(View.GONE);
				if(soggetto.getAsString("descrizione") != null && !soggetto.getAsString("descrizione").equals("")) ((TextView) findViewById(R.id.textViewDescrizione)).setText(soggetto.getAsString("descrizione"));
				else findViewById(R.id.textViewDescrizione).setVisibility(View.GONE);
			}
		db.close();
		
		lista = (ExpandableListView)findViewById(R.id.listViewScadenze);
		lista.setGroupIndicator(null);
		
		// Both collections must exist before popolaListView, which clears them rather than
		// creating them.
		documenti = new HashMap<String, ArrayList<ContentValues>>();
		scadenze = new ArrayList<ContentValues>();
		
		popolaListView();
		
		
		lista.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				
				
				ContentValues scadenza = scadenze.get(groupPosition);
				
				// The child position indexes the document list stored under this deadline's id in
				// popolaListView.
				ContentValues valDoc = documenti.get(scadenza.getAsString("idScadenza")).get(childPosition);
				final String nomeFile = valDoc.getAsString("nomeFile");
				// The extension keeps its dot: "report.pdf" gives ".pdf", and a name without a dot
				// gives "".
				String estensione = nomeFile.lastIndexOf(".") >= 0 ? nomeFile.substring(nomeFile.lastIndexOf(".")) : "";
				// The stored file name ends in ".xxx", which is replaced by the real extension,
				// e.g. "abc.xxx" becomes "abc.pdf".
				final String nomeFittizzio = valDoc.getAsString("nomeFittizioFile").replace(".xxx", estensione);
				
				String nomePathDestinazione = ScadenziarioDocumenti.CARTELLA_DOCUMENTI + File.separator + nomeFittizzio;
				
				File tmp = new File(nomePathDestinazione);
				// An existing local copy is opened; otherwise the user is offered a download.
				if(tmp.exists()) {
					// APRI IL DOCUMENTO
					Intent intentCopy = new Intent(Intent.ACTION_VIEW);
					boolean openItShared = false;
					intentCopy.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					String path = tmp.getName().toLowerCase();
					// The MIME type is chosen from the lowercased extension. When no branch
					// matches, the intent is sent with only the URI and no type.
					if (path.endsWith(".pdf")) {
						intentCopy.setDataAndType(Utility.getUriForFile(ScadenzeSoggettoActivity.this, tmp), "application/pdf");
						openItShared = true;
					}
					if (path.endsWith(".txt")) {
						intentCopy.setDataAndType(Utility.getUriForFile(ScadenzeSoggettoActivity.this, tmp), "text/plain");
						openItShared = true;
					}
					if (path.endsWith(".png") || path.endsWith(".bmp") || path.endsWith(".jpg") || path.endsWith(".gif") || path.endsWith(".jpeg")) {
						intentCopy.setDataAndType(Utility.getUriForFile(ScadenzeSoggettoActivity.this, tmp), "image/*");
						openItShared = true;
					}
					if (path.endsWith(".gz") || path.endsWith(".rar") || path.endsWith(".zip")) {
						intentCopy.setDataAndType(Utility.getUriForFile(ScadenzeSoggettoActivity.this, tmp), Utility.tipoMime(path, "application/*"));
						openItShared = true;
					}

					// If no app can handle the intent, startActivity throws and a dialog reports
					// it.
					if (openItShared) {
						try {
							startActivity(intentCopy);
						} catch (Exception e) {
							String messaggio = ScadenzeSoggettoActivity.this.getString(R.string.applicazione_no_trovata);
							Utility.mostraDialog(ScadenzeSoggettoActivity.this.getString(R.string.attenzione), messaggio, ScadenzeSoggettoActivity.this, ScadenzeSoggettoActivity.this.getString(R.string.ok));
						}
					} else {
						try {
							intentCopy.setData(Utility.getUriForFile(ScadenzeSoggettoActivity.this, tmp));
							startActivity(intentCopy);
						} catch (Exception e) {
							String messaggio = ScadenzeSoggettoActivity.this.getString(R.string.applicazione_no_trovata);
							Utility.mostraDialog(ScadenzeSoggettoActivity.this.getString(R.string.attenzione), messaggio, ScadenzeSoggettoActivity.this, ScadenzeSoggettoActivity.this.getString(R.string.ok));

						}
					}
					
				}
				else {
					// CARICA IL DOCUMENTO DAL SERVER
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {
			        	    switch (which){
			        	    case DialogInterface.BUTTON_POSITIVE:
			        	    	
								File dir = new File(ScadenziarioDocumenti.CARTELLA_DOCUMENTI);
								// Creates the documents folder if it is missing, so the download
								// has somewhere to write.
								if(!dir.exists()) dir.mkdirs();
								
								SharedPreferences prefs = getSharedPreferences("GOL", Context.MODE_PRIVATE);
								String baseUrl = Utility.getURL(prefs);
								String mail = prefs.getString("mail", "");
								String password = prefs.getString("password", "");
								String webUrl = "";
								try {
										
										File outputFile = new File(ScadenziarioDocumenti.CARTELLA_DOCUMENTI + File.separator + nomeFittizzio);
										// The mail and password from the GOL preferences are
										// URL-encoded into the query string, together with the
										// document id.
										webUrl = baseUrl + File.separator + "DownloadAllegati.aspx?salvaLog=si&u=" + URLEncoder.encode(mail, "UTF-8") + "&p=" + URLEncoder.encode(password, "UTF-8") + "&tipo=ScadenziarioDocumenti&idFile=" + valDoc.getAsInteger("idScadenziarioDocumento");
										Utility.downloadFile(ScadenzeSoggettoActivity.this, webUrl, nomeFittizzio, outputFile);
	
								} catch (Exception e) {
									Utility.mostraDialog(ScadenzeSoggettoActivity.this.getString(R.string.attenzione), e.toString(), ScadenzeSoggettoActivity.this, ScadenzeSoggettoActivity.this.getString(R.string.ok));
								}
			        	    // The positive case falls through into this break, so both choices end
			        	    // the same way.
			        	    case DialogInterface.BUTTON_NEGATIVE:
			        	        break;
			        	    }
			        	}
			        };
			        Utility.mostraConfermaDialog(ScadenzeSoggettoActivity.this,"",ScadenzeSoggettoActivity.this.getString(R.string.dwnl) + "?",listener);
				}

				
				// Returning true marks every child click as handled.
				return true;
			}
		});
	}
	
	
	
	private void popolaListView() {
		DatabaseHandler db = new DatabaseHandler(this);
		
		ArrayList<ContentValues> listaAssociazione = db.eseguiQuery(
				"SELECT  * from AssociazioneGruppoOperatore WHERE idOperatoreAss = " + Sessione.getidContatto(), null);
		
		// Starting from "0" keeps the IN lists valid when the operator has no groups. Example:
		// groups 3 and 5 give "0,3,5".
		String gruppi = "0";
		
		for (int i = 0; i < listaAssociazione.size(); i++) {
			ContentValues value = listaAssociazione.get(i);
			gruppi = gruppi + "," + value.getAsString("idGruppo");
		}
		
		scadenze.clear();
		documenti.clear();

		// where1 takes the subject's deadlines that have no rows in AssScadenzarioGruppo and whose
		// own idGruppo is one of the operator's groups, null or empty. where2 takes the deadlines
		// linked through AssScadenzarioGruppo to one of those groups. The UNION removes
		// duplicates, and the result is ordered newest start date first.
		String where1 = "Select idScadenza, nome, descrizione, dataInizio, 1 as isScadenza  from Scadenziario  where  idSoggetto = " + idSoggetto + " and (idGruppo in (" + gruppi
				+ ")  OR idGruppo is null OR idGruppo = '') AND idScadenza not in (select idScadenza from AssScadenzarioGruppo)";

		String where2 = "Select idScadenza, nome, descrizione, dataInizio, 1 as isScadenza  FROM Scadenziario  WHERE idSoggetto = " + idSoggetto
				+ " AND idScadenza in (SELECT idScadenza from AssScadenzarioGruppo where idGruppo in (" + gruppi + "))";

		scadenze.addAll(
				db.eseguiQuery("select * from (" + where1 + " UNION " + where2
						+ ") order by dataInizio DESC",null));
			
		for (int i = 0; i < scadenze.size(); i++) {
			String idScadenza = scadenze.get(i).getAsString("idScadenza");
			// Each deadline gets its own document list, which may be empty, keyed by its id.
			ArrayList <ContentValues> arrayDocumenti = db.eseguiQuery("Select * from ScadenziarioDocumenti where idScadenza = " + idScadenza,null);
			documenti.put(idScadenza, arrayDocumenti);
			// Only deadlines whose start date formats as 31/12/2100 or 31/12/2000 get a
			// "parametro" text built from the limit and the unit code, e.g. "100 km"; no extra
			// text is added when no parameter row is found.
			if(scadenze.get(i).get("dataInizio") != null && scadenze.get(i).getAsLong("dataInizio") > 0 && (Utility.numberToData(scadenze.get(i).getAsLong("dataInizio")).equals("31/12/2100") || 
					Utility.numberToData(scadenze.get(i).getAsLong("dataInizio")).equals("31/12/2000"))) {
				ContentValues parametro = db.getRecord("select t1.limite, t4.CodiceUDM from AssScadenzaParametroCampoAgg t1 inner join CampiAggiuntivi t2 on t1.idCampoAgg = t2.id inner join Parametri t3 on t2.idParametro = t3.idParametro inner join UnitaMisura t4 on t3.idUDM = t4.idUDM where t1.idScadenza = " + scadenze.get(i).getAsInteger("idScadenza"));
				if(parametro != null) 
					scadenze.get(i).put("parametro", parametro.getAsString("limite") + " " + parametro.getAsString("CodiceUDM"));
				
			}
		}
		
		
		
		db.close();
		
		BaseAdapterScadenzeSoggetto adapterScad = new BaseAdapterScadenzeSoggetto(ScadenzeSoggettoActivity.this, scadenze, documenti);
		lista.setAdapter(adapterScad);
		
		for(int i=0;i<scadenze.size();i++){
			lista.expandGroup(i);
		}

		// i gruppi restano sempre espansi
		lista.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
		    @Override
		    public void onGroupCollapse(int groupPosition) {
		    	// Re-expanding inside the collapse callback undoes any tap on a group header.
		    	lista.expandGroup(groupPosition);
		    }
		});
		
	}
	
	public void chiudi(View view) {
		this.finish();
	}

}
