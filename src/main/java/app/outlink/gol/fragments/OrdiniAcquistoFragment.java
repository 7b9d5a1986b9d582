/*
 * Shows the purchase orders linked to a subject as an expandable list, with one group per order
 * and that order's detail lines as children. On each resume, onResume reads idSoggetto, uses the
 * short unit-of-measure header on non-tablets and calls caricaOrdiniAcquisto. That method loads
 * the orders, reformats their delivery dates and loads each order's detail lines for the same
 * subject. ordini and ordiniDettaglio are then handed together to ExpandableAdapterOrdiniAcquisto.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.R;
import app.outlink.gol.Utility;
import app.outlink.gol.adapters.ExpandableAdapterOrdiniAcquisto;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class OrdiniAcquistoFragment extends Fragment{
	private int idSoggetto = 0;
	private ArrayList<ContentValues> ordini = null;
	/**
	 * Keyed by the order's position in ordini, not by idOrdiniFornitore, so the two collections
	 * must stay aligned.
	 */
	private HashMap<Integer, ArrayList<ContentValues>> ordiniDettaglio = null;
	private ExpandableListView expandableListView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ordini_acquisto, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		View v = getView();
		if (v != null) {
			idSoggetto = getArguments().getInt("idSoggetto");
			expandableListView = v.findViewById(R.id.expListView);
			// On phones the unit-of-measure header shows the abbreviated string.
			if (!Utility.isTablet(getActivity()))
				((TextView) v.findViewById(R.id.textViewUdm)).setText(R.string.unita_misura_abbr);
			try (DatabaseHandler db = new DatabaseHandler(getActivity())){
				caricaOrdiniAcquisto(db);
			}
		}
	}
	
	private void caricaOrdiniAcquisto(DatabaseHandler db) {
		ArrayList<ContentValues> listaTemp = new ArrayList<ContentValues>();
		// A fresh map on each load keeps detail lines from an earlier load out of the new one.
		ordiniDettaglio = new HashMap<>();
		// Orders are selected through nested subqueries from the subject's AssSoggettoAcquisto
		// rows to their detail lines and then to the orders. dataConsegna takes the arrival date,
		// or the expected arrival date when the first is null.
		ordini = db.eseguiQuery("SELECT idOrdiniFornitore, numero, anno, COALESCE(dataArrivo, dataPresArrivo) as dataConsegna, " +
				"Anagrafica.RagioneSociale  FROM OrdiniFornitore " +
				"LEFT JOIN Anagrafica ON Anagrafica.idAnagrafica = OrdiniFornitore.idAnagrafica  " +
				"WHERE idOrdiniFornitore IN (SELECT idOrdiniFornitore FROM OrdiniFornitoriDettagli  " +
				"WHERE idOrdiniFornitoriDettagli IN ( SELECT idOrdiniFornitoriDettagli FROM AssSoggettoAcquisto " +
				"WHERE idSoggetto = " + idSoggetto + "))");
		if (ordini.size() > 0){
			for (int i = 0; i < ordini.size(); i++) {
				// Only values longer than 8 characters are reformatted. Characters 6–8, 4–6 and
				// 2–4 become day/month/two-digit year, and shorter values are left as stored.
				if (ordini.get(i).getAsString("dataConsegna") != null && ordini.get(i).getAsString("dataConsegna").length() > 8) {
					String data = ordini.get(i).getAsString("dataConsegna");
					data = data.substring(6, 8) + "/" + data.substring(4, 6) + "/" + data.substring(2, 4);
					ordini.get(i).put("dataConsegna", data);
				}
				// The subject filter keeps only the lines tied to this subject, even when the
				// order has other lines.
				listaTemp = db.eseguiQuery("SELECT Prodotti.Prodotto, Prodotti.CodiceProdotto," +
						"OrdiniFornitoriDettagli.Descrizione, OrdiniFornitoriDettagli.quantita, CodiceUDM FROM OrdiniFornitoriDettagli  " +
						"LEFT JOIN Prodotti ON Prodotti.idProdotto = OrdiniFornitoriDettagli.idProdotto  " +
						"LEFT JOIN UnitaMisura ON UnitaMisura.idUDM = OrdiniFornitoriDettagli.idUDM  " +
						"LEFT JOIN AssSoggettoAcquisto ON AssSoggettoAcquisto.idOrdiniFornitoriDettagli = OrdiniFornitoriDettagli.idOrdiniFornitoriDettagli   " +
						"where idOrdiniFornitore = " + ordini.get(i).getAsString("idOrdiniFornitore") + " AND AssSoggettoAcquisto.idSoggetto = " + idSoggetto);
				// Index i is the group position the adapter uses to find this order's children.
				ordiniDettaglio.put(i, listaTemp);
			}
			// The adapter is created only when at least one order exists; otherwise the list is
			// hidden.
			ExpandableAdapterOrdiniAcquisto expandableAdapter = new ExpandableAdapterOrdiniAcquisto(getContext(), ordini, ordiniDettaglio);
			expandableListView.setAdapter(expandableAdapter);
			expandableListView.setVisibility(View.VISIBLE);
		}
		else
			expandableListView.setVisibility(View.GONE);
	}
}
