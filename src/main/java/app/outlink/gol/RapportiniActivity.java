/*
 * Shows a company's work reports ("rapportini") from the local SQLite database in a date-filtered
 * list, with one summary row of total hours after each date's reports. The list can be opened for
 * every report or for one activity and its child activities; it can be filtered by customer name,
 * date range and operator. popolaListView is the single refresh point, called from onCreate,
 * onResume, every filter listener, after a delete, after picking an operator and after a download.
 * aggiornaRapportiniAttivita fetches reports from a SOAP service from the chosen start date,
 * writes them locally and refreshes. Draft reports have negative ids and are the only rows that
 * offer edit and delete.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.outlink.gol.adapters.BaseAdapterRapportino;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;

import java.io.FileReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Opened with an optional "idAttivita" extra; when it is 0 or missing, the screen lists reports of
 * every activity and hides the activity label, back button and filter panel.
 */
public class RapportiniActivity extends GOLActivity {

    private ListView listaRapportini;
    /**
     * The rows the adapter shows, after popolaListView has rebuilt them: report rows mixed with
     * summary rows, which are the rows that contain the "TOTALE_DATA" key. Click and context-menu
     * handlers check that key before reading a report id.
     */
    private ArrayList<ContentValues> arrayListRapportini = new ArrayList<ContentValues>();
    private GOLCalendario dataDa;
    private GOLCalendario dataA;
    private EditText cerca;
    ImageButton btnRapportini;
    /**
     * Id of the activity the screen was opened for; 0 means no activity filter.
     */
    private int idAttivitaPartenza = 0;
    private TextView tvAttivita;
    /**
     * SQL "IN" list of activity ids, built in onCreate, that is pasted into the report query. For
     * parent 7 with children 12 and 15 it holds "(12,15)", leaving out the parent; for parent 7
     * with no children it holds "(7)".
     */
    private String attivitaFiglie = "";
    private TextView spinnerOperatore;
    /**
     * Operator whose confirmed reports are listed; 0 means any operator. It starts as the
     * logged-in contact and is changed by selezionaOperatore.
     */
    private int idOperatoreSelezionato = 0;
    TextView alertDownlRapp;
    Button btnVediTutti;

    /**
     * Shared handler that is closed after each use; methods create it only when it is still null
     * and otherwise call the closed instance again.
     */
    DatabaseHandler db = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden on entry so it does not cover the list before the user taps
        // the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_rapportini);

        idAttivitaPartenza = getIntent().getIntExtra("idAttivita", 0);

        listaRapportini = (ListView) findViewById(R.id.listViewRapportini);
        spinnerOperatore = (TextView) findViewById(R.id.spinnerOperatore);
        btnVediTutti = (Button) findViewById(R.id.btnVediTutti);
        alertDownlRapp = (TextView) findViewById(R.id.alertDownlRapp);
        btnRapportini = (ImageButton) findViewById(R.id.imageButtonNuovoRapportino);
        spinnerOperatore.setText(Sessione.getNomeContatto());
        idOperatoreSelezionato = Sessione.getidContatto();

        // Users who may see only their own reports get no operator picker, because popolaListView
        // forces their own id in that case.
        if (Sessione.getTipoUtenza().isAbilitatoSoloSuoiRapp())
            spinnerOperatore.setVisibility(View.GONE);

        cerca = (EditText) findViewById(R.id.editTextCercaRapportino);
        tvAttivita = (TextView) findViewById(R.id.textViewAttivita);

        View linearFiltri = findViewById(R.id.linear_filtri);

