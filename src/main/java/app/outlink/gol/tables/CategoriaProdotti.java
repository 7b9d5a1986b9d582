/*
 * Declares the CategoriaProdotti table for AbstractTable: five columns, with idCategoriaProdotti
 * used both for setCampoNumeratore and as the key.
 */
package app.outlink.gol.tables;

public class CategoriaProdotti extends AbstractTable {

	public static String idCategoriaProdotti = "idCategoriaProdotti";
	/**
	 * This column constant shares the class name; inside the constructor the bare name refers to
	 * this String field, and the field is not final.
	 */
	public static String CategoriaProdotti = "CategoriaProdotti";
	public static String DataInserimento = "DataInserimento";
	public static String DataModifica = "DataModifica";
	public static String idOperatore = "idOperatore";

	public CategoriaProdotti() {
		setNomeTabella("CategoriaProdotti");
		setCampoNumeratore(idCategoriaProdotti);

		aggiungiCampo(idCategoriaProdotti, "INTEGER");
		aggiungiCampo(CategoriaProdotti, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampoChiave(idCategoriaProdotti);
	}

}
