/*
 * Plain data holder for one voucher; its public fields stay unset until a caller fills them.
 */
package com.dravator.paycorptransactlib;

import java.util.Date;

public class Voucher {
    public String Pin;
    public String SerialNumber;
    public Date ExpiryDate;
    public String Message;
    public String IssuerContactNumber;
}
