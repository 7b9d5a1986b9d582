/*
 * Wraps a competence row whose string form is its lowercase "nome" value, or null if that key is
 * absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class CompetenzeRecord extends AbstractRecord {
    public CompetenzeRecord(ContentValues valori) {
        super(valori);
    }
    @Override
    public String toString() {
        return getValori().getAsString("nome");
    }
}
