/*
 * Reports whether saving a signature succeeded, with a message.
 */
package com.dravator.paycorptransactlib;

public class SaveSignatureResponse {
    public boolean IsSuccessful;
    public String Message;
}
