/*
 * Shows one delivery-report row per material and lets the user mark it for delivery and enter a
 * quantity. Each row's data lives in a shared list of ContentValues, and the check box and
 * quantity field write "valoreConsegna" and "quantitaConsegna" back into it. getView binds a
 * recycled or new view, and its listeners find their row through the tags set on each bind. The
 * two flags switch the listeners off while getView fills the widgets, so filling a row does not
 * write to the data or rebind the list.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.outlink.gol.R;

import java.util.ArrayList;

public class BaseAdapterListaMaterialeRapportino extends BaseAdapter 
{
	/**
	 * While false, the check box listener ignores changes; getView clears it around setChecked so
	 * binding does not reset the quantity or call notifyDataSetChanged.
	 */
	private boolean abilitaListenerConsegna=true;
	/**
	 * While false, the quantity watcher ignores changes; getView clears it while loading the
	 * stored quantity so the value is not clamped or written back.
	 */
	private boolean abilitaListenerTextConsegna=true;

	/**
	 * The caller's own list: the listeners write the user's choices straight into it, so the
	 * caller reads the results from there.
	 */
	private ArrayList<ContentValues> data;
	private LayoutInflater myLayoutInflater;
	Context myContext;
	 

	public BaseAdapterListaMaterialeRapportino(Context c, ArrayList<ContentValues> dati) 
	{
		myContext = c;
		data = dati;
		myLayoutInflater = LayoutInflater.from(myContext);
	}

	public int getCount() 
	{
		return data.size();
	}
	 
	/**
	 * Returns the index rather than the row's ContentValues.
	 */
	public Object getItem(int position) 
	{
		return position;
	}
	 
	public long getItemId(int position) 
	{
		return position;
	}
         
	public View getView(int i, View convertView, ViewGroup p) 
	{
		final ViewHolder myHolder;

		// Listeners are attached only when a view is inflated, so they must not capture i; they
		// read the current row from the widget tags instead.
		if (convertView == null) 
		{
			convertView = myLayoutInflater.inflate(R.layout.materiale_singolo_rapportino, null);
			myHolder = new ViewHolder();
			myHolder.txtCodice = (TextView)convertView.findViewById(R.id.txtCodice);
			myHolder.txtDescrizione  = (TextView)convertView.findViewById(R.id.txtDesc);
			myHolder.txtOrdinato  = (TextView)convertView.findViewById(R.id.txtOrdinato);
			myHolder.txtConsegnato  = (TextView)convertView.findViewById(R.id.txtConsegnato);
			myHolder.txtResiduo  = (TextView)convertView.findViewById(R.id.txtResiduo);
			myHolder.checkConsegna = (CheckBox)convertView.findViewById(R.id.checkConsegna);
			myHolder.editConsegna  = (EditText)convertView.findViewById(R.id.editConsegna);
			myHolder.txtTempoFornitura  = (TextView)convertView.findViewById(R.id.txtTempoFornitura);
			myHolder.txtDisponibilita  = (TextView)convertView.findViewById(R.id.txtDisponibilita);
			myHolder.txtGiacenza  = (TextView)convertView.findViewById(R.id.txtGiacenza);
			 		/*******************************************************************************************
					 * Edit Text per l'inserimento della quantità da consegnare
					 * 
					 * ******************************************************************************************/
					myHolder.editConsegna.addTextChangedListener(new TextWatcher()
					{
						@Override
						public void onTextChanged(CharSequence s, int start,int before, int count) 
						{
							if(abilitaListenerTextConsegna)
							{
								
								// Empty text is skipped, so clearing the field leaves the stored
								// quantity unchanged.
								if(!s.toString().equals(""))
								{
									try
									{
										Float.parseFloat(s.toString());
									}
									catch (NumberFormatException e)
									{
										// Partial input such as "-" or "." is not a number yet.
										return;
									}
									// The quantity is capped at the residual shown in the row,
									// e.g. residual "5.0" and input "7" becomes "5.0". That
									// setText re-enters this watcher, which then stores "5.0".
									if((Float.parseFloat(s.toString()) > Float.parseFloat(myHolder.txtResiduo.getText().toString())) && Float.parseFloat(s.toString())>0)
										myHolder.editConsegna.setText(myHolder.txtResiduo.getText().toString());
									
									// Negative input such as "-3" is replaced by "0", which
									// re-enters the watcher and is stored.
									if(Float.parseFloat(s.toString())<0)
									{
										myHolder.editConsegna.setText("0");
									}
									// The row index comes from the tag set in getView, so the
									// watcher follows whichever row this recycled view now shows.
									int position = (Integer) myHolder.editConsegna.getTag();
									data.get(position).put("quantitaConsegna", myHolder.editConsegna.getText().toString());
									
								}	
							}
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) 
						{
							
						}
						@Override
						public void afterTextChanged(Editable s) 
						{
							
						}
					});
			//ClickListener del checkBox
			myHolder.checkConsegna.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
						{
							if(abilitaListenerConsegna)
							{
							int position = (Integer) buttonView.getTag();
							if(myHolder.checkConsegna.isChecked()==true)
							{
									// Checking a row proposes the whole remainder, e.g. qtaOrd 10
									// and qtaConsegnata 4 give 6.0.
									float residuoConsegna = data.get(position).getAsFloat("qtaOrd")-data.get(position).getAsFloat("qtaConsegnata");
									data.get(position).put("valoreConsegna", true);
									myHolder.editConsegna.setEnabled(true);
									// This setText runs the quantity watcher, which stores "6.0"
									// as text; the next line then overwrites it with the float.
									myHolder.editConsegna.setText(residuoConsegna+"");
									data.get(position).put("quantitaConsegna", residuoConsegna);
								
							}
							else
							{
								// Unchecking disables the field and resets the stored quantity to
								// "0".
								data.get(position).put("valoreConsegna", false);
								myHolder.editConsegna.setText("");
								myHolder.editConsegna.setEnabled(false);
								data.get(position).put("quantitaConsegna", "0");
							}
							// Rebinding makes every visible row re-read the list, so the widgets
							// match the data just written.
							notifyDataSetChanged();
							}
						}
					});
					
			convertView.setTag(myHolder);
		}
		else 
		{
			myHolder = (ViewHolder)convertView.getTag();
		}
		
			
			ContentValues riferimento = data.get(i);
			// The tag must be set before setText below, because the watcher reads it to find the
			// row.
			myHolder.editConsegna.setTag(i);
			abilitaListenerTextConsegna = false;
			myHolder.editConsegna.setText(riferimento.getAsString("quantitaConsegna"));
			abilitaListenerTextConsegna = true;
			
			if(riferimento!=null)
			{
				myHolder.txtCodice.setText(riferimento.getAsString("idProdotto")+" - "+riferimento.getAsString("CodiceProdotto"));
				myHolder.txtDescrizione.setText(riferimento.getAsString("Prodotto"));
				myHolder.txtOrdinato.setText(riferimento.getAsString("qtaOrdinataOriginale"));
				myHolder.txtTempoFornitura.setText(riferimento.getAsString("ggTempoDiFornitura"));			
				
				if (riferimento.get("giacenzaAttuale") == null)
				{
					myHolder.txtGiacenza.setText("0.0");
				} else {
					myHolder.txtGiacenza.setText(riferimento.getAsFloat("giacenzaAttuale")+"");
				}
				if (riferimento.get("disponibilita") == null)
				{
					myHolder.txtDisponibilita.setText("0.0");
				} else {
					myHolder.txtDisponibilita.setText(riferimento.getAsFloat("disponibilita")+"");
				}
				
				// Delivered quantity, followed by any quantity already requested in brackets, e.g.
				// "4" and 2 give "4 (2.0)".
				String qtaTotale = riferimento.getAsString("qtaConsegnata");
				if (riferimento.get("quantitaRichiestaInCorso") != null)
				{
					qtaTotale += " ("+riferimento.getAsFloat("quantitaRichiestaInCorso")+")";
				}
				myHolder.txtConsegnato.setText(qtaTotale);
				// Residual is the original ordered quantity minus the delivered one, e.g. 10 - 4 =
				// 6.0; the watcher above caps input at this value.
				float qtaResid = riferimento.getAsFloat("qtaOrdinataOriginale")-riferimento.getAsFloat("qtaConsegnata");
				String strResiduo = ((qtaResid==qtaResid) ? "" + qtaResid : "" + qtaResid);
				myHolder.txtResiduo.setText(strResiduo);
				
				abilitaListenerConsegna = false;
				
				// Each row must hold "valoreConsegna", since the Boolean is unboxed here.
				if(riferimento.getAsBoolean("valoreConsegna")) //Valore a checked
				{
					myHolder.checkConsegna.setChecked(true);
					myHolder.editConsegna.setEnabled(true);
				}
					
				else 
				{
					myHolder.checkConsegna.setChecked(false);
					myHolder.editConsegna.setEnabled(false);
				}
				
				abilitaListenerConsegna = true;
				
				// The tag is set after setChecked, while the listener is already off, so the
				// listener always reads the row now shown.
				myHolder.checkConsegna.setTag(i);
				
				// A residual of zero or less means the row is fully delivered: it is shown green
				// and the check box cannot be used, e.g. 10 ordered and 10 delivered.
				if(qtaResid>0)
				{
					myHolder.txtOrdinato.setBackgroundColor(Color.parseColor("#f9f9f9"));
					myHolder.checkConsegna.setEnabled(true);
				}
				else
				{
					myHolder.txtOrdinato.setBackgroundColor(Color.parseColor("#b9e3b8"));
					myHolder.checkConsegna.setEnabled(false);
				}
				
				if(qtaResid>0)
				{
					myHolder.checkConsegna.setEnabled(true);
				}
			}
	return convertView;
    }
	/**
	 * Caches the row's widgets in the view tag so a recycled view needs no further findViewById
	 * calls.
	 */
	private class ViewHolder
	{
		TextView txtCodice;
		TextView txtDescrizione;
		TextView txtOrdinato;
		TextView txtConsegnato;
		TextView txtResiduo;
		TextView txtTempoFornitura;
		TextView txtDisponibilita;
		TextView txtGiacenza;
		/**quantità da consegnare**/
		EditText editConsegna;
		CheckBox checkConsegna;	
	}
}
