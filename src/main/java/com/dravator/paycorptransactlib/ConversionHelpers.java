/*
 * Translates payment data between the card-reader results, the stored TransactionItem record and
 * the Transaction object passed onward. Four builders assemble a Transaction from a
 * magnetic-stripe read, an EMV response paired with its authorisation, an EMV refund response, or
 * a DCC conversion request. Each builder sets the same fixed terminal reference, currency and
 * device type. One convert overload flattens a Transaction into a TransactionItem of strings, hex
 * text and short codes. Two other overloads read one back using the inverse helpers, so a change
 * to the string form in one direction must be mirrored in the other. The remaining static methods
 * map enums to and from text, convert hex, format dates and translate response codes, and the
 * class holds no state.
 */
package com.dravator.paycorptransactlib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Provides helper functions for converting between internally used dalnedor data objects and external transaction logging data objects
 *
 */
public class ConversionHelpers
{
    /**
     * Convert a card read result into a common @{@link Transaction} object
     *
     * @param magneticStripeReadResult the object to convert
     * @param transactionClientRequest request object
     * @param currentTerminal terminal configuration
     * @param onlinePin pin entered
     * @param accountType the type of account
     * @param sequenceNumber sequence number to use
     * @return result object for use with data persistence mechanisms
     */
    public static Transaction convertAsMagneticStripeRead(CardStatus magneticStripeReadResult,
                                                          TransactionClientRequest transactionClientRequest,
                                                          Terminal currentTerminal,
                                                          OnlinePin onlinePin,
                                                          IsoAccountTypeEnum accountType,
                                                          long sequenceNumber,
                                                          long tipAmount,
                                                          String mobileVersionNo,
                                                          String emvKernelVersionNo,
                                                          String terminalOsVersionNo
                                                          ) {
        // Builds a fresh record for a swiped card. Card data comes from the read result, and
        // amounts and description come from the client request. Every EMV chip field and every
        // host-reply field is explicitly set to null or false, since a swipe supplies no chip data
        // and nothing has been authorised yet.
        Transaction result = new Transaction();
        result.Terminal = currentTerminal;
        // Stamped with the local clock at conversion time, unlike the chip paths, which take the
        // cryptogram's date-time.
        result.DateTime = new Date(System.currentTimeMillis());
        result.SequenceNumber = sequenceNumber;
        result.Description = transactionClientRequest.Description;
        // Fixed reference shared by every builder in this class and by both TransactionItem
        // readers.
        result.TerminalReference = "MPOSApi";
        // A swipe is never linked to an earlier transaction here.
        result.PreviousTransaction = null;
        result.TransactionType = transactionClientRequest.TranType;
        // Currency is fixed to Zar whatever the request holds.
        result.Currency = CurrencyCodeTypeCodeEnum.Zar;
        result.Amount = transactionClientRequest.Amount;
        result.TipAmount = tipAmount;

        // Mask the PAN here unless the reader already delivered it masked
        String pan = magneticStripeReadResult.Track2Masked.Pan;
        // A null PAN leaves MaskedPan unset, so createMaskedPan is never reached with null; that
        // matters because it reads the length without a null check.
        if (pan != null) {
            // A PAN containing 'f' or '*' is taken as already masked and stored unchanged.
            // Otherwise createMaskedPan masks it, e.g. "1234567890123456" becomes
            // "123456*****23456". A PAN that is neither 16 nor 19 characters makes MaskedPan null.
            if (!pan.contains("f") && !magneticStripeReadResult.Track2Masked.Pan.contains("*")) {
                result.MaskedPan = createMaskedPan(magneticStripeReadResult.Track2Masked.Pan);
            } else {
                result.MaskedPan = magneticStripeReadResult.Track2Masked.Pan;
            }
        }

        // Account type comes from the caller's argument, not from the request.
        result.Account = accountType;
        result.BudgetPeriod = null;
        // A request without prepaid merchandise passes null through convert and the field stays
        // null.
        result.PrepaidMerchandise = convert(transactionClientRequest.PrepaidMerchandise);

        // For a swipe, the encrypted track 2 and its key serial number always travel together as
        // SredData.
        result.SredData = new DukptEncryptedData();
        result.SredData.Data = magneticStripeReadResult.Track2Encrypted;
        result.SredData.Ksn = magneticStripeReadResult.KeySerialNumber;

        // PinData is null when no PIN object was supplied or PIN entry was cancelled. The null
        // test short-circuits before Canceled is read, so a null onlinePin is allowed.
        result.PinData = onlinePin == null || onlinePin.Canceled ? null : new DukptEncryptedData();

        // The PIN block and its KSN are filled only when the line above created the container.
        if (result.PinData != null) {
            result.PinData.Data = onlinePin.OnlinePinData;
            result.PinData.Ksn = onlinePin.OnlinePinKsn;
        }

        // This entry mode is what the stored record later writes out as "MagneticStripeRead".
        result.CardDataInputMode = IsoCardDataInputModeEnum.MagneticStripeRead;
        result.DeviceType = DeviceTypesEnum.MswipeWisepad;
        result.ApplicationCryptogram = null;
        result.ApplicationIdentifier = null;
        result.ApplicationInterchangeProfile = null;
        result.ApplicationTransactionCounter = null;
        result.CryptogramInformationData = null;
        result.IssuerApplicationData = null;
        result.TerminalApplicationVersionNumber = null;
        result.TerminalVerificationResult = null;
        result.UnpredictableNumber = null;
        result.CardholderVerificationMethodResults = null;
        result.TerminalCountryCode = null;
        result.TerminalCapabilities = null;
        result.CVV = null;
        result.ExpiryDate = null;
        result.DataAuthenticationCode = null;
        result.IssuerActionCodeOnline = null;
        // Version strings are copied through without any checks.
        result.MobileApplicationVersionNo = mobileVersionNo;
        result.TerminalAppVersionNo = emvKernelVersionNo;
        result.TerminalEmvOsVersionNo = terminalOsVersionNo;
        // Starts unauthorised, with no response code, message or reference; those belong to a
        // later host reply.
        result.Authorised = false;
        result.ResponseCode = null;
        result.ResponseMessage = null;
        result.RetrievalReferenceNumber = null;
        result.IssuerAuthenticationData = null;
        result.IssuerScriptTemplate1 = null;
        result.IssuerScriptTemplate2 = null;
        result.ApplicationUsageControl = null;
        result.TransactionStatusInformation = null;
        result.CardSequenceNumber = null;
        result.Voucher = null;
        // The request's AdditionalData list is assigned directly, so later changes to that list
        // show up in this record too.
        result.AdditionalData = transactionClientRequest.AdditionalData;

        return result;
    }

    /**
     * Copies the seven product fields one to one. A null product gives null, which every builder
     * relies on when the request has no prepaid merchandise.
     */
    public static PrepaidMerchandise convert(LocalPrepaidMerchandise voucherProduct)
    {
        if (voucherProduct == null) return null;

        PrepaidMerchandise result = new PrepaidMerchandise();
        result.ProviderId = voucherProduct.ProviderId;
        result.ProviderName = voucherProduct.ProviderName;
        result.Description = voucherProduct.Description;
        result.NetworkId = voucherProduct.NetworkId;
        result.ProductId = voucherProduct.ProductId;
        result.ProductValue = voucherProduct.ProductValue;
        result.ProductType = voucherProduct.ProductType;

        return result;
    }

    /**
     * Null and any unlisted value fall back to "Default". Compare convert(IsoAccountTypeEnum),
     * which returns an empty string for null.
     */
    public static String toString(IsoAccountTypeEnum accountTypeEnum)
    {
        if (accountTypeEnum == null) return "Default";
        else if (accountTypeEnum == IsoAccountTypeEnum.Default) return "Default";
        else if (accountTypeEnum == IsoAccountTypeEnum.Savings) return "Savings";
        else if (accountTypeEnum == IsoAccountTypeEnum.Cheque) return "Cheque";
        else if (accountTypeEnum == IsoAccountTypeEnum.Credit) return "Credit";
        else if (accountTypeEnum == IsoAccountTypeEnum.Universal) return "Universal";
        else if (accountTypeEnum == IsoAccountTypeEnum.Investment) return "Investment";

        return "Default";
    }

