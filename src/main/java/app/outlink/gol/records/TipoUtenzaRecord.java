/*
 * Wraps a utility type row whose string form is its "DescrizioneUDM" value, or null if that key is
 * absent.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class TipoUtenzaRecord extends AbstractRecord {
    public TipoUtenzaRecord(ContentValues valori) {
        super(valori);
    }

    @Override
    public String toString() {
        return getValori().getAsString("DescrizioneUDM");
    }
}
