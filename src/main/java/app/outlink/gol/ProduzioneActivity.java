/*
 * Shows the production activities the logged user may work on, read from the local database into a
 * RecyclerView, and lets the user filter them by search text, open or closed state, operator,
 * competence group and assigned or unassigned status, or switch to every activity of one
 * production order (cycle mode). Each filter control changes a field and calls popolaListView,
 * whose AsyncTask reads the search text on the UI thread, builds and runs the SQL in the
 * background, flags rows linked to traceability-critical products and hands the rows to
 * BaseAdapterProduzione. Static helpers reach the screen through the static ctx field to build the
 * per-activity options menu, open or download drawings, and create or delete test-report rows, so
 * a live instance must have set ctx in onCreate first. Results of the time-edit and piece-count
 * screens come back through onActivityResult and reload the list.
 */
package app.outlink.gol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.adapters.BaseAdapterProduzione;
import app.outlink.gol.adapters.BaseAdapterProduzioneMenu;
import app.outlink.gol.tables.AssModelliDatiUlterioriAttivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.FileProduzioneProgettiAttivita;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ProduzioneActivity extends GOLActivity {
	/**
	 * Values of statoSelezionato: STATO_CHIUSO limits the list to statoAttivita 'H' or 'I', and
	 * any other value shows the remaining states.
	 */
	public static final int STATO_APERTO = 0;
	public static final int STATO_CHIUSO = 1;
	/**
	 * Request codes passed to startActivityForResult from openMenu; onActivityResult reloads the
	 * list for either one when the result is RESULT_OK, and POPUP_STATO_QTA may also start a
	 * synchronisation.
	 */
	public static final int MODIFICA_TEMPI = 6;
	public static final int POPUP_STATO_QTA = 7;
	EditText editTextCerca;
	RecyclerView lista;
	Parcelable state = null;
	CheckBox chkNonAssegnate = null;
	CheckBox chkSoloNonAssegnate = null;
	ViewPager mViewPager;
	LinearLayout relativeFiltri = null;
	private String filtroRicerca = "";
	/**
	 * Backing list shared with BaseAdapterProduzione: onPostExecute clears and refills this same
	 * instance, so notifyDataSetChanged is enough while the adapter is kept.
	 */
	private ArrayList<ContentValues> arrayListAttivita = new ArrayList<ContentValues>();
	/**
	 * Current screen instance used by the static helpers to build dialogs, open the database and
	 * start activities; set in onCreate and cleared in onDestroy only while it still points to the
	 * instance being destroyed.
	 */
	static Activity ctx;
	/**
	 * SQL fragment adding the operators who share the user's groups; null means not built yet, so
	 * doInBackground computes it once and then reuses the cached text, even when it came out
	 * empty.
	 */
	private String filtroaggiuntivo = null;
	/**
	 * SQL fragment for unassigned activities of the user's groups, built in the same one-time pass
	 * as filtroaggiuntivo; it starts as a comma-prefixed id list and becomes an OR clause only
	 * when filtroaggiuntivo is not empty.
	 */
	private String filtroOperatoreNull="";
	private BaseAdapterProduzione myAdapterProduzione;
	/**
	 * Ids of operators found in the user's groups, each at most once and never the user's own id;
	 * filled by the first load and read by selezionaOperatore to limit the operator choices.
	 */
	private ArrayList operatoriFiltro = new ArrayList();
	/**
	 * Operator filter; starts as the logged contact, and 0 means no restriction beyond the base
	 * visibility clause.
	 */
	private int idOperatoreSelezionato = 0;
	private int tipoOrdinamento = 0;
	private int statoSelezionato = 0;
	TextView spinnerOperatore;
	/**
	 * Mirrors of the two check boxes, kept mutually exclusive by their listeners: both may be
	 * false, at most one is true.
	 */
	private boolean vediNonAssegnate = true;
	private boolean vediSoloNoAssegnate = false;
	/**
	 * Guard that lets one check box listener change the other box without the other listener
	 * saving preferences and reloading a second time.
	 */
	private boolean abilitaListenerChkNonAssegnate = true;
	TextView spinnerCompetenza;
	/**
	 * Competence filter ids, 0 meaning none; when the sub-group id is nonzero its condition
	 * replaces the group condition.
	 */
	private int idCompetenzaSelezionata = 0;
	private int idSottoCompetenzaSelezionata = 0;
	/**
	 * The list query is built only while this is 0.
	 */
	private int filtroIdDaPlanner = 0;
	/**
	 * Cache for the competence dialog: the key is the group id, and the list holds the group entry
	 * first and then its distinct sub-groups; filled on the first selezionaCompetenza call only.
	 */
	private Map<Integer, ArrayList<ContentValues>> mapCompetenze = new HashMap<Integer, ArrayList<ContentValues>>();
	/**
	 * Production order shown in cycle mode; nonzero selects cycle mode in onCreate and
	 * refreshList, and any non-cycle load sets it back to 0 in onPreExecute.
	 */
	private int idOrdineProduzione = 0;
	/**
	 * Mode the current adapter was built for; onPostExecute compares it with the requested mode to
	 * decide whether the adapter must be rebuilt.
	 */
	private boolean isViewCicloProduzione = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard closed on entry even though the search field is part of the
		// layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_produzione);

		lista = (RecyclerView) findViewById(R.id.listView);
		editTextCerca = (EditText) findViewById(R.id.editTextCercaAttivita);


		spinnerOperatore = (TextView) findViewById(R.id.spinnerOperatore);
		// The operator label and id start as the logged contact, so the first load shows that
		// user's activities.
		spinnerOperatore.setText(Sessione.getNomeContatto());
		idOperatoreSelezionato = Sessione.getidContatto();
		
		spinnerCompetenza = (TextView) findViewById(R.id.spinnerCompetenza);

		relativeFiltri = (LinearLayout) findViewById(R.id.relativeFiltri);

		// Published for the static helpers; must be set before any of them runs.
		ctx = this;

		// The check box states persist in the "AppPrefs" file so they survive restarts; both
		// listeners share this editor.
		final SharedPreferences prPrefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor PrefsEditor = prPrefs.edit();

		//leggo le preferenze dei filtri sulle attività non assegnate
		vediNonAssegnate =  prPrefs.getBoolean("nonAssegnateCheck", true);
		vediSoloNoAssegnate =  prPrefs.getBoolean("soloNonAssegnateCheck", false);

		chkNonAssegnate = (CheckBox) findViewById(R.id.chkNonAssegnate);
		chkNonAssegnate.setChecked(vediNonAssegnate);
		// Checking this box clears the other one with the guard off, so the other listener skips
		// its body, then both keys are saved; unchecking only saves false. Either way the list
		// reloads in non-cycle mode. Example: with the "solo" box checked, checking this one ends
		// with nonAssegnateCheck true and soloNonAssegnateCheck false.
		chkNonAssegnate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) 
			{
				if (abilitaListenerChkNonAssegnate)
				{
					vediNonAssegnate = checked;
					if (vediNonAssegnate)
					{
						abilitaListenerChkNonAssegnate = false;
						chkSoloNonAssegnate.setChecked(false);
						vediSoloNoAssegnate = false;
						abilitaListenerChkNonAssegnate = true;
						
						PrefsEditor.putBoolean("nonAssegnateCheck", true);
						PrefsEditor.apply();
						
						PrefsEditor.putBoolean("soloNonAssegnateCheck", false);
						PrefsEditor.apply();
					}
					else
					{
						PrefsEditor.putBoolean("nonAssegnateCheck", false);
						PrefsEditor.apply();
					}
					popolaListView(false);
				}
			}
		});
		
		chkSoloNonAssegnate = (CheckBox) findViewById(R.id.chkSoloNonAssegnate);
		chkSoloNonAssegnate.setChecked(vediSoloNoAssegnate);
		// Mirror of the listener above with the roles swapped, so the two boxes never end up both
		// checked.
		chkSoloNonAssegnate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) 
			{
				if (abilitaListenerChkNonAssegnate)
				{
					vediSoloNoAssegnate = checked;
					if (vediSoloNoAssegnate)
					{
						abilitaListenerChkNonAssegnate = false;
						chkNonAssegnate.setChecked(false);
						vediNonAssegnate = false;
						abilitaListenerChkNonAssegnate = true;
						
						PrefsEditor.putBoolean("soloNonAssegnateCheck", true);
						PrefsEditor.apply();
						
						PrefsEditor.putBoolean("nonAssegnateCheck", false);
						PrefsEditor.apply();
					}
					else
					{
						PrefsEditor.putBoolean("soloNonAssegnateCheck", false);
						PrefsEditor.apply();
					}
					popolaListView(false);
				}
			}
		});

		// Every edit of the search text reloads the list in non-cycle mode; the text itself is
		// read in onPreExecute.
		editTextCerca.addTextChangedListener(new TextWatcher() 
		{     
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s) 
			{                
				popolaListView(false);
			}
		});

		// An order id in the intent opens the screen in cycle mode; the extra is then set to 0 on
		// the intent so later reads of getIntent() see normal mode.
		idOrdineProduzione = getIntent().getIntExtra("idOrdineProduzione", 0);
		getIntent().putExtra("idOrdineProduzione", 0);
		if (idOrdineProduzione != 0)
		{
			isViewCicloProduzione = true;
			popolaListView(true);
		}
		else
		{
			isViewCicloProduzione = false;
			popolaListView(false);

		}

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the adapter's refresh timer before the screen goes away.
		if (myAdapterProduzione != null)
		{
			myAdapterProduzione.fermaAggiornamentoTimer();
		}
		// A newer instance started by the "Ciclo completo" option may already have replaced ctx;
		// clearing it only when it still refers to this instance keeps the newer one usable by the
		// static helpers.
		if (ctx == this)
		{
			ctx = null;
		}
	}

	/**
	 *   Chiude l'activity.
	 *   @param view
	 */
	public void chiudi (View view)
	{
		finish();
	}

	/**
	 *   Ricarica la lista delle attività.
	 */
	private void refreshList() 
	{
		// Reloads in the current mode: cycle mode while an order id is set, which holds only until
		// a non-cycle load resets it to 0.
		if (idOrdineProduzione != 0)
		{
			popolaListView(true);
		}
		else
		{
			popolaListView(false);
		}
	}

	/**
	 * Fills the search box with the given text, for example a lot code, and reloads in non-cycle
	 * mode, which leaves any order cycle view.
	 */
	public void impostaRicercaLotto(String ricerca)
	{
		editTextCerca.setText(ricerca);
		popolaListView(false);
	}

	/**
	 * Builds and shows the options dialog for one production activity: it first counts drawings,
	 * materials and tools, writes the counts into the option labels, then wires group and child
	 * clicks to the screen or action each label stands for. Static, so it relies on ctx holding a
	 * live ProduzioneActivity.
	 */
	public static void openMenu(final int idAttivitaProduzione)
	{
		DatabaseHandler db = new DatabaseHandler(ctx);
		
		// Drawings come from two sources joined by UNION: files attached to the quote activity
		// behind the order, only when Attivita.produzione is 1 and the file has no
		// bill-of-activity link (id NULL, the text 'null' or empty), plus files attached to this
		// activity's distinta. The literal tipoFile column records the source table, which the
		// download request sends back; UNION also drops identical rows.
		final ArrayList listaDisegni = db.eseguiQuery("SELECT " +
				"FileProduzioneProgettiAttivita.idFileProduzioneProgettiAttivita AS idFile, " +
				"FileProduzioneProgettiAttivita.nomeFile AS nomeFile, " +
				"FileProduzioneProgettiAttivita.nomeFittizzio AS nomeFittizio, " +
				"'FileProduzioneProgettiAttivita' AS tipoFile " +
				"FROM AttivitaProduzione " +
				"LEFT JOIN OrdiniProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione " +
				"LEFT JOIN OrdiniProduzioneDettaglio ON OrdiniProduzione.idOrdiniProduzione = OrdiniProduzioneDettaglio.idOrdiniProduzione " +
				"LEFT JOIN OrdiniPreventiviDettaglio ON OrdiniProduzioneDettaglio.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
				"LEFT JOIN Attivita ON Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
				"INNER JOIN FileProduzioneProgettiAttivita ON FileProduzioneProgettiAttivita.idAttivita = Attivita.idAttivita " +
				"WHERE AttivitaProduzione.idAttivitaProduzione = " + idAttivitaProduzione + " " +
				"AND Attivita.produzione IS NOT NULL " +
				"AND Attivita.produzione = 1 " +
				"AND (FileProduzioneProgettiAttivita.idFileProgettiDistintaAttivita IS NULL " +
				"OR FileProduzioneProgettiAttivita.idFileProgettiDistintaAttivita = 'null' " +
				"OR FileProduzioneProgettiAttivita.idFileProgettiDistintaAttivita = '') " +
				"UNION " +
				"SELECT " +
				"FileProgettiDistintaAttivita.idFileProgettiDistintaAttivita AS idFile, " +
				"FileProgettiDistintaAttivita.nomeFile AS nomeFile, " +
				"FileProgettiDistintaAttivita.nomeFittizzio AS nomeFittizio, " +
				"'FileProgettiDistintaAttivita' AS tipoFile " +
				"FROM AttivitaProduzione " +
				"INNER JOIN FileProgettiDistintaAttivita ON FileProgettiDistintaAttivita.idDistintaAttivita = AttivitaProduzione.idDistintaAttivita " +
				"WHERE AttivitaProduzione.idAttivitaProduzione = " + idAttivitaProduzione, null);
		
		// Counts of materials and tools listed on the activity's distinta; used only when no
		// traceability extras exist.
		ContentValues recordTotaleMateriali = db.getRecord("SELECT COUNT(*) AS tot FROM AssDistintaAttivitaMateriali " +
				"LEFT JOIN AttivitaProduzione ON AttivitaProduzione.idDistintaAttivita = AssDistintaAttivitaMateriali.idDistintaAttivita " +
				"WHERE idAttivitaProduzione = " + idAttivitaProduzione);
		
		ContentValues recordTotaleUtensili = db.getRecord("SELECT COUNT(*) AS tot FROM AssDistintaAttivitaUtensili " +
				"LEFT JOIN AttivitaProduzione ON AttivitaProduzione.idDistintaAttivita = AssDistintaAttivitaUtensili.idDistintaAttivita " +
				"WHERE idAttivitaProduzione = " + idAttivitaProduzione);
		
		// Counts of materials and tools attached for traceability to the quote activity behind the
		// order; the INNER JOINs count only rows whose product exists.
		ContentValues recordTotaleMaterialiAggiuntiviTracciabilita = db.getRecord("SELECT COUNT(*) AS tot FROM AttivitaProduzione " +
				"LEFT JOIN OrdiniProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione " +
				"LEFT JOIN OrdiniProduzioneDettaglio ON OrdiniProduzione.idOrdiniProduzione = OrdiniProduzioneDettaglio.idOrdiniProduzione " +
				"LEFT JOIN OrdiniPreventiviDettaglio ON OrdiniProduzioneDettaglio.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
				"LEFT JOIN Attivita ON Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
				"INNER JOIN AssProduzioneAttivitaMateriali ON AssProduzioneAttivitaMateriali.idAttivita = Attivita.idAttivita " +
				"INNER JOIN Prodotti ON Prodotti.idProdotto = AssProduzioneAttivitaMateriali.idProdotto " +
				"WHERE AttivitaProduzione.idAttivitaProduzione = " + idAttivitaProduzione);
		
		ContentValues recordTotaleUtensiliAggiuntiviTracciabilita = db.getRecord("SELECT COUNT(*) AS tot FROM AttivitaProduzione " +
				"LEFT JOIN OrdiniProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione " +
				"LEFT JOIN OrdiniProduzioneDettaglio ON OrdiniProduzione.idOrdiniProduzione = OrdiniProduzioneDettaglio.idOrdiniProduzione " +
				"LEFT JOIN OrdiniPreventiviDettaglio ON OrdiniProduzioneDettaglio.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
				"LEFT JOIN Attivita ON Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
				"INNER JOIN AssProduzioneAttivitaUtensili ON AssProduzioneAttivitaUtensili.idAttivita = Attivita.idAttivita " +
				"INNER JOIN Prodotti ON Prodotti.idProdotto = AssProduzioneAttivitaUtensili.idProdotto " +
				"WHERE AttivitaProduzione.idAttivitaProduzione = " + idAttivitaProduzione);
		db.close();
		
		//totali
		int totaleMateriali = 0;
		int totaleUtensili = 0;
		
		// A COUNT(*) query returns one row even with no matches, so tot is 0 rather than missing.
		int totaleMaterialiAggiuntiviTracciabilita = recordTotaleMaterialiAggiuntiviTracciabilita.getAsInteger("tot");
		int totaleMaterialiDistintaAttivita = recordTotaleMateriali.getAsInteger("tot");
		
		int totaleUtensiliAggiuntiviTracciabilita = recordTotaleUtensiliAggiuntiviTracciabilita.getAsInteger("tot");
		int totaleUtensiliDistintaAttivita = recordTotaleUtensili.getAsInteger("tot");
		
		// Traceability extras take priority over the distinta list whenever there is at least one.
		// Example: 0 extras and 4 distinta materials give "Materiale (4)"; 2 extras and 4 distinta
		// materials give "Materiale (2)".
		if (totaleMaterialiAggiuntiviTracciabilita > 0)
		{
			totaleMateriali = totaleMaterialiAggiuntiviTracciabilita;
		}
		else
		{
			totaleMateriali = totaleMaterialiDistintaAttivita;
		}
		
		if (totaleUtensiliAggiuntiviTracciabilita > 0)
		{
			totaleUtensili = totaleUtensiliAggiuntiviTracciabilita;
		}
		else
		{
			totaleUtensili = totaleUtensiliDistintaAttivita;
		}
		
		// The click listener finds options by their text, exactly for fixed labels and by prefix
		// for labels carrying a count, so any label change here needs the same change below.
		final ArrayList options = new ArrayList(); 
		
		options.add("Ciclo completo");
		options.add("Materiale (" + totaleMateriali + ")");
		options.add("Disegni (" + listaDisegni.size() + ")");
		options.add("Test Report");
		options.add("Utensili (" + totaleUtensili + ")");
		options.add("Modifica tempi");
		options.add("Numero pezzi");

		// The map passed to the adapter holds the drawing list, under the exact group label, only
		// when there are two or more drawings; with one drawing a group click opens it directly.
		final HashMap map = new HashMap();
		if (listaDisegni.size() > 1)
		{
			map.put("Disegni (" + listaDisegni.size() + ")", listaDisegni);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		View checkBoxLayout;
		
		// The dialog body is an ExpandableListView inflated from menu_alert_produzione; the
		// listeners are attached to that view after show.
		checkBoxLayout = ctx.getLayoutInflater().inflate(R.layout.menu_alert_produzione, null);
		builder.setView(checkBoxLayout);
		builder.setTitle(ctx.getResources().getString(R.string.opzioni));
		ExpandableListView listaOpzioni = (ExpandableListView) checkBoxLayout.findViewById(R.id.listaOpzioniMenu);
		listaOpzioni.setAdapter(new BaseAdapterProduzioneMenu(ctx, options, map));
		listaOpzioni.setGroupIndicator(null);
        // A failure while showing is caught, so the method still goes on to attach the listeners.
        try {
        	builder.show();
        }
        catch(Exception ex1)
        {
        	ex1.getMessage();
        }
        // Final copies of the totals so the anonymous listener can read them.
        final int totaleMateriali2 = totaleMateriali;
        final int totaleUtensili2 = totaleUtensili;
		listaOpzioni.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
			{
				// "Ciclo completo" reopens this screen in cycle mode for the activity's order;
				// COALESCE turns a missing order into 0, which opens normal mode instead. With
				// CLEAR_TOP and the default launch mode the existing instance in the task is
				// finished and a fresh one created, so onCreate reads the new extra.
				if (((String) options.get(groupPosition)).compareToIgnoreCase("Ciclo completo") == 0)
				{
					DatabaseHandler db = new DatabaseHandler(ctx);
					ContentValues record = db.getRecord("SELECT COALESCE(idOrdiniProduzione,0) AS idOrdineProduzione FROM AttivitaProduzione WHERE idAttivitaProduzione = " + idAttivitaProduzione);
					db.close();
					
					int idOrdine = record.getAsInteger("idOrdineProduzione");
					Intent intent = new Intent(ctx, ProduzioneActivity.class);
					intent.putExtra("idOrdineProduzione", idOrdine);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ctx.startActivity(intent);
					return true;
					
				}
				else if (((String) options.get(groupPosition)).startsWith("Materiale") && totaleMateriali2 > 0)
				{
					DatabaseHandler db = new DatabaseHandler(ctx);
					ContentValues record = db.getRecord("SELECT COALESCE(idOrdiniProduzione,0) AS idOrdineProduzione FROM AttivitaProduzione WHERE idAttivitaProduzione = " + idAttivitaProduzione);
					db.close();
					
					int idOrdine = record.getAsInteger("idOrdineProduzione");
					Intent intent = new Intent(ctx, ListaMaterialeProduzione.class);
					intent.putExtra("idAttivitaProduzione", idAttivitaProduzione);
					intent.putExtra("idOrdineProduzione", idOrdine);
					ctx.startActivity(intent);
					return true;
				}
				else if (((String) options.get(groupPosition)).compareToIgnoreCase("Test report") == 0)
				{
					DatabaseHandler dbLoc = new DatabaseHandler(ctx);
					ContentValues record = dbLoc.getRecord("SELECT idDatoUlterioreAttivita FROM DatiUlterioriAttivita WHERE idAttivitaProduzione = " + idAttivitaProduzione + " LIMIT 1");
					dbLoc.close();
					if (record != null && record.getAsString("idDatoUlterioreAttivita") != null)
					{
						String[] items = new String[] {ctx.getString(R.string.compila)+" / "+ctx.getString(R.string.modifica), ctx.getString(R.string.elimina)};
						Utility.mostraSelezioneDialog(ctx.getString(R.string.attenzione), items, ctx, new DialogInterface.OnClickListener() 
						{	
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								if (which == 0)
								{
									Utility.apriFinestraDatiUlterioriProduzione(ctx, idAttivitaProduzione);
								}
								if (which == 1)
								{
									apriFinestraDatiUlterioriElimina(ctx, idAttivitaProduzione);
								}
							}
						});
					}
					else
					{
						if (idAttivitaProduzione < 0)
						{
							Utility.mostraDialog(ctx.getString(R.string.attenzione), ctx.getString(R.string.sincronizzazione_necessaria), ctx, "OK");
						}
						else
						{
							_selezionaModelloDatoUlteriore(idAttivitaProduzione, ctx);
						}
					}
				}
				// This starts a new if chain rather than continuing the one above; the labels
				// differ, so at most one branch of it runs for a given option.
				if (((String) options.get(groupPosition)).startsWith("Utensili") && totaleUtensili2 > 0)
				{
					Intent intent = new Intent(ctx, ListaUtensiliProduzione.class);
					intent.putExtra("idAttivitaProduzione", idAttivitaProduzione);
					ctx.startActivity(intent);
					return true;
				}
				else if (((String) options.get(groupPosition)).compareToIgnoreCase("Modifica tempi") == 0)
				{
					DatabaseHandler dbLoc = new DatabaseHandler(ctx);
					ContentValues recordAttivita = dbLoc.getRecord("SELECT COALESCE(statoAttivita,'') AS statoAttivita FROM AttivitaProduzione WHERE idAttivitaProduzione = " + idAttivitaProduzione);
					dbLoc.close();
					if (recordAttivita != null)
					{
						if (recordAttivita.getAsString("statoAttivita").compareToIgnoreCase("H") != 0)
						{
							Intent intent = new Intent(ctx, ModificaTempiProduzione.class);
							intent.putExtra("idAttivitaProduzione", idAttivitaProduzione);
							ctx.startActivityForResult(intent, MODIFICA_TEMPI);
							return true;
						}
					}
				}
				else if (((String) options.get(groupPosition)).compareToIgnoreCase("Numero pezzi") == 0)
				{
					// The piece-count screen reports back with POPUP_STATO_QTA, and its
					// pendingUpload extra decides whether a synchronisation starts.
					Intent intent = new Intent(ctx, CompilaPezziProduzione.class);
					intent.putExtra("idAttivitaProduzione", idAttivitaProduzione);
					ctx.startActivityForResult(intent, POPUP_STATO_QTA);
					return true;
				}

				// A single drawing opens on a group click; with several, returning false lets the
				// ExpandableListView expand the group and show them as children.
				if (((String) options.get(groupPosition)).startsWith("Disegni") && listaDisegni.size() == 1)
				{
					ContentValues cv = (ContentValues) listaDisegni.get(0);
					openOrDownloadFile(cv);
				}
				// Returning false keeps the default group handling, which expands or collapses the
				// group.
				return false;
				
			}
		});
		listaOpzioni.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// childPosition indexes listaDisegni directly, so the children must appear in the
				// order of that list.
				if (((String) options.get(groupPosition)).startsWith("Disegni"))
				{
					ContentValues cv = (ContentValues) listaDisegni.get(childPosition);
					openOrDownloadFile(cv);
				}
				return false;
			}

		});
	}	

	/**
	 * Reloads the list asynchronously: true lists every activity of idOrdineProduzione, false
	 * applies the user visibility clause and all filters. Views are read and changed only in
	 * onPreExecute and onPostExecute; doInBackground builds and runs the queries and, on the first
	 * call, also fills the cached filter fields.
	 */
	public void popolaListView(final boolean _showCicloProduzione) {
		
		new AsyncTask<Void, Void, ArrayList<ContentValues>>()
		{
			String ricercaTestuale = "";
			
			@Override
			protected void onPreExecute() 
			{
				super.onPreExecute();
				
				// The search text is copied here, on the UI thread, because doInBackground does
				// not touch views.
				filtroRicerca = editTextCerca.getText().toString();
				ricercaTestuale = editTextCerca.getText().toString();
				lista.setVisibility(View.GONE);
				findViewById(R.id.progressBarCaricamento).setVisibility(View.VISIBLE);
				// A non-cycle load leaves cycle mode for good, so later refreshList calls will not
				// return to the order.
				if (!_showCicloProduzione)
				{
					idOrdineProduzione = 0;
				}
				
			}
			
			@Override
			protected ArrayList<ContentValues> doInBackground(Void... params) 
			{
				String ricerca = "";

				DatabaseHandler db = new DatabaseHandler(ProduzioneActivity.this);

				// One-time pass: collects the user's groups, then every operator of those groups.
				// Example: groups 3 and 5, operators 10 and 12 in group 3 and 12 in group 5 give
				// filtroaggiuntivo " or idOperatoreAttivita in (10,12,12)" and filtroOperatoreNull
				// " or (idOperatoreAttivita is null and AttivitaProduzione.idGruppo in (3,5))".
				if (filtroaggiuntivo == null )
				{
					filtroaggiuntivo = "";
					ArrayList listaGruppi = new ArrayList();
					// Users enabled for all competences take every group, users enabled for their
					// own take the groups they belong to; when both rights apply a group id can
					// appear twice.
					if(Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttTutteCompetenze())
					{
						listaGruppi.addAll(db.eseguiQuery("select idGruppo from gruppi",null));
					}
					if(Sessione.getTipoUtenza().isAbilitatoAssegnazioneAttProprieCompetenze())
					{
						listaGruppi.addAll(db.eseguiQuery("select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss="+ Sessione.getidContatto(),null));
					}
					if (listaGruppi.size() > 0)
					{
						for(int i =0 ; i< listaGruppi.size() ;i++)
						{
							int idGruppo = ((ContentValues) listaGruppi.get(i)).getAsInteger("idGruppo");
							filtroOperatoreNull = filtroOperatoreNull + "," + idGruppo;
							//cerco gli operatori associati al gruppo
							ArrayList<ContentValues> operatori = db.eseguiQuery("select idOperatoreAss from AssociazioneGruppoOperatore where idGruppo="+idGruppo,null);
							if(operatori.size()>0)
							{
								for(int y =0 ; y<operatori.size() ; y++)
								{
									Integer idOperatore = operatori.get(y).getAsInteger("idOperatoreAss");
									//se l'operatore associato al gruppo non è presente all'interno della lista degli operatori lo aggiungo
									//non inserisco mai il mio ID 
									if( !(operatoriFiltro.contains(idOperatore)) && ( idOperatore != Sessione.getidContatto() )  )
									{
										operatoriFiltro.add(idOperatore);
									}
									int y1 = idOperatore;
									filtroaggiuntivo = filtroaggiuntivo + "," + y1;
								} 
							}
						}
						// Drops the leading comma before wrapping the ids in the OR clause.
						if(!(filtroaggiuntivo.matches("")))
						{
							filtroaggiuntivo = filtroaggiuntivo.substring(1);
							filtroaggiuntivo = " or idOperatoreAttivita in (" + filtroaggiuntivo + ")";
						}
					}
					// The group list becomes its OR clause only after the operator clause exists;
					// the leading comma is stripped the same way.
					if(!(filtroaggiuntivo.matches("")) && (  !(filtroOperatoreNull.matches("")) ))
					{
						filtroOperatoreNull = filtroOperatoreNull.substring(1);
						filtroOperatoreNull = " or (idOperatoreAttivita is null and AttivitaProduzione.idGruppo in ("+filtroOperatoreNull+"))";
					}
				}
				
				String[] parameters = null;
				// Without group operators only the description is searched, with one bound value;
				// otherwise ten LIKE conditions cover description, lot, product code and name,
				// job, operator names in both orders and group name. The count of '?' must equal
				// the array length. Example: typing "ab" binds "%ab%" ten times.
				if (filtroaggiuntivo.matches("")) 
				{
					if(filtroRicerca.matches("")) //se non sta ricercando
					{	
						ricerca = "";
						 parameters = null;
					}
					else
					{
						 parameters = new String[]{"%" + filtroRicerca + "%"};
						ricerca = " and (AttivitaProduzione.Descrizione like ?) ";
					}
				}
				else
				{
					if(filtroRicerca.matches("")) //se non sta ricercando
					{
						ricerca = "";
						parameters = null;
					}
					else
					{
						 parameters = new String[]{"%" + filtroRicerca + "%", "%" 
								 + filtroRicerca + "%", "%" + filtroRicerca + "%", 
								 "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", 
								 "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", 
								 "%" + filtroRicerca + "%", "%" + filtroRicerca + "%", 
								 "%" + filtroRicerca + "%"};
						ricerca = " and (AttivitaProduzione.Descrizione like ? "
								+ "or OrdiniProduzione.codiceLottoProduzione like ? "
								+ "or Prodotti.CodiceProdotto like ? "
								+ "or Prodotti.Prodotto like ? "
								+ "or Lavorazioni.descrizione like ? "
								+ "or Contatti.Nome like ? "
								+ "or Contatti.Cognome like ? "
								+ "or Contatti.Nome ||' '|| Contatti.Cognome like ? "
								+ "or Contatti.Cognome ||' '|| Contatti.Nome like ? "
								+ "or Gruppi.Nome like ?) ";
					}
				}
				
				// Closed means state 'H' or 'I'. Open uses <>, and in SQL a row with NULL state
				// satisfies neither filter.
				String filtroStatoDaVedere = "";
				if (statoSelezionato == STATO_CHIUSO)
				{
					//stato chiuso
					filtroStatoDaVedere = " and (AttivitaProduzione.statoAttivita='H' or AttivitaProduzione.statoAttivita = 'I') ";
				}
				else
				{
					//stato aperto
					filtroStatoDaVedere = " and AttivitaProduzione.statoAttivita<>'H' and AttivitaProduzione.statoAttivita <> 'I' ";
				}
				
				String filtroOperatore = "";
				// Example with operator 7 selected: no box checked gives only operator 7; "non
				// assegnate" gives operator 7 or unassigned; "solo non assegnate" gives only
				// unassigned. If both flags were true the later assignment would win.
				if (idOperatoreSelezionato != 0)
				{
					if (!vediNonAssegnate && !vediSoloNoAssegnate)
					{
						//se seleziono un operatore e non è attivo il checkbox posso vedere solo le attività dell'operatore
						filtroOperatore = " and (AttivitaProduzione.idOperatoreAttivita=" + idOperatoreSelezionato + ")";
					}
					else
					{
						//se seleziono un operatore e è selezionato il checkbox
						if (vediNonAssegnate)
						{
							filtroOperatore = " and (AttivitaProduzione.idOperatoreAttivita=" + idOperatoreSelezionato + " or AttivitaProduzione.idOperatoreAttivita is null)";
						}
						if (vediSoloNoAssegnate)
						{
							filtroOperatore = " and (AttivitaProduzione.idOperatoreAttivita is null)";
						}
					}
				}
				
				String filtroOperatoreX = "";
				if (idOperatoreSelezionato != 0)
				{
					
					if (vediSoloNoAssegnate)
					{
						//se seleziono un operatore e è selezionato il checkbox
						filtroOperatoreX = " and AttivitaProduzione.idGruppo is null";
					}
				}
				
				String filtroCompetenza = "";
				// Example: group 4 with sub-group 9 selected yields only "idGruppoDettaglio = 9",
				// because the second assignment overwrites the group condition.
				if (idCompetenzaSelezionata != 0)
				{
					filtroCompetenza = " and AttivitaProduzione.idGruppo = " + idCompetenzaSelezionata;
				}
				if (idSottoCompetenzaSelezionata != 0)
				{
					filtroCompetenza = " and AttivitaProduzione.idGruppoDettaglio = " + idSottoCompetenzaSelezionata;
				}
				
				String query = "";
				if (filtroIdDaPlanner == 0)
				{
					// The company flag is read once and inlined as a constant column so every row
					// carries it to the adapter; without a company record it stays 0.
					ContentValues record = db.getRecord("select COALESCE(insObblNumPezziStopLavorazione,0) as insNumPezziStopLav from Ditte where idDitta = "+Sessione.getIdDitta());
					String numPezziStopLav = "0";
					if (record != null && record.size() > 0)
					{
						numPezziStopLav = record.getAsInteger("insNumPezziStopLav")+"";
					}
					
					// The INNER JOIN on OrdiniProduzione leaves out activities without an order,
					// and the WHERE on StatoProduzione drops orders in state 3 or above and orders
					// with no StatoProduzione row, because NULL < 3 is not true. mostraDettagli
					// starts at 0 in every row.
					query = "SELECT 0 AS mostraDettagli, " + 
							   numPezziStopLav + " AS insNumPezziStopLav, " +
							   "AttivitaProduzione.idAttivitaProduzione, " +
							   "AttivitaProduzione.Descrizione AS attivita_descrizione, " +
							   "AttivitaProduzione.idOperatoreAttivita, " +
							   "tempoPrevistoSecondi, " +
							   "orePrevisteCalc, " +
							   "minutiPrevistiCalc, " +
							   "secondiPrevistiCalc, " +
							   "AttivitaProduzione.dataPrevista, " +
							   "numeroOperatori, " +
							   "statoAttivita, " +
							   "NumPezzi, " +
							   "numPezziProdotti, " +
							   "esclusoDallaProduzione, " +
							   "tempoAttrezzaggioSecondi, " +
							   "tempoMantenimentoSecondi, " +
							   "tempoLavorazioneSecondi, " +
							   "oreAttrezzaggioCalc, " +
							   "minutiAttrezzaggioCalc, " +
							   "secondiAttrezzaggioCalc, " +
							   "oreMantenimentoCalc, " +
							   "minutiMantenimentoCalc, " +
							   "secondiMantenimentoCalc, " +
							   "oreLavorazioneCalc, " +
							   "minutiLavorazioneCalc, " +
							   "secondiLavorazioneCalc, " +
							   "Lavorazioni.codice AS lavorazioni_codice, " +
							   "Lavorazioni.descrizione AS lavorazioni_descrizione, " +
							   "Lavorazioni.OreAttrezzaggio AS lavorazioni_oreAttrezzaggio, " +
							   "Lavorazioni.MinutiAttrezzaggio AS lavorazioni_minutiAttrezzaggio, " +
							   "Lavorazioni.OreMantenimento AS lavorazioni_oreMantenimento, " +
							   "Lavorazioni.MinutiMantenimento AS lavorazioni_minutiMantenimento, " +
							   "Lavorazioni.NumPezziMantenimento AS lavorazioni_pezziMantenimento, " +
							   "obsoleto, " +
							   "COALESCE(possibilitaGestioneTracciabilitaAPP,0) AS possibilitaGestioneTracciabilitaAPP, " +
							   "ProduzioneReparti.nome AS reparti_nome, " +
							   "ProduzioneReparti.descrizione AS reparti_descrizione, " +
							   "COALESCE(faseEsterna,0) AS faseEsterna, " +
							   "ProduzioneMacchine.nome AS macchine_nome, " +
							   "ProduzioneMacchine.descrizione AS macchine_descrizione, " +
							   "OrdiniProduzione.idOrdiniProduzione, " +
							   "dataOrdine, " +
							   "OrdiniProduzione.dataPrevista AS ordiniProd_dataPrevista, " +
							   "dataConsegna, " +
							   "QtaTot, " +
							   "OrdiniProduzione.note, " +
							   "codiceLottoProduzione, " +
							   "OrdiniProduzione.idStatoProduzione, " +
							   "StatoProduzione, " +
							   "Prodotto, " +
							   "CodiceProdotto, " +
							   "criticoPerTracciabilita, " +
							   "Prodotti.idProdotto, " +
							   "Contatti.Nome AS nomeOperatore, " +
							   "Contatti.Cognome AS cognomeOperatore, " +
							   "Gruppi.nome AS competenza, " +
							   "Gruppi.idGruppo, " +
							   "GruppiDettagli.nome AS sottoCompetenza, " +
							   "GruppiDettagli.idGruppoDettaglio " +
							   "FROM AttivitaProduzione " +
							   "LEFT JOIN Lavorazioni ON AttivitaProduzione.idLavorazioni = Lavorazioni.idLavorazioni " +
							   "LEFT JOIN ProduzioneReparti ON Lavorazioni.idProduzioneReparti = ProduzioneReparti.idProduzioneReparti " +
							   "LEFT JOIN ProduzioneMacchine ON Lavorazioni.idProduzioneMacchine = ProduzioneMacchine.idProduzioneMacchine " +
							   "INNER JOIN OrdiniProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione " +
							   "LEFT JOIN StatoProduzione ON OrdiniProduzione.idStatoProduzione = StatoProduzione.idStatoProduzione " +
							   "LEFT JOIN Prodotti ON OrdiniProduzione.idProdotto = Prodotti.idProdotto " +
							   "LEFT JOIN Contatti ON AttivitaProduzione.idOperatoreAttivita = Contatti.idContatto " +
							   "LEFT JOIN Gruppi ON AttivitaProduzione.idGruppo = Gruppi.idGruppo " +
							   "LEFT JOIN GruppiDettagli ON AttivitaProduzione.idGruppoDettaglio = GruppiDettagli.idGruppoDettaglio " +
							   "WHERE StatoProduzione.idStatoProduzione < 3 ";
					// Cycle mode ignores operator, state, search and competence filters and lists
					// the whole order.
					if (_showCicloProduzione)
					{
						query += " AND AttivitaProduzione.idOrdiniProduzione = " + idOrdineProduzione + "  ";
					}
					else
					{
						// Resulting shape: ((own activities OR group operators' activities OR
						// unassigned group activities) AND filtroOperatore), then the state,
						// search and competence conditions; being ANDed, filtroOperatore can only
						// narrow the visible set.
						query += " AND (((AttivitaProduzione.idOperatoreAttivita=" + Sessione.getidContatto() + filtroaggiuntivo + filtroOperatoreNull + ")" + filtroOperatore + ") ) "
					    		+ filtroStatoDaVedere + ricerca + filtroCompetenza + "  ";
					}
							// Both modes sort by order due date, lot code, position within the
							// order, activity date and description.
							query += "order by ordiniProd_dataPrevista, codiceLottoProduzione, AttivitaProduzione.posizione, AttivitaProduzione.DataPrevista asc, AttivitaProduzione.Descrizione";
				}
				ArrayList<ContentValues> listaAttivita = db.eseguiQuery(query, parameters);
				
				// segno le attività con materiali, utensili o sottocomponenti critici per la tracciabilità
				Integer presente = 1;
				for (int i = 0; i < listaAttivita.size(); i++)
				{
					boolean critico = false;
					if (db.getRecord("SELECT COUNT(*) AS tot FROM AttivitaProduzione " +
							"LEFT JOIN OrdiniProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione " +
							"LEFT JOIN OrdiniProduzioneDettaglio ON OrdiniProduzione.idOrdiniProduzione = OrdiniProduzioneDettaglio.idOrdiniProduzione " +
							"LEFT JOIN OrdiniPreventiviDettaglio ON OrdiniProduzioneDettaglio.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
							"LEFT JOIN Attivita ON Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
							"INNER JOIN AssProduzioneAttivitaMateriali ON AssProduzioneAttivitaMateriali.idAttivita = Attivita.idAttivita " +
							"INNER JOIN Prodotti ON Prodotti.idProdotto = AssProduzioneAttivitaMateriali.idProdotto " +
							"WHERE AttivitaProduzione.idAttivitaProduzione = " + listaAttivita.get(i).getAsInteger("idAttivitaProduzione") +
							" and criticoPerTracciabilita = 1").getAsInteger("tot") > 0)
					{
						listaAttivita.get(i).put("presenteCritico", presente);
						critico = true;
					}
					if (!critico && db.getRecord("SELECT COUNT(*) AS tot FROM AttivitaProduzione " +
							"LEFT JOIN OrdiniProduzione ON AttivitaProduzione.idOrdiniProduzione = OrdiniProduzione.idOrdiniProduzione " +
							"LEFT JOIN OrdiniProduzioneDettaglio ON OrdiniProduzione.idOrdiniProduzione = OrdiniProduzioneDettaglio.idOrdiniProduzione " +
							"LEFT JOIN OrdiniPreventiviDettaglio ON OrdiniProduzioneDettaglio.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
							"LEFT JOIN Attivita ON Attivita.idOrdinePreventivoDettaglio = OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio " +
							"INNER JOIN AssProduzioneAttivitaUtensili ON AssProduzioneAttivitaUtensili.idAttivita = Attivita.idAttivita " +
							"INNER JOIN Prodotti ON Prodotti.idProdotto = AssProduzioneAttivitaUtensili.idProdotto " +
							"WHERE AttivitaProduzione.idAttivitaProduzione = " + listaAttivita.get(i).getAsInteger("idAttivitaProduzione") +
							" and criticoPerTracciabilita = 1").getAsInteger("tot") > 0)
					{
						listaAttivita.get(i).put("presenteCritico", presente);
						critico = true;
					}
					// The ordered product is found by subquery, and only its direct sub-products
					// in AssDistintaBase are checked.
					if (!critico && db.getRecord("SELECT COUNT(*) AS tot FROM AssDistintaBase " +
							"INNER JOIN Prodotti ON Prodotti.idProdotto = AssDistintaBase.idSottoProdotto " +
							"WHERE criticoPerTracciabilita = 1 " +
							"AND AssDistintaBase.idProdotto = (SELECT idProdotto FROM OrdiniProduzione " +
							"inner join AttivitaProduzione on OrdiniProduzione.idOrdiniProduzione = AttivitaProduzione.idOrdiniProduzione " +
							"where idAttivitaProduzione = " + listaAttivita.get(i).getAsInteger("idAttivitaProduzione") + ")").getAsInteger("tot") > 0)
					{
						listaAttivita.get(i).put("presenteCritico", presente);
						critico = true;
					}
					if (!critico && db.getRecord("SELECT COUNT(*) AS tot FROM AssDistintaAttivitaMateriali " +
							"LEFT JOIN AttivitaProduzione ON AttivitaProduzione.idDistintaAttivita = AssDistintaAttivitaMateriali.idDistintaAttivita " +
							"INNER JOIN Prodotti ON Prodotti.idProdotto = AssDistintaAttivitaMateriali.idProdotto " +
							"WHERE idAttivitaProduzione = " + listaAttivita.get(i).getAsInteger("idAttivitaProduzione") +
							" and criticoPerTracciabilita = 1").getAsInteger("tot") > 0)
					{
						listaAttivita.get(i).put("presenteCritico", presente);
						critico = true;
					}
					if (!critico && db.getRecord("SELECT COUNT(*) AS tot FROM AssDistintaAttivitaUtensili " +
							"LEFT JOIN AttivitaProduzione ON AttivitaProduzione.idDistintaAttivita = AssDistintaAttivitaUtensili.idDistintaAttivita " +
							"INNER JOIN Prodotti ON Prodotti.idProdotto = AssDistintaAttivitaUtensili.idProdotto " +
							"WHERE idAttivitaProduzione = " + listaAttivita.get(i).getAsInteger("idAttivitaProduzione") +
							" and criticoPerTracciabilita = 1").getAsInteger("tot") > 0)
					{
						listaAttivita.get(i).put("presenteCritico", presente);
						critico = true;
					}
					if (!critico)
					{
						listaAttivita.get(i).put("presenteCritico", 0);
					}
				}
				db.close();
				return listaAttivita;
			}
			
			@Override
			protected void onPostExecute(ArrayList<ContentValues> result) 
			{
				super.onPostExecute(result);
				
				// Refills the list instance the adapter already holds instead of replacing it, so
				// an existing adapter sees the new rows.
				if(arrayListAttivita == null) arrayListAttivita = new ArrayList<ContentValues>();
				arrayListAttivita.clear();
				//copio il risultato nella lista usata dall'adapter
				arrayListAttivita.addAll(result);
				
				lista.setVisibility(View.VISIBLE);
				// The layout manager is set only once, on the first load.
				if(lista.getLayoutManager() == null)
				{
					LinearLayoutManager mLayoutManager  = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
					lista.setLayoutManager(mLayoutManager); 
				}
				//Questo if serve per fare in modo che se viene cambiata la modalità di visualizzazione, viene resettato l'adapter
				if(myAdapterProduzione != null && _showCicloProduzione == isViewCicloProduzione)
				{
					myAdapterProduzione.notifyDataSetChanged();
				}
				else
				{
					isViewCicloProduzione = _showCicloProduzione;
					// The old adapter's timer is stopped before it is replaced, so it does not
					// keep running for a detached adapter.
					if (myAdapterProduzione != null) myAdapterProduzione.fermaAggiornamentoTimer();
					myAdapterProduzione = new BaseAdapterProduzione(ProduzioneActivity.this, arrayListAttivita, _showCicloProduzione);
					lista.setAdapter(myAdapterProduzione);
				}
				
				// The list was hidden and the spinner shown in onPreExecute; this restores the
				// normal view.
				findViewById(R.id.progressBarCaricamento).setVisibility(View.GONE);
				
				
			}
		}.execute();
	}
	
	/**
	 * Click handler for the two state tabs: sets statoSelezionato from the clicked view's id,
	 * greys the other tab, highlights the clicked one, hides the pager and reloads in non-cycle
	 * mode. Any other view passed in is only recoloured and reloads with the previous state.
	 */
	public void selezionaStato(View v) 
	{
		mViewPager = (ViewPager) findViewById(R.id.pager);
		if( v.getId() == R.id.filtraAperte)
		{
			statoSelezionato = STATO_APERTO;
			((TextView) findViewById(R.id.filtraChiuse)).setTextColor((ContextCompat.getColor(this,android.R.color.darker_gray)));
			mViewPager.setVisibility(View.GONE);
		} 
		if( v.getId() == R.id.filtraChiuse)
		{
			statoSelezionato = STATO_CHIUSO;
			((TextView) findViewById(R.id.filtraAperte)).setTextColor(ContextCompat.getColor(this,android.R.color.darker_gray));
			mViewPager.setVisibility(View.GONE);
		} 
	
		((TextView) v).setTextColor((ContextCompat.getColor(this, android.R.color.holo_blue_dark)));

		popolaListView(false);
	}

	public void mostraRicerca(View v)
	{
		// Toggles the filter panel; it does not change any filter or reload.
		if(relativeFiltri.getVisibility() == View.VISIBLE)
		{
			relativeFiltri.setVisibility(View.GONE);
		}
		else
		{
			relativeFiltri.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Offers the operators collected in operatoriFiltro. Example: [10, 12] becomes "10,12," and
	 * then "10,12" for the IN list; the query keeps only those that are operators of the current
	 * company, sorted by surname and name.
	 */
	public void selezionaOperatore(View v) 
	{
		String operatori="";
		for(int k=0 ; k< operatoriFiltro.size() ; k++)
		{
			operatori= operatori+operatoriFiltro.get(k)+",";
		}
		if(operatori.length() >1)
		{
			operatori = operatori.substring(0, operatori.length()-1);
		}
		
		final ArrayList operatoriVal;
		DatabaseHandler db = new DatabaseHandler(this);
		operatoriVal = db.eseguiQuery("Select Contatti.* from Contatti inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = Contatti.idContatto where AssociazioneContattiADitte.idDitta="+Sessione.getIdDitta()+" and contatti.Operatore=1 " +
				"and Contatti.idContatto in ("+operatori+")"+" order by Contatti.Cognome, Contatti.Nome",null);
		db.close();

		// No dialog appears when the query returns no rows.
		if (operatoriVal.size()!=0)
		{
			// Two fixed entries come first: an empty label meaning no operator filter, then the
			// logged user; query rows follow from index 2.
			String[] items =new String[operatoriVal.size()+2];
			items[0]="";
			items[1]=Sessione.getNomeContatto();
			for (int i=0; i< operatoriVal.size(); i++)
			{
				items[i+2]= ((ContentValues)operatoriVal.get(i)).getAsString("Cognome") +" " +((ContentValues)operatoriVal.get(i)).getAsString("Nome");	
			}
			final String[] op = items;
			Utility.mostraSelezioneDialog(getString(R.string.filtro_operatore), items,this,new DialogInterface.OnClickListener() 
			{
	
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Example: which 3 maps to operatoriVal.get(1); which 0 clears the filter and
					// which 1 selects the logged user, and the chosen label is shown on the
					// spinner text.
					if(which == 0)
					{
						idOperatoreSelezionato = 0;
					}
					//Seleziona utente
					if(which == 1)
					{
						idOperatoreSelezionato = Sessione.getidContatto();
					}
					if( which > 1)
					{
						
						idOperatoreSelezionato = ((ContentValues)operatoriVal.get(which-2)).getAsInteger("idContatto");
					}
					
					spinnerOperatore.setText(op[which]);
					popolaListView(false);
				}
			});
		}
	}
	
	public void selezionaCompetenza(View v) 
	{
		// The competence list is read from the database only on the first call; later calls reuse
		// mapCompetenze even if activities changed.
		if (mapCompetenze.size() == 0)
		{
			DatabaseHandler db = new DatabaseHandler(this);
			
			// Every production activity row is read, so groups repeat and the loop below
			// deduplicates them; COALESCE turns missing ids into 0, which the loop treats as no
			// group.
			ArrayList<ContentValues> arrayList = db.eseguiQuery("SELECT " +
					 "COALESCE(AttivitaProduzione.idGruppo, 0) AS idGruppo, " +
					 "COALESCE(AttivitaProduzione.idGruppoDettaglio, 0) AS idGruppoDettaglio, " +
					 "COALESCE(Gruppi.nome, '') AS competenza, " +
					 "COALESCE(GruppiDettagli.nome, '') AS sottoCompetenza " +
					 "FROM AttivitaProduzione " +
					 "LEFT JOIN Gruppi ON AttivitaProduzione.idGruppo = Gruppi.idGruppo " +
					 "LEFT JOIN GruppiDettagli ON AttivitaProduzione.idGruppoDettaglio = GruppiDettagli.idGruppoDettaglio");
			
			db.close();
			
			for (int i = 0; i < arrayList.size(); i++)
			{
				//per ogni record (attività produzione) estraggo il gruppo (competenza)
				//e il sottogruppo (sottocompetenza) e li carico nella mappa
				
				int idGruppo = 0;
				int idGruppoDettaglio = 0;
				
				if (arrayList.get(i).containsKey("idGruppo"))
				{
					if (arrayList.get(i).getAsString("idGruppo") != null && arrayList.get(i).getAsString("idGruppo").length() > 0)
					{
						idGruppo = arrayList.get(i).getAsInteger("idGruppo");
					}
				}
				
				if (arrayList.get(i).containsKey("idGruppoDettaglio"))
				{
					if (arrayList.get(i).getAsString("idGruppoDettaglio") != null && arrayList.get(i).getAsString("idGruppoDettaglio").length() > 0)
					{
						idGruppoDettaglio = arrayList.get(i).getAsInteger("idGruppoDettaglio");
					}
				}
				
				String competenza = "";
				String sottoCompetenza = "";
				
				if (arrayList.get(i).containsKey("competenza"))
				{
					if (arrayList.get(i).getAsString("competenza") != null)
					{
						competenza = arrayList.get(i).getAsString("competenza");
					}
				}
				if (arrayList.get(i).containsKey("sottoCompetenza"))
				{
					if (arrayList.get(i).getAsString("sottoCompetenza") != null)
					{
						sottoCompetenza = arrayList.get(i).getAsString("sottoCompetenza");
					}
				}
				
				// The first row seen for a group creates its entry, with that row's sub-group if
				// any; later rows only add sub-groups not yet listed. Rows with group 0 are
				// skipped even when they carry a sub-group. Example: rows (4,0), (4,9), (4,9) give
				// [group 4, sub 9].
				if (idGruppo > 0 && !mapCompetenze.containsKey(idGruppo))
				{
					//prima voce: la competenza, poi le eventuali sottocompetenze
					ArrayList<ContentValues> voci = new ArrayList<ContentValues>();
					ContentValues valori = new ContentValues();
					valori.put("idGruppo", idGruppo);
					valori.put("competenza", competenza);
					voci.add(valori);
					if (idGruppoDettaglio > 0)
					{
						ContentValues valoriDettaglio = new ContentValues();
						valoriDettaglio.put("idGruppo", idGruppo);
						valoriDettaglio.put("idGruppoDettaglio", idGruppoDettaglio);
						valoriDettaglio.put("sottoCompetenza", sottoCompetenza);
						voci.add(valoriDettaglio);
					}
					mapCompetenze.put(idGruppo, voci);
				}
				else if (idGruppo > 0 && idGruppoDettaglio > 0)
				{
					ArrayList<ContentValues> voci = mapCompetenze.get(idGruppo);
					boolean giaPresente = false;
					for (int a = 0; a < voci.size(); a++)
					{
						if (voci.get(a).containsKey("idGruppoDettaglio") && voci.get(a).getAsInteger("idGruppoDettaglio") == idGruppoDettaglio)
						{
							giaPresente = true;
							break;
						}
					}
					if (!giaPresente)
					{
						ContentValues valori = new ContentValues();
						valori.put("idGruppo", idGruppo);
						valori.put("idGruppoDettaglio", idGruppoDettaglio);
						valori.put("sottoCompetenza", sottoCompetenza);
						voci.add(valori);
					}
				}
			}
		}
		
		ArrayList<ContentValues> competenzeArray = new ArrayList<ContentValues>();
		
		// HashMap order decides the order of groups in the dialog, so it is unsorted; within a
		// group the group entry precedes its sub-groups.
		for (Integer idGruppo : mapCompetenze.keySet())
		{
			try
			{
				competenzeArray.addAll(mapCompetenze.get(idGruppo));
			}
			catch (Exception arrExcep)
			{
				arrExcep.getMessage();
			}
		}
		
		// Index 0 is an empty label meaning no filter; entry i of competenzeArray sits at i+1, and
		// sub-groups are indented with "    - ".
		String[] items =new String[competenzeArray.size() + 1];
		items[0] = "";
		
		for (int i = 0; i < competenzeArray.size(); i++)
		{
			if (!competenzeArray.get(i).containsKey("idGruppoDettaglio"))
			{
				items[i + 1] = competenzeArray.get(i).getAsString("competenza");
			}
			else
			{
				items[i + 1] = "    - " + competenzeArray.get(i).getAsString("sottoCompetenza");
			}
		}
		
		final String[] op = items;
		
		Utility.mostraSelezioneDialog(getString(R.string.filtro_competenza), items, this, new DialogInterface.OnClickListener() 
		{

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Example: which 2 reads competenzeArray.get(1); a sub-group entry sets both its
				// group id and its own id, and the indent is stripped from the label shown.
				if(which == 0)
				{
					idCompetenzaSelezionata = 0;
					idSottoCompetenzaSelezionata = 0;
				}
				else
				{
					idCompetenzaSelezionata = competenzeArray.get(which - 1).getAsInteger("idGruppo");
					if (competenzeArray.get(which - 1).containsKey("idGruppoDettaglio"))
					{
						idSottoCompetenzaSelezionata = competenzeArray.get(which - 1).getAsInteger("idGruppoDettaglio");
					}
					else
					{
						idSottoCompetenzaSelezionata = 0;
					}
				}
				
				spinnerCompetenza.setText(op[which].replace("    - ", ""));
				popolaListView(false);
			}
		});
	}
	
	//Crea un nuovo test report per l'attività; se non ne esistono chiede quale modello usare
	public static void _selezionaModelloDatoUlteriore(final int idAttivitaProduzione, final Context ctx)
	{
		DatabaseHandler db = new DatabaseHandler(ctx);
		
		// The highest idTestReport for the activity decides the branch: a nonzero value means a
		// report exists, and a new one is appended with the same model without asking.
		ContentValues record = db.getRecord("select idTestReport from datiUlterioriAttivita where idAttivitaProduzione = " + idAttivitaProduzione + " order by idTestReport desc limit 1");
		if (record != null && record.get("idTestReport") != null && record.getAsInteger("idTestReport") != 0)
		{
			// Example: with reports 1 and 2 present the new rows get 3.
			int idTestReport = record.getAsInteger("idTestReport") + 1;
			
			// The model is taken from the first data row whose idDatoUlteriore appears in a
			// model's details; every row created here copies that model's detail list.
			ContentValues recordFind = db.getRecord("select ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori from DatiUlterioriAttivita " +
					" INNER JOIN ModelliDatiUlterioriDettaglio ON DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore " +
					" where idAttivitaProduzione = " + idAttivitaProduzione + " limit 1");
			
			ArrayList<ContentValues> dettagliDatiUlteriori = db.eseguiQuery("select * from ModelliDatiUlterioriDettaglio where idModelloDatiUlteriori=" + recordFind.getAsInteger("idModelloDatiUlteriori"), null);
			// Each model detail becomes one data row with an empty value, the current date and
			// time, the logged operator and daSincronizzare 1; the id is asked of getProssimoId
			// before each insert.
			for (int i = 0; i < dettagliDatiUlteriori.size(); i++)
			{
				ContentValues datoUlterioreDettaglio = dettagliDatiUlteriori.get(i);
	    		ContentValues datoUlteriore = new ContentValues();
	    		datoUlteriore.put("idDatoUlterioreAttivita", db.getProssimoId(new DatiUlterioriAttivita()));
	    		datoUlteriore.put("idAttivitaProduzione", idAttivitaProduzione);
	    		datoUlteriore.put("idDatoUlteriore", datoUlterioreDettaglio.getAsInteger("idDatoUlteriore"));
	    		datoUlteriore.put("etichetta", datoUlterioreDettaglio.getAsString("etichetta"));
	    		datoUlteriore.put("valore", "");
	    		datoUlteriore.put("tipoDato", datoUlterioreDettaglio.getAsString("tipoDato"));
	    		datoUlteriore.put("valoriSelect", datoUlterioreDettaglio.getAsString("valoriSelect"));
	    		datoUlteriore.put("range", datoUlterioreDettaglio.getAsString("range"));
	    		datoUlteriore.put("idUDM", datoUlterioreDettaglio.getAsString("idUDM"));
	    		datoUlteriore.put("obbligatorio", datoUlterioreDettaglio.getAsInteger("obbligatorio"));
	    		datoUlteriore.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
	    		datoUlteriore.put("idOperatore", Sessione.getidContatto());
	    		datoUlteriore.put("daSincronizzare", 1);
	    		datoUlteriore.put("idTestReport", idTestReport);
	    		db.insert(new DatiUlterioriAttivita(), datoUlteriore);   		
			}
			
			// One association row links the activity, the model and the new report number.
			ContentValues associazioneModelloDatiUlteriori = new ContentValues();
			associazioneModelloDatiUlteriori.put("idAssModelliDatiUlterioriAttivita", db.getProssimoId(new AssModelliDatiUlterioriAttivita()));
			associazioneModelloDatiUlteriori.put("idAttivitaProduzione", idAttivitaProduzione);
			associazioneModelloDatiUlteriori.put("idModelloDatiUlteriori", recordFind.getAsInteger("idModelloDatiUlteriori"));
			associazioneModelloDatiUlteriori.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
			associazioneModelloDatiUlteriori.put("idOperatore", Sessione.getidContatto());
			associazioneModelloDatiUlteriori.put("idTestReport", idTestReport);
	    	db.insert(new AssModelliDatiUlterioriAttivita(), associazioneModelloDatiUlteriori);
			db.close();
		}
		else
		{
			// No report yet: the user picks one of the company's models; nothing is shown when the
			// company has none.
			final ArrayList tRep = db.eseguiQuery("Select * from ModelliDatiUlteriori where idDitta = " + Sessione.getIdDitta(), null);
			db.close();
			
			if (tRep.size() > 0)
			{
				String[] items = new String[tRep.size()];
				for (int i = 0; i < tRep.size(); i++)
				{
					items[i] = ((ContentValues) tRep.get(i)).getAsString("nomeModello");
				}
				
				Utility.mostraSelezioneDialog(ctx.getResources().getString(R.string.seleziona_modello), items, ctx, new DialogInterface.OnClickListener()
	    	 	{
	    	 		@Override
	    	 		public void onClick(DialogInterface dialog, int which) 
	    	 		{
	    	 			// The choice first deletes every data row and association of the activity,
	    	 			// then creates report 1 from the chosen model.
	    	 			ContentValues record = (ContentValues) tRep.get(which);
	    	 			
	    	 			DatabaseHandler db = new DatabaseHandler(ctx);
	    	 			ContentValues valoriDaEliminare = new ContentValues();
	    	 			valoriDaEliminare.put("idAttivitaProduzione", idAttivitaProduzione);
	    	 			db.delete(new DatiUlterioriAttivita().getNomeTabella(), valoriDaEliminare);
	    	 			
	    	 			ContentValues valoriEliminare = new ContentValues();
	    	 			valoriEliminare.put("idAttivitaProduzione", idAttivitaProduzione);
	    	 			db.delete(new AssModelliDatiUlterioriAttivita().getNomeTabella(), valoriEliminare);
	    	 			
	    				ArrayList<ContentValues> dettagliDatiUlteriori = db.eseguiQuery("select * from ModelliDatiUlterioriDettaglio where idModelloDatiUlteriori=" + record.getAsInteger("idModelloDatiUlteriori"), null);
	    				for (int i = 0; i < dettagliDatiUlteriori.size(); i++)
	    				{
	    					ContentValues datoUlterioreDettaglio = dettagliDatiUlteriori.get(i);
	    		    		ContentValues datoUlteriore = new ContentValues();
	    		    		datoUlteriore.put("idDatoUlterioreAttivita", db.getProssimoId(new DatiUlterioriAttivita()));
	    		    		datoUlteriore.put("idAttivitaProduzione", idAttivitaProduzione);
	    		    		datoUlteriore.put("idDatoUlteriore", datoUlterioreDettaglio.getAsInteger("idDatoUlteriore"));
	    		    		datoUlteriore.put("etichetta", datoUlterioreDettaglio.getAsString("etichetta"));
	    		    		datoUlteriore.put("valore", "");
	    		    		datoUlteriore.put("tipoDato", datoUlterioreDettaglio.getAsString("tipoDato"));
	    		    		datoUlteriore.put("valoriSelect", datoUlterioreDettaglio.getAsString("valoriSelect"));
	    		    		datoUlteriore.put("range", datoUlterioreDettaglio.getAsString("range"));
	    		    		datoUlteriore.put("idUDM", datoUlterioreDettaglio.getAsString("idUDM"));
	    		    		datoUlteriore.put("obbligatorio", datoUlterioreDettaglio.getAsInteger("obbligatorio"));
	    		    		datoUlteriore.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
	    		    		datoUlteriore.put("idOperatore", Sessione.getidContatto());
	    		    		datoUlteriore.put("daSincronizzare", 1);
	    		    		
	    		    		// When the lookup returns null the default 1 stays; otherwise it
	    		    		// copies the highest report number, which after the deletions above
	    		    		// can only be a 1 written by this loop.
	    		    		datoUlteriore.put("idTestReport", 1);
	    		    		ContentValues tempAssDatiUlterioriAttivita = db.getRecord("select idTestReport from DatiUlterioriAttivita " +
									" where idAttivitaProduzione = " + idAttivitaProduzione + 
									" order by idTestReport desc limit 1");
	    		    		if (tempAssDatiUlterioriAttivita != null)
	    		    		{
	    		    			datoUlteriore.put("idTestReport", tempAssDatiUlterioriAttivita.getAsInteger("idTestReport"));
	    		    		}
	    		    		db.insert(new DatiUlterioriAttivita(), datoUlteriore);   		
	    				}
	    				
	    				ContentValues associazioneModelloDatiUlteriori = new ContentValues();
	    				associazioneModelloDatiUlteriori.put("idAssModelliDatiUlterioriAttivita", db.getProssimoId(new AssModelliDatiUlterioriAttivita()));
	    				associazioneModelloDatiUlteriori.put("idAttivitaProduzione", idAttivitaProduzione);
	    				associazioneModelloDatiUlteriori.put("idModelloDatiUlteriori", record.getAsInteger("idModelloDatiUlteriori"));
	    				associazioneModelloDatiUlteriori.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
	    				associazioneModelloDatiUlteriori.put("idOperatore", Sessione.getidContatto());
	    				associazioneModelloDatiUlteriori.put("idTestReport", 1);
	    		    	db.insert(new AssModelliDatiUlterioriAttivita(), associazioneModelloDatiUlteriori);
	    				db.close();
	    				
	    				// Only this branch opens the report editor, on report 1; the append branch
	    				// above returns without opening it.
	    				Intent intent = new Intent(ctx, DatiUlterioriAttivitaActivity.class);
						intent.putExtra("idAttivitaProduzione", idAttivitaProduzione);
						intent.putExtra("idTestReport", 1);
						ctx.startActivity(intent);
	    	 		}
	    	 	});
			}
		}
	}
	
	public static void apriFinestraDatiUlterioriElimina(final Context context, final int idAttivitaProduzione)
	{
		// Lists the activity's test reports with model and insertion time and deletes the one
		// chosen, asking for confirmation first when the report carries a customer signature.
		ArrayList modelli = new ArrayList();
		
		final DatabaseHandler db = new DatabaseHandler(context);

		// One row per report and model: data rows are tied to a model through the detail table,
		// and grouping collapses the many fields of a report into one entry.
		modelli.addAll(db.eseguiQuery("select distinct DatiUlterioriAttivita.idTestReport," +
				 "DatiUlterioriAttivita.daSincronizzare, ModelliDatiUlteriori.nomeModello," +
				 "DatiUlterioriAttivita.idAttivita from DatiUlterioriAttivita " +
				 " inner join ModelliDatiUlterioriDettaglio ON ModelliDatiUlterioriDettaglio.idDatoUlteriore = DatiUlterioriAttivita.idDatoUlteriore " +
				 " inner join ModelliDatiUlteriori ON ModelliDatiUlteriori.idModelloDatiUlteriori = ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori " +
				 " where DatiUlterioriAttivita.idAttivitaProduzione = " + idAttivitaProduzione +
				 " group by DatiUlterioriAttivita.idTestReport,nomeModello,DatiUlterioriAttivita.idAttivitaProduzione", null));
		
		
			
		if (modelli.size() > 0)
		{
			final ArrayList _modelli = modelli;
			
			boolean solounModello = false;
			if (_modelli.size() == 1) solounModello = true;
			final boolean _solounModello = solounModello;
			String[] etichette = new String[_modelli.size()];
			boolean procediConEliminazione = false;
			final int[] idTestReports = new int[_modelli.size()];
			// Labels read "report id - model name - date"; the date part stays " - " when the
			// report has no DataInserimento. Example: report 2 of model ModelloA gives "2 -
			// ModelloA - " followed by the formatted date.
			for (int i = 0; i < _modelli.size(); i++)
			{
				if(((ContentValues)_modelli.get(i)).containsKey("idTestReport"))
				{
					if (((ContentValues) _modelli.get(i)).getAsString("idTestReport") != null) 
					{
						idTestReports[i] = ((ContentValues) _modelli.get(i)).getAsInteger("idTestReport");
						ContentValues record = db.getRecord("select DataInserimento from DatiUlterioriAttivita where idAttivitaProduzione = " + idAttivitaProduzione + " and idTestReport = " + ((ContentValues) _modelli.get(i)).getAsInteger("idTestReport") + " limit 1");
						String dataInserimento = " - ";
						if (record != null)
						{
							if (record.get("DataInserimento") != null)
							{
								dataInserimento = Utility.numberToDataOra(record.getAsLong("DataInserimento"));
							}
						}
	        			etichette[i] = 	((ContentValues) _modelli.get(i)).getAsString("idTestReport") + " - " +
				        				((ContentValues) _modelli.get(i)).getAsString("nomeModello") + " - " +
				        				dataInserimento; 
	        			procediConEliminazione = true;
					}
				}
			}
			
			// The dialog opens only if at least one row has a report id.
			if (procediConEliminazione)
			{
				Utility.mostraSelezioneDialog(context.getString(R.string.scegli_test_report_da_eliminare), etichette, context,new DialogInterface.OnClickListener()
    	 		{
    	 			@Override
    	 			public void onClick(DialogInterface dialog, int which) 
    	 			{
    	 				final int idTestReport = ((ContentValues) _modelli.get(which)).getAsInteger("idTestReport");
    	 				
    	 				// A non-empty nomeFirmaCliente on the report's association means it was
    	 				// signed, so deletion waits for the positive button; otherwise it proceeds
    	 				// at once.
    	 				ContentValues recordTestReportFirmato = db.getRecord("select nomeFirmaCliente from AssModelliDatiUlterioriAttivita where idTestReport = " + idTestReport + " and idAttivitaProduzione = " + idAttivitaProduzione);
    	 				if (recordTestReportFirmato != null && recordTestReportFirmato.get("nomeFirmaCliente") != null && !recordTestReportFirmato.getAsString("nomeFirmaCliente").equals(""))
    	 				{
    	 					Utility.mostraConfermaDialog(ctx, ctx.getString(R.string.attenzione), ctx.getString(R.string.firme_test_report), new DialogInterface.OnClickListener()
    	 		    		{
					            @Override
					            public void onClick(DialogInterface dialog, int which) 
					            {
					               switch (which)
					               {
					                    case DialogInterface.BUTTON_POSITIVE:
					                    	eliminaTestReport(idAttivitaProduzione, idTestReport, db, _solounModello);
					                    	break;
					                    case DialogInterface.BUTTON_NEGATIVE:
					                        break;
					                }
					            }
					        });
    	 				
    	 				}
    	 				else
    	 				{
    	 					eliminaTestReport(idAttivitaProduzione, idTestReport, db, _solounModello);
    	 				}
    	 			}
    	 		});

			}
		}
		db.close();
	}
	
	private static void eliminaTestReport(int idAttivitaProduzione, int idTestReport, DatabaseHandler handler, boolean _solounModello)
	{
		// A positive association id found for this report stops deletion and shows the
		// already-synchronised toast; otherwise the data and association rows of that activity and
		// report are deleted and the handler is closed.
		ContentValues record = handler.getRecord("select idAssModelliDatiUlterioriAttivita from AssModelliDatiUlterioriAttivita where idTestReport = " + idTestReport + " and idAttivitaProduzione = " + idAttivitaProduzione);
		if (record != null && record.getAsInteger("idAssModelliDatiUlterioriAttivita") > 0)
		{
    	 		Toast.makeText(ctx, ctx.getString(R.string.test_report_gia_sincronizzato), Toast.LENGTH_LONG).show();
		}
		else
		{
			ContentValues valoriEliminare = new ContentValues();
			valoriEliminare.put("idAttivitaProduzione", idAttivitaProduzione);
			valoriEliminare.put("idTestReport", idTestReport);
			handler.delete(new DatiUlterioriAttivita().getNomeTabella(), valoriEliminare);
			
			valoriEliminare = new ContentValues();
			valoriEliminare.put("idAttivitaProduzione", idAttivitaProduzione);
			valoriEliminare.put("idTestReport", idTestReport);
			handler.delete(new AssModelliDatiUlterioriAttivita().getNomeTabella(), valoriEliminare);
			
			ContentValues vrEliminaTestReport = handler.getRecord("select count(*) as c from DatiUlterioriAttivita where idAttivitaProduzione = " + idAttivitaProduzione);
			int cont = 0;
			if (vrEliminaTestReport != null) cont = vrEliminaTestReport.getAsInteger("c");
			handler.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Both child screens reload the list on RESULT_OK, keeping cycle mode if it is active.
		if (requestCode == MODIFICA_TEMPI && resultCode == RESULT_OK) 
		{
			refreshList();
		}
		if (requestCode == POPUP_STATO_QTA && resultCode == RESULT_OK) 
		{
			refreshList();
			// A synchronisation starts only when the device is online and the piece screen
			// reported a pending upload; the extra defaults to false.
			if (Utility.isOnline(this) && data.getBooleanExtra("pendingUpload", false))
			{
				new Sincronizzatore(this).execute();
			}
		}

	}
	
	/**
	 * Opens a drawing already in the attachments folder with a viewer chosen by extension; when
	 * the file is missing it asks to download it from the server into that folder.
	 */
	public static void openOrDownloadFile(final ContentValues cv) 
	{
		File cartella = new File(FileProduzioneProgettiAttivita.CARTELLA_ALLEGATI+File.separator);
  		if(!cartella.exists()) 
  		{
  			// mkdir creates only the last folder level.
  			cartella.mkdir();
  		}
  		
		final File fileAllegato = new File(FileProduzioneProgettiAttivita.CARTELLA_ALLEGATI+File.separator+cv.getAsString("nomeFile"));
		// A nomeFile that resolves outside the attachments folder, for example through ".."
		// segments, ends the method without opening or downloading anything.
		if (!isNellaCartella(cartella, fileAllegato))
		{
			return;
		}
		
		if (fileAllegato.exists())
		{
			/* Create the Intent */
			final Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
			viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	
			boolean openerFile = true;
			// The extension is checked in lower case, so "Tav1.PDF" is opened as application/pdf.
			String path = fileAllegato.getName().toLowerCase();
			if (path.endsWith(".pdf")) 
			{
				viewIntent.setDataAndType(Utility.getUriForFile(ctx, fileAllegato), "application/pdf");
				openerFile = false;
			}
			if (path.endsWith(".txt")) {
				viewIntent.setDataAndType(Utility.getUriForFile(ctx, fileAllegato), "text/plain");
				openerFile = false;
			}
			if (path.endsWith(".png") || path.endsWith(".bmp")  || path.endsWith(".jpg") || path.endsWith(".gif") || path.endsWith(".jpeg") ) {
				viewIntent.setDataAndType(Utility.getUriForFile(ctx, fileAllegato), "image/*");
				openerFile = false;
			}
			if ( path.endsWith(".gz") || path.endsWith(".rar")  || path.endsWith(".zip") ) {
				// Example: "a.rar" gets application/x-rar-compressed, "a.gz" application/gzip.
				viewIntent.setDataAndType(Utility.getUriForFile(ctx, fileAllegato), path.endsWith(".zip") ? "application/zip" : path.endsWith(".rar") ? "application/x-rar-compressed" : "application/gzip");
				openerFile = false;
			}
			
				// openerFile stays true for extensions not listed above; then only the URI is set,
				// leaving the choice of app to the system. In both cases a missing viewer shows
				// the "application not available" dialog.
				if(!openerFile) //tipo riconosciuto: apro con il visualizzatore associato
				{
					try 
					{
						ctx.startActivity(viewIntent);
					}
					catch (Exception e) 
					{
						Utility.mostraDialog(ctx.getString(R.string.attenzione), ctx.getString(R.string.avviso_applicazione_non_disp), ctx, ctx.getString(R.string.ok));
					}
				}
				else
				{
					// tipo non riconosciuto: apro senza tipo
					try 
					{
						 viewIntent.setData(Utility.getUriForFile(ctx, fileAllegato));
						 ctx.startActivity(viewIntent);
					}
					catch (Exception e) 
					{
						Utility.mostraDialog(ctx.getString(R.string.attenzione), ctx.getString(R.string.avviso_applicazione_non_disp), ctx, ctx.getString(R.string.ok));
					}
					
				}
		}
		else
		{
			Utility.mostraConfermaDialog(ctx, "", ctx.getString(R.string.dwnl) + "?", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						// Server address and credentials are read from the "GOL" preferences;
						// empty strings are used when not stored.
						SharedPreferences preferenze = ctx.getSharedPreferences("GOL", MODE_PRIVATE);
						String server = Utility.getURL(preferenze);
						String user = preferenze.getString("mail", "");
						String pass = preferenze.getString("password", "");
						preferenze = null;
						
						try 
						{
							File localFile = new File(FileProduzioneProgettiAttivita.CARTELLA_ALLEGATI+File.separator +	cv.getAsString("nomeFile"));
							// The request names the source table (tipoFile) and the file id
							// returned by the drawings query; user and password are URL-encoded as
							// UTF-8.
							String codaDaAttaccare = "DownloadAllegati.aspx?salvaLog=si&u=" + URLEncoder.encode(user, "UTF-8") + "&p=" + URLEncoder.encode(pass, "UTF-8") + 
									"&tipo=" + cv.getAsString("tipoFile") + "&idFile=" + cv.getAsString("idFile");
							
							// The file is saved under its nomeFile path, while nomeFittizio is
							// passed as the display name; the catch also covers the checked
							// exception of URLEncoder.encode.
							Utility.downloadFile(ctx, server + File.separator + codaDaAttaccare, cv.getAsString("nomeFittizio"), localFile);
						} 
						catch (Exception ex) {}
					}
				}
			});
		}
	}

	/**
	 * Checks containment on canonical paths; the trailing separator makes "/x/allegati2/f" fail
	 * against folder "/x/allegati". Any IOException counts as outside.
	 */
	private static boolean isNellaCartella(File cartella, File file)
	{
		try
		{
			String base = cartella.getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void caricaVecchieAttivita(View view) {}

	public void nuovaAttivita(View view) {}

	public void riordinaLista(View view) {}

	public static class MyOnListItemClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {}
	}

}
