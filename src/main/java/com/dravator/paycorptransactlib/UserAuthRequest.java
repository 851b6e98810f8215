/*
 * Public-field holder that pairs a user name with a password; no validation is done here.
 */
package com.dravator.paycorptransactlib;

public class UserAuthRequest {

    public String UserName;
    public String Password;
}
