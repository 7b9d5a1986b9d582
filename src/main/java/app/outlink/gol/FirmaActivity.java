/*
 * Collects a customer signature and an operator signature for every work report whose id arrives
 * in the intent, using one tab per signer. Each tab shows either a drawing pad or the stored image
 * from PERCORSO_FIRME; saving turns the drawn gesture into a PNG and writes its file name and the
 * signer's name onto every selected Rapportini row. A customer signature can also come from a
 * camera photo, which is cropped first, or from gallery images. When the company enables it, a
 * saved signature is then offered to the linked test reports still unsigned, and each chosen one
 * gets its own copy of the file.
 */
package app.outlink.gol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.AssModelliDatiUlterioriAttivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.Rapportini;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The two hooks below are inherited from GOLActivity. Rotation is allowed here, so
 * onSaveInstanceState and onRestoreInstanceState must carry the open tab and any strokes drawn but
 * not yet saved.
 */
public class FirmaActivity extends GOLActivity {

    /**
     * Request code for ListaTestReportActivity. onActivityResult reads the selected test reports
     * back under this code.
     */
    private static final int REQUEST_CODE_FIRMA_TEST_REPORT = 1;

    /**
     * Request code for the camera or gallery chooser started by firmaConFoto.
     */
    private static final int REQUEST_CODE_FIRMA_CON_FOTO = 2;
    /**
     * The folder that holds every signature image. The Rapportini columns store only bare file
     * names, which are resolved against this path. It is computed once, when the class loads.
     */
    public static final String PERCORSO_FIRME = Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "Firme";
    /**
     * A bare file name, not a path. It is null until read from the database, and elimina resets it
     * to "". Every use checks it for null or empty before building a File from it.
     */
    private String nomeFirmaCliente = null;
    private String nomeFirmaOperatore = null;
    /**
     * Distinct report ids taken from the intent. Names are always read from the first element,
     * while every save writes to all of them. At least one id is therefore required.
     */
    private ArrayList<Integer> rapportiniDaFirmare = null;
    /**
     * Shared by several methods. onCreate, salva and pulisci point it at the customer pad, while
     * salvaOp and pulisciOp point it at the operator pad. Its target depends on which of these ran
     * last.
     */
    private GestureOverlayView gestureView;
    private Gesture mCurrentGesture = null;
    /**
     * True only while onCreate selects the first tab. It stops mostraCliente and mostraOperatore
     * from saving the tab being left during startup.
     */
    private boolean onCreate = false;
    private ImageView imageViewFirmaCliente = null;
    /**
     * Request code for the CropImage result. It is used after a camera photo.
     */
    private static final int REQUEST_CODE_AFTER_CROP_IMAGE = 3;
    /**
     * EXIF data of the temporary camera photo. It is read just before the photo is handed to
     * CropImage.
     */
    private ExifInterface exifTemp = null;


    @Override
    protected boolean isAnimazionePopup() {
        return false;
    }

    @Override
    protected boolean permettiRotazione() {
        return true;
    }

