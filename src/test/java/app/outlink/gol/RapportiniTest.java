/*
 * Covers work reports through Robolectric: reports made from the menu, from a job, from a job's
 * children or from the plant map, with their lines, signatures, mail, PDF, duplicates, timer rows,
 * hour rules and equipment maintenance parameters. Tests seed or change rows in the server store
 * and in the local database through DatabaseHandler, then drive the screens with the helpers near
 * the end of the class. They check local rows with riga, which fails when a query finds nothing,
 * or check the server store after a sync. Local drafts carry negative ids, which is why many
 * queries select idRapportino < 0. Screens started for a result are built with
 * Robolectric.buildActivity from the recorded intent and answered with receiveResult.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;
import app.outlink.gol.views.FrameLayoutMappa;

/** Work reports, against the stand-in server. */
public class RapportiniTest extends AppTest {

    /** A new report from the menu with a labour line priced from the list, then its header edited. */
    @Test
    public void nuovoRapportinoDalMenuEModificaTestata() {
        // bozza makes a header for client 2 with a note, adds one labour line of product 1 for 2
        // hours and returns the report's view.
        VistaRapportinoActivity vista = bozza();
        ContentValues testata = riga("select * from Rapportini where idRapportino < 0");
        assertEquals(2, (int) testata.getAsInteger("idAnagrafica"));
        assertEquals(1, (int) testata.getAsInteger("idOperatoreRapportino"));
        assertEquals("Citofono guasto", testata.getAsString("Note"));
        ContentValues rigaRapp = riga("select * from RapportiniDettaglio where idRapportino < 0");
        // The screen was given only the product and 2 hours; the order, the expense type 80 and
        // the price 45 come from the data behind the picked service.
        assertEquals(1, (int) rigaRapp.getAsInteger("idProdotto"));
        assertEquals(1, (int) rigaRapp.getAsInteger("idOrdinePreventivo"));
        assertEquals(80, (int) rigaRapp.getAsInteger("idTipologiaSpese"));
        assertEquals(2.0, rigaRapp.getAsDouble("Quantita"), 0.001);
        assertEquals(45.0, rigaRapp.getAsDouble("prezzoVendita"), 0.001);

        // Editing the header reopens the new-report screen on the same report. Saving changes that
        // report's note in place.
        vista.findViewById(R.id.button_edit).performClick();
        NuovoRapportinoActivity modifica = prossima(NuovoRapportinoActivity.class);
        scrivi(modifica, R.id.editTextNote, "Cliente assente");
        tocca(modifica, R.string.salva);
        assertEquals("Cliente assente", riga("select * from Rapportini where idRapportino = ?", testata.getAsString("idRapportino")).getAsString("Note"));
    }

    @Test
    public void rigaDiMaterialeDalCodiceABarre() {
        // The scanned barcode selects product 3, material type 81. Quantity 3 is saved with its
        // list price of 12.
        RapportinoDettaglioActivity dettaglio = nuovaRiga("Materiale");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        dettaglio.findViewById(R.id.btnScan).performClick();
        leggi(dettaglio, "8001234567891");
        scrivi(dettaglio, R.id.editTextQuantita, "3");
        tocca(dettaglio, R.string.salva);
        ContentValues rigaRapp = riga("select * from RapportiniDettaglio where idRapportino < 0");
        assertEquals(3, (int) rigaRapp.getAsInteger("idProdotto"));
        assertEquals(81, (int) rigaRapp.getAsInteger("idTipologiaSpese"));
        assertEquals(3.0, rigaRapp.getAsDouble("Quantita"), 0.001);
        assertEquals(12.0, rigaRapp.getAsDouble("prezzoVendita"), 0.001);
    }

    /** The job's finished timer row shows, with its check box, on a labour line in hours for that job. */
    @Test
    public void startStopDellAttivitaSullaRigaInOre() {
        // The timer row is inserted after the header exists. Picking the job and the labour type
        // then makes the line list the job's finished timer rows, here one.
        RapportinoDettaglioActivity dettaglio = nuovaTestata();
        startStopDiOggiDalleDieciAlleQuattordici();
        dettaglio.findViewById(R.id.spinnerAttivita).performClick();
        scegli("Posa impianto idraulico");
        dettaglio.findViewById(R.id.spinnerTipologia).performClick();
        scegli("Manodopera");
        ViewGroup righe = dettaglio.findViewById(R.id.linearStartStop);
        assertEquals(1, righe.getChildCount());
        assertTrue(righe.getChildAt(0).findViewById(R.id.checkRiga).isShown());
    }

    /** Two 10-minute trips of the job, both ticked on a travel line in hours, make 20 minutes, shown rounded down to 15. */
    @Test
    public void dueViaggiBreviSullaRigaDiViaggio() {
        // Expense type 82, Viaggio, is a copy of type 2 set up as a labour type. The company turns
        // on start-stop travel so that the travel line lists the job's trips.
        Map<String, String> viaggio = new HashMap<>(server.store().row("TipologiaSpese", "2"));
        viaggio.putAll(Map.of("idTipologiaSpesa", "82", "TipologiaSpesa", "Viaggio", "Spesa", "0", "Lavoro", "1"));
        server.store().put("TipologiaSpese", viaggio);
        Map<String, String> ditta = new HashMap<>(server.store().row("Ditte", "1"));
        ditta.put("startStopViaggi", "1");
        server.store().put("Ditte", ditta);
        RapportinoDettaglioActivity dettaglio = nuovaTestata();
        DatabaseHandler db = new DatabaseHandler(app);
        // Each pass inserts a timer row on job 1 from ora:00 to ora:10 and a one-way trip
        // (andataRitorno 0) linked to it, giving 10:00-10:10 and 11:00-11:10.
        for (int ora : new int[]{10, 11}) {
            ContentValues startStop = new ContentValues();
            startStop.put("idStartStop", db.getProssimoId(new StartStop()));
            startStop.put("idAttivita", 1);
            startStop.put("idOperatore", 1);
            startStop.put("oraStart", Utility.dataOraToNumber(ora(ora)));
            Calendar fine = ora(ora);
            fine.set(Calendar.MINUTE, 10);
            startStop.put("oraStop", Utility.dataOraToNumber(fine));
            db.insert(new StartStop(), startStop);
            ContentValues tratta = new ContentValues();
            tratta.put("idStartStopViaggi", db.getProssimoId(new StartStopViaggi()));
            tratta.put("idStartStop", startStop.getAsInteger("idStartStop"));
            tratta.put("andataRitorno", 0);
            db.insert(new StartStopViaggi(), tratta);
        }
        db.close();
        dettaglio.findViewById(R.id.spinnerAttivita).performClick();
        scegli("Posa impianto idraulico");
        dettaglio.findViewById(R.id.spinnerTipologia).performClick();
        scegli("Viaggio");
        ViewGroup righe = dettaglio.findViewById(R.id.linearStartStop);
        assertEquals(2, righe.getChildCount());
        for (int i = 0; i < 2; i++)
            ((CheckBox) righe.getChildAt(i).findViewById(R.id.checkRiga)).setChecked(true);
        assertEquals("15", testo(dettaglio, R.id.editTextMinuti));
    }

    /** A visible labour line in hours with no quantity is listed with the others, at a total of 0, when the report opens. */
    @Test
    public void rigaVisibileSenzaQuantita() {
        // A labour line titled Sopralluogo (type 80, unit 2) is added to the draft locally, with
        // prices 0 and no Quantita.
        bozza();
        int id = riga("select * from Rapportini where idRapportino < 0").getAsInteger("idRapportino");
        DatabaseHandler db = new DatabaseHandler(app);
        ContentValues lavoro = new ContentValues();
        lavoro.put("idRapportinoDettaglio", db.getProssimoId(new RapportiniDettaglio()));
        lavoro.put("idRapportino", id);
        lavoro.put("idTipologiaSpese", 80);
        lavoro.put("idUDM", 2);
        lavoro.put("Titolo", "Sopralluogo");
        lavoro.put("Dettaglio", "");
        lavoro.put("prezzoVendita", 0);
        lavoro.put("prezzoAcquisto", 0);
        db.insert(new RapportiniDettaglio(), lavoro);
        db.close();
        // The list is reopened so that the view reads the new line from the database.
        tocca(menu, R.string.activity_menu_rapportini);
        VistaRapportinoActivity vista = apriRapportino(prossima(RapportiniActivity.class), id);
        ExpandableListView righe = vista.findViewById(R.id.listViewDettRapportino);
        // Group 0 holds the draft's own labour line and the added one, so child 1 is the added
        // line.
        assertEquals(2, righe.getExpandableListAdapter().getChildrenCount(0));
        View riga = righe.getExpandableListAdapter().getChildView(0, 1, true, null, righe);
        assertEquals("Sopralluogo", ((TextView) riga.findViewById(R.id.textViewTitolo)).getText().toString());
        assertEquals(Utility.formatNumero(0, 2, false), ((TextView) riga.findViewById(R.id.textViewTotale)).getText().toString());
    }

