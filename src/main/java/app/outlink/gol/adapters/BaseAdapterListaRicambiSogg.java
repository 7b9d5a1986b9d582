/*
 * Shows a read-only list of spare parts mixed with group rows, with optional cost columns. A row
 * whose "percorsoRaggruppamento" is not empty is a group row: only its description text is shown,
 * holding the group path. Any other row is a product row with code, quantity, unit and costs.
 * getView hides or shows fields again on each bind so that recycled views fit the row they now
 * show.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.outlink.gol.ListaRicambiActivity;
import app.outlink.gol.R;

import java.util.ArrayList;

public class BaseAdapterListaRicambiSogg extends BaseAdapter {
	private Context ctx;
	private ArrayList<ContentValues> dati;
	private LayoutInflater myLayoutInflater;
	private ListaRicambiActivity caricatore = null;
	/**
	 * Whether the cost and total cost columns are shown; fixed at construction.
	 */
	private boolean visualizzaCosti;

	/**
	 * Static holder of the row's widgets, stored in the view tag when the view is inflated.
	 */
	private static class ViewHolder {
		TextView textViewCodice, textViewDescrizione, textViewQta, textViewCosto,textViewCostoTot,textViewUdm;
	}

	public BaseAdapterListaRicambiSogg(Context c, ArrayList<ContentValues> dati, boolean visualizzaCosti) {
		this.ctx = c;
		this.dati=dati;
		this.visualizzaCosti = visualizzaCosti;
		this.myLayoutInflater = LayoutInflater.from(this.ctx);
	}

	@Override
	public int getCount() {
		return this.dati.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's ContentValues, unlike the other adapters, which return the index.
		return this.dati.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder myHolder;
		if (convertView == null) {
			convertView = this.myLayoutInflater.inflate(R.layout.adapter_lista_ricambi, null);
			myHolder = new ViewHolder();
			
			myHolder.textViewCodice = (TextView) convertView.findViewById(R.id.textViewCodiceProdotto);
			myHolder.textViewDescrizione = (TextView) convertView.findViewById(R.id.textViewDescrizione);
			myHolder.textViewQta = (TextView) convertView.findViewById(R.id.textViewQta);
			myHolder.textViewCosto = (TextView) convertView.findViewById(R.id.textViewCosto);
			myHolder.textViewCostoTot = (TextView) convertView.findViewById(R.id.textViewCostoTot);
			myHolder.textViewUdm = (TextView) convertView.findViewById(R.id.textViewUdm);
			
			convertView.setTag(myHolder);
		} else 
			myHolder = (ViewHolder) convertView.getTag();
		
		// Runs on every bind, so cost fields hidden by a group row come back when the view is
		// reused for a product row. When the flag is false they are not changed here.
		if (this.visualizzaCosti) {
			myHolder.textViewCosto.setVisibility(View.VISIBLE);
			myHolder.textViewCostoTot.setVisibility(View.VISIBLE);
		}
		
		ContentValues riferimento = this.dati.get(position);
		
		// Every row must hold "percorsoRaggruppamento"; an empty value marks a product row.
		if (!riferimento.getAsString("percorsoRaggruppamento").equals("")){
			myHolder.textViewCodice.setVisibility(View.GONE);
			myHolder.textViewQta.setVisibility(View.GONE);
			myHolder.textViewUdm.setVisibility(View.GONE);
			myHolder.textViewCosto.setVisibility(View.GONE);
			myHolder.textViewCostoTot.setVisibility(View.GONE);
			
			myHolder.textViewDescrizione.setText(riferimento.getAsString("percorsoRaggruppamento"));
		} else {
			// la view riciclata da una riga di raggruppamento ha questi campi nascosti
			myHolder.textViewCodice.setVisibility(View.VISIBLE);
			myHolder.textViewQta.setVisibility(View.VISIBLE);
			myHolder.textViewUdm.setVisibility(View.VISIBLE);
			// Null fields are skipped, so a recycled view keeps whatever text it showed for its
			// previous row.
			if (riferimento.getAsString("CodiceProdotto")!=null)
				myHolder.textViewCodice.setText(riferimento.getAsString("CodiceProdotto"));
			if (riferimento.getAsString("Prodotto")!=null)
				myHolder.textViewDescrizione.setText(riferimento.getAsString("Prodotto"));
			if (riferimento.getAsString("qta")!=null)
				myHolder.textViewQta.setText(riferimento.getAsString("qta"));
			if (riferimento.getAsString("CodiceUDM") != null)
				myHolder.textViewUdm.setText(riferimento.getAsString("CodiceUDM"));
			if (riferimento.getAsString("costo")!=null)
				myHolder.textViewCosto.setText(riferimento.getAsString("costo"));
			
			else myHolder.textViewCosto.setText(riferimento.getAsString("costo"));
			// Without "costoTot", the total column shows the unit cost instead.
			if (riferimento.getAsString("costoTot")!=null)
				myHolder.textViewCostoTot.setText(riferimento.getAsString("costoTot"));
			else myHolder.textViewCostoTot.setText(riferimento.getAsString("costo"));
		}
		
		return convertView;
	}
}
