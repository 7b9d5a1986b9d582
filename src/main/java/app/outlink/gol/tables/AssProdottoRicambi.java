/*
 * Declares the AssProdottoRicambi table. Its rows carry an idProdotto, an idSottoProdotto and a
 * quantity, together with operator and date columns. The table has nine columns, is numbered and
 * keyed by idAssProdottoRicambi, and overrides no query methods.
 */
package app.outlink.gol.tables;

public class AssProdottoRicambi extends AbstractTable {

    public static final String idAssProdottoRicambi = "idAssProdottoRicambi";
    public static final String idProdotto = "idProdotto";
    public static final String idSottoProdotto = "idSottoProdotto";
    public static final String qta = "qta";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String nonOrdinabile = "nonOrdinabile";
    public static final String idSoggettoRicambi = "idSoggettoRicambi";

    public AssProdottoRicambi() {
        super();
        setNomeTabella("AssProdottoRicambi");
        setCampoNumeratore(idAssProdottoRicambi);
        aggiungiCampo(idAssProdottoRicambi , "INTEGER" );
        aggiungiCampo(idProdotto , "INTEGER" );
        aggiungiCampo(idSottoProdotto , "INTEGER" );
        // qta is NUMERIC, unlike the INTEGER id columns around it.
        aggiungiCampo(qta , "NUMERIC" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(DataModifica , "DATE" );
        aggiungiCampo(idOperatore , "INTEGER" );
        // nonOrdinabile and idSoggettoRicambi are both registered as INTEGER.
        aggiungiCampo(nonOrdinabile , "INTEGER" );
        aggiungiCampo(idSoggettoRicambi , "INTEGER" );
        aggiungiCampoChiave(idAssProdottoRicambi);
    }
}
