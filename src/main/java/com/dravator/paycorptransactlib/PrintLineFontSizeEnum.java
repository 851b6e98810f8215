/*
 * Two receipt font sizes. fromInt maps 1 to Thrity and any other integer to Twenty.
 */
package com.dravator.paycorptransactlib;

public enum PrintLineFontSizeEnum {
	Twenty,
	Thrity;
	public static PrintLineFontSizeEnum fromInt(int i) {
        switch (i) {
            case 1: return Thrity;
        }
        return Twenty;
    }
}
