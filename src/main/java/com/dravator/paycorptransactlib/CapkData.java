/*
 * Stores every field as a string: Rid, Index, Modulus, Exponent, Checksum, Size and Location.
 */
package com.dravator.paycorptransactlib;

public class CapkData {
	public String Rid;
	
	public String Index;
	
	public String Modulus;
	
	public String Exponent;
	
	public String Checksum;
	
	public String Size;
	
	public String Location;
}