    /** The scanned code matches two products; the one picked has serial numbers in stock, so their field shows. */
    @Test
    public void matricoleDelProdottoSceltoTraQuelliDelloStessoCodice() {
        // Product 4 gets the same barcode as product 3, so the scan offers a choice. Serial row 1
        // is tied to purchase row 1, which gives the picked boiler a serial in stock.
        Map<String, String> caldaia = new HashMap<>(server.store().row("Prodotti", "4"));
        caldaia.put("CodiceAbarre", "8001234567891");
        server.store().put("Prodotti", caldaia);
        Map<String, String> matricola = new HashMap<>(server.store().row("AssMatricolaProdotto", "1"));
        matricola.put("idRigaAcquisto", "1");
        server.store().put("AssMatricolaProdotto", matricola);
        RapportinoDettaglioActivity dettaglio = nuovaRiga("Materiale");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        dettaglio.findViewById(R.id.btnScan).performClick();
        leggi(dettaglio, "8001234567891");
        scegli("CALD-24");
        assertEquals(View.VISIBLE, dettaglio.findViewById(R.id.linearMatricola).getVisibility());
    }

    /** A material line whose quantity was emptied opens its deposits with one row, its quantity empty to fill in; saved so, the line's quantity is 0. */
    @Test
    public void depositiDiUnaRigaDiMaterialeSenzaQuantita() {
        RapportinoDettaglioActivity dettaglio = nuovaRiga("Materiale");
        AutoCompleteTextView titolo = dettaglio.findViewById(R.id.editTextTitolo);
        // The title's product suggestions load after the type is picked, and aspetta waits until
        // the field has its adapter.
        aspetta(() -> titolo.getAdapter() != null);
        scegli(titolo, "3 - VALV-01 - Valvola a sfera 1/2\"");
        scrivi(dettaglio, R.id.editTextQuantita, "");
        // The deposits screen is opened by dispatching a touch-down event on the deposits button.
        dettaglio.findViewById(R.id.buttonDepositi).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        RigaDeposito depositi = prossima(RigaDeposito.class);
        ListView righe = depositi.findViewById(R.id.listViewDepositi);
        assertEquals(1, righe.getAdapter().getCount());
        assertEquals("", ((EditText) riga(righe, 0).findViewById(R.id.editQta)).getText().toString());
        // saved with the quantity still empty, the row is left out and the line's quantity is 0
        tocca(depositi, R.string.salva);
        // restituisci hands the deposits screen's result back to the line, which then shows
        // quantity 0.0.
        restituisci(depositi, dettaglio);
        assertEquals("0.0", testo(dettaglio, R.id.editTextQuantita));
    }

    /** A report started from the plant map for the boiler, with a new job: a material line of "1,5" saves, and the job takes 1.5. */
    @Test
    public void rigaConQuantitaConVirgolaPerUnaNuovaAttivitaDallaMappa() {
        // Opens the client list and taps the document button of the client with that company name.
        tocca(avvia(), R.string.activity_menu_anagrafica);
        ListView clienti = prossima(ClientiActivity.class).findViewById(R.id.listViewClienti);
        for (int i = 0; i < clienti.getAdapter().getCount(); i++)
            if ("Condominio Aurora".equals(((ContentValues) clienti.getAdapter().getItem(i)).getAsString("RagioneSociale")))
                riga(clienti, i).findViewById(R.id.buttonDocumentale).performClick();
        // The document tree fills after the screen opens, so aspetta waits for rows before the map
        // button of the row that SoggettiTest.posizione gives for 1 is tapped.
        ListView albero = prossima(DocumentaleActivity.class).findViewById(R.id.listViewFigli);
        aspetta(() -> albero.getAdapter() != null && albero.getAdapter().getCount() > 0);
        riga(albero, SoggettiTest.posizione(albero, 1)).findViewById(R.id.buttonMap).performClick();
        FrameLayoutMappa mappa = prossima(MappaActivity.class).findViewById(R.id.contenitore);
        // The map holds one element, the boiler. Tapping it offers a new report, and then a new
        // job instead of an existing one.
        aspetta(() -> mappa.getElementi() != null && mappa.getElementi().size() == 1);
        mappa.getElementi().get(0).performClick();
        scegli(app.getString(R.string.nuovo_rapportino));
        scegli("*** " + app.getString(R.string.nuova_attivita));
        tocca(prossima(NuovoRapportinoActivity.class), R.string.salva);
        RapportinoDettaglioActivity dettaglio = prossima(RapportinoDettaglioActivity.class);
        dettaglio.findViewById(R.id.spinnerTipologia).performClick();
        scegli("Materiale");
        AutoCompleteTextView titolo = dettaglio.findViewById(R.id.editTextTitolo);
        aspetta(() -> titolo.getAdapter() != null);
        scegli(titolo, "3 - VALV-01 - Valvola a sfera 1/2\"");
        // The quantity is typed with a decimal comma. The new job, the one of subject 2 other than
        // job 2, must store Ore as 1.5.
        scrivi(dettaglio, R.id.editTextQuantita, "1,5");
        tocca(dettaglio, R.string.salva);
        assertEquals(1.5, riga("select * from Attivita where idSoggetto = 2 and idAttivita <> 2").getAsDouble("Ore"), 0.001);
    }

    /** The server refuses to copy the model contract (the password was changed there): its message shows, no contract is taken. */
    @Test
    public void contrattoDalModelloRifiutatoDalServer() {
        // The order spinner's text is kept so it can be compared after the refusal.
        RapportinoDettaglioActivity dettaglio = nuovaTestata();
        String commessa = testo(dettaglio, R.id.spinnerCommessa);
        // Contact 1's password is changed on the server, so the server refuses the request to copy
        // the model.
        server.store().put("Contatti", Map.of("idContatto", "1", "Password", "cambiata"));
        tocca(dettaglio, R.string.modello);
        scegli("Manutenzione annuale");
        AlertDialog errore = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(errore.isShowing());
        assertTrue(shadowOf(errore).getMessage().toString().contains("Utente o password non validi"));
        assertEquals(commessa, testo(dettaglio, R.id.spinnerCommessa));
    }

    /** The list shows the server's report, which opens with its header and lines. */
    @Test
    public void elencoEVistaDelRapportinoDelServer() {
        // Report 1 comes from the server. Its view shows the client, and its detail lines, counted
        // over all groups, number 2.
        RapportiniActivity rapportini = apriRapportini();
        assertTrue(idRapportini(rapportini).contains(1));
        VistaRapportinoActivity vista = apriRapportino(rapportini, 1);
        assertEquals("Rossi Costruzioni Spa", ((TextView) vista.findViewById(R.id.editText_cliente)).getText().toString());
        ExpandableListView righe = vista.findViewById(R.id.listViewDettRapportino);
        int figli = 0;
        for (int g = 0; g < righe.getExpandableListAdapter().getGroupCount(); g++)
            figli += righe.getExpandableListAdapter().getChildrenCount(g);
        assertEquals(2, figli);
    }

