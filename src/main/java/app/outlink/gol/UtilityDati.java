package app.outlink.gol;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.widget.Toast;

import app.outlink.gol.tables.AbstractTable;
import app.outlink.gol.tables.Attivita;
import app.outlink.gol.tables.DatabaseHandler;
import app.outlink.gol.tables.ScadenziarioSoggetti;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility, part 3 of 4: rules read from the synced data (licence and mode checks, start/stop times, prices, subjects).
 */
public class UtilityDati extends UtilityFile {

    /** Nomi dei giorni come le colonne di RegoleOrarieServiziTestate / OrariStandard, indice = DAY_OF_WEEK - 1. */
    private static final String[] GIORNI = {"domenica", "lunedi", "martedi", "mercoledi", "giovedi", "venerdi", "sabato"};
    /** Prefissi delle colonne orarie di OrariStandard (LUNoraDa1...), stesso indice di GIORNI. */
    private static final String[] PREFISSI_ORARI = {"DOM", "LUN", "MAR", "MER", "GIO", "VEN", "SAB"};

    /** Righe di servizio a ore: manodopera, e viaggio (rimborsoKm) misurato in ore. */
    private static final String RIGHE_LAVORO = "TipologiaSpese.Servizi = 1 and TipologiaSpese.Lavoro = 1";
    private static final String RIGHE_VIAGGIO = "TipologiaSpese.Servizi = 1 and TipologiaSpese.rimborsoKm = 1 "
            + "and (lower(UnitaMisura.CodiceUDM) in ('ore', 'h') or UnitaMisura.defaultOre = 1)";

    // ---------------------------------------------------------------- letture di supporto

    private static ContentValues primaRiga(DatabaseHandler db, String sql, Object... valori) {
        String[] args = new String[valori.length];
        for (int i = 0; i < valori.length; i++)
            args[i] = String.valueOf(valori[i]);
        ArrayList<ContentValues> righe = db.eseguiQuery(sql, args);
        return righe.isEmpty() ? null : righe.get(0);
    }

    private static int intero(ContentValues cv, String colonna) {
        Integer valore = cv == null ? null : cv.getAsInteger(colonna);
        return valore == null ? 0 : valore;
    }

    /** Valore della colonna come testo; "" se la riga o il valore mancano. */
    public static String testo(ContentValues cv, String colonna) {
        String valore = cv == null ? null : cv.getAsString(colonna);
        return valore == null ? "" : valore;
    }

    private static boolean valorizzato(String s) {
        return s != null && !s.equals("") && !s.equals("null");
    }

