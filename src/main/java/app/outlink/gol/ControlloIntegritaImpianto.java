/*
 * Checks that two serial numbers, typed or scanned, match the plant serial number passed in the
 * intent. onCreate reads the intent extras, shows the plant name, and wires a barcode field fed by
 * a hardware reader that ends each reading with Enter. It also offers a camera scanner launched
 * for a result. Every reading goes to gestisciLetturaCodiceABarre, which fills the first empty
 * field and runs controlloIntegrita once both hold values. letturaBarreAttiva, shown by a red or
 * light-blue icon, decides whether reader input is accepted.
 */
package app.outlink.gol;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.outlink.gol.tables.DatabaseHandler;

public class ControlloIntegritaImpianto extends GOLActivity {

    /**
     * Used both as the scanner activity's result code and as the camera permission request code.
     */
    private static final int REQUEST_CODE_READ_BARCODE = 1;

    private TextView textMatricolaImpianto;
    private EditText editMatricolaParanco;
    private EditText editMatricolaGru;

    private ImageView bc = null;
    private EditText barcode = null;

    /**
     * Set by attivaBarCode and attivaBarcodeDefault, cleared by disattivaLetturaBarcode; Enter on
     * the barcode field is handled only while this is true.
     */
    private boolean letturaBarreAttiva = false;

    /**
     * Taken from the intent; controlloIntegrita overwrites it with its normalized form, so later
     * checks start from that form.
     */
    private String matricolaImpianto = null;

