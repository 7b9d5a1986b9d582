/*
 * Edits one Anagrafica entry in a popup form. onCreate fills the fields and the customer/supplier
 * choice from the local database when an id is given, and salva writes them back. The id read in
 * onCreate decides whether salva inserts or updates, so salva depends on it. A new entry is
 * written as three inserts on one DatabaseHandler: the entry, its company link and its site. An
 * existing entry is one update, plus its site when it was made on the device. A successful Save or
 * Cancel closes the popup, and only Save sets a result.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import app.outlink.gol.tables.Anagrafica;
import app.outlink.gol.tables.AssDittaAnagrafica;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.SediOperative;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * New or existing customer/supplier (Anagrafica). Extras: "idCliente" (0 or absent = new) and
 * "tipo" ("C" customer, "F" supplier; for a new one the starting choice, default "C").
 * A new one gets a negative id, like every row made on the device, with its link to the session's
 * company as the chosen tipo (AssDittaAnagrafica) and its administrative site (SediOperative); the
 * sync sends them as new rows. Changes to an existing one set daSincronizzare=1.
 * The result (RESULT_OK) carries "idCliente" and "ragioneSociale".
 */
public class NuovoClienteActivity extends GOLActivity {

	/**
	 * Zero while the entry is new; salva replaces it with the id it assigns, and the result then
	 * carries that id. Negative ids, which mark entries made on the device, count as existing.
	 */
	private int idCliente = 0;
	private EditText editTextRagioneSociale, editTextIndirizzo, editTextCap, editTextLocalita, editTextProvincia,
			editTextTelefono, editTextMail, editTextPartitaIva, editTextCodiceFiscale, editTextNote;
	private RadioButton radioCliente, radioFornitore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Width and height are each the screen's size less a tenth; for example, a 1080 px wide
		// screen gives 1080 - 108 = 972 px.
		setVisualizzazionePopup(10, 10);
		setContentView(R.layout.activity_nuovo_cliente);

		editTextRagioneSociale = (EditText) findViewById(R.id.editTextRagioneSociale);
		editTextIndirizzo = (EditText) findViewById(R.id.editTextIndirizzo);
		editTextCap = (EditText) findViewById(R.id.editTextCap);
		editTextLocalita = (EditText) findViewById(R.id.editTextLocalita);
		editTextProvincia = (EditText) findViewById(R.id.editTextProvincia);
		editTextTelefono = (EditText) findViewById(R.id.editTextTelefono);
		editTextMail = (EditText) findViewById(R.id.editTextMail);
		editTextPartitaIva = (EditText) findViewById(R.id.editTextPartitaIva);
		editTextCodiceFiscale = (EditText) findViewById(R.id.editTextCodiceFiscale);
		editTextNote = (EditText) findViewById(R.id.editTextNote);
		radioCliente = (RadioButton) findViewById(R.id.radioCliente);
		radioFornitore = (RadioButton) findViewById(R.id.radioFornitore);

