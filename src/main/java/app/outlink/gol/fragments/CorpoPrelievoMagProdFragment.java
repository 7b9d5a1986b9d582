/*
 * Builds and edits the list of materials to pick from stock for one production order, and shows it
 * in a ListView. onCreateView reads the order arguments and fills the material suggestions from
 * the order's equivalent bill of materials, or from the base bill when there is none. It then
 * appends one row per bill line to the static arrayMateriali list through aggiungiRiga(-1). The
 * manual add button and barcode reads (typed, from a hardware scanner, or from the camera scanner
 * activity) then append rows, sum quantities or set a row's checkPrelievo flag. The fields
 * idMateriale, nomeMateriale, qtaAutomatica, qtaPrelievo, checkPrelievo, codiceProdotto and
 * prodotto are staged inputs that must be set before aggiungiRiga runs, and it resets some of them
 * afterwards; date, notes and deposits come from static members of TestataPrelievoMagProdFragment,
 * which must already be set up.
 */
package app.outlink.gol.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import app.outlink.gol.FilterWithSpaceAdapter;
import app.outlink.gol.QrCodeScanner;
import app.outlink.gol.R;
import app.outlink.gol.Utility;
import app.outlink.gol.adapters.BaseAdapterMagazzinoProd;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;

/**
 * Implements View.OnKeyListener so that an Enter key press in the barcode field starts the product
 * lookup; the fragment registers itself only on that field.
 */
public class CorpoPrelievoMagProdFragment extends Fragment implements View.OnKeyListener {


    /**
     * Root view inflated in onCreateView; the focus listener and attivaBarCodeDefault look up the
     * barcode icon through it.
     */
    View v;
    private AutoCompleteTextView editTextMateriali=null;
    private EditText editTextQta;
    private ListView listViewMateriali;
    EditText editCerca;
    private ImageButton btnAddRow;
    private ImageView imgQrScan;
    private ImageView imgBarcode;
    EditText barcode;
    private int idTipologia=0;
    /**
     * Id of the material chosen for the next row; 0 means nothing is chosen, and both the add
     * button and aggiungiRiga then do nothing.
     */
    private int idMateriale=0;
    private String nomeMateriale="";
    private int idAttivitaProduzione=0;
    /**
     * Ids of every material and alternative added so far, each followed by a comma, for example
     * "12,15,"; the code shown only appends to it.
     */
    String listaMaterialiPresentiInLista="";
    /**
     * When not empty, adds a LIKE condition on product code or name to the automatic load queries.
     */
    String filtroRicerca ="";
    /**
     * Created lazily the first time the list changes, then reused with notifyDataSetChanged
     * because it wraps the same list object.
     */
    private BaseAdapterMagazzinoProd adapter;


    /**
     * Static, so every instance shares it and other classes can read it; each entry is one pick
     * row keyed by idMateriale, quantita, qtaPrelievo, checkPrelievo and header data, and rows
     * holding the "alternativa" key are alternatives that sit right after their parent row.
     */
    public static ArrayList<ContentValues> arrayMateriali = new ArrayList<ContentValues>();


    private int idProdottoDaProdurre=0;
    /**
     * Required quantity staged for aggiungiRiga: the bill quantity times qta_da_produrre, or a
     * requested quantity.
     */
    double qtaAutomatica;
    double qtaPrelievo;
    int checkPrelievo;
    /**
     * Static so shareIdOrdineProduzione can return it without an instance; each run of
     * onCreateView overwrites it.
     */
    private static int idOrdineProduzione=0;
    String stringaIdProdotti="";

    private int idOrdine = 0;

    private int idOrdineDettaglio = 0;
    /**
     * True while barcode mode is on: after each read the barcode field is cleared and refocused,
     * and losing focus turns the mode off.
     */
    boolean  letturaBarreAttiva=false;


    /**
     * Multiplier for the per-unit bill quantities; 0 leaves them unscaled.
     */
    private double qta_da_produrre = 0;
    private String codiceProdotto="";
    private String prodotto="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_corpo_mag_prod, container, false);

        // The fragment needs arguments; a missing key falls back to 0, which for the product id
        // yields empty bill queries.
        idAttivitaProduzione = getArguments().getInt("idAttivitaProduzione",0);
        idProdottoDaProdurre = getArguments().getInt("idProdottoDaProdurre",0);
        qta_da_produrre = getArguments().getDouble("qta_da_produrre",0);
        idOrdineProduzione = getArguments().getInt("idOrdineProduzione",0);

        // Empties the shared static list so rows from an earlier instance are gone before the
        // automatic load appends new ones.
        arrayMateriali.clear();

        editTextMateriali = (AutoCompleteTextView) v.findViewById(R.id.editTextMateriali);
        editTextQta = (EditText) v.findViewById(R.id.editTextQta);
        btnAddRow = (ImageButton) v.findViewById(R.id.btnAddRow);
        imgQrScan = (ImageView) v.findViewById(R.id.imgQrScan);
        imgBarcode = (ImageView) v.findViewById(R.id.imgBarcode);
        listViewMateriali = (ListView) v.findViewById(R.id.listViewMateriali);
        editCerca = (EditText) v.findViewById(R.id.editRicerca);

