/*
 * Lets an operator choose the closed StartStop time intervals to charge on a work report, and
 * turns them into priced labour rows in RapportiniDettaglio using the hour rule set for the order
 * on the report's weekday. onCreate first resolves the rule, which fills idRegolaTestata,
 * tipoRegola, variabileGiorno and the rule text. Only then does it load the intervals, because the
 * loading step reads those fields. On save, rows that carry an idRapportino are linked to the
 * report. A quantity rule ("Q") then spreads the worked minutes over hour-count bands and
 * time-of-day exception bands, while a band rule ("F") splits each interval at midnight and at
 * band edges and sums the overlap minutes per product. Each new labour row is written by
 * inserisciRigaDettaglio, which prices it from the price list and may share its quantity across
 * grouped activities in proportion to their hours.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.adapters.BaseAdapterRigaStartStop;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Fields act as shared state between the loading and saving steps, so their values depend on the
 * order in which onCreate calls its helpers. Helpers that query open their own DatabaseHandler
 * unless one is passed in, which means the save path can hold several handlers open at once.
 */
public class GestioneRegoleOrarieStartStop extends GOLActivity {

	/**
	 * Weekday boxes. coloraGiornoSettimana gives the box of each day it receives the confirmed
	 * border, so a band-rule interval that crosses midnight lights up two days.
	 */
	TextView txtLun, txtMar, txtMer, txtGio, txtVen, txtSab, txtDom,
			txtRegola, txtInfoRegola;

	ListView listaRigheStartStop;

	/**
	 * Date-time stored as a number in string form. It must parse with Long.valueOf, because
	 * ricaricaTuttaLaPagina converts it with Utility.numberToDataCalendar. When the activity has a
	 * closed interval not yet tied to a report, the earliest such oraStart replaces it.
	 */
	String dataRapportino = "";

	int idAttivita = 0, idOrdinePreventivo = 0, idOrdinePreventivoDettaglio = 0,
			idRapportino = 0, idRegolaTestata = 0, idAnagrafica = 0;

	/**
	 * variabileGiorno keeps the first weekday name seen and is pasted into SQL as a column name,
	 * so it must be one of the lowercase names set by the day checks. infoRegolaLetta only grows,
	 * collecting the text of every rule shown. tipoRegola is "F", "Q" or empty, and it selects the
	 * save path.
	 */
	String variabileGiorno = "", infoRegolaLetta = "", tipoRegola = "";

	/**
	 * Request code that onActivityResult checks before reloading the rows.
	 */
	public static int RITORNO_POPUP_MODIFICA_START_STOP = 1;

	/**
	 * Set to 1 when the rule header has comprendiViaggio = 1. Travel intervals are then offered
	 * for selection, and travel time can be charged as labour.
	 */
	int oreViaggioComeManodopera = 0;
	/**
	 * Set in edit mode (modifica = 1). salva then only stores the links and travel flags and
	 * closes, without recomputing labour rows.
	 */
	boolean avoidSalva = false;

	int modifica = 0;

	TextView tastoModifica;

