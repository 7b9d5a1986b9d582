/*
 * Defines the MotivazioniAssenza table. It has eight columns, keyed on idMotivazione, and no
 * numerator column is set.
 */
package app.outlink.gol.tables;

public class MotivazioniAssenza extends AbstractTable {
    //region DICHIARAZIONE CAMPI
    public static final String idMotivazione = "idMotivazione";
    public static final String MotivazioneAssenza = "MotivazioneAssenza";
    public static final String DataInserimento = "DataInserimento";
    public static final String DataModifica = "DataModifica";
    public static final String idOperatore = "idOperatore";
    public static final String Riservata = "Riservata";
    /**
     * defaultFerie and defaultPermessi are separate INTEGER columns. A row can carry either flag
     * independently of the other.
     */
    public static final String defaultFerie = "defaultFerie";
    public static final String defaultPermessi = "defaultPermessi";
    //endregion

    public MotivazioniAssenza() {
        setNomeTabella("MotivazioniAssenza");

        // No setCampoNumeratore call is made here, unlike NoteAttivita and Mansioni.
        aggiungiCampo(idMotivazione, "INTEGER");
        aggiungiCampo(MotivazioneAssenza, "TEXT");
        aggiungiCampo(DataInserimento, "DATE");
        aggiungiCampo(DataModifica, "DATE");
        aggiungiCampo(idOperatore, "INTEGER");
        aggiungiCampo(Riservata, "INTEGER");
        aggiungiCampo(defaultFerie, "INTEGER");
        aggiungiCampo(defaultPermessi, "INTEGER");

        aggiungiCampoChiave(idMotivazione);
    }
}
