/*
 * Declares the AssRapportiniFornitoreSoggetti table. Its six columns link an idFile to an
 * idSoggetto, and it is numbered and keyed by idAssociazione, with no query overrides.
 */
package app.outlink.gol.tables;

public class AssRapportiniFornitoreSoggetti extends AbstractTable {

    public static final String idAssociazione = "idAssociazione";
    public static final String idFile = "idFile";
    public static final String idSoggetto = "idSoggetto";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";

    public AssRapportiniFornitoreSoggetti() {
        super();
        setNomeTabella("AssRapportiniFornitoreSoggetti");
        // AssRigheCommesseDocumenti uses the same column name idAssociazione as its numerator,
        // under its own table name set by setNomeTabella.
        setCampoNumeratore(idAssociazione);
        aggiungiCampo(idAssociazione , "INTEGER" );
        aggiungiCampo(idFile , "INTEGER" );
        aggiungiCampo(idSoggetto , "INTEGER" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(DataModifica , "DATE" );
        aggiungiCampo(idOperatore , "INTEGER" );
        aggiungiCampoChiave(idAssociazione);
    }
}
