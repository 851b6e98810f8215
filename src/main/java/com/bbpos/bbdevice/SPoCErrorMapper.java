package com.bbpos.bbdevice;

/**
 * Error codes of the secure (SPoC) module: 2900 (0x0b54) is the base, which handleSpocError does
 * not report; 2900 + n is the n-th SPoCError constant. Any other code is UNKNOWN.
 */
final class SPoCErrorMapper {
	private static final int BASE = 0x0b54;

	private SPoCErrorMapper() {
	}

	static BBDeviceController.SPoCError fromCode(int code) {
		BBDeviceController.SPoCError[] values = BBDeviceController.SPoCError.values();
		int n = code - BASE;
		if (n > 0 && n < values.length) {
			return values[n];
		}
		return BBDeviceController.SPoCError.UNKNOWN;
	}
}
