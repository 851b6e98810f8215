/*
 * Holds the pre-authorisation mandate fields printed on a receipt, all as display strings.
 */
package com.dravator.paycorptransactlib;

public class PreAuthPrintData {
    public String IdNumber;
    public String TypeId;
    public String ContractRefNo;
    public String DebtorAccount;
    public String MandateNo;
    public String MandateCode;
    public String MaxCollectionValue;
    public String CollectionValue;
}
