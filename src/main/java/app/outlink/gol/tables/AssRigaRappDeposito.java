/*
 * Declares the AssRigaRappDeposito table. Its eight columns record an idRapportinoDettaglio, an
 * idDeposito and a NUMERIC qta, and it is numbered and keyed by idAssRigaRappDeposito. It
 * registers daSincronizzare just as AssMatricolaProdotto does. Because it has no overrides,
 * though, no query in this class filters on that column.
 */
package app.outlink.gol.tables;

public class AssRigaRappDeposito  extends AbstractTable {

    public static final String idAssRigaRappDeposito = "idAssRigaRappDeposito";
    public static final String idRapportinoDettaglio = "idRapportinoDettaglio";
    public static final String idDeposito = "idDeposito";
    public static final String DataInserimento = "DataInserimento";      // DATE
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String qta = "qta";                  // NUMERIC
    public static final String daSincronizzare = "daSincronizzare"; // INTEGER



    public AssRigaRappDeposito() {
        super();
        setNomeTabella("AssRigaRappDeposito");
        setCampoNumeratore(idAssRigaRappDeposito);
        aggiungiCampo(idAssRigaRappDeposito , "INTEGER" );
        aggiungiCampo(idRapportinoDettaglio , "INTEGER" );
        aggiungiCampo(idDeposito , "INTEGER" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(DataModifica , "DATE" );
        aggiungiCampo(idOperatore , "INTEGER" );
        aggiungiCampo(qta , "NUMERIC" );
        // daSincronizzare is registered as INTEGER, the same type AssMatricolaProdotto compares
        // with 1.
        aggiungiCampo(daSincronizzare , "INTEGER" );
        aggiungiCampoChiave(idAssRigaRappDeposito);
    }
}
