/*
 * Wraps a product row and builds its label from the code text returned by
 * Utility.getCodiceProdottoConAlternativi.
 */
package app.outlink.gol.records;

import android.content.ContentValues;

import app.outlink.gol.Utility;

public class ProdottiRecord  extends AbstractRecord {
    public ProdottiRecord(ContentValues valori) {
        super(valori);

    }

    @Override
    public String toString() {
        ContentValues val = getValori();
        String strPc = Utility.getCodiceProdottoConAlternativi(val);

        // The "Prodotto" value is appended directly, with no separator, only when it is neither
        // null nor empty. The null check comes first, so the equals call never runs on null.
        if (val.get("Prodotto") != null){
            if (!val.getAsString("Prodotto").equals("")) {
                strPc += val.getAsString("Prodotto");
            }
        }

        return strPc;
    }
}
