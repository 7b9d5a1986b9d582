/*
 * Records a withdrawal of material from a warehouse and saves it as a local report. The ViewPager
 * shows a header page and a body page, or only the body when the screen is opened from an activity
 * (arrivoDaAttivita == 1). State is shared through static fields: order, order detail, customer
 * and deposit live in TestataPrelievoMaterialeFragment, and the material rows live in
 * CorpoPrelievoMaterialeFragment.arrayMateriali. The fragments fill these fields, QR scans handled
 * in onActivityResult overwrite them, and salva reads them to insert one RapportiniDettaglio row
 * per material. salva may then send the picked quantities to the SOAP service through
 * AggiornaListaMateriale, which writes the returned tables back and closes the screen. finish
 * clears the static header fields so the next opening starts from zero.
 */
package app.outlink.gol;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.fragments.CorpoPrelievoMaterialeFragment;
import app.outlink.gol.fragments.TestataPrelievoMaterialeFragment;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.AssApprovigionamentoOrdiniPrevDett;
import app.outlink.gol.tables.AssDistintaBaseOrdiniPrevDett;
import app.outlink.gol.tables.AssRigaRappDeposito;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.AttivitaMaterialeEvadibilita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.MagazzinoArticoli;
import app.outlink.gol.tables.RapportiniDettaglio;

import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Hosts the two fragments and owns the save and cancel actions that the layout buttons call
 * (annulla, salva, caricaMaterialeSpedizione, caricaAttivita), each taking the clicked View.
 */
public class PrelievoMateriale extends GOLActivity {

     /* The {@link ViewPager} that will host the section contents.*/
    ViewPager mViewPager;
    private Fragment corpo;
    /**
     * The two request codes tell onActivityResult whether the barcode scanner was opened for a
     * shipment code or for an activity ticket code.
     */
    private static final int REQUEST_CODE_RICERCA_SPEDIZIONE = 1;
    private static final int REQUEST_CODE_RICERCA_ATTIVITA = 2;
    /**
     * Zero means no activity is attached; a scanned ticket in onActivityResult can replace it
     * while the screen is open.
     */
    private int idAttivita = 0;
    private SharedPreferences pref;
    /**
     * 1 when the screen was started from an activity; nascondiTestata depends only on this value,
     * so it decides whether the header page exists at all.
     */
    private int arrivoDaAttivita = 0;
    /**
     * Taken from the launching intent and appended to the report description in salva; it may be
     * null if the extra is absent.
     */
    private String tipoPrelievo;

    /**
     * Order, order detail and partitario used when building the report; salva overwrites them from
     * the header statics or from the Attivita row.
     */
    private int idOrdine = 0;
    private int idOrdineDettaglio = 0;
    private int idPartitario = 0;
    /**
     * Deposit resolved in onCreate and handed to the fragments as the "depositoDefault" argument;
     * salva uses the header static deposit instead.
     */
    private int idDeposito = 0;

    /**
     * Set by SectionsPagerAdapter.getItem and null until the pager creates the page, which is why
     * callers check fragmentCorpo before using it.
     */
    TestataPrelievoMaterialeFragment fragmentTestata;
    CorpoPrelievoMaterialeFragment fragmentCorpo;

    SectionsPagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prelievo_materiale);
        setVisualizzazionePopup(10, 5);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Missing int extras default to 0, which the rest of the class treats as "not from an
        // activity" and "no activity".
        tipoPrelievo = getIntent().getStringExtra("tipoPrelievo");
        arrivoDaAttivita =  getIntent().getIntExtra("arrivoDaAttivita", 0);
        idAttivita = getIntent().getIntExtra("idAttivita", 0);

        final DatabaseHandler dh = new DatabaseHandler(this);
        // Loads the activity's order, order detail and customer. ContentValues.getAsInteger
        // returns null for a NULL column, so each value falls back to 0 instead of failing on
        // unboxing.
        ContentValues rs = dh.getRecord("select idOrdinePreventivo,idOrdinePreventivoDettaglio, idAnagrafica from Attivita where idAttivita = " + idAttivita);
        if(rs != null) {
            idOrdine = rs.getAsInteger("idOrdinePreventivo") != null ? rs.getAsInteger("idOrdinePreventivo") : 0;
            idOrdineDettaglio = rs.getAsInteger("idOrdinePreventivoDettaglio") != null ? rs.getAsInteger("idOrdinePreventivoDettaglio") : 0;
            // Writes the order and customer into the header statics, which salva and the fragments
            // read later.
            TestataPrelievoMaterialeFragment.idOrdine = idOrdine;
            TestataPrelievoMaterialeFragment.idCliente = rs.getAsInteger("idAnagrafica") != null ? rs.getAsInteger("idAnagrafica") : 0;
        }

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.pager);
        // The adapter must be attached before setCurrentItem at the end of this method so that the
        // pages exist.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);

        // When the body page (index 1) is selected, it reloads the deposit and, if the preference
        // is on, starts the default barcode reader. With the header hidden there is only page 0,
        // so this never fires; getItem passes the reader flag as a fragment argument instead.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}
            @Override
            public void onPageSelected(int i) {
                if(i == 1) {
                    if(fragmentCorpo != null)
                        fragmentCorpo.caricaDeposito();
                    //per avviare il lettore default
                    if(pref.getBoolean("usaLettoreBarcodeDefault", false)){
                        if(fragmentCorpo != null)
                            fragmentCorpo.attivaBarCodeDefault();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        // With the header hidden getCount is 1, and ViewPager clamps the requested index 1 to the
        // last page, 0, which is the body.
        if(nascondiTestata())
            mViewPager.setCurrentItem(1);
        else
            mViewPager.setCurrentItem(0);

        // The deposit chain runs only for screens opened from an activity. In maintenance mode the
        // user's own mobile deposit comes first. If it is missing, or outside maintenance mode,
        // the order's deposit is tried, then the user's mobile deposit, then the deposit of a
        // vehicle planned on the activity. The first value found wins.
        if (arrivoDaAttivita == 1 && idAttivita != 0) {

            //inserimento manutenzione con deposito non obbligatorio dalla sessione
            if(Utility.isManutenzione(dh)){
                // Mobile deposit assigned to the session contact for the session company; the
                // query skips rows whose idDepositoMobile is NULL.
                ContentValues dc = dh.getRecord("SELECT AssociazioneContattiADitte.*, Depositi.descrizione FROM AssociazioneContattiADitte LEFT JOIN Depositi ON Depositi.idDeposito = AssociazioneContattiADitte.idDepositoMobile where AssociazioneContattiADitte.idContatto = " + Sessione.getidContatto() + " AND AssociazioneContattiADitte.idDitta = " + Sessione.getIdDitta() + " AND idDepositoMobile IS NOT NULL ");
                if(dc != null) {
                    idDeposito = dc.getAsInteger("idDepositoMobile");
                }
            }

            //do priorita' all'utente se manutenzione con deposito in sessione
            if(!Utility.isManutenzione(dh) || idDeposito == 0) {

                // The LEFT JOIN still returns the activity row when it has no order; idDeposito is
                // then NULL and the chain moves on to the next source.
                ContentValues op = dh.getRecord("SELECT OrdiniPreventivi.idDeposito from Attivita  LEFT JOIN OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo  WHERE idAttivita = " + idAttivita);
                if (op != null && op.getAsInteger("idDeposito") != null ) {
                    idDeposito = op.getAsInteger("idDeposito");
                }
                else {

                    //deposito default dello specialist (o deposito obbligatorio)
                    ContentValues ac = dh.getRecord("SELECT AssociazioneContattiADitte.*, Depositi.descrizione FROM AssociazioneContattiADitte LEFT JOIN Depositi ON Depositi.idDeposito = AssociazioneContattiADitte.idDepositoMobile where AssociazioneContattiADitte.idContatto = " + Sessione.getidContatto() + " AND AssociazioneContattiADitte.idDitta = " + Sessione.getIdDitta() + " AND idDepositoMobile IS NOT NULL ");
                    if (ac != null) {
                        idDeposito = ac.getAsInteger("idDepositoMobile");
                    }
                    else {
                        //deposito default della veicolo associato all'idAttivita
                        ContentValues plan = dh.getRecord("SELECT * FROM Planner INNER JOIN " +
                                "Veicoli ON Veicoli.idVeicolo = Planner.idTabella " +
                                " WHERE Planner.Tabella = 'V' AND Planner.idAttivita = " +
                                idAttivita + " AND Planner.idDitta = " + Sessione.getIdDitta() +
                                " AND Veicoli.idDitta = " + Sessione.getIdDitta() +
                                " AND Veicoli.idDepositoMobile is not null AND Veicoli.idDepositoMobile <> ''" +
                                " ORDER BY Planner.DataInserimento DESC ");
                        if (plan != null && plan.getAsInteger("idDepositoMobile") != null) {
                            idDeposito = plan.getAsInteger("idDepositoMobile");
                        }
                    }
                }
            }
        }
        // The handler is used only inside onCreate, so it is closed before the method returns.
        dh.close();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The header fields are static and would otherwise survive into the next PrelievoMateriale
     * opening, carrying over the previous order, customer and deposit.
     */
    @Override
    public void finish() {
        super.finish();
        TestataPrelievoMaterialeFragment.idDeposito = 0;
        TestataPrelievoMaterialeFragment.idCliente = 0;
        TestataPrelievoMaterialeFragment.idOrdine = 0;
        TestataPrelievoMaterialeFragment.idOrdineDettaglio = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // One handler serves both scan branches and is closed at the end of the method, after any
        // lookup has finished.
        final DatabaseHandler dh = new DatabaseHandler(getApplicationContext());
        super.onActivityResult(requestCode, resultCode, intent);
        // A shipment scan hands the raw code to CaricaMaterialeSpedizione, which sends it to the
        // server as codiceRichiesta. An empty scan does nothing.
        if (requestCode == REQUEST_CODE_RICERCA_SPEDIZIONE && resultCode == Activity.RESULT_OK ) {
            //prendo il risultato della scansione del qr code
            String result = intent.getStringExtra("SCAN_RESULT");
            if (!result.equals(""))
                new CaricaMaterialeSpedizione(this).execute(result);
        }

        // An activity scan looks up the ticket code locally and attaches the activity to the body
        // fragment.
        if (requestCode == REQUEST_CODE_RICERCA_ATTIVITA && resultCode == Activity.RESULT_OK ) {
            //prendo il risultato della scansione del qr code
            String result = intent.getStringExtra("SCAN_RESULT");

            if (!result.equals(""))
            try {
                // Quotes are doubled so the scanned code stays inside the SQL string literal; for
                // example, A'1 becomes A''1.
                ContentValues rs = dh.getRecord("SELECT Attivita.*, OrdiniPreventivi.idDeposito, OrdiniPreventivi.idAnagrafica FROM Attivita  LEFT JOIN OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo  WHERE codTicket='" + result.replace("'", "''") + "'");
                if(rs != null) {
                    // The body fragment receives the activity directly; this relies on the pager
                    // having already created fragmentCorpo.
                    idAttivita = rs.getAsInteger("idAttivita");
                    fragmentCorpo.arrivoDaAttivita = 1;
                    fragmentCorpo.idAttivita = idAttivita;
                    // The header statics are replaced only when the activity has both an order and
                    // an order detail; otherwise the values already there are kept.
                    if(rs.getAsInteger("idOrdinePreventivo") != null && rs.getAsInteger("idOrdinePreventivoDettaglio") != null) {
                        idOrdine = rs.getAsInteger("idOrdinePreventivo");
                        idOrdineDettaglio = rs.getAsInteger("idOrdinePreventivoDettaglio");
                        int idCliente = rs.getAsInteger("idAnagrafica");
                        TestataPrelievoMaterialeFragment.idDeposito = rs.getAsInteger("idDeposito");
                        TestataPrelievoMaterialeFragment.idOrdine = idOrdine;
                        TestataPrelievoMaterialeFragment.idOrdineDettaglio = idOrdineDettaglio;
                        TestataPrelievoMaterialeFragment.idCliente = idCliente;
                    }
                    Toast.makeText(this, getString(R.string.operazione_terminata_correttamente), Toast.LENGTH_LONG).show();
                    // Moves to the body page after a successful lookup so the material list is
                    // shown.
                    if(mViewPager.getCurrentItem() == 0)
                        mViewPager.setCurrentItem(1);
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.attivita_non_trovata, Toast.LENGTH_LONG).show();
                }
            }
        catch (Exception ex) {
            // Any failure during lookup or assignment is printed and reported with the generic
            // error toast; the screen stays open.
            System.out.println(ex.toString());
            Toast.makeText(this, getString(R.string.errore), Toast.LENGTH_LONG).show();
        }
        }
        dh.close();

    }

    /*
    * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
    * one of the sections/tabs/pages.
    * */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each fragment gets the launching intent's extras plus the values resolved in onCreate:
         * arrivoDaAttivita, idAttivita and the deposit under "depositoDefault".
         */
        @Override
        public Fragment getItem(int position) {
            Bundle extras = getIntent().getExtras();
            extras.putInt("arrivoDaAttivita", arrivoDaAttivita);
            extras.putInt("idAttivita", idAttivita);
            extras.putInt("depositoDefault", idDeposito);


            // With the header hidden the only page is the body, whatever the position. The default
            // reader flag travels as an argument here because onPageSelected is never called for a
            // single page.
            if(nascondiTestata()) {
                fragmentCorpo = new CorpoPrelievoMaterialeFragment();
                //per avviare il lettore default
                if(pref.getBoolean("usaLettoreBarcodeDefault", false))
                    extras.putBoolean("usaLettoreBarcodeDefault", true);
                fragmentCorpo.setArguments(extras);
                return fragmentCorpo;
            }
            else {
                // Position 0 is the header and position 1 is the body; each call creates a new
                // fragment and replaces the stored reference.
                if (position == 0) {
                    fragmentTestata = new TestataPrelievoMaterialeFragment();
                    fragmentTestata.setArguments(extras);
                    return fragmentTestata;
                } else if (position == 1) {
                    fragmentCorpo = new CorpoPrelievoMaterialeFragment();

                    fragmentCorpo.setArguments(extras);
                    corpo = fragmentCorpo;
                    return fragmentCorpo;
                }
                // getCount never exceeds 2, so the pager does not ask for other positions.
                return null;
            }
        }

        /**
         * One page with the header hidden, two otherwise.
         */
        @Override
        public int getCount() {
            if(nascondiTestata())
                return 1;
            return 2;
        }

        /**
         * Titles follow the same page layout as getItem and are upper-cased with the device
         * locale.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();

            if(nascondiTestata())
                return getString(R.string.corpo).toUpperCase(l);
            else {
                switch (position) {
                    case 0:
                        return getString(R.string.testata).toUpperCase(l);
                    case 1:
                        return getString(R.string.corpo).toUpperCase(l);
                }
                return null;
            }
        }
    }

    /**
     * The header is hidden exactly when the screen was opened from an activity; the result does
     * not depend on the database.
     */
    private boolean nascondiTestata() {
        final DatabaseHandler dh = new DatabaseHandler(this);
        boolean risposta = arrivoDaAttivita == 1;

        dh.close();
        return risposta;
    }

    /**
     * Asks for confirmation before leaving. With an activity attached, it restores that activity's
     * evadibilità rows: checkPrelievo goes back to 0 and qtaPrelievo back to the full Quantita.
     * For example, a row with Quantita 5 and qtaPrelievo 2 returns to 5.
     */
    public void annulla(View view){

        Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.uscire), getString(R.string.si), getString(R.string.no),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the positive button acts; any other answer leaves the screen and the rows
                // unchanged.
                if(i == DialogInterface.BUTTON_POSITIVE) {
                    if(idAttivita != 0) {
                        final DatabaseHandler dh =  new DatabaseHandler(PrelievoMateriale.this);
                        dh.eseguiQuery("update AttivitaMaterialeEvadibilita " +
                                "set checkPrelievo = 0," +
                                "qtaPrelievo = Quantita " +
                                "where idAttivita = " + idAttivita);
                        dh.close();
                    }
                    finish();
                }
            }
        });
    }

    /**
     * These accessors read the static fields the fragments share. They are static so the nested
     * CaricaMaterialeSpedizione can reach the material list without an instance.
     */
    private static int getIdOrdine(){
        return TestataPrelievoMaterialeFragment.idOrdine;
    }

    private static int getIdOrdineDettaglio(){
        return TestataPrelievoMaterialeFragment.idOrdineDettaglio;
    }

    private static int getIdCliente(){
        return TestataPrelievoMaterialeFragment.idCliente;
    }

    private static int getIdDeposito(){
        return TestataPrelievoMaterialeFragment.idDeposito;
    }

    private static ArrayList<ContentValues> getArrayMateriali(){
        return CorpoPrelievoMaterialeFragment.arrayMateriali;
    }

    /**
     * Returns true as soon as one row has checkPrelievo equal to 1; a null or empty list returns
     * false. For example, rows with flags 0, 1, 0 stop at the second row with true.
     */
    private boolean materialiSelezionati(){
        ArrayList<ContentValues> arrayMateriali = getArrayMateriali();
        boolean selezionati = false;
        if(arrayMateriali != null && arrayMateriali.size() > 0){
            for(int i = 0; i < arrayMateriali.size() && !selezionati; i++){
                if(arrayMateriali.get(i).containsKey("checkPrelievo") && arrayMateriali.get(i).getAsInteger("checkPrelievo") == 1)
                    selezionati = true;
            }
        }
        return selezionati;
    }


    /**
     * Builds the report header, then one detail row per material, with price, cost and per-deposit
     * quantities. The validation branches at the end only show messages and keep the screen open.
     */
    public void salva(View view){

        // The activity's evadibilità rows are reset to their full quantities before saving, the
        // same way annulla does, so they can be recorded again from the actual withdrawal.
        if(idAttivita != 0) {
            //svuoto il prelievo attuale per salvare l'effettivo prelievo eseguito
            final DatabaseHandler dh = new DatabaseHandler(PrelievoMateriale.this);
            dh.eseguiQuery("update AttivitaMaterialeEvadibilita " +
                    "set checkPrelievo = 0," +
                    "qtaPrelievo = Quantita " +
                    "where idAttivita = " + idAttivita);
            dh.close();
        }
        // With no order known, it uses the contact's default order, then the order marked
        // defaultPerInserimentoRapidoDaApp. With the header visible, the else branch below
        // overwrites idOrdine from the header, so this fallback only lasts when the header is
        // hidden.
        if(idOrdine == 0) {
            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues cv = db.getRecord("SELECT idOrdineDefault FROM AssociazioneContattiADitte where idContatto =  " + Sessione.getidContatto() + " AND idOrdineDefault IS NOT NULL AND idOrdineDefault <> 0");
            if(cv != null){
                idOrdine = cv.getAsInteger("idOrdineDefault");
            }
            else {
                cv = db.getRecord("SELECT idOrdinePreventivo FROM OrdiniPreventivi WHERE defaultPerInserimentoRapidoDaApp = 1");
                if(cv != null)
                    idOrdine = cv.getAsInteger("idOrdinePreventivo");
            }
            db.close();
        }
        final DatabaseHandler dh = new DatabaseHandler(this);
        int idCliente = 0;

        // Without a header, the customer is the company's own record, and it is also written to
        // the static field so later reads agree.
        if(nascondiTestata()){
            idCliente = Utility.getIdAnagraficaDitta(dh);
            TestataPrelievoMaterialeFragment.idCliente = idCliente;
        }
        else{
            idCliente = getIdCliente();
            idOrdine = getIdOrdine();
            idOrdineDettaglio = getIdOrdineDettaglio();
        }
        // This local deposit comes from the header static and hides the idDeposito field resolved
        // in onCreate.
        int idDeposito = getIdDeposito();
        ArrayList<ContentValues> arrayMateriali = getArrayMateriali();

        boolean esci = true;

        // && binds tighter than ||, so the save goes ahead when (order and customer are set) or an
        // activity is attached, and at least one row is checked. For example, idAttivita 5 with
        // idOrdine 0 passes if one row has checkPrelievo 1.
        if((idOrdine != 0 && idCliente != 0 || idAttivita != 0) && materialiSelezionati()){

            // With an activity, the customer and order always come from the Attivita row,
            // replacing the header or default values.
            if(idAttivita != 0){
                ContentValues attivita = dh.getRecord("select idAnagrafica,idOrdinePreventivo from Attivita where idAttivita = " + idAttivita);

                if(attivita != null) {
                    idCliente = attivita.getAsInteger("idAnagrafica");
                    idOrdine = attivita.getAsInteger("idOrdinePreventivo") != null ? attivita.getAsInteger("idOrdinePreventivo") : 0;
                }
            }
            // The order's partitario is used when present; otherwise the session default is used
            // below. idPartitario is a field, so a value found on an earlier save is kept when the
            // order has none.
            ContentValues op = dh.getRecord("Select idPartitario from OrdiniPreventivi where idOrdinePreventivo = " + idOrdine);
            if(op != null && op.size() > 0){
                if(op.getAsString("idPartitario") != null){
                    idPartitario = op.getAsInteger("idPartitario");
                }
            }
            // Absent references are stored as the text "null" rather than left out of the
            // ContentValues.
            ContentValues cvRapportino = new ContentValues();
            cvRapportino.put("idAnagrafica", idCliente);
            cvRapportino.put("idAnagraficaDest", "null");
            cvRapportino.put("descrizione", this.getString(R.string.prelievo_materiale_magazzino) + ": " + tipoPrelievo);

            Calendar c = Calendar.getInstance();
            cvRapportino.put("DataRapportino", Utility.dataToNumber(c));

            cvRapportino.put("idOperatoreRapportino", Sessione.getidContatto());

            if(idPartitario == 0)
                idPartitario = Sessione.getIdPartitarioDefault();

            cvRapportino.put("idPartitario", idPartitario);

            cvRapportino.put("idDeposito", idDeposito);
            cvRapportino.put("daSincronizzare", 1);
            cvRapportino.put("PressoCliente", 0);
            cvRapportino.put("idVeicolo", "null");
            cvRapportino.put("idSedePartenza", "null");
            cvRapportino.put("idSediOperative", "null");
            cvRapportino.put("idSedeDest", "null");
            cvRapportino.put("distanza", 0);
            cvRapportino.put("oreViaggio", 0);
            cvRapportino.put("note", "");

            if(idAttivita != 0)
                cvRapportino.put("idAttivitaPartenza", idAttivita);
            else
                cvRapportino.put("idAttivitaPartenza", "null");

            // The returned report id becomes the foreign key of every detail row inserted below.
            int idRapportino = dh.inserisciRapportino(cvRapportino);

            if(arrayMateriali.size() > 0){
                //solo se arriva da attività eseguiamo l'update
                boolean aggiornaListaMateriale = false;
                ContentValues dettaglioOrdine = null;
                // The list of picked material is sent to the server only when all four hold: the
                // screen came from an activity, the order detail row exists, its
                // listaMaterialeGestitaDaDettaglioOrdine is NULL or false, and the company's
                // MaterialePrelevatoInListaMaterialeAPP is "1".
                if(arrivoDaAttivita == 1)
                    dettaglioOrdine = dh.getRecord("select listaMaterialeGestitaDaDettaglioOrdine from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio = " + idOrdineDettaglio);
                if(dettaglioOrdine != null && (dettaglioOrdine.get("listaMaterialeGestitaDaDettaglioOrdine") == null || !dettaglioOrdine.getAsBoolean("listaMaterialeGestitaDaDettaglioOrdine"))) {
                    ContentValues ditta = dh.getRecord("select MaterialePrelevatoInListaMaterialeAPP from Ditte where idDitta = " + Sessione.getIdDitta());
                    if (ditta != null && ditta.get("MaterialePrelevatoInListaMaterialeAPP") != null && ditta.getAsString("MaterialePrelevatoInListaMaterialeAPP").equals("1")) {
                        aggiornaListaMateriale = true;
                    }
                }
                StringBuilder materiali = null;
                for( int i = 0; i < arrayMateriali.size(); i++){

                    //le righe da attivita' non spuntate non generano dettaglio
                    if(arrayMateriali.get(i).getAsInteger("arrivoDaAttivita") != 1 || arrayMateriali.get(i).getAsInteger("checkPrelievo") != 0){

                        ContentValues cvRapportinoDettaglio = new ContentValues();
                        // The next id of RapportiniDettaglio is reserved here and stored in the
                        // row; the deposit rows further down link to this value.
                        int idRapportinoDettaglio = dh.getProssimoId(new RapportiniDettaglio());
                        cvRapportinoDettaglio.put("idRapportinoDettaglio", idRapportinoDettaglio);
                        cvRapportinoDettaglio.put("idRapportino", idRapportino);
                        cvRapportinoDettaglio.put("idOrdinePreventivo", idOrdine);
                        cvRapportinoDettaglio.put("idAnagrafica", idCliente);
                        if(idOrdineDettaglio != 0)
                            cvRapportinoDettaglio.put("idOrdinePreventivoDettaglio", idOrdineDettaglio);
                        if(idAttivita != 0)
                            cvRapportinoDettaglio.put("idAttivita", idAttivita);
                        // The title is the product code and the name joined by " - ". For example,
                        // "A12 - Cavo"; with no code it becomes " - Cavo", and with no name just
                        // "A12".
                        String titolo = "";
                        //prendiamo il codice prodotto del materiale selezionato
                        ContentValues prodotto = dh.getRecord("select * from Prodotti where idProdotto = " + arrayMateriali.get(i).getAsInteger("idMateriale"));

                        if(prodotto.get("CodiceProdotto") != null && !prodotto.getAsString("CodiceProdotto").equals("")) {
                            titolo += prodotto.getAsString("CodiceProdotto");
                        }

                        if(prodotto.get("Prodotto") != null && !prodotto.getAsString("Prodotto").equals("")) {
                            titolo += " - " + prodotto.getAsString("Prodotto");
                        }

                        cvRapportinoDettaglio.put("idTipologiaSpese", prodotto.getAsInteger("idTipologiaSpesa"));
                        cvRapportinoDettaglio.put("Titolo", titolo);
                        cvRapportinoDettaglio.put("Dettaglio", "");

                        cvRapportinoDettaglio.put("idUDM", prodotto.getAsInteger("idUDM"));

                        // Activity rows with a positive qtaPrelievo record the picked amount;
                        // every other row records its quantita.
                        if(arrayMateriali.get(i).get("qtaPrelievo") != null && arrayMateriali.get(i).getAsDouble("qtaPrelievo") > 0 && arrayMateriali.get(i).getAsInteger("arrivoDaAttivita") == 1)
                            cvRapportinoDettaglio.put("Quantita", arrayMateriali.get(i).getAsDouble("qtaPrelievo"));
                        else
                            cvRapportinoDettaglio.put("Quantita", arrayMateriali.get(i).getAsDouble("quantita"));
                        double costoOrario = 0.0D;

                        boolean lavoro = false;
                        // Looks up the contact's hourly cost from the classification flagged
                        // orarioDefault in the session company; the cost stays 0.0 when either
                        // lookup finds nothing.
                        ContentValues cvContatto = dh.getRecord("select Contatti.*,TipologiaSpese.Lavoro from Contatti " +
                                "left join TipologiaSpese on Contatti.idTipologiaDefault=TipologiaSpese.idTipologiaSpesa " +
                                "where idContatto="+ Sessione.getidContatto());
                        if(cvContatto != null) {
                            int idTipologiaDefault = -1;
                            if (cvContatto.getAsString("idTipologiaDefault") != null && !cvContatto.getAsString("idTipologiaDefault").equals("null"))
                                idTipologiaDefault = cvContatto.getAsInteger("idTipologiaDefault");
                            if (cvContatto.get("Lavoro") != null)
                                lavoro = cvContatto.getAsBoolean("Lavoro");
                            ContentValues cvAssCCCO = dh.getRecord("select * from assContattiCostiClassificazioneOre " +
                                    "inner join ClassificazioneOre on assContattiCostiClassificazioneOre.idClassificazioneOre=ClassificazioneOre.idClassificazioneOre " +
                                    "where assContattiCostiClassificazioneOre.idDitta=" + Sessione.getIdDitta() + " and ClassificazioneOre.orarioDefault=1 and assContattiCostiClassificazioneOre.idContatto=" + Sessione.getidContatto());
                            if (cvAssCCCO != null) {
                                costoOrario = cvAssCCCO.getAsDouble("costo");
                            }
                        }


                        // Finds the price list for this order and customer. If that list belongs
                        // to this very order but has no line with the product's code, it searches
                        // again without the order, so the customer's general list is used.
                        ListinoTestata _listinoTestata = new ListinoTestata();
                        int idListino = _listinoTestata.trovaIdListino(dh, idOrdine, idCliente, 0);

                        ContentValues cvListinoTestata = dh.getRecord("select * from ListinoTestata where idListino=" + idListino);
                        if(cvListinoTestata != null && cvListinoTestata.get("idOrdinePreventivo") != null && idOrdine == cvListinoTestata.getAsInteger("idOrdinePreventivo")) {
                            ContentValues cvListinoCorpo = dh.getRecord("Select * from ListinoCorpo where idListino = " + cvListinoTestata.getAsInteger("idListino") + " and CodiceProdotto=(select CodiceProdotto from Prodotti where idProdotto="+arrayMateriali.get(i).getAsInteger("idMateriale")+")");
                            if(cvListinoCorpo == null)
                                idListino = _listinoTestata.trovaIdListino(dh, 0, idCliente, 0);
                        }
                        double prezzoUnitario = 0;

                        // When the product is not in a contract price list, the unit price comes
                        // from the matching product row of the order detail. A value that cannot
                        // be read as a double counts as 0.
                        if (!_listinoTestata.isProdottoListinoContratto(dh, idListino, arrayMateriali.get(i).getAsInteger("idMateriale"), idOrdine, 0)) {
                            ContentValues cvOrdinePrevDetT = dh.getRecord("select * from OrdiniPreventiviDettaglio where idProdotto=" + arrayMateriali.get(i).getAsInteger("idMateriale") + " and idOrdinePreventivoDettaglio=" + idOrdineDettaglio);
                            if (cvOrdinePrevDetT != null && cvOrdinePrevDetT.get("PrezzoVenditaUnitario") != null) {
                                try {
                                    prezzoUnitario = cvOrdinePrevDetT.getAsDouble("PrezzoVenditaUnitario");
                                } catch (Exception e) {
                                    prezzoUnitario = 0;
                                }
                            }
                        }

                        // The price list values arrive as strings and are parsed here. A non-zero
                        // COSTOFINITO replaces COSTO, and SCONTO is a percentage: PREZZO 100 with
                        // SCONTO 15 gives 100 - 100*15/100 = 85.
                        HashMap<String, String> valoriListino =_listinoTestata.trovaValoriListino(dh, idCliente, arrayMateriali.get(i).getAsInteger("idMateriale"), idListino, idDeposito, false, costoOrario, Sessione.getidContatto());
                        double costo = Double.parseDouble(valoriListino.get("COSTO"));
                        double costoBase = Double.parseDouble(valoriListino.get("COSTOFINITO"));
                        if (costoBase != 0)
                            costo = costoBase;
                        double prezzoLocale = Double.parseDouble(valoriListino.get("PREZZO"));
                        double sconti = Double.parseDouble(valoriListino.get("SCONTO"));
                        double prezzoScontato = prezzoLocale;
                        if (sconti != 0) {
                            prezzoScontato = prezzoLocale - prezzoLocale * sconti / 100;
                        }

                        // A price taken from the order detail wins; the discounted list price is
                        // used only when that price is 0.
                        if (prezzoUnitario == 0)
                            prezzoUnitario = prezzoScontato;

                        cvRapportinoDettaglio.put("prezzoVendita", prezzoUnitario);
                        cvRapportinoDettaglio.put("prezzoAcquisto", costo);

                        cvRapportinoDettaglio.put("idProdotto", arrayMateriali.get(i).getAsInteger("idMateriale"));
                        cvRapportinoDettaglio.put("prezzoListino", prezzoLocale);
                        cvRapportinoDettaglio.put("sconti", sconti);
                        cvRapportinoDettaglio.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                        cvRapportinoDettaglio.put("idOperatore", Sessione.getidContatto());
                        // The local row id returned by insert is what the body fragment uses to
                        // attach the serial numbers of this line.
                        int idRapportinoDettaglioLocale = (int)dh.insert(new RapportiniDettaglio(), cvRapportinoDettaglio);
                        if(fragmentCorpo != null)
                            fragmentCorpo.inserisciMatricole(idRapportinoDettaglioLocale);

                        // depositiRiga holds "idDeposito_qta" pairs separated by ';', for example
                        // "3_2.0;7_1.5;". That gives two rows: deposit 3 with 2.0 and deposit 7
                        // with 1.5. String.split drops the trailing empty piece, so the final ';'
                        // adds no row.
                        if(arrayMateriali.get(i).getAsString("depositiRiga") != null) {
                            String depositiRiga = arrayMateriali.get(i).getAsString("depositiRiga");
                            String[] idDepositiQta = depositiRiga.split(";");
                            for(String idDepositoQta : idDepositiQta){
                                ContentValues cvAssRigaRapp = new ContentValues();
                                int newId = dh.getProssimoId(new AssRigaRappDeposito());
                                cvAssRigaRapp.put("idAssRigaRappDeposito", newId);
                                cvAssRigaRapp.put("idDeposito", idDepositoQta.split("_")[0]);
                                cvAssRigaRapp.put("idRapportinoDettaglio", idRapportinoDettaglio);
                                cvAssRigaRapp.put("qta", idDepositoQta.split("_")[1]);

                                cvAssRigaRapp.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                                cvAssRigaRapp.put("DataModifica", "null");
                                cvAssRigaRapp.put("idOperatore", Sessione.getidContatto());
                                cvAssRigaRapp.put("daSincronizzare", 1);

                                dh.insert(new AssRigaRappDeposito(), cvAssRigaRapp);
                            }
                        }
                    }
                    // Every row is added to the server list, including rows skipped above, in the
                    // form "idMateriale;qtaPrelievo" joined by '|'. For example, "12;2.0|15;0.0",
                    // where a missing qtaPrelievo becomes 0.0.
                    if(aggiornaListaMateriale){
                        if(materiali == null){
                            materiali = new StringBuilder();
                        }
                        if(materiali.length() > 0)
                            materiali.append("|");
                        materiali.append(arrayMateriali.get(i).getAsInteger("idMateriale") + ";" + (arrayMateriali.get(i).get("qtaPrelievo") != null? arrayMateriali.get(i).getAsDouble("qtaPrelievo") : 0.0d));
                    }
                }

                // When the list is sent, the screen stays open; AggiornaListaMateriale closes it
                // in onPostExecute after the server reply has been stored.
                if(aggiornaListaMateriale && materiali != null){

                    new AggiornaListaMateriale(this).execute(materiali.toString());
                    esci = false;
                }
                else{
                    esci = true;
                }
            }

            // The handler is closed before finish so the local writes are done before the activity
            // goes away.
            dh.close();

            if(esci)
                finish();
        }
        else if(nascondiTestata()){
            // Without a header, a set order and customer with nothing checked gives the "no
            // material" message; every other failed case gives the fill-in warning.
            if (idOrdine != 0 && idCliente != 0 && !materialiSelezionati()) {
                Toast.makeText(PrelievoMateriale.this, R.string.nessun_materiale_inserito, Toast.LENGTH_LONG).show();
            } else if ((idOrdine != 0 && idCliente != 0) || !materialiSelezionati()) {
                Toast.makeText(PrelievoMateriale.this, R.string.avviso_compilazione_campi, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PrelievoMateriale.this, R.string.avviso_compilazione_campi, Toast.LENGTH_SHORT).show();
            }

        }
        else{
            // With the header visible, the pager moves to the page that needs input. If the header
            // is complete on page 0 but nothing is checked, it goes to the body. If materials are
            // checked on page 1 but the header is incomplete, it goes back to the header.
            if(idOrdine != 0 && idCliente != 0 && idOrdineDettaglio != 0 && !materialiSelezionati() && mViewPager.getCurrentItem() == 0){
                Toast.makeText(PrelievoMateriale.this, R.string.nessun_materiale_inserito, Toast.LENGTH_LONG).show();
                mViewPager.setCurrentItem(1);
            }
            else if((idOrdine == 0 || idCliente == 0 || idOrdineDettaglio == 0) && materialiSelezionati() && mViewPager.getCurrentItem() == 1){
                Toast.makeText(PrelievoMateriale.this, R.string.avviso_compilazione_campi, Toast.LENGTH_SHORT).show();
                mViewPager.setCurrentItem(0);
            }
            else{
                Toast.makeText(PrelievoMateriale.this, R.string.avviso_compilazione_campi, Toast.LENGTH_SHORT).show();
            }
        }
        dh.close();
    }

    /**
     * Sends the picked material list of the activity to the SOAP service on a background thread.
     * It then inserts or updates the tables that come back and closes the screen on success. Only
     * a weak reference to the activity is kept.
     */
    private static class AggiornaListaMateriale extends AsyncTask<String, Integer, String> {
        ProgressDialog pd = null;
        private final WeakReference<PrelievoMateriale> reference;

        /* only retain a weak reference to the activity */
        AggiornaListaMateriale(PrelievoMateriale context) {
            reference  = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The dialog cannot be dismissed by the user, which keeps the screen blocked until
            // onPostExecute cancels it.
            pd = new ProgressDialog(reference.get());
            pd.setMax(100);
            pd.setMessage(reference.get().getResources().getString(R.string.aggiornamento_magazzino));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String retVal = "";
            DatabaseHandler dh = null;
            HttpTransportSE androidHttpTransport;

            //metodo del WS
            final String METHOD_SIMPLE_NAME = "inserisciListaMaterialeAttivita";
            final String METHOD_QUALIFIED_NAME = "app.outlink.gol/" + METHOD_SIMPLE_NAME;

            try {
                //preparo il SOAP
                SharedPreferences prefs = reference.get().getSharedPreferences("GOL", Context.MODE_PRIVATE);
                // The service base address is whatever Utility.testaConnessione returns for the
                // two stored URLs; new URL throws on an unusable value, and the catch below turns
                // that into "ERR".
                String ws = Utility.testaConnessione(prefs.getString("URL", ""), prefs.getString("URL2", ""));
                URL wsUrl = new URL(ws);
                URLConnection urlConnection = wsUrl.openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(5000);

                String dataUltimaSinc =Utility.dataOraToNumber(Utility.dataToString(Calendar.getInstance())).toString();

                // The request carries the activity, the material string built in salva, the stored
                // credentials, the company and the last sync timestamp. Namespace and SOAPAction
                // both use "app.outlink.gol".
                SoapObject soapMessage = new SoapObject("app.outlink.gol", METHOD_SIMPLE_NAME);

                //aggiungo i parametri del WS
                soapMessage.addProperty("idAttivita", reference.get().idAttivita);
                soapMessage.addProperty("righeListaMateriale", strings[0]);
                soapMessage.addProperty("nomeUtente", prefs.getString("mail" ,""));
                soapMessage.addProperty("password", prefs.getString("password",""));
                soapMessage.addProperty("idDitta", "" + Sessione.getIdDitta());
                // "19000101000000" is used when no last sync time has been stored.
                soapMessage.addProperty("dataUltimaSinc", prefs.getString("dataUltimaSinc" ,"19000101000000"));

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // ksoap2's dotNet flag makes the envelope serialize in the form an .asmx service
                // expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(soapMessage);

                // The endpoint is the base address plus "/Sincronizzatore.asmx", with a 70-second
                // timeout.
                androidHttpTransport = new HttpTransportSE(wsUrl + "/Sincronizzatore.asmx",70000);

                List headerList = new ArrayList<HeaderProperty>();
                // "Connection: close" stops the transport from reusing a kept-alive connection
                // between calls.
                headerList.add(new HeaderProperty("Connection", "close"));


                androidHttpTransport.call(METHOD_QUALIFIED_NAME, envelope, headerList);
                Object resultObject = envelope.bodyIn;
                if (resultObject instanceof SoapFault) {
                    SoapFault bodyError = (SoapFault) resultObject;
                    // A SOAP fault prints its text and ends as "ERR".
                    System.out.println(bodyError.faultstring);
                    return "ERR";
                }
                // .asmx services return the value in a property named after the method plus
                // "Result".
                String remoteResult = (((SoapObject) resultObject).getProperty(METHOD_SIMPLE_NAME+"Result")).toString();

                //decomprimiamo il json
                String nomeFile = Utility.decomprimi(remoteResult);

                //salvo nel file risultato il contenuto
                String risultato = "";
                FileReader fr = new FileReader(nomeFile);
                try {
                    int dimensioneBuffer = 1024;
                    char[] buffer = new char[dimensioneBuffer];
                    int nr_caratteri_letti = fr.read(buffer);

                    // Si replica il comportamento di una read(), ma leggendo
                    // un array di caratteri anziché un carattere per volta
                    for (int i = 0; i < nr_caratteri_letti; i++)
                        risultato += buffer[i];
                } catch (Exception e) {
                } finally {
                    fr.close();
                }

                // The database is opened only after the download has worked and is closed in the
                // finally block, whatever the outcome.
                dh = new DatabaseHandler(reference.get());
                //costruiamo un jsonObject dal risultato
                JSONObject jsonObject = Utility.costruisciJsonObject(nomeFile);

                // Each table's rows are applied only if the JSON has a key equal to that table's
                // name. Tables are applied in this order: Attivita, supply links,
                // bill-of-materials links, warehouse stock, and activity material evadibilità.
                Attivita attivita = new Attivita();
                if (jsonObject.has(attivita.getNomeTabella())) {

                    JSONArray oggetti = jsonObject.getJSONArray(attivita.getNomeTabella());
                    inserisciDati(oggetti, dh, attivita);
                }

                AssApprovigionamentoOrdiniPrevDett assApprovigionamentoOrdiniPrevDett = new AssApprovigionamentoOrdiniPrevDett();
                if (jsonObject.has(assApprovigionamentoOrdiniPrevDett.getNomeTabella())) {
                    JSONArray oggetti = jsonObject.getJSONArray(assApprovigionamentoOrdiniPrevDett.getNomeTabella());
                    inserisciDati(oggetti, dh, assApprovigionamentoOrdiniPrevDett);
                }

                AssDistintaBaseOrdiniPrevDett assDistintaBaseOrdiniPrevDett = new AssDistintaBaseOrdiniPrevDett();
                if (jsonObject.has(assDistintaBaseOrdiniPrevDett.getNomeTabella())) {
                    JSONArray oggetti = jsonObject.getJSONArray(assDistintaBaseOrdiniPrevDett.getNomeTabella());
                    inserisciDati(oggetti, dh, assDistintaBaseOrdiniPrevDett);
                }


                MagazzinoArticoli magazzinoArticoli = new MagazzinoArticoli();
                if (jsonObject.has(magazzinoArticoli.getNomeTabella())) {
                    JSONArray oggetti = jsonObject.getJSONArray(magazzinoArticoli.getNomeTabella());
                    inserisciDati(oggetti, dh, magazzinoArticoli);
                }

                AttivitaMaterialeEvadibilita attivitaMaterialeEvadibilita = new AttivitaMaterialeEvadibilita();
                if (jsonObject.has(attivitaMaterialeEvadibilita.getNomeTabella())) {
                    JSONArray oggetti = jsonObject.getJSONArray(attivitaMaterialeEvadibilita.getNomeTabella());
                    inserisciDati(oggetti, dh, attivitaMaterialeEvadibilita);
                }

            } catch (Exception exception) {
                // Any failure, from the network, parsing or the database, becomes "ERR"; a run
                // with no failure returns the empty string.
                exception.printStackTrace();
                retVal = "ERR";
            }
            finally {
                if (dh != null)
                    dh.close();
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The blocking dialog is removed first. An empty result then reaches the else branch
            // and closes the activity.
            pd.cancel();
            // Only "ERR" and "Connessione non disponibile" keep the screen open. Every other
            // result closes the activity.
            if(s.equals("ERR"))
                Toast.makeText(reference.get(), reference.get().getResources().getString(R.string.errore), Toast.LENGTH_LONG).show();
            else if(s.equals("Connessione non disponibile"))
                Toast.makeText(reference.get(), reference.get().getResources().getString(R.string.errore), Toast.LENGTH_LONG).show();
            else{

                reference.get().finish();

            }
        }

        /*
           Inserisce o aggiorna  i campi presenti nel jsonArray attraverso il costruisciUpdateParametri e il costruisciInsertParametri di ogni oggetto
    */
        private void inserisciDati(JSONArray oggetti, DatabaseHandler dh, AbstractTable abstractTable) throws JSONException {

            // Works as an upsert: for each JSON object it binds and runs the update, and runs the
            // insert only when no row was changed. Both statements are compiled once, on the first
            // object, and reused for every later one. An empty array compiles and runs nothing.
            int maxLenght = oggetti.length();
            SQLiteStatement insertStatement = null;
            SQLiteStatement updateStatement = null;

            for (int i = 0; i < maxLenght; i++) {
                if (insertStatement == null)
                    insertStatement = dh.getReadableDatabase().compileStatement(abstractTable.costruisciInsertStatement());

                if (updateStatement == null)
                    updateStatement = dh.getReadableDatabase().compileStatement(abstractTable.costruisciUpdateStatement(oggetti.getJSONObject(i)));

                insertStatement.clearBindings();

                updateStatement.clearBindings();
                abstractTable.costruisciUpdateParametri(updateStatement, oggetti.getJSONObject(i), reference.get());
                // executeUpdateDelete returns the number of changed rows, so 0 means the record is
                // not yet present locally and must be inserted.
                if (updateStatement.executeUpdateDelete() == 0) {
                    abstractTable.costruisciInsertParametri(insertStatement, oggetti.getJSONObject(i), reference.get());
                    insertStatement.executeInsert();
                }
            }

            if (insertStatement != null)
                insertStatement.close();

            if (updateStatement != null)
                updateStatement.close();

        }
    }

    /**
     * Only acts when a view has focus, because the window token comes from that view.
     */
    public void hideSoftKeyboard(){
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Without camera permission it only asks for it; the scanner is not opened in this call, so
     * the button must be pressed again once permission is granted.
     */
    public void caricaMaterialeSpedizione(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            //chiedo il permesso
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            //chiamo l'intent per l'activity della libreria della fotocamera per catturare i dati da qr_code
            Intent intent = Utility.getIntentBarcodeActivity(this);
            startActivityForResult(intent,  REQUEST_CODE_RICERCA_SPEDIZIONE);
        }
    }

    /**
     * Same permission handling as the shipment scan, but the result is handled by the
     * activity-ticket branch of onActivityResult.
     */
    public void caricaAttivita(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            //chiedo il permesso
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            //chiamo l'intent per l'activity della libreria della fotocamera per catturare i dati da qr_code
            Intent intent = Utility.getIntentBarcodeActivity(this);
            startActivityForResult(intent,  REQUEST_CODE_RICERCA_ATTIVITA);
        }
    }

    /**
     * Downloads the material list of a scanned shipment and loads it into the shared material
     * array. The network call runs on a single-thread executor, and the result goes back to the
     * main thread through a Handler. This class holds a strong reference to the activity.
     */
    private static class CaricaMaterialeSpedizione {
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ProgressDialog pd = null;
        // La variabile contesto e' il contesto di chi avvia il caricamento
        private PrelievoMateriale ctx;

        public CaricaMaterialeSpedizione(PrelievoMateriale context) {
            this.ctx = context;
        }

        /**
         * Must be called on the main thread, since it shows the dialog directly. All paths of the
         * worker post exactly one postExecute call, which cancels the dialog.
         */
        public void execute(String idSpedizioniTestata) {
            pd = new ProgressDialog(ctx);
            pd.setMax(100);
            pd.setMessage(ctx.getResources().getString(R.string.download_dati_dal_server));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.show();

            exec.execute(() -> {
                try {
                    SharedPreferences prefs = ctx.getSharedPreferences("GOL", Context.MODE_PRIVATE);
                    String ws = Utility.testaConnessione(prefs.getString("URL", ""), prefs.getString("URL2", ""));
                    // An empty service address ends the task with an "ERR|" message carrying the
                    // connection-error text.
                    if(ws.equals("")) {
                        handler.post(() -> postExecute("ERR|" + ctx.getString(R.string.errore_connessione_server)));
                        return;
                    }

                    final String METHOD_SIMPLE_NAME = "getMaterialeSpedizione";
                    final String METHOD_QUALIFIED_NAME = "app.outlink.gol/" + METHOD_SIMPLE_NAME;

                    SoapObject soapMessage = new SoapObject("app.outlink.gol", METHOD_SIMPLE_NAME);

                    //aggiungo i parametri del WS
                    soapMessage.addProperty("nomeUtente", prefs.getString("mail", ""));
                    soapMessage.addProperty("password", prefs.getString("password", ""));
                    // The scanned code is sent as codiceRichiesta together with the credentials
                    // and the session language.
                    soapMessage.addProperty("codiceRichiesta", idSpedizioniTestata);
                    soapMessage.addProperty("lingua", Sessione.getLingua());

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(soapMessage);

                    HttpTransportSE androidHttpTransport = new HttpTransportSE(ws + "/Sincronizzatore.asmx",70000);

                    List<HeaderProperty> headerList = new ArrayList<>();
                    headerList.add(new HeaderProperty("Connection", "close"));


                    androidHttpTransport.call(METHOD_QUALIFIED_NAME, envelope, headerList);

                    Object resultObject = envelope.bodyIn;
                    if (resultObject instanceof SoapObject) {
                        SoapObject risposta = (SoapObject) resultObject;
                        // A reply without the Result property is reported as "ERR|no_data", which
                        // postExecute shows as "no preparation found".
                        if (risposta.hasProperty(METHOD_SIMPLE_NAME + "Result") == false) {
                            handler.post(() -> postExecute("ERR|no_data"));
                            return;
                        }
                        String risultato = risposta.getProperty(METHOD_SIMPLE_NAME + "Result").toString();
                        handler.post(() -> postExecute(risultato));
                    }
                    else {
                        handler.post(() -> postExecute("ERR|" + ctx.getString(R.string.errore_app)));
                    }
                } catch (Exception exception) {
                    handler.post(() -> {
                        postExecute("ERR|" + ctx.getString(R.string.errore_app));
                    });
                }
            });
            // shutdown lets the task already submitted finish but rejects new ones; each execute
            // uses a new instance, so the executor is never reused.
            exec.shutdown();
        }

        /**
         * A result that starts with "ERR" carries its message after the first '|'; any other
         * result is parsed as the shipment JSON. For example, "ERR|no_data" shows a toast, while
         * "ERR|timeout" shows an error dialog with "timeout".
         */
        private void postExecute(String result) {
            pd.cancel();
            if (result.startsWith("ERR")) {
                if (result.split("\\|")[1].equals("no_data"))
                    Toast.makeText(ctx, ctx.getString(R.string.nessuna_preparazione_trovata), Toast.LENGTH_LONG).show();
                else {
                    Utility.mostraDialog(ctx.getString(R.string.errore), result.split("\\|")[1], ctx, ctx.getString(R.string.ok), (dialogInterface, i) -> {
                    });
                }
                return;
            } else {
                try {
                    JSONObject spedizioni = new JSONObject(result);
                    // Empty strings for customer, order or deposit mean "none" and become 0; the
                    // order detail is read only if the key exists.
                    int idCliente = spedizioni.getString("idAnagrafica").equals("")? 0 : spedizioni.getInt("idAnagrafica");
                    int idOrdine = spedizioni.getString("idOrdinePreventivo").equals("")? 0 : spedizioni.getInt("idOrdinePreventivo");
                    int idDeposito = spedizioni.getString("idDeposito").equals("")? 0 : spedizioni.getInt("idDeposito");
                    int idOrdineDettaglio = spedizioni.has("idOrdinePreventivoDettaglio") ? spedizioni.getInt("idOrdinePreventivoDettaglio") : 0;
                    // The shipment's deposit always replaces the header deposit, even when the
                    // checks below then reject the shipment.
                    TestataPrelievoMaterialeFragment.idDeposito = idDeposito;
                    // On the visible header page, the shipment sets the header: it fills customer,
                    // order and detail, lets the header fragment load the preparation, and then
                    // shows the body.
                    if (!ctx.nascondiTestata() && ctx.mViewPager.getCurrentItem() == 0) {
                        String denominazione = spedizioni.getString("ragioneSociale");
                        TestataPrelievoMaterialeFragment.idCliente = idCliente;
                        TestataPrelievoMaterialeFragment.idOrdine = idOrdine;
                        TestataPrelievoMaterialeFragment.idOrdineDettaglio = idOrdineDettaglio;
                        // try-with-resources closes the handler on every exit, including the early
                        // returns below.
                        try (DatabaseHandler dh = new DatabaseHandler(ctx)) {
                            ctx.fragmentTestata.reperisciPreparazione(denominazione, dh);
                            ctx.mViewPager.setCurrentItem(1);
                        }
                    }
                    else {
                        //se arriva anche la testata allora controlliamo la validità dei dati caricati
                        try (DatabaseHandler dh = new DatabaseHandler(ctx)) {
                            // Otherwise the shipment must match the header already chosen. In
                            // maintenance mode an empty customer becomes the company's own and an
                            // empty order takes the shipment's. A customer or order that still
                            // differs rejects the shipment before the list is touched.
                            if (TestataPrelievoMaterialeFragment.idCliente == 0 && Utility.isManutenzione(dh))
                                TestataPrelievoMaterialeFragment.idCliente = Utility.getIdAnagraficaDitta(dh);

                            if (TestataPrelievoMaterialeFragment.idCliente != idCliente) {
                                Toast.makeText(ctx, ctx.getString(R.string.errore_preparazione_cliente), Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (TestataPrelievoMaterialeFragment.idOrdine == 0 && Utility.isManutenzione(dh))
                                TestataPrelievoMaterialeFragment.idOrdine = idOrdine;

                            if (TestataPrelievoMaterialeFragment.idOrdine != idOrdine) {
                                Toast.makeText(ctx, ctx.getString(R.string.errore_preparazione_ordine), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }

                    // The shared list is cleared and refilled in place, so the body fragment,
                    // which holds the same static list, sees the new rows after updateAdapter.
                    ArrayList<ContentValues> arrayMateriali = PrelievoMateriale.getArrayMateriali();
                    arrayMateriali.clear();
                    JSONArray materiali = spedizioni.getJSONArray("listaMateriali");
                    for (int i = 0; i < materiali.length(); i++) {
                        String idProdotto = materiali.getJSONObject(i).getString("idProdotto");
                        String codiceProdotto = materiali.getJSONObject(i).getString("CodiceProdotto");
                        String nomeProdotto = materiali.getJSONObject(i).getString("nome");
                        String quantita= materiali.getJSONObject(i).getString("qta");
                        String qtaPreparata = materiali.getJSONObject(i).getString("qtaPreparataDaMagazziniere");
                        // Quantities may use a decimal comma; "2,5" is parsed as 2.5.
                        double quantitaDouble = Double.parseDouble(quantita.replace(',', '.'));

                        ContentValues valore = new ContentValues();
                        valore.put("idMateriale", idProdotto);
                        valore.put("nomeMateriale", codiceProdotto + " - " + nomeProdotto);
                        valore.put("arrivoDaAttivita", 0);
                        // Rows are marked as checked and not from an activity, so salva writes a
                        // detail row for each of them.
                        valore.put("checkPrelievo", 1);

                        // A prepared quantity, when given, replaces the ordered one, and a
                        // prepared quantity of 0 drops the row. For example, qta "4" with
                        // qtaPreparataDaMagazziniere "3" and deposit 7 gives 3.0 and depositiRiga
                        // "7_3.0;".
                        if (!qtaPreparata.equals("")) {
                            double qtaPreparataDouble = Double.parseDouble(qtaPreparata.replace(',', '.'));
                            if (qtaPreparataDouble == 0)
                                continue;

                            valore.put("qtaPrelievo", qtaPreparataDouble);
                            valore.put("quantita", qtaPreparataDouble);
                            valore.put("depositiRiga", idDeposito + "_" + qtaPreparataDouble + ";");
                        } else {
                            valore.put("qtaPrelievo", quantitaDouble);
                            valore.put("quantita", quantitaDouble);
                            valore.put("depositiRiga", idDeposito + "_" + quantitaDouble + ";");
                        }
                        arrayMateriali.add(arrayMateriali.size(), valore);
                    }
                    //aggiorno l'adapter per notificare al fragment!!
                    ctx.fragmentCorpo.updateAdapter();
                } catch (Exception exception) {
                    // A failure while parsing shows the generic error dialog. Because the list was
                    // cleared first, it then holds only the rows added before the failure.
                    Utility.mostraDialog(ctx.getString(R.string.errore), ctx.getString(R.string.errore_app), ctx, ctx.getString(R.string.ok), (dialogInterface, i) -> {});
                }
            }
        }
    }
}
