/*
 * Lists client names ("RagioneSociale") in simple rows, reusing views through a holder. The holder
 * records the bound position so getPosition can map a row view back to its index in the list.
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

public class BaseAdapterCercaClienti extends BaseAdapter {
	private LayoutInflater myLayoutInflater = null;
	private ArrayList<ContentValues> dati;
	private Context ctx;

	public BaseAdapterCercaClienti(Context c, ArrayList<ContentValues> ti) {
		super();
		this.ctx = c;
		this.dati = ti;
		myLayoutInflater = LayoutInflater.from(c);
	}
	
	private class ViewHolder {
		TextView textCliente = null;
		int position =-1;
	}

	/**
	 * The view must be a row produced by getView, since its tag is cast to ViewHolder.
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
		// Returns the position itself, boxed as an Integer, not the ContentValues row.
		return position; 
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;

		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.singola_riga_cerca_clienti, null);
			vh = new ViewHolder();

			vh.textCliente = (TextView) convertView.findViewById(R.id.textCliente) ;
			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Refreshed on every bind, so a recycled row reports its current index.
		vh.position = position;
		
		ContentValues item = dati.get(position);
		// A null entry keeps the text left by the recycled row's previous client.
		if (item != null) {
			vh.textCliente.setText(item.getAsString("RagioneSociale"));
		}
		
		return convertView;
	}
}
