/*
 * Reports whether an NFC data exchange succeeded, with the returned data keyed by string.
 */
package com.dravator.paycorptransactlib;

import java.util.Hashtable;

public class NfcDataExchangeResult {
    public boolean Succeeded;
    public Hashtable<String,String> NfcData;
}
