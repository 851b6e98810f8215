/*
 * Keeps one set of terminal parameters as mutable strings, each preset to a default and read or
 * replaced through a getter and setter pair with no other logic. Every default is an even-length
 * run of hex digits, so it maps to whole bytes; the 9F33 default, for instance, has six digits and
 * so three bytes. Unlike the limit setters in VAidData, none of these setters checks length or
 * format, so any string, null included, is stored as given and returned unchanged by the matching
 * getter.
 */
package com.selderix.i9000s.api.emv;

public class TermParaData {
	/**
	 * Defaults are instance fields, so each new object starts with the same values and a change to
	 * one object does not touch another.
	 */
	private String termCode_9F1A="0840";
	private String termTpye_9F35="22";
	private String termCap_9F33="E068C8";
	private String termAddCap_9F40="6000F0B001";
	private String posEntryMode_9F39="07";
	private String AcquirerIdentifier_9F01="123456789012";
	private String IFDsn_9F1E="3131323233333434";
	private String merchantCategoryCode_9F15="1234";
	/**
	 * The 9F16 and 9F4E defaults are the same 30-digit string, 15 bytes each; setting one leaves
	 * the other unchanged.
	 */
	private String MerchantIdentifier_9F16="313132323333343435353636373738";
	private String MerchantName_9F4E="313132323333343435353636373738";
	private String TerminalId_9F1C="3132333435363738";
	private String tag_9F918401 ="00000003";
	private String tag_9F918404 ="01";
	private String tag_DF69 ="01";


	public String getTermCode_9F1A() {
		return termCode_9F1A;
	}
	public void setTermCode_9F1A(String termCode_9F1A) {
		this.termCode_9F1A = termCode_9F1A;
	}
	public String getTermTpye_9F35() {
		return termTpye_9F35;
	}
	public void setTermTpye_9F35(String termTpye_9F35) {
		this.termTpye_9F35 = termTpye_9F35;
	}
	public String getTermCap_9F33() {
		return termCap_9F33;
	}
	public void setTermCap_9F33(String termCap_9F33) {
		this.termCap_9F33 = termCap_9F33;
	}
	public String getTermAddCap_9F40() {
		return termAddCap_9F40;
	}
	public void setTermAddCap_9F40(String termAddCap_9F40) {
		this.termAddCap_9F40 = termAddCap_9F40;
	}
	public String getPosEntryMode_9F39() {
		return posEntryMode_9F39;
	}
	public void setPosEntryMode_9F39(String posEntryMode_9F39) {
		this.posEntryMode_9F39 = posEntryMode_9F39;
	}
	public String getAcquirerIdentifier_9F01() {
		return AcquirerIdentifier_9F01;
	}
	/**
	 * Assigns without this. because the parameter name differs from the field only in the case of
	 * its first letter; the other capitalised fields are set the same way.
	 */
	public void setAcquirerIdentifier_9F01(String acquirerIdentifier_9F01) {
		AcquirerIdentifier_9F01 = acquirerIdentifier_9F01;
	}
	public String getIFDsn_9F1E() {
		return IFDsn_9F1E;
	}
	public void setIFDsn_9F1E(String iFDsn_9F1E) {
		IFDsn_9F1E = iFDsn_9F1E;
	}
	public String getMerchantCategoryCode_9F15() {
		return merchantCategoryCode_9F15;
	}
	public void setMerchantCategoryCode_9F15(String merchantCategoryCode_9F15) {
		this.merchantCategoryCode_9F15 = merchantCategoryCode_9F15;
	}
	public String getMerchantIdentifier_9F16() {
		return MerchantIdentifier_9F16;
	}
	public void setMerchantIdentifier_9F16(String merchantIdentifier_9F16) {
		MerchantIdentifier_9F16 = merchantIdentifier_9F16;
	}
	public String getMerchantName_9F4E() {
		return MerchantName_9F4E;
	}
	public void setMerchantName_9F4E(String merchantName_9F4E) {
		MerchantName_9F4E = merchantName_9F4E;
	}
	public String getTerminalId_9F1C() {
		return TerminalId_9F1C;
	}
	public void setTerminalId_9F1C(String terminalId_9F1C) {
		TerminalId_9F1C = terminalId_9F1C;
	}
	public String getTag_9F918401() {
		return tag_9F918401;
	}
	public void setTag_9F918401(String tag_9F918401) {
		this.tag_9F918401 = tag_9F918401;
	}
	public String getTag_9F918404() {
		return tag_9F918404;
	}
	public void setTag_9F918404(String tag_9F918404) {
		this.tag_9F918404 = tag_9F918404;
	}
	public String getTag_DF69() {
		return tag_DF69;
	}
	public void setTag_DF69(String tag_DF69) {
		this.tag_DF69 = tag_DF69;
	}
	
	
	
}
