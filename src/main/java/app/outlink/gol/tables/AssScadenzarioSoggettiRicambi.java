/*
 * Declares the AssScadenzarioSoggettiRicambi table for the AbstractTable base. Each public
 * constant holds a column name as a string equal to its own identifier, so callers can refer to
 * columns without literal strings. The constructor passes the table name, each column with a type
 * string, and the key column to inherited methods.
 */
package app.outlink.gol.tables;

public class AssScadenzarioSoggettiRicambi extends AbstractTable
{
    public static final String idAssScadenzarioSoggettiRicambi = "idAssScadenzarioSoggettiRicambi";
    public static final String idSoggetto = "idSoggetto";
    public static final String idSottoProdotto = "idSottoProdotto";
    public static final String manuale = "manuale";
    public static final String qta = "qta";
    public static final String DataInserimento = "DataInserimento";
    public static final String idProdotto = "idProdotto";
    public static final String note = "note";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String nascosto = "nascosto";
    public static final String idSoggettoRicambi = "idSoggettoRicambi";
    public static final String nonOrdinabile = "nonOrdinabile";

    public AssScadenzarioSoggettiRicambi()
    {
        setNomeTabella("AssScadenzarioSoggettiRicambi");
        aggiungiCampo(idAssScadenzarioSoggettiRicambi, "INTEGER");
        aggiungiCampo(idSoggetto, "INTEGER");
        aggiungiCampo(idProdotto, "INTEGER");
        aggiungiCampo(idSottoProdotto, "INTEGER");
        // qta is the only NUMERIC column here; every other column is INTEGER, DATE or TEXT.
        aggiungiCampo(qta, "NUMERIC");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(nonOrdinabile, "INTEGER");
        aggiungiCampo(manuale, "INTEGER");
        aggiungiCampo(nascosto, "INTEGER");
        aggiungiCampo(note, "TEXT");
        aggiungiCampo(idSoggettoRicambi, "INTEGER");
        // The key is registered after all thirteen columns. Unlike most tables in this package,
        // this constructor makes no setCampoNumeratore call.
        aggiungiCampoChiave(idAssScadenzarioSoggettiRicambi);
    }
}
