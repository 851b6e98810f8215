/*
 * Holds parsed track 2 card fields alongside the raw track; the three Boolean flags start as false
 * rather than null.
 */
package com.dravator.paycorptransactlib;

import java.util.Date;

public class Track2 {

    public String Bin;
    public Date ExpiryDate;
    public AllowedUsage Usage;
    public ProcessingRequirements Processing;
    public String Pan;
    public ServicesAllowedAndPinRequirements ServicesAndPin;

    public String RawTrack2;
    public Boolean IsPinRequired = false;
    public Boolean MustGoOnline = false;
    public Boolean IsChipCard = false;
}
