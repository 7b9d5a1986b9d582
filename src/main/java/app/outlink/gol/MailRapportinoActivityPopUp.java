/*
 * Shows a popup where the user picks the address a report (Rapportini row) is mailed to, plus an
 * optional CC list, a PEC flag and which test reports to attach. onCreate loads the report joined
 * with its customer and site and fills the default address through a fallback chain. It then
 * gathers every report sharing the same signature names and lists the test reports tied to their
 * activities, pre-selecting them from saved or company settings. The checkbox listeners keep the
 * default and custom choices exclusive and enable the matching fields. salva writes the choices
 * back, and annulla closes without writing.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.adapters.BaseAdapterSelezioneTestReport;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Rapportini;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MailRapportinoActivityPopUp extends GOLActivity {

	CheckBox checkDefault = null;
	CheckBox checkCustom = null;
	TextView mailDefault = null;
	EditText mailCustom = null;
	EditText editMailCC = null;
	CheckBox checkCC = null;
	CheckBox checkPec = null;
	TextView textCC = null;
	ListView listViewTestReport = null;

	/**
	 * Report id taken from the intent extra, 0 when the extra is missing; every single-row update
	 * in salva targets it.
	 */
	private int idRapportino = 0;
	/**
	 * When 1, the report was already synchronized, so the updates in salva also set
	 * daSincronizzare to 1.
	 */
	private int giaSincro = 0;
	
	/**
	 * Test report rows built in onCreate; a row counts as selected when its "selezione" key holds
	 * true, which salva reads to build the saved list.
	 */
	private  ArrayList<ContentValues> listTestReport = null;

	
	/**
	 * Holds key "listaRapportini": a comma-separated id list from GROUP_CONCAT, or just
	 * idRapportino; salva splits it on commas to update each grouped report.
	 */
	private ContentValues listaRapportini = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_rapportino);

		setVisualizzazionePopup(10, 3);

		// Resizes the window when the keyboard opens so the edit fields stay reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		idRapportino = getIntent().getIntExtra("idRapportino", 0 );
	    giaSincro = getIntent().getIntExtra("giaSincro", 0 );

		checkDefault = (CheckBox) findViewById(R.id.checkDefault);
		checkCustom = (CheckBox) findViewById(R.id.checkCustom);
		mailDefault = (TextView) findViewById(R.id.mailDeafault);
		mailCustom = (EditText) findViewById(R.id.editMailCustom);
		checkPec = (CheckBox) findViewById(R.id.checkPEC);
		editMailCC = (EditText) findViewById(R.id.editMailCC);
		checkCC = (CheckBox) findViewById(R.id.checkCC);
		textCC = (TextView) findViewById(R.id.textCC);
		listViewTestReport = (ListView) findViewById(R.id.listViewTestReport);

		// Default address is the starting choice; custom and CC fields stay disabled until their
		// checkboxes are ticked.
		checkDefault.setChecked(true);
		mailCustom.setEnabled(false);
		editMailCC.setEnabled(false);

		// CC controls are shown only when the optional section "MRACC" is active.
		boolean sezioneAttiva = Utility.verificaSezioneOpzionaleAttiva("MRACC", this);
		if (sezioneAttiva) {
			editMailCC.setVisibility(View.VISIBLE);
			checkCC.setVisibility(View.VISIBLE);
			textCC.setVisibility(View.VISIBLE);
		} else {
			editMailCC.setVisibility(View.GONE);
			checkCC.setVisibility(View.GONE);
			textCC.setVisibility(View.GONE);
		}

		// Try-with-resources closes the handler when the block ends, after all queries below.
		try (DatabaseHandler db = new DatabaseHandler(this))
		{
			// Left joins keep the report row even with no customer or site, and Coalesce turns
			// missing site mails into empty strings.
			String query = "select Rapportini.*," +
					"Anagrafica.*," +
					"Coalesce(SediOperative.Mail,'') as mailSede," +
					"Coalesce(SediOperative.MailRapportini,'') as mailRapportiniSede " +
					"from Rapportini left join Anagrafica ON Rapportini.idAnagrafica = Anagrafica.idAnagrafica " +
					"left join SediOperative on Rapportini.idSediOperative=SediOperative.idSedeOperativa " +
					"where idRapportino=" + idRapportino;

			ArrayList<ContentValues> item = db.eseguiQuery(query,null);
			// With no row, the fields keep their initial state and listTestReport stays null, so
			// salva skips the test report step.
			if (item.size() > 0)
			{
				ContentValues riga = item.get(0);

				// For this company setting only the customer's EmailRapportino is offered; when it
				// is empty, the default choice is disabled and the custom field becomes the only
				// option.
				if (Sessione.getAppSettingsDitta().equals("Soladria"))
				{
					if (riga.get("EmailRapportino") == null || riga.getAsString("EmailRapportino").equals("")	)
					{
						mailDefault.setText(R.string.no_mail_disponibile);
						checkDefault.setChecked(false);
						checkDefault.setEnabled(false);
						checkCustom.setChecked(true);
						mailCustom.setEnabled(true);

					}
					else
					{
						mailDefault.setText(riga.getAsString("EmailRapportino"));
					}
				}
				else
				{
					// Fallback chain for the default address: site report mail, then customer
					// EmailRapportino, then customer Mail; if all three are empty, custom is
					// forced as in the branch above.
					if (riga.get("mailRapportiniSede") == null || riga.getAsString("mailRapportiniSede").equals("")	)
					{
						//se la mail della sede è vuota prendo quella dell'anagfrafica
						if (riga.get("EmailRapportino") == null || riga.getAsString("EmailRapportino").equals("")	)
						{
							//se la mail dell'anagfrafica è vuota prendo quella del cliente
							if (riga.get("Mail") == null || riga.getAsString("Mail").equals("")	)
							{
								//se la mail del cliente è vuota non prendo nessuna mail
								mailDefault.setText(R.string.no_mail_disponibile);
								checkDefault.setChecked(false);
								checkDefault.setEnabled(false);
								checkCustom.setChecked(true);
								mailCustom.setEnabled(true);
							}
							else
							{
								mailDefault.setText(riga.getAsString("Mail"));
							}
						}
						else
						{
							mailDefault.setText(riga.getAsString("EmailRapportino"));
						}

					}
					else
					{
						mailDefault.setText(riga.getAsString("mailRapportiniSede"));
					}
				}




				// A stored mailRapportino that differs from both EmailRapportino and Mail is shown
				// as a custom address; e.g. stored "a@x" with "b@x" and "c@x" goes into the custom
				// field with custom checked.
				String mailRapportino = riga.getAsString("mailRapportino");

				if(mailRapportino != null && !mailRapportino.matches("") )
				{
					if( !mailRapportino.equals(riga.getAsString("EmailRapportino")) &&
							!mailRapportino.equals(riga.getAsString("Mail")))
					{
						mailCustom.setText(mailRapportino);
						checkDefault.setChecked(false);
						checkCustom.setChecked(true);
					}
					else
						checkDefault.setChecked(true);
				}


				// Semicolon-separated ids saved by salva: "0" means saved with nothing selected,
				// while null or empty means never saved, so the company default applies below.
				String listaTestReport = item.get(0).getAsString("listaTestReport");

				String nomeFirmaCliente = "";
				String nomeFirmaOperatore = "";


				if(item.get(0).get("nomeFirmaCliente") != null && !item.get(0).getAsString("nomeFirmaCliente").equals(""))
				{
					nomeFirmaCliente = item.get(0).getAsString("nomeFirmaCliente");
				}

				if(item.get(0).get("nomeFirmaOperatore") != null && !item.get(0).getAsString("nomeFirmaOperatore").equals(""))
				{
					nomeFirmaOperatore = item.get(0).getAsString("nomeFirmaOperatore");
				}
					listaRapportini = null;

					if (!nomeFirmaCliente.equals("") || !nomeFirmaOperatore.equals("") )
					{
						// apici raddoppiati per l'uso nel letterale SQL
						String sSQL = "SELECT GROUP_CONCAT(idRapportino) AS listaRapportini FROM Rapportini where COALESCE(nomeFirmaCliente,'') = '" + nomeFirmaCliente.replace("'", "''") + "' AND  COALESCE(nomeFirmaOperatore,'') = '" + nomeFirmaOperatore.replace("'", "''") + "'";
						//selezionare tutti i rapportini ad aggruppati di quel cliente
						listaRapportini = db.getRecord(sSQL);

					}

				// GROUP_CONCAT over no matching rows yields NULL, so both a missing record and a
				// null value fall back to the single current id.
				if(listaRapportini == null)
				{
					listaRapportini = new ContentValues();
					listaRapportini.put("listaRapportini", idRapportino);
				}
				else if(listaRapportini.get("listaRapportini") == null)
				{
					listaRapportini.put("listaRapportini", idRapportino);
				}

				// Test reports attached to a master activity must appear too, so non-zero master
				// ids are collected; e.g. masters 5 and 8 give " OR
				// AssModelliDatiUlterioriAttivita.idAttivita in(5,8) ", the substring dropping the
				// trailing comma.
				ArrayList<ContentValues> listaAttivitaDettaglio = db.eseguiQuery("SELECT RapportiniDettaglio.idAttivita, COALESCE(Attivita.idAttivitaMaster , 0) as idAttivitaMaster from RapportiniDettaglio LEFT JOIN Attivita on Attivita.idAttivita = RapportiniDettaglio.idAttivita  where idRapportino in (" + listaRapportini.getAsString("listaRapportini") + ")" );
				String aggiuntaInQuery = "";
				if (listaAttivitaDettaglio.size() > 0)
				{
					for (ContentValues attivitaDettaglio : listaAttivitaDettaglio) {
						if (attivitaDettaglio.get("idAttivitaMaster") != null && !attivitaDettaglio.getAsString("idAttivitaMaster").equals("0"))
							aggiuntaInQuery += attivitaDettaglio.getAsString("idAttivitaMaster") +  ",";
					}
					if (aggiuntaInQuery.length() > 0)
						aggiuntaInQuery = " OR AssModelliDatiUlterioriAttivita.idAttivita in(" + aggiuntaInQuery.substring(0, aggiuntaInQuery.length()-1)  + ") ";
				}

				// Lists the test reports of all activities in the grouped reports, plus their
				// masters, oldest insertion first.
				listTestReport = db.eseguiQuery("select AssModelliDatiUlterioriAttivita.idAssModelliDatiUlterioriAttivita, ModelliDatiUlteriori.nomeModello, AssModelliDatiUlterioriAttivita.DataInserimento, AssModelliDatiUlterioriAttivita.idTestReport "
						+ "from AssModelliDatiUlterioriAttivita inner join ModelliDatiUlteriori ON ModelliDatiUlteriori.idModelloDatiUlteriori = AssModelliDatiUlterioriAttivita.idModelloDatiUlteriori "
						+ "where AssModelliDatiUlterioriAttivita.idAttivita in (select idAttivita from RapportiniDettaglio where idRapportino in (" + listaRapportini.getAsString("listaRapportini") + ")) " + aggiuntaInQuery + "order by AssModelliDatiUlterioriAttivita.DataInserimento" );
				if (listTestReport != null && listTestReport.size() != 0)
				{
					if (listaTestReport != null && !listaTestReport.equals("") )
					{
						// "0" is an explicit empty choice, so every row stays unselected.
						if (!listaTestReport.equals("0"))
						{
							// Ids are matched as exact strings; e.g. "3;7" selects the rows whose
							// idAssModelliDatiUlterioriAttivita is 3 or 7.
							List<String> items = Arrays.asList(listaTestReport.split(";"));
							for (ContentValues contentValues : listTestReport)
							{
								if (items.contains(contentValues.getAsString("idAssModelliDatiUlterioriAttivita")))
									contentValues.put("selezione", true);
							}
						}
					}
					else
					{
						//Leggere da idDitta l'impostazione
						ContentValues ditta = db.getRecord("select includiTestReportMailAPP from Ditte where idDitta = " + Sessione.getIdDitta());
						if (ditta != null)
						{
							if (ditta.get("includiTestReportMailAPP") != null && ditta.getAsBoolean("includiTestReportMailAPP"))
							{
								for (ContentValues contentValues : listTestReport) {
									contentValues.put("selezione", true);
								}
							}
						}
					}

					BaseAdapterSelezioneTestReport adapterReportAttiva = new BaseAdapterSelezioneTestReport(this, listTestReport);
					listViewTestReport.setAdapter( adapterReportAttiva );
				}
				else
				{
					// With no test reports, the whole section is hidden.
					View layoutTestReports = findViewById(R.id.linearTestReport);
					layoutTestReports.setVisibility(View.GONE);
				}
			}
		}

		// Checking custom unchecks default, which fires the default listener's no-op branch, and
		// enables the field; unchecking it just disables the field.
		checkCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if( checkCustom.isChecked() )
				{
					checkDefault.setChecked(false);
					checkCustom.setChecked(true);
					mailCustom.setEnabled(true);
				}

				else if(!checkCustom.isChecked())
				{
					checkCustom.setChecked(false);
					mailCustom.setEnabled(false);
				}
			}

		});

		// Checking default unchecks custom and disables its field. Unchecking default checks
		// nothing, so both can be off, and salva then shows the empty-field toast.
		checkDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if( checkDefault.isChecked() )
				{
					checkCustom.setChecked(false);
					checkDefault.setChecked(true);
					mailCustom.setEnabled(false);
				}

				else if(!checkDefault.isChecked())
				{
					checkDefault.setChecked(false);
				}
			}

		});

		// Ticking CC enables the field and offers a pick list of every distinct CC address stored
		// on any report; picking one replaces the field text.
		checkCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (checkCC.isChecked())
				{
					editMailCC.setEnabled(true);

					final ArrayList<ContentValues>mailStoriche = new ArrayList<ContentValues>();
					DatabaseHandler db = new DatabaseHandler(MailRapportinoActivityPopUp.this);
					ArrayList<ContentValues> mailTemp = db.eseguiQuery("select distinct mailRapportinoCC from Rapportini where mailRapportinoCC is not null and mailRapportinoCC <> ''");
					mailStoriche.addAll(mailTemp);
					if (mailStoriche.size() > 0) {

						String[] mails = new String[mailStoriche.size()];

						for(int i=0; i < mailStoriche.size(); i++){
							mails[i]=mailStoriche.get(i).getAsString("mailRapportinoCC");
						}
						Utility.mostraSelezioneDialog("Mail", mails, MailRapportinoActivityPopUp.this, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								editMailCC.setText(mails[which]);
							}
						});
					}
					db.close();

				}
				else
				{
					editMailCC.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Steps run in order: test report selection on all grouped reports, PEC flag, CC, then the
	 * main address. A failed CC or custom validation returns after the earlier steps were already
	 * written, and the popup stays open.
	 */
	public void salva(View v) {

		if (listTestReport != null && listTestReport.size() > 0 )
		{
			String idAssListaReport = "";
			for (ContentValues contentValues : listTestReport) {
				// Joins selected ids with ";", e.g. rows 3 and 7 give "3;7", the format onCreate
				// splits.
				if( contentValues.get("selezione") != null && (contentValues.getAsBoolean("selezione") == true))
				{
					if (!idAssListaReport.equals(""))
						idAssListaReport = idAssListaReport + ";";
					idAssListaReport = idAssListaReport + contentValues.getAsInteger("idAssModelliDatiUlterioriAttivita");
				}
			}
			{
				// "0" records an explicit empty selection, so onCreate won't reapply the company
				// default next time.
				if (idAssListaReport.equals(""))
					idAssListaReport = "0";

				if (listaRapportini != null)
				{
					ContentValues valori = new ContentValues();
					valori.put("listaTestReport", idAssListaReport);

					Calendar adesso = Calendar.getInstance();
					valori.put("DataModifica",Utility.dataOraToNumber(adesso));

					ContentValues where = new ContentValues();

					try (DatabaseHandler db = new DatabaseHandler(this))
					{
						String[] idRapportini = listaRapportini.getAsString("listaRapportini").split(",");

						// The where values are reused, so they are cleared before each id; the
						// same listaTestReport and DataModifica go to every grouped report.
						for (String string : idRapportini) {
							where.clear();
							where.put("idRapportino", string);
							db.update(new Rapportini(), valori, where);
						}
					}
				}

			}
		}

		// Writes 1 only when checked; leaving it unchecked writes nothing.
		if (checkPec.isChecked())
		{

			ContentValues valori = new ContentValues();
			valori.put("inviaMailClientePec", 1);

			ContentValues where = new ContentValues();
			where.put("idRapportino", this.idRapportino);
			DatabaseHandler db = new DatabaseHandler(this);
			db.update(new Rapportini(), valori, where);
			db.close();
		}
		// Each ";"-separated address must pass Utility.isEmailValid; one invalid entry shows a
		// toast and stops before the main address is saved.
		if (checkCC.isChecked() && !editMailCC.getText().toString().equals(""))
		{
			String[] mail = editMailCC.getText().toString().split(";");
			for (String string : mail) {
				if (!Utility.isEmailValid(string)) {
					Toast.makeText(this, getString(R.string.indirizzo_mail_non_valido),
							Toast.LENGTH_LONG).show();
					return;
				}
			}

			ContentValues valori = new ContentValues();
			valori.put("mailRapportinoCC", editMailCC.getText().toString());
			if (giaSincro == 1) {
				valori.put("daSincronizzare", 1);
			}


			ContentValues where = new ContentValues();
			where.put("idRapportino", this.idRapportino);
			DatabaseHandler db = new DatabaseHandler(this);
			db.update(new Rapportini(), valori, where);
			db.close();
		}

		// Default address goes only to mailRapportino, while a custom one also goes to
		// indirizzoDest. Only these two branches set RESULT_OK and close.
		if( checkDefault.isChecked() && !mailDefault.getText().toString().matches("") )
		{
			ContentValues valori = new ContentValues();
			valori.put("mailRapportino", mailDefault.getText().toString());
			if (giaSincro == 1) {
				valori.put("daSincronizzare", 1);
			}


			ContentValues where = new ContentValues();
			where.put("idRapportino", this.idRapportino);
			DatabaseHandler db = new DatabaseHandler(this);
			db.update(new Rapportini(), valori, where);
			db.close();

			setResult(RESULT_OK);
			finish();
		}

		else if( checkCustom.isChecked() && !mailCustom.getText().toString().matches("") )
		{
			String[] mail = mailCustom.getText().toString().split(";");
			for (String string : mail) {
				if (!Utility.isEmailValid(string)) {
					Toast.makeText(this, getString(R.string.indirizzo_mail_non_valido),
							Toast.LENGTH_LONG).show();
					return;
				}
			}

			ContentValues valori = new ContentValues();
			valori.put("mailRapportino", mailCustom.getText().toString());
			valori.put("indirizzoDest", mailCustom.getText().toString());
			if (giaSincro == 1) {
				valori.put("daSincronizzare", 1);
			}


			ContentValues where = new ContentValues();
			where.put("idRapportino", this.idRapportino);
			DatabaseHandler db = new DatabaseHandler(this);
			db.update(new Rapportini(), valori, where);
			db.close();

			setResult(RESULT_OK);
			finish();
		}else{

			// Neither choice holds a usable address, so the popup stays open.
			Toast toast = Toast.makeText(this,R.string.campo_vuoto, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

	}

	/**
	 * Closes with RESULT_CANCELED without writing anything.
	 */
	public void annulla(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}


}
