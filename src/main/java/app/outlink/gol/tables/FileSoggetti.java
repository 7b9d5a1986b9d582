/*
 * Describes a table of file records linked by idSoggetto, with a descrizione column and a
 * daSincronizzare flag. The constructor sets the table name, then idFile as numerator and key, and
 * then adds nine typed columns.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;

public class FileSoggetti extends AbstractTable {

	
	/**
	 * Joined once at class load from the storage directory, "GOL" and "FileSoggetti" using
	 * File.separator; it is not final, so later assignments replace it.
	 */
	public static String CARTELLA_ALLEGATI = Utility.getStorageDirectory()
			+ File.separator + "GOL" + File.separator + "FileSoggetti";
	


	
	public static final String idFile = "idFile" ;
    public static final String nomeFile = "nomeFile";
    public static final String idSoggetto = "idSoggetto"; 
    public static final String nomeFittizzio = "nomeFittizzio";
	public static final String descrizione = "descrizione";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore  = "idOperatore";
	public static final String daSincronizzare = "daSincronizzare";


	public FileSoggetti()
    {
        super();
        setNomeTabella("FileSoggetti");
        setCampoNumeratore(idFile);
        aggiungiCampoChiave(idFile);
		aggiungiCampo(idFile, "INTEGER");
        aggiungiCampo(nomeFile, "TEXT");
        aggiungiCampo(idSoggetto, "INTEGER");
        aggiungiCampo(nomeFittizzio, "TEXT");
		aggiungiCampo(descrizione, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		// daSincronizzare is INTEGER, the same type FileListaMateriale filters with
		// daSincronizzare=1.
		aggiungiCampo(daSincronizzare, "INTEGER");
    }

}
