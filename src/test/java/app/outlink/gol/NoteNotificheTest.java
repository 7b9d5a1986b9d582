/*
 * Robolectric tests drive the app's screens through helpers inherited from AppTest, then check the
 * rows the fake server store holds after a menu sync and, where needed, the local database. Each
 * test opens its own DatabaseHandler before it runs and closes it afterwards, so direct queries
 * read the same tables the app writes. Note tests go from the customer picker popup to
 * NoteActivity and find a note type's tab by its fragment's "tipologia" argument. Further tests
 * cover push token registration and notifications, the notification list, access points, the crash
 * screen, the SQL console and an attachment download with a password that holds an ampersand.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.DatabaseHandler;

/** Notes, notifications (the maintenance form's reminder is tested in RapportiniTest), access points and tools. */
public class NoteNotificheTest extends AppTest {

    /**
     * Opened fresh for each test in apriDb and closed in chiudiDb; logNotifiche and the direct
     * record checks read local tables through it.
     */
    private DatabaseHandler db;

    @Before
    public void apriDb() {
        db = new DatabaseHandler(app);
    }

    @After
    public void chiudiDb() {
        db.close();
    }

    /**
     * Scans every NoteClienti row in the server store and returns the first whose "nota" equals
     * testo, or null when none does. Calling equals on testo means rows with no "nota" value are
     * simply skipped. Callers assert the result is not null, so a note that never synced fails as
     * an assertion.
     */
    private Map<String, String> notaSulServer(String testo) {
        for (Map<String, String> riga : server.store().rows("NoteClienti"))
            if (testo.equals(riga.get("nota")))
                return riga;
        return null;
    }

    // Menu "Note" → customer picker popup → note text → note type → sync
    @Test
    public void notaSulClienteArrivaAlServer() {
        tocca(avvia(), R.string.note);
        selezionaClienteNotaPopUp popup = prossima(selezionaClienteNotaPopUp.class);
        suggerimento(popup.findViewById(R.id.autoCompleteCliente), "Ross");
        scrivi(popup, R.id.nuovaNota, "Citofono guasto");
        tocca(popup, R.string.salva);
        // The first note type in the list is chosen, and the synced row is expected to carry
        // idTipoNota 1.
        scegli(0);
        assertEquals(app.getString(R.string.nota_inserita), ShadowToast.getTextOfLatestToast());

        tocca(menu, R.string.activity_menu_sincronizza);
        Map<String, String> nota = notaSulServer("Citofono guasto");
        assertNotNull(nota);
        // Customer 2 is the one the "Ross" suggestion picked (its RagioneSociale is checked in the
        // SQL console test), and operator 1 is the logged-in user.
        assertEquals("2", nota.get("idAnagrafica"));
        assertEquals("1", nota.get("idTipoNota"));
        assertEquals("1", nota.get("idOperatoreNota"));
    }

    /** The tab of this note type in the notes screen. */
    private static View scheda(NoteActivity note, int tipologia) {
        // Returns the root view of the fragment whose "tipologia" argument equals the given type,
        // or null when no loaded tab has that type.
        for (Fragment f : note.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("tipologia") == tipologia)
                return f.getView();
        return null;
    }

