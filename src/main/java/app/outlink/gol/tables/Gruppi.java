/*
 * Describes a table numbered and keyed by idGruppo, with nome, note and an INTEGER idDitta; the
 * constructor registers the key before adding its seven columns.
 */
package app.outlink.gol.tables;

public class Gruppi extends AbstractTable {
	public static final String idGruppo  = "idGruppo";
    public static final String nome  = "nome";
    public static final String note  = "note";
	public static final String idDitta  = "idDitta";
	public static final String DataModifica  = "DataModifica";
	public static final String idOperatore  = "idOperatore";
	public static final String DataInserimento  = "DataInserimento";

    public Gruppi()
    {
        super();
        setNomeTabella("Gruppi");
        setCampoNumeratore(idGruppo);
        aggiungiCampoChiave(idGruppo);
        aggiungiCampo(idGruppo, "INTEGER");
        aggiungiCampo(nome, "TEXT");
        aggiungiCampo(note, "TEXT");
        // idDitta is INTEGER, the same name and type as the idDitta column of DocumentiTestata and
        // GruppiPlanner.
        aggiungiCampo(idDitta, "INTEGER");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
    }

}
