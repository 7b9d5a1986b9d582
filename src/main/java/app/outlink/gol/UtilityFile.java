/*
 * Collects static helpers for files under the app's storage root, for saving images and
 * attachments, for talking to the sync server, and for the compression, JSON, hash and cipher
 * steps around that traffic. Folder paths come from getStorageDirectory or from constants on the
 * table classes, and stream copies go through copyStream. Server replies travel as Base64 of GZIP:
 * comprimi builds that form, decomprimi writes a reply to a per-thread cache file, and getWSresult
 * or costruisciJsonObject read it back, so a thread must read its reply before decompressing the
 * next one. Downloads run on a worker thread and hand the finished file to the main thread to
 * print or open. Several methods catch I/O errors and log them or return an empty or default value
 * instead of throwing.
 */
package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.outlink.gol.tables.Allegato;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.FileAttivita;
import app.outlink.gol.tables.FileOrdiniFornitore;
import app.outlink.gol.tables.FileProduzioneProgettiAttivita;
import app.outlink.gol.tables.FileRimborsiRapportini;
import app.outlink.gol.tables.FileSoggetti;
import app.outlink.gol.tables.ScadenziarioDocumenti;
import app.outlink.gol.tables.ScadenziarioSoggetti;

/**
 * Utility, part 2 of 4: files and attachments, images, the server helpers (connection, downloads, compression, JSON).
 */
public class UtilityFile extends UtilityFormati {

    /** Chiave della cifratura della password nelle configurazioni salvate (confsalvate.gol) */
    private static final byte[] CHIAVE_CONF = "GOL-confsalvate!".getBytes(StandardCharsets.UTF_8);

    // ---------------------------------------------------------------- cartelle e file

    /**
     * Radice dei dati dell'app: i chiamanti vi aggiungono "/GOL/...". Cartella esterna privata dell'app (nessun
     * permesso di memoria richiesto); la cartella interna se quella esterna non e' disponibile.
     */
    public static String getStorageDirectory() {
        // Utility.contextApp can still be null if this runs before the app context is stored; the
        // last fallback then is the JVM temp folder, so callers always get a non-null path.
        Context ctx = Utility.contextApp;
        // getExternalFilesDir returns null when shared storage is not mounted, which is what
        // triggers the internal-folder fallback below.
        File dir = ctx != null ? ctx.getExternalFilesDir(null) : null;
        if (dir == null && ctx != null)
            dir = ctx.getFilesDir();
        return dir != null ? dir.getAbsolutePath() : System.getProperty("java.io.tmpdir");
    }

    /** Cartella in cui downloadFile salva i file scaricati senza destinazione */
    private static String getCartellaDownload() {
        return getStorageDirectory() + File.separator + "GOL" + File.separator + "Download";
    }

    /**
     * Delegates to the activity's helper; apriFile uses the resulting content URI, not a file
     * path, as the data it hands to the viewer app.
     */
    public static Uri getUriForFile(Context ctx, File file) {
        return AllegatiAttivitaActivity.getUriForFile(ctx, file);
    }

