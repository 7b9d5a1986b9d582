/*
 * Describes the AssMatricolaProdotto table, numbered and keyed by idAssMatricolaProdotto. Its
 * INTEGER columns hold ids of a product, of purchase, sale and return rows and documents, of a
 * report detail and of a production order, next to a TEXT matricola. The two overrides share one
 * filter, daSincronizzare = 1 and a negative idAssMatricolaProdotto. getRecordNuovi returns the
 * matching rows as JSON objects, and getQueryAggiornamentoCodiceUnivocoSessione builds the UPDATE
 * that writes a session id into them. A row with a negative id but daSincronizzare 0 is neither
 * returned nor stamped.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AssMatricolaProdotto extends AbstractTable {

    public static final String idAssMatricolaProdotto = "idAssMatricolaProdotto";
    public static final String idProdotto = "idProdotto";
    public static final String idRigaAcquisto = "idRigaAcquisto";
    public static final String idDocumentoLivello2Acquisto = "idDocumentoLivello2Acquisto";
    public static final String idRigaVendita = "idRigaVendita";
    public static final String idDocumentoLivello2Vendita = "idDocumentoLivello2Vendita";
    public static final String idRapportinoDettaglio = "idRapportinoDettaglio";
    public static final String idRigaReso = "idRigaReso";
    public static final String idDocumentoLivello2Reso = "idDocumentoLivello2Reso";
    public static final String idAssMatricolaProdottoRiferimento = "idAssMatricolaProdottoRiferimento";
    public static final String matricola = "matricola"; // TEXT
    public static final String inDisuso = "inDisuso"; // INTEGER
    public static final String idSoggetto = "idSoggetto";
    public static final String idAnagrafica = "idAnagrafica";
    public static final String idDitta = "idDitta";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento"; // DATE
    public static final String DataModifica = "DataModifica";
    /**
     * Both overrides compare this column with the integer 1. Any other value keeps a row out of
     * their results.
     */
    public static final String daSincronizzare = "daSincronizzare"; // INTEGER
    public static final String matricolaTemp = "matricolaTemp"; // TEXT
    public static final String idAssMatricolaProdottoPadre = "idAssMatricolaProdottoPadre"; // INTEGER
    public static final String idOrdiniProduzione = "idOrdiniProduzione"; // INTEGER


    public AssMatricolaProdotto() {
        super();
        setNomeTabella("AssMatricolaProdotto");
        // The same column is named as numerator here and is later registered as the only key.
        setCampoNumeratore(idAssMatricolaProdotto);
        aggiungiCampo(idAssMatricolaProdotto , "INTEGER");
        aggiungiCampo(idProdotto , "INTEGER");
        aggiungiCampo(idRigaAcquisto , "INTEGER");
        aggiungiCampo(idDocumentoLivello2Acquisto , "INTEGER");
        aggiungiCampo(idRigaVendita , "INTEGER");
        aggiungiCampo(idDocumentoLivello2Vendita , "INTEGER");
        aggiungiCampo(idRapportinoDettaglio , "INTEGER");
        aggiungiCampo(idRigaReso , "INTEGER");
        aggiungiCampo(idDocumentoLivello2Reso , "INTEGER");
        aggiungiCampo(idAssMatricolaProdottoRiferimento, "INTEGER");
        aggiungiCampo(matricola  , "TEXT");
        aggiungiCampo(inDisuso  , "INTEGER");
        aggiungiCampo(idSoggetto  , "INTEGER");
        aggiungiCampo(idAnagrafica  , "INTEGER");
        aggiungiCampo(idDitta  , "INTEGER");
        aggiungiCampo(idOperatore  , "INTEGER");
        aggiungiCampo(DataInserimento , "DATE");
        aggiungiCampo(DataModifica , DataModifica);
        aggiungiCampo(daSincronizzare , "INTEGER");
        aggiungiCampo(matricolaTemp , "TEXT");
        aggiungiCampo(idAssMatricolaProdottoPadre , "INTEGER");
        aggiungiCampo(idOrdiniProduzione, "INTEGER");
        aggiungiCampoChiave(idAssMatricolaProdotto);
    }

    @Override
    protected String getQueryAggiornamentoCodiceUnivocoSessione(String idSessioneUnivoca) {
        // With idSessioneUnivoca "S1", this yields: update 'AssMatricolaProdotto' set
        // idSessioneSincro = 'S1' where daSincronizzare=1 and idAssMatricolaProdotto < 0. The
        // filter text matches getRecordNuovi, so stamped rows and returned rows stay the same set.
        return "update '"+getNomeTabella()+"' set idSessioneSincro = '" + idSessioneUnivoca + "' where " + daSincronizzare + "=1 and " + idAssMatricolaProdotto + " < 0";
    }

    @Override
    public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException {
        // Both conditions must hold. A row with id -5 and daSincronizzare 1 is returned. A row
        // with id -5 and daSincronizzare 0 is not, and neither is a row with id 12 and
        // daSincronizzare 1.
        return Utility.toJSONArrayList(db.eseguiQuery("Select * from "+getNomeTabella()+" where " + daSincronizzare + "=1 and " + idAssMatricolaProdotto + " < 0",null));
    }
}
