/*
 * Drives the app's first setup, log-in, menu, settings screen and sync through Robolectric,
 * against the local HTTPS server that AppTest starts for each test. Each test edits rows in the
 * server's store or in the local database, then acts as the user would through the inherited
 * helpers: typing, tapping by visible text, answering dialogs and starting the screen the app
 * asked for. It then checks the screens, Sessione, SharedPreferences and local rows that result.
 * Most tests begin with primaConfigurazione or avvia, because on a fresh install the launcher
 * first opens the settings screen rather than the login form.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import app.outlink.gol.tables.DatabaseHandler;

/** First setup, log in, menu and sync, against the stand-in server. */
public class AccessoTest extends AppTest {

    @Test
    public void primaConfigurazioneScaricaIDatiEApreIlMenu() {
        // The returned intent is the screen the app asked for after saving the settings, so
        // finding MenuActivity shows that the first sync finished and the user is already logged
        // in.
        Intent dopo = primaConfigurazione("mario", "pw");
        // locale returns the first matching row or null, so this reads company 1 as the first sync
        // copied it from the server's seed.
        assertEquals("Demo Impianti Srl", locale("select RagioneSocialeDitta from Ditte where idDitta = 1").getAsString("RagioneSocialeDitta"));
        // Only shows that at least one job row came down; its content is not checked.
        assertNotNull(locale("select * from Attivita"));
        assertEquals(MenuActivity.class.getName(), dopo.getComponent().getClassName());
    }

