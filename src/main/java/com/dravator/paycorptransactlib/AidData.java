/*
 * Carries a table of AID settings plus flags for defaults and clearing.
 */
package com.dravator.paycorptransactlib;

import java.util.Hashtable;

public class AidData {

	public Hashtable AidData;
	
	public boolean UseDefaults;
	
	public boolean ClearAids;
}