    /**
     * Gives the current instant. dateTimeToDbString uses it in place of a null date.
     */
    public static Date getCurrentDate()
    {
        return new Date(System.currentTimeMillis());
    }

    /**
     * Get the EMV transaction type code for emv commands based off the specific @{@link FactoryTransaction}
     * @param factoryTransaction factory transaction object
     * @return translation to EMV transaction type
     */
    public static String emvTransactionTypeCode(FactoryTransaction factoryTransaction)
    {
        //prepaid merchandise is still valued as purchases for emv type codes
        //additional data carrying a mandate (ContractReferenceNumber) uses type code '31'
        if (factoryTransaction.CurrentTransactionType == TransactionTypesEnum.Purchase)
        {
            // For a purchase the code is "31" only when the first AdditionalData entry contains
            // ContractReferenceNumber. A null list, an empty list or any other first entry gives
            // "00".
            if (factoryTransaction.AdditionalData != null)
            {
                // Only the first element is inspected, and the size test runs first so an empty
                // list never reaches get(0).
                if (factoryTransaction.AdditionalData.size() > 0 && factoryTransaction.AdditionalData.get(0).contains("ContractReferenceNumber"))
                    return "31";
                return "00";
            }
            return "00";
        }
        else if (factoryTransaction.CurrentTransactionType == TransactionTypesEnum.PurchasePrepaidMerchandise)
        {
            // Prepaid merchandise follows exactly the same rule as a plain purchase.
            if (factoryTransaction.AdditionalData != null)
            {
                if (factoryTransaction.AdditionalData.size() > 0 && factoryTransaction.AdditionalData.get(0).contains("ContractReferenceNumber"))
                    return "31";
                return "00";
            }
            return "00";
        }
        else if (factoryTransaction.CurrentTransactionType == TransactionTypesEnum.RefundCompletion)
        {
            // Refund completion is the only branch that returns "20".
            return "20";
        }
        else if (factoryTransaction.CurrentTransactionType == TransactionTypesEnum.VoidTransaction)
        {
            // A void gives "00" without looking at AdditionalData.
            return "00";
        }
        else if (factoryTransaction.CurrentTransactionType == TransactionTypesEnum.PreAuthT3)
        {
            // PreAuthT3 always gives "31", whatever AdditionalData holds.
            return "31";
        }
        else
        {
            // Every other type, such as Refund, PurchaseCompletion, TimeoutReversal or the mandate
            // types, uses the same first-entry rule as a purchase.
            if (factoryTransaction.AdditionalData != null)
            {
                if (factoryTransaction.AdditionalData.size() > 0 && factoryTransaction.AdditionalData.get(0).contains("ContractReferenceNumber"))
                    return "31";
                return "00";
            }
            return "00";
        }
    }

    public static Transaction convertAsIntegratedCircuitCard(EmvTransactionResponse emvTransactionResponse,
        IsoAccountTypeEnum accountType, TransactionClientRequest transactionClientRequest, Terminal currentTerminal, Transaction authorisationTransaction,
                                                             long transactionSequenceNumber,
                                                             long tipAmount,
                                                             String mobileAppVersionNo,
                                                             String transactionAppVersionNo,
                                                             String terminalOsVersionNo) {
        // Builds the completion record after an EMV authorisation. Chip data comes from the
        // response's BasicTransaction. Host outcome, encrypted PIN and card data, budget period
        // and issuer scripts are copied from authorisationTransaction, which must be non-null
        // because its fields are read directly.
        Transaction result = new Transaction();
        result.Terminal = currentTerminal;
        // Uses the cryptogram's date-time rather than the device clock.
        result.DateTime = emvTransactionResponse.AuthorisationResponse.BasicTransaction.CryptogramDateTime;
        result.SequenceNumber = transactionSequenceNumber;
        result.Description = transactionClientRequest.Description;
        result.TerminalReference = "MPOSApi";
        // Links this completion to its authorisation record.
        result.PreviousTransaction = authorisationTransaction;
        // Only a Purchase request maps to PurchaseCompletion. Every other request type,
        // PurchasePrepaidMerchandise included, becomes RefundCompletion.
        result.TransactionType = transactionClientRequest.TranType == TransactionTypesEnum.Purchase ?
                TransactionTypesEnum.PurchaseCompletion : TransactionTypesEnum.RefundCompletion;
        result.Currency = CurrencyCodeTypeCodeEnum.Zar;
        result.Amount = transactionClientRequest.Amount;
        result.TipAmount = tipAmount;
        // The masked PAN is taken from the chip response as it is, null included.
        result.MaskedPan = emvTransactionResponse.AuthorisationResponse.BasicTransaction.MaskedPan != null ? emvTransactionResponse.AuthorisationResponse.BasicTransaction.MaskedPan : null;
        result.Account = accountType;
        // Budget period is inherited from the authorisation rather than taken from the request.
        result.BudgetPeriod = authorisationTransaction.BudgetPeriod;
        result.PrepaidMerchandise = convert(transactionClientRequest.PrepaidMerchandise);
        result.CardDataInputMode = IsoCardDataInputModeEnum.IntegratedCircuitCard;
        result.DeviceType = DeviceTypesEnum.MswipeWisepad;

        result.ApplicationCryptogram = emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationCryptogram;
        result.ApplicationIdentifier = emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationIdentifier;
        result.ApplicationTransactionCounter = emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationTransactionCounter;
        result.CryptogramInformationData = emvTransactionResponse.AuthorisationResponse.BasicTransaction.CryptogramInformationData;
        result.IssuerApplicationData = emvTransactionResponse.AuthorisationResponse.BasicTransaction.IssuerApplicationData;
        result.TerminalApplicationVersionNumber = emvTransactionResponse.AuthorisationResponse.BasicTransaction.TerminalApplicationVersionNumber;
        result.TerminalVerificationResult = emvTransactionResponse.AuthorisationResponse.BasicTransaction.TerminalVerificationResult;
        result.UnpredictableNumber = emvTransactionResponse.AuthorisationResponse.BasicTransaction.UnpredictableNumber;
        // Issuer authentication data comes from the authorisation reply, not from the chip
        // response like the fields just above.
        result.IssuerAuthenticationData = authorisationTransaction.IssuerAuthenticationData;

        //most values are taken from the authorisation transaction
        result.Authorised = authorisationTransaction.Authorised;
        // Reuses the authorisation's encrypted PIN and card-data containers by reference rather
        // than building new ones.
        result.PinData = authorisationTransaction.PinData;
        result.SredData = authorisationTransaction.SredData;
        result.ResponseCode = authorisationTransaction.ResponseCode;
        result.ResponseMessage = authorisationTransaction.ResponseMessage;
        result.RetrievalReferenceNumber = authorisationTransaction.RetrievalReferenceNumber;
        result.IssuerScriptTemplate1 = authorisationTransaction.IssuerScriptTemplate1;
        result.IssuerScriptTemplate2 = authorisationTransaction.IssuerScriptTemplate2;

        //from the basic transaction of the cryptogram
        result.CardholderVerificationMethodResults = emvTransactionResponse.AuthorisationResponse.BasicTransaction.CvmResults;
        result.IssuerActionCodeOnline = emvTransactionResponse.AuthorisationResponse.BasicTransaction.IssuerActionCodeOnline;

        // Chip transactions carry no CVV or expiry date.
        result.CVV = null;
        result.ExpiryDate = null;

        result.TerminalCapabilities = emvTransactionResponse.AuthorisationResponse.BasicTransaction.TerminalCapabilities;
        result.TerminalCountryCode = emvTransactionResponse.AuthorisationResponse.BasicTransaction.CountryCode;
        result.ApplicationInterchangeProfile = emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationInterchangeProfile;
        result.DataAuthenticationCode = emvTransactionResponse.AuthorisationResponse.BasicTransaction.DataAuthenticationCode;
        result.ApplicationUsageControl = emvTransactionResponse.AuthorisationResponse.BasicTransaction.ApplicationUsageControl;
        result.CardSequenceNumber = emvTransactionResponse.AuthorisationResponse.BasicTransaction.CardSequenceNumber;
        result.TransactionStatusInformation = emvTransactionResponse.AuthorisationResponse.BasicTransaction.TransactionStatusInformation;
        // Set the App Versions
        result.MobileApplicationVersionNo = mobileAppVersionNo;
        result.TerminalAppVersionNo = transactionAppVersionNo;
        result.TerminalEmvOsVersionNo = terminalOsVersionNo;

        // A completion carries no voucher, and AdditionalData is taken from the request list
        // directly.
        result.Voucher = null;
        result.AdditionalData = transactionClientRequest.AdditionalData;

        return result;
    }

