/*
 * Part of the stand-in for the onboard terminal's EMV kernels (libUVOPEV300, libPayPassApi): the
 * BER-TLV reading and writing they share.
 */
package com.garsatix.kernel;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class Tlv {

    /**
     * Reads the TLVs in data[off..off+len) into out, descending into constructed ones. Returns
     * false when the data ends inside a TLV.
     */
    public static boolean parse(byte[] data, int off, int len, Map<Integer, byte[]> out) {
        int end = Math.min(data.length, off + len);
        int p = off;
        while (p < end) {
            int first = data[p] & 0xFF;
            if (first == 0x00 || first == 0xFF) {
                p++;
                continue;
            }
            int tag = data[p++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    if (p >= end) return false;
                    tag = (tag << 8) | (data[p] & 0xFF);
                } while ((data[p++] & 0x80) != 0);
            }
            if (p >= end) return false;
            int l = data[p++] & 0xFF;
            if (l == 0x81 || l == 0x82) {
                int n = l - 0x80;
                l = 0;
                for (int i = 0; i < n; i++) {
                    if (p >= end) return false;
                    l = (l << 8) | (data[p++] & 0xFF);
                }
            }
            if (p + l > end) return false;
            byte[] v = new byte[l];
            System.arraycopy(data, p, v, 0, l);
            if ((first & 0x20) != 0) {
                parse(v, 0, l, out);
            } else {
                out.put(tag, v);
            }
            p += l;
        }
        return true;
    }

    /** Binary TLV of one tag. */
    public static byte[] encode(int tag, byte[] value) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            int b = (tag >> shift) & 0xFF;
            if (b != 0 || shift == 0 || o.size() > 0) o.write(b);
        }
        if (value.length >= 0x100) {
            o.write(0x82);
            o.write(value.length >> 8);
        } else if (value.length >= 0x80) {
            o.write(0x81);
        }
        o.write(value.length & 0xFF);
        o.write(value, 0, value.length);
        return o.toByteArray();
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    /** n digits of BCD for a number: bcd(1000, 6) = 00 00 00 00 10 00. */
    public static byte[] bcd(long value, int bytes) {
        String s = String.format("%0" + (bytes * 2) + "d", value);
        return hex(s.substring(s.length() - bytes * 2));
    }

    /** Digits padded with F to whole bytes: "123" gives 12 3F. */
    public static byte[] padF(String digits) {
        return hex(digits.length() % 2 == 0 ? digits : digits + "F");
    }

    /** Unsigned big-endian value of up to 8 bytes. */
    public static long number(byte[] b) {
        long v = 0;
        if (b != null) for (byte x : b) v = (v << 8) | (x & 0xFF);
        return v;
    }

    /** Value of BCD digits: 00 00 00 00 10 00 gives 1000. */
    public static long bcdValue(byte[] b) {
        return b == null ? 0 : Long.parseLong(hex(b));
    }
}
