/*
 * Stand-in for the app's back-end web service (test tool, not part of the app). It answers over HTTPS on the loopback
 * address, with the self-signed certificate of stubs/server/gol-server.p12 (127.0.0.1 and localhost, see README.md):
 * POST <base>/Sincronizzatore.asmx (SOAP 1.1 web methods, see WebMethods), GET <base>/Sincronizzatore.asmx (service
 * page, used by the app to test the connection), POST uploadFile.aspx, GET DownloadAllegati.aspx,
 * GET RS_StampaRapportinoDaApp.aspx (report PDF) and GET Login.aspx (web portal page). Paths are matched by their end,
 * so the base URL may carry a prefix. Start: java stubs.server.GolServer [port [dataFolder]].
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GolServer {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String[] PREFISSI_UPLOAD = {"rapportinoFornitore", "datoUlterioreUpl", "testReport_", "soggFile", "allegato",
            "rimborso", "ricFile", "firma", "mappa", "file"};

    private static SSLContext tls;

    private final HttpsServer http;
    private final ExecutorService esecutore = Executors.newCachedThreadPool();
    private final Store store;
    private final WebMethods metodi;

    private GolServer(int porta, File cartellaDati) throws IOException {
        store = new Store(cartellaDati, new File(System.getProperty("gol.seed", "stubs/server/seed")));
        metodi = new WebMethods(store);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls()));
        http.createContext("/", this::gestisci);
        http.setExecutor(esecutore);
    }

    /** Starts the server on the loopback address (port 0 = a free port) with its data in cartellaDati. */
    public static GolServer start(int porta, File cartellaDati) throws IOException {
        GolServer s = new GolServer(porta, cartellaDati);
        s.http.start();
        return s;
    }

    /**
     * TLS of the key store gol-server.p12 (system property gol.keystore): the server's key and certificate, and trust in
     * that certificate for the clients of the runs (tests and start command: HttpsURLConnection's default socket factory).
     */
    public static synchronized SSLContext tls() throws IOException {
        if (tls == null)
            try (InputStream in = new FileInputStream(System.getProperty("gol.keystore", "stubs/server/gol-server.p12"))) {
                char[] password = "golserver".toCharArray();
                KeyStore chiavi = KeyStore.getInstance("PKCS12");
                chiavi.load(in, password);
                KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                km.init(chiavi, password);
                TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tm.init(chiavi);
                SSLContext c = SSLContext.getInstance("TLS");
                c.init(km.getKeyManagers(), tm.getTrustManagers(), null);
                tls = c;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        return tls;
    }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 && !args[0].isEmpty() && !args[0].startsWith("$") ? Integer.parseInt(args[0]) : 8080;
        File dati = new File(args.length > 1 ? args[1] : "target/server-data");
        GolServer s = start(porta, dati);
        System.out.println("GOL server stand-in: https://127.0.0.1:" + s.getPort() + " (data in " + dati.getAbsolutePath() + ")");
        try {
            Thread.currentThread().join(); // runs until the process is stopped
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        esecutore.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private void gestisci(HttpExchange ex) throws IOException {
        try {
            String percorso = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            Map<String, String> q = parametri(ex.getRequestURI().getRawQuery());
            boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
            if (percorso.endsWith("/sincronizzatore.asmx") && post)
                soap(ex);
            else if (percorso.endsWith("/sincronizzatore.asmx"))
                rispondi(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Sincronizzatore</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            else if (percorso.endsWith("/uploadfile.aspx") && post)
                upload(ex);
            else if (percorso.endsWith("/downloadallegati.aspx"))
                download(ex, q);
            else if (percorso.endsWith("/rs_stamparapportinodaapp.aspx"))
                stampaRapportino(ex, q);
            else if (percorso.endsWith("/login.aspx"))
                login(ex, q);
            else
                testo(ex, 404, "Not found");
        } catch (Exception e) {
            e.printStackTrace();
            testo(ex, 500, "Errore: " + e);
        } finally {
            ex.close();
        }
    }

    private static void rispondi(HttpExchange ex, int codice, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        // the app asks its server to close after each answer: no kept-alive socket of a stopped server gets reused
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(codice, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(corpo);
            }
    }

    private static void testo(HttpExchange ex, int codice, String testo) throws IOException {
        rispondi(ex, codice, "text/plain; charset=utf-8", testo.getBytes(StandardCharsets.UTF_8));
    }

    private static String corpo(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Name=value pairs of a query string or form body, URL-decoded. */
    private static Map<String, String> parametri(String testo) {
        Map<String, String> p = new LinkedHashMap<>();
        if (testo == null)
            return p;
        for (String coppia : testo.split("&")) {
            int k = coppia.indexOf('=');
            if (coppia.isEmpty())
                continue;
            String nome = URLDecoder.decode(k < 0 ? coppia : coppia.substring(0, k), StandardCharsets.UTF_8);
            p.put(nome, k < 0 ? "" : URLDecoder.decode(coppia.substring(k + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(HttpExchange ex) throws IOException {
        // plain text handling of the envelope: the body's element is the method, its child elements the parameters
        Matcher chiamata = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)[^>]*?(?:/>|>(.*)</(?:\\w+:)?\\1>)\\s*</(?:\\w+:)?Body>",
                Pattern.DOTALL).matcher(corpo(ex));
        if (!chiamata.find()) {
            fault(ex, "Richiesta SOAP non valida");
            return;
        }
        String metodo = chiamata.group(1);
        Map<String, String> p = new LinkedHashMap<>();
        Matcher par = Pattern.compile("<(?:\\w+:)?(\\w+)([^>]*?)(?:/>|>(.*?)</(?:\\w+:)?\\1>)", Pattern.DOTALL)
                .matcher(chiamata.group(2) == null ? "" : chiamata.group(2));
        while (par.find()) {
            String v = par.group(3) == null || par.group(2).matches(".*:(nil|null)=\"true\".*") ? "" : testoXml(par.group(3));
            if (!v.isEmpty() || !p.containsKey(par.group(1)))
                p.put(par.group(1), v);
        }
        String risultato;
        try {
            synchronized (store) {
                store.begin();
                try {
                    risultato = metodi.chiama(metodo, p);
                } finally {
                    store.end();
                }
            }
        } catch (UnsupportedOperationException e) {
            fault(ex, "Metodo sconosciuto: " + metodo);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            fault(ex, "Errore del server in " + metodo + ": " + e);
            return;
        }
        // null: the result element is left out (the app reads that as "no data")
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + "<" + metodo + "Response xmlns=\"app.outlink.gol\">"
                + (risultato == null ? "" : "<" + metodo + "Result>" + xml(risultato) + "</" + metodo + "Result>")
                + "</" + metodo + "Response></soap:Body></soap:Envelope>";
        rispondi(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** XML text with its character references resolved. */
    private static String testoXml(String t) {
        Matcher m = Pattern.compile("&(#x?)?(\\w+);").matcher(t);
        StringBuilder b = new StringBuilder();
        while (m.find())
            m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) != null ? String.valueOf((char) Integer.parseInt(m.group(2),
                    m.group(1).length() == 2 ? 16 : 10)) : Map.of("lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'").getOrDefault(m.group(2), m.group())));
        return m.appendTail(b).toString();
    }

    private static void fault(HttpExchange ex, String messaggio) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode><faultstring>" + xml(messaggio) + "</faultstring><detail/></soap:Fault></soap:Body></soap:Envelope>";
        rispondi(ex, 500, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- files

    /** Form body "nomeUtente=..&password=..&idDitta=..&<prefix><name>=<Base64>...": each file is stored under its name. */
    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> p = parametri(corpo(ex));
        if (metodi.utente(p.get("nomeUtente"), p.get("password")) == null) {
            testo(ex, 401, "Utente o password non validi");
            return;
        }
        int salvati = 0;
        for (Map.Entry<String, String> e : p.entrySet()) {
            String nome = e.getKey();
            if (nome.equals("nomeUtente") || nome.equals("password") || nome.equals("idDitta"))
                continue;
            for (String prefisso : PREFISSI_UPLOAD)
                if (nome.startsWith(prefisso)) {
                    nome = nome.substring(prefisso.length());
                    break;
                }
            if (nome.contains("|"))
                nome = nome.substring(0, nome.indexOf('|'));
            Files.write(store.file(nome).toPath(), Base64.getMimeDecoder().decode(e.getValue()));
            salvati++;
        }
        testo(ex, 200, "OK " + salvati);
    }

    /** Files by name or by the id of their row, and the "check" answers of the sync (see the app's Sincronizzatore). */
    private void download(HttpExchange ex, Map<String, String> q) throws IOException {
        if (metodi.utente(q.get("u"), q.get("p")) == null) {
            testo(ex, 401, "Utente o password non validi");
            return;
        }
        String tipo = q.getOrDefault("tipo", "");
        String da = q.getOrDefault("dataUltimaSinc", Store.SINC_GLOBALE);
        switch (tipo) {
            case "mappaCheckAll":
                testo(ex, 200, "MAPPEDASCARICARE" + cambiati("ScadenziarioSoggetti", "nomeMappa", da));
                return;
            case "iconaCheckAll":
                testo(ex, 200, "ICONEDASCARICARE" + cambiati("Prodotti", "percorsoIcona", da));
                return;
            case "iconaPlanner":
                testo(ex, 200, "ICONEDASCARICARE" + cambiati("Attivita", "iconaPlanner", da));
                return;
            case "mappaCheck":
            case "iconaCheck":
            case "iconaPlannerCheck":
                File f = store.file(q.getOrDefault("nomeMappa", q.getOrDefault("icona", "")));
                testo(ex, 200, f.isFile() && modificato(f, da) ? "SI" : "NO");
                return;
            case "TestReport": // f=<idFile>.zpl: a label of the job's attachment for the Zebra printer
                Map<String, String> allegato = store.row("FileAttivita", q.getOrDefault("f", "").replace(".zpl", ""));
                Map<String, String> attivita = store.row("Attivita", q.getOrDefault("idAttivita", ""));
                if (allegato != null)
                    testo(ex, 200, "^XA^CF0,30^FO30,30^FD" + allegato.getOrDefault("nomeFile", "") + "^FS^FO30,80^FD"
                            + (attivita == null ? "" : attivita.getOrDefault("Descrizione", "")) + "^FS^XZ");
                else
                    testo(ex, 404, "File non trovato");
                return;
            default:
        }
        List<String> nomi = new ArrayList<>();
        String tabella = Map.of("Attivita", "FileAttivita", "OrdiniFornitore", "FileOrdiniFornitore", "RimborsoRapportino", "FileRimborsiRapportini")
                .getOrDefault(tipo, tipo); // else the table is named by tipo (FileSoggetti, ScadenziarioDocumenti, DatiUlterioriAttivita, ...)
        Map<String, String> riga = tabella.isEmpty() || !q.containsKey("idFile") ? null : store.row(tabella, q.get("idFile"));
        if (riga != null) {
            String nomeFile = riga.getOrDefault("nomeFile", "");
            for (String c : new String[]{"nomeFittizzio", "nomeFittizioFile", "nomeFile", "valore"})
                if (!riga.getOrDefault(c, "").isEmpty()) {
                    nomi.add(riga.get(c));
                    if (nomeFile.contains("."))
                        nomi.add(riga.get(c).replace(".xxx", nomeFile.substring(nomeFile.lastIndexOf('.'))));
                }
        }
        for (String c : new String[]{"f", "nomeMappa", "icona", "nomeFirma"})
            if (!q.getOrDefault(c, "").isEmpty())
                nomi.add(q.get(c));
        for (String nome : nomi) {
            File f = store.file(nome);
            if (f.isFile()) {
                String mime = URLConnection.guessContentTypeFromName(nome);
                rispondi(ex, 200, mime != null ? mime : "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            }
        }
        testo(ex, 404, "File non trovato");
    }

    /** Names in a column of a table whose stored file changed at or after the given time, as "|a|b". */
    private String cambiati(String tabella, String colonna, String da) {
        StringBuilder b = new StringBuilder();
        for (Map<String, String> r : store.rows(tabella)) {
            String nome = r.getOrDefault(colonna, "");
            if (!nome.isEmpty() && store.file(nome).isFile() && modificato(store.file(nome), da) && b.indexOf("|" + nome + "|") < 0)
                b.append("|").append(nome);
        }
        return b.toString();
    }

    private static boolean modificato(File f, String da) {
        return new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date(f.lastModified())).compareTo(da) >= 0;
    }

    // ---------------------------------------------------------------- pages

    public static String md5(String t) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(t.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** ?id=<idRapportino>&idDitta=&idOperatore=&pwd=<md5 of the operator's password>: a one-page PDF of the report. */
    private void stampaRapportino(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> op = store.row("Contatti", q.getOrDefault("idOperatore", ""));
        if (op == null || !md5(op.getOrDefault("Password", "")).equalsIgnoreCase(q.getOrDefault("pwd", ""))) {
            testo(ex, 401, "Credenziali non valide");
            return;
        }
        Map<String, String> r = store.row("Rapportini", q.getOrDefault("id", ""));
        if (r == null) {
            testo(ex, 404, "Rapportino non trovato");
            return;
        }
        Map<String, String> cliente = store.row("Anagrafica", r.getOrDefault("idAnagrafica", ""));
        Map<String, String> tecnico = store.row("Contatti", r.getOrDefault("idOperatoreRapportino", ""));
        List<String> righe = new ArrayList<>();
        righe.add("Rapportino n. " + r.getOrDefault("NumeroRapportino", r.get("idRapportino")) + " del " + r.getOrDefault("DataRapportino", ""));
        righe.add("Cliente: " + (cliente == null ? "" : cliente.getOrDefault("RagioneSociale", "")));
        righe.add("Operatore: " + (tecnico == null ? "" : tecnico.getOrDefault("Nome", "") + " " + tecnico.getOrDefault("Cognome", "")));
        righe.add(r.getOrDefault("descrizione", "") + " " + r.getOrDefault("Note", ""));
        righe.add("");
        for (Map<String, String> d : store.where("RapportiniDettaglio", "idRapportino", r.get("idRapportino")))
            righe.add(d.getOrDefault("Titolo", "") + "   " + d.getOrDefault("Quantita", "") + " " + d.getOrDefault("UDM", ""));
        rispondi(ex, 200, "application/pdf", pdf(righe));
    }

    /** A minimal one-page PDF with the given lines in Helvetica. */
    static byte[] pdf(List<String> righe) {
        StringBuilder t = new StringBuilder("BT /F1 11 Tf 50 790 Td 14 TL\n");
        for (String r : righe)
            t.append('(').append(r.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        t.append("ET");
        String[] oggetti = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + t.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + t + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (oggetti.length + 1) + "\n0000000000 65535 f \n");
        scriviLatin1(out, "%PDF-1.4\n");
        for (int k = 0; k < oggetti.length; k++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            scriviLatin1(out, (k + 1) + " 0 obj\n" + oggetti[k] + "\nendobj\n");
        }
        int inizioXref = out.size();
        scriviLatin1(out, xref + "trailer\n<< /Size " + (oggetti.length + 1) + " /Root 1 0 R >>\nstartxref\n" + inizioXref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void scriviLatin1(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** ?idDitta=&user=&psw=<md5>&idAnagrafica=&width=[&urlRedirect=]: the portal page shown in the app's WebView. */
    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> u = null;
        for (Map<String, String> c : store.rows("Contatti"))
            if (c.getOrDefault("Username", "").equalsIgnoreCase(q.getOrDefault("user", ""))
                    && md5(c.getOrDefault("Password", "")).equalsIgnoreCase(q.getOrDefault("psw", "")))
                u = c;
        String html = u == null ? "<html><body><h1>GOL</h1><p>Accesso negato</p></body></html>"
                : "<html><head><meta name=\"viewport\" content=\"width=" + q.getOrDefault("width", "device-width").replaceAll("\\D", "")
                + "\"></head><body><h1>GOL</h1><p>Benvenuto " + xml(u.getOrDefault("Nome", "") + " " + u.getOrDefault("Cognome", ""))
                + "</p><p>Ditta " + xml(q.getOrDefault("idDitta", "")) + "</p>"
                + (q.getOrDefault("urlRedirect", "").isEmpty() ? "" : "<p><a href=\"" + xml(q.get("urlRedirect")) + "\">Continua</a></p>")
                + "</body></html>";
        rispondi(ex, u == null ? 401 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
