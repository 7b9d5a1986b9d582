// Stand-in for ksoap2's org.ksoap2.serialization.SoapPrimitive (the library is served by no registry):
// an element of the answer that holds only text; toString gives the text.
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
