/*
 * Holds one AID's parameter set as hex-digit strings and serialises it into a single TLV hex
 * string. The private formTLVFormat helper encodes each tag. The two public builders differ only
 * in nesting: formTLVFormat1 wraps every parameter except DF36 in one 7F00 template, while
 * formTLVFormat puts the 9F06 TLV and a 7F00 template of the rest inside a 7F30 template. In both,
 * the DF36 TLV is prepended outside the templates. Three limit setters accept only 12-character
 * values and otherwise keep the current value.
 */
package com.selderix.i9000s.api.emv;

import android.util.Log;

public class VAidData {
	private String strTransType_DF36="00";
	private String strApplicationIdentifier_9F06="A000000003";
	private String strTerminalTransactionQualifiers_9F66="36004000";
	// N12
	private String strTransactionLimit_9F92810D="000000100000";
	// N12
	private String strFloorLimit_9F92810F="000000008000";
	// N12
	private String strCvmRequiredLimit_9F92810E="000000010000";
	private String strLimitSwitch_9F92810A="FE00";
	private String strEmvTerminalFloorLimit_9F1B="00002710";

	private String strKernelToUse_9F928101="01";
	
	public VAidData() {
		super();
	}

	public String getStrTransType_DF36() {
		return strTransType_DF36;
	}

	public void setStrTransType_DF36(String strTransType_DF36) {
		this.strTransType_DF36 = strTransType_DF36;
	}

	public String getStrApplicationIdentifier_9F06() {
		return strApplicationIdentifier_9F06;
	}

	public void setStrApplicationIdentifier_9F06(
			String strApplicationIdentifier_9F06) {
		this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
	}

	public String getStrTerminalTransactionQualifiers_9F66() {
		return strTerminalTransactionQualifiers_9F66;
	}

	public void setStrTerminalTransactionQualifiers_9F66(
			String strTerminalTransactionQualifiers_9F66) {
		this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
	}

	public String getStrTransactionLimit_9F92810D() {
		return strTransactionLimit_9F92810D;
	}

	public void setStrTransactionLimit_9F92810D(String strTransactionLimit_9F92810D) {
		// A value of any other length is dropped silently and the previous limit stays; a null
		// argument throws NullPointerException at length().
		if(strTransactionLimit_9F92810D.length()!=12){
			return;
		}
		this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
	}

	public String getStrFloorLimit_9F92810F() {
		return strFloorLimit_9F92810F;
	}

