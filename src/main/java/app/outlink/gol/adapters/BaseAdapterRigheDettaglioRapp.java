/*
 * Lists report detail rows, each shown with title, detail text and quantity, plus a checkbox whose
 * state is stored in the row's "valore" Boolean. The checkbox listener is attached once per
 * inflated view and finds its row through the position kept in the checkbox tag. Ticking a box
 * writes "valore" into the row and redraws the list.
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
import app.outlink.gol.Utility;

import java.util.ArrayList;

public class BaseAdapterRigheDettaglioRapp extends BaseAdapter {
	
	private boolean abilitaListener=true;

	Context myContext;
	private LayoutInflater myLayoutInflater;
	/**
	 * Static, so each constructor replaces the list seen by every instance; rows are edited in
	 * place.
	 */
	private static ArrayList<ContentValues> myArrayListiRighe;
	
	public BaseAdapterRigheDettaglioRapp(Context myContext, ArrayList<ContentValues> arrayRighe) {
		this.myContext = myContext;
		myArrayListiRighe = arrayRighe;
		this.myLayoutInflater = LayoutInflater.from(myContext);
	}

	public int getCount() {
		return myArrayListiRighe.size();
	}

	public Object getItem(int position) {
		return myArrayListiRighe.get(position);
	}

	public long getItemId(int position) {
		// Each row must hold an integer idRapportinoDettaglio.
		return myArrayListiRighe.get(position).getAsInteger("idRapportinoDettaglio");
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		if (convertView == null) {
			convertView = myLayoutInflater
					.inflate(R.layout.singola_riga_dettaglio_rapp, null);
			
			holder = new ViewHolder();
			holder.descrizioneRiga = (TextView)convertView.findViewById(R.id.descrizioneRiga);
			holder.checkboxAggiungi = (CheckBox) convertView
					.findViewById(R.id.checkBoxAggiungi);
			holder.dettaglioRiga = (TextView) convertView.findViewById(R.id.dettaglioRiga);
			holder.qtaRiga = (TextView) convertView.findViewById(R.id.qtaRiga);
			
			holder.checkboxAggiungi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton myButton, boolean arg1) {
					if(abilitaListener){
						// The tag holds the position set at the end of the latest getView, so a
						// recycled view writes to its current row.
						int wichPositionSelected = (Integer) myButton.getTag();
						
						if(holder.checkboxAggiungi.isChecked()){
							myArrayListiRighe.get(wichPositionSelected).put("valore", true);
						}else{
							myArrayListiRighe.get(wichPositionSelected).put("valore", false);
						}
						notifyDataSetChanged();
					}
				}
			});
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			
		}

		final ContentValues riga = myArrayListiRighe.get(position);
		
		holder.descrizioneRiga.setText(riga.getAsString("Titolo"));
		if(riga.get("Dettaglio")!=null){
			holder.dettaglioRiga.setText(myContext.getString(R.string.dettaglio)+":"+riga.getAsString("Dettaglio"));
		}else{
			holder.dettaglioRiga.setText(myContext.getString(R.string.dettaglio)+":");
		}
		holder.qtaRiga.setText(myContext.getString(R.string.qta)+": "+Utility.formatNumero(riga.getAsDouble("Quantita"), 2, false));
		
		// setChecked fires the listener, and at that moment a recycled view's tag still holds its
		// old position; clearing the flag stops that row's "valore" from being overwritten.
		abilitaListener=false;
		
		// Each row must hold a non-null "valore"; unboxing a missing value fails.
		if(riga.getAsBoolean("valore")){
			holder.checkboxAggiungi.setChecked(true);
		}else{
			holder.checkboxAggiungi.setChecked(false);
		}
		
		abilitaListener=true;
		
		holder.checkboxAggiungi.setTag(position);

		return convertView;
	}

	static class ViewHolder {
		TextView dettaglioRiga;
		TextView descrizioneRiga;
		CheckBox checkboxAggiungi;
		TextView qtaRiga;
	}

}
