/*
 * Wraps a serial number row whose string form is its lowercase "matricola" value, or null if
 * absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class MatricoleRecord extends AbstractRecord {
    public MatricoleRecord(ContentValues valori) {
        super(valori);
    }
    @Override
    public String toString() {
        return getValori().getAsString("matricola");
    }
}
