/*
 * Plain public-field holder for voucher print details. Apart from the IsElectricity flag and the
 * token array, every value, amount and expiry date included, is kept as a String.
 */
package com.dravator.paycorptransactlib;

public class VoucherPrintData {
    public String ReceiptNumber;
    public String Amount;
    public String PhoneNumber;
    public String CustomerMessage;
    public boolean IsElectricity;
    public String Units;
    public BluMobiTokenDataItem[] ElectricityTokens;
    public String PinData;
    public String SerialNumber;
    public String ExpiryDate;
}
