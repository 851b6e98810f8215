/*
 * Holds an NFC card-detection state together with card data keyed by name.
 */
package com.dravator.paycorptransactlib;

import java.util.Hashtable;

public class NfcDetectCardResult {
	public NfcDetectCardResultEnum NfcDetectCardResultEnum;
	public Hashtable<String, Object> CardData;
}
