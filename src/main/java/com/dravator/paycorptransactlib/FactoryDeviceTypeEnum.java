package com.dravator.paycorptransactlib;

public enum FactoryDeviceTypeEnum
{
	MSwipe,
	SeldeRix;

	/**
	 * Unknown values fall back to MSwipe instead of failing; only 1 gives SeldeRix.
	 */
	public static FactoryDeviceTypeEnum fromInt( int value )
	{
		switch ( value )
		{
			case 0:
				return MSwipe;
			case 1:
				return SeldeRix;
			default:
				return MSwipe;
		}
	}

}
