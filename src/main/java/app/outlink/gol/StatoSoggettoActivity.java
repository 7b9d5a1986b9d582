/*
 * Shows the status of one soggetto as a tabbed pager whose pages depend on what the local database
 * holds for it. onCreate reads idSoggetto from the launching intent and runs one query per
 * optional section (maintenance parameters, suppliers, open activities, spare parts, purchase
 * orders) to set the show flags and idProdotto. It then sets up the quick-insert and edit buttons
 * from the user's profile and Utility.isManutenzione. Only after that is the SectionsPagerAdapter
 * attached, since its page count, fragments and titles are all derived from those fields.
 * inserimentoRapido opens a supplier report or a quick activity insert for a result, and
 * onActivityResult follows up only on RESULT_OK.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.outlink.gol.fragments.AttivitaSoggettoFragment;
import app.outlink.gol.fragments.DatiSoggettoFragment;
import app.outlink.gol.fragments.FornitoriSoggettoFragment;
import app.outlink.gol.fragments.ListaRicambiFragment;
import app.outlink.gol.fragments.OrdiniAcquistoFragment;
import app.outlink.gol.fragments.ParametriManutenzioneFragment;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StatoSoggettoActivity extends GOLActivity {
    /**
     * Request codes of the two quick-insert screens that inserimentoRapido opens.
     */
    private static final int REQUEST_CODE_INS_RAPIDO_ATTIVITA = 1;
    private static final int REQUEST_CODE_RAPP_FORNITORE = 2;
    /**
     * Read from the "idSoggetto" intent extra and stays 0 when the extra is missing; it is
     * concatenated into every query below and passed to every page.
     */
    private int idSoggetto = 0;
    /**
     * Product of the soggetto's ScadenziarioSoggetti row, left at 0 when there is no row or the
     * column is null; it filters the spare-parts check and goes into every page's arguments.
     */
    private int idProdotto = 0;
    /**
     * Each show flag is set once in onCreate and adds one page after the data page; the adapter
     * reads them on every call, so they must be final before it is attached.
     */
    private boolean showParametri = false;
    private boolean showFornitori = false;
    private boolean showAttivita = false;
    private boolean showRicambi = false;
    private boolean showOrdini = false;
    /**
     * These two flags pick what the quick-insert button does: with both a choice dialog opens,
     * with one alone its own screen opens, and with neither the button is hidden.
     */
    private boolean abilitatoCreazioneAttivitaApp = false;
    private boolean isManutenzione = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stato_soggetto);
        this.idSoggetto = getIntent().getIntExtra("idSoggetto", 0);
        // The handler is closed by try-with-resources once every check has run; the view code
        // afterwards only reads the computed fields.
        try (DatabaseHandler db = new DatabaseHandler(this)) {

            // Looks for a vehicle or piece of equipment owned by the soggetto, tagged 'V' or 'A';
            // a null result is taken as neither, and parameters then come from the additional
            // fields instead.
            ContentValues rec = db.getRecord("select idVeicolo as id, 'V' as tipo from Veicoli where idSoggetto = " + this.idSoggetto + " union all select idAttrezzatura as id, 'A' as tipo from Attrezzature where idSoggetto = " + this.idSoggetto);
            if (rec == null) {
                // Selects the additional fields defined for ScadenziarioSoggetti in the current
                // ditta, leaving out those flagged richiediInIntervento; with the new management
                // each field is identified by CA.id, otherwise by the name of a column of
                // ScadenziarioSoggetti.
                List<ContentValues> vals = db.eseguiQuery("SELECT " + ((Sessione.getNuovaGestioneCampiAggiuntivi() == 1) ? "CA.id" : "CA.campoTabella")
                        + " FROM CampiAggiuntivi as CA "
                        + "INNER JOIN Parametri as P ON P.idParametro = CA.idParametro "
                        + "INNER JOIN UnitaMisura ON P.idUDM = UnitaMisura.idUDM "
                        + "WHERE CA.idDitta = " + Sessione.getIdDitta() + " "
                        + "AND nomeTabella = 'ScadenziarioSoggetti' AND COALESCE(richiediInIntervento, 0) = 0");
                // Stops at the first field holding a non-empty value, which is enough to show the
                // parameters page; if none does, showParametri stays false.
                for (ContentValues v : vals) {
                    if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                        int val = v.getAsInteger("id");
                        // New management keeps the values in AssCampiAggiuntivi, keyed by soggetto
                        // id and additional field id.
                        ContentValues vv = db.getRecord("select valore from AssCampiAggiuntivi where id = " + this.idSoggetto + " and idCampoAggiuntivo = " + val + " and nomeTabella = 'ScadenziarioSoggetti'");
                        // The comparison with !true holds only when the value is not the empty
                        // string, so a null or empty value does not count.
                        if (vv != null && vv.getAsString("valore") != null && vv.getAsString("valore").equals("") == !true) {
                            this.showParametri = true;
                            break;
                        }
                        // Skips the old-management lookup below, which applies only when the new
                        // management is off.
                        continue;
                    }
                    // Old management: campoTabella names a column, which is read from the
                    // soggetto's ScadenziarioSoggetti row and then fetched from the result under
                    // that same name.
                    String val = v.getAsString("campoTabella");
                    ContentValues vv = db.getRecord("select " + val + " from ScadenziarioSoggetti where idSoggetto = " + this.idSoggetto);
                    if (vv != null && vv.getAsString(val) != null && vv.getAsString(val).equals("") == !true) {
                        this.showParametri = true;
                        break;
                    }
                }
            } else {
                // For a vehicle or equipment, parameters are shown when at least one
                // AssParametroAttrezzEVeicoli row matches its id and type letter; the exists-case
                // always yields a single row holding 1 or 0.
                ContentValues vv = db.getRecord("select case when exists (select * from AssParametroAttrezzEVeicoli where id = " + rec.getAsInteger("id") + " and tipo = '" + rec.getAsString("tipo") + "') then 1 else 0 end as test");
                this.showParametri = (vv != null && vv.getAsInteger("test") == 1);
            }

            // The suppliers page appears when any AssSoggettiFornitori row links a supplier to
            // this soggetto.
            ContentValues vv = db.getRecord("select case when exists (select * from AssSoggettiFornitori where idSoggetto = " + this.idSoggetto + ") then 1 else 0 end as test");
            this.showFornitori = (vv != null && vv.getAsInteger("test") == 1);

            // Counts only open top-level activities of the current ditta: no master, not
            // production, not rejected, not concluded, and either assigned to this soggetto or
            // having at least one child activity that is.
            vv = db.getRecord("select case when exists (select * from Attivita where Attivita.idDitta = " + Sessione.getIdDitta() + " and (Attivita.idAttivitaMaster is null or Attivita.idAttivitaMaster = 0) and (Attivita.produzione is null or Attivita.produzione = 0) and (Attivita.rifiutata <> 1 or Attivita.rifiutata is null) and (Attivita.Conclusa is null or Attivita.Conclusa = 0) and (Attivita.idSoggetto = " + this.idSoggetto + " or (select count(*) from Attivita as attFiglio where idSoggetto = " + this.idSoggetto + " and attFiglio.idAttivitaMaster = Attivita.idAttivita) > 0)) then 1 else 0 end as test");
            this.showAttivita = (vv != null && vv.getAsInteger("test") == 1);

            // idProdotto must be known before the spare-parts query, which filters on it.
            ContentValues recTest = db.getRecord("SELECT idProdotto from ScadenziarioSoggetti where idSoggetto = " + this.idSoggetto);
            if (recTest != null && recTest.getAsInteger("idProdotto") != null) {
                this.idProdotto = recTest.getAsInteger("idProdotto");
            }
            // Spare parts are shown when a non-hidden row exists for this soggetto and product;
            // when no product was found the filter uses 0.
            ContentValues recRicambi = new ContentValues();
            recRicambi = db.getRecord("SELECT * FROM AssScadenzarioSoggettiRicambi WHERE idSoggetto = " + this.idSoggetto + " AND idProdotto = " + this.idProdotto + " AND nascosto <> 1");
            this.showRicambi = (recRicambi != null);

            ContentValues recOrdine = new ContentValues();
            // Purchase orders are reached through AssSoggettoAcquisto, which links the soggetto to
            // order detail rows and those to their orders; only whether a row comes back matters
            // here.
            recOrdine = db.getRecord("SELECT idOrdiniFornitore, numero, anno, COALESCE(dataArrivo, dataPresArrivo) as dataConsegna, Anagrafica.RagioneSociale "
                    + " FROM OrdiniFornitore"
                    + " LEFT JOIN Anagrafica ON Anagrafica.idAnagrafica = OrdiniFornitore.idAnagrafica "
                    + " WHERE idOrdiniFornitore IN (SELECT idOrdiniFornitore FROM OrdiniFornitoriDettagli "
                    + " WHERE idOrdiniFornitoriDettagli IN ( SELECT idOrdiniFornitoriDettagli FROM AssSoggettoAcquisto WHERE idSoggetto = " + this.idSoggetto + "))");
            this.showOrdini = (recOrdine != null);

            // Reads the create-activity permission from the profile of the logged-in contact; when
            // the profile row or the column value is missing the flag keeps its false default.
            ContentValues valuesTipoUtenza = db.getRecord("select AbilitatoCreazioneAttivitaApp from ProfiloUtenze inner join Contatti ON Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = " + Sessione.getidContatto());
            if(valuesTipoUtenza != null && valuesTipoUtenza.get("AbilitatoCreazioneAttivitaApp") != null){
                this.abilitatoCreazioneAttivitaApp = valuesTipoUtenza.getAsBoolean("AbilitatoCreazioneAttivitaApp");
            }

            // Decides whether the supplier-report path is offered by the quick-insert button.
            isManutenzione= Utility.isManutenzione(db);

            // Hidden when neither action is allowed; when only the maintenance path applies the
            // label becomes new supplier report, when only activity creation applies it becomes
            // new activity, and with both the layout's own label stays.
            if (!abilitatoCreazioneAttivitaApp && !isManutenzione) {
                findViewById(R.id.linearInsRapidoAtt).setVisibility(View.GONE);
            } else if (!abilitatoCreazioneAttivitaApp){
                TextView testo = findViewById(R.id.txtNuovo);
                testo.setText(getString(R.string.nuovo) + " " + getString(R.string.rapportino_fornitore).toLowerCase());
            }else if (!isManutenzione) {
                    TextView testo = findViewById(R.id.txtNuovo);
                    testo.setText(getString(R.string.nuova_attivita));
            }
        }
        // The edit button follows the session user type's permission, independently of the
        // database checks above.
        if (!Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp()) {
            findViewById(R.id.linearModificaSoggetto).setVisibility(View.GONE);
        }

        // The adapter is created only now, after every show flag and idProdotto are final, because
        // getCount, getItem and getPageTitle read them directly.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());


        ViewPager mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The pager opens on the data page.
        mViewPager.setCurrentItem(0);


    }

    /**
     * Only RESULT_OK replies are handled: a successful quick activity insert continues into
     * AttivitaActivity, while a saved supplier report only shows a confirmation toast.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_INS_RAPIDO_ATTIVITA) {
                startActivity(new Intent(this, AttivitaActivity.class));
            } else if (requestCode == REQUEST_CODE_RAPP_FORNITORE) {
                Toast.makeText(this, getString(R.string.operazione_terminata_correttamente), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Acts on the two permission flags from onCreate; when neither is set it does nothing, which
     * matches the button being hidden in that case.
     */
    public void inserimentoRapido(View v) {
        if (this.abilitatoCreazioneAttivitaApp && isManutenzione) {
            // The order of these options must match the switch below: index 0 opens the supplier
            // report and index 1 the quick activity insert.
            ArrayList<String> opzioni = new ArrayList<>();
            opzioni.add(getString(R.string.rapportino_fornitore));
            opzioni.add(getString(R.string.attivita));
            String[] items = new String[opzioni.size()];
            opzioni.toArray(items);
            Utility.mostraSelezioneDialog(getString(R.string.nuovo), items, this, (dialog, which) -> {
                switch (which) {
                    case 0: {
                        Intent intent = new Intent(this, NuovoRapportinoFornitoreActivity.class);
                        intent.putExtra("idSoggetto", this.idSoggetto);
                        // Starting for a result lets onActivityResult tell the two screens apart
                        // by request code.
                        StatoSoggettoActivity.this.startActivityForResult(intent, REQUEST_CODE_RAPP_FORNITORE);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent(this, InserimentoRapidoAttivitaPopUp.class);
                        intent.putExtra("idSoggetto", this.idSoggetto);
                        StatoSoggettoActivity.this.startActivityForResult(intent, REQUEST_CODE_INS_RAPIDO_ATTIVITA);
                        break;
                    }
                }
            });
        } else if (this.abilitatoCreazioneAttivitaApp) {
            Intent intent = new Intent(this, InserimentoRapidoAttivitaPopUp.class);
            intent.putExtra("idSoggetto", this.idSoggetto);
            startActivityForResult(intent, REQUEST_CODE_INS_RAPIDO_ATTIVITA);
        } else if (isManutenzione) {
            Intent intent = new Intent(this, NuovoRapportinoFornitoreActivity.class);
            intent.putExtra("idSoggetto", this.idSoggetto);
            startActivityForResult(intent, REQUEST_CODE_RAPP_FORNITORE);
        }
    }

    /**
     * Opens the edit screen for the same soggetto; the view argument is not used.
     */
    public void modificaSoggetto(View view) {
        Intent i = new Intent(this, SoggettoModActivity.class);
        i.putExtra("idSoggetto", this.idSoggetto);
        startActivity(i);
    }

    /**
     * Maps pager positions onto the sections enabled by the show flags; getItem and getPageTitle
     * must follow the same mapping so that each tab title matches its page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // The page at each position depends on which optional sections are shown
        public Fragment getItem(int i) {
            Fragment fragment;
            // Every page gets idProdotto, and each branch below adds idSoggetto before setting the
            // arguments.
            Bundle b = new Bundle();
            b.putInt("idProdotto", StatoSoggettoActivity.this.idProdotto);
            // Position 0 is always the data page; later positions take the enabled sections in the
            // order parametri, fornitori, attivita, ricambi, ordini, with ordini as the fallback
            // whenever no earlier section fits.
            switch (i) { case 0:
                    fragment = new DatiSoggettoFragment();
                    b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                    fragment.setArguments(b);
                    break;
                // Position 1 is the first enabled section in that order.
                case 1:
                    if (StatoSoggettoActivity.this.showParametri) {
                        fragment = new ParametriManutenzioneFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showFornitori) {
                        fragment = new FornitoriSoggettoFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showAttivita) {
                        fragment = new AttivitaSoggettoFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showRicambi) {
                        fragment = new ListaRicambiFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    fragment = new OrdiniAcquistoFragment();
                    b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                    fragment.setArguments(b);
                    break;

                // tempNum counts how many of parametri, fornitori and attivita are shown. All
                // three put attivita at position 3; exactly two put ricambi there when it is
                // shown; otherwise ordini. For example, with parametri off and the other four on,
                // tempNum is 2 and ricambi is shown, so position 3 is ricambi.
                case 3:
                    int tempNum = StatoSoggettoActivity.this.showParametri ? 1 : 0;
                    if (StatoSoggettoActivity.this.showFornitori) {
                        tempNum++;
                    }
                    if (StatoSoggettoActivity.this.showAttivita) {
                        tempNum++;
                    }

                    if (StatoSoggettoActivity.this.showParametri && StatoSoggettoActivity.this.showFornitori && StatoSoggettoActivity.this.showAttivita) {
                        fragment = new AttivitaSoggettoFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    if (tempNum == 2 && StatoSoggettoActivity.this.showRicambi == true) {
                        fragment = new ListaRicambiFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    fragment = new OrdiniAcquistoFragment();
                    b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                    fragment.setArguments(b);
                    break;

                // With both parametri and fornitori, fornitori is second. With neither, position 1
                // already took the first of attivita, ricambi and ordini, so position 2 is ricambi
                // only when attivita and ricambi are both shown, else ordini. With exactly one of
                // the two, position 2 is the next of attivita, ricambi, ordini.
                case 2:
                    if (StatoSoggettoActivity.this.showParametri && StatoSoggettoActivity.this.showFornitori) {
                        fragment = new FornitoriSoggettoFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    if (!StatoSoggettoActivity.this.showParametri && !StatoSoggettoActivity.this.showFornitori) {
                        if (StatoSoggettoActivity.this.showAttivita && StatoSoggettoActivity.this.showRicambi) {
                            fragment = new ListaRicambiFragment();
                            b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                            fragment.setArguments(b);
                            break;
                        }
                        fragment = new OrdiniAcquistoFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showAttivita) {
                        fragment = new AttivitaSoggettoFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showRicambi) {
                        fragment = new ListaRicambiFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    fragment = new OrdiniAcquistoFragment();
                    b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                    fragment.setArguments(b);
                    break;

                // Position 4 is ricambi only when all four sections before it are shown; otherwise
                // it is ordini.
                case 4:
                    if (StatoSoggettoActivity.this.showParametri && StatoSoggettoActivity.this.showFornitori && StatoSoggettoActivity.this.showAttivita && StatoSoggettoActivity.this.showRicambi) {
                        fragment = new ListaRicambiFragment();
                        b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                        fragment.setArguments(b);
                        break;
                    }
                    fragment = new OrdiniAcquistoFragment();
                    b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                    fragment.setArguments(b);
                    break;

                // Position 5 exists only with all five sections shown, and is then ordini.
                case 5:
                    fragment = new OrdiniAcquistoFragment();
                    b.putInt("idSoggetto", StatoSoggettoActivity.this.idSoggetto);
                    fragment.setArguments(b);
                    break;

                // Positions outside 0 to 5 get no fragment.
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        /**
         * Counts the data page plus one per shown section: it starts from 6 with parametri or 5
         * without, and each other missing section subtracts one. For example, with parametri and
         * ordini only, 6 minus 3 gives 3 pages.
         */
        public int getCount() {
            int tempNum = !StatoSoggettoActivity.this.showParametri ? 5 : 6;
            if (!StatoSoggettoActivity.this.showFornitori) {
                tempNum--;
            }
            if (!StatoSoggettoActivity.this.showAttivita) {
                tempNum--;
            }
            if (!StatoSoggettoActivity.this.showRicambi) {
                tempNum--;
            }
            if (!StatoSoggettoActivity.this.showOrdini) {
                tempNum--;
            }
            return tempNum;
        }

        /**
         * Returns the title, upper-cased in the default locale, of the page getItem builds at the
         * same position; each case repeats getItem's conditions.
         */
        public CharSequence getPageTitle(int position) {
            String str;
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    str = StatoSoggettoActivity.this.getString(R.string.dati_soggetto).toUpperCase(l);
                    break;
                case 1:
                    if (StatoSoggettoActivity.this.showParametri) {
                        str = StatoSoggettoActivity.this.getString(R.string.parametri_manutenzione).toUpperCase(l);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showFornitori) {
                        str = StatoSoggettoActivity.this.getString(R.string.fornitori).toUpperCase(l);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showAttivita) {
                        str = StatoSoggettoActivity.this.getString(R.string.attivita_aperte).toUpperCase(l);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showRicambi) {
                        str = StatoSoggettoActivity.this.getString(R.string.lista_ricambi).toUpperCase(l);
                        break;
                    }
                    str = StatoSoggettoActivity.this.getString(R.string.ordini_acquisto).toUpperCase(l);
                    break;

                case 3:
                    int tempNum = StatoSoggettoActivity.this.showParametri ? 1 : 0;
                    if (StatoSoggettoActivity.this.showFornitori) {
                        tempNum++;
                    }
                    if (StatoSoggettoActivity.this.showAttivita) {
                        tempNum++;
                    }
                    if (StatoSoggettoActivity.this.showParametri && StatoSoggettoActivity.this.showFornitori && StatoSoggettoActivity.this.showAttivita) {
                        str = StatoSoggettoActivity.this.getString(R.string.attivita_aperte).toUpperCase(l);
                        break;
                    }
                        if (tempNum == 2 && StatoSoggettoActivity.this.showRicambi == true) {
                            str = StatoSoggettoActivity.this.getString(R.string.lista_ricambi).toUpperCase(l);
                            break;
                        }
                    str = StatoSoggettoActivity.this.getString(R.string.ordini_acquisto).toUpperCase(l);
                    break;

                case 2:
                    if (StatoSoggettoActivity.this.showParametri && StatoSoggettoActivity.this.showFornitori) {
                        str = StatoSoggettoActivity.this.getString(R.string.fornitori).toUpperCase(l);
                        break;
                    }
                    if (!StatoSoggettoActivity.this.showParametri && !StatoSoggettoActivity.this.showFornitori) {
                        if (StatoSoggettoActivity.this.showAttivita && StatoSoggettoActivity.this.showRicambi) {
                            str = StatoSoggettoActivity.this.getString(R.string.lista_ricambi).toUpperCase(l);
                            break;
                        }
                        str = StatoSoggettoActivity.this.getString(R.string.ordini_acquisto).toUpperCase(l);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showAttivita) {
                        str = StatoSoggettoActivity.this.getString(R.string.attivita_aperte).toUpperCase(l);
                        break;
                    }
                    if (StatoSoggettoActivity.this.showRicambi) {
                        str = StatoSoggettoActivity.this.getString(R.string.lista_ricambi).toUpperCase(l);
                        break;
                    }
                    str = StatoSoggettoActivity.this.getString(R.string.ordini_acquisto).toUpperCase(l);
                    break;

                case 4:
                    if (StatoSoggettoActivity.this.showParametri && StatoSoggettoActivity.this.showFornitori && StatoSoggettoActivity.this.showAttivita && StatoSoggettoActivity.this.showRicambi) {
                        str = StatoSoggettoActivity.this.getString(R.string.lista_ricambi).toUpperCase(l);
                        break;
                    }
                    str = StatoSoggettoActivity.this.getString(R.string.ordini_acquisto).toUpperCase(l);
                    break;

                case 5:
                    str = StatoSoggettoActivity.this.getString(R.string.ordini_acquisto).toUpperCase(l);
                    break;

                // Null for positions that have no page.
                default:
                    str = null;
                    break;
            }
            return str;
        }
    }
}
