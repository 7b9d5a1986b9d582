/*
 * Shows a list of spare parts, with header rows marked by an id of -1 or -2 and product rows that
 * have a quantity field, a select box and an optional note icon. When the select box is ticked,
 * the product id and typed quantity go to the activity set through setCaricatore. The ids are also
 * kept in a set, so recycled rows show the right state. A component name, read from the database,
 * is shown above a product row when its "prefissoCompleto" differs from that of the previous row
 * that showed a name. Because of this, the fields carry state from one getView call to the next
 * and the result depends on the order in which rows are bound.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.ListaRicambiActivity;
import app.outlink.gol.R;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashSet;

public class BaseAdapterListaRicambi extends BaseAdapter {
	/**
	 * Prefix of the last row that showed a component name; a row with the same prefix shows none.
	 */
	String oldPrefissoCompleto;
	/**
	 * Set by a -2 header so the next product row always shows its component name, even if the
	 * prefix repeats.
	 */
	boolean cambioTipo;
	private Context ctx;
	private ArrayList<ContentValues> dati;
	private LayoutInflater myLayoutInflater;
	private ListaRicambiActivity caricatore = null;
	/**
	 * Product ids currently ticked; getView restores each check box from this set, since the view
	 * may be recycled.
	 */
	private HashSet<Integer> prodottiSelezionati = new HashSet<Integer>();
	
	/**
	 * Must be called before any box is toggled, because the listener calls this activity.
	 */
	public void setCaricatore(ListaRicambiActivity caricatore)
	{
		this.caricatore = caricatore;
	}

	private class ViewHolder {
		int position = -1;
		CheckBox checkSeleziona = null;
		TextView textProdotto = null;
		EditText editQta = null;
		ImageView imgNote = null;
		TextView textComponente = null;

	}

	public BaseAdapterListaRicambi(Context c, ArrayList<ContentValues> dati) {
		this.ctx = c;
		this.dati=dati;
		this.myLayoutInflater = LayoutInflater.from(this.ctx);
	}

	public int getPosition(View convertView) {
		ViewHolder holder = (ViewHolder)convertView.getTag();
		return holder.position;
	}

	@Override
	public int getCount() {
		return this.dati.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The widgets are looked up again on every call, even when the view is recycled, and the
	 * holder is stored in the tag further down.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder myHolder;
		if (convertView == null) {
			convertView = this.myLayoutInflater.inflate(R.layout.singola_riga_ricambio, null);
			myHolder = new ViewHolder();
		} else 
			myHolder = (ViewHolder) convertView.getTag();
		
		myHolder.textProdotto = (TextView) convertView.findViewById(R.id.textProdotto);
		myHolder.checkSeleziona = (CheckBox) convertView.findViewById(R.id.checkSeleziona);
		myHolder.editQta = (EditText) convertView.findViewById(R.id.editQta);
		myHolder.imgNote =  (ImageView) convertView.findViewById(R.id.imgNote);
		myHolder.textComponente = (TextView) convertView.findViewById(R.id.textComponente);
		
		// verificare se è un riga costo/indicazioni
		int idProdotto = -1;
		// A row without "idProdotto" counts as -1 and is drawn as a header.
		if (this.dati.get(position).get("idProdotto") != null)
			idProdotto = this.dati.get(position).getAsInteger("idProdotto");
		String prodotto = this.dati.get(position).getAsString("Prodotto");
		myHolder.textComponente.setVisibility(View.GONE);
		myHolder.imgNote.setVisibility(View.INVISIBLE);
		
		
		// Header rows hide the box and the quantity and show the text in blue; -2 also sets
		// cambioTipo.
		if (idProdotto == -1)
		{
			myHolder.checkSeleziona.setVisibility(View.GONE);
			myHolder.editQta.setVisibility(View.GONE);
			myHolder.textProdotto.setText(prodotto);
			myHolder.textProdotto.setTextColor(Color.parseColor("#0099CC"));
			
		} else if (idProdotto == -2)
		{
			myHolder.checkSeleziona.setVisibility(View.GONE);
			myHolder.editQta.setVisibility(View.GONE);
			myHolder.textProdotto.setText(prodotto);
			myHolder.textProdotto.setTextColor(Color.parseColor("#0099CC"));
			cambioTipo = true;
			
		} else {
			
			myHolder.textProdotto.setTextColor(Color.parseColor("black"));
			myHolder.checkSeleziona.setVisibility(View.VISIBLE);
			myHolder.editQta.setVisibility(View.VISIBLE);
			myHolder.textProdotto.setText(prodotto);
			// The component name needs both a prefix and a subject id that are not empty.
			if (this.dati.get(position).get("prefissoCompleto") != null && !this.dati.get(position).getAsString("prefissoCompleto").equals("") && this.dati.get(position).get("idSoggettoRicambi")!=null && !this.dati.get(position).getAsString("idSoggettoRicambi").equals(""))
			{
				// Shows the name only when the prefix changes or after a -2 header, then records
				// this prefix, e.g. prefixes A, A, B show the name on the first and third rows.
				if (!this.dati.get(position).getAsString("prefissoCompleto").equals(this.oldPrefissoCompleto) || cambioTipo)
				{
					myHolder.textComponente.setVisibility(View.VISIBLE);
					String nomeNodo;
					// The handler is opened only for this lookup and closed by try-with-resources.
					try (DatabaseHandler db = new DatabaseHandler(this.ctx)) {
						nomeNodo = Utility.prendiNomeNodoRicambi(this.dati.get(position).getAsString("idSoggettoRicambi"), db);
					}
					myHolder.textComponente.setText(nomeNodo);
					oldPrefissoCompleto = this.dati.get(position).getAsString("prefissoCompleto");
					cambioTipo = false;
				}
			}
			// The note icon is shown only for a non-empty note, and clicking it opens the note in
			// a dialog.
			if (this.dati.get(position).get("note") != null && !this.dati.get(position).getAsString("note").equals(""))
			{
				myHolder.imgNote.setVisibility(View.VISIBLE);
				myHolder.imgNote.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Utility.mostraDialog("NOTA",dati.get(position).getAsString("note"), ctx, "OK");
						
					}
				});
			} else {
				myHolder.imgNote.setVisibility(View.INVISIBLE);
				
			}
		}

		// The old listener is removed before setChecked, so restoring the state does not call the
		// activity.
		myHolder.checkSeleziona.setOnCheckedChangeListener(null);
		// Header ids -1 and -2 are never added, because their boxes are hidden.
		myHolder.checkSeleziona.setChecked(prodottiSelezionati.contains(idProdotto));
		final ViewHolder myHolder2 = myHolder;
		myHolder.checkSeleziona.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				// Row index from the tag set below on each bind.
				int pos = (Integer) buttonView.getTag();
				int idProd = dati.get(pos).getAsInteger("idProdotto");
				if(myHolder2.checkSeleziona.isChecked()==true)
				{
					// Ticking with an empty quantity is undone. That setChecked(false) runs this
					// listener again, which takes the unchecked branch and calls the activity with
					// false.
					if (myHolder2.editQta.getText().toString().equals(""))
					{
						myHolder2.checkSeleziona.setChecked(false);
						Toast.makeText(ctx, "Inserire prima la quantità",Toast.LENGTH_LONG).show();
					} else {
						caricatore.caricaStringaProdottiSelezionati(idProd,myHolder2.editQta.getText().toString(),true);
						prodottiSelezionati.add(idProd);
					}
				} else {
					// Unticking reports the product with false and drops it from the set.
					caricatore.caricaStringaProdottiSelezionati(idProd,myHolder2.editQta.getText().toString(),false);
					prodottiSelezionati.remove(idProd);
				}
			}
		});
		
		myHolder.checkSeleziona.setTag(position);
		convertView.setTag(myHolder);
		ContentValues riferimento = this.dati.get(position);
		if (riferimento != null)
		{
			// Product rows show "code - name" and take the quantity from "qta", which replaces any
			// text left in a recycled field.
			if (riferimento.get("idProdotto") != null && riferimento.getAsInteger("idProdotto") != -1 && riferimento.getAsInteger("idProdotto") != -2)
			{
				myHolder.textProdotto.setText(riferimento.getAsString("CodiceProdotto")+" - "+riferimento.getAsString("Prodotto"));
				myHolder.editQta.setText(riferimento.getAsString("qta"));
			} 
		}
		return convertView;
	}
}