	public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F) {
		if(strFloorLimit_9F92810F.length()!=12){
			return;
		}
		this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
	}

	public String getStrCvmRequiredLimit_9F92810E() {
		return strCvmRequiredLimit_9F92810E;
	}

	public void setStrCvmRequiredLimit_9F92810E(String strCvmRequiredLimit_9F92810E) {
		// Logging runs before the length check, so rejected values are logged too.
		Log.d("apilog","strCvmRequiredLimit_9F92810E---"+strCvmRequiredLimit_9F92810E+" len:"+strCvmRequiredLimit_9F92810E.length());
		if(strCvmRequiredLimit_9F92810E.length()!=12){
			return;
		}
		this.strCvmRequiredLimit_9F92810E = strCvmRequiredLimit_9F92810E;
	}

	public String getStrLimitSwitch_9F92810A() {
		return strLimitSwitch_9F92810A;
	}

	public void setStrLimitSwitch_9F92810A(String strLimitSwitch_9F92810A) {
		this.strLimitSwitch_9F92810A = strLimitSwitch_9F92810A;
	}

	public String getStrEmvTerminalFloorLimit_9F1B() {
		return strEmvTerminalFloorLimit_9F1B;
	}

	public void setStrEmvTerminalFloorLimit_9F1B(
			String strEmvTerminalFloorLimit_9F1B) {
		this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
	}

	public String getStrKernelToUse_9F928101() {
		return strKernelToUse_9F928101;
	}

	public void setStrKernelToUse_9F928101(String strKernelToUse_9F928101) {
		this.strKernelToUse_9F928101 = strKernelToUse_9F928101;
	}

	@Override
	public String toString() {
		return "AidData{" +
				"strTransType_DF36='" + strTransType_DF36 + '\'' +
				", strApplicationIdentifier_9F06='" + strApplicationIdentifier_9F06 + '\'' +
				", strTerminalTransactionQualifiers_9F66='" + strTerminalTransactionQualifiers_9F66 + '\'' +
				", strTransactionLimit_9F92810D='" + strTransactionLimit_9F92810D + '\'' +
				", strFloorLimit_9F92810F='" + strFloorLimit_9F92810F + '\'' +
				", strCvmRequiredLimit_9F92810E='" + strCvmRequiredLimit_9F92810E + '\'' +
				", strLimitSwitch_9F92810A='" + strLimitSwitch_9F92810A + '\'' +
				", strEmvTerminalFloorLimit_9F1B='" + strEmvTerminalFloorLimit_9F1B + '\'' +
				", strKernelToUse_9F928101='" + strKernelToUse_9F928101 + '\'' +
				'}';
	}

	/**
	 * DF36 TLV followed by a 7F00 template holding all other parameters.
	 */
	public String formTLVFormat1() {
		String str= "";
		str+=formTLVFormat(strApplicationIdentifier_9F06,"9F06");
		str+=formTLVFormat(strTerminalTransactionQualifiers_9F66,"9F66");
		str+=formTLVFormat(strTransactionLimit_9F92810D,"9F92810D");
		str+=formTLVFormat(strFloorLimit_9F92810F,"9F92810F");
		str+=formTLVFormat(strCvmRequiredLimit_9F92810E,"9F92810E");
		str+=formTLVFormat(strLimitSwitch_9F92810A,"9F92810A");
		str+=formTLVFormat(strEmvTerminalFloorLimit_9F1B,"9F1B");
		str+=formTLVFormat(strKernelToUse_9F928101,"9F928101");
		// The template length is the body's character count halved, in lowercase hex without zero
		// padding; with all defaults the body is 136 characters, so the header is 7F0044.
		str="7F00"+Integer.toHexString(str.length()/2)+str;
		// DF36 is added after the template length is taken, so it is never counted inside 7F00;
		// the default puts DF360100 at the start.
		String str2=formTLVFormat(strTransType_DF36,"DF36")+str;
		LogUtils.d("formTLVFormat str2="+str2);
		return str2;
	}

	/**
	 * DF36 TLV followed by a 7F30 template holding the AID and a 7F00 template with the remaining parameters.
	 */
	public String formTLVFormat() {
		String str= "";
		str+=formTLVFormat(strApplicationIdentifier_9F06,"9F06");
		// The AID TLV is set aside so that it lands inside 7F30 but outside 7F00.
		String aidTlv=str;
		str="";
		str+=formTLVFormat(strTerminalTransactionQualifiers_9F66,"9F66");
		str+=formTLVFormat(strTransactionLimit_9F92810D,"9F92810D");
		str+=formTLVFormat(strFloorLimit_9F92810F,"9F92810F");
		str+=formTLVFormat(strCvmRequiredLimit_9F92810E,"9F92810E");
		str+=formTLVFormat(strLimitSwitch_9F92810A,"9F92810A");
		str+=formTLVFormat(strEmvTerminalFloorLimit_9F1B,"9F1B");
		str+=formTLVFormat(strKernelToUse_9F928101,"9F928101");
		// With defaults the seven TLVs total 120 characters, giving 7F003c.
		str="7F00"+Integer.toHexString(str.length()/2)+str;
		str=aidTlv+str;
		// The 7F30 length covers the AID TLV plus the whole 7F00 template: 16 + 6 + 120 = 142
		// characters, so 7F3047 with defaults.
		str="7F30"+Integer.toHexString(str.length()/2)+str;
		String str2=formTLVFormat(strTransType_DF36,"DF36")+str;
		LogUtils.d("formTLVFormat str2="+str2);
		return str2;
	}

	/**
	 * Builds the tag, one length byte as two lowercase hex digits, then the value; the length is
	 * the value's character count halved, so A000000003 (10 characters) becomes 9F0605A000000003.
	 * An empty value yields the tag followed by 00 with no value bytes.
	 */
	private String formTLVFormat(String str,String tag){
		if(str.isEmpty()){
			return tag+"00";
		}
		String lenHex=Integer.toHexString(str.length()/2);
		
		// Pads a single hex digit to two, e.g. length 5 becomes 05; longer lengths pass unchanged.
		return tag+(lenHex.length()<2?("0"+lenHex):lenHex)+str;
	}
}
