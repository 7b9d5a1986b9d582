/*
 * Declares the CampiAggiuntivi table layout through AbstractTable. The string constants give
 * callers fixed column names. The constructor sets the table name, hands id to setCampoNumeratore,
 * registers twelve columns with their type strings in order, and then marks id as the key.
 */
package app.outlink.gol.tables;

public class CampiAggiuntivi extends AbstractTable {

	public static final String id = "id";
	/**
	 * A column stored in each row, separate from the table's own name that the constructor passes
	 * to setNomeTabella.
	 */
	public static final String nomeTabella = "nomeTabella";
	public static final String campoTabella = "campoTabella";
	public static final String etichetta = "etichetta";
	public static final String tipoDato = "tipoDato";

	public static final String idDitta = "idDitta";
	public static final String DataInserimento = "DataInserimento";
	public static final String idOperatore = "idOperatore";
	public static final String DataModifica = "DataModifica";
	public static final String valoriSceltaMultipla = "valoriSceltaMultipla";
	public static final String richiediInIntervento = "richiediInIntervento";
	public static final String idParametro = "idParametro";

	public CampiAggiuntivi() {
		setNomeTabella("CampiAggiuntivi");
		setCampoNumeratore(id);

		aggiungiCampo(id, "INTEGER");
		aggiungiCampo(nomeTabella, "TEXT");
		aggiungiCampo(campoTabella, "TEXT");
		aggiungiCampo(etichetta, "TEXT");
		aggiungiCampo(tipoDato, "TEXT");

		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(valoriSceltaMultipla, "TEXT");
		aggiungiCampo(richiediInIntervento, "INTEGER");
		aggiungiCampo(idParametro, "INTEGER");

		aggiungiCampoChiave(id);
	}

}
