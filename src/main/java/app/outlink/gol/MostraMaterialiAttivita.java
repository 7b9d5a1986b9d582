/*
 * Shows, in a popup, the materials linked to one activity, taken from price-list rows joined to
 * their list header, product and product type. onCreate reads the activity id from the intent and
 * calls caricaLista, which runs the query and shows the rows through a
 * BaseAdapterMaterialiAttivita. chiudi closes the popup.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterMaterialiAttivita;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class MostraMaterialiAttivita extends GOLActivity {
    ListView listaMateriali;
    int idAttivita = 0;
    private BaseAdapterMaterialiAttivita adapter;
    private ArrayList<ContentValues> data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(4, 3);
        setContentView(R.layout.activity_mostra_materiali_attivita);
        listaMateriali = (ListView) findViewById(R.id.listaMateriali);
        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        caricaLista();
    }

    /**
     * Refills the same data list on every call. The first call creates the adapter with it, and
     * later calls only notify the existing adapter.
     */
    protected void caricaLista() {
        DatabaseHandler db = new DatabaseHandler(MostraMaterialiAttivita.this);
        if (data != null) {
            data.clear();
        } else
            data = new ArrayList<ContentValues>();
        // Keeps only rows with magazzino = 1 for this activity. A missing extra gives idAttivita
        // 0.
        String query = "select *,Prodotti.Descrizione from ListinoCorpo  INNER JOIN ListinoTestata ON ListinoTestata.idListino = ListinoCorpo.idListino inner join Prodotti ON Prodotti.CodiceProdotto = ListinoCorpo.CodiceProdotto INNER JOIN TipoProdotto On Prodotti.idTipologia = TipoProdotto.idTipoProdotto WHERE magazzino =1 and idAttivita = " + idAttivita;

        data.addAll(db.eseguiQuery(query, null));
        db.close();

        if (adapter == null) {
            adapter = new BaseAdapterMaterialiAttivita(MostraMaterialiAttivita.this, data);
            listaMateriali.setAdapter(adapter);
        } else adapter.notifyDataSetChanged();
    }

    public void chiudi(View v) {
        finish();
    }
}
