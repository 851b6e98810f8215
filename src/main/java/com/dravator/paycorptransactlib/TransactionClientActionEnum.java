/*
 * The action a client should take after a transaction, with a lookup from numeric codes.
 */
package com.dravator.paycorptransactlib;

public enum TransactionClientActionEnum {
    TransactionDeclined,
    TransactionSuccessfull,
    SignatureRequired,
    SelectApplication,
    SelectBudget;

    /**
     * Codes 1 to 4 map to the success, signature, application and budget actions; every other
     * code, including 0 and negatives, gives TransactionDeclined.
     */
    public static TransactionClientActionEnum fromInt(int i) {
        switch (i){
            case 1:
                return TransactionClientActionEnum.TransactionSuccessfull;
            case 2:
                return TransactionClientActionEnum.SignatureRequired;
            case 3:
                return TransactionClientActionEnum.SelectApplication;
            case 4:
                return TransactionClientActionEnum.SelectBudget;
        }
        return TransactionClientActionEnum.TransactionDeclined;
    }
}
