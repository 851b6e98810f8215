/*
 * Service reply: the transaction, a success flag, a message and extra strings.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class TransactionResponse {
    public Transaction Transaction;
    public boolean IsSuccessful;
    public String Message;
    public List<String> AdditionalData;
}
