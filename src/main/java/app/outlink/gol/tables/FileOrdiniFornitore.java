/*
 * Describes a table of file records linked by idOrdiniFornitore and gives a folder path
 * CARTELLA_ALLEGATI under the storage directory. The constructor sets the table name, then idFile
 * as numerator and key, and then adds eight columns, ending with rapportinoFornitore as INTEGER.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;

public class FileOrdiniFornitore extends AbstractTable {

    /**
     * Computed once when the class loads, for example the storage directory followed by
     * /GOL/FileOrdiniFornitore when File.separator is "/"; it is not final, so it can be
     * reassigned at run time.
     */
    public static String CARTELLA_ALLEGATI = Utility.getStorageDirectory()
            + File.separator + "GOL" + File.separator + "FileOrdiniFornitore";
    public static final String idFile = "idFile";
    public static final String nomeFile = "nomeFile";
    public static final String idOrdiniFornitore = "idOrdiniFornitore";
    public static final String nomeFittizzio = "nomeFittizzio";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String rapportinoFornitore = "rapportinoFornitore";
    public static final String descrizione = "descrizione";
    public static final String daSincronizzare = "daSincronizzare";

    public FileOrdiniFornitore() {
        super();
        setNomeTabella("FileOrdiniFornitore");
        setCampoNumeratore(idFile);
        aggiungiCampoChiave(idFile);
        aggiungiCampo(idFile, "INTEGER");
        aggiungiCampo(nomeFile, "TEXT");
        aggiungiCampo(idOrdiniFornitore, "INTEGER");
        aggiungiCampo(nomeFittizzio, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(rapportinoFornitore, "INTEGER");
    }

}
