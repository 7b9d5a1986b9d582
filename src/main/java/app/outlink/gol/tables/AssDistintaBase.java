/*
 * Declares the AssDistintaBase table. Each row places an idSottoProdotto under an idProdotto with
 * a NUMERIC qta. INTEGER flags mark spare parts, alternatives, optionals and authorisation, and
 * RaggAlternativa is TEXT. The constructor registers every column with AbstractTable and adds
 * idAssDistintaBase as counter and as key, last.
 */
package app.outlink.gol.tables;

public class AssDistintaBase extends AbstractTable{

	public static final String idAssDistintaBase = "idAssDistintaBase";
	public static final String idProdotto = "idProdotto";
	public static final String idSottoProdotto = "idSottoProdotto";
	/**
	 * qta is NUMERIC, unlike the INTEGER id and flag columns.
	 */
	public static final String qta = "qta";
	public static final String DataInserimento = "DataInserimento";
	public static final String DataModifica = "DataModifica";
	public static final String idOperatore = "idOperatore";
	/**
	 * The flag columns from ricambio to optionalPresenteDiDefault are stored as INTEGER;
	 * RaggAlternativa is the only TEXT column among them.
	 */
	public static final String ricambio = "ricambio";
	public static final String alternativa = "alternativa";
	public static final String alternativaDefault = "alternativaDefault";
	public static final String alternativaEquivalente = "alternativaEquivalente";
	public static final String RaggAlternativa = "RaggAlternativa";
	public static final String daAutorizzare = "daAutorizzare";
	public static final String idOrdiniProduzione = "idOrdiniProduzione";
	public static final String idCreatore = "idCreatore";
	public static final String daSincronizzare = "daSincronizzare";
	public static final String optional = "optional";
	public static final String optionalPresenteDiDefault = "optionalPresenteDiDefault";



	public AssDistintaBase() {
		super();

		setNomeTabella("AssDistintaBase");

		setCampoNumeratore(idAssDistintaBase);

		aggiungiCampo(idAssDistintaBase , "INTEGER");
		aggiungiCampo(idProdotto , "INTEGER");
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
		// idOrdiniProduzione and idCreatore are plain INTEGER references; this table declares no
		// link between them.
		aggiungiCampo(idOrdiniProduzione, "INTEGER");
		aggiungiCampo(idCreatore, "INTEGER");
		aggiungiCampo(daSincronizzare,"INTEGER");
		aggiungiCampo(optional,"INTEGER");
		aggiungiCampo(optionalPresenteDiDefault,"INTEGER");

		// The key is added after all columns, and it is the same column already set as counter.
		aggiungiCampoChiave(idAssDistintaBase);


	}
}
