/*
 * Checks UtilityFormati's conversions between server date text, Calendar objects and numbers whose
 * digits read yyyyMMddHHmmss. It also covers rounding clock minutes to a step, decimal hours
 * against hours-and-minutes text, and rounding and parsing numbers written with a comma or a dot.
 * Each test compares fixed inputs with exact expected values. Dates are built through the cal
 * helper so the current time never enters. Round trips feed one method's result into its inverse
 * and expect the starting value back.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

/** Regole di conversione di date, ore e numeri su cui si basano sincronizzazione, start/stop e rapportini. */
public class UtilityFormatiTest {

    /**
     * Builds a Calendar in the default time zone from a 1-based month. clear() comes first so that
     * milliseconds and any field not set are zero, which the getTimeInMillis comparisons below
     * depend on.
     */
    private static Calendar cal(int anno, int mese, int giorno, int ore, int minuti, int secondi) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months are 0-based, so March 2024 is set as month 2.
        c.set(anno, mese - 1, giorno, ore, minuti, secondi);
        return c;
    }

    @Test
    public void dateDelServerDiventanoNumeriYyyyMMddHHmmss() {
        // The digits are the fields in order: 05/03/2024 14:07:09 gives 2024 03 05 14 07 09.
        // Date-only text gives zero time digits, single-digit day, month and hour are accepted,
        // and empty text gives 0.
        assertEquals(20240305140709L, (long) UtilityFormati.dataOraToNumber("05/03/2024 14:07:09"));
        assertEquals(20240305000000L, (long) UtilityFormati.dataOraToNumber("05/03/2024"));
        assertEquals(20240305090500L, (long) UtilityFormati.dataOraToNumber("5/3/2024 9:05"));
        assertEquals(0L, (long) UtilityFormati.dataOraToNumber(""));
        assertEquals(20240305000000L, (long) UtilityFormati.dataToNumber("05/03/2024"));
    }

    @Test
    public void calendarENumeroAndataERitorno() {
        Calendar mezzanotte = cal(2024, 3, 5, 0, 0, 0);
        assertEquals(20240305000000L, UtilityFormati.dataOraToNumber(mezzanotte));
        // The inverse of 20240305000000 must match the cleared Calendar to the millisecond, so it
        // has to leave milliseconds at zero.
        assertEquals(mezzanotte.getTimeInMillis(), UtilityFormati.numberToDataOraCalendar(20240305000000L).getTimeInMillis());
        Calendar fineAnno = cal(2023, 12, 31, 23, 59, 59);
        // Round trip at 23:59:59 on the last day of a year, where every field is at its largest.
        assertEquals(fineAnno.getTimeInMillis(),
                UtilityFormati.numberToDataOraCalendar(UtilityFormati.dataOraToNumber(fineAnno)).getTimeInMillis());
        // le date senza ora azzerano l'ora
        assertEquals(20231231000000L, (long) UtilityFormati.dataToNumber(fineAnno));
        // numberToDataCalendar keeps only the date digits: 20231231235959 gives midnight of
        // 31/12/2023.
        assertEquals(cal(2023, 12, 31, 0, 0, 0).getTimeInMillis(), UtilityFormati.numberToDataCalendar(20231231235959L).getTimeInMillis());
        // GOLCalendario: testo "dd/MM/yyyy" e ritorno
        assertEquals("31/12/2023", UtilityFormati.dataToString(fineAnno));
        // The "dd/MM/yyyy" text must parse back to the same date number as the Calendar it came
        // from.
        assertEquals(UtilityFormati.dataToNumber(fineAnno), UtilityFormati.dataToNumber(UtilityFormati.dataToString(fineAnno)));
    }

    @Test
    public void numeriDiventanoTestiDiDataEOra() {
        // From 20240305140709 the expected texts are: full date, date with a two-digit year, day
        // and month only, and hour:minute with the seconds dropped.
        assertEquals("05/03/2024", UtilityFormati.numberToData(20240305140709L));
        assertEquals("05/03/24", UtilityFormati.numberToDataShort(20240305140709L));
        assertEquals("05/03", UtilityFormati.numberToDataSenzaAnno(20240305140709L));
        // In the next assertion the dot and " alle " are replaced before comparing.
        // numberToDataOra therefore only has to equal "05/03/2024 14:07" once those are turned
        // into a colon and a space.
        assertEquals("14:07", UtilityFormati.numberToOra(20240305140709L));
        // PianificaAttivitaDaLista lo trasforma in "dd/MM/yyyy HH:mm" per il server
        assertEquals("05/03/2024 14:07", UtilityFormati.numberToDataOra(20240305140709L).replace(".", ":").replace(" alle ", " "));
    }

    @Test
    public void orariArrotondatiInizioPerDifettoFinePerEccesso() {
        // Minutes are rounded to a multiple of the step. Down: 07 gives 00 and 37 gives 30. Up: 45
        // stays 45 and 52 gives 60, which is returned as is and not carried into the hour. A step
        // of 0 leaves 07 unchanged.
        assertEquals("00", UtilityFormati.arrotondaValoriDifetto(15, "08:07"));
        assertEquals("30", UtilityFormati.arrotondaValoriDifetto(15, "08:37"));
        assertEquals("45", UtilityFormati.arrotondaValoriEccesso(15, "17:45"));
        assertEquals("60", UtilityFormati.arrotondaValoriEccesso(15, "17:52"));
        assertEquals("07", UtilityFormati.arrotondaValoriEccesso(0, "17:07"));
        // true rounds down and false rounds up, with the carry applied: 9:58 with step 5 gives
        // 10:00, and 23:58 wraps to 00:00. When a Calendar is given, its 14:16 is what gets
        // rounded, not the 0 and 0 passed, giving 14:30.
        assertEquals("08:00", UtilityFormati.arrotondaValoriString(15, 8, 7, true, null));
        assertEquals("10:00", UtilityFormati.arrotondaValoriString(5, 9, 58, false, null));
        assertEquals("00:00", UtilityFormati.arrotondaValoriString(5, 23, 58, false, null));
        assertEquals("14:30", UtilityFormati.arrotondaValoriString(15, 0, 0, false, cal(2024, 3, 5, 14, 16, 0)));
    }

    @Test
    public void oreDecimaliEOreMinuti() {
        // Hours and minutes given as text: "1" and "30" give 1.5. A decimal comma in the hours
        // with empty minutes also gives 1.5, and both empty give 0.
        assertEquals(1.5, UtilityFormati.trasformaInDecimale("1", "30"), 1e-9);
        assertEquals(1.5, UtilityFormati.trasformaInDecimale("1,5", ""), 1e-9);
        assertEquals(0, UtilityFormati.trasformaInDecimale("", ""), 1e-9);
        assertEquals("1h 30m", UtilityFormati.trasformaInOreMinuti(1.5));
        assertEquals("0h 20m", UtilityFormati.trasformaInOreMinuti(1 / 3.0));
        // The part after the dot is minutes, not a fraction: 2.5 hours gives "2.30". Zero gives
        // "0" with no dot.
        assertEquals("2.30", UtilityFormati.trasformaInOreMinutiPerCalcolo(2.5));
        assertEquals("0", UtilityFormati.trasformaInOreMinutiPerCalcolo(0));
        assertEquals("1", UtilityFormati.getOra("1.5"));
        assertEquals("30", UtilityFormati.getMinuti("1.5"));
        // 1.9999 ore sono 2 ore esatte, non 1 ora e 60 minuti
        assertEquals("2", UtilityFormati.getOra("1.9999"));
        // getMinuti has to agree with getOra's carry, giving 0 and not 60.
        assertEquals("0", UtilityFormati.getMinuti("1.9999"));
        // 5400000 ms is 90 minutes, that is 1.5 hours. It is expected as the decimal text "1.5"
        // and as the double 1.5.
        assertEquals("1.5", UtilityFormati.timeNumberToString(5400000L));
        assertEquals(1.5, UtilityFormati.millisecToOreMinuti(5400000L), 1e-9);
    }

    @Test
    public void numeriArrotondatiEConVirgola() {
        // Half-up rounding, as the decimal text reads. The double nearest 1.005 is slightly below
        // it, so 1.005 * 100 evaluates to just under 100.5 and plain Math.round would give 1.0.
        // The test expects 1.01. 2.5 to no decimals gives 3, not the half-even 2.
        assertEquals(2.35, UtilityFormati.arrotonda(2.345, 2), 1e-9);
        assertEquals(1.01, UtilityFormati.arrotonda(1.005, 2), 1e-9);
        assertEquals(3.0, UtilityFormati.arrotonda(2.5, 0), 1e-9);
        // Dots as thousands separators plus a decimal comma are parsed ("1.234,56" gives 1234.56),
        // and a lone comma or a lone dot both act as the decimal point.
        assertEquals(1234.56, UtilityFormati.formatNumeroDB("1.234,56"), 1e-9);
        assertEquals(12.5, UtilityFormati.formatNumeroDB("12,5"), 1e-9);
        assertEquals(12.5, UtilityFormati.formatNumeroDB("12.5"), 1e-9);
        // A zero fraction is dropped: 3.0 gives "3", while 12.5 keeps a dot.
        assertEquals("12.5", UtilityFormati.formatNumero(12.5));
        assertEquals("3", UtilityFormati.formatNumero(3.0));
    }
}
