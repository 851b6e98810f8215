/*
 * Names the receiver and channel for a client-requested receipt.
 */
package com.dravator.paycorptransactlib;

public class ReceiptClientRequest {
    public String Receiver;
    public ReceiptChannelEnum ReceiptChannel;
}
