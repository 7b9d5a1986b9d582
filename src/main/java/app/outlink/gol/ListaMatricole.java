/*
 * Shows the serial numbers of a product that can go on a report detail row and hands a list back
 * to the caller as an activity result. onCreate loads the product's serials that were bought, not
 * sold, not disused, and either free or already tied to this detail row, marking those tied to it
 * as checked. It passes listaMatricole to BaseAdapterMatricole, and salva returns that list as
 * integers or, for pickup and transfer callers, as a delimited string. hasMatricole reuses the
 * same query to test whether any such serial exists.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterMatricole;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ListaMatricole extends GOLActivity {
    private ListView listViewMatricole;
    private ArrayList<ContentValues> data = null;
    private BaseAdapterMatricole adapter = null;
    private int idProdotto = 0;
    private int idRapportinoDettaglio = 0;
    boolean arrivoDaPrelievoTrasferimento = false;
    ArrayList<Integer> listaMatricole = new ArrayList<Integer>();
    /**
     * Placeholders are, in order, company, product and detail row id. A serial qualifies when it
     * belongs to that company and product, is not disused, is unassigned or assigned to this
     * detail row, has no sale row or document, and has a purchase row or document.
     */
    private static final String QUERY_MATRICOLE_PRODOTTO = "select AssMatricolaProdotto.* from AssMatricolaProdotto " +
            "WHERE AssMatricolaProdotto.idDitta = %s AND idProdotto = %s " +
            "AND coalesce(inDisuso,0) = 0 " +
            "AND (idRapportinoDettaglio IS NULL or idRapportinoDettaglio = %s) " +
            "AND idRigaVendita IS NULL AND idDocumentoLivello2Vendita IS NULL " +
            "AND (idRigaAcquisto IS NOT NULL OR idDocumentoLivello2Acquisto IS NOT NULL) " +
            "ORDER BY idAssMatricolaProdotto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class already sees the value while its onCreate
        // runs.
        controlloLogin = false;
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(50, 7);
        this.setContentView(R.layout.activity_lista_matricole);
        listViewMatricole = (ListView) findViewById(R.id.listViewMatricole);

        idProdotto = this.getIntent().getExtras().getInt("idProdotto", 0);
        idRapportinoDettaglio = this.getIntent().getExtras().getInt("idRapportinoDettaglio", 0);
        arrivoDaPrelievoTrasferimento = getIntent().getBooleanExtra("arrivoDaPrelievoTrasferimento", false);
        // For pickup and transfer callers the field's own empty list is kept; otherwise the
        // caller's list is taken from the extras. Either way it is cleared before use.
        if (!arrivoDaPrelievoTrasferimento) {
            listaMatricole = this.getIntent().getExtras().getIntegerArrayList("listaMatricole");
        }
        if (listaMatricole != null) {
            listaMatricole.clear();
        }

        // With no product id nothing is loaded and no adapter is set.
        if (idProdotto != 0) {
            carica();
        }

        listViewMatricole.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int idAssMatricolaProdotto = data.get(position).getAsInteger("idAssMatricolaProdotto");

            }
        });

    }


    private void carica() {
        if (data != null) {
            data.clear();
        } else {
            data = new ArrayList<ContentValues>();
        }

        DatabaseHandler db = new DatabaseHandler(this);

        this.data.addAll(db.eseguiQuery(String.format(QUERY_MATRICOLE_PRODOTTO, Sessione.getIdDitta(), idProdotto, idRapportinoDettaglio)));


        // checked is 1 only for serials already tied to this detail row; unassigned ones get 0.
        for (int i = 0; i < data.size(); i++) {
            ContentValues c = data.get(i);
            if (data.get(i).get("idRapportinoDettaglio") != null) {
                if (data.get(i).getAsInteger("idRapportinoDettaglio") == idRapportinoDettaglio) {
                    c.put("checked", 1);
                } else {
                    c.put("checked", 0);
                }
            } else {
                c.put("checked", 0);
            }
        }

        db.close();

        // The adapter is created on the first load; later loads refresh it in place because data
        // stays the same list object.
        if (adapter == null) {
            adapter = new BaseAdapterMatricole(this, data, listaMatricole);
            listViewMatricole.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void annulla(View v) {
        finish();
    }

    public void salva(View v) {
        Intent returnIntent = new Intent();
        if (!arrivoDaPrelievoTrasferimento) {
            returnIntent.putIntegerArrayListExtra("listaMatricole", listaMatricole);
        } else {
            // Pickup and transfer callers get "product|serial;serial;". Product 12 with serials 4
            // and 7 gives "12|4;7;", and an empty selection gives "12|".
            String matricole = idProdotto + "|";
            if (listaMatricole.size() > 0) {
                for (int i = 0; i < listaMatricole.size(); i++) {
                    matricole += listaMatricole.get(i).toString() + ";";

                }
            }
            returnIntent.putExtra("listaMatricole", matricole);
        }

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public static boolean hasMatricole(int idDitta, int idProdotto, int idRapportinoDettaglio, Context context) {
        DatabaseHandler db = null;
        boolean hasMatricole = false;
        try {
            db = new DatabaseHandler(context);

            String query = String.format(QUERY_MATRICOLE_PRODOTTO, idDitta, idProdotto, idRapportinoDettaglio);
            // Wrapping the query in EXISTS yields a single row whose presentiMatricole is 1 or 0.
            query = "select case when exists (" + query + ") then 1 else 0 end as presentiMatricole";
            hasMatricole = db.getRecord(query).getAsBoolean("presentiMatricole");

        } catch (Exception e) {
            // on any error no serial numbers are reported
            hasMatricole = false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return hasMatricole;
    }
}
