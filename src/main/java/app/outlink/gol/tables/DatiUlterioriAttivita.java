/*
 * Declares the DatiUlterioriAttivita table for AbstractTable and a folder path for related files.
 * The constructor sets the table name, passes idDatoUlterioreAttivita to setCampoNumeratore,
 * registers nineteen columns with type strings, and marks idDatoUlterioreAttivita as the key. The
 * path is a static value built from Utility when the class is first initialized.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.io.File;

public class DatiUlterioriAttivita extends AbstractTable {
	/**
	 * Built once at class initialization by joining Utility.getStorageDirectory() with GOL and
	 * DatiUlteriori using the platform separator; for a storage directory of /data with separator
	 * /, it becomes /data/GOL/DatiUlteriori. It is not final, so any later assignment changes it
	 * for every reader.
	 */
	public static String CARTELLA_DATI_ULTERIORI = Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "DatiUlteriori";

	public static final String idDatoUlterioreAttivita = "idDatoUlterioreAttivita";
	public static final String idAttivita = "idAttivita";
	public static final String idDatoUlteriore = "idDatoUlteriore";
	public static final String etichetta = "etichetta";
	public static final String tipoDato = "tipoDato";
	public static final String valoriSelect = "valoriSelect";
	public static final String obbligatorio = "obbligatorio";
	public static final String nonApplicabile = "nonApplicabile";
	public static final String valore = "valore";
	public static final String idUDM = "idUDM";
	public static final String range = "range";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";

	public static final String idOperatore = "idOperatore";
	public static final String idTestReport = "idTestReport";
	public static final String idAssMatricolaProdotto = "idAssMatricolaProdotto";
	public static final String idAttivitaProduzione = "idAttivitaProduzione";
	
	public static final String daSincronizzare = "daSincronizzare";


	public DatiUlterioriAttivita() {
		setNomeTabella("DatiUlterioriAttivita");
		setCampoNumeratore(idDatoUlterioreAttivita);
		aggiungiCampo(idDatoUlterioreAttivita, "INTEGER");
		aggiungiCampo(idAttivita, "INTEGER");
		// idAttivitaProduzione and idAssMatricolaProdotto are registered right after idAttivita,
		// earlier than their constants are declared.
		aggiungiCampo(idAttivitaProduzione, "INTEGER");
		aggiungiCampo(idAssMatricolaProdotto, "INTEGER");

		aggiungiCampo(idDatoUlteriore, "INTEGER");
		aggiungiCampo(etichetta, "TEXT");
		aggiungiCampo(tipoDato, "TEXT");
		aggiungiCampo(valoriSelect, "TEXT");
		aggiungiCampo(obbligatorio, "INTEGER");
		aggiungiCampo(nonApplicabile, "INTEGER");
		aggiungiCampo(valore, "TEXT");
		aggiungiCampo(idUDM, "INTEGER");
		aggiungiCampo(range, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idTestReport, "INTEGER");
		// daSincronizzare is the last column registered before the key.
		aggiungiCampo(daSincronizzare, "INTEGER");
		aggiungiCampoChiave(idDatoUlterioreAttivita);

	}

}
