/*
 * Stand-in for the app's back-end web service (test tool, not part of the app): the web methods of
 * Sincronizzatore.asmx, working on the data of the Store. "Compressed" texts are Base64 (no line breaks) of the GZIP
 * of the UTF-8 text, as the app's Utility.comprimi / decomprimi expect. Every table sent to the app is an array of
 * flat objects of strings with the same fields in every object.
 */
package stubs.server;

import java.io.*;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class WebMethods {

    /** Sync protocol version of the app (Sincronizzatore.VERSIONE_SINCRONIZZATORE). */
    static final String VERSIONE = "9";
    static final String ERRORE_SINC = "Errore di sincronizzazione|";
    static final String NON_AUTORIZZATO = "Utente o password non validi";
    /** Parents first, so that the ids they get replace the negative ids the children carry. */
    private static final List<String> ORDINE_INSERT = List.of("Anagrafica", "SediOperative", "AssDittaAnagrafica", "OrdiniPreventivi",
            "OrdiniPreventiviDettaglio", "ScadenziarioSoggetti", "AssMatricolaProdotto", "Attivita", "Planner", "Rapportini",
            "RapportiniDettaglio", "StartStop", "StartStopViaggi");
    private static final Set<String> NON_MEMORIZZATE = Set.of("Log_Sincro", "VistaRigheDettaglioSoggetti");
    /** Tables the app empties and rewrites on every sync (Utility.isTabellaSincGlobale): always sent whole. */
    private static final Set<String> GLOBALI = Set.of("SezioniOpzionali");

    private final Store store;

    WebMethods(Store store) {
        this.store = store;
    }

    /** Answer text of a web method (null: no result element); UnsupportedOperationException for an unknown method. */
    String chiama(String metodo, Map<String, String> p) throws IOException {
        switch (metodo) {
            case "checkVersione": return VERSIONE;
            case "isFormatoJPGAllegatiAbilitato": return colonnaDitta(store.rows("Ditte"), "FormatoJPGAllegatiAbilitato"); // the app sends no user
            case "sincronizza": return sincronizza(p);
            case "aggiornaStatoAttivita": return aggiornaStatoAttivita(p);
            case "uploadRichiestaAlternativaEquivalente": return uploadRichiestaAlternativaEquivalente(p);
            case "sincronizzaOrariClienti": return sincronizzaOrariClienti(p);
            case "annullaRichiesteMateriale": return annullaRichiesteMateriale(p);
            case "gestioneRichiestaMateriale": return richiestaMateriale(p, false);
            case "gestioneNecessitaMateriale": return richiestaMateriale(p, true);
            case "inserisciListaMaterialeAttivita": return inserisciListaMaterialeAttivita(p);
            case "getMaterialeSpedizione": return getMaterialeSpedizione(p);
            case "gestioneResoDaCantiere": return gestioneResoDaCantiere(p);
            case "duplicaContratto": return duplicaContratto(p);
            case "scaricaStoricoSoggetto": return scaricaStoricoSoggetto(p);
            case "scaricaRapportiniSuRichiesta": return scaricaRapportiniSuRichiesta(p);
            case "rettificaGiacenza": return rettificaGiacenza(p);
            case "getDatePrelievoMagazzino": return getDatePrelievoMagazzino(p);
            case "pianificaDaTabletWebMethod": return pianifica(p, false);
            case "aggiornaPianificazioneDaTablet": return pianifica(p, true);
            case "inviaRapportinoFornitore": return inviaRapportinoFornitore(p);
            case "loginAppQr": return loginAppQr(p);
            case "addDevice": return addDevice(p);
            default: throw new UnsupportedOperationException(metodo);
        }
    }

    // ---------------------------------------------------------------- main sync

    private String sincronizza(Map<String, String> p) throws IOException {
        Map<String, String> u = utente(p);
        if (u == null)
            return comprimi(ERRORE_SINC + NON_AUTORIZZATO);
        if ("true".equalsIgnoreCase(s(p, "documentoTrasferimentoMerce")))
            return trasferimento(p);
        Set<String> ditte = ditte(u);
        String idSoggetto = s(p, "idSoggettoAttivitaMappa");
        if (!idSoggetto.matches("0?")) // jobs of one subject, closed ones included ("load older jobs")
            return comprimi(json("AppSettingsDitta", appSettings(ditte), "Attivita", visibili(store.where("Attivita", "idSoggetto", idSoggetto), ditte)));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("AppSettingsDitta", appSettings(ditte));
        List<String> daEliminare = s(p, "parametri").isEmpty() ? List.of() : applica(mappa(Json.parse(decomprimi(p.get("parametri")))));
        String da = s(p, "dataUltimaSinc").isEmpty() ? Store.SINC_GLOBALE : s(p, "dataUltimaSinc");
        boolean tutto = da.equals(Store.SINC_GLOBALE);
        for (String t : store.tables()) {
            if (t.startsWith("_"))
                continue;
            List<Map<String, String>> righe = new ArrayList<>();
            for (Map<String, String> riga : visibili(store.rows(t), ditte))
                if (tutto || GLOBALI.contains(t) || riga.getOrDefault(Store.STAMP, "").compareTo(da) >= 0)
                    righe.add(riga);
            if (tutto || GLOBALI.contains(t) || !righe.isEmpty())
                aggiungi(r, t, righe);
        }
        if (!tutto)
            aggiungi(r, "RecordCancellati", store.deletedSince(da));
        List<Map<String, String>> attivitaDaEliminare = new ArrayList<>();
        for (String id : daEliminare)
            attivitaDaEliminare.add(Map.of("idAttivita", id));
        if (!daEliminare.isEmpty())
            aggiungi(r, "AttivitaDaEliminare", attivitaDaEliminare);
        return comprimi(Json.scrivi(r));
    }

    /**
     * Applies what the app uploads: {"INSERT":{table:[rows]},"UPDATE":{..},"DELETE":{..}}. New rows (negative id) get
     * the next free id, and the negative ids that other rows carry in a column of the same name (or of a name starting
     * with it, e.g. idAttivitaMaster) are replaced by the new ones. Returns the ids of the AttivitaAPP list that the
     * server no longer has.
     */
    private List<String> applica(Map<String, Object> dati) {
        Map<String, Map<String, String>> nuovi = new HashMap<>();
        Map<String, Object> inserimenti = mappa(dati.get("INSERT"));
        Set<String> ordine = new LinkedHashSet<>(ORDINE_INSERT);
        ordine.addAll(inserimenti.keySet());
        for (String t : ordine) {
            if (NON_MEMORIZZATE.contains(t))
                continue;
            for (Map<String, String> riga : righe(inserimenti.get(t))) {
                String chiave = Store.keys(t).get(0);
                String vecchio = riga.getOrDefault(chiave, "");
                rimappa(t, riga, nuovi);
                Map<String, String> salvata = store.put(t, riga);
                if (vecchio.startsWith("-"))
                    nuovi.computeIfAbsent(chiave, k -> new HashMap<>()).put(vecchio, salvata.get(chiave));
            }
        }
        List<String> daEliminare = new ArrayList<>();
        Map<String, Object> modifiche = mappa(dati.get("UPDATE"));
        for (String t : modifiche.keySet())
            for (Map<String, String> riga : righe(modifiche.get(t))) {
                if (t.equals("AttivitaAPP")) {
                    String id = riga.getOrDefault("idAttivita", "");
                    if (!id.startsWith("-") && store.row("Attivita", id) == null)
                        daEliminare.add(id);
                    continue;
                }
                rimappa(t, riga, nuovi);
                store.put(t, riga);
            }
        Map<String, Object> cancellazioni = mappa(dati.get("DELETE"));
        for (String t : cancellazioni.keySet())
            for (Map<String, String> riga : righe(cancellazioni.get(t)))
                store.delete(t, Store.key(t, riga));
        return daEliminare;
    }

    private static void rimappa(String tabella, Map<String, String> riga, Map<String, Map<String, String>> nuovi) {
        List<String> chiavi = Store.keys(tabella);
        for (Map.Entry<String, String> e : riga.entrySet()) {
            String colonna = e.getKey();
            if (!e.getValue().matches("-\\d+"))
                continue;
            if (chiavi.size() == 1 && colonna.equals(chiavi.get(0)) && !nuovi.getOrDefault(colonna, Map.of()).containsKey(e.getValue()))
                continue;
            String migliore = null;
            for (String k : nuovi.keySet())
                if (colonna.startsWith(k) && nuovi.get(k).containsKey(e.getValue()) && (migliore == null || k.length() > migliore.length()))
                    migliore = k;
            if (migliore != null)
                e.setValue(nuovi.get(migliore).get(e.getValue()));
        }
    }

    /** documentoTrasferimentoMerce=true: moves the checked materials from idDepositoDa to idDepositoA. */
    private String trasferimento(Map<String, String> p) throws IOException {
        String inizio = Store.adesso();
        Map<String, Double> quantita = new LinkedHashMap<>();
        for (Map<String, String> m : righe(mappa(Json.parse(decomprimi(s(p, "parametri")))).get("materiali")))
            if (!"0".equals(m.getOrDefault("checkPrelievo", "1")))
                quantita.merge(m.getOrDefault("idMateriale", ""), num(m.getOrDefault("qtaPrelievo", m.getOrDefault("quantita", "0"))), Double::sum);
        List<String> mancanti = new ArrayList<>();
        for (Map.Entry<String, Double> e : quantita.entrySet()) {
            Map<String, String> giacenza = magazzino(e.getKey(), s(p, "idDepositoDa"));
            if (giacenza == null || num(giacenza.get("giacenzaAttuale")) < e.getValue())
                mancanti.add(e.getKey());
        }
        if (!mancanti.isEmpty())
            return comprimi("ERR:" + String.join(",", mancanti));
        for (Map.Entry<String, Double> e : quantita.entrySet()) {
            muovi(e.getKey(), s(p, "idDepositoDa"), -e.getValue());
            muovi(e.getKey(), s(p, "idDepositoA"), e.getValue());
        }
        return comprimi(cambiate(inizio, "AssApprovigionamentoOrdiniPrevDett", "AssDistintaBaseOrdiniPrevDett", "MagazzinoArticoli",
                "AttivitaMaterialeEvadibilita"));
    }

    // ---------------------------------------------------------------- jobs and planning

    private String aggiornaStatoAttivita(Map<String, String> p) throws IOException {
        if (utente(p) == null)
            return "Errore: " + NON_AUTORIZZATO;
        List<Map<String, String>> attivita = righe(mappa(mappa(Json.parse(decomprimi(s(p, "parametri")))).get("INSERT")).get("Attivita"));
        for (Map<String, String> a : attivita)
            if (store.row("Attivita", a.getOrDefault("idAttivita", "")) == null)
                return "Errore: attività " + a.get("idAttivita") + " sconosciuta";
        for (Map<String, String> a : attivita)
            store.put("Attivita", a);
        return "OK";
    }

    /** datiAttivita = "<idAttivita>|dd/MM/yyyy HH:mm": a new planner slot of the operator, or (idPlanner) a moved one. */
    private String pianifica(Map<String, String> p, boolean aggiorna) {
        if (utente(p) == null)
            return "ERR|" + NON_AUTORIZZATO;
        String[] dati = s(p, "datiAttivita").split("\\|");
        Map<String, String> attivita = store.row("Attivita", dati[0]);
        if (attivita == null || dati.length < 2)
            return "ERR|Attività sconosciuta";
        String inizio = Store.numero(dati[1]);
        if (inizio.isEmpty())
            return "ERR|Data non valida";
        Calendar fine = Calendar.getInstance();
        fine.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(inizio, new ParsePosition(0)));
        fine.add(Calendar.MINUTE, (int) Math.max(60, Math.round(num(attivita.getOrDefault("Ore", "0")) * 60)));
        Map<String, String> planner = aggiorna ? store.row("Planner", s(p, "idPlanner")) : riga("idPlanner", "", "idDitta",
                attivita.getOrDefault("idDitta", s(p, "idDitta")), "idAttivita", dati[0], "idTabella", s(p, "idOperatore"), "Tabella", "C",
                "idAnagrafica", attivita.get("idAnagrafica"), "idSede", attivita.get("idSedeOperativa"), "DataInserimento", Store.data(Store.adesso()),
                "daSincronizzare", "0");
        if (planner == null)
            return "ERR|Pianificazione sconosciuta";
        planner.putAll(riga("DataInizio", Store.data(inizio), "DataFine", Store.data(new SimpleDateFormat("yyyyMMddHHmmss").format(fine.getTime())),
                "DataModifica", Store.data(Store.adesso()), "idOperatore", s(p, "idOperatore")));
        store.put("Planner", planner);
        return "OK";
    }

    private String duplicaContratto(Map<String, String> p) throws IOException {
        if (utente(p) == null)
            return comprimi(ERRORE_SINC + NON_AUTORIZZATO);
        String inizio = Store.adesso();
        Map<String, String> modello = store.row("OrdiniPreventivi", s(p, "idOrdinePreventivo"));
        if (modello == null)
            return comprimi("ERR|Contratto sconosciuto");
        String vecchio = modello.get("idOrdinePreventivo");
        modello.putAll(riga("idOrdinePreventivo", "", "idOrdinePreventivoOriginale", vecchio, "idAnagrafica", s(p, "idAnagrafica"),
                "idSedeCliente", s(p, "idSedeCliente"), "modello", "0", "DataInserimento", Store.data(inizio), "DataOrdinePreventivo", Store.data(inizio)));
        String nuovo = store.put("OrdiniPreventivi", modello).get("idOrdinePreventivo");
        Map<String, String> cliente = Map.of("idAnagrafica", s(p, "idAnagrafica"));
        copia("OrdiniPreventiviDettaglio", "idOrdinePreventivo", vecchio, nuovo, Map.of());
        for (Map.Entry<String, String> l : copia("ListinoTestata", "idOrdinePreventivo", vecchio, nuovo, cliente).entrySet())
            copia("ListinoCorpo", "idListino", l.getKey(), l.getValue(), Map.of());
        for (Map.Entry<String, String> r : copia("RegoleOrarieServiziTestate", "idOrdinePreventivo", vecchio, nuovo, cliente).entrySet())
            copia("RegoleOrarieServiziRighe", "idRegolaTestata", r.getKey(), r.getValue(), Map.of());
        return comprimi(cambiate(inizio, "ListinoTestata", "ListinoCorpo", "OrdiniPreventivi", "OrdiniPreventiviDettaglio",
                "RegoleOrarieServiziTestate", "RegoleOrarieServiziRighe"));
    }

    private String uploadRichiestaAlternativaEquivalente(Map<String, String> p) throws IOException {
        Map<String, String> u = utente(p);
        if (u == null)
            return comprimi(ERRORE_SINC + NON_AUTORIZZATO);
        String inizio = Store.adesso();
        Map<String, Object> dati = mappa(Json.parse(decomprimi(s(p, "parametri"))));
        for (Map<String, String> r : righe(mappa(dati.get("UPDATE")).get("AssDistintaBase")))
            if (store.row("AssDistintaBase", r.getOrDefault("idAssDistintaBase", "")) == null)
                return comprimi(ERRORE_SINC + "Distinta " + r.get("idAssDistintaBase") + " sconosciuta");
        applica(dati);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("AppSettingsDitta", appSettings(ditte(u)));
        r.putAll(modificate(inizio, "AssDistintaBase"));
        return comprimi(Json.scrivi(r));
    }

    /** clienti = "5|9|" (Anagrafica, OrariStandard A), soggettiSedi = "7|" (ScadenziarioSoggetti, OrariStandard S). */
    private String sincronizzaOrariClienti(Map<String, String> p) throws IOException {
        if (utente(p) == null)
            return comprimi(ERRORE_SINC + NON_AUTORIZZATO);
        Set<String> clienti = Set.of(s(p, "clienti").split("\\|"));
        Set<String> sedi = Set.of(s(p, "soggettiSedi").split("\\|"));
        List<Map<String, String>> orari = new ArrayList<>();
        for (Map<String, String> o : store.rows("OrariStandard"))
            if (("A".equals(o.get("tipoTabellaCollegata")) ? clienti : sedi).contains(o.getOrDefault("id", "")))
                orari.add(o);
        return comprimi(json("OrariStandard", orari));
    }

    // ---------------------------------------------------------------- material

    /** listaRichieste = "12;13": requests still new (state 1 or 2) become cancelled (6); the others are NO_CANC. */
    private String annullaRichiesteMateriale(Map<String, String> p) throws IOException {
        if (utente(p) == null)
            return "ERR|" + NON_AUTORIZZATO;
        List<Map<String, String>> richieste = new ArrayList<>();
        for (String id : s(p, "listaRichieste").split(";")) {
            Map<String, String> r = store.row("RichiestaMateriale", id);
            if (r == null)
                return "ERR|Richiesta " + id + " sconosciuta";
            richieste.add(r);
        }
        boolean nonCancellabili = false;
        List<Map<String, String>> risultato = new ArrayList<>();
        for (Map<String, String> r : richieste) {
            if (Set.of("1", "2", "6").contains(r.getOrDefault("idStatoRichiestaMateriale", ""))) {
                r.put("idStatoRichiestaMateriale", "6");
                r.put("DataModifica", Store.data(Store.adesso()));
                r = store.put("RichiestaMateriale", r);
            } else
                nonCancellabili = true;
            risultato.add(r);
        }
        return "OK|" + (nonCancellabili ? "NO_CANC" : "OK") + "|" + comprimi(json("RichiestaMateriale", risultato));
    }

    /**
     * A material request for a job (valoriDettaglio "idProdotto;qta;idAss;idAssDistinta;|...") or, with necessita, a new
     * need added to the job's material list ("idProdotto;qta;;note;n|...", with attachments datiFile whose
     * assPosizioneDettaglio is n).
     */
    private String richiestaMateriale(Map<String, String> p, boolean necessita) throws IOException {
        Map<String, String> u = utente(p);
        if (u == null)
            return comprimi("ERR|" + NON_AUTORIZZATO);
        Map<String, String> attivita = store.row("Attivita", s(p, "idAttivita"));
        if (attivita == null)
            return comprimi("ERR|Attività sconosciuta");
        String inizio = Store.adesso();
        String adesso = Store.data(inizio);
        String data = Store.data(s(p, "dataRichiesta"));
        if (data.length() >= 10 && s(p, "oraRichiesta").matches("\\d{1,2}:\\d{2}"))
            data = data.substring(0, 10) + " " + s(p, "oraRichiesta") + ":00";
        Map<String, String> richiesta = riga("idRichiestaMateriale", "", "dataRichiesta", data, "idContattoRichiedente", u.get("idContatto"),
                "idStatoRichiestaMateriale", "1", "consegnaUnica", s(p, "consegnaUnica"), "note", s(p, "note"), "idAttivita", attivita.get("idAttivita"),
                "DataInserimento", adesso, "DataModifica", adesso, "idOperatore", u.get("idContatto"), "nuovaRichiesta", "1",
                "ApprSuRichiesta", necessita && "true".equals(s(p, "ApprSuRichiesta")) ? "1" : "0", "idDitta", attivita.getOrDefault("idDitta", s(p, "idDitta")),
                "tassativamente", necessita && "true".equals(s(p, "tassativamente")) ? "1" : "0");
        String idRichiesta = store.put("RichiestaMateriale", richiesta).get("idRichiestaMateriale");
        Map<String, String> posizioni = new HashMap<>();
        for (String voce : s(p, "valoriDettaglio").split("\\|")) {
            String[] v = (voce + ";;;;;").split(";", -1);
            if (v[0].isEmpty())
                continue;
            v[1] = fmt(num(v[1]));
            Map<String, String> ass = necessita ? null : store.row("AssApprovigionamentoOrdiniPrevDett", v[2]);
            if (ass == null) {
                String idEvadibilita = "";
                if (necessita)
                    idEvadibilita = store.put("AttivitaMaterialeEvadibilita", riga("idAttivitaMaterialeEvadibilita", "", "idAttivita",
                            attivita.get("idAttivita"), "Quantita", v[1], "idProdotto", v[0], "DataInserimento", adesso, "idOperatore", u.get("idContatto"),
                            "checkPrelievo", "0", "qtaPrelievo", "0")).get("idAttivitaMaterialeEvadibilita");
                ass = riga("idAssApprovigionamentoOrdiniPrevDett", "", "idProdotto", v[0], "qta", v[1], "idOrdinePreventivoDettaglio",
                        attivita.getOrDefault("idOrdinePreventivoDettaglio", ""), "DataApprovigionamento", adesso, "Note", necessita ? v[3] : "",
                        "ApprSuRichiesta", richiesta.get("ApprSuRichiesta"), "idAssOrigine", "0", "DataInserimento", adesso, "checkConsegna", "0",
                        "qtaCheckConsegna", "0", "idAssDistintaBaseOrdiniPrevDett", necessita ? "" : v[3], "idAttivita", attivita.get("idAttivita"),
                        "idAttivitaMaterialeEvadibilita", idEvadibilita);
            }
            ass.put("checkRichiesta", "1");
            ass.put("qtaCheckRichiesta", v[1]);
            ass.put("idOperatore", u.get("idContatto"));
            String idAss = store.put("AssApprovigionamentoOrdiniPrevDett", ass).get("idAssApprovigionamentoOrdiniPrevDett");
            Map<String, String> dettaglio = store.put("RichiestaMaterialeDettaglio", riga("idRichiestaMaterialeDettaglio", "",
                    "idRichiestaMateriale", idRichiesta, "idProdotto", v[0], "qta", v[1], "idAssApprovigionamentoOrdiniPrevDett", idAss,
                    "descrizione", necessita ? v[3] : "", "DataInserimento", adesso, "idOperatore", u.get("idContatto")));
            posizioni.put(v[4], dettaglio.get("idRichiestaMaterialeDettaglio"));
        }
        if (necessita && !s(p, "datiFile").isEmpty())
            for (Map<String, String> f : righe(Json.parse(s(p, "datiFile")))) {
                f.put("idRichiestaMaterialeDettaglio", posizioni.getOrDefault(f.getOrDefault("assPosizioneDettaglio", ""), ""));
                store.put("FileListaMateriale", f);
            }
        return comprimi(cambiate(inizio, "Attivita", "RichiestaMateriale", "RichiestaMaterialeDettaglio", "AssApprovigionamentoOrdiniPrevDett",
                "AssDistintaBaseOrdiniPrevDett", "MagazzinoArticoli", "AttivitaMaterialeEvadibilita", "FileListaMateriale"));
    }

    /** righeListaMateriale = "idMateriale;qta|...": the picked quantities of the job's material list. */
    private String inserisciListaMaterialeAttivita(Map<String, String> p) throws IOException {
        Map<String, String> u = utente(p);
        if (u == null)
            return comprimi("ERR|" + NON_AUTORIZZATO);
        String idAttivita = s(p, "idAttivita");
        if (store.row("Attivita", idAttivita) == null)
            return comprimi("ERR|Attività sconosciuta");
        String inizio = Store.adesso();
        for (String voce : s(p, "righeListaMateriale").split("\\|")) {
            String[] v = (voce + ";").split(";", -1);
            if (v[0].isEmpty())
                continue;
            v[1] = fmt(num(v[1]));
            Map<String, String> riga = null;
            for (Map<String, String> m : store.where("AttivitaMaterialeEvadibilita", "idAttivita", idAttivita))
                if (v[0].equals(m.get("idProdotto")))
                    riga = m;
            if (riga == null)
                riga = riga("idAttivitaMaterialeEvadibilita", "", "idAttivita", idAttivita, "idProdotto", v[0], "Quantita", v[1],
                        "DataInserimento", Store.data(inizio), "idOperatore", u.get("idContatto"));
            riga.put("qtaPrelievo", v[1]);
            riga.put("checkPrelievo", num(v[1]) > 0 ? "1" : "0");
            riga.put("DataModifica", Store.data(inizio));
            store.put("AttivitaMaterialeEvadibilita", riga);
        }
        return comprimi(cambiate(inizio, "Attivita", "AssApprovigionamentoOrdiniPrevDett", "AssDistintaBaseOrdiniPrevDett", "MagazzinoArticoli",
                "AttivitaMaterialeEvadibilita"));
    }

    /**
     * The material prepared for a request: codiceRichiesta is an idRichiestaMateriale. Unknown code: no result
     * element (the app shows "no preparation found").
     */
    private String getMaterialeSpedizione(Map<String, String> p) {
        if (utente(p) == null)
            return "ERR|" + NON_AUTORIZZATO;
        Map<String, String> richiesta = store.row("RichiestaMateriale", s(p, "codiceRichiesta").trim());
        if (richiesta == null)
            return null;
        Map<String, String> attivita = o("Attivita", richiesta.get("idAttivita"));
        String deposito = o("OrdiniPreventivi", attivita.get("idOrdinePreventivo")).getOrDefault("idDeposito", "");
        if (deposito.matches("0?"))
            deposito = o("Ditte", richiesta.get("idDitta")).getOrDefault("idDeposito", "");
        List<Map<String, String>> materiali = new ArrayList<>();
        for (Map<String, String> d : store.where("RichiestaMaterialeDettaglio", "idRichiestaMateriale", richiesta.get("idRichiestaMateriale"))) {
            Map<String, String> prodotto = o("Prodotti", d.get("idProdotto"));
            materiali.add(riga("idProdotto", d.get("idProdotto"), "CodiceProdotto", prodotto.get("CodiceProdotto"), "nome",
                    prodotto.getOrDefault("Prodotto", d.get("descrizione")), "qta", d.getOrDefault("qta", "0"), "qtaPreparataDaMagazziniere", "",
                    "idSpedizioneCorpo", d.get("idRichiestaMaterialeDettaglio")));
        }
        Map<String, Object> r = new LinkedHashMap<>(riga("idAnagrafica", attivita.get("idAnagrafica"), "idOrdinePreventivo",
                attivita.get("idOrdinePreventivo"), "idOrdinePreventivoDettaglio", attivita.getOrDefault("idOrdinePreventivoDettaglio", "").isEmpty() ? "0"
                : attivita.get("idOrdinePreventivoDettaglio"), "idDeposito", deposito, "descDeposito", o("Depositi", deposito).get("descrizione"),
                "ragioneSociale", o("Anagrafica", attivita.get("idAnagrafica")).get("RagioneSociale")));
        r.put("listaMateriali", materiali);
        return Json.scrivi(r);
    }

    /** valoriDettaglio = "idProdotto;giacenza;qtaReso;|...": back from the site's depot; tipoReso 1 also writes a report. */
    private String gestioneResoDaCantiere(Map<String, String> p) throws IOException {
        Map<String, String> u = utente(p);
        if (u == null)
            return comprimi("ERR|" + NON_AUTORIZZATO);
        String inizio = Store.adesso();
        Map<String, String> ordine = o("OrdiniPreventivi", o("OrdiniPreventiviDettaglio", s(p, "idOrdinePreventivoDettaglio")).get("idOrdinePreventivo"));
        String idRapportino = null;
        for (String voce : s(p, "valoriDettaglio").split("\\|")) {
            String[] v = (voce + ";;").split(";", -1);
            if (v[0].isEmpty() || num(v[2]) == 0)
                continue;
            if (!s(p, "idDepositoOrigine").matches("0?"))
                muovi(v[0], s(p, "idDepositoOrigine"), -num(v[2]));
            muovi(v[0], s(p, "idDepositoDestinazione"), num(v[2]));
            if (!"1".equals(s(p, "tipoReso")))
                continue;
            if (idRapportino == null)
                idRapportino = nuovoRapportino(u, ordine.get("idAnagrafica"), Store.data(s(p, "dataDocumento")),
                        s(p, "idDitta"), s(p, "idDepositoOrigine"), "Reso da cantiere");
            store.put("RapportiniDettaglio", riga("idRapportinoDettaglio", "", "idRapportino", idRapportino, "Titolo",
                    o("Prodotti", v[0]).getOrDefault("Prodotto", v[0]), "Quantita", fmt(-num(v[2])), "idProdotto", v[0],
                    "idOrdinePreventivoDettaglio", s(p, "idOrdinePreventivoDettaglio"), "idOrdinePreventivo", ordine.get("idOrdinePreventivo"),
                    "idAnagrafica", ordine.get("idAnagrafica"), "DataInserimento", Store.data(inizio),
                    "idOperatore", u.get("idContatto"), "daSincronizzare", "0"));
        }
        return comprimi(cambiate(inizio, "MagazzinoArticoli", "Rapportini", "RapportiniDettaglio"));
    }

    private String nuovoRapportino(Map<String, String> u, String idAnagrafica, String data, String idDitta, String idDeposito, String descrizione) {
        String anno = data.length() >= 10 ? data.substring(6, 10) : Store.adesso().substring(0, 4);
        long numero = 0;
        for (Map<String, String> r : store.where("Rapportini", "anno", anno))
            numero = Math.max(numero, (long) num(r.getOrDefault("numero", "0")));
        return store.put("Rapportini", riga("idRapportino", "", "idAnagrafica", idAnagrafica, "numero", String.valueOf(numero + 1), "anno", anno,
                "NumeroRapportino", (numero + 1) + "/" + anno, "DataRapportino", data, "idOperatoreRapportino", u.get("idContatto"), "idDitta", idDitta,
                "idDeposito", idDeposito, "descrizione", descrizione, "PressoCliente", "0", "daSincronizzare", "0",
                "DataInserimento", Store.data(Store.adesso()), "idOperatore", u.get("idContatto"))).get("idRapportino");
    }

    /** parametri = {idDeposito, giacenzaImpostata, idProdotto, ...}: the stock of an article in a depot is set. */
    private String rettificaGiacenza(Map<String, String> p) throws IOException {
        if (utente(p) == null)
            return comprimi(ERRORE_SINC + NON_AUTORIZZATO);
        String inizio = Store.adesso();
        Map<String, String> dati = Store.riga(mappa(Json.parse(decomprimi(s(p, "parametri")))));
        String prodotto = dati.getOrDefault("idProdotto", ""), deposito = dati.getOrDefault("idDeposito", "");
        if (store.row("Prodotti", prodotto) == null || store.row("Depositi", deposito) == null)
            return comprimi("ERR:Articolo o deposito sconosciuto");
        Map<String, String> m = magazzino(prodotto, deposito);
        double attuale = m == null ? 0 : num(m.get("giacenzaAttuale"));
        muovi(prodotto, deposito, num(dati.getOrDefault("giacenzaImpostata", "0")) - attuale);
        return comprimi(cambiate(inizio, "MagazzinoArticoli"));
    }

    /** idMagazzinoArticoli = "5;9" (no credentials): {"5":"yyyyMMddHHmmss"} with the last picking date of each row. */
    private String getDatePrelievoMagazzino(Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String id : s(p, "idMagazzinoArticoli").split(";")) {
            Map<String, String> m = store.row("MagazzinoArticoli", id);
            if (m != null && !Store.numero(m.getOrDefault("dataPrelievo", "")).isEmpty())
                r.put(id, Store.numero(m.get("dataPrelievo")));
        }
        return Json.scrivi(r);
    }

    /** Copies the rows whose column holds vecchio, with nuovo there (and the given values): old key -> new key. */
    private Map<String, String> copia(String tabella, String colonna, String vecchio, String nuovo, Map<String, String> valori) {
        Map<String, String> chiavi = new LinkedHashMap<>();
        String chiave = Store.keys(tabella).get(0);
        for (Map<String, String> r : store.where(tabella, colonna, vecchio)) {
            String id = r.get(chiave);
            if (!chiave.equals(colonna))
                r.put(chiave, "");
            r.put(colonna, nuovo);
            r.putAll(valori);
            chiavi.put(id, store.put(tabella, r).get(chiave));
        }
        return chiavi;
    }

    /** The stock row of an article in a depot (null if none). */
    private Map<String, String> magazzino(String prodotto, String deposito) {
        for (Map<String, String> m : store.where("MagazzinoArticoli", "idProdotto", prodotto))
            if (deposito.equals(m.get("idDeposito")))
                return m;
        return null;
    }

    /** Adds a quantity (negative: takes it away) to the stock of an article in a depot. */
    private void muovi(String prodotto, String deposito, double quantita) {
        Map<String, String> m = magazzino(prodotto, deposito);
        String adesso = Store.data(Store.adesso());
        if (m == null) {
            Map<String, String> dep = store.row("Depositi", deposito);
            m = riga("idMagazzinoArticoli", "", "idProdotto", prodotto, "idDeposito", deposito, "idDitta", dep == null ? "" : dep.getOrDefault("idDitta", ""),
                    "anno", adesso.substring(6, 10), "giacenzaIniziale", "0", "giacenzaAttuale", "0", "disponibilita", "0", "DataInserimento", adesso);
        }
        m.put("giacenzaAttuale", fmt(num(m.get("giacenzaAttuale")) + quantita));
        m.put("disponibilita", fmt(num(m.getOrDefault("disponibilita", "0")) + quantita));
        m.put("DataModifica", adesso);
        if (quantita < 0)
            m.put("dataPrelievo", adesso);
        store.put("MagazzinoArticoli", m);
    }

    // ---------------------------------------------------------------- history and reports

    private String scaricaStoricoSoggetto(Map<String, String> p) throws IOException {
        if (utente(p) == null)
            return comprimi(ERRORE_SINC + NON_AUTORIZZATO);
        String idSoggetto = s(p, "idSoggetto");
        if (store.row("ScadenziarioSoggetti", idSoggetto) == null)
            return comprimi("ERR|Soggetto sconosciuto");
        List<Map<String, String>> acquisti = store.where("AssSoggettoAcquisto", "idSoggetto", idSoggetto);
        List<Map<String, String>> righeOrdini = store.where("OrdiniFornitoriDettagli", "idOrdiniFornitoriDettagli", valori(acquisti, "idOrdiniFornitoriDettagli"));
        Set<String> ordini = valori(righeOrdini, "idOrdiniFornitore");
        List<Map<String, String>> file = store.where("FileOrdiniFornitore", "idFile", valori(store.where("AssRapportiniFornitoreSoggetti", "idSoggetto", idSoggetto), "idFile"));
        ordini.addAll(valori(file, "idOrdiniFornitore"));
        for (Map<String, String> f : store.where("FileOrdiniFornitore", "idOrdiniFornitore", ordini))
            if (!file.contains(f))
                file.add(f);
        List<Map<String, String>> attivita = store.where("Attivita", "idSoggetto", idSoggetto);
        return comprimi(json("AssSoggettoAcquisto", acquisti, "OrdiniFornitore", store.where("OrdiniFornitore", "idOrdiniFornitore", ordini),
                "OrdiniFornitoriDettagli", righeOrdini, "DocumentiTestata", List.of(), "Attivita", attivita,
                "RapportiniDettaglio", store.where("RapportiniDettaglio", "idAttivita", valori(attivita, "idAttivita")), "FileOrdiniFornitore", file));
    }

    /** The operator's reports dated from dataScaricoRapportini (dd/MM/yyyy) on, with their lines. */
    private String scaricaRapportiniSuRichiesta(Map<String, String> p) throws IOException {
        Map<String, String> u = utente(p);
        if (u == null)
            return comprimi(ERRORE_SINC + NON_AUTORIZZATO);
        String da = Store.numero(s(p, "dataScaricoRapportini"));
        List<Map<String, String>> rapportini = new ArrayList<>();
        for (Map<String, String> r : visibili(store.where("Rapportini", "idOperatoreRapportino", s(p, "idOperatore")), ditte(u)))
            if (Store.numero(r.getOrDefault("DataRapportino", "")).compareTo(da) >= 0)
                rapportini.add(r);
        return comprimi(json("Rapportini", rapportini, "RapportiniDettaglio", store.where("RapportiniDettaglio", "idRapportino", valori(rapportini, "idRapportino"))));
    }

    /** A supplier's report on subjects: the uploaded photos (listaFile) become supplier-order files linked to each subject. */
    private String inviaRapportinoFornitore(Map<String, String> p) {
        Map<String, String> u = utente(p);
        if (u == null)
            return "ERR|" + NON_AUTORIZZATO;
        String[] soggetti = s(p, "idSoggetto").split(";");
        for (String id : soggetti)
            if (store.row("ScadenziarioSoggetti", id) == null)
                return "ERR|Soggetto " + id + " sconosciuto";
        String adesso = Store.data(Store.adesso());
        String fornitore = s(p, "fornitore").matches("\\d+") ? s(p, "fornitore") : "";
        String ordine = store.put("OrdiniFornitore", riga("idOrdiniFornitore", "", "idAnagrafica", fornitore, "data", adesso,
                "anno", adesso.substring(6, 10), "idStatoOrdine", "1", "contratto", "0", "DataInserimento", adesso, "idOperatore", u.get("idContatto")))
                .get("idOrdiniFornitore");
        for (String nome : s(p, "listaFile").split(";")) {
            if (nome.isEmpty())
                continue;
            String idFile = store.put("FileOrdiniFornitore", riga("idFile", "", "nomeFile", nome, "idOrdiniFornitore", ordine, "nomeFittizzio", nome,
                    "DataInserimento", adesso, "idOperatore", u.get("idContatto"), "rapportinoFornitore", "1")).get("idFile");
            for (String id : soggetti)
                store.put("AssRapportiniFornitoreSoggetti", riga("idAssociazione", "", "idFile", idFile, "idSoggetto", id, "DataInserimento", adesso,
                        "idOperatore", u.get("idContatto")));
        }
        if (!s(p, "note").isEmpty())
            for (String id : soggetti)
                store.put("NoteClienti", riga("idNota", "", "idTipoNota", "0", "idSoggetto", id, "idDitta", s(p, "idDitta"), "nota",
                        s(p, "fornitore") + ": " + s(p, "note"), "dataNota", adesso, "idOperatoreNota", u.get("idContatto"), "DataInserimento", adesso,
                        "idOperatore", u.get("idContatto"), "daSincronizzare", "0"));
        return "OK";
    }

    // ---------------------------------------------------------------- login and devices

    /** codiceQr = the badge code (Contatti.CodiceFiscale or Username): "OK,<Username>,<idContatto>". */
    private String loginAppQr(Map<String, String> p) {
        String codice = s(p, "codiceQr").trim();
        for (Map<String, String> c : store.rows("Contatti"))
            if (!codice.isEmpty() && !"0".equals(c.get("Attivo"))
                    && (codice.equalsIgnoreCase(c.getOrDefault("CodiceFiscale", "")) || codice.equalsIgnoreCase(c.getOrDefault("Username", ""))))
                return "OK," + c.get("Username") + "," + c.get("idContatto");
        return "ERR,codice non riconosciuto";
    }

    /** FCM token of an operator's device (no credentials). */
    private String addDevice(Map<String, String> p) {
        if (store.row("Contatti", s(p, "idOperatore")) == null || s(p, "token").isEmpty())
            return "ERR: operatore o token sconosciuto";
        store.put("_Dispositivi", riga("token", s(p, "token"), "idOperatore", s(p, "idOperatore"), "DataInserimento", Store.data(Store.adesso())));
        return "OK";
    }

    // ---------------------------------------------------------------- helpers

    /** The active contact with this user name (Username or Mail, any case) and password, or null. */
    Map<String, String> utente(String nome, String password) {
        if (nome == null || password == null)
            return null;
        for (Map<String, String> c : store.rows("Contatti"))
            if (!"0".equals(c.get("Attivo")) && !c.getOrDefault("Password", "").isEmpty() && c.get("Password").equals(password.trim())
                    && (nome.trim().equalsIgnoreCase(c.getOrDefault("Username", "")) || nome.trim().equalsIgnoreCase(c.getOrDefault("Mail", ""))))
                return c;
        return null;
    }

    private Map<String, String> utente(Map<String, String> p) {
        return utente(p.get("nomeUtente"), p.get("password"));
    }

    /** Companies the user belongs to (AssociazioneContattiADitte). */
    private Set<String> ditte(Map<String, String> u) {
        return valori(store.where("AssociazioneContattiADitte", "idContatto", u.get("idContatto")), "idDitta");
    }

    /** Rows of the user's companies (rows without idDitta belong to all). */
    private static List<Map<String, String>> visibili(List<Map<String, String>> righe, Set<String> ditte) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> riga : righe)
            if (riga.getOrDefault("idDitta", "").matches("0?") || ditte.contains(riga.get("idDitta")))
                r.add(riga);
        return r;
    }

    /** The customer switch of the user's company: the server-only column AppSettingsDitta of Ditte ("" by default). */
    private String appSettings(Set<String> ditte) {
        return colonnaDitta(visibili(store.rows("Ditte"), ditte), "AppSettingsDitta");
    }

    /** The first value of a server-only column of these Ditte rows ("" if none has one). */
    private static String colonnaDitta(List<Map<String, String>> ditte, String colonna) {
        for (Map<String, String> d : ditte)
            if (!d.getOrDefault(colonna, "").isEmpty())
                return d.get(colonna);
        return "";
    }

    private static Set<String> valori(List<Map<String, String>> righe, String colonna) {
        Set<String> r = new HashSet<>();
        for (Map<String, String> riga : righe)
            if (!riga.getOrDefault(colonna, "").isEmpty())
                r.add(riga.get(colonna));
        return r;
    }

    /** JSON text of the rows of the given tables changed at or after the given stamp. */
    private String cambiate(String inizio, String... tabelle) {
        return Json.scrivi(modificate(inizio, tabelle));
    }

    private Map<String, Object> modificate(String inizio, String... tabelle) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String t : tabelle) {
            List<Map<String, String>> righe = new ArrayList<>();
            for (Map<String, String> riga : store.rows(t))
                if (riga.getOrDefault(Store.STAMP, "").compareTo(inizio) >= 0)
                    righe.add(riga);
            aggiungi(r, t, righe);
        }
        return r;
    }

    /**
     * Puts a table into an answer: the stamp is dropped and every row gets the same fields. A row without a field
     * gets "0" where the other rows hold only whole numbers in it (an integer column: "" would become NULL), else "".
     */
    private static void aggiungi(Map<String, Object> risposta, String tabella, List<Map<String, String>> righe) {
        Map<String, Integer> campi = new LinkedHashMap<>(); // 1: only whole numbers seen, 2 or 3: other text seen
        for (Map<String, String> riga : righe)
            for (Map.Entry<String, String> e : riga.entrySet())
                campi.merge(e.getKey(), e.getValue().isEmpty() ? 0 : e.getValue().matches("-?\\d{1,9}") ? 1 : 2, (a, b) -> a | b);
        campi.remove(Store.STAMP);
        List<Map<String, String>> uniformi = new ArrayList<>();
        for (Map<String, String> riga : righe) {
            Map<String, String> r = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> c : campi.entrySet())
                r.put(c.getKey(), riga.getOrDefault(c.getKey(), c.getValue() == 1 ? "0" : ""));
            uniformi.add(r);
        }
        risposta.put(tabella, uniformi);
    }

    /** JSON text of an answer from name, value pairs: a list of rows becomes a table (see aggiungi), a string stays a string. */
    @SuppressWarnings("unchecked")
    private static String json(Object... coppie) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int k = 0; k < coppie.length; k += 2)
            if (coppie[k + 1] instanceof List)
                aggiungi(r, (String) coppie[k], (List<Map<String, String>>) coppie[k + 1]);
            else
                r.put((String) coppie[k], coppie[k + 1]);
        return Json.scrivi(r);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mappa(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    /** Rows the app sent, as strings, without its local bookkeeping (daSincronizzare becomes 0). */
    private static List<Map<String, String>> righe(Object o) {
        List<Map<String, String>> r = new ArrayList<>();
        if (o instanceof List)
            for (Object e : (List<?>) o) {
                Map<String, String> riga = Store.riga((Map<?, ?>) e);
                riga.remove("daCancellare");
                riga.remove("idSessioneSincro");
                riga.remove(Store.STAMP);
                if (riga.containsKey("daSincronizzare"))
                    riga.put("daSincronizzare", "0");
                r.add(riga);
            }
        return r;
    }

    /** The row with this key, or an empty row. */
    private Map<String, String> o(String tabella, String chiave) {
        Map<String, String> r = chiave == null ? null : store.row(tabella, chiave);
        return r == null ? new HashMap<>() : r;
    }

    private static Map<String, String> riga(String... coppie) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int k = 0; k < coppie.length; k += 2)
            r.put(coppie[k], coppie[k + 1] == null ? "" : coppie[k + 1]);
        return r;
    }

    private static String s(Map<String, String> p, String nome) {
        String v = p.get(nome);
        return v == null ? "" : v;
    }

    private static double num(String v) {
        try {
            return v == null || v.isEmpty() ? 0 : Double.parseDouble(v.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    /** Base64 (standard, no line breaks) of the GZIP of the UTF-8 text. */
    static String comprimi(String testo) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) {
            z.write(testo.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(b.toByteArray());
    }

    static String decomprimi(String testo) throws IOException {
        try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(testo)))) {
            return new String(z.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