    @Test
    public void accessoRifiutaLaPasswordErrataEApreIlMenuConQuellaGiusta() {
        primaConfigurazione("mario", "pw");
        LoginActivity login = avviaApp();
        scrivi(login, R.id.editTextUtente, "mario");
        scrivi(login, R.id.editTextPassword, "sbagliata");
        // tocca finds the visible view showing the button's text and climbs to its first clickable
        // ancestor before clicking.
        tocca(login, R.string.activity_login_accedi);
        // The rejection shows only as a toast, and the session contact id staying 0 shows that
        // nobody was logged in.
        assertEquals(app.getString(R.string.credenziali_non_abilitate), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Sessione.getidContatto());

        // The user name typed in upper case still logs mario in.
        MenuActivity menu = accedi("MARIO", "pw");
        assertEquals(1, Sessione.getidContatto());
        assertEquals(1, Sessione.getIdDitta());
        assertFalse(menu.isFinishing());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.linearActivity).getVisibility());
    }

    @Test
    public void accessoNellaDittaSceltaRicordandoLaPassword() {
        // Reuses company 1's row under id 60 with a new name, so the server holds two companies
        // after the put.
        Map<String, String> ditta = server.store().row("Ditte", "1");
        ditta.put("idDitta", "60");
        ditta.put("RagioneSocialeDitta", "Seconda Impianti Srl");
        server.store().put("Ditte", ditta);
        // Links contact 1, who is mario as the asserts after the log-in show, to the new company
        // 60.
        server.store().put("AssociazioneContattiADitte", Map.of("idAssociazione", "60", "idContatto", "1", "idDitta", "60", "idPartitario", "1"));
        // Setup runs after the store edits so that the first sync downloads both companies.
        primaConfigurazione("mario", "pw");
        LoginActivity login = avviaApp();
        // Opening the spinner shows a list dialog, and scegli picks its item by the start of the
        // text.
        login.findViewById(R.id.spinnerDitte).performClick();
        scegli("Seconda Impianti Srl");
        scrivi(login, R.id.editTextUtente, "mario");
        scrivi(login, R.id.editTextPassword, "pw");
        // Ticks the remember checkbox by tapping its label before logging in.
        tocca(login, R.string.activity_login_ricorda);
        tocca(login, R.string.activity_login_accedi);
        prossima(MenuActivity.class);
        assertEquals(60, Sessione.getIdDitta());
        assertEquals("Seconda Impianti Srl", Sessione.getNomeDitta());

        // A fresh launch of the login form shows what the remember option kept.
        login = avviaApp();
        assertEquals("mario", testo(login, R.id.editTextUtente));
        assertTrue(((CheckBox) login.findViewById(R.id.checkBoxRicorda)).isChecked());
        assertEquals("", testo(login, R.id.editTextPassword));
        // The saved password is filled in only when the field gains focus, which is why it reads
        // empty just before and "pw" after.
        login.findViewById(R.id.editTextPassword).requestFocus();
        assertEquals("pw", testo(login, R.id.editTextPassword));
    }

    @Test
    public void laVoceMagazzinoSegueIlProfiloDelServer() {
        // avvia sets up, logs in as mario and forgets the screens started so far, so later checks
        // see only new ones.
        MenuActivity menu = avvia();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.linearMagazzino).getVisibility());

        Map<String, String> profilo = server.store().row("ProfiloUtenze", "1");
        // Turning the warehouse section off in profile 1 reaches the app only through the sync
        // that follows.
        profilo.put("AbilitatoSezioneMagazzino", "0");
        server.store().put("ProfiloUtenze", profilo);
        tocca(menu, R.string.activity_menu_sincronizza);

        menu = accedi("mario", "pw");
        // After a new log-in the warehouse tile is absent from the layout altogether, not merely
        // hidden, while the jobs tile stays.
        assertNull(menu.findViewById(R.id.linearMagazzino));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.linearActivity).getVisibility());
    }

    @Test
    public void leNovitaDellaVersioneSiApronoUnaVoltaPerVersione() throws Exception {
        primaConfigurazione("mario", "pw");
        // The first log-in after setup starts the change log right after the menu; accedi has
        // already consumed the menu intent.
        accedi("mario", "pw");
        ChangeLog novita = prossima(ChangeLog.class);
        tocca(novita, R.string.chiudi);
        assertTrue(novita.isFinishing());
        accedi("mario", "pw");
        // A second log-in on the same version starts nothing after the menu.
        assertNull(shadowOf(app).getNextStartedActivity());

        int versione = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Storing a version code one below the installed one makes the app treat this as an
        // upgrade; commit writes it before the next log-in reads it.
        app.getSharedPreferences("GOL", Context.MODE_PRIVATE).edit().putInt("versionCode", versione - 1).commit();
        accedi("mario", "pw");
        assertEquals(ChangeLog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessoConIlBadgeQr() throws Exception {
        primaConfigurazione("mario", "pw");
        SettingsActivity settings = impostazioni();
        // Turns QR log-in on in the settings, then saves and confirms; the settings screen
        // finishes afterwards.
        tocca(settings, R.string.activity_settings_login_qr);
        tocca(settings, R.string.salva);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());

        LoginActivity login = avviaApp();
        // Camera permission is granted before the tap so that the next started screen is the
        // scanner, which leggi requires.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tocca(login, R.string.activity_login_accesso_qr);
        // The scanned value identifies contact 2, as the asserts below show.
        leggi(login, "BNCLCU85B02A794Y");

        aspetta(() -> shadowOf(app).peekNextStartedActivity() != null); // the app goes on from a background thread
        MenuActivity menu = prossima(MenuActivity.class);
        assertEquals(2, Sessione.getidContatto());
        // QR log-in stores that contact's user and password in the "GOL" preferences under "mail"
        // and "password".
        assertEquals("luca", app.getSharedPreferences("GOL", Context.MODE_PRIVATE).getString("mail", ""));
        assertEquals("pw2", app.getSharedPreferences("GOL", Context.MODE_PRIVATE).getString("password", ""));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void ilLogoToccatoDieciVolteMostraGliOperatori() {
        primaConfigurazione("mario", "pw");
        LoginActivity login = avviaApp();
        // The logo has no id here, so it is reached as the first child of the company spinner's
        // parent.
        View logo = ((ViewGroup) login.findViewById(R.id.scrollView6).findViewById(R.id.spinnerDitte).getParent()).getChildAt(0);
        // Nine taps leave the hidden operators text gone; only the tenth reveals the operators
        // control.
        for (int i = 0; i < 9; i++)
            logo.performClick();
        assertEquals(View.GONE, login.findViewById(R.id.textSegreto).getVisibility());
        logo.performClick();
        // tocca finds only visible views, so this tap also proves the operators control appeared.
        tocca(login, R.string.activity_login_operatori);
        // Picking an operator fills both log-in fields with that operator's stored credentials.
        scegli("luca");
        assertEquals("luca", testo(login, R.id.editTextUtente));
        assertEquals("pw2", testo(login, R.id.editTextPassword));
        tocca(login, R.string.activity_login_accedi);
        prossima(MenuActivity.class);
        assertEquals(2, Sessione.getidContatto());
    }

    @Test
    public void ilCodiceLogOutLettoNelMenuTornaAlLogin() throws Exception {
        MenuActivity menu = avvia();
        // The app reacts to this barcode text from its own thread, so the logout screen is awaited
        // by polling.
        scrivi(menu, R.id.editTextBarcode, "Log.Out");
        Intent uscita = aspettaSchermata();
        menu.onPause();
        assertEquals(LoginActivity.class.getName(), uscita.getComponent().getClassName());
        // CLEAR_TOP puts the login back in place of the screens above it.
        assertTrue((uscita.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, uscita).setup().get();
        // After the logout the session contact id is back to 0 and the user field comes up empty.
        assertEquals(0, Sessione.getidContatto());
        assertEquals("", testo(login, R.id.editTextUtente));
    }

    @Test
    public void sincronizzaDalMenuNeiDueSensi() {
        MenuActivity menu = avvia();
        DatabaseHandler db = new DatabaseHandler(app);
        // Marks job 2 as accepted locally and flags it for upload.
        db.eseguiQuery("update Attivita set accettata = 1, daSincronizzare = 1 where idAttivita = 2", null);
        // Changes job 1 on the server so that the same sync also has something to download.
        Map<String, String> attivita = server.store().row("Attivita", "1");
        attivita.put("Descrizione", "Posa impianto idraulico e collaudo");
        server.store().put("Attivita", attivita);

        tocca(menu, R.string.activity_menu_sincronizza);
        // One sync carries the local change up and the server change down.
        assertEquals("1", server.store().row("Attivita", "2").get("accettata"));
        assertEquals("Posa impianto idraulico e collaudo", locale("select Descrizione from Attivita where idAttivita = 1").getAsString("Descrizione"));
        // No local row remains flagged for upload after the sync.
        assertEquals(0, db.eseguiQuery("select idAttivita from Attivita where daSincronizzare = 1", null).size());
        db.close();
    }

    @Test
    public void laPasswordRifiutataDalServerVieneMostrata() {
        MenuActivity menu = avvia();
        Map<String, String> mario = server.store().row("Contatti", "1");
        // Changing mario's password on the server makes the next sync with the stored one fail.
        mario.put("Password", "nuova");
        server.store().put("Contatti", mario);

        tocca(menu, R.string.activity_menu_sincronizza);
        ShadowAlertDialog dialogo = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        // The failure reaches the user as the message of the latest alert dialog; only part of the
        // text is checked.
        assertTrue(dialogo.getMessage().toString().contains("Utente o password non validi"));
    }

    @Test
    public void iContatoriDelMenuMostranoNovitaERapportiniDaInviare() {
        MenuActivity menu = avvia();
        // Both counters start INVISIBLE, keeping their space in the layout, when there is nothing
        // to count.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.textViewNotifica).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.textViewNotificaRapportini).getVisibility());

        // A copy of job 1 with its ids emptied and a new description; the HashMap lets the copy be
        // edited before the put.
        Map<String, String> nuova = new HashMap<>(server.store().row("Attivita", "1"));
        nuova.put("idAttivita", "");
        nuova.put("idAttivitaMaster", "");
        nuova.put("Descrizione", "Sostituzione contatore");
        server.store().put("Attivita", nuova);
        DatabaseHandler db = new DatabaseHandler(app);
        // A local report with a negative id and no upload flag; after the sync the reports counter
        // reads 1.
        db.eseguiQuery("insert into Rapportini (idRapportino, idAnagrafica, idOperatore, daSincronizzare) values (-1, 2, 1, 0)", null);
        db.close();
        tocca(menu, R.string.activity_menu_sincronizza);
        assertEquals("1", testo(menu, R.id.textViewNotifica));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.textViewNotifica).getVisibility());
        assertEquals("1", testo(menu, R.id.textViewNotificaRapportini));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.textViewNotificaRapportini).getVisibility());
    }

    @Test
    public void configurazioniSalvateSiScelgonoESiEliminano() {
        primaConfigurazione("mario", "pw");
        SettingsActivity settings = impostazioni();
        // Saves a named configuration with luca's credentials and the same server URL.
        scrivi(settings, R.id.editTextNome, "Cantiere");
        scrivi(settings, R.id.editTextMail, "luca");
        scrivi(settings, R.id.editTextPass, "pw2");
        tocca(settings, R.string.salva);
        rispondi(AlertDialog.BUTTON_POSITIVE);

        settings = impostazioni();
        assertEquals("luca", testo(settings, R.id.editTextMail));
        tocca(settings, R.string.activity_settings_configurazioni);
        scegli(settings.getString(R.string.seleziona_configurazione));
        // The first setup, saved without a name, is listed as the server's host, an underscore and
        // its port.
        scegli("127.0.0.1_" + server.getPort());
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals("mario", testo(settings, R.id.editTextMail));
        assertEquals(url(), testo(settings, R.id.editTextURL));
        DatabaseHandler db = new DatabaseHandler(app);
        // Choosing a configuration empties the local companies, and saving it syncs again and
        // brings one back.
        assertEquals(0, db.eseguiQuery("select * from Ditte", null).size());
        tocca(settings, R.string.salva);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, db.eseguiQuery("select * from Ditte", null).size());
        db.close();
        assertEquals(MenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        tocca(settings, R.string.activity_settings_configurazioni);
        // Deletes "Cantiere", so that only the unnamed configuration remains in the list.
        scegli(settings.getString(R.string.elimina_configurazione));
        scegli("Cantiere");
        tocca(settings, R.string.activity_settings_configurazioni);
        scegli(settings.getString(R.string.seleziona_configurazione));
        ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, lista.getCount());
        assertEquals("127.0.0.1_" + server.getPort(), lista.getItemAtPosition(0));
    }

    @Test
    public void configurazioniSalvateSiImportanoESiEsportano() throws Exception {
        primaConfigurazione("mario", "pw");
        SettingsActivity settings = impostazioni();
        tocca(settings, R.string.activity_settings_configurazioni);
        scegli("Esporta");
        Intent esporta = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, esporta.getAction());
        Uri destinazione = Uri.fromFile(new File(cartella.getRoot(), "esportate.gol"));
        ByteArrayOutputStream esportato = new ByteArrayOutputStream();
        // The shadow content resolver sends what the app writes to this file Uri into the
        // in-memory stream.
        shadowOf(app.getContentResolver()).registerOutputStream(destinazione, esportato);
        shadowOf(settings).receiveResult(esporta, Activity.RESULT_OK, new Intent().setData(destinazione));
        String testo = esportato.toString("UTF-8");
        assertTrue(testo, testo.startsWith("127.0.0.1_" + server.getPort() + "|" + url() + "|http://|mario|"));

        File file = cartella.newFile("importate.gol");
        // An import file in the same layout, with an empty third field and the password encrypted
        // through Utility.encrypt.
        Files.write(file.toPath(), ("Cantiere|" + url() + "||luca|" + Utility.encrypt("pw2") + "|1|0[]").getBytes(StandardCharsets.UTF_8));
        tocca(settings, R.string.activity_settings_configurazioni);
        scegli("Importa");
        Intent importa = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, importa.getAction());
        shadowOf(settings).receiveResult(importa, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        tocca(settings, R.string.activity_settings_configurazioni);
        scegli(settings.getString(R.string.seleziona_configurazione));
        scegli("Cantiere");
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals("luca", testo(settings, R.id.editTextMail));
        assertEquals("pw2", testo(settings, R.id.editTextPass));
        // Loading the imported configuration shows the password decrypted and QR log-in ticked.
        assertTrue(((CheckBox) settings.findViewById(R.id.checkLoginQr)).isChecked());
    }

    @Test
    public void resetCancellaIDatiERiportaAlleImpostazioni() {
        primaConfigurazione("mario", "pw");
        SettingsActivity settings = impostazioni();
        tocca(settings, R.string.activity_settings_reset);
        // Confirming the reset deletes the contacts, clears the saved URL and starts the login
        // screen.
        rispondi(AlertDialog.BUTTON_POSITIVE);
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(locale("select * from Contatti"));
        assertEquals("", app.getSharedPreferences("GOL", Context.MODE_PRIVATE).getString("URL", ""));

        Robolectric.buildActivity(LoginActivity.class, login).setup();
        settings = prossima(SettingsActivity.class);
        assertEquals("https://", testo(settings, R.id.editTextURL));
    }

    @Test
    public void iDatiDiBackupPartonoPerMailConLoZip() throws Exception {
        primaConfigurazione("mario", "pw");
        SettingsActivity settings = impostazioni();
        tocca(settings, R.string.activity_settings_invia_dati);
        // The negative answer of this dialog is the one that leads to sending the data by mail.
        rispondi(AlertDialog.BUTTON_NEGATIVE);
        Intent scelta = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        Intent mail = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("assistenza@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri allegato = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is looked up by its last path segment in the GOL_BACKUP folder of the
        // app's storage.
        File backup = new File(Utility.getStorageDirectory() + "/GOL_BACKUP", allegato.getLastPathSegment());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(backup))) {
            // The zip's first entry is the local database under the "GOL/" folder.
            assertEquals("GOL/" + DatabaseHandler.NOME_DATABASE, zip.getNextEntry().getName());
        }
    }

    @Test
    public void linguaDispositivoEContattiDalleImpostazioni() {
        primaConfigurazione("mario", "pw");
        // Unit 1's row is kept before the loop and put again before each sync.
        Map<String, String> udm = server.store().row("UnitaMisura", "1");
        for (String lingua : new String[]{"it", "en"}) {
            SettingsActivity settings = impostazioni();
            settings.findViewById(R.id.spinnerLingua).performClick();
            scegli(lingua);
            assertEquals(lingua, testo(settings, R.id.spinnerLingua));
            MenuActivity menu = accedi("mario", "pw");
            // The language chosen in the settings is saved at log-in in the "GOL_SESSIONE"
            // preferences.
            assertEquals(lingua, app.getSharedPreferences("GOL_SESSIONE", Context.MODE_PRIVATE).getString("lingua", ""));
            server.store().put("UnitaMisura", udm);
            tocca(menu, R.string.activity_menu_sincronizza);
            // After the sync the local description of unit 1 follows the chosen language: "NR" for
            // English, "Numero" for Italian.
            assertEquals(lingua.equals("en") ? "NR" : "Numero", locale("select DescrizioneUDM from UnitaMisura where idUDM = 1").getAsString("DescrizioneUDM"));
        }

        SettingsActivity settings = impostazioni();
        tocca(settings, R.string.activity_settings_dispositivo);
        // The device item shows a toast that includes the device model.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Build.MODEL));
        tocca(settings, R.string.activity_settings_contatti);
        Intent pagina = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pagina.getAction());
        assertEquals("www.vendor.example", pagina.getData().getHost());
        tocca(settings, R.string.activity_settings_english);
        // The English item switches the app's resources, so the same string id now reads in
        // English.
        assertEquals("Accept", settings.getString(R.string.accetta));
    }

    /** The settings screen, opened from the options menu of the launcher. */
    private SettingsActivity impostazioni() {
        // menu builds the launcher's options menu in a RoboMenu and selects the visible item that
        // has this title.
        menu(avviaApp(), R.string.impostazioni);
        return prossima(SettingsActivity.class);
    }

    @Test
    public void leImpostazioniSiRiapronoDopoAverSvuotatoLOraDellUltimaSincronizzazione() {
        primaConfigurazione("mario", "pw");
        SettingsActivity settings = impostazioni();
        // Empties hour, minutes and seconds of the last sync time before saving.
        scrivi(settings, R.id.editTextOra, "");
        scrivi(settings, R.id.editTextMinuti, "");
        scrivi(settings, R.id.editTextSecondi, "");
        tocca(settings, R.string.salva);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        settings = impostazioni();
        // The empty hour comes back as "00", and the saved credentials survive.
        assertEquals("00", testo(settings, R.id.editTextOra));
        assertEquals("mario", testo(settings, R.id.editTextMail));
    }

    @Test
    public void ilLogoToccatoDieciVolteSenzaOperatoriAttiviNonChiudeLApp() {
        primaConfigurazione("mario", "pw");
        DatabaseHandler db = new DatabaseHandler(app);
        // Marks every contact inactive directly in the local database.
        db.getWritableDatabase().execSQL("update Contatti set Attivo = 0");
        db.close();
        LoginActivity login = avviaApp();
        View logo = ((ViewGroup) login.findViewById(R.id.scrollView6).findViewById(R.id.spinnerDitte).getParent()).getChildAt(0);
        for (int i = 0; i < 10; i++)
            logo.performClick();
        tocca(login, R.string.activity_login_operatori);
        // The operators list still opens after the ten taps, but with no items.
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void unFileDelSoggettoSenzaEstensioneNonFermaLaPrimaSincronizzazione() {
        // A subject file whose real name has no extension.
        server.store().put("FileSoggetti", Map.of("idFile", "2", "idSoggetto", "2", "nomeFile", "LEGGIMI", "nomeFittizzio", "2.xxx", "descrizione", "Note"));
        Intent dopo = primaConfigurazione("mario", "pw");
        assertEquals(MenuActivity.class.getName(), dopo.getComponent().getClassName());
        // The local row keeps the second name without its extension, "2" from "2.xxx".
        assertEquals("2", locale("select nomeFittizzio from FileSoggetti where idFile = 2").getAsString("nomeFittizzio"));
    }
}
