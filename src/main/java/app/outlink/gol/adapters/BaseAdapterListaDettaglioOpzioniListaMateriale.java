/*
 * Shows the material detail rows, each with product, quantity, hidden product id and optional
 * description, plus an attachment button. The button's look depends on the "ricambio" and
 * "fileAllegati" flags. Tapping it starts AllegatiAttivitaActivity for a result through the
 * hosting OpzioniListaMateriale, passing the row position stored in the button's tag under
 * R.id.position.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.AllegatiAttivitaActivity;
import app.outlink.gol.OpzioniListaMateriale;
import app.outlink.gol.R;

import java.util.ArrayList;

/**
 * CustomAdapter per la lista del dettaglio del materiale
 */
public class BaseAdapterListaDettaglioOpzioniListaMateriale extends BaseAdapter
{
	/**
	 * Static, so all instances share the list from the most recent constructor call.
	 */
	private static ArrayList<ContentValues> data;	
	private LayoutInflater myLayoutInflater;
		
	//variabili globali
	Context myContext;

	public BaseAdapterListaDettaglioOpzioniListaMateriale(Context context, ArrayList<ContentValues> mylista) {
		myContext=context;
		data = mylista; // dati
		myLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
/**Funzione per la classe ViewHolder. La classe viens sfruttata per la definizione degli elementi
 * di ogni riga della ListView da associare alla variabile convertView.
 * */
private class ViewHolder {
	
	TextView txtProdotto = null;
	TextView txtQuantita  = null;
	TextView textIdProdottoHidden  = null;
	TextView txtDescrizione  = null;
	Button iconaAllegato ; 
	}
	
	
@Override
public View getView(final int position, View convertView, ViewGroup parent) {
  
	// Fetched before inflating; the null check below skips binding, but the position tag is still
	// set.
	ContentValues mappa = data.get(position);
	// holder = nuova copia della riga
	ViewHolder holder = null;
	// ConvertView = riga di cui fare la copia definita nella calsse viewHolder
	if (convertView == null ) {
		convertView = myLayoutInflater.inflate(R.layout.opzioni_lista_materiale_lista_dettaglio, null);
		holder = new ViewHolder();
		
		holder.txtProdotto = (TextView) convertView.findViewById(R.id.txtProdotto);		
		holder.txtQuantita = (TextView) convertView.findViewById(R.id.txtQuantita);
		holder.textIdProdottoHidden = (TextView) convertView.findViewById(R.id.textIdProdottoHidden);
		holder.txtDescrizione = (TextView) convertView.findViewById(R.id.txtDescrizione);
		
		holder.iconaAllegato = (Button) convertView.findViewById(R.id.iconaAllegato);
		
		// Captured so the toast shows the text bound at tap time, which lets a long product name
		// truncated in the row be read in full.
		final ViewHolder capturedHolder=holder;
		
		 holder.txtProdotto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(myContext, capturedHolder.txtProdotto.getText().toString(), Toast.LENGTH_LONG ).show();
				}
			});
		 
		 holder.iconaAllegato.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position is read from the keyed tag at tap time, because rows are
					// recycled; the keyed form leaves the view's plain tag unused.
					int position= Integer.parseInt(v.getTag(R.id.position).toString());
					Intent richiamaActivityAllegati = new Intent(myContext, AllegatiAttivitaActivity.class);
					
					richiamaActivityAllegati.putExtra("partenza", true);
					richiamaActivityAllegati.putExtra("posizione",position);
					((OpzioniListaMateriale)myContext).startActivityForResult(richiamaActivityAllegati, 2);
				}
			});
		
		
		
		convertView.setTag(holder);
	} else {
		holder = (ViewHolder) convertView.getTag();
	}
	
	if (mappa != null) {
		holder.txtProdotto.setText(mappa.getAsString("Prodotto"));
		holder.txtQuantita.setText(mappa.getAsString("Quantita"));
		holder.textIdProdottoHidden.setText(mappa.getAsString("idProdotto"));
		
		
		
		// A missing or null description clears the field, so a recycled row shows no stale text.
		if(mappa.containsKey("descrizione") && mappa.getAsString("descrizione") != null) {
			holder.txtDescrizione.setText(mappa.getAsString("descrizione"));
		}
		else {
			holder.txtDescrizione.setText("");
		}
		
		// For spare parts the button is made INVISIBLE, so it still takes its space and the row
		// layout does not shift.
		if(mappa.containsKey("ricambio") && mappa.getAsBoolean("ricambio")) {
			holder.iconaAllegato.setVisibility(View.INVISIBLE);
		}
		else if(Boolean.TRUE.equals(mappa.getAsBoolean("fileAllegati"))) {
			holder.iconaAllegato.setVisibility(View.VISIBLE);
			holder.iconaAllegato.setBackgroundResource(R.drawable.add_pick_selected);
		}
		else {
			holder.iconaAllegato.setVisibility(View.VISIBLE);
			holder.iconaAllegato.setBackgroundResource(R.drawable.add_pick_grey);
		}
		
		
	}
	
	// Refreshed on every bind, even when the record is null, so the button always reports the
	// position this row shows now.
	holder.iconaAllegato.setTag(R.id.position, position);
	
	return convertView;
}
}
