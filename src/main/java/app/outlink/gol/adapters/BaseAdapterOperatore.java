package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.R;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class BaseAdapterOperatore extends BaseAdapter {
	Context myContext;
	private ArrayList<ContentValues> myArrayListOperatori;
	private LayoutInflater myLayoutInflater;

	public BaseAdapterOperatore(Context context,
			ArrayList<ContentValues> arrayListOperatori) {
		myContext = context;
		myArrayListOperatori = arrayListOperatori;
		myLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return myArrayListOperatori.size();
	}

	@Override
	public Object getItem(int position) {
		return myArrayListOperatori.get(position);
	}

	@Override
	public long getItemId(int position) {
		return myArrayListOperatori.get(position).getAsInteger("idOperatore");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		if (convertView == null) {
			// This a new view we inflate the new layout
			convertView = myLayoutInflater.inflate(R.layout.ore_operatore,
					null);

			// Now we can fill the layout with the right values
			holder = new ViewHolder();

			holder.textViewNome = (TextView) convertView
					.findViewById(R.id.textViewNome);
			holder.textViewOre = (TextView) convertView
					.findViewById(R.id.textViewOre);
			holder.barra = (FrameLayout) convertView.findViewById(R.id.barra);
			holder.barraVuota = (FrameLayout) convertView.findViewById(R.id.barraVuota);

			convertView.setTag(holder);
		} else {
			// View already defined we want to display the actual location
			holder = (ViewHolder) convertView.getTag();
		}

		// get the current item
		ContentValues currentItem = myArrayListOperatori.get(position);

		// Retrieve the text and set the text view
		int idOperatore = currentItem.getAsInteger("idOperatore");
		int gAttivita = currentItem.getAsInteger("oreAttivita");
		int gRapp = currentItem.getAsInteger("oreRapp");

		// ottengo il nome dell'operatore in base alla sua id
		DatabaseHandler db = new DatabaseHandler(myContext);
		ArrayList<ContentValues> righe = db
				.eseguiQuery("select * from Contatti where idContatto=" + idOperatore, null);
		db.close();
		
		// settaggio testo delle ore
		holder.textViewOre.setText((gAttivita - gRapp) + " " + myContext.getString(R.string.ore));
		
		// risolvo il problema di gestire con i pixel con le percentuali
		int a = (gAttivita - gRapp) * 100 / 160;
		int b = 100 - a;
		
		// settaggio del nome dell'operatore
		if (righe.isEmpty()) {
			holder.textViewNome.setText("");
		} else {
			holder.textViewNome.setText(righe.get(0).getAsString("Nome") + " "
					+ righe.get(0).getAsString("Cognome"));
		}
		
		// modifico l'ampiezza della barra dinamicamente (in base alle ore)
		LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) holder.barra
				.getLayoutParams();
		p1.weight = a;
		
		// modifico l'ampiezza della barra vuota (la parte che dato al layoutWeightSum=100 restituisce
		// la percentuale di avanzamento)
		LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) holder.barraVuota
				.getLayoutParams();
		p2.weight = b;


		return convertView;
	}

	static class ViewHolder {
		TextView textViewNome;
		TextView textViewOre;
		FrameLayout barra;
		FrameLayout barraVuota;
	}
}
