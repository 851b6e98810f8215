/*
 * Stand-in for org.kobjects.base64.Base64 (from the SOAP client library the project imports, which
 * Maven Central does not serve). Standard alphabet with padding; decode tolerates line breaks and
 * whitespace. Backed by java.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String string) {
        return java.util.Base64.getMimeDecoder().decode(string);
    }
}
