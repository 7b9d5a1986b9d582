/*
 * Drives the app's warehouse screens end to end under Robolectric: picking, transfers, returns
 * from site, stock adjustment, material lists and requests. Each test seeds rows into the server's
 * store as maps before avvia or accedi, walks the screens as a user would, then checks the
 * server's store, the local database through DatabaseHandler or locale, toasts and dialogs. The
 * private helpers chain the navigation: magazzino opens an entry of the Magazzino menu, prelievo
 * adds the customer and the body page, scegliSuggerimento and leggiCodice feed input the way a
 * finger or a hardware scanner would, and rapportino with rigaRapportino reach a saved report's
 * lines. Reports saved on the device and not yet synced are found by a negative idRapportino or
 * idRapportinoDettaglio.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.outlink.gol.tables.DatabaseHandler;

/** The warehouse: the Magazzino menu and the material screens, against the stand-in server. */
public class MagazzinoTest extends AppTest {

    /** From the menu's Magazzino tile, the item at this place of the list. */
    private void magazzino(int voce) {
        // Voce is the zero-based position picked from the list the tile opens. Going by the
        // screens the tests expect next, 0 is picking for a site, 1 is a transfer, 2 is picking
        // for processing, 3 is a return from site and 4 is the stock situation.
        tocca(menu, R.string.activity_menu_magazzino);
        scegli(voce);
    }

    /** Reads shipment 1 with the camera; the screen moves on to its body page. */
    private void scansionaLaSpedizione1(Activity schermata) {
        // The camera permission is granted before the tap, because reading the shipment code goes
        // through the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tocca(schermata, R.string.activity_prelievo_materiale_scansiona_spedizione);
        leggi(schermata, "1");
        // Reaching pager page 1 shows that shipment 1 has been read. Callers look at the body's
        // list only after this, so the wait keeps them from reading an empty list.
        aspetta(() -> ((ViewPager) schermata.findViewById(R.id.pager)).getCurrentItem() == 1);
    }

    /** Types into an autocomplete field and picks the first suggestion holding the text. */
    private void scegliSuggerimento(AutoCompleteTextView campo, String testo) {
        // Setting the text starts the field's filtering. The wait that follows comes before the
        // adapter is read, so the suggestions for this text are in it.
        campo.setText(testo);
        attendi();
        ListAdapter adapter = campo.getAdapter();
        // onItemClick needs an AdapterView as its parent. A throwaway ListView on the same adapter
        // takes the place of the dropdown, and the position is passed as the row id too.
        ListView lista = new ListView(campo.getContext());
        lista.setAdapter(adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            // The match is a substring test on each item's toString, and the first hit wins. For
            // example, "Rossi" picks the first customer whose text holds Rossi. If nothing
            // matches, the AssertionError names the searched text.
            if (adapter.getItem(i).toString().contains(testo)) {
                campo.getOnItemClickListener().onItemClick(lista, adapter.getView(i, null, lista), i, i);
                attendi();
                return;
            }
        }
        throw new AssertionError("no suggestion " + testo);
    }

    /** A hardware scanner types the code into the barcode field and sends Enter. */
    private void leggiCodice(Activity activity, String codice) {
        // The code goes into the barcode field itself, not into the article autocomplete, so the
        // screen handles it as a scan.
        EditText campo = activity.findViewById(R.id.codiceBarre);
        campo.setText(codice);
        // Only the key-down of Enter is sent. The tests that scan and then save depend on the
        // screen acting on that single event.
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        attendi();
    }

    /** The jobs' list from the menu, and the row of one job. */
    private View rigaAttivita(int idAttivita) {
        // The jobs' list is opened anew on each call, so the row is read from a fresh screen.
        return rigaAttivita(elencoAttivita(), idAttivita);
    }

    /** A site manager's material list of job 1 (section LIMAT), from the jobs' list. */
    private ListaMaterialeActivity listaMateriale() {
        // Turning on section LIMAT and making user type 1 a site manager must happen before avvia.
        // The job row's material-list button is clicked right after startup and depends on both
        // rows.
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        server.store().put("ProfiloUtenze", Map.of("idTipoUtenza", "1", "ResponsabileCantiere", "1"));
        avvia();
        rigaAttivita(1).findViewById(R.id.buttonListaMateriale).performClick();
        return prossima(ListaMaterialeActivity.class);
    }

    /** From the reports' list, the report with this description. */
    private VistaRapportinoActivity rapportino(String descrizione) {
        tocca(menu, R.string.activity_menu_rapportini);
        RapportiniActivity rapportini = prossima(RapportiniActivity.class);
        // Each row of this list is a ContentValues. The match on "descrizione" is exact, so
        // callers pass the full text, including the localized picking prefix.
        ListView lista = rapportini.findViewById(R.id.listViewRapportini);
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            if (descrizione.equals(((ContentValues) lista.getAdapter().getItem(i)).getAsString("descrizione"))) {
                // The clicked row's view is passed as null. Only the position and id reach the
                // list's click handling.
                lista.performItemClick(null, i, i);
                return prossima(VistaRapportinoActivity.class);
            }
        throw new AssertionError("no report " + descrizione);
    }

    /** A line of the report on screen, as its list shows it. */
    private View rigaRapportino(VistaRapportinoActivity vista, int gruppo, int riga) {
        ExpandableListView lista = vista.findViewById(R.id.listViewDettRapportino);
        // The child view is built straight from the adapter with no recycled view. A line can be
        // read this way even when its group is not expanded on screen.
        return lista.getExpandableListAdapter().getChildView(gruppo, riga, false, null, lista);
    }

