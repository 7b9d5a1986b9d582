/*
 * Describes the StartStopBackup table. It repeats every StartStop column with the same name and
 * type, and adds its own key idStartStopBackup plus dataInserimento and idSessione. It overrides
 * no methods, so new-row selection and session stamping follow the AbstractTable defaults.
 */
package app.outlink.gol.tables;

public class StartStopBackup extends AbstractTable {

    public static final String valorePerStampaStart = "valorePerStampaStart";
    public static final String idAttivita = "idAttivita";
    /**
     * idStartStopBackup is this table's own id, used as both the numbering field and the only key.
     */
    public static final String idStartStopBackup = "idStartStopBackup";
    public static final String idOperatore = "idOperatore";
    public static final String oraStart = "oraStart";
    public static final String oraStop = "oraStop";
    public static final String oraStartMan = "oraStartMan";
    public static final String oraStopMan = "oraStopMan";
    public static final String gpsStart = "gpsStart";
    public static final String gpsStop = "gpsStop";
    public static final String visibile = "visibile";
    public static final String valorePerStampaStop = "valorePerStampaStop";
    public static final String idRapportinoDettaglio = "idRapportinoDettaglio";
    public static final String durataMinuti = "durataMinuti";
    public static final String idStartStopOrigine = "idStartStopOrigine";
    public static final String duplicato = "duplicato";
    public static final String idRapportino = "idRapportino";
    public static final String dataInserimento = "dataInserimento";
    /**
     * Here idStartStop is an ordinary INTEGER column, not the key as it is in StartStop, so
     * several backup rows may carry the same idStartStop.
     */
    public static final String idStartStop = "idStartStop";
    /**
     * idSessione is registered as TEXT, unlike the INTEGER ids around it.
     */
    public static final String idSessione = "idSessione";

    public StartStopBackup() {
        super();
        this.setNomeTabella("StartStopBackup");
        this.setCampoNumeratore(idStartStopBackup);
        this.aggiungiCampo(idStartStopBackup, "INTEGER");
        this.aggiungiCampo(idStartStop, "INTEGER");
        this.aggiungiCampo(idAttivita, "INTEGER");
        this.aggiungiCampo(oraStart, "DATE");
        this.aggiungiCampo(oraStop, "DATE");
        this.aggiungiCampo(gpsStart, "TEXT");
        this.aggiungiCampo(gpsStop, "TEXT");
        this.aggiungiCampo(oraStartMan, "DATE");
        this.aggiungiCampo(oraStopMan, "DATE");
        this.aggiungiCampo(visibile, "INTEGER");
        this.aggiungiCampo(idOperatore, "INTEGER");
        this.aggiungiCampo(idRapportinoDettaglio, "INTEGER");
        this.aggiungiCampo(valorePerStampaStart, "TEXT");
        this.aggiungiCampo(valorePerStampaStop, "TEXT");
        this.aggiungiCampo(durataMinuti, "TEXT");
        this.aggiungiCampo(idStartStopOrigine, "INTEGER");
        this.aggiungiCampo(duplicato, "INTEGER");
        this.aggiungiCampo(idRapportino, "INTEGER");
        // dataInserimento and idSessione are the only columns besides idStartStopBackup that
        // StartStop lacks. All the others keep StartStop's names and types, so the columns line up
        // one to one.
        this.aggiungiCampo(dataInserimento, "DATE");
        this.aggiungiCampo(idSessione, "TEXT");

        this.aggiungiCampoChiave(idStartStopBackup);
    }


}
