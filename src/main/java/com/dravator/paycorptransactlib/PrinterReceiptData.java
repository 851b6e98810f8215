/*
 * Bundles the transaction, voucher and pre-auth data with the terminal and merchant numbers used
 * to print a receipt.
 */
package com.dravator.paycorptransactlib;

public class PrinterReceiptData {
	public TransactionItem TransactionItem;
	public VoucherPrintData VoucherPrintData;
    public PreAuthPrintData PreAuthPrintData;
    public String TerminalId;
    public String MerchantNumber;
}
