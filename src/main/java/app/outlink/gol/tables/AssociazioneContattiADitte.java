/*
 * Declares the AssociazioneContattiADitte table. Constants give the nine column names, and the
 * constructor sets the table name and makes idAssociazione both numerator and key before adding
 * each column with its type string through AbstractTable methods.
 */
package app.outlink.gol.tables;

public class AssociazioneContattiADitte extends AbstractTable
{
    public static final String idAssociazione = "idAssociazione";
    public static final String idContatto = "idContatto";
    public static final String idDitta = "idDitta";
    public static final String idPartitario = "idPartitario";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String idOrdineDefault = "idOrdineDefault";
    public static final String idDepositoMobile = "idDepositoMobile";

    public AssociazioneContattiADitte()
    {
        setNomeTabella("AssociazioneContattiADitte");
        setCampoNumeratore(idAssociazione);
        aggiungiCampoChiave(idAssociazione);

        // idAssociazione is the numerator and the key, yet it is added with type TEXT. Every other
        // id column in this table is INTEGER.
        aggiungiCampo(idAssociazione, "TEXT");
        aggiungiCampo(idContatto, "INTEGER");
        aggiungiCampo(idDitta, "INTEGER");
        aggiungiCampo(idPartitario, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(idOrdineDefault, "INTEGER");
        aggiungiCampo(idDepositoMobile, "INTEGER");
    }
}
