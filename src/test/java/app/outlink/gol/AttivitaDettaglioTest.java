/*
 * Robolectric tests that start from the job list (apriAttivita, rigaAttivita) and follow a job
 * into its child jobs, attachments, PDF signing, notes, test reports, materials, maps and operator
 * workload. Each test seeds rows in the fake server's store, drives the screens, and then checks
 * the local database through locale or, after sincronizza, the server's store. Files come in
 * through the temporary folder cartella and the app's storage folder under GOL, which the camera,
 * crop and signing steps read from. The attivita helper clones job 2 so that a test can build a
 * job tree with new ids.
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
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.outlink.gol.simplecropimage.CropImage;
import app.outlink.gol.views.GOLDatoUlteriore;

/** A job's children, attachments, notes, test reports, materials, map and workload. */
public class AttivitaDettaglioTest extends AppTest {

    /** A job on the server, copied from job 2 with another id, master, subject and description. */
    private void attivita(String id, String master, String soggetto, String descrizione) {
        // The row is copied into a new map, so the four fields below change only the row put under
        // the new id.
        Map<String, String> r = new HashMap<>(server.store().row("Attivita", "2"));
        r.put("idAttivita", id);
        r.put("idAttivitaMaster", master);
        r.put("idSoggetto", soggetto);
        r.put("Descrizione", descrizione);
        server.store().put("Attivita", r);
    }

    @Test
    public void attivitaFiglieConcluseChiudonoLaMaster() {
        // Job 76 is the master, and 77 and 78 are its children, each with its own subject.
        attivita("76", "0", "1", "Manutenzione centrale");
        attivita("77", "76", "2", "Pulizia caldaia");
        attivita("78", "76", "3", "Controllo pompa");
        // material to pick for child 77, with the material list section on
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        // A material to pick linked to job 77 only, so only that child can start a warehouse pick.
        server.store().put("AttivitaMaterialeEvadibilita", Map.of("idAttivitaMaterialeEvadibilita", "76", "idAttivita", "77", "idProdotto", "3", "Quantita", "1"));
        AttivitaActivity lista = apriAttivita();
        rigaAttivita(lista, 76).findViewById(R.id.linearDettaglio).performClick();
        AttivitaDettaglioActivity dettaglio = prossima(AttivitaDettaglioActivity.class);
        ListView figli = dettaglio.findViewById(R.id.listViewFigli);
        // the master's subject, then each child's subject followed by the child
        assertEquals(5, figli.getAdapter().getCount());
        Map<Integer, View> righe = new HashMap<>();
        for (int i = 0; i < figli.getAdapter().getCount(); i++) {
            ContentValues figlio = (ContentValues) figli.getAdapter().getItem(i);
            // Rows with the key "ramo" are subject headings, so only the job rows are kept, keyed
            // by their job id.
            if (!figlio.containsKey("ramo"))
                righe.put(figlio.getAsInteger("idAttivita"), figli.getAdapter().getView(i, null, figli));
        }
        assertTrue(righe.get(77).findViewById(R.id.buttonPrelievoMagazzino).isEnabled());
        // Job 78 has nothing to pick, so its pick button is off.
        assertFalse(righe.get(78).findViewById(R.id.buttonPrelievoMagazzino).isEnabled());
        righe.get(77).findViewById(R.id.buttonPrelievoMagazzino).performClick();
        // The first option of the pick menu opens PrelievoMateriale for job 77.
        scegli(0);
        Intent prelievo = shadowOf(app).getNextStartedActivity();
        assertEquals(PrelievoMateriale.class.getName(), prelievo.getComponent().getClassName());
        assertEquals(77, prelievo.getIntExtra("idAttivita", 0));

        // Both children are marked as concluded, and this in turn concludes the master.
        for (View riga : righe.values())
            ((CheckBox) riga.findViewById(R.id.checkBoxConclusa)).setChecked(true);
        attendi();
        // Before any sync, the master's local state is already "H".
        assertEquals("H", locale("select statoAttivita from Attivita where idAttivita = 76").getAsString("statoAttivita"));
        sincronizza();
        // After sync both the child and the master are concluded on the server.
        assertEquals("1", server.store().row("Attivita", "77").get("Conclusa"));
        assertEquals("1", server.store().row("Attivita", "76").get("Conclusa"));
    }

