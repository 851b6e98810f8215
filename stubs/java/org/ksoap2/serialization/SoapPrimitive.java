/*
 * Stand-in for org.ksoap2.serialization.SoapPrimitive (SOAP client library the project imports; not
 * on Maven Central). A reply element that holds text only; toString() is that text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

    protected final String namespace;
    protected final String name;
    protected final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
