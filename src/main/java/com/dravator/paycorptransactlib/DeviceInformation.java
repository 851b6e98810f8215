/*
 * Holds device details; the constructor sets an empty serial number and a two-slot software array
 * whose entries start as null.
 */
package com.dravator.paycorptransactlib;

public class DeviceInformation
{
    public String SerialNumber;
    public SoftwareInformationClass[] SofwareInformation;
    public int BatteryPercentage;
    public boolean IsSupportedNfc;
    public boolean IsSupportedPrinter;

	public DeviceInformation()
	{
		SerialNumber = "";
		SofwareInformation = new SoftwareInformationClass[2];
	}
}
