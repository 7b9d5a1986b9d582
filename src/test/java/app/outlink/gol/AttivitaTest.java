/*
 * Drives the job screens end to end through Robolectric: each test opens screens with inherited
 * helpers, acts on views and dialogs, then checks the local database with locale queries and the
 * server's store rows, often after a sync from the menu. Private helpers read the list by its
 * Descrizione values and open a row's context menu. Another starts the floating timer service the
 * app requested and finds its overlay among the views of the shadow window manager. A fourth moves
 * an open StartStop row back two hours, so that stopping it gives a duration worth checking. Tests
 * rely on fixed seed data: jobs 1 and 2, customer 3 Condominio Aurora, and the closed job
 * Sopralluogo cantiere.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import app.outlink.gol.tables.DatabaseHandler;

/** The job list, QR search, new/edit/quick job, accept, planning, timers, travel, manual start/stop. */
public class AttivitaTest extends AppTest {

    /**
     * Every click in these tests goes through here, so each one is followed by the same attendi
     * step before the test reads any state.
     */
    private void clic(Activity activity, int id) {
        activity.findViewById(id).performClick();
        attendi();
    }

    /** The new-job screen, opened from the job list, with Condominio Aurora picked as the customer. */
    private NuovaAttivitaActivity nuovaAttivitaPerCondominioAurora() {
        // The new-job button sits on the job list, and prossima returns the activity that this
        // click started.
        clic(apriAttivita(), R.id.imageButtonNuovaAttivita);
        NuovaAttivitaActivity nuova = prossima(NuovaAttivitaActivity.class);
        // Picking this suggestion is what later assertions rely on: a job saved from this screen
        // carries idAnagrafica 3.
        suggerimento(nuova.findViewById(R.id.autoCompleteCliente), "Condominio Aurora");
        return nuova;
    }

    /**
     * Reads from the adapter rather than from child views, so rows scrolled off screen are
     * included and the order is the list's current sort order.
     */
    private static ArrayList<String> descrizioni(AttivitaActivity attivita) {
        ListView lista = attivita.findViewById(R.id.listView);
        ArrayList<String> out = new ArrayList<>();
        // The adapter is asked again on each pass, so the count is the one in place when the
        // helper runs.
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            out.add(((ContentValues) lista.getAdapter().getItem(i)).getAsString("Descrizione"));
        return out;
    }

    /** Long-presses the job's row and picks the context menu entry with this text. */
    private void menuContestuale(AttivitaActivity attivita, String descrizione, int voce) {
        ListView lista = attivita.findViewById(R.id.listView);
        // The position is an adapter position and is -1 when no row has this exact description.
        int pos = descrizioni(attivita).indexOf(descrizione);
        // The description doubles as the failure message, naming the job that was not listed.
        assertTrue(descrizione, pos >= 0);
        // ListView only keeps children for visible rows, so the adapter position minus the first
        // visible position gives the child index; a row off screen would give no child.
        lista.showContextMenuForChild(lista.getChildAt(pos - lista.getFirstVisiblePosition()));
        attendi();
        // The context menu appears as an AlertDialog, so the most recent dialog is taken to be
        // that menu.
        AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView voci = menuDialog.getListView();
        // Entries are matched by their text against the string resource, and every entry with that
        // text is clicked.
        for (int i = 0; i < voci.getAdapter().getCount(); i++)
            if (voci.getAdapter().getItem(i).toString().equals(attivita.getString(voce)))
                voci.performItemClick(voci.getChildAt(i), i, i);
        attendi();
    }