    /** The picking screen from the menu's list, with the customer chosen, on its body page. */
    private PrelievoMateriale prelievo(int voce) {
        magazzino(voce);
        PrelievoMateriale prelievo = prossima(PrelievoMateriale.class);
        // The customer is picked through the suggestion that holds "Rossi". Later tests read this
        // choice as idAnagrafica 2.
        scegliSuggerimento(prelievo.findViewById(R.id.autoCompleteCliente), "Rossi");
        ((ViewPager) prelievo.findViewById(R.id.pager)).setCurrentItem(1);
        // The pager is moved to page 1 by hand, the body where material lines are added, and the
        // wait lets the page settle before callers touch its fields.
        attendi();
        return prelievo;
    }

    @Test
    public void prelievoPerCantiereCreaIlRapportinoDiMaterialeELoSincronizza() {
        // Picking for a site with a chosen depot, one typed line and one scanned line, then a sync
        // that must carry everything to the server.
        avvia();
        PrelievoMateriale prelievo = prelievo(0);
        // The depot comes from SelezioneDepositiActivity. Its dropdown's first entry is saved and
        // handed back to the picking screen, and the asserts below read that choice as depot 1.
        prelievo.findViewById(R.id.editText_deposito).performClick();
        SelezioneDepositiActivity selezione = prossima(SelezioneDepositiActivity.class);
        selezione.findViewById(R.id.depositoTxt).performClick();
        scegli(0);
        tocca(selezione, R.string.salva);
        restituisci(selezione, prelievo);
        // Two lines go into the body: VALV typed with quantity 2, then a scanned code. That is why
        // RapportiniDettaglio must hold 2 rows.
        scegliSuggerimento(prelievo.findViewById(R.id.editTextMateriali), "VALV");
        scrivi(prelievo, R.id.editTextQta, "2");
        prelievo.findViewById(R.id.addRigaBtn).performClick();
        leggiCodice(prelievo, "8001234567890");
        tocca(prelievo, R.string.salva);
        // A successful save closes the screen, and what it wrote is then checked in the local
        // database.
        assertTrue(prelievo.isFinishing());

        DatabaseHandler db = new DatabaseHandler(app);
        // The unsynced report is picked out by its negative id. Its description is the localized
        // picking text followed by the kind of picking.
        ContentValues rapp = db.getRecord("select * from Rapportini where idRapportino < 0");
        assertEquals(app.getString(R.string.prelievo_materiale_magazzino) + ": per cantiere", rapp.getAsString("descrizione"));
        assertEquals(2, (int) rapp.getAsInteger("idAnagrafica"));
        assertEquals(1, (int) rapp.getAsInteger("idDeposito"));
        assertEquals(2, db.eseguiQuery("select * from RapportiniDettaglio where idRapportino = ?", new String[]{rapp.getAsString("idRapportino")}).size());
        // A single depot association is expected: depot 1 with quantity 2, the typed VALV line.
        ContentValues deposito = db.getRecord("select * from AssRigaRappDeposito");
        assertEquals("1", deposito.getAsString("idDeposito"));
        assertEquals(2.0, deposito.getAsDouble("qta"), 0);
        db.close();

        tocca(menu, R.string.activity_menu_sincronizza);
        // The sync from the menu asks for confirmation, and the positive button sends the data.
        rispondi(AlertDialog.BUTTON_POSITIVE);
        // On the server the report is looked up by description, because its id there is not the
        // local negative one. Its 2 lines and its one depot row must follow it.
        Map<String, String> inviato = server.store().where("Rapportini", "descrizione", rapp.getAsString("descrizione")).get(0);
        List<Map<String, String>> righe = server.store().where("RapportiniDettaglio", "idRapportino", inviato.get("idRapportino"));
        assertEquals(2, righe.size());
        assertEquals(1, server.store().rows("AssRigaRappDeposito").size());
    }

    @Test
    public void prelievoConUnaRigaDiDepositoSenzaQuantitaTieneLaQuantitaDellaRiga() {
        // A depot row added without a quantity must not change the line it belongs to.
        avvia();
        PrelievoMateriale prelievo = prelievo(0);
        scegliSuggerimento(prelievo.findViewById(R.id.editTextMateriali), "VALV");
        scrivi(prelievo, R.id.editTextQta, "2");
        prelievo.findViewById(R.id.addRigaBtn).performClick();
        // The button on the first material line opens that line's depot rows in RigaDeposito.
        riga(prelievo.findViewById(R.id.listViewMateriali), 0).findViewById(R.id.button).performClick();
        RigaDeposito depositi = prossima(RigaDeposito.class);
        tocca(depositi, R.string.aggiungi); // the quantity field left empty
        tocca(depositi, R.string.salva);
        restituisci(depositi, prelievo);
        // Back on the picking screen the line still shows 2. Its depot row with an empty quantity
        // does not overwrite the 2 typed before.
        ContentValues materiale = (ContentValues) ((ListView) prelievo.findViewById(R.id.listViewMateriali)).getAdapter().getItem(0);
        assertEquals(2.0, materiale.getAsDouble("quantita"), 0);
    }

