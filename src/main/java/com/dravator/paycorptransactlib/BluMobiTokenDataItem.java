/*
 * One token record holding number, units, type and references, with BluMobiVasDataItemId as its
 * link field.
 */
package com.dravator.paycorptransactlib;

public class BluMobiTokenDataItem {

	public int Id;

	public String TokenNumber;

	public String Units;

	public String ReceiptNumber;

	public int BluMobiVasDataItemId;

	public String TokenType;

	public String TransactionReferenceNumber;

	public String ItemType;

	public int Order;
}
