/*
 * Describes the GruppiPlannerDettaglio table. The string constants give callers one shared
 * spelling for each column name. The constructor passes the table name, a numerator column, seven
 * name/type pairs and a key column to the inherited AbstractTable helpers.
 */
package app.outlink.gol.tables;

public class GruppiPlannerDettaglio extends AbstractTable {

    public static final String idDettaglioidGruppoPlanner = "idDettaglioidGruppoPlanner";
    public static final String idGruppoPlanner = "idGruppoPlanner";
    public static final String idTabella = "idTabella";
    public static final String Tabella = "Tabella";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";


    public GruppiPlannerDettaglio(){
        setNomeTabella("GruppiPlannerDettaglio");
        // The same constant is later passed as the only key column. If the id column is renamed,
        // both calls follow it, because they share the constant.
        setCampoNumeratore(idDettaglioidGruppoPlanner);

        aggiungiCampo(idDettaglioidGruppoPlanner, "INTEGER");
        aggiungiCampo(idGruppoPlanner, "INTEGER");
        aggiungiCampo(idTabella, "INTEGER");
        // Tabella is the only TEXT column here. The other non-date columns are INTEGER.
        aggiungiCampo(Tabella, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");

        aggiungiCampoChiave(idDettaglioidGruppoPlanner);
    }
}
