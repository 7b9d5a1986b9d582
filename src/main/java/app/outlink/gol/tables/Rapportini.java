/*
 * Describes the Rapportini table as named, typed columns, with idRapportino as both numerator and
 * key field, and adds two table-specific behaviours. Rows with a negative idRapportino and
 * daSincronizzare=1 form the pending set. getQueryAggiornamentoCodiceUnivocoSessione tags that set
 * with a session code, and getRecordNuovi reads it back as JSON after fixing idDeposito and giving
 * each row an idApp. eliminaRapportino removes one record along with its StartStop links,
 * RapportiniDettaglio rows and their dependent rows, matching ValoriInterventi rows and the PNG
 * file named after its id.
 */
package app.outlink.gol.tables;

import android.content.ContentValues;

import app.outlink.gol.FirmaActivity;
import app.outlink.gol.Utility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Rapportini extends AbstractTable {

	public static final String idRapportino = "idRapportino";

	public static final String idAnagrafica = "idAnagrafica";

	public static final String numero = "numero";

	public static final String anno = "anno";

	public static final String DataInserimento = "DataInserimento";

	public static final String DataModifica = "DataModifica";

	public static final String idOperatore = "idOperatore";

	public static final String NumeroRapportino = "NumeroRapportino";

	public static final String DataRapportino = "DataRapportino";

	public static final String idOperatoreRapportino = "idOperatoreRapportino";

	public static final String Note = "Note";
	
	public static final String idDitta = "idDitta";
	
	public static final String PressoCliente = "PressoCliente";
	
	public static final String MailInvio = "MailInvio";
	
	public static final String DataInvio = "DataInvio";
	
	public static final String Spesa ="Spesa";
	
	public static final String idSediOperative = "idSediOperative";
	
	public static final String EsitoIntervento = "EsitoIntervento";
	
	public static final String percorsoCompletoPDF = "percorsoCompletoPDF";
	
	public static final String idPartitario = "idPartitario";
	
	public static final String pagato = "pagato";
	
	/**
	 * A row with 1 here and a negative idRapportino is picked up by getRecordNuovi and tagged by
	 * getQueryAggiornamentoCodiceUnivocoSessione.
	 */
	public static final String daSincronizzare = "daSincronizzare";
	
	/**
	 * In getRecordNuovi a stored 0 is replaced by the string "null" in the returned record.
	 */
	public static final String idDeposito = "idDeposito";
	
	public static final String firmatarioCliente = "firmatarioCliente";
	
	public static final String firmatarioOperatore = "firmatarioOperatore";
	
	public static final String idVeicolo= "idVeicolo";
	
	public static final String idSedePartenza = "idSedePartenza";
	
	public static final String oraIngresso1 = "oraIngresso1";
	
	public static final String oraUscita1 ="oraUscita1";
	
	public static final String oraIngresso2 = "oraIngresso2";
	
	public static final String oraUscita2 ="oraUscita2";
	
	public static final String oraIngresso3 = "oraIngresso3";
	
	public static final String oraUscita3 ="oraUscita3";
	
	public static final String idAnagraficaDest = "idAnagraficaDest";
	
	public static final String idSedeDest = "idSedeDest";
	
	public static final String inviaMailCliente = "inviaMailCliente";
	
	public static final String mailRapportino = "mailRapportino";
	
	public static final String idAttivitaPartenza = "idAttivitaPartenza"; 
	
	public static final String nomeFirmaCliente = "nomeFirmaCliente";
	
	public static final String nomeFirmaOperatore = "nomeFirmaOperatore";
	
	public static final String distanza = "distanza";
	
	/**
	 * getRecordNuovi fills this in for pending rows that lack it, both in the returned record and
	 * in the table.
	 */
	public static final String idApp = "idApp";
	
	public static final String oreViaggio = "oreViaggio";
	
	public static final String oreViaggioTestata = "oreViaggioTestata";
	
	public static final String denominazioneDest = "denominazioneDest";
	
	public static final String sedeTestuale = "sedeTestuale";
	
	public static final String indirizzoDestTestuale = "indirizzoDestTestuale";
	
	public static final String localitaDestTestuale = "localitaDestTestuale";
	
	public static final String capDestTestuale = "capDestTestuale";
	
	public static final String provinciaDestTestuale = "provinciaDestTestuale";
	
	public static final String nazioneDestTestuale = "nazioneDestTestuale";
	
	public static final String sedeDestTestuale = "sedeDestTestuale";
	
	public static final String descrizione = "descrizione";
	
	public static final String inviaMailClientePec = "inviaMailClientePec";
	
	public static final String nonFatturare = "nonFatturare";
	
	public static final String idIntestazioniRapportino = "idIntestazioniRapportino";
	
	public static final String mailRapportinoCC = "mailRapportinoCC";
	
	public static final String tempAndataRitorno = "tempAndataRitorno";
	
	public static final String inserimentoAutomaticoRigheEseguito = "inserimentoAutomaticoRigheEseguito";
	
	public static final String listaTestReport = "listaTestReport";
	
	public static final String indirizzoDest = "indirizzoDest";
	
	public static final String idAttivitaRaggruppateSelezionate = "idAttivitaRaggruppateSelezionate";
	
	public Rapportini() {

		// Constants and column types are passed in the same order; idRapportino is set as
		// numerator here and as key field only after all columns.
		super();
		setNomeTabella("Rapportini");
		setCampoNumeratore("idRapportino");
		aggiungiCampo(idRapportino, "INTEGER");
		aggiungiCampo(idAnagrafica, "INTEGER");
		aggiungiCampo(numero, "INTEGER");
		aggiungiCampo(anno, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(NumeroRapportino, "TEXT");
		aggiungiCampo(DataRapportino, "DATE");
		aggiungiCampo(idOperatoreRapportino, "INTEGER");
		aggiungiCampo(Note, "TEXT");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(PressoCliente, "INTEGER");
		aggiungiCampo(MailInvio, "TEXT");
		aggiungiCampo(DataInvio, "TEXT");
		aggiungiCampo(Spesa, "INTEGER");
		aggiungiCampo(idSediOperative, "INTEGER");
		aggiungiCampo(EsitoIntervento, "INTEGER");
		aggiungiCampo(percorsoCompletoPDF,"TEXT");
		aggiungiCampo(idPartitario,"INTEGER");
		aggiungiCampo(pagato,"INTEGER");
		aggiungiCampo(daSincronizzare,"INTEGER");
		aggiungiCampo(idDeposito,"INTEGER");
		aggiungiCampo(firmatarioCliente,"TEXT");
		aggiungiCampo(firmatarioOperatore,"TEXT");
		aggiungiCampo(idVeicolo,"INTEGER");
		aggiungiCampo(idSedePartenza,"INTEGER");
		aggiungiCampo(oraIngresso1,"TEXT");
		aggiungiCampo(oraUscita1,"TEXT");
		aggiungiCampo(oraIngresso2,"TEXT");
		aggiungiCampo(oraUscita2,"TEXT");
		aggiungiCampo(oraIngresso3,"TEXT");
		aggiungiCampo(oraUscita3,"TEXT");
		aggiungiCampo(idAnagraficaDest,"INTEGER");
		aggiungiCampo(idSedeDest,"INTEGER");
		aggiungiCampo(inviaMailCliente, "INTEGER");
		aggiungiCampo(mailRapportino, "TEXT");
		aggiungiCampo(idAttivitaPartenza, "INTEGER");
		aggiungiCampo(nomeFirmaCliente,"TEXT");
		aggiungiCampo(nomeFirmaOperatore,"TEXT");
		aggiungiCampo(distanza,"NUMERIC");
		aggiungiCampo(idApp,"TEXT");
		aggiungiCampo(oreViaggio, "NUMERIC");
		aggiungiCampo(oreViaggioTestata, "NUMERIC");
		aggiungiCampo(denominazioneDest, "TEXT");
		aggiungiCampo(sedeTestuale,"INTEGER");
		aggiungiCampo(indirizzoDestTestuale,"TEXT");
		aggiungiCampo(localitaDestTestuale,"TEXT");
		aggiungiCampo(capDestTestuale,"TEXT");
		aggiungiCampo(provinciaDestTestuale,"TEXT");
		aggiungiCampo(nazioneDestTestuale,"TEXT");
		aggiungiCampo(sedeDestTestuale,"TEXT");
		aggiungiCampo(descrizione,"TEXT");
		aggiungiCampo(inviaMailClientePec,"INTEGER");
		aggiungiCampo(nonFatturare,"INTEGER");
		aggiungiCampo(idIntestazioniRapportino,"INTEGER");
		aggiungiCampo(mailRapportinoCC,"TEXT");
		aggiungiCampo(tempAndataRitorno,"INTEGER");
		aggiungiCampo(inserimentoAutomaticoRigheEseguito,"INTEGER");
		aggiungiCampo(listaTestReport,"TEXT");
		aggiungiCampo(indirizzoDest,"TEXT");
		aggiungiCampo(idAttivitaRaggruppateSelezionate,"TEXT");

		
		
		aggiungiCampoChiave(idRapportino);

	}
	
	/**
	 * Tags the same rows that getRecordNuovi selects, so the tagged set and the returned set
	 * match. Those rows have a negative numerator field and daSincronizzare=1. The code is written
	 * between single quotes exactly as given.
	 */
	@Override
	protected String getQueryAggiornamentoCodiceUnivocoSessione(String codiceUnivocoSessione)
    {
        return "update '"+ getNomeTabella() + "' set " +
                "idSessioneSincro = '"+ codiceUnivocoSessione +"' " +
                "where " + getCampoNumeratore() + "<0 and daSincronizzare=1";
    }
	
	/**
	 * Each pending row is adjusted before the list goes through Utility.toJSONArrayList, and no
	 * pending rows gives an empty list. Each adjustment has its own try block, so a failure skips
	 * only that adjustment and the row is still returned.
	 */
	@Override
	public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException {

		ArrayList<ContentValues> valuesRecordNuovi = db.eseguiQuery(
				"Select * from " + this.getNomeTabella() + " where " + this.getCampoNumeratore() + "<0  and " + Rapportini.daSincronizzare +"=1", null);

		for (int i = 0; i < valuesRecordNuovi.size(); i++) {

			//idDeposito a 0 viene inviato come "null"
			try {
				// getAsInteger gives null when idDeposito is missing or not numeric, and unboxing
				// it throws; the catch leaves such a row unchanged. Example: idDeposito 0 becomes
				// the text "null", while 5 stays 5.
				if (valuesRecordNuovi.get(i).getAsInteger(idDeposito) == 0) {
					valuesRecordNuovi.get(i).remove(Rapportini.idDeposito);
					valuesRecordNuovi.get(i).put(Rapportini.idDeposito, "null");
				}
			} catch (Exception ex) {
			}
			
			//assegna e salva un idApp ai record che non lo hanno
			try {
				if (valuesRecordNuovi.get(i).get(idApp) == null) {
					valuesRecordNuovi.get(i).remove(idApp);
					
					// Passes the loop index i, so each row handled in one call gets a different
					// argument.
					String idApp = Utility.getIdApp(db.getContext(), i);
					// Writing the id back means the next call finds idApp set and returns the same
					// value instead of making a new one.
					db.getReadableDatabase().execSQL("Update Rapportini set idApp='"+ idApp+"' where " + idRapportino +"="
				 			+ valuesRecordNuovi.get(i).getAsInteger(Rapportini.idRapportino));
					
					valuesRecordNuovi.get(i).put(Rapportini.idApp, idApp);
				}
			} catch (Exception ex) {
			}

		}

		return Utility.toJSONArrayList(valuesRecordNuovi);

	}
	
	/**
	 * Exceptions from the negative-id StartStop update and the file removal are swallowed. The
	 * other queries are not guarded.
	 */
	public void eliminaRapportino(DatabaseHandler db, int idRapportino) {
		
		//gli StartStop duplicati vengono eliminati, gli altri solo scollegati dal rapportino
		ArrayList<ContentValues> startStopDuplicati = new ArrayList<>();
		ArrayList<ContentValues> startStopAssociati = db.eseguiQuery("select * from StartStop where idRapportino = " + idRapportino);
		for(int i = 0; i < startStopAssociati.size(); i++) {
			
			// A row counts as a duplicate only when duplicato is a non-empty string equal to 1.
			// The null and length checks come first so a missing value is never unboxed. Example:
			// duplicato "1" is deleted, but null or 0 only loses its link.
			if(startStopAssociati.get(i).getAsString("duplicato") != null && startStopAssociati.get(i).getAsString("duplicato").length() > 0 && startStopAssociati.get(i).getAsInteger("duplicato") == 1) {
				startStopDuplicati.add(startStopAssociati.get(i));
			} else {
				// Non-duplicate StartStop rows survive with idRapportino cleared, so nothing still
				// points at the deleted record.
				db.eseguiQuery("update StartStop set idRapportino = null where idStartStop = " + startStopAssociati.get(i).getAsInteger("idStartStop"));
			}
		}
		
		if(startStopDuplicati.size() > 0){
			
			for(int i = 0; i < startStopDuplicati.size(); i++) {
				
				db.eseguiQuery("delete from StartStop where idStartStop = " + startStopDuplicati.get(i).getAsInteger("idStartStop"));
			}
		}
		
		ContentValues values = new ContentValues();
		// This single idRapportino pair is the criterion passed to db.delete for
		// RapportiniDettaglio, Rapportini and ValoriInterventi below.
		values.put(Rapportini.idRapportino, idRapportino);
		
		try{
			// Applies only to negative ids and clears any StartStop link still left for them.
			if(idRapportino < 0){
				db.eseguiQuery("UPDATE StartStop SET idRapportino = NULL WHERE idRapportino = " + idRapportino, null);
			}
		}catch(Exception e){
			
		}
		
		
	    ArrayList<ContentValues> righeDettaglio = new ArrayList<>();
	     
	     // Dependent rows are found through the detail ids, so this must run before the
	     // RapportiniDettaglio rows are deleted below; afterwards those ids could not be looked
	     // up.
	     righeDettaglio.addAll(db.eseguiQuery("select idRapportinoDettaglio from RapportiniDettaglio where idRapportino = " + idRapportino, null));
	     if(righeDettaglio.size() > 0){

		     for(int i = 0; i < righeDettaglio.size(); i++) {
		    
		         // For each detail line, its FileRimborsiRapportini, AssRigaRappDeposito and
		         // NoteClienti rows are removed.
		         db.eseguiQuery("delete from FileRimborsiRapportini where idRapportinoDettaglio = " + righeDettaglio.get(i).getAsInteger("idRapportinoDettaglio"), null);
		         
		         db.eseguiQuery("DELETE FROM AssRigaRappDeposito WHERE idRapportinoDettaglio = "+ righeDettaglio.get(i).getAsInteger("idRapportinoDettaglio"));
	             
	             db.eseguiQuery("DELETE FROM NoteClienti WHERE idRapportinoDettaglio = "+righeDettaglio.get(i).getAsInteger("idRapportinoDettaglio"));
	     
		    }
       }

	    db.delete(new RapportiniDettaglio().getNomeTabella(), values);
		
		db.delete(new Rapportini().getNomeTabella(), values);
		
		db.delete(new ValoriInterventi().getNomeTabella(), values);
		
		try{
		// The image is named after the id, so id -12 gives "-12.png" under
		// FirmaActivity.PERCORSO_FIRME. File.delete returns false without throwing when the file
		// is absent.
		File file = new File(FirmaActivity.PERCORSO_FIRME+File.separator+idRapportino+".png");
		
		file.delete();
	    }catch(Exception e){
	    	
	    }
	}

}
