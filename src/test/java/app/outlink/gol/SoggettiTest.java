package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.tables.ScadenziarioSoggetti;
import app.outlink.gol.views.FrameLayoutMappa;
import app.outlink.gol.views.GOLElementoMappa;

/** Subjects and plants, against the stand-in server. */
public class SoggettiTest extends AppTest {

    /**
     * The menu's subject search by serial opens the subject card with its data; its tabs show the subject's
     * suppliers, open jobs, spare parts and purchase orders.
     */
    @Test
    public void ricercaPerMatricolaApreLaSchedaConLeSueSchede() {
        // Adds one supplier link and one spare-part link for subject 2, so the suppliers and
        // spare-parts tabs each have a row to show.
        server.store().put("AssSoggettiFornitori", Map.of("idAssSoggettiFornitori", "90", "idSoggetto", "2", "idAnagrafica", "4", "idContatto", "0"));
        server.store().put("AssScadenzarioSoggettiRicambi", Map.of("idAssScadenzarioSoggettiRicambi", "90", "idSoggetto", "2", "idProdotto", "4",
                "idSottoProdotto", "3", "qta", "2", "nascosto", "0", "idSoggettoRicambi", ""));
        // The search is typed in lower case while the card shows "SN123456", so the lookup must
        // match the serial regardless of case.
        StatoSoggettoActivity scheda = apriScheda(avvia(), "sn123456");
        // The title joins the parent subject's name and the subject's own name with " / ".
        assertEquals("Centrale termica Aurora / Caldaia 24 kW", testo(scheda, R.id.textViewNomeSoggetto));
        assertEquals("SN123456", testo(scheda, R.id.textViewMatricola));
        assertEquals("CT-001-01", testo(scheda, R.id.textViewIdTestuale));
        ViewPager pager = scheda.findViewById(R.id.pager);
        int[] titoli = {R.string.dati_soggetto, R.string.fornitori, R.string.attivita_aperte, R.string.lista_ricambi, R.string.ordini_acquisto};
        // The card has exactly five tabs, in this order, and each tab's title is its string
        // resource upper-cased.
        assertEquals(titoli.length, pager.getAdapter().getCount());
        for (int i = 0; i < titoli.length; i++)
            assertEquals(scheda.getString(titoli[i]).toUpperCase(), pager.getAdapter().getPageTitle(i));
        pager.setCurrentItem(1);
        attendi();
        // The suppliers tab lists its entries as groups of an expandable list, one per supplier
        // link.
        assertEquals(1, ((ExpandableListView) scheda.findViewById(R.id.listViewFornitori)).getExpandableListAdapter().getGroupCount());
        pager.setCurrentItem(2);
        ListView attivita = scheda.findViewById(R.id.listViewAttivita);
        // The open-jobs list gets its adapter only after a background load, so the test waits for
        // the adapter instead of just idling once.
        aspetta(() -> attivita.getAdapter() != null);
        assertEquals("Manutenzione caldaia", ((ContentValues) attivita.getAdapter().getItem(0)).getAsString("Descrizione"));
        pager.setCurrentItem(3);
        attendi();
        ListView ricambi = scheda.findViewById(R.id.listViewParametri);
        // The spare-parts tab reuses the id listViewParametri, and its first row is the spare part
        // seeded above.
        assertEquals("VALV-01", ((ContentValues) ricambi.getAdapter().getItem(0)).getAsString("CodiceProdotto"));
        pager.setCurrentItem(4);
        attendi();
        // The purchase-orders tab shows one order group for this subject.
        assertEquals(1, ((ExpandableListView) scheda.findViewById(R.id.expListView)).getExpandableListAdapter().getGroupCount());
    }

    /** The customer's subject tree opens and a subject deleted from it reaches the server as stato 'E'. */
    @Test
    public void alberoSoggettiEliminaUnSoggetto() {
        // A fourth child of subject 1 for customer 3. It gets an empty stato so that it counts as
        // live and the tree shows it.
        server.store().put("ScadenziarioSoggetti", Map.of("idSoggetto", "92", "idDitta", "1", "idSoggettoPadre", "1", "idAnagrafica", "3",
                "nome", "Filtro acqua", "idProdotto", "0", "stato", ""));
        DocumentaleActivity albero = apriAlbero(avvia(), "Condominio Aurora");
        ListView lista = albero.findViewById(R.id.listViewFigli);
        // Four rows, and the first is the plant's top subject by name.
        assertEquals(4, lista.getAdapter().getCount());
        assertEquals("Centrale termica Aurora", ((TextView) riga(lista, 0).findViewById(R.id.textViewSoggetto)).getText().toString());
        // a search by name keeps the path to the subject found
        tocca(albero, R.string.cerca);
        scrivi(albero, R.id.editTextRicerca, "filtro");
        View ricerca = albero.findViewById(R.id.linear_ricerca);
        // The panel's button is found by its text, because the search panel's own control carries
        // the same "cerca" label as the menu entry.
        trova(ricerca, app.getString(R.string.cerca)).performClick();
        // Searching "filtro" narrows the list to two rows: the match and the path leading to it.
        aspetta(() -> lista.getAdapter().getCount() == 2);
        // The subject found, 92, is the row flagged with DARICERCA "SI".
        assertEquals("SI", ((ContentValues) lista.getAdapter().getItem(posizione(lista, 92))).getAsString("DARICERCA"));
        tocca(albero, R.string.mostra_tutto);
        // The list is looked up again by id on each check, so the wait still works if showing
        // everything rebuilds the view.
        aspetta(() -> ((ListView) albero.findViewById(R.id.listViewFigli)).getAdapter().getCount() == 4);
        // Opens the row menu of subject 92, picks delete and confirms the dialog, which leaves
        // three rows.
        menuRiga(lista, posizione(lista, 92));
        scegli(app.getString(R.string.elimina));
        rispondi(AlertDialog.BUTTON_POSITIVE);
        aspetta(() -> lista.getAdapter().getCount() == 3);
        sincronizza();
        // The server keeps the row and only marks it with stato "E", so deletion reaches the
        // server as a state change.
        assertEquals("E", server.store().row("ScadenziarioSoggetti", "92").get("stato"));
    }

