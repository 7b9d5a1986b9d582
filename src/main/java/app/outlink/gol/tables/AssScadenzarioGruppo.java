/*
 * Declares the AssScadenzarioGruppo table. Its five columns link an idScadenza to an idGruppo, and
 * it is numbered and keyed by idAssScadenzarioGruppo. It registers DataInserimento but no
 * DataModifica column.
 */
package app.outlink.gol.tables;

public class AssScadenzarioGruppo extends AbstractTable {

    public final static String idAssScadenzarioGruppo = "idAssScadenzarioGruppo";
    public final static String idScadenza = "idScadenza";
    public final static String idGruppo = "idGruppo";
    public final static String DataInserimento = "DataInserimento";
    public final static String idOperatore = "idOperatore";


    public AssScadenzarioGruppo() {
        super();
        setNomeTabella("AssScadenzarioGruppo");
        setCampoNumeratore(idAssScadenzarioGruppo);
        aggiungiCampo(idAssScadenzarioGruppo , "INTEGER" );
        aggiungiCampo(idScadenza , "INTEGER" );
        aggiungiCampo(idGruppo , "INTEGER" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(idOperatore , "INTEGER" );
        aggiungiCampoChiave(idAssScadenzarioGruppo);
    }
}
