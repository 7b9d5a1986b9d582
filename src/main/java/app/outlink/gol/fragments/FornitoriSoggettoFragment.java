/*
 * Lists the Anagrafica records linked to one soggetto through AssSoggettiFornitori, each
 * expandable into its active contacts for that soggetto. onResume reads the id from the arguments
 * and reloads the list from a new DatabaseHandler each time. caricaFornitori builds both levels
 * and hands them to BaseAdapterFornitoriSoggetto.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.R;
import app.outlink.gol.adapters.BaseAdapterFornitoriSoggetto;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class FornitoriSoggettoFragment extends Fragment {

    private int idSoggetto=0;
    private ExpandableListView listViewFornitori=null;

	
    public FornitoriSoggettoFragment() {
        // Required empty public constructor
    }

	
	
	@Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fornitori_soggetto, container, false);
    }



	@Override
    public void onResume() {

        super.onResume();

		View v = this.getView();
        // Without a view nothing is loaded.
        if( v == null )
            return;

        Bundle bundle = this.getArguments();
        idSoggetto = bundle.getInt("idSoggetto");

        listViewFornitori = (ExpandableListView) v.findViewById(R.id.listViewFornitori);

        try( DatabaseHandler dbHandler = new DatabaseHandler(getActivity()) ) {
            caricaFornitori(dbHandler);
        }
	}


    private void caricaFornitori(DatabaseHandler dbHandler) {
        String sql = "SELECT DISTINCT A.idAnagrafica, A.RagioneSociale, A.Mail, A.Telefono "+
                "FROM Anagrafica AS A INNER JOIN AssSoggettiFornitori AS ASF ON A.idAnagrafica=ASF.idAnagrafica "+
                "WHERE ASF.idSoggetto = ? " +
                "ORDER BY A.RagioneSociale";
        ArrayList<ContentValues> fornitori = dbHandler.eseguiQuery(sql, new String[]{Integer.toString(idSoggetto)});
        // With no rows the list is hidden. It becomes visible again at the end of a later resume
        // that finds rows.
        if( fornitori == null || fornitori.size() == 0 ) {
            listViewFornitori.setVisibility(View.GONE);
            return;
        }
        // Keys are positions in fornitori, not idAnagrafica, so group ii in the adapter pairs with
        // contact list ii.
        HashMap<Integer, ArrayList<ContentValues> > mappaContatti = new HashMap<>();
        for( int ii=0; ii<fornitori.size(); ii++ ) {
            String idAnagrafica = fornitori.get(ii).getAsString("idAnagrafica");
            // Takes only Attivo = 1 contacts linked to both this soggetto and this supplier, named
            // "Cognome Nome" and sorted by surname, then name.
            String sql2 = "select Contatti.Cognome || ' ' || Contatti.Nome as denom, Telefono, Mail " +
                    "from AssSoggettiFornitori inner join Contatti on AssSoggettiFornitori.idContatto = Contatti.idContatto " +
                    "where Contatti.Attivo = 1 and AssSoggettiFornitori.idSoggetto = ? and AssSoggettiFornitori.idAnagrafica = ? " +
                    "order by Contatti.Cognome, Contatti.Nome";
            ArrayList<ContentValues> contatti = dbHandler.eseguiQuery(sql2, new String[]{Integer.toString(idSoggetto), idAnagrafica }) ;
            mappaContatti.put(ii,contatti);
        }
        BaseAdapterFornitoriSoggetto baseAdapterFornitoriSoggetto = new BaseAdapterFornitoriSoggetto(getActivity(), fornitori, mappaContatti);
        listViewFornitori.setAdapter(baseAdapterFornitoriSoggetto);
        listViewFornitori.setVisibility(View.VISIBLE);
    }
}
