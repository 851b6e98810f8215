/*
 * Converts card data input modes between integer codes, service strings and enum constants. For
 * codes 0 to 8, fromInt(n) returns the constant in declaration position n, so 5 gives
 * IntegratedCircuitCard; any other number gives Unknown. Service strings equal the constant names,
 * except Unknown, which is written and read as "Unspecified".
 */
package com.dravator.paycorptransactlib;

public enum IsoCardDataInputModeEnum {
    Unknown,
    ManualNoTerminal,
    MagneticStripeRead,
    BarCode,
    Ocr,
    IntegratedCircuitCard,
    KeyEntered,
    ContactlessIntegratedCircuitCard,
    ContactlessMagneticStripe;

    public static IsoCardDataInputModeEnum fromInt(int value) {
        switch(value) {
            case 1:
                return ManualNoTerminal;

            case 2:
                return MagneticStripeRead;
            case 3:
                return BarCode;
            case 4:
                return Ocr;
            case 5:
                return IntegratedCircuitCard;
            case 6:
                return KeyEntered;
            case 7:
                return ContactlessIntegratedCircuitCard;
            case 8:
                return ContactlessMagneticStripe;
            case 0:
            default:
                return Unknown;
        }
    }

    /**
     * Returns the same string that toServiceStringValue writes for Unknown.
     */
    public static String toServiceDefault(){
        return "Unspecified";
    }
    public static IsoCardDataInputModeEnum fromServiceStringValue(String value){
        // A null value throws NullPointerException here. The string "Unknown" is not listed, so it
        // reaches Unknown only through the default branch.
        switch(value){
            case "ManualNoTerminal":
                return ManualNoTerminal;
            case "MagneticStripeRead":
                return MagneticStripeRead;
            case "BarCode":
                return BarCode;
            case "Ocr":
                return Ocr;
            case "IntegratedCircuitCard":
                return IntegratedCircuitCard;
            case "KeyEntered":
                return KeyEntered;
            case "ContactlessIntegratedCircuitCard":
                return ContactlessIntegratedCircuitCard;
            case "ContactlessMagneticStripe":
                return ContactlessMagneticStripe;
            case "Unspecified":
            default:
                return Unknown;
        }
    }

    public String toServiceStringValue(){
        switch (this){
            case ManualNoTerminal: return "ManualNoTerminal";
            case MagneticStripeRead: return "MagneticStripeRead";
            case BarCode: return "BarCode";
            case Ocr: return "Ocr";
            case IntegratedCircuitCard: return "IntegratedCircuitCard";
            case KeyEntered: return "KeyEntered";
            case ContactlessIntegratedCircuitCard: return "ContactlessIntegratedCircuitCard";
            case ContactlessMagneticStripe: return "ContactlessMagneticStripe";
            // Unknown shares the default branch, so it writes "Unspecified", the value that
            // toServiceDefault returns.
            case Unknown: default: return "Unspecified";
        }
    }
}
