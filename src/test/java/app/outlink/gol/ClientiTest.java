/*
 * Exercises the customer screens: the list with its search and row actions (dial, map, sites,
 * contacts), creating and editing a customer with sync to the server, the documents-only search
 * and subject tree, and the portal login behind the Web tile. Tests act on views, then check the
 * intents started through the application shadow, and the server's store after a sync. Helpers
 * open the list from the menu, resume a screen by hand, and find a row's adapter position by
 * RagioneSociale.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Customers, against the stand-in server. */
public class ClientiTest extends AppTest {

    /** The customer list, its search, and the sites and contacts of a customer. */
    @Test
    public void elencoClientiCercaEMostraSediEContatti() {
        // The seed data holds four customers.
        ClientiActivity clienti = apriClienti(avvia());
        ListView lista = clienti.findViewById(R.id.listViewClienti);
        assertEquals(4, lista.getAdapter().getCount());
        // "verdi" is in no company name, but it matches Rossi Costruzioni Spa through its address,
        // Via Verdi 10, so the search looks beyond RagioneSociale.
        scrivi(clienti, R.id.editTextCercaCliente, "verdi");
        attendi();
        assertEquals(1, lista.getAdapter().getCount());
        // The row view is built straight from the adapter, whatever the ListView has laid out.
        View rossi = lista.getAdapter().getView(0, null, lista);
        assertEquals("Rossi Costruzioni Spa", ((TextView) rossi.findViewById(R.id.textViewRagioneSociale)).getText().toString());
        assertEquals(app.getString(R.string.cliente), ((TextView) rossi.findViewById(R.id.txtTipoAnagrafica)).getText().toString());
        // The phone field's button1 dials, and the number is the specific part of the tel URI.
        rossi.findViewById(R.id.editText_telefono).findViewById(R.id.button1).performClick();
        Intent chiamata = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, chiamata.getAction());
        assertEquals("035 765432", chiamata.getData().getSchemeSpecificPart());
        rossi.findViewById(R.id.buttonMappa).performClick();
        // The map URI is decoded before the comparison, since the address travels encoded in the
        // query.
        assertEquals("geo:0,0?q=Via Verdi 10, Bergamo (BG)", android.net.Uri.decode(shadowOf(app).getNextStartedActivity().getDataString()));
        rossi.findViewById(R.id.imageViewSede).performClick();
        mostraSediActivityPopUp sedi = prossima(mostraSediActivityPopUp.class);
        // The customer has two sites and one contact, Anna.
        assertEquals(2, ((ListView) sedi.findViewById(R.id.listViewContatti)).getAdapter().getCount());
        rossi.findViewById(R.id.imageViewContact).performClick();
        mostraContattiActivityPopUp contatti = prossima(mostraContattiActivityPopUp.class);
        ListView elenco = contatti.findViewById(R.id.listViewContatti);
        assertEquals(1, elenco.getAdapter().getCount());
        assertEquals("Anna", ((ContentValues) elenco.getAdapter().getItem(0)).getAsString("Nome"));
    }

    /** A new customer is listed as new and reaches the server with its company link and administrative site. */
    @Test
    public void nuovoClienteArrivaAlServer() {
        ClientiActivity clienti = apriClienti(avvia());
        tocca(clienti, R.string.nuovo);
        NuovoClienteActivity nuovo = prossima(NuovoClienteActivity.class);
        scrivi(nuovo, R.id.editTextRagioneSociale, "Idrotermica Verdi Snc");
        scrivi(nuovo, R.id.editTextIndirizzo, "Via Po 4");
        scrivi(nuovo, R.id.editTextLocalita, "Lecco");
        scrivi(nuovo, R.id.editTextTelefono, "0341 555111");
        // Saving closes the editor; the list underneath shows the new customer only after it is
        // resumed.
        tocca(nuovo, R.string.salva);
        assertTrue(nuovo.isFinishing());
        // The new row carries the new-customer marker until it is synced.
        riprendi(clienti);
        ListView lista = clienti.findViewById(R.id.listViewClienti);
        View riga = lista.getAdapter().getView(posizione(lista, "Idrotermica Verdi Snc"), null, lista);
        assertEquals(View.VISIBLE, riga.findViewById(R.id.textViewNuovoCliente).getVisibility());
        // After the sync the server holds one Anagrafica row with a positive id, a company link of
        // type C and the typed address as a site.
        sincronizza();
        List<Map<String, String>> anagrafica = server.store().where("Anagrafica", "RagioneSociale", "Idrotermica Verdi Snc");
        assertEquals(1, anagrafica.size());
        String id = anagrafica.get(0).get("idAnagrafica");
        assertTrue(Integer.parseInt(id) > 0);
        assertEquals("C", server.store().where("AssDittaAnagrafica", "idAnagrafica", id).get(0).get("tipo"));
        assertEquals("Via Po 4", server.store().where("SediOperative", "idAnagrafica", id).get(0).get("Indirizzo"));
    }

    /** Changing an existing customer is sent to the server. */
    @Test
    public void modificaClienteArrivaAlServer() {
        ClientiActivity clienti = apriClienti(avvia());
        ListView lista = clienti.findViewById(R.id.listViewClienti);
        // The existing customer 3 opens in the same editor, filled from its record.
        lista.performItemClick(null, posizione(lista, "Condominio Aurora"), 0);
        NuovoClienteActivity scheda = prossima(NuovoClienteActivity.class);
        assertEquals("Via Dante 5", ((TextView) scheda.findViewById(R.id.editTextIndirizzo)).getText().toString());
        scrivi(scheda, R.id.editTextTelefono, "039 999000");
        tocca(scheda, R.string.salva);
        sincronizza();
        assertEquals("039 999000", server.store().row("Anagrafica", "3").get("Telefono"));
    }

    /** A documents-only user searches a customer and reads the attachments of its subjects. */
    @Test
    public void documentaleApreLAlberoDelCliente() {
        // Company 1 is copied with AppSettingsDitta set to VPS, and contact 1 becomes
        // documents-only; the menu then hides the registry tile.
        Map<String, String> ditta = new HashMap<>(server.store().row("Ditte", "1"));
        ditta.put("AppSettingsDitta", "VPS");
        server.store().put("Ditte", ditta);
        server.store().put("Contatti", Map.of("idContatto", "1", "soloDocumentaleApp", "1"));
        MenuActivity menu = avvia();
        View anagrafica = menu.findViewById(R.id.linearAnagrafica);
        // Passes whether the tile is missing from the layout or only hidden.
        assertTrue(anagrafica == null || anagrafica.getVisibility() != View.VISIBLE);
        tocca(menu, R.string.activity_menu_documentale);
        ClientiDocumentale documentale = prossima(ClientiDocumentale.class);
        ListView lista = documentale.findViewById(R.id.listViewClienti);
        // Two letters keep the list gone; with three the search runs and finds one customer.
        scrivi(documentale, R.id.editTextCercaCliente, "au");
        assertEquals(View.GONE, lista.getVisibility());
        scrivi(documentale, R.id.editTextCercaCliente, "aur");
        attendi();
        assertEquals(1, lista.getAdapter().getCount());
        lista.performItemClick(null, 0, 0);
        DocumentaleActivity albero = prossima(DocumentaleActivity.class);
        ListView soggetti = albero.findViewById(R.id.listViewFigli);
        // The subject tree fills later, so the test waits until its adapter holds three subjects.
        aspetta(() -> soggetti.getAdapter() != null && soggetti.getAdapter().getCount() == 3);
        // The row menu of subject 2, with the attachments entry, starts SoggettoActivity for
        // subject 2.
        SoggettiTest.menuRiga(soggetti, SoggettiTest.posizione(soggetti, 2));
        scegli(app.getString(R.string.allegati));
        Intent allegati = shadowOf(app).getNextStartedActivity();
        assertEquals(SoggettoActivity.class.getName(), allegati.getComponent().getClassName());
        assertEquals(2, allegati.getIntExtra("idSoggetto", 0));
    }

    /** The Web tile opens the portal's login page with the user and the MD5 of the password. */
    @Test
    public void portaleWebConLeCredenziali() {
        MenuActivity menu = avvia();
        tocca(menu, R.string.activity_menu_web);
        WebViewActivity web = prossima(WebViewActivity.class);
        WebView pagina = web.findViewById(R.id.webView);
        // The login URL carries idDitta, user and the MD5 of "pw" and ends with "&"; only this
        // prefix is compared.
        String login = url() + "/Login.aspx?idDitta=1&user=mario&psw=" + Utility.getMd5Hash("pw") + "&";
        String indirizzo = shadowOf(pagina).getLastLoadedUrl();
        assertTrue(indirizzo, indirizzo.startsWith(login));
        // a map link of the portal opens in the browser, logged in
        shadowOf(pagina).getWebViewClient().shouldOverrideUrlLoading(pagina, url() + "/Mappa.aspx?id=3&z=2");
        // Portal links are rewritten to the login URL with urlRedirect, and the "&" inside the
        // target becomes "[e]" so it is not read as a parameter of the login URL.
        assertEquals(login + "urlRedirect=" + url() + "/Mappa.aspx?id=3[e]z=2", shadowOf(app).getNextStartedActivity().getDataString());
    }

    // ---- helpers

    private ClientiActivity apriClienti(MenuActivity menu) {
        tocca(menu, R.string.activity_menu_anagrafica);
        return prossima(ClientiActivity.class);
    }

    /** The screen comes back to the front, as when the one above it closes. */
    private void riprendi(ClientiActivity clienti) {
        // Only onResume runs, as when the screen above it closes, and no other activity is
        // touched.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(clienti);
        attendi();
    }

    /**
     * Matches the exact RagioneSociale and fails the test when no row has it.
     */
    private static int posizione(ListView lista, String ragioneSociale) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
            if (ragioneSociale.equals(((ContentValues) lista.getAdapter().getItem(i)).getAsString("RagioneSociale")))
                return i;
        throw new AssertionError(ragioneSociale + " not listed");
    }

    /** The list opened from a job, filtered on its customer, leaves the full list behind it as it was. */
    @Test
    public void elencoFiltratoDaUnAttivitaLasciaIntattoLElenco() {
        ClientiActivity clienti = apriClienti(avvia());
        ListView lista = clienti.findViewById(R.id.listViewClienti);
        assertEquals(4, lista.getAdapter().getCount());
        // The customer area of job 2's row opens a second list filtered to that job's customer.
        rigaAttivita(elencoAttivita(), 2).findViewById(R.id.linearAnagrafica).performClick();
        ClientiActivity filtrata = prossima(ClientiActivity.class);
        assertEquals(1, ((ListView) filtrata.findViewById(R.id.listViewClienti)).getAdapter().getCount());
        // The first list still holds all four rows, so the filter touched only the new screen.
        assertEquals(4, lista.getAdapter().getCount());
        assertEquals("Condominio Aurora", ((ContentValues) lista.getAdapter().getItem(posizione(lista, "Condominio Aurora"))).getAsString("RagioneSociale"));
    }

    /** A search cut below three characters before its results arrive leaves the list hidden. */
    @Test
    public void documentaleRicercaAccorciataNonMostraLElenco() {
        Map<String, String> ditta = new HashMap<>(server.store().row("Ditte", "1"));
        ditta.put("AppSettingsDitta", "VPS");
        server.store().put("Ditte", ditta);
        server.store().put("Contatti", Map.of("idContatto", "1", "soloDocumentaleApp", "1"));
        tocca(avvia(), R.string.activity_menu_documentale);
        ClientiDocumentale documentale = prossima(ClientiDocumentale.class);
        ListView lista = documentale.findViewById(R.id.listViewClienti);
        // "aur" starts a search, then "au" cuts it below three characters before results come
        // back.
        scrivi(documentale, R.id.editTextCercaCliente, "aur");
        scrivi(documentale, R.id.editTextCercaCliente, "au");
        // The 25 pauses give the pending search time to end; afterwards the list and the progress
        // bar must both be gone.
        for (int i = 0; i < 25; i++)
            pausa();
        assertEquals(View.GONE, lista.getVisibility());
        assertEquals(View.GONE, documentale.findViewById(R.id.progressBarCaricamento).getVisibility());
    }
}
