/*
 * Binds a list of ContentValues rows to a list view, each row showing an article code and name, an
 * optional critical component and their serial numbers, plus a delete button. Deleting asks for
 * confirmation first. It then removes linked further-activity rows when the article id is
 * negative, detaches the critical component in the database by zeroing its parent and flagging it
 * for sync, and finally drops the row from the list and refreshes. The constructor keeps the
 * caller's list object itself, so the caller sees these removals.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.AssMatricolaProdotto;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;

import java.util.ArrayList;
import java.util.Calendar;

public class BaseAdapterTracciabilita extends BaseAdapter {
	
	private LayoutInflater myLayoutInflater;
	private ArrayList<ContentValues> dati;
	private Context ctx;
	
	public BaseAdapterTracciabilita(Context context, ArrayList<ContentValues> dati){
		this.ctx = context;
		this.dati = dati;
		this.myLayoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated;
	 * position is overwritten on every bind so it always matches the row currently shown.
	 */
	private static class ViewHolder{
		TextView txtArticolo = null;
		TextView txtCritico = null;
		TextView txtMatrArticolo =null;
		TextView txtMatrCritico = null;
		ImageButton buttonEliminaRiga = null;
		int position = -1;
	}
	
	/**
	 * The view must be a row produced by getView, since its tag is cast to ViewHolder.
	 */
	public int getPosition(View v){
		ViewHolder vh = (ViewHolder)v.getTag();
		return vh.position;
	}
	
	@Override
	public int getCount() {
		return dati.size();
	}

	@Override
	public ContentValues getItem(int arg0) {
		return dati.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The list index doubles as the id, so ids shift after a row is removed.
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = myLayoutInflater.inflate(R.layout.singola_riga_tracciabilita, null);
			holder = new ViewHolder();
			holder.txtArticolo = (TextView) convertView.findViewById(R.id.txtArticolo);
			holder.txtCritico =(TextView) convertView.findViewById(R.id.txtComponenteCritico);
			holder.buttonEliminaRiga = (ImageButton) convertView.findViewById(R.id.buttonEliminaRiga);
			holder.txtMatrArticolo = (TextView) convertView.findViewById(R.id.txtMatrArticolo);
			holder.txtMatrCritico = (TextView) convertView.findViewById(R.id.txtMatrCritico);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		holder.position = position;
		
		final ContentValues val = dati.get(position);
		
		holder.txtArticolo.setText(String.format("%s - %s", val.getAsString("CodiceProdottoArt"),val.getAsString("ProdottoArt")));
		
		// The critical component is optional; clearing the text keeps a recycled view from showing
		// the previous row's component.
		if(val.getAsString("CodiceProdottoCritico") != null)
			holder.txtCritico.setText(String.format("%s - %s", val.getAsString("CodiceProdottoCritico"),val.getAsString("ProdottoCritico")));
		else
			holder.txtCritico.setText("");
		
		holder.txtMatrArticolo.setText(val.getAsString("matricolaArticolo"));
		holder.txtMatrCritico.setText(val.getAsString("matricolaCritico"));
		
		holder.buttonEliminaRiga.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Utility.mostraConfermaDialog(ctx, ctx.getResources().getString(R.string.attenzione), ctx.getResources().getString(R.string.conferma_cancellazione), "OK", ctx.getResources().getString(R.string.annulla), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button acts; cancelling leaves both the database and
						// the list untouched.
						if (which== DialogInterface.BUTTON_POSITIVE){
							DatabaseHandler db = new DatabaseHandler(ctx);
							
							// For a negative article id, for example -3, the DatiUlterioriAttivita
							// rows with idAssMatricolaProdotto = -3 are deleted before the
							// association update.
							if(val.containsKey("idAssMatricolaProdottoArticolo") && val.getAsInteger("idAssMatricolaProdottoArticolo") < 0)
							{	
								ContentValues cw = new ContentValues();
								cw.put("idAssMatricolaProdotto", val.getAsInteger("idAssMatricolaProdottoArticolo"));
								
								db.delete(new DatiUlterioriAttivita().getNomeTabella(), cw);
							}
							
							
							ContentValues where = new ContentValues();
							ContentValues values = new ContentValues(); 
							
							// The critical component's AssMatricolaProdotto row gets the current
							// operator and timestamp, parent 0 and daSincronizzare 1.
							values.put("idOperatore", Sessione.getidContatto());
							values.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
							values.put("idAssMatricolaProdottoPadre", 0);
							values.put("daSincronizzare", 1);
							
							where.put("idAssMatricolaProdotto", val.getAsInteger("idAssMatricolaProdottoCritico"));	
							db.update(new AssMatricolaProdotto(), values, where);
							
							// Closed only after both writes, because they share this one handler.
							db.close();
							
							// Removes by the position captured at bind time, then
							// notifyDataSetChanged re-binds so every row's captured position is
							// renewed.
							dati.remove(position);
							notifyDataSetChanged();
						}
					}
				});
			}
			});
		
		return convertView;
	}
	
	
	
}