    @Test
    public void allegatiDellAttivitaApertiAggiuntiEdEliminati() throws Exception {
        AttivitaActivity lista = apriAttivita();
        rigaAttivita(lista, 1).findViewById(R.id.imageViewAllegati).performClick();
        AllegatiAttivitaActivity allegati = prossima(AllegatiAttivitaActivity.class);
        ListView file = allegati.findViewById(R.id.listViewAllegati);
        // Job 1 starts with one attachment, the server's photo.
        assertEquals(1, file.getAdapter().getCount());

        // the server's photo is downloaded and opened in the viewer
        file.performItemClick(null, 0, 1);
        Intent vista = aspettaSchermata();
        assertEquals(Intent.ACTION_VIEW, vista.getAction());
        assertEquals("image/png", vista.getType());

        // a new photo from the picker
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        allegati.findViewById(R.id.imageButtonNuovoAllegato).performClick();
        Intent scelta = shadowOf(allegati).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        File foto = new File(cartella.getRoot(), "foto.png");
        // A copy of the seed photo in the temporary folder serves as the file the picker returns.
        java.nio.file.Files.copy(new File("stubs/server/seed/files/foto_cantiere.png").toPath(), foto.toPath());
        shadowOf(allegati).receiveResult(scelta, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        attendi();
        assertEquals(2, file.getAdapter().getCount());

        // a photo from the camera, cropped
        allegati.findViewById(R.id.imageButtonNuovoAllegato).performClick();
        scelta = shadowOf(allegati).getNextStartedActivityForResult().intent;
        // On the camera path the app reads temp_img.jpg from its GOL storage folder, so the photo
        // must be there before the result arrives.
        java.nio.file.Files.copy(foto.toPath(), new File(Utility.getStorageDirectory() + "/GOL/temp_img.jpg").toPath());
        // A result with no data is taken as the camera's shot, and it leads to the crop screen.
        shadowOf(allegati).receiveResult(scelta, Activity.RESULT_OK, null);
        Intent ritaglio = shadowOf(allegati).getNextStartedActivityForResult().intent;
        // The crop screen is built from the intent the app started, saved, and its result passed
        // back to the attachments screen.
        CropImage crop = Robolectric.buildActivity(CropImage.class, ritaglio).setup().get();
        tocca(crop, R.string.salva);
        shadowOf(allegati).receiveResult(ritaglio, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // 3 = the server's photo + the picked one + the cropped one.
        assertEquals(3, file.getAdapter().getCount());

        // the picked photo is placed on the map
        int posizione = 0;
        // The list order is not relied on: the picked photo is found by its original name.
        while (!"foto.png".equals(allegati.arrayListAllegati.get(posizione).getAsString("nomeOriginale")))
            posizione++;
        file.getAdapter().getView(posizione, null, file).findViewById(R.id.btnInfo).performClick();
        scegli(0);
        Intent mappa = shadowOf(allegati).getNextStartedActivityForResult().intent;
        assertEquals(GoogleMapsActivity.class.getName(), mappa.getComponent().getClassName());
        // The map screen answers with LAT and LON and sends back the same ID_FILE, so the position
        // goes to the photo that asked for it.
        shadowOf(allegati).receiveResult(mappa, Activity.RESULT_OK, new Intent().putExtra("LAT", 45.695).putExtra("LON", 9.67)
                .putExtra("ID_FILE", mappa.getStringExtra("ID_FILE")));

        // the server's photo is selected and deleted
        posizione = 0;
        // The server's photo is found by idFile 1, whatever its position.
        while (allegati.arrayListAllegati.get(posizione).getAsInteger("idFile") != 1)
            posizione++;
        // The long-click listener is called directly, which selects the row for the delete action.
        file.getOnItemLongClickListener().onItemLongClick(file, null, posizione, 1);
        tocca(allegati, R.string.elimina);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        // 3 attachments − the deleted one = 2.
        assertEquals(2, file.getAdapter().getCount());

        sincronizza();
        java.util.List<Map<String, String>> sulServer = server.store().where("FileAttivita", "idAttivita", "1");
        // After sync job 1 has 2 attachments on the server: the picked and the cropped photo, with
        // the server's photo gone.
        assertEquals(2, sulServer.size());
        for (Map<String, String> allegato : sulServer)
            assertTrue(server.store().file(allegato.get("nomeFittizzio")).exists());
        // The latitude set on the map reaches the server with the photo.
        assertEquals("45.695", server.store().where("FileAttivita", "nomeOriginale", "foto.png").get(0).get("latitudine"));
    }

    @Test
    public void firmaUnPdfAllegatoPaginaPerPagina() throws Exception {
        // A PDF of job 1 marked as needing a signature.
        server.store().put("FileAttivita", Map.of("idFile", "76", "idAttivita", "1", "nomeFile", "scheda_caldaia.pdf",
                "nomeFittizzio", "scheda_caldaia.pdf", "necessitaFirma", "1", "daCancellare", "0"));
        AttivitaActivity lista = apriAttivita();
        rigaAttivita(lista, 1).findViewById(R.id.imageViewAllegati).performClick();
        AllegatiAttivitaActivity allegati = prossima(AllegatiAttivitaActivity.class);
        ListView file = allegati.findViewById(R.id.listViewAllegati);
        // a label of the document for the Zebra printer
        file.performItemClick(null, 1, 76);
        scegli(0);
        Intent stampa = aspettaSchermata();
        assertEquals(com.dimagi.android.zebraprinttool.PrintReceiverActivity.class.getName(), stampa.getComponent().getClassName());
        // The print intent carries a REPORT bundle whose template file must name the document.
        String zpl = stampa.getBundleExtra("REPORT").getString("zebra:template_file_path");
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(zpl).toPath())).contains("scheda_caldaia.pdf"));

