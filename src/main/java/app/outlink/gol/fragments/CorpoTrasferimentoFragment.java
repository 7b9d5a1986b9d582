/*
 * Builds the body of a stock transfer screen: a list of material rows, kept in the static
 * arrayMateriali and shown through BaseAdapterTrasferimentoMateriale. Rows come from a product
 * picked with a typed quantity, a barcode typed or read by camera, the activity's own materials, a
 * spare-parts selection, or the stock of a depot flagged mobile. Source and destination depot ids
 * live in static fields of TestataTrasferimentoFragment; this fragment reads them for every new
 * row and writes them back when depots are picked or swapped. Import paths stage values in
 * instance fields and call aggiungiRiga, while child activity results come back through
 * onActivityResult, keyed by request code.
 */
package app.outlink.gol.fragments;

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
import android.view.inputmethod.InputMethodManager;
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
import app.outlink.gol.tables.CategoriaProdotti;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import static android.app.Activity.RESULT_OK;

/**
 * Serves as the key listener of the barcode field. Its own InterfacciaGestioneDepositi methods are
 * empty; the adapter instead receives the separate igd instance built in onCreateView, which holds
 * the real row callbacks.
 */
public class CorpoTrasferimentoFragment extends Fragment implements  View.OnKeyListener  , InterfacciaGestioneDepositi {