    /**
     * Reads the whole file into memory, so it suits small files such as server replies; the input
     * stream is closed by try-with-resources even if copying fails.
     */
    public static byte[] getBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return out.toByteArray();
        }
    }

    /** Copia tutto in da in out (non chiude gli stream) */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // read returns -1 at end of stream and ends the loop; with this non-empty buffer a
        // blocking stream returns at least one byte otherwise, so the loop exits only at the end.
        byte[] buffer = new byte[8192];
        int letti;
        while ((letti = in.read(buffer)) > 0)
            out.write(buffer, 0, letti);
    }

    public static void scriviFileDiTesto(String testo, String percorso, Context ctx) {
        File file = new File(percorso);
        // Creates the missing parent folders first, since FileOutputStream fails when the folder
        // does not exist; an existing file is overwritten, not appended to.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(testo.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Failures are only logged, so the caller cannot tell that the file was not written.
            Log.e("UtilityFile", "scrittura " + percorso, e);
        }
    }

    /** Testo del file, "" se non esiste o non si legge */
    public static String leggiFileDiTesto(String percorso, Context ctx) {
        try {
            // Any IOException, including a missing file, turns into an empty string, so callers
            // cannot tell "no file" from "empty file".
            return getWSresult(percorso);
        } catch (IOException e) {
            return "";
        }
    }

    /** Elimina un allegato di una nota (cartella AllegatiNote) */
    public static void eliminaAllegato(String nomeFile) {
        // File.delete returns false for a missing file, so deleting an already removed attachment
        // is a silent no-op.
        new File(Allegato.CARTELLA_ALLEGATI, nomeFile).delete();
    }

    /** Elimina un file allegato di un'attivita' (cartella FileAttivita) */
    public static void eliminaFile(String nomeFittizzio) {
        new File(FileAttivita.CARTELLA_ALLEGATI, nomeFittizzio).delete();
    }

    /** Elimina la cartella e tutto il suo contenuto */
    public static void deleteFolder(File cartella) {
        // listFiles returns null for a plain file, so the recursion bottoms out on files and
        // deletes them directly; folders are emptied before their own delete, which fails on a
        // non-empty folder.
        File[] files = cartella.listFiles();
        if (files != null)
            for (File f : files)
                deleteFolder(f);
        cartella.delete();
    }

    /**
     * Elimina i file scaricati dal server (documenti aperti dall'app) e quelli dei soggetti, che la sincronizzazione
     * completa riscarica: la sola chiamata passa giorni = -1 (tutti i file) e completa.
     */
    public static void eliminaFiles(int giorni, Context ctx, boolean completa) {
        // Only regular files directly inside each folder are deleted; subfolders and their
        // contents stay, and a missing folder gives null from listFiles and is skipped.
        for (String cartella : new String[]{getCartellaDownload(), ScadenziarioDocumenti.CARTELLA_DOCUMENTI, FileOrdiniFornitore.CARTELLA_ALLEGATI,
                FileProduzioneProgettiAttivita.CARTELLA_ALLEGATI, FileSoggetti.CARTELLA_ALLEGATI}) {
            File[] files = new File(cartella).listFiles();
            if (files != null)
                for (File f : files)
                    if (f.isFile())
                        f.delete();
        }
    }

    /** Copia il database (con l'eventuale journal WAL) nella cartella GOL, per il backup */
    public static void exportDB(Context ctx) throws IOException {
        File cartella = new File(getStorageDirectory() + File.separator + "GOL");
        cartella.mkdirs();
        // The "-wal" file holds committed pages not yet merged into the main database file, so
        // both are copied to keep the backup complete; each copy keeps the original file name
        // inside the GOL folder.
        for (String suffisso : new String[]{"", "-wal"}) {
            File db = ctx.getDatabasePath(DatabaseHandler.NOME_DATABASE + suffisso);
            if (db.exists())
                try (InputStream in = new FileInputStream(db); OutputStream out = new FileOutputStream(new File(cartella, db.getName()))) {
                    copyStream(in, out);
                }
        }
    }

    /** Crea lo zip toLocation con la cartella sourcePath (con soloDb solo la copia del database) */
    public static void zipFileAtPath(String sourcePath, String toLocation, boolean soloDb) throws IOException {
        // Both branches put entries under the source folder's own name: for sourcePath ending in
        // "GOL" a database file "x.db" becomes "GOL/x.db" in either mode.
        File sorgente = new File(sourcePath);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(toLocation))) {
            if (soloDb) {
                File[] files = sorgente.listFiles();
                if (files != null)
                    for (File f : files)
                        if (f.isFile() && f.getName().startsWith(DatabaseHandler.NOME_DATABASE))
                            aggiungiAZip(zip, f, sorgente.getName() + "/");
            } else
                aggiungiAZip(zip, sorgente, "");
        }
    }

    private static void aggiungiAZip(ZipOutputStream zip, File file, String prefisso) throws IOException {
        // A folder adds no entry of its own; its name joins the prefix passed to each child, so
        // "GOL/Download/a.pdf" is built one level at a time.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null)
                for (File f : files)
                    aggiungiAZip(zip, f, prefisso + file.getName() + "/");
            return;
        }
        // Each entry must be closed before the next putNextEntry; the file bytes are streamed
        // straight into the zip without buffering the whole file.
        zip.putNextEntry(new ZipEntry(prefisso + file.getName()));
        try (InputStream in = new FileInputStream(file)) {
            copyStream(in, zip);
        }
        zip.closeEntry();
    }

    // ---------------------------------------------------------------- immagini e allegati

    public static boolean isFormatoJPGAllegatiAbilitato(Context ctx) {
        // Reads the flag from the private "GOL" preferences; it is false until something stores
        // true under that key.
        return ctx.getSharedPreferences("GOL", Context.MODE_PRIVATE).getBoolean("isFormatoJPGAllegatiAbilitato", false);
    }

    /** Rotazione in gradi (0, 90, 180, 270) scritta nei dati EXIF dell'immagine */
    public static int getImageOrientation(Context ctx, Uri uri) {
        // The framework ExifInterface constructor that takes an InputStream needs API 24, so older
        // devices report no rotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return 0;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            int orientamento = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientamento) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** Immagine del file ridotta (potenze di 2) ad almeno larghezza x altezza */
    public static Bitmap decodeSampledBitmapFromFile(String percorso, int larghezza, int altezza) {
        BitmapFactory.Options opzioni = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels, so the
        // scale can be chosen before the real decode.
        opzioni.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(percorso, opzioni);
        int scala = 1;
        // The factor doubles while halving once more still meets both minimums: 4000x3000 with a
        // request of 1000x700 goes 1, 2, 4 and stops because 4000/8 = 500 is below 1000, giving
        // about 1000x750.
        while (opzioni.outWidth / (scala * 2) >= larghezza && opzioni.outHeight / (scala * 2) >= altezza)
            scala *= 2;
        opzioni.inSampleSize = scala;
        // The flag must be reset, or the second decode would again return no bitmap.
        opzioni.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(percorso, opzioni);
    }

    public static void salvaMappa(Bitmap bitmap, String nomeFile) {
        salvaBitmap(bitmap, ScadenziarioSoggetti.CARTELLA_MAPPE, nomeFile);
    }

    /** Allegato di una nota */
    public static void salvaAllegato(Bitmap bitmap, String nomeFile) {
        salvaBitmap(bitmap, Allegato.CARTELLA_ALLEGATI, nomeFile);
    }

    public static void salvaAllegatoSoggetto(Bitmap bitmap, String nomeFile) {
        salvaBitmap(bitmap, FileSoggetti.CARTELLA_ALLEGATI, nomeFile);
    }

    public static void salvaAllegatoSoggetto(Uri uri, Context ctx, String nomeFile) {
        salvaUri(uri, ctx, FileSoggetti.CARTELLA_ALLEGATI, nomeFile);
    }

    public static void salvaAllegatoAttivita(Bitmap bitmap, String nomeFile) {
        salvaBitmap(bitmap, FileAttivita.CARTELLA_ALLEGATI, nomeFile);
    }

    public static void salvaAllegatoAttivita(Uri uri, Context ctx, String nomeFile) {
        salvaUri(uri, ctx, FileAttivita.CARTELLA_ALLEGATI, nomeFile);
    }

    public static void salvaAllegatoRichiestaMateriale(Bitmap bitmap, String nomeFile) {
        salvaBitmap(bitmap, getCartellaListaMateriale(), nomeFile);
    }

    public static void salvaAllegatoRichiestaMateriale(Uri uri, Context ctx, String nomeFile) {
        salvaUri(uri, ctx, getCartellaListaMateriale(), nomeFile);
    }

    private static String getCartellaListaMateriale() {
        // Unlike the other attachment folders, this one is built from the storage root here rather
        // than taken from a table class constant.
        return getStorageDirectory() + File.separator + "GOL" + File.separator + "FileListaMateriale";
    }

    public static void salvaAllegatoRimborso(Bitmap bitmap, String nomeFile) {
        salvaBitmap(bitmap, FileRimborsiRapportini.CARTELLA_ALLEGATI, nomeFile);
    }

    public static void salvaDatoUlteriore(Bitmap bitmap, String nomeFile) {
        salvaBitmap(bitmap, DatiUlterioriAttivita.CARTELLA_DATI_ULTERIORI, nomeFile);
    }

    /** Salva l'immagine in cartella: JPEG se il nome finisce in .jpg/.jpeg, altrimenti PNG */
    private static void salvaBitmap(Bitmap bitmap, String cartella, String nomeFile) {
        // The folder is created on each save so the first attachment of a kind can be written into
        // a new install.
        new File(cartella).mkdirs();
        String nome = nomeFile.toLowerCase(Locale.ROOT);
        // The test is case-insensitive through the lowercased copy, so "Foto.JPG" is saved as JPEG
        // with quality 90; any other name, even with a different image extension, gets PNG, where
        // the quality value is ignored.
        boolean jpg = nome.endsWith(".jpg") || nome.endsWith(".jpeg");
        try (OutputStream out = new FileOutputStream(new File(cartella, nomeFile))) {
            bitmap.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpg ? 90 : 100, out);
        } catch (IOException e) {
            Log.e("UtilityFile", "salvataggio " + nomeFile, e);
        }
    }

    /** Copia il contenuto di uri (es. un PDF scelto dall'utente) in cartella */
    private static void salvaUri(Uri uri, Context ctx, String cartella, String nomeFile) {
        new File(cartella).mkdirs();
        // The content resolver opens URIs from pickers and other apps; the bytes are copied as
        // they are, whatever the file type.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(new File(cartella, nomeFile))) {
            copyStream(in, out);
        } catch (IOException e) {
            Log.e("UtilityFile", "salvataggio " + nomeFile, e);
        }
    }

    /** Il rapportino e' firmato (dal cliente o dall'operatore) */
    public static boolean esisteFirma(int idRapportino, Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            // A signature counts when either name column holds something other than null, an empty
            // string or the literal text "null"; the id is bound as a text parameter.
            ArrayList<ContentValues> righe = db.eseguiQuery("select nomeFirmaCliente, nomeFirmaOperatore from Rapportini where idRapportino = ?"
                    + " and (coalesce(nomeFirmaCliente, '') not in ('', 'null') or coalesce(nomeFirmaOperatore, '') not in ('', 'null'))", new String[]{"" + idRapportino});
            return righe.size() > 0;
        }
    }

    // ---------------------------------------------------------------- nome dei soggetti

    /**
     * Nome del soggetto composto dai campi di CampiCreazioneNomeSoggetto (incluso = 1, in ordine di posizione),
     * separati da " - "; il campo "nome" e' nome se non null. Senza campi configurati: nome (o quello del soggetto).
     */
    public static String generaNome(int idSoggetto, String nome, DatabaseHandler db) {
        // A fresh empty map means every configured field except "nome" is read from the subject's
        // database row.
        return generaNome(idSoggetto, nome, new HashMap<String, String>(), db);
    }

    public static String generaNome(int idSoggetto, String nome, Context ctx) {
        // Opens a database handler just for this call and closes it when done; use the
        // DatabaseHandler overload when one is already open.
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return generaNome(idSoggetto, nome, db);
        }
    }

    /** valoriSoggetto: valori dei campi gia' noti al chiamante (es. matricola, idTestuale), letti senza query */
    public static String generaNome(int idSoggetto, String nome, HashMap<String, String> valoriSoggetto, DatabaseHandler db) {
        // Copied so the caller's map is never changed when nome is added.
        HashMap<String, String> valori = new HashMap<>(valoriSoggetto);
        if (nome != null)
            valori.put("nome", nome);
        ArrayList<ContentValues> campi = db.eseguiQuery("select nome from CampiCreazioneNomeSoggetto where incluso = 1 order by posizione", null);
        ContentValues soggetto = null;
        StringBuilder sb = new StringBuilder();
        for (ContentValues campo : campi) {
            String nomeCampo = campo.getAsString("nome");
            String valore = valori.get(nomeCampo);
            // A key present with a null value counts as known and empty, so it suppresses the
            // database read; only keys missing from the map trigger it.
            if (valore == null && !valori.containsKey(nomeCampo)) {
                if (soggetto == null)
                    soggetto = leggiSoggetto(idSoggetto, db);
                valore = soggetto.getAsString(nomeCampo);
            }
            // Blank values are skipped and others trimmed: fields nome and matricola with "Rossi"
            // and "  A12 " give "Rossi - A12", and a blank matricola gives just "Rossi".
            if (valore != null && !valore.trim().equals("")) {
                if (sb.length() > 0) sb.append(" - ");
                sb.append(valore.trim());
            }
        }
        // Once any field is configured, the built text is returned even when empty; the fallbacks
        // below apply only when no field is included.
        if (campi.size() > 0)
            return sb.toString();
        if (nome != null)
            return nome;
        String nomeSoggetto = leggiSoggetto(idSoggetto, db).getAsString("nome");
        return nomeSoggetto != null ? nomeSoggetto : "";
    }

    private static ContentValues leggiSoggetto(int idSoggetto, DatabaseHandler db) {
        // The left join keeps subjects without a serial number; if several serial rows match, only
        // the first row returned is used.
        ArrayList<ContentValues> righe = db.eseguiQuery("select ScadenziarioSoggetti.*, AssMatricolaProdotto.matricola from ScadenziarioSoggetti"
                + " left join AssMatricolaProdotto on ScadenziarioSoggetti.idSoggetto = AssMatricolaProdotto.idSoggetto"
                + " where ScadenziarioSoggetti.idSoggetto = ?", new String[]{"" + idSoggetto});
        // An unknown id yields an empty ContentValues, whose getAsString returns null, so callers
        // never see a null row.
        return righe.size() > 0 ? righe.get(0) : new ContentValues();
    }

    public static String getIndirizzoDaCoordinate(float latitudine, float longitudine, Context ctx) {
        try {
            // Only the first match is requested; the float coordinates widen to double for the
            // geocoder call.
            List<Address> indirizzi = new Geocoder(ctx, Locale.getDefault()).getFromLocation(latitudine, longitudine, 1);
            if (indirizzi != null && indirizzi.size() > 0 && indirizzi.get(0).getAddressLine(0) != null)
                return indirizzi.get(0).getAddressLine(0);
        } catch (Exception e) {
            // Geocoder can throw IOException when the network or the platform service is
            // unavailable; that case, like no match, returns an empty string.
            Log.w("UtilityFile", "geocoder", e);
        }
        return "";
    }

    // ---------------------------------------------------------------- server

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline; only a network reported as
        // connected counts as online.
        NetworkInfo rete = cm != null ? cm.getActiveNetworkInfo() : null;
        return rete != null && rete.isConnected();
    }

    /** URL base del server salvato nelle impostazioni (nessuna verifica di rete) */
    public static String getURL(SharedPreferences prefs) {
        return prefs.getString("URL", "");
    }

    /** Il primo dei due URL base il cui servizio risponde (GET base/Sincronizzatore.asmx con 200), "" se nessuno */
    public static String testaConnessione(String url, String url2) {
        for (String base : new String[]{url, url2}) {
            // Null or blank entries are skipped, so passing a single URL with an empty second one
            // works.
            if (base == null || base.trim().equals(""))
                continue;
            try {
                String indirizzo = base.trim();
                if (indirizzo.endsWith("/"))
                    indirizzo = indirizzo.substring(0, indirizzo.length() - 1);
                // Connect and read timeouts of 5 seconds each bound how long an unreachable first
                // server delays trying the second.
                HttpURLConnection conn = (HttpURLConnection) new URL(indirizzo + "/Sincronizzatore.asmx").openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int codice = conn.getResponseCode();
                conn.disconnect();
                // The original base string, not the trimmed one, is returned; any non-200 answer,
                // including a redirect, moves on to the next URL.
                if (codice == HttpURLConnection.HTTP_OK)
                    return base;
            } catch (Exception e) {
                Log.w("UtilityFile", "server non raggiungibile: " + base, e);
            }
        }
        return "";
    }

    /** Corpo della risposta a una GET, come testo */
    public static String getStringaDaPaginaWeb(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        // getInputStream throws IOException on HTTP error statuses, so a 4xx or 5xx response
        // reaches the caller as an exception, not as an error page.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** Scarica url nella cartella dei download con il nome nomeFile, poi lo apre */
    public static void downloadFile(Context ctx, String url, String nomeFile) {
        downloadFile(ctx, url, nomeFile, new File(getCartellaDownload(), nomeFile));
    }

    /**
     * Scarica url in destinazione (in background), poi lo apre: i .zpl vanno in stampa dagli allegati
     * dell'attivita', gli altri file con l'app che ne gestisce il tipo (dedotto da nomeFile).
     */
    public static void downloadFile(final Context ctx, final String url, final String nomeFile, final File destinazione) {
        // The Handler is created before the thread starts so the result can be posted back to the
        // main thread, where Toast and startActivity must run.
        final Handler principale = new Handler(Looper.getMainLooper());
        // Network I/O runs on a separate thread because Android forbids it on the main thread.
        new Thread(() -> {
            boolean ok = false;
            try {
                destinazione.getParentFile().mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(60000);
                // A non-200 status is not an exception: nothing is written, ok stays false and the
                // user sees the download error.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(destinazione)) {
                        copyStream(in, out);
                    }
                    ok = true;
                }
                conn.disconnect();
            } catch (IOException e) {
                Log.e("UtilityFile", "download " + url, e);
                // A partly written file is removed so a broken download is not later opened as if
                // complete.
                destinazione.delete();
            }
            final boolean scaricato = ok;
            principale.post(() -> {
                if (!scaricato)
                    Toast.makeText(ctx, ctx.getString(R.string.errore_download_file) + ": " + nomeFile, Toast.LENGTH_LONG).show();
                else if (nomeFile.toLowerCase(Locale.ROOT).endsWith(".zpl") && ctx instanceof AllegatiAttivitaActivity)
                    ((AllegatiAttivitaActivity) ctx).stampaFile(destinazione.getAbsolutePath());
                else
                    apriFile(ctx, destinazione, nomeFile);
            });
        }).start();
    }

    /** Tipo MIME dall'estensione del nome ("a.zip" -> "application/zip"), altrimenti predefinito */
    public static String tipoMime(String nomeFile, String predefinito) {
        // lastIndexOf returns -1 when there is no dot, so the whole lowercased name is looked up
        // as an extension and usually gives the default.
        String estensione = nomeFile.substring(nomeFile.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(estensione);
        return tipo != null ? tipo : predefinito;
    }

    private static void apriFile(Context ctx, File file, String nomeFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(ctx, file), tipoMime(nomeFile, "*/*"));
        // The read grant lets the viewer app open the content URI; NEW_TASK is needed when ctx is
        // not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(ctx, ctx.getString(R.string.applicazione_no_trovata), Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------- compressione e JSON

    /** Testo compresso per il server: Base64 (standard, senza a capo) del GZIP del testo UTF-8 */
    public static String comprimi(String testo) throws IOException {
        ByteArrayOutputStream compresso = new ByteArrayOutputStream();
        // The GZIP stream must be closed before reading the bytes, since closing writes the
        // trailer with CRC and length; without it the server would get a truncated archive.
        try (GZIPOutputStream gzip = new GZIPOutputStream(compresso)) {
            gzip.write(testo.getBytes(StandardCharsets.UTF_8));
        }
        // NO_WRAP avoids the line breaks Base64 adds every 76 characters by default.
        return Base64.encodeToString(compresso.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Scompatta una risposta del server (Base64 del GZIP) in un file locale e ne restituisce il percorso; un testo
     * che non e' compresso (es. un messaggio d'errore) viene scritto com'e'. Un file per thread, riscritto a ogni
     * chiamata.
     */
    public static String decomprimi(String testo) throws IOException {
        Context ctx = Utility.contextApp;
        // The file name uses the thread id, so threads do not overwrite each other's reply, but
        // the same thread's next call overwrites the previous file.
        File file = new File(ctx != null ? ctx.getCacheDir().getAbsolutePath() : System.getProperty("java.io.tmpdir"),
                "ws_" + Thread.currentThread().getId() + ".txt");
        InputStream in;
        try {
            in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(testo, Base64.DEFAULT)));
        } catch (IllegalArgumentException | IOException e) {
            in = new ByteArrayInputStream(testo.getBytes(StandardCharsets.UTF_8));
        }
        // Binding in as a resource closes whichever stream was chosen, including the decompressing
        // one.
        try (InputStream sorgente = in; OutputStream out = new FileOutputStream(file)) {
            copyStream(sorgente, out);
        }
        return file.getAbsolutePath();
    }

    /** Testo (UTF-8) del file percorso */
    public static String getWSresult(String percorso) throws IOException {
        return new String(getBytes(new File(percorso)), StandardCharsets.UTF_8);
    }

    public static JSONObject costruisciJsonObject(String percorso) throws IOException, JSONException {
        // The whole file is read into memory and must hold a single JSON object, or JSONException
        // is thrown.
        return new JSONObject(getWSresult(percorso));
    }

    /** Righe del database -> oggetti JSON con le stesse colonne (numeri come numeri, null come null) */
    public static ArrayList<JSONObject> toJSONArrayList(List<ContentValues> righe) {
        ArrayList<JSONObject> lista = new ArrayList<>();
        // A null list gives an empty list rather than an exception.
        if (righe == null)
            return lista;
        for (ContentValues riga : righe) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> campo : riga.valueSet()) {
                try {
                    // ContentValues stores SQL NULL as Java null, which JSONObject would drop, so
                    // JSONObject.NULL keeps the column present with a null value.
                    json.put(campo.getKey(), campo.getValue() == null ? JSONObject.NULL : campo.getValue());
                } catch (JSONException e) {
                    // JSONObject rejects values such as NaN or infinite doubles; the failing
                    // column name is passed on in an unchecked exception.
                    throw new IllegalArgumentException(campo.getKey(), e);
                }
            }
            lista.add(json);
        }
        return lista;
    }

    // ---------------------------------------------------------------- hash e cifratura

    /** MD5 esadecimale (minuscolo) del testo UTF-8 */
    public static String getMd5Hash(String testo) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(testo.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash)
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // MD5 is available on every Java platform, so this wrap should not occur in practice
            // and keeps the method free of checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** Cifra (AES, chiave interna) la password da scrivere in confsalvate.gol: Base64 senza a capo */
    public static String encrypt(String testo) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CHIAVE_CONF, "AES"));
            // PKCS5 padding fills to 16-byte blocks: a 5-byte password gives 16 cipher bytes,
            // encoded as 24 Base64 characters.
            return Base64.encodeToString(cipher.doFinal(testo.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Inverse of encrypt with the same key bytes: text produced by encrypt comes back unchanged,
     * while changing CHIAVE_CONF makes previously saved values unreadable.
     */
    public static String decrypt(String cifrato) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CHIAVE_CONF, "AES"));
            // Base64.DEFAULT also accepts line-broken input; invalid Base64 throws
            // IllegalArgumentException, and wrong key or corrupt data fails the padding check and
            // becomes IllegalStateException.
            return new String(cipher.doFinal(Base64.decode(cifrato, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
