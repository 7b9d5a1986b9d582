// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (the library is served by no registry):
// POSTs the envelope's SOAP 1.1 request over HttpURLConnection, with the SOAPAction, the given headers
// and timeout, and parses the answer (a result, or a fault on HTTP 500) into envelope.bodyIn.
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpTransportSE {
    /** Connect and read timeout in ms when none is given. */
    private static final int TIMEOUT_PREDEFINITO = 20000;

    protected final Proxy proxy;
    protected final String url;
    protected final int timeout;
    /** Expected size of the answer, the read buffer's size (0: default). */
    protected final int contentLength;

    public HttpTransportSE(String url) {
        this(null, url, TIMEOUT_PREDEFINITO, 0);
    }

    public HttpTransportSE(String url, int timeout) {
        this(null, url, timeout, 0);
    }

    public HttpTransportSE(String url, int timeout, int contentLength) {
        this(null, url, timeout, contentLength);
    }

    public HttpTransportSE(Proxy proxy, String url) {
        this(proxy, url, TIMEOUT_PREDEFINITO, 0);
    }

    public HttpTransportSE(Proxy proxy, String url, int timeout) {
        this(proxy, url, timeout, 0);
    }

    public HttpTransportSE(Proxy proxy, String url, int timeout, int contentLength) {
        this.proxy = proxy;
        this.url = url;
        this.timeout = timeout;
        this.contentLength = contentLength;
    }

    /**
     * Sends the request and fills envelope.bodyIn. Returns the answer's HTTP headers.
     * An HTTP status other than 200, or a 500 without a SOAP document, throws an IOException.
     */
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        byte[] richiesta = envelope.createRequestData();
        URL indirizzo = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (proxy == null ? indirizzo.openConnection() : indirizzo.openConnection(proxy));
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "ksoap2-android (stand-in)");
            conn.setRequestProperty("SOAPAction", soapAction);
            // No Accept-Encoding: gzip header is sent, and a compressed answer is not unpacked.
            // ksoap2's transport asks for gzip and inflates such answers before parsing.
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            if (headers != null) {
                for (Object o : headers) {
                    HeaderProperty hp = (HeaderProperty) o;
                    if (hp.getKey() != null && hp.getValue() != null)
                        conn.setRequestProperty(hp.getKey(), hp.getValue());
                }
            }
            conn.setFixedLengthStreamingMode(richiesta.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(richiesta);
            } finally {
                os.close();
            }

            int stato = conn.getResponseCode();
            List<HeaderProperty> risposta = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null)
                    for (String v : e.getValue())
                        risposta.add(new HeaderProperty(e.getKey(), v));
            }

            InputStream is = stato >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String tipo = conn.getContentType();
            boolean xml = tipo != null && tipo.contains("xml");
            if (stato != 200 && !(stato == 500 && xml && is != null)) {
                if (is != null)
                    is.close();
                // This stub throws a plain IOException with the status only in its message. ksoap2
                // throws its HttpResponseException, an IOException subclass whose getStatusCode
                // returns the status.
                throw new IOException("HTTP request failed, HTTP status: " + stato);
            }
            if (is == null)
                throw new IOException("HTTP request failed, no content, HTTP status: " + stato);
            is = new BufferedInputStream(is, contentLength > 0 ? contentLength : 8192);
            try {
                parseResponse(envelope, is);
            } finally {
                is.close();
            }
            return risposta;
        } finally {
            conn.disconnect();
        }
    }

    protected void parseResponse(SoapEnvelope envelope, InputStream is) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(is, null);
        envelope.parse(parser);
    }
}
