/*
 * Groups the basic EMV transaction data with encrypted SRED data and a PIN block, each with its
 * own KSN.
 */
package com.dravator.paycorptransactlib;

public class EmvAuthorisationResponse
{
    public EmvBasicTransaction BasicTransaction;

    public byte[] SredData;

    public byte[] SredKsn;

    public byte[] PinBlock;

    public byte[] PinKsn;
}
