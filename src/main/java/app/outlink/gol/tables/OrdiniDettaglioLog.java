/*
 * Describes OrdiniDettaglioLog, which records an idOrdineDettaglio, its idOrdine and a dataLog
 * date. idLog serves as both the counter and the only key.
 */
package app.outlink.gol.tables;

public class OrdiniDettaglioLog extends AbstractTable {
	public static final String idLog = "idLog";
	public static final String idOrdineDettaglio = "idOrdineDettaglio";
	public static final String idOrdine = "idOrdine";
	public static final String dataLog = "dataLog";
	

	public OrdiniDettaglioLog() {

		setNomeTabella("OrdiniDettaglioLog");
		setCampoNumeratore(idLog);
		aggiungiCampo(idLog, "INTEGER");
		aggiungiCampo(idOrdineDettaglio, "INTEGER");
		aggiungiCampo(idOrdine, "INTEGER");
		aggiungiCampo(dataLog, "DATE");
		aggiungiCampoChiave(idLog);
	}

}
