/*
 * Shows one list row per start/stop time record held as ContentValues and keeps each row's
 * "checked" flag in sync with its CheckBox. getView inflates a row only when the ListView has none
 * to recycle; it then attaches listeners that read the row position from the view tag, so they
 * work however the row is later reused. The row shows formatted start and stop dates, a duration
 * as HH:MM, an L/V type and cities. The edit icon opens SingolaModificaRigaStartStop with that
 * record's print values and idStartStop.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.SingolaModificaRigaStartStop;
import app.outlink.gol.Utility;

import java.util.ArrayList;
import java.util.Calendar;

public class BaseAdapterGestioneRigheStartStop extends BaseAdapter {

	
	/**
	 * Static, so every instance of this adapter reads the list passed to the most recent
	 * constructor call.
	 */
	private static ArrayList<ContentValues> data;
	private LayoutInflater myLayoutInflater;
	/**
	 * Cleared while getView sets the CheckBox state, so that programmatic setChecked calls do not
	 * write back into the data or trigger another refresh.
	 */
	private boolean abilitaListener = true;
	Context myContext;
	
	
	public BaseAdapterGestioneRigheStartStop (
		Context context, 
		ArrayList<ContentValues> mylista) 
	{
		myContext = context;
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
	
	private class ViewHolder 
	{
		TextView 	txtOraInizio = null;
		TextView 	txtOraFine = null;
		ImageView 	edit;
		TextView 	txtTotaleOre = null;
		CheckBox 	checkSeleziona;
		TextView 	txtTipologia = null;
		TextView 	infoCittaStart = null;
		TextView 	infoCittaStop = null;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		
		// Views and listeners are created once per inflated row; recycled rows reuse the
		// ViewHolder stored in the tag.
		if (convertView == null) 
		{

			convertView = myLayoutInflater.inflate(R.layout.gestione_righe_start_stop, null);
			
			holder = new ViewHolder();
			
			holder.txtOraInizio = (TextView) convertView.findViewById(R.id.txtOraInizio);
			holder.txtOraFine = (TextView) convertView.findViewById(R.id.txtOraFine);
			holder.edit = (ImageView) convertView.findViewById(R.id.edit);
			holder.txtTotaleOre = (TextView) convertView.findViewById(R.id.txtTotaleOre);
			holder.checkSeleziona = (CheckBox) convertView.findViewById(R.id.checkSeleziona);
			
			holder.txtTipologia = (TextView) convertView.findViewById(R.id.txtTipologia);
			holder.infoCittaStart = (TextView) convertView.findViewById(R.id.infoCittaStart);
			holder.infoCittaStop = (TextView) convertView.findViewById(R.id.infoCittaStop);
			
			holder.edit.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// The position comes from the tag rather than the captured parameter, because
					// a recycled row now shows a different position than when the listener was
					// attached.
					int position = (Integer) v.getTag();
					
					Intent richiamaSingolaModifica = new Intent(myContext, SingolaModificaRigaStartStop.class);
					
					richiamaSingolaModifica.putExtra("oraInizio", data.get(position).getAsString("valorePerStampaStart"));
					richiamaSingolaModifica.putExtra("oraFine", data.get(position).getAsString("valorePerStampaStop"));
					richiamaSingolaModifica.putExtra("idStartStop", data.get(position).getAsInteger("idStartStop"));
					
					myContext.startActivity(richiamaSingolaModifica);
				}
			});
			
			final ViewHolder capturedHolder=holder;
			
		
			// Stores 1 or 0 under "checked" in the row's ContentValues, so that the selection
			// survives recycling and can be read back from the list.
			holder.checkSeleziona.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if (abilitaListener) 
					{
						int position = (Integer) buttonView.getTag();
						
						if(capturedHolder.checkSeleziona.isChecked()) 
							data.get(position).put("checked",1);
						else
							data.get(position).put("checked",0);
						
						// Redraws all rows; getView then sees abilitaListener false while it
						// reapplies the stored state.
						notifyDataSetChanged();
					}
				}
			});
			
			convertView.setTag(holder);
			
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		

		
		ContentValues valoreSingolaOra = data.get(position);

		if (valoreSingolaOra != null) 
		{
			int checked = valoreSingolaOra.getAsInteger("checked");
			int minutiDurata = valoreSingolaOra.getAsInteger("durataMinuti");

			
			// Example: durataMinuti 135 gives ore 2 and minuti 15, shown as "02:15"; 600 minutes
			// gives "10:00" with no padding.
			int ore = minutiDurata / 60; //calcolo ore totali dai minuti
			int minuti = minutiDurata % 60; //calcolo i minuti rimanenti

			String orari = ore + "";
			if(ore < 10) {
				orari = "0" + ore;
			}

			String minutiString = minuti + "";
			if(minuti < 10) {
				minutiString = "0" + minuti;
			}

			holder.txtTotaleOre.setText( orari + ":" + minutiString);
			
			Calendar dataInizio = null;
			Calendar dataFine = null;
			
			String valoreDataInizio = "";
			String valoreDataFine = "";
			
			// If either conversion or format throws, including when oraStart or oraStop is
			// missing, both date prefixes stay empty and only the print values are shown.
			try
			{
				dataInizio = Utility.numberToDataCalendar(valoreSingolaOra.getAsLong("oraStart"));
				dataFine = Utility.numberToDataCalendar(valoreSingolaOra.getAsLong("oraStop"));
				
				valoreDataInizio = Utility.dataToShortString(dataInizio) + " ";
				valoreDataFine = Utility.dataToShortString(dataFine) + " ";
			}
			catch(Exception e){}
			
			holder.txtOraInizio.setText(valoreDataInizio + valoreSingolaOra.getAsString("valorePerStampaStart"));
			holder.txtOraFine.setText(valoreDataFine + valoreSingolaOra.getAsString("valorePerStampaStop"));
			
			// Type 0 shows "L" with both city fields cleared, so a recycled row keeps no city
			// text; any other value shows "V" with the cities.
			if(valoreSingolaOra.getAsInteger("tipoViaggio") == 0)
			{
				holder.txtTipologia.setText("L");
				holder.infoCittaStart.setText("");
				holder.infoCittaStop.setText("");
			}
			else
			{
				holder.txtTipologia.setText("V");
				
				holder.infoCittaStart.setText(valoreSingolaOra.getAsString("cittaStart"));
				holder.infoCittaStop.setText(valoreSingolaOra.getAsString("cittaStop"));
			}
			
			// Must come before setChecked: otherwise the listener would read a stale tag from a
			// recycled row and write to the wrong record.
			abilitaListener=false;
			
			if (checked == 0) 
			{
				holder.checkSeleziona.setChecked(false);
			} 
			else 
			{
				holder.checkSeleziona.setChecked(true);
			}
			
			abilitaListener=true;
			
			// Tags are refreshed on every bind, so the click and check listeners act on the
			// position this row now shows.
			holder.checkSeleziona.setTag(position);
			holder.edit.setTag(position);
			
			// A value of 1 removes the edit icon and the checkbox from the layout; any other value
			// restores them, because recycled rows may have hidden them.
			if(valoreSingolaOra.getAsInteger("nascondiTasti") == 1)
			{
				holder.edit.setVisibility(View.GONE);
				holder.checkSeleziona.setVisibility(View.GONE);
			}
			else
			{
				holder.edit.setVisibility(View.VISIBLE);
				holder.checkSeleziona.setVisibility(View.VISIBLE);
			}
			
		}
		return convertView;

	}

}
