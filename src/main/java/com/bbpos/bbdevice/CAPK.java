package com.bbpos.bbdevice;

/**
 * A certification authority public key as the reader stores it. All fields are hex strings,
 * except location, which is the slot the reader reports for the key.
 */
public class CAPK {
	public String location;
	public String rid;
	public String index;
	public String exponent;
	public String size;
	public String modulus;
	public String checksum;

	public CAPK() {
	}
}
