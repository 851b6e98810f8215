package com.bbpos.device;

import android.util.Log;

/**
 * The package's debug log, off until AudioEnumMapper.setDebugLogEnabled(true).
 */
final class Logger {

	// key part (placeholder value)
	static final byte[] keyMask = {0x00, 0x00, 0x00, 0x00};

	static volatile boolean enabled = false;

	private Logger() {
	}

	static void log(String message) {
		if (enabled) {
			Log.d("AudioDevice", message);
		}
	}
}
