/*
 * Keeps one application's terminal settings as strings of hex digits, each field named for the tag
 * it fills and preset with a default, and turns them into one nested TLV hex string. Callers
 * adjust fields through the setters and then call formTLVFormat(), which rebuilds the whole string
 * from the current values on every call; nothing is cached. That method passes each field to the
 * private two-argument helper, which prefixes the tag and byte count, and then wraps the results
 * in length-prefixed containers. Only the 9F33 setter screens its input; every other setter stores
 * what it is given, so values must already be even-length hex for the byte counts to come out
 * right.
 */
package com.selderix.i9000s.api.emv;

public class MAidData {

    /**
     * Packed ahead of and outside the 7F30 container, so it counts toward neither container
     * length; the default gives DF360100.
     */
    private String strTransType_DF36                   = "00"; //Transaction type.0:purchase or purchase with cash back transaction;1:cash advance

    /**
     * Seven bytes by default, packing as 9F0607 plus the value; this is the only field placed
     * inside 7F30 but outside 7F00.
     */
    private String strApplicationIdentifier_9F06       = "A0000000041010";
    /**
     * Empty, so it is still emitted as 9F0100, a zero-length entry, rather than left out; every
     * empty field below behaves the same way.
     */
    private String strAcquirerIdentifier_9F01          = "";
    /**
     * Ten hex digits make five bytes, so this packs as 9F4005 followed by the value.
     */
    private String strAdditionalTerminalCapabilities_9F40  = "0000000000";
    private String strApplicationVersionNumber_9F09    = "0002";

    /**
     * One byte; packs as DF81170100.
     */
    private String strCardDataInputCapability_DF8117   = "00";

    private String strCVMCapabilityPerCVMRequired_DF8118   = "60";	///< Verify online PIN
    private String strCVMCapabilityPerNoCVMRequired_DF8119   = "08";		// Terminal CAPs: No CVM

    /**
     * Packed as an opaque three-byte value, DF811A039F6A04; its contents are not inspected.
     */
    private String strDefaultUDOL_DF811A               = "9F6A04";

    /**
     * All seven fields from here to DF810D start empty, so each packs as its tag plus 00, e.g.
     * DF810800; giving any of them hex content fills that entry in the same position.
     */
    private String strDSACType_DF8108                  = "";
    private String strDSInput_DF60                     = "";
    private String strDSInput_DF8109                   = "";
    private String strDSODSInfo_DF62                   = "";
    private String strDSODSInfoForReader_DF810A        = "";
    private String strDSODSTerm_DF63                   = "";
    private String strDSVNTerm_DF810D                  = "";

    /**
     * Four bytes, packing as 9F1E0411223344 with the default.
     */
    private String strInterfaceDeviceSerialNumber_9F1E = "11223344";
    /**
     * This and the kernel ID are one byte each, packing as DF811B0120 and DF810C0102.
     */
    private String strKernelConfiguration_DF811B       = "20";
    private String strKernelID_DF810C                  = "02";
    /**
     * Two bytes, packing as 9F6D020001.
     */
    private String strMagStripeApplicationVersionNumber_9F6D  = "0001";

    private String strMagStripeCVMCapabilityPerCVMRequired_DF811E   = "10";
    private String strMagStripeCVMCapabilityPerNoCVMRequired_DF812C = "00";

    // Max lifetime and max number of transaction log records (card capacity)
    private String strMaxLifetimeTransactLogRecord_DF811C = "0000";
    /**
     * One byte, so this packs as DF811D0100, while DF811C above holds two bytes and packs as
     * DF811C020000.
     */
    private String strMaxNumTransactLogRecords_DF811D     = "00";

    /**
     * Eight hex digits, four bytes, packing as 9F150411223344.
     */
    private String strMerchantCategoryCode_9F15        = "11223344";
    private String strMerchantIdentifier_9F16          = "";
    private String strMerchantName_9F4E                = "";

    /**
     * Empty by default, so it packs as 9F7E00.
     */
    private String strMobileSupportIndicator_9F7E      = "";

