/*
 * Pairs encrypted bytes with the DUKPT key serial number (KSN) that goes with them.
 */
package com.dravator.paycorptransactlib;

public class DukptEncryptedData
{
    public byte[] Data;

    public byte[] Ksn;
}
