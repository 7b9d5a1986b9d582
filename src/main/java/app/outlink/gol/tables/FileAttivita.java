/*
 * Describes a table of file records that carry an INTEGER idAttivita link, and exposes
 * CARTELLA_ALLEGATI, a folder path built from Utility.getStorageDirectory(). The constructor names
 * the table and makes idFile the numerator. It then adds seventeen typed columns and registers
 * idFile as the key only after all of them.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;

public class FileAttivita extends AbstractTable {

    /**
     * The path is not final, so any code can reassign it. The static initialiser joins the storage
     * directory, "GOL" and "FileAttivita" with File.separator once, when the class loads, so a
     * later change to the storage directory is not reflected. Example: a storage directory of
     * /sdcard gives /sdcard/GOL/FileAttivita.
     */
    public static String CARTELLA_ALLEGATI = Utility.getStorageDirectory()
            + File.separator + "GOL" + File.separator + "FileAttivita";
    public static final String idFile = "idFile";
    public static final String nomeFile = "nomeFile";
    public static final String idAttivita = "idAttivita";
    public static final String nomeFittizzio = "nomeFittizzio";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String daSincronizzare = "daSincronizzare";
    public static final String daCancellare = "daCancellare";
    public static final String dataAcquisizione = "dataAcquisizione";
    public static final String latitudine = "latitudine";
    public static final String longitudine = "longitudine";
    public static final String idNoteAttivita = "idNoteAttivita";
    public static final String necessitaFirma = "necessitaFirma";
    public static final String dataFirma = "dataFirma";
    public static final String idFileCopia = "idFileCopia";
    public static final String nomeOriginale = "nomeOriginale";


    public FileAttivita() {
        super();
        setNomeTabella("FileAttivita");
        setCampoNumeratore(idFile);
        aggiungiCampo(idFile, "INTEGER");
        aggiungiCampo(nomeFile, "TEXT");
        aggiungiCampo(idAttivita, "INTEGER");
        aggiungiCampo(nomeFittizzio, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(daSincronizzare, "INTEGER");
        aggiungiCampo(daCancellare, "INTEGER");
        // dataAcquisizione is TEXT here, while dataFirma and the other date columns are DATE.
        aggiungiCampo(dataAcquisizione, "TEXT");
        // latitudine and longitudine are NUMERIC so that fractional coordinates such as 45.46 fit.
        aggiungiCampo(latitudine, "NUMERIC");
        aggiungiCampo(longitudine, "NUMERIC");
        aggiungiCampo(idNoteAttivita, "INTEGER");
        aggiungiCampo(necessitaFirma, "INTEGER");
        aggiungiCampo(dataFirma, "DATE");
        // nomeOriginale is added before idFileCopia, the reverse of their declaration order; the
        // order of these calls, not of the fields, sets the column order.
        aggiungiCampo(nomeOriginale, "TEXT");
        aggiungiCampo(idFileCopia, "INTEGER");
        aggiungiCampoChiave(idFile);
    }

}
