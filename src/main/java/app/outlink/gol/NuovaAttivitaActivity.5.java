package app.outlink.gol;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;
import app.outlink.gol.tables.DatabaseHandler;
import java.util.ArrayList;
import java.util.Calendar;

public class NuovaAttivitaActivity extends GOLActivity {

	private int idSoggetto = 0;

	private ArrayList<ContentValues> arrayComponenti = new ArrayList<ContentValues>();

	private TextView spinnerComponente;

	private TextView scadenzaGaranzia;
	private TextView noteGaranzia;

	/**
	 * Hides both warranty views first, so a subject without notes or expiry never keeps text from
	 * an earlier load.
	 */
	private void caricaSoggetto(DatabaseHandler databaseHandler) {
		// resetto
		this.noteGaranzia.setVisibility(View.GONE);
		this.scadenzaGaranzia.setVisibility(View.GONE);
		// ricavo i dati del soggetto insieme al numero dei suoi allegati
		String query = "Select ScadenziarioSoggetti.*,(Select count(*) from FileSoggetti where FileSoggetti.idSoggetto=ScadenziarioSoggetti.idSoggetto) as  numeroAllegati from ScadenziarioSoggetti where idSoggetto="
				+ this.idSoggetto;

		// Only the first row is read; the id is an int, so concatenating it adds no quoting.
		final ArrayList<ContentValues> rowsInput = databaseHandler.eseguiQuery(query, null);

		if (rowsInput.size() > 0) {
			View pulsante = findViewById(R.id.buttonSoggetto);
			pulsante.setVisibility(View.VISIBLE);
			// associo i valori trovati
			String nomeSoggetto = "";
			// A null or empty nomeCompleto falls back to Utility.generaNome.
			if (rowsInput.get(0).getAsString("nomeCompleto") == null || rowsInput.get(0).getAsString("nomeCompleto").equals(""))
				nomeSoggetto = Utility.generaNome(idSoggetto, rowsInput.get(0).getAsString("nome"), databaseHandler);
			else
				nomeSoggetto = rowsInput.get(0).getAsString("nomeCompleto");

			final TextView contatto = (TextView) findViewById(R.id.textViewSoggetto);

			contatto.setText(this.getString(R.string.soggetto) + ": " + nomeSoggetto);

			TextView daaAllegati = (TextView) findViewById(R.id.textViewAllegati);
			daaAllegati.setVisibility(View.VISIBLE);
			daaAllegati.setText(this.getString(R.string.allegati_presenti) + " " + rowsInput.get(0).getAsString("numeroAllegati"));

			if (!(rowsInput.get(0).getAsString("NoteGaranzia") == null || rowsInput.get(0).getAsString("NoteGaranzia").equals(""))) {
				this.noteGaranzia.setVisibility(View.VISIBLE);
				this.noteGaranzia.setText(this.getString(R.string.note_garanzia) + ": " + rowsInput.get(0).getAsString("NoteGaranzia").toString());
			}
			if (!(rowsInput.get(0).getAsString("dataScadenzaGaranzia") == null || rowsInput.get(0).getAsString("dataScadenzaGaranzia").equals(""))) {
				// Expiry is shown only when the stored number is not below today's via
				// Utility.dataToNumber, so a warranty expiring today still appears.
				Long numeroscadenzaGaranzia = rowsInput.get(0).getAsLong("dataScadenzaGaranzia");
				// la scadenza viene mostrata solo se la garanzia non e' ancora scaduta
				if (numeroscadenzaGaranzia
						.compareTo(Utility.dataToNumber(Calendar.getInstance())) >= 0) {
					this.scadenzaGaranzia.setVisibility(View.VISIBLE);
					this.scadenzaGaranzia.setText(this
							.getString(R.string.scadenza_garanzia)
							+ ": "
							+ Utility.numberToData(numeroscadenzaGaranzia));
				}
			}

			// carico i ricambi e componenti.
			query = "SELECT * FROM SoggettiRicambi where idSoggetto = " + this.idSoggetto + " ORDER BY prefissoCompleto";

			this.arrayComponenti = databaseHandler.eseguiQuery(query);

			// The component spinner stays visible only when the subject has at least one part.
			if (this.arrayComponenti.size() > 0) {
				this.spinnerComponente.setVisibility(View.VISIBLE);
			} else
				this.spinnerComponente.setVisibility(View.GONE
						);

			// A null idSoggetto column is passed on as 0.
			this.impostaCriticitaDaSoggetto(rowsInput.get(0).get("idSoggetto") != null ? rowsInput.get(0).getAsInteger("idSoggetto") : 0, databaseHandler);

		} else {
			// With no subject row, the button is INVISIBLE, keeping its layout space, while the
			// attachments label is GONE.
			View pulsante = findViewById(R.id.buttonSoggetto);
			pulsante.setVisibility(View.INVISIBLE);
			final TextView contatto = (TextView) findViewById(R.id.textViewSoggetto);
			contatto.setText(this.getString(R.string.soggetto) + ": ");
			((TextView) findViewById(R.id.textViewAllegati)).setText(this.getString(R.string.allegati_presenti));
			((TextView) findViewById(R.id.textViewAllegati)).setVisibility(View.GONE);
		}

	}

	public void annulla(View v) {

		this.finish();

	}
}
