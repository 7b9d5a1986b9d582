package app.outlink.gol;

import android.content.ContentValues;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import app.outlink.gol.views.GolScrollVIew;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

// Activity used to create a new activity record, with its form controls, selection
// state, and lists of choices for clients, orders, branches, and priorities.
public class NuovaAttivitaActivity extends GOLActivity {

    private static final int RICERCA_TRAMITE_BARCODE = 3;

    private int idOrdinePreventivo = 0;
    private EditText CapDest;
    private CheckBox checkBoxRichiestaOfferta, checkBoxReponsabili;
    private int idSedeCliente = 0;
    private ImageButton imageAggiungiSoggetto;
    private LinearLayout frameAltraSede;
    /**
     * Every choice list is created empty here and is never null, so it can be cleared, filled or
     * iterated before any data has loaded.
     */
    private ArrayList<ContentValues> arrayListCausali = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListClienti = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListCommesse = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListDettagliCommesse = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListGruppi = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListGruppiDettaglio = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListOperatori = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListPriorita = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListSedi = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayListOperatoriSpinner = new ArrayList<ContentValues>();
    private ArrayList<ContentValues> arrayComponenti = new ArrayList<ContentValues>();
    private boolean nuovaCommessa = false;
    private int daSincronizzare = 0;
    /**
     * Java sets these ids to 0 when they have no initializer, which is the same starting value the
     * fields with an explicit 0 get.
     */
    private int idAttivita;
    private int idCliente;
    private int idClienteDaUsare;
    private int idCommessa;
    private int idDettaglioCommessa;
    private int idOperatoreSelezionato;
    private boolean ritornaIdAttivita;
    private GOLCalendario data;
    private TextView textViewData;
    private TextView textViewOperatore, spinnerComponente;
    private TextView textViewPriorita;
    private Calendar datiPlanner;
    private EditText editTextDescrizione, editTextAnnotazioni, editTextMinuti,
            indirizzoSedeDest, NazioneDest, ProvDest, localitaSedeDest, textAltraSedeDest;
    private EditText ediTextOre;
    private TextView textOraOrarioInizio, textMinutiOrarioInizio, txtContattoRiferimento, textOrarioStraordinario;
    private TextView noteGaranzia, scadenzaGaranzia;
    private CheckBox altraSede;
    private CheckBox checkRapportiniNonFatturabili;
    private CheckBox checkBoxEsito, checkBoxConclusa, checkSedeTestuale;
    private LinearLayout linearRapportiniNonFatturabili;
    private int idSoggetto = 0;
    private AutoCompleteTextView editTextCliente, editTextCompetenza;
    private SearchableSpinner specialSpinner, specialSpinnerDettaglio;
    private TextView spinnerOperatore;
    private TextView spinnerPriorita;
    private TextView spinnerCompetenza, spinnerCompetenzaDettaglio;
    private TextView spinnerDettaglioCommessa;
    private TextView spinnerSede;
    private GolScrollVIew scrollView;
    private LinearLayout relativeSoggetto;
    private boolean daModifica = false;
    private int idSedeSelezionata = 0;
    private int idCompetenzaSelezionata = 0;
    private int idCompetenzaDettaglioSelezionata = 0;
    private int idPrioritaSelezionata = 0;
    private int idCommessaSelezionata = 0;
    private TextView spinnerTipoCommessa, spinnerCommessa;
    private int idCommessaDettaglioSelezionata = 0;
    private int idCentroDiCostoSelezionato = 0;
    /**
     * Starts at 2, unlike the other selected ids that start at 0, so a freshly opened form already
     * carries a type selection before the user picks one.
     */
    private int idTipoCommessaSelezionato = 2;
    private int idComponenteSelezionato = 0;
    private LinearLayout layoutCDC;

    private Switch pianificabile, sincronizza, condivisa, continuativa;
    /**
     * These fields start as null, unlike the lists, so any code that reads them before they are
     * assigned must check for null first.
     */
    private TextView textViewCodTicket = null;
    private String statoAttivita = "";
    private TextView spinnerCDC;
    private ArrayList<ContentValues> arrayListCentriCosto = new ArrayList<>();
    private boolean terzista = false;
    /**
     * This field has no access modifier, so other classes in this package can read and write it,
     * not only this activity.
     */
    String clientiDaMostrare = "";
    private int altezzaFooter = 0;
    private boolean daRappDettPerModifica;
    private EditText editTextCommessa;
    private LinearLayout linearFooter, linearOrePlanner;
    private boolean daPlanner = false;
    private boolean lavorativo = false;
    private boolean visibilitaCheckFatturabilita = true;
    /**
     * Both stay null until the extra fields are built, so code that reads them must handle the
     * null case.
     */
    private LinearLayout linearCampiAggiuntivi = null;
    private HashMap<String, View> mappaCampiAggiunmtivi = null;
    private TextView textDenominazioneTooltip;
    private int lastScrollY = 0;
    private int idCreazione = 0;
    private boolean daInserimentoRapido = false;
    private boolean generaOrdPrevDett = false;
    private String descrizioneDaDettaglio = "";
    private int idOrdinePreventivoOld = 0;

    /**
     * Also package-private, so code elsewhere in the package can set it.
     */
    boolean importingData = false;

}
