/*
 * Data carried for one card transaction: amount and tip, EMV values as raw byte arrays,
 * descriptive and response strings, enum-typed settings, and encrypted PIN and SRED blocks. It
 * also links to the terminal, voucher, prepaid merchandise and a previous transaction.
 */
package com.dravator.paycorptransactlib;

import java.util.Date;
import java.util.List;

public class Transaction {

    /**
     * Amount and TipAmount are primitive longs that default to 0, so an unset value cannot be told
     * apart from a zero one.
     */
    public long Amount;

    public byte[] ApplicationCryptogram;

    public byte[] ApplicationIdentifier;

    public byte[] ApplicationInterchangeProfile;

    public byte[] ApplicationTransactionCounter;

    public byte[] CardholderVerificationMethodResults;

    public byte[] DataAuthenticationCode;

    public byte[] IssuerActionCodeOnline;

    public byte[] IssuerApplicationData;

    public byte[] IssuerAuthenticationData;

    public byte[] IssuerScriptTemplate1;

    public byte[] IssuerScriptTemplate2;

    public byte[] TerminalApplicationVersionNumber;

    public byte[] TerminalCapabilities;

    public byte[] TerminalCountryCode;

    public byte[] TerminalVerificationResult;

    public byte[] TransactionStatusInformation;

    public byte[] UnpredictableNumber;

    public byte[] CryptogramInformationData;

    public byte[] ApplicationUsageControl;

    public TransactionTypesEnum TransactionType;

    public String CardSequenceNumber;

    public Date DateTime;

    public String Description;

    public String ExpiryDate;

    public String MaskedPan;

    public String ResponseCode;

    public String ResponseMessage;

    public String RetrievalReferenceNumber;

    public String TerminalReference;

    public String TerminalAppVersionNo;

    public String TerminalEmvOsVersionNo;

    public CurrencyCodeTypeCodeEnum Currency;

    public IsoCardDataInputModeEnum CardDataInputMode;

    public DeviceTypesEnum DeviceType;

    public long SequenceNumber;

    public long TipAmount;

    public IsoAccountTypeEnum Account;

    public DukptEncryptedData PinData;

    public DukptEncryptedData SredData;

    public String CVV;

    public boolean Authorised;

    public String MobileApplicationVersionNo;

    public Voucher Voucher;

    /**
     * Refers to another Transaction, so related transactions can be linked into a chain; null when
     * none is set.
     */
    public Transaction PreviousTransaction;

    public Terminal Terminal;

    public PrepaidMerchandise PrepaidMerchandise;

    /**
     * Starts as null; this class never creates the list.
     */
    public List<String> AdditionalData;

    public BudgetPeriodEnum BudgetPeriod;
}