    /** "Add element" under a subject creates a child subject that the sync sends to the server. */
    @Test
    public void nuovoSoggettoFiglioArrivaAlServer() {
        DocumentaleActivity albero = apriAlbero(avvia(), "Condominio Aurora");
        ListView lista = albero.findViewById(R.id.listViewFigli);
        // Subject 2's row menu offers "add element", which opens an empty edit screen for a child
        // of that subject.
        menuRiga(lista, posizione(lista, 2));
        scegli(app.getString(R.string.aggiungi_elemento));
        SoggettoModActivity nuovo = prossima(SoggettoModActivity.class);
        scrivi(nuovo, R.id.editTextNome, "Vaso di espansione");
        scrivi(nuovo, R.id.editTextIdTestuale, "CT-001-01-A");
        tocca(nuovo, R.string.salva);
        // Saving closes the edit screen straight away.
        assertTrue(nuovo.isFinishing());
        sincronizza();
        Map<String, String> riga = unaRiga("ScadenziarioSoggetti", "nome", "Vaso di espansione");
        // The new child takes subject 2 as its parent and the customer (3) of the tree it was
        // created in. unaRiga also checks that the sync created exactly one such row.
        assertEquals("2", riga.get("idSoggettoPadre"));
        assertEquals("3", riga.get("idAnagrafica"));
        assertEquals("CT-001-01-A", riga.get("idTestuale"));
    }

    /** The card's edit button changes the subject, and the sync sends the change. */
    @Test
    public void modificaSoggettoArrivaAlServer() {
        // "CAL001" opens the same subject as "sn123456", subject 2, whose server row is read
        // below.
        StatoSoggettoActivity scheda = apriScheda(avvia(), "CAL001");
        tocca(scheda, R.string.modifica);
        SoggettoModActivity modifica = prossima(SoggettoModActivity.class);
        assertEquals("Caldaia 24 kW", testo(modifica, R.id.editTextNome));
        assertEquals("SN123456", testo(modifica, R.id.editTextMatricola));
        scrivi(modifica, R.id.editTextDescrizione, "Sostituito lo scambiatore");
        tocca(modifica, R.string.salva);
        sincronizza();
        Map<String, String> riga = server.store().row("ScadenziarioSoggetti", "2");
        assertEquals("Sostituito lo scambiatore", riga.get("descrizione"));
        // idProdotto was not edited and is still 4 after the save, so saving must carry over the
        // fields that were not changed.
        assertEquals("4", riga.get("idProdotto"));
    }

    /** A photo attached to a subject is listed and uploaded with the sync. */
    @Test
    public void allegatoSoggettoCaricatoConLaSincronizzazione() throws Exception {
        StatoSoggettoActivity scheda = apriScheda(avvia(), "CAL001");
        scheda.findViewById(R.id.buttonSoggetto).performClick();
        SoggettoActivity allegati = prossima(SoggettoActivity.class);
        ListView lista = allegati.findViewById(R.id.listViewAllegati);
        // Subject 2 starts with one attachment.
        assertEquals(1, lista.getAdapter().getCount());
        tocca(allegati, R.string.activity_soggetto_aggiungi_allegato);
        // Adding an attachment starts a chooser for a result, not the camera directly.
        Intent scelta = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        // the camera writes the photo where the app asked, then the crop screen hands it back
        File foto = new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_img.jpg");
        scriviPng(foto);
        shadowOf(allegati).receiveResult(scelta, Activity.RESULT_OK, null);
        // After the chooser result the app starts a second activity for a result. Its answer gives
        // the image path back in the "image-path" extra.
        Intent ritaglio = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(allegati).receiveResult(ritaglio, Activity.RESULT_OK, new Intent().putExtra("image-path", foto.getPath()));
        attendi();
        // The cropped photo becomes a second attachment in the list.
        assertEquals(2, lista.getAdapter().getCount());
        sincronizza();
        // Index 1 is the second FileSoggetti row for subject 2, the upload, after the one that was
        // already there. Its stored file name is under "nomeFittizzio", spelled as the table has
        // it.
        Map<String, String> nuovo = server.store().where("FileSoggetti", "idSoggetto", "2").get(1);
        assertTrue(server.store().file(nuovo.get("nomeFittizzio")).isFile());
    }

