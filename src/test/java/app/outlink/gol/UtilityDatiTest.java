/*
 * Robolectric tests that fill the app database with hand-built rows and check what Utility and
 * some table classes compute from them: start/stop durations, removal of duplicate start/stops,
 * period overlap, licence and optional-section flags, price rules, overtime totals, order-line
 * sale prices and mandatory extra data. Each test gets its own DatabaseHandler from apri and
 * closes it in chiudi. Rows go in through riga, and a few columns are then changed with raw SQL on
 * the writable database before the method under test runs.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.DatiUlterioriAttivita;
import app.outlink.gol.tables.Ditte;
import app.outlink.gol.tables.ListinoTestata;
import app.outlink.gol.tables.OrdiniPreventiviDettaglio;
import app.outlink.gol.tables.Prodotti;
import app.outlink.gol.tables.Rapportini;
import app.outlink.gol.tables.RapportiniDettaglio;
import app.outlink.gol.tables.SezioniOpzionali;
import app.outlink.gol.tables.StartStop;
import app.outlink.gol.tables.StartStopViaggi;
import app.outlink.gol.tables.TipologiaSpese;
import app.outlink.gol.tables.UnitaMisura;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Regole lette dai dati sincronizzati: durate e doppioni degli start/stop, sovrapposizioni, licenza, prezzi. */
@RunWith(RobolectricTestRunner.class)
public class UtilityDatiTest {

    private Context ctx;
    private DatabaseHandler db;

    @Before
    public void apri() {
        // The handler is built on the Robolectric application context, and the same ctx is passed
        // to the Utility methods, so they read the rows inserted here.
        ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(ctx);
    }

    @After
    public void chiudi() {
        db.close();
    }

