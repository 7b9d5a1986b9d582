/*
 * Renders one extra data field of an activity from a ContentValues row and reads the user's input
 * back out. The constructor stores the row, then init inflates a shared header and, based on the
 * one-letter "tipoDato" code, adds one matching sub-layout to the wrapper. _setTipo fills that
 * sub-layout from "valore", hides the not-applicable box on optional fields and wires the
 * listeners. getValue and isNonApplicabile read the widgets back by type, but file and equipment
 * fields keep their state in fields of this class and in the row itself. A file pick goes through
 * the hosting DatiUlterioriAttivitaActivity, which receives this view before the chooser starts,
 * and setAllegato then shows the image.
 */
package app.outlink.gol.views;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.outlink.gol.DatiUlterioriAttivitaActivity;
import app.outlink.gol.GOLCalendario;
import app.outlink.gol.MultipleImagesPicker;
import app.outlink.gol.R;
import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;

import java.io.File;
import java.util.ArrayList;

public class GOLDatoUlteriore extends FrameLayout {

    /*
    (C)heck
    (T)esto
    Su (M)olteplici righe
    (D)ata
    (N)umero
    (S)elect
    (U)Attrezzatura
    */
    public final static String CAMPO_NUMERO = "N";
    public final static String CAMPO_DATA = "D";
    public final static String CAMPO_SELECT = "S";
    public final static String CAMPO_TESTO = "T";
    public final static String CAMPO_TESTO_SU_PIU_RIGHE = "M";
    public final static String CAMPO_CHECK = "C";
    public final static String CAMPO_ATTREZZATURA = "U";
    /**
     * R has no sub-layout. init inflates nothing for it and blanks its label, so it shows as an
     * empty row, getValue returns "" and isNonApplicabile returns false.
     */
    public final static String CAMPO_RIGA_VUOTA = "R";
    /**
     * F and O are not in the legend above. F is an attachment picked or shot as an image, and O is
     * a checkbox with a free-text note, stored as "True|note".
     */
    public final static String CAMPO_FILE = "F";
    public final static String CAMPO_CHECK_CON_NOTA = "O";
    private TextView nomeCampo;
    /**
     * Each sub-layout reference stays null unless the field type inflated it, so _setTipo touches
     * only the one for its own type.
     */
    private LinearLayout linearCampoTesto = null;
    private LinearLayout linearCampoNumero = null;
    private LinearLayout linearCampoData = null;
    private LinearLayout linearCampoCheckBox = null;
    private LinearLayout linearCampoSpinner = null;
    private LinearLayout linearCampoUpload = null;
    /**
     * A TextView used as a dropdown: clicking it opens Utility.mostraSelezioneDialog, and the
     * chosen text is what it displays.
     */
    private TextView spinner = null;
    /**
     * These three first point at views found in the header layout and are reassigned to the upload
     * sub-layout's views when the type is F.
     */
    private Button btnAllega = null;
    private ImageView imgAllegato = null;
    /**
     * The attachment currently shown. It becomes null after a delete, and getValue checks it
     * together with fileCambiato.
     */
    private android.graphics.Bitmap bitmapAllegato = null;
    private FrameLayout btnDownload = null;
    /**
     * When false, getValue returns the row's stored file name unchanged. Within this class only
     * the delete action sets it, besides the public setter.
     */
    private boolean fileCambiato = false;
    /**
     * Name generated by setAllegato for a newly picked image. getValue returns it only when
     * fileCambiato is true.
     */
    private String nomeFileUpload = "";
    /**
     * 0 means no limit. A positive value is applied only to single-line T fields, not to M.
     */
    int lunghezzaMassimaCampoTestoReport = 0;
    private boolean campoFirma = false;
    private String raggruppamento = null;
    /**
     * Source row for every getter. For U fields it is also written to, since the chosen equipment
     * id is put into "valore".
     */
    private ContentValues val;
    private int idAttivita;

    public GOLDatoUlteriore(Context context, ContentValues val, int idAttivita) {

        super(context);
        this.nomeCampo = null;
        this.val = val;
        this.idAttivita = idAttivita;
        // A null or unparseable value makes the unboxing throw, and the catch turns that into 0,
        // which disables the limit.
        if (val.containsKey("lunghezzaMassimaCampoTestoReport"))
            try {
                lunghezzaMassimaCampoTestoReport = val.getAsInteger("lunghezzaMassimaCampoTestoReport");
            } catch (Exception e) {
                lunghezzaMassimaCampoTestoReport = 0;
            }
        // Must run after val is set, because getTipo reads "tipoDato" from it; the row must carry
        // that key or the equals calls in init fail.
        init();
    }

