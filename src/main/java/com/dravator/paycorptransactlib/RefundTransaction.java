/*
 * Identifies a transaction to refund by id, amount, masked PAN and retrieval reference number.
 */
package com.dravator.paycorptransactlib;

public class RefundTransaction {
    public String Id;
    public String Amount;
    public String MaskedPan;
    public String RetrievalReferenceNumber;
}
