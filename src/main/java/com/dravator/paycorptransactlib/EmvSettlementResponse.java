/*
 * Pairs the basic EMV transaction data with a single cardholder verification status byte.
 */
package com.dravator.paycorptransactlib;

public class EmvSettlementResponse
{
    public EmvBasicTransaction BasicTransaction;

    public byte CardholderVerificationStatus;
}
