/*
 * Drives the production screens end to end through Robolectric. Tests seed rows in the server
 * store, open the production list from the start screen and act on a step's row: its timers, its
 * three-dot options, the warehouse and traceability buttons. They then check the local database,
 * the server store, the "GOL" shared preferences, toasts or dialogs. Screens started for a result
 * are answered by hand with receiveResult, using the child screen's own result intent. The timer
 * tests share the "GOL" preferences: idAttTimer names the running step, and startTime is moved
 * back 600,000 ms to stand for ten minutes of work.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.FileProduzioneProgettiAttivita;

/** Production (the tile shows with SezioniOpzionali 'PROD' of the seed), steps, times, pieces, material, traceability. */
public class ProduzioneTest extends AppTest {

    /**
     * Taps the production entry on the start screen that avvia returns and hands back the
     * production screen it opens. timerInCorsoNonRestaInCodaDopoLaSchermataChiusa repeats the tap
     * by hand instead, because it needs a controller for the screen.
     */
    private ProduzioneActivity apriProduzione() {
        tocca(avvia(), R.string.activity_menu_produzione);
        return prossima(ProduzioneActivity.class);
    }

    /** The list's row of the step, laid out. */
    private static View riga(ProduzioneActivity produzione, int posizione) {
        // disposta lays the RecyclerView out first so that its children exist. getChildAt counts
        // laid-out children, so posizione equals the adapter position only while the list is
        // scrolled to its top.
        return disposta((RecyclerView) produzione.findViewById(R.id.listView)).getChildAt(posizione);
    }

    /** Taps an entry of the step's options menu (the three dots of its row). */
    private void opzione(ProduzioneActivity produzione, int posizione, String voce) {
        // The options menu is a dialog whose ExpandableListView groups are the entries. attendi
        // lets the dialog show before ShadowDialog.getLatestDialog is read.
        riga(produzione, posizione).findViewById(R.id.imgThreePointsMenu).performClick();
        attendi();
        ExpandableListView opzioni = ShadowDialog.getLatestDialog().findViewById(R.id.listaOpzioniMenu);
        // Groups are matched by prefix, so a caller can name an entry whose label carries a count,
        // as "Materiale (2)", or give only its start, as "Numero pezzi".
        for (int g = 0; g < opzioni.getExpandableListAdapter().getGroupCount(); g++)
            if (opzioni.getExpandableListAdapter().getGroup(g).toString().startsWith(voce)) {
                // The click is sent with a null view and the group index as both position and id.
                // attendi then lets the screen opened by the entry start.
                opzioni.performItemClick(null, g, g);
                attendi();
                return;
            }
        // When no group label starts with voce, the test fails here instead of tapping nothing.
        throw new AssertionError("no option " + voce);
    }

    /** The last step (the order's first is done) saved as closed with its pieces; the order's completion dialog is open. */
    private CompilaPezziProduzione ultimaFaseChiusa() {
        // Company 1 lets the operator conclude production and step 1 is set to state H. This is
        // the setup under which saving the step in row 0 leads to the order's completion dialog.
        server.store().put("Ditte", Map.of("idDitta", "1", "OperatoreAppPuoConcludereProduzione", "1"));
        server.store().put("AttivitaProduzione", Map.of("idAttivitaProduzione", "1", "statoAttivita", "H"));
        ProduzioneActivity produzione = apriProduzione();
        opzione(produzione, 0, "Numero pezzi");
        CompilaPezziProduzione pezzi = prossima(CompilaPezziProduzione.class);
        // checkChiudiAttivita is ticked before saving so that the step is saved as closed. The
        // pieces screen is returned still open, with the dialog showing, so each caller answers or
        // cancels the dialog itself.
        pezzi.findViewById(R.id.checkChiudiAttivita).performClick();
        tocca(pezzi, R.string.salva);
        return pezzi;
    }