    /** Starts the floating chronometer the app asked for, as the system would, and returns its overlay. */
    private View avviaCronometro() {
        // Robolectric records started services without running them, so the intent the app sent is
        // taken here and checked to target FloatingViewService.
        Intent avvio = shadowOf(app).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), avvio.getComponent().getClassName());
        // The service is built with that same intent and started by hand; startCommand(0, 1)
        // passes no flags and start id 1, as for a first start.
        FloatingViewService servizio = Robolectric.buildService(FloatingViewService.class, avvio).create().startCommand(0, 1).get();
        attendi();
        // The overlay is added through the service's window manager, whose shadow lists every
        // attached view; the timer is the one holding the start/stop button.
        ShadowWindowManagerImpl finestre = Shadow.extract(servizio.getSystemService(Context.WINDOW_SERVICE));
        for (View v : finestre.getViews())
            if (v.findViewById(R.id.startStop) != null)
                return v;
        // Reached when no attached view holds the start/stop button.
        throw new AssertionError("no overlay");
    }

    /** The open timer row of a job, moved back so that it has run for two hours. */
    private void dueOreFa(int idAttivita) {
        // For example, at 14:00 the start becomes 12:00 of the same day, converted with
        // Utility.dataOraToNumber before it is written.
        Calendar inizio = Calendar.getInstance();
        inizio.add(Calendar.HOUR_OF_DAY, -2);
        // try-with-resources closes the handler once the update is done.
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            // Only the job's open row, the one with a null oraStop, is moved. A later stop then
            // computes about 120 minutes, and the tests accept 119 or more to allow for the
            // seconds between this update and the stop.
            db.getWritableDatabase().execSQL("update StartStop set oraStart = ? where idAttivita = ? and oraStop is null",
                    new Object[]{Utility.dataOraToNumber(inizio), idAttivita});
        }
    }

    @Test
    public void elencoEFiltriAttivita() {
        avvia();
        // Copies seed job 3 so that the new row keeps all its other columns, then overrides its
        // id, description and assignment fields and leaves idAttivitaMaster empty.
        Map<String, String> nuova = new HashMap<>(server.store().row("Attivita", "3"));
        nuova.putAll(Map.of("idAttivita", "70", "Descrizione", "Controllo perdite", "idOperatoreAttivita", "1", "idGruppo", "1",
                "idOperatore", "2", "idAttivitaMaster", ""));
        // The job is only on the server at this point; the sync below brings it to the device,
        // where its row must show the new marker.
        server.store().put("Attivita", nuova);
        tocca(menu, R.string.activity_menu_sincronizza);
        AttivitaActivity attivita = elencoAttivita();
        assertEquals(View.VISIBLE, rigaAttivita(attivita, 70).findViewById(R.id.textViewNuova).getVisibility());
        ArrayList<String> aperte = descrizioni(attivita);
        assertTrue(aperte.toString(), aperte.contains("Posa impianto idraulico"));
        assertTrue(aperte.toString(), aperte.contains("Manutenzione caldaia"));
        // Sopralluogo cantiere is the closed job: it is missing from the open list and is the only
        // entry of the closed one.
        assertTrue(aperte.toString(), !aperte.contains("Sopralluogo cantiere"));

        tocca(attivita, R.string.activity_attivita_chiuse);
        assertEquals("[Sopralluogo cantiere]", descrizioni(attivita).toString());

        // Back on open jobs, sorting by creation in descending order gives the four descriptions
        // in the listed order.
        tocca(attivita, R.string.aperte);
        clic(attivita, R.id.imageButtonSort);
        clic(attivita, R.id.ordin_creazione);
        clic(attivita, R.id.ordin_decrescente);
        tocca(attivita, R.string.ok);
        assertEquals("[Controllo perdite, Manutenzione caldaia, Manutenzione impianti condominio, Posa impianto idraulico]", descrizioni(attivita).toString());
        // The sort choice persists as ordinamento "3" in the GOL preferences, read here with an
        // empty default.
        assertEquals("3", app.getSharedPreferences("GOL", Context.MODE_PRIVATE).getString("ordinamento", ""));

        // The search text filters by description; the filtered list is read only after attendi,
        // leaving one job.
        scrivi(attivita, R.id.editTextCercaAttivita, "caldaia");
        attendi();
        assertEquals("[Manutenzione caldaia]", descrizioni(attivita).toString());
    }

    @Test
    public void cercaAttivitaDaQrCode() {
        // Camera permission is granted beforehand, as the QR scan uses the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tocca(avvia(), R.string.qr_code);
        // TK-100 is read as the scanned code, and the job list it opens holds only Manutenzione
        // caldaia.
        leggi(menu, "TK-100");
        AttivitaActivity attivita = prossima(AttivitaActivity.class);
        assertEquals("[Manutenzione caldaia]", descrizioni(attivita).toString());
    }

    @Test
    public void nuovaAttivitaCompletaArrivaAlServer() {
        NuovaAttivitaActivity nuova = nuovaAttivitaPerCondominioAurora();
        scrivi(nuova, R.id.editTextDescrizione, "Sostituzione valvola");
        // Saving closes the screen and writes the job locally with customer 3 and group 1.
        tocca(nuova, R.string.salva);
        assertTrue(nuova.isFinishing());
        ContentValues creata = locale("select * from Attivita where Descrizione = 'Sostituzione valvola'");
        assertNotNull(creata);
        assertEquals(3, (int) creata.getAsInteger("idAnagrafica"));
        assertEquals(1, (int) creata.getAsInteger("idGruppo"));

        tocca(menu, R.string.activity_menu_sincronizza);
        boolean arrivata = false;
        // Every server row is checked, since the test does not know the id the job gets there; a
        // match needs both the description and customer "3".
        for (Map<String, String> r : server.store().rows("Attivita"))
            arrivata |= "Sostituzione valvola".equals(r.get("Descrizione")) && "3".equals(r.get("idAnagrafica"));
        assertTrue(arrivata);
    }

    /** The server refuses to copy the model contract (the password was changed there): its message shows, no contract is taken. */
    @Test
    public void contrattoDalModelloRifiutatoDalServer() {
        NuovaAttivitaActivity nuova = nuovaAttivitaPerCondominioAurora();
        // The contract spinner's text is kept so it can be compared after the refusal.
        String commessa = testo(nuova, R.id.spinnerCommessa);
        // Changing the stored password of contact 1 makes the server answer the next request with
        // a login error.
        server.store().put("Contatti", Map.of("idContatto", "1", "Password", "cambiata"));
        clic(nuova, R.id.imageButtonOrdineModello);
        scegli("Manutenzione annuale");
        AlertDialog errore = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(errore.isShowing());
        assertTrue(shadowOf(errore).getMessage().toString().contains("Utente o password non validi"));
        // The spinner still shows the earlier contract, so nothing was taken from the model.
        assertEquals(commessa, testo(nuova, R.id.spinnerCommessa));
    }

    @Test
    public void modificaEChiudiAttivita() {
        AttivitaActivity attivita = apriAttivita();
        ListView lista = attivita.findViewById(R.id.listView);
        // performItemClick with the adapter position opens that job for editing.
        lista.performItemClick(null, descrizioni(attivita).indexOf("Posa impianto idraulico"), 0);
        NuovaAttivitaActivity modifica = prossima(NuovaAttivitaActivity.class);
        scrivi(modifica, R.id.editTextDescrizione, "Posa impianto idraulico e collaudo");
        // Ticking Conclusa asks for confirmation, answered positively, before the save.
        clic(modifica, R.id.checkBoxConclusa);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        tocca(modifica, R.string.salva);
        ContentValues chiusa = locale("select * from Attivita where idAttivita = 1");
        assertEquals("Posa impianto idraulico e collaudo", chiusa.getAsString("Descrizione"));
        assertEquals(1, (int) chiusa.getAsInteger("Conclusa"));

        // After the sync the server row of job 1 carries both the new description and Conclusa
        // "1".
        tocca(menu, R.string.activity_menu_sincronizza);
        Map<String, String> sulServer = server.store().row("Attivita", "1");
        assertEquals("Posa impianto idraulico e collaudo", sulServer.get("Descrizione"));
        assertEquals("1", sulServer.get("Conclusa"));
    }

    @Test
    public void duplicaEdEliminaAttivita() {
        AttivitaActivity attivita = apriAttivita();
        // Duplicating job 2 opens a second job list that shows only the copy.
        menuContestuale(attivita, "Manutenzione caldaia", R.string.duplica);
        AttivitaActivity copia = prossima(AttivitaActivity.class);
        assertEquals("[Manutenzione caldaia]", descrizioni(copia).toString());
        // The copy is found through idAttivitaOrigineDuplicazione, which points at job 2; its id
        // is below zero and it is marked daSincronizzare = 1.
        ContentValues duplicata = locale("select * from Attivita where idAttivitaOrigineDuplicazione = 2");
        assertTrue(duplicata.getAsInteger("idAttivita") < 0);
        assertEquals(1, (int) duplicata.getAsInteger("daSincronizzare"));

        // Deleting the copy after confirmation removes only that row, while the original job 2
        // stays in the table.
        menuContestuale(copia, "Manutenzione caldaia", R.string.elimina);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, locale("select * from Attivita where idAttivitaOrigineDuplicazione = 2"));
        assertNotNull(locale("select * from Attivita where idAttivita = 2"));
    }

    @Test
    public void inserimentoRapidoInManutenzione() {
        // Company 1 gets sottoLicenza MAN, and order preventivo 3 gets idOrdine 3, for this
        // maintenance quick insert.
        server.store().put("Ditte", Map.of("idDitta", "1", "sottoLicenza", "MAN"));
        server.store().put("OrdiniPreventivi", Map.of("idOrdinePreventivo", "3", "idOrdine", "3"));
        AttivitaActivity attivita = apriAttivita();
        // Searching the barcode CAL001 before opening quick insert is what makes the job record
        // subject 2.
        scrivi(attivita, R.id.editTextCercaAttivita, "CAL001");
        attendi();
        tocca(attivita, R.string.activity_attivita_ins_rapido);
        InserimentoRapidoAttivitaPopUp rapido = prossima(InserimentoRapidoAttivitaPopUp.class);
        clic(rapido, R.id.spinnerCommessa);
        scegli(1);
        scrivi(rapido, R.id.editTextDescrizione, "Pulizia bruciatore");
        tocca(rapido, R.string.salva);
        // Quick insert returns RESULT_OK to the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(rapido).getResultCode());
        ContentValues creata = locale("select * from Attivita where Descrizione = 'Pulizia bruciatore'");
        assertEquals(2, (int) creata.getAsInteger("idSoggetto"));
        assertEquals(3, (int) creata.getAsInteger("idOrdinePreventivo"));
        assertEquals(4, (int) creata.getAsInteger("idOrdinePreventivoDettaglio"));

        tocca(menu, R.string.activity_menu_sincronizza);
        // Exactly one server row has this description, so the sync sends the job once.
        assertEquals(1, server.store().where("Attivita", "Descrizione", "Pulizia bruciatore").size());
    }

    @Test
    public void accettaAttivitaAssegnata() {
        AttivitaActivity attivita = apriAttivita();
        // The accept/reject button offers a choice: index 0 accepts here, index 1 rejects in the
        // next test.
        rigaAttivita(attivita, 2).findViewById(R.id.buttonAccettaRifiuta).performClick();
        scegli(0);
        assertEquals(1, (int) locale("select accettata from Attivita where idAttivita = 2").getAsInteger("accettata"));
        // Acceptance is written both locally and on the server row of job 2.
        assertEquals("1", server.store().row("Attivita", "2").get("accettata"));
    }

    @Test
    public void rifiutaAttivitaLaToglieDallElenco() {
        AttivitaActivity attivita = apriAttivita();
        rigaAttivita(attivita, 2).findViewById(R.id.buttonAccettaRifiuta).performClick();
        scegli(1);
        // Rejecting asks for confirmation; afterwards the job leaves the list and its server row
        // has rifiutata "1".
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!descrizioni(attivita).contains("Manutenzione caldaia"));
        Map<String, String> sulServer = server.store().row("Attivita", "2");
        assertEquals("1", sulServer.get("rifiutata"));
    }

    @Test
    public void pianificaAttivitaSulServer() {
        // Removing the server planning of job 2 leaves the plan icon of its row enabled.
        server.store().delete("Planner", "2");
        AttivitaActivity attivita = apriAttivita();
        View piano = rigaAttivita(attivita, 2).findViewById(R.id.imageViewPlan);
        assertTrue(piano.isEnabled());
        piano.performClick();
        PianificaAttivitaDaLista pianifica = prossima(PianificaAttivitaDaLista.class);
        ((GOLCalendario) pianifica.findViewById(R.id.calendarioInizio)).setValue("15/06/2031");
        ((TextView) pianifica.findViewById(R.id.txtOraInizio)).setText("10:30");
        // Saving sends the plan to the server, which stores dd/MM/yyyy HH:mm:ss, while the local
        // copy is the compact yyyyMMddHHmmss form: 15/06/2031 10:30 becomes 20310615103000.
        tocca(pianifica, R.string.salva);
        Map<String, String> piano2 = server.store().where("Planner", "idAttivita", "2").get(0);
        assertEquals("15/06/2031 10:30:00", piano2.get("DataInizio"));
        assertEquals("1", piano2.get("idTabella"));
        ContentValues locale = locale("select DataInizio from Planner where idAttivita = 2");
        assertEquals("20310615103000", locale.getAsString("DataInizio"));
    }

    @Test
    public void cronometroLavoroAvviaEFermaEPoiProponeIlRapportino() {
        AttivitaActivity attivita = apriAttivita();
        rigaAttivita(attivita, 1).findViewById(R.id.buttonPlay).performClick();
        // Choosing work and then allowing the overlay sends the user to the overlay permission
        // settings.
        scegli(0); // work
        rispondi(AlertDialog.BUTTON_POSITIVE); // allow the overlay
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        // The session is already registered and its StartStop row is open before the timer service
        // runs.
        assertEquals(1, Sessione.getRegistrazione());
        assertNotNull(locale("select * from StartStop where idAttivita = 1 and oraStop is null"));
        // The overlay shows the description of job 1.
        View cronometro = avviaCronometro();
        assertEquals("Posa impianto idraulico", ((TextView) cronometro.findViewById(R.id.txtDescrizione)).getText().toString());

        // The row is moved back before stopping, so the stored duration reaches at least 119
        // minutes.
        dueOreFa(1);
        cronometro.findViewById(R.id.startStop).performClick();
        attendi();
        ContentValues sessione = locale("select * from StartStop where idAttivita = 1");
        assertNotNull(sessione.getAsString("oraStop"));
        assertTrue(sessione.getAsInteger("durataMinuti") >= 119);
        // Stopping sets the registration back to 0.
        assertEquals(0, Sessione.getRegistrazione());

        // After the stop the job list comes back with a dialog; confirming it opens a new report
        // for job 1.
        prossima(AttivitaActivity.class);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        Intent rapportino = shadowOf(app).getNextStartedActivity();
        assertEquals(NuovoRapportinoActivity.class.getName(), rapportino.getComponent().getClassName());
        assertEquals(1, rapportino.getIntExtra("idAttivita", 0));
    }

    @Test
    public void viaggioConFusiOrariPoiAvviaIlLavoro() {
        // Company 1 turns on travel timing and time zone handling, and overlay permission is
        // granted so no settings screen is opened.
        server.store().put("Ditte", Map.of("idDitta", "1", "startStopViaggi", "1", "gestioneFusoOrario", "1"));
        ShadowSettings.setCanDrawOverlays(true);
        AttivitaActivity attivita = apriAttivita();
        rigaAttivita(attivita, 1).findViewById(R.id.buttonPlay).performClick();
        // The travel entry is picked by its text rather than by its position.
        scegli(attivita.getString(R.string.travel));
        View cronometro = avviaCronometro();
        dueOreFa(1);
        cronometro.findViewById(R.id.startStop).performClick();
        attendi();

        CompilaDatiViaggio viaggio = prossima(CompilaDatiViaggio.class);
        // The container's second child is the stop side of the trip, as shown by cittaStop getting
        // Europe/Rome.
        View arrivo = ((ViewGroup) viaggio.findViewById(R.id.linearContenitore)).getChildAt(1);
        arrivo.findViewById(R.id.spinnerFusoContinente).performClick();
        scegli("Europe");
        arrivo.findViewById(R.id.spinnerFusoCitta).performClick();
        scegli("Rome, ");
        tocca(viaggio, R.string.salva);
        ContentValues tratta = locale("select * from StartStopViaggi");
        assertEquals("Europe/Rome", tratta.getAsString("cittaStop"));
        // fusoStop is stored in milliseconds, and 3600000 is one hour.
        assertEquals(3600000, (int) tratta.getAsInteger("fusoStop"));
        // The start side keeps the device's default zone, since only the arrival fields were
        // changed.
        assertEquals(TimeZone.getDefault().getID(), tratta.getAsString("cittaStart"));

        // Confirming starts work on job 1 at once: the service intent has viaggio false and asks
        // for a new StartStop row.
        rispondi(AlertDialog.BUTTON_POSITIVE); // start work now
        Intent lavoro = shadowOf(app).getNextStartedService();
        assertEquals(1, lavoro.getIntExtra("idAttivita", 0));
        assertTrue(!lavoro.getBooleanExtra("viaggio", true));
        assertTrue(lavoro.getBooleanExtra("inizializzaRigaStartStop", false));
    }

    @Test
    public void inserimentoManualeStartStop() {
        AttivitaActivity attivita = apriAttivita();
        // The manual entry is reached through the play button by its text.
        rigaAttivita(attivita, 1).findViewById(R.id.buttonPlay).performClick();
        scegli(attivita.getString(R.string.manual));
        InserimentoManualeStartStop manuale = prossima(InserimentoManualeStartStop.class);
        ((TextView) manuale.findViewById(R.id.txtOraInizio)).setText("08:00");
        ((TextView) manuale.findViewById(R.id.txtOraFine)).setText("10:30");
        tocca(manuale, R.string.aggiungi);
        ContentValues riga = locale("select * from StartStop where idAttivita = 1");
        assertEquals("08:00", riga.getAsString("valorePerStampaStart"));
        assertEquals("10:30", riga.getAsString("valorePerStampaStop"));
        // From 08:00 to 10:30 is 2 × 60 + 30 = 150 minutes, and both times are also kept as
        // printable text.
        assertEquals(150, (int) riga.getAsInteger("durataMinuti"));

        // Ending the manual entry and confirming opens a new report flagged as coming from
        // start/stop.
        tocca(manuale, R.string.activity_inserimento_manuale_startstop_termina);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        Intent rapportino = shadowOf(app).getNextStartedActivity();
        assertEquals(NuovoRapportinoActivity.class.getName(), rapportino.getComponent().getClassName());
        assertTrue(rapportino.getBooleanExtra("arrivoDaStartStop", false));
    }

    @Test
    public void operatoreSenzaCognomeNellElenco() {
        avvia();
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            // Clearing Cognome of contact 1 leaves the operator spinner showing just the first
            // name, Mario.
            db.getWritableDatabase().execSQL("update Contatti set Cognome = null where idContatto = 1");
        }
        AttivitaActivity attivita = elencoAttivita();
        assertEquals("Mario", testo(attivita, R.id.spinnerOperatore));
    }

    @Test
    public void richiestaOffertaSalvataInStatoE() {
        NuovaAttivitaActivity nuova = nuovaAttivitaPerCondominioAurora();
        scrivi(nuova, R.id.editTextDescrizione, "Preventivo nuova caldaia");
        // A job saved as a request for an offer gets state E and has avvisoResponsabili set to 1.
        clic(nuova, R.id.checkBoxRichiestaOfferta);
        tocca(nuova, R.string.salva);
        ContentValues creata = locale("select * from Attivita where Descrizione = 'Preventivo nuova caldaia'");
        assertEquals(1, (int) creata.getAsInteger("richiestaOfferta"));
        assertEquals("E", creata.getAsString("statoAttivita"));
        assertEquals(1, (int) creata.getAsInteger("avvisoResponsabili"));
    }

    @Test
    public void soggettoDaBarcodeConPiuCorrispondenze() {
        server.store().put("Ditte", Map.of("idDitta", "1", "sottoLicenza", "MAN"));
        AttivitaActivity attivita = apriAttivita();
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            // Gives subject 3 the same barcode as subject 2 and clears its full name, so the scan
            // matches two subjects and one label has no nomeCompleto.
            db.getWritableDatabase().execSQL("update ScadenziarioSoggetti set barcode = 'CAL001', nomeCompleto = null where idSoggetto = 3");
        }
        scrivi(attivita, R.id.editTextCercaAttivita, "CAL001");
        attendi();
        tocca(attivita, R.string.activity_attivita_ins_rapido);
        InserimentoRapidoAttivitaPopUp rapido = prossima(InserimentoRapidoAttivitaPopUp.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The barcode search is called directly, with a null view, after camera permission is
        // granted.
        rapido.cercaTramiteBarcode(null);
        leggi(rapido, "CAL001");
        ListView voci = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, voci.getCount());
        // The order of the two entries is not fixed, so the entry that does not start with
        // "Centrale termica Aurora / Caldaia" is chosen: index 1 when that label comes first,
        // otherwise 0.
        int pompa = String.valueOf(voci.getItemAtPosition(0)).startsWith("Centrale termica Aurora / Caldaia") ? 1 : 0;
        String nome = String.valueOf(voci.getItemAtPosition(pompa));
        scegli(pompa);
        // The chosen label appears in the subject field of the quick insert.
        assertEquals(nome, testo(rapido, R.id.textViewCercaSoggetto));
    }

    @Test
    public void avvioSuAltraAttivitaChiudeLaSessioneAperta() {
        ShadowSettings.setCanDrawOverlays(true);
        AttivitaActivity attivita = apriAttivita();
        rigaAttivita(attivita, 1).findViewById(R.id.buttonPlay).performClick();
        scegli(0); // work
        dueOreFa(1);
        // Starting job 2 while the session of job 1 is open asks first. Confirming closes the row
        // of job 1, about two hours long after dueOreFa, and opens one for job 2.
        rigaAttivita(attivita, 2).findViewById(R.id.buttonPlay).performClick();
        rispondi(AlertDialog.BUTTON_POSITIVE); // another session is open: start anyway
        scegli(0); // work
        ContentValues prima = locale("select * from StartStop where idAttivita = 1");
        assertNotNull(prima.getAsString("oraStop"));
        assertTrue(prima.getAsInteger("durataMinuti") >= 119);
        assertNotNull(locale("select * from StartStop where idAttivita = 2 and oraStop is null"));
    }

    /** Planning a job while the server cannot be reached tells the user that the planning was not saved. */
    @Test
    public void pianificazioneSenzaServerMostraLErrore() {
        server.store().delete("Planner", "2");
        AttivitaActivity attivita = apriAttivita();
        rigaAttivita(attivita, 2).findViewById(R.id.imageViewPlan).performClick();
        PianificaAttivitaDaLista pianifica = prossima(PianificaAttivitaDaLista.class);
        // The server is stopped only after the planning screen has opened, so it is the save
        // request that fails.
        server.stop();
        tocca(pianifica, R.string.salva);
        assertEquals(app.getString(R.string.errore), ShadowToast.getTextOfLatestToast());
    }
}
