/*
 * Mutable holder of one transaction's integer parameters, read and written through getter and
 * setter pairs that store values unchanged, with no range checks or conversion.
 */
package com.selderix.i9000s.api.emv;

public class PayPassTransData {

	/**
	 * This field and the four below start at Java's default 0 until a setter runs.
	 */
	private int bTranstype;
	private int TransCurrCode;
	private int iAmount;
	private int iAountBack;
	private int accountType;
	/**
	 * Both balances start at 100, and nothing in this class ties them to the amount fields.
	 */
	private int balanceBeforeGac=100;
	private int balanceAferGac=100;
	/**
	 * Category code starts at 1 and currency exponent at 2; like the other fields, both accept any
	 * int.
	 */
	private int transCategoryCode=1;
	private int transCurrExp=2;

	public int getbTranstype() {
		return bTranstype;
	}

	public int getTransCurrCode() {
		return TransCurrCode;
	}

	public int getiAmount() {
		return iAmount;
	}

	public int getiAountBack() {
		return iAountBack;
	}

	public int getAccountType() {
		return accountType;
	}

	public int getBalanceBeforeGac() {
		return balanceBeforeGac;
	}

	public int getBalanceAferGac() {
		return balanceAferGac;
	}

	public int getTransCategoryCode() {
		return transCategoryCode;
	}

	public int getTransCurrExp() {
		return transCurrExp;
	}

	public void setbTranstype(int bTranstype) {
		this.bTranstype = bTranstype;
	}

	public void setTransCurrCode(int transCurrCode) {
		TransCurrCode = transCurrCode;
	}

	public void setiAmount(int iAmount) {
		this.iAmount = iAmount;
	}

	public void setiAountBack(int iAountBack) {
		this.iAountBack = iAountBack;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public void setBalanceBeforeGac(int balanceBeforeGac) {
		this.balanceBeforeGac = balanceBeforeGac;
	}

	public void setBalanceAferGac(int balanceAferGac) {
		this.balanceAferGac = balanceAferGac;
	}

	public void setTransCategoryCode(int transCategoryCode) {
		this.transCategoryCode = transCategoryCode;
	}

	public void setTransCurrExp(int transCurrExp) {
		this.transCurrExp = transCurrExp;
	}
}