    /**
     * Maps the four listed local account types. Any other value, null included, becomes Default,
     * because every == comparison against null fails.
     */
    public static IsoAccountTypeEnum convert(AccountTypeEnum accountType)
    {
        if (accountType == AccountTypeEnum.ChequeDebit) return IsoAccountTypeEnum.Cheque;
        else if (accountType == AccountTypeEnum.Credit) return IsoAccountTypeEnum.Credit;
        else if (accountType == AccountTypeEnum.Default) return IsoAccountTypeEnum.Default;
        else if (accountType == AccountTypeEnum.Savings) return IsoAccountTypeEnum.Savings;

        return IsoAccountTypeEnum.Default;
    }

    public static IsoAccountTypeEnum convert(int accountType)
    {
        // Delegates to IsoAccountTypeEnum.fromInt, which decides how unknown numbers are handled.
        return IsoAccountTypeEnum.fromInt(accountType);
    }

    public static Transaction convertForRefund(EmvAuthorisationResponse emvAuthorisationResponse,IsoAccountTypeEnum accountType,
        TransactionClientRequest transactionClientRequest, Terminal currentTerminal,
                                               long transactionSequenceNumber,
                                               long tipAmount,
                                               String mobileAppVersionNo,
                                               String transactionAppVersion,
                                               String terminalOsVersion) {
        // Builds a refund record straight from the EMV authorisation response, with no prior
        // transaction. Unlike the completion builder, the encrypted PIN and card data come from
        // the response itself, and every host-reply field starts empty.
        Transaction result = new Transaction();
        result.Terminal = currentTerminal;
        result.DateTime = emvAuthorisationResponse.BasicTransaction.CryptogramDateTime;
        result.SequenceNumber = transactionSequenceNumber;
        result.Description = transactionClientRequest.Description;
        result.TerminalReference = "MPOSApi";
        result.PreviousTransaction = null;
        // The request's type is kept as it is, not mapped to a completion type.
        result.TransactionType = transactionClientRequest.TranType;
        result.Currency = CurrencyCodeTypeCodeEnum.Zar;
        result.Amount = transactionClientRequest.Amount;
        result.TipAmount = tipAmount;
        result.MaskedPan = emvAuthorisationResponse.BasicTransaction.MaskedPan != null ? emvAuthorisationResponse.BasicTransaction.MaskedPan : null;
        result.Account = accountType;
        result.BudgetPeriod = null;
        result.PrepaidMerchandise = convert(transactionClientRequest.PrepaidMerchandise);

        result.SredData = new DukptEncryptedData();
        result.SredData.Data = emvAuthorisationResponse.SredData;
        result.SredData.Ksn = emvAuthorisationResponse.SredKsn;

        // A PIN container is always created here, even when PinBlock and PinKsn are null. PinData
        // is therefore never null on a refund, and null arrays inside it are stored as null hex
        // strings.
        result.PinData = new DukptEncryptedData();
        result.PinData.Data = emvAuthorisationResponse.PinBlock;
        result.PinData.Ksn = emvAuthorisationResponse.PinKsn;

        result.CardDataInputMode = IsoCardDataInputModeEnum.IntegratedCircuitCard;
        result.DeviceType = DeviceTypesEnum.MswipeWisepad;

        result.ApplicationCryptogram = emvAuthorisationResponse.BasicTransaction.ApplicationCryptogram;
        result.ApplicationIdentifier = emvAuthorisationResponse.BasicTransaction.ApplicationIdentifier;
        result.ApplicationInterchangeProfile = emvAuthorisationResponse.BasicTransaction.ApplicationInterchangeProfile;
        result.ApplicationTransactionCounter = emvAuthorisationResponse.BasicTransaction.ApplicationTransactionCounter;
        result.CryptogramInformationData = emvAuthorisationResponse.BasicTransaction.CryptogramInformationData;
        result.IssuerApplicationData = emvAuthorisationResponse.BasicTransaction.IssuerApplicationData;
        result.TerminalApplicationVersionNumber = emvAuthorisationResponse.BasicTransaction.TerminalApplicationVersionNumber;
        result.TerminalVerificationResult = emvAuthorisationResponse.BasicTransaction.TerminalVerificationResult;
        result.UnpredictableNumber = emvAuthorisationResponse.BasicTransaction.UnpredictableNumber;
        result.CardholderVerificationMethodResults = emvAuthorisationResponse.BasicTransaction.CvmResults;
        result.TerminalCountryCode = emvAuthorisationResponse.BasicTransaction.CountryCode;
        result.TerminalCapabilities = emvAuthorisationResponse.BasicTransaction.TerminalCapabilities;
        result.DataAuthenticationCode = emvAuthorisationResponse.BasicTransaction.DataAuthenticationCode;
        result.ApplicationUsageControl = emvAuthorisationResponse.BasicTransaction.ApplicationUsageControl;
        result.IssuerActionCodeOnline = emvAuthorisationResponse.BasicTransaction.IssuerActionCodeOnline;
        result.CardSequenceNumber = emvAuthorisationResponse.BasicTransaction.CardSequenceNumber;
        result.TransactionStatusInformation = emvAuthorisationResponse.BasicTransaction.TransactionStatusInformation;
        result.CVV = null;
        result.ExpiryDate = null;


        // Set the App Versions
        result.MobileApplicationVersionNo = mobileAppVersionNo;
        result.TerminalAppVersionNo = transactionAppVersion;
        result.TerminalEmvOsVersionNo = terminalOsVersion;

        // A refund starts unauthorised, with no host reply data.
        result.Authorised = false;
        result.ResponseCode = null;
        result.ResponseMessage = null;
        result.RetrievalReferenceNumber = null;
        result.IssuerAuthenticationData = null;
        result.IssuerScriptTemplate1 = null;
        result.IssuerScriptTemplate2 = null;
        result.Voucher = null;
        result.AdditionalData = transactionClientRequest.AdditionalData;

        return result;
    }