    /**
     * Takes alternating column name and value arguments; an odd count runs past the array end.
     * Each value is stored as its String.valueOf text, so numbers go in as text and a null value
     * becomes the string "null".
     */
    private void riga(AbstractTable tabella, Object... coppie) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < coppie.length; i += 2)
            cv.put((String) coppie[i], String.valueOf(coppie[i + 1]));
        db.insert(tabella, cv);
    }

    private void startStop(int id, int idAttivita, long inizio, long fine) {
        // Every start/stop row gets operator 1; times are yyyyMMddHHmmss numbers.
        riga(new StartStop(), "idStartStop", id, "idAttivita", idAttivita, "idOperatore", 1, "oraStart", inizio, "oraStop", fine);
    }

    @Test
    public void durateStartStopInMinuti() {
        // lavoro 08:00-09:30 corretto a mano alle 08:30: 60 minuti
        startStop(-2, 10, 20240110080000L, 20240110093000L);
        // The manual start replaces oraStart, so row -2 counts 08:30 to 09:30, which is 60
        // minutes.
        db.getWritableDatabase().execSQL("update StartStop set oraStartMan = 20240110083000 where idStartStop = -2");
        // viaggio 10:00-10:30 senza cambio di fuso
        startStop(-3, 10, 20240110100000L, 20240110103000L);
        riga(new StartStopViaggi(), "idStartStopViaggi", -2, "idStartStop", -3, "fusoStart", 0, "fusoStop", 0);
        // volo da UTC+1 alle 08:00 a UTC+2 alle 12:00 (ore locali): 3 ore effettive
        startStop(-4, 11, 20240110080000L, 20240110120000L);
        // The offsets are in milliseconds: 08:00 at UTC+1 is 07:00 UTC and 12:00 at UTC+2 is 10:00
        // UTC, so 3 hours.
        riga(new StartStopViaggi(), "idStartStopViaggi", -3, "idStartStop", -4, "fusoStart", 3600000, "fusoStop", 7200000);

        assertEquals(60, Utility.calcolaDurataStartStop(10, ctx, -2, 0));
        // Activity 10 has 60 minutes of work (-2) and 30 minutes of travel (-3). The test expects
        // the last argument 1 to count only the row with a StartStopViaggi entry, 2 only the other
        // one and 0 both, giving 90.
        assertEquals(30, Utility.calcolaDurataStartStop(10, ctx, 0, 1));
        assertEquals(60, Utility.calcolaDurataStartStop(10, ctx, 0, 2));
        assertEquals(90, Utility.calcolaDurataStartStop(10, ctx, 0, 0));
        // With the last argument 0, row -4 counts local clock time (240); with 1 the offsets are
        // applied (180).
        assertEquals(240, Utility.calcolaDurataStartStop(11, ctx, -4, 0));
        assertEquals(180, Utility.calcolaDurataStartStop(11, ctx, -4, 1));
        // An activity with no rows gives 0, not an error.
        assertEquals(0, Utility.calcolaDurataStartStop(99, ctx, 0, 0));
    }

    @Test
    public void doppioniStartStopRimossiTenendoLaRigaNuova() {
        startStop(-2, 20, 20240110080000L, 20240110090000L);
        riga(new StartStopViaggi(), "idStartStopViaggi", -2, "idStartStop", -2, "fusoStart", 0, "fusoStop", 0);
        startStop(-3, 20, 20240110080000L, 20240110090000L);
        startStop(-4, 20, 20240110080000L, 20240110090000L);
        db.getWritableDatabase().execSQL("update StartStop set idRapportino = -9 where idStartStop = -4");
        // Rows -2, -3 and -4 share activity and times. Row -4 is tied to report -9, and -5 has
        // other times.
        startStop(-5, 20, 20240110090000L, 20240110100000L);

        // Row -3 is the one to keep. The test expects row -2 and its StartStopViaggi row to be
        // deleted, and -4 and -5 to stay.
        Utility.checkAndRemoveDuplicatesStartStop(ctx, -3);

        assertEquals(0, (int) db.getRecord("select count(*) as n from StartStop where idStartStop = -2").getAsInteger("n"));
        assertEquals(0, (int) db.getRecord("select count(*) as n from StartStopViaggi where idStartStop = -2").getAsInteger("n"));
        // restano la riga nuova, quella gia' nel rapportino e quella con altri orari
        assertEquals(3, (int) db.getRecord("select count(*) as n from StartStop where idStartStop in (-3, -4, -5)").getAsInteger("n"));
    }

    private static Calendar ore(int ora, int minuti) {
        Calendar c = Calendar.getInstance();
        // clear resets all fields, seconds and milliseconds included, so two calls with the same
        // hour and minute give equal instants in the default time zone.
        c.clear();
        c.set(2024, Calendar.JANUARY, 10, ora, minuti);
        return c;
    }

    @Test
    public void periodiSovrapposti() {
        assertTrue(Utility.checkOverlap(ore(9, 0), ore(11, 0), ore(10, 0), ore(12, 0)));
        assertTrue(Utility.checkOverlap(ore(9, 0), ore(18, 0), ore(10, 0), ore(11, 0)));
        // Periods that only touch (one ends at 10:00, the next starts at 10:00) do not count as
        // overlapping.
        assertFalse(Utility.checkOverlap(ore(9, 0), ore(10, 0), ore(10, 0), ore(11, 0)));
        assertFalse(Utility.checkOverlap(ore(12, 0), ore(13, 0), ore(9, 0), ore(11, 0)));
    }

    @Test
    public void manutenzioneESezioniLetteDaiDati() {
        riga(new Ditte(), "idDitta", 1, "sottoLicenza", "MAN");
        riga(new Ditte(), "idDitta", 2, "sottoLicenza", "IMP");
        // The session company picks which Ditte row is read: "MAN" gives true, "IMP" false, and
        // company 3, with no row, false.
        Sessione.setIdDitta(1);
        assertTrue(Utility.isManutenzione(ctx));
        Sessione.setIdDitta(2);
        // The database-handler overload must answer the same as the context one.
        assertFalse(Utility.isManutenzione(db));
        Sessione.setIdDitta(3);
        assertFalse(Utility.isManutenzione(ctx));

        riga(new SezioniOpzionali(), "CodiceSezione", "PROD", "SezioneAbilitata", 1);
        riga(new SezioniOpzionali(), "CodiceSezione", "LIMAT", "SezioneAbilitata", 0);
        assertTrue(Utility.verificaSezioneOpzionaleAttiva("PROD", ctx));
        assertFalse(Utility.verificaSezioneOpzionaleAttiva("LIMAT", ctx));
        // A section code with no row counts as not active.
        assertFalse(Utility.verificaSezioneOpzionaleAttiva("CENCO", ctx));
    }

    @Test
    public void prezzoDalCostoConLaRegolaDiListino() {
        // costo medio 50, +10% e +2 di importo fisso
        assertEquals(57, Utility.calcolaPrezzoDaCostoConRegola("0|+|10|2|0|null", 50, 99), 0.001);
        // Origin -2 with a minus sign: 100 - 10% = 90, and the empty trailing fields are accepted.
        assertEquals(90, Utility.calcolaPrezzoDaCostoConRegola("-2|-|10|||", 100, 99), 0.001);
        // il prezzo fisso prevale; senza regola o con origine un altro listino resta il prezzo dato
        assertEquals(30, Utility.calcolaPrezzoDaCostoConRegola("0|+|10|0|0|30", 50, 99), 0.001);
        assertEquals(99, Utility.calcolaPrezzoDaCostoConRegola("7|+|10|0|0|", 50, 99), 0.001);
        assertEquals(99, Utility.calcolaPrezzoDaCostoConRegola("", 50, 99), 0.001);

        ContentValues listino = new ContentValues();
        listino.put("sconto1", 10.0);
        listino.put("sconto2", 10.0);
        // Discounts compound: 100 less 10% is 90, less 10% again is 81, so the total discount is
        // 19%, not 20%.
        assertEquals(19, Utility.getScontoTotale(listino), 0.0001);
    }

    @Test
    public void prezzoArrotondatoAlPassoDellaRegola() {
        // costo 123 arrotondato al passo di 5, costo 1.23 al passo di 0.05
        assertEquals(125, Utility.calcolaPrezzoDaCostoConRegola("0|+|0|0|5|", 123, 99), 0.001);
        // 123 / 5 = 24.6 gives 25 steps = 125, and 1.23 / 0.05 = 24.6 gives 25 steps = 1.25.
        assertEquals(1.25, Utility.calcolaPrezzoDaCostoConRegola("0|+|0|0|0.05|", 1.23, 99), 0.001);
    }

    @Test
    public void prezzoDelListinoArrotondatoAlPasso() {
        // listino sul prezzo del fornitore (-2) con passo 5: 123 diventa 125
        riga(new ListinoTestata(), "idListino", 9, "idListinoOrigine", -2, "arrotondamento", 5);
        // Listino 9 is the header just inserted. Its rounding step of 5 turns the given price 123
        // into 125.
        assertEquals(125, new ListinoTestata().prendiPrezzoDaRegolaListino(db, 4, 9, true, 0, 0, 123, 0), 0.001);
    }

    @Test
    public void straordinarioSenzaLeRigheDelServizioEscluso() {
        riga(new TipologiaSpese(), "idTipologiaSpesa", 3, "Servizi", 1, "Lavoro", 1);
        riga(new Prodotti(), "idProdotto", 7, "manodoperaStraordinaria", 1);
        riga(new Prodotti(), "idProdotto", 8, "manodoperaStraordinaria", 1);
        // Both rows are on report -5 with a tipology flagged Servizi and Lavoro, and both products
        // are overtime labour: 2 + 3 hours.
        riga(new RapportiniDettaglio(), "idRapportinoDettaglio", -2, "idRapportino", -5, "idProdotto", 7, "idTipologiaSpese", 3, "Quantita", 2);
        riga(new RapportiniDettaglio(), "idRapportinoDettaglio", -3, "idRapportino", -5, "idProdotto", 8, "idTipologiaSpese", 3, "Quantita", 3);
        assertEquals(5, Utility.calcolaTempoManodoperaStraordinaria(-5, 0, db), 0.001);
        // Passing product 7 leaves out its 2 hours, so only product 8's 3 remain.
        assertEquals(3, Utility.calcolaTempoManodoperaStraordinaria(-5, 7, db), 0.001);
    }

    @Test
    public void prezzoDellaRigaDalDettaglioDellOrdine() {
        // materiale fuori listino: vale il prezzo della riga d'ordine; gli altri flag della tipologia sono null
        riga(new TipologiaSpese(), "idTipologiaSpesa", 3, "Materiale", 1);
        riga(new UnitaMisura(), "idUDM", 1);
        // The report, unit and order detail rows are the records that detail row -2 points to.
        riga(new Rapportini(), "idRapportino", -5, "idOperatoreRapportino", 1, "idAnagrafica", 2);
        riga(new OrdiniPreventiviDettaglio(), "idOrdinePreventivoDettaglio", 9, "idOrdinePreventivo", 7, "idProdotto", 4, "PrezzoVenditaUnitario", 25);
        riga(new RapportiniDettaglio(), "idRapportinoDettaglio", -2, "idRapportino", -5, "idOrdinePreventivo", 7, "idOrdinePreventivoDettaglio", 9,
                "idAttivita", 30, "idProdotto", 4, "idTipologiaSpese", 3, "idUDM", 1, "prezzoAcquisto", 10);
        // The purchase price 10 is ignored and the order line's unit sale price 25 comes back
        // under the key "PREZZO".
        assertEquals(25, new RapportiniDettaglio().calcolaPrezzoVendita(db, -2).get("PREZZO"), 0.001);
    }

    @Test
    public void testReportConCampiObbligatoriVuotiBloccaLaChiusura() {
        riga(new DatiUlterioriAttivita(), "idDatoUlterioreAttivita", -2, "idAttivita", 30, "idTestReport", 5, "obbligatorio", 1, "valore", "");
        // A mandatory field whose value is empty makes the check return true for activity 30.
        assertTrue(Utility.controllaInserimentoDatiUlteriori(ctx, 30));
        db.getWritableDatabase().execSQL("update DatiUlterioriAttivita set valore = 'ok' where idDatoUlterioreAttivita = -2");
        // Once the value is filled in, the same check returns false.
        assertFalse(Utility.controllaInserimentoDatiUlteriori(ctx, 30));
    }
}
