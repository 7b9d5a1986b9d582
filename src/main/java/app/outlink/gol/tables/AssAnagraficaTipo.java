/*
 * Declares the AssAnagraficaTipo table: an idAnagrafica and an idTipoCliente per row, with a
 * principale flag. The constructor registers the columns and key through AbstractTable calls.
 */
package app.outlink.gol.tables;

public class AssAnagraficaTipo extends AbstractTable {

    public static final String idAssAnagraficaTipo = "idAssAnagraficaTipo";
    public static final String idAnagrafica = "idAnagrafica";
    public static final String idTipoCliente = "idTipoCliente";
    public static final String principale = "principale";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";

    public AssAnagraficaTipo() {
        super();
        setNomeTabella("AssAnagraficaTipo");
        // The counter column and the key column are both idAssAnagraficaTipo.
        setCampoNumeratore(idAssAnagraficaTipo);
        aggiungiCampo(idAssAnagraficaTipo, "INTEGER");
        aggiungiCampo(idAnagrafica, "INTEGER");
        aggiungiCampo(idTipoCliente, "INTEGER");
        // principale is an INTEGER flag, not a boolean type.
        aggiungiCampo(principale, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampoChiave(idAssAnagraficaTipo);
    }
}
