/*
 * Plain holder for a prepaid product's provider, product, type, value, description and network,
 * all as strings.
 */
package com.dravator.paycorptransactlib;

public class LocalPrepaidMerchandise
{
	public String ProviderId;
	public String ProviderName;
	public String ProductId;
	public String ProductType;
	public String ProductValue;
	public String Description;
	public String NetworkId;
}
