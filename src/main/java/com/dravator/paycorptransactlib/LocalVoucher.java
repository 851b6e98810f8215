/*
 * Plain holder for a voucher's PIN, message, expiry date, issuer contact number and serial number.
 */
package com.dravator.paycorptransactlib;

import java.util.Date;

public class LocalVoucher
{
	public String Pin;
	public String Message;
	public Date ExpiryDate;
	public String IssuerContactNumber;
	public String SerialNumber;
}
