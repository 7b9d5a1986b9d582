/*
 * Describes the RegoleOrarieServiziRighe table by its column names and types, with a two-column
 * key of idRegolaTestata and idRegolaRiga and no numerator field.
 */
package app.outlink.gol.tables;

public class RegoleOrarieServiziRighe extends AbstractTable {

	public static final String idRegolaTestata = "idRegolaTestata";

	public static final String idRegolaRiga = "idRegolaRiga";

	public static final String inizioFascia = "inizioFascia";

	public static final String fineFascia = "fineFascia";

	public static final String numOreDa = "numOreDa";

	public static final String numOreA = "numOreA";

	public static final String idProdotto = "idProdotto";

	public static final String idOperatore = "idOperatore";

	public static final String dataInserimento = "dataInserimento";

	public static final String dataModifica = "dataModifica";

	public static final String eccezione = "eccezione";

	public RegoleOrarieServiziRighe() {

		super();
		setNomeTabella("RegoleOrarieServiziRighe");
		// A row is identified only by the pair; idRegolaTestata has the same name as the key
		// column of RegoleOrarieServiziTestate.
		aggiungiCampoChiave(idRegolaTestata);
		aggiungiCampoChiave(idRegolaRiga);
		aggiungiCampo(idRegolaTestata, "INTEGER");
		aggiungiCampo(idRegolaRiga, "INTEGER");
		aggiungiCampo(inizioFascia, "TEXT");
		aggiungiCampo(fineFascia, "TEXT");
		// numOreDa and numOreA are stored as INTEGER, while inizioFascia and fineFascia are TEXT.
		aggiungiCampo(numOreDa, "INTEGER");
		aggiungiCampo(numOreA, "INTEGER");
		aggiungiCampo(idProdotto, "INTEGER");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(dataInserimento, "DATE");
		aggiungiCampo(dataModifica, "DATE");
		aggiungiCampo(eccezione, "INTEGER");
	}

}
