/*
 * Declares the AssScadenzaParametroCampoAgg table. Its eight columns pair an idScadenza with an
 * idCampoAgg and NUMERIC passo and limite, and it is numbered and keyed by
 * idAssScadenzaParametroCampoAgg. Unlike AssScadenzaAssParametriVeicoloAttrezzatura, it has no
 * valAssoluto or daSincronizzare column.
 */
package app.outlink.gol.tables;

public class AssScadenzaParametroCampoAgg extends AbstractTable {

    public static final String idAssScadenzaParametroCampoAgg = "idAssScadenzaParametroCampoAgg";
    public static final String idScadenza = "idScadenza";
    public static final  String idCampoAgg = "idCampoAgg";
    public static final String passo = "passo";
    public static final  String limite = "limite";
    public static final  String idOperatore = "idOperatore";
    public static final String DataModifica = "DataModifica";
    public static final String DataInserimento = "DataInserimento";

    public AssScadenzaParametroCampoAgg() {
        super();
        setNomeTabella("AssScadenzaParametroCampoAgg");
        setCampoNumeratore(idAssScadenzaParametroCampoAgg);
        aggiungiCampoChiave(idAssScadenzaParametroCampoAgg);
        aggiungiCampo(idAssScadenzaParametroCampoAgg , "INTEGER" );
        aggiungiCampo(idScadenza , "INTEGER" );
        aggiungiCampo(idCampoAgg , "INTEGER" );
        // passo and limite are NUMERIC, matching the same-named columns in
        // AssScadenzaAssParametriVeicoloAttrezzatura.
        aggiungiCampo(passo , "NUMERIC" );
        aggiungiCampo(limite , "NUMERIC" );
        aggiungiCampo(idOperatore , "INTEGER" );
        aggiungiCampo(DataModifica , "DATE" );
        aggiungiCampo(DataInserimento , "DATE" );

    }
}
