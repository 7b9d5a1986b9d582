/*
 * Binds a list of ContentValues rows to rows of the materiali_attivita_singola layout, showing
 * each product's code, fixed price, quantity and maximum quantity. getView reuses recycled row
 * views through a ViewHolder kept in the view's tag, so the child views are looked up only when a
 * row is first inflated.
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

public class BaseAdapterMaterialiAttivita extends BaseAdapter {
	Context myContext;
	private ArrayList<ContentValues> data;
	private LayoutInflater myLayoutInflater;

	public BaseAdapterMaterialiAttivita(Context ctx,
			ArrayList<ContentValues> dati) {
		myContext = ctx;
		data = dati;
		myLayoutInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Each row must carry an integer "idAnagrafica"; its value, widened to long, becomes the
		// item id that list callbacks receive.
		return data.get(i).getAsInteger("idAnagrafica");
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {
		ViewHolder holder;
		// riporta il record specificato
		ContentValues val = null;
		// A row is inflated only when no recycled view is passed in; the holder caches the four
		// TextViews so later binds skip findViewById.
		if (view == null) {
			view = myLayoutInflater.inflate(R.layout.materiali_attivita_singola,
					null);
			holder = new ViewHolder();
			holder.codiceProdotto = (TextView) view
					.findViewById(R.id.codiceProdotto);
			holder.prezzoProdotto = (TextView) view
					.findViewById(R.id.prezzoProdotto);
			holder.quantitaProdotto = (TextView) view
					.findViewById(R.id.quantitaProdotto);
			holder.quantitaMaxProdotto = (TextView) view
					.findViewById(R.id.quantitaMaxProdotto);
			view.setTag(holder);
		}
		else{
			holder = (ViewHolder) view.getTag();
		}
		val = data.get(position);
		// controllo che il record non sia nullo
		if (val != null) {

			holder.codiceProdotto.setText(val
					.getAsString("CodiceProdotto"));
			// Each optional field falls back to " - " when it is missing or null, so a recycled
			// row never shows the price, quantity or maximum of the item it displayed before.
			if (val.get("prezzoFisso") != null) {
				holder.prezzoProdotto.setText(val
						.getAsString("prezzoFisso"));
			} else {
				holder.prezzoProdotto.setText(" - ");
			}
			if (val.get("quantita") != null) {
				holder.quantitaProdotto.setText(val
						.getAsString("quantita"));
			} else {
				holder.quantitaProdotto.setText(" - ");
			}
			if (val.get("quantitaMax") != null) {
				holder.quantitaMaxProdotto.setText(val
						.getAsString("quantitaMax"));
			} else {
				holder.quantitaMaxProdotto.setText(" - ");
			}
			
		}
		return view;
	}

	private class ViewHolder {
		TextView codiceProdotto = null;
		TextView prezzoProdotto = null;
		TextView quantitaProdotto = null;
		TextView quantitaMaxProdotto = null;
	}

}
