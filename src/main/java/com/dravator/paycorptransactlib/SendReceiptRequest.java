/*
 * Pairs a transaction with the receipt destination and channel for sending.
 */
package com.dravator.paycorptransactlib;

public class SendReceiptRequest {
	public Transaction Transaction;
	public Receipt Receipt;
}
