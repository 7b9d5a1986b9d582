/*
 * Lists the materials of a production activity. For the activity id in the intent, it loads each
 * material's quantity, product code, name and unit code and binds them to a list through
 * BaseAdapterProduzioneMateriali; chiudi closes the screen.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterProduzioneMateriali;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ListaMaterialeProduzione extends GOLActivity {

    private int idDistintaEquivalenteTestata = 0;
    private int idProdotto = 0;

    @Override
    protected void onCreate(Bundle b) {

        super.onCreate(b);
        this.setContentView(R.layout.activity_produzione_materiale);

        setVisualizzazionePopup(10, 3);
        int idAttivitaProduzione = getIntent().getIntExtra("idAttivitaProduzione", 0);
        int idOrdineProduzione = getIntent().getIntExtra("idOrdineProduzione", 0);

        ListView listaMate = (ListView) findViewById(R.id.listaMateriali);

        // finish() only schedules closing, so onCreate keeps running and the query still executes
        // when either id is 0. idOrdineProduzione is used only in this check.
        if (idAttivitaProduzione == 0 || idOrdineProduzione == 0) {
            finish();
        }
        DatabaseHandler db = new DatabaseHandler(this);
        ArrayList<ContentValues> lista = new ArrayList<ContentValues>();

        // The INNER JOIN drops materials whose product is missing locally. The LEFT JOIN keeps
        // products without a unit of measure, with a null CodiceUDM.
        String sql = "SELECT " +
                "AssDistintaAttivitaMateriali.Quantita, " +
                "Prodotti.CodiceProdotto, " +
                "Prodotti.Prodotto, " +
                "UnitaMisura.CodiceUDM " +
                "FROM AssDistintaAttivitaMateriali " +
                "LEFT JOIN AttivitaProduzione ON AttivitaProduzione.idDistintaAttivita = AssDistintaAttivitaMateriali.idDistintaAttivita " +
                "INNER JOIN Prodotti ON Prodotti.idProdotto = AssDistintaAttivitaMateriali.idProdotto " +
                "LEFT JOIN UnitaMisura ON Prodotti.idUDM = UnitaMisura.idUDM " +
                "WHERE AttivitaProduzione.idAttivitaProduzione = " + idAttivitaProduzione;

        lista = db.eseguiQuery(sql, null);

        db.close();

        BaseAdapterProduzioneMateriali adapter = new BaseAdapterProduzioneMateriali(this, lista);
        listaMate.setAdapter(adapter);
    }

    public void chiudi(View v) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
