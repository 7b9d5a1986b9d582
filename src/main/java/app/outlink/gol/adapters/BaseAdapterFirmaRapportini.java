/*
 * Binds the rows of the report-signing list, turning each ContentValues in data into one row with
 * an operator header, title, quantity, prices, time intervals, order data and description. Rows
 * must be grouped by idRapportino, because the header with the operator checkbox appears only
 * where the id differs from the row above. Unchecking that box removes every row of that report
 * from the shared list in place, refreshes the view and asks the hosting FirmaRapportiniActivity
 * to recompute totals. The add icon opens a dialog that starts RapportinoDettaglioActivity for a
 * new normal or internal line; normal lines are refused on signed reports.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.FirmaRapportiniActivity;
import app.outlink.gol.R;
import app.outlink.gol.RapportinoDettaglioActivity;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.ArrayList;

public class BaseAdapterFirmaRapportini extends BaseAdapter{

	private Context myContext;//contesto dell'activity che contiene l'adapter
    /**
     * The list is kept by reference, not copied, so rows removed by the checkbox listener also
     * disappear from the caller's list.
     */
    private ArrayList<ContentValues> data;//lista delle righe del rapportino
    
    /**
     * Null means not computed yet: it is filled on the first getView call from the whole list and
     * then kept for the adapter's lifetime.
     */
    private String presenteRigaLavoro = null;//"1" se nella lista e' presente almeno una riga di manodopera, "0" altrimenti
	
	public BaseAdapterFirmaRapportini(Context context,ArrayList<ContentValues> data) {
		myContext=context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView=null;
		ViewHolder holder;
        		
		if(convertView==null)
		 {
			 //se la view da creare non esiste ancora inizializza l'inflater
			 LayoutInflater inflater=LayoutInflater.from(myContext);
			 rowView=inflater.inflate(R.layout.rapportino_dett_firma_singolo, null);
			  
			 //se non esiste l'oggetto ViewHolder per la view inizializza i textview della riga per riempirli successivamente
		     holder = new ViewHolder();
		     holder.myTextTitolo=(TextView)rowView.findViewById(R.id.textViewTitolo);
		     holder.myTextViewTipologia=(TextView)rowView.findViewById(R.id.textViewTipologia);
		     holder.myTextViewQuantita=(TextView)rowView.findViewById(R.id.textViewQuantita);
		     holder.myTextViewPrezzoUnitario=(TextView)rowView.findViewById(R.id.textViewPrezzoUnitario);
		     holder.myTextViewTotale=(TextView)rowView.findViewById(R.id.textViewTotale);
		     holder.myTextViewSoggetto=(TextView)rowView.findViewById(R.id.textViewSoggetto);
		     holder.linearOperatore=(LinearLayout)rowView.findViewById(R.id.linearOperatore);
		     holder.checkBoxOperatore=(CheckBox)rowView.findViewById(R.id.checkBoxOperatore);
		     holder.aggiungiRiga=(ImageView)rowView.findViewById(R.id.aggiungiRiga);
		     holder.intervallo1 = (LinearLayout)rowView.findViewById(R.id.intervallo1);
			 holder.oraDa1 = (TextView)rowView.findViewById(R.id.oraDa1);
			 holder.oraA1 = (TextView)rowView.findViewById(R.id.oraA1);
			 holder.intervallo2 = (LinearLayout)rowView.findViewById(R.id.intervallo2);
			 holder.oraDa2 = (TextView)rowView.findViewById(R.id.oraDa2);
			 holder.oraA2 = (TextView)rowView.findViewById(R.id.oraA2);
			 holder.intervallo3 = (LinearLayout)rowView.findViewById(R.id.intervallo3);
			 holder.oraDa3 = (TextView)rowView.findViewById(R.id.oraDa3);
			 holder.oraA3 = (TextView)rowView.findViewById(R.id.oraA3);
			 holder.textDataRapportino = (TextView)rowView.findViewById(R.id.textDataRapportino);
			 holder.textNonFatturabile = (TextView)rowView.findViewById(R.id.textNonFatturabile);
			 holder.linearCheckBox = (LinearLayout)rowView.findViewById(R.id.linearCheckBox);
			 holder.myTextViewOrdine = (TextView)rowView.findViewById(R.id.textViewOrdine);
			 holder.myTextViewDettaglioOrdine = (TextView)rowView.findViewById(R.id.textViewDettOrdine);
			 holder.myTextViewMansione = (TextView)rowView.findViewById(R.id.textViewMansione);
			 holder.textExpandDescrizione = (ExpandableTextView)rowView.findViewById(R.id.expand_text_view);				 
			 
	
			 // The holder is stored as the tag so a recycled convertView reuses its looked-up
			 // views without calling findViewById again.
			 rowView.setTag(holder);
		 }
		
		//altrimenti recupera l'oggetto ViewHolder esistente e riempi le textview della riga
		 else
		 {
			 rowView = convertView;
			 holder=(ViewHolder)rowView.getTag();
		 }

		
		//ottiene la riga nella posizione corrente
		ContentValues rapportino = data.get(position);
		// A grouped row shows "Manodopera" as title, never shows the subject, and hides price and
		// total further down.
		boolean isRaggruppata = rapportino.containsKey("raggruppata") && rapportino.getAsBoolean("raggruppata");
		
		// idRapportino must be present in every row, because it is unboxed here and on the row
		// above to decide the header.
		int idRapportinoCorrente = rapportino.getAsInteger("idRapportino");
				
		// Example: ids 5, 5, 7 show the header at positions 0 and 2 and hide it at 1.
		if(position==0){
			 //se la posizione della riga corrente e' 0 sicuramente dovra essere mostrato il nome dell'operatore
			holder.linearOperatore.setVisibility(View.VISIBLE);
		}else{
			//altrimenti confronta l'id del rapportino della riga corrente e quella della riga precedente
			int idRapportinoPrecedente = data.get(position-1).getAsInteger("idRapportino");
			//se i due rapportini sono uguali, quindi se i controlli sono sullo stesso rapportino,allora non sara' mostrata l'intestazione
			if(idRapportinoCorrente==idRapportinoPrecedente)
			{
				holder.linearOperatore.setVisibility(View.GONE);
			}
			else//altrimenti i due rapportini sono diversi quindi si tratta di record di un'altro operatore, e quindi sara mostrata l'intestazione
			{
				holder.linearOperatore.setVisibility(View.VISIBLE);
			}
		}
		
		//udm e quantita possono essere null
		String CodiceUDM = rapportino.getAsString("CodiceUDM");
		String Quantita = rapportino.getAsString("Quantita");
		if (CodiceUDM == null){CodiceUDM = "";}else {CodiceUDM = CodiceUDM + ": ";}
		// Example: CodiceUDM "ore" and Quantita "1.5" give prefix "ore: " and quantity 1.5; with
		// both missing the prefix is empty and quantity is 0, so the totals below become zero
		// instead of failing to parse.
		if (Quantita == null){Quantita = "0";}
		
		
		//imposta da quale operatore e' stata inserita la riga del rapportino
		holder.checkBoxOperatore.setText(rapportino.getAsString("Nome")+" "+rapportino.getAsString("Cognome"));
		
		// selezionato must be present, or unboxing fails. Checking here may fire a recycled row's
		// old listener, which is harmless because that listener acts only on unchecking.
		if(rapportino.getAsBoolean("selezionato")){
			holder.checkBoxOperatore.setChecked(true);
			holder.checkBoxOperatore.setEnabled(true);
			holder.checkBoxOperatore.setClickable(true);
			holder.linearCheckBox.setOnClickListener(null);
			holder.linearCheckBox.setClickable(false);
			
		}else{
			// The listener is detached before unchecking, otherwise a recycled row's old listener
			// would see isChecked false and remove a whole report from the list.
			holder.checkBoxOperatore.setOnCheckedChangeListener(null);
			holder.checkBoxOperatore.setChecked(false);
			// Rows flagged selezionabile false get a disabled checkbox, and a tap on the
			// surrounding layout shows a dialog saying mandatory lines block signing.
			if(rapportino.get("selezionabile") != null){
				if(!rapportino.getAsBoolean("selezionabile")){
					holder.checkBoxOperatore.setEnabled(false);
					holder.checkBoxOperatore.setClickable(false);
					holder.linearCheckBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Utility.mostraDialog(myContext.getString(R.string.attenzione), myContext.getString(R.string.impossibile_firmare_il_rapportino_righe_obbligatorie), myContext, myContext.getString(R.string.ok));
						}
					});
				}
			}
		}
		
		String nomeFirmaCliente = rapportino.getAsString("nomeFirmaCliente");
		String nomeFirmaOperatore = rapportino.getAsString("nomeFirmaOperatore");
		
		// The literal text "null" is treated like a missing value, so it never counts as a
		// signer's name.
		if(nomeFirmaCliente == null || nomeFirmaCliente.equals("null")){nomeFirmaCliente = "";}
		if(nomeFirmaOperatore == null || nomeFirmaOperatore.equals("null")){nomeFirmaOperatore = "";}
		
		// If either name is present the report is already signed, so the checkbox cannot be
		// changed and no report line can be added.
		final boolean firmato = !nomeFirmaCliente.equals("") || !nomeFirmaOperatore.equals("");
		if(firmato){
			holder.checkBoxOperatore.setEnabled(false);
		}
		
			
		// The position is stored on the checkbox so the listener reads the row currently bound to
		// this recycled view.
		holder.checkBoxOperatore.setTag(position);
		holder.checkBoxOperatore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				//se il checkbox e' stato deselezionato un operatore vuole rimuovere la selezione per quello specifico rapportino
				if(!isChecked){
					// Every row sharing this idRapportino is dropped, not just the clicked one:
					// for ids 3, 3, 8, unchecking row 1 leaves only the row with id 8. The list is
					// rewritten in place so the caller's reference stays valid. myContext must be
					// a FirmaRapportiniActivity or the cast fails.
					int position = (Integer)buttonView.getTag();
					
					int idRapportino = data.get(position).getAsInteger("idRapportino");
					ArrayList<ContentValues> listaRapportiniNonEliminati = new ArrayList<ContentValues>();
					for(int i = 0; i<data.size(); i++){					
						if(!(data.get(i).getAsInteger("idRapportino") == idRapportino)){
							listaRapportiniNonEliminati.add(data.get(i));
						}
					}
					
					data.clear();
					data.addAll(listaRapportiniNonEliminati);
					notifyDataSetChanged();
					((FirmaRapportiniActivity)myContext).ricalcolaTotali();
				}

			}
		});
		
		// Titolo must be present. When it contains " - ", only the second piece is shown, so "A -
		// B - C" displays "B". Without the separator the whole trimmed title is shown.
		String stringaTitolo = rapportino.getAsString("Titolo");
		String titoloVisualizzato =stringaTitolo.trim();
		
		if(stringaTitolo.contains(" - ")){
			titoloVisualizzato = stringaTitolo.split(" - ")[1].trim();
		}
		
		if(isRaggruppata){
			holder.myTextTitolo.setText("Manodopera");
		}else{		
			holder.myTextTitolo.setText(titoloVisualizzato);
		}
		
		holder.myTextViewTipologia.setText(rapportino.getAsString("TipologiaSpesa"));
									//se la riga e' di tipo ore
		if(rapportino.getAsString("CodiceUDM")!=null && ((rapportino.getAsString("CodiceUDM").equalsIgnoreCase("ore") || (rapportino.getAsString("CodiceUDM").equalsIgnoreCase("h")))))
		{
			// Hour-based units ("ore" or "h", any case) are formatted by trasformaInOreMinuti. Any
			// other unit is shown as a number with two decimals.
			holder.myTextViewQuantita.setText(CodiceUDM + Utility.trasformaInOreMinuti(Double.parseDouble(Quantita)));
		}
		else
		{
			holder.myTextViewQuantita.setText(CodiceUDM + Utility.formatNumero(Double.parseDouble(Quantita),2, false));
		}
		
		
		// The default total is quantity times prezzoVendita, for example 2 × 12.5 = 25. The flag
		// blocks below run in order and each one overwrites both texts. A Spesa row ends up priced
		// on prezzoAcquisto. For a non-descriptive row, the session-permission check decides last.
		Double Totale = Double.parseDouble(Quantita)*Double.parseDouble(rapportino.getAsString("prezzoVendita"));
		holder.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoVendita")),2, false));
		holder.myTextViewTotale.setText(Utility.formatNumero(Totale,2, false));
		
		if((rapportino.get("Materiale") != null) && ((rapportino.getAsBoolean("Materiale"))))
		{
			Totale = Double.parseDouble(Quantita)*Double.parseDouble(rapportino.getAsString("prezzoVendita"));
			holder.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoVendita")),2, false));
			holder.myTextViewTotale.setText(Utility.formatNumero(Totale,2, false));
		}
		
		if((rapportino.get("Servizi") != null) && ((rapportino.getAsBoolean("Servizi"))))
		{
			Totale = Double.parseDouble(Quantita)*Double.parseDouble(rapportino.getAsString("prezzoVendita"));
			holder.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoVendita")),2, false));
			holder.myTextViewTotale.setText(Utility.formatNumero(Totale,2, false));
		}
		
		if((rapportino.get("Spesa") != null) && ((rapportino.getAsBoolean("Spesa"))))
		{
			Totale = Double.parseDouble(Quantita)*Double.parseDouble(rapportino.getAsString("prezzoAcquisto"));
			holder.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoAcquisto")),2, false));
			holder.myTextViewTotale.setText(Utility.formatNumero(Totale,2, false));
		}
		
		// Applies only when Descrittivo is present and false. Without both session permissions,
		// price and total read "/".
		if((rapportino.get("Descrittivo") != null) && (!(rapportino.getAsBoolean("Descrittivo"))))
		{
			if(Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() && Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()){
				Totale = Double.parseDouble(Quantita)*Double.parseDouble(rapportino.getAsString("prezzoVendita"));
				holder.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoVendita")),2, false));
				holder.myTextViewTotale.setText(Utility.formatNumero(Totale,2, false));
			}else{
				holder.myTextViewTotale.setText("/");
				holder.myTextViewPrezzoUnitario.setText("/");
			}						
		}
		
		// Visibility is set on every path because the view may be recycled from a row where the
		// label was shown.
		if(rapportino.get("nonFatturare") != null){
			if(rapportino.getAsInteger("nonFatturare")==1){
				holder.textNonFatturabile.setVisibility(View.VISIBLE);
			}else{
				holder.textNonFatturabile.setVisibility(View.GONE);
			}
		}else{
			holder.textNonFatturabile.setVisibility(View.GONE);
		}
		
		// With idTestuale T1 and name N, the text is the subject label followed by ": T1 - N". An
		// empty or missing idTestuale drops the "T1 - " part.
		if(rapportino.get("nomeSoggetto") != null && !isRaggruppata){
			holder.myTextViewSoggetto.setVisibility(View.VISIBLE);
			String testoPrimaDiSoggetto = "";
			if(rapportino.getAsString("idTestuale") != null && !(rapportino.getAsString("idTestuale").equals(""))){testoPrimaDiSoggetto = rapportino.getAsString("idTestuale") + " - ";}			
			holder.myTextViewSoggetto.setText(myContext.getString(R.string.soggetto) + ": " + testoPrimaDiSoggetto + rapportino.get("nomeSoggetto"));
		}else{
			holder.myTextViewSoggetto.setVisibility(View.GONE);
		}
		
		// Cleared first so a recycled row never keeps the previous row's date.
		holder.textDataRapportino.setText("");
		if(rapportino.get("DataRapportino")!=null)
		{
			holder.textDataRapportino.setText(Utility.numberToData(rapportino.getAsLong("DataRapportino")).toString());
		}	
		
		// All three intervals are hidden first, then each one is shown only when both its entry
		// and exit times are non-empty. A row with times only in slots 1 and 3 shows just those
		// two.
		holder.intervallo1.setVisibility(View.GONE);
		holder.intervallo2.setVisibility(View.GONE);
		holder.intervallo3.setVisibility(View.GONE);
		
		//se i dati di ora di ingresso e uscita sono stati inseriti allora rendi visibili gli intervalli per l'anteprima
		if(rapportino.getAsString("oraIngresso1")!=null && rapportino.getAsString("oraUscita1")!=null && !rapportino.getAsString("oraIngresso1").equals("") && !rapportino.getAsString("oraUscita1").equals(""))
		{		
			holder.intervallo1.setVisibility(View.VISIBLE);
			holder.oraDa1.setText(rapportino.getAsString("oraIngresso1"));
			holder.oraA1.setText(rapportino.getAsString("oraUscita1"));
		}
		
		if(rapportino.getAsString("oraIngresso2")!=null && rapportino.getAsString("oraUscita2")!=null && !rapportino.getAsString("oraIngresso2").equals("") && !rapportino.getAsString("oraUscita2").equals(""))
		{		
			holder.intervallo2.setVisibility(View.VISIBLE);
			holder.oraDa2.setText(rapportino.getAsString("oraIngresso2"));
			holder.oraA2.setText(rapportino.getAsString("oraUscita2"));
		}
		
		if(rapportino.getAsString("oraIngresso3")!=null && rapportino.getAsString("oraUscita3")!=null && !rapportino.getAsString("oraIngresso3").equals("") && !rapportino.getAsString("oraUscita3").equals(""))
		{		
			holder.intervallo3.setVisibility(View.VISIBLE);
			holder.oraDa3.setText(rapportino.getAsString("oraIngresso3"));
			holder.oraA3.setText(rapportino.getAsString("oraUscita3"));
		}
		
		if(rapportino.getAsString("Dettaglio") != null && !(rapportino.getAsString("Dettaglio").equals(""))){
			holder.textExpandDescrizione.setVisibility(View.VISIBLE);
			holder.textExpandDescrizione.setText(rapportino.getAsString("Dettaglio"));
		}else{
			holder.textExpandDescrizione.setVisibility(View.GONE);
		}
		
		
		holder.myTextViewOrdine.setText(myContext.getString(R.string.commessa)+": "+rapportino.getAsString("OrdinePreventivo"));
		holder.myTextViewDettaglioOrdine.setText(myContext.getString(R.string.dett_ordine)+": "+rapportino.getAsString("titoloCommessa"));
		
		boolean nressunCosto = false;
		// Both flags here treat a stored 1 as true. A missing value, the text "null" or any other
		// number leaves them false.
		if((rapportino.getAsString("nascPrezzoTempoSuRapp")!=null) && !(rapportino.getAsString("nascPrezzoTempoSuRapp").equals("null")))
		{
			int nascconditempo=(rapportino.getAsInteger("nascPrezzoTempoSuRapp"));
			if(nascconditempo==1){
				nressunCosto = true;
			}
		}
		
		boolean risultatoSenzaPrezzi = false;
		if((rapportino.getAsString("RappSenzaPRezzi")!=null) && !(rapportino.getAsString("RappSenzaPRezzi").equals("null")))
		{
			int SenzaPrezzi=(rapportino.getAsInteger("RappSenzaPRezzi"));
			if(SenzaPrezzi==1){
				risultatoSenzaPrezzi = true;
			}
		}
		
		// INVISIBLE, unlike GONE, keeps the space taken by price and total.
		if(nressunCosto || isRaggruppata || risultatoSenzaPrezzi)
		{
			holder.myTextViewPrezzoUnitario.setVisibility(View.INVISIBLE);
			holder.myTextViewTotale.setVisibility(View.INVISIBLE);
		}else{
			holder.myTextViewPrezzoUnitario.setVisibility(View.VISIBLE);
			holder.myTextViewTotale.setVisibility(View.VISIBLE);	
		}
		
		// Quantity is hidden only for hour-based rows with the hide-time flag. Other rows keep it
		// even when prices are hidden.
		if(nressunCosto && rapportino.getAsString("CodiceUDM") != null && ((rapportino.getAsString("CodiceUDM").equalsIgnoreCase("ore") || (rapportino.getAsString("CodiceUDM").equalsIgnoreCase("h")))))
		{			
			holder.myTextViewQuantita.setVisibility(View.INVISIBLE);
		}else{
			holder.myTextViewQuantita.setVisibility(View.VISIBLE);
		}
		
		//scelta del tipo di riga da aggiungere al rapportino
		holder.aggiungiRiga.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String[] tipoRighe = {myContext.getString(R.string.riga_rapportino), myContext.getString(R.string.riga_uso_interno)};
				
				Utility.mostraSelezioneDialog(myContext.getString(R.string.scelta_modalita_inserimento), tipoRighe, myContext, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Choice 0 is a normal report line. It is refused with a toast when the
						// report is signed by the client or the operator.
						if(which==0){
							
							if(firmato){
								Toast.makeText(myContext, myContext.getString(R.string.rapportino_firmato), Toast.LENGTH_LONG).show();
							}else{
								Intent nuovaRiga=new Intent(myContext,RapportinoDettaglioActivity.class);
								nuovaRiga.putExtra("idRapportino",rapportino.getAsInteger("idRapportino"));
								nuovaRiga.putExtra("nascosta", false);
								myContext.startActivity(nuovaRiga);
							}
							
						}
						
						// Choice 1 opens the same screen with nascosta true for an internal line
						// and is not blocked by a signature.
						if(which==1){
							
							Intent nuovaRiga=new Intent(myContext,RapportinoDettaglioActivity.class);
							nuovaRiga.putExtra("idRapportino", rapportino.getAsInteger("idRapportino"));
							nuovaRiga.putExtra("nascosta", true);
							myContext.startActivity(nuovaRiga);
						}
					}
				});
			}
		});
		
		// The scan runs only on the first bind, so removals made later by unchecking do not
		// recompute it. Any row with Lavoro true gives "1"; otherwise the result is "0".
		if(presenteRigaLavoro == null){
			for(ContentValues rowArticolo : data){
				if(rowArticolo.get("Lavoro")!=null)
				{
					boolean lavoro =rowArticolo.getAsBoolean("Lavoro");
					if(lavoro){
						presenteRigaLavoro = "1";
						break;
					}
				}
			}
			
			if(presenteRigaLavoro == null){
				presenteRigaLavoro = "0";
			}
		}
		
		//se l'articolo e' di manodopera
		if(presenteRigaLavoro.equals("1") && rapportino.get("tariffeBasateSuOperatore") != null && rapportino.getAsBoolean("tariffeBasateSuOperatore") && rapportino.get("mansione") != null)
		{			
			holder.myTextViewMansione.setVisibility(View.VISIBLE);
			holder.myTextViewMansione.setText(rapportino.getAsString("mansione"));
		}else//altrimenti nascondi la textview della mansione
		{
			holder.myTextViewMansione.setVisibility(View.GONE);
		}		
		
		return rowView;
	}
	
	
	/**
	 * Holds one row's looked-up views. It is created once per inflated row and kept in that row's
	 * tag.
	 */
	private class ViewHolder{
		LinearLayout linearOperatore;
		TextView myTextTitolo;
		TextView myTextViewTipologia;
		TextView myTextViewQuantita;
		TextView myTextViewPrezzoUnitario;
		TextView myTextViewTotale;
		TextView myTextViewSoggetto;
		CheckBox checkBoxOperatore;
		ImageView aggiungiRiga;
		LinearLayout intervallo1;
		TextView oraDa1;
		TextView oraA1;
		LinearLayout intervallo2;
		TextView oraDa2;
		TextView oraA2;
		LinearLayout intervallo3;
		TextView oraDa3;
		TextView oraA3;
		TextView textDataRapportino;
		TextView textNonFatturabile;
		TextView myTextViewOrdine;
		TextView myTextViewDettaglioOrdine;
		TextView textViewDescrizione;
		TextView myTextViewMansione;
		LinearLayout linearCheckBox;
		ExpandableTextView textExpandDescrizione;
	}

}
