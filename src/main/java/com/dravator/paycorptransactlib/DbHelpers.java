/*
 * Static helpers for fixed-width padding and for converting Dates to and from the text pattern
 * yyyy-MM-dd HH:mm:ss.SSSSSS.
 */
package com.dravator.paycorptransactlib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DbHelpers {
    /**
     * Builds length copies of padChar, drops as many of them as source has characters, and
     * prepends the rest, so padLeft("7", "0", 3) gives "007"; a source longer than length makes
     * substring throw.
     */
    public static String padLeft(String source, String padChar, int length) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            sb.append(padChar);
        }

        return sb.substring(source.length()) + source;
    }

    /**
     * The same scheme on the right, so padRight("7", "0", 3) gives "700".
     */
    public static String padRight(String source, String padChar, int length) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            sb.append(padChar);
        }

        source += sb.substring(source.length());
        return source;
    }

    public static Date getCurrentDate() {
        return new Date(System.currentTimeMillis());
    }


    public static Date convertDateFromString(String date) {
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSSSS";

        // Only strings shorter than 26 characters are zero-padded on the right, and only those
        // have T replaced by a space.
        if (date.length() < 26) {
            date = padRight(date, "0", 26)
                    .replace("T", " ");
        }

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        // A parse failure prints the stack trace and returns null rather than throwing.
        try {
            return sdf.parse(date);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    public static String dateTimeToDbString(Date when) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.ENGLISH);
        // A null argument formats the current time instead.
        if (when == null) {
            when = getCurrentDate();
        }

        return sdf.format(when);
    }
}
