/*
 * Lists the detail lines of several rapportini, each with an editable returned quantity and a
 * return checkbox. A header with date, customer and number is shown only on the first row of each
 * run of equal "idRapportino". Edits go back into the shared ContentValues under "qtaRiconsegnata"
 * and "checked", and the checked positions are kept in mCheckedItemPositions so checkbox state
 * survives view recycling. Two flags silence listeners while getView fills a row:
 * controlloQuantita for the quantity field and abilitaListenerRichiesta for the checkbox.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BaseAdapterRapportiniRiconsegna extends BaseAdapter{
	
	Context myContext;
	private ArrayList<ContentValues> myArrayListDettagli;
	private LayoutInflater myLayoutInflater;
	/**
	 * False while getView sets the quantity text, so the watcher does not treat that text as user
	 * input; it starts false until the first row with a quantity is bound.
	 */
	boolean controlloQuantita = false;
	private boolean abilitaListenerRichiesta = true;
	
	/**
	 * Holds positions, not ids, and is the only source used to redraw each checkbox on bind.
	 */
	Set<Integer> mCheckedItemPositions = new HashSet<Integer>();
	
	public BaseAdapterRapportiniRiconsegna(Context myContext,ArrayList<ContentValues> myArrayListDettagli){
		this.myContext = myContext;
		this.myArrayListDettagli = myArrayListDettagli;
		
		this.myLayoutInflater = LayoutInflater.from(this.myContext);
		
	}
	
	
	
	@Override
	public int getCount() {
		return myArrayListDettagli.size();
	}

	@Override
	public Object getItem(int position) {
		return myArrayListDettagli.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Needs "idRapportinoDettaglio" on every row; a null value throws when it is unboxed to
		// long.
		return myArrayListDettagli.get(position).getAsInteger("idRapportinoDettaglio");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ContentValues dati = myArrayListDettagli.get(position);
		
		final ViewHolder myHolder;
		
		if (convertView == null) {
			convertView = this.myLayoutInflater.inflate(R.layout.riga_rapportino_riconsegna, null);
			
			myHolder = new ViewHolder();
			
			convertView.setTag(myHolder);
			
		}
		else {
			myHolder = (ViewHolder) convertView.getTag();
		}
		
		myHolder.separatore = (LinearLayout)convertView.findViewById(R.id.separatore);
		myHolder.dataRapportino = (TextView)convertView.findViewById(R.id.dataRapportino);
		myHolder.cliente = (TextView)convertView.findViewById(R.id.cliente);
		myHolder.numeroRapportino = (TextView)convertView.findViewById(R.id.numeroRapportino);
		myHolder.datiDettaglio = (LinearLayout)convertView.findViewById(R.id.datiDettaglio);
		myHolder.titoloDettaglio = (TextView)convertView.findViewById(R.id.titoloDettaglio);
		myHolder.deposito = (TextView)convertView.findViewById(R.id.deposito);
		myHolder.quantita = (EditText)convertView.findViewById(R.id.quantita);
		myHolder.chkRiconsegna = (CheckBox)convertView.findViewById(R.id.chkRiconsegna);
		
		// Stays 0 for the first row or when the previous row has no idRapportino.
		int idRapportinoPrecedente = 0;
		
		if(position>0){
			
			Integer idPrecedente = myArrayListDettagli.get(position-1).getAsInteger("idRapportino");
			if(idPrecedente != null){
				idRapportinoPrecedente = idPrecedente;
			}
		}
		
		// Integer and int are compared by value. For example, ids 5, 5, 7 show the header on rows
		// 0 and 2 only; a row without an id never shows it, and neither does a first row whose id
		// is 0.
		if(dati.get("idRapportino") == null || (dati.getAsInteger("idRapportino") == idRapportinoPrecedente)){
			myHolder.separatore.setVisibility(View.GONE);
		}
		else{
			
			myHolder.separatore.setVisibility(View.VISIBLE);
			
			if(dati.get("dataRapportino") != null){
				myHolder.dataRapportino.setText(Utility.numberToData(dati.getAsLong("dataRapportino")));
			}
			else{
				myHolder.dataRapportino.setText("");
			}
			
			if(dati.get("cliente") != null && !dati.getAsString("cliente").equals("")){
				myHolder.cliente.setText(dati.getAsString("cliente") );
			}
			else{
				myHolder.cliente.setText("");
			}
			if(dati.get("numeroRapportino") != null && !dati.getAsString("numeroRapportino").equals("")){
				myHolder.numeroRapportino.setText(dati.getAsString("numeroRapportino"));
			}
			else{
				myHolder.numeroRapportino.setText("");
			}
		}
		
		if(dati.get("Titolo") != null && !dati.getAsString("Titolo").equals("")){
			
			myHolder.titoloDettaglio.setText(dati.getAsString("Titolo"));
		}
		else{
			myHolder.titoloDettaglio.setText("");
		}
		
		if(dati.get("nomeDeposito") != null && !dati.getAsString("nomeDeposito").equals("")){
			
			myHolder.deposito.setText(dati.getAsString("nomeDeposito"));
		}
		else{
			myHolder.deposito.setText("");
		}
		
		// A stored qtaRiconsegnata wins over qta. getAsDouble also parses strings, so a value of
		// "4" saved by the watcher is shown as "4.0".
		if (dati.get("qta")!=null && dati.get("qtaRiconsegnata")==null){
			controlloQuantita = false;
			myHolder.quantita.setText(dati.getAsDouble("qta").toString());
			controlloQuantita = true;
		}
		else if(dati.get("qtaRiconsegnata")!=null){
			controlloQuantita = false;
			myHolder.quantita.setText(dati.getAsDouble("qtaRiconsegnata").toString());
			controlloQuantita = true;
		}
		
		// The watcher is created once per EditText. On reuse, its dati is pointed at the new row
		// only after setText above; this is why controlloQuantita must be off during setText, or
		// the old row would receive the new row's quantity.
		if(myHolder.quantita.getTag(R.id.text) == null){
			QtaTextWatcher qtaTextWatcher = new QtaTextWatcher(myHolder.quantita,myArrayListDettagli.get(position),position);
			myHolder.quantita.addTextChangedListener(qtaTextWatcher);
			myHolder.quantita.setTag(R.id.text, qtaTextWatcher);
		}
		else{
			QtaTextWatcher temp = (QtaTextWatcher) myHolder.quantita.getTag(R.id.text);
			
			temp.dati = myArrayListDettagli.get(position);
		}

		myHolder.chkRiconsegna.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(abilitaListenerRichiesta){
				
					// Both ticking and unticking reset qtaRiconsegnata to the full qta as a
					// Double. For example, with qta 10 and a typed 4, a tick stores 10.0.
					myArrayListDettagli.get(position).put("checked", isChecked);
					myArrayListDettagli.get(position).put("qtaRiconsegnata", myArrayListDettagli.get(position).getAsDouble("qta"));
					if (isChecked == true){
						mCheckedItemPositions.add(position);
					}
					else{
						mCheckedItemPositions.remove(position);
					}
				}
			}
		});
		
		// setChecked fires OnCheckedChangeListener when the state changes, so the flag is off
		// while the saved state is restored, to avoid writing back into the data or the set.
		abilitaListenerRichiesta = false;
		
		if (mCheckedItemPositions.contains(position)) {
			myHolder.chkRiconsegna.setChecked(true);
		}
		else {
			myHolder.chkRiconsegna.setChecked(false);
		}
		
		abilitaListenerRichiesta = true;
		
		return convertView;
	}

	private class QtaTextWatcher implements TextWatcher{

		private EditText editQta;
		private ContentValues dati;

		public QtaTextWatcher(EditText editQta,ContentValues dati,int position){
			this.editQta = editQta;
			this.dati = dati;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Only text typed by the user is checked and saved; an empty field saves nothing.
			if (controlloQuantita == true){
				String strQta = s.toString();
								if(!strQta.equals("")){

									// A trailing dot is completed, so "3." is stored as "3.0".
									if (strQta.charAt(strQta.length()-1)=='.'){
										strQta=strQta+"0";
									}

									// A value above qta shows a warning and is replaced by qta.
									// For example, with qta 5.0 a typed "7" becomes "5.0"; the
									// setText here re-enters this method with "5.0", which passes
									// the check.
									if(Double.parseDouble(strQta)>dati.getAsDouble("qta")){
										Utility.mostraDialog(myContext.getString(R.string.attenzione), myContext.getString(R.string.quantita_riconsegna_eccessiva),myContext, myContext.getString(R.string.ok));
										strQta = dati.getAsDouble("qta").toString();
										editQta.setText(dati.getAsDouble("qta").toString());					
									}
									// Saved as a String, while the checkbox stores a Double;
									// getAsDouble reads both.
									dati.put("qtaRiconsegnata", strQta);
								}
			}
		}
	}
	
	public class ViewHolder {
		LinearLayout separatore;
		TextView dataRapportino;
		TextView cliente;
		TextView numeroRapportino;
		LinearLayout datiDettaglio;
		TextView titoloDettaglio;
		TextView deposito;
		EditText quantita;
		CheckBox chkRiconsegna;
	}
}
