/*
 * Declares the CategoriaDepositi table for AbstractTable. The constructor sets the table name,
 * passes idCategoriaDeposito to setCampoNumeratore, registers six columns and makes
 * idCategoriaDeposito the key.
 */
package app.outlink.gol.tables;

public class CategoriaDepositi extends AbstractTable {

	public static final String idCategoriaDeposito = "idCategoriaDeposito";
	public static final String CategoriaDeposito = "CategoriaDeposito";

	public static final String DataInserimento = "DataInserimento";
	public static final String idOperatore = "idOperatore";
	public static final String DataModifica = "DataModifica";
	public static final String idDitta = "idDitta";

	public CategoriaDepositi() {
		setNomeTabella("CategoriaDepositi");
		setCampoNumeratore(idCategoriaDeposito);

		aggiungiCampo(idCategoriaDeposito, "INTEGER");
		aggiungiCampo(CategoriaDeposito, "TEXT");

		// The calls below register columns in a different order from the constant declarations
		// above; these calls fix the order handed to AbstractTable.
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idDitta, "INTEGER");

		aggiungiCampoChiave(idCategoriaDeposito);

	}

}