    // The popup's "Note" button → notes of the customer by type → new note with a photo → sync
    @Test
    public void notaConFotoNellaSchedaDelTipo() throws Exception {
        tocca(avvia(), R.string.note);
        selezionaClienteNotaPopUp popup = prossima(selezionaClienteNotaPopUp.class);
        suggerimento(popup.findViewById(R.id.autoCompleteCliente), "Ross");
        tocca(popup, R.string.note);
        NoteActivity note = prossima(NoteActivity.class);
        // Tab titles are upper case; page 0 is the general tab, which scheda(note, 1) fetches by
        // its type 1.
        assertEquals("GENERALE", note.mViewPager.getAdapter().getPageTitle(0));
        assertEquals("TECNICA", note.mViewPager.getAdapter().getPageTitle(1));
        View generale = scheda(note, 1);
        ListView lista = generale.findViewById(R.id.listView);
        assertEquals(1, lista.getCount());
        // The list's items are ContentValues rows, and the one seeded note is read back through
        // its "nota" column.
        assertEquals("Il cliente preferisce interventi al mattino", ((ContentValues) lista.getItemAtPosition(0)).getAsString("nota"));

        // the photo: the camera writes temp_foto.png, the crop screen gives back its path
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission is granted before the click, so the button is expected to start a
        // chooser for a result.
        generale.findViewById(R.id.imageButtonCaricaAllegati).performClick();
        Intent scelta = shadowOf(note).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        // The test writes the PNG itself at the path the app reads after the camera returns, then
        // delivers RESULT_OK with no data, and the activity goes on to start the crop screen.
        File foto = new File(Utility.getStorageDirectory() + "/GOL", "temp_foto.png");
        scriviPng(foto);
        shadowOf(note).receiveResult(scelta, Activity.RESULT_OK, null);
        Intent ritaglio = shadowOf(note).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), ritaglio.getComponent().getClassName());
        // The crop screen's result hands back the photo path under "image-path"; the app then asks
        // for the attachment's description in an AlertDialog.
        shadowOf(note).receiveResult(ritaglio, Activity.RESULT_OK, new Intent().putExtra("image-path", foto.getPath()));
        AlertDialog descrizione = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) descrizione.findViewById(R.id.editText)).setText("Quadro elettrico");
        rispondi(AlertDialog.BUTTON_POSITIVE);

        ((EditText) generale.findViewById(R.id.editTextNota)).setText("Sostituire il differenziale");
        generale.findViewById(R.id.buttonAggiungiNota).performClick();
        attendi();
        // The list grows from the seeded note to two once the new note is added.
        assertEquals(2, lista.getCount());

        // The notes screen is finished first, so the sync is started from the menu.
        note.finish();
        tocca(menu, R.string.activity_menu_sincronizza);
        Map<String, String> nota = notaSulServer("Sostituire il differenziale");
        assertNotNull(nota);
        assertEquals("2", nota.get("idAnagrafica"));
        Map<String, String> allegato = null;
        // Every AllegatiNote row is checked and the last one with the given description is kept;
        // it must point at the new note's idNota and its file must exist in the server store.
        for (Map<String, String> riga : server.store().rows("AllegatiNote"))
            if ("Quadro elettrico".equals(riga.get("descrizioneAllegato")))
                allegato = riga;
        assertNotNull(allegato);
        assertEquals(nota.get("idNota"), allegato.get("idNota"));
        assertTrue(server.store().file(allegato.get("nomeFile")).exists());
    }

    // An attachment's edit dialog gives the camera a content URI; after that dialog the upload button still adds a new attachment
    @Test
    public void fotoNuovaDopoIlDialogoDiUnAllegato() throws Exception {
        // Seeds attachment 5 on note 1 as already synced, with both flags at "0", so the edit
        // dialog has an existing attachment to open.
        server.store().put("AllegatiNote", Map.of("idAllegato", "5", "idNota", "1", "idOperatore", "1", "nomeFile", "foto_cantiere.png", "descrizioneAllegato", "Foto",
                "daSincronizzare", "0", "daCancellare", "0"));
        tocca(avvia(), R.string.note);
        selezionaClienteNotaPopUp popup = prossima(selezionaClienteNotaPopUp.class);
        suggerimento(popup.findViewById(R.id.autoCompleteCliente), "Ross");
        tocca(popup, R.string.note);
        NoteActivity note = prossima(NoteActivity.class);
        View generale = scheda(note, 1);
        // The edit button on the first note row shows that note's attachment list; clicking item 0
        // opens the attachment dialog, whose imageView2 starts the chooser.
        riga(generale.findViewById(R.id.listView), 0).findViewById(R.id.buttonModificaNota).performClick();
        ListView allegati = generale.findViewById(R.id.listViewAllegati);
        allegati.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView2).performClick();
        Intent scelta = shadowOf(note).getNextStartedActivityForResult().intent;
        // The chooser's first initial intent is the camera one, and its output extra must be a
        // content URI.
        Intent fotocamera = (Intent) scelta.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", ((Uri) fotocamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // Cancelling the chooser and dismissing the attachment dialog leaves the existing
        // attachment unchanged; the rest checks that a later photo from the upload button becomes
        // a new attachment.
        shadowOf(note).receiveResult(scelta, Activity.RESULT_CANCELED, null);
        rispondi(AlertDialog.BUTTON_NEGATIVE);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        generale.findViewById(R.id.imageButtonCaricaAllegati).performClick();
        scelta = shadowOf(note).getNextStartedActivityForResult().intent;
        File foto = new File(Utility.getStorageDirectory() + "/GOL", "temp_foto.png");
        scriviPng(foto);
        shadowOf(note).receiveResult(scelta, Activity.RESULT_OK, null);
        Intent ritaglio = shadowOf(note).getNextStartedActivityForResult().intent;
        shadowOf(note).receiveResult(ritaglio, Activity.RESULT_OK, new Intent().putExtra("image-path", foto.getPath()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the new attachment's description
        rispondi(AlertDialog.BUTTON_POSITIVE);
        // Two attachments: the seeded one plus the photo just added.
        assertEquals(2, allegati.getCount());
    }

    // Job list → the job's notes → operators to notify → add one → sync
    @Test
    public void operatoreDaAvvisareSullaNotaDellAttivita() {
        // Adds an active operator contact 150 in company 1, so the operator picker has someone not
        // yet notified.
        server.store().put("Contatti", Map.of("idContatto", "150", "Nome", "Paolo", "Cognome", "Neri", "Attivo", "1", "Operatore", "1", "idDitta", "1"));
        AttivitaActivity attivita = apriAttivita();
        rigaAttivita(attivita, 1).findViewById(R.id.imgNote).performClick();
        NoteActivity note = prossima(NoteActivity.class);
        scheda(note, 1).findViewById(R.id.imageButtonInfoOperatori).performClick();
        mostraContattiActivityPopUp contatti = prossima(mostraContattiActivityPopUp.class);
        ListView avvisati = contatti.findViewById(R.id.listViewContatti);
        int prima = avvisati.getCount();
        // Passing null opens the picker directly; choosing entry 1 leaves the spinner text empty
        // and raises a dialog that the positive button closes.
        contatti.selezionaOperatore(null);
        scegli(1); // Luca created the job: already listed
        assertEquals("", ((TextView) contatti.findViewById(R.id.spinnerOperatore)).getText().toString());
        rispondi(AlertDialog.BUTTON_POSITIVE);
        contatti.selezionaOperatore(null);
        scegli(2);
        // The chosen operator is shown as surname then first name.
        assertEquals("Neri Paolo", ((TextView) contatti.findViewById(R.id.spinnerOperatore)).getText().toString());
        tocca(contatti, R.string.aggiungi);
        assertEquals(prima + 1, avvisati.getCount());

        contatti.finish();
        note.finish();
        attivita.finish();
        tocca(menu, R.string.activity_menu_sincronizza);
        boolean arrivato = false;
        // OR-ing each row's match makes arrivato true if any synced row links job 1 to contact
        // 150.
        for (Map<String, String> r : server.store().rows("OpDaAvvisareCambioAttivita"))
            arrivato |= "1".equals(r.get("idAttivita")) && "150".equals(r.get("idContatto"));
        assertTrue(arrivato);
    }

    /** Waits for the token registration, which runs on its own thread and logs its outcome on the main one. */
    private List<ContentValues> logNotifiche(int righe) {
        // Polls until the log holds at least righe rows, then queries again; rows are ordered by
        // id, so index 0 is the oldest entry.
        aspetta(() -> db.eseguiQuery("select * from LogNotifichePush order by id", null).size() >= righe);
        return db.eseguiQuery("select * from LogNotifichePush order by id", null);
    }

    // A new FCM token reaches the server (addDevice); a data message shows a notification whose tap opens Menu and syncs
    @Test
    public void notificaPushRegistraIlDispositivoEApreIlMenuConSincro() throws Exception {
        avvia();
        // The service is created directly and its callbacks are called by hand, without going
        // through Firebase delivery.
        NotificationsCenter servizio = Robolectric.setupService(NotificationsCenter.class);
        servizio.onNewToken("token-prova");
        assertEquals("OK", logNotifiche(1).get(0).getAsString("esito"));
        // Only the first registered device is checked: it holds the new token and operator 1.
        Map<String, String> dispositivo = server.store().rows("_Dispositivi").get(0);
        assertEquals("token-prova", dispositivo.get("token"));
        assertEquals("1", dispositivo.get("idOperatore"));

        // Job 160 is a copy of job 2 that exists only on the server, so finding it locally at the
        // end shows that a sync ran after the notification tap.
        Map<String, String> nuova = new HashMap<>(server.store().row("Attivita", "2"));
        nuova.put("idAttivita", "160");
        nuova.put("Descrizione", "Guasto bruciatore");
        server.store().put("Attivita", nuova);
        // The message carries only data keys "titolo" and "testo", which become the notification's
        // title and text.
        servizio.onMessageReceived(new RemoteMessage.Builder("gol@fcm.googleapis.com")
                .addData("titolo", "Nuova attivita").addData("testo", "Guasto bruciatore").build());
        NotificationManager gestore = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notifica = shadowOf(gestore).getAllNotifications().get(0);
        assertEquals("fcm_default_channel", notifica.getChannelId());
        assertEquals("Nuova attivita", shadowOf(notifica).getContentTitle());
        assertEquals("Guasto bruciatore", shadowOf(notifica).getContentText());

        // The PendingIntent's saved intent shows what a tap would start: MenuActivity.
        Intent tocco = shadowOf(notifica.contentIntent).getSavedIntent();
        assertEquals(MenuActivity.class.getName(), tocco.getComponent().getClassName());
        // Starting MenuActivity with the tap's intent is expected to sync, and attendi lets that
        // finish before job 160 is looked up.
        Robolectric.buildActivity(MenuActivity.class, tocco).setup();
        attendi();
        assertNotNull(db.getRecord("select * from Attivita where idAttivita = 160"));
    }

    @Test
    public void tokenRifiutatoDalServerRegistraSoloLErrore() throws Exception {
        avvia();
        // An empty token is expected to be refused by the server.
        Robolectric.setupService(NotificationsCenter.class).onNewToken("");
        // Waits for the first log row, sleeps briefly so any second row has time to appear, and
        // then re-reads to confirm there is exactly one entry, marked ERR.
        logNotifiche(1);
        Thread.sleep(200);
        List<ContentValues> log = logNotifiche(1);
        assertEquals(1, log.size());
        assertEquals("ERR", log.get(0).getAsString("esito"));
        // The error toast is "Errore notifiche push: " followed by the app's generic error text.
        assertEquals("Errore notifiche push: " + app.getString(R.string.errore_app), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().rows("_Dispositivi").isEmpty());
    }

    // Options menu "Notifiche" → the list (marked as seen) → long press opens the job → swipe delete → sync
    @Test
    public void elencoNotificheSegnaVisteApreLAttivitaENasconde() {
        menu(avvia(), R.string.notifiche);
        ControllaNotificheSwipe notifiche = prossima(ControllaNotificheSwipe.class);
        ListView lista = notifiche.findViewById(R.id.listViewNotifiche);
        // One seeded notification, whose row shows its title and text.
        assertEquals(1, lista.getCount());
        View riga = lista.getAdapter().getView(0, null, lista);
        assertEquals("Nuova attivita assegnata: Manutenzione caldaia", ((TextView) riga.findViewById(R.id.testoNotifica)).getText().toString());
        assertEquals(View.VISIBLE, riga.findViewById(R.id.titoloNotifica).getVisibility());
        // Opening the list stamps DataVisualizzata locally with a positive value.
        assertTrue(db.getRecord("select DataVisualizzata from NotificheContatti where idNotifica = 1").getAsLong("DataVisualizzata") > 0);

        riga.findViewById(R.id.linearNotifiche).performLongClick();
        Intent apri = shadowOf(app).getNextStartedActivity();
        assertEquals(AttivitaActivity.class.getName(), apri.getComponent().getClassName());
        // A long press opens AttivitaActivity filtered on job 2 through the "filtroIdDaPlanner"
        // extra.
        assertEquals(2, apri.getIntExtra("filtroIdDaPlanner", 0));

        riga.findViewById(R.id.cancellaNotifica).performClick();
        rispondi(AlertDialog.BUTTON_POSITIVE);
        // After confirming the delete the row leaves the list; the server row is expected to carry
        // Nascondi 1 after sync.
        assertEquals(0, lista.getCount());

        notifiche.finish();
        tocca(menu, R.string.activity_menu_sincronizza);
        Map<String, String> vista = server.store().row("NotificheContatti", "1");
        assertEquals("1", vista.get("Nascondi"));
        // The pattern "0?" matches only an empty string or "0", so the assertion needs a real
        // timestamp to have been sent.
        assertFalse(vista.get("DataVisualizzata").matches("0?"));
    }

    // Options menu "Punti di accesso" → mario's Wi-Fi and GPS gates → the GPS one opens its map with coordinates and radius
    @Test
    public void puntiDiAccessoDalMenuEMappaDelVarcoGps() {
        menu(avvia(), R.string.punti_accesso);
        ListView lista = prossima(PuntiAccesso.class).findViewById(R.id.listViewPuntiAccesso);
        assertEquals(2, lista.getCount());
        assertEquals("Wi-Fi ufficio", ((TextView) riga(lista, 0).findViewById(R.id.textViewNome)).getText().toString());
        View gps = riga(lista, 1);
        assertEquals("Cantiere Bergamo", ((TextView) gps.findViewById(R.id.textViewNome)).getText().toString());
        // Clicking the GPS row opens its map, which gets the coordinates as "Lat:…|Long:…" and the
        // radius as an int extra, with the insertion section hidden.
        lista.performItemClick(gps, 1, 1);
        MappaPuntoAccesso mappa = prossima(MappaPuntoAccesso.class);
        assertEquals("Lat:45.6950|Long:9.6700", mappa.getIntent().getStringExtra("coordinate"));
        assertEquals(2, mappa.getIntent().getIntExtra("raggio", 0));
        assertEquals(View.GONE, mappa.findViewById(R.id.linearInserimento).getVisibility());
    }

    // An uncaught error → the crash screen (five taps show the error, copy it, send it by e-mail)
    @Test
    public void erroreNonGestitoApreLaSchermataDiCrash() {
        avvia();
        // The default handler is called directly; it must kill the process and then start
        // CrashActivity.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("guasto di prova"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        CrashActivity crash = prossima(CrashActivity.class);
        TextView errore = crash.findViewById(R.id.textView1);
        assertEquals(app.getString(R.string.invia_errore), errore.getText().toString());
        // Five taps replace the "send error" prompt with the error text, which includes the
        // exception class and message.
        for (int i = 0; i < 5; i++)
            errore.performClick();
        assertTrue(errore.getText().toString().contains("IllegalStateException: guasto di prova"));
        // A bare RoboMenuItem is enough for the context menu handler, which copies the shown error
        // text to the clipboard.
        crash.onContextItemSelected(new RoboMenuItem());
        ClipboardManager appunti = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(errore.getText().toString(), appunti.getText().toString());

        tocca(crash, R.string.activity_crash_invia);
        // The send button starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT, with
        // the error in the body and the company name in the subject.
        Intent scelta = shadowOf(app).getNextStartedActivity();
        Intent mail = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("guasto di prova"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Demo Impianti Srl"));
    }

    // Settings (options menu) → four taps on the version → SQL console → run a query on the local DB
    @Test
    public void consoleSqlDalleImpostazioni() {
        menu(avvia(), R.string.impostazioni);
        SettingsActivity impostazioni = prossima(SettingsActivity.class);
        // Four taps on the version label open QueryActivity.
        for (int i = 0; i < 4; i++)
            impostazioni.findViewById(R.id.textViewVersione).performClick();
        QueryActivity console = prossima(QueryActivity.class);
        scrivi(console, R.id.editQuery, "select RagioneSociale from Anagrafica where idAnagrafica = 2");
        tocca(console, R.string.activity_query_esegui);
        ListView risultati = console.findViewById(R.id.listaRisultati);
        assertEquals(1, risultati.getCount());
        // Each result row is rendered into android.R.id.text1 and contains the selected value.
        TextView riga = risultati.getAdapter().getView(0, null, risultati).findViewById(android.R.id.text1);
        assertTrue(riga.getText().toString().contains("Rossi Costruzioni Spa"));
    }

    @Test
    public void allegatoDellaNotaSiScaricaConUnaPasswordConLaECommerciale() {
        // The operator's password on the server contains an ampersand, and the test repeats the
        // first setup and login with it.
        server.store().put("Contatti", Map.of("idContatto", "1", "Password", "p&w"));
        server.store().put("AllegatiNote", Map.of("idAllegato", "5", "idNota", "1", "nomeFile", "foto_cantiere.png", "descrizioneAllegato", "Foto",
                "daSincronizzare", "0", "daCancellare", "0"));
        primaConfigurazione("mario", "p&w");
        // The login returns a new menu, which replaces the one the other tests use.
        menu = accedi("mario", "p&w");
        tocca(menu, R.string.note);
        selezionaClienteNotaPopUp popup = prossima(selezionaClienteNotaPopUp.class);
        suggerimento(popup.findViewById(R.id.autoCompleteCliente), "Ross");
        tocca(popup, R.string.note);
        NoteActivity note = prossima(NoteActivity.class);
        ListView lista = scheda(note, 1).findViewById(R.id.listView);
        // Toasts and started activities are cleared, so the wait below sees only the outcome of
        // the download.
        ShadowToast.reset();
        shadowOf(app).clearNextStartedActivities();
        riga(lista, 0).findViewById(R.id.imageButtonAllegati).performClick();
        scegli("Foto");
        // Waits for either outcome; success means no toast at all and an ACTION_VIEW intent for
        // the downloaded file.
        aspetta(() -> ShadowToast.getLatestToast() != null || shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }
}
