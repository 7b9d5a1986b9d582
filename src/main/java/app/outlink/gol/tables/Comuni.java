/*
 * Declares the Comuni table for AbstractTable: seven columns, with IDComune passed to
 * setCampoNumeratore and marked as the key.
 */
package app.outlink.gol.tables;

public class Comuni extends AbstractTable {

	public static final String IDComune = "IDComune";
	public static final String Nome = "Nome";
	public static final String IDProvincia = "IDProvincia";
	public static final String CAP = "CAP";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore = "idOperatore";

	public Comuni() {
		setNomeTabella("Comuni");
		setCampoNumeratore(IDComune);
		aggiungiCampoChiave(IDComune);

		aggiungiCampo(IDComune, "TEXT");
		aggiungiCampo(Nome, "TEXT");
		// IDProvincia is registered as INTEGER, while IDComune and CAP are TEXT.
		aggiungiCampo(IDProvincia, "INTEGER");
		aggiungiCampo(CAP, "TEXT");
      aggiungiCampo(DataInserimento, "DATE");
      aggiungiCampo(DataModifica, "DATE");
      aggiungiCampo(idOperatore, "INTEGER");
	}
}
