/*
 * Base for row wrappers that holds the ContentValues reference it is given and exposes it through
 * getValori.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

public class AbstractRecord {
    private ContentValues valori;
    public AbstractRecord(ContentValues valori) {
        this.valori=valori;

    }

    public ContentValues getValori(){
        return valori;
    }
}
