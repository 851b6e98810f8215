/*
 * Two receipt sections. fromInt maps 1 to Customer and any other integer to Merchant.
 */
package com.dravator.paycorptransactlib;

public enum ReceiptSectionEnum {
	Merchant,
	Customer;
    public static ReceiptSectionEnum fromInt(int i) {
        switch (i) {
            case 1: return Customer;
        }
        return Merchant;
    }
}
