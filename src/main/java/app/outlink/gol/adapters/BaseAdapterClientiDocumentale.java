/*
 * Binds the same kind of registry rows as a list of cliente_documentale_singolo rows, showing only
 * the name, address, locality line and type label, with no listeners. Row reuse, type
 * classification and the locality line follow the same rules as the full client adapter.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.outlink.gol.R;

import java.util.ArrayList;

public class BaseAdapterClientiDocumentale extends BaseAdapter{

	private ArrayList<ContentValues> myArrayListClienti;
	private final LayoutInflater myLayoutInflater;

	Context myContext=null;

	public BaseAdapterClientiDocumentale(Context context, ArrayList<ContentValues> arrayListClienti) {

		this.myContext=context;
		myArrayListClienti = arrayListClienti;
		myLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return myArrayListClienti.size();
	}

	@Override
	public Object getItem(int position) {

		return myArrayListClienti.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The Integer is unboxed, so a row without idAnagrafica throws NullPointerException.
		return myArrayListClienti.get(position).getAsInteger("idAnagrafica").intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {

		final ViewHolder holder;
		// Inflation and view lookups happen only for new rows; recycled rows return their cached
		// holder from the tag.
		if (convertView == null) {
			convertView = myLayoutInflater.inflate(R.layout.cliente_documentale_singolo, null);
			holder = new ViewHolder();

			holder.myTextViewRagioneSociale = (TextView) convertView.findViewById(R.id.textViewRagioneSociale);
			holder.myTextViewIndirizzo = (TextView) convertView.findViewById(R.id.textViewIndirizzo);
			holder.myTextViewCapProvincia = (TextView) convertView.findViewById(R.id.textViewCapProvincia);
			holder.textViewTipo = (TextView) convertView.findViewById(R.id.txtTipoAnagrafica);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ContentValues cliente = myArrayListClienti.get(position);
		// A row is a contact only when both tipoCliente and tipoFornitore are absent; a row with
		// both keys is labelled as client and supplier.
		boolean isCliente = cliente.getAsString("tipoCliente") != null;
		boolean isContatto = isCliente == false;
		boolean isFornitore = cliente.getAsString("tipoFornitore") != null;
		isContatto = isContatto && isFornitore == false;

		// The default is written first so a recycled row never keeps the previous label; the
		// exclusive cases below then choose the final one.
		holder.textViewTipo.setText(myContext.getString(R.string.cliente_fornitore));
		if(isCliente && isFornitore){
			holder.textViewTipo.setText(myContext.getString(R.string.cliente_fornitore));
		}

		if(isCliente && !isFornitore){
			holder.textViewTipo.setText(myContext.getString(R.string.cliente));
		}

		if(!isCliente && isFornitore){
			holder.textViewTipo.setText(myContext.getString(R.string.fornitore));
		}

		if(isContatto){
			holder.textViewTipo.setText(R.string.contatto);
		}


		String localita = cliente.getAsString("Localita");
		String cap = cliente.getAsString("Cap");
		String provincia = cliente.getAsString("Provincia");

		// Missing parts become empty strings, so null never reaches the concatenation or the
		// matches tests.
		if(localita == null) localita="";
		if(cap == null) cap = "";
		if(provincia == null) provincia = "";

		String cap_provincia = "";
		String localita_cap = "";

		// Separators appear only between two non-empty parts. Cap "20100" with Provincia empty
		// leaves out the "-", giving the locality, a comma, then "20100" followed only by spaces.
		if(cap.matches("") || provincia.matches(""))  cap_provincia = "";
		else cap_provincia = "-";

		if(cap.matches("") || localita.matches("")) localita_cap = "";
		else localita_cap = ",";

		holder.myTextViewCapProvincia.setText(localita+ localita_cap + " "+ cap + " "+ cap_provincia+" "+provincia);

		holder.myTextViewRagioneSociale.setText(cliente.getAsString("RagioneSociale"));
		holder.myTextViewIndirizzo.setText(cliente.getAsString("Indirizzo"));

		return convertView;
	}

	/**
	 * Static holder for the four text views looked up once per inflated row.
	 */
	private static class ViewHolder {
		TextView myTextViewCapProvincia;
		TextView myTextViewIndirizzo;
		TextView myTextViewRagioneSociale;
		TextView textViewTipo;
	}

}
