/*
 * Holds one string and two integer values for an NFC PIN import.
 */
package com.dravator.paycorptransactlib;

public class NfcImportPin {
    public String P2;
    public int P0;
    public int P1;
}
