package app.outlink.gol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileSoggetti;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sincronizzatore extends AsyncTask<Void, Integer, String> {

	private int idSoggettoAttivitaMappa;
	private int idAttivitaAggiornamentoRapportini;

	Context context = null;

	ProgressDialog progressDialog;

	// codice univoco della sessione di sincronizzazione
	private String codiceUnivocoSessione;

	private String tabellaCorrente;

	private boolean continuaTabella;

	/**
	 * Inserisce i dati arrivati dal webserver nel database/file locale.
	 *
	 * @param dati il JSONArray contenente i record da scrivere in tabella
	 * @param db DatabaseHandler del database locale/file
	 * @param tabella tabella in oggetto
	 * @param urlChiamata nome del servizio invocato
	 * @throws JSONException
	 */
	private void inserisciDati(JSONArray dati, DatabaseHandler db, AbstractTable tabella, String urlChiamata) throws JSONException{

		long prima = System.currentTimeMillis();

		int valoreProgressBar = progressDialog.getProgress();

		SQLiteStatement insert = null;
		SQLiteStatement update = null;
		boolean isAggiorna = true;
		boolean isCancellaTabella = false;

		if (tabellaCorrente.equals(tabella.getNomeTabella()))
			isCancellaTabella = false;
		else
			isCancellaTabella = true;

		tabellaCorrente = tabella.getNomeTabella();

		if (this.idAttivitaAggiornamentoRapportini==0 && this.idSoggettoAttivitaMappa==0) {
			if (Utility.isTabellaSincGlobale(tabella) || isSincGlobale(urlChiamata)) {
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

			if (insert == null)
				insert = db.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());

			if (update == null)
				update = db.getReadableDatabase().compileStatement(tabella.costruisciUpdateStatement(dati.getJSONObject(indice)));

			insert.clearBindings();
			update.clearBindings();

			int Updated = 0;

			if (isAggiorna) {

				// faccio l'update
				// l'update deve arrivare come prima cosa
				// l'inserimento avviene solo se non e' stato fatto l'update

				// Controllo annotazioni se non nuove
				if (tabella.getNomeTabella().equals("Attivita")) {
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

				tabella.costruisciUpdateParametri(update, dati.getJSONObject(indice), context);

				Updated = update.executeUpdateDelete();
			}

			if (tabella.getNomeTabella().equals("Planner")) {

				JSONObject dato = dati.getJSONObject(indice);
				try {
					dato.getInt("idAttivita");
					db.eseguiQuery(" UPDATE Planner set daSincronizzare = 0 where daSincronizzare = 1 ");
				} catch (Exception ex) {
				}
			}

			if (tabella.getNomeTabella().equals("MotivazioniAssenza")) {
				JSONObject dato = dati.getJSONObject(indice);				
				int idMotivazione = 0;
				try {
					idMotivazione = dato.getInt("idMotivazione");
				} catch (Exception ex) {
				}
				dato.put("idMotivazione", idMotivazione);
			}

			if (tabella.getNomeTabella().equals("ProfiloUtenze")) {
				if (!dati.getJSONObject(indice).has("AbilitatoPrezziAPP"))
					dati.getJSONObject(indice).put("AbilitatoPrezziAPP", 1);
			}

			// se Updated = 0 vuol dire che il recod non esistva e deve essere fatto l'insert
			if (Updated == 0) {
				tabella.costruisciInsertParametri(insert, dati.getJSONObject(indice), context);
				insert.executeInsert();
			}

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
				if(dato.get("idOperatoreAttivita")!=null)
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
				File cartella = new File(FileSoggetti.CARTELLA_ALLEGATI);
				File file = new File(cartella + File.separator + dati.getJSONObject(indice).getString("nomeFittizzio"));
				// cancello l'allegato corrispondente
				if (file.exists() && isDentroCartella(cartella, file))
					file.delete();
			}
		}

		if (tabella.getNomeTabella().equals("Attivita")) {

			SharedPreferences sp = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
			SharedPreferences.Editor spe = sp.edit();
			spe.putString("nuovaAttivita", "" + appNuove);
			spe.putString("annotazioniModificate", String.valueOf(annNuove));
			spe.apply();
		}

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

	private void eliminaRecordTablet (DatabaseHandler db, String nomeTabella  ) {
		AbstractTable tabella = AbstractTable.getIstanzaTabella(nomeTabella);

		if (tabella != null) {

			if (tabella.getNomeTabella().matches("RapportiniDettaglio")) {
				String sql = "Delete from " + nomeTabella + " where " +
						"idRapportino<0 and idRapportino in " +
						"(select idRapportino from Rapportini where daSincronizzare=1)";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("Attivita") ||
					tabella.getNomeTabella().matches("Rapportini") ||
					tabella.getNomeTabella().matches("AllegatiNote")) {
				String sql = "Delete from " + nomeTabella + " where " +
						tabella.getCampoNumeratore() + "<0 and daSincronizzare=1";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("AssDittaAnagrafica")) {
				db.getReadableDatabase().execSQL("Delete from " + nomeTabella + " where idAnagrafica<0");
			} else if (tabella.getNomeTabella().matches("StartStop")) {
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
				sql = "Update " + nomeTabella + " set sincCompleta = 0 where sincCompleta = 1";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().matches("AssScadenziarioSoggettiMappe")) {
				String sql ="delete from " + nomeTabella + " where "+ 
						"idAssScadenziarioSoggettiMappe< 0 or daSincronizzare=1";
				db.getReadableDatabase().execSQL(sql);			
			} else if (tabella.getNomeTabella().equals("NoteClienti")) {
				String sql = " delete  from NoteClienti " +
						" where idNota in " +
						" ( select NoteClienti.idNota " +
						" from NoteClienti  left join RapportiniDettaglio on NoteClienti.idRapportinoDettaglio = RapportiniDettaglio.idRapportinoDettaglio " +
						" left join Rapportini on RapportiniDettaglio.idRapportino = Rapportini.idRapportino " +
						" where NoteClienti.idNota < 0 " +
						" and (Rapportini.daSincronizzare = 1 OR Rapportini.idRapportino is null))";
				db.getReadableDatabase().execSQL(sql);
			} else if (tabella.getNomeTabella().equals("NotificheContatti")) {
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

	private void pulisciCompletamenteTabella (DatabaseHandler db, String nomeTabella  ) {
		AbstractTable tabella = AbstractTable.getIstanzaTabella(nomeTabella);
		if (tabella != null) {
			String sql = "Delete from " + nomeTabella;
			db.getReadableDatabase().execSQL(sql);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (((Activity)context).isDestroyed()) return;
		if (progressDialog.isIndeterminate()) {
			progressDialog.setIndeterminate(false);
		}

		if (progressDialog.getProgress() == progress[0])
			return;

		super.onProgressUpdate(progress);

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

		if (progress[0] > 0) {
			progressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
		}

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

		if(!((Activity) context).isDestroyed())
			progressDialog.cancel();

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
			ContentValues cv = db.getRecord(selectClienti);
			db.close();

			String clientiDaSegnalare = "";
			for (int i = 0; i < cv.size(); i++) {
				String cliente = cv.getAsString("cliente");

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

			if (output.startsWith("err_sincro")) {
				Resources res = context.getResources();
				Utility.mostraDialog(res.getString(R.string.errore_app),
						output.split("\\|")[1],
						context,
						"OK");					
			} else{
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

						risposta = output.replaceAll("\\|", System.getProperty("line.separator"));

						try {
							if (risposta.contains("$V$")) {
								String vincoli = risposta.substring(risposta.indexOf("$V$") + "$V$".length());
								risposta = risposta.replace(vincoli, "").replace("$V$", "");

								String dettagli = _creaTestoDettaglioVincoli(vincoli);

								if (!dettagli.trim().equals(""))
									risposta = "Errore di sincronizzazione" + "\n" + dettagli;
							}
						} catch (Exception ex) {
						}

						if (risposta.contains("(CODICE 001)")) {
							if (isPostDeadLock())
								Utility.mostraDialog("", risposta, context, "OK");
							else
								isReSincro = true;
						} else
							Utility.mostraDialog("", risposta, context, "OK");
					} else {

						SharedPreferences prefs = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						if (prefs.getString("dataUltimaSinc", "19000101000000").equals("19000101000000"))
							editor.putString("dataUltimoReset", Utility.dataOraToNumber(Calendar.getInstance()) + "");
						editor.putString("dataUltimaSinc", Utility.dataOraToNumber(Calendar.getInstance()) + "");
						editor.apply();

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

					if (isReSincro) {
						Log.i("DEADLOCK", "Secondo tentativo per deadlock sul server");

						Sincronizzatore s;

						s = new Sincronizzatore(context);

						s.setIdSoggettoAttivitaMappa(idSoggettoAttivitaMappa);
						s.setIdAttivitaAggiornamentoRapportini(idAttivitaAggiornamentoRapportini);
						s.setPostDeadLock(true);
						s.execute();
					} else {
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
							if (risposta != null && risposta.equals("OK")){
								//non contemplati
								mainActivity = new Intent(context, MenuActivity.class);
								context.startActivity(mainActivity);
							}

							if (context instanceof SettingsActivity && risposta.equals("OK")) {
								try {
									SharedPreferences sharedPref = context.getSharedPreferences("GOL", Context.MODE_PRIVATE);
									DatabaseHandler db = new DatabaseHandler(context);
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

}
