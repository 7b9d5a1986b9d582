/*
 * Binds material rows (ContentValues) for the pickup and transfer screens. The user can confirm a
 * row with a checkbox and edit its quantity, and each change is written both into the in-memory
 * record and into the AttivitaMaterialeEvadibilita table. Each row's EditText keeps one
 * QtaTextWatcher in a tag that is pointed at the current record on every bind. Two boolean flags
 * mute the checkbox and quantity listeners while the code sets values itself. The document type
 * decides what happens when a quantity goes above the row's previous value. The deposits button
 * calls igd, which only the four-argument constructor sets.
 */
package app.outlink.gol.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.PrelievoMateriale;
import app.outlink.gol.R;
import app.outlink.gol.TrasferimentoMateriale;
import app.outlink.gol.Utility;
import app.outlink.gol.fragments.CorpoPrelievoMaterialeFragment;
import app.outlink.gol.fragments.CorpoTrasferimentoFragment;
import app.outlink.gol.fragments.InterfacciaGestioneDepositi;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

public class BaseAdapterTrasferimentoMateriale extends BaseAdapter {

	private Context ctx;
	private LayoutInflater myLayoutInflater;
	private ArrayList<ContentValues> dati;
	/**
	 * Document type: with the empty default, a quantity above qtaOld is reverted; "P" warns but
	 * keeps it; "C" keeps it silently; any other value leaves the record unchanged.
	 */
	private String ConsultivoPreventivo = "";
	private InterfacciaGestioneDepositi igd;
	private CorpoPrelievoMaterialeFragment caricatore = null;
	private CorpoTrasferimentoFragment caricatoreTrasferimento = null;
	/**
	 * While false, the checkbox listener ignores changes, so setChecked from getView does not
	 * touch the database.
	 */
	private boolean abilitaListenerRichiesta = true;
	/**
	 * While false, QtaTextWatcher ignores changes, so setText from code is not treated as user
	 * input.
	 */
	private boolean abilitaListenerQta = true;

	// Cache variabili
	private static class ViewHolder {

		TextView textMateriale = null;
		TextView textQta = null;

		ImageButton buttonEliminaRiga = null;
		EditText editQta = null;
		CheckBox checkConferma = null;
		LinearLayout linearContenitore;
		ImageButton button = null;
		int position = -1;

	}

	public BaseAdapterTrasferimentoMateriale(Context context,
			ArrayList<ContentValues> dati) {
		this.ctx = context;
		this.dati = dati;
		this.myLayoutInflater = LayoutInflater.from(context);
	}

	public BaseAdapterTrasferimentoMateriale(Context context,
			ArrayList<ContentValues> dati, String TipoDocumento,
			InterfacciaGestioneDepositi igd) {
		this.ctx = context;
		this.dati = dati;
		this.ConsultivoPreventivo = TipoDocumento;
		this.igd = igd;
		this.myLayoutInflater = LayoutInflater.from(context);
	}

	public void setCaricatore(CorpoPrelievoMaterialeFragment caricatore) {
		this.caricatore = caricatore;
	}
	
	public void setCaricatoreTrasferimento(CorpoTrasferimentoFragment caricatore) {
		this.caricatoreTrasferimento = caricatore;
	}

	public int getPosition(View v) {
		ViewHolder vh = (ViewHolder) v.getTag();
		return vh.position;
	}

	@Override
	public int getCount() {
		return dati.size();
	}

