/*
 * Turns a payment result string into a flat map of string keys and values, and the constructor
 * builds all of it. Data holding "TenderDetail" or "Postilion:MetaData" is read as a
 * currency-conversion result through DccMessageParser and, when its Base24S3 part is present,
 * through DccBase24Parser as well. Any other non-empty data is read through
 * MandateResultMessageParser. Outcomes are summarised as RspCode and ReasonCode pairs, and an
 * exception on either path is caught and stored as RspCode "06" rather than thrown. Callers read
 * the result through getData.
 */
package com.dravator.paycorptransactlib;

import java.util.LinkedHashMap;

public class AdditionalDataParser {
    /**
     * LinkedHashMap keeps keys in first-insertion order; putting a key again, as happens with
     * ISS_DESIGNATOR, replaces the value but keeps its original position.
     */
    private final LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();

    /**
     * Returns the map field itself, so changes a caller makes to it are seen by anyone else
     * holding this parser.
     */
    public LinkedHashMap<String, String> getData() {
        return result;
    }

    public AdditionalDataParser(String data) {
        // When Helpers.isEmpty reports the data empty, nothing is parsed: only Succeeded, Reason
        // and Data are set, and no RspCode is written.
        if (!Helpers.isEmpty(data)) {

            // A plain substring test, so either marker anywhere in the text selects the conversion
            // path.
            if (data.contains("TenderDetail") || data.contains("Postilion:MetaData")) {
                try {

                    DccMessageParser parser = (DccMessageParser) new DccMessageParser().toObject(data);

                    // Succeeded is written before any field is read; if a later step throws, the
                    // catch block overwrites it with "false", but keys already stored stay in the
                    // map.
                    result.put("Succeeded", "true");
                    result.put("PostilionMetaData", Helpers.normalizeString(parser.PostilionMetaData));
                    result.put("TenderDetailGUID", Helpers.normalizeString(parser.TenderDetailGUID));
                    result.put("Base24Data", Helpers.normalizeString(parser.Base24Data));
                    result.put("Base24S3", Helpers.normalizeString(parser.Base24S3));
                    result.put("SerialNumbers", Helpers.normalizeString(parser.SerialNumbers));
                    result.put("SERVICE", Helpers.normalizeString(parser.SERVICE));
                    result.put("RequestStage", Helpers.normalizeString(parser.RequestStage));

                    if (!Helpers.isEmpty(parser.Base24S3)) {

                        final DccBase24Parser base24Parser = new DccBase24Parser();

                        // The Base24 parser is given the normalized copy stored under Base24S3,
                        // not the raw parser field.
                        base24Parser.setMessage(result.get("Base24S3"));

                        result.put("ISS_DESIGNATOR", Helpers.normalizeString(base24Parser.ISS_DESIGNATOR));

                        // Any designator other than "00" counts as a rate found and the display
                        // strings are built; a null designator makes equals throw, which ends in
                        // the catch block.
                        if (!base24Parser.ISS_DESIGNATOR.equals("00")) {
                            result.put("Base_Succeeded", "true");

                            // Amounts are read as whole hundredths, so a PCNT_MARK_UP of "350"
                            // becomes 3.5, prefixed with PCNT_MARK_UP_SIGN; non-numeric text
                            // throws NumberFormatException and is caught below.
                            double d = Double.valueOf(base24Parser.PCNT_MARK_UP) / 100;
                            String posFee = base24Parser.PCNT_MARK_UP_SIGN + Helpers.doubleToStringWithFormat(d, "");

                            // Takes the six characters after the first one and divides by one
                            // million, so a value beginning "X054321" gives 0.054321; a value
                            // shorter than seven characters makes substring throw, which lands in
                            // the catch block.
                            d = Double.valueOf(base24Parser.CNV_RATE_EFFECTIVE.substring(1, 7)) / 1000000;

                            // SAVED_AMT_1 and CONVERTED_AMT_1 are also in hundredths, so "12345"
                            // is written as 123.45 after the currency code.
                            String merchantCurrency = "ZAR" + Helpers.doubleToStringWithFormat(Double.valueOf(base24Parser.SAVED_AMT_1) / 100, "");
                            String conversionCurrency = base24Parser.BIN_CRNCY_ALPHA_CDE + Helpers.doubleToStringWithFormat(Double.valueOf(base24Parser.CONVERTED_AMT_1) / 100, "");
                            String zarRate = "ZAR1 = " + Helpers.doubleToStringWithFormat(d, "") + " " + base24Parser.BIN_CRNCY_ALPHA_CDE;
                            String source = base24Parser.CNV_RATE_SRC;

                            result.put("Base_MerchantCurrency", Helpers.normalizeString(merchantCurrency));
                            result.put("Base_ConversionCurrency", Helpers.normalizeString(conversionCurrency));
                            result.put("Base_ZarRate", Helpers.normalizeString(zarRate));
                            result.put("Base_Source", Helpers.normalizeString(source));
                            result.put("Base_PosFee", Helpers.normalizeString(posFee));
                            result.put("Base_FullMessage", Helpers.normalizeString(base24Parser.getMessage()));
                        } else if ("1".equals(parser.RequestStage)) {
                            result.put("Base_Succeeded", "false");
                            result.put("ISS_DESIGNATOR", "00");
                            result.put("Reason", "No Pos fee obtained.");
                            result.put("Data", data);

                            String conversionCurrency = "ZAR" + Helpers.doubleToStringWithFormat(Double.valueOf(base24Parser.SAVED_AMT_1) / 100, "");
                            result.put("Base_ConversionCurrency", Helpers.normalizeString(conversionCurrency));
                        } else {
                            result.put("Base_Succeeded", "false");
                            result.put("ISS_DESIGNATOR", "00");
                            result.put("Reason", "No Pos fee obtained.");
                            result.put("Data", data);

                            String conversionCurrency = "ZAR" + Helpers.doubleToStringWithFormat(Double.valueOf(base24Parser.SAVED_AMT_1) / 100, "");
                            result.put("Base_ConversionCurrency", Helpers.normalizeString(conversionCurrency));
                        }
                    } else {
                        // Without Base24S3 data, ISS_DESIGNATOR is forced to "00" so the RspCode
                        // checks below treat the result as no rate.
                        result.put("Base_Succeeded", "false");
                        result.put("ISS_DESIGNATOR", "00");
                        result.put("Reason", "No Pos fee obtained.");
                        result.put("Data", data);
                    }

                    // Designator and stage map to RspCode as follows: non-"00" with stage "1"
                    // gives "00", non-"00" with "2" gives "01", "00" with "1" gives "02", and "00"
                    // with "2" gives "03". Any other stage leaves RspCode unset.
                    if (!result.get("ISS_DESIGNATOR").equals("00") && result.get("RequestStage").equals("1")) {
                        this.result.put("RspCode", "00");
                        this.result.put("ReasonCode", "Obtained the conversion rate for the bin.");
                    }

                    if (!result.get("ISS_DESIGNATOR").equals("00") && result.get("RequestStage").equals("2")) {
                        this.result.put("RspCode", "01");
                        this.result.put("ReasonCode", "Conversion transaction was successful.");
                    }

                    if (result.get("ISS_DESIGNATOR").equals("00") && result.get("RequestStage").equals("1")) {
                        this.result.put("RspCode", "02");
                        this.result.put("ReasonCode", "No conversion rates available for the bin.");
                    }

                    if (result.get("ISS_DESIGNATOR").equals("00") && result.get("RequestStage").equals("2")) {
                        this.result.put("RspCode", "03");
                        this.result.put("ReasonCode", "Conversion request was successful with local currency.");
                    }
                } catch (Exception e) {
                    // Keys stored before the failure remain; Succeeded is overwritten with "false"
                    // and ISS_DESIGNATOR with "00".
                    result.put("Succeeded", "false");
                    result.put("ISS_DESIGNATOR", "00");
                    result.put("Reason", "Could not parser the data.");
                    result.put("Data", data);
                    this.result.put("RspCode", "06");
                    this.result.put("ReasonCode", "Error reading the dcc result.");
                }

            } else {
                try {

                    // Any non-empty data without the conversion markers is read as a pre-auth
                    // result; a failed cast or parse falls to the catch block.
                    final MandateResultMessageParser parser = (MandateResultMessageParser) new MandateResultMessageParser().toObject(data);


                    this.result.put("Succeeded", "true");
                    this.result.put("AuthMac", Helpers.normalizeString(parser.AuthMac));
                    this.result.put("AuthResponseCocde", Helpers.normalizeString(parser.AuthResponseCocde));
                    this.result.put("Message", Helpers.normalizeString(parser.Message));
                    this.result.put("MessageTransactionIdentifier", Helpers.normalizeString(parser.MessageTransactionIdentifier));
                    this.result.put("ResultObject", Helpers.normalizeString(parser.ResultObject));
                    this.result.put("Status", Helpers.normalizeString(parser.Status));
                    this.result.put("TraceKey", Helpers.normalizeString(parser.TraceKey));

                    // RspCode "01" marks a parse without AuthMac and "00" a parse with it.
                    if (Helpers.isEmpty(parser.AuthMac)) {
                        this.result.put("RspCode", "01");
                        this.result.put("ReasonCode", "Succeeded parsing the pre-auth response without a mac auth code.");
                    } else {
                        this.result.put("RspCode", "00");
                        this.result.put("ReasonCode", "Succeeded parsing the pre-auth response with a mac auth code.");
                    }
                } catch (Exception e) {
                    this.result.put("Succeeded", "false");
                    this.result.put("Reason", "Could not parser the data");
                    this.result.put("Data", data);
                    this.result.put("RspCode", "06");
                    this.result.put("ReasonCode", "Error reading the pre-auth result.");
                }
            }
        } else {
            // This branch writes no RspCode or ReasonCode.
            this.result.put("Succeeded", "false");
            this.result.put("Reason", "Empty data provided.");
            this.result.put("Data", data);
        }
    }
}
