/*
 * Stand-in for org.ksoap2.serialization.SoapObject (SOAP client library the project imports; not on
 * Maven Central). A complex value: a type (namespace, name) and its properties in order. Requests
 * are built from it; reply elements with child elements are read into it, keyed by local name.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

    protected final String namespace;
    protected final String name;
    protected final ArrayList<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo propertyInfo : properties) {
            if (name.equals(propertyInfo.getName())) {
                return propertyInfo;
            }
        }
        return null;
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    /** The value of the first property of that name (null if it is nil); throws if there is none. */
    public Object getProperty(String name) {
        PropertyInfo propertyInfo = find(name);
        if (propertyInfo == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return propertyInfo.getValue();
    }

    /** Like getProperty, but an absent property gives an empty string instead of an exception. */
    public Object getPropertySafely(String name) {
        PropertyInfo propertyInfo = find(name);
        return propertyInfo == null ? "" : propertyInfo.getValue();
    }

    /** The property's text; an absent or nil property gives an empty string. */
    public String getPropertySafelyAsString(String name) {
        PropertyInfo propertyInfo = find(name);
        if (propertyInfo == null || propertyInfo.getValue() == null) {
            return "";
        }
        return propertyInfo.getValue().toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (PropertyInfo propertyInfo : properties) {
            text.append(propertyInfo.getName()).append('=').append(propertyInfo.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
