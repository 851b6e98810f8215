/*
 * Converts a mandate result to and from name/value text pairs, covering only the fields this class
 * declares itself. toDictionary reads each field and lets addData store the non-null values by
 * runtime class. toObject fetches each field's entry through getData, chosen by declared type, and
 * sets it through the public field of the same name. Every field declared here is a String, so
 * this class's own fields reach only the String branches of addData and getData. An error on one
 * field is logged and skipped.
 */
package com.dravator.paycorptransactlib;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

public class MandateResultMessageParser {
    public String Message;
    public String ResultObject;
    public String Status;
    public String TraceKey;
    public String MessageTransactionIdentifier;
    public String AuthMac;
    public String AuthResponseCocde;

    public MandateResultMessageParser(){

    }

    /**
     * Takes the field name rather than the Field, so the key is the declared name; a value of an
     * unhandled class adds nothing.
     */
    private void addData(String fieldName, Object data, HashMap<String, String> result) {
        if (data == null)
            return;
        if (data.getClass().equals(String.class)){
            result.put(fieldName, (String)data);
        }
        if (data.getClass().equals(Date.class)){
            Date d = (Date)data;
            // A Date equal to new Date(Long.MIN_VALUE) counts as empty and adds no entry.
            if (d.equals(new Date(Long.MIN_VALUE)))
                return;
            result.put(fieldName, KSoapHelper.dateTimeToDbShortString(d));
        }
        if (data.getClass().equals(ListItem.class)){
            ListItem li = (ListItem)data;
            if (li == null)
                return;
            String liValue = li.Value;
            if (liValue == null)
                return;
            result.put(fieldName, liValue);
        }
        if (data.getClass().equals(Boolean.class)) {
            result.put(fieldName, data.toString());
        }
    }

    /**
     * Returns null for a missing key or an unhandled type, so toObject leaves that field
     * unchanged; Boolean text other than "true", in any letter case, parses to false.
     */
    private Object getData(Object type, String fieldName, HashMap<String, String> source) {
        if (!source.containsKey(fieldName)) {
            return null;
        }
        if (type.equals(Date.class)) {
            return KSoapHelper.convertShortDateFromString(source.get(fieldName));
        }
        if (type.equals(ListItem.class)) {
            ListItem item = new ListItem();
            item.Value = source.get(fieldName);
            return item;
        }
        if (type.equals(String.class)) {
            return source.get(fieldName);
        }
        if (type.equals(Boolean.class)){
            return Boolean.parseBoolean(source.get(fieldName));
        }
        return null;
    }

    public HashMap<String, String> toDictionary(){
        // Only this class's own fields are read; fields that a subclass adds are not included.
        Field[] declaredFields = MandateResultMessageParser.class.getDeclaredFields();
        HashMap<String, String> result = new HashMap<String, String>();
        for (Field field: declaredFields) {
            if (field != null){
                try {
                    Object value = field.get(this);
                    if(value != null)
                    {
                        addData(field.getName(), value, result);
                    }
                } catch (Exception ex){
                    String exMessage = ex.getMessage() == null ? "No exception message received." : ex.getMessage();
                    Log.d("MandateMsgPars - ToDict", exMessage);
                }
            }
        }
        return result;
    }

    public Object toObject(HashMap<String, String> data){
        Field[] declaredFields = MandateResultMessageParser.class.getDeclaredFields();
        for (Field field: declaredFields) {
            if (field != null){
                try {
                    Object value = this.getData(field.getType(), field.getName(), data);
                    if(value != null)
                    {
                        // getField looks the name up on the runtime class, so the value goes into
                        // the public field with that name.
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

    public Object toObject(String data){
        // Parses the text with ValuePairHelper, then fills the fields exactly like the map
        // overload.
        HashMap<String, String> input = ValuePairHelper.stringToDictionary(data);
        Field[] declaredFields = MandateResultMessageParser.class.getDeclaredFields();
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
        // Serializes the map from toDictionary, so null fields are left out of the text.
        return ValuePairHelper.dictionaryToString(this.toDictionary());
    }
}
