/*
 * Defines the Mansioni table. It has five columns, and idMansioni serves as both numerator and
 * key.
 */
package app.outlink.gol.tables;

public class Mansioni extends AbstractTable{

    public static final String idMansioni = "idMansioni";
    public static final String mansione = "mansione";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";


    public Mansioni(){
        setNomeTabella("Mansioni");

        aggiungiCampo(idMansioni, "INTEGER");
        aggiungiCampo(mansione, "TEXT");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");

        // Here the numerator and key are set after all columns are added, the reverse of the order
        // used in GruppiPlannerDettaglio.
        setCampoNumeratore(idMansioni);
        aggiungiCampoChiave(idMansioni);
    }
}
