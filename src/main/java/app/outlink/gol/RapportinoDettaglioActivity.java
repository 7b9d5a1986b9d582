package app.outlink.gol;

import android.content.ContentValues;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.outlink.gol.views.GolScrollVIew;
import java.util.ArrayList;

// View fields and state fields of the job-report detail screen, such as the form widgets,
// selected ids, cost and price values, and the lists of commesse, attività, tipologie and centri di costo.
public class RapportinoDettaglioActivity extends GOLActivity {
	/**
	 * Each request code must stay distinct from the others this activity uses, so that a returned
	 * result can be matched to the request that started it.
	 */
	private static final int REQUEST_CODE_DOCUMENTALE = 4;
	private static final int REQUEST_CODE_READ_BARCODE = 5;
	private static final int REQUEST_GESTIONE_DEPOSITI = 6;

	ImageView caricaFoto;
	LinearLayout buttonDepositi;

	LinearLayout layoutCDC;
	/**
	 * These int ids have no initializer, so they start at 0, the same as the ids set to 0
	 * explicitly further down. distanza and oreViaggio likewise start at 0.0.
	 */
	private int idVeicolo;
	private int idCommessa, idDettaglioCommessa, idAttivita, idTipologia;
	private int idCliente;
	private int idUnitaMisura;
	LinearLayout LinearTuttiServizi;
	TextView TextViewServizi;
	private double distanza;
	EditText editTextMinuti;
	EditText editTextOre;
	LinearLayout linearTuttiProdotti;
	TextView textViewCosto;
	TextView textViewPrezzo;
	LinearLayout linearStartStop;
	LinearLayout linearOreMinuti;
	/**
	 * This list has no initializer, so it stays null until assigned, while the lists below start
	 * out empty.
	 */
	ArrayList<ContentValues> startStopArray;

	AutoCompleteTextView editTextTitolo;
	EditText editTextNote;
	EditText editTextCosto;
	EditText editTextPrezzo;
	EditText editTextQuantita;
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
	ArrayList<Integer> listaMatricole = new ArrayList<Integer>();

	ArrayList<ContentValues> arrayListCommesse = new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListDettagliCommesse = new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListAttivita = new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListTipologia = new ArrayList<ContentValues>();
	ArrayList<ContentValues> arrayListUDM = new ArrayList<ContentValues>();
	/**
	 * Null until assigned, like datiModifica below.
	 */
	ContentValues testataRapportino;

	private ArrayList<Integer> checkInseriti = new ArrayList<Integer>();
	private ArrayList<Integer> checkAndataRitorno = new ArrayList<Integer>();
	private ArrayList<Integer> allInseriti = new ArrayList<Integer>();

	private boolean andata_ritorno, daRaggruppata;
	private int idSedeCliente = 0;
	private int idSoggettoPerAttivitaNuova = 0;
	private int idProdotto = 0;
	private int idProdottoBarcode = 0;
	private int idTipologiaDefault = 0;
	private int positionTipologia = 0;

	private int idSoggetto = 0;
	private int idDeposito;
	private int idRapportino;
	private int rappRiferimento = 0;
	private int idRapportinoDettaglio;
	private int idServizio = 0;
	private double oreViaggio;
	private double prezzoManodopera = 0;
	private double costoManodopera = 0;
	private String depositiRiga;
	private String codProdotto = "";
	private String regolaListino = "";
	private boolean noteModificate;
	private boolean daModifica2 = false;
	private boolean nascosta = false;
	ContentValues datiModifica = null;
	private GolScrollVIew scrollView;
	private boolean disabilitaListener = false;
	private String articoloSelezionato = "";
	private boolean primaSelezione = true;
	private double sconti = 0;
	private double prezzoListino = 0;
	int popUpAperti = 0;
	private boolean soloViaggi = false;
	private boolean soloRimborsoKm = false;
	private int idAttivitaCreazione = 0;
	private boolean start_stop_viaggio = false;
	private boolean gestione_fuso_orario = false;
	private TextView spinnerCDC=null;
	private int idCentroDiCosto = 0;
	ArrayList<ContentValues> arrayListCentriDiCosto = new ArrayList<ContentValues>();
	/**
	 * Starts at -1, which no list index can equal, so it is never taken for the first entry of
	 * arrayListCentriDiCosto. positionTipologia starts at 0 instead.
	 */
	private int positionCentroDiCosto = -1;
	private boolean creating = true;
	private boolean lavoro = false;
	private boolean materiale = false;
	private LinearLayout linearNuovaAtt = null;
	private TextView scadenzaGaranzia = null;
	private TextView noteGaranzia = null;
	private EditText editTextDescAtt = null;
	private ImageButton btn_modificaAttivita = null;
	private ImageButton btn_nuovaAttivita = null;
	private LinearLayout linearScan = null;
	private int idProdottoInsert = 0;
	private RapportinoDettaglioActivity viewReference = null;
	private LinearLayout linearFiltroCategoriaProdotti = null;

	private int idDefaultCategoria = 0;
	private int idFiltroCategoria = 0;
	/**
	 * Unlike the other lists in this class, this one starts as null rather than empty, so any read
	 * before it is assigned must check for null.
	 */
	private ArrayList<ContentValues> arrayListCategorieProdotti = null;

	ArrayList<ContentValues> contenitoreAllegatiSalvati = new ArrayList<ContentValues>();

}
