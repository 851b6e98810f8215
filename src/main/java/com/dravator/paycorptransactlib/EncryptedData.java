/*
 * The result of encryptData: the encrypted bytes, their KSN and a masked PAN.
 */
package com.dravator.paycorptransactlib;

public class EncryptedData
{
	public byte[] Data;
	public byte[] Ksn;
	public String MaskedPan;
}
