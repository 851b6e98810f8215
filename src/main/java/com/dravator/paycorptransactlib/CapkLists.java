/*
 * A list of CapkData entries plus a flag for using defaults.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class CapkLists {
	public List<CapkData> Data;
	
	public boolean UseDefaults;
}