	/**
	 * Rows shown by the adapter. The same list object is cleared and refilled on reload, because
	 * the adapter keeps this reference and only notifyDataSetChanged is called afterwards.
	 */
	private ArrayList<ContentValues> data = null;
	private BaseAdapterRigaStartStop adapter = null;
	/**
	 * Limits the extra rule lookup for band rules to the first load, so a reload after the edit
	 * popup does not append the rule text again.
	 */
	private boolean primoCaricamento = true;
	/**
	 * Activities that share each labour quantity. The list comes from the "dettagli" intent extra,
	 * or is built on first need from the report's grouped activities. While it is null, each
	 * labour row is written once for idAttivita.
	 */
	private ArrayList<ContentValues> dettagliDaAttivita = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gestione_regole_orarire_layout);
		setVisualizzazionePopup(10, 6);

		txtLun = (TextView) findViewById(R.id.txtLun);
		txtMar = (TextView) findViewById(R.id.txtMar);
		txtMer = (TextView) findViewById(R.id.txtMer);
		txtGio = (TextView) findViewById(R.id.txtGio);
		txtVen = (TextView) findViewById(R.id.txtVen);
		txtSab = (TextView) findViewById(R.id.txtSab);
		txtDom = (TextView) findViewById(R.id.txtDom);

		txtRegola = (TextView) findViewById(R.id.txtRegola);
		txtInfoRegola = (TextView) findViewById(R.id.txtInfoRegola);

		listaRigheStartStop = (ListView) findViewById(R.id.listaRigheStartStop);

		tastoModifica = (TextView) findViewById(R.id.tastoModifica);

		// Every id defaults to 0 when its extra is missing. idRegolaTestata stays 0 until
		// trovaRegolePerGiorno finds a valid rule.
		idAttivita = getIntent().getIntExtra("idAttivita", 0);
		idOrdinePreventivo = getIntent().getIntExtra("idOrdinePreventivo", 0);
		idOrdinePreventivoDettaglio = getIntent().getIntExtra(
				"idOrdinePreventivoDettaglio", 0);
		dataRapportino = getIntent().getStringExtra("dataRapportino");
		idRapportino = getIntent().getIntExtra("idRapportino", 0);
		idAnagrafica = getIntent().getIntExtra("idAnagrafica", 0);
		modifica = getIntent().getIntExtra("modifica", 0);
		// The extra is a serialized ArrayList of ContentValues. The unchecked cast relies on the
		// caller putting exactly that type.
		if (getIntent().getSerializableExtra("dettagli") != null) {
			this.dettagliDaAttivita = (ArrayList<ContentValues>) getIntent()
					.getSerializableExtra("dettagli");
		}
		// Order matters here. ricaricaTuttaLaPagina sets tipoRegola, idRegolaTestata and
		// oreViaggioComeManodopera, and caricaRighe reads them to choose the rows and to decide on
		// the extra rule lookup.
		ricaricaTuttaLaPagina();
		caricaRighe();
	}

	/**
	 * Resolves the reference date, marks its weekday and finds the rule for that weekday. When a
	 * rule exists, it reads whether travel counts as labour, checks the rule against the report's
	 * location, shows the rule text and extends the last quantity band to 24 hours.
	 */
	private void ricaricaTuttaLaPagina() {
		DatabaseHandler db = new DatabaseHandler(this);

		// Only closed intervals (oraStop not null) not yet tied to a report are considered.
		// Sorting by ascending oraStart makes the first row the earliest.
		ContentValues temp = db
				.getRecord("select * from StartStop where idAttivita = "
						+ idAttivita
						+ " and idRapportino is null and oraStop is not null order by oraStart asc");
		db.close();

		if (temp != null)
			dataRapportino = temp.getAsString("oraStart");
		Calendar dataCal = Utility.numberToDataCalendar(Long
				.valueOf(dataRapportino));

		// Must run before trovaRegolePerGiorno, because it sets variabileGiorno, which that method
		// uses as the weekday column in its query.
		coloraGiornoSettimana(dataCal);
		trovaRegolePerGiorno(dataCal);

		// Controllare se la regola esiste
		if (idRegolaTestata != 0) {
			db = new DatabaseHandler(this);
			temp = db
					.getRecord("select comprendiViaggio from RegoleOrarieServiziTestate where idRegolaTestata = "
							+ idRegolaTestata);
			if (temp != null) {
				// A null comprendiViaggio leaves oreViaggioComeManodopera at 0, so travel stays
				// excluded.
				if (temp.get("comprendiViaggio") != null) {
					oreViaggioComeManodopera = temp
							.getAsInteger("comprendiViaggio");
				}
			}
			db.close();

			// Controllare se valida per quel rapportino
			controllaValiditaRegolaPerRapportino();
			// Appends the main rule's rows to the text, using the tipoRegola that
			// trovaRegolePerGiorno has just set.
			trovaInformazioniRegola(idRegolaTestata);

			// Controlla se esiste un buco tra il numOreA dell'ultima riga della
			// regola e 24, quando e di tipo quantita, e se esiste lo riempie
			riempiBuchiQuantita();
		}

	}

	/**
	 * Closes the screen when the rule's validity does not match where the report was done. That
	 * happens for a report at the customer (PressoCliente 1) with validity "S", or one not at the
	 * customer (0) with validity "C". A null validity reads as "E" and a null PressoCliente as 0.
	 * A missing report or rule row leaves the screen open.
	 */
	private void controllaValiditaRegolaPerRapportino() {
		DatabaseHandler db = new DatabaseHandler(this);
		ContentValues rapporto = db
				.getRecord("select coalesce(PressoCliente,0) as pressoCliente from Rapportini where idRapportino = "
						+ idRapportino);
		ContentValues regola = db
				.getRecord("select coalesce(validita,'E') as validita "
						+ "from RegoleOrarieServiziTestate where idRegolaTestata = "
						+ idRegolaTestata);
		if (regola != null && rapporto != null) {
			if (rapporto.getAsInteger("pressoCliente") == 1
					&& regola.getAsString("validita").equals("S"))
				finish();

			if (rapporto.getAsInteger("pressoCliente") == 0
					&& regola.getAsString("validita").equals("C"))
				finish();
		}
		db.close();
	}

	/**
	 * Quantity rules only. Finds the highest numOreA among the rule's rows and, if it is below 24,
	 * rewrites that row in RegoleOrarieServiziRighe to end at 24. Example: bands 0-8 and 8-12
	 * become 0-8 and 8-24, so any total of worked hours falls inside a band. The change is stored
	 * in the database, not just applied in memory.
	 */
	private void riempiBuchiQuantita() {
		if (tipoRegola.equals("Q")) {
			DatabaseHandler db = new DatabaseHandler(this);
			// SQLite returns the bare idRegolaRiga column from the row holding the maximum
			// numOreA, and that is the row this method extends.
			ContentValues testata = db
					.getRecord("select idRegolaRiga, max(numOreA) as maxNumOreA from "
							+ "RegoleOrarieServiziRighe where idRegolaTestata = "
							+ idRegolaTestata);
			int maxNumOreA = 0;
			int idRegolaRiga = 0;
			if (testata != null) {
				db.getRecord("select max(idRegolaRiga) as idRegolaRiga "
						+ "from RegoleOrarieServiziRighe "
						+ "where idRegolaTestata = " + idRegolaTestata)
						.getAsInteger("idRegolaRiga").intValue();

				if (testata.get("maxNumOreA") != null)
					maxNumOreA = testata.getAsInteger("maxNumOreA");

				if (testata.get("idRegolaRiga") != null)
					idRegolaRiga = testata.getAsInteger("idRegolaRiga");
			}

			// idRegolaRiga > 0 skips rules with no rows. For those, max returns null and both
			// values stay 0.
			if (maxNumOreA < 24 && idRegolaRiga > 0) {
				db.eseguiQuery("update RegoleOrarieServiziRighe set numOreA = 24 "
						+ "where idRegolaRiga = "
						+ idRegolaRiga
						+ " and "
						+ "idRegolaTestata = " + idRegolaTestata);
			}
			db.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	};

	/**
	 * Builds the list of intervals for the screen. It first collects the set to pre-check, then
	 * loads every candidate interval of the activities tied to the report and tags each with
	 * checked and tipoViaggio. For band rules on the first load it also shows the rules of the
	 * start and stop weekdays. The adapter is created once; later calls only notify it.
	 */
	private void caricaRighe() {
		ContentValues valoriParametriOrario = null;
		DatabaseHandler db = new DatabaseHandler(GestioneRegoleOrarieStartStop.this);

		if (this.data != null) {
			this.data.clear();
		} else {
			this.data = new ArrayList<ContentValues>();
		}

		ArrayList<ContentValues> righeSSSelezionate = new ArrayList<ContentValues>();
		// Without comprendiViaggio, intervals recorded as travel in StartStopViaggi are left out
		// of the pre-checked set.
		if (oreViaggioComeManodopera == 1) {
			righeSSSelezionate.addAll(db.eseguiQuery("select *,1 as checked,0 as nascondiTasti "
					+ "from StartStop "
					+ "where idAttivita = "
					+ idAttivita
					+ " and idRapportino is null and oraStop is not null order by oraStart asc"));
		} else {
			righeSSSelezionate.addAll(db.eseguiQuery("select *,1 as checked,0 as nascondiTasti "
					+ "from StartStop "
					+ "where idAttivita = "
					+ idAttivita
					+ " and idRapportino is null and oraStop is not null and idStartStop not in (select idStartStop from StartStopViaggi) order by oraStart asc"));
		}

		// Modifica
		if (this.modifica == 1) {
			righeSSSelezionate.clear();
			ArrayList<ContentValues> lista = db
					.eseguiQuery("Select distinct idStartStop from StartStop where idAttivita = "
							+ idAttivita
							+ " and oraStop is not null and idRapportino = "
							+ idRapportino);
			for (int i = 0; i < lista.size(); i++) {
				righeSSSelezionate
						.addAll(db
								.eseguiQuery("select *,1 as checked,1 as nascondiTasti "
										+ "from StartStop "
										+ "where idAttivita = "
										+ idAttivita
										+ " and idStartStop ="
										+ lista.get(i)
												.getAsInteger("idStartStop")
										+ " and oraStop is not null order by oraStart asc"));
			}
			avoidSalva = true;
		}

		// Builds a comma-separated id list for the IN clause, such as "12, 15, 7". It holds the
		// activities found in the report's detail rows, then the current activity. A repeated id
		// is harmless inside IN.
		StringBuilder idAttivitaToLoad = new StringBuilder();
		ArrayList<ContentValues> attivitaCollegatePerLoad = db.eseguiQuery(
				"select idAttivita from RapportiniDettaglio where idRapportino = ? and idAttivita is not null group by idAttivita",
				new String[] { String.valueOf(idRapportino) });
		if (attivitaCollegatePerLoad != null
				&& attivitaCollegatePerLoad.size() != 0) {
			for (ContentValues rigaDettaglioAttivita : attivitaCollegatePerLoad) {
				if (idAttivitaToLoad.length() != 0) {
					idAttivitaToLoad.append(", ");
				}
				idAttivitaToLoad.append(rigaDettaglioAttivita
						.getAsString("idAttivita"));
			}
		}

		if (this.idAttivita != 0) {
			if (idAttivitaToLoad.length() != 0) {
				idAttivitaToLoad.append(", ");
			}
			idAttivitaToLoad.append(String.valueOf(this.idAttivita));
		}

		// With no activity ids the query is skipped and the list stays empty.
		if (idAttivitaToLoad.length() > 0) {
			// Candidates are rows with a negative idStartStop that are not split pieces
			// (idStartStopOrigine null) and are either free or tied to this report. idRappOrig is
			// 0 for free rows. The left joins add the travel record id and its andataRitorno flag,
			// which is 0 when no travel record exists.
			this.data
					.addAll(db
							.eseguiQuery(
									"select StartStop.*"
											+ ", COALESCE(StartStop.idRapportino,0) as idRappOrig"
											+ ", StartStopViaggi.idStartStopViaggi, Coalesce(StartStopViaggi.andataRitorno,0) as andataRitorno "
											+ "from StartStop "
											+ "left join StartStopViaggi on StartStop.idStartStop = StartStopViaggi.idStartStop "
											+ "left join Rapportini on StartStop.idRapportino = Rapportini.idRapportino "
											+ "where StartStop.idAttivita in ("
											+ idAttivitaToLoad.toString()
											+ ") "
											+ "and StartStop.idStartStop < 0 "
											+ "and StartStop.idStartStopOrigine is null "
											+ "and (coalesce(StartStop.idRapportino, 0) = 0 "
											+ "or Rapportini.idRapportino = ?) "
											+ "order by oraStart asc",
									new String[] { String
											.valueOf(this.idRapportino) }));
		}
		if (this.data.size() > 0) {
			ArrayList<Integer> idRegoleTestate = new ArrayList<Integer>();
			idRegoleTestate.add(idRegolaTestata);
			for (int i = 0; i < this.data.size(); i++) {
				ContentValues record = this.data.get(i);
				// A candidate gets checked = 1 when its idStartStop is in the pre-checked set.
				// Candidates not in the set get no checked key at all.
				for (int m = 0; m < righeSSSelezionate.size(); m++) {
					if (righeSSSelezionate.get(m).getAsInteger("idStartStop")
							.equals(record.getAsInteger("idStartStop"))) {
						record.put("checked", 1);
						break;
					}
				}
				// tipoViaggio is 1 when a StartStopViaggi row exists for the interval, and 0
				// otherwise.
				ContentValues temp = db
						.getRecord("select * from StartStopViaggi "
								+ "where idStartStop = "
								+ this.data.get(i).getAsInteger("idStartStop"));
				if (temp != null)
					record.put("tipoViaggio", 1);
				else
					record.put("tipoViaggio", 0);

				// Band rules highlight both ends of the interval. variabileGiorno keeps its first
				// value, so more days may be highlighted than the one day used for queries.
				if (tipoRegola.equals("F")) {
					// Non preleva l'inizio e la fine della fascia ma le fasce
					// in cui e contenuta
					Calendar calendarioStart = Utility.numberToDataCalendar(Long
							.valueOf(record.getAsString("oraStart")));
					Calendar calendarioStop = Utility.numberToDataCalendar(Long
							.valueOf(record.getAsString("oraStop")));
					coloraGiornoSettimana(calendarioStart);
					coloraGiornoSettimana(calendarioStop);

					// First load only. Looks up the rule for the start weekday and for the stop
					// weekday, since an interval crossing midnight can touch two rules.
					// idRegoleTestate starts with the main rule and stops a rule from being listed
					// twice. Each new rule valid for the report has its weekday name and its rows
					// appended to the rule text.
					if (primoCaricamento) {
						String giorno = "";
						String giornoStop = "";
						// These names double as weekday columns of RegoleOrarieServiziTestate in
						// the query below, matching the ones from _getGiornoSettimana.
						if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
							giorno = "domenica";
						else if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
							giorno = "lunedi";
						else if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
							giorno = "martedi";
						else if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
							giorno = "mercoledi";
						else if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
							giorno = "giovedi";
						else if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
							giorno = "venerdi";
						else if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							giorno = "sabato";

						if (calendarioStop.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
							giornoStop = "domenica";
						else if (calendarioStop.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
							giornoStop = "lunedi";
						else if (calendarioStop.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
							giornoStop = "martedi";
						else if (calendarioStop.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
							giornoStop = "mercoledi";
						else if (calendarioStop.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
							giornoStop = "giovedi";
						else if (calendarioStop.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
							giornoStop = "venerdi";
						else if (calendarioStop.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
							giornoStop = "sabato";

						temp = db
								.getRecord("select distinct tiporegola,RegoleOrarieServiziTestate.idRegolaTestata "
										+ "from RegoleOrarieServiziTestate "
										+ "INNER JOIN RegoleOrarieServiziRighe ON RegoleOrarieServiziTestate.idRegolaTestata = RegoleOrarieServiziRighe.idRegolaTestata "
										+ "INNER JOIN Prodotti ON Prodotti.idProdotto = RegoleOrarieServiziRighe.idProdotto "
										+ "where RegoleOrarieServiziTestate.idOrdinePreventivo = "
										+ idOrdinePreventivo
										+ " and " + giorno + " = 1");

						if (temp != null
								&& valutaSeValido(temp
										.getAsInteger("idRegolaTestata"))) {
							int idRegola = 0;
							idRegola = temp.getAsInteger("idRegolaTestata");
							if (!idRegoleTestate.contains(idRegola)) {
								idRegoleTestate.add(idRegola);
								infoRegolaLetta += "\n"
										+ calendarioStart.getDisplayName(
												Calendar.DAY_OF_WEEK,
												Calendar.LONG,
												Locale.getDefault())
										+ "\n\n";
								trovaInformazioniRegola(idRegola);
							}
						}

						temp = db
								.getRecord("select distinct tiporegola,RegoleOrarieServiziTestate.idRegolaTestata "
										+ "from RegoleOrarieServiziTestate "
										+ "INNER JOIN RegoleOrarieServiziRighe ON RegoleOrarieServiziTestate.idRegolaTestata = RegoleOrarieServiziRighe.idRegolaTestata "
										+ "INNER JOIN Prodotti ON Prodotti.idProdotto = RegoleOrarieServiziRighe.idProdotto "
										+ "where RegoleOrarieServiziTestate.idOrdinePreventivo = "
										+ idOrdinePreventivo
										+ " and "
										+ giornoStop + " = 1");

						if (temp != null
								&& valutaSeValido(temp
										.getAsInteger("idRegolaTestata"))) {
							int idRegola = 0;
							idRegola = temp.getAsInteger("idRegolaTestata");
							if (!idRegoleTestate.contains(idRegola)) {
								idRegoleTestate.add(idRegola);
								infoRegolaLetta += "\n"
										+ calendarioStop.getDisplayName(
												Calendar.DAY_OF_WEEK,
												Calendar.LONG,
												Locale.getDefault()) + "\n\n";
								trovaInformazioniRegola(idRegola);
							}
						}
					}
				}
			}

			if (primoCaricamento) {
				primoCaricamento = false;
			}
		}

		// Adapter set-up on the first call. The rounding minutes come from
		// Ditta_ParametriOrario.arrotondaOrarioAttivita and fall back to 15 when the row is
		// missing, the value is null, or the value is 0. Travel and time-zone handling are on only
		// when the company flags equal 1.
		if (this.adapter == null) {
			// Inizializza l'adapter
			valoriParametriOrario = db
					.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = "
							+ Sessione.getIdDitta());
			int startStopArrotondamento = 15;
			if (valoriParametriOrario != null) {
				if (valoriParametriOrario.get("arrotondaOrarioAttivita") != null) {
					if (valoriParametriOrario.getAsInteger("arrotondaOrarioAttivita") != 0) {
						startStopArrotondamento = valoriParametriOrario
								.getAsInteger("arrotondaOrarioAttivita");
					}
				}
			}

			valoriParametriOrario = db
					.getRecord("select startStopViaggi, gestioneFusoOrario from Ditte where idDitta = "
							+ Sessione.getIdDitta());

			boolean gestioneViaggi = false;
			boolean gestioneFuso = false;
			if (valoriParametriOrario != null) {
				if (valoriParametriOrario.get("startStopViaggi") != null) {
					if (valoriParametriOrario
							.getAsInteger("startStopViaggi") == 1) {
						gestioneViaggi = true;
					}
				}
				if (valoriParametriOrario.get("gestioneFusoOrario") != null) {
					if (valoriParametriOrario.getAsInteger("gestioneFusoOrario") == 1) {
						gestioneFuso = true;
					}
				}
			}
			this.adapter = new BaseAdapterRigaStartStop(
					GestioneRegoleOrarieStartStop.this, this.data,
					startStopArrotondamento, gestioneViaggi, gestioneFuso,
					idRapportino);
			listaRigheStartStop.setAdapter(this.adapter);
		} else {
			// Later calls have refilled the same list, so notifying the adapter is enough.
			this.adapter.notifyDataSetChanged();
		}

		db.close();
	}

	/**
	 * Maps a Calendar to the lowercase weekday name used as a column in the rule queries; for
	 * example, a Sunday date gives "domenica".
	 */
	private String _getGiornoSettimana(Calendar inputDataCalendarioStart) {
		String giorno = "";

		if (inputDataCalendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			giorno = "domenica";
		else if (inputDataCalendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			giorno = "lunedi";
		else if (inputDataCalendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
			giorno = "martedi";
		else if (inputDataCalendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
			giorno = "mercoledi";
		else if (inputDataCalendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
			giorno = "giovedi";
		else if (inputDataCalendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
			giorno = "venerdi";
		else if (inputDataCalendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			giorno = "sabato";

		return giorno;
	}

	/**
	 * Appends one text line per row of the given rule to infoRegolaLetta, then shows the whole
	 * text. Band rows, and exception rows of a quantity rule, show as start - end --> product.
	 * Other quantity rows show as "Ore da: x a: y --> product". The format follows the tipoRegola
	 * field. A rule with no rows joined to a product hides the weekday strip and the rule labels.
	 */
	private void trovaInformazioniRegola(int pIdRegolaTestata) {
		DatabaseHandler db = new DatabaseHandler(this);

		ArrayList<ContentValues> righe = new ArrayList<ContentValues>();
		righe.addAll(db
				.eseguiQuery("select * from RegoleOrarieServiziRighe INNER JOIN Prodotti ON Prodotti.idProdotto = RegoleOrarieServiziRighe.idProdotto where idRegolaTestata = "
						+ pIdRegolaTestata));
		if (righe.size() > 0) {
			for (int j = 0; j < righe.size(); j++) {
				if (tipoRegola.equals("F")
						|| (tipoRegola.equals("Q")
								&& righe.get(j).getAsString("eccezione") != null && (righe
								.get(j).getAsString("eccezione")
								.compareTo("1") == 0))) {
					infoRegolaLetta += righe.get(j).getAsString("inizioFascia")
							+ " - " + righe.get(j).getAsString("fineFascia")
							+ " --> "
							+ righe.get(j).getAsString("Prodotto") + "\n";
				} else if (tipoRegola.equals("Q")) {
					infoRegolaLetta += "Ore da: "
							+ righe.get(j).getAsString("numOreDa") + " a: "
							+ righe.get(j).getAsString("numOreA") + " --> "
							+ righe.get(j).getAsString("Prodotto") + "\n";
				}
			}
		}
		else
		{
			// Elimino elementi inutili
			findViewById(R.id.linearGiorniDellaSettimana).setVisibility(View.GONE);
			findViewById(R.id.txtRegola).setVisibility(View.GONE);
			findViewById(R.id.txtInfoRegola).setVisibility(View.GONE);
		}
		txtInfoRegola.setText(infoRegolaLetta);
		db.close();
	}

	/**
	 * Finds the order's rules active on variabileGiorno and sets the label, tipoRegola and
	 * idRegolaTestata. The returned rows are checked in turn, so the last valid rule wins. A
	 * quantity row with eccezione 1 passes both checks: the band label is written first and then
	 * replaced by the quantity label, leaving tipoRegola "Q". With no valid rule the rule views
	 * are hidden.
	 */
	private void trovaRegolePerGiorno(Calendar pGiorno) {
		DatabaseHandler db = new DatabaseHandler(this);

		ArrayList<ContentValues> righe = new ArrayList<ContentValues>();
		righe.addAll(db
				.eseguiQuery("select distinct tiporegola,COALESCE(eccezione,0) AS eccezione,"
						+ "COALESCE(sommaOreEccezioni,0) AS sommaOreEccezioni,RegoleOrarieServiziTestate.idRegolaTestata "
						+ "from RegoleOrarieServiziTestate "
						+ "INNER JOIN RegoleOrarieServiziRighe ON RegoleOrarieServiziTestate.idRegolaTestata = RegoleOrarieServiziRighe.idRegolaTestata "
						+ "INNER JOIN Prodotti ON Prodotti.idProdotto = RegoleOrarieServiziRighe.idProdotto "
						+ "where RegoleOrarieServiziTestate.idOrdinePreventivo = "
						+ idOrdinePreventivo + " and " + variabileGiorno
						+ " = 1"));

		if (righe.size() > 0) {
			for (int i = 0; i < righe.size(); i++) {
				if (righe.get(i).getAsString("tipoRegola").equals("F")
						|| (righe.get(i).getAsString("tipoRegola").equals("Q") && righe
								.get(i).getAsInteger("eccezione") == 1)) {
					txtRegola.setText(getString(R.string.regola)
							+ " "
							+ pGiorno.getDisplayName(Calendar.DAY_OF_WEEK,
									Calendar.LONG, Locale.getDefault()) + ": "
							+ getString(R.string.regola_fascia));
					if (righe.get(i).getAsString("tipoRegola").equals("Q"))
						tipoRegola = "Q";
					else
						tipoRegola = "F";
				}
				// An empty rule type is handled as a quantity rule.
				if (righe.get(i).getAsString("tipoRegola").equals("Q")
						|| righe.get(i).getAsString("tipoRegola").equals("")) {
					txtRegola.setText(getString(R.string.regola)
							+ " "
							+ pGiorno.getDisplayName(Calendar.DAY_OF_WEEK,
									Calendar.LONG, Locale.getDefault()) + ": "
							+ getString(R.string.quantita));
					tipoRegola = "Q";
				}

				// Only a rule whose validity fits the report's location can become the current
				// rule.
				if (valutaSeValido(righe.get(i).getAsInteger("idRegolaTestata"))) {
					idRegolaTestata = righe.get(i).getAsInteger(
							"idRegolaTestata");
				}
			}
		}

		db.close();
		
		if(idRegolaTestata == 0)
		{
			// Elimino elementi inutili
			findViewById(R.id.linearGiorniDellaSettimana).setVisibility(View.GONE);
			findViewById(R.id.txtRegola).setVisibility(View.GONE);
			findViewById(R.id.txtInfoRegola).setVisibility(View.GONE);
		}
	}

	/**
	 * Same location test as controllaValiditaRegolaPerRapportino, but it returns false instead of
	 * closing the screen. Example: a report with PressoCliente 1 and a rule with validity "S"
	 * gives false. Validity "E", or a missing report or rule row, gives true.
	 */
	private boolean valutaSeValido(Integer inputIdRegola) {
		boolean pValido = true;
		DatabaseHandler db = new DatabaseHandler(this);
		ContentValues rapporto = db
				.getRecord("select coalesce(PressoCliente,0) as pressoCliente from Rapportini where idRapportino = "
						+ idRapportino);
		ContentValues regola = db
				.getRecord("select coalesce(validita,'E') as validita "
						+ "from RegoleOrarieServiziTestate where idRegolaTestata = "
						+ inputIdRegola);
		if (regola != null && rapporto != null) {
			if (rapporto.getAsInteger("pressoCliente") == 1
					&& regola.getAsString("validita").equals("S"))
				pValido = false;

			if (rapporto.getAsInteger("pressoCliente") == 0
					&& regola.getAsString("validita").equals("C"))
				pValido = false;
		}
		db.close();

		return pValido;
	}

	/**
	 * Gives the box of the date's weekday the confirmed border. On the first call only, it also
	 * stores that weekday's name in variabileGiorno; later calls only add highlights. Boxes are
	 * never cleared here, so highlights add up across calls.
	 */
	private void coloraGiornoSettimana(Calendar calendarioStart) {
		if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			txtDom.setBackground(getResources().getDrawable(
					R.drawable.bordo_textview_confirmed));
			if (variabileGiorno.equals(""))
				variabileGiorno = "domenica";
		}
		if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			txtLun.setBackground(getResources().getDrawable(
					R.drawable.bordo_textview_confirmed));
			if (variabileGiorno.equals(""))
				variabileGiorno = "lunedi";
		}
		if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			txtMar.setBackground(getResources().getDrawable(
					R.drawable.bordo_textview_confirmed));
			if (variabileGiorno.equals(""))
				variabileGiorno = "martedi";
		}
		if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
			txtMer.setBackground(getResources().getDrawable(
					R.drawable.bordo_textview_confirmed));
			if (variabileGiorno.equals(""))
				variabileGiorno = "mercoledi";
		}
		if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			txtGio.setBackground(getResources().getDrawable(
					R.drawable.bordo_textview_confirmed));
			if (variabileGiorno.equals(""))
				variabileGiorno = "giovedi";
		}
		if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			txtVen.setBackground(getResources().getDrawable(
					R.drawable.bordo_textview_confirmed));
			if (variabileGiorno.equals(""))
				variabileGiorno = "venerdi";
		}
		if (calendarioStart.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			txtSab.setBackground(getResources().getDrawable(
					R.drawable.bordo_textview_confirmed));
			if (variabileGiorno.equals(""))
				variabileGiorno = "sabato";
		}
	}

	/**
	 * Asks for confirmation, then closes without saving anything.
	 */
	public void chiudi(View v) {
		Utility.mostraConfermaDialog(GestioneRegoleOrarieStartStop.this,
				getString(R.string.attenzione),
				getString(R.string.uscire),
				getString(R.string.si), getString(R.string.no),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int button) {
						if (button == DialogInterface.BUTTON_POSITIVE) {
							finish();
						}
					}
				});
	}

	/**
	 * Saves the selection. For every row it updates the interval's link to the report and, for
	 * travel rows, the andataRitorno flag, collecting the rows that carry a checked key. Outside
	 * edit mode it then rebuilds the labour rows. Quantity rules go through
	 * inserisciRapportiniDettaglioQuantita; band rules split the intervals and sum the minutes per
	 * product across the rule's bands.
	 */
	public void salva(View v) {
		ArrayList<ContentValues> righeDaSalvare = new ArrayList<ContentValues>();
		DatabaseHandler db = new DatabaseHandler(this);
		// Controlla se c'e qualche viaggio da salvare
		StartStopViaggi ssViaggioOriginale = new StartStopViaggi();

		for (int i = 0; i < this.data.size(); i++) {
			ContentValues temp = this.data.get(i);
			int idSS = temp.getAsInteger("idStartStop");

			// A row whose idRapportino column holds any non-empty value is tied to this report.
			// Otherwise the link is cleared, but only if it pointed at this report, so intervals
			// of other reports are left as they are.
			if (temp.containsKey("idRapportino")
					&& temp.getAsString("idRapportino") != null
					&& temp.getAsString("idRapportino").length() > 0) {
				db.getReadableDatabase()
						.execSQL(
								"Update StartStop set idRapportino="
										+ this.idRapportino
										+ " where idStartStop = " + idSS);
			} else {
				db.getReadableDatabase().execSQL(
						"Update StartStop set idRapportino=null where idStartStop = "
								+ idSS + " and idRapportino = "
								+ this.idRapportino);
			}

			ContentValues datiUpdateSS = new ContentValues();
			datiUpdateSS.put("idStartStop", idSS);

			// Only rows with a travel record update it. andataRitorno becomes 1 only when the row
			// holds exactly 1; any other value stores 0.
			if (temp.containsKey("idStartStopViaggi")
					&& (temp.getAsString("idStartStopViaggi") != null && temp
							.getAsString("idStartStopViaggi").length() > 0)) {
				ContentValues datiUpdateSS_2 = new ContentValues();

				if (temp.containsKey("andataRitorno")
						&& temp.getAsString("andataRitorno") != null
						&& temp.getAsInteger("andataRitorno") == 1)
					datiUpdateSS_2.put("andataRitorno", 1);
				else
					datiUpdateSS_2.put("andataRitorno", 0);

				db.update(ssViaggioOriginale, datiUpdateSS_2, datiUpdateSS);
			}

			// Here the presence of the key decides inclusion, not its value. The rule paths below
			// then require checked = 1.
			if (temp.containsKey("checked")) {
				righeDaSalvare.add(temp);
			}
		}
		
		// In modifica non ricalcola i dettagli
		if(avoidSalva)
		{
			db.close();
			finish();
			return;
		}

		// From here on, data holds only the rows that carry a checked key.
		this.data.clear();
		this.data.addAll(righeDaSalvare);

		// Quantity path. Only checked rows that are tied to the report are passed on.
		if (tipoRegola.equals("Q")) {
			ArrayList<ContentValues> righeTrue = new ArrayList<ContentValues>();
			for (int i = 0; i < this.data.size(); i++) {
				ContentValues riga = data.get(i);
				if (riga.containsKey("checked")
						&& riga.getAsInteger("checked") == 1) {
					if (riga.containsKey("idRapportino")
							&& riga.getAsString("idRapportino") != null
							&& riga.getAsString("idRapportino").length() > 0) {
						righeTrue.add(this.data.get(i));
					}
				}
			}
			inserisciRapportiniDettaglioQuantita(righeTrue, db);
		}
		if (tipoRegola.equals("F")) {
			ArrayList<ContentValues> righeTrue = new ArrayList<ContentValues>();
			for (int i = 0; i < this.data.size(); i++) {
				ContentValues riga = data.get(i);
				if (riga.containsKey("checked")
						&& riga.getAsInteger("checked") == 1) {
					if (riga.containsKey("idRapportino")
							&& riga.getAsString("idRapportino") != null
							&& riga.getAsString("idRapportino").length() > 0) {
						// Band path. Each checked, linked row is reduced to its printed start and
						// end (inizioSS and fineSS as HH:mm) plus the raw and manual timestamps,
						// which are the fields spezzaRighe needs.
						ContentValues apl = new ContentValues();
						apl.put("inizioSS",
								data.get(i).getAsString("valorePerStampaStart"));
						apl.put("fineSS",
								data.get(i).getAsString("valorePerStampaStop"));

						apl.put("idStartStop",
								data.get(i).getAsInteger("idStartStop"));

						apl.put("oraStartMan",
								data.get(i).getAsLong("oraStartMan"));
						apl.put("oraStopMan",
								data.get(i).getAsLong("oraStopMan"));
						apl.put("oraStart",
								data.get(i).getAsLong("oraStart"));
						apl.put("oraStop",
								data.get(i).getAsLong("oraStop"));

						righeTrue.add(apl);
					}
				}
			}

			// spezzaRighe returns pieces cut at midnight and at the edges of the first band each
			// row touches. Each piece is tagged with the idRegolaTestata of its weekday's rule.
			// Rows on days without a valid rule, or touching no band, yield no piece.
			righeTrue = spezzaRighe(righeTrue, db);

			ArrayList<ContentValues> listinoTestataPerEccezione = new ArrayList<ContentValues>();
			HashMap<Integer, Integer> mappa = new HashMap<Integer, Integer>();

			for (int i = 0; i < righeTrue.size(); i++) {
				// Every piece is matched against all bands of its own rule, and the overlap
				// minutes are summed per idProdotto in mappa.
				ArrayList<ContentValues> righeRegola = db
						.eseguiQuery("select * from RegoleOrarieServiziRighe where idRegolaTestata = "
								+ righeTrue.get(i).getAsInteger(
										"idRegolaTestata"));

				ContentValues temp = righeTrue.get(i);

				int minutiInizio = trasformaInMinuti(temp
						.getAsString("inizioSS"));
				int minutiFine = trasformaInMinuti(temp.getAsString("fineSS"));

				if (righeRegola.size() > 0) {
					for (int m = 0; m < righeRegola.size(); m++) {
						ContentValues regola = righeRegola.get(m);

						int inizioFasciaRegola = trasformaInMinuti(regola
								.getAsString("inizioFascia"));
						int fineFasciaRegola = 0;
						// 24:00 e 00:00 sono uguali in orario passato
						if (regola.getAsString("fineFascia").equals("00:00")) {
							fineFasciaRegola = trasformaInMinuti("24:00");
						} else {
							fineFasciaRegola = trasformaInMinuti(regola
									.getAsString("fineFascia"));
						}

						// Entro in questo if se lo start stop ricade tutto
						// all'interno della fascia della regola
						if (minutiInizio >= inizioFasciaRegola
								&& minutiInizio <= fineFasciaRegola
								&& minutiFine >= inizioFasciaRegola
								&& minutiFine <= fineFasciaRegola) {
							// Whole piece inside the band: its full length counts, so 09:00-11:00
							// in band 08:00-12:00 adds 120 minutes. In every case a zero result
							// moves on to the next band and skips the remaining checks for this
							// one.
							int minutiDaAggiungere = minutiFine - minutiInizio;

							// Salvo per poi creare il dettaglio
							if (minutiDaAggiungere == 0)
								continue;
							else {
								if (mappa.containsKey(regola
										.getAsInteger("idProdotto"))) {
									int valoreInMappa = mappa.get(regola
											.getAsInteger("idProdotto"));
									valoreInMappa += minutiDaAggiungere;
									mappa.remove(regola
											.getAsInteger("idProdotto"));
									mappa.put(
											regola.getAsInteger("idProdotto"),
											valoreInMappa);
								} else {
									mappa.put(
											regola.getAsInteger("idProdotto"),
											minutiDaAggiungere);
								}
								ContentValues valore = new ContentValues();
								valore.put("idProdotto",
										regola.getAsInteger("idProdotto"));

								listinoTestataPerEccezione.add(valore);
							}
						} else { // Entro in questo caso nel caso il confronto
									// sia parziale
							// Inizio interno e fine esterno
							if (minutiInizio >= inizioFasciaRegola
									&& minutiInizio <= fineFasciaRegola) {
								// Start inside, end after the band: minutes count from the start
								// to the band end. Example: piece 11:00-13:00 against band
								// 08:00-12:00 adds 720 - 660 = 60.
								int minutiDaAggiungere = fineFasciaRegola
										- minutiInizio;
								if (minutiDaAggiungere == 0)
									continue;
								else {
									if (mappa.containsKey(regola
											.getAsInteger("idProdotto"))) {
										int valoreInMappa = mappa.get(regola
												.getAsInteger("idProdotto"));
										valoreInMappa += minutiDaAggiungere;
										mappa.remove(regola
												.getAsInteger("idProdotto"));
										mappa.put(
												regola.getAsInteger("idProdotto"),
												valoreInMappa);
									} else {
										mappa.put(regola
												.getAsInteger("idProdotto"),
												minutiDaAggiungere);
									}
									ContentValues valore = new ContentValues();
									valore.put("idProdotto",
											regola.getAsInteger("idProdotto"));

									listinoTestataPerEccezione.add(valore);
								}
							}

							// Inizio esterno e fine esterno
							if (minutiInizio < inizioFasciaRegola
									&& minutiFine > fineFasciaRegola) {
								// Piece wider than the band on both sides: the whole band length
								// counts.
								int minutiDaAggiungere = fineFasciaRegola
										- inizioFasciaRegola;
								if (minutiDaAggiungere == 0)
									continue;
								else {
									if (mappa.containsKey(regola
											.getAsInteger("idProdotto"))) {
										int valoreInMappa = mappa.get(regola
												.getAsInteger("idProdotto"));
										valoreInMappa += minutiDaAggiungere;
										mappa.remove(regola
												.getAsInteger("idProdotto"));
										mappa.put(
												regola.getAsInteger("idProdotto"),
												valoreInMappa);
									} else {
										mappa.put(regola
												.getAsInteger("idProdotto"),
												minutiDaAggiungere);
									}
									ContentValues valore = new ContentValues();
									valore.put("idProdotto",
											regola.getAsInteger("idProdotto"));

									listinoTestataPerEccezione.add(valore);
								}
							}

							// End inside, start before the band: minutes count from the band start
							// to the end. Example: piece 07:00-10:00 adds 120 against band
							// 08:00-12:00. Against band 06:00-08:00, the start-inside check adds
							// 60, for 180 in all.
							if (minutiFine >= inizioFasciaRegola
									&& minutiFine <= fineFasciaRegola) {
								int minutiDaAggiungere = minutiFine
										- inizioFasciaRegola;
								if (minutiDaAggiungere == 0)
									continue;
								else {
									if (mappa.containsKey(regola
											.getAsInteger("idProdotto"))) {
										int valoreInMappa = mappa.get(regola
												.getAsInteger("idProdotto"));
										valoreInMappa += minutiDaAggiungere;
										mappa.remove(regola
												.getAsInteger("idProdotto"));
										mappa.put(
												regola.getAsInteger("idProdotto"),
												valoreInMappa);
									} else {
										mappa.put(regola
												.getAsInteger("idProdotto"),
												minutiDaAggiungere);
									}
									ContentValues valore = new ContentValues();
									valore.put("idProdotto",
											regola.getAsInteger("idProdotto"));

									listinoTestataPerEccezione.add(valore);
								}
							}
						}
					}
				}
			}

			// Salva in Rapportini_dettaglio
			Set<Integer> chiavi = mappa.keySet();
			// Turns each product's minutes into hours and minutes; for example, 150 minutes are
			// passed as "2" and "30". One labour row is written per product. HashMap order is
			// unspecified, so rows of different products are inserted in no fixed order.
			Iterator<Integer> it = chiavi.iterator();
			while (it.hasNext()) {
				Integer idProdotto = it.next();
				int valore = mappa.get(idProdotto);

				double oreDecimali = Utility.trasformaInDecimale(""
						+ (valore / 60), "" + (valore % 60));

				inserisciRigaDettaglio(idProdotto, oreDecimali, idRapportino,
						idAttivita);
			}
		}

		db.close();
		finish();
	}

	/**
	 * Quantity-rule labour. Rule rows are read with exceptions first (eccezione desc). Exception
	 * bands are applied only when work plus double travel fits in the first quantity band, and the
	 * minutes they take are charged per product and remembered as pairs. The remaining worked
	 * minutes then fill the merged quantity entries in the order they were read. Finally
	 * eseguiAssociazione ties the intervals to the report.
	 */
	private void inserisciRapportiniDettaglioQuantita(
			ArrayList<ContentValues> righeStartStop, DatabaseHandler db) {
		// Crea le righe di manodopera del rapportino in base alla regola a quantita
		ArrayList<ContentValues> righeRegola = db
				.eseguiQuery("select * from RegoleOrarieServiziRighe where idRegolaTestata = "
						+ idRegolaTestata
						+ " order by eccezione desc, inizioFascia, numOreDa");
		ContentValues regolaTestata = db
				.getRecord("Select COALESCE(sommaOreEccezioni,0) AS sommaOreEccezioni from RegoleOrarieServiziTestate where idRegolaTestata = "
						+ idRegolaTestata);
		ArrayList<ContentValues> righeConRegolaAssociata = new ArrayList<ContentValues>();
		ArrayList<ContentValues> filtroRegole = new ArrayList<ContentValues>();
		// Viene ciclato per inserire le ore nel database
		HashMap<Integer, ContentValues> righeOreInserite = new HashMap<Integer, ContentValues>();

		// sommaOreEccezioni is 1 only when the header value is exactly 1. A missing header row
		// gives 0.
		int sommaOreEccezioni = regolaTestata != null
				&& regolaTestata.containsKey("sommaOreEccezioni") ? regolaTestata
				.getAsInteger("sommaOreEccezioni") == 1 ? 1 : 0
				: 0;

		// Contiene le coppie "minuti da togliere_minuti assegnati" delle
		// fasce con eccezione
		ArrayList<String> idRegoleAssociate = new ArrayList<String>();
		// Travel minutes that fell inside exception bands. giriTotali holds their sum, and
		// oreAssegnateRegola holds the worked minutes given to exception bands.
		ArrayList<Integer> minutiViaggioAggiunti = new ArrayList<Integer>();
		int oreTotaliStartStopSenzaViaggio = 0;
		int oreAssegnateRegola = 0;
		int giriTotali = 0;

		if (righeRegola.size() > 0) {
			boolean eccezione = false;
			for (int m = 0; m < righeRegola.size(); m++) {
				if (righeRegola.get(m).getAsString("eccezione") != null
						&& righeRegola.get(m).getAsInteger("eccezione") == 1) {
					eccezione = true;
					break;
				}
			}

			// Ore di viaggio della testata del rapportino
			ContentValues rapportino = db
					.getRecord("select oreViaggioTestata from Rapportini where idRapportino = "
							+ this.idRapportino);
			int tempoViaggioTestata = 0;

			// The parsing needs Utility.trasformaInOreMinuti to return hours and minutes as "<h>h
			// <m>m". For "1h 30m" the result is 1 * 60 + 30 = 90 minutes. Without a value the
			// header travel stays 0.
			if (rapportino != null
					&& rapportino.getAsString("oreViaggioTestata") != null) {
				String[] oreMinutiTestataStartStop = Utility
						.trasformaInOreMinuti(
								rapportino.getAsDouble("oreViaggioTestata"))
						.split(" ");
				tempoViaggioTestata = (Integer.parseInt(oreMinutiTestataStartStop[0]
						.replace("h", "")))
						* 60
						+ (Integer
								.parseInt(oreMinutiTestataStartStop[1]
										.replace("m", "")));
			}

			// Sums durataMinuti over all given intervals and sets rigaSSCompletata to 0 on each
			// one.
			if (righeStartStop.size() > 0) {
				for (int i = 0; i < righeStartStop.size(); i++) {
					righeStartStop.get(i).put("rigaSSCompletata", 0);
					// Sommo le ore dello start/stop per calcolare quelle da
					// inserire come manodopera
					oreTotaliStartStopSenzaViaggio += righeStartStop.get(i)
							.getAsInteger("durataMinuti");
				}
			}

			// Controlla se il tempo di viaggio e superiore alle ore di
			// manodopera della prima riga
			ContentValues primaRiga = db
					.getRecord("select * from RegoleOrarieServiziRighe "
							+ "where idRegolaTestata = "
							+ idRegolaTestata
							+ " and COALESCE(eccezione,0) = 0 "
							+ "order by numOreDa, idRegolaRiga limit 1");

			// Length in minutes of the first quantity band by numOreDa; a 0-8 band gives 480. It
			// sets the limit for applying exception bands.
			int tempoPrimaRiga = 0;

			if (primaRiga != null && primaRiga.size() > 0) {
				tempoPrimaRiga = (primaRiga.getAsInteger("numOreA") * 60)
						- (primaRiga.getAsInteger("numOreDa") * 60);
			}

			// Example: 360 worked minutes and 60 minutes of header travel give 360 + 120 = 480.
			// That still fits a 480-minute first band, so exception bands are applied.
			int totaleComplessivo = oreTotaliStartStopSenzaViaggio
					+ (tempoViaggioTestata * 2); // Moltiplico le ore del
													// viaggio per 2

			int inizioUltimoViaggio = 0, fineUltimoViaggio = 0, fineUltimoSS = 0, inizioViaggio = 0;
			// With travel as labour and exception rows present, finds the travel window around the
			// work. From the last non-travel interval, fineUltimoSS is its end and
			// fineUltimoViaggio is that end plus the travel time. From the first non-travel
			// interval, inizioUltimoViaggio is its start and inizioViaggio is that start minus the
			// travel time. Example: work 09:00-17:00 with 60 travel minutes gives 08:00, 09:00,
			// 17:00 and 18:00. All stay 0 without a customer-travel price-list line.
			if (oreViaggioComeManodopera == 1 && eccezione) {
				if (tempoViaggioTestata > 0) {
					ArrayList<ContentValues> righeListinoTestata = db.eseguiQuery("Select * from ListinoTestata inner join ListinoCorpo on ListinoTestata.idListino=ListinoCorpo.idListino "
							+ "where ListinoTestata.idOrdinePreventivo="
							+ idOrdinePreventivo
							+ " and ListinoCorpo.usaOreViaggioCliente=1 and ListinoCorpo.rigaInRapportinoSePressoCliente=1 "
							+ "and Coalesce(ListinoCorpo.noRigaInStampa,0)=0");
					if (righeListinoTestata != null
							&& righeListinoTestata.size() > 0) {
						for (int m = righeStartStop.size() - 1; m >= 0; m--) {
							ContentValues startStop = righeStartStop.get(m);
							if (startStop
									.containsKey("idStartStopViaggi")
									&& (startStop
											.getAsString("idStartStopViaggi") != null && startStop
											.getAsString("idStartStopViaggi")
											.length() > 0)) {
								continue;
							} else {
								int orarioStop = trasformaInMinuti(startStop
										.getAsString("valorePerStampaStop"));
								fineUltimoViaggio = orarioStop
										+ tempoViaggioTestata;
								fineUltimoSS = orarioStop;
								break;
							}
						}

						for (int m = 0; m < righeStartStop.size(); m++) {
							ContentValues startStop = righeStartStop.get(m);
							if (startStop
									.containsKey("idStartStopViaggi")
									&& (startStop
											.getAsString("idStartStopViaggi") != null && startStop
											.getAsString("idStartStopViaggi")
											.length() > 0)) {
								continue;
							} else {
								int orarioStart = trasformaInMinuti(startStop
										.getAsString("valorePerStampaStart"));
								inizioUltimoViaggio = orarioStart;
								inizioViaggio = orarioStart
										- tempoViaggioTestata;
								break;
							}
						}
					}
				}
			}

			for (int m = 0; m < righeRegola.size(); m++) {
				righeRegola.get(m).put("regolaPiena", 0);

				if (righeRegola.get(m).getAsString("eccezione") != null
						&& (righeRegola.get(m).getAsInteger("eccezione") == 1)) {
					// Controllare se il tempo di lavoro + viaggio è maggiore
					// del tempo contenuto nella fascia della prima riga di
					// quantita
					if (totaleComplessivo <= tempoPrimaRiga) {
						int inizioFascia = trasformaInMinuti(righeRegola.get(
								m).getAsString("inizioFascia"));
						int fineFascia = 0;
						// 24:00 e 00:00 sono uguali in orario passato
						if (righeRegola.get(m).getAsString("fineFascia")
								.equals("00:00")) {
							fineFascia = trasformaInMinuti("24:00");
						} else {
							fineFascia = trasformaInMinuti(righeRegola.get(m)
									.getAsString("fineFascia"));
						}

						// oreTotali starts as the free minutes of the band, 360 for 18:00-00:00,
						// and shrinks as intervals and travel fill it.
						int oreTotali = fineFascia - inizioFascia;
						righeRegola.get(m).put("durataRegola", oreTotali);

						int minutiTotaliDaTogliere = 0;
						int minutiTotaliDaTogliereSenzaGap = 0;
						// Walks the intervals in order until the band is full. On each step,
						// minutiTotaliDaTogliere grows by the running sum of earlier durations
						// plus an amount that depends on the overlap case. Its value becomes the
						// first half of each pair stored below and is later compared with
						// cumulative quantity-band lengths.
						for (int i = 0; i < righeStartStop.size(); i++) {
							if (oreTotali <= 0)
								break;

							ContentValues record2 = righeStartStop.get(i);

							int inizioStartStop = trasformaInMinuti(record2
									.getAsString("valorePerStampaStart"));
							int fineStartStop = trasformaInMinuti(record2
									.getAsString("valorePerStampaStop"));

							minutiTotaliDaTogliere += minutiTotaliDaTogliereSenzaGap;
							minutiTotaliDaTogliereSenzaGap += record2
									.getAsInteger("durataMinuti");

							int oreRiga = 0;

							// Entro in questo if se lo start stop ricade tutto
							// all'interno della fascia della regola
							if (inizioStartStop >= inizioFascia
									&& inizioStartStop <= fineFascia
									&& fineStartStop >= inizioFascia
									&& fineStartStop <= fineFascia) {
								// Interval fully inside the band: its whole length is charged to
								// the band.
								oreRiga = fineStartStop - inizioStartStop;
								minutiTotaliDaTogliere += (fineStartStop - inizioFascia);
							}

							else { // Entro in questo caso nel caso il confronto
									// sia parziale
								// Inizio interno e fine esterno
								if (inizioStartStop >= inizioFascia
										&& inizioStartStop <= fineFascia)
									oreRiga = fineFascia - inizioStartStop;

								// oreRiga is still 0 here unless the start-inside case matched, so
								// in the other partial cases this adds nothing. Example of the
								// start-inside case: 21:00-23:00 against 18:00-22:00 gives 60.
								minutiTotaliDaTogliere += oreRiga;

								// Inizio esterno e fine esterno
								if (inizioStartStop < inizioFascia
										&& fineStartStop > fineFascia) {
									// Interval covering the whole band: the full band length is
									// charged.
									minutiTotaliDaTogliere += (fineFascia - inizioStartStop);
									oreRiga = fineFascia - inizioFascia;
								}

								if (fineStartStop >= inizioFascia
										&& fineStartStop <= fineFascia) {
									// End inside, start before the band: minutes are charged from
									// the band start to the end. Example: 17:00-19:00 against
									// 18:00-22:00 gives 1140 - 1080 = 60.
									minutiTotaliDaTogliere += record2
											.getAsInteger("durataMinuti");
									oreRiga = fineStartStop - inizioFascia;
								}
							}

							// Each overlap records "minutiTotaliDaTogliere_oreRiga" and adds to
							// oreAssegnateRegola. It also takes the minutes from the band's free
							// time and ties the interval to the report straight away.
							if (oreRiga != 0) {
								idRegoleAssociate.add(minutiTotaliDaTogliere
										+ "_" + oreRiga);
								oreAssegnateRegola += oreRiga;
								oreTotali -= oreRiga;

								db.eseguiQuery("update StartStop set idRapportino = "
										+ idRapportino
										+ " where idStartStop = "
										+ righeStartStop.get(i).getAsInteger(
												"idStartStop"));
							}
						}

						// Controllo se l'ultimo viaggio rientra nella fascia
						// della regola e se allora aggiungo
						int minutiUltimoViaggio = 0;
						// Return trip. If travel ends strictly inside the band, the part inside
						// counts, measured from the later of band start and last work end.
						// Example: band 17:00-22:00, work ending 17:00 and travel ending 18:00
						// give 60.
						if (fineUltimoViaggio != 0
								&& (fineUltimoViaggio > inizioFascia && fineUltimoViaggio < fineFascia)) {
							// Fine SS
							if (inizioFascia >= fineUltimoSS) {
								minutiUltimoViaggio = fineUltimoViaggio
										- inizioFascia;
							} else {
								// Fine SS
								minutiUltimoViaggio = fineUltimoViaggio
										- fineUltimoSS;
							}
						}

						int minutiInizioViaggio = 0;
						// Controllare se il primo viaggio cade all'interno
						// della fascia della regola
						if (inizioViaggio != 0) {
							// Outward trip starting strictly inside the band: it counts up to the
							// earlier of band end and first work start. Example: band 06:00-10:00,
							// travel from 08:00 and work from 09:00 give 60.
							if (inizioViaggio < fineFascia
									&& inizioViaggio > inizioFascia) {
								if (fineFascia <= inizioUltimoViaggio)
									minutiInizioViaggio = fineFascia
											- inizioViaggio;
								else
									minutiInizioViaggio = inizioUltimoViaggio
											- inizioViaggio;
								minutiUltimoViaggio += minutiInizioViaggio;
							}
						}

						// Controllare se le ore sono tutte occupate
						if (oreTotali > 0) {
							// Travel counts only while the band has free minutes. It is added to
							// giriTotali and subtracted from the band's free time, which is
							// floored at 0.
							if (minutiUltimoViaggio > 0) {
								giriTotali += minutiUltimoViaggio;
								minutiViaggioAggiunti.add(minutiUltimoViaggio);
							}
							oreTotali -= minutiUltimoViaggio;

							if (oreTotali < 0)
								oreTotali = 0;
						}

						// Minutes used in this band. Example: a 240-minute band with 120 still
						// free gives 120, stored as ora 2 and min 0 under the band's product.
						int oreAssegnatePerest = fineFascia - inizioFascia
								- oreTotali;

						if (oreAssegnatePerest > 0) {
							int oreDecimali = oreAssegnatePerest / 60;
							int minutiDecimali = oreAssegnatePerest % 60;

							Integer keyMappa = righeRegola.get(m)
									.getAsInteger("idProdotto");
							int keyInt = keyMappa;

							ContentValues mappaEccezioni = new ContentValues();
							mappaEccezioni.put("ora", "" + oreDecimali);
							mappaEccezioni.put("min", "" + minutiDecimali);

							// Several exception bands with the same product are summed with a
							// minute carry: 1h50 plus 0h20 gives 1h70, which becomes 2h10.
							if (righeOreInserite
									.containsKey(keyInt)) {
								int valoreInMappaOre = Integer
										.parseInt(""
												+ mappaEccezioni
														.getAsInteger("ora"))
										+ righeOreInserite
												.get(keyInt).getAsInteger(
														"ora");
								int valoreInMappaMinuti = Integer
										.parseInt(""
												+ mappaEccezioni
														.getAsInteger("min"))
										+ righeOreInserite
												.get(keyInt).getAsInteger(
														"min");

								if (valoreInMappaMinuti > 59) {
									valoreInMappaOre += (valoreInMappaMinuti / 60);
									valoreInMappaMinuti = (valoreInMappaMinuti % 60);
								}

								mappaEccezioni.put("ora", valoreInMappaOre);
								mappaEccezioni.put("min", valoreInMappaMinuti);

								righeOreInserite.remove(keyInt);
								righeOreInserite.put(keyInt,
										mappaEccezioni);
							} else {
								righeOreInserite.put(keyInt,
										mappaEccezioni);
							}
						}
					}
				} else {
                    // Quantity row. Its length is (numOreA - numOreDa) * 60 minutes, and rows with
                    // the same product merge into one filtroRegole entry. The entry's length is
                    // the sum, and its idRegolaRiga becomes a comma-separated list. Example: 0-8
                    // product A, 8-10 product B and 10-24 product A give A = 480 + 840 = 1320 with
                    // both row ids, and B = 120.
                    int idProdotto = righeRegola.get(m).getAsInteger("idProdotto");
                    ContentValues record = new ContentValues();
					record.put("durataRegola", ((righeRegola.get(m)
							.getAsInteger("numOreA")) * 60)
							- (righeRegola.get(m).getAsInteger("numOreDa") * 60));
					record.put("idRegolaRiga",
							righeRegola.get(m).getAsString("idRegolaRiga"));
					
					// Filtro l'elenco delle regole (filtroRegole) e poi lo analizzo al termine del ciclo
					int trovato = -1;
                    for(int i = 0; i < filtroRegole.size(); i++)
					{
						// The Integer from getAsInteger is unboxed against the int, so ids compare
						// by value.
						if(filtroRegole.get(i).getAsInteger("idProdotto") == idProdotto)
						{
							trovato = i;
							break;
						}
					}
                    
                    // Se non ancora trovato lo aggiungo 
                    if(trovato < 0)
                    {
                    	// The first row for a product becomes the entry itself, so its
                    	// idRegolaRiga starts as that row's own id.
                    	righeRegola.get(m).put("durataRegola", record.getAsInteger("durataRegola"));
                    	filtroRegole.add(righeRegola.get(m));
                    }
					else
					{
						// Sommo le ore
						int durata = filtroRegole.get(trovato).getAsInteger("durataRegola") + record.getAsInteger("durataRegola");
						
						// Aggiorno i valori
						filtroRegole.get(trovato).put("durataRegola", durata);
						String idRegolaRigheString = filtroRegole.get(trovato).getAsString("idRegolaRiga");
						if(idRegolaRigheString.length() > 0)
							idRegolaRigheString += "," + record.getAsString("idRegolaRiga");
						else
							idRegolaRigheString = record.getAsString("idRegolaRiga");
						
						filtroRegole.get(trovato).put("idRegolaRiga", idRegolaRigheString);
					}
					record.clear();
				}		
			}

			// Inserisco la manodopera calcolata dalle regole con eccezione
			Set<Integer> keys2 = righeOreInserite.keySet();
			Iterator<Integer> it2 = keys2.iterator();
			// Exception labour is written first, one row per product. The returned id is stored so
			// that the quantity step can update the same row when it charges that product again.
			while (it2.hasNext()) {
				Integer temp2 = it2.next();
				
				int idProdottoTransaction = temp2;

				ContentValues memo = righeOreInserite.get(temp2);

				memo.put("idRapportinoDettaglio", inserisciRigaDettaglio(
						idProdottoTransaction, Utility.trasformaInDecimale(
								memo.getAsString("ora"),
								memo.getAsString("min")), idRapportino,
						idAttivita));
			}
		}

		// When travel counts as labour but none of it landed in exception bands, the total travel
		// minutes of the report's visible travel services are taken off the quantity entries in
		// order. Example: 90 travel minutes with A 480 and B 120 leave A 390 and B 120; 600
		// minutes leave both at 0.
		if (oreViaggioComeManodopera == 1 && oreAssegnateRegola == 0
				&& giriTotali == 0) {
			// TOGLIERE LE ORE VIAGGIO PRIMA DI INSERIRE I DETTAGLI IN MANODOPERA
			int oreMinimeTotaliViaggio = Utility.prendiTotaleMinutiServiziViaggioRigheVisibili(idRapportino, db);
			
			if (filtroRegole != null && filtroRegole.size() > 0) {
				for (int i = 0; i < filtroRegole.size(); i++) {
					if (oreMinimeTotaliViaggio > 0) {
						int tempDurata = filtroRegole.get(i)
								.getAsInteger("durataRegola");
						
						if (tempDurata >= oreMinimeTotaliViaggio) {
							tempDurata -= oreMinimeTotaliViaggio;
							oreMinimeTotaliViaggio = 0;
							filtroRegole.get(i).put("durataRegola", tempDurata);
						} else {
							oreMinimeTotaliViaggio -= tempDurata;
							filtroRegole.get(i).put("durataRegola", 0);
						}
					}
				}
			}
		}

		// Calcola le ore di manodopera 
		int oreEffettiveDaSettare = (oreTotaliStartStopSenzaViaggio - oreAssegnateRegola - giriTotali);

		// Filtro l'elenco delle regole per poterle utilizzare al posto di righeRegole
		for (int i = 0; i < filtroRegole.size(); i++) {
			// oreEffettiveDaSettare holds the worked minutes left after exception bands and the
			// travel inside them, and it fills the merged entries in order. Example: 540 worked
			// minutes with 120 in exception bands leave 420. Entry A of 480 takes all 420 (7h),
			// and later entries get nothing.
			double oreDecimali = 0;
			if (oreEffettiveDaSettare > 0) {
				int idProdotto = filtroRegole.get(i).getAsInteger("idProdotto");
				int durataPerProdotto = filtroRegole.get(i).getAsInteger("durataRegola");

				// Exception-hour summing. First finds the cumulative length of the entries up to
				// and including this one. Then, for each recorded pair whose first number is
				// within that total, takes the pair's minutes from this product's length. Pairs
				// fully absorbed are removed. If the product's length runs out first, it becomes 0
				// and the pair is kept.
				if (sommaOreEccezioni == 1 && oreAssegnateRegola > 0) {
					// SOMMA ORE ECCEZIONI
					int oreRigheRegolePrecedenti = 0;
					boolean trovato = false;
					for (int j = 0; j < filtroRegole.size() && !trovato; j++) {
						ContentValues memo = filtroRegole.get(j);
						oreRigheRegolePrecedenti += memo
								.getAsInteger("durataRegola");

						if (memo.getAsString("idRegolaRiga").equals(
								filtroRegole.get(i).getAsString("idRegolaRiga"))) {
							trovato = true;
						}
					}

					ArrayList<Integer> righeDaRimuovere = new ArrayList<Integer>();

					for (int j = 0; j < idRegoleAssociate.size(); j++) {
						String[] splitValore = idRegoleAssociate.get(j).split(
								"_");
						int oreIntervallo = Integer.parseInt(splitValore[0]);

						int oreDaAssegnare = Integer.parseInt(splitValore[1]);

						if (oreIntervallo > oreRigheRegolePrecedenti) {
							continue;
						} else {
							if (durataPerProdotto > oreDaAssegnare) {
								oreAssegnateRegola -= oreDaAssegnare;
								durataPerProdotto -= oreDaAssegnare;

								if (!righeDaRimuovere.contains(j))
									righeDaRimuovere.add(j);
							} else {
								oreAssegnateRegola -= durataPerProdotto;
								durataPerProdotto = 0;
							}
						}
					}

					// Rimuove dall'ultimo indice per non spostare i successivi
					for (int i2 = righeDaRimuovere.size() - 1; i2 >= 0; i2--) {
						// Integer.parseInt yields a primitive int, so ArrayList.remove(int)
						// removes by index instead of searching for an equal Integer element.
						idRegoleAssociate.remove(Integer.parseInt(""
								+ righeDaRimuovere.get(i2)));
					}
				}

				if (durataPerProdotto > 0) {
					int idRigaInserita = 0;
					String[] arIdRegolaRiga = filtroRegole.get(i).getAsString("idRegolaRiga").split(",");

					// Controllare se esiste già
					int oreEsistenti = 0, minutiEsistenti = 0;
					
					// If an exception band already wrote a row for this product, its id, hours and
					// minutes are picked up. The row is then updated in place instead of a second
					// one being inserted.
					Set<Integer> keys = righeOreInserite.keySet();
					Iterator<Integer> it = keys.iterator();
					while (it.hasNext()) {
						Integer temp2 = it.next();
						
						int idProdottoTransaction = temp2;
						if(idProdottoTransaction == idProdotto)
						{
							if(righeOreInserite.get(temp2).containsKey("idRapportinoDettaglio"))
							{
								idRigaInserita = righeOreInserite.get(temp2).getAsInteger("idRapportinoDettaglio");
								oreEsistenti = righeOreInserite.get(temp2).getAsInteger("ora");
								minutiEsistenti = righeOreInserite.get(temp2).getAsInteger("min");
							}
						}
					}

					// When enough minutes are left for the whole entry, it is charged in full,
					// less giriTotali when the entry can absorb all of it, and the remaining total
					// shrinks.
					if (oreEffettiveDaSettare - durataPerProdotto >= 0) {
						// Controllo omissione viaggio
						if (giriTotali > 0) {
							if(durataPerProdotto >= giriTotali)
							{
								durataPerProdotto -= giriTotali;
								giriTotali = 0;
							}
						}

						oreDecimali = Utility.trasformaInDecimale(
								"" + (durataPerProdotto / 60),
								"" + (durataPerProdotto % 60));
						
						if(idRigaInserita == 0)
							idRigaInserita = inserisciRigaDettaglio(
									idProdotto, oreDecimali,
									idRapportino, idAttivita);
						else
						{
							// Aggiorno
							updateDettaglioRapportinoStartStop(oreEsistenti, minutiEsistenti, (durataPerProdotto / 60)+"", (durataPerProdotto % 60)+"", idRigaInserita, idProdotto, db);
						}

						// Each quantity row merged into this entry is linked to the written detail
						// row, which eseguiAssociazione uses afterwards.
						for (String idRegolaRiga : arIdRegolaRiga) {
							ContentValues record2 = new ContentValues();
							record2.put("idRegolaRiga",
									Integer.parseInt(idRegolaRiga));
							record2.put("idRapportinoDettaglio", idRigaInserita);
							righeConRegolaAssociata.add(record2);
						}

						oreEffettiveDaSettare -= durataPerProdotto;
					} 
					else // Raggiungo il totale di ore e quindi poso aggiungere ora e min
					{
						// Otherwise only the minutes left are charged and the total drops to 0, so
						// later entries are skipped.
						oreDecimali = Utility.trasformaInDecimale(
								"" + (oreEffettiveDaSettare / 60),
								"" + (oreEffettiveDaSettare % 60));
						
						if(idRigaInserita == 0)
							idRigaInserita = inserisciRigaDettaglio(idProdotto, oreDecimali, idRapportino, idAttivita);
						else
						{
							// Aggiorno
							updateDettaglioRapportinoStartStop(oreEsistenti, minutiEsistenti, ((oreEffettiveDaSettare / 60)+""), (oreEffettiveDaSettare % 60)+"", idRigaInserita, idProdotto, db);
						}

						for (String idRegolaRiga : arIdRegolaRiga) {
							ContentValues record2 = new ContentValues();
							record2.put("idRegolaRiga",
									Integer.parseInt(idRegolaRiga));
							record2.put("idRapportinoDettaglio", idRigaInserita);
							righeConRegolaAssociata.add(record2);
						}

						oreEffettiveDaSettare = 0;
					}
				}
			}
		}

		// Riconnette le righe della regola con l'start stop e quindi il relativo rapportinoDettaglio
		eseguiAssociazione(righeConRegolaAssociata, righeStartStop, db);
		db.close();
	}

	/**
	 * Ties intervals to the report band by band. For each quantity row in numOreDa order, it walks
	 * the intervals from the first and subtracts their lengths from the band's minutes. Every
	 * interval visited while the band still had minutes is linked, if that row was linked to a
	 * detail row. Example: a 480-minute band with intervals of 300, 240 and 60 visits the first
	 * two, since 480 - 300 = 180 is still positive.
	 */
	private void eseguiAssociazione(ArrayList<ContentValues> righeConRegolaAssociata, ArrayList<ContentValues> righeStartStop, DatabaseHandler db) {
		ArrayList<ContentValues> righeRegola = db
				.eseguiQuery("select * from RegoleOrarieServiziRighe where idRegolaTestata = "
						+ idRegolaTestata
						+ " and (eccezione is null or eccezione <> 1) order by numOreDa");

		if (righeRegola.size() > 0) {
			for (int m = 0; m < righeRegola.size(); m++) {
				int tempDurata = righeRegola.get(m).getAsInteger("numOreA") * 60
						- righeRegola.get(m).getAsInteger("numOreDa") * 60;
				int idRegolaRigaMem = righeRegola.get(m).getAsInteger(
						"idRegolaRiga");

				for (int i = 0; i < righeStartStop.size(); i++) {
					if (tempDurata <= 0)
						break;
					else {
						for (int i2 = 0; i2 < righeConRegolaAssociata.size(); i2++) {
							if (idRegolaRigaMem == righeConRegolaAssociata
									.get(i2).getAsInteger("idRegolaRiga")) {
								db.eseguiQuery("update StartStop set idRapportino = "
										+ idRapportino
										+ " where idStartStop = "
										+ righeStartStop.get(i).getAsInteger(
												"idStartStop"));
							}
						}

						// Sottrae le ore dello start stop dalla regola
						tempDurata -= righeStartStop.get(i).getAsInteger(
								"durataMinuti");
					}

				}
			}

		}

	}

	/**
	 * Rebuilds printed start and stop from an offset in minutes. With pInizio true, the start is
	 * kept and the stop is start plus offset: "08:30" with 90 gives "10:00" and a duration of 90.
	 * With pInizio false, the given stop is kept, the new start is pValoreStart plus offset, and
	 * durataMinuti is their difference.
	 */
	private ContentValues calcolaNuoviValoriStampa(String pValoreStart,
			String pValoreStop, int pOreOffset, boolean pInizio) {
		ContentValues valore = new ContentValues();

		if (pInizio) {
			valore.put("valorePerStampaStart", pValoreStart);

			int oraStartint = Integer.valueOf(pValoreStart.split(":")[0]) * 60;
			int minutiStartint = Integer.valueOf(pValoreStart.split(":")[1]);

			oraStartint = oraStartint + minutiStartint + pOreOffset;
			valore.put("valorePerStampaStop", trasformaInStringa(oraStartint));

			int differenza = calcolaMinuti(
					valore.getAsString("valorePerStampaStart"),
					valore.getAsString("valorePerStampaStop"));

			valore.put("durataMinuti", differenza);
		} else {
			valore.put("valorePerStampaStop", pValoreStop);

			int oraStartint = Integer.valueOf(pValoreStart.split(":")[0]) * 60;
			int minutiStartint = Integer.valueOf(pValoreStart.split(":")[1]);

			oraStartint = oraStartint + minutiStartint + pOreOffset;
			valore.put("valorePerStampaStart", trasformaInStringa(oraStartint));

			int differenza = calcolaMinuti(
					valore.getAsString("valorePerStampaStart"),
					valore.getAsString("valorePerStampaStop"));

			valore.put("durataMinuti", differenza);
		}

		return valore;
	}

	/**
	 * Minutes from start to stop for HH:mm strings, with no wrap past midnight. "22:15" to "24:00"
	 * gives 1440 - 1335 = 105, and a stop earlier than the start gives a negative number. Minutes
	 * are taken modulo 60, so "08:75" reads as 08:15.
	 */
	private int calcolaMinuti(String pValoreStart, String pValoreStop) {
		int oraStartint = Integer.valueOf(pValoreStart.split(":")[0]) * 60;
		int minutiStartint = Integer.valueOf(pValoreStart.split(":")[1]) % 60;

		int oraStopint = Integer.valueOf(pValoreStop.split(":")[0]) * 60;
		int minutiStopint = Integer.valueOf(pValoreStop.split(":")[1]) % 60;

		oraStartint += minutiStartint;
		oraStopint += minutiStopint;

		return oraStopint - oraStartint;
	}

	/**
	 * Cuts intervals for a band rule in two passes. First, an interval whose start and stop fall
	 * on different weekdays is split at midnight into two new stored StartStop rows, whose ids are
	 * kept in idSS. Then each same-day interval is matched against the bands of its weekday's
	 * rule. The first band it touches, in row order, cuts it into one, two or three pieces tagged
	 * with idRegolaTestata.
	 */
	private ArrayList<ContentValues> spezzaRighe(
			ArrayList<ContentValues> righeTrue, DatabaseHandler db) {
		ArrayList<ContentValues> pRigheDaElaborare = new ArrayList<ContentValues>();
		ArrayList<ContentValues> righeConTuttoGiorno = new ArrayList<ContentValues>();
		for (int i = 0; i < righeTrue.size(); i++) {
			ContentValues rigaOriginale = righeTrue.get(i);
			Calendar calendarioStart = Utility.numberToDataCalendar(Long
					.valueOf(rigaOriginale.getAsString("oraStart")));
			Calendar calendarioStop = Utility.numberToDataCalendar(Long
					.valueOf(rigaOriginale.getAsString("oraStop")));

			String giornoStart = _getGiornoSettimana(calendarioStart);
			String giornoStop = _getGiornoSettimana(calendarioStop);
			// Only the weekday names are compared, so the split happens whenever start and stop
			// fall on different days of the week.
			if (giornoStop.equals(giornoStart)) {
				righeConTuttoGiorno.add(rigaOriginale);
			} else { // Dovrò spezzare
				// The first half is closed at 23:59:59 of the start day. Its printed end is still
				// "24:00", so the minute arithmetic stays on whole minutes.
				calendarioStart.set(Calendar.HOUR_OF_DAY, 23);
				calendarioStart.set(Calendar.MINUTE, 59);
				calendarioStart.set(Calendar.SECOND, 59);

				// Start-day half: it runs from the original printed start to "24:00", so a 22:15
				// start gives 105 minutes. idStartStopOrigine points to the original interval.
				ContentValues rigaVecchiaGiornoPartenza = new ContentValues();
				rigaVecchiaGiornoPartenza.put("idAttivita", idAttivita);
				rigaVecchiaGiornoPartenza.put("inizioSS",
						rigaOriginale.getAsString("inizioSS"));
				rigaVecchiaGiornoPartenza.put("fineSS", "24:00");

				rigaVecchiaGiornoPartenza.put(
						"durataMinuti",
						calcolaMinuti(
								rigaOriginale.getAsString("inizioSS"), "24:00"));

				rigaVecchiaGiornoPartenza.put("idStartStopOrigine",
						rigaOriginale.getAsInteger("idStartStop"));
				rigaVecchiaGiornoPartenza.put("idOperatore",
						Sessione.getidContatto());

				rigaVecchiaGiornoPartenza.put("oraStartMan",
						rigaOriginale.getAsLong("oraStartMan"));
				rigaVecchiaGiornoPartenza.put("oraStopMan",
						Utility.dataOraToNumber(calendarioStart));
				rigaVecchiaGiornoPartenza.put("oraStart",
						rigaOriginale.getAsLong("oraStart"));
				rigaVecchiaGiornoPartenza.put("oraStop",
						Utility.dataOraToNumber(calendarioStart));

				calendarioStop.set(Calendar.HOUR_OF_DAY, 0);
				calendarioStop.set(Calendar.MINUTE, 0);
				calendarioStop.set(Calendar.SECOND, 0);

				// Stop-day half: it runs from 00:00 of the stop day to the original printed end,
				// so a 01:30 end gives 90 minutes.
				ContentValues rigaVecchiaGiornoArrivo = new ContentValues();
				rigaVecchiaGiornoArrivo.put("idAttivita", idAttivita);
				rigaVecchiaGiornoArrivo.put("inizioSS", "00:00");
				rigaVecchiaGiornoArrivo.put("fineSS",
						rigaOriginale.getAsString("fineSS"));

				rigaVecchiaGiornoArrivo.put(
						"durataMinuti",
						calcolaMinuti("00:00",
								rigaOriginale.getAsString("fineSS")));

				rigaVecchiaGiornoArrivo.put("idStartStopOrigine",
						righeTrue.get(i).getAsInteger("idStartStop"));
				rigaVecchiaGiornoArrivo.put("idOperatore",
						Sessione.getidContatto());

				rigaVecchiaGiornoArrivo.put("oraStartMan",
						Utility.dataOraToNumber(calendarioStop));
				rigaVecchiaGiornoArrivo.put("oraStopMan",
						rigaOriginale.getAsLong("oraStopMan"));
				rigaVecchiaGiornoArrivo.put("oraStart",
						Utility.dataOraToNumber(calendarioStop));
				rigaVecchiaGiornoArrivo.put("oraStop",
						rigaOriginale.getAsLong("oraStop"));

				// Both halves are stored straight away, and inserisciSuDatabase also sets the
				// original's idRapportino to 0.
				int idPrimaRiga = inserisciSuDatabase(rigaVecchiaGiornoPartenza,
						db);
				int idSecondaRiga = inserisciSuDatabase(rigaVecchiaGiornoArrivo,
						db);

				rigaVecchiaGiornoPartenza.put("idSS", idPrimaRiga);
				rigaVecchiaGiornoArrivo.put("idSS", idSecondaRiga);

				righeConTuttoGiorno.add(rigaVecchiaGiornoPartenza);
				righeConTuttoGiorno.add(rigaVecchiaGiornoArrivo);
			}
		}

		// Gestisci le righe con tutto giorno
		for (int i = 0; i < righeConTuttoGiorno.size(); i++) {
			ContentValues record = righeConTuttoGiorno.get(i);
			Calendar temp = Utility.numberToDataCalendar(Long.valueOf(record
					.getAsString("oraStart")));
			String giorno = _getGiornoSettimana(temp);
			String idRegolaTestata = "";

			// The weekday comes from the piece's own oraStart, so each half of a split interval
			// uses the rule of its own day.
			ContentValues parteTrovata = db
					.getRecord("select distinct tiporegola,RegoleOrarieServiziTestate.idRegolaTestata "
							+ "from RegoleOrarieServiziTestate "
							+ "INNER JOIN RegoleOrarieServiziRighe ON RegoleOrarieServiziTestate.idRegolaTestata = RegoleOrarieServiziRighe.idRegolaTestata "
							+ "INNER JOIN Prodotti ON Prodotti.idProdotto = RegoleOrarieServiziRighe.idProdotto "
							+ "where RegoleOrarieServiziTestate.idOrdinePreventivo = "
							+ idOrdinePreventivo + " and " + giorno + " = 1");
			if (parteTrovata != null
					&& valutaSeValido(parteTrovata
							.getAsInteger("idRegolaTestata"))) {
				idRegolaTestata = parteTrovata
						.getAsString("idRegolaTestata");
			}

			// Controllare se non e vuota
			if (!idRegolaTestata.equals("")) {

				// Controllare se il tempo si trova in parte in una fascia
				// e in parte no
				// Leggi l'elenco delle regole
				ArrayList<ContentValues> righeRegola = db
						.eseguiQuery("select * from RegoleOrarieServiziRighe "
								+ " where RegoleOrarieServiziRighe.idRegolaTestata ="
								+ idRegolaTestata);

				int oraStart = trasformaInMinuti(record
						.getAsString("inizioSS"));
				int oraStop = trasformaInMinuti(record.getAsString("fineSS"));

				// inserito and the breaks stop at the first matching band, so a piece is cut at
				// most at the edges of one band. salva later compares each piece with every band.
				boolean inserito = false;

				if (righeRegola.size() > 0) {
					for (int m = 0; m < righeRegola.size(); m++) {
						ContentValues regola = righeRegola.get(m);

						int inizioFasciaRegola = trasformaInMinuti(regola
								.getAsString("inizioFascia"));
						int fineFasciaRegola = 0;
						// 24:00 e 00:00 sono uguali in orario passato
						if (regola.getAsString("fineFascia").equals("00:00")) {
							fineFasciaRegola = trasformaInMinuti("24:00");
						} else {
							fineFasciaRegola = trasformaInMinuti(regola
									.getAsString("fineFascia"));
						}

						// Fully inside: an original interval becomes one piece that points back to
						// it, and the interval is tied to the report. A midnight half is passed on
						// unchanged and keeps its stored row.
						if (oraStart >= inizioFasciaRegola
								&& oraStart <= fineFasciaRegola
								&& oraStop >= inizioFasciaRegola
								&& oraStop <= fineFasciaRegola
								&& !inserito) {
							inserito = true;

							// Tutta nella stessa fascia
							if (record.get("idStartStopOrigine") == null) {
								ContentValues rigaDaAggiungere = new ContentValues();
								rigaDaAggiungere.put("idAttivita", idAttivita);
								rigaDaAggiungere.put("inizioSS",
										record.getAsString("inizioSS"));
								rigaDaAggiungere.put("fineSS",
										record.getAsString("fineSS"));

								rigaDaAggiungere.put("durataMinuti",
										calcolaMinuti(
												record.getAsString("inizioSS"),
												record.getAsString("fineSS")));

								rigaDaAggiungere.put("idStartStopOrigine",
										record.getAsInteger("idStartStop"));
								rigaDaAggiungere.put("idOperatore",
										Sessione.getidContatto());

								rigaDaAggiungere.put("oraStartMan",
										record.getAsLong("oraStartMan"));
								rigaDaAggiungere.put("oraStopMan",
										record.getAsLong("oraStopMan"));
								rigaDaAggiungere.put("oraStart",
										record.getAsLong("oraStart"));
								rigaDaAggiungere.put("oraStop",
										record.getAsLong("oraStop"));

								rigaDaAggiungere.put("idRegolaTestata",
										idRegolaTestata);
								pRigheDaElaborare.add(rigaDaAggiungere);

								db.eseguiQuery("update StartStop set idRapportino = "
										+ idRapportino
										+ " where idStartStop = "
										+ record.getAsInteger("idStartStop"));
							} else {
								record.put("idRegolaTestata", idRegolaTestata);
								pRigheDaElaborare.add(record);
							}

							break;
						}

						// Inizio interno e fine esterno
						if (oraStart >= inizioFasciaRegola
								&& oraStart < fineFasciaRegola
								&& oraStop > fineFasciaRegola && !inserito) {
							// Start inside, end after the band: two pieces split at the band end.
							// Example: 11:00-13:00 with band 08:00-12:00 gives 11:00-12:00 (60)
							// and 12:00-13:00 (60). For a midnight half, its stored row (idSS) is
							// deleted, since the pieces take its place.
							inserito = true;
							ContentValues mapEntro = new ContentValues();
							mapEntro.put("idAttivita", idAttivita);
							mapEntro.put("inizioSS",
									record.getAsString("inizioSS"));
							mapEntro.put("fineSS",
									regola.getAsString("fineFascia"));

							mapEntro.put(
									"durataMinuti",
									calcolaMinuti(
											record.getAsString("inizioSS"),
											regola.getAsString("fineFascia")));

							if (record.get("idStartStopOrigine") == null) {
								mapEntro.put("idStartStopOrigine",
										record.getAsInteger("idStartStop"));
							} else {
								mapEntro.put("idStartStopOrigine",
										record.getAsInteger("idStartStopOrigine"));

								// Cancellare la vecchia riga
								ContentValues clausola = new ContentValues();
								clausola.put("idStartStop",
										record.getAsInteger("idSS"));
								db.delete((new StartStop()).getNomeTabella(),
										clausola);
							}
							mapEntro.put("idOperatore", Sessione.getidContatto());

							mapEntro.put("oraStartMan",
									record.getAsLong("oraStartMan"));
							mapEntro.put("oraStopMan",
									record.getAsLong("oraStopMan"));
							mapEntro.put("oraStart",
									record.getAsLong("oraStart"));
							mapEntro.put("oraStop", record.getAsLong("oraStop"));

							ContentValues mapUscito = new ContentValues();
							mapUscito.put("idAttivita", idAttivita);
							mapUscito.put("inizioSS",
									regola.getAsString("fineFascia"));
							mapUscito.put("fineSS",
									record.getAsString("fineSS"));

							mapUscito.put(
									"durataMinuti",
									calcolaMinuti(
											regola.getAsString("fineFascia"),
											record.getAsString("fineSS")));

							if (record.get("idStartStopOrigine") == null) {
								mapUscito.put("idStartStopOrigine",
										record.getAsInteger("idStartStop"));
							} else {
								mapUscito.put("idStartStopOrigine",
										record.getAsInteger("idStartStopOrigine"));

								// Cancellare la vecchia riga
								ContentValues clausola = new ContentValues();
								clausola.put("idStartStop",
										record.getAsInteger("idSS"));
								db.delete((new StartStop()).getNomeTabella(),
										clausola);
							}
							mapUscito.put("idOperatore", Sessione.getidContatto());

							mapUscito.put("oraStartMan",
									record.getAsLong("oraStartMan"));
							mapUscito.put("oraStopMan",
									record.getAsLong("oraStopMan"));
							mapUscito.put("oraStart",
									record.getAsLong("oraStart"));
							mapUscito.put("oraStop", record.getAsLong("oraStop"));

							mapEntro.put("idRegolaTestata", idRegolaTestata);
							mapUscito.put("idRegolaTestata", idRegolaTestata);
							pRigheDaElaborare.add(mapEntro);
							pRigheDaElaborare.add(mapUscito);

							db.eseguiQuery("update StartStop set idRapportino = "
									+ idRapportino
									+ " where idStartStop = "
									+ record.getAsInteger("idStartStop"));
							break;
						}

						// Inizio esterno e fine interno
						if (oraStart < inizioFasciaRegola
								&& oraStop > inizioFasciaRegola
								&& oraStop <= fineFasciaRegola && !inserito) {
							// Start before the band, end inside: two pieces split at the band
							// start. Example: 07:00-10:00 with band 08:00-12:00 gives 07:00-08:00
							// (60) and 08:00-10:00 (120).
							inserito = true;
							ContentValues mapEntro = new ContentValues();
							mapEntro.put("idAttivita", idAttivita);
							mapEntro.put("inizioSS",
									record.getAsString("inizioSS"));
							mapEntro.put("fineSS",
									regola.getAsString("inizioFascia"));

							mapEntro.put(
									"durataMinuti",
									calcolaMinuti(
											record.getAsString("inizioSS"),
											regola.getAsString("inizioFascia")));

							if (record.get("idStartStopOrigine") == null) {
								mapEntro.put("idStartStopOrigine",
										record.getAsInteger("idStartStop"));
							} else {
								mapEntro.put("idStartStopOrigine",
										record.getAsInteger("idStartStopOrigine"));

								// Cancellare la vecchia riga
								ContentValues clausola = new ContentValues();
								clausola.put("idStartStop",
										record.getAsInteger("idSS"));
								db.delete((new StartStop()).getNomeTabella(),
										clausola);
							}
							mapEntro.put("idOperatore", Sessione.getidContatto());

							mapEntro.put("oraStartMan",
									record.getAsLong("oraStartMan"));
							mapEntro.put("oraStopMan",
									record.getAsLong("oraStopMan"));
							mapEntro.put("oraStart",
									record.getAsLong("oraStart"));
							mapEntro.put("oraStop", record.getAsLong("oraStop"));

							ContentValues mapUscito = new ContentValues();
							mapUscito.put("idAttivita", idAttivita);
							mapUscito.put("inizioSS",
									regola.getAsString("inizioFascia"));
							mapUscito.put("fineSS",
									record.getAsString("fineSS"));

							mapUscito.put(
									"durataMinuti",
									calcolaMinuti(
											regola.getAsString("inizioFascia"),
											record.getAsString("fineSS")));

							if (record.get("idStartStopOrigine") == null) {
								mapUscito.put("idStartStopOrigine",
										record.getAsInteger("idStartStop"));
							} else {
								mapUscito.put("idStartStopOrigine",
										record.getAsInteger("idStartStopOrigine"));

								// Cancellare la vecchia riga
								ContentValues clausola = new ContentValues();
								clausola.put("idStartStop",
										record.getAsInteger("idSS"));
								db.delete((new StartStop()).getNomeTabella(),
										clausola);
							}
							mapUscito.put("idOperatore", Sessione.getidContatto());

							mapUscito.put("oraStartMan",
									record.getAsLong("oraStartMan"));
							mapUscito.put("oraStopMan",
									record.getAsLong("oraStopMan"));
							mapUscito.put("oraStart",
									record.getAsLong("oraStart"));
							mapUscito.put("oraStop", record.getAsLong("oraStop"));

							mapEntro.put("idRegolaTestata", idRegolaTestata);
							mapUscito.put("idRegolaTestata", idRegolaTestata);

							pRigheDaElaborare.add(mapEntro);
							pRigheDaElaborare.add(mapUscito);

							db.eseguiQuery("update StartStop set idRapportino = "
									+ idRapportino
									+ " where idStartStop = "
									+ record.getAsInteger("idStartStop"));
							break;
						}

						// Inizio esterno e fine esterno
						if (oraStart < inizioFasciaRegola
								&& oraStop > fineFasciaRegola && !inserito) {
							// Wider than the band: three pieces, before the band, the band itself,
							// and after it. Example: 07:00-13:00 with band 08:00-12:00 gives 60,
							// 240 and 60 minutes.
							inserito = true;
							ContentValues mapEntro = new ContentValues();
							mapEntro.put("idAttivita", idAttivita);
							mapEntro.put("inizioSS",
									record.getAsString("inizioSS"));
							mapEntro.put("fineSS",
									regola.getAsString("inizioFascia"));

							mapEntro.put(
									"durataMinuti",
									calcolaMinuti(
											record.getAsString("inizioSS"),
											regola.getAsString("inizioFascia")));

							if (record.get("idStartStopOrigine") == null) {
								mapEntro.put("idStartStopOrigine",
										record.getAsInteger("idStartStop"));
							} else {
								mapEntro.put("idStartStopOrigine",
										record.getAsInteger("idStartStopOrigine"));

								// Cancellare la vecchia riga
								ContentValues clausola = new ContentValues();
								clausola.put("idStartStop",
										record.getAsInteger("idSS"));
								db.delete((new StartStop()).getNomeTabella(),
										clausola);
							}
							mapEntro.put("idOperatore", Sessione.getidContatto());

							mapEntro.put("oraStartMan",
									record.getAsLong("oraStartMan"));
							mapEntro.put("oraStopMan",
									record.getAsLong("oraStopMan"));
							mapEntro.put("oraStart",
									record.getAsLong("oraStart"));
							mapEntro.put("oraStop", record.getAsLong("oraStop"));

							ContentValues mapMezzo = new ContentValues();
							mapMezzo.put("idAttivita", idAttivita);
							mapMezzo.put("inizioSS",
									regola.getAsString("inizioFascia"));
							mapMezzo.put("fineSS",
									regola.getAsString("fineFascia"));

							mapMezzo.put(
									"durataMinuti",
									calcolaMinuti(
											regola.getAsString("inizioFascia"),
											regola.getAsString("fineFascia")));

							if (record.get("idStartStopOrigine") == null) {
								mapMezzo.put("idStartStopOrigine",
										record.getAsInteger("idStartStop"));
							} else {
								mapMezzo.put("idStartStopOrigine",
										record.getAsInteger("idStartStopOrigine"));

								// Cancellare la vecchia riga
								ContentValues clausola = new ContentValues();
								clausola.put("idStartStop",
										record.getAsInteger("idSS"));
								db.delete((new StartStop()).getNomeTabella(),
										clausola);
							}
							mapMezzo.put("idOperatore", Sessione.getidContatto());

							mapMezzo.put("oraStartMan",
									record.getAsLong("oraStartMan"));
							mapMezzo.put("oraStopMan",
									record.getAsLong("oraStopMan"));
							mapMezzo.put("oraStart",
									record.getAsLong("oraStart"));
							mapMezzo.put("oraStop", record.getAsLong("oraStop"));

							ContentValues mapUscita = new ContentValues();
							mapUscita.put("idAttivita", idAttivita);
							mapUscita.put("inizioSS",
									regola.getAsString("fineFascia"));
							mapUscita.put("fineSS",
									record.getAsString("fineSS"));

							mapUscita.put(
									"durataMinuti",
									calcolaMinuti(
											regola.getAsString("fineFascia"),
											record.getAsString("fineSS")));

							if (record.get("idStartStopOrigine") == null) {
								mapUscita.put("idStartStopOrigine",
										record.getAsInteger("idStartStop"));
							} else {
								mapUscita.put("idStartStopOrigine",
										record.getAsInteger("idStartStopOrigine"));

								// Cancellare la vecchia riga
								ContentValues clausola = new ContentValues();
								clausola.put("idStartStop",
										record.getAsInteger("idSS"));
								db.delete((new StartStop()).getNomeTabella(),
										clausola);
							}
							mapUscita.put("idOperatore", Sessione.getidContatto());

							mapUscita.put("oraStartMan",
									record.getAsLong("oraStartMan"));
							mapUscita.put("oraStopMan",
									record.getAsLong("oraStopMan"));
							mapUscita.put("oraStart",
									record.getAsLong("oraStart"));
							mapUscita.put("oraStop", record.getAsLong("oraStop"));

							mapEntro.put("idRegolaTestata", idRegolaTestata);
							mapMezzo.put("idRegolaTestata", idRegolaTestata);
							mapUscita.put("idRegolaTestata", idRegolaTestata);

							pRigheDaElaborare.add(mapEntro);
							pRigheDaElaborare.add(mapMezzo);
							pRigheDaElaborare.add(mapUscita);

							db.eseguiQuery("update StartStop set idRapportino = "
									+ idRapportino
									+ " where idStartStop = "
									+ record.getAsInteger("idStartStop"));
							break;
						}
					}
				}
			}
		}

		return pRigheDaElaborare;
	}

	/**
	 * Stores a new StartStop row for a piece, with the next free id and empty GPS fields, copying
	 * times, printed start and stop, duration and origin, and returns that id. It then sets the
	 * origin interval's idRapportino to 0.
	 */
	private int inserisciSuDatabase(ContentValues record2, DatabaseHandler db) {
		ContentValues nuoviValori = new ContentValues();
		int id = db.getProssimoId(new StartStop());
		nuoviValori.put("idStartStop", id);
		nuoviValori.put("oraStart", record2.getAsLong("oraStart"));
		nuoviValori.put("oraStop", record2.getAsLong("oraStop"));
		nuoviValori.put("oraStartMan", record2.getAsLong("oraStartMan"));
		nuoviValori.put("oraStopMan", record2.getAsLong("oraStopMan"));
		nuoviValori.put("gpsStart", "");
		nuoviValori.put("gpsStop", "");
		nuoviValori.put("idAttivita", idAttivita);
		nuoviValori.put("idOperatore", Sessione.getidContatto());

		nuoviValori.put("valorePerStampaStart",
				record2.getAsString("inizioSS"));
		nuoviValori.put("valorePerStampaStop", record2.getAsString("fineSS"));

		nuoviValori.put("durataMinuti",
				record2.getAsInteger("durataMinuti"));

		nuoviValori.put("idStartStopOrigine",
				record2.getAsInteger("idStartStopOrigine"));

		db.insert(new StartStop(), nuoviValori);
		db.eseguiQuery("update StartStop set idRapportino = 0 "
				+ "where idStartStop = "
				+ record2.getAsInteger("idStartStopOrigine"));
		return id;
	}

	/**
	 * @param tempoStart
	 *            -- ES. 08:45 ritorna il numero in minuti
	 * @return
	 */
	private int trasformaInMinuti(String tempoStart) {
		// No range check is made, so "24:00" gives 1440, which callers use as end of day. A string
		// without ':' throws ArrayIndexOutOfBoundsException.
		return Integer.valueOf(tempoStart.split(":")[0]) * 60
				+ Integer.valueOf(tempoStart.split(":")[1]);
	}

	/**
	 * @param tempoInMinuti
	 *            -- ES. 540 ritorna una stringa in formato hh:mm (09:00)
	 * @return
	 */
	private String trasformaInStringa(int tempoInMinuti) {
		// No wrap at 24 hours: 1500 gives "25:00". Both parts are padded to two digits, so 545
		// gives "09:05".
		int ore = tempoInMinuti / 60;
		int minuti = tempoInMinuti % 60;
		String minutiStr = minuti < 10 ? "0" + minuti : "" + minuti;
		String oreStr = ore < 10 ? "0" + ore : "" + ore;
		return oreStr + ":" + minutiStr;

	}

	/**
	 * Writes a labour row for a product and a quantity in decimal hours, and returns the id read
	 * from getProssimoId at the start. The row is priced from the price list found for the order,
	 * customer and activity. When activity sharing applies, the quantity is split with one row per
	 * activity, and each of those rows gets its own new id.
	 */
	private int inserisciRigaDettaglio(int idProdotto, double valore,
			int idRapportino, int idAttivita) {
		int id = 0;

		ContentValues record = new ContentValues();
		DatabaseHandler db = new DatabaseHandler(this);

		id = db.getProssimoId(new RapportiniDettaglio());
		record.put("idRapportinoDettaglio", id);
		record.put("idRapportino", idRapportino);
		record.put("idOrdinePreventivo", idOrdinePreventivo);
		record.put("idOrdinePreventivoDettaglio", idOrdinePreventivoDettaglio);
		record.put("idAttivita", idAttivita);
		record.put("idAnagrafica", idAnagrafica);

		// Expense type: the company's row with Servizi = 1 and Lavoro = 1, or 0 when there is
		// none.
		ContentValues tipologieSpesaContentValues = db
				.getRecord("Select idTipologiaSpesa from TipologiaSpese where idDitta = "
						+ Sessione.getIdDitta()
						+ " and Servizi = 1 and Lavoro = 1");
		int idTipologiaSpesa = 0;
		if (tipologieSpesaContentValues != null)
			idTipologiaSpesa = tipologieSpesaContentValues
					.getAsInteger("idTipologiaSpesa");

		ContentValues prodottoContentValues = db
				.getRecord("Select CodiceProdotto,Prodotto,idUDM from Prodotti "
						+ "where idProdotto = " + idProdotto);
		record.put("idTipologiaSpese", idTipologiaSpesa);
		// The title is "<code> - <name>" of the product. The product row is read without a null
		// check, so the product must exist.
		record.put("Titolo", prodottoContentValues.getAsString("CodiceProdotto")
				+ " - " + prodottoContentValues.getAsString("Prodotto"));
		record.put("Dettaglio", "");
		record.put("idUDM", prodottoContentValues.getAsInteger("idUDM"));
		record.put("Quantita", valore);

		ListinoTestata listinoTestata = new ListinoTestata();
		int idListino = listinoTestata.trovaIdListino(db,
				idOrdinePreventivo, idAnagrafica, idAttivita);

		ContentValues valori = db
				.getRecord("Select idDeposito, idOperatoreRapportino from Rapportini where idRapportino="
						+ idRapportino);
		int idDepositoOperatore = 0, idOperatore = 0;
		if (valori != null)
		{
			// A null idDeposito unboxes into a NullPointerException that is caught, leaving both
			// values at 0, because idOperatore is then not read.
			try {
				idDepositoOperatore = valori.getAsInteger("idDeposito");
				idOperatore = valori.getAsInteger("idOperatoreRapportino");
			} catch (Exception e) {
			}
		}

		// The result map must hold numeric strings under COSTO, COSTOFINITO, SCONTO and PREZZO,
		// because they are parsed with Double.parseDouble.
		HashMap<String, String> risultato = listinoTestata
				.trovaValoriListino(db, idAnagrafica, idProdotto,
						idListino, idDepositoOperatore, false, 0.0, idOperatore);
		String listinoRegola = risultato.get("REGOLA");

		double costo = Double.parseDouble(risultato.get("COSTO"));
		double costoFinito = Double
				.parseDouble(risultato.get("COSTOFINITO"));
		double sconti = Double.parseDouble(risultato.get("SCONTO"));
		double prezzoBase = Double.parseDouble(risultato.get("PREZZO"));
		String noStampa = risultato.get("NORIGAINSTAMPA");

		double prezzoCalcolato = Utility.calcolaPrezzoDaCostoConRegola(
				listinoRegola, costo, prezzoBase);

		// The discount is applied only when the price-list rule is not empty; for example, a price
		// of 50 with a 10 percent discount gives 45.
		if (!listinoRegola.equals("") && sconti != 0)
			prezzoCalcolato = prezzoCalcolato - (prezzoCalcolato * sconti / 100);

		// noRigaInStampa is stored only when the list says "1"; otherwise the column is left out.
		if (noStampa != null && noStampa.compareTo("1") == 0) {
			record.put("noRigaInStampa", Integer.parseInt(noStampa));
		}

		record.put("prezzoVendita", prezzoCalcolato);
		record.put("prezzoListino", 0.0);
		record.put("sconti", sconti);
		
		// The purchase price uses the finished cost and falls back to the plain cost when that is
		// 0.
		if (costoFinito != 0)
			record.put("prezzoAcquisto", costoFinito);
		else
			record.put("prezzoAcquisto", costo);

		record.put("idProdotto", idProdotto);
		record.put("rimborso", 0);
		record.put("DataInserimento",
				Utility.dataOraToNumber(Calendar.getInstance()));

		record.put("idOperatore", Sessione.getidContatto());

		// Ripartire la quantita del dettaglio sulle attività coinvolte
		if(dettagliDaAttivita == null)
		{
	 		// Riempire dettaglioAttività disponibili
			ArrayList<ContentValues> rapporti = db
					.eseguiQuery("Select idAttivitaRaggruppateSelezionate from Rapportini where idRapportino = "+idRapportino);
			// idAttivitaRaggruppateSelezionate holds comma-separated "id_hours" pairs such as
			// "12_3,15_5". Each id whose Attivita row exists is added with its hours as
			// totaleOreSelezione. Once built, the list stays on the field for later calls.
			if(rapporti != null && rapporti.size() > 0)
			{
				for(int i = 0; i < rapporti.size(); i++)
				{
					ContentValues temp = rapporti.get(i);
					String attivitaRagruppate = temp.getAsString("idAttivitaRaggruppateSelezionate");
					if(attivitaRagruppate != null && attivitaRagruppate.length() > 0)
					{
						String[] arAttivitaRagruppate = attivitaRagruppate.split(",");
						for(int m = 0; m < arAttivitaRagruppate.length; m++)
						{
							String[] contenutoStringa = arAttivitaRagruppate[m].split("_");
							ContentValues temp2 = db
									.getRecord("select * from Attivita where idAttivita = "+contenutoStringa[0]);
							if(temp2 != null && temp2.size() > 0)
							{
								temp2.put("totaleOreSelezione", contenutoStringa[1]);

								if (dettagliDaAttivita == null)
									dettagliDaAttivita = new ArrayList<ContentValues>();
								dettagliDaAttivita.add(temp2);
							}	
						}
					}
				}
			}
		}

		// Ripartizione su attività coinvolte
		if (dettagliDaAttivita == null) {
			db.insert(new RapportiniDettaglio(), record);
		} else {
			// Each activity gets valore * Ore / totaleOreSelezione, or an equal share when
			// totaleOreSelezione is 0, rounded half up to two decimals. The last activity also
			// takes the rounding difference. Example: 1.0 hour over three activities with 0 gives
			// 0.33, 0.33 and 0.33 + 0.01 = 0.34.
			double costoTotale = 0;
			for (int i = 0; i < dettagliDaAttivita.size(); i++) {
				ContentValues temp = dettagliDaAttivita.get(i);

				// Il dettaglio ha solo le ore e i minuti
				// Devo ritrovare il totale ore e minuti disponibile
				double ore = 0;

				// totaleOreSelezione
				double ore2 = temp.getAsDouble("totaleOreSelezione");
				double ore3 = temp.getAsDouble("Ore");

				if (ore2 == 0)
					ore = valore / dettagliDaAttivita.size();
				else
					ore = ore3 * valore / ore2;

				// Riempio il numero in maniera corretta
				BigDecimal bd = new BigDecimal(ore);
				bd = bd.setScale(2, RoundingMode.HALF_UP);
				ore = bd.doubleValue();
				costoTotale += ore;

				if (i == dettagliDaAttivita.size() - 1) {
					// Calcolo quanto devo aggiungere
					double differenza = valore - costoTotale;

					if (differenza != 0) {
						bd = new BigDecimal(differenza);
						bd = bd.setScale(2, RoundingMode.HALF_UP);
						ore += bd.doubleValue();
					}
				}

				record.put("Quantita", ore);
				record.put("idAttivita", temp.getAsInteger("idAttivita"));

				// An activity with its own product replaces the product, title and unit of
				// measure, but only when that product belongs to a labour service type.
				if (temp.get("idProdotto") != null
						&& temp.getAsInteger("idProdotto") != 0) {
					ContentValues temp2 = db
							.getRecord("Select Prodotti.CodiceProdotto, Prodotti.Prodotto, Prodotti.idUDM from Prodotti "
									+ "inner join TipologiaSpese on Prodotti.idTipologiaSpesa = TipologiaSpese.idTipologiaSpesa "
									+ "where Prodotti.idProdotto = "
									+ temp.getAsInteger("idProdotto")
									+ " and TipologiaSpese.Servizi = 1 and TipologiaSpese.Lavoro = 1");
					if (temp2 != null) {
						record.put("idProdotto", temp.getAsInteger("idProdotto"));
						record.put(
								"Titolo",
								temp2.getAsString("CodiceProdotto") + " - "
										+ temp2.getAsString("Prodotto"));
						record.put("idUDM", temp2.getAsInteger("idUDM"));
					}
				}

				// Each inserted share takes a fresh id.
				record.put("idRapportinoDettaglio",
						db.getProssimoId(new RapportiniDettaglio()));
				db.insert(new RapportiniDettaglio(), record);
			}
		}

		db.close();

		return id;
	}

	/**
	 * After confirmation, deletes all labour rows of the report and frees its intervals. It then
	 * works out whether header travel applies, which needs travel as labour, exception rows and a
	 * customer-travel price-list line. Finally it opens InserimentoManualeStartStop with rounding
	 * 5 and closes this screen.
	 */
	public void modificaManualeStartStop(View v) {
		Utility.mostraConfermaDialog(GestioneRegoleOrarieStartStop.this,
				getString(R.string.attenzione),
				getString(R.string.messggio_eliminazione_fasce_orarie),
				getString(R.string.si), getString(R.string.no),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int button) {
						if (button == DialogInterface.BUTTON_POSITIVE) {
							DatabaseHandler db = new DatabaseHandler(GestioneRegoleOrarieStartStop.this);

							// Eliminare rapportini dettaglio
							ArrayList<ContentValues> righe = db.eseguiQuery("select * from RapportiniDettaglio where idRapportino = "
													+ idRapportino);
							// Intervals are freed only when the report had detail rows to delete.
							if (righe.size() > 0) {
								db.eseguiQuery("delete from RapportiniDettaglio where idRapportino = "
										+ idRapportino);

								// Liberare startstop
								righe = db.eseguiQuery("select * from StartStop where idRapportino = "
														+ idRapportino);
								if (righe.size() > 0) {
									for (int i = 0; i < righe.size(); i++) {
										db.eseguiQuery("update StartStop set idRapportino = null where idStartStop = "
														+ righe.get(i).getAsInteger("idStartStop"));
									}
								}
							}
							
							boolean abbiamoOreViaggioTestata = false;
							if (oreViaggioComeManodopera == 1) {
								ArrayList<ContentValues> righeQuantita = db
										.eseguiQuery("select * from RegoleOrarieServiziRighe where idRegolaTestata = "
												+ idRegolaTestata
												+ " and (eccezione is not null and eccezione = 1)");
								if (righeQuantita != null
										&& righeQuantita.size() > 0) {
									ArrayList<ContentValues> righeListinoTestata = db
											.eseguiQuery("Select * from ListinoTestata inner join ListinoCorpo on ListinoTestata.idListino=ListinoCorpo.idListino "
													+ "where ListinoTestata.idOrdinePreventivo="
													+ idOrdinePreventivo
													+ " and ListinoCorpo.usaOreViaggioCliente=1 and ListinoCorpo.rigaInRapportinoSePressoCliente=1 "
													+ "and Coalesce(ListinoCorpo.noRigaInStampa,0)=0");
									if (righeListinoTestata != null
											&& righeListinoTestata.size() > 0) {
										abbiamoOreViaggioTestata = true;
									}
								}
							}
							db.close();

							Intent it = new Intent(
									GestioneRegoleOrarieStartStop.this,
									InserimentoManualeStartStop.class);
							it.putExtra("idAttivita", idAttivita);
							it.putExtra("idRapportino", idRapportino);
							it.putExtra("idAnagrafica", idAnagrafica);
							it.putExtra("dataRapportino", dataRapportino);
							it.putExtra("arrotondamento", 5);
							it.putExtra("arrivoDaModifica", 1);
							it.putExtra(
									"usaOreViaggioTestata",
									abbiamoOreViaggioTestata);
							startActivity(it);
							finish();
						}
					}
				});
	}
	
	/**
	 * After the edit popup returns RESULT_OK the rows are reloaded into the same list.
	 * primoCaricamento is already false, so the rule text is not extended again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == GestioneRegoleOrarieStartStop.RITORNO_POPUP_MODIFICA_START_STOP)
		{
			if (resultCode == RESULT_OK) {
				caricaRighe();
			}
		}
	}
	
	/**
	 * Adds new hours and minutes to an existing labour row with a minute carry: 1h45 plus 0h30
	 * gives 1h75, which becomes 2h15. Without activity sharing, the single row is updated.
	 * Otherwise, each activity's rows for this report and product get the proportional share, here
	 * without rounding.
	 */
	private void updateDettaglioRapportinoStartStop(int oreT, int minuti, String ore, String min, int idDettaglio, int idProdotto, DatabaseHandler db)
	{
		int oreFinale = Integer.parseInt(ore) + oreT;
		int minutiFinale = Integer.parseInt(min) + minuti;
		
		if (minutiFinale > 59) {
			oreFinale += (minutiFinale / 60);
			minutiFinale = (minutiFinale % 60);
		}
		
		double oreDecimali = Utility.trasformaInDecimale(""
				+ oreFinale, ""
				+ minutiFinale);
		
		if (dettagliDaAttivita == null) {
			db.eseguiQuery("Update RapportiniDettaglio set Quantita = "+oreDecimali+" where idRapportinoDettaglio = "+idDettaglio);
		} else {
			for (int r = 0; r < dettagliDaAttivita.size(); r++) {
				ContentValues valori = dettagliDaAttivita.get(r);
				
				double ore2 = valori.getAsDouble("totaleOreSelezione");
				double ore3 = valori.getAsDouble("Ore");
				
				double volori = 0;
				if(ore2 == 0)
				{
					volori = oreDecimali/dettagliDaAttivita.size();
				}
				else
				{
					volori = (oreDecimali * ore3) / ore2;
				}
				
				db.eseguiQuery("Update RapportiniDettaglio set Quantita = "+volori+" where idRapportino = "+idRapportino+" and "
						+ "idAttivita = "+valori.getAsInteger("idAttivita")+" and idProdotto = "+idProdotto);
			}
		}
	}
}
