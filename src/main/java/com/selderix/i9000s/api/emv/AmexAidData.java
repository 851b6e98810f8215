package com.selderix.i9000s.api.emv;

import android.util.Log;

/**
 * Holds the American Express AID parameters as hex strings, two hex digits per byte, and
 * serializes them into one TLV hex string for the EMV layer.
 */
public class AmexAidData {
    /*=====================Required emv data======================*/
    /**
     *   1.Transaction Type: This tag provides information about the transaction type codes.
     *   Required for American Express UPT purchases. Maximum value: 1 byte
     *   Tag: DF36
     */
    private String strTransType_DF36 = "00";

    /**
     *    2.Application Identifier: AID used by the application
     *      Required for EMV Contact and Contactless.
     *      Only required if the terminal supports the application BEFORE using the final select command.
     *      Tag: 9F06
     */
    private String strApplicationIdentifier_9F06 = "A000000003";

    /**
     *   3.Terminal Transaction Qualifiers (TTQ): This tag stores the Terminal Transaction Qualifiers (TTQ)
     *      for the entry point contactless processing.
     *      This value must not change within a specific transaction, unless the Mode Control Data Object List
     *      indicates that the mode used can be changed. Maximum values: 4 bytes
     *      Tag: 9F6E
     */
    private String strTerminalTransactionQualifiers_9F6E = "58000000";

    /** 4.Terminal limit, Tag: 9F6D */
    private String strTerminallimit_9F6D = "C8";

    /**
     *         5.EMV Transaction Limit to perform online: This tag stores the Transaction Limit.
     *          Required for EMV Contact and Contactless Note
     *          Only required if the terminal supports the application BEFORE using the final select command.
     *          Tag: 9F92810D
     */
    private String strTransactionLimit_9F92810D = "000000015000";

    /**
     *         6.Floor Limit: This tag stores the Application Floor Limit.
     *          Required for contactless
     *          Only required if the terminal supports the application BEFORE using the final select command.
     *          Tag: 9F92810F
     */
    private String strFloorLimit_9F92810F = "000000010000";

    /**
     *         7.CVM Required Limit: This tag stores the CVM Required Limit.
     *          Required for contactless
     *          Only required if the terminal supports the application BEFORE using the final select command.
     *          Tag: 9F92810E
     */
    private String strCvmRequiredLimit_9F92810E = "000000005000";

    /**
     *         8.Limit Switch: Only required if the terminal supports the application
     *          BEFORE using the final select command. Maximum value: 2 bytes
     *          Tag: 9F92810A
     */
    private String strLimitSwitch_9F92810A = "FE00";

    /**
     *         9.EMV Application Version: This tag stores the Application Version Number when the AID is first installed.
     *          It will be used in subsequent processing for comparison with the corresponding tag on the card.
     *          Required for EMV Contact and Contactless
     *          Only required if the terminal supports the application BEFORE using the final select command.
     *          Tag: 9F09
     */
    private String strStrApplicationVersion_9F09 = "0001";

    /**
     *         10.EMV Terminal Floor Limit: This tag stores the Terminal Floor Limit.
     *          Required for EMV Contact and Contactless
     *          Only required if the terminal supports the application BEFORE using the final select command.
     *          Tag: 9F1B
     */
    private String strEmvTerminalFloorLimit_9F1B = "00004E20";

    /**
     *         11.Terminal Action Code on line: This tag stores the Terminal Action Codes used for Terminal Action Analysis on line.
     *          Maximum value: 5 bytes
     *          Required for EMV Contact and Contactless
     *          Only required if the terminal supports the application BEFORE using the final select command.
     *          Tag: DF8122
     */
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";

    /**
     *         12.Terminal Action Code denial: This tag stores the Terminal Action Codes used for Terminal Action Analysis off line with denial.
     *          Maximum value: 5 bytes
     *          Required for EMV Contact and Contactless
     *          Only required if the terminal supports the application BEFORE using the final select command.
     *          Tag: DF8121
     */
    private String strTerminalActionCodesDenial_DF8121 = "0000000000";

    /**
     *         13.Terminal Action Code default: This tag stores the Terminal Action Codes used for Terminal Action Analysis off line with default.
     *          Maximum value: 5 bytes
     *          Required for EMV Contact and Contactless
     *          Only required if the terminal supports the application BEFORE using the final select command.
     *          Tag: DF8120
     */
    private String strTerminalActionCodesDefault_DF8120 = "0000000000";
    /*=====================Required emv data end=====================*/


    /*=====================Additional emv data requirement due to specific application=====================*/

    // AMEX random value, Tag: 9F928102
    private String StrAmexRandom_9F928102 = "38";


