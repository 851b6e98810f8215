package com.bbpos.bbdevice;

import android.util.Log;

/**
 * The package's log. Lines go to android.util.Log under the controller's tag once the controller
 * has made the logger ready (enable()), and only while the debug log is switched on.
 */
final class Logger {
	private static final String LOG_TAG = BBDeviceController.class.getName();

	private static volatile boolean ready = false;
	private static volatile boolean debugLogEnabled = false;

	private Logger() {
	}

	/** Makes the logger ready; called by each new controller. */
	static void enable() {
		ready = true;
	}

	static void setDebugLogEnabled(boolean isEnabled, BBDeviceController controller) {
		debugLogEnabled = isEnabled;
	}

	static boolean isDebugLogEnabled() {
		return debugLogEnabled;
	}

	/** An API trace line. */
	static void log(String message) {
		if (ready && debugLogEnabled) {
			Log.i(LOG_TAG, message);
		}
	}

	/** A detail line. */
	static void debug(String message) {
		if (ready && debugLogEnabled) {
			Log.d(LOG_TAG, message);
		}
	}
}