    private void init() {

        // Inflated without a parent and then added, so this FrameLayout holds the whole field
        // layout.
        View v = inflate(getContext(), R.layout.dato_ulteriore_layout, null);
        addView(v);
        // In the layout editor only the empty shell is inflated and no field references are
        // resolved.
        if (!isInEditMode()) {
            //Ottengo tutti gli elementi nella "Barra iniziale" per riempirli con i dati
            this.nomeCampo = (TextView) v.findViewById(R.id.textViewNomeCampo);
            this.btnAllega = (Button) v.findViewById(R.id.btnAllega);
            this.imgAllegato = (ImageView) v.findViewById(R.id.Upload);
            this.btnDownload = (FrameLayout) v.findViewById(R.id.btnDownload);

            if (getTipo().equals(CAMPO_TESTO) || getTipo().equals(CAMPO_TESTO_SU_PIU_RIGHE)) {
                View layoutCampo = inflate(getContext(), R.layout.dato_ulteriore_campo_testo_layout, null);
                LinearLayout l = (LinearLayout) v.findViewById(R.id.wrappertipo);
                l.addView(layoutCampo);
                this.linearCampoTesto = (LinearLayout) layoutCampo;

                //Lunghezza campo Testo personale
                if (getTipo().equals(CAMPO_TESTO) && lunghezzaMassimaCampoTestoReport > 0)
                    try {
                        EditText edittext = (EditText) layoutCampo.findViewById(R.id.Testo);
                        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(lunghezzaMassimaCampoTestoReport)});
                    } catch (Exception e) {

                    }
            }

            if (getTipo().equals(CAMPO_NUMERO)) {
                View layoutCampo = inflate(getContext(), R.layout.dato_ulteriore_campo_numero_layout, null);
                LinearLayout l = (LinearLayout) v.findViewById(R.id.wrappertipo);
                l.addView(layoutCampo);
                this.linearCampoNumero = (LinearLayout) layoutCampo;
            }

            if (getTipo().equals(CAMPO_DATA)) {
                View layoutCampo = inflate(getContext(), R.layout.dato_ulteriore_campo_data_layout, null);
                LinearLayout l = (LinearLayout) v.findViewById(R.id.wrappertipo);
                l.addView(layoutCampo);
                this.linearCampoData = (LinearLayout) layoutCampo;
            }

            if (getTipo().equals(CAMPO_CHECK) || getTipo().equals(CAMPO_CHECK_CON_NOTA)) {
                View layoutCampo = inflate(getContext(), R.layout.dato_ulteriore_campo_check_box_layout, null);
                // The plain checkbox shares the layout with the noted variant, so its note field
                // is hidden here and again in _setTipo.
                if (getTipo().equals(CAMPO_CHECK)) layoutCampo.findViewById(R.id.TestoNota).setVisibility(View.GONE);
                LinearLayout l = (LinearLayout) v.findViewById(R.id.wrappertipo);
                l.addView(layoutCampo);
                this.linearCampoCheckBox = (LinearLayout) layoutCampo;
            }

            // S and U share the spinner layout; they differ only in how _setTipo fills the
            // choices.
            if (getTipo().equals(CAMPO_SELECT) || getTipo().equals(CAMPO_ATTREZZATURA)) {
                View layoutCampo = inflate(getContext(), R.layout.dato_ulteriore_campo_spinner_layout, null);
                LinearLayout l = (LinearLayout) v.findViewById(R.id.wrappertipo);
                l.addView(layoutCampo);
                this.linearCampoSpinner = (LinearLayout) layoutCampo;
                this.spinner = (TextView) layoutCampo.findViewById(R.id.Spinner);
            }

            if (getTipo().equals(CAMPO_FILE)) {
                View layoutCampo = inflate(getContext(), R.layout.dato_ulteriore_campo_upload_layout, null);
                LinearLayout l = (LinearLayout) v.findViewById(R.id.wrappertipo);
                l.addView(layoutCampo);
                this.linearCampoUpload = (LinearLayout) layoutCampo;
                this.btnAllega = (Button) layoutCampo.findViewById(R.id.btnAllega);
                this.imgAllegato = (ImageView) layoutCampo.findViewById(R.id.Upload);
                this.btnDownload = (FrameLayout) layoutCampo.findViewById(R.id.btnDownload);
            }

            // The label comes from "etichetta", and it is blanked for R rows right after.
            this.nomeCampo.setText(this.val.getAsString("etichetta"));
            if (getTipo().equals(CAMPO_RIGA_VUOTA)) this.nomeCampo.setText("");
            // Runs after the sub-layout is attached, because _setTipo finds its views by id inside
            // this view.
            _setTipo();

