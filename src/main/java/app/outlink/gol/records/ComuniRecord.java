/*
 * Wraps a municipality row and shows it as "Nome (Sigla) - CAP". For example, N, S and C give "N
 * (S) - C".
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class ComuniRecord extends AbstractRecord {
    public ComuniRecord(ContentValues valori) {
        super(valori);
    }

    @Override
    public String toString() {
        return getValori().getAsString("Nome") + " (" + getValori().getAsString("Sigla") + ") - " + getValori().getAsString("CAP");
    }
}
