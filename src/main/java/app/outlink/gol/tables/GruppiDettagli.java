/*
 * Describes a table numbered and keyed by idGruppoDettaglio whose rows carry an INTEGER idGruppo,
 * the key column name of Gruppi; the constructor adds seven typed columns after the key.
 */
package app.outlink.gol.tables;

public class GruppiDettagli extends AbstractTable {

	public static final String idGruppoDettaglio  = "idGruppoDettaglio";
	public static final String nome  = "nome";
	public static final String idGruppo  = "idGruppo";
	public static final String idDitta  = "idDitta";
	public static final String DataInserimento  = "DataInserimento";
	public static final String DataModifica  = "DataModifica";
	public static final String idOperatore  = "idOperatore";

	public GruppiDettagli()
    {
        super();
        setNomeTabella("GruppiDettagli");
        setCampoNumeratore(idGruppoDettaglio);
        aggiungiCampoChiave(idGruppoDettaglio);
        aggiungiCampo(idGruppoDettaglio, "INTEGER");
        aggiungiCampo(nome, "TEXT");
        // idGruppo is INTEGER like Gruppi.idGruppo; nothing here checks that a value exists in
        // that table.
        aggiungiCampo(idGruppo, "INTEGER");

        aggiungiCampo(idDitta, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
    }

}
