package com.dravator.paycorptransactlib;

import android.os.Build;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Helpers {

    //region Public Methods

    /**
     * Convert Hex String to Byte Array
     */
    static public byte[] hexStringToByteArray(String s) {
        // Input is not checked. An odd length throws at charAt(i + 1), and a non-hex char gives
        // digit -1, which yields a wrong byte silently. Example: "0A1f" gives {0x0A, 0x1F}.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Convert Hex string to byte array
     *
     * @param _hexString - string to be converted
     * @return byte array
     */
    public static byte[] hexStringToByteArray2(String _hexString) {
        // Null, odd-length, empty or non-hex input all return an empty array rather than throwing.
        if (_hexString == null)
            return new byte[0];
        if (_hexString.length() % 2 != 0)
            return new byte[0];
        if (_hexString.length() == 0)
            return new byte[0];

        byte[] btReturn = new byte[_hexString.length() / 2];
        for (int i = 0; i < _hexString.length(); i += 2) {
            try {
                // Integer.decode rejects a sign after the "0x" prefix, so "-1" ends in the catch
                // below.
                btReturn[i / 2] = Integer.decode("0x" + _hexString.charAt(i) + _hexString.charAt(i + 1)).byteValue();
            } catch (NumberFormatException e) {
                return new byte[0];
            }
        }
        return btReturn;
    }

    /**
     * Convert byte to hex string
     *
     * @param _byteArray - byte array
     * @return hex string
     */
    public static String byteArrayToHexString(byte[] _byteArray) {

        StringBuilder sb = new StringBuilder(_byteArray.length * 2);

        // %02x prints a negative byte unsigned, so (byte) -1 gives "ff". Output is lowercase, two
        // chars per byte.
        for (byte b : _byteArray)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Convert string to date
     *
     * @param _dateTime - date time string
     * @param _format   - date format
     * @return date
     */
    public static Date parseStringToDate(String _dateTime, String _format) throws ParseException {
        // Locale.ENGLISH keeps month and day names independent of the device locale. A new
        // formatter is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(_format, Locale.ENGLISH);
        return sdf.parse(_dateTime);
    }

    /**
     * Add left padding to a string
     *
     * @param _value        - original string
     * @param _padding      - padding character
     * @param _stringLength - string length
     * @return string with padding
     */
    public static String padLeft(String _value, String _padding, int _stringLength) {
        // Assumes a one-char padding. A null value becomes one padding char. If the value is
        // longer than _stringLength, substring throws. Example: padLeft("42", "0", 5) gives
        // "00042".
        if (_value == null) _value = _padding;
        StringBuilder sb = new StringBuilder();
        for (int l = 0; l < _stringLength; ++l)
            sb.append(_padding);
        return sb.substring(_value.length()) + _value;
    }

    /**
     * Add right padding to a string
     *
     * @param _value        - original string
     * @param _padding      - padding character
     * @param _stringLength - string length
     * @return string with padding
     */
    public static String padRight(String _value, String _padding, int _stringLength) {
        // Same rules as padLeft. Example: padRight("42", " ", 4) gives "42  ".
        if (_value == null) _value = _padding;
        StringBuilder sb = new StringBuilder();
        for (int l = 0; l < _stringLength; ++l)
            sb.append(_padding);
        return _value + sb.substring(_value.length());
    }

    /**
     * Get current time stamp by given format
     *
     * @param _format - date format
     * @return string value of the date
     */
    public static String getCurrentTimeStamp(String _format) {
        // Uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(_format, Locale.ENGLISH);
        return sdf.format(new Date());
    }

    /**
     * Convert string to byte array by using ASCII
     * @param _string value to convert
     * @return byte array of string
     */
    public static byte[] convertStringToAsciiByteArray(String _string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return _string.getBytes(StandardCharsets.US_ASCII);

        return _string.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Convert byte array to string by using Ascii
     * @param _array byte array
     * @return string
     */
    public static String convertByteArrayToAsciiString(byte[] _array, String _asciiName) {
        // _asciiName must be a charset name the platform supports, or Charset.forName throws.
        return new String(_array, Charset.forName(_asciiName));
    }

    /**
     * Return the length of byte array in TLV
     *
     * @param _array byte array
     * @return return the lenght array hex string
     */
    public static String getLengthArray(byte[] _array) {
        String lengthArray;
        // TLV length prefix. Up to 127 is one byte. From 128 to 255 it is "81" plus one byte, so
        // 200 gives "81c8". Above 255 it is "82" plus two bytes (four hex digits).
        if (_array.length <= 127)
            lengthArray = String.format("%02x", _array.length);
        else if (_array.length > 127 && _array.length <= 255)
            lengthArray = "81" + String.format("%02x", _array.length);
        else
            lengthArray = "82" + String.format("%04x", _array.length);
        return lengthArray;
    }

    /**
     * Get Length of hex string
     *
     * @param _array hex string
     * @return length array
     */
    public static String getLengthArray(String _array) {

        String lengthArray;
        // Counts the string's characters as given, not decoded bytes.
        if (_array.length() <= 127)
            lengthArray = String.format("%02x", _array.length());
        else if (_array.length() > 127 && _array.length() <= 255)
            lengthArray = "81" + String.format("%02x", _array.length());
        else
            lengthArray = "82" + String.format("%04x", _array.length());
        return lengthArray;
    }

    /**
     * Encode TLV
     * @param _map map to convert
     * @return encoded TLV hex string
     */
    public static String encodeTlv(Map<String, Object> _map) {
        StringBuilder recursiveValue;
        StringBuilder returnValue = new StringBuilder();
        // Tags are written in the map's iteration order, so an ordered map is needed for a fixed
        // tag order. A null value throws NullPointerException.
        for (Map.Entry<String, Object> item : _map.entrySet()) {
            returnValue.append(item.getKey());

            // byte[] has the simple name "byte[]". Any value that is not a byte array is cast to a
            // nested map and encoded recursively, and other types throw ClassCastException.
            if (item.getValue().getClass().getSimpleName().toLowerCase(Locale.ENGLISH).contains("byte")) {

                byte[] bArray = (byte[]) item.getValue();
                returnValue.append(getLengthArray(bArray));

                for (byte b : bArray)
                    returnValue.append(String.format("%02x", b));
            } else {
                recursiveValue = new StringBuilder(encodeTlv((Map<String, Object>) item.getValue()));
                returnValue.append(getLengthArray(hexStringToByteArray(recursiveValue.toString())));
                returnValue.append(recursiveValue);
            }
        }

        return returnValue.toString();
    }

    /**
     * Generate random number given the range
     * @param _min minimum range
     * @param _max maximum range
     * @return generated random number
     */
    public static int generateRandomNumber(int _min, int _max) {
        // Both bounds are inclusive because Math.random() is below 1. Example: 1..6 gives 1 +
        // floor(r * 6), which is 1 to 6.
        return _min + (int) (Math.random() * ((_max - _min) + 1));
    }

    /**
     * Check if string is null or empty
     * @param value value to check
     * @return bool
     */
    public static boolean isEmpty(String value) {
        if (value == null)
            return true;
        return value.isEmpty();
    }

    /**
     * Check if string is null
     * @param value value to check
     * @return value
     */
    public static String normalizeString(String value) {

        // Never returns null, so callers can append the result directly.
        if (value == null)
            return "";
        if (value.isEmpty())
            return "";

        return value;
    }

    /**
     * Convert String to Base 64
     * @param value value to be converted
     * @return string base 64
     */
    public static String stringToBase64(String value) {

        String encodedString = "";
        try {

            // Base64.DEFAULT wraps lines at 76 chars and adds a trailing newline. Any failure,
            // including a null value, returns "".
            byte[] bytes = value.getBytes("UTF-8");

            encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);

            return encodedString;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return encodedString;
    }


    /**
     * Convert Base64 to String
     * @param value value to be converted
     * @return decoded string
     */
    public static String base64ToString(String value) {

        String encodedString = "";
        try {

            // Malformed Base64 throws IllegalArgumentException, which is caught, so "" comes back.
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            encodedString = new String(bytes, "UTF-8");

            return encodedString;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return encodedString;
    }

    public static byte[] stringToBytesASCII(String str) {
        // Keeps only the low 8 bits of each char, so chars above 0xFF are truncated.
        byte[] b = new byte[str.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) str.charAt(i);
        }
        return b;
    }


    public static String getHexValue(int rate) {
        // Pads to four lowercase hex digits, e.g. 255 gives "00ff". Longer values get one leading
        // "0", so 0x12345 gives "012345".
        String hexValue = Integer.toHexString(rate);
        if (hexValue.length() == 1)
            return "000"+ hexValue;
        else if(hexValue.length() == 2)
            return "00"+ hexValue;
        else if(hexValue.length() == 3)
            return "0"+ hexValue;
        else if(hexValue.length() == 4)
            return hexValue;
        else
        //this is a default case;
            return "0" + Integer.toHexString(rate);


    }

    public static String getHexValueShort(int rate) {
        // Two hex digits, e.g. 5 gives "05". Larger values get one leading "0", so 256 gives
        // "0100".
        String hexValue = Integer.toHexString(rate);
        if (hexValue.length() == 1)
        return "0"+ hexValue;
        else if(hexValue.length() == 2)
            return hexValue;
        else
            //this is a default case;
            return "0" + Integer.toHexString(rate);


    }

    /**
     * Two bytes per char, high byte first, with no byte-order mark. Example: "A" gives {0x00,
     * 0x41}.
     */
    public static byte[] stringToBytesUTFCustom(String str) {
        char[] chars = str.toCharArray();
        byte[] bytes = new byte[chars.length << 1];
        for(int i = 0; i < chars.length; i++) {
            int index = i << 1;
            bytes[index] = (byte) ((chars[i] & 0xFF00) >> 8);
            bytes[index + 1] = (byte) (chars[i] & 0x00FF);
        }
        return bytes;
    }

    /**
     * Java's % keeps the sign of the dividend; this returns the result with the sign of the divisor
     *
     * @param _x int to calculate
     * @param _n divisor
     */
    public static int modulo(int _x, int _n){

        // Example: -7 % 3 is -1, and adding 3 gives 2. A zero _n throws ArithmeticException.
        int result = _x % _n;
        if (result < 0)
            result += _n;

        return result;
    }

    public static String removeSpecialCharacters(String str) {
        // NFD splits "é" into "e" plus a combining mark, and the mark is then stripped. Characters
        // with no ASCII base are dropped entirely.
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

    }

    public static Long doubleToLong(double value) {

        // Rounds to the nearest whole number (halves up), so 19.99 * 100, which is 1998.9999999999998
        // in binary, gives 1999. NaN gives 0, and out-of-range values clamp to Long.MIN_VALUE or
        // Long.MAX_VALUE.
        return Math.round(value);

    }

    public static double longToDouble(Long value) {

        // Null throws NullPointerException. Values above 2^53 can lose precision.
        return value.doubleValue();

    }

    public static double stringToDouble(String value) {

        // Throws on null or unparsable input.
        return Double.valueOf(value);

    }

    public static Long stringToLong(String value) {

        // Throws NumberFormatException on null, decimal or out-of-range input.
        return Long.valueOf(value);

    }

    public static String doubleToString(double value) {

        return String.valueOf(value);

    }

    public static String doubleToStringWithFormat(double value, String format) {

        // The default gives grouping and two decimals in the device locale, e.g. 1234.5 gives
        // "1,234.50" in English.
        String FORMAT = "%1$,.2f";
        String stringVal;

        if (isEmpty(format)) {
            stringVal = String.format(FORMAT, value);
        } else {
            stringVal = String.format(format, value);
        }

        return  stringVal;
    }

    public static String longToString(long value) {

        return String.valueOf(value);

    }

}

//endregion
