/*
 * Records whether the device is onboard, together with the available Bluetooth devices keyed by a
 * string.
 */
package com.dravator.paycorptransactlib;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;

public class FactoryDevices
{
	public boolean IsOnboard;
	public Hashtable<String, BluetoothDevice> AvailableDevices;
}
