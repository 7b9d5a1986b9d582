/*
 * Lets a user create or edit one detail row of a report in the local SQLite database, filling its
 * order, order line, activity, expense type, product, unit, quantity, prices and attachments.
 * onCreate loads the report header and the lookup lists, then registers text watchers that chain
 * into each other: setting the order text reloads its lines, setting a line reloads its
 * activities, and setting an expense type reconfigures product lookup, cost and price and the
 * StartStop time list. The selection ids and positionTipologia are shared state, so each must be
 * assigned before the matching text is set. _eseguisalva validates the form, checks price list
 * maximums, then inserts or updates the row with its linked records.
 */
package app.outlink.gol;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.AssRigaRappDeposito;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.CategoriaProdotti;
import app.outlink.gol.tables.CentriDiCosto;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileRimborsiRapportini;
import app.outlink.gol.tables.ListinoCorpo;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.NoteClienti;
import app.outlink.gol.tables.OrdiniPreventivi;
import app.outlink.gol.tables.OrdiniPreventiviDettaglio;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.StartStopViaggi;
import app.outlink.gol.views.GolScrollVIew;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

// View fields and state fields of the job-report detail screen, such as the form widgets,
// selected ids, cost and price values, and the lists of commesse, attività, tipologie and centri di costo.
/**
 * Screen for creating or editing one detail row of a report (rapportino). It covers order, order
 * detail, activity, expense type, product, unit, quantity, notes, refund photo and cost centre.
 * Much of the behaviour runs through text watchers that fire on programmatic setText too, so the
 * order of assignments in onCreate matters.
 *
 * Form for creating or editing one RapportiniDettaglio row. It restores commessa, detail,
 * activity, tipologia, unit and cost centre selections from the database before saving.
 *
 * Screen for one RapportiniDettaglio row of a rapportino. _eseguisalva inserts the row when
 * idRapportinoDettaglio is 0 and updates it otherwise, then rewrites the linked matricole,
 * StartStop, deposit and attachment rows.
 *
 * Screen for one detail row of a report, with its attachments, cost centre, subject and a quick
 * way to create a linked activity. An id of 0 means "not set" throughout.
 */
public class RapportinoDettaglioActivity extends GOLActivity {
	private static final int REQUEST_CODE_DOCUMENTALE = 4;
	/**
	 * Request code of the barcode scanner started from btnScan. onActivityResult looks the scanned
	 * text up in Prodotti.CodiceAbarre.
	 */
	private static final int REQUEST_CODE_READ_BARCODE = 5;
	/**
	 * Request code of RigaDeposito, opened by apriGestioneDepositi. Its branch in onActivityResult
	 * runs whenever data is non-null, whatever the resultCode.
	 */
	private static final int REQUEST_GESTIONE_DEPOSITI = 6;

	/**
	 * Camera icon that opens caricaFoto. It switches to the selected icon once an attachment
	 * exists for this row (see _ricaricaIconaAllegati).
	 */
	ImageView caricaFoto;
	/**
	 * Shown for Materiale rows once a product is chosen. Touching it calls apriGestioneDepositi
	 * with that product's record.
	 */
	LinearLayout buttonDepositi;

	LinearLayout layoutCDC;
	/**
	 * Vehicle of the report header, read only when the header value is neither null nor the text
	 * "null". _gestioneCostoPrezzo and _predisponiRigaRimborso read its Veicoli.tariffa.
	 */
	private int idVeicolo;
	/**
	 * Current selections, where 0 means none. The order, line and activity watchers test these ids
	 * rather than the view text, so every setter assigns the id first and the text afterwards.
	 */
	private int idCommessa, idDettaglioCommessa, idAttivita, idTipologia;
	/**
	 * Customer of the report header (idAnagrafica). It filters the order list, the deposit list
	 * and the subject picker, and is copied onto activities created here.
	 */
	private int idCliente;
	/**
	 * Selected unit; 0 blocks saving. The unit watcher looks it up in arrayListUDM to choose
	 * between a plain quantity field and the hours and minutes fields.
	 */
	private int idUnitaMisura;
	LinearLayout LinearTuttiServizi;
	TextView TextViewServizi;
	/**
	 * Distance from the report header. It is used as the km quantity and doubled when
	 * andata_ritorno is true, e.g. 12.5 becomes 25.0.
	 */
	private double distanza;
	/**
	 * Minutes part of an hour quantity. The watcher caps it at 59, and _eseguisalva joins it with
	 * editTextOre through Utility.trasformaInDecimale.
	 */
	EditText editTextMinuti;
	EditText editTextOre;
	LinearLayout linearTuttiProdotti;
	TextView textViewCosto;
	TextView textViewPrezzo;
	/**
	 * Holds one inflated singola_start_stop view per StartStop row; mostraStartStop clears and
	 * rebuilds it on every call.
	 */
	LinearLayout linearStartStop;
	LinearLayout linearOreMinuti;
	/**
	 * Rows last read by mostraStartStop; each call replaces the list with a new one.
	 */
	ArrayList<ContentValues> startStopArray;

	/**
	 * Row title. For product types it is also the product search box, and its adapter items carry
	 * the product id in the view tag.
	 */
	AutoCompleteTextView editTextTitolo;
	EditText editTextNote;
	EditText editTextCosto;
	EditText editTextPrezzo;
	EditText editTextQuantita;
	/**
	 * Reimbursement flag. Checking it shows the photo area and the cost field, and it is written
	 * to the row as rimborso 1 or 0.
	 */
	CheckBox checkBoxRimborso;
	LinearLayout linearMatricola;
	EditText editTextDescrizione;
	TextView spinnerAttivita;
	TextView spinnerTipologia;
	TextView spinnerDettaglioCommessa;
	TextView textViewTitolo;

	TextView spinnerCommessa;
	TextView spinnerUnitaMisura;
	CheckBox checkBoxEsito;

	/**
	 * Marks the linked activity as concluded on save. Its listener may refuse the tick through
	 * Utility.controllaInserimentoDatiUlteriori.
	 */
	CheckBox checkBoxConclusa;

	CheckBox checkBoxNascondiRiga;
	CheckBox checkBoxProdotti;
	CheckBox checkBoxServizi;
	CheckBox checkBoxResponsabili;
	LinearLayout layoutCaricaFoto;

	EditText editTextPercSvolgimento;
	TextView textViewSoggetto;
	TextView textViewCodProdotto;

	private TextView spinnerFiltroCategoriaProdotti = null;

	private LinearLayout linearFooter;
	/**
	 * AssMatricolaProdotto ids returned by ListaMatricole (request 1). On save, the row's old
	 * serial-number links are cleared and these ids are linked to it.
	 */
	ArrayList<Integer> listaMatricole = new ArrayList<Integer>();

	/**
	 * Open orders of the customer for the header's partitario, newest first. Each item is shown as
	 * "cuv - OrdinePreventivo".
	 */
	ArrayList<ContentValues> arrayListCommesse = new ArrayList<ContentValues>();
	/**
	 * Lines of the selected order, filled by popolaDettaglioCommessa. They include joined
	 * CentriDiCosto columns such as Nome.
	 */
	ArrayList<ContentValues> arrayListDettagliCommesse = new ArrayList<ContentValues>();
	/**
	 * Activities of the selected order line, built by popolaAttivita. Index 0 is always a blank
	 * entry with idAttivita 0.
	 */
	ArrayList<ContentValues> arrayListAttivita = new ArrayList<ContentValues>();
	/**
	 * Expense types visible in the app. positionTipologia indexes this list, and many methods read
	 * the entry at that index without a bounds check.
	 */
	ArrayList<ContentValues> arrayListTipologia = new ArrayList<ContentValues>();
	/**
	 * All units of measure, loaded by popolaUnitaMisura. The code scans them for defaultOre (hour
	 * units) and defaultRimborso (km units).
	 */
	ArrayList<ContentValues> arrayListUDM = new ArrayList<ContentValues>();
	/**
	 * Row of Rapportini for idRapportino. It is null when none exists, and then onCreate skips
	 * loading the lookup lists and registering the main watchers.
	 */
	ContentValues testataRapportino;

	/**
	 * StartStop ids ticked to be linked to the report. inserisciRigheStartStop rebuilds it, the
	 * row checkboxes change it, and mostraStartStop sums it.
	 */
	private ArrayList<Integer> checkInseriti = new ArrayList<Integer>();
	/**
	 * Travel StartStop ids whose duration counts twice as a round trip. _eseguisalva writes them
	 * back to StartStopViaggi.andataRitorno.
	 */
	private ArrayList<Integer> checkAndataRitorno = new ArrayList<Integer>();
	/**
	 * Every StartStop id offered for this row. On save they are all unlinked from the report
	 * first, then the ticked ones are linked again.
	 */
	private ArrayList<Integer> allInseriti = new ArrayList<Integer>();

	/**
	 * andata_ritorno comes from the intent, defaults to true, and doubles distance and travel
	 * hours. daRaggruppata makes a successful edit open RipartizioneStartStop after the report
	 * view.
	 */
	private boolean andata_ritorno, daRaggruppata;
	/**
	 * Customer site of the chosen template order, sent to the duplicaContratto service.
	 */
	private int idSedeCliente = 0;
	/**
	 * When non-zero, saving a new row first creates an activity through _inserisciNuovaAttivita
	 * and puts that id on the row.
	 *
	 * 0 means automatic rows cannot create a new activity.
	 */
	private int idSoggettoPerAttivitaNuova = 0;
	/**
	 * Chosen product, 0 for none; saving a Materiale or Servizi row requires one. The type watcher
	 * resets it unless daModifica2 or disabilitaListener is set.
	 */
	private int idProdotto = 0;
	/**
	 * Product whose serial numbers esistonoMatricole looks for. It follows idProdotto whenever a
	 * product is picked, scanned or preset.
	 */
	private int idProdottoBarcode = 0;
	/**
	 * Default expense type of the report operator (Contatti.idTipologiaDefault), preselected on
	 * new rows.
	 */
	private int idTipologiaDefault = 0;
	/**
	 * Index into arrayListTipologia of the chosen type. It is always assigned together with
	 * idTipologia and before spinnerTipologia's text, because the type watcher reads the entry at
	 * this index.
	 */
	private int positionTipologia = 0;

	/**
	 * Subject of the selected activity or of the subject picker. It gates the extra-values button
	 * and the featured (F) products.
	 */
	private int idSoggetto = 0;
	/**
	 * Deposit from the report header. It is passed to the price lookup and used as the default
	 * deposit in apriGestioneDepositi.
	 */
	private int idDeposito;
	//region Variabili private
	private int idRapportino;
	private int rappRiferimento = 0;
	/**
	 * 0 for a new row. _eseguisalva assigns the next id before inserting, so the deposit,
	 * attachment and serial-number steps that follow see a real id.
	 */
	private int idRapportinoDettaglio;
	/**
	 * Product of the activity, or the operator's group default service. It is kept only when its
	 * expense type equals the selected one.
	 */
	private int idServizio = 0;
	/**
	 * Travel hours of the header. onCreate doubles them for a round trip when the report has no
	 * StartStopViaggi rows.
	 */
	private double oreViaggio;
	/**
	 * Operator labour price and cost from assContattiCostiClassificazioneOre. _gestioneCostoPrezzo
	 * has locals with the same names, so there these fields are reached only through this.
	 */
	private double prezzoManodopera = 0;
	private double costoManodopera = 0;
	/**
	 * Deposit split from RigaDeposito, as entries "idDeposito_qta" joined by ";". It stays null
	 * until that screen returns, and from then on it replaces the saved split on save.
	 */
	private String depositiRiga;
	/**
	 * Code of the chosen product, used to match ListinoCorpo rows by CodiceProdotto.
	 */
	private String codProdotto = "";
	/**
	 * Price rule returned by the list lookup. An empty string means no rule;
	 * _calcolaPrezzoDaRegolaListino then leaves the price alone and resets sconti.
	 */
	private String regolaListino = "";
	/**
	 * Set by any change to the notes, including a setText from code. An edit save then writes the
	 * note into NoteClienti.
	 */
	private boolean noteModificate;
	/**
	 * True only while impostaValoriModificati runs, so the type watcher keeps the saved product
	 * id.
	 */
	private boolean daModifica2 = false;
	/**
	 * Hide-from-print flag. It starts from the intent, is replaced by noRigaInStampa when editing,
	 * forces the price to 0, and is saved as noRigaInStampa.
	 */
	private boolean nascosta = false;
	ContentValues datiModifica = null;
	private GolScrollVIew scrollView;
	/**
	 * Set around a programmatic type change, so the type watcher neither clears the product nor
	 * touches the title or costs.
	 */
	private boolean disabilitaListener = false;
	/**
	 * Title text at the moment a product was picked. When the user edits the title away from it,
	 * the product selection is dropped.
	 */
	private String articoloSelezionato = "";
	/**
	 * Lets controllaInserimentoRigheAutomatiche offer automatic rows only on the first order pick
	 * of a new row.
	 */
	private boolean primaSelezione = true;
	/**
	 * Discount percentage from the list, applied to the rule price; e.g. 10 on 200 gives 180.
	 */
	private double sconti = 0;
	/**
	 * Price produced by the list rule before discount, stored as prezzoListino on the row.
	 */
	private double prezzoListino = 0;
	int popUpAperti = 0;
	/**
	 * True for a km type when StartStop travel is enabled; the StartStop lists then show only
	 * travel rows.
	 */
	private boolean soloViaggi = false;
	//endregion
	private boolean soloRimborsoKm = false;
	private int idAttivitaCreazione = 0;
	/**
	 * Company flag Ditte.startStopViaggi. It lets a km type switch the StartStop list to travel
	 * rows.
	 */
	private boolean start_stop_viaggio = false;
	/**
	 * Company flag Ditte.gestioneFusoOrario. It shows cities and UTC offsets on travel rows.
	 */
	private boolean gestione_fuso_orario = false;
	// CENCO
	private TextView spinnerCDC=null;
	/**
	 * Chosen cost centre, 0 for none. It is written to the row only when the CENCO section is
	 * active and the value is non-zero.
	 */
	private int idCentroDiCosto = 0;
	// fine CENCO
	ArrayList<ContentValues> arrayListCentriDiCosto = new ArrayList<ContentValues>();
	/**
	 * Starts at -1, which no list index can equal, so it is never taken for the first entry of
	 * arrayListCentriDiCosto. positionTipologia starts at 0 instead.
	 *
	 * A value of -1 means no cost centre list entry has been matched.
	 *
	 * Index into arrayListCentriDiCosto of the chosen cost centre, or -1 when none is chosen; kept
	 * in step with idCentroDiCosto.
	 */
	private int positionCentroDiCosto = -1;
	/**
	 * True until onCreate ends. While it is set, the type watcher keeps an already typed title and
	 * calls _impostaTitolo instead of clearing it.
	 */
	private boolean creating = true;
	private boolean lavoro = false;
	private boolean materiale = false;
	/**
	 * Quick new-activity panel. If it is open at save time, nuovaAttivita runs first and its
	 * activity is selected.
	 */
	private LinearLayout linearNuovaAtt = null;
	private TextView scadenzaGaranzia = null;
	private TextView noteGaranzia = null;
	private EditText editTextDescAtt = null;
	private ImageButton btn_modificaAttivita = null;
	private ImageButton btn_nuovaAttivita = null;
	private LinearLayout linearScan = null;
	/**
	 * Product passed by the intent. It is selected at the end of onCreate, and it stops the title
	 * from being cleared when the product list loads.
	 */
	private int idProdottoInsert = 0;
	/**
	 * The activity itself, handed to AbilitaServizio, which is a static class and needs it to
	 * reach fields and views.
	 */
	private RapportinoDettaglioActivity viewReference = null;
	private LinearLayout linearFiltroCategoriaProdotti = null;

	/**
	 * Company default product category (Ditte.idCategoriaProdottiPerFiltroApp); 0 hides the
	 * category filter.
	 */
	private int idDefaultCategoria = 0;
	/**
	 * Active category filter, 0 for none. It is added to the product queries as
	 * Prodotti.idCategoria.
	 */
	private int idFiltroCategoria = 0;
	/**
	 * Categories loaded by abilitaFiltroCategoria. It is null until then, which makes
	 * selezionaCategoriaProdotto do nothing.
	 */
	private ArrayList<ContentValues> arrayListCategorieProdotti = null;

	// Contenitore dati
	ArrayList<ContentValues> contenitoreAllegatiSalvati = new ArrayList<ContentValues>();

    /**
     * Request code of the subject pickers. REQUEST_CODE_DOCUMENTALE has the same value 4, so
     * results for either code reach the SELEZIONA_SOGGETTO branch of onActivityResult.
     */
    private static final int SELEZIONA_SOGGETTO = 4;

