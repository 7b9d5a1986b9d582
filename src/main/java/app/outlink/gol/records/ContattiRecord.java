/*
 * Wraps a contact row and shows its "Nome" and "Cognome" values joined by a single space.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class ContattiRecord extends AbstractRecord {
    public ContattiRecord(ContentValues valori) {
        super(valori);
    }
    @Override
    public String toString() {
        return getValori().getAsString("Nome")+" "+getValori().getAsString("Cognome");
    }
}