            // The get check avoids unboxing a null. Only the value 1 marks a signature field.
            if (val.get("campoFirma") != null && val.getAsInteger("campoFirma") == 1) this.campoFirma = true;
        }
    }

    public String getTipo() {
        return this.val.getAsString("tipoDato");
    }

    /**
     * Fills the type-specific widgets from the row and attaches their listeners. It relies on init
     * having inflated exactly the sub-layout for this type.
     */
    private void _setTipo() {

        String tipo = this.getTipo(); // ritorna tipo dato

        boolean nonApplicabile = false;
        // A missing or non-numeric "nonApplicabile" throws on unboxing, and the flag falls back to
        // false.
        try {
            nonApplicabile = val.getAsInteger("nonApplicabile") == 1;
        } catch (Exception exception) {
            nonApplicabile = false;
        }


        if (tipo.equals(GOLDatoUlteriore.CAMPO_TESTO) || tipo.equals(GOLDatoUlteriore.CAMPO_TESTO_SU_PIU_RIGHE)) {

            this.linearCampoTesto.setVisibility(VISIBLE);
            // INVISIBLE rather than GONE keeps the checkbox's space in the row while hiding it.
            if (!this.isObbligatorio()) //se non è obbligatorio nascondo il checkbox "non applicabile"
                findViewById(R.id.NATesto).setVisibility(INVISIBLE);

            //imposto il valore salvato
            ((EditText) findViewById(R.id.Testo)).setText(this.val.getAsString("valore")); // valore

            ((CheckBox) findViewById(R.id.NATesto)).setChecked(nonApplicabile);


        }
        if (tipo.equals(GOLDatoUlteriore.CAMPO_NUMERO)) {

            this.linearCampoNumero.setVisibility(VISIBLE);
            if (!this.isObbligatorio()) //se non è obbligatorio nascondo il checkbox "non applicabile"
                findViewById(R.id.NANumero).setVisibility(INVISIBLE);

            ((EditText) findViewById(R.id.Numero)).setText(this.val.getAsString("valore"));

            ((CheckBox) findViewById(R.id.NANumero)).setChecked(nonApplicabile);


            // Both bounds are -1 when missing, so the range check applies only when both are
            // non-negative. For example, "5|10" gives 5 and 10 and enables it.
            double rangeFrom = rangeFrom();
            double rangeTo = rangeTo();
            if (rangeFrom >= 0 && rangeTo >= 0) {
                ((TextView) findViewById(R.id.range)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.range)).setText("Range da " + rangeFrom + " a " + rangeTo);

                ((EditText) findViewById(R.id.Numero)).setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!hasFocus) {
                            String valore = ((EditText) view).getText().toString();
                            if (valore.length() > 0) {
                                double v;
                                try {
                                    // A comma is accepted as the decimal separator, so "3,5"
                                    // becomes 3.5. Text that still does not parse is ignored
                                    // silently.
                                    v = Double.parseDouble(valore.replace(",", "."));
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                // With range 5 to 10, entering 12 shows "superiore al" and 3 shows
                                // "inferiore al". The field is only tinted red and the value is
                                // still returned by getValue.
                                if (v > rangeTo || v < rangeFrom) {
                                    String dove = "superiore al";
                                    if (v < rangeFrom) dove = "inferiore al";
                                    view.setBackgroundTintList(getResources().getColorStateList(R.color.red_light));
                                    Toast.makeText(getContext(), "Il valore è " + dove + " range consentito", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Regaining focus clears the red tint so the user can correct the
                            // value.
                            view.setBackgroundTintList(null);
                        }
                    }
                });
            }
        }
        if (tipo.equals(GOLDatoUlteriore.CAMPO_DATA)) {

            this.linearCampoData.setVisibility(VISIBLE);
            if (!this.isObbligatorio()) //se non è obbligatorio nascondo il checkbox "non applicabile"
                findViewById(R.id.NAData).setVisibility(INVISIBLE);
            // A stored date the calendar cannot take is ignored, leaving its default.
            try {
                ((GOLCalendario) findViewById(R.id.Data)).setValue(this.val.getAsString("valore"));
            } catch (Exception err) {
            }
            ((GOLCalendario) findViewById(R.id.Data)).setAmmettiValoreVuoto(true);

            ((CheckBox) findViewById(R.id.NAData)).setChecked(nonApplicabile);


        }
        // Only the exact text "True" checks the box; any other stored value leaves it unchecked.
        if (tipo.equals(GOLDatoUlteriore.CAMPO_CHECK)) {

            this.linearCampoCheckBox.setVisibility(VISIBLE);
            if (!this.isObbligatorio()) //se non è obbligatorio nascondo il checkbox "non applicabile"
                findViewById(R.id.NAcheckBox).setVisibility(INVISIBLE);

            findViewById(R.id.TestoNota).setVisibility(View.GONE);

            ((CheckBox) findViewById(R.id.checkBox)).setChecked(this.val.getAsString("valore").equals("True"));
            ((CheckBox) findViewById(R.id.NAcheckBox)).setChecked(nonApplicabile);

        }
        if (tipo.equals(GOLDatoUlteriore.CAMPO_CHECK_CON_NOTA)) {

            this.linearCampoCheckBox.setVisibility(VISIBLE);
            if (!this.isObbligatorio()) //se non è obbligatorio nascondo il checkbox "non applicabile"
                findViewById(R.id.NAcheckBox).setVisibility(INVISIBLE);

            // Stored as "True|note", "True", "|note" or "", as written by getValue. startsWith
            // treats the first two as checked.
            String valoreCheck = this.val.getAsString("valore");

            ((CheckBox) findViewById(R.id.checkBox)).setChecked(valoreCheck.startsWith("True"));

            // split takes a regex, so the pipe is escaped. The note is taken from the second
            // segment.
            if (valoreCheck.contains("|")) {
                String[] parti = valoreCheck.split("\\|");
                ((EditText) findViewById(R.id.TestoNota)).setText(parti[1]);
            }

            ((CheckBox) findViewById(R.id.NAcheckBox)).setChecked(nonApplicabile);
        }

        if (tipo.equals(GOLDatoUlteriore.CAMPO_SELECT)) {

            this.linearCampoSpinner.setVisibility(VISIBLE);
            if (!this.isObbligatorio()) //se non è obbligatorio nascondo il checkbox "non applicabile"
                findViewById(R.id.NASpinner).setVisibility(INVISIBLE);

            // When nothing is saved, the option wrapped in brackets is the default. With "A;[B];C"
            // the spinner shows "B", and if several are bracketed the last one wins since the loop
            // does not break.
            this.spinner.setText(this.val.getAsString("valore"));
            try {
                if (this.val.getAsString("valore").equals("")) {
                    String[] valori = this.val.getAsString("valoriSelect").split(";");
                    for (int index = 0; index < valori.length; index++) {

                        //Se il valore selezionato è racchiuso da parentesi quadre allora si tratta del valore di default
                        if (valori[index].startsWith("[") && valori[index].endsWith("]"))
                            this.spinner.setText(valori[index].substring(1, valori[index].length() - 1));
                    }
                }
            } catch (Exception e) {
            }
            ((CheckBox) findViewById(R.id.NASpinner)).setChecked(nonApplicabile);

            // The option list is rebuilt on each tap from "valoriSelect". An empty entry is put
            // first so the user can clear the choice, and brackets are stripped so the default
            // shows as plain text.
            this.spinner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String[] valori = val.getAsString("valoriSelect").split(";");
                    String[] valori2 = new String[valori.length + 1];
                    valori2[0] = "";
                    for (int i = 0; i < valori.length; i++) {
                        //Se il valore selezionato è racchiuso da parentesi quadre allora si tratta del valore di default. Quindi rimuovo le parentesi quadre
                        if (valori[i].startsWith("[") && valori[i].endsWith("]"))
                            valori[i] = valori[i].substring(1, valori[i].length() - 1);
                        valori2[i + 1] = valori[i];
                    }

                    Utility.mostraSelezioneDialog("", valori2, getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Index i from the dialog maps directly into valori2, so i equal to 0
                            // sets the empty text.
                            spinner.setText(valori2[i]);
                        }
                    });
                }
            });
        }
        if (tipo.equals(GOLDatoUlteriore.CAMPO_FILE)) {

            this.linearCampoUpload.setVisibility(VISIBLE);
            ((CheckBox) findViewById(R.id.NAUpload)).setChecked(nonApplicabile);
            if (!this.isObbligatorio()) //se non è obbligatorio nascondo il checkbox "non applicabile"
                findViewById(R.id.NAUpload).setVisibility(INVISIBLE);

            this.btnAllega.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without camera permission this tap only requests it with request code 1; the
                    // picker is not opened on this tap.
                    if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        ActivityCompat.requestPermissions((DatiUlterioriAttivitaActivity) getContext(), new String[]{android.Manifest.permission.CAMERA}, 1);
                    } else {
                        // The gallery action and image type are set only when the session's
                        // galleria flag is 1; otherwise the chooser wraps an intent with no
                        // action.
                        Intent pickIntent = new Intent();
                        if (Sessione.getGalleriaDiSistema() == 1) {
                            pickIntent.setAction(Intent.ACTION_GET_CONTENT);
                            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            pickIntent.setType("image/*");
                        }

                        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        final File imageFile;
                        // Every capture targets the same temp_foto.png, so a new photo overwrites
                        // the previous one.
                        imageFile = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_foto.png");
                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                        FileProvider.getUriForFile(getContext(), "app.outlink.gol.provider", imageFile) :
                                        Uri.fromFile(imageFile));

                        Intent multipleimgpicker = new Intent(getContext(), MultipleImagesPicker.class);

                        Intent chooserIntent = Intent.createChooser(pickIntent, getContext().getString(R.string.seleziona_icona));

                        // Setting both minimum and maximum to 1 makes the in-app picker return
                        // exactly one image.
                        multipleimgpicker.putExtra("maxImages", 1);
                        multipleimgpicker.putExtra("minImages", 1);

                        // The camera and in-app picker are offered as extra entries beside the
                        // chooser's own targets.
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePhotoIntent, multipleimgpicker});
                        ((DatiUlterioriAttivitaActivity) getContext()).setCampoUploadAttivo(GOLDatoUlteriore.this);
                        ((DatiUlterioriAttivitaActivity) getContext()).startActivityForResult(chooserIntent, 1);
                    }
                }
            });

            // "valore" holds a file name inside CARTELLA_DATI_ULTERIORI. A local .png or .jpg that
            // decodes gets a thumbnail; anything else, for example "report.pdf" or a file not yet
            // on the device, gets the download button.
            final String filename = this.val.getAsString("valore");
            if (!filename.equals("")) {
                File file = new File(DatiUlterioriAttivita.CARTELLA_DATI_ULTERIORI + File.separator + filename);
                if (file.exists() && (filename.endsWith(".png") || filename.endsWith(".jpg"))) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    if (bitmap != null) {
                        setAllegato(bitmap, filename);
                    } else {
                        abilitaDownload(filename, file);
                    }
                } else {
                    this.imgAllegato.setVisibility(GONE);
                    abilitaDownload(filename, file);
                }
            } else {
                this.imgAllegato.setVisibility(GONE);
                this.btnDownload.setVisibility(GONE);
            }
        }
        // Decides whether a linked text or number field is locked. Because && binds tighter than
        // ||, the new mode locks when idCampoAggiuntivo is above 0, or when the table is
        // ScadenziarioSoggetti with a column set, unless the row is writable.
        if (tipo.equals(GOLDatoUlteriore.CAMPO_TESTO) ||
                tipo.equals(GOLDatoUlteriore.CAMPO_TESTO_SU_PIU_RIGHE) ||
                tipo.equals(GOLDatoUlteriore.CAMPO_NUMERO)) {

            // For example, with idCampoAggiuntivo 0, tabCorrispondente "ScadenziarioSoggetti", a
            // non-empty column and scrittura 0, the EditText is disabled.
            if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
                if ((val.getAsInteger("idCampoAggiuntivo") > 0 ||
                        val.getAsString("tabCorrispondente").equals("ScadenziarioSoggetti") &&
                                !val.getAsString("campoTabCorrispondente").equals(""))
                        && !isInScrittura()) {
                    if (tipo.equals(GOLDatoUlteriore.CAMPO_NUMERO)) {
                        ((EditText) findViewById(R.id.Numero)).setEnabled(false);
                    } else {
                        ((EditText) findViewById(R.id.Testo)).setEnabled(false);
                    }
                }
            } else {
                // The old mode locks only ScadenziarioSoggetti fields with a column, unless the
                // row is writable.
                if (val.getAsString("tabCorrispondente").equals("ScadenziarioSoggetti") &&
                        !val.getAsString("campoTabCorrispondente").equals("")
                        && !isInScrittura()) {
                    if (tipo.equals(GOLDatoUlteriore.CAMPO_NUMERO)) {
                        ((EditText) findViewById(R.id.Numero)).setEnabled(false);
                    } else {
                        ((EditText) findViewById(R.id.Testo)).setEnabled(false);
                    }
                }
            }
        }


        // Equipment choices come from the local Attrezzature table, filtered by the session's
        // contact and company and sorted by name.
        if (tipo.equals(GOLDatoUlteriore.CAMPO_ATTREZZATURA)) {

            this.linearCampoSpinner.setVisibility(View.VISIBLE);
            if (!this.isObbligatorio()) //se non è obbligatorio nascondo il checkbox "non applicabile"
                findViewById(R.id.NASpinner).setVisibility(INVISIBLE);


            // Any database or parsing error is swallowed. The spinner is then left with no text
            // and no click listener.
            try (DatabaseHandler db = new DatabaseHandler(getContext())) {
                final ArrayList<ContentValues> listaAttr = db.eseguiQuery("select idAttrezzatura, nome from Attrezzature " +
                        "where idContatto = " + Sessione.getidContatto() + " and idDitta = " + Sessione.getIdDitta() + " " +
                        "order by nome");
                if (listaAttr != null && listaAttr.size() > 0) {

                    // "valore" stores the equipment id, so it is matched as an integer to display
                    // the corresponding name.
                    if (!this.val.getAsString("valore").equals("")) {
                        for (ContentValues attr : listaAttr) {
                            if (attr.get("idAttrezzatura") != null &&
                                    attr.getAsInteger("idAttrezzatura").equals(this.val.getAsInteger("valore")) &&
                                    attr.get("nome") != null) {
                                this.spinner.setText(attr.getAsString("nome"));
                                break;
                            }
                        }
                    }

                    // With a single piece of equipment, it is selected automatically and its id is
                    // written into the row, so getValue returns it without any tap.
                    if (listaAttr.size() == 1) {
                        this.spinner.setText(listaAttr.get(0).getAsString("nome"));
                        this.val.put("valore", listaAttr.get(0).getAsInteger("idAttrezzatura"));
                    }

                    ((CheckBox) findViewById(R.id.NASpinner)).setChecked(nonApplicabile);

                    // The name list is rebuilt on each tap, with an empty entry first for
                    // clearing.
                    this.spinner.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(View v) {

                            ArrayList<String> listaNomi = new ArrayList<>();
                            listaNomi.add("");
                            for(ContentValues attr : listaAttr)
                                if(attr.get("nome") != null)
                                    listaNomi.add(attr.getAsString("nome"));

                            final String[] valori = listaNomi.toArray(new String[0]);

                            Utility.mostraSelezioneDialog("", valori, getContext(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    spinner.setText(valori[i]);
                                    // Choosing the empty entry stores "" in the row; any other
                                    // index i stores the id of listaAttr at i - 1.
                                    if(i == 0)
                                        val.put("valore", "");
                                    else
                                        val.put("valore", listaAttr.get(i - 1).getAsInteger("idAttrezzatura"));
                                }
                            });


                        }
                    });
                }
            } catch (Exception ignore) {}




        }
    }

    /**
     * Shows the download button for an attachment stored on the server but missing or not viewable
     * locally. A tap downloads it into the given file.
     */
    private void abilitaDownload(String filename, File file) {
        this.btnDownload.setVisibility(View.VISIBLE);
        this.btnDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences prefs = getContext().getSharedPreferences("GOL", Context.MODE_PRIVATE);
                String URL = Utility.getURL(prefs);
                String email = prefs.getString("mail", "");
                String password = prefs.getString("password", "");
                String cartella = "DownloadAllegati.aspx";
                // The download URL passes the saved mail and password, the attachment type and
                // this field's idDatoUlterioreAttivita as query parameters, each credential
                // URI-encoded.
                String stringaQuery = URL + File.separator + cartella + "?salvaLog=si&u=" + Uri.encode(email) + "&p=" + Uri.encode(password) + "&tipo=DatiUlterioriAttivita&idFile=" + val.getAsInteger("idDatoUlterioreAttivita");
                try {
                    // The attachment folder is created first so the download has a target
                    // directory.
                    if (!new File(DatiUlterioriAttivita.CARTELLA_DATI_ULTERIORI).exists())
                        new File(DatiUlterioriAttivita.CARTELLA_DATI_ULTERIORI).mkdirs();
                    Utility.downloadFile(getContext(), stringaQuery, filename, file);
                } catch (Exception err) {
                }
            }
        });
    }

    /**
     * Reads "obbligatorio" by unboxing, so the row must carry it; only 1 means mandatory.
     */
    public boolean isObbligatorio() {
        return this.val.getAsInteger("obbligatorio") == 1;
    }

    /**
     * Returns the lower bound: the text before "|", or before "/" if there is no pipe. For
     * example, "2,5/7" gives 2.5. It returns -1 when the key, the separator or the number is
     * missing, so a negative lower bound disables the range check in _setTipo.
     */
    public double rangeFrom() {
        if (!this.val.containsKey("range") || this.val.getAsString("range") == null)
            return -1;

        try {
            String parte1 = "";
            String parte2 = this.val.getAsString("range");

            int start = parte2.indexOf("|");
            if (start >= 0)
                parte1 = parte2.substring(0, start);
            else {
                start = parte2.indexOf("/");
                if (start >= 0)
                    parte1 = parte2.substring(0, start);
            }
            if (parte1.length() > 0)
                return Double.parseDouble(parte1.replace(",", "."));
        } catch (Exception err) {
        }
        return -1;
    }

    /**
     * Returns the upper bound, the text after the first "|" or "/". For example, "2,5/7" gives 7.
     * "|10" gives 10 here, but rangeFrom returns -1, so no check is made.
     */
    public double rangeTo() {
        if (!this.val.containsKey("range") || this.val.getAsString("range") == null)
            return -1;

        try {
            String parte1 = "";
            String parte2 = this.val.getAsString("range");

            int start = parte2.indexOf("|");
            if (start >= 0)
                parte1 = parte2.substring(start + 1);
            else {
                start = parte2.indexOf("/");
                if (start >= 0)
                    parte1 = parte2.substring(start + 1);
            }
            if (parte1.length() > 0)
                return Double.parseDouble(parte1.replace(",", "."));
        } catch (Exception err) {
        }
        return -1;
    }

    /**
     * A null filename marks a newly picked image. It is saved under a generated name, while a
     * given name means the file is already in the attachment folder. This does not set
     * fileCambiato, so getValue returns nomeFileUpload only once setFileCambiato(true) has been
     * called.
     */
    public void setAllegato(android.graphics.Bitmap bitmapAllegato, String filename) {

        if (filename == null) {

            // For an id of -42 at time T, this yields "T_42.png". Removing the minus sign keeps
            // negative ids out of the name, and the timestamp makes successive picks differ.
            final String filename2 = (this.val.getAsInteger("idDatoUlterioreAttivita") + ".png").replace("-", "");
            filename = System.currentTimeMillis() + "_" + filename2;
            this.nomeFileUpload = filename;
            Utility.salvaDatoUlteriore(bitmapAllegato, filename);
        }

        this.btnDownload.setVisibility(GONE);

        this.bitmapAllegato = bitmapAllegato;
        // Both sizes read altezza_campo_doppia, so the thumbnail is a square of that height,
        // scaled without filtering.
        int altezza_campo_singola = getContext().getResources().getDimensionPixelSize(R.dimen.altezza_campo_doppia);
        int larghezza_campo_singola = getContext().getResources().getDimensionPixelSize(R.dimen.altezza_campo_doppia);

        this.imgAllegato.setVisibility(View.VISIBLE);
        imgAllegato.setImageBitmap(android.graphics.Bitmap.createScaledBitmap(bitmapAllegato, altezza_campo_singola, larghezza_campo_singola, false));

        final String nomeFileFinal = filename;
        // Tapping the thumbnail offers view or delete. The name is captured so both actions act on
        // the file shown at that moment.
        this.imgAllegato.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                String[] scelte = {getContext().getString(R.string.visualizza), getContext().getString(R.string.elimina)};
                Utility.mostraSelezioneDialog("", scelte, getContext(), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            // The read grant lets the external viewer open the content URI from
                            // Utility.getUriForFile.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            File file = new File(DatiUlterioriAttivita.CARTELLA_DATI_ULTERIORI + File.separator + nomeFileFinal);
                            intent.setDataAndType(Utility.getUriForFile(getContext(), file), "image/*");
                            getContext().startActivity(intent);
                        }
                        if (i == 1) {
                            // Deleting clears the image, removes the local file and flags the
                            // field as changed, so getValue then returns "".
                            GOLDatoUlteriore.this.bitmapAllegato = null;
                            imgAllegato.setImageBitmap(null);
                            imgAllegato.setVisibility(GONE);
                            File file = new File(DatiUlterioriAttivita.CARTELLA_DATI_ULTERIORI + File.separator + nomeFileFinal);
                            if (file.exists())
                                file.delete();
                            setFileCambiato(true);
                        }
                    }
                });
            }
        });

    }

    /**
     * Builds the string to save for this field from its current widgets. File and equipment fields
     * return early from their own state.
     */
    public String getValue() {
        String tipo = this.getTipo();
        String ritorno = "";

        if (tipo.equals(GOLDatoUlteriore.CAMPO_TESTO) || tipo.equals(GOLDatoUlteriore.CAMPO_TESTO_SU_PIU_RIGHE))
            ritorno = ((EditText) findViewById(R.id.Testo)).getText().toString();

        if (tipo.equals(GOLDatoUlteriore.CAMPO_NUMERO))
            ritorno = ((EditText) findViewById(R.id.Numero)).getText().toString();

        // The calendar reports an empty date as "0". Any other value is parsed as a long and
        // formatted by Utility.numberToData.
        if (tipo.equals(GOLDatoUlteriore.CAMPO_DATA)) {
            ritorno = ((GOLCalendario) findViewById(R.id.Data)).getValue();
            if (ritorno.equals("0"))
                ritorno = "";
            else
                ritorno = Utility.numberToData(Long.parseLong(ritorno));
        }

        if (tipo.equals(GOLDatoUlteriore.CAMPO_CHECK))
            ritorno = ((CheckBox) findViewById(R.id.checkBox)).isChecked() ? "True" : "False";

        // Checked gives "True" or "True|note", and unchecked gives "" or "|note". The note is
        // trimmed, and _setTipo reads these same shapes back.
        if (tipo.equals(GOLDatoUlteriore.CAMPO_CHECK_CON_NOTA)) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
            EditText testoNota = (EditText) findViewById(R.id.TestoNota);
            if (checkBox.isChecked()) {
                ritorno = "True";
                if (!testoNota.getText().toString().trim().equals("")) {
                    ritorno += "|" + testoNota.getText().toString().trim();
                }
            } else {
                ritorno = "";
                if (!testoNota.getText().toString().trim().equals("")) {
                    ritorno = "|" + testoNota.getText().toString().trim();
                }
            }


        }

        if (tipo.equals(GOLDatoUlteriore.CAMPO_SELECT))
            ritorno = ((TextView) findViewById(R.id.Spinner)).getText().toString();

        // If unchanged, the stored name is returned. If changed, it returns "" after a delete, or
        // the generated upload name when a bitmap is present.
        if (tipo.equals(GOLDatoUlteriore.CAMPO_FILE))
            if (this.isFileCambiato())
                if (this.bitmapAllegato == null)
                    return "";
                else
                    return this.nomeFileUpload;
            else
                return this.val.getAsString("valore");

        // Returns the equipment id held in the row, not the name shown in the spinner.
        if (tipo.equals(GOLDatoUlteriore.CAMPO_ATTREZZATURA)) {
            return this.val.getAsString("valore");
        }

        return ritorno;
    }

    public boolean isFileCambiato() {
        return fileCambiato;
    }

    public void setFileCambiato(boolean fileCambiato) {
        this.fileCambiato = fileCambiato;
    }

    /**
     * Reads the not-applicable checkbox of this field's type. R and unknown types return false.
     */
    public boolean isNonApplicabile() {
        String tipo = this.getTipo();
        boolean ritorno = false;

        if (tipo.equals(GOLDatoUlteriore.CAMPO_TESTO) || tipo.equals(GOLDatoUlteriore.CAMPO_TESTO_SU_PIU_RIGHE))
            ritorno = ((CheckBox) findViewById(R.id.NATesto)).isChecked();

        if (tipo.equals(GOLDatoUlteriore.CAMPO_NUMERO))
            ritorno = ((CheckBox) findViewById(R.id.NANumero)).isChecked();

        if (tipo.equals(GOLDatoUlteriore.CAMPO_DATA))
            ritorno = ((CheckBox) findViewById(R.id.NAData)).isChecked();

        if (tipo.equals(GOLDatoUlteriore.CAMPO_CHECK) || tipo.equals(GOLDatoUlteriore.CAMPO_CHECK_CON_NOTA))
            ritorno = ((CheckBox) findViewById(R.id.NAcheckBox)).isChecked();

        if (tipo.equals(GOLDatoUlteriore.CAMPO_SELECT) || tipo.equals(GOLDatoUlteriore.CAMPO_ATTREZZATURA))
            ritorno = ((CheckBox) findViewById(R.id.NASpinner)).isChecked();

        if (tipo.equals(GOLDatoUlteriore.CAMPO_FILE))
            ritorno = ((CheckBox) findViewById(R.id.NAUpload)).isChecked();

        return ritorno;
    }

    public String getNome() {

        return this.val.getAsString("etichetta");
    }

    public int getIdDatoUlterioreAttivita() {
        return this.val.getAsInteger("idDatoUlterioreAttivita");
    }

    /**
     * The string checks come first so an empty or missing value does not reach getAsInteger; only
     * 1 means writable.
     */
    public boolean isInScrittura() {

        if (this.val.getAsString("scrittura") != null &&
                !this.val.getAsString("scrittura").equals("") && this.val.getAsInteger("scrittura") == 1)
            return true;
        return false;
    }

    /**
     * True only for a writable ScadenziarioSoggetti field with a column set, which is the case the
     * old-mode lock in _setTipo leaves editable.
     */
    public boolean updateCampiCollegati() {
        if (this.val.getAsString("tabCorrispondente").equals("ScadenziarioSoggetti") &&
                !this.val.getAsString("campoTabCorrispondente").equals(""))
            return isInScrittura();
        return false;
    }


    /**
     * In the new mode a link exists only with idCampoAggiuntivo above 0, and that key must be
     * present. In the old mode both table and column must be non-empty, and the id is left at 0.
     */
    public CampoCollegato getCampoCollegato() {
        if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1) {
            int idCampoAggiuntivo = val.getAsInteger("idCampoAggiuntivo");
            if (idCampoAggiuntivo > 0)
                return new CampoCollegato(val.getAsString("tabCorrispondente"), val.getAsString("campoTabCorrispondente"), idCampoAggiuntivo);
            return null;
        } else {
            // Non abilitata la nuova gestione campi aggiuntivi
            if (!val.getAsString("tabCorrispondente").equals("") && !val.getAsString("campoTabCorrispondente").equals(""))
                return new CampoCollegato(val.getAsString("tabCorrispondente"), val.getAsString("campoTabCorrispondente"));
            else
                return null;
        }
    }

    public boolean isCampoFirma() {
        return this.campoFirma;
    }

    /**
     * Types without a checkbox, such as R, fall through the switch unchanged.
     */
    public void setNonApplicabile(boolean valore) {
        String tipo = this.getTipo();

        switch (tipo) {
            case CAMPO_TESTO:
            case CAMPO_TESTO_SU_PIU_RIGHE:
                ((CheckBox) findViewById(R.id.NATesto)).setChecked(valore);
                break;
            case CAMPO_NUMERO:
                ((CheckBox) findViewById(R.id.NANumero)).setChecked(valore);
                break;
            case CAMPO_DATA:
                ((CheckBox) findViewById(R.id.NAData)).setChecked(valore);
                break;
            case CAMPO_CHECK:
            case CAMPO_CHECK_CON_NOTA:
                ((CheckBox) findViewById(R.id.NAcheckBox)).setChecked(valore);
                break;
            case CAMPO_SELECT:
            case CAMPO_ATTREZZATURA:
                ((CheckBox) findViewById(R.id.NASpinner)).setChecked(valore);
                break;
            case CAMPO_FILE:
                ((CheckBox) findViewById(R.id.NAUpload)).setChecked(valore);
                break;
        }
    }

    public void setRaggruppamento(String raggruppamento) {
        this.raggruppamento = raggruppamento;
    }

    public String getRaggruppamento() {
        return this.raggruppamento;
    }

    /**
     * Target table, column and extra-field id of a linked field. An id of 0 comes from the
     * old-mode constructor.
     */
    public static class CampoCollegato {
        private String tabella;
        private String campo;
        private int idCampoAggiuntivo;

        public CampoCollegato(String tabella, String campo, int idCampoAggiuntivo) {
            this.tabella = tabella;
            this.campo = campo;
            this.idCampoAggiuntivo = idCampoAggiuntivo;
        }

        public CampoCollegato(String tabella, String campo) {
            this.tabella = tabella;
            this.campo = campo;
            this.idCampoAggiuntivo = 0;
        }

        public String getTabella() {
            return this.tabella;
        }

        public String getCampo() {
            return this.campo;
        }

        public int getIdCampoAggiuntivo() {
            return this.idCampoAggiuntivo;
        }

        public void setTabella(String tabella) {
            this.tabella = tabella;
        }

        public void setCampo(String campo) {
            this.campo = campo;
        }

        public void setIdCampoAggiuntivo(int idCampoAggiuntivo) {
            this.idCampoAggiuntivo = idCampoAggiuntivo;
        }
    }
}
