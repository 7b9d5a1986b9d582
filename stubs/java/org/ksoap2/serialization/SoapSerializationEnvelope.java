// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (the library is served by no
// registry): writes a SoapObject of plain values as the request body the .NET way (each property typed
// with i:type) and reads the answer's body element into SoapObject / SoapPrimitive values.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** true for .NET services (every caller sets it; the only form written): the properties in the method's namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        SoapObject so = (SoapObject) bodyOut;
        sb.append('<').append(so.getName()).append(" xmlns=\"").append(escape(so.getNamespace())).append('"');
        sb.append(" id=\"o0\" c:root=\"1\">");
        for (int i = 0; i < so.size(); i++) {
            String nome = so.nameAt(i);
            Object valore = so.valueAt(i);
            sb.append('<').append(nome);
            if (valore == null) {
                sb.append(" i:null=\"true\" />");
                continue;
            }
            sb.append(" i:type=\"d:").append(tipoXsd(valore)).append("\">").append(escape(valore.toString()));
            sb.append("</").append(nome).append('>');
        }
        sb.append("</").append(so.getName()).append('>');
    }

    private static String tipoXsd(Object valore) {
        if (valore instanceof Integer || valore instanceof Short || valore instanceof Byte)
            return "int";
        if (valore instanceof Long)
            return "long";
        if (valore instanceof Boolean)
            return "boolean";
        if (valore instanceof Double)
            return "double";
        if (valore instanceof Float)
            return "float";
        return "string";
    }

    @Override
    protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        return readElement(parser);
    }

    /**
     * Reads the element the parser stands on: one with child elements becomes a SoapObject of them,
     * one with text only a SoapPrimitive, an empty one an empty SoapObject, a nil one null.
     */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String nome = parser.getName();
        String nil = parser.getAttributeValue(XSI, "nil");
        if (nil == null)
            nil = parser.getAttributeValue(XSI, "null");
        SoapObject oggetto = null;
        StringBuilder testo = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (oggetto == null)
                    oggetto = new SoapObject(ns, nome);
                String figlio = parser.getName();
                oggetto.addProperty(figlio, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                testo.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        if ("true".equals(nil) || "1".equals(nil))
            return null;
        if (oggetto != null)
            return oggetto;
        if (testo.length() > 0)
            return new SoapPrimitive(testo.toString());
        return new SoapObject(ns, nome);
    }
}
