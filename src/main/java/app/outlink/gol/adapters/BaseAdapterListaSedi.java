/*
 * Shows one row per site, filling text fields from each ContentValues and wiring a map button for
 * that site's address. Rows are recycled through a holder kept in the view tag. The button's click
 * listener is replaced on every bind, so it always captures the row being shown.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.outlink.gol.GOLMailLayout;
import app.outlink.gol.GOLTelefonoLayout;
import app.outlink.gol.R;
import app.outlink.gol.Utility;

import java.util.ArrayList;

public class BaseAdapterListaSedi extends BaseAdapter
{
	private ArrayList<ContentValues> data=null;
	private LayoutInflater myLayoutInflater=null;
	Context myContext=null;
	
	public BaseAdapterListaSedi(Context myContext, ArrayList<ContentValues> items)
	{
		this.myContext=myContext;
		data=items;
		myLayoutInflater=LayoutInflater.from(myContext);
	}

	@Override
	public int getCount() 
	{
		return data.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The row id is the "idAnagrafica" value, not the position, so rows that share that value
		// report the same id.
		return data.get(position).getAsInteger("idAnagrafica");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if(convertView==null)
		{
			convertView=myLayoutInflater.inflate(R.layout.sede_singola,null);
			holder=new ViewHolder();
			holder.textSedeOperativa=(TextView)convertView.findViewById(R.id.textSedeOperativa);
			holder.textInfoSede=(TextView)convertView.findViewById(R.id.textInfoSede);
			holder.editText_mail=(GOLMailLayout) convertView.findViewById(R.id.editText_mail);
			holder.editText_telefono=(GOLTelefonoLayout) convertView.findViewById(R.id.editText_telefono);
			holder.myButtonMappa=(Button) convertView.findViewById(R.id.buttonMappa);
			
			convertView.setTag(holder);
		}
		else holder=(ViewHolder)convertView.getTag();
		final ContentValues val=data.get(position);
		// An absent or empty site name is cleared explicitly so a reused view does not keep
		// another row's name.
		if(val.get("SedeOperativa")!=null && !val.getAsString("SedeOperativa").equals("")) holder.textSedeOperativa.setText(val.getAsString("SedeOperativa"));
		else holder.textSedeOperativa.setText("");
		// With Localita L, Indirizzo A, Cap C and Provincia P the line reads "L, A C P"; a null
		// field is concatenated as the text "null".
		holder.textInfoSede.setText(val.getAsString("Localita")+", "+val.getAsString("Indirizzo")+" "+val.getAsString("Cap")+" "+val.getAsString("Provincia"));

		//e-mail
		holder.editText_mail.setValue(val.getAsString("Mail"));
		// GONE removes the mail widget from the layout entirely when the value is empty, unlike
		// INVISIBLE, which would keep its space; the telephone field below follows the same rule.
		if(val.getAsString("Mail").equals("")) holder.editText_mail.setVisibility(View.GONE);
		else holder.editText_mail.setVisibility(View.VISIBLE);

		//telefono
		holder.editText_telefono.setValue(val.getAsString("Telefono"));
		if(val.getAsString("Telefono").equals("")) holder.editText_telefono.setVisibility(View.GONE);
		else holder.editText_telefono.setVisibility(View.VISIBLE);
		// The listener is rebuilt on each bind because it captures val. The map query puts the
		// street first, then the town and the province in brackets, e.g. "A, L (P)".
		holder.myButtonMappa.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String indirizzo=val.getAsString("Indirizzo")+", "+val.getAsString("Localita")+ " ("+val.getAsString("Provincia")+")";
				Utility.mostraMappa(myContext,indirizzo);	
			}
		});
		return convertView;
	}
	private class ViewHolder
	{		
		TextView textSedeOperativa=null;
		TextView textInfoSede=null;
		GOLMailLayout editText_mail=null;
		GOLTelefonoLayout editText_telefono=null;
		Button myButtonMappa=null;
	}
}
