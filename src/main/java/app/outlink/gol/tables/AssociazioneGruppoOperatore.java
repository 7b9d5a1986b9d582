/*
 * Declares the AssociazioneGruppoOperatore table. Constants name its ten columns. The constructor
 * sets the table name and the numerator, adds each column with a type string, and registers the
 * key last through AbstractTable methods.
 */
package app.outlink.gol.tables;

public class AssociazioneGruppoOperatore extends AbstractTable
{
    public static final String idAssociazione = "idAssociazione";
    public static final String idGruppo = "idGruppo";
    public static final String idOperatoreAss = "idOperatoreAss";
    public static final String idAnagraficaAss = "idAnagraficaAss";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String DataInserimento = "DataInserimento";
    public static final String idDitta = "idDitta";
    public static final String responsabile = "responsabile";
    public static final String idServizioDefault = "idServizioDefault";

    public AssociazioneGruppoOperatore()
    {
        setNomeTabella("AssociazioneGruppoOperatore");
        setCampoNumeratore(idAssociazione);
        // As in AssociazioneContattiADitte, idAssociazione is typed TEXT while serving as the
        // numerator. The key call comes only after all ten columns are added.
        aggiungiCampo(idAssociazione, "TEXT");
        aggiungiCampo(idGruppo, "INTEGER");
        aggiungiCampo(idOperatoreAss, "INTEGER");
        aggiungiCampo(idAnagraficaAss, "INTEGER");
        aggiungiCampo(DataModifica, "DATE");
        // idOperatore is a separate column from idOperatoreAss above, so a row holds both values
        // independently.
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(idDitta, "INTEGER");
        aggiungiCampo(responsabile, "INTEGER");
        aggiungiCampo(idServizioDefault, "INTEGER");
        aggiungiCampoChiave(idAssociazione);
    }
}
