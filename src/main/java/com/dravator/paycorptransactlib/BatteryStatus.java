/*
 * Pairs a battery state with its charge percentage.
 */
package com.dravator.paycorptransactlib;

public class BatteryStatus {

	public BatteryStatusEnum Status;

	public int Percentage;
}
