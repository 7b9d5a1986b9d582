/*
 * Describes the NoteClienti table: its name, the idNota counter column, twenty-one typed columns
 * and idNota as the only key column. It also overrides getRecordNuovi, which first deletes notes
 * whose type is missing and then runs one query for new notes, so a deleted note can never be
 * returned.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteClienti extends AbstractTable {
	public static final String idNota = "idNota";
	public static final String idTipoNota = "idTipoNota";
	public static final String idAnagrafica = "idAnagrafica";
	public static final String idDitta = "idDitta";
	public static final String nota = "nota";
	public static final String dataNota = "dataNota";
	public static final String idOperatoreNota = "idOperatoreNota";
	public static final String inRilievo = "inRilievo";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore = "idOperatore";
	public static final String daSincronizzare = "daSincronizzare";
	public static final String daCancellare = "daCancellare";
	public static final String ricordameloNelleProssimeAttivita = "ricordameloNelleProssimeAttivita";
	public static final String idOrdinePreventivo = "idOrdinePreventivo";
	public static final String idAttivita = "idAttivita";
	public static final String idSoggetto = "idSoggetto";
	public static final String daRapportino = "daRapportino";
	public static final String idSede = "idSede";
	public static final String idRapportinoDettaglio = "idRapportinoDettaglio";
	public static final String idSoggettoRicambi = "idSoggettoRicambi";
	
	
	
	public NoteClienti() {

		setNomeTabella("NoteClienti");
		// getRecordNuovi reads this column back through getCampoNumeratore and treats a value
		// below zero as a new note.
		setCampoNumeratore(idNota);
		aggiungiCampo(idNota, "INTEGER");
		aggiungiCampo(idTipoNota, "INTEGER");
		aggiungiCampo(idAnagrafica, "INTEGER");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(nota, "TEXT");
		aggiungiCampo(dataNota, "DATE");
		aggiungiCampo(idOperatoreNota, "INTEGER");
		aggiungiCampo(inRilievo, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(daSincronizzare, "INTEGER");
		aggiungiCampo(daCancellare, "INTEGER");
		aggiungiCampo(ricordameloNelleProssimeAttivita, "INTEGER");
		aggiungiCampo(idOrdinePreventivo, "INTEGER");
		aggiungiCampo(idAttivita, "INTEGER");
		aggiungiCampo(idSoggetto, "INTEGER");
		aggiungiCampo(daRapportino, "INTEGER");
		aggiungiCampo(idSede, "INTEGER");
		aggiungiCampo(idRapportinoDettaglio, "INTEGER");
		aggiungiCampo(idSoggettoRicambi, "INTEGER");
		aggiungiCampoChiave(idNota);
	}

	
	
	

	
	
	/**
	 * Under SQL NULL rules, a note with a null idTipoNota survives the delete. If any
	 * TipologiaNote row has a null idTipoNota, the NOT IN test is never true and nothing is
	 * deleted.
	 */
	@Override
	public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException {
		
		// drops notes whose type no longer exists, then returns the new notes (negative id)
		// that are not linked to a report or belong to a report still to be synchronized
		db.getReadableDatabase().execSQL("delete from NoteClienti where "+idTipoNota+" not in (select "+idTipoNota+" from TipologiaNote)");
		// A LEFT JOIN keeps notes that have no detail row, and a dangling idRapportinoDettaglio or
		// idRapportino also leaves Rapportini.idRapportino null, so such notes pass. Example: id
		// -4 on a report with daSincronizzare 0 is dropped, id -4 with no detail row is kept, and
		// id 7 is dropped whatever its report.
		return Utility.toJSONArrayList(db.eseguiQuery("Select NoteClienti.* from " + getNomeTabella()+" " +
				" LEFT JOIN RapportiniDettaglio ON RapportiniDettaglio.idRapportinoDettaglio = Noteclienti.idRapportinoDettaglio "
				+ " LEFT JOIN Rapportini ON RapportiniDettaglio.idRapportino = Rapportini.idRapportino"
				+ " where " + getCampoNumeratore() + "<0  and (Rapportini.daSincronizzare =1 or Rapportini.idRapportino is null)", null));
	}
}
