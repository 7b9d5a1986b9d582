/*
 * Lists a report's detail rows in a dialog so the user can tick which ones to copy, then hands the
 * ticked ids to the host listaOperatoriActivity. ricerca loads the rows, gives each a boolean
 * valore, preselects some of them and adds their idRapportinoDettaglio to listaRappDett. Taps
 * toggle valore and keep listaRappDett in step, while the adapter redraws from the same data list.
 * Save sends the id list without dismissing; cancel dismisses.
 */
package app.outlink.gol.Dialog;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.outlink.gol.R;
import app.outlink.gol.adapters.BaseAdapterRigheDettaglioRapp;
import app.outlink.gol.listaOperatoriActivity;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class RigheRapportinoDialog extends DialogFragment {

    private Button button_annulla;
    private Button button_salva;
    private ListView listView;
    private int idRapportino = 0;
    private ArrayList<ContentValues> data = null;
    private BaseAdapterRigheDettaglioRapp adapter;

    /**
     * Ids of the rows whose valore is true, in the order they were ticked.
     */
    ArrayList<Integer> listaRappDett = new ArrayList<Integer>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.righe_rapportino_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        idRapportino = getArguments().getInt("idRapportino");

        listView = (ListView) view.findViewById(R.id.f_blank_list);
        button_annulla = (Button) view.findViewById(R.id.button_annulla);
        button_salva = (Button) view.findViewById(R.id.button_salva);

        ricerca();

        getDialog().setTitle(getString(R.string.righe_da_copiare));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The adapter is built over data itself, so the list position indexes data
                // directly.
                ContentValues val  = data.get(i);

                if (val.getAsBoolean("valore") ) {
                    val.put("valore", false);
                    // getAsInteger returns an Integer, so this calls remove(Object) and drops the
                    // first matching id, not the element at that index.
                    listaRappDett.remove(val.getAsInteger("idRapportinoDettaglio"));
                }else {
                    val.put("valore", true);
                    listaRappDett.add(val.getAsInteger("idRapportinoDettaglio"));
                }

                // Notify the adapter
                adapter.notifyDataSetChanged();
            }
        });

        // Annulla
        button_annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // Salva
        button_salva.setOnClickListener(new View.OnClickListener() {
            // Sends the current selection; nothing here dismisses the dialog.
            @Override
            public void onClick(View view) {
                ((listaOperatoriActivity) getActivity()).listaCheckati(listaRappDett);
            }
        });
    }

    private void ricerca() {

        // data is cleared rather than replaced so an adapter already bound to it keeps the same
        // list object.
        if (data != null)
            data.clear();
        else data = new ArrayList<ContentValues>();

        DatabaseHandler db = new DatabaseHandler(getActivity());

        // attrezzatureVeicoli is 1 when the row's product appears in Attrezzature or Veicoli, and
        // defaultOre falls back to 0 when no UnitaMisura row matches.
        final StringBuilder selectQuery = new StringBuilder(
                "select RapportiniDettaglio.*," +
                        "TipologiaSpese.*," +
                        "COALESCE(UnitaMisura.defaultOre,0) as defaultOre, " +
                        "case when exists (select * from Attrezzature where idProdotto = RapportiniDettaglio.idProdotto) " +
                        "or exists (select * from Veicoli where idProdotto = RapportiniDettaglio.idProdotto) then 1 else 0 end as attrezzatureVeicoli" +
                        " from RapportiniDettaglio" +
                        " left join TipologiaSpese on RapportiniDettaglio.idTipologiaSpese" +
                        "=TipologiaSpese.idTipologiaSpesa" +
                        " left join UnitaMisura on RapportiniDettaglio.idUDM = UnitaMisura.idUDM " +
                        "where idRapportino = " + idRapportino);

        data.addAll(db.eseguiQuery(selectQuery.toString(), null));


        if (data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                try {
                    // A row is preselected when Lavoro is true or its unit has defaultOre 1, and
                    // in either case attrezzatureVeicoli is 0. Example: Lavoro true with
                    // attrezzatureVeicoli 1 stays unticked; no Lavoro key, defaultOre 1 and
                    // attrezzatureVeicoli 0 is ticked.
                    if ((data.get(i).containsKey("Lavoro") && data.get(i).getAsBoolean("Lavoro") || data.get(i).getAsInteger("defaultOre") == 1) && data.get(i).getAsInteger("attrezzatureVeicoli") == 0) {
                        data.get(i).put("valore", true);

                        listaRappDett.add(data.get(i).getAsInteger("idRapportinoDettaglio"));
                    }else
                        data.get(i).put("valore", false);
                }catch (Exception ex)
                {
                    // Any exception while reading these columns, such as a null unboxed from
                    // getAsBoolean, leaves the row unticked.
                    data.get(i).put("valore", false);
                }

            }
        }

        db.close();

        // Created only on the first call; a later call reuses it with the refilled data.
        if (adapter == null) {
            adapter = new BaseAdapterRigheDettaglioRapp(getActivity(), data);
            listView.setAdapter(adapter);
        }
    }

}
