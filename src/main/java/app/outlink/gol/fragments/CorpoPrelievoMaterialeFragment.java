/*
 * Builds and edits the in-memory list of materials to withdraw (the static arrayMateriali, one
 * ContentValues row per product) for a withdrawal screen, filled from the activity's evadibility
 * records, barcode or QR reads, the spare-parts picker, the stock of a mobile deposit, or a
 * product typed into the autocomplete plus a quantity. The current deposit lives in the static
 * TestataPrelievoMaterialeFragment.idDeposito, which this code reads and writes throughout. Each
 * row keeps its per-deposit split in "depositiRiga" as "idDeposito_qty;" entries.
 * BaseAdapterTrasferimentoMateriale is created lazily over that same list, and the igd callbacks
 * open RigaDeposito, whose result is written back in onActivityResult.
 */
package app.outlink.gol.fragments;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import app.outlink.gol.FilterWithSpaceAdapter;
import app.outlink.gol.ListaMatricole;
import app.outlink.gol.ListaRicambiActivity;
import app.outlink.gol.QrCodeScanner;
import app.outlink.gol.R;
import app.outlink.gol.RigaDeposito;
import app.outlink.gol.SelezioneDepositiActivity;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.adapters.BaseAdapterTrasferimentoMateriale;
import app.outlink.gol.tables.AssMatricolaProdotto;
import app.outlink.gol.tables.AttivitaMaterialeEvadibilita;
import app.outlink.gol.tables.CategoriaProdotti;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Enter presses in the barcode field arrive through onKey. The InterfacciaGestioneDepositi methods
 * implemented here are empty; the adapter is given the separate igd object, which does the real
 * work.
 */
public class CorpoPrelievoMaterialeFragment extends Fragment implements View.OnKeyListener, InterfacciaGestioneDepositi {
    ListView listViewMateriali;
    private BaseAdapterTrasferimentoMateriale adapter;
    private String conPre;
    /**
     * 1 when the screen is opened from an activity. caricaMaterialiInAutomaticoDaResult also sets
     * it to 1 for a moment so that rows loaded from a mobile deposit are tagged with it.
     */
    public int arrivoDaAttivita = 0;
    /**
     * Read from the arguments only while still 0, so a value set before onCreateView is kept.
     */
    public int idAttivita = 0;
    /**
     * Product chosen in the autocomplete, or staged by the automatic loaders just before
     * aggiungiRiga(). 0 means nothing is selected; it is reset to 0 after each row is added.
     */
    private int idMateriale = 0;
    /**
     * Staging value copied into the next row by aggiungiRiga(). Unlike idMateriale it is not reset
     * after use.
     */
    int checkPrelievo = 0;
    double qtaPrelievo = 0.0;
    private int idTipologia = 0;
    /**
     * Set only after onResume has loaded an activity's materials. It stops later resumes from
     * appending the same rows again.
     */
    private boolean caricataAttivita = false;
    EditText barcode;
    ImageButton addRigaBtn;
    ImageView bc;
    ImageView imgQrScan;
    Button apriListaRicambiBtn;
    int idDeposito = 0;
    TextView selezionaDepTxt = null;


    AutoCompleteTextView editTextMateriali = null;
    AutoCompleteTextView editTextDeposito = null;
    Button listaMaterialiDeposito = null;
    EditText editTextQta = null;
    private String nomeMateriale = "";
    /**
     * Static, so every instance of the fragment shares it. onCreateView clears it, and the adapter
     * is built over this same list object, so changes made here show after notifyDataSetChanged.
     */
    public static ArrayList<ContentValues> arrayMateriali = new ArrayList<>();
    /**
     * Comma-terminated product ids, e.g. "12,15,", sent to ListaRicambiActivity. Ids are only
     * appended, even when rows are later removed.
     */
    String listaMaterialiPresentiInLista = "";
    /**
     * Built by appending each result from ListaMatricole. inserisciMatricole reads it as
     * ";"-separated "idMateriale|idAssMatricolaProdotto" entries.
     */
    String stringaMatricole = "";
    EditText editCerca;
    String filtroRicerca = "";
    /**
     * True while the barcode field is in reading mode (red icon). After a read it makes the field
     * clear itself and take focus again, ready for the next code.
     */
    boolean letturaBarreAttiva = false;

    /**
     * Last spare-parts selection as "id|qty,id|qty". The search TextWatcher replays it after
     * rebuilding the list, so picked spare parts survive a new filter.
     */
    String stringaIdProdotti = "";

    /**
     * The other request codes are plain literals: 1 for spare parts, 2 for serial numbers, 3 for
     * the QR scanner.
     */
    final int REQUEST_DEPOSITI_RIGA = 4;
    final int REQUEST_CATEGORIA_DEPOSITI = 5;

    /**
     * True when at least one deposit of the company has a category. The deposit field then opens
     * SelezioneDepositiActivity on click instead of loading the autocomplete.
     */
    private boolean categorieDepositi;
    /**
     * Callbacks handed to every adapter created here, through which list rows open the per-deposit
     * quantity editor.
     */
    private InterfacciaGestioneDepositi igd;

    private boolean primoFocus;

    private LinearLayout linearFiltroCategoriaProdotti = null;
    /**
     * Read from Ditte.idCategoriaProdottiPerFiltroApp. When it is 0 the category filter panel is
     * hidden.
     */
    private int idDefaultCategoria = 0;
    /**
     * Category used by caricaMateriali to restrict the autocomplete; 0 means no category filter.
     */
    private int idFiltroCategoria = 0;
    private ArrayList<ContentValues> arrayListCategorieProdotti = null;
    private TextView spinnerFiltroCategoriaProdotti = null;


    /**
     * Quantity staged for aggiungiRiga(); it is set back to 0.0 after each automatic row.
     */
    Double qtaAutomatica;
    View v;

