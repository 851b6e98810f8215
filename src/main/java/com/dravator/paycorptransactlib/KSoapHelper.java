/*
 * Static helpers for ksoap2 SOAP data: reading a property from a SoapObject with a fallback,
 * turning dates into text and back, converting between numbers and strings, padding, base64
 * decoding, mapping country codes, and dividing amounts to two decimals. No state is shared. Each
 * date call builds its own SimpleDateFormat. The date methods come in pairs that share a text
 * form: dateTimeToDbString with convertDateFromString, and dateTimeToDbShortString with
 * convertShortDateFromString.
 */
package com.dravator.paycorptransactlib;

import android.util.Log;

import java.lang.reflect.Type;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class KSoapHelper
{
	/// <summary>
	/// Get and sanitize value from soap object.
	/// </summary>
	/// <param name="obj">SoapObject to read from.</param>
	/// <param name="propertyName">Field name to read from.</param>
	/// <param name="defaultValue">Default value, if not found, or there was an error.</param>
	/// <returns>String value of the property inside the SoapObject.</returns>
	public static String getSoapObjectValue(SoapObject obj, String propertyName, String defaultValue)
	{
		// The default is returned unless the property exists, is non-null and gives non-empty
		// text. A null obj throws inside the try and also ends with the default.
		String valueResult = defaultValue;

		try
		{
			if (obj.hasProperty(propertyName))
			{
				if (obj.getPropertySafely(propertyName) != null)
				{
					String v = obj.getPropertySafelyAsString(propertyName);
					if (!v.equals(""))
					{
						// Text containing "anytype" in any letter case counts as no value, so the
						// default is returned instead.
						if (v.toLowerCase(Locale.ENGLISH).contains("anytype")) { v = defaultValue; }
						valueResult = v;
					}
				}
			}
		}
		catch (Exception ex)
		{
			String exVal = "No exception message received.";
			if (ex.getMessage() != null) { exVal = ex.getMessage(); }
			// Failures are only logged, never rethrown, so the caller gets the default back.
			Log.d("KSoapHelper", "Error reading field: " + propertyName + " with Error: " + exVal);
			Log.d("KSoapHelper", exVal);
		}

		return valueResult;
	}

	public static String padLeft(String value, String padChar, int padWidth)
	{
		StringBuilder sPad = new StringBuilder();
		for (int s = 0; s < padWidth; s++) { sPad.append(padChar); }
		// Builds padWidth copies of padChar and drops as many as value has characters. With a
		// one-character padChar, padLeft("7", "0", 3) gives "00" + "7" = "007". A value longer
		// than padWidth makes substring throw.
		return sPad.substring(value.length()) + value;
	}

	public static String padRight(String value, String padChar, int padWidth)
	{
		StringBuilder sPad = new StringBuilder();
		for (int s = 0; s < padWidth; s++) { sPad.append(padChar); }
		// Mirror of padLeft: padRight("7", "0", 3) gives "7" + "00" = "700", and the same length
		// limit applies.
		return value + sPad.substring(value.length());
	}

	public static Date convertDateFromString(String dtStr)
	{
		// Only the first 23 characters, up to milliseconds, are parsed against this pattern.
		String format = "yyyy-MM-dd HH:mm:ss.SSS";

		// Inputs shorter than 26 characters are zero-padded; 'T' is turned into a space and the
		// fraction is cut to milliseconds.
		if (dtStr.indexOf('.') < 0) { dtStr = dtStr + "."; }
		if (dtStr.length() < 26) { dtStr = padRight(dtStr, "0", 26); }
		// A 19-character "yyyy-MM-ddTHH:mm:ss" input gains a dot (20 characters), then six zeros
		// (26), has its T replaced by a space and is cut to 23, ending in ".000". A seven-digit
		// fraction keeps only its first three digits.
		dtStr = dtStr.replace("T", " ").substring(0, 23);
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		// Stays null if parsing fails. The exception is printed, not thrown, so callers must check
		// for null.
		Date theDate = null;

		try { theDate = sdf.parse(dtStr); }
		catch (Exception e) { e.printStackTrace(); }

		return theDate;
	}

	/**
	 * Return a string representation of the date specified.
	 * Uses a specific format for a DateTime in a database table field with fractions of seconds.
	 * If the specified date is null, use the current date instead.
	 * @param dt Date object to convert.
	 * @return String version of date.
	 */
	public static String dateTimeToDbString(Date dt)
	{
		// The literal '000' widens milliseconds to six fraction digits, giving the 26-character
		// text that convertDateFromString accepts and cuts back to 23.
		final String format = "yyyy-MM-dd HH:mm:ss.SSS'000'";
		Format sdf = new SimpleDateFormat(format, Locale.ENGLISH);

		if (dt == null) { dt = getCurrentDate(); }
		return sdf.format(dt);
	}

	public static Date convertShortDateFromString(String dtStr)
	{
		String format = "yyyyMMddHHmmss";

		if (dtStr.contains("T")) { dtStr = dtStr.replace("T", " "); }
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		Date theDate = null;

		// Returns null on a parse failure, as convertDateFromString does.
		try { theDate = sdf.parse(dtStr); }
		catch (Exception e) { e.printStackTrace(); }

		return theDate;
	}

	public static String dateTimeToDbShortString(Date dt)
	{
		// Same 14-digit pattern that convertShortDateFromString parses.
		final String format = "yyyyMMddHHmmss";
		Format sdf = new SimpleDateFormat(format, Locale.ENGLISH);

		if (dt == null) { dt = getCurrentDate(); }
		return sdf.format(dt);
	}

	public static Long doubleToLong(double value)
	{
		// Rounds to the nearest whole number (halves up), so 12.99 becomes 13.
		return Math.round(value);
	}

	public static double longToDouble(Long value)
	{
		return value.doubleValue();
	}

	public static double stringToDouble(String value)
	{
		// Throws NumberFormatException for non-numeric text. The boxed result is unboxed to
		// double.
		return (Double.valueOf(value));
	}

	public static Long stringToLong(String value)
	{
		// Accepts whole numbers only: text like "12.5" throws NumberFormatException.
		return (Long.valueOf(value));
	}

	public static String doubleToString(double value)
	{
		return String.valueOf(value);
	}

	public static String longToString(long value) { return String.valueOf(value); }

	public static Date getCurrentDate() { return new Date(System.currentTimeMillis()); }

	public static PropertyInfo buildPropertyInfo(String name, Object value, Type type)
	{
		PropertyInfo pi = new PropertyInfo();
		pi.setName(name);
		pi.setValue(value);
		pi.setType(type);

		return pi;
	}

	public static byte[] base64ToArray(String value)
	{
		// A null input yields null rather than an exception.
		if (value == null) { return null; }
		else { return Base64.decode(value); }
	}

	public static String convertIso1987To1993(String countryCode)
	{
		// Two-character codes pass through unchanged. Longer codes are looked up in the table
		// below, and any code not listed maps to "06".
		if (countryCode.length() == 2) { return countryCode; }

		String res = "";

		switch (countryCode)
		{
			case "000": res = "00"; break;
			case "107": res = "01"; break;
			case "108": res = "02"; break;
			case "109": res = "03"; break;
			case "200": res =	"04"; break;
			case "100": res = "05"; break;
			case "207": res = "07"; break;
			case "001": res = "08"; break;
			case "923": res = "09"; break;
			case "002": res = "10"; break;
			case "003": res = "11"; break;
			case "902": res = "12"; break;
			case "110": res = "13"; break;
			case "111": res = "14"; break;
			case "908": res = "15"; break;
			case "004": res = "16"; break;
			case "903": res = "19"; break;
			case "921": res = "21"; break;
			case "909": res = "22"; break;
			case "113": res = "23"; break;
			case "301": res = "24"; break;
			case "302": res = "25"; break;
			case "308": res = "26"; break;
			case "304": res = "27"; break;
			case "305": res = "28"; break;
			case "306": res = "29"; break;
			case "904": res = "30"; break;
			case "905": res = "31"; break;
			case "201": res = "33"; break;
			case "202": res = "34"; break;
			case "203": res = "35"; break;
			case "204": res = "36"; break;
			case "205": res = "37"; break;
			case "206": res = "38"; break;
			case "209": res = "43"; break;
			case "115": res = "40"; break;
			case "208": res = "41"; break;
			case "114": res = "44"; break;
			case "116": res = "51"; break;
			case "101": res = "54"; break;
			case "117": res = "55"; break;
			case "118": res = "56"; break;
			case "119": res = "57"; break;
			case "120": res = "58"; break;
			case "102": res = "59"; break;
			case "103": res = "60"; break;
			case "121": res = "61"; break;
			case "104": res = "62"; break;
			case "122": res = "63"; break;
			case "123": res = "65"; break;
			case "105": res = "66"; break;
			case "911": res = "68"; break;
			case "106": res = "75"; break;
			case "906": res = "90"; break;
			case "907": res = "91"; break;
			case "124": res = "93"; break;
			case "915": res = "95"; break;
			case "126": res = "C0"; break;
			case "913": res = "06"; break;
			default:  res = "06"; break;
		}

		return res;
	}

	public static String stringDeviderToString(String value, double base)
	{
		Double val = stringToDouble(value), bas = base;
		// Formats with two decimals in the default locale, then turns a comma into a dot. So
		// "1250" with base 100 gives "12.50" even where the locale writes "12,50".
		return String.format("%.2f", val / bas).replace(",", ".");
	}

	public static double stringDeviderToDouble(String value, double base)
	{
		Double val = stringToDouble(value), bas = base;
		// Round-trips through the two-decimal text, so the quotient is rounded: "1" with base 3
		// gives 0.33.
		return stringToDouble(String.format("%.2f", val / bas).replace(",", "."));
	}

	public static double doubleDeviderToDouble(double value, double base)
	{
		// Plain division with no rounding, unlike the two string-based variants above.
		return value / base;
	}

	public static String doubleToStringFormat(double value)
	{
		// Two decimals with a comma turned into a dot, e.g. 3.14159 gives "3.14".
		return String.format("%.2f", value).replace(",", ".");
	}

}
