/*
 * Pairs an account id with the chosen account selection type.
 */
package com.dravator.paycorptransactlib;

public class AccountSelectionResultData {
	public int AccountId;
	public AccountSelectionTypeEnum AccountSelectionType;
}
