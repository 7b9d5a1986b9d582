/*
 * Lets the user choose one open Attivita row for the same idAnagrafica as the Rapportini row
 * passed in, and then opens ListaMaterialePerRapportino for it. onCreate looks up idAnagrafica,
 * and caricaLista fills data with matching activities, each with a "valoreSeleziona" flag set to
 * false. selezionaAttivita scans that flag to find the chosen idAttivita and forwards it together
 * with idRapportino and rigaUsoInterno.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import app.outlink.gol.adapters.BaseAdapterListaAttivitaRapportino;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ListaAttivitaPerMateriale extends GOLActivity {

    BaseAdapterListaAttivitaRapportino adapter;
    ListView listViewListaAttivita;
    /**
     * Stays 0 when the rapportino row or its idAnagrafica is missing, and the query then filters
     * on idAnagrafica = 0.
     */
    int idAnagrafica = 0;
    int idRapportino = 0;
    /**
     * Not used here; it is only passed on to ListaMaterialePerRapportino.
     */
    int rigaUsoInterno = 0;

    private ArrayList<ContentValues> data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_attivita_materiale);
        setVisualizzazionePopup(20,20);
        idRapportino = getIntent().getIntExtra("idRapportino", 0);
        listViewListaAttivita = (ListView) findViewById(R.id.listViewListaAttivita);
        rigaUsoInterno = getIntent().getIntExtra("rigaUsoInterno",0);
        DatabaseHandler db = new DatabaseHandler(this);
        // idRapportino is 0 when the extra was not passed.
        ContentValues c = db.getRecord("select idAnagrafica from Rapportini where idRapportino = " + idRapportino);
        if (c != null)
        {
            if (c.get("idAnagrafica") != null)
                idAnagrafica = c.getAsInteger("idAnagrafica");
        }
        db.close();
        caricaLista();

    }

    private void caricaLista()
    {
        DatabaseHandler db = new DatabaseHandler(this);

        // The same list instance is kept, because the adapter is built only once with it and later
        // reloads only call notifyDataSetChanged.
        if (data != null)
            data.clear();
        else
            data = new ArrayList<ContentValues>();

        // Keeps distinct activities that are not concluded and whose idOrdinePreventivoDettaglio
        // is non-zero, has a row in AssApprovigionamentoOrdiniPrevDett, and belongs to an order
        // line whose product is in MagazzinoArticoli for the order's own idDeposito with
        // ApprSuRichiesta = 1.
        String query = "select distinct Attivita.* from Attivita " +
                "INNER JOIN AssApprovigionamentoOrdiniPrevDett ON AssApprovigionamentoOrdiniPrevDett.idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio " +
                "where coalesce(AssApprovigionamentoOrdiniPrevDett.idOrdinePreventivoDettaglio,0) <> 0 and Attivita.Conclusa = 0 " +
                "and Attivita.idOrdinePreventivoDettaglio IN " +
                "(select distinct OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio from AssApprovigionamentoOrdiniPrevDett  " +
                " inner join MagazzinoArticoli ON MagazzinoArticoli.idProdotto = AssApprovigionamentoOrdiniPrevDett.idProdotto " +
                " inner join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = AssApprovigionamentoOrdiniPrevDett.idOrdinePreventivoDettaglio " +
                " inner join OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo " +
                " inner join prodotti ON Prodotti.idProdotto = MagazzinoArticoli.idProdotto " +
                " where  OrdiniPreventivi.idDeposito = MagazzinoArticoli.idDeposito  and coalesce(AssApprovigionamentoOrdiniPrevDett.ApprSuRichiesta,0) = 1) " +
                "and Attivita.idAnagrafica = " +  idAnagrafica;

        data.addAll(db.eseguiQuery(query, null));

        if (data.size() > 0)
        {
            for(int x =0; x<data.size(); x++)
            {
                // Every row starts unselected, so selezionaAttivita can read the flag on every
                // row.
                data.get(x).put("valoreSeleziona", false);
            }
        }

        if (adapter == null)
        {
            adapter = new BaseAdapterListaAttivitaRapportino(this,data);
            listViewListaAttivita.setAdapter(adapter);
        }
        else
            adapter.notifyDataSetChanged();

        db.close();
    }

    public void selezionaAttivita(View v)
    {
        int id = 0;
        // Rows with a null or 0 idAttivita are skipped. If several rows are flagged, the last one
        // wins: rows 5 and 8 both selected give id 8.
        for (int x=0 ; x < data.size(); x++)
        {
            if (data.get(x).get("idAttivita") != null && data.get(x).getAsInteger("idAttivita") != 0)
            {
                if (data.get(x).getAsBoolean("valoreSeleziona"))
                    id = data.get(x).getAsInteger("idAttivita");
            }
        }
        // An id of 0 means no usable row was selected, so a toast is shown instead of moving on.
        if (id != 0)
        {
            // finish comes before startActivity, so pressing back on the next screen does not
            // return to this list.
            finish();
            Intent i = new Intent(this, ListaMaterialePerRapportino.class);
            i.putExtra("idAttivita", id);
            i.putExtra("idRapportino", idRapportino);
            i.putExtra("rigaUsoInterno",rigaUsoInterno);
            startActivity(i);
        }
        else
        {
            Toast.makeText(this, R.string.nessun_elemento_selezionato, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes without setting a result.
     */
    public void chiudi(View v)
    {
        finish();
    }

}
