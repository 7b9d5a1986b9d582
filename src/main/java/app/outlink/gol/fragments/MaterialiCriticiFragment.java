/*
 * Lists the components flagged as critical for traceability for one production activity and its
 * product. onCreateView reads both ids from the arguments and runs two queries. The first returns
 * materials tied to the activity through its production order, marked with associatoAttivita 1.
 * The second returns bill-of-materials subproducts of the product, marked with 0. The results are
 * concatenated into the static listaComponenti, which BaseAdapterComponentiCritici displays.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.R;
import app.outlink.gol.adapters.BaseAdapterComponentiCritici;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class MaterialiCriticiFragment extends Fragment {
	View v;
	private int idAttivitaProduzione = 0;
	private int idProdotto = 0;
	/**
	 * Static, so the same list is shared by every instance and by any code reading
	 * MaterialiCriticiFragment.listaComponenti, and its contents are replaced on each view
	 * creation.
	 */
	public static ArrayList<ContentValues> listaComponenti = new ArrayList<ContentValues>();
	private ListView listView;
	private app.outlink.gol.adapters.BaseAdapterComponentiCritici adapter = null;

	public MaterialiCriticiFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_materiali_critici, container, false);
		listView = (ListView) v.findViewById(R.id.listView);
		// Missing arguments default to 0.
		idAttivitaProduzione = getArguments().getInt("idAttivitaProduzione", 0);
		idProdotto = getArguments().getInt("idProdotto", 0);
		DatabaseHandler db = new DatabaseHandler(getContext());
		// The join walks from the activity to its production order, the order's detail lines, the
		// linked quote/order lines, their activities, the activity material associations and
		// finally the products.
		ArrayList<ContentValues> componenti = db.eseguiQuery("SELECT Prodotti.*, 1 AS associatoAttivita FROM AttivitaProduzione LEFT JOIN OrdiniProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione LEFT JOIN OrdiniProduzioneDettaglio ON OrdiniProduzione.idOrdiniProduzione = OrdiniProduzioneDettaglio.idOrdiniProduzione LEFT JOIN OrdiniPreventiviDettaglio ON OrdiniProduzioneDettaglio.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio LEFT JOIN Attivita ON Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio INNER JOIN AssProduzioneAttivitaMateriali ON AssProduzioneAttivitaMateriali.idAttivita = Attivita.idAttivita INNER JOIN Prodotti ON Prodotti.idProdotto = AssProduzioneAttivitaMateriali.idProdotto WHERE AttivitaProduzione.idAttivitaProduzione = " + idAttivitaProduzione + " and criticoPerTracciabilita = 1");
		ArrayList<ContentValues> componentiNonAssociati = db.eseguiQuery("SELECT Prodotti.*, 0 AS associatoAttivita FROM AssDistintaBase INNER JOIN Prodotti ON Prodotti.idProdotto = AssDistintaBase.idSottoProdotto WHERE criticoPerTracciabilita = 1 AND AssDistintaBase.idProdotto = " + idProdotto);
		// The handler is closed once both queries have run, before the list is filled.
		db.close();
		// Clearing and refilling in place, rather than assigning a new list, keeps the adapter
		// pointed at the same list object. Activity-linked rows come first. A product returned by
		// both queries appears twice, once with each flag.
		listaComponenti.clear();
		listaComponenti.addAll(componenti);
		listaComponenti.addAll(componentiNonAssociati);
		// The adapter is created once and reused; later loads notify it and hand it to the newly
		// inflated list.
		if (adapter == null) {
			adapter = new app.outlink.gol.adapters.BaseAdapterComponentiCritici(getContext(), listaComponenti);
			listView.setAdapter(adapter);
		} else {
			// Each onCreateView inflates a new ListView, so the existing adapter must be attached
			// again.
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		return v;
	}

	@Override
	public void onResume(){
		// Data is loaded only in onCreateView, so resuming without recreating the view does not
		// reload it.
		super.onResume();
	}

}
