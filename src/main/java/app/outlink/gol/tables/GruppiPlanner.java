/*
 * Describes a table numbered and keyed by idGruppoPlanner, with a Nome column and two INTEGER
 * columns, Abilitato and GruppoTemporaneo. The constructor adds eight typed columns and registers
 * the key last, after all of them.
 */
package app.outlink.gol.tables;

public class GruppiPlanner extends AbstractTable {



	public static final String  idGruppoPlanner= "idGruppoPlanner";
	public static final String  idDitta = "idDitta";
	public static final String  Nome = "Nome";
	public static final String  Abilitato = "Abilitato";
	public static final String  GruppoTemporaneo = "GruppoTemporaneo";
	public static final String  DataInserimento  = "DataInserimento";
	public static final String  DataModifica  = "DataModifica";
	public static final String  idOperatore  = "idOperatore";

	public GruppiPlanner()
    {
        super();
        setNomeTabella("GruppiPlanner");
        setCampoNumeratore(idGruppoPlanner);
		aggiungiCampo(idGruppoPlanner, "INTEGER");
		aggiungiCampo(idDitta, "INTEGER");
		aggiungiCampo(Nome, "TEXT");
		// Abilitato and GruppoTemporaneo are declared INTEGER, so the values written to them are
		// numbers rather than text.
		aggiungiCampo(Abilitato, "INTEGER");
		aggiungiCampo(GruppoTemporaneo, "INTEGER");
		aggiungiCampo(DataInserimento, "DATE");
		aggiungiCampo(DataModifica, "DATE");
		aggiungiCampo(idOperatore, "INTEGER");
		aggiungiCampoChiave(idGruppoPlanner);
    }

}
