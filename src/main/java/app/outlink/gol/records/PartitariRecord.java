/*
 * Wraps a ledger row whose string form is its lowercase "partitario" value, or null if that key is
 * absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class PartitariRecord extends AbstractRecord {
    public PartitariRecord(ContentValues valori) {
        super(valori);
    }
    @Override
    public String toString() {
        return getValori().getAsString("partitario");
    }
}
