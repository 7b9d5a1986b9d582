/*
 * Shows one work report (rapportino) from the local database: its detail rows in an expandable
 * list, its entry and exit times, start/stop hours, signatures, a test-report warning and a price
 * total, and lets the user open, delete, move and add rows. A negative idRapportino marks a report
 * still being filled in, which enables in-place saves; a positive one hides the signing buttons
 * and disables the time fields and check box. onCreateView binds views and listeners and reads
 * settings once. Each onResume then reloads rows through popolaListView, refreshes signature
 * images, sets which fields are enabled, and fills empty entry/exit times from start/stop records
 * in calcolaIngUsc. The fields idRapportino, idAttivita, arrotonda, orariSS and the group map
 * dettagliRapportini are shared by these steps, and the map's keys "0" and "1" double as the
 * list's group positions.
 */
package app.outlink.gol.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.outlink.gol.CompilaParametriManutenzione;
import app.outlink.gol.CompilaValoriIntervento;
import app.outlink.gol.FirmaActivity;
import app.outlink.gol.GestioneRegoleOrarieStartStop;
import app.outlink.gol.R;
import app.outlink.gol.RapportinoDettaglioActivity;
import app.outlink.gol.RipartizioneStartStop;
import app.outlink.gol.Sessione;
import app.outlink.gol.SoggettoActivity;
import app.outlink.gol.Utility;
import app.outlink.gol.VistaRapportinoActivity;
import app.outlink.gol.adapters.BaseAdapterRapportinoDettaglio;
import app.outlink.gol.tables.AssRigaRappDeposito;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The fragment is its own TextWatcher, click listener and long-click listener for the six time
 * fields and several buttons; onClick and onLongClick tell the callers apart by view id, so a new
 * button needs its own branch there or it falls into the time-picker branch.
 */
public class DettaglioRapportinoFragment extends Fragment implements TextWatcher, View.OnClickListener, View.OnLongClickListener{
	
	ExpandableListView listaDettagli;
	TextView textViewTotaleRapportino;
	/**
	 * Holds the three entry/exit rows; it is shown only while the "presso cliente" box is checked
	 * and nascondiIngressoUscita is false.
	 */
	LinearLayout linearContenitore, linearContainerIngressoUscita = null;
	TextView textViewTotaleOre,textViewDataRapportino,textViewDeposito;
	CheckBox checkBoxPressoCliente;
	Button buttonPDF,duplicaRapportino,inviaMail;
	ImageView imageViewFirma,imageViewFirmaOperatore,imgGestioreOrariRegoleStartStop;
	/**
	 * Set by trovaRegolaTestataFasceOrarie from the rule's comprendiViaggio flag and read by
	 * _caricamentoOreStartStop to decide whether travel start/stops count as work; until
	 * popolaListView has run once it keeps its false default, which is the value the first call
	 * from onCreateView sees.
	 */
	boolean viaggioComeManodopora = false;
	DatabaseHandler myDatabaseHandler;
	/**
	 * Start/stop rows loaded by calcolaIngUsc or trovaOrariSS; both clear it before refilling, so
	 * it never mixes two loads.
	 */
	ArrayList<ContentValues> orariSS = new ArrayList<ContentValues>();
	/**
	 * Activity record whose test report is incomplete; it is assigned by
	 * controllaPresenzaAttivitaTestReport just before the warning strip is made visible, and the
	 * strip's click handler reads its idAttivita.
	 */
	private ContentValues contentAttivita=null;
	/**
	 * Taken from the "showAttivitaSoggetto" argument and cleared the first time popolaListView
	 * finds printed rows, so verificaAttivitaSoggetto runs at most once per fragment instance.
	 */
	private boolean autoStartPopup = false;
	LinearLayout linearFirma,linearAvvisoTestReport=null;
	LinearLayout linearRegole;

	/**
	 * Set to true by popolaListView when the report's start/stops fall on different days; nothing
	 * sets it back, so once true the entry/exit rows stay hidden for the life of this instance.
	 */
	boolean nascondiIngressoUscita =false;
	/**
	 * Raised around programmatic setChecked calls in popolaListView so the check-box listener does
	 * not write PressoCliente back or notify the host activity for a value that came from the
	 * database.
	 */
	boolean disabilitaListenerCheckPressoCliente = false;

	/**
	 * Minimum gap, in minutes, between one start/stop's rounded stop and the next one's rounded
	 * start that closes an entry/exit interval; calcolaIngUsc raises it to the rounding step when
	 * that step is larger and never lowers it.
	 */
	private int costantePausa = 20;

	TextView oraIngresso1 = null;
	TextView oraUscita1 = null;
	TextView oraIngresso2 = null;
	TextView oraUscita2 = null;
	TextView oraIngresso3 = null;
	TextView oraUscita3 = null;
	TextView textAvvisoTestReport = null;
	ImageButton buttonAggiugiRigaIngressoUscita = null;
	ImageButton buttonAggiugiRigaIngressoUscita2 = null;
	ImageButton buttonRimuoviRigaIngressoUscita2 = null;

	//DATI DI CHIAMATA
	private int idAttivita;
	/**
	 * Starts from the "andata_ritorno" argument and is forced true when the report row has
	 * tempAndataRitorno = 1; it is passed on to the detail editor and to the list adapter.
	 */
	private boolean andata_ritorno;
	/**
	 * Rule header chosen for the activity's order and the report date; 0 means no rule was found.
	 */
	int idRegolaTestata = 0;
	private boolean isManutenzione;
	/**
	 * idRapportino below zero means the report is still in progress; arrotonda is the minute
	 * rounding step, 15 unless the company parameters give a non-zero value.
	 */
	private int idRapportino,idSoggetto, arrotonda;
	private boolean modalitaFirma = false;
	//LISTA CON I DETTAGLI DEI RAPPORTINI
	private HashMap<String, ArrayList<ContentValues>> dettagliRapportini = null; // <SEZIONE, ARRAYLIST<DETTAGLI RAPPORTINO>>
	/**
	 * One entry per list group header; its index must match the key used in dettagliRapportini,
	 * "0" for printed rows and "1" for internal rows.
	 */
	ArrayList<ContentValues> sezioni = null; //RIGHE VISIBILI E NASCOSTE

	/**
	 * Empty means "not checked yet"; otherwise "SI" or "NO" for whether a signature exists.
	 * isRapportinoModificabile fills it and onResume empties it, so the check runs again after
	 * returning from another screen.
	 */
	private String esisteFirmaCache = "";
	/**
	 * Flat list of the printed (group 0) rows only; the price total in popolaListView is computed
	 * from it, so internal rows never reach the total.
	 */
	private ArrayList<ContentValues> arrayListDettagliRapportini = null; //USATO PER IL RAGGRUPPAMENTO DELLE ORE LAVORO
	/**
	 * Becomes true in VerificaPresenzaRegole when the activity's order has time rules and the
	 * activity has start/stops; nothing in this class sets it back to false.
	 */
	boolean presenzaRegole = false;

	/**
	 * Sum in milliseconds of the rounded start/stop durations, recomputed from zero on each run of
	 * _caricamentoOreStartStop and handed to RipartizioneStartStop.
	 */
	private long totalStartStop=0;
	/**
	 * Comma-separated idStartStop values summed into totalStartStop, without a trailing comma.
	 */
	private String listIdStartStop = "";
	/**
	 * True when at least one summed start/stop has no report (null or 0 idRapportino).
	 */
	private boolean rappNonAssociati=false;

	private boolean nascondiRigheInterne=false;
	private boolean nascondiFirmaCliente=false;
	ImageButton buttonRimuoviRigaIngressoUscita3 = null;
	private TextView textView_pressoCliente=null, textViewFirmaCliente=null;

	private TextView txtIntestazionePrezzo=null, txtIntestazioneTotale=null;
	/**
	 * Request code matched in onActivityResult for a barcode scan whose result carries
	 * "SCAN_RESULT" and optionally "groupPosition".
	 */
	public static final int REQUEST_CODE_READ_BARCODE = 1;

	/**
	 * Root view kept so later callbacks can look up views that have no field of their own.
	 */
	View v;
	/**
	 * Inflates the layout, binds every view, reads the call arguments, resolves idAttivita, loads
	 * company settings and flags, and wires the row and check-box listeners; for an in-progress
	 * report it also runs the maintenance-parameter check and loads start/stop hours. Row data
	 * itself is loaded later in onResume.
	 */
	@Override

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		v = inflater.inflate(R.layout.fragment_dettaglio_rapportino, container, false);

		//INIZIALIZZO ELEMENTI
		listaDettagli = (ExpandableListView)v.findViewById(R.id.listViewDettRapportino);
		textViewTotaleRapportino = (TextView)v.findViewById(R.id.textViewTotale);
		linearContenitore = (LinearLayout)v.findViewById(R.id.linearContenitore);
		textViewTotaleOre = (TextView)v.findViewById(R.id.textViewTotaleOre);
		textViewDataRapportino = (TextView)v.findViewById(R.id.textViewDataRapportino);
		checkBoxPressoCliente = (CheckBox)v.findViewById(R.id.checkBoxPressoCliente);
		textViewDeposito = (TextView)v.findViewById(R.id.textView_deposito);
		buttonPDF = (Button)v.findViewById(R.id.buttonPDF);
		duplicaRapportino = (Button)v.findViewById(R.id.buttonDuplica);
		inviaMail = (Button)v.findViewById(R.id.buttonMail);
		imageViewFirma = (ImageView)v.findViewById(R.id.imageView);
		imageViewFirmaOperatore = (ImageView)v.findViewById(R.id.imageViewOperatore);
		linearFirma = (LinearLayout)v.findViewById(R.id.linearFirma);
		linearContainerIngressoUscita = (LinearLayout)v.findViewById(R.id.linearContainerIngressoUscita);
		oraIngresso1 = (TextView)v.findViewById(R.id.oraIngresso1);
		oraIngresso2 = (TextView)v.findViewById(R.id.oraIngresso2);
		oraIngresso3 = (TextView)v.findViewById(R.id.oraIngresso3);
		oraUscita1 = (TextView)v.findViewById(R.id.oraUscita1);
		oraUscita2 = (TextView)v.findViewById(R.id.oraUscita2);
		oraUscita3 = (TextView)v.findViewById(R.id.oraUscita3);
		buttonAggiugiRigaIngressoUscita = (ImageButton)v.findViewById(R.id.buttonAggiugiRigaIngressoUscita);
		buttonAggiugiRigaIngressoUscita2 = (ImageButton)v.findViewById(R.id.buttonAggiugiRigaIngressoUscita2);
		buttonRimuoviRigaIngressoUscita2= (ImageButton)v.findViewById(R.id.buttonRimuoviRigaIngressoUscita2);
		buttonRimuoviRigaIngressoUscita3 = (ImageButton)v.findViewById(R.id.buttonRimuoviRigaIngressoUscita3);
		linearAvvisoTestReport = (LinearLayout)v.findViewById(R.id.linearAvvisoTestReport);
		textAvvisoTestReport = (TextView)v.findViewById(R.id.textAvvisoTestReport);
		imgGestioreOrariRegoleStartStop = (ImageView)v.findViewById(R.id.imgGestioreOrariRegoleStartStop);
		linearRegole = (LinearLayout)v.findViewById(R.id.linearRegole);
		textView_pressoCliente = (TextView)v.findViewById(R.id.textView_pressoCliente);
		textViewFirmaCliente = (TextView)v.findViewById(R.id.textViewFirmaCliente);
		txtIntestazionePrezzo = (TextView)v.findViewById(R.id.txtIntestazionePrezzo);
		txtIntestazioneTotale = (TextView)v.findViewById(R.id.txtIntestazioneTotale);

		// Each of the six time fields gets the same three roles: text changes toggle rows 2 and 3,
		// a click opens the time picker, a long click offers edit or delete.
		oraIngresso1.addTextChangedListener(this);
		oraIngresso1.setOnClickListener(this);
		oraIngresso1.setOnLongClickListener(this);

		oraUscita1.addTextChangedListener(this);
		oraUscita1.setOnClickListener(this);
		oraUscita1.setOnLongClickListener(this);

		oraIngresso2.addTextChangedListener(this);
		oraIngresso2.setOnClickListener(this);
		oraIngresso2.setOnLongClickListener(this);

		oraUscita2.addTextChangedListener(this);
		oraUscita2.setOnClickListener(this);
		oraUscita2.setOnLongClickListener(this);

		oraIngresso3.addTextChangedListener(this);
		oraIngresso3.setOnClickListener(this);
		oraIngresso3.setOnLongClickListener(this);

		oraUscita3.addTextChangedListener(this);
		oraUscita3.setOnClickListener(this);
		oraUscita3.setOnLongClickListener(this);

		buttonAggiugiRigaIngressoUscita.setOnClickListener(this);
		buttonAggiugiRigaIngressoUscita2.setOnClickListener(this);
		linearAvvisoTestReport.setOnClickListener(this);
		buttonRimuoviRigaIngressoUscita2.setOnClickListener(this);
		buttonRimuoviRigaIngressoUscita3.setOnClickListener(this);
		linearRegole.setOnClickListener(this);
		//LEGGO I PARAMETRI DI CHIAMATA
		idRapportino = getArguments().getInt("idRapportino");
		// getArguments() must be non-null, since it is used without a check; idRapportino falls
		// back to 0 when the key is missing, while the other values have explicit defaults.
		autoStartPopup = getArguments().getBoolean("showAttivitaSoggetto",false);
		andata_ritorno = getArguments().getBoolean("andata_ritorno",false);
		idAttivita = getArguments().getInt("idAttivita", 0);
		// Opened only to read tempAndataRitorno and closed before the next block opens its own
		// handler.
		DatabaseHandler handler = new DatabaseHandler(getContext());
		ContentValues rapp = handler.getRecord("select tempAndataRitorno from Rapportini where idRapportino = "+idRapportino);
		// Checking get() for null first keeps getAsInteger from returning null and failing when
		// unboxed for the comparison.
		if(rapp != null && rapp.get("tempAndataRitorno") != null && rapp.getAsInteger("tempAndataRitorno") == 1){
			andata_ritorno = true;
		}
		handler.close();


		// idAttivita 0 means the caller passed no activity; trovaIdAttivita then tries to infer it
		// from the report's detail rows, and any failure only shows a toast, leaving 0.
		if(idAttivita == 0){
			try {
				trovaIdAttivita(idRapportino);
			}catch (Exception ex){
				Toast.makeText(getContext(), "Impossibile trovare attività collegata", Toast.LENGTH_SHORT).show();
			}
		}

		// Every step in this block shares one handler; any exception skips the remaining steps
		// silently and the finally still closes the handler.
		try{

			handler = new DatabaseHandler(getContext());
			// Must run after idAttivita has been resolved above, because it returns without effect
			// when the id is 0.
			VerificaPresenzaRegole(idAttivita,handler);

			// With no row, a null value or a stored 0, the rounding step stays at 15 minutes.
			rapp = handler.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = "+Sessione.getIdDitta());
			arrotonda = 15;

			if(rapp  !=null && rapp.get("arrotondaOrarioAttivita") != null && rapp.getAsInteger("arrotondaOrarioAttivita") != 0)
				arrotonda = rapp.getAsInteger("arrotondaOrarioAttivita");
			controllaPresenzaAttivitaTestReport(idRapportino,handler);
			isManutenzione = Utility.isManutenzione(handler);
			// Maintenance mode relabels the customer site and signature captions and blanks the
			// price headings and the total, because prices are not shown in that mode.
			if(isManutenzione){
				textView_pressoCliente.setText(getString(R.string.presso_altra_sede));
				textViewFirmaCliente.setText(getString(R.string.firma_destinatario));
				txtIntestazionePrezzo.setText("");
				txtIntestazioneTotale.setText("");
				textViewTotaleRapportino.setText("");
			}

			// Two company flags: one drops the internal-rows group from the list, the other hides
			// the customer signature block.
			ContentValues cvSettings = handler.getRecord("select nascondiRigheInterneRapp, nascondiFirmaClienteRapp from Ditte where idDitta = " + Sessione.getIdDitta());
			if (cvSettings != null){
				if (cvSettings.get("nascondiRigheInterneRapp") != null)
					nascondiRigheInterne = cvSettings.getAsBoolean("nascondiRigheInterneRapp");
				if (cvSettings.get("nascondiFirmaClienteRapp") != null)
					nascondiFirmaCliente = cvSettings.getAsBoolean("nascondiFirmaClienteRapp");
			}

			if (nascondiFirmaCliente){
				v.findViewById(R.id.linearFirmaCliente).setVisibility(View.GONE);
			}
		}catch (Exception ex){
		}finally {
			if(handler !=null){
				handler.close();
			}
		}

		//SE IL RAPPORTINO E' GIA' SALVATO ALLORA TOLGO I PULSANTI FIRMA
		if(idRapportino>0)
		{
			// A saved report cannot be signed or duplicated from the pre-save buttons, so those
			// are hidden and the PDF, duplicate and mail buttons are shown instead.
			v.findViewById(R.id.buttonFirma).setVisibility(View.GONE);
			v.findViewById(R.id.buttonDuplica2).setVisibility(View.GONE);
			buttonPDF.setVisibility(View.VISIBLE);
			duplicaRapportino.setVisibility(View.VISIBLE);
			inviaMail.setVisibility(View.VISIBLE);
			linearFirma.setVisibility(View.GONE);
		}

