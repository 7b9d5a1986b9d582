/*
 * Declares the CodiciProdottoAlternativi table for AbstractTable: five columns, with
 * idCodiciProdottoAlternativi used for setCampoNumeratore and as the key.
 */
package app.outlink.gol.tables;

public class CodiciProdottoAlternativi extends AbstractTable {

	public static final String idCodiciProdottoAlternativi = "idCodiciProdottoAlternativi";
	public static final String idProdotto = "idProdotto";
	public static final String CodiceAlternativo = "CodiceAlternativo";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";

	public CodiciProdottoAlternativi() {
		setNomeTabella("CodiciProdottoAlternativi");
		setCampoNumeratore(idCodiciProdottoAlternativi);
		aggiungiCampo(idCodiciProdottoAlternativi, "INTEGER");
		// Only idCodiciProdottoAlternativi is marked as the key, so nothing in this class stops
		// several rows from sharing one idProdotto.
		aggiungiCampo(idProdotto, "INTEGER");
		aggiungiCampo(CodiceAlternativo, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampoChiave(idCodiciProdottoAlternativi);
	}
}