    /**
     * Order matters here: arguments are read and the static list is cleared before any loader
     * runs. The deposit and category lookups share one DatabaseHandler, which is closed before
     * caricaMateriali starts its own background load. getArguments() must not be null, because it
     * is dereferenced without a check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_corpo_prelievo, container, false);
        selezionaTipologia();
        arrivoDaAttivita = getArguments().getInt("arrivoDaAttivita", 0);
        if (idAttivita == 0) {
            idAttivita = getArguments().getInt("idAttivita", 0);
        }

        int depositoDefault = getArguments().getInt("depositoDefault", 0);

        idDeposito = depositoDefault;

        // The header's static deposit is overwritten only when a default is passed. Otherwise the
        // deposit already chosen in the header is kept.
        if (depositoDefault != 0) {
            TestataPrelievoMaterialeFragment.idDeposito = depositoDefault;
        }

        // Without this, rows left by an earlier instance would stay in the shared static list.
        arrayMateriali.clear();

        listViewMateriali = (ListView) v.findViewById(R.id.listViewMateriali);

        editTextMateriali = (AutoCompleteTextView) v.findViewById(R.id.editTextMateriali);

        editTextDeposito = (AutoCompleteTextView) v.findViewById(R.id.editText_deposito);

        editTextQta = (EditText) v.findViewById(R.id.editTextQta);

        editCerca = (EditText) v.findViewById(R.id.editRicerca);

        barcode = (EditText) v.findViewById(R.id.codiceBarre);

        barcode.setOnKeyListener(this);

        addRigaBtn = (ImageButton) v.findViewById(R.id.addRigaBtn);
        apriListaRicambiBtn = (Button) v.findViewById(R.id.apriListaRicambi);
        bc = (ImageView) v.findViewById(R.id.imgBarcode);
        imgQrScan = (ImageView) v.findViewById(R.id.imgQrScan);

        listaMaterialiDeposito = (Button) v.findViewById(R.id.listaMaterialiDeposito);

        selezionaDepTxt = (TextView) v.findViewById(R.id.selezionaDepTxt);

        linearFiltroCategoriaProdotti = (LinearLayout) v.findViewById(R.id.linearFiltroCategoriaProdotti);
        spinnerFiltroCategoriaProdotti = (TextView) v.findViewById(R.id.spinnerFiltroCategoriaProdotti);

        addRigaBtn.setOnClickListener(aggiungiRiga);
        apriListaRicambiBtn.setOnClickListener(apriListaRicambi);
        bc.setOnClickListener(attivaBarCode);
        imgQrScan.setOnClickListener(scanBarcode);

        editTextMateriali.setMaxLines(1);
        editTextMateriali.setSingleLine(true);
        editTextMateriali.setEllipsize(TextUtils.TruncateAt.END);

        editTextDeposito.setMaxLines(1);
        editTextDeposito.setSingleLine(true);
        editTextDeposito.setEllipsize(TextUtils.TruncateAt.END);

        DatabaseHandler db = new DatabaseHandler(getContext());

        // Must run after barcode and bc are looked up, because attivaBarCodeDefault uses both.
        if (getArguments().getBoolean("usaLettoreBarcodeDefault")) {
            attivaBarCodeDefault();
        }

        // One COUNT row comes back per deposit category. The code treats a non-null first record
        // as "some deposit has a category".
        String query = "SELECT COUNT(*) FROM Depositi WHERE idDitta = " + Sessione.getIdDitta() + " AND idCategoriaDeposito is not null GROUP by idCategoriaDeposito";

        ContentValues catDep = db.getRecord(query);

        categorieDepositi = catDep != null;
        // With categories the field acts as a button for the category picker, whose choice comes
        // back under REQUEST_CATEGORIA_DEPOSITI. Without them the autocomplete list of deposits is
        // loaded.
        if (categorieDepositi) {
            editTextDeposito.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getContext(), SelezioneDepositiActivity.class);
                    i.putExtra("idDeposito", TestataPrelievoMaterialeFragment.idDeposito);
                    startActivityForResult(i, REQUEST_CATEGORIA_DEPOSITI);
                }
            });
        } else {
            caricaDepositi();
        }

        // conPre becomes "P" when the order line's commessa type is 1, and "C" when it is 2 or 3.
        // For any other type, or no order line, it keeps its previous value, which starts as null.
        // It is passed to the adapter and to RigaDeposito.
        if (arrivoDaAttivita != 0) {
            query = "SELECT OrdiniPreventiviDettaglio.idTipoCommessa FROM Attivita LEFT JOIN OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio WHERE idAttivita = " + idAttivita;
            ContentValues tipoCommessa = db.getRecord(query);
            if (tipoCommessa != null && tipoCommessa.getAsInteger("idTipoCommessa") != null && tipoCommessa.getAsInteger("idTipoCommessa") == 1) {
                //PREVENTIVO
                conPre = "P";
            } else if (tipoCommessa != null && tipoCommessa.getAsInteger("idTipoCommessa") != null && (tipoCommessa.getAsInteger("idTipoCommessa") == 2 || tipoCommessa.getAsInteger("idTipoCommessa") == 3)) {
                //CONSUNTIVO
                conPre = "C";
            }
        } else {
            conPre = "";
        }

        // The static list was just cleared, so the exclusion list inside nascondiRicambi is the
        // empty placeholder here.
        nascondiRicambi(db);

        query = "select idCategoriaProdottiPerFiltroApp from Ditte where idDitta = " + Sessione.getIdDitta();
        ContentValues record = db.getRecord(query);
        if (record != null && record.get("idCategoriaProdottiPerFiltroApp") != null) {
            idDefaultCategoria = record.getAsInteger("idCategoriaProdottiPerFiltroApp");
        }

        // Runs before caricaMateriali so that the default category is already in idFiltroCategoria
        // for the first autocomplete load.
        abilitaFiltroCategoria(db);

        db.close();

        caricaMateriali(getContext());

        // When the barcode field loses focus, the icon goes back to its light blue tint and
        // reading mode ends.
        barcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(),
                            R.drawable.barcode));
                    DrawableCompat.setTint(icon, Color.parseColor("#82C1DE"));
                    bc.setImageDrawable(icon);
                    letturaBarreAttiva = false;
                }
            }
        });

        editTextMateriali.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = parent.getItemAtPosition(position).toString().trim();
                // Adapter items look like "12 - ABC - Bolt - G: 3". Cutting from two characters
                // after the first "-" keeps "ABC - Bolt - G: 3" as the name.
                nomeMateriale = text.substring(text.indexOf("-") + 2);
                // The product id comes from the tag set in the dropdown row's getView, not from
                // the text.
                idMateriale = Integer.parseInt(view.getTag().toString());
            }
        });

        editTextDeposito.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parent.getItemAtPosition(position).toString().trim();
                // The id comes from the row tag. The button for loading a deposit's stock is shown
                // only for mobile deposits.
                TestataPrelievoMaterialeFragment.idDeposito = Integer.parseInt(view.getTag().toString());
                if (isDepMobile(TestataPrelievoMaterialeFragment.idDeposito)) {
                    listaMaterialiDeposito.setVisibility(View.VISIBLE);
                } else {
                    listaMaterialiDeposito.setVisibility(View.GONE);
                }
            }
        });

        //LISTENER
        editCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke drops every row, including ones added by hand or by scan. It then
                // rebuilds from the activity's records filtered by the new text and replays the
                // last spare-parts selection.
                arrayMateriali.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                filtroRicerca = s.toString();
                caricaMaterialiInAutomatico();
                caricaMaterialiInAutomaticoDaResult(stringaIdProdotti);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Given to each BaseAdapterTrasferimentoMateriale built here. It reads and writes the same
        // static list by index.
        igd = new InterfacciaGestioneDepositi() {
            // Replaces the row's whole deposit split with a single entry: the current header
            // deposit and the row's qtaPrelievo. No trailing ";" is added.
            @Override
            public void selezionaProdottoListaMateriale(int indiceLista) {
                ContentValues valore = arrayMateriali.get(indiceLista);

                String qta = valore.getAsString("qtaPrelievo");
                valore.put("depositiRiga", TestataPrelievoMaterialeFragment.idDeposito + "_" + qta);
            }

            // Sends the row's split, or the current deposit with the full qtaPrelievo when there
            // is none yet. The maximum is qtaPrelievo, falling back to quantita. indiceLista
            // travels with the request so the result updates the same row.
            @Override
            public void apriGestioneDepositi(int indiceLista) {
                Intent i = new Intent(getContext(), RigaDeposito.class);

                if (arrayMateriali.get(indiceLista).getAsString("depositiRiga") != null) {
                    i.putExtra("dati", arrayMateriali.get(indiceLista).getAsString("depositiRiga"));
                }else{
                    i.putExtra("dati", TestataPrelievoMaterialeFragment.idDeposito + "_" + arrayMateriali.get(indiceLista).getAsString("qtaPrelievo"));
                }

                if (arrayMateriali.get(indiceLista).getAsString("qtaPrelievo") != null){
                    i.putExtra("qtaMax", arrayMateriali.get(indiceLista).getAsString("qtaPrelievo"));
                }else{
                    i.putExtra("qtaMax", arrayMateriali.get(indiceLista).getAsString("quantita"));
                }
                i.putExtra("conPre", conPre);
                i.putExtra("prodotto", arrayMateriali.get(indiceLista).getAsString("nomeMateriale"));
                i.putExtra("indiceLista", indiceLista);
                startActivityForResult(i, REQUEST_DEPOSITI_RIGA);
            }

        };

        // Stays hidden until a mobile deposit is chosen or shown in the field.
        listaMaterialiDeposito.setVisibility(View.GONE);

        listaMaterialiDeposito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // controllaDepositoMobile gets the fragment's idDeposito, but its query uses the
                // header's static deposit.
                controllaDepositoMobile(idDeposito);
            }
        });


        editTextDeposito.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checked again on every change of text, for example when onResume fills in the
                // deposit description. On a dropdown pick, the item listener checks again after it
                // has updated the id.
                if (isDepMobile(TestataPrelievoMaterialeFragment.idDeposito)) {
                    listaMaterialiDeposito.setVisibility(View.VISIBLE);
                } else {
                    listaMaterialiDeposito.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        spinnerFiltroCategoriaProdotti.setOnClickListener(view ->  {

            if (arrayListCategorieProdotti != null && arrayListCategorieProdotti.size() > 0){
                // Slot 0 is an empty entry meaning "no category", so the categories are shifted by
                // one. With categories [A, B], choosing index 2 selects B, i.e.
                // arrayListCategorieProdotti.get(1).
                String[] categProdotti = new String[arrayListCategorieProdotti.size()+1];
                categProdotti[0] = "";
                for (int i = 0; i < arrayListCategorieProdotti.size(); i++){
                    categProdotti[i+1] = arrayListCategorieProdotti.get(i).getAsString(CategoriaProdotti.CategoriaProdotti);
                }

                Utility.mostraSelezioneDialog(getString(R.string.categoria), categProdotti, getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i > 0){
                            idFiltroCategoria = arrayListCategorieProdotti.get(i-1).getAsInteger(CategoriaProdotti.idCategoriaProdotti);

                        }else{
                            idFiltroCategoria = 0;
                        }

                        // A new category clears the current product and quantity, because the
                        // chosen product may not be in the reloaded list.
                        spinnerFiltroCategoriaProdotti.setText(categProdotti[i]);
                        idMateriale = 0;
                        editTextQta.setText("");
                        editTextMateriali.setText("");

                        caricaMateriali(getContext());
                    }
                });
            }

        });

        return v;
    }

    /**
     * True only if a Depositi row with that id has mobile = 1. It opens and closes its own handle
     * on each call, and it runs on every text change of the deposit field.
     */
    public boolean isDepMobile(int idDep){
        DatabaseHandler db = new DatabaseHandler(getContext());
        String query = " SELECT * FROM Depositi WHERE idDeposito = " + idDep + " AND mobile = 1";
        ContentValues deposito = db.getRecord(query);
        db.close();
        return deposito != null;
    }

