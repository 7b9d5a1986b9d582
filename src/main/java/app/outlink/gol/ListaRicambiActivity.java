/*
 * Shows the spare parts linked to the product of an activity's subject and lets the user pick some
 * to send back to the calling screen. onCreate reads the activity id and the list of materials
 * already present, then looks up the subject's id. caricaLista uses that id to load a grouped
 * parts list into the shared data list and bind the adapter. The activity hands itself to the
 * adapter through setCaricatore. caricaStringaProdottiSelezionati builds the selection string,
 * which salva returns as the "listaProdotti" extra.
 */
package app.outlink.gol;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.outlink.gol.adapters.BaseAdapterListaRicambi;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ListaRicambiActivity extends GOLActivity {

    ListView listaRicambi;

    BaseAdapterListaRicambi adapter;

    /**
     * Activity id from the intent. The value 0 means none was passed, and the subject lookup is
     * then skipped.
     */
    int idAttivita = 0;
    /**
     * Resolved from the Attivita table. It stays 0 when no activity id was passed or the lookup
     * finds nothing, and caricaLista then queries with 0.
     */
    int idSoggetto = 0;
    /**
     * Accumulates "id|code," entries for every part currently selected.
     */
    String prodottiSelezionati = "";
    /**
     * The same list instance is handed to the adapter, so it must be refilled in place rather than
     * replaced.
     */
    ArrayList<ContentValues> data = new ArrayList();
    /**
     * Comma-separated ids of materials the caller already lists. It is spliced into the NOT IN
     * clauses of the parts query.
     */
    String listaMaterialiPresentiInListaDaActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_ricambi);
        setVisualizzazionePopup(10,5);

        listaRicambi = findViewById(R.id.listaRicambi);
        idAttivita = getIntent().getIntExtra("idAttivita",0);
        // The caller sends comma-terminated ids, such as "12,15,". The step below turns that into
        // "12,15" so it fits inside NOT IN (...).
        listaMaterialiPresentiInListaDaActivity = getIntent().getStringExtra("listaMaterialiPresentiInlista");
        // toglie la virgola finale dalla lista ricevuta
        if(listaMaterialiPresentiInListaDaActivity.length() > 0)
            listaMaterialiPresentiInListaDaActivity = listaMaterialiPresentiInListaDaActivity.substring(0,listaMaterialiPresentiInListaDaActivity.length() - 1);
        if(idAttivita != 0) {
            DatabaseHandler db = new DatabaseHandler(ListaRicambiActivity.this);
            ContentValues attivita = db.getRecord("select idSoggetto from Attivita where idAttivita = " + idAttivita);
            // Both checks are needed: a missing row gives null, and a NULL column would fail when
            // getAsInteger is unboxed into an int.
            if (attivita != null && attivita.get("idSoggetto") != null)
                idSoggetto = attivita.getAsInteger("idSoggetto");
            db.close();
        }
        caricaLista();
    }

    private void caricaLista() {
        // The list is cleared instead of reassigned, because the adapter keeps a reference to this
        // instance and only sees new rows through it.
        if (data != null)
            data.clear();
        else
            data = new ArrayList<>();
        DatabaseHandler db = new DatabaseHandler(ListaRicambiActivity.this);
        int idProdotto = 0;
        // The subject's product comes from ScadenziarioSoggetti. If none is found, idProdotto
        // stays 0, nothing is loaded and no adapter is set.
        ContentValues soggetto = db.getRecord("select idProdotto from ScadenziarioSoggetti where idSoggetto = "+ idSoggetto);
        if(soggetto != null && soggetto.get("idProdotto") != null)
            idProdotto = soggetto.getAsInteger("idProdotto");
        if(idProdotto != 0 ) {
            // The query unions four parts, tagged by ord. Part '0' is a header row with idProdotto
            // -1 and the product label. Part '1' is the product's parts from AssProdottoRicambi,
            // with the subject's own settings left-joined. Part '2' is a header row with -2 and
            // the subject label. Part '3' is parts registered only for the subject and absent from
            // the product's list. Both part lists exclude ids the caller already has. Ordering by
            // ord keeps each header above its group, followed by prefissoCompleto and then
            // CodiceProdotto.
            data.addAll(db.eseguiQuery(" SELECT '-1' AS idProdotto, '"+getString(R.string.lista_ricambi_prodotto)+"' as Prodotto, '' as CodiceABarre, '' as CodiceProdotto, '' as idUDM, '' as nonOrdinabile, '' as qta, '0' as ord, '' as idSoggettoRicambi, '' as prefissoCompleto, '' as note  UNION " +
                    " SELECT Prodotti.idProdotto,Prodotti.Prodotto,Prodotti.CodiceAbarre,Prodotti.CodiceProdotto," +
                    "                                Prodotti.idUDM, AssProdottoRicambi.nonOrdinabile, AssProdottoRicambi.qta, '1' as ord,  SoggettiRicambi.idSoggettoRicambi, SoggettiRicambi.prefissoCompleto , AssScadenzarioSoggettiRicambi.note" +
                    "                                   FROM AssProdottoRicambi" +
                    "                                 left JOIN Prodotti ON Prodotti.idProdotto = AssProdottoRicambi.idSottoProdotto " +
                    " LEFT JOIN ASsSCadenzarioSoggettiRicambi on AssScadenzarioSoggettiRicambi.idProdotto = AssProdottoRicambi.idProdotto and AssScadenzarioSoggettiRicambi.idSottoProdotto = AssProdottoRicambi.idSottoProdotto AND ASsScadenzarioSoggettiRicambi.idSoggetto= " + idSoggetto + " LEFT JOIN SoggettiRicambi on AssScadenzarioSoggettiRicambi.idSoggettoRicambi = SoggettiRicambi.idSoggettoRicambi "+
                    "                                   WHERE (AssProdottoRicambi.idProdotto = "+idProdotto+") and AssProdottoRicambi.idSottoProdotto not IN ("+ listaMaterialiPresentiInListaDaActivity+") " +
                    " UNION SELECT -2 AS idProdotto, '"+getString(R.string.lista_ricambi_soggetto)+"' as Prodotto, '' as CodiceABarre, '' as CodiceProdotto, '' as idUDM, '' as nonOrdinabile, '' as qta,  '2' as ord, '' as idSoggettoRicambi, '' as prefissoCompleto ,'' as note UNION " +
                    "                                  SELECT Prodotti.idProdotto,Prodotti.Prodotto,Prodotti.CodiceAbarre,Prodotti.CodiceProdotto, " +
                    "                        Prodotti.idUDM, AssScadenzarioSoggettiRicambi.nonOrdinabile, AssScadenzarioSoggettiRicambi.qta, '3' as ord, SoggettiRicambi.idSoggettoRicambi, SoggettiRicambi.prefissoCompleto, AssScadenzarioSoggettiRicambi.note " +
                    "                           FROM AssScadenzarioSoggettiRicambi " +
                    "                         left JOIN Prodotti ON Prodotti.idProdotto = AssScadenzarioSoggettiRicambi.idSottoProdotto  " +
                    "                         LEFT JOIN SoggettiRicambi  on SoggettiRIcambi.idSoggettoRicambi = AssScadenzarioSoggettiRicambi.idSoggettoRicambi  " +
                    "                         WHERE (AssScadenzarioSoggettiRicambi.idSoggetto = "+idSoggetto+") AND AssScadenzarioSoggettiRicambi.idSottoProdotto not in (" + listaMaterialiPresentiInListaDaActivity +") " +
                    "                        AND  AssScadenzarioSoggettiRicambi.idSottoProdotto NOT IN (Select idSottoProdotto from AssProdottoRicambi where idProdotto = "+idProdotto+")" +
                    "                         ORDER BY ord, prefissoCompleto, CodiceProdotto  "
                    , null));
            db.close();
            // The first load creates and binds the adapter. Later loads only notify it, because
            // data was refilled in place.
            if(adapter == null) {
                adapter = new BaseAdapterListaRicambi(ListaRicambiActivity.this, data);
                adapter.setCaricatore(this);
                listaRicambi.setAdapter(adapter);
            }else
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Permette di costruire la stringa con i prodotti presenti in lista
     * che andrà poi passata all'activity da cui si ha chiamato questa
     */
    public void caricaStringaProdottiSelezionati(int idProdotto, String codiceProdotto, boolean selezioneAttiva){
        // Selecting 7/"A1" and then 9/"B2" gives "7|A1,9|B2,". Deselecting 7 removes every "7|A1,"
        // and leaves "9|B2,".
        if(selezioneAttiva) {
            prodottiSelezionati += idProdotto + "|" + codiceProdotto + ",";
        } else
            prodottiSelezionati = prodottiSelezionati.replace(idProdotto + "|" + codiceProdotto + ",", "");
    }

    public void chiudiAct(View view) {
        // No result is set, so the caller receives RESULT_CANCELED.
        finish();
    }

    public void salva(View view) {
        // The string is returned even when empty, meaning nothing was selected.
        Intent intentResult = new Intent();
        intentResult.putExtra("listaProdotti", prodottiSelezionati);
        setResult(Activity.RESULT_OK, intentResult);
        finish();
    }
}
