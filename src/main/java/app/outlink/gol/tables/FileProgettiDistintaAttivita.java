/*
 * Describes a table of file records numbered and keyed by idFileProgettiDistintaAttivita, with an
 * INTEGER link idDistintaAttivita; the constructor adds seven typed columns and then the key.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;

public class FileProgettiDistintaAttivita extends AbstractTable {

    /**
     * Built once at class load from the storage directory, "GOL" and
     * "FileProduzioneProgettiAttivita". It is the same path as
     * FileProduzioneProgettiAttivita.CARTELLA_ALLEGATI, so both constants name one folder. It is
     * not final and can be reassigned.
     */
    public static String CARTELLA_ALLEGATI = Utility.getStorageDirectory()
            + File.separator + "GOL" + File.separator + "FileProduzioneProgettiAttivita";
    public static final String idFileProgettiDistintaAttivita = "idFileProgettiDistintaAttivita";
    public static final String idDistintaAttivita = "idDistintaAttivita";
    public static final String nomeFile = "nomeFile";
    public static final String nomeFittizzio = "nomeFittizzio";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";


    public FileProgettiDistintaAttivita() {
        super();
        setNomeTabella("FileProgettiDistintaAttivita");
        setCampoNumeratore(idFileProgettiDistintaAttivita);
        aggiungiCampo(idFileProgettiDistintaAttivita, "INTEGER");
        aggiungiCampo(nomeFile, "TEXT");
        aggiungiCampo(idDistintaAttivita, "INTEGER");
        aggiungiCampo(nomeFittizzio, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");

        aggiungiCampoChiave(idFileProgettiDistintaAttivita);
    }

}
