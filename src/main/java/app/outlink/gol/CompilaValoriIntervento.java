/*
 * Shows and saves the extra fields the company requires on an intervention, for one rapportino and
 * soggetto passed in the intent. caricaCampi reads the CampiAggiuntivi definitions for table
 * ScadenziarioSoggetti. For each field it builds a title view and an input view by its tipoDato
 * code, prefilled from ValoriInterventi. Each input widget is tagged with its field id, and
 * popolaSpinner and salva find it again with findViewWithTag. salva reruns the same definition
 * query, so its fields must match what caricaCampi built. It updates stored rows, inserts missing
 * ones, then finishes.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ValoriInterventi;

import java.util.ArrayList;
import java.util.Calendar;

public class CompilaValoriIntervento extends GOLActivity {

	/**
	 * Both ids default to 0 when the intent lacks them. Together they scope every read and write
	 * of ValoriInterventi.
	 */
	int idRapportino = 0;
	int idSoggetto = 0;
	/**
	 * Becomes 1 as soon as any field already has a stored row. It then applies to the whole form,
	 * so salva updates every field and inserts rows only for fields that have none.
	 */
	int inModifica = 0;

	/**
	 * Holds title and input views in pairs, in the order of the field definitions.
	 */
	LinearLayout linearContenitore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compila_valori_intervento);
		this.setVisualizzazionePopup(10, 3);

		linearContenitore = (LinearLayout) findViewById(R.id.linearContenitore);

		idRapportino = getIntent().getIntExtra("idRapportino", 0);
		idSoggetto = getIntent().getIntExtra("idSoggetto", 0);

		caricaCampi();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Handles the codes T text, D date (GOLCalendario), M choice from a list, B checkbox and N
	 * number. A field with any other code gets no views, since convertView stays null.
	 */
	protected void caricaCampi() {
		DatabaseHandler dh = new DatabaseHandler(this);
		String query = "select * from CampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and richiediInIntervento = 1 and idDitta = "
				+ Sessione.getIdDitta();
		ArrayList<ContentValues> resultSet = new ArrayList<ContentValues>();
		resultSet = dh.eseguiQuery(query, null);
		dh.close();

		// per ogni risultato genera un campo aggiuntivo nelle impostazioni di
		// dettaglio
		LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (resultSet.size() > 0) {
			String tipoDato = "";
			String etichetta = "";
			Integer id = 0;
			String query1;
			View convertView = null;
			String valore = "";
			for (int i = 0; i <= resultSet.size() - 1; i++) {

				tipoDato = resultSet.get(i).getAsString("tipoDato");
				etichetta = resultSet.get(i).getAsString("etichetta");
				// The field id becomes the tag of the input widget, the key that salva and
				// popolaSpinner use to find it.
				id = resultSet.get(i).getAsInteger("id");
				final String campiSpinner = resultSet.get(i).getAsString("valoriSceltaMultipla");
				final int idCampo = id;

				query1 = "select * from ValoriInterventi where idCampoAggiuntivo = "
						+ idCampo + " and idRapportino = " + idRapportino + " and idSoggetto = " + idSoggetto;

				// Values are looked up per field. A missing row or a null Valore yields an empty
				// string.
				ContentValues campo = dh.getRecord(query1);

				if (campo != null) {
					inModifica = 1;
					if (campo.get("Valore") != null)
						valore = campo.getAsString("Valore");
					else
						valore = "";
				} else {
					valore = "";
				}

				convertView = null;
				View conv = vi.inflate(R.layout.titolo_per_inflate, null);
				// Text, choice, checkbox and number prefill only once inModifica is 1. The flag
				// never resets, so every field after the first stored one is prefilled too, with
				// "" when it has no row.
				if (tipoDato.equals("T")) {
					convertView = vi.inflate(R.layout.dato_ulteriore_campo_testo_layout, null);
					TextView textView = (TextView) convertView.findViewById(R.id.Testo);

					TextView titl = (TextView) conv.findViewById(R.id.titoloInflate);
					titl.setText(etichetta);
					// The NA* control of each layout is hidden for every type.
					convertView.findViewById(R.id.NATesto).setVisibility(View.GONE);

					textView.setTag(id);

					if (inModifica == 1) {
						((EditText) convertView.findViewById(R.id.Testo)).setText(valore);
					}
				}
				if (tipoDato.equals("D")) {
					convertView = vi.inflate(R.layout.dato_ulteriore_campo_data_layout, null);
					convertView.findViewById(R.id.NAData).setVisibility(View.GONE);
					TextView titl = (TextView) conv.findViewById(R.id.titoloInflate);
					titl.setText(etichetta);

					// The date widget gets the value whatever inModifica is, and it is empty when
					// nothing is stored.
					convertView.findViewById(R.id.Data).setTag(id);

					((GOLCalendario) convertView.findViewById(R.id.Data)).setValue(valore);

				}
				if (tipoDato.equals("M")) {
					convertView = vi.inflate(R.layout.dato_ulteriore_campo_spinner_layout, null);
					convertView.findViewById(R.id.NASpinner).setVisibility(View.GONE);
					convertView.findViewById(R.id.Spinner).setTag(id);

					// campiSpinner and idCampo are final copies made in each iteration, so each
					// listener keeps its own field's list and tag.
					convertView.findViewById(R.id.Spinner).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popolaSpinner(campiSpinner, idCampo);
						}
					});
					TextView titl = (TextView) conv.findViewById(R.id.titoloInflate);
					titl.setText(etichetta);
					if (inModifica == 1) {
						((TextView) convertView.findViewById(R.id.Spinner)).setText(valore);
					}
				}
				if (tipoDato.equals("B")) {
					convertView = vi.inflate(R.layout.dato_ulteriore_campo_check_box_layout, null);
					convertView.findViewById(R.id.NAcheckBox).setVisibility(View.GONE);
					TextView titl = (TextView) conv.findViewById(R.id.titoloInflate);
					titl.setText(etichetta);
					convertView.findViewById(R.id.checkBox).setTag(id);

					if (inModifica == 1) {
						// Booleans are stored as the strings 'True' and 'False'. Any other value
						// unchecks the box.
						if (valore.equals("True"))
							((CheckBox) convertView.findViewById(R.id.checkBox)).setChecked(true);
						else
							((CheckBox) convertView.findViewById(R.id.checkBox)).setChecked(false);
					}
				}
				if (tipoDato.equals("N")) {
					convertView = vi.inflate(R.layout.dato_ulteriore_campo_numero_layout, null);
					convertView.findViewById(R.id.NANumero).setVisibility(View.GONE);
					TextView titl = (TextView) conv.findViewById(R.id.titoloInflate);
					titl.setText(etichetta);
					convertView.findViewById(R.id.Numero).setTag(id);
					((EditText) convertView.findViewById(R.id.Numero)).setGravity(Gravity.LEFT);
					((EditText) convertView.findViewById(R.id.Numero)).setEms(5);
					// The number input is set to 5 ems, left-aligned and sized to wrap its
					// content.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					((EditText) convertView.findViewById(R.id.Numero)).setLayoutParams(layoutParams);
					if (inModifica == 1) {
						((EditText) convertView.findViewById(R.id.Numero)).setText(valore);
					}
				}

				// Title and input are added together, so an unknown type leaves no title without
				// an input.
				if (convertView != null) {
					linearContenitore.addView(conv);
					linearContenitore.addView(convertView);
				}
			}
		}// fine controllo sul size del resultSet
	}


	//popola lo spinner della pagina
	public void popolaSpinner(String valoriSceltaMultipla, final int tag) {
		// Options are separated by ';', e.g. "A;B;C" gives three. String.split drops trailing
		// empty pieces, so "A;B;" gives two.
		String[] valoriDivisi = valoriSceltaMultipla.split(";");
		if (valoriDivisi.length > 0) {
			// Copied into a final array so the click listener can index the chosen entry with
			// which.
			final String[] campi = new String[valoriDivisi.length];
			for (int x = 0; x <= valoriDivisi.length - 1; x++) {
				campi[x] = valoriDivisi[x];
			}
			Utility.mostraSelezioneDialog(
					getString(R.string.seleziona),
					campi,
					this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String valoreScelto = campi[which];
							// The int tag is boxed and matched with equals against the Integer tag
							// set in caricaCampi.
							TextView spinner = (TextView) linearContenitore.findViewWithTag(tag);
							spinner.setText(valoreScelto);
						}
					});
		}

	}

	/**
	 * Leaves without saving anything.
	 */
	public void chiudi(View view) {
		this.finish();
	}

	@Override
	public void finish() {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.finish();
	}

	/**
	 * Runs the update pass only when caricaCampi found a stored row, then always runs the insert
	 * pass, which skips fields already stored. On a first save every field is therefore inserted.
	 */
	public void salva(View view) {
		DatabaseHandler dh = new DatabaseHandler(this);
		String query = "select * from CampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and richiediInIntervento = 1 and idDitta = "
				+ Sessione.getIdDitta();
		ArrayList<ContentValues> resultSet = new ArrayList<ContentValues>();
		resultSet = dh.eseguiQuery(query, null);
		if (resultSet.size() > 0) {
			if (inModifica == 1) {
				for (int i = 0; i <= resultSet.size() - 1; i++) {
					String tipoDato = resultSet.get(i).getAsString("tipoDato");
					Integer id = resultSet.get(i).getAsInteger("id");
					final int idCampo = id;
					// findViewWithTag returns the tagged widget itself. findViewById on it returns
					// that same view, because a view matches its own id.
					View convertView = linearContenitore.findViewWithTag(id);

					if (tipoDato.equals("B")) {
						if (((CheckBox) convertView.findViewById(R.id.checkBox)).isChecked()) {
							// Updates also match the current operator, so a row stored by another
							// operator for this field stays unchanged.
							dh.eseguiQuery(
									"update ValoriInterventi set Valore = 'True' where idSoggetto = "
											+ idSoggetto
											+ " and idRapportino = "
											+ idRapportino
											+ " and idCampoAggiuntivo = "
											+ idCampo
											+ " and idOperatore = "
											+ Sessione.getidContatto(), null);

						} else {
							dh.eseguiQuery(
									"update ValoriInterventi set Valore = 'False' where idSoggetto = "
											+ idSoggetto
											+ " and idRapportino = "
											+ idRapportino
											+ " and idCampoAggiuntivo = "
											+ idCampo
											+ " and idOperatore = "
											+ Sessione.getidContatto(), null);
						}
					}
					if (tipoDato.equals("D")) {
						// Long.parseLong needs the calendar to hold a numeric value, which
						// Utility.numberToData then converts for storage.
						dh.eseguiQuery(
								"update ValoriInterventi set Valore = '"
										+ Utility.numberToData(Long.parseLong(((GOLCalendario) convertView.findViewById(R.id.Data)).getValue()))
										+ "' where idSoggetto = " + idSoggetto
										+ " and idRapportino = " + idRapportino
										+ " and idCampoAggiuntivo = " + idCampo
										+ " and idOperatore = "
										+ Sessione.getidContatto(), null);
					}
					// gli apici nel testo inserito vengono raddoppiati per restare nel literal SQL
					if (tipoDato.equals("M")) {
						String eti = ((TextView) convertView.findViewById(R.id.Spinner)).getText().toString();
						dh.eseguiQuery(
								"update ValoriInterventi set Valore = '"
										+ eti.replace("'", "''")
										+ "' where idSoggetto = "
										+ idSoggetto + " and idRapportino = "
										+ idRapportino
										+ " and idCampoAggiuntivo = " + idCampo
										+ " and idOperatore = "
										+ Sessione.getidContatto(), null);
					}
					if (tipoDato.equals("N")) {
						String eti = ((TextView) convertView.findViewById(R.id.Numero)).getText().toString();
						dh.eseguiQuery(
								"update ValoriInterventi set Valore = '"
										+ eti.replace("'", "''")
										+ "' where idSoggetto = "
										+ idSoggetto + " and idRapportino = "
										+ idRapportino
										+ " and idCampoAggiuntivo = " + idCampo
										+ " and idOperatore = "
										+ Sessione.getidContatto(), null);
					}
					if (tipoDato.equals("T")) {
						String eti = ((TextView) convertView.findViewById(R.id.Testo)).getText().toString();
						dh.eseguiQuery(
								"update ValoriInterventi set Valore = '"
										+ eti.replace("'", "''")
										+ "' where idSoggetto = "
										+ idSoggetto + " and idRapportino = "
										+ idRapportino
										+ " and idCampoAggiuntivo = " + idCampo
										+ " and idOperatore = "
										+ Sessione.getidContatto(), null);
					}
				}
			}
			{
				// Insert path: one new row per field without a stored row. The next id is taken
				// before each insert so every row gets its own id.
				for (int i = 0; i <= resultSet.size() - 1; i++) {
					// This existence check ignores idOperatore, unlike the updates, so any stored
					// row for the field blocks a new insert.
					if (dh.getRecord("select * from ValoriInterventi where idCampoAggiuntivo = "
							+ resultSet.get(i).getAsInteger("id") + " and idRapportino = " + idRapportino
							+ " and idSoggetto = " + idSoggetto) != null)
						continue;
					// The same ValoriInterventi instance is passed to getProssimoId and insert.
					ValoriInterventi valoriIntervento = new ValoriInterventi();

					int idNewRecord = dh.getProssimoId(valoriIntervento);
					ContentValues riga = new ContentValues();
					riga.put("idValoreIntervento", idNewRecord);
					riga.put("idSoggetto", idSoggetto);
					riga.put("idRapportino", idRapportino);

					String tipoDato = resultSet.get(i).getAsString("tipoDato");
					Integer id = resultSet.get(i).getAsInteger("id");

					final int idCampo = id;
					View convertView = linearContenitore.findViewWithTag(id);

					// Uses the same type codes and string forms as the update pass, with
					// 'True'/'False' for checkboxes.
					if (tipoDato.equals("B")) {
						if (((CheckBox) convertView.findViewById(R.id.checkBox)).isChecked()) {
							riga.put("Valore","True");

						} else {
							riga.put("Valore", "False");

						}
					}
					if (tipoDato.equals("D")) {
						riga.put("Valore",
								Utility.numberToData(Long.parseLong(((GOLCalendario) convertView.findViewById(R.id.Data)).getValue())));
					}
					if (tipoDato.equals("M")) {
						String eti = ((TextView) convertView.findViewById(R.id.Spinner)).getText().toString();
						riga.put("Valore", eti);
					}
					if (tipoDato.equals("N")) {
						String eti = ((EditText) convertView.findViewById(R.id.Numero)).getText().toString();
						riga.put("Valore", eti);

					}
					if (tipoDato.equals("T")) {
						String eti = ((EditText) convertView.findViewById(R.id.Testo)).getText().toString();
						riga.put("Valore", eti);
					}
					riga.put("idCampoAggiuntivo", idCampo);
					// The row records the numeric date-time from Utility.dataOraToNumber and the
					// current operator.
					riga.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
					riga.put("idOperatore", Sessione.getidContatto());

					dh.insert(valoriIntervento, riga);

				}
			}
		}
		// The handler is closed and the screen finished even when no field is defined.
		dh.close();
		finish();
	}
}