    private EditText editTextQta;
    private ListView listViewMateriali;
    /**
     * Product autocomplete. Each dropdown row carries the product id as its view tag, set in
     * caricaMateriali's getView, and the item click listener reads it back from there.
     */
    private AutoCompleteTextView editTextMateriali = null;
    /**
     * Zero means no product is staged. Both aggiungiRiga and the add button refuse to add a row
     * while it is zero, and both set it back to zero after a row is added.
     */
    private int idMateriale = 0;
    private int idTipologia = 0;
    View v;
    private String nomeMateriale = "";
    /**
     * Static, so other code can reach the two depot fields; onCreateView reassigns them from the
     * new view each time the layout is inflated.
     */
    public static AutoCompleteTextView editTextDeposito,editTextDepositoDest;
    /**
     * When true, both depot fields open SelezioneDepositiActivity on click. When false, each field
     * gets an autocomplete list from caricaDepositi.
     */
    private boolean categorieDepositi;
    private BaseAdapterTrasferimentoMateriale adapter;
    ImageButton addRigaBtn,buttonInvertiDepositi;
    Button apriListaRicambiBtn, listaMaterialiDeposito;
    EditText barcode,editCerca;
    /**
     * arrivoDaAttivita is 1 when the screen belongs to an activity. In that case onCreateView
     * imports the activity's materials and keeps the search field visible; the value is also
     * stamped into each row added by aggiungiRiga.
     */
    private int arrivoDaAttivita=0,idAttivita=0;
    /**
     * listaMaterialiPresentiInLista collects the ids of appended rows, each followed by a comma,
     * and is handed to ListaRicambiActivity. filtroRicerca holds the search text and becomes a
     * LIKE filter in caricaMaterialiInAutomatico.
     */
    String listaMaterialiPresentiInLista = "", filtroRicerca = "";
    ImageView bc, imgQrScan;
    /**
     * True while scanner input mode is armed, with the icon tinted red. It is cleared when the
     * barcode field loses focus. After each lookup the field is cleared and refocused only while
     * this flag is set.
     */
    boolean letturaBarreAttiva = false;
    /**
     * Local copies of the header depot ids. allineaDepositi compares them with the header to
     * detect a change, and invertiDepositi uses them to perform the swap.
     */
    private int idDepositoDa = 0,idDepositoA = 0;
    int checkPrelievo;
    /**
     * These codes sit beside 1 to 3, which are declared just before onActivityResult, so every
     * request code handled there is distinct.
     */
    final int REQUEST_DEPOSITI_RIGA = 4,REQUEST_CATEGORIA_DEPOSITI = 5, REQUEST_CATEGORIA_DEPOSITI_DEST = 6;
    private InterfacciaGestioneDepositi igd;
    /**
     * Shared static list of transfer rows, each a ContentValues with keys such as idMateriale,
     * quantita, qtaPrelievo, checkPrelievo and depositiRiga. The adapter is built over it and
     * refreshed with notifyDataSetChanged after every change, and onCreateView clears it first.
     */
    public  static  ArrayList<ContentValues> arrayMateriali = new ArrayList<>();
    TextView selezionaDepTxt;
    LinearLayout linear_deposito_destinazione,linear_button_inverti_depositi;
    /**
     * Starts empty. It becomes "P" when the activity's idTipoCommessa is 1 and "C" when it is 2 or
     * 3, and it is passed to the adapter and to RigaDeposito.
     */
    private String conPre="";
    /**
     * The last spare-parts result with its trailing comma removed, in the form "id|qty,id|qty".
     * The search watcher replays it each time the filter text changes.
     */
    String stringaIdProdotti="";
    /**
     * Staging values read by aggiungiRiga. qtaAutomatica is reset to 0 after each row is added;
     * qtaPrelievo keeps its last value.
     */
    double qtaAutomatica, qtaPrelievo;
    private LinearLayout linearFiltroCategoriaProdotti = null;
    /**
     * idDefaultCategoria is the company's category read from the Ditte table. An idFiltroCategoria
     * of 0 means the product list is not filtered by category.
     */
    private int idDefaultCategoria = 0, idFiltroCategoria = 0;
    private ArrayList<ContentValues> arrayListCategorieProdotti = null;
    private TextView spinnerFiltroCategoriaProdotti = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_corpo_prelievo, container, false);
        // The fragment must be created with arguments, or these calls throw. A missing key yields
        // 0, which means the screen is not tied to an activity.
        arrivoDaAttivita = getArguments().getInt("arrivoDaAttivita",0);
        idAttivita = getArguments().getInt("idAttivita",0);

        // Rows left in the static list by an earlier instance are dropped, so the new adapter
        // starts empty.
        arrayMateriali.clear();
        editTextMateriali = (AutoCompleteTextView)v.findViewById(R.id.editTextMateriali);
        editTextQta = (EditText)v.findViewById(R.id.editTextQta);
        listViewMateriali = (ListView)v.findViewById(R.id.listViewMateriali);
        editCerca = (EditText)v.findViewById(R.id.editRicerca);
        addRigaBtn = (ImageButton)v.findViewById(R.id.addRigaBtn);
        apriListaRicambiBtn = (Button)v.findViewById(R.id.apriListaRicambi);
        listaMaterialiDeposito = (Button)v.findViewById(R.id.listaMaterialiDeposito);
        bc = (ImageView)v.findViewById(R.id.imgBarcode);
        imgQrScan = (ImageView)v.findViewById(R.id.imgQrScan);
        editTextDeposito = v.findViewById(R.id.editText_deposito); 
        editTextDepositoDest = v.findViewById(R.id.editText_deposito_arrivo);
        selezionaDepTxt = v.findViewById(R.id.selezionaDepTxt);
        linear_deposito_destinazione = (LinearLayout) v.findViewById(R.id.linear_deposito_destinazione);
        linear_button_inverti_depositi = (LinearLayout) v.findViewById(R.id.linear_button_inverti_depositi);
        buttonInvertiDepositi = (ImageButton) v.findViewById(R.id.buttonInvertiDepositi);
        linearFiltroCategoriaProdotti = (LinearLayout)v.findViewById(R.id.linearFiltroCategoriaProdotti);
        spinnerFiltroCategoriaProdotti = (TextView)v.findViewById(R.id.spinnerFiltroCategoriaProdotti);

        addRigaBtn.setOnClickListener(aggiungiRiga);
        apriListaRicambiBtn.setOnClickListener(apriListaRicambi);
        bc.setOnClickListener(attivaBarCode);
        imgQrScan.setOnClickListener(scanBarcode);

        editTextMateriali.setMaxLines(1); //Solo una linea di testo
        editTextMateriali.setSingleLine(true); //Solo testo su una riga
        editTextMateriali.setEllipsize(TextUtils.TruncateAt.END);

        selezionaTipologia();

        DatabaseHandler db = new DatabaseHandler(getContext());
        // The company default category must be read before abilitaFiltroCategoria and
        // caricaMateriali run. That way the first product load already applies the default filter.
        ContentValues cv = db.getRecord("select idCategoriaProdottiPerFiltroApp from Ditte where idDitta = " + Sessione.getIdDitta());
        if (cv != null){
            if (cv.get("idCategoriaProdottiPerFiltroApp") != null)
                idDefaultCategoria = cv.getAsInteger("idCategoriaProdottiPerFiltroApp");
        }
        abilitaFiltroCategoria(db);
        caricaMateriali(editTextMateriali);

        barcode = (EditText)v.findViewById(R.id.codiceBarre);
        barcode.setOnKeyListener(this);

        // A non-null record switches both depot fields to the category-based picker below; a null
        // record gives them autocomplete lists instead.
        ContentValues cvs = db.getRecord("SELECT COUNT(*) FROM Depositi WHERE idDitta = "+ Sessione.getIdDitta() +" AND idCategoriaDeposito is not null GROUP by idCategoriaDeposito");
        categorieDepositi = cvs != null;

        linear_deposito_destinazione.setVisibility(View.VISIBLE);
        linear_button_inverti_depositi.setVisibility(View.VISIBLE);
        selezionaDepTxt.setText(R.string.seleziona_deposito_di_partenza);
        editTextDeposito.setMaxLines(1); //Solo una linea di testo
        editTextDeposito.setSingleLine(true); //Solo testo su una riga
        editTextDeposito.setEllipsize(TextUtils.TruncateAt.END);

        // The current header id goes to the picker, and the chosen depot returns under
        // REQUEST_CATEGORIA_DEPOSITI.
        if(categorieDepositi) {
            editTextDeposito.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), SelezioneDepositiActivity.class);
                    i.putExtra("idDeposito", TestataTrasferimentoFragment.idDepositoDa);
                    startActivityForResult(i, REQUEST_CATEGORIA_DEPOSITI);
                }
            });
        }
        else {
            caricaDepositi(editTextDeposito);
        }

        editTextDepositoDest.setMaxLines(1); //Solo una linea di testo
        editTextDepositoDest.setSingleLine(true); //Solo testo su una riga
        editTextDepositoDest.setEllipsize(TextUtils.TruncateAt.END);

        if(categorieDepositi) {
            editTextDepositoDest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), SelezioneDepositiActivity.class);
                    i.putExtra("idDeposito", TestataTrasferimentoFragment.idDepositoA);
                    startActivityForResult(i, REQUEST_CATEGORIA_DEPOSITI_DEST);
                }
            });
        }
        else {
            caricaDepositi(editTextDepositoDest);
        }


        // Prefills both fields as "id - descrizione" from the header ids. If the source id has no
        // depot record, the stock-list button is hidden.
        if (TestataTrasferimentoFragment.idDepositoDa != 0)
        {
            ContentValues dp1 = db.getRecord("SELECT idDeposito, descrizione FROM Depositi where idDeposito = "+TestataTrasferimentoFragment.idDepositoDa);
            if (dp1 != null)
            {
                String deposito =dp1.getAsString("idDeposito")+" - "+ dp1.getAsString("descrizione");
                editTextDeposito.setText(deposito);
            }
            else listaMaterialiDeposito.setVisibility(View.GONE);
        }

        if (TestataTrasferimentoFragment.idDepositoA != 0)
        {
            ContentValues dp1 = db.getRecord("SELECT idDeposito, descrizione FROM Depositi where idDeposito = "+TestataTrasferimentoFragment.idDepositoA);
            if (dp1 != null)
            {
                String deposito =dp1.getAsString("idDeposito")+" - "+ dp1.getAsString("descrizione");
                editTextDepositoDest.setText(deposito);
            }
        }


        listaMaterialiDeposito.setOnClickListener(listaMaterialeDaDeposito);

        // The clicked dropdown row's tag holds idDeposito, set in caricaDepositi's getView. It is
        // written straight into the header's static field, and the stock-list button is shown only
        // for a depot with mobile = 1.
        editTextDeposito.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String txtDeposito =parent.getItemAtPosition(position).toString().trim();
                TestataTrasferimentoFragment.idDepositoDa =  Integer.parseInt(view.getTag().toString());
                if(isDepMobile(getIdDepositoDa())){
                    listaMaterialiDeposito.setVisibility(View.VISIBLE);
                }else {
                    listaMaterialiDeposito.setVisibility(View.GONE);
                }
            }
        });

        // Picking a destination only updates the header id; this fragment's idDepositoA copy
        // catches up later in allineaDepositi or invertiDepositi.
        editTextDepositoDest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String txtDeposito =parent.getItemAtPosition(position).toString().trim();
                TestataTrasferimentoFragment.idDepositoA =  Integer.parseInt(view.getTag().toString());

            }
        });

        // Runs after every edit, including setText from code. It checks the header source id
        // rather than the typed text, so typing alone never changes which depot is tested.
        editTextDeposito.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(isDepMobile(getIdDepositoDa())){
                    listaMaterialiDeposito.setVisibility(View.VISIBLE);
                }else {
                    listaMaterialiDeposito.setVisibility(View.GONE);
                }
            }
        });

        // Row callbacks handed to the adapter. apriGestioneDepositi opens RigaDeposito for one
        // row, and its answer returns under REQUEST_DEPOSITI_RIGA. selezionaProdottoListaMateriale
        // resets that row's depot split to the header source depot.
        igd = new InterfacciaGestioneDepositi() {
            @Override
            public void apriGestioneDepositi(int posizioneListaDepositi) {
                Intent i = new Intent(getContext(), RigaDeposito.class);
                // RigaDeposito gets the row's depot breakdown. Without one, it gets
                // "idDeposito_quantita" built from the header source depot.
                if (arrayMateriali.get(posizioneListaDepositi).getAsString("depositiRiga") != null) {
                    i.putExtra("dati", arrayMateriali.get(posizioneListaDepositi).getAsString("depositiRiga"));
                } else {
                    i.putExtra("dati", TestataTrasferimentoFragment.idDepositoDa + "_" + arrayMateriali.get(posizioneListaDepositi).getAsString("quantita"));
                }
                // The maximum quantity RigaDeposito may spread across depots is the row's
                // qtaPrelievo when present, and its quantita otherwise.
                if(arrayMateriali.get(posizioneListaDepositi).getAsString("qtaPrelievo") != null){
                    i.putExtra("qtaMax", arrayMateriali.get(posizioneListaDepositi).getAsString("qtaPrelievo"));
                }else{
                    i.putExtra("qtaMax", arrayMateriali.get(posizioneListaDepositi).getAsString("quantita"));
                }

                i.putExtra("conPre", conPre);

                i.putExtra("prodotto", arrayMateriali.get(posizioneListaDepositi).getAsString("nomeMateriale"));
                // onActivityResult reads the row index back from the second "|" field of the
                // returned data, to find the row to update.
                i.putExtra("indiceLista", posizioneListaDepositi);
                startActivityForResult(i, REQUEST_DEPOSITI_RIGA);
            }

            @Override
            public void selezionaProdottoListaMateriale(int posizione) {
                // Overwrites the breakdown with a single entry and no trailing semicolon. For
                // example, source depot 3 with qtaPrelievo 2.0 gives "3_2.0".
                ContentValues rigaDep = arrayMateriali.get(posizione);
                rigaDep.put("depositiRiga", TestataTrasferimentoFragment.idDepositoDa + "_" + rigaDep.getAsString("qtaPrelievo"));
            }
        };


        editTextMateriali.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String txt =parent.getItemAtPosition(position).toString().trim();
                // The raw item string starts with the product id. From "12 - AB01 - Bolt - G: 5",
                // indexOf("-") is 3, so the substring starts at 5 and gives "AB01 - Bolt - G: 5".
                // The id itself comes from the row's tag.
                nomeMateriale = txt.substring(txt.indexOf("-")+2);
                idMateriale =  Integer.parseInt(view.getTag().toString());
            }
        });

        barcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus restores the light-blue icon and disarms scanner mode, so the next
                // lookup no longer clears and refocuses the field.
                if (hasFocus == false){
                    Drawable icBarcode = AppCompatResources.getDrawable(getContext(), R.drawable.barcode);
                    Drawable barcodeIcon = DrawableCompat.wrap(icBarcode);
                    DrawableCompat.setTint(barcodeIcon, Color.parseColor("#82C1DE"));
                    bc.setImageDrawable(barcodeIcon);
                    letturaBarreAttiva = false;
                }
            }
        });

        editCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Every keystroke empties the whole list and rebuilds it from the activity's materials
            // with the new filter. It then re-adds the last spare-parts result, which is not
            // filtered by the search text. Rows added by hand or by scan are not rebuilt.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                arrayMateriali.clear();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                filtroRicerca = charSequence.toString();
                caricaMaterialiInAutomatico(false);
                caricaMaterialiInAutomaticoDaResult(stringaIdProdotti);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // In activity mode the activity's materials load at once. The spare-parts button is shown
        // only when AssScadenzarioSoggettiRicambi has a row for the activity's subject.
        if(arrivoDaAttivita == 1) {
            caricaMaterialiInAutomatico(false);

            ContentValues cvRic =  db.getRecord("SELECT * FROM AssScadenzarioSoggettiRicambi WHERE idSoggetto = (SELECT idSoggetto FROM Attivita WHERE idAttivita = "+ idAttivita +")");
            if (cvRic != null)
                apriListaRicambiBtn.setVisibility(View.VISIBLE);
            else apriListaRicambiBtn.setVisibility(View.GONE);

        }else{
            apriListaRicambiBtn.setVisibility(View.GONE);
            // INVISIBLE rather than GONE, so the search field still takes up its place in the
            // layout.
            editCerca.setVisibility(View.INVISIBLE);
        }
        // This handler is used only during setup; each listener and loader opens its own
        // DatabaseHandler.
        db.close();

        buttonInvertiDepositi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invertiDepositi();
            }
        });

        // The dialog gets a blank first entry that means no filter, so each category sits one
        // place later. With categories A (id 4) and B (id 9), the entries are "", "A", "B";
        // choosing index 2 sets id 9, and choosing index 0 sets 0 and a blank label. The product
        // list then reloads.
        spinnerFiltroCategoriaProdotti.setOnClickListener(v -> {
            if (arrayListCategorieProdotti != null && arrayListCategorieProdotti.size() > 0){

                final String[] categProdotti;
                categProdotti = new String[arrayListCategorieProdotti.size() + 1];
                    categProdotti[0] = "";

                for (int i = 0; i < arrayListCategorieProdotti.size(); i++)
                    categProdotti[i + 1] = arrayListCategorieProdotti.get(i).getAsString(CategoriaProdotti.CategoriaProdotti);

                Utility.mostraSelezioneDialog(getString(R.string.categoria), categProdotti, getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which > 0)
                            idFiltroCategoria = arrayListCategorieProdotti.get(which - 1).getAsInteger(CategoriaProdotti.idCategoriaProdotti);
                        else
                            idFiltroCategoria = 0;

                        spinnerFiltroCategoriaProdotti.setText(categProdotti[which]);
                        caricaMateriali(editTextMateriali);
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header source depot may have changed while this fragment was not visible, so the
        // button is re-evaluated here.
        if (getIdDepositoDa() != 0 && isDepMobile(getIdDepositoDa())) {
            listaMaterialiDeposito.setVisibility(View.VISIBLE);
        } else {
            listaMaterialiDeposito.setVisibility(View.GONE);
        }


    }

    /**
     * Events other than ACTION_DOWN are reported as handled. A key-down returns false so the field
     * still receives it, and Enter first triggers a lookup of the field's current text.
     */
    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            return true;
        if (i == KeyEvent.KEYCODE_ENTER) {
            String codice = barcode.getText().toString();
            gestisciLetturaCodiceABarre(codice, false);
        }
        return false;
    }

    private void gestisciLetturaCodiceABarre(String codice, boolean arrivoDaEtichetta){
        // An Enter can leave a newline in the field's text; removing it keeps the equality match
        // on CodiceAbarre exact.
        codice = codice.replace("\n", "");
        DatabaseHandler dbh = new DatabaseHandler(getContext());
        // Single quotes are doubled so the code stays inside the SQL literal; for example, O'K
        // becomes 'O''K'.
        ContentValues cvm =  dbh.getRecord("select idProdotto, CodiceProdotto, Prodotto, CodiceAbarre from Prodotti where CodiceAbarre = '"+ codice.replace("'", "''") +"'");
        // Stays 0 when no product matches, which leads to the not-found toast below.
        int idProdotto = 0;
        if(cvm!=null && cvm.get("idProdotto")!=null && cvm.getAsInteger("idProdotto")!=null)
        {
            idProdotto = cvm.getAsInteger("idProdotto");
            String msg = cvm.get("Prodotto") != null ? getString(R.string.prodotto_aggiunto) + " : " + cvm.getAsString("Prodotto") : getString(R.string.prodotto_aggiunto);
            Toast.makeText(getContext(),msg, Toast.LENGTH_LONG).show();
        }

        // For an existing row of the same product, only the first match changes. Its checkPrelievo
        // becomes 1, and that state is also stored in AttivitaMaterialeEvadibilita. Only rows with
        // arrivoDaAttivita 0 gain one unit, for example quantita and qtaPrelievo 2.0 becoming 3.0;
        // rows from the activity keep their quantities.
        if(idProdotto!=0)
        {
            int flag = 0;
            if(arrayMateriali.size() > 0)
            {
                for (int i = 0;i < arrayMateriali.size();i++)
                {
                    if (arrayMateriali.get(i).getAsInteger("idMateriale")==idProdotto)
                    {
                        arrayMateriali.get(i).remove("checkPrelievo");
                        arrayMateriali.get(i).put("checkPrelievo", 1);
                        if(arrayMateriali.get(i).get("arrivoDaAttivita") != null) {
                            int tmp = arrayMateriali.get(i).getAsInteger("arrivoDaAttivita");
                            if (tmp == 0 && arrayMateriali.get(i).get("quantita") != null) {
                                double qtaScan = arrayMateriali.get(i).getAsDouble("quantita");
                                arrayMateriali.get(i).remove("quantita");
                                arrayMateriali.get(i).remove("qtaPrelievo");
                                arrayMateriali.get(i).put("quantita", qtaScan + 1);
                                arrayMateriali.get(i).put("qtaPrelievo", qtaScan + 1);
                            }
                        }
                        dbh.eseguiQuery("update AttivitaMaterialeEvadibilita set checkPrelievo = 1" + " where idAttivita = " + idAttivita + " and idProdotto = " + idProdotto);
                        flag = 1;
                        break;
                    }
                }
            }

            // A product not yet listed becomes a new row with quantity 1.0. inserimento is true
            // for a camera scan and false for the typed field, and the label is "id - code - name
            // - barcode".
            if(flag==0)
            {
                nomeMateriale = cvm.getAsString("idProdotto") + " - " + cvm.getAsString("CodiceProdotto") + " - " + cvm.getAsString("Prodotto") + " - " + cvm.getAsString("CodiceAbarre");
                ContentValues cv = new ContentValues();
                cv.put("idMateriale", idProdotto);
                cv.put("quantita", 1.0);
                cv.put("nomeMateriale", nomeMateriale);
                cv.put("data", getDataDocumento());
                cv.put("note", getNote());
                cv.put("idDepositoDa", getIdDepositoDa());
                cv.put("idDepositaA", getIdDepositoA());
                cv.put("arrivoDaAttivita", 0);
                cv.put("checkPrelievo", 1);
                cv.put("qtaPrelievo", 1.0);
                cv.put("idAttivita", idAttivita);
                cv.put("inserimento", arrivoDaEtichetta);
                cv.put("nonEvadibile", true);
                arrayMateriali.add(arrayMateriali.size(),cv);
            }

            // The first row creates the adapter here, with whatever conPre holds at that moment.
            if(adapter == null){
                adapter = new BaseAdapterTrasferimentoMateriale(getActivity(), arrayMateriali, conPre, igd);
                adapter.setCaricatoreTrasferimento(this);
                listViewMateriali.setAdapter(adapter);
            }else{
                adapter.notifyDataSetChanged();
            }

            // Every successful lookup can open ListaMatricole for the product, through
            // apriListaMatricole's check.
            apriListaMatricole(idProdotto);
        }else{
            Toast.makeText(getContext(), getString(R.string.prodotto_non_trovato), Toast.LENGTH_LONG).show();
        }

        // In scanner mode the field is emptied and refocused, so the next code read lands in it
        // and starts a fresh lookup.
        if(letturaBarreAttiva) {
            barcode.setText("");
            barcode.requestFocus();
        }

        dbh.close();
    }


    /**
     * Turns the materials of this activity and of its child activities (idAttivitaMaster) into
     * rows, one per product, through aggiungiRiga. When cancellaListaAttuale is true the list is
     * cleared first; otherwise the rows are appended after the existing ones.
     */
    public void caricaMaterialiInAutomatico(boolean cancellaListaAttuale){
        //LOAD PRODOTTI ATTIVITA
        DatabaseHandler dbh = new DatabaseHandler(getContext());
        ArrayList<ContentValues> listaProdotti = new ArrayList<>();
        if(cancellaListaAttuale && arrayMateriali != null) {
            arrayMateriali.clear();
        }

        String filtroSqlRicerca = "";
        if(!filtroRicerca.equals("")){
            String filtroSicuro = filtroRicerca.replace("'", "''");
            // The search text, with quotes doubled, must appear in the product code or the name.
            // For example, "bolt" adds LIKE '%bolt%' on both columns.
            filtroSqlRicerca = " and (Prodotti.CodiceProdotto like '%"+filtroSicuro+"%' or Prodotti.Prodotto like '%"+filtroSicuro+"%') ";
        }

        // Totals are summed per product across all matching rows, with nulls counted as 0. For
        // example, two rows of quantity 2 and 3 give Quantita 5, and two checked rows give
        // checkPrelievo 2.
        listaProdotti = dbh.eseguiQuery("select sum(coalesce(checkPrelievo,0)) as checkPrelievo,sum(coalesce(qtaPrelievo,0)) as qtaPrelievo,Prodotti.Prodotto,sum(quantita) as Quantita,Prodotti.idProdotto,Prodotti.CodiceProdotto from AttivitaMaterialeEvadibilita inner join Prodotti ON Prodotti.idProdotto = AttivitaMaterialeEvadibilita.idProdotto where idAttivita IN (select idAttivita from Attivita where idAttivita = "+idAttivita+" or idAttivitaMaster = "+idAttivita+") "+filtroSqlRicerca+" group by Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotto order by Prodotti.CodiceProdotto ");
        if(listaProdotti.size() > 0){

            for(int i = 0; i < listaProdotti.size(); i++){
                // Each iteration restages all five fields before aggiungiRiga reads them. A
                // product whose Quantita and qtaPrelievo are both 0 is skipped by aggiungiRiga's
                // guard.
                idMateriale = listaProdotti.get(i).getAsInteger("idProdotto");
                nomeMateriale = listaProdotti.get(i).getAsString("CodiceProdotto") + " - " + listaProdotti.get(i).getAsString("Prodotto");
                qtaAutomatica = listaProdotti.get(i).getAsDouble("Quantita");
                checkPrelievo = listaProdotti.get(i).getAsInteger("checkPrelievo");
                qtaPrelievo =  listaProdotti.get(i).getAsDouble("qtaPrelievo");
                aggiungiRiga();
            }
        }

        dbh.close();
    }


    //--------------------------------------- FUNZIONI DI AGGIUNTA RIGA -----------------------------------------------//
    private static String getDataDocumento(){
        return TestataTrasferimentoFragment.dataDocumento.getValue();
    }

    private static String getNote(){
        return TestataTrasferimentoFragment.noteTrasferimento.getText().toString();
    }

    private static int getIdDepositoDa(){
        return TestataTrasferimentoFragment.idDepositoDa;
    }

    private static int getIdDepositoA(){
        return TestataTrasferimentoFragment.idDepositoA;
    }
    /**
     * Aggiunge il materiale corrente nella variabile arrayMateriali, utilizzata
     * per la visualizzazione della lista tramite BaseAdapterTrasferimentoMateriale.
     */
    private void aggiungiRiga(){

        if(arrayMateriali == null)
            arrayMateriali = new ArrayList<ContentValues>();

        // A row needs a product and a non-zero quantity from either source. The initial breakdown
        // uses qtaAutomatica when it is non-zero and qtaPrelievo otherwise; for example, source
        // depot 3 with qtaAutomatica 5.0 gives "3_5.0;".
        if(idMateriale != 0 && (qtaAutomatica != 0 || qtaPrelievo != 0)) {
            //Aggiungo la riga alla lista della view
            ContentValues cv = new ContentValues();
            cv.put("idMateriale", idMateriale);
            cv.put("quantita", qtaAutomatica);
            cv.put("nomeMateriale", nomeMateriale);
            cv.put("data", getDataDocumento());
            cv.put("note", getNote());
            cv.put("idDepositoDa", getIdDepositoDa());
            cv.put("idDepositaA", getIdDepositoA());
            cv.put("arrivoDaAttivita",arrivoDaAttivita);
            cv.put("checkPrelievo",checkPrelievo);
            cv.put("qtaPrelievo",qtaPrelievo);
            cv.put("idAttivita",idAttivita);
            if(qtaAutomatica != 0){
                cv.put("depositiRiga",  TestataTrasferimentoFragment.idDepositoDa+ "_" + qtaAutomatica  + ";" );
            }else{
                cv.put("depositiRiga",  TestataTrasferimentoFragment.idDepositoDa+ "_" + qtaPrelievo + ";");
            }
            cv.put("nonEvadibile", true);
            listaMaterialiPresentiInLista += idMateriale+",";
            arrayMateriali.add(arrayMateriali.size(),cv);

            // Only the picker state and qtaAutomatica are reset; checkPrelievo and qtaPrelievo
            // keep their values until the next caller overwrites them.
            idMateriale = 0;
            editTextQta.setText("");
            nomeMateriale = "";
            editTextMateriali.setText("");
            qtaAutomatica = 0;
            if(adapter == null){

                // conPre is resolved only once, when the adapter is first created in activity
                // mode, from the idTipoCommessa of the order line linked to the activity. Later
                // rows reuse that adapter and its value.
                if (arrivoDaAttivita == 0) {
                    adapter = new BaseAdapterTrasferimentoMateriale(getActivity(), arrayMateriali, conPre, igd);
                }else {
                    DatabaseHandler db = new DatabaseHandler(getContext());
                    ContentValues contentValues = db.getRecord("SELECT OrdiniPreventiviDettaglio.idTipoCommessa FROM Attivita LEFT JOIN OrdiniPreventiviDettaglio ON OrdiniPreventiviDettaglio.idOrdinePreventivoDettaglio = Attivita.idOrdinePreventivoDettaglio WHERE Attivita.idAttivita = " + idAttivita);
                    if (contentValues != null && contentValues.get("idTipoCommessa") != null) {
                        if (contentValues.getAsInteger("idTipoCommessa") == 1)
                            conPre = "P";
                        else if (contentValues.getAsInteger("idTipoCommessa") == 2 || contentValues.getAsInteger("idTipoCommessa") == 3)
                            conPre = "C";
                    }
                    adapter = new BaseAdapterTrasferimentoMateriale(getActivity(), arrayMateriali, conPre, igd);
                    db.close();
                }
                adapter.setCaricatoreTrasferimento(this);
                listViewMateriali.setAdapter(adapter);
            }else{
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Stores the id of the first TipologiaSpese record whose name contains "Materiale" in any of
     * the three listed casings. idTipologia stays 0 when no record is found.
     */
    public void selezionaTipologia(){
        DatabaseHandler dbh = new DatabaseHandler(getContext());
        ContentValues cv =  dbh.getRecord("select * from TipologiaSpese where TipologiaSpesa like  '%Materiale%' or TipologiaSpesa like  '%materiale%' or TipologiaSpesa like  '%MATERIALE%'");
        if(cv!=null)
            if(cv.get("idTipologiaSpesa")!=null)
                idTipologia= cv.getAsInteger("idTipologiaSpesa");
        dbh.close();
    }

    /**
     * Disables the field and shows a loading hint on the UI thread, and builds the item strings in
     * the background. onPostExecute then installs the adapter and enables the field again. Each
     * item reads "id - codes - Prodotto - G: stock", and the leading id is later parsed into the
     * row tag.
     */
    private void caricaMateriali(final AutoCompleteTextView autoText) {
        new AsyncTask<Void, Void, Void>() {
            ArrayList<String> righeDaInserire = new ArrayList<String>();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                autoText.setEnabled(false);
                autoText.setHint("Loading...");
            }


            @Override
            protected Void doInBackground(Void... params) {
                DatabaseHandler dbh = new DatabaseHandler(getContext());
                HashMap<String,Integer> giacenze = new HashMap<String,Integer>();
                // Stock is summed per product over all depots of the company, keyed by idProdotto
                // as a string so it can be matched against the product query below.
                ArrayList<ContentValues> ris = dbh.eseguiQuery("select Coalesce(sum(giacenzaAttuale),0) as giacenza,MagazzinoArticoli.idProdotto from MagazzinoArticoli inner join Depositi on MagazzinoArticoli.idDeposito=Depositi.idDeposito and MagazzinoArticoli.idDitta=Depositi.idDitta where MagazzinoArticoli.idDitta="+ Sessione.getIdDitta() +" group by MagazzinoArticoli.idProdotto",null);
                for(int i=0;i<ris.size();i++)
                {
                    giacenze.put(ris.get(i).getAsString("idProdotto"), ris.get(i).getAsInteger("giacenza"));
                }
                String opzioneCategoria = "";
                if(idFiltroCategoria != 0)
                    opzioneCategoria = " and Prodotti.idCategoria = " + idFiltroCategoria;

                // Lists non-suspended, searchable, non-generic products of the company with
                // idTipologia 2, optionally limited to the chosen category. The left join returns
                // one result row per alternative code, so a product with several codes can appear
                // on several lines.
                ris = dbh.eseguiQuery("select Prodotti.idProdotto,Prodotti.CodiceProdotto,Prodotti.Prodotto, CodiciProdottoAlternativi.CodiceAlternativo from Prodotti left join CodiciProdottoAlternativi on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where (Prodotti.sospeso=0 or Prodotti.sospeso is null) and (Prodotti.escludiDaRicerca=0 or Prodotti.escludiDaRicerca is null) and Prodotti.idDitta="+Sessione.getIdDitta()+" and Prodotti.idTipologia = 2 and COALESCE(Prodotti.generico, 0) = 0 "+ opzioneCategoria +" order by lower(Prodotti.Prodotto), CodiciProdottoAlternativi.CodiceAlternativo",null);
                for(int i = 0,size=ris.size();i< size; i++)
                {
                    ContentValues cv = ris.get(i);
                    String stringaDaInserire = "";
                    int giacenteAttuale=0;
                    String key=cv.getAsString("idProdotto");
                    if(giacenze.containsKey(key))
                        giacenteAttuale=giacenze.get(key);

                    stringaDaInserire = cv.getAsString("idProdotto") + " - " + Utility.getCodiceProdottoConAlternativi(cv);
                    if(cv.get("Prodotto") != null && !cv.get("Prodotto").equals(""))
                        stringaDaInserire += " - " + cv.getAsString("Prodotto");

                    if(cv.get("CodiceAbarre") != null && !cv.get("CodiceAbarre").equals(""))
                        stringaDaInserire += " - " + cv.getAsString("CodiceAbarre");
                    // A product with no stock record shows "G: 0".
                    stringaDaInserire += " - G: "+(giacenteAttuale);
                    righeDaInserire.add(stringaDaInserire);
                }

                dbh.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                //Passiamo la lista ArrayList<String> ad un Adapter
                FilterWithSpaceAdapter<String> adapter = new FilterWithSpaceAdapter<String>(getContext(), android.R.layout.simple_list_item_1, righeDaInserire) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        if (view == null) {
                            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view = inflater.inflate(R.layout.list_row, null);
                        }
                        Object item = getItem(position);
                        if (item != null) {
                            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                            if (text1 != null) {
                                String t = item.toString();
                                // Splits the item at its first hyphen. "12 - AB01 - Bolt - G: 5"
                                // sets tag 12 and shows "AB01 - Bolt - G: 5". The item click
                                // listener reads this tag back.
                                int idProd = Integer.parseInt(t.substring(0, t.indexOf("-")).trim());
                                view.setTag(idProd);
                                t = t.substring(t.indexOf("-") + 2);
                                text1.setText(t);
                            }
                        }
                        return view;
                    }
                };

                autoText.setEnabled(true);
                autoText.setHint(getString(R.string.prodotto));
                autoText.setAdapter(adapter);
                // A threshold of 0 lets the list open with no text typed. A tap released on the
                // right sixth, where the arrow icon sits, also opens it: with a width of 600,
                // 600/6*5 = 500, so x must exceed 500. Returning false lets normal touch handling
                // continue.
                autoText.setThreshold(0);

                autoText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), android.R.drawable.arrow_down_float), null);
                autoText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if(event.getX() > v.getWidth()/6*5)
                                autoText.showDropDown();
                        }
                        return false;
                    }
                });
            }
        }.execute();
    }

    /**
     * Same loading pattern as caricaMateriali, but for depots. Items read "id - descrizione", and
     * the dropdown row's tag is the idDeposito that the item click listeners write into the
     * header.
     */
    private void caricaDepositi(final AutoCompleteTextView autoText) {
        new AsyncTask<Void, Void, Void>() {
            ArrayList<String> righeDaInserire = new ArrayList<String>();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                autoText.setEnabled(false);
                autoText.setHint("Loading...");
            }


            @Override
            protected Void doInBackground(Void... params) {
                DatabaseHandler dbh = new DatabaseHandler(getContext());

                String idContatto = Sessione.getidContatto()+"";

                // Keeps the company's depots that are not obsolete and not cespite. A depot set as
                // idDepositoMobile for a different contact is excluded, unless it is also set for
                // the current session contact.
                ArrayList<ContentValues> ris = dbh.eseguiQuery(" SELECT * FROM Depositi where idDitta = "+ Sessione.getIdDitta() +" AND (obsoleto <> 1 or obsoleto is null) AND (cespite <> 1 or cespite is null)  AND (idDeposito NOT IN  (SELECT COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where COALESCE(idContatto, 0) <> 0 AND COALESCE(idContatto, 0) <> " + idContatto + "  )  OR idDeposito in (Select  COALESCE(idDepositoMobile, 0) from AssociazioneContattiADitte where idContatto = "+idContatto+"))");

                for(int i = 0;i< ris.size(); i++)
                {
                    ContentValues cv = ris.get(i);
                    String stringaDaInserire = "";

                    stringaDaInserire = cv.getAsString("idDeposito") + " - " + cv.getAsString("descrizione");

                    righeDaInserire.add(stringaDaInserire);
                }

                dbh.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                //Passiamo la lista ArrayList<String> ad un Adapter
                FilterWithSpaceAdapter<String> adapter = new FilterWithSpaceAdapter<String>(getContext(), android.R.layout.simple_list_item_1, righeDaInserire) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        if (view == null) {
                            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            view = inflater.inflate(R.layout.list_row, null);
                        }
                        Object item = getItem(position);
                        if (item != null) {
                            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                            if (text1 != null) {
                                String t = item.toString();
                                int idProd = Integer.parseInt(t.substring(0, t.indexOf("-")).trim());
                                view.setTag(idProd);
                                t = t.substring(t.indexOf("-") + 2);
                                text1.setText(t);
                            }
                        }
                        return view;
                    }
                };

                autoText.setEnabled(true);
                autoText.setHint(getString(R.string.deposito));
                autoText.setAdapter(adapter);
                autoText.setThreshold(0);

                autoText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), android.R.drawable.arrow_down_float), null);
                autoText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if(event.getX() > v.getWidth()/6*5)
                                autoText.showDropDown();
                        }
                        return false;
                    }
                });
            }
        }.execute();
    }

    /**
     * Expects "id|qty,id|qty", optionally followed by a hyphen and a suffix. With
     * "7|2.0,9|1.5-daDeposito", the part before the hyphen is kept and checkPrelievo becomes "0",
     * giving rows for product 7 with 2.0 and product 9 with 1.5. Without a hyphen, checkPrelievo
     * is "1".
     */
    private void caricaMaterialiInAutomaticoDaResult(String lista){
        DatabaseHandler dbh = new DatabaseHandler(getContext());
        //LOAD PRODOTTI ATTIVITA
        String checkPrelievo = "1";
        String[] split = lista.split("-");
        if(split != null && split.length > 1){
            lista = split[0];
            checkPrelievo = "0";
        }

        // An empty list, such as stringaIdProdotti before any parts result, adds nothing.
        if(lista.length() > 0){
            String[] temp = lista.split(",");
            if(temp != null && temp.length > 0){
                for(int i = 0; i < temp.length; i++){
                    int idProdottoTemp = Integer.parseInt(temp[i].split("\\|")[0]);
                    double qtaTemp = Double.parseDouble(temp[i].split("\\|")[1]);
                    // checkPrelievo and a zero qtaPrelievo are selected as columns, so they come
                    // back in the record together with the product fields. Because qtaPrelievo is
                    // 0, aggiungiRiga builds the breakdown from qtaTemp.
                    ContentValues cv =  dbh.getRecord("select "+checkPrelievo+" as checkPrelievo,0 as qtaPrelievo,Prodotti.Prodotto,Prodotti.* from Prodotti where Prodotti.idProdotto= "+idProdottoTemp);
                    if (cv != null) {
                        idMateriale = cv.getAsInteger("idProdotto");
                        nomeMateriale = cv.getAsString("CodiceProdotto") + " - " + cv.getAsString("Prodotto");
                        qtaAutomatica = qtaTemp;
                        this.checkPrelievo = cv.getAsInteger("checkPrelievo");
                        qtaPrelievo = cv.getAsDouble("qtaPrelievo");
                        if(checkPrelievo.equals("0")){
                            // For suffixed input, rows are stamped as arrivoDaAttivita 1. If no
                            // adapter exists yet, this also makes aggiungiRiga resolve conPre from
                            // the activity. The field is then set to 0.
                            arrivoDaAttivita = 1;
                            aggiungiRiga();
                            arrivoDaAttivita = 0;
                        }else {
                            aggiungiRiga();
                        }

                    }
                }
            }
        }

        dbh.close();
    }
    /**
     * Request codes for the parts list, ListaMatricole and the camera scanner, matched in
     * onActivityResult below.
     */
    final int REQUEST_FILTRO_LISTA_RICAMBI = 1,REQUEST_INSERISCI_MATRICOLA = 2,REQUEST_SCANSIONA = 3;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parts list returns ids with a trailing comma, which is cut before storing and
        // importing. An empty string skips the import.
        if(requestCode == REQUEST_FILTRO_LISTA_RICAMBI && resultCode == RESULT_OK){
            stringaIdProdotti = data.getStringExtra("listaProdotti");
            if( stringaIdProdotti.length() > 0){//Elimino l'ultima virgola
                stringaIdProdotti = stringaIdProdotti.substring( 0, stringaIdProdotti.length() - 1 );
                caricaMaterialiInAutomaticoDaResult(stringaIdProdotti);
            }
        }
        else if (requestCode == REQUEST_INSERISCI_MATRICOLA && resultCode == RESULT_OK)
            stringaMatricole += data.getStringExtra("stringaMatricole");
        else if (requestCode == REQUEST_SCANSIONA && resultCode == RESULT_OK){
            // A non-empty camera result goes through the same lookup as a typed code, with
            // inserimento set to true.
            String codice = data.getStringExtra("SCAN_RESULT");
            if(!codice.equals("")) {
                gestisciLetturaCodiceABarre(codice, true);
            }
        }
        else if (requestCode == REQUEST_DEPOSITI_RIGA && resultCode == RESULT_OK){

            // The data has the form "breakdown|rowIndex". For "3_2.0;5_1.0|4", row 4 gets that
            // breakdown and quantita and qtaPrelievo of 2.0 + 1.0 = 3.0. For "|4", the part before
            // "|" is empty and row 4 is removed. Only the second "_" field of each entry is
            // summed.
            if(data.getStringExtra("data") != null){
                if(data.getBooleanExtra("mostraDialog", false)){
                    Utility.mostraDialog(getContext().getString(R.string.attenzione),
                            getContext().getString(R.string.dialog_quantita_lista),
                            getContext(), getContext().getString(R.string.ok));
                }
                String data_ = data.getStringExtra("data");
                int posizioneDepositiRiga = Integer.parseInt(data_.split("\\|")[1]);

                if(data_.split("\\|")[0].equals("")){
                    //Return list vuota in arrivo
                    arrayMateriali.remove(posizioneDepositiRiga);
                }else{
                    ContentValues rigaDep = arrayMateriali.get(posizioneDepositiRiga);

                    //Setto il dato depositiRiga nell'array
                    rigaDep.put("depositiRiga", data_.split("\\|")[0]);
                    //Setto la quantita evaso in
                    String riga = data_.split("\\|")[0];
                    String[] split = riga.split(";");
                    double qtaEvadibile = 0;
                    for (int i = 0; i < split.length; i++) {
                        String deposito = split[i];
                        String[] split1 = deposito.split("_");
                        qtaEvadibile += Double.parseDouble(split1[1]);
                    }
                    rigaDep.put("quantita", qtaEvadibile);
                    rigaDep.put("qtaPrelievo", qtaEvadibile);
                    arrayMateriali.set(posizioneDepositiRiga, rigaDep);
                }
            }

            // The adapter exists here, because this request starts only from igd, which is held by
            // an adapter already in use.
            adapter.notifyDataSetChanged();

        }
        else if(requestCode == REQUEST_CATEGORIA_DEPOSITI && resultCode == RESULT_OK)
        {
            // The header id is written before the field's setText. That way the TextWatcher on the
            // source field tests the new depot when it re-evaluates the stock-list button. This
            // branch itself only makes the button visible when mobile is "1".
            int idDep = data.getIntExtra("idDeposito",0);
            if(idDep != 0){
                DatabaseHandler db = new DatabaseHandler(getContext());
                ContentValues cv = db.getRecord("SELECT * FROM Depositi WHERE idDeposito = "+idDep);
                if(cv != null){
                    TestataTrasferimentoFragment.idDepositoDa = idDep;
                    TestataTrasferimentoFragment.spinnerDepositoDa.setText(cv.getAsString("descrizione"));
                    editTextDeposito.setText(cv.getAsString("descrizione"));
                    idDepositoDa = idDep;
                    if ("1".equals(cv.getAsString("mobile"))) {
                        listaMaterialiDeposito.setVisibility(View.VISIBLE);
                    }
                }
                db.close();
            }
        }
        else if(requestCode == REQUEST_CATEGORIA_DEPOSITI_DEST && resultCode == RESULT_OK)
        {
            // Updates the header id and spinner, the local copy and the field, all from the chosen
            // depot's record. Nothing changes when the picker returns 0.
            int idDepDest = data.getIntExtra("idDeposito",0);
            if(idDepDest != 0){
                DatabaseHandler db = new DatabaseHandler(getContext());
                ContentValues cv = db.getRecord("SELECT * FROM Depositi WHERE idDeposito = "+idDepDest);
                if(cv != null){
                    TestataTrasferimentoFragment.idDepositoA = idDepDest;
                    TestataTrasferimentoFragment.spinnerDepositoA.setText(cv.getAsString("descrizione"));
                    idDepositoA = idDepDest;
                    editTextDepositoDest.setText(cv.getAsString("descrizione"));
                }
                db.close();
            }
        }

    }

    String stringaMatricole = "";
    /**
     * Opens ListaMatricole only when ListaMatricole.hasMatricole reports entries for the company
     * and product. The values gathered so far go with it, and the answer is appended in
     * onActivityResult.
     */
    public void apriListaMatricole(int idProdotto){
        if(ListaMatricole.hasMatricole(Sessione.getIdDitta(), idProdotto, 0,getContext()))
        {
            Intent i = new Intent(getContext(), ListaMatricole.class);
            i.putExtra("idProdotto", idProdotto);
            i.putExtra("idRapportinoDettaglio",0);
            i.putExtra("stringaMatricole",stringaMatricole);
            i.putExtra("arrivoDaPrelievoTrasferimento",true);
            startActivityForResult(i,REQUEST_INSERISCI_MATRICOLA);
        }

    }



    /**
     * Adds the staged product with the typed quantity, or merges it into a row of the same product
     * that has checkPrelievo set. It needs a product chosen from the dropdown and a numeric
     * quantity, since Double.parseDouble throws on other text. ListaMatricole may open before the
     * merge.
     */
    private final View.OnClickListener aggiungiRiga = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utility.hideSoftKeyboard(getActivity());
            editTextMateriali.requestFocus();

            if(arrayMateriali == null)
                arrayMateriali = new ArrayList<ContentValues>();

            if(idMateriale != 0 && !editTextQta.getText().toString().equals("")) {
                // indiceRiga becomes the index of an existing row for the same product whose
                // checkPrelievo is set. It stays -1 when a new row must be appended.
                int indiceRiga = -1;


                apriListaMatricole(idMateriale);

                //Controllo se il materiale esiste gia nella lista
                if(0 < arrayMateriali.size())
                {
                    for (int i = 0;i < arrayMateriali.size();i++){
                        if (arrayMateriali.get(i).getAsInteger("idMateriale") == idMateriale)
                        {
                            // getAsBoolean reads the stored integer as true when it is non-zero.
                            if(arrayMateriali.get(i).getAsBoolean("checkPrelievo").booleanValue()==true)
                            {
                                indiceRiga = i;
                                break;
                            }
                        }

                    }
                }

                // For quantity text "2" and source depot 3, the new row gets quantita 2.0 and a
                // breakdown of "3_2;". The breakdown keeps the raw text.
                if(indiceRiga==-1)
                {
                    //Aggiungo la riga alla lista della view
                    ContentValues cv = new ContentValues();
                    cv.put("idMateriale", idMateriale);
                    cv.put("quantita", Double.parseDouble(editTextQta.getText().toString()));
                    cv.put("nomeMateriale", nomeMateriale);
                    cv.put("data", getDataDocumento());
                    cv.put("note", getNote());
                    cv.put("idDepositoDa", getIdDepositoDa());
                    cv.put("idDepositaA", getIdDepositoA());
                    cv.put("arrivoDaAttivita",0);
                    cv.put("checkPrelievo",1);
                    cv.put("qtaPrelievo",Double.parseDouble(editTextQta.getText().toString()));
                    cv.put("idAttivita",idAttivita);
                    cv.put("depositiRiga",TestataTrasferimentoFragment.idDepositoDa + "_" +editTextQta.getText().toString() + ";");
                    cv.put("nonEvadibile", true);
                    listaMaterialiPresentiInLista += idMateriale+",";
                    arrayMateriali.add(arrayMateriali.size(),cv);//Aggiungo in fondo all'arraylist
                }
                else
                {
                    // The second check reads the already updated qtaPrelievo. With 2.0 in both
                    // fields and 3 typed, both become 5.0. When qtaPrelievo is 0, neither changes,
                    // though the breakdown is still updated.
                    ContentValues cv = arrayMateriali.get(indiceRiga);
                    if(cv.getAsDouble("qtaPrelievo") != null && cv.getAsDouble("qtaPrelievo") != 0){
                        cv.put("qtaPrelievo", cv.getAsDouble("qtaPrelievo") + Double.parseDouble(editTextQta.getText().toString()));
                    }
                    if(cv.getAsDouble("qtaPrelievo") != null && cv.getAsDouble("qtaPrelievo") != 0){
                        cv.put("quantita", cv.getAsDouble("quantita") + Double.parseDouble(editTextQta.getText().toString()));
                    }

                    // A row without a breakdown gets one entry whose third field is the session
                    // contact id, for example "3_2_<contact>;".
                    if(cv.getAsString("depositiRiga") == null){
                        cv.put("depositiRiga", TestataTrasferimentoFragment.idDepositoDa + "_" +editTextQta.getText().toString()+ "_"+Sessione.getidContatto()+ ";" );
                    }else{
                        // The leading ";" makes an entry for depot 3 match only at an entry start,
                        // so "13_" is not mistaken for "3_". For "13_1.0;3_2.0;" with 4 typed at
                        // depot 3, the result is "13_1.0;3_6.0;". Each rebuilt entry keeps only
                        // its id and quantity.
                        String depositoDaInserire = TestataTrasferimentoFragment.idDepositoDa + "_" ;
                        if((";" + cv.getAsString("depositiRiga")).contains(";" + depositoDaInserire)){
                            String[] split = cv.getAsString("depositiRiga").split(";");
                            String newDeposito = "";

                            for(int i = 0 ; i < split.length; i++){
                                String depositoX = split[i];
                                if(depositoX.startsWith(depositoDaInserire)){
                                    //Sommo la quantità
                                    Double quantitaDeposito = Double.parseDouble(depositoX.split("_")[1]);
                                    String nuovaQuantita = quantitaDeposito + Double.parseDouble(editTextQta.getText().toString()) + "";
                                    depositoX = depositoX.split("_")[0] + "_" + nuovaQuantita;
                                }
                                newDeposito += depositoX + ";";
                            }

                            cv.put("depositiRiga", newDeposito);

                        }else{
                            // A separator is added only when the text does not already end in one.
                            // For example, "5_1.0" plus depot 3 with "2" typed gives "5_1.0;3_2;".
                            String punto = ";";
                            if(cv.getAsString("depositiRiga").endsWith(";")) {
                                punto = "";
                            }
                            cv.put("depositiRiga", cv.getAsString("depositiRiga") + punto+
                                    TestataTrasferimentoFragment.idDepositoDa + "_" +editTextQta.getText().toString()+ ";" );
                        }
                    }

                    arrayMateriali.set(indiceRiga,cv);
                }

                // The picker state is cleared for the next entry. The first row added this way
                // creates the adapter.
                idMateriale = 0;
                editTextQta.setText("");
                nomeMateriale = "";
                editTextMateriali.setText("");

                if (adapter==null) {
                    adapter = new BaseAdapterTrasferimentoMateriale(getContext(), arrayMateriali, conPre, igd);
                    adapter.setCaricatoreTrasferimento(CorpoTrasferimentoFragment.this);
                    listViewMateriali.setAdapter(adapter);
                }
                else adapter.notifyDataSetChanged();
            }

        }
    };

    private final View.OnClickListener apriListaRicambi = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The activity id and the comma list of listed ids go to ListaRicambiActivity, and the
            // selection comes back under REQUEST_FILTRO_LISTA_RICAMBI.
            Intent comunicaRicambi = new Intent(getContext(),ListaRicambiActivity.class);
            comunicaRicambi.putExtra("idAttivita",idAttivita);
            comunicaRicambi.putExtra("listaMaterialiPresentiInlista",listaMaterialiPresentiInLista);
            startActivityForResult(comunicaRicambi,REQUEST_FILTRO_LISTA_RICAMBI);
        }
    };

    private final View.OnClickListener listaMaterialeDaDeposito = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks the header source depot; it must have a Depositi record, since the check
            // reads a column from that record.
            controllaDepositoMobile( getIdDepositoDa());
        }
    };

    private final View.OnClickListener attivaBarCode = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Arms scanner input mode: the field is emptied and focused, the keyboard is hidden
            // and the icon turns red. The focus listener disarms it again when the field loses
            // focus.
            barcode.setText("");
            barcode.requestFocus();
            hideSoftKeyboard();
            Toast.makeText(getContext(), getString(R.string.leggi_barcode), Toast.LENGTH_LONG).show();
            Drawable icBarcode = AppCompatResources.getDrawable(getContext(), R.drawable.barcode);
            Drawable barcodeIcon = DrawableCompat.wrap(icBarcode);
            DrawableCompat.setTint(barcodeIcon, Color.RED);
            bc.setImageDrawable(barcodeIcon);
            letturaBarreAttiva = true;

        }
    };

    private final View.OnClickListener scanBarcode = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without camera permission the tap only asks the activity for it; the scan starts on
            // a later tap once permission is granted.
            int hasCameraPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED)
            {
                barcode.setText("");
                barcode.requestFocus();
                hideSoftKeyboard();
                Intent intent = new Intent(getContext(), QrCodeScanner.class);
                startActivityForResult(intent, REQUEST_SCANSIONA);
            }else {
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA}, 1);
            }
        }
    };

    /**
     * Arms scanner mode the same way as the barcode icon, but without the toast.
     */
    public void attivaBarCodeDefault(){
        barcode.setText("");
        barcode.requestFocus();
        hideSoftKeyboard();

        Drawable icBarcode = AppCompatResources.getDrawable(getContext(), R.drawable.barcode);
        Drawable barcodeIcon = DrawableCompat.wrap(icBarcode);
        DrawableCompat.setTint(barcodeIcon, Color.RED);
        bc.setImageDrawable(barcodeIcon);
        letturaBarreAttiva = true;
    }


    public void hideSoftKeyboard() {
        // Does nothing when no view in the activity has focus.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Lets other code refresh the list after changing the static rows, creating the adapter if no
     * row has created it yet.
     */
    public void updateAdapter(){
        if(adapter == null){
            adapter = new BaseAdapterTrasferimentoMateriale(getActivity(), arrayMateriali, conPre, igd);
            adapter.setCaricatoreTrasferimento(CorpoTrasferimentoFragment.this);
            listViewMateriali.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
    }
    public void controllaDepositoMobile( int idDeposito){
        //questa funzione controlla se il deposito ha il flag mobile = 1 ,in caso affermativo ,
        // carica la lista prodotti e quantita da esso
        DatabaseHandler db = new DatabaseHandler(getContext());
        // The handler stays open while the dialog waits, and each button path closes it.
        ContentValues cv = db.getRecord("SELECT mobile FROM Depositi where idDeposito = "+idDeposito);
        if (cv.getAsBoolean("mobile") != null && cv.getAsBoolean("mobile")== true){

            Utility.mostraConfermaDialog(getContext(), getString(R.string.articoli_deposito), getString(R.string.carica_lm_da_deposito), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String concatenated ="";
                            //get the list of product for deposito Mobile input
                            ArrayList<ContentValues> lista = db.eseguiQuery("SELECT giacenzaAttuale, MagazzinoArticoli.idProdotto, Prodotti.Prodotto FROM MagazzinoArticoli LEFT JOIN Prodotti ON MagazzinoArticoli.idProdotto = Prodotti.idProdotto where idDeposito = "+TestataTrasferimentoFragment.idDepositoDa + " AND giacenzaAttuale > 0 ORDER BY Prodotti.Prodotto ");
                            if (lista.size()>0 ){
                                for(ContentValues item : lista){
                                    if(!concatenated.equals(""))
                                        concatenated += ",";
                                    concatenated+=item.getAsString("idProdotto")+"|"+item.getAsString("giacenzaAttuale");

                                }
                                // Stock rows (7, 2.0) and (9, 1.5) give "7|2.0,9|1.5-daDeposito".
                                // The suffix makes the import mark the rows unchecked, and the
                                // list is cleared first so only the depot's stock remains.
                                concatenated+="-daDeposito";
                                db.close();
                                arrayMateriali.clear();
                                caricaMaterialiInAutomaticoDaResult(concatenated);
                            }else{
                                Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.dialog_nessun_articolo), getContext(), getString(R.string.ok));
                                db.close();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            db.close();
                            break;
                    }
                }
            });

        } else {
            db.close();
        }
    }


    /**
     * Returns true when a Depositi record with this id has mobile = 1. It opens and closes a
     * handler on every call, including each text change in the source field.
     */
    public boolean isDepMobile(int idDeposito){
        boolean res = false;

        DatabaseHandler db = new DatabaseHandler(getContext());
        ContentValues cv = db.getRecord(" SELECT * FROM Depositi WHERE idDeposito = "+ idDeposito + " AND mobile = 1");
        if(cv != null)
            res = true;

        db.close();
        return res;
    }

    /**
     * Values set here before onCreateView are overwritten there by the fragment arguments.
     */
    public void setIdAttivita(int idAttivita) {
        this.idAttivita = idAttivita;
    }

    public void setArrivoDaAttivita(int arrivoDaAttivita) {
        this.arrivoDaAttivita = arrivoDaAttivita;
    }

    /**
     * Brings the local copies and both fields in line with the header when its ids have changed.
     * These fields show only descrizione, while onCreateView shows "id - descrizione".
     */
    public void allineaDepositi(){
        if(idDepositoA != TestataTrasferimentoFragment.idDepositoA){
            DatabaseHandler db = new DatabaseHandler(getContext());
            idDepositoA = TestataTrasferimentoFragment.idDepositoA;
            ContentValues cv = db.getRecord("SELECT descrizione FROM depositi where idDeposito = "+ idDepositoA);
            if(cv != null){
                if(cv.get("descrizione")!=null){
                    editTextDepositoDest.setText(cv.getAsString("descrizione"));
                }
            }
            db.close();
        }
        if(idDepositoDa != TestataTrasferimentoFragment.idDepositoDa){
            DatabaseHandler db = new DatabaseHandler(getContext());
            idDepositoDa = TestataTrasferimentoFragment.idDepositoDa;
            ContentValues cv = db.getRecord("SELECT descrizione FROM depositi where idDeposito = "+ idDepositoDa);
            if(cv != null){
                if(cv.get("descrizione")!=null)
                    editTextDeposito.setText(cv.getAsString("descrizione"));
            }
            db.close();
        }
    }
    /**
     * The header ids are overwritten from this fragment's local copies, which are first refreshed
     * from the header. An id with no depot record empties both the text
     * field and the header spinner.
     */
    public void invertiDepositi(){
        idDepositoDa = TestataTrasferimentoFragment.idDepositoDa;
        idDepositoA = TestataTrasferimentoFragment.idDepositoA;
        // salva i valori di deposito Da in una variabile temporanea
        TestataTrasferimentoFragment.idDepositoA = idDepositoDa;
        TestataTrasferimentoFragment.idDepositoDa = idDepositoA;
        // tmpVal keeps the old source id, 3 in the example, so it can become the new destination
        // after idDepositoDa is overwritten.
        int tmpVal = idDepositoDa;
        idDepositoDa = idDepositoA;
        DatabaseHandler db = new DatabaseHandler(getContext());

        ContentValues cv = db.getRecord("SELECT * FROM Depositi WHERE idDeposito = "+ idDepositoDa);
        if(cv != null){
            editTextDeposito.setText(cv.getAsString("descrizione"));
            TestataTrasferimentoFragment.spinnerDepositoDa.setText(cv.getAsString("descrizione"));
        }else{
            editTextDeposito.setText("");
            TestataTrasferimentoFragment.spinnerDepositoDa.setText("");
        }

        idDepositoA = tmpVal;
        cv = db.getRecord("SELECT * FROM Depositi WHERE idDeposito = "+ idDepositoA);
        if(cv != null) {
            editTextDepositoDest.setText(cv.getAsString("descrizione"));
            TestataTrasferimentoFragment.spinnerDepositoA.setText(cv.getAsString("descrizione"));
        } else{
            editTextDepositoDest.setText("");
            TestataTrasferimentoFragment.spinnerDepositoA.setText("");
        }
        db.close();
    }

    private void abilitaFiltroCategoria(DatabaseHandler db){

        // With no default category the filter row is hidden. Otherwise the categories are loaded
        // for the dialog, but idFiltroCategoria takes the default only if that id appears in the
        // list; if not, it stays 0 and the label stays blank.
        if(idDefaultCategoria == 0){
            linearFiltroCategoriaProdotti.setVisibility(View.GONE);
        }else{
            linearFiltroCategoriaProdotti.setVisibility(View.VISIBLE);

            arrayListCategorieProdotti = db.eseguiQuery("select idCategoriaProdotti, CategoriaProdotti from CategoriaProdotti order by CategoriaProdotti",null);
            if (arrayListCategorieProdotti.size() > 0){
                for (ContentValues cv : arrayListCategorieProdotti){
                    if (cv.get(CategoriaProdotti.idCategoriaProdotti) != null && (cv.getAsInteger(CategoriaProdotti.idCategoriaProdotti) == idDefaultCategoria)){
                        idFiltroCategoria = idDefaultCategoria;
                        if (cv.get(CategoriaProdotti.CategoriaProdotti) != null)
                            spinnerFiltroCategoriaProdotti.setText(cv.getAsString(CategoriaProdotti.CategoriaProdotti));
                        return;
                    }
                }
            }

        }
    }

    /**
     * Left empty; the adapter receives igd, which holds the working implementation.
     */
    @Override
    public void apriGestioneDepositi(int posizioneListaDepositi) {

    }

    /**
     * Left empty for the same reason; igd holds the working implementation.
     */
    @Override
    public void selezionaProdottoListaMateriale(int posizione) {

    }

}
