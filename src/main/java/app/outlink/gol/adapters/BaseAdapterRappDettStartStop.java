/*
 * Binds each labour line in dati to a reused row with a title, a description of several lines and
 * two EditTexts for hours and minutes. A ViewHolder stored as the row's tag keeps its views and
 * the position it shows now. One focus listener shared by both fields turns the typed hours and
 * minutes into a decimal quantity and hands it to the activity. Because rows are reused, getView
 * sets the holder's position each time, and a field that still has focus when its row is reused is
 * saved first.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.RipartizioneStartStop;
import app.outlink.gol.Utility;

import java.util.ArrayList;

/**
 * Labour lines of a report in RipartizioneStartStop: job, subject and order of each line, with its
 * hours and minutes. When a field loses focus the line's quantity (decimal hours) goes back to the
 * activity through updateTempoRiga, which also updates the split total.
 */
public class BaseAdapterRappDettStartStop extends BaseAdapter {

	private final RipartizioneStartStop activity;
	private final ArrayList<ContentValues> dati;
	private final LayoutInflater myLayoutInflater;

	public BaseAdapterRappDettStartStop(RipartizioneStartStop activity, ArrayList<ContentValues> dati) {
		this.activity = activity;
		this.dati = dati;
		myLayoutInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return dati.size();
	}

	@Override
	public Object getItem(int position) {
		return dati.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.singola_riga_rapp_dett_start_stop, parent, false);
			holder = new ViewHolder();
			holder.textViewTitolo = (TextView) convertView.findViewById(R.id.textViewTitolo);
			holder.textViewDescrizione = (TextView) convertView.findViewById(R.id.textViewDescrizione);
			holder.editTextOre = (EditText) convertView.findViewById(R.id.editTextOre);
			holder.editTextMinuti = (EditText) convertView.findViewById(R.id.editTextMinuti);
			// The listener reads holder.position when focus is lost, not the position the row was
			// created for, so it writes to the line the row shows at that moment.
			View.OnFocusChangeListener aggiorna = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus saves nothing; the size check skips a holder whose position is
					// past the end of dati.
					if (hasFocus || holder.position >= dati.size())
						return;
					double quantita = Utility.trasformaInDecimale(holder.editTextOre.getText().toString(),
							holder.editTextMinuti.getText().toString());
					ContentValues riga = dati.get(holder.position);
					// Only a changed time marks the line as modified.
					if (riga.get("Quantita") == null || riga.getAsDouble("Quantita") != quantita)
						activity.updateTempoRiga(holder.position, quantita);
				}
			};
			holder.editTextOre.setOnFocusChangeListener(aggiorna);
			holder.editTextMinuti.setOnFocusChangeListener(aggiorna);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// When a row with a focused field is bound to another position, its pending time is
			// pushed for the old position before holder.position changes; without this the typed
			// time would later be saved on the new line.
			if (holder.position != position && (holder.editTextOre.hasFocus() || holder.editTextMinuti.hasFocus()))
				holder.editTextOre.getOnFocusChangeListener().onFocusChange(holder.editTextOre, false);
		}
		// Must come after the save above, because the focus listener uses this value for every
		// later save.
		holder.position = position;
		ContentValues riga = dati.get(position);

		holder.textViewTitolo.setText(Utility.testo(riga, "Titolo"));
		StringBuilder descrizione = new StringBuilder();
		aggiungiRiga(descrizione, Utility.testo(riga, "codTicket"), Utility.testo(riga, "Descrizione"));
		aggiungiRiga(descrizione, Utility.testo(riga, "idTestuale"), Utility.testo(riga, "nomeSoggetto"));
		aggiungiRiga(descrizione, Utility.testo(riga, "OrdinePreventivo"), Utility.testo(riga, "titoloCommessa"));
		holder.textViewDescrizione.setText(descrizione.toString());

		// A missing Quantita is shown as zero; the string is split into hours and minutes by
		// Utility.getOra and getMinuti.
		String quantita = riga.get("Quantita") == null ? "0" : riga.getAsString("Quantita");
		holder.editTextOre.setText(Utility.getOra(quantita));
		holder.editTextMinuti.setText(Utility.getMinuti(quantita));
		return convertView;
	}

	/** Appends "a - b" (or whichever is not empty) as a new line. */
	private static void aggiungiRiga(StringBuilder sb, String a, String b) {
		// For example, a = "T12" and b = "" gives "T12"; when both are empty nothing is appended,
		// so no blank line appears.
		String riga = a.equals("") ? b : (b.equals("") ? a : a + " - " + b);
		if (riga.equals(""))
			return;
		if (sb.length() > 0)
			sb.append("\n");
		sb.append(riga);
	}

	/**
	 * position is the index in dati that the row is bound to now, and the focus listener reads it.
	 */
	private static class ViewHolder {
		TextView textViewTitolo;
		TextView textViewDescrizione;
		EditText editTextOre;
		EditText editTextMinuti;
		int position;
	}
}
