/*
 * Declares the AssSoggettoAcquisto table. Constants name its nine columns, and the constructor
 * sets the table name and makes idAssSoggettoAcquisto both numerator and key. It then adds each
 * column with its type string through AbstractTable methods.
 */
package app.outlink.gol.tables;

public class AssSoggettoAcquisto extends AbstractTable
{
    public static final String idAssSoggettoAcquisto = "idAssSoggettoAcquisto";
    public static final String idSoggetto = "idSoggetto";
    public static final String Quantita = "Quantita";
    public static final String idRiga = "idRiga";
    public static final String idOrdiniFornitoriDettagli = "idOrdiniFornitoriDettagli";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idRigaDocumento = "idRigaDocumento";

    public AssSoggettoAcquisto()
    {
        setNomeTabella("AssSoggettoAcquisto");
        setCampoNumeratore(idAssSoggettoAcquisto);
        aggiungiCampoChiave(idAssSoggettoAcquisto);

        aggiungiCampo(idAssSoggettoAcquisto, "INTEGER");
        aggiungiCampo(idSoggetto, "INTEGER");
        // Quantita is NUMERIC, the only column of this table that is neither INTEGER nor DATE.
        aggiungiCampo(Quantita, "NUMERIC");
        aggiungiCampo(idRiga, "INTEGER");
        aggiungiCampo(idOrdiniFornitoriDettagli, "INTEGER");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idRigaDocumento, "INTEGER");

    }
}
