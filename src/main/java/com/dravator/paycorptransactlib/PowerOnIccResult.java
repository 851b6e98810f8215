/*
 * Carries the result of powering on an ICC card, including the ATR, its length and the KSN.
 */
package com.dravator.paycorptransactlib;

public class PowerOnIccResult {
    public String Ksn;
    public String Atr;
    public int AtrLength;
    public boolean Succeeded;
}
