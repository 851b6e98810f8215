/*
 * Plain holder pairing an Id with display text and a separate value.
 */
package com.dravator.paycorptransactlib;

public class ListItem
{
	public Integer Id;
	public String DisplayValue;
	public String Value;
}
