/*
 * Declares the Depositi table for AbstractTable. The constructor sets the table name, passes
 * idDeposito to setCampoNumeratore, registers the columns with INTEGER, TEXT or DATE type strings,
 * and marks idDeposito as the key.
 */
package app.outlink.gol.tables;

public class Depositi extends AbstractTable {
	public static final String idDeposito = "idDeposito";
	public static final String descrizione = "descrizione";

	public static final String idOperatore = "idOperatore";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataInserimento";
	public static final String idDitta = "idDitta";
	public static final String produzione = "produzione";
	public static final String idOrdinePreventivo = "idOrdinePreventivo";
	public static final String obsoleto = "obsoleto";
	public static final String idMagazzinoVerticale = "idMagazzinoVerticale";
	public static final String cespite = "cespite";
	/**
	 * Same column name as the key of CategoriaDepositi.
	 */
	public static final String idCategoriaDeposito = "idCategoriaDeposito";
	public static final String mobile = "mobile";

	public Depositi() {
		setNomeTabella("Depositi");
		setCampoNumeratore(idDeposito);
		aggiungiCampo(idDeposito, "INTEGER");
		aggiungiCampo(descrizione, "TEXT");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(produzione, "INTEGER");
		aggiungiCampo(idOrdinePreventivo, "INTEGER");
		aggiungiCampo(obsoleto, "INTEGER");
		aggiungiCampo(idMagazzinoVerticale, "INTEGER");
		aggiungiCampo(cespite, "INTEGER");
		aggiungiCampo(idCategoriaDeposito, "INTEGER");
		aggiungiCampo(mobile, "INTEGER");
		// idDeposito, already given to setCampoNumeratore, is also marked as the key after all the
		// columns.
		aggiungiCampoChiave(idDeposito);
	}
}