    @Test
    public void prelievoPerLavorazioneSalvaIlRapportinoDiLavorazione() {
        avvia();
        // Entry 2 of the Magazzino list, with Rossi chosen, and a single scanned code as the only
        // line.
        PrelievoMateriale prelievo = prelievo(2);
        leggiCodice(prelievo, "8001234567891");
        tocca(prelievo, R.string.salva);
        ContentValues rapp = locale("select * from Rapportini where idRapportino < 0");
        assertEquals(app.getString(R.string.prelievo_materiale_magazzino) + ": per lavorazione", rapp.getAsString("descrizione"));
        // The single line holds product 3, which this scanned code resolves to here.
        assertEquals("3", locale("select idProdotto from RapportiniDettaglio where idRapportino = ?", rapp.getAsString("idRapportino")).getAsString("idProdotto"));
    }

    @Test
    public void prelievoPerUnClienteSenzaCommesseNonTieneLaCommessaDelPrecedente() {
        // An extra company link of kind C, for idAnagrafica 4, is seeded before startup.
        server.store().put("AssDittaAnagrafica", Map.of("idDitta", "1", "idAnagrafica", "4", "tipo", "C"));
        avvia();
        PrelievoMateriale prelievo = prelievo(0); // Rossi, with his order chosen
        // The customer is switched after Rossi's order was set. The null record below shows that
        // the save then stores no report, so the earlier order did not carry over to the new
        // customer.
        scegliSuggerimento(prelievo.findViewById(R.id.autoCompleteCliente), "Bianchi");
        leggiCodice(prelievo, "8001234567891");
        tocca(prelievo, R.string.salva);
        assertEquals(null, locale("select * from Rapportini where idRapportino < 0"));
    }

    @Test
    public void trasferimentoSpostaLaGiacenzaTraIDepositi() {
        avvia();
        magazzino(1);
        TrasferimentoMateriale trasferimento = prossima(TrasferimentoMateriale.class);
        // Salva is pressed once before any line exists. The body is filled next, and a second
        // Salva stores the transfer.
        tocca(trasferimento, R.string.salva);
        scegliSuggerimento(trasferimento.findViewById(R.id.editTextMateriali), "VALV");
        scrivi(trasferimento, R.id.editTextQta, "3");
        trasferimento.findViewById(R.id.addRigaBtn).performClick();
        tocca(trasferimento, R.string.salva);
        // Success shows the document-created toast and closes the screen.
        assertEquals(app.getString(R.string.documento_creato), ShadowToast.getTextOfLatestToast());
        assertTrue(trasferimento.isFinishing());
        // Worked numbers: 3 units move, row 2 falls to 37 and row 5 rises to 9, so they held 40
        // and 6 before.
        assertEquals("37", server.store().row("MagazzinoArticoli", "2").get("giacenzaAttuale"));
        assertEquals("9", server.store().row("MagazzinoArticoli", "5").get("giacenzaAttuale"));
        // The local copy of row 5 must agree with the server's 9.
        assertEquals(9.0, locale("select giacenzaAttuale from MagazzinoArticoli where idMagazzinoArticoli = 5").getAsDouble("giacenzaAttuale"), 0);
    }

