/*
 * Identifies a transaction whose receipt is to be resent, together with its terminal.
 */
package com.dravator.paycorptransactlib;

public class ResendReceipt {
	public String Id;
	public String Amount;
	public String MaskedPan;
	public String RetrievalReferenceNumber;
	public String TerminalId;
}