    /** The subject's deadlines list its document, which is downloaded from the server and opened. */
    @Test
    public void scadenzeSoggettoScaricaIlDocumento() {
        DocumentaleActivity albero = apriAlbero(avvia(), "Condominio Aurora");
        ListView lista = albero.findViewById(R.id.listViewFigli);
        menuRiga(lista, posizione(lista, 2));
        scegli(app.getString(R.string.scadenze_documenti));
        ScadenzeSoggettoActivity scadenze = prossima(ScadenzeSoggettoActivity.class);
        ExpandableListView elenco = scadenze.findViewById(R.id.listViewScadenze);
        // One deadline group with one document under it.
        assertEquals(1, elenco.getExpandableListAdapter().getGroupCount());
        assertEquals(1, elenco.getExpandableListAdapter().getChildrenCount(0));
        // The child's row view is built straight from the adapter to serve as the clicked view.
        View documento = elenco.getExpandableListAdapter().getChildView(0, 0, true, null, elenco);
        // Flat position 1 is the row right after group 0, which is its only child.
        elenco.performItemClick(documento, 1, 0);
        // Confirming the download dialog fetches the file from the server, then an ACTION_VIEW
        // intent opens it as a PDF.
        rispondi(AlertDialog.BUTTON_POSITIVE);
        Intent apri = aspettaSchermata();
        assertEquals(Intent.ACTION_VIEW, apri.getAction());
        assertEquals("application/pdf", apri.getType());
    }

