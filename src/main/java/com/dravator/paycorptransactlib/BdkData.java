/*
 * Groups the PinBdk, EmvBdk, MagBdk and MacBdk byte arrays with their matching KSN strings.
 */
package com.dravator.paycorptransactlib;

public class BdkData {
	public byte[] PinBdk;

	public byte[] EmvBdk;

	public byte[] MagBdk;

	public byte[] MacBdk;

	public String PinKsn;

	public String EnvKsn;

	public String MagKsn;

	public String MacKsn;
}