    /**
     * Each of the four limits here is twelve hex digits, six bytes, so each packs with length 06,
     * e.g. DF812306000000010000; they are kept and emitted as digit strings, and nothing in this
     * class parses or compares them.
     */
    private String strReaderContactlessFloorLimit_DF8123  = "000000010000";
    private String strNoOnDeviceCVM_DF8124             = "000000030000";
    private String strOnDeviceCVM_DF8125               = "000000050000";
    private String strReaderCVMRequiredLimit_DF8126    = "000000001000";

    /**
     * One byte; packs as DF811F0108.
     */
    private String strSecurityCapability_DF811F        = "08";
    /**
     * Each of the three action-code fields is five bytes and packs with length 05, e.g.
     * DF8122050000000000.
     */
    private String strTerminalActionCodesOnLine_DF8122 = "0000000000";
    private String strTerminalActionCodesDenial_DF8121 = "0000000000";
    private String strTerminalActionCodesDefault_DF8120 = "0000000000";

    /**
     * Three bytes, packing as 9F3303E0E9C8; its setter ignores null and "0", so this default
     * survives such calls.
     */
    private String strTerminalCapabilities_9F33        = "E0E9C8";
    /**
     * Two bytes, packing as 9F1A020056.
     */
    private String strTerminalCountryCode_9F1A         = "0056";
    private String strTerminalIdentification_9F1C      = "";
    /**
     * Eight bytes, packing as 9F1D086CFF000000000000.
     */
    private String strTerminalRiskManagement_9F1D      = "6CFF000000000000";

    /**
     * One byte; packs as 9F350122.
     */
    private String strTerminalType_9F35                = "22";
    /**
     * Four bytes, packing as 9F660436004000.
     */
    private String strTerminalTransactionQualifiers_9F66   = "36004000";

    /**
     * Every field starts at its default, so a new instance can be packed at once without any
     * setter call.
     */
    public MAidData() {}


    /**
     * Builds one entry as tag, a one-byte length in hex, then the value. The length is the
     * character count halved, written in lowercase and padded to two digits: "6CFF000000000000"
     * has 16 characters, 8 bytes, giving "08", and ten bytes give "a", padded to "0a". A null
     * value throws NullPointerException at isEmpty().
     */
    private String formTLVFormat(String strValue, String strTag) {
        String str = "";
        // An empty value skips the length arithmetic and yields tag plus "00", so empty fields
        // still occupy their slot in the output.
        if (strValue.isEmpty()) {
            return (strTag + "00");
        }
        //Value len
        int len = strValue.length();
        // Two hex digits per byte: "9F6A04" is 6 characters, hence 3 bytes and "3".
        String lenHex = Integer.toHexString(len / 2);
        // A one-digit count gets a leading zero, so 3 becomes "03"; counts from 16 through 255
        // already have two digits and take the else branch.
        if (lenHex.length() < 2) {
            str = strTag + "0" + lenHex + strValue;
        } else {
            str = strTag + lenHex + strValue;
        }
        return str;
    }

    public String getStrTransType_DF36() {
        return strTransType_DF36;
    }

    /**
     * This value is prepended after both containers are sized, so changing it never alters either
     * container length.
     */
    public void setStrTransType_DF36(String strTransType_DF36) {
        this.strTransType_DF36 = strTransType_DF36;
    }

    public String getStrApplicationIdentifier_9F06() {
        return strApplicationIdentifier_9F06;
    }

    /**
     * Feeds the 9F06 entry, which is built apart from the 7F00 content and so counts only toward
     * the 7F30 length.
     */
    public void setStrApplicationIdentifier_9F06(String strApplicationIdentifier_9F06) {
        this.strApplicationIdentifier_9F06 = strApplicationIdentifier_9F06;
    }

    public String getStrAcquirerIdentifier_9F01() {
        return strAcquirerIdentifier_9F01;
    }

    public void setStrAcquirerIdentifier_9F01(String strAcquirerIdentifier_9F01) {
        this.strAcquirerIdentifier_9F01 = strAcquirerIdentifier_9F01;
    }

