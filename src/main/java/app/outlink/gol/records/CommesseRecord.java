/*
 * Wraps an order row whose string form is its "OrdinePreventivo" value, or null if that key is
 * absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class CommesseRecord extends AbstractRecord {
    public CommesseRecord(ContentValues valori) {
        super(valori);
    }
    @Override
    public String toString() {
        return getValori().getAsString("OrdinePreventivo");
    }
}