        file.performItemClick(null, 1, 76);
        // The third option of the menu starts the signing path.
        scegli(2);
        // the PDF is downloaded and its pages drawn by the device's PdfRenderer, which Robolectric lacks: an error is shown
        aspetta(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(app.getString(R.string.errore_download_file) + ": scheda_caldaia.pdf",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // the pages as the device draws them, then the screen the app opens on them
        File pagine = new File(Utility.getStorageDirectory() + "/GOL/temp/76");
        pagine.mkdirs();
        java.nio.file.Files.copy(new File("stubs/server/seed/files/foto_cantiere.png").toPath(), new File(pagine, "image0.png").toPath());
        // pageCount 1 matches the single image0.png placed in the folder of file 76.
        Intent intent = new Intent(app, AnteprimaImmaginiFirmaActivity.class).putExtra("pageCount", 1)
                .putExtra("idFileAttivita", 76).putExtra("idAttivita", 1);
        AnteprimaImmaginiFirmaActivity firma = Robolectric.buildActivity(AnteprimaImmaginiFirmaActivity.class, intent).setup().get();
        attendi();
        tocca(firma, R.string.firma);
        tocca(firma, R.string.salva); // the signed row is written; the PDF itself needs the device's PdfDocument
        // The signed copy is saved locally under the original name with the prefix "firmato_".
        ContentValues firmato = locale("select * from FileAttivita where nomeFile = 'firmato_scheda_caldaia.pdf'");
        assertNotNull(firmato);
        sincronizza();
        // After sync exactly one signed row is on the server.
        assertEquals(1, server.store().where("FileAttivita", "nomeFile", "firmato_scheda_caldaia.pdf").size());
    }

    @Test
    public void noteDellAttivitaConIlLoroAllegato() throws Exception {
        // A PDF attached to note 1 of job 1 through idNoteAttivita.
        server.store().put("FileAttivita", Map.of("idFile", "76", "idAttivita", "1", "idNoteAttivita", "1", "nomeFile", "scheda_caldaia.pdf",
                "nomeFittizzio", "scheda_caldaia.pdf", "daCancellare", "0"));
        AttivitaActivity lista = apriAttivita();
        rigaAttivita(lista, 1).findViewById(R.id.linearChat).performClick();
        NoteAttivitaActivity note = prossima(NoteAttivitaActivity.class);
        ListView l = note.findViewById(R.id.listViewTicket);
        assertEquals(1, l.getAdapter().getCount());
        View nota = l.getAdapter().getView(0, null, l);
        assertEquals("Luca Bianchi", ((TextView) nota.findViewById(R.id.textMittente)).getText().toString());
        assertEquals("Chiavi dal portiere", ((TextView) nota.findViewById(R.id.textTesto)).getText().toString());
        // The note's attachment icon opens the PDF in a viewer, as the MIME type below shows.
        nota.findViewById(R.id.imageViewAllegato).performClick();
        Intent vista = aspettaSchermata();
        assertEquals(Intent.ACTION_VIEW, vista.getAction());
        assertEquals("application/pdf", vista.getType());
    }

    @Test
    public void testReportCompilatoArrivaAlServer() {
        AttivitaActivity lista = apriAttivita();
        rigaAttivita(lista, 1).findViewById(R.id.buttonDatiUlteriori).performClick();
        scegli(0);
        DatiUlterioriAttivitaActivity report = prossima(DatiUlterioriAttivitaActivity.class);
        LinearLayout campi = report.findViewById(R.id.linearCampi);
        // Every numeric field is set to 1.5, and every select field gets its second option.
        for (int i = 0; i < campi.getChildCount(); i++)
            if (campi.getChildAt(i) instanceof GOLDatoUlteriore) {
                GOLDatoUlteriore c = (GOLDatoUlteriore) campi.getChildAt(i);
                if (c.getTipo().equals("N"))
                    ((EditText) c.findViewById(R.id.Numero)).setText("1.5");
                if (c.getTipo().equals("S")) {
                    c.findViewById(R.id.Spinner).performClick();
                    scegli(1);
                }
            }
        tocca(report, R.string.salva);
        // A valid save closes the report screen.
        assertTrue(report.isFinishing());

        // opened again from the same row: compile/modify shows the saved values
        rigaAttivita(lista, 1).findViewById(R.id.buttonDatiUlteriori).performClick();
        scegli(0);
        DatiUlterioriAttivitaActivity riaperto = prossima(DatiUlterioriAttivitaActivity.class);
        campi = riaperto.findViewById(R.id.linearCampi);
        boolean trovato = false;
        for (int i = 0; i < campi.getChildCount(); i++)
            if (campi.getChildAt(i) instanceof GOLDatoUlteriore && ((GOLDatoUlteriore) campi.getChildAt(i)).getTipo().equals("N")) {
                // The reopened report shows the saved number for each numeric field.
                assertEquals("1.5", ((GOLDatoUlteriore) campi.getChildAt(i)).getValue());
                trovato = true;
            }
        // This guards against a report with no numeric field, which would leave the loop above
        // with nothing to check.
        assertTrue(trovato);
        sincronizza();
        Map<String, String> esiti = new HashMap<>();
        // Server rows keyed by their label, with the value as the entry.
        for (Map<String, String> dato : server.store().where("DatiUlterioriAttivita", "idAttivita", "1"))
            esiti.put(dato.get("etichetta"), dato.get("valore"));
        // The select field's second option is the one that is expected to reach the server.
        assertEquals("1.5", esiti.get("Pressione impianto (bar)"));
        assertEquals("Conforme", esiti.get("Esito combustione"));
    }

    /** A ranged number left holding only a minus sign, as while still typing, crashes neither the report nor its save. */
    @Test
    public void testReportNumeroConRangeLasciatoConIlSoloMeno() {
        // Gives field 1 of the report model a range.
        server.store().put("ModelliDatiUlterioriDettaglio", Map.of("idDatoUlteriore", "1", "range", "0|10"));
        rigaAttivita(apriAttivita(), 1).findViewById(R.id.buttonDatiUlteriori).performClick();
        scegli(0);
        DatiUlterioriAttivitaActivity report = prossima(DatiUlterioriAttivitaActivity.class);
        LinearLayout campi = report.findViewById(R.id.linearCampi);
        for (int i = 0; i < campi.getChildCount(); i++)
            if (campi.getChildAt(i) instanceof GOLDatoUlteriore && ((GOLDatoUlteriore) campi.getChildAt(i)).getTipo().equals("N")) {
                EditText numero = campi.getChildAt(i).findViewById(R.id.Numero);
                // Focus is set and then taken away so that the check run on leaving the field sees
                // a text that is only a minus sign.
                numero.requestFocus();
                numero.setText("-");
                numero.clearFocus();
                // The lone minus sign is left in the field, neither cleared nor replaced.
                assertEquals("-", numero.getText().toString());
            } else if (campi.getChildAt(i) instanceof GOLDatoUlteriore && ((GOLDatoUlteriore) campi.getChildAt(i)).getTipo().equals("S")) {
                campi.getChildAt(i).findViewById(R.id.Spinner).performClick();
                // The select fields still need a value for the save to go through.
                scegli(1);
            }
        tocca(report, R.string.salva);
        assertTrue(report.isFinishing());
    }

    @Test
    public void materialiDellAttivita() {
        // A price list for job 1 with two items, a part and a labour item.
        server.store().put("ListinoTestata", Map.of("idListino", "76", "nome", "Listino attività", "idAttivita", "1", "idDitta", "1"));
        server.store().put("ListinoCorpo", Map.of("id", "76", "idListino", "76", "CodiceProdotto", "VALV-01", "prezzoFisso", "12"));
        server.store().put("ListinoCorpo", Map.of("id", "77", "idListino", "76", "CodiceProdotto", "MAN-ORD", "prezzoFisso", "45"));
        AttivitaActivity lista = apriAttivita();
        rigaAttivita(lista, 1).findViewById(R.id.imageViewMaterial).performClick();
        MostraMaterialiAttivita materiali = prossima(MostraMaterialiAttivita.class);
        ListView l = materiali.findViewById(R.id.listaMateriali);
        assertEquals(1, l.getAdapter().getCount()); // the labour is no warehouse material
        View materiale = l.getAdapter().getView(0, null, l);
        assertEquals("VALV-01", ((TextView) materiale.findViewById(R.id.codiceProdotto)).getText().toString());
        // The price shown is the item's prezzoFisso.
        assertEquals("12", ((TextView) materiale.findViewById(R.id.prezzoProdotto)).getText().toString());
    }

    @Test
    public void navigaAlCantiereEChiamaIlCliente() {
        AttivitaActivity lista = apriAttivita();
        View r = rigaAttivita(lista, 1);
        r.findViewById(R.id.linearMappa).performClick();
        scegli(0); // the job's site, not the subject's coordinates
        Intent mappa = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mappa.getAction());
        // The job site's coordinates, with four decimals and the comma URL-encoded as %2C, inside
        // a geo query.
        assertEquals("geo:0,0?q=45.6950%2C9.6700", mappa.getDataString());
        // The dial button inside the phone field.
        r.findViewById(R.id.editText_telefono).findViewById(R.id.button1).performClick();
        Intent chiamata = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, chiamata.getAction());
        // The space in the phone number is URL-encoded as %20.
        assertEquals("tel:035%20111222", chiamata.getDataString());
    }

    @Test
    public void controlloIntegritaImpianto() {
        // The company setting cit_service is needed for job 2's integrity check button.
        server.store().put("Ditte", Map.of("idDitta", "1", "AppSettingsDitta", "cit_service"));
        // Serial SN123456-GR789 of product 4, registered for subject 1.
        server.store().put("AssMatricolaProdotto", Map.of("idAssMatricolaProdotto", "76", "idProdotto", "4", "matricola", "SN123456-GR789", "idSoggetto", "1", "idDitta", "1"));
        AttivitaActivity lista = apriAttivita();
        rigaAttivita(lista, 2).findViewById(R.id.linearCheckIntegrity).performClick();
        ControlloIntegritaImpianto controllo = prossima(ControlloIntegritaImpianto.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controllo.scanBarcode(null);
        // A read of GR789, which is the tail of the registered serial, is accepted.
        leggi(controllo, "GR789");
        assertEquals(app.getString(R.string.controllo_andato_a_buon_fine), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mappaDiTutteLeAttivita() throws Exception {
        // Location permission is granted before the map opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AttivitaActivity lista = apriAttivita();
        lista.apriMappaGenerale(null);
        MappaGeneraleAttivita mappa = prossima(MappaGeneraleAttivita.class);
        // The main looper is run for two seconds so that the markers are loaded.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // jobs 1, 2, 4, 80, 81 and 82 of mario, and jobs 1 and 2 again for his plans
        assertEquals(8, mappa.listaMarcatoriInseriti.size());
        ((CheckBox) mappa.findViewById(R.id.checkBoxChiuse)).setChecked(false);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(7, mappa.listaMarcatoriInseriti.size()); // without the concluded job 4
        // The map's private fields are read through reflection to reach its markers and to tap one
        // of them.
        Field campo = MappaGeneraleAttivita.class.getDeclaredField("mMap");
        campo.setAccessible(true);
        GoogleMap mMap = (GoogleMap) campo.get(mappa);
        campo = GoogleMap.class.getDeclaredField("markers");
        campo.setAccessible(true);
        // job 80 has no plan row
        Marker senzaPiano = ((java.util.List<Marker>) campo.get(mMap)).stream().filter(m -> Integer.valueOf(80).equals(m.getTag())).findFirst().get();
        assertEquals("Condominio Aurora", senzaPiano.getTitle());
        Method clic = GoogleMap.class.getDeclaredMethod("clicFinestra", Marker.class);
        clic.setAccessible(true);
        clic.invoke(mMap, senzaPiano); // a tap on the marker's info window
        attendi();
        // The first choice opens a job list filtered down to that job.
        scegli(0);
        AttivitaActivity filtrata = prossima(AttivitaActivity.class);
        ListView l = filtrata.findViewById(R.id.listView);
        assertEquals(1, l.getAdapter().getCount());
        // The one remaining row is job 80.
        assertEquals(80, l.getAdapter().getItemId(0));
    }

    /** No code starts the job list with a subject ("idSoggetto"), which shows the button: the test starts it so. */
    @Test
    public void caricaVecchieAttivitaDelSoggetto() {
        // Opening the list first logs in and loads the local data, before job 79 is put on the
        // server.
        apriAttivita();
        attivita("79", "0", "4", "Collaudo vecchio impianto"); // on the server only
        // Job 79 is made concluded.
        server.store().put("Attivita", Map.of("idAttivita", "79", "Conclusa", "1"));
        Intent intent = new Intent(app, AttivitaActivity.class).putExtra("idSoggetto", 4);
        AttivitaActivity lista = Robolectric.buildActivity(AttivitaActivity.class, intent).setup().get();
        attendi();
        // The history button fetches the subject's old jobs, so job 79 turns up in the local
        // database.
        tocca(lista, R.string.storico_attivita);
        assertNotNull(locale("select idAttivita from Attivita where idAttivita = 79"));
    }

    /** The Menu's button is always hidden (controllaLicenza), so the test starts from its handler. */
    @Test
    public void occupazioneDegliOperatoriDelGruppo() {
        // Makes the logged-in operator, association 1, a group manager.
        server.store().put("AssociazioneGruppoOperatore", Map.of("idAssociazione", "1", "responsabile", "1"));
        // Adds operator 2 to group 1 as a member who is not a manager.
        server.store().put("AssociazioneGruppoOperatore", Map.of("idAssociazione", "76", "idGruppo", "1", "idOperatoreAss", "2", "idDitta", "1", "responsabile", "0"));
        apriAttivita();
        menu.occupazioneOperatori(null);
        OccupazioneOperatoriActivity occupazione = prossima(OccupazioneOperatoriActivity.class);
        ListView l = occupazione.findViewById(R.id.listViewOperatori);
        // Two rows: the manager and the group member.
        assertEquals(2, l.getAdapter().getCount());
        View luca = l.getAdapter().getView(1, null, l);
        assertEquals("Luca Bianchi", ((TextView) luca.findViewById(R.id.textViewNome)).getText().toString());
        // The member's workload is shown as 1 followed by the hours label.
        assertEquals("1 " + app.getString(R.string.ore), ((TextView) luca.findViewById(R.id.textViewOre)).getText().toString());
        // A click on the member opens the job list, searched by that operator's name.
        l.performItemClick(luca, 1, 2);
        AttivitaActivity suoLavoro = prossima(AttivitaActivity.class);
        assertEquals("Luca Bianchi", ((EditText) suoLavoro.findViewById(R.id.editTextCercaAttivita)).getText().toString());
    }

    @Test
    public void oreEMinutiDelRapportinoPerPiuFiglie() {
        AttivitaActivity lista = apriAttivita();
        // A new report on job 80 opens the screen for several child jobs.
        rigaAttivita(lista, 80).findViewById(R.id.buttonNuovoRapportino).performClick();
        attendi();
        AttivitaDettaglioRappActivity figlie = prossima(AttivitaDettaglioRappActivity.class);
        figlie.findViewById(R.id.editTextOre).performClick();
        AlertDialog ore = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ore.findViewById(R.id.editTextOre)).setText("2");
        ((EditText) ore.findViewById(R.id.editTextMinuti)).setText("90");
        rispondi(AlertDialog.BUTTON_POSITIVE);
        // 2 hours + 90 minutes = 2 + 1.5 = 3.5 hours.
        assertEquals("3.5", ((TextView) figlie.findViewById(R.id.textViewHiddenOre)).getText().toString());
    }

    @Test
    public void paginaFirmataRestaDopoLaRotazioneDelloSchermo() throws Exception {
        apriAttivita();
        File pagine = new File(Utility.getStorageDirectory() + "/GOL/temp/76");
        pagine.mkdirs();
        java.nio.file.Files.copy(new File("stubs/server/seed/files/foto_cantiere.png").toPath(), new File(pagine, "image0.png").toPath());
        Intent intent = new Intent(app, AnteprimaImmaginiFirmaActivity.class).putExtra("pageCount", 1)
                .putExtra("idFileAttivita", 76).putExtra("idAttivita", 1);
        // The controller is kept so the screen can be recreated later on.
        org.robolectric.android.controller.ActivityController<AnteprimaImmaginiFirmaActivity> schermo = Robolectric.buildActivity(AnteprimaImmaginiFirmaActivity.class, intent).setup();
        attendi();
        tocca(schermo.get(), R.string.firma);
        tocca(schermo.get(), R.string.salva);
        // Saving writes the signed page beside the page, as image0_firmato.png.
        assertTrue(new File(pagine, "image0_firmato.png").exists());
        schermo.recreate(); // the device is turned
        attendi();
        // One page, one thumbnail: the signed copy stands for the page, else the next PDF gets it twice.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) schermo.get().findViewById(R.id.recyclerAnteprime)).getAdapter().getItemCount());
    }

    @Test
    public void allegatoDellaRigaDiRichiestaMaterialeSalvatoConLOperatore() throws Exception {
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        server.store().put("ProfiloUtenze", Map.of("idTipoUtenza", "1", "ResponsabileCantiere", "1"));
        // Both the material list section and the site-manager profile are enabled before the row
        // is added.
        fotoDellaRigaDiRichiestaMateriale(apriAttivita());
        ContentValues allegato = locale("select * from FileListaMateriale where nomeOriginale = 'foto.png'");
        assertNotNull(allegato);
        // The local attachment row carries operator 1 and no DataModifica.
        assertEquals("1", allegato.getAsString("idOperatore"));
        assertNull(allegato.getAsString("DataModifica"));
    }

    /** A photo from the picker added on the attachments screen. */
    private void fotoScelta(AllegatiAttivitaActivity allegati) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        allegati.findViewById(R.id.imageButtonNuovoAllegato).performClick();
        Intent scelta = shadowOf(allegati).getNextStartedActivityForResult().intent;
        File foto = new File(cartella.getRoot(), "foto.png");
        // REPLACE_EXISTING lets one test call this twice with the same foto.png.
        java.nio.file.Files.copy(new File("stubs/server/seed/files/foto_cantiere.png").toPath(), foto.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(allegati).receiveResult(scelta, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        // The attachment is saved only after this wait.
        attendi();
    }

    /** The attachments screen of a new row of job 1's material request, with a photo added. */
    private AllegatiAttivitaActivity fotoDellaRigaDiRichiestaMateriale(AttivitaActivity lista) throws Exception {
        rigaAttivita(lista, 1).findViewById(R.id.buttonListaMateriale).performClick();
        // The add button of job 1's material list opens the options for a new row.
        prossima(ListaMaterialeActivity.class).findViewById(R.id.imageAdd).performClick();
        OpzioniListaMateriale opzioni = prossima(OpzioniListaMateriale.class);
        android.widget.AutoCompleteTextView articoli = opzioni.findViewById(R.id.editTextMateriali);
        // The article suggestions load in the background, so the test waits for the adapter before
        // typing.
        aspetta(() -> articoli.getAdapter() != null);
        // The article is picked from the suggestions for "CALD", with quantity 1.
        suggerimento(articoli, "CALD");
        scrivi(opzioni, R.id.quantitaAggiunta, "1");
        opzioni.findViewById(R.id.textAggiungi).performClick();
        // The attachment icon of the first row of the selection.
        riga((ListView) opzioni.findViewById(R.id.listaDettaglioSelezione), 0).findViewById(R.id.iconaAllegato).performClick();
        AllegatiAttivitaActivity allegati = prossima(AllegatiAttivitaActivity.class);
        fotoScelta(allegati);
        return allegati;
    }

    /** The job's own photo and the request row's photo both get the first local id. */
    @Test
    public void eliminaAllegatoDiRichiestaMaterialeLasciaQuelloDellAttivita() throws Exception {
        server.store().put("SezioniOpzionali", Map.of("CodiceSezione", "LIMAT", "Descrizione", "Lista materiale", "SezioneAbilitata", "1"));
        server.store().put("ProfiloUtenze", Map.of("idTipoUtenza", "1", "ResponsabileCantiere", "1"));
        AttivitaActivity lista = apriAttivita();
        rigaAttivita(lista, 1).findViewById(R.id.imageViewAllegati).performClick();
        // A photo added to job 1 itself, before the request row gets its own photo.
        fotoScelta(prossima(AllegatiAttivitaActivity.class));
        AllegatiAttivitaActivity allegati = fotoDellaRigaDiRichiestaMateriale(lista);
        ListView file = allegati.findViewById(R.id.listViewAllegati);
        // Selects the first attachment of the request row, position 0 with id 0.
        file.getOnItemLongClickListener().onItemLongClick(file, null, 0, 0);
        tocca(allegati, R.string.elimina);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        // The delete removes the request row's photo only.
        assertNull(locale("select * from FileListaMateriale where nomeOriginale = 'foto.png'"));
        // The job's own photo named foto.png is still there.
        assertNotNull(locale("select * from FileAttivita where idAttivita = 1 and nomeOriginale = 'foto.png'"));
    }
}
