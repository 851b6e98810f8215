/*
 * Plain public-field holder describing a voucher product and its provider, with every value,
 * ProductValue included, stored as a String.
 */
package com.dravator.paycorptransactlib;

public class VoucherTransaction {
    public String ProviderId;
    public String ProviderName;
    public String Description;
    public String ProductId;
    public String ProductValue;
    public String ProductType;
    public String NetworkId;
}
