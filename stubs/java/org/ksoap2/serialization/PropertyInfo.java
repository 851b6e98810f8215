/*
 * Stand-in for org.ksoap2.serialization.PropertyInfo (SOAP client library the project imports; not
 * on Maven Central). One named property of a SoapObject: name, namespace, type and value.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class STRING_CLASS = String.class;

    public String name;
    public String namespace;
    /** The declared type: a Class or a java.lang.reflect.Type. */
    public Object type;
    protected Object value;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
