/*
 * Shows the spare parts linked to one subject and product as a list grouped under header rows,
 * with unit and total costs shown only when the user's profile allows economic data. onCreateView
 * inflates the layout and reads the profile flag. When costs are visible, it reveals the two cost
 * columns and resizes the other header columns. On each resume, onResume reads idSoggetto and
 * idProdotto from the arguments and reloads through caricaListaRicambi, which queries the parts,
 * prices each one and builds the adapter's rows.
 */
package app.outlink.gol.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.adapters.BaseAdapterListaRicambiSogg;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoTestata;

import java.util.ArrayList;

public class ListaRicambiFragment extends Fragment{
	private View myView;
	private int idSoggetto = 0;
	private int idProdotto = 0;
	private ListView listViewParametri = null;
	/**
	 * Set once in onCreateView and passed to the adapter, so the rows show the same columns as the
	 * header.
	 */
	private boolean visualizzaCosti = false;
	TextView txtCodice, txtDescrizione, txtQta, txtUdm, txtCosto, txtCostoTot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		myView = inflater.inflate(R.layout.fragment_lista_ricambi, container, false);
		txtCodice = (TextView) myView.findViewById(R.id.txtCodice);
		txtDescrizione = (TextView) myView.findViewById(R.id.txtDescrizione);
		txtQta = (TextView) myView.findViewById(R.id.txtQta);
		txtUdm = (TextView) myView.findViewById(R.id.txtUdm);
		txtCosto = (TextView) myView.findViewById(R.id.txtCosto);
		txtCostoTot = (TextView) myView.findViewById(R.id.txtCostoTot);
		try (DatabaseHandler db = new DatabaseHandler(getContext())) {
			ContentValues CV = db.getRecord("SELECT AbilitatoAPartiEconomiche FROM ProfiloUtenze where idTipoUtenza = " + Sessione.getIdTipoUtenza());
			// CV is null when no profile row matches the current user type, and then costs stay
			// hidden.
			if (CV != null && CV.getAsBoolean("AbilitatoAPartiEconomiche"))
				visualizzaCosti = true;
		}
		if (visualizzaCosti) {
			txtCosto.setVisibility(View.VISIBLE);
			txtCostoTot.setVisibility(View.VISIBLE);
			// A zero width makes LinearLayout size each column by weight alone; these four weights
			// add up to 0.55.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 100);
			params.weight = 0.15f;
			txtCodice.setLayoutParams(params);
			// A fresh params object is needed per view, because setLayoutParams keeps the object,
			// so reusing one would give every column the last weight set.
			params = new LinearLayout.LayoutParams(0, 100);
			params.weight = 0.22f;
			txtDescrizione.setLayoutParams(params);
			params = new LinearLayout.LayoutParams(0, 100);
			params.weight = 0.08f;
			txtQta.setLayoutParams(params);
			params = new LinearLayout.LayoutParams(0, 100);
			params.weight = 0.10f;
			txtUdm.setLayoutParams(params);
		}
		return myView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		View view = getView();
		if (view != null) {
			// Arguments are read again on every resume, and the list is rebuilt from the database
			// each time.
			idSoggetto = getArguments().getInt("idSoggetto");
			idProdotto = getArguments().getInt("idProdotto");
			listViewParametri = view.findViewById(R.id.listViewParametri);
			try (DatabaseHandler db = new DatabaseHandler(getActivity())) {
				caricaListaRicambi(db);
			}
		}
	}
	
	/**
	 * Builds lista from two kinds of rows: header rows holding only percorsoRaggruppamento, and
	 * part rows from the query with costo and costoTot added. When idProdotto is 0, no query runs,
	 * lista stays empty and the list view is hidden.
	 */
	private void caricaListaRicambi(DatabaseHandler db){
		String raggruppamentoAppendere = "";
		ArrayList<ContentValues> lista = new ArrayList<ContentValues>();
		ArrayList<ContentValues> listaTemp = new ArrayList<ContentValues>();
		if (idProdotto != 0){
			Sessione.getLingua();
			// Hidden rows are skipped, and ordering by group prefix then product code keeps each
			// group's parts together, which the header insertion below relies on. Part rows carry
			// an empty percorsoRaggruppamento.
			listaTemp = db.eseguiQuery("SELECT idAssScadenzarioSoggettiRicambi, AssScadenzarioSoggettiRicambi.idSottoProdotto, AssScadenzarioSoggettiRicambi.qta, " +
				"Prodotti.CodiceProdotto, Prodotti.Prodotto,  Prodotti.idUDM, UnitaMisura.CodiceUDM, AssScadenzarioSoggettiRicambi.nonOrdinabile, " +
				"AssScadenzarioSoggettiRicambi.manuale, AssScadenzarioSoggettiRicambi.idSoggettoRicambi, '' as percorsoRaggruppamento " +
				" FROM AssScadenzarioSoggettiRicambi " +
				" left JOIN Prodotti ON Prodotti.idProdotto = AssScadenzarioSoggettiRicambi.idSottoProdotto " +
				"left join UnitaMisura ON UnitaMisura.idUDM = Prodotti.idUDM " +
				" LEFT JOIN SoggettiRicambi on AssScadenzarioSoggettiRicambi.idSoggettoRicambi = SoggettiRicambi.idSoggettoRicambi " +
				" WHERE nascosto <> 1" +
				" AND AssScadenzarioSoggettiRicambi.idSoggetto = " + idSoggetto +
				" AND AssScadenzarioSoggettiRicambi.idProdotto = " + idProdotto +
				" ORDER BY SoggettiRicambi.prefissoCompleto, Prodotti.CodiceProdotto");
		}
		if (listaTemp.size() > 0){
			String idSoggettoRicambi = "";
			double costo = 0, costoTot = 0;
			double qta = 0;
			int idProdottoRicambio = 0;
			// Trace for group ids A, A, B: header A, part, part, header B, part. An ungrouped row
			// does not reset raggruppamentoAppendere, so A, ungrouped, A yields a single header A.
			for (int i = 0; i < listaTemp.size(); i++){
				// A null or empty group id is treated as ungrouped and never produces a header.
				if (listaTemp.get(i).get("idSoggettoRicambi") != null && !listaTemp.get(i).getAsString("idSoggettoRicambi").equals(""))
					idSoggettoRicambi = listaTemp.get(i).getAsString("idSoggettoRicambi");
				else
					idSoggettoRicambi = "";
				
				idProdottoRicambio = listaTemp.get(i).getAsInteger("idSottoProdotto");
				qta = listaTemp.get(i).getAsDouble("qta");
				// The supplier price is looked up for every part, even when costs are hidden.
				costo = ListinoTestata.prendiPrezzoFornitore(idProdottoRicambio, true, Sessione.getIdDitta(), 0, false, db);
				listaTemp.get(i).put("costo", costo);
				// For example, qta 2.5 and costo 4.0 give costoTot 10.0.
				costoTot = qta * costo;
				listaTemp.get(i).put("costoTot", costoTot);
				
				// a new group starts: insert a header row with the group name
				if (!idSoggettoRicambi.equals(raggruppamentoAppendere) && !idSoggettoRicambi.equals("")){
					// The header row's only value is the group name from
					// Utility.prendiNomeNodoRicambi, which is looked up with the same open
					// handler.
					ContentValues CvRaggruppamento = new ContentValues();
					CvRaggruppamento.put("percorsoRaggruppamento", Utility.prendiNomeNodoRicambi(idSoggettoRicambi, db));
					lista.add(CvRaggruppamento);
					raggruppamentoAppendere = idSoggettoRicambi;
				}
				lista.add(listaTemp.get(i));
			}
		}
		// An empty result hides the list instead of showing an empty adapter.
		if (lista.size() == 0)
			listViewParametri.setVisibility(View.GONE);
		else {
			listViewParametri.setVisibility(View.VISIBLE);
			BaseAdapterListaRicambiSogg adapter = new app.outlink.gol.adapters.BaseAdapterListaRicambiSogg(getContext(), lista, visualizzaCosti);
			listViewParametri.setAdapter(adapter);
		}
	}
	
}
