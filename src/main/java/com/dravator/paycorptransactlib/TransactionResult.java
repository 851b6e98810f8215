package com.dravator.paycorptransactlib;

/**
 * Outcome of a transaction
 */
public class TransactionResult {
    //Set if this transaction was cancelled
    public boolean Cancelled;
    //Set if this transaction was Approved
    public boolean Approved;
}