    public static Transaction convertForDccConversionRequest(EncryptedData encryptedData,
                                                             IsoAccountTypeEnum accountType,
                                                             TransactionClientRequest transactionClientRequest,
                                                             Terminal currentTerminal,
                                                             long transactionSequenceNumber,
                                                             long tipAmount,
                                                             String mobileAppVersionNo,
                                                             String emvKernelVersionNo,
                                                             String terminalOsVersionNo) {
        // Builds the record for a DCC conversion request from the encrypted card data alone.
        // DateTime, PinData and the chip fields are never assigned here, so they keep whatever
        // defaults Transaction gives them.
        Transaction result = new Transaction();
        result.Terminal = currentTerminal;
        result.SequenceNumber = transactionSequenceNumber;
        result.Description = transactionClientRequest.Description;
        result.TerminalReference = "MPOSApi";
        result.PreviousTransaction = null;
        result.TransactionType = transactionClientRequest.TranType;
        result.Currency = CurrencyCodeTypeCodeEnum.Zar;
        result.Amount = transactionClientRequest.Amount;
        result.TipAmount = tipAmount;
        // The masked PAN is taken from the encrypted data as it is, null included.
        result.MaskedPan = encryptedData.MaskedPan != null ? encryptedData.MaskedPan : null;
        result.Account = accountType;
        result.BudgetPeriod = null;
        result.PrepaidMerchandise = convert(transactionClientRequest.PrepaidMerchandise);

        // The encrypted block's Data and Ksn become SredData.
        result.SredData = new DukptEncryptedData();
        result.SredData.Data = encryptedData.Data;
        result.SredData.Ksn = encryptedData.Ksn;

        result.CardDataInputMode = IsoCardDataInputModeEnum.IntegratedCircuitCard;
        result.DeviceType = DeviceTypesEnum.MswipeWisepad;

        result.CVV = null;
        result.ExpiryDate = null;

        //Set the App Version Numbers
        result.MobileApplicationVersionNo = mobileAppVersionNo;
        // The EMV kernel version argument is stored in TerminalAppVersionNo, the same field the
        // other builders use for it.
        result.TerminalAppVersionNo = emvKernelVersionNo;
        result.TerminalEmvOsVersionNo = terminalOsVersionNo;

        result.Authorised = false;
        result.ResponseCode = null;
        result.ResponseMessage = null;
        result.RetrievalReferenceNumber = null;
        result.IssuerAuthenticationData = null;
        result.IssuerScriptTemplate1 = null;
        result.IssuerScriptTemplate2 = null;
        result.Voucher = null;
        result.AdditionalData = transactionClientRequest.AdditionalData;

        return result;
    }

    /**
     * Copies five voucher fields into the local form; a null voucher gives null.
     */
    public static LocalVoucher convert(Voucher voucher)
    {
        if (voucher == null) return null;

        LocalVoucher result = new LocalVoucher();
        result.ExpiryDate = voucher.ExpiryDate;
        result.IssuerContactNumber = voucher.IssuerContactNumber;
        result.Message = voucher.Message;
        result.Pin = voucher.Pin;
        result.SerialNumber = voucher.SerialNumber;

        return result;
    }

    public static TransactionTypesEnum transactionTypeFromString(String transactionTypeEnum)
    {
        // Decodes the short type codes written by transactionTypesToString, and null gives null.
        // Matching is case-sensitive, unlike the other string parsers here, so a lowercase "p" is
        // not recognised.
        if (transactionTypeEnum == null) return null;

        if (transactionTypeEnum.equals("P")) return TransactionTypesEnum.Purchase;
        else if (transactionTypeEnum.equals("PC")) return TransactionTypesEnum.PurchaseCompletion;
        else if (transactionTypeEnum.equals("PP")) return TransactionTypesEnum.PurchasePrepaidMerchandise;
        else if (transactionTypeEnum.equals("V")) return TransactionTypesEnum.VoidTransaction;
        else if (transactionTypeEnum.equals("R")) return TransactionTypesEnum.Refund;
        else if (transactionTypeEnum.equals("RC")) return TransactionTypesEnum.RefundCompletion;
        else if (transactionTypeEnum.equals("TR")) return TransactionTypesEnum.TimeoutReversal;

        // An unrecognised code becomes Purchase. Types that transactionTypesToString cannot
        // express, such as PreAuthT3, were stored as "P" and so also come back as Purchase.
        return TransactionTypesEnum.Purchase;
    }

    public static IsoAccountTypeEnum accountTypeEnumFromString(String accountTypeEnum)
    {
        // Names are matched case-insensitively with an English locale, so lowercasing does not
        // depend on the device's default locale. Null and unknown names give Default.
        if (accountTypeEnum == null) return IsoAccountTypeEnum.Default;

        if (accountTypeEnum.toLowerCase(Locale.ENGLISH).equals("default")) return IsoAccountTypeEnum.Default;
        else if (accountTypeEnum.toLowerCase(Locale.ENGLISH).equals("savings")) return IsoAccountTypeEnum.Savings;
        else if (accountTypeEnum.toLowerCase(Locale.ENGLISH).equals("cheque")) return IsoAccountTypeEnum.Cheque;
        else if (accountTypeEnum.toLowerCase(Locale.ENGLISH).equals("credit")) return IsoAccountTypeEnum.Credit;
        else if (accountTypeEnum.toLowerCase(Locale.ENGLISH).equals("universal")) return IsoAccountTypeEnum.Universal;
        else if (accountTypeEnum.toLowerCase(Locale.ENGLISH).equals("investment")) return IsoAccountTypeEnum.Investment;

        return IsoAccountTypeEnum.Default;
    }

    public static BudgetPeriodEnum budgetPeriodFromString(String budgetPeriodEnum)
    {
        // Case-insensitive inverse of budgetPeriodToString. Null or unknown text gives Straight,
        // so a period stored as null comes back as Straight.
        if (budgetPeriodEnum == null) return BudgetPeriodEnum.Straight;

        if (budgetPeriodEnum.toLowerCase(Locale.ENGLISH).equals("straight")) return BudgetPeriodEnum.Straight;
        else if (budgetPeriodEnum.toLowerCase(Locale.ENGLISH).equals("threemonths")) return BudgetPeriodEnum.ThreeMonths;
        else if (budgetPeriodEnum.toLowerCase(Locale.ENGLISH).equals("sixmonths")) return BudgetPeriodEnum.SixMonths;
        else if (budgetPeriodEnum.toLowerCase(Locale.ENGLISH).equals("twelvemonths")) return BudgetPeriodEnum.TwelveMonths;
        else if (budgetPeriodEnum.toLowerCase(Locale.ENGLISH).equals("twentyfourmonths")) return BudgetPeriodEnum.TwentyFourMonths;

        return BudgetPeriodEnum.Straight;
    }

    public static IsoCardDataInputModeEnum isoCardDataInputModeFromString(String isoCardDataInputMode)
    {
        // Case-insensitive inverse of cardDataInputModeToString; null and unknown text give
        // Unknown.
        if (isoCardDataInputMode == null) return IsoCardDataInputModeEnum.Unknown;

        if (isoCardDataInputMode.toLowerCase(Locale.ENGLISH).equals("integratedcircuitcard")) return IsoCardDataInputModeEnum.IntegratedCircuitCard;
        else if (isoCardDataInputMode.toLowerCase(Locale.ENGLISH).equals("magneticstriperead")) return IsoCardDataInputModeEnum.MagneticStripeRead;
        else if (isoCardDataInputMode.toLowerCase(Locale.ENGLISH).equals("keyentered")) return IsoCardDataInputModeEnum.KeyEntered;
        else if (isoCardDataInputMode.toLowerCase(Locale.ENGLISH).equals("unknown")) return IsoCardDataInputModeEnum.Unknown;

        return IsoCardDataInputModeEnum.Unknown;
    }

    public static DeviceTypesEnum deviceTypesFromString(String deviceType)
    {
        // Ignores its argument and always returns the single device type this code uses.
        if (deviceType == null) return DeviceTypesEnum.MswipeWisepad;

        return DeviceTypesEnum.MswipeWisepad;
    }

    private static List<String> convertToList(String value) {
        // Wraps one stored value as a one-element list. Null gives an empty list, so
        // AdditionalData is never null after reading a TransactionItem.
        if (value == null)
            return new ArrayList<>();

        List<String> result = new ArrayList<String>();
        result.add(value);

        return result;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        // Writes two lower-case hex digits per byte, and null gives null. Masking with 0xff turns
        // negative bytes into 0 to 255 so each prints as exactly two digits, e.g. {0x1F,
        // (byte)0xA0} gives "1fa0". An empty array gives an empty string.
        if(bytes == null) return null;

        StringBuilder builder = new StringBuilder();
        for (byte b : bytes)
        {
            builder.append(String.format("%02x", b&0xff));
        }

        return builder.toString();
    }