    /**
     * After a confirmation dialog, the list is replaced with the deposit's products that have
     * positive stock. The handle stays open until the dialog callback, and each branch closes it.
     */
    public void controllaDepositoMobile(int idDep) {
        DatabaseHandler db = new DatabaseHandler(getContext());
        // Reads the header's static deposit; the idDep parameter is not used in the query.
        String query = "SELECT mobile FROM Depositi where idDeposito = " + TestataPrelievoMaterialeFragment.idDeposito;
        ContentValues depositoMobile = db.getRecord(query);
        if (depositoMobile.getAsBoolean("mobile") != null && depositoMobile.getAsBoolean("mobile") == true) {    //CONTROLLO CHE IL DEPOSITO SIA MOBILE
            Utility.mostraConfermaDialog(getContext(), getString(R.string.articoli_deposito), getString(R.string.carica_lm_da_deposito), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        String query = "SELECT giacenzaAttuale, MagazzinoArticoli.idProdotto, Prodotti.Prodotto FROM MagazzinoArticoli LEFT JOIN Prodotti ON MagazzinoArticoli.idProdotto = Prodotti.idProdotto where idDeposito = " + TestataPrelievoMaterialeFragment.idDeposito + " AND giacenzaAttuale > 0 ORDER BY Prodotti.Prodotto ";
                        ArrayList<ContentValues> listaMateriali = db.eseguiQuery(query);
                        if (listaMateriali.size() > 0) {
                            String elencoProdotti = "";
                            for (ContentValues cv : listaMateriali) {
                                if (!elencoProdotti.equals("")) {
                                    elencoProdotti += ",";
                                }
                                elencoProdotti += cv.getAsString("idProdotto") + "|" + cv.getAsString("giacenzaAttuale");
                            }
                            // The suffix marks the string for caricaMaterialiInAutomaticoDaResult.
                            // Example: two products 7 and 9 with stock 3 and 1.5 give
                            // "7|3,9|1.5-daDeposito", loaded with checkPrelievo 0.
                            elencoProdotti = elencoProdotti + "-daDeposito";
                            db.close();
                            // Existing rows are discarded, so the list holds only the deposit's
                            // stock.
                            arrayMateriali.clear();
                            caricaMaterialiInAutomaticoDaResult(elencoProdotti);
                        } else {
                            Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.dialog_nessun_articolo), getContext(), getString(R.string.ok));
                            db.close();
                        }
                    } else {
                        db.close();
                    }
                }
            });
        } else {
            db.close();
        }
    }


    /**
     * Shows the header's static deposit as "id - descrizione". Nothing changes when no deposit is
     * set or the row is not found.
     */
    public void caricaDeposito() {   //VISUALIZZO IL DEPOSITO CORRENTE
        if (TestataPrelievoMaterialeFragment.idDeposito != 0) {
            try (DatabaseHandler db = new DatabaseHandler(getContext())) {
                String query = "SELECT idDeposito, descrizione FROM Depositi where idDeposito = " + TestataPrelievoMaterialeFragment.idDeposito;
                ContentValues depositoAttivita = db.getRecord(query);
                if (depositoAttivita != null) {
                    editTextDeposito.setText(depositoAttivita.getAsString("idDeposito") +
                            " - " + depositoAttivita.getAsString("descrizione"));
                }
            }


        }
    }


    /**
     * Everything inside the guard runs on every resume until an activity load sets
     * caricataAttivita, so without an activity it repeats each time. It then creates any missing
     * evadibility records before loading rows from them.
     */
    @Override
    public void onResume() {

        if (!caricataAttivita) {
            DatabaseHandler db = new DatabaseHandler(getContext());

            if (TestataPrelievoMaterialeFragment.idDeposito != 0) {
                String query = "SELECT idDeposito, descrizione FROM Depositi where idDeposito = " + TestataPrelievoMaterialeFragment.idDeposito;
                ContentValues depositoAttivita = db.getRecord(query);
                if (depositoAttivita != null) {
                    String valoreDep = depositoAttivita.getAsString("idDeposito") + " - " + depositoAttivita.getAsString("descrizione");
                    editTextDeposito.setText(valoreDep);

                }

            }


            int idOrdinePreventivoDettaglio;

            // From an activity, the order line comes from that activity's row, with 0 when it has
            // none. Otherwise it is taken from the header fragment.
            if (arrivoDaAttivita == 1) {
                if (getArguments().getInt("idAttivita", 0) != 0) {
                    idAttivita = getArguments().getInt("idAttivita", 0);
                }
                String query = "select idOrdinePreventivoDettaglio from Attivita where idAttivita = " + idAttivita;
                ContentValues record = db.getRecord(query);
                if (record != null && record.get("idOrdinePreventivoDettaglio") != null) {
                    idOrdinePreventivoDettaglio = record.getAsInteger("idOrdinePreventivoDettaglio");
                }else{
                    idOrdinePreventivoDettaglio = 0;
                }
            } else {
                idOrdinePreventivoDettaglio = TestataPrelievoMaterialeFragment.idOrdineDettaglio;
            }

            ArrayList<ContentValues> listaProdotti = new ArrayList<>();

            // Bill-of-materials items of the order line, limited to products stocked in the
            // deposit of the order itself, with the ordered quantity as qtaOrd.
            listaProdotti.addAll(db.eseguiQuery("select distinct  Prodotti.idProdotto,AssDistintaBaseOrdiniPrevDett.qta as qtaOrd from AssDistintaBaseOrdiniPrevDett inner join MagazzinoArticoli ON MagazzinoArticoli.idProdotto = AssDistintaBaseOrdiniPrevDett.idSottoProdotto inner join OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio inner join OrdiniPreventivi ON OrdiniPreventivi.idOrdinePreventivo = OrdiniPreventiviDettaglio.idOrdinePreventivo inner join prodotti ON Prodotti.idProdotto = MagazzinoArticoli.idProdotto where AssDistintaBaseOrdiniPrevDett.idOrdinePreventivoDettaglio = " + idOrdinePreventivoDettaglio + " and OrdiniPreventivi.idDeposito = MagazzinoArticoli.idDeposito ORDER BY CodiceProdotto "));
            if (listaProdotti.size() > 0) {
                for (int i = 0; i < listaProdotti.size(); i++) {
                    // A record is inserted only when none exists yet for this activity and
                    // product, so repeated resumes do not duplicate records.
                    String query = "select idProdotto from AttivitaMaterialeEvadibilita where idProdotto = " + listaProdotti.get(i).getAsInteger("idProdotto") + " and idAttivita = " + idAttivita;
                    ContentValues prodottoPresente = db.getRecord(query);
                    if (prodottoPresente == null) {
                        ContentValues cvMaterialiEvadibilita = new ContentValues();
                        cvMaterialiEvadibilita.put("idAttivitaMaterialeEvadibilita", db.getProssimoId(new AttivitaMaterialeEvadibilita()));
                        cvMaterialiEvadibilita.put("idAttivita", idAttivita);
                        cvMaterialiEvadibilita.put("idProdotto", listaProdotti.get(i).getAsInteger("idProdotto"));
                        // qtaOrd is read as an Integer, so a fractional ordered quantity is stored
                        // as its integer part.
                        cvMaterialiEvadibilita.put("Quantita", listaProdotti.get(i).getAsInteger("qtaOrd"));
                        cvMaterialiEvadibilita.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                        cvMaterialiEvadibilita.put("idOperatore", Sessione.getidContatto());
                        db.insert(new AttivitaMaterialeEvadibilita(), cvMaterialiEvadibilita);

                    }
                }

            }


            // The spare-parts button is made visible first for activities; nascondiRicambi can
            // then only hide it again.
            if (arrivoDaAttivita != 1) {
                apriListaRicambiBtn.setVisibility(View.GONE);
            } else {
                apriListaRicambiBtn.setVisibility(View.VISIBLE);
                nascondiRicambi(new DatabaseHandler(getContext()));
            }

            // Appends one row per product with a quantity still to report. The flag stops the next
            // resume from appending them a second time.
            if (arrivoDaAttivita == 1) {
                caricaMaterialiInAutomatico();
                caricataAttivita = true;

                editCerca.setVisibility(View.VISIBLE);

            }else{
                editCerca.setVisibility(View.INVISIBLE);
            }
        }
        super.onResume();
    }

    /**
     * Add button for the product picked in the autocomplete. If a checked row for the same product
     * exists, the quantity is merged into it; otherwise a new row is appended. The quantity text
     * goes through Double.parseDouble, so text that is not a number throws NumberFormatException.
     */
    private final View.OnClickListener aggiungiRiga = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utility.hideSoftKeyboard(getActivity());
            if (arrayMateriali == null) {
                arrayMateriali = new ArrayList<>();
            }
            // Both a picked product and a quantity are required; otherwise the click does nothing.
            if (idMateriale != 0 && !editTextQta.getText().toString().equals("")) {

                // The serial-number screen is started before the row is added. Its result arrives
                // later through request code 2, so the row does not wait for it.
                apriListaMatricole(idMateriale);

                // Finds the first row with the same product and checkPrelievo true. i equal to the
                // list size means no match. getAsBoolean reads the stored 1 as true.
                int i = 0;
                for (ContentValues materiale : arrayMateriali) {
                    if (materiale.getAsInteger("idMateriale") == idMateriale && materiale.getAsBoolean("checkPrelievo")) {
                        break;
                    }
                    i++;
                }

                if (i == arrayMateriali.size()) {
                    ContentValues cvMateriale = new ContentValues();
                    cvMateriale.put("idMateriale", idMateriale);
                    cvMateriale.put("nomeMateriale", nomeMateriale);
                    cvMateriale.put("quantita", Double.parseDouble(editTextQta.getText().toString()));
                    cvMateriale.put("arrivoDaAttivita", 0);
                    cvMateriale.put("checkPrelievo", 1);
                    cvMateriale.put("qtaPrelievo", Double.parseDouble(editTextQta.getText().toString()));

                    // A new row gets one split entry for the current deposit, e.g. deposit 4 and
                    // quantity "3" give "4_3;".
                    cvMateriale.put("depositiRiga", TestataPrelievoMaterialeFragment.idDeposito + "_" + editTextQta.getText().toString() + ";");

                    listaMaterialiPresentiInLista += idMateriale + ",";
                    arrayMateriali.add(arrayMateriali.size(), cvMateriale);
                } else {
                    ContentValues cvMateriale = arrayMateriali.get(i);

                    // qtaPrelievo is increased only if it is already non-zero. quantita, on the
                    // next line, is always increased.
                    if (cvMateriale.getAsDouble("qtaPrelievo") != null && cvMateriale.getAsDouble("qtaPrelievo") != 0) {
                        cvMateriale.put("qtaPrelievo", cvMateriale.getAsDouble("qtaPrelievo") + Double.parseDouble(editTextQta.getText().toString()));
                    }

                    cvMateriale.put("quantita", cvMateriale.getAsDouble("quantita") + Double.parseDouble(editTextQta.getText().toString()));

                    if (cvMateriale.getAsString("depositiRiga") == null){
                        // When there is no split yet, the entry also carries the operator id as a
                        // third field: "dep_qty_idContatto;".
                        cvMateriale.put("depositiRiga",TestataPrelievoMaterialeFragment.idDeposito + "_" + editTextQta.getText().toString() + "_" + Sessione.getidContatto() + ";");
                    }else {
                        // The ";" prefix anchors the match to the start of an entry, so deposit 4
                        // matches "4_" but not "14_".
                        if ((";" + cvMateriale.getAsString("depositiRiga")).contains(";" + TestataPrelievoMaterialeFragment.idDeposito + "_")) {
                            String depositoRiga[] = cvMateriale.getAsString("depositiRiga").split(";");

                            String quantita;
                            String nuovaDepositoRiga = "";
                            for (String dati : depositoRiga) {
                                if (dati.startsWith(TestataPrelievoMaterialeFragment.idDeposito + "_")) {
                                    // Example: split "4_2;7_1;", deposit 4, quantity "3" gives 2 +
                                    // 3 = 5.0, so the split becomes "4_5.0;7_1;". The sum is
                                    // written with Double's toString, hence "5.0".
                                    Double qtaDep = Double.parseDouble(dati.split("_")[1]);
                                    qtaDep += Double.parseDouble(editTextQta.getText().toString());
                                    quantita = qtaDep + "";
                                    // Only the deposit and the new total are kept for this entry;
                                    // any third field is dropped.
                                    dati = dati.split("_")[0] + "_" + quantita;
                                }
                                nuovaDepositoRiga += dati + ";";
                            }
                            cvMateriale.put("depositiRiga", nuovaDepositoRiga);
                        } else {
                            // A different deposit is appended as a new entry, adding a ";" first
                            // when the stored split lacks one at its end.
                            String s = "";
                            if (!cvMateriale.getAsString("depositiRiga").endsWith(";")){
                                s = ";";
                            }
                            cvMateriale.put("depositiRiga", cvMateriale.getAsString("depositiRiga")  + s + TestataPrelievoMaterialeFragment.idDeposito + "_" + editTextQta.getText().toString() + ";");
                        }
                    }
                    
                    arrayMateriali.set(i,cvMateriale);
                }

                // Clearing the inputs means the next add needs a new pick.
                idMateriale = 0;
                editTextQta.setText("");
                editTextMateriali.setText("");
                // The first added row creates the adapter over the shared list; later adds only
                // refresh it.
                if (adapter == null) {
                    adapter = new BaseAdapterTrasferimentoMateriale(getActivity(), arrayMateriali, conPre, igd);
                    adapter.setCaricatore(CorpoPrelievoMaterialeFragment.this);
                    listViewMateriali.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * The ids already listed go with the request. Selected products return as "listaProdotti"
     * under request code 1.
     */
    private final View.OnClickListener apriListaRicambi = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), ListaRicambiActivity.class);
            intent.putExtra("idAttivita", idAttivita);
            intent.putExtra("listaMaterialiPresentiInlista", listaMaterialiPresentiInLista);
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Empties the barcode field and gives it focus, so keyboard-wedge scanner input lands there
     * and its Enter triggers onKey. The red icon shows reading mode.
     */
    private final View.OnClickListener attivaBarCode = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            barcode.setText("");
            barcode.requestFocus();
            Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(),
                    R.drawable.barcode));
            DrawableCompat.setTint(icon, Color.RED);

            bc.setImageDrawable(icon);
            Toast.makeText(getContext(), getString(R.string.leggi_barcode), Toast.LENGTH_SHORT).show();
            letturaBarreAttiva = true;
        }
    };

    /**
     * When camera permission is missing it only asks for it and returns, so the user must tap
     * again after granting. The scan comes back under request code 3.
     */
    private final View.OnClickListener scanBarcode = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                return;
            }
            barcode.setText("");
            barcode.requestFocus();
            Intent intent = new Intent(getContext(), QrCodeScanner.class);
            startActivityForResult(intent, 3);
        }
    };

    /**
     * An Enter key-down runs the lookup on the field's text and returns false, so normal key
     * handling continues. Key-up and other actions return true and are consumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                gestisciLetturaCodiceABarre(barcode.getText().toString(), false);
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Keeps the id of the first spending type whose name contains "Materiale" in one of three
     * casings. idTipologia stays 0 when there is none.
     */
    public void selezionaTipologia(){
        DatabaseHandler db = new DatabaseHandler(getContext());
        String query = "select * from TipologiaSpese where TipologiaSpesa like  '%Materiale%' or TipologiaSpesa like  '%materiale%' or TipologiaSpesa like  '%MATERIALE%'";
        ContentValues tipologia = db.getRecord(query);
        if (tipologia != null && tipologia.get("idTipologiaSpesa") != null) {
            idTipologia = tipologia.getAsInteger("idTipologiaSpesa");
        }
        db.close();
    }

    /**
     * Looks up the exact barcode. A known product either raises an existing row by one or adds a
     * row with quantity 1, and then its serial numbers may be asked for. arrivoDaEtichetta is true
     * for camera scans and is stored in new rows as "inserimento".
     */
    private void gestisciLetturaCodiceABarre(String result, boolean arrivoDaEtichetta) {
        // Scanner wedges can append a newline; removing it lets the exact match on CodiceAbarre
        // succeed.
        result = result.replace("\n","");
        int idProdotto = 0;
        DatabaseHandler db = new DatabaseHandler(getContext());
        // Single quotes are doubled so that a code such as "AB'1" stays inside the SQL literal.
        String query = "select idProdotto, CodiceProdotto, Prodotto, CodiceAbarre from Prodotti where CodiceAbarre = '" + result.replace("'", "''") + "'";
        ContentValues prodotto = db.getRecord(query);      //PRENDO IL PRODOTTO DAL SET GLOBALE TRAMITE IL CODICE PASSATO
        if (prodotto != null && prodotto.get("idProdotto") != null && prodotto.getAsInteger("idProdotto") != null) {
            idProdotto = prodotto.getAsInteger("idProdotto");
            String messaggio;
            if (prodotto.get("Prodotto") != null) {
                messaggio = getString(R.string.prodotto_aggiunto) + " : " + prodotto.getAsString("Prodotto");
            }else{
                messaggio = getString(R.string.prodotto_aggiunto);
            }
            Toast.makeText(getContext(), messaggio, Toast.LENGTH_LONG).show();
        }
        if (idProdotto != 0) {
            boolean presente = false;
            if (arrayMateriali.size() > 0) {      //DETERMINO SE GIA' PRESENTE IL PRODOTTO
                for (int i = 0; i < arrayMateriali.size(); i++) {
                    // This match ignores checkPrelievo, unlike the add button: any row with the
                    // same product is checked and raised.
                    if (arrayMateriali.get(i).getAsInteger("idMateriale") == idProdotto) {
                        arrayMateriali.get(i).remove("checkPrelievo");
                        arrayMateriali.get(i).put("checkPrelievo", 1);
                        double qtaProdotto = arrayMateriali.get(i).getAsDouble("quantita");
                        arrayMateriali.get(i).remove("quantita");
                        arrayMateriali.get(i).remove("qtaPrelievo");
                        // Both quantities become quantita + 1. Example: quantita 2 and qtaPrelievo
                        // 0 both become 3.
                        arrayMateriali.get(i).put("quantita", qtaProdotto + 1);
                        arrayMateriali.get(i).put("qtaPrelievo", qtaProdotto + 1);
                        // The activity's evadibility record for the product is marked checked as
                        // well.
                        query = "update AttivitaMaterialeEvadibilita set checkPrelievo = 1 where idAttivita = " + idAttivita + " and idProdotto = " + idProdotto;
                        db.eseguiQuery(query);
                        presente = true;
                        break;
                    }
                }
            }
            if (!presente) {
                // The name of a scanned row starts with the product id, unlike rows added from the
                // autocomplete.
                nomeMateriale = prodotto.getAsString("idProdotto") + " - " + prodotto.getAsString("CodiceProdotto") + " - " + prodotto.getAsString("Prodotto") + " - " + prodotto.getAsString("CodiceAbarre");
                ContentValues cvMaterialiScanner = new ContentValues();
                cvMaterialiScanner.put("idMateriale", idProdotto);
                cvMaterialiScanner.put("nomeMateriale", nomeMateriale);
                cvMaterialiScanner.put("quantita", 1.0);
                cvMaterialiScanner.put("arrivoDaAttivita", 0);
                cvMaterialiScanner.put("checkPrelievo", 1);
                cvMaterialiScanner.put("qtaPrelievo", 1.0);
                cvMaterialiScanner.put("inserimento", arrivoDaEtichetta);
                arrayMateriali.add(arrayMateriali.size(), cvMaterialiScanner);
            }

            if (adapter == null) {                      // Imposto l'adapter
                adapter = new BaseAdapterTrasferimentoMateriale(getActivity(), arrayMateriali, conPre, igd);
                adapter.setCaricatore(CorpoPrelievoMaterialeFragment.this);
                listViewMateriali.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // Runs only for a known product, after the list has been refreshed.
            apriListaMatricole(idProdotto);
        }else{
            Toast.makeText(getContext(), getString(R.string.prodotto_non_trovato), Toast.LENGTH_LONG).show();
        }

        // In reading mode the field is cleared and refocused, ready for the next scan.
        if (letturaBarreAttiva) {      //CICLO PER IL BARCODE
            barcode.setText("");
            barcode.requestFocus();
        }
        db.close();
    }

    /**
     * Adds one row per product of the activity and its sub-activities, where the total quantity or
     * the withdrawn quantity still exceeds what reports started from this activity already
     * contain. Values are staged in fields and passed on by aggiungiRiga().
     */
    private void caricaMaterialiInAutomatico() {      //CARICO I MATERIALI CHE ARRIVANO DALL' ATTIVITA
        ArrayList<ContentValues> materiali = new ArrayList<>();
        ContentValues quantitaRapportata = null;
        DatabaseHandler db = new DatabaseHandler(getContext());
        String filtroRicercaString = "";
        // The search text is matched as a substring of code or name, with quotes doubled.
        if (!filtroRicerca.equals("")) {
            String filtroSql = filtroRicerca.replace("'", "''");
            filtroRicercaString = " and (Prodotti.CodiceProdotto like '%" + filtroSql + "%' or Prodotti.Prodotto like '%" + filtroSql + "%') ";
        }
        materiali.clear();
        // Records are summed per product over the activity itself and every activity whose
        // idAttivitaMaster is this one. Missing checkPrelievo and qtaPrelievo count as 0.
        materiali.addAll(db.eseguiQuery("select sum(coalesce(checkPrelievo,0)) as checkPrelievo,sum(coalesce(qtaPrelievo,0)) as qtaPrelievo,Prodotti.Prodotto,sum(quantita) as Quantita,Prodotti.idProdotto,Prodotti.CodiceProdotto from AttivitaMaterialeEvadibilita inner join Prodotti ON Prodotti.idProdotto = AttivitaMaterialeEvadibilita.idProdotto where idAttivita IN (select idAttivita from Attivita where idAttivita = " + idAttivita + " or idAttivitaMaster = " + idAttivita + ") " + filtroRicercaString + " group by Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotto"));
        if (materiali.size() > 0) {
            for (int i = 0; i < materiali.size(); i++) {
                // Quantity already reported for this product in reports whose starting activity is
                // this one.
                String query = "select idProdotto,sum(quantita) as quantita from rapportiniDettaglio INNER JOIN RApportini  ON Rapportini.idRapportino = RapportiniDettaglio.idRapportino where Rapportini.idAttivitaPartenza = " + idAttivita + " and idProdotto =  " + materiali.get(i).getAsInteger("idProdotto") + "  group by idProdotto";
                quantitaRapportata = db.getRecord(query);
                double quantitaGiaRapportata = 0.0;
                if (quantitaRapportata != null && quantitaRapportata.get("quantita") != null) {
                    quantitaGiaRapportata = quantitaRapportata.getAsDouble("quantita");
                }
                // Example: Quantita 5, qtaPrelievo 4 and 2 already reported give a row with
                // quantita 3 and qtaPrelievo 2. With Quantita 2, qtaPrelievo 0 and 2 reported,
                // neither difference is positive and no row is added.
                if ((materiali.get(i).getAsDouble("Quantita") - quantitaGiaRapportata) > 0.0 || (materiali.get(i).getAsDouble("qtaPrelievo") - quantitaGiaRapportata) > 0.0) {
                    idMateriale = materiali.get(i).getAsInteger("idProdotto");
                    nomeMateriale = materiali.get(i).getAsString("CodiceProdotto") + " - " + materiali.get(i).getAsString("Prodotto");
                    qtaAutomatica = materiali.get(i).getAsDouble("Quantita") - quantitaGiaRapportata;
                    checkPrelievo = materiali.get(i).getAsInteger("checkPrelievo");
                    qtaPrelievo = materiali.get(i).getAsDouble("qtaPrelievo") - quantitaGiaRapportata;
                    aggiungiRiga();
                }
            }
        }
        db.close();
    }

    /**
     * Input is "id|qty,id|qty". Anything after a "-" switches to deposit mode: only the part
     * before the first "-" is parsed, rows get checkPrelievo 0 and arrivoDaAttivita 1. Example:
     * "7|3,9|1.5-daDeposito" gives two rows with quantita 3.0 and 1.5. An empty string adds
     * nothing.
     */
    private void caricaMaterialiInAutomaticoDaResult(String values) {      //CARICO I MATERIALI DA UNA STRINGA idProdotto|qta SEPARATA DA VIRGOLE
        String checkPrelievoStringa = "1";
        if (values.split("-").length > 1) {
            values = values.split("-")[0];
            checkPrelievoStringa = "0";
        }
        ArrayList<ContentValues> materiali = new ArrayList<>();
        DatabaseHandler db = new DatabaseHandler(getContext());
        if (values.length() > 0) {
            String tempIdProdotti[] = values.split(",");
            if (tempIdProdotti.length > 0) {
                for (int y = 0; y < tempIdProdotti.length; y++) {
                    int idProdotto = Integer.parseInt(tempIdProdotti[y].split("\\|")[0]);
                    // The check flag and the quantity go into the SQL as constant columns, so each
                    // product row comes back already carrying them. qtaPrelievo is always 0 for
                    // these rows.
                    String query = "select " + checkPrelievoStringa + " as checkPrelievo," + Double.parseDouble(tempIdProdotti[y].split("\\|")[1]) + " as qta,  0 as qtaPrelievo,Prodotti.Prodotto,Prodotti.* from Prodotti where Prodotti.idProdotto= " + idProdotto;
                    materiali.addAll(db.eseguiQuery(query));
                }
                if (materiali.size() > 0) {
                    for (int i = 0; i < materiali.size(); i++) {
                        idMateriale = materiali.get(i).getAsInteger("idProdotto");
                        nomeMateriale = materiali.get(i).getAsString("CodiceProdotto") + " - " + materiali.get(i).getAsString("Prodotto");
                        qtaAutomatica = materiali.get(i).getAsDouble("qta");
                        checkPrelievo = materiali.get(i).getAsInteger("checkPrelievo");
                        qtaPrelievo = materiali.get(i).getAsDouble("qtaPrelievo");
                        // arrivoDaAttivita is raised only around the call, so that aggiungiRiga()
                        // copies 1 into the row, and is then set back to 0.
                        if (checkPrelievoStringa.equals("0")) {
                            arrivoDaAttivita = 1;
                            aggiungiRiga();
                            arrivoDaAttivita = 0;
                        } else {
                            aggiungiRiga();
                        }
                    }
                }
            }
        }
        db.close();
    }

    /**
     * Appends a new row from the staged fields, with no merge with existing rows. When nothing is
     * staged it only creates or refreshes the adapter.
     */
    public void aggiungiRiga() {
        if (arrayMateriali == null) {
            arrayMateriali = new ArrayList<>();
        }
        if (idMateriale != 0 ) {
            ContentValues cvMateriale = new ContentValues();
            cvMateriale.put("idMateriale", idMateriale);
            cvMateriale.put("nomeMateriale", nomeMateriale);
            cvMateriale.put("quantita", qtaAutomatica);
            cvMateriale.put("arrivoDaAttivita", arrivoDaAttivita);
            cvMateriale.put("checkPrelievo", checkPrelievo);
            cvMateriale.put("qtaPrelievo", qtaPrelievo);
            cvMateriale.put("idAttivita", idAttivita);
            // The split uses qtaAutomatica, or qtaPrelievo when that is 0. Example: deposit 4 and
            // qtaAutomatica 3.0 give "4_3.0;".
            if (qtaAutomatica != 0){
                cvMateriale.put("depositiRiga", TestataPrelievoMaterialeFragment.idDeposito + "_" +  qtaAutomatica + ";");
            }else{
                cvMateriale.put("depositiRiga", TestataPrelievoMaterialeFragment.idDeposito + "_" +  qtaPrelievo + ";");
            }
            // Keeps the id list sent to the spare-parts picker in step with the rows.
            listaMaterialiPresentiInLista += idMateriale + ",";
            arrayMateriali.add(arrayMateriali.size(), cvMateriale);

            // Only the id, name and automatic quantity are reset; checkPrelievo and qtaPrelievo
            // keep their last values.
            idMateriale = 0;
            nomeMateriale = "";
            qtaAutomatica = 0.0;
        }
        if (adapter == null) {
            adapter = new BaseAdapterTrasferimentoMateriale(getActivity(), arrayMateriali, conPre, igd);
            adapter.setCaricatore(CorpoPrelievoMaterialeFragment.this);
            listViewMateriali.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the product autocomplete on a background thread and sets its adapter on the UI
     * thread. The field is disabled and shows "Loading..." until the adapter is set.
     */
    private void caricaMateriali(final Context context) {
        final ArrayList<String> prodotti = new ArrayList<>();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                editTextMateriali.setEnabled(false);
                editTextMateriali.setHint("Loading...");
            }

            @Override
            protected Void doInBackground(Void... params) {
                DatabaseHandler db = new DatabaseHandler(context);
                // Total stock per product over all deposits of the company, keyed by product id as
                // a string for the lookup below.
                String query = "select Coalesce(sum(giacenzaAttuale),0) as giacenza,MagazzinoArticoli.idProdotto from MagazzinoArticoli inner join Depositi on MagazzinoArticoli.idDeposito=Depositi.idDeposito and MagazzinoArticoli.idDitta=Depositi.idDitta where MagazzinoArticoli.idDitta=" + Sessione.getIdDitta() + " group by MagazzinoArticoli.idProdotto";
                ArrayList<ContentValues> magazzinoList = db.eseguiQuery(query, null);
                HashMap<String, Integer> map = new HashMap<>();
                int giacenza;
                for (int i = 0; i < magazzinoList.size(); i++) {
                    ContentValues prodotto = magazzinoList.get(i);
                    map.put(prodotto.getAsString("idProdotto"), prodotto.getAsInteger("giacenza"));
                }

                String filtroCategoria = "";

                if (idFiltroCategoria != 0){
                    filtroCategoria = " and Prodotti.idCategoria = " + idFiltroCategoria;
                }

                // Only products of the company that are active, searchable, of idTipologia 2 and
                // not generic are kept, optionally limited to the chosen category. The left join
                // on alternative codes can return several rows for one product.
                String queryProdotti = "select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idDitta=" + Sessione.getIdDitta() + " and Prodotti.idTipologia = 2 and COALESCE(Prodotti.generico, 0) = 0 " + filtroCategoria + " order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo";
                ArrayList<ContentValues> listaProdotti = db.eseguiQuery(queryProdotti,null);
                for (int i = 0, size = listaProdotti.size(); i < size; i++) {
                    ContentValues prodotto = listaProdotti.get(i);
                    String idProdotto = prodotto.getAsString("idProdotto");
                    if (map.containsKey(idProdotto)) {
                        giacenza = map.get(idProdotto);
                    } else {
                        // Se non ho giacenze per quel prodotto la giacenza è 0
                        giacenza = 0;
                    }
                    // Entries read "id - codes - name - G: stock". getView and the item listener
                    // depend on the id standing before the first "-".
                    String stringaFinale = prodotto.getAsString("idProdotto") + " - " +
                            Utility.getCodiceProdottoConAlternativi(prodotto);  //primo campo è sempre id prodotto
                    if (!(prodotto.get("Prodotto") == null || prodotto.get("Prodotto").equals(""))) {
                        stringaFinale += " - " + prodotto.getAsString("Prodotto");
                    }
                    if (!(prodotto.get("CodiceAbarre") == null || prodotto.get("CodiceAbarre").equals(""))) {
                        stringaFinale += " - " + prodotto.getAsString("CodiceAbarre");
                    }
                    stringaFinale += " - G: " + giacenza;
                    prodotti.add(stringaFinale);
                }

                db.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                FilterWithSpaceAdapter<String> adapter = new FilterWithSpaceAdapter<String>(context, android.R.layout.simple_list_item_1, prodotti) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View view1;
                        if (convertView == null) {
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view1 = inflater.inflate(R.layout.list_row, null);
                        } else {
                            view1 = convertView;
                        }
                        String item = getItem(position);
                        if (item != null) {
                            TextView tv = (TextView) view1.findViewById(android.R.id.text1);
                            if (tv != null) {
                                // Example: "12 - ABC - Bolt - G: 3" sets tag 12 and shows "ABC -
                                // Bolt - G: 3". The tag is what the item click listener reads
                                // back.
                                view1.setTag(Integer.parseInt(item.substring(0, item.indexOf("-")).trim()));
                                tv.setText(item.substring(item.indexOf("-") + 2));   //SIMBOLI CHE DEVONO ESSERE NASCOSTI
                            }
                        }
                        return view1;
                    }
                };
                editTextMateriali.setEnabled(true);
                editTextMateriali.setHint(context.getString(R.string.prodotto));
                editTextMateriali.setAdapter(adapter);
                // A threshold of 0 lets the list show without typing.
                editTextMateriali.setThreshold(0);
                editTextMateriali.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, android.R.drawable.arrow_down_float), null);
                editTextMateriali.setOnTouchListener(new View.OnTouchListener() {   //CLICK ESTREMITA' DESTRA
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A release on the right sixth of the field, where the arrow icon
                            // sits, opens the dropdown. For width 600 that means x > 500.
                            // Returning false keeps normal touch handling.
                            if (event.getX() > (v.getWidth() / 6) * 5) {
                                editTextMateriali.showDropDown();
                            }
                        }
                        return false;
                    }
                });
            }
        }.execute();
    }

    /**
     * Loads the deposit autocomplete in the background. It is used only when no deposit has a
     * category.
     */
    private void caricaDepositi() {
        final ArrayList<String> depositi = new ArrayList<>();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                editTextDeposito.setEnabled(false);
                editTextDeposito.setHint("Loading...");
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Obsolete and asset deposits are left out. Mobile deposits linked to another
                // contact are hidden unless they are also linked to the current one. Sort order:
                // deposits without an order first, then non-mobile, then non-production, then the
                // number after "n°" in the description (e.g. "Van n°12 north" sorts as 12), then
                // the description.
                String query = "SELECT * FROM Depositi where idDitta = " + Sessione.getIdDitta() +
                        "  AND (obsoleto <> 1 or obsoleto is null) AND (cespite <> 1 or cespite is null)" +
                        "  AND (idDeposito NOT IN" +
                        "  (SELECT COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where COALESCE(idContatto, 0) <> 0 AND COALESCE(idContatto, 0) <> " + Sessione.getidContatto() + "  )" +
                        "  OR idDeposito in (Select COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where idContatto = " + Sessione.getidContatto() + ")) " +
                        " order by case when Depositi.idOrdinePreventivo is null then 0 else 1 end, coalesce(Depositi.mobile, 0), coalesce(Depositi.produzione, 0), CAST (SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2, INSTR(SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER), Depositi.descrizione";

                DatabaseHandler db = new DatabaseHandler(getContext());
                ArrayList<ContentValues> depositiList = db.eseguiQuery(query);
                for (int i = 0; i < depositiList.size(); i++) {
                    ContentValues deposito = depositiList.get(i);
                    String nomeDeposito = deposito.getAsString("idDeposito") + " - " + deposito.getAsString("descrizione");
                    depositi.add(nomeDeposito);
                }
                db.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                FilterWithSpaceAdapter<String> adapter = new FilterWithSpaceAdapter<String>(getContext(), android.R.layout.simple_list_item_1, depositi) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        View view1;
                        if (convertView == null) {
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view1 = inflater.inflate(R.layout.list_row, null);
                        } else {
                            view1 = convertView;
                        }
                        String item = getItem(position);
                        if (item != null) {
                            TextView tv = (TextView) view1.findViewById(android.R.id.text1);
                            if (tv != null) {
                                // Same "id - text" split as the product list: the id goes into the
                                // tag, which the item listener reads back.
                                view1.setTag(Integer.parseInt(item.substring(0, item.indexOf("-")).trim()));
                                tv.setText(item.substring(item.indexOf("-") + 2));
                            }
                        }
                        return view1;
                    }
                };
                editTextDeposito.setEnabled(true);
                editTextDeposito.setHint(getString(R.string.deposito));
                editTextDeposito.setAdapter(adapter);
                editTextDeposito.setThreshold(0);
                editTextDeposito.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), android.R.drawable.arrow_down_float), null);
                // The dropdown opens on a release on the right sixth of the field, as for
                // products.
                editTextDeposito.setOnTouchListener(new View.OnTouchListener() {   //CLICK ESTREMITA' DESTRA
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (event.getX() > (v.getWidth() / 6) * 5) {
                                editTextDeposito.showDropDown();
                            }
                        }
                        return false;
                    }
                });
            }
        }.execute();
    }

    /**
     * Like the barcode button, but without the toast. It is used when the arguments ask for the
     * reader by default.
     */
    public void attivaBarCodeDefault() {
        barcode.setText("");
        barcode.requestFocus();

        Drawable icon = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(),
                R.drawable.barcode));
        DrawableCompat.setTint(icon, Color.RED);

        bc.setImageDrawable(icon);
        letturaBarreAttiva = true;
    }

    /**
     * Opens the serial-number list only when the product has serial numbers. It passes what has
     * been collected so far, and the choice comes back under request code 2.
     */
    public void apriListaMatricole(int idProdotto) {         //PERMETTO LA VISUALIZZAZIONE DELLE MATRICOLE
        if (ListaMatricole.hasMatricole(Sessione.getIdDitta(), idProdotto, 0, getContext())) {
            Intent intent = new Intent(getContext(), ListaMatricole.class);
            intent.putExtra("idProdotto", idProdotto);
            intent.putExtra("idRapportinoDettaglio", 0);
            intent.putExtra("stringaMatricole", stringaMatricole);
            intent.putExtra("arrivoDaPrelievoTrasferimento", true);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Handles the results of the spare-parts picker (1), serial numbers (2), QR scan (3),
     * per-deposit split (REQUEST_DEPOSITI_RIGA) and deposit category picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            stringaIdProdotti = data.getStringExtra("listaProdotti");
            if (stringaIdProdotti.length() > 0) {
                // The last character is cut off, e.g. "7|1,9|2," becomes "7|1,9|2". The string is
                // kept so the search watcher can replay it.
                stringaIdProdotti = stringaIdProdotti.substring(0, stringaIdProdotti.length() - 1);
                caricaMaterialiInAutomaticoDaResult(stringaIdProdotti);
            }
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Results are only appended; inserisciMatricole splits them on ";".
            stringaMatricole += data.getStringExtra("listaMatricole");
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            String result = data.getStringExtra("SCAN_RESULT");
            if (!result.equals("")) {
                gestisciLetturaCodiceABarre(result, true);
            }
        }
        if (requestCode == REQUEST_DEPOSITI_RIGA && resultCode == RESULT_OK) {
            if (data.getStringExtra("data") != null) {
                if (data.getBooleanExtra("mostraDialog", false)) {
                    Utility.mostraDialog(getContext().getString(R.string.attenzione), getContext().getString(R.string.dialog_quantita_lista), getContext(), getContext().getString(R.string.ok));
                }
                String risultatoDati = data.getStringExtra("data");
                // The result is "split|rowIndex". An empty split removes the row, which shifts the
                // indexes of every later row.
                int indiceLista = Integer.parseInt(risultatoDati.split("\\|")[1]);
                if (risultatoDati.split("\\|")[0].equals("")) {
                    arrayMateriali.remove(indiceLista);
                } else {
                    ContentValues valore = arrayMateriali.get(indiceLista);
                    valore.put("depositiRiga", risultatoDati.split("\\|")[0]);

                    // The new total is the sum of the second fields. Example: "4_2;7_1.5|3" sets
                    // row 3's quantita and qtaPrelievo to 3.5.
                    String[] quantita = risultatoDati.split("\\|")[0].split(";");
                    Double qtaTotali = 0.0;
                    for (String qta : quantita){
                        String[] qtaRiga = qta.split("_");
                        qtaTotali += Double.parseDouble(qtaRiga[1]);
                    }

                    valore.put("quantita", qtaTotali);
                    valore.put("qtaPrelievo", qtaTotali);

                    arrayMateriali.set(indiceLista, valore);
                }
            }else{
                if (data.getBooleanExtra("mostraDialog", false)) {
                    Utility.mostraDialog(getContext().getString(R.string.attenzione), getContext().getString(R.string.dialog_quantita_lista), getContext(), getContext().getString(R.string.ok));
                }
            }

            // This request is started only from adapter callbacks, so adapter exists when the
            // result arrives.
            adapter.notifyDataSetChanged();
        }
        // The choice is kept only if the deposit row exists. The field then shows the description
        // alone, without the "id - " prefix used elsewhere.
        if (requestCode == REQUEST_CATEGORIA_DEPOSITI && resultCode == RESULT_OK) {
            int idDepositoApp = data.getIntExtra("idDeposito", 0);

            if (idDepositoApp != 0) {
                DatabaseHandler db = new DatabaseHandler(getContext());

                String query = "SELECT * FROM Depositi WHERE idDeposito = " + idDepositoApp;
                ContentValues deposito = db.getRecord(query);

                if (deposito != null) {
                    idDeposito = idDepositoApp;
                    TestataPrelievoMaterialeFragment.idDeposito = idDepositoApp;
                    editTextDeposito.setText(deposito.getAsString("descrizione"));
                }
                db.close();
            }
        }
    }

    /**
     * Left empty; list rows call the igd object instead.
     */
    @Override
    public void apriGestioneDepositi(int indiceLista) {

    }

    @Override
    public void selezionaProdottoListaMateriale(int indiceLista) {

    }

    /**
     * Same lazy adapter setup as the add paths, for refreshing the list after arrayMateriali has
     * changed.
     */
    public void updateAdapter() {
        if (adapter == null) {
            adapter = new BaseAdapterTrasferimentoMateriale(getActivity(), arrayMateriali, conPre, igd);
            adapter.setCaricatore(CorpoPrelievoMaterialeFragment.this);
            listViewMateriali.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the spare-parts button when the activity's subject has no spare parts, from the
     * subject or from its product, outside the current rows. It only hides and never shows, so
     * callers set the button visible first.
     */
    public void nascondiRicambi(DatabaseHandler db) {
        String currentList = "";
        // Ids come from the rows' "idProdotto" key and are joined with commas for the NOT IN
        // clauses.
        if (arrayMateriali.size() > 0) {
            for (int i = 0; i < arrayMateriali.size(); i++) {
                currentList += arrayMateriali.get(i).getAsString("idProdotto");
                if (i != arrayMateriali.size() - 1) {
                    currentList += ",";
                }
            }
        } else {
            // With no rows, the literal '' keeps "NOT IN ()" from being empty, which SQL would
            // reject.
            currentList = "''";
        }

        // Only the first returned row is used for the subject and its product.
        String query = "SELECT ScadenziarioSoggetti.idSoggetto, ScadenziarioSoggetti.idProdotto FROM Attivita LEFT JOIN ScadenziarioSoggetti ON Attivita.idSoggetto = ScadenziarioSoggetti.idSoggetto WHERE idAttivita = " + idAttivita;
        ArrayList<ContentValues> ricambiProdotti = db.eseguiQuery(query);

        if (ricambiProdotti.size() > 0) {
            String idSoggetto = "";
            if (ricambiProdotti.get(0).get("idSoggetto") != null) {
                idSoggetto = ricambiProdotti.get(0).get("idSoggetto").toString();
                query = "SELECT idSottoProdotto from AssScadenzarioSoggettiRicambi where idSoggetto = " + idSoggetto + " AND idSottoProdotto NOT IN (" + currentList + ")";

                if (ricambiProdotti.get(0).get("idProdotto") != null) {
                    String idProdotto = ricambiProdotti.get(0).get("idProdotto").toString();
                    query += " UNION  SELECT idSottoProdotto FROM AssProdottoRicambi where idProdotto = " + idProdotto + " AND idSottoProdotto not in (" + currentList + ")";
                }
            } else {
                query = "";
            }
            // An empty query means the activity has no subject, and the button is hidden.
            if (!query.equals("")) {
                ContentValues ricambi = db.getRecord(query);
                if (ricambi == null) {
                    apriListaRicambiBtn.setVisibility(View.GONE);
                }
            } else {
                apriListaRicambiBtn.setVisibility(View.GONE);
            }
        } else {
            apriListaRicambiBtn.setVisibility(View.GONE);
        }
    }

    public void caricaDepositiDefault() {
    }

    /**
     * Links each collected serial number to the given report detail, as long as its product is
     * still in the list. Each update sets the modification time and marks the row for sync.
     */
    public void inserisciMatricole(int idRapportinoDetaglio) {    //PASSO L'ID ASSOCIATO AL DETTAGLIO
        if (!stringaMatricole.equals("")) {
            // Example: "12|305;12|306;" gives two updates, for idAssMatricolaProdotto 305 and 306,
            // when product 12 is still listed. Entries without "|" are skipped.
            String[] idAssociatoNumeroSeriale = stringaMatricole.split(";");
            try (DatabaseHandler db = new DatabaseHandler(getContext())) {
                for (String aIdAssociatoNumeroSeriale : idAssociatoNumeroSeriale) {
                    if (aIdAssociatoNumeroSeriale.split("\\|").length > 1) {
                        String idAssMatricolaProdotto = aIdAssociatoNumeroSeriale.split("\\|")[1];
                        String idMat = aIdAssociatoNumeroSeriale.split("\\|")[0];
                        boolean presente = false;
                        for (ContentValues materiale : arrayMateriali) {
                            // Compared as strings against the stored product id.
                            if (materiale.getAsString("idMateriale").equals(idMat)) {
                                presente = true;
                            }
                        }
                        if (presente) {
                            ContentValues campi = new ContentValues();
                            ContentValues where = new ContentValues();
                            campi.put("idRapportinoDettaglio", idRapportinoDetaglio);
                            campi.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                            campi.put("daSincronizzare", 1);
                            where.put("idAssMatricolaProdotto", idAssMatricolaProdotto);
                            db.update(new AssMatricolaProdotto(), campi, where);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the category filter only when the company has a default category. The default is
     * preselected if it is among the categories. Otherwise the panel is still shown, but no filter
     * is applied.
     */
    private void abilitaFiltroCategoria(DatabaseHandler db){

        if (idDefaultCategoria == 0){
            linearFiltroCategoriaProdotti.setVisibility(View.GONE);
        }else{
            linearFiltroCategoriaProdotti.setVisibility(View.VISIBLE);

            // The categories are kept for the chooser dialog, where their order sets the index
            // mapping.
            arrayListCategorieProdotti = db.eseguiQuery("select idCategoriaProdotti, CategoriaProdotti from CategoriaProdotti order by CategoriaProdotti",null);

            if (arrayListCategorieProdotti.size() > 0){
                for (ContentValues valore : arrayListCategorieProdotti){
                    if (valore.get(CategoriaProdotti.idCategoriaProdotti) != null && valore.getAsInteger(CategoriaProdotti.idCategoriaProdotti) == idDefaultCategoria){
                        idFiltroCategoria = idDefaultCategoria;

                        if (valore.get(CategoriaProdotti.CategoriaProdotti) != null){
                            spinnerFiltroCategoriaProdotti.setText(valore.getAsString(CategoriaProdotti.CategoriaProdotti));
                        }
                        break;
                    }
                }
            }

        }
    }

}
