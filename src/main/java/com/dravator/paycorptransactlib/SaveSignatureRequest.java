/*
 * Pairs a transaction with the digital signature to store for it.
 */
package com.dravator.paycorptransactlib;

public class SaveSignatureRequest {
	public Transaction Transaction;
	public DigitalSignature Signature;
}
