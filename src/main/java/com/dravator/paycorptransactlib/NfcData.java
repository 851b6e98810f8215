/*
 * Groups the EMV data, KSN and track data strings read from an NFC card.
 */
package com.dravator.paycorptransactlib;

public class NfcData {
	public String EmvData;
	public String Ksn;
	public String TrackData;
}
