/*
 * Collects signatures for a test report tied to an activity or a production activity, with one
 * drawing pad for the customer and one for the operator. Intent extras supply the ids, which pads
 * are enabled, which signatures are mandatory and the initial not-applicable flags.
 * impostaVisibilitaFirma reads stored PNG names from AssModelliDatiUlterioriAttivita and, when the
 * file exists, shows the image instead of the pad. salva renders each drawn pad to a PNG and
 * writes its name into that row, and elimina deletes the files and blanks the names.
 * clienteOperatore records which pad is on screen and decides what the checkbox and reset act on.
 */
package app.outlink.gol;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.outlink.gol.tables.DatabaseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Screen state lives in the fields below: identifiers and flags come from the launching intent in
 * onCreate, and the stored file names are refreshed each time impostaVisibilitaFirma runs.
 */
@SuppressWarnings("deprecation")
public class salvaFirmaReportActivity extends GOLActivity {
    /**
     * Folder where signature PNGs are read and deleted; salva builds the same path inline, so both
     * must stay equal or saved images will not be found again.
     */
    public static final String PERCORSO_FIRME_REPORT = Utility.getStorageDirectory()+File.separator+"GOL"+File.separator+"FirmeReport";
    /**
     * File names read from the database by impostaVisibilitaFirma and used by elimina; elimina
     * sets them to "" after deleting.
     */
    private String nomeFirmaCliente;
    private String nomeFirmaOperatore;
    /**
     * When idAttivitaProduzione is non-zero it takes precedence over idAttivita in every query,
     * update and file name; idTestReport is always part of the row key.
     */
    private int idAttivita=0;
    private int idAttivitaProduzione = 0;
    private int idTestReport=0;
    private ImageView imageViewCliente;
    private ImageView imageViewOperatore;
    private Button buttonReset, buttonSalva, buttonElimina, buttonSalvaChiudi;
    private FrameLayout frameFirmaOperatore;
    private FrameLayout frameFirmaCliente;
    private LinearLayout sceltaOperatore;
    private LinearLayout linearImmaginiFirme;
    private CheckBox checkBoxNonAppl = null;
    private LinearLayout linearNonApplicabile = null;
    private TextView textViewFirmaCliente = null;
    private TextView textViewFirmaOperatore = null;
    /**
     * 0 means the customer pad is shown, 1 the operator pad; set only by mostraCliente and
     * mostraOperatore, and read by reset and the checkbox listener.
     */
    private int clienteOperatore = 0;
    /**
     * Not-applicable flags, initialised from the intent, changed through the checkbox and sent
     * back to the caller by salva.
     */
    private boolean firmaClienteNA=false;
    private boolean firmaOperatoreNA=false;
    /**
     * A mandatory signature blocks salva while its pad is empty and its not-applicable flag is
     * false.
     */
    private boolean firmaClienteObbligatoria=false;
    private boolean firmaOperatoreObbligatoria=false;
    private TextView firmaOperatoreButton;
    private TextView firmaClienteButton;
    private LinearLayout layoutImmagineCliente;
    private LinearLayout layoutImmagineOperatore;

    private TextView separatore;

    /**
     * Letters "C" and/or "O" selecting the enabled pads; while null, impostaVisibilitaFirma loads
     * neither stored signature and impostaFirmeDisponibili is not called.
     */
    private String firmaClienteOp;

    TextView textViewTitolo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view is bound before impostaFirmeDisponibili and impostaVisibilitaFirma run,
        // because both change the visibility of these fields.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.salva_firma_layout);
        setVisualizzazionePopup(10,3);
        idAttivita=getIntent().getIntExtra("idAttivita", 0);
        idAttivitaProduzione=getIntent().getIntExtra("idAttivitaProduzione", 0);
        idTestReport=getIntent().getIntExtra("idTestReport", 0);
        frameFirmaOperatore = (FrameLayout)findViewById(R.id.frameFirmaOperatore);
        frameFirmaCliente = (FrameLayout)findViewById(R.id.frameFirmaCliente);
        sceltaOperatore = (LinearLayout)findViewById(R.id.sceltaOperatore);
        linearImmaginiFirme = (LinearLayout)findViewById(R.id.linearImmaginiFirme);
        buttonReset = (Button)findViewById(R.id.buttonReset);
        buttonSalva = (Button)findViewById(R.id.buttonSalva);
        buttonElimina = (Button)findViewById(R.id.buttonElimina);
        imageViewCliente = (ImageView)findViewById(R.id.imageViewCliente);
        imageViewOperatore = (ImageView)findViewById(R.id.imageViewOperatore);
        buttonSalvaChiudi = (Button)findViewById(R.id.buttonSalvaChiudi);

