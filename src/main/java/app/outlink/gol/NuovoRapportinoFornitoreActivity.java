package app.outlink.gol;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.outlink.gol.records.AnagraficaRecord;
import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.DatabaseHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Screen for composing a supplier report: image attachments collected as temporary files, a
 * supplier typed or picked from the company's suppliers, notes, and one or more recipients.
 * Sending uploads the files and then calls the SOAP service; temporary files are deleted on close
 * and after a successful send.
 */
public class NuovoRapportinoFornitoreActivity extends GOLActivity {

    /**
     * Code 1 is used both as the camera permission request code and as the chooser's result code.
     * When the permission is missing, caricaAllegati only asks for it and opens nothing.
     */
    private static final int REQUEST_CODE_CARICA_ALLEGATI = 1;
    private static final int REQUEST_CODE_CROP_IMAGE = 2;
    private static final int REQUEST_CODE_SELEZIONE_SOGGETTO = 3;
    private static final int REQUEST_CODE_NUOVO_SOGGETTO = 4;
    /**
     * Name reserved for the camera shot when the chooser opens. onActivityResult needs it later to
     * find the photo the camera wrote, because that result carries no data.
     */
    private String fileName;
    private EditText editNote = null;
    private TextView txtAllegati = null;
    private AutoCompleteTextView editTextFornitore = null;
    private ImageButton btnDeleteFiles = null;
    private TextView textViewCercaSoggetto = null;
    private TextView intestazioneFornitore, intestazioneNote;
    private ArrayList<String> arrayListAllegati = new ArrayList<String>();
    private int idSoggetto = 0, idAnagrafica = 0;
    /**
     * True when the current company has creazioneOrdiniAcqDaRappFornitore set. It makes notes and
     * supplier mandatory and switches the recipient picker to multiple selection.
     */
    private Boolean multipleSelection = false;
    /**
     * Semicolon-terminated list of ids, for example "12;15;". The trailing separator is stripped
     * before sending.
     */
    private String idSoggettiMultipli;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuovo_rapportino_fornitore);

        // Abilito la funzionalita' di mostrare una finestra di caricamento quando si clicca su un bottone
        setVisualizzazionePopup(10, 3);

        // 0 means no recipient; setNomeSoggetto then leaves the recipient text empty.
        idSoggetto = getIntent().getIntExtra("idSoggetto", 0);

        // Ottengo il riferimento per la lista di fornitori
        editTextFornitore = (AutoCompleteTextView) findViewById(R.id.autoCompleteCliente);
        // Ottengo il riferimento per la casella di testo delle note
        editNote = (EditText) findViewById(R.id.editNote);
        // Ottengo il riferimento per il pulsante di modifica del soggetto a cui mandare il rapportino
        textViewCercaSoggetto = (TextView) findViewById(R.id.textViewCercaSoggetto);
        // Ottengo il riferimento per il pulsante di cancellazione degli allegati
        btnDeleteFiles = (ImageButton) findViewById(R.id.btnDeleteFiles);
        // Ottengo il riferimento per il display del numero di allegati
        txtAllegati = (TextView) findViewById(R.id.txtAllegati);
        // Ottengo il riferimento per l'intestazione della select
        intestazioneFornitore = (TextView) findViewById(R.id.intestazioneFornitore);
        //Ottengo il riferimento per l'intestazione delle note
        intestazioneNote = (TextView) findViewById(R.id.intestazioneNote);
        ((TextView) findViewById(R.id.txtIntestazione)).setText(getString(R.string.nuovo) + " " + getString(R.string.rapportino_fornitore).toLowerCase());

        try (DatabaseHandler dh = new DatabaseHandler(this)) {

            // esegue la query per recuperare elenco fornitori dal DB
            ArrayList<ContentValues> listaRisultati = dh.eseguiQuery("select Anagrafica.* from Anagrafica inner join AssDittaAnagrafica on Anagrafica.idAnagrafica=AssDittaAnagrafica.idAnagrafica inner join Ditte on Ditte.idDitta=AssDittaAnagrafica.idDitta " +
                    "where Ditte.idDitta=" + Sessione.getIdDitta() + " and AssDittaAnagrafica.tipo = 'F'  order by lower(Anagrafica.RagioneSociale)", null);

            // Creo un array di AnagraficaRecord
            AnagraficaRecord[] items = new AnagraficaRecord[listaRisultati.size()];
            // passa dalla lista all'array
            for (int i = 0; i < listaRisultati.size(); i++) {
                items[i] = new AnagraficaRecord(listaRisultati.get(i));
            }
            // crea l'adattatore per l'autocompletamento
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, items);
            // assegna l'adattatore al compoente per l'autocompletamento
            editTextFornitore.setAdapter(adapter);
            // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start
            // after the first typed character.
            editTextFornitore.setThreshold(0);

            // Ottengo l'id dell'anagrafica
            idAnagrafica = Utility.getIdAnagraficaDitta(dh);

            setNomeSoggetto(dh);

            // A NULL column gives a null Boolean, which is treated like false.
            ContentValues dittaAttuale = dh.getRecord("SELECT creazioneOrdiniAcqDaRappFornitore FROM Ditte where idDitta = " + Sessione.getIdDitta());
            if (dittaAttuale.getAsBoolean("creazioneOrdiniAcqDaRappFornitore") != null && dittaAttuale.getAsBoolean("creazioneOrdiniAcqDaRappFornitore")) {
                multipleSelection = true;
            }
        }

        // Mostro il bottone di aggiunta soggetto se l'utenza ne ha i permessi
        if (Sessione.getTipoUtenza().isAbilitatoModificaSoggettiApp())
            findViewById(R.id.imageAggiungiSoggetto).setVisibility(View.VISIBLE);

        //Se sono in multiple selection, aggiungo gli asterischi ai campi autocomplete
        if (multipleSelection) {
            //Intestazione delle note
            intestazioneNote.setText(intestazioneNote.getText() + "*");
            //Intestazione del campo di selezione del cliente
            intestazioneFornitore.setText(intestazioneFornitore.getText() + "*");
        }

    }

    /** Metodo per scatenare il caricamento degli allegati attraverso l'utilizzo di fotocamera o fotogallery
     * @param view da dove viene chiamato il metodo
     */
    public void caricaAllegati(View view) {

        // Se l'app non ha il permesso di accedere alla fotocamera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            // chiedo il permesso di utilizzare la fotocamera
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CARICA_ALLEGATI);
        } else {
            Intent chooserIntent = new Intent();

            if (Sessione.getGalleriaDiSistema() == 1) {
                // Imposto l'intent per scegliere le immagini dalla galleria
                chooserIntent.setAction(Intent.ACTION_GET_CONTENT);
                // With multiple selection the gallery returns a ClipData. The first branch of the
                // background task reads it.
                chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                chooserIntent.setType("image/*");
            }

            // Creo l'intent per la fotocamera
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The name is taken now, but the file only exists once the camera writes it. A later
            // getFileName call before that returns the same name again.
            fileName = getFileName();
            // crea l'oggetto file
            File file = new File(Utility.getStorageDirectory() + File.separator + "GOL", fileName);
            // Indica dove salvare l'immagine
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= 24
                    ? FileProvider.getUriForFile(NuovoRapportinoFornitoreActivity.this, "app.outlink.gol.provider", file)
                    : Uri.fromFile(file));

            // The in-app picker returns its selection as an ArrayList<Uri> under "imageData". It
            // allows between 1 and 100 images.
            Intent getMediaImagesPicking = new Intent(this, MultipleImagesPicker.class);
            getMediaImagesPicking.putExtra("maxImages", 100);
            getMediaImagesPicking.putExtra("minImages", 1);

            // Creo il chooser
            chooserIntent = Intent.createChooser(chooserIntent, getString(R.string.seleziona_icona));
            // Aggiungo fotocamera e selettore multiplo all'intent
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera, getMediaImagesPicking});


            // Avvio l'attivita per scegliere un'immagine
            startActivityForResult(chooserIntent, REQUEST_CODE_CARICA_ALLEGATI);
        }
    }

    /**Metodo che gestisce i risultati delle activity avviate
     * @param requestCode   int codice della richiesta
     * @param resultCode    int esito della richiesta
     * @param data          Intent la risposta alla richiesta */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Se mi trovo di rispotas alla caricaImmagine
            if (requestCode == REQUEST_CODE_CARICA_ALLEGATI && (data == null || (data.getData() == null && data.getClipData() == null && data.getSerializableExtra("imageData") == null))) {

                // Creo l'intent per ridimensionare l'immagine
                Intent cropIntent = new Intent(this, CropImage.class);
                // Crea l'oggetto file che identifica il file dell'immagine
                File file = new File(Utility.getStorageDirectory() + File.separator + "GOL", fileName);
                // Crea l'uri che identifica il file dell'immagine
                Uri uri = Uri.fromFile(file);
                // inserisce nei parametri da passare alla nuova activity il path dell'immagine
                cropIntent.putExtra("image-path", file.getPath());
                // aggiunge l'uri che identifica il file da ridimensionare
                cropIntent.setData(uri);
                // passa alla activity il parametro di ridimensionare l'immagine in modo che stia completamente nella dimensione dello schermo
                cropIntent.putExtra("scale", true);
                // passa i valori X e Y del crop. Se sono 0 sceglie autonomamente l'aspectRatio
                cropIntent.putExtra("aspectX", 0);
                cropIntent.putExtra("aspectY", 0);

                try {
                    // Avvio l'activity di ridimensionamento per ottenerne i risultati
                    startActivityForResult(cropIntent, REQUEST_CODE_CROP_IMAGE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_CODE_CARICA_ALLEGATI) {
                // Gallery and picker results are copied off the UI thread, since each file is
                // streamed to storage. The dialog cannot be cancelled, so the user waits for the
                // whole batch.
                new AsyncTask<Intent, Integer, Integer>() {
                    ProgressDialog pd = null;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        pd = ProgressDialog.show(NuovoRapportinoFornitoreActivity.this, "", getString(R.string.ridimensionamento_file), true, false);
                    }

                    @Override
                    protected Integer doInBackground(Intent... intents) {
                        // Se sono stati selezionati piu' di un allegato
                        if (intents[0].getClipData() != null) {
                            ClipData clipData = intents[0].getClipData();

                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                Uri uri = clipData.getItemAt(i).getUri();
                                try {
                                    // The index is zero-based. The first of three images shows the
                                    // resizing text followed by "0 di 3", with no space after the
                                    // text.
                                    publishProgress(new Integer(i), new Integer(clipData.getItemCount()));
                                    // Exceptions are swallowed per item so one unreadable Uri does
                                    // not stop the others. An exception escaping salvaFile, or a
                                    // failed save, leaves the item out of the list.
                                    _insertAllegato(null, uri);
                                } catch (Exception e) {
                                }
                            }
                        } else if (intents[0].getSerializableExtra("imageData") != null) {
                            ArrayList<Uri> imageUris = (ArrayList<Uri>) intents[0].getSerializableExtra("imageData");

                            if (imageUris != null) {
                                for (int i = 0; i < imageUris.size(); i++) {
                                    Uri imageUri = imageUris.get(i);
                                    try {
                                        publishProgress(new Integer(i), new Integer(imageUris.size()));
                                        _insertAllegato(null, imageUri);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (intents[0].getData() != null) {
                            try {
                                _insertAllegato(null, intents[0].getData());
                            } catch (Exception e) {
                            }
                        }

                        return 1;
                    }

                    @Override
                    protected void onPostExecute(Integer aBoolean) {
                        super.onPostExecute(aBoolean);

                        // The count is updated here on the UI thread. The list itself was filled
                        // by doInBackground.
                        pd.dismiss();

                        // Se l'array contenente gli allegati non e' null
                        if (arrayListAllegati != null) {
                            // Se l'array non contiene nessun elemento
                            if (arrayListAllegati.size() == 0) {
                                // Imposto il numero di allegati a vuoto
                                txtAllegati.setText("");
                                // Rendo invisibile il pulsante per la cancellazione degli allegati
                                btnDeleteFiles.setVisibility(View.GONE);
                            } else {
                                // Metto il testo del numero di allegati a numero
                                txtAllegati.setText(getString(R.string.allegati) + ": " + arrayListAllegati.size());
                                // Rendo visibile il pulsante per la cancellazione degli allegati
                                btnDeleteFiles.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        super.onProgressUpdate(values);
                        pd.setMessage(getString(R.string.ridimensionamento_file) + values[0] + " di " + values[1]);
                    }
                }.execute(data);
            } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
                // Ottengo il path dell'allegato memorizzato
                String path = data.getStringExtra("image-path");

                // After cropping, the photo is re-encoded from the cropped path, and that path is
                // the one added to the list.
                if (path != null) {
                    // salvo il path nell'array degli allegati
                    _insertAllegato(path, null);

                    // se l'array degli allegati e' valorizzato
                    if (arrayListAllegati != null) {
                        // se l'array non contiene elementi
                        if (arrayListAllegati.size() == 0) {
                            // metto il testo a vuoto
                            txtAllegati.setText("");
                        } else {
                            // altrimenti inserisco il numero di allegati uguale alla dimensione dell'array
                            txtAllegati.setText(getString(R.string.allegati) + ": " + arrayListAllegati.size());
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_SELEZIONE_SOGGETTO) {
                if (multipleSelection) {
                    // In multiple mode only the id list changes; idSoggetto keeps its previous
                    // value.
                    idSoggettiMultipli = data.getStringExtra("idSoggettiMultipli");
                    try (DatabaseHandler dh = new DatabaseHandler(this)) {
                        setNomiSoggettiMultipli(dh);
                    }
                } else {
                    idSoggetto = data.getIntExtra("idSoggetto", 0);
                    try (DatabaseHandler dh = new DatabaseHandler(this)) {
                        setNomeSoggetto(dh);
                    }
                }
            } else if (requestCode == REQUEST_CODE_NUOVO_SOGGETTO) {
                // A newly created subject always replaces the single recipient, even when
                // multipleSelection is on.
                idSoggetto = data.getIntExtra("idSoggetto", 0);

                try (DatabaseHandler dh = new DatabaseHandler(this)) {
                    setNomeSoggetto(dh);
                }
            }
        }
    }

    /** Aggiunge l'allegato all'array degli allegati e lo salva nell'apposita cartella
     * @param path  String del path dell'allegato se l'allegato e' stato caricato con la fotocamera
     * @param allegatoUri  Uri dell'allegato se l'allegato e' stato caricato con la fotogallery
     */
    private void _insertAllegato(String path, Uri allegatoUri) {

        // Se l'array non e' stato ancora valorizzato
        if (arrayListAllegati == null) {
            // lo istanziamo
            arrayListAllegati = new ArrayList<String>();
        }

        // Each gallery item gets its own fresh name, and the file is written before the next
        // getFileName call. Consecutive items therefore never share a name.
        if (allegatoUri != null) {
            String fileName = getFileName();

            // The path is added only when salvaFile succeeds. An IOException inside salvaFile
            // leaves the item out of the list.
            if (salvaFile(allegatoUri, null, this, fileName)) {
                // Aggiungo l'immagine all'array
                arrayListAllegati.add(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + fileName);
            }
        } else if (path != null) {
            // The decoded bitmap is written under the name reserved in caricaAllegati. If decoding
            // fails, the bitmap is null and compress throws out of salvaFile.
            salvaFile(null, BitmapFactory.decodeFile(path), this, fileName);

            // Aggiungo l'immagine all'array
            arrayListAllegati.add(path);
        }
    }

    /** Metodo per chiudere il rapportino fornitore
     * @param view da dove viene chiamato il metodo
     */
    public void chiudi(View view) {
        // Chiamo il metodo per cancellare gli eventuali allegati
        deleteFiles();
        // Chiudo l'activity
        finish();
    }

    /** Metodo per inviare il rapportino fornitore
     * @param view da dove viene chiamato il metodo
     */
    public void invia(View view) {
        // Default recipient value: a single id as text, "0" when none is chosen. In multiple mode
        // it is replaced only when a list exists.
        String idSoggettoFromSoggetti = Integer.toString(idSoggetto);

        // Se l'array degli allegati non contiene allegati oppure e' null
        if (arrayListAllegati == null || arrayListAllegati.size() == 0) {
            // Comunico tramite un toast che non ho alcun allegato
            Toast.makeText(this, getString(R.string.errore_nessun_allegato), Toast.LENGTH_LONG).show();
        } else {
            if (multipleSelection) {
                if (editNote.getText().toString().trim().equals("")) {
                    Toast.makeText(this, getString(R.string.errore_nessuna_nota), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only non-blank text is required; it need not match one of the suggested
                // suppliers.
                if (editTextFornitore.getText().toString().trim().equals("")) {
                    Toast.makeText(this, getString(R.string.errore_nessun_fornitore), Toast.LENGTH_LONG).show();
                    return;
                }
                if (idSoggettiMultipli != null) {
                    //Rimozione ultimo punto e virgola dall'elenco
                    idSoggettoFromSoggetti = idSoggettiMultipli.substring(0, idSoggettiMultipli.length() - 1);
                }
            }
            new InviaRapportinoFornitore().executeAsync(this, editTextFornitore.getText().toString(), editNote.getText().toString(), arrayListAllegati, idSoggettoFromSoggetti);
        }
    }

    // classe per l'invio del rapportino fornitore al gestionale
    private static class InviaRapportinoFornitore {

        /**
         * One executor and one main-looper handler per send. Every exit of the background job
         * posts exactly one postExecute, which closes the dialog on the UI thread.
         */
        private final ExecutorService exec = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ProgressDialog pd = null;
        private NuovoRapportinoFornitoreActivity view = null;

        // metodo per inviare il rapportino al gestionale
        public void executeAsync(NuovoRapportinoFornitoreActivity view_, String fornitore, String contenutoNote, ArrayList<String> allegati, String idSoggettoFromPopup) {
            view = view_;
            pd = new ProgressDialog(view);
            pd.setMax(100);
            pd.setMessage(view.getResources().getString(R.string.sincronizzazione));
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.show();

            exec.execute(() -> {
                // String[] listaFile dove mettere i nomi degli allegati da inviare
                ArrayList<String> listaDatiFile = new ArrayList<String>();
                String listaNomeFile = "";

                try {
                    // Costruisco i dati dei file delle immagini da postare
                    for (String allegato : allegati) {
                        File imgFile = new File(allegato);
                        if (imgFile.exists()) {

                            byte[] fileBytes = Utility.getBytes(imgFile);
                            String allegatoBase64 = Base64.encodeToString(fileBytes, Base64.NO_WRAP);
                            String fileName = imgFile.getName();

                            // Each attachment becomes one form field named after its file, for
                            // example "&rapportinoFornitoretemp_img_0.jpg=<base64>". The leading
                            // '&' separates it from the credentials written first. NO_WRAP keeps
                            // newlines out of the base64, and URLEncoder escapes its '+', '/' and
                            // '='.
                            listaDatiFile.add("&rapportinoFornitore" + URLEncoder.encode(fileName, "UTF-8") + "=" + URLEncoder.encode(allegatoBase64, "UTF-8"));

                            // This is a reference comparison. It is false only while listaNomeFile
                            // is still the initial "" literal, which yields "a.jpg;b.jpg". A
                            // computed empty string would add a leading ';'.
                            if (listaNomeFile != "") {
                                listaNomeFile += ";";
                            }

                            listaNomeFile += fileName;
                        }
                    }

                    // Se ho gli allegati
                    if (listaDatiFile.size() > 0) {
                        SharedPreferences prefs = view.getSharedPreferences("GOL", Context.MODE_PRIVATE);
                        // Ottengo l'indirizzo memorizzato
                        String indirizzo = prefs.getString("URL", "");
                        // Se l'url non e' valorizzato
                        if (indirizzo.matches("")) {
                            // Mostro un messaggio di errore
                            String message = "ERR|" + view.getString(R.string.inserire_url);

                            handler.post(() -> postExecute(allegati, message));

                            return;
                        } else {
                            // Ottengo il web service
                            String _WEBSERVICE_URL = Utility.testaConnessione(indirizzo, prefs.getString("URL2", ""));

                            String credenziali = "nomeUtente=" + URLEncoder.encode(prefs.getString("mail", ""), "UTF-8") + "&" + "password=" + URLEncoder.encode(prefs.getString("password", ""), "UTF-8");

                            // indirizzo del servizio da richiamare
                            URL url = new URL(_WEBSERVICE_URL + "/uploadFile.aspx");

                            // crea la connessione
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            try {
                                conn.setRequestMethod("POST");
                                conn.setDoInput(true);
                                conn.setDoOutput(true);
                                OutputStream os = conn.getOutputStream();
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                                writer.write(credenziali);

                                for (int i = 0; i < listaDatiFile.size(); i++) {
                                    writer.write(listaDatiFile.get(i));
                                }

                                writer.flush();
                                writer.close();
                                os.close();

                                // Reading the response code completes the upload. The SOAP call sends
                                // only file names, so it runs only after the server answered 200.
                                int serverResponseCode = conn.getResponseCode();

                                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                                    // Allegati non inviati al gestionale
                                    String message = "ERR|" + conn.getResponseMessage() + " " + serverResponseCode + " " + conn.getURL().toString();

                                    handler.post(() -> postExecute(allegati, message));

                                    return;
                                }
                            } finally {
                                conn.disconnect();
                            }

                            String NAMESPACE = "app.outlink.gol";
                            String METHOD_NAME = "inviaRapportinoFornitore";
                            String SOAP_ACTION = "app.outlink.gol/inviaRapportinoFornitore";
                            String URL = _WEBSERVICE_URL + "/Sincronizzatore.asmx";

                            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                            request.addProperty("fornitore", fornitore);
                            request.addProperty("note", contenutoNote);
                            request.addProperty("listaFile", listaNomeFile);
                            // Either one id or a ';'-separated list of ids, depending on
                            // multipleSelection.
                            request.addProperty("idSoggetto", idSoggettoFromPopup);

                            request.addProperty("nomeUtente", prefs.getString("mail", ""));
                            request.addProperty("password", prefs.getString("password", ""));
                            request.addProperty("idDitta", Sessione.getIdDitta());
                            request.addProperty("idOperatore", Sessione.getidContatto());

                            // un particolare tipo di invio richiesto da .NET
                            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                            // Required for the .NET ASMX service: parameters are serialized in the
                            // form it expects.
                            envelope.dotNet = true;
                            // crea la busta con il messaggio
                            envelope.setOutputSoapObject(request);
                            // Aspetto 70 secondi che venga dato un feedback, sia in caso di timeout che di successo
                            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 70000);

                            // crea l'header da associare al messaggio
                            List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
                            // Asks the server to close the connection after the reply instead of
                            // keeping it open.
                            headerList.add(new HeaderProperty("Connection", "close"));

                            // Esegue la chiamata al metodo del webservice
                            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

                            Object bodyIn = envelope.bodyIn;

                            // Se il servizio ha risposto con un errore SOAP
                            if (bodyIn instanceof SoapFault) {
                                // A fault string that does not start with "ERR" is shown as an
                                // error text after the "ERR|" prefix.
                                String faultString = ((SoapFault) bodyIn).faultstring;
                                String message = faultString != null && faultString.startsWith("ERR") ? faultString : "ERR|" + faultString;

                                handler.post(() -> postExecute(allegati, message));

                                return;
                            }

                            // Any result not starting with "ERR" counts as success. A missing
                            // property throws and ends in the generic "ERR" branch.
                            String result = ((SoapObject) bodyIn).getProperty("inviaRapportinoFornitoreResult").toString();

                            if (result.startsWith("ERR")) {
                                // copio il buffer di errore nel messaggio di errore da presentare all'utente
                                String message = result;

                                handler.post(() -> postExecute(allegati, message));

                                return;
                            }
                        }
                    }
                } catch (Exception e) {

                    // A plain "ERR" has no '|', so only the generic error label is shown.
                    handler.post(() -> postExecute(allegati, "ERR"));

                    return;
                }

                handler.post(() -> postExecute(allegati, "OK"));
            });
            exec.shutdown();
        }

        private void postExecute(ArrayList<String> allegati, String message) {
            pd.cancel();

            // se ho dei messaggi di errore o conferma
            if (message != null) {

                // "ERR|text" shows "<errore> : text". A message starting with neither prefix only
                // closes the dialog. A null message does the same.
                if (message.startsWith("ERR")) {
                    String errore = view.getString(R.string.errore);
                    if (message.contains("|"))
                        errore += " : " + message.split("\\|")[1];
                    // Li visualizzo tramite un toast
                    Toast.makeText(view, errore, Toast.LENGTH_LONG).show();
                } else if (message.startsWith("OK")) {

                    // Chiamo il metodo per cancellare gli eventuali allegati
                    view.deleteFiles();
                    // creo l'intent per il risultato
                    Intent data = new Intent();
                    // imposto il risultato a ok
                    view.setResult(RESULT_OK, data);
                    //Chiudo l'activity
                    view.finish();

                }
            }
        }
    }

    /**
     * Metodo per eliminare tutti gli allegati dal dispositivo dell'utente
     */
    private void deleteFiles() {
        // se l'array degli allegati non e' null
        if (arrayListAllegati != null) {
            // ciclo tutti gli allegati dell'array
            for (String path : arrayListAllegati) {
                // ottengo il file dell'allegato
                File file = new File(path);
                // se il file esiste lo cancello
                if (file.exists())
                    file.delete();
            }
        }
        // l'array deli allegati viene inizializzato a null
        arrayListAllegati = null;
        // svuota il testo con il numero degli allegati
        txtAllegati.setText("");
    }

    /**
     * metodo che salva il file dell'immagine selezionata
     *
     * @param fileUri   Uri del file dell'immagine
     * @param curFile   Bitmap dell'immagine da salvare
     * @param context   Context dell'activity in cui ci si trova
     * @param nomeFoto  stringa con il nome da dare al file
     */
    public static boolean salvaFile(Uri fileUri, Bitmap curFile, Context context, String nomeFoto) {
        // False only after an IOException. Other exceptions, such as a null bitmap or an
        // unreadable Uri rejected with a non-IO error, propagate to the caller.
        boolean risultato = true;
        File filePerSalvataggio = new File(Utility.getStorageDirectory() + File.separator + "GOL" + File.separator + nomeFoto);
        InputStream inStream = null;
        FileOutputStream outStream = null;

        // An existing file with the same name is replaced, not appended to.
        try {
            //se il file esiste viene cancellato
            if (filePerSalvataggio.exists())
                filePerSalvataggio.delete();
            //crea il file
            filePerSalvataggio.createNewFile();
            //Crea il flusso di output
            outStream = new FileOutputStream(filePerSalvataggio);

            // Fotocamera
            if (fileUri == null) {
                // Names from getFileName always end in ".jpg", so those files are written as JPEG
                // at quality 90; PNG is used only for other names.
                if (nomeFoto.endsWith(".jpg")) {
                    curFile.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                }
                else {
                    curFile.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                }
            }

            // Galleria
            else {
                // Gallery images are copied byte for byte without re-encoding. Only camera bitmaps
                // are recompressed.
                inStream = context.getContentResolver().openInputStream(fileUri);

                // Copio il flusso dell'immagine dal dispositivo al file
                Utility.copyStream(inStream, outStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
            risultato = false;
        } finally {
            // Both streams are closed even when the copy fails. A failure while closing is logged
            // but does not change the result.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return risultato;
    }

    /**
     * metodo che genera il nome del file dell'immagine selezionata
     *
     * @return String
     */
    static private String getFileName() {
        boolean trovatoNome = false;
        int numero = 0;
        String nomeFoto = null;

        // Cicla finche' non trova un nome non ancora associato a un file nella cartella designata
        do {
            // Takes the lowest free index. With temp_img_0.jpg and temp_img_1.jpg present it
            // returns temp_img_2.jpg; if temp_img_0.jpg was deleted, that name is reused.
            nomeFoto = "temp_img_" + numero + ".jpg";

            File possibleFile = new File(Utility.getStorageDirectory()
                    + File.separator + "GOL", nomeFoto);

            if (!possibleFile.exists())
                trovatoNome = true;

            numero++;
        } while (!trovatoNome);

        return nomeFoto;
    }

    /** Metodo per schiacciare il pulsante di cancellazione allegati
     * @param view
     */
    public void cancellaFile(View view) {
        // Chiedo all'utente una conferma per cancellare gli allegati
        Utility.mostraConfermaDialog(NuovoRapportinoFornitoreActivity.this, getResources().getString(R.string.conferma), getResources().getString(R.string.messaggio_conferma_cancellazione_allegati), getResources().getString(R.string.si), getResources().getString(R.string.no), (dialog, which) -> {

            // Se ha risposto di si
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // cancella i file allegati
                deleteFiles();
                // Rende invisibile il pulsante per la cancellazione
                btnDeleteFiles.setVisibility(View.GONE);
            }
        });
    }

    /** Metodo per aprire la rubrica e modificare il soggetto
     * @param view
     */
    public void cambiaSoggetto(View view) {
        // Creo un intent per la scelta del soggetto (passo specularmente i parametri di quest'activity)
        Intent intent = new Intent(this, DocumentaleActivity.class);
        // The picker gets the same mode and current id list this screen holds. Its answer comes
        // back under REQUEST_CODE_SELEZIONE_SOGGETTO.
        intent.putExtra("SELEZIONA", true);
        // idAnagrafica is the company's own anagrafica, not the supplier typed in
        // editTextFornitore.
        intent.putExtra("idCliente", idAnagrafica);
        intent.putExtra("multipleSelection", multipleSelection);
        intent.putExtra("idSoggettiMultipli", idSoggettiMultipli);
        startActivityForResult(intent, REQUEST_CODE_SELEZIONE_SOGGETTO);

    }

    /**
     * Metodo per aprire l'activity AggiungiSoggettoDaMatricola per aggiungere un nuovo soggetto
     */
    public void aggiungiSoggetto(View view) {
        // Creo l'intent per l'aggiunta del soggetto
        Intent intent = new Intent(this, AggiungiSoggettoDaMatricola.class);
        // aggiungo all'intent l'id del cliente
        intent.putExtra("idCliente", idAnagrafica);
        // Avvio l'activity per un eventuale aggiunta del soggetto
        startActivityForResult(intent, REQUEST_CODE_NUOVO_SOGGETTO);
    }

    /** Metodo che imposta il nome del soggetto a cui inviare il rapportino
     * @param dh db da cui recuperare il record
     */
    private void setNomeSoggetto(DatabaseHandler dh) {
        // Se ho un id a 0
        if (idSoggetto == 0) {
            // Scrivo nel controllo che e' vuoto
            textViewCercaSoggetto.setText("");
        } else {
            // Ottengo il nome del soggetto
            ContentValues record = dh.getRecord("select nome, nomeCompleto from ScadenziarioSoggetti where idSoggetto = " + idSoggetto);
            // A blank nomeCompleto falls back to the name built by Utility.generaNome from id and
            // nome.
            if(!record.getAsString("nomeCompleto").equals(""))
                textViewCercaSoggetto.setText(record.getAsString("nomeCompleto"));
            else {
                textViewCercaSoggetto.setText(Utility.generaNome(idSoggetto, record.getAsString("nome"), dh));
            }

        }
    }

    /**Metodo che scrive nel testo del risultato i nomi dei soggetti selezionati
     * @param dh db da cui recuperare il record
     */
    private void setNomiSoggettiMultipli(DatabaseHandler dh) {
        //Creo l'array contenente gli id dei soggetti ottenuti
        String[] arraySoggetti = idSoggettiMultipli.split(";");
        //Inizializzo una stringa vuota per contenere i nomi dei soggetti
        String nomiSoggettiMultipli = "";

        // split drops trailing empty strings, so "12;15;" yields two ids and no empty query.
        for (String s : arraySoggetti) {
            // Ottengo il nome del soggetto
            ContentValues record = dh.getRecord("select nome, nomeCompleto from ScadenziarioSoggetti where idSoggetto = " + s);
            if (!record.getAsString("nomeCompleto").equals("")) {
                nomiSoggettiMultipli += record.getAsString("nomeCompleto") + ", ";
            } else {
                nomiSoggettiMultipli += Utility.generaNome(Integer.parseInt(s), record.getAsString("nome"), dh).trim() + ", ";
            }
        }
        //Rimozione ultima virgola
        nomiSoggettiMultipli = nomiSoggettiMultipli.substring(0, nomiSoggettiMultipli.length() - 2);

        //Setto il testo della casella di testo con i nomi dei soggetti
        textViewCercaSoggetto.setText(nomiSoggettiMultipli);
    }
}
