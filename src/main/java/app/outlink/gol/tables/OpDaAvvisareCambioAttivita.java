/*
 * Describes the OpDaAvvisareCambioAttivita table: each row links an idContatto and an idAttivita
 * with the operator and the insert and modify dates. idOpDaAvvisareCambioAttivita serves as both
 * the counter and the only key.
 */
package app.outlink.gol.tables;

public class OpDaAvvisareCambioAttivita extends AbstractTable {
	public static final String idOpDaAvvisareCambioAttivita = "idOpDaAvvisareCambioAttivita";
	public static final String idContatto = "idContatto";
	public static final String idAttivita = "idAttivita";
	public static final String idOperatore = "idOperatore";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	

	public OpDaAvvisareCambioAttivita() {

		setNomeTabella("OpDaAvvisareCambioAttivita");
		setCampoNumeratore(idOpDaAvvisareCambioAttivita);
		aggiungiCampo(idOpDaAvvisareCambioAttivita, "INTEGER");
		aggiungiCampo(idContatto, "INTEGER");
		aggiungiCampo(idAttivita, "INTEGER");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampoChiave(idOpDaAvvisareCambioAttivita);
	}

}
