/*
 * Result that LoggedInUserResponseTask returns: success flag, message and signed-in user.
 */
package com.dravator.paycorptransactlib;

public class LoggedInUserResponse
{
    public boolean IsSuccessful;
    public String Message;
    public User SignedInUser;
}
