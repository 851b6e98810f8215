/*
 * Implements the ksoap2 Marshal contract with empty bodies. Reading an element returns null,
 * writing emits no text, and registering adds no type mapping to the envelope.
 */
package com.dravator.paycorptransactlib;

import java.io.IOException;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalByteArrays implements Marshal {

	@Override
	public Object readInstance(XmlPullParser xpp, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {
		return null;
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object obj)
			throws IOException {
	}

	@Override
	public void register(SoapSerializationEnvelope whichEnvelope) {
	}
}