    /** A deadline document whose file name has no extension, tapped in the tree, is offered for download. */
    @Test
    public void documentoSenzaEstensioneNellAlbero() {
        // Replaces document 1 with a shown name that has no extension and a stored name of
        // "1.xxx", which is taken as it stands.
        server.store().put("ScadenziarioDocumenti", Map.of("idScadenziarioDocumento", "1", "nomeFile", "scheda_caldaia", "nomeFittizioFile", "1.xxx"));
        DocumentaleActivity albero = apriAlbero(avvia(), "Condominio Aurora");
        ListView lista = albero.findViewById(R.id.listViewFigli);
        // Tapping subject 2's row opens its children, and the list settles at four rows.
        lista.performItemClick(null, posizione(lista, 2), 0);
        aspetta(() -> lista.getAdapter().getCount() == 4);
        // The row whose idSoggetto is -1 is not a subject. Tapping it adds one row, the deadline
        // document, for five in all.
        lista.performItemClick(null, posizione(lista, -1), 0);
        aspetta(() -> lista.getAdapter().getCount() == 5);
        assertEquals("scheda_caldaia", ((ContentValues) lista.getAdapter().getItem(3)).getAsString("nome"));
        lista.performItemClick(null, 3, 0);
        // A document without an extension still gets the download question: the dwnl string
        // followed by "?".
        assertEquals(app.getString(R.string.dwnl) + "?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** The same document, tapped in the subject's deadlines, is offered for download too. */
    @Test
    public void scadenzeSoggettoDocumentoSenzaEstensione() {
        server.store().put("ScadenziarioDocumenti", Map.of("idScadenziarioDocumento", "1", "nomeFile", "scheda_caldaia", "nomeFittizioFile", "1.xxx"));
        DocumentaleActivity albero = apriAlbero(avvia(), "Condominio Aurora");
        ListView lista = albero.findViewById(R.id.listViewFigli);
        menuRiga(lista, posizione(lista, 2));
        scegli(app.getString(R.string.scadenze_documenti));
        ExpandableListView elenco = prossima(ScadenzeSoggettoActivity.class).findViewById(R.id.listViewScadenze);
        // As in scadenzeSoggettoScaricaIlDocumento, flat position 1 is the first document under
        // the first deadline group.
        elenco.performItemClick(elenco.getExpandableListAdapter().getChildView(0, 0, true, null, elenco), 1, 0);
        assertEquals(app.getString(R.string.dwnl) + "?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** A job's place in the tree, for a customer whose top subject was removed, opens an empty tree that says so. */
    @Test
    public void posizioneNellAlberoSenzaSoggettoPrincipale() {
        // Marks subject 1, the customer's top subject, as removed with stato "E".
        server.store().put("ScadenziarioSoggetti", Map.of("idSoggetto", "1", "stato", "E"));
        AttivitaActivity attivita = apriAttivita();
        // The link from the job row to its place in the tree opens DocumentaleActivity for that
        // job's subject.
        rigaAttivita(attivita, 2).findViewById(R.id.linearPosizioneScadenziario).performClick();
        DocumentaleActivity albero = prossima(DocumentaleActivity.class);
        // With no top subject the tree shows the txtNessunSoggetto notice and an empty list.
        aspetta(() -> albero.findViewById(R.id.txtNessunSoggetto).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) albero.findViewById(R.id.listViewFigli)).getAdapter().getCount());
    }

    /** In the many-subject picker, a subject unselected leaves the others picked, also one whose id ends with its id. */
    @Test
    public void selezioneMultiplaToglieSoloIlSoggettoTolto() {
        // Company settings under which the supplier report's subject picker works in many-subject
        // mode.
        server.store().put("Ditte", Map.of("idDitta", "1", "sottoLicenza", Consts.SottoLicenza.MANUTENZIONE, "creazioneOrdiniAcqDaRappFornitore", "1"));
        server.store().put("ScadenziarioSoggetti", Map.of("idSoggetto", "90", "idDitta", "1", "idSoggettoPadre", "0", "idAnagrafica", "1",
                "nome", "Sede Demo", "idProdotto", "0", "stato", ""));
        // Subjects 5 and 15 sit side by side under 90. "15;" ends with "5;", so removing "5;" as
        // plain text from "15;5;" would also cut "15;" down to "1". The expected result rules this
        // out.
        server.store().put("ScadenziarioSoggetti", Map.of("idSoggetto", "5", "idDitta", "1", "idSoggettoPadre", "90", "idAnagrafica", "1",
                "nome", "Quadro elettrico", "idProdotto", "0", "stato", ""));
        server.store().put("ScadenziarioSoggetti", Map.of("idSoggetto", "15", "idDitta", "1", "idSoggettoPadre", "90", "idAnagrafica", "1",
                "nome", "Gruppo frigo", "idProdotto", "0", "stato", ""));
        tocca(avvia(), R.string.rapportino_fornitore);
        prossima(NuovoRapportinoFornitoreActivity.class).findViewById(R.id.textViewCercaSoggetto).performClick();
        DocumentaleActivity albero = prossima(DocumentaleActivity.class);
        ListView lista = albero.findViewById(R.id.listViewFigli);
        // The picker shows 90 and its two children, three rows in all.
        aspetta(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 3);
        // The row views are fetched again before each click, because selecting may rebuild the
        // list. Selecting 15, then 5, then 5 again leaves only 15 picked.
        riga(lista, posizione(lista, 15)).findViewById(R.id.buttonSeleziona).performClick();
        riga(lista, posizione(lista, 5)).findViewById(R.id.buttonSeleziona).performClick();
        riga(lista, posizione(lista, 5)).findViewById(R.id.buttonSeleziona).performClick();
        albero.findViewById(R.id.button_salva).performClick();
        // The picked ids go back as a list of ids each ending with ";": here just "15;".
        assertEquals("15;", shadowOf(albero).getResultIntent().getStringExtra("idSoggettiMultipli"));
    }

    /** The history of a subject lists its supplier orders and fetches more from the server (scaricaStoricoSoggetto). */
    @Test
    public void storicoSoggettoScaricaDalServer() {
        // the boiler is a material, so its purchase orders count as history
        server.store().put("TipologiaSpese", Map.of("idTipologiaSpesa", "94", "TipologiaSpesa", "Materiali", "Materiale", "1", "idDitta", "1"));
        // Linking product 4 to the materials expense type makes subject 2's purchase orders count
        // as history.
        server.store().put("Prodotti", Map.of("idProdotto", "4", "idTipologiaSpesa", "94"));
        StatoSoggettoActivity scheda = apriScheda(avvia(), "CAL001");
        ((ViewPager) scheda.findViewById(R.id.pager)).setCurrentItem(1);
        // The main looper is advanced 100 ms so that the newly shown tab has laid out its views
        // before the history link is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scheda.findViewById(R.id.linearStoricoAttivita).performClick();
        RigheDettaglioSoggetti storico = prossima(RigheDettaglioSoggetti.class);
        ExpandableListView righe = storico.findViewById(R.id.expListView);
        assertEquals(1, righe.getExpandableListAdapter().getGroupCount());
        // The "from date" label shows while only part of the history is loaded on the device.
        assertEquals(View.VISIBLE, storico.findViewById(R.id.txtDataFrom).getVisibility());
        // an older order that the device never received
        server.store().put("OrdiniFornitore", Map.of("idOrdiniFornitore", "94", "idAnagrafica", "4", "data", "01/02/2020 00:00:00", "anno", "2020", "numero", "3", "idStatoOrdine", "2", "contratto", "0"));
        // An order detail for product 4, linked to subject 2 through AssSoggettoAcquisto below, so
        // the download finds it for this subject.
        server.store().put("OrdiniFornitoriDettagli", Map.of("idOrdiniFornitoriDettagli", "94", "idOrdiniFornitore", "94", "idProdotto", "4", "quantita", "1", "Descrizione", "Caldaia precedente", "idUDM", "1"));
        server.store().put("AssSoggettoAcquisto", Map.of("idAssSoggettoAcquisto", "94", "idSoggetto", "2", "Quantita", "1", "idOrdiniFornitoriDettagli", "94"));
        tocca(storico, R.string.download);
        // After the download the older order is a second group, and the "from date" label is gone.
        assertEquals(2, righe.getExpandableListAdapter().getGroupCount());
        assertEquals(View.GONE, storico.findViewById(R.id.txtDataFrom).getVisibility());
    }

    /** A new subject from a product serial, placed under a parent picked in the tree. */
    @Test
    public void soggettoDaMatricolaSottoUnPadre() {
        StatoSoggettoActivity scheda = apriScheda(avvia(), "CAL001");
        tocca(scheda, R.string.nuova_attivita);
        InserimentoRapidoAttivitaPopUp rapido = prossima(InserimentoRapidoAttivitaPopUp.class);
        rapido.findViewById(R.id.imageAggiungiSoggetto).performClick();
        AggiungiSoggettoDaMatricola daMatricola = prossima(AggiungiSoggettoDaMatricola.class);
        ListView prodotti = daMatricola.findViewById(R.id.listaMateriali);
        // The materials list offers one product, which is picked at position 0.
        assertEquals(1, prodotti.getAdapter().getCount());
        prodotti.performItemClick(null, 0, 0);
        matricolaSottoIlSoggetto3(daMatricola, "SN999");
        // Once a parent is picked, the screen closes.
        assertTrue(daMatricola.isFinishing());
        sincronizza();
        // The new subject's name is the product's description, then " - ", then the serial typed.
        Map<String, String> soggetto = unaRiga("ScadenziarioSoggetti", "nome", "Caldaia a condensazione 24 kW - SN999");
        assertEquals("3", soggetto.get("idSoggettoPadre"));
        // The serial's AssMatricolaProdotto row points to the subject just created.
        assertEquals(soggetto.get("idSoggetto"), unaRiga("AssMatricolaProdotto", "matricola", "SN999").get("idSoggetto"));
    }

    /** The plant map shows the child elements; a product from the side menu places a new one. */
    @Test
    public void mappaImpiantoMostraEAggiungeElementi() {
        MappaActivity mappa = mappaDelPiano();
        FrameLayoutMappa contenitore = mappa.findViewById(R.id.contenitore);
        // The floor's one element is the boiler, subject 91.
        assertEquals(91, contenitore.getElementi().get(0).getIdSoggetto());
        ViewGroup voci = mappa.findViewById(R.id.linearElementi);
        // The side menu holds one product entry.
        assertEquals(1, voci.getChildCount());
        voci.getChildAt(0).performClick();
        // A quantity of 2 places two new elements, for 1 + 2 = 3.
        scriviNelDialogo("2");
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, contenitore.getElementi().size());
        // an element's actions: edit it
        for (GOLElementoMappa elemento : contenitore.getElementi())
            if (elemento.getIdSoggetto() == 91)
                elemento.performClick();
        scegli(app.getString(R.string.modifica));
        // The element's edit action opens the edit screen on subject 91.
        assertEquals("Caldaia piano", testo(prossima(SoggettoModActivity.class), R.id.editTextNome));
        sincronizza();
        // After the sync the server has three subjects under the floor: 91 and the two placed
        // here.
        assertEquals(3, server.store().where("ScadenziarioSoggetti", "idSoggettoPadre", "90").size());
    }

    /** An element tapped while moving was on is not moved by a touch on an empty spot once moving is off. */
    @Test
    public void mappaImpiantoBloccataNonSpostaLElementoToccatoPrima() {
        MappaActivity mappa = mappaDelPiano();
        FrameLayoutMappa contenitore = mappa.findViewById(R.id.contenitore);
        GOLElementoMappa elemento = contenitore.getElementi().get(0);
        mappa.abilitaSpostamenti(true);
        // One pixel inside the element's top-left corner, in the container's coordinates.
        float x = elemento.getLeft() + 1, y = elemento.getTop() + 1;
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. A down and
        // an up at the same point make a tap.
        contenitore.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        contenitore.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        mappa.abilitaSpostamenti(false);
        // 50 px beyond the element's bottom-right corner, an empty spot on the map.
        x = elemento.getRight() + 50;
        y = elemento.getBottom() + 50;
        contenitore.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        contenitore.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The local row still holds the seeded coordinates "[100,60]", so the element did not
        // follow the later tap.
        assertEquals("[100,60]", locale("select coordinateMappa from ScadenziarioSoggetti where idSoggetto = 91").getAsString("coordinateMappa"));
    }

    /** Opens the map of a floor that has its own map under the plant, holding one boiler. */
    private MappaActivity mappaDelPiano() {
        // Floor 90 sits under subject 1 and has its own map image, so its tree row offers a map
        // button.
        server.store().put("ScadenziarioSoggetti", Map.of("idSoggetto", "90", "idDitta", "1", "idSoggettoPadre", "1", "idAnagrafica", "3",
                "nome", "Piano interrato", "nomeMappa", "mappa_centrale.png", "idProdotto", "0", "stato", "", "nomeCompleto", "Piano interrato"));
        // Boiler 91 sits on the floor's map at "[100,60]" and is a product (4), which becomes the
        // side menu's entry.
        server.store().put("ScadenziarioSoggetti", Map.of("idSoggetto", "91", "idDitta", "1", "idSoggettoPadre", "90", "idAnagrafica", "3",
                "nome", "Caldaia piano", "coordinateMappa", "[100,60]", "idProdotto", "4", "stato", "", "nomeCompleto", "Caldaia piano"));
        DocumentaleActivity albero = apriAlbero(avvia(), "Condominio Aurora");
        ListView lista = albero.findViewById(R.id.listViewFigli);
        riga(lista, posizione(lista, 90)).findViewById(R.id.buttonMap).performClick();
        MappaActivity mappa = prossima(MappaActivity.class);
        FrameLayoutMappa contenitore = mappa.findViewById(R.id.contenitore);
        // The map's elements load after the screen opens, so the helper waits until the container
        // holds exactly the boiler.
        aspetta(() -> contenitore.getElementi() != null && contenitore.getElementi().size() == 1);
        return mappa;
    }

    /** A map drawn for a subject is saved as its map image and uploaded with the sync. */
    @Test
    public void mappaDisegnataCaricataSulServer() {
        CaricaMappaActivity carica = gestioneMappa();
        tocca(carica, R.string.activity_carica_mappa_disegna);
        DisegnaMappaActivity disegna = prossima(DisegnaMappaActivity.class);
        tocca(disegna, R.string.salva);
        // Confirming the save dialog writes the drawing as the subject's map and hands control
        // back to the map-management screen.
        rispondi(AlertDialog.BUTTON_POSITIVE);
        String nomeMappa = locale("select nomeMappa from ScadenziarioSoggetti where idSoggetto = 3").getAsString("nomeMappa");
        assertTrue(nomeMappa.startsWith("MAPPA_DRAW_"));
        // The drawn map is saved as a file named by nomeMappa in the maps folder.
        assertTrue(new File(ScadenziarioSoggetti.CARTELLA_MAPPE, nomeMappa).isFile());
        // Saving on the reopened management screen is what the sync then sends: the map name on
        // row 3 and the image file.
        CaricaMappaActivity dopo = prossima(CaricaMappaActivity.class);
        tocca(dopo, R.string.salva);
        sincronizza();
        assertEquals(nomeMappa, server.store().row("ScadenziarioSoggetti", "3").get("nomeMappa"));
        assertTrue(server.store().file(nomeMappa).isFile());
    }

    /** A photo taken for a subject's map, cropped, becomes its map image. */
    @Test
    public void mappaCaricataDallaFotocamera() throws Exception {
        // Grants the camera permission, so that a permission check by the app passes without a
        // prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        CaricaMappaActivity carica = gestioneMappa();
        tocca(carica, R.string.activity_carica_mappa_carica);
        // The upload action starts an activity for a result. The photo is written to
        // GOL/temp_foto.png before the result arrives with no data.
        Intent scelta = shadowOf(carica).getNextStartedActivityForResult().intent;
        scriviPng(new File(Utility.getStorageDirectory() + File.separator + "GOL", "temp_foto.png"));
        shadowOf(carica).receiveResult(scelta, Activity.RESULT_OK, null);
        // The app then opens its own crop screen, CropImage, on that photo.
        CropImage ritaglio = prossima(CropImage.class);
        tocca(ritaglio, R.string.salva);
        // Passes the crop screen's result back to the management screen, which then saves it as
        // subject 3's map.
        restituisci(ritaglio, carica);
        tocca(carica, R.string.salva);
        String nomeMappa = locale("select nomeMappa from ScadenziarioSoggetti where idSoggetto = 3").getAsString("nomeMappa");
        // If it fails, the message shows the map name read from the local database.
        assertTrue(nomeMappa, new File(ScadenziarioSoggetti.CARTELLA_MAPPE, nomeMappa).isFile());
    }

    // ---- helpers

    /** The map screen of subject 3, from its row's menu in the customer's tree. */
    private CaricaMappaActivity gestioneMappa() {
        ListView lista = apriAlbero(avvia(), "Condominio Aurora").findViewById(R.id.listViewFigli);
        // Subject 3's row menu holds the map management entry.
        menuRiga(lista, posizione(lista, 3));
        scegli(app.getString(R.string.gestione_mappa));
        return prossima(CaricaMappaActivity.class);
    }

    /** Types the serial number, then picks subject 3 as its parent in the tree that opens. */
    private void matricolaSottoIlSoggetto3(AggiungiSoggettoDaMatricola daMatricola, String matricola) {
        // The serial is typed into the dialog's first text field. Confirming it opens the tree
        // where the parent is picked.
        scriviNelDialogo(matricola);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        DocumentaleActivity albero = prossima(DocumentaleActivity.class);
        ListView lista = albero.findViewById(R.id.listViewFigli);
        // Only an adapter is awaited, not a row count, before subject 3's row is looked up.
        aspetta(() -> lista.getAdapter() != null);
        riga(lista, posizione(lista, 3)).findViewById(R.id.buttonSeleziona).performClick();
        // Passes the tree's result back to the serial screen, which completes the new subject
        // under parent 3.
        restituisci(albero, daMatricola);
    }

    /**
     * Opens a subject's card from the menu: the search dialog gets the text in its first field and
     * is confirmed. The main looper then advances 100 ms so that the card's delayed loading runs
     * before the caller reads its views.
     */
    private StatoSoggettoActivity apriScheda(MenuActivity menu, String ricerca) {
        tocca(menu, R.string.ricerca_soggetto);
        scriviNelDialogo(ricerca);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        StatoSoggettoActivity scheda = prossima(StatoSoggettoActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return scheda;
    }

    /** Customer list → the customer's subject tree (loaded in the background). */
    private DocumentaleActivity apriAlbero(MenuActivity menu, String cliente) {
        tocca(menu, R.string.activity_menu_anagrafica);
        ClientiActivity clienti = prossima(ClientiActivity.class);
        ListView elenco = clienti.findViewById(R.id.listViewClienti);
        // Builds the row view of each customer whose RagioneSociale matches and clicks its
        // documentale button. A second customer with the same name would also be clicked.
        for (int i = 0; i < elenco.getAdapter().getCount(); i++)
            if (cliente.equals(((ContentValues) elenco.getAdapter().getItem(i)).getAsString("RagioneSociale")))
                elenco.getAdapter().getView(i, null, elenco).findViewById(R.id.buttonDocumentale).performClick();
        DocumentaleActivity albero = prossima(DocumentaleActivity.class);
        ListView lista = albero.findViewById(R.id.listViewFigli);
        // The tree loads in the background, so the helper waits for an adapter with at least one
        // row.
        aspetta(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        return albero;
    }

    /** The one row of a server table with that value. */
    private Map<String, String> unaRiga(String tabella, String colonna, String valore) {
        java.util.List<Map<String, String>> righe = server.store().where(tabella, colonna, valore);
        // Fails unless exactly one row matches, and the message names the table and the value.
        assertEquals(tabella + " " + valore, 1, righe.size());
        return righe.get(0);
    }

    /**
     * Returns the first list position whose row has that idSoggetto. A row without idSoggetto
     * gives null from getAsInteger, which is never equal, so it is skipped. A missing subject
     * fails the test with an AssertionError.
     */
    static int posizione(ListView lista, int idSoggetto) {
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (Integer.valueOf(idSoggetto).equals(((ContentValues) adapter.getItem(i)).getAsInteger("idSoggetto")))
                return i;
        throw new AssertionError("subject " + idSoggetto + " not in the tree");
    }

    static void menuRiga(ListView lista, int posizione) {
        // Clicks the row's menu button, then pauses so the menu is on screen before the caller
        // picks an entry with scegli.
        riga(lista, posizione).findViewById(R.id.buttonMenu).performClick();
        pausa();
    }

    /** Types into the first text field of the dialog on screen. */
    private static void scriviNelDialogo(String testo) {
        // Uses the latest dialog shown and sets the text of the first EditText that primoCampo
        // finds in its view tree.
        View vista = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) primoCampo(vista)).setText(testo);
    }

    /**
     * Depth-first search in child order: the view itself if it is an EditText, else the first
     * match in its children, else null.
     */
    private static View primoCampo(View vista) {
        if (vista instanceof EditText) return vista;
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View campo = primoCampo(((ViewGroup) vista).getChildAt(i));
                if (campo != null) return campo;
            }
        return null;
    }