    /**
     * Builds the screen in a fixed order: intent extras and views, then company flags and the
     * report header, then watchers, then lookup lists, then preset values. Watchers fire on every
     * programmatic setText, so each setText below may reload dependent lists; e.g. setting the
     * order text fills arrayListDettagliCommesse, which the next loop needs. Moving a setText
     * before its watcher is registered, or before the list it reads is loaded, changes what gets
     * selected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here for the header queries, closed after the lookups, and opened again later for
        // the attachment and serial-number checks.
        DatabaseHandler db = new DatabaseHandler(this);
        setContentView(R.layout.activity_rapportino_dettaglio);

        // 0 means a new row. It is read before any watcher is registered, so the edit and new-row
        // branches below, and the watchers themselves, can test it.
        idRapportinoDettaglio = getIntent().getIntExtra("idRapportinoDettaglio", 0);
        nascosta = getIntent().getBooleanExtra("nascosta", false);
        soloRimborsoKm = getIntent().getBooleanExtra("soloRimborsoKm", false);
        spinnerCommessa = findViewById(R.id.spinnerCommessa);
        spinnerDettaglioCommessa = findViewById(R.id.spinnerDettaglioCommessa);
        spinnerAttivita = findViewById(R.id.spinnerAttivita);
        spinnerTipologia = findViewById(R.id.spinnerTipologia);
        LinearTuttiServizi = findViewById(R.id.LinearTuttiServizi);
        linearTuttiProdotti = findViewById(R.id.LinearTuttiProdotti);
        spinnerUnitaMisura = findViewById(R.id.spinnerUnitaMisura);
        editTextTitolo = findViewById(R.id.editTextTitolo);

        linearStartStop = findViewById(R.id.linearStartStop);
        TextViewServizi = findViewById(R.id.TextViewServizi);
        checkBoxServizi = findViewById(R.id.checkBoxServizi);
        checkBoxProdotti = findViewById(R.id.checkBoxProdotti);
        editTextDescrizione = findViewById(R.id.editTextDescrizione);
        editTextQuantita = findViewById(R.id.editTextQuantita);
        linearOreMinuti = findViewById(R.id.linear_ore_minuti);
        editTextOre = findViewById(R.id.editTextOre);
        editTextMinuti = findViewById(R.id.editTextMinuti);
        editTextCosto = findViewById(R.id.editTextCosto);
        editTextPrezzo = findViewById(R.id.editTextPrezzo);
        editTextNote = findViewById(R.id.editTextAnnotazioni);
        textViewPrezzo = findViewById(R.id.textViewPrezzo);
        textViewCosto = findViewById(R.id.textViewCosto);
        textViewCodProdotto = findViewById(R.id.textViewCodiceProdotto);
        textViewSoggetto = findViewById(R.id.textViewSoggetto);
        checkBoxConclusa = findViewById(R.id.checkBoxConclusa);
        checkBoxEsito = findViewById(R.id.checkBoxInterventoPositivo);
        checkBoxResponsabili = findViewById(R.id.checkBoxResponsabili);
        checkBoxRimborso = findViewById(R.id.checkBoxRimborso);
        textViewTitolo = findViewById(R.id.textViewTitolo);
        layoutCaricaFoto = findViewById(R.id.layoutCaricaFoto);
        caricaFoto = findViewById(R.id.caricaFoto);
        // Report id from the intent; every header, StartStop and row query below filters on it.
        idRapportino = getIntent().getIntExtra("idRapportino", 0);
        // Defaults to true, so a caller that passes nothing gets distance and travel time doubled.
        andata_ritorno = getIntent().getBooleanExtra("andata_ritorno", true);
        editTextPercSvolgimento = findViewById(R.id.editTextPercSvolgimento);
        spinnerCDC = findViewById(R.id.spinnerCDC);
        lavoro = getIntent().getBooleanExtra("lavoro", false);
        materiale = getIntent().getBooleanExtra("materiale", false);
        linearNuovaAtt = findViewById(R.id.linearNuovaAtt);
        scadenzaGaranzia = findViewById(R.id.scadenzaGaranzia);
        noteGaranzia = findViewById(R.id.noteGaranzia);
        editTextDescAtt = findViewById(R.id.editTextDescAtt);
        btn_modificaAttivita = findViewById(R.id.btn_modificaAttivita);
        linearScan = findViewById(R.id.linearScan);
        linearMatricola = findViewById(R.id.linearMatricola);
        linearFiltroCategoriaProdotti = findViewById(R.id.linearFiltroCategoriaProdotti);
        spinnerFiltroCategoriaProdotti = findViewById(R.id.spinnerFiltroCategoriaProdotti);
        daRaggruppata = getIntent().getBooleanExtra("daRaggruppata", false);
        buttonDepositi = findViewById(R.id.buttonDepositi);
        idProdottoInsert = getIntent().getIntExtra("idProdottoInsert", 0);
        viewReference = this;
        rappRiferimento = getIntent().getIntExtra("rappRiferimento", 0);

        // Clamps the completion percentage into 0..100 as the user types; e.g. "150" becomes "100"
        // and "-5" becomes "0".
        editTextPercSvolgimento.addTextChangedListener(new TextWatcher() {

            // Cleared around each correcting setText, because that call fires this same
            // afterTextChanged again.
            private boolean listenerPercentuale = true;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (listenerPercentuale) {
                        // Empty or non-numeric text throws here and the catch ignores it, so
                        // partial input is left as typed.
                        int value = Integer.parseInt(s.toString());
                        if (value < 0) {
                            listenerPercentuale = false;
                            editTextPercSvolgimento.setText("0");
                            listenerPercentuale = true;
                            // Reset so the upper-bound check below does not act on the negative
                            // value.
                            value = 0;
                        }
                        if (value > 100) {
                            listenerPercentuale = false;
                            editTextPercSvolgimento.setText("100");
                            listenerPercentuale = true;
                        }
                    }
                } catch (Exception e) {
                }

            }
        });
        linearFooter = findViewById(R.id.footer);
        scrollView = findViewById(R.id.scrollView4);
        scrollView.setFooterView(linearFooter);
        // Makes the notes field multi-line, up to 10 lines, while it has focus, and single-line
        // again when focus leaves.
        editTextNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editTextNote.setSingleLine(false);
                    editTextNote.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    editTextNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editTextNote.setMaxLines(10);

                } else {
                    editTextNote.setSingleLine(true);
                }
            }
        });
        // Records that the notes changed. In an edit save this decides whether NoteClienti is
        // updated or inserted.
        editTextNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                noteModificate = true;
            }
        });

        // Cost and price stay invisible unless the user type has both the economic-view and the
        // prices permission. INVISIBLE keeps their space in the layout.
        if (!Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() || !Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()) {
            editTextPrezzo.setVisibility(View.INVISIBLE);
            textViewPrezzo.setVisibility(View.INVISIBLE);
            editTextCosto.setVisibility(View.INVISIBLE);
            textViewCosto.setVisibility(View.INVISIBLE);
        }

        // Company switches for StartStop travel, time zones and the default product category. A
        // missing Ditte row leaves all three off.
        ContentValues ditta = db.getRecord("select startStopViaggi, gestioneFusoOrario, idCategoriaProdottiPerFiltroApp from Ditte where idDitta = " + Sessione.getIdDitta());
        if (ditta != null) {
            if (ditta.get("startStopViaggi") != null && ditta.getAsInteger("startStopViaggi") == 1)
                start_stop_viaggio = true;
            if (ditta.get("gestioneFusoOrario") != null && ditta.getAsInteger("gestioneFusoOrario") == 1)
                gestione_fuso_orario = true;
            if (ditta.get("idCategoriaProdottiPerFiltroApp") != null) {
                idDefaultCategoria = ditta.getAsInteger("idCategoriaProdottiPerFiltroApp");
            }
        }
        // Report header. When it is empty, testataRapportino stays null and the whole block below
        // is skipped, including the order, activity and type watchers.
        ArrayList<ContentValues> arrayRap = db.eseguiQuery("select * from Rapportini where idRapportino=" + idRapportino, null);

        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        // A non-zero subject means saving creates a new activity, so the activity picker is
        // hidden.
        idSoggettoPerAttivitaNuova = getIntent().getIntExtra("idSoggettoPerAttivitaNuova", 0);
        if (idSoggettoPerAttivitaNuova != 0) {
            spinnerAttivita.setVisibility(View.GONE);
            findViewById(R.id.textViewAttivita).setVisibility(View.GONE);
        }

        if (arrayRap.size() > 0) {
            testataRapportino = arrayRap.get(0);
            try {
                // A missing distance makes getAsDouble return null; the unboxing throws and
                // distanza stays 0.
                distanza = testataRapportino.getAsDouble("distanza");
            } catch (Exception e) {

            }

            try {
                // Travel hours count twice for a round trip only when the report has no
                // StartStopViaggi rows of its own; e.g. 1.5 becomes 3.0.
                oreViaggio = testataRapportino.getAsDouble("oreViaggio");
                if (andata_ritorno) {
                    if (db.getRecord("SELECT * FROM StartStop INNER JOIN StartStopViaggi ON StartStop.idStartStop = StartStopViaggi.idStartStop WHERE StartStop.idRapportino = " + idRapportino) == null) {
                        oreViaggio = oreViaggio * 2;
                    }
                }
            } catch (Exception e) {

            }

            // Without an activity from the intent, the header's starting activity is used, unless
            // a new activity will be created.
            if (idAttivita == 0 && idSoggettoPerAttivitaNuova == 0) {
                try {
                    idAttivita = testataRapportino.getAsInteger("idAttivitaPartenza");
                } catch (Exception e) {
                }
            }
            if (testataRapportino.get("idVeicolo") != null && !testataRapportino.get("idVeicolo").equals("null"))
                idVeicolo = testataRapportino.getAsInteger("idVeicolo");
            idCliente = testataRapportino.getAsInteger("idAnagrafica");
            if (testataRapportino.get("idDeposito") != null)
                idDeposito = testataRapportino.getAsInteger("idDeposito");

            // Only open, non-rejected orders of this customer and company that share the header's
            // partitario, newest first.
            arrayListCommesse = db.eseguiQuery("select * from OrdiniPreventivi where (chiuso=0 or chiuso is null) and OrdiniPreventivi.idAnagrafica=" + idCliente + " and OrdiniPreventivi.idDitta=" + Sessione.getIdDitta() + " and (OrdiniPreventivi.Rifiutato <> 1 or OrdiniPreventivi.Rifiutato is null) and OrdiniPreventivi.idPartitario=" + testataRapportino.get("idPartitario") + " order by DataOrdinePreventivo desc", null);

            int idOperatore = testataRapportino.getAsInteger("idOperatoreRapportino");
            ArrayList<ContentValues> recContatti = db.eseguiQuery("select * from Contatti where idContatto=" + idOperatore, null);
            if (recContatti.size() > 0) {
                ContentValues contatto = recContatti.get(0);
                if (contatto.getAsString("idTipologiaDefault") != null && !contatto.getAsString("idTipologiaDefault").equals("null")) {
                    idTipologiaDefault = contatto.getAsInteger("idTipologiaDefault");
                }
                // Labour rates of the operator. Ordering by orarioDefault desc puts the default
                // time class first, and only that row is read.
                ContentValues costoPrezzi = db.getRecord("select * from assContattiCostiClassificazioneOre inner join ClassificazioneOre on assContattiCostiClassificazioneOre.idClassificazioneOre=ClassificazioneOre.idClassificazioneOre where assContattiCostiClassificazioneOre.idDitta=" + Sessione.getIdDitta() + "  and assContattiCostiClassificazioneOre.idContatto=" + idOperatore + " order by ClassificazioneOre.orarioDefault desc");
                if (costoPrezzi != null) {
                    costoManodopera = costoPrezzi.getAsDouble("costo");
                    prezzoManodopera = costoPrezzi.getAsDouble("prezzo");
                }
            }

            // When the order changes, its lines are reloaded, or the line is cleared when no order
            // is set. idCommessa must already hold the new value when the text is set.
            spinnerCommessa.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (idCommessa != 0)
                        popolaDettaglioCommessa();
                    else {
                        idDettaglioCommessa = 0;
                        spinnerDettaglioCommessa.setText("");
                    }
                    // Setting the type text to itself fires the type watcher again, so the product
                    // list and prices follow the new order's price list.
                    if (!soloRimborsoKm)
                        spinnerTipologia.setText(spinnerTipologia.getText());
                }
            });

            // A non-zero line reloads its activities through popolaAttivita(null), which selects
            // the blank entry. A zero line clears the activity.
            spinnerDettaglioCommessa.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // popolaDettaglioCommessa assigns idDettaglioCommessa before setting this
                    // text, so the test sees the line just chosen.
                    if (idDettaglioCommessa != 0) {
                        popolaAttivita(null);
                        findViewById(R.id.linear_container_dettaglio).setVisibility(View.VISIBLE);
                    } else {
                        idAttivita = 0;
                        spinnerAttivita.setText("");
                    }
                    abilitaPulsanteModificaAttivita();
                }
            });

            // Reacts to the activity. For 0 it hides the subject and activity layout; otherwise it
            // shows the activity's subject, notes and flags. In both cases it then refreshes the
            // extra-values and edit buttons.
            spinnerAttivita.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (idAttivita == 0) {
                        textViewSoggetto.setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.layout)).setVisibility(View.GONE);
                    } else {
                        ((LinearLayout) findViewById(R.id.layout)).setVisibility(View.VISIBLE);
                        // Outcome and notify boxes only apply to a concluded activity, so their
                        // visibility follows checkBoxConclusa.
                        if (checkBoxConclusa.isChecked()) {
                            checkBoxEsito.setVisibility(View.VISIBLE);
                            checkBoxResponsabili.setVisibility(View.VISIBLE);
                        } else {
                            checkBoxEsito.setVisibility(View.GONE);
                            checkBoxResponsabili.setVisibility(View.GONE);
                        }
                        DatabaseHandler db = new DatabaseHandler(RapportinoDettaglioActivity.this);
                        ContentValues rec = db.getRecord("Select ScadenziarioSoggetti.idSoggetto,ScadenziarioSoggetti.nome,Attivita.Annotazioni,Attivita.Conclusa,Attivita.EsitoAttivita,Attivita.avvisoResponsabili from Attivita  left join ScadenziarioSoggetti on ScadenziarioSoggetti.idSoggetto=Attivita.idSoggetto where Attivita.idAttivita=" + idAttivita);
                        db.close();
                        if (rec != null) {
                            if (rec.getAsString("nome") != null) {
                                textViewSoggetto.setVisibility(View.VISIBLE);
                                textViewSoggetto.setText(getString(R.string.soggetto) + ": " + rec.getAsString("nome"));

                            }
                            if (rec.getAsString("Annotazioni") != null) {
                                // Loading the activity's notes counts as a note change, because
                                // the notes watcher sets noteModificate.
                                editTextNote.setText(rec.getAsString("Annotazioni"));
                            }
                            // avvisoResponsabili is cleared when absent, while Conclusa below is
                            // only ever set by this watcher, never cleared.
                            if (rec.get("avvisoResponsabili") != null && rec.getAsInteger("avvisoResponsabili") == 1) {
                                checkBoxResponsabili.setChecked(true);
                            } else
                                checkBoxResponsabili.setChecked(false);
                            if (rec.getAsInteger("Conclusa") == 1) {
                                // This fires the Conclusa listener, which may clear the box again
                                // through Utility.controllaInserimentoDatiUlteriori.
                                checkBoxConclusa.setChecked(true);

                            }
                            if (rec.get("idSoggetto") != null)
                                idSoggetto = rec.getAsInteger("idSoggetto");
                        } else
                            textViewSoggetto.setVisibility(View.GONE);
                    }
                    verificaAttivitaSoggettoBtn();
                    abilitaPulsanteModificaAttivita();
                }
            });

            // Checking reimbursement shows the photo area and forces the cost field visible, even
            // where the permission check above just hid it. Unchecking only hides the photo area.
            checkBoxRimborso.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() || !Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()) {
                        editTextCosto.setVisibility(View.INVISIBLE);
                        textViewCosto.setVisibility(View.INVISIBLE);
                    }
                    if (b) {
                        layoutCaricaFoto.setVisibility(View.VISIBLE);
                        editTextCosto.setVisibility(View.VISIBLE);
                        textViewCosto.setVisibility(View.VISIBLE);

                    } else {
                        layoutCaricaFoto.setVisibility(View.GONE);
                    }
                }
            });

            // On a tick, a true result from Utility.controllaInserimentoDatiUlteriori unchecks the
            // box again, which re-enters this listener and hides the outcome boxes. The outcome
            // box is still set to checked afterwards.
            checkBoxConclusa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (checkBoxConclusa.isChecked()) {
                        if (Utility.controllaInserimentoDatiUlteriori(RapportinoDettaglioActivity.this, idAttivita)) {
                            checkBoxConclusa.setChecked(false);
                        } else {
                            checkBoxEsito.setVisibility(View.VISIBLE);
                            checkBoxResponsabili.setVisibility(View.VISIBLE);
                        }
                        checkBoxEsito.setChecked(true);
                    } else {
                        checkBoxEsito.setVisibility(View.GONE);
                        checkBoxResponsabili.setVisibility(View.GONE);
                    }
                }
            });


            // Central reaction to an expense type. It clears the product widgets, then uses the
            // type's flags to enable service or material lookup, title rules, the km reimbursement
            // flag, an hour unit for labour, cost and price defaults, and the StartStop list.
            spinnerTipologia.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    LinearTuttiServizi.setVisibility(View.GONE);
                    linearTuttiProdotti.setVisibility(View.GONE);
                    TextViewServizi.setVisibility(View.GONE);
                    textViewTitolo.setText(getString(R.string.titolo));
                    // Every product-related hook on the title is removed first, so a type without
                    // products leaves a plain text field.
                    editTextTitolo.setOnClickListener(null);
                    editTextTitolo.setCompoundDrawables(null, null, null, null);
                    editTextTitolo.setAdapter(null);
                    editTextTitolo.setOnFocusChangeListener(null);
                    textViewCodProdotto.setVisibility(View.GONE);

                    scriviDescrizioneAttivita();

                    // A real type change drops the product. Loading a saved row (daModifica2) or a
                    // forced change (disabilitaListener) keeps it.
                    if (!daModifica2 && !disabilitaListener) {
                        idProdotto = 0;
                    }
                    if (!disabilitaListener) {
                        // During onCreate, a title already typed is kept and may be replaced by
                        // the activity title. After onCreate, a type change empties the title.
                        if (creating && editTextTitolo.getText().toString().length() > 0){
                            _impostaTitolo();
                        } else{
                            editTextTitolo.setText("");
                        }
                    }

                    // 0 means no type has been chosen yet, and nothing below runs.
                    if (idTipologia != 0) {
                        // Reads the entry at positionTipologia, so callers must set the position
                        // before the text. idTipologia is refreshed from that entry.
                        ContentValues tipologia = arrayListTipologia.get(positionTipologia);
                        idTipologia = tipologia.getAsInteger("idTipologiaSpesa");
                        editTextCosto.setVisibility(View.VISIBLE);
                        textViewCosto.setVisibility(View.VISIBLE);
                        editTextPrezzo.setVisibility(View.VISIBLE);
                        textViewPrezzo.setVisibility(View.VISIBLE);
                        // Service types load their product list off the main thread through
                        // AbilitaServizio.
                        if (tipologia.getAsBoolean("Servizi")) {
                            textViewTitolo.setText(getString(R.string.servizio));
                            textViewCodProdotto.setVisibility(View.VISIBLE);
                            new AbilitaServizio().executeAsync(viewReference);
                        }
                        if (tipologia.getAsBoolean("Materiale")) {
                            textViewTitolo.setText(getString(R.string.articolo));
                            textViewCodProdotto.setVisibility(View.VISIBLE);
                            abilitaFiltroCategoria();
                            // When stock movement from reports is on and the header has no
                            // deposit, a deposit is asked for first; selezionaDeposito then loads
                            // the list.
                            if (controlloDeposito()) {
                                abilitaMateriale();
                            } else {
                                _mostraSelezioneDeposito();
                            }
                        } else {
                            buttonDepositi.setVisibility(View.GONE);
                            linearFiltroCategoriaProdotti.setVisibility(View.GONE);
                        }
                        // Descriptive types always show cost and price. Other types hide them
                        // again unless both permissions are granted.
                        if (tipologia.getAsBoolean("Descrittivo")) {
                            _impostaTitolo();
                            editTextCosto.setVisibility(View.VISIBLE);
                            textViewCosto.setVisibility(View.VISIBLE);
                            editTextPrezzo.setVisibility(View.VISIBLE);
                            textViewPrezzo.setVisibility(View.VISIBLE);
                        } else if (!Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() || !Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()) {
                            editTextPrezzo.setVisibility(View.INVISIBLE);
                            textViewPrezzo.setVisibility(View.INVISIBLE);
                            editTextCosto.setVisibility(View.INVISIBLE);
                            textViewCosto.setVisibility(View.INVISIBLE);
                        }
                        // A km type ticks reimbursement. With StartStop travel enabled, it also
                        // limits the StartStop list to travel rows.
                        if (tipologia.getAsInteger("rimborsoKm") == 1) {
                            checkBoxRimborso.setChecked(true);
                            if (start_stop_viaggio)
                                soloViaggi = true;
                        } else {
                            checkBoxRimborso.setChecked(false);
                            soloViaggi = false;
                        }
                        // Labour types switch to the first unit flagged defaultOre. Setting the
                        // unit text fires the unit watcher, which shows hours and minutes.
                        if (tipologia.getAsBoolean("Lavoro")) {
                            for (int i = 0; i < arrayListUDM.size(); i++) {
                                ContentValues udm = arrayListUDM.get(i);
                                if (udm.get("defaultOre") != null && udm.getAsBoolean("defaultOre")) {
                                    idUnitaMisura = udm.getAsInteger("idUDM");
                                    spinnerUnitaMisura.setText(udm.getAsString("CodiceUDM"));
                                    break;
                                }
                            }
                        }

                        // Skipped for forced changes, so a preset cost and price are not
                        // overwritten.
                        if (!disabilitaListener)
                            _gestioneCostoPrezzo();
                        String unitaMisura = spinnerUnitaMisura.getText().toString().toLowerCase();
                        // Only the unit codes "ore" and "h", compared case-insensitively, show the
                        // StartStop list, and only when an activity is selected.
                        if (unitaMisura.equals("ore") || unitaMisura.equals("h")) {
                            if (idAttivita != 0) {
                                inserisciRigheStartStop(soloViaggi);
                                mostraStartStop(soloViaggi, true);
                            }
                        } else {
                            nascondiStartStop();
                        }
                    }
                }
            });
            // Units are loaded before any setText below can fire the unit or type watcher, since
            // both scan arrayListUDM.
            popolaUnitaMisura();
            // Types are loaded here: after the type watcher is registered, but before any code
            // sets the type text.
            arrayListTipologia = db.eseguiQuery("select * from TipologiaSpese where idDitta = " + Sessione.getIdDitta() + " and coalesce(nascondiSuApp, 0) = 0");

            // A pick from the product list. The view tag holds the product id set by the adapter's
            // getView; the rest fills the title, unit, costs, deposit button and serial numbers.
            editTextTitolo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    idProdotto = Integer.parseInt(view.getTag().toString());
                    articoloSelezionato = "";
                    textViewCodProdotto.setVisibility(View.VISIBLE);

                    DatabaseHandler db3 = new DatabaseHandler(RapportinoDettaglioActivity.this);
                    ContentValues recprod = db3.getRecord("select Prodotti.*, Prodotti.Descrizione from Prodotti where Prodotti.idProdotto=" + idProdotto);
                    db3.close();
                    if (recprod != null) {
                        _selezionaProdotto(recprod);
                        // Compares the visible type name with the literal "Materiale", not the
                        // type's Materiale flag.
                        if (spinnerTipologia.getText().toString().equals("Materiale")) {
                            buttonDepositi.setVisibility(View.VISIBLE);
                            buttonDepositi.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    apriGestioneDepositi(recprod);
                                    return false;
                                }
                            });
                        }
                        // Keeps idProdottoBarcode in step, so esistonoMatricole checks serial
                        // numbers of this product.
                        if (idProdotto != 0){
                            idProdottoBarcode = idProdotto;
                        }
                        esistonoMatricole(db3);
                    }
                    // With the CENCO section active, the product's cost centre is looked up from
                    // the price list or from the product.
                    if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this)) {
                        popolaCentroDiCosto();
                    }
                }
            });

            // When the title of a picked product is edited to something else, the product id is
            // dropped and the code label reset.
            editTextTitolo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (!articoloSelezionato.equals("") && !editTextTitolo.getText().toString().equals(articoloSelezionato)) {
                        textViewCodProdotto.setText(R.string.cod);
                        idProdotto = 0;
                    }
                }
            });

            // A preselected activity brings its product, a description, and the order, line and
            // activity selections. Each loop finds its list only because the previous setText
            // fired a watcher that filled it.
            if (idAttivita != 0) {
                ContentValues rec = db.getRecord("select * from Attivita where idAttivita=" + idAttivita);
                if (rec != null) {

                    // The activity's product also becomes the default service that is checked
                    // later for labour rows.
                    if (rec.getAsString("idProdotto") != null) {
                        idProdotto = rec.getAsInteger("idProdotto");
                        idServizio = rec.getAsInteger("idProdotto");
                    }
                    int idScadenza = 0;
                    try {
                        if (rec.get("idScadenza") != null)
                            idScadenza = rec.getAsInteger("idScadenza");
                    } catch (Exception e) {

                    }

                    // Reads the type at positionTipologia, which at this point still has its
                    // initial value 0, the first type of the list.
                    if (arrayListTipologia.get(positionTipologia).getAsBoolean("Lavoro") && idScadenza != 0) {
                        ContentValues scadenza = db.getRecord("select ScadenziarioSoggetti.nome from ScadenziarioSoggetti inner  JOIN Scadenziario ON Scadenziario.idSoggetto = ScadenziarioSoggetti.idSoggetto where idScadenza = " + idScadenza);
                        String nomeSoggetto = "";
                        if (scadenza != null && scadenza.get("nome") != null)
                            nomeSoggetto = scadenza.getAsString("nome");
                        // For a labour type with a deadline, the description becomes "activity -
                        // subject", e.g. "Checkup - Pump A".
                        editTextDescrizione.setText(rec.getAsString("Descrizione") + " - " + nomeSoggetto);
                    } else {
                        editTextDescrizione.setText("");
                    }

                    for (int i = 0; i < arrayListCommesse.size(); i++) {
                        ContentValues commessa = arrayListCommesse.get(i);
                        if (commessa.getAsInteger("idOrdinePreventivo").equals(rec.getAsInteger("idOrdinePreventivo"))) {
                            idCommessa = rec.getAsInteger("idOrdinePreventivo");

                            String descComm = commessa.getAsString("cuv") + " - " + commessa.getAsString("OrdinePreventivo");
                            // Fires the order watcher, which fills arrayListDettagliCommesse and
                            // selects its first line.
                            spinnerCommessa.setText(descComm);
                            break;
                        }
                    }

                    for (int i = 0; i < arrayListDettagliCommesse.size(); i++) {
                        ContentValues dettaglio = arrayListDettagliCommesse.get(i);
                        if (dettaglio.getAsInteger("idOrdinePreventivoDettaglio").equals(rec.getAsInteger("idOrdinePreventivoDettaglio"))) {
                            idDettaglioCommessa = rec.getAsInteger("idOrdinePreventivoDettaglio");
                            String descDettaglio = Utility.getTestoDettaglioOrdine(dettaglio, this);
                            // Fires the line watcher, which rebuilds arrayListAttivita and resets
                            // idAttivita to 0; the next loop restores it from the record.
                            spinnerDettaglioCommessa.setText(descDettaglio);
                            break;
                        }
                    }
                    for (int i = 0; i < arrayListAttivita.size(); i++) {
                        ContentValues attivita = arrayListAttivita.get(i);
                        if (attivita.getAsInteger("idAttivita").equals(rec.getAsInteger("idAttivita"))) {
                            idAttivita = rec.getAsInteger("idAttivita");

                            spinnerAttivita.setText(setActivityText(attivita.getAsString("Descrizione"), RapportinoDettaglioActivity.this));
                            // The activity's cost centre, when set, preselects the cost centre
                            // field.
                            if (attivita.get("idCentroDiCosto") != null && !attivita.getAsString("idCentroDiCosto").equals("")) {
                                idCentroDiCosto = attivita.getAsInteger("idCentroDiCosto");
                                spinnerCDC.setText(attivita.getAsString("nomeCentro"));
                            }
                            break;
                        }
                    }
                    // Applies the activity title where the type and company settings call for it.
                    _impostaTitolo();
                }
            }

            // Active cost centres of the company, used by the cost centre picker and the product
            // lookup.
            ContentValues filtro = new ContentValues();
            filtro.put("idDitta", Sessione.getIdDitta());
            filtro.put("flagAttivo", 1);

            arrayListCentriDiCosto = db.eseguiSelect(new CentriDiCosto(), filtro, null);
        }
        db.close();

        // Every cost change recomputes the price through the list rule.
        editTextCosto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                _calcolaPrezzoDaRegolaListino();
            }
        });

        // Quantity inputs stay disabled until a unit is chosen; the unit watcher enables them.
        editTextQuantita.setEnabled(false);
        editTextOre.setEnabled(false);
        editTextMinuti.setEnabled(false);

        // Caps hours at 23. The setText re-enters this watcher once, this time with a valid value.
        editTextOre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String ore = editTextOre.getText().toString();
                if (!ore.equals("") && Integer.parseInt(ore) > 23) {
                    editTextOre.setText("23");

                }
            }
        });

        editTextMinuti.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String minuti = editTextMinuti.getText().toString();
                if (!minuti.equals("") && Integer.parseInt(minuti) > 59) {
                    editTextMinuti.setText("59");
                }
            }
        });

        // Switches the quantity input by unit: hour units show hours and minutes, a km unit
        // prefills the distance, and an empty unit disables input.
        spinnerUnitaMisura.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                linearOreMinuti.setVisibility(View.GONE);
                editTextQuantita.setVisibility(View.VISIBLE);

                if (spinnerUnitaMisura.getText().toString().equals("")) {
                    editTextQuantita.setEnabled(false);
                    editTextOre.setEnabled(false);
                    editTextMinuti.setEnabled(false);
                } else {
                    editTextQuantita.setEnabled(true);
                    editTextOre.setEnabled(true);
                    editTextMinuti.setEnabled(true);
                    // Finds the unit in arrayListUDM. An hour unit shows hours and minutes and
                    // returns.
                    if (idUnitaMisura > 0) {
                        for (int i = 0; i < arrayListUDM.size(); i++) {
                            if (idUnitaMisura == arrayListUDM.get(i).getAsInteger("idUDM")) {
                                ContentValues udm = arrayListUDM.get(i);
                                if (udm.get("defaultOre") != null && udm.getAsBoolean("defaultOre")) {
                                    editTextQuantita.setVisibility(View.GONE);
                                    linearOreMinuti.setVisibility(View.VISIBLE);
                                    // An hour unit on a km type unchecks reimbursement before
                                    // returning.
                                    if (idTipologia != 0 && arrayListTipologia.get(positionTipologia).getAsInteger("rimborsoKm") == 1) {
                                        for (int j = 0; j < arrayListUDM.size(); j++) {
                                            if (idUnitaMisura == arrayListUDM.get(j).getAsInteger("idUDM")) {
                                                ContentValues udmDistanza = arrayListUDM.get(j);
                                                if (udmDistanza.get("defaultOre") != null && udmDistanza.getAsBoolean("defaultOre")) {
                                                    checkBoxRimborso.setChecked(false);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                        // Only an empty quantity is prefilled, so a value already typed survives a
                        // unit change.
                        if (editTextQuantita.getText().toString().equals("")) {
                            for (int i = 0; i < arrayListUDM.size(); i++) {
                                if (idUnitaMisura == arrayListUDM.get(i).getAsInteger("idUDM")) {
                                    ContentValues udm = arrayListUDM.get(i);
                                    if (udm.get("defaultRimborso") != null && udm.getAsBoolean("defaultRimborso")) {
                                        // Distance as quantity for a km unit, doubled for a round
                                        // trip; e.g. 40.0 becomes "80.0".
                                        if (andata_ritorno)
                                            editTextQuantita.setText("" + distanza * 2);
                                        else
                                            editTextQuantita.setText("" + distanza);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // Edit mode. The order fields are hidden and the saved values loaded with daModifica2 set,
        // so the type watcher keeps the saved product.
        if (idRapportinoDettaglio != 0) {
            findViewById(R.id.linearCommesse).setVisibility(View.GONE);

            daModifica2 = true;
            impostaValoriModificati();
            daModifica2 = false;

            // Rows with a positive id lose the save button. New rows and rows with a negative id
            // can still be saved.
            if (idRapportinoDettaglio > 0) {
                findViewById(R.id.button_salva).setVisibility(View.GONE);
            }
        } else {
            // New row. Extra data is hidden, and the line container stays hidden until an order is
            // known.
            findViewById(R.id.altriDati).setVisibility(View.GONE);
            if (idCommessa == 0) {
                findViewById(R.id.linear_container_dettaglio).setVisibility(View.GONE);
            }
            // Without lavoro or materiale from the intent, a default type is chosen: the first km
            // type when soloRimborsoKm is set, otherwise the operator's default type.
            if (!lavoro && !materiale) {
                for (int i = 0; i < arrayListTipologia.size(); i++) {
                    ContentValues tipo = arrayListTipologia.get(i);
                    if (soloRimborsoKm) {
                        if (tipo.getAsInteger("rimborsoKm") == 1) {
                            idTipologia = tipo.getAsInteger("idTipologiaSpesa");
                            positionTipologia = i;
                            spinnerTipologia.setText(tipo.getAsString("TipologiaSpesa"));
                            spinnerTipologia.setEnabled(false);
                            break;
                        }
                    } else if (tipo.getAsInteger("idTipologiaSpesa").equals(idTipologiaDefault)) {
                        idTipologia = tipo.getAsInteger("idTipologiaSpesa");
                        positionTipologia = i;
                        spinnerTipologia.setText(tipo.getAsString("TipologiaSpesa"));
                    }
                }
            }

            DatabaseHandler db2 = new DatabaseHandler(this);
            // First row of the same report, lowest id first. Its order, line, activity and
            // percentage are reused for the new row.
            ContentValues recRapp = db2.getRecord("Select * from RapportiniDettaglio where idRapportino=" + idRapportino + " order by idRApportinoDettaglio asc");
            db2.close();
            if (recRapp != null) {
                // The order id is set before its text, so the order watcher loads this order's
                // lines.
                idCommessa = recRapp.getAsInteger("idOrdinePreventivo");
                for (int i = 0; i < arrayListCommesse.size(); i++) {
                    if (arrayListCommesse.get(i).getAsInteger("idOrdinePreventivo") == idCommessa) {
                        String descComm = arrayListCommesse.get(i).getAsString("cuv") + " - " + arrayListCommesse.get(i).getAsString("OrdinePreventivo");
                        spinnerCommessa.setText(descComm);
                    }
                }

                idDettaglioCommessa = recRapp.getAsInteger("idOrdinePreventivoDettaglio");
                for (int i = 0; i < arrayListDettagliCommesse.size(); i++) {
                    if (arrayListDettagliCommesse.get(i).getAsInteger("idOrdinePreventivoDettaglio") == idDettaglioCommessa) {
                        String descDettaglio = Utility.getTestoDettaglioOrdine(arrayListDettagliCommesse.get(i), this);
                        spinnerDettaglioCommessa.setText(descDettaglio);
                    }
                }

                if (recRapp.get("idAttivita") != null && !recRapp.getAsString("idAttivita").equals("null")) {
                    idAttivita = recRapp.getAsInteger("idAttivita");

                    for (int i = 0; i < arrayListAttivita.size(); i++) {
                        if (arrayListAttivita.get(i).getAsInteger("idAttivita") == idAttivita) {
                            spinnerAttivita.setText(setActivityText(arrayListAttivita.get(i).getAsString("Descrizione"), RapportinoDettaglioActivity.this));
                        }
                    }
                }
                String perc = recRapp.getAsString("percentualeSvolgimento");
                if (perc != null && !perc.equals("") && !perc.equals("null")) {
                    editTextPercSvolgimento.setText(perc);
                }
            }

            // With a single open order and none chosen yet, an empty report may be offered
            // automatic rows; otherwise the order is just selected.
            if (arrayListCommesse.size() == 1 && idCommessa == 0) {
                ContentValues commessa = arrayListCommesse.get(0);
                if (recRapp == null) {
                    String descComm = commessa.getAsString("cuv") + " - " + commessa.getAsString("OrdinePreventivo");
                    controllaInserimentoRigheAutomatiche(descComm, arrayListCommesse, 0);
                } else {
                    idCommessa = commessa.getAsInteger("idOrdinePreventivo");
                    String descComm = commessa.getAsString("cuv") + " - " + commessa.getAsString("OrdinePreventivo");
                    spinnerCommessa.setText(descComm);
                }
            }

            // A caller asking for a labour or material row gets a matching type: the only one, or
            // with several, the first non-modifiable one by id.
            if (lavoro || materiale) {
                DatabaseHandler db3 = null;
                try {
                    db3 = new DatabaseHandler(this);
                    String filtro = lavoro ? "Lavoro" : "Materiale";
                    ArrayList<ContentValues> tipologie = db3.eseguiQuery("select idTipologiaSpesa, TipologiaSpesa from TipologiaSpese where idDitta = " + Sessione.getIdDitta() + " and " + filtro + " = 1");
                    if (tipologie.size() > 0) {
                        if (tipologie.size() == 1) {
                            int tipoSelezionato = tipologie.get(0).getAsInteger("idTipologiaSpesa");
                            for (int i = 0; i < arrayListTipologia.size(); i++) {
                                if (arrayListTipologia.get(i).get("idTipologiaSpesa") != null && arrayListTipologia.get(i).getAsInteger("idTipologiaSpesa") == tipoSelezionato) {
                                    positionTipologia = i;
                                    break;
                                }
                            }
                            idTipologia = tipoSelezionato;
                            spinnerTipologia.setText(tipologie.get(0).getAsString("TipologiaSpesa"));
                        } else {
                            // When there are several candidates, labour requires both the Servizi
                            // and the Lavoro flag.
                            filtro = lavoro ? ("Servizi = 1 and Lavoro = 1") : "Materiale = 1";
                            ContentValues tipologia = db3.getRecord("select idTipologiaSpesa, TipologiaSpesa from TipologiaSpese where idDitta = " + Sessione.getIdDitta() + " and NonModificabile = 1 and " + filtro + " order by idTipologiaSpesa limit 1");
                            if (tipologia != null && tipologia.get("idTipologiaSpesa") != null) {
                                int tipoSelezionato = tipologia.getAsInteger("idTipologiaSpesa");
                                for (int i = 0; i < arrayListTipologia.size(); i++) {
                                    if (arrayListTipologia.get(i).get("idTipologiaSpesa") != null && arrayListTipologia.get(i).getAsInteger("idTipologiaSpesa") == tipoSelezionato) {
                                        positionTipologia = i;
                                        break;
                                    }
                                }
                                idTipologia = tipoSelezionato;
                                // Fires the type watcher with the position found above.
                                spinnerTipologia.setText(tipologia.getAsString("TipologiaSpesa"));
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (db3 != null)
                        db3.close();
                }

            }

            // For labour rows without a service, the operator's default service for the activity's
            // group is used.
            if (lavoro) {
                if (idServizio == 0 && arrayRap.size() > 0) {
                    DatabaseHandler dbGruppo = new DatabaseHandler(this);
                    ContentValues servizioDefault = dbGruppo.getRecord("select AssociazioneGruppoOperatore.idServizioDefault from Attivita inner join Gruppi on Attivita.idGruppo=Gruppi.idGruppo inner join AssociazioneGruppoOperatore on Gruppi.idGruppo=AssociazioneGruppoOperatore.idGruppo and AssociazioneGruppoOperatore.idOperatoreAss=" + arrayRap.get(0).getAsInteger("idOperatoreRapportino") + " where idAttivita=" + idAttivita);
                    dbGruppo.close();
                    if (servizioDefault != null && servizioDefault.getAsString("idServizioDefault") != null)
                        idServizio = servizioDefault.getAsInteger("idServizioDefault");
                }
                if (idServizio != 0) {
                    DatabaseHandler dbProdotto = new DatabaseHandler(this);
                    ArrayList<ContentValues> tipologie = dbProdotto.eseguiQuery("SELECT *,TipologiaSpese.TipologiaSpesa as nomeTipologia FROM Prodotti left join TipologiaSpese on Prodotti.idTipologiaSpesa = TipologiaSpese.idTipologiaSpesa where idProdotto = " + idServizio, null);
                    int tipoSelezionato = 0;
                    if (tipologie.size() > 0 && tipologie.get(0).get("idTipologiaSpesa") != null)
                        tipoSelezionato = tipologie.get(0).getAsInteger("idTipologiaSpesa");
                    dbProdotto.close();
                    // The service is applied only when its expense type equals the chosen type;
                    // otherwise it is dropped.
                    if (idTipologia == tipoSelezionato) {
                        ContentValues servizio = dbProdotto.getRecord("Select * from Prodotti where idProdotto=" + idServizio);
                        dbProdotto.close();
                        if (servizio != null) {
                            codProdotto = servizio.getAsString("CodiceProdotto");
                            idProdotto = idServizio;
                            textViewCodProdotto.setVisibility(View.VISIBLE);
                            if (servizio.getAsString("idTipologiaSpesa") != null) {
                                for (int i = 0; i < arrayListTipologia.size(); i++) {
                                    ContentValues tipologia = arrayListTipologia.get(i);
                                    if (!soloRimborsoKm && tipologia.getAsInteger("idTipologiaSpesa").equals(servizio.getAsInteger("idTipologiaSpesa"))) {
                                        idTipologia = tipologia.getAsInteger("idTipologiaSpesa");
                                        positionTipologia = i;
                                        // The type watcher is muted here, so it neither drops the
                                        // product nor resets the title.
                                        disabilitaListener = true;
                                        spinnerTipologia.setText(tipologia.getAsString("TipologiaSpesa"));
                                        disabilitaListener = false;
                                        break;
                                    }
                                }
                            }
                            // Fills the title, unit, cost and price from the service record.
                            _selezionaProdotto(servizio);
                            editTextQuantita.requestFocus();
                        }
                    } else {
                        idServizio = 0;
                    }
                }
            }
        }

        // Toggling "all services" reloads the service list.
        checkBoxServizi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                new AbilitaServizio().executeAsync(viewReference);
            }
        });
        checkBoxProdotti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                abilitaMateriale();
            }
        });

        // Initial StartStop list. arrotondaOre false leaves the hour fields as loaded.
        String unitaMisura = spinnerUnitaMisura.getText().toString().toLowerCase();
        if (unitaMisura.equals("ore") || unitaMisura.equals("h")) {
            if (idAttivita != 0) {
                inserisciRigheStartStop(soloViaggi);
                mostraStartStop(soloViaggi, false);
            }
        } else {
            nascondiStartStop();
        }

        db = new DatabaseHandler(this);
        verificaAttivitaSoggettoBtn();
        caricaFoto.setImageResource(R.drawable.fotocamera);
        caricaFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                caricaFoto();
            }
        });

        // A new row's attachments are stored under the id the row will get (getProssimoId), so
        // both ids are checked when choosing the camera icon.
        ContentValues fotoRap = db.getRecord("Select * from FileRimborsiRapportini where (idRapportinoDettaglio = " + idRapportinoDettaglio + " or idRapportinoDettaglio = " + db.getProssimoId(new RapportiniDettaglio()) + ")");
        if (fotoRap != null || contenitoreAllegatiSalvati.size() > 0) {
            caricaFoto.setImageResource(R.drawable.fotocamera_sel);
        }

        if(Utility.verificaSezioneOpzionaleAttiva("CENCO", this)){

            spinnerCDC.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Maps the picked list position to its cost centre id; -1 leaves the id
                    // untouched.
                    if(positionCentroDiCosto >= 0) {
                        ContentValues centro = arrayListCentriDiCosto.get(positionCentroDiCosto);
                        idCentroDiCosto = centro.getAsInteger("idCentroDiCosto");
                    }
                }
            });

        }else{
            // Without the CENCO section, the cost centre field is hidden.
            findViewById(R.id.layoutCDC).setVisibility(View.GONE);
        }
        db.close();

        // From here on, the type watcher empties the title on every type change.
        creating = false;

        // Users allowed to edit subjects can open the subject screen; others lose the add-subject
        // icon.
        if(Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp()){
            findViewById(R.id.buttonSoggetto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RapportinoDettaglioActivity.this, SoggettoActivity.class);
                    intent.putExtra("idSoggetto", idSoggetto);
                    startActivity(intent);
                }
            });
        }else{
            findViewById(R.id.imageAggiungiSoggetto).setVisibility(View.GONE);
        }

        findViewById(R.id.buttonSalvaAttivita).setOnClickListener(view -> {
            nuovaAttivita();
        });

        // Full activity editor, prefilled with order, line and customer. Request 2 returns the new
        // id, which onActivityResult selects.
        findViewById(R.id.btnAltriDatiAtt).setOnClickListener(view -> {
            clearCampiNuovaAtt();
            Intent intent = new Intent(this, NuovaAttivitaActivity.class);
            intent.putExtra("ritornaIdAttivita", true);
            intent.putExtra("idDettaglioCommessaDaUsare", idDettaglioCommessa);
            intent.putExtra("idClienteDaUsare", idCliente);
            intent.putExtra("idCommessaDaUsare", idCommessa);
            startActivityForResult(intent, 2);
        });

        abilitaPulsanteModificaAttivita();
        // A product passed by the caller is selected the same way as a scanned one.
        if (idProdottoInsert != 0) {
            idProdotto = idProdottoInsert;
            ContentValues recprod = db.getRecord("select * from Prodotti where idProdotto = " + idProdottoInsert);
            _selezionaProdotto(recprod);
        }

        findViewById(R.id.btnScan).setOnClickListener(view -> {
            // Without camera permission, the permission is requested and nothing else happens; the
            // user taps again after granting it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(RapportinoDettaglioActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                hideSoftKeyboard();
                Intent intent = Utility.getIntentBarcodeActivity(this);
                // groupPosition is 0 or 1 depending on the nascosta flag.
                intent.putExtra("groupPosition", (nascosta == false) ? 0 : 1);
                startActivityForResult(intent, REQUEST_CODE_READ_BARCODE);
            }
        });

        if (idProdotto != 0) {
            idProdottoBarcode = idProdotto;
        }
        esistonoMatricole(db);
        // Maintenance installations hide the price area.
        if(Utility.isManutenzione(db)){
            findViewById(R.id.linearPrezzo).setVisibility(View.INVISIBLE);
        }
        db.close();
        // The half-second delay lets the touch place the cursor first; selectAll then runs, so the
        // next digits replace the whole value.
        editTextOre.setOnTouchListener((v, motionEvent) -> {
            editTextOre.postDelayed(() -> editTextOre.selectAll(), 500);
            return false;
        });

        editTextMinuti.setOnTouchListener((v, motionEvent) -> {
            editTextMinuti.postDelayed(() -> editTextMinuti.selectAll(), 500);
            return false;
        });

        editTextQuantita.setOnTouchListener((v, motionEvent) -> {
            editTextQuantita.postDelayed(() -> editTextQuantita.selectAll(), 500);
            return false;
        });
    }


    /**
     * For a new row with an activity, takes the activity's product as both product and default
     * service. For a labour type with a deadline it writes "activity - subject" into the
     * description; otherwise it clears the description.
     */
    private void scriviDescrizioneAttivita(){
        if(idAttivita != 0 && idRapportinoDettaglio == 0){
            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues attivita = db.getRecord("select * from Attivita where idAttivita=" + idAttivita);
            db.close();
            if(attivita != null){

                if(attivita.getAsString("idProdotto") != null) {

                    this.idProdotto = attivita.getAsInteger("idProdotto");
                    this.idServizio = attivita.getAsInteger("idProdotto");
                }

                int idScandeza = 0;
                if(attivita.get("idScadenza") != null) {
                    try {
                        idScandeza = attivita.getAsInteger("idScadenza");
                    } catch (Exception ex){
                    }
                }


                // Reads the type at positionTipologia, so the caller must have set it first. An
                // idScadenza of 0 clears the description.
                if (arrayListTipologia.get(positionTipologia).getAsBoolean("Lavoro") && idScandeza!=0) {
                    ContentValues soggetto = db.getRecord("select ScadenziarioSoggetti.nome from ScadenziarioSoggetti inner  JOIN Scadenziario ON Scadenziario.idSoggetto = ScadenziarioSoggetti.idSoggetto where idScadenza = " + idScandeza);
                    String nomeSoggetto ="";
                    if(soggetto != null) {

                        if (soggetto.get("nome") != null)
                            nomeSoggetto = soggetto.getAsString("nome");
                    }
                    editTextDescrizione.setText(attivita.getAsString("Descrizione") + " - " + nomeSoggetto);
                } else {
                    editTextDescrizione.setText("");
                }
            }
        }
    }


