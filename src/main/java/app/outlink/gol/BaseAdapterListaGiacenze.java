/*
 * Shows stock rows with product code, product name, an editable current quantity and a delivery
 * checkbox, writing each edit back into the shared list of ContentValues. The checkbox stores
 * "consegna" as 1 or 0, and the quantity field stores its text under "giacenzaAttuale". Each
 * EditText carries a single QtaTextWatcher in its tag under R.id.text; when a row view is recycled
 * only the watcher's position is updated, so typing always writes into the row currently shown.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class BaseAdapterListaGiacenze extends BaseAdapter{

	Context myContext;
	private ArrayList<ContentValues> giacenze;
	private LayoutInflater myLayoutInflater;  
	
	public BaseAdapterListaGiacenze(Context myContext,ArrayList<ContentValues> giacenze){
		this.myContext = myContext;
		this.giacenze = giacenze;
		this.myLayoutInflater = LayoutInflater.from(this.myContext);
	}
	
	@Override
	public int getCount() {
		return giacenze.size();
	}

	@Override
	public Object getItem(int position) {
		return giacenze.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from "idMagazzinoArticoli"; if that key is missing, getAsInteger returns
		// null and unboxing it to long throws a NullPointerException.
		return giacenze.get(position).getAsInteger("idMagazzinoArticoli");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder myHolder; 
		
		if (convertView == null) {
			convertView = this.myLayoutInflater.inflate(R.layout.giacenza_singola, null);
			
			myHolder = new ViewHolder();
			
			convertView.setTag(myHolder);
			
		} 
		else {
			myHolder = (ViewHolder) convertView.getTag();
		}
		
		// The views are looked up again on every bind, not only when the row is inflated.
		myHolder.codProdotto = (TextView)convertView.findViewById(R.id.txtCodProdotto);		
		myHolder.prodotto = (TextView)convertView.findViewById(R.id.txtNomeProdotto);
		myHolder.giacenza = (EditText)convertView.findViewById(R.id.txtGiacenza);
		myHolder.consegna = (CheckBox)convertView.findViewById(R.id.chkConsegna);
		
		myHolder.giacenza = (EditText)convertView.findViewById(R.id.txtGiacenza);
		
		// A numeric keyboard with the decimal flag, so values such as "2.5" can be typed.
		myHolder.giacenza.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		myHolder.consegna.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(myHolder.consegna.isChecked()){
					giacenze.get(position).put("consegna", 1);
				}
				else{
					giacenze.get(position).put("consegna", 0);
				}
			}
		});
		
		// The watcher is attached only once per EditText. Adding one on every bind would leave
		// several watchers on a recycled field, and a single keystroke would then write into
		// several rows.
		if(myHolder.giacenza.getTag(R.id.text) == null){
			QtaTextWatcher qtaText= new QtaTextWatcher(myHolder.giacenza, giacenze.get(position),position);
			myHolder.giacenza.addTextChangedListener(qtaText);
			myHolder.giacenza.setTag(R.id.text, qtaText);
		}else{
			QtaTextWatcher qtaText = (QtaTextWatcher)myHolder.giacenza.getTag(R.id.text);
			qtaText.position = position;
		}
		
		ContentValues dettagliGiacenze = giacenze.get(position);
		
		// Every row needs a "consegna" value; unboxing a null from getAsInteger throws. setChecked
		// does not fire the click listener, so restoring the state writes nothing back.
		myHolder.consegna.setChecked(dettagliGiacenze.getAsInteger("consegna")==1 ? true : false );
		myHolder.codProdotto.setText(dettagliGiacenze.getAsString("CodiceProdotto"));
		myHolder.prodotto.setText(dettagliGiacenze.getAsString("Prodotto"));
		// setText does fire the watcher, but it writes only while the field has focus, so
		// refilling a recycled row does not overwrite the data.
		myHolder.giacenza.setText(dettagliGiacenze.getAsString("giacenzaAttuale"));
		
		// This replaces the listener set above. Besides saving "consegna", it focuses the quantity
		// field, selects its text and asks for the soft keyboard, so the user can type the
		// quantity right after ticking.
		myHolder.consegna.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				myHolder.giacenza.requestFocus();
				myHolder.giacenza.selectAll();
				InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(myHolder.giacenza,InputMethodManager.SHOW_IMPLICIT);
				
				if(myHolder.consegna.isChecked()){
					giacenze.get(position).put("consegna", 1);
				}
				else{
					giacenze.get(position).put("consegna", 0);
				}
			}
		});
		
		return convertView;
	}

	private static class ViewHolder{
		TextView codProdotto;
		TextView prodotto;
		EditText giacenza;
		CheckBox consegna;
	}
	
	private class QtaTextWatcher implements TextWatcher{

		private EditText editGiacenza;
		private ContentValues dati;
		private int position;

		public QtaTextWatcher(EditText editGiacenza,ContentValues dati,int position){
			this.editGiacenza = editGiacenza;
			this.dati = dati;
			this.position = position;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			if(editGiacenza.hasFocus()){
			
				// The raw text is stored unparsed; for example "3." or an empty field is saved
				// as-is.
				giacenze.get(position).put("giacenzaAttuale",editGiacenza.getText().toString());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
	}
}
