/*
 * Declares the CategoriaModello table for AbstractTable: five columns, with idCategoria used both
 * for setCampoNumeratore and as the key.
 */
package app.outlink.gol.tables;

public class CategoriaModello extends AbstractTable {

	/**
	 * These constants are not final, so reassigning one before construction changes the name the
	 * constructor registers.
	 */
	public static String idCategoria = "idCategoria";
	public static String descrizione = "descrizione";
	public static String DataInserimento = "DataInserimento";
	public static String DataModifica = "DataModifica";
	public static String idOperatore = "idOperatore";

	public CategoriaModello() {
		setNomeTabella("CategoriaModello");
		setCampoNumeratore(idCategoria);

		aggiungiCampo(idCategoria, "INTEGER");
		aggiungiCampo(descrizione, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampoChiave(idCategoria);
	}

}
