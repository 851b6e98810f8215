/*
 * Row-shaped record of one stored transaction, passed to and returned from TransactionRepository
 * and its database handler. Nearly every field is a string, including amounts and the two flags,
 * so values are held as text rather than as typed numbers or booleans. A new item is stamped with
 * the current date and time when it is constructed, and both flags start as the text form of
 * false.
 */
package com.dravator.paycorptransactlib;

public class TransactionItem {
    /**
     * Sets TransactionDateTime through DbHelpers, so a new item carries its creation time in the
     * same string format the database helpers use.
     */
    public TransactionItem() {
        this.TransactionDateTime =
                DbHelpers.dateTimeToDbString(DbHelpers.getCurrentDate());
    }

    public int Id;
    public int SequenceNumber;
    public int PreviousTransaction;
    public String Description;
    public String DeviceType;
    public String TransactionType;
    public String BudgetPeriod;
    public String TransactionDateTime;
    /**
     * This flag and Authorised hold the string that String.valueOf gives for a boolean, so readers
     * must compare text rather than test a boolean.
     */
    public String ProccessedOnline = String.valueOf(false);
    public int RetryAttempts;
    public String Authorised = String.valueOf(false);
    public String CardDataInputMode;
    public String ApplicationIdentifier;
    public String ApplicationCryptogram;
    public String ApplicationTransactionCounter;
    public String CryptogramInformationData;
    public String UnpredictableNumber;
    public String TerminalApplicationVersionNumber;
    public String IssuerAuthenticationData;
    public String TransactionStatusInformation;
    public String TerminalVerificationResult;
    public String PinKsn;
    public String PinData;
    public String SredKsn;
    public String SredData;
    public String RetrievalReferenceNumber;
    public String ResponseCode;
    public String ResponseMessage;
    public String Account;
    public String ExpiryDate;
    public String CardSequenceNumber;
    public String Cvv;
    public String ApplicationInterchangeProfile;
    public String DataAuthenticationCode;
    public String TerminalCapabilities;
    public String MaskedPan;
    public String IssuerActionCodeOnline;
    public String IssuerScriptTemplate1;
    public String IssuerScriptTemplate2;
    public String TerminalCountryCode;
    public String CardholderVerificationMethodResults;
    public String Amount;
    public String TipAmount;
    public String ApplicationUsageControl;
    public String IssuerApplicationData;
    public String MerchantId;
    public String TerminalId;
    public String AdditionalData;
}
