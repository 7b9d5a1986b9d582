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

/**
 * List of activities where at most one row can have "valoreSeleziona" true.
 */
public class BaseAdapterListaAttivitaRapportino extends BaseAdapter
{
	private static ArrayList<ContentValues> data;	
	private LayoutInflater myLayoutInflater;
	private boolean abilitaListenerConsegna=true;
	
	//variabili globali
	Context myContext;

	public BaseAdapterListaAttivitaRapportino(Context context, ArrayList<ContentValues> mylista) {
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
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
/**Funzione per la classe ViewHolder. La classe viens sfruttata per la definizione degli elementi
 * di ogni riga della ListView da associare alla variabile convertView.
 * */
private class ViewHolder {
	TextView txtDescAttivita ;
	CheckBox  checkSeleziona;
	}
	
	
@Override
public View getView(final int position, View convertView, ViewGroup parent) {
	
	// holder = nuova copia della riga
	ViewHolder holder = null;
	// ConvertView = riga di cui fare la copia definita nella classe viewHolder
	if (convertView == null) 
	{

		convertView = myLayoutInflater.inflate(R.layout.lista_attivita_materiale_singolo, null);
		holder = new ViewHolder();
		
		holder.txtDescAttivita = (TextView) convertView.findViewById(R.id.txtDescAttivita);
		holder.checkSeleziona = (CheckBox) convertView.findViewById(R.id.checkSeleziona);
			
		final ViewHolder myHolder = holder;
		
		// selezione singola: una sola attivita puo essere selezionata
		holder.checkSeleziona.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Skipped while getView sets the checkbox, so binding does not reset the selection
				// or call notifyDataSetChanged.
				if (abilitaListenerConsegna) 
				{
					int position = (Integer) buttonView.getTag();
					
					if(myHolder.checkSeleziona.isChecked())
					{
						// Clearing every row before setting the tapped one keeps the selection
						// single; unchecking clears all rows.
						for (int i=0;i<data.size();i++) 
						{
							data.get(i).put("valoreSeleziona", false);
						}
						
						data.get(position).put("valoreSeleziona", true);
					}
					else
					{
						for (int i=0;i<data.size();i++) 
						{
							data.get(i).put("valoreSeleziona", false);
						}
					}
						
					notifyDataSetChanged();
					
				}
			}
		});

		convertView.setTag(holder);

} else {
	holder = (ViewHolder) convertView.getTag();
}

// il position indica la riga specifica nella lista. Viene presa la mappa con chiave position della lista
// ed i dati vengono settati nella rispettiva riga
ContentValues mappa = data.get(position);

if (mappa != null) 
{
	holder.txtDescAttivita.setText(mappa.getAsString("codTicket")+ " - "+mappa.getAsString("Descrizione"));
	
	abilitaListenerConsegna=false;
	
	// Every row needs "valoreSeleziona"; a missing value is null and throws on unboxing.
	if(mappa.getAsBoolean("valoreSeleziona")) {
		holder.checkSeleziona.setChecked(true);
	}
	else {
		holder.checkSeleziona.setChecked(false);
	}
	
	abilitaListenerConsegna=true;
	
	// Tag refreshed on every bind so the listener reads the row now shown.
	holder.checkSeleziona.setTag(position);
}
return convertView;
}



}
