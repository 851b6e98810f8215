/*
 * Plain holder with public fields for user details, a ChangePasswordRequired flag, and lists of
 * Merchant and Terminal objects.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class User {
    public boolean ChangePasswordRequired;
    public String Msisdn;
    public String FirstName;
    public String LastName;
    public String Username;
    public String Email;

    public List<Merchant> Merchants;
    public List<Terminal> Terminals;
}
