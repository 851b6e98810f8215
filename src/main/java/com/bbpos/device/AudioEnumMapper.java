package com.bbpos.device;

/**
 * The public enums the audio facade takes and reports, the byte each one goes out as on the jack
 * (its ordinal), and the switch for this package's debug log.
 */
public final class AudioEnumMapper {

	private AudioEnumMapper() {
	}

	public enum ErrorCode { CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY,
		FIRMWARE_NOT_SUPPORTED, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, TIMEOUT, UNKNOWN, VOLUME_WARNING_NOT_ACCEPTED, WAITING_FOR_DEVICE,
		INVALID_FUNCTION_IN_CURRENT_MODE, ILLEGAL_STATE, FAIL_TO_START_AUDIO, AUDIO_PERMISSION_DENIED }

	public enum TransactionResult { APPROVED, DECLINED }

	public enum AudioTransactionType { GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, CASH, VOID, REVERSAL }

	public enum AudioCheckCardMode { SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY, QR_CODE }

	public enum AudioEmvOption { START, START_WITH_FORCE_ONLINE }

	public enum AudioEncryptionMethod { TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2 }

	public enum AudioEncryptionKeySource { BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_DEVICE_8_BYTES_RANDOM_NUMBER, BOTH,
		BY_SERVER_16_BYTES_WORKING_KEY, BY_SERVER_8_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY }

	public enum AudioEncryptionPaddingMethod { ZERO_PADDING, PKCS7 }

	public enum AudioEncryptionKeyUsage { TEK, TAK, TPK }

	public enum AudioReadNdefRecord { READ_1ST, READ_NEXT }

	public enum AudioAutoConfigError { PHONE_NOT_SUPPORTED, INTERRUPTED }

	public static void setDebugLogEnabled(boolean isEnabled) {
		Logger.enabled = isEnabled;
	}

	/** The byte an enum value goes out as in a request: its ordinal. */
	static byte toByte(Enum<?> value) {
		return (byte) value.ordinal();
	}

	/** The reader's own error, as the listener reports it. */
	static ErrorCode toErrorCode(DeviceTypes.ErrorCode errorCode) {
		return ErrorCode.valueOf(errorCode.name());
	}
}
