/*
 * Runs DatabaseHandler on an SQLite database under Robolectric; each test opens a handler on the
 * test application and closes it afterwards. One test checks that inserisciRapportino gives new
 * reports the ids -2 and then -3. It also checks that the report row is stamped with the session
 * contact and a pending-sync flag. Another checks that insert turns a comma-decimal text into a
 * number. A last one checks that an update built from a JSON record carrying only idVarco of the
 * row's keys still changes the row and leaves idContatto as it was.
 */
package app.outlink.gol.tables;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.outlink.gol.Sessione;
import app.outlink.gol.Utility;

/** Rules of the app's SQLite handler: ids of new reports, and numbers written with a decimal comma. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    private DatabaseHandler db;

    @Before
    public void apri() {
        // The static context in Utility is pointed at the same test application the handler opens
        // its database with.
        Utility.contextApp = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void chiudi() {
        // Each test builds its own handler in apri, so the previous one is closed here.
        db.close();
    }

    @Test
    public void rapportiniNuoviHannoIdNegativiCrescentiERileggono() {
        // The session contact is set before inserting; the row read back must carry this 7 as
        // idOperatoreRapportino.
        Sessione.setIdContatto(7);
        Sessione.setIdDitta(1);
        ContentValues primo = new ContentValues();
        primo.put("Note", "primo");
        ContentValues secondo = new ContentValues();
        secondo.put("Note", "secondo");
        // On an empty table the first new report gets -2 and the next -3: local ids are negative
        // and each new one is one lower.
        assertEquals(-2, db.inserisciRapportino(primo));
        assertEquals(-3, db.inserisciRapportino(secondo));

        ContentValues filtro = new ContentValues();
        filtro.put("idRapportino", -3);
        // Filtering on idRapportino -3 must return exactly that row. It has the note that was
        // passed in, plus the operator and daSincronizzare 1 that the handler filled in.
        ArrayList<ContentValues> righe = db.eseguiSelect(new Rapportini(), filtro, null);
        assertEquals(1, righe.size());
        assertEquals("secondo", righe.get(0).getAsString("Note"));
        assertEquals(7, (int) righe.get(0).getAsInteger("idOperatoreRapportino"));
        assertEquals(1, (int) righe.get(0).getAsInteger("daSincronizzare"));
    }

    @Test
    public void insertConverteINumericiConLaVirgola() {
        ContentValues riga = new ContentValues();
        riga.put("idRapportinoDettaglio", -2);
        riga.put("idRapportino", -2);
        // The quantity arrives as text with a decimal comma. Reading it back as the double 2.5
        // shows that insert converted it for this table.
        riga.put("Quantita", "2,5");
        db.insert(new RapportiniDettaglio(), riga);
        ContentValues letta = db.getRecord("select Quantita from RapportiniDettaglio where idRapportinoDettaglio = -2");
        assertEquals(2.5, letta.getAsDouble("Quantita"), 0.0001);
    }

    @Test
    public void updateDaServerConSoloParteDellaChiave() throws Exception {
        ContentValues riga = new ContentValues();
        riga.put("idVarco", 1);
        riga.put("idContatto", 7);
        riga.put("daSincronizzare", 1);
        // The starting row has both idVarco and idContatto, and is pending sync with the flag set
        // to 1.
        db.insert(new VarchiAccesso_Contatti(), riga);
        // as the sync does: the statement built from the record, then its values bound
        VarchiAccesso_Contatti tabella = new VarchiAccesso_Contatti();
        // The server record, with string values, has idVarco and the flag but no idContatto.
        org.json.JSONObject record = new org.json.JSONObject("{\"idVarco\":\"1\",\"daSincronizzare\":\"0\"}");
        // The update SQL is built from the fields in the record and compiled on the handler's
        // database. The record's values are then bound to it, with null as the third argument.
        android.database.sqlite.SQLiteStatement update = db.getReadableDatabase().compileStatement(tabella.costruisciUpdateStatement(record));
        tabella.costruisciUpdateParametri(update, record, null);
        // Exactly one row must change. Afterwards idContatto must still be 7 and the flag 0, so
        // the missing key field is neither required nor overwritten.
        assertEquals(1, update.executeUpdateDelete());
        ContentValues letta = db.getRecord("select idContatto, daSincronizzare from VarchiAccesso_Contatti where idVarco = 1");
        assertEquals(7, (int) letta.getAsInteger("idContatto"));
        assertEquals(0, (int) letta.getAsInteger("daSincronizzare"));
    }
}