    public String getStrAdditionalTerminalCapabilities_9F40() {
        return strAdditionalTerminalCapabilities_9F40;
    }

    public void setStrAdditionalTerminalCapabilities_9F40(String strAdditionalTerminalCapabilities_9F40) {
        this.strAdditionalTerminalCapabilities_9F40 = strAdditionalTerminalCapabilities_9F40;
    }

    public String getStrApplicationVersionNumber_9F09() {
        return strApplicationVersionNumber_9F09;
    }

    public void setStrApplicationVersionNumber_9F09(String strApplicationVersionNumber_9F09) {
        this.strApplicationVersionNumber_9F09 = strApplicationVersionNumber_9F09;
    }

    public String getStrCardDataInputCapability_DF8117() {
        return strCardDataInputCapability_DF8117;
    }

    public void setStrCardDataInputCapability_DF8117(String strCardDataInputCapability_DF8117) {
        this.strCardDataInputCapability_DF8117 = strCardDataInputCapability_DF8117;
    }

    public String getStrCVMCapabilityPerCVMRequired_DF8118() {
        return strCVMCapabilityPerCVMRequired_DF8118;
    }

    public void setStrCVMCapabilityPerCVMRequired_DF8118(String strCVMCapabilityPerCVMRequired_DF8118) {
        this.strCVMCapabilityPerCVMRequired_DF8118 = strCVMCapabilityPerCVMRequired_DF8118;
    }

    public String getStrCVMCapabilityPerNoCVMRequired_DF8119() {
        return strCVMCapabilityPerNoCVMRequired_DF8119;
    }

    public void setStrCVMCapabilityPerNoCVMRequired_DF8119(String strCVMCapabilityPerNoCVMRequired_DF8119) {
        this.strCVMCapabilityPerNoCVMRequired_DF8119 = strCVMCapabilityPerNoCVMRequired_DF8119;
    }

    public String getStrDefaultUDOL_DF811A() {
        return strDefaultUDOL_DF811A;
    }

    public void setStrDefaultUDOL_DF811A(String strDefaultUDOL_DF811A) {
        this.strDefaultUDOL_DF811A = strDefaultUDOL_DF811A;
    }

    public String getStrDSACType_DF8108() {
        return strDSACType_DF8108;
    }

    public void setStrDSACType_DF8108(String strDSACType_DF8108) {
        this.strDSACType_DF8108 = strDSACType_DF8108;
    }

    public String getStrDSInput_DF60() {
        return strDSInput_DF60;
    }

    public void setStrDSInput_DF60(String strDSInput_DF60) {
        this.strDSInput_DF60 = strDSInput_DF60;
    }

    public String getStrDSInput_DF8109() {
        return strDSInput_DF8109;
    }

    public void setStrDSInput_DF8109(String strDSInput_DF8109) {
        this.strDSInput_DF8109 = strDSInput_DF8109;
    }

    public String getStrDSODSInfo_DF62() {
        return strDSODSInfo_DF62;
    }

    public void setStrDSODSInfo_DF62(String strDSODSInfo_DF62) {
        this.strDSODSInfo_DF62 = strDSODSInfo_DF62;
    }

    public String getStrDSODSInfoForReader_DF810A() {
        return strDSODSInfoForReader_DF810A;
    }

    public void setStrDSODSInfoForReader_DF810A(String strDSODSInfoForReader_DF810A) {
        this.strDSODSInfoForReader_DF810A = strDSODSInfoForReader_DF810A;
    }

    public String getStrDSODSTerm_DF63() {
        return strDSODSTerm_DF63;
    }

    public void setStrDSODSTerm_DF63(String strDSODSTerm_DF63) {
        this.strDSODSTerm_DF63 = strDSODSTerm_DF63;
    }

    public String getStrDSVNTerm_DF810D() {
        return strDSVNTerm_DF810D;
    }

