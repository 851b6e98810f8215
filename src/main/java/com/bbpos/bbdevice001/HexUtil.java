package com.bbpos.bbdevice001;

import android.graphics.Rect;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Hex and TLV helpers of the reader protocol. Every TLV is built as upper-case hex: tag, BER
 * length, value. The encoders return null for a value they cannot encode.
 */
final class HexUtil {

    private HexUtil() {
    }

    /** Tags whose value is a number, given as an Integer or a decimal string. */
    private static final List<String> NUMBER_TAGS = Arrays.asList("DF39", "DF861A", "DF8614", "DF60", "DF61",
            "DF64", "DF65", "DF67", "DF68", "DF62", "DF19", "DF8521", "DF860B", "DF860D", "DF24", "DF8222", "DF8223", "5F36",
            "DF8616", "DF8617", "DF8618");

    static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String toHexString(byte b) {
        return String.format(Locale.ENGLISH, "%02X", b & 0xFF);
    }

    static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(toHexString(b));
        }
        return sb.toString();
    }

    /** BER length of a value of this many bytes: 7F, 81 FF, 82 FFFF. */
    static String encodeLength(int length) {
        if (length < 0x80) {
            return toHexString((byte) length);
        } else if (length < 0x100) {
            return "81" + toHexString((byte) length);
        }
        return "82" + toHexString((byte) (length >> 8)) + toHexString((byte) length);
    }

    /** Whole bytes of hex digits; "" is valid. */
    static boolean isValidHex(String s) {
        return s != null && s.length() % 2 == 0 && s.matches("[0-9A-Fa-f]*");
    }

    static String asciiToHex(String s) {
        return toHexString(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /** An Integer as its shortest big-endian bytes (a negative one as four bytes), bytes as they are. */
    static String encodeValue(Object value, Class<?> type) {
        if (type == Integer.class && value instanceof Integer) {
            int v = (Integer) value;
            if (v < 0) {
                return toHexString(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
            }
            String hex = Integer.toHexString(v).toUpperCase(Locale.ENGLISH);
            return hex.length() % 2 == 0 ? hex : "0" + hex;
        } else if (type == byte[].class && value instanceof byte[]) {
            return toHexString((byte[]) value);
        } else if (type == String.class && value instanceof String && isValidHex((String) value)) {
            return ((String) value).toUpperCase(Locale.ENGLISH);
        }
        return null;
    }

    private static String tlv(String tag, String valueHex) {
        return tag + encodeLength(valueHex.length() / 2) + valueHex;
    }

    /**
     * One TLV for a value, encoded by its tag: numbers (Integer or decimal string) for the
     * number tags, PIN digits (DF28) one byte each, DF04 as six bytes of two decimal digits each,
     * enums as their ordinal, booleans as 01/00, currency characters one ordinal each, pin-pad
     * buttons (DF850C names, DF850D coordinates), and a currency code (5F2A) followed by its
     * exponent TLV (5F36). Any other value must be hex or bytes. Returns null when the value does
     * not fit its tag.
     */
    static String encodeTlv(Object value, String tag) {
        if (value == null || tag == null) {
            return null;
        }
        String upperTag = tag.toUpperCase(Locale.ENGLISH);
        try {
            if (NUMBER_TAGS.contains(upperTag) && (value instanceof Integer || value instanceof String)) {
                int number = value instanceof Integer ? (Integer) value : Integer.parseInt((String) value);
                if (number < 0) {
                    return null;
                }
                return tlv(upperTag, encodeValue(number, Integer.class));
            }
            if (upperTag.equals("DF28") && value instanceof String && ((String) value).matches("[0-9]*")) {
                // PIN digits, one byte each: "1234" gives 01 02 03 04.
                StringBuilder digits = new StringBuilder();
                for (char c : ((String) value).toCharArray()) {
                    digits.append('0').append(c);
                }
                return tlv(upperTag, digits.toString());
            }
            if (upperTag.equals("DF04") && value instanceof String) {
                String time = (String) value;
                if (!time.matches("[0-9]{12}")) {
                    return null;
                }
                byte[] bytes = new byte[6];
                for (int i = 0; i < 6; i++) {
                    bytes[i] = (byte) Integer.parseInt(time.substring(2 * i, 2 * i + 2));
                }
                return tlv(upperTag, toHexString(bytes));
            }
            if (upperTag.equals("5F2A") && value instanceof String) {
                String code = (String) value;
                if (!code.matches("[0-9]{1,4}")) {
                    return null;
                }
                String padded = String.format(Locale.ENGLISH, "%04d", Integer.parseInt(code));
                return tlv(upperTag, padded) + tlv("5F36", toHexString((byte) exponentOf(Integer.parseInt(code))));
            }
            if (value instanceof Enum) {
                return tlv(upperTag, toHexString((byte) ((Enum<?>) value).ordinal()));
            }
            if (value instanceof Boolean) {
                return tlv(upperTag, ((Boolean) value) ? "01" : "00");
            }
            if (value instanceof PosController.CurrencyCharacter[]) {
                StringBuilder sb = new StringBuilder();
                for (PosController.CurrencyCharacter c : (PosController.CurrencyCharacter[]) value) {
                    sb.append(toHexString((byte) c.ordinal()));
                }
                return tlv(upperTag, sb.toString());
            }
            if (value instanceof Hashtable && (upperTag.equals("DF850C") || upperTag.equals("DF850D"))) {
                return encodeButtons((Hashtable<?, ?>) value, upperTag.equals("DF850C"));
            }
            if (value instanceof Integer) {
                return tlv(upperTag, encodeValue(value, Integer.class));
            }
            if (value instanceof byte[]) {
                return tlv(upperTag, toHexString((byte[]) value));
            }
            if (value instanceof String && isValidHex((String) value)) {
                return tlv(upperTag, ((String) value).toUpperCase(Locale.ENGLISH));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /** Keys sorted; DF850C the names (ASCII, comma-separated), DF850D per key left, top, right, bottom, two bytes each. */
    private static String encodeButtons(Hashtable<?, ?> buttons, boolean names) {
        Object[] keys = buttons.keySet().toArray();
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (Object key : keys) {
            Object rect = buttons.get(key);
            if (!(key instanceof String) || !(rect instanceof Rect)) {
                return null;
            }
            if (names) {
                sb.append(sb.length() == 0 ? "" : "2C").append(asciiToHex((String) key));
            } else {
                Rect r = (Rect) rect;
                for (int v : new int[] {r.left, r.top, r.right, r.bottom}) {
                    if (v < 0 || v > 0xFFFF) {
                        return null;
                    }
                    sb.append(String.format(Locale.ENGLISH, "%04X", v));
                }
            }
        }
        return tlv(names ? "DF850C" : "DF850D", sb.toString());
    }

    /** The minor-unit digits of the ISO 4217 currency with this numeric code; 2 when unknown. */
    private static int exponentOf(int numericCode) {
        for (Currency currency : Currency.getAvailableCurrencies()) {
            if (currency.getNumericCode() == numericCode && currency.getDefaultFractionDigits() >= 0) {
                return currency.getDefaultFractionDigits();
            }
        }
        return 2;
    }

    /**
     * The exponent to use: the one given (0..3), or the currency's own. Sets err 2 when there is
     * no currency code, 4 when the exponent is not a number, 5 when it is out of range.
     */
    private static int resolveExponent(Object currencyCode, Object exponent, int[] err) {
        if (currencyCode == null || !(currencyCode instanceof String) || !((String) currencyCode).matches("[0-9]{1,4}")) {
            err[0] = 2;
            return -1;
        }
        if (exponent == null) {
            return exponentOf(Integer.parseInt((String) currencyCode));
        }
        int e;
        try {
            e = exponent instanceof Integer ? (Integer) exponent : Integer.parseInt(exponent.toString());
        } catch (NumberFormatException ex) {
            err[0] = 4;
            return -1;
        }
        if (e < 0 || e > 3) {
            err[0] = 5;
            return -1;
        }
        return e;
    }

    /** An amount string ("10.00") as 12 BCD digits of minor units, or null. */
    private static String amountDigits(Object amount, int exponent) {
        if (!(amount instanceof String) || !((String) amount).matches("[0-9]+(\\.[0-9]+)?")) {
            return null;
        }
        BigDecimal value = new BigDecimal((String) amount);
        if (value.scale() > exponent) {
            return null;
        }
        String digits = value.movePointRight(exponent).toBigInteger().toString();
        if (digits.length() > 12) {
            return null;
        }
        return String.format(Locale.ENGLISH, "%12s", digits).replace(' ', '0');
    }

    /**
     * An amount TLV (n12, minor units of the currency). err: 2 no currency code, 4 exponent not a
     * number, 5 exponent out of range, 6 amount not a decimal amount of the currency.
     */
    static String buildTlv(Object value, String tag, Object currencyCode, Object exponent, int[] err) {
        int e = resolveExponent(currencyCode, exponent, err);
        if (e < 0) {
            return null;
        }
        String digits = amountDigits(value, e);
        if (digits == null) {
            err[0] = 6;
            return null;
        }
        return tlv(tag.toUpperCase(Locale.ENGLISH), digits);
    }

    /** The encrypted working key (DF8257) and its check value (DF8258, optional); null unless hex. */
    static String buildTlv(Object encWorkingKey, Object kcv) {
        String key = encodeTlv(encWorkingKey, "DF8257");
        if (key == null || (kcv != null && !(kcv instanceof String))) {
            return null;
        }
        if (kcv == null) {
            return key;
        }
        String check = encodeTlv(kcv, "DF8258");
        return check == null ? null : key + check;
    }

    /**
     * Encryption settings: DF8261 EncryptionMode, DF8262 RandomNumberMode (the key source),
     * DF8263 PaddingMethod, DF8264 MAC length in bytes; an absent one is left out.
     */
    static String buildEncryptionSettingsTlv(Object method, Object keySource, Object padding, Object macLength) {
        String out = "";
        if (method != null) {
            if (!(method instanceof PosController.EncryptionMode)) {
                return null;
            }
            out += encodeTlv(method, "DF8261");
        }
        if (keySource != null) {
            if (!(keySource instanceof PosController.RandomNumberMode)) {
                return null;
            }
            out += encodeTlv(keySource, "DF8262");
        }
        if (padding != null) {
            if (!(padding instanceof PosController.PaddingMethod)) {
                return null;
            }
            out += encodeTlv(padding, "DF8263");
        }
        if (macLength != null) {
            int length;
            try {
                length = macLength instanceof Integer ? (Integer) macLength : Integer.parseInt(macLength.toString());
            } catch (NumberFormatException e) {
                return null;
            }
            if (length < 0 || length > 0xFF) {
                return null;
            }
            out += tlv("DF8264", toHexString((byte) length));
        }
        return out;
    }

    /** EMV transaction type (9C) of each TransactionType. */
    private static String transactionTypeCode(PosController.TransactionType type) {
        switch (type) {
            case CASH: return "01";
            case VOID: return "02";
            case REVERSAL: return "03";
            case CASHBACK: return "09";
            case REFUND: return "20";
            case INQUIRY: return "30";
            case TRANSFER: return "40";
            case PAYMENT: return "50";
            default: return "00";
        }
    }

    /**
     * The amount block: 9F02 amount, [9F03 cashback], 5F2A currency code, 5F36 exponent, 9C
     * transaction type. err: 1 a non-zero cashback with a transaction type that takes none, 2 no currency
     * code, 3 no transaction type, 4 exponent not a number, 5 exponent out of range, 6 bad amount,
     * 7 bad cashback.
     */
    static String encodeAmount(Object amount, Object cashback, Object currencyCode, Object type, int[] err, Object exponent) {
        int e = resolveExponent(currencyCode, exponent, err);
        if (e < 0) {
            return null;
        }
        if (!(type instanceof PosController.TransactionType)) {
            err[0] = 3;
            return null;
        }
        PosController.TransactionType txType = (PosController.TransactionType) type;
        // A zero cashback is no cashback, as BBDeviceController.setAmount counts it.
        String cashbackMinor = cashback == null ? null : amountDigits(cashback, e);
        if (cashback != null && (cashbackMinor == null || !cashbackMinor.matches("0+")) && txType != PosController.TransactionType.CASHBACK && txType != PosController.TransactionType.GOODS
                && txType != PosController.TransactionType.SERVICES) {
            err[0] = 1;
            return null;
        }
        String out = "";
        String amountDigits = amountDigits(amount == null ? "0" : amount, e);
        if (amountDigits == null) {
            err[0] = 6;
            return null;
        }
        out += tlv("9F02", amountDigits);
        if (cashback != null) {
            String cashbackDigits = amountDigits(cashback, e);
            if (cashbackDigits == null) {
                err[0] = 7;
                return null;
            }
            out += tlv("9F03", cashbackDigits);
        }
        out += tlv("5F2A", String.format(Locale.ENGLISH, "%04d", Integer.parseInt((String) currencyCode)));
        out += tlv("5F36", toHexString((byte) e));
        out += tlv("9C", transactionTypeCode(txType));
        return out;
    }

    /** Tag names of a run of tags without lengths ("9F029F03"); empty when one is cut short. */
    static List<String> parseTlvList(String tags) {
        List<String> list = new ArrayList<String>();
        if (!isValidHex(tags)) {
            return list;
        }
        byte[] bytes = hexToBytes(tags);
        int i = 0;
        while (i < bytes.length) {
            int start = i;
            if ((bytes[i++] & 0x1F) == 0x1F) {
                while (i < bytes.length && (bytes[i] & 0x80) != 0) {
                    i++;
                }
                if (i >= bytes.length) {
                    return new ArrayList<String>();
                }
                i++;
            }
            list.add(toHexString(Arrays.copyOfRange(bytes, start, i)));
        }
        return list;
    }

    /** location (one or two bytes), rid (five bytes) and index (one byte), each optional but not all absent. */
    static boolean isValidLocation(Hashtable<String, String> map) {
        if (map == null || map.isEmpty()) {
            return false;
        }
        String location = map.get("location");
        String rid = map.get("rid");
        String index = map.get("index");
        if (location != null && (!isValidHex(location) || location.length() < 2 || location.length() > 4)) {
            return false;
        }
        if (rid != null && (!isValidHex(rid) || rid.length() != 10)) {
            return false;
        }
        if (index != null && (!isValidHex(index) || index.length() != 2)) {
            return false;
        }
        return location != null || rid != null || index != null;
    }

    /** rid (5 bytes), index (1 byte), modulus, exponent and checksum (20 bytes) present and hex. */
    static boolean isValidCapk(CapkEntry capk) {
        return capk != null && isValidHex(capk.rid) && capk.rid.length() == 10 && isValidHex(capk.index)
                && capk.index.length() == 2 && isValidHex(capk.modulus) && capk.modulus.length() > 0
                && isValidHex(capk.exponent) && capk.exponent.length() > 0 && isValidHex(capk.checksum)
                && capk.checksum.length() == 40;
    }

    /** The EMV CAPK check value: SHA-1 of rid, index, modulus and exponent. */
    static String calculateCapkChecksum(CapkEntry capk) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(hexToBytes(capk.rid));
            sha1.update(hexToBytes(capk.index));
            sha1.update(hexToBytes(capk.modulus));
            sha1.update(hexToBytes(capk.exponent));
            return toHexString(sha1.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }
}
