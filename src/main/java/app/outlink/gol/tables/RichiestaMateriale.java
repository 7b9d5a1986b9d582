/*
 * Describes the RichiestaMateriale table through fourteen constant column names and their types.
 * idRichiestaMateriale is set as numerator field first and declared as key field only after all
 * columns.
 */
package app.outlink.gol.tables;

public class RichiestaMateriale extends AbstractTable {

	public static final String idRichiestaMateriale = "idRichiestaMateriale";

	public static final String dataRichiesta = "dataRichiesta";

	public static final String idContattoRichiedente = "idContattoRichiedente";

	public static final String idStatoRichiestaMateriale = "idStatoRichiestaMateriale";

	public static final String consegnaUnica = "consegnaUnica";

	public static final String note = "note";

	public static final String idAttivita = "idAttivita";

	public static final String DataInserimento = "DataInserimento";

	public static final String DataModifica = "DataModifica";

	public static final String idOperatore = "idOperatore";

	public static final String nuovaRichiesta = "nuovaRichiesta";

	public static final String ApprSuRichiesta = "ApprSuRichiesta";

	public static final String idDitta = "idDitta";

	public static final String tassativamente = "tassativamente";

	public RichiestaMateriale() {

		super();
		setNomeTabella("RichiestaMateriale");
		setCampoNumeratore("idRichiestaMateriale");
		aggiungiCampo(idRichiestaMateriale, "INTEGER");
		aggiungiCampo(dataRichiesta, "DATE");
		aggiungiCampo(idContattoRichiedente, "INTEGER");
		aggiungiCampo(idStatoRichiestaMateriale, "INTEGER");
		// consegnaUnica, nuovaRichiesta, ApprSuRichiesta and tassativamente are stored as INTEGER.
		aggiungiCampo(consegnaUnica, "INTEGER");
		// note is the only TEXT column.
		aggiungiCampo(note, "TEXT");
		aggiungiCampo(idAttivita, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampo(nuovaRichiesta, "INTEGER");
		aggiungiCampo(ApprSuRichiesta, "INTEGER");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(tassativamente, "INTEGER");
		aggiungiCampoChiave(idRichiestaMateriale);
	}

}