    public void setStrDSVNTerm_DF810D(String strDSVNTerm_DF810D) {
        this.strDSVNTerm_DF810D = strDSVNTerm_DF810D;
    }

    public String getStrInterfaceDeviceSerialNumber_9F1E() {
        return strInterfaceDeviceSerialNumber_9F1E;
    }

    public void setStrInterfaceDeviceSerialNumber_9F1E(String strInterfaceDeviceSerialNumber_9F1E) {
        this.strInterfaceDeviceSerialNumber_9F1E = strInterfaceDeviceSerialNumber_9F1E;
    }

    public String getStrKernelConfiguration_DF811B() {
        return strKernelConfiguration_DF811B;
    }

    public void setStrKernelConfiguration_DF811B(String strKernelConfiguration_DF811B) {
        this.strKernelConfiguration_DF811B = strKernelConfiguration_DF811B;
    }

    public String getStrKernelID_DF810C() {
        return strKernelID_DF810C;
    }

    public void setStrKernelID_DF810C(String strKernelID_DF810C) {
        this.strKernelID_DF810C = strKernelID_DF810C;
    }

    public String getStrMagStripeApplicationVersionNumber_9F6D() {
        return strMagStripeApplicationVersionNumber_9F6D;
    }

    public void setStrMagStripeApplicationVersionNumber_9F6D(String strMagStripeApplicationVersionNumber_9F6D) {
        this.strMagStripeApplicationVersionNumber_9F6D = strMagStripeApplicationVersionNumber_9F6D;
    }

    public String getStrMagStripeCVMCapabilityPerCVMRequired_DF811E() {
        return strMagStripeCVMCapabilityPerCVMRequired_DF811E;
    }

    public void setStrMagStripeCVMCapabilityPerCVMRequired_DF811E(String strMagStripeCVMCapabilityPerCVMRequired_DF811E) {
        this.strMagStripeCVMCapabilityPerCVMRequired_DF811E = strMagStripeCVMCapabilityPerCVMRequired_DF811E;
    }

    public String getStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C() {
        return strMagStripeCVMCapabilityPerNoCVMRequired_DF812C;
    }

    public void setStrMagStripeCVMCapabilityPerNoCVMRequired_DF812C(String strMagStripeCVMCapabilityPerNoCVMRequired_DF812C) {
        this.strMagStripeCVMCapabilityPerNoCVMRequired_DF812C = strMagStripeCVMCapabilityPerNoCVMRequired_DF812C;
    }

    public String getStrMaxLifetimeTransactLogRecord_DF811C() {
        return strMaxLifetimeTransactLogRecord_DF811C;
    }

    public void setStrMaxLifetimeTransactLogRecord_DF811C(String strMaxLifetimeTransactLogRecord_DF811C) {
        this.strMaxLifetimeTransactLogRecord_DF811C = strMaxLifetimeTransactLogRecord_DF811C;
    }

    public String getStrMaxNumTransactLogRecords_DF811D() {
        return strMaxNumTransactLogRecords_DF811D;
    }

    public void setStrMaxNumTransactLogRecords_DF811D(String strMaxNumTransactLogRecords_DF811D) {
        this.strMaxNumTransactLogRecords_DF811D = strMaxNumTransactLogRecords_DF811D;
    }

    public String getStrMerchantCategoryCode_9F15() {
        return strMerchantCategoryCode_9F15;
    }

    public void setStrMerchantCategoryCode_9F15(String strMerchantCategoryCode_9F15) {
        this.strMerchantCategoryCode_9F15 = strMerchantCategoryCode_9F15;
    }

    public String getStrMerchantIdentifier_9F16() {
        return strMerchantIdentifier_9F16;
    }

    public void setStrMerchantIdentifier_9F16(String strMerchantIdentifier_9F16) {
        this.strMerchantIdentifier_9F16 = strMerchantIdentifier_9F16;
    }

    public String getStrMerchantName_9F4E() {
        return strMerchantName_9F4E;
    }

    public void setStrMerchantName_9F4E(String strMerchantName_9F4E) {
        this.strMerchantName_9F4E = strMerchantName_9F4E;
    }

