/*
 * Declares the layout of the AssModelliDatiUlterioriAttivita table. It has eleven columns, each
 * registered with a type string, and idAssModelliDatiUlterioriAttivita serves as both numerator
 * field and key. The class overrides no query methods, so it keeps whatever AbstractTable provides
 * for new rows and session stamps.
 */
package app.outlink.gol.tables;

public class AssModelliDatiUlterioriAttivita extends AbstractTable {

    public static final String idAssModelliDatiUlterioriAttivita = "idAssModelliDatiUlterioriAttivita";
    public static final String idModelloDatiUlteriori = "idModelloDatiUlteriori";
    public static final String idAttivita = "idAttivita";
    public static final String idAttivitaProduzione = "idAttivitaProduzione";
    public static final String DataInserimento = "DataInserimento"; // DATE
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String idTestReport = "idTestReport";
    public static final String nomeFirmaCliente = "nomeFirmaCliente";
    public static final String nomeFirmaOperatore = "nomeFirmaOperatore";
    public static final String daSincronizzare = "daSincronizzare";

    public AssModelliDatiUlterioriAttivita() {
        super();
        setNomeTabella("AssModelliDatiUlterioriAttivita");
        // The numerator column is named before the columns are added, and it is marked as key
        // after all of them.
        setCampoNumeratore(idAssModelliDatiUlterioriAttivita);
        aggiungiCampo(idAssModelliDatiUlterioriAttivita, "INTEGER");
        aggiungiCampo(idModelloDatiUlteriori, "INTEGER");
        aggiungiCampo(idAttivita, "INTEGER");
        aggiungiCampo(idAttivitaProduzione, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(idTestReport, "INTEGER");
        // The two signature-name columns are the only TEXT columns in this table.
        aggiungiCampo(nomeFirmaCliente ,"TEXT");
        aggiungiCampo(nomeFirmaOperatore ,"TEXT");
        // daSincronizzare is registered as INTEGER, but no query in this class reads it.
        aggiungiCampo(daSincronizzare,"INTEGER");
        aggiungiCampoChiave(idAssModelliDatiUlterioriAttivita);

    }
}
