/*
 * Holds an account's bank, branch code, account number and holder name.
 */
package com.dravator.paycorptransactlib;

public class BankAccount {

	public String Bank;

	public String BranchCode;

	public String AccountNumber;

	public String AccountHolder;
}
