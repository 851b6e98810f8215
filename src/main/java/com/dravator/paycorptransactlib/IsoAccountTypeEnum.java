/*
 * Maps account types between integer codes, service strings and enum constants. fromInt only
 * recognises 1 and 3 to 6, so 0, 2 and any other number fall back to Default.
 * fromServiceStringValue and toServiceStringValue are inverses for all six constants, and Default
 * is written as "DefaultUnspecified".
 */
package com.dravator.paycorptransactlib;

public enum IsoAccountTypeEnum {
    Default,
    Savings,
    Cheque,
    Credit,
    Universal,
    Investment;

    public static IsoAccountTypeEnum fromInt(int value) {
        switch (value) {
            case 1:
                return Savings;
            case 3:
                return Cheque;
            case 4:
                return Credit;
            case 5:
                return Universal;
            case 6:
                return Investment;
            default:
                return Default;
        }
    }
    /**
     * Returns the same string that toServiceStringValue writes for Default.
     */
    public static String toServiceDefault(){
        return "DefaultUnspecified";
    }
    public static IsoAccountTypeEnum fromServiceStringValue(String value){
        // A null value throws NullPointerException in this string switch, and any unlisted string
        // gives Default.
        switch(value){
            case "SavingsDefault": return Savings;
            case "CheckChequeDefault": return Cheque;
            case "CreditDefault": return Credit;
            case "UniversalDefault": return Universal;
            case "InvestmentDefault": return Investment;
            case "DefaultUnspecified":
            default: return Default;
        }
    }
    public String toServiceStringValue(){
        switch (this){
            case Savings : return "SavingsDefault";
            case Cheque : return "CheckChequeDefault";
            case Credit : return "CreditDefault";
            case Universal : return "UniversalDefault";
            case Investment : return "InvestmentDefault";
            default: return "DefaultUnspecified";
        }
    }
}
