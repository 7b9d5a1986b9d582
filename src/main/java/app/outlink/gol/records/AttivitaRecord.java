/*
 * Wraps an activity row whose string form is its "Descrizione" value, or null if that key is
 * absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class AttivitaRecord extends AbstractRecord {
    public AttivitaRecord(ContentValues valori) {
        super(valori);
    }


    @Override
    public String toString() {
        return getValori().getAsString("Descrizione");
    }
}