        //SETTO DELLE PROPRIETA' DA CODICE
        editTextMateriali.setMaxLines(1);
        editTextMateriali.setSingleLine(true);
        editTextMateriali.setEllipsize(TextUtils.TruncateAt.END);


        // Must run after the arguments are read, because the queries use idOrdineProduzione and
        // idProdottoDaProdurre.
        caricaMateriali(editTextMateriali);

        barcode = v.findViewById(R.id.codiceBarre);
        barcode.setOnKeyListener(this);

        //AZIONE SU PULSANTE AGGIUNGI RIGA
        btnAddRow.setOnClickListener(aggiungiRigaClick);

        imgQrScan.setOnClickListener(scanBarcode);

        imgBarcode.setOnClickListener(attivaBarcode);

            //AZIONE SU PROPOSIZIONE MATERIALE
            editTextMateriali.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Items look like "id - code - name", optionally followed by " - barcode";
                        // skipping past the first "-" plus its trailing space turns "42 - AB12 -
                        // Vite" into "AB12 - Vite".
                        String stringaCompleta = parent.getItemAtPosition(position).toString().trim();
                        nomeMateriale = stringaCompleta.substring(stringaCompleta.indexOf("-") + 2);
                        // The numeric id comes from the row view's tag, which getView in
                        // caricaMateriali sets, rather than from the displayed text.
                        stringaCompleta = view.getTag().toString();
                        idMateriale = Integer.parseInt(stringaCompleta);
                    }
                });


        barcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus ends barcode mode and restores the idle light-blue tint on the
                // icon.
                if (hasFocus == false) {
                    //Colora l'icona
                    Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.barcode);
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable, Color.parseColor("#82C1DE"));
                    ((ImageView) CorpoPrelievoMagProdFragment.this.v.findViewById(R.id.imgBarcode)).setImageDrawable(drawable);
                    letturaBarreAttiva=false;
                }

            }
        });


        editCerca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // The adapter does not exist until the first row is added; typing before that
                // filters nothing.
                if (adapter != null) {
                    adapter.getFilter().filter(editable.toString());
                }
            }
        });

        // Runs after every view is bound, because aggiungiRiga clears editTextQta and
        // editTextMateriali after each row.
        caricaMaterialiInAutomatico();

        //Controlla se il lettore barcode è impostato come opzione selezionata di default
        SharedPreferences sharedpreferences = getContext().getSharedPreferences("GOL", Context.MODE_PRIVATE);
        // Preference in the private "GOL" file that, when true, starts the fragment with barcode
        // mode already on.
        boolean usaLettoreBarcodeDefault = sharedpreferences.getBoolean("usaLettoreBarcodeDefault",  false);

        if (usaLettoreBarcodeDefault)
        {
            attivaBarCodeDefault();
        }


        return v;
    }



    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // gli eventi diversi dalla pressione del tasto vengono consumati
        if (event.getAction() != KeyEvent.ACTION_DOWN){
            return true;
        }
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_ENTER:
                if (v.getId() == barcode.getId())
                {
                    // A hardware scanner that acts as a keyboard types the code and then Enter;
                    // the whole typed text is looked up.
                    gestisciLetturaCodiceABarre(barcode.getText().toString().trim());
                }

                // Returning false lets the field also run its default Enter handling.
                return false;
            default:
                break;
        }
        return false;
    }






    private View.OnClickListener aggiungiRigaClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {

            // Keyboard is hidden and focus goes back to the material field so the next material
            // can be chosen right away.
            Utility.hideSoftKeyboard(getActivity());
            editTextMateriali.requestFocus();

            if (arrayMateriali==null)
            {
                arrayMateriali = new ArrayList<ContentValues>();
            }

            // Needs a material picked from the suggestions and a quantity; otherwise the tap does
            // nothing. A quantity that is not a number makes Double.parseDouble throw.
            if (idMateriale!=0 && !editTextQta.getText().toString().equals("")) {
                boolean trovato=false;



                // The trovato check stops the scan at the first row with the same material id.
                for (int i=0; i<arrayMateriali.size() && trovato==false; i++ )
                {
                    if ((arrayMateriali.get(i)).getAsInteger("idMateriale") == idMateriale)
                    {
                        trovato=true;

                        final int rigaTrovata = i;
                        // The dialog does not block: the loop and onClick return before the user
                        // answers, so the row index is captured as final and the quantity field is
                        // read only when a button is pressed.
                        Utility.mostraConfermaDialog(getContext(), "Aggiunta materiale",
                                "Materiale già presente. Sommare le quantità?", "Ok", "Annulla",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                        {
                                            //SOMMO I VALORI
                                            ContentValues rigaEsistente = arrayMateriali.get(rigaTrovata);
                                            // Only qtaPrelievo is summed, for example 2.5 already
                                            // present plus 1.5 typed gives 4.0; quantita keeps its
                                            // first value.
                                            double qtaOld = rigaEsistente.getAsDouble("qtaPrelievo");
                                            rigaEsistente.remove("qtaPrelievo");
                                            rigaEsistente.put("qtaPrelievo", qtaOld + Double.parseDouble(editTextQta.getText().toString()));

                                            proseguiInserimentoManualeNuovaRiga();

                                        }
                                        else
                                        {
                                            // Cancelling still clears the inputs, so the typed
                                            // quantity is discarded.
                                            proseguiInserimentoManualeNuovaRiga();
                                        }
                                    }
                                });


                    }


                }

                if (!trovato)
                {

                    // A manual row gets quantita and qtaPrelievo both equal to the typed amount,
                    // is marked as picked with checkPrelievo 1, and gets arrivoDaAttivita 0 to
                    // tell it apart from automatic rows; unlike aggiungiRiga, it stores no
                    // idAttivitaProduzione and adds no alternative rows.
                    ContentValues riga = new ContentValues();
                    riga.put("idProdottoDaProdurre", idProdottoDaProdurre);
                    riga.put("idMateriale", idMateriale);
                    riga.put("quantita", Double.parseDouble(editTextQta.getText().toString()));
                    riga.put("nomeMateriale", nomeMateriale);
                    // Header values come from static members of TestataPrelievoMagProdFragment, so
                    // its date control and notes field must already exist.
                    riga.put("data", TestataPrelievoMagProdFragment.dataDocumento.getValue());
                    riga.put("note",  TestataPrelievoMagProdFragment.noteTrasferimento.getText().toString());
                    riga.put("idDepositoDa", TestataPrelievoMagProdFragment.idDepositoDa);
                    riga.put("idDepositaA", TestataPrelievoMagProdFragment.idDepositoA);
                    riga.put("qtaPrelievo", Double.parseDouble(editTextQta.getText().toString()));
                    riga.put("checkPrelievo",1);
                    riga.put("arrivoDaAttivita",  0);
                    riga.put("CodiceProdotto", codiceProdotto);
                    riga.put("Prodotto", prodotto);



                    listaMaterialiPresentiInLista = listaMaterialiPresentiInLista + idMateriale + ",";

                    //AGGIUNGO RIGA ALL'ARRAY
                    arrayMateriali.add(arrayMateriali.size(),riga);

                    proseguiInserimentoManualeNuovaRiga();



                }
            }


        }
    };

    private View.OnClickListener scanBarcode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // When the camera permission is missing, this tap only asks for it and the scanner is
            // not opened; the user has to tap again.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
            {
                ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CAMERA}, 1);
            }
            else
            {
                // The field is emptied and focused first so barcode mode and the field stay
                // consistent; the scanned code comes back in onActivityResult under request code
                // 3.
                barcode.setText("");
                barcode.requestFocus();
                hideSoftKeyboard();
                Intent intent = new Intent(getContext(), QrCodeScanner.class);
                startActivityForResult(intent, 3);
            }
        }
    };


    private View.OnClickListener attivaBarcode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            barcode.setText("");
            barcode.requestFocus();
            hideSoftKeyboard();
            // Enables barcode mode for typed or hardware-scanner input: shows a prompt, tints the
            // icon red and sets the flag.
            Toast.makeText(getContext(), getString(R.string.leggi_barcode), Toast.LENGTH_LONG).show();

            //Colora l'icona
            Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.barcode);
            drawable = DrawableCompat.wrap(drawable);
            // The listener is attached to the icon, and findViewById also matches a view's own id,
            // so v here resolves to that same ImageView.
            DrawableCompat.setTint(drawable, Color.RED);
            ((ImageView) v.findViewById(R.id.imgBarcode)).setImageDrawable(drawable);
            letturaBarreAttiva=true;
        }
    };


    //FUNZIONE CHE CARICA L'ELENCO DEI MATERIALI NELL'APPOSITO COMBO
    private void caricaMateriali(AutoCompleteTextView editTextMateriali)
    {
        DatabaseHandler databaseHandle = new DatabaseHandler(getContext());
        ArrayList<ContentValues> arrayMaterialiBase = new ArrayList<ContentValues>();
        ContentValues ordineProduzione;

        // COALESCE turns a missing equivalent bill reference into 0, which selects the base bill
        // below.
        ordineProduzione = databaseHandle.getRecord("select COALESCE(idDistintaEquivalenteTestata,0) as distintaEqTestata from OrdiniProduzione where idOrdiniProduzione = " + idOrdineProduzione);

        int idDistintaEq = 0;
        // With no order row the id stays 0 and the base bill is used.
        if (ordineProduzione != null) {
            idDistintaEq = ordineProduzione.getAsInteger("distintaEqTestata");
        }

        if (idDistintaEq != 0) {
            // The LEFT JOIN on alternative codes makes a product with several alternative codes
            // appear once per code, and one with none appear once with a null code.
            arrayMaterialiBase.addAll(databaseHandle.eseguiQuery("select Prodotti.CodiceProdotto, Prodotti.idProdotto, Prodotti.Prodotto, Prodotti.CodiceAbarre, CodiciProdottoAlternativi.CodiceAlternativo FROM DistintaEquivalente INNER JOIN Prodotti ON DistintaEquivalente.idSottoProdotto = Prodotti.idProdotto LEFT JOIN CodiciProdottoAlternativi ON Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where DistintaEquivalente.idDistintaEquivalenteTestata = "+idDistintaEq));
        }
        else {
            arrayMaterialiBase.addAll(databaseHandle.eseguiQuery("select Prodotti.CodiceProdotto, Prodotti.idProdotto, Prodotti.Prodotto, Prodotti.CodiceAbarre, CodiciProdottoAlternativi.CodiceAlternativo FROM AssDistintaBase INNER JOIN Prodotti ON AssDistintaBase.idSottoProdotto = Prodotti.idProdotto LEFT JOIN CodiciProdottoAlternativi ON Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto where AssDistintaBase.idProdotto = "+idProdottoDaProdurre));
        }

        // The queries are done, so the handler is closed before the strings are built.
        databaseHandle.close();

        int elementi=0;
        elementi = arrayMaterialiBase.size();
        ArrayList<String> arrayMaterialiBaseString = new ArrayList<String>();
        for (int i = 0; i < elementi; i++)
        {

            String cod = arrayMaterialiBase.get(i).getAsString("CodiceProdotto");
            //SE PRESENTE UN CODICE ALTERNATIVO LO INSERISCO
            if (arrayMaterialiBase.get(i).get("CodiceAlternativo")!=null && !arrayMaterialiBase.get(i).getAsString("CodiceAlternativo").equals(""))
            {
                // An alternative code is shown in brackets after the main code, for example "AB12
                // (X9)".
                cod = cod + " (" + arrayMaterialiBase.get(i).getAsString("CodiceAlternativo") + ")";
            }
            // Builds the fixed format that onItemClick and getView split on the first "-": for
            // example id 42, code AB12, name Vite gives "42 - AB12 - Vite".
            String stringaPassare = arrayMaterialiBase.get(i).getAsString("idProdotto") + " - " + cod  + " - " +   arrayMaterialiBase.get(i).getAsString("Prodotto");

            // Expects the barcode column to hold a string; an empty one leaves the barcode suffix
            // off, otherwise " - 800123" is appended.
            if (arrayMaterialiBase.get(i).getAsString("CodiceAbarre").length()>0)
            {
                stringaPassare = stringaPassare + " - " +  arrayMaterialiBase.get(i).getAsString("CodiceAbarre");
            }

            //NB: LA STRINGA VIENE SPEZZATA IN FASE DI SELEZIONE MATERIALE, IL FORMATO VA MANTENUTO
            arrayMaterialiBaseString.add(stringaPassare);
        }



        // The adapter keeps the full strings, so the text matched while typing still contains the
        // id and the barcode, while getView hides the id.
        editTextMateriali.setAdapter(new FilterWithSpaceAdapter<String>(getContext(),android.R.layout.simple_list_item_1, arrayMaterialiBaseString) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the current item from ListView
                View view = convertView;
                if (view == null) {
                    // Inflate a layout with a TextView
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // list_row must contain a TextView with id android.R.id.text1, or the row
                    // stays blank.
                    view = inflater.inflate(R.layout.list_row, null);
                }

                String item = getItem(position);
                if (item != null) {
                    TextView itemView = (TextView) view.findViewById(android.R.id.text1);
                    if (itemView != null) {
                        String stringa = getItem(position);
                        // Stores the number before the first "-" as the tag, 42 in the example,
                        // and shows the rest, "AB12 (X9) - Vite - 800123".
                        view.setTag(Integer.parseInt(stringa.substring(0,stringa.indexOf("-")).trim()));
                        itemView.setText(getItem(position).substring(stringa.indexOf("-")+2));
                    }
                }

                // Finally, return the view
                return view;
            }
        });
        // AutoCompleteTextView applies a threshold of 1 to values of 0 or less, so suggestions
        // start after the first character.
        editTextMateriali.setThreshold(0);

        // Arrow drawn on the right end to mark the area that opens the full list.
        editTextMateriali.setCompoundDrawablesWithIntrinsicBounds(null,null,ContextCompat.getDrawable(getContext(),android.R.drawable.arrow_down_float), null);

        editTextMateriali.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a tap on the right sixth opens the dropdown; with integer division a
                    // width of 600 or 601 gives a limit of 500.
                    if (event.getX() > v.getWidth() / 6 * 5) {
                        editTextMateriali.showDropDown();
                    }
                }
                // Returning false keeps normal touch handling, so the tap still places the cursor.
                return false;
            }
        });
    }


    private void caricaMaterialiInAutomatico()
    {
        //FUNZIONE CHE CARICA L'ELENCO DEI MATERIALI IN AUTOMATICO IN BASE ALLA DISTINTA
        String valoreAggFiltro="";
        DatabaseHandler databaseHandle = new DatabaseHandler(getContext());
        ContentValues ordineProduzione;
        ArrayList<ContentValues> arrayMaterialiBase = new ArrayList<ContentValues>();
        int idDistinta=0;


        //Nel caso sia stato immesso un criterio di ricerca
        if (!filtroRicerca.equals("")) {
            // The search text is placed inside the LIKE pattern on both code and name.
            valoreAggFiltro= " and (Prodotti.CodiceProdotto like '%"+filtroRicerca+"%' or Prodotti.Prodotto like '%"+filtroRicerca+"%') ";
        }

        arrayMaterialiBase.clear();

        //LEGGO SE IN TESTATA DI ORDINE E' STATA COLLEGATA UNA DISTINTA EQUIVALENTE
        ordineProduzione = databaseHandle.getRecord("select COALESCE(idDistintaEquivalenteTestata,0) as distintaEqTestata from OrdiniProduzione where idOrdiniProduzione = " + idOrdineProduzione);
        if (ordineProduzione!=null)
        {
            idDistinta = ordineProduzione.getAsInteger("distintaEqTestata");
        }

        //Check se il prodotto è custom
        ContentValues prodottoDaProdurre = databaseHandle.getRecord("select COALESCE(prodottoCustomRigaOrdine,0) as isCustom from Prodotti where idProdotto = " + idProdottoDaProdurre);
        String valoreAggCustom="";
        if (prodottoDaProdurre!=null && prodottoDaProdurre.size() > 0)
        {
            int isCustom = prodottoDaProdurre.getAsInteger("isCustom");
            if (isCustom==1)
            {
                //Quando il prodotto è custom non condiziono la ricerca in base a se è un prodotto alternativo o meno
                valoreAggCustom="";
            }
            else
            {
                //Altrimenti condiziono la ricerca in base a se è alternativo o meno
                valoreAggCustom=" and (alternativa = 0 or (alternativa = 1 and (optionalPresenteDiDefault = 1 or alternativaDefault = 1)))";
            }
        }
        else
        {
            //Altrimenti condiziono la ricerca in base a se è alternativo o meno
            valoreAggCustom=" and (alternativa = 0 or (alternativa = 1 and (optionalPresenteDiDefault = 1 or alternativaDefault = 1)))";
        }

        if (idDistinta==0) {
            // Both queries start each row as not picked with quantity 0, leave out
            // alternativaEquivalente lines (aggiungiRiga adds those as children of their main
            // line), and sort by alternative group with blank groups first.
            arrayMaterialiBase.addAll(databaseHandle.eseguiQuery("SELECT 0 as checkPrelievo, 0 as qtaPrelievo, idAssDistintaBase, AssDistintaBase.idSottoProdotto,AssDistintaBase.qta as Quantita,  Prodotti.CodiceProdotto,Prodotti.Prodotto, UnitaMisura.CodiceUDM, Prodotti.idProdotto  FROM AssDistintaBase  INNER JOIN Prodotti ON Prodotti.idProdotto = AssDistintaBase.idSottoProdotto LEFT JOIN UnitaMisura ON Prodotti.idUDM = UnitaMisura.idUDM  WHERE (AssDistintaBase.idProdotto = " + idProdottoDaProdurre + ") and (alternativaEquivalente is null or alternativaEquivalente = 0) " + valoreAggFiltro + valoreAggCustom + " order by COALESCE(RaggAlternativa,'')", null));
        }
        else
        {
            arrayMaterialiBase.addAll(databaseHandle.eseguiQuery("SELECT 0 as checkPrelievo, 0 as qtaPrelievo, idDistintaEquivalente, DistintaEquivalente.idSottoProdotto,DistintaEquivalente.qta as Quantita,  Prodotti.CodiceProdotto,Prodotti.Prodotto, Prodotti.idProdotto, UnitaMisura.CodiceUDM  FROM DistintaEquivalente  INNER JOIN Prodotti ON Prodotti.idProdotto = DistintaEquivalente.idSottoProdotto LEFT JOIN UnitaMisura ON Prodotti.idUDM = UnitaMisura.idUDM  WHERE (DistintaEquivalente.idDistintaEquivalenteTestata = " + idDistinta + ") and (alternativaEquivalente is null or alternativaEquivalente = 0)" + valoreAggFiltro + valoreAggCustom + " order by COALESCE(RaggAlternativa,'')", null));
        }



       // Each bill line is staged into the shared fields and appended by aggiungiRiga(-1), which
       // also appends its equivalent alternatives right after it.
       for (int i = 0; i < arrayMaterialiBase.size(); i++)
        {
            idMateriale = arrayMaterialiBase.get(i).getAsInteger("idProdotto");
            nomeMateriale = arrayMaterialiBase.get(i).getAsString("CodiceProdotto") + " - " + arrayMaterialiBase.get(i).getAsString("Prodotto");
            qtaAutomatica = arrayMaterialiBase.get(i).getAsDouble("Quantita");

            if (qta_da_produrre!=0)
            {
                // Scales the per-unit quantity: a bill quantity of 2 for 5 pieces to produce gives
                // quantita 10.
                qtaAutomatica = qtaAutomatica * (qta_da_produrre);
            }


            // The constant 0 from the query is read as an integer and widened to double.
            qtaPrelievo = arrayMaterialiBase.get(i).getAsInteger("qtaPrelievo");
            checkPrelievo = arrayMaterialiBase.get(i).getAsInteger("checkPrelievo");
            codiceProdotto = arrayMaterialiBase.get(i).getAsString("CodiceProdotto");
            prodotto = arrayMaterialiBase.get(i).getAsString("Prodotto");

            aggiungiRiga(-1);
        }


        databaseHandle.close();
    }


    /**
     * Takes entries like "12|3,15|1.5", a product id and a requested quantity for each, and
     * appends one row per product read.
     */
    private void caricaMaterialiInAutomaticoDaResult(String stringaMateriali)
    {
        ArrayList<ContentValues> arrayMaterialiBase = new ArrayList<ContentValues>();
        DatabaseHandler databaseHandle = new DatabaseHandler(getContext());
        String[] stringaSplittata;
        int idProdotto = 0;
        double qta_da_produrre_on_request = 0;

        //La stringa dei prodotti è una serie di righe di questo tipo: "idProdotto|qta da produrre on request"
        if (stringaMateriali.length()>0)
        {
            //Splitto la lista di elementi passata
            stringaSplittata = stringaMateriali.split(",");

            //Se presenti elementi nella lista dei prodotti
            if (stringaSplittata.length>0) {
                for (int i = 0; i < stringaSplittata.length; i++)
                {
                    //Leggo l'idProdotto del materiale
                    String[] array = stringaSplittata[i].split("\\|");
                    // Each entry must have both parts separated by "|"; a missing part or a
                    // non-numeric value throws.
                    idProdotto = Integer.parseInt(array[0]);
                    qta_da_produrre_on_request = Double.parseDouble(array[1]);

                    //Leggo gli altri dati del materiale
                    arrayMaterialiBase.addAll(databaseHandle.eseguiQuery("select 1 as checkPrelievo,select 0 as qtaPrelievo,Prodotti.Prodotto,Prodotti.* from Prodotti where Prodotti.idProdotto= " + idProdotto));

                    if (arrayMaterialiBase.size() > 0) {
                        for (int j = 0; j < arrayMaterialiBase.size(); j++) {

                            idMateriale = arrayMaterialiBase.get(j).getAsInteger("idProdotto");
                            nomeMateriale = arrayMaterialiBase.get(j).getAsString("CodiceProdotto") + " - " + arrayMaterialiBase.get(j).getAsString("Prodotto");
                            // The requested quantity is used as it is, without scaling by
                            // qta_da_produrre.
                            qtaAutomatica = qta_da_produrre_on_request;
                            checkPrelievo = arrayMaterialiBase.get(j).getAsInteger("checkPrelievo");
                            qtaPrelievo = arrayMaterialiBase.get(j).getAsDouble("qtaPrelievo");
                            codiceProdotto = arrayMaterialiBase.get(j).getAsString("CodiceProdotto");
                            prodotto = arrayMaterialiBase.get(j).getAsString("Prodotto");

                            aggiungiRiga(-1);
                        }
                    }
                }
            }
        }



        databaseHandle.close();
    }

    /**
     * Returns the order id from the latest onCreateView, for classes that have no reference to the
     * fragment.
     */
    public static int shareIdOrdineProduzione() {
        return idOrdineProduzione;
    }


    private void gestisciLetturaCodiceABarre(String codiceBarreString)
    {
        boolean materialeTrovatoInLista=false; //Indica se il materiale è stato trovato nelle righe già presenti
        int idmateriale_in_automatico =0; //Identificativo del prodotto se trovato a sistema
        // Removes line breaks that a scanner may send along with the code.
        codiceBarreString = codiceBarreString.replace("\n","");


        //Individuo l'idProdotto a partire dal barcode
        DatabaseHandler db = new DatabaseHandler(getContext());
        // Single quotes are doubled for the SQL literal, so AB'1 is searched as 'AB''1'; only the
        // main barcode column is matched.
        ContentValues results = db.getRecord("select idProdotto from Prodotti where CodiceAbarre = '" + codiceBarreString.replace("'", "''") + "'");

        // The id stays 0 when no product is found or its id is null, which leads to the not-found
        // message.
        if (!(results == null || results.get("idProdotto") == null) && results.getAsInteger("idProdotto") != null) {
            idmateriale_in_automatico = results.getAsInteger("idProdotto");
        }

        if (idmateriale_in_automatico!=0) {

            //Se nella mia lista esiste un prodotto con quell'id, gli inserisco la spunta e non apro la schermata di immissione, altrimenti avvio comunque l'aggiunta di un nuovo prodotto
            if (arrayMateriali.size()>0) {
                // The loop goes through the whole list, so every row with that material id,
                // including repeats, is marked as picked.
                for (int i=0; i<arrayMateriali.size(); i++ ) {

                    if ((arrayMateriali.get(i)).getAsInteger("idMateriale") == idmateriale_in_automatico)
                    {
                        (arrayMateriali.get(i)).remove("checkPrelievo");
                        (arrayMateriali.get(i)).put("checkPrelievo", 1);

                        materialeTrovatoInLista =true;
                    }
                }

                // The list is refreshed even when no row matched.
                if (adapter == null)
                {
                    adapter = new BaseAdapterMagazzinoProd(this, getContext(), arrayMateriali);
                    listViewMateriali.setAdapter(adapter);
                }
                else
                {
                    adapter.notifyDataSetChanged();
                }


            }

            //Se non abbiamo trovato la riga nella mia lista, proponiamo l'aggiunta
            if (materialeTrovatoInLista ==false) {

                // A product that is not in the list is shown in the material field so the user can
                // pick it from the suggestions; idMateriale is not set here, so the add button
                // still needs that pick.
                editTextMateriali.setText(codiceBarreString);
                editTextMateriali.requestFocus();
            }

        }
        else {
            // Unknown barcode: the list is left unchanged and only a message is shown.
            Toast.makeText(getContext(), getString(R.string.prodotto_non_trovato), Toast.LENGTH_LONG).show();

        }



        //SE LA LETTURA DI BARCODE E' ATTIVA CONTINUO AD ATTENDERE LA LETTURA
        if (letturaBarreAttiva)
        {
            // Keeps the field empty and focused so the next scan is read without another tap.
            barcode.setText("");
            barcode.requestFocus();
        }

        db.close();
    }

    private void proseguiInserimentoManualeNuovaRiga()
    {

        // Clears the staged selection and inputs so the next add starts from nothing.
        idMateriale=0;
        editTextQta.setText("");
        nomeMateriale="";
        editTextMateriali.setText("");

        if (adapter == null)
        {
            // The adapter holds a reference to the shared list, so later changes in place only
            // need notifyDataSetChanged.
            adapter = new BaseAdapterMagazzinoProd(this, getContext(), arrayMateriali);
            listViewMateriali.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }



    //Aggiunge una riga in coda o aggiorna quella alla posizione indicata, con le relative alternative
    private void aggiungiRiga(int posizioneInsert)
    {
        if (arrayMateriali==null)
        {
            arrayMateriali = new ArrayList<ContentValues>();
        }

        // A non-negative position up to the list size means rebuild the existing row there; -1
        // means append a new row from the staged fields.
        if (posizioneInsert>=0 && !(arrayMateriali.size()<posizioneInsert)) {
            // In update mode the id is taken from the existing row and replaces the staged one.
            idMateriale = arrayMateriali.get(posizioneInsert).getAsInteger("idMateriale");
        }


        // With no material id nothing is added and the staged fields are left as they are.
        if (idMateriale!=0) {


                ContentValues riga = new ContentValues();

                //AGGIUNGO LA RIGA AL PUNTO SPECIFICATO, non in coda
                if (posizioneInsert>=0 && !(arrayMateriali.size()<posizioneInsert))
                {
                    // The existing ContentValues object is reused as it is; its old alternative
                    // children are removed before new ones are inserted after it.
                    riga = arrayMateriali.get(posizioneInsert);
                    rimuoviFigli(posizioneInsert);
                }
                else
                {
                    // A new automatic row takes the staged fields plus the header values;
                    // arrivoDaAttivita 1 marks that it came from the bill rather than from manual
                    // entry.
                    riga.put("idProdottoDaProdurre", idProdottoDaProdurre);
                    riga.put("idMateriale", idMateriale);
                    riga.put("quantita", qtaAutomatica);
                    riga.put("nomeMateriale", nomeMateriale);
                    riga.put("data", TestataPrelievoMagProdFragment.dataDocumento.getValue());
                    riga.put("note",  TestataPrelievoMagProdFragment.noteTrasferimento.getText().toString());
                    riga.put("idDepositoDa", TestataPrelievoMagProdFragment.idDepositoDa);
                    riga.put("idDepositaA", TestataPrelievoMagProdFragment.idDepositoA);
                    riga.put("idAttivitaProduzione", idAttivitaProduzione);
                    riga.put("qtaPrelievo", qtaPrelievo);
                    riga.put("checkPrelievo", checkPrelievo);
                    riga.put("arrivoDaAttivita",  1);
                    riga.put("CodiceProdotto", codiceProdotto);
                    riga.put("Prodotto", prodotto);
                }


                // Only append mode adds the row, since in update mode it is already in the list.
                if (posizioneInsert<0) {
                    listaMaterialiPresentiInLista = listaMaterialiPresentiInLista + idMateriale + ",";
                    //AGGIUNGO RIGA ALL'ARRAY
                    arrayMateriali.add(arrayMateriali.size(), riga);
                }


                DatabaseHandler databaseHandle = new DatabaseHandler(getContext());

                //LEGGO SE RIGA HA UN RAGGRUPPAMENTO PER ALTERNATIVA
                ContentValues raggruppamento = databaseHandle.getRecord("SELECT RaggAlternativa from AssDistintaBase where (RaggAlternativa is not null and RaggAlternativa <> '') and (alternativaEquivalente = 1 or alternativa = 1) and idSottoProdotto = "+riga.getAsInteger("idMateriale")+" and idProdotto = "+riga.getAsInteger("idProdottoDaProdurre"));

                if (raggruppamento != null && raggruppamento.size() >0)
                {
                    ArrayList<ContentValues> arrayMaterialiAlternativa = new ArrayList<ContentValues>();
                    String stringaNomeMateriale="";
                    // Loads the other members of the same group flagged alternativaEquivalente,
                    // leaving out the row's own material.
                    arrayMaterialiAlternativa = databaseHandle.eseguiQuery("select AssDistintaBase.qta, Prodotti.idProdotto, Prodotti.CodiceProdotto, Prodotti.Prodotto, UnitaMisura.CodiceUDM FROM AssDistintaBase INNER JOIN Prodotti ON AssDistintaBase.idSottoProdotto = Prodotti.idProdotto LEFT JOIN UnitaMisura ON Prodotti.idUDM = UnitaMisura.idUDM WHERE  RaggAlternativa = '" + raggruppamento.getAsString("RaggAlternativa") + "' and (alternativaEquivalente = 1) and AssDistintaBase.idSottoProdotto <> " + riga.getAsInteger("idMateriale") +" and AssDistintaBase.idProdotto = "+riga.getAsInteger("idProdottoDaProdurre"));

                    for (int x = 0; x < arrayMaterialiAlternativa.size(); x++) {

                        stringaNomeMateriale = arrayMaterialiAlternativa.get(x).getAsString("CodiceProdotto") + " - " + arrayMaterialiAlternativa.get(x).getAsString("Prodotto");

                        ContentValues rigaAlternativa = new ContentValues();
                        rigaAlternativa.put("idMateriale", arrayMaterialiAlternativa.get(x).getAsInteger("idProdotto"));
                        // Each alternative copies the parent's required and picked quantities and
                        // header data, starts not picked, and gets the "alternativa" key that
                        // rimuoviFigli uses to find it.
                        rigaAlternativa.put("quantita", riga.getAsDouble("quantita"));
                        rigaAlternativa.put("nomeMateriale", stringaNomeMateriale);
                        rigaAlternativa.put("data", riga.getAsString("data"));
                        rigaAlternativa.put("note", riga.getAsString("note"));
                        rigaAlternativa.put("idDepositoDa", riga.getAsInteger("idDepositoDa"));
                        rigaAlternativa.put("idDepositaA", riga.getAsInteger("idDepositaA"));
                        rigaAlternativa.put("idAttivitaProduzione", riga.getAsInteger("idAttivitaProduzione"));
                        rigaAlternativa.put("qtaPrelievo", riga.getAsDouble("qtaPrelievo"));
                        rigaAlternativa.put("checkPrelievo", 0);
                        rigaAlternativa.put("arrivoDaAttivita",  1);
                        rigaAlternativa.put("alternativa", true);

                        // Code and name are copied from the parent row, not from the alternative
                        // product; the alternative's own code and name are in nomeMateriale.
                        rigaAlternativa.put("CodiceProdotto", riga.getAsString("CodiceProdotto"));
                        rigaAlternativa.put("Prodotto", riga.getAsString("Prodotto"));


                        //AGGIUNGO LISTA MATERIALI PRESENTI PER ALTERNATIVI
                        listaMaterialiPresentiInLista = listaMaterialiPresentiInLista + arrayMaterialiAlternativa.get(x).getAsInteger("idProdotto") + ",";

                        if (posizioneInsert<0) {
                            //AGGIUNGO RIGA ALL'ARRAY
                            arrayMateriali.add(arrayMateriali.size(), rigaAlternativa);
                        }
                        else
                        {
                            // Moving the position before each insert keeps the alternatives in
                            // query order right after the parent: a parent at 3 with two
                            // alternatives puts them at 4 and 5.
                            posizioneInsert++;
                            arrayMateriali.add(posizioneInsert, rigaAlternativa);
                        }

                    }
                }
                databaseHandle.close();


                //RESETTO I PARAMETRI
                idMateriale = 0;
                editTextQta.setText("");
                nomeMateriale = "";
                editTextMateriali.setText("");
                qtaAutomatica = 0;


                //AGGIORNO LISTA A VIDEO
                if (adapter == null)
                {
                    adapter = new BaseAdapterMagazzinoProd(this, getContext(), arrayMateriali);
                    listViewMateriali.setAdapter(adapter);
                }
                else
                {
                    adapter.notifyDataSetChanged();
                }

        }


    }

    //FUNZIONE CHE RIMUOVE I FIGLI DI UNA RIGA ARTICOLO
    private void rimuoviFigli(int posizioneInsert)
    {
        // A position past the end has no children to remove.
        if (arrayMateriali.size() < posizioneInsert+1)
        {
            return;
        }

        boolean trovato = false;

        // Removes the run of "alternativa" rows right after the parent and stops at the first row
        // without the key; for [P, A1, A2, Q] at position 0 it removes A1 and A2 and keeps Q.
        int i = posizioneInsert+1;
        while(i < arrayMateriali.size() && trovato == false)
        {
            if (arrayMateriali.get(i).containsKey("alternativa"))
            {
                arrayMateriali.remove(i);
                // Stepping back makes the i++ below land on the same index again, because removal
                // shifted the next row into it.
                i--;
            }
            else
            {
                trovato = true;
            }

            i++;
        }
    }

    /**
     * Same steps as the barcode icon listener, but the icon is found through the fragment's root
     * view; onCreateView calls it when the preference asks for barcode mode at start.
     */
    public void attivaBarCodeDefault() {
        barcode.setText("");
        barcode.requestFocus();
        hideSoftKeyboard();

        //Colora l'icona
        Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.barcode);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, Color.RED);
        ((ImageView) v.findViewById(R.id.imgBarcode)).setImageDrawable(drawable);
        letturaBarreAttiva = true;
    }


    public void hideSoftKeyboard() {
        // Does nothing when no view has focus, since the window token is taken from the focused
        // view.
        if(getActivity().getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // A result for request code 1 gives the position of a row to rebuild with
                // aggiungiRiga in update mode; without the extra, position 0 is used.
                int posizioneInsert = data.getIntExtra("posizione", 0);
                aggiungiRiga(posizioneInsert);
            }
        } else if (requestCode == 3) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                String codiceLetto = data.getStringExtra("SCAN_RESULT");

                // An empty scan result is ignored; any other code goes through the same lookup as
                // a typed barcode.
                if (!codiceLetto.equals("")) {
                    gestisciLetturaCodiceABarre(codiceLetto);
                }
            }
        }

    }


}
