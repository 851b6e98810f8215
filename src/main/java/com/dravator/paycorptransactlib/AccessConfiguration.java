package com.dravator.paycorptransactlib;

/**
 * Plain holder for two URLs and the default device login; all fields are public and mutable.
 */
public class AccessConfiguration {

    public String PrimaryUrl;

    public String SecondaryUrl;

    /**
     * The Default Username to log into the device
     */
    public String DefaultUserName;

    /**
     * The Default Password to log into the Device
     */
    public String DefaultPassword;

}
