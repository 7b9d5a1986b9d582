/*
 * Wraps a site row whose string form is its "SedeOperativa" value, or null if that key is absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class SediRecord extends AbstractRecord {
    public SediRecord(ContentValues valori) {
        super(valori);

    }

    @Override
    public String toString() {
        return getValori().getAsString("SedeOperativa");
    }
}
