/*
 * Stand-in for org.ksoap2.SoapEnvelope (SOAP client library the project imports; not on Maven
 * Central), written on kxml2. Writes a SOAP 1.1 envelope: Envelope, Header (each headerOut element),
 * Body (writeBody); reads a reply: Envelope, optional Header, Body (parseBody).
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public int version;
    public String env = ENV;
    public String enc = ENC;
    public String xsd = XSD;
    public String xsi = XSI;

    /** Header elements written before the body. */
    public Element[] headerOut;
    /** The object written as the body. */
    public Object bodyOut;
    /** The first body element of the reply, or a SoapFault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", xsi);
        writer.setPrefix("d", xsd);
        writer.setPrefix("c", enc);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Header");
        if (headerOut != null) {
            for (Element element : headerOut) {
                if (element != null) {
                    element.write(writer);
                }
            }
        }
        writer.endTag(env, "Header");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    /** Writes bodyOut; a plain envelope writes only kdom elements. */
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof Element) {
            ((Element) bodyOut).write(writer);
        }
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName())
                && env.equals(parser.getNamespace())) {
            parseHeader(parser);
            parser.require(XmlPullParser.END_TAG, env, "Header");
            parser.nextTag();
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        parseBody(parser);
        parser.require(XmlPullParser.END_TAG, env, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, env, "Envelope");
    }

    /** Skips the reply's header entries; no call reads them. */
    public void parseHeader(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            skip(parser);
        }
    }

    /**
     * Reads the body content up to the Body end tag; a Fault becomes a SoapFault in bodyIn. A plain
     * envelope keeps no other body content.
     */
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && "Fault".equals(parser.getName())
                && env.equals(parser.getNamespace())) {
            bodyIn = readFault(parser);
        } else {
            skip(parser);
        }
        parser.nextTag();
    }

    protected SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null, string = null, actor = null;
        parser.nextTag();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("faultcode".equals(name)) {
                code = parser.nextText();
            } else if ("faultstring".equals(name)) {
                string = parser.nextText();
            } else if ("faultactor".equals(name)) {
                actor = parser.nextText();
            } else {
                skip(parser);
            }
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, env, "Fault");
        return new SoapFault(code, string, actor);
    }

    /** Skips the element the parser stands on, leaving it on that element's end tag. */
    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }
}
