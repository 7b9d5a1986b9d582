/*
 * Tests of the UtilityFile data format exchanged with the server, checked against plain java.util
 * GZIP and Base64 rather than UtilityFile's own inverse. They cover comprimi and decomprimi, the
 * file path decomprimi returns and reading it back as text or JSON, ContentValues rows turned into
 * JSONObject with typed values, and encrypt/decrypt with the MD5 hash. No database is used; the
 * Robolectric runner supplies Android classes such as ContentValues.
 */
package app.outlink.gol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Formato dei dati scambiati con il server: compressione, righe in JSON, hash e cifratura. */
@RunWith(RobolectricTestRunner.class)
public class UtilityFileTest {

    /**
     * The accented letter and the ampersand check that text survives as UTF-8 through compression
     * and JSON parsing.
     */
    private static final String TESTO = "{\"Ditte\":[{\"idDitta\":\"1\",\"RagioneSocialeDitta\":\"Caffè & Co\"}]}";

    @Test
    public void comprimiProduceBase64DelGzipUtf8() throws Exception {
        String compresso = UtilityFile.comprimi(TESTO);
        // The output must be a single line with no "|", so it can travel inside a pipe-separated
        // message.
        assertFalse(compresso.contains("\n") || compresso.contains("|"));
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(compresso)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UtilityFile.copyStream(in, out);
        assertEquals(TESTO, out.toString("UTF-8"));
    }

    @Test
    public void decomprimiScriveNelFileLaRispostaDelServer() throws Exception {
        // come la comprime il server: Base64 standard del GZIP del testo UTF-8
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(TESTO.getBytes(StandardCharsets.UTF_8));
        }
        // decomprimi writes the decoded text to a file and returns its path; getWSresult and
        // costruisciJsonObject read that file.
        String percorso = UtilityFile.decomprimi(Base64.getEncoder().encodeToString(gzip.toByteArray()));
        assertEquals(TESTO, UtilityFile.getWSresult(percorso));
        assertEquals("Caffè & Co", UtilityFile.costruisciJsonObject(percorso).getJSONArray("Ditte").getJSONObject(0).getString("RagioneSocialeDitta"));
        assertEquals(TESTO, UtilityFile.getWSresult(UtilityFile.decomprimi(UtilityFile.comprimi(TESTO))));
        // un messaggio non compresso arriva com'e'
        assertEquals("ERR|manca il deposito", UtilityFile.getWSresult(UtilityFile.decomprimi("ERR|manca il deposito")));
    }

    @Test
    public void righeInJsonConNumeriComeNumeri() throws Exception {
        ContentValues riga = new ContentValues();
        riga.put("idAttivita", -3L);
        riga.put("Quantita", 1.5);
        riga.put("DataInserimento", 20240305140709L);
        riga.put("Titolo", "Manutenzione");
        riga.putNull("Note");
        ArrayList<ContentValues> righe = new ArrayList<>();
        righe.add(riga);
        ArrayList<JSONObject> json = UtilityFile.toJSONArrayList(righe);
        assertEquals(1, json.size());
        // Parsing the printed text checks the serialized form, not only the objects held in
        // memory.
        JSONObject o = new JSONObject(json.get(0).toString());
        assertEquals(-3, o.getInt("idAttivita"));
        assertTrue(o.get("Quantita") instanceof Number);
        // A value wider than an int must stay a whole long, not be cut or turned into a double.
        assertEquals(20240305140709L, o.getLong("DataInserimento"));
        assertEquals("Manutenzione", o.getString("Titolo"));
        assertTrue(o.isNull("Note"));
    }

    @Test
    public void passwordCifrataEHashPerIlServer() {
        String cifrata = UtilityFile.encrypt("pw|segreta");
        // The cipher text must hold neither the separators "|" and "[]" nor any readable part of
        // the input, and decrypt must give the input back.
        assertFalse(cifrata.contains("|") || cifrata.contains("[]") || cifrata.contains("pw"));
        assertEquals("pw|segreta", UtilityFile.decrypt(cifrata));
        // The hash is expected as 32 lowercase hex digits.
        assertEquals("8fe4c11451281c094a6578e6ddbf5eed", UtilityFile.getMd5Hash("pw"));
    }
}
