/*
 * Records a return of materials from a site between two deposits and sends it to the server as a
 * document. A two-page ViewPager holds a header fragment (deposits, order detail, date, return
 * type) and a body fragment listing the materials. The fields track the fragment instances the
 * pager actually shows, and the activity's getters read the header through them. salva validates
 * the header, moves to the body page, then packs the body rows into one string for
 * GestioneResoDaCantiere. That task calls the SOAP service on a background thread, upserts the
 * returned rows into local tables and closes the activity on success.
 */
package app.outlink.gol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.fragments.CorpoResoCantiereFragment;
import app.outlink.gol.fragments.TestataResoCantiereFragment;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.MagazzinoArticoli;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ResoCantiere extends GOLActivity {

    private TestataResoCantiereFragment fragmentTestata = null;
    private CorpoResoCantiereFragment fragmentCorpo = null;
    private SectionsPagerAdapter mSectionsPagerAdapter = null;
    private ViewPager mViewPager = null;
    /**
     * Refers to this activity so the pager listener, the body fragment and the cancel dialog can
     * reach it from anonymous or nested code.
     */
    private ResoCantiere instance = null;
    /**
     * Both ids come from the launching intent and are 0 when absent; idAttivita is handed to the
     * header fragment.
     */
    private int idAttivita = 0;
    private int idOrdinePreventivoDettaglio = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reso_cantiere);
        setVisualizzazionePopup(50, 15);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        instance = this;
        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        idOrdinePreventivoDettaglio = getIntent().getIntExtra("idOrdinePreventivoDettaglio", 0);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(0);

        // The usaLettoreBarcodeDefault flag is read again each time the body page is selected.
        final SharedPreferences pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each time the body page is shown, its material list is reloaded for the origin
                // deposit currently chosen in the header, so a change of deposit is picked up. The
                // default barcode reader starts only when the preference is on and the body
                // fragment exists.
                if(position == 1) {
                    instance.loadListaMateriali();
                    if(pref.getBoolean("usaLettoreBarcodeDefault", false) && fragmentCorpo != null)
                        fragmentCorpo.attivaBarCodeDefault();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void salva(View v) {
        // The three header checks run in this order and stop at the first missing value, each with
        // its own toast; 0 means nothing was chosen.
        if(fragmentTestata.getIdDepositoDa() == 0) {
            Toast.makeText(this, getString(R.string.deposito_origine_obbligatorio), Toast.LENGTH_LONG).show();
            return;
        }

        if(fragmentTestata.getIdDepositoA() == 0) {
            Toast.makeText(this, getString(R.string.deposito_destinazione_obbligatorio), Toast.LENGTH_LONG).show();
            return;
        }

        if(fragmentTestata.getIdDettaglioOrdine() == 0) {
            Toast.makeText(this, getString(R.string.dettaglio_ordine_obbligatorio), Toast.LENGTH_LONG).show();
            return;
        }

        // On the header page the button only moves to the body page; the upload starts only from
        // the body page.
        if(mViewPager.getCurrentItem() == 0) {
            mViewPager.setCurrentItem(1);
        } else {
            // verifica se ci sono elementi da salvare
            if(fragmentCorpo == null)
                return;
            ArrayList<ContentValues> lista = fragmentCorpo.getListaMateriali();
            // Rows are packed as idProdotto;giacenzaAttuale;qtaResoApp; and joined by |, and a
            // field is left empty when its column is null. For example rows (5, 10.0, 3.0) and (7,
            // null, 2.0) give "5;10.0;3.0;|7;;2.0;". A null or empty list sends nothing and sets
            // no result.
            if(lista != null && lista.size() > 0) {
                StringBuilder datiPerDocumento = null;
                for (ContentValues valori : lista) {
                    if(datiPerDocumento == null) datiPerDocumento = new StringBuilder();
                    else datiPerDocumento.append("|");
                    if (valori.get("idProdotto") != null)
                        datiPerDocumento.append(valori.getAsInteger("idProdotto"));
                    datiPerDocumento.append(";");
                    if (valori.get("giacenzaAttuale") != null)
                        datiPerDocumento.append(valori.getAsDouble("giacenzaAttuale"));
                    datiPerDocumento.append(";");
                    if (valori.get("qtaResoApp") != null)
                        datiPerDocumento.append(valori.getAsDouble("qtaResoApp"));
                    datiPerDocumento.append(";");
                }
                // After the loop the builder holds at least one row's separators, so this check
                // passes whenever the list was non-empty.
                if (datiPerDocumento.length() > 0) {
                    new GestioneResoDaCantiere(this).execute(datiPerDocumento.toString());
                }
                // RESULT_OK is set when the upload starts, before the server answers; the task
                // finishes the activity only on success.
                setResult(Activity.RESULT_OK, null);
            }
        }
    }

    public void annulla(View v) {
        Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.uscire),
                getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirmation the reset runs only when an origin deposit is chosen,
                        // and only for that deposit and the session's company; the activity closes
                        // either way.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // azzera le quantità di reso impostate sul deposito di origine
                            if(instance.getDepositoOrigine() > 0) {
                                try (DatabaseHandler db = new DatabaseHandler(instance)) {
                                    db.eseguiQuery("update MagazzinoArticoli set checkResoTotale = 0, qtaResoApp = 0 where idDeposito = " + instance.getDepositoOrigine() + " and idDitta = " + Sessione.getIdDitta());
                                }
                            }
                            finish();
                        }
                    }
                });
    }

    protected void loadListaMateriali() {
        if(fragmentTestata != null && fragmentCorpo != null)
            fragmentCorpo.loadListaMateriali(fragmentTestata.getIdDepositoDa());
    }

    /**
     * These getters return 0, or null for the date, while the header fragment does not exist yet.
     */
    public int getDepositoOrigine() {
        return fragmentTestata != null ? fragmentTestata.getIdDepositoDa() : 0;
    }

    protected int getDepositoDestinazione() {
        return fragmentTestata != null ? fragmentTestata.getIdDepositoA() : 0;
    }

    protected GOLCalendario getDataDocumento() {
        return fragmentTestata != null ? fragmentTestata.getDataDocumento() : null;
    }

    protected int getTipoReso() {
        return fragmentTestata != null ? fragmentTestata.getTipoReso() : 0;
    }

    protected int getIdDettaglioOrdine() {
        return fragmentTestata != null ? fragmentTestata.getIdDettaglioOrdine() : 0;
    }

    /**
     * Serves two fixed pages: 0 is the header and 1 is the body.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // getItem runs only when the fragment manager holds no fragment for the page,
                    // which is why instantiateItem also sets these fields.
                    fragmentTestata = new TestataResoCantiereFragment(idAttivita);
                    return fragmentTestata;
                case 1:
                    fragmentCorpo = new CorpoResoCantiereFragment(instance);
                    return fragmentCorpo;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            // The fragment manager can return fragments it already holds, for instance after the
            // activity is recreated, without calling getItem. Capturing the returned item here
            // keeps fragmentTestata and fragmentCorpo pointing at the fragments on screen.
            Object item = super.instantiateItem(container, position);
            if (position == 0)
                fragmentTestata = (TestataResoCantiereFragment) item;
            else if (position == 1)
                fragmentCorpo = (CorpoResoCantiereFragment) item;
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.testata).toUpperCase(l);
                case 1:
                    return getString(R.string.corpo).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * Sends the return document and stores the server's answer. It holds the activity only through
     * a WeakReference, so the pending task does not itself keep the activity in memory, and reads
     * it with reference.get() at each step. doInBackground returns "" on success, "ERR|text" for a
     * SOAP fault, the service's own ERR result, or "ERR" for any exception.
     */
    private static class GestioneResoDaCantiere extends AsyncTask<String, Integer, String> {

        ProgressDialog pd = null;
        private final WeakReference<ResoCantiere> reference;

        GestioneResoDaCantiere(ResoCantiere myActivity) {
            reference = new WeakReference<>(myActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A spinner the user cannot dismiss; it stays until onPostExecute cancels it.
            pd = new ProgressDialog(reference.get());
            pd.setMax(100);
            pd.setMessage(reference.get().getResources().getString(R.string.creazione_documento));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Returned from the catch block, so any exception ends in the generic error message.
            String errore = "ERR";
            try (DatabaseHandler db = new DatabaseHandler(reference.get())) {
                SharedPreferences pref = reference.get().getSharedPreferences("GOL", Context.MODE_PRIVATE);
                String myUrl;
                String servlet;
                boolean http;
                if (pref.getString("URL", "").contains("http:")) {
                    myUrl = pref.getString("URL", "");
                    servlet = pref.getString("URL2", "");
                    http = true;
                } else {
                    myUrl = pref.getString("URL", "");
                    servlet = pref.getString("URL2", "");
                    http = false;
                }
                // The service address comes from the stored URL and URL2 preferences through
                // Utility.testaConnessione and must parse as a URL, otherwise the exception path
                // returns ERR.
                String risultato = Utility.testaConnessione(myUrl, servlet);
                URL url = new URL(risultato);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);

                Calendar myc = Calendar.getInstance();
                // trasformo la data in numero
                String dataInNumero = Utility.dataOraToNumber(Utility.dataToString(myc)).toString();

                SoapObject request = new SoapObject("app.outlink.gol", "gestioneResoDaCantiere");

                // Header values are read from the activity at send time. valoriDettaglio is the
                // packed row string built in salva, and the stored mail and password preferences
                // are sent as credentials.
                request.addProperty("dataDocumento", reference.get().getDataDocumento().getValue());
                request.addProperty("idDepositoOrigine", reference.get().getDepositoOrigine());
                request.addProperty("idDepositoDestinazione", reference.get().getDepositoDestinazione());
                request.addProperty("tipoReso", reference.get().getTipoReso());
                request.addProperty("idOrdinePreventivoDettaglio", reference.get().getIdDettaglioOrdine());
                request.addProperty("valoriDettaglio", params[0]);
                request.addProperty("nomeUtente", pref.getString("mail", ""));
                request.addProperty("password", pref.getString("password", ""));
                request.addProperty("idDitta", String.valueOf(Sessione.getIdDitta()));
                request.addProperty("lingua", Sessione.getLingua());
                request.addProperty("dataUltimaSinc", pref.getString("dataUltimaSinc", "19000101000000"));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                //allineamento con .net
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE transport = new HttpTransportSE(url + "/Sincronizzatore.asmx", 0);

                // invio la richiesta
                List<HeaderProperty> headerList = new ArrayList<>();
                // Asks the server to close the HTTP connection after this call.
                headerList.add(new HeaderProperty("Connection", "close"));
                transport.call("app.outlink.gol/gestioneResoDaCantiere", envelope, headerList);

                Object response = envelope.bodyIn;
                // A SOAP fault is returned as ERR| followed by its fault string, so onPostExecute
                // can show that text.
                if (response instanceof SoapFault) {
                    return "ERR|" + ((SoapFault) response).faultstring;
                }
                SoapObject resultRequestSOAP = (SoapObject) response;
                // estraggo il risultato
                String risposta = Utility.decomprimi(resultRequestSOAP.getProperty("gestioneResoDaCantiereResult").toString());
                // estraggo il risultato restituito dal web service
                String wsResult = Utility.getWSresult(risposta);
                // se contiene errore
                if (wsResult.startsWith("ERR")) {
                    return wsResult;
                }

                // The decompressed answer is a JSON object keyed by table name; each table it
                // contains is written locally.
                JSONObject jObject = Utility.costruisciJsonObject(risposta);

                // salva i risultati

                MagazzinoArticoli magazzino = new MagazzinoArticoli();
                // Stock rows are stored for every return type, while report headers and details
                // are stored only when getTipoReso() is 1.
                if (jObject.has(magazzino.getNomeTabella())) {
                    JSONArray jArray = jObject.getJSONArray(magazzino.getNomeTabella());
                    inserisciDati(jArray, db, magazzino);
                }

                if (reference.get().getTipoReso() == 1) {
                    Rapportini rapportini = new Rapportini();
                    if (jObject.has(rapportini.getNomeTabella())) {
                        JSONArray jArray = jObject.getJSONArray(rapportini.getNomeTabella());
                        inserisciDati(jArray, db, rapportini);
                    }

                    RapportiniDettaglio rapportiniDettaglio = new RapportiniDettaglio();
                    if (jObject.has(rapportiniDettaglio.getNomeTabella())) {
                        JSONArray jArray = jObject.getJSONArray(rapportiniDettaglio.getNomeTabella());
                        inserisciDati(jArray, db, rapportiniDettaglio);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                return errore;
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String msg = "";
            // An activity destroyed while the task ran (e.g. the device was turned) has already lost the
            // dialog's window, and cancelling the dialog then would throw (Sincronizzatore guards it alike).
            if (!reference.get().isDestroyed())
                pd.cancel();
            // A result with | shows the text between the first and any second separator, so
            // "ERR|Timeout" shows "Timeout"; a bare "ERR" shows the generic error.
            if (result.startsWith("ERR")) {
                // ricavo l'errore
                if (result.contains("|"))
                    msg = result.split("\\|")[1];
                else
                    msg = reference.get().getResources().getString(R.string.errore);
                Toast.makeText(reference.get(), msg, Toast.LENGTH_LONG).show();
            } else {
                // On success the toast is shown and then the activity is closed.
                msg = reference.get().getResources().getString(R.string.operazione_terminata_correttamente);
                Toast.makeText(reference.get(), msg, Toast.LENGTH_LONG).show();
                reference.get().finish();
            }
        }

        /**
         * Upserts each JSON object of jArray into the table that tabella describes: an update is
         * tried first and, when it changes no row, the insert runs. Both statements are compiled
         * once, on element 0, and reused with fresh bindings, so every row is bound to the update
         * SQL built from the first element. The finally block closes whichever statements were
         * compiled, also when a JSONException escapes; an empty array compiles nothing.
         */
        private void inserisciDati(JSONArray jArray, DatabaseHandler db, AbstractTable tabella) throws JSONException {
            int count = jArray.length();
            // compilo le query per l'inserimento e l'aggiornamento.
            // vengono compilati una sola volta e uno in sostituzione dell'altro
            android.database.sqlite.SQLiteStatement stmt = null;
            android.database.sqlite.SQLiteStatement stmtUpdate = null;
            try {
            for (int i = 0; i < count; i++) {
                if (stmt == null)
                    stmt = db.getReadableDatabase().compileStatement(tabella.costruisciInsertStatement());

                if (stmtUpdate == null)
                    stmtUpdate = db.getReadableDatabase().compileStatement(tabella.costruisciUpdateStatement(jArray.getJSONObject(i)));
                // Clearing stops values bound for the previous row from staying on any parameter
                // the next row leaves unbound.
                stmt.clearBindings();

                stmtUpdate.clearBindings();
                tabella.costruisciUpdateParametri(stmtUpdate, jArray.getJSONObject(i), reference.get());
                // The count of changed rows; 0 means no existing row matched, so the row is
                // inserted instead.
                long update = stmtUpdate.executeUpdateDelete();
                // se l'update non ha modificato righe fa l'insert
                if (update == 0) {
                    tabella.costruisciInsertParametri(stmt, jArray.getJSONObject(i), reference.get());
                    stmt.executeInsert();
                }
            }
            } finally {
                if (stmt != null)
                    stmt.close();
                if (stmtUpdate != null)
                    stmtUpdate.close();
            }
        }
    }
}
