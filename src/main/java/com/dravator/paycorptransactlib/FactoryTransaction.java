/*
 * Holds the inputs for one transaction: its type, amount, tip, description, refund or voucher
 * details, DCC and VAS flags, and receipt options.
 */
package com.dravator.paycorptransactlib;

import java.util.ArrayList;
import java.util.List;

public class FactoryTransaction
{
	public TransactionTypesEnum CurrentTransactionType;

	public String Amount;

	public String Description;

	public List<String> AdditionalData;

	public boolean EnterAsTipPercentage;

	public boolean ManualCard;

	public String TipAmount;

	public RefundTransaction RefundTransaction;

	public boolean IsDccInitialRequest;

	public String DccInitialRefNumber;

	public boolean IsVas;

	public String ReceiptDestination;

	public boolean IsAllowPromptForGratuity;

	public NotificationReceiptType NotificationReceiptType;

	public VoucherTransaction VoucherTransaction;

	public String ModelResult;

	public String ModalSupervisorPin;

	public boolean IsResend;

	public ResendReceipt ResendReceipt;

	{
		// The instance initializer runs before any constructor body. As a result, Amount and
		// TipAmount start as the text "0.00" and AdditionalData starts as an empty list rather
		// than null.
		this.Amount = "0.00";
		this.AdditionalData = new ArrayList<String>();
		this.TipAmount = "0.00";
	}
}
