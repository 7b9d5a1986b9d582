/*
 * Popup activity that lists the operating sites (SediOperative) of the customer given by the
 * "idCliente" extra, with the customer's business name shown above. One DatabaseHandler field,
 * created with the activity, serves both onCreate and caricaLista, and each calls close after its
 * query.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.adapters.BaseAdapterListaSedi;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class mostraSediActivityPopUp extends GOLActivity {
    int idCliente = 0;
    /**
     * Created when the activity is constructed and shared by onCreate and caricaLista.
     */
    DatabaseHandler db = new DatabaseHandler(this);
    ListView ListViewSedi = null;

    private BaseAdapterListaSedi adapter;
    private ArrayList<ContentValues> data = null;


    TextView ragioneSocialeText = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostra_sedi_layout);
        setVisualizzazionePopup(10, 3);

        // The sites list uses the listViewContatti id from the sites layout.
        ListViewSedi = (ListView) this.findViewById(R.id.listViewContatti);
        ragioneSocialeText = findViewById(R.id.ragioneSocialeText);

        Intent intent = getIntent();
        idCliente = intent.getIntExtra("idCliente", 0);

        ContentValues anagrafica = db.getRecord("select RagioneSociale from Anagrafica where idAnagrafica = " + idCliente);

        if (anagrafica != null) {
            ragioneSocialeText.setText(anagrafica.getAsString("RagioneSociale"));
        }
        db.close();
        caricaLista();
    }

    /**
     * Clears or creates data, fills it with every site of idCliente with no active filter, then
     * builds the adapter once or just notifies it.
     */
    private void caricaLista() {

        if (data != null) {
            data.clear();
        } else {
            data = new ArrayList<ContentValues>();
        }

        data.addAll(db.eseguiQuery("SELECT * FROM SediOperative where idAnagrafica = " + idCliente, null));
        db.close();

        if (adapter == null) {
            adapter = new BaseAdapterListaSedi(this, data);

            ListViewSedi.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void chiudi(View v) {
        finish();
    }
}
