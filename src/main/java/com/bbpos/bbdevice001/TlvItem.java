package com.bbpos.bbdevice001;

/** One BER-TLV item as hex strings; value is null when the tag was not found. */
public final class TlvItem {
    public String tag;
    public String value;

    TlvItem(String tag, String value) {
        this.tag = tag;
        this.value = value;
    }
}