    /**
     * Toggles reading: when active it switches off; otherwise it clears and focuses the field,
     * tints the icon red, prompts for the first number and sets the flag.
     */
    private final View.OnClickListener attivaBarCode = v -> {
        if (letturaBarreAttiva) disattivaLetturaBarcode();
        else {
            barcode.setText("");
            barcode.requestFocus();
            Drawable icone = AppCompatResources.getDrawable(getBaseContext(), R.drawable.barcode);
            Drawable icona = DrawableCompat.wrap(icone);
            int colore = Color.RED;
            DrawableCompat.setTint(icona, colore);
            bc.setImageDrawable(icona);

            Toast warn = Toast.makeText(getBaseContext(), getString(R.string.scansiona_matricola_1_lettore), Toast.LENGTH_LONG);
            warn.show();

            letturaBarreAttiva = true;
        }
    };
    private ImageView imgQrScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controllo_integrita_impianto);
        setVisualizzazionePopup(20, 5);

        bc = findViewById(R.id.imgBarcode);
        imgQrScan = findViewById(R.id.imgQrScan);
        barcode = findViewById(R.id.codiceBarre);
        textMatricolaImpianto = findViewById(R.id.textMatricolaImpianto);
        editMatricolaParanco = findViewById(R.id.editMatricolaParanco);
        editMatricolaGru = findViewById(R.id.editMatricolaGru);

        editMatricolaParanco.setHint(getString(R.string.matricola) + " 1");
        editMatricolaGru.setHint(getString(R.string.matricola) + " 2");

        // Missing extras give id 0.
        int idImpianto = getIntent().getIntExtra("idSoggetto", 0);
        matricolaImpianto = getIntent().getStringExtra("matricolaImpianto");

        // When this extra is present, the name is read from the parent subject idSoggettoPadre,
        // and the first field is prefilled with it.
        String matricolaParanco = getIntent().getStringExtra("matricolaParanco");

        try (DatabaseHandler db = new DatabaseHandler(this)) {
            String queryNomeImpianto;
            ContentValues nomeImpianto;
            if (matricolaParanco == null) {
                queryNomeImpianto = "select nome, nomeCompleto from ScadenziarioSoggetti where idSoggetto = " + idImpianto;
                nomeImpianto = db.getRecord(queryNomeImpianto);

                // A non-empty nomeCompleto is preferred, otherwise a name is built from nome; with
                // no record the label is left as it is.
                if (nomeImpianto != null && nomeImpianto.containsKey("nomeCompleto") && !nomeImpianto.getAsString("nomeCompleto").equals(""))
                    ((TextView) findViewById(R.id.textImpianto)).setText(nomeImpianto.getAsString("nomeCompleto"));
                else if (nomeImpianto != null)
                    ((TextView) findViewById(R.id.textImpianto)).setText(Utility.generaNome(idImpianto, nomeImpianto.getAsString("nome"), db));
            } else {
                int idSottoSoggettoPadre = getIntent().getIntExtra("idSoggettoPadre", 0);
                queryNomeImpianto = "select nome, nomeCompleto from ScadenziarioSoggetti where idSoggetto = " + idSottoSoggettoPadre;
                nomeImpianto = db.getRecord(queryNomeImpianto);

                if (nomeImpianto != null && nomeImpianto.containsKey("nomeCompleto") && !nomeImpianto.getAsString("nomeCompleto").equals(""))
                    ((TextView) findViewById(R.id.textImpianto)).setText(nomeImpianto.getAsString("nomeCompleto"));
                else if (nomeImpianto != null)
                    ((TextView) findViewById(R.id.textImpianto)).setText(Utility.generaNome(idSottoSoggettoPadre, nomeImpianto.getAsString("nome"), db));
            }

            textMatricolaImpianto.setText(matricolaImpianto);
            editMatricolaParanco.setText(matricolaParanco);
        }

        // Events other than key-down are consumed, so each key reaches the field once; Enter while
        // active hands the accumulated text to the handler, and other keys return false so text is
        // entered normally.
        barcode.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return true;
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (letturaBarreAttiva) {
                    gestisciLetturaCodiceABarre(barcode.getText().toString(), false);
                }
            }
            return false;
        });

        // Leaving the field switches reading off, so the reader only feeds it while it has focus.
        barcode.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) disattivaLetturaBarcode();
        });

        bc.setOnClickListener(attivaBarCode);

        // Starts inactive with the light-blue icon before focusing the field.
        disattivaLetturaBarcode();

        barcode.requestFocus();

        findViewById(R.id.imgDeleteMatricolaParanco).setOnClickListener(v -> editMatricolaParanco.setText(""));
        findViewById(R.id.imgDeleteMatricolaGru).setOnClickListener(v -> editMatricolaGru.setText(""));

        // The "GOL" preference usaLettoreBarcodeDefault, false when absent, turns reading on at
        // start.
        SharedPreferences prefs = getSharedPreferences("GOL", MODE_PRIVATE);
        if (prefs.getBoolean("usaLettoreBarcodeDefault", false))
            attivaBarcodeDefault();
    }

    public void chiudi(@SuppressWarnings("unused") View view) {
        finish();
    }

    /**
     * Same steps as the activation branch of attivaBarCode, without the toggle check.
     */
    public void attivaBarcodeDefault() {
        barcode.setText("");
        barcode.requestFocus();

        Drawable icone = AppCompatResources.getDrawable(getBaseContext(), R.drawable.barcode);
        Drawable icona = DrawableCompat.wrap(icone);
        int colore = Color.RED;
        DrawableCompat.setTint(icona, colore);
        bc.setImageDrawable(icona);

        Toast warn = Toast.makeText(getBaseContext(), getString(R.string.scansiona_matricola_1_lettore), Toast.LENGTH_LONG);
        warn.show();

        letturaBarreAttiva = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful scanner results are handled, and a null or empty SCAN_RESULT is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_READ_BARCODE) {
                String barcodeLetto = data.getStringExtra("SCAN_RESULT");
                if (barcodeLetto != null && !barcodeLetto.equals("")) {
                    gestisciLetturaCodiceABarre(barcodeLetto, true);
                }
            }
        }
    }

    /**
     * Example: both fields empty and "AB12\n" read by camera gives "AB12" in the first field, a
     * prompt, and a relaunched scanner. A second reading "CD34" goes to the second field, both are
     * filled, so the check runs and reading is switched off. If both fields are already filled,
     * the reading is discarded but the check runs again.
     */
    private void gestisciLetturaCodiceABarre(String barcodeLetto, boolean letturaDaCamera) {
        // Only newline characters are removed; other whitespace stays until controlloIntegrita
        // trims.
        String matricola = barcodeLetto.replace("\n", "");

        if(editMatricolaParanco.getText().toString().equals("")) {
            editMatricolaParanco.setText(matricola);
            // If the second field is already filled, no prompt is shown and the code falls through
            // to the check.
            if(editMatricolaGru.getText().toString().equals("")) {
                Toast.makeText(getBaseContext(), getString(R.string.scansiona_matricola_2_lettore), Toast.LENGTH_LONG).show();
                // Con la fotocamera si riapre subito lo scanner per la seconda matricola
                if(letturaDaCamera) {
                    Intent intent = new Intent(this, QrCodeScanner.class);
                    startActivityForResult(intent, REQUEST_CODE_READ_BARCODE);
                    return;
                }
            }
        }
        else if(editMatricolaGru.getText().toString().equals(""))
            editMatricolaGru.setText(matricola);

        if(!editMatricolaParanco.getText().toString().equals("") && !editMatricolaGru.getText().toString().equals("")) {
            //Controllo integrita se presenti entrambe le matricole
            controlloIntegrita();

            disattivaLetturaBarcode();
        }

        // Still true only when a field is missing, so the field is cleared for the next reading.
        if(letturaBarreAttiva) {
            barcode.setText("");
            barcode.requestFocus();
        }
    }

    public void hideSoftKeyboard(){
        // With no focused view there is no window token, so nothing is done.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void check(@SuppressWarnings("unused") View view) {
        controlloIntegrita();
    }

    /**
     * Both numbers are trimmed and lowercased so the comparison ignores case and outer spaces.
     */
    private void controlloIntegrita(){
        String matParanco = editMatricolaParanco.getText().toString().trim().toLowerCase();
        String matGru = editMatricolaGru.getText().toString().trim().toLowerCase();

        if (matParanco.equals(""))
            Toast.makeText(getBaseContext(), getString(R.string.matricola_paranco_mancante), Toast.LENGTH_SHORT).show();
        else if (matGru.equals(""))
            Toast.makeText(getBaseContext(), getString(R.string.matricola_gru_mancante), Toast.LENGTH_SHORT).show();
        else {
            // Spaces around each '/' and then each '-' are removed. Example: "AB12 - CD34" becomes
            // "AB12-CD34" and then "ab12-cd34", which matches fields "cd34" and "ab12" in either
            // order.
            String[] split = matricolaImpianto.split("/");
            matricolaImpianto = "";
            for (String s : split) {
                if (!matricolaImpianto.equals(""))
                    matricolaImpianto += "/";
                matricolaImpianto += s.trim();
            }
            split = matricolaImpianto.split("-");
            matricolaImpianto = "";
            for (String s : split) {
                if (!matricolaImpianto.equals(""))
                    matricolaImpianto += "-";

                matricolaImpianto += s.trim();
            }
            matricolaImpianto = matricolaImpianto.trim().toLowerCase();

            // Either order is accepted, joined by '-' or by '/'.
            if (matricolaImpianto.equals(matParanco + "-" + matGru) || matricolaImpianto.equals(matGru + "-" + matParanco))
                Toast.makeText(getBaseContext(), getString(R.string.controllo_andato_a_buon_fine), Toast.LENGTH_LONG).show();
            else if (matricolaImpianto.equals(matParanco + "/" + matGru) || matricolaImpianto.equals(matGru + "/" + matParanco))
                Toast.makeText(getBaseContext(), getString(R.string.controllo_andato_a_buon_fine), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getBaseContext(), getString(R.string.messaggio_controllo_integrita_non_superato), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Light-blue tint marks the inactive state.
     */
    private void disattivaLetturaBarcode() {
        Drawable icone = AppCompatResources.getDrawable(this, R.drawable.barcode);
        Drawable icona = DrawableCompat.wrap(icone);
        int colore = Color.parseColor("#82C1DE");
        DrawableCompat.setTint(icona, colore);
        bc.setImageDrawable(icona);

        letturaBarreAttiva = false;
    }

    public void scanBarcode(View v) {
        // When the permission is denied, only the request is made and the scanner is not launched
        // in this call.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_READ_BARCODE);
        } else{
            // Clears and focuses the field, hides the keyboard and prompts for the first number
            // before opening QrCodeScanner for a result.
            barcode.setText("");
            barcode.requestFocus();

            hideSoftKeyboard();

            Toast warn = Toast.makeText(getBaseContext(), getString(R.string.scansiona_matricola_1_lettore), Toast.LENGTH_LONG);
            warn.show();

            Intent intent = new Intent(this, QrCodeScanner.class);
            startActivityForResult(intent, REQUEST_CODE_READ_BARCODE);
        }
    }
}