		//LISTENER PER MODIFICARE, ELIMINARE O SPOSTARE UNA RIGA
		listaDettagli.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			// Long press on a detail row opens a menu of edit, delete, move to the other group
			// and, when the row has a subject, open that subject.
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long id) {

				// Only child rows get a menu; a long press on a group header still returns true,
				// so it is consumed without further action.
				if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{
					int groupPos = ExpandableListView.getPackedPositionGroup(id);
					int childPos = ExpandableListView.getPackedPositionChild(id);
					// The group position is turned into the map key, which works only because
					// groups are added in the order "0", "1".
					final ContentValues item = dettagliRapportini.get(""+groupPos).get(childPos);
					// The array length decides the menu size: four entries when the row carries
					// idSoggetto, three otherwise, and the fourth slot is filled below under the
					// same test.
					String[] vociscelta = null;
					if(item.get("idSoggetto") != null)
						vociscelta = new String[4];
					else
						vociscelta = new String[3];
					vociscelta[0] = getString(R.string.modifica);
					vociscelta[1] = getString(R.string.elimina_dettaglio);
					// Rows in group 0 are offered a move to internal use, rows in group 1 a move
					// back to the printed report.
					if (groupPos == 0)
						vociscelta[2] = getString(R.string.sposta_su_righe_uso_interno);
					else
						vociscelta[2] = getString(R.string.sposta_su_righe_rapportino);
					if(item.get("idSoggetto") != null) {
						vociscelta[3] = getString(R.string.soggetto);
					}
					Utility.mostraSelezioneDialog(item.getAsString("Titolo"),vociscelta, getActivity(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0){
								Intent intent;
								// Rows marked rigaAttMaster were built in popolaListView by
								// grouping several activities, so they open the start/stop split
								// screen with the row quantity in milliseconds; any other row
								// opens the ordinary detail editor.
								if (item.get("rigaAttMaster")!= null && item.getAsInteger("rigaAttMaster") == 1) {
									intent = new Intent(getActivity(), RipartizioneStartStop.class);
									intent.putExtra("idRapportino", idRapportino);
									// Quantity is decimal hours; for example "1.5" becomes 1 hour
									// plus round(0.5 × 60) = 30 minutes, i.e. 5,400,000 ms.
									long totalOriginal = qtaToLong(item.getAsString("Quantita"));
									intent.putExtra("totalStartStopOriginal", totalOriginal);
								}else {
									intent = new Intent(getActivity(), RapportinoDettaglioActivity.class);
									intent.putExtra("idRapportinoDettaglio",item.getAsInteger("idRapportinoDettaglio"));
									intent.putExtra("idRapportino", item.getAsInteger("idRapportino"));
									intent.putExtra("andata_ritorno", andata_ritorno);
									intent.putExtra("idAttivita", idAttivita);
                                }
                                startActivity(intent);
                            }
                            if (which == 1) {
								// Deletion happens only after the confirmation dialog returns
								// BUTTON_POSITIVE.
								Utility.mostraConfermaCancellazioneDialog(getActivity(), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
											// Start/stops with a negative id linked to this report
											// are released (idRapportino set to null) when their
											// activity no longer appears in any detail row of the
											// report.
											myDatabaseHandler.eseguiQuery("update StartStop set idRapportino = null where idRapportino = " + idRapportino+" and idAttivita is not null" +
													" and idStartStop < 0 and idAttivita NOT IN (select distinct idAttivita from RapportiniDettaglio where idRapportino = " + idRapportino + ") " );
											//ELIMINO LA RIGA
											ContentValues where = new ContentValues();
											where.put("idRapportinoDettaglio", item.getAsInteger("idRapportinoDettaglio"));

											// The detail row and its deposit links share the
											// idRapportinoDettaglio key, so one where clause
											// removes both.
											myDatabaseHandler.delete(new RapportiniDettaglio().getNomeTabella(), where);
											myDatabaseHandler.delete(new AssRigaRappDeposito().getNomeTabella(), where);
											myDatabaseHandler.close();
											// Both the list and the start/stop hours are rebuilt,
											// since the deleted row may have changed the set of
											// activities and the totals.
											popolaListView();
											_caricamentoOreStartStop();
										}
									}
								});
							}
                            //SPOSTO MATERIALE TRA USO INTERNO E RAPPORTINO
							if (which == 2){
								final DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
								ContentValues where = new ContentValues();
								where.put("idRapportinoDettaglio", item.getAsInteger("idRapportinoDettaglio"));
								ContentValues campi = new ContentValues();
								// Moving to internal use sets noRigaInStampa = 1 and zeroes the
								// sale price; moving back sets it to 0 and asks
								// RapportiniDettaglio.calcolaPrezzoVendita for sale price, list
								// price and discount again.
								if (groupPos == 0){
									campi.put("noRigaInStampa", 1);
									campi.put("prezzoVendita", 0);
								}
								else {
									campi.put("noRigaInStampa", 0);
									RapportiniDettaglio rappDett = new RapportiniDettaglio();

									// The returned map is read by the keys "PREZZO",
									// "PREZZO_LISTINO" and "SCONTO"; a missing key would store a
									// null value.
									HashMap<String, Double> prezzi = rappDett.calcolaPrezzoVendita(myDatabaseHandler, item.getAsInteger("idRapportinoDettaglio"));
									campi.put("prezzoVendita", prezzi.get("PREZZO"));
									campi.put("prezzoListino", prezzi.get("PREZZO_LISTINO"));
									campi.put("sconti", prezzi.get("SCONTO"));
								}
								myDatabaseHandler.update(new RapportiniDettaglio(), campi, where);
								myDatabaseHandler.close();
								popolaListView();
								_caricamentoOreStartStop();
							}
							// Only reachable when the fourth entry exists, which requires
							// idSoggetto on the row.
							if (which == 3){
								Intent intent;
								intent = new Intent(getActivity(), SoggettoActivity.class);
								intent.putExtra("idSoggetto",item.getAsInteger("idSoggetto"));
								startActivity(intent);
							}
						}
					},true);
				}
				else
					return true;

				// The long click is always consumed so no ordinary click follows it.
				return true;
			}
		});
		
		// Checking the box shows the entry/exit rows (unless they are hidden for multi-day
		// start/stops) and unchecking hides them; in both cases the host activity is told through
		// aggiornaPressoCliente, which requires this fragment to live in a
		// VistaRapportinoActivity.
		checkBoxPressoCliente.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Skips everything while popolaListView is setting the box from stored data.
				if(!disabilitaListenerCheckPressoCliente){
					if(isChecked)
					{
						if(!nascondiIngressoUscita){
							linearContainerIngressoUscita.setVisibility(View.VISIBLE);
						}
						//AL VOLO AGGIORNO PRESSO CLIENTE
						if(idRapportino<0)
						{
							// Only an in-progress report (negative id) gets PressoCliente written
							// immediately; for a saved report only the view and the host activity
							// change.
							DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
							ContentValues campi = new ContentValues();
							campi.put("PressoCliente", 1);
							ContentValues where = new ContentValues();
							where.put("idRapportino", idRapportino);
							myDatabaseHandler.update(new Rapportini(), campi, where);
							myDatabaseHandler.close();
						}

						((VistaRapportinoActivity)getActivity()).aggiornaPressoCliente(isChecked);
					}
					else
					{
						// Unchecking hides the rows even when the stored entry/exit times stay in
						// the database.
						linearContainerIngressoUscita.setVisibility(View.GONE);
						//AL VOLO AGGIORNO PRESSO CLIENTE
						if(idRapportino<0)
						{
							DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
							ContentValues campi = new ContentValues();
							campi.put("PressoCliente", 0);
							ContentValues where = new ContentValues();
							where.put("idRapportino", idRapportino);
							myDatabaseHandler.update(new Rapportini(), campi, where);
							myDatabaseHandler.close();
						}

						((VistaRapportinoActivity)getActivity()).aggiornaPressoCliente(isChecked);
					}
				}
			}
		});
		// The map and header list are created once here; popolaListView clears and refills these
		// same instances, and the adapter receives them by reference.
		dettagliRapportini = new HashMap<String, ArrayList<ContentValues>>();
		sezioni = new ArrayList<ContentValues>();

		//POPOLO GLI orari start stop se il rapportino è in essere
		if(idRapportino<0)
		{
			// For an in-progress report the maintenance check may start
			// CompilaParametriManutenzione before the start/stop hours are loaded.
			getIDScadenzeParametriManutenzione(idRapportino,0);
			_caricamentoOreStartStop();
		}

		return v;
	}

	/**
	 * Sums the rounded durations of the start/stops that belong to the report's activities and are
	 * either free or already linked to this report, subtracts overtime and travel, and shows the
	 * result with a button that opens RipartizioneStartStop. Any exception is swallowed, leaving
	 * the views as they were, and the handler is always closed.
	 */
	private void _caricamentoOreStartStop(){
		DatabaseHandler myDatabaseHandler = null;
		try {
			myDatabaseHandler = new DatabaseHandler(getActivity());
			//VERIFICO ATTIVITA INSERITE NEL RAPPORTINO
			ArrayList<ContentValues> listIdAttivita = myDatabaseHandler.eseguiQuery("select idAttivita from RapportiniDettaglio where idRapportino = ? and idAttivita is not null group by idAttivita",new String[]{String.valueOf(idRapportino)});
			StringBuilder listIdAttivitaS = new StringBuilder();
			if (listIdAttivita != null && listIdAttivita.size() != 0)
				for (ContentValues lia : listIdAttivita) {
					if (listIdAttivitaS.length() != 0)
						listIdAttivitaS.append(", ");
					listIdAttivitaS.append(lia.getAsString("idAttivita"));
				}
			//VERIFICO SE HO INSERITO ATTIVITA DAL CALENDARIO, NEL CASO NON AVREI IL RECORD DI RAPPORTINODETTAGLIO MA POTREI AVERE START/STOP
			if (idAttivita != 0 && !Pattern.matches(idAttivita + "\\b", listIdAttivitaS)) {
				if (listIdAttivitaS.length() != 0)
					listIdAttivitaS.append(", ");
				listIdAttivitaS.append(idAttivita);
			}
			//CERCARE OGNI ATTIVITA INSERITA NEI DETTAGLI RAPPORTINO E CERCO STARTSTOP ASSOCIATI A QUEL RAPPORTINO
			if (listIdAttivitaS.length() > 0) {
				//RECUPERO I START STOP ASSOCIATI ALLE ATTIVITA MA NON AL RAPPORTINO
				ArrayList<ContentValues> lista_start_stop = myDatabaseHandler.eseguiQuery("select oraStart, oraStop, StartStop.idStartStop, StartStop.idRapportino from StartStop"
                        + " left join Rapportini on StartStop.idRapportino = Rapportini.idRapportino where "
                        + " StartStop.idAttivita in (" + listIdAttivitaS.toString() + ")"
                        + " and StartStop.idStartStop < 0 and StartStop.idStartStopOrigine is null and (coalesce(StartStop.idRapportino, 0) = 0 or Rapportini.idRapportino = ?)",
						new String[]{String.valueOf(idRapportino)});
				// Work start/stops: when travel counts as labour and no visible travel-service
				// minutes exist, every start/stop counts; otherwise those linked in
				// StartStopViaggi are dropped and the manual times oraStartMan/oraStopMan are also
				// fetched.
				ArrayList<ContentValues> lista_start_stop_filtrata = new ArrayList<>();
				//SEZIONE PER I VIAGGI
				if (viaggioComeManodopora && Utility.prendiTotaleMinutiServiziViaggioRigheVisibili(idRapportino, myDatabaseHandler) <= 0) {
					// The first query does not select the manual time columns, so on this branch
					// the loop below always uses oraStart and oraStop.
					lista_start_stop_filtrata.addAll(lista_start_stop);
				} else {
					lista_start_stop_filtrata.addAll(myDatabaseHandler.eseguiQuery("select StartStop.oraStart, StartStop.oraStop, StartStop.idStartStop, StartStop.idRapportino, StartStop.oraStartMan, StartStop.oraStopMan from StartStop" +
                            " left join Rapportini on StartStop.idRapportino = Rapportini.idRapportino" +
                                " where StartStop.idStartStop not in (select idStartStop from StartStopViaggi)" + " and" +
                                " StartStop.idAttivita in (" + listIdAttivitaS.toString() + ")" +
                                " and StartStop.idStartStop < 0" +
                                " and StartStop.idStartStopOrigine is null and (coalesce(StartStop.idRapportino, 0) = 0 or" +
                                " Rapportini.idRapportino = ?)", new String[]{String.valueOf(idRapportino)}));
				}

				// The panel and its rules button appear when any start/stop exists, even if the
				// filtered work list below turns out empty.
				if (lista_start_stop != null && lista_start_stop.size() != 0) {
					v.findViewById(R.id.linearStartStop).setVisibility(View.VISIBLE);
					v.findViewById(R.id.btnGestioneStartStop).setOnClickListener(this);
				}

				//SE NON TROVO StartStop DI LAVORO
				if (lista_start_stop_filtrata.size() == 0) {
					((TextView) v.findViewById(R.id.textViewOreStartStop)).setText("0h 0m");
					// With no work start/stops the split button only shows a toast.
					v.findViewById(R.id.buttonRipartisciStartStop).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(getActivity(), R.string.nessun_start_stop_lavoro, Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					//inizializzo
					totalStartStop = 0;
					// These fields survive between calls, so they are reset before summing again.
					listIdStartStop = "";
					rappNonAssociati = false;
					// A local rounding step is read again here and shadows the field of the same
					// name inside this block.
					ContentValues rapp = myDatabaseHandler.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = " + Sessione.getIdDitta());
					int arrotonda = 15;
					if (rapp != null && rapp.get("arrotondaOrarioAttivita") != null && rapp.getAsInteger("arrotondaOrarioAttivita") != 0)
						arrotonda = rapp.getAsInteger("arrotondaOrarioAttivita");
					final int finalArrotonda = arrotonda;

					//PER OGNI START STOP ESTRATTO SOMMO MILLISECONDI DEL TEMPO LAVORO TRA INIZIO E FINE
					Calendar oraStart;
					Calendar oraStopS;
					for (ContentValues ss_i : lista_start_stop_filtrata) {
						//trasformo oraStart e oraStop in oggetti CALENDAR
						long oraStartS = 0l;
						// A manually corrected time, when present, wins over the recorded one; the
						// same rule applies to the stop below.
						if (ss_i.get("oraStartMan") != null) {
							oraStartS = ss_i.getAsLong("oraStartMan");
						} else {
							oraStartS = ss_i.getAsLong("oraStart");
						}
						oraStart = Utility.numberToDataOraCalendar(oraStartS);
						// The hour is taken from characters 8 and 9 of the timestamp's decimal
						// digits.
						oraStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt((oraStartS + "").substring(8, 10)));
						// The start minute is rounded with arrotondaValoriDifetto and the stop
						// minute below with arrotondaValoriEccesso, both using the same step.
						oraStart.set(Calendar.MINUTE, Integer.parseInt(Utility.arrotondaValoriDifetto(finalArrotonda, Utility.numberToOra(oraStartS))));
						long oraStop = 0L;
						if (ss_i.get("oraStopMan") != null) {
							oraStop = ss_i.getAsLong("oraStopMan");
						} else {
							oraStop = ss_i.getAsLong("oraStop");
						}
						oraStopS = Utility.numberToDataOraCalendar(oraStop);
						oraStopS.set(Calendar.HOUR_OF_DAY, Integer.parseInt((oraStop + "").substring(8, 10)));
						// The duration added below is stop minus start of these adjusted
						// calendars, in milliseconds.
						oraStopS.set(Calendar.MINUTE, Integer.parseInt(Utility.arrotondaValoriEccesso(finalArrotonda, Utility.numberToOra(oraStop))));
						// incremento della durata dell'operazione
						totalStartStop += oraStopS.getTimeInMillis() - oraStart.getTimeInMillis();

						// Each id is followed by a comma; the last comma is cut after the loop.
						listIdStartStop += ss_i.getAsInteger("idStartStop") + ",";
						//SE IL RAPPORTINO è NULLO SETTO VARIABILE RAPPORTINO NON ASSOCIATO
						if (ss_i.getAsString("idRapportino") == null || ss_i.getAsString("idRapportino").equals("0")) {
							// One free start/stop is enough to flag the whole set as not yet
							// associated.
							rappNonAssociati = true;
						}
					}

					//rimuovo l'ultima virgola nella lista ID StartStop
					if (listIdStartStop.length() > 0)
						listIdStartStop = listIdStartStop.substring(0, listIdStartStop.length() - 1);

					if (totalStartStop != 0) {
						double totOreAtt = Utility.millisecToOreMinuti(totalStartStop);
						// Overtime labour hours are subtracted; travel time is computed and
						// subtracted only when there is overtime.
						double fuorioraStraordinario = Utility.calcolaTempoManodoperaStraordinaria(idRapportino, 0, myDatabaseHandler);
						double tempoViaggio = 0;
						if(fuorioraStraordinario > 0) {
							tempoViaggio = Utility.calcolaTempoViaggio(idRapportino, myDatabaseHandler);
						}
						totOreAtt = totOreAtt - fuorioraStraordinario - tempoViaggio;

						// When the formatted value is empty or under one hour, the hours of the
						// manual ordinary labour rows are shown instead of the start/stop figure.
						String hours = Utility.trasformaInOreMinuti(totOreAtt);
						//SE L'ORA TOTALE è VUOTA O è MINORE DI 1 PRENDO LE ORE DEI MANODOPERA MANUALI E NON LE ORE DA START/STOP
						if (hours.equals("") || totOreAtt < 1)
							hours = Utility.trasformaInOreMinuti(Utility.calcolaTempoManodoperaOrdinaria(idRapportino, myDatabaseHandler));
						((TextView) v.findViewById(R.id.textViewOreStartStop)).setText(hours);
						v.findViewById(R.id.linearStartStop).setVisibility(View.VISIBLE);

						// The split button gets its listener only when the shown value is not "0h
						// 0m"; otherwise it keeps whatever listener it had before.
						if (!hours.equals("0h 0m"))
							v.findViewById(R.id.buttonRipartisciStartStop).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(), RipartizioneStartStop.class);
									intent.putExtra("idRapportino", idRapportino);
									intent.putExtra("totalStartStopOriginal", totalStartStop);
									intent.putExtra("listIdStartStop", listIdStartStop);
									intent.putExtra("rappNonAssociati", rappNonAssociati);
									startActivity(intent);
								}
							});
					} else {
						((TextView) v.findViewById(R.id.textViewOreStartStop)).setText("0h 0m");
						v.findViewById(R.id.buttonRipartisciStartStop).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Toast.makeText(getActivity(), R.string.nessun_start_stop_lavoro, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}catch (Exception ex){
			// Errors are discarded; only the finally below has an effect.
			ex.toString();
		}finally {
			if(myDatabaseHandler != null)
				myDatabaseHandler.close();
		}
	}

	/**
	 * Sets idAttivita from the report's detail rows only when it can be chosen without doubt: a
	 * single row with an activity, or several rows whose non-null activities are all the same. For
	 * example 7, null, 7 gives 7, while 7 and 9 leave idAttivita unchanged; rows with no activity
	 * at all leave it unchanged too.
	 */
	private void trovaIdAttivita(int idRapportino){
		DatabaseHandler myDatabaseHandler = new DatabaseHandler(getContext());
		//CERCO AL VOLO ID ATTIVITA
		ArrayList<ContentValues> dati = new ArrayList<>();
		dati.addAll(myDatabaseHandler.eseguiQuery("select idAttivita from RapportiniDettaglio where idRapportino = "+idRapportino));

		if(dati.size()>0){
			//MI PRENDO L'ID ATTIVITA ASSOCIATO AL PRIMO RECORD
			if(dati.size() == 1){
				// The value is compared with the string "null" as well as Java null, so both forms
				// count as no activity.
				if(dati.get(0).get("idAttivita") != null && !dati.get(0).getAsString("idAttivita").equals("null"))
					idAttivita= dati.get(0).getAsInteger("idAttivita");
			}
			//SE CI SONO PIU' ID ATTIVITA REGISTRATI NEL RAPPORTINO VERIFICO SE SONO TUTTI UGUALI
			else
			{
				boolean allEqual = true;
				// 0 means no activity seen yet, so the first non-null id becomes the reference the
				// others are compared with.
				int inizialEqual = 0;
				for(int i = 0; i< dati.size(); i++){
					ContentValues dato = dati.get(i);
					if(dato.get("idAttivita") == null || dato.getAsString("idAttivita").equals("null"))
						continue;
					if(inizialEqual == 0) {
						inizialEqual = dato.getAsInteger("idAttivita");
					}else{
						if(inizialEqual != dato.getAsInteger("idAttivita")){
							allEqual = false;
						}
					}
				}
				//VERIFICO SE TUTTE LE ATTIVITA INSERITE SONO UGUALI, SE SI' ALLORA POSSO CONTINUARE
				if(allEqual)
					idAttivita = inizialEqual;
			}
		}

		myDatabaseHandler.close();
	}
	/**
	 * Sets presenzaRegole when the optional "REGOM" section is active, the activity belongs to an
	 * order that has at least one rule header, and the activity has at least one start/stop; an
	 * activity id of 0 skips the check.
	 */
	private void VerificaPresenzaRegole(int idAtt, DatabaseHandler myDatabaseHandler)
	{
		if(Utility.verificaSezioneOpzionaleAttiva("REGOM", getContext()) && idAtt!=0) {
			// coalesce makes a missing order read as 0, which the next test treats as no order.
			ContentValues cv = myDatabaseHandler.getRecord("select coalesce(idOrdinePreventivo,0) as idOrdinePreventivo,idOrdinePreventivoDettaglio from Attivita where idAttivita = "+idAtt);
			if(cv != null && cv.get("idOrdinePreventivo") != null && cv.getAsInteger("idOrdinePreventivo") != 0){
				int numeroRegole = myDatabaseHandler.getRecord("select * from RegoleOrarieServiziTestate where idOrdinePreventivo = " + cv.getAsInteger("idOrdinePreventivo")) !=null ? 1:0;
				if(numeroRegole!=0 && myDatabaseHandler.getRecord("select * from StartStop where idAttivita = " + idAtt) != null){
					presenzaRegole = true;
				}
			}
		}
	}

	/**
	 * Collects the due custom-field, vehicle and equipment deadlines for the report and, when the
	 * user's profile allows it, opens CompilaParametriManutenzione with them as comma lists in the
	 * extras "IDSV", "IDSA" and "IDPR". Vehicles and equipment are looked at only when
	 * checkAggiornamentoParametriManutenzione finds something due.
	 */
	void getIDScadenzeParametriManutenzione(int idRapportino, int idProdotto) {
		ArrayList<String> IDElencoVeicoli = new ArrayList<String>();
		ArrayList<String> IDElencoAttrezzature = new ArrayList<String>();
		ArrayList<String> IDElencoCampiAggiuntivi = new ArrayList<String>();
		// Report id 0 means no report, so nothing is checked.
		if(idRapportino == 0)
			return;

		IDElencoCampiAggiuntivi = getIDScadenzeParametriCampiAgg(idRapportino);

		//presenze elementi della manutenzione con parametri
		if(checkAggiornamentoParametriManutenzione(idRapportino, idProdotto)) {
			IDElencoVeicoli = getIDScadenzeParametriManutenzioneVeicoli(idRapportino, idProdotto);
			IDElencoAttrezzature = getIDScadenzeParametriManutenzioneAttrezzature(idRapportino, idProdotto);
		}

		//Presenza record tra cui scegliere (veicoli, attrezzature, campi aggiuntivi)
		if(IDElencoVeicoli.size() > 0 || IDElencoAttrezzature.size() > 0 || IDElencoCampiAggiuntivi.size() > 0) {
			boolean modalitaManutenzione = false;
			//Presenza profili utenza abilitati
			DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
			ContentValues rec = myDatabaseHandler.getRecord("select ProfiloUtenze.AbilitatoImpostazioneParametriManutenzione, " +
					"case when exists (select * from ProfiloUtenze where AbilitatoImpostazioneParametriManutenzione = 1) then 1 else 0 end as presentiProfili " +
					"from ProfiloUtenze inner join Contatti on Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = " + Sessione.getidContatto());
			myDatabaseHandler.close();
			//SE NON PRESENTI PROFILI O PROFILO CON ATTIVO PARAMETRI LAVORO ALLORA MODALITA MANUTENZIONE ATTIVATA
			if(rec == null || ((rec.get("AbilitatoImpostazioneParametriManutenzione") != null && rec.getAsInteger("AbilitatoImpostazioneParametriManutenzione") != 0)
				|| rec.getAsInteger("presentiProfili") != 1)){
				modalitaManutenzione = true;
			}

			if(modalitaManutenzione){
				// An empty list becomes an empty string so the receiving screen always gets all
				// three extras.
				String elencoIdScadenzeVeicoli = IDElencoVeicoli.size()>0 ? TextUtils.join(",", IDElencoVeicoli) : "";
				String elencoIdScadenzeAttrezzature = IDElencoAttrezzature.size()>0 ? TextUtils.join(",", IDElencoAttrezzature) : "";
				String elencoIdScadenzeCampi = IDElencoCampiAggiuntivi.size()>0 ? TextUtils.join(",", IDElencoCampiAggiuntivi) : "";


				Intent intent = new Intent(getActivity(), CompilaParametriManutenzione.class);
				intent.putExtra("idRapportino", idRapportino);
				intent.putExtra("IDSV", elencoIdScadenzeVeicoli);
				intent.putExtra("IDSA", elencoIdScadenzeAttrezzature);
				intent.putExtra("IDPR", elencoIdScadenzeCampi);
				this.startActivity(intent);
			}
		}
	}

	/*
	*  VERIFICA SE ESISTONO RECORD DI AssParametroAttrezzEVeicoli CON frequenzaGG NON NULLA, ASSOCIATI AD ATTREZZATURE O VEICOLI
	*  DEI PRODOTTI DEL RAPPORTINO (O DEL PRODOTTO INDICATO), LA CUI SCADENZA NON E' SUCCESSIVA ALLA DATA DEL RAPPORTINO
	* */
	boolean checkAggiornamentoParametriManutenzione(int idRapportino, int idProdotto){
		// Returns true when at least one parameter is due: a parameter is dropped when its last
		// update plus frequenzaGG days falls strictly after the report date. For example, last
		// update on day D with frequency 30 is still kept on report date D+30 (the dates compare
		// equal) and dropped on D+20.
		boolean ret = false;
		Calendar dataUltimoAgg = null,dataRapp = null;
		String query = "Select AssParametroAttrezzEVeicoli.id, AssParametroAttrezzEVeicoli.dataUltimoAgg, AssParametroAttrezzEVeicoli.frequenzaGG FROM AssParametroAttrezzEVeicoli " +
				"LEFT JOIN Attrezzature ON Attrezzature.idAttrezzatura = AssParametroAttrezzEVeicoli.id AND AssParametroAttrezzEVeicoli.tipo = 'A' AND Attrezzature.idDitta = " + Sessione.getIdDitta() + " " +
				"LEFT JOIN Veicoli ON Veicoli.idVeicolo = AssParametroAttrezzEVeicoli.id AND AssParametroAttrezzEVeicoli.tipo = 'V' AND Veicoli.idDitta = " + Sessione.getIdDitta() + " WHERE AssParametroAttrezzEVeicoli.frequenzaGG IS NOT NULL";
		// A positive idProdotto checks only that product; otherwise every product used in the
		// report's detail rows is checked.
		if(idProdotto > 0)
			query += " AND (Attrezzature.idProdotto = " + idProdotto + " " +
					"OR Veicoli.idProdotto = " + idProdotto + ")";
		else
			query += " AND (Attrezzature.idProdotto IN (SELECT idProdotto FROM RapportiniDettaglio WHERE idRapportino = " + idRapportino + ")" +
					"OR Veicoli.idProdotto IN (SELECT idProdotto FROM RapportiniDettaglio WHERE idRapportino = " + idRapportino + "))";

		//RECUPERO DATA RAPPORTINO
		DatabaseHandler db = new DatabaseHandler(getActivity());
		// The report date is read once and reused for every parameter row below.
		ContentValues tmpRapp = db.getRecord("SELECT DataRapportino FROM Rapportini WHERE idRapportino = "+idRapportino);
		db.close();

		//RECUPERO I PARAMETRI
		db = new DatabaseHandler(getActivity());
		ArrayList<ContentValues> dati = db.eseguiQuery(query,null);
		db.close();
		//ESCLUDO I PARAMETRI NON ANCORA SCADUTI
		for(int i = 0; i<dati.size();i++){
			// A frequency stored as an empty string skips the date test, so the row stays counted
			// as due.
			if(dati.get(i).getAsString("frequenzaGG").length()>0){
				int frequenzaGG = dati.get(i).getAsInteger("frequenzaGG");
				//trasformo il formato dell'ora in calendar
				if(dati.get(i).get("dataUltimoAgg") != null && dati.get(i).getAsLong("dataUltimoAgg") > 0) {
					// A null or non-positive dataUltimoAgg is treated as never updated and keeps
					// the row as due.
					dataUltimoAgg = Utility.numberToDataOraCalendar(dati.get(i).getAsLong("dataUltimoAgg"));
					dataUltimoAgg.add(Calendar.DAY_OF_YEAR, frequenzaGG);
					dataRapp = Utility.numberToDataOraCalendar(tmpRapp.getAsLong("DataRapportino"));
					if(dataUltimoAgg.compareTo(dataRapp)>0) {
						// After removing an element the index steps back so the next row, now at
						// the same position, is not skipped.
						dati.remove(i);
						i--;
					}
				}
			}
		}
		if(dati.size()>0)
			ret = true;

		return ret;
	}
	/**
	 * Returns the custom-field deadline ids (idAssScadenzaParametroCampoAgg) that need attention
	 * for the report's subjects. A session flag selects between two query shapes: one reads the
	 * modification date from AssCampiAggiuntivi, the other from a ScadenziarioSoggetti column
	 * named "DataModifica" plus the field's campoTabella.
	 */
	private ArrayList<String> getIDScadenzeParametriCampiAgg(int idRapp){
		Calendar dataUltimoAgg = null, dataRapp;
		String query ="";
		boolean nuovaGestione =Sessione.getNuovaGestioneCampiAggiuntivi()==1;

		if(nuovaGestione){ // usa nuova tabella AssCampiAggiuntivi
			query = "SELECT idAssScadenzaParametroCampoAgg, ScadenziarioSoggetti.*," +
					" AssCampiAggiuntivi.DataModifica as DataModificaCampoAgg," +
					" Rapportini.DataRapportino " +
				" FROM AssScadenzaParametroCampoAgg" +
				" INNER JOIN Scadenziario ON AssScadenzaParametroCampoAgg.idScadenza = Scadenziario.idScadenza" +
				" INNER JOIN CampiAggiuntivi ON AssScadenzaParametroCampoAgg.idCampoAgg = CampiAggiuntivi.id" +
				" INNER JOIN AssCampiAggiuntivi ON AssCampiAggiuntivi.idCampoAggiuntivo = CampiAggiuntivi.id" +
				" INNER JOIN Parametri ON Parametri.idParametro = CampiAggiuntivi.idParametro" +
				" INNER JOIN ScadenziarioSoggetti ON Scadenziario.idSoggetto = ScadenziarioSoggetti.idSoggetto" +
				" INNER JOIN Attivita ON Scadenziario.idSoggetto = Attivita.idSoggetto" +
				" INNER JOIN RapportiniDettaglio ON RapportiniDettaglio.idAttivita = Attivita.idAttivita" +
				" INNER JOIN Rapportini ON Rapportini.idRapportino = RapportiniDettaglio.idRapportino" +
				" WHERE Parametri.idDitta = " + Sessione.getIdDitta()+ " AND AssCampiAggiuntivi.id = ScadenziarioSoggetti.idSoggetto "+
				" AND RapportiniDettaglio.idRapportino = "+idRapp;

		} else { //usa vecchia tabella ScadenziarioSoggetti
			query = "SELECT idAssScadenzaParametroCampoAgg, ScadenziarioSoggetti.*,CampiAggiuntivi.campoTabella, Rapportini.DataRapportino" +
				" FROM AssScadenzaParametroCampoAgg" +
				" INNER JOIN Scadenziario ON AssScadenzaParametroCampoAgg.idScadenza = Scadenziario.idScadenza" +
				" INNER JOIN CampiAggiuntivi ON AssScadenzaParametroCampoAgg.idCampoAgg = CampiAggiuntivi.id" +
				" INNER JOIN Parametri ON Parametri.idParametro = CampiAggiuntivi.idParametro" +
				" INNER JOIN ScadenziarioSoggetti ON Scadenziario.idSoggetto = ScadenziarioSoggetti.idSoggetto" +
				" INNER JOIN Attivita ON Scadenziario.idSoggetto = Attivita.idSoggetto" +
				" INNER JOIN RapportiniDettaglio ON RapportiniDettaglio.idAttivita = Attivita.idAttivita" +
				" INNER JOIN Rapportini ON Rapportini.idRapportino = RapportiniDettaglio.idRapportino" +
				" WHERE Parametri.idDitta = " + Sessione.getIdDitta() + " AND RapportiniDettaglio.idRapportino= " + idRapp;
		}

		ArrayList<String> ret = new ArrayList< String>();

		DatabaseHandler db = new DatabaseHandler(getActivity());
		ArrayList<ContentValues> dati = db.eseguiQuery(query,null);
		db.close();
		// A row is returned when its field was never modified, or when the day after its
		// modification is strictly before the report date; modified on D and reported on D+1 it is
		// left out, reported on D+2 it is included. A row without a report date is left out once
		// it has a modification date.
		for(int i = 0; i<dati.size();i++){
			 ContentValues rec = dati.get(i);
			 dataRapp = null;
			 if(rec.containsKey("DataRapportino")){
				 dataRapp = Utility.numberToDataOraCalendar(rec.getAsLong("DataRapportino"));
			 }

			dataUltimoAgg = null;
			if(nuovaGestione){
				// Empty, "0" and null all count as never modified.
				String str=rec.getAsString("DataModificaCampoAgg");
				if (str != null && !str.equals("") && !str.equals("0")) {
					dataUltimoAgg = Utility.numberToDataOraCalendar(rec.getAsLong("DataModificaCampoAgg"));
					dataUltimoAgg.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			else {
				// The column name is built at run time from campoTabella, so it must match a
				// column returned by ScadenziarioSoggetti.*.
				String str = rec.getAsString("DataModifica" + rec.getAsString("campoTabella"));
				if (str != null && !str.equals("") && !str.equals("0")) {
					dataUltimoAgg = Utility.numberToDataOraCalendar(rec.getAsLong("DataModifica" + rec.getAsString("campoTabella")));
					dataUltimoAgg.add(Calendar.DAY_OF_YEAR, 1);
				}
			}

			if (dataUltimoAgg == null || (dataRapp != null && dataUltimoAgg.compareTo(dataRapp) < 0))
				ret.add(rec.getAsString("idAssScadenzaParametroCampoAgg"));
		}

		return ret;
	}
	/**
	 * Returns the due vehicle deadline ids for the report's products, or for idPrd when it is
	 * positive. When the report names a vehicle the query is limited to it; when it does not, all
	 * due rows must belong to one vehicle, otherwise an empty list is returned because no single
	 * vehicle can be chosen.
	 */
	ArrayList<String> getIDScadenzeParametriManutenzioneVeicoli(int idRapportino, int idPrd) {
		ArrayList<String> ret = new ArrayList<String>();
		// Defaults to the current time and is replaced by the report date when that can be read.
		Calendar tmpRapp = Calendar.getInstance();
		//RECUPERO DALL'INTERVENTO L'ID VEICOLO E LA DATA RAPPORTINO, L'ID VEICOLO RESTA A 0 SE NON ESISTE
		DatabaseHandler db = new DatabaseHandler(getActivity());
		ContentValues rapp = db.getRecord("SELECT idVeicolo, DataRapportino FROM Rapportini WHERE idRapportino = " + idRapportino);
		db.close();
		int idVeicolo = 0;
		if(rapp != null){
			 try{
				 idVeicolo = rapp.getAsInteger("idVeicolo");
				 try{ tmpRapp = Utility.numberToDataOraCalendar(rapp.getAsLong("DataRapportino"));}catch(Exception ex){}
			 }catch(Exception ex){}
		}

		Calendar dataUltimoAgg;
		String query = "SELECT AssScadenzaAssParametriVeicoloAttrezzatura.idAssScadenzaAssParametriVeicoloAttrezzatura, Veicoli.idVeicolo, AssParametroAttrezzEVeicoli.dataUltimoAgg, AssParametroAttrezzEVeicoli.frequenzaGG" +
				" FROM AssParametroAttrezzEVeicoli INNER JOIN Parametri ON AssParametroAttrezzEVeicoli.idParametro = Parametri.idParametro" +
				" INNER JOIN AssScadenzaAssParametriVeicoloAttrezzatura ON AssParametroAttrezzEVeicoli.idAssParametroAttrezzEVeicoli = AssScadenzaAssParametriVeicoloAttrezzatura.idAssParametroAttrezzEVeicoli" +
				" INNER JOIN Veicoli ON Veicoli.idVeicolo = AssParametroAttrezzEVeicoli.id AND AssParametroAttrezzEVeicoli.tipo = 'V'" +
				" WHERE AssParametroAttrezzEVeicoli.frequenzaGG IS NOT NULL " +
				" AND AssParametroAttrezzEVeicoli.tipo = 'V' AND Parametri.idDitta = " + Sessione.getIdDitta() + "";
		if(idPrd > 0)
			query += " AND Veicoli.idProdotto = " + idPrd;
		else
			query += " AND Veicoli.idProdotto IN (SELECT idProdotto FROM RapportiniDettaglio WHERE idRapportino = " + idRapportino + ")";

		if(idVeicolo>0)
			query += " AND Veicoli.idVeicolo = " + idVeicolo;

		db = new DatabaseHandler(getActivity());
		ArrayList<ContentValues> dati = db.eseguiQuery(query, null);
		db.close();
		for(int i = 0; i<dati.size();i++){
			// Same due rule as checkAggiornamentoParametriManutenzione: a row is dropped when last
			// update plus frequenzaGG days is strictly after the report date.
			if(dati.get(i).getAsString("frequenzaGG").length()>0){
				int frequenzaGG = dati.get(i).getAsInteger("frequenzaGG");
				//trasformo il formato dell'ora in calendar
				if(dati.get(i).get("dataUltimoAgg") != null && dati.get(i).getAsString("dataUltimoAgg").length()>1) {
					// A null dataUltimoAgg, or one of one character or less, counts as never
					// updated, so the item stays due.
					dataUltimoAgg = Utility.numberToDataOraCalendar(dati.get(i).getAsLong("dataUltimoAgg"));
					dataUltimoAgg.add(Calendar.DAY_OF_YEAR, frequenzaGG);
					if(dataUltimoAgg.compareTo(tmpRapp)>0) {
						dati.remove(i);
						i--;
					}
				}
			}
		}

		String veicoloUltim ="";
		// Without a report vehicle the first due row fixes the vehicle that every later row is
		// compared with; for rows of vehicles 4, 4 both ids are returned, for 4, 6 none.
		if(idVeicolo== 0 && dati.size()>0){
			ret.add(dati.get(0).getAsString("idAssScadenzaAssParametriVeicoloAttrezzatura"));
			veicoloUltim = dati.get(0).getAsString("idVeicolo");
		}

		//SENZA VEICOLO NEL RAPPORTINO LE SCADENZE DEVONO RIGUARDARE UN SOLO VEICOLO
		for(int j = ret.size();j<dati.size(); j++){
			// The loop starts after the row already added, so the first row is not compared with
			// itself.
			if(idVeicolo == 0){
				if(!veicoloUltim.equals(dati.get(j).getAsString("idVeicolo")))
					return new ArrayList<>();
			}
			ret.add(dati.get(j).getAsString("idAssScadenzaAssParametriVeicoloAttrezzatura"));
		}

		return ret;
	}
	/**
	 * Returns the due equipment deadline ids for the report's products, or for idProdotto when
	 * positive. Unlike the vehicle version it adds ids inside the filtering loop and has no
	 * single-item restriction.
	 */
	ArrayList<String> getIDScadenzeParametriManutenzioneAttrezzature(int idRapportino, int idProdotto) {
		// Defaults to now and is replaced by the report date when it can be read.
		Calendar tmpRapp = Calendar.getInstance();
		//RECUPERO DATA RAPPORTINO
		DatabaseHandler db = new DatabaseHandler(getActivity());
		ContentValues rec = db.getRecord("SELECT DataRapportino FROM Rapportini WHERE idRapportino = " + idRapportino);
		db.close();
		if(rec != null){
			 try{ tmpRapp = Utility.numberToDataOraCalendar(rec.getAsLong("DataRapportino"));}catch(Exception ex){}
		}

		Calendar dataUltimoAgg;
		ArrayList<String> ret = new ArrayList<String>();
		String query = "SELECT AssScadenzaAssParametriVeicoloAttrezzatura.idAssScadenzaAssParametriVeicoloAttrezzatura, AssParametroAttrezzEVeicoli.frequenzaGG, AssParametroAttrezzEVeicoli.dataUltimoAgg" +
				" FROM AssParametroAttrezzEVeicoli INNER JOIN Parametri ON AssParametroAttrezzEVeicoli.idParametro = Parametri.idParametro" +
				" INNER JOIN AssScadenzaAssParametriVeicoloAttrezzatura ON AssParametroAttrezzEVeicoli.idAssParametroAttrezzEVeicoli = AssScadenzaAssParametriVeicoloAttrezzatura.idAssParametroAttrezzEVeicoli" +
				" INNER JOIN Attrezzature ON Attrezzature.idAttrezzatura = AssParametroAttrezzEVeicoli.id AND AssParametroAttrezzEVeicoli.tipo = 'A'" +
				" WHERE AssParametroAttrezzEVeicoli.frequenzaGG IS NOT NULL " +
				" AND AssParametroAttrezzEVeicoli.tipo = 'A' AND Parametri.idDitta = " + Sessione.getIdDitta();

		if(idProdotto > 0)
			query += " AND Attrezzature.idProdotto = " + idProdotto;
		else
			query += " AND Attrezzature.idProdotto IN (SELECT idProdotto FROM RapportiniDettaglio WHERE idRapportino = " + idRapportino + ")";

		db = new DatabaseHandler(getActivity());
		ArrayList<ContentValues> dati = db.eseguiQuery(query, null);
		db.close();
		// A row with no usable last-update date is added as due; a row with a date is added only
		// when last update plus frequenzaGG days is not after the report date; a row with an empty
		// frequency is neither tested nor added.
		for(int i = 0; i<dati.size();i++){
			if(dati.get(i).getAsString("frequenzaGG").length()>0){
				int frequenzaGG = dati.get(i).getAsInteger("frequenzaGG");
				//trasformo il formato dell'ora in calendar
				if(dati.get(i).get("dataUltimoAgg") != null && dati.get(i).getAsString("dataUltimoAgg").length()>1) {
					dataUltimoAgg = Utility.numberToDataOraCalendar(dati.get(i).getAsLong("dataUltimoAgg"));
					dataUltimoAgg.add(Calendar.DAY_OF_YEAR, frequenzaGG);
					if(dataUltimoAgg.compareTo(tmpRapp)>0) {
						dati.remove(i);
						i--;
					}else
					ret.add(dati.get(i).getAsString("idAssScadenzaAssParametriVeicoloAttrezzatura"));
				}else
					ret.add(dati.get(i).getAsString("idAssScadenzaAssParametriVeicoloAttrezzatura"));
			}
		}
		return ret;
	}

	/**
	 * For an in-progress report whose first entry and exit are both empty, rebuilds up to three
	 * entry/exit intervals from the report's start/stops and saves every non-empty field to the
	 * Rapportini row. Start/stops are taken in start order and merged while the gap between a
	 * rounded stop and the next rounded start is at most costantePausa minutes.
	 */
	private void calcolaIngUsc(View view)
	{
		Calendar c ;
		if(idRapportino<0 && oraIngresso1.getText().toString().equals("") && oraUscita1.getText().toString().equals(""))
		{
			// orariSS is shared with trovaOrariSS, so it is emptied before this load.
			if(orariSS != null)
				orariSS.clear();

			DatabaseHandler myDatabaseHandler = new DatabaseHandler(getContext());

			//LA PAUSA TRA DUE INTERVALLI NON PUO' ESSERE INFERIORE ALL'ARROTONDAMENTO
			ArrayList<ContentValues> parametriOrario = myDatabaseHandler.eseguiQuery("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = ?", new String[]{String.valueOf(Sessione.getIdDitta())});
			ContentValues rapp = parametriOrario.size() > 0 ? parametriOrario.get(0) : null;
			if(rapp  !=null && rapp.get("arrotondaOrarioAttivita") != null && rapp.getAsInteger("arrotondaOrarioAttivita") != 0) {
				// The pause constant is raised to the rounding step when larger; for example a
				// 30-minute step makes gaps of 30 minutes or less merge.
				int arrotondaPausa = rapp.getAsInteger("arrotondaOrarioAttivita");
				if(arrotondaPausa> costantePausa)
					costantePausa = arrotondaPausa;
			}

			String idsRappDettaglio = "";
			if(arrayListDettagliRapportini.size()>0)
				for(int j = 0; j< arrayListDettagliRapportini.size(); j ++)
				{
					idsRappDettaglio += arrayListDettagliRapportini.get(j).getAsString("idRapportinoDettaglio")+",";
				}

			if(idsRappDettaglio != null && idsRappDettaglio.length() > 0)
				idsRappDettaglio = idsRappDettaglio.substring(0, idsRappDettaglio.length()-1);

			// Travel start/stops are excluded and rows are ordered by the absolute start value.
			String query = "select * from StartStop where idRapportino = "+idRapportino+" and (idStartStop not in (select idStartStop from StartStopViaggi)) " +
					"and idRapportino <> 0 order by ABS(oraStart) asc";
			orariSS.addAll(myDatabaseHandler.eseguiQuery(query,null));

			if(orariSS.size()>0) {

				//INTERVALLO CORRENTE (0, 1, 2) E FLAG DI START STOP ACCORPATO AL PRECEDENTE
				int intervallo = 0;
				// True when the current start/stop continues the interval begun by an earlier one,
				// so its start must not overwrite the interval's entry.
				boolean accorpato = false;

				// With step 15 and pause 20: 8:00–10:00, 10:10–12:00 and 13:00–17:00 give entry 1
				// "8.00"; 10:10 rounds down to 10:00 so the gap is 0 and merges; 12:00 to 13:00 is
				// 60 minutes, so exit 1 is "12.00" and interval 2 runs "13.00" to "17.00". Only
				// three intervals are handled; start/stops after the third write no fields.
				for (int i = 0; i < orariSS.size(); i++) {

					//SETTO INGRESSO PRIMO INTERVALLO
					if (intervallo == 0 && !accorpato) {
						c = Calendar.getInstance();
						if(orariSS.get(i).get("oraStartMan") == null || orariSS.get(i).getAsString("oraStartMan").equals(""))
							c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStart"));
						else
							c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStartMan"));
						int ora = c.get(Calendar.HOUR_OF_DAY);
						int min = c.get(Calendar.MINUTE);
						// Entry minutes are rounded down to the step, in "H.MM" form.
						oraIngresso1.setText(ora + "." + arrotondaMinuti(arrotonda, min, true));
					}
					//SETTO INGRESSO SECONDO INTERVALLO
					if (intervallo == 1 && !accorpato) {
						// Starting a second or third interval also makes its row visible.
						view.findViewById(R.id.linearIngressoUscita2).setVisibility(View.VISIBLE);
						c = Calendar.getInstance();
						if(orariSS.get(i).get("oraStartMan") == null || orariSS.get(i).getAsString("oraStartMan").equals(""))
							c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStart"));
						else
							c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStartMan"));
						int ora = c.get(Calendar.HOUR_OF_DAY);
						int min = c.get(Calendar.MINUTE);
						oraIngresso2.setText(ora + "." + arrotondaMinuti(arrotonda, min, true));
					}
					//SETTO INGRESSO TERZO INTERVALLO
					if (intervallo == 2 && !accorpato) {
						view.findViewById(R.id.linearIngressoUscita3).setVisibility(View.VISIBLE);
						c = Calendar.getInstance();
						if(orariSS.get(i).get("oraStartMan") == null || orariSS.get(i).getAsString("oraStartMan").equals(""))
							c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStart"));
						else
							c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStartMan"));
						int ora = c.get(Calendar.HOUR_OF_DAY);
						int min = c.get(Calendar.MINUTE);
						oraIngresso3.setText(ora + "." + arrotondaMinuti(arrotonda, min, true));
					}
					//USCITA DELLO START STOP CORRENTE
					if(orariSS.get(i).get("oraStopMan") == null || orariSS.get(i).getAsString("oraStopMan").equals(""))
						c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStop"));
					else
						c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStopMan"));

					//ARROTONDO MINUTI
					c.set(Calendar.MINUTE, Integer.parseInt(arrotondaMinuti(arrotonda, c.get(Calendar.MINUTE), false)));
					// The stop has already been rounded up; the next start is rounded down before
					// the gap is measured.
					if (i + 1 < orariSS.size()) {
						Calendar c_succ = Utility.numberToDataOraCalendar(orariSS.get(i + 1).get("oraStartMan") == null || orariSS.get(i + 1).getAsString("oraStartMan").equals("") ? orariSS.get(i + 1).getAsLong("oraStart") : orariSS.get(i + 1).getAsLong("oraStartMan"));
						c_succ.set(Calendar.MINUTE, Integer.parseInt(arrotondaMinuti(arrotonda, c_succ.get(Calendar.MINUTE), true)));

						// Gap in whole minutes between the rounded stop and the rounded next
						// start.
						int delta = (int) (((c_succ.getTimeInMillis() - c.getTimeInMillis()) / 1000) / 60);

						//SE LA PAUSA SUPERA LA COSTANTE CHIUDO L'INTERVALLO CORRENTE
						if (delta > costantePausa) {
							//SETTO USCITA PRIMO INTERVALLO
							if (intervallo == 0) {
								int ora = c.get(Calendar.HOUR_OF_DAY);
								int min = c.get(Calendar.MINUTE);
								// Kept for the case where rounding up gives 60; here the calendar
								// was already rounded above, so its minute is a multiple of the
								// step.
								if(arrotondaMinuti(arrotonda,min,false).equals("60")){
									ora = ora +1;
									oraUscita1.setText(ora + ".00");
								}else
								 oraUscita1.setText(ora + "." + arrotondaMinuti(arrotonda, min, false));
							}
							//SETTO USCITA SECONDO INTERVALLO
							if (intervallo == 1) {
								int ora = c.get(Calendar.HOUR_OF_DAY);
								int min = c.get(Calendar.MINUTE);
								if(arrotondaMinuti(arrotonda,min,false).equals("60")){
									ora = ora +1;
									oraUscita2.setText(ora + ".00");
								}else
								 oraUscita2.setText(ora + "." + arrotondaMinuti(arrotonda, min, false));
							}
							//SETTO USCITA TERZO INTERVALLO
							if (intervallo == 2) {
								int ora = c.get(Calendar.HOUR_OF_DAY);
								int min = c.get(Calendar.MINUTE);
								if(arrotondaMinuti(arrotonda,min,false).equals("60")){
									ora = ora +1;
									oraUscita3.setText(ora + ".00");
								}else
								 oraUscita3.setText(ora + "." + arrotondaMinuti(arrotonda, min, false));
							}
							// A closed interval moves the counter on and the next start/stop opens
							// a new one.
							intervallo++;
							accorpato = false;
						} else {
							//LO START STOP SUCCESSIVO PROSEGUE L'INTERVALLO CORRENTE
							accorpato = true;
						}
					} else if (i == orariSS.size() - 1) {
						// The last start/stop's stop is read again unrounded, so the rounding
						// below is applied to raw minutes.
						c = Calendar.getInstance();
						if(orariSS.get(i).get("oraStopMan") == null || orariSS.get(i).getAsString("oraStopMan").equals(""))
							c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStop"));
						else
							c = Utility.numberToDataOraCalendar(orariSS.get(i).getAsLong("oraStopMan"));
						//SETTO USCITA DELL'ULTIMO INTERVALLO
						int ora = c.get(Calendar.HOUR_OF_DAY);
						int min = c.get(Calendar.MINUTE);
						// Rounding up can reach 60, which is written as the next hour; for example
						// 16:50 with a 15-minute step becomes "17.00".
						if (intervallo == 0) {
							if(arrotondaMinuti(arrotonda,min,false).equals("60")){
								ora = ora + 1;
								oraUscita1.setText(ora + ".00");
							}
							else
								oraUscita1.setText(ora + "." + arrotondaMinuti(arrotonda, min, false));
						}
						if (intervallo == 1) {
							if(arrotondaMinuti(arrotonda,min,false).equals("60")){
								ora = ora + 1;
								oraUscita2.setText(ora + ".00");
							}else
								oraUscita2.setText(ora + "." + arrotondaMinuti(arrotonda, min, false));
						}
						if (intervallo == 2) {
							if(arrotondaMinuti(arrotonda,min,false).equals("60")){
								ora = ora + 1;
								oraUscita3.setText(ora + ".00");
							}else
								oraUscita3.setText(ora + "." + arrotondaMinuti(arrotonda, min, false));
						}
						// Moves past the last interval so no later step reuses it.
						intervallo++;
					}
				}
			}

			// Each non-empty field is written with its own update; empty fields leave the stored
			// value as it is.
			if(!oraIngresso1.getText().toString().equals(""))
			{
				ContentValues campi = new ContentValues();
				campi.put("oraIngresso1", oraIngresso1.getText().toString());
				ContentValues where = new ContentValues();
				where.put("idRapportino", idRapportino);

				myDatabaseHandler.update(new Rapportini(), campi, where);
			}

			if(!oraIngresso2.getText().toString().equals(""))
			{
				ContentValues campi = new ContentValues();
				campi.put("oraIngresso2", oraIngresso2.getText().toString());
				ContentValues where = new ContentValues();
				where.put("idRapportino", idRapportino);

				myDatabaseHandler.update(new Rapportini(), campi, where);
			}

			if(!oraIngresso3.getText().toString().equals(""))
			{
				ContentValues campi = new ContentValues();
				campi.put("oraIngresso3", oraIngresso3.getText().toString());
				ContentValues where = new ContentValues();
				where.put("idRapportino", idRapportino);

				myDatabaseHandler.update(new Rapportini(), campi, where);
			}

			if(!oraUscita1.getText().toString().equals(""))
			{
				ContentValues campi = new ContentValues();
				campi.put("oraUscita1", oraUscita1.getText().toString());
				ContentValues where = new ContentValues();
				where.put("idRapportino", idRapportino);

				myDatabaseHandler.update(new Rapportini(), campi, where);
			}
			if(!oraUscita2.getText().toString().equals(""))
			{
				ContentValues campi = new ContentValues();
				campi.put("oraUscita2", oraUscita2.getText().toString());
				ContentValues where = new ContentValues();
				where.put("idRapportino", idRapportino);

				myDatabaseHandler.update(new Rapportini(), campi, where);
			}
			if(!oraUscita3.getText().toString().equals(""))
			{
				ContentValues campi = new ContentValues();
				campi.put("oraUscita3", oraUscita3.getText().toString());
				ContentValues where = new ContentValues();
				where.put("idRapportino", idRapportino);

				myDatabaseHandler.update(new Rapportini(), campi, where);
			}
			// The handler is closed only at the end of this branch; the else path never opens one.
			myDatabaseHandler.close();
		}
	}

	/**
	 * Rounds minutes to a multiple of intervallo: down when flagOrDec is true, up otherwise,
	 * returning "00" for zero. Examples with step 15: 38 down gives "30", 7 down gives "00", 52 up
	 * gives "60". intervallo must be positive, since it is used with the % operator; the callers
	 * pass arrotonda, which is never set to 0.
	 */
	private String arrotondaMinuti(int intervallo, int minuti, boolean flagOrDec){
		String min = minuti+"";
		// Minutes below the step round down straight to "00".
		if(flagOrDec){
			if(minuti < intervallo){
				min = "00";
				return min;
			}
			if(minuti%intervallo !=0) {
				while (minuti % intervallo != 00) {
					minuti--;
				}
			}
			min = minuti == 0 ? "00": minuti+"";
		}else{
			// Rounding up can produce "60", which callers either roll into the next hour or write
			// as "H.00".
			if(minuti%intervallo !=0) {
				while (minuti % intervallo != 0) {
					minuti++;
				}
			}
			min = minuti == 0 ? "00": minuti+"";
		}
		return min;
	}

	/**
	 * Each time the fragment returns to view, rows and signatures are reloaded and the editable
	 * state is set again. popolaListView must run before calcolaIngUsc because it writes the
	 * stored times into the fields and fills the printed-row list that calcolaIngUsc reads.
	 */
	@Override
	public void onResume(){
		super.onResume();
		//OGNI VOLTA RESETTO LA VARIABILE DI CACHE
		esisteFirmaCache = "";
		//VERIFICO SE è UN'ATTIVITA DI MANUTENZIONE
		try(DatabaseHandler myDatabaseHandler = new DatabaseHandler(getContext())){
			// Maintenance labels are applied again here because the flag is read again on every
			// resume.
			isManutenzione = Utility.isManutenzione(myDatabaseHandler);
			if(isManutenzione){
				textView_pressoCliente.setText(getString(R.string.presso_altra_sede));
				textViewFirmaCliente.setText(getString(R.string.firma_destinatario));
				txtIntestazionePrezzo.setText("");
				txtIntestazioneTotale.setText("");
				textViewTotaleRapportino.setText("");
			}
		}

		popolaListView(); // CARICO RIGHE
		refreshFirma(); //AGGIORNO FIRMA

		// Saved reports lock the check box and all six time fields; in-progress reports unlock
		// them and reload start/stop hours.
		if(idRapportino>0)
		{
			v.findViewById(R.id.buttonFirma).setVisibility(View.GONE);
			checkBoxPressoCliente.setEnabled(false);
			oraIngresso1.setClickable(false);
			oraIngresso2.setClickable(false);
			oraIngresso3.setClickable(false);

			oraIngresso1.setEnabled(false);
			oraIngresso2.setEnabled(false);
			oraIngresso3.setEnabled(false);

			oraUscita1.setClickable(false);
			oraUscita2.setClickable(false);
			oraUscita3.setClickable(false);

			oraUscita1.setEnabled(false);
			oraUscita2.setEnabled(false);
			oraUscita3.setEnabled(false);
		}
		else
		{
			checkBoxPressoCliente.setEnabled(true);
			oraIngresso1.setClickable(true);
			oraIngresso2.setClickable(true);
			oraIngresso3.setClickable(true);

			oraIngresso1.setEnabled(true);
			oraIngresso2.setEnabled(true);
			oraIngresso3.setEnabled(true);

			oraUscita1.setClickable(true);
			oraUscita2.setClickable(true);
			oraUscita3.setClickable(true);

			oraUscita1.setEnabled(true);
			oraUscita2.setEnabled(true);
			oraUscita3.setEnabled(true);
			_caricamentoOreStartStop();
		}

		// An existing signature locks the fields again, even for an in-progress report.
		if(Utility.esisteFirma(idRapportino, getActivity()))
		{
			checkBoxPressoCliente.setEnabled(false);
			oraIngresso1.setClickable(false);
			oraIngresso2.setClickable(false);
			oraIngresso3.setClickable(false);

			oraIngresso1.setEnabled(false);
			oraIngresso2.setEnabled(false);
			oraIngresso3.setEnabled(false);

			oraUscita1.setClickable(false);
			oraUscita2.setClickable(false);
			oraUscita3.setClickable(false);

			oraUscita1.setEnabled(false);
			oraUscita2.setEnabled(false);
			oraUscita3.setEnabled(false);
		}

		// Runs after the stored times have been loaded, so it only fills intervals when the first
		// entry and exit came back empty.
		calcolaIngUsc(v);
		DatabaseHandler handler = null;
		try{
			handler = new DatabaseHandler(getContext());
			// Test-report warning and rules check share one handler, closed in the finally.
			controllaPresenzaAttivitaTestReport(idRapportino,handler);
			VerificaPresenzaRegole(idAttivita,handler);
		}catch (Exception ex){
		}finally {
			if(handler !=null){
				handler.close();
			}
		}
	}

	/**
	 * Reloads every start/stop of the report into orariSS, with no travel or id filter, and
	 * rebuilds one inflated row per record inside linearContenitore; old rows are removed first so
	 * rows are not duplicated.
	 */
	private void trovaOrariSS()
	{
		//SE CI SONO RIGHE SS CARICATE ALLORA DEVO RIMUOVERLE PRIMA DI RIPOPOLARLE
		if(linearContenitore.getChildCount()>0)
			linearContenitore.removeAllViews();

		//RECUPERO GLI START STOP DEL RAPPORTINO
		if(orariSS.size()>0)
			orariSS.clear();

		DatabaseHandler myDatabaseHandler = new DatabaseHandler(getContext());
		String query = "select * from StartStop where idRapportino = "+idRapportino;
		orariSS.addAll(myDatabaseHandler.eseguiQuery(query,null));
		myDatabaseHandler.close();
		
		costruisciRigheSS();
	}
	
	//AGGIUNGE UNA RIGA PER OGNI START STOP
	private void costruisciRigheSS()
	{
		// The inflated rows receive no data here; each one is only added to the container.
		for(int i = 0; i<orariSS.size(); i++)
		{
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View vi = inflater.inflate(R.layout.singola_riga_fragment_ss, null);
			linearContenitore.addView(vi);
		}
	}
	/**
	 * Rebuilds both list groups and all totals from the database. Group 0 holds the printed rows
	 * (noRigaInStampa 0 or null); group 1, the internal rows, is added only outside signing mode,
	 * outside maintenance and when internal rows are not hidden. It then counts hours, merges
	 * labour rows under their master activity, refreshes the header fields, recomputes the price
	 * total and installs a new adapter.
	 */
	private void popolaListView()
	{
		// The same containers given to the previous adapter are emptied and refilled, so no stale
		// row stays visible.
		sezioni.clear();
		dettagliRapportini.clear();
		if(arrayListDettagliRapportini==null)
		{
			arrayListDettagliRapportini = new ArrayList<ContentValues>();
		}
		arrayListDettagliRapportini.clear();

		// This handler is stored in a field and stays open until the end of this method.
		myDatabaseHandler = new DatabaseHandler(getActivity());

		//INSERISCO RIGA RAPPORTINO VISIBILE
		ContentValues cv_sezione = new ContentValues();
		cv_sezione.put("TITOLO_SEZIONE", getString(R.string.righe_visibili));
		sezioni.add(cv_sezione);
		//VERIFICO SEZIONE OPZIONALE LISTA MATERIALE
		int sezLimat =0;
		// The optional "LIMAT" flag goes into the query as a constant column so the adapter can
		// read it on every row.
		if(Utility.verificaSezioneOpzionaleAttiva("LIMAT", getActivity()))
			sezLimat =1;
		//GETS DETAILS OF REPORT
		boolean isReadOnly = !isRapportinoModificabile(false);
		// The read-only state is embedded as a quoted 'true' or 'false' string in the column
		// rapportinoFirmato.
		String query = "select RapportiniDettaglio.*, OrdiniPreventivi.OrdinePreventivo, OrdiniPreventiviDettaglio.Titolo as titoloCommessa," +
				"Attivita.codTicket, Attivita.Descrizione, Attivita.idAttivitaMaster, TipologiaSpese.TipologiaSpesa, TipologiaSpese.Lavoro, TipologiaSpese.Materiale, " +
				"TipologiaSpese.Spesa,TipologiaSpese.Servizi,TipologiaSpese.Descrittivo, UnitaMisura.CodiceUDM, Prodotti.CodiceProdotto, " +
				"Rapportini.DataRapportino, Rapportini.EsitoIntervento, Rapportini.PressoCliente," +
				"Rapportini.oraIngresso1,Rapportini.oraUscita1,Rapportini.oraIngresso2,Rapportini.oraUscita2,Rapportini.oraIngresso3,Rapportini.oraUscita3, Rapportini.idDeposito, ScadenziarioSoggetti.idTestuale,ScadenziarioSoggetti.nome as nomeSoggetto,ScadenziarioSoggetti.idSoggetto, OrdiniPreventiviDettaglio.listaMaterialeGestitaDaDettaglioOrdine, "+
				sezLimat+" as mostraSezioneListaMateriale, coalesce(ProdottiDettaglioOrdine.idTipologia, 1) as idTipologiaProdottoDettaglioOrdine, "+
				"COALESCE(Depositi.mobile, 0) as depMobile, TipologiaSpese.rimborsoKm, '" + isReadOnly + "' as rapportinoFirmato from RapportiniDettaglio left join OrdiniPreventivi " +
				"on RapportiniDettaglio.idOrdinePreventivo=OrdiniPreventivi.idOrdinePreventivo left join OrdiniPreventiviDettaglio " +
				"on RapportiniDettaglio.idOrdinePreventivoDettaglio=OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio left join Attivita " +
				"on RapportiniDettaglio.idAttivita=Attivita.idAttivita left join TipologiaSpese on RapportiniDettaglio.idTipologiaSpese=TipologiaSpese.idTipologiaSpesa " +
				"left join UnitaMisura on RapportiniDettaglio.idUDM=UnitaMisura.idUDM " +
				"left join Prodotti on RapportiniDettaglio.idProdotto=Prodotti.idProdotto " +
				"left join Rapportini on RapportiniDettaglio.idRapportino=Rapportini.idRapportino " +
				"left join ScadenziarioSoggetti on Attivita.idSoggetto=ScadenziarioSoggetti.idSoggetto  " +
				"left join Prodotti ProdottiDettaglioOrdine on OrdiniPreventiviDettaglio.idProdotto = ProdottiDettaglioOrdine.idProdotto " +
				" LEFT JOIN Depositi ON Rapportini.idDeposito = Depositi.idDeposito" +
				" where RapportiniDettaglio.idRapportino="+idRapportino+" and (RapportiniDettaglio.noRigaInStampa=0 or  RapportiniDettaglio.noRigaInStampa is null) order by TipologiaSpese.Materiale,RapportiniDettaglio.idTipologiaSpese,ABS(RapportiniDettaglio.idRapportinoDettaglio)";
		ArrayList<ContentValues> dati = myDatabaseHandler.eseguiQuery(query, null);
		// Key "0" matches group position 0 used by the click listeners.
		dettagliRapportini.put("0", dati);
		// Only printed rows are copied here, so the price total excludes internal rows.
		arrayListDettagliRapportini.addAll(dati);
		
		//INSERISCO RIGHE DI USO INTERNO SE NON IN MODALITA FIRMA 
		if(!isModalitaFirma() && !isManutenzione && !nascondiRigheInterne)
		{
			//INSERISCO RIGA RAPPORTINO NASCOSTO
			cv_sezione = new ContentValues();
			// The second header is added only together with its rows under key "1", keeping
			// headers and map keys aligned.
			cv_sezione.put("TITOLO_SEZIONE", getString(R.string.righe_nascoste));
			sezioni.add(cv_sezione);
			query = "select RapportiniDettaglio.*, OrdiniPreventivi.OrdinePreventivo, OrdiniPreventiviDettaglio.Titolo as titoloCommessa,Attivita.codTicket, Attivita.Descrizione, Attivita.idAttivitaMaster, TipologiaSpese.TipologiaSpesa, TipologiaSpese.Lavoro, TipologiaSpese.Materiale, TipologiaSpese.Spesa,TipologiaSpese.Servizi,TipologiaSpese.Descrittivo, UnitaMisura.CodiceUDM, Prodotti.CodiceProdotto, " +
					"Rapportini.DataRapportino,coalesce(Rapportini.tempAndataRitorno,0) as tempAndataRitorno, Rapportini.EsitoIntervento, Rapportini.PressoCliente," +
					"Rapportini.oraIngresso1,Rapportini.oraUscita1,Rapportini.oraIngresso2,Rapportini.oraUscita2,Rapportini.oraIngresso3,Rapportini.oraUscita3,ScadenziarioSoggetti.idTestuale,ScadenziarioSoggetti.nome as nomeSoggetto,ScadenziarioSoggetti.idSoggetto, "+sezLimat+" as mostraSezioneListaMateriale, coalesce(ProdottiDettaglioOrdine.idTipologia, 1) as idTipologiaProdottoDettaglioOrdine from RapportiniDettaglio left join OrdiniPreventivi " +
					"on RapportiniDettaglio.idOrdinePreventivo=OrdiniPreventivi.idOrdinePreventivo left join OrdiniPreventiviDettaglio " +
					"on RapportiniDettaglio.idOrdinePreventivoDettaglio=OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio left join Attivita " +
					"on RapportiniDettaglio.idAttivita=Attivita.idAttivita left join TipologiaSpese on RapportiniDettaglio.idTipologiaSpese=TipologiaSpese.idTipologiaSpesa " +
					"left join UnitaMisura on RapportiniDettaglio.idUDM=UnitaMisura.idUDM " +
					"left join Prodotti on RapportiniDettaglio.idProdotto=Prodotti.idProdotto " +
					"left join Rapportini on RapportiniDettaglio.idRapportino=Rapportini.idRapportino " +
					"left join ScadenziarioSoggetti on Attivita.idSoggetto=ScadenziarioSoggetti.idSoggetto  " +
					"left join Prodotti ProdottiDettaglioOrdine on OrdiniPreventiviDettaglio.idProdotto = ProdottiDettaglioOrdine.idProdotto " +
					"where RapportiniDettaglio.idRapportino=" + idRapportino + " and RapportiniDettaglio.noRigaInStampa=1 order by TipologiaSpese.Materiale,RapportiniDettaglio.idTipologiaSpese,ABS(RapportiniDettaglio.idRapportinoDettaglio)";
			dati = myDatabaseHandler.eseguiQuery(query, null);
			dettagliRapportini.put("1", dati);
		}

		// Caches per order id whether travel hours count as labour, so each order is looked up
		// once per rebuild.
		HashMap<Integer, Boolean> haOreViaggioManodopera = null;
		// Sums hours over both groups, so internal rows add to the shown total hours when that
		// group is present.
		double totaleOre = 0;
		// conta le ore lavorate e raggruppa le ore lavoro per attivita master
		for (String s : dettagliRapportini.keySet()) {
			// Groups that are null or empty are skipped, which also covers the missing key "1".
			if (dettagliRapportini.get(s) != null && dettagliRapportini.get(s).size() > 0) {
				ArrayList<ContentValues> dettagli = dettagliRapportini.get(s);
				ArrayList<ContentValues> righeDaEliminare = null; //RIGHE ACCORPATE AD ALTRE
				ArrayList<Integer> gruppi = null;
				for (ContentValues dato : dettagli) {

					//FASE CONTA TOTALE ORE LAVORATE
					if(dato.getAsString("CodiceUDM")!=null && (dato.getAsString("CodiceUDM").equalsIgnoreCase("ore") || dato.getAsString("CodiceUDM").equalsIgnoreCase("h"))) {
						double ore = 0;
						// Labour service rows always add their quantity; travel (rimborsoKm)
						// service rows add it only when the order's setting says travel counts as
						// labour.
						if (dato.get("Servizi") != null && dato.getAsBoolean("Servizi") && dato.get("Lavoro") != null && dato.getAsBoolean("Lavoro"))
							ore = dato.get("Quantita") != null ? Double.parseDouble(dato.getAsString("Quantita")) : 0;
						else if (dato.get("Servizi") != null && dato.getAsBoolean("Servizi") && dato.get("rimborsoKm") != null && dato.getAsBoolean("rimborsoKm")) {
							boolean viaggioComeManodoperaOrdine = false;
							// A row without an order uses id 0, which is never looked up or
							// cached, so its travel hours are not counted.
							int idOrdp = dato.get("idOrdinePreventivo") != null ? dato.getAsInteger("idOrdinePreventivo") : 0;
							if (haOreViaggioManodopera == null)
								haOreViaggioManodopera = new HashMap<>();
							if (haOreViaggioManodopera.containsKey(idOrdp))
								viaggioComeManodoperaOrdine = haOreViaggioManodopera.get(idOrdp);
							else if (idOrdp != 0) {
								String dataRapp = (dato.get("DataRapportino") != null ? dato.getAsString("DataRapportino") : null);

								if (dataRapp != null) {
									// A rule in force for that order on the report date decides
									// through comprendiViaggio; without one the order's own
									// contaOreViaggioComeManodoperaOrd flag decides.
									int regola = Utility.getIdRegoleOrarieServiziTestate(idOrdp, dataRapp, myDatabaseHandler);

									if (regola == 0) {
										ContentValues cvOrdine = myDatabaseHandler.getRecord("select contaOreViaggioComeManodoperaOrd from OrdiniPreventivi where idOrdinePreventivo = " + idOrdp);
										if (cvOrdine != null && cvOrdine.get("contaOreViaggioComeManodoperaOrd") != null)
											viaggioComeManodoperaOrdine = cvOrdine.getAsBoolean("contaOreViaggioComeManodoperaOrd");
									} else {
										ContentValues cvRegola = myDatabaseHandler.getRecord("select comprendiViaggio from RegoleOrarieServiziTestate where idRegolaTestata = " + regola);

										if (cvRegola != null && cvRegola.get("comprendiViaggio") != null)
											viaggioComeManodoperaOrdine = cvRegola.getAsBoolean("comprendiViaggio");
									}
								}
								// The result is cached even when the report date is missing, in
								// which case false is stored.
								haOreViaggioManodopera.put(idOrdp, viaggioComeManodoperaOrdine);
							}

							if (viaggioComeManodoperaOrdine && dato.get("Quantita") != null && dato.getAsDouble("Quantita") != 0)
								ore = Double.parseDouble(dato.getAsString("Quantita"));
						}

						totaleOre += ore;
					}
					//FINE CALCOLO TOTALE ORE LAVORATE

					if (dato.get("idAttivitaMaster") != null && dato.get("Servizi") != null && dato.get("Lavoro") != null && dato.getAsInteger("Servizi") == 1 && dato.getAsInteger("Lavoro") == 1) {
						// Set when this row's quantity has been merged into another row.
						boolean trovato = false;
						if (gruppi == null)
							gruppi = new ArrayList<Integer>();
						// The first time a master is met, the report rows whose activity has this
						// master are counted; with one or none the row is left alone, and the
						// master is not remembered, so the count is repeated for each such row.
						if(!gruppi.contains(dato.getAsInteger("idAttivitaMaster"))){
							ContentValues cv_temp = myDatabaseHandler.getRecord("select count(*) as nDett from RapportiniDettaglio where idRapportino = "+idRapportino+" and idAttivita in (select idAttivita from Attivita where idAttivitaMaster = "+dato.getAsInteger("idAttivitaMaster")+")");
							if(cv_temp == null || cv_temp.getAsInteger("nDett") <= 1){
								continue;
							}
							gruppi.add(dato.getAsInteger("idAttivitaMaster"));
						}
						// Looks for a row of the master activity itself with the same product; a
						// match absorbs this row's quantity and the row is queued for removal.
						for (ContentValues dettaglio : dettagli) {
							if (dettaglio.get("idAttivita") != null && dettaglio.getAsInteger("idAttivita").equals(dato.getAsInteger("idAttivitaMaster"))) {
								if (dettaglio.get("idProdotto") != null && dettaglio.getAsInteger("idProdotto").equals(dato.getAsInteger("idProdotto"))) {
									//RIGA DELL'ATTIVITA MASTER CON LO STESSO PRODOTTO: LA QUANTITA VIENE ACCORPATA
									if(!dettaglio.getAsInteger("idRapportinoDettaglio").equals(dato.getAsInteger("idRapportinoDettaglio"))){
										// For example a master row of 2 hours and a child row of
										// 1.5 hours for the same product leave the master row with
										// 3.5 and drop the child.
										dettaglio.put("Quantita", (dettaglio.get("Quantita") != null ? dettaglio.getAsDouble("Quantita") : 0) + (dato.get("Quantita") != null ? dato.getAsDouble("Quantita") : 0));
										if (righeDaEliminare == null)
											righeDaEliminare = new ArrayList<ContentValues>();
										righeDaEliminare.add(dato);
										trovato = true;
									}
								}
							}

							if (trovato)
								break;
						}

						// With no master row to merge into, this row is relabelled as the master:
						// its activity, ticket, description and subject become the master's, its
						// detail text is cleared and rigaAttMaster marks it for the split screen.
						// A later child of the same master and product then merges into it, so
						// children of 1h and 2h end as one 3h row.
						if (!trovato) {
							ContentValues cv_temp = myDatabaseHandler.getRecord("select Attivita.codTicket, Attivita.Descrizione, ScadenziarioSoggetti.idTestuale, ScadenziarioSoggetti.nome, ScadenziarioSoggetti.idSoggetto from Attivita left join ScadenziarioSoggetti on Attivita.idSoggetto = ScadenziarioSoggetti.idSoggetto where Attivita.idAttivita = " + dato.getAsInteger("idAttivitaMaster"));
							if (cv_temp != null) {
								// idAttivitaMaster is removed after the copy so this row is not
								// grouped a second time.
								dato.put("idAttivita", dato.getAsInteger("idAttivitaMaster"));
								dato.remove("idAttivitaMaster");
								dato.put("codTicket", cv_temp.getAsString("codTicket"));
								dato.put("Descrizione", cv_temp.getAsString("Descrizione"));
								dato.put("idTestuale", cv_temp.getAsString("idTestuale"));
								dato.put("nomeSoggetto", cv_temp.getAsString("nome"));
								dato.put("idSoggetto", cv_temp.getAsInteger("idSoggetto"));
								dato.put("Dettaglio", "");
								dato.put("rigaAttMaster", 1);
							}
						}
					}
				}
				//SE HO PASSATO RIGHE DA ELIMINARE ALLORA DEVO TOGLIERLE DALLA LISTA
				if (righeDaEliminare != null && dettagli.size() > 0) {
					// Removal is done after the loop, since removing from the list while iterating
					// it would fail; the same rows also leave the flat list so they are not
					// priced.
					dettagli.removeAll(righeDaEliminare);
					//CONTROLLO ANCHE SULLA LISTA PRINCIPALE
					arrayListDettagliRapportini.removeAll(righeDaEliminare);
				}
			}
		}

		// Header data of the report joined with the deposit description.
		query = "select Rapportini.*,Depositi.descrizione as deposito from Rapportini left join Depositi on" +
				" Rapportini.idDeposito=Depositi.idDeposito where idRapportino=" + idRapportino;
		// REFRESH CHECKBOX
		dati = myDatabaseHandler.eseguiQuery(query, null);

		//SE GLI START STOP SONO SU GIORNI DIVERSI NASCONDO INGRESSO/USCITA
		try {
			// Start/stops whose start times fall on different calendar days hide the entry/exit
			// rows, because three same-day intervals cannot describe them.
			ArrayList<ContentValues> ss = myDatabaseHandler.eseguiQuery("select oraStart from StartStop where idRapportino = " + idRapportino);
			if (ss != null && ss.size() > 0) {
				Calendar oldDate = Calendar.getInstance();
				for (int i = 0; i < ss.size() && !nascondiIngressoUscita; i++) {
					long oraStart = ss.get(i).getAsLong("oraStart");
					// The first start is the reference date and each later one is compared with
					// it; the loop stops as soon as the flag is set.
					if (i == 0)
						oldDate = Utility.numberToDataCalendar(oraStart);
					else if (!Utility.isSameDay(oldDate, Utility.numberToDataCalendar(oraStart)))
						nascondiIngressoUscita = true;
				}
			}
		}catch (Exception iex){

		}

		// AGGIORNO CAMPI INGRESSO USCITA
		if (dati.size() > 0) {
			ContentValues cv_temp = dati.get(0);
			// The report header is shown only when the report row exists.
			textViewDataRapportino.setText(getString(R.string.data_rapportino) + ": " + Utility.numberToData(cv_temp.getAsLong("DataRapportino")));
			oraIngresso1.setText(cv_temp.getAsString("oraIngresso1"));
			oraIngresso2.setText(cv_temp.getAsString("oraIngresso2"));
			oraIngresso3.setText(cv_temp.getAsString("oraIngresso3"));
			oraUscita1.setText(cv_temp.getAsString("oraUscita1"));
			oraUscita2.setText(cv_temp.getAsString("oraUscita2"));
			oraUscita3.setText(cv_temp.getAsString("oraUscita3"));
			// setChecked is surrounded by the guard flag so the listener does not write the value
			// back or call the activity.
			if (cv_temp.getAsBoolean("PressoCliente")) {
				disabilitaListenerCheckPressoCliente = true;
				checkBoxPressoCliente.setChecked(true);
				disabilitaListenerCheckPressoCliente = false;
				linearContainerIngressoUscita.setVisibility(View.VISIBLE);
			} else {
				disabilitaListenerCheckPressoCliente = true;
				checkBoxPressoCliente.setChecked(false);
				disabilitaListenerCheckPressoCliente = false;
				linearContainerIngressoUscita.setVisibility(View.GONE);
			}
			// The multi-day flag wins over the check-box state.
			if(nascondiIngressoUscita)
				linearContainerIngressoUscita.setVisibility(View.GONE);

			// A deposit is shown only when its id is present and non-zero; any failure building
			// the label is ignored, leaving the label visible.
			if (cv_temp.get("idDeposito") != null) {
				if (cv_temp.getAsInteger("idDeposito") != 0) {
					textViewDeposito.setVisibility(View.VISIBLE);
					try{
						textViewDeposito.setText(getString(R.string.deposito) + ": " + cv_temp.getAsString("deposito"));
					}catch (Exception ex){}
				} else
					textViewDeposito.setVisibility(View.GONE);
			} else
				textViewDeposito.setVisibility(View.GONE);
		}
		// RECUPERO ID REGOLA DI BASE TESTATA PER COMPRENDI VIAGGIO (SOLO PER VERIFICA SS)
		trovaRegolaTestataFasceOrarie();
		double totComplessivo = 0;

		// Price rules are applied in order and the last matching one wins: sale price by default,
		// purchase price for expense rows, then any row with Descrittivo false is repriced at sale
		// price, or 0 when the user may not see economic data or app prices. An expense row with
		// Descrittivo false, quantity 2, purchase 10 and sale 15 therefore counts 30, not 20.
		for (int i = 0; i < arrayListDettagliRapportini.size(); i++) {
			ContentValues singoloDettaglio = arrayListDettagliRapportini
					.get(i);
			// An absent quantity counts as "0" in the total.
			String quantita = singoloDettaglio.getAsString("Quantita");
			if (quantita == null) quantita = "0";
			double price = (Double.parseDouble(quantita) * Double
					.parseDouble(singoloDettaglio.getAsString("prezzoVendita")));
			if (singoloDettaglio.get("Materiale") != null
					&& singoloDettaglio.getAsBoolean("Materiale"))
				price = (Double.parseDouble(quantita) * Double
						.parseDouble(singoloDettaglio
								.getAsString("prezzoVendita")));
			if (singoloDettaglio.get("Servizi") != null
					&& singoloDettaglio.getAsBoolean("Servizi"))
				price = (Double.parseDouble(quantita) * Double
						.parseDouble(singoloDettaglio
								.getAsString("prezzoVendita")));
			if (singoloDettaglio.get("Spesa") != null
					&& singoloDettaglio.getAsBoolean("Spesa"))
				price = (Double.parseDouble(quantita) * Double
						.parseDouble(singoloDettaglio
								.getAsString("prezzoAcquisto")));
			if (singoloDettaglio.get("Descrittivo") != null
					&& !singoloDettaglio.getAsBoolean("Descrittivo"))
				price = Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() &&
						Sessione.getTipoUtenza().isAbilitatoPrezziSuApp() ? (Double.parseDouble(quantita) * Double
						.parseDouble(singoloDettaglio
								.getAsString("prezzoVendita"))) : 0;

			// Rows with Descrittivo true or null keep the price from the earlier rules.
			totComplessivo += price;
		}
		// MOSTRO TOTALE RAPPORTINO
		if (totComplessivo > 0 && !isManutenzione) {
			// The total is shown only when positive and outside maintenance mode.
			textViewTotaleRapportino.setVisibility(View.VISIBLE);
			textViewTotaleRapportino.setText(getString(R.string.totale_rapportino) + ": " + Utility.formatPrezzo(totComplessivo));
		} else
			textViewTotaleRapportino.setVisibility(View.GONE);

		textViewTotaleOre.setText(getString(R.string.totale_ore) + ": " + Utility.trasformaInOreMinuti(totaleOre));
		ContentValues cvDitta = myDatabaseHandler.getRecord("select viaggioRitornoDopoFirma from Ditte where idDitta = " + Sessione.getIdDitta());
		// Only a stored value of 1 turns on the flag passed to the adapter.
		boolean viaggioRitorno = cvDitta != null && cvDitta.get("viaggioRitornoDopoFirma") != null && cvDitta.getAsInteger("viaggioRitornoDopoFirma") == 1 ? true : false;
		// The field handler is closed here; the adapter and listeners below open none.
		myDatabaseHandler.close();
		
		// The adapter receives the same list and map instances the click listeners read, so their
		// positions stay in step.
		BaseAdapterRapportinoDettaglio adapter = new BaseAdapterRapportinoDettaglio(getActivity(), sezioni, dettagliRapportini, idAttivita, viaggioRitorno, isManutenzione);
		adapter.setFragment(this);
		adapter.setAndataRitorno(andata_ritorno);
		listaDettagli.setAdapter(adapter);
		// A click opens the split screen for grouped master rows, with the row quantity in
		// milliseconds and its product and detail id, and the detail editor for any other row.
		listaDettagli.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				final ContentValues product = dettagliRapportini.get(""+groupPosition).get(childPosition);
				Intent intent;
				if (product.get("rigaAttMaster")!= null && product.getAsInteger("rigaAttMaster") == 1) {
					intent = new Intent(getActivity(), RipartizioneStartStop.class);
					intent.putExtra("idRapportino", idRapportino);
					long totalOriginal = qtaToLong(product.getAsString("Quantita"));
					intent.putExtra("totalStartStopOriginal", totalOriginal);
					intent.putExtra("daAttivitaRaggruppata", true);
					intent.putExtra("idProdotto", product.getAsInteger("idProdotto"));
					intent.putExtra("attRaggr", true);
					intent.putExtra("rappRiferimento", product.getAsInteger("idRapportinoDettaglio"));
				}else {
					intent = new Intent(getActivity(), RapportinoDettaglioActivity.class);
					intent.putExtra("idRapportinoDettaglio", product.getAsInteger("idRapportinoDettaglio"));
					intent.putExtra("idRapportino", idRapportino);
					intent.putExtra("andata_ritorno", andata_ritorno);
					intent.putExtra("idAttivita", idAttivita);
				}
				startActivity(intent);
				// Returning false lets the list carry on its own click handling after the screen
				// is started.
				return false;
			}
		});
		// Group 1 is expanded only under the same maintenance and hidden-rows conditions that
		// decide whether it exists.
		listaDettagli.expandGroup(0);
		if(!isManutenzione && !nascondiRigheInterne)
			listaDettagli.expandGroup(1);

		// The subject popup fires once, and only when the printed group has at least one row.
		if (listaDettagli.getExpandableListAdapter().getChildrenCount(0) > 0 && autoStartPopup){
			autoStartPopup = false;
			verificaAttivitaSoggetto();
		}
	}

	/**
	 * Looks up the rule header for the activity's order on the report date and, when one exists
	 * with a readable row, sets viaggioComeManodopora from comprendiViaggio (0 means false). When
	 * no rule applies, idRegolaTestata becomes 0 and viaggioComeManodopora keeps its previous
	 * value.
	 */
	private void trovaRegolaTestataFasceOrarie(){
		DatabaseHandler myDatabaseHandler = new DatabaseHandler(getContext());
		String dataRapportino = "";
		ContentValues rapportino = myDatabaseHandler.getRecord("select * from Rapportini where idRapportino = "+idRapportino);
		if(rapportino != null && rapportino.get("DataRapportino") != null)
			dataRapportino = rapportino.getAsString("DataRapportino");
		int ordPrev = 0;
		// An activity without an order uses 0 for the rule lookup.
		ContentValues attivita = myDatabaseHandler.getRecord("select * from Attivita where idAttivita = "+idAttivita);
		if(attivita != null && attivita.get("idOrdinePreventivo") != null)
			try{ordPrev = attivita.getAsInteger("idOrdinePreventivo");}catch (Exception ex){}
		// Without a report date the lookup is skipped and idRegolaTestata keeps its previous
		// value.
		if(dataRapportino != null && dataRapportino.length()>0)
			idRegolaTestata = Utility.getIdRegoleOrarieServiziTestate(ordPrev, dataRapportino, myDatabaseHandler);

		if(idRegolaTestata != 0){
			ContentValues regola = myDatabaseHandler.getRecord("select comprendiViaggio from RegoleOrarieServiziTestate where idRegolaTestata = "+idRegolaTestata);
			if(regola != null) {
				int comprendiViaggio = 0;
				if (regola.get("comprendiViaggio") != null)
					comprendiViaggio = regola.getAsInteger("comprendiViaggio");
				if (comprendiViaggio == 0)
					viaggioComeManodopora = false;
				else
					viaggioComeManodopora = true;
			}
		}

		myDatabaseHandler.close();
	}

	/**
	 * After the first rows appear for an in-progress report, opens CompilaValoriIntervento for the
	 * activity's subject when the company requires ScadenziarioSoggetti fields during an
	 * intervention and the subject's product is a material. Nothing opens when values for this
	 * report and subject already exist.
	 */
	private void verificaAttivitaSoggetto(){
		DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
		ContentValues cv = myDatabaseHandler.getRecord("Select ScadenziarioSoggetti.idSoggetto,ScadenziarioSoggetti.nome,Attivita.Annotazioni,Attivita.Conclusa,Attivita.EsitoAttivita,Attivita.avvisoResponsabili from Attivita  left join ScadenziarioSoggetti on ScadenziarioSoggetti.idSoggetto=Attivita.idSoggetto where Attivita.idAttivita="+idAttivita);
		myDatabaseHandler.close();
		// RECUPERO ID SOGGETTO DELL'ATTIVITA
		if (cv != null) {
			// A null subject id makes the unboxing throw, which ends the method with no popup.
			try{
				idSoggetto = cv.getAsInteger("idSoggetto");
			}catch (Exception ex){
				return;
			}
		}
		myDatabaseHandler = new DatabaseHandler(getActivity());
		// An existing ValoriInterventi record for this report and subject means the values were
		// already entered.
		cv = myDatabaseHandler.getRecord("select * from ValoriInterventi where idRapportino = "+idRapportino+" and idSoggetto = "+idSoggetto);
		myDatabaseHandler.close();

		//SE ESISTE VALORI INTERVENTI ALLORA NON POSSO INSERIRLI DI NUOVO
		if(cv != null)
			return;

		if(idAttivita != 0 && idSoggetto!=0 && idRapportino < 0){
			myDatabaseHandler = new DatabaseHandler(getActivity());
			// The first query only checks that at least one field is marked richiediInIntervento
			// for the company.
			cv = myDatabaseHandler.getRecord("select * from CampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and richiediInIntervento = "+1+" and idDitta = "+Sessione.getIdDitta());
			if(cv != null) {
				// The subject must be linked to a product whose spending type is a material for
				// the current company.
				cv = myDatabaseHandler.getRecord("select * from ScadenziarioSoggetti INNER JOIN Prodotti ON ScadenziarioSoggetti.idProdotto = Prodotti.idProdotto INNER JOIN TipologiaSpese ON TipologiaSpese.idTipologiaSpesa = Prodotti.idTipologiaSpesa where TipologiaSpese.Materiale = 1 and ScadenziarioSoggetti.idSoggetto = "+idSoggetto+" and TipologiaSpese.idDitta = "+Sessione.getIdDitta());
				myDatabaseHandler.close();
				if (cv != null) {
					Intent intent = new Intent(getActivity(), CompilaValoriIntervento.class);
					intent.putExtra("idRapportino", idRapportino);
					intent.putExtra("idSoggetto", idSoggetto);
					startActivity(intent);
				}
			}else
				myDatabaseHandler.close();
		}
	}

	/**
	 * A report is editable only while in progress (negative id) and, unless saltaFirma is true,
	 * only when it has no signature. The signature lookup is cached in esisteFirmaCache until
	 * onResume clears it, so a signature added meanwhile is seen only after the next resume.
	 */
	public boolean isRapportinoModificabile(boolean saltaFirma)
	{
		boolean ret = false;
		//SE HO UN INTERVENTO NUOVO E NON HO LA FIRMA POSSO MODIFICARE, SE è GIA STATO FIRMATO NON POSSO MODIFCARLO
		if(idRapportino<0)
			ret = true;

		if(!saltaFirma &&  ret)
		{
			if(esisteFirmaCache.equals(""))
				esisteFirmaCache = (Utility.esisteFirma(idRapportino, getActivity())) ? "SI" : "NO";

			ret &= !esisteFirmaCache.equals("SI");
		}

		return ret;
	}
	/**
	 * Same as passing false, so the signature is always checked.
	 */
	public boolean isRapportinoModificabile()
	{
		return isRapportinoModificabile(false);
	}

	/**
	 * Loads the customer and operator signature file names and shows each image when its file
	 * exists in the signature folder, clearing the image otherwise.
	 */
	public void refreshFirma()
	{
		DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
		ContentValues cv = myDatabaseHandler.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from Rapportini where idRapportino="+idRapportino);

		myDatabaseHandler.close();
		
		String nomeFirma = "";
		String nomeFirmaOperatore = "";
		if(cv != null && cv.getAsString("nomeFirmaCliente") != null)
			nomeFirma = cv.getAsString("nomeFirmaCliente");
		if(cv != null && cv.getAsString("nomeFirmaOperatore") != null)
			nomeFirmaOperatore = cv.getAsString("nomeFirmaOperatore");
		
		File file = new File(FirmaActivity.PERCORSO_FIRME+File.separator+nomeFirma);
		//SETTO FIRMA CLIENTE
		if(file.exists())
			imageViewFirma.setImageBitmap(BitmapFactory.decodeFile(FirmaActivity.PERCORSO_FIRME+File.separator+nomeFirma));
		else
			imageViewFirma.setImageBitmap(null);

		//SETTO FIRMA OPERATORE
		file = new File(FirmaActivity.PERCORSO_FIRME+File.separator+nomeFirmaOperatore);
		if(file.exists())
			imageViewFirmaOperatore.setImageBitmap(BitmapFactory.decodeFile(FirmaActivity.PERCORSO_FIRME+File.separator+nomeFirmaOperatore));
		else
			imageViewFirmaOperatore.setImageBitmap(null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Rows 2 and 3 are visible exactly when either of their two fields has text. Any of the six
	 * fields triggers this, including programmatic setText calls, so a row opened with an add
	 * button is hidden again by the next text change while both its fields are still empty.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (oraIngresso2.getText().toString().equals("") && oraUscita2.getText().toString().equals("")) {
			v.findViewById(R.id.linearIngressoUscita2).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.linearIngressoUscita2).setVisibility(View.VISIBLE);
		}
		if (oraIngresso3.getText().toString().equals("") && oraUscita3.getText().toString().equals("")) {
			v.findViewById(R.id.linearIngressoUscita3).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.linearIngressoUscita3).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(final View view) {

		// Dispatches by view id: rules screen, test-report window for contentAttivita, add or
		// remove entry/exit rows, and for the six time fields a picker whose result is saved at
		// once. Any other view id reaching this method is treated as a time field and cast to
		// TextView.
		final int viewId = view.getId();
		// The rules screen is started by the host activity with request code 9, so its result
		// reaches the activity's onActivityResult.
		if (viewId == R.id.btnGestioneStartStop) {

			DatabaseHandler handler = new DatabaseHandler(getContext());
			ContentValues cvRapp = handler.getRecord("select * from Rapportini where idRapportino = " + idRapportino);
			String dataRapp = "";
			int idAnagraficaRapporto = 0;
			if (cvRapp != null) {
				if (cvRapp.get("DataRapportino") != null)
					dataRapp = cvRapp.getAsString("DataRapportino");

				if (cvRapp.get("idAnagrafica") != null)
					idAnagraficaRapporto = cvRapp.getAsInteger("idAnagrafica");
			}

			int idOrdpDettaglio, idOrdp;
			idOrdpDettaglio = idOrdp = 0;
			// Order and order-detail ids stay 0 when the activity is missing or has none.
			ContentValues cvAtt = handler.getRecord("select * from Attivita where idAttivita = " + idAttivita);

			if (cvAtt != null) {
				if (cvAtt.get("idOrdinePreventivo") != null)
					idOrdp = cvAtt.getAsInteger("idOrdinePreventivo");

				if (cvAtt.get("idOrdinePreventivoDettaglio") != null)
					idOrdpDettaglio = cvAtt.getAsInteger("idOrdinePreventivoDettaglio");
			}

			handler.close();

			Intent intent = new Intent(getActivity(), GestioneRegoleOrarieStartStop.class);
			intent.putExtra("idAttivita", idAttivita);
			intent.putExtra("idOrdinePreventivo", idOrdp);
			intent.putExtra("idOrdinePreventivoDettaglio", idOrdpDettaglio);
			intent.putExtra("dataRapportino", dataRapp);
			intent.putExtra("idRapportino", idRapportino);
			intent.putExtra("idAnagrafica", idAnagraficaRapporto);
			intent.putExtra("modifica", 1);
			getActivity().startActivityForResult(intent, 9);
		}else if(view.getId() == R.id.linearAvvisoTestReport)
		{
			//APRO I DATI ULTERIORI DELL'ATTIVITA
			Utility.apriFinestraDatiUletriori(getContext(),contentAttivita.getAsInteger("idAttivita"));
		}else if(view.getId() == R.id.buttonAggiugiRigaIngressoUscita)
		{
			// Shows the second row; its visibility can be reset by afterTextChanged while both its
			// fields remain empty.
			v.findViewById(R.id.linearIngressoUscita2).setVisibility(View.VISIBLE);
		}else if(view.getId()== R.id.buttonAggiugiRigaIngressoUscita2)
		{
			v.findViewById(R.id.linearIngressoUscita3).setVisibility(View.VISIBLE);
		} else if (viewId == R.id.buttonRimuoviRigaIngressoUscita2) {
			// Removing row 2 also removes row 3, so row 3 never stays without row 2.
			v.findViewById(R.id.linearIngressoUscita2).setVisibility(View.GONE);
			v.findViewById(R.id.linearIngressoUscita3).setVisibility(View.GONE);
			// These calls change only the views; no database update is made here.
			oraIngresso2.setText("");
			oraUscita2.setText("");
			oraIngresso3.setText("");
			oraUscita3.setText("");
		} else if(view.getId() == R.id.buttonRimuoviRigaIngressoUscita3)
		{
			v.findViewById(R.id.linearIngressoUscita3).setVisibility(View.GONE);
			oraIngresso3.setText("");
			oraUscita3.setText("");
		}
		else if (viewId == R.id.linearRegole)
		{
			// The rules strip has no action of its own here.
		}
		else
		{
			// The dialog title tells an entry field from an exit field.
			String titoloTps = view.getId() == R.id.oraIngresso1 || view.getId() == R.id.oraIngresso2 || view.getId() == R.id.oraIngresso3 ? getString(R.string.ora_ingresso) : getString(R.string.ora_uscita);
			String oraS = ((TextView) view).getText().toString();

			// 8:00 is proposed when the field and, for exits, the matching entry are empty.
			int ora = 8;
			int minuto = 0;

			// Both stored forms are accepted: "H.MM" from calcolaIngUsc and "HH:MM" from the
			// picker.
			if (!oraS.equals("")) {
				if(oraS.contains("."))
					oraS = oraS.replace(".", ":");
				String[] orario = oraS.split(":");
				ora = Integer.parseInt(orario[0]);
				minuto = Integer.parseInt(orario[1]);
			} else {
				//L'USCITA PROPOSTA E' UN'ORA DOPO L'INGRESSO
				if (view.getId() == R.id.oraUscita1) {
					// An empty exit proposes one hour after its entry, wrapping 23 to 0; entry
					// "17.30" proposes 18:30.
					oraS = oraIngresso1.getText().toString();
					if (!oraS.equals("")) {
						String[] orario = oraS.replace(".", ":").split(":");
						ora = Integer.parseInt(orario[0]);
						minuto = Integer.parseInt(orario[1]);
						ora += 1;
						if (ora == 24)
							ora = 0;
					}
				}

				if (view.getId() == R.id.oraUscita2) {
					oraS = oraIngresso2.getText().toString();
					if (!oraS.equals("")) {
						String[] orario = oraS.replace(".", ":").split(":");
						ora = Integer.parseInt(orario[0]);
						minuto = Integer.parseInt(orario[1]);
						ora += 1;
						if (ora == 24)
							ora = 0;
					}
				}

				if (view.getId() == R.id.oraUscita3) {
					oraS = oraIngresso3.getText().toString();
					if (!oraS.equals("")) {
						String[] orario = oraS.replace(".", ":").split(":");
						ora = Integer.parseInt(orario[0]);
						minuto = Integer.parseInt(orario[1]);
						ora += 1;
						if (ora == 24)
							ora = 0;
					}
				}
			}

			CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {

					// Minutes are rounded down to a multiple of five, so 37 becomes 35.
					int resto = minute % 5;

					if (resto != 0)
						minute = minute - resto;
					// Saved as zero-padded "HH:MM" with a colon.
					String stringa = hourOfDay < 10 ? "0" + hourOfDay + ":" : hourOfDay + ":";
					stringa += minute < 10 ? "0" + minute : "" + minute;

					((TextView) view).setText(stringa);
					String idCampo = "";

					if (viewId == R.id.oraIngresso1)
						idCampo = "oraIngresso1";
					if (viewId == R.id.oraIngresso2)
						idCampo = "oraIngresso2";
					if (viewId == R.id.oraIngresso3)
						idCampo = "oraIngresso3";
					if (viewId == R.id.oraUscita1)
						idCampo = "oraUscita1";
					if (viewId == R.id.oraUscita2)
						idCampo = "oraUscita2";
					if (viewId == R.id.oraUscita3)
						idCampo = "oraUscita3";

					// The chosen time goes straight to the report row, whatever the report state;
					// the fields are disabled for saved or signed reports, which keeps the dialog
					// from opening there.
					DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
					ContentValues campi = new ContentValues();
					campi.put(idCampo, stringa);
					ContentValues where = new ContentValues();
					where.put("idRapportino", idRapportino);

					myDatabaseHandler.update(new Rapportini(), campi, where);
					myDatabaseHandler.close();
				}
			}, ora, minuto, true);

			timePickerDialog.setTitle(titoloTps);
			timePickerDialog.show();
		}
	}

	/**
	 * Long press on a time field offers edit, which reuses onClick, or delete, which clears the
	 * field and stores an empty string.
	 */
	@Override
	public boolean onLongClick(final View view)
	{
		String titoloTps = view.getId() == R.id.oraIngresso1 || view.getId() == R.id.oraIngresso2 || view.getId() == R.id.oraIngresso3 ? getString(R.string.ora_ingresso) : getString(R.string.ora_uscita);
		String[] vociScelta = new String[]{getString(R.string.modifica), getString(R.string.elimina) };
		Utility.mostraSelezioneDialog(titoloTps, vociScelta, getActivity(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
				{
					DettaglioRapportinoFragment.this.onClick(view);
				}
				if (which == 1)
				{
					((TextView)view).setText("");
					String idCampo = "";
					if(view.getId() == R.id.oraIngresso1)
						idCampo = "oraIngresso1";
					if(view.getId() == R.id.oraIngresso2)
						idCampo = "oraIngresso2";
					if(view.getId() == R.id.oraIngresso3)
						idCampo = "oraIngresso3";
					if(view.getId() == R.id.oraUscita1)
						idCampo = "oraUscita1";
					if(view.getId() == R.id.oraUscita2)
						idCampo = "oraUscita2";
					if(view.getId() == R.id.oraUscita3)
						idCampo = "oraUscita3";

					//AGGIORNO DB
					DatabaseHandler myDatabaseHandler = new DatabaseHandler(getActivity());
					ContentValues campi = new ContentValues();
					// An empty string is stored rather than null.
					campi.put(idCampo, "");
					ContentValues where = new ContentValues();
					where.put("idRapportino", idRapportino);
					myDatabaseHandler.update(new Rapportini(), campi, where);
					myDatabaseHandler.close();
				}
			}
		});
		// The long click is consumed so no ordinary click follows it.
		return true;
	}
	
	
	public int getIdRapportino() {
		return idRapportino;
	}
	public boolean isModalitaFirma() {
		return modalitaFirma;
	}
	
	public void setModalitaFirma(boolean modalitaFirma) {
	}

	/**
	 * Updates the flag that the next popolaListView passes to the adapter and that row editors
	 * receive.
	 */
	public void setAndataRitorno(boolean andata_ritorno){
		this.andata_ritorno = andata_ritorno;
	}

	/**
	 * Looks for an incomplete test report among the activities of the report's detail rows and, on
	 * a final extra pass, the master of idAttivita. For each data model of an activity only the
	 * most recent test report is checked: it is incomplete when it was not entered today or when a
	 * mandatory, applicable field is empty. The first incomplete one shows the warning with the
	 * model name and ends the method; an activity with nothing missing hides the warning.
	 */
	protected void controllaPresenzaAttivitaTestReport(int idRappp, DatabaseHandler myDatabaseHandler)
	{
		// The current date is the reference, so a report filled in on an earlier day counts as
		// incomplete.
		Calendar calAtt = Calendar.getInstance();

		//VERIFICO RECORD COLLEGATI A QUESTO RAPPORTINO
		ArrayList<ContentValues> listaAttivita = myDatabaseHandler.eseguiQuery("select * from RapportiniDettaglio where idRapportino = " + idRappp, null);

		// A report without detail rows leaves the warning as it already was.
		if(listaAttivita.size()>0) {
			int idModello = 0;
			//L'ULTIMO GIRO CONSIDERA L'ATTIVITA MASTER
			for(int ii = 0; ii<listaAttivita.size()+1; ii++)
			{
				// The extra pass (ii equal to the size) checks the master activity; rows without
				// an activity are skipped.
				if (ii == listaAttivita.size() || listaAttivita.get(ii).get("idAttivita") != null) {
					int chiaveAtt;
					if (ii != listaAttivita.size())
						chiaveAtt = listaAttivita.get(ii).getAsInteger("idAttivita");
					else {
						ArrayList<ContentValues> master = myDatabaseHandler.eseguiQuery("SELECT idAttivitaMaster FROM Attivita where idAttivita = ? AND idAttivitaMaster is not null", new String[]{String.valueOf(idAttivita)});
						ContentValues cv_temp = master.size() > 0 ? master.get(0) : null;
						// Without a master the method ends here, leaving the state set by the
						// earlier passes.
						if (cv_temp != null && cv_temp.get("idAttivitaMaster") != null)
							chiaveAtt = cv_temp.getAsInteger("idAttivitaMaster");
						else
							return;
					}

					//VERIFICO CHE ABBIA TUTTI I DATI
					String queryVerifica = "select distinct ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori from DatiUlterioriAttivita" +
							" inner join ModelliDatiUlterioriDettaglio on DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore" +
							" where DatiUlterioriAttivita.idAttivita = " + chiaveAtt;

					ArrayList<ContentValues> listIdModelli = myDatabaseHandler.eseguiQuery(queryVerifica);

					for (ContentValues item : listIdModelli) {
						queryVerifica = "select ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori,DatiUlterioriAttivita.DataInserimento, DatiUlterioriAttivita.idTestReport, DatiUlterioriAttivita.obbligatorio, DatiUlterioriAttivita.nonApplicabile, DatiUlterioriAttivita.valore, ModelliDatiUlterioriDettaglio.campoTabCorrispondente, ModelliDatiUlterioriDettaglio.tabCorrispondente from DatiUlterioriAttivita" +
								" INNER JOIN ModelliDatiUlterioriDettaglio ON DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore" +
								" where DatiUlterioriAttivita.idAttivita = " + chiaveAtt +
								" and ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori = " + item.getAsInteger("idModelloDatiUlteriori") + " order by DatiUlterioriAttivita.DataInserimento desc";

						ArrayList<ContentValues> datiAttuali = myDatabaseHandler.eseguiQuery(queryVerifica);
						// Rows come newest first, so the first row's idTestReport marks the latest
						// report and the loop stops at the first row of another one.
						int intestazioneT = 0;
						for (ContentValues dati : datiAttuali) {
							if (dati == null || dati.get("DataInserimento") == null)
								continue;

							int idTR = dati.get("idTestReport") != null ? dati.getAsInteger("idTestReport") : 0;

							if (intestazioneT == 0)
								intestazioneT = idTR;

							//CONSIDERO SOLO IL TEST REPORT PIU' RECENTE
							if (intestazioneT != idTR)
								break;

							Calendar tmpDataInserimento = Utility.numberToDataCalendar(dati.getAsLong("DataInserimento"));

							//TEST REPORT NON COMPILATO OGGI
							if (calAtt.get(Calendar.DAY_OF_MONTH) != tmpDataInserimento.get(Calendar.DAY_OF_MONTH) || calAtt.get(Calendar.MONTH) != tmpDataInserimento.get(Calendar.MONTH) || calAtt.get(Calendar.YEAR) != tmpDataInserimento.get(Calendar.YEAR)) {
								idModello = item.getAsInteger("idModelloDatiUlteriori");
								break;
							}

							// Optional fields, and fields marked not applicable, never make the
							// report incomplete.
							if (dati.get("obbligatorio") == null || !dati.getAsBoolean("obbligatorio") || (dati.get("nonApplicabile") != null && dati.getAsBoolean("nonApplicabile")))
								continue;

							// Signature fields with an empty tabCorrispondente are checked on the
							// signature name stored for that activity and test report; a missing
							// record counts as complete.
							if (dati.get("campoTabCorrispondente") != null && (dati.getAsString("campoTabCorrispondente").equals("FirmeCliente") || dati.getAsString("campoTabCorrispondente").equals("FirmeOperatore"))
									&& (dati.get("tabCorrispondente") != null && dati.getAsString("tabCorrispondente").equals(""))) {
								String noreCampoFirma = "";
								if (dati.getAsString("campoTabCorrispondente").equals("FirmeCliente"))
									noreCampoFirma = "nomeFirmaCliente";
								else
									noreCampoFirma = "nomeFirmaOperatore";

								ContentValues cv_temp = myDatabaseHandler.getRecord("select " + noreCampoFirma + " from AssModelliDatiUlterioriAttivita where idAttivita = " + chiaveAtt + " and idTestReport = " + idTR);
								if (cv_temp == null || (cv_temp.get(noreCampoFirma) != null && !cv_temp.getAsString(noreCampoFirma).equals("")))
									continue;
								idModello = item.getAsInteger("idModelloDatiUlteriori");
								break;
							} else {
								// Other mandatory fields need a non-empty value.
								if (dati.get("valore") != null && !dati.getAsString("valore").equals(""))
									continue;
								idModello = item.getAsInteger("idModelloDatiUlteriori");
								break;
							}
						}

						// One incomplete model is enough, so the remaining models of this activity
						// are not checked.
						if (idModello != 0)
							break;
					}

					if(idModello!=0)
					{
						contentAttivita = myDatabaseHandler.getRecord("select * from Attivita where idAttivita = "+chiaveAtt);

						// Fallback label when the model has no name.
						String nomeModello = getString(R.string.test_report)+ " " + getString(R.string.da_compilare);
						ContentValues cvModello = myDatabaseHandler.getRecord("select nomeModello from ModelliDatiUlteriori where idModelloDatiUlteriori = "+idModello);
						if(cvModello != null && cvModello.get("nomeModello") != null)
							nomeModello = cvModello.getAsString("nomeModello") + " " + getString(R.string.da_compilare)+" - "+getString(R.string.clicca_qui);
						linearAvvisoTestReport.setVisibility(View.VISIBLE);
						textAvvisoTestReport.setText(nomeModello);
						return;
					}
					linearAvvisoTestReport.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Handles a barcode scan: products whose CodiceAbarre equals the result are looked up; none
	 * gives a toast, one opens the detail editor directly, several open a choice dialog first.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_READ_BARCODE) {
			String result = data.getStringExtra("SCAN_RESULT");
			if(result != null && !result.equals("")){
				ArrayList<ContentValues> val;
				// The handler is closed before any dialog or screen is opened.
				try(DatabaseHandler dtb = new DatabaseHandler(getActivity())) {
					val = dtb.eseguiQuery("select Prodotti.idProdotto, Prodotti.CodiceProdotto, Prodotti.Prodotto, TipologiaSpese.Materiale, TipologiaSpese.Lavoro from Prodotti inner join TipologiaSpese on Prodotti.idTipologiaSpesa = TipologiaSpese.idTipologiaSpesa where CodiceAbarre = ?", new String[]{result});
				}
				if(val == null || val.size()==0)
					Toast.makeText(getContext(),getString(R.string.prodotto_non_trovato), Toast.LENGTH_LONG).show();
				else{
					// The group the scan was started from; -1 when the result carries no position.
					int groupPosition = data.getIntExtra("groupPosition", -1);
					if(val.size()==1)
						startActivityRappDett(groupPosition, val.get(0));
					else{
						String[] sc = new String[val.size()];
						for(int i = 0; i< val.size(); i++){
							sc[i] = val.get(i).getAsString("CodiceProdotto") + " - " + val.get(i).getAsString("Prodotto");
						}
						Utility.mostraSelezioneDialog(getString(R.string.seleziona_prodotto), sc, getContext(), (dialog, which) -> {
							startActivityRappDett(groupPosition, val.get(which));
						});
					}
				}
            }
		}
    }

	/**
	 * Opens the detail editor to insert the given product into the report; group 0 marks the row
	 * visible, group 1 hidden, and any other position sends no "nascosta" extra. Material takes
	 * precedence over labour when both flags are set.
	 */
	private void startActivityRappDett(int groupPosition, ContentValues cv){
		Intent intent = new Intent(getActivity(), RapportinoDettaglioActivity.class);
		intent.putExtra("idRapportino", idRapportino);
		intent.putExtra("idAttivita",idAttivita);
		if(groupPosition == 0)
			intent.putExtra("nascosta", false);
		else if(groupPosition == 1)
			intent.putExtra("nascosta", true);
		intent.putExtra("idProdottoInsert", cv.getAsInteger("idProdotto"));
		if (cv.get("Materiale") != null && cv.getAsBoolean("Materiale"))
			intent.putExtra("materiale", true);
		else if (cv.get("Lavoro") != null && cv.getAsBoolean("Lavoro"))
			intent.putExtra("lavoro", true);
		startActivity(intent);
	}

	/**
	 * Converts decimal hours written with a dot or a comma into milliseconds: "2" gives 7,200,000
	 * and "1,25" gives 1 hour plus round(0.25 × 60) = 15 minutes, i.e. 4,500,000. The hour
	 * multiplication is done in int before widening, so the whole part must stay at or below 596
	 * to avoid wrapping.
	 */
	private static long qtaToLong(String qta) {
		String[] qtaSplit;
		if (qta.indexOf('.') > -1) {
			qtaSplit = qta.split("\\.");
		} else if (qta.contains(",")) {
			qtaSplit = qta.split(",");
		} else {
			qtaSplit = null;
		}
		long total;
		if (qtaSplit == null) {
			total = (long)(Integer.parseInt(qta) * 3600000);
		} else {
			// The fractional digits are read as a decimal fraction of an hour, so "1.50" and "1.5"
			// both give 30 minutes.
			int minuti = (int)Math.round(Double.parseDouble("0." + qtaSplit[1]) * 60);
			total = (long)(Integer.parseInt(qtaSplit[0]) * 3600000) + minuti * 60000;
		}
		return total;
	}

	/**
	 * A 24-hour time picker whose minute spinner moves in steps of TIME_PICKER_INTERVAL. When the
	 * internal spinner is found the dialog works in step indexes: minute 37 is passed as index 7,
	 * shown as "35", and index 7 is multiplied back to 35 on OK. When the spinner is not found it
	 * switches to ordinary minutes.
	 */
	public class CustomTimePickerDialog extends TimePickerDialog {

	    private static final int TIME_PICKER_INTERVAL = 5;
	    /**
	     * True when the minute spinner could not be found and plain minutes are used.
	     */
	    private boolean usavecchiomodo = false;
		/**
		 * Found in onAttachedToWindow; it stays null when that lookup fails, and onClick then
		 * delivers nothing.
		 */
		private TimePicker timePicker;
	    private final OnTimeSetListener callback;
	    /**
	     * The real minute, used to restore the picker in the fallback mode.
	     */
	    private int minuto;
			
	    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
	        // The superclass receives the step index rather than the minute; the fallback path
	        // later resets the real minute.
	        super(context, callBack, hourOfDay, minute / TIME_PICKER_INTERVAL, is24HourView);
	        this.minuto = minute;
	        this.callback = callBack;
	    }

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
            // Only the positive button reports a time, and only when the listener and the picker
            // are both known.
            if (which == DialogInterface.BUTTON_POSITIVE && callback != null && timePicker != null) {
            	timePicker.clearFocus();
            	// In step mode the spinner value is an index, so it is multiplied by the interval
            	// to give minutes.
            	if(!usavecchiomodo)
            		callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute()*TIME_PICKER_INTERVAL);
            	else
            		callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
	    }

	    @Override
	    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            super.onTimeChanged(view, hourOfDay, minute);
	    }
	
	    /**
	     * The superclass onStop is not called, so the time is delivered through onClick above.
	     */
	    @Override
	    protected void onStop() {
	    }
	
	    @Override
	    public void onAttachedToWindow() {
	        super.onAttachedToWindow();
	        // IL SELETTORE DEI MINUTI MOSTRA SOLO MULTIPLI DELL'INTERVALLO
	        NumberPicker minutePicker = null;
	        // The system ids of the picker and its minute spinner are read by reflection on
	        // com.android.internal.R$id below API 26, and by Resources.getSystem().getIdentifier
	        // from API 26.
	        try {
	             if (Build.VERSION.SDK_INT < 26) {
					 timePicker = (TimePicker) this.findViewById(Class.forName("com.android.internal.R$id").getField("timePicker").getInt(null));
					 minutePicker = (NumberPicker) timePicker.findViewById(Class.forName("com.android.internal.R$id").getField("minute").getInt(null));
				 }
	        	else{
					 timePicker = (TimePicker) findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
					 minutePicker = (NumberPicker) timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
				 }
	        	// Without a minute spinner the dialog falls back to ordinary minutes and sets the
	        	// real minute on the picker.
	        	if(minutePicker == null) {
	        		usavecchiomodo = true;
	        		timePicker.setCurrentMinute(minuto);
	        	}
	        	else{
	        	minutePicker.setMinValue(0);
	            // Twelve positions, 0 to 11, each labelled with its minute: "00", "05" … "55".
	            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
	            List<String> displayedValues = new ArrayList<String>();
	            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
	               displayedValues.add(String.format("%02d", i));
	            }
	            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
	            }
	
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	
	}
}
