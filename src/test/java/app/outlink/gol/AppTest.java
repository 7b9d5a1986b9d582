package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileSoggetti;
import stubs.server.GolServer;

/**
 * Test host: the stand-in server (HTTPS) on a free loopback port with a fresh copy of its seed, the app started from its launcher,
 * and the user's taps. AsyncTasks (the app's syncs) run inline; the main looper is idled after each step.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
    @Rule
    public TemporaryFolder cartella = new TemporaryFolder();

    protected GolServer server;
    protected Application app;

    @Before
    public void avviaServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (System.getenv("GOL_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        server = GolServer.start(0, cartella.newFolder("server"));
        // the runs trust the stand-in's self-signed certificate (the app's connections are the JDK's HttpsURLConnection)
        HttpsURLConnection.setDefaultSSLSocketFactory(GolServer.tls().getSocketFactory());
        stessaMemoriaEsterna();
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
    }

    @After
    public void fermaServer() {
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    protected String url() {
        return "https://127.0.0.1:" + server.getPort();
    }

    /** Runs what the app posted to the main thread. */
    protected void attendi() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that the app asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T prossima(Class<T> attesa) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(attesa.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(attesa, intent).setup().get();
        attendi();
        return activity;
    }

    /** The launcher screen, as the app starts. */
    protected LoginActivity avviaApp() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        attendi();
        return login;
    }

    /**
     * First run: the launcher opens the settings, the user enters server, user and password, and saves; the sync
     * runs. Returns the screen the app went on to.
     */
    protected Intent primaConfigurazione(String utente, String password) {
        avviaApp();
        SettingsActivity settings = prossima(SettingsActivity.class);
        scrivi(settings, R.id.editTextURL, url());
        scrivi(settings, R.id.editTextMail, utente);
        scrivi(settings, R.id.editTextPass, password);
        tocca(settings, R.string.salva);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Log in from the launcher's form with the first company. */
    protected MenuActivity accedi(String utente, String password) {
        LoginActivity login = avviaApp();
        scrivi(login, R.id.editTextUtente, utente);
        scrivi(login, R.id.editTextPassword, password);
        tocca(login, R.string.activity_login_accedi);
        return prossima(MenuActivity.class);
    }

    /** Answers the dialog on screen with one of its buttons. */
    protected void rispondi(int bottone) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialogo);
        dialogo.getButton(bottone).performClick();
        attendi();
    }

    protected void scrivi(Activity activity, int id, String testo) {
        ((EditText) activity.findViewById(id)).setText(testo);
    }

    /** Taps the control that shows this text (a button, or a tile around its label). */
    protected void tocca(Activity activity, int testo) {
        View vista = trova(activity.getWindow().getDecorView(), activity.getString(testo));
        assertNotNull("nothing shows " + activity.getString(testo), vista);
        while (!vista.isClickable()) {
            vista = (View) vista.getParent();
        }
        vista.performClick();
        attendi();
    }

    /** The visible view under this one that shows the text. */
    protected static View trova(View vista, String testo) {
        if (vista.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (vista instanceof TextView && testo.contentEquals(((TextView) vista).getText())) {
            return vista;
        }
        if (vista instanceof ViewGroup) {
            ViewGroup gruppo = (ViewGroup) vista;
            for (int i = 0; i < gruppo.getChildCount(); i++) {
                View trovata = trova(gruppo.getChildAt(i), testo);
                if (trovata != null) {
                    return trovata;
                }
            }
        }
        return null;
    }

    /** Picks the item with this title from the screen's options menu (the overflow menu); it must be visible. */
    protected void menu(Activity activity, int titolo) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem voce = menu.getItem(i);
            if (voce.isVisible() && activity.getString(titolo).contentEquals(voce.getTitle())) {
                activity.onOptionsItemSelected(voce);
                attendi();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(titolo));
    }

    /**
     * The app resolves its folders once, in static fields (on a device the storage never moves), while Robolectric
     * gives each test a new external storage: every test gets the one the folders were resolved in, emptied of files,
     * so that the paths the app writes and the ones its FileProvider serves agree.
     */
    private void stessaMemoriaEsterna() throws IOException {
        Utility.contextApp = app;
        File gol = new File(FileSoggetti.CARTELLA_ALLEGATI).getParentFile();
        File dati = gol.getParentFile();
        if (dati.getPath().endsWith(File.separator + "Android" + File.separator + "data" + File.separator + app.getPackageName()))
            org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(dati.getParentFile().getParentFile().getParentFile().toPath());
        if (gol.isDirectory())
            try (java.util.stream.Stream<java.nio.file.Path> file = java.nio.file.Files.walk(gol.toPath())) {
                file.filter(java.nio.file.Files::isRegularFile).forEach(f -> f.toFile().delete());
            }
    }

    /** Types the text in an autocomplete field and picks the one suggestion it brings up. */
    protected void suggerimento(AutoCompleteTextView campo, String testo) {
        campo.setText(testo);
        for (int i = 0; i < 100 && campo.getAdapter().getCount() != 1; i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000); // the suggestions are filtered on a thread of their own
            attendi();
        }
        campo.showDropDown();
        attendi();
        campo.setListSelection(0);
        campo.performCompletion();
        attendi();
    }

    // ---- helpers shared by the test classes

    /** The menu after avvia(). */
    protected MenuActivity menu;

    /** First setup and log-in as mario; the screens started so far are forgotten. */
    protected MenuActivity avvia() {
        primaConfigurazione("mario", "pw");
        menu = accedi("mario", "pw");
        shadowOf(app).clearNextStartedActivities();
        return menu;
    }

    /** The job list from the menu's tile. */
    protected AttivitaActivity elencoAttivita() {
        tocca(menu, R.string.attivita);
        AttivitaActivity lista = prossima(AttivitaActivity.class);
        shadowOf(app).clearNextStartedActivities();
        return lista;
    }

    /** Log in as mario and open the job list. */
    protected AttivitaActivity apriAttivita() {
        avvia();
        return elencoAttivita();
    }

    /** The row of the job list that shows this job, bound as the list would. */
    protected static View rigaAttivita(Activity lista, int idAttivita) {
        ListView righe = lista.findViewById(R.id.listView);
        for (int i = 0; i < righe.getAdapter().getCount(); i++)
            if (Integer.valueOf(idAttivita).equals(((ContentValues) righe.getAdapter().getItem(i)).getAsInteger("idAttivita")))
                return righe.getAdapter().getView(i, null, righe);
        throw new AssertionError("job " + idAttivita + " not listed");
    }

    /** Taps Sincronizza on the menu; the sync ends with no error shown. */
    protected void sincronizza() {
        tocca(menu, R.string.activity_menu_sincronizza);
        AlertDialog esito = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("sync: " + shadowOf(esito).getMessage(), !esito.isShowing());
    }

    /** Picks the item at this place of the list dialog on screen. */
    protected void scegli(int voce) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialogo);
        shadowOf(dialogo).clickOnItem(voce);
        attendi();
    }

    /** Picks the item of the list dialog on screen that starts with this text. */
    protected void scegli(String voce) {
        ListView voci = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < voci.getCount(); i++)
            if (String.valueOf(voci.getItemAtPosition(i)).startsWith(voce)) {
                scegli(i);
                return;
            }
        throw new AssertionError("no item " + voce);
    }

    /** Runs the main looper until the work the app left to its own threads meets the condition, and what it posted has run. */
    protected static void aspetta(BooleanSupplier fatto) {
        boolean fatta = fatto.getAsBoolean();
        for (int i = 0; i < 300 && !fatta; i++) {
            pausa();
            fatta = fatto.getAsBoolean();
        }
        assertTrue("timed out", fatta);
        pausa();
    }

    protected static void pausa() {
        java.util.concurrent.locks.LockSupport.parkNanos(20_000_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The next screen the app starts from its own thread, once it has. */
    protected Intent aspettaSchermata() {
        aspetta(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Hands the result of a finished screen to the one that started it. */
    protected void restituisci(Activity finita, Activity chiamante) {
        assertTrue(finita.isFinishing());
        shadowOf(chiamante).receiveResult(finita.getIntent(), shadowOf(finita).getResultCode(), shadowOf(finita).getResultIntent());
        attendi();
    }

    /** A row of the local database, or null; the query's ? take the values in order. */
    protected ContentValues locale(String sql, String... valori) {
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            return db.eseguiQuery(sql, valori).stream().findFirst().orElse(null);
        }
    }

    /** A list's row view, as the list would draw it. */
    protected static View riga(ListView lista, int posizione) {
        return lista.getAdapter().getView(posizione, null, lista);
    }

    /** The list, measured and laid out on a 1000 x 4000 screen, so that it has its row views. */
    protected static <V extends View> V disposta(V lista) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1000, 4000);
        return lista;
    }

    protected static String testo(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The camera scanner that the screen started reads this code and hands it back, by its own code. */
    protected void leggi(Activity activity, String codice) {
        Intent lettura = shadowOf(app).getNextStartedActivity();
        assertEquals(QrCodeScanner.class.getName(), lettura.getComponent().getClassName());
        QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class, lettura).setup().get();
        scanner.handleResult(new Result(codice, null, null, BarcodeFormat.QR_CODE));
        shadowOf(activity).receiveResult(lettura, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        attendi();
    }

    /** A small PNG, as the camera would write it. */
    protected static void scriviPng(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
