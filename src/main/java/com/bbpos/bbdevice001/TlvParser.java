package com.bbpos.bbdevice001;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/** Reads BER-TLV data (tags and values as upper-case hex) at one level. */
public final class TlvParser {

    private TlvParser() {
    }

    public static List<TlvItem> parse(String hex) {
        if (hex == null || !HexUtil.isValidHex(hex)) {
            return new ArrayList<TlvItem>();
        }
        return parse(HexUtil.hexToBytes(hex));
    }

    /** Stops at the first item that does not fit in the data; the items before it are kept. */
    public static List<TlvItem> parse(byte[] data) {
        List<TlvItem> items = new ArrayList<TlvItem>();
        int i = 0;
        while (data != null && i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= data.length) {
                break;
            }
            String tag = HexUtil.toHexString(java.util.Arrays.copyOfRange(data, start, i));
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                if (count > 3 || i + count > data.length) {
                    break;
                }
                length = 0;
                for (int k = 0; k < count; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            } else if (length == 0x80) {
                break;
            }
            if (i + length > data.length) {
                break;
            }
            items.add(new TlvItem(tag, HexUtil.toHexString(java.util.Arrays.copyOfRange(data, i, i + length))));
            i += length;
        }
        return items;
    }

    /** The first item with this tag, or an item whose value is null. */
    public static TlvItem findTag(List<TlvItem> items, String tag) {
        for (TlvItem item : items) {
            if (item.tag.equalsIgnoreCase(tag)) {
                return item;
            }
        }
        return new TlvItem(tag, null);
    }

    /** Tag to value; a later item of the same tag replaces an earlier one. */
    public static Hashtable<String, String> decode(String hex) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (TlvItem item : parse(hex == null ? null : hex.toUpperCase(Locale.ENGLISH))) {
            table.put(item.tag, item.value);
        }
        return table;
    }
}
