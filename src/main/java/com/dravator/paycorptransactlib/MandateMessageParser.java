/*
 * Flattens a mandate message into name/value text pairs and fills a message back from such pairs.
 * toDictionary reads each field's current value and hands every non-null value to addData, which
 * picks a text form by the value's runtime class. toObject looks up each field's name with
 * getData, which builds a value of the field's declared type, and writes it into the public field
 * of that name. A field whose name is missing from the input, or whose type is not handled, keeps
 * its current value, and an error on one field is logged and skipped so the rest still convert.
 */
package com.dravator.paycorptransactlib;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Converts its own public fields and those it inherits from PreAuthMessageParser to and from a
 * name/value map using reflection.
 */
public class MandateMessageParser extends PreAuthMessageParser{
    public String Status;
    public String MessageIdentification;
    public Date CreationDateTime;
    public String CustomerId;
    public String UserId;
    public String InitiatingParty;
    public String ClientReference;
    public Boolean TrackingIndicator;
    public String DebtorAuthenticationRequired;
    public ListItem InstallmentOccurrence;
    public ListItem Frequency;
    public Date MandateInitiationDate;
    public Date FirstCollectionDate;
    public String CollectionAmountCurrency;
    public String CollectionAmount;
    public String CreditorSchemeId;
    public String CreditorName;
    public String CreditorTelephoneContactDetails;
    public String CreditorEmailContactDetails;
    public String CreditorAccountNumber;
    public String CreditorBankBranchNumber;
    public String UltimateCreditorName;
    public String UltimateCreditorAbbreviatedShortName;
    public String DebtorAccountName;
    public String DebtorTelephoneContactDetails;
    public String DebtorEmailContactDetails;
    public ListItem DebtorAccountType;
    public String DebtorBankBranchNumber;
    public String UltimateDebtorName;

    public String MessageAuthenticationCode;
    public String AuthenticationType;
    public String RequestTransmissionNumber;
    public ListItem CollectionDay;
    public Boolean DateAdjustmentRuleIndicator;
    public ListItem AdjustmentFrequency;
    public String AdjustmentRate;
    public String AdjustmentAmountCurrency;
    public String AdjustmentAmount;
    public String FirstCollectionAmountCurrency;
    public String FirstCollectionAmount;
    public ListItem DebitValueType;
    public String AuthCanEdit;
    public Boolean Batched;
    public Date MacReceivedDate;

    public MandateMessageParser(){
        super();
    }

    /**
     * The inherited PreAuthMessageParser fields, then the fields declared here.
     */
    private static Field[] allFields() {
        Field[] inherited = PreAuthMessageParser.class.getDeclaredFields();
        Field[] own = MandateMessageParser.class.getDeclaredFields();
        Field[] all = Arrays.copyOf(inherited, inherited.length + own.length);
        System.arraycopy(own, 0, all, inherited.length, own.length);
        return all;
    }

    /**
     * Handles String, Date, ListItem and Boolean; a value of any other class adds no entry. For
     * example Boolean.TRUE becomes "true", and a ListItem contributes only its Value.
     */
    private void addData(Field field, Object data, HashMap<String, String> result) {
        if (data == null)
            return;
        if (data.getClass().equals(String.class)){
            result.put(field.getName(), (String)data);
        }
        if (data.getClass().equals(Date.class)){
            Date d = (Date)data;
            // A Date equal to new Date(Long.MIN_VALUE) is treated as empty and left out of the
            // map.
            if (d.equals(new Date(Long.MIN_VALUE)))
                return;
            result.put(field.getName(), KSoapHelper.dateTimeToDbShortString(d));
        }
        if (data.getClass().equals(ListItem.class)){
            ListItem li = (ListItem)data;
            if (li == null)
                return;
            if (li.Value == null)
                return;
            result.put(field.getName(), li.Value);
        }
        if (data.getClass().equals(Boolean.class)) {
            result.put(field.getName(), data.toString());
        }
    }

    /**
     * Returns null when the key is absent or the type is not one of the four handled, and the
     * callers then leave the field untouched.
     */
    private Object getData(Object type, String fieldName, HashMap<String, String> source) {
        if (!source.containsKey(fieldName)) {
            return null;
        }
        if (type.equals(Date.class)) {
            return KSoapHelper.convertShortDateFromString(source.get(fieldName));
        }
        if (type.equals(ListItem.class)) {
            // Only Value is restored; nothing else of the ListItem travels in the map.
            ListItem item = new ListItem();
            item.Value = source.get(fieldName);
            return item;
        }
        if (type.equals(String.class)) {
            return source.get(fieldName);
        }
        if (type.equals(Boolean.class)){
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // text, including empty text, yields false.
            return Boolean.parseBoolean(source.get(fieldName));
        }
        return null;

    }

    @Override
    public HashMap<String, String> toDictionary(){
        // The map holds these fields and those inherited from PreAuthMessageParser.
        Field[] declaredFields = allFields();
        HashMap<String, String> result = new HashMap<String, String>();
        // When an inherited field and an own field share a name, the own one comes later in
        // allFields and its entry overwrites the inherited one.
        for (Field field: declaredFields) {
            if (field != null){
                try {
                    // A field that cannot be read throws here, and the catch logs it and moves on
                    // to the next field.
                    Object value = field.get(this);
                    if(value != null)
                    {
                        addData(field, value, result);
                    }
                } catch (Exception ex){
                    String exMessage = ex.getMessage() == null ? "No exception message received." : ex.getMessage();
                    Log.d("MandateMsgPars - ToDict", exMessage);
                }
            }
        }
        return result;
    }

    @Override
    public Object toObject(HashMap<String, String> data){
        Field[] declaredFields = allFields();
        for (Field field: declaredFields) {
            if (field != null){
                try {
                    // Only a non-null value is written, so a missing key never clears a field.
                    Object value = this.getData(field.getType(), field.getName(), data);
                    if(value != null)
                    {
                        // getField finds public fields of the runtime class and its superclasses
                        // by name, so inherited fields are set too.
                        getClass().getField(field.getName()).set(this, value);
                    }
                } catch (Exception ex){
                    String exMessage = ex.getMessage() == null ? "No exception message received." : ex.getMessage();
                    Log.d("MandateMsgPars - ToObje", exMessage);
                }
            }
        }
        return this;
    }

    @Override
    public Object toObject(String data){
        // Parses the text with ValuePairHelper, then fills the fields the same way as the map
        // overload.
        HashMap<String, String> input = ValuePairHelper.stringToDictionary(data);
        Field[] declaredFields = allFields();
        for (Field field: declaredFields) {
            if (field != null){
                try {
                    Object value = this.getData(field.getType(), field.getName(), input);
                    if(value != null)
                    {
                        getClass().getField(field.getName()).set(this, value);
                    }
                } catch (Exception ex){
                    String exMessage = ex.getMessage() == null ? "No exception message received." : ex.getMessage();
                    Log.d("ManResMsgPar - ToObje", exMessage);
                }
            }
        }
        return this;
    }

    @Override
    public String toString(){
        // Formats the same map that toDictionary builds, so null fields and values addData skips
        // do not appear in the text.
        return ValuePairHelper.dictionaryToString(this.toDictionary());
    }
}
