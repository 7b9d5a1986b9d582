/*
 * Popup activity that lists the start/stop records tied to one report's activities, then saves
 * whether each row belongs to the report and its andataRitorno flag. onCreate reads the report id
 * and the starting-activity id from the Intent. popolaListView loads the rows and the company
 * settings into BaseAdapterRigaStartStop, and salva writes the adapter rows back before closing.
 * When a child screen returns RESULT_OK for RITORNO_POPUP_MODIFICA_START_STOP, the list is
 * reloaded from the database.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterRigaStartStop;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.StartStopViaggi;

import java.util.ArrayList;

public class GestioneStartStopRapp extends GOLActivity {

	/**
	 * Request code matched in onActivityResult to reload the list.
	 */
	public static int RITORNO_POPUP_MODIFICA_START_STOP = 1;
	private int idRapportino = 0;
	private int idAttivita = 0;
	private ListView listViewStartStop = null;
	private ArrayList<ContentValues> arrayListStartStop = null;
	private BaseAdapterRigaStartStop adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Visualizziamo la pagina come popup
		setVisualizzazionePopup(100, 10);
		
		setContentView(R.layout.activity_gestione_start_stop);
		// Both extras default to 0, and an idAttivita of 0 adds no starting activity to the query.
		idRapportino = getIntent().getIntExtra("idRapportino", 0);
		idAttivita = getIntent().getIntExtra("idAttivitaPartenza", 0);
		
		listViewStartStop = (ListView)findViewById(R.id.listViewStartStop);
		
		popolaListView();
	}
	
	/**
	 * Estraggo dal db tutti gli start stop delle attività del rapportino che stiamo andando a modificare.
	 */
	private void popolaListView(){
		if(arrayListStartStop == null) 
			arrayListStartStop = new ArrayList<ContentValues>();
		else
			arrayListStartStop.clear();

		DatabaseHandler db = new DatabaseHandler(this);
		StringBuilder listaAttivita = new StringBuilder();
		// Returns one row per distinct activity of the report. The ids are joined into an IN list:
		// activities 4 and 7 plus starting activity 9 give "4, 7, 9".
		ArrayList<ContentValues> arrAtt = db.eseguiQuery("select idAttivita from RapportiniDettaglio where idRapportino = ? and idAttivita is not null group by idAttivita", new String[]{String.valueOf(idRapportino)});
		if(arrAtt != null && arrAtt.size() != 0){
			for (ContentValues contentValues : arrAtt) {
				if(listaAttivita.length() != 0)
					listaAttivita.append(", ");
				listaAttivita.append(contentValues.getAsString("idAttivita"));
			}
		}
		if(idAttivita != 0){
			if(listaAttivita.length() != 0)
				listaAttivita.append(", ");
			listaAttivita.append(String.valueOf(idAttivita));
		}
		// With no activity ids the query is skipped and the list stays empty. Only rows with a
		// negative idStartStop and no origin are kept, and only if they are unassigned or already
		// assigned to this report.
		if(listaAttivita.length() > 0)
			arrayListStartStop.addAll(db.eseguiQuery("select StartStop.*, StartStopViaggi.idStartStopViaggi, Coalesce(StartStopViaggi.andataRitorno,0) as andataRitorno from StartStop " +
				"left join StartStopViaggi on StartStop.idStartStop = StartStopViaggi.idStartStop " +
				"left join Rapportini on StartStop.idRapportino = Rapportini.idRapportino " +
				"where StartStop.idAttivita in (" + listaAttivita.toString() + ") and StartStop.idStartStop < 0 " +
				"and StartStop.idStartStopOrigine is null " +
				"and (coalesce(StartStop.idRapportino, 0) = 0 or Rapportini.idRapportino = ?)", 
				new String[]{String.valueOf(idRapportino)}));
		
		ContentValues parametriOrario = db.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = " + Sessione.getIdDitta());
		// The rounding step defaults to 15 minutes; a missing row, a null or a 0 in
		// arrotondaOrarioAttivita keeps the default.
		int minuti = 15;
		if(parametriOrario != null){
			if(parametriOrario.get("arrotondaOrarioAttivita") != null){
				if(parametriOrario.getAsInteger("arrotondaOrarioAttivita") != 0)
					minuti= parametriOrario.getAsInteger("arrotondaOrarioAttivita");
			}
		}
		// Each flag becomes true only when its column equals 1; a missing company row or a null
		// column leaves it false.
		boolean ditteStartStopViaggi = false;
		boolean gestioneFusoOrario = false;
		ContentValues dittaParam = db.getRecord("select startStopViaggi, gestioneFusoOrario from Ditte where idDitta = " + Sessione.getIdDitta());
		if(dittaParam != null){
			if(dittaParam.get("startStopViaggi") != null){
				if(dittaParam.getAsInteger("startStopViaggi") == 1)
					ditteStartStopViaggi = true;				
			}
			if(dittaParam.get("gestioneFusoOrario") != null){
				if(dittaParam.getAsInteger("gestioneFusoOrario") == 1)
					gestioneFusoOrario = true;				
			}
		}
		db.close();
		// The adapter is created when there are rows to show, and recreated on reload once it exists.
		if(arrayListStartStop.size() > 0 || adapter != null){
			adapter = new BaseAdapterRigaStartStop(this, arrayListStartStop, minuti, ditteStartStopViaggi, gestioneFusoOrario, idRapportino);
			listViewStartStop.setAdapter(adapter);
		}
	}
	
	/**
	 * Both chiudi and annulla close without writing anything to the database.
	 */
	public void chiudi(View v){
		finish();
	}
	public void annulla(View v){
		finish();
	}
	public void salva(View v){
		DatabaseHandler db = new DatabaseHandler(this);
		StartStopViaggi tb = new StartStopViaggi();
		ContentValues cv;
		// The adapter check covers the case where popolaListView found no rows and never built an
		// adapter; nothing is written then.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			cv = (ContentValues)adapter.getItem(i);
			Integer idss = cv.getAsInteger("idStartStop");
			// Unboxing requires every row to carry idStartStop.
			int idStartStop = idss;
			// A non-empty idRapportino in the row attaches the record to this report. Otherwise
			// the record is detached, but only when it points to this report, so links to other
			// reports stay.
			if(cv.containsKey("idRapportino") && cv.getAsString("idRapportino") != null && cv.getAsString("idRapportino").length() > 0)
				db.getReadableDatabase().execSQL("Update StartStop set idRapportino=" + idRapportino + " where idStartStop = " + idStartStop);
			else
				db.getReadableDatabase().execSQL("Update StartStop set idRapportino=null where idStartStop = " + idStartStop + " and idRapportino = " + idRapportino);
			ContentValues valori = new ContentValues();
			ContentValues chiave = new ContentValues();
			chiave.put("idStartStop", idss);
			// Only rows with a joined StartStopViaggi record are updated. andataRitorno is stored
			// as 1 or 0, and any other value counts as 0.
			if(cv.containsKey("idStartStopViaggi") && cv.getAsString("idStartStopViaggi") != null && cv.getAsString("idStartStopViaggi").length() > 0){
				if(cv.containsKey("andataRitorno") && cv.getAsString("andataRitorno") != null && cv.getAsInteger("andataRitorno") == 1){
					valori.put("andataRitorno", 1);
				}else
					valori.put("andataRitorno", 0);				
				db.update(tb, valori, chiave);
			} 			
		}
		db.close();
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RITORNO_POPUP_MODIFICA_START_STOP) {
			if (resultCode == RESULT_OK) {
				popolaListView();
			}
		}
	}
}
