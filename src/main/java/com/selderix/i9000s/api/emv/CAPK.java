package com.selderix.i9000s.api.emv;

/**
 * One certification authority public key, every field as hex text: the RID, the key index, the
 * exponent, the modulus and the SHA-1 checksum.
 */
public class CAPK {
    public String rid;
    public String index;
    public String exponent;
    public String modulus;
    public String checksum;
}
