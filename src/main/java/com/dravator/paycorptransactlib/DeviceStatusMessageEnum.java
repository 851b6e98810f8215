package com.dravator.paycorptransactlib;

/**
 * Represents a device status message which determines certain operations that can/can't be performed.
 */
public enum DeviceStatusMessageEnum
{
	/**
	 * Values name the input the device is requesting: PIN or application.
	 */
	RequestPinEntry,
	RequestApplicationEntry
}
