package com.bbpos.device;

/**
 * A certification authority public key as the reader lists it (hex strings).
 */
public class CapkInfo {
	public String location;
	public String rid;
	public String index;
	public String exponent;
	public String modulus;
	public String checksum;
	public String size;
}
