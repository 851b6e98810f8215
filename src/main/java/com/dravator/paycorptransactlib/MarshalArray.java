/*
 * Plugs into ksoap2 so that a list of strings is sent as a run of string elements in the
 * serialization arrays namespace. register ties ArrayList to this marshal in the envelope, and
 * writeInstance then writes out each entry. readInstance returns the current element's text as one
 * string.
 */
package com.dravator.paycorptransactlib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalArray  implements Marshal {

    public static final Class ARRAYSTRINGCLASS = ArrayList.class;

    @Override
    public Object readInstance(XmlPullParser parser,String namespace, String name,PropertyInfo expected)
            throws IOException, XmlPullParserException {
        return parser.nextText();

    }


    @Override
    public void writeInstance(XmlSerializer writer, Object obj) throws IOException {

        // The object is cast to a list of strings; an element of another type fails the cast when
        // the loop reads it.
        List<String> array = (List<String>)obj;

        for(String str : array)
        {
            // Each string is written inside its own item element so entries stay separate.
            writer.startTag("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "string");
            writer.text(str);
            writer.endTag("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "string");

        }
    }


    @Override
    public void register(SoapSerializationEnvelope cm) {

        cm.addMapping(cm.xsd,"http://schemas.microsoft.com/2003/10/Serialization/Arrays",ARRAYSTRINGCLASS, this);

    }
}
