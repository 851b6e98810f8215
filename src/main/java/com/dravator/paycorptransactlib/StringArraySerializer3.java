/*
 * A ksoap2 Marshal for String[] values: writing emits one string element per entry, and reading
 * returns the text of the current element.
 */
package com.dravator.paycorptransactlib;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class StringArraySerializer3 implements Marshal {
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected) throws IOException, XmlPullParserException {
        return parser.nextText();
    }

    @Override
    public void writeInstance(XmlSerializer writer, Object obj) throws IOException {
        // obj must be a String[]; for example, {"a","b"} is written as two string elements holding
        // a and b, with no namespace on the tags.
        String[] strings = (String[]) obj;
        for (int i = 0; i < strings.length; i++) {
            writer.startTag("", "string");

            writer.text(strings[i]);

            writer.endTag("", "string");
        }
    }

    @Override
    public void register(SoapSerializationEnvelope cm) {
        // Registers String[] with the envelope so that this marshal reads and writes it.
        cm.addMapping(cm.xsd, "http://schemas.microsoft.com/2003/10/Serialization/Arrays", String[].class, this);
    }
}
