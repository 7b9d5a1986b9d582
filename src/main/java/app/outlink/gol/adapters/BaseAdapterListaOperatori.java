/*
 * Lists contacts as "surname name" with a check box that records the choice as "valore" in the
 * shared list of ContentValues. getView binds recycled views, colours rows whose "gruppoAttivita"
 * is 1, and sets the check box with its listener switched off. The listener then finds its row
 * through the tag set at the end of each bind.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.outlink.gol.R;

import java.util.ArrayList;

public class BaseAdapterListaOperatori extends BaseAdapter 
{
	private Context ctx;
	private ArrayList<ContentValues> dati;
	private LayoutInflater myLayoutInflater;
	/**
	 * Switched off during binding so setChecked does not write to the data or call
	 * notifyDataSetChanged from inside getView.
	 */
	private boolean	abilitaListener = true;
	
	private class ViewHolder
	{
		/**
		 * Index of the row this view last showed; -1 until it is first bound. getPosition reads it
		 * back from a view.
		 */
		int position = -1;
		TextView codiceCliente = null;
		CheckBox checkboxAggiungi = null;
		RelativeLayout linearContatto = null;

	}
	
	public BaseAdapterListaOperatori (Context c,ArrayList<ContentValues> dati)
	{
		this.ctx = c;
		this.dati=dati;
		this.myLayoutInflater = LayoutInflater.from(this.ctx);
	}
	//restituisco la posizione associata alla view
	public int getPosition(View convertView) 
	{
		// The view must come from this adapter, since its tag is cast to ViewHolder.
		ViewHolder holder = (ViewHolder)convertView.getTag();
		return holder.position;
	}
	@Override
	public int getCount() {
		return this.dati.size();
	}
	@Override
	public Object getItem(int position) 
	{
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder myHolder;
		if (convertView == null)
		{
			convertView = this.myLayoutInflater.inflate(R.layout.base_adapter_lista_layout, null);
			myHolder = new ViewHolder();
			myHolder.checkboxAggiungi = (CheckBox)convertView.findViewById(R.id.checkBoxAggiungi);
			myHolder.codiceCliente = (TextView)convertView.findViewById(R.id.ragioneSocialeCliente);
			myHolder.linearContatto = (RelativeLayout) convertView.findViewById(R.id.linearAdapter);
			
			// Added once per inflated view; the row index is read from the tag, so the listener
			// stays right when the view is reused.
			myHolder.checkboxAggiungi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
				{
					if(abilitaListener)
					{
						int pos = (Integer) buttonView.getTag();
						//salvo il valore del checkbox
						if(myHolder.checkboxAggiungi.isChecked()==true)
							dati.get(pos).put("valore", true);
						else dati.get(pos).put("valore", false);
						
						// Rebinds the visible rows so they show the value just stored.
						notifyDataSetChanged();
					}	
				}
			});
			
			convertView.setTag(myHolder);
		}
		else
		{
			myHolder = (ViewHolder) convertView.getTag();
		}
		// Updated on every bind so getPosition reports the row currently shown, not the one the
		// view was created for.
		myHolder.position = position;
		ContentValues riferimento = this.dati.get(position);
		if (riferimento.get("idContatto") != null)
		{
			myHolder.codiceCliente.setText(riferimento.getAsString("Cognome")+" "+riferimento.getAsString("Nome"));
			riferimento.getAsInteger("idContatto").intValue();
		}
		// Rows in group 1 get a highlight colour; every other case resets it to transparent, which
		// clears colour left on a recycled view.
		if (riferimento.get("gruppoAttivita") != null)
		{
			if (riferimento.getAsInteger("gruppoAttivita") == 1)
			{
				myHolder.linearContatto.setBackgroundColor(Color.parseColor("#fdffbf"));
			} else {
				myHolder.linearContatto.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			myHolder.linearContatto.setBackgroundColor(Color.TRANSPARENT);
		}
		//disattivo il listener mentre imposto lo stato del checkbox
		abilitaListener = false;
		// Each row must hold "valore", since the Boolean is unboxed here.
		if(riferimento.getAsBoolean("valore")==true)
			myHolder.checkboxAggiungi.setChecked(true);
		else
			myHolder.checkboxAggiungi.setChecked(false);
		
		abilitaListener = true;
		// Set after setChecked so the listener's tag lookup always refers to the row now shown.
		myHolder.checkboxAggiungi.setTag(position);
		return convertView;
	}
}
