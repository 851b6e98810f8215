/*
 * Packs and unpacks a fixed-width DCC block of 227 characters: a four-character prefix followed by
 * 24 fields that total 223 characters. setMessage slices a received string into the public fields.
 * getMessage joins the fields back through Helpers.padLeft, and the widths it passes add up to
 * 223, the body length setMessage expects after its prefix. Both methods store their string in
 * DCC_PROC_TKNX. The setters normalise flags and amounts before storing, and every check here only
 * prints a stack trace rather than stopping the call.
 */
package com.dravator.paycorptransactlib;

public class DccBase24Parser
{
    /**
     * Holds the last string returned by getMessage, or the string accepted by setMessage after any
     * prefix was added.
     */
    private String DCC_PROC_TKNX;
    /**
     * Fields are public, so assigning them directly skips the setter checks and padding;
     * getMessage pads whatever value is present.
     */
    public String ISS_DESIGNATOR;
    public String BIN_CRNCY_CDE;
    public String BIN_CRNCY_ALPHA_CDE;
    public String BIN_CRNCY_SYMBOL;
    public String BIN_CRNCY_DESCR;
    public String CNV_RATE_NEUTRAL;
    public String CNV_RATE_EFFECTIVE;
    public String CNV_RATE_SRC;
    public String RATE_LOOKUP_TYPE;
    public String CNV_RATE_DAT;
    public String SAVED_CRNCY_CDE;
    public String PCNT_MARK_UP_SIGN;
    public String PCNT_MARK_UP;
    public String CONVERTED_AMT_1_DEC_PLACE;
    public String CONVERTED_AMT_1;
    public String CONVERTED_AMT_2;
    public String SAVED_AMT_1_DEC_PLACE;
    public String SAVED_AMT_1;
    public String SAVED_AMT_2;
    public String CONVERTED_ACQ_SURCH;
    public String CONVERTED_ISS_SURCH;
    public String CCI_FLG;
    public String OPT_OUT_FLG;
    public String USER_FLD_ACI;

