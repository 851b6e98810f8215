package com.bbpos.bbdevice;

/**
 * The outcome of the last Bluetooth low energy pairing attempt, which handlePairingStatus turns
 * into the listener's error. BluetoothConnection sets it.
 */
class LinkMonitor {
	enum PairingStatus {
		PASSKEY_INCORRECT,
		MOBILE_NOT_SUPPORT_LE_SECURE_CONNECTION,
		CRC,
		INCORRECT_LENGTH,
		DEVICE_BEING_LINKED_TO_ANOTHER_MOBILE_ALREADY,
		UNKNOWN,
		PASSKEY_TIMEOUT,
		OTHER_ERROR_FROM_FW
	}

	PairingStatus status;
	private String errorMessage = "";

	LinkMonitor() {
		reset();
	}

	void reset() {
		status = null;
		errorMessage = "";
	}

	void setStatus(PairingStatus status, String errorMessage) {
		this.status = status;
		this.errorMessage = (errorMessage == null) ? "" : errorMessage;
	}

	String getErrorMessage() {
		return errorMessage;
	}
}
