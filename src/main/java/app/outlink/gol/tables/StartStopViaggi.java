/*
 * Describes the StartStopViaggi table, whose rows hold time-zone and city values and point through
 * idStartStop to a StartStop row. New rows are those with a negative idStartStopViaggi whose
 * parent StartStop row belongs to a report with daSincronizzare=1. getRecordNuovi finds them with
 * a join, and the session update finds them with nested subqueries on the same conditions.
 * StartStop.getRecordNuovi deletes any row here whose parent no longer exists.
 */
package app.outlink.gol.tables;

import app.outlink.gol.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StartStopViaggi extends AbstractTable {

    public static final String idStartStopViaggi = "idStartStopViaggi";
    /**
     * The join in getRecordNuovi uses this constant on both sides, so StartStop's key column must
     * keep this exact name.
     */
    public static final String idStartStop = "idStartStop";
    public static final String oraStopFuso = "oraStopFuso";
    public static final String fusoStart = "fusoStart";
    public static final String fusoStop = "fusoStop";
    public static final String cittaStart = "cittaStart";
    public static final String cittaStop = "cittaStop";
    public static final String andataRitorno = "andataRitorno";


    public StartStopViaggi() {
        super();
        this.setNomeTabella("StartStopViaggi");
        this.setCampoNumeratore(idStartStopViaggi);
        this.aggiungiCampo(idStartStopViaggi, "INTEGER");
        this.aggiungiCampo(idStartStop, "INTEGER");
        this.aggiungiCampo(oraStopFuso, "DATE");
        this.aggiungiCampo(fusoStart, "INTEGER");
        this.aggiungiCampo(fusoStop, "INTEGER");
        this.aggiungiCampo(cittaStart, "TEXT");
        this.aggiungiCampo(cittaStop, "TEXT");
        this.aggiungiCampo(andataRitorno, "INTEGER");
        this.aggiungiCampoChiave(idStartStopViaggi);
    }
    
    @Override
    public ArrayList<JSONObject> getRecordNuovi(DatabaseHandler db) throws JSONException {

        // Only StartStopViaggi.* is selected, so no StartStop column is returned, and that literal
        // prefix must equal getNomeTabella(). The unqualified idRapportino resolves to StartStop
        // because this table has no such column.
        return Utility.toJSONArrayList(db.eseguiQuery("Select StartStopViaggi.* from " + this.getNomeTabella() +
                " INNER JOIN " + StartStop.class.getSimpleName() + " ON " + this.getNomeTabella() + "." + idStartStop + " = " + StartStop.class.getSimpleName() + "." + idStartStop +
                " where " + this.getCampoNumeratore() + "<0 and " + StartStop.idRapportino + " is not null and " + StartStop.class.getSimpleName() + "." + StartStop.idRapportino + " in (select idRapportino from Rapportini where daSincronizzare=1)", null));
    }

    /**
     * A trip is stamped when its own idStartStopViaggi is negative and its StartStop row has an
     * idRapportino in a report with daSincronizzare=1, matching getRecordNuovi.
     */
    @Override
    protected String getQueryAggiornamentoCodiceUnivocoSessione(String idSessioneSincro) {
        // Inside the subquery, idStartStop refers to StartStop's column. The outer comparison uses
        // this table's column.
        return "update '" + this.getNomeTabella() + "' set idSessioneSincro = '" + idSessioneSincro + "' where " + this.getCampoNumeratore() + "<0 and " + idStartStop + " in (select " + idStartStop + " from " + StartStop.class.getSimpleName() + " where " + StartStop.idRapportino + " is not null and " + StartStop.idRapportino + " in (select idRapportino from Rapportini where daSincronizzare=1))";
    }

}
