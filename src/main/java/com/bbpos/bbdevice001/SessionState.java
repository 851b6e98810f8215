package com.bbpos.bbdevice001;

/**
 * Whether a reader session is open on the audio link. AudioConstants.setSessionActive opens and
 * closes it; BluetoothDeviceManager.stopSession flushes the queue and ends it.
 */
final class SessionState {

	static boolean started = false;

	private SessionState() {
	}

	static void end() {
		started = false;
	}
}
