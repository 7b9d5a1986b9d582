// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (the library is served by no registry):
// a named element with ordered properties: the request of a web method, or an element of the answer.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
    protected final String namespace;
    protected final String name;
    private final ArrayList<String> nomi = new ArrayList<>();
    private final ArrayList<Object> valori = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        nomi.add(name);
        valori.add(value);
        return this;
    }

    public boolean hasProperty(String name) {
        return nomi.contains(name);
    }

    /** The first property with this name; a missing one is an error, as callers test hasProperty first. */
    public Object getProperty(String name) {
        int i = nomi.indexOf(name);
        if (i < 0)
            throw new RuntimeException("illegal property: " + name);
        return valori.get(i);
    }

    int size() {
        return nomi.size();
    }

    String nameAt(int i) {
        return nomi.get(i);
    }

    Object valueAt(int i) {
        return valori.get(i);
    }

    /** "anyType{a=1; b=2; }"; an element without content gives "anyType{}". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("anyType{");
        for (int i = 0; i < nomi.size(); i++)
            sb.append(nomi.get(i)).append('=').append(valori.get(i)).append("; ");
        return sb.append('}').toString();
    }
}