    /** A new report's line goes on a contract that the server makes from the model contract (duplicaContratto, https). */
    @Test
    public void rigaSuUnContrattoFattoDalModello() {
        // Picking the model makes the server copy contract 2. The copy is found by
        // idOrdinePreventivoOriginale, is saved locally for client 2 and becomes the line's order
        // in the spinner.
        RapportinoDettaglioActivity dettaglio = nuovaTestata();
        tocca(dettaglio, R.string.modello);
        scegli("Manutenzione annuale");
        String contratto = server.store().where("OrdiniPreventivi", "idOrdinePreventivoOriginale", "2").get(0).get("idOrdinePreventivo");
        assertEquals(2, (int) riga("select * from OrdiniPreventivi where idOrdinePreventivo = ?", contratto).getAsInteger("idAnagrafica"));
        assertEquals("2 - Contratto manutenzione caldaie", testo(dettaglio, R.id.spinnerCommessa));
    }

    @Test
    public void eliminaBozzaDallaVista() {
        // After the deletion is confirmed, the report list opens with only server report 1, and
        // the draft's lines are gone as well.
        VistaRapportinoActivity vista = bozza();
        vista.findViewById(R.id.button_elimina).performClick();
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(1), idRapportini(prossima(RapportiniActivity.class)));
        assertNull(locale("select * from RapportiniDettaglio where idRapportino < 0"));
    }

    @Test
    public void firmaDelClienteEInvioAlServer() {
        VistaRapportinoActivity vista = bozza();
        int id = riga("select * from Rapportini where idRapportino < 0").getAsInteger("idRapportino");
        tocca(vista, R.string.firma);
        FirmaRapportiniActivity elenco = prossima(FirmaRapportiniActivity.class);
        tocca(elenco, R.string.firma);
        FirmaActivity firma = prossima(FirmaActivity.class);
        GestureOverlayView tavoletta = firma.findViewById(R.id.signaturePad);
        Gesture tratto = new Gesture();
        tratto.addStroke(new GestureStroke(new ArrayList<>(List.of(new GesturePoint(10, 10, 0), new GesturePoint(200, 80, 10)))));
        tavoletta.setGesture(tratto);
        // Saving writes the image under FirmaActivity.PERCORSO_FIRME and stores its file name on
        // the report as nomeFirmaCliente.
        firma.findViewById(R.id.buttonSalva).performClick();
        String nomeFirma = riga("select * from Rapportini where idRapportino = ?", String.valueOf(id)).getAsString("nomeFirmaCliente");
        assertTrue(new File(FirmaActivity.PERCORSO_FIRME, nomeFirma).exists());

        // accedi logs in and the sync is confirmed. The server's copy is then looked up by the
        // signature's file name.
        tocca(accedi("mario", "pw"), R.string.activity_menu_sincronizza);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        Map<String, String> inviato = server.store().where("Rapportini", "nomeFirmaCliente", nomeFirma).get(0);
        assertEquals("2", inviato.get("idAnagrafica"));
        assertEquals("Citofono guasto", inviato.get("Note"));
        assertEquals(1, server.store().where("RapportiniDettaglio", "idRapportino", inviato.get("idRapportino")).size());
    }

    /** With the system gallery setting on, tapping the client image offers the gallery beside the camera; with it off, the camera. */
    @Test
    public void firmaDaFotoOffreLaGalleriaDiSistema() {
        VistaRapportinoActivity vista = bozza();
        tocca(vista, R.string.firma);
        tocca(prossima(FirmaRapportiniActivity.class), R.string.firma);
        FirmaActivity firma = prossima(FirmaActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Sessione's gallery setting is set through a static call, so it is put back to 0 in
        // finally even if the click throws, leaving the camera path for later steps and tests.
        Sessione.setGalleriaDiSitema(1);
        try {
            firma.findViewById(R.id.imageViewFirmaCliente).performClick();
        } finally {
            Sessione.setGalleriaDiSitema(0);
        }
        // The chooser wraps an ACTION_GET_CONTENT intent for the gallery.
        Intent scelta = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) scelta.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // with the setting off the camera opens at once, as before
        firma.findViewById(R.id.imageViewFirmaCliente).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void duplicaRapportinoPerUnAltroOperatore() {
        // duplicato copies a new draft to the second operator. The copy keeps client 2, and its
        // line keeps product 1.
        ContentValues copia = riga("select * from Rapportini where idRapportino = ?", "" + duplicato());
        assertEquals(2, (int) copia.getAsInteger("idAnagrafica"));
        assertEquals(1, (int) riga("select * from RapportiniDettaglio where idRapportino = ?", copia.getAsString("idRapportino")).getAsInteger("idProdotto"));
    }

    @Test
    public void pdfDelRapportinoScaricatoEAperto() {
        VistaRapportinoActivity vista = apriRapportino(1);
        tocca(vista, R.string.fragment_dettaglio_rapportino_pdf);
        // The PDF is fetched before the viewer opens, so the test waits for the ACTION_VIEW intent
        // and only then takes it.
        aspetta(() -> shadowOf(app).peekNextStartedActivity() != null && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        Intent apri = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apri.getAction());
        assertEquals("application/pdf", apri.getType());
    }

    @Test
    public void rapportiniPiuVecchiScaricatiDalServer() {
        RapportiniActivity rapportini = apriRapportini();
        Map<String, String> vecchio = new HashMap<>(server.store().row("Rapportini", "1"));
        vecchio.putAll(Map.of("idRapportino", "80", "numero", "80", "NumeroRapportino", "80", "DataRapportino", data(-60)));
        server.store().put("Rapportini", vecchio);
        Map<String, String> riga = new HashMap<>(server.store().row("RapportiniDettaglio", "1"));
        riga.putAll(Map.of("idRapportinoDettaglio", "80", "idRapportino", "80"));
        server.store().put("RapportiniDettaglio", riga);

        // Setting the filter's start 90 days back does not bring report 80; only vedi tutte does.
        // Its line is then stored locally with the quantity 4 of report 1's line.
        tocca(rapportini, R.string.activity_rapportini_filtri);
        ((GOLCalendario) rapportini.findViewById(R.id.edit_da)).setValue(Utility.dataOraToNumber(giorno(-90)) + "");
        attendi();
        assertTrue(!idRapportini(rapportini).contains(80));
        tocca(rapportini, R.string.vedi_tutte);
        assertTrue(idRapportini(rapportini).contains(80));
        assertEquals(4.0, riga("select * from RapportiniDettaglio where idRapportinoDettaglio = 80").getAsDouble("Quantita"), 0.001);
    }

    @Test
    public void unRapportinoPerPiuAttivitaFiglie() {
        // Job 80's new-report button opens its child jobs, and every row is clicked to select it.
        // One report then gets a labour line for each child: 1 hour for job 81 and 2 for job 82,
        // for client 3.
        avvia();
        nuovoRapportinoDallAttivita(80);
        AttivitaDettaglioRappActivity figlie = prossima(AttivitaDettaglioRappActivity.class);
        ListView righe = figlie.findViewById(R.id.listViewFigli);
        for (int i = 0; i < righe.getAdapter().getCount(); i++)
            righe.performItemClick(righe.getAdapter().getView(i, null, righe), i, i);
        tocca(figlie, R.string.nuovo_rapportino);
        NuovoRapportinoActivity nuovo = prossima(NuovoRapportinoActivity.class);
        tocca(nuovo, R.string.salva);
        prossima(VistaRapportinoActivity.class);
        assertEquals(1.0, riga("select * from RapportiniDettaglio where idAttivita = 81 and idProdotto = 1").getAsDouble("Quantita"), 0.001);
        assertEquals(2.0, riga("select * from RapportiniDettaglio where idAttivita = 82 and idProdotto = 1").getAsDouble("Quantita"), 0.001);
        assertEquals(3, (int) riga("select * from Rapportini where idRapportino < 0").getAsInteger("idAnagrafica"));
    }

    @Test
    public void destinatarioDellaMailScelto() {
        // Turning the mail switch on starts the recipient popup for a result. The popup is built
        // from that intent, a custom address is ticked and typed, and its result code goes back to
        // the view.
        VistaRapportinoActivity vista = bozza();
        ((Switch) vista.findViewById(R.id.switchInviaMail)).setChecked(true);
        ShadowActivity.IntentForResult richiesta = shadowOf(vista).getNextStartedActivityForResult();
        MailRapportinoActivityPopUp mail = Robolectric.buildActivity(MailRapportinoActivityPopUp.class, richiesta.intent).setup().get();
        ((CheckBox) mail.findViewById(R.id.checkCustom)).setChecked(true);
        scrivi(mail, R.id.editMailCustom, "ufficio@rossicostruzioni.example");
        tocca(mail, R.string.salva);
        shadowOf(vista).receiveResult(richiesta.intent, shadowOf(mail).getResultCode(), null);
        // The draft now asks for the client to be mailed at the typed address.
        ContentValues testata = riga("select * from Rapportini where idRapportino < 0");
        assertEquals(1, (int) testata.getAsInteger("inviaMailCliente"));
        assertEquals("ufficio@rossicostruzioni.example", testata.getAsString("mailRapportino"));
    }

    @Test
    public void copiaDelRapportinoGiaInviatoRispedita() {
        // Report 1 is already on the server. Its mail button shows the default address, and
        // confirming only flags the report and shows a toast asking for a sync. The sync then
        // sends inviaMailCliente 1.
        VistaRapportinoActivity vista = apriRapportino(1);
        tocca(vista, R.string.fragment_dettaglio_rapportino_mail);
        ShadowActivity.IntentForResult richiesta = shadowOf(vista).getNextStartedActivityForResult();
        MailRapportinoActivityPopUp mail = Robolectric.buildActivity(MailRapportinoActivityPopUp.class, richiesta.intent).setup().get();
        assertEquals("rapportini@rossicostruzioni.example", ((TextView) mail.findViewById(R.id.mailDeafault)).getText().toString());
        tocca(mail, R.string.salva);
        shadowOf(vista).receiveResult(richiesta.intent, shadowOf(mail).getResultCode(), null);
        assertEquals(app.getString(R.string.avviso_sincronizza_invio), ShadowToast.getTextOfLatestToast());

        tocca(menu, R.string.activity_menu_sincronizza);
        assertEquals("1", server.store().row("Rapportini", "1").get("inviaMailCliente"));
    }

    @Test
    public void correzioneOrarioDiUnoStartStop() {
        // regoleDelRapportino leaves the 10:00-14:00 row. Setting its stop hour to 15 gives 15:00
        // and 10:00-15:00 = 300 minutes.
        GestioneRegoleOrarieStartStop regole = regoleDelRapportino();
        GestisciRigheStartStop correzione = apriCorrezione(regole);
        scriviOra(correzione, R.id.txtOraStopMan, "15");
        tocca(correzione, R.string.salva);
        ContentValues startStop = riga("select * from StartStop where idAttivita = 1");
        assertEquals("15:00", startStop.getAsString("valorePerStampaStop"));
        assertEquals(300, (int) startStop.getAsInteger("durataMinuti"));
    }

    /** The hour rule turns the timer row into labour lines, whose hours are then split again by hand. */
    @Test
    public void regolaOrariaEPoiRipartizioneDelleOre() {
        // Saving the rule screen splits 10:00-14:00 at 12:00 into 2 hours of product 1 and 2 hours
        // of product 80, and ties the timer row to the report.
        tocca(regoleDelRapportino(), R.string.salva);
        int id = riga("select * from Rapportini where idRapportino < 0").getAsInteger("idRapportino");
        assertEquals(2.0, riga("select * from RapportiniDettaglio where idRapportino = ? and idProdotto = 1", String.valueOf(id)).getAsDouble("Quantita"), 0.001);
        assertEquals(2.0, riga("select * from RapportiniDettaglio where idRapportino = ? and idProdotto = 80", String.valueOf(id)).getAsDouble("Quantita"), 0.001);
        assertEquals(id, (int) riga("select * from StartStop where idAttivita = 1").getAsInteger("idRapportino"));

        tocca(menu, R.string.activity_menu_rapportini);
        VistaRapportinoActivity vista = apriRapportino(prossima(RapportiniActivity.class), id);
        tocca(vista, R.string.fragment_dettaglio_rapportino_ripartisci);
        RipartizioneStartStop ripartizione = prossima(RipartizioneStartStop.class);
        ListView righe = ripartizione.findViewById(R.id.listViewRapportini);
        // After the first row's hours become 3, the field gets focus and then loses it, as a user
        // leaving the field would.
        View prima = righe.getChildAt(0);
        ((EditText) prima.findViewById(R.id.editTextOre)).setText("3");
        prima.findViewById(R.id.editTextOre).requestFocus();
        prima.findViewById(R.id.editTextOre).clearFocus();
        // setSelection scrolls to row 1 so that its view exists. Its child index is its position
        // less the first visible position.
        righe.setSelection(1);
        attendi();
        View seconda = righe.getChildAt(1 - righe.getFirstVisiblePosition());
        ((EditText) seconda.findViewById(R.id.editTextOre)).setText("1");
        tocca(ripartizione, R.string.salva);
        assertTrue(ripartizione.isFinishing());
        // 3 + 1 = 4 hours in all, with 3 of them on product 1.
        assertEquals(4.0, riga("select sum(Quantita) as ore from RapportiniDettaglio where idRapportino = ?", String.valueOf(id)).getAsDouble("ore"), 0.001);
        assertEquals(3.0, riga("select * from RapportiniDettaglio where idRapportino = ? and idProdotto = 1", String.valueOf(id)).getAsDouble("Quantita"), 0.001);
    }

    @Test
    public void parametriDiManutenzioneDellAttrezzaturaUsata() {
        // Product 80, the welding machine hire, is due for a check, so saving a labour line of it
        // opens the maintenance form. The form shows the last value, 120 H, with the date it was
        // read.
        attrezzaturaDaControllare();
        bozza("80 - NOL-SALD - Noleggio saldatrice");
        CompilaParametriManutenzione parametri = prossima(CompilaParametriManutenzione.class);
        assertTrue(testi(parametri).contains("Ore di lavoro (120.0 H - " + Utility.numberToData(Utility.dataOraToNumber(giorno(-60))) + ")"));
        // Writing 150 and saving marks the parameter row to be synced. The sync then sends 150 as
        // valAssoluto.
        scrivi(parametri, R.id.Numero, "150");
        tocca(parametri, R.string.salva);
        assertEquals(1, (int) riga("select * from AssParametroAttrezzEVeicoli where idAssParametroAttrezzEVeicoli = 80").getAsInteger("daSincronizzare"));

        tocca(accedi("mario", "pw"), R.string.activity_menu_sincronizza);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(150.0, Double.parseDouble(server.store().row("AssParametroAttrezzEVeicoli", "80").get("valAssoluto")), 0.001);
    }

    /** Equipment whose counter was never read (no last update) is due: the new report opens the form. */
    @Test
    public void parametriDiManutenzioneMaiLetti() {
        // The parameter row is taken from the server store without its dataUltimoAgg field.
        attrezzaturaDaControllare();
        Map<String, String> parametro = new HashMap<>(server.store().row("AssParametroAttrezzEVeicoli", "80"));
        parametro.remove("dataUltimoAgg");
        // The row is deleted before it is put back, so the stored row lacks the date instead of
        // keeping the old one.
        server.store().delete("AssParametroAttrezzEVeicoli", "80");
        server.store().put("AssParametroAttrezzEVeicoli", parametro);
        bozza("80 - NOL-SALD - Noleggio saldatrice");
        prossima(CompilaParametriManutenzione.class);
    }

    /** "Remind me in 10 minutes" on the maintenance form; the alarm's notification opens the form again. */
    @Test
    public void promemoriaDeiParametriTraDieciMinuti() throws Exception {
        // The form's row count is kept to check that the form reopened from the notification
        // builds the same rows.
        attrezzaturaDaControllare();
        bozza("80 - NOL-SALD - Noleggio saldatrice");
        CompilaParametriManutenzione parametri = prossima(CompilaParametriManutenzione.class);
        int righe = ((ViewGroup) parametri.findViewById(R.id.linearContenitore)).getChildCount();
        tocca(parametri, R.string.ricorda_tra_10_min);
        assertTrue(parametri.isFinishing());

        AlarmManager sveglie = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm repeats every 600,000 ms, ten minutes. Sending its PendingIntent posts
        // notification 1 on channel ch1.
        ShadowAlarmManager.ScheduledAlarm sveglia = shadowOf(sveglie).getNextScheduledAlarm();
        assertEquals(600000, sveglia.interval);
        sveglia.operation.send();
        attendi();
        NotificationManager notifiche = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notifica = shadowOf(notifiche).getNotification(1);
        assertEquals("ch1", notifica.getChannelId());
        assertEquals("Parametri manutenzione", shadowOf(notifica).getContentTitle());
        // The notification's intent reopens the form with daNotifica 1. Opened that way, the form
        // leaves no alarm scheduled.
        notifica.contentIntent.send();
        Intent riapri = shadowOf(app).getNextStartedActivity();
        assertEquals(CompilaParametriManutenzione.class.getName(), riapri.getComponent().getClassName());
        assertEquals(1, riapri.getIntExtra("daNotifica", 0));
        parametri = Robolectric.buildActivity(CompilaParametriManutenzione.class, riapri).setup().get();
        assertEquals(righe, ((ViewGroup) parametri.findViewById(R.id.linearContenitore)).getChildCount());
        assertNull(shadowOf(sveglie).getNextScheduledAlarm());
    }

    @Test
    public void rapportinoFornitoreConFotoInviatoSubito() throws Exception {
        // Under the maintenance sub-licence, the start screen offers a supplier report.
        Map<String, String> ditta = new HashMap<>(server.store().row("Ditte", "1"));
        ditta.put("sottoLicenza", Consts.SottoLicenza.MANUTENZIONE);
        server.store().put("Ditte", ditta);
        tocca(avvia(), R.string.rapportino_fornitore);
        NuovoRapportinoFornitoreActivity fornitore = prossima(NuovoRapportinoFornitoreActivity.class);
        scegli(fornitore.findViewById(R.id.autoCompleteCliente), "Ferramenta Bianchi Srl");
        scrivi(fornitore, R.id.editNote, "Valvola consegnata difettosa");

        // Searching for a subject opens the document screen for a result. Answering with
        // idSoggetto 2 ties the report to subject 2.
        fornitore.findViewById(R.id.textViewCercaSoggetto).performClick();
        ShadowActivity.IntentForResult soggetto = shadowOf(fornitore).getNextStartedActivityForResult();
        assertEquals(DocumentaleActivity.class.getName(), soggetto.intent.getComponent().getClassName());
        shadowOf(fornitore).receiveResult(soggetto.intent, Activity.RESULT_OK, new Intent().putExtra("idSoggetto", 2));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the camera permission granted, the attachments button opens a chooser. A small
        // file, bolla.jpg, in the test's temporary folder is returned as the chosen data.
        tocca(fornitore, R.string.allegati);
        ShadowActivity.IntentForResult scelta = shadowOf(fornitore).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, scelta.intent.getAction());
        File foto = cartella.newFile("bolla.jpg");
        Files.write(foto.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(fornitore).receiveResult(scelta.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        attendi();

        // Sending needs no sync: the screen closes once the server has the file flagged as a
        // supplier report, its link to subject 2, and a client note that joins the supplier's name
        // to the note text.
        tocca(fornitore, R.string.activity_nuovo_rapportino_fornitore_invia);
        aspetta(fornitore::isFinishing);
        assertTrue(fornitore.isFinishing());
        Map<String, String> file = server.store().where("FileOrdiniFornitore", "rapportinoFornitore", "1").get(0);
        assertEquals("2", server.store().where("AssRapportiniFornitoreSoggetti", "idFile", file.get("idFile")).get(0).get("idSoggetto"));
        assertEquals("Ferramenta Bianchi Srl: Valvola consegnata difettosa", server.store().where("NoteClienti", "idSoggetto", "2").get(0).get("nota"));
    }

    // ---------------------------------------------------------------- aiuti

    /** A new report's header from the menu, for Rossi Costruzioni: the app goes on to its first line. */
    private RapportinoDettaglioActivity nuovaTestata() {
        // Picks the client by its suggestion text and types the note. Saving the header goes
        // straight on to the screen of its first line, which is returned.
        apriRapportini().findViewById(R.id.imageButtonNuovoRapportino).performClick();
        NuovoRapportinoActivity nuovo = prossima(NuovoRapportinoActivity.class);
        scegli(nuovo.findViewById(R.id.autoCompleteCliente), "Rossi Costruzioni Spa");
        scrivi(nuovo, R.id.editTextNote, "Citofono guasto");
        tocca(nuovo, R.string.salva);
        return prossima(RapportinoDettaglioActivity.class);
    }

    /** A new line of a new report, with the given type picked. */
    private RapportinoDettaglioActivity nuovaRiga(String tipologia) {
        RapportinoDettaglioActivity dettaglio = nuovaTestata();
        dettaglio.findViewById(R.id.spinnerTipologia).performClick();
        scegli(tipologia);
        return dettaglio;
    }

    /** A new report from the menu with one labour line; returns the report's view. */
    private VistaRapportinoActivity bozza() {
        return bozza("1 - MAN-ORD - Manodopera ordinaria");
    }

    /**
     * Adds a labour line for the service named by its suggestion text, for 2 hours, and saves it;
     * the report's view opens next. Tests pass another label here, such as product 80's, to bill
     * other services.
     */
    private VistaRapportinoActivity bozza(String servizio) {
        RapportinoDettaglioActivity dettaglio = nuovaRiga("Manodopera");
        AutoCompleteTextView titolo = dettaglio.findViewById(R.id.editTextTitolo);
        // The title suggestions arrive after the type is chosen, so aspetta waits until the field
        // has an adapter.
        aspetta(() -> titolo.getAdapter() != null);
        scegli(dettaglio.findViewById(R.id.editTextTitolo), servizio);
        scrivi(dettaglio, R.id.editTextOre, "2");
        tocca(dettaglio, R.string.salva);
        return prossima(VistaRapportinoActivity.class);
    }

    /**
     * Job 1's order gets an hour rule on the server (until 12:00 ordinary labour, then product 80); the timer recorded
     * 10:00-14:00 today on job 1; a new report from the job list opens the rule screen with that row shown.
     */
    private GestioneRegoleOrarieStartStop regoleDelRapportino() {
        // Product 80 is a copy of product 1 with a new id, code and name.
        Map<String, String> prodotto = new HashMap<>(server.store().row("Prodotti", "1"));
        prodotto.putAll(Map.of("idProdotto", "80", "CodiceProdotto", "MAN-POM", "Prodotto", "Manodopera pomeridiana"));
        server.store().put("Prodotti", prodotto);
        Map<String, String> regola = new HashMap<>(Map.of("idRegolaTestata", "80", "idDitta", "1", "idOrdinePreventivo", "1", "tipoRegola", "F",
                "validita", "E", "comprendiViaggio", "0"));
        // The rule applies on all seven days of the week.
        for (String giorno : new String[]{"lunedi", "martedi", "mercoledi", "giovedi", "venerdi", "sabato", "domenica"})
            regola.put(giorno, "1");
        server.store().put("RegoleOrarieServiziTestate", regola);
        // Two bands: 00:00-12:00 bills product 1, and 12:00-00:00 bills product 80.
        server.store().put("RegoleOrarieServiziRighe", Map.of("idRegolaTestata", "80", "idRegolaRiga", "1", "inizioFascia", "00:00", "fineFascia", "12:00", "idProdotto", "1"));
        server.store().put("RegoleOrarieServiziRighe", Map.of("idRegolaTestata", "80", "idRegolaRiga", "2", "inizioFascia", "12:00", "fineFascia", "00:00", "idProdotto", "80"));
        avvia();

        startStopDiOggiDalleDieciAlleQuattordici();

        nuovoRapportinoDallAttivita(1);
        NuovoRapportinoActivity nuovo = prossima(NuovoRapportinoActivity.class);
        tocca(nuovo, R.string.salva);
        prossima(VistaRapportinoActivity.class);
        // Saving the new report opens its view and then the rule screen, which must list the one
        // timer row.
        GestioneRegoleOrarieStartStop regole = prossima(GestioneRegoleOrarieStartStop.class);
        ListView righe = regole.findViewById(R.id.listaRigheStartStop);
        assertEquals(1, righe.getAdapter().getCount());
        // Building row 0's view checks that the row draws before the screen is handed on.
        righe.getAdapter().getView(0, null, righe);
        return regole;
    }

    /** A finished timer row of job 1 on this device, today from 10:00 to 14:00. */
    private void startStopDiOggiDalleDieciAlleQuattordici() {
        // Inserts the row under the next free local id. The printed times and durataMinuti 240
        // match 10:00 to 14:00.
        DatabaseHandler db = new DatabaseHandler(app);
        ContentValues startStop = new ContentValues();
        startStop.put("idStartStop", db.getProssimoId(new StartStop()));
        startStop.put("idAttivita", 1);
        startStop.put("idOperatore", 1);
        startStop.put("oraStart", Utility.dataOraToNumber(ora(10)));
        startStop.put("oraStop", Utility.dataOraToNumber(ora(14)));
        startStop.put("valorePerStampaStart", "10:00");
        startStop.put("valorePerStampaStop", "14:00");
        startStop.put("durataMinuti", 240);
        db.insert(new StartStop(), startStop);
        db.close();
    }

    /**
     * Today at the given hour, with minutes and seconds set to zero. Milliseconds are left as
     * Calendar.getInstance set them.
     */
    private static Calendar ora(int ora) {
        Calendar oggi = Calendar.getInstance();
        oggi.set(Calendar.HOUR_OF_DAY, ora);
        oggi.set(Calendar.MINUTE, 0);
        oggi.set(Calendar.SECOND, 0);
        return oggi;
    }

    /** A welding machine hired out by the hour (product 80): its hours counter was last read 60 days ago, every 30 days. */
    private void attrezzaturaDaControllare() {
        // Parameter row 80 (type A) ties parameter 80 to equipment 80 with a 30-day frequency. Its
        // last reading, 60 days back, is more than 30 days old. A due-date row with
        // daSincronizzare 0 goes with it.
        Map<String, String> prodotto = new HashMap<>(server.store().row("Prodotti", "1"));
        prodotto.putAll(Map.of("idProdotto", "80", "CodiceProdotto", "NOL-SALD", "Prodotto", "Noleggio saldatrice"));
        server.store().put("Prodotti", prodotto);
        server.store().put("Parametri", Map.of("idParametro", "80", "nome", "Ore di lavoro", "idUDM", "2", "idDitta", "1"));
        server.store().put("Attrezzature", Map.of("idAttrezzatura", "80", "idDitta", "1", "nome", "Saldatrice", "idProdotto", "80", "attivo", "1"));
        server.store().put("AssParametroAttrezzEVeicoli", Map.of("idAssParametroAttrezzEVeicoli", "80", "idParametro", "80", "id", "80", "tipo", "A",
                "frequenzaGG", "30", "dataUltimoAgg", data(-60), "valAssoluto", "120", "daSincronizzare", "0"));
        server.store().put("AssScadenzaAssParametriVeicoloAttrezzatura", Map.of("idAssScadenzaAssParametriVeicoloAttrezzatura", "80",
                "idAssParametroAttrezzEVeicoli", "80", "daSincronizzare", "0"));
    }

    /** The texts a screen shows. */
    private static List<String> testi(Activity activity) {
        // Walks the activity window's decor view only, so the texts of dialogs, which have their
        // own windows, are not included.
        List<String> testi = new ArrayList<>();
        raccogli(activity.getWindow().getDecorView(), testi);
        return testi;
    }

    private static void raccogli(View vista, List<String> testi) {
        // Visits each view depth first, parents before children. Buttons and edit texts are
        // TextViews too, so their texts are collected as well.
        if (vista instanceof TextView)
            testi.add(((TextView) vista).getText().toString());
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                raccogli(((ViewGroup) vista).getChildAt(i), testi);
    }

    /** From the menu's job list, the job's "new report" button. */
    private void nuovoRapportinoDallAttivita(int idAttivita) {
        // rigaAttivita finds the job's row in the list that elencoAttivita opens, and attendi lets
        // the screen started by the tap come up.
        rigaAttivita(elencoAttivita(), idAttivita).findViewById(R.id.buttonNuovoRapportino).performClick();
        attendi();
    }

    /** The list of reports, then a tap on one of them. */
    private VistaRapportinoActivity apriRapportino(int idRapportino) {
        return apriRapportino(apriRapportini(), idRapportino);
    }

    private VistaRapportinoActivity apriRapportino(RapportiniActivity rapportini, int idRapportino) {
        ListView lista = rapportini.findViewById(R.id.listViewRapportini);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Integer.valueOf(id).equals also copes with rows that have no idRapportino, for which
            // getAsInteger returns null.
            if (Integer.valueOf(idRapportino).equals(((ContentValues) lista.getAdapter().getItem(i)).getAsInteger("idRapportino"))) {
                // The row's view is built through the adapter and clicked, with its position also
                // passed as the id.
                lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
                return prossima(VistaRapportinoActivity.class);
            }
        }
        throw new AssertionError("report not listed " + idRapportino);
    }

    /**
     * Starts the app through avvia and opens the report list from the menu.
     */
    private RapportiniActivity apriRapportini() {
        avvia();
        tocca(menu, R.string.activity_menu_rapportini);
        return prossima(RapportiniActivity.class);
    }

    /** The reports the list shows, each row drawn as on screen. */
    private List<Integer> idRapportini(RapportiniActivity rapportini) {
        ListView lista = rapportini.findViewById(R.id.listViewRapportini);
        ListAdapter adapter = lista.getAdapter();
        List<Integer> id = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's view is built, so a row that cannot draw fails here. Rows carrying
            // TOTALE_DATA are day totals and are left out of the ids.
            assertNotNull(adapter.getView(i, null, lista));
            ContentValues riga = (ContentValues) adapter.getItem(i);
            if (!riga.containsKey("TOTALE_DATA"))
                id.add(riga.getAsInteger("idRapportino"));
        }
        return id;
    }

    /** Taps the button showing this text (where a title shows the same text). */
    private void premi(Activity activity, int testo) {
        ArrayList<View> trovate = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(trovate, activity.getString(testo), View.FIND_VIEWS_WITH_TEXT);
        for (View vista : trovate) {
            // Only a shown Button is tapped, so a title or a hidden view with the same text is
            // skipped.
            if (vista instanceof Button && vista.isShown()) {
                vista.performClick();
                attendi();
                return;
            }
        }
        throw new AssertionError("no button " + activity.getString(testo));
    }

    /** Picks the suggestion of a completion field that shows this text, as a tap on the drop-down does. */
    private void scegli(AutoCompleteTextView campo, String testo) {
        // A throwaway ListView takes the field's adapter and serves as the adapter view that the
        // item listener expects.
        ListView tendina = new ListView(campo.getContext());
        tendina.setAdapter(campo.getAdapter());
        for (int i = 0; i < campo.getAdapter().getCount(); i++) {
            if (campo.getAdapter().getItem(i).toString().equals(testo)) {
                // setText with filtering off keeps the drop-down from filtering. The field's item
                // listener, if any, is then called with the row's view and position, as a tap
                // would call it.
                campo.setText(testo, false);
                if (campo.getOnItemClickListener() != null)
                    campo.getOnItemClickListener().onItemClick(tendina, campo.getAdapter().getView(i, null, tendina), i, i);
                attendi();
                return;
            }
        }
        throw new AssertionError("no suggestion " + testo);
    }

    /**
     * Today moved by the given number of days; a negative number goes back.
     */
    private static Calendar giorno(int giorni) {
        Calendar giorno = Calendar.getInstance();
        giorno.add(Calendar.DATE, giorni);
        return giorno;
    }

    /** A date as the server stores it. */
    private static String data(int giorni) {
        // The time part is the fixed text 00:00:00, so the date stands for midnight of that day.
        return new SimpleDateFormat("dd/MM/yyyy 00:00:00", Locale.ITALY).format(giorno(giorni).getTime());
    }

    private ContentValues riga(String query, String... valori) {
        // locale gives null when no row matches, and the assertion puts the query in the failure
        // message.
        ContentValues riga = locale(query, valori);
        assertNotNull(query, riga);
        return riga;
    }

    /** A report for child jobs whose timer ran 90 minutes bills 1.5 hours, not "1.30". */
    @Test
    public void rapportinoDaAttivitaFiglieConUnOraEMezzaDiTimer() {
        // A 90-minute timer row on child job 81, 10:00-11:30. The report made for all children of
        // job 80 bills it as 90 / 60 = 1.5 hours.
        avvia();
        DatabaseHandler db = new DatabaseHandler(app);
        ContentValues startStop = new ContentValues();
        startStop.put("idStartStop", db.getProssimoId(new StartStop()));
        startStop.put("idAttivita", 81);
        startStop.put("idOperatore", 1);
        startStop.put("oraStart", Utility.dataOraToNumber(ora(10)));
        Calendar fine = ora(11);
        fine.set(Calendar.MINUTE, 30);
        startStop.put("oraStop", Utility.dataOraToNumber(fine));
        startStop.put("durataMinuti", 90);
        db.insert(new StartStop(), startStop);
        db.close();
        nuovoRapportinoDallAttivita(80);
        AttivitaDettaglioRappActivity figlie = prossima(AttivitaDettaglioRappActivity.class);
        ListView righe = figlie.findViewById(R.id.listViewFigli);
        for (int i = 0; i < righe.getAdapter().getCount(); i++)
            righe.performItemClick(righe.getAdapter().getView(i, null, righe), i, i);
        tocca(figlie, R.string.nuovo_rapportino);
        tocca(prossima(NuovoRapportinoActivity.class), R.string.salva);
        assertEquals(1.5, riga("select * from RapportiniDettaglio where idAttivita = 81 and idProdotto = 1").getAsDouble("Quantita"), 0.001);
    }

    /** The stop time of yesterday's timer row is corrected; the row stays on yesterday. */
    @Test
    public void correzioneOrarioDiUnoStartStopDiIeri() {
        GestioneRegoleOrarieStartStop regole = regoleDelRapportino();
        // The row is moved one day back. The corrected stop is then 15:00 of the same, earlier day
        // in oraStopMan, and 10:00-15:00 = 300 minutes.
        spostaStartStop(-1, 0);
        GestisciRigheStartStop correzione = apriCorrezione(regole);
        scriviOra(correzione, R.id.txtOraStopMan, "15");
        tocca(correzione, R.string.salva);
        ContentValues startStop = riga("select * from StartStop where idAttivita = 1");
        Calendar ieri = ora(15);
        ieri.add(Calendar.DATE, -1);
        assertEquals(Utility.dataOraToNumber(ieri), (long) startStop.getAsLong("oraStopMan"));
        assertEquals(300, (int) startStop.getAsInteger("durataMinuti"));
    }

    /** A timer row that stopped at 14:30 gets its stop hour corrected; the clock keeps its 30 minutes. */
    @Test
    public void correzioneDellOraConIMinutiDelloStop() {
        GestioneRegoleOrarieStartStop regole = regoleDelRapportino();
        // The stop moves to 14:30. Typing hour 15 then keeps minute 30.
        spostaStartStop(0, 30);
        GestisciRigheStartStop correzione = apriCorrezione(regole);
        scriviOra(correzione, R.id.txtOraStopMan, "15");
        tocca(correzione, R.string.salva);
        assertEquals("15:30", riga("select * from StartStop where idAttivita = 1").getAsString("valorePerStampaStop"));
    }

    /** An order whose reports are printed without prices hides the amount on the signing list. */
    @Test
    public void firmaDiUnRapportinoSenzaPrezzi() {
        // Order 1 is flagged RappSenzaPRezzi before the draft on it is made.
        Map<String, String> ordine = new HashMap<>(server.store().row("OrdiniPreventivi", "1"));
        ordine.put("RappSenzaPRezzi", "1");
        server.store().put("OrdiniPreventivi", ordine);
        VistaRapportinoActivity vista = bozza();
        tocca(vista, R.string.firma);
        FirmaRapportiniActivity elenco = prossima(FirmaRapportiniActivity.class);
        assertEquals(View.INVISIBLE, elenco.findViewById(R.id.textViewTotaleImporto).getVisibility());
    }

    /** Opens, from the report's hour rules, the correction screen of the first timer row. */
    private GestisciRigheStartStop apriCorrezione(GestioneRegoleOrarieStartStop regole) {
        ListView righe = regole.findViewById(R.id.listaRigheStartStop);
        // Tapping the row's end time starts the correction screen for a result, which is then
        // built from that intent with a controller.
        righe.getAdapter().getView(0, null, righe).findViewById(R.id.txtOraFine).performClick();
        ShadowActivity.IntentForResult richiesta = shadowOf(regole).getNextStartedActivityForResult();
        return Robolectric.buildActivity(GestisciRigheStartStop.class, richiesta.intent).setup().get();
    }

    /** Taps a time field and types the hour in the clock's text mode, keeping its minutes. */
    private void scriviOra(Activity schermo, int campo, String ora) {
        schermo.findViewById(campo).performClick();
        attendi();
        TimePickerDialog orologio = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The clock dialog is switched to text input through the platform's toggle_mode id.
        // input_hour takes the hour while the minutes stay, and the positive button confirms.
        orologio.findViewById(Resources.getSystem().getIdentifier("toggle_mode", "id", "android")).performClick();
        ((EditText) orologio.findViewById(Resources.getSystem().getIdentifier("input_hour", "id", "android"))).setText(ora);
        orologio.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Moves the timer row of job 1 by some days, and its stop by some minutes. */
    private void spostaStartStop(int giorni, int minuti) {
        ContentValues startStop = riga("select * from StartStop where idAttivita = 1");
        // The row's stored numbers become Calendars, are moved, and are written back through SQL,
        // leaving the printed times and durataMinuti as they were.
        Calendar inizio = Utility.numberToDataOraCalendar(startStop.getAsLong("oraStart"));
        Calendar fine = Utility.numberToDataOraCalendar(startStop.getAsLong("oraStop"));
        inizio.add(Calendar.DATE, giorni);
        fine.add(Calendar.DATE, giorni);
        fine.add(Calendar.MINUTE, minuti);
        DatabaseHandler db = new DatabaseHandler(app);
        db.getWritableDatabase().execSQL("update StartStop set oraStart = ?, oraStop = ? where idStartStop = ?",
                new Object[]{Utility.dataOraToNumber(inizio), Utility.dataOraToNumber(fine), startStop.getAsInteger("idStartStop")});
        db.close();
    }

    /** A timer row that stopped at 23:52 shows 00:00 (rounded up by 15); confirming it stops at midnight. */
    @Test
    public void correzioneDelloStopArrotondatoAMezzanotte() {
        GestioneRegoleOrarieStartStop regole = regoleDelRapportino();
        // 9 h 52 min after 14:00 puts the stop at 23:52, which the field rounds up to the next
        // quarter hour, 00:00. Confirming keeps it, so the row runs from 10:00 to midnight: 14 ×
        // 60 = 840 minutes.
        spostaStartStop(0, 9 * 60 + 52);
        GestisciRigheStartStop correzione = apriCorrezione(regole);
        assertEquals("00:00", testo(correzione, R.id.txtOraStopMan));
        correzione.findViewById(R.id.txtOraStopMan).performClick();
        attendi();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tocca(correzione, R.string.salva);
        assertEquals(14 * 60, (int) riga("select * from StartStop where idAttivita = 1").getAsInteger("durataMinuti"));
    }

    /** A 10:00-14:00 timer row moved earlier, start 08:00 then stop 09:00, lasts one hour on its own day. */
    @Test
    public void correzioneDiInizioEFinePrimaDellOrarioRegistrato() {
        GestioneRegoleOrarieStartStop regole = regoleDelRapportino();
        GestisciRigheStartStop correzione = apriCorrezione(regole);
        // The start is moved to 08:00 first, while the stop is still 14:00. The stop set to 09:00
        // then gives 60 minutes on the same day.
        scriviOra(correzione, R.id.txtOraStartMan, "8");
        scriviOra(correzione, R.id.txtOraStopMan, "9");
        tocca(correzione, R.string.salva);
        assertEquals(60, (int) riga("select * from StartStop where idAttivita = 1").getAsInteger("durataMinuti"));
    }

    /** A row entered by hand (08:00-10:35) gets its stop hour changed; the clock keeps its 35 minutes. */
    @Test
    public void modificaDellOraDiUnaRigaInseritaAMano() {
        // The play button of job 1 offers manual entry, where a 08:00-10:35 row is added and then
        // edited.
        AttivitaActivity attivita = apriAttivita();
        rigaAttivita(attivita, 1).findViewById(R.id.buttonPlay).performClick();
        scegli(attivita.getString(R.string.manual));
        InserimentoManualeStartStop manuale = prossima(InserimentoManualeStartStop.class);
        ((TextView) manuale.findViewById(R.id.txtOraInizio)).setText("08:00");
        ((TextView) manuale.findViewById(R.id.txtOraFine)).setText("10:35");
        tocca(manuale, R.string.aggiungi);
        ListView righe = manuale.findViewById(R.id.listaRigheStartStop);
        righe.getAdapter().getView(0, null, righe).findViewById(R.id.edit).performClick();
        SingolaModificaRigaStartStop modifica = prossima(SingolaModificaRigaStartStop.class);
        scriviOra(modifica, R.id.txtOraFine, "11");
        tocca(modifica, R.string.salva);
        ContentValues riga = riga("select * from StartStop where idAttivita = 1");
        assertEquals("11:35", riga.getAsString("valorePerStampaStop"));
        // 11:35 - 08:00 = 3 h 35 min = 215 minutes.
        assertEquals(215, (int) riga.getAsInteger("durataMinuti"));
    }

    /** A draft and a server report of the same day, with a newer server report listed, show one total for that day. */
    @Test
    public void bozzaERapportinoDelServerDelloStessoGiornoInUnSoloTotale() {
        // Report 80, a copy of report 1, is dated today. The draft is then moved 5 days back,
        // which is the second day the list is expected to total.
        Map<String, String> nuovo = new HashMap<>(server.store().row("Rapportini", "1"));
        nuovo.putAll(Map.of("idRapportino", "80", "numero", "80", "NumeroRapportino", "80", "DataRapportino", data(0)));
        server.store().put("Rapportini", nuovo);
        bozza();
        DatabaseHandler db = new DatabaseHandler(app);
        db.getWritableDatabase().execSQL("update Rapportini set DataRapportino = ? where idRapportino < 0", new Object[]{Utility.dataOraToNumber(data(-5))});
        db.close();
        tocca(menu, R.string.activity_menu_rapportini);
        ListView lista = prossima(RapportiniActivity.class).findViewById(R.id.listViewRapportini);
        List<String> totali = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            if (((ContentValues) lista.getAdapter().getItem(i)).containsKey("TOTALE_DATA"))
                totali.add(((ContentValues) lista.getAdapter().getItem(i)).getAsString("TOTALE_DATA"));
        // One total for today's report 80, then one for the day 5 days back, which the draft
        // shares with the other server report.
        assertEquals(List.of(Utility.numberToData(Utility.dataOraToNumber(data(0))), Utility.numberToData(Utility.dataOraToNumber(data(-5)))), totali);
    }

    /** A report duplicated for another operator (signer names reset to "null") takes a new line from the signing list. */
    @Test
    public void rigaAggiuntaDallaFirmaDelRapportinoDuplicato() {
        // The duplicate's signing list adds a line through aggiungiRiga. The first choice opens
        // the line screen with the copy's id.
        int copia = duplicato();
        tocca(menu, R.string.activity_menu_rapportini);
        tocca(apriRapportino(prossima(RapportiniActivity.class), copia), R.string.firma);
        ListView righe = prossima(FirmaRapportiniActivity.class).findViewById(R.id.listViewRapportini);
        riga(righe, 0).findViewById(R.id.aggiungiRiga).performClick();
        scegli(0);
        assertEquals(copia, prossima(RapportinoDettaglioActivity.class).getIntent().getIntExtra("idRapportino", 0));
    }

    /** A report signed by the client only refuses a new report line from the signing list. */
    @Test
    public void rigaRifiutataDopoLaSolaFirmaDelCliente() {
        // The client signs the draft. The signing list is then opened again, and adding a line
        // there shows the signed-report toast and starts no screen.
        VistaRapportinoActivity vista = bozza();
        tocca(vista, R.string.firma);
        tocca(prossima(FirmaRapportiniActivity.class), R.string.firma);
        FirmaActivity firma = prossima(FirmaActivity.class);
        Gesture tratto = new Gesture();
        tratto.addStroke(new GestureStroke(new ArrayList<>(List.of(new GesturePoint(10, 10, 0), new GesturePoint(200, 80, 10)))));
        ((GestureOverlayView) firma.findViewById(R.id.signaturePad)).setGesture(tratto);
        firma.findViewById(R.id.buttonSalva).performClick();
        tocca(vista, R.string.firma);
        ListView righe = prossima(FirmaRapportiniActivity.class).findViewById(R.id.listViewRapportini);
        riga(righe, 0).findViewById(R.id.aggiungiRiga).performClick();
        scegli(0);
        assertEquals(app.getString(R.string.rapportino_firmato), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Ticking the boiler's branch leaves its child job open while a required test-report value is still empty. */
    @Test
    public void ramoSpuntatoNonChiudeLaFigliaConDatiObbligatoriMancanti() {
        // Job 80 belongs to subject 1 and its child 81 to subject 2. Job 81 gets a required and
        // applicable extra data row that has no value.
        server.store().put("Attivita", Map.of("idAttivita", "80", "idSoggetto", "1"));
        server.store().put("Attivita", Map.of("idAttivita", "81", "idSoggetto", "2"));
        avvia();
        ContentValues dato = new ContentValues();
        dato.put("idDatoUlterioreAttivita", -1);
        dato.put("idAttivita", 81);
        dato.put("etichetta", "Pressione impianto (bar)");
        dato.put("obbligatorio", 1);
        dato.put("nonApplicabile", 0);
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            db.insert(new DatiUlterioriAttivita(), dato);
        }
        nuovoRapportinoDallAttivita(80);
        ListView righe = prossima(AttivitaDettaglioRappActivity.class).findViewById(R.id.listViewFigli);
        for (int i = 0; i < righe.getAdapter().getCount(); i++) {
            ContentValues r = (ContentValues) righe.getAdapter().getItem(i);
            // Only rows marked ramo whose subject is 2 are ticked.
            if (r.containsKey("ramo") && r.getAsInteger("idSoggetto") == 2)
                ((CheckBox) riga(righe, i).findViewById(R.id.checkBoxConclusa)).setChecked(true);
        }
        attendi();
        assertEquals(0, (int) riga("select Conclusa from Attivita where idAttivita = 81").getAsInteger("Conclusa"));
    }

    /** A report duplicated for another operator (signer names reset to "null") shows its header editable in its view. */
    @Test
    public void testataModificabileNelRapportinoDuplicato() {
        // A copy made for another operator shows the edit button in its view.
        int copia = duplicato();
        tocca(menu, R.string.activity_menu_rapportini);
        VistaRapportinoActivity vista = apriRapportino(prossima(RapportiniActivity.class), copia);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.button_edit).getVisibility());
    }

    /** A new draft duplicated for the second operator; returns the copy's id. */
    private int duplicato() {
        VistaRapportinoActivity vista = bozza();
        tocca(vista, R.string.duplica);
        listaOperatoriActivity operatori = prossima(listaOperatoriActivity.class);
        ListView lista = operatori.findViewById(R.id.visite);
        // Clicks the first operator in the list, then the duplicate button and the dialog's save
        // button. The copy is the draft now held by operator 2.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        premi(operatori, R.string.duplica);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_salva).performClick();
        attendi();
        return riga("select * from Rapportini where idOperatoreRapportino = 2 and idRapportino < 0").getAsInteger("idRapportino");
    }
}
