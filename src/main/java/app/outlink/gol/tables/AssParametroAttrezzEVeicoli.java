/*
 * Declares the AssParametroAttrezzEVeicoli table. It has eleven columns with their type strings,
 * and idAssParametroAttrezzEVeicoli is both numerator field and only key. No query methods are
 * overridden.
 */
package app.outlink.gol.tables;

public class AssParametroAttrezzEVeicoli extends AbstractTable {


    public static final String idAssParametroAttrezzEVeicoli = "idAssParametroAttrezzEVeicoli";
    public static final String idParametro = "idParametro";
    /**
     * The column named simply id is an INTEGER separate from the key
     * idAssParametroAttrezzEVeicoli. It is registered right before the TEXT column tipo.
     */
    public static final String id = "id";
    public static final String tipo = "tipo";
    /**
     * frequenzaGG is stored as INTEGER, and dataUltimoAgg beside it as DATE.
     */
    public static final String frequenzaGG = "frequenzaGG";
    public static final String dataUltimoAgg = "dataUltimoAgg";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String daSincronizzare = "daSincronizzare";
    public static final String valAssoluto = "valAssoluto";


    public AssParametroAttrezzEVeicoli() {
        super();

        setNomeTabella("AssParametroAttrezzEVeicoli");
        setCampoNumeratore(idAssParametroAttrezzEVeicoli);
        aggiungiCampo(idAssParametroAttrezzEVeicoli , "INTEGER" );
        aggiungiCampo(idParametro , "INTEGER" );
        aggiungiCampo(id , "INTEGER" );
        aggiungiCampo(tipo , "TEXT" );
        aggiungiCampo(frequenzaGG , "INTEGER" );
        aggiungiCampo(dataUltimoAgg , "DATE" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(DataModifica , "DATE" );
        aggiungiCampo(idOperatore , "INTEGER" );
        aggiungiCampo(daSincronizzare , "INTEGER" );
        // valAssoluto is NUMERIC, the same type that AssScadenzaAssParametriVeicoloAttrezzatura
        // gives its own valAssoluto column.
        aggiungiCampo(valAssoluto , "NUMERIC" );
        aggiungiCampoChiave(idAssParametroAttrezzEVeicoli);

    }
}
