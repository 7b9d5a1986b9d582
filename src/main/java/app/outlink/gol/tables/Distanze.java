/*
 * Declares the Distanze table for AbstractTable: nine columns, with idDistanza used for
 * setCampoNumeratore and as the key.
 */
package app.outlink.gol.tables;

public class Distanze extends AbstractTable {

	public static final String idDistanza = "idDistanza";
	public static final String idPartenza = "idPartenza";
	/**
	 * Each endpoint is stored as an INTEGER id (idPartenza, idArrivo) plus a TEXT type column
	 * (tipoPartenza, tipoArrivo).
	 */
	public static final String tipoPartenza = "tipoPartenza";
	public static final String idArrivo = "idArrivo";
	public static final String tipoArrivo = "tipoArrivo";
	public static final String distanza = "distanza";
	public static final String distanzaManuale = "distanzaManuale";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";

	public Distanze() {
		setNomeTabella("Distanze");
		setCampoNumeratore(idDistanza);

		aggiungiCampo(idDistanza, "INTEGER");
		aggiungiCampo(idPartenza, "INTEGER");
		aggiungiCampo(tipoPartenza, "TEXT");
		aggiungiCampo(idArrivo, "INTEGER");
		aggiungiCampo(tipoArrivo, "TEXT");
		// distanza and distanzaManuale are two separate NUMERIC columns; this class sets no link
		// between them.
		aggiungiCampo(distanza, "NUMERIC");
		aggiungiCampo(distanzaManuale, "NUMERIC");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampoChiave(idDistanza);
	}

}
