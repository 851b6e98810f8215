package com.selderix.i9000s.api.emv;

/**
 * One certification authority public key as hex strings: RID, key index, modulus and exponent. It
 * is serialized as a 7F11 template.
 */
public class CapkData {
    /**
     *   1.rid: This tag stores the first 5 bytes of the AID; it is unique to the issuer hence the C A public key assigned to that issuer is found uniquely by using the Registered Application Identifier (RID) part of the AID.
     *          Required for EMV Contact and Contactless and paypass mobile
     *          Only required if the terminal supports the application BEFORE using the final select command.
     *          Tag: 9F06
     */
    private String strRid_9F06 = "A000000004";

    /**
     *   2.Capk Index: CA public key index. Length is one byte long.
     *          Required for EMV Contact and Contactless
     *          Tag: DF33
     */

    private String strIndex_DF33 = "FA";

    /**
     *   3.Capk Modulus
     *          Required for EMV Contact and Contactless and paypass mobile
     *          Tag: DF34
     */


    private String strMode_DF34 = "A90FCD55AA2D5D9963E35ED0F440177699832F49C6BAB15CDAE5794BE93F934D4462D5D12762E48C38BA83D8445DEAA74195A301A102B2F114EADA0D180EE5E7A5C73E0C4E11F67A43DDAB5D55683B1474CC0627F44B8D3088A492FFAADAD4F42422D0E7013536C3C49AD3D0FAE96459B0F6B1B6056538A3D6D44640F94467B108867DEC40FAAECD740C00E2B7A8852D";
    /**
     *   4.Capk Exponent: The value in the tag DF35 represents the exponent and may only have the values 3 or 2 16 +1
     *          Required for EMV Contact and Contactless and paypass mobile
     *          Tag: DF35
     */

    private String strExp_DF35 = "03";

    /**
     * Same TLV layout as the AID version, except that values of 128 bytes or more get an "81"
     * length prefix. For example, a 144-byte modulus gives length "8190", and the default exponent
     * "03" gives "DF350103".
     */
    private String formTLVFormat(String strValue, String strTag){
        String lengthStr;
        //check value is empty
        if(strValue.isEmpty()){
            return strTag + "00";
        }else {
            //get the length
            lengthStr = Integer.toHexString(strValue.length() / 2);
        }
        //pad short lengths, prefix long ones with the BER length marker
        if(lengthStr.length() < 2){
            // Values under 16 bytes get a leading zero; from 16 to 127 bytes the count is already
            // two digits and is used bare.
            lengthStr = "0" + lengthStr;
        }else if(strValue.length() / 2 >= 128){
            lengthStr = "81" + lengthStr;
        }else if(strValue.length() / 2 > 255){
            lengthStr = "820" + lengthStr;
        }

        return (strTag + lengthStr + strValue);
    }

    public String getStrRid_9F06() {
        return strRid_9F06;
    }

    public void setStrRid_9F06(String strRid_9F06) {
        this.strRid_9F06 = strRid_9F06;
    }

    public String getStrIndex_DF33() {
        return strIndex_DF33;
    }

    public void setStrIndex_DF33(String strIndex_DF33) {
        this.strIndex_DF33 = strIndex_DF33;
    }

    public String getStrMode_DF34() {
        return strMode_DF34;
    }

    public void setStrMode_DF34(String strMode_DF34) {
        this.strMode_DF34 = strMode_DF34;
    }

    public String getStrExp_DF35() {
        return strExp_DF35;
    }

    public void setStrExp_DF35(String strExp_DF35) {
        this.strExp_DF35 = strExp_DF35;
    }

    public String formTLVFormat(){

        String strTLV = "";
        //tlv format
        strTLV += formTLVFormat(strRid_9F06, "9F06");
        strTLV += formTLVFormat(strIndex_DF33, "DF33");
        strTLV += formTLVFormat(strMode_DF34, "DF34");
        strTLV += formTLVFormat(strExp_DF35, "DF35");

        // Bodies of more than 255 bytes get "82" plus a zero-padded three-digit count; for example,
        // 300 bytes gives "7F1182012C". Smaller bodies get "81"; for example, 200 bytes gives
        // "7F1181C8".
        if(strTLV.length() / 2 > 255){
            return "7F11820" + Integer.toHexString(strTLV.length() / 2) + strTLV;
        }else {
            return "7F1181" +Integer.toHexString(strTLV.length() / 2) + strTLV;
        }
    }
}
