/*
 * Shows serial-number rows with a checkbox and keeps the caller's listaMatricole, a list of
 * selected "idAssMatricolaProdotto" ids, in step with each row's "checked" flag. The list is
 * shared by reference, so the caller sees every change. It is updated when a row is bound and
 * again when the user toggles the checkbox, so it reflects the rows that have been shown.
 * getPosition reads back the position stored in a row's holder.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.outlink.gol.R;

import java.util.ArrayList;

public class BaseAdapterMatricole extends BaseAdapter {

	private ArrayList<ContentValues> dati;
	private LayoutInflater myLayoutInflater;
	private ArrayList<Integer> listaMatricole = null;
	private Context ctx;

	public BaseAdapterMatricole(Context ctx, ArrayList<ContentValues> dati,
			ArrayList<Integer> listaMatricole) {
		this.ctx = ctx;
		this.dati = dati;
		myLayoutInflater = LayoutInflater.from(ctx);
		this.listaMatricole = listaMatricole;
	}

	/**
	 * Returns the list position last bound to this row view; vista must be a row created by
	 * getView, since its tag has to be a ViewHolder.
	 */
	public int getPosition(View vista) {
		ViewHolder viewHolder = (ViewHolder) vista.getTag();
		return viewHolder.position;
	}

	@Override
	public int getCount() {
		return dati.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the boxed position, not the ContentValues row.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {

		ViewHolder holder;
		// riporta il record specificato
		final ContentValues val;
		if (view == null) {
			view = myLayoutInflater
					.inflate(R.layout.singola_riga_matricola, null);

			holder = new ViewHolder();
			holder.textMatricola = (TextView) view
					.findViewById(R.id.textMatricola);
			holder.textDocumentoMatricola = (TextView) view
					.findViewById(R.id.textDocumentoMatricola);
			holder.checkMatricola = (CheckBox) view
					.findViewById(R.id.checkMatricola);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// riporta il record specificato
		val = dati.get(position);
		// The position is stored on every bind, so getPosition stays correct after a view is
		// recycled for another row.
		holder.position = position;
		// controllo che il record non sia nullo
		if (val != null) {
			// modifico il contenuto della vista
			holder.textMatricola.setText(val.getAsString("matricola"));

			// The listener is cleared before setChecked, so restoring the state of a recycled row
			// does not fire the previous row's listener and change that row's flag and the shared
			// list.
			holder.checkMatricola.setOnCheckedChangeListener(null);
			// "checked" must be present: 0 means unchecked, any other value checked. Because
			// getAsInteger returns an Integer, remove takes the remove(Object) overload and drops
			// the id by value, not by index; add runs only when the id is absent.
			if (val.getAsInteger("checked") == 0) {
				holder.checkMatricola.setChecked(false);
				if (listaMatricole != null) {
					listaMatricole.remove(val.getAsInteger("idAssMatricolaProdotto"));
				}
			} else {
				holder.checkMatricola.setChecked(true);
				if (listaMatricole != null) {
					if (!listaMatricole.contains(val.getAsInteger("idAssMatricolaProdotto"))) {
						listaMatricole.add(val.getAsInteger("idAssMatricolaProdotto"));
					}
				}
			}

			holder.checkMatricola
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The flag is written back into the row itself, so a later rebind
							// restores the user's choice instead of the loaded value.
							val.put("checked", isChecked ? 1 : 0);
							if (isChecked) {
								if (listaMatricole != null) {
									listaMatricole.add(val.getAsInteger("idAssMatricolaProdotto"));
								}
							} else {
								if (listaMatricole != null) {
									listaMatricole.remove(val.getAsInteger("idAssMatricolaProdotto"));
								}
							}
						}
					});
		}
		return view;
	}

	private class ViewHolder {
		TextView textMatricola = null;
		TextView textDocumentoMatricola = null;
		CheckBox checkMatricola = null;
		int position = -1;
	}
}
