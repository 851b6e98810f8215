/*
 * Flags and data describing a card read; every Boolean starts false rather than null, while the
 * track and key serial fields start null until set.
 */
package com.dravator.paycorptransactlib;

public class CardStatus {

	public Boolean Unsolicited = false;
	
	public Boolean CardPresent = false;
	
	public Boolean EmvCompatible = false;
	
	public Boolean MsrDataAvailable = false;

	public Boolean TapCardCompatible = false;

	public Boolean ManualPanEntry = false;
	
	public byte[] Track2Encrypted;
	
	public byte[] KeySerialNumber;
	
	public Track2 Track2Masked;
	
	public Boolean UseIccCard = false;
	
	public Boolean NotIccCard = false;
	
	public Boolean TimeOut = false;
}
