/*
 * Lists the EMV transaction states, from required decisions through online authorisation to
 * approval or decline.
 */
package com.dravator.paycorptransactlib;

public enum EmvTransactionStateEnum
{
	DescisionRequiredApplication,
	DescisionRequiredTrm,
	OnlineAuthorisationRequired,
	Approved,
	Declined
}
