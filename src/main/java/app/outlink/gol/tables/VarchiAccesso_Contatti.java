/*
 * Declares the VarchiAccesso_Contatti table, which pairs an idVarco with an idContatto. It uses
 * the same daSincronizzare filter as VarchiAccesso for stamping the session id and for reading new
 * rows.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VarchiAccesso_Contatti extends AbstractTable 
{
	public static final String idVarco = "idVarco";
	public static final String idContatto = "idContatto";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String daSincronizzare = "daSincronizzare";
	
	/**
	 * setCampoNumeratore is never called. Both ids are passed to aggiungiCampoChiave, so the key
	 * is the pair and not a single column.
	 */
	public VarchiAccesso_Contatti()
	{
		super();
		setNomeTabella("VarchiAccesso_Contatti");
		aggiungiCampo(idVarco, "INTEGER");
		aggiungiCampo(idContatto, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(daSincronizzare, "INTEGER");
		
		aggiungiCampoChiave(idVarco);
		aggiungiCampoChiave(idContatto);
	}
	
	/**
	 * Same SQL as in VarchiAccesso: only rows with daSincronizzare equal to 1 get idSessioneSincro
	 * set to uuid.
	 */
	@Override
	protected String getQueryAggiornamentoCodiceUnivocoSessione(String uuid) 
	{
		return "update '" + getNomeTabella() + "' set idSessioneSincro = '" + uuid + "' where " + daSincronizzare + "=1";
	}
	
	@Override
	public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException 
	{
		return Utility.toJSONArrayList(db.eseguiQuery("Select * from " + getNomeTabella() + " where " + daSincronizzare + "=1", null));
	}
}
