/*
 * A request a client builds to start a transaction: amount, type, references, receipt and EMV
 * options, and tip settings.
 */
package com.dravator.paycorptransactlib;

import java.util.Date;
import java.util.List;

public class TransactionClientRequest {

    /**
     * A boxed Long, so Amount can be null when unset, unlike the primitive TipAmount.
     */
    public Long Amount;

    public Date DateTimeStamp;

    public String Description;

    public TransactionTypesEnum TranType;

    public int PreviousTransaction;

    public String TransactionReference;

    public ClientTypeEnum ClientType;

    public String CustomerName;

    public boolean IsPrintReceipt;

    public LocalPrepaidMerchandise PrepaidMerchandise;

    public long TipAmount;

    public boolean IsAllowPromptForGratuity;

    public boolean EmvTerminalRiskManagement;

    public String EmvCurrency;

    public String EmvTransActionType;

    public ReceiptClientRequest ReceiptClient;

    public List<String> AdditionalData;

    public boolean IsDccInitialRequest;


    public TransactionClientRequest(){
        // Set to -1 so an untouched request differs from one explicitly given 0.
        PreviousTransaction=-1;
    }


}
