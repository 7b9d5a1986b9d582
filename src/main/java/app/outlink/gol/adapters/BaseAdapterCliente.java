/*
 * Binds a list of ContentValues rows, each describing a registry entry, to rows of the
 * cliente_singolo layout, reusing inflated rows through a ViewHolder kept as the view tag. For
 * each row, getView works out a type label from the tipoCliente and tipoFornitore keys and builds
 * a locality/postcode/province line. It shows or hides the phone, mail, map and documentale
 * controls depending on which values are present. It also attaches click listeners that start
 * other activities, passing the row's idAnagrafica as the "idCliente" extra. The adapter keeps the
 * caller's list reference, so it reads whatever that list holds when each method runs.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.outlink.gol.DocumentaleActivity;
import app.outlink.gol.GOLMailLayout;
import app.outlink.gol.GOLTelefonoLayout;
import app.outlink.gol.NoteActivity;
import app.outlink.gol.R;
import app.outlink.gol.Utility;
import app.outlink.gol.mostraContattiActivityPopUp;
import app.outlink.gol.mostraSediActivityPopUp;

import java.util.ArrayList;

public class BaseAdapterCliente extends BaseAdapter {

	Context myContext = null;
	private ArrayList<ContentValues> myArrayListClienti;
	private LayoutInflater myLayoutInflater;
	long dataOggi = 0;
	
	public BaseAdapterCliente(Context context, ArrayList<ContentValues> arrayListClienti) {
		myContext = context;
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
		// The Integer is unboxed, so every row must carry idAnagrafica; a row without it throws
		// NullPointerException here.
		return myArrayListClienti.get(position).getAsInteger("idAnagrafica").intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {

		ViewHolder holder;
		// A new row is inflated and its child views are looked up once; a recycled row gets the
		// same lookups back from its tag.
		if (convertView == null) {

			convertView = myLayoutInflater.inflate(R.layout.cliente_singolo,null);
			holder = new ViewHolder();

			holder.myTextViewRagioneSociale = (TextView) convertView.findViewById(R.id.textViewRagioneSociale);
			holder.myTextViewIndirizzo = (TextView) convertView.findViewById(R.id.textViewIndirizzo);
			holder.myTextViewCapProvincia = (TextView) convertView.findViewById(R.id.textViewCapProvincia);
			holder.myButtonTelefono = (GOLTelefonoLayout ) convertView.findViewById(R.id.editText_telefono);
			holder.myButtonMail = (GOLMailLayout) convertView.findViewById(R.id.editText_mail);
			holder.myButtonMappa = (Button) convertView.findViewById(R.id.buttonMappa);
			holder.myImageViewInfo = (ImageView) convertView.findViewById(R.id.imageViewInfo);
			holder.myButtonDocumentale = (Button) convertView.findViewById(R.id.buttonDocumentale);
			holder.textViewNuovoCliente = (TextView) convertView.findViewById(R.id.textViewNuovoCliente);
			holder.textViewTipo = (TextView) convertView.findViewById(R.id.txtTipoAnagrafica);
			holder.imageViewSede = (ImageView) convertView.findViewById(R.id.imageViewSede);
			holder.imageViewContact = (ImageView) convertView.findViewById(R.id.imageViewContact);
			
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		final ContentValues cliente = myArrayListClienti.get(position);
		// isCliente is true when tipoCliente is present and isFornitore when tipoFornitore is
		// present; isContatto is true only when neither is present. For example, tipoCliente null
		// and tipoFornitore set give false, true, false, so the label becomes fornitore.
		boolean isCliente = false, isFornitore = false, isContatto = false;
		isCliente = cliente.getAsString("tipoCliente") != null;
		isContatto = isCliente == false;
		isFornitore = cliente.getAsString("tipoFornitore") != null;
		isContatto = isContatto && isFornitore == false;

		// The label is reset first because rows are recycled. The four cases that follow are
		// mutually exclusive and cover every combination, so exactly one of them decides the final
		// text.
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
		String telefono = cliente.getAsString("Telefono");
		String tel = "";

		// Missing keys become empty strings so the concatenation and matches calls below never see
		// null.
		if(localita == null) localita="";
		if(cap == null) cap = "";
		if(provincia == null) provincia = "";
		if(telefono == null) telefono = "";

		String cap_provincia = "";
		String localita_cap = "";

		// matches("") is true only for an empty string, so each separator is used only when both
		// neighbours exist. Localita "Roma", Cap "00100", Provincia "RM" give "Roma, 00100 - RM".
		// With Cap empty, the result is "Roma" and "RM" separated only by spaces.
		if(cap.matches("") || provincia.matches(""))  cap_provincia = "";
		else cap_provincia = "-";

		if(cap.matches("") || localita.matches("")) localita_cap = "";
		else localita_cap = ",";

		// The localized "tel: " prefix is added only when there is a number, so an empty phone
		// yields an empty value.
		if(telefono.matches("") )
			tel = "";
		else
			tel = myContext.getString(R.string.tel) + ": ";

		holder.myTextViewCapProvincia.setText(localita+ localita_cap + " "+ cap + " "+ cap_provincia+" "+provincia);

		holder.myTextViewRagioneSociale.setText(cliente.getAsString("RagioneSociale"));
		holder.myTextViewIndirizzo.setText(cliente.getAsString("Indirizzo"));
		// The map button appears only when the address has non-blank text, because the map search
		// is built from it.
		if(holder.myTextViewIndirizzo.getText().toString().trim().matches(""))
			holder.myButtonMappa.setVisibility(View.GONE);
		else
			holder.myButtonMappa.setVisibility(View.VISIBLE);

		holder.myButtonMail.setValue(cliente.getAsString("Mail"));
		// Unlike the other fields, Mail is not defaulted, so each row must carry a Mail value,
		// which may be empty, for equals to be called.
		if(cliente.getAsString("Mail").equals(""))
			holder.myButtonMail.setVisibility(View.GONE);
		else
			holder.myButtonMail.setVisibility(View.VISIBLE);
		holder.myButtonTelefono.setValue(tel + telefono);

		if(telefono.equals(""))
			holder.myButtonTelefono.setVisibility(View.GONE);
		else
			holder.myButtonTelefono.setVisibility(View.VISIBLE);

		// Listeners are set again on every bind so that a recycled row's listener uses the current
		// cliente rather than the row it showed before. The search text has the form "address,
		// locality (province)".
		holder.myButtonMappa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String toSearch = cliente.getAsString("Indirizzo") + ", " + cliente.getAsString("Localita") + " (" + cliente.getAsString("Provincia") + ")";
				Utility.mostraMappa(myContext, toSearch);
			}
		});

		// Each icon is reset to its default before the count check so a recycled row does not keep
		// an earlier "present" icon. numeroNote, numeroContatti and numeroSedi are unboxed, so
		// they must be present.
		holder.myImageViewInfo.setImageResource(R.drawable.info);
		if (cliente.getAsInteger("numeroNote")>0)
		{
			holder.myImageViewInfo.setImageResource(R.drawable.info_presenti);
		}

		holder.imageViewContact.setImageResource(R.drawable.anagcontact);
		if (cliente.getAsInteger("numeroContatti")>0)
		{
			holder.imageViewContact.setImageResource(R.drawable.anagcontactpresenti);
		}

		holder.imageViewSede.setImageResource(R.drawable.iconasede);
		if (cliente.getAsInteger("numeroSedi")>0)
		{
			holder.imageViewSede.setImageResource(R.drawable.iconasedepresente);
		}

		// The notes, branches and contacts icons each open their own activity for the same
		// idAnagrafica.
		holder.myImageViewInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(myContext, NoteActivity.class);
				myIntent.putExtra("idCliente", cliente.getAsInteger("idAnagrafica"));
				myContext.startActivity(myIntent);
			}
		});

		holder.imageViewSede.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(myContext, mostraSediActivityPopUp.class);
				myIntent.putExtra("idCliente", cliente.getAsInteger("idAnagrafica"));
				myContext.startActivity(myIntent);
			}
		});

		holder.imageViewContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(myContext, mostraContattiActivityPopUp.class);
				myIntent.putExtra("idCliente", cliente.getAsInteger("idAnagrafica"));
				myContext.startActivity(myIntent);
			}
		});

		//Se il cliente non è a database visualizza il testo "Nuovo Cliente" altrimenti mostra documentale
		if(cliente.getAsInteger("idAnagrafica") < 0){
			holder.myButtonDocumentale.setVisibility(View.GONE);
			holder.textViewNuovoCliente.setVisibility(View.VISIBLE);
		}
		else{
			// Contacts never get the documentale button, even when they are stored.
			if(isContatto){
				holder.myButtonDocumentale.setVisibility(View.GONE);
			}
			else{
				holder.myButtonDocumentale.setVisibility(View.VISIBLE);
			}
			holder.textViewNuovoCliente.setVisibility(View.GONE);

			// For negative ids the button stays hidden, so a listener left over from an earlier
			// row on a recycled view cannot be reached.
			holder.myButtonDocumentale.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(myContext, DocumentaleActivity.class);
					myIntent.putExtra("idCliente", cliente.getAsInteger("idAnagrafica"));
					myContext.startActivity(myIntent);
				}
			});
		}

		return convertView;
	}

	/**
	 * Holds the child views found at inflation, so rebinding a recycled row needs no findViewById
	 * calls.
	 */
	private class ViewHolder {
		
		TextView myTextViewRagioneSociale, myTextViewIndirizzo, myTextViewCapProvincia, textViewNuovoCliente;
		GOLTelefonoLayout myButtonTelefono;
		GOLMailLayout myButtonMail;
		ImageView myImageViewInfo, imageViewSede, imageViewContact;
		Button myButtonMappa, myButtonDocumentale;

		TextView textViewTipo;
	}
}
