/*
 * Encodes string-to-string maps as a single string and decodes them again. Each key and each value
 * is written as one digit giving how many digits its length has, then the length itself, then the
 * text. Pairs follow one another with no separator. The two decoders differ only in the map they
 * fill, which decides whether the order of the pairs is kept. containsKey and getTagKeys decode
 * the whole string before they look anything up.
 */
package com.dravator.paycorptransactlib;

import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValuePairHelper {
    /**
     * Each pair is read in six steps: the size digit, the key length, the key, then the same three
     * steps for the value. dataLength counts down by the sizes the string claims, not by the
     * characters actually read, so the loop ends once those claimed sizes use up the input. A
     * parse failure is logged, stops the loop, and returns the pairs read so far. A null pairs
     * throws before the try and reaches the caller. A repeated key keeps its last value.
     */
    public static HashMap<String, String> stringToDictionary(String pairs) {
        HashMap<String, String> dataDictionary = new HashMap<>();
        StringReader strReader = new StringReader(pairs);
        int lengthSize;
        int keyLength;
        int valueLength;
        char[] keyLenSz;
        char[] keyLen;
        char[] key;
        char[] valueLenSz;
        char[] valueLen;
        char[] value;
        int dataLength = pairs.length();
        while(dataLength > 0) {
            try {
                keyLenSz = new char[1];
                strReader.read(keyLenSz, 0, keyLenSz.length);
                dataLength -= keyLenSz.length;
                // Only one character is read here, so a length can have at most nine digits. A
                // digit of 0 leaves keyLen empty, and parseInt of an empty string throws, which
                // ends decoding.
                lengthSize = Integer.parseInt(new String(keyLenSz));

                keyLen = new char[lengthSize];
                strReader.read(keyLen, 0, keyLen.length);
                dataLength -= keyLen.length;
                keyLength = Integer.parseInt(new String(keyLen));

                key = new char[keyLength];
                strReader.read(key, 0, key.length);
                dataLength -= key.length;

                valueLenSz = new char[1];
                strReader.read(valueLenSz, 0, valueLenSz.length);
                dataLength -= valueLenSz.length;
                lengthSize = Integer.parseInt(new String(valueLenSz));

                valueLen = new char[lengthSize];
                strReader.read(valueLen, 0, valueLen.length);
                dataLength -= valueLen.length;
                valueLength = Integer.parseInt(new String(valueLen));

                value = new char[valueLength];
                strReader.read(value, 0, value.length);
                dataLength -= value.length;
                dataDictionary.put(new String(key), new String(value));
            } catch (Exception ex) {
                Log.d("ValuePairHelper", ex.getMessage() == null ? "No exception message received." : ex.getMessage());
                ex.printStackTrace();
                break;
            }
        }
        return dataDictionary;
    }

    /**
     * Same decoding as stringToDictionary, but the LinkedHashMap keeps the pairs in the order they
     * appear in the string.
     */
    public static LinkedHashMap<String, String> stringToLinkedDictionary(String pairs) {
        LinkedHashMap<String, String> dataDictionary = new LinkedHashMap<>();
        StringReader strReader = new StringReader(pairs);
        int lengthSize;
        int keyLength;
        int valueLength;
        char[] keyLenSz;
        char[] keyLen;
        char[] key;
        char[] valueLenSz;
        char[] valueLen;
        char[] value;
        int dataLength = pairs.length();
        while(dataLength > 0) {
            try {
                keyLenSz = new char[1];
                strReader.read(keyLenSz, 0, keyLenSz.length);
                dataLength -= keyLenSz.length;
                lengthSize = Integer.parseInt(new String(keyLenSz));

                keyLen = new char[lengthSize];
                strReader.read(keyLen, 0, keyLen.length);
                dataLength -= keyLen.length;
                keyLength = Integer.parseInt(new String(keyLen));

                key = new char[keyLength];
                strReader.read(key, 0, key.length);
                dataLength -= key.length;

                valueLenSz = new char[1];
                strReader.read(valueLenSz, 0, valueLenSz.length);
                dataLength -= valueLenSz.length;
                lengthSize = Integer.parseInt(new String(valueLenSz));

                valueLen = new char[lengthSize];
                strReader.read(valueLen, 0, valueLen.length);
                dataLength -= valueLen.length;
                valueLength = Integer.parseInt(new String(valueLen));

                value = new char[valueLength];
                strReader.read(value, 0, value.length);
                dataLength -= value.length;
                dataDictionary.put(new String(key), new String(value));
            } catch (Exception ex) {
                Log.d("ValuePairHelper", ex.getMessage() == null ? "No exception message received." : ex.getMessage());
                ex.printStackTrace();
                break;
            }
        }
        return dataDictionary;
    }

    /**
     * Example: for key "amt" and value "1500", the length 3 has one digit, giving "13amt", and the
     * length 4 gives "141500", so the pair becomes "13amt141500". HashMap iteration order is
     * unspecified, so the pair order in the output need not match insertion order. A null key or
     * value throws NullPointerException.
     */
    public static String dictionaryToString(HashMap<String, String> dictionary) {
        StringWriter strWrite = new StringWriter();
        String keyLen;
        for(Map.Entry<String, String> entry : dictionary.entrySet()) {
            keyLen = String.valueOf(entry.getKey().length());
            strWrite.write(String.valueOf(keyLen.length()));
            strWrite.write(keyLen);
            strWrite.write(entry.getKey());
            keyLen = String.valueOf(entry.getValue().length());
            strWrite.write(String.valueOf(keyLen.length()));
            strWrite.write(keyLen);
            strWrite.write(entry.getValue());
        }
        return strWrite.toString();
    }

    /**
     * This overload is chosen whenever the argument's static type is LinkedHashMap, because it is
     * more specific than the HashMap overload. Its output follows insertion order, so
     * stringToLinkedDictionary restores the same order.
     */
    public static String dictionaryToString(LinkedHashMap<String, String> dictionary) {
        StringWriter strWrite = new StringWriter();
        String keyLen;
        for(Map.Entry<String, String> entry : dictionary.entrySet()) {
            keyLen = String.valueOf(entry.getKey().length());
            strWrite.write(String.valueOf(keyLen.length()));
            strWrite.write(keyLen);
            strWrite.write(entry.getKey());
            keyLen = String.valueOf(entry.getValue().length());
            strWrite.write(String.valueOf(keyLen.length()));
            strWrite.write(keyLen);
            strWrite.write(entry.getValue());
        }
        return strWrite.toString();
    }

    /**
     * Any exception, such as the one a null pairs causes, is logged and reported as false rather
     * than thrown.
     */
    public static Boolean containsKey(String pairs, String key) {
        try {
            HashMap<String, String> dict = stringToDictionary(pairs);
            return dict.containsKey(key);
        } catch (Exception ex) {
            Log.d("ValuePairHelper", ex.getMessage() == null ? "No exception message received." : ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * A key matches if it contains tag anywhere, case-sensitively, not only as a prefix. A null
     * pairs, or a null tag once any entry exists, lands in the catch and returns an empty map.
     */
    public static HashMap<String, String> getTagKeys(String pairs, String tag) {
        HashMap<String, String> dict = new HashMap<>();
        try {
            HashMap<String, String> result = stringToDictionary(pairs);
            for(Map.Entry<String, String> entry : result.entrySet()) {
                if(entry.getKey().contains(tag)) {
                    dict.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception ex) {
            Log.d("ValuePairHelper", ex.getMessage() == null ? "No exception message received." : ex.getMessage());
            ex.printStackTrace();
        }
        return dict;
    }
}
