package com.bbpos.bbdevice001;

/** One certification authority public key of the reader, all fields as hex strings. */
public class CapkEntry {
    public String checksum;
    public String exponent;
    public String index;
    public String location;
    public String modulus;
    public String rid;
    public String size;
}
