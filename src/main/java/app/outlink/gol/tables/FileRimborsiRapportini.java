/*
 * Describes a table of file records with numerator and key idFileRimborso and an INTEGER link
 * idRapportinoDettaglio; the constructor adds six columns and registers the key last.
 * CARTELLA_ALLEGATI holds a path ending in GOL and FileRimborsi, a subfolder name that differs
 * from the table name.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;

public class FileRimborsiRapportini extends AbstractTable {

    /**
     * Evaluated once at class load with File.separator between the parts; it can be reassigned
     * because it is not final.
     */
    public static String CARTELLA_ALLEGATI = Utility.getStorageDirectory()
            + File.separator + "GOL" + File.separator + "FileRimborsi";
    public static final String idFileRimborso = "idFileRimborso";
    public static final String idRapportinoDettaglio = "idRapportinoDettaglio" ;
    public static final String nomeFile = "nomeFile";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";



    public FileRimborsiRapportini() {
        super();
        setNomeTabella("FileRimborsiRapportini");
        setCampoNumeratore(idFileRimborso);
        aggiungiCampo(idFileRimborso, "INTEGER");
        aggiungiCampo(idRapportinoDettaglio, "INTEGER");
        aggiungiCampo(nomeFile, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");

        aggiungiCampoChiave(idFileRimborso);
    }

}
