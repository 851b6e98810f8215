package com.bbpos.device;

/**
 * The states and results that the reader reports on the audio jack, as ResponseHandler decodes
 * them and the device controller hands them to the facade's listener.
 */
public final class DeviceTypes {

	private DeviceTypes() {
	}

	public enum CardReadStatus { NONE, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY, NFC_TRACK2, USE_ICC_CARD }

	public enum CommandResult { SUCCESS, FAIL }

	public enum DisplayMessage { AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED, ENTER_AMOUNT,
		ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT, PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER,
		USE_MAG_STRIPE, TRY_AGAIN, REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE, ONLINE_REQUIRED,
		PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED, LAST_PIN_TRY }

	public enum EmvResult { APPROVED, TERMINATED, DECLINED, CANCELED_OR_TIMEOUT, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR,
		CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA, CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED,
		ICC_CARD_REMOVED }

	/** The errors the reader itself reports; the listener gets them as AudioEnumMapper.ErrorCode. */
	public enum ErrorCode { INPUT_INVALID, CRC_ERROR, UNKNOWN, COMM_ERROR }

	public enum PowerState { SUCCESS, NO_RESPONSE, NOT_YET_POWER_ON }

	public enum TlvResult { SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT }
}
