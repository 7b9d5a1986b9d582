/*
 * Declares the AssProdottoFornitore table. It has twelve columns and is numbered and keyed by
 * idAssProdottoFornitore, with no query overrides. The three price columns, prezzoFornitore,
 * prezzoDiAcquistoFinito and prezzoFornitoreOriginale, are NUMERIC, while FornDefault and
 * ggTempoDiFornitura are INTEGER.
 */
package app.outlink.gol.tables;

public class AssProdottoFornitore extends AbstractTable {

    public static final String idAssProdottoFornitore = "idAssProdottoFornitore";
    public static final String idProdotto = "idProdotto";
    public static final String idFornitore = "idFornitore";
    public static final String codiceArticoloFornitore = "codiceArticoloFornitore";
    public static final String prezzoFornitore = "prezzoFornitore";
    public static final String FornDefault = "FornDefault";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String prezzoDiAcquistoFinito = "prezzoDiAcquistoFinito";
    public static final String ggTempoDiFornitura = "ggTempoDiFornitura";
    public static final String prezzoFornitoreOriginale = "prezzoFornitoreOriginale";

    public AssProdottoFornitore() {
        super();
        setNomeTabella("AssProdottoFornitore");
        // The numerator is named first, then the twelve columns are added, and only then is the
        // same column marked as key.
        setCampoNumeratore(idAssProdottoFornitore);
        aggiungiCampo(idAssProdottoFornitore , "INTEGER" );
        aggiungiCampo(idProdotto , "INTEGER" );
        aggiungiCampo(idFornitore , "INTEGER" );
        // codiceArticoloFornitore is the only TEXT column in this table.
        aggiungiCampo(codiceArticoloFornitore , "TEXT" );
        aggiungiCampo(prezzoFornitore , "NUMERIC" );
        aggiungiCampo(FornDefault , "INTEGER" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(DataModifica , "DATE" );
        aggiungiCampo(idOperatore , "INTEGER" );
        aggiungiCampo(prezzoDiAcquistoFinito , "NUMERIC" );
        aggiungiCampo(ggTempoDiFornitura , "INTEGER" );
        aggiungiCampo(prezzoFornitoreOriginale , "NUMERIC" );
        aggiungiCampoChiave(idAssProdottoFornitore);
    }
}
