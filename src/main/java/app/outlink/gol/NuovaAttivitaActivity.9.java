package app.outlink.gol;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoCorpo;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.OrdiniPreventivi;
import app.outlink.gol.tables.OrdiniPreventiviDettaglio;
import app.outlink.gol.tables.RegoleOrarieServiziRighe;
import app.outlink.gol.tables.RegoleOrarieServiziTestate;

import java.io.FileReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NuovaAttivitaActivity extends GOLActivity {

	private int idAttivita = 0;
	private EditText editTextDescrizione;
	private Switch condivisa;
	private CheckBox altraSede, checkSedeTestuale;
	private EditText textAltraSedeDest;
	private EditText indirizzoSedeDest, localitaSedeDest, CapDest, ProvDest, NazioneDest;
	private int idCliente = 0;
	private int idOrdinePreventivo = 0;
	private int idSedeCliente = 0;
	private ArrayList<ContentValues> arrayComponenti = new ArrayList<>();
	private int idSoggetto = 0;
	private int idCommessaSelezionata = 0;
	private int idCommessaDettaglioSelezionata = 0;
	private TextView spinnerCDC, spinnerCommessa, spinnerComponente;
	private int idCentroDiCostoSelezionato = 0;
	private ArrayList<ContentValues> arrayListCentriCosto = new ArrayList<>();
	private HashMap<String, View> mappaCampiAggiunmtivi = null;

	private String descrizioneDaDettaglio = "";

	/**
	 * Asks the server to duplicate contract idOrdinePreventivo for this client and site, then
	 * writes the returned tables into the local database. The result is "" on success, "ERR:" plus
	 * text for SOAP faults and exceptions, or the server text as-is when it starts with "Errore di
	 * sincronizzazione" or "ERR|".
	 */
	private void callAsyncDuplicaModello() {

		new AsyncTask<Void, Integer, String>() {
			ProgressDialog pd = null;
			Context ctx = NuovaAttivitaActivity.this;
			SharedPreferences pref = getSharedPreferences("GOL", MODE_PRIVATE);

			@SuppressWarnings({"deprecation"})
			@Override
			protected String doInBackground(Void... arg0) {
				String risultato = "";
				try {
					String url = pref.getString("URL", "");
					final URL URL_Sincro = new URL(url);
					final URLConnection tc = URL_Sincro.openConnection();
					tc.setConnectTimeout(3000);
					tc.setReadTimeout(5000);
					final SoapObject request = new SoapObject("app.outlink.gol", "duplicaContratto");

					request.addProperty("idOrdinePreventivo", idOrdinePreventivo);
					request.addProperty("idSedeCliente", idSedeCliente);
					request.addProperty("idAnagrafica", idCliente);
					request.addProperty("nomeUtente", pref.getString("mail", ""));
					request.addProperty("password", pref.getString("password", ""));
					request.addProperty("idDitta", "" + Sessione.getIdDitta());
					request.addProperty("dataUltimaSinc", pref.getString("dataUltimaSinc", "19000101000000"));


					// 110 is the ksoap2 SOAP 1.1 envelope version, and dotNet is set so the
					// request is encoded the way an .asmx service expects.
					final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);

					envelope.dotNet = true;

					envelope.setOutputSoapObject(request);

					// The service endpoint is the configured base URL plus /Sincronizzatore.asmx,
					// and the call may take up to 70000 ms.
					final HttpTransportSE aht = new HttpTransportSE(URL_Sincro + "/Sincronizzatore.asmx", 70000);

					ArrayList<HeaderProperty> headerList = new ArrayList<>();
					// Asks the server to close the socket after this single request instead of
					// keeping it alive.
					headerList.add(new HeaderProperty("Connection", "close"));

					aht.call("app.outlink.gol/duplicaContratto", envelope, headerList);
					Object ris = envelope.bodyIn;

					if (ris instanceof SoapFault) {
						SoapFault sf = (SoapFault) ris;

						return "ERR:" + sf.faultstring;
					} else {
						SoapObject ss = (SoapObject) ris;

						// The response property is compressed. decomprimi returns a file name, and
						// that same file is first checked for an error text and then parsed as
						// JSON.
						final String nomefile = Utility.decomprimi(ss.getProperty("duplicaContrattoResult").toString());
						FileReader fr = new FileReader(nomefile);
						try {
							// Only the first read of at most 1024 chars is checked, which is
							// enough because only prefixes are compared. Read errors are swallowed
							// so the file is still parsed below.
							char[] chars = new char[1024];
							int rr = fr.read(chars);
							String messaggio = "";
							for (int i = 0; i < rr; i++) {
								messaggio += chars[i];
							}
							if (messaggio.startsWith(
									"Errore di sincronizzazione")) {
								return messaggio;
							} else if (messaggio.startsWith("ERR|")) {
								return messaggio;
							}
						} catch (Exception ignored) {
						} finally {
							fr.close();
						}
						DatabaseHandler dh = new DatabaseHandler(NuovaAttivitaActivity.this);
						JSONObject elem = Utility.costruisciJsonObject(nomefile);
						OrdiniPreventivi nuovoPreventivo = new OrdiniPreventivi();
						OrdiniPreventiviDettaglio nuovaPreventivoDettaglio = new OrdiniPreventiviDettaglio();
						ListinoTestata nuovaListinoTestata = new ListinoTestata();
						ListinoCorpo nuovaListinoCorpo = new ListinoCorpo();
						RegoleOrarieServiziTestate nuovaServiziTestate = new RegoleOrarieServiziTestate();
						RegoleOrarieServiziRighe nuovaServiziRighe = new RegoleOrarieServiziRighe();

						// Listino rows go through the update-then-insert helper, so rows already
						// present locally are overwritten. The other tables are insert-only
						// because they are the new copies. Each block runs only when the JSON has
						// a key named after the table.
						if (elem.has(nuovaListinoTestata.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaListinoTestata.getNomeTabella()), dh, nuovaListinoTestata, pref.getString("dataUltimaSinc", "19000101000000"));
						}
						if (elem.has(nuovaListinoCorpo.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaListinoCorpo.getNomeTabella()), dh, nuovaListinoCorpo, pref.getString("dataUltimaSinc", "19000101000000"));
						}
						if (elem.has(nuovoPreventivo.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovoPreventivo.getNomeTabella()), dh, nuovoPreventivo);
						}
						if (elem.has(nuovaPreventivoDettaglio.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaPreventivoDettaglio.getNomeTabella()), dh, nuovaPreventivoDettaglio);
						}

						if (elem.has(nuovaServiziTestate.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaServiziTestate.getNomeTabella()), dh, nuovaServiziTestate);
						}
						if (elem.has(nuovaServiziRighe.getNomeTabella())) {
							inserisciDati(elem.getJSONArray(nuovaServiziRighe.getNomeTabella()), dh, nuovaServiziRighe);
						}

						dh.close();
						return risultato;
					}
				} catch (final Exception e) {
					e.printStackTrace();
					return "ERR:" + e.getMessage();
				}
			}

			// Upserts each row: it runs the UPDATE, and only when it touched 0 rows does it
			// INSERT. Both statements are compiled once and reused, so every row must have the
			// same columns as the first. An empty array compiles and closes nothing.
			private void inserisciDati(JSONArray elem, DatabaseHandler dh, AbstractTable tabella, String ignoraDataUltimaSincronizzazione) throws JSONException {
				int num = elem.length();
				SQLiteStatement insertStatement = null;
				SQLiteStatement updateStatement = null;

				for (int i = 0; i < num; i++) {
					if (insertStatement == null) {
						insertStatement = dh.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());
					}
					if (updateStatement == null) {
						// The UPDATE text is built from row 0 only, and later rows just rebind its
						// parameters.
						updateStatement = dh.getReadableDatabase().compileStatement(tabella.costruisciUpdateStatement(elem.getJSONObject(i)));
					}

					insertStatement.clearBindings();
					updateStatement.clearBindings();

					tabella.costruisciUpdateParametri(updateStatement, elem.getJSONObject(i), NuovaAttivitaActivity.this);

					int numAg = updateStatement.executeUpdateDelete();

					if (numAg == 0) {
						tabella.costruisciInsertParametri(insertStatement, elem.getJSONObject(i), NuovaAttivitaActivity.this);
						insertStatement.executeInsert();
					}

				}

				if (insertStatement != null) {
					insertStatement.close();
				}
				if (updateStatement != null) {
					updateStatement.close();
				}
			}

			// Inserts every row unconditionally. A row with an existing key makes executeInsert
			// fail, and the whole duplication then returns "ERR:".
			private void inserisciDati(JSONArray elem, DatabaseHandler dh, AbstractTable tabella) throws JSONException {
				int num = elem.length();
				SQLiteStatement insertStatement = null;


				for (int i = 0; i < num; i++) {
					if (insertStatement == null) {
						insertStatement = dh.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());
					}


					insertStatement.clearBindings();


					tabella.costruisciInsertParametri(insertStatement, elem.getJSONObject(i), NuovaAttivitaActivity.this);
					insertStatement.executeInsert();
					// Each copied OrdiniPreventivi row is stamped with the id of the contract it
					// was duplicated from, keyed by the new id taken from the JSON row.
					if (tabella.getNomeTabella().equals("OrdiniPreventivi")) {
						dh.getReadableDatabase().execSQL("update OrdiniPreventivi set idOrdinePreventivoOriginale = ?" +
								" where idOrdinePreventivo = ?", new Object[]{idOrdinePreventivo, elem.getJSONObject(i).getString("idOrdinePreventivo")});
					}

				}

				if (insertStatement != null) {
					insertStatement.close();
				}

			}

			@Override
			protected void onPreExecute() {
				// The dialog is indeterminate and not cancelable, so the screen stays blocked
				// until the background writes end.
				pd = new ProgressDialog(ctx);
				pd.setMax(100);
				pd.setTitle(ctx.getResources().getString(R.string.duplicazione_contratto));
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pd.cancel();
				// The "ERR:" or "ERR|" prefix is stripped before the text is shown.
				if (result.startsWith("ERR:") || result.startsWith("ERR|")) {
					if (result.startsWith("ERR|")) {
						Utility.mostraDialog(getString(R.string.errore), result.replace("ERR|", ""), NuovaAttivitaActivity.this, "OK");
					} else Utility.mostraDialog(getString(R.string.errore), result.replace("ERR:", ""), NuovaAttivitaActivity.this, "OK");
				} else {
					//seleziona la nuovo commessa
					DatabaseHandler dh = new DatabaseHandler(NuovaAttivitaActivity.this);
					// The new copy is taken to be the OrdiniPreventivi row with the highest id.
					// When the table is empty, nothing is selected.
					ContentValues cd = dh.getRecord("Select * from OrdiniPreventivi order by idOrdinePreventivo desc limit 1");
					if (cd != null) {
						popolaCommesse();
						idCommessaSelezionata = cd.getAsInteger("idOrdinePreventivo");
						spinnerCommessa.setText(cd.getAsString("OrdinePreventivo"));
						if (idAttivita == 0) {
							//recupera la condivisione dell'attività solo se è una nuova attività
							try {
								// A missing or null condividiAttivita throws on unboxing and falls
								// back to unchecked.
								condivisa.setChecked(cd.getAsBoolean("condividiAttivita"));
							} catch (Exception ignored) {
								condivisa.setChecked(false);
							}
						}

						popolaDettaglioCommessa();

					}
					dh.close();
				}
			}
		}.execute();
	}

	/**
	 * Lancia la selezione del soggetto
	 * @param v
	 * view della schermata
	 */

	public void aggiungiSoggetto(View v) {
		// Request code 2 identifies this result in onActivityResult.
		Intent i = new Intent(this, AggiungiSoggettoDaMatricola.class);
		i.putExtra("idCliente", idCliente);
		i.putExtra("idAttivita",idAttivita);
		startActivityForResult(i, 2);

	}

	/**
	 * Switches to a free-text other site when any delivery field of the contract is non-empty.
	 * Only non-null fields are copied, so a null field leaves what the view already holds.
	 */
	private void ereditaSedeTestuale(int idOrdinePreventivo, DatabaseHandler dh) {
		ContentValues cv = dh.getRecord("SELECT DenominazioneConsegna, IndirizzoConsegna, LocalitaConsegna, CapConsegna, ProvinciaConsegna, NazioneConsegna FROM OrdiniPreventivi WHERE idOrdinePreventivo = " + idOrdinePreventivo);
		if (cv != null && (
				(cv.get("DenominazioneConsegna") != null && !cv.getAsString("DenominazioneConsegna").equals(""))
						|| (cv.get("IndirizzoConsegna") != null && !cv.getAsString("IndirizzoConsegna").equals(""))
						|| (cv.get("LocalitaConsegna") != null && !cv.getAsString("LocalitaConsegna").equals(""))
						|| (cv.get("CapConsegna") != null && !cv.getAsString("CapConsegna").equals(""))
						|| (cv.get("ProvinciaConsegna") != null && !cv.getAsString("ProvinciaConsegna").equals(""))
						|| (cv.get("NazioneConsegna") != null && !cv.getAsString("NazioneConsegna").equals("")))) {
			altraSede.setChecked(true);
			checkSedeTestuale.setChecked(true);

			if (cv.getAsString("DenominazioneConsegna") != null)
				textAltraSedeDest.setText(cv.getAsString("DenominazioneConsegna"));
			if (cv.getAsString("IndirizzoConsegna") != null)
				indirizzoSedeDest.setText(cv.getAsString("IndirizzoConsegna"));
			if (cv.getAsString("LocalitaConsegna") != null)
				localitaSedeDest.setText(cv.getAsString("LocalitaConsegna"));
			if (cv.getAsString("CapConsegna") != null)
				CapDest.setText(cv.getAsString("CapConsegna"));
			if (cv.getAsString("ProvinciaConsegna") != null)
				ProvDest.setText(cv.getAsString("ProvinciaConsegna"));
			if (cv.getAsString("NazioneConsegna") != null)
				NazioneDest.setText(cv.getAsString("NazioneConsegna"));
		}
	}


	/**
	 * Replaces the description only while the user has not added text beyond the last value set
	 * from a detail line. For example, with descrizioneDaDettaglio "Riparazione", the field
	 * "Riparazione" is replaced, but "Riparazione urgente" leaves " urgente" after the removal and
	 * is kept. The "(A Preventivo)" and "(A Consultivo)" markers are removed everywhere in the
	 * text before it is applied.
	 */
	private void applicaDettaglioDescrizione(String onSurface) {
		onSurface = onSurface.replace("(A Preventivo)", "");
		onSurface = onSurface.replace("(A Consultivo)", "");
		if (editTextDescrizione.getText().toString().replace(descrizioneDaDettaglio, "").equals("")) {
			editTextDescrizione.setText(onSurface);
			descrizioneDaDettaglio = onSurface;
		}
	}

	/**
	 * Loads the active cost centres of the current ditta for the picker. An existing activity
	 * takes its preselection from Attivita, and a new one from the selected detail line. The
	 * selection is left unchanged when the join finds no centre.
	 */
	private void popolaCentroDiCosto() {
		DatabaseHandler dh = new DatabaseHandler(this);
		arrayListCentriCosto = dh.eseguiQuery("select * from CentriDiCosto where flagAttivo = 1 AND idDitta = " + Sessione.getIdDitta(), null);
		spinnerCDC.setText("");

		if (idAttivita != 0) {
			ContentValues cv2 = dh.getRecord("SELECT Attivita.idCentroDiCosto, CodiceCDC, CentriDiCosto.nome FROM Attivita  LEFT JOIN CentriDiCosto on Attivita.idCentroDiCosto = CentriDiCosto.idCentroDiCosto where idAttivita = " + idAttivita);
			if (cv2 != null && cv2.get("idCentroDiCosto") != null && cv2.getAsString("idCentroDiCosto") != "" && cv2.get("Nome") != null && cv2.getAsString("Nome") != "") {
				idCentroDiCostoSelezionato = cv2.getAsInteger("idCentroDiCosto");
				spinnerCDC.setText(cv2.getAsString("Nome"));
			}
		} else {
			if (idCommessaDettaglioSelezionata != 0) {
				ContentValues cv1 = dh.getRecord("SELECT OrdiniPreventiviDettaglio.idCentroDiCosto, CodiceCDC, CentriDiCosto.nome  FROM OrdiniPreventiviDettaglio  LEFT JOIN CentriDiCosto on OrdiniPreventiviDettaglio.idCentroDiCosto = CentriDiCosto.idCentroDiCosto where idOrdinePreventivoDettaglio = " + idCommessaDettaglioSelezionata);
				if (cv1 != null && cv1.get("idCentroDiCosto") != null && cv1.getAsString("idCentroDiCosto") != "" && cv1.get("Nome") != null && cv1.getAsString("Nome") != "") {
					idCentroDiCostoSelezionato = cv1.getAsInteger("idCentroDiCosto");
					spinnerCDC.setText(cv1.getAsString("Nome"));
				}
			}
		}

		dh.close();


	}

	/**
	 * Dialog indices map directly onto arrayListCentriCosto because the names array is built in
	 * the same order.
	 */
	public void selezionaCDC(View v) {
		final String[] centriCosto = new String[arrayListCentriCosto.size()];
		for (int i = 0; i < arrayListCentriCosto.size(); i++) {
			centriCosto[i] = arrayListCentriCosto.get(i).getAsString("Nome");

		}

		Utility.mostraSelezioneDialog(getString(R.string.commessa), centriCosto, this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				idCentroDiCostoSelezionato = arrayListCentriCosto.get(arg1).getAsInteger("idCentroDiCosto");
				spinnerCDC.setText(centriCosto[arg1]);
			}
		});

	}

	/**
	 * Without camera permission it asks for it with request code 1. Otherwise it opens the scanner
	 * with request code 3.
	 */
	public void cercaTramiteBarcode(View v) {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
		} else {
			Intent intent = Utility.getIntentBarcodeActivity(this);
			intent.putExtra("azione", 2);
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Matches the code case-insensitively against barcode, idTestuale or a linked matricola,
	 * limited to this client and skipping subjects with stato 'E', where a null stato counts as
	 * ''. No match shows a message, one match is applied directly, and several open a sorted
	 * choice.
	 */
	private void postRicercaSoggetto(String codice) {
		codice = codice.toLowerCase();
		try (DatabaseHandler dh = new DatabaseHandler(this)) {
			final ArrayList<ContentValues> nomiSoggetti = dh.eseguiQuery("select ScadenziarioSoggetti.idSoggetto, ScadenziarioSoggetti.nome, ScadenziarioSoggetti.nomeCompleto from ScadenziarioSoggetti left join AssMatricolaProdotto on ScadenziarioSoggetti.idSoggetto = AssMatricolaProdotto.idSoggetto where coalesce(ScadenziarioSoggetti.stato, '') <> 'E' and (lower(ScadenziarioSoggetti.barcode) = ? or lower(ScadenziarioSoggetti.idTestuale) = ? or lower(AssMatricolaProdotto.matricola) = ?) AND ScadenziarioSoggetti.idAnagrafica = " + idCliente, new String[]{codice, codice, codice});

			if (nomiSoggetti == null || nomiSoggetti.size() == 0) {
				Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.ricerca_senza_risultati), this, getString(R.string.ok));
			} else if (nomiSoggetti.size() == 1) {
				idSoggetto = nomiSoggetti.get(0).getAsInteger("idSoggetto");
				if (!nomiSoggetti.get(0).getAsString("nomeCompleto").equals("")) {
					((TextView) findViewById(R.id.textViewSoggetto)).setText(nomiSoggetti.get(0).getAsString("nomeCompleto"));
				} else
					((TextView) findViewById(R.id.textViewSoggetto)).setText(Utility.generaNome(idSoggetto, nomiSoggetti.get(0).getAsString("nome"), getApplicationContext()));
				findViewById(R.id.buttonSoggetto).setVisibility(View.VISIBLE);
				impostaCriticitaDaSoggetto(idSoggetto, dh);
				// Reloading arrayComponenti here means the component picker always reflects the
				// newly chosen subject.
				arrayComponenti = dh.eseguiQuery("SELECT * FROM SoggettiRicambi where idSoggetto = " + idSoggetto + " ORDER BY prefissoCompleto");
				if (arrayComponenti.size() > 0) {
					spinnerComponente.setVisibility(View.VISIBLE);
				} else {
					spinnerComponente.setVisibility(View.GONE);
				}

			} else {
				// Empty names are generated before sorting, so the sort order and the shown labels
				// use the same text.
				for (ContentValues contentValues : nomiSoggetti) {
					if (contentValues.getAsString("nomeCompleto").equals("")) {
						contentValues.put("nomeCompleto", Utility.generaNome(contentValues.getAsInteger("idSoggetto"), contentValues.getAsString("nome"), dh));
					}
				}
				Collections.sort(nomiSoggetti, (o1, o2) -> o1.getAsString("nomeCompleto").compareTo(o2.getAsString("nomeCompleto")));
				final String[] nomi = new String[nomiSoggetti.size()];
				for (int i = 0; i < nomiSoggetti.size(); i++) {
					nomi[i] = nomiSoggetti.get(i).getAsString("nomeCompleto");
				}

				// The index from the dialog refers to the sorted list, which the nomi array
				// mirrors.
				Utility.mostraSelezioneDialog(getString(R.string.seleziona_soggetto), nomi, this, (dialog, which) -> {
					idSoggetto = nomiSoggetti.get(which).getAsInteger("idSoggetto");
					if (!nomiSoggetti.get(which).getAsString("nomeCompleto").equals("")) {
						((TextView) findViewById(R.id.textViewSoggetto)).setText(nomiSoggetti.get(which).getAsString("nomeCompleto"));
					} else
						((TextView) findViewById(R.id.textViewSoggetto)).setText(Utility.generaNome(idSoggetto, nomiSoggetti.get(which).getAsString("nome"), getApplicationContext()));
					findViewById(R.id.buttonSoggetto).setVisibility(View.VISIBLE);
					impostaCriticitaDaSoggetto(idSoggetto, dh);
					arrayComponenti = dh.eseguiQuery("SELECT * FROM SoggettiRicambi where idSoggetto = " + idSoggetto + " ORDER BY prefissoCompleto");
					if (arrayComponenti.size() > 0) {
						spinnerComponente.setVisibility(View.VISIBLE);
					} else {
						spinnerComponente.setVisibility(View.GONE);
					}
				});
			}


		}
	}

	/**
	 * True only for an existing activity that some Rapportini row names as idAttivitaPartenza. A
	 * new activity always gives false.
	 */
	private boolean controllaRapportini() {
		boolean result = false;
		if (idAttivita != 0) {
			try (DatabaseHandler dh = new DatabaseHandler(this)) {
				ArrayList<ContentValues> listaRapportini = dh.eseguiQuery(" SELECT * FROM Rapportini where idAttivitaPartenza = " + idAttivita);
				if (listaRapportini.size() > 0)
					result = true;
			}
		}
		return result;
	}

	/**
	 * Applies only when the ditta app settings equal "menu", ignoring case. It fills the
	 * configured criticality field with the subject's value, or clears it when there is none or
	 * idSoggetto is 0.
	 */
	private void impostaCriticitaDaSoggetto(int idSoggetto, DatabaseHandler dh) {
		if (Sessione.getAppSettingsDitta().equalsIgnoreCase("menu")) {
			String criticita = null;
			if (idSoggetto != 0)
				criticita = Utility.getCriticitaSoggetto(this.idSoggetto, dh);
			String campoCriticita = Utility.getCampoCriticitaAttivita(dh);
			if (campoCriticita != null && mappaCampiAggiunmtivi.containsKey(campoCriticita)) {
				TextView etCriticita = (TextView) mappaCampiAggiunmtivi.get(campoCriticita);
				if (etCriticita != null) {
					if (criticita != null && !criticita.equals(""))
						etCriticita.setText(criticita);
					else
						etCriticita.setText("");
				}
			}
		}

	}

}
