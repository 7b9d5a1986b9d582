/*
 * Shows the image pages of a document kept in a temp folder, lets the user draw a signature on the
 * page on screen, and saves the signed page together with a rebuilt PDF. onCreate lists the
 * folder, keeps one entry per page index in arrayListAnteprime and starts loading the page picked
 * by the intent. setImageAnteprima decodes a page into an untouched bitmap and a mutable copy, and
 * hands the image view a canvas backed by that copy. gestisciFirma switches signing mode on and
 * off, and salva passes the mutable copy to SaveImageTask. That task writes a new "_firmato" PNG,
 * swaps it into the list at currentIndex, records a FileAttivita row and renders every listed page
 * into one PDF; on success the matching Attivita row is marked concluded.
 */
package app.outlink.gol;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.outlink.gol.adapters.BaseAdapterAnteprimaImmagineFirma;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileAttivita;
import app.outlink.gol.views.CustomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * questa activity mostra le pagine del documento da firmare nell'apposito editor
 */

public class AnteprimaImmaginiFirmaActivity extends GOLActivity {
    private static final int PARAM_FIRMA = 1;
    private CustomImageView imageAnteprima = null;
    private RecyclerView recyclerAnteprime = null;
    private Button buttonSalva = null, buttonFirma = null;
    private ArrayList<ContentValues> arrayListAnteprime = null;
    private BaseAdapterAnteprimaImmagineFirma adapterAnteprime = null;
    /**
     * Decode options that make BitmapFactory return a mutable bitmap, which is needed because a
     * Canvas can only be built on a mutable bitmap.
     */
    private BitmapFactory.Options opt = null;
    /**
     * currentBitmap keeps the page as decoded, so leaving signing mode can paint it back.
     * alteredBitmap is the mutable copy behind the view's canvas and is the bitmap salva writes to
     * disk.
     */
    private Bitmap currentBitmap = null, alteredBitmap = null;
    /**
     * Named after idFileAttivita under GOL/temp. It holds the page images and every signed copy,
     * and SaveImageTask writes its files here.
     */
    private File tempFolder = null;
    /**
     * Name of the page file on screen, set while decoding; SaveImageTask builds the signed file
     * name from it.
     */
    private String currentFileName = null;
    /**
     * currentIndex is the position in arrayListAnteprime that a save replaces, and it stays -1
     * when no PNG page is found. The two ids default to 0 when the intent lacks them, which makes
     * concludiAttivita skip its update.
     */
    private int currentIndex = -1, idAttivita = 0, idFileAttivita = 0;
    private ProgressBar progressLoading = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisualizzazionePopup(100, 10);
        setContentView(R.layout.activity_anteprima_immagini_firma);
        imageAnteprima = findViewById(R.id.imageAnteprima);
        progressLoading = findViewById(R.id.progressLoading);
        recyclerAnteprime = findViewById(R.id.recyclerAnteprime);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerAnteprime.setLayoutManager(layoutManager);
        buttonSalva = findViewById(R.id.buttonSalva);
        buttonFirma = findViewById(R.id.buttonFirma);
        // pageCount picks the page opened first: the file whose name before the first dot is
        // "image" + (pageCount - 1).
        int pageCount = getIntent().getIntExtra("pageCount", 0);
        idFileAttivita = getIntent().getIntExtra("idFileAttivita", 0);
        idAttivita = getIntent().getIntExtra("idAttivita", 0);
        opt = new BitmapFactory.Options();
        opt.inMutable = true;
        arrayListAnteprime = new ArrayList<>();
        tempFolder = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "temp" + File.separator + idFileAttivita);
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty and currentIndex at -1.
        File[] tmpFileList = tempFolder.listFiles();
        if(tmpFileList != null){
            for(int i = 0; i < tmpFileList.length; i++){
                File file = tmpFileList[i];
                // With pageCount 4, only a name whose part before the first dot is "image3"
                // matches, so "image3.png" is loaded but "image3_firmato.png" is not. A missing
                // pageCount gives "image-1", and nothing is loaded here.
                if(file.getName().split("\\.")[0].equals("image" + (pageCount - 1))){
                    //imposto il path dell'immagine nell'anteprima
                    setImageAnteprima(file.getPath(), file.getName());
                }
                //aggiungo all'arrayList dell'anteprima il path del file
                if(file.getName().split("\\.")[1].equals("png")){
                    ContentValues objAnteprima = new ContentValues();
                    objAnteprima.put("nomeFile", file.getName());
                    // The index is the digits between "image" and the first underscore or dot, so
                    // "image3_firmato_0.png" yields 3.
                    objAnteprima.put("indice", Integer.parseInt(file.getName().split("\\.")[0].split("_")[0].replace("image", "")));
                    // A page signed before shows once, as its latest copy: "image2.png", then
                    // "image2_firmato.png", "image2_firmato_0.png" ("_9" before "_10").
                    ContentValues stessaPagina = null;
                    // Linear search for an entry that already holds this index. listFiles gives no
                    // fixed order, so the newest copy is chosen by comparing names, not by the
                    // order the files arrive in.
                    for (ContentValues anteprima : arrayListAnteprime)
                        if (anteprima.getAsInteger("indice").equals(objAnteprima.getAsInteger("indice")))
                            stessaPagina = anteprima;
                    // Length is compared first because plain string order would rank "_10" below
                    // "_9"; names of equal length then fall back to string order.
                    if (stessaPagina == null)
                        arrayListAnteprime.add(objAnteprima);
                    else if (file.getName().length() > stessaPagina.getAsString("nomeFile").length() || (file.getName().length() == stessaPagina.getAsString("nomeFile").length() && file.getName().compareTo(stessaPagina.getAsString("nomeFile")) > 0))
                        stessaPagina.put("nomeFile", file.getName());
                }
            }
        }
        // Sorting by index puts the pages in document order, which the strip and the PDF built by
        // savePDF both follow.
        if(arrayListAnteprime.size() > 0) {
            //ordino l'arrayList per indice
            Collections.sort(arrayListAnteprime, new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues o1, ContentValues o2) {
                    return o1.getAsInteger("indice").compareTo(o2.getAsInteger("indice"));
                }
            });
            // The highest index starts as current. This matches the page loaded above when the
            // folder holds pages 0 to pageCount - 1.
            currentIndex = arrayListAnteprime.size() - 1;
            popolaRecyclerAnteprime(idFileAttivita);
        }
    }

    public void chiudi(View view){
        finish();
    }
    
    /**
     * Marks the last entry as selected, creates the adapter only on the first call and reuses it
     * afterwards, then scrolls the strip to its end.
     */
    private void popolaRecyclerAnteprime(int idFileAttivita){
        //forzo l'elemento selezionato
        arrayListAnteprime.get(arrayListAnteprime.size() - 1).put("selezionato", true);
        if(adapterAnteprime == null) {
            adapterAnteprime = new BaseAdapterAnteprimaImmagineFirma(this, arrayListAnteprime, idFileAttivita);
        }
        recyclerAnteprime.setAdapter(adapterAnteprime);
        // notifyDataSetChanged covers the reuse case, where setAdapter receives the same adapter
        // while its list may have changed.
        adapterAnteprime.notifyDataSetChanged();
        recyclerAnteprime.scrollToPosition(arrayListAnteprime.size() - 1);
    }
    
    /**
     * An index of -1 tells the three-argument version to leave currentIndex unchanged.
     */
    public void setImageAnteprima(String imgPath, String fileName){
        setImageAnteprima(imgPath, fileName, -1);
    }

    /**
     * Decodes the page off the main thread, then on the main thread paints it onto the mutable
     * copy and gives that canvas to the image view. currentIndex is updated only in onPostExecute,
     * once the bitmaps are ready.
     */
    public void setImageAnteprima(final String imgPath, final String fileName, final int currentIndex) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Clears the view while decoding, so the previous page does not stay visible next
                // to the spinner.
                imageAnteprima.setImageBitmap(null);
                progressLoading.setVisibility(View.VISIBLE);
            }
            
            @Override
            protected Void doInBackground(Void... voids) {
                // The file is decoded twice. The default decode cannot back a Canvas, so the
                // second decode with opt supplies the mutable copy to draw on.
                currentBitmap = BitmapFactory.decodeFile(imgPath);
                alteredBitmap = BitmapFactory.decodeFile(imgPath, opt);
                AnteprimaImmaginiFirmaActivity.this.currentFileName = fileName;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Painting currentBitmap over its mutable copy through an identity Matrix fills
                // the canvas with the page as decoded; gestisciFirma repeats this same step to
                // restore the page.
                Canvas canvas = new Canvas(alteredBitmap);
                Matrix matrix = new Matrix();
                canvas.drawBitmap(currentBitmap, matrix, getPaintForCanvas()); //scrivo la bitmap sul canvas mediante la sua matrice
                imageAnteprima.setImageBitmap(alteredBitmap);
                progressLoading.setVisibility(View.GONE);
                // Anything drawn on this canvas changes alteredBitmap, which is the bitmap salva
                // saves.
                imageAnteprima.setCanvas(canvas);
                if(currentIndex != -1){
                    AnteprimaImmaginiFirmaActivity.this.currentIndex = currentIndex;
                }
            }
        };

        task.execute();
    }
    
    /**
     * The firma tag on the image view holds the mode: true means signing, and a missing tag counts
     * as not signing. Pressing while signing cancels: zoom comes back, Salva hides, and
     * currentBitmap is painted over the canvas, which replaces any strokes in alteredBitmap with
     * the decoded page. Pressing otherwise turns zoom off, shows Salva and relabels the button to
     * annulla.
     */
    public void gestisciFirma(View view){
       if(imageAnteprima.getTag(R.string.firma) != null && (boolean)imageAnteprima.getTag(R.string.firma)){
           imageAnteprima.setZoomEnable(true);
           imageAnteprima.setTag(R.string.firma, false);
           buttonSalva.setVisibility(View.INVISIBLE);
           buttonFirma.setText(R.string.firma);
           Canvas canvas = imageAnteprima.getCanvas();
           Paint paint = getPaintForCanvas();
           canvas.drawBitmap(currentBitmap, new Matrix(), paint);
       }
       else{ //entro in modalità firma
           imageAnteprima.setZoomEnable(false);
           imageAnteprima.setTag(R.string.firma, true);
           buttonSalva.setVisibility(View.VISIBLE);
           buttonFirma.setText(R.string.annulla);
       }
    }
    
    /**
     * Starts the save with alteredBitmap and resets the tag, buttons and zoom straight away while
     * the task runs behind its dialog, so a failed save also ends signing mode.
     */
    public void salva(View view){
        SaveImageTask saveImageTask = new SaveImageTask(this);
        saveImageTask.execute(alteredBitmap);
        imageAnteprima.setTag(R.string.firma, false);
        buttonSalva.setVisibility(View.INVISIBLE);
        buttonFirma.setText(R.string.firma);
        imageAnteprima.resetZoom();
    }

    /**
     * Called once the signed page and the PDF have been saved.
     */
    private void concludiAttivita(){
        //devo settare l'attività come conclusa se accedo da gestione cespiti
        if(idAttivita != 0 && idFileAttivita != 0){
            // Runs only when both ids came in the intent. It changes only Attivita rows matching
            // idAttivita with origine "Da gestione cespiti", setting state "H", Conclusa 1, a
            // fresh DataModifica and daSincronizzare 1.
            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            ContentValues valori = new ContentValues();
            valori.put("statoAttivita", "H");
            valori.put("Conclusa", 1);
            valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
            valori.put("daSincronizzare", 1);

            ContentValues where = new ContentValues();
            where.put("idAttivita", idAttivita);
            where.put("origine", "Da gestione cespiti");
            // The where values pair idAttivita with origine, so rows of the same activity from
            // other origins keep their state.
            db.update(Attivita.getIstanzaTabella("Attivita"), valori, where);
            db.close();
        }
    }
    
    /**
     * Paint shared by both drawBitmap calls on the page canvas: an anti-aliased 4-pixel stroke
     * with round caps and joins.
     */
    private Paint getPaintForCanvas(){
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE); //non riempire
        paint.setStrokeWidth(4f);
        paint.setAntiAlias(true); //bordo liscio
        paint.setStrokeCap(Paint.Cap.ROUND); //tratteggio rotondo
        paint.setStrokeJoin(Paint.Join.ROUND); //giuntura a cerchio
        return paint;
    }

    /**
     * classe che effettua il salvataggio dell'immagine e la conversione in PDF
     */
    private static class SaveImageTask extends AsyncTask<Bitmap, Void, String> {
        /**
         * Being static, the task holds no implicit reference to the activity, and the weak
         * reference does not stop a finished activity from being collected; every use reads it
         * through get().
         */
        private WeakReference<AnteprimaImmaginiFirmaActivity> activityWeakReference;
        /**
         * Modal dialog created in onPreExecute and dismissed in onPostExecute whatever the
         * outcome.
         */
        ProgressDialog prog = null;

        SaveImageTask(AnteprimaImmaginiFirmaActivity activity){
            activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * Finds a free file name, writes the bitmap as PNG, puts the new name into the list at
         * currentIndex and rebuilds the PDF. It returns the new file name on success, or "ERR|"
         * followed by a stack trace, which onPostExecute splits on the bar.
         */
        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            // Everything from the first "_firmato" onward is dropped so that repeated signing does
            // not stack suffixes: "image2_firmato_0.png" gives the base "image2".
            String fileName =  activityWeakReference.get().currentFileName.split("\\.")[0];
            int index = fileName.indexOf("_firmato");
            if(index > -1){
                fileName = fileName.substring(0, index);
            }
            String fileExtension = activityWeakReference.get().currentFileName.split("\\.")[1];
            String newFileName = fileName + "_firmato" + "." + fileExtension;
            // The counter is used only once the plain "_firmato" name is taken. If
            // "image2_firmato.png" exists, "image2_firmato_0.png" is tried, then "_1" and so on
            // until a name is free, and earlier signed copies stay on disk.
            int i = 0;
            File newImgFile = new File(activityWeakReference.get().tempFolder + File.separator + newFileName);
            while(newImgFile.exists()){
                newFileName = fileName + "_firmato_" + i + "." + fileExtension;;
                newImgFile = new File(activityWeakReference.get().tempFolder + File.separator + newFileName);
                i++;
            }
            FileOutputStream fos;
            try {
                // If opening the file fails, the error returns before the list or the database is
                // touched.
                fos = new FileOutputStream(newImgFile);
            } catch (Exception e) {
                return "ERR|" + Log.getStackTraceString(e);
            }
            //salvo la bitmap nella medesima directory mantenendo l'estensione originale
            bitmaps[0].compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Closing flushes the PNG, and the list entry and PDF are updated only after the file
            // is complete.
            try {
                fos.close();
            } catch (Exception e) {
                return "ERR|" + Log.getStackTraceString(e);
            }
            //inserisco il nuovo path dell'immagine con le modifiche effettuate
            ContentValues item = new ContentValues();
            // The replacement holds only nomeFile and selezionato; savePDF reads only nomeFile
            // from each entry.
            item.put("nomeFile", newFileName);
            item.put("selezionato", true);
            activityWeakReference.get().arrayListAnteprime.set(activityWeakReference.get().currentIndex, item);
            //creo il documento .pdf
            String res = savePDF(activityWeakReference.get());
            // A non-null result from savePDF is already an "ERR|" string and is passed on as is,
            // while the new PNG stays written.
            if(res != null){
                return res;
            }
            return newFileName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog = new ProgressDialog(activityWeakReference.get());
            prog.setTitle(activityWeakReference.get().getString(R.string.salvataggio_in_corso));
            prog.setMessage(activityWeakReference.get().getString(R.string.attendere));
            // Not cancelable, so Back cannot dismiss the dialog while files and rows are being
            // written.
            prog.setCancelable(false);
            prog.setIndeterminate(true);
            prog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A result starting with "ERR" shows the text after the first bar in an error dialog.
            // Any other result clears the adapter's image cache and refreshes the strip so the
            // renamed entry is drawn again, then closes the activity row.
            if(s.startsWith("ERR")){
                Utility.mostraDialog(activityWeakReference.get().getString(R.string.errore), s.split("\\|")[1], activityWeakReference.get(), "ok");
            }
            else {
                activityWeakReference.get().adapterAnteprime.clearImgCache();
                activityWeakReference.get().adapterAnteprime.notifyDataSetChanged();
                activityWeakReference.get().imageAnteprima.resetZoom();
                activityWeakReference.get().concludiAttivita();
            }
            prog.dismiss();
        }

        /**
         * metodo che salva nella cartella FileAttivita il pdf dopo aver effettuato la firma.
         * Viene inserito un record nella tabella FileAttivita con la data della firma.
         * @return la stringa contenente l'errore | null indica che tutto è avvenuto correttamente
         */
        private static String savePDF(AnteprimaImmaginiFirmaActivity inputActivity){
            // Looks up the source document by idFileAttivita and returns null without writing
            // anything when there is no row or the name is empty. Otherwise it retires any earlier
            // signed record, inserts a new FileAttivita row named "firmato_" plus the source name,
            // and writes every listed page into a PDF under GOL/FileAttivita. The database changes
            // happen before the PDF is written, so an exception while writing pages returns an
            // error string without undoing them. The finally block closes whichever of the
            // database and PdfDocument were opened.
            DatabaseHandler db = null;
            PdfDocument pdfDocument = null;
            AnteprimaImmaginiFirmaActivity activity = inputActivity;
            try {
                db = new DatabaseHandler(activity);
                //ricavo il nome del documento da firmare
                String nomeFile = null;
                //cerco il nome del documento da firmare
                ArrayList<ContentValues> list = db.eseguiQuery("select nomeFile, idAttivita from FileAttivita where idFile =" + activity.idFileAttivita, null);
                if (list.size() > 0) {
                    nomeFile = list.get(0).getAsString("nomeFile");
                }
                if (nomeFile != null && !nomeFile.equals("")) {
                    String[] nomeFileArray = nomeFile.split("\\.");
                    //controllo se esiste già un documento firmato
                    String nomeFileFirmato = "firmato" + "_" + nomeFile;
                    // Single quotes in the name are doubled so that the name stays one SQL string
                    // literal.
                    ContentValues documentoFirmato = db.getRecord(String.format("select idFile from FileAttivita where nomeFile = '%s'", nomeFileFirmato.replace("'", "''")));
                    int idFileFirmato = 0;
                    if (documentoFirmato != null && documentoFirmato.get("idFile") != null) {
                        idFileFirmato = documentoFirmato.getAsInteger("idFile");
                    }
                    String nomeFittizzio;
                    //salvo la data della firma
                    Long dataFirma = Utility.dataOraToNumber(Calendar.getInstance());
                    //salvo eseguo l'insert nella tabella FileAttivita
                    ContentValues item = new ContentValues();
                    ContentValues where = new ContentValues();
                    // The stored file name is the source row's idAttivita, "_ALL_", the current
                    // milliseconds and the second dot-separated part of the source name;
                    // "verbale.pdf" with idAttivita 57 gives "57_ALL_<millis>.pdf".
                    nomeFittizzio = list.get(0).getAsInteger("idAttivita") + "_ALL_" + System.currentTimeMillis() + "." + nomeFileArray[1];
                    //se il documento da firmare è già stato firmato
                    if (idFileFirmato > 0) {
                        //segno il vecchio documento firmato da cancellare
                        item.put("daSincronizzare", 1);
                        // The earlier signed record is flagged for deletion and sync rather than
                        // overwritten.
                        item.put("daCancellare", 1);
                        where.put("idFile", idFileFirmato);
                        db.update(new FileAttivita(), item, where);
                        // Resetting the id makes the branch below insert a fresh row with a new
                        // id.
                        idFileFirmato = 0;
                    }
                    if (idFileFirmato == 0) {
                        // The next free id comes from the table. The row takes idAttivita from the
                        // intent, stores dataFirma as a number, and stores dataAcquisizione as
                        // "dd/MM/yyyy HH:mm:ss" text.
                        idFileFirmato = db.getProssimoId(new FileAttivita());
                        item.clear();
                        item.put("idFile", idFileFirmato);
                        item.put("idAttivita", activity.idAttivita);
                        item.put("nomeFile", nomeFileFirmato);
                        item.put("nomeFittizzio", nomeFittizzio);
                        item.put("DataInserimento", Utility.dataOraToNumber(Calendar.getInstance()));
                        item.put("idOperatore", Sessione.getidContatto());
                        item.put("dataFirma", dataFirma);
                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        String todayAsString = sdf.format(date);
                        item.put("dataAcquisizione", sdf.format(date));
                        db.insert(new FileAttivita(), item);
                    } else {
                        //eseguo l'update del record
                        item.clear();
                        item.put("DataModifica", dataFirma);
                        item.put("daSincronizzare", 1);
                        where.clear();
                        where.put("idFile", idFileFirmato);
                        db.update(new FileAttivita(), item, where);
                    }
                    //creo l'oggetto pdfDocument
                    pdfDocument = new PdfDocument();
                    //salvo il pdf nella cartella GOL
                    File destinationFolder = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + "FileAttivita");
                    // If the folder cannot be created, opening the output stream below throws and
                    // the error string is returned.
                    if (!destinationFolder.exists()) {
                        destinationFolder.mkdirs();
                    }
                    File pdfFile = new File(destinationFolder.getPath() + File.separator + nomeFittizzio);
                    int pageNumber = 1;
                    //scrivo il bitmap nella pagina del pdf
                    for (int i = 0; i < activity.arrayListAnteprime.size(); i++) {
                        ContentValues anteprimaCV = activity.arrayListAnteprime.get(i);
                        Bitmap bitmap = BitmapFactory.decodeFile(activity.tempFolder + File.separator + anteprimaCV.get("nomeFile"));
                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), pageNumber++).create();
                        PdfDocument.Page pdfPage = pdfDocument.startPage(pageInfo);
                        pdfPage.getCanvas().drawBitmap(bitmap, 0, 0, null);
                        pdfDocument.finishPage(pdfPage);
                    }
                    // try-with-resources closes the file stream, while the PdfDocument itself is
                    // closed in finally.
                    try (FileOutputStream pdfOut = new FileOutputStream(pdfFile)) {
                        pdfDocument.writeTo(pdfOut);
                    }
                }
            } catch (Exception e) {
                return "ERR|" + Log.getStackTraceString(e);
            } finally {
                if (db != null) {
                    db.close();
                }
                if(pdfDocument != null) {
                    pdfDocument.close();
                }
            }
            return null;
        }
    }
}
