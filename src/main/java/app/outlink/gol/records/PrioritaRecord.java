/*
 * Wraps a priority row whose string form is its lowercase "descrizione" value, or null if that key
 * is absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class PrioritaRecord extends AbstractRecord {
    public PrioritaRecord(ContentValues valori) {
        super(valori);
    }

    @Override
    public String toString() {
        return getValori().getAsString("descrizione");
    }
}
