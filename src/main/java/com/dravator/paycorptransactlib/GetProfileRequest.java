package com.dravator.paycorptransactlib;

/**
 * GetProfileRequest class.
 */
public class GetProfileRequest {
    /**
     * Represents user name used for authentication purpose.
     */
    public String UserName;

    /**
     * Represents password used for authentication purpose.
     */
    public String Password;
}
