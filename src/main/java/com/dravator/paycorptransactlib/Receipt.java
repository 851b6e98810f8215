/*
 * Says where to send a receipt and through which channel, with the card application label.
 */
package com.dravator.paycorptransactlib;

public class Receipt {
	public String Destination;
	public ReceiptChannelEnum Channel;
	public String ApplicationLabel;
}
