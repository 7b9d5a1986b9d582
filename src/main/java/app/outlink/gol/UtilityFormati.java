package app.outlink.gol;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Utility, part 1 of 4: dates and times as yyyyMMddHHmmss numbers, number and string formatting.
 * Utility extends UtilityDati extends UtilityFile extends UtilityFormati: callers use Utility.x() for all of them.
 */
public class UtilityFormati {

    // ---------------------------------------------------------------- date e ore come numeri yyyyMMddHHmmss

    /** Calendar -> yyyyMMddHHmmss */
    public static long dataOraToNumber(Calendar c) {
        return c.get(Calendar.YEAR) * 10000000000L + (c.get(Calendar.MONTH) + 1) * 100000000L
                + c.get(Calendar.DAY_OF_MONTH) * 1000000L + c.get(Calendar.HOUR_OF_DAY) * 10000L
                + c.get(Calendar.MINUTE) * 100L + c.get(Calendar.SECOND);
    }

    /**
     * Testo "dd/MM/yyyy[ HH:mm[:ss]]" (come lo manda il server e come lo mostra GOLCalendario; accetta anche
     * "yyyy-MM-dd" / "yyyy:MM:dd" e l'ora con il punto) -> yyyyMMddHHmmss. Testo vuoto -> 0.
     */
    public static Long dataOraToNumber(String testo) {
        if (testo == null || testo.trim().equals(""))
            return 0L;
        String[] parti = testo.trim().split("[ T]+");
        String[] d = parti[0].split("[/.:-]");
        int anno, mese, giorno;
        if (d[0].length() == 4) {
            anno = Integer.parseInt(d[0]);
            mese = Integer.parseInt(d[1]);
            giorno = Integer.parseInt(d[2]);
        } else {
            giorno = Integer.parseInt(d[0]);
            mese = Integer.parseInt(d[1]);
            anno = Integer.parseInt(d[2]);
        }
        long ore = 0, minuti = 0, secondi = 0;
        if (parti.length > 1) {
            String[] t = parti[1].split("[:.]");
            ore = Long.parseLong(t[0]);
            if (t.length > 1) minuti = Long.parseLong(t[1]);
            if (t.length > 2) secondi = Long.parseLong(t[2]);
        }
        return anno * 10000000000L + mese * 100000000L + giorno * 1000000L + ore * 10000L + minuti * 100L + secondi;
    }

    /** Calendar -> yyyyMMdd000000 (solo la data) */
    public static Long dataToNumber(Calendar c) {
        return dataOraToNumber(c) / 1000000L * 1000000L;
    }

    /** "dd/MM/yyyy" -> yyyyMMdd000000 */
    public static Long dataToNumber(String testo) {
        return dataOraToNumber(testo) / 1000000L * 1000000L;
    }

