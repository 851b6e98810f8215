/*
 * Collects the card and cryptogram data from an EMV transaction, mostly as raw byte arrays. The
 * masked PAN, currency, label and card sequence number are kept as strings, and the amount and
 * date use object types. The authorisation and settlement responses both embed this class.
 */
package com.dravator.paycorptransactlib;

import java.util.Date;

public class EmvBasicTransaction
{
    /**
     * AccountType and CryptogramTransactionType are primitive ints, so they read as 0 when never
     * set.
     */
    public int AccountType;

    public String CurrencyCode;

    public String MaskedPan;

    public byte[] TerminalCapabilities;

    public byte[] TransactionStatusInformation;

    public byte[] TerminalVerificationResult;

    public byte[] UnpredictableNumber;

    public byte[] CvmResults;

    public byte[] DataAuthenticationCode;

    public byte[] ApplicationTransactionCounter;

    public byte[] TerminalApplicationVersionNumber;

    //this is the first EMV DF name encountered
    public byte[] ApplicationIdentifier;

    //same label that is available on the card
    public String ApplicationLabel;

    public Date
            CryptogramDateTime;

    /**
     * A boxed Long, so the amount is null until it is assigned.
     */
    public Long CryptogramAmount;

    public byte[] ApplicationUsageControl;

    public byte[] ApplicationInterchangeProfile;

    public byte[] IssuerActionCodeOnline;

    public byte[] ApplicationCryptogram;

    public byte[] IssuerApplicationData;

    public String CardSequenceNumber;

    public byte[] CryptogramInformationData;

    public byte[] CountryCode;

    public int CryptogramTransactionType;
}
