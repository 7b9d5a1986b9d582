/*
 * Declares the DistintaEquivalente table for AbstractTable. Constants name fifteen columns, and
 * the constructor registers them with type strings in declaration order. It passes
 * idDistintaEquivalente to setCampoNumeratore and marks it as the key after all the columns.
 */
package app.outlink.gol.tables;

public class DistintaEquivalente extends AbstractTable {
	public static final String idDistintaEquivalente = "idDistintaEquivalente";
	public static final String idDistintaEquivalenteTestata = "idDistintaEquivalenteTestata";
	public static final String idSottoProdotto = "idSottoProdotto";
	public static final String qta = "qta";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore = "idOperatore";
	public static final String ricambio = "ricambio";
	public static final String alternativa = "alternativa";
	public static final String alternativaDefault = "alternativaDefault";
	public static final String alternativaEquivalente = "alternativaEquivalente";
	/**
	 * RaggAlternativa is the only TEXT column and qta the only NUMERIC one; every other column
	 * except the two dates is INTEGER.
	 */
	public static final String RaggAlternativa = "RaggAlternativa";
	public static final String daAutorizzare = "daAutorizzare";
	public static final String optional = "optional";
	public static final String optionalPresenteDiDefault = "optionalPresenteDiDefault";

	public DistintaEquivalente() {
		setNomeTabella("DistintaEquivalente");
		setCampoNumeratore(idDistintaEquivalente);
		aggiungiCampo(idDistintaEquivalente, "INTEGER");
		aggiungiCampo(idDistintaEquivalenteTestata, "INTEGER");
		aggiungiCampo(idSottoProdotto, "INTEGER");
		aggiungiCampo(qta, "NUMERIC");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(ricambio, "INTEGER");
		aggiungiCampo(alternativa, "INTEGER");
		aggiungiCampo(alternativaDefault, "INTEGER");
		aggiungiCampo(alternativaEquivalente, "INTEGER");
		aggiungiCampo(RaggAlternativa, "TEXT");
		aggiungiCampo(daAutorizzare, "INTEGER");
		aggiungiCampo(optional, "INTEGER");
		aggiungiCampo(optionalPresenteDiDefault, "INTEGER");

		// Only idDistintaEquivalente is marked as the key, so idDistintaEquivalenteTestata and
		// idSottoProdotto are plain columns here.
		aggiungiCampoChiave(idDistintaEquivalente);

	}

}
