/*
 * Wraps an expense type row; it extends AttivitaRecord but overrides toString to show
 * "TipologiaSpesa" instead of "Descrizione".
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class TipologiaSpeseRecord extends AttivitaRecord {
    public TipologiaSpeseRecord(ContentValues valori) {
        super(valori);
    }

    @Override
    public String toString() {
        return getValori().getAsString("TipologiaSpesa");
    }
}