    public String getStrMobileSupportIndicator_9F7E() {
        return strMobileSupportIndicator_9F7E;
    }

    public void setStrMobileSupportIndicator_9F7E(String strMobileSupportIndicator_9F7E) {
        this.strMobileSupportIndicator_9F7E = strMobileSupportIndicator_9F7E;
    }

    public String getStrReaderContactlessFloorLimit_DF8123() {
        return strReaderContactlessFloorLimit_DF8123;
    }

    /**
     * Passes the incoming value to LogUtils.d before storing it; the value itself is kept exactly
     * as given.
     */
    public void setStrReaderContactlessFloorLimit_DF8123(String strReaderContactlessFloorLimit_DF8123) {
        LogUtils.d("strReaderContactlessFloorLimit_DF8123:" + strReaderContactlessFloorLimit_DF8123);
        this.strReaderContactlessFloorLimit_DF8123 = strReaderContactlessFloorLimit_DF8123;
    }

    public String getStrNoOnDeviceCVM_DF8124() {
        return strNoOnDeviceCVM_DF8124;
    }

    public void setStrNoOnDeviceCVM_DF8124(String strNoOnDeviceCVM_DF8124) {
        this.strNoOnDeviceCVM_DF8124 = strNoOnDeviceCVM_DF8124;
    }

    public String getStrOnDeviceCVM_DF8125() {
        return strOnDeviceCVM_DF8125;
    }

    public void setStrOnDeviceCVM_DF8125(String strOnDeviceCVM_DF8125) {
        this.strOnDeviceCVM_DF8125 = strOnDeviceCVM_DF8125;
    }

    public String getStrReaderCVMRequiredLimit_DF8126() {
        return strReaderCVMRequiredLimit_DF8126;
    }

    public void setStrReaderCVMRequiredLimit_DF8126(String strReaderCVMRequiredLimit_DF8126) {
        this.strReaderCVMRequiredLimit_DF8126 = strReaderCVMRequiredLimit_DF8126;
    }

    public String getStrSecurityCapability_DF811F() {
        return strSecurityCapability_DF811F;
    }

