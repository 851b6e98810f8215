/*
 * Holds a masked PAN, a list of application strings and track data.
 */
package com.dravator.paycorptransactlib;

import java.util.ArrayList;

public class CardData {
	public String MaskedPan;

	public ArrayList<String> Applications;

	public String TrackData;
}
