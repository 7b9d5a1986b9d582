/*
 * Declares the AssScadenzaAssParametriVeicoloAttrezzatura table. Its ten columns join an
 * idScadenza to an idAssParametroAttrezzEVeicoli, with NUMERIC passo, limite and valAssoluto, and
 * it is numbered and keyed by idAssScadenzaAssParametriVeicoloAttrezzatura. The
 * idAssParametroAttrezzEVeicoli column has the same name as the key of
 * AssParametroAttrezzEVeicoli. AssScadenzaParametroCampoAgg holds passo and limite with the same
 * types, against an idCampoAgg instead.
 */
package app.outlink.gol.tables;

public class AssScadenzaAssParametriVeicoloAttrezzatura extends AbstractTable {


    public static final String idAssScadenzaAssParametriVeicoloAttrezzatura = "idAssScadenzaAssParametriVeicoloAttrezzatura";
    public static final String idScadenza = "idScadenza";
    public static final String idAssParametroAttrezzEVeicoli = "idAssParametroAttrezzEVeicoli";
    public static final String passo = "passo";
    public static final String limite = "limite";
    public static final String valAssoluto = "valAssoluto";         // NUMERIC
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String daSincronizzare = "daSincronizzare";


    public AssScadenzaAssParametriVeicoloAttrezzatura() {
        super();
        setNomeTabella("AssScadenzaAssParametriVeicoloAttrezzatura");
        // The numerator column is also the only key, marked after all ten columns are added.
        setCampoNumeratore(idAssScadenzaAssParametriVeicoloAttrezzatura);
        aggiungiCampo(idAssScadenzaAssParametriVeicoloAttrezzatura , "INTEGER" );
        aggiungiCampo(idScadenza , "INTEGER" );
        aggiungiCampo(idAssParametroAttrezzEVeicoli , "INTEGER" );
        aggiungiCampo(passo , "NUMERIC" );
        aggiungiCampo(limite , "NUMERIC" );
        aggiungiCampo(valAssoluto , "NUMERIC" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(DataModifica , "DATE" );
        aggiungiCampo(idOperatore , "INTEGER" );
        // daSincronizzare is registered here, but this class has no query that reads it.
        aggiungiCampo(daSincronizzare , "INTEGER" );
        aggiungiCampoChiave(idAssScadenzaAssParametriVeicoloAttrezzatura);

    }
}
