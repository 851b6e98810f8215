/*
 * Converts this object's seven public String fields to and from an insertion-ordered string map
 * using reflection. The layout decides which fields are searched for and in what order. The
 * request layout is chosen when SERVICE is set, or present as a key, and looks for
 * TenderDetailGUID, SERVICE, SerialNumbers, Base24S3 and RequestStage. The response layout looks
 * for PostilionMetaData, Base24Data, Base24S3 and RequestStage. In the map, Base24S3 is keyed as
 * Base24:S3 and PostilionMetaData as Postilion:MetaData. toString renders toDictionary's map
 * through ValuePairHelper, and toObject(String) parses such a string back through the same helper.
 */
package com.dravator.paycorptransactlib;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DccMessageParser
{
    /**
     * true selects the request order and false the response order.
     */
    private Field[] parseFields(boolean request) {
        if (request)
            return parseInitialFields();
        return parseResponseFields();
    }

    /**
     * The result has one slot per declared field of this class; unfilled slots stay null and the
     * callers skip them. A pass only accepts the name that index currently selects, so fields are
     * placed in the order of the tests below, whatever order getDeclaredFields returns.
     */
    private Field[] parseInitialFields() {
        Field[] orderedFields = new Field[DccMessageParser.class.getDeclaredFields().length];
        int index = 0;
        int y = 0;
        // y only advances when a field is found, so passes repeat until all are placed
        while (y < 5) {
            Field[] fields = DccMessageParser.class.getDeclaredFields();
            for (Field field : fields) {
                // final request order
                if (index == 0 && field.getName().equals("TenderDetailGUID")) {
                    orderedFields[y] = field;
                    index++;
                    y++;
                }

                if (index == 1 && field.getName().equals("SERVICE")) {
                    orderedFields[y] = field;
                    index++;
                    y++;
                }

                if (index == 2 && field.getName().equals("SerialNumbers")) {
                    orderedFields[y] = field;
                    index++;
                    y++;
                }

                if (index == 3 && field.getName().equals("Base24S3")) {
                    orderedFields[y] = field;
                    index++;
                    y++;
                }

                if (index == 4 && field.getName().equals("RequestStage")) {
                    orderedFields[y] = field;
                    index++;
                    y++;
                }

                if (y == 4)
                    y = 5;
            }
        }
        return orderedFields;
    }

    /**
     * Works like parseInitialFields, with four names and a loop bound of 4.
     */
    private Field[] parseResponseFields() {
        Field[] orderedFields = new Field[DccMessageParser.class.getDeclaredFields().length];
        int index = 0;
        int y = 0;
        while (y < 4) {
            Field[] fields = DccMessageParser.class.getDeclaredFields();
            for (Field field : fields) {
                if (index == 0 && field.getName().equals("PostilionMetaData")) {
                    orderedFields[y] = field;
                    index++;
                    y++;
                }

                if (index == 1 && field.getName().equals("Base24Data")) {
                    orderedFields[y] = field;
                    index++;
                    y++;
                }

                if (index == 2 && field.getName().equals("Base24S3")) {
                    orderedFields[y] = field;
                    index++;
                    y++;
                }

                if (index == 3 && field.getName().equals("RequestStage")) {
                    orderedFields[y] = field;
                    index++;
                    y++;
                }

                if (y == 3)
                    y = 4;
            }
        }
        return orderedFields;
    }

    /**
     * Only a non-null value whose runtime class is exactly String is stored; any other value is
     * dropped without a log entry. The key renaming matches getData, so a map built here can be
     * read back by toObject.
     */
    private void addData(Field property, Object value, LinkedHashMap<String, String> collection) {
        if (value == null)
            return;
        if (!value.getClass().equals(String.class))
            return;

        String name;
        if (property.getName().equals("Base24S3"))
            name = "Base24:S3";
        else if (property.getName().equals("PostilionMetaData"))
            name = "Postilion:MetaData";
        else
            name = property.getName();

        collection.put(name, (String)value);
    }

    /**
     * The first block turns colon keys into field names, and the second turns field names back
     * into colon keys, so either spelling ends as the map key. For example, "Base24S3" is
     * unchanged by the first block and becomes "Base24:S3" in the second. A missing key yields
     * null, which the callers treat as leaving the field unchanged.
     */
    private Object getData(Object type, String name, HashMap<String, String> values) {
        if (name.equals("Base24:S3"))
            name = "Base24S3";
        else if (name.equals("Postilion:MetaData"))
            name = "PostilionMetaData";

        if (name.equals("Base24S3"))
            name = "Base24:S3";
        else if (name.equals("PostilionMetaData"))
            name = "Postilion:MetaData";

        if (!values.containsKey(name))
            return null;
        // type is the field's Class. A ListItem field gets a new ListItem whose Value holds the
        // string, a String field gets the string itself, and any other type gets null.
        if (type.equals(ListItem.class)) {
            ListItem item = new ListItem();
            item.Value = values.get(name);
            return item;
        }
        if (type.equals(String.class))
            return values.get(name);
        return null;
    }

    public String Base24S3; public String Base24Data; public String TenderDetailGUID; public String SerialNumbers; public String SERVICE; public String PostilionMetaData; public String RequestStage;

    /**
     * A reflection failure on one field is logged with Log.d, and the remaining fields are still
     * added.
     */
    public LinkedHashMap<String, String> toDictionary() {
        LinkedHashMap<String, String> dictionary = new LinkedHashMap<String, String>();
        Field[] orderedFields;
        if (SERVICE != null)
            orderedFields = parseFields(true);
        else
            orderedFields = parseFields(false);
        for (Field field : orderedFields) {
            if (field != null)
                try {
                    Object value = field.get(this);
                    if (value == null)
                        continue;
                    addData(field, value, dictionary);
                }
                catch (Exception ex) {
                    String text = ex.getMessage() == null ? "No exception message received." : ex.getMessage();
                    Log.d("DccMsgParser - ToDict", text);
                }
        }
        return dictionary;
    }

    /**
     * Fills this instance in place and returns it; a field whose key is absent keeps its current
     * value. Assignment uses this.getClass().getField, which looks up public fields by name on the
     * runtime class.
     */
    public Object toObject(LinkedHashMap<String, String> dictionary) {
        Field[] orderedFields;
        if (dictionary.containsKey("SERVICE"))
            orderedFields = parseFields(true);
        else
            orderedFields = parseFields(false);
        for (Field field : orderedFields) {
            if (field != null)
                try {
                    Object value = getData(field.getType(), field.getName(), dictionary);
                    if (value == null)
                        continue;
                    this.getClass().getField(field.getName()).set(this, value);
                }
                catch (Exception ex) {
                    String text = ex.getMessage() == null ? "No exception message received." : ex.getMessage();
                    Log.d("DccMsgParser - ToObje", text);
                }
        }
        return this;
    }

    public Object toObject(String pairs) {
        // Parsing is done by ValuePairHelper; after that, the steps match toObject(LinkedHashMap).
        LinkedHashMap<String, String> dictionary = ValuePairHelper.stringToLinkedDictionary(pairs);
        Field[] orderedFields;
        // This tests the parsed keys, so only a SERVICE key, not a value containing the word,
        // selects the request layout.
        if (dictionary.containsKey("SERVICE"))
            orderedFields = parseFields(true);
        else
            orderedFields = parseFields(false);
        for (Field field : orderedFields) {
            if (field != null)
                try {
                    Object value = getData(field.getType(), field.getName(), dictionary);
                    if (value == null)
                        continue;
                    this.getClass().getField(field.getName()).set(this, value);
                }
                catch (Exception ex) {
                    String text = ex.getMessage() == null ? "No exception message received." : ex.getMessage();
                    Log.d("DccMsgParser - ToObje", text);
                }
        }
        return this;
    }

    @Override
    public String toString() {
        // Only non-null String fields of the active layout appear, because the map comes from
        // toDictionary.
        return ValuePairHelper.dictionaryToString(toDictionary());
    }
}
