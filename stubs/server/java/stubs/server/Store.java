/*
 * Stand-in for the app's back-end web service (test tool, not part of the app): the data store.
 * A folder with one JSON file per table (an array of flat objects of strings, with the app's table and column names)
 * and the uploaded files in files/. Every row carries a change stamp "_ts" (yyyyMMddHHmmss); deleted keys are kept
 * in _RecordCancellati.json with their stamp, so a sync can answer what changed since the device's last sync.
 * Tables whose name starts with "_" belong to the server only and never go to the app.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {

    public static final String STAMP = "_ts";
    public static final String CANCELLATI = "_RecordCancellati";
    /** dataUltimaSinc of a device that never synced: the answer holds everything. */
    public static final String SINC_GLOBALE = "19000101000000";

    /** Key columns of the app's tables whose key is not "id" + table name (the first is the numbering column when numeric). */
    private static final String CHIAVI = "AllegatiNote=idAllegato AssDittaAnagrafica=idDitta,idAnagrafica,tipo Assenze=idAssenza AssociazioneContattiADitte=idAssociazione "
            + "AssociazioneGruppoOperatore=idAssociazione AssociazioneProfiliTipoNota=idTipoUtenza,idTipologiaNota "
            + "AssRapportiniFornitoreSoggetti=idAssociazione AssRigheCommesseDocumenti=idAssociazione "
            + "AttivitaSezioniVisibili=codiceVeloce,idDitta Attrezzature=idAttrezzatura CampiAggiuntivi=id CampiCreazioneNomeSoggetto=id "
            + "CategoriaDepositi=idCategoriaDeposito CategoriaModello=idCategoria CentriDiCosto=idCentroDiCosto Comuni=IDComune "
            + "Contatti=idContatto DatiUlterioriAttivita=idDatoUlterioreAttivita Depositi=idDeposito Distanze=idDistanza "
            + "Ditta_ParametriOrario=idDitta Ditte=idDitta DocumentiRighe=idRiga DocumentiTestata=idDocumento FileAttivita=idFile "
            + "FileListaMateriale=idFile FileOrdiniFornitore=idFile FileRimborsiRapportini=idFileRimborso FileSoggetti=idFile Gruppi=idGruppo "
            + "GruppiDettagli=idGruppoDettaglio GruppiPlanner=idGruppoPlanner GruppiPlannerDettaglio=idDettaglioidGruppoPlanner ListaFGAS=Sigla "
            + "ListinoCorpo=id ListinoMansioni=idListinoMansione ListinoTestata=idListino Log_Sincro=idSessioneSincro LogNotifichePush=id "
            + "MetodiPagamento=idMetodoPagamento ModelliDatiUlteriori=idModelloDatiUlteriori ModelliDatiUlterioriDettaglio=idDatoUlteriore "
            + "MotivazioniAssenza=idMotivazione NoteClienti=idNota Notifiche=idNotifica NotificheContatti=idNotificaUtente "
            + "OrariRighe=idOrarioTestata,idOrarioRiga OrariStandard=id,tipoTabellaCollegata OrariTestate=idOrarioTestata "
            + "OrariTestate_Contatti=idOrarioTestata,idContatto OrdiniDettaglioLog=idLog OrdiniPreventivi=idOrdinePreventivo "
            + "OrdiniPreventiviDettaglio=idOrdinePreventivoDettaglio OreViaggi=idViaggio Parametri=idParametro Partitari=idPartitario "
            + "PrioritaAttivita=priorita Prodotti=idProdotto ProfiloUtenze=idTipoUtenza Province=IDProvincia Rapportini=idRapportino "
            + "RapportiniDettaglio=idRapportinoDettaglio RegoleOrarieServiziRighe=idRegolaTestata,idRegolaRiga "
            + "RegoleOrarieServiziTestate=idRegolaTestata Scadenziario=idScadenza ScadenziarioDocumenti=idScadenziarioDocumento "
            + "ScadenziarioSoggetti=idSoggetto SediOperative=idSedeOperativa SezioniOpzionali=CodiceSezione SoggettiRicambi=idSoggettoRicambi "
            + "TipologiaNote=idTipoNota TipologiaSpese=idTipologiaSpesa UnitaMisura=idUDM UtentiRegistrati=idUtenteRegistrato "
            + "ValoriInterventi=idValoreIntervento VarchiAccesso=idVarco VarchiAccesso_Contatti=idVarco,idContatto Veicoli=idVeicolo "
            + "VeicoliContatti=idAssociazione VistaRigheDettaglioSoggetti=idRapportinoDettaglio _Dispositivi=token";
    private static final Map<String, List<String>> KEYS = new HashMap<>();

    static {
        for (String t : CHIAVI.split(" ")) {
            String[] p = t.split("=");
            KEYS.put(p[0].toLowerCase(), Arrays.asList(p[1].split(",")));
        }
    }

    private final File dir;
    private final Map<String, List<Map<String, String>>> tabelle = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<Map<String, String>> cancellati = new ArrayList<>();
    private final Set<String> daSalvare = new HashSet<>();
    private boolean inLotto;

    /** Opens the data folder; on first start (no table files yet) the seed is copied into it. */
    public Store(File dir, File seed) throws IOException {
        this.dir = dir;
        new File(dir, "files").mkdirs();
        File[] presenti = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (presenti.length == 0 && seed.isDirectory())
            copiaSeed(seed);
        for (File f : dir.listFiles((d, n) -> n.endsWith(".json"))) {
            String nome = f.getName().substring(0, f.getName().length() - 5);
            List<Map<String, String>> righe = new ArrayList<>();
            for (Object o : (List<?>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)))
                righe.add(riga((Map<?, ?>) o));
            if (nome.equals(CANCELLATI))
                cancellati.addAll(righe);
            else
                tabelle.put(nome, righe);
        }
    }

    /** Copies the seed; values "@N" or "@N HH:mm" become the date N days from today (dd/MM/yyyy HH:mm:ss), "@Y" this year. */
    private void copiaSeed(File seed) throws IOException {
        Pattern relativa = Pattern.compile("\"@(-?\\d+)(?: (\\d\\d):(\\d\\d))?\"");
        for (File f : seed.listFiles((d, n) -> n.endsWith(".json"))) {
            String testo = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Matcher m = relativa.matcher(testo.replace("\"@Y\"", "\"" + Calendar.getInstance().get(Calendar.YEAR) + "\""));
            StringBuffer b = new StringBuffer();
            while (m.find()) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
                c.set(Calendar.HOUR_OF_DAY, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
                c.set(Calendar.MINUTE, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
                c.set(Calendar.SECOND, 0);
                m.appendReplacement(b, "\"" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(c.getTime()) + "\"");
            }
            m.appendTail(b);
            Files.write(new File(dir, f.getName()).toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        }
        File files = new File(seed, "files");
        if (files.isDirectory())
            for (File f : files.listFiles())
                Files.write(file(f.getName()).toPath(), Files.readAllBytes(f.toPath()));
    }

    // ---------------------------------------------------------------- tables

    public static List<String> keys(String tabella) {
        List<String> k = KEYS.get(tabella.toLowerCase());
        return k != null ? k : List.of("id" + Character.toUpperCase(tabella.charAt(0)) + tabella.substring(1));
    }

    /** Key of a row as the app writes it in RecordCancellati: the key values joined by "|". */
    public static String key(String tabella, Map<String, String> riga) {
        StringBuilder b = new StringBuilder();
        for (String k : keys(tabella))
            b.append(b.length() > 0 ? "|" : "").append(riga.getOrDefault(k, ""));
        return b.toString();
    }

    /** Names of the tables that hold data (as stored, with the app's spelling). */
    public synchronized List<String> tables() {
        return new ArrayList<>(tabelle.keySet());
    }

    /** Copies of the rows of a table (none if the table is unknown). */
    public synchronized List<Map<String, String>> rows(String tabella) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> riga : tabelle.getOrDefault(tabella, List.of()))
            r.add(new LinkedHashMap<>(riga));
        return r;
    }

    /** Copy of the row with the given key values, or null. */
    public synchronized Map<String, String> row(String tabella, String... chiave) {
        Map<String, String> r = trova(tabella, String.join("|", chiave));
        return r == null ? null : new LinkedHashMap<>(r);
    }

    private Map<String, String> trova(String tabella, String chiave) {
        for (Map<String, String> r : tabelle.getOrDefault(tabella, List.of()))
            if (key(tabella, r).equalsIgnoreCase(chiave))
                return r;
        return null;
    }

    /** Rows of a table whose column has the given value. */
    public synchronized List<Map<String, String>> where(String tabella, String colonna, String valore) {
        return where(tabella, colonna, Set.of(valore));
    }

    /** Rows of a table whose column has one of the given values. */
    public synchronized List<Map<String, String>> where(String tabella, String colonna, Set<String> valori) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> riga : rows(tabella))
            if (valori.contains(riga.getOrDefault(colonna, "")))
                r.add(riga);
        return r;
    }

    /**
     * Inserts or updates a row by its key (the given columns replace the stored ones, the others stay). A row
     * whose single numeric key is missing, empty or negative is new: it gets the next free id. The row is stamped
     * and the table file written. Returns a copy of the stored row.
     */
    public synchronized Map<String, String> put(String tabella, Map<String, String> valori) {
        List<String> chiavi = keys(tabella);
        Map<String, String> riga = new LinkedHashMap<>(valori);
        String id = riga.getOrDefault(chiavi.get(0), "");
        if (chiavi.size() == 1 && (id.isEmpty() || id.startsWith("-")))
            riga.put(chiavi.get(0), String.valueOf(nuovoId(tabella)));
        List<Map<String, String>> righe = tabelle.computeIfAbsent(tabella, t -> new ArrayList<>());
        Map<String, String> esistente = trova(tabella, key(tabella, riga));
        if (esistente == null) {
            esistente = new LinkedHashMap<>();
            righe.add(esistente);
        }
        esistente.putAll(riga);
        esistente.put(STAMP, adesso());
        salva(tabella);
        return new LinkedHashMap<>(esistente);
    }

    /** Deletes the row with the given key values and remembers it for RecordCancellati. */
    public synchronized boolean delete(String tabella, String... chiave) {
        Map<String, String> r = trova(tabella, String.join("|", chiave));
        if (r == null)
            return false;
        List<Map<String, String>> righe = tabelle.get(tabella);
        righe.remove(r);
        salva(tabella);
        Map<String, String> c = new LinkedHashMap<>();
        c.put("NomeTabella", nomeTabella(tabella));
        c.put("chiaveTabella", key(tabella, r));
        c.put(STAMP, adesso());
        cancellati.add(c);
        salva(CANCELLATI);
        return true;
    }

    /** The table name as stored (the app's spelling), whatever the case asked. */
    private String nomeTabella(String tabella) {
        for (String t : tabelle.keySet())
            if (t.equalsIgnoreCase(tabella))
                return t;
        return tabella;
    }

    /** Deletions stamped at or after the given time (yyyyMMddHHmmss). */
    public synchronized List<Map<String, String>> deletedSince(String stamp) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> c : cancellati)
            if (c.getOrDefault(STAMP, "").compareTo(stamp) >= 0)
                r.add(new LinkedHashMap<>(c));
        return r;
    }

    public synchronized long nuovoId(String tabella) {
        long max = 0;
        for (Map<String, String> r : tabelle.getOrDefault(tabella, List.of()))
            try {
                max = Math.max(max, Long.parseLong(r.getOrDefault(keys(tabella).get(0), "0")));
            } catch (NumberFormatException e) {
                // chiave testuale
            }
        return max + 1;
    }

    /** From begin() to end() the changed tables are written once, at end() (the server does so around each web method). */
    public synchronized void begin() {
        inLotto = true;
    }

    public synchronized void end() {
        inLotto = false;
        for (String t : daSalvare)
            salva(t);
        daSalvare.clear();
    }

    private void salva(String tabella) {
        tabella = tabella.equals(CANCELLATI) ? CANCELLATI : nomeTabella(tabella);
        if (inLotto) {
            daSalvare.add(tabella);
            return;
        }
        List<Map<String, String>> righe = tabella.equals(CANCELLATI) ? cancellati : tabelle.get(tabella);
        StringBuilder b = new StringBuilder("[");
        for (int k = 0; k < righe.size(); k++)
            b.append(k > 0 ? ",\n" : "\n").append(Json.scrivi(righe.get(k)));
        b.append("\n]\n");
        try {
            Files.write(new File(dir, tabella + ".json").toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("scrittura di " + tabella, e);
        }
    }

    // ---------------------------------------------------------------- files

    /** Name under which a file is kept: the app drops ".png" and turns "-" into "_" when it uploads. */
    public static String nomeFile(String nome) {
        return new File(nome).getName().replace(".png", "").replace("-", "_");
    }

    public File file(String nome) {
        return new File(new File(dir, "files"), nomeFile(nome));
    }

    // ---------------------------------------------------------------- values

    /**
     * A JSON object from the app as a row of strings: numbers plain, yyyyMMddHHmmss dates as dd/MM/yyyy HH:mm:ss; the
     * text "null", which the app stores for an empty id or date, is empty.
     */
    public static Map<String, String> riga(Map<?, ?> json) {
        Map<String, String> r = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : json.entrySet()) {
            Object v = e.getValue();
            String s;
            if (v == null || "null".equals(v)) // the app writes "null" for no value (e.g. a subject with no product)
                s = "";
            else if (v instanceof Boolean)
                s = (Boolean) v ? "1" : "0";
            else if (v instanceof BigDecimal) {
                BigDecimal n = (BigDecimal) v;
                s = n.signum() == 0 || n.stripTrailingZeros().scale() <= 0 ? n.toBigInteger().toString() : n.stripTrailingZeros().toPlainString();
                if (s.matches("(19|2\\d)\\d{12}"))
                    s = data(s);
            } else
                s = v.toString();
            r.put(e.getKey().toString(), s);
        }
        return r;
    }

    /** yyyyMMddHHmmss (or yyyyMMdd) -> dd/MM/yyyy HH:mm:ss, the form the app reads for DATE columns. */
    public static String data(String numero) {
        if (!numero.matches("\\d{8}|\\d{14}"))
            return numero;
        String n = (numero + "000000").substring(0, 14);
        return n.substring(6, 8) + "/" + n.substring(4, 6) + "/" + n.substring(0, 4) + " " + n.substring(8, 10) + ":" + n.substring(10, 12) + ":" + n.substring(12, 14);
    }

    /** dd/MM/yyyy[ HH:mm[:ss]] or yyyyMMddHHmmss -> yyyyMMddHHmmss ("" if it is no date). */
    public static String numero(String data) {
        if (data.matches("\\d{14}"))
            return data;
        Matcher m = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})(?:[ T](\\d{1,2})[:.](\\d{2})(?:[:.](\\d{2}))?)?.*").matcher(data.trim());
        if (!m.matches())
            return "";
        return String.format("%s%02d%02d%02d%s%s", m.group(3), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? "00" : m.group(5), m.group(6) == null ? "00" : m.group(6));
    }

    public static String adesso() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
}
