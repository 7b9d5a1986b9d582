package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.outlink.gol.tables.DatabaseHandler;

/** Jobs of area 1: first setup, log in, menu and sync, against the stand-in server. */
public class AccessoTest extends AppTest {

    @Test
    public void primaConfigurazioneScaricaIDatiEApreIlMenu() {
        Intent dopo = primaConfigurazione("mario", "pw");
        DatabaseHandler db = new DatabaseHandler(app);
        ContentValues ditta = db.getRecord("select RagioneSocialeDitta from Ditte where idDitta = 1");
        assertEquals("Demo Impianti Srl", ditta.getAsString("RagioneSocialeDitta"));
        assertTrue(db.eseguiQuery("select * from Attivita", null).size() > 0);
        db.close();
        assertEquals(MenuActivity.class.getName(), dopo.getComponent().getClassName());
    }

    @Test
    public void accessoRifiutaLaPasswordErrataEApreIlMenuConQuellaGiusta() {
        primaConfigurazione("mario", "pw");
        LoginActivity login = avviaApp();
        scrivi(login, R.id.editTextUtente, "mario");
        scrivi(login, R.id.editTextPassword, "sbagliata");
        tocca(login, R.string.activity_login_accedi);
        assertEquals(app.getString(R.string.credenziali_non_abilitate), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Sessione.getidContatto());

        MenuActivity menu = accedi("MARIO", "pw");
        assertEquals(1, Sessione.getidContatto());
        assertEquals(1, Sessione.getIdDitta());
        assertFalse(menu.isFinishing());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.linearActivity).getVisibility());
    }
}
