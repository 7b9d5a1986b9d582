/*
 * Displays maintenance parameters (name, unit, value, limit, deadline and last update date) from
 * ContentValues rows in the singolo_parametro_manutenzione layout. Views are reused through a
 * ViewHolder, and each optional field is set to an empty string when missing, so recycled rows
 * never keep values from an earlier parameter.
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

public class BaseAdapterParametriManutenzione extends BaseAdapter {

	private ArrayList<ContentValues> listParametri;
	private LayoutInflater myLayoutInflater = null;
	private Context ctx;

	public BaseAdapterParametriManutenzione(Context ctx,
			ArrayList<ContentValues> listParametri) {
		this.ctx = ctx;
		this.listParametri = listParametri;
		this.myLayoutInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return this.listParametri.size();
	}

	@Override
	public Object getItem(int position) {
		return this.listParametri.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position, because rows carry no id used here.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		ViewHolder holder;

		// riporta il record specificato
		ContentValues val = null;
		// The row is read before the view is prepared; it is only written into the views after the
		// holder is ready.
		val = this.listParametri.get(position);

		if (view == null) {
			view = myLayoutInflater.inflate(
					R.layout.singolo_parametro_manutenzione, null);

			holder = new ViewHolder();
			holder.textViewScadenza = (TextView) view
					.findViewById(R.id.textViewScadenza);
			holder.textViewNomeParametro = (TextView) view
					.findViewById(R.id.textViewNomeParametro);
			holder.textViewUdm = (TextView) view.findViewById(R.id.textViewUdm);
			holder.textViewValore = (TextView) view
					.findViewById(R.id.textViewValore);
			holder.textViewLimite = (TextView) view
					.findViewById(R.id.textViewLimite);
			
			holder.textViewDataUltimoAgg = (TextView) view
					.findViewById(R.id.textViewDataUltimoAgg);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// modifico il contenuto della vista
		if(val.get("scadenza") != null)
			holder.textViewScadenza.setText(val.getAsString("scadenza"));
		else
			holder.textViewScadenza.setText("");
		// Name, unit and value are written without a null check, so every row is expected to carry
		// them.
		holder.textViewNomeParametro.setText(val.getAsString("nome"));
		holder.textViewUdm.setText(val.getAsString("udm"));		
		holder.textViewValore.setText(val.getAsString("valore"));
		// A missing limit is shown as an empty string.
		if(val.get("limite") != null)
			holder.textViewLimite.setText(val.getAsString("limite"));
		else
			holder.textViewLimite.setText("");
		
		// "dataUltimoAgg" holds a numeric date that Utility.numberToDataShort turns into short
		// text; it is empty when the key is absent or null.
		holder.textViewDataUltimoAgg.setText(val.get("dataUltimoAgg") != null ? Utility.numberToDataShort(val.getAsLong("dataUltimoAgg")) : "");

		return view;
	}

	/**
	 * Static holder caching the six TextViews of one row, kept in the view's tag.
	 */
	private static class ViewHolder {
		TextView textViewScadenza;
		TextView textViewNomeParametro;
		TextView textViewUdm;
		TextView textViewValore;
		TextView textViewLimite;
		TextView textViewDataUltimoAgg;
	}
}