        // The activity branch swaps the search box for the activity label and computes the id list
        // that limits the report query.
        if (idAttivitaPartenza != 0) {
            attivitaFiglie = "(" + idAttivitaPartenza + ")";
            cerca.setVisibility(View.GONE);

            if (db == null)
                db = new DatabaseHandler(this);

            ContentValues cvAttivita = db.getRecord("Select * from Attivita where idAttivita=" + idAttivitaPartenza);
            if (cvAttivita != null) {
                tvAttivita.setText(getString(R.string.attivita) + ": " + cvAttivita.getAsString("Descrizione"));

                ArrayList<ContentValues> arrayListAttivitaFiglie = db.eseguiQuery("Select * from Attivita where idAttivitaMaster=" + idAttivitaPartenza, null);

                // Children replace the parent in the list. The loop adds a trailing comma after
                // each id, and substring removes the last one before the list is wrapped in
                // parentheses.
                if (arrayListAttivitaFiglie.size() > 0) {
                    attivitaFiglie = "";
                    for (int cvInd = 0; cvInd < arrayListAttivitaFiglie.size(); cvInd++) {
                        attivitaFiglie += arrayListAttivitaFiglie.get(cvInd).getAsInteger("idAttivita") + ",";
                    }
                    attivitaFiglie = attivitaFiglie.substring(0, attivitaFiglie.length() - 1);
                    attivitaFiglie = "(" + attivitaFiglie + ")";
                }
                // When the activity points to an order that has no row in the local
                // OrdiniPreventivi table, the new-report button is hidden.
                if (cvAttivita.getAsString("idOrdinePreventivo") != null && !cvAttivita.getAsString("idOrdinePreventivo").equals("")) {
                    if (db.getRecord("SELECT * FROM OrdiniPreventivi " +
                            "WHERE idOrdinePreventivo = " + cvAttivita.getAsInteger("idOrdinePreventivo")) == null) {
                        btnRapportini.setVisibility(View.GONE);
                    }
                }
            }

            db.close();

            linearFiltri.setVisibility(View.VISIBLE);
        } else {
            tvAttivita.setVisibility(View.GONE);
            findViewById(R.id.btnIndietro).setVisibility(View.GONE);
            linearFiltri.setVisibility(View.GONE);
            try {
                db = new DatabaseHandler(this);
                // In maintenance mode the search field gets the generic search hint. Any failure
                // while opening the database or reading the mode is ignored, and the handler is
                // closed either way.
                if(Utility.isManutenzione(db))
                    cerca.setHint(R.string.cerca);
            } catch (Exception e) {
            } finally {
                if (db != null)
                    db.close();
            }
        }

        dataDa = (GOLCalendario) findViewById(R.id.edit_da);
        dataA = (GOLCalendario) findViewById(R.id.edit_a);

        // The start date defaults to one month before today; the end date keeps whatever value the
        // GOLCalendario widget starts with.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);

        dataDa.setValue(Utility.dataOraToNumber(c) + "");

        // The first load happens here, and onResume runs popolaListView again straight after. The
        // listeners are attached afterwards, so setting the start date above neither refreshes the
        // list nor toggles the download warning.
        popolaListView();

