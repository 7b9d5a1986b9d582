package app.outlink.gol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;
import app.outlink.gol.tables.DatabaseHandler;
import java.io.File;
import java.util.ArrayList;

/**
 * Background sync task. Before it starts, onPreExecute refuses to run while an earlier sync is
 * unfinished or unsynced local reports exist.
 */
public class Sincronizzatore extends AsyncTask<Void, Integer, String> {

	public static final String VERSIONE_SINCRONIZZATORE = "9";
	
    private boolean postDeadLock = false;
    public boolean isPostDeadLock() {
        return postDeadLock;
    }
    public void setPostDeadLock(boolean postDeadLock) {
        this.postDeadLock = postDeadLock;
    }
	
	private static final String NAMESPACE = "outlink.app.appel";
	private static String URLtxt = "";

	ProgressDialog progressDialog;
	Context context = null;

	DatabaseHandler myDatabaseHandler = null;
	private final boolean downloadCompleto = false;
	private int idAttivitaAggiornamentoRapportini = 0;
	private int idSoggettoAttivitaMappa = 0;

	private final ArrayList<String> firmeTxt = new ArrayList<String>();
	private final ArrayList<String> rimborsiTxt = new ArrayList<String>();
	private final ArrayList<String> allegatiTxt = new ArrayList<String>();
	private final ArrayList<String> fileTxt = new ArrayList<String>();
	private final ArrayList<String> fileSoggTxt = new ArrayList<String>();
	private final ArrayList<String> mappeTxt = new ArrayList<String>();
	private final ArrayList<String> datiUlterioriUploadTxt = new ArrayList<String>();
	private ArrayList<String> firmeDaTenere = null;

	private final Integer tipoOperatore = Sessione.getTipoOperatore();

	private File dirFimre = null;
	private File dirFirmeReport = null;
	private File dirAllegati = null;
	private File dirRimborsi = null;
	private File dirFile = null;
	private File dirFileSogg = null;
	private File dirMappe = null;
	private File dirDatiUlteriori = null;
	private String codiceUnivocoSessione = "";

	private String tabellaCorrente = "";
	private boolean continuaTabella = false;

	public Sincronizzatore(Context context) {

		this.context = context;

	}

	@Override
	protected void onPreExecute() {
		// The context must be both a GOLActivity and an Activity, or the casts below throw
		// ClassCastException.
		super.onPreExecute();

		// Costruisco il progress dialog
		progressDialog = new ProgressDialog(context);
		((GOLActivity) context).setDialogToDismiss(progressDialog);
		progressDialog.setTitle(context.getString(R.string.sincronizzazione));
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		// Null formats hide the count and percent text beside the bar.
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setProgressPercentFormat(null);
		progressDialog.show();

		// Forzo lo schermo a rimanere acceso
		((Activity) context).getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// se siamo connessi all'app
		if (Sessione.getidContatto() > 0) {

			// A Log_Sincro row with esito 0 marks an earlier sync session that never completed.
			DatabaseHandler dh = new DatabaseHandler(context);

			ContentValues CV = dh
					.getRecord("select esito,idSessioneSincro from Log_Sincro where esito = 0");

			dh.close();

			if (CV != null) {

				// Checking for null first keeps getAsInteger from failing on unboxing a missing
				// value.
				if (CV.get("esito") != null
						&& CV.getAsInteger("esito") == 0) {

					Utility.VerificaIntegritaSincronizzazione(
							CV.getAsString("idSessioneSincro"), context);

					// Cancelling before the work starts means onCancelled is delivered instead of
					// onPostExecute. There is no return, so the report check below still runs.
					cancel(true);

                    progressDialog.cancel();

                }

            }

        }

		// se siamo connessi all'app
		if (Sessione.getidContatto() > 0) {

			// Finds local-only reports (negative id) not flagged for sync whose starting activity
			// is local, or which use local activities waiting to sync.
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

			ArrayList<ContentValues> rapportiniNonSalvati = dh
					.eseguiQuery(sqlSelectRapportini);
			dh.close();

			if (rapportiniNonSalvati != null && rapportiniNonSalvati.size() > 0) {

				cancel(true);
				progressDialog.cancel();

				String messaggio = context
						.getString(R.string.rapportini_da_non_sincronizzare)
						+ "\n";

				for (int i = 0; i < rapportiniNonSalvati.size(); i++) {

					// Rows lacking a name or a date are left out of the list but still block the
					// sync.
					if (rapportiniNonSalvati.get(i).get("RagioneSociale") != null
							&& !rapportiniNonSalvati.get(i)
							.getAsString("RagioneSociale")
							.equals("")
							&& rapportiniNonSalvati.get(i)
							.get("DataRapportino") != null) {

						String dataRapportino = Utility
								.numberToData(rapportiniNonSalvati.get(i)
										.getAsLong("DataRapportino"));

						String cliente = "Rapportino per "
								+ rapportiniNonSalvati.get(i)
								.getAsString("RagioneSociale").toUpperCase()
								+ " del " + dataRapportino;

						// Caps each entry at 60 characters plus "...", so 63 at most.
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

}