        firmaClienteNA=getIntent().getBooleanExtra("firmaClienteNA", false);
        firmaOperatoreNA=getIntent().getBooleanExtra("firmaOperatoreNA", false);

        firmaClienteObbligatoria=getIntent().getBooleanExtra("firmaClienteObbligatoria", false);
        firmaOperatoreObbligatoria=getIntent().getBooleanExtra("firmaOperatoreObbligatoria", false);

        checkBoxNonAppl = (CheckBox)findViewById(R.id.checkBoxNonAppl);
        linearNonApplicabile = (LinearLayout)findViewById(R.id.linearNonApplicabile);
        textViewFirmaCliente = (TextView)findViewById(R.id.textViewFirmaCliente);
        textViewFirmaOperatore = (TextView)findViewById(R.id.textViewFirmaOperatore);

        firmaOperatoreButton = (TextView)findViewById(R.id.firmaOperatoreButton);
        firmaClienteButton = (TextView)findViewById(R.id.firmaClienteButton);
        separatore = (TextView)findViewById(R.id.separatoreFirme);

        layoutImmagineCliente = (LinearLayout)findViewById(R.id.layoutImmagineCliente);
        layoutImmagineOperatore = (LinearLayout)findViewById(R.id.layoutImmagineOperatore);

        // Imposta la modalità di input
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        textViewTitolo = (TextView)findViewById(R.id.textViewTitolo);
        // Must run before impostaVisibilitaFirma, which decides from firmaClienteOp which stored
        // signatures to look for.
        if (getIntent().getStringExtra("firmaClienteOp")!=null) {
            //Controllo quale tra operatore e cliente è abilitato alla firma
            firmaClienteOp=getIntent().getStringExtra("firmaClienteOp");
            impostaFirmeDisponibili(firmaClienteOp);

        }
        impostaVisibilitaFirma();

