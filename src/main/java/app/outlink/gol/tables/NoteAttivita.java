/*
 * Defines the NoteAttivita table. It holds text notes linked by integer ids to an activity and a
 * contact. The constructor registers seven columns, then sets idNoteAttivita as both numerator and
 * key.
 */
package app.outlink.gol.tables;

public class NoteAttivita extends AbstractTable {

    //region DICHIARAZIONE CAMPI
    public static final String idNoteAttivita = "idNoteAttivita";
    public static final String idAttivita = "idAttivita";
    public static final String idContatto = "idContatto";
    /**
     * Nota is the only TEXT column. The remaining columns are ids and dates.
     */
    public static final String Nota = "Nota";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";


    //endregion

    public NoteAttivita() {
        setNomeTabella("NoteAttivita");

        aggiungiCampo(idNoteAttivita, "INTEGER");
        aggiungiCampo(idAttivita, "INTEGER");
        aggiungiCampo(idContatto, "INTEGER");
        aggiungiCampo(Nota, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");

        // The numerator and key are set after all columns, as in Mansioni.
        setCampoNumeratore(idNoteAttivita);
        aggiungiCampoChiave(idNoteAttivita);
    }
}
