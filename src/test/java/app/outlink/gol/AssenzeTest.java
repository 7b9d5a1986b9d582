/*
 * Robolectric tests of the absence requests screen, reached from the tile that the company setting
 * "Menu" turns on. apriAssenze seeds that setting on the fake server, logs in and returns the open
 * list. Each test then drives the list or the request form and checks the rows on screen and in
 * the server's store. The seeded request 1, a pending holiday request, is the only row the list
 * shows at start.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Map;

/** The absence requests, with the tile that the company setting "Menu" shows. */
public class AssenzeTest extends AppTest {

    /** Log in with the company setting "Menu" (from the server's Ditte row) and open the absence list. */
    private ListaAssenzeActivity apriAssenze() {
        server.store().put("Ditte", Map.of("idDitta", "1", "AppSettingsDitta", "Menu"));
        tocca(avvia(), R.string.activity_menu_assenze);
        return prossima(ListaAssenzeActivity.class);
    }

    private static RecyclerView lista(Activity a) {
        return disposta((RecyclerView) a.findViewById(R.id.listaAssenze));
    }

    @Test
    public void listaMostraLaRichiestaECancellaQuellaDaApprovare() {
        ListaAssenzeActivity assenze = apriAssenze();
        RecyclerView lista = lista(assenze);
        // The list starts with the seeded request 1 only.
        assertEquals(1, lista.getAdapter().getItemCount());
        TextView stato = lista.getChildAt(0).findViewById(R.id.txtStato);
        assertEquals("Da approvare", stato.getText().toString());
        assertEquals("Ferie", ((TextView) lista.getChildAt(0).findViewById(R.id.txtMotivazione)).getText().toString());

        lista.getChildAt(0).performClick();
        ModInsAssenzaActivity dettaglio = prossima(ModInsAssenzaActivity.class);
        assertEquals("Ferie", ((TextView) dettaglio.findViewById(R.id.spinnerMotivoAssenza)).getText().toString());
        // A request still waiting for approval opens in the form with its save button turned off.
        assertFalse(dettaglio.findViewById(R.id.button_salva).isEnabled());

        // A long click on the same row, confirmed with the dialog's positive button, removes the
        // request both from the list and from the server's Assenze table.
        lista.getChildAt(0).performLongClick();
        rispondi(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, lista.getAdapter().getItemCount());
        assertNull(server.store().row("Assenze", "1"));
    }

    @Test
    public void nuovaRichiestaDiPermessoArrivaAlServer() {
        ListaAssenzeActivity assenze = apriAssenze();
        tocca(assenze, R.string.nuovo);
        // The started intent is kept here, before prossima, so that the same request can later be
        // answered with RESULT_OK and the list reloads.
        Intent richiesta = shadowOf(app).peekNextStartedActivity();
        ModInsAssenzaActivity modulo = prossima(ModInsAssenzaActivity.class);
        modulo.findViewById(R.id.spinnerMotivoAssenza).performClick();
        // The second motive in the picker; further down the new row is looked up on the server by
        // idMotivazioneAssenza "2".
        scegli(1);
        ((TextView) modulo.findViewById(R.id.spinnerOraDa)).setText("09:00");
        ((TextView) modulo.findViewById(R.id.spinnerOraA)).setText("12:00");
        tocca(modulo, R.string.salva);
        assertEquals(Activity.RESULT_OK, shadowOf(modulo).getResultCode());

        // The form's result is not passed back to the list on its own in this test, so it is
        // handed over for the intent kept above.
        shadowOf(assenze).receiveResult(richiesta, Activity.RESULT_OK, null);
        attendi();
        // Two rows: the seeded request and the one just saved.
        assertEquals(2, lista(assenze).getAdapter().getItemCount());
        Map<String, String> nuova = server.store().where("Assenze", "idMotivazioneAssenza", "2").get(0);
        // The saved request carries the absent operator 1 and the approver 2, and keeps the start
        // hour typed in the form.
        assertEquals("1", nuova.get("idOperatoreAssente"));
        assertEquals("2", nuova.get("idOperatoreApprovazione"));
        assertEquals("09:00", nuova.get("oraDa"));
    }

    @Test
    public void assenzaDiUnGiornoInteroSiRiapreComeGiornoIntero() {
        // a whole single day, as salva stores it: same day, 00:00 to 23:59
        String giorno = server.store().row("Assenze", "1").get("assenzaDa");
        // Row 1 is given an end day equal to its start day and the hours 00:00 to 23:59.
        server.store().put("Assenze", Map.of("idAssenza", "1", "assenzaA", giorno, "oraDa", "00:00", "oraA", "23:59"));
        lista(apriAssenze()).getChildAt(0).performClick();
        ModInsAssenzaActivity dettaglio = prossima(ModInsAssenzaActivity.class);
        // Reopened, such a row counts as a whole day: the box is checked and the hours section is
        // hidden.
        assertTrue(((CheckBox) dettaglio.findViewById(R.id.chkGiornoIntero)).isChecked());
        assertEquals(View.GONE, dettaglio.findViewById(R.id.linearHours).getVisibility());
    }

    @Test
    public void motivoSenzaFerieNePermessiImpostatiSiPuoScegliere() {
        // A motive that is not reserved and has both defaultFerie and defaultPermessi empty.
        server.store().put("MotivazioniAssenza", Map.of("idMotivazione", "4", "MotivazioneAssenza", "Lutto", "Riservata", "0", "defaultFerie", "", "defaultPermessi", ""));
        tocca(apriAssenze(), R.string.nuovo);
        ModInsAssenzaActivity modulo = prossima(ModInsAssenzaActivity.class);
        modulo.findViewById(R.id.spinnerMotivoAssenza).performClick();
        scegli("Lutto");
        assertEquals("Lutto", testo(modulo, R.id.spinnerMotivoAssenza));
        modulo.findViewById(R.id.spinnerTipologia).performClick();
        // With this motive, picking the first type sets the whole-day box.
        scegli(0);
        assertTrue(((CheckBox) modulo.findViewById(R.id.chkGiornoIntero)).isChecked());
    }
}
