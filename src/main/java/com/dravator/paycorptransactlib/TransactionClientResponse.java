/*
 * Plain data holder for what a client is told after a card transaction: the action to take, card
 * and authorization details, response codes, amount and date, merchant and terminal identity, and
 * an optional voucher. It has no behaviour, so callers fill and read its public fields directly.
 */
package com.dravator.paycorptransactlib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionClientResponse {
    public TransactionClientActionEnum TransactionClientAction;
    public boolean IsSupervisor;
    public String Pan;
    /**
     * The authorization code, application identifier and verification method are kept as raw
     * bytes, while the other card details are strings.
     */
    public byte[] AuthorizationCode;
    public String Stan;
    public String OurReferenceNumber;
    public String ReceiptReference;
    public String ResponseCode;
    public String ResponseMessage;
    public String CardDataInputMode;
    public String CardSequenceNumber;
    public byte[] ApplicationIdentifier;
    public byte[] CardVerificationMethod;
    public String TransactionType;
    public ArrayList<String> CardApplications;
    public boolean IsCancelled;
    public Date TransactionDate;
    public long TransactionAmount;
    public boolean IsSuccessful;
    public String MerchantId;
    public String TerminalId;
    public String MerchantName;
    public String Message;
    public String DeclinedReason;
    public List<String> AdditionalData;
    public LocalVoucher Voucher;
}
