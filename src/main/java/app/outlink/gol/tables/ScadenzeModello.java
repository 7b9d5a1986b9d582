/*
 * Describes the ScadenzeModello table by constant column names and their types. idScadenzeModello
 * is set as numerator field first and added as key field only after all seventeen columns.
 */
package app.outlink.gol.tables;

public class ScadenzeModello extends AbstractTable {

	public static final String idScadenzeModello = "idScadenzeModello";

	public static final String idModelloScadenze = "idModelloScadenze";

	public static final String idDitta = "idDitta";

	public static final String idTipoScadenza = "idTipoScadenza";

	public static final String nome = "nome";

	public static final String descrizione = "descrizione";

	public static final String preavviso = "preavviso";

	public static final String intervallo = "intervallo";

	public static final String periodo = "periodo";

	public static final String attivaSenzaContratto = "attivaSenzaContratto";

	public static final String note = "note";

	public static final String idOperatore = "idOperatore";

	public static final String DataModifica = "DataModifica";

	public static final String DataInserimento = "DataInserimento";

	public static final String idGruppo = "idGruppo";

	public static final String idCategoria = "idCategoria";

	public static final String numeroPrevisto = "numeroPrevisto";

	public ScadenzeModello() {

		super();
		setNomeTabella("ScadenzeModello");
		setCampoNumeratore("idScadenzeModello");
		aggiungiCampo(idScadenzeModello, "INTEGER");
		aggiungiCampo(idModelloScadenze, "INTEGER");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(idTipoScadenza, "INTEGER");
		aggiungiCampo(nome, "TEXT");
		aggiungiCampo(descrizione, "TEXT");
		// preavviso and intervallo are INTEGER while periodo is TEXT.
		aggiungiCampo(preavviso, "INTEGER");
		aggiungiCampo(intervallo, "INTEGER");
		aggiungiCampo(periodo, "TEXT");
		aggiungiCampo(attivaSenzaContratto, "INTEGER");
		aggiungiCampo(note, "TEXT");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(idGruppo, "INTEGER");
		aggiungiCampo(idCategoria, "INTEGER");
		// numeroPrevisto is NUMERIC, the only number column here that is not INTEGER.
		aggiungiCampo(numeroPrevisto, "NUMERIC");
		aggiungiCampoChiave(idScadenzeModello);
	}

}
