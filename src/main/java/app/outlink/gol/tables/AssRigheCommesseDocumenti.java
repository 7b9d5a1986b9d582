/*
 * Declares the AssRigheCommesseDocumenti table. Its eleven columns link an
 * idOrdinePreventivoDettaglio to an idRigaDocumento and an idRigaDDT, with quantities qta and
 * qtaTrattata and a TEXT Destinatario. It is numbered and keyed by idAssociazione, and no query
 * methods are overridden.
 */
package app.outlink.gol.tables;

public class AssRigheCommesseDocumenti extends AbstractTable {

    public static final String idAssociazione = "idAssociazione";
    public static final String idOrdinePreventivoDettaglio = "idOrdinePreventivoDettaglio";
    public static final String idRigaDocumento = "idRigaDocumento";
    public static final String Destinatario = "Destinatario";
    public static final String qta = "qta";
    public static final String idRigaDDT = "idRigaDDT";
    public static final String qtaTrattata = "qtaTrattata";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idAssDistintaBaseOrdiniPrevDett = "idAssDistintaBaseOrdiniPrevDett";

    public AssRigheCommesseDocumenti() {
        super();
        setNomeTabella("AssRigheCommesseDocumenti");
        setCampoNumeratore(idAssociazione);
        aggiungiCampoChiave(idAssociazione);
        aggiungiCampo(idAssociazione , "INTEGER" );
        aggiungiCampo(idOrdinePreventivoDettaglio , "INTEGER" );
        aggiungiCampo(idRigaDocumento , "INTEGER" );
        // Destinatario is the only TEXT column in this table.
        aggiungiCampo(Destinatario , "TEXT" );
        aggiungiCampo(qta , "NUMERIC" );
        aggiungiCampo(idRigaDDT , "INTEGER" );
        aggiungiCampo(qtaTrattata , "INTEGER" );
        aggiungiCampo(idOperatore , "INTEGER" );
        aggiungiCampo(DataInserimento , "DATE" );
        aggiungiCampo(DataModifica , "DATE" );
        // idAssDistintaBaseOrdiniPrevDett is the last column added and is registered as INTEGER.
        aggiungiCampo(idAssDistintaBaseOrdiniPrevDett , "INTEGER" );

    }
}
