/*
 * Lists the open activities linked to one subject, whose id comes from the fragment arguments.
 * Each onResume sets the click listeners and starts CaricaAttivita, which runs the query on a
 * background thread and posts the result to the main thread to set the ListView adapter. A tap
 * opens AttivitaActivity filtered on the activity, a context-menu choice opens
 * NuovaAttivitaActivity to edit it, and the history row opens RigheDettaglioSoggetti for the
 * subject.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.AttivitaActivity;
import app.outlink.gol.NuovaAttivitaActivity;
import app.outlink.gol.R;
import app.outlink.gol.RigheDettaglioSoggetti;
import app.outlink.gol.Sessione;
import app.outlink.gol.adapters.BaseAdapterAttivitaSoggetto;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AttivitaSoggettoFragment extends Fragment {
    private int idSoggetto = 0;
    private ListView listViewAttivita = null;
    public AttivitaSoggettoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainerList, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_attivita_soggetto, rootContainerList, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        View v = getView();
        // Requires an arguments bundle holding idSoggetto; it is read on each resume.
        idSoggetto = this.getArguments().getInt("idSoggetto");

        listViewAttivita = (ListView) v.findViewById(R.id.listViewAttivita);
        listViewAttivita.setOnItemClickListener((parent, view, position, id) -> {
            // The cast assumes the adapter's items are ContentValues rows; a null item is ignored.
            ContentValues cvrigaVal = (ContentValues) listViewAttivita.getItemAtPosition(position);

            if (cvrigaVal != null) {
                Intent intent = new Intent(getActivity(), AttivitaActivity.class);
                intent.putExtra("filtroDaInserimentoRapido", cvrigaVal.getAsInteger("idAttivita"));
                startActivity(intent);
            }
        });

        v.findViewById(R.id.linearStoricoAttivita).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), RigheDettaglioSoggetti.class);
            intent.putExtra("idSoggetto", idSoggetto);
            getActivity().startActivity(intent);
        });

        // The list reloads on every resume, so changes made in the screens opened above show when
        // the user returns.
        new CaricaAttivita().executeAsync(this, idSoggetto);
    }

    /**
     * Lets the background loader reach the list view when it posts its result.
     */
    public ListView getListViewAttivita() {
        return this.listViewAttivita;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Every context-menu item opens the editor, since the chosen item is not checked.
        ContentValues cvrigaSel = (ContentValues)listViewAttivita.getItemAtPosition(info.position);
        if(cvrigaSel != null)
        {
            {
                Intent intent = new Intent(getActivity(), NuovaAttivitaActivity.class);
                intent.putExtra("idAttivita", cvrigaSel.getAsInteger("idAttivita"));
                startActivity(intent);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Each instance owns a single-thread executor that is shut down after its one task is
     * submitted, so a new instance is needed for each load.
     */
    private static class CaricaAttivita {
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void executeAsync(
                AttivitaSoggettoFragment fragment,
                int idSoggetto) {
            exec.execute(() -> {
                // Try-with-resources closes the database once the query is done, even if it
                // throws.
                try (DatabaseHandler db = new DatabaseHandler(fragment.getActivity())) {
                    // Selects the current company's top-level, non-production activities that are
                    // not rejected or concluded and belong to the subject directly or through a
                    // child activity, ordered by planned date; the operator name is Cognome, a
                    // space, then Nome.
                    String strSQL = "select Attivita.idAttivita, Attivita.codTicket, Attivita.Descrizione, Attivita.Ore, Contatti.Cognome || ' ' || Contatti.Nome operatore, Attivita.dataPrevista, PrioritaAttivita.priorita, PrioritaAttivita.descrizione from Attivita left join Contatti on Attivita.idOperatoreAttivita = Contatti.idContatto left join PrioritaAttivita on Attivita.priorita = PrioritaAttivita.priorita where Attivita.idDitta = ? and (Attivita.idAttivitaMaster is null or Attivita.idAttivitaMaster = 0)  and (Attivita.produzione is null or Attivita.produzione = 0) and (Attivita.rifiutata <> 1 or Attivita.rifiutata is null) and (Attivita.Conclusa is null or Attivita.Conclusa = 0) and (Attivita.idSoggetto = ? or (select count(*) from Attivita as attFiglio where idSoggetto = ? and attFiglio.idAttivitaMaster = Attivita.idAttivita) > 0) order by dataPrevista";
                    // The three placeholders take the company id and then the subject id twice,
                    // once for the direct match and once for the child subquery.
                    ArrayList<ContentValues> cvl = db.eseguiQuery(strSQL, new String[]{Integer.toString(Sessione.getIdDitta()), Integer.toString(idSoggetto), Integer.toString(idSoggetto)});
                    // Adapter creation and setAdapter must run on the main thread, hence the post
                    // to the main-looper handler.
                    handler.post(() -> {

                            BaseAdapterAttivitaSoggetto bbc = new BaseAdapterAttivitaSoggetto(fragment.getActivity(), cvl);
                            fragment.getListViewAttivita().setAdapter(bbc);
                    });
                }
            });
            // shutdown lets the submitted task finish but refuses new ones, so the thread ends
            // after the load.
            exec.shutdown();
        }
    }
}