		idCliente = getIntent().getIntExtra("idCliente", 0);
		String tipo = getIntent().getStringExtra("tipo");
		if (idCliente != 0) {
			DatabaseHandler db = new DatabaseHandler(this);
			ArrayList<ContentValues> righe = db.eseguiQuery("SELECT * FROM Anagrafica WHERE idAnagrafica = ?", new String[]{String.valueOf(idCliente)});
			// Without a tipo extra, the choice comes from this entry's link to the session's
			// company. With no link row, tipo stays null and the form shows customer.
			if (tipo == null) {
				ArrayList<ContentValues> ass = db.eseguiQuery("SELECT tipo FROM AssDittaAnagrafica WHERE idDitta = ? AND idAnagrafica = ?",
						new String[]{String.valueOf(Sessione.getIdDitta()), String.valueOf(idCliente)});
				if (ass.size() > 0)
					tipo = ass.get(0).getAsString("tipo");
			}
			db.close();
			// An id with no stored row leaves the fields empty, but the entry still counts as
			// existing, so salva takes the update branch.
			if (righe.size() > 0) {
				ContentValues anagrafica = righe.get(0);
				imposta(editTextRagioneSociale, anagrafica, Anagrafica.RagioneSociale);
				imposta(editTextIndirizzo, anagrafica, Anagrafica.Indirizzo);
				imposta(editTextCap, anagrafica, Anagrafica.Cap);
				imposta(editTextLocalita, anagrafica, Anagrafica.Localita);
				imposta(editTextProvincia, anagrafica, Anagrafica.Provincia);
				imposta(editTextTelefono, anagrafica, Anagrafica.Telefono);
				imposta(editTextMail, anagrafica, Anagrafica.Mail);
				imposta(editTextPartitaIva, anagrafica, Anagrafica.PartitaIVA);
				imposta(editTextCodiceFiscale, anagrafica, Anagrafica.CodiceFiscale);
				imposta(editTextNote, anagrafica, Anagrafica.Note);
			}
			// the company link is chosen only when the entry is made
			radioCliente.setEnabled(false);
			radioFornitore.setEnabled(false);
		}
		if ("F".equals(tipo))
			radioFornitore.setChecked(true);
		else
			radioCliente.setChecked(true);
	}

	/**
	 * Only a non-null column overwrites the field, so a null value keeps the text the layout gave
	 * it.
	 */
	private static void imposta(EditText campo, ContentValues valori, String nome) {
		if (valori.getAsString(nome) != null)
			campo.setText(valori.getAsString(nome));
	}

	/**
	 * A blank company name stops here with a message and writes nothing. The other fields may be
	 * empty and are saved as they are, untrimmed; only the name is trimmed.
	 */
	public void salva(View v) {
		String ragioneSociale = editTextRagioneSociale.getText().toString().trim();
		if (ragioneSociale.equals("")) {
			Toast.makeText(this, getString(R.string.activity_nuovo_cliente_ragione_sociale_mancante), Toast.LENGTH_SHORT).show();
			return;
		}
		// One timestamp serves every row written in this save, so the dates agree across the three
		// tables.
		long adesso = Utility.dataOraToNumber(Calendar.getInstance());
		ContentValues anagrafica = new ContentValues();
		anagrafica.put(Anagrafica.RagioneSociale, ragioneSociale);
		anagrafica.put(Anagrafica.Indirizzo, editTextIndirizzo.getText().toString());
		anagrafica.put(Anagrafica.Cap, editTextCap.getText().toString());
		anagrafica.put(Anagrafica.Localita, editTextLocalita.getText().toString());
		anagrafica.put(Anagrafica.Provincia, editTextProvincia.getText().toString());
		anagrafica.put(Anagrafica.Telefono, editTextTelefono.getText().toString());
		anagrafica.put(Anagrafica.Mail, editTextMail.getText().toString());
		anagrafica.put(Anagrafica.PartitaIVA, editTextPartitaIva.getText().toString());
		anagrafica.put(Anagrafica.CodiceFiscale, editTextCodiceFiscale.getText().toString());
		anagrafica.put(Anagrafica.Note, editTextNote.getText().toString());
		anagrafica.put(Anagrafica.DataModifica, adesso);
		anagrafica.put(Anagrafica.idOperatore, Sessione.getidContatto());

		// the administrative site repeats the address
		ContentValues sede = new ContentValues();
		sede.put(SediOperative.Indirizzo, editTextIndirizzo.getText().toString());
		sede.put(SediOperative.Cap, editTextCap.getText().toString());
		sede.put(SediOperative.Localita, editTextLocalita.getText().toString());
		sede.put(SediOperative.Provincia, editTextProvincia.getText().toString());
		sede.put(SediOperative.Telefono, editTextTelefono.getText().toString());
		sede.put(SediOperative.Mail, editTextMail.getText().toString());
		sede.put(SediOperative.DataModifica, adesso);
		sede.put(SediOperative.idOperatore, Sessione.getidContatto());

		// Both branches share this connection, and it is closed before the result is set.
		DatabaseHandler db = new DatabaseHandler(this);
		if (idCliente == 0) {
			idCliente = db.getProssimoId(new Anagrafica());
			anagrafica.put(Anagrafica.idAnagrafica, idCliente);
			anagrafica.put(Anagrafica.DataInserimento, adesso);
			anagrafica.put(Anagrafica.Attivo, 1);
			db.insert(new Anagrafica(), anagrafica);

			ContentValues ass = new ContentValues();
			ass.put(AssDittaAnagrafica.idDitta, Sessione.getIdDitta());
			ass.put(AssDittaAnagrafica.idAnagrafica, idCliente);
			// The radio buttons are enabled only for a new entry, so the link's tipo is fixed when
			// the entry is created.
			ass.put(AssDittaAnagrafica.tipo, radioFornitore.isChecked() ? "F" : "C");
			ass.put(AssDittaAnagrafica.idOperatore, Sessione.getidContatto());
			ass.put(AssDittaAnagrafica.DataInserimento, adesso);
			db.insert(new AssDittaAnagrafica(), ass);

			// The site's id is taken from its own table, after the entry and its link are
			// inserted.
			sede.put(SediOperative.idSedeOperativa, db.getProssimoId(new SediOperative()));
			sede.put(SediOperative.idAnagrafica, idCliente);
			sede.put(SediOperative.SedeOperativa, "Sede amministrativa");
			sede.put(SediOperative.sedeAmministrativa, 1);
			sede.put(SediOperative.DataInserimento, adesso);
			db.insert(new SediOperative(), sede);
		} else {
			// These values are built for Anagrafica and then reused for the site, with
			// sedeAmministrativa=1 added, so only the administrative site of this entry changes.
			ContentValues where = new ContentValues();
			where.put(Anagrafica.idAnagrafica, idCliente);
			// an entry made on the device is still sent whole as a new row
			if (idCliente > 0)
				anagrafica.put(Anagrafica.daSincronizzare, 1);
			db.update(new Anagrafica(), anagrafica, where);
			// For an entry that came from the server (positive id), only the Anagrafica row is
			// updated, not its site.
			if (idCliente < 0) {
				where.put(SediOperative.sedeAmministrativa, 1);
				db.update(new SediOperative(), sede, where);
			}
		}
		db.close();

		// For a new entry, idCliente now holds the id just assigned, so the caller receives it
		// along with the name.
		Intent risultato = new Intent();
		risultato.putExtra("idCliente", idCliente);
		risultato.putExtra("ragioneSociale", ragioneSociale);
		setResult(RESULT_OK, risultato);
		finish();
	}

	public void annulla(View v) {
		finish();
	}
}
