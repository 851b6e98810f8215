/*
 * Adds data, key, verification result and login strings to the base request.
 */
package com.dravator.paycorptransactlib;

public class TransactionRequestSoap extends TransactionRequest {
    public String data;
    public String key;
    public String verificationresult;
    public String userName;
    public String password;
}
