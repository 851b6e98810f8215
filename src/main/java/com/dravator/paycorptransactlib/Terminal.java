/*
 * Plain data for a payment terminal: identifiers, batch and sequence numbers, key-exchange flags
 * and its merchant.
 */
package com.dravator.paycorptransactlib;

public class Terminal {
    public int BatchNumber;

    public String CardAcceptorId;

    public boolean IsKeyExchangeAllowed;

    public boolean IsKeyExchangeRequired;

    public Merchant Merchant;

    public long SequenceNumber;

    public String SerialNumber;

    public String TerminalId;
}