    /**
     * With step 2 given to operator 2, the list holds one row, step 1. Its processing timer is
     * started, moved ten minutes back and stopped, and then its full-cycle option lists both of
     * the order's steps.
     */
    @Test
    public void listaDelleFasiConTimerDiLavorazioneECicloCompleto() {
        server.store().put("AttivitaProduzione", Map.of("idAttivitaProduzione", "2", "idOperatoreAttivita", "2")); // the test, by Luca
        ProduzioneActivity produzione = apriProduzione();
        RecyclerView lista = produzione.findViewById(R.id.listView);
        assertEquals(1, lista.getAdapter().getItemCount());
        View prima = riga(produzione, 0);
        assertEquals("LOT-001", ((TextView) prima.findViewById(R.id.txtLotto)).getText().toString());

        prima.findViewById(R.id.btnTimerLavorazione).performClick();
        SharedPreferences gol = app.getSharedPreferences("GOL", Context.MODE_PRIVATE);
        // Starting the timer records the running step's id, 1, in the GOL preferences.
        assertEquals(1, gol.getInt("idAttTimer", 0));
        gol.edit().putLong("startTime", gol.getLong("startTime", 0) - 600_000).apply(); // started 10 minutes ago
        riga(produzione, 0).findViewById(R.id.btnTimerLavorazione).performClick();
        // attendi lets the stop's write finish. 600 s of work over the order's 2 pieces is stored
        // as 300.
        attendi();
        // the processing time is per piece of the order (2)
        assertEquals(300, (int) locale("select tempoLavorazioneSecondi from AttivitaProduzione where idAttivitaProduzione = 1").getAsInteger("tempoLavorazioneSecondi"));

        // The full cycle opens a second production screen for the same order, listing 2 steps
        // where the first list showed 1.
        opzione(produzione, 0, "Ciclo completo");
        ProduzioneActivity ciclo = prossima(ProduzioneActivity.class);
        assertEquals(2, ((RecyclerView) ciclo.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    /**
     * Closing the last step with the proposed pieces ends the order. The pieces screen proposes
     * 4.0, and saving asks whether to complete the order. Once the result reaches the list, the
     * server has step 2 in state H with 4 pieces and order 1 at production state 3.
     */
    @Test
    public void pezziProdottiChiudonoLUltimaFaseECompletanoLOrdine() {
        server.store().put("Ditte", Map.of("idDitta", "1", "OperatoreAppPuoConcludereProduzione", "1"));
        server.store().put("AttivitaProduzione", Map.of("idAttivitaProduzione", "1", "statoAttivita", "H"));
        ProduzioneActivity produzione = apriProduzione();
        opzione(produzione, 0, "Numero pezzi");
        // The pieces screen's intent is only peeked, so it can be handed to receiveResult after
        // the screen is opened.
        Intent richiesta = shadowOf(app).peekNextStartedActivity();
        CompilaPezziProduzione pezzi = prossima(CompilaPezziProduzione.class);
        pezzi.findViewById(R.id.checkChiudiAttivita).performClick();
        assertEquals("4.0", ((TextView) pezzi.findViewById(R.id.edtNumPezzi)).getText().toString());
        tocca(pezzi, R.string.salva);
        rispondi(AlertDialog.BUTTON_POSITIVE); // the order's production is over, for the quantity proposed
        assertEquals(Activity.RESULT_OK, shadowOf(pezzi).getResultCode());

        // The production list is given the pieces screen's own result intent, as the system would
        // deliver it. attendi lets the list finish its update before the server store is read.
        shadowOf(produzione).receiveResult(richiesta, Activity.RESULT_OK, shadowOf(pezzi).getResultIntent());
        attendi();
        Map<String, String> fase = server.store().row("AttivitaProduzione", "2");
        assertEquals("H", fase.get("statoAttivita"));
        assertEquals("4", fase.get("numPezziProdotti"));
        assertEquals("3", server.store().row("OrdiniProduzione", "1").get("idStatoProduzione"));
    }

    /**
     * ultimaFaseChiusa leaves the completion dialog open. Its custom view is the quantity field,
     * which gets -4. The positive button then only shows a toast: the local order keeps production
     * state 1 and the pieces screen stays open.
     */
    @Test
    public void completamentoDellOrdineConQuantitaNegativaNonLoCompleta() {
        CompilaPezziProduzione pezzi = ultimaFaseChiusa();
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("-4");
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Quantità inserita non valida", ShadowToast.getTextOfLatestToast());
        assertEquals("1", locale("select idStatoProduzione from OrdiniProduzione where idOrdiniProduzione = 1").getAsString("idStatoProduzione"));
        assertTrue(!pezzi.isFinishing());
    }

    /**
     * Edits a step's setup and processing times through the times screen, then checks the redrawn
     * row and what a sync sends to the server.
     */
    @Test
    public void modificaDeiTempiArrivaAlServer() {
        server.store().put("AttivitaProduzione", Map.of("idAttivitaProduzione", "1", "tempoAttrezzaggioSecondi", "1830"));
        ProduzioneActivity produzione = apriProduzione();
        opzione(produzione, 0, "Modifica tempi");
        Intent richiesta = shadowOf(app).peekNextStartedActivity();
        ModificaTempiProduzione tempi = prossima(ModificaTempiProduzione.class);
        // The server's 1830 s are 30 min 30 s, and the minutes field shows the 30 whole minutes.
        assertEquals("30", ((TextView) tempi.findViewById(R.id.edtMinAttrezzaggio)).getText().toString());
        scrivi(tempi, R.id.edtMinAttrezzaggio, "45");
        scrivi(tempi, R.id.edtOreLavorazione, "1");
        tocca(tempi, R.string.salva);
        // The times screen's result is passed to the production list by hand. The list then
        // redraws the row's setup timer as 00:45.
        shadowOf(produzione).receiveResult(richiesta, Activity.RESULT_OK, shadowOf(tempi).getResultIntent());
        attendi();
        assertEquals("00:45", ((TextView) riga(produzione, 0).findViewById(R.id.timerAttrezzaggio)).getText().toString());

        tocca(menu, R.string.activity_menu_sincronizza);
        Map<String, String> fase = server.store().row("AttivitaProduzione", "1");
        // 45 minutes are 2700 s, and the 30 leftover seconds of the original 1830 are kept, giving
        // 2730. One hour of processing gives 3600.
        assertEquals("2730", fase.get("tempoAttrezzaggioSecondi"));
        assertEquals("3600", fase.get("tempoLavorazioneSecondi"));
    }

    /**
     * Product 120 becomes a tool of bill activity 1, so the step's menu shows one tool. The test
     * opens the order's note, then the material, tool and drawing lists from the three-dot menu.
     */
    @Test
    public void notaMaterialeUtensiliEDisegniDellaFase() throws InterruptedException {
        server.store().put("Prodotti", Map.of("idProdotto", "120", "CodiceProdotto", "CHIAVE-DIN", "Prodotto", "Chiave dinamometrica", "idUDM", "1", "idDitta", "1"));
        server.store().put("AssDistintaAttivitaUtensili", Map.of("idAssDistintaAttivitaUtensili", "1", "idProdotto", "120", "idDistintaAttivita", "1", "Quantita", "1"));
        ProduzioneActivity produzione = apriProduzione();
        // The note icon on the row opens a popup holding the order's note text.
        riga(produzione, 0).findViewById(R.id.notaOrdineProd).performClick();
        SingolaNotaPopUp nota = prossima(SingolaNotaPopUp.class);
        assertEquals("Caldaie per Condominio Aurora", ((TextView) nota.findViewById(R.id.testoNota)).getText().toString());

        // Each menu label carries the count that its list then holds: 2 materials, 1 tool, 1
        // drawing.
        opzione(produzione, 0, "Materiale (2)");
        ListaMaterialeProduzione materiale = prossima(ListaMaterialeProduzione.class);
        assertEquals(2, ((ListView) materiale.findViewById(R.id.listaMateriali)).getAdapter().getCount());

        opzione(produzione, 0, "Utensili (1)");
        ListaUtensiliProduzione utensili = prossima(ListaUtensiliProduzione.class);
        ContentValues utensile = (ContentValues) ((ListView) utensili.findViewById(R.id.listaMateriali)).getAdapter().getItem(0);
        assertEquals("CHIAVE-DIN", utensile.getAsString("CodiceProdotto"));

        // the folder as the class computes it, for this test's app (a static field keeps the first test's)
        FileProduzioneProgettiAttivita.CARTELLA_ALLEGATI = app.getExternalFilesDir(null) + "/GOL/FileProduzioneProgettiAttivita";
        opzione(produzione, 0, "Disegni (1)");
        rispondi(AlertDialog.BUTTON_POSITIVE); // download?
        // Once the download is confirmed, aspettaSchermata returns the intent that shows the
        // drawing: an ACTION_VIEW of PDF type.
        Intent vista = aspettaSchermata();
        assertEquals(Intent.ACTION_VIEW, vista.getAction());
        assertEquals("application/pdf", vista.getType());
    }

    /**
     * Test Report asks for a model, and picking the first copies it onto step 1. The data screen
     * opens with idAttivitaProduzione 1, and locally there is one model association row and at
     * least one data row for the step.
     */
    @Test
    public void testReportDellaFaseDalModello() {
        ProduzioneActivity produzione = apriProduzione();
        opzione(produzione, 0, "Test Report");
        scegli(0); // the model VERCAL
        DatiUlterioriAttivitaActivity report = prossima(DatiUlterioriAttivitaActivity.class);
        assertEquals(1, report.getIntent().getIntExtra("idAttivitaProduzione", 0));
        assertEquals(Integer.valueOf(1), locale("select count(*) as n from AssModelliDatiUlterioriAttivita where idAttivitaProduzione = 1").getAsInteger("n"));
        assertTrue(locale("select count(*) as n from DatiUlterioriAttivita where idAttivitaProduzione = 1").getAsInteger("n") > 0);
    }

    /** The operator signs the step's test report; the image is named after the step, not after job 0 of every step. */
    @Test
    public void firmaOperatoreDelTestReportDellaFase() {
        // Reaches the operator's signature screen through the data screen's signature popup, draws
        // a stroke on the operator pad and saves.
        ProduzioneActivity produzione = apriProduzione();
        opzione(produzione, 0, "Test Report");
        scegli(0);
        prossima(DatiUlterioriAttivitaActivity.class).firmaPopUp(null);
        salvaFirmaReportActivity firma = prossima(salvaFirmaReportActivity.class);
        firma.findViewById(R.id.firmaOperatoreButton).performClick();
        attendi();
        // One stroke from (10,10) to (200,80) gives the pad a non-empty gesture to save as the
        // signature.
        Gesture tratto = new Gesture();
        tratto.addStroke(new GestureStroke(new ArrayList<>(List.of(new GesturePoint(10, 10, 0), new GesturePoint(200, 80, 10)))));
        ((GestureOverlayView) firma.findViewById(R.id.signaturePadOperatore)).setGesture(tratto);
        firma.findViewById(R.id.buttonSalva).performClick();
        // The expected name joins the prefix, the step id 1 and the report's own idTestReport:
        // report 5, for instance, would give firmaTRO_1_5.png.
        ContentValues report = locale("select * from AssModelliDatiUlterioriAttivita where idAttivitaProduzione = 1");
        assertEquals("firmaTRO_1_" + report.getAsString("idTestReport") + ".png", report.getAsString("nomeFirmaOperatore"));
    }

    /** The row of the list showing the material. */
    private static View materiale(ListView lista, String codice) {
        // Only the ListView's laid-out children are searched, matching the start of textMateriale.
        // The list must therefore be laid out (disposta) and the row visible; a code with no row
        // fails the test.
        for (int i = 0; i < lista.getChildCount(); i++)
            if (((TextView) lista.getChildAt(i).findViewById(R.id.textMateriale)).getText().toString().startsWith(codice))
                return lista.getChildAt(i);
        throw new AssertionError("no material " + codice);
    }

    /**
     * With the company's aggiuntaProdEquivalenteProduzione flag on and product 121 on the server,
     * the warehouse screen of the order lists 2 materials. Adding an equivalent of VALV-01 writes
     * a bill row to the server at once and a third material appears. Withdrawing the pipe then
     * lowers its stock.
     */
    @Test
    public void prelievoDiMagazzinoConMaterialeEquivalente() throws InterruptedException {
        server.store().put("Ditte", Map.of("idDitta", "1", "aggiuntaProdEquivalenteProduzione", "1"));
        server.store().put("Prodotti", Map.of("idProdotto", "121", "CodiceProdotto", "VALV-02", "Prodotto", "Valvola a sfera inox",
                "idTipologiaSpesa", "81", "idDitta", "1", "CodiceAbarre", ""));
        ProduzioneActivity produzione = apriProduzione();
        riga(produzione, 0).findViewById(R.id.btnMagazzino).performClick();
        MagazzinoProdActivity magazzino = prossima(MagazzinoProdActivity.class);
        ListView materiali = disposta(magazzino.findViewById(R.id.listViewMateriali));
        assertEquals(2, materiali.getAdapter().getCount()); // the bill of the boiler, for 2 pieces

        // an equivalent of the valve, sent to the server at once
        materiale(materiali, "VALV-01").findViewById(R.id.btnAddMatEquivalente).performClick();
        // The popup's intent is peeked so that its result can be delivered to the warehouse screen
        // later.
        Intent richiesta = shadowOf(app).peekNextStartedActivity();
        MaterialeEquivalentePopUp equivalente = prossima(MaterialeEquivalentePopUp.class);
        // The typed text "inox" matches the description given to product 121.
        suggerimento(equivalente.findViewById(R.id.editTextMateriali), "inox");
        tocca(equivalente, R.string.salva);
        // The new bill row has product 121 as sub-product and is flagged as an equivalent. Bill
        // row 1, the valve, is marked as having an alternative.
        Map<String, String> alternativa = server.store().where("AssDistintaBase", "idSottoProdotto", "121").get(0);
        assertEquals("1", alternativa.get("alternativaEquivalente"));
        assertEquals("1", server.store().row("AssDistintaBase", "1").get("alternativa"));
        shadowOf(magazzino).receiveResult(richiesta, Activity.RESULT_OK, shadowOf(equivalente).getResultIntent());
        attendi();
        // After the popup's result, the re-laid list also holds the equivalent: 2 + 1 = 3 rows.
        assertEquals(3, disposta(materiali).getAdapter().getCount());

        // withdraw the pipe: 5 m a piece, from the central warehouse to production
        View tubo = materiale(materiali, "TUBO-20");
        ((CheckBox) tubo.findViewById(R.id.checkConferma)).setChecked(true);
        // Saving with the pipe ticked withdraws 5 m for each of the 2 pieces, so stock 500 drops
        // by 10 to 490, and the screen closes.
        tocca(magazzino, R.string.salva);
        assertTrue(magazzino.isFinishing());
        assertEquals("490", server.store().row("MagazzinoArticoli", "1").get("giacenzaAttuale"));
    }

    /**
     * Opens the warehouse screen once and closes it, then sets the order's production deposit and
     * its detail rows' deposits to 0 locally. On the second opening, ticking the pipe and saving
     * must not take the deposits of the first opening, so the server's stock stays 500.
     */
    @Test
    public void prelievoDiMagazzinoDiUnOrdineSenzaDepositiNonUsaQuelliDelPrecedente() {
        ProduzioneActivity produzione = apriProduzione();
        riga(produzione, 0).findViewById(R.id.btnMagazzino).performClick();
        prossima(MagazzinoProdActivity.class).finish(); // its default deposits were 1 and 4
        // DatabaseHandler is AutoCloseable here, and try-with-resources closes it before the list
        // is tapped again.
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            db.eseguiQuery("update OrdiniProduzione set idDepositoProduzione = 0");
            db.eseguiQuery("update OrdiniProduzioneDettaglio set idDeposito = 0");
        }
        riga(produzione, 0).findViewById(R.id.btnMagazzino).performClick();
        MagazzinoProdActivity magazzino = prossima(MagazzinoProdActivity.class);
        ((CheckBox) materiale(disposta(magazzino.findViewById(R.id.listViewMateriali)), "TUBO-20").findViewById(R.id.checkConferma)).setChecked(true);
        tocca(magazzino, R.string.salva);
        assertEquals("500", server.store().row("MagazzinoArticoli", "1").get("giacenzaAttuale"));
    }

    /**
     * Sets the boiler bill's valve as critical for traceability and puts a serial of it in stock.
     * The test then ties the new boiler's scanned serial to a component serial and to a machine
     * plate, and checks what a sync sends.
     */
    @Test
    public void tracciabilitaDelSerialeConComponenteCriticoETarga() {
        server.store().put("Prodotti", Map.of("idProdotto", "3", "criticoPerTracciabilita", "1")); // the valve of the boiler's bill
        // Serial VLV-0001, row 120, belongs to product 3 for company 1. It is the one serial the
        // popup will accept below.
        server.store().put("AssMatricolaProdotto", Map.of("idAssMatricolaProdotto", "120", "idProdotto", "3", "matricola", "VLV-0001", "idDitta", "1"));
        ProduzioneActivity produzione = apriProduzione();
        riga(produzione, 0).findViewById(R.id.btnTracciabilita).performClick();
        TracciabilitaActivityPopUp popup = prossima(TracciabilitaActivityPopUp.class);
        assertEquals(1, ((ListView) popup.findViewById(R.id.listViewAssMatrProd)).getAdapter().getCount()); // SN123456
        assertEquals("VALV-01", ((ContentValues) ((ListView) popup.findViewById(R.id.listView)).getAdapter().getItem(0)).getAsString("CodiceProdotto"));

        // the new boiler's serial, read with the camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        popup.findViewById(R.id.qrArticolo).performClick();
        // leggi hands the popup the scanned code SN999 as the boiler's serial.
        leggi(popup, "SN999");
        // An unknown component serial, VLV-9999, is refused with a toast. The stocked VLV-0001 is
        // then accepted, so the association list grows from 1 to 2.
        scrivi(popup, R.id.edtSerialeCritico, "VLV-9999");
        popup.findViewById(R.id.addAssSeriali).performClick();
        assertEquals(app.getString(R.string.articolo_non_trovato), ShadowToast.getTextOfLatestToast());
        scrivi(popup, R.id.edtSerialeCritico, "VLV-0001");
        popup.findViewById(R.id.addAssSeriali).performClick();
        assertEquals(2, ((ListView) popup.findViewById(R.id.listViewAssMatrProd)).getAdapter().getCount());

        // The plate screen ties serial SN999 to plate TG-77, and its result is passed back to the
        // popup by hand.
        popup.findViewById(R.id.openAssTarga).performClick();
        Intent richiesta = shadowOf(app).peekNextStartedActivity();
        AssArticoloMacchinaProd targa = prossima(AssArticoloMacchinaProd.class);
        scrivi(targa, R.id.edtSerialeArt, "SN999");
        scrivi(targa, R.id.edtTargaMacchina, "TG-77");
        tocca(targa, R.string.salva);
        shadowOf(popup).receiveResult(richiesta, Activity.RESULT_OK, shadowOf(targa).getResultIntent());
        attendi();

        // After the sync, the server has a machine row with matricola TG-77 and matricolaTemp
        // SN999. The valve's serial row 120 points to that machine row as its parent.
        tocca(menu, R.string.activity_menu_sincronizza);
        Map<String, String> macchina = server.store().where("AssMatricolaProdotto", "matricola", "TG-77").get(0);
        assertEquals("SN999", macchina.get("matricolaTemp"));
        assertEquals(macchina.get("idAssMatricolaProdotto"), server.store().row("AssMatricolaProdotto", "120").get("idAssMatricolaProdottoPadre"));
    }

    /**
     * The critical components page keeps its list when the fragment's view is torn down and
     * rebuilt.
     */
    @Test
    public void componentiCriticiRestanoInElencoQuandoLaPaginaRifaLaSuaVista() {
        server.store().put("Prodotti", Map.of("idProdotto", "3", "criticoPerTracciabilita", "1")); // the valve of the boiler's bill
        riga(apriProduzione(), 0).findViewById(R.id.btnTracciabilita).performClick();
        TracciabilitaActivityPopUp popup = prossima(TracciabilitaActivityPopUp.class);
        // the page's view is thrown away and built again, as the fragment manager does for a detached page
        popup.getSupportFragmentManager().beginTransaction().detach(popup.fragmentComponentiCritici).commitNow();
        popup.getSupportFragmentManager().beginTransaction().attach(popup.fragmentComponentiCritici).commitNow();
        // The list is read from the fragment's new view, so the test only passes if the rebuilt
        // view is filled again.
        attendi();
        ListView componenti = popup.fragmentComponentiCritici.getView().findViewById(R.id.listView);
        assertEquals("VALV-01", ((ContentValues) componenti.getAdapter().getItem(0)).getAsString("CodiceProdotto"));
    }

    /**
     * The popup is built by the test itself so that it can be recreated, and the serials list must
     * still hold its single row afterwards.
     */
    @Test
    public void tracciabilitaDopoLaRotazioneDelloSchermo() {
        riga(apriProduzione(), 0).findViewById(R.id.btnTracciabilita).performClick();
        // The popup is built with a controller from the intent that the tap started, which is what
        // allows recreate below.
        org.robolectric.android.controller.ActivityController<TracciabilitaActivityPopUp> popup =
                org.robolectric.Robolectric.buildActivity(TracciabilitaActivityPopUp.class, shadowOf(app).getNextStartedActivity()).setup();
        attendi();
        popup.recreate(); // the device is turned
        attendi();
        assertEquals(1, ((ListView) popup.get().findViewById(R.id.listViewAssMatrProd)).getAdapter().getCount()); // SN123456
    }

    /** Runs the step's timer (the button at this place of the row) for 10 minutes, by its start time. */
    private void dieciMinuti(ProduzioneActivity produzione, int posizione, int timer) {
        // The tap starts this timer. Moving startTime 600,000 ms back makes the next stop count
        // ten minutes. The caller taps again, or starts another timer, to stop it.
        riga(produzione, posizione).findViewById(timer).performClick();
        SharedPreferences gol = app.getSharedPreferences("GOL", Context.MODE_PRIVATE);
        gol.edit().putLong("startTime", gol.getLong("startTime", 0) - 600_000).apply();
    }

    /**
     * Two ten-minute runs on step 1's processing timer, with step 2 given to operator 2 so that
     * row 0 is step 1.
     */
    @Test
    public void dueStopDelTimerDiLavorazioneSommanoIlTempoPerPezzo() {
        server.store().put("AttivitaProduzione", Map.of("idAttivitaProduzione", "2", "idOperatoreAttivita", "2"));
        ProduzioneActivity produzione = apriProduzione();
        // Each run is started, aged ten minutes and stopped. The second stop must add to the
        // first: 1200 s over 2 pieces gives 600.
        for (int volta = 0; volta < 2; volta++) {
            dieciMinuti(produzione, 0, R.id.btnTimerLavorazione);
            riga(produzione, 0).findViewById(R.id.btnTimerLavorazione).performClick();
            attendi();
        }
        // 20 minutes for an order of 2 pieces
        assertEquals(600, (int) locale("select tempoLavorazioneSecondi from AttivitaProduzione where idAttivitaProduzione = 1").getAsInteger("tempoLavorazioneSecondi"));
    }

    /**
     * An order whose detail row has quantity 0 still stores the time.
     */
    @Test
    public void timerDiLavorazioneDiUnOrdineSenzaQuantita() {
        server.store().put("AttivitaProduzione", Map.of("idAttivitaProduzione", "2", "idOperatoreAttivita", "2"));
        // With quantity 0, ten minutes are stored as the full 600 s rather than being divided by
        // the quantity.
        server.store().put("OrdiniProduzioneDettaglio", Map.of("idOrdiniProduzioneDettaglio", "1", "qta", "0"));
        ProduzioneActivity produzione = apriProduzione();
        dieciMinuti(produzione, 0, R.id.btnTimerLavorazione);
        riga(produzione, 0).findViewById(R.id.btnTimerLavorazione).performClick();
        attendi();
        assertEquals(600, (int) locale("select tempoLavorazioneSecondi from AttivitaProduzione where idAttivitaProduzione = 1").getAsInteger("tempoLavorazioneSecondi"));
    }

    /**
     * The screen is closed while its timer runs, and the main looper must have nothing of it left
     * scheduled for later.
     */
    @Test
    public void timerInCorsoNonRestaInCodaDopoLaSchermataChiusa() {
        tocca(avvia(), R.string.activity_menu_produzione);
        // A controller, not prossima, lets the test pause, stop and destroy the screen itself.
        ActivityController<ProduzioneActivity> produzione = Robolectric.buildActivity(ProduzioneActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        attendi();
        riga(produzione.get(), 0).findViewById(R.id.btnTimerLavorazione).performClick();
        produzione.pause().stop().destroy(); // the user leaves the screen with the timer running
        // nothing of the screen is left to run later on the main thread (its timer ticked every 500 ms)
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis());
    }

    /**
     * Starting another step's setup timer stops the running one and books its time for every
     * operator of that step.
     */
    @Test
    public void timerDiUnAltraFaseFermaQuelloAvviatoConISuoiOperatori() {
        // Step 1 is worked by 2 operators.
        server.store().put("AttivitaProduzione", Map.of("idAttivitaProduzione", "1", "numeroOperatori", "2"));
        ProduzioneActivity produzione = apriProduzione();
        dieciMinuti(produzione, 0, R.id.btnTimerAttrezzaggio);
        // Step 1 is the running step. Once row 1's timer takes over, step 1 must store 600 s × 2
        // operators = 1200 s.
        assertEquals(1, app.getSharedPreferences("GOL", Context.MODE_PRIVATE).getInt("idAttTimer", 0));
        riga(produzione, 1).findViewById(R.id.btnTimerAttrezzaggio).performClick(); // its timer starts: no idling after it
        // 10 minutes of two operators
        assertEquals(1200, (int) locale("select tempoAttrezzaggioSecondi from AttivitaProduzione where idAttivitaProduzione = 1").getAsInteger("tempoAttrezzaggioSecondi"));
    }

    /**
     * Cancelling the completion dialog and then leaving with Annulla still keeps what was saved.
     */
    @Test
    public void pezziSalvatiEPopupAnnullatoAggiornanoLaLista() {
        // The 4 pieces already saved on step 2 remain, and the result stays OK so that the list
        // can refresh.
        CompilaPezziProduzione pezzi = ultimaFaseChiusa();
        ShadowDialog.getLatestDialog().cancel(); // the order's completion is left for later
        attendi();
        tocca(pezzi, R.string.annulla);
        assertEquals(4, (int) locale("select numPezziProdotti from AttivitaProduzione where idAttivitaProduzione = 2").getAsInteger("numPezziProdotti"));
        assertEquals(Activity.RESULT_OK, shadowOf(pezzi).getResultCode());
    }

    /**
     * A save with no network neither withdraws stock nor closes the screen.
     */
    @Test
    public void prelievoDiMagazzinoSenzaReteNonChiudeLaSchermata() {
        ProduzioneActivity produzione = apriProduzione();
        riga(produzione, 0).findViewById(R.id.btnMagazzino).performClick();
        MagazzinoProdActivity magazzino = prossima(MagazzinoProdActivity.class);
        ListView materiali = disposta(magazzino.findViewById(R.id.listViewMateriali));
        ((CheckBox) materiale(materiali, "TUBO-20").findViewById(R.id.checkConferma)).setChecked(true);
        // Setting no active network makes the save stop with the connection dialog. The screen
        // stays open and the server's stock stays 500.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tocca(magazzino, R.string.salva);
        assertTrue(!magazzino.isFinishing());
        assertEquals(app.getString(R.string.connessione_non_disponibile), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("500", server.store().row("MagazzinoArticoli", "1").get("giacenzaAttuale"));
    }

    /**
     * With no bill for the order's product, the warehouse list has no adapter, and typing a search
     * must leave it that way without failing.
     */
    @Test
    public void prelievoDiMagazzinoSenzaDistintaAccettaLaRicerca() {
        // Bill rows 1 and 2 are moved to product 9, so the order's product has no bill rows.
        server.store().put("AssDistintaBase", Map.of("idAssDistintaBase", "1", "idProdotto", "9"));
        server.store().put("AssDistintaBase", Map.of("idAssDistintaBase", "2", "idProdotto", "9"));
        ProduzioneActivity produzione = apriProduzione();
        riga(produzione, 0).findViewById(R.id.btnMagazzino).performClick();
        MagazzinoProdActivity magazzino = prossima(MagazzinoProdActivity.class);
        scrivi(magazzino, R.id.editRicerca, "TUBO");
        assertEquals(null, ((ListView) magazzino.findViewById(R.id.listViewMateriali)).getAdapter());
    }

    /**
     * A product already in the bill's alternative group is refused as an equivalent.
     */
    @Test
    public void materialeEquivalenteGiaNelGruppoSenzaFlag() throws InterruptedException {
        // Bill rows 1 and 2 share the alternative group GRP, and row 2 has an empty equivalent
        // flag. Picking the "Tubo" suggestion as equivalent of the valve is refused.
        server.store().put("Ditte", Map.of("idDitta", "1", "aggiuntaProdEquivalenteProduzione", "1"));
        server.store().put("AssDistintaBase", Map.of("idAssDistintaBase", "1", "RaggAlternativa", "GRP"));
        server.store().put("AssDistintaBase", Map.of("idAssDistintaBase", "2", "RaggAlternativa", "GRP", "alternativaEquivalente", ""));
        ProduzioneActivity produzione = apriProduzione();
        riga(produzione, 0).findViewById(R.id.btnMagazzino).performClick();
        MagazzinoProdActivity magazzino = prossima(MagazzinoProdActivity.class);
        ListView materiali = disposta(magazzino.findViewById(R.id.listViewMateriali));
        materiale(materiali, "VALV-01").findViewById(R.id.btnAddMatEquivalente).performClick();
        MaterialeEquivalentePopUp equivalente = prossima(MaterialeEquivalentePopUp.class);
        suggerimento(equivalente.findViewById(R.id.editTextMateriali), "Tubo");
        tocca(equivalente, R.string.salva);
        assertEquals("Prodotto già presente nella distinta materiale del prodotto da produrre.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The refusal writes nothing: the server still has a single bill row with sub-product 2.
        assertEquals(1, server.store().where("AssDistintaBase", "idSottoProdotto", "2").size());
    }
}
