/*
 * Lists the access points the session contact may use and lets users whose profile allows it add
 * new ones. carica reads VarchiAccesso left-joined with VarchiAccesso_Contatti, keeping rows
 * linked to the contact or flagged universale = 1, sorted by tipo descending then nome. It runs in
 * onCreate and again on every onResume, so points added in the Wi-Fi or map screens appear on
 * return. Tapping a GPS point opens the map on its coordinates, while salva checks the profile
 * permission before offering a Wi-Fi or GPS insertion.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import app.outlink.gol.adapters.BaseAdapterPuntiAccesso;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class PuntiAccesso extends GOLActivity {
    ListView listViewPuntiAccesso = null;
    private BaseAdapterPuntiAccesso adapter;
    /**
     * Rows shown by the list; carica keeps and refills this same instance, and onItemClick indexes
     * into it by list position.
     */
    private ArrayList<ContentValues> data = null;
    Button button_salva = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag already holds false when the base class's
        // onCreate runs.
        controlloLogin = false;
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(50, 7);
        setContentView(R.layout.activity_punti_accesso);
        listViewPuntiAccesso = (ListView) findViewById(R.id.listViewPuntiAccesso);
        button_salva = (Button) findViewById(R.id.button_salva);
        controllaTipoUtenza();
        carica();

        listViewPuntiAccesso.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentValues valori = data.get(position);
                // Only rows whose tipo is "G" react to a tap; any other type does nothing.
                if (valori.getAsString("tipo").equals("G")) {
                    Intent mapIntent = new Intent(PuntiAccesso.this, MappaPuntoAccesso.class);
                    mapIntent.putExtra("coordinate", valori.getAsString("GPS"));
                    // The radius extra is added only when the column is non-null, so the map
                    // receives no "raggio" key for points without one.
                    if (valori.get("raggio") != null)
                        mapIntent.putExtra("raggio", valori.getAsInteger("raggio"));
                    startActivity(mapIntent);
                }
            }
        });
    }

    /**
     * Returns true only when the contact's profile has AbilitatoSalvataggioPuntiAccesso equal to
     * 1; a null column or any other number gives false. It queries the database on every call, so
     * salva sees the current permission.
     */
    private boolean controllaTipoUtenza() {
        DatabaseHandler dbh = new DatabaseHandler(this);
        ContentValues valori = dbh.getRecord("select AbilitatoSalvataggioPuntiAccesso from " +
                "ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = " + Sessione.getidContatto());
        dbh.close();
        return valori.get("AbilitatoSalvataggioPuntiAccesso") != null && valori.getAsInteger("AbilitatoSalvataggioPuntiAccesso") == 1;
    }

    /* Carica la lista dei punti di accesso */
    private void carica() {
        // Keeps the existing list instance when there is one, so the adapter built on the first
        // load is refreshed with the rows refilled below.
        if (data != null) {
            data.clear();
        } else {
            data = new ArrayList<>();
        }

        DatabaseHandler pDbHandler = new DatabaseHandler(this);
        String s = "select * from VarchiAccesso LEFT JOIN VarchiAccesso_Contatti ON VarchiAccesso.idVarco = " +
                "VarchiAccesso_Contatti.idVarco where ( VarchiAccesso_Contatti.idContatto = " + Sessione.getidContatto() +
                " or universale = 1) order by tipo desc,nome asc";
        data.addAll(pDbHandler.eseguiQuery(s, null));
        pDbHandler.close();

        // The adapter is created once; later loads only tell it that the refilled list changed.
        if (adapter == null) {
            // creazione del BaseAdapter
            adapter = new BaseAdapterPuntiAccesso(this, data);
            listViewPuntiAccesso.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void annulla(View v) {
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first start this runs right after the load in onCreate; the clear at the top of
        // carica makes the second pass replace the rows rather than append them.
        carica();
    }

    public void salva(View v) {
        if (controllaTipoUtenza()) {

            // creazione del menu
            String[] items = {getString(R.string.aggiungi_accesso_wifi), getString(R.string.aggiungi_posizione_gps)};
            // Holds the activity so the anonymous dialog listener can start activities and show
            // toasts.
            Context myCtx = this;
            Utility.mostraSelezioneDialog(getString(R.string.opzioni), items, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    /* verifica connessione su Wifi */
                    if (pos == 0) {
                        // Choice 0 is the Wi-Fi option: its screen opens only when the device
                        // reports a connected Wi-Fi network, otherwise a toast asks for one.
                        ConnectivityManager connManager = (ConnectivityManager)
                                getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (!mWifi.isConnected())
                            Toast.makeText(myCtx, myCtx.getString(R.string.connessione_wifi_richiesta), Toast.LENGTH_LONG).show();
                        else {
                            Intent intentNuovoAccessoWifi = new Intent(myCtx, NuovoAccessoWifiActivity.class);
                            startActivity(intentNuovoAccessoWifi);
                        }
                    }
                    // l'utente ha selezionato l'inserimento di un nuovo punto di accesso GPS
                    if (pos == 1) {
                        // avvio una nuova activity per la selezione del punto sulla mappa interna
                        Intent mapIntent = new Intent(myCtx, MappaPuntoAccesso.class);
                        // Marks this map launch as an insertion, unlike the item tap, which passes
                        // an existing point's coordinates and radius.
                        mapIntent.putExtra("inserimento", 1);
                        startActivity(mapIntent);
                    }
                }
            });
        } else {
            // Users without the profile flag get this notice and never see the insertion menu.
            Toast.makeText(this, getString(R.string.avviso_abilitazione), Toast.LENGTH_LONG).show();
        }
    }

}
