/*
 * Carries PIN block and KSN strings plus required, entered and user-cancel flags.
 */
package com.dravator.paycorptransactlib;

public class PinEntery {
    public String PinKsn;
    public String PinBlock;
    public boolean PinEntered;
    public boolean PinRequired;
    public boolean IsUserCancelled;
}
