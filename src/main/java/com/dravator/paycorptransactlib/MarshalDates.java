/*
 * Converts between xsd dateTime element text and java.util.Date for ksoap2 envelopes. register
 * binds the mapping, readInstance parses element text, and writeInstance writes a Date back as
 * element text, with both directions using one fixed pattern.
 */
package com.dravator.paycorptransactlib;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalDates implements Marshal {

	/**
	 * The pattern has millisecond precision and no time-zone designator. Text without the literal
	 * '.' and fraction digits fails to parse.
	 */
	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	@Override
	public Object readInstance(XmlPullParser xpp, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException {

		// A fresh formatter is built on each call, so no SimpleDateFormat instance is shared
		// between calls.
		SimpleDateFormat df = new SimpleDateFormat(FORMAT, Locale.ENGLISH);

		Date seralizedDate = null;

		// A parse failure is caught and printed, and the method then returns null instead of
		// throwing.
		try {
			seralizedDate = df.parse(xpp.nextText());
			System.out.println("Date ->" + seralizedDate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return seralizedDate;
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object obj)
			throws IOException {
		SimpleDateFormat df = new SimpleDateFormat(FORMAT, Locale.ENGLISH);
		// DateFormat.format throws IllegalArgumentException if obj is not a Date or Number.
		writer.text(df.format(obj));
	}

	@Override
	public void register(SoapSerializationEnvelope whichEnvelope) {
		// Binds the xsd "dateTime" type to java.util.Date for this envelope.
		whichEnvelope.addMapping(whichEnvelope.xsd, "dateTime", Date.class, this);
	}
}
