/*
 * Describes the StartStop table of start/stop time records and customises how its new rows are
 * collected for synchronisation. Rows with a negative idStartStop are treated as new.
 * getRecordNuovi first prunes new rows that are orphaned, tied to activities in state D, H or I,
 * or started more than three months ago. It then deletes StartStopViaggi rows left without a
 * parent, and finally selects the remaining new rows whose report has daSincronizzare=1.
 * getQueryAggiornamentoCodiceUnivocoSessione builds the statement that stamps new rows with a sync
 * session id.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class StartStop extends AbstractTable {

    public static final String valorePerStampaStart = "valorePerStampaStart";
    public static final String idAttivita = "idAttivita";
    public static final String idStartStop = "idStartStop";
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

    public StartStop() {
        super();
        this.setNomeTabella("StartStop");
        this.setCampoNumeratore(idStartStop);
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
        this.aggiungiCampoChiave(idStartStop);
    }

    @Override
    public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException {

        // Deletes new rows whose idRapportino is null or matches no Rapportini row.
        // StartStop.class.getSimpleName() yields "StartStop", the same name passed to
        // setNomeTabella, so renaming the class would change the table these deletes target.
        db.eseguiQuery("delete from " + StartStop.class.getSimpleName() + " where idStartStop < 0 and (idRapportino is null or idRapportino not in (select idRapportino from Rapportini))");
        // Deletes new rows that already belong to a report (idRapportino > 0) when their Attivita
        // row has statoAttivita D, H or I. Rows with a non-positive idRapportino are left to the
        // other filters.
        db.eseguiQuery("delete from " + StartStop.class.getSimpleName() + " where idStartStop < 0 and idRapportino > 0 and idAttivita in (select idAttivita from Attivita where statoAttivita in ('D', 'H', 'I'))");

        // cal starts at the current moment and is moved back three months. If the target month is
        // shorter, Calendar clamps the day to that month's last day.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -3);
        // oraStart is compared numerically with Utility.dataOraToNumber(cal), so the three-month
        // cutoff only holds if the stored start time uses the same numeric form. A row with a null
        // oraStart fails the comparison and is kept.
        db.eseguiQuery("delete from " + StartStop.class.getSimpleName() + " where idStartStop < 0 and " + oraStart + " < " + Utility.dataOraToNumber(cal));

        // This runs after the three deletes, so trips whose StartStop row was just removed are
        // deleted as well. It has no sign filter: any StartStopViaggi row without a matching
        // StartStop row is deleted.
        db.eseguiQuery("delete from " + StartStopViaggi.class.getSimpleName() + " where " + StartStopViaggi.idStartStop + " not in (select " + StartStop.idStartStop + " from " + StartStop.class.getSimpleName() + ")");

        // Returns only the new rows that survived the cleanup and whose report is in Rapportini
        // with daSincronizzare=1. Utility.toJSONArrayList turns the result set into the returned
        // JSONObject list.
        return Utility.toJSONArrayList(db.eseguiQuery("Select * from " + this.getNomeTabella() + " where " + this.getCampoNumeratore() + "<0 and idRapportino is not null and idRapportino in (select idRapportino from Rapportini where daSincronizzare=1)", null));
    }

    @Override
    protected String getQueryAggiornamentoCodiceUnivocoSessione(String idSessioneSincro) {
        // Stamps idSessioneSincro on every negative-id row that has an idRapportino. The
        // daSincronizzare condition that getRecordNuovi applies is not part of this statement.
        return "update '" + this.getNomeTabella() + "' set idSessioneSincro = '" + idSessioneSincro + "' where " + this.getCampoNumeratore() + "<0 and idRapportino is not null";
    }

}
