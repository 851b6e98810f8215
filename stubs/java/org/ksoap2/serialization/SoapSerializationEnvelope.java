/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope (SOAP client library the project
 * imports; not on Maven Central), written on kxml2. Writes a SoapObject body (properties as child
 * elements in insertion order, values of mapped classes through their Marshal, null as xsi:nil) and
 * reads the reply body into SoapObject / SoapPrimitive trees keyed by local name.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: the body element declares its namespace as the default, so properties inherit it. */
    public boolean dotNet;

    private static class Mapping {
        final String namespace;
        final String name;
        final Class clazz;
        final Marshal marshal;

        Mapping(String namespace, String name, Class clazz, Marshal marshal) {
            this.namespace = namespace;
            this.name = name;
            this.clazz = clazz;
            this.marshal = marshal;
        }
    }

    private final ArrayList<Mapping> mappings = new ArrayList<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        mappings.add(new Mapping(namespace, name, clazz, marshal));
    }

    private Marshal marshalFor(Class clazz) {
        for (Mapping mapping : mappings) {
            if (mapping.clazz == clazz) {
                return mapping.marshal;
            }
        }
        return null;
    }

    /**
     * The reply's result: null when the response element is empty, its one child's value when it
     * has one, and a Vector of the children's values otherwise. A SOAP Fault is thrown.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        if (response.getPropertyCount() == 0) {
            return null;
        }
        if (response.getPropertyCount() == 1) {
            return response.getProperty(0);
        }
        Vector<Object> values = new Vector<>();
        for (int i = 0; i < response.getPropertyCount(); i++) {
            values.add(response.getProperty(i));
        }
        return values;
    }

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            super.writeBody(writer);
            return;
        }
        SoapObject body = (SoapObject) bodyOut;
        if (dotNet) {
            writer.setPrefix("", body.namespace);
        }
        writer.startTag(body.namespace, body.name);
        writeProperties(writer, body, body.namespace);
        writer.endTag(body.namespace, body.name);
    }

    private void writeProperties(XmlSerializer writer, SoapObject object, String parentNamespace)
            throws IOException {
        for (PropertyInfo property : object.properties) {
            String namespace = property.namespace != null ? property.namespace
                    : (dotNet ? parentNamespace : "");
            writer.startTag(namespace, property.name);
            writeValue(writer, property.getValue(), namespace);
            writer.endTag(namespace, property.name);
        }
    }

    private void writeValue(XmlSerializer writer, Object value, String namespace) throws IOException {
        if (value == null) {
            writer.attribute(xsi, "nil", "true");
            return;
        }
        Marshal marshal = marshalFor(value.getClass());
        if (marshal != null) {
            marshal.writeInstance(writer, value);
        } else if (value instanceof SoapObject) {
            writeProperties(writer, (SoapObject) value, namespace);
        } else {
            writer.text(value.toString());
        }
    }

    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Fault".equals(parser.getName())
                && env.equals(parser.getNamespace())) {
            bodyIn = readFault(parser);
        } else {
            bodyIn = readValue(parser);
        }
        parser.nextTag();
    }

    /**
     * Reads the element the parser stands on, up to its end tag: nil gives null, child elements a
     * SoapObject (properties by local name, in document order), text only a SoapPrimitive, and an
     * empty element an empty SoapObject of type anyType.
     */
    private Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean nil = false;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attribute = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (("nil".equals(attribute) || "null".equals(attribute))
                    && ("true".equals(value) || "1".equals(value))) {
                nil = true;
            }
        }
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            int event = parser.getEventType();
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(xsd, "anyType");
                }
                PropertyInfo property = new PropertyInfo();
                property.setName(parser.getName());
                property.setNamespace(parser.getNamespace());
                property.setValue(readValue(parser));
                object.addProperty(property);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        if (nil) {
            return null;
        }
        if (object != null) {
            return object;
        }
        if (text.length() > 0) {
            return new SoapPrimitive(xsd, "string", text.toString());
        }
        return new SoapObject(xsd, "anyType");
    }
}
