/*
 * Describes a table of file records with two INTEGER link columns and a daSincronizzare flag, and
 * adds one query over it. The constructor registers the table name and idFile as numerator. It
 * then adds fourteen typed columns and registers idFile as the key last.
 * getAllegatiRichiestaDaSincronizzare reads the rows whose flag is 1 through the caller's
 * DatabaseHandler and returns them as JSON objects.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FileListaMateriale extends AbstractTable {


    public static final String idFile = "idFile";
    public static final String nomeFile = "nomeFile";
    public static final String DataInserimento = "DataInserimento";
    public static final String idOperatore = "idOperatore";
    public static final String DataModifica = "DataModifica";
    public static final String nomeFittizzio = "nomeFittizzio";
    public static final String idAssDistintaBaseOrdiniPrevDett = "idAssDistintaBaseOrdiniPrevDett";
    public static final String idRichiestaMaterialeDettaglio = "idRichiestaMaterialeDettaglio";
    public static final String dataAcquisizione = "dataAcquisizione";
    public static final String latitudine = "latitudine";
    public static final String longitudine = "longitudine";
    public static final String nomeOriginale = "nomeOriginale";
    public static final String daSincronizzare = "daSincronizzare";
    public static final String assPosizioneDettaglio = "assPosizioneDettaglio";


    public FileListaMateriale() {
        super();
        setNomeTabella("FileListaMateriale");
        setCampoNumeratore(idFile);
        aggiungiCampo(idFile, "INTEGER");
        aggiungiCampo(nomeFile, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(nomeFittizzio, "TEXT");

        aggiungiCampo(idAssDistintaBaseOrdiniPrevDett, "INTEGER");
        aggiungiCampo(idRichiestaMaterialeDettaglio, "INTEGER");

        // dataAcquisizione is DATE in this table, whereas FileAttivita declares its column of the
        // same name as TEXT.
        aggiungiCampo(dataAcquisizione, "DATE");
        aggiungiCampo(latitudine, "NUMERIC");
        aggiungiCampo(longitudine, "NUMERIC");
        aggiungiCampo(nomeOriginale, "TEXT");
        aggiungiCampo(daSincronizzare, "INTEGER");
        aggiungiCampo(assPosizioneDettaglio, "INTEGER");

        aggiungiCampoChiave(idFile);
    }

    /**
     * Builds the SQL by concatenating getNomeTabella() with the daSincronizzare constant. If the
     * table name is FileListaMateriale, the text is "Select * from FileListaMateriale where
     * daSincronizzare=1". The second argument is null because the text has no placeholders. Rows
     * with 0 or NULL in the flag are excluded. A JSONException raised while
     * Utility.toJSONArrayList converts the result passes to the caller.
     */
    public ArrayList<JSONObject> getAllegatiRichiestaDaSincronizzare(DatabaseHandler mDatabaseHandler) throws JSONException {

        return Utility.toJSONArrayList(mDatabaseHandler.eseguiQuery("Select * from " + getNomeTabella() + " where " +
                daSincronizzare + "=1 ", null));
    }
}