    /**
     * Returns true only when a product is set, reimbursement is ticked and the product's spesa
     * flag is 1. Every other case gives false, including a missing product row.
     */
    private boolean verificaSeMostrareCosto(){
        boolean mostraCosto =false;

        if(this.idProdotto !=0){

            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues prodotto = db.getRecord("select spesa from Prodotti where idProdotto = " + this.idProdotto);
            db.close();

            if(checkBoxRimborso.isChecked()&& prodotto != null && prodotto.get("spesa") != null){

                if(prodotto.getAsInteger("spesa") == 1){

                    return true;
                }
            }
        }

        return mostraCosto;
    }


    /**
     * Asks for camera permission if it is missing. Otherwise it opens a chooser offering the
     * camera, which writes temp_img.jpg, and, when the system gallery setting is 1, a multi-select
     * image picker. The result arrives as request 99.
     */
    private void caricaFoto() {

        int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionResult == PackageManager.PERMISSION_DENIED) {
            String[] permission = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permission, 1);
        } else {
            Intent galleryIntent = new Intent();
            // Only setting 1 fills in the gallery intent's type, action and multi-select flag.
            if (Sessione.getGalleriaDiSistema() == 1) {
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Estraiamo l'uri alla cartella temporanea
            File fotoTemp = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_img.jpg");
            Uri uriFotoTemp;
            if (Build.VERSION.SDK_INT >= 24) //we are referencing to api level 24 or higher -so this code work on andorid n
            {
                uriFotoTemp = FileProvider.getUriForFile(this, "app.outlink.gol.provider", fotoTemp);
            } else {
                uriFotoTemp = Uri.fromFile(fotoTemp);
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriFotoTemp);

            Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.seleziona_icona));
            // The camera intent is added as an extra initial choice next to the gallery.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
            startActivityForResult(chooserIntent, 99);
        }
    }


    /**
     * Verifica se un dettaglio del rapportino e' segnato come da non fatturare
     *
     * @return int: 1 se nonFatturare vale 1, altrimenti 0
     */
    private int verificaDettagliPresentiFatturabilita() {
        // getRecord returns a single row, so only one detail row of the report decides the result.
        // A report with no rows gives 0.
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues valori = db.getRecord("select nonFatturare from RapportiniDettaglio where idRapportino = " + this.idRapportino);
        db.close();
        if (valori != null && valori.get("nonFatturare") != null && valori.getAsInteger("nonFatturare") == 1)
            return 1;
        else return 0;
    }


    /**
     * Verifica se l'utente ha abilitata (dall'applicativo gestionale, tabella Campiaggiuntivi) la gestione
     * dei valori aggiuntivi per gli interventi.
     * Se l'utente ha la funzione attiva, mostra un bottone per la compilazione dei valori aggiuntivi dell'intervento.
     * La visibilita e' collegata all'attivita relativa all'intervento.
     */
    private void verificaAttivitaSoggetto() {

        // Se esistono gia' valori per l'intervento non faccio nulla
        DatabaseHandler db = new DatabaseHandler(this);
        // If values already exist for this report and subject, nothing is shown or opened.
        ContentValues valori = db.getRecord("select * from ValoriInterventi where idRapportino = " + idRapportino +  " and idSoggetto = " + this.idSoggetto);
        db.close();
        if(valori != null){
            return;
        }



        findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.GONE);
        // Runs only when there is an activity and a subject and the report id is negative.
        if (this.idAttivita != 0  && this.idSoggetto!=0 && this.idRapportino < 0) {

            db = new DatabaseHandler(this);
            ContentValues result = db.getRecord("select * from CampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and richiediInIntervento = 1 and idDitta = " + Sessione.getIdDitta());
            if (result == null) {
                db.close();
                return;
            }

            findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.VISIBLE);
            // The subject must also carry a material product of the company. When it does, the
            // values screen is opened at once.
            result = db.getRecord("select * from ScadenziarioSoggetti INNER JOIN Prodotti ON ScadenziarioSoggetti.idProdotto = Prodotti.idProdotto INNER JOIN TipologiaSpese ON TipologiaSpese.idTipologiaSpesa = Prodotti.idTipologiaSpesa where TipologiaSpese.Materiale = 1 and ScadenziarioSoggetti.idSoggetto = " + this.idSoggetto + " and TipologiaSpese.idDitta = " + Sessione.getIdDitta());
            db.close();
            if (result == null)
                return;


            Intent intent = new Intent(this, CompilaValoriIntervento.class);
            intent.putExtra("idRapportino", idRapportino);
            intent.putExtra("idSoggetto", idSoggetto);
            startActivity(intent);
        }
    }


    /**
     * Verifica se l'utente ha abilitata (dall'applicativo gestionale, tabella Campiaggiuntivi) la gestione
     * dei valori aggiuntivi per gli interventi.
     * Se l'utente ha la funzione attiva, mostra un bottone per la compilazione dei valori aggiuntivi dell'intervento.
     * La visibilita e' collegata all'attivita relativa all'intervento.
     */
    private void verificaAttivitaSoggettoBtn() {

        DatabaseHandler db = new DatabaseHandler(this);

        // Hidden by default. It is shown only when the same conditions as in
        // verificaAttivitaSoggetto hold, and nothing is opened.
        findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.GONE);
        if (this.idAttivita != 0  && this.idSoggetto!=0 && this.idRapportino < 0) {


            ContentValues result = db.getRecord("select * from CampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' and richiediInIntervento = 1 and idDitta = " + Sessione.getIdDitta());
            if (result == null) {
                db.close();
                findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.GONE);
                return;
            }

            result = db.getRecord("select * from ScadenziarioSoggetti INNER JOIN Prodotti ON ScadenziarioSoggetti.idProdotto = Prodotti.idProdotto INNER JOIN TipologiaSpese ON TipologiaSpese.idTipologiaSpesa = Prodotti.idTipologiaSpesa where TipologiaSpese.Materiale = 1 and ScadenziarioSoggetti.idSoggetto = " + this.idSoggetto + " and TipologiaSpese.idDitta = " + Sessione.getIdDitta());
            db.close();
            if (result == null) {

                findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.GONE);
                return;
            }


            findViewById(R.id.impostaValoriAggiuntivi).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Apre la parte di inserimento/modifica dei valori aggiuntivi per un intervento
     *
     * @param view: La view sulla quale si e' cliccato
     */
    public void impostaValoriAgg(View view) {
        // Opens the values screen for the current report and subject.
        Intent intent = new Intent(this, CompilaValoriIntervento.class);
        intent.putExtra("idRapportino", idRapportino);
        intent.putExtra("idSoggetto", idSoggetto);
        startActivity(intent);
    }
    /* ------------------------------------------------------------------------------------------------------------------------- */

    private void _selezionaProdotto(ContentValues prodotto) {

        // Applies a product record to the form: title and code, unit, StartStop list, cost and
        // price, a travel-time default, an available quantity for materials, and optionally the
        // description. Try-with-resources closes the handler.
        try (DatabaseHandler db = new DatabaseHandler(this)) {
            // editTextTitolo
            if (prodotto.getAsString("ProdottoOriginale") != null) {
                // Spare parts built in abilitaMateriale carry ProdottoOriginale, their own "code -
                // name", because their CodiceProdotto holds the parent path.
                editTextTitolo.setText(prodotto.getAsString("ProdottoOriginale"));
            } else {
                editTextTitolo.setText(prodotto.getAsString("CodiceProdotto") + " - " + prodotto.getAsString("Prodotto"));
            }
            // Snapshot that the title watcher compares against to detect later edits.
            articoloSelezionato = editTextTitolo.getText().toString();
            textViewCodProdotto.setText("Cod. " + prodotto.getAsString("CodiceProdotto"));

            // The product's unit is selected only if it exists in arrayListUDM. Setting its text
            // fires the unit watcher.
            int udmProdotto = prodotto.getAsInteger("idUDM");
            for (int c = 0; c < arrayListUDM.size(); c++) {
                ContentValues unitaMisura = arrayListUDM.get(c);
                if (udmProdotto == unitaMisura.getAsInteger("idUDM")) {
                    idUnitaMisura = udmProdotto;
                    spinnerUnitaMisura.setText(unitaMisura.getAsString("CodiceUDM"));
                    break;
                }
            }
            // spinnerUnitaMisura
            String tmpUnitaMisura = spinnerUnitaMisura.getText().toString().toLowerCase();
            if (tmpUnitaMisura.equals("ore") || tmpUnitaMisura.equals("h")) {
                if(idAttivita!=0)
                {
                    inserisciRigheStartStop(soloViaggi);
                    mostraStartStop(soloViaggi,true);
                }
            } else nascondiStartStop();

            // Cost and price are computed after the unit is known, because the km branch depends
            // on whether the unit counts hours.
            _gestioneCostoPrezzo();


            // di default setto le ore uguali alla durata del viaggio
            if(oreViaggio!=0)
            {
                // Travel hours prefill hours and minutes only when no StartStop is ticked, the
                // unit counts hours, and the type is a km type.
                if(checkInseriti == null || checkInseriti.size() == 0)
                {
                    ContentValues defOre = db.getRecord("Select * from UnitaMisura where defaultOre=1 and idUDM="+idUnitaMisura);
                    ContentValues rimborsoKm = db.getRecord("Select * from TipologiaSpese where rimborsoKm=1 and idTipologiaSpesa="+idTipologia);
                    if(defOre != null && rimborsoKm != null)
                    {
                        String durata = Utility.getOra(""+oreViaggio);
                        String minuti = Utility.getMinuti(""+oreViaggio);
                        editTextMinuti.setText(minuti);
                        editTextOre.setText(durata);
                    }

                }

            }


            // For materials, the quantity is what the price list allows minus what this activity's
            // rows already used; e.g. 10 allowed with 3 and 2 used gives 5, and any overuse gives
            // 0.
            if (arrayListTipologia.get(positionTipologia).getAsBoolean("Materiale")) {
                // sommo le quantita' gia' usate per questo prodotto nell'attivita'
                double spesomagazzino = 0;
                // An empty result leaves the sum at 0.
                ArrayList<ContentValues> query = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita, null);
                if (query.size() > 0) {
                    for (int c = 0; c < query.size(); c++) {
                        spesomagazzino += query.get(c).getAsDouble("Quantita");
                    }
                }

                // imposto la quantita prendedo il valore dal listino
                String codiceProdotto = String.valueOf(prodotto.getAsString("CodiceProdotto")).replace("'", "''");
                // Quotes in the product code are doubled for the SQL literal.
                ContentValues query_listino = db.getRecord("SELECT quantita FROM ListinoCorpo INNER JOIN ListinoTestata ON ListinoCorpo.idListino = ListinoTestata.idListino WHERE ListinoTestata.idAttivita = " + idAttivita + " and ListinoCorpo.CodiceProdotto = '" + codiceProdotto + "'");
                if (query_listino != null) {
                    if (query_listino.get("quantita") != null && !query_listino.getAsString("quantita").equals("")) {
                        double quantitaDisponibile = query_listino.getAsInteger("quantita") - spesomagazzino;
                        if (quantitaDisponibile >= 0) {
                            editTextQuantita.setText(Utility.formatNumero(quantitaDisponibile));
                        } else {
                            editTextQuantita.setText("0");
                        }
                    } else {
                        editTextQuantita.setText("");
                    }
                } else
                    editTextQuantita.setText("1");
            }
            // ------------------------------------------------------------------------------------------------------------------ //
            // Preleviamo le informazione che ci permettono di reperire la descrizione del prodotto
            ContentValues informazioniDitta = db.getRecord("select popolaDescRappConDescProd from Ditte where idDitta = " + Sessione.getIdDitta());

            // The company flag popolaDescRappConDescProd copies the product description into the
            // row description.
            if (informazioniDitta != null && informazioniDitta.get("popolaDescRappConDescProd") != null && informazioniDitta.getAsBoolean("popolaDescRappConDescProd"))
                editTextDescrizione.setText(prodotto.getAsString("Descrizione"));
        }
    }

    /**
     * Redraws the StartStop list, e.g. after GestisciRigheStartStop changed rows. The ticked set
     * is rebuilt only when it is empty, so the user's ticks survive, and arrotondaOre false keeps
     * the hour fields.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        String tmpUnitaMisura = spinnerUnitaMisura.getText().toString().toLowerCase();
        if (tmpUnitaMisura.equals("ore") || tmpUnitaMisura.equals("h")) {
            if (idAttivita != 0)
            {
                if(checkInseriti.size() == 0)
                    inserisciRigheStartStop(soloViaggi);
                mostraStartStop(soloViaggi,false);
            }
        } else nascondiStartStop();
        // Refreshes the camera icon, since attachments may have been added.
        _ricaricaIconaAllegati();
    }


    /**
     * Only ever switches the icon to the selected one. Pending attachments, or stored ones under
     * the row id or the next row id, trigger the switch; nothing resets it.
     */
    private void _ricaricaIconaAllegati()
    {
        // ------------------------------------------------------------------------------------------------------------------------- //
        // Verifico presenza allegati ed in caso visualizzo l'icona
        if (contenitoreAllegatiSalvati.size() > 0) {
            caricaFoto.setImageResource(R.drawable.fotocamera_sel);
        } else {
            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues result = db.getRecord("Select * from FileRimborsiRapportini where (idRapportinoDettaglio = " + idRapportinoDettaglio + " or idRapportinoDettaglio = " + db.getProssimoId(new RapportiniDettaglio()) + ")");
            if (result != null)
                caricaFoto.setImageResource(R.drawable.fotocamera_sel);
            db.close();
        }
        // ------------------------------------------------------------------------------------------------------------------------- //

    }


    /**
     * Rebuilds checkInseriti, allInseriti and checkAndataRitorno from the activity's finished
     * StartStop rows. Without a report id, only unlinked rows are taken and all are ticked. With a
     * report id, only rows already linked to the report are offered and ticked.
     */
    private void inserisciRigheStartStop(boolean soloViaggi)
    {
        DatabaseHandler db = new DatabaseHandler(this);
        ArrayList<ContentValues> lista = new ArrayList<>();
        int val = 0;
        if(checkInseriti.size() > 0 ) checkInseriti.clear();
        if(allInseriti.size() > 0 ) allInseriti.clear();
        if(checkAndataRitorno.size() > 0 ) checkAndataRitorno.clear();
        String query = "";
        if(idRapportino == 0) {
            val = 1;
            // oraStop not null keeps only finished timings.
            query = "select * from StartStop where idAttivita = " + idAttivita + " and (idRapportino is null) and oraStop is not null";
        }
        else query = "select * from StartStop where idAttivita = " + idAttivita + " and ((idRapportino = " + idRapportino + " and idrapportino <> 0) or idRapportino is null) and oraStop is not null";

        // Travel rows are those with a StartStopViaggi record. soloViaggi selects them; otherwise
        // they are excluded.
        if(soloViaggi) query +=" and idStartStop IN (Select idStartStop from StartStopViaggi)";
        else query +=" and idStartStop NOT IN (Select idStartStop from StartStopViaggi)";

        lista.addAll(db.eseguiQuery(query, null));
        for(int i=0; i<lista.size(); i++){
            if(val == 1) {

                //mostro solo se non hanno il link a un rapportino
                checkInseriti.add(lista.get(i).getAsInteger("idStartStop"));
                allInseriti.add(lista.get(i).getAsInteger("idStartStop"));
            }
            else{
                // With a report id the query also returns unlinked rows, but this test keeps only
                // the linked ones.
                if(lista.get(i).get("idRapportino")!=null)
                {
                   checkInseriti.add(lista.get(i).getAsInteger("idStartStop"));
                    allInseriti.add(lista.get(i).getAsInteger("idStartStop"));

                }
            }

        }
        // For travel, each offered row's round-trip flag comes from StartStopViaggi.andataRitorno,
        // with null treated as 0.
        if(soloViaggi)
        {
            checkAndataRitorno.clear();
            for(int i = 0;i<allInseriti.size();i++)
            {
                Integer startStop = allInseriti.get(i);
                ContentValues recordViaggio = db.getRecord("Select Coalesce(andataRitorno,0) as andataRitorno from StartStopViaggi where idStartStop="+startStop);
                if(recordViaggio!=null && recordViaggio.getAsInteger("andataRitorno")==1)
                {
                    checkAndataRitorno.add(startStop);
                }
            }

        }


        db.close();
    }

    private void nascondiStartStop()
    {
        linearStartStop.setVisibility(View.GONE);

    }


    /**
     * Rebuilds the StartStop rows with rounded start and end times and totals the ticked ones.
     * When arrotondaOre is true it writes the total into the hour and minute fields. Every
     * checkbox, delete and edit action calls it again with true.
     */
    private void mostraStartStop(final boolean soloViaggiF, boolean arrotondaOre) {
        linearStartStop.setVisibility(View.VISIBLE);
        if(linearStartStop.getChildCount() > 0) linearStartStop.removeAllViews();


        DatabaseHandler dh = new DatabaseHandler(this);
        String query;
        startStopArray = new ArrayList<ContentValues>();
        if (idRapportino == 0) {
            query = "select * from StartStop where idAttivita = " + idAttivita + " and (idRapportino is null) and oraStop is not null";
        }else{
            query = "select * from StartStop where idAttivita = " + idAttivita + " and ((idRapportino = " + idRapportino + " and idrapportino <> 0) or idRapportino is null) and oraStop is not null";
        }

        if(soloViaggiF){
            query = query + " and idStartStop IN (Select idStartStop from StartStopViaggi)";
        }else{
            query = query + " and idStartStop NOT IN (Select idStartStop from StartStopViaggi)";
        }
        startStopArray.addAll(dh.eseguiQuery(query, null));
        ContentValues parOrario = dh.getRecord("select arrotondaOrarioAttivita from Ditta_ParametriOrario where idDitta = "+Sessione.getIdDitta());
        dh.close();

        // The rounding step is 15 minutes unless the company parameter sets another non-zero step.
        int arrotondamento = 15;

        if(parOrario != null && (parOrario.get("arrotondaOrarioAttivita") != null && parOrario.getAsInteger("arrotondaOrarioAttivita") != 0)) {
            arrotondamento = parOrario.getAsInteger("arrotondaOrarioAttivita");
        }

        if(startStopArray.size() > 0) {
            int oreTotali = 0;
            int minuteTotali = 0;
            for (int i = 0; i < startStopArray.size(); i++) {
                LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View vi2 = inflater2.inflate(R.layout.singola_start_stop, null);
                linearStartStop.addView(vi2);
                final TextView txtOraStart, txtOraStop;
                final CheckBox check, checkAndataRit;
                final ImageView btnDelete, btnOriginal;
                final LinearLayout linearOrari, lineaDettaglioFusi, linearARDettaglio;

                txtOraStart = (TextView) vi2.findViewById(R.id.txtOraStart);
                txtOraStop = (TextView) vi2.findViewById(R.id.txtOraStop);
                check = (CheckBox) vi2.findViewById(R.id.checkRiga);
                checkAndataRit = (CheckBox) vi2.findViewById(R.id.raddoppiaDurata);
                btnDelete = (ImageView) vi2.findViewById(R.id.btnDelete);
                btnOriginal = (ImageView) vi2.findViewById(R.id.btnOriginal);
                linearOrari = (LinearLayout) vi2.findViewById(R.id.linearRigaOrari);
                lineaDettaglioFusi = (LinearLayout) vi2.findViewById(R.id.lineaDettaglioFusi);
                linearARDettaglio = (LinearLayout) vi2.findViewById(R.id.linearARstartStop);

                final int idStartStop = startStopArray.get(i).getAsInteger("idStartStop");
                Long oraStart, oraStop;

                // A manual start or stop, when present and non-zero, replaces the recorded one.
                if (startStopArray.get(i).get("oraStartMan") == null || startStopArray.get(i).getAsInteger("oraStartMan") == 0) {
                    oraStart = startStopArray.get(i).getAsLong("oraStart");
                } else {
                    oraStart = startStopArray.get(i).getAsLong("oraStartMan");
                }

                if (startStopArray.get(i).get("oraStopMan") == null || startStopArray.get(i).getAsInteger("oraStopMan") == 0) {
                    oraStop = startStopArray.get(i).getAsLong("oraStop");
                } else {
                    oraStop = startStopArray.get(i).getAsLong("oraStopMan");
                }

                // Recorded times, kept for the press-and-hold preview on btnOriginal.
                final String oraStartOri = startStopArray.get(i).getAsLong("oraStart") + "";
                final String oraStopOri = startStopArray.get(i).getAsLong("oraStop") + "";

                if (checkInseriti.contains(idStartStop)) {
                    check.setChecked(true);
                }else{
                    check.setChecked(false);
                }

                if (checkAndataRitorno.contains(idStartStop))
                {
                    checkAndataRit.setChecked(true);
                }else{
                    checkAndataRit.setChecked(false);
                }
                String oraIn = oraStart + "";
                // Times are 14-digit numbers whose characters 8-9 are the hour and 10-11 the
                // minutes; only values of that length are reformatted. The start is rounded down.
                if(oraIn.length() == 14) oraIn = oraIn.substring(8, 10) + ":" +
                        Utility.arrotondaValoriDifetto(arrotondamento, Utility.numberToOra(oraStart));

                String oraFi = oraStop + "";
                // The end is rounded up. A result of "60" moves to the next hour, e.g. hour 09
                // becomes "10:00".
                if(oraFi.length() == 14){
                    if(Utility.arrotondaValoriEccesso(arrotondamento, Utility.numberToOra(oraStop)).equals("60")){
                        int oraFiInt = Integer.parseInt(oraFi.substring(8, 10)) + 1;
                        oraFi = oraFiInt + "";
                        if(oraFiInt < 10) oraFi =  "0" + oraFiInt;
                        oraFi = oraFi + ":00";
                    }else if(Utility.arrotondaValoriEccesso(arrotondamento, Utility.numberToOra(oraStop)).equals("60")){
                        oraFi = oraFi.substring(8, 10)  + ":00";
                    }else {
                        oraFi = oraFi.substring(8, 10) + ":" + Utility.arrotondaValoriEccesso(arrotondamento, Utility.numberToOra(oraStop));
                    }
                }

                // Only ticked rows add to the total. Durations come from the rounded times:
                // rounded 08:00 to 10:15 gives 135 minutes, so diffHr 2 and diffMin 15.
                if (checkInseriti.contains(idStartStop)) {
                    String oraI = oraStart + "";

                    Calendar startOraCa = Calendar.getInstance();
                    startOraCa = Utility.numberToDataOraCalendar(oraStart);
                    startOraCa.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraI.substring(8, 10)));
                    startOraCa.set(Calendar.MINUTE, Integer.parseInt(Utility.arrotondaValoriDifetto(arrotondamento, Utility.numberToOra(oraStart))));

                    String oraF = oraStop + "";
                    Calendar stopOraCa = Calendar.getInstance();
                    stopOraCa = Utility.numberToDataOraCalendar(oraStop);
                    stopOraCa.set(Calendar.HOUR_OF_DAY, Integer.parseInt(oraF.substring(8, 10)));
                    stopOraCa.set(Calendar.MINUTE, Integer.parseInt(Utility.arrotondaValoriEccesso(arrotondamento, Utility.numberToOra(oraStop))));

                    long millis = startOraCa.getTimeInMillis();
                    long startSeconds = millis/1000;
                    long minutesStartTot = startSeconds/60;
                    long millis2 = stopOraCa.getTimeInMillis();
                    long stopSeconds = millis2/1000;
                    long minutesStopTot = stopSeconds/60;
                    int durataMinuti = (int) (minutesStopTot - minutesStartTot);

                    int diffHr = durataMinuti/60;
                    int diffMin = durataMinuti % 60;

                    // Travel rows take their minutes from Utility.calcolaDurataStartStop, doubled
                    // for a round trip; e.g. 50 doubled is 100, which gives 1 hour and 40 minutes.
                    // A value of 59 or less stays as minutes.
                    if(soloViaggiF) {

                    	int durata = Utility.calcolaDurataStartStop(idAttivita, RapportinoDettaglioActivity.this, idStartStop, 0);

                    	if(checkAndataRitorno.contains(idStartStop)) durata = durata*2;

						if (durata != 0 && durata > 59) {
							diffHr = durata/60;
							durata = durata%60;
						}else{
							diffHr = 0;
						}

						oreTotali = oreTotali + diffHr;
						minuteTotali = minuteTotali + durata;

						// Each addition is at most 59 minutes onto a total of at most 59, so a
						// single carry of 60 is enough.
						if(minuteTotali > 59){
							oreTotali = oreTotali + 1;
							minuteTotali = minuteTotali - 60;
						}

                    	linearARDettaglio.setVisibility(View.VISIBLE);
                    }else{
                    	oreTotali = oreTotali + diffHr;
						minuteTotali = minuteTotali + diffMin;
						
						if (minuteTotali > 59) {
	                        oreTotali = oreTotali + 1;
	                        minuteTotali = minuteTotali - 60;
	                    }
                    	linearARDettaglio.setVisibility(View.INVISIBLE);
                    }

                }



                // With time zones on, travel rows show start and stop cities and UTC offsets.
                // Offsets are stored in milliseconds, e.g. -3600000 shows ", UTC-1".
                if(soloViaggiF && gestione_fuso_orario){

					lineaDettaglioFusi.setVisibility(View.VISIBLE);

					DatabaseHandler dhGestioneFusi = new DatabaseHandler(this);
					String sqlFusiOrari = "select * from StartStopViaggi where idStartStop = "+ idStartStop;
					ContentValues datiFuso = dhGestioneFusi.getRecord(sqlFusiOrari);
					dhGestioneFusi.close();

					if(datiFuso != null && datiFuso.size() > 0) {
                        String fusoStartText = "", fusoEndText = "";
					    if (datiFuso.containsKey("fusoStart") && datiFuso.containsKey("fusoStop")){
                            int fusoStart = datiFuso.getAsInteger("fusoStart");
                            int fusoEnd = datiFuso.getAsInteger("fusoStop");

                            String segnoFuso = ", UTC+";
                            if(fusoStart < 0){
                                segnoFuso = ", UTC-";
                                fusoStart = fusoStart * -1;
                            }

                            String segnoFusoS = ", UTC+";
                            if(fusoEnd < 0){
                                segnoFusoS = ", UTC-";
                                fusoEnd = fusoEnd * -1;
                            }

                            fusoStartText = segnoFuso + TimeUnit.MILLISECONDS.toHours(fusoStart);
                            fusoEndText = segnoFusoS + TimeUnit.MILLISECONDS.toHours(fusoEnd);
                        }

						
						if(datiFuso.get("cittaStart") != null) ((TextView) vi2.findViewById(R.id.txtFusoStart)).setText(datiFuso.get("cittaStart").toString()+ fusoStartText);
						if(datiFuso.get("cittaStop") != null) ((TextView) vi2.findViewById(R.id.txtFusoStop)).setText(datiFuso.get("cittaStop").toString() + fusoEndText);
					}
				}


                // When the order has a price list, the hour fields are set to 0 instead of the
                // StartStop total.
                ContentValues idListinoContentValues = dh.getRecord("SELECT idListino from ListinoTestata where idOrdinePreventivo="+idCommessa);

                if(arrotondaOre) {
                    if (idListinoContentValues != null) {
                        editTextOre.setText("0");
                    } else {
                        editTextOre.setText(oreTotali + "");
                    }
                }

				// round the minutes down to a multiple of the rounding step
				// The running total itself stays unrounded, so the total is rounded once and the
				// minutes of rows below the step still add up.
				int minutiArrotondati = minuteTotali;
				// With a step of 15, for example, 50 minutes becomes 45 and 10 becomes 0.
				if(minutiArrotondati < arrotondamento){
					minutiArrotondati = 0;
				}else{
                    if((minutiArrotondati % arrotondamento) != 0)
                    {
                        while((minutiArrotondati % arrotondamento) != 0) minutiArrotondati = minutiArrotondati-1;
                    }
                }

                if(arrotondaOre) {
                    if (idListinoContentValues != null) {
                        editTextMinuti.setText("0");
                    } else {
                        editTextMinuti.setText(minutiArrotondati + "");
                    }
                }

				String inizio = (getString(R.string.inizio)+ ": " + oraIn);
				txtOraStart.setText(inizio);

				String fine = (getString(R.string.fine)+ ": " + oraFi);
				txtOraStop.setText(fine);

				final TextView txtStart = txtOraStart;
				final TextView txtStop = txtOraStop;

                // Ticking or unticking updates checkInseriti and redraws the list, so the totals
                // update at once.
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkInseriti.add(idStartStop);
                            mostraStartStop(soloViaggiF, true);
                        }else{
                            // The Integer cast selects remove(Object); a plain int would be taken
                            // as a list index.
                            checkInseriti.remove((Integer) idStartStop);
                            mostraStartStop(soloViaggiF, true);
                        }
                    }
                });

                checkAndataRit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkAndataRitorno.add(idStartStop);
                            mostraStartStop(soloViaggiF, true);
                        }else{
                            checkAndataRitorno.remove((Integer) idStartStop);
                            mostraStartStop(soloViaggiF, true);
                        }
                    }
                });

                // Pressing shows the recorded times; releasing restores the rounded text captured
                // when the listener was built. Returning true keeps the touch stream coming to
                // this listener.
                btnOriginal.setOnTouchListener(new View.OnTouchListener() {
                    String oraArrotondataStart = txtStart.getText().toString();
                    String oraArrotondataStop = txtStop.getText().toString();
                    
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                txtStart.setText(getString(R.string.inizio) + ": " + oraStartOri.substring(8, 10) + ":" + oraStartOri.substring(10, 12));
                                txtStop.setText(getString(R.string.fine) + ": " + oraStopOri.substring(8, 10) + ":" + oraStopOri.substring(10, 12));
                                break;
                            case MotionEvent.ACTION_UP:
                                txtStart.setText(oraArrotondataStart);
                                txtStop.setText(oraArrotondataStop);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                break;
                        }

                        return true;
                    }
                });

                // After confirmation, the StartStop row is deleted from the database and the list
                // is redrawn.
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Utility.mostraConfermaDialog(RapportinoDettaglioActivity.this, getString(R.string.attenzione), getString(R.string.avvisio_eliminazione_riga), getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        DatabaseHandler db = new DatabaseHandler(RapportinoDettaglioActivity.this);
                                        String sql = "delete from StartStop where idStartStop = "+idStartStop;
                                        db.getReadableDatabase().execSQL(sql);
                                        db.close();

                                        mostraStartStop(soloViaggiF, true);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        break;
                                }
                            }
                        });


                    }
                });

                final int arrotondamento1 = arrotondamento;
                // Tapping the times opens GestisciRigheStartStop with the offered ids and the
                // rounding step; onResume redraws the list after it returns.
                linearOrari.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(RapportinoDettaglioActivity.this, GestisciRigheStartStop.class);
                        intent.putExtra("idAttivita", idAttivita);
                        intent.putIntegerArrayListExtra("inseriti", allInseriti);
                        intent.putExtra("arrotondamento", arrotondamento1);
                        startActivity(intent);
                    }
                });

            }

        }
    }

    /**
     * Recomputes the price from the cost through regolaListino. Both fields accept a comma decimal
     * and count as 0 when empty or unparsable. With a rule, the discounted result replaces the
     * price; e.g. a rule price of 200 with sconti 10 gives 180.0. Without a rule, the price is
     * left alone and sconti is reset to 0.
     */
    private void _calcolaPrezzoDaRegolaListino() {

        double costo = 0;

        if(!editTextCosto.getText().toString().equals("")){
            try{
                costo = Double.parseDouble(editTextCosto.getText().toString().replace(",","."));
            }catch (Exception e){
                costo = 0;
            }
        }

        double prezzo = 0;

        if(!editTextPrezzo.getText().toString().equals("")){
            try{
                prezzo = Double.parseDouble(editTextPrezzo.getText().toString().replace(",","."));
            }catch (Exception e){
                prezzo = 0;
            }
        }

        prezzoListino = Utility.calcolaPrezzoDaCostoConRegola(regolaListino, costo, prezzo);
        if(!regolaListino.equals("")){
            double prezzoScontato = prezzoListino;
            if(sconti != 0) prezzoScontato = prezzoListino - ((sconti * prezzoListino) /100);
            // Writing the price does not re-enter this method, because only the cost field has a
            // watcher that calls it.
            editTextPrezzo.setText(prezzoScontato+"");
        }else{
            sconti = 0;
        }

    }

    /**
     * Prepares a km reimbursement row. It uses the vehicle tariff as cost and the default km unit;
     * for a private vehicle it also selects the km type and ticks reimbursement. The quantity is
     * the distance, doubled for a round trip.
     */
    private void _predisponiRigaRimborso() {
        int iteratore;

        boolean privato = false;
        DatabaseHandler dh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        ContentValues veicolo = dh.getRecord("Select * from Veicoli where idVeicolo="+idVeicolo);

        if(veicolo != null) {
            try{
                double costo = veicolo.getAsDouble("tariffa");
                editTextCosto.setText(costo + "");

                if(veicolo.get("privato") != null) privato = veicolo.getAsBoolean("privato");
            }catch (Exception e){
                 privato = false;
            }
        }

        ContentValues tipologiaRimborsoKm = dh.getRecord("Select * from TipologiaSpese where rimborsoKm=1");
        ContentValues uniMisRimborsoKm = dh.getRecord("Select * from UnitaMisura where defaultRimborso=1");
        dh.close();

        if(uniMisRimborsoKm != null) {
            idUnitaMisura = uniMisRimborsoKm.getAsInteger("idUDM");
            // Blanking first makes the unit watcher run once with an empty unit before the real
            // code is set.
            spinnerUnitaMisura.setText("");
            spinnerUnitaMisura.setText(uniMisRimborsoKm.getAsString("CodiceUDM"));
        }

        // The km type is chosen only for private vehicles, and its position is found before the
        // text is set.
        if(tipologiaRimborsoKm != null && privato) {
            idTipologia = tipologiaRimborsoKm.getAsInteger("idTipologiaSpesa");
            for (iteratore = 0; iteratore < arrayListTipologia.size(); iteratore++){
                if(idTipologia == arrayListTipologia.get(iteratore).getAsInteger("idTipologiaSpesa")){
                    positionTipologia = iteratore;
                    break;
                }
            }
            spinnerTipologia.setText("");
            spinnerTipologia.setText(tipologiaRimborsoKm.getAsString("TipologiaSpesa"));
        }

        if(privato) checkBoxRimborso.setChecked(true);

        if(andata_ritorno) {
            editTextQuantita.setText((distanza * 2) + "");
        }else{
            editTextQuantita.setText(distanza + "");
        }
    }

    /**
     * Offers the company deposits that are not vertical warehouses and are either free or tied to
     * an order of this customer. With several, a dialog opens, and tapping the title reopens it.
     * With exactly one, it is chosen at once. With none, nothing happens and no product list is
     * loaded.
     */
    private void _mostraSelezioneDeposito() {
        DatabaseHandler dbh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        final ArrayList<ContentValues> arrayListDepositi = dbh.eseguiQuery("Select * from Depositi where idDitta=" + Sessione.getIdDitta() + " and (coalesce(idOrdinePreventivo, 0) = 0 or idOrdinePreventivo in (select idOrdinePreventivo from OrdiniPreventivi where idAnagrafica=" + idCliente + ")) and COALESCE(idMagazzinoVerticale, 0) = 0", null);
        dbh.close();
        String[] depositi = new String[arrayListDepositi.size()];
        for (int i = 0; i < arrayListDepositi.size(); i++) {
            ContentValues currentDeposito = arrayListDepositi.get(i);
            depositi[i] = currentDeposito.getAsString("descrizione");
        }

        if (depositi.length > 1) {
            Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito), depositi, RapportinoDettaglioActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selezionaDeposito(which, arrayListDepositi);
                }
            }, true);

            editTextTitolo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.mostraSelezioneDialog(getString(R.string.messaggio_deposito), depositi, RapportinoDettaglioActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selezionaDeposito(which, arrayListDepositi);
                        }
                    }, true);
                }
            });
        }

        if (depositi.length > 0 && depositi.length == 1)
            selezionaDeposito(0, arrayListDepositi);
    }

    /**
     * Loads the material product list off the main thread and installs it as the title's dropdown
     * adapter. The list is limited to the price list's stock products when an order has a price
     * list with products of this type and "all products" is unticked.
     */
    private void abilitaMateriale() {
        // Read on the main thread before the task starts; the background code uses this copy.
        final boolean checkprodotti = checkBoxProdotti.isChecked();

        AsyncTask<Void, Integer, ArrayList<String>> asyncTask = new AsyncTask<Void, Integer, ArrayList<String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The title is disabled while loading. "loading..." is shown only for a new row,
                // so a saved title is not overwritten.
                editTextTitolo.setEnabled(false);
                if (idRapportinoDettaglio == 0)
                    editTextTitolo.setText("loading...");
            }

            @Override
            protected ArrayList<String> doInBackground(Void... voids) {

                DatabaseHandler databaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this);
                String condizioneProdotti = "";
                boolean listinoTrovato = false;
                boolean condizioneFiltroAttivo = false;

                // con una commessa e senza "tutti i prodotti" si filtra sui prodotti del listino
                if (idCommessa != 0 && !checkprodotti){
                    // The activity's price list takes precedence over the order's.
                    ContentValues testListino = null;
                    if (idAttivita != 0)
                        testListino = databaseHandler.getRecord("Select * from ListinoTestata where idAttivita=" + idAttivita);

                    if (testListino == null){
                        testListino = databaseHandler.getRecord("Select * from ListinoTestata where idOrdinePreventivo=" + idCommessa);
                    }
                    if (testListino != null) {
                        listinoTrovato = true;
                        int idListino = testListino.getAsInteger("idListino");
                        // True when the price list has any product of the selected type; only then
                        // is the list used as a filter.
                        ContentValues condizione = databaseHandler.getRecord("select case when exists (select * from ListinoCorpo inner join Prodotti on ListinoCorpo.CodiceProdotto = Prodotti.CodiceProdotto where ListinoCorpo.idListino = " + idListino + " and Prodotti.idTipologiaSpesa = " + idTipologia + ") then 1 else 0 end as presentiProdotti");
                        condizioneFiltroAttivo = condizione.getAsBoolean("presentiProdotti");
                        if (condizioneFiltroAttivo) {
                            ArrayList<ContentValues> elencoProdotti = databaseHandler.eseguiQuery("SELECT Prodotti.idProdotto from ListinoCorpo INNER JOIN Prodotti On Prodotti.CodiceProdotto = ListinoCorpo.CodiceProdotto INNER JOIN TipoProdotto On Prodotti.idTipologia = TipoProdotto.idTipoProdotto WHERE magazzino=1 and ListinoCorpo.idListino=" + idListino, null);
                            for (int idx = 0; idx < elencoProdotti.size(); idx++)
                                condizioneProdotti += elencoProdotti.get(idx).getAsInteger("idProdotto").intValue() + ",";
                        }
                    }
                }
                // Builds the IN filter, e.g. ids 5 and 9 give " and Prodotti.idProdotto in (5,9)".
                // A price list that has products of this type but none in stock gives "in (0)",
                // which matches nothing.
                if (!condizioneProdotti.equals("")) {
                    condizioneProdotti = condizioneProdotti.substring(0, condizioneProdotti.length() - 1);
                    condizioneProdotti = " and Prodotti.idProdotto in (" + condizioneProdotti + ")";
                }
                else if (listinoTrovato && condizioneFiltroAttivo)
                    condizioneProdotti = " and Prodotti.idProdotto in (0)";

                String condizioneCategoria = "";
                if (idFiltroCategoria != 0){
                    condizioneCategoria = " and Prodotti.idCategoria = " + idFiltroCategoria;
                }

                // With no company row the bill-of-materials search stays on (1); a row holding a
                // null value turns it off (0).
                ArrayList<ContentValues> arrayRicerca = databaseHandler.eseguiQuery("SELECT Ditte.ricercaProdottiConDistintaBase FROM Ditte WHERE idDitta = " + Sessione.getIdDitta(), null);
                int ricercaProdottiConDistintaBase = 1;
                if (arrayRicerca.size() > 0)
                    ricercaProdottiConDistintaBase = arrayRicerca.get(0).get("ricercaProdottiConDistintaBase") != null ? arrayRicerca.get(0).getAsInteger("ricercaProdottiConDistintaBase") : 0;
                ArrayList<ContentValues> array = new ArrayList<ContentValues>();
                if (ricercaProdottiConDistintaBase == 1) {
                    // Spare parts from the bill of materials. Each is added right after its
                    // parent, with CodiceProdotto rewritten to "parent code-->part code" and its
                    // own "code - name" kept as ProdottoOriginale.
                    ArrayList<ContentValues> arrayRicambi = databaseHandler.eseguiQuery("Select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto,AssDistintaBase.idProdotto as idProdottoPadre, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti inner join AssDistintaBase on Prodotti.idProdotto=AssDistintaBase.idSottoProdotto left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where AssDistintaBase.ricambio = 1 " + condizioneCategoria, null);
                    ArrayList<ContentValues> arrayProdottiEDettagli = null;
                    if (!checkprodotti)
                        arrayProdottiEDettagli = databaseHandler.eseguiQuery("select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + idTipologia + " and Prodotti.idDitta=" + Sessione.getIdDitta() + condizioneProdotti + condizioneCategoria + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                    else
                        arrayProdottiEDettagli = databaseHandler.eseguiQuery("select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + idTipologia + " and Prodotti.idDitta=" + Sessione.getIdDitta() + condizioneCategoria + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);

                    for (int i = 0; i < arrayProdottiEDettagli.size(); i++) {
                        ContentValues prodottoOrDettaglio = arrayProdottiEDettagli.get(i);
                        String idProdotto = prodottoOrDettaglio.getAsString("idProdotto");
                        array.add(prodottoOrDettaglio);
                        for (int x = 0; x < arrayRicambi.size(); x++) {
                            ContentValues prod = arrayRicambi.get(x);
                            if (prod.getAsString("idProdottoPadre").equals(idProdotto)) {
                                prod.put("ProdottoOriginale", prod.getAsString("CodiceProdotto") + " - " + prod.getAsString("Prodotto"));
                                prod.put("CodiceProdotto", Utility.getCodiceProdottoConAlternativi(prodottoOrDettaglio) + "-->" + Utility.getCodiceProdottoConAlternativi(prod));
                                array.add(prod);
                            }
                        }
                    }
                } else {
                    if (!checkprodotti)
                        array = databaseHandler.eseguiQuery("select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + idTipologia + " and Prodotti.idDitta=" + Sessione.getIdDitta() + condizioneProdotti + condizioneCategoria + "  order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                    else
                        array = databaseHandler.eseguiQuery("select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + idTipologia + " and Prodotti.idDitta=" + Sessione.getIdDitta() + condizioneCategoria + "  order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                }
                ArrayList<String> arrayprodotti = new ArrayList<String>();
                ArrayList<ContentValues> prodottiFiltrati = new ArrayList<ContentValues>();
                // With an activity and a subject, the subject's material products are listed
                // first, marked "(F)".
                if (idAttivita != 0 && idSoggetto != 0) {
                    prodottiFiltrati.addAll(databaseHandler.eseguiQuery("select distinct Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from VistaRigheDettaglioSoggetti inner join Prodotti ON VistaRigheDettaglioSoggetti.idProdotto = Prodotti.idProdotto inner join TipologiaSpese ON TipologiaSpese.idTipologiaSpesa = Prodotti.idTipologiaSpesa left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where VistaRigheDettaglioSoggetti.idSoggetto = " + idSoggetto + " and TipologiaSpese.Materiale = 1 order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null));
                    prodottiFiltrati.addAll(databaseHandler.eseguiQuery("select distinct Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto from VistaRigheDettaglioSoggetti inner join Prodotti ON VistaRigheDettaglioSoggetti.idProdotto = Prodotti.idProdotto inner join TipologiaSpese ON TipologiaSpese.idTipologiaSpesa = Prodotti.idTipologiaSpesa where VistaRigheDettaglioSoggetti.idSoggetto = " + idSoggetto + " and TipologiaSpese.Materiale = 1 " + condizioneCategoria, null));
                }

                // prodotti del soggetto in evidenza, marcati con (F)
                ArrayList<String> idProdottoInEvidenza = new ArrayList<String>();
                // Featured items read "(F) id - code - name". Their ids are kept so the main list
                // can skip them.
                for ( int idxProdottoInEvidenza=0 ; idxProdottoInEvidenza < prodottiFiltrati.size() ; idxProdottoInEvidenza++ ) {
                    ContentValues prodottoInEvidenza = prodottiFiltrati.get(idxProdottoInEvidenza);
                    arrayprodotti.add("(F) " + prodottoInEvidenza.getAsString("idProdotto") + " - " + Utility.getCodiceProdottoConAlternativi(prodottiFiltrati.get(idxProdottoInEvidenza)) + " - " + prodottoInEvidenza.getAsString("Prodotto"));
                    idProdottoInEvidenza.add(idxProdottoInEvidenza, prodottoInEvidenza.getAsString("idProdotto"));
                }

                databaseHandler.close();
                int numProdotti = array.size();
                for (int i = 0; i < numProdotti; i++) {
                    ContentValues record = array.get(i);
                    // i prodotti già in evidenza non vengono ripetuti
                    if (idProdottoInEvidenza.contains(record.getAsString("idProdotto")))
                        continue;

                    // Items without a code are left out. Items read "id - code - name", and the
                    // adapter takes the id from the text before the first "-".
                    if (record.get("CodiceProdotto") != null){
                        String codiceConAlternativi = (record.getAsString("CodiceProdotto").contains("-->") ? record.getAsString("CodiceProdotto") : Utility.getCodiceProdottoConAlternativi(record));
                        arrayprodotti.add(record.getAsString("idProdotto") + " - " + codiceConAlternativi + " - " + record.getAsString("Prodotto"));
                    }
                }
                return arrayprodotti;
            }

            @Override
            protected void onPostExecute(final ArrayList<String> arrayListProdotti) {
                super.onPostExecute(arrayListProdotti);

                MultiFilterAdapter<String> arrayAdapterProdotti = new MultiFilterAdapter<String>(RapportinoDettaglioActivity.this, android.R.layout.simple_list_item_1, arrayListProdotti) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = inflater.inflate(R.layout.list_row, null);
                        }

                        String item = this.getItem(position);
                        if (item != null) {
                            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
                            if (text != null) {
                                // l'id del prodotto precede il primo "-"
                                String code = item.substring(0, item.indexOf("-"));
                                // For example, "(F) 12 - A1 - Valve" gives the code "12": the tag
                                // carries 12 and the text shows "A1 - Valve".
                                if (code.contains("(F)"))
                                    code = code.replace("(F)", "").trim();

                                convertView.setTag(Integer.parseInt(code.trim()));
                                String description = item.substring(item.indexOf("-") + 2);
                                text.setText(description);
                            }
                        }
                        return convertView;
                    }
                };

                editTextTitolo.setAdapter(arrayAdapterProdotti);
                editTextTitolo.setEnabled(true);
                // The "loading..." text of a new row is cleared, unless a product from the intent
                // has already filled the title.
                if (idRapportinoDettaglio == 0) {
                    if (idProdottoInsert == 0)
                        editTextTitolo.setText("");
                }

                try (DatabaseHandler databaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this)) {
                    ContentValues testListino = null;
                    if (idAttivita != 0)
                        testListino = databaseHandler.getRecord("Select * from ListinoTestata where idAttivita=" + idAttivita);

                    if (testListino == null)
                        testListino = databaseHandler.getRecord("Select * from ListinoTestata where idOrdinePreventivo=" + idCommessa);

                    // The "all products" option appears only when the activity or the order has a
                    // price list.
                    if (testListino != null) {
                        linearTuttiProdotti.setVisibility(View.VISIBLE);
                    }
                }
                linearScan.setVisibility(View.VISIBLE);
            }
        };

        asyncTask.execute();

        // A threshold of 0 lets the dropdown open with empty text.
        editTextTitolo.setThreshold(0);
        editTextTitolo.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(RapportinoDettaglioActivity.this, android.R.drawable.arrow_down_float), null);
        editTextTitolo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // tocco sull'ultimo sesto a destra (la freccia) apre l'elenco
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a tap on the right sixth, where the arrow is drawn, opens the list.
                    // Returning false lets the field handle the touch as well.
                    if (event.getX() > (v.getWidth() / 6) * 5) {
                        editTextTitolo.showDropDown();
                    }
                }
                return false;
            }
        });
        textViewCodProdotto.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the chosen deposit on the report header, both in the database and in
     * testataRapportino, so controlloDeposito passes next time. It then removes the title hooks
     * and loads the product list.
     */
    private void selezionaDeposito(int which, ArrayList<ContentValues> arrayListDepositi) {
        Integer idDeposito = arrayListDepositi.get(which).getAsInteger("idDeposito");
        idDeposito.intValue();
        DatabaseHandler dh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        ContentValues cv = new ContentValues();
        cv.put("idDeposito", idDeposito);
        ContentValues cv1 = new ContentValues();
        cv1.put("idRapportino", idRapportino);
        dh.update(new Rapportini(),cv,cv1);
        dh.close();
        testataRapportino.put("idDeposito", idDeposito);
        editTextTitolo.setOnClickListener(null);
        editTextTitolo.setCompoundDrawables(null, null, null, null);
        abilitaMateriale();
    }

    /**
     * With stock movement from reports off, no deposit is needed. With it on, the header deposit
     * must be above 0; a null header or a null deposit throws and counts as false.
     */
    private boolean controlloDeposito() {
        if (Sessione.isMovimentaMagDaRapp()) {
            try {
                if (testataRapportino.getAsInteger("idDeposito") > 0) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception ex) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Loads every unit of measure into arrayListUDM.
     */
    private void popolaUnitaMisura() {
        DatabaseHandler dbh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        arrayListUDM = dbh.eseguiQuery("select * from UnitaMisura", null);
        dbh.close();
    }


    /**
     * Reloads the lines of idCommessa and selects the first one. Allowed lines are those of type
     * 2, those whose semaforo is not "ROSSO", and those with possInsRapp, all limited to tipoRiga
     * 0 or null. With CENCO on and an activity set, the first line's cost centre is applied or
     * cleared.
     */
    private void popolaDettaglioCommessa(){

        idDettaglioCommessa=0;
        // Clearing the text fires the line watcher with id 0, which clears the activity.
        spinnerDettaglioCommessa.setText("");

        DatabaseHandler dHandler = new DatabaseHandler(this);
        arrayListDettagliCommesse =
                dHandler.eseguiQuery("select * from OrdiniPreventivi inner join OrdiniPreventiviDettaglio on OrdiniPreventivi.idOrdinePreventivo=OrdiniPreventiviDettaglio.idOrdinePreventivo " +
                        "LEFT JOIN CentriDiCosto on CentriDiCosto.idCentroDiCosto = OrdiniPreventiviDettaglio.idCentroDiCosto "+
                        " where OrdiniPreventiviDettaglio.idOrdinePreventivo="+idCommessa+
                        " and ((OrdiniPreventiviDettaglio.idTipoCommessa=2 or coalesce(OrdiniPreventiviDettaglio.semaforo, '') <>'ROSSO' or COALESCE(possInsRapp,0)=1) and (tipoRiga=0 or tipoRiga IS NULL))",null);

        dHandler.close();

        if(arrayListDettagliCommesse.size()>0){
            idDettaglioCommessa = arrayListDettagliCommesse.get(0).getAsInteger("idOrdinePreventivoDettaglio");
            // Fires the line watcher, which reloads the activities for this line.
            spinnerDettaglioCommessa.setText(Utility.getTestoDettaglioOrdine(arrayListDettagliCommesse.get(0),
                    RapportinoDettaglioActivity.this));

            if(Utility.verificaSezioneOpzionaleAttiva("CENCO",RapportinoDettaglioActivity.this)&& idAttivita!=0){
                if(arrayListDettagliCommesse.get(0).get("idCentroDiCosto")!=null&&!arrayListDettagliCommesse.get(0).getAsString("idCentroDiCosto").equals("")){
                    idCentroDiCosto = arrayListDettagliCommesse.get(0).getAsInteger("idCentroDiCosto");
                    spinnerCDC.setText(arrayListDettagliCommesse.get(0).getAsString("Nome"));
                }
                else{
                    idCentroDiCosto = 0;
                    spinnerCDC.setText("");
                }
            }
        }
    }


    /**
     * Rebuilds arrayListAttivita for the current line. It takes the open activities plus, in edit
     * mode, the row's own activity, or for a new row any activity already on the report.
     * Descriptions gain the ticket code and subject name, a blank entry is put first, and the
     * entry matching dati, or else the blank one, is selected.
     */
    private void popolaAttivita(ContentValues dati){

        idAttivita=0;
        // Fires the activity watcher with id 0, hiding the subject details until a new selection
        // is made.
        spinnerAttivita.setText("");

        DatabaseHandler dHandler = new DatabaseHandler(this);

        if(idRapportinoDettaglio != 0) {
            arrayListAttivita = dHandler.eseguiQuery("select Attivita.*, ScadenziarioSoggetti.nome, CentriDiCosto.nome as nomeCentro  " +
                    "from Attivita " +
                    " left join CentriDiCosto on CentriDiCosto.idCentroDiCosto = Attivita.idCentroDiCosto " +
                    " left join ScadenziarioSoggetti on Attivita.idSoggetto = ScadenziarioSoggetti.idSoggetto" +
                    " where Attivita.idOrdinePreventivoDettaglio=" + idDettaglioCommessa
                    + " and (Attivita.Conclusa=0 or Attivita.idAttivita=(select idAttivita from RapportiniDettaglio where idRapportinoDettaglio="+idRapportinoDettaglio+"))", null);
        }
        else{
            arrayListAttivita = dHandler.eseguiQuery("select Attivita.*, ScadenziarioSoggetti.nome, CentriDiCosto.nome as nomeCentro  " +
                    "from Attivita" +
                    " left join CentriDiCosto on CentriDiCosto.idCentroDiCosto = Attivita.idCentroDiCosto " +
                    " left join ScadenziarioSoggetti on Attivita.idSoggetto = ScadenziarioSoggetti.idSoggetto" +
                    " where Attivita.idOrdinePreventivoDettaglio=" + idDettaglioCommessa
                    + " and (Attivita.Conclusa=0 or Attivita.idAttivita IN(select idAttivita FROM RapportiniDettaglio where idRapportino = "+idRapportino+"))", null);

        }
        dHandler.close();

        for(int i = 0; i < arrayListAttivita.size(); i++){

            // A ticket code prefixes the description, e.g. "T12" and "Repair" give "T12 - Repair".
            String cod = arrayListAttivita.get(i).getAsString("codTicket");

            if(cod != null){

                if(!cod.equals("") && !cod.equals("null")){

                    String desc = arrayListAttivita.get(i).getAsString("Descrizione");


                    String tmpDesc = cod+ " - " + desc;
                    arrayListAttivita.get(i).put("Descrizione",tmpDesc);

                }
            }

            try{

                String idSoggetto = arrayListAttivita.get(i).getAsString("idSoggetto");
                String nomeSoggetto = arrayListAttivita.get(i).getAsString("nome");

                if(idSoggetto != null){

                    if(!idSoggetto.equals("") && !idSoggetto.equals("null")){

                        if(nomeSoggetto != null && !nomeSoggetto.equals("") && !nomeSoggetto.equals("null")){

                            String desc = arrayListAttivita.get(i).getAsString("Descrizione");

                            // The subject is appended as " (label: name)", and setActivityText
                            // strips it again for the field text.
                            String tmpDesc = desc+ " ("+getString(R.string.soggetto)+": " + nomeSoggetto+")";
                            arrayListAttivita.get(i).put("Descrizione",tmpDesc);

                        }
                    }
                }
            }
            catch (Exception e){}

        }

        ContentValues tempValues = new ContentValues();
        tempValues.put("idAttivita", 0);
        tempValues.put("Descrizione","");

        // The blank first entry with id 0 lets the user choose no activity.
        arrayListAttivita.add(0,tempValues);

        if(dati!=null){

            for(int i=0;i<arrayListAttivita.size();i++){

                ContentValues val = arrayListAttivita.get(i);

                // Matching by idAttivita selects the requested activity and its cost centre.
                // Without a match, idAttivita stays 0.
                if(val.getAsInteger("idAttivita").equals(dati.getAsInteger("idAttivita"))) {

                    idAttivita = val.getAsInteger("idAttivita");
                    spinnerAttivita.setText(setActivityText(val.getAsString("Descrizione"),RapportinoDettaglioActivity.this));

                    if(Utility.verificaSezioneOpzionaleAttiva("CENCO",RapportinoDettaglioActivity.this)){
                        if(val.get("idCentroDiCosto")!=null && !val.getAsString("idCentroDiCosto").equals("")){
                            idCentroDiCosto = val.getAsInteger("idCentroDiCosto");
                            spinnerCDC.setText(val.getAsString("nomeCentro"));
                        }
                    }

                    return;
                }
            }

        } else {

            // Always true once the blank entry has been added, so entry 0, meaning no activity, is
            // selected.
            if (arrayListAttivita.size() > 0) {
                idAttivita = arrayListAttivita.get(0).getAsInteger("idAttivita");
                spinnerAttivita.setText(setActivityText(arrayListAttivita.get(0).getAsString("Descrizione"),RapportinoDettaglioActivity.this));

                if(Utility.verificaSezioneOpzionaleAttiva( "CENCO", RapportinoDettaglioActivity.this)) {
                    ContentValues val = arrayListAttivita.get(0);
                    if (val.get("idCentroDiCosto") != null && !val.getAsString("idCentroDiCosto").equals("")) {
                        idCentroDiCosto = val.getAsInteger("idCentroDiCosto");
                        spinnerCDC.setText(val.getAsString("nomeCentro"));
                    }
                }
            }

        }


    }

    /**
     * Loads a saved row into the form. Order, line, activity, type and unit are set in that order,
     * because each setText fires the watcher that fills the next list. Title, quantity, cost and
     * price are set afterwards, so the saved values overwrite the defaults those watchers write.
     */
    private void impostaValoriModificati(){
        findViewById(R.id.linearContainer).requestFocus();
        DatabaseHandler dHandler = new DatabaseHandler(this);
        ContentValues filtri = new ContentValues();

        filtri.put("idRapportinoDettaglio", idRapportinoDettaglio);

        ArrayList<ContentValues> dettMod = dHandler.eseguiQuery("select RapportiniDettaglio.*, Prodotti.CodiceProdotto from RapportiniDettaglio " +
                "left join Prodotti on RapportiniDettaglio.idProdotto=Prodotti.idProdotto where idRapportinoDettaglio="+idRapportinoDettaglio ,null);

        if(dettMod.size()>0){
            datiModifica=dettMod.get(0);
            try{
                // A missing or unreadable noRigaInStampa leaves the value from the intent.
                nascosta = datiModifica.getAsBoolean("noRigaInStampa");
            }
            catch (Exception e){}
            // The outcome, notify, concluded and notes values come from the linked activity.
            ArrayList<ContentValues> att = dHandler.eseguiQuery("select * from Attivita where idAttivita="+datiModifica.getAsInteger("idAttivita"),null);

            if(att.size()>0){

                ContentValues attMod = att.get(0);
                if(attMod.get("EsitoAttivita") != null && attMod.getAsInteger("EsitoAttivita") == 1 ) {

                    checkBoxEsito.setChecked(true);

                } else {

                    checkBoxEsito.setChecked(false);
                }

                try {

                    if(attMod.getAsInteger("avvisoResponsabili") == 1){
                        checkBoxResponsabili.setChecked(true);
                    } else{
                        checkBoxResponsabili.setChecked(false);
                    }
                }
                catch (Exception e){}

                if(attMod.get("Conclusa") != null && attMod.getAsInteger("Conclusa") == 1 ) {

                    // Fires the Conclusa listener, which may undo the tick.
                    checkBoxConclusa.setChecked(true);

                }

                if(attMod.getAsString("Annotazioni")!=null){

                    editTextNote.setText(attMod.getAsString("Annotazioni"));
                }
            }

            for(int i=0;i<arrayListCommesse.size();i++){
                ContentValues val = arrayListCommesse.get(i);

                if(val.getAsInteger("idOrdinePreventivo").equals(datiModifica.getAsInteger("idOrdinePreventivo"))) {
                    idCommessa = val.getAsInteger("idOrdinePreventivo");
                    String textCommessa = val.getAsString("cuv") + " - " +val.getAsString("OrdinePreventivo");
                    spinnerCommessa.setText(textCommessa);
                    break;
                }
            }

            // Called explicitly as well, so the line list belongs to this order; the loop below
            // then picks the saved line instead of the first.
            popolaDettaglioCommessa();

            if(datiModifica.get("idOrdinePreventivoDettaglio")!=null){
                idDettaglioCommessa = datiModifica.getAsInteger("idOrdinePreventivoDettaglio");
            }

            for(int i=0;i<arrayListDettagliCommesse.size();i++){
                ContentValues val = arrayListDettagliCommesse.get(i);

                if(val.getAsInteger("idOrdinePreventivoDettaglio").equals(datiModifica.getAsInteger("idOrdinePreventivoDettaglio"))) {
                    idDettaglioCommessa = val.getAsInteger("idOrdinePreventivoDettaglio");
                    spinnerDettaglioCommessa.setText(Utility.getTestoDettaglioOrdine(val,
                            RapportinoDettaglioActivity.this));
                    break;
                }
            }

            // Rebuilds the activities and selects the saved one.
            popolaAttivita(datiModifica);

            for(int i=0;i<arrayListTipologia.size();i++){
                ContentValues val = arrayListTipologia.get(i);

                // The row column is idTipologiaSpese, while the type column is idTipologiaSpesa.
                if(val.getAsInteger("idTipologiaSpesa").equals(datiModifica.getAsInteger("idTipologiaSpese"))) {
                    idTipologia = val.getAsInteger("idTipologiaSpesa");
                    positionTipologia = i;
                    // The position is set first because the type watcher reads it; daModifica2
                    // keeps the saved product.
                    spinnerTipologia.setText(val.getAsString("TipologiaSpesa"));
                    break;
                }
            }

            popolaUnitaMisura();

            for(int i=0;i<arrayListUDM.size();i++){
                ContentValues val = arrayListUDM.get(i);

                if(val.getAsInteger("idUDM").equals(datiModifica.getAsInteger("idUDM"))) {

                    idUnitaMisura = val.getAsInteger("idUDM");
                    spinnerUnitaMisura.setText(val.getAsString("CodiceUDM"));
                    break;
                }
            }

            editTextDescrizione.setText(datiModifica.getAsString("Dettaglio"));
            ///Qta

            editTextQuantita.setText(Utility.formatNumero(datiModifica.getAsDouble("Quantita")));

            // Visible hours and minutes mean an hour unit, so the decimal quantity is split into
            // them through Utility.getOra and Utility.getMinuti.
            if(linearOreMinuti.getVisibility()==View.VISIBLE){
                String durata = datiModifica.getAsDouble("Quantita")+"";

                editTextOre.setText(Utility.getOra(durata));
                editTextMinuti.setText(Utility.getMinuti(durata));
            }

            // Set after the type watcher has run, because that watcher empties the title on a type
            // change.
            editTextTitolo.setText(datiModifica.getAsString("Titolo"));
            editTextCosto.setText( Utility.formatNumero(datiModifica.getAsDouble("prezzoAcquisto")));
            editTextPrezzo.setText( Utility.formatNumero(datiModifica.getAsDouble("prezzoVendita")));

            if(datiModifica.get("idProdotto")!=null&&!datiModifica.getAsString("idProdotto").equals("null")){
                idProdotto = datiModifica.getAsInteger("idProdotto");
            }

            codProdotto = datiModifica.getAsString("CodiceProdotto");



            // A product code means a product is linked, so the deposits button opens RigaDeposito
            // with that product.
            if(codProdotto!=null){
                String codProdottoPrimario = "Cod. " + codProdotto;
                textViewCodProdotto.setText(codProdottoPrimario);
                buttonDepositi.setVisibility(View.VISIBLE);
                final DatabaseHandler innerDatabase = new DatabaseHandler(getApplicationContext());
                final ContentValues recProd = innerDatabase.getRecord("select Prodotti.*, Prodotti.Descrizione from Prodotti where Prodotti.idProdotto="+idProdotto);
                innerDatabase.close();
                buttonDepositi.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent ev) {
                        apriGestioneDepositi(recProd);
                        return false;
                    }
                });
            }


            if(datiModifica.get("prezzoListino")!=null&&!datiModifica.getAsString("prezzoListino").equals("null")){
                prezzoListino = datiModifica.getAsDouble("prezzoListino");
            }

            if(datiModifica.get("sconti")!=null&&!datiModifica.getAsString("sconti").equals("null")){
                sconti = datiModifica.getAsDouble("sconti");
            }


            if(datiModifica.get("rimborso") != null && !datiModifica.getAsString("rimborso").equals("null")){

                // Fires the reimbursement listener, which shows the photo area when ticked.
                checkBoxRimborso.setChecked(datiModifica.getAsInteger("rimborso") == 1);
            }

            if(datiModifica.getAsString("percentualeSvolgimento") != null && !datiModifica.getAsString("percentualeSvolgimento").equals("null")) {
                editTextPercSvolgimento.setText(datiModifica.getAsString("percentualeSvolgimento"));
            }

            ListinoTestata listinoRec = new ListinoTestata();

            // Recomputes the price rule for the saved product, so later cost edits follow it.
            int idListino = listinoRec.trovaIdListino(dHandler, idCommessa, idCliente, idAttivita);
            regolaListino = listinoRec.trovaValoriListino(dHandler, idCliente, idProdotto, idListino, idDeposito, false, costoManodopera, testataRapportino.getAsInteger("idOperatoreRapportino")).get("REGOLA");

            // Also records positionCentroDiCosto, so the cost centre watcher maps back to this
            // same entry.
            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", this)) {
                for (int i = 0; i < arrayListCentriDiCosto.size(); i++) {
                    ContentValues val = arrayListCentriDiCosto.get(i);
                    if (val.getAsInteger("idCentroDiCosto").equals(datiModifica.getAsInteger("idCentroDiCosto"))) {
                        idCentroDiCosto = val.getAsInteger("idCentroDiCosto");
                        positionCentroDiCosto = i;
                        spinnerCDC.setText(val.getAsString("Nome"));
                        break;
                    }
                }
            }

            dHandler.close();
        }
    }

    /**
     * Entry point of the save button. For one specific AppSettingsDitta value, a zero or empty
     * price on an activity not flagged as under warranty (CampoAgg1) asks for confirmation first.
     * Every other case saves at once.
     */
    public void salva(View v) {

        //Verifica dettaglio prezzo 0
        if (Sessione.getAppSettingsDitta().equals("Ferruzzi")&&idAttivita!=0
                && (editTextPrezzo.getText().toString().equals("0")||editTextPrezzo.getText().toString().equals(""))) {
            DatabaseHandler db = new DatabaseHandler(this);
            ContentValues dettaglioAttivita = db.getRecord("Select * from Attivita where idAttivita=" + idAttivita);

            db.close();
            boolean verificaInGaranzia;
            if (dettaglioAttivita != null) {
                try {
                    // A null flag throws on unboxing and counts as not under warranty.
                    verificaInGaranzia = dettaglioAttivita.getAsBoolean("CampoAgg1");
                } catch (Exception e) {
                    verificaInGaranzia = false;
                }
            } else {
                verificaInGaranzia = false;
            }

            if (!verificaInGaranzia) {

                Utility.mostraConfermaDialog(RapportinoDettaglioActivity.this, getString(R.string.attenzione), "E' stato inserito un prezzo pari a 0 su un intervento non in garanzia. Salvare ugualmente?",
                        getString(R.string.si), getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The save runs only on the confirm button. Any other answer
                                // drops it.
                                if (id == DialogInterface.BUTTON_POSITIVE) {
                                    _eseguisalva();
                                }
                            }
                        });
            } else {
                _eseguisalva();
            }
        } else {
            _eseguisalva();
        }

    }

    /**
     * Validates the form, stopping at the first missing value with a toast. It then checks price
     * list maximums, inserts or updates the row with its activity, serial numbers, StartStop links
     * and note, and afterwards writes deposits, pending attachments and round-trip flags. A
     * quantity over the maximum does not stop the save; it only shows a question instead of
     * returning to the report.
     */
    private void _eseguisalva() {
        if (editTextTitolo.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.inserisci_titolo), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the visible input is checked: the plain quantity, or the hours and minutes, where
        // one of the two is enough.
        if (editTextQuantita.getVisibility() == View.VISIBLE) {
            if (editTextQuantita.getText().toString().equals("")) {
                Toast.makeText(this, getString(R.string.inserisci_quantita), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if ( linearOreMinuti.getVisibility() == View.VISIBLE) {
            if (editTextOre.getText().toString().equals("") && editTextMinuti.getText().toString().equals(""))  {
                Toast.makeText(this, getString(R.string.inserisci_quantita), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (this.idCommessa == 0) {
            Toast.makeText(this, getString(R.string.errore_commessa), Toast.LENGTH_SHORT).show();
            return;
        }
        if (idDettaglioCommessa == 0) {
            Toast.makeText(this, getString(R.string.errore_dett_commessa), Toast.LENGTH_SHORT).show();
            return;
        }
        // Without types, positionTipologia would index an empty list.
        if (arrayListTipologia.size() == 0) {
            Toast.makeText(this, getString(R.string.seleziona_tipologia_rapportino), Toast.LENGTH_SHORT).show();
            return;
        }
        if (idUnitaMisura == 0) {
            Toast.makeText(this, getString(R.string.seleziona_unita_di_misura), Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues CV = arrayListTipologia.get(positionTipologia);
        // Material and service types require a product.
        if (idProdotto == 0 && (CV.getAsBoolean("Materiale") || CV.getAsBoolean("Servizi"))) {
            Toast.makeText(this, getString(R.string.seleziona_prodotto), Toast.LENGTH_SHORT).show();
            return;
        }
        double quantita;
        if (linearOreMinuti.getVisibility() == View.VISIBLE) {
            // Hours and minutes become a decimal quantity through Utility.trasformaInDecimale.
            quantita = Utility.trasformaInDecimale(editTextOre.getText().toString(), editTextMinuti.getText().toString());
        } else {
            String testoQuantita;
            // A comma decimal is accepted, e.g. "2,5" becomes 2.5.
            testoQuantita = editTextQuantita.getText().toString().trim().replace(",", ".");

            quantita = Double.parseDouble(testoQuantita);
        }
        int quantitaMax = 0;
        boolean proseguiConSalvataggio = true;
        DatabaseHandler dbTessera = new DatabaseHandler(this);
        // Refreshes codProdotto from the database, because the ListinoCorpo checks match on it.
        ContentValues CVProd = dbTessera.getRecord("Select * from Prodotti where idProdotto=" + idProdotto);
        dbTessera.close();
        if (CVProd != null) {
            codProdotto = CVProd.getAsString("CodiceProdotto");
        }
        int idListino = 0;
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues CV2 = null;
        // The activity's price list takes precedence over the order's. 0 means neither has one,
        // and the checks are skipped.
        if (idAttivita != 0) {
            CV2 = db.getRecord("SELECT idListino from ListinoTestata where idAttivita=" + idAttivita);
        }
        if (CV2 == null) {
            CV2 = db.getRecord("SELECT idListino from ListinoTestata where idOrdinePreventivo=" + idCommessa);
        }
        if (CV2 != null) {
            idListino = CV2.getAsInteger("idListino");
        }
        // Controllo della quantita massima prevista dal listino
        if (idListino != 0) {
            // Materials are checked against quantitaMax and services against oreMax. With an
            // activity, usage sums that activity's rows; otherwise it sums the rows of the whole
            // order, and an edit leaves out the row itself. E.g. 8 used plus 3 entered against a
            // maximum of 10 fails. A maximum of 0 means no limit, and any exception lets the save
            // continue.
            if (CV.getAsBoolean("Materiale")) {
                if (arrayListAttivita.size() > 0 && idAttivita != 0) {
                    ArrayList<ContentValues> righeQuantita;
                    try {
                        if (idRapportinoDettaglio == 0) {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita, null);
                        } else {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita + " and idRapportinoDettaglio<>" + idRapportinoDettaglio, null);
                        }

                        double quantitaRapportino = 0;

                        if (righeQuantita.size() > 0) {
                            for (int i = 0; i < righeQuantita.size(); i++) {
                                ContentValues CV3 = righeQuantita.get(i);

                                quantitaRapportino += CV3.getAsDouble("Quantita");
                            }
                        }

                        ContentValues CV4 = db.getRecord("select quantita,quantitaMax From ListinoCorpo where CodiceProdotto = '" + codProdotto + "' and idListino = " + idListino);

                        if (CV4 != null) {
                            quantitaMax = CV4.getAsInteger("quantitaMax");

                            if (quantitaRapportino + quantita > quantitaMax && quantitaMax != 0) {
                                proseguiConSalvataggio = false;
                                Toast.makeText(this, "La quantit\u00e0 di materiale inserita eccede la quantit\u00e0 massima", Toast.LENGTH_LONG).show();
                            } else {
                                proseguiConSalvataggio = true;
                            }
                        } else {
                            proseguiConSalvataggio = true;
                        }
                    } catch (Exception e) {
                        proseguiConSalvataggio = true;
                    }
                } else {
                    ArrayList<ContentValues> righeQuantita;
                    try {
                        if (idRapportinoDettaglio != 0) {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idOrdinePreventivo = " + idCommessa + " and idRapportinoDettaglio<>" + idRapportinoDettaglio, null);
                        } else {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idOrdinePreventivo = " + idCommessa, null);
                        }

                        double quantitaRapportino = 0;

                        if (righeQuantita.size() > 0) {
                            for (int i = 0; i < righeQuantita.size(); i++) {
                                ContentValues CV3 = righeQuantita.get(i);

                                quantitaRapportino += CV3.getAsDouble("Quantita");
                            }
                        }

                        ContentValues CV4 = db.getRecord("select quantita,quantitaMax From ListinoCorpo where CodiceProdotto = '" + codProdotto + "' and idListino = " + idListino);

                        if (CV4 != null) {
                            quantitaMax = CV4.getAsInteger("quantitaMax");

                            if (quantitaRapportino + quantita > quantitaMax && quantitaMax != 0) {
                                proseguiConSalvataggio = false;
                                Toast.makeText(this, "La quantit\u00e0 di materiale inserita eccede la quantit\u00e0 massima", Toast.LENGTH_SHORT).show();
                            } else {
                                proseguiConSalvataggio = true;
                            }
                        } else {
                            proseguiConSalvataggio = true;
                        }
                    } catch (Exception e) {
                        proseguiConSalvataggio = true;
                    }

                }
            } else if (CV.getAsBoolean("Servizi")) {
                if (arrayListAttivita.size() > 0 && idAttivita != 0) {
                    ArrayList<ContentValues> righeQuantita;
                    try {
                        if (idRapportinoDettaglio != 0) {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita + " and idRapportinoDettaglio<>" + idRapportinoDettaglio, null);
                        } else {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idAttivita = " + idAttivita, null);
                        }

                        double quantitaRapportino = 0;

                        if (righeQuantita.size() > 0) {
                            for (int i = 0; i < righeQuantita.size(); i++) {
                                ContentValues CV3 = righeQuantita.get(i);

                                quantitaRapportino += CV3.getAsDouble("Quantita");
                            }
                        }

                        ContentValues CV4 = db.getRecord("select ore,oreMax From ListinoCorpo where CodiceProdotto = '" + codProdotto + "' and idListino = " + idListino);

                        if (CV4 != null) {
                            quantitaMax = CV4.getAsInteger("oreMax");

                            if (quantitaRapportino + quantita > quantitaMax && quantitaMax != 0) {
                                proseguiConSalvataggio = false;
                                Toast.makeText(this, "La quantit\u00e0 di ore inserita eccede la quantit\u00e0 massima", Toast.LENGTH_SHORT).show();
                            } else {
                                proseguiConSalvataggio = true;
                            }
                        } else {
                            proseguiConSalvataggio = true;
                        }
                    } catch (Exception e) {
                        proseguiConSalvataggio = true;
                    }
                } else {
                    ArrayList<ContentValues> righeQuantita;
                    try {
                        if (idRapportinoDettaglio != 0) {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idOrdinePreventivo = " + idCommessa + " and idRapportinoDettaglio<>" + idRapportinoDettaglio, null);
                        } else {
                            righeQuantita = db.eseguiQuery("SELECT Quantita FROM RapportiniDettaglio where idProdotto = '" + idProdotto + "' and idOrdinePreventivo = " + idCommessa, null);
                        }

                        double quantitaRapportino = 0;

                        if (righeQuantita.size() > 0) {
                            for (int i = 0; i < righeQuantita.size(); i++) {
                                ContentValues CV3 = righeQuantita.get(i);

                                quantitaRapportino += CV3.getAsDouble("Quantita");
                            }
                        }

                        ContentValues CV4 = db.getRecord("select ore,oreMax From ListinoCorpo where CodiceProdotto = '" + codProdotto + "' and idListino = " + idListino);

                        if (CV4 != null) {
                            quantitaMax = CV4.getAsInteger("oreMax");

                            if (quantitaRapportino + quantita > quantitaMax && quantitaMax != 0) {
                                proseguiConSalvataggio = false;
                                Toast.makeText(this, "La quantit\u00e0 di ore inserita eccede la quantit\u00e0 massima", Toast.LENGTH_SHORT).show();
                            } else {
                                proseguiConSalvataggio = true;
                            }
                        } else {
                            proseguiConSalvataggio = true;
                        }
                    } catch (Exception e) {
                        proseguiConSalvataggio = true;
                    }
                }
            }
        }
        db.close();
        // The order's report header (idIntestazioniRapportino), when non-zero, is copied onto the
        // report.
        if (this.idCommessa != 0) {
            ContentValues CV2Int = db.getRecord("select idIntestazioniRapportino from OrdiniPreventivi where idOrdinePreventivo = " + this.idCommessa);
            if (CV2Int != null) {
                if (CV2Int.get("idIntestazioniRapportino") != null) {
                    if (CV2Int.getAsInteger("idIntestazioniRapportino") != 0) {
                        db.eseguiQuery("update Rapportini set idIntestazioniRapportino = " + CV2Int.getAsInteger("idIntestazioniRapportino") + " where idRapportino = " + idRapportino, null);
                    }
                }
            }
        }

        // An empty percentage is allowed; otherwise it must be an integer from 0 to 100.
        String perc = editTextPercSvolgimento.getText().toString();
        if (perc.equals("") == false) {
            try {
                int numCorretto = Integer.parseInt(perc);

                if (numCorretto < 0 | numCorretto > 100) {
                    Toast.makeText(this, getString(R.string.errore_campi_percentuale), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException nfe) {
                Toast.makeText(this, getString(R.string.errore_intero_valido), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // An open quick-activity panel creates that activity first, and popolaAttivita then
        // selects it.
        if (linearNuovaAtt.getVisibility() == View.VISIBLE) {
            nuovaAttivita();
        }
        // Insert branch, for a new row.
        if (idRapportinoDettaglio == 0) {

            ContentValues CVRiga = new ContentValues();

            DatabaseHandler db1 = new DatabaseHandler(this);

            // With a subject for a new activity, a concluded activity is created and its id is
            // used for the row.
            if (idSoggettoPerAttivitaNuova != 0) {
                idAttivita = _inserisciNuovaAttivita(db1);
                CVRiga.put("idAttivita", idAttivita);
            }

            // The row id is assigned before the linked updates below, which need it.
            idRapportinoDettaglio = db1.getProssimoId(new RapportiniDettaglio());
            CVRiga.put("idRapportinoDettaglio", idRapportinoDettaglio);
            CVRiga.put("idRapportino", idRapportino);
            CVRiga.put("idOrdinePreventivo", idCommessa);
            CVRiga.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);
            // Serial-number links to this id are cleared, then the chosen serial numbers are
            // linked and marked for sync.
            db1.getReadableDatabase().execSQL("update AssMatricolaProdotto set idRapportinoDettaglio = null where idRapportinoDettaglio = " + idRapportinoDettaglio);
            if (listaMatricole.size() > 0) {
                for (int i = 0; i < listaMatricole.size(); i++) {
                    db1.getReadableDatabase().execSQL("update AssMatricolaProdotto set idRapportinoDettaglio = " + idRapportinoDettaglio + ",daSincronizzare = 1 " + " where idAssMatricolaProdotto = " + String.valueOf(listaMatricole.get(i)));
                }
            }

            // All offered StartStop rows are unlinked from the report, then the ticked ones are
            // linked again, so an unticked row ends up free.
            if (allInseriti.size() > 0) {
                for (int i = 0; i < allInseriti.size(); i++) {
                    int idStartStop = allInseriti.get(i);
                    db1.getReadableDatabase().execSQL("Update StartStop set idRapportino=null where idStartStop = " + idStartStop + " and idRapportino = " + idRapportino);
                }
            }
            if (checkInseriti.size() > 0) {
                for (int i = 0; i < checkInseriti.size(); i++) {
                    int idStartStop = checkInseriti.get(i);
                    db1.getReadableDatabase().execSQL("Update StartStop set idRapportino=" + idRapportino + " where idStartStop = " + idStartStop);
                }
            }

            // Updates the existing activity: either concluded with a date, an outcome, state "H"
            // or "I" and the notify flag, or left open. The notes are copied to the activity, and
            // the activity is marked for sync.
            if (arrayListAttivita.size() > 0 && idAttivita != 0 && idSoggettoPerAttivitaNuova == 0) {
                CVRiga.put("idAttivita", idAttivita);
                ContentValues valoriDaInserire = new ContentValues();
                valoriDaInserire.put("daSincronizzare", 1);
                ContentValues diQuale = new ContentValues();
                diQuale.put("idAttivita", idAttivita);
                if (checkBoxConclusa.isChecked()) {
                    valoriDaInserire.put("Conclusa", 1);
                    valoriDaInserire.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
                    if (checkBoxEsito.isChecked()) {
                        valoriDaInserire.put("EsitoAttivita", 1);
                        valoriDaInserire.put("statoAttivita", "H");
                    } else {
                        valoriDaInserire.put("EsitoAttivita", 0);
                        valoriDaInserire.put("statoAttivita", "I");
                    }
                    if (checkBoxResponsabili.isChecked()) {
                        valoriDaInserire.put("avvisoResponsabili", 1);
                    } else {
                        valoriDaInserire.put("avvisoResponsabili", 0);
                    }
                } else {
                    valoriDaInserire.put("Conclusa", 0);
                    valoriDaInserire.put("EsitoAttivita", 1);
                    valoriDaInserire.put("avvisoResponsabili", 0);
                }
                valoriDaInserire.put("Annotazioni", editTextNote.getText().toString());

                // With the company flag noteAttivitaDaRapportini on, the notes are also stored as
                // a customer note.
                ContentValues CV1 = db1.getRecord("SELECT noteAttivitaDaRapportini FROM Ditte WHERE idDitta =" + Sessione.getIdDitta());

                if (CV1 != null) {
                    if (CV1.get("noteAttivitaDaRapportini") != null) {
                        if (CV1.getAsBoolean("noteAttivitaDaRapportini") == true) {
                            inserisciNota(db, idRapportinoDettaglio);
                        }
                    }
                }
                db1.update(new Attivita(), valoriDaInserire, diQuale);
            }


            CVRiga.put("idTipologiaSpese", idTipologia);
            CVRiga.put("Titolo", editTextTitolo.getText().toString().trim());
            CVRiga.put("Dettaglio", editTextDescrizione.getText().toString().trim());
            CVRiga.put("idUDM", idUnitaMisura);
            CVRiga.put("Quantita", quantita);

            // Prices are stored only for descriptive, material and service types; the product id
            // only for material and service types.
            if (CV.getAsBoolean("Descrittivo") == true) {
                CVRiga.put("prezzoVendita", editTextPrezzo.getText().toString());
                CVRiga.put("prezzoAcquisto", editTextCosto.getText().toString());
            }
            if (CV.getAsBoolean("Materiale") == true || CV.getAsBoolean("Servizi") == true) {
                CVRiga.put("prezzoVendita", editTextPrezzo.getText().toString());
                CVRiga.put("prezzoAcquisto", editTextCosto.getText().toString());
                CVRiga.put("idProdotto", idProdotto);
            }


            if (checkBoxRimborso.isChecked()) {
                CVRiga.put("rimborso", 1);
            } else {
                CVRiga.put("rimborso", 0);
            }

            if (nascosta == true) {
                CVRiga.put("noRigaInStampa", 1);
            } else {
                CVRiga.put("noRigaInStampa", 0);
            }


            CVRiga.put("prezzoListino", prezzoListino);
            CVRiga.put("sconti", sconti);
            CVRiga.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            CVRiga.put("idOperatore", Sessione.getidContatto());

            if (idAttivita != 0) {
                CVRiga.put("idAttivita", idAttivita);
            }

            if (perc.equals("") == false) {
                CVRiga.put("percentualeSvolgimento", perc);
            }

            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this) == true) {
                if (idCentroDiCosto != 0) {
                    CVRiga.put("idCentroDiCosto", idCentroDiCosto);
                }
            }

            RapportiniDettaglio VRT = new RapportiniDettaglio();
            db1.insert(VRT, CVRiga);

            // Automatic rows are added unless the report records that they were already inserted.
            // A missing flag or a missing header also adds them.
            ContentValues CVRapportino = db.getRecord("select inserimentoAutomaticoRigheEseguito from Rapportini where idRapportino = " + idRapportino);
            if (CVRapportino != null) {
                if (CVRapportino.get("inserimentoAutomaticoRigheEseguito") != null) {
                    if (CVRapportino.getAsInteger("inserimentoAutomaticoRigheEseguito") == 0) {
                        VRT.inserisciRigheAutomatiche(db1, CVRiga, costoManodopera, distanza, oreViaggio, false);
                    }
                } else {
                    VRT.inserisciRigheAutomatiche(db1, CVRiga, costoManodopera, distanza, oreViaggio, false);
                }
            } else {
                VRT.inserisciRigheAutomatiche(db1, CVRiga, costoManodopera, distanza, oreViaggio, false);
            }

            db1.close();

            // Within the maximum: go back to the report view, clearing the screens above it.
            if (proseguiConSalvataggio) {
                Intent myIntent = new Intent(this, VistaRapportinoActivity.class);
                myIntent.putExtra("idRapportino", idRapportino);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                finish();
            } else {
                // Over the maximum: "No" returns to the report, and "Yes" opens this saved row
                // again for editing.
                Utility.mostraConfermaDialog(this, getString(R.string.attenzione),
                        getString(R.string.avviso_quantita_max), getString(R.string.si), getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    Intent myIntent = new Intent(RapportinoDettaglioActivity.this, VistaRapportinoActivity.class);
                                    myIntent.putExtra("idRapportino", idRapportino);
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(myIntent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(RapportinoDettaglioActivity.this, RapportinoDettaglioActivity.class);
                                    intent.putExtra("idRapportino", idRapportino);
                                    intent.putExtra("idRapportinoDettaglio", idRapportinoDettaglio);
                                    startActivity(intent);
                                }
                            }
                        });
            }
        } else {
            // Update branch, for an existing row.
            ContentValues CVRiga = new ContentValues();

            DatabaseHandler db1 = new DatabaseHandler(this);

            CVRiga.put("idOrdinePreventivo", idCommessa);
            CVRiga.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);
            CVRiga.put("richiediUtilizzo", 0);
            db1.getReadableDatabase().execSQL("update AssMatricolaProdotto set idRapportinoDettaglio = null where idRapportinoDettaglio = " + idRapportinoDettaglio);
            if (listaMatricole.size() > 0) {
                for (int i = 0; i < listaMatricole.size(); i++) {
                    db1.getReadableDatabase().execSQL("update AssMatricolaProdotto set idRapportinoDettaglio = " + idRapportinoDettaglio + ",daSincronizzare = 1" + " where idAssMatricolaProdotto = " + String.valueOf(listaMatricole.get(i)));
                }
            }

            if (allInseriti.size() > 0) {
                for (int i = 0; i < allInseriti.size(); i++) {
                    int idStartStop = allInseriti.get(i);
                    db1.getReadableDatabase().execSQL("Update StartStop set idRapportino=null where idStartStop = " + idStartStop + " and idRapportino = " + idRapportino);
                }
            }
            if (checkInseriti.size() > 0) {
                for (int i = 0; i < checkInseriti.size(); i++) {
                    int idStartStop = checkInseriti.get(i);
                    db1.getReadableDatabase().execSQL("Update StartStop set idRapportino=" + idRapportino + " where idStartStop = " + idStartStop);
                }
            }

            // With an activity, it is updated as in the insert branch, except that an open
            // activity gets outcome 0 and its evasion date set to "null". Without an activity, the
            // row's activity is set to "null".
            if (arrayListAttivita.size() > 0 && idAttivita != 0) {
                CVRiga.put("idAttivita", idAttivita);
                ContentValues valoriDaInserire = new ContentValues();
                ContentValues diQuale = new ContentValues();
                valoriDaInserire.put("daSincronizzare", 1);
                diQuale.put("idAttivita", idAttivita);
                if (checkBoxConclusa.isChecked()) {
                    valoriDaInserire.put("Conclusa", 1);
                    valoriDaInserire.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
                    if (checkBoxEsito.isChecked()) {
                        valoriDaInserire.put("EsitoAttivita", 1);
                        valoriDaInserire.put("statoAttivita", "H");
                    } else {
                        valoriDaInserire.put("EsitoAttivita", 0);
                        valoriDaInserire.put("statoAttivita", "I");
                    }
                    if (checkBoxResponsabili.isChecked()) {
                        valoriDaInserire.put("avvisoResponsabili", 1);
                    } else {
                        valoriDaInserire.put("avvisoResponsabili", 0);
                    }
                } else {
                    valoriDaInserire.put("Conclusa", 0);
                    valoriDaInserire.put("dataEvasione", "null");
                    valoriDaInserire.put("EsitoAttivita", 0);
                    valoriDaInserire.put("avvisoResponsabili", 0);
                }
                valoriDaInserire.put("Annotazioni", editTextNote.getText().toString());

                db1.update(new Attivita(), valoriDaInserire, diQuale);
            } else {
                CVRiga.put("idAttivita", "null");
            }

            CVRiga.put("idTipologiaSpese", idTipologia);
            CVRiga.put("Titolo", editTextTitolo.getText().toString().trim());
            CVRiga.put("Dettaglio", editTextDescrizione.getText().toString().trim());
            CVRiga.put("idUDM", idUnitaMisura);
            CVRiga.put("Quantita", quantita);

            if (CV.getAsBoolean("Descrittivo") == true) {
                CVRiga.put("prezzoVendita", editTextPrezzo.getText().toString());
                CVRiga.put("prezzoAcquisto", editTextCosto.getText().toString());
            }
            if (CV.getAsBoolean("Materiale") == true || CV.getAsBoolean("Servizi") == true) {
                CVRiga.put("prezzoVendita", editTextPrezzo.getText().toString());
                CVRiga.put("prezzoAcquisto", editTextCosto.getText().toString());
                CVRiga.put("idProdotto", idProdotto);
            }

            if (checkBoxRimborso.isChecked()) {
                CVRiga.put("rimborso", 1);
            } else {
                CVRiga.put("rimborso", 0);
            }

            CVRiga.put("prezzoListino", prezzoListino);
            CVRiga.put("sconti", sconti);
            CVRiga.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
            CVRiga.put("idOperatore", Sessione.getidContatto());

            if (perc.equals("") == false) {
                CVRiga.put("percentualeSvolgimento", perc);
            } else {
                // An empty percentage clears the stored value, whereas the insert branch just
                // leaves it out.
                CVRiga.put("percentualeSvolgimento", "null");
            }

            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this) == true && idCentroDiCosto != 0) {
                CVRiga.put("idCentroDiCosto", idCentroDiCosto);
            } else {
                CVRiga.put("idCentroDiCosto", "null");
            }

            ContentValues condizioniUpdate = new ContentValues();
            condizioniUpdate.put("idRapportinoDettaglio", idRapportinoDettaglio);

            ContentValues CVDitta = db.getRecord("SELECT noteAttivitaDaRapportini from Ditte where idDitta = " + Sessione.getIdDitta());
            // If the company flag is on, changed notes update this row's customer note, or create
            // one when none exists.
            if (noteModificate == true) {
                if (CVDitta != null) {
                    if (CVDitta.get("noteAttivitaDaRapportini") != null) {
                        if (CVDitta.getAsBoolean("noteAttivitaDaRapportini") == true) {
                            // Salva la nota come per le attivita
                            ContentValues CV3 = db.getRecord(" SELECT * FROM NoteClienti WHERE idRapportinoDettaglio = " + idRapportinoDettaglio);
                            if (CV3 != null) {
                                ContentValues CVUP = new ContentValues();
                                ContentValues condizioniUpdateNota = new ContentValues();
                                CVUP.put("nota", editTextNote.getText().toString());
                                CVUP.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                                condizioniUpdateNota.put("idRapportinoDettaglio", idRapportinoDettaglio);
                                db1.update(new NoteClienti(), CVUP, condizioniUpdateNota);
                            } else {
                                inserisciNota(db, idRapportinoDettaglio);
                            }
                        }
                    }
                }
            }


            db1.update(new RapportiniDettaglio(), CVRiga, condizioniUpdate);

            db1.close();

            if (proseguiConSalvataggio) {
                Intent myIntent = new Intent(this, VistaRapportinoActivity.class);
                myIntent.putExtra("idRapportino", idRapportino);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                // Rows from a grouped activity also open RipartizioneStartStop after the report
                // view. With a reference report, it passes the row quantity in milliseconds
                // through qtaToLong.
                if (daRaggruppata == true) {
                    Intent intent1 = new Intent(this.getApplicationContext(), RipartizioneStartStop.class);

                    intent1.putExtra("idRapportino", idRapportino);
                    if (rappRiferimento != 0) {
                        ContentValues CV4 = db.getRecord("SELECT * FROM RapportiniDettaglio where idRapportinoDettaglio = " + idRapportinoDettaglio);
                        if (CV4 != null) {
                            intent1.putExtra("totalStartStopOriginal", qtaToLong(CV4.getAsString("Quantita")));
                        }
                    }
                    intent1.putExtra("daAttivitaRaggruppata", true);
                    intent1.putExtra("attRaggr", true);
                    intent1.putExtra("idProdotto", idProdotto);
                    startActivity(intent1);
                }
                finish();
            } else {
                Utility.mostraConfermaDialog(this, getString(R.string.attenzione),
                        getString(R.string.avviso_quantita_max), getString(R.string.si), getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    Intent myIntent = new Intent(RapportinoDettaglioActivity.this, VistaRapportinoActivity.class);
                                    myIntent.putExtra("idRapportino", idRapportino);
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(myIntent);
                                    if (daRaggruppata == true) {
                                        Intent intent1 = new Intent(RapportinoDettaglioActivity.this.getApplicationContext(), RipartizioneStartStop.class);

                                        intent1.putExtra("idRapportino", idRapportino);
                                        if (rappRiferimento != 0) {
                                            DatabaseHandler db2 = new DatabaseHandler(RapportinoDettaglioActivity.this.getApplicationContext());
                                            ContentValues CV4 = db2.getRecord("SELECT * FROM RapportiniDettaglio where idRapportinoDettaglio = " + idRapportinoDettaglio);
                                            if (CV4 != null) {
                                                intent1.putExtra("totalStartStopOriginal", qtaToLong(CV4.getAsString("Quantita")));
                                            }
                                        }
                                        intent1.putExtra("daAttivitaRaggruppata", true);
                                        intent1.putExtra("attRaggr", true);
                                        intent1.putExtra("idProdotto", idProdotto);
                                        startActivity(intent1);
                                    }
                                    finish();
                                } else {
                                    Intent intent = new Intent(RapportinoDettaglioActivity.this, RapportinoDettaglioActivity.class);
                                    intent.putExtra("idRapportino", idRapportino);
                                    intent.putExtra("idRapportinoDettaglio", idRapportinoDettaglio);
                                    startActivity(intent);
                                }
                            }
                        });
            }
        }

        // A deposit split from RigaDeposito replaces this row's AssRigaRappDeposito rows.
        // idRapportinoDettaglio is already set here, even for a new row.
        if (depositiRiga != null) {

            if (idRapportinoDettaglio != 0) {
                // Cancello quelli gia presenti
                try (DatabaseHandler dbDepositi = new DatabaseHandler(getApplicationContext())) {
                    ContentValues CVDelete = new ContentValues();
                    CVDelete.put("idRapportinoDettaglio", idRapportinoDettaglio);

                    dbDepositi.delete("AssRigaRappDeposito", CVDelete);
                }
            }

            // Each entry is "idDeposito_qta"; e.g. "3_2.5" stores deposit 3 with quantity 2.5.
            for (String voce : depositiRiga.split(";")) {
                // Salva quelli correnti
                ContentValues CVDeposito = new ContentValues();
                try (DatabaseHandler dbDepositi = new DatabaseHandler(getApplicationContext())) {
                    CVDeposito.put("idAssRigaRappDeposito", dbDepositi.getProssimoId(new AssRigaRappDeposito()));
                    CVDeposito.put("idDeposito", voce.split("_")[0]);
                    CVDeposito.put("idRapportinoDettaglio", idRapportinoDettaglio);
                    CVDeposito.put("qta", voce.split("_")[1]);
                    CVDeposito.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                    CVDeposito.put("idOperatore", Sessione.getidContatto());
                    CVDeposito.put("daSincronizzare", 1);

                    dbDepositi.insert(new AssRigaRappDeposito(), CVDeposito);
                }
            }
        }
        DatabaseHandler db3 = new DatabaseHandler(RapportinoDettaglioActivity.this);
        // StartStop rows with negative ids stay linked only if their activity is still used by a
        // row of this report.
        db3.eseguiQuery("update StartStop set idRapportino = null where idRapportino = " + idRapportino + " and idAttivita is not null and idStartStop < 0 and idAttivita NOT IN (select distinct idAttivita from RapportiniDettaglio where idRapportino = " + idRapportino + ") ");
        db3.close();

        // Attachments taken before the row existed are inserted now, keyed to the id stored when
        // they were taken.
        if (contenitoreAllegatiSalvati.size() > 0) {
            DatabaseHandler db1 = new DatabaseHandler(this);

            for (int i = 0; i < contenitoreAllegatiSalvati.size(); i++) {

                db1.insert(new FileRimborsiRapportini(), contenitoreAllegatiSalvati.get(i));
                db1.close();
            }
            db.close();
        }

        // Each offered StartStop gets its round-trip flag: 1 if it is in checkAndataRitorno,
        // otherwise 0.
        DatabaseHandler db1 = new DatabaseHandler(RapportinoDettaglioActivity.this);
        StartStopViaggi SSV = new StartStopViaggi();
        for (int i = 0; i < allInseriti.size(); i++) {
            Integer idStartStop = allInseriti.get(i);
            ContentValues CVViaggio = new ContentValues();
            ContentValues CV1 = new ContentValues();
            CV1.put("idStartStop", idStartStop);
            if (checkAndataRitorno.contains(idStartStop)) {
                CVViaggio.put("andataRitorno", 1);
            } else {
                CVViaggio.put("andataRitorno", 0);
            }
            db.update(SSV, CVViaggio, CV1);
        }
        db1.close();
    }

    /**
     * Inserts a concluded, accepted activity for idSoggettoPerAttivitaNuova on the current order
     * line and returns its id. The description falls back from the row description to the title to
     * "Intervento". Hours come from the form and the date from the report header.
     */
    private int _inserisciNuovaAttivita(DatabaseHandler dba) {
        ContentValues valuesAttivita = new ContentValues();
        valuesAttivita.put("idDitta", Sessione.getIdDitta());
        int id = dba.getProssimoId(new Attivita());
        valuesAttivita.put("idAttivita", id);
        String descrizione = editTextDescrizione.getText().toString().trim();
        if (descrizione.equals("")) {
            descrizione = editTextTitolo.getText().toString().trim();
            if (descrizione.equals("")) {
                descrizione = "Intervento";
            }
        }
        valuesAttivita.put("Descrizione", descrizione);

        // calcolo le ore o la quantita
        double quantita = 0;
        // Uses hours and minutes when they are visible, otherwise the quantity, with 0 for an
        // empty field.
        if (linearOreMinuti.getVisibility() == View.VISIBLE) {
            quantita = Utility.trasformaInDecimale(editTextOre.getText().toString(), editTextMinuti.getText().toString());
        } else {
            if (editTextQuantita.getText().toString().equals("")) {
                quantita = 0;
            } else {
                quantita = Double.parseDouble(editTextQuantita.getText().toString().trim().replace(",", "."));
            }
        }
        valuesAttivita.put("Ore", quantita);
        valuesAttivita.put("idAnagrafica", idCliente);
        valuesAttivita.put("daSincronizzare", 1);

        // The header's operating site, or "null".
        if (testataRapportino.get("idSediOperative") != null) {
            if (!testataRapportino.getAsString("idSediOperative").equals("null"))
                valuesAttivita.put("idSedeOperativa", testataRapportino.getAsInteger("idSediOperative"));
            else
                valuesAttivita.put("idSedeOperativa", "null");
        } else {
            valuesAttivita.put("idSedeOperativa", "null");
        }

        valuesAttivita.put("priorita", 30);
        valuesAttivita.put("idOrdinePreventivo", idCommessa);
        valuesAttivita.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);
        // Group taken from the operator's default competence.
        int idcompetenza = Utility.prendiCompetenzaDefault(Sessione.getidContatto(), dba);
        // popolo tutti i campi idgruppo
        valuesAttivita.put("idGruppo", idcompetenza);
        valuesAttivita.put("idGruppoDettaglio", "null");
        valuesAttivita.put("idOperatoreAttivita", Sessione.getidContatto());
        // uso sempre la data del rapportino
        valuesAttivita.put("dataPrevista", testataRapportino.getAsLong("DataRapportino"));

        // Created already concluded, accepted and evaded at the current time, with a positive
        // outcome.
        valuesAttivita.put("Conclusa", 1);
        valuesAttivita.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
        valuesAttivita.put("idOperatore", Sessione.getidContatto());
        valuesAttivita.put("accettata", 1);
        valuesAttivita.put("datAccettazione", Utility.dataOraToNumber(Calendar.getInstance()));
        valuesAttivita.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
        valuesAttivita.put("EsitoAttivita", 1);
        valuesAttivita.put("idSoggetto", idSoggettoPerAttivitaNuova);

        // la condivisione dell'attività la prendo dall'ordine
        String ricercaCompetenza = "Select * from OrdiniPreventivi where idOrdinePreventivo=" + idCommessa;
        // Sharing comes from the order's condividiAttivita; a missing order or value gives 0.
        ContentValues ordine = dba.getRecord(ricercaCompetenza);
        if (ordine != null) {
            try {
                valuesAttivita.put("condivisione", ordine.getAsInteger("condividiAttivita"));
            } catch (Exception e) {
                valuesAttivita.put("condivisione", 0);
            }
        } else {
            valuesAttivita.put("condivisione", 0);
        }

        valuesAttivita.put("pianificabile", 1);
        valuesAttivita.put("senzaScadenza", 0);

        // criticità del soggetto riportata sull'attività
        if (Sessione.getAppSettingsDitta().equalsIgnoreCase("menu")) {
            // For one specific AppSettingsDitta value, the subject's criticality is copied into
            // the activity field returned by Utility.getCampoCriticitaAttivita, when that field
            // exists.
            String idCriticita = Utility.getCriticitaSoggetto(idSoggettoPerAttivitaNuova, dba);
            if (idCriticita != null && !idCriticita.equals("")) {

                // verifico se il campo della criticità su attività esiste
                String campoCriticita = Utility.getCampoCriticitaAttivita(dba);
                if (campoCriticita != null) {
                    valuesAttivita.put(campoCriticita, idCriticita);
                }
            }
        }

        // inserisco il record nel db
        dba.insert(new Attivita(), valuesAttivita);
        // The id was reserved with getProssimoId before the insert.
        return valuesAttivita.getAsInteger("idAttivita");
    }

    /**
     * A new row returns to the report view with the activity; an edited row simply closes.
     */
    public void annulla(View view) {
        if (idRapportinoDettaglio == 0) {
            Intent intent = new Intent(this, VistaRapportinoActivity.class);
            intent.putExtra("idRapportino", idRapportino);
            intent.putExtra("idAttivita", idAttivita);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * Selects the order at index i. On the first pick for a new row, if the order's price list has
     * rows flagged for reports, it asks whether to insert them. Yes inserts automatic rows and
     * opens the report; no, and every other case, only sets the order text.
     */
    public void controllaInserimentoRigheAutomatiche(final String commessa, ArrayList<ContentValues> arrayListCommesse, int i) {
        // The id is set before any text, so the order watcher loads this order's lines.
        idCommessa = arrayListCommesse.get(i).getAsInteger("idOrdinePreventivo");
        // solo per un nuovo rapportino e solo alla prima selezione dell'ordine
        if (primaSelezione && idRapportinoDettaglio == 0) {
            // Cleared at once, so later picks only set the text.
            primaSelezione = false;
            // cerco nel listino della commessa se ci sono righe da inserire nel rapportino di default
            DatabaseHandler databaseHandler = new DatabaseHandler(this);
            // Counts price list rows marked rigaInRapportino or rigaInRapportinoSePressoCliente.
            String sql = "SELECT COUNT(*) as numeroRighe FROM  " + "" +
                    "ListinoCorpo INNER JOIN ListinoTestata ON " + "" +
                    "ListinoCorpo.idListino = ListinoTestata.idListino WHERE " +
                    "ListinoTestata.idOrdinePreventivo = " + idCommessa + " and " +
                    "(rigaInRapportino=1 or " +
                    "rigaInRapportinoSePressoCliente=1)";
            ContentValues values = databaseHandler.getRecord(sql);
            databaseHandler.close();
            if (values.get("numeroRighe") != null && values.getAsInteger("numeroRighe") > 0) {
                Utility.mostraConfermaDialog(this
                        , getString(R.string.attenzione)
                        , getString(R.string.messaggio_rapportino_contratto)
                        , getString(R.string.si)
                        , getString(R.string.no)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The order text has not been set on this path, so its watcher
                                    // has not loaded a line yet.
                                    if (idDettaglioCommessa == 0)
                                        popolaDettaglioCommessa();
                                    RapportiniDettaglio r = new RapportiniDettaglio();
                                    DatabaseHandler databaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this);
                                    ContentValues rapportinoDettaglio = new ContentValues();
                                    rapportinoDettaglio.put("idOrdinePreventivo", idCommessa);
                                    rapportinoDettaglio.put("idRapportino", idRapportino);
                                    rapportinoDettaglio.put("idRapportinoDettaglio", 0);
                                    rapportinoDettaglio.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);

                                    // uso l'attivita già selezionata anzichè volere necessariamente una nuova attivita
                                    if (idAttivita != 0) {
                                        // verifico che l'attività appartenga alla commessa
                                        ContentValues valuesAtt = databaseHandler.getRecord("select idOrdinePreventivo from Attivita where idAttivita = " + idAttivita);
                                        // The current activity goes on the row only if it belongs
                                        // to this order; otherwise the row gets no idAttivita.
                                        if (valuesAtt != null && valuesAtt.get("idOrdinePreventivo") != null && valuesAtt.getAsInteger("idOrdinePreventivo") == idCommessa) {
                                            // l'attività è corretta quindi lo metto nel rapportino
                                            rapportinoDettaglio.put("idAttivita", idAttivita);
                                        }
                                    } else if (idSoggettoPerAttivitaNuova != 0) {
                                        // With no activity selected, a subject for a new activity
                                        // creates one; otherwise the activity is stored as "null".
                                        idAttivita = _inserisciNuovaAttivita(databaseHandler);
                                        rapportinoDettaglio.put("idAttivita", idAttivita);
                                    } else {
                                        rapportinoDettaglio.put("idAttivita", "null");
                                    }

                                    r.inserisciRigheAutomatiche(databaseHandler, rapportinoDettaglio, costoManodopera, distanza, oreViaggio, false);

                                    databaseHandler.close();
                                    Intent intent = new Intent(RapportinoDettaglioActivity.this, VistaRapportinoActivity.class);
                                    intent.putExtra("idRapportino", idRapportino);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else {
                                    spinnerCommessa.setText(commessa);
                                }
                            }
                        });
            } else {
                spinnerCommessa.setText(commessa);
            }
        } else {
            spinnerCommessa.setText(commessa);
        }
    }

    /**
     * Lists the open orders as "cuv - OrdinePreventivo" and passes the pick to
     * controllaInserimentoRigheAutomatiche.
     */
    public void selezionaCommessa(View view) {
        final String[] commesse = new String[arrayListCommesse.size()];
        for (int i = 0; i < arrayListCommesse.size(); i++) {
            ContentValues row = arrayListCommesse.get(i);
            // il testo mostra il CUV seguito dall'ordine
            commesse[i] = row.getAsString("cuv") + " - " + row.getAsString("OrdinePreventivo");
        }
        Utility.mostraSelezioneDialog(getString(R.string.commessa)
                , commesse
                , this
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        controllaInserimentoRigheAutomatiche(commesse[which], arrayListCommesse, which);
                    }
                });
    }

    /**
     * Lists the order lines. A pick is accepted only when its nonFatturare matches the value
     * verificaDettagliPresentiFatturabilita reads for the report, or when the line's flag is null.
     * E.g. report rows at 0 and a line at 1 give a toast and no change.
     */
    public void selezionaDettaglioCommessa(View view) {
        final String[] commesseDett = new String[arrayListDettagliCommesse.size()];
        for (int i = 0; i < arrayListDettagliCommesse.size(); i++) {
            ContentValues row = arrayListDettagliCommesse.get(i);
            commesseDett[i] = Utility.getTestoDettaglioOrdine(row, this);
        }
        Utility.mostraSelezioneDialog(getString(R.string.dettaglio_commessa)
                , commesseDett
                , this
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final int idDettaglio = arrayListDettagliCommesse.get(which).getAsInteger("idOrdinePreventivoDettaglio");
                        int fatturabilitaPresenti = verificaDettagliPresentiFatturabilita();
                        DatabaseHandler dba = new DatabaseHandler(RapportinoDettaglioActivity.this);
                        ContentValues record = dba.getRecord("select nonFatturare from OrdiniPreventiviDettaglio where idOrdinePreventivoDettaglio = " + idDettaglio);
                        boolean fatturabileDiversa = false;
                        if (record != null) {
                            if (record.get("nonFatturare") != null) {
                                int fatturabilita = record.getAsInteger("nonFatturare");
                                if (fatturabilitaPresenti != fatturabilita) {
                                    fatturabileDiversa = true;
                                }
                            }
                        }
                        dba.close();

                        if (!fatturabileDiversa) {
                            idDettaglioCommessa = arrayListDettagliCommesse.get(which).getAsInteger("idOrdinePreventivoDettaglio");
                            // Fires the line watcher, which reloads the activities.
                            spinnerDettaglioCommessa.setText(commesseDett[which]);

                            // CENCO
                            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this)) {
                                // se il dettaglio ha un centro di costo lo imposto
                                if (arrayListDettagliCommesse.get(which).get("idCentroDiCosto") != null
                                        && !arrayListDettagliCommesse.get(which).getAsString("idCentroDiCosto").equals("")) {
                                    // A line with a cost centre applies it; a line without one
                                    // leaves the current cost centre.
                                    idCentroDiCosto = arrayListDettagliCommesse.get(which).getAsInteger("idCentroDiCosto");
                                    spinnerCDC.setText(arrayListDettagliCommesse.get(which).getAsString("Nome"));
                                }
                            }
                            // fine CENCO
                        } else
                            Toast.makeText(RapportinoDettaglioActivity.this, getString(R.string.avviso_dettaglio_ordine_fatt), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Lists the activities. A pick is accepted only if its rapportiniNonFatturabili matches that
     * of every activity already on the report's rows; e.g. a non-billable pick on a report holding
     * a billable activity is refused.
     */
    public void selezionaAttivita(View view) {
        final String[] attivita = new String[arrayListAttivita.size()];
        for (int i = 0; i < arrayListAttivita.size(); i++) {
            ContentValues row = arrayListAttivita.get(i);
            attivita[i] = row.getAsString("Descrizione");
        }
        Utility.mostraSelezioneDialog(getString(R.string.attivita)
                , attivita
                , this
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // controllo che la fatturabilità sia congruente con le attività già nel rapportino
                        DatabaseHandler dba = new DatabaseHandler(RapportinoDettaglioActivity.this);

                        ArrayList<ContentValues> elencoAttivitaRapportino = new ArrayList<>();
                        boolean congruente = true;
                        ContentValues queryAttivita = null;
                        // il valore iniziale è quello della nuova attivita che sto inserendo
                        boolean fatturabileReplicaDaInserire = false;
                        // The blank entry has id 0, so no record is found and it counts as
                        // billable.
                        queryAttivita = dba.getRecord("select rapportiniNonFatturabili from Attivita where idAttivita = " + arrayListAttivita.get(which).getAsInteger("idAttivita"));
                        if (queryAttivita != null) {
                            if (queryAttivita != null && queryAttivita.get("rapportiniNonFatturabili") != null
                                    && queryAttivita.getAsInteger("rapportiniNonFatturabili") == 1) {

                                fatturabileReplicaDaInserire = true;

                            }
                        }
                        // recupero le altre righe già presenti
                        String sql = "select idAttivita from RapportiniDettaglio where idRapportino = " + idRapportino
                                + " and idAttivita is not null";
                        elencoAttivitaRapportino.addAll(dba.eseguiQuery(sql, null));
                        if (elencoAttivitaRapportino.size() > 0) {
                            for (int indice = 0; indice < elencoAttivitaRapportino.size(); indice++) {
                                queryAttivita = dba.getRecord("Select rapportiniNonFatturabili from Attivita where idAttivita = " + elencoAttivitaRapportino.get(indice).getAsInteger("idAttivita"));
                                if (queryAttivita != null) {
                                    if (queryAttivita != null && queryAttivita.get("rapportiniNonFatturabili") != null) {
                                        if (queryAttivita.getAsBoolean("rapportiniNonFatturabili") != fatturabileReplicaDaInserire) {
                                            congruente = false;
                                        }
                                    }
                                }
                            }
                            // fine controllo se le attività replicate hanno stessa fatturabilita

                        }
                        dba.close();
                        if (congruente) {
                            // The id is set before the text, so the watcher loads the right
                            // subject and notes.
                            idAttivita = arrayListAttivita.get(which).getAsInteger("idAttivita");
                            spinnerAttivita.setText(setActivityText(attivita[which], RapportinoDettaglioActivity.this));
                            _impostaTitolo();
                            // Cost and price follow the new activity's price list.
                            _gestioneCostoPrezzo();

                            // CENCO
                            if (Utility.verificaSezioneOpzionaleAttiva("CENCO", RapportinoDettaglioActivity.this)) {
                                if (arrayListAttivita.get(which).get("idCentroDiCosto") != null
                                        && !arrayListAttivita.get(which).getAsString("idCentroDiCosto").equals("")) {
                                    idCentroDiCosto = arrayListAttivita.get(which).getAsInteger("idCentroDiCosto");
                                    spinnerCDC.setText(arrayListAttivita.get(which).getAsString("nomeCentro"));
                                }
                            }
                            // fine CENCO
                        } else
                            Toast.makeText(RapportinoDettaglioActivity.this, RapportinoDettaglioActivity.this.getString(R.string.congruenza_fatturabilita), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sets the id and position before the text, because the type watcher reads positionTipologia.
     */
    public void selezionaTipologia(View view) {
        final String[] tipi = new String[arrayListTipologia.size()];
        for (int i = 0; i < arrayListTipologia.size(); i++) {
            ContentValues row = arrayListTipologia.get(i);
            tipi[i] = row.getAsString("TipologiaSpesa");
        }
        Utility.mostraSelezioneDialog(getString(R.string.tipologia)
                , tipi
                , this
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        idTipologia = arrayListTipologia.get(which).getAsInteger("idTipologiaSpesa");
                        positionTipologia = which;
                        spinnerTipologia.setText(tipi[which]);
                    }
                });
    }

    /**
     * Manual unit choice is allowed only for descriptive types; other types show a toast. An hour
     * unit with an activity shows the StartStop list, and other units hide it.
     */
    public void selezionaUnitaMisura(View view) {
        if (arrayListTipologia.get(positionTipologia).getAsInteger("Descrittivo") == 1) {
            String[] lista2 = new String[arrayListUDM.size()];
            for (int i = 0; i < arrayListUDM.size(); i++) {
                ContentValues value = arrayListUDM.get(i);
                // Items read "code (description)".
                lista2[i] = value.getAsString("CodiceUDM") + " (" + value.getAsString("DescrizioneUDM") + ")";
            }
            Utility.mostraSelezioneDialog(getString(R.string.unita_misura), lista2, this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    idUnitaMisura = arrayListUDM.get(which).getAsInteger("idUDM");
                    spinnerUnitaMisura.setText(arrayListUDM.get(which).getAsString("CodiceUDM"));

                    if (arrayListUDM.get(which).getAsString("CodiceUDM").toLowerCase().equals("ore") ||
                            arrayListUDM.get(which).getAsString("CodiceUDM").toLowerCase().equals("h")) {
                        if (idAttivita != 0) {
                            if (checkInseriti.size() == 0) {
                                inserisciRigheStartStop(soloViaggi);
                            }
                            mostraStartStop(soloViaggi, true);
                        }
                    } else {
                        nascondiStartStop();
                    }
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.blocco_unita_misura), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens ListaMatricole with the product, the row and the current choice; request 1 returns the
     * new list.
     */
    public void selezionaMatricola(View view) {
        Intent intent = new Intent(this, ListaMatricole.class);
        intent.putExtra("idProdotto",idProdotto);
        intent.putExtra("idRapportinoDettaglio",idRapportinoDettaglio);
        intent.putIntegerArrayListExtra("listaMatricole", listaMatricole);
        startActivityForResult(intent, 1);
    }

    /**
     * For descriptive types with the company flag associaDescAttivitaConTitoloRapp on, copies the
     * activity text into the title. When the text contains " - ", everything up to the first "-"
     * and the character after it is dropped; e.g. "T12 - Repair" gives "Repair".
     */
    private void _impostaTitolo() {
        if (arrayListTipologia.get(positionTipologia).getAsInteger("Descrittivo") == 1) {
            DatabaseHandler _dbh = new DatabaseHandler(RapportinoDettaglioActivity.this);
            ContentValues values = _dbh.getRecord("select COALESCE(associaDescAttivitaConTitoloRapp,0) AS abilitato FROM Ditte WHERE idDitta = " + Sessione.getIdDitta());
            _dbh.close();

            if (values != null && values.size() > 0 && values.getAsInteger("abilitato") == 1) {
                String titoloAttivita = "";
                if (spinnerAttivita != null && spinnerAttivita.getText() != null && spinnerAttivita.getText().toString().length() > 0) {
                    titoloAttivita = spinnerAttivita.getText().toString();

                    if (titoloAttivita.contains(" - ")) {
                        try {
                            titoloAttivita = titoloAttivita.substring(titoloAttivita.indexOf("-") + 2);
                        } catch (Exception e) {
                            // in caso di errore si mantiene il testo completo
                        }
                    }
                }

                if (titoloAttivita.length() > 0) {
                    editTextTitolo.setText(titoloAttivita);
                }
            }
        }
    }

    /**
     * Fills cost and price for the selected type and product. The locals costoManodopera and
     * prezzoManodopera hide the fields: the locals hold price list values, and this. reaches the
     * operator's labour rates. Later steps overwrite earlier ones, so non-billable or hidden rows
     * end with price 0, and NONINSERIRECOSTISUIRAPPORTINI ends with cost 0.
     */
    private void _gestioneCostoPrezzo() {

        ContentValues _tipologia = arrayListTipologia.get(positionTipologia);
        ContentValues _udm = null;

        for (int i = 0; i < arrayListUDM.size(); i++) {
            if (arrayListUDM.get(i).getAsInteger("idUDM") == idUnitaMisura) {
                _udm = arrayListUDM.get(i);
                break;
            }
        }

        boolean _materiale = _tipologia.getAsInteger("Materiale") == 1;
        boolean _servizi = _tipologia.getAsInteger("Servizi") == 1;
        boolean _lavoro = _tipologia.getAsInteger("Lavoro") == 1;
        boolean _inforAttivita = _tipologia.getAsInteger("Descrittivo") == 1;
        boolean _nonFatturabile = _tipologia.getAsInteger("nonFatturabile") == 1;
        boolean nonInserireCosti = false;
        // Reset so that a type without a product leaves no rule behind.
        regolaListino = "";

        DatabaseHandler _dbh = new DatabaseHandler(RapportinoDettaglioActivity.this);
        double costoManodopera = 0;
        double costoFinito = 0;
        double prezzoManodopera = 0;

        // Price list values are looked up only when there is a product; otherwise cost and price
        // start at 0.
        if (idProdotto != 0) {
            double prezzoPreventivo = 0;
            ListinoTestata listino = new ListinoTestata();
            int idListino = listino.trovaIdListino(_dbh, idCommessa, idCliente, idAttivita);

            // A product outside the contract price list takes its price from the order line, and
            // that price overrides the list price below.
            if (!listino.isProdottoListinoContratto(_dbh, idListino, idProdotto, idCommessa, idAttivita)) {
                ContentValues value = _dbh.getRecord("select * from OrdiniPreventiviDettaglio where idProdotto=" + idProdotto + " and idOrdinePreventivo=" + idCommessa);
                if (value != null && value.get("PrezzoVenditaUnitario") != null) {
                    try {
                        prezzoPreventivo = value.getAsDouble("PrezzoVenditaUnitario");
                    } catch (Exception e) {
                    }
                }
            }

            // The map's COSTO, COSTOFINITO, SCONTO and PREZZO strings are parsed as doubles.
            HashMap<String, String> map = listino.trovaValoriListino(_dbh, idCliente, idProdotto, idListino, idDeposito, _lavoro, this.costoManodopera, testataRapportino.getAsInteger("idOperatoreRapportino"));
            regolaListino = map.get("REGOLA");
            costoManodopera = Double.parseDouble(map.get("COSTO"));
            costoFinito = Double.parseDouble(map.get("COSTOFINITO"));
            sconti = Double.parseDouble(map.get("SCONTO"));
            nonInserireCosti = map.get("NONINSERIRECOSTISUIRAPPORTINI").equals("1");

            // For km types, the cost is the operator's labour cost when the unit counts hours,
            // otherwise the vehicle tariff.
            if (_tipologia.getAsBoolean("rimborsoKm")) {
                try {
                    if (_udm != null && _udm.get("defaultOre") != null && _udm.getAsBoolean("defaultOre")) {
                        costoManodopera = this.costoManodopera;
                        editTextCosto.setText(Utility.formatNumero(costoManodopera));
                    } else {
                        ContentValues veicolo = _dbh.getRecord("Select * from Veicoli where idVeicolo=" + idVeicolo);

                        if (veicolo != null) {
                            costoManodopera = veicolo.getAsDouble("tariffa");
                            editTextCosto.setText(Utility.formatNumero(costoManodopera));
                        }
                    }
                } catch (Exception e) {
                }
            }

            prezzoManodopera = Double.parseDouble(map.get("PREZZO"));

            if (prezzoPreventivo != 0) {
                prezzoManodopera = prezzoPreventivo;
            }
        }
        _dbh.close();

        // Materials and services use the finished cost when it is non-zero, otherwise the list
        // cost, and then let the price rule adjust the price.
        if (_materiale || _servizi) {
            if (!_tipologia.getAsBoolean("rimborsoKm")) {
                if (costoFinito != 0) {
                    editTextCosto.setText(Utility.formatNumero(costoFinito));
                } else {
                    editTextCosto.setText(Utility.formatNumero(costoManodopera));
                }
            }
            editTextPrezzo.setText(Utility.formatNumero(prezzoManodopera));
            _calcolaPrezzoDaRegolaListino();
        }

        // Descriptive types start at 0. A labour type without the economic permissions gets the
        // operator's price.
        if (_inforAttivita) {
            editTextCosto.setText("0");
            editTextPrezzo.setText("0");
            if (_lavoro) {
                if(!Sessione.getTipoUtenza().isAbilitatoVisualizzazioneparteEconRapp() || !Sessione.getTipoUtenza().isAbilitatoPrezziSuApp()){
                    editTextPrezzo.setText(Utility.formatNumero(this.prezzoManodopera));
                }
            }
        }

        // Labour types always get the operator's labour cost.
        if (_lavoro) {
            editTextCosto.setText(Utility.formatNumero(this.costoManodopera));
        }

        // Non-billable types and hidden rows carry no price, list price or discount.
        if (_nonFatturabile || nascosta) {
            prezzoListino = 0;
            sconti = 0;
            editTextPrezzo.setText(Utility.formatNumero(0.0));
        }

        if (nonInserireCosti) {
            editTextCosto.setText("0");
        }
    }

    /**
     * Toggles the visibility of the order section.
     */
    public void mostraAltriDati(View view) {
        LinearLayout layoutMacchinari = (LinearLayout) findViewById(R.id.linearCommesse);

        if (layoutMacchinari.getVisibility() == View.VISIBLE) {
            layoutMacchinari.setVisibility(View.GONE);
        } else {
            layoutMacchinari.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Button entry point for verificaAttivitaSoggetto().
     */
    public void verificaAttivitaSoggetto(View view) {
        verificaAttivitaSoggetto();
    }

    /**
     * Button entry point for verificaAttivitaSoggettoBtn().
     */
    public void verificaAttivitaSoggettoBtn(View view) {
        verificaAttivitaSoggettoBtn();
    }

    /**
     * Copies a template order into a contract for this customer on the server. It requires a
     * connection and a synced customer (positive id); a negative id asks for a sync first, and 0
     * asks for a customer to be chosen.
     */
    public void contrattoDaModello(View v){
        if(Utility.isOnline(this)){
            if(idCliente > 0){
                final DatabaseHandler db = new DatabaseHandler(this);
                ContentValues value = db.getRecord("select count(*) as counter from OrdiniPreventivi where modello = 1");
                if (value != null && value.getAsInteger("counter") > 0) {
                    final ArrayList<ContentValues> arrayListModelli = new ArrayList<>();
                    // The array is sized by the count query and filled from a second query over
                    // the same condition.
                    String[] lista = new String[value.getAsInteger("counter")];
                    arrayListModelli.addAll(db.eseguiQuery("select * from OrdiniPreventivi where modello = 1", null));
                    for (int i = 0; i < arrayListModelli.size(); i++) {
                        lista[i] = arrayListModelli.get(i).getAsString("nomeModello");
                    }
                    db.close();
                    Utility.mostraSelezioneDialog(getResources().getString(R.string.seleziona_modello), lista, RapportinoDettaglioActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A template already copied for this customer is refused.
                            ContentValues valueControllaContrattoEsistente = db.getRecord("select * from OrdiniPreventivi where idOrdinePreventivoOriginale = " + arrayListModelli.get(which).getAsInteger("idOrdinePreventivo") + " and idAnagrafica = " + idCliente);
                            if (valueControllaContrattoEsistente == null) {
                                idCommessa = arrayListModelli.get(which).getAsInteger("idOrdinePreventivo");
                                idSedeCliente = arrayListModelli.get(which).getAsInteger("idSedeCliente");
                                int idPartitario = arrayListModelli.get(which).getAsInteger("idPartitario");

                                ContentValues valueCheckPartitario = db.getRecord("select idPartitario from Rapportini where idRapportino = " + idRapportino);

                                // With the same partitario as the report, duplication starts at
                                // once. With a different one, it is refused if the report has
                                // rows; otherwise the report takes the template's partitario
                                // first.
                                if (idPartitario == ((valueCheckPartitario != null) ? valueCheckPartitario.getAsInteger("idPartitario") : 0)) {
                                    callAsyncDuplicaModello();
                                } else {
                                    ArrayList<ContentValues> arrayRapportinoDettaglio = new ArrayList<ContentValues>();
                                    arrayRapportinoDettaglio.addAll(db.eseguiQuery("select * from RapportiniDettaglio where idRapportino = " + idRapportino, null));
                                    if (arrayRapportinoDettaglio.size() > 0) {
                                        Toast.makeText(RapportinoDettaglioActivity.this, getString(R.string.avviso_modello_contratto_partitario), Toast.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        db.eseguiQuery("update Rapportini set idPartitario = " + idPartitario + " where idRapportino = " + idRapportino, null);
                                        callAsyncDuplicaModello();
                                    }
                                }
                            } else {
                                Toast.makeText(RapportinoDettaglioActivity.this, getResources().getString(R.string.contratto_esistente), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }else{
                if(idCliente<0){
                    Toast.makeText(this,getResources().getString(R.string.sincronizza_cliente),Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(this,getResources().getString(R.string.selezionare_cliente),Toast.LENGTH_LONG).show();
                }
            }
        }else{
            Toast.makeText(this,getResources().getString(R.string.avviso_offline),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calls the duplicaContratto SOAP service with the template order, site, customer and login.
     * It then stores the returned price list, order and line tables locally and selects the new
     * order. The task returns "" on success, "ERR|message" for a reported error, and "ERR" for any
     * exception.
     */
    private void callAsyncDuplicaModello() {
        new AsyncTask<Void, Integer, String>() {
            ProgressDialog pd = null;
            Context ctx = RapportinoDettaglioActivity.this;
            SharedPreferences pref = getSharedPreferences("GOL", Context.MODE_PRIVATE);

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    String urlSoap = pref.getString("URL", "");

                    if (urlSoap.contains("http:"))
                        urlSoap = urlSoap.replace("http", "https");

                    URL url = new URL(urlSoap);

                    URLConnection urlConn = url.openConnection();

                    urlConn.setConnectTimeout(3000);
                    urlConn.setReadTimeout(5000);

                    SoapObject request = new SoapObject("app.outlink.gol", "duplicaContratto");

                    request.addProperty("idOrdinePreventivo", idCommessa);
                    request.addProperty("idSedeCliente", idSedeCliente);
                    request.addProperty("idAnagrafica", idCliente);
                    request.addProperty("nomeUtente", pref.getString("mail", ""));
                    request.addProperty("password", pref.getString("password", ""));
                    request.addProperty("idDitta", "" + Sessione.getIdDitta());

                    // Data dell'ultima sincronizzazione, per recuperare i dati prima della duplica contratto
                    request.addProperty("dataUltimaSinc", pref.getString("dataUltimaSinc", "19000101000000"));

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // dotNet true makes ksoap2 serialise the request for a .NET ASMX service.
                    envelope.dotNet = true;
                    envelope.setOutputSoapObject(request);

                    // The service lives at <URL>/Sincronizzatore.asmx, with a 70000 ms transport
                    // timeout.
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(url + "/Sincronizzatore.asmx", 70000);
                    List<HeaderProperty> headers = new ArrayList<HeaderProperty>();
                    headers.add(new HeaderProperty("Connection", "close"));
                    androidHttpTransport.call("app.outlink.gol/duplicaContratto", envelope, headers);

                    //Vediamo se errore
                    if (envelope.bodyIn instanceof SoapFault) {
                        // A SOAP fault returns its faultstring after "ERR|".
                        return "ERR|" + ((SoapFault) envelope.bodyIn).faultstring;
                    }

                    SoapObject ret = (SoapObject) envelope.bodyIn;
                    // The result is the name of a compressed file, which Utility.decomprimi
                    // expands.
                    String filename = ret.getProperty("duplicaContrattoResult").toString();

                    String filenamePath = Utility.decomprimi(filename);

                    File fsource = new File(filenamePath);

                    FileReader fr = new FileReader(fsource);
                    // Potrebbe essere un errore di sincronizzazione
                    try {
                        // The first 1024 characters are checked for an error text before the file
                        // is parsed as JSON.
                        char[] cbuf = new char[1024];
                        int res = fr.read(cbuf);
                        String stringaErrore = "";
                        for (int i = 0; i < res; i++) {
                            stringaErrore += cbuf[i];
                        }
                        // Se l'inizio del file è Errore lo restituisco e fermo tutto!
                        if (stringaErrore.startsWith("Errore di sincronizzazione")) {
                            return "ERR|" + stringaErrore;
                        } else if (stringaErrore.startsWith("ERR")) {
                            return stringaErrore;
                        }
                    } catch (Exception e) {
                    } finally {
                        fr.close();
                    }

                    DatabaseHandler dataBaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this);
                    JSONObject json = Utility.costruisciJsonObject(filenamePath);

                    OrdiniPreventivi ordPrev = new OrdiniPreventivi();
                    OrdiniPreventiviDettaglio ordPrevDett = new OrdiniPreventiviDettaglio();

                    ListinoTestata listinoTestata = new ListinoTestata();
                    ListinoCorpo listinoCorpo = new ListinoCorpo();

                    // Price list headers and bodies are updated or inserted; orders and lines are
                    // only inserted.
                    if (json.has(listinoTestata.getNomeTabella())) {
                        JSONArray tabLista = json.getJSONArray(listinoTestata.getNomeTabella());
                        inserisciDati(tabLista, dataBaseHandler, listinoTestata, pref.getString("dataUltimaSinc", "19000101000000"));
                    }

                    if (json.has(listinoCorpo.getNomeTabella())) {
                        JSONArray tabLista = json.getJSONArray(listinoCorpo.getNomeTabella());
                        inserisciDati(tabLista, dataBaseHandler, listinoCorpo, pref.getString("dataUltimaSinc", "19000101000000"));
                    }

                    if (json.has(ordPrev.getNomeTabella())) {
                        JSONArray tabLista = json.getJSONArray(ordPrev.getNomeTabella());
                        inserisciDati(tabLista, dataBaseHandler, ordPrev);
                    }

                    if (json.has(ordPrevDett.getNomeTabella())) {
                        JSONArray tabLista = json.getJSONArray(ordPrevDett.getNomeTabella());
                        inserisciDati(tabLista, dataBaseHandler, ordPrevDett);
                    }

                    dataBaseHandler.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    return "ERR";
                }
                return "";
            }

            @Override
            protected void onPreExecute() {
                pd = new ProgressDialog(ctx);
                pd.setMax(100);
                pd.setTitle(ctx.getResources().getString(R.string.duplicazione_contratto));
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                pd.cancel();
                ContentValues value = null;

                // On success, the newest order by highest id is taken as the copy and selected.
                if (!s.startsWith("ERR")) {
                    DatabaseHandler dataBaseHandler = new DatabaseHandler(RapportinoDettaglioActivity.this);

                    value = dataBaseHandler.getRecord("Select * from OrdiniPreventivi order by idOrdinePreventivo desc limit 1");

                    if (value != null) {
                        idCommessa = value.getAsInteger("idOrdinePreventivo");
                        String contenuto = value.getAsString("cuv") + " - " + value.getAsString("OrdinePreventivo");
                        spinnerCommessa.setText(contenuto);

                        popolaDettaglioCommessa();

                        ArrayList<ContentValues> list = new ArrayList<>();

                        value = new ContentValues();
                        value.put("idOrdinePreventivo", idCommessa);
                        list.add(value);

                        // Offers the copy's automatic rows just as a manual pick would.
                        controllaInserimentoRigheAutomatiche(contenuto, list, 0);

                    }
                    dataBaseHandler.close();

                } else if (s.startsWith("ERR|")) {
                    // A reported error shows its message without the prefix; a bare "ERR" falls
                    // through to a generic toast.
                    s = s.replace("ERR|", "");
                    Utility.mostraDialog(getString(R.string.errore), s, RapportinoDettaglioActivity.this, "OK");
                } else {
                    Toast.makeText(RapportinoDettaglioActivity.this, ctx.getResources().getString(R.string.errore), Toast.LENGTH_LONG).show();
                }
            }

            // Inserts each JSON row with one compiled statement, rebinding it per row. After every
            // insert, the order whose id is in that row is marked as a copy of idCommessa, which
            // still holds the template id.
            private void inserisciDati(JSONArray tabLista, DatabaseHandler dataBaseHandler, AbstractTable tab) throws JSONException {
                SQLiteStatement stme = null;
                //Inserisco
                int len = tabLista.length();
                for (int i = 0; i < len; i++) {
                    if (stme == null) {
                        stme = dataBaseHandler.getReadableDatabase().compileStatement(tab.costruisciInsertStatement());
                    }
                    stme.clearBindings();
                    tab.costruisciInsertParametri(stme, tabLista.getJSONObject(i), RapportinoDettaglioActivity.this);
                    stme.executeInsert();
                    dataBaseHandler.getReadableDatabase().execSQL("update OrdiniPreventivi set idOrdinePreventivoOriginale = ? where idOrdinePreventivo = ?",
                            new Object[]{idCommessa, tabLista.getJSONObject(i).getString("idOrdinePreventivo")});
                }

                if (stme != null)
                    stme.close();
            }

            // Update-or-insert: the update runs first, and the insert runs only when no row
            // changed. Both statements are compiled once, the update from the first row's columns,
            // so all rows are expected to share them.
            private void inserisciDati(JSONArray tabLista, DatabaseHandler dataBaseHandler, AbstractTable tab, String dataUltimaSinc) throws JSONException {
                SQLiteStatement stme = null;
                SQLiteStatement stmeUpdate = null;
                //Inserisco
                int len = tabLista.length();
                for (int i = 0; i < len; i++) {
                    if (stme == null) {
                        stme = dataBaseHandler.getReadableDatabase().compileStatement(tab.costruisciInsertStatement());
                    }
                    if (stmeUpdate == null) {
                        stmeUpdate = dataBaseHandler.getReadableDatabase().compileStatement(tab.costruisciUpdateStatement(tabLista.getJSONObject(i)));
                    }
                    stme.clearBindings();
                    stmeUpdate.clearBindings();

                    tab.costruisciUpdateParametri(stmeUpdate, tabLista.getJSONObject(i), RapportinoDettaglioActivity.this);

                    if (stmeUpdate.executeUpdateDelete() == 0) {
                        tab.costruisciInsertParametri(stme, tabLista.getJSONObject(i), RapportinoDettaglioActivity.this);
                        stme.executeInsert();
                    }
                }

                if (stme != null)
                    stme.close();
                if (stmeUpdate != null)
                    stmeUpdate.close();
            }

        }.execute();
    }

    /**
     * Toggles the quick-activity panel and keeps a reference to the button, whose icon
     * clearCampiNuovaAtt resets.
     */
    public void nuovaAttivitaBtn(View v) {
        btn_nuovaAttivita = v.findViewById(R.id.btn_nuovaAttivita);

        if(linearNuovaAtt.getVisibility() == View.VISIBLE) {
            linearNuovaAtt.setVisibility(View.GONE);
            btn_nuovaAttivita.setImageResource(R.drawable.nuovo);
        }else{
            linearNuovaAtt.setVisibility(View.VISIBLE);
            btn_nuovaAttivita.setImageResource(R.drawable.back);
        }
    }

    /**
     * Opens the activity editor for the selected activity; request 3 reloads the activities on
     * return.
     */
    public void modificaAttivitaBtn(View v) {
        if (idAttivita == 0)
            return;
        final Intent intent = new Intent(this, NuovaAttivitaActivity.class);
        intent.putExtra("daRappDettPerModifica", true);
        intent.putExtra("idAttivita", idAttivita);
        startActivityForResult(intent, 3);
    }

    /**
     * Dispatches results by request code: 1 serial numbers, 2 new activity, 3 edited activity, 99
     * camera or gallery, 100 crop, 4 subject, 5 barcode, 6 deposit split.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read once here and passed to the background attachment task.
        boolean isFormatoJPGAllegatiAbilitato = Utility.isFormatoJPGAllegatiAbilitato(RapportinoDettaglioActivity.this);

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            listaMatricole = data.getIntegerArrayListExtra("listaMatricole");
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Nel caso ho fatto "Salva" della nuova attività
            int idAtt = data.getIntExtra("idAttivitaCreata", 0);
            // A new activity is selected by rebuilding the list with its id.
            if (idAtt != 0) {
                ContentValues att = new ContentValues();
                att.put("idAttivita", idAtt);
                popolaAttivita(att);
            }
        }

        if (requestCode == 3 && resultCode == RESULT_OK) {
            // Rebuilds the list so the edited activity's description is shown, keeping the same
            // selection.
            ContentValues att = new ContentValues();
            att.put("idAttivita", idAttivita);
            popolaAttivita(att);
        }

        if (requestCode == 99 && resultCode == RESULT_OK) {
            File photo = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_img.jpg");
            // Gallery results carry one Uri, or ClipData for several. Otherwise the camera wrote
            // temp_img.jpg, which goes to the crop screen as request 100.
            if (data != null && (data.getData() != null || data.getClipData() != null)) {
                new AsyncTask<Intent, Integer, Void>() {
                    ProgressDialog pd = null;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        pd = ProgressDialog.show(RapportinoDettaglioActivity.this, "", getString(R.string.ridimensionamento_file), true, false);
                    }

                    @Override
                    protected Void doInBackground(Intent... datas) {
                        Intent fdata = datas[0];
                        // Each picked image is resized and stored in turn; an image that fails is
                        // skipped.
                        if (fdata.getClipData() != null) {
                            ClipData clipData = fdata.getClipData();
                            ArrayList<Uri> elencoUri = new ArrayList<Uri>();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                Uri fuRi = clipData.getItemAt(i).getUri();
                                try {
                                    // Progress shows the zero-based index and the total.
                                    publishProgress(new Integer(i), new Integer(clipData.getItemCount()));
                                    _insertAllegato("", fuRi, isFormatoJPGAllegatiAbilitato);
                                } catch (Exception e) {
                                }
                            }
                        } else if (fdata.getData() != null) {
                            try {
                                _insertAllegato("", fdata.getData(), isFormatoJPGAllegatiAbilitato);
                            } catch (Exception e) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        pd.cancel();
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);
                        pd.setMessage(RapportinoDettaglioActivity.this.getString(R.string.ridimensionamento_file) + values[0] + " di " + values[1]);
                    }

                }.execute(data);
            } else {
                Intent crop = new Intent(this, CropImage.class);
                Uri uri = Uri.fromFile(photo);
                crop.putExtra("image-path", photo.getPath());
                crop.setData(uri);
                crop.putExtra("scale", true);
                crop.putExtra("aspectX", 0);
                crop.putExtra("aspectY", 0);
                try {
                    startActivityForResult(crop, 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (requestCode == 100 && resultCode == RESULT_OK) {
            // A missing path means nothing was cropped.
            String imagePath = data.getStringExtra("image-path");
            if (imagePath == null) {
                return;
            }

            _insertAllegato(imagePath, null, isFormatoJPGAllegatiAbilitato);
        }

        if (requestCode == SELEZIONA_SOGGETTO && resultCode == RESULT_OK) {
            // Loads the picked or added subject into the quick-activity panel.
            idSoggetto = data.getIntExtra("idSoggetto", 0);

            try (DatabaseHandler dh = new DatabaseHandler(this)){
                caricaSoggetto(dh);
            } catch (Exception e){

            }
        }

        if (requestCode == REQUEST_CODE_READ_BARCODE && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("SCAN_RESULT");
            // One match is selected at once, several are offered in a dialog, and none gives a
            // toast.
            if (barcode != null && !barcode.equals("")) {
                final ArrayList<ContentValues> listaProd;
                try (DatabaseHandler dh = new DatabaseHandler(this)){
                    listaProd = dh.eseguiQuery("select * from Prodotti where CodiceAbarre = ?", new String[]{barcode});
                }

                if (listaProd == null || listaProd.size() == 0) {
                    Toast.makeText(this, getString(R.string.prodotto_non_trovato), Toast.LENGTH_LONG).show();
                } else if (listaProd.size() == 1) {
                    idProdotto = listaProd.get(0).getAsInteger("idProdotto");
                    idProdottoBarcode = listaProd.get(0).getAsInteger("idProdotto");
                    _selezionaProdotto(listaProd.get(0));

                    try(DatabaseHandler dh = new DatabaseHandler(getApplicationContext())) {
                        esistonoMatricole(dh);
                    }

                } else {
                    String[] elSoggetti  = new String[listaProd.size()];
                    //Popolo il vettore
                    for (int i = 0; i < listaProd.size(); i++) {
                        elSoggetti[i] = listaProd.get(i).getAsString("CodiceProdotto") + " - " + listaProd.get(i).getAsString("Prodotto");
                    }

                    DialogInterface.OnClickListener lis = (di, item) -> {
                            idProdotto = listaProd.get(item).getAsInteger("idProdotto");
                            idProdottoBarcode = listaProd.get(item).getAsInteger("idProdotto");
                            _selezionaProdotto(listaProd.get(item));

                            try(DatabaseHandler dh = new DatabaseHandler(getApplicationContext())) {
                                esistonoMatricole(dh);
                            }
                    };

                    Utility.mostraSelezioneDialog(getString(R.string.seleziona_prodotto), elSoggetti, this, lis);
                }
            }
        }

        if (requestCode == REQUEST_GESTIONE_DEPOSITI && data != null) {
            if (data.getStringExtra("data") != null) {
                String dati = data.getStringExtra("data");
                // Only the text before the first "|" is kept; the second split below finds no "|"
                // and changes nothing.
                dati = dati.split("\\|")[0];
                // Kept for _eseguisalva, and passed back when RigaDeposito is reopened.
                depositiRiga = dati;
                dati = dati.split("\\|")[0];
                String[] depositiMatricolati = dati.split(";");
                double totale = 0.0;
                // Example: "3_2.5;7_1" gives 2.5 + 1 = 3.5, and an empty list ("|0") gives 0. An
                // entry without "_" or with a non-numeric quantity throws.
                for (String sep : depositiMatricolati) {
                    if (sep.equals("")) continue;
                    String qta = sep.split("_")[1];
                    totale += Double.parseDouble(qta);
                }
                editTextQuantita.setText(String.valueOf(totale));
            }
        }
    }

    /**
     * Stores an image as a refund attachment. The image is decoded either from a Uri, with
     * downsampling and EXIF rotation, or from a file path, then saved through
     * Utility.salvaAllegatoRimborso. A saved row gets its FileRimborsiRapportini record at once; a
     * new row's record is queued in contenitoreAllegatiSalvati.
     */
    private void _insertAllegato(String source, Uri uri, boolean check) {

        Bitmap bitmap = null;

        Date currentTime = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String formattedDate = sdf.format(currentTime);

        if (uri != null)
            try {
                InputStream istr = getContentResolver().openInputStream(uri);

                BitmapFactory.Options o = new BitmapFactory.Options();
                // A bounds-only decode reads the image size without loading the pixels.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(istr, null, o);

                istr.close();

                int h = o.outHeight;
                int w = o.outWidth;

                o.inJustDecodeBounds = false;

                // The sample size is the longer side divided by 1000; e.g. 4000 by 3000 gives 4
                // and a 1000 by 750 bitmap. A longer side under 2000 gives 0 or 1, which means
                // full size.
                int sc = (w>h) ? (w/1000) : (h/1000);

                if (sc>0) {
                    o.inSampleSize = sc;
                    istr = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(istr, null, o);
                    istr.close();
                } else {
                    istr = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(istr, null, o);
                    istr.close();
                }

                // Rotates by the EXIF angle so the stored image is upright.
                int exifOrientation = Utility.getImageOrientation(this, uri);

                Matrix m = new Matrix();
                m.postRotate(exifOrientation);

                bitmap = Bitmap.createBitmap(bitmap,
                        0, 0, bitmap.getWidth(), bitmap.getHeight(), m,
                        true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            bitmap = BitmapFactory.decodeFile(source);

        if (bitmap != null) {

            DatabaseHandler db = new DatabaseHandler(this);

            ContentValues values = new ContentValues();
            values.put("idFileRimborso", db.getProssimoId(new FileRimborsiRapportini()));
            // A new row has no id yet, so the next row id from getProssimoId is used, the same
            // call that the icon check and the insert in _eseguisalva make.
            if (idRapportinoDettaglio == 0)
                values.put("idRapportinoDettaglio", db.getProssimoId(new RapportiniDettaglio()));
            else
                values.put("idRapportinoDettaglio", idRapportinoDettaglio);

            String nomeFile = "";
            try {
                // A jpeg with the JPG option enabled keeps .jpg. Anything else becomes .png,
                // including a failed or missing mime type.
                String mimeType = getContentResolver().getType(uri);
                if (check && mimeType.endsWith("jpeg"))
                    nomeFile = "ALL_" + System.currentTimeMillis() + ".jpg";
                else
                    nomeFile = "ALL_" + System.currentTimeMillis() + ".png";
            } catch (Exception ex) {
                nomeFile = "ALL_" + System.currentTimeMillis() + ".png";
            }
            values.put("nomeFile", nomeFile);
            values.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("idOperatore", Sessione.getidContatto());

            Utility.salvaAllegatoRimborso(bitmap, nomeFile);

            // A saved row gets its record now; a new row's record waits for _eseguisalva.
            if (idRapportinoDettaglio != 0)
                db.insert(new FileRimborsiRapportini(), values);
            else
                contenitoreAllegatiSalvati.add(values);

            db.close();
            _ricaricaIconaAllegati();
        }
    }

    /**
     * Finds the product's cost centre: from the activity's price list, else the order's, matched
     * by product code, or from the product itself when there is no price list. A non-zero match
     * found in arrayListCentriDiCosto is selected along with its position; otherwise nothing
     * changes.
     */
    private void popolaCentroDiCosto() {
        if(idProdotto != 0){
            DatabaseHandler db=null;
            try {
                db =new DatabaseHandler(this);
                String idListino = null;
                if(idAttivita != 0) {
                    ContentValues listinoTes = db.getRecord("SELECT idListino FROM ListinoTestata WHERE idAttivita = " + idAttivita);
                    if(listinoTes != null) {
                        String s = listinoTes.getAsString("idListino");
                        if(!s.equals(""))
                            idListino = s;
                    }
                }
                if(idListino == null && idCommessa != 0) {
                    ContentValues listinoTes = db.getRecord("SELECT idListino FROM ListinoTestata WHERE idOrdinePreventivo = " + idCommessa);
                    if(listinoTes != null) {
                        String s = listinoTes.getAsString("idListino");
                        if(!s.equals(""))
                            idListino = s;
                    }
                }
                // This local hides the field; the field itself is assigned through this. below.
                int idCentroDiCosto = 0;
                if(idListino == null) {
                    ContentValues c = db.getRecord("Select idCentroDiCosto from Prodotti where idProdotto="+idProdotto);
                    if(c != null)
                        idCentroDiCosto = c.getAsInteger("idCentroDiCosto");
                } else {
                    ContentValues c = db.getRecord("Select CodiceProdotto from Prodotti where idProdotto="+idProdotto);
                    if(c != null)
                        codProdotto = c.getAsString("CodiceProdotto");

                    ContentValues rigaListino = db.getRecord("SELECT idCentroDiCosto FROM ListinoCorpo WHERE idListino = " + idListino + " AND CodiceProdotto = '" + codProdotto + "'");
                    if(rigaListino != null)
                        idCentroDiCosto = rigaListino.getAsInteger("idCentroDiCosto");
                }
                if(idCentroDiCosto != 0)
                    for (int i = 0; i < arrayListCentriDiCosto.size(); i++) {
                        ContentValues cdc = arrayListCentriDiCosto.get(i);
                        if(cdc.getAsInteger("idCentroDiCosto") == idCentroDiCosto) {
                            this.idCentroDiCosto = cdc.getAsInteger("idCentroDiCosto");
                            positionCentroDiCosto = i;

                            spinnerCDC.setText(cdc.getAsString("Nome"));
                            return;
                        }
                    }
            } catch (Exception e) {
                // errori di lettura ignorati: il centro di costo resta invariato
            } finally {
                if(db != null)
                    db.close();
            }
        }
    }

    /**
     * The first item is blank and clears the cost centre. The other items are shifted by one, e.g.
     * item 3 is list entry 2.
     */
    public void selezionaCentroDiCosto(View v) {
        final String[] items = new String[arrayListCentriDiCosto.size()+1];
        items[0] = "";
        for (int i = 0; i < arrayListCentriDiCosto.size(); i++) {
            items[i+1] = arrayListCentriDiCosto.get(i).getAsString("Nome");
        }

        Utility.mostraSelezioneDialog(getString(R.string.centro_costo), items, this,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if(item > 0) {
                            idCentroDiCosto = arrayListCentriDiCosto.get(item-1).getAsInteger("idCentroDiCosto");
                            positionCentroDiCosto = item-1;
                        } else {
                            idCentroDiCosto = 0;
                            positionCentroDiCosto = -1;
                        }
                        spinnerCDC.setText(items[item]);
                    }
                });
    }

    /**
     * Removes the " (label: name)" suffix that popolaAttivita appends, including its leading
     * space; e.g. with the label "Subject", "Repair (Subject: Pump)" gives "Repair". Null or empty
     * text is returned unchanged.
     */
    private static String setActivityText(String s, Context context) {
        if(s == null || s.equals(""))
            return s;
        if(s.contains("("+context.getString(R.string.soggetto)+":"))
            s = s.substring(0,s.indexOf("(" +context.getString(R.string.soggetto)+":")-1);
        return s;
    }

    /**
     * Seleziona il soggetto da un elenco
     * @param view - vista generica da cui è stata richiamata
     */
    public void cambiaSoggetto(View view) {
        // Opens the document screen in selection mode for this customer.
        Intent i = new Intent(this, DocumentaleActivity.class);
        i.putExtra("SELEZIONA", true);
        i.putExtra("idCliente", idCliente);
        startActivityForResult(i, SELEZIONA_SOGGETTO);
    }

    /**
     * Aggiungi un soggetto
     * @param view - vista generica da cui è stata richiamata
     */
    public void aggiungiSoggetto(View view) {
        // Both pickers share SELEZIONA_SOGGETTO, so either result runs caricaSoggetto.
        Intent i = new Intent(this, AggiungiSoggettoDaMatricola.class);
        i.putExtra("idCliente", idCliente);
        i.putExtra("idAttivita", idAttivita);
        startActivityForResult(i, SELEZIONA_SOGGETTO);
    }

    /**
     * Fills the subject panel for idSoggetto: name with an optional idTestuale prefix, attachment
     * count, warranty notes, and a warranty expiry shown only if it has not passed. With no
     * subject, the panel is reset.
     */
    private void caricaSoggetto(DatabaseHandler db) {
        ArrayList<ContentValues> soggetti;

        noteGaranzia.setVisibility(View.GONE);
        scadenzaGaranzia.setVisibility(View.GONE);

        soggetti = db.eseguiQuery(
                "Select ScadenziarioSoggetti.*,(Select count(*) " +
                        "from FileSoggetti where FileSoggetti.idSoggetto=ScadenziarioSoggetti.idSoggetto) as  numeroAllegati " +
                        "from ScadenziarioSoggetti where idSoggetto=" + idSoggetto, null);

        if(soggetti.size() > 0) {
            if (Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp()) {
                findViewById(R.id.buttonSoggetto).setVisibility(View.VISIBLE);
            }
            // A local text prefix, not the field: "idTestuale - ", or empty.
            String idSoggetto = soggetti.get(0).getAsString("idTestuale") != null &&
                    !soggetti.get(0).getAsString("idTestuale").equals("") ? soggetti.get(0).getAsString("idTestuale") + " - " : "";
            ((TextView) findViewById(R.id.textViewSoggettoAtt)).setText(getString(R.string.soggetto) + ": " + idSoggetto + soggetti.get(0).getAsString("nome"));
            findViewById(R.id.textViewAllegati).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textViewAllegati)).setText(getString(R.string.allegati_presenti)+" "+soggetti.get(0).getAsString("numeroAllegati"));
            if (soggetti.get(0).getAsString("NoteGaranzia") != null &&
                    !soggetti.get(0).getAsString("NoteGaranzia").equals("")) {
                noteGaranzia.setVisibility(View.VISIBLE);
                noteGaranzia.setText(getString(R.string.note_garanzia)+": " +soggetti.get(0).getAsString("NoteGaranzia").toString());
            }
            if (soggetti.get(0).getAsString("dataScadenzaGaranzia") != null &&
                    !soggetti.get(0).getAsString("dataScadenzaGaranzia").equals("")) {
                Long scadenza = soggetti.get(0).getAsLong("dataScadenzaGaranzia");
                // An expiry on or after today is shown.
                if (scadenza.compareTo(Utility.dataToNumber(Calendar.getInstance())) >= 0) {
                    scadenzaGaranzia.setVisibility(View.VISIBLE);
                    scadenzaGaranzia.setText(getString(R.string.scadenza_garanzia)+": "
                            + Utility.numberToData(scadenza.longValue()));
                }
            }

        } else {
            findViewById(R.id.buttonSoggetto).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.textViewSoggetto)).setText(getString(R.string.soggetto) + ": ");
            ((TextView) findViewById(R.id.textViewAllegati)).setText(getString(R.string.allegati_presenti));
            findViewById(R.id.textViewAllegati).setVisibility(View.GONE);
        }
    }

    /**
     * Create new activity in base a quello che c'è scritto nella descrizione
     */
    private void nuovaAttivita() {
        // Creates an open activity from the quick panel on the current order line, selects it and
        // closes the panel. A description is required; for one specific AppSettingsDitta value, a
        // subject is also required when the order demands one.
        if(editTextDescAtt.getText().toString().trim().equals("")) {
            Toast.makeText(this, getString(R.string.inserire_descrizione_attivita), Toast.LENGTH_SHORT).show();
            return;
        }
        DatabaseHandler db = null;
        try {
            db = new DatabaseHandler(this);
            if(Sessione.getAppSettingsDitta().equals("Menu") && idSoggetto == 0 && idCommessa != 0) {
                ContentValues soggObblAtt = db.getRecord("select SoggettoObbligatorioSuAttivitaAssociate from OrdiniPreventivi where idOrdinePreventivo = "+ idCommessa);
                if(soggObblAtt != null && soggObblAtt.get("SoggettoObbligatorioSuAttivitaAssociate") != null && soggObblAtt.getAsBoolean("SoggettoObbligatorioSuAttivitaAssociate")) {
                    Toast.makeText(this, R.string.soggetto_obbligatorio, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            ContentValues values = new ContentValues();

            values.put("idDitta", Sessione.getIdDitta());
            int newId = db.getProssimoId(new Attivita());
            values.put("idAttivita", newId);
            values.put("Descrizione", editTextDescAtt.getText().toString());
            values.put("Ore", 1.0);
            values.put("idAnagrafica", idCliente);
            values.put("daSincronizzare", 1);
            values.put("idSedeOperativa", "null");
            values.put("statoAttivita", "A");
            values.put("richiestaOfferta", 0);
            values.put("avvisoResponsabili", 0);
            values.put("idOrdinePreventivo", idCommessa);
            values.put("idOrdinePreventivoDettaglio", idDettaglioCommessa);
            values.put("idGruppoDettaglio", "null");
            values.put("idOperatoreAttivita", Sessione.getidContatto());
            values.put("accettata", 0);
            values.put("dataPrevista",Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("Conclusa", 0);
            values.put("avvisoResponsabili", 0);
            values.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("idOperatore", Sessione.getidContatto());
            values.put("condivisione", 0);
            values.put("pianificabile", 1);
            values.put("senzaScadenza", 0);

            ContentValues recordGruppo = db.getRecord("select idGruppoDef from Contatti where idDitta = " +Sessione.getIdDitta()
                    +" and idContatto = " +Sessione.getidContatto());
            // Group fallback: the operator's idGruppoDef, else the operator's first group
            // association, else any company group, else "null".
            int idGruppo = 0;
            if(recordGruppo != null && recordGruppo.get("idGruppoDef") != null)
                idGruppo = recordGruppo.getAsInteger("idGruppoDef");

            if (idGruppo == 0){
                recordGruppo = db.getRecord("select idGruppo from AssociazioneGruppoOperatore where idDitta = " +Sessione.getIdDitta()
                        +" and idOperatoreAss = " +Sessione.getidContatto()+" limit 1");
                if(recordGruppo != null && recordGruppo.get("idGruppo") != null)
                    idGruppo = recordGruppo.getAsInteger("idGruppo");
            }
            if (idGruppo == 0){
                recordGruppo = db.getRecord("select idGruppo from AssociazioneGruppoOperatore where idDitta = " +Sessione.getIdDitta()
                        +" limit 1");
                if(recordGruppo != null && recordGruppo.get("idGruppo") != null)
                    idGruppo = recordGruppo.getAsInteger("idGruppo");
            }
            if (idGruppo == 0)
                values.put("idGruppo", "null");
            else
                values.put("idGruppo", idGruppo);

            if(idSoggetto != 0) {
                values.put("idSoggetto", idSoggetto);
                //se è menu aggiungo la criticità
                if (Sessione.getAppSettingsDitta().equalsIgnoreCase("menu")) {
                    String criticita = Utility.getCriticitaSoggetto(idSoggetto, db);
                    if (criticita != null && !criticita.equals("")) {
                        String campoCriticita = Utility.getCampoCriticitaAttivita(db);
                        if (campoCriticita != null) {
                            values.put(campoCriticita, criticita);
                        }
                    }
                }
            }
            db.insert(new Attivita(), values);

            values = new ContentValues();
            values.put("idAttivita", newId);
            // Rebuilding the list selects the new activity and fires its watcher.
            popolaAttivita(values);

            clearCampiNuovaAtt();
            abilitaPulsanteModificaAttivita();

            Toast.makeText(this, getString(R.string.attivita_creata), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Rethrown after logging; the finally block still closes the handler.
            throw ex;
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Closes the quick panel and resets its texts to their defaults.
     */
    private void clearCampiNuovaAtt() {
        linearNuovaAtt.setVisibility(View.GONE);
        btn_nuovaAttivita.setImageResource(R.drawable.nuovo);
        ((TextView) findViewById(R.id.textViewSoggettoAtt)).setText(R.string.soggetto);
        ((TextView) findViewById(R.id.textViewAllegati)).setText(R.string.allegati);
        scadenzaGaranzia.setText(R.string.scadenza_garanzia);
        noteGaranzia.setText(R.string.note_garanzia);
        editTextDescAtt.setText(R.string.attivita_da_app);
    }

    /**
     * The edit-activity button follows idAttivita; INVISIBLE keeps its space in the layout.
     */
    private void abilitaPulsanteModificaAttivita() {
        if (idAttivita == 0) {
            btn_modificaAttivita.setVisibility(View.INVISIBLE);
        } else {
            btn_modificaAttivita.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the keyboard of the focused view, if there is one.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Opens RigaDeposito with the current deposit split. It uses the unsaved split if there is
     * one, else the saved AssRigaRappDeposito rows as "idDeposito_qta_id", else the header deposit
     * with the current quantity, e.g. "3_2".
     */
    public void apriGestioneDepositi(ContentValues values)
    {
        String quantita = editTextQuantita.getText().toString();
        Intent i = new Intent(getApplicationContext(), RigaDeposito.class);
        String dati = "";

        try(DatabaseHandler databaseHandler = new DatabaseHandler(getApplicationContext())) {
            if (idAttivita != 0) {
                ContentValues cvTest = databaseHandler.getRecord("SELECT OrdiniPreventivi.idDeposito FROM Attivita " +
                        "LEFT JOIN OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = Attivita.idOrdinePreventivo");
                if (cvTest != null)
                    cvTest.getAsString("idDeposito");
            }

            if (idRapportinoDettaglio != 0) {
                ArrayList<ContentValues> arrayListApp = databaseHandler.eseguiQuery("SELECT * from AssRigaRappDeposito where idRapportinoDettaglio = " + idRapportinoDettaglio);
                if (arrayListApp.size() > 0) {
                    for (ContentValues cv : arrayListApp) {
                        // Rows missing a deposit or a quantity are skipped.
                        if (!(cv.get("idDeposito") == null || cv.getAsString("idDeposito").equals("")) && !(cv.get("qta") == null || cv.getAsString("qta").equals(""))) {
                            if (!dati.equals("")) {
                                dati += ";";
                            }
                            dati += cv.getAsString("idDeposito") + "_" + cv.getAsString("qta") + "_" + cv.getAsString("idAssRigaRappDeposito");
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        }

        //se ho un deposito già gestito con righe lo utilizzo, altrimenti uso il deposito in anagrafica con la quantità della riga
        if (dati.equals("") && (depositiRiga == null || depositiRiga.equals("")))
            dati = idDeposito + "_" + quantita;
        else
        if (depositiRiga != null && !depositiRiga.equals(""))
            dati = depositiRiga;

        i.putExtra("dati", dati);
        i.putExtra("prodotto", values.getAsString("Descrizione"));
        startActivityForResult(i, REQUEST_GESTIONE_DEPOSITI);
    }

    /**
     * Inserts a customer note with the notes text, linked to the activity and to its customer,
     * site and order; blank text inserts nothing. It uses the default note type, else the first
     * type by id.
     */
    private void inserisciNota(DatabaseHandler databaseHandler, int idRapportino) {
        String strNota = editTextNote.getText().toString();
        if (!strNota.trim().equals("")) {
            ContentValues values = new ContentValues();

            ContentValues attivita = databaseHandler.getRecord("SELECT * FROM Attivita WHERE idAttivita = " + idAttivita);
            if (attivita != null && attivita.get("idAnagrafica") != null)
                values.put("idAnagrafica", attivita.getAsString("idAnagrafica"));

            values.put("idNota", databaseHandler.getProssimoId(new NoteClienti()));
            values.put("idDitta", Sessione.getIdDitta());
            values.put("nota", strNota);
            ContentValues tipoNota = databaseHandler.getRecord("SELECT * FROM TipologiaNote where tipologiaDefault = 1");
            if (tipoNota == null)
                tipoNota = databaseHandler.getRecord("SELECT * FROM TipologiaNote order by idTipoNota");
            if (tipoNota != null)
                values.put("idTipoNota", tipoNota.getAsInteger("idTipoNota"));
            values.put("dataNota", Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("idOperatoreNota", Sessione.getidContatto());
            values.put("inRilievo", 0);
            values.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
            values.put("idOperatore", Sessione.getidContatto());

            if (attivita != null && attivita.get("idSedeOperativa") != null && !attivita.getAsString("idSedeOperativa").equals(""))
                values.put("idSede", attivita.getAsString("idSedeOperativa"));

            if (attivita != null && attivita.get("idOrdinePreventivo") != null && !attivita.getAsString("idOrdinePreventivo").equals(""))
                values.put("idOrdinePreventivo", attivita.getAsString("idOrdinePreventivo"));

            values.put("idAttivita", idAttivita);
            values.put("daRapportino", 1);

            // Both callers pass idRapportinoDettaglio as this parameter, so the note is tied to
            // the row.
            values.put("idRapportinoDettaglio",idRapportino);

            databaseHandler.insert(new NoteClienti(), values);
        }
    }

    /**
     * Converts a decimal hour quantity to milliseconds: "1.5" gives 1 hour and 30 minutes,
     * 5400000; "2" gives 7200000; "1,25" gives 4500000.
     */
    private static long qtaToLong(String quantita) {
        String[] nQuantita = null;
        if (quantita.indexOf('.') > -1)

            nQuantita = quantita.split("\\.");
        else if (quantita.contains(","))

            nQuantita = quantita.split(",");
        if (nQuantita == null)

            return 3600000 * Integer.parseInt(quantita);

        // Minutes come from the fraction, rounded; e.g. "0.33" gives 20.
        int mins = (int) Math.round(60 * Double.parseDouble("0." + nQuantita[1]));
        return (long) (3600000 * Integer.parseInt(nQuantita[0])) + 60000 * mins;
    }

    /**
     * Shows the serial-number picker only if the product has a purchased, unsold, active serial
     * number that is either free or already on this row.
     */
    private void esistonoMatricole(DatabaseHandler databaseHandler) {
        String query = "select AssMatricolaProdotto.*  from AssMatricolaProdotto " +
                " WHERE AssMatricolaProdotto.idDitta = " + Sessione.getIdDitta() +
                " AND idProdotto =  " + idProdottoBarcode +
                " AND coalesce(inDisuso,0) = 0 " +
                " AND (idRapportinoDettaglio IS NULL or idRapportinoDettaglio = " + idRapportinoDettaglio + " ) " +
                " AND idRigaVendita IS NULL" +
                " AND idDocumentoLivello2Vendita IS NULL " +
                " AND (idRigaAcquisto IS NOT NULL OR idDocumentoLivello2Acquisto IS NOT NULL) " +
                " ORDER BY idAssMatricolaProdotto";

        ContentValues matricola = databaseHandler.getRecord(query);
        if (matricola == null) {
            linearMatricola.setVisibility(View.INVISIBLE);
        } else {
            linearMatricola.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A blank first item removes the filter, and the other items map to the list shifted by one.
     * The material list reloads after each pick.
     */
    public void selezionaCategoriaProdotto(View view) {
        if (arrayListCategorieProdotti != null && arrayListCategorieProdotti.size() > 0) {
            final String[] categProdotti = new String[arrayListCategorieProdotti.size() + 1];
            //primo elemento vuoto per non effettuare il filtro
            categProdotti[0] = "";
            int index = 0;
            for (ContentValues cv : arrayListCategorieProdotti) {
                index++;
                categProdotti[index] = cv.getAsString(CategoriaProdotti.CategoriaProdotti);
            }

            Utility.mostraSelezioneDialog(getString(R.string.categoria), categProdotti, this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int selected) {
                    if (selected > 0) {
                        idFiltroCategoria = arrayListCategorieProdotti.get(selected - 1).getAsInteger(CategoriaProdotti.idCategoriaProdotti);
                    } else
                        idFiltroCategoria = 0;

                    spinnerFiltroCategoriaProdotti.setText(categProdotti[selected]);
                    abilitaMateriale();
                }
            });
        }
    }

    /**
     * Shows the category filter only when the company has a default category, and preselects that
     * category when it is among the loaded ones.
     */
    private void abilitaFiltroCategoria() {
        if (idDefaultCategoria == 0) {
            linearFiltroCategoriaProdotti.setVisibility(View.GONE);
        } else {
            linearFiltroCategoriaProdotti.setVisibility(View.VISIBLE);
            try(DatabaseHandler databaseHandler = new DatabaseHandler(getBaseContext())) {
                arrayListCategorieProdotti = databaseHandler.eseguiQuery("select idCategoriaProdotti, CategoriaProdotti from CategoriaProdotti order by CategoriaProdotti", null);
            }
            if (arrayListCategorieProdotti.size() > 0) {
                for (ContentValues cv : arrayListCategorieProdotti) {
                    if (cv.get(CategoriaProdotti.idCategoriaProdotti) != null) {
                        if (cv.getAsInteger(CategoriaProdotti.idCategoriaProdotti) == idDefaultCategoria) {
                            idFiltroCategoria = idDefaultCategoria;
                            if (cv.get(CategoriaProdotti.CategoriaProdotti) != null) {
                                spinnerFiltroCategoriaProdotti.setText(cv.getAsString(CategoriaProdotti.CategoriaProdotti));
                            }
                            return;
                        }
                    }
                }
            }
        }
    }


    /**
     * Loads the service product list on a single background thread and applies it on the main
     * thread through handler. The class is static, so it reaches the activity only through the
     * argument.
     */
    private static class AbilitaServizio {
        /**
         * Each instance has its own executor. executeAsync shuts it down after submitting, so each
         * instance runs one load.
         */
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ArrayList<ContentValues> arrayListProdotti = null;
        /**
         * Set when the activity or order has a price list; the "all services" option is then
         * shown.
         */
        boolean contratto = false;


        public void executeAsync(RapportinoDettaglioActivity view) {

            // Modal spinner, closed on the main thread when the list is applied.
            final ProgressDialog progressBar = new ProgressDialog(view);
            progressBar.setMax(100);
            progressBar.setMessage(view.getResources().getString(R.string.messaggio_caricamento_articoli));
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setCancelable(false);
            progressBar.setIndeterminate(false);
            progressBar.show();

            exec.execute(() -> {
                try(DatabaseHandler databaseHandler = new DatabaseHandler(view)) {
                    boolean hasRecords = false;
                    String accListini = "";

                    // Same price-list lookup as in abilitaMateriale, but only non-stock products
                    // (magazzino 0 or null) are kept.
                    if (view.idCommessa != 0) {
                        ContentValues listinoTestata = null;

                        if (view.idAttivita != 0)
                            listinoTestata = databaseHandler.getRecord("Select * from ListinoTestata where idAttivita=" + view.idAttivita);

                        if (listinoTestata == null)
                            listinoTestata = databaseHandler.getRecord("Select * from ListinoTestata where idOrdinePreventivo=" + view.idCommessa);

                        if (listinoTestata != null) {
                            contratto = true;

                            int idListino = listinoTestata.getAsInteger("idListino");
                            ContentValues cvTest = databaseHandler.getRecord("select case when exists (select * from ListinoCorpo " +
                                    "inner join Prodotti on ListinoCorpo.CodiceProdotto = Prodotti.CodiceProdotto " +
                                    "where ListinoCorpo.idListino = " + idListino + " and Prodotti.idTipologiaSpesa = " + view.idTipologia + ") then 1 else 0 end as presentiProdotti");

                            hasRecords = cvTest.getAsBoolean("presentiProdotti");

                            if (hasRecords) {
                                String strListino = "SELECT Prodotti.idProdotto from ListinoCorpo INNER JOIN Prodotti On Prodotti.CodiceProdotto = ListinoCorpo.CodiceProdotto INNER JOIN TipoProdotto On Prodotti.idTipologia = TipoProdotto.idTipoProdotto WHERE (magazzino =0 or magazzino is NULL) AND ListinoCorpo.idListino=" + idListino;
                                ArrayList<ContentValues> arrayListListini = databaseHandler.eseguiQuery(strListino, null);

                                for (int j = 0; j < arrayListListini.size(); j++) {
                                    accListini += arrayListListini.get(j).getAsInteger("idProdotto").intValue() + ",";
                                }
                            }
                        }
                    }

                    // Builds the IN filter. A price list that has products of the type but none
                    // eligible gives "in (0)", which matches nothing.
                    if (!accListini.equals("")) {
                        accListini = " and Prodotti.idProdotto in (" + accListini.substring(0, accListini.length() - 1) + ")";
                    } else if (contratto && hasRecords) {
                        // non vuoto ma valore impossibile che mi assicuri di avere complessivamente 0 record
                        accListini = " and Prodotti.idProdotto in (0)";
                    }

                    arrayListProdotti = new ArrayList<>();

                    // Unticked: only products allowed by the filter. Ticked: all products of the
                    // type.
                    if (!view.checkBoxServizi.isChecked()) {
                        // SOLO PRODOTTI
                        arrayListProdotti = databaseHandler.eseguiQuery("select Prodotti.idProdotto, Prodotti.CodiceProdotto, Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti " +
                                "left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto " +
                                "where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + view.idTipologia +
                                " and Prodotti.idDitta=" + Sessione.getIdDitta() + accListini + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                    } else {
                        // ANCHE I SERVIZI
                        arrayListProdotti = databaseHandler.eseguiQuery("select Prodotti.idProdotto, Prodotti.CodiceProdotto, Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti " +
                                "left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto " +
                                "where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idTipologiaSpesa= " + view.idTipologia +
                                " and Prodotti.idDitta=" + Sessione.getIdDitta() + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo", null);
                    }
                }

                // UI work runs on the main thread after the query finishes.
                handler.post(() -> {
                    progressBar.cancel();

                    if (arrayListProdotti == null) {
                        return;
                    }

                    final int size = arrayListProdotti.size();
                    final ArrayList<String> codeAndNames = new ArrayList<>();

                    for (int i = 0; i < size; i++) {
                        // Items read "id - code", plus " - name" when the name is not empty.
                        String rigaProd = arrayListProdotti.get(i).getAsInteger("idProdotto") + " - " + Utility.getCodiceProdottoConAlternativi(arrayListProdotti.get(i));

                        if (arrayListProdotti.get(i).get("Prodotto") != null && !arrayListProdotti.get(i).getAsString("Prodotto").equals("")) {
                            rigaProd += " - " + arrayListProdotti.get(i).getAsString("Prodotto");
                        }

                        codeAndNames.add(rigaProd);
                    }

                    MultiFilterAdapter adapter = new MultiFilterAdapter<String>(view, android.R.layout.simple_list_item_1, codeAndNames) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = convertView;
                            if (view == null) {
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                                view = inflater.inflate(R.layout.list_row, null);
                            }
                            String prodotto = getItem(position);
                            if (prodotto != null) {
                                TextView tv = view.findViewById(android.R.id.text1);
                                if (tv != null) {
                                    // The tag holds the id taken from before the first "-"; the
                                    // text shows what follows.
                                    String idProdottoTesto = prodotto.substring(0, prodotto.indexOf("-"));
                                    if (idProdottoTesto.contains("(F)")) {
                                        idProdottoTesto = idProdottoTesto.replace("(F)", "").trim();
                                    }
                                    view.setTag(Integer.parseInt(idProdottoTesto.trim()));
                                    tv.setText(prodotto.substring(prodotto.indexOf("-") + 2));
                                }
                            }
                            return view;
                        }
                    };

                    view.editTextTitolo.setAdapter(adapter);
                    view.editTextTitolo.setThreshold(0);
                    view.editTextTitolo.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(view, android.R.drawable.arrow_down_float), null);
                    view.editTextTitolo.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // a tap on the right sixth (the arrow icon) opens the list
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Only a tap on the right sixth, where the arrow is drawn, opens
                                // the list.
                                if (event.getX() > (v.getWidth() / 6) * 5) {
                                    view.editTextTitolo.showDropDown();
                                }
                            }
                            return false;
                        }
                    });

                    view.textViewCodProdotto.setVisibility(View.VISIBLE);

                    // The "all services" box appears only when there is a price list.
                    if (contratto) {
                        view.LinearTuttiServizi.setVisibility(View.VISIBLE);
                        view.TextViewServizi.setVisibility(View.VISIBLE);
                    }
                });
            });
            // Work already submitted still runs; only new submissions are refused.
            exec.shutdown();
        }
    }
}