    /** The card of a subject added from a serial opens, although the extra field it never filled is empty (NULL). */
    @Test
    public void schedaSoggettoDaMatricolaConCampoAggiuntivo() {
        server.store().put("Parametri", Map.of("idParametro", "90", "nome", "Pressione", "idUDM", "1", "idDitta", "1"));
        // An extra text field mapped to ScadenziarioSoggetti.CampoAgg1 and tied to parameter 90. A
        // subject added from a serial leaves that column NULL.
        server.store().put("CampiAggiuntivi", Map.of("id", "90", "nomeTabella", "ScadenziarioSoggetti", "campoTabella", "CampoAgg1",
                "etichetta", "Pressione", "tipoDato", "T", "idDitta", "1", "richiediInIntervento", "0", "idParametro", "90"));
        StatoSoggettoActivity scheda = apriScheda(avvia(), "CAL001");
        tocca(scheda, R.string.nuova_attivita);
        prossima(InserimentoRapidoAttivitaPopUp.class).findViewById(R.id.imageAggiungiSoggetto).performClick();
        AggiungiSoggettoDaMatricola daMatricola = prossima(AggiungiSoggettoDaMatricola.class);
        ((ListView) daMatricola.findViewById(R.id.listaMateriali)).performItemClick(null, 0, 0);
        matricolaSottoIlSoggetto3(daMatricola, "SN999");
        // menu is the inherited menu screen. Searching the new serial "SN999" opens the new
        // subject's card.
        assertEquals("SN999", testo(apriScheda(menu, "SN999"), R.id.textViewMatricola));
    }

