/*
 * Lists the absences of the contact and company held in Sessione, and opens ModInsAssenzaActivity
 * for a new request. caricaLista reads Assenze joined with their reason text, leaves out rows
 * flagged daCancellare, and attaches a fresh adapter. onActivityResult handles request code 1: on
 * RESULT_OK it reloads the list and synchronises when online; on cancel it reports a missing
 * approver.
 */
package app.outlink.gol;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.outlink.gol.adapters.ListaAssenzeAdapter;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ListaAssenzeActivity extends GOLActivity {

    private RecyclerView lista = null;
    private ListaAssenzeAdapter adapter = null;
    private ArrayList<ContentValues> data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_assenze);
        lista = (RecyclerView) findViewById(R.id.listaAssenze);
        caricaLista();
    }

    public void caricaLista()
    {
        DatabaseHandler db = new DatabaseHandler(this);

        // coalesce counts a null daCancellare as 0, so rows that were never flagged are included.
        // The contact and company ids are joined into the SQL text straight from Sessione.
        data = new ArrayList<ContentValues>(db.eseguiQuery("select Assenze.*, MotivazioneAssenza from Assenze inner join MotivazioniAssenza on Assenze.idMotivazioneAssenza = MotivazioniAssenza.idMotivazione where coalesce(daCancellare,0)=0 and idOperatoreAssente = " + Sessione.getidContatto() + " and idDitta = " + Sessione.getIdDitta()));

        // The rows are already in data, so the handler can be closed before the adapter is built.
        db.close();
        adapter = new ListaAssenzeAdapter(this, data);
        lista.setHasFixedSize(true);
        lista.setLayoutManager(new LinearLayoutManager(this));
        // caricaLista runs again after each saved request, and this check stops a second divider
        // from being added to the same RecyclerView.
        if (lista.getItemDecorationCount() == 0)
            lista.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        lista.setAdapter(adapter);
    }

    public void nuovaRichiestaAssenza(View v)
    {
        Intent i = new Intent(this, ModInsAssenzaActivity.class);
        // Request code 1 is the only code onActivityResult handles.
        startActivityForResult(i, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            caricaLista();
            // The list has already been reloaded from the local database, so when offline only the
            // toast is shown and no sync is started.
            if (Utility.isOnline(this))
                new Sincronizzatore(this).execute();
            else
                Toast.makeText(this, getString(R.string.connessione_non_disponibile), Toast.LENGTH_SHORT).show();

        }
        if (resultCode == Activity.RESULT_CANCELED && requestCode == 1)
        {
            // On a plain back press the result intent is null, so the extra is read only when an
            // intent came back.
            if (data != null)
            {
                if (data.getBooleanExtra("responsabileApprovazioneNonTrovato",false))
                    Toast.makeText(this, "Responsabile per l'approvazione non impostato", Toast.LENGTH_LONG).show();
            }
        }
    }
}