    public static byte[] hexStringToByteArray(String hexString)
    {
        // Inverse of byteArrayToHexString; null gives null.
        if (hexString == null) return null;

        // Bytes are read two characters at a time, so empty and odd-length strings give null, e.g.
        // "abc" gives null.
        if ((hexString.length() % 2 != 0) || hexString.length() == 0) return null;

        try
        {
            byte[] data = new byte[hexString.length() / 2];

            for (int i = 0; i < hexString.length(); i += 2)
            {
                // Each pair is decoded as a hex literal and narrowed to a byte, e.g. "a0" decodes
                // to 160 and byteValue makes it -96. Upper- and lower-case digits both work.
                data[i / 2] = Integer.decode("0x" + hexString.charAt(i) + hexString.charAt(i + 1)).byteValue();
            }

            return data;

        }
        catch (NumberFormatException e)
        {
            // A pair that is not hex, such as "zz", stops decoding and returns an empty array
            // rather than null. Callers can therefore see three outcomes: null, empty, or the
            // decoded bytes.
            return new byte[0];
        }
    }

    /**
     * Convertor used to convert a stored TransactionItem back into a Transaction
     *
     * @param transactionItem the temporary object
     * @param currentTerminal the current terminal for the user
     * @param previousTransaction the linked previous transaction
     * @return a transaction object to use offline or online
     */
    public static Transaction convert(TransactionItem transactionItem,
                                      Terminal currentTerminal,
                                      Transaction previousTransaction,
                                      long transactionSequenceNumber,
                                      String mobileAppVersionNo,
                                      String transactionAppVersionNo,
                                      String terminalOsVersionNo) {
        // Rebuilds a Transaction from a stored TransactionItem, using the caller's sequence number
        // and previous transaction instead of stored ones. Each field is parsed with the inverse
        // of the helper convert(Transaction, ...) used to write it.
        Transaction result = new Transaction();
        result.Terminal = currentTerminal;
        // convertDateFromString needs a non-null string and returns null when the text cannot be
        // parsed.
        result.DateTime = convertDateFromString(transactionItem.TransactionDateTime);
        result.SequenceNumber = transactionSequenceNumber;
        result.Description = transactionItem.Description;
        result.TerminalReference = "MPOSApi";
        result.PreviousTransaction = previousTransaction;
        result.TransactionType = transactionTypeFromString(transactionItem.TransactionType);
        result.Currency = CurrencyCodeTypeCodeEnum.Zar;
        // Amounts and tips are parsed from their stored text by Helpers.stringToLong.
        result.Amount = Helpers.stringToLong(transactionItem.Amount);
        result.TipAmount = Helpers.stringToLong(transactionItem.TipAmount);
        result.MaskedPan = transactionItem.MaskedPan;
        result.Account = accountTypeEnumFromString(transactionItem.Account);
        result.BudgetPeriod = budgetPeriodFromString(transactionItem.BudgetPeriod);

        //Ignoring Prepaid Merchandise for now

        if (transactionItem.SredData != null) {
            // The encrypted card and PIN containers are rebuilt only when their data text is
            // present; a stored KSN without data is dropped.
            result.SredData = new DukptEncryptedData();
            result.SredData.Data = ConversionHelpers.hexStringToByteArray(transactionItem.SredData);
            result.SredData.Ksn = ConversionHelpers.hexStringToByteArray(transactionItem.SredKsn);
        }

        if (transactionItem.PinData != null) {
            result.PinData = new DukptEncryptedData();
            result.PinData.Data = ConversionHelpers.hexStringToByteArray(transactionItem.PinData);
            result.PinData.Ksn = ConversionHelpers.hexStringToByteArray(transactionItem.PinKsn);
        }

        result.CardDataInputMode = isoCardDataInputModeFromString(transactionItem.CardDataInputMode);
        result.DeviceType = deviceTypesFromString(transactionItem.DeviceType);
        // Every EMV field goes through hexStringToByteArray. A null or empty stored string becomes
        // null, and malformed hex becomes an empty array.
        result.ApplicationCryptogram = ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationCryptogram);
        result.ApplicationIdentifier = ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationIdentifier);
        result.ApplicationInterchangeProfile = ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationInterchangeProfile);
        result.ApplicationTransactionCounter = ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationTransactionCounter);
        result.CryptogramInformationData = ConversionHelpers.hexStringToByteArray(transactionItem.CryptogramInformationData);
        result.IssuerApplicationData = ConversionHelpers.hexStringToByteArray(transactionItem.IssuerApplicationData);
        result.TerminalApplicationVersionNumber = ConversionHelpers.hexStringToByteArray(transactionItem.TerminalApplicationVersionNumber);
        result.TerminalVerificationResult = ConversionHelpers.hexStringToByteArray(transactionItem.TerminalVerificationResult);
        result.UnpredictableNumber = ConversionHelpers.hexStringToByteArray(transactionItem.UnpredictableNumber);
        result.CardholderVerificationMethodResults = ConversionHelpers.hexStringToByteArray(transactionItem.CardholderVerificationMethodResults);
        result.TerminalCountryCode = ConversionHelpers.hexStringToByteArray(transactionItem.TerminalCountryCode);
        result.TerminalCapabilities = ConversionHelpers.hexStringToByteArray(transactionItem.TerminalCapabilities);
        // CVV and expiry date are stored as plain text and copied straight through.
        result.CVV = transactionItem.Cvv;
        result.ExpiryDate = transactionItem.ExpiryDate;
        result.DataAuthenticationCode = ConversionHelpers.hexStringToByteArray(transactionItem.DataAuthenticationCode);
        result.IssuerActionCodeOnline =  ConversionHelpers.hexStringToByteArray(transactionItem.IssuerActionCodeOnline);

        result.MobileApplicationVersionNo = mobileAppVersionNo;
        result.TerminalAppVersionNo = transactionAppVersionNo;
        result.TerminalEmvOsVersionNo = terminalOsVersionNo;

        // Boolean.parseBoolean is true only for "true" in any case; null or any other text reads
        // as false.
        result.Authorised = Boolean.parseBoolean(transactionItem.Authorised);
        result.ResponseCode = transactionItem.ResponseCode;
        result.ResponseMessage = transactionItem.ResponseMessage;
        result.RetrievalReferenceNumber = transactionItem.RetrievalReferenceNumber;
        result.IssuerAuthenticationData = ConversionHelpers.hexStringToByteArray(transactionItem.IssuerAuthenticationData);
        result.IssuerScriptTemplate1 = ConversionHelpers.hexStringToByteArray(transactionItem.IssuerScriptTemplate1);
        result.IssuerScriptTemplate2 = ConversionHelpers.hexStringToByteArray(transactionItem.IssuerScriptTemplate2);

        result.ApplicationUsageControl =  ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationUsageControl);
        result.TransactionStatusInformation =  ConversionHelpers.hexStringToByteArray(transactionItem.TransactionStatusInformation);
        result.CardSequenceNumber = transactionItem.CardSequenceNumber;

        // Prepaid merchandise and voucher are not stored, so they always come back null.
        result.PrepaidMerchandise = null;
        result.Voucher = null;

        // Only one AdditionalData entry is ever stored, so this list holds at most one element.
        result.AdditionalData = convertToList(transactionItem.AdditionalData);

        return result;
    }


    public static Transaction convert(TransactionItem transactionItem, Terminal currentTerminal,
        String mobileAppVersionNo,
        String transactionAppVersionNo,
        String terminalOsVersionNo) {
        // Same rebuild as the overload above, except the sequence number comes from the stored
        // item and PreviousTransaction is never assigned.
        Transaction result = new Transaction();
        result.Terminal = currentTerminal;
        result.DateTime = convertDateFromString(transactionItem.TransactionDateTime);
        // Uses the stored int sequence number, widened to long.
        result.SequenceNumber = transactionItem.SequenceNumber;
        result.Description = transactionItem.Description;
        result.TerminalReference = "MPOSApi";
        result.TransactionType = transactionTypeFromString(transactionItem.TransactionType);
        result.Currency = CurrencyCodeTypeCodeEnum.Zar;
        result.Amount = Helpers.stringToLong(transactionItem.Amount);
        result.TipAmount = Helpers.stringToLong(transactionItem.TipAmount);
        result.MaskedPan = transactionItem.MaskedPan;
        result.Account = accountTypeEnumFromString(transactionItem.Account);
        result.BudgetPeriod = budgetPeriodFromString(transactionItem.BudgetPeriod);

        //Ignoring Prepaid Merchandise for now

        if (transactionItem.SredData != null) {
            result.SredData = new DukptEncryptedData();
            result.SredData.Data = ConversionHelpers.hexStringToByteArray(transactionItem.SredData);
            result.SredData.Ksn = ConversionHelpers.hexStringToByteArray(transactionItem.SredKsn);
        }

        if (transactionItem.PinData != null) {
            result.PinData = new DukptEncryptedData();
            result.PinData.Data = ConversionHelpers.hexStringToByteArray(transactionItem.PinData);
            result.PinData.Ksn = ConversionHelpers.hexStringToByteArray(transactionItem.PinKsn);
        }

        result.CardDataInputMode = isoCardDataInputModeFromString(transactionItem.CardDataInputMode);
        result.DeviceType = deviceTypesFromString(transactionItem.DeviceType);
        result.ApplicationCryptogram = ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationCryptogram);
        result.ApplicationIdentifier = ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationIdentifier);
        result.ApplicationInterchangeProfile = ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationInterchangeProfile);
        result.ApplicationTransactionCounter = ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationTransactionCounter);
        result.CryptogramInformationData = ConversionHelpers.hexStringToByteArray(transactionItem.CryptogramInformationData);
        result.IssuerApplicationData = ConversionHelpers.hexStringToByteArray(transactionItem.IssuerApplicationData);
        result.TerminalApplicationVersionNumber = ConversionHelpers.hexStringToByteArray(transactionItem.TerminalApplicationVersionNumber);
        result.TerminalVerificationResult = ConversionHelpers.hexStringToByteArray(transactionItem.TerminalVerificationResult);
        result.UnpredictableNumber = ConversionHelpers.hexStringToByteArray(transactionItem.UnpredictableNumber);
        result.CardholderVerificationMethodResults = ConversionHelpers.hexStringToByteArray(transactionItem.CardholderVerificationMethodResults);
        result.TerminalCountryCode = ConversionHelpers.hexStringToByteArray(transactionItem.TerminalCountryCode);
        result.TerminalCapabilities = ConversionHelpers.hexStringToByteArray(transactionItem.TerminalCapabilities);
        result.CVV = transactionItem.Cvv;
        result.ExpiryDate = transactionItem.ExpiryDate;
        result.DataAuthenticationCode = ConversionHelpers.hexStringToByteArray(transactionItem.DataAuthenticationCode);
        result.IssuerActionCodeOnline = ConversionHelpers.hexStringToByteArray(transactionItem.IssuerActionCodeOnline);

        result.MobileApplicationVersionNo = mobileAppVersionNo;
        result.TerminalAppVersionNo = transactionAppVersionNo;
        result.TerminalEmvOsVersionNo = terminalOsVersionNo;

        result.Authorised = Boolean.parseBoolean(transactionItem.Authorised);
        result.ResponseCode = transactionItem.ResponseCode;
        result.ResponseMessage = transactionItem.ResponseMessage;
        result.RetrievalReferenceNumber = transactionItem.RetrievalReferenceNumber;
        result.IssuerAuthenticationData = ConversionHelpers.hexStringToByteArray(transactionItem.IssuerAuthenticationData);
        result.IssuerScriptTemplate1 = ConversionHelpers.hexStringToByteArray(transactionItem.IssuerScriptTemplate1);
        result.IssuerScriptTemplate2 = ConversionHelpers.hexStringToByteArray(transactionItem.IssuerScriptTemplate2);

        result.ApplicationUsageControl = ConversionHelpers.hexStringToByteArray(transactionItem.ApplicationUsageControl);
        result.TransactionStatusInformation = ConversionHelpers.hexStringToByteArray(transactionItem.TransactionStatusInformation);
        result.CardSequenceNumber = transactionItem.CardSequenceNumber;

        result.PrepaidMerchandise = null;
        result.Voucher = null;

        result.AdditionalData = convertToList(transactionItem.AdditionalData);

        return result;
    }

    /**
     * Used to convert a @{@link ReceiptClientRequest} object into a @{@link Receipt} object
     *
     * @param clientRequest the receipt transaction request from client
     * @param applicationSignature the merchant application signature to associate with the transaction
     * @return a receipt object to attach to a transaction request for upload to HOST
     */
    public static Receipt convert(ReceiptClientRequest clientRequest, String applicationSignature)
    {
        // A null request gives null, so a transaction without a receipt request carries no
        // receipt.
        if (clientRequest == null) return null;

        Receipt result = new Receipt();
        result.Channel = clientRequest.ReceiptChannel;
        result.Destination = clientRequest.Receiver;
        result.ApplicationLabel = applicationSignature;

        return result;
    }

    public static Date convertDateFromString(String dateTime) {

        // Pattern with six fraction digits, matching what dateTimeToDbString writes.
        String dateTimeFormat = "yyyy-MM-dd HH:mm:ss.SSSSSS";

        String formattedDateTime = dateTime;

        // Strings shorter than 26 characters go through Helpers.padRight with "0" and width 26,
        // then each 'T' becomes a space so text joining date and time with 'T' fits the pattern.
        // Strings of 26 characters or more are parsed unchanged, 'T' included.
        if (dateTime.length() < 26)
            formattedDateTime = Helpers.padRight(dateTime, "0", 26).replace("T", " ");

        // A new formatter is made on every call, since SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);

        // Exceptions of any kind, not just parse errors, are caught and printed, and the method
        // then returns null.
        try {
            return f.parse(formattedDateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Failure to parse date
        return null;
    }

    public static String dateTimeToDbString(Date date)
    {
        // Formats with the same six-fraction-digit pattern convertDateFromString reads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.ENGLISH);

        // A null date is replaced by the current time, so a record is never written without a
        // timestamp.
        if (date == null) return sdf.format(getCurrentDate());

        return sdf.format(date);
    }

    public static String dateTimeToDbString(Date date, String dateFormat)
    {
        // Same null rule with a pattern chosen by the caller. An invalid pattern makes the
        // SimpleDateFormat constructor throw before the null check is reached.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);

        if (date == null) return sdf.format(getCurrentDate());

        return sdf.format(date);
    }

    public static String transactionTypesToString(TransactionTypesEnum typesEnum) {
        // Writes the short codes transactionTypeFromString reads back. Null and any unlisted type,
        // such as MandateT1 or PreAuthT3, collapse to "P".
        if (typesEnum == null) return "P";
        else if (typesEnum == TransactionTypesEnum.Purchase) return "P";
        else if (typesEnum == TransactionTypesEnum.PurchaseCompletion) return "PC";
        else if (typesEnum == TransactionTypesEnum.PurchasePrepaidMerchandise) return "PP";
        else if (typesEnum == TransactionTypesEnum.VoidTransaction) return "V";
        else if (typesEnum == TransactionTypesEnum.Refund) return "R";
        else if (typesEnum == TransactionTypesEnum.RefundCompletion) return "RC";
        else if (typesEnum == TransactionTypesEnum.TimeoutReversal) return "TR";

        return "P";
    }

    private static String budgetPeriodToString(BudgetPeriodEnum budgetPeriodEnum)
    {
        // Null stays null here; budgetPeriodFromString turns that null back into Straight on read.
        if (budgetPeriodEnum == null) return null;
        else if (budgetPeriodEnum == BudgetPeriodEnum.Straight) return "Straight";
        else if (budgetPeriodEnum == BudgetPeriodEnum.ThreeMonths) return "ThreeMonths";
        else if (budgetPeriodEnum == BudgetPeriodEnum.SixMonths) return "SixMonths";
        else if (budgetPeriodEnum == BudgetPeriodEnum.TwelveMonths) return "TwelveMonths";
        else if (budgetPeriodEnum == BudgetPeriodEnum.TwentyFourMonths) return "TwentyFourMonths";

        return "Straight";
    }

    public static String cardDataInputModeToString(IsoCardDataInputModeEnum isoCardDataInputModeEnum)
    {
        // Writes the names isoCardDataInputModeFromString matches; null, Unknown and any unlisted
        // mode all give "Unknown".
        if (isoCardDataInputModeEnum == null) return "Unknown";
        else if (isoCardDataInputModeEnum == IsoCardDataInputModeEnum.IntegratedCircuitCard) return "IntegratedCircuitCard";
        else if (isoCardDataInputModeEnum == IsoCardDataInputModeEnum.MagneticStripeRead) return "MagneticStripeRead";
        else if (isoCardDataInputModeEnum == IsoCardDataInputModeEnum.KeyEntered) return "KeyEntered";

        return "Unknown";
    }

    private static String deviceTypesToString(DeviceTypesEnum deviceTypesEnum)
    {
        // Ignores its input, because there is only one device type name.
        if (deviceTypesEnum == null) return "MswipeWisepad";

        return "MswipeWisepad";
    }

    /**
     *
     * @param transaction the actual transaction to convert
     * @param terminal terminal short configuration for reference
     * @param processedOnline was the transaction processed online
     * @param previousTransactionId id of the linked previous transaction
     * @return a transaction item represented by the data in the transaction
     */
    public static TransactionItem convert(Transaction transaction, Terminal terminal, boolean processedOnline, long previousTransactionId) {
        // Flattens a Transaction for storage: enums become short codes or names, byte arrays
        // become lower-case hex, and booleans become text. transaction.MaskedPan,
        // transaction.Account and terminal must be non-null, since each is dereferenced directly.
        TransactionItem item = new TransactionItem();
        item.TransactionDateTime = dateTimeToDbString(transaction.DateTime);
        // Narrowed to int, so a sequence number above Integer.MAX_VALUE would wrap.
        item.SequenceNumber = (int) transaction.SequenceNumber;
        item.Description = transaction.Description;
        item.TransactionType = transactionTypesToString(transaction.TransactionType);
        item.Amount = Helpers.longToString(transaction.Amount);
        item.TipAmount = Helpers.longToString(transaction.TipAmount);
        // Lower-cases the masked PAN and turns each 'f' into a space, e.g. "411111*****1111f"
        // becomes "411111*****1111 ".
        item.MaskedPan = transaction.MaskedPan.toLowerCase(Locale.ENGLISH).replace("f", " ");
        // On read, accountTypeEnumFromString matches this text case-insensitively against the six
        // account names.
        item.Account = transaction.Account.toString();
        item.BudgetPeriod = budgetPeriodToString(transaction.BudgetPeriod);
        // Stored as "true" or "false" text.
        item.ProccessedOnline = String.valueOf(processedOnline);
        // A newly stored record starts with no retries.
        item.RetryAttempts = 0;

        //Ignoring Prepaid Merchandise for now

        item.CardDataInputMode = cardDataInputModeToString(transaction.CardDataInputMode);
        item.DeviceType = deviceTypesToString(transaction.DeviceType);
        item.ApplicationCryptogram = ConversionHelpers.byteArrayToHexString(transaction.ApplicationCryptogram);
        item.ApplicationIdentifier = ConversionHelpers.byteArrayToHexString(transaction.ApplicationIdentifier);
        item.ApplicationTransactionCounter = ConversionHelpers.byteArrayToHexString(transaction.ApplicationTransactionCounter);
        item.CryptogramInformationData = ConversionHelpers.byteArrayToHexString(transaction.CryptogramInformationData);
        item.IssuerApplicationData = ConversionHelpers.byteArrayToHexString(transaction.IssuerApplicationData);
        item.TerminalApplicationVersionNumber = ConversionHelpers.byteArrayToHexString(transaction.TerminalApplicationVersionNumber);
        item.TerminalVerificationResult = ConversionHelpers.byteArrayToHexString(transaction.TerminalVerificationResult);
        item.UnpredictableNumber = ConversionHelpers.byteArrayToHexString(transaction.UnpredictableNumber);
        item.IssuerAuthenticationData = ConversionHelpers.byteArrayToHexString(transaction.IssuerAuthenticationData);
        item.Authorised = String.valueOf(transaction.Authorised);

        // The PIN and card-data containers are optional. A missing container stores null for both
        // data and KSN, which the readers treat as absent.
        item.PinData = transaction.PinData == null ? null : ConversionHelpers.byteArrayToHexString(transaction.PinData.Data);
        item.PinKsn = transaction.PinData == null ? null : ConversionHelpers.byteArrayToHexString(transaction.PinData.Ksn);

        item.SredData = transaction.SredData == null ? null : ConversionHelpers.byteArrayToHexString(transaction.SredData.Data);
        item.SredKsn = transaction.SredData == null ? null : ConversionHelpers.byteArrayToHexString(transaction.SredData.Ksn);

        item.ResponseCode = transaction.ResponseCode;
        item.ResponseMessage = transaction.ResponseMessage;
        item.RetrievalReferenceNumber = transaction.RetrievalReferenceNumber;
        item.IssuerScriptTemplate1 = ConversionHelpers.byteArrayToHexString(transaction.IssuerScriptTemplate1);
        item.IssuerScriptTemplate2 = ConversionHelpers.byteArrayToHexString(transaction.IssuerScriptTemplate2);
        item.CardholderVerificationMethodResults = ConversionHelpers.byteArrayToHexString(transaction.CardholderVerificationMethodResults);
        item.IssuerActionCodeOnline = ConversionHelpers.byteArrayToHexString(transaction.IssuerActionCodeOnline);
        item.Cvv = transaction.CVV;
        item.ExpiryDate = transaction.ExpiryDate;

        item.TerminalCapabilities = ConversionHelpers.byteArrayToHexString(transaction.TerminalCapabilities);
        item.TerminalCountryCode = ConversionHelpers.byteArrayToHexString(transaction.TerminalCountryCode);
        item.ApplicationInterchangeProfile =  ConversionHelpers.byteArrayToHexString(transaction.ApplicationInterchangeProfile);
        item.DataAuthenticationCode = ConversionHelpers.byteArrayToHexString(transaction.DataAuthenticationCode);
        item.ApplicationUsageControl = ConversionHelpers.byteArrayToHexString(transaction.ApplicationUsageControl);
        item.CardSequenceNumber = transaction.CardSequenceNumber;
        item.TransactionStatusInformation = ConversionHelpers.byteArrayToHexString(transaction.TransactionStatusInformation);

        // Narrowed to int, like the sequence number.
        item.PreviousTransaction = (int) previousTransactionId;

        // The terminal id comes from the terminal argument, not from the transaction's own
        // Terminal field.
        item.TerminalId = terminal.TerminalId;
        // Without a merchant, an empty merchant id is stored rather than null.
        item.MerchantId = terminal.Merchant != null ? terminal.Merchant.CardAcceptor : "";

        // Only the first AdditionalData entry is kept, with account details removed from mandate
        // messages.
        item.AdditionalData = convertAdditionalData(transaction.AdditionalData);

        return item;
    }

    private static String convertAdditionalData(List<String> additionalData)
    {
        // Turns the list into one stored string; null or empty gives null, and entries after the
        // first are ignored.
        if (additionalData == null)
            return null;

        if (additionalData.size() <= 0)
            return null;

        // get(0) cannot fail here because the size check above already returned for an empty list.
        String value = additionalData.get(0);

        if (value != null) {
            // A first entry containing ContractReferenceNumber is parsed as a mandate message. Its
            // creditor and debtor account and branch numbers are cleared, and the re-serialised
            // text is stored in place of the original.
            if (value.contains("ContractReferenceNumber")) {

                MandateMessageParser mandateMessageParser = new MandateMessageParser();
                mandateMessageParser = (MandateMessageParser)mandateMessageParser.toObject(value);
                mandateMessageParser.toObject(value);
                //Sanitize
                mandateMessageParser.CreditorAccountNumber = null;
                mandateMessageParser.CreditorBankBranchNumber = null;
                mandateMessageParser.DebtorAccountNumber = null;
                mandateMessageParser.DebtorBankBranchNumber = null;

                return mandateMessageParser.toString();
            }

            // Any other first entry is stored verbatim.
            return value;
        }
        return null;
    }

    public static String convert(IsoAccountTypeEnum isoAccountTypeEnum)
    {
        // Gives the same names as toString(IsoAccountTypeEnum), but null gives an empty string
        // here rather than "Default".
        if (isoAccountTypeEnum == null) return "";
        else if (isoAccountTypeEnum == IsoAccountTypeEnum.Default) return "Default";
        else if (isoAccountTypeEnum == IsoAccountTypeEnum.Savings) return "Savings";
        else if (isoAccountTypeEnum == IsoAccountTypeEnum.Cheque) return "Cheque";
        else if (isoAccountTypeEnum == IsoAccountTypeEnum.Credit) return "Credit";
        else if (isoAccountTypeEnum == IsoAccountTypeEnum.Universal) return "Universal";
        else if (isoAccountTypeEnum == IsoAccountTypeEnum.Investment) return "Investment";

        return "Default";
    }

    //Maps a three-digit response code to its two-digit form; unknown codes map to "06"
    public static String convertIso1987To1993(String iso1987Value)
    {
        // Two-character codes are taken to be in the target form already and returned unchanged,
        // e.g. "05" stays "05". A null argument throws on the length check.
        if (iso1987Value.length() == 2) return iso1987Value;

        String iso1993Value;

        // String switch on the three-digit code, e.g. "116" gives "51" and "000" gives "00". A
        // one-character input such as "1" also reaches the default.
        switch (iso1987Value)
        {
            case "000":
                iso1993Value = "00";
                break;
            case "107":
                iso1993Value = "01";
                break;
            case "108":
                iso1993Value = "02";
                break;
            case "109":
                iso1993Value = "03";
                break;
            case "100":
                iso1993Value = "05";
                break;
            case "200":
                iso1993Value = "04";
                break;
            case "110":
                iso1993Value = "13";
                break;
            case "111":
                iso1993Value = "14";
                break;
            case "113":
                iso1993Value = "23";
                break;
            case "001":
                iso1993Value = "08";
                break;
            case "002":
                iso1993Value = "10";
                break;
            case "003":
                iso1993Value = "11";
                break;
            case "004":
                iso1993Value = "16";
                break;
            case "102":
                iso1993Value = "59";
                break;
            case "103":
                iso1993Value = "60";
                break;
            case "105":
                iso1993Value = "66";
                break;
            case "106":
                iso1993Value = "75";
                break;
            case "104":
                iso1993Value = "62";
                break;
            case "903":
                iso1993Value = "19";
                break;
            case "201":
                iso1993Value = "33";
                break;
            case "202":
                iso1993Value = "34";
                break;
            case "203":
                iso1993Value = "35";
                break;
            case "204":
                iso1993Value = "36";
                break;
            case "205":
                iso1993Value = "37";
                break;
            case "206":
                iso1993Value = "38";
                break;
            case "207":
                iso1993Value = "07";
                break;
            case "208":
                iso1993Value = "41";
                break;
            case "209":
                iso1993Value = "43";
                break;
            case "101":
                iso1993Value = "54";
                break;
            case "116":
                iso1993Value = "51";
                break;
            case "117":
                iso1993Value = "55";
                break;
            case "118":
                iso1993Value = "56";
                break;
            case "119":
                iso1993Value = "57";
                break;
            case "120":
                iso1993Value = "58";
                break;
            case "121":
                iso1993Value = "61";
                break;
            case "122":
                iso1993Value = "63";
                break;
            case "123":
                iso1993Value = "65";
                break;
            case "124":
                iso1993Value = "93";
                break;
            case "126":
                iso1993Value = "C0";
                break;
            case "115":
                iso1993Value = "40";
                break;
            case "114":
                iso1993Value = "44";
                break;
            case "908":
                iso1993Value = "15";
                break;
            case "909":
                iso1993Value = "22";
                break;
            case "911":
                iso1993Value = "68";
                break;
            case "921":
                iso1993Value = "21";
                break;
            case "923":
                iso1993Value = "09";
                break;
            case "907":
                iso1993Value = "91";
                break;
            case "906":
                iso1993Value = "90";
                break;
            case "902":
                iso1993Value = "12";
                break;
            case "301":
                iso1993Value = "24";
                break;
            case "302":
                iso1993Value = "25";
                break;
            case "304":
                iso1993Value = "27";
                break;
            case "305":
                iso1993Value = "28";
                break;
            case "306":
                iso1993Value = "29";
                break;
            case "308":
                iso1993Value = "26";
                break;
            case "915":
                iso1993Value = "95";
                break;
            case "904":
                iso1993Value = "30";
                break;
            case "905":
                iso1993Value = "31";
                break;
            default:
                iso1993Value = "06";
                break;
        }

        return iso1993Value;
    }

    public static ReceiptChannelEnum convert(String receiptChannelEnum)
    {
        // Case-insensitive match on the channel name, and unknown text gives None. A null argument
        // throws, because it is lower-cased first.
        if (receiptChannelEnum.toLowerCase(Locale.ENGLISH).equals("email")) return ReceiptChannelEnum.Email;
        else if (receiptChannelEnum.toLowerCase(Locale.ENGLISH).equals("none")) return ReceiptChannelEnum.None;
        else if (receiptChannelEnum.toLowerCase(Locale.ENGLISH).equals("sms")) return ReceiptChannelEnum.Sms;

        return ReceiptChannelEnum.None;
    }

    public static MandateTypeEnum convert(FactoryTransaction factoryTransaction)
    {
        // Only MandateT1 and MandateT2 are checked; every other type, non-mandate ones included,
        // maps to Tt3.
        if (factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT1) return MandateTypeEnum.Tt1;
        else if (factoryTransaction.CurrentTransactionType == TransactionTypesEnum.MandateT2) return MandateTypeEnum.Tt2;

        return MandateTypeEnum.Tt3;
    }

    public static String createMaskedPan(String pan)
    {
        // Keeps the first six and last five characters and fills the middle with '*'. Only 16- and
        // 19-character input is accepted, and the argument must be non-null.
        StringBuilder stringBuilder = new StringBuilder();

        // With 16 characters, indexes 0 to 5 are kept, 6 to 10 masked and 11 to 15 kept, e.g.
        // "1234567890123456" becomes "123456*****23456".
        if (pan.length() == 16) {
            for (int i = 0; i < pan.length(); i++) {
                if (i >= 6) {
                    if (i >= 11) stringBuilder.append(pan.charAt(i));
                    else stringBuilder.append("*");
                } else stringBuilder.append(pan.charAt(i));
            }
        }
        else if (pan.length() == 19)
        {
            // With 19 characters, indexes 0 to 5 are kept, 6 to 13 masked and 14 to 18 kept, e.g.
            // "1234567890123456789" becomes "123456********56789".
            for (int i = 0; i < pan.length(); i++) {
                if (i >= 6) {
                    if (i >= 14) stringBuilder.append(pan.charAt(i));
                    else stringBuilder.append("*");
                } else stringBuilder.append(pan.charAt(i));
            }
        }
        else
        {
            // Any other length, an empty string included, gives null.
            return null;
        }

        return stringBuilder.toString();
    }
}
