/*
 * Carries a single Succeeded flag, which is false by default as a Java boolean field.
 */
package com.dravator.paycorptransactlib;

public class UserAuthResponse {
    public boolean Succeeded;
}
