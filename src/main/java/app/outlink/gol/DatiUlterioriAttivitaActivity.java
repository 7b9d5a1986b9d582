/*
 * Shows and saves the extra data fields of one activity or production activity test report in a
 * popup. caricaCampi reads the field rows, adds one GOLDatoUlteriore per row to linearCampi with
 * group header labels, and decides which signature panels to show: client "C" and operator "O".
 * filtraCampi and toggleRaggruppamento later change only the visibility of those views. salva
 * validates the views, writes every value to DatiUlterioriAttivita, copies linked values to
 * subject data and flags the parent record for sync. Images picked, cropped or signed in other
 * screens come back through onActivityResult to the field held in campoUploadAttivo.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.AssCampiAggiuntivi;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.ScadenziarioSoggetti;
import app.outlink.gol.views.GOLDatoUlteriore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DatiUlterioriAttivitaActivity extends GOLActivity {

    /**
     * Client and operator signature panels inside linearFirma. When only one kind of signature
     * exists, the other panel is hidden and this one's layout weight is set to 1.0 so it fills the
     * row.
     */
    LinearLayout firmaCliente, firmaOperatore;
    /**
     * Folder that holds the signature image files. The names stored in nomeFirmaCliente and
     * nomeFirmaOperatore of AssModelliDatiUlterioriAttivita are resolved against this folder.
     */
    public static final String PERCORSO_FIRME_REPORT = Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FirmeReport";
    /**
     * Keys read from the launching Intent, 0 when absent. A non-zero idAttivitaProduzione switches
     * every field and signature query to the production columns, and idTestReport narrows all of
     * them to one report.
     */
    private int idAttivita = 0, idAttivitaProduzione = 0, idTestReport = 0;
    ImageView imageViewFirma;
    ImageView imageViewFirmaOperatore;
    private LinearLayout linearCampi = null;
    LinearLayout linearFirma;
    /**
     * Field that the next image result in onActivityResult is delivered to. Each handler clears it
     * after use, so a result that arrives while it is null is dropped.
     */
    private GOLDatoUlteriore campoUploadAttivo = null;
    /**
     * Set by caricaCampi when any row has campoFirma = 1. It decides whether linearFirma is shown
     * and whether signature images are loaded.
     */
    boolean campoFirmaPresente = false;
    /**
     * Holds "C" when a client signature row exists and "O" for an operator one, each letter at
     * most once, e.g. "OC" when the operator row comes first. It is passed to the signature popup
     * and used to hide the unused panel.
     */
    String firmaCLienteOp = "";
    /**
     * Model id taken from the first field row only. The refrigerant CO2 wiring in caricaCampi is
     * turned on only for the listed values.
     */
    int idModelloDatiUlteriori = 0;
    EditText editTextFiltroCampi = null;
    TextView textViewFirmaCliente = null, textViewFirmaOperatore = null;
    /**
     * Suffix shared by the FGAS related tags. It grows by one at each group header, so all fields
     * under one header get the same number and can find each other. For example, under the third
     * header the tags are sigla_3, GWP_3, quantita_3 and co2_3.
     */
    private int counterTag = 0;
    /**
     * True until the first save passes the mandatory check. The range check runs only while it is
     * true, so a second save with the same out-of-range values goes through and closes the screen.
     */
    private boolean firstSave = true;
    /**
     * Company setting that is copied into every field row as lunghezzaMassimaCampoTestoReport
     * before its GOLDatoUlteriore is built. It stays 0 when the column is null.
     */
    private int lunghezzaMassimaCampoTestoReport = 0;
    /**
     * Company setting. When true, grouped fields start hidden, headers get an arrow and open or
     * close their group on click, and the signature panel stays hidden until its group is opened.
     */
    private boolean raggruppamentiTestReportEspandibili = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so a touch outside the popup does not finish the screen
        // without the exit confirmation.
        setFinishOnTouchOutside(false);
        super.onCreate(savedInstanceState);

        setVisualizzazionePopup(100,10);
        setContentView(R.layout.activity_dati_ulteriori_attivita);
        // Pan mode keeps the focused field in view when the keyboard opens, instead of resizing
        // the popup.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Missing extras read as 0; see the id fields for how 0 changes the queries.
        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        idAttivitaProduzione = getIntent().getIntExtra("idAttivitaProduzione", 0);
        idTestReport = getIntent().getIntExtra("idTestReport", 0);
        imageViewFirma = (ImageView) findViewById(R.id.imageView);
        imageViewFirmaOperatore = (ImageView) findViewById(R.id.imageViewOperatore);
        linearCampi = (LinearLayout) findViewById(R.id.linearCampi);
        linearFirma = (LinearLayout) findViewById(R.id.linearFirma);
        firmaCliente = (LinearLayout) findViewById(R.id.firmaCliente);
        firmaOperatore = (LinearLayout) findViewById(R.id.firmaOperatore);
        editTextFiltroCampi = (EditText) findViewById(R.id.editTextFiltroCampi);
        textViewFirmaCliente = (TextView) findViewById(R.id.textViewFirmaCliente);
        textViewFirmaOperatore = (TextView) findViewById(R.id.textViewFirmaOperatore);

        // try-with-resources closes the handler. Both settings keep their defaults, 0 and false,
        // when the company row has null in those columns.
        try (DatabaseHandler db = new DatabaseHandler(this)) {
            ContentValues contentValues = db.getRecord("Select LunghezzaMassimaCampoTestoReport, raggruppamentiTestReportEspandibili from Ditte where idDitta=" + Sessione.getIdDitta());
            if (contentValues.get("LunghezzaMassimaCampoTestoReport") != null) {
                lunghezzaMassimaCampoTestoReport = contentValues.getAsInteger("LunghezzaMassimaCampoTestoReport");
            }
            if (contentValues.get("raggruppamentiTestReportEspandibili") != null) {
                raggruppamentiTestReportEspandibili = contentValues.getAsBoolean("raggruppamentiTestReportEspandibili");
            }
        }
        // Needs the two settings read above. It fills campoFirmaPresente and firmaCLienteOp, which
        // the signature block below reads, so it must come first.
        caricaCampi();

        // Filtering only changes the visibility of the views already built. It does not run the
        // field query again.
        editTextFiltroCampi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                filtraCampi();
            }
        });
        // caricaCampi has already set up the panels; this block forces linearFirma visible and
        // loads the images again. With expandable groups, onResume runs next in the lifecycle and
        // hides the panel again.
        if(campoFirmaPresente){

            linearFirma.setVisibility(View.VISIBLE);
            DatabaseHandler db = new DatabaseHandler(this);

            ContentValues contentValues;

            // The association row is looked up by production id when one is set, otherwise by
            // activity id, always within idTestReport.
            if(idAttivitaProduzione!=0)
                contentValues = db.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where idAttivitaProduzione=" + idAttivitaProduzione + " and idTestReport = " + idTestReport);
            else
                contentValues = db.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where idAttivita=" + idAttivita + " and idTestReport = " + idTestReport);

            db.close();

            // A missing file clears the image. An empty or absent name leaves the image as it is.
            if(firmaCLienteOp.contains("C")) {
                String cliente = "";
                if (contentValues != null && contentValues.getAsString("nomeFirmaCliente") != null)
                    cliente = contentValues.getAsString("nomeFirmaCliente");
                if (cliente != null && !cliente.equals("")) {
                    File file = new File(PERCORSO_FIRME_REPORT + File.separator + cliente);

                    if (file.exists())
                        imageViewFirma.setImageBitmap(BitmapFactory.decodeFile(PERCORSO_FIRME_REPORT + File.separator + cliente));
                    else
                        imageViewFirma.setImageBitmap(null);
                }
            } else {
                // With no client signature, its panel is removed and the operator panel takes the
                // whole row through weight 1.0.
                firmaCliente.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firmaOperatore.getLayoutParams();
                layoutParams.weight = 1.0f;
                firmaOperatore.setLayoutParams(layoutParams);
            }

            if(firmaCLienteOp.contains("O")) {
                String operatore = "";
                if (contentValues != null && contentValues.getAsString("nomeFirmaOperatore") != null)
                    operatore = contentValues.getAsString("nomeFirmaOperatore");
                if (operatore != null && !operatore.equals("")) {
                    File file = new File(PERCORSO_FIRME_REPORT + File.separator + operatore);
                    if (file.exists()) {
                        imageViewFirmaOperatore.setImageBitmap(BitmapFactory.decodeFile(PERCORSO_FIRME_REPORT + File.separator + operatore));
                    } else {
                        imageViewFirmaOperatore.setImageBitmap(null);
                    }
                }
            } else {
                // With no operator signature, the client panel takes the whole row in the same
                // way.
                firmaOperatore.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firmaCliente.getLayoutParams();
                layoutParams.weight = 1.0f;
                firmaCliente.setLayoutParams(layoutParams);
            }
        }
        else
            linearFirma.setVisibility(View.GONE);
    }

    /**
     * Attaches text watchers that keep the CO2 field of a group in step with its refrigerant code,
     * GWP and quantity. Fields are matched only by words in their label, so one view can get more
     * than one watcher. It must run after impostaTagCampiFGAS, because every watcher reads its
     * group number from the tag set there and finds the other fields by tags with the same suffix.
     */
    private void caricaEventiCampiFGAS(ArrayList<ContentValues> datiUlteriori, int position, LinearLayout linearCampi, GOLDatoUlteriore golDatoUlteriore) {
        // A label containing "fgas" is read as the refrigerant selector. Only its Spinner child,
        // if there is one, gets a watcher.
        if(datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("fgas")) {
            TextView campoSpinner = (TextView) golDatoUlteriore.findViewById(R.id.Spinner);
            if (campoSpinner != null)
                campoSpinner.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // An empty selection does nothing, so the GWP and CO2 already shown stay.
                        String valore = s.toString();
                        if (!valore.equals("")) {
                            DatabaseHandler db = new DatabaseHandler(DatiUlterioriAttivitaActivity.this);
                            // Single quotes are doubled so a code that contains one stays inside
                            // the SQL string literal.
                            ContentValues contentValues = db.getRecord("select GWP from ListaFGAS where Sigla = '" + valore.replace("'", "''") + "'");

                            // A tag such as "sigla_3" splits into "sigla" and "3", giving group
                            // number 3.
                            int id = Integer.parseInt(campoSpinner.getTag().toString().split("_")[1]);
                            if (contentValues != null) {
                                EditText editTextGWPRiferimento = (EditText) linearCampi.findViewWithTag("GWP_" + id);
                                if (editTextGWPRiferimento != null) {
                                    // setText also fires the watcher of the GWP field, when one
                                    // was attached, so the CO2 computation runs there as well.
                                    editTextGWPRiferimento.setText(contentValues.getAsString("GWP"));

                                    EditText editTextNumeroRiferimento = (EditText) linearCampi.findViewWithTag("quantita_" + id);
                                    if (editTextNumeroRiferimento != null) {
                                        // CO2 is computed only when a quantity has been entered.
                                        if (!editTextNumeroRiferimento.getText().toString().equals("")) {
                                            double numero = Double.parseDouble(editTextNumeroRiferimento.getText().toString());
                                            double gwp = Double.parseDouble(editTextGWPRiferimento.getText().toString());
                                            EditText editTextCo2 = (EditText) linearCampi.findViewWithTag("co2_" + id);
                                            // Quantity times GWP divided by 1000, e.g. 2 and 1500
                                            // give 3.0. The result is written with Java's default
                                            // double formatting.
                                            double co2 = (numero * gwp) / 1000;

                                            if (editTextCo2 != null) {
                                                editTextCo2.setText(co2 + "");
                                            }
                                        }
                                    }
                                }
                            }
                            db.close();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });
        }

        // A label containing "gwp" marks the GWP number field. A change recomputes CO2 from it and
        // from the quantity of the same group.
        if(datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("gwp")) {
            EditText editTextNumeroRiferimento = (EditText) golDatoUlteriore.findViewById(R.id.Numero);
            if (editTextNumeroRiferimento != null) {
                editTextNumeroRiferimento.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The group number comes from this field's own tag, "GWP_N".
                        int id = Integer.parseInt(editTextNumeroRiferimento.getTag().toString().split("_")[1]);
                        if (!s.toString().equals("")) {
                            // Text that is not a number returns early and leaves CO2 untouched,
                            // e.g. a lone "-" while typing.
                            Double gwp = leggiNumero(s.toString());
                            if (gwp == null)
                                return;
                            EditText editTextQuantita = (EditText) linearCampi.findViewWithTag("quantita_" + id);
                            if (editTextQuantita != null) {
                                if (!editTextQuantita.getText().toString().equals("")) {
                                    Double quantita = leggiNumero(editTextQuantita.getText().toString());
                                    if (quantita == null)
                                        return;
                                    EditText editTextCo2 = (EditText) linearCampi.findViewWithTag("co2_" + id);
                                    // For example, quantity 4 and GWP 675 give 2.7.
                                    double co2 = (quantita * gwp) / 1000;

                                    if (editTextCo2 != null) {
                                        editTextCo2.setText(co2 + "");
                                    }
                                }
                            }
                        } else { //Se il campo è vuoto, vuoto la co2
                            EditText editTextCo2 = (EditText) linearCampi.findViewWithTag("co2_" + id);
                            if (editTextCo2 != null) {
                                editTextCo2.setText("");
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                });
            }
        }

        //Se è un campo quantita del fluido frigorifero
        if(datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("quantit\u00e0") && datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("fgas") && !datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("co2")) {
            // The quantity field has a label with "quantità" and "fgas" but not "co2". The co2
            // exclusion keeps a CO2 field with a similar label from being wired as the quantity.
            EditText editTextNumeroRiferimento = (EditText) golDatoUlteriore.findViewById(R.id.Numero);
            if (editTextNumeroRiferimento != null) {
                editTextNumeroRiferimento.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Mirror of the GWP watcher with the roles swapped: the own text is the
                        // quantity, and the GWP is read from GWP_N.
                        int id = Integer.parseInt(editTextNumeroRiferimento.getTag().toString().split("_")[1]);
                        if (!s.toString().equals("")) {
                            Double quantita = leggiNumero(s.toString());
                            if (quantita == null)
                                return;
                            EditText editTextGWP = (EditText) linearCampi.findViewWithTag("GWP_" + id);
                            if (editTextGWP != null) {
                                if (!editTextGWP.getText().toString().equals("")) {
                                    Double gwp = leggiNumero(editTextGWP.getText().toString());
                                    if (gwp == null)
                                        return;
                                    EditText editTextCo2 = (EditText) linearCampi.findViewWithTag("co2_" + id);
                                    // For example, quantity 1.5 and GWP 2000 give 3.0.
                                    double co2 = (quantita * gwp) / 1000;

                                    if (editTextCo2 != null) {
                                        editTextCo2.setText(co2 + "");
                                    }
                                }
                            }
                        } else { //Se il campo è vuoto, vuoto la co2
                            EditText editTextCo2 = (EditText) linearCampi.findViewWithTag("co2_" + id);
                            if (editTextCo2 != null) {
                                editTextCo2.setText("");
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                });
            }
        }
    }

    /**
     * Returns null instead of throwing so the watchers can skip half-typed input. Only dot
     * decimals parse: "1.5" gives 1.5, but "1,5" gives null.
     */
    private static Double leggiNumero(String testo) {
        try {
            return Double.parseDouble(testo);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Tags the views of FGAS related fields with the current counterTag as suffix, so
     * findViewWithTag can find them. The checks run in order and setTag replaces the previous tag,
     * so when several rules match the same Numero view the last one wins. For example, a label
     * with "quantità fgas" and "gwp" ends up with quantita_N.
     */
    private void impostaTagCampiFGAS(GOLDatoUlteriore golDatoUlteriore, ArrayList<ContentValues> datiUlteriori, int position) {
        if(datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("fgas")) {
            TextView campoSpinner = (TextView) golDatoUlteriore.findViewById(R.id.Spinner);
            if(campoSpinner!=null)
                campoSpinner.setTag("sigla_" + counterTag);
        }

        if(datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("gwp")) {
            EditText editTextNumeroRiferimento = (EditText) golDatoUlteriore.findViewById(R.id.Numero);
            if(editTextNumeroRiferimento!=null)
                editTextNumeroRiferimento.setTag("GWP_" + counterTag);
        }

        // A label with "co2" or "equivalente" marks the field that receives the computed CO2.
        if(datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("co2") || datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("equivalente")) {
            EditText editTextNumeroRiferimento = (EditText) golDatoUlteriore.findViewById(R.id.Numero);
            if(editTextNumeroRiferimento!=null)
                editTextNumeroRiferimento.setTag("co2_" + counterTag);
        }

        if(datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("quantit\u00e0") && datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("fgas") && !datiUlteriori.get(position).getAsString("etichetta").toLowerCase().contains("co2")) {
            EditText editTextNumeroRiferimento = (EditText) golDatoUlteriore.findViewById(R.id.Numero);
            if(editTextNumeroRiferimento!=null)
                editTextNumeroRiferimento.setTag("quantita_" + counterTag);
        }
    }
    @Override
    protected void onResume() {
        // Reloads both signature images each time the screen comes back to the foreground, e.g.
        // after the signature popup, so they follow the names stored in the database. Unlike the
        // onCreate block, it ignores firmaCLienteOp, and an empty name clears the image.
        super.onResume();

        if(campoFirmaPresente){
            // Keeps the signature panel closed when groups are expandable. It reopens only through
            // toggleRaggruppamento on the signatures header.
            if (raggruppamentiTestReportEspandibili)
                linearFirma.setVisibility(View.GONE);
            DatabaseHandler db = new DatabaseHandler(this);

            ContentValues contentValues;

            if(idAttivitaProduzione!=0)
                contentValues = db.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where idAttivitaProduzione=" + idAttivitaProduzione + " and idTestReport = " + idTestReport);
            else
                contentValues = db.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where idAttivita=" + idAttivita + " and idTestReport = " + idTestReport);

            db.close();


            String cliente="";

            if (contentValues != null && contentValues.getAsString("nomeFirmaCliente") != null)
                cliente = contentValues.getAsString("nomeFirmaCliente");

            if (cliente != null && !cliente.equals("")){
                File file = new File(PERCORSO_FIRME_REPORT + File.separator + cliente);

                if (file.exists())
                    imageViewFirma.setImageBitmap(BitmapFactory.decodeFile(PERCORSO_FIRME_REPORT + File.separator + cliente));
                else
                    imageViewFirma.setImageBitmap(null);
            }else{
                imageViewFirma.setImageBitmap(null);
            }

            String operatore="";
            if (contentValues != null && contentValues.getAsString("nomeFirmaOperatore") != null)
                operatore = contentValues.getAsString("nomeFirmaOperatore");
            if (operatore != null && !operatore.equals("")){
                File file = new File(PERCORSO_FIRME_REPORT + File.separator + operatore);
                if (file.exists())
                    imageViewFirmaOperatore.setImageBitmap(BitmapFactory.decodeFile(PERCORSO_FIRME_REPORT + File.separator + operatore));
                else
                    imageViewFirmaOperatore.setImageBitmap(null);
            }else{
                imageViewFirmaOperatore.setImageBitmap(null);
            }
        }

    }
    /**
     * Asks for confirmation and finishes only on the positive button. Nothing is saved, so edits
     * not yet saved are dropped.
     */
    public void chiudi(View view){
        Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.uscire), getString(R.string.si), getString(R.string.no),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if(id== DialogInterface.BUTTON_POSITIVE){
                    finish();
                }
            }
        });
    }
    @Override
    public void onBackPressed(){
        // Replaces the default back behavior, so back asks the same question as chiudi instead of
        // closing at once.
        Utility.mostraConfermaDialog(this, getString(R.string.attenzione), getString(R.string.uscire), getString(R.string.si), getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(id== DialogInterface.BUTTON_POSITIVE){
                            finish();
                        }
                    }
                });
    }
    /**
     * Saves in two passes. The first walks every GOLDatoUlteriore in linearCampi, collecting them
     * and building error text; the second writes each value. Mandatory errors stop everything
     * before any write. Range errors are collected only on the first attempt and shown after the
     * write, which keeps the screen open.
     */
    public void salva(View view){
        ArrayList<GOLDatoUlteriore> listaValori = new ArrayList<>();
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues nomiFirme = null, valori;
        String errore="";
        String erroreRange = "";

        for(int i =0;i<this.linearCampi.getChildCount();i++){
            if(linearCampi.getChildAt(i) instanceof GOLDatoUlteriore){
                // Only field views are considered; headers and any other children are skipped.
                GOLDatoUlteriore golDatoUlteriore  = ((GOLDatoUlteriore)linearCampi.getChildAt(i));

                listaValori.add(golDatoUlteriore);

                // Signature fields have no value of their own. A mandatory one counts as filled
                // when the association row has a stored file name of the matching kind, and not
                // applicable fields are skipped.
                if(golDatoUlteriore.isCampoFirma() && golDatoUlteriore.isObbligatorio() && !golDatoUlteriore.isNonApplicabile()){
                    // Loaded once per save, and only when a mandatory signature is met. A missing
                    // row becomes empty values, so both names read as null and raise the error.
                    if (nomiFirme == null) {
                        if (idAttivitaProduzione != 0) {
                            nomiFirme = db.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where idAttivitaProduzione=" + idAttivitaProduzione + " and idTestReport = " + idTestReport);
                        } else {
                            nomiFirme = db.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where idAttivita=" + idAttivita + " and idTestReport = " + idTestReport);
                        }
                        if (nomiFirme == null) {
                            nomiFirme = new ContentValues();
                        }
                    }
                    // The kind comes from the field name: a name containing "cliente" checks the
                    // client name, otherwise a name containing "operatore" checks the operator
                    // name. A name with neither word is never reported.
                    if(golDatoUlteriore.getNome().contains("cliente") && (nomiFirme.get("nomeFirmaCliente")==null || nomiFirme.getAsString("nomeFirmaCliente").equals(""))){
                        errore += (getString(R.string.elemento_obbligatorio) + ": " + golDatoUlteriore.getNome()+"\n");
                    } else if(golDatoUlteriore.getNome().contains("operatore") && (nomiFirme.get("nomeFirmaOperatore")==null || nomiFirme.getAsString("nomeFirmaOperatore").equals(""))){
                        errore += (getString(R.string.elemento_obbligatorio) + ": " + golDatoUlteriore.getNome()+"\n");
                    }

                } else if(golDatoUlteriore.isObbligatorio() ){
                    // For the other mandatory fields, an empty value is an error unless the field
                    // is marked not applicable.
                    if(golDatoUlteriore.getValue().equals("") && !golDatoUlteriore.isNonApplicabile())
                        errore += (getString(R.string.elemento_obbligatorio) + ": " + golDatoUlteriore.getNome()+"\n");
                }

                // The range check runs for numeric ("N") fields that have a value, and only when
                // both bounds are zero or more; a negative bound turns it off.
                if (golDatoUlteriore.getTipo().equals("N")
                    && golDatoUlteriore.rangeFrom() >= 0d
                    && golDatoUlteriore.rangeTo() >= 0d
                    && golDatoUlteriore.getValue().length() > 0
                ) {
                    // Runs only on the first save attempt; see firstSave.
                    if (firstSave) {
                        double valoreInserito;
                        try {
                            // A comma decimal is accepted, e.g. "12,5" is read as 12.5. Text that
                            // still does not parse skips only the range test; the field is already
                            // in listaValori and is still saved.
                            valoreInserito = Double.parseDouble(golDatoUlteriore.getValue().replace(",", "."));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // Bounds are inclusive. For "12,5" with range 0 to 10 the line reads
                        // "Nome: 12,5 (0.0-10.0)", since doubles print with a decimal part. Lines
                        // are joined with newlines.
                        if (valoreInserito < golDatoUlteriore.rangeFrom() || valoreInserito > golDatoUlteriore.rangeTo()) {
                            if (erroreRange.length() == 0)
                                erroreRange = golDatoUlteriore.getNome() + ": " + golDatoUlteriore.getValue() + " (" + golDatoUlteriore.rangeFrom() + "-" + golDatoUlteriore.rangeTo() + ")";
                            else
                                erroreRange += "\n" + golDatoUlteriore.getNome() + ": " + golDatoUlteriore.getValue() + " (" + golDatoUlteriore.rangeFrom() + "-" + golDatoUlteriore.rangeTo() + ")";
                        }
                    }
                }
            }
        }
        // Mandatory errors block the save: the dialog lists one line per field and nothing is
        // written.
        if (!errore.equals("")) {
            Utility.mostraDialog(getString(R.string.attenzione), errore, this, getString(R.string.ok));
            return;
        }
        // From here on, the range check is skipped for later saves in this screen.
        firstSave = false;

        boolean hasChanged = false;


        // Every collected field is written, changed or not, with the current operator and
        // timestamp.
        for(int y=0;y<listaValori.size();y++) {

            GOLDatoUlteriore valoreSelezionato = listaValori.get(y);
            valori = new ContentValues();
            String valore = valoreSelezionato.getValue();
            // Square brackets are stripped from the stored value, e.g. "[A]" becomes "A". The
            // linked copies below use the raw value, brackets included.
            if (valoreSelezionato.getValue().contains("["))
                valore = valore.replace("[", ""); //rimuovo le parentesi quadre dal valore
            if (valoreSelezionato.getValue().contains("]"))
                valore = valore.replace("]", ""); //rimuovo le parentesi quadre dal valore

            valori.put("valore", valore);
            // The not applicable flag is stored as 1 or 0.
            valori.put("nonApplicabile", valoreSelezionato.isNonApplicabile() ? 1 : 0);
            // A file field ("F") is marked for sync only when its file was replaced. Every other
            // type is marked on each save.
            if (!valoreSelezionato.getTipo().equals("F") || valoreSelezionato.isFileCambiato()) {
                valori.put("daSincronizzare", 1);
            }
            valori.put("idOperatore", Sessione.getidContatto());
            valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));

            ContentValues where = new ContentValues();

            where.put("idDatoUlterioreAttivita", valoreSelezionato.getIdDatoUlterioreAttivita());
            // Updates the single row keyed by this field's idDatoUlterioreAttivita.
            db.update(new DatiUlterioriAttivita(), valori, where);



            // Linked fields also copy their value onto the activity's subject. The subject id
            // comes from Attivita by idAttivita, even on a production report, and a null or
            // literal "null" id skips the copy.
            if (valoreSelezionato.updateCampiCollegati()) {
                // Recupera l'id del soggetto
                ContentValues cv = db.getRecord("select idSoggetto from Attivita where idAttivita = "
                        + idAttivita);

                if (cv != null && cv.getAsString("idSoggetto") != null
                        && !cv.getAsString("idSoggetto").equals("null")) {
                    GOLDatoUlteriore.CampoCollegato campoCollegato = valoreSelezionato
                            .getCampoCollegato();
                    if (campoCollegato != null) {
                        // With the newer handling, the value goes to AssCampiAggiuntivi. The row
                        // for this subject and extra field is updated if it exists; otherwise one
                        // is inserted with the next id from getProssimoId and the linked table
                        // name.
                        if (Sessione
                                .getNuovaGestioneCampiAggiuntivi() == 1) {
                            ContentValues assCampiAggSoggetti = db
                                    .getRecord("select * from AssCampiAggiuntivi where id='"
                                            + cv.getAsString("idSoggetto")
                                            + "' and idCampoAggiuntivo = '"
                                            + campoCollegato
                                            .getIdCampoAggiuntivo() + "'");
                            // The literal text "null" is treated like a missing row id.
                            if (assCampiAggSoggetti != null
                                    && assCampiAggSoggetti
                                    .getAsString("idAssCampiAggiuntivi") != null
                                    && !assCampiAggSoggetti
                                    .getAsString("idAssCampiAggiuntivi")
                                    .equals("null")) {
                                // valori and where are reused for the linked write, so they are
                                // cleared first to drop the DatiUlterioriAttivita columns.
                                valori.clear();
                                valori.put("valore", valoreSelezionato.getValue());
                                valori.put("idOperatore",
                                        Sessione.getidContatto());
                                valori.put("DataModifica",
                                        Utility.dataOraToNumber(Calendar
                                                .getInstance()));
                                valori.put("daSincronizzare", 1);
                                where.clear();
                                where.put("idAssCampiAggiuntivi", assCampiAggSoggetti
                                        .getAsString("idAssCampiAggiuntivi"));
                                db.update(new AssCampiAggiuntivi(), valori, where);
                            } else {
                                valori.clear();
                                valori.put("idAssCampiAggiuntivi", db
                                        .getProssimoId(new AssCampiAggiuntivi()));
                                valori.put("valore", valoreSelezionato.getValue());
                                valori.put("idOperatore",
                                        Sessione.getidContatto());
                                valori.put("id", cv.getAsString("idSoggetto"));
                                valori.put("DataInserimento", Utility
                                        .dataOraToNumber(Calendar.getInstance()));
                                valori.put("DataModifica", Utility
                                        .dataOraToNumber(Calendar.getInstance()));
                                valori.put("nomeTabella",
                                        campoCollegato.getTabella());
                                valori.put("daSincronizzare", 1);
                                valori.put("idCampoAggiuntivo",
                                        campoCollegato
                                                .getIdCampoAggiuntivo());
                                db.insert(new AssCampiAggiuntivi(), valori);
                            }
                        } else {
                            // The older handling writes straight into the ScadenziarioSoggetti
                            // column named by the link, but only when that name is one of the
                            // table's columns; otherwise nothing is copied.
                            ScadenziarioSoggetti ss = new ScadenziarioSoggetti();
                            if (ss.getNomiCampi().contains(
                                    campoCollegato.getCampo())) {
                                valori.clear();
                                valori.put(campoCollegato.getCampo(),
                                        valoreSelezionato.getValue());
                                valori.put("idOperatore",
                                        Sessione.getidContatto());
                                valori.put("DataModifica", Utility
                                        .dataOraToNumber(Calendar
                                                .getInstance()));
                                valori.put("daSincronizzare", 1);
                                where.clear();
                                where.put("idSoggetto", cv.getAsInteger("idSoggetto"));
                                db.update(ss, valori, where);
                            }
                        }
                    }

                }
            }

            // Set for each written field, so it is true whenever at least one field exists.
            hasChanged = true;
        }

        // Flags the parent for sync: the production row, or the activity with
        // esistonoTestReportMod also set.
        if(hasChanged){
            if(idAttivitaProduzione!=0){

                db.eseguiQuery("update AttivitaProduzione set daSincronizzare = 1 where idAttivitaProduzione = " + idAttivitaProduzione);
            }
            else{
                db.eseguiQuery("update Attivita set esistonoTestReportMod = 1, daSincronizzare = 1 where idAttivita = " + idAttivita);
            }
        }
        db.close();

        // Range problems are shown only after the data is already saved. The screen stays open,
        // and since firstSave is now false, the next save finishes.
        if (erroreRange.length() > 0) {
            String messaggioErrore = "I seguenti campi contengono valori fuori dal range consentito:\n" + erroreRange;
            Utility.mostraDialog(getResources().getString(R.string.attenzione), messaggioErrore, this, "OK");
        } else {
            // uscita dalla schermata
            if (getIntent().getBooleanExtra("insertFromRapportini", false)) {
                // When the screen was opened from a work report, the report mail popup is started
                // before finishing, with the report id, or 0 when absent.
                int idRapportino = getIntent().getIntExtra("idRapportino", 0);

                Intent mailRapportini = new Intent(this, MailRapportinoActivityPopUp.class);
                mailRapportini.putExtra("idRapportino",idRapportino);
                startActivity(mailRapportini);

            }
            // Finishes both after a plain save and after starting the mail popup.
            finish();
        }

    }
    /**
     * Receives images for the active field. Request 1 is a photo result, 2 is the CropImage screen
     * started here, and 3 is the signature popup from firmaPopUp. Each path hands a Bitmap to
     * campoUploadAttivo and then clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        File file;
        Uri mImageUri = null;
        //se torno dalla fotocamera in una finestra di attivita fotocamera/galleria
        if (requestCode == 1 && resultCode == RESULT_OK){

            Intent i = new Intent(this, CropImage.class);
            // immagineDaIntent is true when the result carries its own image (an imageData list or
            // a data Uri), and that image is decoded here directly. With no intent, the image is
            // read from temp_foto.png and sent to CropImage first.
            boolean immagineDaIntent = false;
            // Default source when the result has no Intent: the photo file in the GOL storage
            // folder.
            file = new File(Utility.getStorageDirectory() + File.separator + "GOL","temp_foto.png");

            //SE HO UN INTENT
            if(intent!=null && intent.getExtras()!=null && intent.getExtras().get("imageData")!=null){
                try{
                    // Only the first Uri of the imageData list is used.
                    ArrayList<Uri> listaUri = (ArrayList<Uri>) intent.getExtras().get("imageData");
                    if (listaUri.size() > 0) {
                        mImageUri = listaUri.get(0);
                        file = new File(mImageUri.getPath());
                    }
                }catch (Exception e ){
                    System.out.println (e.toString());
                }
                // Set even when the list was empty or the cast failed, so the direct decode path
                // runs.
                immagineDaIntent = true;
            }
            else{
                //se intent è diverso da null mi prendo il data
                if(intent!=null){
                    if(intent.getData()!=null){
                        mImageUri = intent.getData();
                        file = new File(mImageUri.getPath());
                    }
                    // Any non-null Intent takes the direct decode path, with or without a data
                    // Uri.
                    immagineDaIntent = true;
                }
                else{
                    //senza intent prendiamo l'immagine dal file scritto
                    mImageUri = Uri.fromFile(file);
                }
            }
            // An image without an Intent goes through CropImage first. Its result returns as
            // request 2, with the cropped file path in "image-path".
            if(immagineDaIntent==false){
                i.putExtra("image-path", file.getPath());
                i.setData(mImageUri);
                i.putExtra("scale", true);
                i.putExtra("aspectX", 0);
                i.putExtra("aspectY", 0);
                try {
                    // Request code 2 ties the crop result to the handler below. A failure to start
                    // is only printed.
                    startActivityForResult(i, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                try {
                    InputStream inputStream = getContentResolver().openInputStream(mImageUri);

                    //ho bisogno di fare queste istruzioni per non allocare il bitmap e recuperare in questo modo le dimensioni dell'immagine senza fare gli errori da out of memory
                    BitmapFactory.Options dbo = new BitmapFactory.Options();
                    // Decodes the bounds only, so the size is known without loading the pixels.
                    dbo.inJustDecodeBounds = true;
                    Bitmap nuovaBitmap = BitmapFactory.decodeStream(inputStream, null, dbo);
                    // The first decode consumes the stream, so it is opened again for the real
                    // decode.
                    inputStream.close();

                    inputStream = null;

                    //recupero le lunghezze dell'immagine
                    int altezza = dbo.outHeight;
                    int larghezza = dbo.outWidth;
                    dbo.inJustDecodeBounds = false;

                    // Integer division of the longer side by 1000. For example, 4000x3000 gives 4,
                    // so the decode keeps one pixel in four per side, about 1000x750. 1800x1200
                    // gives 1, which is full size. Below 1000 the factor is 0 and the image is
                    // decoded as it is.
                    int fattore = 0;

                    if (larghezza > altezza)
                        fattore = larghezza / 1000;
                    else
                        fattore = altezza / 1000;

                    if (fattore > 0) {
                        dbo.inSampleSize = fattore;
                        inputStream = getContentResolver().openInputStream(mImageUri);

                        nuovaBitmap = BitmapFactory.decodeStream(inputStream, null, dbo);

                        inputStream.close();
                        inputStream = null;


                    } else {
                        //se l'immagine non supera la dimensione massima procedo normalmente
                        inputStream = getContentResolver().openInputStream(mImageUri);
                        nuovaBitmap = BitmapFactory.decodeStream(inputStream, null, dbo);

                        inputStream.close();
                        inputStream = null;
                    }

                    // Matrix.postRotate takes degrees, so the value from getImageOrientation is
                    // applied as a rotation.
                    int orientation = Utility.getImageOrientation(this, mImageUri);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);

                    // Creates a new bitmap at the decoded size, rotated, with filtering on.
                    Bitmap bitmapRuotata = Bitmap.createBitmap(nuovaBitmap, 0, 0, nuovaBitmap.getWidth(), nuovaBitmap.getHeight(), matrix, true);


                    //se c'è un'immagine attiva sul campo attivo
                    if (this.campoUploadAttivo != null) {
                        // Marks the field as changed, so salva flags its file for sync.
                        this.campoUploadAttivo.setAllegato(bitmapRuotata, null);
                        this.campoUploadAttivo.setFileCambiato(true);
                        // Clearing the target stops a later result from overwriting this field.
                        this.setCampoUploadAttivo(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        //se torno dal ritaglia
        if (requestCode == 2 && resultCode == RESULT_OK ) {
            // CropImage returns the path of the cropped file. Without it, nothing happens.
            String startPath = intent.getStringExtra("image-path");

            if(startPath==null)
                return;

            Bitmap immagineRitagliata = BitmapFactory.decodeFile(startPath);

            //se c'è un'immagine attiva sul campo attivo
            if(this.campoUploadAttivo != null) {
                this.campoUploadAttivo.setAllegato(immagineRitagliata,null);
                this.campoUploadAttivo.setFileCambiato(true);
                this.setCampoUploadAttivo(null);
            }

        }
        if (requestCode == 3 && resultCode == RESULT_OK ) {
            // The popup reports whether each signature was marked not applicable. The flags go to
            // the signature fields whose names contain "cliente" or "operatore", which salva then
            // reads.
            boolean firmaClienteNA = intent.getBooleanExtra("firmaClienteNA", false);
            boolean firmaOperatoreNA = intent.getBooleanExtra("firmaOperatoreNA", false);
            for(int i =0;i<this.linearCampi.getChildCount();i++){
                if(linearCampi.getChildAt(i) instanceof GOLDatoUlteriore){
                    GOLDatoUlteriore golDatoUlteriore = ((GOLDatoUlteriore) linearCampi.getChildAt(i));
                    if(golDatoUlteriore.isCampoFirma()) {
                        if(golDatoUlteriore.getNome().contains("cliente")){
                            golDatoUlteriore.setNonApplicabile(firmaClienteNA);
                        } else if(golDatoUlteriore.getNome().contains("operatore")){
                            golDatoUlteriore.setNonApplicabile(firmaOperatoreNA);
                        }
                    }
                }
            }

            // An image path from the popup is handled like a crop result.
            String startPath = intent.getStringExtra("image-path");

            if(startPath==null)
                return;

            Bitmap immagineRitagliata = BitmapFactory.decodeFile(startPath);

            if(this.campoUploadAttivo != null) {
                this.campoUploadAttivo.setAllegato(immagineRitagliata,null);
                this.campoUploadAttivo.setFileCambiato(true);
                this.setCampoUploadAttivo(null);
            }

        }
    }
    public GOLDatoUlteriore getCampoUploadAttivo() {
        return campoUploadAttivo;
    }

    public void setCampoUploadAttivo(GOLDatoUlteriore campoUploadAttivo) {
        this.campoUploadAttivo = campoUploadAttivo;
    }
    /**
     * Opens the signature popup with the data it needs: the report keys, which signature kinds
     * exist, and for each kind its not applicable and mandatory flags.
     */
    public void firmaPopUp(View v){

        Intent i = new Intent(this, salvaFirmaReportActivity.class);

        i.putExtra("idAttivita", this.idAttivita);
        i.putExtra("idAttivitaProduzione", this.idAttivitaProduzione);
        i.putExtra("idTestReport", this.idTestReport);
        i.putExtra("firmaClienteOp", this.firmaCLienteOp);

        for(int ind =0;ind<this.linearCampi.getChildCount();ind++){
            if(linearCampi.getChildAt(ind) instanceof GOLDatoUlteriore){
                GOLDatoUlteriore golDatoUlteriore = ((GOLDatoUlteriore) linearCampi.getChildAt(ind));
                if(golDatoUlteriore.isCampoFirma()){
                    // The kinds are told apart by field name, the same way as in salva and
                    // onActivityResult.
                    if(golDatoUlteriore.getNome().contains("cliente")){
                        i.putExtra("firmaClienteNA", golDatoUlteriore.isNonApplicabile());
                        i.putExtra("firmaClienteObbligatoria", golDatoUlteriore.isObbligatorio());
                    } else if(golDatoUlteriore.getNome().contains("operatore")) {
                        i.putExtra("firmaOperatoreNA", golDatoUlteriore.isNonApplicabile());
                        i.putExtra("firmaOperatoreObbligatoria", golDatoUlteriore.isObbligatorio());
                    }
                }
            }
        }

        // The result arrives as request code 3 in onActivityResult.
        startActivityForResult(i, 3);

    }
    /**
     * Builds the whole form. It reads the activity header, then the field rows of this report: all
     * types except "P", narrowed by the filter text. For each row it adds an optional group header
     * and a GOLDatoUlteriore to linearCampi. It also prefills some fields from the site address,
     * the reference contact and the subject's extra fields, wires the FGAS fields, and sets up the
     * signature panels.
     */
    private void caricaCampi(){

        DatabaseHandler db = new DatabaseHandler(this);

        ArrayList<ContentValues> datiUlteriori=null ;
        ArrayList<ContentValues> cvAttivita = db.eseguiQuery("Select Attivita.*,Anagrafica.RagioneSociale,SediOperative.SedeOperativa from Attivita left join Anagrafica on Attivita.idAnagrafica=Anagrafica.idAnagrafica left join SediOperative on attivita.idSedeOperativa=SediOperative.idSedeOperativa " +
                " where idAttivita=" + idAttivita,null);
        // The header texts are set only when the activity row exists.
        if(cvAttivita.size()>0){
            ((TextView)findViewById(R.id.textViewAttivita)).setText(cvAttivita.get(0).getAsString("Descrizione"));
            ((TextView)findViewById(R.id.textViewCliente)).setText(getString(R.string.cliente) + ": " + cvAttivita.get(0).getAsString("RagioneSociale"));
            // The site line is hidden when the activity has no site: a null, the text "null" or 0.
            if(cvAttivita.get(0).getAsString("idSedeOperativa")==null||(cvAttivita.get(0).getAsString("idSedeOperativa").matches("null")||cvAttivita.get(0).getAsInteger("idSedeOperativa") == 0))
                findViewById(R.id.textViewSede).setVisibility(View.GONE);
            else {
                findViewById(R.id.textViewSede).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.textViewSede)).setText(getString(R.string.presso) + " " + cvAttivita.get(0).getAsString("SedeOperativa"));
            }

        }
        // The filter text, with quotes doubled, narrows the rows by label with LIKE, e.g. "temp"
        // becomes %temp%.
        String filtro = "";
        if(!editTextFiltroCampi.getText().toString().isEmpty()) {
            filtro = " AND DatiUlterioriAttivita.etichetta LIKE '%" + editTextFiltroCampi.getText().toString().replace("'", "''") + "%'";
        }
        // Production reports select rows by idAttivitaProduzione, the others by idAttivita. Rows
        // are sorted by section, with T first, then C, then the rest, and then by group position
        // and position. A header is added only when the group differs from the previous row, so a
        // group split by this order gets a second header.
        if(idAttivitaProduzione==0)
            datiUlteriori = db.eseguiQuery(    "Select DatiUlterioriAttivita.*,ModelliDatiUlterioriDettaglio.campoFirma,ModelliDatiUlterioriDettaglio.raggruppamento, " +
                                                    "ModelliDatiUlterioriDettaglio.tabCorrispondente, ModelliDatiUlterioriDettaglio.campoTabCorrispondente, " +
                                                    "ModelliDatiUlterioriDettaglio.scrittura, coalesce(ModelliDatiUlterioriDettaglio.idCampoAggiuntivo,0) as idCampoAggiuntivo, " +
                                                    " Attivita.idContattoDiRiferimentoDelCliente, Contatti.Nome || ' ' || Contatti.Cognome as nomeContattoDiRiferimento  " +
                                            "from DatiUlterioriAttivita   " +
                                            "inner join ModelliDatiUlterioriDettaglio ON DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore " +
                                            " LEFT JOIN Attivita on DatiUlterioriAttivita.idAttivita = Attivita.idAttivita " +
                                            " LEFT JOIN Contatti on Attivita.idContattoDiRiferimentoDelCliente = idContatto  " +
                                            "where DatiUlterioriAttivita.idAttivita=" + idAttivita + " and DatiUlterioriAttivita.idTestReport = " + idTestReport + " and DatiUlterioriAttivita.tipoDato <> 'P' " + filtro + " " +
                                            " ORDER BY CASE ModelliDatiUlterioriDettaglio.sezione WHEN 'T' THEN 1 WHEN 'C' THEN 2 ELSE 3 END,  " +
                                            " ModelliDatiUlterioriDettaglio.sezione,  ModelliDatiUlterioriDettaglio.posizioneRaggruppamento, ModelliDatiUlterioriDettaglio.posizione", null);
        else
            datiUlteriori = db.eseguiQuery("Select DatiUlterioriAttivita.*,ModelliDatiUlterioriDettaglio.campoFirma,ModelliDatiUlterioriDettaglio.raggruppamento, " +
                                                "ModelliDatiUlterioriDettaglio.tabCorrispondente, ModelliDatiUlterioriDettaglio.campoTabCorrispondente, " +
                                                "ModelliDatiUlterioriDettaglio.scrittura, coalesce(ModelliDatiUlterioriDettaglio.idCampoAggiuntivo,0) as idCampoAggiuntivo, Attivita.idContattoDiRiferimentoDelCliente,  Contatti.Nome || ' ' || Contatti.Cognome as nomeContattoDiRiferimento " +
                                                "from DatiUlterioriAttivita " +
                                                "inner join ModelliDatiUlterioriDettaglio ON DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore " +
                                                " LEFT JOIN Attivita on DatiUlterioriAttivita.idAttivita = Attivita.idAttivita " +
                                                " LEFT JOIN Contatti on Attivita.idContattoDiRiferimentoDelCliente = idContatto  " +
                                                "where DatiUlterioriAttivita.idAttivitaProduzione=" + idAttivitaProduzione + " and DatiUlterioriAttivita.idTestReport = " + idTestReport + " and DatiUlterioriAttivita.tipoDato <> 'P' " + filtro + " " +
                                                " ORDER BY CASE ModelliDatiUlterioriDettaglio.sezione WHEN 'T' THEN 1 WHEN 'C' THEN 2 ELSE 3 END," +
                                                "  ModelliDatiUlterioriDettaglio.sezione,  ModelliDatiUlterioriDettaglio.posizioneRaggruppamento, ModelliDatiUlterioriDettaglio.posizione", null);

        // Insertion index into linearCampi, counting both headers and fields. Inserting at y
        // places the new views ahead of any children already in the layout, in query order.
        int y = 0;
        String raggruppamentoPrecedente = "";


        //attribuiamo l'id modello dati ulteriori
        if(datiUlteriori.size()>0){
            ContentValues contentValues = db.getRecord("select idModelloDatiUlteriori from ModelliDatiUlterioriDettaglio where idDatoUlteriore = " + datiUlteriori.get(0).getAsInteger("idDatoUlteriore"));
            // Keeps its previous value when the row or column is missing.
            if(contentValues!=null && contentValues.get("idModelloDatiUlteriori")!=null)
                this.idModelloDatiUlteriori = contentValues.getAsInteger("idModelloDatiUlteriori");
        }

        // When Utility reports maintenance mode, the client line is hidden and the client
        // signature label is renamed.
        if (Utility.isManutenzione(db)) {
            findViewById(R.id.textViewCliente).setVisibility(View.GONE);
            this.textViewFirmaCliente.setText(getString(R.string.firma_destinatario));
        }

        db.close();

        for(int z=0; z<datiUlteriori.size();z++){
            // Passes the company text length limit to each field through its row values.
            datiUlteriori.get(z).put("lunghezzaMassimaCampoTestoReport",this.lunghezzaMassimaCampoTestoReport);

            // Rows with campoFirma = 1 are signature fields, and campoTabCorrispondente decides
            // their kind.
            if(datiUlteriori.get(z).get("campoFirma")!=null && datiUlteriori.get(z).getAsInteger("campoFirma")==1){
                campoFirmaPresente = true;

                // "FirmeOperatore" adds O and "FirmeCliente" adds C. The contains check keeps each
                // letter once.
                if(datiUlteriori.get(z).getAsString("campoTabCorrispondente")!= null && datiUlteriori.get(z).getAsString("campoTabCorrispondente").equals("FirmeOperatore")) {
                    if (firmaCLienteOp != null && !firmaCLienteOp.contains("O"))
                        firmaCLienteOp += "O";
                }

                else if(datiUlteriori.get(z).getAsString("campoTabCorrispondente") != null && datiUlteriori.get(z).getAsString("campoTabCorrispondente").equals("FirmeCliente")){
                    if (firmaCLienteOp != null && !firmaCLienteOp.contains("C"))
                        firmaCLienteOp += "C";
                }
            }
            LinearLayout.LayoutParams parametroVisibilita = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parametroVisibilita.setMargins(0,0,0,15);

            //salvo il raggruppamento
            String raggruppamento = datiUlteriori.get(z).getAsString("raggruppamento");


            // A header is added when the group is non-empty and differs from the previous row.
            // raggruppamento must not be null here.
            if((!raggruppamento.isEmpty()) && !(raggruppamento.equals(raggruppamentoPrecedente))){

                //Label con il nome del raggruppamento
                TextView tv = new TextView(this);
                tv.setText(raggruppamento);
                tv.setTextSize(15);


                //Imposto la visibilita
                tv.setLayoutParams(parametroVisibilita);

                // Expandable headers start with the closed arrow. A click reads the tag under
                // R.string.aperte, where null or "0" means closed, and opens or closes the group
                // accordingly.
                if(raggruppamentiTestReportEspandibili) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tree_arrow_close,0,0,0);
                    tv.setCompoundDrawablePadding(5);
                    // The lambda takes the group name from the header's own text, so that text
                    // must match the fields' raggruppamento, ignoring case.
                    tv.setOnClickListener(view -> {
                        TextView textView = (TextView) view;
                        String raggruppamentoCliccato = textView.getText().toString();

                        if (view.getTag(R.string.aperte) == null || view.getTag(R.string.aperte).toString().equals("0")) {
                            toggleRaggruppamento(raggruppamentoCliccato, true);
                            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tree_arrow_open, 0, 0, 0);
                            view.setTag(R.string.aperte, "1");
                        } else {
                            toggleRaggruppamento(raggruppamentoCliccato, false);
                            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tree_arrow_close, 0, 0, 0);
                            view.setTag(R.string.aperte, "0");
                        }
                    });
                } else tv.setGravity(Gravity.CENTER);

                // After a header, y and counterTag both advance, so the following FGAS tags use
                // the new group number.
                linearCampi.addView(tv,y);

                y++;
                counterTag++;
            }

            // genero il campo
            GOLDatoUlteriore  golDatoUlteriore = new GOLDatoUlteriore(this, datiUlteriori.get(z), idAttivita);
            // Stores the field's position in linearCampi under R.string.id.
            golDatoUlteriore.setTag(R.string.id,y);
            // Date fields accept an empty value.
            GOLCalendario calendario = ((GOLCalendario)golDatoUlteriore.findViewById(R.id.Data));
            if(calendario != null) {
                calendario.setAmmettiValoreVuoto(true);
                calendario.setPermettiBlank(true);
            }

            // Signature fields stay hidden; they are shown through the signature panel instead.
            if(golDatoUlteriore.isCampoFirma()){
                golDatoUlteriore.setVisibility(View.GONE);
            } else {
                golDatoUlteriore.setVisibility(View.VISIBLE);
            }

            //compilo il primo campo del raggruppamento "Dati sede" con l'indirizzo della sede
            if(!raggruppamento.equals(raggruppamentoPrecedente) && raggruppamento.equals("Dati sede")){
                // Only the first field of the "Dati sede" group gets the address, and only if it
                // has a Testo view.
                EditText editText = (EditText) golDatoUlteriore.findViewById(R.id.Testo);

                ContentValues cvAttivitaDettaglio = db.getRecord("SELECT * FROM Attivita LEFT JOIN SediOperative ON Attivita.idSedeOperativa = " +
                        "SediOperative.idSedeOperativa where idAttivita = " + idAttivita );
                String indirizzoCompleto = "";

                // The destination address is used when both its street and locality are set, as
                // "name - street,locality (province) - postcode nation". Each trailing part is
                // added only when non-empty. Otherwise the site address is used when at least one
                // of its street and locality is set. With neither, the text is set to an empty
                // string.
                if(cvAttivitaDettaglio != null){
                    if ( !(cvAttivitaDettaglio.getAsString("indirizzoDest") == null || cvAttivitaDettaglio.getAsString("indirizzoDest").equals("")) && !(cvAttivitaDettaglio.getAsString("localitaDest") ==null || cvAttivitaDettaglio.getAsString("localitaDest").equals(""))) {
                        indirizzoCompleto = cvAttivitaDettaglio.getAsString("denominazioneDest") + " - " + cvAttivitaDettaglio.getAsString("indirizzoDest") + "," + cvAttivitaDettaglio.getAsString("localitaDest");
                        if(!cvAttivitaDettaglio.getAsString("provinciaDest").equals(""))
                            indirizzoCompleto +=    " (" + cvAttivitaDettaglio.getAsString("provinciaDest") + ")";
                        if(!cvAttivitaDettaglio.getAsString("capDest").equals(""))
                            indirizzoCompleto +=    " - " + cvAttivitaDettaglio.getAsString("capDest");
                        if (!cvAttivitaDettaglio.getAsString("nazioneDest").equals(""))
                            indirizzoCompleto +=    " " + cvAttivitaDettaglio.getAsString("nazioneDest");
                    }

                    else if( !(((cvAttivitaDettaglio.getAsString("Indirizzo") == null)||(cvAttivitaDettaglio.getAsString("Indirizzo").equals(""))) && ((cvAttivitaDettaglio.getAsString("Localita")== null)||cvAttivitaDettaglio.getAsString("Localita").equals("")))) {
                        // SE L'indirizzo di destinazione non esiste mettere SEDE OP,INDIRIZZO,LOCALITà
                        indirizzoCompleto = cvAttivitaDettaglio.getAsString("SedeOperativa") + " - " + cvAttivitaDettaglio.getAsString("Indirizzo") + "," + cvAttivitaDettaglio.getAsString("Localita");
                        if(!cvAttivitaDettaglio.getAsString("Provincia").equals(""))
                            indirizzoCompleto +=    " (" + cvAttivitaDettaglio.getAsString("Provincia") + ")";
                        if(!cvAttivitaDettaglio.getAsString("Cap").equals(""))
                            indirizzoCompleto +=    " - " + cvAttivitaDettaglio.getAsString("Cap");
                        if (!cvAttivitaDettaglio.getAsString("Nazione").equals(""))
                            indirizzoCompleto +=    " " + cvAttivitaDettaglio.getAsString("Nazione");
                    }

                    if(editText != null)
                        editText.setText(indirizzoCompleto);
                }
            }

            // In expandable mode, grouped fields start hidden until their header is opened.
            if(!raggruppamento.isEmpty() && raggruppamentiTestReportEspandibili){
                golDatoUlteriore.setVisibility(View.GONE);
            }

            linearCampi.addView(golDatoUlteriore,y);


            //metodo per caricare tag e eventi
            if( this.idModelloDatiUlteriori == 100 || this.idModelloDatiUlteriori == 200 ||  this.idModelloDatiUlteriori == 300 || this.idModelloDatiUlteriori == 400 || this.idModelloDatiUlteriori == 500){
                impostaTagCampiFGAS(golDatoUlteriore, datiUlteriori, z);
                caricaEventiCampiFGAS(datiUlteriori, z, linearCampi, golDatoUlteriore);
            }

            // The reference contact's full name fills the Testo view of a row with
            // tabCorrispondente "NomeCli" and campoTabCorrispondente "FirmeCliente", when the
            // activity has a contact id.
            if(datiUlteriori.get(z).get("nomeContattoDiRiferimento")!=null && !datiUlteriori.get(z).getAsString("nomeContattoDiRiferimento").equals("")){
                EditText editText = (EditText) golDatoUlteriore.findViewById(R.id.Testo);
                if (editText != null){
                    //SE ESISTE IN ATTIVITà UN CONTATTO DI RIFERIMENTO
                    String contatto = datiUlteriori.get(z).getAsString("nomeContattoDiRiferimento");
                    if(datiUlteriori.get(z).get("tabCorrispondente") != null && datiUlteriori.get(z).getAsString("tabCorrispondente").equals("NomeCli")){
                        if(datiUlteriori.get(z).get("campoTabCorrispondente") != null && datiUlteriori.get(z).getAsString("campoTabCorrispondente").equals("FirmeCliente")){
                            if(datiUlteriori.get(z).get("idContattoDiRiferimentoDelCliente") != null && !datiUlteriori.get(z).getAsString("idContattoDiRiferimentoDelCliente").isEmpty()){
                                editText.setText(contatto);
                            }
                        }
                    }
                }
            }

            //carico i campi coi dati extra-modulo
            if(datiUlteriori.get(z).get("tabCorrispondente").equals("ScadenziarioSoggetti") && !datiUlteriori.get(z).getAsString("idCampoAggiuntivo").isEmpty() && !datiUlteriori.get(z).getAsString("idCampoAggiuntivo").equals("0")){
                // Rows linked to ScadenziarioSoggetti with a non-zero idCampoAggiuntivo (coalesce
                // gives 0 when it is unset) are prefilled from the subject's AssCampiAggiuntivi
                // value. An empty stored value changes nothing.
                EditText editText = (EditText)golDatoUlteriore.findViewById(R.id.Testo);
                GOLCalendario estensioneCalendario = ((GOLCalendario)golDatoUlteriore.findViewById(R.id.Data));
                TextView textView =  ((TextView)golDatoUlteriore.findViewById(R.id.Spinner));
                EditText editTextNumero = (EditText) golDatoUlteriore.findViewById(R.id.Numero);
                // A text view takes the value when there is one; otherwise a number view does.
                if(editText != null){
                    try(DatabaseHandler db2 = new DatabaseHandler(getApplicationContext())){
                        //query che recupera l'idSoggetto da Attivita
                        ContentValues cvAttivitaDettaglio = db2.getRecord("Select idSoggetto from Attivita where idAttivita = " + idAttivita);
                        // idSoggetto stays 0 when the activity has no subject, which skips the
                        // lookup.
                        int idSoggetto = 0;

                        if(cvAttivitaDettaglio != null && cvAttivitaDettaglio.get("idSoggetto") != null && !cvAttivitaDettaglio.getAsString("idSoggetto").isEmpty()){
                            idSoggetto = cvAttivitaDettaglio.getAsInteger("idSoggetto");
                        }

                        if(idSoggetto != 0) {
                            // The lookup is limited to entries whose nomeTabella is
                            // ScadenziarioSoggetti.
                            cvAttivitaDettaglio = db.getRecord("SELECT * from AssCampiAggiuntivi  where  id = " + idSoggetto + " AND idCampoAggiuntivo = " + datiUlteriori.get(z).getAsString("idCampoAggiuntivo") + " AND nomeTabella = 'ScadenziarioSoggetti' ");
                            if (cvAttivitaDettaglio != null && cvAttivitaDettaglio.get("valore") != null && !cvAttivitaDettaglio.getAsString("valore").isEmpty()) {
                                editText.setText(cvAttivitaDettaglio.getAsString("valore"));
                            }
                        }
                    }
                } else if(editTextNumero != null) {
                    try(DatabaseHandler db3 = new DatabaseHandler(getApplicationContext())){
                        //query che recupera l'idSoggetto
                        ContentValues cvAttivitaDettaglio = db3.getRecord("Select idSoggetto from Attivita where idAttivita = " + idAttivita);
                        int idSoggetto = 0;

                        if(cvAttivitaDettaglio != null && cvAttivitaDettaglio.get("idSoggetto") != null && !cvAttivitaDettaglio.getAsString("idSoggetto").isEmpty()){
                            idSoggetto = cvAttivitaDettaglio.getAsInteger("idSoggetto");
                        }

                        if(idSoggetto != 0) {
                            cvAttivitaDettaglio = db.getRecord("SELECT * from AssCampiAggiuntivi  where  id = " + idSoggetto + " AND idCampoAggiuntivo = " + datiUlteriori.get(z).getAsString("idCampoAggiuntivo") + " AND nomeTabella = 'ScadenziarioSoggetti' ");
                            if (cvAttivitaDettaglio != null && cvAttivitaDettaglio.get("valore") != null && !cvAttivitaDettaglio.getAsString("valore").isEmpty()) {
                                editTextNumero.setText(cvAttivitaDettaglio.getAsString("valore"));
                            }
                        }
                    }
                }
            }

            // The group name is kept on the view so filtraCampi and toggleRaggruppamento can find
            // its fields.
            golDatoUlteriore.setRaggruppamento(raggruppamento);
            y++;
            // Remembered so the next row gets a header only when the group changes.
            raggruppamentoPrecedente = raggruppamento;
        }

        // Signature setup as in onCreate. With expandable groups, the panel starts hidden.
        if(campoFirmaPresente){
            if (raggruppamentiTestReportEspandibili)
                linearFirma.setVisibility(View.GONE);

            ContentValues contentValues;

            if(idAttivitaProduzione!=0)
                contentValues = db.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where idAttivitaProduzione=" + idAttivitaProduzione + " and idTestReport = " + idTestReport);
            else
                contentValues = db.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where idAttivita=" + idAttivita + " and idTestReport = " + idTestReport);

            if(firmaCLienteOp.contains("C")) {

                String cliente = "";
                if (contentValues != null && contentValues.getAsString("nomeFirmaCliente") != null)
                    cliente = contentValues.getAsString("nomeFirmaCliente");

                if (cliente != null && !cliente.equals("")) {

                    File file = new File(PERCORSO_FIRME_REPORT + File.separator + cliente);

                    if (file.exists())
                        imageViewFirma.setImageBitmap(BitmapFactory.decodeFile(PERCORSO_FIRME_REPORT + File.separator + cliente));
                    else
                        imageViewFirma.setImageBitmap(null);
                }
            } else {
                firmaCliente.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firmaOperatore.getLayoutParams();
                layoutParams.weight = 1.0f;
                firmaOperatore.setLayoutParams(layoutParams);
            }

            if(firmaCLienteOp.contains("O")) {

                String operatore = "";
                if (contentValues != null && contentValues.getAsString("nomeFirmaOperatore") != null)
                    operatore = contentValues.getAsString("nomeFirmaOperatore");

                if (operatore != null && !operatore.equals("")) {

                    File file = new File(PERCORSO_FIRME_REPORT + File.separator + operatore);

                    if (file.exists())
                        imageViewFirmaOperatore.setImageBitmap(BitmapFactory.decodeFile(PERCORSO_FIRME_REPORT + File.separator + operatore));
                    else
                        imageViewFirmaOperatore.setImageBitmap(null);
                }
            } else {
                firmaOperatore.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) firmaCliente.getLayoutParams();
                layoutParams.weight = 1.0f;
                firmaCliente.setLayoutParams(layoutParams);
            }
            }
        else{
            linearFirma.setVisibility(View.GONE);
        }
        db.close();
    }

    /**
     * Applies the filter text to the views already built, without querying. Fields match on their
     * name, ignoring case; signature fields are left to the panel logic. giaMostrato records each
     * group with at least one shown field: true when the match came from a filter, false when the
     * filter is empty. The second loop uses it to show headers and pick their arrow.
     */
    private void filtraCampi() {
        // Lowercased once; each field name is lowercased when compared.
        String filtro = editTextFiltroCampi.getText().toString().toLowerCase();
        HashMap<String, Boolean> giaMostrato = new HashMap<>();
        boolean mostraFirme = true;

        //cicla all'interno del layout (linear) e guarda quali campi/firme contengono nel nome quello scritto nel filtro
        for (int i = 0; i < linearCampi.getChildCount(); i++) {
            //Controllo solo per i GOLDatoUlteriore
            if (linearCampi.getChildAt(i) instanceof GOLDatoUlteriore) {
                GOLDatoUlteriore goldu = (GOLDatoUlteriore) linearCampi.getChildAt(i);


                if(!goldu.isCampoFirma()){
                    String raggr = goldu.getRaggruppamento();

                    //Se il filtro è vuoto mostro tutto.
                    if (filtro.isEmpty()) {
                        // An empty filter restores the starting state: grouped fields are hidden
                        // in expandable mode and the others are shown. The hide mark is removed.
                        if(raggruppamentiTestReportEspandibili && !raggr.isEmpty()) goldu.setVisibility(View.GONE);
                        else goldu.setVisibility(View.VISIBLE);
                        //Mostro i raggruppamenti se il campo è visibile
                        if (!raggr.isEmpty() && !giaMostrato.containsKey(raggr)) {
                            giaMostrato.put(raggr, false);
                        }
                        goldu.setTag(R.string.nascondi,null);
                    } else {
                        //controllo se il campo contiene il testo filtrato
                        if (goldu.getNome().toLowerCase().contains(filtro)) {
                            goldu.setVisibility(View.VISIBLE);
                            //Mostro i raggruppamenti se il campo è visibile
                            if (!raggr.isEmpty() && !giaMostrato.containsKey(raggr)) {
                                // containsKey keeps the first entry of a group; within one call
                                // all entries share the same value anyway.
                                giaMostrato.put(raggr, true);
                            }
                        } else {
                            goldu.setVisibility(View.GONE);
                            // The mark "1" stops toggleRaggruppamento from showing this field when
                            // its group is opened.
                            goldu.setTag(R.string.nascondi, "1");
                        }
                    }
                }

            }
        }
        //controllo firme
        if(campoFirmaPresente) {
            // The panel stays visible with an empty filter, or when the filter text appears in the
            // client or operator signature label. In expandable mode with an empty filter it is
            // hidden, matching the closed signatures header.
            linearFirma.setVisibility(View.VISIBLE);

            //Se non vuoto e il text view delle firme (cliente o operatore) contiene il filtro
            if (!filtro.isEmpty() &&
                    !(textViewFirmaCliente.getText().toString().toLowerCase().contains(filtro) ||
                            textViewFirmaOperatore.getText().toString().toLowerCase().contains(filtro))) {
                linearFirma.setVisibility(View.GONE);
                mostraFirme = false;
            }
            if(filtro.isEmpty() && raggruppamentiTestReportEspandibili){
                linearFirma.setVisibility(View.GONE);
                mostraFirme = false;
            }
        }

        //Per ogni textView mostra il raggruppamento solo se il raggruppamento ha dei campi
        for (int i = 0; i < linearCampi.getChildCount(); i++) {
            // Headers are found as TextView children. The one whose text equals the firme string
            // stands for the signature group.
            if (linearCampi.getChildAt(i) instanceof TextView) {
                TextView textViewData = (TextView) linearCampi.getChildAt(i);
                //Raggruppamento delle firme
                if(textViewData.getText().toString().equalsIgnoreCase(getString(R.string.firme))){
                    if(mostraFirme) {
                        // In expandable mode, a matching filter only switches the arrow to open
                        // and leaves visibility as it is.
                        if (raggruppamentiTestReportEspandibili) {
                            textViewData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tree_arrow_open, 0, 0, 0);
                        } else {
                            textViewData.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With an empty filter in expandable mode, the header stays visible but
                        // closed, matching the hidden panel.
                        if (raggruppamentiTestReportEspandibili && filtro.isEmpty()) {
                            textViewData.setVisibility(View.VISIBLE);
                            textViewData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tree_arrow_close, 0, 0, 0);
                        } else {
                            textViewData.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Other headers show only when giaMostrato has their group. For example, a
                    // filter "press" that shows one field of group "Impianto" keeps that header
                    // and hides the headers of groups with no match. In expandable mode the arrow
                    // is open after a filter match and closed after an empty filter.
                    if (raggruppamentiTestReportEspandibili) {
                        //Se il raggruppamenti c'è nei filtri impostati sopra si mostra gli altri no
                        if (giaMostrato.containsKey(textViewData.getText().toString())) {
                            textViewData.setVisibility(View.VISIBLE);
                            if (Boolean.TRUE.equals(giaMostrato.get(textViewData.getText().toString())))
                                textViewData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tree_arrow_open, 0, 0, 0);
                            else
                                textViewData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tree_arrow_close, 0, 0, 0);
                        } else {
                            textViewData.setVisibility(View.GONE);
                        }
                    } else {
                        if (giaMostrato.containsKey(textViewData.getText().toString())) {
                            textViewData.setVisibility(View.VISIBLE);
                        } else {
                            textViewData.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens or closes one group by name, ignoring case. Opening shows only the fields not marked
     * "1" by filtraCampi, so a filter still hides the fields it rejected; closing hides all of
     * them. Signature fields are skipped; the signatures group instead shows or hides linearFirma.
     */
    private void toggleRaggruppamento(String raggruppamento, boolean visualizza) {

        for (int i = 0; i < linearCampi.getChildCount(); i++) {
            //prendo i campi che appartengono al raggruppamento
            if (linearCampi.getChildAt(i) instanceof GOLDatoUlteriore) {
                GOLDatoUlteriore goldu = (GOLDatoUlteriore) linearCampi.getChildAt(i);
                if(!goldu.isCampoFirma()){
                    //controllo se nel raggruppamento
                    if (goldu.getRaggruppamento().equalsIgnoreCase(raggruppamento)) {
                        if(visualizza){
                            // A null tag or "0" means the filter has not hidden this field.
                            if(goldu.getTag(R.string.nascondi)==null || goldu.getTag(R.string.nascondi).toString().equals("0")){
                                //mostro
                                goldu.setVisibility(View.VISIBLE);
                            }
                        } else {
                            //nascondo
                            goldu.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        //controllo firme
        if(raggruppamento.equalsIgnoreCase(getString(R.string.firme))){
            if(visualizza){
                linearFirma.setVisibility(View.VISIBLE);
            } else {
                linearFirma.setVisibility(View.GONE);
            }
        }
    }
}
