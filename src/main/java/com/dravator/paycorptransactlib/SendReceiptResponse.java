/*
 * Reports whether sending a receipt succeeded, with a message.
 */
package com.dravator.paycorptransactlib;

public class SendReceiptResponse {
    public boolean IsSuccessful;
    public String Message;
}
