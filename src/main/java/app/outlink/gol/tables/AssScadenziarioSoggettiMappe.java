/*
 * Declares the AssScadenziarioSoggettiMappe table. Constants give the column names, and the
 * constructor registers the table name, the numerator, the key and eight typed columns through
 * AbstractTable methods.
 */
package app.outlink.gol.tables;

public class AssScadenziarioSoggettiMappe extends AbstractTable
{
    public static final String idAssScadenziarioSoggettiMappe = "idAssScadenziarioSoggettiMappe";
    public static final String idSoggettoMappa = "idSoggettoMappa";
    public static final String idSoggettoVisibile = "idSoggettoVisibile";
    public static final String idOperatore = "idOperatore";
    public static final String DataModifica = "DataModifica";
    public static final String DataInserimento = "DataInserimento";
    public static final String daSincronizzare = "daSincronizzare";
    public static final String daCancellare = "daCancellare";

    public AssScadenziarioSoggettiMappe()
    {
        setNomeTabella("AssScadenziarioSoggettiMappe");
        // The numerator and the key are both set to idAssScadenziarioSoggettiMappe before that
        // column is added on the line below. At this point the column list does not yet hold that
        // name.
        setCampoNumeratore(idAssScadenziarioSoggettiMappe);
        aggiungiCampoChiave(idAssScadenziarioSoggettiMappe);

        aggiungiCampo(idAssScadenziarioSoggettiMappe, "INTEGER");
        aggiungiCampo(idSoggettoMappa, "INTEGER");
        aggiungiCampo(idSoggettoVisibile, "INTEGER");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(daSincronizzare, "INTEGER");
        aggiungiCampo(daCancellare, "INTEGER");
    }
}