    /** Flag 0/1 della ditta corrente (Ditte). */
    private static boolean flagDitta(Context ctx, String colonna) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return intero(primaRiga(db, "select " + colonna + " from Ditte where idDitta = ?", Sessione.getIdDitta()), colonna) == 1;
        }
    }

    /** Flag 0/1 del profilo (ProfiloUtenze) dell'operatore collegato. */
    private static boolean flagProfilo(DatabaseHandler db, String colonna) {
        return intero(primaRiga(db, "select ProfiloUtenze." + colonna + " from ProfiloUtenze inner join Contatti "
                + "on Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = ?", Sessione.getidContatto()), colonna) == 1;
    }

    // ---------------------------------------------------------------- licenza, modalita' e permessi

    /** Modalita' manutenzione: sottoLicenza MAN della ditta corrente. Senza riga la modalita' non e' attiva. */
    public static boolean isManutenzione(DatabaseHandler db) {
        ContentValues ditta = primaRiga(db, "select tipoLicenza, sottoLicenza from Ditte where idDitta = ?", Sessione.getIdDitta());
        Sessione.setTipoLicenza(ditta == null ? null : ditta.getAsString("tipoLicenza"));
        Sessione.setSottoLicenza(ditta == null ? null : ditta.getAsString("sottoLicenza"));
        return Consts.SottoLicenza.MANUTENZIONE.equals(Sessione.getSottoLicenza());
    }

    public static boolean isManutenzione(Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return isManutenzione(db);
        }
    }

    /** Sezione opzionale della licenza: attiva solo con una riga SezioniOpzionali abilitata. */
    public static boolean verificaSezioneOpzionaleAttiva(String codiceSezione, Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return intero(primaRiga(db, "select count(*) as n from SezioniOpzionali where CodiceSezione = ? and SezioneAbilitata = 1",
                    codiceSezione), "n") > 0;
        }
    }

    public static boolean isAbilitatoCreazioneAttivita(DatabaseHandler db) {
        return flagProfilo(db, "AbilitatoCreazioneAttivitaApp");
    }

    public static boolean controllaAbilitazioneMagazzino(Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return flagProfilo(db, "AbilitatoSezioneMagazzino");
        }
    }

    public static boolean verificaPermessoEliminazioneCompletaFiles(Context ctx) {
        return flagDitta(ctx, "permettiEliminazioneFileScaricatiApp");
    }

    /** Anagrafica della ditta corrente (usata come cliente in manutenzione); 0 se manca. */
    public static int getIdAnagraficaDitta(DatabaseHandler db) {
        int id = intero(primaRiga(db, "select idAnagrafica from Ditte where idDitta = ?", Sessione.getIdDitta()), "idAnagrafica");
        Sessione.setIdAnagraficaDitta(id);
        return id;
    }

    public static String getTestoCaposquadra(Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return testo(primaRiga(db, "select nomeCaposquadra from Ditte where idDitta = ?", Sessione.getIdDitta()), "nomeCaposquadra");
        }
    }

    /** Prima della sincronizzazione: il tipo operatore della sessione torna quello del profilo sincronizzato. */
    public static void controllATipoUtenzaServer(Context ctx) {
        if (Sessione.getidContatto() <= 0)
            return;
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            ContentValues cv = primaRiga(db, "select ProfiloUtenze.tipoOperatore from ProfiloUtenze inner join Contatti "
                    + "on Contatti.idTipoUtenza = ProfiloUtenze.idTipoUtenza where Contatti.idContatto = ?", Sessione.getidContatto());
            Sessione.setTipoOperatore(cv == null ? null : cv.getAsInteger("tipoOperatore"));
        }
    }

    /** Dopo la sincronizzazione: profilo e permessi dell'operatore riletti dai dati appena arrivati. */
    public static void aggiornaTipoUtenza(Context ctx) {
        if (Sessione.getidContatto() <= 0)
            return;
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            ContentValues contatto = primaRiga(db, "select idTipoUtenza from Contatti where idContatto = ?", Sessione.getidContatto());
            if (contatto != null && contatto.get("idTipoUtenza") != null)
                Sessione.setIdTipoUtenza(contatto.getAsInteger("idTipoUtenza"));
        }
        SharedPreferences prefs = ctx.getSharedPreferences("GOL_SESSIONE", Context.MODE_PRIVATE);
        Sessione.salvaSharedPreferences(prefs);
        Sessione.creaDaSharedPreferences(prefs, ctx);
    }

    // ---------------------------------------------------------------- sincronizzazione

    /**
     * Tabelle che il server manda sempre intere: vengono svuotate e riscritte. SezioniOpzionali ne fa parte
     * perche' una sezione tolta sul server deve sparire anche qui (RecordCancellati non la copre).
     */
    public static boolean isTabellaSincGlobale(AbstractTable tabella) {
        return tabella.getNomeTabella().equals("SezioniOpzionali");
    }

    /** Esito della sessione: senza riga in Log_Sincro (controllo integrita' spento) vale come verificata. */
    public static boolean verificaEsitoSincronizzazione(String idSessioneSincro, Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            ContentValues cv = primaRiga(db, "select esito from Log_Sincro where idSessioneSincro = ?", idSessioneSincro);
            return cv == null || intero(cv, "esito") == 1;
        }
    }

    /**
     * Sessioni rimaste senza esito: si chiudono e si riallineano i dati con una sincronizzazione completa.
     */
    public static void VerificaIntegritaSincronizzazione(String idSessioneSincro, Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            db.getWritableDatabase().execSQL("update Log_Sincro set esito = 1 where esito = 0 or idSessioneSincro = ?", new Object[]{idSessioneSincro});
        }
        ctx.getSharedPreferences("GOL", Context.MODE_PRIVATE).edit().putString("dataUltimaSinc", "19000101000000").apply();
        new Sincronizzatore(ctx).execute();
    }

    // ---------------------------------------------------------------- start/stop

    /**
     * Minuti registrati. Con idStartStop: quella riga; altrimenti tutte le righe chiuse dell'attivita'.
     * tipo 0 = orari come sono; 1 = viaggio (solo righe con StartStopViaggi, corrette con i fusi orari
     * fusoStart/fusoStop in millisecondi); 2 = lavoro (righe senza StartStopViaggi). Gli orari corretti a mano
     * (oraStartMan/oraStopMan) prevalgono su quelli registrati.
     */
    public static int calcolaDurataStartStop(int idAttivita, Context ctx, int idStartStop, int tipo) {
        String sql = "select coalesce(nullif(StartStop.oraStartMan, 0), StartStop.oraStart) as inizio, "
                + "coalesce(nullif(StartStop.oraStopMan, 0), StartStop.oraStop) as fine, "
                + "coalesce(StartStopViaggi.fusoStart, 0) as fusoStart, coalesce(StartStopViaggi.fusoStop, 0) as fusoStop "
                + "from StartStop left join StartStopViaggi on StartStop.idStartStop = StartStopViaggi.idStartStop where ";
        int chiave = idStartStop;
        if (idStartStop != 0) {
            sql += "StartStop.idStartStop = ?";
        } else {
            chiave = idAttivita;
            sql += "StartStop.idAttivita = ?";
            if (tipo == 1)
                sql += " and StartStopViaggi.idStartStop is not null";
            if (tipo == 2)
                sql += " and StartStopViaggi.idStartStop is null";
        }
        long millisecondi = 0;
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            for (ContentValues riga : db.eseguiQuery(sql, new String[]{String.valueOf(chiave)})) {
                Long inizio = riga.getAsLong("inizio");
                Long fine = riga.getAsLong("fine");
                if (inizio == null || fine == null || inizio == 0 || fine == 0)
                    continue;
                millisecondi += Utility.numberToDataOraCalendar(fine).getTimeInMillis() - Utility.numberToDataOraCalendar(inizio).getTimeInMillis();
                // ora locale - fuso = ora UTC: la differenza si corregge con fusoStart - fusoStop
                if (tipo == 1)
                    millisecondi += riga.getAsLong("fusoStart") - riga.getAsLong("fusoStop");
            }
        }
        return (int) (millisecondi / 60000L);
    }

    /** Toglie le altre righe non ancora a rapportino con stessa attivita', operatore, inizio e fine della riga data. */
    public static void checkAndRemoveDuplicatesStartStop(Context ctx, int idStartStop) {
        String doppioni = "select d.idStartStop from StartStop d inner join StartStop s on s.idStartStop = ? "
                + "where d.idStartStop <> s.idStartStop and d.idRapportino is null and d.idAttivita is s.idAttivita "
                + "and d.idOperatore is s.idOperatore and d.oraStart is s.oraStart and d.oraStop is s.oraStop";
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            SQLiteDatabase sqlite = db.getWritableDatabase();
            sqlite.execSQL("delete from StartStopViaggi where idStartStop in (" + doppioni + ")", new Object[]{idStartStop});
            sqlite.execSQL("delete from StartStop where idStartStop in (" + doppioni + ")", new Object[]{idStartStop});
        }
    }

    /** Vero quando i due periodi si sovrappongono (gli estremi che si toccano non contano). */
    public static boolean checkOverlap(Calendar inizio1, Calendar fine1, Calendar inizio2, Calendar fine2) {
        return inizio1.before(fine2) && inizio2.before(fine1);
    }

    /** Il rapportino ha almeno una riga start/stop chiusa. */
    public static boolean checkStartStopTime(int idRapportino, Context ctx, DatabaseHandler db) {
        return intero(primaRiga(db, "select count(*) as n from StartStop where idRapportino = ? and oraStart is not null and oraStop is not null",
                idRapportino), "n") > 0;
    }

    /** Ogni rapportino nuovo da sincronizzare ha almeno una riga start/stop chiusa. */
    public static boolean checkStartStopTimeSync(Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return intero(primaRiga(db, "select count(*) as n from Rapportini where idRapportino < 0 and daSincronizzare = 1 "
                    + "and not exists (select 1 from StartStop where StartStop.idRapportino = Rapportini.idRapportino "
                    + "and StartStop.oraStart is not null and StartStop.oraStop is not null)"), "n") == 0;
        }
    }

    /** Il tempo e' registrato o sull'attivita' master o sulle figlie: start/stop sulle figlie se il master non ne ha. */
    public static boolean isStartStopFiglieAttivo(int idAttivita, Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return intero(primaRiga(db, "select count(*) as n from StartStop where idAttivita = ?", idAttivita), "n") == 0;
        }
    }

    /**
     * Quantita' delle figlie a zero quando il listino dell'attivita' master (o del suo ordine) prende le ore
     * dagli start/stop (TipoStartStop).
     */
    public static boolean azzeraQtaSuAttivitaFiglie(int idAttivita, Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return intero(primaRiga(db, "select count(*) as n from ListinoCorpo inner join ListinoTestata "
                    + "on ListinoCorpo.idListino = ListinoTestata.idListino where coalesce(ListinoCorpo.TipoStartStop, '') <> '' "
                    + "and (ListinoTestata.idAttivita = ? or ListinoTestata.idOrdinePreventivo = "
                    + "(select idOrdinePreventivo from Attivita where idAttivita = ?))", idAttivita, idAttivita), "n") > 0;
        }
    }

    /** Chiusura con esito positivo, da sincronizzare. */
    public static void chiudiAttivita(DatabaseHandler db, int idAttivita) {
        ContentValues valori = new ContentValues();
        valori.put("Conclusa", 1);
        valori.put("EsitoAttivita", 1);
        valori.put("statoAttivita", "H");
        valori.put("dataEvasione", Utility.dataOraToNumber(Calendar.getInstance()));
        valori.put("DataModifica", Utility.dataOraToNumber(Calendar.getInstance()));
        valori.put("idOperatore", Sessione.getidContatto());
        valori.put("daSincronizzare", 1);
        ContentValues where = new ContentValues();
        where.put("idAttivita", idAttivita);
        db.update(new Attivita(), valori, where);
    }

    // ---------------------------------------------------------------- ore dei rapportini

    /** Somma delle quantita' delle righe del rapportino che rispettano la condizione. */
    private static double sommaQuantita(DatabaseHandler db, int idRapportino, String condizione, Object... altri) {
        Object[] valori = new Object[altri.length + 1];
        valori[0] = idRapportino;
        System.arraycopy(altri, 0, valori, 1, altri.length);
        ContentValues cv = primaRiga(db, "select coalesce(sum(RapportiniDettaglio.Quantita), 0) as totale from RapportiniDettaglio "
                + "left join Prodotti on RapportiniDettaglio.idProdotto = Prodotti.idProdotto "
                + "left join TipologiaSpese on TipologiaSpese.idTipologiaSpesa = coalesce(RapportiniDettaglio.idTipologiaSpese, Prodotti.idTipologiaSpesa) "
                + "left join UnitaMisura on RapportiniDettaglio.idUDM = UnitaMisura.idUDM "
                + "where RapportiniDettaglio.idRapportino = ? and " + condizione, valori);
        Double totale = cv == null ? null : cv.getAsDouble("totale");
        return totale == null ? 0 : totale;
    }

    /** Ore (decimali) di manodopera ordinaria del rapportino. */
    public static double calcolaTempoManodoperaOrdinaria(int idRapportino, DatabaseHandler db) {
        return sommaQuantita(db, idRapportino, RIGHE_LAVORO + " and coalesce(Prodotti.manodoperaStraordinaria, 0) = 0");
    }

    /** Ore (decimali) di manodopera straordinaria, escluse le righe del servizio idProdotto (0 = nessuna esclusione). */
    public static double calcolaTempoManodoperaStraordinaria(int idRapportino, int idProdotto, DatabaseHandler db) {
        return sommaQuantita(db, idRapportino, RIGHE_LAVORO + " and Prodotti.manodoperaStraordinaria = 1 "
                + "and coalesce(RapportiniDettaglio.idProdotto, 0) <> cast(? as integer)", idProdotto);
    }

    /** Ore (decimali) di viaggio del rapportino. */
    public static double calcolaTempoViaggio(int idRapportino, DatabaseHandler db) {
        return sommaQuantita(db, idRapportino, RIGHE_VIAGGIO);
    }

    /** Minuti delle righe di viaggio del rapportino che vanno in stampa. */
    public static int prendiTotaleMinutiServiziViaggioRigheVisibili(int idRapportino, DatabaseHandler db) {
        return (int) Math.round(sommaQuantita(db, idRapportino, RIGHE_VIAGGIO + " and coalesce(RapportiniDettaglio.noRigaInStampa, 0) = 0") * 60);
    }

    /** Regola oraria dell'ordine valida nel giorno della settimana di data (yyyyMMdd...); 0 se nessuna. */
    public static int getIdRegoleOrarieServiziTestate(int idOrdinePreventivo, String data, DatabaseHandler db) {
        String cifre = data == null ? "" : data.replaceAll("\\D", "");
        if (cifre.length() < 8)
            return 0;
        Calendar giorno = Utility.numberToDataCalendar(Long.parseLong(cifre.substring(0, 8)) * 1000000L);
        return intero(primaRiga(db, "select idRegolaTestata from RegoleOrarieServiziTestate where idOrdinePreventivo = ? and "
                + GIORNI[giorno.get(Calendar.DAY_OF_WEEK) - 1] + " = 1 order by idRegolaTestata", idOrdinePreventivo), "idRegolaTestata");
    }

    /** Ditte Ferruzzi: ogni rapportino nuovo da sincronizzare ha ingresso e uscita, e ogni coppia e' completa. */
    public static boolean checkOraIngressoUscitaRapportini(Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return intero(primaRiga(db, "select count(*) as n from Rapportini where idRapportino < 0 and daSincronizzare = 1 "
                    + "and (coalesce(oraIngresso1, '') = '' or coalesce(oraUscita1, '') = '' "
                    + "or (coalesce(oraIngresso2, '') = '') <> (coalesce(oraUscita2, '') = '') "
                    + "or (coalesce(oraIngresso3, '') = '') <> (coalesce(oraUscita3, '') = ''))"), "n") == 0;
        }
    }

    /** Ditte Ferruzzi: falso se un rapportino nuovo da sincronizzare scarica articoli da un deposito in comodato. */
    public static boolean checkUtilizzoArticoloComodatoRappInst_Ferruzzi(Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            return intero(primaRiga(db, "select count(*) as n from RapportiniDettaglio "
                    + "inner join Rapportini on RapportiniDettaglio.idRapportino = Rapportini.idRapportino "
                    + "left join AssRigaRappDeposito on AssRigaRappDeposito.idRapportinoDettaglio = RapportiniDettaglio.idRapportinoDettaglio "
                    + "inner join Depositi on Depositi.idDeposito = coalesce(AssRigaRappDeposito.idDeposito, Rapportini.idDeposito) "
                    + "inner join CategoriaDepositi on CategoriaDepositi.idCategoriaDeposito = Depositi.idCategoriaDeposito "
                    + "where Rapportini.idRapportino < 0 and Rapportini.daSincronizzare = 1 "
                    + "and lower(CategoriaDepositi.CategoriaDeposito) like '%comodato%'"), "n") == 0;
        }
    }

    // ---------------------------------------------------------------- prezzi

    /** Sconti in cascata sconto1..sconto4 della riga di listino, come percentuale unica: 10 e 10 danno 19. */
    public static double getScontoTotale(ContentValues listino) {
        double netto = 1;
        for (String colonna : new String[]{"sconto1", "sconto2", "sconto3", "sconto4"}) {
            Double sconto = listino.getAsDouble(colonna);
            if (sconto != null)
                netto *= 1 - sconto / 100;
        }
        return Math.round((1 - netto) * 100 * 10000) / 10000.0;
    }

    /**
     * Prezzo da una regola di listino "origine|segno|percentuale|importo|arrotondamento[|prezzoFisso]"
     * (ListinoTestata). Senza regola, o con origine un altro listino, vale il prezzo dato; con prezzo fisso vale
     * quello; con origine un costo (0 costo medio, -1 costo finito, -2 fornitore) si applicano al costo
     * percentuale, importo fisso e arrotondamento.
     */
    public static double calcolaPrezzoDaCostoConRegola(String regola, double costo, double prezzo) {
        if (regola == null || regola.equals(""))
            return prezzo;
        String[] p = regola.split("\\|", -1);
        if (p.length < 5)
            return prezzo;
        if (p.length > 5 && valorizzato(p[5]))
            return Double.parseDouble(p[5]);
        if (!p[0].equals("0") && !p[0].equals("-1") && !p[0].equals("-2"))
            return prezzo;
        if (costo == 0)
            return 0;
        double risultato = costo;
        if (!p[1].equals("") && valorizzato(p[2])) {
            double variazione = Double.parseDouble(p[2]) * risultato / 100;
            risultato += p[1].equals("+") ? variazione : -variazione;
        }
        if (valorizzato(p[3]))
            risultato += Double.parseDouble(p[3]);
        double passo = valorizzato(p[4]) ? Double.parseDouble(p[4]) : 0;
        if (passo <= 0)
            return Utility.arrotonda(risultato, 2);
        if (passo < 1) {
            String[] decimali = p[4].split("\\.");
            return Utility.arrotonda(Utility.arrotonda(risultato / passo, 0) * passo, decimali.length > 1 ? decimali[1].length() : 0);
        }
        if (passo > 1)
            return Utility.arrotonda(risultato / passo, 0) * passo;
        return Utility.arrotonda(risultato, 0);
    }

    /** Codice del prodotto con il codice alternativo tra parentesi: "AB12 (X9)". */
    public static String getCodiceProdottoConAlternativi(ContentValues prodotto) {
        String codice = testo(prodotto, "CodiceProdotto");
        String alternativo = testo(prodotto, "CodiceAlternativo");
        return alternativo.equals("") ? codice : codice + " (" + alternativo + ")";
    }

    // ---------------------------------------------------------------- attivita'

    public static int getCentroDiCostoDaAttivita(int idAttivita) {
        try (DatabaseHandler db = new DatabaseHandler(Utility.contextApp)) {
            return intero(primaRiga(db, "select idCentroDiCosto from Attivita where idAttivita = ?", idAttivita), "idCentroDiCosto");
        }
    }

    /** Giorni per l'evasione: quelli del contratto per la priorita', altrimenti quelli della priorita'. */
    public static int getGiorniPriorita(int priorita, int idOrdinePreventivo, DatabaseHandler db) {
        ContentValues cv = primaRiga(db, "select giorniEvasione from AssContrattoPrioritaAttivita "
                + "where idOrdinePreventivo = ? and priorita = ? and giorniEvasione is not null", idOrdinePreventivo, priorita);
        if (cv == null)
            cv = primaRiga(db, "select giorniEvasione from PrioritaAttivita where priorita = ?", priorita);
        return intero(cv, "giorniEvasione");
    }

    /** Note del cliente da riportare nelle prossime attivita' (del soggetto e dell'ordine, o generiche). */
    public static String getNoteAttivita(int idAnagrafica, int idSoggetto, int idOrdinePreventivo, Context ctx, DatabaseHandler db) {
        ArrayList<String> note = new ArrayList<>();
        for (ContentValues nota : db.eseguiQuery("select nota from NoteClienti where idAnagrafica = ? "
                + "and ricordameloNelleProssimeAttivita = 1 and coalesce(daCancellare, 0) = 0 "
                + "and (coalesce(idSoggetto, 0) = 0 or idSoggetto = ?) and (coalesce(idOrdinePreventivo, 0) = 0 or idOrdinePreventivo = ?) "
                + "order by dataNota", new String[]{String.valueOf(idAnagrafica), String.valueOf(idSoggetto), String.valueOf(idOrdinePreventivo)})) {
            if (!testo(nota, "nota").equals(""))
                note.add(nota.getAsString("nota"));
        }
        return android.text.TextUtils.join("\n", note);
    }

    /** Testo di una riga d'ordine: il titolo, o il dettaglio se il titolo manca. */
    public static String getTestoDettaglioOrdine(ContentValues riga, Context ctx) {
        String titolo = testo(riga, "Titolo").trim();
        return titolo.equals("") ? testo(riga, "Dettaglio").trim() : titolo;
    }

    /** Competenza (gruppo) dell'operatore nella ditta corrente; 0 se non ne ha. */
    public static int prendiCompetenzaDefault(int idContatto, DatabaseHandler db) {
        return intero(primaRiga(db, "select idGruppo from AssociazioneGruppoOperatore where idOperatoreAss = ? "
                + "and (idDitta is null or idDitta = ?) order by idAssociazione limit 1", idContatto, Sessione.getIdDitta()), "idGruppo");
    }

    /** Clienti delle attivita' assegnate all'operatore (terzista), come lista di id per "in (...)". */
    public static String trovaClientiTerzista(Context ctx) {
        ArrayList<String> clienti = new ArrayList<>();
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            for (ContentValues cv : db.eseguiQuery("select distinct idAnagrafica from Attivita where idOperatoreAttivita = ? "
                    + "and idAnagrafica is not null", new String[]{String.valueOf(Sessione.getidContatto())}))
                clienti.add(cv.getAsString("idAnagrafica"));
        }
        return clienti.isEmpty() ? "0" : android.text.TextUtils.join(",", clienti);
    }

    /**
     * Vero (e avviso) quando l'ultimo test report dell'attivita' ha campi obbligatori ancora vuoti: l'attivita'
     * non si puo' chiudere.
     */
    public static boolean controllaInserimentoDatiUlteriori(Context ctx, int idAttivita) {
        int mancanti;
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            int testReport = intero(primaRiga(db, "select max(coalesce(idTestReport, 0)) as tr from DatiUlterioriAttivita where idAttivita = ?",
                    idAttivita), "tr");
            mancanti = intero(primaRiga(db, "select count(*) as n from DatiUlterioriAttivita left join ModelliDatiUlterioriDettaglio "
                    + "on DatiUlterioriAttivita.idDatoUlteriore = ModelliDatiUlterioriDettaglio.idDatoUlteriore "
                    + "where DatiUlterioriAttivita.idAttivita = ? and coalesce(DatiUlterioriAttivita.idTestReport, 0) = cast(? as integer) "
                    + "and coalesce(DatiUlterioriAttivita.obbligatorio, 0) = 1 and coalesce(DatiUlterioriAttivita.nonApplicabile, 0) = 0 "
                    + "and coalesce(DatiUlterioriAttivita.valore, '') = '' "
                    + "and coalesce(ModelliDatiUlterioriDettaglio.campoTabCorrispondente, '') not in ('FirmeCliente', 'FirmeOperatore')",
                    idAttivita, testReport), "n");
        }
        if (mancanti > 0)
            Toast.makeText(ctx, ctx.getString(R.string.test_report) + " " + ctx.getString(R.string.da_compilare), Toast.LENGTH_LONG).show();
        return mancanti > 0;
    }

    /** Valore iniziale di un campo del test report collegato al soggetto dell'attivita' (dati FGAS e campi aggiuntivi). */
    public static String getValorePerFGAS(DatabaseHandler db, int idAttivita, ContentValues campo) {
        if (!testo(campo, "tabCorrispondente").equals("ScadenziarioSoggetti"))
            return "";
        int idSoggetto = intero(primaRiga(db, "select idSoggetto from Attivita where idAttivita = ?", idAttivita), "idSoggetto");
        if (idSoggetto == 0)
            return "";
        if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1 && intero(campo, "idCampoAggiuntivo") > 0)
            return valoreCampoAggiuntivo(db, idSoggetto, intero(campo, "idCampoAggiuntivo"));
        return valoreColonnaSoggetto(db, idSoggetto, testo(campo, "campoTabCorrispondente"));
    }

    private static String valoreCampoAggiuntivo(DatabaseHandler db, int idSoggetto, int idCampoAggiuntivo) {
        return testo(primaRiga(db, "select valore from AssCampiAggiuntivi where id = ? and idCampoAggiuntivo = ? "
                + "and nomeTabella = 'ScadenziarioSoggetti'", idSoggetto, idCampoAggiuntivo), "valore");
    }

    /** Colonna del soggetto; il nome viene dai dati, quindi si accettano solo colonne della tabella. */
    private static String valoreColonnaSoggetto(DatabaseHandler db, int idSoggetto, String colonna) {
        if (colonna.equals("") || new ScadenziarioSoggetti().getTipoCampo(colonna) == null)
            return "";
        return testo(primaRiga(db, "select " + colonna + " from ScadenziarioSoggetti where idSoggetto = ?", idSoggetto), colonna);
    }

    /** Campo aggiuntivo "criticita'" del soggetto; null se la ditta non lo prevede. */
    public static String getCriticitaSoggetto(int idSoggetto, DatabaseHandler db) {
        ContentValues campo = primaRiga(db, "select id, campoTabella from CampiAggiuntivi where nomeTabella = 'ScadenziarioSoggetti' "
                + "and idDitta = ? and lower(etichetta) like '%critic%'", Sessione.getIdDitta());
        if (campo == null)
            return null;
        if (Sessione.getNuovaGestioneCampiAggiuntivi() == 1)
            return valoreCampoAggiuntivo(db, idSoggetto, intero(campo, "id"));
        return valoreColonnaSoggetto(db, idSoggetto, testo(campo, "campoTabella"));
    }

    /** Colonna di Attivita che la ditta usa per la criticita'; null se non c'e'. */
    public static String getCampoCriticitaAttivita(DatabaseHandler db) {
        String colonna = testo(primaRiga(db, "select campoTabella from CampiAggiuntivi where nomeTabella = 'Attivita' "
                + "and idDitta = ? and lower(etichetta) like '%critic%'", Sessione.getIdDitta()), "campoTabella");
        return new Attivita().getTipoCampo(colonna) == null ? null : colonna;
    }

    // ---------------------------------------------------------------- orari

    /** Minuti del giorno di un testo che contiene "HH:mm" (o "HH.mm"); -1 se non c'e'. */
    private static int minutiDelGiorno(String ora) {
        Matcher m = Pattern.compile("(\\d{1,2})[:.](\\d{2})").matcher(ora == null ? "" : ora);
        return m.find() ? Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)) : -1;
    }

    /** Vero se minuti cade in una delle fasce [da, a) date; null se non c'e' nessuna fascia valida. */
    private static Boolean inFascia(int minuti, String... estremi) {
        Boolean dentro = null;
        for (int i = 0; i + 1 < estremi.length; i += 2) {
            int da = minutiDelGiorno(estremi[i]);
            int a = minutiDelGiorno(estremi[i + 1]);
            if (da < 0 || a < 0)
                continue;
            dentro = (dentro != null && dentro) || (minuti >= da && minuti < a);
        }
        return dentro;
    }

    public static boolean hasClienteOrari(ContentValues orari) {
        for (int g = 0; g < 7; g++) {
            String p = PREFISSI_ORARI[g];
            if (intero(orari, GIORNI[g]) == 1 || inFascia(0, testo(orari, p + "oraDa1"), testo(orari, p + "oraA1"),
                    testo(orari, p + "oraDa2"), testo(orari, p + "oraA2")) != null)
                return true;
        }
        return false;
    }

    /** Aperto se l'ora cade in una fascia del giorno; un giorno segnato aperto senza fasce e' aperto tutto il giorno. */
    public static boolean isClienteAperto(Calendar quando, ContentValues orari) {
        int g = quando.get(Calendar.DAY_OF_WEEK) - 1;
        String p = PREFISSI_ORARI[g];
        Boolean dentro = inFascia(quando.get(Calendar.HOUR_OF_DAY) * 60 + quando.get(Calendar.MINUTE),
                testo(orari, p + "oraDa1"), testo(orari, p + "oraA1"), testo(orari, p + "oraDa2"), testo(orari, p + "oraA2"));
        return dentro != null ? dentro : intero(orari, GIORNI[g]) == 1;
    }

    /**
     * Orario di lavoro dell'operatore (il suo, o quello predefinito della ditta): vero se quando cade in una
     * fascia di un giorno attivo. Senza orario definito tutto e' lavorativo.
     */
    public static boolean isLavorativo(Calendar quando, Context ctx) {
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            ContentValues testata = primaRiga(db, "select idOrarioTestata from OrariTestate_Contatti where idContatto = ?", Sessione.getidContatto());
            if (testata == null)
                testata = primaRiga(db, "select idOrarioTestata from OrariTestate where orarioDefault = 1 and idDitta = ?", Sessione.getIdDitta());
            if (testata == null)
                return true;
            int g = quando.get(Calendar.DAY_OF_WEEK) - 1;
            String iso = String.valueOf(g == 0 ? 7 : g);
            int minuti = quando.get(Calendar.HOUR_OF_DAY) * 60 + quando.get(Calendar.MINUTE);
            for (ContentValues riga : db.eseguiQuery("select * from OrariRighe where idOrarioTestata = ? and coalesce(attivo, 0) = 1",
                    new String[]{testata.getAsString("idOrarioTestata")})) {
                String giorno = testo(riga, "giorno").trim().toLowerCase(Locale.ITALIAN);
                if (!giorno.equals(iso) && !giorno.startsWith(GIORNI[g].substring(0, 3)))
                    continue;
                Boolean dentro = inFascia(minuti, testo(riga, "oraIngresso1"), testo(riga, "oraUscita1"),
                        testo(riga, "oraIngresso2"), testo(riga, "oraUscita2"));
                if (dentro == null || dentro)
                    return true;
            }
            return false;
        }
    }

    // ---------------------------------------------------------------- soggetti

    /** Aggiunge a lista idSoggetto e i suoi padri, fino a idSoggettoFine compreso (0 o -1: fino alla radice). */
    public static void getSoggettiPadre(ArrayList<Integer> lista, int idSoggetto, int idSoggettoFine, DatabaseHandler db) {
        int id = idSoggetto;
        while (id != 0 && !lista.contains(id)) {
            lista.add(id);
            if (id == idSoggettoFine)
                break;
            id = intero(primaRiga(db, "select idSoggettoPadre from ScadenziarioSoggetti where idSoggetto = ?", id), "idSoggettoPadre");
        }
    }

    /** Padri del soggetto (escluso lui) che hanno una mappa. */
    public static ArrayList<String> prendiListaSoggettiPadreMappa(Context ctx, String idSoggetto) {
        ArrayList<String> padri = new ArrayList<>();
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            ArrayList<Integer> catena = new ArrayList<>();
            getSoggettiPadre(catena, Integer.parseInt(idSoggetto), 0, db);
            for (int i = 1; i < catena.size(); i++) {
                if (haMappa(db, catena.get(i)))
                    padri.add(String.valueOf(catena.get(i)));
            }
        }
        return padri;
    }

    /** Mappa superiore: quella su cui il soggetto e' posizionato, altrimenti il primo padre con una mappa; "" se nessuna. */
    public static String prendiSoggettoPadreMappaRicorsivo(Context ctx, String idSoggetto) {
        int mappa;
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            mappa = intero(primaRiga(db, "select idSoggettoMappa from AssScadenziarioSoggettiMappe where idSoggettoVisibile = ? "
                    + "and coalesce(daCancellare, 0) = 0", idSoggetto), "idSoggettoMappa");
        }
        if (mappa != 0)
            return String.valueOf(mappa);
        ArrayList<String> padri = prendiListaSoggettiPadreMappa(ctx, idSoggetto);
        return padri.isEmpty() ? "" : padri.get(0);
    }

    private static boolean haMappa(DatabaseHandler db, int idSoggetto) {
        return !testo(primaRiga(db, "select nomeMappa from ScadenziarioSoggetti where idSoggetto = ?", idSoggetto), "nomeMappa").trim().equals("");
    }

    /** Tutti i sottosoggetti (non eliminati) del soggetto, escluso lui. */
    public static ArrayList<String> prendiSoggettiRicorsivo(Context ctx, String idSoggetto) {
        ArrayList<String> lista = new ArrayList<>();
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            aggiungiFigli(db, idSoggetto, false, lista);
        }
        return lista;
    }

    /** Come prendiSoggettiRicorsivo, ma non scende sotto i sottosoggetti che hanno una mappa propria. */
    public static ArrayList<String> prendiSoggettiRicorsivoSenzaMappa(Context ctx, String idSoggetto) {
        ArrayList<String> lista = new ArrayList<>();
        try (DatabaseHandler db = new DatabaseHandler(ctx)) {
            aggiungiFigli(db, idSoggetto, true, lista);
        }
        return lista;
    }

    private static void aggiungiFigli(DatabaseHandler db, String idSoggetto, boolean fermatiAlleMappe, ArrayList<String> lista) {
        for (ContentValues figlio : db.eseguiQuery("select idSoggetto, nomeMappa from ScadenziarioSoggetti where idSoggettoPadre = ? "
                + "and coalesce(stato, '') <> 'E'", new String[]{idSoggetto})) {
            String id = figlio.getAsString("idSoggetto");
            if (lista.contains(id))
                continue;
            lista.add(id);
            if (!fermatiAlleMappe || testo(figlio, "nomeMappa").trim().equals(""))
                aggiungiFigli(db, id, fermatiAlleMappe, lista);
        }
    }

    /** Primo soggetto, risalendo da idSoggetto, legato a una sede operativa; null se non c'e'. */
    public static ContentValues prendiSedeDaSoggetto(int idSoggetto, DatabaseHandler db) {
        HashSet<Integer> visti = new HashSet<>();
        int id = idSoggetto;
        while (id != 0 && visti.add(id)) {
            ContentValues soggetto = primaRiga(db, "select * from ScadenziarioSoggetti where idSoggetto = ?", id);
            if (soggetto == null)
                return null;
            if (intero(soggetto, "idSedeOperativa") != 0)
                return soggetto;
            id = intero(soggetto, "idSoggettoPadre");
        }
        return null;
    }

    /** Percorso del nodo dei ricambi, dalla radice: "Motore > Pompa". */
    public static String prendiNomeNodoRicambi(String idSoggettoRicambi, DatabaseHandler db) {
        ArrayList<String> nomi = new ArrayList<>();
        HashSet<String> visti = new HashSet<>();
        String id = idSoggettoRicambi == null ? "" : idSoggettoRicambi;
        while (!id.equals("") && !id.equals("0") && visti.add(id)) {
            ContentValues nodo = primaRiga(db, "select nome, idSoggettoRicambiPadre from SoggettiRicambi where idSoggettoRicambi = ?", id);
            if (nodo == null)
                break;
            nomi.add(testo(nodo, "nome"));
            id = testo(nodo, "idSoggettoRicambiPadre");
        }
        Collections.reverse(nomi);
        return android.text.TextUtils.join(" > ", nomi);
    }

    // ---------------------------------------------------------------- immagini

    /** Dati EXIF di una foto: "LAT", "LONG" e "DATA" (dd/MM/yyyy HH:mm:ss), quando presenti. */
    public static HashMap<String, String> _getInfoExtra(InputStream immagine) {
        HashMap<String, String> info = new HashMap<>();
        try {
            ExifInterface exif = new ExifInterface(immagine);
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                info.put("LAT", String.valueOf(latLong[0]));
                info.put("LONG", String.valueOf(latLong[1]));
            }
            String data = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (data == null)
                data = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (data != null) {
                Date scatto = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(data);
                info.put("DATA", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(scatto));
            }
        } catch (IOException | ParseException e) {
            // immagine senza EXIF leggibili: nessuna informazione
        }
        return info;
    }
}
