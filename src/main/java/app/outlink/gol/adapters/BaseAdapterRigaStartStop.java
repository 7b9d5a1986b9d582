/*
 * Shows start/stop time records, each a ContentValues row, as list rows with start and end times
 * rounded to a minute step, a duration, a type letter and, for linked travel records, the start
 * and stop cities with UTC offsets. getView picks manual times over recorded ones when present. It
 * rebuilds the duration when the row carries a non-empty idRapportino, and attaches listeners that
 * edit the row in place and call notifyDataSetChanged so the next pass redraws it. Deleting writes
 * to the StartStop table. Tapping a time opens the hour editor, which needs the Context to be a
 * GestioneRegoleOrarieStartStop activity.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.GestioneRegoleOrarieStartStop;
import app.outlink.gol.GestisciRigheStartStop;
import app.outlink.gol.R;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class BaseAdapterRigaStartStop extends BaseAdapter {

	Context myContext;
	private LayoutInflater myLayoutInflater;
	/**
	 * Static, so every instance reads the list passed to the most recent constructor; the list
	 * itself is kept, not copied, so edits made to its rows here are seen by whoever passed it in.
	 */
	private static ArrayList<ContentValues> startStopArray;
	/**
	 * Minute step used both by the Utility rounding calls and by the round-down loop near the end
	 * of getView.
	 */
	private int arrotonda;
	private boolean gestione_fuso_orario;
	private int idRapportino;
	/**
	 * Stored by the constructor but not read by any code in this class.
	 */
	private boolean start_stop_viaggio;

	public BaseAdapterRigaStartStop(Context context,
			ArrayList<ContentValues> arrayEventi, int arrotondamento, boolean start_stop_viaggio,boolean gestione_fuso_orario, int idRapportino) {
			this.myContext = context;
			startStopArray = arrayEventi;

		myLayoutInflater = LayoutInflater.from(context);
		arrotonda = arrotondamento;
		this.gestione_fuso_orario=gestione_fuso_orario;
		this.idRapportino=idRapportino;
		this.start_stop_viaggio=start_stop_viaggio;
	}

	public int getCount() {
		return startStopArray.size();
	}

	public Object getItem(int position) {
		return startStopArray.get(position);
	}


	public long getItemId(int position) {
		// Each row must hold an integer idStartStop; a missing key would fail when unboxing to
		// long.
		return startStopArray.get(position).getAsInteger("idStartStop");
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Inflate and look up the child views only for a new row view; recycled views reuse the
		// ViewHolder kept in their tag.
		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.singola_gestione_start_stop,
					null);

			holder = new ViewHolder();
			holder.txtOraInizio = (TextView) convertView
					.findViewById(R.id.txtOraInizio);
			holder.txtOraFine = (TextView) convertView
					.findViewById(R.id.txtOraFine);
			holder.checkRiga = (CheckBox) convertView
					.findViewById(R.id.checkRiga);
			holder.raddoppiaDurata = (CheckBox) convertView
					.findViewById(R.id.raddoppiaDurata);
			holder.btnDelete = (ImageView) convertView
					.findViewById(R.id.btnDelete);
			holder.btnOriginal=(ImageView) convertView
					.findViewById(R.id.btnOriginal);
			holder.linearRigaOrari = (LinearLayout) convertView
					.findViewById(R.id.linearRigaOrari);
			holder.linearARstartStop= (LinearLayout) convertView
					.findViewById(R.id.linearARstartStop);
			holder.txtTotaleOre = (TextView) convertView
					.findViewById(R.id.txtTotaleOre);
			holder.txtTipologia = (TextView) convertView
					.findViewById(R.id.txtTipologia);
			holder.infoCittaStart = (TextView) convertView
					.findViewById(R.id.infoCittaStart);
			holder.infoCittaStop = (TextView) convertView
					.findViewById(R.id.infoCittaStop);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			
		}

		final ContentValues riga = startStopArray.get(position);
		final int idStartStop= riga.getAsInteger("idStartStop");
		final boolean haAndataRitorno;
		// A non-empty idStartStopViaggi links the row to a travel record; this flag drives the
		// return-trip panel, the travel duration and the city/time-zone lookup.
		if(riga.containsKey("idStartStopViaggi") && riga.getAsString("idStartStopViaggi")!=null && riga.getAsString("idStartStopViaggi").length()>0){
			haAndataRitorno=true;
		}else{
			haAndataRitorno=false;
		}

        Long oraStart;
        // A manual time is used only when the key is present and nonzero; otherwise the recorded
        // time is used.
        if(riga.get("oraStartMan")!=null && riga.getAsInteger("oraStartMan")!=0){//lo start stop è statao creato con specifica dell'ora
            oraStart = riga.getAsLong("oraStartMan");
        }else{
            oraStart = riga.getAsLong("oraStart");
        }

        Long oraStop;
        if(riga.get("oraStopMan")!=null && riga.getAsInteger("oraStopMan")!=0){//lo start stop è statao creato con specifica dell'ora
            oraStop = riga.getAsLong("oraStopMan");
        }else{
            oraStop = riga.getAsLong("oraStop");
        }

		// Recorded times kept unrounded and non-manual, for the preview shown while btnOriginal is
		// held down.
		String oraStartOri=""+riga.getAsLong("oraStart");
		String oraStopOri=""+riga.getAsLong("oraStop");
		int durataMinuti=riga.getAsInteger("durataMinuti");

		// The stored duration is split for display, e.g. 135 minutes gives "02:15"; assigned rows
		// overwrite this text further down.
		int durataOre= durataMinuti/60;
		int durataMin= durataMinuti%60;
		String durataOreView=durataOre+"";
		String durataMinView=durataMin+"";
		if(durataOre<10){
			durataOreView="0"+durataOre;
		}
		if(durataMin<10){
			durataMinView="0"+durataMin;
		}
		holder.txtTotaleOre.setText(durataOreView+":"+durataMinView);
		// tipoViaggio 0 shows "L"; any other value shows "V".
		if(riga.getAsInteger("tipoViaggio")==0){
			holder.txtTipologia.setText("L");
		}else{
			holder.txtTipologia.setText("V");

		}

		boolean andataRitorno=false;
		if(riga.containsKey("andataRitorno") && riga.getAsString("andataRitorno")!=null && riga.getAsInteger("andataRitorno")==1){
			andataRitorno=true;
		}

		// Checked when idRapportino is nonzero. A row flagged checked whose idRappOrig is 0 gets
		// the current report id in both keys and a redraw, so on the next pass it takes the first
		// branch.
		if ((riga.getAsString("idRapportino") != null && riga.getAsString(
				"idRapportino").length() > 0)
				&& riga.getAsInteger("idRapportino") != 0) {
			holder.checkRiga.setChecked(true);
		} else if (riga.containsKey("checked")
				&& riga.getAsInteger("checked") == 1
				&& riga.getAsInteger("idRappOrig") == 0) {
			holder.checkRiga.setChecked(true);
			riga.put("idRapportino", idRapportino);
			riga.put("idRappOrig", idRapportino);
			notifyDataSetChanged();
		} else {
			holder.checkRiga.setChecked(false);
		}

		if(andataRitorno){
			holder.raddoppiaDurata.setChecked(true);
		}else{
			holder.raddoppiaDurata.setChecked(false);
		}



		String oraInizio = "" + oraStart;
		String oraFine = "" + oraStop;
		// Times are 14-digit numbers whose characters 8–9 are taken as the hour. Start minutes
		// come from arrotondaValoriDifetto and stop minutes from arrotondaValoriEccesso.
		if (oraInizio.length() == 14) {
			String minutiInizio = Utility.arrotondaValoriDifetto(
					arrotonda, Utility
							.numberToOra(oraStart));
			oraInizio = oraInizio.substring(8, 10) + ":" + minutiInizio;
		}
		if (oraFine.length() == 14) {

			// A stop rounded to "60" moves to the next whole hour, e.g. hour 09 becomes "10:00";
			// hours below 10 get a leading zero.
			if (Utility.arrotondaValoriEccesso(arrotonda,
					Utility.numberToOra(oraStop)).equals("60")) {
				int ore = Integer.parseInt(oraFine.substring(8, 10));
				ore++;
				String valoreOra=ore+"";
				if (ore < 10) {
					valoreOra = "0" + ore;
				}
				oraFine = valoreOra+ ":00";
			} else {

				if (Utility.arrotondaValoriEccesso(arrotonda,
						Utility.numberToOra(oraStop))
						.equals("60")) {
					String ore = oraFine.substring(8, 10);
					oraFine = ore + ":00" ;
				} else {
					oraFine = oraFine.substring(8, 10) + ":"
							+ Utility.arrotondaValoriEccesso(arrotonda,
							Utility.numberToOra(oraStop));
				}
			}
		}
		// INVISIBLE rather than GONE keeps the row layout the same size whether or not the panel
		// shows.
		if(haAndataRitorno){
			holder.linearARstartStop.setVisibility(View.VISIBLE);
		}else{
			holder.linearARstartStop.setVisibility(View.INVISIBLE);
		}

		//---------- se lo start-stop è assegnato al rapportino aggiorno la durata della riga in base
		//allo start stop assegnato----
		int minuti=0;
		int ore=0;
		// Assigned rows get their duration rebuilt from the rounded times. Both Calendars keep
		// their dates, so a span past midnight still counts correctly. A row set to "" by the
		// checkbox skips this block and keeps the stored durataMinuti.
		if (riga.containsKey("idRapportino")
				&& riga.getAsString("idRapportino") != null
				&& riga.getAsString("idRapportino").length() > 0) {
			long minutiStart = 0;
			Calendar oraInizioCalendar;
			Calendar oraFineCalendar;
			String oraIni = "" + oraStart;
			oraInizioCalendar = Calendar.getInstance();
			oraInizioCalendar = Utility
					.numberToDataOraCalendar(oraStart);
			oraInizioCalendar
					.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraIni
							.substring(8, 10)));
			oraInizioCalendar
					.set(Calendar.MINUTE, Integer.parseInt(Utility.arrotondaValoriDifetto(arrotonda,
							Utility.numberToOra(oraStart))));

			String oraF = "" + oraStop;
			oraFineCalendar = Calendar.getInstance();
			oraFineCalendar = Utility
					.numberToDataOraCalendar(oraStop);
			oraFineCalendar
					.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraF
							.substring(8, 10)));
			// If the rounded minute is "60", a lenient Calendar (the default) rolls it into the
			// next hour.
			oraFineCalendar
					.set(Calendar.MINUTE, Integer.parseInt(Utility.arrotondaValoriEccesso(arrotonda,
							Utility.numberToOra(oraStop))));

            // Minute difference, e.g. 08:00 to 09:30 gives 90, split into ore 1 and minuti 30.
            minutiStart = oraInizioCalendar.getTimeInMillis()/1000/60;
            int timeInMinuti= (int)(oraFineCalendar.getTimeInMillis()/1000/60 - minutiStart);
			
			ore=timeInMinuti/60;
			minuti=timeInMinuti%60;
			

			// Travel rows take their minutes from calcolaDurataStartStop instead, doubled when the
			// return-trip box is set. For example, 75 doubled is 150, giving 2 h 30; totals of 59
			// minutes or less give ore 0.
			if(haAndataRitorno){
				minuti =Utility.calcolaDurataStartStop(riga.getAsInteger("idAttivita"),myContext,idStartStop,0);
				if(andataRitorno){//imposto le ore del viaggio raddoppiate
					minuti=2*minuti;
				}
				if(minuti!=0 && minuti >59){
					ore=minuti/60;
					minuti=minuti%60;
				}else{
					ore=0;
				}
				if(minuti>59){
					ore++;
					minuti=minuti-60;
				}
				holder.linearARstartStop.setVisibility(View.VISIBLE);
			}else{
				if(minuti >59){
					ore++;
					minuti=minuti-60;
				}
				holder.linearARstartStop.setVisibility(View.INVISIBLE);
			}

		}// fine calcoli impostati idRapportino per rapportino correlato
		// fine sezione calcoli se lo start-stop è assegnato al rapportino---------
		
		
		//************** calcolo info fuso orario se abilitato  *******
		if(gestione_fuso_orario && haAndataRitorno){
			DatabaseHandler dbHandler = new app.outlink.gol.tables.DatabaseHandler(
					myContext);
			String sql = "select * from StartStopViaggi where idStartStop = " + idStartStop;
			ContentValues valueViaggi = null;
			valueViaggi = dbHandler.getRecord(sql);
			dbHandler.close();
			if (valueViaggi != null && valueViaggi.size() > 0) {
				String fusoTxtStart = "";
				String fusoTxtStop = "";
				if (valueViaggi.containsKey("fusoStart")
						&& valueViaggi.containsKey("fusoStop")) {
					int fusoStart = valueViaggi.getAsInteger("fusoStart");
					int fusoStop = valueViaggi.getAsInteger("fusoStop");
					String sepStart = ", UTC+";
					String sepStop = ", UTC+";
					// The sign goes into the separator, so the text reads "UTC-2" rather than
					// "UTC+-2". The values are read as milliseconds; whole hours come from toHours
					// and leftover minutes are appended: 19800000 ms (5.5 h) gives 5:30.
					if (fusoStart < 0) {
						fusoStart = fusoStart * -1;
						sepStart = ", UTC-";
					}
					if (fusoStop < 0) {
						fusoStop = fusoStop * -1;
						sepStop = ", UTC-";
					}
					fusoTxtStart = sepStart+ TimeUnit.MILLISECONDS.toHours(fusoStart) + minutiFuso(fusoStart);
					fusoTxtStop = sepStop+ TimeUnit.MILLISECONDS.toHours(fusoStop) + minutiFuso(fusoStop);
				}
				if (valueViaggi.get("cittaStart") != null) {
					holder.infoCittaStart.setText(valueViaggi.get("cittaStart").toString()+fusoTxtStart);
				}
				if (valueViaggi.get("cittaStop") != null) {
					holder.infoCittaStop.setText(valueViaggi.get("cittaStop").toString()+fusoTxtStop);
				}
			}
		}
		//************* fine impostazione info************

		// arrotonda per difetto i minuti al multiplo di arrotonda
		if (minuti >= arrotonda && minuti % arrotonda != 0) {
			while (minuti % arrotonda != 0) {
				minuti--;
			}
		}
		// Only assigned rows replace the stored-duration text set earlier.
		if (riga.containsKey("idRapportino")
				&& riga.getAsString("idRapportino") != null
				&& riga.getAsString("idRapportino").length() > 0) {
			holder.txtTotaleOre.setText((ore < 10 ? "0" + ore : "" + ore) + ":" + (minuti < 10 ? "0" + minuti : "" + minuti));
		}
		
		String dataInizioStr=""; String dataFineStr = "";

		// Each date prefix ends with a space that the btnOriginal preview searches for. If parsing
		// throws, both prefixes stay empty and only the times are shown.
		try {
			Calendar dataInizioCalendario= Utility.numberToDataCalendar(riga.getAsLong("oraStart"));
			Calendar dataFineCalendario= Utility.numberToDataCalendar(riga.getAsLong("oraStop"));
			dataInizioStr=Utility.dataToShortString(dataInizioCalendario)+" ";
			dataFineStr=Utility.dataToShortString(dataFineCalendario)+" ";
		} catch (Exception e) {
		}
		holder.txtOraInizio.setText(dataInizioStr+oraInizio);
		holder.txtOraFine.setText(dataFineStr+oraFine);

		// Toggles assignment between the current report id and "", which every check here treats
		// as unassigned; the redraw then recomputes or restores the total.
		holder.checkRiga.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View arg0) {
				if (riga.containsKey("idRapportino")
						&& riga.getAsString("idRapportino") != null
						&& riga.getAsString("idRapportino").length() > 0) {
					riga.put("idRapportino", "");
				} else {
					riga.put("idRapportino", idRapportino);
				}
				notifyDataSetChanged();
				Toast.makeText(myContext, "Dopo aver modificato l'associazione degli start stop del rapportino, verificare che la quantità di ore sia corretta", Toast.LENGTH_LONG).show();
			}
		});

		holder.raddoppiaDurata.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
				
				// A missing key counts as unchecked, so the first tap stores 1.
				if(!riga.containsKey("andataRitorno") || riga.getAsString("andataRitorno")==null || riga.getAsInteger("andataRitorno")!=1){
					riga.put("andataRitorno", 1);
				}else{
					riga.put("andataRitorno", 0);
				}
				
				notifyDataSetChanged();
			}
		});
		final TextView txtStartObj =holder.txtOraInizio;
		final TextView txtStopObj =holder.txtOraFine;

		// The rounded texts are captured when the listener is created. Pressing swaps in the
		// recorded hour and minute after the prefix up to the first space, and releasing restores
		// the rounded text. With no space, indexOf gives -1 and the prefix is empty.
		holder.btnOriginal.setOnTouchListener(new View.OnTouchListener() {
			String oraArrotondataStart= txtStartObj.getText().toString();
			String oraArrotondataStop= txtStopObj.getText().toString();

            @Override
			public boolean onTouch(View arg0, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						txtStartObj.setText(oraArrotondataStart.substring(0,oraArrotondataStart.indexOf(" ")+1)+oraStartOri.substring(8,10)+":"+oraStartOri.substring(10,12));
						txtStopObj.setText(oraArrotondataStop.substring(0,oraArrotondataStop.indexOf(" ")+1)+oraStopOri.substring(8,10)+":"+oraStopOri.substring(10,12));
						return true;
					case MotionEvent.ACTION_UP:
						txtStartObj.setText(oraArrotondataStart);
						txtStopObj.setText(oraArrotondataStop);
						return true;
				}
				return false;
			}
		});
		
		// Deletion waits for the confirm dialog. The position is the one bound when this view was
		// drawn, and an exception from remove is ignored.
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Utility.mostraConfermaDialog(myContext, myContext.getString(R.string.attenzione), myContext.getString(R.string.avvisio_eliminazione_riga), myContext.getString(R.string.si), myContext.getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button deletes; any other choice leaves the record and
						// the list unchanged.
						if(which==DialogInterface.BUTTON_POSITIVE){
							DatabaseHandler db=new DatabaseHandler(myContext);
							SQLiteDatabase mydb = db.getReadableDatabase();
							mydb.execSQL("delete from StartStop where idStartStop = "+idStartStop);
							db.close();
							try {
								startStopArray.remove(position);
							} catch (Exception e) {
							}
							BaseAdapterRigaStartStop.this.notifyDataSetChanged();
							
						}
						
					}
				});
				
			}
		});

		holder.txtOraInizio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				apriModificaOrari(riga.getAsInteger("idAttivita"));
				
			}
		});
		holder.txtOraFine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				apriModificaOrari(riga.getAsInteger("idAttivita"));
			}
		});

		return convertView;
	}

	/**
	 * Collects the idStartStop of every assigned row and opens the editor only when at least one
	 * exists. The result comes back to the activity under RITORNO_POPUP_MODIFICA_START_STOP.
	 */
	private void apriModificaOrari(int idAttivita) {
		ArrayList<Integer> inseriti = new ArrayList<>();
		for(int i=0;i<startStopArray.size();i++){
			if (startStopArray.get(i).containsKey("idRapportino")
					&& startStopArray.get(i).getAsString("idRapportino") != null
					&& startStopArray.get(i).getAsString("idRapportino").length() > 0) {
				inseriti.add(startStopArray.get(i).getAsInteger("idStartStop"));
			}
		}
		
		if(inseriti.size()>0){
			Intent intent = new Intent( (GestioneRegoleOrarieStartStop)myContext, GestisciRigheStartStop.class);
			intent.putExtra("idAttivita", idAttivita);
			intent.putIntegerArrayListExtra("inseriti", inseriti);
			intent.putExtra("arrotondamento", arrotonda);
			((GestioneRegoleOrarieStartStop)myContext).startActivityForResult(intent, GestioneRegoleOrarieStartStop.RITORNO_POPUP_MODIFICA_START_STOP);
		}
		
		
	}

	/** Leftover minutes of a time-zone offset in milliseconds: 19800000 (5.5 h) gives ":30", whole hours "". */
	public static String minutiFuso(int fuso) {
		// Callers pass a value already made non-negative; values under 10 get a leading zero, e.g.
		// 5 minutes gives ":05".
		long min = TimeUnit.MILLISECONDS.toMinutes(fuso) % 60;
		if (min == 0) {
			return "";
		}
		return (min < 10 ? ":0" : ":") + min;
	}

	/**
	 * Caches a row view's children so getView skips the lookups when views are recycled.
	 */
	static class ViewHolder {
		TextView txtOraInizio = null;
		TextView txtOraFine = null;
		CheckBox checkRiga = null;
		CheckBox raddoppiaDurata = null;
		LinearLayout linearRigaOrari = null;
		LinearLayout linearARstartStop = null;
		TextView txtTotaleOre = null;
		TextView txtTipologia = null;
		TextView infoCittaStart = null;
		TextView infoCittaStop = null;
		ImageView btnDelete = null;
		ImageView btnOriginal= null;

	}

}
