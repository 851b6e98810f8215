/*
 * Stand-in for org.ksoap2.serialization.MarshalBase64 (SOAP client library the project imports; not
 * on Maven Central). Maps byte[] to xsd:base64Binary.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalBase64 implements Marshal {

    public static final Class BYTE_ARRAY_CLASS = byte[].class;

    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        return Base64.decode(parser.nextText());
    }

    @Override
    public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        writer.text(Base64.encode((byte[]) instance));
    }

    @Override
    public void register(SoapSerializationEnvelope envelope) {
        // Registers only xsd:base64Binary, unlike ksoap2, which also maps the SOAP encoding's
        // base64 type to byte[].
        envelope.addMapping(envelope.xsd, "base64Binary", BYTE_ARRAY_CLASS, this);
    }
}
