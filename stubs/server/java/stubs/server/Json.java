/*
 * Stand-in for the app's back-end web service (test tool, not part of the app): a small JSON reader and writer.
 * Objects become LinkedHashMap, arrays ArrayList, numbers BigDecimal, true/false Boolean, null null.
 */
package stubs.server;

import java.math.BigDecimal;
import java.util.*;

public final class Json {

    private static final String ESCAPE = "\"\\/bfnrt", CARATTERI = "\"\\/\b\f\n\r\t";
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    public static Object parse(String testo) {
        Json j = new Json(testo);
        Object v = j.valore();
        if (j.prossimo() != 0)
            throw j.errore("testo dopo il valore");
        return v;
    }

    private IllegalArgumentException errore(String msg) {
        return new IllegalArgumentException("JSON: " + msg + " alla posizione " + i);
    }

    /** The next character that is not blank (not consumed), 0 at the end. */
    private char prossimo() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        return i < s.length() ? s.charAt(i) : 0;
    }

    private void atteso(char c) {
        if (prossimo() != c)
            throw errore("atteso '" + c + "'");
        i++;
    }

    private Object valore() {
        char c = prossimo();
        if (c == '{' || c == '[') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            char fine = c == '{' ? '}' : ']';
            if (prossimo() != fine)
                do {
                    if (c == '[') {
                        l.add(valore());
                        continue;
                    }
                    String k = (String) valore();
                    atteso(':');
                    m.put(k, valore());
                } while (prossimo() == ',' && ++i > 0);
            atteso(fine);
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char d = s.charAt(i);
                if (d != '\\')
                    b.append(d);
                else if (s.charAt(++i) == 'u')
                    b.append((char) Integer.parseInt(s.substring(i + 1, (i += 4) + 1), 16));
                else
                    b.append(CARATTERI.charAt(Math.max(0, ESCAPE.indexOf(s.charAt(i)))));
            }
            i++;
            return b.toString();
        }
        for (String p : new String[]{"true", "false", "null"})
            if (s.startsWith(p, i)) {
                i += p.length();
                return p.equals("null") ? null : Boolean.valueOf(p);
            }
        int inizio = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
            i++;
        if (inizio == i)
            throw errore("valore non valido");
        return new BigDecimal(s.substring(inizio, i));
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    public static String scrivi(Object v) {
        StringBuilder b = new StringBuilder();
        scrivi(v, b);
        return b.toString();
    }

    private static void scrivi(Object v, StringBuilder b) {
        if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                scrivi(e.getKey().toString(), b.append(b.charAt(b.length() - 1) == '{' ? "" : ","));
                scrivi(e.getValue(), b.append(':'));
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (Object o : (List<?>) v)
                scrivi(o, b.append(b.charAt(b.length() - 1) == '[' ? "" : ","));
            b.append(']');
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                int k = CARATTERI.indexOf(c);
                if (k >= 0 && c != '/')
                    b.append('\\').append(ESCAPE.charAt(k));
                else if (c < 0x20)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
            b.append('"');
        }
    }
}
