/*
 * Binds a list of ContentValues rows of two kinds, rows holding a "ramo" key and activity rows,
 * into an indented list of the child activities of one master activity, and turns taps on those
 * rows into writes to the local database. getView inflates and recycles rows through two holder
 * classes. It then installs listeners that change the shared row list in place, update tables
 * through DatabaseHandler and call notifyDataSetChanged so the list redraws from the changed rows.
 * Ticking or selecting a ramo row cascades to the rows below it through the recursive helpers,
 * which match idSoggetto against idSoggettoPadre, and _controllaChiusuraMaster then recomputes the
 * master's Conclusa from its children. The start/stop button closes an open StartStop record
 * before opening a new one and starts or stops FloatingViewService. Selection is held both in each
 * row's "selezionato" key and in the host activity's getListaSelezionati list.
 */
package app.outlink.gol.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.AllegatiAttivitaActivity;
import app.outlink.gol.AttivitaDettaglioRappActivity;
import app.outlink.gol.FloatingViewService;
import app.outlink.gol.GOLActivity;
import app.outlink.gol.InserimentoManualeStartStop;
import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.AssModelliDatiUlterioriAttivita;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.StartStop;

import java.util.ArrayList;
import java.util.Calendar;

public class BaseAdapterAttivitaDettaglioRapp extends BaseAdapter {
	 /**
	  * Request code for the overlay-permission settings screen. It differs from the codes 1
	  * (attachments) and 0 (manual start/stop) used by the other launches here, so the host
	  * activity can tell the results apart in onActivityResult.
	  */
	 private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
	 /**
	  * Cast throughout to AttivitaDettaglioRappActivity, GOLActivity and Activity, so it must be
	  * an instance of all of them; any other Context fails with ClassCastException the first time
	  * a row is bound.
	  */
	 private Context myContext;
	 /**
	  * Held by reference: listeners write Conclusa, EsitoAttivita, Ore_effettive, selezionato and
	  * similar keys straight into these rows, so the caller's list sees every change. Row order is
	  * display order, and positions index into it.
	  */
	 private final ArrayList<ContentValues> myArrayListAttvita ;	 
	 /**
	  * Master activity whose children are listed. It limits every bulk update to rows with
	  * idAttivitaMaster equal to it, and _controllaChiusuraMaster rewrites this record.
	  */
	 private int idAttivita;

	 /**
	  * Framework camera icon, shown when a row has no attachments.
	  */
	 private static final int img_ic_menu_camera=android.R.drawable.ic_menu_camera;
	
	 /**
	  * Stores the arguments and copies nothing, so the list must be built, with a "livello" value
	  * on every row, before the ListView first calls getView.
	  */
	 public BaseAdapterAttivitaDettaglioRapp(Context c, ArrayList<ContentValues> l, int idAttivita) {
			
		 myContext = c;
		 myArrayListAttvita = l;
         this.idAttivita = idAttivita;
		}

	@Override
	public int getCount() {
		// return the number of records
		     return myArrayListAttvita.size();
	}

	@Override
	public Object getItem(int position) {
		return myArrayListAttvita.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when rows are inserted or removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
	    // Must match the two values getItemViewType returns. ListView then hands getView only
	    // recycled views of the same type, so the tag cast to ViewHolderRamo or ViewHolderAttivita
	    // matches the inflated layout.
	    return 2;
	}

