/*
 * Shows the test reports whose association ids were passed in, so the user can tick the ones to
 * sign. onCreate reads the "cliente" flag and the id list, then loads one row per association. A
 * tap on a row flips its "valore" flag and redraws the list. salva returns the ticked rows,
 * together with the "cliente" flag, to the calling screen.
 */
package app.outlink.gol;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.adapters.BaseAdapterListaTestReport;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ListaTestReportActivity extends GOLActivity {

    private ListView lista = null;
    private BaseAdapterListaTestReport adapter;
    private ArrayList<ContentValues> data = null;
    private String listaTestReport = null;
    /**
     * Chooses the customer or operator wording in the header, and is sent back unchanged in the
     * result.
     */
    private boolean cliente = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_test_report);
        setVisualizzazionePopup(10,5);

        cliente = getIntent().getBooleanExtra("cliente", false);

        lista = (ListView) findViewById(R.id.listaTestReport);
        TextView txtHeader = findViewById(R.id.txtHeader);


        // Lets the ListView take focus ahead of its rows' child views, so taps reach the item
        // click listener.
        lista.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        lista.setOnItemClickListener((parent, view, position, id) -> {

            // A missing or false "valore" becomes true, and true becomes false. The adapter is
            // then notified so the row is redrawn.
            ContentValues value = data.get(position);

            if(value.get("valore") != null && value.getAsBoolean("valore")){
                value.put("valore", false);
            } else {
                value.put("valore", true);
            }

            adapter.notifyDataSetChanged();
        });

        // Comma-separated association ids, placed directly inside the IN (...) clause below.
        listaTestReport = getIntent().getStringExtra("listaTestReport");

        if (data != null)
            data.clear();
        else
            data = new ArrayList<>();

        try (DatabaseHandler db = new DatabaseHandler(this)) {
            // The GROUP BY, with MIN aggregates, gives exactly one row per association. The inner
            // joins drop associations that have no matching DatiUlterioriAttivita rows. Rows are
            // sorted by model name, then by test report id.
            data = db.eseguiQuery(
                    "SELECT " +
                            "AssModelliDatiUlterioriAttivita.idAssModelliDatiUlterioriAttivita, " +
                            "MIN(ModelliDatiUlteriori.nomeModello) AS nomeModello, " +
                            "MIN(DatiUlterioriAttivita.DataInserimento) AS dataTestReport, " +
                            "MIN(AssModelliDatiUlterioriAttivita.idTestReport) AS idTestReport " +
                            "FROM AssModelliDatiUlterioriAttivita " +
                            "INNER JOIN ModelliDatiUlteriori " +
                            "ON AssModelliDatiUlterioriAttivita.idModelloDatiUlteriori = ModelliDatiUlteriori.idModelloDatiUlteriori " +
                            "INNER JOIN ModelliDatiUlterioriDettaglio " +
                            "ON ModelliDatiUlteriori.idModelloDatiUlteriori = ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori " +
                            "INNER JOIN DatiUlterioriAttivita " +
                            "ON ModelliDatiUlterioriDettaglio.idDatoUlteriore = DatiUlterioriAttivita.idDatoUlteriore " +
                                "AND AssModelliDatiUlterioriAttivita.idAttivita = DatiUlterioriAttivita.idAttivita " +
                                "AND AssModelliDatiUlterioriAttivita.idTestReport = DatiUlterioriAttivita.idTestReport " +
                            "WHERE AssModelliDatiUlterioriAttivita.idAssModelliDatiUlterioriAttivita IN (" + listaTestReport + ") " +
                            "GROUP BY AssModelliDatiUlterioriAttivita.idAssModelliDatiUlterioriAttivita " +
                            "ORDER BY ModelliDatiUlteriori.nomeModello, AssModelliDatiUlterioriAttivita.idTestReport");
        }

        // The adapter is created once, around the list returned by the query.
        if (adapter == null) {
            adapter = new BaseAdapterListaTestReport(this, data);
            lista.setAdapter(adapter);
        }

        if (cliente)
            txtHeader.setText(getString(R.string.seleziona_test_report_da_firmare) + " (" + getString(R.string.firma_cliente) + ")");
        else
            txtHeader.setText(getString(R.string.seleziona_test_report_da_firmare) + " (" + getString(R.string.firma_operatore) + ")");

    }

    public void salva(View v) {
        ArrayList<ContentValues> selezionati = new ArrayList<>();

        // Only rows whose "valore" is true are returned. Rows never tapped have no "valore" and
        // are left out.
        for (ContentValues cv : data) {
            if(cv.get("valore") != null && cv.getAsBoolean("valore")){
                selezionati.add(cv);
            }
        }

        Intent intentResult = new Intent();

        intentResult.putExtra("listaTestReport", selezionati);
        intentResult.putExtra("cliente", cliente);

        setResult(Activity.RESULT_OK, intentResult);
        finish();
    }

    public void chiudi(View v) {
        // Closes without setting a result, so the caller receives RESULT_CANCELED.
        finish();
    }
}
