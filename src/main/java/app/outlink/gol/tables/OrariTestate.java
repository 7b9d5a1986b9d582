/*
 * Describes the OrariTestate header table, whose idOrarioTestata is the only key and is the column
 * OrariRighe and OrariTestate_Contatti use to refer to a header. orarioDefault is an INTEGER, and
 * no counter column is set.
 */
package app.outlink.gol.tables;

public class OrariTestate extends AbstractTable {
	public static final String idOrarioTestata = "idOrarioTestata";
	public static final String descrizione = "descrizione";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String orarioDefault = "orarioDefault";
	public static final String idDitta = "idDitta";

	public OrariTestate() {
		setNomeTabella("OrariTestate");
		aggiungiCampo(idOrarioTestata, "INTEGER");
		aggiungiCampo(descrizione, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(orarioDefault, "INTEGER");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampoChiave(idOrarioTestata);
	}

}
