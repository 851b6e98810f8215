package com.bbpos.device;

/**
 * Values the audio facade takes in its request tables.
 */
public final class AudioConstants {

	private AudioConstants() {
	}

	/** The terminal's mode for value-added services ("vasTerminalMode" of startNfcDetection). */
	public enum AudioVasModeValue { VAS, DUAL, SINGLE, PAYMENT }
}
