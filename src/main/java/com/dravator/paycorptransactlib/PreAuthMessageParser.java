/*
 * Converts the parser's own fields to and from a name-to-string map by reflection, keyed by each
 * declared field's name. toDictionary and toString flatten the fields into a map or string. The
 * two toObject overloads read a map, or a string parsed by ValuePairHelper, back into the same
 * fields and return this instance. The round trip is shaped by the types handled: String values
 * are stored as-is, ListItem as its Value, and Date and Boolean through their own conversions.
 * Null or empty-valued fields are left out of the map. On the way back, keys absent from the map
 * leave the matching field untouched.
 */
package com.dravator.paycorptransactlib;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

public class PreAuthMessageParser {
        public String ContractReferenceNumber;
        public String DebtorAccountNumber;
        public ListItem DebtorIdentificationType;
        public String DebtorIdentification;
        public String MaximumCollectionAmount;
        public String MaximumCollectionAmountCurrency;
     
        /**
         * Writes one field's value under the field's name, choosing the conversion by the value's
         * runtime class. Values of other classes add nothing to the map.
         */
        private void addData(Field field, Object val, HashMap<String, String> dic) {
            if (val == null) {
                return;
            }
            if (val.getClass().equals(String.class)) {
                dic.put(field.getName(), (String) val);
            }
            if (val.getClass().equals(Date.class)) {
                // A Date equal to new Date(Long.MIN_VALUE) is treated as unset and left out of the
                // map.
                if (val.equals(new Date(Long.MIN_VALUE))) {
                    return;
                }
                dic.put(field.getName(),KSoapHelper.dateTimeToDbShortString((Date) val));
            }
            // A ListItem is flattened to its Value alone. When Value is null, the field is
            // omitted.
            if (val.getClass().equals(ListItem.class)) {
                ListItem item = (ListItem) val;
                if (item == null) {
                    return;
                }
                if (item.Value == null) {
                    return;
                }
                dic.put(field.getName(), item.Value);
            }
            if (val.getClass().equals(Boolean.class)) {
                dic.put(field.getName(), val.toString());
            }
        }

        /**
         * Returns the typed value for a field, choosing the conversion by the field's declared
         * type. A missing key, or a type not handled here, yields null, which callers treat as
         * "leave the field unchanged".
         */
        private Object getData(Object type, String key, HashMap<String, String> dic) {
            if (!dic.containsKey(key))
            {
                return null;
            }
            if (type.equals(Date.class)) {
                return KSoapHelper.convertShortDateFromString(dic.get(key));
            }
            if (type.equals(ListItem.class)) {
                // Rebuilds a ListItem holding only Value. Any other ListItem state is not carried
                // through the map.
                ListItem item = new ListItem();
                item.Value = dic.get(key);
                return item;
            }
            if (type.equals(String.class)) {
                return dic.get(key);
            }
            if (type.equals(Boolean.class)) {
                return Boolean.getBoolean(dic.get(key));
            }
            return null;
        }

        public HashMap<String, String> toDictionary() {
        	HashMap<String, String> dic = new HashMap<String, String>();
              // Example: with ContractReferenceNumber "X1", a DebtorIdentificationType whose Value
              // is "2", and every other field null, the map is {ContractReferenceNumber=X1,
              // DebtorIdentificationType=2}.
              for (Field field : this.getClass().getDeclaredFields()) {
                  if (field != null) {
                      try {
                          Object val = field.get(this);
                          if (val != null) {
                              addData(field, val, dic);
                          }
                      }
                      catch (Exception ex) {
                          String msg = (ex.getMessage() == null) ? "No exception message received." : ex.getMessage();
                          Log.d("PreAuthMsgPar - ToDict", msg);
                      }
                  }
              }
            return dic;
        }
        public Object toObject(HashMap<String, String> dic) {
            // Fills fields in place from the map and returns this instance. Existing values
            // survive for keys that are absent.
            for (Field field : this.getClass().getDeclaredFields()) {
                if (field != null) {
                    try {
                        Object val = getData(field.getType(), field.getName(), dic);
                        if (val != null) {
                            // Assigns through getField, which finds only public fields. A
                            // non-public declared field would throw here, and that failure is
                            // logged.
                            this.getClass().getField(field.getName()).set(this, val);
                        }
                    }
                    catch (Exception ex) {
                        String msg = (ex.getMessage() == null) ? "No exception message received." : ex.getMessage();
                        Log.d("PreAuthMsgPar - ToObje", msg);
                    }
                }
            }
            return this;
        }


        /**
         * Performs the same in-place fill as the map overload, after parsing val with
         * ValuePairHelper.stringToDictionary. It is the counterpart of toString.
         */
        public Object toObject(String val) {
            HashMap<String, String> dic = ValuePairHelper.stringToDictionary(val);
            for (Field field : this.getClass().getDeclaredFields()) {
                if (field != null) {
                    try {
                        Object value = getData(field.getType(), field.getName(), dic);
                        if (value != null) {
                            this.getClass().getField(field.getName()).set(this, value);
                        }
                    }
                    catch (Exception ex) {
                        String msg = (ex.getMessage() == null) ? "No exception message received." : ex.getMessage();
                        Log.d("PreAuthMsgPar - ToObje", msg);
                    }
                }
            }
            return this;
        }

        @Override
        public String toString() {
            HashMap<String, String> dic = this.toDictionary();
            // Serialises through toDictionary, so null fields and unset dates do not appear in the
            // string.
            return ValuePairHelper.dictionaryToString(dic);
        }

}
