/*
 * Lets the user draw a map for one subject on a DrawView, optionally over a background picture
 * taken from the gallery or camera. It saves the drawing as an image file and records the file
 * name on the subject's ScadenziarioSoggetti row. onCreate reads the subject id, paints a white
 * background and, one second later, loads any previously saved map as the background. Tool buttons
 * switch between pen, line, arrow, rectangle, circle and eraser, and highlight the chosen button.
 * Line settings make a round trip through DrawSettingsActivity on request code 1, the picture
 * chooser returns on code 2, and saving opens CaricaMappaActivity on code 3, whose result can
 * close this screen.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import com.byox.drawview.enums.BackgroundScale;
import com.byox.drawview.enums.BackgroundType;
import com.byox.drawview.enums.DrawingCapture;
import com.byox.drawview.enums.DrawingMode;
import com.byox.drawview.enums.DrawingTool;
import com.byox.drawview.utils.SerializablePaint;
import com.byox.drawview.views.DrawView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class DisegnaMappaActivity extends GOLActivity {
    /**
     * Drawing surface that receives every tool, undo/redo, capture and background call made in
     * this class.
     */
    private DrawView mDrawView;
    /**
     * True while LockSwitch has put the view in TEXT mode; every tool method returns early then,
     * so none of them can switch the view back to DRAW.
     */
    private boolean locked = false;
    /**
     * Subject whose ScadenziarioSoggetti row holds the map name; it is 0 when the intent carries
     * no id.
     */
    private int idSoggetto = 0;
    private boolean selezionaSoggettoPerAttivita = false;
    /**
     * Map file name inside ScadenziarioSoggetti.CARTELLA_MAPPE. It stays empty until
     * caricaMappaSalvata finds one, and Salva generates a new name only while it is empty, so
     * saving again overwrites the same file.
     */
    private String nomeMappa = "";
    /**
     * Pen colour saved by Cancella so that resetBackgroundColorBtn can restore it. WHITE doubles
     * as the "nothing saved" marker, so a pen that was already white is simply left white.
     */
    private int ultimo_colore = Color.WHITE;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces landscape, so a rotation cannot recreate the activity and lose the drawing
        // mid-session.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        idSoggetto = this.getIntent().getIntExtra("idSoggetto", 0);
        this.selezionaSoggettoPerAttivita = this.getIntent().getBooleanExtra("SELEZIONA", false);

        setContentView(R.layout.activity_disegna_mappa);
        mDrawView = (DrawView) findViewById(R.id.draw_view);

        ImageButton bt = (ImageButton) findViewById(R.id.disegno);
        // The freehand button starts highlighted as the current selection.
        bt.setBackgroundColor(getResources().getColor(R.color.dark_gray_press));

        idSoggetto = this.getIntent().getIntExtra("idSoggetto",0);
        // White is set on the view, on the DrawView's drawing background and on its background
        // paint, so the white strokes of the Cancella eraser blend into the canvas.
        mDrawView.setBackgroundColor(Color.WHITE);
        mDrawView.setDrawViewBackgroundColor(Color.WHITE);
        SerializablePaint serializablePaint = new SerializablePaint();
        serializablePaint.setStyle(Paint.Style.FILL);
        serializablePaint.setColor(Color.WHITE);
        mDrawView.setBackgroundPaint(serializablePaint);
        // The Handler posts to the main thread, so the saved map loads 1000 ms after onCreate
        // returns and replaces the plain white background set above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                caricaMappaSalvata();
            }
        }, 1000);
    }

    /**
     * Reads the subject's row, and if its nomeMappa names a file that exists and decodes to a
     * bitmap, shows it as the background scaled CENTER_INSIDE. The name is also kept in the field
     * so that a later Salva overwrites that file. A missing row, a null name, a missing file or an
     * undecodable file leaves the white background. An empty name, as elimina writes it, keeps the
     * field empty, so Salva will generate a new name.
     */
    private void caricaMappaSalvata() {
        DatabaseHandler db = new DatabaseHandler(this);
        ContentValues val = db.getRecord("Select * from ScadenziarioSoggetti where idSoggetto="+idSoggetto);
        db.close();
        if(val!=null) {
            if(val.getAsString("nomeMappa") != null) {
                nomeMappa = val.getAsString("nomeMappa");
                String nomeMappa = val.getAsString("nomeMappa");
                File f = new File(ScadenziarioSoggetti.CARTELLA_MAPPE + File.separator + nomeMappa);
                if (f.exists()) {
                    Bitmap bmap = BitmapFactory.decodeFile(ScadenziarioSoggetti.CARTELLA_MAPPE + File.separator + nomeMappa);
                    if (bmap != null) {
                        mDrawView.setBackgroundImage(bmap, BackgroundType.BITMAP, BackgroundScale.CENTER_INSIDE);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // These defaults (width 8, alpha 255, colour 0/145/234) are the same fallbacks
                    // DrawSettingsActivity uses for missing extras.
                    int seekBarValue = data.getIntExtra("SeekBarValue", 8);
                    mDrawView.setDrawWidth(seekBarValue);

                    int seekBarOpacityValue = data.getIntExtra("SeekBarOpacity", 255);
                    mDrawView.setDrawAlpha(seekBarOpacityValue);

                    int red = data.getIntExtra("Red", 0);
                    int green = data.getIntExtra("Green", 145);
                    int blue = data.getIntExtra("Blue", 234);
                    mDrawView.setDrawColor(Utility.getIntFromColor(red,green,blue));
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Uri uri = null;
                    File f = null;
                    String fileName = "temp_foto.png";
                    // This is the same temp_foto.png path that chooseBackgroundImage handed to the
                    // camera as EXTRA_OUTPUT. A camera result carries no data URI, so the else
                    // branch reads the file the camera wrote.
                    f = new File(Utility.getStorageDirectory() + File.separator + "GOL", fileName);
                    // A gallery pick returns a content URI. Its bytes are copied into
                    // temp_foto.png, overwriting any earlier photo, while the bitmap below is
                    // still decoded from that content URI.
                    if (data != null && data.getData() != null) {
                        uri = data.getData();
                        InputStream input = null;
                        OutputStream output = null;
                        try {
                            input = getContentResolver().openInputStream(data.getData());
                            output = new FileOutputStream(f);
                            Utility.copyStream(input, output);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The two streams are closed in separate try blocks, so a failure
                            // closing the output stream still lets the input stream close.
                            try { if (output != null) output.close(); } catch (Exception e) { e.printStackTrace(); }
                            try { if (input != null) input.close(); } catch (Exception e) { e.printStackTrace(); }
                        }
                    } else {
                        uri = Uri.fromFile(f);
                    }
                    try {
                        // Any decoding failure is swallowed, and the current background stays as
                        // it was.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        mDrawView.setBackgroundImage(bitmap, BackgroundType.BITMAP, BackgroundScale.CENTER_INSIDE);
                    } catch (Exception e) {
                    }
                }
                // falls through to the RICARICA check
            case 3:
                if (resultCode == RESULT_OK) {
                    // CaricaMappaActivity asks this screen to close by returning RICARICA set to
                    // "SI"; any other value, or no data at all, keeps it open.
                    if(data != null && data.getStringExtra("RICARICA")!=null && data.getStringExtra("RICARICA").equals("SI")) {
                        finish();
                    }
                }
                break;
        }
    }

    private void setListeners() {
        mDrawView.setOnDrawViewListener(new DrawView.OnDrawViewListener() {
            @Override
            public void onStartDrawing() {
            }

            @Override
            public void onEndDrawing() {
            }

            @Override
            public void onClearDrawing() {
            }

            @Override
            public void onRequestText() {
            }

            @Override
            public void onAllMovesPainted() {
            }
        });
    }

    public void chiudi(View view) {
        finish();
    }

    /**
     * canUndo is checked first, so a press with an empty history does nothing; Redo follows the
     * same pattern.
     */
    public void Undo(View view) {
        if (mDrawView.canUndo()) {
            mDrawView.undo();
        }
    }

    public void Redo(View view) {
        if (mDrawView.canRedo()) {
            mDrawView.redo();
        }
    }

    /**
     * Toggles between DRAW and TEXT mode and swaps the button icon. The selected drawing tool is
     * left unchanged, so unlocking resumes with the same tool.
     */
    public void LockSwitch(View view) {
        ImageButton lockBtn = (ImageButton) findViewById(R.id.lock);
        if (locked) {
            locked = false;
            mDrawView.setDrawingMode(DrawingMode.DRAW);
            lockBtn.setImageResource(R.drawable.drag_and_drop);
        } else {
            locked = true;
            mDrawView.setDrawingMode(DrawingMode.TEXT);
            lockBtn.setImageResource(R.drawable.drag_and_drop_lock);
        }
    }

    /**
     * Each tool method follows the same order: return if locked, set DRAW mode and the tool, reset
     * every button (which also restores the pen colour after the eraser), then highlight its own
     * button. Resetting after highlighting would wipe out the highlight.
     */
    public void Disegna(View view) {
        if (locked)
            return;

        mDrawView.setDrawingMode(DrawingMode.DRAW);
        mDrawView.setDrawingTool(DrawingTool.PEN);
        resetBackgroundColorBtn();
        ImageButton bt = (ImageButton) findViewById(R.id.disegno);
        bt.setBackgroundColor(getResources().getColor(R.color.dark_gray_press));
    }

    public void Linea(View view) {
        if (locked)
            return;

        mDrawView.setDrawingMode(DrawingMode.DRAW);
        mDrawView.setDrawingTool(DrawingTool.LINE);
        resetBackgroundColorBtn();
        ImageButton bt = (ImageButton) findViewById(R.id.linea);
        bt.setBackgroundColor(getResources().getColor(R.color.dark_gray_press));
    }

    public void Arrow(View view) {
        if (locked)
            return;

        mDrawView.setDrawingMode(DrawingMode.DRAW);
        mDrawView.setDrawingTool(DrawingTool.ARROW);
        resetBackgroundColorBtn();
        ImageButton bt = (ImageButton) findViewById(R.id.arrow);
        bt.setBackgroundColor(getResources().getColor(R.color.dark_gray_press));
    }

    public void Rettangolo(View view) {
        if (locked)
            return;

        mDrawView.setDrawingMode(DrawingMode.DRAW);
        mDrawView.setDrawingTool(DrawingTool.RECTANGLE);
        resetBackgroundColorBtn();
        ImageButton bt = (ImageButton) findViewById(R.id.rettangolo);
        bt.setBackgroundColor(getResources().getColor(R.color.dark_gray_press));
    }

    public void Cerchio(View view) {
        if (locked)
            return;

        mDrawView.setDrawingMode(DrawingMode.DRAW);
        mDrawView.setDrawingTool(DrawingTool.CIRCLE);
        resetBackgroundColorBtn();
        ImageButton bt = (ImageButton) findViewById(R.id.cerchio);
        bt.setBackgroundColor(getResources().getColor(R.color.dark_gray_press));
    }

    /**
     * The eraser is a white pen. resetBackgroundColorBtn runs before the colour is saved, so a
     * second eraser press first restores the real colour and then saves it again. Trace: pen blue,
     * first press saves blue and sets white; second press restores blue and saves blue again.
     * Without the reset, the second press would save white.
     */
    public void Cancella(View view) {
        if (locked)
            return;

        mDrawView.setDrawingMode(DrawingMode.DRAW);
        mDrawView.setDrawingTool(DrawingTool.PEN);
        resetBackgroundColorBtn();
        ultimo_colore = mDrawView.getDrawColor();
        mDrawView.setDrawColor(Color.WHITE);
        ImageButton bt = (ImageButton) findViewById(R.id.gomma);
        bt.setBackgroundColor(getResources().getColor(R.color.dark_gray_press));
    }

    public void Reset(View view) {
        // clearHistory runs only when the user confirms with the positive button.
        Utility.mostraConfermaDialog(this, "", getString(R.string.conferma_eliminazione_modifiche),
                getString(R.string.ok), getString(R.string.annulla),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            mDrawView.clearHistory();
                        }
                    }
                });
    }

    /**
     * Passes the current width, alpha and RGB channels so the sliders open at the current values;
     * the result comes back in onActivityResult case 1. Example: colour 0xFF0091EA is sent as Red
     * 0, Green 145, Blue 234.
     */
    public void OpenDrawSettings(View view) {
        Intent intent = new Intent(this, DrawSettingsActivity.class);
        intent.putExtra("DrawWidth", mDrawView.getDrawWidth());
        intent.putExtra("DrawAlpha", mDrawView.getDrawAlpha());
        intent.putExtra("Red", Color.red(mDrawView.getDrawColor()));
        intent.putExtra("Green", Color.green(mDrawView.getDrawColor()));
        intent.putExtra("Blue", Color.blue(mDrawView.getDrawColor()));
        startActivityForResult(intent, 1);
    }

    public void Salva(View view) {
        Utility.mostraConfermaDialog(this, "", "Salvare come immagine?", getString(R.string.ok),
                getString(R.string.annulla), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            // Only the first element of the capture array is used; it is cast to
                            // the drawn Bitmap.
                            Object[] objects = mDrawView.createCapture(DrawingCapture.BITMAP);
                            // A name such as MAPPA_DRAW_<current millis>.jpg is generated only on
                            // the first save of a subject that has no map yet.
                            if (nomeMappa.equals("")) {
                                nomeMappa = "MAPPA_DRAW" + "_" + System.currentTimeMillis() + ".jpg";
                            }
                            Utility.salvaMappa((Bitmap) objects[0], nomeMappa);
                            DatabaseHandler db = new DatabaseHandler(DisegnaMappaActivity.this);
                            ContentValues criterio = new ContentValues();
                            ContentValues val = new ContentValues();
                            // The subject's row gets the map name, the operator from Sessione, the
                            // modification time and daSincronizzare=1. The row is matched by
                            // idSoggetto alone.
                            val.put("idOperatore", Sessione.getidContatto());
                            val.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                            val.put("nomeMappa", nomeMappa);
                            val.put("daSincronizzare", 1);
                            criterio.put("idSoggetto", idSoggetto);
                            db.update(new ScadenziarioSoggetti(), val, criterio);
                            db.close();
                            // Shows the saved map with its delete and edit buttons hidden. The
                            // result returns on code 3, where RICARICA can close this screen.
                            Intent intent = new Intent(DisegnaMappaActivity.this, CaricaMappaActivity.class);
                            intent.putExtra("idSoggetto", idSoggetto);
                            intent.putExtra("BTN_ELIMINA", false);
                            intent.putExtra("BTN_MODIFICA", false);
                            startActivityForResult(intent, 3);
                        }
                    }
                });
    }

    /**
     * First puts back the pen colour the eraser saved, if any, then returns all six tool buttons
     * to the unselected button_appel background.
     */
    private void resetBackgroundColorBtn() {
        if(ultimo_colore!=Color.WHITE){
            mDrawView.setDrawColor(ultimo_colore);
            ultimo_colore = Color.WHITE;
        }

        ImageButton bt = (ImageButton) findViewById(R.id.disegno);
        bt.setBackgroundResource(R.drawable.button_appel);

        bt = (ImageButton) findViewById(R.id.linea);
        bt.setBackgroundResource(R.drawable.button_appel);

        bt = (ImageButton) findViewById(R.id.arrow);
        bt.setBackgroundResource(R.drawable.button_appel);

        bt = (ImageButton) findViewById(R.id.rettangolo);
        bt.setBackgroundResource(R.drawable.button_appel);

        bt = (ImageButton) findViewById(R.id.cerchio);
        bt.setBackgroundResource(R.drawable.button_appel);

        bt = (ImageButton) findViewById(R.id.gomma);
        bt.setBackgroundResource(R.drawable.button_appel);
    }

    /**
     * Builds a chooser around a gallery GET_CONTENT intent, with a camera capture intent added as
     * an extra initial option. The camera writes into temp_foto.png through a URI from
     * Utility.getUriForFile, and onActivityResult case 2 reads that file back.
     */
    public void chooseBackgroundImage(View view) {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Utility.getStorageDirectory() + File.separator + "GOL",
                "temp_foto.png");
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utility.getUriForFile(this, file));
        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.seleziona_icona));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
        startActivityForResult(chooserIntent, 2);
    }
    /**
     * After confirmation, re-reads the row, deletes the map file if it exists, and blanks
     * nomeMappa while setting daSincronizzare=1 and the operator and time. The screen closes after
     * any positive answer, even when no map was recorded.
     */
    public void elimina(View view){
        Utility.mostraConfermaCancellazioneDialog(DisegnaMappaActivity.this, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    DatabaseHandler db = new DatabaseHandler(DisegnaMappaActivity.this);
                    ContentValues valora = db.getRecord("Select * from ScadenziarioSoggetti where idSoggetto="+idSoggetto);
                    if(valora!=null && valora.get("nomeMappa")!=null){
                        String nomeMappa = valora.getAsString("nomeMappa");
                        File f = new File(ScadenziarioSoggetti.CARTELLA_MAPPE + File.separator +nomeMappa);
                        if(f.exists()){
                            f.delete();
                        }
                        ContentValues criterio = new ContentValues();
                        ContentValues val = new ContentValues();
                        val.put("nomeMappa", "");
                        val.put("daSincronizzare", 1);
                        val.put("idOperatore", Sessione.getidContatto());
                        val.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
                        criterio.put("idSoggetto", idSoggetto);
                        db.update(new ScadenziarioSoggetti(), val, criterio);
                    }
                    db.close();
                    finish();
                }
            }
        });
    }

}
