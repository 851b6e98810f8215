package com.bbpos.bbdevice001;

import android.media.MediaRecorder;

/**
 * Settings of the audio-jack modem (ToneGenerator, ToneEncoder, AudioTrackSink,
 * AudioRecordCapture) and the state of the audio session.
 *
 * The modem sends each packet as a burst of tone between two silences: a preamble of pulseCount
 * bits, then the bytes, most significant bit first. A 1 bit is carried at the carrier frequency,
 * a 0 bit at half of it, and every bit lasts the same time (bitSamples at 44.1 kHz for the 3000 Hz
 * carrier).
 */
final class AudioConstants {

	/** Samples per bit at the 3000 Hz carrier: two half-cycles of a 0 bit, four of a 1 bit. */
	static int bitSamples = 28;
	/** Samples of silence before and after each burst; at least gap, so the receiver sees the end. */
	static int gapSamples = 200;
	/** The alternative carrier, used when the queue is told to use a custom carrier. */
	static double customCarrier = 11025;
	/** Share of each half-cycle shaped as a sine at the 3000 Hz carrier (1: a whole sine lobe). */
	static double carrierWindow = 1.0;
	/** Share for other carriers: flatter half-cycles keep their level with few samples each. */
	static double defaultWindow = 0.5;
	/** Steps below the music stream's maximum at which bursts are played. */
	static final int volumeOffset = 2;
	/** Recording source of the reader's signal: the headset microphone line. */
	static int audioSource = MediaRecorder.AudioSource.MIC;
	/**
	 * Receive side: half-cycles shorter than this many samples carry 1 bits, longer ones 0 bits
	 * (7 and 14 samples at the 3000 Hz carrier). 0 makes the receiver learn it from the preamble.
	 */
	static int pulseWidth = 10;
	/** Preamble bits in front of each burst (0101...), from which the receiver learns the bit length. */
	static int pulseCount = 8;
	/** Receive side: samples of silence that end a burst. */
	static int gap = 100;

	/** True while the reader works on a request and takes no other. */
	static boolean deviceBusy = false;
	/** Last text handed to the reader's display. */
	static String displayText = "";

	private AudioConstants() {
	}

	static void setDisplayText(String text) {
		displayText = text;
	}

	static void setSessionActive(boolean active) {
		SessionState.started = active;
	}

	/**
	 * Drops the transaction under way on the audio link: the reader is no longer busy and the
	 * session is closed.
	 */
	static void cancelTransaction() {
		deviceBusy = false;
		setSessionActive(false);
	}
}
