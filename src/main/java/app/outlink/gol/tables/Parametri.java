/*
 * Describes the Parametri table: seven column constants, and a constructor that sets the table
 * name and numbering column, then registers the columns and the idParametro key.
 */
package app.outlink.gol.tables;

public class Parametri extends AbstractTable {
	public final static String idParametro = "idParametro";
	public final static String nome = "nome";
	public final static String idUDM = "idUDM";
	public final static String idOperatore = "idOperatore";
	public final static String DataModifica = "DataModifica";
	public final static String DataInserimento = "DataInserimento";
	public final static String idDitta = "idDitta";
	
	
	public Parametri() {
		setNomeTabella("Parametri");
		setCampoNumeratore("idParametro");
		
		aggiungiCampo(idParametro, "INTEGER");
		aggiungiCampo(nome, "TEXT");
		// idUDM is an INTEGER column and has the same prefix as idUDMdefault in Partitari.
		aggiungiCampo(idUDM, "INTEGER");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(DataInserimento, "DATE");
		// The key is declared before idDitta is added, so idDitta is the only column in this table
		// registered after the key call.
		aggiungiCampoChiave(idParametro);
		aggiungiCampo(idDitta, "INTEGER");
	
	}
}
