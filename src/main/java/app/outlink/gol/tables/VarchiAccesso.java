/*
 * Declares the VarchiAccesso table and overrides two sync queries so they act only on rows whose
 * daSincronizzare is 1. The update query stamps a session id on those rows, and getRecordNuovi
 * returns the same flagged set, as long as no flag changes between the two calls.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VarchiAccesso extends AbstractTable 
{
	public static final String idVarco = "idVarco";
	public static final String nome = "nome";
	public static final String codice = "codice";
	public static final String GPS = "GPS";
	public static final String tipo = "tipo";
	public static final String raggio = "raggio";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String universale = "universale";
	public static final String daSincronizzare = "daSincronizzare";
	
	public VarchiAccesso()
	{
		super();
		setNomeTabella("VarchiAccesso");
		setCampoNumeratore(idVarco);
		aggiungiCampo(idVarco, "INTEGER");
		aggiungiCampo(nome, "TEXT");
		aggiungiCampo(codice, "TEXT");
		aggiungiCampo(GPS, "TEXT");
		aggiungiCampo(tipo, "TEXT");
		aggiungiCampo(raggio, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(universale, "INTEGER");
		aggiungiCampo(daSincronizzare, "INTEGER");
		
		aggiungiCampoChiave(idVarco);
	}
	
	/**
	 * Writes uuid into idSessioneSincro on every flagged row. That column is written as a literal
	 * here and is not one of the declared constants.
	 */
	@Override
	protected String getQueryAggiornamentoCodiceUnivocoSessione(String uuid) 
	{
		return "update '" + getNomeTabella() + "' set idSessioneSincro = '" + uuid + "' where " + daSincronizzare + "=1";
	}
	
	/**
	 * Passes null as the query arguments because the SQL has no placeholders. Utility converts the
	 * result into a list of JSONObject, one per flagged row.
	 */
	@Override
	public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException 
	{
		return Utility.toJSONArrayList(db.eseguiQuery("Select * from " + getNomeTabella() + " where " + daSincronizzare + "=1", null));
	}
}