    /** yyyyMMddHHmmss -> Calendar con data e ora */
    public static Calendar numberToDataOraCalendar(long numero) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((int) (numero / 10000000000L), (int) (numero / 100000000L % 100) - 1, (int) (numero / 1000000L % 100),
                (int) (numero / 10000L % 100), (int) (numero / 100L % 100), (int) (numero % 100));
        return c;
    }

    /** yyyyMMddHHmmss -> Calendar del giorno, alle 00:00:00 */
    public static Calendar numberToDataCalendar(long numero) {
        return numberToDataOraCalendar(numero / 1000000L * 1000000L);
    }

    public static Calendar numberToDataCalendar(String numero) {
        return numberToDataCalendar(Long.parseLong(numero));
    }

    /** yyyyMMddHHmmss -> "dd/MM/yyyy" */
    public static String numberToData(long numero) {
        return String.format(Locale.ITALY, "%02d/%02d/%04d", numero / 1000000L % 100, numero / 100000000L % 100, numero / 10000000000L);
    }

    /** yyyyMMddHHmmss -> "dd/MM/yy" */
    public static String numberToDataShort(long numero) {
        return String.format(Locale.ITALY, "%02d/%02d/%02d", numero / 1000000L % 100, numero / 100000000L % 100, numero / 10000000000L % 100);
    }

    /** yyyyMMddHHmmss -> "dd/MM" */
    public static String numberToDataSenzaAnno(long numero) {
        return String.format(Locale.ITALY, "%02d/%02d", numero / 1000000L % 100, numero / 100000000L % 100);
    }

    /** yyyyMMddHHmmss -> "HH:mm" */
    public static String numberToOra(long numero) {
        return String.format(Locale.ITALY, "%02d:%02d", numero / 10000L % 100, numero / 100L % 100);
    }

    /** yyyyMMddHHmmss -> "dd/MM/yyyy alle HH.mm" */
    public static String numberToDataOra(long numero) {
        return numberToData(numero) + " alle " + numberToOra(numero).replace(":", ".");
    }

    /** Calendar -> "dd/MM/yyyy" */
    public static String dataToString(Calendar c) {
        return numberToData(dataOraToNumber(c));
    }

    /** Calendar -> "dd/MM/yy" */
    public static String dataToShortString(Calendar c) {
        return numberToDataShort(dataOraToNumber(c));
    }

    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /** Durata tra due eventi come "H:mm" */
    public static String differenzaEventi(Calendar inizio, Calendar fine) {
        long minuti = (fine.getTimeInMillis() - inizio.getTimeInMillis()) / 60000L;
        return String.format(Locale.ITALY, "%d:%02d", minuti / 60, minuti % 60);
    }

    // ---------------------------------------------------------------- arrotondamento degli orari

    /** Minuti di "HH:mm" arrotondati per difetto al multiplo di intervallo: 37 con 15 -> "30" */
    public static String arrotondaValoriDifetto(int intervallo, String ore) {
        int minuti = Integer.parseInt(ore.substring(3, 5));
        if (intervallo > 1)
            minuti -= minuti % intervallo;
        return String.format(Locale.ITALY, "%02d", minuti);
    }

    /** Minuti di "HH:mm" arrotondati per eccesso: 52 con 15 -> "60" (il chiamante passa all'ora dopo) */
    public static String arrotondaValoriEccesso(int intervallo, String ore) {
        int minuti = Integer.parseInt(ore.substring(3, 5));
        if (intervallo > 1 && minuti % intervallo != 0)
            minuti += intervallo - minuti % intervallo;
        return String.format(Locale.ITALY, "%02d", minuti);
    }

    /**
     * Orario "HH:mm" arrotondato (per difetto se difetto, altrimenti per eccesso) a intervallo minuti; l'ora e i
     * minuti vengono da cal se non e' null, altrimenti da ore e minuti.
     */
    public static String arrotondaValoriString(int intervallo, int ore, int minuti, boolean difetto, Calendar cal) {
        if (cal != null) {
            ore = cal.get(Calendar.HOUR_OF_DAY);
            minuti = cal.get(Calendar.MINUTE);
        }
        String oraMinuti = oreMinutiIntToString(ore, minuti);
        String min = difetto ? arrotondaValoriDifetto(intervallo, oraMinuti) : arrotondaValoriEccesso(intervallo, oraMinuti);
        if (Integer.parseInt(min) >= 60) {
            ore++;
            min = String.format(Locale.ITALY, "%02d", Integer.parseInt(min) - 60);
        }
        return String.format(Locale.ITALY, "%02d", ore % 24) + ":" + min;
    }

    // ---------------------------------------------------------------- ore decimali, ore e minuti

    /** Ore e minuti (testo, vuoto = 0, virgola ammessa) -> ore decimali: "1","30" -> 1.5 */
    public static double trasformaInDecimale(String ore, String minuti) {
        return numeroDaTesto(ore) + numeroDaTesto(minuti) / 60.0;
    }

    private static double numeroDaTesto(String testo) {
        if (testo == null || testo.trim().equals(""))
            return 0;
        return Double.parseDouble(testo.trim().replace(",", "."));
    }

    /** Ore decimali -> "Xh Ym": 1.5 -> "1h 30m" */
    public static String trasformaInOreMinuti(double ore) {
        long minuti = Math.round(ore * 60);
        return (minuti / 60) + "h " + (minuti % 60) + "m";
    }

    /** Ore decimali -> "H.mm" (minuti dopo il punto) per il calcolo dei totali: 2.5 -> "2.30", 0 -> "0" */
    public static String trasformaInOreMinutiPerCalcolo(double ore) {
        long minuti = Math.round(ore * 60);
        if (minuti == 0)
            return "0";
        return (minuti / 60) + "." + String.format(Locale.ITALY, "%02d", minuti % 60);
    }

    /** Parte intera delle ore decimali: "1.5" -> "1" */
    public static String getOra(String oreDecimali) {
        return String.valueOf(Math.round(numeroDaTesto(oreDecimali) * 60) / 60);
    }

    /** Minuti delle ore decimali: "1.5" -> "30" */
    public static String getMinuti(String oreDecimali) {
        return String.valueOf(Math.round(numeroDaTesto(oreDecimali) * 60) % 60);
    }

    /** Millisecondi -> ore decimali */
    public static double millisecToOreMinuti(long millisecondi) {
        return millisecondi / 3600000.0;
    }

    /** Millisecondi -> ore decimali come testo (due decimali, punto): 5400000 -> "1.5" */
    public static String timeNumberToString(long millisecondi) {
        return String.valueOf(arrotonda(millisecondi / 3600000.0, 2));
    }

    /** Secondi -> "HH:mm" */
    public static String secondiToOreMinuti(int secondi) {
        return oreMinutiIntToString(secondi / 3600, secondi / 60 % 60);
    }

    public static String oreMinutiIntToString(int ore, int minuti) {
        return String.format(Locale.ITALY, "%02d:%02d", ore, minuti);
    }

    // ---------------------------------------------------------------- numeri

    /** Arrotondamento matematico (mezzo in su) a decimali cifre */
    public static double arrotonda(double valore, int decimali) {
        return new java.math.BigDecimal(Double.toString(valore)).setScale(decimali, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** Numero per i campi modificabili: fino a 4 decimali, punto decimale, senza separatore delle migliaia */
    public static String formatNumero(double numero) {
        return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)).format(numero);
    }

    /** Numero da mostrare con decimali cifre decimali, nel formato locale, con o senza separatore delle migliaia */
    public static String formatNumero(double numero, int decimali, boolean separatoreMigliaia) {
        DecimalFormat df = new DecimalFormat();
        df.setGroupingUsed(separatoreMigliaia);
        df.setMinimumFractionDigits(decimali);
        df.setMaximumFractionDigits(decimali);
        return df.format(numero);
    }

    /** Importo in euro: 1234.5 -> "1.234,50 €" */
    public static String formatPrezzo(double importo) {
        return String.format(Locale.ITALY, "%,.2f €", importo);
    }

    /** Testo di un numero (anche "1.234,56" o "12,5") -> double per il database */
    public static double formatNumeroDB(String valore) {
        valore = valore.trim();
        if (valore.contains(","))
            valore = valore.replace(".", "").replace(",", ".");
        return Double.parseDouble(valore);
    }

    // ---------------------------------------------------------------- stringhe

    /** Completa a sinistra stringa con carattere fino a lunghezza: ("7","0",4) -> "0007" */
    public static String completaStringa(String stringa, String carattere, int lunghezza) {
        StringBuilder sb = new StringBuilder(stringa);
        while (sb.length() < lunghezza)
            sb.insert(0, carattere);
        return sb.toString();
    }

    /** Sostituisce ogni occorrenza del testo da (non un'espressione regolare) con a */
    public static String replaceAll(String testo, String da, String a) {
        return testo.replace(da, a);
    }

    public static boolean isEmailValid(String email) {
        return email != null && email.trim().matches("[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    /** Colore ARGB opaco da rosso, verde e blu (0-255) */
    public static int getIntFromColor(int rosso, int verde, int blu) {
        return 0xFF000000 | ((rosso & 0xFF) << 16) | ((verde & 0xFF) << 8) | (blu & 0xFF);
    }

    /** Codice univoco (es. della sessione di sincronizzazione) */
    public static String creaIdUnivoco() {
        return UUID.randomUUID().toString();
    }
}