	/**
	 * tipo di riga: 0 per i rami, 1 per le attività
	 */
	@Override
	public int getItemViewType(int position) {
		// Only the presence of the key matters, not its value, and the same test picks the layout,
		// the background and the indent in getView.
		if(myArrayListAttvita.get(position).containsKey("ramo")){
		    return 0;
		}else{
			return 1;	
		}
	    
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		// Only the holder that matches the row type is filled. The other stays null for the whole
		// call.
		ViewHolderAttivita holderAttivita = null;
        ViewHolderRamo holderRamo = null;
        
	    View rowView = view;
	    
	    // Several listeners below close over this object, so they keep acting on it even after the
	    // view is recycled. Others read the position from the view tag instead, which is rewritten
	    // on each bind.
	    ContentValues row = myArrayListAttvita.get(position);
		int menuItemLayoutId =0;
	    int type = getItemViewType(position);
	    switch(type) { 
	    case 0: // ramo 
	    	menuItemLayoutId = R.layout.attivita_dett_ramo_singola_rapp;
	    	 // A null convertView means a fresh inflation. Otherwise the holder stored as tag
	    	 // saves the findViewById calls.
	    	 if ( rowView == null ){	        	 
	        	 LayoutInflater mInflaterRamo = LayoutInflater.from(myContext);
	        	 rowView = mInflaterRamo.inflate( menuItemLayoutId, null );
	             
	        	 holderRamo = new ViewHolderRamo();
	        	 holderRamo.textViewRamo = (TextView)rowView.findViewById(R.id.textViewSoggetto );
	        	 holderRamo.textViewSoggettoPadre = (TextView)rowView.findViewById(R.id.textViewSoggettoPadre );
	        	 holderRamo.checkBoxConclusa = (CheckBox)rowView.findViewById(R.id.checkBoxConclusa );
	        	 holderRamo.allegatiPresemti =(TextView)rowView.findViewById(R.id.textViewFileAllegati );
	             rowView.setTag(holderRamo);
	    	 }else {
	    		 holderRamo = (ViewHolderRamo)rowView.getTag();
	     	}
	    	
	    	// Set the title     	
	     	 String idT="";
	     	 // Non-empty idTestuale is prefixed to the name, so "A12" and "Pump" show "A12 -
	     	 // Pump". Ramo rows put the code before the name, while activity rows append it after
	     	 // the subject.
	     	 if(row.getAsString("idTestuale")!= null && !row.getAsString("idTestuale").equals("")){
	     		idT = row.getAsString("idTestuale")+ " - ";
	     	 }
		     
	     	 holderRamo.textViewRamo.setText(idT + row.getAsString("nome")); 
	     	 
	     	 // INVISIBLE rather than GONE keeps the line's space, so ramo rows keep the same
	     	 // height with or without a parent subject.
	     	 if(row.getAsString("SoggettoPadre")!= null){
	     		 holderRamo.textViewSoggettoPadre.setText(row.getAsString("SoggettoPadre"));
	     		holderRamo.textViewSoggettoPadre.setVisibility(View.VISIBLE); 
	     	 }else{
	     		holderRamo.textViewSoggettoPadre.setVisibility(View.INVISIBLE);
	     	 }
	     	 
	     	 // The count is compared as text: null or "0" hides the label, and any other value
	     	 // such as "3" shows the allegati_presenti text followed by ": 3".
	     	 if( row.getAsString("numeroAllegati")!=null && !row.getAsString("numeroAllegati").equals("0")){
	     		holderRamo.allegatiPresemti.setVisibility(View.VISIBLE); 
	     		holderRamo.allegatiPresemti.setText(myContext.getString(R.string.allegati_presenti) +": "+ row.getAsString("numeroAllegati"));
	     	 }else{
	     		holderRamo.allegatiPresemti.setVisibility(View.GONE); 
	     	}
	     	 
	        
		        // The untagged slot holds the position the listener uses to find its row. It is
		        // reset on every bind, so a recycled checkbox points at the row now shown.
		        holderRamo.checkBoxConclusa.setTag(position);
	        	// The keyed tag is a flag. "NO" while the state is restored, because a listener
	        	// left by an earlier bind of a recycled view still fires on setChecked; it then
	        	// only copies Conclusa into the row and skips the cascade and the database. "SI"
	        	// afterwards lets real taps cascade. On a row with no Conclusa and a checked
	        	// recycled box, this writes Conclusa "0" into the row.
	        	if( row.getAsString("Conclusa")!=null){
	        		
		        	 holderRamo.checkBoxConclusa.setTag(R.id.checkBoxConclusa, "NO");
		        	 holderRamo.checkBoxConclusa.setChecked(row.getAsString("Conclusa").equals("1")?true:false);
		        	 holderRamo.checkBoxConclusa.setTag(R.id.checkBoxConclusa, "SI");
		     	 }else{
		        	holderRamo.checkBoxConclusa.setTag(R.id.checkBoxConclusa, "NO");
		        	holderRamo.checkBoxConclusa.setChecked(false);
		        	holderRamo.checkBoxConclusa.setTag(R.id.checkBoxConclusa, "SI");
		     	 }
	        	
	        	//per tappare sul check delle attivita
	        	holderRamo.checkBoxConclusa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	        		
	        		
	        		// The ramo's own Conclusa is stored first, whatever the flag. The cascade, the
	        		// bulk update and the master check follow only for user taps.
	        		@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        			
	        			if(isChecked){
	        				myArrayListAttvita.get((Integer)buttonView.getTag()).put("Conclusa", "1");
	        			}else{
	        				myArrayListAttvita.get((Integer)buttonView.getTag()).put("Conclusa", "0");
	        			}
	        			if(buttonView.getTag(R.id.checkBoxConclusa).equals("SI")){
	        				// Collects the idAttivita of each child activity whose state the
	        				// cascade changed. Only these ids go into the SQL filter below.
	        				ArrayList<Integer> listaAttivitaFiglieNonChiuse = new ArrayList<Integer>();
	        				// Every row is passed in, and _chiudiAttivitaRicorsivo acts only on
	        				// rows whose subject matches the tapped ramo's idSoggetto, recursing
	        				// into nested rami.
	        				for (int i = 0; i < myArrayListAttvita.size(); i++) {
	        					ContentValues values = myArrayListAttvita.get(i);
	        					Integer idSoggetto = myArrayListAttvita.get((Integer)buttonView.getTag()).getAsInteger("idSoggetto");
	        					_chiudiAttivitaRicorsivo(values, idSoggetto, isChecked, 0, listaAttivitaFiglieNonChiuse);
	        				}
                            DatabaseHandler db = new DatabaseHandler(myContext);
                            ContentValues cv = new ContentValues();
                            cv.put("daSincronizzare", 1);
                            cv.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                            cv.put("idOperatore", Sessione.getidContatto());
                            // Defaults to "0" so the IN clause below stays valid SQL when nothing
                            // was collected; the filter then matches only an idAttivita of 0.
                            String listaNonChiuse = "0";
                            if( isChecked){
                                cv.put("Conclusa","1");
                                cv.put("EsitoAttivita","1");//xxxxx controllare se bisogna mettere a 1 anche l'esito concluso su tutte queste attività
                                cv.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
                                // "H" goes with a closed activity and "A" with an open one, the
                                // same pairing the single-activity listener and
                                // _controllaChiusuraMaster use.
                                cv.put("statoAttivita", "H");
                            }else{
                                cv.put("Conclusa","0");
                                cv.put("EsitoAttivita","0");
                                cv.put("dataEvasione", "null");
                                cv.put("statoAttivita", "A");
                            }
                            // Builds the id list, for example [12, 15] gives "12,15," and the
                            // substring drops the last comma to leave "12,15".
                            if (listaAttivitaFiglieNonChiuse.size()>0){
                                listaNonChiuse = "";
                                for(int i = 0; i < listaAttivitaFiglieNonChiuse.size(); i++ ) {
                                    listaNonChiuse = listaNonChiuse + listaAttivitaFiglieNonChiuse.get(i) + ",";
                                }
                                listaNonChiuse = listaNonChiuse.substring(0, listaNonChiuse.length()-1); //elimino l'ultima ',' della stringa
                            }
                            // Restricted to children of this master, so a matching id under
                            // another master is left alone.
                            db.getReadableDatabase().update("Attivita", cv, " idAttivita in ("+listaNonChiuse+") and idAttivitaMaster="+idAttivita, null);
                            // Runs after the children are written and on the same connection
                            // before close, so the count of open children sees the new values.
                            _controllaChiusuraMaster(db);
                            db.close();
                            // Redraws so the rows changed in memory by the cascade show their new
                            // checkbox state.
                            notifyDataSetChanged();

                        }
	        		}
	        	});	
	    		
	    	break;
	     case 1: // attività	    	
	    	 menuItemLayoutId= R.layout.attivita_dett_singola_rapp;
				
			// The holder caches the fifteen child views of the activity layout. It is attached as
			// tag so later binds of a recycled view reuse it.
			if ( rowView == null ){
		     LayoutInflater mInflaterAttivita = LayoutInflater.from(myContext);
		     rowView = mInflaterAttivita.inflate( menuItemLayoutId, null );
		       
		     holderAttivita = new ViewHolderAttivita();
		     holderAttivita.textViewAttivita = (TextView)rowView.findViewById(R.id.textViewAttivita );
		     holderAttivita.textViewServizi = (TextView)rowView.findViewById(R.id.textViewServizi );
		     holderAttivita.textViewOre = (TextView)rowView.findViewById(R.id.textViewOre );
			 holderAttivita.checkBoxConclusa = (CheckBox)rowView.findViewById(R.id.checkBoxConclusa );
			 holderAttivita.checkBoxEsito = (CheckBox)rowView.findViewById(R.id.checkBoxEsito );
			 holderAttivita.textViewSoggetto = (TextView)rowView.findViewById(R.id.textViewSoggetto );
			 holderAttivita.linearEsito = (LinearLayout) rowView.findViewById(R.id.linearEsito);
			 holderAttivita.imageViewAllega = (ImageView) rowView.findViewById(R.id.imageViewAllegati );
			 holderAttivita.buttonAllega = (FrameLayout) rowView.findViewById(R.id.buttonAllegati);
			 holderAttivita.buttonDatiUlteriori= (FrameLayout)rowView.findViewById(R.id.buttonDatiUlteriori);
			 holderAttivita.textViewAnnotazioni= (TextView)rowView.findViewById(R.id.textViewAnnotazioni);
			 holderAttivita.imageViewDatiUlteriori= (ImageView)rowView.findViewById(R.id.imageViewDatiUlteriori);
			 holderAttivita.lineaselezionato= (FrameLayout)rowView.findViewById(R.id.lineaselezionato);
			 holderAttivita.buttonPlay = (FrameLayout)rowView.findViewById(R.id.buttonPlay);
			 holderAttivita.imgPlay = (ImageView)rowView.findViewById(R.id.imgPlay);
		     rowView.setTag(holderAttivita);
		    }else {
		     holderAttivita = (ViewHolderAttivita)rowView.getTag();
		    }
			
		 	// Set the title

		 	 String titolo = "";
		 	 // A ticket code prefixes the description unless it is null, empty or the literal text
		 	 // "null".
		 	 String codTicket = row.getAsString("codTicket");
		 	 if(codTicket != null && !codTicket.equals("") && !codTicket.equals("null")){
		 		titolo = codTicket + " - ";
			 	}
		 	 titolo += row.getAsString("Descrizione");
		     
		 	 holderAttivita.textViewAttivita.setText(titolo);  
	     
		 	// When the host reports azzeraQtaSuAttivitaFiglie, Ore_effettive is forced to "0" on
		 	// each bind, in the row and in the host's map keyed by idAttivita, and the host total
		 	// is refreshed, as the toast below explains to the user.
		 	if(((AttivitaDettaglioRappActivity)myContext).azzeraQtaSuAttivitaFiglie()){
		 		holderAttivita.textViewOre.setText( myContext.getString(R.string.ore)  + ": 0"); 
		 		myArrayListAttvita.get(position).remove("Ore_effettive");
		 		myArrayListAttvita.get(position).put("Ore_effettive", "0");
		 		((AttivitaDettaglioRappActivity)myContext).getMappaOreEffettiveAttivita().put(myArrayListAttvita.get(position).getAsString("idAttivita"), "0");
		 		_aggiornaTotaleOre();
		 	}else{
		 		// Ore_effettive takes precedence over Ore here, in the edit dialog and in
		 		// getTotaleOreSelezione.
		 		if(row.containsKey("Ore_effettive")){
		 			holderAttivita.textViewOre.setText( myContext.getString(R.string.ore)  + ": " + row.getAsString("Ore_effettive")); 
		 		}else{
		 			holderAttivita.textViewOre.setText( myContext.getString(R.string.ore)  + ": " + row.getAsString("Ore")); 
		 		}
		 	}
		 	 
		 	 
		 	// The presence of serviziSel shows the marker line and the services text. The same key
		 	// also counts the row in getTotaleOreSelezione even without selezionato.
		 	if(row.containsKey("serviziSel")){ 
		 		holderAttivita.lineaselezionato.setVisibility(View.VISIBLE);
		 		holderAttivita.textViewServizi.setVisibility(View.VISIBLE);
		 		holderAttivita.textViewServizi.setText(myContext.getResources().getString(R.string.servizi_associati)+row.getAsString("serviziSel"));
		 	 }else{
		 		holderAttivita.lineaselezionato.setVisibility(View.GONE);
		 		holderAttivita.textViewServizi.setVisibility(View.GONE);
		 	}
		 	
		 	 
		 	 //gestisco il soggetto
		 	if(row.get("nome") != null && !row.getAsString("nome").equals("")){
			    // Subject label: nomeCompleto when present, else a name built by
			    // Utility.generaNome from idSoggetto and nome, then " - " plus idTestuale when
			    // that is non-empty.
			    String textoSoggetto = myContext.getString(R.string.soggetto)+": ";
			    if(row.getAsString("nomeCompleto") != null && !row.getAsString("nomeCompleto").equals("")){
			    	textoSoggetto += row.getAsString("nomeCompleto");
			    }else{
			    	textoSoggetto += Utility.generaNome( row.getAsInteger("idSoggetto"), row.getAsString("nome") , myContext);
			    } 
		    	
	     		 
	     		if(row.getAsString("idTestuale")!= null && !row.getAsString("idTestuale").equals("")){
	         		textoSoggetto += " - "+ row.getAsString("idTestuale");
	         	}
			    holderAttivita.textViewSoggetto.setText(textoSoggetto);
			    holderAttivita.textViewSoggetto.setVisibility(View.VISIBLE);
		 	}else{
			    holderAttivita.textViewSoggetto.setVisibility(View.GONE);
		 	}      
	     
		 	// Every clickable view gets the current position on each bind, so a listener set on an
		 	// earlier bind of a recycled view still finds the right row.
		 	holderAttivita.checkBoxConclusa.setTag(position);
		 	holderAttivita.checkBoxEsito.setTag(position);
		 	holderAttivita.imageViewAllega.setTag(position);
		 	holderAttivita.buttonAllega.setTag(position);
		 	holderAttivita.buttonDatiUlteriori.setTag(position);
		 	// Keyed tags give the Conclusa listener the Esito checkbox and its container, so it
		 	// can change them from buttonView alone without the holder.
		 	holderAttivita.checkBoxConclusa.setTag(R.id.checkBoxEsito, holderAttivita.checkBoxEsito);
		 	holderAttivita.checkBoxConclusa.setTag(R.id.linearEsito, holderAttivita.linearEsito);
		 	holderAttivita.imgPlay.setTag(position);
			 // Opens the attachment screen with request code 1, passing the row's idAttivita and
			 // position so the host can update that row on return.
			 holderAttivita.buttonAllega.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						Intent allegati = new Intent(myContext, AllegatiAttivitaActivity.class);
						allegati.putExtra("idAttivita",myArrayListAttvita.get((Integer)v.getTag()).getAsInteger("idAttivita") );
						allegati.putExtra("position",(Integer)v.getTag());
			    		((AttivitaDettaglioRappActivity)myContext).startActivityForResult(allegati,1);
		    		}
				});			 
     	
		 	// Both listeners are removed before the state is restored, because setChecked would
		 	// otherwise fire the listeners of an earlier bind and write to the database on a mere
		 	// redraw.
		 	holderAttivita.checkBoxConclusa.setOnCheckedChangeListener(null);
		 	holderAttivita.checkBoxEsito.setOnCheckedChangeListener(null);
		 	// With Conclusa null the box is cleared, but linearEsito keeps whatever visibility the
		 	// recycled view had.
		 	if( row.getAsString("Conclusa")!=null){
		 		holderAttivita.checkBoxConclusa.setChecked(row.getAsString("Conclusa").equals("1")?true:false);
		 		if(row.getAsString("Conclusa").equals("1")){		 			 
		 			holderAttivita.linearEsito.setVisibility(View.VISIBLE);
		 		}else{
		 			holderAttivita.linearEsito.setVisibility(View.INVISIBLE);		 			 
		 		}
		 	 }else{
		 		holderAttivita.checkBoxConclusa.setChecked(false);
		 	 }
	     
	     	if( row.getAsString("EsitoAttivita")!=null){
	     		holderAttivita.checkBoxEsito.setChecked(row.getAsString("EsitoAttivita").equals("1")?true:false);
	     	}else{
	     		holderAttivita.checkBoxEsito.setChecked(false);
	     	}
			 	
			 	// A user tap stores the new Conclusa in the row and writes it in the background,
			 	// unless the check in Utility.controllaInserimentoDatiUlteriori refuses the close.
			 	holderAttivita.checkBoxConclusa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	        		

			 		@Override
					public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

			 			// The task reads the row again by the position passed to execute, so it
			 			// writes the Conclusa stored just before it is started.
			 			AsyncTask<Integer, Integer, String> updateAttivita = new AsyncTask<Integer, Integer, String>() {
			 				

							@Override
			 				protected String doInBackground(Integer... params) {

			 					DatabaseHandler db = new DatabaseHandler(myContext);
			 					
			 					ContentValues cv = new ContentValues();
			 					cv.put("daSincronizzare", 1);
			 					cv.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
			 					cv.put("idOperatore", Sessione.getidContatto());
			 					cv.put("Conclusa", myArrayListAttvita.get(params[0]).getAsInteger("Conclusa"));
			 					// A closed activity gets the current time as dataEvasione and
			 					// statoAttivita "H"; reopening writes the text "null" and "A".
			 					if(myArrayListAttvita.get(params[0]).getAsInteger("Conclusa")==1){
			 						cv.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
			 						cv.put("statoAttivita", "H");
			 					}else{
			 						cv.put("dataEvasione", "null");
			 						cv.put("statoAttivita", "A");
			 					}
			 					
			 					ContentValues cvWhere = new ContentValues();
			 					cvWhere.put("idAttivita", myArrayListAttvita.get(params[0]).getAsInteger("idAttivita"));
			 					
			 					db.update(new Attivita(), cv, cvWhere);
			 					// Recomputes the master after the child is written, on the
			 					// background thread and the same connection.
			 					_controllaChiusuraMaster(db);
			 					db.close();
			 					
			 					return "";
			 				}
			 			};
			 			
			 			boolean valuesOk = true;
			 			
			 			if(isChecked){
			 				// A true result refuses the close. setChecked(false) then re-enters
			 				// this listener with isChecked false, which stores Conclusa "0", hides
			 				// the Esito area and runs an update, while this outer call skips its
			 				// own.
			 				valuesOk =  Utility.controllaInserimentoDatiUlteriori(myContext, myArrayListAttvita.get((Integer)buttonView.getTag()).getAsInteger("idAttivita"));
				 			if(!valuesOk){
				 				// Checking the Esito box here fires its listener, which is
				 				// attached by then, so an accepted close also stores EsitoAttivita
				 				// "1" and runs Utility.chiudiAttivita in a second task.
				 				myArrayListAttvita.get((Integer)buttonView.getTag()).put("Conclusa", "1");
				 				((LinearLayout) buttonView.getTag(R.id.linearEsito)).setVisibility(View.VISIBLE);
								((CheckBox) buttonView.getTag(R.id.checkBoxEsito)).setChecked(true);
				 			}else{
				 				buttonView.setChecked(false);
				 			}
			 			}else{
			 				myArrayListAttvita.get((Integer)buttonView.getTag()).put("Conclusa", "0");
			 				 ((LinearLayout) buttonView.getTag(R.id.linearEsito)).setVisibility(View.INVISIBLE);
			 				// Unchecking is never refused: it always leads to an update.
			 				valuesOk = false;
			 			}
                        if(!valuesOk){
                            // The position tag is passed as the single parameter that
                            // doInBackground reads as params[0].
                            updateAttivita.execute((Integer) buttonView.getTag());
                        }
			 		}
			 	});
	        
		 	// The row is updated on the UI thread before execute, so the background task sees the
		 	// new EsitoAttivita.
		 	holderAttivita.checkBoxEsito.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		 			@Override
			 		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		 				AsyncTask<Integer, Integer, String> updateEsito = new AsyncTask<Integer, Integer, String>() {

							@Override
		 					protected String doInBackground(Integer... params) {
		 						DatabaseHandler db = new DatabaseHandler(myContext);
		 						// A positive Esito closes the activity through
		 						// Utility.chiudiAttivita. A negative one writes only EsitoAttivita
		 						// "0" with the sync fields and leaves Conclusa as it is.
		 						if(myArrayListAttvita.get(params[0]).getAsInteger("EsitoAttivita")==1){
		 							Utility.chiudiAttivita(db, myArrayListAttvita.get(params[0]).getAsInteger("idAttivita"));
		 						}else{
		 							ContentValues cv = new ContentValues();
				 					cv.put("daSincronizzare", 1);
				 					cv.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
				 					cv.put("idOperatore", Sessione.getidContatto());
				 					cv.put("EsitoAttivita", "0");
				 					
				 					ContentValues cvWhere = new ContentValues();
				 					cvWhere.put("idAttivita", myArrayListAttvita.get(params[0]).getAsInteger("idAttivita"));
				 					
				 					db.update(new Attivita(), cv, cvWhere);
		 						}
			 					db.close();
		 						return "";
		 					}
		 				};
		 			 
		 			 
					 	if( isChecked){
					 		myArrayListAttvita.get((Integer)buttonView.getTag()).put("EsitoAttivita", "1");
		 			    }else{
		 					 myArrayListAttvita.get((Integer)buttonView.getTag()).put("EsitoAttivita", "0");
					 	}
					 	updateEsito.execute((Integer)buttonView.getTag());
		 		}
		 	});
		    
			// The position tag lets the click listener find the row whose hours it edits.
			holderAttivita.textViewOre.setTag(position);
		 	
			// In the zeroing mode the hours cannot be edited, and a tap only shows why.
			if(((AttivitaDettaglioRappActivity)myContext).azzeraQtaSuAttivitaFiglie()){

				holderAttivita.textViewOre.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {						
						Toast.makeText(myContext, "In presenza di start e stop e " +
								"regole fasce orarie la quantit\u00e0 delle attivit\u00e0 figlie " +
								"viene impostata fissa a zero per evitare che venga " +
								"conteggiata doppia nel rapportino", Toast.LENGTH_LONG).show();
					}
				});
				
				
			}else{
		    	holderAttivita.textViewOre.setOnClickListener(new OnClickListener() {					
		    		
					@Override
					public void onClick(View v) {
						// Shadows the getView parameter, taking the position from the tag at click
						// time instead.
						final int position =(Integer)v.getTag(); 
						View dialogView = View.inflate(myContext, R.layout.dialog_mod_ore_minuti, null);

					    final EditText editTextOre=  (EditText) dialogView.findViewById(R.id.editTextOre);
					    final EditText editTextMinuti=  (EditText) dialogView.findViewById(R.id.editTextMinuti);
					    String orePresenti;
					    if(myArrayListAttvita.get(position).containsKey("Ore_effettive")){
					    	orePresenti=myArrayListAttvita.get(position).getAsString("Ore_effettive");
					    }else{
					    	orePresenti=myArrayListAttvita.get(position).getAsString("Ore");
					    }
					    String[] splitOrePresenti=null;
					    // Splits the stored decimal hours into hours and minutes. "2.5" gives
					    // 0.5*60=30, so hours 2 and minutes 30; "1.25" gives 1 and 15; "3,75"
					    // gives 3 and 45. A value with no separator goes into hours alone with
					    // minutes blank. "2." throws on the missing part and leaves both fields
					    // empty.
					    if(orePresenti.indexOf('.')>-1){
					    	splitOrePresenti = orePresenti.split("\\.");
					    }else if(orePresenti.contains(",")){
					    	splitOrePresenti = orePresenti.split("\\,");
					     }
					    if(splitOrePresenti!=null){
					    	try{
					    		double minParz = 0;
					    		long minuti = -1;
					    		minParz = Double.parseDouble("0."+splitOrePresenti[1]);
				    		    minuti = Math.round(minParz*(double)60); 
				    		    editTextOre.setText(splitOrePresenti[0]);
				    		    editTextMinuti.setText(Integer.toString((int)minuti));
					    	}catch(Exception err){
				    		    	//nel caso non riesco a splittare il testo lascio il valore originale
				    		   }
					    }else{
					    	editTextOre.setText(orePresenti);
					    }
					 	    
					    
					    // The dialog is built each time on the host context. Cancel dismisses
					    // without touching the row.
					    final AlertDialog.Builder alert = new AlertDialog.Builder(myContext);
				        alert.setTitle(myContext.getString(R.string.ore_effettive)); 
				              
				        alert.setPositiveButton(myContext.getString(R.string.conferma), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	

				                	((AttivitaDettaglioRappActivity)myContext).getMappaOreEffettiveAttivita().remove(myArrayListAttvita.get(position).getAsString("idAttivita")); 
				                	// The host map entry was already removed, and with both fields
				                	// blank the override is dropped so the planned Ore shows
				                	// again.
				                	if(editTextOre.getText().toString().equals("") && editTextMinuti.getText().toString().equals("")){
				                		myArrayListAttvita.get(position).remove("Ore_effettive");
				                		
				                	}else{
				                		// Minutes with no hours count from zero hours.
				                		String oreFinali = editTextOre.getText().toString();
				                		if(oreFinali.equals("")){
				                			oreFinali = "0";
				                		}
				                		
				                		if(!editTextMinuti.getText().toString().equals("")){
				                			Double oreMinL = (double) 0 ;
				                			Long minuti = (long) 0;
				                			try{ //provo ad arrotondare i minuti
				                				// Minutes become hundredths of an hour. Any whole hours
				                				// are added to the hours and the digits after the point
				                				// are appended.
				                				// For example, hours 2 and minutes 30 give
				                				// round(0.5*100)=50, then 0.5, then "2.5". Minutes
				                				// 45 give "2.75".
				                				minuti = Math.round((Double.parseDouble(editTextMinuti.getText().toString())/(double)60)*(double)100);
				                				oreMinL = (double) minuti;
				                				oreMinL = oreMinL/(double)100;
				                				String testoOreMin = Double.toString(oreMinL);
				                				if(testoOreMin.contains(".")){
				                					String[] numeroIntero = testoOreMin.split("\\.");
				                					// Minutes of an hour or more carry into the hours:
				                					// 90 minutes gives round(150)=150, then 1.5, and
				                					// with hours 2 the result is "3.5". Minutes 10 give
				                					// round(16.67)=17 and "2.17". A hours value that is
				                					// not a number makes parseLong throw and the result
				                					// "0".
				                					if(!numeroIntero[0].equals("0")){
				                						oreFinali = Long.toString(Long.parseLong(oreFinali) + Long.parseLong(numeroIntero[0]));
				                					}
				                					oreFinali = oreFinali +"."+ numeroIntero[1];
				                				}
					                		  }catch(Exception err){
					                			  //minuti non validi: il valore viene azzerato
					                			  oreFinali = "0";
					                		   }
					                	
					                		
				                		}
				                		// Hours typed without minutes are stored exactly as typed.
				                		// The same text goes to the row and to the host map keyed
				                		// by idAttivita.
				                		myArrayListAttvita.get(position).put("Ore_effettive", oreFinali);
					                	((AttivitaDettaglioRappActivity)myContext).getMappaOreEffettiveAttivita().put(myArrayListAttvita.get(position).getAsString("idAttivita"), oreFinali);
				                	 }
				                	
				                    // The redraw and the host total refresh both follow the row
				                    // change, so the label and the sum agree.
				                    dialog.cancel();
							        BaseAdapterAttivitaDettaglioRapp.this.notifyDataSetChanged();
							        _aggiornaTotaleOre();
				                }
				        });
				        
				            alert.setNegativeButton(myContext.getString(R.string.annulla), null);
				            alert.setView(dialogView);
				            AlertDialog dialog =alert.create();
				            dialog.show();
				            // Asks for the soft keyboard to show as soon as the dialog opens.
				            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);             
				            
					}
				});
			}
		    
		    
		    
		    
		    	 // A recycled view may carry the long-click listener of another row, so it is
		    	 // cleared before this row decides whether it needs one.
		    	 holderAttivita.buttonDatiUlteriori.setOnLongClickListener(null);
		    	 // Activity rows must carry datiUlteriori and datiUlterioriIns as numbers, since
		    	 // both are unboxed here. Their counts pick one of three icons and the actions
		    	 // available.
		    	 if(row.getAsInteger("datiUlteriori")>0){
		    		 if(row.getAsInteger("datiUlterioriIns")>0){
		    			 	holderAttivita.imageViewDatiUlteriori.setImageResource(R.drawable.test_report_plus2);
		    			 	holderAttivita.buttonDatiUlteriori.setOnLongClickListener(new OnLongClickListener() {					
								
								@Override
								public boolean onLongClick(View v) {
									// Checked again at long-click time, because the row may have
									// been reset since it was bound.
									if(row.getAsInteger("datiUlterioriIns")>0){
										Utility.mostraSelezioneDialog("", new String[]{myContext.getString(R.string.elimina_test_report), myContext.getString(R.string.modifica_test_report)}, 
												myContext, new DialogInterface.OnClickListener() {
	
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Option 0 deletes this activity's
														// DatiUlterioriAttivita and
														// AssModelliDatiUlterioriAttivita records. Zeroing
														// both counters in the row sends the next bind to
														// the branch with the disabled icon and no long
														// click.
														if (which == 0) {
															DatabaseHandler dbManager = new DatabaseHandler(
																	myContext);
		
															ContentValues cv = new ContentValues();
															cv.put("idAttivita", row.getAsInteger("idAttivita"));
															dbManager.delete(new DatiUlterioriAttivita().getNomeTabella(),cv);
		
															ContentValues cv2 = new ContentValues();
															cv2.put("idAttivita", row.getAsInteger("idAttivita"));
															dbManager.delete(new AssModelliDatiUlterioriAttivita().getNomeTabella(), cv2);
															dbManager.close();
															row.remove("datiUlteriori");
															row.remove("datiUlterioriIns");
															row.put("datiUlteriori", 0);
															row.put("datiUlterioriIns", 0);
															notifyDataSetChanged();
														}
														// Option 1 adds a new set of values from the model
														// already in use, through
														// _selezionaModelloDatoUlteriore.
														if (which == 1) {
															_selezionaModelloDatoUlteriore(row, myContext);
														}
													}
	
												});
										return true;
									}
									return false;
									
								}
							});
		    		 }else{
		    			 holderAttivita.imageViewDatiUlteriori.setImageResource(R.drawable.test_report);	
		    		 }
		    		 
		    		 // Any activity with further data opens its entry window on a short click.
		    		 holderAttivita.buttonDatiUlteriori.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								 Utility.apriFinestraDatiUletriori(myContext, row.getAsInteger("idAttivita")); 
							}
		    		 });
		     }else{
		    	 	// An activity without further data shows the disabled icon. A click with a
		    	 	// negative idAttivita only shows the sincronizzazione_necessaria warning; any
		    	 	// other id goes to model selection.
		    	 	holderAttivita.imageViewDatiUlteriori.setImageResource(R.drawable.test_report_dis_plus2);
		    	 	holderAttivita.buttonDatiUlteriori.setVisibility(View.VISIBLE);
		    	 	holderAttivita.buttonDatiUlteriori.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if(row.getAsInteger("idAttivita")<0){
									    		Utility.mostraDialog(myContext.getString(R.string.attenzione), myContext.getString(R.string.sincronizzazione_necessaria), myContext, "OK");
									    	}else{
									    		_selezionaModelloDatoUlteriore(row, myContext);
									    	}
										}
		    	 	});
		     }
	         
		    // A null Annotazioni clears the text, so a recycled view never shows another row's
		    // note.
		    if( row.getAsString("Annotazioni")!=null){
		    	holderAttivita.textViewAnnotazioni.setText(row.getAsString("Annotazioni"));
		    }else{
		    	holderAttivita.textViewAnnotazioni.setText("");
		    }
		
			 holderAttivita.textViewAnnotazioni.setTag(position);
			 
			 // The note editor finds its row through the position tag set just above.
			 holderAttivita.textViewAnnotazioni.setOnClickListener(new OnClickListener() {					
					
					@Override
					public void onClick(View v) {
						_mostraFinestraAnnotazione( v );   
					}
				});
		
			 // One query per bind, opened and closed on the UI thread, finds whether this activity
			 // has a StartStop record with a start time and no stop time.
			 DatabaseHandler db = new DatabaseHandler(myContext);
			
			 ArrayList<ContentValues> listaResultStartStop = db.eseguiQuery("select idStartStop,oraStart,oraStop from StartStop where idAttivita = "+ row.getAsInteger("idAttivita"), null);
			 db.close();
			 	
			 // The image tag holds the start/stop state, 1 with an open record and 0 otherwise,
			 // which replaces the position tag set earlier. Setting i to the size ends the loop at
			 // the first open record, so a later closed one cannot reset the icon.
			 if(listaResultStartStop.size()>0){
				 for(int i = 0; i<listaResultStartStop.size();i++){	
					 if(listaResultStartStop.get(i).get("oraStop")== null && listaResultStartStop.get(i).get("oraStart")!=null){
						holderAttivita.imgPlay.setImageResource(R.drawable.stop);
						holderAttivita.imgPlay.setTag(1);
						i = listaResultStartStop.size(); //esco dal giro -indicato che c'è uno start attivo quindi mostro lo stop
					}else{
						holderAttivita.imgPlay.setImageResource(R.drawable.start);
						holderAttivita.imgPlay.setTag(0);
					}
				 }
			}else{
				holderAttivita.imgPlay.setImageResource(R.drawable.start);
				holderAttivita.imgPlay.setTag(0);
			}
			
			holderAttivita.buttonPlay.setTag(position);
			
			if(((AttivitaDettaglioRappActivity)myContext).isStartStopFiglieAttivo()){ //se attivo permetto al click di fare start e stop
				// Captured so the click listener changes the icon and state tag of the holder this
				// bind filled.
				final ViewHolderAttivita holder = holderAttivita;              
			    holderAttivita.buttonPlay.setOnClickListener(new OnClickListener() {
			 		
					@Override
					public void onClick(View v) {
						
						//controllo se è attivo il servizio che permette di aprire app sopra altre app
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(myContext)) {

						    //If the draw over permission is not available open the settings screen
						    //to grant the permission.
							String alertContent = myContext.getResources().getString(R.string.avviso_permesso) + "\n" + myContext.getResources().getString(R.string.avviso_permesso2)+ "\n\n" +myContext.getResources().getString(R.string.avviso_permesso3)+ "\n\n" +myContext.getResources().getString(R.string.avviso_permesso4);
							// Without the overlay permission nothing is recorded: Accept opens the
							// overlay settings for this package, Info shows an explanation whose
							// Continue does the same, and Refuse only closes. The user taps again
							// after granting.
							Utility.mostraConfermaDialogTreVoci(myContext.getString(R.string.attenzione),alertContent, myContext, myContext.getString(R.string.accetta), myContext.getString(R.string.rifiuta),myContext.getString(R.string.info), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										Intent intent = new Intent(
												Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
												Uri.parse("package:" + myContext.getPackageName()));
										((Activity) myContext)
												.startActivityForResult(
														intent,
														CODE_DRAW_OVER_OTHER_APP_PERMISSION);
									}
									if (which == DialogInterface.BUTTON_NEUTRAL) {
						    			LayoutInflater inflaterAlert = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						    		    View infoPermessi = inflaterAlert.inflate(R.layout.alert_permessi_info, null);
						    			AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
						    					builder.setView(infoPermessi);
						    		
						    		// Avvisa all'utente
						    		builder.setPositiveButton(myContext
						    					.getResources().getString(R.string.continua),
						    					new DialogInterface.OnClickListener() {
						    						@Override
						    					public void onClick(DialogInterface dialog,
				    							int id) {
				    								Intent intent = new Intent(
															Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
															Uri.parse("package:" + myContext.getPackageName()));
				    								((Activity) myContext)
															.startActivityForResult(
																	intent,
																	CODE_DRAW_OVER_OTHER_APP_PERMISSION);
				    							}
											}); 
											builder.setNegativeButton(myContext.getResources().getString(R.string.annulla),new DialogInterface.OnClickListener() {
												@Override
				    							public void onClick(DialogInterface dialog,int id) {
												}
											});
											
											AlertDialog alert = builder.create();
											alert.show();
				    						// Sets the info dialog's window to a fixed size in
				    						// pixels once it is shown.
				    						alert.getWindow().setLayout(1100, 1000);

				    					}
                                }							
							});

						}else{
					
					
							// Coordinates stay empty when there is no fix or no location
							// permission, so gpsStart and gpsStop are stored as a bare ",".
							String latStart = "";
							String lonStart = "";
							
                            int position = (Integer)v.getTag(); 
						
							LocationManager locationManager = (LocationManager)myContext.getSystemService(Context.LOCATION_SERVICE);
							
							try{ 
								// Reads only the last known GPS fix and never asks for a new one.
								// A missing fix and a SecurityException both show gps_mancante and
								// let the action go on.
								Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
								if(loc != null){
									latStart = loc.getLatitude()+"";
									lonStart = loc.getLongitude()+""; 
							   } else {
								   Toast.makeText(myContext, myContext.getResources().getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
							   }
							}catch (SecurityException err){
								Toast.makeText(myContext,  myContext.getResources().getString(R.string.gps_mancante), Toast.LENGTH_LONG).show();
							}
								
							

							Calendar now = Calendar.getInstance();
							
							DatabaseHandler db = new DatabaseHandler(myContext);
							
							// The company's arrotondaOrarioAttivita replaces the default of 15
							// only when present and non-zero. The value goes to
							// Utility.arrotondaValoriString for the printed start and stop values.
							int arrotondamento = 15; //arrotondamento di default
							// The state set on the last bind from the StartStop table: 1 means
							// this row has an open record, so the tap stops it.
							int statoStartStop = (int)holder.imgPlay.getTag();
							ContentValues myResult = db.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = "+ Sessione.getIdDitta());
							if(myResult != null && myResult.get("arrotondaOrarioAttivita")!= null && myResult.getAsInteger("arrotondaOrarioAttivita") != 0){
								arrotondamento = myResult.getAsInteger("arrotondaOrarioAttivita");
							}
							if(statoStartStop == 1){  //STOP
								
								long tempoCronoSec = 0;
	                               int idStartStoCorrente = -1;
								
								// Seconds since this activity's open start. A start at 10:00:00
								// stopped at 10:00:45 gives 45; at 10:02:00 it gives 120.
								ContentValues risultatoQuery = db.getRecord("select oraStart from StartStop where idAttivita = "+ myArrayListAttvita.get(position).getAsInteger("idAttivita") + " and oraStop is null");
								
								if(risultatoQuery != null){
									Calendar oraStart = Utility.numberToDataOraCalendar(risultatoQuery.getAsLong("oraStart"));
	                                   tempoCronoSec = (now.getTimeInMillis() - oraStart.getTimeInMillis()) / 1000;
								}
								
                                // Looks up an open record across all activities. Its idStartStop
                                // is the one whose durataMinuti is written and whose duplicates
                                // are checked.
                                ContentValues valoriStartStop = db.getRecord("select * from StartStop where oraStart is not null and oraStop is null");
                                if(valoriStartStop != null && valoriStartStop.get("idStartStop")!= null){
                                    idStartStoCorrente = valoriStartStop.getAsInteger("idStartStop");
                                    // Intervals of 59 seconds or less are deleted instead of
                                    // closed, so the 45-second example leaves no record and the
                                    // 120-second one is kept.
                                    if(tempoCronoSec > 59){
                                        String valorePerStampa =  Utility.arrotondaValoriString(arrotondamento, 0, 0, false, now);
                                        db.getReadableDatabase().execSQL("Update StartStop set oraStop='"+Utility.dataOraToNumber(now)+"'," +
                                                "gpsStop = '"+latStart+","+lonStart+"'," +
                                                "valorePerStampaStop='"+valorePerStampa+"' " +
                                                "where idAttivita = "+ myArrayListAttvita.get(position).getAsInteger("idAttivita") + " and oraStop is null");

                                        int durataStartStop = Utility.calcolaDurataStartStop(myArrayListAttvita.get(position).getAsInteger("idAttivita"), BaseAdapterAttivitaDettaglioRapp.this.myContext, idStartStoCorrente, 0);
                                        db.getReadableDatabase().execSQL("Update StartStop set durataMinuti = "+durataStartStop +" where idStartStop = " + idStartStoCorrente);
                                        Utility.checkAndRemoveDuplicatesStartStop(myContext, idStartStoCorrente);
                                    }else{
                                        db.getReadableDatabase().execSQL("Delete from StartStop where idAttivita = "+ myArrayListAttvita.get(position).getAsInteger("idAttivita") + " and oraStop is null");
                                    }
                                }
								
								// The icon, the state tag and the session flag are reset even when
								// no open record was found.
								holder.imgPlay.setImageResource(R.drawable.start);
								holder.imgPlay.setTag(0);
								Sessione.setRegistrazione(0);
								
								//Stoppo il service floting
								Intent svc=new Intent(myContext, FloatingViewService.class);
								// Stops the floating view started by the START branch.
								myContext.stopService(svc);
								
								// Toggles the row's selection, so stopping a row that is already
								// selected deselects it.
								gestisciSelezione(position);
								((GOLActivity)myContext).ricaricaMenu();
							
							}else{  //START
                                // Before a new start, any open record is closed if it lasted over
                                // 59 seconds, which also closes its activity through
                                // Utility.chiudiAttivita, or deleted if shorter.
                                ContentValues valoriStartStop = db.getRecord("select * from StartStop where oraStart is not null and oraStop is null");
                                if(valoriStartStop != null){
                                    int idStartStoCorrente = valoriStartStop.getAsInteger("idStartStop");
                                    ContentValues risultatoQuery = db.getRecord("select oraStart from StartStop where idStartStop = "+ idStartStoCorrente);
                                    long tempoCronoSec = 0;

                                    if(risultatoQuery != null){
                                        Calendar oraStart = Utility.numberToDataOraCalendar(risultatoQuery.getAsLong("oraStart"));
                                        tempoCronoSec = (now.getTimeInMillis() - oraStart.getTimeInMillis()) / 1000;
                                    }
                                    if(tempoCronoSec > 59) {
                                         //devo chiudere uno start già aperto in precedenza

                                        int idAttivitaCorrente = valoriStartStop.getAsInteger("idAttivita");

                                        String valorePerStampa = Utility.arrotondaValoriString(arrotondamento, 0, 0, false, now);
                                        db.getReadableDatabase().execSQL("Update StartStop set oraStop='" + Utility.dataOraToNumber(now) + "'," +
                                                "gpsStop = '" + latStart + "," + lonStart + "'," +
                                                "valorePerStampaStop='" + valorePerStampa + "' " +
                                                "where idAttivita = " + idAttivitaCorrente + " and oraStop is null");

                                        int durataStartStop = Utility.calcolaDurataStartStop(idAttivita, myContext, idStartStoCorrente, 0);
                                        db.getReadableDatabase().execSQL("Update StartStop set durataMinuti = " + durataStartStop + " where idStartStop = " + idStartStoCorrente);

                                        Utility.chiudiAttivita(db, idAttivitaCorrente);
                                        Utility.checkAndRemoveDuplicatesStartStop(myContext, idStartStoCorrente);

                                        // Mirrors the closed activity in memory on the first row
                                        // with the same idAttivita only, so it redraws as
                                        // concluded and selected.
                                        for (ContentValues cv : myArrayListAttvita) {
                                            if (Integer.valueOf(idAttivitaCorrente).equals(cv.getAsInteger("idAttivita"))) {
                                                cv.put("Conclusa", 1);
                                                cv.put("EsitoAttivita", 1);
                                                cv.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
                                                cv.put("selezionato", 1);
                                                break;
                                            }
                                        }
                                    }else{
                                        //elimino lo start che non ha una durata magggiore di un minuto
                                        db.getReadableDatabase().execSQL("Delete from StartStop where idStartStop = "+idStartStoCorrente);
                                    }
								} 
								
								String [] listItems = new String[2];
								listItems[0] = myContext.getString(R.string.work);
								listItems[1] = myContext.getString(R.string.manual);

								// Final copies are needed because the dialog listener runs later
								// and captures them.
								final int arrotondamentoFinal = arrotondamento;
								final String latFinal = latStart;
								final String lonFinal = lonStart;
								Utility.mostraSelezioneDialog(myContext.getString(R.string.seleziona_tipo_start_stop),listItems,myContext ,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// "Work" starts timing at once: the time is taken when the
										// choice is made, not at the tap, and the printed value is
										// rounded with true as the fourth argument instead of the
										// false used on stop.
										if(which == 0){
											Calendar now = Calendar.getInstance();
											String valorePerStampa = Utility.arrotondaValoriString(arrotondamentoFinal, 0, 0, true, now);
											DatabaseHandler db = null;
											try{
												db = new DatabaseHandler(myContext);
												ContentValues cv = new ContentValues();
												// The id comes from db.getProssimoId, read just
												// before the insert that uses it.
												cv.put("idStartStop", db.getProssimoId(new StartStop()));
												cv.put("oraStart", Utility.dataOraToNumber(now));
												cv.put("gpsStart", latFinal+","+lonFinal);
												cv.put("idAttivita",myArrayListAttvita.get(position).getAsInteger("idAttivita"));
												cv.put("idOperatore", Sessione.getidContatto());
												cv.put("valorePerStampaStart",valorePerStampa);
												db.insert(new StartStop(), cv);
											}catch (Exception err){
											}finally {
												db.close();
												
											}
	                                            
												// The icon switches to stop even when the insert
												// threw, because the exception is caught and
												// ignored.
												holder.imgPlay.setImageResource(R.drawable.stop);
												holder.imgPlay.setTag(1);
												Sessione.setRegistrazione(1);
	                                            
	                                            // The floating service gets the activity id and,
	                                            // when present, its master id. From Android O onward
	                                            // it is started as a foreground service.
	                                            Intent svc=new Intent(myContext, FloatingViewService.class);
	                                            svc.putExtra("idAttivita",myArrayListAttvita.get(position).getAsInteger("idAttivita"));
	                                            if(myArrayListAttvita.get(position).get("idAttivitaMaster")!=null){
	                                                svc.putExtra("idAttivitaMaster",myArrayListAttvita.get(position).getAsInteger("idAttivitaMaster"));
	                                            }

	                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	                                                myContext.startForegroundService(svc);
	                                            }else{
	                                                myContext.startService(svc);
	                                            }
	                                            ((GOLActivity)myContext).ricaricaMenu();
										}else if (which == 1){
											// "Manual" hands the entry to
											// InserimentoManualeStartStop with request code 0. The
											// extras let the host update the row at position when
											// the result arrives.
											Intent i = new Intent(myContext, InserimentoManualeStartStop.class);
											i.putExtra("idAttivita",myArrayListAttvita.get(position).getAsInteger("idAttivita") );
											i.putExtra("arrotondamento",arrotondamentoFinal );
											i.putExtra("arrivoDaModifica",1 );
											i.putExtra("position",position );
											i.putExtra("getResult", 1); 
											((Activity) myContext).startActivityForResult(i, 0);					 			
										}
									}
				    			});
								
							}
							// Runs before the user picks from the selection dialog, so the START
							// branch's icon change happens later in that dialog's listener.
							BaseAdapterAttivitaDettaglioRapp.this.notifyDataSetChanged();
					 		db.close();

						}
					}
				});			 
		 	} else {
		 		holderAttivita.buttonPlay.setOnClickListener(new OnClickListener() {
		 			@Override
					public void onClick(View v) {
						//avviso che lo start stop è disabilitato
						Toast.makeText(myContext, R.string.messaggio_start_stop_disabilitato_figlie, Toast.LENGTH_LONG).show();
					}
		 		});
	        }
        
		    // The attachment icon changes only when presentiAllegati is exactly 1.
		    if(row.containsKey("presentiAllegati") && row.getAsInteger("presentiAllegati") ==1){
	         	holderAttivita.imageViewAllega.setImageResource(R.drawable.fotocamera_sel);
	    	}else{
	    		 holderAttivita.imageViewAllega.setImageResource(img_ic_menu_camera);
	    	}
		 	break;
	     }

	    	// Both layouts contain R.id.container, so the background is set after the switch for
	    	// either type. Each bind sets it explicitly so a recycled view loses its old color.
	    	if(row.containsKey("selezionato")){
			    	if(row.containsKey("ramo")){
			    		rowView.findViewById(R.id.container).setBackgroundColor(Color.parseColor("#97cd90"));
			    	}else{
			    		rowView.findViewById(R.id.container).setBackgroundColor(Color.parseColor("#d5fbd0"));
			    	}
		    }else{
		    	if(row.containsKey("ramo")){
		    		rowView.findViewById(R.id.container).setBackgroundResource(R.drawable.sfondo_ramo);
		    	}else{
		    		rowView.findViewById(R.id.container).setBackground(null);
		    		
		    	} 
		    } 
	    	
	    	//rientro a sinistra in base al livello della riga
	    	int margin;
	    	// The indent is applied to a different view per type. Its layout parameters must be
	    	// FrameLayout.LayoutParams, so that view's parent has to be a FrameLayout.
	    	LinearLayout layoutInterno;
	    	if(row.containsKey("ramo")){
	    		layoutInterno = (LinearLayout) rowView.findViewById(R.id.container);
	    	}else{
	    		layoutInterno = (LinearLayout) rowView.findViewById(R.id.super_container);
	    	}
	    	
		 	// Every row must have livello, which is unboxed here. Levels above 5 indent like 5.
		 	// Ramo rows get livello*10 pixels and activity rows 10 more: level 3 gives 30 and 40,
		 	// level 8 gives 50 and 60.
		 	int livello = row.getAsInteger("livello");
	    	if (livello>5){
	    		livello = 5;
	    	}
	    	
	    	if(getItemViewType(position) == 0){
	    		margin = livello*10; 
	    		((FrameLayout.LayoutParams)layoutInterno.getLayoutParams()).leftMargin = margin;
	    	}else{
	    		margin = (livello*10) + 10;
	    		((FrameLayout.LayoutParams)layoutInterno.getLayoutParams()).leftMargin = margin;
	    	}
         return rowView;
	}
	
	private void _mostraFinestraAnnotazione( View view  ){
	  
		// The row is found by the position tag of the tapped annotation text.
		final int position =(Integer)view.getTag(); 
		View dialogView = View.inflate(myContext, R.layout.dialog_mod_annotazioni, null);

	    final EditText editText=  (EditText) dialogView.findViewById(R.id.editTextAnnotazioni);
	    
	    // Prefills the editor only when the row already holds a note.
	    if(myArrayListAttvita.get(position).containsKey("Annotazioni")){
	    	editText.setText(myArrayListAttvita.get(position).getAsString("Annotazioni"));
	    }
	        
	    final AlertDialog.Builder alert = new AlertDialog.Builder(myContext);
        alert.setTitle(myContext.getString(R.string.annotazioni)); 
              
        alert.setPositiveButton(myContext.getString(R.string.conferma), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	DatabaseHandler dbManager = new DatabaseHandler(myContext); 
                	Integer idAttivita1 = myArrayListAttvita.get(position).getAsInteger("idAttivita");
                	
                	ContentValues cvWhere = new ContentValues();
                	cvWhere.put("idAttivita", idAttivita1);
                	
            		ContentValues cv = new ContentValues();
            		cv.put("Annotazioni", editText.getText().toString() );
            		
            		// Only the Annotazioni column of this activity is written. The row is then
            		// updated so the redraw shows the new text.
            		dbManager.update(new Attivita(), cv, cvWhere);
            		
            		dbManager.close();
            		myArrayListAttvita.get(position).put("Annotazioni", editText.getText().toString());
                	
                	dialog.cancel();
			        BaseAdapterAttivitaDettaglioRapp.this.notifyDataSetChanged();
                }
        });
        
            alert.setNegativeButton(myContext.getString(R.string.annulla), null);
            alert.setView(dialogView);
            AlertDialog dialog =alert.create();
            dialog.show();
            // Asks for the soft keyboard to show as soon as the note dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);             
	            
	            
	}
	
	/**
	 * The total is computed by the host, which reads it back from this adapter.
	 */
	private void _aggiornaTotaleOre(){
		((AttivitaDettaglioRappActivity)myContext)._refreshTestoOreSelezione();
	}
	
	/**
	 * Toggles selection of one row. Deselecting removes the key and the id from the host list.
	 * Selecting sets the key, adds the id and, unless the further-data check on an activity
	 * returns true, sets Conclusa "1". A ramo row then repeats the change on its subtree, and
	 * writes the closed children only when selecting.
	 */
	public void gestisciSelezione(int position){
		ContentValues row = myArrayListAttvita.get(position);
    	ArrayList<String> listaSelezione = ((AttivitaDettaglioRappActivity)myContext).getListaSelezionati();
    	// This local shadows the field of the same name for the rest of the method. The update
    	// filter below names the field explicitly. For a branch row it can be null.
    	String idAttivita = row.get("idAttivita")!=null?row.getAsString("idAttivita"):null;
    	// select drives only the ramo cascade. An activity row ignores it after the toggle.
    	boolean select = false;
    	if(row.containsKey("selezionato")){
    		row.remove("selezionato");
    		if(idAttivita != null){listaSelezione.remove(idAttivita);}
    	}else{ // non era selezionato
    		row.put("selezionato", "1");
    		
    		boolean ignora_selezione =false;
    		if(getItemViewType(position)  == 0){
    			select = true; //solo per i rami
    		}else{
    			// A true result from this check leaves Conclusa unset, yet the row is still marked
    			// selected and added to the host list.
    			ignora_selezione = Utility.controllaInserimentoDatiUlteriori(myContext, row.getAsInteger("idAttivita"));
    		}
    		if( !ignora_selezione){    
    			row.put("Conclusa", "1"); 
    			select = true;
    		}
    		
    		if(idAttivita != null){listaSelezione.add(idAttivita);}
    		
    	}
    	// Every row is passed to _selezionaRicorsivo, which acts only on rows matching this ramo's
    	// idSoggetto and recurses through nested rami.
    	if(getItemViewType(position)  == 0 ){ //se clicco su un ramo seleziono/deseleziono tutte le attività  'figlie'
    		ArrayList<Integer> listaAttivitaFiglieNonChiuse = new ArrayList<Integer>();
    		for (int i = 0; i < myArrayListAttvita.size(); i++) {
        		_selezionaRicorsivo(myArrayListAttvita.get(i), row.getAsInteger("idSoggetto"), select, 0, listaAttivitaFiglieNonChiuse);
        	}
    		// Deselecting changes only memory. Selecting writes each collected child as concluded
    		// and then recomputes the master.
    		if(select){
                DatabaseHandler db = new DatabaseHandler(myContext);
                ContentValues cv = new ContentValues();
                cv.put("daSincronizzare", 1);
                cv.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                cv.put("idOperatore", Sessione.getidContatto());
                // Keeps the IN clause valid when no child was collected, so the update then
                // matches only an idAttivita of 0.
                String listaNonChiuse = "0";

                cv.put("Conclusa","1");
                cv.put("EsitoAttivita","1");
                cv.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
                if (listaAttivitaFiglieNonChiuse.size()>0){
                    listaNonChiuse = "";
                    for(int i = 0; i < listaAttivitaFiglieNonChiuse.size(); i++ ) {
                        listaNonChiuse = listaNonChiuse + listaAttivitaFiglieNonChiuse.get(i) + ",";
                     }
                    listaNonChiuse = listaNonChiuse.substring(0, listaNonChiuse.length()-1); //elimino l'ultima ',' della stringa
                }
                db.getReadableDatabase().update("Attivita", cv, " idAttivita in ("+listaNonChiuse+") and idAttivitaMaster="+this.idAttivita, null);
                _controllaChiusuraMaster(db);
                db.close();

            }
    	}
    	// Redraws so the cascaded rows show their new background and checkbox state.
    	notifyDataSetChanged();
    }
	
	/**
	 * Reads the host's list rather than the row keys, so it reflects ids added or removed by the
	 * toggles and cascades.
	 */
	public boolean esisteSelezione(){
		ArrayList<String> listaSelezione = ((AttivitaDettaglioRappActivity)myContext).getListaSelezionati();
		boolean esiste = false;
    	if(listaSelezione.size() > 0){
    		esiste = true;
    	}
    	
		return esiste;
    }
	
	/**
	 * Sums the hours of activity rows that are selected or carry serviziSel, with Ore_effettive
	 * taking precedence over Ore. Row A with Ore "2" and row B with Ore "3" and Ore_effettive
	 * "1.5" give 3.5. The values must parse as numbers.
	 */
	public double getTotaleOreSelezione(){
		double quanti = 0;
		for(int i = 0; i< myArrayListAttvita.size();i++){
			ContentValues row = myArrayListAttvita.get(i);
			if(!row.containsKey("ramo")){ //è attivita
				if(row.containsKey("selezionato") || row.containsKey("serviziSel")){ //è selezionata
					if(row.containsKey("Ore_effettive")){
						quanti += row.getAsDouble("Ore_effettive");
					}else{
						quanti += row.getAsDouble("Ore");
					}
				}
			}
		}
		return quanti;
	}
	
	/**
	 * Planned hours only: selected activity rows with their Ore, ignoring overrides and
	 * serviziSel, so the example above gives 5.
	 */
	public double getTotaleOrePrevisteSelezione(){
		double quanti = 0;
		for(int i = 0; i< myArrayListAttvita.size();i++){
			ContentValues row = myArrayListAttvita.get(i);
			if(!row.containsKey("ramo")){ //è attivita
				if(row.containsKey("selezionato")){ //è selezionata
					quanti += row.getAsDouble("Ore");
				}
			}
		}
		return quanti;
	}
	
	/**
	 * Activity rows must carry idSoggetto and datiUlterioriMancanti, both unboxed here. A selected
	 * activity with missing further data is marked selected but not closed or collected.
	 * Deselecting leaves Conclusa as it was. The host list gets each id at most once.
	 */
	private void _selezionaRicorsivo(ContentValues row, Integer idSoggetto, boolean select,int datiAssenti, ArrayList<Integer> listaAttivitaInDatiUlteriori){

		if(!row.containsKey("ramo") && (row.getAsInteger("idSoggetto").equals(idSoggetto))){ //è attivitá controllo se soggetto è quello del padre
	    	
	    	ArrayList<String> listaSelezione = ((AttivitaDettaglioRappActivity)myContext).getListaSelezionati();		         
	    	String idAttivita = row.get("idAttivita")!=null?row.getAsString("idAttivita"):null;			          
			if( select){
				row.put("selezionato", "1");
				if(row.getAsInteger("datiUlterioriMancanti")>0){
					datiAssenti++;
				}else{
					row.put("Conclusa", "1");	
					row.put("EsitoAttivita", "1");
					listaAttivitaInDatiUlteriori.add(row.getAsInteger("idAttivita"));
				}
				if(idAttivita != null && !listaSelezione.contains(idAttivita)){
					listaSelezione.add(idAttivita);
				}   				
				
			}else{
				row.remove("selezionato");
				if(idAttivita != null){
					listaSelezione.remove(idAttivita);
				} 
			}		    		 
	    } 
	    // A nested ramo under the given subject is marked, then the whole list is scanned again
	    // with its own idSoggetto. The ramo links must form a tree, since a ramo that is its own
	    // ancestor would recurse without end.
	    if(row.containsKey("ramo")){        	
	    	if( row.get("idSoggettoPadre")!=null && (row.getAsInteger("idSoggettoPadre").equals(idSoggetto))){ //soggetto è un ramo?
	    		if( select){
					row.put("selezionato", "1");
					row.put("Conclusa", "1");
				}else{
					row.remove("selezionato");
				}
	    		for (int i = 0; i < myArrayListAttvita.size(); i++) {       
					_selezionaRicorsivo(myArrayListAttvita.get(i), row.getAsInteger("idSoggetto"), select, datiAssenti, listaAttivitaInDatiUlteriori);
	    		}
	    	}
       }
	 }	

	/**
	 * Like the selection cascade, but it sets Conclusa and Esito. Every matching activity id is
	 * collected for the database update, except an activity left open because its further data
	 * is missing. datiAssenti is passed by value, so counts made in a deeper call are not seen by
	 * its caller.
	 */
	private void _chiudiAttivitaRicorsivo(ContentValues row, Integer idSoggetto, boolean select,int datiAssenti, ArrayList<Integer> listaAttivitaNonChiuse){

        // Activity rows must carry idSoggetto and datiUlterioriMancanti, which are read as numbers
        // here.
        if(!row.containsKey("ramo") && (row.getAsInteger("idSoggetto").equals(idSoggetto))){ //è attivitá controllo se soggetto è quello del padre

            if( select){
                if(row.getAsInteger("datiUlterioriMancanti")>0){
                    datiAssenti++;
                }else{
                    row.put("Conclusa", "1");
                    row.put("EsitoAttivita", "1");
                }
            }else{
                row.put("Conclusa", "0");
                row.put("EsitoAttivita", "0");
            }
            // Unticking collects every match. Ticking collects only those with no missing further
            // data: with datiUlterioriMancanti 2 the row keeps its Conclusa and stays out of the
            // update.
            if(!select || row.getAsInteger("datiUlterioriMancanti")<=0)
                listaAttivitaNonChiuse.add(row.getAsInteger("idAttivita"));
        }
        // A matching nested ramo takes the same Conclusa and is used as the parent for a fresh
        // scan of the whole list.
        if(row.containsKey("ramo")){
            if( row.get("idSoggettoPadre")!=null && (row.getAsInteger("idSoggettoPadre").equals(idSoggetto))){ //soggetto è un ramo?
                if( select){
                    row.put("Conclusa", "1");
                }else{
                    row.put("Conclusa", "0");
                }
                for (int i = 0; i < myArrayListAttvita.size(); i++) {
                    _chiudiAttivitaRicorsivo(myArrayListAttvita.get(i), row.getAsInteger("idSoggetto"), select, datiAssenti, listaAttivitaNonChiuse);
                }
            }
        }
    }
	
	/**
	 * Counts this master's children with Conclusa=0 in the database. A count of 0 closes the
	 * master with the current time and "H"; anything else, or no result, reopens it with "A". The
	 * master is rewritten and flagged for sync on every call, even when nothing changed.
	 */
	private void _controllaChiusuraMaster(DatabaseHandler db){
        ContentValues figliiNonChiusi = db.getRecord("Select count(*) as aperte from Attivita where idAttivitaMaster="+idAttivita+" and Conclusa=0");
        ContentValues cv = new ContentValues();
        cv.put("daSincronizzare", 1);
        cv.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
        cv.put("idOperatore", Sessione.getidContatto());
        // A master with no children at all also counts 0 open and is closed.
        if ((figliiNonChiusi != null) && (figliiNonChiusi.getAsInteger("aperte") == 0)){
            cv.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
            cv.put("Conclusa","1");
            cv.put("statoAttivita", "H");
        } else {
            cv.put("dataEvasione", "null");
            cv.put("Conclusa","0");
            cv.put("statoAttivita", "A");
        }
        db.getReadableDatabase().update("Attivita", cv, " idAttivita="+idAttivita, null);

    }

	/**
	 * Views of a ramo row, stored as the row view's tag.
	 */
	private class ViewHolderRamo {
		TextView textViewRamo;
		TextView textViewSoggettoPadre;
		CheckBox checkBoxConclusa;
		TextView allegatiPresemti;
	}
	
	/**
	 * Views of an activity row, stored as the row view's tag.
	 */
	private class ViewHolderAttivita {
		TextView textViewAttivita;
		TextView textViewServizi;
		TextView textViewOre;
		CheckBox checkBoxConclusa;
		CheckBox checkBoxEsito;
		TextView textViewSoggetto;
		LinearLayout linearEsito;
		ImageView imageViewAllega;
		FrameLayout buttonAllega;
		FrameLayout buttonDatiUlteriori;
		TextView textViewAnnotazioni;
		ImageView imageViewDatiUlteriori;
		FrameLayout lineaselezionato;
		FrameLayout buttonPlay;
		ImageView imgPlay;
	}

    /**
     * Adds further-data records to an activity from a model. With records already present it
     * appends a new set at once. Otherwise it lets the user pick one of the company's models and
     * replaces everything.
     */
    public void _selezionaModelloDatoUlteriore(final ContentValues attivita,Context ctx){
        DatabaseHandler dbManager = new DatabaseHandler(ctx);
        ContentValues myResult = dbManager.getRecord("select idTestReport from datiUlterioriAttivita where idAttivita = "+attivita.getAsInteger("idAttivita")+" order by idTestReport desc limit 1");
        // A non-zero highest idTestReport means a set exists. The new set takes the next number: a
        // highest of 2 gives 3.
        if (myResult != null && myResult.get("idTestReport") != null && myResult.getAsInteger("idTestReport")!=0){

            int numeroTestReportSuccessivo = myResult.getAsInteger("idTestReport")+1;

            // The model is taken from the first existing record that joins to a model detail row.
            ContentValues datiModello = dbManager.getRecord("select ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori from DatiUlterioriAttivita  INNER JOIN ModelliDatiUlterioriDettaglio ON DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore  where idAttivita = "+attivita.getAsInteger("idAttivita")+" limit 1");
            ArrayList<ContentValues> listaDatiUlteriori = dbManager.eseguiQuery("select * from ModelliDatiUlterioriDettaglio where idModelloDatiUlteriori="+datiModello.getAsInteger("idModelloDatiUlteriori"), null);

            for(int i = 0 ; i < listaDatiUlteriori.size();i++){
                ContentValues modello = listaDatiUlteriori.get(i);
                ContentValues cv = new ContentValues();
                // Each insert asks getProssimoId again, so ids are taken one after another as rows
                // are written.
                cv.put("idDatoUlterioreAttivita",dbManager.getProssimoId(new DatiUlterioriAttivita()));
                cv.put("idAttivita",attivita.getAsInteger("idAttivita"));
                cv.put("idDatoUlteriore",modello.getAsInteger("idDatoUlteriore"));
                cv.put("etichetta",modello.getAsString("etichetta"));
                // The stored value is whatever Utility.getValorePerFGAS returns for this activity
                // and model row.
                cv.put("valore",Utility.getValorePerFGAS(dbManager,attivita.getAsInteger("idAttivita"),modello));
                cv.put("tipoDato",modello.getAsString("tipoDato"));
                cv.put("valoriSelect",modello.getAsString("valoriSelect"));
                cv.put("range",modello.getAsString("range"));
                cv.put("idUDM",modello.getAsString("idUDM"));
                cv.put("obbligatorio",modello.getAsInteger("obbligatorio"));
                cv.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                cv.put("idOperatore", Sessione.getidContatto());
                cv.put("idTestReport", numeroTestReportSuccessivo);

                dbManager.insert(new DatiUlterioriAttivita(),cv);
            }
            // The association record carries the same idTestReport as the set just inserted. This
            // path neither changes the row counters nor redraws the list.
            ContentValues cv1 = new ContentValues();
            cv1.put("idAssModelliDatiUlterioriAttivita", dbManager.getProssimoId(new AssModelliDatiUlterioriAttivita()));
            cv1.put("idAttivita",attivita.getAsInteger("idAttivita"));
            cv1.put("idModelloDatiUlteriori",datiModello.getAsInteger("idModelloDatiUlteriori"));
            cv1.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            cv1.put("idOperatore", Sessione.getidContatto());
            cv1.put("idTestReport", numeroTestReportSuccessivo);
            dbManager.insert(new AssModelliDatiUlterioriAttivita(),cv1);
            dbManager.close();
        }else {
            final ArrayList<ContentValues> tRep = dbManager.eseguiQuery("Select * from ModelliDatiUlteriori where idDitta = " + Sessione.getIdDitta(), null);
            // The connection is closed before the dialog, and the choice listener opens its own.
            dbManager.close();
            // With no model for the company, no dialog is shown and nothing changes.
            if(tRep.size()>0) {
                String[] items = new String[tRep.size()];
                for (int i = 0; i < tRep.size(); i++) {
                    items[i] = tRep.get(i).getAsString("nomeModello");
                }
                Utility.mostraSelezioneDialog(ctx.getResources().getString(R.string.seleziona_modello), items, ctx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues tRe = tRep.get(which);

                        DatabaseHandler dbManager = new DatabaseHandler(ctx);

                        ContentValues cv1 = new ContentValues();
                        cv1.put("idAttivita", attivita.getAsInteger("idAttivita"));
                        // Choosing a model first deletes all further data and associations of the
                        // activity, so the new set replaces the old one.
                        dbManager.delete(new DatiUlterioriAttivita().getNomeTabella(), cv1);

                        ContentValues cv2 = new ContentValues();
                        cv2.put("idAttivita", attivita.getAsInteger("idAttivita"));
                        dbManager.delete(new AssModelliDatiUlterioriAttivita().getNomeTabella(), cv2);

                        ArrayList<ContentValues> listaDatiUlteriori = dbManager.eseguiQuery("select * from ModelliDatiUlterioriDettaglio where idModelloDatiUlteriori=" + tRe.getAsInteger("idModelloDatiUlteriori"), null);

                        for (int i = 0; i < listaDatiUlteriori.size(); i++) {
                            ContentValues modello = listaDatiUlteriori.get(i);
                            ContentValues cv = new ContentValues();
                            cv.put("idDatoUlterioreAttivita", dbManager.getProssimoId(new DatiUlterioriAttivita()));
                            cv.put("idAttivita", attivita.getAsInteger("idAttivita"));
                            cv.put("idDatoUlteriore", modello.getAsInteger("idDatoUlteriore"));
                            cv.put("etichetta", modello.getAsString("etichetta"));
                            cv.put("valore", Utility.getValorePerFGAS(dbManager, attivita.getAsInteger("idAttivita"), modello));
                            cv.put("tipoDato", modello.getAsString("tipoDato"));
                            cv.put("valoriSelect", modello.getAsString("valoriSelect"));
                            cv.put("range", modello.getAsString("range"));
                            cv.put("idUDM", modello.getAsString("idUDM"));
                            cv.put("obbligatorio", modello.getAsInteger("obbligatorio"));
                            cv.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                            cv.put("idOperatore", Sessione.getidContatto());
                            cv.put("idTestReport", 1);
                            // After the deletes, the first insert finds nothing and keeps 1, and
                            // each later insert finds 1, so the whole set is numbered 1.
                            ContentValues cvNumeroTestReport = dbManager.getRecord("select idTestReport from DatiUlterioriAttivita where idAttivita = " + attivita.getAsInteger("idAttivita") + " order by idTestReport desc limit 1");
                            if (cvNumeroTestReport != null) {
                                cv.put("idTestReport", cvNumeroTestReport.getAsInteger("idTestReport"));
                            }
                            dbManager.insert(new DatiUlterioriAttivita(), cv);
                        }

                        // Both counters are set to the number of records inserted, which moves the
                        // row to the icon with long-click actions on the redraw below.
                        attivita.remove("datiUlterioriIns");
                        attivita.put("datiUlterioriIns", listaDatiUlteriori.size());
                        attivita.remove("datiUlteriori");
                        attivita.put("datiUlteriori", listaDatiUlteriori.size());

                        ContentValues cv = new ContentValues();
                        cv.put("idAssModelliDatiUlterioriAttivita", dbManager.getProssimoId(new AssModelliDatiUlterioriAttivita()));
                        cv.put("idAttivita", attivita.getAsInteger("idAttivita"));
                        cv.put("idModelloDatiUlteriori", tRe.getAsInteger("idModelloDatiUlteriori"));
                        cv.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                        cv.put("idOperatore", Sessione.getidContatto());
                        cv.put("idTestReport", 1);
                        dbManager.insert(new AssModelliDatiUlterioriAttivita(), cv);

                        dbManager.close();
                        BaseAdapterAttivitaDettaglioRapp.this.notifyDataSetChanged();

                    }
                });
            }
        }
    }
	
}
