package app.outlink.gol;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.outlink.gol.tables.DatabaseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility, part 4 of 4: dialogs, screens and device helpers. The other parts are its superclasses.
 */
public class Utility extends UtilityDati {

    /**
     * The application context, set by GOLActivity.onCreate, for code that runs without a screen.
     */
    public static Context contextApp = null;

    // ---------------------------------------------------------------- dialoghi

    /**
     * A list of choices; the listener gets the index of the chosen item.
     */
    public static void mostraSelezioneDialog(String titolo, String[] voci, Context ctx, DialogInterface.OnClickListener listener) {
        mostraSelezioneDialog(titolo, voci, ctx, listener, false);
    }

    /**
     * As above; conAnnulla adds a Cancel button that closes the list without a choice.
     */
    public static void mostraSelezioneDialog(String titolo, String[] voci, Context ctx, DialogInterface.OnClickListener listener, boolean conAnnulla) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(titolo).setItems(voci, listener);
        if (conAnnulla)
            builder.setNegativeButton(ctx.getString(R.string.annulla), null);
        builder.show();
    }

    /**
     * A message with one button that only closes it.
     */
    public static void mostraDialog(String titolo, String messaggio, Context ctx, String bottone) {
        new AlertDialog.Builder(ctx).setTitle(titolo).setMessage(messaggio).setPositiveButton(bottone, null).show();
    }

    /**
     * A message with one button that runs listener; the dialog cannot be dismissed otherwise, so
     * listener always runs.
     */
    public static void mostraDialog(String titolo, String messaggio, Context ctx, String bottone, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ctx).setTitle(titolo).setMessage(messaggio).setCancelable(false)
                .setPositiveButton(bottone, listener).show();
    }

    /**
     * A yes/no question; listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static void mostraConfermaDialog(Context ctx, String titolo, String messaggio, DialogInterface.OnClickListener listener) {
        mostraConfermaDialog(ctx, titolo, messaggio, ctx.getString(R.string.si), ctx.getString(R.string.no), listener);
    }

    public static void mostraConfermaDialog(Context ctx, String titolo, String messaggio, String si, String no, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ctx).setTitle(titolo).setMessage(messaggio)
                .setPositiveButton(si, listener).setNegativeButton(no, listener).show();
    }

    /**
     * Asks to confirm a deletion; listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static void mostraConfermaCancellazioneDialog(Context ctx, DialogInterface.OnClickListener listener) {
        mostraConfermaDialog(ctx, ctx.getString(R.string.attenzione), ctx.getString(R.string.conferma_cancellazione), listener);
    }

    /**
     * A question with three buttons; listener gets BUTTON_POSITIVE, BUTTON_NEGATIVE or
     * BUTTON_NEUTRAL.
     */
    public static void mostraConfermaDialogTreVoci(String titolo, String messaggio, Context ctx, String positivo, String negativo, String neutro, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ctx).setTitle(titolo).setMessage(messaggio).setPositiveButton(positivo, listener)
                .setNegativeButton(negativo, listener).setNeutralButton(neutro, listener).show();
    }

    // ---------------------------------------------------------------- schermate

    /**
     * The barcode reader: the hardware scanner typed into a field when the setting
     * usaLettoreBarcodeDefault is on, otherwise the camera. Both return SCAN_RESULT.
     */
    public static Intent getIntentBarcodeActivity(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("GOL", Context.MODE_PRIVATE);
        if (prefs.getBoolean("usaLettoreBarcodeDefault", false))
            return new Intent(ctx, BarcodeScannerActivity.class);
        return new Intent(ctx, QrCodeScanner.class);
    }

    /**
     * Opens the test report of a job; with several reports the user picks one.
     */
    public static void apriFinestraDatiUletriori(Context ctx, int idAttivita) {
        apriTestReport(ctx, "idAttivita", idAttivita);
    }

    public static void apriFinestraDatiUlterioriProduzione(Context ctx, int idAttivitaProduzione) {
        apriTestReport(ctx, "idAttivitaProduzione", idAttivitaProduzione);
    }

    private static void apriTestReport(final Context ctx, final String colonna, final int id) {
        final ArrayList<ContentValues> report;
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            report = db.eseguiQuery("select DatiUlterioriAttivita.idTestReport, ModelliDatiUlteriori.nomeModello, min(DatiUlterioriAttivita.DataInserimento) as DataInserimento from DatiUlterioriAttivita" +
                    " inner join ModelliDatiUlterioriDettaglio on ModelliDatiUlterioriDettaglio.idDatoUlteriore = DatiUlterioriAttivita.idDatoUlteriore" +
                    " inner join ModelliDatiUlteriori on ModelliDatiUlteriori.idModelloDatiUlteriori = ModelliDatiUlterioriDettaglio.idModelloDatiUlteriori" +
                    " where DatiUlterioriAttivita." + colonna + " = ? and DatiUlterioriAttivita.idTestReport is not null" +
                    " group by DatiUlterioriAttivita.idTestReport, ModelliDatiUlteriori.nomeModello order by DatiUlterioriAttivita.idTestReport", new String[]{String.valueOf(id)});
        }
        if (report.size() == 1) {
            avviaTestReport(ctx, colonna, id, report.get(0).getAsInteger("idTestReport"));
        } else if (report.size() > 1) {
            String[] voci = new String[report.size()];
            for (int i = 0; i < report.size(); i++) {
                ContentValues cv = report.get(i);
                String data = cv.get("DataInserimento") != null ? numberToDataOra(cv.getAsLong("DataInserimento")) : " - ";
                voci[i] = cv.getAsString("idTestReport") + " - " + cv.getAsString("nomeModello") + " - " + data;
            }
            mostraSelezioneDialog(ctx.getString(R.string.test_report), voci, ctx, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    avviaTestReport(ctx, colonna, id, report.get(which).getAsInteger("idTestReport"));
                }
            });
        }
    }

    private static void avviaTestReport(Context ctx, String colonna, int id, int idTestReport) {
        Intent intent = new Intent(ctx, DatiUlterioriAttivitaActivity.class);
        intent.putExtra(colonna, id);
        intent.putExtra("idTestReport", idTestReport);
        ctx.startActivity(intent);
    }

    /**
     * After a report is saved, opens the hour rules when its job belongs to an order with hour
     * rules and has closed start/stop rows not yet in a report.
     */
    public static void apriGestioneRegoleOrarieStartStop(int idRapportino, int idAttivita, String dataRapportino, int idAnagrafica, Activity activity, ArrayList<ContentValues> dettagli) {
        if (idAttivita == 0)
            return;
        try (DatabaseHandler db = new DatabaseHandler(activity)) {
            String[] arg = new String[]{String.valueOf(idAttivita)};
            ArrayList<ContentValues> attivita = db.eseguiQuery("select coalesce(idOrdinePreventivo, 0) as idOrdinePreventivo, coalesce(idOrdinePreventivoDettaglio, 0) as idOrdinePreventivoDettaglio from Attivita where idAttivita = ?", arg);
            if (attivita.size() == 0 || attivita.get(0).getAsInteger("idOrdinePreventivo") == 0)
                return;
            int idOrdinePreventivo = attivita.get(0).getAsInteger("idOrdinePreventivo");
            if (db.eseguiQuery("select idOrdinePreventivo from RegoleOrarieServiziTestate where idOrdinePreventivo = ?", new String[]{String.valueOf(idOrdinePreventivo)}).size() == 0)
                return;
            if (db.eseguiQuery("select idStartStop from StartStop where idAttivita = ? and idRapportino is null and oraStop is not null", arg).size() == 0)
                return;
            Intent intent = new Intent(activity, GestioneRegoleOrarieStartStop.class);
            intent.putExtra("idAttivita", idAttivita);
            intent.putExtra("idOrdinePreventivo", idOrdinePreventivo);
            intent.putExtra("idOrdinePreventivoDettaglio", attivita.get(0).getAsInteger("idOrdinePreventivoDettaglio"));
            intent.putExtra("dataRapportino", dataRapportino);
            intent.putExtra("idRapportino", idRapportino);
            intent.putExtra("idAnagrafica", idAnagrafica);
            if (dettagli != null)
                intent.putExtra("dettagli", dettagli);
            activity.startActivity(intent);
        }
    }

    /**
     * Downloads a PDF attachment of a job, turns its pages into images under GOL/temp/idFile and
     * opens them for signing in AnteprimaImmaginiFirmaActivity.
     */
    public static void firmaPDF(final Activity activity, final String nomeFittizzio, final int idFile, final int idAttivita) {
        SharedPreferences pref = activity.getSharedPreferences("GOL", Context.MODE_PRIVATE);
        final String url = getURL(pref) + "/DownloadAllegati.aspx?idDitta=" + Sessione.getIdDitta()
                + "&u=" + Uri.encode(pref.getString("mail", "")) + "&p=" + Uri.encode(pref.getString("password", ""))
                + "&f=" + Uri.encode(nomeFittizzio) + "&tipo=Attivita&idFile=" + idFile;
        final ProgressDialog progress = ProgressDialog.show(activity, activity.getString(R.string.download), activity.getString(R.string.attendere), true, false);
        final Handler principale = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int pagine = 0;
                File cartella = new File(getStorageDirectory() + File.separator + "GOL" + File.separator + "temp" + File.separator + idFile);
                File pdf = new File(cartella.getParent(), idFile + ".pdf");
                try {
                    deleteFolder(cartella);
                    cartella.mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(60000);
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(pdf)) {
                        copyStream(in, out);
                    } finally {
                        conn.disconnect();
                    }
                    // Pages are drawn at twice their size in points, on white, as image0.png, image1.png, ...
                    try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
                         PdfRenderer renderer = new PdfRenderer(fd)) {
                        for (int i = 0; i < renderer.getPageCount(); i++) {
                            try (PdfRenderer.Page pagina = renderer.openPage(i)) {
                                Bitmap bitmap = Bitmap.createBitmap(pagina.getWidth() * 2, pagina.getHeight() * 2, Bitmap.Config.ARGB_8888);
                                bitmap.eraseColor(Color.WHITE);
                                pagina.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                try (OutputStream out = new FileOutputStream(new File(cartella, "image" + i + ".png"))) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                }
                                bitmap.recycle();
                            }
                        }
                        pagine = renderer.getPageCount();
                    }
                } catch (Exception e) {
                    pagine = 0;
                } finally {
                    pdf.delete();
                }
                final int pageCount = pagine;
                principale.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing())
                            return;
                        if (progress.isShowing())
                            progress.dismiss();
                        if (pageCount == 0) {
                            mostraDialog("", activity.getString(R.string.errore_download_file) + ": " + nomeFittizzio, activity, activity.getString(R.string.ok));
                            return;
                        }
                        Intent intent = new Intent(activity, AnteprimaImmaginiFirmaActivity.class);
                        intent.putExtra("pageCount", pageCount);
                        intent.putExtra("idFileAttivita", idFile);
                        intent.putExtra("idAttivita", idAttivita);
                        activity.startActivity(intent);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts a sync as the Menu's Sincronizza tile does: the job states first, then the full
     * two-way sync. ctx must be a GOLActivity.
     */
    public static void eseguiSincro(Context ctx) {
        new SincronizzatoreAttivita(ctx, true).execute();
    }

    // ---------------------------------------------------------------- app esterne

    /**
     * Opens the maps app on an address or on "latitude,longitude" coordinates.
     */
    public static void mostraMappa(Context ctx, String indirizzo) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(indirizzo)));
        avviaEsterna(ctx, intent);
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void chiama(Context ctx, String numero) {
        avviaEsterna(ctx, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(numero.trim()))));
    }

    /**
     * A new e-mail to indirizzo in the user's mail app.
     */
    public static void inviaMail(Context ctx, String indirizzo) {
        avviaEsterna(ctx, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + indirizzo.trim())));
    }

    /**
     * A new e-mail with subject, text and the file at percorsoAllegato attached.
     */
    public static void inviaMail(Context ctx, String indirizzo, String oggetto, String testo, String percorsoAllegato) {
        Intent intent = creaMail(new String[]{indirizzo}, oggetto, testo);
        intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(ctx, new File(percorsoAllegato)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        avviaEsterna(ctx, Intent.createChooser(intent, oggetto));
    }

    /**
     * A new e-mail to the addresses in destinatari (separated by ';') with copia in copy.
     */
    public static void inviaMailDoppia(Context ctx, String destinatari, String oggetto, String testo, String copia) {
        Intent intent = creaMail(destinatari.split(";"), oggetto, testo);
        intent.putExtra(Intent.EXTRA_CC, new String[]{copia});
        avviaEsterna(ctx, Intent.createChooser(intent, oggetto));
    }

    private static Intent creaMail(String[] destinatari, String oggetto, String testo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, destinatari);
        intent.putExtra(Intent.EXTRA_SUBJECT, oggetto);
        intent.putExtra(Intent.EXTRA_TEXT, testo);
        return intent;
    }

    private static void avviaEsterna(Context ctx, Intent intent) {
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, R.string.applicazione_no_trovata, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The Play Store offers the app no way to read the published version, so no version is
     * compared: the automatic check at start (its only call: automatico, not forzato) shows
     * nothing. MenuActivity offers the store page itself (aggiornaApp).
     */
    public static void controllaAggiornamentiPlayStore(Activity activity, boolean automatico, boolean forzato) {
    }

    /**
     * Opens the app's page in the Play Store, or in the browser without the store.
     */
    public static void aggiornaApp(Context ctx) {
        String pacchetto = ctx.getPackageName();
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pacchetto)));
        } catch (ActivityNotFoundException e) {
            avviaEsterna(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pacchetto)));
        }
    }

    // ---------------------------------------------------------------- dispositivo

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fades a view out and in twice a second, without end (the running-timer dot).
     */
    public static Animation getBlinkAnimation() {
        Animation animazione = new AlphaAnimation(1f, 0f);
        animazione.setDuration(500);
        animazione.setRepeatMode(Animation.REVERSE);
        animazione.setRepeatCount(Animation.INFINITE);
        return animazione;
    }

    public static boolean isTablet(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Class<?> classeServizio, Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo servizio : manager.getRunningServices(Integer.MAX_VALUE))
            if (classeServizio.getName().equals(servizio.service.getClassName()))
                return true;
        return false;
    }

    /**
     * The id that makes a new report or report line unique on the server: device, time and the
     * row's position in the batch.
     */
    public static String getIdApp(Context ctx, int indice) {
        String dispositivo = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return dispositivo + "_" + System.currentTimeMillis() + "_" + indice;
    }

    // ---------------------------------------------------------------- reset

    /**
     * Asks first, then wipes the local data (see resetNoAlert) and goes back to the login, which
     * opens the settings of an empty app.
     */
    public static void reset(final Activity activity) {
        mostraConfermaDialog(activity, activity.getString(R.string.attenzione), activity.getString(R.string.avviso_cancellazione_dati), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE)
                    return;
                resetNoAlert(activity);
                Toast.makeText(activity, R.string.operazione_terminata_correttamente, Toast.LENGTH_LONG).show();
                Intent login = new Intent(activity, LoginActivity.class);
                login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(login);
            }
        });
    }

    /**
     * Deletes the local database (it is created again, empty, on next use), the files under GOL
     * except the saved server configurations (confsalvate.gol), and the settings in "GOL" except
     * the names of the saved configurations.
     */
    public static void resetNoAlert(Context ctx) {
        ctx.deleteDatabase(DatabaseHandler.NOME_DATABASE);
        File[] files = new File(getStorageDirectory() + File.separator + "GOL").listFiles();
        if (files != null)
            for (File f : files)
                if (!f.getName().equals("confsalvate.gol"))
                    deleteFolder(f);
        SharedPreferences prefs = ctx.getSharedPreferences("GOL", Context.MODE_PRIVATE);
        Set<String> confSalvate = new HashSet<>(prefs.getStringSet("confsalvate", new HashSet<String>()));
        prefs.edit().clear().putStringSet("confsalvate", confSalvate).commit();
    }
}
