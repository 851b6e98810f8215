/*
 * The transaction kinds the library recognises, with two converters from outside forms: the
 * service's type name and an integer code. Both converters return Unknown for input they do not
 * match instead of throwing, so callers must treat Unknown as meaning the value was not
 * recognised.
 */
package com.dravator.paycorptransactlib;

public enum TransactionTypesEnum {
    Purchase,
    PurchaseCompletion,
    VoidTransaction,
    Refund,
    RefundCompletion,
    TimeoutReversal,
    PurchasePrepaidMerchandise,
    BalanceEnquiry,
    ResendReceipt,
    MandateT1,
    MandateT2,
    MandateT3,
    PreAuthT3,
    DccExchangeRequest,
    DccFinancialRequest,
    Unknown;

    /**
     * Matches exact, case-sensitive names, so "refund" falls to the default branch and yields
     * Unknown. A null argument makes the switch on a string throw NullPointerException.
     */
    public static TransactionTypesEnum fromServiceStringValue(String transactionType)
    {
        switch(transactionType){
            case "Purchase":
                return Purchase;
            case "PurchaseCompletion":
                return PurchaseCompletion;
            case "VoidTransaction":
                return VoidTransaction;
            case "Refund":
                return Refund;
            case "RefundCompletion":
                return RefundCompletion;
            case "TimeoutReversal":
                return TimeoutReversal;
            case "PurchasePrepaidMerchandise":
                return PurchasePrepaidMerchandise;
            case "BalanceEnquiry":
                return BalanceEnquiry;
            case "ResendReceipt":
                return ResendReceipt;
            case "MandateT1":
                return MandateT1;
            case "MandateT2":
                return MandateT2;
            case "MandateT3":
                return MandateT3;
            case "PreAuthT3":
                return PreAuthT3;
            case "DccExchangeRequest":
                return DccExchangeRequest;
            case "DccFinancialRequest":
                return DccFinancialRequest;
            // The explicit Unknown label shares the default branch, so the name "Unknown" and any
            // unmatched name give the same result.
            case "Unknown":
            default:
                return Unknown;
        }
    }

    /**
     * Codes 0 to 12 follow the declaration order, and 13 is not mapped, so it returns Unknown.
     * Codes 14 and 15 give DccExchangeRequest and DccFinancialRequest, so fromInt(14) returns
     * DccExchangeRequest, whose ordinal() is 13. Negative and larger codes also return Unknown.
     */
    public static TransactionTypesEnum fromInt(int transactionType)
    {
        switch(transactionType) {
            case 0:
                return Purchase;
            case 1:
                return PurchaseCompletion;
                case 2:
            return VoidTransaction;
            case 3:
                return Refund;
            case 4:
                return RefundCompletion;
                case 5:
                return TimeoutReversal;
            case 6:
                return PurchasePrepaidMerchandise;
            case 7:
                return BalanceEnquiry;
            case 8:
                return ResendReceipt;
            case 9:
                return MandateT1;
            case 10:
                return MandateT2;
            case 11:
                return MandateT3;
            case 12:
                return PreAuthT3;
            case 14:
                return DccExchangeRequest;
            case 15:
                return DccFinancialRequest;
            default:
                return Unknown;
        }
    }
}
