/*
 * Shows a popup list of the tools associated with the production activity whose id arrives as the
 * intent extra idAttivitaProduzione. It first finds the tools through the production order, its
 * detail rows and the linked quote detail activity. When that yields nothing, it falls back to the
 * tools attached to the activity's bill-of-materials step. Both queries return the same four
 * columns (quantity, product code, product name, unit code), and the list adapter renders
 * whichever rows were found.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.adapters.BaseAdapterProduzioneUtensili;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class ListaUtensiliProduzione extends GOLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_produzione_materiale);
		setVisualizzazionePopup(10, 3);
		
		// The default of 0 stands for a missing extra and is what the check below tests for.
		int idAttivitaProdSelezionata = getIntent().getIntExtra("idAttivitaProduzione", 0);

		ListView lista = (ListView) findViewById(R.id.listaMateriali);
		((TextView) findViewById(R.id.titlePopup)).setText("Utensili associati");
		((TextView) findViewById(R.id.title_materiale)).setText(getResources()
				.getString(R.string.utensili));

		if (idAttivitaProdSelezionata == 0) {
			finish();
		}

		DatabaseHandler gestoreDB = new DatabaseHandler(this);

		// The inner joins on the tool association and on Prodotti drop every chain that has no
		// tool linked, so an activity without associated tools gives an empty list, not rows of
		// nulls.
		String sql = "SELECT AssProduzioneAttivitaUtensili.Quantita, Prodotti.CodiceProdotto, Prodotti.Prodotto, UnitaMisura.CodiceUDM "
				+ "FROM AttivitaProduzione "
				+ "LEFT JOIN OrdiniProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione "
				+ "LEFT JOIN OrdiniProduzioneDettaglio ON OrdiniProduzione.idOrdiniProduzione = OrdiniProduzioneDettaglio.idOrdiniProduzione "
				+ "LEFT JOIN OrdiniPreventiviDettaglio ON OrdiniProduzioneDettaglio.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio "
				+ "LEFT JOIN Attivita ON Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio "
				+ "INNER JOIN AssProduzioneAttivitaUtensili ON AssProduzioneAttivitaUtensili.idAttivita = Attivita.idAttivita "
				+ "INNER JOIN Prodotti ON Prodotti.idProdotto = AssProduzioneAttivitaUtensili.idProdotto "
				+ "LEFT JOIN UnitaMisura ON Prodotti.idUDM = UnitaMisura.idUDM "
				+ "WHERE AttivitaProduzione.idAttivitaProduzione = "+idAttivitaProdSelezionata;		
		
		ArrayList<ContentValues> results = gestoreDB.eseguiQuery(sql, null);

		// The fallback runs on a null or empty result and matches AssDistintaAttivitaUtensili
		// through the activity's idDistintaAttivita, selecting the same columns so the adapter
		// reads either result the same way.
		if(results==null||results.size()<=0){
			
			sql = "SELECT AssDistintaAttivitaUtensili.Quantita, Prodotti.CodiceProdotto, Prodotti.Prodotto, UnitaMisura.CodiceUDM "
					+ "FROM AssDistintaAttivitaUtensili "
					+ "LEFT JOIN AttivitaProduzione ON AttivitaProduzione.idDistintaAttivita = AssDistintaAttivitaUtensili.idDistintaAttivita "
					+ "INNER JOIN Prodotti ON Prodotti.idProdotto = AssDistintaAttivitaUtensili.idProdotto "
					+ "LEFT JOIN UnitaMisura ON Prodotti.idUDM = UnitaMisura.idUDM "
					+ "WHERE AttivitaProduzione.idAttivitaProduzione = "+idAttivitaProdSelezionata;	
			results = gestoreDB.eseguiQuery(sql, null);
			
		}
		
		// Closed only after both queries, since the fallback reuses the same handler.
		gestoreDB.close();

		BaseAdapterProduzioneUtensili adapter = new BaseAdapterProduzioneUtensili(
				this, results);
		lista.setAdapter(adapter);

	}

	public void chiudi(View v) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

}
