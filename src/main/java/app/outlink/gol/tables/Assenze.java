/*
 * Declares the Assenze table. The public constants give the names of its nineteen columns. The
 * constructor sets the table name and the numerator, adds every column with its type string, and
 * names idAssenza as the key last. Callers use the constants to refer to columns by name through
 * the AbstractTable base.
 */
package app.outlink.gol.tables;

public class Assenze extends AbstractTable
{
    public static final String idAssenza = "idAssenza";
    public static final String idMotivazioneAssenza = "idMotivazioneAssenza";
    public static final String idOperatoreAssente = "idOperatoreAssente";
    public static final String idDitta = "idDitta";
    public static final String assenzaDa = "assenzaDa";
    public static final String assenzaA = "assenzaA";
    public static final String Note = "Note";
    public static final String NoteApprovazione = "NoteApprovazione";
    public static final String idOperatoreApprovazione = "idOperatoreApprovazione";
    public static final String stato = "stato";
    public static final String NomeVeroFile = "NomeVeroFile";
    public static final String NomeFitFile = "NomeFitFile";
    public static final String oraDa = "oraDa";
    public static final String oraA = "oraA";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String daSincronizzare = "daSincronizzare";
    public static final String daCancellare = "daCancellare";
    public static final String richiediEliminazione = "richiediEliminazione";

    public Assenze()
    {
        setNomeTabella("Assenze");
        // The numerator is set before any column exists, while the key call waits until after all
        // nineteen columns are added at the end of the constructor.
        setCampoNumeratore(idAssenza);

        aggiungiCampo(idAssenza, "INTEGER");
        aggiungiCampo(idMotivazioneAssenza, "INTEGER");
        aggiungiCampo(idOperatoreAssente, "INTEGER");
        aggiungiCampo(idDitta, "INTEGER");
        // assenzaDa and assenzaA are DATE columns, while oraDa and oraA further down are TEXT. The
        // ora values are therefore stored as strings, apart from the DATE range.
        aggiungiCampo(assenzaDa, "DATE");
        aggiungiCampo(assenzaA, "DATE");
        aggiungiCampo(Note, "TEXT");
        aggiungiCampo(NoteApprovazione, "TEXT");
        aggiungiCampo(idOperatoreApprovazione, "INTEGER");
        aggiungiCampo(stato, "INTEGER");
        aggiungiCampo(NomeVeroFile, "TEXT");
        aggiungiCampo(NomeFitFile, "TEXT");
        aggiungiCampo(oraDa, "TEXT");
        aggiungiCampo(oraA, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        // daSincronizzare, daCancellare and richiediEliminazione are all stored as INTEGER
        // columns, like the id fields.
        aggiungiCampo(daSincronizzare, "INTEGER");
        aggiungiCampo(daCancellare, "INTEGER");
        aggiungiCampo(richiediEliminazione, "INTEGER");
        aggiungiCampoChiave(idAssenza);
    }
}
