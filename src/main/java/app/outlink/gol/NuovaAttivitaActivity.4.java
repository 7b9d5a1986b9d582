package app.outlink.gol;

import android.content.ContentValues;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import app.outlink.gol.records.CompetenzeDettaglioRecord;
import app.outlink.gol.records.CompetenzeRecord;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NuovaAttivitaActivity extends GOLActivity {

	private TextView spinnerPriorita, spinnerCommessa, spinnerDettaglioCommessa, spinnerSede, textViewOperatore, spinnerOperatore,
			spinnerComponente;
	private CheckBox checkBoxConclusa, checkBoxEsito, checkBoxRichiestaOfferta, checkBoxReponsabili;
	private AutoCompleteTextView editTextCliente;
	private EditText editTextDescrizione, ediTextOre, editTextAnnotazioni;
	private SearchableSpinner specialSpinner, specialSpinnerDettaglio;
	private GOLCalendario data;
	private EditText editTextMinuti;
	
	private int idAttivita;
	private int idCliente;
	private ArrayList<ContentValues> arrayListCommesse = new ArrayList<>(),
			arrayListDettagliCommesse = new ArrayList<>(), arrayListGruppi = new ArrayList<>(),
			arrayListGruppiDettaglio = new ArrayList<>(), arrayListOperatori = new ArrayList<>(),
			arrayListPriorita = new ArrayList<>(), arrayListSedi = new ArrayList<>(),
			arrayListOperatoriSpinner = new ArrayList<>();
	private int idSoggetto = 0, idSedeSelezionata = 0, idCompetenzaSelezionata = 0,
			idCompetenzaDettaglioSelezionata = 0, idPrioritaSelezionata = 0,
			idCommessaSelezionata = 0, idCommessaDettaglioSelezionata = 0,
			idOperatoreSelezionato, idComponenteSelezionato = 0;
	private TextView textViewCodTicket = null;
	private CheckBox checkSedeTestuale;
	private CheckBox checkRapportiniNonFatturabili; 
	private boolean daPlanner = false;
	private CheckBox altraSede;
	private Switch condivisa, pianificabile, continuativa, sincronizza;
	private HashMap<String, View> mappaCampiAggiunmtivi = null;
	private EditText textAltraSedeDest, indirizzoSedeDest, localitaSedeDest, CapDest, ProvDest, NazioneDest;
	private TextView txtContattoRiferimento;
	
	private boolean generaOrdPrevDett=false;
	private int idOrdinePreventivoOld=0;
	boolean importingData = false;

	/**
	 * Fills the form from the stored Attivita row for idAttivita. If no row exists, only the note
	 * icon and ticket visibility change.
	 */
	private void impostaValoriModifica() {
		// The ticket code is shown only for an existing activity.
		if(idAttivita > 0) textViewCodTicket.setVisibility(View.VISIBLE);
		
		final ImageView imageViewNote = (ImageView) findViewById(R.id.button1); 
		imageViewNote.setVisibility(View.VISIBLE);

		DatabaseHandler db = new DatabaseHandler(this);

		ContentValues dati = new ContentValues();
		dati.put("idAttivita", idAttivita);
		final ArrayList<ContentValues> listaAttivita = db.eseguiSelect(new Attivita(), dati, null);

		if (listaAttivita.size() > 0 ) {

			final ContentValues selectAtt = listaAttivita.get(0);
			
			// A column holding the text "null" is treated the same as a missing value.
			if (selectAtt.get("codTicket") != null && !selectAtt.getAsString("codTicket").equals("null")) {
				textViewCodTicket.setText(getString(R.string.cod_attivita)+ ": " + selectAtt.getAsString("codTicket"));
			}

			if ( selectAtt.get("idSoggetto") != null && !selectAtt.getAsString("idSoggetto").equals("null")) idSoggetto = selectAtt.getAsInteger("idSoggetto");
			
			if ( selectAtt.get("idSoggettoRicambi") != null && !selectAtt.getAsString("idSoggettoRicambi").equals("null") ) {
				idComponenteSelezionato = selectAtt.getAsInteger("idSoggettoRicambi");
				
				try (DatabaseHandler dbSogg = new DatabaseHandler(this)) {
					ContentValues sogg = dbSogg.getRecord("SELECT * FROM SoggettiRicambi where idSoggettoRicambi = " + idComponenteSelezionato);
					if(sogg != null && sogg.get("prefissoCompleto") != null) {
						spinnerComponente.setText(sogg.getAsString("prefissoCompleto") + " - " + sogg.getAsString("nome"));
					}
				}
			} 
			
			caricaSoggetto(db);
					

			if (selectAtt.get("richiestaOfferta") != null && selectAtt.getAsInteger("richiestaOfferta") == 1) {
				checkBoxRichiestaOfferta.setChecked(true);
				checkBoxReponsabili.setChecked(true);
			}
			
			if (selectAtt.get("rapportiniNonFatturabili") != null && selectAtt.getAsInteger("rapportiniNonFatturabili") == 1) {
				checkRapportiniNonFatturabili.setChecked(true);
			}

			final ArrayList<ContentValues> schedeTecnicheOfferte = db.eseguiQuery("select * from Attivita  where Attivita.idAttivitaMaster="+ idAttivita, null);
			
			if (schedeTecnicheOfferte.size() == 0) {
				View linearDettaglio = findViewById(R.id.linearDettaglio);
				linearDettaglio.setVisibility(View.GONE);
			}

			// idGruppo and idGruppoDettaglio must be present; unboxing a null Integer into int
			// throws.
			idCompetenzaSelezionata = selectAtt.getAsInteger("idGruppo");
			idCompetenzaDettaglioSelezionata = selectAtt.getAsInteger("idGruppoDettaglio");

			for (int i = 0; i < arrayListGruppi.size(); i++) {
				ContentValues valoriGruppo = arrayListGruppi.get(i);
				if (!valoriGruppo.getAsInteger("idGruppo").equals(idCompetenzaSelezionata)) continue;

				// The adapter is built here when missing, before the first selection is attempted.
				if (specialSpinner.getAdapter() == null) impostaAdapterSearchableSpinner();

				ArrayAdapter<?> arrayAdapter = (ArrayAdapter<?>) specialSpinner.getAdapter();
				String valoreCorrente = valoriGruppo.getAsString("nome");
				for (int g = 0; g < arrayAdapter.getCount(); g++) {
					CompetenzeRecord valoreSpinner = (CompetenzeRecord) arrayAdapter.getItem(g);
					// Items are matched by display text without a break, so with duplicate names
					// the last match is selected.
					if (valoreSpinner.toString().equals(valoreCorrente)) specialSpinner.setSelection(g);
				}

				// ************************** Caricamento gruppi Dettaglio
				// *******************
				arrayListGruppiDettaglio.clear();
				arrayListGruppiDettaglio.addAll(db.eseguiQuery("select * from GruppiDettagli where idGruppo="+ idCompetenzaSelezionata,	null));

				// A placeholder with id 0 and an empty name is kept at index 0, so a size above 1
				// means at least one real detail exists.
				ContentValues vuoto = new ContentValues();
				vuoto.put("idGruppoDettaglio", 0);
				vuoto.put("nome", "");
				arrayListGruppiDettaglio.add(0, vuoto);

				if ( arrayListGruppiDettaglio.size() > 1 ) {
					specialSpinnerDettaglio.setVisibility(View.VISIBLE);

					for (int a = 0; a < arrayListGruppiDettaglio.size(); a++) {
						ContentValues valoriGruppo2 = arrayListGruppiDettaglio.get(a);
						if ( !valoriGruppo2.getAsInteger("idGruppoDettaglio").equals(idCompetenzaDettaglioSelezionata) ) continue;

						ArrayAdapter<?> arrayAdapter2 = (ArrayAdapter<?>) specialSpinnerDettaglio.getAdapter();
						String valoreCorrente2 = valoriGruppo2.getAsString("nome");

						for (int b = 0; b < arrayAdapter2.getCount(); b++) {
							CompetenzeDettaglioRecord valoreSpinner2 = (CompetenzeDettaglioRecord) arrayAdapter2.getItem(b);
							if (valoreSpinner2.toString().equals(valoreCorrente2)) specialSpinnerDettaglio.setSelection(b);
						}
					}
				} else {
					specialSpinnerDettaglio.setVisibility(View.GONE);
				}
				// Only the first group with the stored id is processed.
				break;
			}
			// **************** FINE Caricamento gruppi Dettaglio
			// *******************
			if (selectAtt.getAsInteger("altraSede") == 1) {
				altraSede.setChecked(true);
				final DatabaseHandler sql = new DatabaseHandler(this);
				// An idSedeDest of 0 means no destination site. The label parts fall back to empty
				// text when absent.
				if( selectAtt.get("idSedeDest") != null && selectAtt.getAsInteger("idSedeDest") != 0 ){
					ContentValues selectSedeDest = sql.getRecord("SELECT RagioneSociale FROM Anagrafica INNER JOIN SediOperative ON SediOperative.idAnagrafica = Anagrafica.idAnagrafica where SediOperative.idSedeOperativa = " + selectAtt.getAsInteger("idSedeDest"));
					String azienda = selectSedeDest != null && selectSedeDest.containsKey("RagioneSociale")  ? selectSedeDest.getAsString("RagioneSociale") : "";
					String denom = selectAtt.containsKey("denominazioneDest") ? selectAtt.getAsString("denominazioneDest") : "";
					spinnerSede.setText(azienda + " - " + denom);
				}
				// This handler is separate from db and is closed here, whether or not the site
				// lookup ran.
				sql.close();

				textAltraSedeDest.setText(selectAtt.getAsString("denominazioneDest"));
				indirizzoSedeDest.setText(selectAtt.getAsString("indirizzoDest"));
				localitaSedeDest.setText(selectAtt.getAsString("localitaDest"));
				CapDest.setText(selectAtt.getAsString("capDest"));
				ProvDest.setText(selectAtt.getAsString("provinciaDest"));
				NazioneDest.setText(selectAtt.getAsString("nazioneDest"));

			} else {
				altraSede.setChecked(false);
			}

			// A textual site disables the site spinner, so the text fields are the only input.
			if (selectAtt.getAsInteger("sedeTestuale") == 1) {
				checkSedeTestuale.setChecked(true);
				spinnerSede.setEnabled(false);
			} else {
				checkSedeTestuale.setChecked(false);
				spinnerSede.setEnabled(true);
			}

			final ContentValues assGruppoUtenza = db.getRecord( "select * from AssociazioneGruppoOperatore where idGruppo="+ selectAtt.getAsInteger("idGruppo") + " and idOperatoreAss=" + Sessione.getidContatto());
			// Operators are loaded only if the user may assign for all competences, or belongs to
			// this group and may assign for their own.
			if ( (assGruppoUtenza != null && Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttProprieCompetenze()) || Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttTutteCompetenze()) {
				arrayListOperatori = db.eseguiQuery("select idOperatoreAss from AssociazioneGruppoOperatore "+ " inner join Contatti on Contatti.idContatto=AssociazioneGruppoOperatore.idOperatoreAss"+ " where AssociazioneGruppoOperatore.idOperatoreAss is not null and"+ " AssociazioneGruppoOperatore.idGruppo="+ selectAtt.getAsInteger("idGruppo")+ " order by Contatti.Cognome, Contatti.Nome", null);
			} else {
				arrayListOperatori = new ArrayList<>();
			}

			if (idAttivita > 0) {
				ContentValues abilitazioneModificaPerTipUte = db.getRecord("select AbilitatoModificaAttivitaApp from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = " + Sessione.getidContatto());
				if(abilitazioneModificaPerTipUte != null) {
					if( abilitazioneModificaPerTipUte.get("AbilitatoModificaAttivitaApp") != null && abilitazioneModificaPerTipUte.getAsInteger("AbilitatoModificaAttivitaApp") == 1) {
						((Button) findViewById(R.id.button_salva)).setVisibility(View.VISIBLE);
						sincronizza.setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.buttonConcludi)).setVisibility(View.GONE);
					} else {
						
						((Button) findViewById(R.id.button_salva)).setVisibility(View.GONE); 
						sincronizza.setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.buttonConcludi)).setVisibility(View.VISIBLE);
		
					}
				} else { // Disabilito il tasto salva in alto
					((Button) findViewById(R.id.button_salva)).setVisibility(View.GONE);
					sincronizza.setVisibility(View.INVISIBLE);
					((Button) findViewById(R.id.buttonConcludi)).setVisibility(View.VISIBLE);
				}
				
				// This check runs after the permission check, so state "E" overrides it. All
				// buttons are hidden and the checkboxes are frozen.
				if( selectAtt.get("statoAttivita") != null && selectAtt.getAsString("statoAttivita").equals("E")) {
					((Button) findViewById(R.id.button_salva)).setVisibility(View.GONE); 
					sincronizza.setVisibility(View.GONE);
					((Button) findViewById(R.id.buttonConcludi)).setVisibility(View.GONE);
					checkBoxReponsabili.setChecked(true);
					checkBoxReponsabili.setEnabled(false);
					checkBoxRichiestaOfferta.setChecked(true);
					checkBoxRichiestaOfferta.setEnabled(false);
					checkBoxConclusa.setEnabled(false);
					checkBoxEsito.setChecked(false);
				}
				// Keeps the order id as loaded from the row.
				idOrdinePreventivoOld = selectAtt.getAsInteger("idOrdinePreventivo");
			}

			// The spinner appears only with more than one operator. With one or none, the label
			// shows the session user instead.
			if (arrayListOperatori.size() > 1) {
				textViewOperatore.setVisibility(View.GONE);
				spinnerOperatore.setVisibility(View.VISIBLE);
				arrayListOperatoriSpinner.clear();

				for (int x = 0; x < arrayListOperatori.size(); x++) {
					int idOperatoreAss = arrayListOperatori.get(x).getAsInteger("idOperatoreAss");
					// Each operator is kept only if linked to the session ditta and marked
					// Operatore=1, so the spinner list can be shorter than arrayListOperatori.
					arrayListOperatoriSpinner.addAll(db.eseguiQuery("select * from Contatti"
							+ " inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto"
							+ " where AssociazioneContattiADitte.idDitta=" + Sessione.getIdDitta() + " and Contatti.idContatto="
							+ idOperatoreAss + " and Contatti.Operatore=1", null));

				}
				for (int o = 0; o < arrayListOperatoriSpinner.size(); o++) {
					ContentValues operatori = arrayListOperatoriSpinner.get(o);
					if ( operatori.getAsInteger("idContatto").equals( selectAtt.getAsInteger("idOperatoreAttivita") ) ) {
						spinnerOperatore.setText(operatori.getAsString("Cognome") + " " + operatori.getAsString("Nome"));
						idOperatoreSelezionato = selectAtt.getAsInteger("idOperatoreAttivita");
						break;
					}
				}
			} else {
				textViewOperatore.setText(Sessione.getNomeContatto());
			}

			if (selectAtt.getAsInteger("daSincronizzare") == 1) sincronizza.setChecked(true);
			else sincronizza.setChecked(false);

			checkBoxEsito.setChecked(false);

			if (selectAtt.get("Conclusa") != null && selectAtt.getAsInteger("Conclusa") == 1) {
				// importingData is true only while this setChecked runs, so a change listener
				// reading it can tell the load apart from a user tap.
				importingData = true;
				checkBoxConclusa.setChecked(true);
				importingData = false;
				checkBoxEsito.setVisibility(View.VISIBLE);
				// A null flag throws while unboxing and is ignored. If EsitoAttivita is null,
				// avvisoResponsabili is never read.
				try {
					if (selectAtt.getAsBoolean("EsitoAttivita") ) checkBoxEsito.setChecked(true);
					if (selectAtt.getAsBoolean("avvisoResponsabili") ) checkBoxReponsabili.setChecked(true);
				} catch (Exception ignored) {}
			} else {
				checkBoxEsito.setVisibility(View.GONE);
			}

			for (int a = 0; a < arrayListPriorita.size(); a++) {
				ContentValues priorita = arrayListPriorita.get(a);
				if (priorita.getAsInteger("priorita").equals(selectAtt.getAsInteger("priorita")) ) {
					spinnerPriorita.setText(priorita.getAsString("descrizione"));
					idPrioritaSelezionata = selectAtt.getAsInteger("priorita");
					break;
				}
			}

			editTextDescrizione.setText( selectAtt.getAsString("Descrizione") );

			Double ore = 0.00;
			String ora = selectAtt.getAsString("Ore");
			// "Ore" must contain a dot, or array[1] throws. The part before the dot becomes hours
			// and the decimal fraction becomes minutes, cut off rather than rounded. "2.5" gives 2
			// h 30 min, "1.25" gives 1 h 15 min, and "1.33" gives 0.33 * 60 = 19.8, shown as 19.
			String[] array = ora.split("\\.");
			String oreInt = array[0];
			String oreDec = array[1];
			ediTextOre.setText(oreInt);
			ore = Double.parseDouble("0." + oreDec);
			Double minuti = ore * 60;
			Double minutiInt = minuti;
			if ( minutiInt > 0 ) {
				Arrays.fill(array, null);
				final String minutiIntArray = minutiInt +"";
				array = minutiIntArray.split("\\.");
				editTextMinuti.setText(array[0]);
			} else editTextMinuti.setText("0");

			ArrayList<ContentValues> anagrafica = db.eseguiQuery("select * from Anagrafica where idAnagrafica="+ selectAtt.getAsInteger("idAnagrafica"),	null);
			
			if (anagrafica.size() != 0) {
				ContentValues valori = anagrafica.get(0);
				editTextCliente.setText(valori.getAsString("RagioneSociale"));
				idCliente = valori.getAsInteger("idAnagrafica");
				
				// Notes flagged daCancellare=1 do not count toward the "notes present" icon.
				final ArrayList<ContentValues> listaNoteClienti = db.eseguiQuery("select * from NoteClienti where (daCancellare=0 or daCancellare is null) and idAnagrafica="+ idCliente, null);
				imageViewNote.setImageResource(R.drawable.info);
				if(listaNoteClienti.size() > 0){
					imageViewNote.setImageResource(R.drawable.info_presenti);
				}
			}

			popolaSedi();

			// Sites are matched only after popolaSedi refills arrayListSedi.
			for (int b = 0; b < arrayListSedi.size(); b++) {
				ContentValues sedi = arrayListSedi.get(b);
				if ( sedi.getAsInteger("idSedeOperativa").equals( selectAtt.getAsInteger("idSedeOperativa") ) ) {
					spinnerSede.setText(sedi.getAsString("SedeOperativa"));
					idSedeSelezionata = selectAtt.getAsInteger("idSedeOperativa");
					break;
				}
			}

			popolaCommesse();

			for (int c = 0; c < arrayListCommesse.size(); c++) {
				ContentValues valoriCommesse = arrayListCommesse.get(c);

				if ( !valoriCommesse.getAsInteger("idOrdinePreventivo").equals( selectAtt.getAsInteger("idOrdinePreventivo") ) ) continue;

				String txt = valoriCommesse.getAsString("cuv") + " - " + valoriCommesse.getAsString("OrdinePreventivo");
				spinnerCommessa.setText(txt);
				idCommessaSelezionata = selectAtt.getAsInteger("idOrdinePreventivo");

				// The detail list is reloaded and generaOrdPrevDett cleared, except for a new
				// activity (idAttivita below 0) whose commessa auto-generates the detail after
				// insert and no preset detail id arrived with the intent.
				if( idAttivita >= 0 || valoriCommesse.get("generaAutomatOrdPrevDettDopoInsAtt") == null || valoriCommesse.getAsInteger("generaAutomatOrdPrevDettDopoInsAtt") != 1 || getIntent().getIntExtra("idDettaglioCommessaDaUsare", 0) != 0) {
					generaOrdPrevDett = false;
					popolaDettaglioCommessa();
				}
				break;
			}
			
			popolaDettaglioCommessa();
			
			for (int e = 0; e < arrayListDettagliCommesse.size(); e++) {
				ContentValues dett = arrayListDettagliCommesse.get(e);
				if ( !dett.getAsInteger("idOrdinePreventivoDettaglio").equals(selectAtt.getAsInteger("idOrdinePreventivoDettaglio") )) continue; 
				spinnerDettaglioCommessa.setText(Utility.getTestoDettaglioOrdine(dett,this));
				
				// This runs after the description was set from the row, so
				// applicaDettaglioDescrizione acts on the loaded text.
				if(dett.get("titoloSuAttivita") != null && dett.getAsBoolean("titoloSuAttivita")){
					applicaDettaglioDescrizione(Utility.getTestoDettaglioOrdine(dett, NuovaAttivitaActivity.this));
				}
				
				
				idCommessaDettaglioSelezionata = selectAtt.getAsInteger("idOrdinePreventivoDettaglio");
				controllaCommessaDettaglio(idCommessaDettaglioSelezionata, db);
				break;
			}

			// This also runs when no detail matched, using the previously held id, which starts at
			// 0.
			controllaCommessaDettaglio(idCommessaDettaglioSelezionata, db);
			
			data.setValue(selectAtt.getAsString("dataPrevista"));

			// Overtime is checked only when opened from the planner.
			if (daPlanner) checkStraordinario();

			// Checking for null first avoids unboxing a null Boolean.
			if( selectAtt.getAsString("condivisione") != null ) {
				condivisa.setChecked(selectAtt.getAsBoolean("condivisione"));
			}

			if( selectAtt.getAsString("pianificabile") != null ) {
				pianificabile.setChecked(selectAtt.getAsBoolean("pianificabile") );
			}

			if( selectAtt.getAsString("senzaScadenza") != null ){
				continuativa.setChecked(selectAtt.getAsBoolean("senzaScadenza") );
				// Once an existing activity is saved without a deadline, the switch is locked on.
				if(selectAtt.getAsBoolean("senzaScadenza") && idAttivita > 0) continuativa.setEnabled(false);
			}

			if( selectAtt.getAsString("Annotazioni") != null ) {
				editTextAnnotazioni.setText(selectAtt.getAsString("Annotazioni"));
			}

			/***
			 * CAMPI AGGIUNTIVI
			 */

			ContentValues attivPerCampiAgg = db.getRecord("SELECT * FROM Attivita where idAttivita = " + idAttivita);
			
			if( attivPerCampiAgg != null) {
				for(String chiave : mappaCampiAggiunmtivi.keySet() ) {

					View view = mappaCampiAggiunmtivi.get(chiave);
					if (attivPerCampiAgg.containsKey(chiave) && attivPerCampiAgg.get(chiave) != null  ) {
						Object value = attivPerCampiAgg.get(chiave);

						// EditText is tested before TextView because an EditText is also a
						// TextView and would otherwise fall into the last branch.
						if(view instanceof GOLCalendario) {
							((GOLCalendario) view).setValue(value.toString());
						} else if(view instanceof CheckBox) {
							// Only the exact text "True" checks the box. Nothing here unchecks it.
							if(value.toString().equals("True")) ((CheckBox) view).setChecked(true);
						} else if(view instanceof EditText) {
							EditText edit = ((EditText) view);
							// Decimal number fields use a dot, so a stored "3,5" is shown as
							// "3.5".
							if(edit.getInputType() == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) )
								edit.setText(value.toString().replace(",", "."));
							else {
								edit.setText(value.toString());
							}

						} else if(view instanceof TextView) {
							((TextView) view).setText(value.toString());
						}

					}
				}
			}
			/***
			 * END CAMPI AGGIUNTIVI
			 */

			if(selectAtt.get("idContattoDiRiferimentoDelCliente") != null && (!selectAtt.getAsString("idContattoDiRiferimentoDelCliente").equals("") ) && (!selectAtt.getAsString("idContattoDiRiferimentoDelCliente").equals("0")) )
			{
				// This runs only for a non-empty id other than "0". The label keeps its text if
				// the contact lacks Nome or Cognome.
				try(DatabaseHandler sqliteHandler = new DatabaseHandler(getApplicationContext())) {
					ContentValues contatto = sqliteHandler.getRecord("SELECT * from Contatti where idContatto = " + selectAtt.getAsString("idContattoDiRiferimentoDelCliente") );
					if( contatto != null && contatto.get("Nome") != null && contatto.get("Cognome") != null) {
						String txtContattoRif = getString(R.string.contatto_di_riferimento) + ": " + contatto.getAsString("Nome") + " " + contatto.getAsString("Cognome");
						txtContattoRiferimento.setText(txtContattoRif);
					}
				}
			}
			else {
				txtContattoRiferimento.setVisibility(View.GONE);
			}
			
			
		}
		// The db opened at the start is closed only here. The other lookups close their own
		// handlers.
		db.close();
		
	}
	
	/**
	 * Disables the detail spinner when its semaforo is "ROSSO". It never re-enables it.
	 */
	private void controllaCommessaDettaglio(int idCommessaDettaglioSelezionata,DatabaseHandler db ) {
		ContentValues prevDett = db.getRecord("select semaforo from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio = " + idCommessaDettaglioSelezionata);
		if (prevDett != null && prevDett.get("semaforo") != null &&  prevDett.getAsString("semaforo").equals("ROSSO")) {
			spinnerDettaglioCommessa.setEnabled(false);
		}
	}

}
