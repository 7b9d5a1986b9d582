/*
 * Declares the AssApprovigionamentoOrdiniPrevDett table. Each row ties an idProdotto and a
 * quantity to an idOrdinePreventivoDettaglio, with request and delivery check flags and their own
 * quantities. The constructor registers the table name, counter, key and columns through
 * AbstractTable calls. The constants give the same column names to other code.
 */
package app.outlink.gol.tables;

public class AssApprovigionamentoOrdiniPrevDett extends AbstractTable {

    public static final String idAssApprovigionamentoOrdiniPrevDett="idAssApprovigionamentoOrdiniPrevDett";
    public static final String idProdotto="idProdotto";
    public static final String qta="qta";
    public static final String idOrdinePreventivoDettaglio="idOrdinePreventivoDettaglio";
    public static final String DataApprovigionamento="DataApprovigionamento";
    public static final String Note="Note";
    public static final String ApprSuRichiesta="ApprSuRichiesta";
    public static final String idAssOrigine="idAssOrigine";
    public static final String idOperatore="idOperatore";
    public static final String DataModifica="DataModifica";
    public static final String DataInserimento="DataInserimento";
    public static final String checkRichiesta="checkRichiesta";
    public static final String checkConsegna="checkConsegna";
    public static final String qtaCheckRichiesta="qtaCheckRichiesta";
    public static final String qtaCheckConsegna="qtaCheckConsegna";
    public static final String idAssDistintaBaseOrdiniPrevDett="idAssDistintaBaseOrdiniPrevDett";
    public static final String idAttivita="idAttivita";
    public static final String idAttivitaMaterialeEvadibilita="idAttivitaMaterialeEvadibilita";

    public AssApprovigionamentoOrdiniPrevDett() {
        super();

        setNomeTabella("AssApprovigionamentoOrdiniPrevDett");

        // idAssApprovigionamentoOrdiniPrevDett is both counter and key.
        setCampoNumeratore(idAssApprovigionamentoOrdiniPrevDett);

        // The key is registered before the columns here, while most other tables in this package
        // add it after the columns.
        aggiungiCampoChiave(idAssApprovigionamentoOrdiniPrevDett);

        aggiungiCampo(idAssApprovigionamentoOrdiniPrevDett, "INTEGER");
        aggiungiCampo(idProdotto, "INTEGER");
        // qta and the two qtaCheck columns use NUMERIC rather than INTEGER, so quantities can hold
        // fractional values.
        aggiungiCampo(qta, "NUMERIC");
        aggiungiCampo(idOrdinePreventivoDettaglio, "INTEGER");
        aggiungiCampo(DataApprovigionamento, "DATE");
        aggiungiCampo(Note, "TEXT");
        aggiungiCampo(ApprSuRichiesta, "INTEGER");
        aggiungiCampo(idAssOrigine, "INTEGER");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(DataInserimento, "DATE");
        // checkRichiesta and checkConsegna are INTEGER flags; each has a matching NUMERIC quantity
        // column (qtaCheckRichiesta, qtaCheckConsegna).
        aggiungiCampo(checkRichiesta, "INTEGER");
        aggiungiCampo(checkConsegna, "INTEGER");
        aggiungiCampo(qtaCheckRichiesta, "NUMERIC");
        aggiungiCampo(qtaCheckConsegna, "NUMERIC");
        // The row also refers to an idAssDistintaBaseOrdiniPrevDett, which is the counter column
        // of the AssDistintaBaseOrdiniPrevDett table in this package.
        aggiungiCampo(idAssDistintaBaseOrdiniPrevDett, "INTEGER");
        aggiungiCampo(idAttivita, "INTEGER");
        aggiungiCampo(idAttivitaMaterialeEvadibilita, "INTEGER");
    }
}
