/*
 * Wraps an order or quote detail row whose string form is its "Titolo" value, or null if that key
 * is absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class DettaglioOrdiniPreventiviRecord extends AbstractRecord {
    public DettaglioOrdiniPreventiviRecord(ContentValues valori) {
        super(valori);
    }
    @Override
    public String toString() {
        return getValori().getAsString("Titolo");
    }
}
