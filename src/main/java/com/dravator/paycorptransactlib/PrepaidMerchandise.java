/*
 * Describes one prepaid product: its type, network, provider, identifier, description and value,
 * all as strings.
 */
package com.dravator.paycorptransactlib;

public class PrepaidMerchandise {

    public String ProductType;
    public String NetworkId;
    public String ProviderId;
    public String ProviderName;
    public String ProductId;
    public String Description;
    public String ProductValue;

}
