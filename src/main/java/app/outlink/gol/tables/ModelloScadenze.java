/*
 * Defines the ModelloScadenze table. It has eleven columns, including three DATE columns and a
 * TEXT Icona column, and idModelloScadenze is both numerator and key.
 */
package app.outlink.gol.tables;

public class ModelloScadenze extends AbstractTable {

    //region DICHIARAZIONE CAMPI
    public static final String idModelloScadenze = "idModelloScadenze";
    public static final String nome = "nome";
    public static final String descrizione = "descrizione";
    public static final String note = "note";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento";
    public static final String idDitta = "idDitta";
    public static final String dataRevisione = "dataRevisione";
    public static final String idCategoria = "idCategoria";
    public static final String Icona = "Icona";
    //endregion

    public ModelloScadenze() {
        setNomeTabella("ModelloScadenze");
        // The numerator is set first and is the same column registered as the key at the end of
        // the constructor.
        setCampoNumeratore(idModelloScadenze);

        aggiungiCampo(idModelloScadenze, "INTEGER");
        aggiungiCampo(nome, "TEXT");
        aggiungiCampo(descrizione, "TEXT");
        aggiungiCampo(note, "TEXT");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(idDitta, "INTEGER");
        // dataRevisione is a third DATE column, separate from DataInserimento and DataModifica.
        aggiungiCampo(dataRevisione, "DATE");
        aggiungiCampo(idCategoria, "INTEGER");
        aggiungiCampo(Icona, "TEXT");

        aggiungiCampoChiave(idModelloScadenze);
    }
}