    @Test
    public void trasferimentoConIDepositiInvertitiDalCorpo() {
        avvia();
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            db.eseguiQuery("update Depositi set idCategoriaDeposito = null"); // the depots are picked from a dropdown
        }
        magazzino(1);
        TrasferimentoMateriale trasferimento = prossima(TrasferimentoMateriale.class);
        tocca(trasferimento, R.string.salva);
        // the body's source becomes the site (3), then the swap sends from the van (2) to the site
        scegliSuggerimento(trasferimento.findViewById(R.id.editText_deposito), "Cantiere");
        // The swap button belongs to the body fragment, so it is reached through fragmentCorpo's
        // view rather than the activity.
        trasferimento.fragmentCorpo.getView().findViewById(R.id.buttonInvertiDepositi).performClick();
        scegliSuggerimento(trasferimento.findViewById(R.id.editTextMateriali), "VALV");
        scrivi(trasferimento, R.id.editTextQta, "3");
        trasferimento.findViewById(R.id.addRigaBtn).performClick();
        tocca(trasferimento, R.string.salva);
        // Row 5 falls from 6 to 3 while row 2 keeps its 40. After the swap the 3 units leave row
        // 5, where the plain transfer took them from row 2.
        assertEquals("3", server.store().row("MagazzinoArticoli", "5").get("giacenzaAttuale"));
        assertEquals("40", server.store().row("MagazzinoArticoli", "2").get("giacenzaAttuale"));
    }

    @Test
    public void trasferimentoDiUnaDittaSenzaDepositoPredefinitoNonTieneQuelloDiPrima() {
        avvia();
        magazzino(1);
        prossima(TrasferimentoMateriale.class).onBackPressed(); // its source was the company's default, 1
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            // Clearing the company's default depot after the first visit checks that the next
            // screen does not keep the source it set on that visit.
            db.eseguiQuery("update Ditte set idDeposito = null");
        }
        magazzino(1);
        TrasferimentoMateriale trasferimento = prossima(TrasferimentoMateriale.class);
        tocca(trasferimento, R.string.salva);
        // With no source depot, saving must stop at the warning to fill in the fields.
        assertEquals(app.getString(R.string.avviso_compilazione_campi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resoDaCantiereRiportaLaGiacenzaEScriveIlRapportino() {
        avvia();
        magazzino(3);
        ResoCantiere reso = prossima(ResoCantiere.class);
        scegliSuggerimento(reso.findViewById(R.id.autoCompleteCliente), "Rossi");
        // The kind of return comes from the spinner, its second entry.
        reso.findViewById(R.id.spinnerTipoReso).performClick();
        scegli(1);
        // As in the transfer, Salva is pressed before the scan and again after it to store the
        // return.
        tocca(reso, R.string.salva);
        leggiCodice(reso, "8001234567890");
        tocca(reso, R.string.salva);
        assertEquals(app.getString(R.string.operazione_terminata_correttamente), ShadowToast.getTextOfLatestToast());
        assertTrue(reso.isFinishing());
        // Worked numbers: 20 units come back from row 6, which drops to 0, into row 1, which rises
        // from 500 to 520.
        assertEquals("0", server.store().row("MagazzinoArticoli", "6").get("giacenzaAttuale"));
        assertEquals("520", server.store().row("MagazzinoArticoli", "1").get("giacenzaAttuale"));
        assertEquals(520.0, locale("select giacenzaAttuale from MagazzinoArticoli where idMagazzinoArticoli = 1").getAsDouble("giacenzaAttuale"), 0);
        // The return's report line is joined to its report, so the customer can be read next to
        // the line's own fields.
        ContentValues riga = locale("select RapportiniDettaglio.*, Rapportini.idAnagrafica as cliente from RapportiniDettaglio "
                + "inner join Rapportini on Rapportini.idRapportino = RapportiniDettaglio.idRapportino where Rapportini.descrizione = 'Reso da cantiere'");
        assertEquals(-20.0, riga.getAsDouble("Quantita"), 0);
        assertEquals(1, (int) riga.getAsInteger("idOrdinePreventivoDettaglio"));
        assertEquals(2, (int) riga.getAsInteger("cliente"));
    }

    @Test
    public void situazioneMagazzinoMostraLeGiacenzeEIlMagazziniereLeRettifica() throws Exception {
        // This test sets up and logs in a separate user instead of calling avvia, and this is the
        // user whose stock adjustment is checked below.
        primaConfigurazione("luca", "pw2");
        menu = accedi("luca", "pw2");
        magazzino(4);
        SituazioneMagazzinoArticoli situazione = prossima(SituazioneMagazzinoArticoli.class);
        AutoCompleteTextView articoli = situazione.findViewById(R.id.editTextMateriali);
        // Scanning waits until the article field has its adapter. Otherwise the code could arrive
        // before the screen can resolve it.
        aspetta(() -> articoli.getAdapter() != null);
        leggiCodice(situazione, "8001234567891");
        // The first row is Magazzino centrale with 40, out of 4 depot rows shown for the scanned
        // article.
        View prima = riga(situazione.findViewById(R.id.listViewDatiMagazzino), 0);
        assertEquals("Magazzino centrale", ((TextView) prima.findViewById(R.id.txtDeposito)).getText().toString());
        assertEquals("40", ((TextView) prima.findViewById(R.id.txtGiacenza)).getText().toString());
        assertEquals(4, ((ListView) situazione.findViewById(R.id.listViewDatiMagazzino)).getAdapter().getCount());

        prima.findViewById(R.id.buttonRettificaGiacenza).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialogo).getView()).setText("35");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendi();
        // Server row 2 goes from 40 to 35. The list row is fetched again, because the old view
        // would not show the refreshed value.
        assertEquals("35", server.store().row("MagazzinoArticoli", "2").get("giacenzaAttuale"));
        assertEquals("35", ((TextView) riga(situazione.findViewById(R.id.listViewDatiMagazzino), 0).findViewById(R.id.txtGiacenza)).getText().toString());
    }

    @Test
    public void inManutenzioneGliArticoliPrelevatiPerIlRapportinoSiRiconsegnano() {
        // Seeded before startup: company licence MAN, section LIMAT, a material expense type 63,
        // and product 3 tied to that type.
        server.store().put("Ditte", Map.of("idDitta", "1", "sottoLicenza", "MAN"));
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        server.store().put("TipologiaSpese", Map.of("idTipologiaSpesa", "63", "TipologiaSpesa", "Materiale", "Materiale", "1", "idDitta", "1"));
        server.store().put("Prodotti", Map.of("idProdotto", "3", "idTipologiaSpesa", "63"));
        avvia();
        // The warehouse button on job 2's row offers a choice, and entry 0 opens picking for that
        // job.
        rigaAttivita(2).findViewById(R.id.buttonPrelievoMagazzino).performClick();
        scegli(0);
        PrelievoMateriale prelievo = prossima(PrelievoMateriale.class);
        leggiCodice(prelievo, "8001234567891");
        // The same code read twice gives job 2's new line a quantity of 2.
        leggiCodice(prelievo, "8001234567891");
        tocca(prelievo, R.string.salva);
        ContentValues riga = locale("select * from RapportiniDettaglio where idAttivita = 2 and idRapportinoDettaglio < 0");
        assertEquals(2.0, riga.getAsDouble("Quantita"), 0);

        rigaAttivita(2).findViewById(R.id.buttonPrelievoMagazzino).performClick();
        // Entry 3 of the same choice opens the screen for handing articles back.
        scegli(3);
        RiconsegnaArticoli riconsegna = prossima(RiconsegnaArticoli.class);
        View vista = riga(riconsegna.findViewById(R.id.listView), 0);
        ((CheckBox) vista.findViewById(R.id.chkRiconsegna)).setChecked(true);
        ((EditText) vista.findViewById(R.id.quantita)).setText("1");
        // Ticking the first row and handing back 1 lowers the line from 2 to 1. The line is read
        // again by its own id to check this.
        tocca(riconsegna, R.string.salva);
        assertTrue(riconsegna.isFinishing());
        riga = locale("select * from RapportiniDettaglio where idRapportinoDettaglio = ?", riga.getAsString("idRapportinoDettaglio"));
        assertEquals(1.0, riga.getAsDouble("Quantita"), 0);
    }

    @Test
    public void listaMaterialeInviaLaRichiestaDiUnaRiga() throws Exception {
        // Only the rows whose code holds VALV are ticked for the request.
        ListaMaterialeActivity lista = listaMateriale();
        ListView righe = lista.findViewById(R.id.listViewListaMateriale);
        for (int i = 0; i < righe.getAdapter().getCount(); i++) {
            View vista = riga(lista.findViewById(R.id.listViewListaMateriale), i);
            if (((TextView) vista.findViewById(R.id.txtCodice)).getText().toString().contains("VALV"))
                ((CheckBox) vista.findViewById(R.id.checkRichiesta)).setChecked(true);
        }
        tocca(lista, R.string.activity_lista_materiale_invia_richiesta);
        OpzioniListaMateriale opzioni = prossima(OpzioniListaMateriale.class);
        AutoCompleteTextView articoli = opzioni.findViewById(R.id.editTextMateriali);
        // The options screen waits for its article adapter before the note is typed and the
        // request sent.
        aspetta(() -> articoli.getAdapter() != null);
        scrivi(opzioni, R.id.editNote, "per la posa");
        tocca(opzioni, R.string.activity_lista_materiale_invia_richiesta);
        restituisci(opzioni, lista);
        prossima(ListaRichiesteAcitivty.class);
        // The request is found on the server by its note. It belongs to job 1, and its line is
        // product 3 with quantity 10.
        Map<String, String> richiesta = server.store().where("RichiestaMateriale", "note", "per la posa").get(0);
        assertEquals("1", richiesta.get("idAttivita"));
        Map<String, String> dettaglio = server.store().where("RichiestaMaterialeDettaglio", "idRichiestaMateriale", richiesta.get("idRichiestaMateriale")).get(0);
        assertEquals("3", dettaglio.get("idProdotto"));
        assertEquals("10", dettaglio.get("qta"));
        DatabaseHandler db = new DatabaseHandler(app);
        // The sent request must also exist once in the local database.
        assertEquals(1, db.eseguiQuery("select * from RichiestaMateriale where note = 'per la posa'", null).size());
        db.close();
    }

    @Test
    public void listaRichiesteAnnullaLaRichiestaScelta() throws Exception {
        // Request 69 is seeded with state 1 and the current date, for job 1 and company 1.
        server.store().put("RichiestaMateriale", Map.of("idRichiestaMateriale", "69", "dataRichiesta", stubs.server.Store.data(stubs.server.Store.adesso()), "idContattoRichiedente", "1",
                "idStatoRichiestaMateriale", "1", "note", "da annullare", "idAttivita", "1", "idDitta", "1"));
        ListaMaterialeActivity lista = listaMateriale();
        tocca(lista, R.string.activity_lista_materiale_lista_richieste);
        ListaRichiesteAcitivty richieste = prossima(ListaRichiesteAcitivty.class);
        ExpandableListView gruppi = richieste.findViewById(R.id.listaRichieste);
        ExpandableListAdapter adapter = gruppi.getExpandableListAdapter();
        int posizione = -1;
        // The group holding request 69 is found by its id. If there is more than one, the last
        // match is kept.
        for (int i = 0; i < adapter.getGroupCount(); i++)
            if ("69".equals(((ContentValues) adapter.getGroup(i)).getAsString("idRichiestaMateriale")))
                posizione = i;
        ((CheckBox) adapter.getGroupView(posizione, false, null, gruppi).findViewById(R.id.checkBoxSeleziona)).setChecked(true);
        tocca(richieste, R.string.activity_lista_richieste_annulla_richieste);
        // The cancel is waited on through its success toast, because the store is only checked
        // after it.
        aspetta(() -> app.getString(R.string.operazione_terminata_correttamente).equals(ShadowToast.getTextOfLatestToast()));
        // Request 69 moves to state 6 on the server and locally, while request 1 keeps state 3, so
        // only the ticked request changes.
        assertEquals("6", server.store().row("RichiestaMateriale", "69").get("idStatoRichiestaMateriale"));
        assertEquals("3", server.store().row("RichiestaMateriale", "1").get("idStatoRichiestaMateriale"));
        assertEquals("6", locale("select idStatoRichiestaMateriale from RichiestaMateriale where idRichiestaMateriale = 69").getAsString("idStatoRichiestaMateriale"));
    }

    @Test
    public void giacenzaDelFurgoneEntraNelRapportino() {
        avvia();
        PrelievoMateriale prelievo = prelievo(0);
        prelievo.findViewById(R.id.editText_deposito).performClick();
        SelezioneDepositiActivity selezione = prossima(SelezioneDepositiActivity.class);
        selezione.findViewById(R.id.depositoTxt).performClick();
        // Entry 2 of the depot dropdown is chosen here. The stock list opened below reads its row
        // 5.
        scegli(2);
        tocca(selezione, R.string.salva);
        restituisci(selezione, prelievo);
        leggiCodice(prelievo, "8001234567890");
        tocca(prelievo, R.string.salva);

        VistaRapportinoActivity vista = rapportino(app.getString(R.string.prelievo_materiale_magazzino) + ": per cantiere");
        // The saved report is opened by description, and the depot-stock icon on its first line is
        // tapped.
        rigaRapportino(vista, 0, 0).findViewById(R.id.imageGiacenzaDeposito).performClick();
        // the screen asks the server (over https) for each article's last picking date and keeps it
        server.store().put("MagazzinoArticoli", Map.of("idMagazzinoArticoli", "5", "dataPrelievo", "01/02/2020 08:30:00"));
        ListaGiacenzaDeposito giacenze = prossima(ListaGiacenzaDeposito.class);
        // The server's day/month/year time text is kept locally as year-first digits with no
        // separators.
        assertEquals("20200201083000", locale("select dataPrelievo from MagazzinoArticoli where idMagazzinoArticoli = 5").getAsString("dataPrelievo"));
        ListView lista = giacenze.findViewById(R.id.listViewGiacenze);
        // The van's stock shows 2 rows, and only the VALV-01 row is ticked for delivery.
        assertEquals(2, lista.getAdapter().getCount());
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View vistaRiga = riga(giacenze.findViewById(R.id.listViewGiacenze), i);
            if (((TextView) vistaRiga.findViewById(R.id.txtCodProdotto)).getText().toString().equals("VALV-01"))
                vistaRiga.findViewById(R.id.chkConsegna).performClick();
        }
        tocca(giacenze, R.string.activity_lista_giacenza_depositi_inserisci);
        assertTrue(giacenze.isFinishing());
        ContentValues nuova = locale("select RapportiniDettaglio.* from RapportiniDettaglio inner join Rapportini on Rapportini.idRapportino = "
                + "RapportiniDettaglio.idRapportino where Rapportini.idRapportino < 0 and RapportiniDettaglio.idProdotto = 3");
        // The inserted line for product 3 carries 6. That matches the 6 that row 5 holds, as the
        // transfer tests work out.
        assertEquals(6.0, nuova.getAsDouble("Quantita"), 0);
    }

    @Test
    public void materialeDellOrdineEntraNelRapportinoDelLavoro() {
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        server.store().put("ProfiloUtenze", Map.of("idTipoUtenza", "1", "ResponsabileCantiere", "1"));
        avvia();
        // Picking from job 1's row stores a report that the order-material icon then opens.
        rigaAttivita(1).findViewById(R.id.buttonPrelievoMagazzino).performClick();
        scegli(0);
        PrelievoMateriale prelievo = prossima(PrelievoMateriale.class);
        leggiCodice(prelievo, "8001234567890");
        tocca(prelievo, R.string.salva);

        VistaRapportinoActivity vista = rapportino(app.getString(R.string.prelievo_materiale_magazzino) + ": per cantiere");
        // The order-material icon on the report's first line opens the list that can add the
        // order's material.
        rigaRapportino(vista, 0, 0).findViewById(R.id.imageListaMateriale).performClick();
        ListaMaterialePerRapportino lista = prossima(ListaMaterialePerRapportino.class);
        ListView righe = lista.findViewById(R.id.listViewListaMateriale);
        for (int i = 0; i < righe.getAdapter().getCount(); i++) {
            View vistaRiga = riga(lista.findViewById(R.id.listViewListaMateriale), i);
            if (((TextView) vistaRiga.findViewById(R.id.txtCodice)).getText().toString().contains("TUBO"))
                ((CheckBox) vistaRiga.findViewById(R.id.checkConsegna)).setChecked(true);
        }
        tocca(lista, R.string.activity_lista_materiale_consegna);
        assertTrue(lista.isFinishing());
        // The line picked from the job (the 25 still to report, one more scanned) grows to the 100 of the order's bill of materials.
        ContentValues tubo = locale("select * from RapportiniDettaglio where idRapportino < 0 and idProdotto = 2");
        assertEquals(100.0, tubo.getAsDouble("Quantita"), 0);
        assertEquals(1, (int) tubo.getAsInteger("idOrdinePreventivoDettaglio"));
    }

    @Test
    public void prelievoCaricaLaSpedizionePreparataDalCodiceLetto() throws Exception {
        avvia();
        magazzino(0);
        PrelievoMateriale prelievo = prossima(PrelievoMateriale.class);
        scansionaLaSpedizione1(prelievo);
        // Shipment 1 fills in the customer and the body with 2 lines, and no field is typed by
        // hand.
        assertEquals("Rossi Costruzioni Spa", ((EditText) prelievo.findViewById(R.id.autoCompleteCliente)).getText().toString());
        assertEquals(2, ((ListView) prelievo.findViewById(R.id.listViewMateriali)).getAdapter().getCount());
        tocca(prelievo, R.string.salva);
        assertTrue(prelievo.isFinishing());
        DatabaseHandler db = new DatabaseHandler(app);
        List<ContentValues> righe = db.eseguiQuery("select * from RapportiniDettaglio where idRapportino < 0 order by idProdotto", null);
        assertEquals(30.0, righe.get(0).getAsDouble("Quantita"), 0);
        assertEquals(2.0, righe.get(1).getAsDouble("Quantita"), 0);
        assertEquals(1, (int) righe.get(0).getAsInteger("idOrdinePreventivoDettaglio"));
        assertEquals(2, (int) db.getRecord("select idAnagrafica from Rapportini where idRapportino < 0").getAsInteger("idAnagrafica"));
        db.close();
    }

    @Test
    public void listaMaterialeAggiungeUnaNecessita() throws Exception {
        ListaMaterialeActivity lista = listaMateriale();
        lista.findViewById(R.id.imageAdd).performClick();
        OpzioniListaMateriale opzioni = prossima(OpzioniListaMateriale.class);
        AutoCompleteTextView articoli = opzioni.findViewById(R.id.editTextMateriali);
        aspetta(() -> articoli.getAdapter() != null);
        // A new need is added by hand: the CALD article, quantity 2 and a free description, then
        // Aggiungi.
        scegliSuggerimento(articoli, "CALD");
        scrivi(opzioni, R.id.quantitaAggiunta, "2");
        scrivi(opzioni, R.id.descrizione, "caldaia di scorta");
        opzioni.findViewById(R.id.textAggiungi).performClick();
        tocca(opzioni, R.string.activity_lista_materiale_invia_richiesta);
        restituisci(opzioni, lista);
        prossima(ListaRichiesteAcitivty.class);
        // The server line is found by its description. It must be product 4 with quantity 2, in a
        // request for job 1.
        Map<String, String> dettaglio = server.store().where("RichiestaMaterialeDettaglio", "descrizione", "caldaia di scorta").get(0);
        assertEquals("4", dettaglio.get("idProdotto"));
        assertEquals("2", dettaglio.get("qta"));
        assertEquals("1", server.store().row("RichiestaMateriale", dettaglio.get("idRichiestaMateriale")).get("idAttivita"));
        // The need is also written to the local material list of job 1, as product 4 with 2.
        assertEquals(2.0, locale("select Quantita from AttivitaMaterialeEvadibilita where idAttivita = 1 and idProdotto = 4").getAsDouble("Quantita"), 0);
    }

    @Test
    public void trasferimentoDellaSpedizioneSenzaGiacenzaMostraGliArticoliMancanti() throws Exception {
        avvia();
        magazzino(1);
        TrasferimentoMateriale trasferimento = prossima(TrasferimentoMateriale.class);
        scansionaLaSpedizione1(trasferimento);
        tocca(trasferimento, R.string.salva);
        // The site's depot holds 20 of the 30 pipes prepared: the server refuses, naming the article.
        String messaggio = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(messaggio, messaggio.startsWith(app.getString(R.string.errore_trasferimento)) && messaggio.contains("TUBO-20"));
        // The refusal leaves the screen open, and row 6 keeps its 20 because nothing was moved.
        assertFalse(trasferimento.isFinishing());
        assertEquals("20", server.store().row("MagazzinoArticoli", "6").get("giacenzaAttuale"));
    }

    @Test
    public void prelievoDalLavoroAggiornaLaSuaListaMaterialeSulServer() {
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        // The company flag MaterialePrelevatoInListaMaterialeAPP is set to 1 before startup. With
        // it, picking must update the job's material list.
        server.store().put("Ditte", Map.of("idDitta", "1", "MaterialePrelevatoInListaMaterialeAPP", "1"));
        avvia();
        rigaAttivita(2).findViewById(R.id.buttonPrelievoMagazzino).performClick();
        scegli(0);
        PrelievoMateriale prelievo = prossima(PrelievoMateriale.class);
        leggiCodice(prelievo, "8001234567891");
        tocca(prelievo, R.string.salva);
        assertTrue(prelievo.isFinishing());
        // On the server, job 2's material line is product 3 with qtaPrelievo 1, from the one scan,
        // and the local copy matches.
        Map<String, String> riga = server.store().where("AttivitaMaterialeEvadibilita", "idAttivita", "2").get(0);
        assertEquals("3", riga.get("idProdotto"));
        assertEquals("1", riga.get("qtaPrelievo"));
        assertEquals(1.0, locale("select qtaPrelievo from AttivitaMaterialeEvadibilita where idAttivita = 2 and idProdotto = 3").getAsDouble("qtaPrelievo"), 0);
    }

    /** A site manager's view of the order's material for the first line of a report. */
    private ListaMaterialePerRapportino materialeDelRapportino(String descrizione) {
        VistaRapportinoActivity vista = rapportino(descrizione);
        // As in the tests above, the order-material icon on the report's first line is the entry
        // point.
        rigaRapportino(vista, 0, 0).findViewById(R.id.imageListaMateriale).performClick();
        return prossima(ListaMaterialePerRapportino.class);
    }

    /** Ticks the rows of the material list whose code holds the text. */
    private void spunta(ListaMaterialePerRapportino lista, String codice) {
        ListView righe = lista.findViewById(R.id.listViewListaMateriale);
        for (int i = 0; i < righe.getAdapter().getCount(); i++) {
            // Each row is built through riga. Every row whose code holds the text is ticked, not
            // just the first.
            View vistaRiga = riga(righe, i);
            if (((TextView) vistaRiga.findViewById(R.id.txtCodice)).getText().toString().contains(codice))
                ((CheckBox) vistaRiga.findViewById(R.id.checkConsegna)).setChecked(true);
        }
    }

    @Test
    public void materialeDellOrdineSenzaDepositoChiedeIlDepositoUnaVoltaELoConsegna() {
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        server.store().put("ProfiloUtenze", Map.of("idTipoUtenza", "1", "ResponsabileCantiere", "1"));
        // Report 1 and the contact's mobile depot are both set to 0, so no depot is known when the
        // material is delivered.
        server.store().put("Rapportini", Map.of("idRapportino", "1", "idDeposito", "0"));
        server.store().put("AssociazioneContattiADitte", Map.of("idAssociazione", "1", "idDepositoMobile", "0"));
        avvia();
        ListaMaterialePerRapportino lista = materialeDelRapportino("Posa primo tratto");
        spunta(lista, "TUBO");
        tocca(lista, R.string.activity_lista_materiale_consegna);
        // The depot question is answered once, with Magazzino centrale. It becomes idDeposito 1 on
        // report 1, and the pipe line grows past its earlier 25.
        scegli("Magazzino centrale");
        assertTrue(lista.isFinishing());
        assertEquals(1, (int) locale("select idDeposito from Rapportini where idRapportino = 1").getAsInteger("idDeposito"));
        assertTrue(locale("select Quantita from RapportiniDettaglio where idRapportino = 1 and idProdotto = 2").getAsDouble("Quantita") > 25);
    }

    @Test
    public void materialeDellOrdineEntraNelRapportinoSenzaLavoroConIlSuoOrdineEIlCliente() throws Exception {
        server.store().put("ProfiloUtenze", Map.of("idTipoUtenza", "1", "ResponsabileCantiere", "1"));
        // the order line's bill of materials also holds a boiler, in stock at the site's depot
        server.store().put("AssDistintaBaseOrdiniPrevDett", Map.of("idAssDistintaBaseOrdiniPrevDett", "3", "idProdotto", "1", "idSottoProdotto", "4", "qta", "2",
                "idOrdinePreventivoDettaglio", "1", "idAttivita", "", "qtaSpeditaDB", "0"));
        // Stock row 8 holds 2 boilers, product 4, at depot 3, the site's depot.
        server.store().put("MagazzinoArticoli", Map.of("idMagazzinoArticoli", "8", "idProdotto", "4", "idDeposito", "3", "idDitta", "1", "giacenzaAttuale", "2", "disponibilita", "2"));
        avvia();
        magazzino(0);
        PrelievoMateriale prelievo = prossima(PrelievoMateriale.class);
        scansionaLaSpedizione1(prelievo);
        tocca(prelievo, R.string.salva);

        ListaMaterialePerRapportino lista = materialeDelRapportino(app.getString(R.string.prelievo_materiale_magazzino) + ": per cantiere");
        spunta(lista, "CALD");
        tocca(lista, R.string.activity_lista_materiale_consegna);
        assertTrue(lista.isFinishing());
        // The delivered boiler line must carry order 1 and customer 2, even though the report
        // comes from a shipment and not from a job.
        ContentValues caldaia = locale("select * from RapportiniDettaglio where idRapportino < 0 and idProdotto = 4");
        assertEquals(1, (int) caldaia.getAsInteger("idOrdinePreventivo"));
        assertEquals(2, (int) caldaia.getAsInteger("idAnagrafica"));
    }

    @Test
    public void quantitaDaConsegnaSiScriveDalPuntoDecimale() {
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        server.store().put("ProfiloUtenze", Map.of("idTipoUtenza", "1", "ResponsabileCantiere", "1"));
        avvia();
        ListaMaterialePerRapportino lista = materialeDelRapportino("Posa primo tratto");
        EditText qta = riga(lista.findViewById(R.id.listViewListaMateriale), 0).findViewById(R.id.editConsegna);
        // A lone decimal point is typed first and then ".5". The field must keep ".5", so a
        // quantity may begin with the point.
        qta.setText(".");
        qta.setText(".5");
        assertEquals(".5", qta.getText().toString());
    }

    @Test
    public void prelievoDaUnLavoroFiglioSenzaOrdineSalvaIlMateriale() {
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        // Job 81 has empty order fields and one material need, product 3 with quantity 1.
        server.store().put("Attivita", Map.of("idAttivita", "81", "idOrdinePreventivo", "", "idOrdinePreventivoDettaglio", ""));
        server.store().put("AttivitaMaterialeEvadibilita", Map.of("idAttivitaMaterialeEvadibilita", "81", "idAttivita", "81", "idProdotto", "3", "Quantita", "1"));
        avvia();
        // The detail of job 80 lists its child jobs in listViewFigli.
        rigaAttivita(80).findViewById(R.id.linearDettaglio).performClick();
        ListView figli = prossima(AttivitaDettaglioActivity.class).findViewById(R.id.listViewFigli);
        for (int i = 0; i < figli.getAdapter().getCount(); i++) {
            ContentValues figlio = (ContentValues) figli.getAdapter().getItem(i);
            // Items with a "ramo" key are skipped. Only the entry for job 81 gets its warehouse
            // button clicked.
            if (!figlio.containsKey("ramo") && figlio.getAsInteger("idAttivita") == 81)
                figli.getAdapter().getView(i, null, figli).findViewById(R.id.buttonPrelievoMagazzino).performClick();
        }
        scegli(0);
        PrelievoMateriale prelievo = prossima(PrelievoMateriale.class);
        leggiCodice(prelievo, "8001234567891");
        tocca(prelievo, R.string.salva);
        assertTrue(prelievo.isFinishing());
        // The report holding job 81's line is read through the join, and its customer must be 3.
        assertEquals(3, (int) locale("select Rapportini.idAnagrafica from RapportiniDettaglio inner join Rapportini on Rapportini.idRapportino = "
                + "RapportiniDettaglio.idRapportino where RapportiniDettaglio.idAttivita = 81").getAsInteger("idAnagrafica"));
    }
}