    /**
     * Builds one TLV entry as hex: tag, then one length byte, then value. The length is the
     * value's byte count, so the value must have an even number of hex digits. For example, "FE00"
     * under tag 9F92810A gives "9F92810A02FE00". A null value throws NullPointerException.
     */
    private String formTLVFormat(String strValue, String strTag){
        Log.d("cllog", "strTag:" + strTag);
        String lengthStr;
        //check value is empty
        if(strValue.isEmpty()){
            // An empty value still emits the tag with zero length, so every tag stays present in
            // the output.
            return strTag + "00";
        }else {
            //get the length
            lengthStr = Integer.toHexString(strValue.length() / 2);
        }
        //pad length to two hex digits
        if(lengthStr.length() < 2){
            // A count below 16 gives one hex digit; for example, 5 bytes gives "5", padded to
            // "05". Counts of 256 bytes or more would give three digits.
            lengthStr = "0" + lengthStr;
        }

        return (strTag + lengthStr + strValue);
    }

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    /**
     * Setters store the string as given without checking it is hex or fits the tag; formTLVFormat
     * serializes it unchanged.
     */
    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getTerminalTransactionQualifiers_9F6E() {
        return strTerminalTransactionQualifiers_9F6E;
    }

    public void setTerminalTransactionQualifiers_9F6E(String strTerminalTransactionQualifiers_9F6E) {
        this.strTerminalTransactionQualifiers_9F6E = strTerminalTransactionQualifiers_9F6E;
    }

    public String getTerminallimit_9F6D() { return strTerminallimit_9F6D; }

    public void SetTerminallimit_9F6D(String strTerminallimit_9F6D) { this.strTerminallimit_9F6D = strTerminallimit_9F6D; }

    public String getStrTransactionLimit_9F92810D() {
        return strTransactionLimit_9F92810D;
    }

    public void setStrTransactionLimit_9F92810D(String strTransactionLimit_9F92810D) {
        this.strTransactionLimit_9F92810D = strTransactionLimit_9F92810D;
    }

    public String getStrFloorLimit_9F92810F() {
        return strFloorLimit_9F92810F;
    }

    public void setStrFloorLimit_9F92810F(String strFloorLimit_9F92810F) {
        this.strFloorLimit_9F92810F = strFloorLimit_9F92810F;
    }

    public String getStrCvmRequiredLimit_9F92810E() {
        return strCvmRequiredLimit_9F92810E;
    }

    public void setStrCvmRequiredLimit_9F92810E(String strCvmRequiredLimit_9F92810E) {
        this.strCvmRequiredLimit_9F92810E = strCvmRequiredLimit_9F92810E;
    }

    public String getStrLimitSwitch_9F92810A() {
        return strLimitSwitch_9F92810A;
    }

    public void setStrLimitSwitch_9F92810A(String strLimitSwitch_9F92810A) {
        this.strLimitSwitch_9F92810A = strLimitSwitch_9F92810A;
    }

    public String getStrApplicationVersion_9F09() {
        return strStrApplicationVersion_9F09;
    }

    public void setStrApplicationVersion_9F09(String strStrApplicationVersion_9F09) {
        this.strStrApplicationVersion_9F09 = strStrApplicationVersion_9F09;
    }

    public String getStrEmvTerminalFloorLimit_9F1B() {
        return strEmvTerminalFloorLimit_9F1B;
    }

    public void setStrEmvTerminalFloorLimit_9F1B(String strEmvTerminalFloorLimit_9F1B) {
        this.strEmvTerminalFloorLimit_9F1B = strEmvTerminalFloorLimit_9F1B;
    }

    public String getStrTerminalActionCodesOnLine_DF8122() {
        return strTerminalActionCodesOnLine_DF8122;
    }

    public void setStrTerminalActionCodesOnLine_DF8122(String strTerminalActionCodesOnLine_DF8122) {
        this.strTerminalActionCodesOnLine_DF8122 = strTerminalActionCodesOnLine_DF8122;
    }

    public String getStrTerminalActionCodesDenial_DF8121() {
        return strTerminalActionCodesDenial_DF8121;
    }

    public void setStrTerminalActionCodesDenial_DF8121(String strTerminalActionCodesDenial_DF8121) {
        this.strTerminalActionCodesDenial_DF8121 = strTerminalActionCodesDenial_DF8121;
    }

    public String getStrTerminalActionCodesDefault_DF8120() {
        return strTerminalActionCodesDefault_DF8120;
    }

    public void setStrTerminalActionCodesDefault_DF8120(String strTerminalActionCodesDefault_DF8120) {
        this.strTerminalActionCodesDefault_DF8120 = strTerminalActionCodesDefault_DF8120;
    }

    public String getStrAmexRandom_9F928102() {
        return StrAmexRandom_9F928102;
    }

    public void SetStrAmexRandom_9F928102(String strAmexRandom_9F928102) {
        StrAmexRandom_9F928102 = strAmexRandom_9F928102;
    }



