/*
 * Shows a tree of subjects and of deadline or document entries in a list, one ContentValues row
 * per item, and turns taps on a row into navigation, selection, map download, deletion or restore.
 * getView binds each row from its keys, and it indents the row by its livello depth. The menu
 * button leads to _mostraOpzioniNodo, which builds an action list from depth and session flags and
 * dispatches the choice by position. The map button either opens the map through apriMappa or
 * first downloads it with _scaricaMappa. The context must be a DocumentaleActivity, because the
 * adapter calls it for open-node state, subject selection, tree reloads and activity results.
 */
package app.outlink.gol.adapters;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.AttivitaActivity;
import app.outlink.gol.CaricaMappaActivity;
import app.outlink.gol.DocumentaleActivity;
import app.outlink.gol.MappaActivity;
import app.outlink.gol.NuovoClienteActivity;
import app.outlink.gol.R;
import app.outlink.gol.RigheDettaglioSoggetti;
import app.outlink.gol.ScadenzeSoggettoActivity;
import app.outlink.gol.Sessione;
import app.outlink.gol.SoggettoActivity;
import app.outlink.gol.SoggettoModActivity;
import app.outlink.gol.StatoSoggettoActivity;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class BaseAdapterDocumentale extends BaseAdapter {

	/**
	 * When true, rows below the root show a select button, and MappaActivity receives this value
	 * as its SELEZIONA extra.
	 */
	private boolean selezionaSoggettoPerAttivita = false;
	/**
	 * Chooses between toggling a per-row cliccato flag with add and remove calls to the activity,
	 * and a single selezionaSoggetto call.
	 */
	private boolean multipleSelection = false;
	private Context myContext;
	/**
	 * Rows in display order. The list is held by reference, so the caller's changes and the
	 * cliccato flags written here are shared.
	 */
	private final ArrayList<ContentValues> myArrayListRami;

	/**
	 * The Boolean argument is unboxed into the field, so passing null throws NullPointerException.
	 */
	public BaseAdapterDocumentale(Context _myContext, ArrayList<ContentValues> valArrayList,Boolean multipleSelection) {
		this.myContext = _myContext;
		this.myArrayListRami = valArrayList;
		this.multipleSelection = multipleSelection;
		
	}

	@Override
	public int getCount() {
		return this.myArrayListRami.size();
	}

	@Override
	public Object getItem(int position) {
		return this.myArrayListRami.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay the same when the list changes.
		return position;
	}


	/**
	 * A recycled view keeps whatever the previous row set on it. For that reason every visibility,
	 * colour, image and listener below is set in both branches of its condition; dropping an else
	 * would carry state from one row into another.
	 */
	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {

		final ContentValues val = this.myArrayListRami.get(i);
		
		final ViewHolderRamo holderRamo;

		// Inflates the layout and looks up its children once per new view, storing them in a
		// ViewHolderRamo kept as the view's tag; recycled views reuse that holder.
		if (view == null) {
			view = LayoutInflater.from(this.myContext).inflate(
					R.layout.documentale_ramo_singolo, null);

			holderRamo = new ViewHolderRamo();

			holderRamo.imageFreccia = (ImageView) view.findViewById(R.id.imageFreccia);
			holderRamo.textViewRamo = (TextView) view.findViewById(R.id.textViewSoggetto);
			
			holderRamo.imgAllegati = (ImageView)view.findViewById(R.id.imgAllegati);
			holderRamo.imgScadenze = (ImageView)view.findViewById(R.id.imgScadenze);
			holderRamo.allegati  = (TextView)view.findViewById(R.id.textViewFileAllegati);
			holderRamo.scadenze  = (TextView)view.findViewById(R.id.textViewScadenze);
			
			holderRamo.buttonMappa = (FrameLayout)view.findViewById(R.id.buttonMap);
			holderRamo.buttonMenu = (FrameLayout)view.findViewById(R.id.buttonMenu);
			holderRamo.buttonSeleziona = (FrameLayout)view.findViewById(R.id.buttonSeleziona);
			holderRamo.eliminato = (TextView)view.findViewById(R.id.textViewEliminato);
			holderRamo.linearScadenza = (LinearLayout)view.findViewById(R.id.linearScadenza);
			holderRamo.container   = (LinearLayout)view.findViewById(R.id.container);
			holderRamo.txtScadenza   = (TextView)view.findViewById(R.id.textViewScadenza);
			holderRamo.imageFrecciaScadenza   = (ImageView)view.findViewById(R.id.imgFrecciaScadenza);
			holderRamo.imgDocumento = (ImageView)view.findViewById(R.id.imgDocumento);
			holderRamo.imgScadenza = (ImageView)view.findViewById(R.id.imgScadenza);
			holderRamo.codice  = (TextView)view.findViewById(R.id.textViewCodice);
			holderRamo.txtSeleziona    = (TextView)view.findViewById(R.id.txtSeleziona);
			
			view.setTag(holderRamo);
		}
		else {
			holderRamo = (ViewHolderRamo) view.getTag();
		}

		// The textual code is shown only when it is present and non-empty.
		if(val.getAsString("idTestuale") != null && !val.getAsString("idTestuale").equals(""))
		{
			holderRamo.codice.setVisibility(LinearLayout.VISIBLE);
			holderRamo.codice.setText(val.getAsString("idTestuale"));
		}
		else
		{
			holderRamo.codice.setVisibility(LinearLayout.GONE);
		}
		
		
		// Rows flagged isScadenza use the separate linearScadenza layout, with their own arrow,
		// indentation and icon, and hide the subject container.
		if(val.containsKey("isScadenza") && val.getAsInteger("isScadenza") == 1)
		{
			holderRamo.container.setVisibility(LinearLayout.GONE);
			holderRamo.linearScadenza.setVisibility(LinearLayout.VISIBLE);
			
			holderRamo.txtScadenza.setText(val.getAsString("nome"));

			if (isNodoAperto(val))
				holderRamo.imageFrecciaScadenza.setImageResource(R.drawable.tree_arrow_open);
			else
				holderRamo.imageFrecciaScadenza.setImageResource(R.drawable.tree_arrow_close);
			

			// The arrow is made INVISIBLE rather than GONE, so the text keeps its position whether
			// or not the node has children. Any contienefigli value other than NO counts as having
			// children.
			if (val.containsKey("contienefigli") == true && !val.getAsString("contienefigli").equals("NO"))
				holderRamo.imageFrecciaScadenza.setVisibility(View.VISIBLE);
			else
				holderRamo.imageFrecciaScadenza.setVisibility(View.INVISIBLE);
			
			// Depth drives indentation at 10 pixels per level, capped at level 5. For example,
			// level 2 gives a margin of 20, while level 8 is clamped to 5 and gives 50.
			int livello = val.getAsInteger("livello");

			if (livello > 5)
				livello = 5;
			
			((LinearLayout.LayoutParams) holderRamo.linearScadenza.getLayoutParams()).leftMargin = livello * 10;
			
			// Document entries get the document image and darker text. Other entries show the
			// deadline icon when dataInizio is a positive number, and the documents icon
			// otherwise.
			if(val.containsKey("isDoc") && val.getAsInteger("isDoc")  == 1)
			{
				holderRamo.imgScadenza.setVisibility(ImageView.GONE);
				holderRamo.imgDocumento.setVisibility(ImageView.VISIBLE);
				holderRamo.txtScadenza.setTextColor(this.myContext.getResources().getColor(R.color.grigio_scuro));
			}
			else
			{
				holderRamo.imgScadenza.setVisibility(ImageView.VISIBLE);
				holderRamo.imgDocumento.setVisibility(ImageView.GONE);
				holderRamo.txtScadenza.setTextColor(this.myContext.getResources().getColor(android.R.color.primary_text_light));
				
				if(val.containsKey("dataInizio")  == true && val.get("dataInizio") != null && val.getAsLong("dataInizio") > 0)
				{
					holderRamo.imgScadenza.setImageResource(R.drawable.scadenze);
				}
				else
				{
					holderRamo.imgScadenza.setImageResource(R.drawable.documenti);
				}
			}
			
		}
		else
		{
			holderRamo.container.setVisibility(LinearLayout.VISIBLE);
			holderRamo.linearScadenza.setVisibility(LinearLayout.GONE);
			
			// A stored full name wins; otherwise Utility.generaNome builds the label from the id
			// and the short name.
			if (val.containsKey("nomeCompleto") == true && val.get("nomeCompleto") != null && !val.getAsString("nomeCompleto").equals(""))
			{
				holderRamo.textViewRamo.setText(val.getAsString("nomeCompleto"));
			}
			else
			{
				holderRamo.textViewRamo.setText(Utility.generaNome(val.getAsInteger("idSoggetto"),val.getAsString("nome"),this.myContext));
			}
		}

		// Counts arrive as strings. Null, or the exact text 0, hides both the badge and its icon.
		if (val.getAsString("numeroAllegati") != null && !val.getAsString("numeroAllegati").equals("0") ){
			holderRamo.allegati.setText(val.getAsString("numeroAllegati"));
			holderRamo.allegati.setVisibility(TextView.VISIBLE);
			holderRamo.imgAllegati.setVisibility(ImageView.VISIBLE);
		}
		else
		{
			holderRamo.allegati.setVisibility(TextView.GONE);
			holderRamo.imgAllegati.setVisibility(ImageView.GONE);
		}
		
		if (val.getAsString("numeroScadenze") != null && !val.getAsString("numeroScadenze").equals("0") ){
			holderRamo.scadenze.setText(val.getAsString("numeroScadenze"));
			holderRamo.scadenze.setVisibility(TextView.VISIBLE);
			holderRamo.imgScadenze.setVisibility(ImageView.VISIBLE);
		}
		else
		{
			holderRamo.scadenze.setVisibility(TextView.GONE);
			holderRamo.imgScadenze.setVisibility(ImageView.GONE);
		}
		
		if (isNodoAperto(val))
			holderRamo.imageFreccia.setImageResource(R.drawable.tree_arrow_open);
		else
			holderRamo.imageFreccia.setImageResource(R.drawable.tree_arrow_close);

		if (val.containsKey("contienefigli") == true && !val.getAsString("contienefigli").equals("NO"))
			holderRamo.imageFreccia.setVisibility(View.VISIBLE);
		else
			holderRamo.imageFreccia.setVisibility(View.INVISIBLE);
			
		// The map button appears only for rows with a map name, and never in documentale-only
		// mode. If the map file is already in the maps folder, a tap opens it. Otherwise the user
		// is asked to confirm and connectivity is checked, and _scaricaMappa then downloads the
		// file and opens the map when done.
		if(val.getAsString("nomeMappa") != null && !val.getAsString("nomeMappa").equals("") && Sessione.getSoloDocumentale() != 1)
		{
			holderRamo.buttonMappa.setVisibility(ImageView.VISIBLE);
			holderRamo.buttonMappa.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					File fImage = new File(ScadenziarioSoggetti.CARTELLA_MAPPE + File.separator
							+ val.getAsString("nomeMappa"));
					
					if (fImage.exists())
					{
						apriMappa(val);
					}
					else
					{
						Utility.mostraConfermaDialog(myContext, myContext.getString(R.string.mappa_non_presente), myContext.getString(R.string.scaricare_mappa),new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// tasto di conferma
								if (which == DialogInterface.BUTTON_POSITIVE) {
									if(Utility.isOnline(myContext) == true)
									{
										_scaricaMappa(val);
									}
									else
									{
										Utility.mostraDialog("",myContext.getResources().getString(R.string.connessione_non_disponibile),myContext,myContext.getResources().getString(R.string.ok));
									}
								}
							}
						});
					}
				}
			});
		}
		else
		{
			// INVISIBLE keeps the button's space so the rows stay aligned. Any earlier listener
			// stays attached, but a hidden view does not receive taps.
			holderRamo.buttonMappa.setVisibility(ImageView.INVISIBLE);
		}

		// Rows with stato E show the eliminato label and grey text, except in documentale-only
		// mode.
		if(val.get("stato")  != null && val.getAsString("stato").equals("E") && Sessione.getSoloDocumentale() != 1)
		{
			holderRamo.eliminato.setVisibility(TextView.VISIBLE);
			holderRamo.textViewRamo.setTextColor(Color.parseColor("#CCCCCC"));
		}
		else
		{
			holderRamo.eliminato.setVisibility(TextView.GONE);
			holderRamo.textViewRamo.setTextColor(this.myContext.getResources().getColor(android.R.color.holo_blue_dark));
		}
		
		// Finds the same view as holderRamo.container and indents it with the same capped depth
		// rule used for deadline rows.
		LinearLayout layoutPrincipale = (LinearLayout) view.findViewById(R.id.container);

		int livello = val.getAsInteger("livello");

		if (livello > 5)
			livello = 5;
		
		((LinearLayout.LayoutParams) layoutPrincipale.getLayoutParams()).leftMargin = livello * 10;
		
		// A fresh listener is attached on each bind so that it captures this row's values rather
		// than those of the row the view showed before.
		holderRamo.buttonMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				_mostraOpzioniNodo(val);
				
			}
		});
		
		// Search hits and rows marked SoggettoAttivita share the same green background; all other
		// rows reset to transparent.
		if (val.get("DARICERCA") != null && val.getAsString("DARICERCA").equals("SI"))
			holderRamo.textViewRamo.setBackgroundColor(Color.parseColor("#c3fec0"));
		else if (val.get("SoggettoAttivita") != null && val.getAsString("SoggettoAttivita").equals("SI"))
			holderRamo.textViewRamo.setBackgroundColor(Color.parseColor("#c3fec0"));
		else
			holderRamo.textViewRamo.setBackgroundColor(this.myContext.getResources().getColor(android.R.color.transparent));
		
		
		// The cliccato flag lives in the row data rather than in the view, so a selected row keeps
		// its blue button after scrolling recycles views.
		if(myArrayListRami.get(i).containsKey("cliccato") && myArrayListRami.get(i).getAsBoolean("cliccato") == true){
			holderRamo.buttonSeleziona.setBackgroundResource(R.drawable.button_appel_blu);
			holderRamo.txtSeleziona.setTextColor(Color.parseColor("#ffffff"));
		}else{
			holderRamo.buttonSeleziona.setBackgroundResource(R.drawable.button_appel_semitrasparente);
			holderRamo.txtSeleziona.setTextColor(Color.parseColor("#ff0099cc"));
		}
		
		
		// In selection mode, only rows below the root (livello above 0) can be selected.
		if(isSelezionaSoggettoPerAttivita() == true)
		{
			if (livello > 0)
			{
                holderRamo.buttonSeleziona.setVisibility(ImageView.VISIBLE);
				holderRamo.buttonSeleziona.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						// Multiple selection flips cliccato and sends the id followed by a
						// semicolon to the activity, which adds or removes it. Single selection
						// passes the id straight to selezionaSoggetto. The row is read through the
						// captured position i, so the list must not change between bind and tap.
						if(multipleSelection == true){
							if(myArrayListRami.get(i).containsKey("cliccato") && myArrayListRami.get(i).getAsBoolean("cliccato") == true){
								holderRamo.buttonSeleziona.setBackgroundResource(R.drawable.button_appel_semitrasparente);
								holderRamo.txtSeleziona.setTextColor(Color.parseColor("#ff0099cc"));
								((DocumentaleActivity) myContext).rimuoviSoggettiMultipli(val.getAsInteger("idSoggetto").toString() + ";");
								myArrayListRami.get(i).put("cliccato", false);
							}else{
								holderRamo.buttonSeleziona.setBackgroundResource(R.drawable.button_appel_blu);
								holderRamo.txtSeleziona.setTextColor(Color.parseColor("#ffffff"));
								((DocumentaleActivity) myContext).aggiungiSoggettiMultipli(val.getAsInteger("idSoggetto").toString()+";");
								myArrayListRami.get(i).put("cliccato", true);		
							}
							
						}else{
							((DocumentaleActivity) myContext).selezionaSoggetto(val.getAsInteger("idSoggetto"));
						}
					}
				});
			}
			else
			   holderRamo.buttonSeleziona.setVisibility(ImageView.INVISIBLE);
			
		}
		else 
        {
			// Outside selection mode the button is also shrunk to zero width and height, so it
			// takes no room in the row.
			holderRamo.buttonSeleziona.setVisibility(ImageView.INVISIBLE);
			holderRamo.buttonSeleziona.getLayoutParams().width=0;
			holderRamo.buttonSeleziona.getLayoutParams().height=0;
		}

		return view;
	}

	/**
	 * Holds the child views found in one row layout, so recycled rows skip the findViewById
	 * lookups.
	 */
	private class ViewHolderRamo {

		TextView textViewRamo;
		ImageView imageFreccia;
		ImageView imageFrecciaScadenza;
		ImageView imgAllegati,imgScadenze, imgDocumento, imgScadenza;
		FrameLayout buttonMappa,buttonMenu,buttonSeleziona;
        TextView eliminato,allegati,scadenze,txtScadenza,codice,txtSeleziona;
		LinearLayout linearScadenza,container;

	}

	/**
	 * The labels for deadlines and attachments carry their counts, for example an attachments
	 * entry followed by (3). When a count key is missing, the label shows 0.
	 */
	private void _mostraOpzioniNodo(final ContentValues val) {
		int livello = val.getAsInteger("livello");
		final String[] azioni;
		
		String numAllegati = "0";
		if (val.get("numeroAllegati") != null)
			numAllegati = val.getAsString("numeroAllegati");

		String numScadenze = "0";
		if (val.get("numeroScadenze") != null)
			numScadenze = val.getAsString("numeroScadenze");
		
		
		// Full menu positions, which the dispatch below relies on. Root with edit rights: 0 view,
		// 1 map, 2 deadlines, 3 attachments, 4 subject record. Child with edit rights: 0 edit, 1
		// map, 2 add child, 3 activities, 4 deadlines, 5 attachments, 6 delete or restore, 7
		// history, 8 subject record.
		if (livello == 0) {
			if(Sessione.getSoloDocumentale() != 1 && Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp())
				azioni = new String[] { this.myContext.getString(R.string.visualizza),this.myContext.getString(R.string.gestione_mappa),this.myContext.getString(R.string.scadenze_documenti) + " (" + numScadenze + ")",this.myContext.getString(R.string.allegati) + " (" + numAllegati + ")",this.myContext.getString(R.string.scheda_soggetto)};
			else
				azioni = new String[] {this.myContext.getString(R.string.visualizza),this.myContext.getString(R.string.scadenze_documenti)+ " (" + numScadenze + ")",this.myContext.getString(R.string.allegati)+ " (" + numAllegati + ")",this.myContext.getString(R.string.scheda_soggetto)};
		} else {
			if(Sessione.getSoloDocumentale() != 1)
			{
				if(Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp())
					azioni = new String[] { this.myContext.getString(R.string.modifica),this.myContext.getString(R.string.gestione_mappa),this.myContext.getString(R.string.aggiungi_elemento),this.myContext.getString(R.string.attivita), this.myContext.getString(R.string.scadenze_documenti)+ " (" + numScadenze + ")",this.myContext.getString(R.string.allegati)+ " (" + numAllegati + ")",(val.get("stato")  != null && val.getAsString("stato").equals("E") ? this.myContext.getString(R.string.ripristina) : this.myContext.getString(R.string.elimina)),this.myContext.getString(R.string.storico_attivita),this.myContext.getString(R.string.scheda_soggetto) };
				else
					azioni = new String[] {this.myContext.getString(R.string.attivita),this.myContext.getString(R.string.scadenze_documenti)+ " (" + numScadenze + ")",this.myContext.getString(R.string.allegati)+ " (" + numAllegati + ")",this.myContext.getString(R.string.storico_attivita),this.myContext.getString(R.string.scheda_soggetto)};
			}
			else
			{
				// Documentale-only children get just deadlines, attachments and the record; the
				// branches for positions 0 and 1 below handle the first two.
				azioni = new String[] {this.myContext.getString(R.string.scadenze_documenti)+ " (" + numScadenze + ")",this.myContext.getString(R.string.allegati)+ " (" + numAllegati + ")",this.myContext.getString(R.string.scheda_soggetto)};
			}
		}

		// A final copy, so the dialog listener can read the labels.
		final String[] azioniDef = azioni;

		Utility.mostraSelezioneDialog(val.getAsString("nome"), azioni, this.myContext, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// The record entry is matched by its label, because its position differs from menu
				// to menu and its label carries no count. Every other entry is dispatched by
				// position.
				if(azioniDef[which].equals(myContext.getString(R.string.scheda_soggetto)))
				{
					Intent schedaActivity = new Intent(myContext,StatoSoggettoActivity.class);
					schedaActivity.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
					myContext.startActivity(schedaActivity);
				}
				else
				{
					// without edit rights the menu is shorter: bring the choice back to the full menu position
					if (Sessione.getSoloDocumentale() != 1 && !Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp())
						which = livello > 0 ? new int[] {3, 4, 5, 7}[which] : new int[] {0, 2, 3}[which];

					// After the remap, a child menu without edit rights that picks history at
					// position 3 becomes 7, and a root that picks attachments at 2 becomes 3. The
					// checks below are separate ifs, but their conditions let only one of them run
					// for a given which.
					if (which == 0) {
						if (livello == 0) {
							Intent soggettoModActivity = new Intent(BaseAdapterDocumentale.this.myContext, NuovoClienteActivity.class);
							soggettoModActivity.putExtra("idCliente", val.getAsInteger("idAnagrafica"));
							BaseAdapterDocumentale.this.myContext.startActivity(soggettoModActivity);
						} else {
							// Editing a child re-reads the edit right from the database, using the
							// ProfiloUtenze row of the current contact, instead of the session
							// value. It shows permesso_negato when that record is missing or its
							// flag is not 1.
							if(Sessione.getSoloDocumentale() != 1)
							{
								
								DatabaseHandler db = new DatabaseHandler(BaseAdapterDocumentale.this.myContext);
								ContentValues cTipiUtente = db.getRecord("select AbilitatoModificaSoggettiApp from ProfiloUtenze INNER JOIN Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = "+ Sessione.getidContatto());
								db.close();
								
								if(cTipiUtente != null)
								{
									if(cTipiUtente.get("AbilitatoModificaSoggettiApp") != null && cTipiUtente.getAsInteger("AbilitatoModificaSoggettiApp") == 1)
									{
										Intent soggettoModActivity = new Intent(BaseAdapterDocumentale.this.myContext, SoggettoModActivity.class);
										soggettoModActivity.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
										BaseAdapterDocumentale.this.myContext.startActivity(soggettoModActivity);
									}
									else
									{
										Toast.makeText(BaseAdapterDocumentale.this.myContext, BaseAdapterDocumentale.this.myContext.getString(R.string.permesso_negato), Toast.LENGTH_SHORT).show();
									}
								}
								else
								{
									Toast.makeText(BaseAdapterDocumentale.this.myContext, BaseAdapterDocumentale.this.myContext.getString(R.string.permesso_negato), Toast.LENGTH_SHORT).show();
								}
							}
							else
							{
								// In documentale-only mode, position 0 of a child menu is the
								// deadlines entry.
								Intent scadenzeActivity = new Intent(BaseAdapterDocumentale.this.myContext, ScadenzeSoggettoActivity.class);
								scadenzeActivity.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
								BaseAdapterDocumentale.this.myContext.startActivity(scadenzeActivity);
							}
						}
					}
		
					if (which == 1 && Sessione.getSoloDocumentale() == 1) {
						// the documentale-only menu has no map entry: 1 is the attachments of an element, the deadlines of the root
						Intent soggettoActivity = new Intent(BaseAdapterDocumentale.this.myContext, livello > 0 ? SoggettoActivity.class : ScadenzeSoggettoActivity.class);
						soggettoActivity.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
						BaseAdapterDocumentale.this.myContext.startActivity(soggettoActivity);
					}

					// The map manager is started for a result with request code 5, which requires
					// the context to be a DocumentaleActivity for the cast.
					if (which == 1 && Sessione.getSoloDocumentale() != 1) {
						Intent cariMappaActivity = new Intent(BaseAdapterDocumentale.this.myContext, CaricaMappaActivity.class);
						cariMappaActivity.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
						((DocumentaleActivity) BaseAdapterDocumentale.this.myContext).startActivityForResult(cariMappaActivity, 5);
						
					}
		
					// For a child, position 2 starts the subject editor with idSoggetto 0 and the
					// tapped node as parent, for result code 3. For the root, position 2 is
					// deadlines, or attachments in documentale-only mode.
					if (which == 2) {
						if (livello > 0) {
							Intent soggettoActivity = new Intent(BaseAdapterDocumentale.this.myContext, SoggettoModActivity.class);
							soggettoActivity.putExtra("idSoggetto", 0);
							soggettoActivity.putExtra("idAnagrafica", val.getAsInteger("idAnagrafica"));
							soggettoActivity.putExtra("idSoggettoPadre", val.getAsInteger("idSoggetto"));
							((DocumentaleActivity) BaseAdapterDocumentale.this.myContext).startActivityForResult(soggettoActivity, 3);
						} else {
							if(Sessione.getSoloDocumentale() != 1)
							{
								Intent scadenzeActivity = new Intent(BaseAdapterDocumentale.this.myContext, ScadenzeSoggettoActivity.class);
								scadenzeActivity.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
								BaseAdapterDocumentale.this.myContext .startActivity(scadenzeActivity);
							}
							else
							{
								Intent soggettoActivity = new Intent(BaseAdapterDocumentale.this.myContext, SoggettoActivity.class);
								soggettoActivity.putExtra("idSoggetto",val.getAsInteger("idSoggetto"));
								BaseAdapterDocumentale.this.myContext.startActivity(soggettoActivity);
							}
						}
					}
		
					// Position 3 means activities for a child and attachments for the root.
					if (which == 3) {
						if (livello > 0) {
							Intent attivitaActivity = new Intent(BaseAdapterDocumentale.this.myContext, AttivitaActivity.class);
							attivitaActivity.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
							BaseAdapterDocumentale.this.myContext.startActivity(attivitaActivity);
						} else {
							Intent soggettoActivity = new Intent(BaseAdapterDocumentale.this.myContext, SoggettoActivity.class);
							soggettoActivity.putExtra("idSoggetto",val.getAsInteger("idSoggetto"));
							BaseAdapterDocumentale.this.myContext.startActivity(soggettoActivity);
						}
		
						
					}
					
					if(which == 4)
					{
						Intent scadenzeActivity = new Intent(BaseAdapterDocumentale.this.myContext, ScadenzeSoggettoActivity.class);
						scadenzeActivity.putExtra("idSoggetto",val.getAsInteger("idSoggetto"));
						BaseAdapterDocumentale.this.myContext.startActivity(scadenzeActivity);
						
					}
					
					if(which == 5)
					{
						Intent soggettoActivity = new Intent(BaseAdapterDocumentale.this.myContext, SoggettoActivity.class);
						soggettoActivity.putExtra("idSoggetto",val.getAsInteger("idSoggetto"));
						BaseAdapterDocumentale.this.myContext.startActivity(soggettoActivity);
		
					}
		
					// Delete or restore is refused while any Attivita row references the subject.
					// Otherwise a confirmation dialog runs ripristinaSoggetto for rows in stato E,
					// or eliminaSoggetto for the others, then clears the cached children and
					// reloads the tree. The try block closes its handler once the dialog is shown,
					// which is why each callback opens its own DatabaseHandler.
					if (which == 6) {
						try (DatabaseHandler dbhandler = new DatabaseHandler(BaseAdapterDocumentale.this.myContext)) {
							List<ContentValues> attivita = dbhandler.eseguiQuery("SELECT * from Attivita where idSoggetto =" + val.getAsInteger("idSoggetto"));
		
							if (attivita.size() > 0) {
								Utility.mostraDialog(BaseAdapterDocumentale.this.myContext.getString(R.string.attenzione), BaseAdapterDocumentale.this.myContext.getString(R.string.impossibile_eliminare_soggetto_collegato_attivita), BaseAdapterDocumentale.this.myContext, "OK");
							} else {
								if(val.get("stato")  != null && val.getAsString("stato").equals("E"))
								{
									Utility.mostraConfermaDialog(BaseAdapterDocumentale.this.myContext, BaseAdapterDocumentale.this.myContext.getString(R.string.attenzione), BaseAdapterDocumentale.this.myContext.getString(R.string.conferma_ripristino), new DialogInterface.OnClickListener() {
		
										public void onClick(DialogInterface dialog, int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												ScadenziarioSoggetti documentaleS = new ScadenziarioSoggetti();
												DatabaseHandler db = new DatabaseHandler(BaseAdapterDocumentale.this.myContext);
												documentaleS.ripristinaSoggetto(val.getAsInteger("idSoggetto"),db);
												db.close();
												((DocumentaleActivity) BaseAdapterDocumentale.this.myContext).clearMappaFigli();
												((DocumentaleActivity) BaseAdapterDocumentale.this.myContext).caricaSoggetti(false);
											}
										}
									});
								}
								else
								{
									Utility.mostraConfermaCancellazioneDialog(BaseAdapterDocumentale.this.myContext, new DialogInterface.OnClickListener() {
		
										public void onClick(DialogInterface dialog, int which) {
											if (which == DialogInterface.BUTTON_POSITIVE) {
												ScadenziarioSoggetti documentaleS = new ScadenziarioSoggetti();
												DatabaseHandler db = new DatabaseHandler(BaseAdapterDocumentale.this.myContext);
												documentaleS.eliminaSoggetto(val.getAsInteger("idSoggetto"),db);
												db.close();
												((DocumentaleActivity) BaseAdapterDocumentale.this.myContext).clearMappaFigli();
												((DocumentaleActivity) BaseAdapterDocumentale.this.myContext).caricaSoggetti(false);
											}
										}
									});
								}
							}
						}
					}
		
					// Position 7 is reached directly with edit rights, or through the remap from
					// position 3 without them.
					if(which == 7)
					{
						Intent dettaglioActivity = new Intent(BaseAdapterDocumentale.this.myContext, RigheDettaglioSoggetti.class);
						dettaglioActivity.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
						dettaglioActivity.putExtra("daDocumentale",true);
						BaseAdapterDocumentale.this.myContext.startActivity(dettaglioActivity);
					}
				}
			}
		});
	}

	/**
	 * Starts MappaActivity for a result with request code 4, passing the subject and the current
	 * selection mode.
	 */
	private void apriMappa(ContentValues val) {
		Intent mappaActivity = new Intent(BaseAdapterDocumentale.this.myContext, MappaActivity.class);
		mappaActivity.putExtra("idSoggetto", val.getAsInteger("idSoggetto"));
		mappaActivity.putExtra("SELEZIONA",selezionaSoggettoPerAttivita );
		((DocumentaleActivity) BaseAdapterDocumentale.this.myContext).startActivityForResult(mappaActivity, 4);
		
	}

	/**
	 * Downloads the node's map into the maps folder on a background thread, behind a
	 * non-cancelable progress dialog, then opens it. doInBackground reports failure as a string
	 * that starts with ERR| followed by the stack trace. onPostExecute chooses between the error
	 * dialog and apriMappa from that prefix, so the two methods must agree on it.
	 */
	private void _scaricaMappa(final ContentValues val) {
		AsyncTask<Void, Integer, String> task = new AsyncTask<Void, Integer, String>() {

			ProgressDialog prog;

			@Override
			protected String doInBackground(Void... arg0) {

				try {
						String nomeMappa = val.getAsString("nomeMappa");
						File fileMappa = new File(ScadenziarioSoggetti.CARTELLA_MAPPE + File.separator + nomeMappa);			
						// The target must resolve inside the maps folder. A name such as ../x.png
						// resolves outside it and stops the download before any request is made.
						if (!isDentroCartella(new File(ScadenziarioSoggetti.CARTELLA_MAPPE), fileMappa))
							throw new IOException("Nome mappa non valido: " + nomeMappa);
		
						// The server address and account come from the GOL shared preferences.
						// User and password are URL-encoded so that characters such as & or + do
						// not break the query.
						SharedPreferences prefs = BaseAdapterDocumentale.this.myContext.getSharedPreferences("GOL", Context.MODE_PRIVATE);
						String dominio = Utility.getURL(prefs);
						String user = prefs.getString("mail", "");
						String password = prefs.getString("password", "");
						URL urlDownload = new URL(dominio + File.separator + "DownloadAllegati.aspx?u=" + URLEncoder.encode(user, "UTF-8") + "&p=" + URLEncoder.encode(password, "UTF-8") + "&tipo=Mappe&nomeMappa=" + nomeMappa + "&dataUltimaSinc=19000101000000");
		
						// Any old copy is replaced. If copying fails, the partial file is deleted
						// and the error rethrown, so a failed download does not leave a broken
						// file for the map button's exists check to open.
						if (fileMappa.exists())
							fileMappa.delete();
		
						fileMappa.createNewFile();
		
						try (FileOutputStream fos = new FileOutputStream(fileMappa);
								InputStream is = urlDownload.openStream()) {
							Utility.copyStream(is, fos);
						} catch (IOException e) {
							fileMappa.delete();
							throw e;
						}
		
						return "";
				} catch (Exception e) {
					return "ERR|" + Log.getStackTraceString(e);
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Created in onPreExecute on the UI thread before the background work starts, and
				// dismissed in onPostExecute whatever the result.
				prog = new ProgressDialog(BaseAdapterDocumentale.this.myContext);
				prog.setTitle(BaseAdapterDocumentale.this.myContext.getString(R.string.download));
				prog.setCancelable(false);
				prog.setIndeterminate(true);
				prog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				prog.dismiss();

				if (result.startsWith("ERR|") == true)
				{
					Utility.mostraDialog("",BaseAdapterDocumentale.this.myContext.getResources().getString(R.string.errore_download_file),BaseAdapterDocumentale.this.myContext,BaseAdapterDocumentale.this.myContext.getResources().getString(R.string.ok));
				}
				else
				{
					apriMappa(val);

				}
			}
		};

		task.execute();

	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The separator is appended so
	 * that a sibling with a longer name does not match. For folder /a/mappe, /a/mappe/x.png
	 * passes, while /a/mappe2/x.png fails even though it starts with /a/mappe. The folder path
	 * /a/mappe itself also fails.
	 */
	private static boolean isDentroCartella(File cartella, File file) throws IOException {
		String percorsoCartella = cartella.getCanonicalPath();
		if (!percorsoCartella.endsWith(File.separator))
			percorsoCartella = percorsoCartella + File.separator;
		return file.getCanonicalPath().startsWith(percorsoCartella);
	}

	public boolean isSelezionaSoggettoPerAttivita() {

		return selezionaSoggettoPerAttivita;
	}

	/**
	 * Read again at each bind and by apriMappa, so rows already drawn change only when the list is
	 * redrawn.
	 */
	public void setSelezionaSoggettoPerAttivita(boolean selezionaSoggettoPerAttivita) {
		this.selezionaSoggettoPerAttivita = selezionaSoggettoPerAttivita;
	}
	
	
	/**
	 * Rows without idSoggetto count as closed. For the others the answer comes from the host
	 * DocumentaleActivity, so the adapter stores no open state of its own.
	 */
	private boolean isNodoAperto(ContentValues val) {

		if (val.containsKey("idSoggetto") == false)
			return false;

		int id = val.getAsInteger("idSoggetto");

		return ((DocumentaleActivity) myContext).isNodoAperto(id);
	}
		
}
