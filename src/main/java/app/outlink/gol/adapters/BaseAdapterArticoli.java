/*
 * Shows, for each ContentValues entry, the product description ("Prodotto") and product code
 * ("CodiceProdotto") in a list row. The holder also records the position last bound, so
 * getPosition can map a row view back to its index.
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

import java.util.ArrayList;

public class BaseAdapterArticoli extends BaseAdapter {
	private LayoutInflater myLayoutInflater = null;
	private ArrayList<ContentValues> dati;
	private Context ctx;

	public BaseAdapterArticoli(Context c, ArrayList<ContentValues> ti) {
		super();
		this.ctx = c;
		this.dati = ti;
		myLayoutInflater = LayoutInflater.from(c);
	}
	
	private class ViewHolder {
		TextView descProdotto = null;
		TextView codiceProdotto = null;
		int position =-1;
	}

	/**
	 * The view must be a row returned by getView; otherwise its tag is not a ViewHolder.
	 */
	public int getPosition(View v) {
		ViewHolder vh = (ViewHolder) v.getTag();
		return vh.position;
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
		ViewHolder vh = null;

		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.singola_riga_articolo, null);
			vh = new ViewHolder();

			vh.descProdotto = (TextView) convertView.findViewById(R.id.descProdotto) ;
			vh.codiceProdotto = (TextView) convertView.findViewById(R.id.codiceProdotto) ;
			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Updated on every bind, so a recycled view reports the item it shows now.
		vh.position = position;
		
		ContentValues item = dati.get(position);
		// A null entry leaves the texts of the recycled row unchanged.
		if (item != null) {
			vh.descProdotto.setText(item.getAsString("Prodotto"));
			vh.codiceProdotto.setText(item.getAsString("CodiceProdotto"));
		}
		
		return convertView;
	}
}
