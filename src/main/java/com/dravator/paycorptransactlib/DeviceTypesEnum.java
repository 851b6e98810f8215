/*
 * Maps an integer code to a device type: 35 gives MswipeWisepad, and any other value, -1 included,
 * gives Unknown.
 */
package com.dravator.paycorptransactlib;

public enum DeviceTypesEnum
{
	MswipeWisepad,
	Unknown;

	public static DeviceTypesEnum fromInt( int intToEnum )
	{
		switch ( intToEnum )
		{
			case 35:
				return MswipeWisepad;
			case -1:
			default:
				return Unknown;
		}
	}
}