        listaRapportini.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {
                // Summary rows carry no report id, so tapping them does nothing.
                if (arrayListRapportini.get(idx).containsKey("TOTALE_DATA")) {
                    return;
                }
                Intent i = new Intent(RapportiniActivity.this, VistaRapportinoActivity.class);
                i.putExtra("idRapportino", arrayListRapportini.get(idx).getAsInteger("idRapportino"));
                // The activity id sent to the detail screen is the report row's own
                // "idAttivitaPartenza" column, not this screen's field of the same name.
                i.putExtra("idAttivita", arrayListRapportini.get(idx).getAsInteger("idAttivitaPartenza"));
                startActivity(i);
            }
        });

        registerForContextMenu(listaRapportini);

        // Each edit of the search text reruns both queries and rebuilds the whole list.
        cerca.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                popolaListView();
            }
        });

        dataA.addTextChangeListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                popolaListView();
            }
        });

        dataDa.addTextChangeListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A start date earlier than one month and one day ago shows the "see all" button
                // and the warning, which lead to aggiornaRapportiniAttivita; the one-month default
                // does not meet that condition. An empty text leaves both views unchanged.
                String testo = s.toString();
                if (!testo.equals("")) {
                    Calendar cur = Calendar.getInstance();
                    cur.add(Calendar.MONTH, -1); // un mese.
                    cur.add(Calendar.DATE, -1); // epoi un giorno

                    if (Utility.numberToDataCalendar(Utility.dataToNumber(testo)).getTimeInMillis() < cur.getTimeInMillis()) {
                        btnVediTutti.setVisibility(View.VISIBLE);
                        alertDownlRapp.setVisibility(View.VISIBLE);
                    } else {
                        btnVediTutti.setVisibility(View.GONE);
                        alertDownlRapp.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                popolaListView();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes after returning from the detail or new-report screens, so changes made there
        // show up.
        popolaListView();
    }

    /**
     * Runs two queries, one for drafts and one for confirmed reports, merges them, sums each
     * report's hours from its detail rows, and builds the displayed list with a summary row after
     * each date's reports. Both queries bind the start and end date, plus the "%text%" pattern
     * when the search box is not empty; the array order matches the placeholder order.
     */
    public void popolaListView() {
        String filtro2 = "";
        String[] fdp = null;
        String condizione0 = "";
        // The search matches any part of the customer's company name, and only when the field has
        // text.
        if (!cerca.getText().toString().matches("")) {
            filtro2 = "%" + cerca.getText().toString() + "%";
            condizione0 = " and (Anagrafica.RagioneSociale like ?) ";
            fdp = new String[]{dataDa.getValue(), dataA.getValue(), filtro2};
        } else {
            fdp = new String[]{dataDa.getValue(), dataA.getValue()};
        }
        if (db == null)
            db = new DatabaseHandler(this);


        // Filtro per operatore: solo i propri rapportini se l'utenza è limitata,
        // altrimenti l'operatore selezionato (se presente)
        String condizioneOperatore = "";
        if (Sessione.getTipoUtenza().isAbilitatoSoloSuoiRapp())
            condizioneOperatore = " and Rapportini.idOperatoreRapportino=" + Sessione.getidContatto();
        else if (idOperatoreSelezionato != 0)
            condizioneOperatore = " and Rapportini.idOperatoreRapportino=" + idOperatoreSelezionato;

        // Keeps the reports that have at least one detail line on one of the activities in
        // attivitaFiglie.
        String condizioneAttivita = "";
        if (idAttivitaPartenza != 0)
            condizioneAttivita = " and Rapportini.idRapportino in (select distinct idRapportino from RapportiniDettaglio where idAttivita in " + attivitaFiglie + ")";

        // Drafts have negative ids and come first within a date, ascending by number. The
        // confirmed reports that follow them are sorted descending by number.
        String queryBozze = "select Rapportini.*, Contatti.Nome, Contatti.Cognome, " +
                "Anagrafica.RagioneSociale from Rapportini left join " +
                "Contatti on Rapportini.idOperatoreRapportino=Contatti.idContatto left join " +
                "Anagrafica on Rapportini.idAnagrafica=Anagrafica.idAnagrafica " +
                "where  (Rapportini.DataRapportino>=? and Rapportini.DataRapportino<=?) " +
                condizione0 +
                " and Rapportini.idDitta=" + Sessione.getIdDitta() +
                condizioneAttivita +
                " and Rapportini.idRapportino<0 order by Rapportini.DataRapportino desc,Rapportini.numero asc";

        // Both queries filter by date range, optional customer text, company and activity. Only
        // the confirmed-report query adds condizioneOperatore, so drafts in range are listed
        // whatever the operator filter.
        arrayListRapportini = db.eseguiQuery(queryBozze, fdp);

        String queryRapportini = "select Rapportini.*, Contatti.Nome, Contatti.Cognome, " +
                "Anagrafica.RagioneSociale from Rapportini left join " +
                "Contatti on Rapportini.idOperatoreRapportino=Contatti.idContatto left join " +
                "Anagrafica on Rapportini.idAnagrafica=Anagrafica.idAnagrafica " +
                "where  (Rapportini.DataRapportino>=? and Rapportini.DataRapportino<=?) " +
                condizione0 +
                " and Rapportini.idDitta=" + Sessione.getIdDitta() +
                condizioneOperatore +
                condizioneAttivita +
                " and Rapportini.idRapportino>0 order by Rapportini.DataRapportino desc,Rapportini.numero desc";

        arrayListRapportini.addAll(db.eseguiQuery(queryRapportini, fdp));
        // Stable sort by date, newest first: the rows of one date become adjacent and share one
        // daily total, and within a date the drafts stay ahead of the confirmed reports.
        Collections.sort(arrayListRapportini, (r1, r2) -> Long.compare(r2.getAsLong("DataRapportino"), r1.getAsLong("DataRapportino")));

        db.close();

        ArrayList<ContentValues> arrayListRapportiniRiordinato = new ArrayList<ContentValues>();
        String dataLimite = "";
        // Running hours of the current date, in milliseconds; it is reset to 0 each time a summary
        // row is emitted.
        long totaleOreLong = 0;

        // Aggiungi righe di riepilogo giornaliere
        // Cicla per ogni rapportino
        HashMap<String, Boolean> contaOreViaggioComeManodoperaOrdMap = null;
        // Builds the list shown to the user by interleaving one summary row per date with the
        // report rows. A summary row is added each time the date differs from the previous row's
        // date, so rows for the same date must be adjacent to share one total. The reports are
        // sorted by date above, newest first, so each date gets one total.
        for (int indiceRapportino = 0; indiceRapportino < arrayListRapportini.size(); indiceRapportino++) {
            ContentValues rapportino = arrayListRapportini.get(indiceRapportino);
            String dataRap = rapportino.getAsString("DataRapportino");

            double totaleOre = 0.0;
            // The first report seeds the current date, so no summary row comes before it.
            if(dataLimite.equals("")){
                dataLimite = dataRap;
            }

            // Calcolo delle ore del rapportino
            if(rapportino.get("idRapportino") != null) {
                int idRapportino = rapportino.getAsInteger("idRapportino");
                // Cicla per ogni riga dettaglio cerca ore "testata o ore di manutenzione"
                ArrayList<ContentValues> listaOreDettaglio = db.eseguiQuery("select RapportiniDettaglio.Quantita, RapportiniDettaglio.idOrdinePreventivo, " +
                        "TipologiaSpese.*, UnitaMisura.CodiceUDM from RapportiniDettaglio " +
                        "inner join TipologiaSpese on RapportiniDettaglio.idTipologiaSpese=TipologiaSpese." +
                        "idTipologiaSpesa inner join UnitaMisura on RapportiniDettaglio.idUDM = UnitaMisura." +
                        "idUDM where RapportiniDettaglio.idRapportino = " + idRapportino, null);


                // Only detail rows whose unit code is "ore" or "h", in any case, count toward
                // hours; other rows and rows with no unit are skipped. Labour service rows always
                // count. Travel rows (services with km reimbursement) count only when the
                // travel-as-labour flag is true for their order.
                for (ContentValues cv : listaOreDettaglio) {
                    if (cv.getAsString("CodiceUDM") == null) {
                        continue;
                    } else {
                        if (!cv.getAsString("CodiceUDM").equalsIgnoreCase("ore") &&
                                !cv.getAsString("CodiceUDM").equalsIgnoreCase("h")) {
                            continue;
                        } else {
                            if(cv.get("Servizi") != null && cv.getAsBoolean("Servizi") &&
                               cv.get("Lavoro") != null && cv.getAsBoolean("Lavoro")) {
                                if (cv.get("Quantita") != null && cv.getAsDouble("Quantita") != 0) {
                                    totaleOre += cv.getAsDouble("Quantita");
                                }
                            } else if (cv.get("Servizi") != null && cv.getAsBoolean("Servizi") &&
                                       cv.get("rimborsoKm") != null && cv.getAsBoolean("rimborsoKm")) {
                                // SE CONTA VIAGGIO COME ORE DI MANODOPERA
                                int idOrdPrevCV = cv.get("idOrdinePreventivo") != null ?
                                        cv.getAsInteger("idOrdinePreventivo") : 0;
                                String chiaveCV = idOrdPrevCV + "_" + dataRap;

                                if(contaOreViaggioComeManodoperaOrdMap == null)
                                    contaOreViaggioComeManodoperaOrdMap = new HashMap<>();

                                boolean contaOreViaggioComeManodoperaOrd = false;
                                // The travel-as-labour flag is cached per order and report date
                                // for the whole refresh. The answer found for an order's first
                                // travel row on a date applies to later rows of that order on
                                // the same date.
                                if(contaOreViaggioComeManodoperaOrdMap.containsKey(chiaveCV)) {
                                    contaOreViaggioComeManodoperaOrd = contaOreViaggioComeManodoperaOrdMap.get(chiaveCV);
                                } else {
                                    // A travel row with no order, or a report with no date, is
                                    // skipped without caching, so the next such row repeats this
                                    // check.
                                    if(idOrdPrevCV == 0)
                                        continue;
                                    // Con una query va a vedere se è presente un contratto/pdrdc di acquisito/pdrdc di erogatore
                                    if(dataRap == null)
                                        continue;
                                    // The rule lookup uses dataRap, the date of the report being
                                    // summed.
                                    int idRegolaTestata = Utility.getIdRegoleOrarieServiziTestate(idOrdPrevCV, dataRap, db);

                                    // Se non ho nessun contratto/pdrdc con quell'idRegolaTestata vedo il dato sull'ordine
                                    if(idRegolaTestata == 0) {
                                        ContentValues cvOrdPrev =
                                                db.getRecord("select contaOreViaggioComeManodoperaOrd from OrdiniPreventivi where idOrdinePreventivo = " + idOrdPrevCV);
                                        if(cvOrdPrev != null && cvOrdPrev.get("contaOreViaggioComeManodoperaOrd") != null) {
                                            contaOreViaggioComeManodoperaOrd = cvOrdPrev.getAsBoolean("contaOreViaggioComeManodoperaOrd");
                                        } else {
                                            contaOreViaggioComeManodoperaOrd = false;
                                        }
                                    } else {
                                        // Se ho quell'idRegolaTestata vedo il dato sulla regola
                                        ContentValues cvRegolaTestata =
                                                db.getRecord("select comprendiViaggio from RegoleOrarieServiziTestate where idRegolaTestata = " + idRegolaTestata);
                                        if(cvRegolaTestata != null && cvRegolaTestata.get("comprendiViaggio") != null) {
                                            contaOreViaggioComeManodoperaOrd = cvRegolaTestata.getAsBoolean("comprendiViaggio");
                                        } else {
                                            contaOreViaggioComeManodoperaOrd = false;
                                        }
                                    }
                                    contaOreViaggioComeManodoperaOrdMap.put(chiaveCV, contaOreViaggioComeManodoperaOrd);
                                }

                                if(contaOreViaggioComeManodoperaOrd
                                        && cv.get("Quantita") != null
                                        && cv.getAsDouble("Quantita") != 0) {
                                    totaleOre += cv.getAsDouble("Quantita");
                                }
                            }
                        }
                    }
                }
            }
            // totaleOre contiene il numero di ore in decimale
            String totOreNew = Utility.trasformaInOreMinutiPerCalcolo(totaleOre);

            // Inserisco nella riga del rapportino il totale ore
            rapportino.put("totaleOre", totaleOre);

            // Crea ContentValues di totale data
            // Se la data è diversa aggiunge la riga con il totale ore della data precedente
            if(!dataRap.equals(dataLimite)){
                ContentValues cvTotaleDataOre = new ContentValues();
                cvTotaleDataOre.put("TOTALE_DATA", Utility.numberToData(Long.parseLong(dataLimite)));
                cvTotaleDataOre.put("TOTALE_ORE",  String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(totaleOreLong),
                        TimeUnit.MILLISECONDS.toMinutes(totaleOreLong) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totaleOreLong))));
                arrayListRapportiniRiordinato.add(cvTotaleDataOre);
                // The reset comes before the current report's hours are added below, so those
                // hours count toward the new date.
                totaleOreLong = 0;
                // aggiorno dataLimite
                dataLimite = dataRap;
            }

            // Somma al totale della giornata le ore del rapportino in millisecondi
            totaleOreLong = calcolaTotaleOreMillisecondi(totaleOreLong, totOreNew);

            // Aggiungi rapportino
            arrayListRapportiniRiordinato.add(rapportino);
        }
        // Totale dell'ultima giornata
        if(!dataLimite.equals("")){
            ContentValues cvTotaleDataOre = new ContentValues();
            cvTotaleDataOre.put("TOTALE_DATA", Utility.numberToData(Long.parseLong(dataLimite)));
            cvTotaleDataOre.put("TOTALE_ORE",  String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(totaleOreLong),
                    TimeUnit.MILLISECONDS.toMinutes(totaleOreLong) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totaleOreLong))));
            arrayListRapportiniRiordinato.add(cvTotaleDataOre);
        }


        // The adapter gets the maintenance flag from a new handler; any error while reading it
        // leaves the flag false.
        boolean manutenzione = false;
        try {
            db = new DatabaseHandler(this);
            if (Utility.isManutenzione(db))
                manutenzione = true;
        } catch (Exception e) {
        } finally {
            db.close();
        }

        // The same list object is cleared and refilled, so the click and context-menu handlers
        // read positions from the list the adapter shows.
        arrayListRapportini.clear();
        arrayListRapportini.addAll(arrayListRapportiniRiordinato);

        listaRapportini.setAdapter(new BaseAdapterRapportino(this, arrayListRapportini, manutenzione));
    }

    /**
     * Adds a report's "hours.minutes" string to the running milliseconds. "2.30" adds 2 ×
     * 3,600,000 + 30 × 60,000 = 9,000,000. "0" leaves the total unchanged; any other value must
     * contain a dot followed by a number.
     */
    private long calcolaTotaleOreMillisecondi(long totaleOreLong, String totOreNew) {
        if (!totOreNew.equals("0")) {
            long hours = Long.parseLong(totOreNew.split("\\.")[0]);
            long minute = Long.parseLong(totOreNew.split("\\.")[1]);
            totaleOreLong += hours * 3600000 + minute * 60 * 1000;
        }
        return totaleOreLong;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final ContentValues rapportino = (ContentValues) listaRapportini.getItemAtPosition(info.position);
        // Summary rows get no menu.
        if (rapportino.containsKey("TOTALE_DATA")) {
            return;
        }

        // Only drafts (negative id) get the edit (1) and delete (2) items; confirmed reports get a
        // menu with no items.
        if (rapportino.getAsInteger("idRapportino") < 0) {
            menu.setHeaderTitle(rapportino.getAsString("Titolo"));
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.modifica));
            menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.elimina_dettaglio));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final ContentValues rapportino = (ContentValues) listaRapportini.getItemAtPosition(info.position);
        // Summary rows have no actions and go straight to the default handling.
        if (rapportino.containsKey("TOTALE_DATA")) {
            return super.onContextItemSelected(item);
        }
        if (item.getItemId() == 1) {
            Intent i = new Intent(RapportiniActivity.this, VistaRapportinoActivity.class);
            i.putExtra("idRapportino", rapportino.getAsInteger("idRapportino"));
            startActivity(i);
        }
        // Deletion waits for the positive button of the confirmation dialog, then removes the
        // draft through Rapportini.eliminaRapportino with its own handler and refreshes the list.
        if (item.getItemId() == 2) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Rapportini r = new Rapportini();
                        DatabaseHandler dbh = new DatabaseHandler(RapportiniActivity.this);
                        r.eliminaRapportino(dbh, rapportino.getAsInteger("idRapportino"));
                        dbh.close();
                        popolaListView();
                    }

                }
            };
            Utility.mostraConfermaCancellazioneDialog(RapportiniActivity.this, listener);
        }
        return super.onContextItemSelected(item);
    }

    public void nuovoRapportino(View v) {
        Intent i = new Intent(RapportiniActivity.this, NuovoRapportinoActivity.class);
        // The new report is linked to the activity this screen was opened for, or 0 when there is
        // none.
        i.putExtra("idAttivita", idAttivitaPartenza);
        startActivity(i);
    }
    /**
     * Downloads reports from the server starting at the chosen start date, for the session's
     * company and contact, then refreshes the list. It runs only when Utility.isOnline reports a
     * connection; offline, the tap does nothing.
     */
    public void aggiornaRapportiniAttivita(View v){
        Calendar cal = Calendar.getInstance();
        // The start date's numeric value is turned into text split on "/" and read as day, month
        // and year, then rebuilt as a zero-padded "dd/MM/yyyy" string for the request; 5/3/2024
        // becomes "05/03/2024".
        String dataCal =  Utility.numberToData(Long.valueOf(dataDa.getValue()));
        int giorno = Integer.valueOf(dataCal.split("/")[0]);
        int mese = Integer.valueOf(dataCal.split("/")[1]);
        int anno = Integer.valueOf(dataCal.split("/")[2]);
        cal.set(Calendar.DAY_OF_MONTH, giorno);
        cal.set(Calendar.MONTH, mese );
        cal.set(Calendar.YEAR, anno);
        String giornoCal = giorno + "";
        String meseCal = mese + "";
        String dataDallaQualeDevoScaricare =  ((giorno < 10) ? "0" + giorno : giornoCal ) +"/"+ ((mese < 10) ? "0" + mese : meseCal ) +"/"+anno;
        if(Utility.isOnline(this)){
            new AsyncTask<Void, Integer, String>() {

                ProgressDialog pd = null;
                Context ctx = RapportiniActivity.this;
                SharedPreferences settings = getSharedPreferences("GOL", Context.MODE_PRIVATE);
                @Override
                protected String doInBackground(Void... params) {
                    String result = "";
                    try {
                        String urlNamespace = settings.getString("URL", "");
                        if (urlNamespace.contains("http:")) {

                        }
                        urlNamespace = settings.getString("URL", "");
                        String URL = settings.getString("URL2", "");

                        // Utility.testaConnessione chooses between the two stored addresses, and
                        // its result is the base for the service URL.
                        urlNamespace = Utility.testaConnessione(urlNamespace, URL);


                        URL = urlNamespace;
                        URL url = new URL(URL);
                        URLConnection conn = url.openConnection();
                        conn.setConnectTimeout(3000);
                        int timeoutValue = 5000;

                        conn.setReadTimeout(timeoutValue);

                        // The SOAP method name and action share the namespace "app.outlink.gol".
                        // The parameters carry the stored login, the company, the start date and
                        // the logged-in contact.
                        SoapObject request = new SoapObject("app.outlink.gol", "scaricaRapportiniSuRichiesta");

                        // Aggiungo i parametri
                        request.addProperty("nomeUtente", settings.getString("mail", ""));
                        request.addProperty("password", settings.getString("password", ""));
                        request.addProperty("idDitta", Sessione.getIdDitta());
                        request.addProperty("dataScaricoRapportini", dataDallaQualeDevoScaricare);
                        request.addProperty("idOperatore", Sessione.getidContatto());

                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                        // The flag tells ksoap2 to format the envelope for an ASP.NET web service.
                        envelope.dotNet = true; // perchè ASP .net
                        envelope.setOutputSoapObject(request);

                        // The SOAP call itself uses a 70,000 ms timeout.
                        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL + "/Sincronizzatore.asmx", 70000);
                        List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
                        headerList.add(new HeaderProperty("Connection", "close"));

                        androidHttpTransport.call("app.outlink.gol/scaricaRapportiniSuRichiesta", envelope, headerList);
                        Object response = envelope.bodyIn;

                        // A SOAP fault returns its text and not "ERR", so onPostExecute still
                        // refreshes the list.
                        if (response instanceof SoapFault) {
                            SoapFault soapFault = (SoapFault) response;
                            return soapFault.faultstring;
                        } else {
                            SoapObject body = (SoapObject) envelope.bodyIn;
                            // The result is passed to Utility.decomprimi, and the value it returns
                            // is used as a file path both by the reader and by
                            // costruisciJsonObject.
                            String pathJson = body.getProperty("scaricaRapportiniSuRichiestaResult").toString();

                            String dati = Utility.decomprimi(pathJson);
                            FileReader fr = new FileReader(dati);
                            final int BUFFER_SIZE = 1024;
                            char[] buffer = new char[BUFFER_SIZE];
                            String stringa = "";

                            try {
                                int charRead = fr.read(buffer);
                                stringa = "";

                                for (int i = 0; i < charRead; i++) {
                                    stringa += buffer[i];
                                }
                            } catch (Exception e) {

                            } finally {
                                fr.close();
                            }
                            DatabaseHandler con = new DatabaseHandler(RapportiniActivity.this);
                            JSONObject json = Utility.costruisciJsonObject(dati);
                            Rapportini mtabella = new Rapportini();
                            RapportiniDettaglio mtabella1 = new RapportiniDettaglio();
                            // Header rows are written before detail rows, and each table is
                            // handled only when the JSON has a key equal to its table name.
                            if (json.has(mtabella.getNomeTabella())) {
                                JSONArray tabella = json.getJSONArray(mtabella.getNomeTabella());
                                inserisciDati(tabella, con, mtabella);

                            }
                            if (json.has(mtabella1.getNomeTabella())) {
                                JSONArray tabella = json.getJSONArray(mtabella1.getNomeTabella());
                                inserisciDati(tabella, con, mtabella1);
                            }
                            con.close();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "ERR";
                    }
                    return result;
                }

                // Clears the table through cancellaDatiTabellaAggiornamentoRapportini, then
                // inserts every JSON row. One insert statement is compiled on the first row and
                // reused, with its bindings cleared before each row is bound by the table class.
                // An empty array only clears the table.
                private void inserisciDati(JSONArray tabella, DatabaseHandler con, AbstractTable table) throws JSONException {
                    int length;
                    int j;
                    length = tabella.length();
                    con.cancellaDatiTabellaAggiornamentoRapportini(table);
                    SQLiteStatement sqLiteStatementInsert = null;
                    SQLiteStatement sqLiteStatementUpdate = null;

                    for (j = 0; j < length; j++) {
                        if (sqLiteStatementInsert == null) {
                            sqLiteStatementInsert = con.getReadableDatabase().compileStatement(table.costruisciInsertStatement());
                        }
                        if (sqLiteStatementUpdate == null) {
                            sqLiteStatementUpdate = con.getReadableDatabase().compileStatement(table.costruisciUpdateStatement(tabella.getJSONObject(j)));
                        }
                        sqLiteStatementInsert.clearBindings();
                        sqLiteStatementUpdate.clearBindings();
                        table.costruisciInsertParametri(sqLiteStatementInsert, tabella.getJSONObject(j),RapportiniActivity.this);
                        sqLiteStatementInsert.executeInsert();
                    }
                    if (sqLiteStatementInsert != null) {
                        sqLiteStatementInsert.close();
                    }
                    if (sqLiteStatementUpdate != null) {
                        sqLiteStatementUpdate.close();
                    }
                }


                @Override
                protected void onPreExecute() {

                    // An indeterminate, non-cancellable dialog blocks the screen for the whole
                    // download.
                    pd = new ProgressDialog(ctx);
                    pd.setMax(100);
                    pd.setTitle(ctx.getResources().getString(R.string.sincronizzazione));
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setCancelable(false);
                    pd.setIndeterminate(true);
                    pd.show();


                }

                @Override
                protected void onPostExecute(String result) {

                    super.onPostExecute(result);
                    // The dialog closes on every outcome; only a result other than "ERR" reloads
                    // the list.
                    pd.cancel();
                    if (result.equals("ERR")) {
                        return;
                    }
                    popolaListView();

                }

            }.execute();
        }
    }

    public void indietro(View v) {
        finish();
    }

    /**
     * Toggles the filter panel, which onCreate hides when no activity is set.
     */
    public void mostraRicerca(View v) {
        View linearFiltri = findViewById(R.id.linear_filtri);
        if (linearFiltri.getVisibility() == View.VISIBLE) {
            linearFiltri.setVisibility(View.GONE);
        } else {
            linearFiltri.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Offers the company's other operators, plus blank for "any operator" and the logged-in
     * contact. When there are no other operators, no dialog opens.
     */
    public void selezionaOperatore(View v) {
        if (db == null)
            db = new DatabaseHandler(this);

        final ArrayList<ContentValues> operatoriVal = db.eseguiQuery("Select Contatti.* from Contatti " +
                "inner join AssociazioneContattiADitte on AssociazioneContattiADitte.idContatto = " +
                "Contatti.idContatto where AssociazioneContattiADitte.idDitta=" + Sessione.getIdDitta() + " and " +
                "contatti.Operatore=1 and Contatti.idContatto<>" + Sessione.getidContatto() + " order by Contatti.Nome,Contatti.Cognome", null);

        db.close();

        if (operatoriVal.size() == 0)
            return;

        // Position 0 is the blank entry, 1 is the current user and 2 onward map to operatoriVal;
        // picking position 3 selects operatoriVal.get(1).
        final String[] operatori = new String[operatoriVal.size() + 2];
        operatori[0] = "";
        operatori[1] = Sessione.getNomeContatto();

        for (int pos = 0; pos < operatoriVal.size(); pos++) {
            operatori[pos + 2] = operatoriVal.get(pos).getAsString("Nome") + " " + operatoriVal.get(pos).getAsString("Cognome");
        }

        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int idx) {
                if (idx == 0) {
                    idOperatoreSelezionato = 0;
                }
                if (idx == 1) {
                    idOperatoreSelezionato = Sessione.getidContatto();
                }
                if (idx > 1) {
                    idOperatoreSelezionato = operatoriVal.get(idx - 2).getAsInteger("idContatto");
                }
                // The chosen label, blank for "any operator", replaces the picker text before the
                // list reloads with the new filter.
                spinnerOperatore.setText(operatori[idx]);
                popolaListView();
            }
        };
        Utility.mostraSelezioneDialog(getString(R.string.filtro_operatore), operatori, this, listener);
    }

}