    public void setStrSecurityCapability_DF811F(String strSecurityCapability_DF811F) {
        this.strSecurityCapability_DF811F = strSecurityCapability_DF811F;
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

    public String getStrTerminalCapabilities_9F33() {
        return strTerminalCapabilities_9F33;
    }

    /**
     * Keeps the previous value when given null or exactly "0"; any other string replaces it,
     * including an empty one, which would then pack as 9F3300.
     */
    public void setStrTerminalCapabilities_9F33(String strTerminalCapabilities_9F33) {
        // Check null first
        if (strTerminalCapabilities_9F33 != null) {
            if (!"0".equals(strTerminalCapabilities_9F33)) {
                this.strTerminalCapabilities_9F33 = strTerminalCapabilities_9F33;
            }
        }
    }

    public String getStrTerminalCountryCode_9F1A() {
        return strTerminalCountryCode_9F1A;
    }

    public void setStrTerminalCountryCode_9F1A(String strTerminalCountryCode_9F1A) {
        this.strTerminalCountryCode_9F1A = strTerminalCountryCode_9F1A;
    }

    public String getStrTerminalIdentification_9F1C() {
        return strTerminalIdentification_9F1C;
    }

    public void setStrTerminalIdentification_9F1C(String strTerminalIdentification_9F1C) {
        this.strTerminalIdentification_9F1C = strTerminalIdentification_9F1C;
    }

    public String getStrTerminalRiskManagement_9F1D() {
        return strTerminalRiskManagement_9F1D;
    }

    public void setStrTerminalRiskManagement_9F1D(String strTerminalRiskManagement_9F1D) {
        this.strTerminalRiskManagement_9F1D = strTerminalRiskManagement_9F1D;
    }

    public String getStrTerminalType_9F35() {
        return strTerminalType_9F35;
    }

    public void setStrTerminalType_9F35(String strTerminalType_9F35) {
        this.strTerminalType_9F35 = strTerminalType_9F35;
    }

    public String getStrTerminalTransactionQualifiers_9F66() {
        return strTerminalTransactionQualifiers_9F66;
    }

    public void setStrTerminalTransactionQualifiers_9F66(String strTerminalTransactionQualifiers_9F66) {
        this.strTerminalTransactionQualifiers_9F66 = strTerminalTransactionQualifiers_9F66;
    }

    /**
     * Packs the fields into one AID record: the DF36 TLV, then a 7F30 container holding the 9F06
     * TLV and a 7F00 container, which holds the remaining tags in the order below. With the
     * defaults the result starts "DF3601007F3081f49F0607A00000000410107F0081e6".
     */
    public String formTLVFormat() {

        // Accumulates the content of the 7F00 container; halving its character count later gives
        // that container's byte count.
        String strOneData = "";
        // Entries are appended in exactly this order, not sorted by tag. With the defaults they
        // total 230 bytes.
        strOneData += formTLVFormat(strAcquirerIdentifier_9F01, "9F01");
        // Five bytes by default, adding 8 bytes here: two for the tag, one for the length, five
        // for the value.
        strOneData += formTLVFormat(strAdditionalTerminalCapabilities_9F40, "9F40");
        strOneData += formTLVFormat(strApplicationVersionNumber_9F09, "9F09");
        strOneData += formTLVFormat(strCardDataInputCapability_DF8117, "DF8117");
        strOneData += formTLVFormat(strCVMCapabilityPerCVMRequired_DF8118, "DF8118");
        strOneData += formTLVFormat(strCVMCapabilityPerNoCVMRequired_DF8119, "DF8119");
        strOneData += formTLVFormat(strDefaultUDOL_DF811A, "DF811A");
        // The seven DS entries from here to DF810D add 4 bytes each for three-byte tags and 3 for
        // two-byte tags while empty, 25 bytes in all.
        strOneData += formTLVFormat(strDSACType_DF8108, "DF8108");

        strOneData += formTLVFormat(strDSInput_DF60, "DF60");

        strOneData += formTLVFormat(strDSInput_DF8109, "DF8109");

        strOneData += formTLVFormat(strDSODSInfo_DF62, "DF62");

        strOneData += formTLVFormat(strDSODSInfoForReader_DF810A, "DF810A");
        strOneData += formTLVFormat(strDSODSTerm_DF63, "DF63");
        strOneData += formTLVFormat(strDSVNTerm_DF810D, "DF810D");
        // With the default serial this appends 9F1E0411223344.
        strOneData += formTLVFormat(strInterfaceDeviceSerialNumber_9F1E, "9F1E");
        strOneData += formTLVFormat(strKernelConfiguration_DF811B, "DF811B");
        strOneData += formTLVFormat(strKernelID_DF810C, "DF810C");
        strOneData += formTLVFormat(strMagStripeApplicationVersionNumber_9F6D, "9F6D");
        strOneData += formTLVFormat(strMagStripeCVMCapabilityPerCVMRequired_DF811E, "DF811E");

        strOneData += formTLVFormat(strMagStripeCVMCapabilityPerNoCVMRequired_DF812C, "DF812C");
        // Two bytes by default, appending DF811C020000.
        strOneData += formTLVFormat(strMaxLifetimeTransactLogRecord_DF811C, "DF811C");
        strOneData += formTLVFormat(strMaxNumTransactLogRecords_DF811D, "DF811D");
        strOneData += formTLVFormat(strMerchantCategoryCode_9F15, "9F15");
        strOneData += formTLVFormat(strMerchantIdentifier_9F16, "9F16");
        strOneData += formTLVFormat(strMerchantName_9F4E, "9F4E");
        strOneData += formTLVFormat(strMobileSupportIndicator_9F7E, "9F7E");

        // The four limit entries from here each add 10 bytes with their six-byte defaults: three
        // tag bytes, one length byte, six value bytes.
        strOneData += formTLVFormat(strReaderContactlessFloorLimit_DF8123, "DF8123");

        strOneData += formTLVFormat(strNoOnDeviceCVM_DF8124, "DF8124");
        strOneData += formTLVFormat(strOnDeviceCVM_DF8125, "DF8125");

        strOneData += formTLVFormat(strReaderCVMRequiredLimit_DF8126, "DF8126");

        strOneData += formTLVFormat(strSecurityCapability_DF811F, "DF811F");
        // The three action-code entries each add 9 bytes with their defaults, 27 in total.
        strOneData += formTLVFormat(strTerminalActionCodesOnLine_DF8122, "DF8122");

        strOneData += formTLVFormat(strTerminalActionCodesDenial_DF8121, "DF8121");
        strOneData += formTLVFormat(strTerminalActionCodesDefault_DF8120, "DF8120");
        // Emits whatever the guarded 9F33 setter last accepted; with the default this is
        // 9F3303E0E9C8.
        strOneData += formTLVFormat(strTerminalCapabilities_9F33, "9F33");
        strOneData += formTLVFormat(strTerminalCountryCode_9F1A, "9F1A");
        strOneData += formTLVFormat(strTerminalIdentification_9F1C, "9F1C");
        strOneData += formTLVFormat(strTerminalRiskManagement_9F1D, "9F1D");

        strOneData += formTLVFormat(strTerminalType_9F35, "9F35");
        // This is the last 7F00 entry; anything appended after this point lands outside the 7F00
        // length count.
        strOneData += formTLVFormat(strTerminalTransactionQualifiers_9F66, "9F66");

        // The 81 after the 7F00 tag marks a one-byte length under BER-TLV, so the count appended
        // next must be exactly two hex digits; above 255 bytes the header becomes 7F0082 and the
        // count is written as two bytes. The count comes out lowercase: 230 bytes gives "e6".
        String totalaidlent = "7F0081";
        // Halves the character count to get bytes, the same rule the helper applies to each entry.
        String aidlent = Integer.toHexString(strOneData.length() / 2);
        // More than two hex digits means 256 bytes or more; %04x then writes the count zero-padded
        // to four lowercase digits, so 300 bytes gives "012c".
        if (aidlent.length() > 2) {
            totalaidlent = "7F0082";
            aidlent = String.format("%04x", strOneData.length() / 2);
        }

        // The count was taken before the header was added, so it covers only the content, not the
        // header's own bytes.
        String totalData = totalaidlent + aidlent + strOneData;

        // With the default AID this is 9F0607A0000000041010; it goes before the 7F00 block inside
        // 7F30.
        String strTerminalAidData = formTLVFormat(strApplicationIdentifier_9F06, "9F06");
        strTerminalAidData += totalData;
        String total009FData = "7F3081";
        // This count covers the 9F06 TLV, the 7F00 header and its content: 10 + 4 + 230 = 244
        // bytes, which is "f4" with the defaults. Above 255 bytes the header becomes 7F3082 and
        // the count is written as two bytes.
        String terminalAidDataLen = Integer.toHexString(strTerminalAidData.length() / 2);
        // Same rule as for 7F00: past 255 bytes four lowercase digits are used, so 256 bytes gives
        // "0100".
        if (terminalAidDataLen.length() > 2) {
            total009FData = "7F3082";
            terminalAidDataLen = String.format("%04x", strTerminalAidData.length() / 2);
        }

        // The 7F30 content already holds the whole 7F00 block, so any growth in a 7F00 entry
        // raises both counts.
        String terminalData = total009FData + terminalAidDataLen + strTerminalAidData;
        // DF36 goes in front last, outside every count; with the defaults it adds DF360100, making
        // the full result 4 + 4 + 244 = 252 bytes, 504 hex characters.
        terminalData = formTLVFormat(strTransType_DF36, "DF36") + terminalData;

        // Tags and field values keep the case they were given, while every computed length is
        // lowercase, so the result can mix cases.
        return terminalData;
    }
}
