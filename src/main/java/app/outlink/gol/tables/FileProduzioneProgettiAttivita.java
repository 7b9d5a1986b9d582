/*
 * Describes a table of file records whose numerator and key is idFileProduzioneProgettiAttivita,
 * with INTEGER links idAttivita and idFileProgettiDistintaAttivita. The constructor adds eight
 * columns and registers the key last. CARTELLA_ALLEGATI is a folder path built once at class load.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;

public class FileProduzioneProgettiAttivita extends AbstractTable {

    /**
     * Joins the storage directory, "GOL" and "FileProduzioneProgettiAttivita";
     * FileProgettiDistintaAttivita builds the same string, so both constants name one folder.
     */
    public static String CARTELLA_ALLEGATI = Utility.getStorageDirectory()
            + File.separator + "GOL" + File.separator + "FileProduzioneProgettiAttivita";
    public static final String idFileProduzioneProgettiAttivita = "idFileProduzioneProgettiAttivita";
    public static final String nomeFile = "nomeFile";
    public static final String idAttivita = "idAttivita";
    public static final String nomeFittizzio = "nomeFittizzio";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String idFileProgettiDistintaAttivita = "idFileProgettiDistintaAttivita";



    public FileProduzioneProgettiAttivita() {
        super();
        setNomeTabella("FileProduzioneProgettiAttivita");
        setCampoNumeratore(idFileProduzioneProgettiAttivita);
        aggiungiCampo(idFileProduzioneProgettiAttivita, "INTEGER");
        aggiungiCampo(nomeFile, "TEXT");
        aggiungiCampo(idAttivita, "INTEGER");
        aggiungiCampo(nomeFittizzio, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        // This column shares its name and INTEGER type with the numerator column of
        // FileProgettiDistintaAttivita.
        aggiungiCampo(idFileProgettiDistintaAttivita, "INTEGER");
        aggiungiCampoChiave(idFileProduzioneProgettiAttivita);
    }

}
