/*
 * Shows and edits the map image of one ScadenziarioSoggetti record, chosen by the idSoggetto
 * extra. It also edits the record's width in meters, its sub-node products flag and its link to a
 * parent subject. onCreate may first write a blank map, then reads the record and shows the map
 * file from CARTELLA_MAPPE, as SVG or as bitmap. A new map goes from the chooser (request 1) to
 * CropImage (request 2) and is saved as a fresh MAPPA_ jpg. Drawing goes through
 * DisegnaMappaActivity (request 3). The updates and inserts shown set daSincronizzare to 1 with
 * operator and timestamp, and the result extras RICARICA or CANCELLATA with IDSOGGETTO tell the
 * caller what to reload.
 */
package app.outlink.gol;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.AssScadenziarioSoggettiMappe;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import com.caverock.androidsvg.SVG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CaricaMappaActivity extends GOLActivity {


    /**
     * Key of the ScadenziarioSoggetti row being edited; it is 0 when the caller passed no
     * idSoggetto extra, and it is concatenated straight into the SQL strings below.
     */
    private int idSoggetto = 0;
    private EditText editRapporto = null;
    private CheckBox chkProdSottonodi = null;
    private ImageView img = null;
    private TextView txtLarghezza;
    private TextView txtAltezza;
    /**
     * Width in pixels of the decoded bitmap map. It stays 0 for SVG maps or when nothing decodes,
     * and 0 keeps the meters-ratio row hidden.
     */
    int larghezzaImmagine = 0;
    /**
     * Map file name read from the record in onCreate; request 3 in onActivityResult reloads the
     * file by this name.
     */
    private String nomeMappa = "";
    private Bitmap btm = null;
    /**
     * Decides in chiudi whether the caller gets RESULT_OK with RICARICA or RESULT_CANCELED.
     */
    private boolean mappaCambiata = false;
    private boolean mappaBianca = false;
    private boolean mostraElimina = true;
    private boolean mostraModifica = true;
    private boolean valueChkIniziale = false;
    private TextView spinnerSoggettoMappa;
    /**
     * Candidate parent subjects as (idSoggetto, nome) rows. It stays null when the record has no
     * idSoggettoPadre or no candidates, and then selezionaSoggettoMappa does nothing.
     */
    private ArrayList<ContentValues> soggettiVal = null;
    /**
     * Parent chosen in the selection dialog: -1 means no choice was made, 0 means the blank option
     * (remove the link), and a positive value is the chosen idSoggetto.
     */
    private int idSoggettoMappaPadre = -1;
    /**
     * Parent of the active association found at load, or 0 if there was none; salva writes only
     * when the new choice differs from it.
     */
    private int idSoggettoMappaPadreOld = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(100,3);
        setContentView(R.layout.activity_carica_mappa);

        Intent callerActivityIntent = getIntent();
        idSoggetto = callerActivityIntent.getIntExtra("idSoggetto",0);
        mappaCambiata = getIntent().getBooleanExtra("MAPPACAMBIATA", false);
        mappaBianca = getIntent().getBooleanExtra("MAPPABIANCA", false);
        mostraElimina = getIntent().getBooleanExtra("BTN_ELIMINA",true);
        mostraModifica = getIntent().getBooleanExtra("BTN_MODIFICA",true);
        // INVISIBLE hides the delete button but keeps its space in the layout.
        if(!mostraElimina) ((Button)findViewById(R.id.buttonElimina)).setVisibility(View.INVISIBLE);
        ((Button)findViewById(R.id.buttonDisegna)).setVisibility(View.VISIBLE);
        img = findViewById(R.id.imageViewMappa);
        txtLarghezza = findViewById(R.id.textViewLargghezza);
        txtAltezza = findViewById(R.id.textViewAltezza);
        editRapporto = findViewById(R.id.editTextRapporto);
        chkProdSottonodi = findViewById(R.id.chkProdSottonodi);
        spinnerSoggettoMappa = findViewById(R.id.spinnerSoggettoMappa);


        DatabaseHandler db2 =  new DatabaseHandler(CaricaMappaActivity.this);

        // The blank map is saved under a new millisecond-stamped name and written to the record
        // before the record is read at the next step, so that read already sees the new nomeMappa.
        if(mappaBianca){
            //Carica la mappa bianca
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.mappa_bianca);

            // This local name shadows the field; the field is filled later from the record.
            String nomeMappa = "MAPPA_" + System.currentTimeMillis() + ".jpg";
            Utility.salvaMappa(bm,nomeMappa);

            ContentValues CvNew = new ContentValues();
            ContentValues CvWhere = new ContentValues();
            CvNew.put("idOperatore",Sessione.getidContatto());
            CvNew.put("DataModifica",Utility.dataOraToNumber(Calendar.getInstance()));
            CvNew.put("nomeMappa",nomeMappa);
            CvNew.put("daSincronizzare",1);
            CvWhere.put("idSoggetto",idSoggetto);
            db2.update(new ScadenziarioSoggetti(), CvNew, CvWhere);
            // Set so that closing reports RICARICA even if the user changes nothing else.
            mappaCambiata = true;
        }
        ContentValues cvIdSoggetto = db2.getRecord("Select * from ScadenziarioSoggetti where idSoggetto="+idSoggetto);

        if(cvIdSoggetto != null && cvIdSoggetto.get("nomeMappa") != null){
            nomeMappa = cvIdSoggetto.getAsString("nomeMappa");
            // The Modifica button appears only when the name contains MAPPA_DRAW_ (checked
            // case-insensitively) and the BTN_MODIFICA extra did not turn it off.
            if(mostraModifica && nomeMappa.toLowerCase().contains("MAPPA_DRAW_".toLowerCase())) ((Button)findViewById(R.id.buttonModifica)).setVisibility(View.VISIBLE);
            // SVG maps are parsed with AndroidSVG and shown as a PictureDrawable. The view is put
            // on a software layer so the Picture renders. larghezzaImmagine is not set here, so
            // the ratio row stays hidden for SVG maps.
            if(nomeMappa.endsWith(".svg")){
                File f = new File(ScadenziarioSoggetti.CARTELLA_MAPPE + File.separator + nomeMappa);
                if(f.exists()){
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(f);
                        SVG svg = SVG.getFromInputStream(fis);
                        PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());
                        img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        img.setImageDrawable(pictureDrawable);
                        txtLarghezza.setText(getString(R.string.larghezza_immagine) + ": " + pictureDrawable.getIntrinsicWidth() + " px");
                        txtAltezza.setText(getString(R.string.altezza_immagine) + ": " + pictureDrawable.getIntrinsicHeight() + " px");
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if(fis!= null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }else{
                // decodeFile returns null for a missing or unreadable file; then no image is shown
                // and larghezzaImmagine stays 0.
                btm= BitmapFactory.decodeFile(ScadenziarioSoggetti.CARTELLA_MAPPE+File.separator+nomeMappa);
                if(btm != null) {
                    img.setImageBitmap(btm);
                    txtLarghezza.setText(getString(R.string.larghezza_immagine) + ": " + btm.getWidth() + " px");
                    txtAltezza.setText(getString(R.string.altezza_immagine) + ": " + btm.getHeight() + " px");
                    larghezzaImmagine = btm.getWidth();
                }
            }
        }

        if (cvIdSoggetto!=null && cvIdSoggetto.get("vediAncheProdottiSottonodi") != null) {
            int vediAncheDoc = cvIdSoggetto.getAsInteger("vediAncheProdottiSottonodi");
            // The column holds 1 for checked; any other value leaves the box unchecked.
            chkProdSottonodi.setChecked(vediAncheDoc == 1);
            valueChkIniziale = chkProdSottonodi.isChecked();
        }

        // The parent selector is filled only when the record has an idSoggettoPadre value.
        if (cvIdSoggetto!=null && cvIdSoggetto.get("idSoggettoPadre") != null) {
            List<?> idSoggettoPadri = new ArrayList<>(Utility.prendiListaSoggettiPadreMappa(CaricaMappaActivity.this,cvIdSoggetto.getAsString("idSoggetto")));
            if (idSoggettoPadri.size()>0){
                // The candidate ids are joined with commas into the IN clause, e.g. [4, 9] becomes
                // "4,9".
                String id = TextUtils.join(",", idSoggettoPadri);
                soggettiVal = db2.eseguiQuery("select idSoggetto, nome from ScadenziarioSoggetti where idSoggetto in ("+id+")");
                // Reads the active association (daCancellare not 1) that makes this subject
                // visible on some map, joined to the parent's row to get its display name.
                ContentValues acc = db2.getRecord("select AssScadenziarioSoggettiMappe.*, nome from AssScadenziarioSoggettiMappe inner join ScadenziarioSoggetti on AssScadenziarioSoggettiMappe.idSoggettoMappa = ScadenziarioSoggetti.idSoggetto where COALESCE(daCancellare,0) = 0 and idSoggettoVisibile = " + idSoggetto);
                // The current parent is shown only if its idSoggettoMappa, read as a string, is
                // among the candidates.
                if (acc != null && acc.size() > 0 && idSoggettoPadri.contains(acc.getAsString("idSoggettoMappa")) ){
                    spinnerSoggettoMappa.setText(acc.getAsString("nome"));
                    idSoggettoMappaPadreOld = acc.getAsInteger("idSoggettoMappa");
                }
            }
        }

        db2.close();

        // A width above 0 only comes from a decoded bitmap, which needs a record with nomeMappa,
        // so cvIdSoggetto is not null in the else branch; a missing metriMappa shows "0".
        if(larghezzaImmagine == 0)
            findViewById(R.id.relativeRapporto).setVisibility(View.INVISIBLE);
        else{
            String metriLarghezza = "0";
            if(cvIdSoggetto.get("metriMappa") != null) metriLarghezza = cvIdSoggetto.getAsString("metriMappa");
            editRapporto.setText(metriLarghezza);
        }
    }

    public void elimina(View view) {
        // Only the positive button of the confirmation acts; dismissing it does nothing.
        Utility.mostraConfermaCancellazioneDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                DatabaseHandler db = new DatabaseHandler(CaricaMappaActivity.this);
                                ContentValues cvIdSoggetto = db.getRecord("Select * from ScadenziarioSoggetti where idSoggetto="+idSoggetto);
                                // The map file is removed from disk and nomeMappa is cleared to an
                                // empty string, then the subject's map association is removed.
                                if(cvIdSoggetto != null && cvIdSoggetto.get("nomeMappa") != null){
                                    String nomeMappa = cvIdSoggetto.getAsString("nomeMappa");
                                    File f = new File(ScadenziarioSoggetti.CARTELLA_MAPPE+File.separator+nomeMappa);
                                    if(f.exists()) f.delete();

                                    ContentValues CvNew = new ContentValues();
                                    CvNew.put("nomeMappa","");
                                    CvNew.put("daSincronizzare",1);
                                    CvNew.put("idOperatore",Sessione.getidContatto());
                                    CvNew.put("DataModifica",Utility.dataOraToNumber(Calendar.getInstance()));
                                    ContentValues CvWhere = new ContentValues();
                                    CvWhere.put("idSoggetto",idSoggetto);
                                    db.update(new ScadenziarioSoggetti(), CvNew, CvWhere);

                                    ContentValues cvIdAss = db.getRecord("select * from AssScadenziarioSoggettiMappe where COALESCE(daCancellare,0) = 0 and idSoggettoVisibile = "+idSoggetto);
                                    // The delete or update below matches every row with this
                                    // idSoggettoVisibile, including soft-deleted ones, not only
                                    // the record just read.
                                    if (cvIdAss != null && cvIdAss.size()>0) {
                                        CvWhere = new ContentValues();
                                        CvWhere.put("idSoggettoVisibile", idSoggetto);
                                        if (cvIdAss.getAsInteger("idAssScadenziarioSoggettiMappe")<0) //se negativo allora stata inserita localmente --> cancellazione fisica
                                            db.delete(new AssScadenziarioSoggettiMappe().getNomeTabella(), CvWhere);
                                        else { //record già presente -> setto a 1 il flag da cancellare
                                            ContentValues CvNewAssSG = new ContentValues();
                                            CvNewAssSG.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                                            CvNewAssSG.put("daCancellare", 1);
                                            CvNewAssSG.put("daSincronizzare",1);
                                            CvNewAssSG.put("idOperatore", Sessione.getidContatto());
                                            db.update(new AssScadenziarioSoggettiMappe(),CvNewAssSG,CvWhere);
                                        }
                                    }

                                }
                                db.close();
                                // The image is cleared even when the record had no map, and then
                                // the user is asked whether to load a new one.
                                img.setImageBitmap(null);
                                azioneDopoCancellazione();
                        }
                    }
        });
    }

    private void azioneDopoCancellazione() {
        // Yes reopens the image chooser through caricaMappa. No returns CANCELLATA with the
        // subject id and closes.
        Utility.mostraConfermaDialog(this, "", getString(R.string.carica_nuova_mappa), getString(R.string.si), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        caricaMappa(null);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Intent out = new Intent();
                        out.putExtra("CANCELLATA","SI");
                        out.putExtra("IDSOGGETTO", idSoggetto);
                        setResult(RESULT_OK, out);
                        finish();
                    default:
                        break;
                }
            }
        });

    }

    public void salva(View view) {
        //salvo il rapporto
        String strRapporto = editRapporto.getText().toString();
        // An empty field counts as 0. Text that is still not a number after the comma swap makes
        // parseDouble throw, and then nothing is saved.
        if(strRapporto.equals("")) strRapporto = "0";
        // A decimal comma, as in "1,5", is read as a dot before parsing.
        double rapporto = Double.parseDouble(strRapporto.replace(',', '.'));
        int vediAncheDoc = 0;
        if(chkProdSottonodi.isChecked()) vediAncheDoc = 1;
        DatabaseHandler db = new DatabaseHandler(CaricaMappaActivity.this);
        ContentValues CvNew = new ContentValues();
        CvNew.put("vediAncheProdottiSottonodi", vediAncheDoc);
        CvNew.put("metriMappa",rapporto);
        CvNew.put("idOperatore",Sessione.getidContatto());
        CvNew.put("DataModifica",Utility.dataOraToNumber(Calendar.getInstance()));
        CvNew.put("daSincronizzare",1);
        ContentValues CvWhere = new ContentValues();
        CvWhere.put("idSoggetto",idSoggetto);
        // Writes the ratio and the flag, whether or not either changed.
        db.update(new ScadenziarioSoggetti(), CvNew, CvWhere);

        // The association is touched only after a dialog choice that differs from the loaded one.
        // For example, with loaded parent 7, choosing the blank option (0) removes the link, while
        // choosing 7 again writes nothing.
        if(idSoggettoMappaPadre>=0 && idSoggettoMappaPadre!=idSoggettoMappaPadreOld){
            ContentValues cvIdAss = db.getRecord("select * from AssScadenziarioSoggettiMappe where COALESCE(daCancellare,0) = 0 and idSoggettoVisibile = "+idSoggetto);
            if (cvIdAss != null && cvIdAss.size()> 0) {
                CvWhere = new ContentValues();
                CvWhere.put("idSoggettoVisibile", idSoggetto);
                // The blank choice removes the existing association.
                if (idSoggettoMappaPadre == 0) {
                    if (cvIdAss.getAsInteger("idAssScadenziarioSoggettiMappe")<0) //se negativo allora stata inserita localmente --> cancellazione fisica
                        db.delete(new AssScadenziarioSoggettiMappe().getNomeTabella(), CvWhere);
                    else { //record già presente -> setto a 1 il flag da cancellare
                        CvNew = new ContentValues();
                        CvNew.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                        CvNew.put("daCancellare", 1);
                        CvNew.put("daSincronizzare",1);
                        CvNew.put("idOperatore", Sessione.getidContatto());
                        db.update(new AssScadenziarioSoggettiMappe(),CvNew,CvWhere);
                    }
                }else {
                    // A different parent repoints the existing association rows to the new
                    // idSoggettoMappa.
                    CvNew = new ContentValues();
                    CvNew.put("idSoggettoMappa", idSoggettoMappaPadre);
                    CvNew.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                    CvNew.put("daSincronizzare", 1);
                    CvNew.put("idOperatore", Sessione.getidContatto());
                    db.update(new AssScadenziarioSoggettiMappe(), CvNew, CvWhere);
                }
            }else{
                // With no active association, a row is inserted only for a real parent; choosing
                // the blank option writes nothing.
                if (idSoggettoMappaPadre != 0){
                    CvNew = new ContentValues();

                CvNew.put("idAssScadenziarioSoggettiMappe", db.getProssimoId(new AssScadenziarioSoggettiMappe()));
                CvNew.put("idSoggettoMappa", idSoggettoMappaPadre);
                CvNew.put("idSoggettoVisibile", idSoggetto);
                CvNew.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                CvNew.put("daSincronizzare", 1);
                CvNew.put("idOperatore", Sessione.getidContatto());
                db.insert(new AssScadenziarioSoggettiMappe(), CvNew);
                }
            }
        }
        db.close();
        // Besides RICARICA and the id, the caller learns whether this session started from the
        // blank map.
        Intent out = new Intent();
        out.putExtra("RICARICA","SI");
        out.putExtra("IDSOGGETTO", idSoggetto);
        out.putExtra("MAPPABIANCA",mappaBianca);
        setResult(RESULT_OK, out);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from the chooser built in caricaMappa.
        if(requestCode == 1 && resultCode == RESULT_OK){
            Intent intent = new Intent(this, CropImage.class);
            File f = new File(Utility.getStorageDirectory()+File.separator+"GOL", "temp_foto.png");
            Uri imageUri=null;
            // No imageData extra means the camera answered, and it wrote temp_foto.png through
            // EXTRA_OUTPUT. Otherwise the picker returned a list of Uris, and the first one is
            // copied into that same temp file.
            if(data == null || data.getSerializableExtra("imageData") == null){
                imageUri = Uri.fromFile(f);
            }else{
                // The copy gives CropImage a real file at image-path; copy errors are only
                // printed, and the Uri is still passed on.
                ArrayList<Uri> files = (ArrayList<Uri>) data.getExtras().get("imageData");
                if(files.size() > 0) {
                    imageUri = files.get(0);
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(files.get(0));
                        FileOutputStream fileOutputStream = new FileOutputStream(f);
                        Utility.copyStream(inputStream, fileOutputStream);
                        fileOutputStream.close();
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // CropImage gets the temp file path, the source Uri, no scaling, aspect values of 0
            // and a max-size of 2048.
            intent.putExtra("image-path", f.getPath());
            intent.setData(imageUri);
            intent.putExtra("scale", false);
            intent.putExtra("aspectX", 0);
            intent.putExtra("aspectY", 0);
            intent.putExtra("max-size", 2048);

            try {
                // If the cropper cannot start, the exception is ignored and nothing further
                // happens.
                startActivityForResult(intent, 2);
            } catch (Exception e) {

            }
        }
        // Request 2 is the cropper's result; without an image-path extra the current map is kept.
        if(requestCode == 2 && resultCode == RESULT_OK){
            String path = data.getStringExtra("image-path");

            if (path == null) {
                return;
            }

            // The cropped image is stored under a new millisecond-stamped MAPPA_ name, and the
            // record is pointed at it.
            Bitmap bm= BitmapFactory.decodeFile(path);
            String nomeMappa = "MAPPA_" + System.currentTimeMillis() + ".jpg";
            Utility.salvaMappa(bm,nomeMappa);

            DatabaseHandler db = new DatabaseHandler(CaricaMappaActivity.this);
            ContentValues CvNew = new ContentValues();
            ContentValues CvWhere = new ContentValues();
            CvNew.put("idOperatore",Sessione.getidContatto());
            CvNew.put("DataModifica",Utility.dataOraToNumber(Calendar.getInstance()));
            CvNew.put("nomeMappa",nomeMappa);
            CvNew.put("daSincronizzare",1);
            CvWhere.put("idSoggetto",idSoggetto);
            db.update(new ScadenziarioSoggetti(), CvNew, CvWhere);
            db.close();

            btm = bm;
            img.setImageBitmap(bm);
            txtLarghezza.setText(getString(R.string.larghezza_immagine) + ": " + btm.getWidth() + " px");
            txtAltezza.setText(getString(R.string.altezza_immagine) + ": " + btm.getHeight() + " px");
            larghezzaImmagine = btm.getWidth();

            // Once a bitmap width is known, the meters-ratio field becomes usable.
            if(larghezzaImmagine > 0)
                findViewById(R.id.relativeRapporto).setVisibility(View.VISIBLE);
            mappaCambiata = true;
        }
        // Request 3 is handled whatever its result code. It reloads the file named in onCreate and
        // sets RICARICA at once, so the caller reloads even if the activity ends without chiudi.
        if(requestCode == 3){
            btm = BitmapFactory.decodeFile(ScadenziarioSoggetti.CARTELLA_MAPPE+File.separator+nomeMappa);
            if(btm != null)
                img.setImageBitmap(btm);
            Intent out = new Intent();
            out.putExtra("RICARICA", "SI");
            setResult(RESULT_OK, out);
            mappaCambiata = true;
        }
    }

    /**
     * Handles the close button: the caller gets RICARICA and MAPPABIANCA only when mappaCambiata
     * is set, otherwise RESULT_CANCELED.
     */
    public void chiudi(View view) {
        if(mappaCambiata) {
            Intent out = new Intent();
            out.putExtra("RICARICA", "SI");
            out.putExtra("MAPPABIANCA",mappaBianca);
            setResult(RESULT_OK, out);
        }else
            setResult(RESULT_CANCELED);
        finish();
    }


    /**
     * Opens the drawing screen for this subject with daDocumentaleMappa set to 1; its return is
     * handled as request 3.
     */
    public void modifica(View view) {
        Intent intent = new Intent(getBaseContext(),DisegnaMappaActivity.class);
        intent.putExtra("idSoggetto",idSoggetto);
        intent.putExtra("daDocumentaleMappa",1);
        startActivityForResult(intent,3);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The options array puts a blank entry at 0 and shifts each name up by one, so a choice maps
     * back with which-1. For example, with rows A (id 12) and B (id 15), choosing index 2 gives
     * 15, and index 0 gives 0, the remove-link value.
     */
    public void selezionaSoggettoMappa(View view) {
        if (soggettiVal==null || soggettiVal.size()==0)
            return;
        final String[] options = new String[soggettiVal.size()+1];
        options[0] = "";
        for (int i=0; i<soggettiVal.size(); i++){
            options[i+1] = soggettiVal.get(i).getAsString("nome");
        }
        Utility.mostraSelezioneDialog(getString(R.string.seleziona_soggetto), options, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                spinnerSoggettoMappa.setText(options[which]);
                if (which==0)
                    idSoggettoMappaPadre = 0;
                else
                    idSoggettoMappaPadre = soggettiVal.get(which-1).getAsInteger("idSoggetto");
            }
        });


    }

    public void caricaMappa(View view) {
        Intent galleryIntent = new Intent();
        if (Sessione.getGalleriaDiSistema()==1){
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        }
        // Without camera permission the method requests it with code 1 and returns, so the chooser
        // opens only on a later call once permission is granted.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)==PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }

        Intent intentAllegaFoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tempFileFoto = new File(Utility.getStorageDirectory()+File.separator+"GOL","temp_foto.png");
        Uri uriOut = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(getApplicationContext(), "app.outlink.gol.provider", tempFileFoto)
                : Uri.fromFile(tempFileFoto);
        intentAllegaFoto.putExtra(MediaStore.EXTRA_OUTPUT,uriOut);
        Intent intentSelezionaFoto = new Intent(this,MultipleImagesPicker.class);
        intentSelezionaFoto.putExtra("maxImages",1);
        intentSelezionaFoto.putExtra("minImages",1);
        Intent chooser = Intent.createChooser(galleryIntent, getString(R.string.seleziona_icona));
        // The camera and the in-app picker (limited to exactly one image) are added as extra
        // chooser entries; every path returns as request 1.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { intentAllegaFoto,intentSelezionaFoto });
        startActivityForResult(chooser,1);
    }

    /**
     * Asks for confirmation, then does what onCreate does for MAPPABIANCA: it saves the blank
     * resource under a new name and points the record at it. try-with-resources closes the
     * DatabaseHandler. Only the image view is refreshed, not the size labels or the ratio row.
     */
    public void caricaMappaBianca(View view) {

        Utility.mostraDialog("Attenzione", "Caricare la mappa bianca? Se \u00e8 gi\u00e0 presente una mappa verr\u00e0 sovrascritta", this, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(DialogInterface.BUTTON_POSITIVE == which){
                    try(DatabaseHandler db2 =  new DatabaseHandler(CaricaMappaActivity.this)){
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.mappa_bianca);
                        String nomeMappa = "MAPPA_" + System.currentTimeMillis() + ".jpg";
                        Utility.salvaMappa(bm,nomeMappa);
                        ContentValues CvNew = new ContentValues();
                        ContentValues CvWhere = new ContentValues();
                        CvNew.put("idOperatore",Sessione.getidContatto());
                        CvNew.put("DataModifica",Utility.dataOraToNumber(Calendar.getInstance()));
                        CvNew.put("nomeMappa",nomeMappa);
                        CvNew.put("daSincronizzare",1);
                        CvWhere.put("idSoggetto",idSoggetto);
                        db2.update(new ScadenziarioSoggetti(), CvNew, CvWhere);
                        mappaCambiata = true;
                        img.setImageBitmap(bm);
                    }
                }
            }
        });



    }
}
