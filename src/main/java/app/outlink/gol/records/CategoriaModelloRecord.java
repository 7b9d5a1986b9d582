/*
 * Wraps a model category row and shows the column named by the CategoriaModello.descrizione
 * constant, so renaming that column only requires changing the constant.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

import app.outlink.gol.tables.CategoriaModello;

public class CategoriaModelloRecord extends AbstractRecord {
    public CategoriaModelloRecord(ContentValues valori) {
        super(valori);
    }

    @Override
    public String toString() {
        return getValori().getAsString(CategoriaModello.descrizione);
    }
}
