package com.dravator.paycorptransactlib;

/**
 * POJO - Holds user credentials
 */
public class UserCredentials {
    public String UserName;
    public String Password;
}
