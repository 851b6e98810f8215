/*
 * Maps the xsd long type to java.lang.Long for ksoap2 envelopes. Conversion in both directions is
 * delegated to KSoapHelper.
 */
package com.dravator.paycorptransactlib;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalLongs implements Marshal {

	@Override
	public Object readInstance(XmlPullParser xpp, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {

		// Consumes the element's text content, so the parser is left on the element's end tag.
		return KSoapHelper.stringToLong(xpp.nextText());
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object obj)
			throws IOException {
		// The cast throws ClassCastException for any object that is not a Long.
		writer.text(KSoapHelper.longToString((Long)obj));
	}

	@Override
	public void register(SoapSerializationEnvelope whichEnvelope) {
		// Binds the xsd "long" type to java.lang.Long for this envelope.
		whichEnvelope.addMapping(whichEnvelope.xsd, "long", Long.class, this);
	}

}
