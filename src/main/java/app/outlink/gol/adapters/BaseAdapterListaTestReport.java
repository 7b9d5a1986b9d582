/*
 * Lists test reports as checkable rows and keeps each row's checked state in its ContentValues
 * under "valore", so the state survives view recycling. A shared flag silences the checkbox
 * listener while getView restores the stored state, and the row position travels in the checkbox
 * tag.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Utility;

import java.util.ArrayList;

public class BaseAdapterListaTestReport extends BaseAdapter
{
	private ArrayList<ContentValues> dati;
	private Context ctx;
	private LayoutInflater myLayoutInflater;
	/**
	 * False only around the programmatic setChecked in getView, so that restoring a row's state is
	 * not written back as a user change.
	 */
	private boolean abilitaListener=true;
	
	public BaseAdapterListaTestReport(Context ctx,ArrayList<ContentValues> dati)
	{
		this.ctx=ctx;
		this.dati=dati;
		myLayoutInflater=LayoutInflater.from(ctx);
	}
	
	
	@Override
	public int getCount() 
	{
		return dati.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than the row's ContentValues.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder holder;
		if(convertView==null)
		{
			convertView=myLayoutInflater.inflate(R.layout.test_report_singolo_layout,null);
			holder=new ViewHolder();
			holder.chkSelezione=(CheckBox) convertView.findViewById(R.id.chkSelezione);
			holder.txtTestReport=(TextView) convertView.findViewById(R.id.txtTestReport);
			
			holder.chkSelezione.setOnCheckedChangeListener((btn,b)->{
				if(this.abilitaListener)
				{
					// The tag is set after the programmatic setChecked, while the listener is
					// disabled, so it is in place before any user click reaches this code.
					int pos=(Integer)btn.getTag();
					dati.get(pos).put("valore",holder.chkSelezione.isChecked());
					notifyDataSetChanged();
				}
			});
			convertView.setTag(holder);
		}
		else holder=(ViewHolder) convertView.getTag();
		holder.position=position;
		final ContentValues val=dati.get(position);
		// With idTestReport 7 and nomeModello M the text is "7 - M - " followed by the date and
		// time that Utility.numberToDataOra builds from the stored long.
		String testo=val.getAsString("idTestReport")+ " - "+val.getAsString("nomeModello")+" - "+Utility.numberToDataOra(val.getAsLong("dataTestReport"));
		holder.txtTestReport.setText(testo);
		this.abilitaListener=false;
		// A row without "valore" shows unchecked.
		holder.chkSelezione.setChecked(val.containsKey("valore") && val.getAsBoolean("valore"));
		this.abilitaListener=true;
		holder.chkSelezione.setTag(position);
		
		return convertView;
	}
	private static class ViewHolder
	{
		TextView txtTestReport=null;
		CheckBox chkSelezione=null;
		int position=0;
	}
}
