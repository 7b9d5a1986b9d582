package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Planner;
import java.util.ArrayList;
import java.util.Calendar;

public class NuovaAttivitaActivity extends GOLActivity
{

	private TextView 	spinnerOperatore;
	private EditText 	ediTextOre, editTextMinuti; 
	private GOLCalendario data;
	private Calendar datiPlanner;
	private TextView	textMinutiOrarioInizio, textOraOrarioInizio;
	private TextView 	spinnerDettaglioCommessa, spinnerTipoCommessa, textOrarioStraordinario;
	private TextView    spinnerCDC;
	private int 		idOperatoreSelezionato, idAttivita;
	private int 		idOrdinePreventivo = 0;
	private int 		idSedeCliente 		= 0;
	private int 		idCliente;
	private ArrayList<ContentValues> arrayListCommesse 			= new ArrayList<>();
	private ArrayList<ContentValues> arrayListDettagliCommesse 	= new ArrayList<>();
	private ArrayList<ContentValues> arrayListOperatoriSpinner	= new ArrayList<>();
	private int idSedeSelezionata = 0;
	private int idCommessaSelezionata 			= 0;
	private int idCommessaDettaglioSelezionata 	= 0;
	private int idCentroDiCostoSelezionato 		= 0;
	private int idTipoCommessaSelezionato = 	2;
	private boolean lavorativo 					= false;
	private boolean generaOrdPrevDett			= false;

