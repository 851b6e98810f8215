/*
 * Holds one message text together with an integer counter.
 */
package com.dravator.paycorptransactlib;

public class Messages {
	public int Counter;
	public String Message;
}
