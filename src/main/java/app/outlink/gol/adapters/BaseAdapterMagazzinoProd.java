/*
 * Drives a material-picking list: each row shows one material and its quantity, lets the user
 * confirm picking with a checkbox and edit the quantity, and can remove the row or open a popup
 * for an equivalent material. The adapter keeps a full list and a shown list; both start as the
 * same list, and only the filter replaces the shown one, which every bind and every edit reads and
 * writes. Row positions travel in view tags so listeners on recycled views update the row
 * currently shown. A flag stops the checkbox listener while the stored state is restored.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.MagazzinoProdActivity;
import app.outlink.gol.MaterialeEquivalentePopUp;
import app.outlink.gol.R;
import app.outlink.gol.fragments.CorpoPrelievoMagProdFragment;

import java.util.ArrayList;

public class BaseAdapterMagazzinoProd extends BaseAdapter implements Filterable
{
	/**
	 * Full source list; the filter always reads from here.
	 */
	private ArrayList<ContentValues> dati=null;
	/**
	 * Rows currently shown; this is the same list object as dati until a filter result replaces it
	 * with a new list.
	 */
	private ArrayList<ContentValues> dati_filtrati=null;
	private final LayoutInflater myLayoutInflater;
	private Context ctx=null;
	private boolean abilitaListenerRichiesta=true; // false mentre il check viene impostato da codice, true altrimenti

	private CorpoPrelievoMagProdFragment fragment=null;
	private ItemFilter mFilter = new ItemFilter();
	
	public BaseAdapterMagazzinoProd(CorpoPrelievoMagProdFragment fragment,Context ctx,  ArrayList<ContentValues> dati)
	{
		this.fragment=fragment;
		this.ctx=ctx;
		this.dati=dati;
		dati_filtrati=dati;
		myLayoutInflater=LayoutInflater.from(ctx);
	}
	/**
	 * Returns the position last bound to a row view, read from the holder in its tag.
	 */
	public int getPosition(View v)
	{
		ViewHolder holder=(ViewHolder) v.getTag();
		return holder.position;
	}	
	@Override
	public int getCount() 
	{
		return dati_filtrati.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return dati_filtrati.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public android.widget.Filter getFilter()
	{
        return mFilter;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		if(convertView==null)
		{
			convertView=myLayoutInflater.inflate(R.layout.singola_riga_magazzino_produzione,null);
			holder=new ViewHolder();
			holder.textMateriale=(TextView) convertView.findViewById(R.id.textMateriale);
			holder.textQta=(TextView) convertView.findViewById(R.id.textQta);
			holder.buttonEliminaRiga=(ImageButton) convertView.findViewById(R.id.buttonEliminaRiga);
			holder.editQta=(EditText) convertView.findViewById(R.id.editQta);
			holder.linearContenitore=(LinearLayout) convertView.findViewById(R.id.linearContenitore);
			holder.checkConferma=(CheckBox) convertView.findViewById(R.id.checkConferma);
			holder.btnAddMatEquivalente=(ImageButton) convertView.findViewById(R.id.btnAddMatEquivalente);

			holder.checkConferma.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
				{
					if(abilitaListenerRichiesta) // Lo faccio solo se non è stato chiamato manualmente
					{
						int tag=(Integer)buttonView.getTag();
						
						// Stores 1 or 0 under "checkPrelievo" in the shown row, then redraws the
						// list.
						if(holder.checkConferma.isChecked())
						{
							dati_filtrati.get(tag).put("checkPrelievo",1);
						}
						else
						{
							dati_filtrati.get(tag).put("checkPrelievo",0);
						}
						notifyDataSetChanged();
					}
				}
			});
			holder.editQta.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					// Skips empty text and the literal text "null"; otherwise the typed text is
					// stored as a string under "qtaPrelievo". The watcher also fires when getView
					// calls setText, storing the value just shown.
					if(s.toString().equals("null") || s.toString().equals("")) return; 
					int tag=(Integer)holder.editQta.getTag();
					dati_filtrati.get(tag).put("qtaPrelievo",holder.editQta.getText().toString());
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
					
				}
				
				@Override
				public void afterTextChanged(Editable s) 
				{
					
				}
			});
			convertView.setTag(holder);
		}
		else holder=(ViewHolder)convertView.getTag();
		holder.position=position;
		final ContentValues val=dati_filtrati.get(position);
		// Set before the quantity text below, because setText fires the watcher, which reads this
		// tag to find the row to update.
		holder.editQta.setTag(position);
		
		// A row is shown only if the stock or the picked quantity is positive; otherwise its
		// container is collapsed. With quantita 0 and qtaPrelievo 2 the row is still shown.
		if(val!=null && (val.getAsDouble("quantita")>0 || val.getAsDouble("qtaPrelievo")>0))
		{
			holder.linearContenitore.setVisibility(View.VISIBLE);
			if(val.get("idMateriale")!=null && val.getAsString("idMateriale")!=null)
			{
				// Rows flagged "arrivoDaAttivita" = 1 get an editable quantity and an active
				// checkbox; any other row shows a read-only quantity and no checkbox.
				if(val.getAsInteger("arrivoDaAttivita")==1)
				{
					holder.editQta.setVisibility(View.VISIBLE);
					holder.textQta.setVisibility(View.GONE);
					
					// A positive picked quantity takes precedence: quantita 5 with qtaPrelievo 3
					// shows 3, and with qtaPrelievo 0 shows 5.
					if(val.getAsDouble("qtaPrelievo")>0) holder.editQta.setText(val.getAsString("qtaPrelievo"));
					else holder.editQta.setText(val.getAsString("quantita"));
					holder.checkConferma.setVisibility(View.VISIBLE);
					holder.checkConferma.setEnabled(true);
				}
				else
				{
					holder.textQta.setVisibility(View.VISIBLE);
					holder.textQta.setText(val.getAsString("quantita"));
					holder.editQta.setVisibility(View.GONE);
					holder.checkConferma.setVisibility(View.GONE);
					holder.checkConferma.setEnabled(false);
				}
				this.abilitaListenerRichiesta=false;
				if(val.getAsInteger("checkPrelievo")==1) holder.checkConferma.setChecked(true);
				else holder.checkConferma.setChecked(false);
				this.abilitaListenerRichiesta=true;
				// Tagged after setChecked, so user clicks later read the row bound here.
				holder.checkConferma.setTag(position);
				int padding=(int)(20*ctx.getResources().getDisplayMetrics().density); // dimensione in pixel indipendente dalla scala del DPI
				// Alternatives are indented and prefixed; at density 1.5, for example, the indent
				// is 30 px. The padding is reset otherwise because the view may come from an
				// indented row.
				if(val.containsKey("alternativa") && val.getAsBoolean("alternativa") )
				{
					holder.textMateriale.setPadding(padding,0,0,0);
					holder.textMateriale.setText(String.format("(Alternativa) %s", val.getAsString("nomeMateriale")));
				}
				else
				{
					holder.textMateriale.setPadding(0,0,0,0);
					holder.textMateriale.setText(val.getAsString("nomeMateriale"));
				}
			}
			
			// Only rows not flagged "arrivoDaAttivita" = 1 show the delete button.
			if(val.getAsInteger("arrivoDaAttivita")==1) holder.buttonEliminaRiga.setVisibility(View.INVISIBLE);
			else holder.buttonEliminaRiga.setVisibility(View.VISIBLE);

			// The equivalent-material button appears only when the activity's static switch is 1
			// and the row is not itself an alternative.
			if(MagazzinoProdActivity.aggiuntaProdEquivalenteProduzione==1 )
			{
				if(!val.containsKey("alternativa") ||  !val.getAsBoolean("alternativa")) holder.btnAddMatEquivalente.setVisibility(View.VISIBLE);
				else holder.btnAddMatEquivalente.setVisibility(View.INVISIBLE);
			}
			else holder.btnAddMatEquivalente.setVisibility(View.INVISIBLE);

		}
		else holder.linearContenitore.setVisibility(View.GONE);
		// Listeners are replaced on each bind because they capture position and val. Removal acts
		// on the shown list, which is dati itself until a filter has run; any exception from
		// remove is ignored and the list is redrawn anyway.
		holder.buttonEliminaRiga.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					dati_filtrati.remove(position);					
				}
				catch(Exception e)
				{
				}
				notifyDataSetChanged();
			}
		});
		// The popup is started through the fragment with request code 1, so the reply goes to the
		// fragment; the row position travels as "posizione".
		holder.btnAddMatEquivalente.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent=new Intent(ctx, MaterialeEquivalentePopUp.class);
				intent.putExtra("idProdottoDaProdurre", val.getAsInteger("idProdottoDaProdurre"));
				intent.putExtra("idSottoProdotto",val.getAsInteger("idMateriale"));
				intent.putExtra("nomeMateriale",val.getAsString("nomeMateriale"));
				intent.putExtra("nomeMaterialeCompresso",val.getAsString("Prodotto"));
				intent.putExtra("idOrdineProduzione", CorpoPrelievoMagProdFragment.shareIdOrdineProduzione());
				intent.putExtra("posizione",position);
				fragment.startActivityForResult(intent,1);
			}
		});
		return convertView;
	}
	private static class ViewHolder
	{
		TextView textMateriale=null;
		TextView textQta=null;
		ImageButton buttonEliminaRiga=null;
		EditText editQta=null;
		CheckBox checkConferma=null;
		LinearLayout linearContenitore=null;
		ImageButton btnAddMatEquivalente=null;
		int position=-1;
	}
	private class ItemFilter extends Filter
	{
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
        	// Keeps each row of dati whose idMateriale contains the lower-cased query, or whose
        	// product code or name contains it in any case; e.g. "ab" matches Prodotto "Tabella".
        	// An empty query keeps every row.
        	String filter=constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            ArrayList<ContentValues> dDati=dati;
            final int count = dDati.size();
            final ArrayList<ContentValues> newValues = new ArrayList<ContentValues>(count);
            ContentValues val;

            for (int i=0;i<count;i++)
            {
            	val=dDati.get(i);
                if(val.getAsString("idMateriale").contains(filter) || (val.getAsString("CodiceProdotto").toLowerCase().contains(filter) || val.getAsString("Prodotto").toLowerCase().contains(filter)))
                {
                	newValues.add(val);
                }
            }
            result.values=newValues;
            result.count=newValues.size();

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // The new list holds the same ContentValues objects as dati, so later field edits
            // reach the full list too, while removals affect only this list.
            dati_filtrati=(ArrayList<ContentValues>)results.values;
            notifyDataSetChanged();
        }
	}
}
