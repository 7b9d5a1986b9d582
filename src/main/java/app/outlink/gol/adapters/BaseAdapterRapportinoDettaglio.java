/*
 * Turns a list of section ContentValues and a map of per-section row lists into an expandable
 * list. Group headers show a title and action buttons, and child rows show quantities, prices and
 * shortcut icons. The adapter reads the DettaglioRapportinoFragment given to setFragment for
 * signature mode, whether the report can be edited, and idRapportino, and these decide which
 * header layout and which buttons appear. Click handlers start RapportinoDettaglioActivity,
 * ListaMaterialePerRapportino, ListaGiacenzaDeposito or the barcode activity, passing idAttivita,
 * idRapportino and the section as extras. Some visibility checks and handlers query Attivita,
 * OrdiniPreventiviDettaglio and the material list tables through DatabaseHandler.
 */
package app.outlink.gol.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.outlink.gol.ListaGiacenzaDeposito;
import app.outlink.gol.ListaMaterialePerRapportino;
import app.outlink.gol.R;
import app.outlink.gol.RapportinoDettaglioActivity;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.fragments.DettaglioRapportinoFragment;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseAdapterRapportinoDettaglio extends BaseExpandableListAdapter {
	private Context myContext;
	private ArrayList<ContentValues> sezioni;
	/**
	 * Child rows keyed by the group index as a string ("0", "1", ...). Every group index needs an
	 * entry, because getChildrenCount and getChild call methods on the looked-up list without a
	 * null check.
	 */
	private HashMap<String, ArrayList<ContentValues>> dettagli;
	private int idAttivita;
	/**
	 * Stays null until setFragment is called, yet getGroupView, getChildView and isChildSelectable
	 * all call methods on it, so setFragment must run before the list is shown.
	 */
	private DettaglioRapportinoFragment dettaglioRapportinoFragment;
	/**
	 * Only andata_ritorno has an initializer (true). The other two flags always come from the
	 * constructor.
	 */
	private boolean viaggioRitornoDopoFirma, isManutenzione, andata_ritorno = true;

	public BaseAdapterRapportinoDettaglio(Context context, ArrayList<ContentValues> sezioni, HashMap<String, ArrayList<ContentValues>> dettagli, int idAttivita, boolean viaggioRitornoDopoFirma, boolean isManutenzione){
		myContext = context;
		this.sezioni = sezioni;
		this.dettagli = dettagli;
		this.idAttivita = idAttivita;
		this.viaggioRitornoDopoFirma = viaggioRitornoDopoFirma;
		this.isManutenzione = isManutenzione;
	}

	/**
	 * The field is read when imageButtonNuovo is clicked, not when the header is built, so a
	 * change here affects later clicks even on headers already drawn.
	 */
	public void setAndataRitorno(boolean andataRitorno){
		andata_ritorno = andataRitorno;
	}

	@Override
	public int getGroupCount() {
		return sezioni.size();
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		// The key is built by string concatenation, so group 1 looks up "1" in dettagli.
		return dettagli.get(""+groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return sezioni.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return dettagli.get(""+groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds returns false, so the same child id appears in
		// every group.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

		View v = null;
		
		LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// In signature mode each header is freshly inflated from the empty layout and gets no tag.
		// That is why the reuse check below also tests for a missing tag: a view recycled from
		// signature mode has no GroupViewHolder.
		if (dettaglioRapportinoFragment.isModalitaFirma()){
			v = inflater.inflate(R.layout.rapportino_dett_gruppo_singolo_vuoto, null);
		}else{
			GroupViewHolder gvh = null;

			if (convertView == null || convertView.getTag() == null) {
				gvh = new GroupViewHolder();

				v = inflater.inflate(R.layout.rapportino_dett_gruppo_singolo, null);
				gvh.myTextSezione = (TextView) v.findViewById(R.id.textViewSezione);
				gvh.imageButtonNuovo = (ImageView) v.findViewById(R.id.imageButtonNuovo);
				gvh.imageButtonNuovoDettLavoro = (ImageView) v.findViewById(R.id.imageButtonNuovoDettLavoro);
				gvh.imageButtonNuovoDettMateriale = (ImageView) v.findViewById(R.id.imageButtonNuovoDettMateriale);
				gvh.imageButtonMaterialeScan = (ImageView) v.findViewById(R.id.imageButtonMaterialeScan);

				v.setTag(gvh);
			} else {
				gvh = (GroupViewHolder) convertView.getTag();
				v = convertView;
			}

			ContentValues cv = (ContentValues) getGroup(groupPosition);

			gvh.myTextSezione.setText(cv.getAsString("TITOLO_SEZIONE"));

			// Buttons are hidden unless one of three cases holds: the report can be edited for
			// this section (the flag is true only for group 1), or the row is group 1 and
			// idRapportino is negative, or the row is group 0, idRapportino is negative and
			// viaggioRitornoDopoFirma is set. Example: group 0, not editable, idRapportino -1,
			// viaggioRitornoDopoFirma true. This reaches the else branch, which shows
			// imageButtonNuovo, while the work and material buttons below stay hidden.
			if (!dettaglioRapportinoFragment.isRapportinoModificabile(groupPosition == 1) && !(groupPosition == 1 && dettaglioRapportinoFragment.getIdRapportino() < 0) && !(groupPosition == 0 && dettaglioRapportinoFragment.getIdRapportino() < 0 && viaggioRitornoDopoFirma)) {

				gvh.imageButtonNuovo.setVisibility(View.GONE);

				gvh.imageButtonNuovoDettLavoro.setVisibility(View.GONE);

				gvh.imageButtonNuovoDettMateriale.setVisibility(View.GONE);

				gvh.imageButtonMaterialeScan.setVisibility(View.GONE);
			} else {
				gvh.imageButtonNuovo.setVisibility(View.VISIBLE);
				gvh.imageButtonNuovo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(myContext, RapportinoDettaglioActivity.class);
						i.putExtra("idRapportino", dettaglioRapportinoFragment.getIdRapportino());
						i.putExtra("idAttivita", idAttivita);
						// The condition is checked again at click time, so soloRimborsoKm is added
						// only when the header was opened by the third case above and the report
						// still cannot be edited.
						if (groupPosition == 0 && dettaglioRapportinoFragment.getIdRapportino() < 0 && viaggioRitornoDopoFirma && !dettaglioRapportinoFragment.isRapportinoModificabile(groupPosition == 1)){
							i.putExtra("soloRimborsoKm", true);
						}

						// Group 0 sends nascosta false and group 1 sends true. Any other position
						// sends no nascosta extra.
						if (groupPosition == 0) {
							i.putExtra("nascosta", false);
						}
						if (groupPosition == 1) {
							i.putExtra("nascosta", true);
						}
						// This read happens at click time, which is why setAndataRitorno can take
						// effect on headers that are already drawn.
						i.putExtra("andata_ritorno", andata_ritorno);
						myContext.startActivity(i);
					}
				});

				// Nuova voce utilizzata per inserire la riga di dettaglio di tipo lavoro

				if (dettaglioRapportinoFragment.isRapportinoModificabile(groupPosition == 1)) {

					gvh.imageButtonNuovoDettLavoro.setVisibility(View.VISIBLE);
					gvh.imageButtonNuovoDettLavoro.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(myContext, RapportinoDettaglioActivity.class);
							i.putExtra("idRapportino", dettaglioRapportinoFragment.getIdRapportino());
							i.putExtra("idAttivita", idAttivita);
							if (groupPosition == 0) {
								i.putExtra("nascosta", false);
							}
							if (groupPosition == 1) {
								i.putExtra("nascosta", true);
							}
							// The lavoro extra is what separates this request from the generic one
							// started by imageButtonNuovo.
							i.putExtra("lavoro", true);
							myContext.startActivity(i);
						}
					});
				} else {
					gvh.imageButtonNuovoDettLavoro.setVisibility(View.GONE);
				}

				if (dettaglioRapportinoFragment.isRapportinoModificabile(groupPosition == 1)) {

					gvh.imageButtonNuovoDettMateriale.setVisibility(View.VISIBLE);

					gvh.imageButtonNuovoDettMateriale.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// These defaults mean "no order detail found" and "no list". They stay
							// this way when the lookup below is skipped or fails.
							int idOrdinePreventivoDettaglio = 0;
							boolean esitenzaListaMateriale = false;

							// The material-list lookup runs only when the adapter has a nonzero
							// idAttivita and both sections have no rows, whether their entry is
							// missing or empty.
							if (idAttivita != 0 && ((dettagli.get("0") == null || dettagli.get("0").size() == 0) && (dettagli.get("" + 1) == null || dettagli.get("" + 1).size() == 0))){

								DatabaseHandler myDatabase = null;
								try{
									myDatabase = new DatabaseHandler(myContext);
									// The inner join means no row comes back when the activity has
									// no matching order detail. The code then reads the result as
									// null or as a record without idOrdinePreventivoDettaglio.
									ContentValues ris = myDatabase.getRecord("select Attivita.idOrdinePreventivoDettaglio, OrdiniPreventiviDettaglio.listaMaterialeGestitaDaDettaglioOrdine from Attivita inner join OrdiniPreventiviDettaglio on Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio where Attivita.idAttivita = "+idAttivita);
									if(ris != null && ris.get("idOrdinePreventivoDettaglio") != null){

										idOrdinePreventivoDettaglio = ris.getAsInteger("idOrdinePreventivoDettaglio");

										String query = "SELECT idAssDistintaBaseOrdiniPrevDett FROM AssDistintaBaseOrdiniPrevDett WHERE "+
												"idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio;

										// When the order detail manages the list itself (flag 1),
										// only list rows not tied to any activity count. Otherwise
										// only rows tied to this idAttivita count.
										if(ris.get("listaMaterialeGestitaDaDettaglioOrdine") != null && ris.getAsInteger("listaMaterialeGestitaDaDettaglioOrdine") == 1){
											query += " AND idAttivita IS NULL";
										}else{
											query += " AND idAttivita = "+idAttivita;
										}

										ContentValues listaMateriale = myDatabase.getRecord(query);

										// A nonzero id means a material list exists. The user is
										// then offered the choice below instead of going straight
										// to a new material row.
										if(listaMateriale != null && listaMateriale.getAsInteger("idAssDistintaBaseOrdiniPrevDett") != 0){
											// esiste prima di continuare si deve fare scegliere se inserire materiale in lista, anche se già presente, oppure usare il comportamento standard.
											esitenzaListaMateriale = true;
										}
									}
								}catch(Exception e){

								}finally{
									// The handler is closed on every path, including when a query
									// throws.
									if(myDatabase != null)myDatabase.close();
								}

							}

							if(esitenzaListaMateriale){

								// The value is copied into a final local so the anonymous dialog
								// listener can capture it.
								final int idOPD = idOrdinePreventivoDettaglio;

								// The options are in order: index 0 creates a new material detail
								// row, and index 1 opens the existing material list.
								Utility.mostraSelezioneDialog(null, new String[]{myContext.getString(R.string.nuova_riga_di_dettaglio_con_materiale), myContext.getString(R.string.lista_materiale)}, myContext, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										if(which == 0){
											nuovoDettaglioRapportino(groupPosition);
										}else if(which == 1){
											Intent i = new Intent(myContext, ListaMaterialePerRapportino.class);
											i.putExtra("idAttivita", idAttivita);
											i.putExtra("idRapportino", dettaglioRapportinoFragment.getIdRapportino());
											i.putExtra("idOrdinePreventivoDettaglio", idOPD);
											// This mirrors the nascosta rule: group 0 sends 0, and
											// every other group sends 1.
											i.putExtra("rigaUsoInterno", groupPosition == 0 ? 0 : 1);
											myContext.startActivity(i);
										}
									}
								});

							}else{
								nuovoDettaglioRapportino(groupPosition);
							}
						}
					});

					gvh.imageButtonMaterialeScan.setVisibility(View.VISIBLE);
					gvh.imageButtonMaterialeScan.setOnClickListener(view -> {
						if (dettaglioRapportinoFragment != null){
							// controllo i permessi prima
							if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
								// Request code 1 is used here, and the handler returns without
								// scanning. The user has to tap again after granting camera
								// access.
								ActivityCompat.requestPermissions(dettaglioRapportinoFragment.getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
								return;
							}

							// The keyboard is hidden before the scanner screen opens.
							hideSoftKeyboard();

							// groupPosition travels in the intent extras. The result comes back to
							// the fragment with REQUEST_CODE_READ_BARCODE (1), the same code used for the
							// permission request.
							Intent intentBarCode = Utility.getIntentBarcodeActivity(dettaglioRapportinoFragment.getActivity());
							intentBarCode.putExtra("groupPosition", groupPosition);
							dettaglioRapportinoFragment.startActivityForResult(intentBarCode, DettaglioRapportinoFragment.REQUEST_CODE_READ_BARCODE);
						}
					});

				} else {
					gvh.imageButtonNuovoDettMateriale.setVisibility(View.GONE);
					gvh.imageButtonMaterialeScan.setVisibility(View.GONE);
				}
			}
		}
				
		return v;
	}

	@SuppressLint("WrongConstant")
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolder vh = null;
		View v = null;

		// Unlike group headers, a recycled child view is assumed to always carry a ViewHolder tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.rapportino_dett_singolo, null);

			vh =new ViewHolder();
			vh.myTextTitolo = (TextView) v.findViewById(R.id.textViewTitolo);
			vh.myTextViewOrdine = (TextView) v.findViewById(R.id.textViewOrdine);
			vh.myTextViewDettaglioOrdine = (TextView) v.findViewById(R.id.textViewDettOrdine);
			vh.myTextViewAttivita = (TextView) v.findViewById(R.id.textViewAttivita);
			vh.myTextViewTipologia = (TextView) v.findViewById(R.id.textViewTipologia);
			vh.myTextViewQuantita = (TextView) v.findViewById(R.id.textViewQuantita);
			vh.myTextViewPrezzoUnitario = (TextView) v.findViewById(R.id.textViewPrezzoUnitario);
			vh.myTextViewTotale = (TextView) v.findViewById(R.id.textViewTotale);
			vh.myTextViewSoggetto = (TextView) v.findViewById(R.id.textViewSoggetto);
			vh.textViewDescrizione = (TextView) v.findViewById(R.id.textViewDescrizione);
			vh.imageListaMateriale = (ImageView) v.findViewById(R.id.imageListaMateriale);
			vh.alertRichiestaUtilizzo = (LinearLayout) v.findViewById(R.id.alertRichiestaUtilizzo);
			vh.imageGiacenzaDeposito = (ImageView) v.findViewById(R.id.imageGiacenzaDeposito);

			v.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
			v = convertView;
		}

		final ContentValues rapportino = (ContentValues) getChild(groupPosition, childPosition);

		String unitaMisura = rapportino.getAsString("CodiceUDM");
		// A unit such as "ore" becomes the prefix "ore: ". With no unit there is no prefix.
		String prefissoUnitaMisura = unitaMisura == null?"":unitaMisura+": ";

		String quantita = rapportino.getAsString("Quantita");
		// An absent quantity counts as "0" for the quantity label and the totals below.
		if(quantita == null) quantita = "0";

		String idAtt = rapportino.getAsString("idAttivita");

		vh.myTextTitolo.setText(rapportino.getAsString("Titolo"));
		vh.myTextViewTipologia.setText(rapportino.getAsString("TipologiaSpesa"));

		// trim drops the trailing space before the comparison. Only the exact forms "ore:" and
		// "ORE:" get the hours-and-minutes format, so a unit like "Ore" falls through to plain
		// number formatting.
		if(prefissoUnitaMisura.trim().equals("ore:") || prefissoUnitaMisura.trim().equals("ORE:")){

			// parseDouble throws on a quantity that is not numeric.
			vh.myTextViewQuantita.setText(prefissoUnitaMisura+Utility.trasformaInOreMinuti(Double.parseDouble(quantita)));

		}else{
			vh.myTextViewQuantita.setText(prefissoUnitaMisura+Utility.formatNumero(Double.parseDouble(quantita)));
		}

		vh.myTextViewOrdine.setText(myContext.getString(R.string.commessa)+": "+rapportino.getAsString("OrdinePreventivo"));
		vh.myTextViewDettaglioOrdine.setText(myContext.getString(R.string.dett_ordine)+": "+rapportino.getAsString("titoloCommessa"));

		// Both a missing value and the literal string "null" count as "no activity", and both hide
		// the activity line.
		if(rapportino.get("idAttivita") != null && !rapportino.getAsString("idAttivita").equals("null")){

			vh.myTextViewAttivita.setVisibility(View.VISIBLE);

			String cod = rapportino.getAsString("codTicket");

			String sep = "";

			// An empty, missing or "null" codTicket adds no prefix. A code such as "AB1" makes the
			// line read "AB1 - " followed by the description.
			if(cod != null && !cod.equals("") && !cod.equals("null")){

				sep = cod+" - ";
			}

			vh.myTextViewAttivita.setText(myContext.getString(R.string.attivita)+": "+sep+rapportino.getAsString("Descrizione"));

		}else{

			vh.myTextViewAttivita.setVisibility(View.GONE);

		}

		if(isManutenzione){
			// Maintenance rows show no unit price and no total.
			vh.myTextViewPrezzoUnitario.setText("");
			vh.myTextViewTotale.setText("");
		}else{

			// This is the default total, quantity times prezzoVendita. The flag blocks below may
			// overwrite it in order: Materiale, Servizi, Spesa, then Descrittivo, and the last
			// matching block wins. Example: quantity 2, prezzoVendita 10, prezzoAcquisto 6 and
			// Spesa true gives a unit price of 6.00 and a total of 12.00.
			double totale = Double.parseDouble(quantita)
					* Double.parseDouble(rapportino.getAsString("prezzoVendita"));

			vh.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoVendita")), 2, false));
			vh.myTextViewTotale.setText(Utility.formatNumero(totale, 2, false));

			if(rapportino.get("Materiale") != null && rapportino.getAsBoolean("Materiale")) {
				double totaleMateriale = Double.parseDouble(quantita)
						* Double.parseDouble(rapportino.getAsString("prezzoVendita"));

				vh.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoVendita")), 2, false));
				vh.myTextViewTotale.setText(Utility.formatNumero(totaleMateriale, 2, false));
			}

			if(rapportino.get("Servizi") != null && rapportino.getAsBoolean("Servizi")) {
				double totaleServizi = Double.parseDouble(quantita)
						* Double.parseDouble(rapportino.getAsString("prezzoVendita"));

				vh.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoVendita")), 2, false));
				vh.myTextViewTotale.setText(Utility.formatNumero(totaleServizi, 2, false));
			}

			if(rapportino.get("Spesa") != null && rapportino.getAsBoolean("Spesa")) {
				double totaleSpesa = Double.parseDouble(quantita)
						* Double.parseDouble(rapportino.getAsString("prezzoAcquisto"));

				vh.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoAcquisto")), 2, false));
				vh.myTextViewTotale.setText(Utility.formatNumero(totaleSpesa, 2, false));
			}

			// Runs only when Descrittivo is present and false. Prices then stay visible only if
			// the user type allows both economic view and prices in the app. Otherwise both fields
			// show "/", which replaces any value set above.
			if(rapportino.get("Descrittivo") != null && !rapportino.getAsBoolean("Descrittivo")) {
				if(Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() && Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()) {
					double totaleDescrittivo = Double.parseDouble(quantita)
							* Double.parseDouble(rapportino.getAsString("prezzoVendita"));

					vh.myTextViewPrezzoUnitario.setText(Utility.formatNumero(Double.parseDouble(rapportino.getAsString("prezzoVendita")), 2, false));
					vh.myTextViewTotale.setText(Utility.formatNumero(totaleDescrittivo, 2, false));
				}
				else {
					vh.myTextViewTotale.setText("/");
					vh.myTextViewPrezzoUnitario.setText("/");
				}
			}


		}

		if(rapportino.get("nomeSoggetto") != null ){

			vh.myTextViewSoggetto.setVisibility(View.VISIBLE);

			String cod = "";
			// An empty or missing idTestuale leaves the subject line without a code prefix.
			if(rapportino.getAsString("idTestuale")!=null  && !rapportino.getAsString("idTestuale").equals("")){

				cod = rapportino.getAsString("idTestuale")+" - ";
			}

			vh.myTextViewSoggetto.setText(myContext.getString(R.string.soggetto)+": "+cod+rapportino.get("nomeSoggetto"));

		}else{

			vh.myTextViewSoggetto.setVisibility(View.GONE);

		}

		// Dettaglio must be present, because its value is compared with "" directly.
		if(!rapportino.getAsString("Dettaglio").equals("")){

			vh.textViewDescrizione.setVisibility(View.VISIBLE);

			vh.textViewDescrizione.setText("Descrizione: "+rapportino.getAsString("Dettaglio"));

		}else{

			vh.textViewDescrizione.setVisibility(View.GONE);

		}

		// The alert is shown only when richiediUtilizzo exists, is non-empty and converts to the
		// integer 1. Every other case hides it, including a recycled view that had it visible.
		if(rapportino.containsKey("richiediUtilizzo")){

			if(rapportino.getAsString("richiediUtilizzo") != null && rapportino.getAsString("richiediUtilizzo").length() > 0){
				if(rapportino.getAsInteger("richiediUtilizzo") == 1){
					vh.alertRichiestaUtilizzo.setVisibility(View.VISIBLE);
				}else{
					vh.alertRichiestaUtilizzo.setVisibility(View.GONE);
				}
			}else{
				vh.alertRichiestaUtilizzo.setVisibility(View.GONE);
			}

		}else{
			vh.alertRichiestaUtilizzo.setVisibility(View.GONE);
		}

		// The material-list icon is considered only when every one of these holds: the report id
		// is zero or negative, mostraSezioneListaMateriale is true, idOrdinePreventivoDettaglio is
		// present and positive, idTipologiaProdottoDettaglioOrdine is present and 1 (or does not
		// convert to an integer), and the report is not marked as signed.
		if(dettaglioRapportinoFragment.getIdRapportino() <= 0 && rapportino.getAsBoolean("mostraSezioneListaMateriale") && rapportino.get("idOrdinePreventivoDettaglio") != null && (rapportino.get("idOrdinePreventivoDettaglio") == null || rapportino.getAsInteger("idOrdinePreventivoDettaglio") > 0) && rapportino.get("idTipologiaProdottoDettaglioOrdine") != null && (rapportino.getAsInteger("idTipologiaProdottoDettaglioOrdine") == null || rapportino.getAsInteger("idTipologiaProdottoDettaglioOrdine") == 1) && (rapportino.get("rapportinoFirmato") == null || rapportino.getAsBoolean("rapportinoFirmato") == false)){

			// The icon starts hidden and is shown only if the query below finds a list row.
			vh.imageListaMateriale.setVisibility(View.GONE);
			// True only when the value is present, is not the string "null" and equals 1.
			boolean listaMaterialeGestita = rapportino.get("listaMaterialeGestitaDaDettaglioOrdine") == null || rapportino.getAsString("listaMaterialeGestitaDaDettaglioOrdine").equals("null") || rapportino.getAsInteger("listaMaterialeGestitaDaDettaglioOrdine") != 1?false:true;

			int idOrdinePreventivoDettaglio = 0;
			if(rapportino.get("idOrdinePreventivoDettaglio") != null && !rapportino.getAsString("idOrdinePreventivoDettaglio").equals("null")){
				idOrdinePreventivoDettaglio = rapportino.getAsInteger("idOrdinePreventivoDettaglio");
			}

			DatabaseHandler myDatabase = null;
			try{

				myDatabase = new DatabaseHandler(myContext);

				String query = "";

				// With no order detail id, the order-detail part is skipped and only the subject
				// query below runs.
				if(idOrdinePreventivoDettaglio != 0){

					query += "SELECT idAssDistintaBaseOrdiniPrevDett FROM AssDistintaBaseOrdiniPrevDett WHERE "+
							"idOrdinePreventivoDettaglio = "+idOrdinePreventivoDettaglio;

					if(listaMaterialeGestita){
						query += " AND idAttivita IS NULL";
					}else{
						// An idAttivita stored as the string "null" is matched with IS NULL, not
						// as a number.
						if(idAtt.equals("null")){
							query += " AND idAttivita IS NULL";
						}else{
							query += " AND idAttivita = "+idAtt;
						}
					}
				}

				// This second source is the spare parts linked to the activity's subject. The
				// alias gives both halves of the UNION the same column name, so the check below
				// can read one column whichever half matched.
				String subQ = "SELECT idAssScadenzarioSoggettiRicambi as idAssDistintaBaseOrdiniPrevDett from AssScadenzarioSoggettiRicambi " +
						"inner join Attivita on Attivita.idSoggetto = AssScadenzarioSoggettiRicambi.idSoggetto where idAttivita = "+idAtt;

				if(!query.equals("")){
					query += " UNION ";
				}

				query += subQ;

				ContentValues listaMateriale = myDatabase.getRecord(query);

				// The icon appears when the first returned row has a real id.
				if(listaMateriale != null && !listaMateriale.getAsString("idAssDistintaBaseOrdiniPrevDett").equals("null")) vh.imageListaMateriale.setVisibility(View.VISIBLE);

			}catch(Exception e){

			}finally{
				myDatabase.close();
			}

		}else{

			vh.imageListaMateriale.setVisibility(View.GONE);

		}

		// The listener is set on every bind, even when the icon is hidden, and it captures this
		// bind's row. A recycled view therefore always opens the current row's list.
		vh.imageListaMateriale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(myContext, ListaMaterialePerRapportino.class);

				// This local shadows the string idAtt above. A value of 0 means the idAttivita
				// extra is left out.
				int idAtt = 0;

				if(rapportino.get("idAttivita") != null && !rapportino.getAsString("idAttivita").equals("null")){
					idAtt = rapportino.getAsInteger("idAttivita");
				}

				if(idAtt != 0)i.putExtra("idAttivita", idAtt);
				i.putExtra("idRapportino", dettaglioRapportinoFragment.getIdRapportino());
				// intValue requires idOrdinePreventivoDettaglio to be present. This holds whenever
				// the icon was made visible by the checks above.
				i.putExtra("idOrdinePreventivoDettaglio", rapportino.getAsInteger("idOrdinePreventivoDettaglio").intValue());
				if(groupPosition == 0){
					i.putExtra("rigaUsoInterno", 0);
				}else{
					i.putExtra("rigaUsoInterno", 1);
				}
				myContext.startActivity(i);
			}
		});

		// riga di dettaglio in cui utilizzo il deposito mobile

		if(rapportino.get("idDeposito") != null && rapportino.getAsBoolean("depMobile") && (dettaglioRapportinoFragment.getIdRapportino() < 0) && (rapportino.get("rapportinoFirmato") == null || rapportino.getAsBoolean("rapportinoFirmato") == false)){
			vh.imageGiacenzaDeposito.setVisibility(View.VISIBLE);
		}else{
			vh.imageGiacenzaDeposito.setVisibility(View.GONE);
		}

		vh.imageGiacenzaDeposito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(myContext, ListaGiacenzaDeposito.class);
				i.putExtra("idDeposito", rapportino.getAsInteger("idDeposito"));
				i.putExtra("idAttivita", idAttivita);
				i.putExtra("idRapportino", dettaglioRapportinoFragment.getIdRapportino());

				// Try-with-resources closes the handler when the lookup ends. The query uses the
				// adapter's idAttivita, not the row's own activity.
				try(DatabaseHandler myDatabase = new DatabaseHandler(myContext)){

					ContentValues ris = myDatabase.getRecord("select Attivita.idOrdinePreventivoDettaglio, Attivita.idOrdinePreventivo, Attivita.idAnagrafica from Attivita where Attivita.idAttivita = "+idAttivita);

					// Each extra is added only when its column is non-null, so the receiving
					// screen must handle any of them being absent.
					if(ris != null){
						if(ris.get("idOrdinePreventivoDettaglio") != null){
							i.putExtra("idOrdinePreventivoDettaglio", ris.getAsInteger("idOrdinePreventivoDettaglio"));
						}

						if(ris.get("idOrdinePreventivo") != null){
							i.putExtra("idOrdinePreventivo", ris.getAsInteger("idOrdinePreventivo"));
						}

						if(ris.get("idAnagrafica") != null){
							i.putExtra("idAnagrafica", ris.getAsInteger("idAnagrafica"));
						}
					}
				}

				myContext.startActivity(i);

			}
		});

		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		ContentValues rapportino = (ContentValues)getChild(groupPosition, childPosition);

		boolean rigaInAllegato = false;

		// A missing or null noRigaInStampa counts as false, which is the same flag value group 0
		// headers use.
		if(rapportino.containsKey("noRigaInStampa") && rapportino.get("noRigaInStampa") != null){
			rigaInAllegato = rapportino.getAsBoolean("noRigaInStampa");
		}

		// Whether a row can be selected follows the fragment's editability for the section the
		// row's flag indicates.
		return dettaglioRapportinoFragment.isRapportinoModificabile(rigaInAllegato);
	}

	/**
	 * These holders cache the header and row subviews in the view tag, so recycled views skip the
	 * findViewById calls.
	 */
	private class GroupViewHolder{
		TextView myTextSezione;
		ImageView imageButtonNuovo, imageButtonNuovoDettLavoro, imageButtonNuovoDettMateriale, imageButtonMaterialeScan;
	}

	private class ViewHolder{
		TextView myTextTitolo;
		TextView myTextViewOrdine;
		TextView myTextViewDettaglioOrdine;
		TextView myTextViewAttivita;
		TextView myTextViewTipologia;
		TextView myTextViewQuantita;
		TextView myTextViewPrezzoUnitario;
		TextView myTextViewTotale;
		TextView myTextViewSoggetto;
		TextView textViewDescrizione;
		ImageView imageListaMateriale, imageGiacenzaDeposito;
		LinearLayout alertRichiestaUtilizzo;
	}

	public void setFragment(DettaglioRapportinoFragment f){
		// Must be called before the list first renders, because the view methods read this field
		// without a null check.
		dettaglioRapportinoFragment = f;
	}

	private void nuovoDettaglioRapportino(final int groupPosition){

		Intent i = new Intent(myContext, RapportinoDettaglioActivity.class);
		i.putExtra("idRapportino", dettaglioRapportinoFragment.getIdRapportino());
		i.putExtra("idAttivita", idAttivita);
		if(groupPosition == 0){
			i.putExtra("nascosta", false);
		}
		if(groupPosition == 1){
			i.putExtra("nascosta", true);
		}
		// The materiale extra marks this as a material detail row. It is used both by the direct
		// click and by option 0 of the list dialog.
		i.putExtra("materiale", true);
		myContext.startActivity(i);
	}

	@SuppressLint("NewApi")
	public void hideSoftKeyboard() {
		// The keyboard is hidden only when a fragment is set and its activity has a focused view,
		// whose window token identifies the window to hide the input from.
		if(dettaglioRapportinoFragment != null && dettaglioRapportinoFragment.getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) dettaglioRapportinoFragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(dettaglioRapportinoFragment.getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

}
