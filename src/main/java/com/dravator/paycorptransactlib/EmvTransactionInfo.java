/*
 * Holds the amount and transaction details passed to the device through setAmount. Amount and
 * SequenceNumber are boxed, so they may be null.
 */
package com.dravator.paycorptransactlib;

import java.util.Date;

public class EmvTransactionInfo
{
    public boolean PerformTrm;

    public Long Amount;

    public Long SequenceNumber;
    public boolean IsInquiry;
    public String TranType;
    public String Currency;
    public Date DateTimeStamp;
}
