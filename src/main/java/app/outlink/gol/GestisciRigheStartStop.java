/*
 * Lets the user change the start and stop times of the StartStop rows whose ids arrive in the
 * launching intent. The pickers use rounded minutes, and the changes are then saved. onCreate
 * loads those rows and the company time-zone flag. costruisciRighe then inflates one view per row,
 * showing rounded manual or recorded times, and its picker callbacks collect edits in
 * mappaModificati keyed by idStartStop. When edits exist, salva writes the manual times, a shifted
 * stop time into StartStopViaggi, display strings and a rounded duration, then returns RESULT_OK;
 * with no edits it returns RESULT_CANCELED.
 */
package app.outlink.gol;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.outlink.gol.adapters.BaseAdapterRigaStartStop;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.StartStopViaggi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GestisciRigheStartStop extends GOLActivity {

	private LinearLayout linearContenitore;
	
    /**
     * Rows loaded in onCreate; costruisciRighe and salva both walk this list in the same order.
     */
    private ArrayList<ContentValues> arrayRighe = new ArrayList<ContentValues>();
    /**
     * Replaced in onCreate by the intent's "inseriti" extra, whose size() is read without a null
     * check, so the extra must be present.
     */
    ArrayList<Integer> checkInseriti = new ArrayList<Integer>();
    private int idAttivita, arrotondamento;
    /**
     * Edits keyed by idStartStop: index 0 holds the new start and index 1 the new stop, and an
     * index stays null when that end was not edited. A key's presence is what salva treats as a
     * changed row.
     */
    private HashMap<Integer, Calendar[]> mappaModificati = new HashMap<Integer, Calendar[]>();
    private boolean gestione_fuso_orario=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gestisci_righe_startstop);
		setVisualizzazionePopup(3, 4);
		
		idAttivita = getIntent().getIntExtra("idAttivita", 0);
		// Defaults to 0 when absent, but the rounding helpers and the picker divide by it, so
		// callers must pass a positive interval.
		arrotondamento = getIntent().getIntExtra("arrotondamento", 0);
		
		checkInseriti = getIntent().getIntegerArrayListExtra("inseriti");
		
		linearContenitore = (LinearLayout) findViewById(R.id.linearContenitore);
		int tot=0;
		tot = checkInseriti.size();
		
		
		String valore="";
		// Builds the IN list: ids 4, 7 and 9 give "4,7,9," and the trailing comma is then cut,
		// leaving "4,7,9".
		if (tot>0) {
			for (int i = 0; i < checkInseriti.size(); i++) {
				valore = valore+  checkInseriti.get(i).toString()+",";
			}
		}
		if(valore!=null && valore.length()>0)
			valore = valore.substring(0, valore.length()-1);

		
		
		DatabaseHandler db = new DatabaseHandler(GestisciRigheStartStop.this);
		String query = "select * from StartStop where idStartStop IN ("+valore+")";

		arrayRighe.addAll(db.eseguiQuery(query, null));
		
		db.close();


		DatabaseHandler dbDitte = new DatabaseHandler(this);
		// The city/offset labels and the StartStopViaggi update in salva depend on this flag
		// equalling 1. A missing record or null column leaves it false.
		ContentValues cvD = dbDitte.getRecord("select gestioneFusoOrario from Ditte where idDitta = " + Sessione.getIdDitta());
		dbDitte.close();
		if (cvD != null && cvD.get("gestioneFusoOrario") != null) {
			if (cvD.getAsInteger("gestioneFusoOrario") == 1)
				gestione_fuso_orario = true;
		}


		costruisciRighe();
	}

	private void costruisciRighe(){
		View v;
		if(arrayRighe.size()>0){
			for (int i=0;i<arrayRighe.size();i++) {

				LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = layoutInflater.inflate(R.layout.singola_start_stop_man, null);
				linearContenitore.addView(v);
				TextView txtOraStartMan = (TextView) v.findViewById(R.id.txtOraStartMan);
				TextView txtOraStopMan = (TextView) v.findViewById(R.id.txtOraStopMan);
				TextView txtOriginalStart = (TextView) v.findViewById(R.id.txtOriginalStart);
				TextView txtOriginalStop = (TextView) v.findViewById(R.id.txtOriginalStop);

				Long oraStart=0l;


				// Usa l'orario manuale se presente, altrimenti quello registrato
				if(arrayRighe.get(i).get("oraStartMan")!=null && arrayRighe.get(i).getAsInteger("oraStartMan")!=0){
					oraStart =  arrayRighe.get(i).getAsLong("oraStartMan");
				}
				else{
					oraStart =  arrayRighe.get(i).getAsLong("oraStart");
				}

				Long oraStop=0l;
				if(arrayRighe.get(i).get("oraStopMan")!=null && arrayRighe.get(i).getAsInteger("oraStopMan")!=0){
					oraStop = arrayRighe.get(i).getAsLong("oraStopMan");
				}
				else{
					oraStop =  arrayRighe.get(i).getAsLong("oraStop");
				}


				final int idStartStop = arrayRighe.get(i).getAsInteger("idStartStop");

				// Shared by both listeners of this row, so a start edit and a stop edit on the
				// same row accumulate in one array that is stored in mappaModificati.
				final Calendar valori[] = new Calendar[2];
				final long dataStart = oraStart;
				final long dataStop = oraStop;

				String fusoInizio  = "";
				String fusoFine = "";
				// The time numbers are read by decimal position: characters 8–9 as the hour and
				// 10–11 as the minutes.
				String tmpStart = oraStart+"";
				String tmpStop = oraStop+"";
				final int oraDaMettereInizio = Integer.parseInt(tmpStart.substring(8,10));

				// The start is rounded down, so 14:52 with interval 15 shows as 14:45, and the
				// picker opens there too.
				final int minutiDaMettereInizio = Integer.parseInt(arrotondaValoriDifetto(arrotondamento,Utility.numberToOra(oraStart)));
				txtOraStartMan.setText(tmpStart.substring(8,10)+":"+arrotondaValoriDifetto(arrotondamento, Utility.numberToOra(oraStart)));

				// The original labels always use the recorded oraStart/oraStop, unrounded, even
				// when manual times exist.
				String ss = arrayRighe.get(i).getAsLong("oraStart")+"";
				String ss1 = arrayRighe.get(i).getAsLong("oraStop")+"";

				txtOriginalStart.setText(ss.substring(8,10)+":"+ss.substring(10,12));
				txtOriginalStop.setText(ss1.substring(8,10)+":"+ss1.substring(10,12));


				final int oraDaMettereFine;
				final int minutiDaMettereFine;
				String oraca ="";
				// The stop is rounded up, and when that reaches 60 the hour rolls forward: 23:52
				// with interval 15 becomes 00:00 through (23+1)%24.
				if(arrotondaValoriEccesso(arrotondamento, Utility.numberToOra(oraStop)).equals("60")){

					int app = (Integer.parseInt(tmpStop.substring(8,10))+1)%24;
					String tt = app+"";
					if(app<10){
						tt = "0"+app;
						oraDaMettereFine= Integer.parseInt(tt);
					}
					else{
						oraDaMettereFine= app;
					}
					oraca =tt+":00";
					minutiDaMettereFine = 0;

				}
				else{
					oraDaMettereFine= Integer.parseInt(tmpStop.substring(8,10));
					minutiDaMettereFine = Integer.parseInt(arrotondaValoriEccesso(arrotondamento,Utility.numberToOra(oraStop)));
					oraca =tmpStop.substring(8,10)+":"+arrotondaValoriEccesso(arrotondamento,Utility.numberToOra(oraStop));

				}



				txtOraStopMan.setText(oraca);
				// Gestione del fuso orario
				if(gestione_fuso_orario) {
					DatabaseHandler dbViaggi = new DatabaseHandler(this);
					ContentValues cvDatiViaggio = dbViaggi.getRecord("select * from StartStopViaggi where idStartStop = " + idStartStop);
					dbViaggi.close();
					// Only rows with a StartStopViaggi record get city labels. The offset suffix
					// stays empty unless both fusoStart and fusoStop are present.
					if(cvDatiViaggio!=null && cvDatiViaggio.size()>0){
						int tz = 0;
						int tz2 = 0;
						String segno = ", UTC+";
						String segno2 = ", UTC+";
						if(cvDatiViaggio.containsKey("fusoStart") && cvDatiViaggio.containsKey("fusoStop")){

						// Each offset is split into a sign and a magnitude, so -18000000 gives ",
						// UTC-" followed by 5 hours.
						if(cvDatiViaggio.getAsInteger("fusoStart")<0){
							segno = ", UTC-";
							tz = cvDatiViaggio.getAsInteger("fusoStart")*-1;
						}
						else
							tz= cvDatiViaggio.getAsInteger("fusoStart");
						if(cvDatiViaggio.getAsInteger("fusoStop")<0){
							segno2 = ", UTC-";
							tz2 = cvDatiViaggio.getAsInteger("fusoStop")*-1;
						}
						else
							tz2= cvDatiViaggio.getAsInteger("fusoStop");
						// Offsets are stored in milliseconds. Leftover minutes are appended, so
						// 19800000 (5.5 h) shows as 5:30.
						fusoInizio = segno+ TimeUnit.MILLISECONDS.toHours(tz) + BaseAdapterRigaStartStop.minutiFuso(tz);

						fusoFine = segno2+ TimeUnit.MILLISECONDS.toHours(tz2) + BaseAdapterRigaStartStop.minutiFuso(tz2);

						}

						if(cvDatiViaggio.get("cittaStart")!=null) {
							TextView txtCittaInizio = (TextView) v.findViewById(R.id.txtCityFusoStart);
							txtCittaInizio.setText(cvDatiViaggio.get("cittaStart").toString() + fusoInizio);
							txtCittaInizio.setVisibility(TextView.VISIBLE);
						}
						if(cvDatiViaggio.get("cittaStop")!=null) {
							TextView txtCittaFine = (TextView) v.findViewById(R.id.txtCityFusoStop);
							txtCittaFine.setText(cvDatiViaggio.get("cittaStop").toString()+ fusoFine);
							txtCittaFine.setVisibility(TextView.VISIBLE);
						}
					}

				}

				txtOraStopMan.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						TimePickerDialog.OnTimeSetListener envpd = new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,int minute) {

								// Zero-pads both parts, so 9 and 5 display as "09:05".
								String val= hourOfDay+"";
								String val2 = minute+"";
								String muta="";
								if(hourOfDay<10)
									val= "0"+hourOfDay;

								if(minute<10)
									val2="0"+minute;

								muta = val+":"+val2;
								txtOraStopMan.setText(muta);

								// Only hour and minute are set; the other fields come from
								// the row's recorded time.
								Calendar cal = Utility.numberToDataOraCalendar(dataStop);
								cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
								cal.set(Calendar.MINUTE, minute);

								valori[1] = cal;


								// Putting the same array again is harmless; it just marks the row
								// as edited.
								mappaModificati.put(idStartStop, valori);
							}
						};
						// The picker opens at the rounded stop shown in the row, not at the raw
						// recorded minute.
						int presetHour = oraDaMettereFine;

						int presetMin = minutiDaMettereFine;


						CustomTimePickerDialog custom = new CustomTimePickerDialog(GestisciRigheStartStop.this, envpd, presetHour, presetMin, true,arrotondamento);
						custom.setTitle(getString(R.string.cambia_orario));
						custom.show();
					}
				});
				
				txtOraStartMan.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						TimePickerDialog.OnTimeSetListener envpd = new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
								String val= hourOfDay+"";
								String val2 = minute+"";
								String muta="";
								if(hourOfDay<10)
									val= "0"+hourOfDay;

								if(minute<10)
									val2="0"+minute;

								muta = val+":"+val2;
								txtOraStartMan.setText(muta);

								// The Calendar starts from the row's start number, so its date is
								// kept and only the hour and minute change.
								Calendar cal = Utility.numberToDataOraCalendar(dataStart);
								cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
								cal.set(Calendar.MINUTE, minute);

								valori[0] = cal;
								mappaModificati.put(idStartStop, valori);
							}
						};
						int presetHour = oraDaMettereInizio;
						int presetMin = minutiDaMettereInizio;


						CustomTimePickerDialog custom = new CustomTimePickerDialog(GestisciRigheStartStop.this, envpd, presetHour, presetMin, true,arrotondamento);
						custom.setTitle(getString(R.string.cambia_orario));
						custom.show();
					}
				});

			}
		}
	}
	
	/**
	 * Closes without calling setResult.
	 */
	public void chiudi(View v){
		finish();
	}

	public void salva(View v){
		if(!mappaModificati.isEmpty()){


			ContentValues valuesStartStopViaggi = null;
			Calendar calNuova = null;
			long oraStartMan = 0;
			ContentValues cvDatiViaggio = null;
			long oraStopMan = 0;
			DatabaseHandler db = new DatabaseHandler(this);
			for (int i = 0; i < arrayRighe.size(); i++) {
				// Rows with no entry in mappaModificati are skipped entirely.
				if(mappaModificati.containsKey(arrayRighe.get(i).getAsInteger("idStartStop"))) {
					Calendar[] dati = mappaModificati.get(arrayRighe.get(i).getAsInteger("idStartStop"));
					// The stop takes the start's day; a stop not after the start is past midnight,
					// e.g. 00:00 for a stop at 23:52 rounded up.
					if (dati[1] != null) {
						// If only the stop was edited, it is compared against the row's manual
						// start when non-zero, otherwise against the recorded start.
						Calendar inizio = dati[0] != null ? dati[0] : Utility.numberToDataOraCalendar(arrayRighe.get(i).get("oraStartMan") != null && arrayRighe.get(i).getAsLong("oraStartMan") != 0 ? arrayRighe.get(i).getAsLong("oraStartMan") : arrayRighe.get(i).getAsLong("oraStart"));
						dati[1].set(inizio.get(Calendar.YEAR), inizio.get(Calendar.MONTH), inizio.get(Calendar.DATE));
						if (!dati[1].after(inizio))
							dati[1].add(Calendar.DATE, 1);
					}

					// A zero oraStartMan or oraStopMan means that end was not edited, so the
					// updates below touch only the other column. Both variables are reassigned for
					// every edited row.
					Calendar cal = dati[0];
					if(cal!=null){
						cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
						cal.set(Calendar.MINUTE, dati[0].get(Calendar.MINUTE));
						if(cal!=null)
							oraStartMan = Utility.dataOraToNumber(cal);
						else oraStartMan = 0;
					}
					else oraStartMan = 0;


					cal = dati[1];
					if(cal!=null){
						cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
						cal.set(Calendar.MINUTE, dati[1].get(Calendar.MINUTE));
						if(cal!=null)
							oraStopMan = Utility.dataOraToNumber(cal);
						else oraStopMan = 0;
					}
					else oraStopMan = 0;

					// The handler is closed after the read and a new one is opened for the writes
					// that follow.
					cvDatiViaggio = db.getRecord("select * from StartStopViaggi where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));
					db.close();
					db = new DatabaseHandler(this);
					// Both branches write StartStop the same way; the else branch also writes
					// oraStopFuso when the stop was edited.
					if (!gestione_fuso_orario || cvDatiViaggio == null || cvDatiViaggio.size() <= 0) {


						if (oraStartMan != 0 && oraStopMan != 0)
							db.getReadableDatabase().execSQL("Update StartStop set oraStartMan=" + oraStartMan + ",oraStopMan = " + oraStopMan + " where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));
						else if (oraStartMan != 0)
							db.getReadableDatabase().execSQL("Update StartStop set oraStartMan=" + oraStartMan + " where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));
						else
							db.getReadableDatabase().execSQL("Update StartStop set oraStopMan = " + oraStopMan + " where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));

						db.close();
					} else {
						if (oraStartMan != 0 && oraStopMan != 0)
							db.getReadableDatabase().execSQL("Update StartStop set oraStartMan=" + oraStartMan + ",oraStopMan = " + oraStopMan + " where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));
						else if (oraStartMan != 0)
							db.getReadableDatabase().execSQL("Update StartStop set oraStartMan=" + oraStartMan + " where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));
						else
							db.getReadableDatabase().execSQL("Update StartStop set oraStopMan = " + oraStopMan + " where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));
						db.close();
						if (oraStopMan != 0) {
							int tzStart = cvDatiViaggio.getAsInteger("fusoStart");
							int tzStop = cvDatiViaggio.getAsInteger("fusoStop");

							// Se l'utente ha inserito manualmente l'orario fine, aggiorna l'ora nel fuso fine
							calNuova = Utility.numberToDataOraCalendar(oraStopMan);

							db = new DatabaseHandler(this);
							valuesStartStopViaggi = new ContentValues();
							ContentValues valuesWhere = new ContentValues();

							// Both branches amount to adding tzStart - tzStop. With a start at
							// UTC+1 (3600000) and a stop at UTC+3 (10800000), a stop of 18:00 is
							// stored as 16:00.
							if (tzStop != tzStart) {
								if (tzStop < tzStart){
									calNuova.add(Calendar.MILLISECOND, tzStart - tzStop);
								}
								else{
									calNuova.add(Calendar.MILLISECOND, (tzStop - tzStart) * -1);
								}
							}

							long valueNuovoFuso = Utility.dataOraToNumber(calNuova);

							valuesStartStopViaggi.put("oraStopFuso", valueNuovoFuso);
							valuesWhere.put("idStartStop", arrayRighe.get(i).getAsInteger("idStartStop"));
							db.update(new StartStopViaggi(), valuesStartStopViaggi, valuesWhere);

							db.close();
						}


					}
					// Runs after this row's StartStop updates above, and its result is then
					// rounded up by arrotondaRisultato.
					int valorediritorno = Utility.calcolaDurataStartStop(idAttivita, this, arrayRighe.get(i).getAsInteger("idStartStop"), 0);
					String oraStartPerUpdate = "";
					String oraStopPerUpdate = "";

					// Characters 8–11 of the number, for example "1430", are turned into "14:30"
					// just below.
					if (oraStartMan != 0)
						oraStartPerUpdate = Long.toString(oraStartMan).substring(8, 12);
					if (oraStopMan != 0)
						oraStopPerUpdate = Long.toString(oraStopMan).substring(8, 12);

					if (oraStartPerUpdate.length() > 0)
						oraStartPerUpdate = oraStartPerUpdate.substring(0,2) + ":" + oraStartPerUpdate.substring(2, oraStartPerUpdate.length());
					if (oraStopPerUpdate.length() > 0)
						oraStopPerUpdate = oraStopPerUpdate.substring(0,2) + ":" + oraStopPerUpdate.substring(2, oraStopPerUpdate.length());


					valorediritorno = arrotondaRisultato(valorediritorno);

					db = new DatabaseHandler(this);
					// Only edited ends get their valorePerStampa column written. When both were
					// edited, the last branch writes both along with durataMinuti.
					if (oraStartPerUpdate.length() > 0 && oraStopPerUpdate.length() <= 0) {
						db.getReadableDatabase().execSQL("Update StartStop set valorePerStampaStart='" + oraStartPerUpdate + "',durataMinuti=" + valorediritorno + " where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));
					} else if (oraStopPerUpdate.length() > 0 && oraStartPerUpdate.length() <= 0) {
						db.getReadableDatabase().execSQL("Update StartStop set valorePerStampaStop='" + oraStopPerUpdate + "',durataMinuti=" + valorediritorno + " where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));
					} else {
						db.getReadableDatabase().execSQL("Update StartStop set valorePerStampaStop='" + oraStopPerUpdate + "',valorePerStampaStart='" + oraStartPerUpdate + "',durataMinuti=" + valorediritorno + " where idStartStop = " + arrayRighe.get(i).getAsInteger("idStartStop"));
					}
				}
			}
			db.close();
			Intent dataToReturn = new Intent();
			
				setResult(RESULT_OK, dataToReturn);
			finish();		
			return;
		
	}
		
		// With no edits, nothing is written and the caller gets RESULT_CANCELED.
		setResult(RESULT_CANCELED, new Intent());

		finish();
}

	/**
	 * Rounds a duration up to the next multiple of the company's arrotondaOrarioAttivita, using 15
	 * when the value is missing or zero. For example 50 gives 60, 60 stays 60 and 0 stays 0. The
	 * setting is read on every call, so salva reads it once per edited row.
	 */
	public int arrotondaRisultato(int durata) {
		// Arrotonda per eccesso la durata secondo l'arrotondamento della ditta (default 15)
		DatabaseHandler db = new DatabaseHandler(GestisciRigheStartStop.this);
		ContentValues cvArrotonda = db.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = " + Sessione.getIdDitta());
		db.close();

		int arrotonda = 15;
		if (cvArrotonda != null && cvArrotonda.get("arrotondaOrarioAttivita")!=null && cvArrotonda.getAsInteger("arrotondaOrarioAttivita")!=0) {
			arrotonda=cvArrotonda.getAsInteger("arrotondaOrarioAttivita");
		}

		if (durata%arrotonda!=0) {

			while (durata%arrotonda!= 0) durata++;
		}

		return durata;
	}

	/**
	 * Rounds the minutes of an "HH:MM" string down to a multiple of intervallo and returns two
	 * digits: "14:52" with 15 gives "45" and "14:07" gives "00". intervallo must be positive,
	 * because % by zero throws ArithmeticException.
	 */
	private String arrotondaValoriDifetto(int intervallo,String ore) {
		int minuti = Integer.parseInt(ore.substring(3,5));
		
		if (minuti<intervallo) {
			return "00";
		} else if (minuti%intervallo!=0) {
			while (minuti%intervallo!=0) minuti--;
		}
		if (minuti==0)
			return "00";
		else return String.format("%02d", minuti);
	}
	
	/**
	 * Rounds the minutes up: "14:52" with 15 gives "60", which costruisciRighe turns into the next
	 * hour, while "14:45" stays "45". The same positive-interval rule applies.
	 */
	private  String arrotondaValoriEccesso(int intervallo,String ore) {
		int minuti = Integer.parseInt(ore.substring(3,5));
		if (minuti%intervallo!=0) {
			while (minuti%intervallo!=0) minuti++;
		}
		if (minuti==0)
			return "00";
		else return String.format("%02d", minuti);
	}
	
	/**
	 * The minute wheel holds slot indexes rather than minutes. The constructor passes minute /
	 * intervalminuti (30 with 15 gives slot 2), and onClick multiplies the chosen slot back. If
	 * the minute NumberPicker cannot be found, usavecchiomodo switches to plain minute values.
	 */
	public class CustomTimePickerDialog extends TimePickerDialog {
		private final OnTimeSetListener callback;	    
		private boolean usavecchiomodo = false;
		private TimePicker timePicker;
		private int intervalminuti;	    
		private int minuto;
		public CustomTimePickerDialog(Context context, OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourView, int intervalminuti) {
			super(context, callback, hourOfDay, minute / intervalminuti, is24HourView);
			this.intervalminuti = intervalminuti;	        
			this.minuto = minute;
			this.callback = callback;
		}

		
		/**
		 * Only the positive button reaches the callback, and only if onAttachedToWindow found the
		 * TimePicker. Slot 3 with interval 15 reports 45 minutes.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE && callback != null && timePicker != null) {
				timePicker.clearFocus();
				if (!usavecchiomodo)
					callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * intervalminuti);
				else	            	
					callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			}
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			super.onTimeChanged(view, hourOfDay, minute);
			// Clears the cambia_orario title once the user moves the picker.
			setTitle("");
		}

		/**
		 * Left empty so the superclass onStop body does not run; the callback is reached only
		 * through onClick above.
		 */
		@Override
		protected void onStop() { 

		}  

		/**
		 * Looks up the framework's own TimePicker and minute-wheel ids: below API 26 through
		 * reflection on com.android.internal.R$id, and from 26 on through
		 * Resources.getSystem().getIdentifier. Any exception is printed and leaves the fields as
		 * far as they were set.
		 */
		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();

			try {
				NumberPicker minutePicker = null;
				if (Build.VERSION.SDK_INT < 26 ) {
					Class<?> idClass = Class.forName("com.android.internal.R$id");
					Field timePickerField = idClass.getField("timePicker");			
					timePicker = findViewById(timePickerField.getInt(null));
					Field field = idClass.getField("minute");
					minutePicker = timePicker.findViewById(field.getInt(null));
				}
				else
				{
					int timePickerId = Resources.getSystem().getIdentifier("timePicker", "id", "android");
					timePicker = (TimePicker) findViewById(timePickerId);
					int minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");
					minutePicker = timePicker.findViewById(minuteId);
				}

				// Fallback when no minute wheel is found: the picker keeps real minute values, so
				// it is set to the actual minute instead of the slot index the constructor passed.
				if(minutePicker==null){
					usavecchiomodo = true;
					timePicker.setCurrentMinute(minuto);
				}
				else{
					// With interval 15 the wheel gets slots 0–3, labelled 00, 15, 30 and 45.
					minutePicker.setMinValue(0);
					minutePicker.setMaxValue((60 / intervalminuti) - 1);
					List<String> displayedValues = new ArrayList<String>();
					for (int i = 0; i < 60; i += intervalminuti) {
						displayedValues.add(String.format("%02d", i));
					}

					minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
