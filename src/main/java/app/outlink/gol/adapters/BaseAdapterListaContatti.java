package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.outlink.gol.GOLMailLayout;
import app.outlink.gol.GOLTelefonoLayout;
import app.outlink.gol.R;

import java.util.ArrayList;

/**
 * Contact list; each row shows name, mail, phone, notes and role.
 */
public class BaseAdapterListaContatti extends BaseAdapter
{
	private ArrayList<ContentValues> data;
	
	//variabili globali
	Context myContext;
	private LayoutInflater myLayoutInflater;
	
	public BaseAdapterListaContatti (Context context, ArrayList<ContentValues> mylista) {
		myContext = context;
		data = mylista; // dati
		myLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Metodo per sapere quante righe deve scrivere.
	 * @return size arraylist
	 */	
	@Override
	public int getCount() {
		return data.size();
	}
	
	/**
	 * Metodo che restituisce l’elemento che corrisponde alla posizione specificata nell’insieme di dati.
	 * @param position
	 * @return elemento alla posizione corrente
	 */
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}
	
	/**
	 * Metodo che ritorna l’id della riga
	 * @param position
	 * @return idAnagrafica della riga
	 */
	@Override
	public long getItemId(int position) {
		// Row id is idAnagrafica, which must be present or unboxing throws.
		return data.get(position).getAsInteger("idAnagrafica");
	}

	
/**Funzione per la classe ViewHolder. La classe viens sfruttata per la definizione degli elementi
 * di ogni riga della ListView da associare alla variabile convertView.
 * */
private class ViewHolder 
{
	TextView 		textContatto = null;
	GOLMailLayout 	editText_mail = null;
	GOLTelefonoLayout editText_telefono = null;
	TextView 		textNoteContatto = null;
	TextView 		textRuolo = null;		
}

/**
 * Ritorna una view per ogni singlo elemento della collection.
 * @param position
 * @param convertView
 * @param parent
 * @return convertView contiene view di uno specific item
 */

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{

			// holder = nuova copia della riga
			ViewHolder holder = null;
			// ConvertView = riga di cui fare la copia definita nella calsse
			// viewHolder
			if (convertView == null) 
			{
				convertView = myLayoutInflater.inflate(R.layout.contatto_singolo, null);
				holder = new ViewHolder();
				
				holder.textContatto = (TextView) convertView.findViewById(R.id.textContatto);
				holder.editText_mail = (GOLMailLayout) convertView.findViewById(R.id.editText_mail);
				holder.editText_telefono = (GOLTelefonoLayout) convertView.findViewById(R.id.editText_telefono);
				
				holder.textNoteContatto = (TextView) convertView.findViewById(R.id.textNoteContatto);
				holder.textRuolo = (TextView) convertView.findViewById(R.id.textRuolo);			
				
				convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
			
		ContentValues mappa = data.get(position);
		
		// Name is shown as surname followed by first name.
		holder.textContatto.setText(mappa.getAsString("Cognome") + " " +mappa.getAsString("Nome"));
		
		// Mail must not be null, since equals is called on it; an empty value hides the field.
		holder.editText_mail.setValue(mappa.getAsString("Mail"));
		if(mappa.getAsString("Mail").equals("")) {
			holder.editText_mail.setVisibility(View.GONE);
		}
		else {
			holder.editText_mail.setVisibility(View.VISIBLE);
		}
		
		// Same rule for Telefono: it must not be null, and an empty value hides the field.
		holder.editText_telefono.setValue(mappa.getAsString("Telefono"));
		if(mappa.getAsString("Telefono").equals("")) {
			holder.editText_telefono.setVisibility(View.GONE);
		}
		else {
			holder.editText_telefono.setVisibility(View.VISIBLE);
		}
		
		// Note may be absent; the text is cleared when it is absent or empty.
		if( mappa.get("Note")!=null  &&  !mappa.getAsString("Note").equals("") )
			holder.textNoteContatto.setText( mappa.getAsString("Note") );	
		else
			holder.textNoteContatto.setText( "" );
		
		if( mappa.get("Incarico")!=null  &&  !mappa.getAsString("Incarico").equals("") )
			holder.textRuolo.setText( mappa.getAsString("Incarico") );
		else
			holder.textRuolo.setText( mappa.getAsString("") );
		
		
		return convertView;
	}

}
