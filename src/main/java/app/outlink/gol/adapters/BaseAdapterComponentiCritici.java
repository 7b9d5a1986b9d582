/*
 * Binds product rows to singola_riga_articolo, showing the product code and name, with "(A) " put
 * before the name when associatoAttivita equals 1. Each bind records the row's current index in
 * its holder, and getPosition reads it back from a row view, for example one passed to a click
 * handler.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.R;

import java.util.ArrayList;

public class BaseAdapterComponentiCritici extends BaseAdapter {

	private ArrayList<ContentValues> dati;
	private Context ctx;
	private final LayoutInflater myLayoutInflater;

	private static class ViewHolder {
		TextView textMateriale = null;
		TextView textCodice = null;
		LinearLayout linearContenitore;
		/**
		 * Stays -1 until getView binds the holder, then holds the index of the row currently
		 * shown.
		 */
		int position = -1;
	}

	/**
	 * Works only on views returned by getView, since the tag must be this ViewHolder; recycling is
	 * handled because the index is rewritten on every bind.
	 */
	public int getPosition(View v){
		return ((ViewHolder)v.getTag()).position;
	}

	public BaseAdapterComponentiCritici(Context context, ArrayList<ContentValues> dati) {
		this.ctx=context;
		this.dati = dati;
		this.myLayoutInflater = LayoutInflater.from(context);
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
		// The id is just the index, so it identifies a row only until the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.singola_riga_articolo, null);
			holder    = new ViewHolder();

			holder.textMateriale = (TextView) convertView.findViewById(R.id.descProdotto);
			holder.textCodice    = (TextView) convertView.findViewById(R.id.codiceProdotto);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Rewritten on every bind because a recycled view may now show a different index.
		holder.position = position;
		ContentValues valori = dati.get(position);

		holder.textCodice.setText(valori.getAsString("CodiceProdotto"));
		// associatoAttivita is unboxed for the comparison, so every row needs it. A value of 1
		// with Prodotto "Vite" displays "(A) Vite"; any other value shows the name alone.
		if(valori.getAsInteger("associatoAttivita") == 1){
			holder.textMateriale.setText(String.format("(A) %s", valori.getAsString("Prodotto")));
		}
		else{
			holder.textMateriale.setText(valori.getAsString("Prodotto"));
		}

		return convertView;
	}
}
