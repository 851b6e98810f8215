/*
 * Carries the outcome of a PIN block request, with encrypted PIN data and KSN bytes.
 */
package com.dravator.paycorptransactlib;

public class PinBlockResult {
    public boolean Succeeded;
    public boolean Cancelled;
    public byte[] PinData;
    public byte[] Ksn;
}
