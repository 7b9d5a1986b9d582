/*
 * Fills a list with one row per ContentValues entry, showing its quantity, product code and name,
 * and unit of measure. Each row is inflated once and then reused: its three TextViews are found a
 * single time and kept in a ViewHolder stored in the view's tag. The values are read by column
 * name through Utility.testo.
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
 * Rows of a production activity's bill of materials (ListaMaterialeProduzione): quantity, product
 * code and name, unit. A null list shows nothing.
 */
public class BaseAdapterProduzioneMateriali extends BaseAdapter {

	private final ArrayList<ContentValues> dati;
	private final LayoutInflater myLayoutInflater;

	public BaseAdapterProduzioneMateriali(Context ctx, ArrayList<ContentValues> dati) {
		this.dati = dati;
		myLayoutInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
		return dati == null ? 0 : dati.size();
	}

	@Override
	public Object getItem(int position) {
		return dati.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position also serves as its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view already carries its holder in the tag, so findViewById runs only when a
		// row is first inflated.
		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.singola_riga_produzione_materiale, parent, false);
			holder = new ViewHolder();
			holder.textQuantita = (TextView) convertView.findViewById(R.id.textQuantita);
			holder.textProdotto = (TextView) convertView.findViewById(R.id.textProdotto);
			holder.textUDM = (TextView) convertView.findViewById(R.id.textUDM);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContentValues riga = dati.get(position);
		holder.textQuantita.setText(Utility.testo(riga, "Quantita"));
		// The product cell joins the two columns as "code - name".
		holder.textProdotto.setText(Utility.testo(riga, "CodiceProdotto") + " - " + Utility.testo(riga, "Prodotto"));
		holder.textUDM.setText(Utility.testo(riga, "CodiceUDM"));
		return convertView;
	}

	private static class ViewHolder {
		TextView textQuantita;
		TextView textProdotto;
		TextView textUDM;
	}
}