    /** Without the right to edit subjects the row menu is shorter, and its entries still open their own screens. */
    @Test
    public void menuSoggettoSenzaPermessoDiModifica() {
        // User type 1 loses the right to edit subjects in the app, which shortens the row menu.
        server.store().put("ProfiloUtenze", Map.of("idTipoUtenza", "1", "AbilitatoModificaSoggettiApp", "0"));
        DocumentaleActivity albero = apriAlbero(avvia(), "Condominio Aurora");
        ListView lista = albero.findViewById(R.id.listViewFigli);
        menuRiga(lista, posizione(lista, 2));
        scegli(app.getString(R.string.attivita));
        Intent attivita = shadowOf(app).getNextStartedActivity();
        assertEquals(AttivitaActivity.class.getName(), attivita.getComponent().getClassName());
        // The jobs entry starts AttivitaActivity for subject 2 through the "idSoggetto" extra.
        assertEquals(2, attivita.getIntExtra("idSoggetto", 0));
        // The menu is opened again because choosing an entry closed it.
        menuRiga(lista, posizione(lista, 2));
        scegli(app.getString(R.string.storico_attivita));
        assertEquals(RigheDettaglioSoggetti.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** An extra checkbox field ticked on a subject is saved as True (new extra-field handling). */
    @Test
    public void campoAggiuntivoSpuntatoSalvato() {
        // A row in nuovaGestioneCampiAggiuntivi switches on the new extra-field handling.
        server.store().put("nuovaGestioneCampiAggiuntivi", Map.of("idNuovaGestioneCampiAggiuntivi", "1"));
        // A checkbox field ("B") with no table column, so its value is stored in
        // AssCampiAggiuntivi instead of on the subject row.
        server.store().put("CampiAggiuntivi", Map.of("id", "91", "nomeTabella", "ScadenziarioSoggetti", "campoTabella", "",
                "etichetta", "Sotto contratto", "tipoDato", "B", "idDitta", "1", "richiediInIntervento", "0"));
        StatoSoggettoActivity scheda = apriScheda(avvia(), "CAL001");
        tocca(scheda, R.string.modifica);
        SoggettoModActivity modifica = prossima(SoggettoModActivity.class);
        // Ticks the first checkbox among the extra fields on the edit screen.
        casella(modifica.findViewById(R.id.linearCampiAggiuntivi)).setChecked(true);
        tocca(modifica, R.string.salva);
        // The tick is saved locally as the text "True" for subject 2 and field 91.
        assertEquals("True", locale("select valore from AssCampiAggiuntivi where id = 2 and idCampoAggiuntivo = 91").getAsString("valore"));
    }

    /** From the subject tree, the history shows the attachment icon only on supplier orders that have files. */
    @Test
    public void storicoDalDocumentaleIconaAllegatiSoloSeCeNe() {
        server.store().put("TipologiaSpese", Map.of("idTipologiaSpesa", "94", "TipologiaSpesa", "Materiali", "Materiale", "1", "idDitta", "1"));
        server.store().put("Prodotti", Map.of("idProdotto", "4", "idTipologiaSpesa", "94"));
        server.store().put("OrdiniFornitore", Map.of("idOrdiniFornitore", "95", "idAnagrafica", "4", "data", "01/02/2020 00:00:00", "anno", "2020", "numero", "3", "idStatoOrdine", "2", "contratto", "0"));
        server.store().put("OrdiniFornitoriDettagli", Map.of("idOrdiniFornitoriDettagli", "95", "idOrdiniFornitore", "95", "idProdotto", "4", "quantita", "1", "Descrizione", "Caldaia precedente", "idUDM", "1"));
        // Links order 95 to subject 2, so the history holds it next to order 1.
        server.store().put("AssSoggettoAcquisto", Map.of("idAssSoggettoAcquisto", "95", "idSoggetto", "2", "Quantita", "1", "idOrdiniFornitoriDettagli", "95"));
        DocumentaleActivity albero = apriAlbero(avvia(), "Condominio Aurora");
        ListView lista = albero.findViewById(R.id.listViewFigli);
        menuRiga(lista, posizione(lista, 2));
        scegli(app.getString(R.string.storico_attivita));
        RigheDettaglioSoggetti storico = prossima(RigheDettaglioSoggetti.class);
        ExpandableListView righe = storico.findViewById(R.id.expListView);
        // Two order groups: order 1 and the seeded order 95.
        assertEquals(2, righe.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < 2; i++) {
            ContentValues ordine = (ContentValues) righe.getExpandableListAdapter().getGroup(i);
            View icona = righe.getExpandableListAdapter().getGroupView(i, false, null, righe).findViewById(R.id.imageSincAllegato);
            // The icon is VISIBLE for order 1 and INVISIBLE for order 95, which has no files. The
            // message names the order id.
            assertEquals(ordine.getAsString("idOrdiniFornitore"), ordine.getAsInteger("idOrdiniFornitore") == 1 ? View.VISIBLE : View.INVISIBLE, icona.getVisibility());
        }
    }

    /** A cleared quantity for a new map element adds nothing and leaves the map open. */
    @Test
    public void mappaImpiantoQuantitaVuota() {
        MappaActivity mappa = mappaDelPiano();
        FrameLayoutMappa contenitore = mappa.findViewById(R.id.contenitore);
        ((ViewGroup) mappa.findViewById(R.id.linearElementi)).getChildAt(0).performClick();
        // Clears the quantity field. Confirming then adds no element and leaves the map screen
        // open.
        scriviNelDialogo("");
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, contenitore.getElementi().size());
        assertTrue(!mappa.isFinishing());
    }

    /** The map's width in metres takes a decimal comma, as typed on an Italian keyboard. */
    @Test
    public void larghezzaMappaConLaVirgola() {
        CaricaMappaActivity carica = gestioneMappa();
        // "12,5" with a comma is stored as 12.5 metres, compared with an exact delta of 0.
        scrivi(carica, R.id.editTextRapporto, "12,5");
        tocca(carica, R.string.salva);
        assertEquals(12.5, locale("select metriMappa from ScadenziarioSoggetti where idSoggetto = 3").getAsDouble("metriMappa"), 0);
    }

    /** The first checkbox inside a view. */
    private static android.widget.CheckBox casella(View vista) {
        // Same depth-first search as primoCampo, for the first CheckBox, with null if there is
        // none.
        if (vista instanceof android.widget.CheckBox) return (android.widget.CheckBox) vista;
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                android.widget.CheckBox c = casella(((ViewGroup) vista).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }
}