        // The listener is attached only afterwards, so this setChecked changes neither flag.
        checkBoxNonAppl.setChecked(firmaClienteNA);
        // The value goes to the flag of the pad on screen; mostraCliente and mostraOperatore
        // switch clienteOperatore before calling setChecked, so the resulting callback writes the
        // same value back into the matching flag.
        checkBoxNonAppl.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (clienteOperatore==0) {
                firmaClienteNA=isChecked;
            } else {
                firmaOperatoreNA=isChecked;
            }
        });

        // When Utility.isManutenzione reports true, the customer tab label becomes
        // firma_destinatario; try-with-resources closes the handler.
        try(DatabaseHandler db=new DatabaseHandler(this)) {
            if (Utility.isManutenzione(db)) {
                TextView textView = (TextView)findViewById(R.id.firmaClienteButton);
                textView.setText(getString(R.string.firma_destinatario));
            }
        }
    }

    /**
     * Closes without calling setResult here, so a RESULT_OK set by an earlier salva is what the
     * caller receives.
     */
    public void chiudi(View view) {
        finish();
    }

    /**
     * Clears only the pad currently shown, yet unchecks the box and clears both not-applicable
     * flags.
     */
    public void reset(View view) {
        if (clienteOperatore==0) { // Cliente
            final GestureOverlayView gestureOverlayView = findViewById(R.id.signaturePad);
            gestureOverlayView.cancelClearAnimation();
            gestureOverlayView.clear(true);
        } else { // Operatore
            final GestureOverlayView gestureOverlayView = findViewById(R.id.signaturePadOperatore);
            gestureOverlayView.cancelClearAnimation();
            gestureOverlayView.clear(true);
        }
        checkBoxNonAppl.setChecked(false);
        firmaClienteNA = false;
        firmaOperatoreNA = false;
    }

    /**
     * Starts from the drawing state (pads, reset and save visible, delete hidden) and switches a
     * signature to image mode only when its file exists; called from onCreate, after salva and
     * after elimina.
     */
    private void impostaVisibilitaFirma() {
        buttonElimina.setVisibility(View.GONE);
        sceltaOperatore.setVisibility(View.VISIBLE);
        buttonReset.setVisibility(View.VISIBLE);
        buttonSalva.setVisibility(View.VISIBLE);
        ContentValues cv;

        // Row selection, e.g. idAttivitaProduzione 0, idAttivita 12, idTestReport 3 gives
        // "idAttivita=12 and idTestReport = 3".
        DatabaseHandler dh = new DatabaseHandler(this);
        if (idAttivitaProduzione!=0) {
            cv= dh.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where "
                    + "idAttivitaProduzione="+idAttivitaProduzione
                    + " and idTestReport = "+idTestReport
            );
        } else {
            cv= dh.getRecord("Select nomeFirmaCliente,nomeFirmaOperatore from AssModelliDatiUlterioriAttivita where "
                    + "idAttivita="+idAttivita
                    + " and idTestReport = "+idTestReport);
        }
        dh.close();


        // With only one letter enabled the other image area is hidden and the remaining one gets
        // weight 1 to fill the row; with both letters both areas stay.
        if (firmaClienteOp!=null && firmaClienteOp.contains("C") && !firmaClienteOp.contains("O")){
            layoutImmagineOperatore.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutImmagineCliente.getLayoutParams();
            params.weight = 1.0f;
            layoutImmagineCliente.setLayoutParams(params);
        }
        else if (firmaClienteOp!=null && firmaClienteOp.contains("O") && !firmaClienteOp.contains("C")){
            layoutImmagineCliente.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutImmagineOperatore.getLayoutParams();
            params.weight = 1.0f;
            layoutImmagineOperatore.setLayoutParams(params);
        }

        // Controlla se esiste la firma del cliente
        if (firmaClienteOp!=null && firmaClienteOp.contains("C")){
            // The label stays "not inserted" unless a file is found; a null column keeps whatever
            // name the field already held.
            textViewFirmaCliente.setText(getString(R.string.firma_cliente_non_inserita));
            if(cv != null) {
                if (cv.getAsString("nomeFirmaCliente") != null)
                    nomeFirmaCliente = cv.getAsString("nomeFirmaCliente");
            }
            if (nomeFirmaCliente!=null && !nomeFirmaCliente.equals("")) {
                File f=new File(PERCORSO_FIRME_REPORT+File.separator+nomeFirmaCliente);
                // A name in the database without a file on disk leaves the drawing pad in place.
                if (f.exists()) {
                    imageViewCliente.setImageBitmap(BitmapFactory.decodeFile(PERCORSO_FIRME_REPORT+"/"+nomeFirmaCliente));
                    imageViewCliente.setVisibility(View.VISIBLE);
                    linearImmaginiFirme.setVisibility(View.VISIBLE);
                    frameFirmaCliente.setVisibility(View.GONE);
                    buttonElimina.setVisibility(View.VISIBLE);
                    buttonSalvaChiudi.setVisibility(View.VISIBLE);

                    // In image mode only delete and save-and-close remain; the drawing controls
                    // and the not-applicable option are hidden.
                    buttonReset.setVisibility(View.GONE);
                    buttonSalva.setVisibility(View.GONE);
                    sceltaOperatore.setVisibility(View.GONE);
                    linearNonApplicabile.setVisibility(View.GONE);
                    textViewFirmaCliente.setText(getString(R.string.firma_cliente));
                }
            }
        }
        // Controlla se esiste la firma dell'operatore
        if (firmaClienteOp!=null && firmaClienteOp.contains("O")){
            // Same flow as the customer block, using nomeFirmaOperatore and the operator views.
            textViewFirmaOperatore.setText(getString(R.string.firma_operatore_non_inserita));
            if(cv != null) {
                if (cv.getAsString("nomeFirmaOperatore") != null)
                    nomeFirmaOperatore = cv.getAsString("nomeFirmaOperatore");
            }
            if (nomeFirmaOperatore!=null && !nomeFirmaOperatore.equals("")) {
                File f=new File(PERCORSO_FIRME_REPORT+File.separator+nomeFirmaOperatore);
                if (f.exists()) {
                    imageViewOperatore.setImageBitmap(BitmapFactory.decodeFile(PERCORSO_FIRME_REPORT+"/"+nomeFirmaOperatore));

                    imageViewOperatore.setVisibility(View.VISIBLE);
                    linearImmaginiFirme.setVisibility(View.VISIBLE);
                    frameFirmaOperatore.setVisibility(View.GONE);
                    buttonElimina.setVisibility(View.VISIBLE);
                    buttonSalvaChiudi.setVisibility(View.VISIBLE);

                    buttonReset.setVisibility(View.GONE);
                    buttonSalva.setVisibility(View.GONE);
                    sceltaOperatore.setVisibility(View.GONE);
                    linearNonApplicabile.setVisibility(View.GONE);
                    textViewFirmaOperatore.setText(getString(R.string.firma_operatore));
                }
            }
        }
    }
    
    public void salva(View view) {
        String nomeFoto = "";
        boolean esegui=false;
        // Customer is checked before operator and each failed check returns at once, so only one
        // dialog shows and nothing is written.
        final GestureOverlayView gestureOverlayView = findViewById(R.id.signaturePad);
        final GestureOverlayView gestureOverlayViewOperatore = findViewById(R.id.signaturePadOperatore);
        if (gestureOverlayView.getGesture()==null && firmaClienteObbligatoria && !firmaClienteNA) {
            Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.manca_firma_cliente), this, getString(R.string.ok));
            sceltaOperatore.setVisibility(View.VISIBLE);
            linearImmaginiFirme.setVisibility(View.GONE);
            return;
        }
        if(gestureOverlayViewOperatore.getGesture()==null && firmaOperatoreObbligatoria && !firmaOperatoreNA){
            Utility.mostraDialog(getString(R.string.attenzione), getString(R.string.manca_firma_operatore), this, getString(R.string.ok));
            sceltaOperatore.setVisibility(View.VISIBLE);
            linearImmaginiFirme.setVisibility(View.GONE);
            return;
        }
        // The row id is looked up with the same precedence rule as impostaVisibilitaFirma;
        // returning here skips setResult and leaves the screen open.
        try(DatabaseHandler db=new DatabaseHandler(this)) {
            ContentValues cd;
            int idAssModelliDatiUlterioriAttivita = 0;
            if (idAttivitaProduzione!=0) {
                cd=db.getRecord("select idAssModelliDatiUlterioriAttivita from AssModelliDatiUlterioriAttivita where idAttivitaProduzione = "+idAttivitaProduzione + " and idTestReport = "+idTestReport);
            } else {
                cd=db.getRecord("select idAssModelliDatiUlterioriAttivita from AssModelliDatiUlterioriAttivita where idAttivita = "+idAttivita + " and idTestReport = "+idTestReport);
            }
            // A null id and an id of 0 are both treated as no row.
            if (cd.get("idAssModelliDatiUlterioriAttivita")!=null && cd.getAsInteger("idAssModelliDatiUlterioriAttivita")!=0) {
                idAssModelliDatiUlterioriAttivita=cd.getAsInteger("idAssModelliDatiUlterioriAttivita");
            }
            // Senza un record associato non c'è nulla da aggiornare.
            if (idAssModelliDatiUlterioriAttivita==0) return;
            // The pad's drawing cache is copied into a bitmap and saved as PNG, e.g.
            // idAttivitaProduzione 7 and idTestReport 2 give firmaTRC_7_2.png; the name is fixed
            // per row, so a new save overwrites the old file, since createNewFile leaves an
            // existing file and FileOutputStream truncates it.
            if(gestureOverlayView.getGesture() != null) {
                gestureOverlayView.setDrawingCacheEnabled(true);
                final Bitmap bmp = Bitmap.createBitmap(gestureOverlayView.getDrawingCache());
                try {
                    File mediaFolder = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FirmeReport");
                    if (!mediaFolder.exists()) {
                        mediaFolder.mkdirs();
                    }
                    if (idAttivitaProduzione != 0)
                        nomeFoto = "firmaTRC_" + idAttivitaProduzione+ "_" +idTestReport + ".png";
                    else
                        nomeFoto = "firmaTRC_" + idAttivita+ "_" +idTestReport + ".png";

                    File fileFoto = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FirmeReport"+File.separator+nomeFoto);  // Crea un file vuoto per l'immagine
                    fileFoto.createNewFile();

                    FileOutputStream fileoutputstream = new FileOutputStream(fileFoto);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileoutputstream);
                    fileoutputstream.flush();
                    fileoutputstream.close();
                    // The row gets the file name, the current time from Utility.dataOraToNumber
                    // and daSincronizzare set to 1.
                    ContentValues b = new ContentValues();
                    b.put("nomeFirmaCliente", nomeFoto);
                    b.put("DataModifica", Utility.dataOraToNumber( Calendar.getInstance()));
                    b.put("daSincronizzare", 1);
                    db.getReadableDatabase().update("AssModelliDatiUlterioriAttivita", b, "idAssModelliDatiUlterioriAttivita = "+ idAssModelliDatiUlterioriAttivita,null);
                    esegui=true;
                } catch (Exception e) {
                    Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
                }
            }

            // Operator pad follows the same steps, writing the firmaTRO_ file and the
            // nomeFirmaOperatore column.
            if (gestureOverlayViewOperatore.getGesture()!=null) {
                gestureOverlayViewOperatore.setDrawingCacheEnabled(true);
                final Bitmap bmp = Bitmap.createBitmap(gestureOverlayViewOperatore.getDrawingCache());
                try {
                    File mediaFolder = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FirmeReport");
                    if (!mediaFolder.exists()) {
                        mediaFolder.mkdirs();
                    }
                    // This name is built like the client one, e.g. "firmaTRO_12_3.png".
                    if (idAttivitaProduzione != 0)
                        nomeFoto = "firmaTRO_" + idAttivitaProduzione+ "_" +idTestReport + ".png";
                    else
                        nomeFoto = "firmaTRO_" + idAttivita+ "_" +idTestReport + ".png";
                    File fileFoto = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FirmeReport"+File.separator+nomeFoto);  // Crea un file vuoto per l'immagine
                    fileFoto.createNewFile();

                    FileOutputStream fileoutputstream = new FileOutputStream(fileFoto);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fileoutputstream);
                    fileoutputstream.flush();
                    fileoutputstream.close();
                    ContentValues b = new ContentValues();
                    b.put("nomeFirmaOperatore", nomeFoto);
                    b.put("DataModifica", Utility.dataOraToNumber( Calendar.getInstance()));
                    b.put("daSincronizzare", 1);
                    db.getReadableDatabase().update("AssModelliDatiUlterioriAttivita", b, "idAssModelliDatiUlterioriAttivita = "+ idAssModelliDatiUlterioriAttivita,null);
                    esegui=true;
                } catch (Exception e) {
                    Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show();
                }
            }
        }

        // The launching intent itself is returned, so the caller receives its own extras plus the
        // two not-applicable flags.
        Intent returnIntent = getIntent();
        returnIntent.putExtra("firmaClienteNA",firmaClienteNA);
        returnIntent.putExtra("firmaOperatoreNA",firmaOperatoreNA);
        setResult(Activity.RESULT_OK,returnIntent);

        // Closes only when nothing was saved and each signature is either optional or marked not
        // applicable; otherwise the view is refreshed to show the saved images. E.g. both optional
        // and nothing drawn closes; a drawn customer signature sets esegui and keeps the screen
        // open.
        if(!esegui &&
                (!firmaClienteObbligatoria || firmaClienteNA) &&
                (!firmaOperatoreObbligatoria || firmaOperatoreNA))
            finish();
        else {
            impostaVisibilitaFirma();
        }
    }

    /**
     * For each stored name whose file exists, deletes the file and blanks the column in the row
     * chosen by the same id precedence; names without a file leave the database unchanged.
     */
    public void elimina(View view) throws Exception {
        if(nomeFirmaCliente != null) {
            File file = new File(PERCORSO_FIRME_REPORT + File.separator + nomeFirmaCliente);
            if (file.exists()) {
                file.delete();
                DatabaseHandler dh = new DatabaseHandler(this);
                ContentValues cv = new ContentValues();
                cv.put("nomeFirmaCliente", "");
                cv.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                cv.put("daSincronizzare", 1);
                if (idAttivitaProduzione != 0)
                    dh.getReadableDatabase().update("AssModelliDatiUlterioriAttivita", cv, "idAttivitaProduzione = " + idAttivitaProduzione + " and idTestReport = " + idTestReport, null);
                else
                    dh.getReadableDatabase().update("AssModelliDatiUlterioriAttivita", cv, "idAttivita = " + idAttivita + " and idTestReport = " + idTestReport, null);
                dh.close();
            }
        }

        if(nomeFirmaOperatore != null) {
            File file = new File(PERCORSO_FIRME_REPORT + File.separator + nomeFirmaOperatore);
            if (file.exists()) {
                file.delete();
                DatabaseHandler dh = new DatabaseHandler(this);
                ContentValues cv = new ContentValues();
                cv.put("nomeFirmaOperatore", "");
                cv.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                cv.put("daSincronizzare", 1);
                if (idAttivitaProduzione != 0)
                    dh.getReadableDatabase().update("AssModelliDatiUlterioriAttivita", cv, "idAttivitaProduzione = " + idAttivitaProduzione + " and idTestReport = " + idTestReport, null);
                else
                    dh.getReadableDatabase().update("AssModelliDatiUlterioriAttivita", cv, "idAttivita = " + idAttivita + " and idTestReport = " + idTestReport, null);

                dh.close();
            }
        }
        // Names are blanked before impostaVisibilitaFirma runs, and the updated rows now hold "",
        // so it comes back in drawing mode.
        nomeFirmaCliente = "";
        nomeFirmaOperatore = "";
        imageViewOperatore.setImageBitmap(null);
        imageViewCliente.setImageBitmap(null);
        linearImmaginiFirme.setVisibility(View.GONE);
        buttonSalvaChiudi.setVisibility(View.GONE);
        linearNonApplicabile.setVisibility(View.VISIBLE);
        // mostraCliente is handed the customer label because it recolours the view it receives.
        mostraCliente(findViewById(R.id.firmaClienteButton));
        impostaVisibilitaFirma();
        // With clienteOperatore now 0 the listener clears firmaClienteNA; the next lines clear
        // both flags explicitly.
        checkBoxNonAppl.setChecked(false);
        firmaClienteNA = false;
        firmaOperatoreNA = false;
    }

    public void mostraOperatore(View view) {
        ((TextView)findViewById(R.id.firmaOperatoreButton)).setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        ((TextView)findViewById(R.id.firmaClienteButton)).setTextColor(getResources().getColor(android.R.color.darker_gray));
        // clienteOperatore is set before setChecked so the checkbox callback updates the operator
        // flag rather than the customer one.
        frameFirmaOperatore.setVisibility(View.VISIBLE);
        frameFirmaCliente.setVisibility(View.GONE);
        clienteOperatore=1;
        checkBoxNonAppl.setChecked(firmaOperatoreNA);
    }

    public void mostraCliente(View view) {
        ((TextView)view).setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
        ((TextView)findViewById(R.id.firmaOperatoreButton)).setTextColor(getResources().getColor(android.R.color.darker_gray));
        // Shows the stored customer flag on the shared checkbox after switching clienteOperatore
        // to 0.
        frameFirmaCliente.setVisibility(View.VISIBLE);
        frameFirmaOperatore.setVisibility(View.GONE);
        clienteOperatore=0;
        checkBoxNonAppl.setChecked(firmaClienteNA);
    }

    public void impostaFirmeDisponibili(String firmaClienteOp){
        // Substring checks, so "CO" and "OC" both enable both pads and leave the customer tab as
        // default; only "O" opens the operator pad and hides the customer label and separator,
        // only "C" hides the operator label.
        if (!(firmaClienteOp.contains("O") && firmaClienteOp.contains("C"))){
            if (firmaClienteOp.contains("O")){
                mostraOperatore(findViewById(R.id.firmaOperatoreButton));
                firmaClienteButton.setVisibility(View.GONE);
                separatore.setVisibility(View.GONE);
            }
            else if (firmaClienteOp.contains("C")){
                firmaOperatoreButton.setVisibility(View.GONE);
                separatore.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Closes the screen; the RESULT_OK set by the preceding salva is kept.
     */
    public void salvaChiudi(View view) {
        finish();
    }
}
