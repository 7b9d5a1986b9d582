/*
 * Wraps a payment method row whose string form is its "MetodoPagamento" value, or null if that key
 * is absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class MetodiPagamentoRecord extends AbstractRecord {
    public MetodiPagamentoRecord(ContentValues valori) {
        super(valori);
    }
    @Override
    public String toString() {
        return getValori().getAsString("MetodoPagamento");
    }
}
