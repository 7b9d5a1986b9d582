/*
 * Feeds a list with one row per ContentValues in dati, reusing the row view it is given and
 * filling its two text fields with the name and a detail line built from the access point's type.
 * The row's position is also its id.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Utility;

import java.util.ArrayList;

/**
 * Access points of PuntiAccesso (VarchiAccesso rows): the name, then for a GPS point ('G') its
 * coordinates and radius in km, for a Wi-Fi one its network code.
 */
public class BaseAdapterPuntiAccesso extends BaseAdapter {

	private final Context ctx;
	private final ArrayList<ContentValues> dati;
	private final LayoutInflater myLayoutInflater;

	public BaseAdapterPuntiAccesso(Context ctx, ArrayList<ContentValues> dati) {
		this.ctx = ctx;
		this.dati = dati;
		myLayoutInflater = LayoutInflater.from(ctx);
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
		// A reused row is kept as it is; both of its text fields are overwritten below, so no text
		// from an earlier row remains.
		if (convertView == null)
			convertView = myLayoutInflater.inflate(R.layout.singola_riga_punto_accesso, parent, false);
		ContentValues varco = dati.get(position);
		String dettaglio;
		// Any tipo other than "G", a missing one included, takes the Wi-Fi branch.
		if ("G".equals(varco.getAsString("tipo"))) {
			dettaglio = ctx.getString(R.string.singola_riga_punto_accesso_gps) + ": " + Utility.testo(varco, "GPS");
			// The radius suffix is added only when raggio has a non-null value; a GPS point
			// without one shows only its coordinates.
			if (varco.get("raggio") != null)
				dettaglio += " (" + varco.getAsString("raggio") + " km)";
		} else {
			dettaglio = ctx.getString(R.string.singola_riga_punto_accesso_wifi) + ": " + Utility.testo(varco, "codice");
		}
		((TextView) convertView.findViewById(R.id.textViewNome)).setText(Utility.testo(varco, "nome"));
		((TextView) convertView.findViewById(R.id.textViewDettaglio)).setText(dettaglio);
		return convertView;
	}
}