	//*************************************
    //INIZIO SELEZIONE DETTAGLIO COMMESSA
    //*************************************
	public void selezionaCommessaDett (View v)
	{
		// Guards run in order: client first, then order, then the list of orders.
		if(this.idCliente==0)
		{
			Toast.makeText(this, this.getString(R.string.seleziona_cliente), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.idCommessaSelezionata==0)
		{
			Toast.makeText(this, R.string.seleziona_ordine, Toast.LENGTH_LONG).show();
			return;
		}
		if (this.arrayListCommesse.size()==0)
		{
			Toast.makeText(this, this.getString(R.string.nessun_dettaglio_ordine), Toast.LENGTH_LONG).show();
			return;
		}
		else
		{
			// The detail dialog is shown only when generaOrdPrevDett is false.
			if(!this.generaOrdPrevDett)
			{
				final String[] commesseDett = new String[this.arrayListDettagliCommesse.size()];

					for (int i=0; i< this.arrayListDettagliCommesse.size(); i++) 
					{
						commesseDett[i] = Utility.getTestoDettaglioOrdine(this.arrayListDettagliCommesse.get(i),this);
						
					}
	
				DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						idCommessaDettaglioSelezionata = arrayListDettagliCommesse.get(which).getAsInteger("idOrdinePreventivoDettaglio");
						spinnerDettaglioCommessa.setText(commesseDett[which]);
						//SE ATTIVO titoloSuAttivita APPLICA IL DETTAGLIO SUL TITOLO DELL'ATTIVITA
						if(arrayListDettagliCommesse.get(which).get("titoloSuAttivita")!=null && arrayListDettagliCommesse.get(which).getAsBoolean("titoloSuAttivita"))
						{
							applicaDettaglioDescrizione(commesseDett[which]);
						}
						//VISUALIZZA DI DEFAULT CDC DA DETTAGLIO ORDINE SOLO IN NUOVA ATTIVITA
						if(idAttivita==0 && arrayListDettagliCommesse.get(which).get("idCentroDiCosto")!=null && ! arrayListDettagliCommesse.get(which).getAsString("idCentroDiCosto").equals(""))
						{
							ContentValues tmp = new DatabaseHandler(getApplicationContext()).getRecord("SELECT * from CentriDiCosto where idCentroDiCosto = "+arrayListDettagliCommesse.get(which).getAsString("idCentroDiCosto"));
							// The cost centre is applied only if its record exists and has a
							// non-empty CodiceCDC. Otherwise the current selection is kept.
							if(tmp!=null && tmp.get("CodiceCDC")!=null && !tmp.getAsString("CodiceCDC").equals(""))
							{
								idCentroDiCostoSelezionato	=arrayListDettagliCommesse.get(which).getAsInteger("idCentroDiCosto");
								spinnerCDC.setText(tmp.getAsString("Nome"));
							}
						}
						//SE è UNA MODIFICA IL CENTRO DI COSTO NON DEVO FARE NULLA
						else if(idAttivita==0)
						{
							idCentroDiCostoSelezionato	=0;
							spinnerCDC.setText("");
						}
					}

					
				};

			Utility.mostraSelezioneDialog(getString(R.string.commessa), commesseDett, this, okListener);
			}
		}
	}
	//*************************************
    //FINE SELEZIONE DETTAGLIO COMMESSA
    //*************************************

	
	//*************************************
    //INIZIO SELEZIONE OPERATORE
    //*************************************
	public void selezionaOperatore(View v)
	{
		// One extra slot: position 0 is a blank entry that clears the selection, so operator k
		// sits at position k+1.
		String[] operatori = new String[this.arrayListOperatoriSpinner.size() + 1];
		operatori[0] = "";
		int i = 0;
		for (ContentValues tmp : this.arrayListOperatoriSpinner) 
		{
			operatori[++i] = tmp.getAsString("Cognome")+" "+tmp.getAsString("Nome");
		}
		
		
		DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if(which==0)
				{
					idOperatoreSelezionato = 0;
					spinnerOperatore.setText("");
					return;
				}
				// which-1 undoes the blank first entry to index arrayListOperatoriSpinner.
				idOperatoreSelezionato = arrayListOperatoriSpinner.get(which-1).getAsInteger("idContatto");
				spinnerOperatore.setText(operatori[which]);
			}
		};
		
		Utility.mostraSelezioneDialog(this.getString(R.string.Operatore), operatori, this, okListener);
	}
	//*************************************
    //FINE SELEZIONE OPERATORE
    //*************************************
	
	//*************************************
    //INIZIO SELEZIONE TIPO COMMESSA
    //*************************************
	public void selezionaTipoCommessa(View v)
	{
		final String[] tipologieCommessa = new String[3];
		tipologieCommessa[0] = this.getString(R.string.consuntivo);
		tipologieCommessa[1] = this.getString(R.string.consuntivo_fine_lavoro);
		tipologieCommessa[2] = this.getString(R.string.preventivo);
		
		DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
		{

			public void onClick(DialogInterface dialog, int which) 
			{
				// The dialog position maps to a different type id: 0 gives 2, 1 gives 3 and 2
				// gives 1. The field's default of 2 matches the first entry.
				if(which==0)
				{
					spinnerTipoCommessa.setText(getString(R.string.cons));
					idTipoCommessaSelezionato = 2;
				}
				if(which==1)
				{
					spinnerTipoCommessa.setText(R.string.cons_fl);
					idTipoCommessaSelezionato = 3;
				}
				if(which==2)
				{
					spinnerTipoCommessa.setText(R.string.prev);
					idTipoCommessaSelezionato = 1;
				}
					
				
			}
		};
		
		Utility.mostraSelezioneDialog(this.getString(R.string.tipologia), tipologieCommessa, this, okListener, true);
	}
	//*************************************
    //FINE SELEZIONE TIPO COMMESSA
   //*************************************
	
	//*************************************
    //INIZIO SELEZIONE ORA ORARIO INIZIO
    //*************************************
	public void selezionaOraOrarioInizio(View v)
	{			
		// Hours run 0 to 23, and the index equals the hour.
		String[] orariValidi = new String[24];
		orariValidi[0] = "0";
		for(int i=1; i<24; i++)
		{
			orariValidi[i] = ""+i;
		}
				
		DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				textOraOrarioInizio.setText(orariValidi[which]);
				checkStraordinario();
			}
		};

		Utility.mostraSelezioneDialog(this.getString(R.string.seleziona_ora_inizio_att), orariValidi, this, okListener);
	}
	//*************************************
    //FINE SELEZIONE ORA ORARIO INIZIO
   //*************************************
	
	//*************************************
    //INIZIO SELEZIONE MINUTI INIZIO
    //*************************************
	public void selezionaMinutiOrarioInizio(View v)
	{
		// Minutes can be chosen only once an hour has been set.
		if(!this.textOraOrarioInizio.getText().toString().equals(""))
		{
			final String[] item;
			
			item = new String[4];
			item[0] = "00";
			item[1] = "15";
			item[2] = "30";
			item[3] = "45";
			
			DialogInterface.OnClickListener okListener =new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					textMinutiOrarioInizio.setText(item[which]);
					checkStraordinario();
				}
			};
			
			Utility.mostraSelezioneDialog(this.getString(R.string.seleziona_minuti_inizio_att), item, this, okListener);
			
			
			checkStraordinario();
		}
		else
		{
			Toast.makeText(this, R.string.avviso_selezione_ora, Toast.LENGTH_LONG).show();
		}
	}
	
	//*************************************
    //FINE SELEZIONE MINUTI INIZIO
    //*************************************
	
	//*************************************
    //INIZIO CHECK SE  STRAORDINARIO
    //*************************************
	public void checkStraordinario ()
	{
		// Both the minutes and hour texts must already hold integers, otherwise parseInt throws.
		int minuti 	= Integer.parseInt(textMinutiOrarioInizio.getText().toString());
		int ora 	= Integer.parseInt(textOraOrarioInizio.getText().toString());
		int giorno 	= data.getGiorno();
		int mese	= data.getMese();
		int anno	= data.getAnno();
		// Works on a clone so datiPlanner itself is not changed by the sets below.
		Calendar attivitaDa = (Calendar) datiPlanner.clone();
		attivitaDa.set(Calendar.YEAR, anno);
		// The value goes into Calendar.MONTH unchanged, and Calendar.MONTH counts January as 0.
		attivitaDa.set(Calendar.MONTH, mese);
		attivitaDa.set(Calendar.DAY_OF_MONTH, giorno);
		attivitaDa.set(Calendar.HOUR_OF_DAY, ora);
		attivitaDa.set(Calendar.MINUTE, minuti);
		boolean result = Utility.isLavorativo(attivitaDa,this);
		if(result)
		{
			textOrarioStraordinario.setVisibility(View.GONE);
			lavorativo = true;
		}
		else
		{
			textOrarioStraordinario.setVisibility(View.VISIBLE);
			lavorativo = false;
		}
	}
	
	//*************************************
    //FINE CHECK SE  STRAORDINARIO
    //*************************************
	
	//*************************************
    //INIZIO SALVA SU PLANNER
    //*************************************
	private void salvaSuPlanner()
	{
		DatabaseHandler db = new DatabaseHandler(this);
		
		
		// Sorted ascending, the first row is the smallest existing negative id above -99000; temp
		// takes that value, or stays 0 when there is none.
		String query = "SELECT idAttivita FROM Attivita where idAttivita > -99000 and idAttivita < 0 order by idAttivita asc";
		ContentValues record = db.getRecord(query);
		int temp = 0;
		if(record!=null)
		{
			temp = record.getAsInteger("idAttivita");
		}
		
		
		// Only the date, hour and minute are set, so seconds and milliseconds stay those of the
		// current moment.
		Calendar dataInizio = Calendar.getInstance();
		dataInizio.set(Calendar.YEAR, this.data.getAnno());
		dataInizio.set(Calendar.MONTH, this.data.getMese());
		dataInizio.set(Calendar.DAY_OF_MONTH, data.getGiorno());
        int ora = Integer.parseInt(this.textOraOrarioInizio.getText().toString());
        int minuti = Integer.parseInt(this.textMinutiOrarioInizio.getText().toString());
        dataInizio.set(Calendar.HOUR_OF_DAY, ora);
        dataInizio.set(Calendar.MINUTE, minuti);
        
        Calendar dataFine = (Calendar) dataInizio.clone();
        // The end is always one hour after the start; the typed duration is stored separately in
        // durata.
        dataFine.add(Calendar.HOUR_OF_DAY, 1);
		
		
		ContentValues values = new ContentValues();
		values.put("idDitta", Sessione.getIdDitta());
		// Uses the id picked by the query above, which is 0 when no negative id exists.
		values.put("idAttivita", temp);
		values.put("idTabella", Sessione.getidContatto());
		values.put("Tabella", "C");
		values.put("DataInizio", Utility.dataOraToNumber(dataInizio));
		values.put("DataFine", Utility.dataOraToNumber(dataFine));
		values.put("Nota", "");
		values.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
		values.put("idOperatore", this.idOperatoreSelezionato);
		// Marks the new row as pending synchronisation.
		values.put("daSincronizzare", 1);

		
		String tmpOre = this.ediTextOre.getText().toString();
        String tmpMinuti = this.editTextMinuti.getText().toString();
        // durata is in milliseconds, e.g. 2 h 30 min gives 2*3600000 + 30*60000 = 9000000.
        // Long.parseLong throws NumberFormatException if either field is empty or not a number.
        long durata = Long.parseLong(tmpOre) * 3600 * 1000;
        durata += Long.parseLong(tmpMinuti) * 60 * 1000;
        
        values.put("durata", Long.toString(durata));
        values.put("idSede", this.idSedeSelezionata);
        values.put("idAnagrafica", this.idCliente);
		db.insert(new Planner(), values);
		db.close();
	}
	//*************************************
    //FINE SALVA SU PLANNER
    //*************************************

	public void contrattoDaModello (View v)
	{
		// A connection is checked before the client, so offline the client warning never appears.
		if(Utility.isOnline(this))
		{
			if(this.idCliente > 0)
			{
				DatabaseHandler db = new DatabaseHandler(this);
				String query = "select count(*) as counter from OrdiniPreventivi where idDitta="+Sessione.getIdDitta()+" and modello = 1"; 
				ContentValues rawResult = db.getRecord(query);
				if(rawResult!=null && rawResult.getAsInteger("counter")>0)
				{
					// The array is sized from the count query, so it relies on the list query
					// below returning the same rows.
					final String[] modelli = new String[rawResult.getAsInteger("counter")];
					final ArrayList<ContentValues> arrayListModelli = new ArrayList<>();
					arrayListModelli.addAll(db.eseguiQuery("select * from OrdiniPreventivi where idDitta=" + Sessione.getIdDitta() + " and modello = 1 order by nomeModello", null));
					for (int i=0;i<arrayListModelli.size();i++)
					{
						modelli[i] = arrayListModelli.get(i).getAsString("nomeModello");
					}
					db.close();
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							idOrdinePreventivo = arrayListModelli.get(which).getAsInteger("idOrdinePreventivo");
							idSedeCliente = arrayListModelli.get(which).getAsInteger("idSedeCliente");
							callAsyncDuplicaModello();
						}

					};
					Utility.mostraSelezioneDialog(this.getResources().getString(R.string.seleziona_modello), modelli, this, okListener);
				}
				// This runs whether or not a model dialog was shown, and before the user picks
				// from it.
				this.popolaCommesse();	
			}
			else
			{
				Toast.makeText(this, this.getResources().getString(R.string.selezionare_cliente), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getResources().getString(R.string.avviso_offline), Toast.LENGTH_LONG).show();
		}
	}
	

	
}
