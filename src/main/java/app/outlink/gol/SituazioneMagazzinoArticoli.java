/*
 * Shows the stock of one product in every deposit of the current firm, read from the local
 * database. At startup the material expense type is looked up, then a background loader fills the
 * autocomplete field with the firm's active products. The user can pick an entry, type a barcode
 * and press Enter, or scan a code with the camera; each path ends in loadDatiMagazzino, which
 * refills the list shown by the list view adapter. The flag letturaBarreAttiva tracks scan mode
 * and is changed by the barcode icon, by the barcode field losing focus and by a stored
 * preference.
 */
package app.outlink.gol;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.outlink.gol.adapters.BaseAdapterSituazioneMagazzinoArticoli;
import app.outlink.gol.tables.DatabaseHandler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SituazioneMagazzinoArticoli extends GOLActivity {

    private AutoCompleteTextView editTextMateriali = null;
    /**
     * Created on the first load around datiMagazzino; later loads only notify it, because the list
     * object stays the same.
     */
    private BaseAdapterSituazioneMagazzinoArticoli adapter = null;
    private ListView listViewDatiMagazzino = null;
    private ImageView imgBarcode = null;
    private ImageView imgQrScan = null;
    /**
     * Field that receives scanner input; Enter in it triggers the product lookup.
     */
    private EditText barcode = null;

    /**
     * Stays 0 when no matching expense type is found, so the product query then filters on
     * idTipologiaSpesa = 0.
     */
    private int idTipologia = 0;

    /**
     * Shared with the adapter, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<ContentValues> datiMagazzino = null;

    /**
     * True while the screen waits for a barcode read. It decides whether the barcode field is
     * cleared and refocused after each lookup.
     */
    private boolean letturaBarreAttiva = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_situazione_magazzino_articolo);
        setVisualizzazionePopup(10, 10);

        // Pans the window when the keyboard opens instead of resizing the layout.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        editTextMateriali = (AutoCompleteTextView) findViewById(R.id.editTextMateriali);
        listViewDatiMagazzino = (ListView) findViewById(R.id.listViewDatiMagazzino);
        imgBarcode = (ImageView) findViewById(R.id.imgBarcode);
        imgQrScan = (ImageView) findViewById(R.id.imgQrScan);
        barcode = (EditText) findViewById(R.id.codiceBarre);

        editTextMateriali.setOnItemClickListener(
                (AdapterView<?> parent, View view, int position, long id) -> {
                    // The tag is the Integer product id that the adapter's getView sets on each
                    // row view.
                    int idProdotto = Integer.parseInt(view.getTag().toString());
                    // Drops the text up to the first "-" plus the following space. For example,
                    // "42 - ABC - Vite" becomes "ABC - Vite".
                    editTextMateriali.setText(parent.getItemAtPosition(position)
                            .toString()
                            .substring(parent.getItemAtPosition(position).toString().indexOf("-") + 2));
                    loadDatiMagazzino(idProdotto);
                });

        // Must run before the loader starts, because the loader's query reads idTipologia.
        selezionaTipologia();

        new ArticoliLoader().executeAsync(this);

        editTextMateriali.setThreshold(0);
        editTextMateriali.setCompoundDrawablesWithIntrinsicBounds(null, null,
                ContextCompat.getDrawable(this, android.R.drawable.arrow_down_float), null);
        editTextMateriali.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Integer division means a 600 px wide field gives (600/6)*5 = 500, so taps
                    // past x = 500 open the list. Returning false lets the touch still reach the
                    // field.
                    if (event.getX() > (v.getWidth() / 6) * 5) { // the arrow sits in the last sixth of the width
                        editTextMateriali.showDropDown();
                    }
                }
                return false;
            }
        });

        imgBarcode.setOnClickListener(view -> {

            // Turns scan mode off by moving focus to the product field. When the barcode field
            // held focus, its focus listener restores the idle icon colour.
            if (letturaBarreAttiva) {
                editTextMateriali.setText("");
                editTextMateriali.requestFocus();
                letturaBarreAttiva = false;
            } else {
                // Turns scan mode on: clears and focuses the barcode field and tints the icon red
                // as a visual cue.
                barcode.setText("");
                barcode.requestFocus();

                Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.barcode));
                DrawableCompat.setTint(d, Color.RED);
                imgBarcode.setImageDrawable(d);

                Toast.makeText(this, getString(R.string.leggi_barcode), Toast.LENGTH_LONG).show();
                letturaBarreAttiva = true;
            }
        });

        barcode.setOnKeyListener((v, keyCode, event) -> {

            // Key-up and other non-down events are consumed, so each Enter triggers the lookup
            // once, on key down.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return true;

            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    gestisciLetturaCodiceABarre(barcode.getText().toString());
                    break;
                default:
                    break;
            }
            // Returning false on key down lets ordinary characters still be typed into the field.
            return false;
        });

        barcode.setOnFocusChangeListener((v, hasFocus) -> {
            // Losing focus ends scan mode and puts the icon back in its idle colour.
            if (!hasFocus) {
                Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.barcode));
                DrawableCompat.setTint (d, Color.parseColor("#82C1DE"));
                imgBarcode.setImageDrawable(d);

                letturaBarreAttiva = false;
            }
        });

        imgQrScan.setOnClickListener(view -> {

            // Without camera permission, a tap only requests it (request code 1) instead of
            // scanning.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            } else {
                barcode.setText("");
                barcode.requestFocus();

                // Hides the keyboard before the scanner opens. Request code 3 is the one
                // onActivityResult checks.
                hideSoftKeyboard();

                startActivityForResult(new Intent(this, QrCodeScanner.class),
                        3);
            }
        });

        // When the preference is true, the screen opens already in scan mode.
        SharedPreferences settingsGOL = getSharedPreferences("GOL", MODE_PRIVATE);
        if (settingsGOL.getBoolean("usaLettoreBarcodeDefault", false)) {
            attivaBarcodeDefault();
        } else {
            // Idle state: the icon gets the light blue tint and scan mode stays off.
            Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.barcode));
            DrawableCompat.setTint(d, Color.parseColor("#82C1DE"));
            imgBarcode.setImageDrawable(d);

            letturaBarreAttiva = false;
        }
    }

    private void selezionaTipologia() {
        DatabaseHandler databaseHandler = new DatabaseHandler(this);
        // Matches expense types containing "Materiale" in three spellings of case. getRecord
        // yields a single row, and its idTipologiaSpesa is used.
        ContentValues tableRowTipologie = databaseHandler.getRecord("select * from TipologiaSpese where TipologiaSpesa like  '%Materiale%' or TipologiaSpesa like  '%materiale%' or TipologiaSpesa like  '%MATERIALE%'");
        if (tableRowTipologie != null) {
            if (tableRowTipologie.get("idTipologiaSpesa") != null) {
                idTipologia = tableRowTipologie.getAsInteger("idTipologiaSpesa");
            }
        }
        // Runs synchronously on the main thread.
        databaseHandler.close();
    }

    /**
     * Static, so it holds no implicit reference to the activity; the activity is passed to
     * executeAsync instead.
     */
    private static class ArticoliLoader {

        /**
         * A new single-thread executor per loader. executeAsync shuts it down right after
         * submitting, so it runs exactly one task.
         */
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        /**
         * Posts results back to the UI thread, where the dialog and the autocomplete view may be
         * touched.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void executeAsync(SituazioneMagazzinoArticoli activity) {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMax(100);
            progressDialog.setMessage(activity.getResources().getString(R.string.caricamento_in_corso));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            // The dialog is not cancelable, so the user waits until the handler post below cancels
            // it.
            progressDialog.show();

            exec.execute(() -> {
                try (DatabaseHandler dh = new DatabaseHandler(activity)) {

                    // Left-joining alternative codes can return several rows for one product, one
                    // per alternative code. Rows come sorted by lowercase name, then by
                    // alternative code.
                    ArrayList<ContentValues> articoli =
                            dh.eseguiQuery("select Prodotti.idProdotto, "
                                    + "Prodotti.CodiceProdotto, "
                                    + "Prodotti.Prodotto, "
                                    + "CodiciProdottoAlternativi.CodiceAlternativo"
                                    + " from Prodotti" +
                                    " left join CodiciProdottoAlternativi" +
                                    " on Prodotti.idProdotto = CodiciProdottoAlternativi.idProdotto" +
                                    " where coalesce(Prodotti.sospeso, 0) = 0 and coalesce(Prodotti.escludiDaRicerca, 0) = 0 and " +
                                    "Prodotti.idTipologiaSpesa= " + activity.idTipologia + " and Prodotti.idDitta=" + Sessione.getIdDitta() +
                                    " order by lower(Prodotti.Prodotto), " +
                                    "CodiciProdottoAlternativi.CodiceAlternativo", null);

                    int totaleArticoli = articoli.size();
                    ArrayList<String> listaArticoli = new ArrayList<>();

                    for (int i = 0; i < totaleArticoli; i++) {
                        // Builds "id - codes" and appends " - name" only when the name is
                        // non-empty. getView later splits this text again on the first "-".
                        String prodotto = articoli.get(i).getAsInteger("idProdotto") + " - ";
                        prodotto += Utility.getCodiceProdottoConAlternativi(articoli.get(i));

                        if ((articoli.get(i).get("Prodotto") != null) && !articoli.get(i).getAsString("Prodotto").equals("")) {
                            prodotto += " - " + articoli.get(i).getAsString("Prodotto");
                        }

                        listaArticoli.add(prodotto);
                    }

                    // Built on the worker thread, but attached to the view only inside the
                    // main-thread post.
                    FilterWithSpaceAdapter<String> adapter = new FilterWithSpaceAdapter<String>(activity, android.R.layout.simple_list_item_1, listaArticoli) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = convertView;

                            // Reuses the recycled row view when one is available.
                            if (v == null) {
                                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                v = vi.inflate(R.layout.list_row, null);
                            }

                            String p = getItem(position);
                            if (p != null) {
                                TextView tt1 = v.findViewById(android.R.id.text1);
                                // The id is the text before the first "-". Any "(F)" marker in it
                                // is removed before parsing; for example, "42 " parses to 42.
                                String idProdotto = p.substring(0, p.indexOf("-"));
                                if (idProdotto.contains("(F)"))
                                    idProdotto = idProdotto.replace("(F)", "").trim();

                                // The item click listener reads this tag to get the product id.
                                // The row text shows everything after "id - ".
                                v.setTag(Integer.parseInt(idProdotto.trim()));
                                tt1.setText(p.substring(p.indexOf("-") + 2));
                            }

                            return v;
                        }
                    };

                    // Cancelling the dialog and setting the adapter happen together on the main
                    // thread, after the list is ready.
                    handler.post(() -> {
                        progressDialog.cancel();
                        activity.editTextMateriali.setAdapter(adapter);
                    });

                }
            });
            // shutdown lets the submitted task finish and accepts no new work.
            exec.shutdown();
        }
    }

    private void loadDatiMagazzino(int idProdotto) {

        // Clearing instead of reallocating keeps the adapter bound to the same list.
        if (datiMagazzino == null) {
            datiMagazzino = new ArrayList<>();
        } else {
            datiMagazzino.clear();
        }

        // These stay empty strings when the product row is not found.
        String idProd = "";
        String codiceProd = "";
        String descrizioneProd = "";
        String codiceUdm = "";

        // The first lookup supplies code, description and UDM as literals for the zero rows. The
        // bind array follows the three "?" in order: product id, firm for stock rows, firm for the
        // other deposits. Rows come sorted by stock descending, then deposits without an order,
        // non-mobile, non-production, then cuv and name. For cuv, "Cantiere n°125 Roma" takes "125
        // " and casts it to 125; "Cantiere n°125" takes "125" too.
        try (DatabaseHandler databaseHandler = new DatabaseHandler(this)) {
            ContentValues table = databaseHandler.getRecord(" SELECT idProdotto, " +
                    "CodiceProdotto, " +
                    "Prodotto, " +
                    "CodiceUDM FROM " +
                    "Prodotti LEFT JOIN " +
                    "UnitaMisura on " +
                    "Prodotti.idUDM = UnitaMisura.idUDM" +
                    " WHERE idProdotto = " + idProdotto);

            // A null result leaves the empty defaults in place for the literals of the second
            // select.
            if (table != null) {
                idProd = table.getAsString("idProdotto");
                codiceProd = table.getAsString("CodiceProdotto");
                descrizioneProd = table.getAsString("Prodotto");
                codiceUdm = table.getAsString("CodiceUDM");
            }

            // stock rows of the product plus zero rows for the deposits that don't hold it;
            // cuv is the number following 'n°' in the description of deposits tied to an order
            datiMagazzino.addAll(databaseHandler.eseguiQuery("" +
                    "select * from (" +
                    "select Prodotti.idProdotto, " +
                    "Prodotti.CodiceProdotto, " +
                    "Prodotti.Prodotto, " +
                    " Depositi.descrizione as deposito, " +
                    "Depositi.idDeposito, " +
                    "MagazzinoArticoli.giacenzaAttuale, " +
                    "MagazzinoArticoli.disponibilita, " +
                    "UnitaMisura.CodiceUDM, " +
                    1 + " as esistente, " +
                    "Depositi.idOrdinePreventivo, " +
                    "Depositi.mobile, " +
                    "Depositi.produzione, " +

                    "CASE WHEN Depositi.idOrdinePreventivo IS NULL THEN 0 ELSE " +
                    "CAST (SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2, " +
                    "INSTR(SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER) " +
                    "END AS cuv " +

                    "from Prodotti" +
                    " left join MagazzinoArticoli on " +
                    "Prodotti.idProdotto = " +
                    "MagazzinoArticoli.idProdotto left join " +
                    "Depositi on " +
                    "MagazzinoArticoli.idDeposito = " +
                    "Depositi.idDeposito" +
                    " inner join UnitaMisura on " +
                    "Prodotti.idUDM = " +
                    "UnitaMisura.idUDM" +
                    " where Prodotti.idProdotto = ? " +
                    " and MagazzinoArticoli.idDitta = ?" +
                    " and coalesce(Depositi.obsoleto, 0) = 0 " +
                    " UNION " +
                    " SELECT '" + idProd +
                    "' as idProdotto" +
                    ", '" + (codiceProd == null ? "" : codiceProd).replace("'", "''") +
                    "' as CodiceProdotto" +
                    ", '" + (descrizioneProd == null ? "" : descrizioneProd).replace("'", "''") +
                    "' as Prodotto" +
                    ", Depositi.descrizione as deposito" +
                    ", Depositi.idDeposito" +
                    ", " + 0 + " as giacenzaAttuale" +
                    ", " + 0 + " as disponibilità" +
                    ",'" + codiceUdm +
                    "' as CodiceUDM" +
                    ", " + 0 + " as esistente" +
                    ", Depositi.idOrdinePreventivo" +
                    ", Depositi.mobile" +
                    ", Depositi.produzione" +
                    ", " +

                    " CASE WHEN Depositi.idOrdinePreventivo IS NULL THEN 0 ELSE " +
                    "CAST (SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2, " +
                    "INSTR(SUBSTR(Depositi.descrizione, INSTR(LOWER(Depositi.descrizione), 'n°') + 2) || ' ', ' ')) AS INTEGER) " +
                    "END AS cuv " +

                    " FROM Depositi " +
                    " WHERE idDeposito NOT IN (SELECT idDeposito" +
                    " from MagazzinoArticoli" +
                    " where idProdotto = " + idProd +
                    ") AND idDitta = ?" +
                    ") " +
                    " order by giacenzaAttuale DESC, " +
                    "case when idOrdinePreventivo is null then 0 else 1 end, " +
                    "coalesce(mobile, 0), " +
                    "coalesce(produzione, 0), " +
                    "cuv, " +
                    "deposito",
                    new String[]{Integer.toString(idProdotto), Integer.toString(Sessione.getIdDitta()), Integer.toString(Sessione.getIdDitta())}));


            // The first load creates and attaches the adapter; later loads refresh it after the
            // list has been refilled in place.
            if (adapter == null) {
                adapter = new BaseAdapterSituazioneMagazzinoArticoli(this, datiMagazzino);
                listViewDatiMagazzino.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        // This empty check runs after the try block has closed the database.
        if (datiMagazzino.size() == 0) {
            Toast.makeText(this, getString(R.string.articolo_non_presente_a_magazzino),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the screen. The View parameter lets it serve as a click handler.
     */
    public void chiudi(View view) {
        finish();
    }

    private void gestisciLetturaCodiceABarre(String codiceBarre) {
        // Strips newline characters that may arrive with scanned text. Quotes are doubled below so
        // the code fits inside the SQL string literal.
        codiceBarre = codiceBarre.replace("\n", "");

        try (DatabaseHandler db = new DatabaseHandler(this)) {
            ContentValues rowProdotto = db.getRecord("select idProdotto, "
                    + "CodiceProdotto, Prodotto, "
                    + "CodiceAbarre from Prodotti where " +
                    "CodiceAbarre = '" + codiceBarre.replace("'", "''") + "'");

            // An id of 0 marks "not found", covering a missing row and a null id alike.
            int idProdotto = 0;
            if (rowProdotto != null && rowProdotto.get("idProdotto") != null && rowProdotto.getAsInteger("idProdotto") != null) {
                idProdotto = rowProdotto.getAsInteger("idProdotto");
            }

            if (idProdotto != 0) {
                loadDatiMagazzino(idProdotto);
                String s = rowProdotto.getAsString("CodiceProdotto") + " - " +
                        rowProdotto.getAsString("Prodotto") + " - " +
                        rowProdotto.getAsString("CodiceAbarre");
                // Shows "code - name - barcode" in the product field once the stock list has been
                // loaded.
                editTextMateriali.setText(s);
            } else {
                Toast.makeText(this, getString(R.string.prodotto_non_trovato), Toast.LENGTH_LONG).show();
            }

            // In scan mode the barcode field is emptied and refocused, ready for the next read.
            if (letturaBarreAttiva) {
                barcode.setText("");
                barcode.requestFocus();
            }
        }
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 matches the startActivityForResult call made for the QR scanner. Other
        // codes and non-OK results are ignored.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                String codiceQr = data.getStringExtra("SCAN_RESULT");
                // An empty scan result is skipped, so no lookup runs for it.
                if (!codiceQr.equals("")) {
                    gestisciLetturaCodiceABarre(codiceQr);
                }
            }
        }
    }

    /**
     * Same effect as switching scan mode on with the barcode icon; used when the preference asks
     * for scan mode at startup.
     */
    private void attivaBarcodeDefault() {
        barcode.setText("");
        barcode.requestFocus();

        Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.barcode));
        DrawableCompat.setTint(d, Color.RED);
        imgBarcode.setImageDrawable(d);

        Toast.makeText(this, getString(R.string.leggi_barcode), Toast.LENGTH_LONG).show();
        letturaBarreAttiva = true;
    }
}
