/*
 * Request sent to the service: a transaction, its receipt and extra strings.
 */
package com.dravator.paycorptransactlib;

import java.util.List;

public class TransactionRequest {
    public Transaction Transaction;
    public Receipt Receipt;
    public List<String> AdditionalData;
}
