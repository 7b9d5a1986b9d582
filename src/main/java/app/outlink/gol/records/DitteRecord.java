/*
 * Wraps a company row whose string form is its "RagioneSocialeDitta" value, or null if that key is
 * absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class DitteRecord extends AbstractRecord {
    public DitteRecord(ContentValues valori) {
        super(valori);
    }
    @Override
    public String toString() {
        return getValori().getAsString("RagioneSocialeDitta");
    }
}