    /**
     * Builds the screen from the intent's report list. It then loads any stored signatures, fills
     * in the signer names, picks a tab, sizes the pads and wires the tap on the customer image.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(50, 7);
        setContentView(R.layout.activity_firma);
        imageViewFirmaCliente = findViewById(R.id.imageViewFirmaCliente);
        // The "rapportini" extra is a list of ContentValues, each with idRapportino. Repeated ids
        // are dropped so each report is updated once. For example, ids 5, 5, 8 become [5, 8].
        rapportiniDaFirmare = new ArrayList<Integer>();
        ArrayList<ContentValues> litaRapportini = this.getIntent().getParcelableArrayListExtra("rapportini");
        boolean nascondiFirmaCliente = false;
        for (int i = 0; i < litaRapportini.size(); i++) {
            ContentValues val = litaRapportini.get(i);
            Integer idRapportino = val.getAsInteger("idRapportino");
            idRapportino.intValue();
            if (!rapportiniDaFirmare.contains(idRapportino)) {
                rapportiniDaFirmare.add(idRapportino);
            }
        }

        // Both signature views are set before a tab is chosen. This way each panel already shows
        // either the stored image or an empty pad.
        impostaVisibilitaFirma();
        impostaVisibilitaFirmaOp();

        ContentValues rappotrino = null;
        // Reads the first report and the company flag that can hide the customer tab. The
        // try-with-resources closes the handler before the views are filled.
        try (DatabaseHandler dh = new DatabaseHandler(this)) {
            rappotrino = dh.getRecord("Select * from Rapportini where idRapportino=" + String.valueOf(rapportiniDaFirmare.get(0)));

            ContentValues reocordditta = dh.getRecord("select nascondiFirmaClienteRapp from Ditte where idDitta = "
                    + Sessione.getIdDitta());
            if (reocordditta != null && reocordditta.get("nascondiFirmaClienteRapp") != null) {
                nascondiFirmaCliente = reocordditta.getAsBoolean("nascondiFirmaClienteRapp");
            }
        }

        if (rappotrino != null) {
            // imposta il nome del tecnico
            String nomeOperatore = Sessione.getNomeContatto();
            if (nomeOperatore != null) {
                ((TextView) findViewById(R.id.editTextFirmatario2)).setText(nomeOperatore);
            }

            if (rappotrino.getAsString("firmatarioOperatore") != null) {
                ((TextView) findViewById(R.id.editTextFirmatario2)).setText(rappotrino.getAsString("firmatarioOperatore"));
            }
            // imposta il nome del referente
            String nomeFirmaCliente = rappotrino.getAsString("firmatarioCliente");
            if (nomeFirmaCliente != null && !nomeFirmaCliente.isEmpty()) {
                ((TextView) findViewById(R.id.editTextFirmatario)).setText(nomeFirmaCliente);
            } else {
                // If no customer name is stored, it falls back to the reference contact of the
                // activities linked to the first report. In SQLite, nome || ' ' || cognome is NULL
                // when either part is NULL, and the check below then rejects it.
                try (DatabaseHandler dh = new DatabaseHandler(getApplicationContext())) {
                    ContentValues nomeFirmatario = dh.getRecord("SELECT nome || ' ' || cognome as nomeFirmatarioCliente from Attivita"
                            + " left join Contatti on Attivita.idContattoDiRiferimentoDelCliente = Contatti.idContatto "
                            + " where idAttivita in (SELECT idAttivita from RapportiniDettaglio"
                            + " where idRapportino = " + String.valueOf(rapportiniDaFirmare.get(0))+") ");
                    if (nomeFirmatario != null && nomeFirmatario.size() > 0 && nomeFirmatario.get("nomeFirmatarioCliente") != null && !nomeFirmatario.getAsString("nomeFirmatarioCliente").equals("")) {
                        ((TextView) findViewById(R.id.editTextFirmatario)).setText(nomeFirmatario.getAsString("nomeFirmatarioCliente"));
                    }
                }
            }
        }

        // After a rotation the saved key "c" or "o" reopens the same tab. The onCreate flag is
        // raised around the call so that switching tabs does not run salva or salvaOp during
        // startup.
        if (savedInstanceState != null && savedInstanceState.containsKey("tabselezionata")) {
            String tabselezionata = savedInstanceState.getString("tabselezionata");
            if (tabselezionata.equals("c")) {
                onCreate = true;
                View v = findViewById(R.id.firmaClienteButton);
                mostraCliente(v);
                onCreate = false;

            }

            if (tabselezionata.equals("o")) {
                onCreate = true;
                View v = findViewById(R.id.firmaOperatoreButton);
                mostraOperatore(v);
                onCreate = false;
            }
        } else {
            // On a fresh start the "tabfirma" extra decides. Null or "cliente" opens the customer
            // tab and "operatore" opens the operator tab. Any other value selects neither, so the
            // layout's own visibility remains.
            String tabfirma = getIntent().getStringExtra("tabfirma");
            if (tabfirma == null || tabfirma.equals("cliente")) {
                onCreate = true;
                View v = findViewById(R.id.firmaClienteButton);
                mostraCliente(v);
                onCreate = false;
            }

            if (tabfirma != null && tabfirma.equals("operatore")) {
                onCreate = true;
                View v = findViewById(R.id.firmaOperatoreButton);
                mostraOperatore(v);
                onCreate = false;
            }

        }
        /**
         * Recupero le dimensioni del video per valorizzare le dimensioni del FramLayout
         * dimensioni schermo
         * height
         * width
         */
        // Impostata altezza normale su orientamento portrait, su landscape occupa circa metà altezza dello schermo
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int altezza_firma = getResources().getDimensionPixelSize(R.dimen.altezza_firma);
            findViewById(R.id.framLayoutFirma).getLayoutParams().height = altezza_firma;
            findViewById(R.id.framLayoutFirmaOp).getLayoutParams().height = altezza_firma;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;
            findViewById(R.id.framLayoutFirma).getLayoutParams().height = (int) (height / 2.2);
            findViewById(R.id.framLayoutFirmaOp).getLayoutParams().height = (int) (height / 2.2);
        }
        // Looked up only after the tab is chosen. Running mostraCliente earlier is harmless
        // because the onCreate flag skips salvaOp.
        gestureView = (GestureOverlayView) findViewById(R.id.signaturePad);
        // Only the tab button and its separator are hidden. The panel visibility set above is left
        // as it is.
        if (nascondiFirmaCliente) {
            findViewById(R.id.firmaClienteButton).setVisibility(View.GONE);
            findViewById(R.id.separator).setVisibility(View.GONE);
        }
        // Tapping the customer image replaces the signature with a photo. If a stored file exists,
        // it is deleted only after the user confirms, and then firmaConFoto starts. Here
        // nomeFirmaCliente is the field, because the local of the same name is out of scope.
        imageViewFirmaCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nomeFirmaCliente != null && !nomeFirmaCliente.equals("")) {
                    File f = new File(PERCORSO_FIRME + File.separator + nomeFirmaCliente);
                    if (f.exists()) {
                        Utility.mostraConfermaDialog(FirmaActivity.this, getString(R.string.attenzione),
                                getString(R.string.conferma_cancellazione_firma), getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            f.delete();
                                            firmaConFoto();
                                        }
                                    }
                                });

                    } else {
                        firmaConFoto();
                    }
                } else {
                    firmaConFoto();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the selected view into outState so we know what tab was selected
        GestureOverlayView gestureView = (GestureOverlayView) findViewById(R.id.signaturePad);
        if (findViewById(R.id.linearOperatore).getVisibility() == View.VISIBLE) {
            savedInstanceState.putString("tabselezionata", "o");
        } else {
            savedInstanceState.putString("tabselezionata", "c");
        }
        savedInstanceState.putParcelable("gesture", gestureView.getGesture());
        GestureOverlayView gestureViewOp = (GestureOverlayView) findViewById(R.id.signaturePadOperatore);
        savedInstanceState.putParcelable("gestureOp", gestureViewOp.getGesture());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * First resets the customer panel to pad mode, then switches to image mode only if the first
     * report names a file that exists on disk. The field is overwritten only when the column is
     * non-null. So after elimina the field keeps "" and the pad stays visible.
     */
    private void impostaVisibilitaFirma() {
        ImageView imageView = (ImageView) findViewById(R.id.imageView1);
        imageView.setVisibility(View.GONE);
        findViewById(R.id.framLayoutFirma).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonPulisci).setVisibility(View.VISIBLE);
        // Opens and closes its own handler, independent of any handler the caller holds.
        DatabaseHandler dh = new DatabaseHandler(this);
        ContentValues rappotrino = dh.getRecord("Select nomeFirmaCliente from Rapportini where idRapportino=" + String.valueOf(rapportiniDaFirmare.get(0)));
        dh.close();
        if (rappotrino != null && rappotrino.getAsString("nomeFirmaCliente") != null) {
            nomeFirmaCliente = rappotrino.getAsString("nomeFirmaCliente");
        }
        if (nomeFirmaCliente != null && !nomeFirmaCliente.equals("")) {
            String path = PERCORSO_FIRME;
            if (new File(path + File.separator + nomeFirmaCliente).exists()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(path + "/" + nomeFirmaCliente));
                imageView.setVisibility(View.VISIBLE);
                findViewById(R.id.framLayoutFirma).setVisibility(View.GONE);
                findViewById(R.id.buttonPulisci).setVisibility(View.GONE);
            }

        }

    }

    /**
     * The operator counterpart of impostaVisibilitaFirma. It follows the same reset-then-show
     * order for the operator image, pad and clear button, using nomeFirmaOperatore.
     */
    private void impostaVisibilitaFirmaOp() {
        ImageView imageView = (ImageView) findViewById(R.id.imageViewFirmaOperatore);
        imageView.setVisibility(View.GONE);
        findViewById(R.id.framLayoutFirmaOp).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonPulisciOp).setVisibility(View.VISIBLE);
        DatabaseHandler dh = new DatabaseHandler(this);
        ContentValues rappotrino = dh.getRecord("Select nomeFirmaOperatore from Rapportini where idRapportino=" + String.valueOf(rapportiniDaFirmare.get(0)));
        dh.close();
        if (rappotrino != null && rappotrino.getAsString("nomeFirmaOperatore") != null) {
            nomeFirmaOperatore = rappotrino.getAsString("nomeFirmaOperatore");
        }
        if (nomeFirmaOperatore != null && !nomeFirmaOperatore.equals("")) {
            String path = PERCORSO_FIRME;
            if (new File(path + File.separator + nomeFirmaOperatore).exists()) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(path + "/" + nomeFirmaOperatore));
                imageView.setVisibility(View.VISIBLE);
                findViewById(R.id.framLayoutFirmaOp).setVisibility(View.GONE);
                findViewById(R.id.buttonPulisciOp).setVisibility(View.GONE);
            }

        }

    }

    /**
     * Restores strokes that were drawn but unsaved. Each setGesture is posted to the pad's message
     * queue rather than called directly. At this point gestureView still holds the customer pad
     * assigned in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Restore the client's drawn signature
        final Gesture gesture = savedState.getParcelable("gesture");
        if (gesture != null) {
            gestureView.post(new Runnable() {
                public void run() {
                    gestureView.setGesture(gesture);
                }
            });
        }
        // Restore the operator's drawn signature
        final Gesture gestureOp = savedState.getParcelable("gestureOp");
        if (gestureOp != null) {
            final GestureOverlayView gestureViewOp = (GestureOverlayView) findViewById(R.id.signaturePadOperatore);
            gestureViewOp.post(new Runnable() {
                public void run() {
                    gestureViewOp.setGesture(gestureOp);
                }
            });
        }
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Always reports RESULT_OK to the caller, whether or not anything was saved.
     */
    public void chiudi(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Saves the customer tab. With a drawing on a visible pad, it writes a new PNG and updates
     * every report; otherwise it stores only the typed signer name. Either way it then checks for
     * test reports to sign.
     */
    public void salva(View v) {

        String path = PERCORSO_FIRME;
        // File.mkdir creates only the last folder. The parent GOL folder must already exist for
        // this to succeed.
        if (!new File(path).exists()) {
            (new File(path)).mkdir();
        }
        DatabaseHandler dh = new DatabaseHandler(this);
        gestureView = (GestureOverlayView) findViewById(R.id.signaturePad);
        // The drawing is saved only when the pad holds a gesture and its frame is visible. A
        // visible frame means no stored image is currently displayed.
        if (gestureView != null && gestureView.getGesture() != null && findViewById(R.id.framLayoutFirma).getVisibility() == View.VISIBLE) {
            Bitmap bitmap;

            gestureView.setDrawingCacheEnabled(true);
            // The pad is rendered through its drawing cache and scaled to a fixed 746 by 250
            // pixels, whatever the pad's on-screen size. The cache is disabled again right after.
            bitmap = Bitmap.createScaledBitmap(gestureView.getDrawingCache(), 746, 250,
                    true);
            gestureView.setDrawingCacheEnabled(false);

            // The previous file is removed before a new name is made, so only one customer image
            // per save remains in the folder.
            if (nomeFirmaCliente != null && !nomeFirmaCliente.equals("") && (new File(path
                    + File.separator + nomeFirmaCliente)).exists()) {
                (new File(path + File.separator
                        + nomeFirmaCliente)).delete();
            }

            try {
                // The new name is the timestamp number from Utility.dataOraToNumber, then "_", the
                // session contact id and "_CL.png". For example, timestamp T and contact 42 give
                // "T_42_CL.png".
                nomeFirmaCliente = Utility.dataOraToNumber(Calendar.getInstance())
                        + "_" + Sessione.getidContatto() + "_CL.png";
                File f = new File(path + File.separator + nomeFirmaCliente);
                f.createNewFile();

                FileOutputStream ostream = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                ostream.flush();
                ostream.close();

                    // Every selected report gets the same file and signer name, and
                    // daSincronizzare is set to 1.
                    for (int i = 0; i < rapportiniDaFirmare.size(); i++) {
                        ContentValues values = new ContentValues();
                        values.put("daSincronizzare", 1);
                        values.put("firmatarioCliente", ((TextView) findViewById(R.id.editTextFirmatario)).getText().toString());
                        values.put("nomeFirmaCliente", nomeFirmaCliente);
                        ContentValues where = new ContentValues();
                        where.put("idRapportino", rapportiniDaFirmare.get(i));
                        dh.update(new Rapportini(), values, where);
                    }

                // Reloading switches the tab to image mode. Clearing the pad keeps the saved
                // strokes from being restored or saved a second time.
                impostaVisibilitaFirma();
                gestureView.cancelClearAnimation();
                gestureView.clear(true);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // No new drawing was made, so only the signer name is written and daSincronizzare is
            // left untouched.
            for (int i = 0; i < rapportiniDaFirmare.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("firmatarioCliente", ((TextView) findViewById(R.id.editTextFirmatario)).getText().toString());
                ContentValues where = new ContentValues();
                where.put("idRapportino", rapportiniDaFirmare.get(i));
                dh.update(new Rapportini(), values, where);
            }
        }

        // This runs on both branches but does nothing while no customer file name is set. It may
        // start ListaTestReportActivity; the handler is closed right after, without waiting for
        // that result.
        firmaTestReport(true, dh);
        dh.close();
    }

    /**
     * Removes the customer signature file. On every report it clears the file name to NULL and the
     * signer to "", and resets daSincronizzare to 0. Setting the field to "" before the reload
     * makes impostaVisibilitaFirma show the empty pad.
     */
    public void elimina(View v) throws Exception {
        String path = PERCORSO_FIRME;
        if (nomeFirmaCliente != null && (new File(path + File.separator
                + nomeFirmaCliente)).exists()) {
            (new File(path + File.separator
                    + nomeFirmaCliente)).delete();
        }
        DatabaseHandler dh = new DatabaseHandler(this);
            for (int i = 0; i < rapportiniDaFirmare.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("daSincronizzare", 0);
                values.put("firmatarioCliente", "");
                values.putNull("nomeFirmaCliente");
                ContentValues where = new ContentValues();
                where.put("idRapportino", rapportiniDaFirmare.get(i));
                dh.update(new Rapportini(), values, where);
            }
        dh.close();
        nomeFirmaCliente = "";
        impostaVisibilitaFirma();
        impostaVisibilitaFirmaOp();
        ((TextView) findViewById(R.id.editTextFirmatario)).setText("");

    }

    /**
     * Stops any fade already running on the customer pad, then clears its strokes with animation.
     * Nothing is written to disk or to the database.
     */
    public void pulisci(View v) {
        mCurrentGesture = null;
        gestureView = (GestureOverlayView) findViewById(R.id.signaturePad);
        gestureView.cancelClearAnimation();
        gestureView.clear(true);
    }

    /**
     * The operator counterpart of salva. It produces "_OP.png" files and writes
     * firmatarioOperatore and nomeFirmaOperatore. Unlike salva, it never sets daSincronizzare. Its
     * handler is closed by try-with-resources after firmaTestReport.
     */
    public void salvaOp(View v) {

        String path = PERCORSO_FIRME;
        if (!new File(path).exists()) {
            (new File(path)).mkdir();
        }
        try (DatabaseHandler dh = new DatabaseHandler(this)) {
            gestureView = (GestureOverlayView) findViewById(R.id.signaturePadOperatore);
            // Unlike salva, there is no null check on the pad here. The layout must contain
            // signaturePadOperatore.
            if (gestureView.getGesture() != null && findViewById(R.id.framLayoutFirmaOp).getVisibility() == View.VISIBLE) {
                Bitmap bitmap;

                gestureView.setDrawingCacheEnabled(true);
                bitmap = Bitmap.createScaledBitmap(gestureView.getDrawingCache(), 746, 250,
                        true);
                gestureView.setDrawingCacheEnabled(false);

                if (nomeFirmaOperatore != null && !nomeFirmaOperatore.equals("") && (new File(path
                        + File.separator + nomeFirmaOperatore)).exists()) {
                    (new File(path + File.separator
                            + nomeFirmaOperatore)).delete();
                }

                try {
                    // Built the same way as the customer name, ending in "_OP.png". For example,
                    // timestamp T and contact 42 give "T_42_OP.png".
                    nomeFirmaOperatore = Utility.dataOraToNumber(Calendar.getInstance())
                            + "_" + Sessione.getidContatto() + "_OP.png";
                    File f = new File(path + File.separator + nomeFirmaOperatore);
                    f.createNewFile();

                    FileOutputStream ostream = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                    ostream.flush();
                    ostream.close();

                        for (int i = 0; i < rapportiniDaFirmare.size(); i++) {
                            ContentValues values = new ContentValues();
                            values.put("firmatarioOperatore", ((TextView) findViewById(R.id.editTextFirmatario2)).getText().toString());
                            values.put("nomeFirmaOperatore", nomeFirmaOperatore);
                            ContentValues where = new ContentValues();
                            where.put("idRapportino", rapportiniDaFirmare.get(i));
                            dh.update(new Rapportini(), values, where);
                        }

                    impostaVisibilitaFirmaOp();
                    gestureView.cancelClearAnimation();
                    gestureView.clear(true);
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                // With nothing new drawn, only the operator signer name is stored on each report.
                for (int i = 0; i < rapportiniDaFirmare.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("firmatarioOperatore", ((TextView) findViewById(R.id.editTextFirmatario2)).getText().toString());
                    ContentValues where = new ContentValues();
                    where.put("idRapportino", rapportiniDaFirmare.get(i));
                    dh.update(new Rapportini(), values, where);
                }
            }
            firmaTestReport(false, dh);
        }
    }

    public void pulisciOp(View v) {
        gestureView = (GestureOverlayView) findViewById(R.id.signaturePadOperatore);
        gestureView.cancelClearAnimation();
        gestureView.clear(true);

    }

    /**
     * Deletes the operator file and sets nomeFirmaOperatore to NULL on every report.
     * firmatarioOperatore and daSincronizzare are left as they were.
     */
    public void eliminaOp(View v) {
        String path = PERCORSO_FIRME;
        if (nomeFirmaOperatore != null && (new File(path + File.separator
                + nomeFirmaOperatore)).exists()) {
            (new File(path + File.separator
                    + nomeFirmaOperatore)).delete();
        }
        DatabaseHandler dh = new DatabaseHandler(this);
            for (int i = 0; i < rapportiniDaFirmare.size(); i++) {
                ContentValues values = new ContentValues();
                values.putNull("nomeFirmaOperatore");
                ContentValues where = new ContentValues();
                where.put("idRapportino", rapportiniDaFirmare.get(i));
                dh.update(new Rapportini(), values, where);
        }

        dh.close();
        nomeFirmaOperatore = "";
        impostaVisibilitaFirmaOp();
    }

    /**
     * Leaving the customer tab saves it first through salva, unless onCreate is choosing the
     * initial tab. That save can open the test-report list. The tapped label turns blue and the
     * other turns grey.
     */
    public void mostraOperatore(View v) {
        if (!onCreate)
            salva(findViewById(R.id.buttonSalva));
        ((TextView) v).setTextColor(getResources().getColor(
                android.R.color.holo_blue_dark));
        ((TextView) findViewById(R.id.firmaClienteButton)).setTextColor(getResources().getColor(
                android.R.color.darker_gray));

        findViewById(R.id.linearOperatore).setVisibility(View.VISIBLE);
        findViewById(R.id.linearCliente).setVisibility(View.GONE);

    }

    /**
     * Leaving the operator tab saves it first through salvaOp, under the same onCreate guard. It
     * then shows the customer panel and highlights its label.
     */
    public void mostraCliente(View v) {
        if (!onCreate)
            salvaOp(findViewById(R.id.buttonSalva));
        ((TextView) v).setTextColor(getResources().getColor(
                android.R.color.holo_blue_dark));
        ((TextView) findViewById(R.id.firmaOperatoreButton)).setTextColor(
                getResources().getColor(android.R.color.darker_gray));

        findViewById(R.id.linearOperatore).setVisibility(View.GONE);
        findViewById(R.id.linearCliente).setVisibility(View.VISIBLE);

    }

    /**
     * Runs only if the signature just handled has a file name and the company's
     * firmaTestReportConRapportini flag is true. It lists the test-report links of the selected
     * reports' activities that still lack this signer's signature, and lets the user choose among
     * them.
     */
    private void firmaTestReport(final boolean cliente, final DatabaseHandler dh) {
        String nomeFirma = cliente ? nomeFirmaCliente : nomeFirmaOperatore;
        if (nomeFirma == null || nomeFirma.equals(""))
            return;
        ContentValues values = dh.getRecord("select firmaTestReportConRapportini from Ditte where idDitta = "
                + Sessione.getIdDitta());
        if (values == null
                || values.get("firmaTestReportConRapportini") == null
                || !values.getAsBoolean("firmaTestReportConRapportini")) {
            return;
        }

        // Joins the ids for the SQL IN clause. For example, [5, 8] becomes "5, 8".
        StringBuilder listaRapportini = new StringBuilder();
        for (int rapportino : rapportiniDaFirmare) {
            if (listaRapportini.length() > 0)
                listaRapportini.append(", ");
            listaRapportini.append(rapportino);
        }

        String where;
        // A link qualifies if its signature column for this signer is NULL or empty, its model
        // field is a signature field mapped to FirmeCliente or FirmeOperatore, and its data row is
        // not marked non-applicable.
        if (cliente) {
            where = "COALESCE(AssModelliDatiUlterioriAttivita.nomeFirmaCliente, '') = '' AND "
                    + "ModelliDatiUlterioriDettaglio.campoTabCorrispondente = 'FirmeCliente' AND "
                    + "ModelliDatiUlterioriDettaglio.campoFirma = 1 "
                    + "AND COALESCE(DatiUlterioriAttivita.nonApplicabile, 0) = 0";
        } else {
            where = "COALESCE(AssModelliDatiUlterioriAttivita.nomeFirmaOperatore, '') = '' AND "
                    + "ModelliDatiUlterioriDettaglio.campoTabCorrispondente = 'FirmeOperatore' AND "
                    + "ModelliDatiUlterioriDettaglio.campoFirma = 1  "
                    + "AND COALESCE(DatiUlterioriAttivita.nonApplicabile, 0) = 0";
        }

        if (listaRapportini.length() > 0) {
            // DISTINCT collapses duplicates that arise when one activity has several matching data
            // rows.
            ArrayList<ContentValues> testReportDaFirmare = dh.eseguiQuery("SELECT DISTINCT "
                    + "AssModelliDatiUlterioriAttivita.idAssModelliDatiUlterioriAttivita"
                    + " FROM RapportiniDettaglio"
                    + " INNER JOIN AssModelliDatiUlterioriAttivita"
                    + " ON RapportiniDettaglio.idAttivita = AssModelliDatiUlterioriAttivita.idAttivita"
                    + " INNER JOIN DatiUlterioriAttivita"
                    + " ON RapportiniDettaglio.idAttivita = DatiUlterioriAttivita.idAttivita"
                    + " INNER JOIN ModelliDatiUlterioriDettaglio"
                    + " ON DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore"
                    + " WHERE RapportiniDettaglio.idRapportino IN ("
                    + listaRapportini
                    + ") "
                    + "AND "
                    + where);
            if (testReportDaFirmare != null && testReportDaFirmare.size() > 0) {
                // The ids are passed as one comma-separated string. For example, rows 12 and 15
                // become "12,15". The cliente flag travels with them and comes back in the result.
                StringBuilder listaIDs = new StringBuilder();
                for (ContentValues trDaFirmare : testReportDaFirmare) {
                    if (listaIDs.length() > 0)
                        listaIDs.append(",");
                    String idAssModelloDatiUlteriori = trDaFirmare.getAsString("idAssModelliDatiUlterioriAttivita");
                    listaIDs.append(idAssModelloDatiUlteriori);
                }

                Intent intent = new Intent(this, ListaTestReportActivity.class);
                intent.putExtra("listaTestReport", listaIDs.toString());
                intent.putExtra("cliente", cliente);
                startActivityForResult(intent, REQUEST_CODE_FIRMA_TEST_REPORT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, for all three request codes.
        if (resultCode != RESULT_OK) {
            return;
        } else if (requestCode == REQUEST_CODE_FIRMA_TEST_REPORT) {
            // The returned list holds the test-report links the user picked, each keyed by
            // idAssModelliDatiUlterioriAttivita.
            ArrayList<ContentValues> listaTestReport = data.getParcelableArrayListExtra("listaTestReport");
            if (listaTestReport == null)
                return;

            File dirReport = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FirmeReport");
            if (!dirReport.exists()) {
                dirReport.mkdirs();
            }

            boolean cliente = data.getBooleanExtra("cliente", false);
            // Each chosen link gets its own copy of the signature, named
            // prefix_idAttivita_idTestReport.png. For example, a customer signature for activity
            // 31 and test report 7 becomes firmaTRC_31_7.png, replacing any earlier file of that
            // name.
            String prefix = cliente ? "firmaTRC" : "firmaTRO";
            String nomeOriginaleFirma = cliente ? nomeFirmaCliente : nomeFirmaOperatore;
            if (nomeOriginaleFirma == null || nomeOriginaleFirma.equals(""))
                return;

            try (DatabaseHandler dh = new DatabaseHandler(this)) {
                ContentValues values = null;
                ContentValues where = null;
                for (ContentValues entry : listaTestReport) {
                    String idAssModelliDatiUlteriori = entry.getAsString("idAssModelliDatiUlterioriAttivita");
                    ContentValues values2 = dh.getRecord("select idAttivita, idTestReport from AssModelliDatiUlterioriAttivita"
                            + " where idAssModelliDatiUlterioriAttivita = "
                            + idAssModelliDatiUlteriori);
                    // A link id that no longer matches a row is skipped.
                    if (values2 == null)
                        continue;

                    String nomeFile = prefix + "_" + values2.getAsString("idAttivita")
                            + "_" + values2.getAsString("idTestReport")
                            + ".png";

                    try {
                        File fileOriginale = new File(PERCORSO_FIRME + File.separator + nomeOriginaleFirma);
                        if (fileOriginale.exists()) {
                            File file = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FirmeReport" + File.separator + nomeFile);
                            if (file.exists())
                                file.delete();
                            try (InputStream in = new FileInputStream(fileOriginale); OutputStream out = new FileOutputStream(file)) {
                                Utility.copyStream(in, out);
                            }
                        }

                        // The values and where objects are created once and then cleared for each
                        // entry, so no column from a previous entry carries over.
                        if (values == null) {
                            values = new ContentValues();
                        } else {
                            values.clear();
                        }
                        if (cliente)
                            values.put("nomeFirmaCliente", nomeFile);
                        else
                            values.put("nomeFirmaOperatore", nomeFile);
                        // Only ids that parse to a positive integer also get DataModifica and
                        // daSincronizzare = 1. A non-numeric, zero or negative id receives the
                        // file name alone.
                        int idAssModello = 0;
                        try {
                            idAssModello = Integer.parseInt(idAssModelliDatiUlteriori);
                        } catch (Exception e) {
                        }
                        if (idAssModello > 0) {
                            values.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                            values.put("daSincronizzare", 1);
                        }
                        if (where == null) {
                            where = new ContentValues();
                        } else {
                            where.clear();
                        }
                        where.put("idAssModelliDatiUlterioriAttivita", idAssModelliDatiUlteriori);
                        dh.update(new AssModelliDatiUlterioriAttivita(), values, where);
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_FIRMA_CON_FOTO) {
            File f = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_img.jpg");

            // A gallery pick returns its images in the data, clip data or "imageData" extra. These
            // are decoded off the main thread with a progress dialog. Otherwise the camera has
            // written temp_img.jpg, which goes to CropImage.
            if (data != null && (data.getData() != null || data.getClipData() != null || data.getSerializableExtra("imageData") != null)) {
                new AsyncTask<Intent, Integer, Void>() {

                    ProgressDialog pd = null;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        pd = ProgressDialog.show(FirmaActivity.this, "",
                                getString(R.string.ridimensionamento_file), true, false);
                    }

                    @Override
                    protected Void doInBackground(Intent... intent) {
                        boolean formatoJPG = Utility.isFormatoJPGAllegatiAbilitato(FirmaActivity.this);
                        // Every selected image is passed through salvaFotoFirma. Each call
                        // replaces nomeFirmaCliente, so the last image processed is the one left
                        // on the reports. A failing image is skipped silently.
                        if (intent[0].getClipData() != null) {
                            ClipData clipData = intent[0].getClipData();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                try {
                                    publishProgress(new Integer(i), new Integer(clipData.getItemCount()));
                                    salvaFotoFirma("", uri, formatoJPG);
                                } catch (Exception e) {
                                }
                            }
                        } else if (intent[0].getSerializableExtra("imageData") != null) {
                            ArrayList<Uri> imageData = (ArrayList<Uri>) intent[0].getSerializableExtra("imageData");
                            if (imageData != null) {
                                for (int i = 0; i < imageData.size(); i++) {
                                    Uri uri = imageData.get(i);
                                    try {
                                        publishProgress(new Integer(i), new Integer(imageData.size()));
                                        salvaFotoFirma("", uri, formatoJPG);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (intent[0].getData() != null) {
                            try {
                                salvaFotoFirma("", intent[0].getData(), formatoJPG);
                            } catch (Exception e) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        pd.dismiss();
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);
                        // The index is zero-based. For the first of three images the message ends
                        // in "0 di 3", with no space after the resource text.
                        pd.setMessage(getString(R.string.ridimensionamento_file) + values[0] + " di " + values[1]);
                    }
                }.execute(data);
            } else {
                Intent intent = new Intent(this, CropImage.class);
                try {
                    exifTemp = new ExifInterface(f.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri uri = Uri.fromFile(f);
                intent.putExtra("image-path", f.getPath());
                intent.setData(uri);
                // CropImage is asked to scale and to crop at a 3:1 aspect ratio, and it receives
                // the temporary photo's path.
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 3);
                intent.putExtra("aspectY", 1);
                try {
                    startActivityForResult(intent, REQUEST_CODE_AFTER_CROP_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == REQUEST_CODE_AFTER_CROP_IMAGE) {
            // CropImage returns the path of the cropped file. Without a path, nothing is stored.
            String path = data.getStringExtra("image-path");
            if (path == null) {
                return;
            }
            boolean formatoJPG = Utility.isFormatoJPGAllegatiAbilitato(this);
            salvaFotoFirma(path, null, formatoJPG);
            impostaVisibilitaFirma();
        }
    }

    /**
     * Starts capture of a customer signature photo. When the camera permission is denied, only the
     * permission request is made.
     */
    private void firmaConFoto() {
        // Without the camera permission only the request is made, and the user has to tap again
        // after granting it.
        if (ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
        } else {
            Intent intent = new Intent();
            // If the session's system-gallery setting is 1, a chooser offers gallery picking, with
            // multiple selection allowed, and lists the camera as an extra option. Otherwise the
            // camera intent is launched directly.
            if (Sessione.getGalleriaDiSistema() == 1) {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("image/*");
            }

            Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File f = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_img.jpg");
            photo.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(getBaseContext(), "app.outlink.gol.provider", f) : Uri.fromFile(f));
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.seleziona_icona));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{photo});
            startActivityForResult(Sessione.getGalleriaDiSistema() == 1 ? chooserIntent : photo, REQUEST_CODE_FIRMA_CON_FOTO);
        }
    }

    /**
     * Turns one image into the customer signature. The source is either a content URI from the
     * gallery or a file path from CropImage. It writes the image under a new "_CL" name and
     * updates every report, just as salva does.
     */
    private void salvaFotoFirma(String path, Uri uri, boolean formatoJPG) {
        Bitmap bitmap = null;
        if (uri != null) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    InputStream inputStore = getContentResolver().openInputStream(uri);
                    Utility._getInfoExtra(inputStore);
                    inputStore.close();
                }

                // A bounds-only pass reads the size without decoding pixels. The longer side
                // divided by 1000 gives the sample size; for example, 4000 by 3000 gives 4, and
                // anything under 1000 gives 0, which leaves sampling off. BitmapFactory rounds a
                // sample size down to a power of two, so 3 acts as 2.
                try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.Options dbo = new BitmapFactory.Options();
                    dbo.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, dbo);
                    inputStream.close();
                    int rotatedWidth, rotatedHeight;
                    rotatedWidth = dbo.outHeight;
                    rotatedHeight = dbo.outWidth;
                    dbo.inJustDecodeBounds = false;
                    int scale;
                    if (rotatedHeight > rotatedWidth) {
                        scale = (rotatedHeight / 1000);
                    } else {
                        scale = (rotatedWidth / 1000);
                    }
                    if (scale > 0) {
                        dbo.inSampleSize = scale;
                    }
                    InputStream inputStream2 = getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(inputStream2, null, dbo);
                    inputStream2.close();
                    // The bitmap is rotated by the orientation from Utility.getImageOrientation so
                    // the signature appears upright. Any failure in this block leaves the bitmap
                    // null.
                    int orientation = Utility.getImageOrientation(this, uri);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }

        // Uses the same timestamp and contact pattern as a drawn customer signature. The extension
        // follows the JPG-attachment setting when the image decoded, and otherwise the content
        // type reported for the URI, for example ".pdf" for application/pdf.
        String nomeFirma = Utility.dataOraToNumber(Calendar.getInstance()) + "_"
                + Sessione.getidContatto() + "_CL";
        if (bitmap != null) {
            if (formatoJPG) {
                nomeFirma += ".jpg";
            } else {
                nomeFirma += ".png";
            }
        } else {
            String tipoMime = getContentResolver().getType(uri);
            try {
                if (formatoJPG && tipoMime.endsWith("jpeg")) {
                    nomeFirma += ".jpg";
                } else if (tipoMime.endsWith("pdf")) {
                    nomeFirma += ".pdf";
                } else {
                    nomeFirma += "." + tipoMime;
                }
            } catch (Exception e) {
                nomeFirma += "." + tipoMime;
            }
        }

        String percorsoFirme = PERCORSO_FIRME;
        if (!new File(percorsoFirme).exists()) {
            (new File(percorsoFirme)).mkdir();
        }

        try (DatabaseHandler dh = new DatabaseHandler(this)) {
            // The field is set before writing, so callers and impostaVisibilitaFirma see the new
            // name. A file with the same name is deleted first.
            nomeFirmaCliente = nomeFirma;
            File f = new File(percorsoFirme + File.separator + nomeFirmaCliente);
            if ((new File(percorsoFirme + File.separator
                    + nomeFirmaCliente)).exists()) {
                (new File(percorsoFirme + File.separator
                        + nomeFirmaCliente)).delete();
            }
            f.createNewFile();

            FileOutputStream ostream = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.flush();
            ostream.close();

            // Marks each selected report for synchronisation with the new file and the typed
            // signer name. This mirrors the drawn-signature branch of salva.
            for (int i = 0; i < rapportiniDaFirmare.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("daSincronizzare", 1);
                values.put("firmatarioCliente", ((TextView) findViewById(R.id.editTextFirmatario)).getText().toString());
                values.put("nomeFirmaCliente", nomeFirmaCliente);
                ContentValues where = new ContentValues();
                where.put("idRapportino", rapportiniDaFirmare.get(i));
                dh.update(new Rapportini(), values, where);
            }

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