    /**
     * The transaction type, qualifiers and kernel entries always print as empty strings. The
     * terminal limit, version, action codes and random value are not listed.
     */
    @Override
    public String toString() {
        return "AidData{" +
                "strTransType_DF36='" + "" + '\'' +
                ", strApplicationIdentifier_9F06='" + strApplicationIdentifier_9F06 + '\'' +
                ", strTerminalTransactionQualifiers_9F66='" + "" + '\'' +
                ", strTransactionLimit_9F92810D='" + strTransactionLimit_9F92810D + '\'' +
                ", strFloorLimit_9F92810F='" + strFloorLimit_9F92810F + '\'' +
                ", strCvmRequiredLimit_9F92810E='" + strCvmRequiredLimit_9F92810E + '\'' +
                ", strLimitSwitch_9F92810A='" + strLimitSwitch_9F92810A + '\'' +
                ", strEmvTerminalFloorLimit_9F1B='" + strEmvTerminalFloorLimit_9F1B + '\'' +
                ", strKernelToUse_9F928101='" + "" + '\'' +
                '}';
    }


    /**
     * Same entries and order as formTLVFormat(), but the 7F00 template is not wrapped in 7F30.
     * DF36 is placed in front of the template rather than inside it.
     */
    public String formTLVFormat1(){
        String strTLV = "";
        //tlv format
        strTLV += formTLVFormat(strApplicationIdentifier_9F06, "9F06");
        strTLV += formTLVFormat(strTerminalTransactionQualifiers_9F6E, "9F6E");
        strTLV += formTLVFormat(strTerminallimit_9F6D, "9F6D");
        strTLV += formTLVFormat(strTransactionLimit_9F92810D, "9F92810D");
        strTLV += formTLVFormat(strFloorLimit_9F92810F, "9F92810F");
        strTLV += formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E");
        strTLV += formTLVFormat(strLimitSwitch_9F92810A, "9F92810A");
        strTLV += formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B");
        strTLV += formTLVFormat(strStrApplicationVersion_9F09, "9F09");

        strTLV += formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122");
        strTLV += formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121");
        strTLV += formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120");
        strTLV += formTLVFormat(StrAmexRandom_9F928102, "9F928102");
        // The template length is written without padding. With all thirteen entries always
        // present, the body is at least 52 bytes even when values are empty, so it takes two hex
        // digits up to 255 bytes. With the defaults the body is 104 bytes, giving "7F0068".
        String strOtherTLV = "7F00" + Integer.toHexString(strTLV.length() / 2) + strTLV;
        // DF36 stays outside the template, so a parser reads the transaction type before the AID
        // parameters.
        String str2 = formTLVFormat(strTransType_DF36, "DF36") + strOtherTLV;
        LogUtils.d("formTLVFormat str2=" +str2);
        return str2;
    }

    /**
     * Serializes every field as DF36 followed by a 7F30 template containing the 7F00 template of
     * AID entries. Entry order is fixed by the statements below.
     */
    public String formTLVFormat(){
        String strTLV = "";
        //tlv format
        strTLV += formTLVFormat(strApplicationIdentifier_9F06, "9F06");
        strTLV += formTLVFormat(strTerminalTransactionQualifiers_9F6E, "9F6E");
        strTLV += formTLVFormat(strTerminallimit_9F6D, "9F6D");
        strTLV += formTLVFormat(strTransactionLimit_9F92810D, "9F92810D");
        strTLV += formTLVFormat(strFloorLimit_9F92810F, "9F92810F");
        strTLV += formTLVFormat(strCvmRequiredLimit_9F92810E, "9F92810E");
        strTLV += formTLVFormat(strLimitSwitch_9F92810A, "9F92810A");
        strTLV += formTLVFormat(strEmvTerminalFloorLimit_9F1B, "9F1B");
        strTLV += formTLVFormat(strStrApplicationVersion_9F09, "9F09");

        strTLV += formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122");
        strTLV += formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121");
        strTLV += formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120");
        strTLV += formTLVFormat(StrAmexRandom_9F928102, "9F928102");
        // With the defaults, the 104-byte body (0x68) becomes "7F0068" plus the body, which is 107
        // bytes in total.
        strTLV = "7F00" + Integer.toHexString(strTLV.length() / 2) + strTLV;
        // wrap the 7F00 template in a 7F30 template
        strTLV = "7F30" + Integer.toHexString(strTLV.length() / 2) + strTLV;
        // With the defaults the result starts "DF360100" + "7F306B" + "7F0068". The 7F30 length is
        // unpadded like the 7F00 length.
        String str2 = formTLVFormat(strTransType_DF36, "DF36") + strTLV;
        LogUtils.d("formTLVFormat str2=" +str2);
        return str2;
    }

}
