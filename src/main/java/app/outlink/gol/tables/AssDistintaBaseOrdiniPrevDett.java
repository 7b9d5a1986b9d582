/*
 * Declares the AssDistintaBaseOrdiniPrevDett table. Each row ties an idProdotto/idSottoProdotto
 * pair to an idOrdinePreventivoDettaglio, with quantities, unit and total cost, price, position,
 * reservation data and alternative flags. The constructor registers every column with
 * AbstractTable and sets idAssDistintaBaseOrdiniPrevDett as counter and as key. It repeats the
 * alternative columns of AssDistintaBase (alternativa, alternativaDefault, alternativaEquivalente,
 * RaggAlternativa) under the same names.
 */
package app.outlink.gol.tables;

public class AssDistintaBaseOrdiniPrevDett extends AbstractTable{

    public static final String idAssDistintaBaseOrdiniPrevDett = "idAssDistintaBaseOrdiniPrevDett";
    public static final String idProdotto = "idProdotto";
    public static final String idSottoProdotto = "idSottoProdotto";
    public static final String qta = "qta";
    public static final String costoUnitario = "costoUnitario";
    public static final String costoTotale = "costoTotale";
    public static final String idOrdinePreventivoDettaglio = "idOrdinePreventivoDettaglio";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String prezzoUnitario = "prezzoUnitario";
    public static final String posizione = "posizione";
    public static final String note = "note";
    public static final String prenotatoDB = "prenotatoDB";
    public static final String idOperatorePrenotazioneDB = "idOperatorePrenotazioneDB";
    public static final String dataRichApprovigionamento = "dataRichApprovigionamento";
    public static final String qtaUnitaria = "qtaUnitaria";
    public static final String alternativa = "alternativa";
    public static final String alternativaDefault = "alternativaDefault";
    public static final String alternativaEquivalente = "alternativaEquivalente";
    public static final String RaggAlternativa = "RaggAlternativa";
    public static final String idAttivita="idAttivita";
    public static final String qtaSpeditaDB="qtaSpeditaDB";
    public static final String idAttivitaMaterialeEvadibilita="idAttivitaMaterialeEvadibilita";

    public AssDistintaBaseOrdiniPrevDett() {
        super();

        setNomeTabella("AssDistintaBaseOrdiniPrevDett");

        // The counter column and the key column are the same, and the key is registered before the
        // columns.
        setCampoNumeratore(idAssDistintaBaseOrdiniPrevDett);

        aggiungiCampoChiave(idAssDistintaBaseOrdiniPrevDett);

        aggiungiCampo(idAssDistintaBaseOrdiniPrevDett , "INTEGER");
        aggiungiCampo(idProdotto , "INTEGER");
        aggiungiCampo(idSottoProdotto, "INTEGER");
        // Every quantity and money column (qta, costoUnitario, costoTotale, prezzoUnitario,
        // qtaUnitaria, qtaSpeditaDB) is NUMERIC; nothing in this constructor ties costoTotale to
        // costoUnitario and qta.
        aggiungiCampo(qta, "NUMERIC");
        aggiungiCampo(costoUnitario, "NUMERIC");
        aggiungiCampo(costoTotale, "NUMERIC");
        aggiungiCampo(idOrdinePreventivoDettaglio, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(prezzoUnitario, "NUMERIC");
        aggiungiCampo(posizione, "INTEGER");
        aggiungiCampo(note, "TEXT");
        // prenotatoDB is an INTEGER flag, and idOperatorePrenotazioneDB is stored as a separate
        // column next to the idOperatore above.
        aggiungiCampo(prenotatoDB, "INTEGER");
        aggiungiCampo(idOperatorePrenotazioneDB, "INTEGER");
        // dataRichApprovigionamento is a DATE.
        aggiungiCampo(dataRichApprovigionamento, "DATE");
        aggiungiCampo(qtaUnitaria, "NUMERIC");
        aggiungiCampo(alternativa, "INTEGER");
        aggiungiCampo(alternativaDefault, "INTEGER");
        aggiungiCampo(alternativaEquivalente, "INTEGER");
        aggiungiCampo(RaggAlternativa, "TEXT");
        aggiungiCampo(idAttivita,"INTEGER");
        aggiungiCampo(qtaSpeditaDB, "NUMERIC");
        // idAttivitaMaterialeEvadibilita also appears in AssApprovigionamentoOrdiniPrevDett under
        // the same name and type.
        aggiungiCampo(idAttivitaMaterialeEvadibilita,"INTEGER");


    }
}