    // Setters report an invalid value but still store it.
    public void setISS_DESIGNATOR(String value){
        // This is the pattern of the length-limited setters: a value longer than the field width
        // is reported, and a shorter one is stored as is and padded later by getMessage. A null
        // argument throws NullPointerException at length() before anything is stored.
        if (value.length() > 2) {
            try {
                // The exception is caught at once, so its only effect is the printed stack trace
                // carrying this text.
                throw new Exception("ISS_DESIGNATOR - Expected value of 2 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        ISS_DESIGNATOR = value;
    }
    public void setBIN_CRNCY_CDE(String value){
        if (value.length() > 3) {
            try {
                throw new Exception("BIN_CRNCY_CDE - Expected value of 3 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        BIN_CRNCY_CDE = value;
    }
    public void setBIN_CRNCY_ALPHA_CDE(String value){
        if (value.length() > 3) {
            try {
                throw new Exception("BIN_CRNCY_ALPHA_CDE - Expected value of 3 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        BIN_CRNCY_ALPHA_CDE = value;
    }
    public void setBIN_CRNCY_SYMBOL(String value){
        if (value.length() > 1) {
            try {
                throw new Exception("BIN_CRNCY_SYMBOL - Expected value of 1 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        BIN_CRNCY_SYMBOL = value;
    }
    public void setBIN_CRNCY_DESCR(String value){
        if (value.length() > 16) {
            try {
                throw new Exception("BIN_CRNCY_DESCR - Expected value of 16 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        BIN_CRNCY_DESCR = value;
    }
    public void setCNV_RATE_NEUTRAL(String value){
        if (value.length() > 8) {
            try {
                throw new Exception("CNV_RATE_NEUTRAL - Expected value of 8 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        CNV_RATE_NEUTRAL = value;
    }
    public void setCNV_RATE_EFFECTIVE(String value){
        if (value.length() > 8) {
            try {
                throw new Exception("CNV_RATE_EFFECTIVE - Expected value of 8 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        CNV_RATE_EFFECTIVE = value;
    }
    public void setCNV_RATE_SRC(String value){
        if (value.length() > 31) {
            try {
                throw new Exception("CNV_RATE_SRC - Expected value of 31 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        CNV_RATE_SRC = value;
    }
    public void setRATE_LOOKUP_TYPE(String value){
        // Null and empty both become a single space, so an absent value is stored as a space
        // rather than as null.
        if (value == null)
            value = " ";
        if (value.equals(""))
            value = " ";
        // Only a space or R passes; any other value, such as "r" or "RR", is reported and still
        // stored. getMessage writes this field without padding, so a two-character value shifts
        // every later column by one.
        if ((!value.equals(" ") && !value.equals("R"))) {
            try {
                throw new Exception("RATE_LOOKUP_TYPE - Expected value of ' ' or R.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        RATE_LOOKUP_TYPE = value;
    }
    public void setCNV_RATE_DAT(String value){
        if (value.length() > 8) {
            try {
                throw new Exception("CNV_RATE_DAT - Expected value of 8 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        CNV_RATE_DAT = value;
    }
    public void setSAVED_CRNCY_CDE(String value){
        if (value.length() > 3) {
            try {
                throw new Exception("SAVED_CRNCY_CDE - Expected value of 3 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        SAVED_CRNCY_CDE = value;
    }
    public void setPCNT_MARK_UP_SIGN(String value){
        // Null and empty become "0", the neutral sign value accepted below.
        if (value == null)
            value = "0";
        if (value.equals(""))
            value = "0";
        // Accepted values are +, - and 0; any other value is printed as an error but kept.
        if ((!value.equals("+") && !value.equals("-") && !value.equals("0"))) {
            try {
                throw new Exception("PCNT_MARK_UP_SIGN - Expected value of +/- or 0.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        PCNT_MARK_UP_SIGN = value;
    }
    public void setPCNT_MARK_UP(String value){
        if (value.length() > 4) {
            try {
                throw new Exception("PCNT_MARK_UP - Expected value of 4 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        PCNT_MARK_UP = value;
    }
    public void setCONVERTED_AMT_1_DEC_PLACE(String value){
        if (value.length() > 1) {
            try {
                throw new Exception("CONVERTED_AMT_1_DEC_PLACE - Expected value of 1 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        CONVERTED_AMT_1_DEC_PLACE = value;
    }
    public void setCONVERTED_AMT_1(String value){
        // The amount setters report only an empty value; an over-long value passes without a
        // report.
        if (value.length() < 1) {
            try {
                throw new Exception("CONVERTED_AMT_1 - Expected value of 18 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A value under 18 characters goes through Helpers.padLeft with "0" and width 18, the same
        // call getMessage makes, so padding is applied at set time as well.
        if (value.length() < 18) {
            value = Helpers.padLeft(value, "0", 18);
        }
        CONVERTED_AMT_1 = value;
    }
    public void setCONVERTED_AMT_2(String value){
        if (value.length() < 1) {
            try {
                throw new Exception("CONVERTED_AMT_2 - Expected value of 19 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Same as CONVERTED_AMT_1 but with width 19, matching the 19-character slice in
        // setMessage.
        if (value.length() < 19) {
            value = Helpers.padLeft(value, "0", 19);
        }
        CONVERTED_AMT_2 = value;
    }
    public void setSAVED_AMT_1_DEC_PLACE(String value){
        // This check reports an empty value, whereas setCONVERTED_AMT_1_DEC_PLACE reports an
        // over-long one.
        if (value.length() < 1) {
            try {
                throw new Exception("SAVED_AMT_1_DEC_PLACE - Expected value of 1 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        SAVED_AMT_1_DEC_PLACE = value;
    }
    public void setSAVED_AMT_1(String value){
        if (value.length() < 1) {
            try {
                throw new Exception("SAVED_AMT_1 - Expected value of 18 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (value.length() < 18) {
            value = Helpers.padLeft(value, "0", 18);
        }
        SAVED_AMT_1 = value;
    }
    public void setSAVED_AMT_2(String value){
        if (value.length() < 1) {
            try {
                throw new Exception("SAVED_AMT_2 - Expected value of 19 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (value.length() < 19) {
            value = Helpers.padLeft(value, "0", 19);
        }
        SAVED_AMT_2 = value;
    }
    public void setCONVERTED_ACQ_SURCH(String value){
        if (value.length() < 1) {
            try {
                throw new Exception("CONVERTED_ACQ_SURCH - Expected value of 19 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (value.length() < 19) {
            value = Helpers.padLeft(value, "0", 19);
        }
        CONVERTED_ACQ_SURCH = value;
    }
    public void setCONVERTED_ISS_SURCH(String value){
        if (value.length() < 1) {
            try {
                throw new Exception("CONVERTED_ISS_SURCH - Expected value of 19 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (value.length() < 19) {
            value = Helpers.padLeft(value, "0", 19);
        }
        CONVERTED_ISS_SURCH = value;
    }
    public void setCCI_FLG(String value){
        // Null and empty become a space. getMessage writes "0" for a null CCI_FLG, so the output
        // differs depending on whether this setter was ever called.
        if (value == null)
            value = " ";
        if (value.equals(""))
            value = " ";
        // Accepted values are a space, D and X; anything else is printed as an error and still
        // stored.
        if ((!value.equals(" ") && !value.equals("D") && !value.equals("X"))) {
            try {
                throw new Exception("CCI_FLG - Expected value of ' ', D or R.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        CCI_FLG = value;
    }
    public void setUSER_FLD_ACI(String value){
        // This setter reports values shorter than 18 characters rather than longer ones, and it
        // does no padding itself.
        if (value.length() < 18) {
            try {
                throw new Exception("USER_FLD_ACI - Expected value of 18 in length.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        USER_FLD_ACI = value;
    }

    /**
     * Builds the body without the 3223 prefix. Each append uses the width of the matching slice in
     * setMessage, in the same order. The four single-character flags are not padded: a fixed
     * default replaces null, and any other value is written exactly as stored.
     */
    public String getMessage()
    {
        StringBuilder builder = new StringBuilder();
        // Fill characters differ by field. ISS_DESIGNATOR, SAVED_CRNCY_CDE, the mark-up, the
        // amounts and USER_FLD_ACI use "0". The BIN currency fields and the rate fields use a
        // space.
        builder.append(Helpers.padLeft(ISS_DESIGNATOR, "0", 2));
        builder.append(Helpers.padLeft(BIN_CRNCY_CDE, " ", 3));
        builder.append(Helpers.padLeft(BIN_CRNCY_ALPHA_CDE, " ", 3));
        builder.append(Helpers.padLeft(BIN_CRNCY_SYMBOL, " ", 1));
        builder.append(Helpers.padLeft(BIN_CRNCY_DESCR, " ", 16));
        builder.append(Helpers.padLeft(CNV_RATE_NEUTRAL, " ", 8));
        builder.append(Helpers.padLeft(CNV_RATE_EFFECTIVE, " ", 8));
        builder.append(Helpers.padLeft(CNV_RATE_SRC, " ", 31));
        builder.append(RATE_LOOKUP_TYPE == null ? " " : RATE_LOOKUP_TYPE);
        builder.append(Helpers.padLeft(CNV_RATE_DAT, " ", 8));
        builder.append(Helpers.padLeft(SAVED_CRNCY_CDE, "0", 3));
        builder.append(PCNT_MARK_UP_SIGN == null ? "0" : PCNT_MARK_UP_SIGN);
        builder.append(Helpers.padLeft(PCNT_MARK_UP, "0", 4));
        builder.append(Helpers.padLeft(CONVERTED_AMT_1_DEC_PLACE, "0", 1));
        builder.append(Helpers.padLeft(CONVERTED_AMT_1, "0", 18));
        builder.append(Helpers.padLeft(CONVERTED_AMT_2, "0", 19));
        builder.append(Helpers.padLeft(SAVED_AMT_1_DEC_PLACE, "0", 1));
        builder.append(Helpers.padLeft(SAVED_AMT_1, "0", 18));
        builder.append(Helpers.padLeft(SAVED_AMT_2, "0", 19));
        builder.append(Helpers.padLeft(CONVERTED_ACQ_SURCH, "0", 19));
        builder.append(Helpers.padLeft(CONVERTED_ISS_SURCH, "0", 19));
        builder.append(CCI_FLG == null ? "0" : CCI_FLG);
        builder.append(OPT_OUT_FLG == null ? "0" : OPT_OUT_FLG);
        builder.append(Helpers.padLeft(USER_FLD_ACI, "0", 18));

        DCC_PROC_TKNX = builder.toString();
        return DCC_PROC_TKNX;
    }
    
    /**
     * Accepts the 223-character body with or without its four-character prefix and assigns all 24
     * fields from fixed offsets.
     */
    public void setMessage(String message)
    {
        // An empty message is only reported, and execution continues into the substring calls
        // below.
        if (Helpers.isEmpty(message)) {
            try {
                throw new Exception("No base 24 message supplied.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A 223-character body becomes "3" + "223" + body, which is 227 characters. Only the first
        // four characters are tested, so a string that already starts with 3223 is left as it is.
        if (!message.substring(0,4).equals("3223"))
            message = "3" + message.length() + message;

        // Any other length is only reported. The slices below end at 227, so a longer string has
        // its tail ignored, and a shorter one throws an uncaught StringIndexOutOfBoundsException.
        if (message.length() != 227) {
            try {
                throw new Exception("Incorrect base 24 message. Expecting length of 227.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        DCC_PROC_TKNX = message;

        // Offsets start at 4 to skip the prefix, and each field ends where the next begins. Values
        // are assigned directly, without the setters' defaults or padding.
        ISS_DESIGNATOR = message.substring(4, 6); 
        BIN_CRNCY_CDE = message.substring(6, 9); 
        BIN_CRNCY_ALPHA_CDE = message.substring(9, 12); 
        BIN_CRNCY_SYMBOL = message.substring(12, 13); 
        BIN_CRNCY_DESCR = message.substring(13, 29); 
        CNV_RATE_NEUTRAL = message.substring(29, 37); 
        CNV_RATE_EFFECTIVE = message.substring(37, 45); 
        CNV_RATE_SRC = message.substring(45, 76); 
        RATE_LOOKUP_TYPE = message.substring(76, 77); 
        CNV_RATE_DAT = message.substring(77, 85); 
        SAVED_CRNCY_CDE = message.substring(85, 88); 
        PCNT_MARK_UP_SIGN = message.substring(88, 89); 
        PCNT_MARK_UP = message.substring(89, 93); 
        CONVERTED_AMT_1_DEC_PLACE = message.substring(93, 94); 
        CONVERTED_AMT_1 = message.substring(94, 112); 
        CONVERTED_AMT_2 = message.substring(112, 131); 
        SAVED_AMT_1_DEC_PLACE = message.substring(131, 132); 
        SAVED_AMT_1 = message.substring(132, 150); 
        SAVED_AMT_2 = message.substring(150, 169); 
        CONVERTED_ACQ_SURCH = message.substring(169, 188); 
        CONVERTED_ISS_SURCH = message.substring(188, 207); 
        CCI_FLG = message.substring(207, 208); 
        OPT_OUT_FLG = message.substring(208, 209); 
        USER_FLD_ACI = message.substring(209, 227);
    }
}
