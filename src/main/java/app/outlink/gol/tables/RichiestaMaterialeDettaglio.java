/*
 * Describes the RichiestaMaterialeDettaglio table, with idRichiestaMaterialeDettaglio as both
 * numerator and key field. Its idRichiestaMateriale column has the same name as the key of
 * RichiestaMateriale.
 */
package app.outlink.gol.tables;

public class RichiestaMaterialeDettaglio extends AbstractTable {

	public static final String idRichiestaMaterialeDettaglio = "idRichiestaMaterialeDettaglio";

	public static final String idRichiestaMateriale = "idRichiestaMateriale";

	public static final String idProdotto = "idProdotto";

	public static final String qta = "qta";

	public static final String idAssApprovigionamentoOrdiniPrevDett = "idAssApprovigionamentoOrdiniPrevDett";

	public static final String descrizione = "descrizione";

	public static final String DataInserimento = "DataInserimento";

	public static final String DataModifica = "DataModifica";

	public static final String idOperatore = "idOperatore";

	public RichiestaMaterialeDettaglio() {

		super();
		setNomeTabella("RichiestaMaterialeDettaglio");
		setCampoNumeratore("idRichiestaMaterialeDettaglio");
		aggiungiCampo(idRichiestaMaterialeDettaglio, "INTEGER");
		aggiungiCampo(idRichiestaMateriale, "INTEGER");
		aggiungiCampo(idProdotto, "INTEGER");
		// qta is NUMERIC, so unlike the INTEGER id columns it can hold fractional values.
		aggiungiCampo(qta, "NUMERIC");
		aggiungiCampo(idAssApprovigionamentoOrdiniPrevDett, "INTEGER");
		aggiungiCampo(descrizione, "TEXT");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampoChiave(idRichiestaMaterialeDettaglio);
	}

}
