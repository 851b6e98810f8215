/*
 * Holds the name of one notification receipt type.
 */
package com.dravator.paycorptransactlib;

public class NotificationReceiptType {
    public String Name;
}
