/*
 * Describes the AssDittaAnagrafica table. The constructor registers nine columns with their type
 * strings and a key made of three columns. The two overrides select rows whose idAnagrafica is
 * negative: getRecordNuovi reads those rows as JSON objects, and
 * getQueryAggiornamentoCodiceUnivocoSessione builds the UPDATE that writes a session id into the
 * same rows. Because both use the same filter, the rows stamped are the rows returned.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AssDittaAnagrafica extends AbstractTable {

    public static final String idAnagrafica = "idAnagrafica";
    public static final String idDitta = "idDitta";
    public static final String tipo = "tipo";
    public static final String idMetodoPagamento = "idMetodoPagamento";
    public static final String idNsBanca = "idNsBanca";
    public static final String idListino = "idListino";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento"; // DATE
    public static final String DataModifica = "DataModifica"; // DATE

    public AssDittaAnagrafica() {
        super();
        setNomeTabella("AssDittaAnagrafica");
        aggiungiCampo(idDitta, "INTEGER");
        aggiungiCampo(idAnagrafica, "INTEGER");
        aggiungiCampo(tipo, "TEXT");
        aggiungiCampo(idMetodoPagamento, "INTEGER");
        aggiungiCampo(idNsBanca, "INTEGER");
        aggiungiCampo(idListino, "INTEGER");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        // The key is idDitta, idAnagrafica and tipo together. There is no setCampoNumeratore call,
        // so no column is named as numerator.
        aggiungiCampoChiave(idDitta);
        aggiungiCampoChiave(idAnagrafica);
        aggiungiCampoChiave(tipo);
    }

    @Override
    protected String getQueryAggiornamentoCodiceUnivocoSessione(String idSessioneUnivoca) {
        // With idSessioneUnivoca "S1", this yields: update 'AssDittaAnagrafica' set
        // idSessioneSincro = 'S1' where idAnagrafica<0.
        return "update '"+getNomeTabella()+"' set idSessioneSincro = '" + idSessioneUnivoca + "' where " + idAnagrafica + "<0";
    }

    @Override
    public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException {
        // Passes null as the second argument of eseguiQuery, and Utility.toJSONArrayList turns the
        // result into the returned list. A JSONException raised during conversion propagates to
        // the caller.
        return Utility.toJSONArrayList(db.eseguiQuery("Select * from "+getNomeTabella()+" where "+idAnagrafica+"<0 ",null));
    }
}
