package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import app.outlink.gol.tables.DatabaseHandler;

/** Jobs of area 6 (warehouse): the Magazzino menu and the material screens, against the stand-in server. */
public class MagazzinoTest extends AppTest {

    /** From the menu's Magazzino tile, the item at this place of the list. */
    private void magazzino(MenuActivity menu, int voce) {
        tocca(menu, R.string.activity_menu_magazzino);
        scegli(voce);
    }

    /** Picks an item of the list dialog on screen. */
    private void scegli(int voce) {
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialogo);
        shadowOf(dialogo).clickOnItem(voce);
        attendi();
    }

    /** Types into an autocomplete field and picks the first suggestion holding the text. */
    private void suggerimento(AutoCompleteTextView campo, String testo) {
        campo.setText(testo);
        attendi();
        ListAdapter adapter = campo.getAdapter();
        ListView lista = new ListView(campo.getContext());
        lista.setAdapter(adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().contains(testo)) {
                campo.getOnItemClickListener().onItemClick(lista, adapter.getView(i, null, lista), i, i);
                attendi();
                return;
            }
        }
        throw new AssertionError("no suggestion " + testo);
    }

    /** A hardware scanner types the code into the barcode field and sends Enter. */
    private void leggiCodice(android.app.Activity activity, String codice) {
        EditText campo = activity.findViewById(R.id.codiceBarre);
        campo.setText(codice);
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        attendi();
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    private void restituisci(android.app.Activity chiamante, android.app.Activity chiamata) {
        assertTrue(chiamata.isFinishing());
        shadowOf(chiamante).receiveResult(chiamata.getIntent(), shadowOf(chiamata).getResultCode(), shadowOf(chiamata).getResultIntent());
        attendi();
    }

    /** Scans a product with the hardware scanner and saves: the screen makes a material report. */
    private PrelievoMateriale prelievo(MenuActivity menu, int voce) {
        magazzino(menu, voce);
        PrelievoMateriale prelievo = prossima(PrelievoMateriale.class);
        suggerimento(prelievo.findViewById(R.id.autoCompleteCliente), "Rossi");
        ((androidx.viewpager.widget.ViewPager) prelievo.findViewById(R.id.pager)).setCurrentItem(1);
        attendi();
        return prelievo;
    }

    @Test
    public void prelievoPerCantiereCreaIlRapportinoDiMaterialeELoSincronizza() {
        primaConfigurazione("mario", "pw");
        MenuActivity menu = accedi("mario", "pw");
        PrelievoMateriale prelievo = prelievo(menu, 0);
        prelievo.findViewById(R.id.editText_deposito).performClick();
        SelezioneDepositiActivity selezione = prossima(SelezioneDepositiActivity.class);
        selezione.findViewById(R.id.depositoTxt).performClick();
        scegli(0);
        tocca(selezione, R.string.salva);
        restituisci(prelievo, selezione);
        suggerimento(prelievo.findViewById(R.id.editTextMateriali), "VALV");
        scrivi(prelievo, R.id.editTextQta, "2");
        prelievo.findViewById(R.id.addRigaBtn).performClick();
        leggiCodice(prelievo, "8001234567890");
        tocca(prelievo, R.string.salva);
        assertTrue(prelievo.isFinishing());

        DatabaseHandler db = new DatabaseHandler(app);
        ContentValues rapp = db.getRecord("select * from Rapportini where idRapportino < 0");
        assertEquals(app.getString(R.string.prelievo_materiale_magazzino) + ": per cantiere", rapp.getAsString("descrizione"));
        assertEquals(2, (int) rapp.getAsInteger("idAnagrafica"));
        assertEquals(1, (int) rapp.getAsInteger("idDeposito"));
        assertEquals(2, db.eseguiQuery("select * from RapportiniDettaglio where idRapportino = " + rapp.getAsInteger("idRapportino"), null).size());
        ContentValues deposito = db.getRecord("select * from AssRigaRappDeposito");
        assertEquals("1", deposito.getAsString("idDeposito"));
        assertEquals(2.0, deposito.getAsDouble("qta"), 0);
        db.close();

        tocca(menu, R.string.activity_menu_sincronizza);
        rispondi(AlertDialog.BUTTON_POSITIVE);
        Map<String, String> inviato = server.store().where("Rapportini", "descrizione", rapp.getAsString("descrizione")).get(0);
        List<Map<String, String>> righe = server.store().where("RapportiniDettaglio", "idRapportino", inviato.get("idRapportino"));
        assertEquals(2, righe.size());
        assertEquals(1, server.store().rows("AssRigaRappDeposito").size());
    }

    @Test
    public void prelievoPerLavorazioneSalvaIlRapportinoDiLavorazione() {
        primaConfigurazione("mario", "pw");
        PrelievoMateriale prelievo = prelievo(accedi("mario", "pw"), 2);
        leggiCodice(prelievo, "8001234567891");
        tocca(prelievo, R.string.salva);
        DatabaseHandler db = new DatabaseHandler(app);
        ContentValues rapp = db.getRecord("select * from Rapportini where idRapportino < 0");
        assertEquals(app.getString(R.string.prelievo_materiale_magazzino) + ": per lavorazione", rapp.getAsString("descrizione"));
        assertEquals("3", db.getRecord("select idProdotto from RapportiniDettaglio where idRapportino = " + rapp.getAsInteger("idRapportino")).getAsString("idProdotto"));
        db.close();
    }

    @Test
    public void trasferimentoSpostaLaGiacenzaTraIDepositi() {
        primaConfigurazione("mario", "pw");
        magazzino(accedi("mario", "pw"), 1);
        TrasferimentoMateriale trasferimento = prossima(TrasferimentoMateriale.class);
        tocca(trasferimento, R.string.salva);
        suggerimento(trasferimento.findViewById(R.id.editTextMateriali), "VALV");
        scrivi(trasferimento, R.id.editTextQta, "3");
        trasferimento.findViewById(R.id.addRigaBtn).performClick();
        tocca(trasferimento, R.string.salva);
        assertEquals(app.getString(R.string.documento_creato), ShadowToast.getTextOfLatestToast());
        assertTrue(trasferimento.isFinishing());
        assertEquals("37", server.store().row("MagazzinoArticoli", "2").get("giacenzaAttuale"));
        assertEquals("9", server.store().row("MagazzinoArticoli", "5").get("giacenzaAttuale"));
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals(9.0, db.getRecord("select giacenzaAttuale from MagazzinoArticoli where idMagazzinoArticoli = 5").getAsDouble("giacenzaAttuale"), 0);
        db.close();
    }

    @Test
    public void resoDaCantiereRiportaLaGiacenzaEScriveIlRapportino() {
        primaConfigurazione("mario", "pw");
        MenuActivity menu = accedi("mario", "pw");
        magazzino(menu, 3);
        ResoCantiere reso = prossima(ResoCantiere.class);
        suggerimento(reso.findViewById(R.id.autoCompleteCliente), "Rossi");
        reso.findViewById(R.id.spinnerTipoReso).performClick();
        scegli(1);
        tocca(reso, R.string.salva);
        leggiCodice(reso, "8001234567890");
        tocca(reso, R.string.salva);
        assertEquals(app.getString(R.string.operazione_terminata_correttamente), ShadowToast.getTextOfLatestToast());
        assertTrue(reso.isFinishing());
        assertEquals("0", server.store().row("MagazzinoArticoli", "6").get("giacenzaAttuale"));
        assertEquals("520", server.store().row("MagazzinoArticoli", "1").get("giacenzaAttuale"));
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals(520.0, db.getRecord("select giacenzaAttuale from MagazzinoArticoli where idMagazzinoArticoli = 1").getAsDouble("giacenzaAttuale"), 0);
        ContentValues riga = db.getRecord("select RapportiniDettaglio.*, Rapportini.idAnagrafica as cliente from RapportiniDettaglio "
                + "inner join Rapportini on Rapportini.idRapportino = RapportiniDettaglio.idRapportino where Rapportini.descrizione = 'Reso da cantiere'");
        assertEquals(-20.0, riga.getAsDouble("Quantita"), 0);
        assertEquals(1, (int) riga.getAsInteger("idOrdinePreventivoDettaglio"));
        assertEquals(2, (int) riga.getAsInteger("cliente"));
        db.close();
    }
}
