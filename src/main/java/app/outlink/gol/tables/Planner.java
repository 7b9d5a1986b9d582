/*
 * Defines the local Planner table as column names with SQL type names, and selects and tags the
 * rows that still await synchronisation. Each column name is a public constant whose value equals
 * its identifier, so callers can build queries and read JSON keys without writing string literals.
 * The constructor passes the table name, the numerator column, each declared column and the key
 * column to the AbstractTable setters. Both overrides filter on daSincronizzare=1, so the update
 * that stamps a session code touches the rows getRecordNuovi returns, as long as the flag does not
 * change between the two calls.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Planner extends AbstractTable {
	

	//Campi
	public final static String idPlanner="idPlanner";
	public final static String idAttivita="idAttivita";
	public final static String idTabella="idTabella";
	public final static String Tabella="Tabella";
	public final static String DataInizio="DataInizio";
	public final static String DataFine="DataFine";
	public final static String idGruppoPlanner="idGruppoPlanner";
	public final static String Nota="Nota";
	public final static String DataInserimento="DataInserimento";
	public final static String DataModifica="DataModifica";
	public final static String idOperatore="idOperatore";
	public final static String TempoTrasportoInizio="TempoTrasportoInizio";
	public final static String TempoTrasportoFine="TempoTrasportoFine";
	public final static String TempoTrasportoAutomatico="TempoTrasportoAutomatico";
	public final static String durata="durata";
	public final static String idSede="idSede";
	public final static String idAnagrafica="idAnagrafica";
	public final static String Caposquadra="Caposquadra";
	public final static String idMotivazione="idMotivazione";
	public final static String idPlannerPadre="idPlannerPadre";
	public final static String idDitta="idDitta";

	/**
	 * Flag column read by both overrides: only rows where it equals 1 are exported and stamped
	 * with a session code.
	 */
	public final static String daSincronizzare="daSincronizzare";
	public final static String parzialeMinutiPrevisto="parzialeMinutiPrevisto";

	public Planner() {
		
		setNomeTabella("Planner");
		
		setCampoNumeratore(idPlanner);
		
		// idPlanner is added as a column here and registered as the key only at the end of the
		// constructor, after all 23 columns.
		aggiungiCampo(idPlanner,"INTEGER");
		aggiungiCampo(idDitta,"INTEGER");
		aggiungiCampo(idAttivita,"INTEGER");
		aggiungiCampo(idTabella,"INTEGER");
		aggiungiCampo(Tabella,"TEXT");
		aggiungiCampo(DataInizio,"DATE");
		aggiungiCampo(DataFine,"DATE");
		aggiungiCampo(idGruppoPlanner,"INTEGER");
		aggiungiCampo(Nota,"TEXT");
		aggiungiCampo(DataInserimento,"DATE");
		aggiungiCampo(DataModifica,"DATE");
		aggiungiCampo(idOperatore,"INTEGER");
		// The three transport-time columns and durata are declared TEXT, not INTEGER or DATE, so
		// code that computes with them has to convert the stored value first.
		aggiungiCampo(TempoTrasportoInizio,"TEXT");
		aggiungiCampo(TempoTrasportoFine,"TEXT");
		aggiungiCampo(TempoTrasportoAutomatico,"TEXT");
		aggiungiCampo(parzialeMinutiPrevisto,"INTEGER");
		aggiungiCampo(daSincronizzare,"INTEGER");
		aggiungiCampo(durata, "TEXT");
		aggiungiCampo(idSede,"INTEGER");
		aggiungiCampo(idAnagrafica,"INTEGER");
		aggiungiCampo(Caposquadra,"INTEGER");
		aggiungiCampo(idMotivazione,"INTEGER");
		aggiungiCampo(idPlannerPadre,"INTEGER");
		aggiungiCampoChiave(idPlanner);
		
	}
	
	/**
	 * Builds a SELECT of all columns for rows whose daSincronizzare is 1, runs it through the
	 * handler with null as the second argument, and turns the result into a list of JSON objects
	 * whose keys are the column constants.
	 */
	@Override
	public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler dh) throws JSONException {
		String query ="Select * from "+getNomeTabella()+" where daSincronizzare=1";
		return Utility.toJSONArrayList(dh.eseguiQuery(query, null));
	}
	
	/**
	 * Only builds the statement; running it is left to the caller. For example, sessione "abc"
	 * gives: update 'Planner' set idSessioneSincro = 'abc' where daSincronizzare=1.
	 */
	@Override
	protected String getQueryAggiornamentoCodiceUnivocoSessione(String sessione) {
		
		return "update '"+getNomeTabella()+"' set idSessioneSincro = '"+sessione+"' where daSincronizzare=1";
		
	}

}