	@Override
	public Object getItem(int arg0) {
		return dati.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public int getItemViewType(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = myLayoutInflater.inflate(
					R.layout.singola_riga_trasferimento_materiale, null);
			holder = new ViewHolder();

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		// Child views are looked up again on every bind, not only when the row is inflated.
		holder.editQta = (EditText) convertView.findViewById(R.id.editQta);
		holder.checkConferma = (CheckBox) convertView
				.findViewById(R.id.checkConferma);
		holder.position = position;
		holder.textMateriale = (TextView) convertView
				.findViewById(R.id.textMateriale);
		holder.textQta = (TextView) convertView.findViewById(R.id.textQta);
		holder.buttonEliminaRiga = (ImageButton) convertView
				.findViewById(R.id.buttonEliminaRiga);

		holder.linearContenitore = (LinearLayout) convertView
				.findViewById(R.id.linearContenitore);

		holder.button = (ImageButton) convertView.findViewById(R.id.button);

		//Serve ad unire i text watcher diversi agli edit text ad ogni scroll della listview, createfragment, ecc..., associando ogni singolo holder ad un singolo record
		TextWatcher watcher;

		// The watcher is attached once per EditText and kept under the R.id.text tag; later binds
		// only redirect its record and position, because adding another watcher each time would
		// stack listeners that all write.
		if (holder.editQta.getTag(R.id.text) == null) {

			watcher = new QtaTextWatcher(holder.editQta, dati.get(position), position);

			holder.editQta.addTextChangedListener(watcher);
			holder.editQta.setTag(R.id.text, watcher);
		} else {
			watcher = (TextWatcher) holder.editQta.getTag(R.id.text);
			((QtaTextWatcher) watcher).setRecord(dati.get(position));
			((QtaTextWatcher) watcher).position = position;

		}

		final ContentValues val = dati.get(position);

		//Imposto nel record la quantita vecchia per il controllo 
		if (dati.get(position).getAsDouble("qtaPrelievo") > 0) {
			dati.get(position).put("qtaOld", dati.get(position).getAsString("qtaPrelievo"));
		} else if (dati.get(position).getAsDouble("quantita") > 0) {
			dati.get(position).put("qtaOld", dati.get(position).getAsString("quantita"));
		}

		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				igd.apriGestioneDepositi(position);

			}
		});

		// Rows where neither quantity is positive are bound but their container is hidden.
		if (val != null && (val.getAsDouble("quantita") > 0 || val.getAsDouble("qtaPrelievo") > 0)) {
			holder.linearContenitore.setVisibility(LinearLayout.VISIBLE);
			if (val.get("idMateriale") != null
					&& val.getAsString("idMateriale") != null) {
				//Quantita modificabile solo per le righe da attivita o inserite, altrimenti mostra una textview
				if (val.getAsInteger("arrivoDaAttivita") == 1
						|| (val.get("inserimento") != null && val
								.getAsBoolean("inserimento") == true)) {

					holder.editQta.setVisibility(EditText.VISIBLE);
					holder.textQta.setVisibility(TextView.GONE);
					
					abilitaListenerQta = false;

					if (val.getAsDouble("qtaPrelievo") > 0) {
						holder.editQta
								.setText(val.getAsString("qtaPrelievo"));
					} else {
						holder.editQta.setText(val.getAsString("quantita"));
					}
					
					abilitaListenerQta = true;
					
					// The read-only text mirrors the editable value even while it is hidden.
					holder.textQta.setText(holder.editQta.getText());
					holder.checkConferma.setVisibility(CheckBox.VISIBLE);
					holder.checkConferma.setEnabled(true);

				} else {

					holder.textQta.setVisibility(TextView.VISIBLE);
					holder.textQta.setText(val.getAsString("quantita"));
					holder.editQta.setVisibility(EditText.GONE);
					holder.checkConferma.setVisibility(CheckBox.INVISIBLE);
					holder.checkConferma.setEnabled(false);
				}

				//Imposta il check dal record senza attivare il listener
				abilitaListenerRichiesta = false;
				if (val.getAsInteger("checkPrelievo") == 1) {
					holder.checkConferma.setChecked(true);

				} else {
					holder.checkConferma.setChecked(false);
				}
				abilitaListenerRichiesta = true;

				// The listener reads this tag to find which record of dati to update.
				holder.checkConferma.setTag(position);

				holder.textMateriale.setText(val
						.getAsString("nomeMateriale"));
			}

			// Rows that come from an activity cannot be deleted; INVISIBLE keeps the button's
			// space so the layout stays aligned.
			if (val.getAsInteger("arrivoDaAttivita") == 1) {
				holder.buttonEliminaRiga.setVisibility(ImageButton.INVISIBLE);
			} else {
				holder.buttonEliminaRiga.setVisibility(ImageButton.VISIBLE);
			}
		} else {
			holder.linearContenitore.setVisibility(LinearLayout.GONE);
		}

		final ViewHolder myHolder = holder;

		//Listeners check dei fragment CorpoTrasferimentoFragment e CorpoPrelievoMaterialeFragment
		holder.checkConferma
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (abilitaListenerRichiesta) {

							int tag = (Integer) buttonView.getTag();

							DatabaseHandler db = new DatabaseHandler(ctx);

							// Checking writes checkPrelievo 1 to the record and to the table row
							// matching idProdotto and idAttivita; unchecking writes 0.
							if (myHolder.checkConferma.isChecked()) {
								dati.get(tag).put("checkPrelievo", 1);
								
								db.eseguiQuery("update AttivitaMaterialeEvadibilita set checkPrelievo = 1 where idProdotto = " + dati.get(tag).getAsInteger("idMateriale") + " and idAttivita = " + dati.get(tag).getAsInteger("idAttivita"));

								// The context type decides which fragment opens the serial list.
								// The matching setCaricatore or setCaricatoreTrasferimento must have been
								// called first.
								if (ctx instanceof PrelievoMateriale) 
									caricatore.apriListaMatricole(dati.get(tag).getAsInteger("idMateriale"));
								
								if (ctx instanceof TrasferimentoMateriale) 
									caricatoreTrasferimento.apriListaMatricole(dati.get(tag).getAsInteger("idMateriale"));
																									
								// Focus, select-all and the soft keyboard let the user type a
								// quantity that replaces the current value right after confirming.
								myHolder.editQta.requestFocus();
								myHolder.editQta.selectAll();
								
								InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(myHolder.editQta, InputMethodManager.SHOW_IMPLICIT);
								
							} else {
								dati.get(tag).put("checkPrelievo", 0);
								db.eseguiQuery("update AttivitaMaterialeEvadibilita set checkPrelievo = 0 where idProdotto = " + dati.get(tag).getAsInteger("idMateriale") + " and idAttivita = " + dati.get(tag).getAsInteger("idAttivita"));
							}

							db.close();

						}

					}
				});

		// No sign flag is set.
		holder.editQta.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); //Numerico con decimali
		// This tag is separate from the R.id.text tag that holds the watcher, so the two do not
		// overwrite each other.
		holder.editQta.setTag(position);
		holder.editQta.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Focus and selection are applied 500 ms later; returning false lets the EditText
				// still handle the touch itself.
				myHolder.editQta.postDelayed(new Runnable() {

					@Override
					public void run() {
						myHolder.editQta.requestFocus();
						myHolder.editQta.selectAll();
					}
				}, 500);

				return false;
			}
		});

		// Deletion only removes the row from the in-memory list; no database write happens here.
		holder.buttonEliminaRiga.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dati.remove(position);
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	// Classe con funzionalita text changed associato ad un edittext
	private class QtaTextWatcher implements TextWatcher {

		/**
		 * editQta is fixed per watcher, while record and position are reassigned by getView each
		 * time the EditText is bound to another row.
		 */
		private EditText editQta;
		private ContentValues record;
		private int position;

		public QtaTextWatcher(EditText editQta, ContentValues record,
				int position) {
			this.editQta = editQta;
			this.record = record;
			this.position = position;
		}

		public void setRecord(ContentValues record) {
			this.record = record;
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Only edits made while the field has focus and the flag is on are processed, so text
			// set by code is ignored.
			if (editQta.hasFocus() && BaseAdapterTrasferimentoMateriale.this.abilitaListenerQta) {

				String text = s.toString();
				String quantitaOld = record.getAsString("qtaOld");
				boolean aggiornaRecord = true;

				// A trailing '.' or '-' is an unfinished number, e.g. "3.", so nothing is checked
				// or written until more is typed.
				if(text.length() > 0 && (text.charAt(text.length() - 1) == '.' || text.charAt(text.length() - 1) == '-'))
					return;
				
				if (!text.equals("")) { //Controlli solo se il campo non e vuoto
					try {

						// depositiRiga with more than one ';' part, e.g. "A_2;B_3", means the
						// quantity is split across deposits; the user is warned and qtaOld is
						// restored.
						if (dati.get(position).get("depositiRiga") != null && dati.get(position).getAsString("depositiRiga").split(";").length > 1) {

							Utility.mostraDialog(ctx.getString(R.string.attenzione), ctx.getString(R.string.dialog_depositi_riga), ctx, ctx.getString(R.string.ok));
							text = quantitaOld;
							BaseAdapterTrasferimentoMateriale.this.abilitaListenerQta = false;
							editQta.setText(quantitaOld);
							BaseAdapterTrasferimentoMateriale.this.abilitaListenerQta = true;
							aggiornaRecord = false;

						} else if (Float.parseFloat(text) < 0) {	//Negativo	

							text = "";
							BaseAdapterTrasferimentoMateriale.this.abilitaListenerQta = false;
							editQta.setText("");
							BaseAdapterTrasferimentoMateriale.this.abilitaListenerQta = true;
							aggiornaRecord = false;

						} else if ((dati.get(position).get("inserimento") == null || dati.get(position).getAsBoolean("inserimento") == false)
								&& Float.parseFloat(text) > Float.parseFloat(quantitaOld)) { //Quantita superiore a quella vecchia

							if (ConsultivoPreventivo.equals("")) {

								text = quantitaOld;
								BaseAdapterTrasferimentoMateriale.this.abilitaListenerQta = false;
								editQta.setText(quantitaOld);
								BaseAdapterTrasferimentoMateriale.this.abilitaListenerQta = true;
								aggiornaRecord = false;

							} else if (ConsultivoPreventivo.equals("P")) { //Avviso Preventivo

								Utility.mostraDialog(ctx.getString(R.string.attenzione), ctx.getString(R.string.dialog_quantita_lista), ctx, ctx.getString(R.string.ok));

							} else if (!ConsultivoPreventivo.equals("C")) {
								aggiornaRecord = false;
							}
						}

						// Both quantity keys take the new text, and depositiRiga keeps only the
						// part before its first '_', e.g. "D1_5" becomes "D1_7".
						if (aggiornaRecord) {
							dati.get(position).put("qtaPrelievo", text);
							dati.get(position).put("quantita", text);
							
							//Imposta il valore del textQta per la lista depositi
							String l[] = dati.get(position).getAsString("depositiRiga").split("_");
							dati.get(position).put("depositiRiga", l[0]+ "_" + text);
						}
						
					} catch (Exception e) {

					}
				}
				if (text.equals("")) { //Nel caso in cui viene cancellato tutto dal edit text si setta a 0 per errori futuri
					
					text = "0";
				
				}
				
				// Parsed again because text that failed inside the try still reaches here; text
				// that cannot be parsed stops without a write, and NaN or Infinity are rejected
				// too.
				double qta;
				try {
					qta = Double.parseDouble(text);
				} catch (NumberFormatException e) {
					return;
				}
				if (Double.isNaN(qta) || Double.isInfinite(qta))
					return;
				
				// The write runs even when the record was not updated, so a restored qtaOld is
				// written back; the handler is closed by try-with-resources.
				try(DatabaseHandler db = new DatabaseHandler(ctx)) { //Scrive la quantita
					db.eseguiQuery("update AttivitaMaterialeEvadibilita set qtaPrelievo = " + qta + " where idProdotto = " + record.getAsInteger("idMateriale") + " and idAttivita = " + record.getAsInteger("idAttivita"));
				}
			}
			
		}

		/**
		 * Only afterTextChanged acts; this method and onTextChanged are empty but required by
		 * TextWatcher.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}

}
