/*
 * Lists the states an NFC card detection can report, from waiting through timeout and errors.
 */
package com.dravator.paycorptransactlib;

public enum NfcDetectCardResultEnum {
	WaitingForCard,
	CardDetected,
	WaitingforCardRemoval,
	CardRemoved,
	Timeout,
	CardNotSupported,
	MultipleCardDetected
}
